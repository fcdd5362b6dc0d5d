/*
 * Builds the header rows of an Excel import template on a streaming POI sheet, and can write
 * record data back under that header. writeHeader stacks an optional template-code row, then
 * entity, comment, field-description, name and title rows, and gives each field a column with
 * style, caption, tip and list validation. Multi-column fields go through
 * dealMultipleColumnsField, and list values go to a separate dropdown sheet through
 * createDropDownSheet. Each column is recorded in ExportDataWriterFormat, and child formats from
 * getNext() are written recursively while sharing one running column offset. The deprecated
 * writeData reads back the entity and name rows stored in ExportSheetStyle to map JSON records
 * onto those columns, copying parent cells down with fillRow.
 */
package kd.opmc.epa.business.domain.indicator.imp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.util.ExcelHelper;
import kd.opmc.epa.business.domain.indicator.imp.entity.ExportDataWriterFormat;
import kd.opmc.epa.business.domain.indicator.imp.entity.ExportHeaderWriterFormat;
import kd.opmc.epa.business.domain.indicator.imp.entity.ExportSheetStyle;
import kd.opmc.epa.business.domain.indicator.imp.util.ExcelUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFDrawing;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFDataValidation;
import org.apache.poi.xssf.usermodel.XSSFHyperlink;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;

public class GenImportTplHeaderWriter {
    /**
     * Key read from a map-shaped decimal value in writeData to get the amount.
     */
    private static final String RESULT="result";
    private static final String EXTEND = "extend";
    private static Log log = LogFactory.getLog(GenImportTplHeaderWriter.class);

    /**
     * Letters indexed by zero-based remainder, so index 0 is A and index 25 is Z; getColumnLabel
     * builds labels from them.
     */
    private static final String[] sources = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O",
            "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };
    /**
     * Property key for a designated column width; any non-Integer value is treated as 0 before
     * calcColumnWidth.
     */
    private static final String COLWIDTH_KEY="ColWidth";

