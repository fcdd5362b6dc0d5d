/*
 * Converts one batch of imported rows into dynamic objects of the form named by formId and saves
 * them as indicator entries, running as a Callable on a worker thread. call() converts the batch
 * and applies score limits and execution weight from the sheet's area configuration. It then
 * either replaces every existing row of the area (group import, saveGroupObj) or appends after
 * them (saveEvalObj). Both save paths add to the import context's finished count and, on success,
 * its success count, and map failed objects back to their source rows for the row error log. Two
 * shared AtomicIntegers and the dispatcher's semaphore are adjusted so the caller can tell when
 * workers and batches are done.
 */
package kd.opmc.epa.business.domain.indicator.imp.task;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.CachedLoadReferenceObjectManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.indicator.IndicatorGroupApplicationService;
import kd.opmc.epa.business.domain.assessform.service.AssessFormDomainService;
import kd.opmc.epa.business.domain.indicator.imp.IndImportStart;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportBillData;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportContext;
import kd.opmc.epa.business.domain.indicator.imp.save.DataConvertDynamicObject;
import kd.opmc.epa.business.domain.indicator.imp.util.ImportUtil;
import kd.opmc.epa.business.domain.indicator.imp.util.MethodUtil;
import kd.opmc.epa.business.domain.indicator.imp.worker.IndSaveOpDispatcher;
import kd.opmc.epa.business.domain.indicator.service.IndicatorGroupDomainService;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.assessrule.AdjustTypeEnum;

/**
 * 将一批导入数据转换为动态对象并保存指标分录
 */
public class CallSingleOperationTask implements Callable<Object> {

    private final static Log log = LogFactory.getLog(CallSingleOperationTask.class);
    private final IndImportStart importStart;
    private final List<ImportBillData> tempBilldatas;
    private String sheetName;
    /**
     * Row-index details of each source row, keyed by the row's pk id and built from the blank
     * object's property collection after conversion.
     */
    private Map<Object, Map<String, Object>> idMapRowIndex;
    /**
     * Source row for each pk id, so saved or failed dynamic objects can be traced back to their
     * import rows through getRelateBilldatas.
     */
    private Map<Object, ImportBillData> idAndbillDataMap;
    /**
     * Shared count of tasks currently running, raised at the start of call() and lowered in its
     * finally block.
     */
    private final AtomicInteger childThreadMonitor;
    /**
     * Shared count of batches not yet finished.
     */
    private final AtomicInteger dataCanStopFlag;
    private final String formId;
    private final IndSaveOpDispatcher dispatcher;
    private final IndicatorGroupDomainService indicatorGroupDomainService;
    private final IndicatorGroupApplicationService indicatorService;


    public CallSingleOperationTask(List<ImportBillData> tempBilldatas, IndImportStart importStart, String formId, IndSaveOpDispatcher  dispatcher, AtomicInteger childThreadMonitor, AtomicInteger dataCanStopFlag) {
        this.childThreadMonitor = childThreadMonitor;
        this.dataCanStopFlag = dataCanStopFlag;
        // Counted when the task is built, not when it runs. call() decrements it once on every
        // path that finishes the batch.
        this.dataCanStopFlag.getAndIncrement();
        this.tempBilldatas = tempBilldatas;
        // The first row's sheet name stands for the whole batch, so the list must be non-empty and
        // its rows are taken to come from one sheet.
        this.sheetName = tempBilldatas.get(0).getSheetName();
        this.importStart = importStart;
        this.formId = formId;
        this.dispatcher = dispatcher;
        this.indicatorGroupDomainService = IndicatorGroupDomainService.getInstance();
        this.indicatorService = IndicatorGroupApplicationService.getInstance();
    }





