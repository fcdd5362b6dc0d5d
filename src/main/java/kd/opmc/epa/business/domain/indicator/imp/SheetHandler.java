/*
 * Streams an xlsx sheet's XML through SAX callbacks. Each row element becomes a ParsedRow of
 * non-blank cell strings keyed by zero-based column, which is passed to the subclass's handleRow.
 * Along the way it collects column widths and styles, merged ranges and the dimension's row and
 * column counts. The protected helpers then copy rows into an SXSSFWorkbook: initBook routes each
 * row by sheet name, and countIndex shifts columns one place right unless hasErrorRow is set,
 * leaving a free leading column. Before each sheet is parsed, callers must set the styles table,
 * the shared strings table and the current sheet name, because startElement uses the row and
 * column holders and the styles table without null checks.
 */
package kd.opmc.epa.business.domain.indicator.imp;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.DecimalProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.opmc.epa.business.domain.indicator.imp.constant.IndConstant;
import kd.opmc.epa.business.domain.indicator.imp.util.CommonUtil;
import kd.sdk.annotation.SdkInternal;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.BuiltinFormats;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.util.CellAddress;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.model.CommentsTable;
import org.apache.poi.xssf.model.SharedStringsTable;
import org.apache.poi.xssf.model.StylesTable;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFDrawing;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFComment;
import org.apache.poi.xssf.usermodel.XSSFDataValidation;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 基于SAX的xlsx sheet解析处理器
 */
public abstract class SheetHandler extends DefaultHandler {
    private static final Log LOGGER = LogFactory.getLog(SheetHandler.class);

    /**
     * Table with styles
     */
    private StylesTable stylesTable;

    /**
     * Table with unique strings
     */
    private SharedStringsTable sst;

    protected final int ERR_ROW_MAX_SIZE = 4000;
    /**
     * 最大列索引
     */
    protected final int MAX_COL_COUNT = 16383;
    /**
     * Builtin format indices that endElement converts to dates even when DateUtil.isADateFormat
     * returns false for them.
     */
    private static final int DATE_FORMAT_INDEX28 = 28;
    private static final int DATE_FORMAT_INDEX31 = 31;
    /**
     * Together these split a dimension reference such as "D20": removing upper-case letters leaves
     * the row digits "20", and removing digits leaves the column letters "D".
     */
    private static final Pattern UpperCacePattern = Pattern.compile("[A-Z]");
    private static final Pattern IntPattern = Pattern.compile("[0-9]");
    private final DataFormatter formatter = new DataFormatter();
    /**
     * Default output for date cells; endElement switches to a date-only pattern for one specific
     * format string.
     */
    private final SimpleDateFormat datetimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * 仅解析此集合中所规定sheet
     */
    protected List<String> effectSheetNames = new LinkedList<>();
    protected List<String> allSheetNames = new LinkedList<>();
    /**
     * Row most recently passed to initBook; handleIgnoreSheet and handleNormallySheet read their
     * cell values from it.
     */
    protected ParsedRow currentRow;
    /**
     * When true, countIndex stops shifting columns, putRowData skips source column 0, and
     * CharsToNumber adds 0 instead of 1 per letter.
     */
    protected boolean hasErrorRow = false;
    /**
     * Set for each cell in startElement and read in endElement; -1 means the cell had no "s" style
     * attribute, which also keeps NUMBER cells off the DataFormatter path.
     */
    private short formatIndex;
    private String formatString;
    /**
     * Contents of the current cell
     */
    private String lastContents;
    /**
     * Decides how endElement turns the collected text of a c element into a string; startElement
     * resets it to NUMBER for every cell.
     */
    private XSSFDataType nextDataType = XSSFDataType.NUMBER;
    /**
     * Zero-based column of the cell being parsed, used as the key into the row holder's data and
     * style maps.
     */
    private Integer index;
    /**
     * 行数据容器
     */
    private ParsedRow rowHolder;
    /**
     * Column widths and styles from col elements, keyed by one-based column; setCurrentSheetName
     * replaces it for each sheet.
     */
    private ParsedCol colHolder;
    /**
     * A HashSet, so validations with an equal range and formula collapse into one entry (see
     * CellValidation.equals).
     */
    private Set<CellValidation> dataValidations = new HashSet<>();
    /**
     * 记录每一页的批注信息
     */
    private Map<String, CommentsTable> sheetComments;
    private CellValidation currentValidation;
    /**
     * Running total of dimension row counts across all sheets parsed by this handler; it is never
     * reset here.
     */
    private int rowCount;
    /**
     * 总列
     */
    private int colCount;
    /**
     * Key for merge lists and the sheet looked up or created by initBook; setting it also resets
     * the row and column holders.
     */
    private String currentSheetName;
    /**
     * 上一行值
     */
    private int lastRowIndex = 0;
    /**
     * 中断标记
     */
    private boolean interrupt = false;

    protected SheetHandler() {
    }

    /**
     * 是否已中断
     */
    public boolean isInterrupt() {
        return interrupt;
    }

    /**
     * 设置中断标记
     */
    public void setInterrupt(boolean interrupt) {
        this.interrupt = interrupt;
    }

    /**
     * Holds only the column count from the most recently parsed dimension element.
     */
    public int getColCount() {
        return colCount;
    }

    /**
     * Merge references in the order they appear, keyed by the sheet name that was current when
     * each mergeCell element was read.
     */
    private Map<String, List<String>> sheetNames2MergeCells = new HashMap<>();

    public Map<String, List<String>> getMergeCellList() {
        return sheetNames2MergeCells;
    }

    /**
     * 跳过空行
     */
    protected boolean isSkipEmptyRow() {
        // Returning false makes startElement call handleRow with empty placeholder rows for row
        // numbers skipped in the XML.
        return true;
    }

