/*
 * Checks the format of imported bill values field by field against entity metadata and writes one
 * row error per failed check to the import log. validate walks each bill's data map, keyed by
 * entity number, resolves the entity type and marks map, and hands every row object to
 * iterateProp. iterateProp recurses into entry properties and, for plain fields, picks a
 * telephone, email or generic format check from the inherited validate params, then runs the text
 * length and combo checks. Rows are located by their $excelIndex value and cells through
 * getCellIndex.
 */
package kd.opmc.epa.business.domain.indicator.imp.validators;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.opmc.epa.business.domain.indicator.imp.constant.ValidatorOrderEnum;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportBillData;
import kd.opmc.epa.business.domain.indicator.imp.helper.DataValidateServiceHelper;
import kd.opmc.epa.business.domain.indicator.imp.log.ImportLog;
import kd.opmc.epa.business.domain.indicator.imp.util.ValidatorUtils;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 格式校验器
 */
public final class FormatValidator extends InnerValidateHandler {

    @Override
    public ValidatorOrderEnum setValidatorRole() {
        // Runs at the DEFAULT priority.
        return ValidatorOrderEnum.DEFAULT;
    }

    @Override
    public void validate(List<ImportBillData> billDataList, ImportLog importLog) {

        // getDataValidateParams is read on every later step, so this null and empty guard has to
        // come before any other check.
        if (billDataList == null || billDataList.size() == 0 || Objects.isNull(getDataValidateParams())) {
            return;
        }

        // Also skipped when isEnable is false or the params report isDeleteTemplate.
        if (!isEnable() || getDataValidateParams().isDeleteTemplate()) {
            return;
        }
        for (ImportBillData billData : billDataList) {
            // Each key is an entity number used to fetch metadata and marks; each value is either
            // a JSONArray of rows or a single JSONObject row.
            billData.getData().forEach((mainEntityId, value) -> {
                MainEntityType entityType = MetadataServiceHelper.getDataEntityType(mainEntityId);
                Map<String, String> marksMap = getDataValidateParams().getMarksMap(mainEntityId);
                // Every row of an array is checked against the same top-level property collection
                // as a single-object value.
                if (value instanceof JSONArray) {
                    for (Object data : ((JSONArray) value)) {
                        iterateProp(mainEntityId, entityType.getProperties(), (JSONObject) data, billData, importLog, marksMap);
                    }
                } else {
                    iterateProp(mainEntityId, entityType.getProperties(), (JSONObject) value, billData, importLog, marksMap);
                }
            });
        }
    }

