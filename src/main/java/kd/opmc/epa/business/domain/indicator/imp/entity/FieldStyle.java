package kd.opmc.epa.business.domain.indicator.imp.entity;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * The style of a template cell as stored in JSON (see FieldStyleServiceHelper): font size such as
 * "11pt", font family, and background colour as "#rrggbbaa". It is turned into a POI cell style of
 * the workbook by getCellStyle.
 */
public class FieldStyle {

    private String fontSize;

    private String fontFamily;

    private String backgroundColor;

    public String getFontSize() {
        return fontSize;
    }

    public void setFontSize(String fontSize) {
        this.fontSize = fontSize;
    }

    public String getFontFamily() {
        return fontFamily;
    }

    public void setFontFamily(String fontFamily) {
        this.fontFamily = fontFamily;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    /**
     * A new cell style of the workbook with this font and, when a background colour is set, a solid
     * fill of that colour. Unset parts keep the workbook's defaults.
     */
    public CellStyle getCellStyle(XSSFWorkbook workbook) {
        XSSFCellStyle cellStyle = workbook.createCellStyle();
        XSSFFont font = workbook.createFont();
        if (StringUtils.isNotBlank(fontFamily)) {
            font.setFontName(fontFamily);
        }
        if (StringUtils.isNotBlank(fontSize)) {
            // "11pt" gives 11 points; a fractional size such as "10.5pt" is rounded.
            font.setFontHeightInPoints((short) Math.round(Double.parseDouble(fontSize.trim().replace("pt", ""))));
        }
        cellStyle.setFont(font);
        if (StringUtils.isNotBlank(backgroundColor)) {
            cellStyle.setFillForegroundColor(toColor(backgroundColor));
            cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        }
        return cellStyle;
    }

    /**
     * "#c0c0c0ff" (or "#c0c0c0") to its RGB colour; the alpha part is dropped.
     */
    private static XSSFColor toColor(String hexColor) {
        String hex = hexColor.startsWith("#") ? hexColor.substring(1) : hexColor;
        byte[] rgb = new byte[3];
        for (int i = 0; i < 3; i++) {
            rgb[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return new XSSFColor(rgb, null);
    }
}
