/*
 * Checks the structure of a parsed Excel workbook against an assessment form's area configurations
 * and returns the collected error text, which is empty when every check passes. validate loads
 * each configured area record and builds, per area, a map of expected column fields. It drops
 * ignored fields and adds generated score-limit and editable columns. It then checks the sheet
 * count and sheet names, and runs validateRowData on each sheet's header rows. The sheet names
 * must be given to the constructor before validate runs. Configuration, count and name failures
 * return at once, while per-sheet failures all append to one shared buffer.
 */
package kd.opmc.epa.business.domain.indicator.imp.validators;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.indicator.imp.constant.IndConstant;
import kd.opmc.epa.business.domain.indicator.imp.util.CommonUtil;
import kd.opmc.epa.common.constants.AssessTableConfConstants;

import org.springframework.util.MultiValueMap;

/**
 * Excel模板结构校验
 */
public class TemplateValidator extends AbstractTemplateValidator {

    private static final Log LOGGER = LogFactory.getLog(TemplateValidator.class);

    /**
     * Sheet names of the workbook, compared by count and by name with the configured area names;
     * kept apart from the keys of the parsed data map.
     */
    private List<String> realSheetNames;

    public TemplateValidator(List<String> realSheetNames) {
        this.realSheetNames = realSheetNames;
    }

    /**
     * Excel文件所有sheet数据校验
     * 1、取得规则配置信息
     * 2、校验所有sheet页数据列填写数据包含的列是否都是期望列（保证至少包含必填列）
     * 3、tab页数量与配置区域数量一致
     * 4、tab页名称与配置名称一致
     *
     * @param data  Excel文件解析后的结果
     * @param param 区域配置参数（confid、entityName）
     * @return 校验结果
     */
    @Override
    public String validate(MultiValueMap<String, Map<Integer, String>> data, List<Map<String, Object>> param) {
        LOGGER.info("TemplateValidator.validate(),data:{}", data.toString());
        // Early returns yield only the message built so far, while the per-sheet checks further
        // down keep appending here.
        StringBuilder errMsg = new StringBuilder();
        // 获取考核表单所有区域配置信息
        if (CollectionUtils.isEmpty(param)) {
            // Without any area configuration nothing can be compared, so one message is returned
            // and no further check runs.
            return errMsg.append(ResManager.loadKDString("\u672a\u68c0\u6d4b\u5230\u6307\u6807\u533a\u914d\u7f6e\u4fe1\u606f\u3002",
                    "TemplateValidator_0", "opmc-epa-business")).append(IndConstant.LINE_SEPARATOR).toString();
        }

        // All three maps are keyed by the area's custom name, which later has to equal a sheet
        // name; two configurations with the same custom name overwrite each other.
        Map<String, Boolean> nameConfig = new HashMap<>(16);
        Map<String, String> numberConfig = new HashMap<>(16);
        Map<String, DynamicObjectCollection> entryMap = new HashMap<>(16);
        param.stream().forEach(item -> {
            // 取得区域字段映射关系
            Long confId = (Long) item.get("confid");
            HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_normalconf");
            // Each area's configuration record is loaded by the id passed in the parameter map.
            DynamicObject conf = HELPER.queryOne(confId);
            // 考核表单各业务区域名称
            String customName = conf.getString("areacustname");
            DynamicObjectCollection entryEntity = conf.getDynamicObjectCollection("entryentity");
            entryMap.put(customName, entryEntity);

            boolean isAllowEval = conf.getBoolean("reversepoints");
            // 调整方式
            String adjustType = conf.getString("adjusttype");
            // Limit columns are expected only when reversepoints is on and adjusttype is not "1";
            // for example, true with "2" gives true, and true with "1" gives false.
            nameConfig.put(customName, isAllowEval && !"1".equals(adjustType));
            String entityName = (String) item.get("entityName");
            // The entity name expected in the sheet's first cell, taken from the parameter and not
            // from the loaded record.
            numberConfig.put(customName, entityName);
        });
        // 左侧字段列表不是实际列
        Set<String> notLoadFiled = Arrays.stream(AssessTableConfConstants.GEN_IGNORE_FIELD).collect(Collectors.toSet());

        // Maps each area to its field numbers and their areafield objects, skipping numbers listed
        // in GEN_IGNORE_FIELD; a repeated field number keeps its last entry.
        Map<String, Map<String, DynamicObject>> areaFieldMap = entryMap.entrySet().stream().collect(
                Collectors.toMap(itemK -> itemK.getKey(), itemV -> {
                    Map<String, DynamicObject> fieldMap = new HashMap<>(16);
                    for (DynamicObject fieldInfo : itemV.getValue()) {
                        String fieldKey = fieldInfo.getString("areafield.number");
                        if (notLoadFiled.contains(fieldKey)) {
                            continue;
                        }
                        DynamicObject areaField = fieldInfo.getDynamicObject("areafield");
                        fieldMap.put(fieldKey, areaField);
                    }
                    return fieldMap;
                }));
        Iterator<Map.Entry<String, Map<String, DynamicObject>>> iterator = areaFieldMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Map<String, DynamicObject>> stringMapEntry = iterator.next();
            String key = stringMapEntry.getKey();
            Map<String, DynamicObject> value = stringMapEntry.getValue();
            // Metadata of the field registration entity, used here only to build synthetic fields
            // shaped like configured ones.
            MainEntityType EntityType = EntityMetadataCache.getDataEntityType("epa_areafieldreg");

            // Flagged areas get two required columns, minevalscore and maxevalscore, so they take
            // part in both the required-column and the allowed-column checks.
            if (nameConfig.get(key)) {
                DynamicObject minEvalScoreField = new DynamicObject(EntityType);
                minEvalScoreField.set("number", "minevalscore");
                minEvalScoreField
                        .set("name", ResManager.loadKDString("\u8c03\u6574\u5206\u4e0b\u9650", "TemplateValidator_1", "opmc-epa-formplugin"));
                minEvalScoreField.set("ismustinput", Boolean.TRUE);
                value.put("minevalscore", minEvalScoreField);

                DynamicObject maxEvalScoreField = new DynamicObject(EntityType);
                maxEvalScoreField.set("number", "maxevalscore");
                maxEvalScoreField
                        .set("name", ResManager.loadKDString("\u8c03\u6574\u5206\u4e0a\u9650", "TemplateValidator_2", "opmc-epa-formplugin"));
                maxEvalScoreField.set("ismustinput", Boolean.TRUE);
                value.put("maxevalscore", maxEvalScoreField);
            }

            // Every area also gets an optional iseditable column, so a sheet may include it
            // without being reported as unknown, but need not.
            DynamicObject maxEvalScoreField = new DynamicObject(EntityType);
            maxEvalScoreField.set("number", "iseditable");
            maxEvalScoreField.set("name", ResManager.loadKDString("\u5141\u8bb8\u4fee\u6539", "TemplateValidator_3", "opmc-epa-formplugin"));
            maxEvalScoreField.set("ismustinput", Boolean.FALSE);
            value.put("iseditable", maxEvalScoreField);
        }


