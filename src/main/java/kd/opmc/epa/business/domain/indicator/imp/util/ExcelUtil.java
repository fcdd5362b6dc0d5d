package kd.opmc.epa.business.domain.indicator.imp.util;

import java.util.List;
import java.util.Map;

import kd.opmc.epa.business.domain.indicator.imp.constant.ImportTplKey;
import kd.opmc.epa.business.domain.indicator.imp.constant.InputType;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * Sheet, row, cell and header-caption helpers for writing the import template.
 */
public class ExcelUtil {

    /**
     * Column width limits, in characters: POI accepts at most 255.
     */
    private static final int MIN_COLUMN_CHARS = 10;

    private static final int MAX_COLUMN_CHARS = 255;

    private ExcelUtil() {
    }

    /**
     * The row at rowIndex, created when the sheet does not have it yet.
     */
    public static SXSSFRow getRow(SXSSFSheet sheet, int rowIndex) {
        SXSSFRow row = sheet.getRow(rowIndex);
        if (row == null) {
            row = sheet.createRow(rowIndex);
        }
        return row;
    }

    /**
     * A new cell at column of the row, with the style when one is given.
     */
    public static SXSSFCell createCell(SXSSFWorkbook wb, SXSSFRow row, int column, CellStyle style) {
        SXSSFCell cell = row.createCell(column);
        if (style != null) {
            cell.setCellStyle(style);
        }
        return cell;
    }

    /**
     * Whether a field of this input type is written as several columns (one per base data property,
     * language or text part): base data, multi-language and large text fields.
     */
    public static boolean multipleColumnsField(Object inputType) {
        return InputType.BASEDATA.equals(inputType) || InputType.MULTILANG.equals(inputType)
                || InputType.LARGETEXT.equals(inputType);
    }

    /**
     * The header caption of a field: its display name, or its property name when it has none.
     */
    public static String getFinalFieldDisplayName(Map<String, Object> property) {
        String displayName = (String) property.get(ImportTplKey.DISPLAY_NAME);
        if (StringUtils.isNotBlank(displayName)) {
            return displayName;
        }
        return (String) property.get(ImportTplKey.PROP_NAME);
    }

    /**
     * The header caption of the index-th column of a multi-column field: its own display name when
     * one is given; otherwise the last part of its key ("org.number" gives "number"), after the
     * field's caption and a "." when withFieldName is set.
     */
    public static String getFinalSplitFieldDisplayName(String itemKey, int index, Map<String, Object> property,
                                                       boolean withFieldName, List<String> splitColDisplayNames) {
        if (splitColDisplayNames != null && index < splitColDisplayNames.size()
                && StringUtils.isNotBlank(splitColDisplayNames.get(index))) {
            return splitColDisplayNames.get(index);
        }
        String subKey = itemKey.substring(itemKey.lastIndexOf('.') + 1);
        return withFieldName ? getFinalFieldDisplayName(property) + "." + subKey : subKey;
    }

    /**
     * The width (in 1/256 of a character, as Sheet.setColumnWidth takes it) of a column: the
     * designated width in characters when one is given (above 0), else wide enough for the
     * caption, where a character outside ASCII counts twice. Between 10 and 255 characters.
     */
    public static int calcColumnWidth(String caption, int designatedColWidth) {
        int chars;
        if (designatedColWidth > 0) {
            chars = designatedColWidth;
        } else {
            chars = 2;
            for (int i = 0; i < caption.length(); i++) {
                chars += caption.charAt(i) < 128 ? 1 : 2;
            }
        }
        chars = Math.max(MIN_COLUMN_CHARS, Math.min(MAX_COLUMN_CHARS, chars));
        return chars * 256;
    }
}
