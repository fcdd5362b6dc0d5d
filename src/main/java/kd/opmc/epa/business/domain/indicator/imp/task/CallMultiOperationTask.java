/*
 * Runs one batch of imported bills through the save pipeline on a worker thread. The batch is
 * converted into one combined map per bill, and each map's entity lists are submitted inside a new
 * transaction for that bill. If any entity's operation fails or throws, that bill's transaction is
 * rolled back and its rows get error log entries, while other bills go on. Two counters shared
 * with the dispatcher track the work: one counts bills not yet handed over (raised in the
 * constructor, lowered on the paths out of call), the other counts running tasks (raised at the
 * start of call, lowered in finally). The finally block also releases the dispatcher's semaphore.
 * Per-bill entity counts feed the finished and succeeded totals, and a primary-key-to-row-index
 * map lets failures be reported against sheet rows.
 */
package kd.opmc.epa.business.domain.indicator.imp.task;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.CachedLoadReferenceObjectManager;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.util.CollectionUtils;
import kd.opmc.epa.business.domain.indicator.imp.IndImportStart;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportBillData;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportContext;
import kd.opmc.epa.business.domain.indicator.imp.helper.ImportServiceHelper;
import kd.opmc.epa.business.domain.indicator.imp.log.ImportRowErrorLog;
import kd.opmc.epa.business.domain.indicator.imp.save.CombineDataConvertDynamicObject;
import kd.opmc.epa.business.domain.indicator.imp.util.ImportUtil;
import kd.opmc.epa.business.domain.indicator.imp.util.MethodUtil;
import kd.opmc.epa.business.domain.indicator.imp.worker.IndSaveOpDispatcher;

/**
 * Runs as a Callable whose result is always null; its outcome is reported only through the import
 * context counters, the monitor and the error logs.
 */
public class CallMultiOperationTask implements Callable<Object> {

    private static Log log = LogFactory.getLog(CallMultiOperationTask.class);
    private IndImportStart importStart;
    private List<ImportBillData> tempBilldatas;
    private String mainSheetName;
    /**
     * Keys are header primary keys (from JSONObject values) and entry row ids (from each JSONArray
     * item's "id"). Values are row-index maps whose "entity" value is read as a comma-separated
     * triple when related rows are logged. It stays null until call has converted the batch.
     */
    private Map<Object,Map<String,Object>> idMapRowIndex;
    /**
     * Shared with the dispatcher: the number of these tasks currently executing call.
     */
    private AtomicInteger childThreadMonitor;
    /**
     * Shared with the dispatcher: raised once per constructed task so it also covers tasks still
     * queued, not only running ones.
     */
    private AtomicInteger dataCanStopFlag;
    private IndSaveOpDispatcher dispatcher;

    public CallMultiOperationTask(List<ImportBillData> tempBilldatas, IndImportStart importStart, IndSaveOpDispatcher dispatcher, AtomicInteger childThreadMonitor, AtomicInteger dataCanStopFlag) {
       this.childThreadMonitor = childThreadMonitor;
       this.dataCanStopFlag    = dataCanStopFlag;
       this.dataCanStopFlag.getAndIncrement();

        this.tempBilldatas = tempBilldatas;
        // Takes the sheet name from the first bill, so an empty list fails here; this name is the
        // fallback when an entity has no sheet of its own.
        this.mainSheetName = tempBilldatas.get(0).getSheetName();
        this.importStart = importStart;
        this.dispatcher = dispatcher;

    }