    /**
     * preOffset is the number of columns already used before this entity. The result is preOffset
     * plus every column this entity and its children add, so with preOffset 0, three plain fields
     * and one child adding two columns, it returns 5.
     */
    public static int writeHeader(SXSSFWorkbook wb, SXSSFSheet sheet, SXSSFSheet dropdownSheet,
            ExportSheetStyle styles, ExportHeaderWriterFormat format, int preOffset,
            ExportDataWriterFormat dataWriterFormat, boolean existMergeCol) {
        String entityName = format.getEnityName();
        String belongEntityName = format.getBelongEntityName();
        int rowIndex = format.getRowStartIndex();
        // offset grows by one per column written, and the column for each field is always
        // startColNumber + offset.
        int offset = preOffset,entityColumnCount = 0;
        // Kept in an AtomicInteger so dealMultipleColumnsField can raise the same count, which a
        // passed int could not do.
        AtomicInteger currentEntityColumnCount = new AtomicInteger(entityColumnCount);
        int column = format.getStartColNumber() + offset;
        SXSSFRow templateCodeRow = null;//模板编号
        // Only a main, non-entry entity gets the template-code row, which pushes every later
        // header row down by one.
        boolean isMainEntity = format.isMainEntity() && !format.isEntryentity();
        if (isMainEntity) {
            templateCodeRow = ExcelUtil.getRow(sheet, rowIndex++);
        }
        SXSSFRow entityRow = ExcelUtil.getRow(sheet, rowIndex++);
        SXSSFRow commentRow = ExcelUtil.getRow(sheet, rowIndex++);
        SXSSFRow fieldDescRow = ExcelUtil.getRow(sheet, rowIndex++);
        SXSSFRow nameRow = ExcelUtil.getRow(sheet, rowIndex++);
        SXSSFRow titleRow = ExcelUtil.getRow(sheet, rowIndex++);
        String instruction = ResManager.loadKDString("带星号（*）的字段为必录字段。", "GenImportTplHeaderWriter_0", "opmc-epa-business", new Object[0]);

        // templateCode row
        if (isMainEntity) {
            // The sheet name goes in the current column, but the label below always goes to
            // startColNumber + 1, whatever the offset.
            ExcelUtil.createCell(wb, templateCodeRow, column, styles.getTplCodeRowTextStyle()).setCellValue(sheet.getSheetName());
            String name = ResManager.loadKDString("新增", "GenImportTplHeaderWriter_1", "opmc-epa-business", new Object[0]);
            ExcelUtil.createCell(wb, templateCodeRow, format.getStartColNumber() + 1, styles.getTplCodeRowTextStyle()).setCellValue(name);
        }

        // comment
        SXSSFCell commentCell = null;
        // Entry entities leave the comment row untouched.
        if (!format.isEntryentity()) {
            // When the instruction text is empty, the row is hidden but keeps a marker text so the
            // row is not mistaken for data.
            if (StringUtils.isEmpty(instruction)) {
                commentRow.setHidden(true);
                ExcelUtil.createCell(wb, commentRow, column, styles.getTextHighLightStyle()).setCellValue(ResManager.loadKDString("模板填写说明行，请勿删除。", "GenImportTplHeaderWriter_2", "opmc-epa-business", new Object[0]));
            } else {
                List<String> maxLineStr = new ArrayList<>(1);
                // writeComment returns a cell only when this entity starts at absolute column 0,
                // and only that cell is merged later.
                commentCell = writeComment(wb, sheet, commentRow, format, instruction, styles, offset, maxLineStr);
            }
        }
        // fieldDesc
        if (!format.isHasFieldimportdesc() && !format.isEntryentity()) {
            fieldDescRow.setHidden(true);
            ExcelUtil.createCell(wb, fieldDescRow, column, styles.getTextHighLightStyle()).setCellValue(ResManager.loadKDString("字段填写说明行，请勿删除。", "GenImportTplHeaderWriter_3", "opmc-epa-business", new Object[0]));
        }

        // The first call to get here stores its entity and name rows in styles; writeData, fillRow
        // and getLastCellNum read these same rows back later.
        if (styles.getEntityRow() == null || styles.getNameRow() == null) {
            styles.reference(entityRow, nameRow);
        }

        // entity row
        String entityRowText = format.getDisplayName() + " # " + entityName;
        SXSSFCell entityRowCell = ExcelUtil.createCell(wb, entityRow, column, styles.getTextStyle());
        entityRowCell.setCellValue(entityRowText);

        // title
        String caption = "";
        int titleStartCol = format.getStartColNumber() + offset;
        // column is recomputed from offset on each pass because multi-column fields can move
        // offset forward by several columns.
        for (int i = 0; i < format.getFields().size(); i++) {
            column = format.getStartColNumber() + offset;
            String fieldName = format.getFields().get(i);
            Map<String, Object> property = format.getProperties().get(fieldName);
            boolean mustInput = false;
            Object inputType = null;
            // A field with no property map writes nothing and does not advance offset, so the next
            // field takes the same column.
            if (property != null) {
                mustInput = Boolean.TRUE.equals(property.get("MustInput"));
                inputType = property.get("InputType");
                // Dots in id field names become underscores in the name row; writeData turns a
                // "_id" suffix back into ".id" to find the property again.
                if ("id".equals(inputType)) {
                    // 基础资料ID字段
                    fieldName = fieldName.replace('.', '_');
                    sheet.setDefaultColumnStyle(column, styles.getTextStyle());
                } else if ("dropdownList".equals(inputType)) {
                    List<String> dropdownValues = (List<String>) property.get("DropdownValues");
                    // Multi-select combo fields get no list validation here; other dropdown fields
                    // get a list only when values exist.
                    if (CollectionUtils.isNotEmpty(dropdownValues) && !"MulComboProp".equals(property.get("PropType"))) {
                        createDropDownSheet(sheet, dropdownSheet, format, offset, dropdownValues,
                                dropdownSheet.getSheetName() + "!$%s$%d:$%s$%d", format.getDropDownStartIndex());
                    }
                } else if ("boolean".equals(inputType)) {
                    List<String> dropdownValues = (List<String>) property.get("DropdownValues");
                    if (CollectionUtils.isNotEmpty(dropdownValues)) {
                        createDropDownSheet(sheet, dropdownSheet, format, offset, dropdownValues,
                                dropdownSheet.getSheetName() + "!$%s$%d:$%s$%d", format.getDropDownStartIndex());
                    }
                } else if ("date".equals(inputType)) {
                    sheet.setDefaultColumnStyle(column, styles.getDateStyle());
                } else if ("datetime".equals(inputType)) {
                    sheet.setDefaultColumnStyle(column, styles.getDatetimeStyle());
                } else if ("decimal".equals(inputType)) {
                    sheet.setDefaultColumnStyle(column, styles.getDecimalStyle(wb, (Map<String, Object>) property.get("DecimalFormat")));
                } else if (ExcelUtil.multipleColumnsField(inputType)) {
                    offset = dealMultipleColumnsField(format, fieldName, offset, column, property, styles, wb, sheet,
                            dataWriterFormat, titleRow, fieldDescRow, nameRow, dropdownSheet, currentEntityColumnCount);
                    continue;
                } else {
                    sheet.setDefaultColumnStyle(column, styles.getTextStyle());
                }
                // A leading asterisk marks required fields, matching the instruction line about
                // starred fields.
                caption = (mustInput ? "*" : "") + ExcelUtil.getFinalFieldDisplayName(property);

                // 处理字段填写说明
                String fieldimportdesc = (String) property.get("fieldimportdesc");
                if (StringUtils.isNotBlank(fieldimportdesc)) {
                    ExcelUtil.createCell(wb, fieldDescRow, column, styles.getFieldDescRowTextStyle()).setCellValue(
                            fieldimportdesc);
                }
                // 处理nameRow
                ExcelUtil.createCell(wb, nameRow, column, styles.getTextStyle()).setCellValue(fieldName);
                // 处理dataWriterFormat
                Map<String, Object> field = new HashMap<>(Maps.newHashMapWithExpectedSize(3));
                field.put("PropType", property.get("PropType"));
                field.put("InputType", inputType);
                field.put("ColumnSeq", column);
                field.put("Prop", property.get("Prop"));
                field.put("imptattr", property.get("imptattr"));
                dataWriterFormat.getFields().put(fieldName, field);
                // title row
                SXSSFCell cell = ExcelUtil.createCell(wb, titleRow, column,
                        mustInput ? styles.getTitleMustInputStyle() : styles.getHeadTextStyle(entityName, fieldName));
                cell.setCellValue(caption);

                Object colWidth = property.get(COLWIDTH_KEY);
                int designatedColWidth = (colWidth instanceof Integer) ? (int) colWidth : 0;
                sheet.setColumnWidth(column, ExcelUtil.calcColumnWidth(caption, designatedColWidth));

                // bind cell tip
                if (property.containsKey("InputDesc")) {
                    String tip = (String) property.getOrDefault("InputDesc", "");
                    bindCellTip(sheet, cell, column, titleRow.getRowNum(), tip);
                }
                // offset and the column count only advance inside the property branch, which keeps
                // them in step with the columns actually written.
                offset++;
                currentEntityColumnCount.getAndIncrement();
            }
        }
        // 处理实体标识 合并行
        if (currentEntityColumnCount.get() >= 2) {
            log.info("entityName=" + entityName + ",headerTotalOffset=" + offset + ",preOffset=" + preOffset
                    + ",belongEntityName=" + belongEntityName);
            CellRangeAddress cellAddresses = new CellRangeAddress(entityRow.getRowNum(), entityRow.getRowNum(),
                    entityRowCell.getColumnIndex(), (entityRowCell.getColumnIndex() + 3));
            sheet.addMergedRegion(cellAddresses);
            // The comment cell is non-null only when written at column 0, and it is merged over
            // the same four-column width.
            if (commentCell != null) {
                CellRangeAddress cellAddresses2 = new CellRangeAddress(commentRow.getRowNum(), commentRow.getRowNum(),
                        commentCell.getColumnIndex(), commentCell.getColumnIndex() + 3);
                sheet.addMergedRegion(cellAddresses2);
            }
        }
        int titleEndCol = format.getStartColNumber() + offset - 1;
        // Each child gets a fresh writer format linked into this one's next list and shares the
        // dropdown start row. It is called with the same preOffset, so its columns begin at its
        // own startColNumber plus preOffset.
        for (ExportHeaderWriterFormat wr : format.getNext()) {
            ExportDataWriterFormat dataWriterFormatnext = new ExportDataWriterFormat();
            dataWriterFormatnext.setEnityName(wr.getEnityName());
            dataWriterFormatnext.setMainEntity(wr.isMainEntity());
            dataWriterFormatnext.setEntryentity(wr.isEntryentity());
            wr.setDropDownStartIndex(format.getDropDownStartIndex());
            int entryOffset = GenImportTplHeaderWriter.writeHeader(wb, sheet, dropdownSheet, styles, wr, preOffset, dataWriterFormatnext,
                    existMergeCol);
            // The child returns preOffset plus its own columns, so preOffset is taken away to add
            // only the increase. For example, offset 3, preOffset 0 and a child return of 2 give
            // 5.
            offset = offset + entryOffset - preOffset;// 偏移量应该是增量
            dataWriterFormat.getNext().add(dataWriterFormatnext);
        }
        return offset;
    }