    @SuppressWarnings("unchecked")
    @Override
    public Object call()  {
        childThreadMonitor.getAndIncrement();
        long start = System.currentTimeMillis();
        MethodUtil.syncRequestTraceId(importStart.getImportContext().getRc());
        log.info(CallSingleOperationTask.class.getSimpleName() + "_started.");
        CachedLoadReferenceObjectManager.disableRefBasedataCache(true);
        ImportContext importContext = importStart.getImportContext();
        try {
            dispatcher.getImportStart().getMonitor().addOtherListData(CallSingleOperationTask.class.getSimpleName() + "_received", tempBilldatas.size());
            // Reuses the dispatcher's cached blank object for this form when present and builds an
            // empty one through HRBaseServiceHelper only otherwise; its property collection is
            // also needed for the row-index map.
            DynamicObject blankDynamicObject = (DynamicObject) dispatcher.getEntityBlankDynamicObject().get(formId);
            if(blankDynamicObject == null){
                blankDynamicObject = new HRBaseServiceHelper(formId).generateEmptyDynamicObject();
            }

            //把非动态对象解析成 动态对象
            DataConvertDynamicObject convert = new DataConvertDynamicObject(importStart, dispatcher);

            log.info("before_convert.toDynamicObject_count=" + tempBilldatas.size());
            DynamicObject[] dynamicObjects = convert.toDynamicObject(tempBilldatas,null, blankDynamicObject);
            log.info("after_convert.toDynamicObject_count=" + dynamicObjects.length);

            // Both lookup maps are built before the empty-result check, keyed by each row's pk id.
            idAndbillDataMap = initIdAndbillDataMap(tempBilldatas);
            idMapRowIndex = initIdMapRowIndex(tempBilldatas, blankDynamicObject.getDynamicObjectType().getProperties());
            //如果转换失败，就立刻结束
            if (dynamicObjects.length == 0) {
                // A conversion that yields no objects counts the whole batch as finished, not
                // successful, and ends it here; the finally block still runs.
                log.warn("convert.toDynamicObject_failed.count=" + tempBilldatas.size());
                importContext.addFinishedBillCount(tempBilldatas.size());
                dataCanStopFlag.getAndDecrement();
                return null;
            }
            Map<String, Map<String, Object>> areaConfigMap = importContext.getAreaConfigMap();//获取分录、配置等信息
            // The area configuration is chosen by the batch's sheet name, and its entityName
            // decides which adjustments below apply; a sheet with no entry gives a null map, and
            // the resulting exception ends the batch in the catch below.
            Map<String, Object> areaMap = areaConfigMap.get(sheetName);
            String entityName = (String) areaMap.get("entityName");
            // 普通指标分录 处理分值上下限
            if (entityName.equals("epa_genareaind_assign") || entityName.equals("epa_genareaindicator")) {
                Long  confId = (Long) areaMap.get("confid");
                // 查询分录所属配置数据
                DynamicObject conf = AssessFormDomainService.getInstance().queryNormalConfigByPk(confId);
                // 配置是否支持评分上下限
                boolean isAllowEval = conf.getBoolean("reversepoints");
                // 配置调整类型为普通的配置，才处理分值上下限，其余不用管
                if (isAllowEval && HRStringUtils.equals(conf.getString("adjusttype"), AdjustTypeEnum.NORMAL.getValue())) {
                    // Example: with reversepoints true, adjusttype equal to the NORMAL value,
                    // lowerscore 0 and upperscore 120, every converted object gets minevalscore 0
                    // and maxevalscore 120; otherwise both fields keep what conversion set.
                    for(DynamicObject dynamicObject: dynamicObjects){
                        dynamicObject.set("minevalscore", conf.getBigDecimal("lowerscore"));
                        dynamicObject.set("maxevalscore", conf.getBigDecimal("upperscore"));
                    }
                }
            }
            // 获取，处理执行权重
            if (entityName.equals("epa_genareaind_assign")) {
                // Only assignment entries copy the imported weight into realweight, so both start
                // out equal.
                for (DynamicObject dynamicObject : dynamicObjects){
                    dynamicObject.set("realweight", dynamicObject.get("weight"));
                }
            }
            // Group imports replace the area's indicators; other imports append to them.
            if(importContext.isGroup()){
                // 保存
                saveGroupObj(dynamicObjects);
            } else {
                saveEvalObj(dynamicObjects);

            }
            // Reached once the save method returns, whether it saved, caught its own failure, or
            // returned early because the import was stopped.
            dataCanStopFlag.getAndDecrement();
        } catch (Throwable e) {
            // Failures in conversion or configuration lookup count the batch as finished and mark
            // every row of the batch in the row log; save failures are caught inside the save
            // methods and do not reach here.
            importStart.getImportContext().addFinishedBillCount(tempBilldatas.size());
            log.error(CallSingleOperationTask.class.getSimpleName() + "_exception.", e);
            importStart.writeErrorLog(e);
            ImportUtil.writeExceptionRowLog(tempBilldatas, importStart, e);
            dataCanStopFlag.getAndDecrement();
            return null;
        } finally {
            long end = System.currentTimeMillis() - start;
            importStart.getMonitor().addExpenseStatistics(CallSingleOperationTask.class.getSimpleName(), end, false);
            // Runs on every exit, including the early returns, so the running count and the
            // semaphore permit are given back each time.
            childThreadMonitor.getAndDecrement();
            dispatcher.getChildThreadSemaphore().release();
        }
        return null;
    }

