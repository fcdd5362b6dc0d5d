/*
 * Checks imported indicator scores or weights against the total allowed for their area and drops
 * any bill whose rows break a rule. Group imports are skipped. For each bill on an area-indicator
 * sheet, it loads the area instance and seeds a per-sheet running total from the stored entry
 * rows. The stored score is used under the SUM calculation way, and the stored weight otherwise.
 * Each imported row is then checked for a numeric value, allowed decimal places and the running
 * total. A failing bill has its additions rolled back, is logged per row and is removed from the
 * list.
 */
package kd.opmc.epa.business.domain.indicator.imp.validators;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.indicator.imp.IndImportStart;
import kd.opmc.epa.business.domain.indicator.imp.constant.ValidatorOrderEnum;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportBillData;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportContext;
import kd.opmc.epa.business.domain.indicator.imp.helper.ImportServiceHelper;
import kd.opmc.epa.business.domain.indicator.imp.log.ImportLog;
import kd.opmc.epa.business.domain.indicator.imp.util.ValidatorUtils;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;

/**
 * <p>
 * 专业指标分值校验器
 * </p>
 */
public class IndicatorScoreValidator extends InnerValidateHandler {
    private final static Log LOGGER = LogFactory.getLog(GroupIndicatorScoreValidator.class);
    // 导入的配置信息
    private ImportContext importContext;

    /**
     * Running total per sheet name, kept across bills and across validate calls on this instance.
     * putIfAbsent means stored entries are summed only the first time a sheet is seen, and later
     * bills of that sheet continue from the accumulated value.
     */
    private ConcurrentHashMap<String, AtomicReference<BigDecimal>> scoreMap;

    public IndicatorScoreValidator(IndImportStart importStart) {
        this.scoreMap = new ConcurrentHashMap<>(16);
        // The import context is read once here and reused for every validate call.
        this.importContext = importStart.getImportContext();
    }

