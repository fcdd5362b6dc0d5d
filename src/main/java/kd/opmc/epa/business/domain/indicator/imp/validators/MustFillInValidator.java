/*
 * Checks imported sheet rows for required fields and for paired start/end date or time fields, and
 * writes each problem as a row error to the import log. validate walks every data entry of every
 * bill: a JSONArray value is treated as several rows, and any other value as one row, each passed
 * to checkData. checkData first runs checkMustFillField on the sheet's required fields, going into
 * entry rows when a field's parent is an EntryType. It then runs checkRangeFields with code 12 for
 * date pairs and 15 for time pairs, on the row itself and on each nested row array that carries
 * "$excelIndex". When one side of a pair is missing, errType or errType+1 is logged; when both
 * sides are present, compareDateOrTime logs errType+2 if the start is after the end.
 */
package kd.opmc.epa.business.domain.indicator.imp.validators;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Timestamp;
import java.time.LocalTime;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.opmc.epa.business.domain.indicator.imp.constant.ValidatorOrderEnum;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportBillData;
import kd.opmc.epa.business.domain.indicator.imp.helper.DataValidateServiceHelper;
import kd.opmc.epa.business.domain.indicator.imp.log.ImportLog;

import org.apache.commons.lang3.StringUtils;

/**
 * 必录字段校验
 *
 */
public final class MustFillInValidator extends InnerValidateHandler {
    private static final Log LOGGER = LogFactory.getLog(MustFillInValidator.class);

    @Override
    public ValidatorOrderEnum setValidatorRole() {
        return ValidatorOrderEnum.DEFAULT;
    }

    /**
     * 1.必填项（已映射到模板字段的）为空，提示用户必录
     * 2.必填项 + 开始范围时间字段  校验---范围字段不为空
     * 3.必填项 + 结束范围时间字段  校验---范围字段不为空
     * 4.必填项 + 开始范围时间字段  < 结束范围时间字段
     *
     * @param importLog     导入日志
     */
    @Override
    public void validate(List<ImportBillData> billDataList, ImportLog importLog) {
        // A null or empty list returns without logging anything.
        if (billDataList == null || billDataList.size() == 0) {
            return;
        }
        // 判断是否有实现该校验业务 && 判断是覆盖还是新增
        if (Objects.isNull(getDataValidateParams()) || !isEnable() ||
                getDataValidateParams().isDeleteTemplate()) {
            // Validation is skipped when there are no params, when this validator is disabled, or
            // when the params report isDeleteTemplate.
            return;
        }

        // 每个sheet对应的必填字段都不一样
        Map<String, List<IDataEntityProperty>> entity2MustFillInFields = getDataValidateParams().getEntity2MustFillInFields();
        // Required fields are looked up by sheet name, not by entity key, so every entry of one
        // bill uses the same list. A sheet with no list passes null, and checkData then returns
        // before both the required and the range checks.
        for (ImportBillData billData : billDataList) {
            for (Map.Entry<String, Object> entry : billData.getData().entrySet()) {
                String sheetName = billData.getSheetName();
                String entityNum = entry.getKey();
                Object dataJson = entry.getValue();
                // Each array element is cast to JSONObject and checked as its own row; any
                // non-array value is cast to JSONObject directly.
                if (dataJson instanceof JSONArray) {
                    // 明锐单据JSONOArray 需要遍历
                    for (Object data : (JSONArray) dataJson) {
                        // 遍历单据体校验
                        checkData(entityNum, billData, importLog, entity2MustFillInFields.get(sheetName), (JSONObject) data);
                    }
                } else {
                    // 遍历单据头校验
                    checkData(entityNum, billData, importLog, entity2MustFillInFields.get(sheetName), (JSONObject) dataJson);
                    // 千万别加break,会忽略明锐单据的单据体
                }
            }
        }
    }

