/*
 * Checks group imports into epa_genareaindicator sheets: each row's score or weight must be a
 * number within the configured decimal precision, and the running total per sheet must not exceed
 * the area instance's score or weight. Whether the context's score calculation way equals
 * ScoreCalcWayEnum.SUM decides which field and limit apply. The running total lives in scoreMap,
 * keyed by sheet name, and carries over between bills of the same sheet and across validate calls
 * on this instance. A bill with any failing row is removed from the list, and its contribution to
 * the total is rolled back.
 */
package kd.opmc.epa.business.domain.indicator.imp.validators;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.dataentity.entity.DynamicObject;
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

public final class GroupIndicatorScoreValidator extends InnerValidateHandler {

    private static final Log LOGGER = LogFactory.getLog(GroupIndicatorScoreValidator.class);
    /**
     * 导入上下文
     */
    private ImportContext importContext;

    /**
     * Per-sheet running total; it is instance state, so totals persist for as long as this
     * validator object is reused.
     */
    private ConcurrentHashMap<String, AtomicReference<BigDecimal>> scoreMap = new ConcurrentHashMap<>(16);

    public GroupIndicatorScoreValidator(IndImportStart importStart) {
        this.importContext = importStart.getImportContext();
    }

    @Override
    public ValidatorOrderEnum setValidatorRole() {
        return ValidatorOrderEnum.DEFAULT;
    }