    /**
     * Writes one column for each key listed in getFlexColumn() for the field and returns the moved
     * offset. When the field has no split list, it writes nothing and returns offset unchanged.
     */
    private static int dealMultipleColumnsField(ExportHeaderWriterFormat format, String fieldName, int offset, int column,
            Map<String, Object> property, ExportSheetStyle styles, SXSSFWorkbook wb, SXSSFSheet sheet,
            ExportDataWriterFormat dataWriterFormat, SXSSFRow titleRow, SXSSFRow fieldDescRow, SXSSFRow nameRow,
            SXSSFSheet dropdownSheet, AtomicInteger currentEntityColumnCount) {
        Object inputType = property.get("InputType");
        boolean mustInput = Boolean.TRUE.equals(property.get("MustInput"));
        // 处理多列字段
        String mainEntityName = format.getBelongEntityName();
        styles.isExistMergeCol(mainEntityName);
        // 取正确的列数信息和多列数据
        List<String> splitCols = format.getFlexColumn().get(fieldName);
        List<String> splitColDisplayNames = format.getFlexColumnDisplay().get(fieldName);
        List<String> splitColDesc = format.getFlexColumnDesc().get(fieldName);
        int splitStartColumn = format.getStartColNumber() + offset;
        if (splitCols != null) {
            for (int j = 0; j < splitCols.size(); j++) {
                column = format.getStartColNumber() + offset;
                String itemKey = splitCols.get(j);
                // 多列基础资料字段填写说明回归主属性
                String fieldimportdesc = (String) property.get("fieldimportdesc");
                if (StringUtils.isNotEmpty(fieldimportdesc)) {
                    ExcelUtil.createCell(wb, fieldDescRow, column, styles.getFieldDescRowTextStyle()).setCellValue(
                            fieldimportdesc);
                }
                // 处理多列标题
                String displayName = ExcelUtil.getFinalSplitFieldDisplayName(itemKey, j, property, true, splitColDisplayNames);
                // Only the first split column carries the required asterisk: a required field
                // split into two columns gets "*A" then "B".
                String caption = (j == 0 && mustInput ? "*" : "") + displayName;
                // 处理nameRow
                sheet.setDefaultColumnStyle(column, styles.getTextStyle());
                ExcelUtil.createCell(wb, nameRow, column, styles.getTextStyle()).setCellValue(itemKey);
                // 处理dataWriterFormat
                Map<String, Object> field = new HashMap<>(Maps.newHashMapWithExpectedSize(3));
                field.put("PropType", property.get("PropType"));
                field.put("InputType", inputType);
                field.put("ColumnSeq", column);
                field.put("Prop", property.get("Prop"));
                field.put("imptattr", property.get("imptattr"));
                dataWriterFormat.getFields().put(itemKey, field);
                // title row
                SXSSFCell cell = ExcelUtil.createCell(wb, titleRow, column,
                        styles.getHeadTextStyle(mainEntityName, fieldName));
                cell.setCellValue(caption);
                // Tips are indexed by split position, so getFlexColumnDesc() must hold a list for
                // every field that has split columns; positions past its end get no tip.
                if (j<splitColDesc.size()) {
                    bindCellTip(sheet, cell, column, titleRow.getRowNum(), splitColDesc.get(j));
                }
                Object colWidth = property.get(COLWIDTH_KEY);
                int designatedColWidth = (colWidth instanceof Integer) ? (int) colWidth : 0;
                sheet.setColumnWidth(column, ExcelUtil.calcColumnWidth(caption, designatedColWidth));
                // 创建从表下拉数据
                Map<String,List<String>> dropdownValues = (Map<String,List<String>>) property.get("DropdownValues");
                if (!"MulBasedataProp".equals(property.get("PropType")) && dropdownValues != null
                        && dropdownValues.size() > 0) {
                    List<String> vals = null;
                    // The list key is the second dotted segment of the item key, or "number" when
                    // there is no dot, so "org.name" uses "name", "org" uses "number" and "a.b.c"
                    // uses "b".
                    String[] split = itemKey.split("\\.");
                    if(split.length==1) {
                        vals = (List<String>) dropdownValues.get("number");
                    }else {
                        vals = (List<String>) dropdownValues.get(split[1]);
                    }
                    createDropDownSheet(sheet, dropdownSheet, format, offset, vals,
                            dropdownSheet.getSheetName() + "!$%s$%d:$%s$%d", format.getDropDownStartIndex());
                }
                offset++;
                currentEntityColumnCount.getAndIncrement();
            }
        }
        return offset;
    }