    //获取区域及下级指标总分值
    private BigDecimal getAreaSum(DynamicObject model, String score) {
        // Sums the given field over the area's entryentity rows and skips null rows. A missing or
        // empty entry collection gives zero.
        DynamicObjectCollection indicatorEntry = model.getDynamicObjectCollection("entryentity");
        if ((indicatorEntry == null) || (indicatorEntry.isEmpty())) {
            return BigDecimal.ZERO;
        }
        return indicatorEntry.stream().filter(Objects::nonNull)
                .map(indicator -> indicator.getBigDecimal(score))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    @Override
    public ValidatorOrderEnum setValidatorRole() {
        // Runs in the default validator order slot.
        return ValidatorOrderEnum.DEFAULT;
    }


    @Override
    public void validate(List<ImportBillData> billDataList, ImportLog importLog) {

        // Group imports get no score or weight check here, and no bill is removed.
        if (importContext.isGroup()) {
            return;
        }
        // 执行校验
        for (ListIterator<ImportBillData> iterator = billDataList.listIterator(); iterator.hasNext(); ) {
            ImportBillData next = iterator.next();
            // 页签
            String sheetName = next.getSheetName();
            Map<String, Map<String, Object>> areaConfigMap = importContext.getAreaConfigMap();
            // Every sheet name is expected to have an area config entry; entityName and
            // areainstance are read from it without a null check.
            Map<String, Object> areaMap = areaConfigMap.get(sheetName);
            // 区域实体标识
            String entityName = (String) areaMap.get("entityName");

            // Set by any failing row of this bill; it decides both the rollback and the removal
            // below.
            AtomicBoolean canRemove = new AtomicBoolean(false);
            Long areaInstance = (Long) areaMap.get("areainstance");
            // Only area-indicator sheets are checked. Bills from other entities leave canRemove
            // false and are always kept.
            if ("epa_genareaind_assign".equals(entityName)) {
                // areainstance is the primary key of the area instance, whose areaweight and
                // areascore are the limits and whose entries give the already stored total.
                DynamicObject dynamicObject = new HRBaseServiceHelper("epa_genareains_assign").loadSingle(areaInstance);
                // 区域权重
                BigDecimal areaWeight = dynamicObject.getBigDecimal("areaweight");
                // 区域分值
                BigDecimal areaScore = dynamicObject.getBigDecimal("areascore");
                if (ScoreCalcWayEnum.SUM.getValue().equals(importContext.getScoreCalcway())) {
                    BigDecimal hisAreaScore = getAreaSum(dynamicObject, "indctrscore");
                    scoreMap.putIfAbsent(sheetName, new AtomicReference<>(hisAreaScore));
                } else {
                    BigDecimal hisAreaWeight = getAreaSum(dynamicObject, "weight");
                    scoreMap.putIfAbsent(sheetName, new AtomicReference<>(hisAreaWeight));
                }
                AtomicReference<BigDecimal> sheetScore = scoreMap.get(sheetName);
                // Snapshot of the total before this bill, so a failing bill can undo everything it
                // added.
                BigDecimal billStartScore = sheetScore.get();
                // A data value may be a JSONArray of entry rows or a single JSONObject row. Any
                // other value type leaves the array empty, so it is skipped.
                next.getData().forEach((key, val) -> {
                    // 记录明细信息
                    JSONArray array = new JSONArray(1);
                    if ((val instanceof JSONArray)) {
                        array = (JSONArray) val;
                    } else if (val instanceof JSONObject) {
                        array.add(val);
                    }

                    for (Object item : array) {
                        JSONObject rowDataJson = (JSONObject) item;
                        // $excelIndex is the spreadsheet row number used in every message for this
                        // row.
                        Integer index = rowDataJson.getInteger("$excelIndex");
                        if (ScoreCalcWayEnum.SUM.getValue().equals(importContext.getScoreCalcway())) {
                            Object objectValue = ImportServiceHelper.getObjectValue(rowDataJson, "indctrscore");
                            // A row with no score value is not checked and adds nothing to the
                            // total.
                            if (objectValue == null) {
                                continue;
                            }
                            if (!ValidatorUtils.validateNumber((String) objectValue)) {
                                String msg = MessageFormat.format(ResManager.loadKDString("第{0}行指标分值“{1}”必须是数字", "IndicatorScoreValidator_6", "opmc-epa-business"), index, objectValue);
                                importLog.writeRowLog(next.getSheetName(), next.getStartIndex(), next.getEndIndex(), index, msg);
                                canRemove.set(true);
                            } else if (importContext.getNumAccuracy() != null && ValidatorUtils.validateNumAccuracy((String) objectValue) > Integer.parseInt(importContext.getNumAccuracy())) {
                                String msg = ResManager.loadKDString("“分值”字段小数格式不正确:{0}", "IndicatorScoreValidator_1", "opmc-epa-business", objectValue);
                                importLog.writeRowLog(next.getSheetName(), next.getStartIndex(), next.getEndIndex(), index, msg);
                                canRemove.set(true);
                            } else {
                                // The row's value is added to the total only when the total stays
                                // within the limit. Example: stored scores 30
                                // and 20 start the total at 50. With areascore 100, importing 40
                                // gives 90 and passes; importing 20 next would give 110 and is flagged.
                                BigDecimal newSheetScore = sheetScore.get().add(new BigDecimal((String) objectValue));
                                if (newSheetScore.compareTo(areaScore) > 0) {
                                    String msg = MessageFormat.format(ResManager.loadKDString("指标分值之和已超过区域分值{0}", "IndicatorScoreValidator_2", "opmc-epa-business"), areaScore);
                                    importLog.writeRowLog(next.getSheetName(), next.getStartIndex(), next.getEndIndex(), index, msg);
                                    canRemove.set(true);
                                } else {
                                    sheetScore.set(newSheetScore);
                                }
                            }
                        } else {
                            Object objectValue = ImportServiceHelper.getObjectValue(rowDataJson, "weight");
                            if (objectValue == null) {
                                continue;
                            }
                            if (!ValidatorUtils.validateNumber((String) objectValue)) {
                                String msg = MessageFormat.format(ResManager.loadKDString("第{0}行指标权重“{1}”必须是数字", "IndicatorScoreValidator_7", "opmc-epa-business"), index, objectValue);
                                importLog.writeRowLog(next.getSheetName(), next.getStartIndex(), next.getEndIndex(), index, msg);
                                canRemove.set(true);
                            } else if (importContext.getNumAccuracy() != null && ValidatorUtils.validateNumAccuracy((String) objectValue) > Integer.parseInt(importContext.getNumAccuracy())) {
                                String msg = ResManager.loadKDString("“权重”字段小数格式不正确:{0}", "IndicatorScoreValidator_4", "opmc-epa-business", objectValue);
                                importLog.writeRowLog(next.getSheetName(), next.getStartIndex(), next.getEndIndex(), index, msg);
                                canRemove.set(true);
                            } else {
                                // The weight is always added before the limit check. Example:
                                // stored weights 60 and areaWeight 100; importing 30 gives 90 and
                                // passes; importing 20 next gives 110 and is flagged. The 110
                                // stays as the total for the rest of this bill until the rollback
                                // below.
                                sheetScore.compareAndSet(sheetScore.get(), sheetScore.get().add(new BigDecimal((String) objectValue)));
                                if (sheetScore.get().compareTo(areaWeight) > 0) {
                                    String msg = ResManager.loadKDString("指标权重之和已超过区域权重{0}", "IndicatorScoreValidator_5", "opmc-epa-business", areaWeight);
                                    importLog.writeRowLog(next.getSheetName(), next.getStartIndex(), next.getEndIndex(), index, msg);
                                    canRemove.set(true);
                                }
                            }
                        }

                    }

                });
                // Undoes every addition made by this bill, including weights that passed, so
                // following bills start from the pre-bill total.
                if (canRemove.get()) {
                    sheetScore.set(billStartScore);
                }
            }
            if (canRemove.get()) {
                // Removes the whole bill from the caller's list, not only the failing rows.
                iterator.remove();
            }

        }
    }
}
