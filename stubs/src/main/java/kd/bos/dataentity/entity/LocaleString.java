// Stand-in for the platform's LocaleString: a text with one value per language; the default language is zh_CN.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.LinkedHashMap;

public class LocaleString extends LinkedHashMap<String, String> implements ILocaleString, Serializable {

    private static final long serialVersionUID = 1L;

    public LocaleString() {
    }

    public LocaleString(String value) {
        setItem("zh_CN", value);
    }

    @Override
    public void setItem(String lang, String value) {
        put(lang, value);
    }

    @Override
    public String getLocaleValue_zh_CN() {
        return get("zh_CN");
    }

    @Override
    public String getLocaleValue_zh_TW() {
        return get("zh_TW");
    }

    @Override
    public void setLocaleValue_zh_TW(String value) {
        put("zh_TW", value);
    }

    /**
     * Always the zh_CN text in this stub, where the platform picks the text of the current
     * language.
     */
    public String getLocaleValue() {
        return get("zh_CN");
    }

    @Override
    public String toString() {
        String value = get("zh_CN");
        return value == null ? "" : value;
    }
}