    /**
     * Writes the values down the dropdown sheet from row 0, in the same column index the field has
     * on the main sheet. A list constraint pointing at that range is then applied to rows startRow
     * to 10000 of that column. A null or empty list adds nothing.
     */
    private static void createDropDownSheet(SXSSFSheet sheet, SXSSFSheet dropSheet, ExportHeaderWriterFormat format,
            int offset, List<String> inputValuesList, String formatString, int startRow) {
        if (CollectionUtils.isEmpty(inputValuesList)) {
            return;
        }
        int currCol = format.getStartColNumber() + offset;
        for (int k = 0; k < inputValuesList.size(); k++) {
            ExcelUtil.getRow(dropSheet, k).createCell(currCol).setCellValue(inputValuesList.get(k));
        }
        // getColumnLabel counts from 1 while POI columns count from 0, hence the +1.
        String currColLabel = getColumnLabel(currCol + 1);
        DataValidationHelper helper = sheet.getDataValidationHelper();
        format.getRowStartIndex();
        CellRangeAddressList addressList = new CellRangeAddressList(startRow, 10000, currCol, currCol);
        // Values sit in zero-based rows 0 to n-1, which are rows 1 to n in the formula: three
        // values in zero-based column 2 of sheet "dd" give dd!$C$1:$C$3.
        String strFormula = String.format(formatString, currColLabel, 1, currColLabel, inputValuesList.size());
        DataValidationConstraint constraint = helper.createFormulaListConstraint(strFormula);
        DataValidation dataValidation = helper.createValidation(constraint, addressList);
        // For XSSF validations an error box is shown when a typed value is not in the list.
        if (dataValidation instanceof XSSFDataValidation) {
            dataValidation.setSuppressDropDownArrow(true);
            dataValidation.setShowErrorBox(true);
        } else {
            dataValidation.setSuppressDropDownArrow(false);
        }
        sheet.addValidationData(dataValidation);
    }

    // 绑定单元格提示信息
    public static void bindCellTip(SXSSFSheet sheet, SXSSFCell cell, int colSeq, int rowSeq, String tip) {
        if (StringUtils.isBlank(tip)) {
            return;
        }
        SXSSFDrawing drawing = sheet.createDrawingPatriarch();
        Comment comment = drawing.createCellComment(new XSSFClientAnchor(0, 0, 0, 0, (short) colSeq, rowSeq,
                (short) colSeq + 2, rowSeq + 3));
        comment.setString(new XSSFRichTextString(tip));
        cell.setCellComment(comment);
    }

