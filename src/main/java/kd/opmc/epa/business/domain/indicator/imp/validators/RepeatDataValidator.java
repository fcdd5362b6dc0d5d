/*
 * Finds rows that repeat an indicator name ("indctrname") within a sheet. Each repeat is logged
 * against the first row that used the value, and the whole bill data holding the repeat is dropped
 * from the list. validate turns each row, whether a single object or an array element, into a
 * string key. It stores that key in tempMap per sheet, first by hash code and then by exact
 * string. tempMap is an instance field, so one validator compares rows across all the validate
 * calls it receives. formatUniqueKeyFields turns an entity's configured unique field keys into
 * JSON paths, expanding base-data fields according to the template's import format.
 */
package kd.opmc.epa.business.domain.indicator.imp.validators;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.opmc.epa.business.domain.indicator.imp.IndImportStart;
import kd.opmc.epa.business.domain.indicator.imp.constant.ValidatorOrderEnum;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportBillData;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportContext;
import kd.opmc.epa.business.domain.indicator.imp.helper.ImportServiceHelper;
import kd.opmc.epa.business.domain.indicator.imp.log.ImportLog;
import kd.opmc.epa.business.domain.indicator.imp.util.MethodUtil;

/**
 * 数据重复验证器
 *
 */
public final class RepeatDataValidator extends InnerValidateHandler {
    private static final Log LOGGER = LogFactory.getLog(RepeatDataValidator.class);
    /**
     * Per sheet name, maps the hash of a row's unique value to a map from each unique value with
     * that hash to the $excelIndex of its first row.
     * It is an instance field, so rows in later validate calls are compared against earlier
     * batches of the same sheet.
     */
    private Map<String, Map<Integer, Object>> tempMap;
    /**
     * 每个实体--唯一字段组合 的字段名集合
     */
    private Map<String, List<String>> uniqueKeyFieldsFormatMap;
    /**
     * Supplies the sheet row-count map used to size the maps, and the entity type, unique-value
     * map and template field config read by formatUniqueKeyFields.
     */
    private ImportContext importContext;

    public RepeatDataValidator(IndImportStart importStart) {
        this.importContext = importStart.getImportContext();
        // Sized by the number of sheets, since tempMap holds one entry per sheet name.
        this.tempMap = Maps.newHashMapWithExpectedSize(importContext.getSheetRowCountMap().size());
        this.uniqueKeyFieldsFormatMap = Maps.newHashMapWithExpectedSize(importContext.getSheetRowCountMap().size());
    }

    @Override
    public ValidatorOrderEnum setValidatorRole() {
        return ValidatorOrderEnum.DEFAULT;
    }

