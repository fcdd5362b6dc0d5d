// Stand-in for the platform's Lang: the languages of the platform; get() is the language of the current request.
package kd.bos.lang;

import kd.bos.context.RequestContext;

public enum Lang {
    zh_CN, zh_TW, en_US;

    public static Lang get() {
        return RequestContext.getOrCreate().getLang();
    }
}
