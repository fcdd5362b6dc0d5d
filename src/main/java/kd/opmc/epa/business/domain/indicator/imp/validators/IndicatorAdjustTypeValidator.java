/*
 * Checks the custom adjust-score range on rows of general-area indicator sheets and drops from the
 * import list any bill that has a failing row. For each bill, the sheet name selects an area
 * config from the shared ImportContext. That config gives the entity name and the config id used
 * to load the assess-form config. When that config allows reverse points and its adjust type is
 * custom, each row's lower and upper adjust scores go through staged checks: presence, then
 * numeric format, then decimal precision, then range against the scoring scale. Messages are
 * collected per Excel row and written once per row to the ImportLog.
 */
package kd.opmc.epa.business.domain.indicator.imp.validators;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.assessform.service.AssessFormDomainService;
import kd.opmc.epa.business.domain.indicator.imp.IndImportStart;
import kd.opmc.epa.business.domain.indicator.imp.constant.ValidatorOrderEnum;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportBillData;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportContext;
import kd.opmc.epa.business.domain.indicator.imp.helper.ImportServiceHelper;
import kd.opmc.epa.business.domain.indicator.imp.log.ImportLog;
import kd.opmc.epa.business.domain.indicator.imp.util.ValidatorUtils;
import kd.opmc.epa.common.enums.assessrule.AdjustTypeEnum;

public class IndicatorAdjustTypeValidator extends InnerValidateHandler {
    /**
     * Shared import state that supplies the per-sheet area config map, the scoring-scale maximum
     * and minimum, and the allowed decimal accuracy for every bill checked here.
     */
    private ImportContext importContext;

    public IndicatorAdjustTypeValidator(IndImportStart indImportStart) {
        importContext = indImportStart.getImportContext();
    }

    @Override
    public ValidatorOrderEnum setValidatorRole() {
        return ValidatorOrderEnum.DEFAULT;
    }