    /**
     * 必录校验---单据体需要遍历
     * 抽取方法公用，统计错误消息
     *
     * @param entityNum       实体编码
     * @param billData        每个sheet转为billData
     * @param importLog       导入日志工具
     * @param dataJson        每行数据
     * @param entityOfMustFillFields 必填字段
     */
    private void checkData(String entityNum, ImportBillData billData,
                           ImportLog importLog, List<IDataEntityProperty> entityOfMustFillFields,
                           JSONObject dataJson) {

        // 必填字段为空，直接返回
        if(entityOfMustFillFields == null){return;}
        // List.remove(Object) drops only the first null element, which keeps the getName call in
        // the loop below from failing on that element.
        entityOfMustFillFields.remove(null);
        entityOfMustFillFields.forEach(fieldProp -> {
            String fieldKey = fieldProp.getName();
            // 是单据体,需要判断是否有一行数据
            if (fieldProp.getParent() instanceof EntryType) {
                // The entry rows are read from the row under the name of the field's parent entry.
                // If that array is absent, no entry row is checked, so an entry without rows
                // raises no required-field error here.
                JSONArray entryJsonArray = dataJson.getJSONArray(fieldProp.getParent().getName());
                if (entryJsonArray != null) {
                    entryJsonArray.forEach(entryJsonOb -> {
                        checkMustFillField(entityNum, billData, importLog, fieldProp, (JSONObject) entryJsonOb, fieldKey);
                    });
                }
            } else {
                // Header fields are checked against the row object itself.
                checkMustFillField(entityNum, billData, importLog, fieldProp, dataJson, fieldKey);
            }
        });

        // Date pairs use base code 12, giving 12, 13 or 14; time pairs use base code 15, giving
        // 15, 16 or 17. The pairs are looked up by the main entity id, so the same pairs are
        // applied to the header row and to every entry row.
        checkRangeFields(entityNum, billData, importLog, 12, getDataValidateParams().getDateRangeFields(billData.getMainEntityId()), dataJson);
        checkRangeFields(entityNum, billData, importLog, 15, getDataValidateParams().getTimeRangeFields(billData.getMainEntityId()), dataJson);

        // 校验单据体各行的范围字段
        dataJson.values().stream()
                .filter(value -> value instanceof JSONArray && !((JSONArray) (value)).isEmpty() && ((JSONArray) (value)).getJSONObject(0).containsKey("$excelIndex"))
                .forEach(value2 -> {
                    ((JSONArray) (value2)).forEach(jsonOb -> {
                        // An array counts as entry rows only if it is non-empty and its first
                        // element has "$excelIndex". Every element of such an array then gets the
                        // same date and time range checks as the header.
                        checkRangeFields(entityNum, billData, importLog, 12, getDataValidateParams().getDateRangeFields(billData.getMainEntityId()), (JSONObject) jsonOb);
                        checkRangeFields(entityNum, billData, importLog, 15, getDataValidateParams().getTimeRangeFields(billData.getMainEntityId()), (JSONObject) jsonOb);
                    });
                });
    }

    /**
     * 校验范围字段  时分秒、年月日
     * 缺失时记录错误提示
     *
     * @param errType       错误码
     * @param entityNum     实体标识
     * @param billData      billData
     * @param importLog     importLog
     * @param rangeFields   范围字段（开始字段 -> 结束字段）
     * @param dataJson      校验对象
     */
    private void checkRangeFields(String entityNum, ImportBillData billData,
                                  ImportLog importLog, int errType,
                                  Map<String, String> rangeFields, JSONObject dataJson) {
        // A null pair map means this entity has no range fields of that kind, so nothing is
        // checked.
        if (rangeFields == null) {
            return;
        }

        rangeFields.forEach((key, value) -> {
            // 范围字段的 开始字段有值， 结束字段为空
            if (dataJson.containsKey(key) && !dataJson.containsKey(value)) {
                // With errType 12, a start date present and the end date missing logs code 12 at
                // the end field's cell. Presence is judged by containsKey, so a key mapped to null
                // counts as filled.
                String cellIndex = getCellIndex(value, entityNum);
                DataValidateServiceHelper.writeRowErrorLog(errType, importLog,
                        billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(),
                        dataJson.getIntValue("$excelIndex"),
                        cellIndex, getCellName(cellIndex, entityNum));

            } // 范围字段的 开始字段为空， 结束字段有值
            else if (!dataJson.containsKey(key) && dataJson.containsKey(value)) {
                // The opposite case uses errType + 1 and points at the start field's cell. For
                // example, with time pairs an end time present and no start time logs code 16.
                String cellIndex = getCellIndex(key, entityNum);
                // 根据错误类型，定位对应的错误码
                DataValidateServiceHelper.writeRowErrorLog(errType + 1, importLog,
                        billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(),
                        dataJson.getIntValue("$excelIndex"),
                        cellIndex, getCellName(cellIndex, entityNum));
            } else {
                // 判断 开始时间范围 与 结束时间范围
                compareDateOrTime(entityNum, billData, importLog, errType, dataJson, key, value);
            }
        });
    }