        // 校验Excel文档中sheet页数量是否与配置区域数量一致。
        if (realSheetNames.size() != areaFieldMap.size()) {
            // The count is compared before names; for example, 3 sheets against 2 areas fails
            // here.
            return errMsg.append(ResManager.loadKDString("Excel\u6587\u6863\u4e2dsheet\u6570\u91cf\u9700\u4e0e\u8bc4\u4f30\u8868\u5355\u8bbe\u8ba1\u4e2d\u533a\u57df\u6570\u91cf\u4fdd\u6301\u4e00\u81f4\u3002",
                    "TemplateValidator_4", "opmc-epa-business")).append(IndConstant.LINE_SEPARATOR).toString();
        }

        // 校验sheet页名称是否与区域名称配置一致
        for (String sheetName : realSheetNames) {
            // The first sheet name that matches no area's custom name stops validation with a
            // single message.
            if (!areaFieldMap.containsKey(sheetName)) {
                return errMsg.append(ResManager.loadKDString("Excel\u6587\u6863\u4e2dsheet\u540d\u79f0\u4e0e\u8bc4\u4f30\u8868\u5355\u8bbe\u8ba1\u4e2d\u533a\u57df\u540d\u79f0\u9700\u4fdd\u6301\u4e00\u81f4\u3002",
                        "TemplateValidator_5", "opmc-epa-business")).append(IndConstant.LINE_SEPARATOR).toString();
            }
        }

        // 校验所有sheet页数据列填写数据包含的列是否都是期望列
        boolean flag = Boolean.FALSE;
        // A sheet counts as holding data only with more than 6 parsed rows; 7 rows sets the flag,
        // exactly 6 does not.
        int firstDataRowNum = 6;
        Iterator<Map.Entry<String, List<Map<Integer, String>>>> workbookIterator = data.entrySet().iterator();
        while (workbookIterator.hasNext()) {
            Map.Entry<String, List<Map<Integer, String>>> sheetDatas = workbookIterator.next();
            // Header problems are reported for every sheet, whether or not it holds data rows.
            validateRowData(areaFieldMap, sheetDatas, numberConfig, errMsg);
            if (sheetDatas.getValue().size() > firstDataRowNum) {
                flag = Boolean.TRUE;
            }
        }

