// Stand-in for the platform's STConverter: simplified to traditional Chinese, through ICU's transliterator.
package kd.bos.lang;

import com.ibm.icu.text.Transliterator;

public final class STConverter {

    private static final Transliterator SIMPLIFIED_TO_TRADITIONAL = Transliterator.getInstance("Hans-Hant");

    private STConverter() {
    }

    public static String sc2tc(String text) {
        return text == null ? null : SIMPLIFIED_TO_TRADITIONAL.transliterate(text);
    }
}