    /**
     * 判断开始时间 与 结束时间大小
     *
     * @param errType   错误码
     * @param entityNum     实体标识
     * @param billData  billData
     * @param importLog importLog
     * @param key       开始范围
     * @param value     结束范围
     */
    private void compareDateOrTime(String entityNum, ImportBillData billData, ImportLog importLog,
                                   int errType, JSONObject dataJson,
                                   String key, String value) {
        try {
            // When neither side is present, nothing is logged, because this method only compares
            // pairs where both keys exist.
            if (dataJson.containsKey(key) && dataJson.containsKey(value)) {
                // 时间类型  12是日期、 15是时间
                if (errType == 12) {
                    // after is strict, so equal start and end dates pass. A start later than the
                    // end logs code 14, passing the cell indexes of both fields rather than a cell
                    // name.
                    if (dataJson.getTimestamp(key).after(dataJson.getTimestamp(value))) {
                        DataValidateServiceHelper.writeRowErrorLog(errType + 2, importLog,
                                billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), dataJson.getIntValue("$excelIndex"),
                                getCellIndex(key, entityNum), getCellIndex(value, entityNum));
                    }
                } else if (errType == 15) {
                    // LocalTime.parse needs ISO text such as "18:00" or "18:00:30". For example, a
                    // start of "18:00" and an end of "09:00" is after, so code 17 is logged. Text
                    // that cannot be parsed throws, and that row gets no range error.
                    if (LocalTime.parse(dataJson.getString(key)).isAfter(LocalTime.parse(dataJson.getString(value)))) {
                        DataValidateServiceHelper.writeRowErrorLog(errType + 2, importLog,
                                billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), dataJson.getIntValue("$excelIndex"),
                                getCellIndex(key, entityNum), getCellIndex(value, entityNum));
                    }
                }
            }
        } catch (Exception exception) {
            // Any failure, such as a parse error or a null timestamp, is only written to the info
            // log, and validation goes on with the next pair.
            LOGGER.info("MustFillInValidator.compareDateOrTime(),error:{}", exception.getMessage());
        }
    }

    /**
     * 校验每个字段是否为空
     * 单独抽取一个方法
     *
     * @param entityNum       实体标识
     * @param billData        import-billData
     * @param importLog       import-log
     * @param fieldProp       字段属性
     * @param dataJsonValue   校验数据
     * @param fieldKey        字段key
     */
    private void checkMustFillField(String entityNum, ImportBillData billData, ImportLog importLog,
                                    IDataEntityProperty fieldProp, JSONObject dataJsonValue, String fieldKey) {
        // fastjson getIntValue returns 0 when "$excelIndex" is absent, so such rows are reported
        // at index 0.
        int rowIndex = dataJsonValue.getIntValue("$excelIndex");
        LOGGER.info("============rowIndex:{}, fieldKey:{}, value:{}", rowIndex, fieldKey, dataJsonValue.get(fieldKey));
        // 开始校验必填 -- 是否包含该属性&属性值 ，不包含
        if (!dataJsonValue.containsKey(fieldKey) || Objects.isNull(dataJsonValue.get(fieldKey))) {
            // A missing key or a null value logs code 0 at the field's cell. An empty string does
            // not count as missing in this branch.
            String cellIndex = getCellIndex(fieldKey, entityNum);
            LOGGER.info("============cellIndex:{},fieldKey:{}, entityNum:{}", cellIndex, fieldKey, entityNum);
            DataValidateServiceHelper.writeRowErrorLog(0, importLog,
                    billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), rowIndex,
                    cellIndex, getCellName(cellIndex, entityNum));
        } else {

                // 多语言文本校验当前语言的值是否为空
                if (fieldProp instanceof MuliLangTextProp && dataJsonValue.get(fieldProp.getName()) instanceof JSONObject
                        && StringUtils.isBlank(dataJsonValue.getJSONObject(fieldProp.getName()).getString(Lang.get().toString()))) {
                    // A multilingual value is an object keyed by language. When the current
                    // language's text is blank, the key becomes "field.<current language>" so the
                    // error points at that language's column. Code 0 is logged the same way as for
                    // an empty field.
                    fieldKey = fieldKey.concat(".").concat(Lang.get().toString());
                    String cellIndex = getCellIndex(fieldKey, entityNum);
                    LOGGER.info("**************cellIndex:{},fieldKey:{}, entityNum:{}", cellIndex, fieldKey, entityNum);
                    DataValidateServiceHelper.writeRowErrorLog(0, importLog,
                            billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), rowIndex,
                            cellIndex, getCellName(cellIndex, entityNum));
                }
        }
    }

}