    /**
     * The map is created on first use; adding the same sheet name again replaces its earlier
     * table.
     */
    public void addSheetComments(String sheetName, CommentsTable comments) {
        if (sheetComments == null) {
            this.sheetComments = new HashMap<>();
        }
        this.sheetComments.put(sheetName, comments);
    }

    public Map<String, CommentsTable> getSheetComments() {
        return sheetComments;
    }

    /**
     * 当前sheet中已创建的行号
     */
    private Set<Integer> rowGetSet = new HashSet<>(16);

    /**
     * Process an element
     */
    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
        //xml节点1
        if ("dimension".equals(name)) {
            // Example: ref "A1:D20" gives "D20" after the colon, so the sheet counts 20 rows and
            // the column letters "D" go to CommonUtil.excelNum2Digit. A ref without a colon, such
            // as "A1", is used whole because indexOf returns -1.
            String refdata = attributes.getValue("ref");
            //行计数
            String rowCountStr = refdata.substring(refdata.indexOf(":") + 1).toUpperCase();
            // The parsed row count also sizes a fresh rowGetSet for this sheet, clamped to between
            // 0 and the xlsx row limit, so getRow's duplicate check is per sheet.
            int sheetCountRow = Integer.parseInt(UpperCacePattern.matcher(rowCountStr).replaceAll(""));
            //每个sheet初始化一次
            rowGetSet = new HashSet<>(Math.max(0, Math.min(sheetCountRow, SpreadsheetVersion.EXCEL2007.getMaxRows())));
            LOGGER.info("rowGetSet_start_int_new_sheet,sheetName=" + currentSheetName);
            // 总行
            this.rowCount += sheetCountRow;
            //列计数
            this.colCount = CommonUtil.excelNum2Digit(IntPattern.matcher(rowCountStr).replaceAll(""));
        }
        //xml节点2
        if (name.equals("row")) {
            //从0开始（rowNum本就从0开始） 此时-1
            int curRowIndex = Integer.parseInt(attributes.getValue("r")) - 1;

            //进行空行填充
            for (int i = curRowIndex - lastRowIndex; i > 1 && !isSkipEmptyRow(); i--) {
                // Example with placeholders enabled: lastRowIndex 2 and curRowIndex 5 give i = 3
                // then 2, emitting rows 4 and 3, in that descending order, before row 5 is read.
                ParsedRow parsedRow = new ParsedRow();
                parsedRow.setRowNum(lastRowIndex + i - 1);
                handleRow(parsedRow);
            }

            // row属性设置（检查行是否隐藏）
            boolean hideRow = "1".equals(attributes.getValue("hidden"));
            // The XML row number r is one-based, so r="6" becomes row index 5; hidden="1" is the
            // only value that marks the row hidden.
            this.getRowHolder().setHideRow(hideRow);
            this.getRowHolder().setRowNum(curRowIndex);
            // lastRowIndex is updated only here and is not reset when the sheet changes.
            this.lastRowIndex = curRowIndex;
        } else if ("col".equalsIgnoreCase(name)) {
            // <col min="1" max="1" width="12.69921875" customWidth="1"/>
            String width = attributes.getValue("width");
            String colNumMinStr = attributes.getValue("min");
            String colNumMaxStr = attributes.getValue("max");
            // Col elements missing a parsable width, min or max are ignored entirely, even if they
            // carry a style.
            if (NumberUtils.isParsable(width) && NumberUtils.isParsable(colNumMinStr) && NumberUtils.isParsable(colNumMaxStr)) {
                // min and max are clamped to 1 through the xlsx column limit, so a range like
                // min=1 max=3 stores the same width and style under keys 1, 2 and 3.
                int colNumMin = Math.max(1, Integer.parseInt(colNumMinStr));
                int colNumMax = Math.min(SpreadsheetVersion.EXCEL2007.getMaxColumns(), Integer.parseInt(colNumMaxStr));
                for (int columnIndex = colNumMin; columnIndex <= colNumMax; columnIndex++) {
                    Map<String, Object> colProperty = new HashMap<>();
                    colProperty.put("colWidth", width);
                    colProperty.put("style", attributes.getValue("style"));
                    this.getColHolder().getColProperty().put(columnIndex, colProperty);
                }
            }
        } else if (name.equals("c")) {
            // index 赋值
            String cellRef = attributes.getValue("r");
            // CellReference turns a reference like "C7" into zero-based column 2; the row part is
            // not used, because the row number comes from the enclosing row element.
            CellReference cellReference = new CellReference(cellRef);
            this.index = (int) cellReference.getCol();
            // Figure out if the value is an index in the SST
            this.nextDataType = XSSFDataType.NUMBER;
            // Cleared per cell so a cell without a style attribute does not inherit the previous
            // cell's number format.
            this.formatIndex = -1;
            this.formatString = null;
            String cellStyleStr = attributes.getValue("s");
            if (cellStyleStr != null) {
                int styleIndex = Integer.parseInt(cellStyleStr);
                XSSFCellStyle style = this.stylesTable.getStyleAt(styleIndex);
                // The style index is recorded even when the cell later turns out to be empty, so a
                // row's style map can hold columns that its data map lacks.
                this.getRowHolder().addCellStyles(this.index, styleIndex);
                this.formatIndex = style.getDataFormat();
                this.formatString = style.getDataFormatString();
                // A null custom format string falls back to the builtin format for the same index.
                if (this.formatString == null) {
                    this.formatString = BuiltinFormats.getBuiltinFormat(this.formatIndex);
                }
            }
            // A missing t attribute, or any value not listed below, leaves the type as NUMBER.
            String cellType = attributes.getValue("t");
            if ("b".equals(cellType)) {
                // 空字符、但是type=b
                this.nextDataType = XSSFDataType.BOOL;
            } else if ("e".equals(cellType)) {
                this.nextDataType = XSSFDataType.ERROR;
            } else if ("inlineStr".equals(cellType)) {
                this.nextDataType = XSSFDataType.INLINESTR;
            } else if ("s".equals(cellType)) {
                this.nextDataType = XSSFDataType.SSTINDEX;
            } else if ("str".equals(cellType)) {
                this.nextDataType = XSSFDataType.FORMULA;
            }
            //mergeCells
        } else if ("x14:dataValidation".equalsIgnoreCase(name)) {
            // 数据验证不在此处读取
        } else if ("mergeCell".equalsIgnoreCase(name)) {
            // References are appended in document order under the current sheet; a new list is
            // created only on a sheet's first mergeCell.
            List<String> orDefault = this.getMergeCellList().getOrDefault(currentSheetName, new ArrayList<>());
            orDefault.add(attributes.getValue("ref"));
            this.getMergeCellList().put(currentSheetName, orDefault);

        }
        // Clear contents cache
        this.lastContents = "";
    }

    /**
     * @param uri       命名空间 URI（如果存在）；否则为空字符串
     * @param localName 不带前缀的本地名称（如果未执行命名空间处理，则为空字符串）
     * @param name      XML 1.0 的限定名称（带前缀）；如果限定名称不可用，则为空字符串
     * @Description 获取单元格的值
     */
    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        if ("xm:f".equalsIgnoreCase(name)) {
            // optional data-validation type (list)
            if (currentValidation != null) {
                currentValidation.setValidation(this.lastContents);
            }
        } else if ("x14:dataValidation".equalsIgnoreCase(name)) {
            if (currentValidation != null) {
                currentValidation.setRange(this.lastContents);
                // validation candidates for later
                dataValidations.add(currentValidation);
                currentValidation = null;
            }
        } else if (name.equals("c")) {
            // lastContents holds the text gathered since the last opening tag, which for a normal
            // cell is the content of its v element.
            switch (this.nextDataType) {
                case BOOL:
                    // Any first character other than '0' yields TRUE, so "1" becomes "TRUE".
                    char first = this.lastContents.charAt(0);
                    this.lastContents = first == '0' ? "FALSE" : "TRUE";
                    break;
                case ERROR:
                    // An error value such as #DIV/0! is stored as the quoted string
                    // "ERROR:#DIV/0!".
                    this.lastContents = "\"ERROR:" + this.lastContents + '"';
                    break;
                // For t="str" cells the cached result text is kept as it is; the formula text
                // itself was cleared when the v element opened.
                case FORMULA:
                    break;
                case INLINESTR:
                    XSSFRichTextString rtsi = new XSSFRichTextString(this.lastContents);
                    this.lastContents = rtsi.toString();
                    break;
                case SSTINDEX:
                    String sstIndex = this.lastContents;
                    try {
                        // The value is an index into the shared strings table; if it is not an
                        // integer, the error is logged and the raw text is kept.
                        int idx = Integer.parseInt(sstIndex);
                        RichTextString richTextString = this.sst.getItemAt(idx);
                        String string = richTextString.getString();
                        this.lastContents = string == null ? "" : string;
                    } catch (NumberFormatException ex) {
                        LOGGER.error("Failed to parse SST index '" + sstIndex + "': " + ex.toString());
                    }
                    break;
                case NUMBER:
                    if (StringUtils.isNotBlank(this.lastContents)) {
                        // Date detection uses the cell's format index and format string; any
                        // exception from DateUtil is logged with both values and rethrown, which
                        // aborts the parse.
                        double n = Double.parseDouble(this.lastContents);
                        boolean isADateFormat;
                        try {
                            isADateFormat = DateUtil.isADateFormat(formatIndex, formatString);
                        } catch (Throwable e) {
                            LOGGER.info("this.formatIndex" + this.formatIndex + "-this.formatString:" + this.formatString);
                            LOGGER.error(e);
                            throw e;
                        }
                        //日期格式，或内置格式28、31按日期处理
                        if (isADateFormat || DATE_FORMAT_INDEX31 == this.formatIndex || DATE_FORMAT_INDEX28 == this.formatIndex) {
                            // Example: 45000 under a date format becomes the serial day converted
                            // by DateUtil and printed as "yyyy-MM-dd HH:mm:ss".
                            Date date = DateUtil.getJavaDate(n);
                            this.lastContents = this.datetimeFormat.format(date);
                            // Only the exact escaped format string yyyy\-mm\-dd drops the time
                            // part.
                            if (StringUtils.equals("yyyy\\-mm\\-dd", this.formatString)) {
                                this.lastContents = new SimpleDateFormat("yyyy-MM-dd").format(date);
                            }
                        } else {
                            //格式化
                            if (this.formatIndex >= 0 && StringUtils.isNotBlank(this.formatString)) {
                                // The value is re-read from the formatted text, so the stored
                                // number follows what the format displays rather than the raw
                                // double.
                                this.lastContents = IndConstant.SpecCharPattern.matcher(formatter.formatRawCellContents(n, formatIndex, formatString)).replaceAll("");
                                if (this.lastContents != null && this.lastContents.endsWith("%")) {
                                    // Text ending in "%" is converted by
                                    // DecimalProp.percentToDoubleString before it is parsed back
                                    // into a double.
                                    this.lastContents = DecimalProp.percentToDoubleString(this.lastContents);
                                }
                                // The sign is taken before formatting because some formats show
                                // negatives without a minus sign.
                                boolean isNegative = n < 0;
                                if (this.lastContents != null) {
                                    //消除千分位
                                    n = Double.parseDouble(this.lastContents);
                                }

                                //负数处理
                                if (isNegative && n >= 0) {
                                    // Example: -5 under format "0;0" formats as "5", parses back
                                    // to 5, and is negated to -5 here.
                                    n = -n;
                                }
                            }
                            // Double.toString can give exponent form, and toPlainString removes
                            // it: 1.0E7 becomes "10000000", and 1.50 becomes "1.5".
                            this.lastContents = new BigDecimal(Double.toString(n)).stripTrailingZeros().toPlainString();
                        }
                    }
                    break;
                default:
                    this.lastContents = "(TODO: Unexpected type: " + this.nextDataType + ")";
                    break;
            }
            //去除不可见控制字符及首尾空白
            this.lastContents = NotPrintCharPattern.matcher(this.lastContents).replaceAll("").trim();
            // Cells that are blank after cleaning are never stored, so ParsedRow data holds only
            // non-blank values.
            if (this.lastContents.isEmpty()) {
                return;
            }
            Map<Integer, String> data = this.getRowHolder().getData();
            data.put(this.index, this.lastContents);
        } else if (name.equals("row")) {
            // A new holder is created after handleRow, so the row passed to handleRow is not
            // changed by later cells.
            this.handleRow(this.getRowHolder());
            this.setRowHolder(new ParsedRow());
        }
    }

    private static final Pattern NotPrintCharPattern = Pattern.compile("[\\p{C}&&[^\\s]&&[^\n]&&[^\r][^\t]]");

    /**
     * 行处理
     */
    public abstract void handleRow(ParsedRow parsedRow);


    /**
     * Hook called from endDocument with the validations collected so far; it does nothing by
     * default.
     */
    public void handleDataValidation(Set<CellValidation> dataValidations) {
    }

    /**
     * Hook called from endDocument with every comment table added so far; it does nothing by
     * default.
     */
    public void handleSheetComments(Map<String, CommentsTable> sheetComments) {
    }

    /**
     * Copies source comments that sit on row rowNum into the given output row of each commented
     * sheet. Sheets without an entry in nameRowsMap are skipped.
     */
    protected void handleSheetComments(SXSSFWorkbook workBook, Map<String, SXSSFRow> nameRowsMap, int rowNum) {
        Map<String, CommentsTable> comments = this.getSheetComments();
        if (comments == null || comments.isEmpty()) {
            return;
        }
        for (Map.Entry<String, CommentsTable> entry : comments.entrySet()) {
            String sheetName = entry.getKey();
            SXSSFSheet sheet = workBook.getSheet(sheetName);
            SXSSFRow row = nameRowsMap.get(entry.getKey());
            if (row == null) {
                continue;
            }
            // A drawing patriarch is requested on each call, once per sheet that has comments.
            SXSSFDrawing sxssfDrawing = sheet.createDrawingPatriarch();
            CommentsTable commentsTable = entry.getValue();

            Iterator<CellAddress> cellAddresses = commentsTable.getCellAddresses();
            while (cellAddresses.hasNext()) {
                CellAddress addr = cellAddresses.next();
                // Source columns are shifted by countIndex, so a comment on source column B lands
                // on output column C when no error column exists.
                Cell cell = row.getCell(this.countIndex(addr.getColumn()));
                if (cell == null) {
                    continue;
                }
                XSSFComment comment = commentsTable.findCellComment(addr);
                // Only comments whose source row equals rowNum are copied; the rest wait for the
                // call that passes their row.
                if (comment.getRow() != rowNum) {
                    continue;
                }
                // The anchor box starts at the comment's shifted column and row rowNum and ends
                // two columns right and two rows down.
                Comment temp = sxssfDrawing.createCellComment(new XSSFClientAnchor(0, 0, 0, 0, (short) this.countIndex(comment.getColumn()), rowNum, (short) this.countIndex(comment.getColumn()) + 2, rowNum + 2));
                temp.setString(comment.getString());
                cell.setCellComment(temp);
            }
        }

    }

    /**
     * 获取每个有值列到下一个有值列之间的列范围
     *
     * @param rowData 行数据
     * @return 起始列与其列范围的映射
     */
    protected Map<Integer, Set<Integer>> getIntegerSetMap(Map<Integer, String> rowData) {
        //最后一段的结束值为总列数
        Map<Integer, Set<Integer>> int2Range = new HashMap<>(rowData.size());
        // The keys are sorted so each range ends where the next non-empty column starts.
        Integer[] integers = rowData.keySet().toArray(new Integer[0]);
        Arrays.sort(integers);
        for (int index = 0; index < integers.length; index++) {
            // Example: keys {0, 3, 5} with colCount 7 give 0 -> {0,1,2}, 3 -> {3,4} and 5 ->
            // {5,6}; a last key at or past colCount gets an empty range.
            int end = index + 1 < integers.length ? integers[(index + 1)] : this.getColCount();
            HashSet<Integer> range = new HashSet<>(rowData.size());
            for (int count = integers[index]; count < end; count++) {
                range.add(count);
            }
            int2Range.put(integers[index], range);
        }
        return int2Range;
    }

    /**
     * 初始化sheet并按sheet类型写入行
     * @param workbook         {@link SXSSFWorkbook}
     * @param sheetsMap        sheetMaps
     * @param stylesMap        常规单元格，如红色、绿色字体
     * @param parsedRow        已解析好行
     */
    protected void initBook(SXSSFWorkbook workbook, Map<String, SXSSFSheet> sheetsMap, Map<Integer, CellStyle> stylesMap, ParsedRow parsedRow, boolean isAllData) {
        // The output sheet is created lazily, once per sheet name, and cached in sheetsMap for
        // later rows.
        SXSSFSheet sxssfSheet = sheetsMap.get(getCurrentSheetName());
        //新建sheet
        if (sxssfSheet == null) {
            sxssfSheet = workbook.createSheet(getCurrentSheetName());
            sheetsMap.put(getCurrentSheetName(), sxssfSheet);
        }
        this.currentRow = parsedRow;
        final int currRowNum = parsedRow.getRowNum();
        //生成解析后，带有错误信息，数据结果页
        if (effectSheetNames.contains(getCurrentSheetName())) {
            //有数据才处理
            if (parsedRow.getData() == null || parsedRow.getData().size() == 0) {
                // Empty rows in effect sheets create no output row at all.
                return;
            }
            // Effect sheets are written only by the handleSheet hook, which does nothing unless a
            // subclass overrides it.
            handleSheet(parsedRow, workbook, sxssfSheet, stylesMap, isAllData);
        } else if (getCurrentSheetName().endsWith("DDM")) {
            // Sheets whose names end in "DDM" are copied as plain strings without styles.
            this.handleIgnoreSheet(sxssfSheet, currRowNum);
        } else {
            // All other sheets keep their source cell styles and are copied without the column
            // shift.
            this.handleNormallySheet(workbook, sxssfSheet, currRowNum, stylesMap, parsedRow.getStyles());
        }
    }

    /**
     * 忽略的sheet不做解析，只生成基本数据
     */
    protected void handleIgnoreSheet(SXSSFSheet sheet, int currRowNum) {
        // Cells are written at their source column with no countIndex shift, so these sheets keep
        // their original layout.
        Set<Map.Entry<Integer, String>> entries = this.currentRow.getData().entrySet();
        for (Map.Entry<Integer, String> entry : entries) {
            final SXSSFCell cell = this.getRow(sheet, currRowNum).createCell(entry.getKey());
            cell.setCellType(CellType.STRING);
            cell.setCellValue(entry.getValue());
        }
    }

    protected void handleNormallySheet(SXSSFWorkbook workbook, SXSSFSheet sheet, int currRowNum, Map<Integer, CellStyle> stylesMap, Map<Integer, Integer> cellStyles) {
        // Column styles and widths are reapplied on every row; stylesMap caching means that
        // reapplying them creates no new CellStyle objects.
        this.handleNormallyColStyle(workbook, sheet, stylesMap);
        Set<Map.Entry<Integer, String>> entries = this.currentRow.getData().entrySet();
        for (Map.Entry<Integer, String> entry : entries) {
            final SXSSFCell cell = this.getRow(sheet, currRowNum).createCell(entry.getKey());
            cell.setCellType(CellType.STRING);
            cell.setCellValue(entry.getValue());
            // A column with no recorded style gets a null style from getCellStyleByStyleIndex.
            Integer styleIndex = cellStyles.get(entry.getKey());
            final CellStyle cellStyle = this.getCellStyleByStyleIndex(workbook, stylesMap, styleIndex);
            cell.setCellStyle(cellStyle);
        }
    }

    /**
     * 获取行，不存在时创建
     */
    protected SXSSFRow getRow(SXSSFSheet sheet, int rowNum) {
        // SXSSFSheet.getRow returns null for rows already flushed out of the streaming window, so
        // a null result for a row number already in rowGetSet is logged as a possible loss before
        // the row is created again.
        SXSSFRow row = sheet.getRow(rowNum);
        if (row == null) {
            if(rowGetSet.contains(rowNum)) {
                //记录有可能丢失的情况
                LOGGER.error("SheetHandler.getRow_hasRepeat,rowNum="+rowNum+",sheetName="+currentSheetName);
            }
            row = sheet.createRow(rowNum);
            rowGetSet.add(rowNum);
        }
        return row;
    }


    /**
     * 用于指标单独处理
     */
    public void handleSheet(ParsedRow parsedRow, SXSSFWorkbook workbook, SXSSFSheet sxssfSheet, Map<Integer, CellStyle> stylesMap, boolean isAllData) {
    }

    /**
     * 处理正确行
     * 1.CellValue解析
     * 2.cellStyle解析
     */
    protected void handleCorrectRow(ParsedRow parsedRow, SXSSFWorkbook workbook, SXSSFSheet sxssfSheet, Map<Integer, CellStyle> stylesMap, int currRowNum) {
        // Writes a row's values and source styles through putRowData, shifted by countIndex.
        Map<Integer, Integer> cellStyles = parsedRow.getStyles();
        for (Map.Entry<Integer, String> entry : parsedRow.getData().entrySet()) {
            Integer columnNum = entry.getKey();
            // Source columns at or beyond 16383 are dropped, so the shifted index of column 16382
            // stays within the last xlsx column, 16383.
            if (columnNum < MAX_COL_COUNT) {
                this.putRowData(workbook, sxssfSheet, stylesMap, currRowNum, entry, cellStyles);
            }
        }
    }

    /**
     * 设置值和样式
     */
    private void putRowData(SXSSFWorkbook workbook, SXSSFSheet sxssfSheet, Map<Integer, CellStyle> stylesMap, int currRowNum, Map.Entry<Integer, String> entry, Map<Integer, Integer> cellStyles) {
        // Without an error column, source column 0 is written to column 1. With one, indices stay
        // as they are, and source column 0 is not written here.
        int cellIndex = this.countIndex(entry.getKey());
        if (this.hasErrorRow && cellIndex == 0) {
            return;
        }
        SXSSFCell sxssfCell = this.getRow(sxssfSheet, currRowNum).createCell(cellIndex);
        sxssfCell.setCellValue(entry.getValue());
        //设置样式
        Integer styleIndex = cellStyles.get(entry.getKey());
        final CellStyle cellStyle = this.getCellStyleByStyleIndex(workbook, stylesMap, styleIndex);
        sxssfCell.setCellStyle(cellStyle);
    }

    protected CellStyle getCellStyleByStyleIndex(SXSSFWorkbook workbook, Map<Integer, CellStyle> stylesMap, Integer styleIndex) {
        // Caches one workbook style per source style index, cloned from the styles table, so
        // repeated cells reuse it. Keys -1 and -2 return the red and green styles from
        // initStylesMap, and a null or unknown index yields null.
        CellStyle cellStyle = stylesMap.get(styleIndex);
        if (cellStyle == null
                && styleIndex != null
                && this.getStylesTable() != null
                && this.getStylesTable().getStyleAt(styleIndex) != null) {
            cellStyle = workbook.createCellStyle();
            final XSSFCellStyle style = this.getStylesTable().getStyleAt(styleIndex);
            cellStyle.cloneStyleFrom(style);
            stylesMap.put(styleIndex, cellStyle);
        }
        return cellStyle;
    }

    protected void handleDataColStyle(SXSSFWorkbook workbook, SXSSFSheet sxssfSheet, Map<Integer, CellStyle> stylesMap, Boolean hasErrorRow) {
        // Col keys are one-based; with no error row they are used unchanged as zero-based indices,
        // which shifts them right by one like countIndex. With an error row the offset of -1 maps
        // them back to their source position.
        int offset = 0;
        if (hasErrorRow) {
            //出错误校验行
            offset--;
        }
        int finalOffset = offset;
        this.getColHolder().getColProperty().forEach((key, value) -> {
            // 0:style 样式
            if (value.get("style") != null) {
                CellStyle cellStyle = this.getCellStyleByStyleIndex(workbook, stylesMap, Integer.parseInt((String) value.get("style")));
                sxssfSheet.setDefaultColumnStyle(key + finalOffset, cellStyle);
            }
            // 1:colWidth 列宽度
            if (value.get("colWidth") != null && NumberUtils.isParsable(String.valueOf(value.get("colWidth")))) {
                double colWidth = Double.parseDouble(String.valueOf(value.get("colWidth")));
                // The width is in character units and is multiplied by 8 x 32 = 256, the unit
                // setColumnWidth expects; a width of 12.7 becomes 3251.
                sxssfSheet.setColumnWidth(key + finalOffset, (int) (colWidth * 8.00d * 32.00d));
            }
        });
    }

    protected void handleNormallyColStyle(SXSSFWorkbook workbook, SXSSFSheet sxssfSheet, Map<Integer, CellStyle> stylesMap) {
        // Turns the one-based col key into a zero-based index with no shift, matching
        // handleNormallySheet's unshifted cells.
        this.getColHolder().getColProperty().forEach((key, value) -> {
            // 0:style 样式
            int colIndex = key - 1;
            if (value.get("style") != null) {
                CellStyle cellStyle = this.getCellStyleByStyleIndex(workbook, stylesMap, Integer.parseInt((String) value.get("style")));
                sxssfSheet.setDefaultColumnStyle(colIndex, cellStyle);
            }
            // 1:colWidth 列宽度
            if (value.get("colWidth") != null && NumberUtils.isParsable(String.valueOf(value.get("colWidth")))) {
                double colWidth = Double.parseDouble(String.valueOf(value.get("colWidth")));
                sxssfSheet.setColumnWidth(colIndex, (int) (colWidth * 8.00d * 32.00d));
            }
        });
    }

    /**
     * Example: source column 0 becomes 1 when hasErrorRow is false, and stays 0 when it is true.
     */
    protected int countIndex(int index) {
        //已有错误列时不偏移
        if (this.hasErrorRow) {
            return index;
        }
        //否则后移一位
        ++index;
        return index;
    }


    /**
     * 将数据验证写入结果sheet
     */
    protected void handleValidations(Set<CellValidation> cellValidations, Map<String, SXSSFSheet> sheets) {
        // Each validation's space-separated ranges are parsed by splitRange into column and row
        // pairs and bound to a list constraint built from its formula.
        for (CellValidation validation : cellValidations) {
            SXSSFSheet sheet = sheets.get(validation.getSheetName());
            DataValidationHelper helper = sheet.getDataValidationHelper();
            String refValidation = validation.getValidation();
            if (refValidation == null) {
                continue;
            }
            // A validation's range can hold several references separated by spaces, such as "A1:A5
            // C1"; each one is handled separately.
            String[] rangeStrs = validation.getRange().toUpperCase().split(" ");
            if (rangeStrs.length <= 0) {
                continue;
            }
            for (String rg : rangeStrs) {
                List<Integer> ranges = splitRange(rg.split(":"));
                int rangeSize = ranges.size();
                CellRangeAddressList addressList = null;
                // A -1 from CharsToNumber marks a column part that could not be read, and that
                // reference is skipped.
                if (ranges.contains(-1)) {
                    continue;
                }
                // Example with no error column: "B3" gives [2, 3], covering row 2 and column 2
                // only, one column right of source column B.
                if (rangeSize == 2) {
                    //单个单元格
                    addressList = new CellRangeAddressList(ranges.get(1) - 1, ranges.get(1) - 1, ranges.get(0), Math.min(MAX_COL_COUNT, ranges.get(0)));
                } else if (rangeSize == 4) {
                    // Example: "B3:D10" gives [2, 3, 4, 10], covering rows 2 to 9 and columns 2 to
                    // 4, with the last column capped at MAX_COL_COUNT.
                    addressList = new CellRangeAddressList(
                            ranges.get(1) - 1,
                            ranges.get(3) - 1,
                            ranges.get(0),
                            Math.min(MAX_COL_COUNT, ranges.get(2)));
                }
                if (addressList != null) {
                    DataValidation dataValidation = helper.createValidation(
                            helper.createFormulaListConstraint(validation.getValidation()),
                            addressList);

                    // XSSF validations get suppressDropDownArrow set to true and an error box;
                    // other implementations get it set to false.
                    if (dataValidation instanceof XSSFDataValidation) {
                        dataValidation.setSuppressDropDownArrow(true);
                        dataValidation.setShowErrorBox(true);
                    } else {
                        dataValidation.setSuppressDropDownArrow(false);
                    }
                    sheet.addValidationData(dataValidation);
                }
            }
        }
    }

    protected void handleMergeCells(SXSSFSheet sxssfSheet, List<String> mergeCellList, Boolean isHasErrorCol, boolean currentSheetNeedErrorColum) {
        // Each reference is parsed by CellRangeAddress.valueOf and added to the output sheet in
        // list order.
        if (mergeCellList == null || mergeCellList.size() == 0) {
            return;
        }
        for (String mergeCell : mergeCellList) {
            CellRangeAddress cellAddresses = CellRangeAddress.valueOf(mergeCell);
            // Merges are shifted only when the sheet needs an error column and none exists yet;
            // "A1:B2" then becomes columns 1 to 2, that is "B1:C2".
            if (!isHasErrorCol && currentSheetNeedErrorColum) {
                cellAddresses.setFirstColumn(cellAddresses.getFirstColumn() + 1);
                cellAddresses.setLastColumn(cellAddresses.getLastColumn() + 1);
            }
            sxssfSheet.addMergedRegion(cellAddresses);
        }
    }


    /**
     * Returns column and row numbers in alternating order for each part of a reference. If parsing
     * throws, the error is logged and the numbers gathered so far are returned, which
     * handleValidations then matches by size.
     */
    private List<Integer> splitRange(String[] subRanges) {
        List<Integer> ranges = new ArrayList<>();
        try {
            for (String subRange : subRanges) {
                int j = 0;
                int k;
                int len = subRange.length();
                // 列A-Z
                for (k = 1; k < len; ++k) {
                    // The scan starts at index 1, so the first character is always taken as a
                    // column letter.
                    char c = subRange.charAt(k);
                    //遇到非字母即为行号开始
                    if (c < 'A' || c > 'Z') {
                        break;
                    }
                }
                // Example with no error column: "AB12" splits into letters "AB", giving 28, and
                // row 12.
                ranges.add(CharsToNumber(subRange.substring(j, k)));
                ranges.add(Integer.parseInt(subRange.substring(k)));
            }
        } catch (Throwable e) {
            LOGGER.error(e);
        }

        return ranges;
    }

    //将列字母按26进制换算为列号（每位加上countIndex(0)的偏移）
    //非字母或超过int最大值时返回-1
    private int CharsToNumber(String letter) {
        if (letter == null || letter.isEmpty()) {
            return -1;
        }
        letter = letter.toUpperCase();
        if (!letter.matches("[A-Z]+")) {
            // 非字母
            return -1;
        }
        // Example with no error column: in "AB", 'B' adds 2 x 1 and 'A' adds 1 x 26, giving 28.
        long num = 0;
        long base = 1;
        for (int i = letter.length() - 1; i >= 0; --i) {
            char ch = letter.charAt(i);
            num += (ch - 'A' + countIndex(0)) * base;
            base *= 26;
            // Checked after each letter, so very long letter strings return -1 instead of wrapping
            // around int.
            if (num > Integer.MAX_VALUE) {
                return -1;
            }
        }
        return (int) num;
    }

    /**
     * 获取第一列单元格，不存在时创建
     */
    protected SXSSFCell getCell(SXSSFRow row) {
        // Reads column 0 of the row, creating it first if it does not exist yet.
        return row.getCell(0) == null ? row.createCell(0) : row.getCell(0);
    }

    /**
     * 忽略以DDM为结尾的sheet
     */
    protected void ignoreSheet(SXSSFWorkbook workbook) {
        // Hides every workbook sheet whose name ends in "DDM"; the indices are gathered first and
        // then hidden in a second pass.
        Set<Integer> ddlSheetIndex = new HashSet<>();
        workbook.forEach(sxssfSheet -> {
            if (sxssfSheet.getSheetName().endsWith("DDM")) {
                ddlSheetIndex.add(workbook.getSheetIndex(sxssfSheet.getSheetName()));
            }
        });
        ddlSheetIndex.forEach(index -> workbook.setSheetHidden(index, true));
        ddlSheetIndex.clear();
    }

    /**
     * Adds red and green font styles under keys -1 and -2, which cannot clash with source style
     * indices because those come from a non-negative "s" attribute.
     */
    protected void initStylesMap(SXSSFWorkbook sxssfWorkbook, Map<Integer, CellStyle> stylesMap) {
        //-1红色
        final CellStyle redCellStyle = sxssfWorkbook.createCellStyle();
        final Font redFont = sxssfWorkbook.createFont();
        redFont.setColor(IndexedColors.RED.getIndex());
        redCellStyle.setFont(redFont);
        stylesMap.put(-1, redCellStyle);
        //-2 绿色
        final CellStyle greenCellStyle = sxssfWorkbook.createCellStyle();
        final Font font = sxssfWorkbook.createFont();
        font.setColor(IndexedColors.GREEN.getIndex());
        greenCellStyle.setFont(font);
        stylesMap.put(-2, greenCellStyle);
    }

    @Override
    public void endDocument() throws SAXException {
        // Validations are cleared after the hook runs, so a later document does not pass them
        // again; the comment map is not cleared and is passed whole every time.
        this.handleDataValidation(this.dataValidations);
        this.dataValidations.clear();
        this.handleSheetComments(this.sheetComments);
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // SAX may deliver one text node in several calls, so the text is appended. startElement
        // clears lastContents on every opening tag, so only text after the latest tag is kept; for
        // example, the f text of a formula cell is dropped when its v element opens.
        this.lastContents = this.lastContents + new String(ch, start, length);
    }

    @SdkInternal
    public StylesTable getStylesTable() {
        return this.stylesTable;
    }

    @SdkInternal
    public void setStylesTable(StylesTable stylesTable) {
        this.stylesTable = stylesTable;
    }

    @SdkInternal
    public SharedStringsTable getSharedStringsTable() {
        return this.sst;
    }

    public void setSharedStringsTable(SharedStringsTable value) {
        this.sst = value;
    }

    @SdkInternal
    public ParsedRow getRowHolder() {
        return this.rowHolder;
    }

    @SdkInternal
    public void setRowHolder(ParsedRow holder) {
        this.rowHolder = holder;
    }

    @SdkInternal
    public ParsedCol getColHolder() {
        return this.colHolder;
    }

    @SdkInternal
    public void setColHolder(ParsedCol colHolder) {
        this.colHolder = colHolder;
    }

    /**
     * Sum of dimension row counts over every sheet parsed so far.
     */
    public int getRowCount() {
        return this.rowCount;
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    public List<String> getEffectSheetNames() {
        return this.effectSheetNames;
    }

    public void setEffectSheetNames(List<String> effectSheetNames) {
        this.effectSheetNames = effectSheetNames;
    }

    public List<String> getAllSheetNames() {
        return allSheetNames;
    }

    public void setAllSheetNames(List<String> allSheetNames) {
        this.allSheetNames = allSheetNames;
    }

    public String getCurrentSheetName() {
        return this.currentSheetName;
    }

    public void setCurrentSheetName(String sheetName) {
        // Must be called before each sheet is parsed, since startElement uses the row and column
        // holders without null checks.
        this.currentSheetName = sheetName;
        //切换sheet时重置行、列容器
        this.rowHolder = new ParsedRow();
        this.colHolder = new ParsedCol();
    }

    /**
     * The type of the data value is indicated by an attribute on the cell.
     * The value is usually in a "v" element within the cell.
     */

    public enum XSSFDataType {
        /**
         * Cell Type: Boolean
         */
        BOOL,
        /**
         * Cell Type: Error
         */
        ERROR,
        /**
         * Cell Type: Formula
         */
        FORMULA,
        /**
         * Cell Type: Inline String
         */
        INLINESTR,
        /**
         * Cell Type: Shared String
         */
        SSTINDEX,
        /**
         * Cell Type: Number
         */
        NUMBER
    }


    /**
     * One parsed row: cell text and source style indices, both keyed by zero-based column, plus
     * its zero-based row number and hidden flag.
     */
    public static class ParsedRow {

        Map<Integer, String> data = new HashMap<>();
        private int rowNum;
        private boolean hideRow = false;
        /**
         * styleIndex
         */
        private Map<Integer, Integer> cellStyles = new HashMap<>();

        public Map<Integer, Integer> getStyles() {
            return this.cellStyles;
        }

        public void addCellStyles(Integer index, Integer styleIndex) {
            this.cellStyles.put(index, styleIndex);
        }

        public int getRowNum() {
            return this.rowNum;
        }

        public void setRowNum(int rowNum) {
            this.rowNum = rowNum;
        }

        public Map<Integer, String> getData() {
            return this.data;
        }

        /**
         * True when no stored value is non-blank, which includes a row with no data at all.
         */
        public boolean isEmpty() {
            for (String v : this.data.values()) {
                if (StringUtils.isNotBlank(v)) {
                    return false;
                }
            }
            return true;
        }

        public String get(Integer i) {
            return this.data.get(i);
        }

        public boolean isHideRow() {
            return this.hideRow;
        }

        public void setHideRow(boolean hideRow) {
            this.hideRow = hideRow;
        }
    }

    public static class ParsedCol {
        /**
         * One-based column index mapped to a property map holding "colWidth" and "style" strings,
         * as read from col elements.
         */
        Map<Integer, Map<String, Object>> colProperty = new HashMap<>();

        public Map<Integer, Map<String, Object>> getColProperty() {
            return this.colProperty;
        }
    }

    /**
     * Cell data validation
     */
    public static class CellValidation {
        private final String sheetName;
        private String range;
        private String validation;

        public CellValidation(String sheetName) {
            this.sheetName = sheetName;
        }

        public String getSheetName() {
            return this.sheetName;
        }

        public String getRange() {
            return this.range;
        }

        public void setRange(String range) {
            this.range = range;
        }

        public String getValidation() {
            return this.validation;
        }

        public void setValidation(String validation) {
            this.validation = validation;
        }

        /**
         * The hash uses only range and validation, matching equals; the sheet name is ignored.
         */
        @Override
        public int hashCode() {
            int hashcode = 1;
            final int hashMultiplier = 31;
            hashcode = hashMultiplier * hashcode + (this.getRange() == null ? 0 : this.getRange().hashCode());
            hashcode = hashMultiplier * hashcode + (this.getValidation() == null ? 0 : this.getValidation().hashCode());
            return hashcode;
        }

        /**
         * Two validations on different sheets with the same range and formula count as equal, so a
         * HashSet keeps only one of them.
         */
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof CellValidation)) {
                return false;
            }
            CellValidation other = (CellValidation) obj;
            return (this.getRange() != null ? this.getRange().equals(other.getRange()) : other.getRange() == null)
                    && (this.getValidation() != null ? this.getValidation().equals(other.getValidation()) : other.getValidation() == null);
        }
    }
}