    /**
     * Replaces all indicators of one area with the batch: it deletes the old area entries and
     * rows, adds new entries, and saves the batch with entryseq renumbered from 1, so three
     * objects get 1, 2 and 3. If the import has been stopped it returns without saving or counting
     * the batch.
     */
    private void saveGroupObj(DynamicObject[] dynamicObjects) {
        ImportContext importContext = importStart.getImportContext();
        List<ImportBillData> relateBilldatas = null;
        try {
            relateBilldatas = getRelateBilldatas(dynamicObjects);
            log.info("localInvokeOperation_dynamicObjects.size=" + dynamicObjects.length);
            if (importStart.isStoped()) {
                return;
            }
            // 查询原来指标数据
            HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(formId);
            // The area id comes from the first object and is used for the whole batch; the array
            // is non-empty here because call() returns early on an empty conversion.
            Long areaId = dynamicObjects[0].getLong("instanceid");
            QFilter qFilter = new QFilter("instanceid","in", areaId);
            DynamicObject[] indicator = hrBaseServiceHelper.query(new QFilter[]{qFilter});

            // Ids of the rows currently stored for the area, whose area entries are removed before
            // the new objects are added.
            List<Long> indicatorIds = Arrays.stream(indicator).map(ind-> ind.getLong("id")).collect(Collectors.toList());

            // 删除 指标信息分录中原来指标数据
            this.deleteIndicator(indicatorIds);
            // 添加 指标信息分录中新数据
            this.addIndicator(dynamicObjects, areaId);

            // 设置分录序号
            for (int index = 0; index < dynamicObjects.length; index++){
                // 序号从1开始
                dynamicObjects[index].set("entryseq", index + 1);
            }

            // 删除
            hrBaseServiceHelper.deleteByFilter(new QFilter[]{qFilter});
            // 新增数据
            hrBaseServiceHelper.save(dynamicObjects);

            // Only a non-null, non-zero indicator group id triggers recalculation after the save.
            Long indicGroupId = importStart.getImportContext().getIndicatorgroupid();
            log.info("**********************indicGroupId={}***************", indicGroupId);
            if (indicGroupId != null && indicGroupId != 0){
                //更新评估对象 权重、指标分等信息
                indicatorService.updateEvalObjByIndicGroupId(indicGroupId);
            }
            // Success and finished counts grow by the number of saved objects, not the number of
            // source rows.
            importContext.addSuccessedBillCount(dynamicObjects.length);
            importStart.getImportContext().addFinishedBillCount(dynamicObjects.length);
        }  catch (Throwable e) {
            // On failure the objects still count as finished, and only their matching source rows
            // go to the row log.
            importStart.getImportContext().addFinishedBillCount(dynamicObjects.length);
            log.error(CallSingleOperationTask.class.getSimpleName() + "_exception.", e);
            importStart.writeErrorLog(e);
            ImportUtil.writeExceptionRowLog(relateBilldatas, importStart, e);
        }
    }

    /**
     * Appends the batch to an area's existing indicators without deleting anything: entryseq
     * continues after the rows already stored, so with 4 existing rows and 2 new objects the new
     * ones get 5 and 6. Like saveGroupObj, a stopped import returns before saving or counting.
     */
    private void saveEvalObj(DynamicObject[] dynamicObjects) {
        ImportContext importContext = importStart.getImportContext();
        List<ImportBillData> relateBilldatas = null;
        try {
            relateBilldatas = getRelateBilldatas(dynamicObjects);
            log.info("localInvokeOperation_dynamicObjects.size=" + dynamicObjects.length);
            if (importStart.isStoped()) {
                return;
            }

            // 查询原来指标数据
            HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(formId);
            Long areaId = dynamicObjects[0].getLong("instanceid");
            QFilter qFilter = new QFilter("instanceid","in", areaId);
            DynamicObject[] indicator = hrBaseServiceHelper.query(new QFilter[]{qFilter});
            // 设置分录序号，接在已有指标之后
            for (int index = 0; index < dynamicObjects.length; index++){
                dynamicObjects[index].set("entryseq", indicator.length + index + 1);
            }

            // 新增数据
            hrBaseServiceHelper.save(dynamicObjects);

            // Only a non-null, non-zero evaluation object id triggers recalculation of its weight
            // and indicator scores after the save.
            Long actevalObjid = importContext.getActevalObjid();
            log.info("**********************actevalObjid={}***************", actevalObjid);
            if (actevalObjid != null && actevalObjid != 0){
                //更新评估对象 权重、指标分等信息
                indicatorService.updateWeightAndIndctrScore(actevalObjid);
            }
            importContext.addSuccessedBillCount(dynamicObjects.length);
            importStart.getImportContext().addFinishedBillCount(dynamicObjects.length);
        }  catch (Throwable e) {
            importStart.getImportContext().addFinishedBillCount(dynamicObjects.length);
            log.error(CallSingleOperationTask.class.getSimpleName() + "_exception.", e);
            importStart.writeErrorLog(e);
            ImportUtil.writeExceptionRowLog(relateBilldatas, importStart, e);
        }
    }