    /**
     * 根据字段类型校验对应的值
     *
     * @param entityNumber         实体号
     * @param properties    内层属性集合
     * @param data          参数对象
     * @param billData      当前批次的数据集合
     * @param importLog     导入日志辅助类对象
     * @param marksMap 分录字段集合
     */
    private void iterateProp(String entityNumber, DataEntityPropertyCollection properties, JSONObject data, ImportBillData billData,
                             ImportLog importLog, Map<String, String> marksMap) {
        // One list is reused per call: each check appends messages, a logged error clears it, and
        // so a failure never carries over into the next field's check.
        ArrayList<String> errorCollect = Lists.newArrayListWithCapacity(16);
        for (IDataEntityProperty property : properties) {
            // Entry rows are checked recursively with the same entity number and marks map, so
            // cell lookups for child fields resolve against the parent entity.
            if (property instanceof EntryProp) {
                // ------------------------------分录校验START------------------------------
                JSONArray entryDataCollection = data.getJSONArray(property.getName());
                // A row without this entry array has nothing to check at that level.
                if (entryDataCollection != null) {
                    DataEntityPropertyCollection entryProperties =
                            ((EntryProp) property).getDynamicCollectionItemPropertyType().getProperties();
                    entryDataCollection.forEach(entryData ->
                            iterateProp(entityNumber, entryProperties, (JSONObject) entryData, billData, importLog, marksMap));
                }
                // ------------------------------分录校验END------------------------------
            } else {
                // ------------------------------单据头START------------------------------
                final Object value = data.get(property.getName());
                // Null values skip every check below, including the length and combo checks.
                if (Objects.isNull(value)) {
                    continue;
                }
                //TODO 这里如果再新增类型校验时需要抽取出来
                if ((getDataValidateParams().getNeedFormatTelFields(entityNumber) != null)
                        && getDataValidateParams().getNeedFormatTelFields(entityNumber).contains(property.getName())) {
                    // The country-to-area-code mapping from the params is handed to the telephone
                    // check.
                    ValidatorUtils.checkTelFormat((String) value, errorCollect, getDataValidateParams().getCountryToAreaCode());
                    // Only the first collected message is logged, with code 1.
                    if (errorCollect.size() > 0) {
                        final String cellIndex = getCellIndex(property.getName(), entityNumber);
                        DataValidateServiceHelper.writeRowErrorLog(1, importLog, billData.getSheetName(),
                            billData.getStartIndex(), billData.getEndIndex(), data.getIntValue("$excelIndex"), cellIndex, errorCollect.get(0));
                        errorCollect.clear();
                    }
                    continue;
                } else if ((getDataValidateParams().getNeedFormatEmailFields(entityNumber) != null)
                        && getDataValidateParams().getNeedFormatEmailFields(entityNumber).contains(property.getName())) {
                    ValidatorUtils.checkEmailFormat((String) value, errorCollect);
                    if (errorCollect.size() > 0) {
                        final String cellIndex = getCellIndex(property.getName(), entityNumber);
                        // Logged with code 2, passing the cell name and the raw value.
                        DataValidateServiceHelper.writeRowErrorLog(2, importLog, billData.getSheetName(),
                            billData.getStartIndex(), billData.getEndIndex(), data.getIntValue("$excelIndex"), cellIndex, getCellName(cellIndex, entityNumber), value);
                        errorCollect.clear();
                    }
                    continue;
                } else {
                    // The generic check gets the whole row and the marks map, not just this value.
                    ValidatorUtils.formatValidate(data, errorCollect, property, marksMap);
                    if (errorCollect.size() > 0) {
                        final String cellIndex = getCellIndex(property.getName(), entityNumber);
                        DataValidateServiceHelper.writeRowErrorLog(3, importLog, billData.getSheetName(),
                            billData.getStartIndex(), billData.getEndIndex(), data.getIntValue("$excelIndex"), cellIndex, getCellName(cellIndex, entityNumber), value);
                        errorCollect.clear();
                    }
                }

                // 文本长度校验
                checkTextFieldLength(entityNumber, data, billData, importLog, property, value);
                // 多选下拉校验
                checkMulComboField(entityNumber, importLog, billData, data, property, value);
                // ------------------------------单据头END------------------------------
            }
        }
    }

    /**
     * 多选下拉校验
     */
    private void checkMulComboField(String entityNumber, ImportLog importLog, ImportBillData billData, JSONObject data, IDataEntityProperty property, Object keyValue) {
        // Builds, for this one property, a lookup from each combo item's localized display name to
        // its stored value.
        Map<String, Map<String, Object>> comboItems = new HashMap<>(16);
        if (property instanceof ComboProp) {

            Map<String, Object> itmes = new HashMap<>(16);
            comboItems.put(property.getName(), itmes);
            ComboProp temp = (ComboProp) property;
            // Keys are getLocaleValue of the item names, so imported text must match the display
            // name in the current locale, not the stored value.
            for (ValueMapItem item : temp.getComboItems()) {
                itmes.put(item.getName().getLocaleValue(), item.getValue());
            }

            boolean isValidCombo = true;
            if (!comboItems.isEmpty() && comboItems.containsKey(property.getName())) {
                Map<String, Object> fieldVal = comboItems.get(property.getName());
                String comboVal = keyValue.toString();
                // The full-width comma is tried first; "A，B,C" is split only on it into "A" and
                // "B,C", and "B,C" must then match a name on its own.
                if (comboVal.contains("\uff0c")) {
                    isValidCombo = checkComboValue(fieldVal, comboVal, "\uff0c");
                } else if (comboVal.contains(",")) {
                    isValidCombo = checkComboValue(fieldVal, comboVal, ",");
                } else {
                    // A single value must map to a non-empty stored value; ObjectUtils.isEmpty
                    // treats null and an empty string alike as a miss.
                    Object returnVal = fieldVal.get(keyValue);
                    if (ObjectUtils.isEmpty(returnVal)) {
                        isValidCombo = false;
                    }
                }
            }
            // Logged with code 22, with the value cut to 30 characters by optimizeTipsValue.
            if (!isValidCombo) {
                final String cellIndex = getCellIndex(property.getName(), entityNumber);
                DataValidateServiceHelper.writeRowErrorLog(22, importLog, billData.getSheetName(),
                    billData.getStartIndex(), billData.getEndIndex(), data.getIntValue("$excelIndex"), cellIndex, getCellName(cellIndex, entityNumber), optimizeTipsValue(keyValue.toString()));
            }
        }

    }