    @Override
    public void validate(List<ImportBillData> billDataList, ImportLog importLog) {
        if (!importContext.isGroup()) {
            return;
        }
        ListIterator<ImportBillData> iterator = billDataList.listIterator();
        while (iterator.hasNext()) {
            ImportBillData next = iterator.next();
            final String sheetName = next.getSheetName();
            // putIfAbsent starts the first bill of a sheet at zero, while later bills of that
            // sheet add to what earlier ones left.
            scoreMap.putIfAbsent(sheetName, new AtomicReference<>(new BigDecimal(0)));
            Map<String, Map<String, Object>> areaConfigMap = importContext.getAreaConfigMap();
            Map<String, Object> areaMap = areaConfigMap.get(sheetName);
            String entityName = (String) areaMap.get("entityName");

            AtomicBoolean canRemove = new AtomicBoolean(false);
            // Bills of other entities get no checks, and canRemove stays false, so they are kept.
            if (entityName.equals("epa_genareaindicator")) {
                Long areaInstance = (Long) areaMap.get("areainstance");
                // The area instance is loaded for every bill to read areaweight and areascore.
                DynamicObject dynamicObject = new HRBaseServiceHelper("epa_genareainstance").loadSingle(areaInstance);

                BigDecimal areaWeight = dynamicObject.getBigDecimal("areaweight");
                BigDecimal areaScore = dynamicObject.getBigDecimal("areascore");

                AtomicReference<BigDecimal> sheetScore = scoreMap.get(sheetName);
                // Snapshot of the total before this bill, used to undo its additions if the bill
                // is rejected.
                final BigDecimal startScore = sheetScore.get();
                next.getData().forEach((key, val) -> {

                    JSONArray array = new JSONArray(1);
                    if (val instanceof JSONArray) {
                        array = (JSONArray) val;
                    } else if (val instanceof JSONObject) {
                        array.add(val);
                    }

                    for (Object item : array) {
                        JSONObject rowDataJson = (JSONObject) item;
                        final Integer index = rowDataJson.getInteger("$excelIndex");

                        // Under SUM, indctrscore is summed against areascore; any other way sums
                        // weight against areaweight, in the same per-sheet total.
                        if (ScoreCalcWayEnum.SUM.getValue().equals(importContext.getScoreCalcway())) {

                            final Object objectValue = ImportServiceHelper.getObjectValue(rowDataJson, "indctrscore");
                            if (objectValue == null) {
                                continue;
                            }
                            // A non-numeric value is logged and skipped without touching the
                            // total.
                            if (!ValidatorUtils.validateNumber((String) objectValue)) {
                                final String tip = MessageFormat.format(ResManager.loadKDString("\u7b2c{0}\u884c\u6307\u6807\u5206\u503c\"{1}\"\u5fc5\u987b\u662f\u6570\u5b57", "GroupIndicatorScoreValidator_0", "opmc-epa-business", new Object[0]), index, objectValue);
                                importLog.writeRowLog(next.getSheetName(), next.getStartIndex(), next.getEndIndex(), index, tip);
                                canRemove.set(true);
                                continue;
                            }
                            // numAccuracy is parsed as an int; with "2", a value for which
                            // validateNumAccuracy returns 3 is logged and skipped.
                            if (importContext.getNumAccuracy() != null
                                && ValidatorUtils.validateNumAccuracy((String) objectValue) > Integer.parseInt(importContext.getNumAccuracy())) {
                                final String tip = ResManager.loadKDString("\u201c\u5206\u503c\u201d\u5b57\u6bb5\u5c0f\u6570\u683c\u5f0f\u4e0d\u6b63\u786e:{0}", "GroupIndicatorScoreValidator_1", "opmc-epa-business"
                                    , new Object[]{objectValue});
                                importLog.writeRowLog(next.getSheetName(), next.getStartIndex(), next.getEndIndex(), index, tip);
                                canRemove.set(true);
                                continue;
                            }

                            // Adds this row into the sheet total. With area score 100 and rows 60
                            // then 50, the second row brings the total to 110 and is logged. The
                            // overflowing value stays in the total, so every later row in that
                            // bill is reported too.
                            sheetScore.compareAndSet(sheetScore.get(), sheetScore.get().add(new BigDecimal((String) objectValue)));
                            // compareTo > 0 means a total exactly equal to the area score is still
                            // accepted.
                            if (sheetScore.get().compareTo(areaScore) > 0) {
                                final String tip = MessageFormat.format(ResManager.loadKDString("\u6307\u6807\u5206\u503c\u4e4b\u548c\u5df2\u8d85\u8fc7\u533a\u57df\u5206\u503c{0}", "GroupIndicatorScoreValidator_2", "opmc-epa-business", new Object[0]), areaScore);
                                importLog.writeRowLog(next.getSheetName(), next.getStartIndex(), next.getEndIndex(), index, tip);
                                canRemove.set(true);
                            }
                        } else {
                            final Object objectValue = ImportServiceHelper.getObjectValue(rowDataJson, "weight");
                            if (objectValue == null) {
                                continue;
                            }
                            // Same numeric and precision checks as for scores, applied to the
                            // weight field.
                            if (!ValidatorUtils.validateNumber((String) objectValue)) {
                                final String tip = MessageFormat.format(ResManager.loadKDString("\u7b2c{0}\u884c\u6307\u6807\u6743\u91cd\"{1}\"\u5fc5\u987b\u662f\u6570\u5b57", "GroupIndicatorScoreValidator_3", "opmc-epa-business", new Object[0]), index, objectValue);
                                importLog.writeRowLog(next.getSheetName(), next.getStartIndex(), next.getEndIndex(), index, tip);
                                canRemove.set(true);
                                continue;
                            }
                            if (importContext.getNumAccuracy() != null
                                && ValidatorUtils.validateNumAccuracy((String) objectValue) > Integer.parseInt(importContext.getNumAccuracy())) {
                                final String tip = ResManager.loadKDString("\u201c\u6743\u91cd\u201d\u5b57\u6bb5\u5c0f\u6570\u683c\u5f0f\u4e0d\u6b63\u786e:{0}", "GroupIndicatorScoreValidator_4", "opmc-epa-business"
                                    , new Object[]{objectValue});
                                importLog.writeRowLog(next.getSheetName(), next.getStartIndex(), next.getEndIndex(), index, tip);
                                canRemove.set(true);
                                continue;
                            }

                            sheetScore.compareAndSet(sheetScore.get(), sheetScore.get().add(new BigDecimal((String) objectValue)));
                            // With area weight 100 and earlier rows totalling 70, a row of 40
                            // brings the total to 110 and is logged.
                            if (sheetScore.get().compareTo(areaWeight) > 0) {
                                final String tip = ResManager.loadKDString("\u6307\u6807\u6743\u91cd\u4e4b\u548c\u5df2\u8d85\u8fc7\u533a\u57df\u6743\u91cd{0}", "GroupIndicatorScoreValidator_5", "opmc-epa-business", new Object[]{areaWeight});
                                importLog.writeRowLog(next.getSheetName(), next.getStartIndex(), next.getEndIndex(), index, tip);
                                canRemove.set(true);
                            }
                        }
                    }
                });
                // Rolls the total back so rejected rows do not count against later bills of the
                // sheet: a total of 40 before the bill stays 40 even if the bill had added 30.
                if (canRemove.get()) {
                    sheetScore.set(startScore);
                }
            }

            // Removal happens after the rollback, and only bills with a failing row are dropped.
            if (canRemove.get()) {
                iterator.remove();
            }
        }

    }

}