    @Override
    public Object call() {
        // Paired with the decrement in finally, so the running count drops again whether call
        // returns early, completes or throws.
        childThreadMonitor.getAndIncrement();

        long start = System.currentTimeMillis();
        MethodUtil.syncRequestTraceId(importStart.getImportContext().getRc());
        log.info(CallMultiOperationTask.class.getSimpleName() + "_started.");

        // Turns off the reference base-data cache for this worker before any conversion or save
        // work reads base data.
        CachedLoadReferenceObjectManager.disableRefBasedataCache(true);

        ImportContext importContext = importStart.getImportContext();

        int totalCount = 0;
        try {
            dispatcher.getImportStart().getMonitor().addOtherListData(CallMultiOperationTask.class.getSimpleName() + "_received", tempBilldatas.size());

            CombineDataConvertDynamicObject convert = new CombineDataConvertDynamicObject(importStart,dispatcher);
            log.info("before_convert.toDynamicObject_count="+tempBilldatas.size());
            List<Map<String, Object>> dynamicObjects = convert.toDynamicObject(tempBilldatas, dispatcher.getEntityBlankDynamicObject());
            log.info("after_convert.toDynamicObject_count="+(dynamicObjects==null ? 0 : dynamicObjects.size()));

            Map<Object, Integer> idBillCountMap = this.initIdBillCountMap();
            // Sums the entities over all bills. For example, a bill with one header object and a
            // 3-row entry array counts 4, and two such bills give 8.
            totalCount = idBillCountMap.values().stream().mapToInt(count -> count).sum();
            this.idMapRowIndex = this.initIdMapRowIndex(this.tempBilldatas);

            // When conversion yields nothing, every entity in the batch counts as finished and
            // none as succeeded.
            if(dynamicObjects==null || dynamicObjects.size()==0){
                log.info("convert.toDynamicObject_failed.count="+tempBilldatas.size());
                importContext.addFinishedBillCount(totalCount);
                this.dataCanStopFlag.getAndDecrement();
                return null;
            }

            if(importStart.isStoped()){
                this.dataCanStopFlag.getAndDecrement();
                return null;
            }
            String submitOP = (String)importStart.getImportContext().getExtOption().get("submitOP");
            OperateOption operateOption = importContext.getOpParam();

            Map<String, IFormView> formIdEntityFormViewMap = importContext.getFormIdEntityFormViewMap();
            Map<String, String> submitOPMap = Maps.newHashMapWithExpectedSize(formIdEntityFormViewMap.size());
            Map<String, OperateOption> operateOptionMap = Maps.newHashMapWithExpectedSize(formIdEntityFormViewMap.size());

            formIdEntityFormViewMap.forEach((formId, formView) -> {
                submitOPMap.put(formId, (String)importStart.getImportContext().getExtOption().get("submitOP"));

                operateOptionMap.put(formId, importContext.getOpParam().copy());
            });

            // Index starts at 1 and is tested before it is incremented. With 3 bills it is tested
            // as 1, 2, 3, so only the last bill (3 >= 3) lowers the pending flag.
            int index=1;
            for (Map<String, Object> entitys : dynamicObjects) {

                if(index >= dynamicObjects.size()){
                    dataCanStopFlag.getAndDecrement();
                }
                index ++;

                long start0 = System.currentTimeMillis();

                int entitySize = 0;
                String failedEntityID = null;
                // Looks up this bill's entity count by its "id" value, which must match the pkId
                // keys built in initIdBillCountMap.
                Integer count = idBillCountMap.get(entitys.get("id"));

                // Each bill gets its own new transaction, so a failure rolls back only that bill's
                // entities and leaves earlier committed bills alone.
                try (TXHandle txHandle = TX.requiresNew()) {

                    try {

                        // Entity lists are submitted in the configured transaction sequence, so a
                        // later entity is saved after the ones it is listed after.
                        LinkedHashMap<String,Object> newEntitys = this.createNewOrderBySeq(entitys);

                        for (Map.Entry<String, Object> next : newEntitys.entrySet()) {
                            // 我们提交的组合数据存在对象或者集合两种

                            if (!(next.getValue() instanceof List)) {
                                continue;
                            }

                            long start1 = System.currentTimeMillis();

                            List<DynamicObject> collection = (List<DynamicObject>) next.getValue();
                            // Keeps only the row indexes for this entity's objects, so a failed
                            // result is reported against the right rows.
                            Map<Object, Map<String,Object>> subIdMapRowIndex = Maps.newHashMapWithExpectedSize(collection.size());
                            collection.forEach(dy -> subIdMapRowIndex.put(dy.getPkValue(), this.idMapRowIndex.get(dy.getPkValue())));

                            log.info("entity_localInvokeOperation_subIdMapRowIndex.size=" + subIdMapRowIndex.size());

                            OperationServiceImpl operationService = new OperationServiceImpl();

                            // Adds up objects across all entities of the bill; the total is
                            // checked against 1000 once the transaction closes.
                            entitySize += collection.size();
                            log.info("entity_localInvokeOperation_collection.size()=" + collection.size() + ",entityId=" + next.getKey());

                            DynamicObject[] dys = collection.toArray(new DynamicObject[0]);
                            if (ImportServiceHelper.isBuBaseData(next.getKey())) {
                                ImportServiceHelper.setUseOrgFieldValue(dys);
                            }
                            if(importStart.isStoped()){
                                // Index has already been incremented. When it is at most the list
                                // size, this bill is not the last one, so the pending flag has not
                                // been lowered yet and is lowered here.
                                if (index <= dynamicObjects.size()) {
                                    dataCanStopFlag.getAndDecrement();
                                }
                                return null;
                            }

                            OperationResult result = null;
                            // 自管理事务
                            if (importContext.getExcludeMultiEntityDbTran() != null && importContext.getExcludeMultiEntityDbTran().contains(next.getKey())) {
                                // Entities listed as excluded run with the bill's transaction
                                // suspended, so their writes are not part of the rollback done in
                                // the catch below.
                                try (TXHandle notSupportedTx = TX.notSupported()) {
                                    result = operationService.localInvokeOperation(submitOP, dys, operateOption);
                                }
                            } else {
                                result = operationService.localInvokeOperation(submitOP, dys, operateOption);
                            }

                            long spense = System.currentTimeMillis() - start1;
                            // Reports each entity's operation time to the dispatcher's suggester.
                            dispatcher.getSuggester().addExpenseTimes(spense);

                            // Records the failing entity before throwing, so the catch below skips
                            // it when logging related rows; its own rows are written from the
                            // operation result here.
                            if (!result.isSuccess()) {
                                failedEntityID = next.getKey();

                                // 日志提示操作结果
                                String sheetName = dispatcher.getEntitySheetMap().get(next.getKey());
                                if (StringUtils.isEmpty(sheetName)) {
                                    sheetName = mainSheetName;
                                }
                                ImportUtil.writeOperationResultLog(result, subIdMapRowIndex, dys, importStart, sheetName);
                                // Throwing here moves control to the catch below, which marks the
                                // transaction for rollback.
                                throw new KDBizException(new ErrorCode("907", ResManager.loadKDString("事务回滚。", "CallMultiOperationTask_0", "opmc-epa-business", new Object[0])));
                            }
                        }

                        // Commit happens only after every entity list of the bill has succeeded;
                        // only then is the bill counted as succeeded.
                        txHandle.commit();

                        {
                            long spense0 = System.currentTimeMillis() - start0;
                            importStart.getMonitor().addExpenseStatistics("callMultiOp", spense0, false);
                            importContext.addSuccessedBillCount(count);
                            importStart.getImportContext().addFinishedBillCount(count);
                        }

                    } catch (Throwable e) {
                        // Any Throwable, including the rollback exception above, undoes the whole
                        // bill; its entities are still counted as finished so progress totals keep
                        // moving.
                        txHandle.markRollback();
                        importStart.getImportContext().addFinishedBillCount(count);
                        log.info("CallMultiOperationTask_handler_a_exception:"+e.getMessage());
                        log.error(e);

                        String errorMsg = e.getMessage();
                        // Keeps only the first piece of the message after splitting on "SQL:", so
                        // row logs carry the leading text and not what follows.
                        if(StringUtils.isNotEmpty(e.getMessage())){
                            String[] split = StringUtils.split(e.getMessage(), "SQL:");
                            if(split.length>0){
                                errorMsg = split[0];
                            }
                        }

                        // For an exception that did not come from a failed result, failedEntityID
                        // is still null, so rows of every entity list in the bill are logged.
                        this.relateEntityRecordErrorLog(entitys, failedEntityID, errorMsg, importContext);
                    }
                }

                // Flags the import trace when a single bill's transaction covered more than 1000
                // objects.
                if (entitySize > 1000) {
                    log.warn("MultiEntity_Transaction_localInvokeOperation_totalCount=" + entitySize);
                    importStart.getMonitor().getImportTrace().getOther().put("hasBigTransaction", true);
                }
            }

        } catch (Throwable e){
            // An exception outside the per-bill handling marks the whole batch as finished, writes
            // an error log and writes row logs for every bill in the batch.
            importStart.getImportContext().addFinishedBillCount(totalCount);
            log.error(CallMultiOperationTask.class.getSimpleName() + "_exception.", e);
            importStart.writeErrorLog(e);
            ImportUtil.writeExceptionRowLog(tempBilldatas, importStart, e);
            this.dataCanStopFlag.getAndDecrement();
            return null;

        } finally {
            long end = System.currentTimeMillis() - start;
            importStart.getMonitor().addExpenseStatistics(CallMultiOperationTask.class, end, false);

            childThreadMonitor.getAndDecrement();
            // Releases one permit so the dispatcher can start another task, on every exit path.
            dispatcher.getChildThreadSemaphore().release();

        }

        return null;
    }