    /**
     * 多选下拉选项校验
     */
    private boolean checkComboValue(Map<String, Object> fieldVal, String comboVal, String dot) {
        // Parts are not trimmed, so "A, B" fails because " B" with its leading space is not a key.
        String[] split = comboVal.split(dot);
        for (String part : split) {
            String val = (String) fieldVal.get(part);
            if (Objects.isNull(val)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 文本长度校验
     */
    private void checkTextFieldLength(String entityNumber, JSONObject data, ImportBillData billData, ImportLog importLog, IDataEntityProperty property, Object value) {
        if (Objects.isNull(value)) {
            return;
        }
        // Fields ending in _tag whose limits are both 0 are skipped; otherwise the range [0,0]
        // would flag every non-empty value.
        if (property.getName().endsWith("_tag") && ((TextProp) property).getMaxLenth() == 0 && ((TextProp) property).getMinLenth() == 0) {
            return;
        }
        // Tested before TextProp so multi-language fields take this branch.
        if (property instanceof MuliLangTextProp) {
            int maxLenth = ((TextProp) property).getMaxLenth();
            int minLenth = ((TextProp) property).getMinLenth();
            // When the value is a JSONObject, each entry is checked on its own and its cell is
            // looked up under "name.key".
            if (data.get(property.getName()) instanceof JSONObject) {
                data.getJSONObject(property.getName()).forEach((fieldKey, fieldValue) -> {
                    if (Objects.isNull(fieldValue)) {
                        return;
                    }
                    // The allowed range is inclusive: with min 0 and max 50, a 50-character value
                    // passes and a 51-character one is logged with code 21 and the text "[0,50]".
                    if (fieldValue.toString().length() > maxLenth || fieldValue.toString().length() < minLenth) {
                        final String cellIndex = getCellIndex(property.getName().concat(".").concat(fieldKey), entityNumber);
                        DataValidateServiceHelper.writeRowErrorLog(21, importLog, billData.getSheetName(),
                            billData.getStartIndex(), billData.getEndIndex(), data.getIntValue("$excelIndex"), cellIndex, getCellName(cellIndex, entityNumber), optimizeTipsValue(fieldValue.toString()), "[".concat(String.valueOf(minLenth)).concat(",").concat(String.valueOf(maxLenth)).concat("]"));
                    }
                });

            } else {
                // A non-object value is measured by its whole string form.
                if (value.toString().length() > maxLenth || value.toString().length() < minLenth) {
                    final String cellIndex = getCellIndex(property.getName(), entityNumber);
                    DataValidateServiceHelper.writeRowErrorLog(21, importLog, billData.getSheetName(),
                        billData.getStartIndex(), billData.getEndIndex(), data.getIntValue("$excelIndex"), cellIndex, getCellName(cellIndex, entityNumber), optimizeTipsValue(value.toString()), "[".concat(String.valueOf(minLenth)).concat(",").concat(String.valueOf(maxLenth)).concat("]"));
                }
            }
        } else if (property instanceof TextProp) {
            // Plain text fields use the same inclusive range; property types other than these two
            // get no length check.
            int maxLenth = ((TextProp) property).getMaxLenth();
            int minLenth = ((TextProp) property).getMinLenth();
            if (value.toString().length() > maxLenth || value.toString().length() < minLenth) {
                final String cellIndex = getCellIndex(property.getName(), entityNumber);
                DataValidateServiceHelper.writeRowErrorLog(21, importLog, billData.getSheetName(),
                    billData.getStartIndex(), billData.getEndIndex(), data.getIntValue("$excelIndex"), cellIndex, getCellName(cellIndex, entityNumber), optimizeTipsValue(value.toString()), "[".concat(String.valueOf(minLenth)).concat(",").concat(String.valueOf(maxLenth)).concat("]"));
            }
        }

    }

    /**
     * 如果提示文案过长，截取30个字符，后面以...代替
     */
    private String optimizeTipsValue(String fieldValue) {
        // A 35-character value becomes its first 30 characters plus "...", 33 in all; values of 30
        // or fewer are returned as is.
        if (fieldValue.length() > 30) {
            fieldValue = fieldValue.substring(0, 30).concat("...");
        }
        return fieldValue;
    }
}
