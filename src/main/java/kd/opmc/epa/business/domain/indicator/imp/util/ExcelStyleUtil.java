/*
 * Builds ExportSheetStyle objects that carry POI header and content cell styles for export
 * workbooks. Style settings arrive as JSON: per template number or global from
 * FieldStyleServiceHelper, or as a preview string from the caller. Their "header" and "content"
 * objects become FieldStyle and then CellStyle on the XSSFWorkbook behind the streaming workbook.
 * A missing or empty setting falls back to the one-argument ExportSheetStyle constructor. Template
 * export also attaches per-sheet, per-field merge settings as a Guava table. Separately, form
 * runtime metadata is read to work out date and time format masks per field.
 */
package kd.opmc.epa.business.domain.indicator.imp.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.opmc.epa.business.domain.indicator.imp.entity.ExportSheetStyle;
import kd.opmc.epa.business.domain.indicator.imp.entity.FieldStyle;
import kd.opmc.epa.business.domain.indicator.imp.helper.FieldStyleServiceHelper;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelStyleUtil {
	/**
	 * 获取sheet页签和字段样式
	 */
	public static ExportSheetStyle getExportSheetStyle(DynamicObject templateData, SXSSFWorkbook wb) {
		String templateNumber = templateData.getString("number");
		// Style settings are looked up by the template's "number".
		JSONObject fieldStyle = FieldStyleServiceHelper.getCustomFieldStyle(templateNumber);
		// This early return also skips the merge settings, so a template without its own styles
		// gets no custom merges.
		if (fieldStyle == null || fieldStyle.isEmpty()) {
			// 自定义字段样式为空时，使用默认样式
			return new ExportSheetStyle(wb);
		}

		// 构建自定义配置的字段样式
		boolean isGlobalSheetStyle = false;
		ExportSheetStyle styles;
		// Head and content styles come from the template JSON's top-level "header" and "content"
		// objects.
		styles = getGlobalSheetStyle(wb, fieldStyle);
		isGlobalSheetStyle = true;

		// 处理自定义配置的合并单元格
		putCustomFieldMerges(templateData, styles);

		// 未使用全局样式时，设置全局样式
		if (!isGlobalSheetStyle) {
			Pair<CellStyle, CellStyle> stylePair = buildGlobalSheetStyle(wb);
			styles.setGlobalHeadCellStyle(stylePair.getLeft());
			styles.setGlobalContentCellStyle(stylePair.getRight());
		}
		return styles;

	}

	/**
	 * 获取按列表的实体数据导出sheet页签和字段样式
	 */
	public static ExportSheetStyle getByListExportSheetStyle(SXSSFWorkbook wb) {
		// List export ignores any template and uses only the global settings.
		return getGlobalSheetStyle(wb);
	}

	public static CellStyle getByListExportCellStyle(SXSSFWorkbook wb) {
		ExportSheetStyle byListExportSheetStyle = getByListExportSheetStyle(wb);
		// Returns only the head style. It is null when the global JSON has no non-empty "header"
		// object.
		return byListExportSheetStyle.getGlobalHeadCellStyle();
	}

	public static ExportSheetStyle getGlobalSheetStyle(SXSSFWorkbook wb) {
		ExportSheetStyle exportSheetStyle;
		JSONObject globalFieldStyle = FieldStyleServiceHelper.getGlobalFieldStyle();
		if (globalFieldStyle == null || globalFieldStyle.isEmpty()) {
			// 全局字段样式为空时，使用默认样式
			exportSheetStyle = new ExportSheetStyle(wb);
		} else {
			globalFieldStyle = FieldStyleServiceHelper.getGlobalFieldStyle();
			exportSheetStyle = getGlobalSheetStyle(wb, globalFieldStyle);
		}
		return exportSheetStyle;
	}

	private static ExportSheetStyle getGlobalSheetStyle(SXSSFWorkbook wb, JSONObject fieldStyle) {
		Pair<CellStyle, CellStyle> stylePair = buildGlobalSheetStyle(wb, fieldStyle);
		return new ExportSheetStyle(wb, stylePair.getLeft(), stylePair.getRight());
	}

	private static Pair<CellStyle, CellStyle> buildGlobalSheetStyle(SXSSFWorkbook wb) {
		return buildGlobalSheetStyle(wb, FieldStyleServiceHelper.getGlobalFieldStyle());
	}

	private static Pair<CellStyle, CellStyle> buildGlobalSheetStyle(SXSSFWorkbook wb, JSONObject fieldStyle) {
		// Styles are created on the XSSFWorkbook that backs the streaming workbook. Either half of
		// the pair stays null when its section is missing or empty.
		XSSFWorkbook xssfWorkbook = wb.getXSSFWorkbook();
		CellStyle globalHeadCellStyle = null;
		CellStyle globalContentCellStyle = null;
		JSONObject headJsonObject = fieldStyle.getJSONObject("header");
		if (headJsonObject != null && !headJsonObject.isEmpty()) {
			FieldStyle globalHeadFieldStyle = headJsonObject.toJavaObject(FieldStyle.class);
			globalHeadCellStyle = globalHeadFieldStyle.getCellStyle(xssfWorkbook);
		}
		JSONObject contentJsonObject = fieldStyle.getJSONObject("content");
		if (contentJsonObject != null && !contentJsonObject.isEmpty()) {
			FieldStyle globalContentFieldStyle = contentJsonObject.toJavaObject(FieldStyle.class);
			globalContentCellStyle = globalContentFieldStyle.getCellStyle(xssfWorkbook);
		}
		return Pair.of(globalHeadCellStyle, globalContentCellStyle);
	}

	private static ExportSheetStyle getCustomSheetStyle(SXSSFWorkbook wb, JSONObject fieldStyle) {
		XSSFWorkbook xssfWorkbook = wb.getXSSFWorkbook();
		Table<String, String, CellStyle> customHeadCellStyles = HashBasedTable.create();
		Table<String, String, CellStyle> customContentCellStyles = HashBasedTable.create();
		// Expected shape: sheet key → field key → {"header": {...}, "content": {...}}. A nested
		// value that is not a JSONObject causes a ClassCastException. Style keys other than header
		// and content are still converted but not stored.
		fieldStyle.forEach((sheetKey, sheetValue) -> {
			JSONObject fields = (JSONObject) sheetValue;
			fields.forEach((fieldKey, fieldValue) -> {
				JSONObject cellStyles = (JSONObject) fieldValue;
				cellStyles.forEach((styleKey, styleValue) -> {
					FieldStyle customFieldStyle = ((JSONObject) styleValue).toJavaObject(FieldStyle.class);
					CellStyle customCellStyle = customFieldStyle.getCellStyle(xssfWorkbook);
					if ("header".equals(styleKey)) {
						customHeadCellStyles.put(sheetKey, fieldKey, customCellStyle);
					} else if ("content".equals(styleKey)) {
						customContentCellStyles.put(sheetKey, fieldKey, customCellStyle);
					}
				});
			});
		});
		ExportSheetStyle styles = new ExportSheetStyle(wb, customHeadCellStyles, customContentCellStyles);
		return styles;
	}

	/**
	 * 根据前端预览数据获取sheet页签和字段样式
	 */
	public static ExportSheetStyle getPreViewExportSheetStyle(SXSSFWorkbook wb, String fieldstyle) {
		// 全局字段样式
		JSONObject fieldStyle;
		// A blank preview string falls back to the global settings. Otherwise the string is parsed
		// as the complete style JSON.
		if (StringUtils.isBlank(fieldstyle)) {
			fieldStyle = FieldStyleServiceHelper.getGlobalFieldStyle();
		} else {
			fieldStyle = JSON.parseObject(fieldstyle);
		}
		// An empty result after either source gives the default style.
		if (fieldStyle == null || fieldStyle.isEmpty()) {
			return new ExportSheetStyle(wb);
		}
		boolean isGlobalSheetStyle = false;
		ExportSheetStyle styles;

		styles = getGlobalSheetStyle(wb, fieldStyle);
		isGlobalSheetStyle = true;

		// 未使用全局样式时，设置全局样式
		if (!isGlobalSheetStyle) {
			Pair<CellStyle, CellStyle> stylePair = buildGlobalSheetStyle(wb);
			styles.setGlobalHeadCellStyle(stylePair.getLeft());
			styles.setGlobalContentCellStyle(stylePair.getRight());
		}
		return styles;
	}

	/**
	 * 处理前端选择的合并单元格
	 */
	private static boolean putCustomFieldMerges(String fieldmerge, ExportSheetStyle styles) {
		JSONObject customFieldMerge = JSON.parseObject(fieldmerge);
		if (customFieldMerge == null || customFieldMerge.isEmpty()) {
			return false;
		}
		return putCustomFieldMerges(styles, customFieldMerge);
	}

	/**
	 * 处理导出模版中自定义设置的合并单元格
	 */
	private static boolean putCustomFieldMerges(DynamicObject templateData, ExportSheetStyle styles) {
		String templateNumber = templateData.getString("number");
		// Merge settings are stored apart from style settings but use the same template number as
		// key.
		JSONObject customFieldMerge = FieldStyleServiceHelper.getCustomFieldMerge(templateNumber);
		if (customFieldMerge == null || customFieldMerge.isEmpty()) {
			return false;
		}
		return putCustomFieldMerges(styles, customFieldMerge);
	}

	private static boolean putCustomFieldMerges(ExportSheetStyle styles, JSONObject customFieldMerge) {
		Table<String, String, String> customFieldMerges = HashBasedTable.create();
		customFieldMerge.forEach((sheetKey, sheetValue) -> {
			// Each sheet value must be a JSON string, not an object, and each field value a
			// string. For example {"Sheet1":"{\"name\":\"x\"}"} puts "x" at row Sheet1, column
			// name.
			JSONObject fields = JSON.parseObject((String) sheetValue);
			fields.forEach((fieldKey, fieldValue) -> {
				customFieldMerges.put(sheetKey, fieldKey, (String) fieldValue);
			});
		});
		if (ObjectUtils.isNotEmpty(customFieldMerges)) {
			styles.setCustomFieldMerges(customFieldMerges);
			return true;
		}
		return false;
	}

	public static Map<String, ControlAp<?>> getFieldControlApMap(String mainEntityName) {
		// Resolves the form number to its metadata id, then loads the runtime form metadata.
		FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(mainEntityName, MetaCategory.Form),
				MetaCategory.Form);
		// Keeps only field and entry-field controls keyed by control key. On a duplicate key the
		// first control wins.
		return formMeta.getItems().stream().filter(item -> (item instanceof FieldAp || item instanceof EntryFieldAp))
				.collect(Collectors.toMap(item -> item.getKey(), Function.identity(), (x1, x2) -> x1));
	}

	public static String getMask(Map<String, ControlAp<?>> fieldApMap, IDataEntityProperty prop) {
		// A DateTimeProp is checked for a related date-time range, and any other prop is cast to
		// TimeProp and checked for a related time range. The control's own mask is read only when
		// that range is blank.
		boolean flag = prop instanceof DateTimeProp ? StringUtils.isBlank(((DateTimeProp) prop).getRelateDateTimeRange()) : StringUtils.isBlank(((TimeProp) prop).getRelateTimeRange());
		String propName = prop.getName();
		String mask = "";
		if (flag) {
			mask = fieldApMap.get(propName) instanceof FieldAp
					? ((FieldAp) fieldApMap.get(propName)).getMask()
					: ((EntryFieldAp) fieldApMap.get(propName)).getMask();
		}
		if (StringUtils.isBlank(mask)) {
			// DateProp is tested first, then TimeProp. Everything else gets the full date-time
			// pattern.
			if (prop instanceof DateProp) {
				return getDefaultMask("date");
			} else if (prop instanceof TimeProp) {
				return getDefaultMask("time");
			} else {
				return getDefaultMask("datetime");
			}
		}
		return updateToLower(mask);
	}

	public static String updateToLower(String mask) {
		if (StringUtils.isNotBlank(mask)) {
			// Only whole pairs are replaced, so "YYYY-MM-DD" becomes "yyyy-MM-dd" while "MM"
			// (month) and "HH" (hour) stay. An odd run such as "YYY" becomes "yyY".
			return mask.replace("YY", "yy").replace("DD", "dd");
		}
		return "";
	}

	public static String getDefaultMask(String type) {
		switch (type) {
			case "date":
				return "yyyy-MM-dd";
			case "time":
				return "HH:mm:ss";
			// Any type other than "date" or "time", including null-free unknown strings, gets the
			// date-time pattern.
			default:
				return "yyyy-MM-dd HH:mm:ss";
		}
	}
}
