/*
 * Checks an uploaded indicator import workbook before it is imported. checkTemplate reads the
 * Excel file through an anonymous SheetHandler that only works on rows numbered below 16 in each
 * sheet, then deletes the local file and passes the gathered rows to a pluggable validator. The
 * handler's callbacks fill shared local collections: per-sheet row counts from each sheet's
 * dimension element, entity codes from row 1, and the raw cells of rows 1 to 15. The result map
 * carries the validator's message and JSON strings of the collected sheet data.
 */
package kd.opmc.epa.business.domain.indicator.imp.util;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.opmc.epa.business.domain.indicator.imp.ExcelReader;
import kd.opmc.epa.business.domain.indicator.imp.SheetHandler;
import kd.opmc.epa.business.domain.indicator.imp.util.extpoint.ITemplateValidatorService;
import kd.opmc.epa.business.domain.indicator.imp.util.extpoint.impl.TemplateValidatorServiceImpl;

import org.apache.poi.openxml4j.exceptions.OLE2NotOfficeXmlFileException;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * 指标批量引入模板校验工具
 */
public class TemplateUtils {
    private static final Log LOGGER = LogFactory.getLog(TemplateUtils.class);

    /**
     * localPath is deleted in the finally block whatever the outcome, so callers cannot reuse the
     * file. param is not read here and is only handed on to the validator.
     */
    public static Map<String, Object> checkTemplate(String localPath
            , List<Map<String, Object>> param) throws Exception {
        File file = new File(localPath);
        // 导入文件 总行数
        final int[] totalRow = {0};
        // 每一页 sheet 名称--记录行数
        final Map<String, Integer> sheetRowCountMap = Maps.newHashMapWithExpectedSize(3);
        // 每一页 sheet 名称--实体信息
        final Map<String, String> sheetEntityMap = Maps.newHashMapWithExpectedSize(3);
        // 每一页校验的数据集；key: sheet页名称， value: { key:单元格顺序 value:值 }
        final MultiValueMap<String, Map<Integer, String>> templateValidater = new LinkedMultiValueMap<>();

        // 初始化传入系统中存在实体的sheet信息
        List<String> effectSheetNamesSetTemp = new ArrayList<>(6);

        // 导入的模板编码
        final String[] templateNumber = {""};
        // 第一个sheet名称
        final String[] firstSheetName = {""};
        // 模板
        final List<DynamicObject>[] tplDys = new List[]{null};
        // The handler is declared before the try so its sheet names can still be read after
        // parsing. The one-element arrays above exist because the anonymous class may only capture
        // effectively final locals, and an array lets it change the held value.
        SheetHandler sheetHandler = null;
        try {
            //excel数据读取,直接返回ExcelReader对象
            sheetHandler = new SheetHandler() {
                private Pattern UpperCacePattern = Pattern.compile("[A-Z]");
                private Pattern IntPattern = Pattern.compile("[0-9]");
                private int colCount = 0;

                private int onlyParserCount = 16;

                /**
                 * 不跳过空行
                 */
                @Override
                protected boolean isSkipEmptyRow() {
                    // Returning false keeps blank rows from being skipped, so a blank line among
                    // the first rows still reaches handleRow and templateValidater.
                    return false;
                }

                @Override
                public void startElement(String uri, String localName, String name, Attributes attributes)
                        throws SAXException {
                    // 行遍历
                    int curRowNum = getRowHolder().getRowNum();
                    // Only elements before row 16 are forwarded to the base parser. Reaching row
                    // 16 throws a KDBizException with code 908, which aborts the SAX parse at that
                    // point.
                    if (curRowNum < onlyParserCount) {
                        super.startElement(uri, localName, name, attributes);

                        if ("dimension".equals(name)) {
                            String refdata = attributes.getValue("ref");
                            // The ref holds the used range, for example A1:H20. The part after the
                            // colon, H20, gives the last row 20 once letters are removed and the
                            // column letters H once digits are removed. A ref such as A1 has no
                            // colon, so indexOf returns -1 and the whole ref is used.
                            String rowCountStr = refdata.substring(refdata.indexOf(":") + 1).toUpperCase();
                            int sheetCountRow = Integer.parseInt(UpperCacePattern.matcher(rowCountStr).replaceAll(""));
                            // 记录每一页的记录数
                            // 每一页实际记录数 = sheet记录数 - 表头行(5)
                            sheetRowCountMap.put(getCurrentSheetName(), sheetCountRow - 5);
                            // The sheet total is added without its header rows, for example
                            // 15 rather than 20.
                            totalRow[0] += sheetCountRow - 5;
                            // 列字母转换为列数
                            colCount = CommonUtil.excelNum2Digit(IntPattern.matcher(rowCountStr).replaceAll(""));

                        }
                    } else {
                        throw new KDBizException(new ErrorCode("908", "sheet_parse_terminal."));
                    }

                }

                /**
                 * 处理当前行数据.
                 */
                @Override
                public void handleRow(ParsedRow row) {
                    String currentSheetName = getCurrentSheetName();
                    if (StringUtils.isEmpty(firstSheetName[0])) {
                        firstSheetName[0] = currentSheetName;
                    }
                    int currRowNum = row.getRowNum();
                    // Row 0 carries the template number and is kept out of templateValidater.
                    if(currRowNum == 0) {
                        templateNumber[0] = CommonUtil.getSplitValue(row.getData());
                    }
                    // 数据行
                    else if (currRowNum < onlyParserCount && currRowNum > 0) {
                        // 处理实体关联信息：实体编码行
                        if (currRowNum == 1) {
                            // 分列信息处理
                            boolean emptyColum = StringUtils.isEmpty(CommonUtil.getSplitValue(row.get(0)));
                            // When column 0 of row 1 is empty, the entity code is read from column
                            // 1 instead.
                            String numberRow = emptyColum ? row.get(1) : row.get(0);

                            String entityName = CommonUtil.getSplitValue(numberRow);
                            try {
                                // A sheet counts as effective only when getDataEntityType accepts
                                // the code. Any failure is logged as a warning and leaves the
                                // sheet out of effectSheetNames rather than aborting the read.
                                MetadataServiceHelper.getDataEntityType(entityName);
                                effectSheetNamesSetTemp.add(currentSheetName);
                            } catch (Throwable e) {
                                LOGGER.warn(e.getMessage());
                            }

                            // 同一页多个实体以逗号拼接
                            String entityNames = sheetEntityMap.get(currentSheetName);
                            if (StringUtils.isBlank(entityNames)) {
                                sheetEntityMap.put(currentSheetName, entityName);
                            } else {
                                sheetEntityMap.put(currentSheetName, entityNames + ',' + entityName);
                            }
                        }

                        //排除SheetRow为0
                        templateValidater.add(currentSheetName, row.getData());
                        // After row 5's cells, a map {0: column count} is appended. The validator
                        // therefore sees rows 1 to 5, then the column count, then rows 6 to 15.
                        if (currRowNum == 5) {
                            Map<Integer, String> map = new HashMap<>();
                            map.put(0, String.valueOf(colCount));
                            templateValidater.add(currentSheetName, map);
                        }
                    }
                }

                @Override
                public void endElement(String uri, String localName, String name) throws SAXException {
                    if (getRowHolder().getRowNum() < onlyParserCount) {
                        super.endElement(uri, localName, name);
                    }
                }

                @Override
                public void endDocument() throws SAXException {

                }
            };
            // 本地化读取Excel
            new ExcelReader(null).read(file, sheetHandler, false);
        } catch (Throwable e) {
            LOGGER.error("TemplateUtils_checkTemplate", e);
            // OLE2NotOfficeXmlFileException, raised when the file is an OLE2 document rather than
            // an xlsx package, becomes a 909 business error about possibly encrypted files. Every
            // other error is rethrown unchanged after logging.
            if (e instanceof OLE2NotOfficeXmlFileException) {
                throw new KDBizException(new ErrorCode("909", ResManager.loadKDString("无法上传可能被加密的文件，请检查。", "TemplateUtils_0", "opmc-epa-business", new Object[0])));
            }
            throw e;
        } finally {
            try {
                // A deletion error is only logged, so it cannot replace the read's own result or
                // exception.
                ImportFileUtil.deleteLocalTempFile(localPath);
            } catch (Throwable e) {
                LOGGER.error(e);
            }
        }

        // 返回前端信息构建
        Map<String, Object> map = Maps.newHashMapWithExpectedSize(16);
        List<String> realSheetNames = new ArrayList<>(10);
        if(null != sheetHandler){
            // Sheets whose names end in DDM are left out of validation.
            realSheetNames = sheetHandler.getAllSheetNames()
                    .stream().filter(sheetName -> !sheetName.endsWith("DDM"))
                    .collect(Collectors.toList());
        }

        /**
         * 支持插件扩展
         */
        TemplateValidatorServiceImpl validatorService = new TemplateValidatorServiceImpl();
        HRPluginProxy<ITemplateValidatorService> pluginProxy = HRPlugInProxyFactory.create(validatorService, ITemplateValidatorService.class, "kd.opmc.epa.business.domain.indicator.imp.util.extpoint.ITemplateValidatorService#validate", null);
        // A new local is needed because realSheetNames is reassigned above and so cannot be
        // captured by the lambda.
        List<String> finalRealSheetNames = realSheetNames;
        List<String> results = pluginProxy.callReplaceIfPresent(service -> service.validate(param, templateValidater, finalRealSheetNames));
        String msg = results.get(0);

        map.put("msg", msg);
        map.put("optypeText", ResManager.loadKDString("新增", "TemplateUtils_1", "opmc-epa-business", new Object[0]));
        map.put("optype", "new");
        // The collected maps and list are sent as JSON strings, while totalrow stays a number.
        map.put("sheetEntityMap", JSONObject.toJSONString(sheetEntityMap));
        map.put("sheetRowCountMap", JSONObject.toJSONString(sheetRowCountMap));
        map.put("effectSheetNames", JSONObject.toJSONString(effectSheetNamesSetTemp));
        // The 5 header rows are subtracted for each sheet. For two sheets of 20 rows,
        // totalrow is 30, matching the sum of the per-sheet counts.
        map.put("totalrow", totalRow[0]);

        return map;
    }

    /**
     * Returns the localized name of the importtype combo item whose value equals val, or an empty
     * string when none matches. The property must be a ComboProp or the cast fails.
     */
    private static String getImporTtypeText(DynamicObject tpl, String val) {
        DynamicProperty prop = tpl.getDynamicObjectType().getProperty("importtype");
        ComboProp temp =(ComboProp) prop;
        String name = "";
        for (ValueMapItem item : temp.getComboItems()) {
            if (item.getValue().equals(val)) {
                name = item.getName().getLocaleValue();
                break;
            }
        }
        return name;
    }

}