    /**
     * Writes the instruction only when the entity starts at absolute column 0, in cell 0 of the
     * comment row, and returns that cell for merging; otherwise returns null.
     */
    private static SXSSFCell writeComment(SXSSFWorkbook wb, SXSSFSheet sheet, SXSSFRow commentRow,
            ExportHeaderWriterFormat format, String instruction, ExportSheetStyle styles, int offset,
            List<String> maxLineStr) {
        if (format.getStartColNumber() + offset == 0) {
            StringBuilder tips = buildTips(instruction, commentRow, maxLineStr);
            CellStyle textHighLightStyle = styles.getTextHighLightStyle();
            // Sets top alignment and wrapping on the shared highlight style object, so every cell
            // that uses that style gets the same change.
            textHighLightStyle.setVerticalAlignment(VerticalAlignment.TOP);
            textHighLightStyle.setWrapText(true);
            SXSSFCell cell = ExcelUtil.createCell(wb, commentRow, 0, textHighLightStyle);
            cell.setCellValue(tips.toString());
            return cell;
        }
        return null;
    }

    /**
     * Splits the instruction on "\n", joins the lines with "\r\n", appends the longest line to
     * maxLineStr, and sets the row height to the line count times the sheet's default row height:
     * three lines at 15 points give 45 points.
     */
    public static StringBuilder buildTips(String instruction, SXSSFRow commentRow, List<String> maxLineStr) {
        StringBuilder strb = new StringBuilder();
        List<String> tips = new ArrayList<>(8);
        String[] split = instruction.split("\n");
        for (String line : split) {
            tips.add(line);
        }
        int radit = addTips(strb, tips);
        // The comparator never returns 0, so when lines are equally long, which one max picks
        // depends on stream order.
        Optional<String> maxLengthStr = tips.stream().max((o1, o2) -> {
            if (o1.length() > o2.length()) {
                return 1;
            }
            return -1;
        });
        maxLineStr.add(maxLengthStr.orElse(""));
        commentRow.setHeightInPoints(radit * commentRow.getSheet().getDefaultRowHeightInPoints());
        return strb;
    }

    /**
     * Puts "\r\n" after every tip and then removes the last one, so the list must not be empty;
     * the return is the line count used for the row height.
     */
    public static int addTips(StringBuilder strb, List<String> tips) {
        for (String tip : tips) {
            strb.append(tip).append("\r\n");
        }
        strb.delete(strb.length() - ("\r\n").length(), strb.length());
        return tips.size();
    }

    /**
     * Converts a 1-based column number to letters, e.g. 1 gives A, 26 gives Z, 27 gives AA and 52
     * gives AZ; numbers below 1 throw.
     */
    public static String getColumnLabel(int columnNo) {
        if (columnNo < 1) {
            throw new IllegalArgumentException();
        }
        StringBuilder sb = new StringBuilder(5);
        int remainder = columnNo % 26;
        // A remainder of 0 means the last letter is Z, and using 26 as the remainder lets the next
        // division carry correctly. For 52, Z is taken first, then (52 - 26) / 26 - 1 = 0 gives A,
        // giving "AZ".
        if (remainder == 0) {
            sb.append('Z');
            remainder = 26;
        } else {
            sb.append(sources[remainder - 1]);
        }
        // Each higher position uses a zero-based remainder after removing one, so for 28 the steps
        // are B, then (28 - 2) / 26 - 1 = 0 giving A, then -1 stops, and reversing gives "AB".
        while ((columnNo = (columnNo - remainder) / 26 - 1) > -1) {
            remainder = columnNo % 26;
            sb.append(sources[remainder]);
        }
        return sb.reverse().toString();
    }

