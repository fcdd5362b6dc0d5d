/*
 * Builds and caches Apache POI cell styles for a streaming workbook sheet: text, date, datetime,
 * hyperlink, title, name, highlight, error, success and decimal styles. Each factory method builds
 * a string key from a kind prefix and an alignment, looks it up in a per-instance map, and creates
 * the style in the workbook only on the first request, so later calls reuse one workbook style.
 * Methods taking an entity id and field name pick a custom style from a Table first and then the
 * global style. When one is found, they overwrite its format (and sometimes wrap or alignment) in
 * place; otherwise the cached base style is returned. reference reads the entity and field-name
 * header rows into maps keyed by column index.
 */
package kd.opmc.epa.business.domain.indicator.imp.entity;

import com.google.common.collect.Table;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.mservice.svc.expt.IExportService;
import kd.bos.service.ServiceFactory;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class ExportSheetStyle {

	/**
	 * Alignment key meaning the kind's own default: getAlignment turns it into GENERAL, while the
	 * date and datetime builders swap it for left and the decimal builder for right.
	 */
	public static final String DEFAULT = "default";
	/**
	 * Static, so it is shared by every instance; while true, the two constructors that take head
	 * and content styles drop them, and all lookups fall back to the built-in styles.
	 */
	private static boolean openOldStyle = false;

	// 自定义字段在标题区样式
	private Table<String, String, CellStyle> customHeadCellStyles;
	// 自定义字段在内容区样式
	private Table<String, String, CellStyle> customContentCellStyles;
	// 全局标题区样式
	private CellStyle globalHeadCellStyle;
	// 全局内容区样式
	private CellStyle globalContentCellStyle;

	/**
	 * Only the column keys are read here, by isExistMergeCol.
	 */
	private Table<String, String, String> customFieldMerges;
	private SXSSFRow entityRow;
	private SXSSFRow nameRow;

	public Map<Integer, String> getEntities() {
		return entities;
	}

	public void setEntities(Map<Integer, String> entities) {
		this.entities = entities;
	}

	public Map<Integer, String> getFieldnames() {
		return fieldnames;
	}

	public void setFieldnames(Map<Integer, String> fieldnames) {
		this.fieldnames = fieldnames;
	}

	/**
	 * Filled by setEntityRow and setNameRow with column index to non-blank cell text, in column
	 * order; blank columns leave gaps in the keys.
	 */
	private Map<Integer, String> entities;
	private Map<Integer, String> fieldnames;

	private SXSSFWorkbook wb;
	/**
	 * Cache keyed by sign, precision and alignment, such as " 2 right".
	 */
	private Map<String, CellStyle> decimalStyles = new HashMap<>();
	/**
	 * Cache for every non-decimal style, keyed by a kind prefix plus alignment, such as
	 * "TEXT_center". It also holds date clones keyed by "CONTENTDATE_" plus the source style
	 * index.
	 */
	private Map<String, CellStyle> textStyles = new HashMap<>();
	/**
	 * One DecimalFormat per POI format string, registered when a decimal style is first built.
	 */
	private Map<String, DecimalFormat> decimalFormats = new HashMap<>();
	/**
	 * One font object, created in the constructor and shared by the must-input, highlight and
	 * error styles.
	 */
	private Font redFont;
	/**
	 * Wrap-text setting applied to text styles; stays true unless the export service returns
	 * another value for a given entity.
	 */
	private boolean autoLine = true;

	/**
	 * A null entityId skips the export service call and keeps wrapping on.
	 */
	public ExportSheetStyle(SXSSFWorkbook wb, String entityId) {
		this.wb = wb;
		redFont = wb.createFont();
		redFont.setColor(IndexedColors.RED.getIndex());
		if (entityId != null) {
			IExportService exportService = ServiceFactory.getService(IExportService.class);
			this.autoLine = exportService.getSettingOfAutoLine(entityId);
		}
	}

	public ExportSheetStyle(SXSSFWorkbook wb) {
		this(wb, null);
	}

	/**
	 * Both rows must be non-null, because the setters iterate them at once; until this runs,
	 * getEntities and getFieldnames return whatever was set directly, or null.
	 */
	public void reference(SXSSFRow entityRow, SXSSFRow nameRow) {
		setEntityRow(entityRow);
		setNameRow(nameRow);
	}

	/**
	 * The given styles become the fallback for every field, unless the static old-style flag is
	 * set.
	 */
	public ExportSheetStyle(SXSSFWorkbook wb, CellStyle globalHeadCellStyle, CellStyle globalContentCellStyle) {
		this(wb, null);
		if (!openOldStyle) {
			this.globalHeadCellStyle = globalHeadCellStyle;
			this.globalContentCellStyle = globalContentCellStyle;
		}
	}

	/**
	 * Per-field styles are looked up as (entity id, field name) cells of these tables.
	 */
	public ExportSheetStyle(SXSSFWorkbook wb, Table<String, String, CellStyle> customHeadCellStyles, Table<String, String, CellStyle> customContentCellStyles) {
		this(wb, null);
		if (!openOldStyle) {
			this.customHeadCellStyles = customHeadCellStyles;
			this.customContentCellStyles = customContentCellStyles;
		}
	}

	/**
	 * Blue, text-format style that never wraps, whatever autoLine says; cached under one fixed
	 * key, so every call returns the same object.
	 */
	public CellStyle getTplCodeRowTextStyle() {
		String style = "TplCodeRowTextStyle";
		CellStyle cs = textStyles.get(style);
		if (cs == null) {
			cs = wb.createCellStyle();
			cs.setVerticalAlignment(VerticalAlignment.CENTER);
			cs.setDataFormat(wb.createDataFormat().getFormat("@"));
			cs.setWrapText(false);
			Font font = wb.createFont();
			font.setColor(IndexedColors.BLUE.getIndex());
			cs.setFont(font);
			textStyles.put(style, cs);
		}
		return cs;
	}

	/**
	 * Wrap is read from autoLine only when the style is first created; later calls return the
	 * cached style unchanged.
	 */
	public CellStyle getFieldDescRowTextStyle() {
		String style = "FieldDescRowTextStyle";
		CellStyle cs = textStyles.get(style);
		if (cs == null) {
			cs = wb.createCellStyle();
			cs.setVerticalAlignment(VerticalAlignment.CENTER);
			cs.setDataFormat(wb.createDataFormat().getFormat("@"));
			cs.setWrapText(autoLine);
			Font font = wb.createFont();
			font.setColor(IndexedColors.GREY_50_PERCENT.getIndex());
			font.setItalic(true);
			cs.setFont(font);
			textStyles.put(style, cs);
		}
		return cs;
	}

	/**
	 *获取标题区字段样式
	 * @param entityId  实体编码
	 * @param fieldName 字段编码
	 */
	private CellStyle getHeadCellStyle(String entityId, String fieldName) {
		// A custom entry for the exact (entityId, fieldName) pair wins, then the global head
		// style; null if neither exists.
		CellStyle cellStyle = null;
		if (ObjectUtils.isNotEmpty(customHeadCellStyles)) {
			cellStyle = customHeadCellStyles.get(entityId, fieldName);
		}
		if (cellStyle == null && ObjectUtils.isNotEmpty(globalHeadCellStyle)) {
			cellStyle = globalHeadCellStyle;
		}
		return cellStyle;
	}

	private CellStyle getContentCellStyle(String entityId, String fieldName) {
		CellStyle cellStyle = null;
		if (ObjectUtils.isNotEmpty(customContentCellStyles)) {
			cellStyle = customContentCellStyles.get(entityId, fieldName);
		}
		if (cellStyle == null && ObjectUtils.isNotEmpty(globalContentCellStyle)) {
			cellStyle = globalContentCellStyle;
		}
		return cellStyle;
	}

	/**
	 * 标题区字段文本样式
	 */
	public CellStyle getHeadTextStyle(String entityId, String fieldName) {
		// A custom or global style is changed in place to text format "@" and the current wrap
		// flag. Every cell sharing that style object sees the change.
		CellStyle textStyle = getTextStyle(DEFAULT);
		CellStyle cellStyle = getHeadCellStyle(entityId,fieldName);
		if (cellStyle == null) {
			return textStyle;
		} else {
			cellStyle.setDataFormat(textStyle.getDataFormat());
			cellStyle.setWrapText(textStyle.getWrapText());
			return cellStyle;
		}
	}

	/**
	 * 内容区字段文本样式
	 */
	public CellStyle getContentTextStyle(String entityId, String fieldName) {
		CellStyle textStyle = getTextStyle(DEFAULT);
		CellStyle cellStyle = getContentCellStyle(entityId,fieldName);
		if (cellStyle == null) {
			return textStyle;
		} else {
			cellStyle.setDataFormat(textStyle.getDataFormat());
			cellStyle.setWrapText(textStyle.getWrapText());
			return cellStyle;
		}
	}

	/**
	 * 标题区文本样式
	 */
	public CellStyle getHeadTextStyle(String align) {
		CellStyle textStyle = getTextStyle(align);
		CellStyle cellStyle = globalHeadCellStyle;
		if (cellStyle == null) {
			return textStyle;
		} else {
			cellStyle.setDataFormat(textStyle.getDataFormat());
			cellStyle.setWrapText(textStyle.getWrapText());
			cellStyle.setVerticalAlignment(textStyle.getVerticalAlignment());
			cellStyle.setAlignment(textStyle.getAlignment());
			return cellStyle;
		}
	}

	/**
	 * 内容区文本样式
	 */
	public CellStyle getContentTextStyle() {
		// Only vertical alignment is copied here, so a global content style keeps its own
		// horizontal alignment.
		CellStyle textStyle = getTextStyle();
		CellStyle cellStyle = globalContentCellStyle;
		if (cellStyle == null) {
			return textStyle;
		} else {
			cellStyle.setDataFormat(textStyle.getDataFormat());
			cellStyle.setWrapText(textStyle.getWrapText());
			cellStyle.setVerticalAlignment(textStyle.getVerticalAlignment());
			return cellStyle;
		}
	}

	public CellStyle getTextStyle() {
		return getTextStyle(DEFAULT);
	}

	/**
	 * Example: "center" creates "TEXT_center" with CENTER alignment, while "default" gives
	 * GENERAL. Wrap is reset to autoLine on every call, not only at creation.
	 */
	public CellStyle getTextStyle(String align) {
		String style = "TEXT_" + align;
		CellStyle cs = textStyles.get(style);
		if (cs == null) {
			cs = wb.createCellStyle();
			cs.setVerticalAlignment(VerticalAlignment.CENTER);
			cs.setAlignment(getAlignment(align));
			cs.setDataFormat(wb.createDataFormat().getFormat("@"));
			textStyles.put(style, cs);
		}
		cs.setWrapText(autoLine);
		return cs;
	}

	// 标题区字段日期样式
	public CellStyle getHeadDateStyle(String entityId, String fieldName) {
		// The matched head style keeps its font and fill and only takes the date format
		// "yyyy-mm-dd".
		CellStyle cellStyle = getHeadCellStyle(entityId,fieldName);
		if (cellStyle == null) {
			return getDateStyle(DEFAULT);
		} else {
			cellStyle.setDataFormat(getDateStyle(DEFAULT).getDataFormat());
			return cellStyle;
		}
	}

	public CellStyle getContentDateStyle(String entityId,String fieldName){
		// Unlike the other content variants, this clones the matched style into a new workbook
		// style, so the shared content style keeps its own format. One clone is kept per source
		// style index, for example "CONTENTDATE_5".
		CellStyle cellStyle = getContentCellStyle(entityId,fieldName);
		if (cellStyle == null) {
			return getDateStyle(DEFAULT);
		} else {
			String key = "CONTENTDATE_" + cellStyle.getIndex();
			CellStyle dateStyle = textStyles.get(key);
			if (dateStyle == null) {
				dateStyle = wb.createCellStyle();
				dateStyle.cloneStyleFrom(cellStyle);
				dateStyle.setDataFormat(getDateStyle(DEFAULT).getDataFormat());
				textStyles.put(key, dateStyle);
			}
			return dateStyle;
		}
	}

	public CellStyle getContentDateStyle() {
		// The global content style takes the date format and vertical centring in place.
		CellStyle textStyle = getDateStyle();
		CellStyle cellStyle = globalContentCellStyle;
		if (cellStyle == null) {
			return textStyle;
		} else {
			cellStyle.setDataFormat(getDateStyle().getDataFormat());
			cellStyle.setVerticalAlignment(textStyle.getVerticalAlignment());
			return cellStyle;
		}
	}

	public CellStyle getDateStyle() {
		return getDateStyle(DEFAULT);
	}

	/**
	 * A null, blank or "default" align becomes "left", so "DATE_left" is shared by all three
	 * cases.
	 */
	public CellStyle getDateStyle(String align) {
		if (StringUtils.isBlank(align) || DEFAULT.equalsIgnoreCase(align)) {
			align = "left";
		}
		String style = "DATE_" + align;
		CellStyle cs = textStyles.get(style);
		if (cs == null) {
			cs = wb.createCellStyle();
			cs.setDataFormat(wb.createDataFormat().getFormat("yyyy-mm-dd"));
			cs.setVerticalAlignment(VerticalAlignment.CENTER);
			cs.setAlignment(getAlignment(align));
			textStyles.put(style, cs);
		}
		return cs;
	}

	// 标题区字段日期时间样式
	public CellStyle getHeadDatetimeStyle(String entityId, String fieldName) {
		CellStyle cellStyle = getHeadCellStyle(entityId, fieldName);
		if (cellStyle == null) {
			return getDatetimeStyle(DEFAULT);
		} else {
			cellStyle.setDataFormat(getDatetimeStyle(DEFAULT).getDataFormat());
			return cellStyle;
		}
	}

	public CellStyle getContentDatetimeStyle(String entityId, String fieldName) {
		CellStyle cellStyle = getContentCellStyle(entityId, fieldName);
		if (cellStyle == null) {
			return getDatetimeStyle(DEFAULT);
		} else {
			cellStyle.setDataFormat(getDatetimeStyle(DEFAULT).getDataFormat());
			return cellStyle;
		}
	}

	public CellStyle getContentDatetimeStyle(){
		CellStyle textStyle = getDatetimeStyle();
		CellStyle cellStyle = globalContentCellStyle;
		if (cellStyle == null) {
			return textStyle;
		} else {
			cellStyle.setDataFormat(textStyle.getDataFormat());
			cellStyle.setVerticalAlignment(textStyle.getVerticalAlignment());
			return cellStyle;
		}
	}

	public CellStyle getDatetimeStyle() {
		return getDatetimeStyle(DEFAULT);
	}

	/**
	 * Same rules as getDateStyle; in the Excel pattern, "mm" after "H" reads as minutes.
	 */
	public CellStyle getDatetimeStyle(String align) {
		if (StringUtils.isBlank(align) || DEFAULT.equalsIgnoreCase(align)) {
			align = "left";
		}
		String style = "DATETIME_" + align;
		CellStyle cs = textStyles.get(style);
		if (cs == null) {
			cs = wb.createCellStyle();
			cs.setDataFormat(wb.createDataFormat().getFormat("yyyy-mm-dd H:mm:ss"));
			cs.setVerticalAlignment(VerticalAlignment.CENTER);
			cs.setAlignment(getAlignment(align));
			textStyles.put(style, cs);
		}
		return cs;
	}

	public CellStyle getHlinkStyle() {
		return getHlinkStyle(DEFAULT);
	}

	/**
	 * Underlined blue font with no text format and no wrap; cached per alignment like the others.
	 */
	public CellStyle getHlinkStyle(String align) {
		String style = "HLINK_" + align;
		CellStyle cs = textStyles.get(style);
		if (cs == null) {
			cs = wb.createCellStyle();
			Font hlink_font = wb.createFont();
			hlink_font.setUnderline(Font.U_SINGLE);
			hlink_font.setColor(IndexedColors.BLUE.getIndex());
			cs.setFont(hlink_font);
			cs.setVerticalAlignment(VerticalAlignment.CENTER);
			cs.setAlignment(getAlignment(align));
			textStyles.put(style, cs);
		}
		return cs;
	}

	/**
	 * The borders are added to the cached "TITLE_default" object itself, so after this call
	 * getTitleStyle() also returns a bordered style.
	 */
	public CellStyle getExportTitleStyle() {
		CellStyle titleStyle = getTitleStyle(DEFAULT);
		titleStyle.setBorderTop(BorderStyle.THIN);
		titleStyle.setBorderRight(BorderStyle.THIN);
		titleStyle.setBorderBottom(BorderStyle.THIN);
		titleStyle.setBorderLeft(BorderStyle.THIN);
		return titleStyle;
	}

	public CellStyle getTitleStyle() {
		return getTitleStyle(DEFAULT);
	}

	/**
	 * Light grey (25 percent) solid fill; a different align creates a separate cached style.
	 */
	public CellStyle getTitleStyle(String align) {
		String style = "TITLE_" + align;
		CellStyle cs = textStyles.get(style);
		if (cs == null) {
			cs = wb.createCellStyle();
			cs.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
			cs.setFillPattern(FillPatternType.SOLID_FOREGROUND);
			cs.setAlignment(getAlignment(align));
			cs.setVerticalAlignment(VerticalAlignment.CENTER);
			textStyles.put(style, cs);
		}
		return cs;
	}

	/**
	 * Returns the 25 percent grey title style; only the align overload builds the darker 50
	 * percent grey "NAME_" style.
	 */
	public CellStyle getNameStyle() {
		return getTitleStyle();
	}

	public CellStyle getNameStyle(String align) {
		String style = "NAME_" + align;
		CellStyle cs = textStyles.get(style);
		if (cs == null) {
			cs = wb.createCellStyle();
			cs.setFillForegroundColor(IndexedColors.GREY_50_PERCENT.getIndex());
			cs.setFillPattern(FillPatternType.SOLID_FOREGROUND);
			cs.setVerticalAlignment(VerticalAlignment.CENTER);
			cs.setAlignment(getAlignment(align));
			textStyles.put(style, cs);
		}
		return cs;
	}

	/**
	 * Upper-cases the text and matches an enum constant name, so "left" gives LEFT and "Center"
	 * gives CENTER. Anything else, including "default" and a null align (whose
	 * NullPointerException is caught), gives GENERAL.
	 */
	private HorizontalAlignment getAlignment(String align) {
		try {
			return HorizontalAlignment.valueOf(align.toUpperCase());
		} catch (Throwable e) {
			return HorizontalAlignment.GENERAL;
		}
	}

	public Font getRedFont() {
		return redFont;
	}

	public CellStyle getTitleMustInputStyle() {
		return getTitleMustInputStyle(DEFAULT);
	}

	/**
	 * Title fill combined with the shared red font, for required-field headers.
	 */
	public CellStyle getTitleMustInputStyle(String align) {
		String style = "TITLEMUSTINPUT_" + align;
		CellStyle cs = textStyles.get(style);
		if (cs == null) {
			cs = wb.createCellStyle();
			cs.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
			cs.setFillPattern(FillPatternType.SOLID_FOREGROUND);
			cs.setFont(redFont);
			cs.setVerticalAlignment(VerticalAlignment.CENTER);
			cs.setAlignment(getAlignment(align));
			textStyles.put(style, cs);
		}
		return cs;
	}

	public CellStyle getTextHighLightStyle() {
		return getTextHighLightStyle(DEFAULT);
	}

	/**
	 * Text format "@" in the shared red font, without fill or wrap.
	 */
	public CellStyle getTextHighLightStyle(String align) {
		String style = "TEXTHIGHLIGHT_" + align;
		CellStyle cs = textStyles.get(style);
		if (cs == null) {
			cs = wb.createCellStyle();
			cs.setDataFormat(wb.createDataFormat().getFormat("@"));
			cs.setFont(redFont);
			cs.setVerticalAlignment(VerticalAlignment.CENTER);
			cs.setAlignment(getAlignment(align));
			textStyles.put(style, cs);
		}
		return cs;
	}

	/**
	 * Only the font is set; alignment and format stay at workbook defaults.
	 */
	public CellStyle getErrorColStyle() {
		String style = "ERROR_COLUMN";
		CellStyle cs = textStyles.get(style);
		if (cs == null) {
			cs = wb.createCellStyle();
			cs.setFont(redFont);
			textStyles.put(style, cs);
		}
		return cs;
	}

	public CellStyle getSuccessColStyle() {
		String style = "SUCCESS_COLUMN";
		CellStyle cs = textStyles.get(style);
		if (cs == null) {
			cs = wb.createCellStyle();
			Font font = wb.createFont();
			font.setColor(IndexedColors.GREEN.getIndex());
			cs.setFont(font);
			textStyles.put(style, cs);
		}
		return cs;
	}

	public SXSSFRow getEntityRow() {
		return entityRow;
	}

	/**
	 * Iterating a row yields only cells that exist; the map is rebuilt on each call, so columns
	 * from a previous row do not remain.
	 */
	public void setEntityRow(SXSSFRow entityRow) {
		this.entityRow = entityRow;
		this.entities = new LinkedHashMap<>();
		for (Cell cell : entityRow) {
			if (cell != null && StringUtils.isNotBlank(cell.getStringCellValue())) {
				this.entities.put(cell.getColumnIndex(), cell.getStringCellValue());
			}
		}
	}

	public SXSSFRow getNameRow() {
		return nameRow;
	}

	public void setNameRow(SXSSFRow nameRow) {
		this.nameRow = nameRow;
		this.fieldnames = new LinkedHashMap<>();
		for (Cell cell : nameRow) {
			if (cell != null && StringUtils.isNotBlank(cell.getStringCellValue())) {
				this.fieldnames.put(cell.getColumnIndex(), cell.getStringCellValue());
			}
		}
	}

	/**
	 * With a null dataMap, the decimal format applied is the General built-in format, index 0.
	 */
	public CellStyle getHeadDecimalStyle(String entityId,String fieldName, SXSSFWorkbook wb, Map<String, Object> dataMap) {
		CellStyle cellStyle = getHeadCellStyle(entityId, fieldName);
		if (cellStyle == null) {
			return getDecimalStyle(wb,dataMap,DEFAULT);
		} else {
			cellStyle.setDataFormat(getDecimalStyle(wb,dataMap,DEFAULT).getDataFormat());
			return cellStyle;
		}
	}

	public CellStyle getContentDecimalStyle(String entityId,String fieldName ,SXSSFWorkbook wb, Map<String, Object> dataMap) {
		CellStyle cellStyle = getContentCellStyle(entityId, fieldName);
		if (cellStyle == null) {
			return getDecimalStyle(wb,dataMap,DEFAULT);
		} else {
			cellStyle.setDataFormat(getDecimalStyle(wb,dataMap,DEFAULT).getDataFormat());
			return cellStyle;
		}
	}

	public CellStyle getContentDecimalStyle( SXSSFWorkbook wb, Map<String, Object> dataMap) {
		// The global content style takes the decimal format and vertical centring in place.
		CellStyle textStyle = getDecimalStyle(wb,dataMap);
		CellStyle cellStyle = globalContentCellStyle;
		if (cellStyle == null) {
			return textStyle;
		} else {
			cellStyle.setDataFormat(textStyle.getDataFormat());
			cellStyle.setVerticalAlignment(textStyle.getVerticalAlignment());
			return cellStyle;
		}
	}

	public CellStyle getDecimalStyle(SXSSFWorkbook wb, Map<String, Object> dataMap) {
		return getDecimalStyle(wb, dataMap, DEFAULT);
	}

	/**
	 * Three cases: a null dataMap gives a General-format style keyed " right"; a map with "sign"
	 * or "precision" gives a formatted style; a non-null map with neither key returns null.
	 */
	public CellStyle getDecimalStyle(SXSSFWorkbook wb, Map<String, Object> dataMap, String align) {
		if (StringUtils.isBlank(align) || DEFAULT.equalsIgnoreCase(align)) {
			align = "right";
		}
		CellStyle style = null;
		if (dataMap == null) {
			style = decimalStyles.get(" " + align);
			if (style == null) {
				style = wb.createCellStyle();
				style.setDataFormat((short) 0);
				style.setVerticalAlignment(VerticalAlignment.CENTER);
				style.setAlignment(getAlignment(align));
				decimalStyles.put(" " + align, style);
			}
		} else if (dataMap.containsKey("sign") || dataMap.containsKey("precision")) {
			// The sign is used only when "showSign" is Boolean TRUE, otherwise it is empty.
			// "precision" must then hold an Integer, since it is unboxed without a check.
			String sign = Boolean.TRUE.equals(dataMap.get("showSign")) ? (String) dataMap.get("sign") : "";
			int precision = (Integer) dataMap.get("precision");
			// Example key: sign "" and precision 2 with the default align give " 2 right". Two
			// different signs of equal length get separate styles even though their formats match.
			style = decimalStyles.get(sign + " " + precision + " " + align);
			if (style == null) {
				String format;
				// A one-character sign picks the two-part pattern; the placeholder is replaced by
				// nothing, giving "_( #,##0.00_);_( -#,##0.00_)", so the sign itself never appears
				// in the format.
				if (sign.length() == 1) {
					format = "_(<ccy> #,##0.00_);_(<ccy> -#,##0.00_)".replace("<ccy>", "");
				} else {
					format = "#,##0.00";
				}
				// Each ".00" becomes a dot plus precision zeros: precision 3 gives ".000" and
				// "#,##0.000", while precision 0 or less removes the decimals, giving "#,##0".
				format = format.replaceAll("\\.00", precision > 0 ? String.format(".%0" + precision + "d", 0) : "");
				style = wb.createCellStyle();
				style.setDataFormat(wb.createDataFormat().getFormat(format));
				style.setVerticalAlignment(VerticalAlignment.CENTER);
				style.setAlignment(getAlignment(align));
				decimalStyles.put(sign + " " + precision + " " + align, style);
				// The first DecimalFormat registered for a format string is kept.
				decimalFormats.putIfAbsent(format, new DecimalFormat(format));
			}
		}
		return style;
	}

	public Table<String, String, String> getCustomFieldMerges() {
		return customFieldMerges;
	}

	public void setCustomFieldMerges(Table<String, String, String> customFieldMerges) {
		this.customFieldMerges = customFieldMerges;
	}

	/**
	 * True only when the entity name is a column key of the merge table; an absent table gives
	 * false.
	 */
	public boolean isExistMergeCol(String entityName) {
		if (ObjectUtils.isEmpty(customFieldMerges)) {
			return false;
		}
		return customFieldMerges.containsColumn(entityName);
	}

	/**
	 * Returns the live map, so callers see formats added by later decimal style calls.
	 */
	public Map<String, DecimalFormat> getDecimalFormats() {
		return decimalFormats;
	}

	public void setGlobalHeadCellStyle(CellStyle globalHeadCellStyle) {
		this.globalHeadCellStyle = globalHeadCellStyle;
	}

	public CellStyle getGlobalContentCellStyle() {
		return globalContentCellStyle;
	}

	public void setGlobalContentCellStyle(CellStyle globalContentCellStyle) {
		this.globalContentCellStyle = globalContentCellStyle;
	}

	public CellStyle getGlobalHeadCellStyle() {
		return globalHeadCellStyle;
	}

	/**
	 * Affects only constructors run after the call, for all instances.
	 */
	public static void setOpenOldStyle(boolean openOldStyle) {
		ExportSheetStyle.openOldStyle = openOldStyle;
	}
}
