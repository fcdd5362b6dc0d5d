// Stand-in for the platform's IInteService: the internationalization settings.
package kd.bos.inte.api;

import java.util.List;

public interface IInteService {

    List<EnabledLang> getMultiLangEnabledLang();
}