    /**
     * Writes one record, and its child records below it, starting at rowIndex. Columns run from
     * this format's start column up to the next entity's column, with field keys read from the
     * stored name row. It returns the number of rows its children used, or 0 when it has none.
     */
    @Deprecated
    public static int writeData(SXSSFWorkbook wb, SXSSFSheet sheet, ExportSheetStyle styles, JSONObject data,
            int rowIndex, ExportHeaderWriterFormat format, boolean existAttachments, String attachment,
            boolean fillParent) {
        SXSSFRow entityRow = styles.getEntityRow();
        SXSSFRow nameRow = styles.getNameRow();
        // Rows below 4 are treated as header rows, so data starts at row 4 at the earliest.
        if (rowIndex < 4) {
            rowIndex = 4;
        }
        SXSSFRow row = ExcelUtil.getRow(sheet, rowIndex);
        int flexRowCount = 0;
        int flexColCount = 0;
        String lastFieldName = null;
        int startCol = format.getStartColNumber();
        // last is the first column after startCol whose entity-row cell is non-blank, meaning
        // where the next entity begins, else the name row's last cell number.
        int last = getLastCellNum(sheet, entityRow, startCol + 1, nameRow.getLastCellNum());
        while (startCol < last && nameRow.getCell(startCol) != null) {
            String fullName = nameRow.getCell(startCol).getStringCellValue();
            String fieldName = fullName;
            if (StringUtils.isNotBlank(fullName)) {
                // Only the part before the first dot is the property key, and a "_id" suffix
                // becomes ".id": "org.name" gives "org" and "org_id" gives "org.id".
                fieldName = fullName.split("\\.")[0];
                if (fieldName.endsWith("_id")) {
                    // 基础资料ID字段
                    fieldName = fieldName.substring(0, fieldName.length() - 3) + ".id";
                }
            }

            // Consecutive columns of the same base field count up from 0, so "org.number" then
            // "org.name" give 0 and 1; the count indexes a DataKey array.
            if (fieldName.equals(lastFieldName)) {
                flexColCount++;
            } else {
                lastFieldName = fieldName;
                flexColCount = 0;
            }

            // Every name-row key must have a property here, since it is used without a null check.
            Map<String, Object> property = format.getProperties().get(fieldName);
            Object dataKeyObj = property.get("DataKey");
            Object inputType = property.get("InputType");
            // Fields with InputType "id" always read the record's own "id" value.
            Object dataObj = "id".equals(inputType) ? data.get("id") : data.get(fieldName);
            String val = "";
            if (dataObj == null) {
                val = "";
            } else if (dataObj instanceof Boolean) {
                val = Boolean.TRUE.equals(dataObj) ? ResManager.loadKDString("是", "GenImportTplHeaderWriter_4", "opmc-epa-business", new Object[0]) : ResManager.loadKDString("否", "GenImportTplHeaderWriter_5", "opmc-epa-business", new Object[0]);
            } else if (dataObj instanceof BigDecimal) {
                val = ((BigDecimal) dataObj).toPlainString();
            } else if (StringUtils.isBlank(dataKeyObj)) {
                val = dataObj.toString();
                if (inputType instanceof JSONArray) {
                    JSONArray inputArrType = (JSONArray) inputType;
                    List<String> valDesc = new ArrayList<>();
                    List<String> valSplit = Arrays.asList(val.split(","));
                    String propType = (String) property.get("PropType");
                    for (int i = 0; i < inputArrType.size(); i++) {
                        String[] item = inputArrType.getString(i).split(" # ", -1);
                        if (item.length > 1
                                && ("MulComboProp".equals(propType) ? valSplit.contains(item[1]) : item[1].equals(val))) {
                            valDesc.add(item[0]);
                        }
                    }
                    if (!valDesc.isEmpty()) {
                        val = String.join(",", valDesc);
                    }
                }
            } else if (dataObj instanceof Map) {
                String dataKey = "";
                if (dataKeyObj instanceof String) {// 基础资料
                    dataKey = (String) dataKeyObj;
                } else if (dataKeyObj instanceof JSONArray && ((JSONArray) dataKeyObj).size() > 0) {// MulBasedataProp
                    dataKey = (String) ((JSONArray) dataKeyObj).get(flexColCount);
                }
                // A dotted DataKey walks nested maps and stops at the first non-map value: "a.b"
                // on {a:{b:"x"}} gives "x".
                if (dataKey.indexOf(".") >= 0) {// DataKey多级，以点分隔
                    String[] dkeys = dataKey.split("\\.");
                    Object tempVal = ((Map<String, Object>) dataObj).get(dkeys[0]);
                    for (int i = 1; i < dkeys.length && tempVal instanceof Map; i++) {
                        tempVal = ((Map<String, Object>) tempVal).get(dkeys[i]);
                    }
                    val = (String) tempVal;
                } else {
                    Object dataVal = ((Map<String, Object>) dataObj).get(dataKey);
                    // For a flex value, each map entry writes its key, then number and name for
                    // map values. For other values it writes the key, skips one cell and writes
                    // the key again. The field then takes a fixed 24 columns, and continue skips
                    // the shared write and increment below.
                    if ("flex".equals(inputType)) {
                        HashMap<String, Object> flexData = (HashMap<String, Object>) dataObj;
                        int flexStartCol = startCol;
                        for (Map.Entry<String, Object> entry : flexData.entrySet()) {
                            ExcelUtil.createCell(wb, row, flexStartCol, styles.getTextStyle()).setCellValue(
                                    entry.getKey());
                            flexStartCol++;
                            Object flexValue = entry.getValue();
                            if (flexValue instanceof Map) {
                                Map flexMap = (Map) flexValue;
                                ExcelUtil.createCell(wb, row, flexStartCol, styles.getTextStyle())
                                        .setCellValue(flexMap.get("number") == null ? "" : flexMap.get("number").toString());
                                flexStartCol++;
                                ExcelUtil.createCell(wb, row, flexStartCol, styles.getTextStyle())
                                        .setCellValue(flexMap.get("name") == null ? "" : flexMap.get("name").toString());
                                flexStartCol++;
                            } else {
                                flexStartCol++;
                                ExcelUtil.createCell(wb, row, flexStartCol, styles.getTextStyle())
                                        .setCellValue(entry.getKey());
                                flexStartCol++;
                            }
                        }
                        startCol += 24;
                        continue;
                    }
                    // Multilingual columns read the sub-key after the first dot of the full name,
                    // so "title.x" reads "x" from the value map.
                    if ("multilang".equals(inputType)){
                        dataVal = ((Map<String, Object>) dataObj).get(fullName.split("\\.")[1]);
                    }
                    val = dataVal == null ? "" : "" + dataVal ;
                }
            } else if (dataObj instanceof List && dataObj != null && !((List) dataObj).isEmpty()) {// 多选基础资料 comboItem
                String dataKey = "";
                if (dataKeyObj instanceof String) {// 多选基础资料
                    dataKey = (String) dataKeyObj;
                } else if (dataKeyObj instanceof JSONArray && ((JSONArray) dataKeyObj).size() > 1) {// MulComboProp
                    dataKey = fullName.endsWith(".name") ? ((JSONArray) dataKeyObj).getString(1) : ((JSONArray) dataKeyObj).getString(0);
                }
                List<Object> listData = (List<Object>) dataObj;
                String[] subKeys = dataKey.split("\\.");
                StringBuilder buf = new StringBuilder(StringUtils.isEmpty(val) ? "" : val);
                for (Object item : listData) {
                    buf.append(',');
                    buf.append(item instanceof Map ? get((Map<String, Object>) item, subKeys) : item);
                }
                val = buf.toString();
                // val is empty when this branch starts, so the first appended comma is always a
                // leading one and is removed here.
                if (val.startsWith(",")) {
                    val = val.substring(1);
                }
            }
            // Time values are integer seconds, shown as HH:mm:ss by formatTimeStr.
            if ("time".equals(inputType)) {
                ExcelUtil.createCell(wb, row, startCol, styles.getTextStyle()).setCellValue(dataObj == null ? "" : formatTimeStr((int) dataObj));
            } else if ("date".equals(inputType)) {
                // Date and datetime values are written as strings with the date styles, so the
                // value must be a String or null.
                ExcelUtil.createCell(wb, row, startCol, styles.getDateStyle()).setCellValue((String) dataObj);
            } else if ("datetime".equals(inputType)) {
                ExcelUtil.createCell(wb, row, startCol, styles.getDatetimeStyle()).setCellValue((String) dataObj);
            } else if ("decimal".equals(inputType)) {
                log.info("--------dataObj:" + JSON.toJSONString(dataObj));
                BigDecimal decimal = null;
                JSONObject dataMap = null;
                // Map-shaped decimals take their amount from "result", defaulting to 0. The same
                // map is passed to getDecimalStyle, while plain numbers pass null.
                if (dataObj instanceof Map) { // 金额类型
                    dataMap = (JSONObject) JSONObject.toJSON(dataObj);
                    decimal = new BigDecimal(dataMap.getOrDefault(RESULT, 0).toString());
                } else if (StringUtils.isNotBlank(dataObj)) {
                    decimal = new BigDecimal(dataObj.toString());
                }
                // Values with more than 15 significant digits are written as plain text, since a
                // double cannot hold them exactly; shorter ones are written as numbers.
                if (decimal != null && isBigDecimal(decimal.toPlainString())) {
                    ExcelUtil.createCell(wb, row, startCol, styles.getTextStyle()).setCellValue(
                            decimal.toPlainString());
                } else if (decimal != null) {
                    ExcelUtil.createCell(wb, row, startCol, styles.getDecimalStyle(wb, dataMap)).setCellValue(
                            decimal.doubleValue());
                }

            } else {
                ExcelUtil.createCell(wb, row, startCol, styles.getTextStyle()).setCellValue(val);
            }
            startCol++;
        }
        // The attachment path is the given base, a localized folder suffix and the record id. It
        // is written as a file hyperlink with a tip. getLastCellNum is one past the last used
        // index, so +1 leaves one empty column before the link.
        if (existAttachments) {
            if (StringUtils.isNotBlank(attachment)) {
                // 附件列文本样式
                SXSSFCell cell = ExcelUtil.createCell(wb, row, nameRow.getLastCellNum() + 1, styles.getTextStyle());
                String zip_attach_url = attachment.concat(ResManager.loadKDString("_附件/pk-", "GenImportTplHeaderWriter_6", "opmc-epa-business", new Object[0])).concat(data.getString("id"));
                cell.setCellValue(zip_attach_url);
                XSSFHyperlink link = (XSSFHyperlink) wb.getCreationHelper().createHyperlink(HyperlinkType.FILE);
                link.setAddress(zip_attach_url);
                cell.setHyperlink(link);
                bindCellTip(sheet, cell, nameRow.getLastCellNum() + 1, rowIndex, ResManager.loadKDString("预览时请将附件压缩包解压为当前目录下的同名文件夹",
                        "GenImportTplHeaderWriter_7", "opmc-epa-business", new Object[0]));
                cell.setCellStyle(styles.getHlinkStyle());
            }
        }
        int maxOffset = 0;
        // Each child's key comes from the entity-row text at its start column, after " # ".
        // Children with no data key are skipped, and each child record is written at rowIndex plus
        // the rows used so far.
        for (ExportHeaderWriterFormat wr : format.getNext()) {
            String entityName = entityRow.getCell(wr.getStartColNumber()).getStringCellValue();
            if (entityName != null) {
                entityName = entityName.split(" # ")[1];
            }
            if (!data.containsKey(entityName)) {
                continue;
            }
            JSONArray subData = data.getJSONArray(entityName);
            int offset = 0;
            for (int i = 0; i < subData.size(); i++) {
                int subOffset = GenImportTplHeaderWriter.writeData(wb, sheet, styles, subData.getJSONObject(i), rowIndex + offset, wr,
                        false, null, fillParent);
                // A child record that used no rows of its own still takes one row.
                if (subOffset == 0) {
                    offset += 1;
                } else {
                    offset += subOffset;
                }
            }
            if (maxOffset < offset) {
                maxOffset = offset;
            }
        }
        // flexRowCount is never raised, so rowCount is the row count of the tallest child list.
        int rowCount = Math.max(flexRowCount, maxOffset);
        // With fillParent, this record's cells are copied into rows rowIndex+1 to
        // rowIndex+rowCount-1, so a count of 3 fills two extra rows beside the child rows.
        if (fillParent) {
            for (int i = 1; i < rowCount; i++) {
                fillRow(wb, sheet, styles, format, nameRow, row, ExcelUtil.getRow(sheet, rowIndex + i));
            }
        }

        return rowCount;
    }

