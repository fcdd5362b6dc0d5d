// Stand-in for the platform's ILocaleString: a text with one value per language.
package kd.bos.dataentity.entity;

public interface ILocaleString {

    void setItem(String lang, String value);

    String getLocaleValue_zh_CN();

    String getLocaleValue_zh_TW();

    void setLocaleValue_zh_TW(String value);
}