    /**
     * Builds the primary-key-to-row-index map. Header objects are keyed by the bill's pkId and
     * entry rows by their own "id", each read against the blank object of its entity key.
     */
    private Map<Object,Map<String,Object>> initIdMapRowIndex(List<ImportBillData> tempBilldatas){
        Map<Object,Map<String,Object>> map = Maps.newHashMapWithExpectedSize(tempBilldatas.size());
        for (ImportBillData data : tempBilldatas) {
            Iterator<Map.Entry<String, Object>> entryIterator = data.getData().entrySet().iterator();
            while (entryIterator.hasNext()){
                Map.Entry<String, Object> entry = entryIterator.next();

                // each entity's data is read with that entity's own blank object
                Object val = entry.getValue();
                if(val instanceof JSONObject){
                    JSONObject obj = (JSONObject) val;

                    // Each entity key must have a blank object registered with the dispatcher; a
                    // missing key fails on the next line.
                    DynamicObject blankDynamicObject = (DynamicObject) this.dispatcher.getEntityBlankDynamicObject().get(entry.getKey());
                    Map<String, Object> childMap = ImportUtil.getEntryRowIndex(data.getStartIndex(), data.getEndIndex(), obj, blankDynamicObject.getDynamicObjectType().getProperties());

                    map.put(data.getPkId(), childMap);
                    continue;
                }

                // Any value that is not a JSONObject is treated as a JSONArray of row objects;
                // other types fail the cast.
                JSONArray valarr = (JSONArray) val;
                Iterator<Object> valueIterator = valarr.iterator();
                while (valueIterator.hasNext()){
                    JSONObject next = (JSONObject) valueIterator.next();

                    DynamicObject blankDynamicObject = (DynamicObject) this.dispatcher.getEntityBlankDynamicObject().get(entry.getKey());
                    Map<String, Object> childMap = ImportUtil.getEntryRowIndex(data.getStartIndex(), data.getEndIndex(), next, blankDynamicObject.getDynamicObjectType().getProperties());

                    map.put(next.get("id"), childMap);
                }
            }
        }
        return map;
    }

