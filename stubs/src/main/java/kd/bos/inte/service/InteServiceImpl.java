// Stand-in for the platform's InteServiceImpl: the enabled languages are those of kd.bos.lang.Lang, named in themselves.
package kd.bos.inte.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.IInteService;
import kd.bos.lang.Lang;

public class InteServiceImpl implements IInteService {

    @Override
    public List<EnabledLang> getMultiLangEnabledLang() {
        List<EnabledLang> langs = new ArrayList<>();
        for (Lang lang : Lang.values()) {
            Locale locale = Locale.forLanguageTag(lang.name().replace('_', '-'));
            langs.add(new EnabledLang(lang.name(), locale.getDisplayName(locale)));
        }
        return langs;
    }
}