    /**
     * Adds one area entry per object under areaId, choosing the area constant by formId; a formId
     * outside the three listed cases adds nothing.
     */
    private void addIndicator(DynamicObject[] dynamicObjects, Long areaId){
        for (DynamicObject dynamicObject : dynamicObjects){
            switch (formId){
                case "epa_genareaindicator":
                    indicatorGroupDomainService.addObjIndicatorAreaEntry(
                            AssessRuleConstants.NORM_INDCTR_AREA_PK, areaId, dynamicObject);
                    break;
                case "epa_addsubareaind":
                    indicatorGroupDomainService.addObjIndicatorAreaEntry(
                            AssessRuleConstants.PLUS_MINUS_AREA_PK, areaId, dynamicObject);
                    break;
                case "epa_attachareaind":
                    indicatorGroupDomainService.addObjIndicatorAreaEntry(
                            AssessRuleConstants.ATTACH_AREA_PK, areaId, dynamicObject);
                    break;
            }
        }
    }

    /**
     * Mirror of addIndicator: removes each old indicator's entry from the area chosen by formId
     * and does nothing for other form ids.
     */
    private void deleteIndicator(List<Long> indicatorIds){
        for (Long indicatorId : indicatorIds){
            switch (formId){
                case "epa_genareaindicator":
                    indicatorGroupDomainService.deleteObjIndicatorAreaEntry(
                            AssessRuleConstants.NORM_INDCTR_AREA_PK, indicatorId);
                    break;
                case "epa_addsubareaind":
                    indicatorGroupDomainService.deleteObjIndicatorAreaEntry(
                            AssessRuleConstants.PLUS_MINUS_AREA_PK, indicatorId);
                    break;
                case "epa_attachareaind":
                    indicatorGroupDomainService.deleteObjIndicatorAreaEntry(
                            AssessRuleConstants.ATTACH_AREA_PK, indicatorId);
                    break;
            }
        }
    }

    /**
     * Looks up each object's source row by its pk value, keeping array order; an object whose pk
     * was not in the batch gives a null element.
     */
    private List<ImportBillData> getRelateBilldatas(DynamicObject[] dynamicObjects) {
        List<ImportBillData> subBilldatas = new ArrayList<>(dynamicObjects.length);
        for (DynamicObject dy : dynamicObjects) {
            ImportBillData billData = idAndbillDataMap.get(dy.getPkValue());
            subBilldatas.add(billData);
        }
        return subBilldatas;
    }

    /**
     * For each row, reads the JSON of its main entity and gets the entry row indexes between its
     * start and end index from ImportUtil, keyed by pk id.
     */
    private Map<Object, Map<String, Object>> initIdMapRowIndex(List<ImportBillData> tempBilldatas, DataEntityPropertyCollection properties) {
        Map<Object, Map<String, Object>> map = Maps.newHashMapWithExpectedSize(tempBilldatas.size());
        for (ImportBillData data : tempBilldatas) {
            JSONObject obj = (JSONObject) data.getData().get(data.getMainEntityId());
            Map<String, Object> childMap = ImportUtil.getEntryRowIndex(data.getStartIndex(), data.getEndIndex(), obj, properties);
            map.put(data.getPkId(), childMap);
        }
        return map;
    }

    private Map<Object, ImportBillData> initIdAndbillDataMap(List<ImportBillData> tempBilldatas) {
        Map<Object, ImportBillData> idAndbillDataMap = Maps.newHashMapWithExpectedSize(tempBilldatas.size());
        tempBilldatas.forEach(item -> {
            // put returns any earlier row with the same pk id, which is discarded, so the last
            // duplicate wins.
            ImportBillData data = idAndbillDataMap.put(item.getPkId(), item);
        });
        return idAndbillDataMap;
    }
}