    /**
     * Treats time as seconds since midnight: 3725 gives 01:02:05. Hours wrap at 24, and negative
     * input returns null.
     */
    public static String formatTimeStr(int time) {
        if (time < 0) {
            return null;
        }
        int second = time % 60;
        time /= 60;
        int minute = time % 60;
        time /= 60;
        int hour = time % 24;
        return String.format("%02d:%02d:%02d", hour, minute, second);
    }

    /**
     * Copies each non-null cell of row into nextRow with the same style, over the same column
     * range writeData uses. Date-formatted numbers become "yyyy-MM-dd HH:mm:ss" text, and formulas
     * are copied as their formula text.
     */
    public static void fillRow(SXSSFWorkbook wb, SXSSFSheet sheet, ExportSheetStyle styles, ExportHeaderWriterFormat format,
                               SXSSFRow nameRow, SXSSFRow row, SXSSFRow nextRow) {
        SimpleDateFormat sFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        int startCol = format.getStartColNumber();
        int last = getLastCellNum(sheet, styles.getEntityRow(), startCol + 1, nameRow.getLastCellNum());
        while (startCol < last) {
            Cell oldCell = row.getCell(startCol);
            if (oldCell == null) {
                startCol++;
                continue;
            }
            Cell newCell = ExcelUtil.createCell(wb, nextRow, startCol, oldCell.getCellStyle());
            if (ExcelHelper.cellEqual(oldCell.getCellType(),CellType.STRING)) {
                newCell.setCellValue(oldCell.getStringCellValue());
            } else if (ExcelHelper.cellEqual(oldCell.getCellType(),CellType.NUMERIC)) {
                if (DateUtil.isCellDateFormatted(oldCell)) {
                    Date dt = DateUtil.getJavaDate(oldCell.getNumericCellValue());
                    newCell.setCellValue(sFormat.format(dt));
                } else {
                    newCell.setCellValue(oldCell.getNumericCellValue());
                }
            } else if (ExcelHelper.cellEqual(oldCell.getCellType(),CellType.BOOLEAN)) {
                newCell.setCellValue(oldCell.getBooleanCellValue());
            } else if (ExcelHelper.cellEqual(oldCell.getCellType(),CellType.FORMULA)) {
                newCell.setCellValue(oldCell.getCellFormula());
            }
            startCol++;
        }
    }

