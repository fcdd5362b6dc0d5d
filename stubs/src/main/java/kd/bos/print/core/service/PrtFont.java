// Stand-in for the platform's PrtFont: a print font, its code, its name and the name of its font file.
package kd.bos.print.core.service;

public class PrtFont {

    private final String fontCode;
    private final String fontName;
    private final String fontFileName;

    public PrtFont(String fontCode, String fontName, String fontFileName) {
        this.fontCode = fontCode;
        this.fontName = fontName;
        this.fontFileName = fontFileName;
    }

    public String getFontCode() {
        return fontCode;
    }

    public String getFontName() {
        return fontName;
    }

    public String getFontFileName() {
        return fontFileName;
    }
}