    @Override
    public void validate(List<ImportBillData> billDataList, ImportLog importLog) {
        // A ListIterator is used so a failing bill can be removed in place during the walk without
        // a ConcurrentModificationException.
        ListIterator<ImportBillData> iterator = billDataList.listIterator();

        while (iterator.hasNext()) {
            ImportBillData next = iterator.next();
            String sheetName = next.getSheetName();
            Map<String, Map<String, Object>> areaConfigMap = importContext.getAreaConfigMap();
            BigDecimal maxScore = importContext.getMaxScore();
            BigDecimal minScore = importContext.getMinScore();
            // The area config for this sheet carries the entity name and the config id (confid)
            // that drive the rest of the checks.
            Map<String, Object> areaMap = areaConfigMap.get(sheetName);
            String entityName = (String) areaMap.get("entityName");
            Long confId = (Long) areaMap.get("confid");
            // AtomicBoolean serves as a mutable flag the forEach lambda can set. If any row of
            // this bill fails, the whole bill is removed afterwards.
            AtomicBoolean canRemove = new AtomicBoolean(false);
            // Only the two general-area indicator entities are checked; bills from other sheets
            // are left untouched and never removed here.
            if (entityName.equals("epa_genareaind_assign") || entityName.equals("epa_genareaindicator")) {
                DynamicObject conf = AssessFormDomainService.getInstance().queryNormalConfigByPk(confId);
                // The reverse-points flag is read once per bill; it is the first of the two
                // conditions that switch the row checks on.
                boolean isAllowEval = conf.getBoolean("reversepoints");
                String numAccuracy = importContext.getNumAccuracy();
                // A data value may be a list of rows or a single row object, and both are
                // normalised to a JSONArray. A value of any other type leaves the array empty, so
                // it is neither checked nor logged.
                next.getData().forEach((key, val) -> {
                    JSONArray array = new JSONArray(1);
                    if (val instanceof JSONArray) {
                        array = (JSONArray) val;
                    } else if (val instanceof JSONObject) {
                        array.add(val);
                    }
                    // Messages are keyed by the row's $excelIndex, so the log can point at the
                    // exact spreadsheet row.
                    Map<Integer, Set<String>> errorLog = new HashMap<>(16);
                    for (Object item : array) {
                        JSONObject rowDataJson = (JSONObject) item;
                        Integer index = rowDataJson.getInteger("$excelIndex");
                        Set<String> tips = new HashSet<>(16);
                        // Each row is registered before any check runs. Rows that pass keep an
                        // empty set, which the logging step skips.
                        errorLog.put(index, tips);
                        // When reverse points is off or the adjust type is not custom, rows pass
                        // with no message.
                        if (isAllowEval && HRStringUtils.equals(conf.getString("adjusttype"), AdjustTypeEnum.CUSTOM.getValue())) {
                            Object lowerScoreObj = ImportServiceHelper.getObjectValue(rowDataJson, "minevalscore");
                            Object upperScoreObj = ImportServiceHelper.getObjectValue(rowDataJson, "maxevalscore");
                            // checkFlag gates the stages. A stage that finds an error ends the
                            // row, so later stages never cast or parse a value already known to be
                            // bad.
                            boolean checkFlag = false;
                            if (HRObjectUtils.isEmpty(upperScoreObj)){
                                String tip = ResManager.loadKDString("调整分上限分值不能为空",
                                        "IndicatorAdjustTypeValidator_0", "opmc-epa-business");
                                tips.add(tip);
                                checkFlag = true;
                                canRemove.set(true);

                            }
                            if (HRObjectUtils.isEmpty(lowerScoreObj)){
                                String tip = ResManager.loadKDString("调整分下限分值不能为空",
                                        "IndicatorAdjustTypeValidator_1", "opmc-epa-business");
                                tips.add(tip);
                                checkFlag = true;
                                canRemove.set(true);

                            }
                            // Both emptiness checks run first, so a row missing both scores
                            // reports both messages before moving to the next row.
                            if (checkFlag){
                                continue;
                            }
                            // The numeric check must come before the BigDecimal construction
                            // below, which throws NumberFormatException on non-numeric text.
                            if (!ValidatorUtils.validateNumber((String)upperScoreObj)){
                                String tip = ResManager.loadKDString("调整分上限必须是分值",
                                        "IndicatorAdjustTypeValidator_2", "opmc-epa-business");
                                tips.add(tip);
                                canRemove.set(true);
                                checkFlag = true;

                            }
                            if (!ValidatorUtils.validateNumber((String)lowerScoreObj)){
                                String tip = ResManager.loadKDString("调整分下限必须是分值",
                                        "IndicatorAdjustTypeValidator_3", "opmc-epa-business");
                                tips.add(tip);
                                canRemove.set(true);
                                checkFlag = true;
                            }
                            if (checkFlag) {
                                continue;
                            }
                            // Precision is checked only when the context defines an accuracy. The
                            // setting must parse as an integer, and a value fails when the
                            // helper's result exceeds it.
                            if(numAccuracy != null){
                                if(ValidatorUtils.validateNumAccuracy((String)upperScoreObj)>Integer.parseInt(numAccuracy)){
                                    String tip = ResManager.loadKDString("“调整分上限”字段小数格式不正确:{0}",
                                            "IndicatorAdjustTypeValidator_11", "opmc-epa-business",new Object[]{upperScoreObj});
                                    canRemove.set(true);
                                    checkFlag = true;
                                    tips.add(tip);
                                }
                                if(ValidatorUtils.validateNumAccuracy((String)lowerScoreObj)>Integer.parseInt(numAccuracy)){
                                    String tip = ResManager.loadKDString("“调整分下限”字段小数格式不正确:{0}",
                                            "IndicatorAdjustTypeValidator_4", "opmc-epa-business",new Object[]{lowerScoreObj});
                                    canRemove.set(true);
                                    checkFlag = true;
                                    tips.add(tip);
                                }

                            }
                            if (checkFlag){
                                continue;
                            }
                            // From here on every range check runs, so one row can collect several
                            // messages; each failure also marks the bill for removal.
                            BigDecimal upperScore = new BigDecimal((String)upperScoreObj);
                            BigDecimal lowerScore = new BigDecimal((String)lowerScoreObj);
                            if (upperScore.compareTo(new BigDecimal(0)) < 0){
                                String tip = ResManager.loadKDString("调整分上限分值需≥0",
                                        "IndicatorAdjustTypeValidator_5", "opmc-epa-business");
                                canRemove.set(true);
                                tips.add(tip);
                            }
                            // Example: with a scale maximum of 100, an upper score of 120 fails
                            // here, while 100 itself passes.
                            if (upperScore.compareTo(maxScore)>0){
                                String tip = ResManager.loadKDString("调整分上限分值需≤评分分制最高分",
                                        "IndicatorAdjustTypeValidator_6", "opmc-epa-business");
                                canRemove.set(true);
                                tips.add(tip);
                            }

                            // The upper score must be strictly greater. Upper 5 with lower 5
                            // fails, and upper 5 with lower 6 fails too.
                            if (upperScore.compareTo(lowerScore)<=0){
                                String tip = ResManager.loadKDString("调整分上限需＞调整分下限",
                                        "IndicatorAdjustTypeValidator_7", "opmc-epa-business");
                                canRemove.set(true);
                                tips.add(tip);
                            }

                            //当评分分制最高分不为负数时
                            if(maxScore.compareTo(new BigDecimal(0)) >= 0){
                                //调整分下限需≥评分分制最高分的相反数
                                if(lowerScore.compareTo(maxScore.negate())<0){
                                    // With a non-negative maximum, the lower score may go down to
                                    // the negated maximum. For maximum 100, a lower score of -100
                                    // passes and -150 fails.
                                    String tip = ResManager.loadKDString("调整分下限分值需≥评分分制最高分的相反数。",
                                            "IndicatorAdjustTypeValidator_8", "opmc-epa-business");
                                    canRemove.set(true);
                                    tips.add(tip);
                                }

                            }else {
                                // With a negative maximum, the lower score must lie between
                                // minScore and maxScore. For max -10 and min -100, a lower score
                                // of -5 fails the first check and -120 fails the second.
                                if (lowerScore.compareTo(maxScore)>0){
                                    canRemove.set(true);
                                    String tip = ResManager.loadKDString("调整分下限分值需≤评分分制最高分",
                                            "IndicatorAdjustTypeValidator_9", "opmc-epa-business");
                                    tips.add(tip);
                                }
                                if (lowerScore.compareTo(minScore)<0){
                                    canRemove.set(true);
                                    String tip = ResManager.loadKDString("调整分下限分值需≥评分分制最低分",
                                            "IndicatorAdjustTypeValidator_10", "opmc-epa-business");
                                    tips.add(tip);
                                }
                            }


                        }
                    }
                    // The messages for one row are joined with ";" into a single row log. Because
                    // they sit in a HashSet, duplicates merge and their order is not fixed.
                    if (!errorLog.isEmpty()) {
                        errorLog.forEach((index, tips) -> {
                            if (!tips.isEmpty()) {
                                String tip = String.join(";", tips);
                                importLog.writeRowLog(next.getSheetName(), next.getStartIndex(), next.getEndIndex(), index, tip);
                            }
                        });
                    }
                });
            }
            // Removal drops every row of the bill, including rows that passed, from later
            // processing.
            if (canRemove.get()) {
                iterator.remove();
            }
        }
    }
}