    /**
     * 校验sheet下各行的指标名称是否重复，存在重复行时记录日志并移除该单据数据
     *
     * @param billDataList  billDataList
     * @param importLog     日志工具
     */
    @Override
    public void validate(List<ImportBillData> billDataList, ImportLog importLog) {
        // A ListIterator is used so that bills can be removed from the caller's list while it is
        // being walked.
        ListIterator<ImportBillData> iterator = billDataList.listIterator();
        List<String> uniqueKeyFieldsMapdsFormat = Lists.newArrayListWithCapacity(1);

        // 根据指标名称过滤重复行
        uniqueKeyFieldsMapdsFormat.add("indctrname");
        while (iterator.hasNext()) {
            ImportBillData next = iterator.next();
            String sheetName = next.getSheetName();
            // An AtomicBoolean is used because the lambda below cannot assign a local variable.
            // Once one row of the bill repeats, it stays set.
            AtomicBoolean canRemove = new AtomicBoolean(false);

            // The entity key is ignored, so all entities of one bill share the same per-sheet
            // duplicate cache.
            next.getData().forEach((key, val) -> {
                // 多行数据为JSONArray，单行数据为JSONObject，统一转为数组处理
                JSONArray array = new JSONArray(1);
                // A value that is neither an array nor an object leaves the array empty, so that
                // value is skipped.
                if(val instanceof JSONArray){
                    array = (JSONArray) val;
                }else if (val instanceof JSONObject){
                    array.add(val);
                }

                for (Object item : array) {
                    JSONObject rowDataJson = (JSONObject) item;
                    Integer index = rowDataJson.getInteger("$excelIndex");
                    // 获取字符串值
                    StringBuilder uniqueValBuilder = new StringBuilder();
                    for (String field : uniqueKeyFieldsMapdsFormat) {
                        // StringBuilder.append writes a null value as the text "null". That text
                        // is not blank, so all rows without a name share one key.
                        Object objectValue = ImportServiceHelper.getObjectValue(rowDataJson, field);
                        uniqueValBuilder.append(objectValue);
                    }

                    // 生成 唯一键
                    if (StringUtils.isNotBlank(uniqueValBuilder.toString())) {
                        String uniqueVal = uniqueValBuilder.toString();
                        // The hash only selects a bucket, and an exact string match inside it
                        // decides duplication. For example, "Aa" and "BB" both hash to 2112 but
                        // are kept as separate entries.
                        int hashCode = uniqueVal.hashCode();
                        // map中key对应每个sheet，value对应该sheet的hashcode cache
                        Map<Integer, Object> hashMap = tempMap.getOrDefault(sheetName, Maps.newHashMapWithExpectedSize(16));
                        @SuppressWarnings("unchecked")
                        Map<String, Object> bucket = (Map<String, Object>) hashMap.computeIfAbsent(hashCode, k -> Maps.newHashMapWithExpectedSize(1));
                        // 首次出现没有重复
                        Object exsit = bucket.get(uniqueVal);
                        // Only the first row's index is kept and is never overwritten. If rows 5,
                        // 9 and 12 share a name, rows 9 and 12 are both reported as repeating row
                        // 5.
                        if (exsit == null) {
                            bucket.put(uniqueVal, index);
                            tempMap.put(sheetName, hashMap);
                        } else {
                            // 第二次相同hashCode,记录重复行
                            String tip = ResManager.loadKDString("与第%1$s行数据重复，请检查。", "RepeatDataValidator_0", "opmc-epa-business",
                                    new Object[]{exsit});

                            importLog.writeRowLog(next.getSheetName(), next.getStartIndex(), next.getEndIndex(), index, tip);
                            // One repeated row removes the entire bill data, including its rows
                            // that do not repeat. Names recorded from that bill stay in tempMap.
                            canRemove.set(true);
                        }
                    }
                }
            });
            if (canRemove.get()) {
                //去除重复
                iterator.remove();
            }
        }

    }


    /**
     * 格式化每个实体的唯一键
     * tmplid,num,name,age
     * 以此返回，例如:
     * tmplid,num.number,num.name,age
     *
     * @param entityId 实体标识
     * @return List<String> 字符串列表
     */
    private List<String> formatUniqueKeyFields(String entityId) {
        // The configured unique value is a comma-separated list of field keys for the entity.
        String values = importContext.getEntityIdToUniqueValMap().get(entityId);
        String[] split = StringUtils.split(values, ",");
        List<String> uniqueKeyFields = Arrays.asList(split);
        List<String> uniqueKeyFieldsFormat = new ArrayList<>(uniqueKeyFields.size());
        uniqueKeyFields.forEach(key -> {
            DynamicProperty property = importContext.getEntityType().getProperty(key);
            // A base-data field is expanded according to its template "imptattr". "number_name"
            // adds two paths, one for the number property and one for the name property. "id" adds
            // "key.id". Any other value adds the base-data main property named by that value.
            if (property instanceof BasedataProp) {
                Map<String, Object> bdMainProp = MethodUtil.getBdMainProp(((BasedataProp) property).getBaseEntityId());
                // 获取基础数据的格式化
                DynamicObject fieldDy = importContext.getTplFieldConfig().get(entityId).get(key);
                String baseDataFormatValue = fieldDy.getString("imptattr");

                // 若基础资料格式值等于"number_name"，则直接添加number字段和name字段
                if ("number_name".equalsIgnoreCase(baseDataFormatValue)) {
                    uniqueKeyFieldsFormat.add(key + "." + bdMainProp.get("number"));
                    uniqueKeyFieldsFormat.add(key + "." + bdMainProp.get("name"));
                } else if ("id".equalsIgnoreCase(baseDataFormatValue)) {
                    uniqueKeyFieldsFormat.add(key + ".id");
                } else {
                    uniqueKeyFieldsFormat.add(key + "." + bdMainProp.get(baseDataFormatValue));
                }
            } else {
                // A field that is not base data is used as its plain key.
                uniqueKeyFieldsFormat.add(key);
            }
        });
        return uniqueKeyFieldsFormat;
    }
}