        // The empty-template message is added only when no sheet passed the row threshold, so one
        // sheet with data is enough.
        if (!flag) {
            errMsg.append(ResManager.loadKDString("\u7cfb\u7edf\u68c0\u6d4b\u5230\u6240\u6709sheet\u9875\u524d10\u884c\u65e0\u6570\u636e\uff0c\u89c6\u4e3a\u8be5\u6a21\u677f\u4e3a\u7a7a\u6a21\u677f\uff0c\u8bf7\u68c0\u67e5\u6570\u636e\u91cd\u65b0\u4e0a\u4f20\u6587\u4ef6\u3002",
                    "TemplateValidator_6", "opmc-epa-business")).append(IndConstant.LINE_SEPARATOR);
        }

        return errMsg.toString();
    }

    /**
     * Checks one sheet's header rows: cell 0 of row 0 carries the entity name and row 3 lists the
     * field numbers of the columns. Each failure goes to addErrMsg with a code, the sheet name, a
     * number and the offending values. errInfo is cleared after each report so values do not carry
     * into the next one.
     */
    private void validateRowData(Map<String, Map<String, DynamicObject>> fieldSetMapping,
                                 Map.Entry<String, List<Map<Integer, String>>> sheetDatas,
                                 Map<String, String> numberConfig, StringBuilder errMsg) {
        List<String> errInfo = Lists.newArrayList();
        String sheetName = sheetDatas.getKey();
        List<Map<Integer, String>> sheetData = sheetDatas.getValue();

        Map<String, DynamicObject> fieldMap = fieldSetMapping.get(sheetName);

        // Required fields are those whose ismustinput is true, which includes the synthetic limit
        // columns added in validate.
        List<String> ismustinputFields =
                fieldMap.entrySet().stream().filter(item -> item.getValue().getBoolean("ismustinput"))
                        .map(it -> it.getKey()).collect(Collectors.toList());
        List<String> allConfigFields = fieldMap.entrySet().stream().map(it -> it.getKey()).collect(Collectors.toList());
        // With fewer than 4 rows there is no field row, so the sheet is reported and none of its
        // other checks run.
        if (sheetData.size() < 4) {
            errInfo.add(sheetName);
            addErrMsg("-2", errMsg, sheetName, 6, errInfo);
            return;
        }
        // 获取实例编码
        String numberRow = sheetData.get(0).get(0);
        // Only the part that getSplitValue takes from the first cell is compared with the
        // configured entity name.
        String entityNameSp = CommonUtil.getSplitValue(numberRow);
        String entityName = numberConfig.get(sheetName);
        // A blank configured entity name skips this check; on a mismatch the error is recorded and
        // checking goes on.
        if (StringUtils.isNotEmpty(entityName) && !entityName.equals(entityNameSp)) {
            errInfo.add(entityNameSp);
            addErrMsg("-6", errMsg, sheetName, 2, errInfo);
            errInfo.clear();
        }
        // 判断数据有效性
        // 实际导入的字段
        Collection<String> sheetFieldCollection = sheetData.get(3).values();
        if (CollectionUtils.isNotEmpty(ismustinputFields)) {
            // Missing required fields are gathered and reported together; for required [a, b] and
            // a field row [a, c], b is reported.
            ismustinputFields.stream().forEach(ismustinputField -> {
                if (!sheetFieldCollection.contains(ismustinputField)) {
                    errInfo.add(ismustinputField);
                }
            });
            if (CollectionUtils.isNotEmpty(errInfo)) {
                addErrMsg("2", errMsg, sheetName, 5, errInfo);
                errInfo.clear();
            }
        }

        if (CollectionUtils.isNotEmpty(sheetFieldCollection)) {
            // Any field in the row that is not configured for the area is reported; in the same
            // example, c.
            sheetFieldCollection.stream().forEach(field -> {
                if (!allConfigFields.contains(field)) {
                    errInfo.add(field);
                }
            });
            if (CollectionUtils.isNotEmpty(errInfo)) {
                addErrMsg("3", errMsg, sheetName, 5, errInfo);
                errInfo.clear();
            }
        }
    }
}