    /**
     * Counts entities per bill: a JSONObject value counts 1 and a JSONArray counts its size. For
     * example, header plus arrays of 2 and 5 rows gives 8.
     */
    private Map<Object,Integer> initIdBillCountMap(){
        Map<Object,Integer> idBillCountMap = Maps.newHashMapWithExpectedSize(tempBilldatas.size());
        for (ImportBillData data : tempBilldatas) {
            int count = 0;
            Collection<Object> values = data.getData().values();
            for (Object val : values) {
                if(val instanceof JSONObject){
                    count ++;
                    continue;
                }

                JSONArray valarr = (JSONArray) val;
                count += valarr.size();
            }
            idBillCountMap.put(data.getPkId(), count);
        }
        return idBillCountMap;
    }

    /**
     * Writes a row error for every object in the bill's other entity lists, explaining that the
     * transaction was cancelled because a related entity failed.
     */
    private void relateEntityRecordErrorLog(Map<String, Object> entitys, String failedEntityID, String errorMsg, ImportContext importContext) {
        Iterator<Map.Entry<String, Object>> iterator = entitys.entrySet().iterator();
        while (iterator.hasNext()){
            Map.Entry<String, Object> next = iterator.next();

            if (!(next.getValue() instanceof List)) {
                continue;
            }
            // The failed entity already has its rows logged from the operation result, so it is
            // skipped here; the match ignores case.
            if(next.getKey().equalsIgnoreCase(failedEntityID)){
                continue;
            }
            String sheetName = dispatcher.getEntitySheetMap().get(next.getKey());
            if (StringUtils.isEmpty(sheetName)) {
                sheetName = mainSheetName;
            }
            {
                List<DynamicObject> collection = (List<DynamicObject>) next.getValue();
                for (DynamicObject dy : collection) {
                    Map<String, Object> entryMap = this.idMapRowIndex.get(dy.getPkValue());
                    if(entryMap!=null){
                        // The "entity" value must hold at least three comma-separated integers,
                        // which become the row position arguments of the error log; objects with
                        // no index entry are skipped.
                        String entityRowIndex = (String) entryMap.get("entity");
                        String[] split = StringUtils.split(entityRowIndex, ",");

                        ImportRowErrorLog errorLog = new ImportRowErrorLog(sheetName,
                                Integer.parseInt(split[0]),
                                Integer.parseInt(split[1]),
                                Integer.parseInt(split[2]),
                                ResManager.loadKDString("关联实体入库失败，事务被迫取消。原因:" + (errorMsg == null ? "" : errorMsg), "CallMultiOperationTask_1", "opmc-epa-business", new Object[0]),
                                importContext.getImportLog());

                        importStart.writeRowErrorLog(errorLog);
                    }
                }
            }
        }
    }

    /**
     * Orders the bill's entity keys by the configured sequence and then appends the rest in their
     * original order. For example, sequence [B, A] and entities {A, C, B} give B, A, C; sequence
     * keys absent from the bill are dropped.
     */
    private LinkedHashMap<String,Object> createNewOrderBySeq(Map<String, Object> entitys){

        LinkedHashMap<String, Object> newEntitys = Maps.newLinkedHashMapWithExpectedSize(entitys.size());
        List<String> multiEntityDbTranSeq = importStart.getImportContext().getMultiEntityDbTranSeq();
        if (CollectionUtils.isEmpty(multiEntityDbTranSeq)){
            entitys.forEach((key,val) -> newEntitys.put(key, val));
        } else {
            multiEntityDbTranSeq.forEach(key -> {
                Object val = entitys.get(key);
                if (val != null) {
                    newEntitys.put(key, val);
                }
            });
            // 其他
            entitys.forEach((key,val) -> {
                if (!newEntitys.containsKey(key)) {
                    newEntitys.put(key, val);
                }
            });
        }
        return newEntitys;
    }
}