    /**
     * Follows every key but the last through nested maps and returns the last key's value, so keys
     * {"a","b"} read map.a.b. Each middle key must lead to a map.
     */
    public static Object get(Map<String, Object> map, String[] keys) {
        Map<String, Object> tempMap = map;
        for (int i = 0; i < keys.length - 1; i++) {
            tempMap = (Map<String, Object>) tempMap.get(keys[i]);
        }
        return tempMap.get(keys[keys.length - 1]);
    }

    /**
     * Scans the entity row from col up to last - 1 and returns the first column with non-blank
     * text, which is where the next entity starts; otherwise it returns last.
     */
    public static int getLastCellNum(SXSSFSheet sheet, SXSSFRow entityRow, int col, short last) {
        while (col < last) {
            SXSSFCell cell = entityRow.getCell(col);
            String nextEntityName = cell == null ? null : cell.getStringCellValue();
            if (StringUtils.isNotBlank(nextEntityName)) {
                return col;
            }
            col++;
        }
        return last;
    }

    /**
     * Counts digits in a plain decimal string, leaving out the point, trailing fractional zeros
     * and a leading minus. "123.4500" counts 5 and "100.000" counts 3, and the result is true
     * above 15.
     */
    public static boolean isBigDecimal(String decimalStr) {
        int i = decimalStr.lastIndexOf('.');
        int j = decimalStr.length();
        if (i >= 0) {
            j--;
            while (j > i && decimalStr.charAt(j) == '0') {
                j--;
            }
        }
        if (decimalStr.startsWith("-")) { // 负数则忽略负号
            j--;
        }
        return j > 15;
    }

}
