/*
 * Drains imported bill rows from the temp-store queue in batches of up to 3000 and feeds each
 * batch to an AlgoManager, which creates dataset builders and saves the rows. When the import has
 * more than one effective sheet, the rows are first split into bounded queues, one per sheet, so
 * each sheet reaches the builder in its own calls. After the input loop ends, the final datasets
 * are built. Then one of three things happens: the datasets are closed on serial-mode row errors,
 * only heap figures are recorded for MEMS relation import, or one PutTempDataToOutQueueTask is
 * submitted per dataset. A failure at any stage is logged, written to the import error log and
 * interrupts the main thread.
 */
package kd.opmc.epa.business.domain.indicator.imp.worker;

import com.google.common.collect.Maps;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.opmc.epa.business.domain.indicator.imp.IndImportStart;
import kd.opmc.epa.business.domain.indicator.imp.algo.AlgoManager;
import kd.opmc.epa.business.domain.indicator.imp.constant.MCConfigConstant;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportBillData;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportContext;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportQueue;
import kd.opmc.epa.business.domain.indicator.imp.log.ImportRowErrorLog;
import kd.opmc.epa.business.domain.indicator.imp.task.PutTempDataToOutQueueTask;
import kd.opmc.epa.business.domain.indicator.imp.util.MethodUtil;

/**
 * 指标数据导入临时表dispatcher
 *
 */
public class IndTempStoreDispatcher extends IndImportWorker {
    private static Log log = LogFactory.getLog(IndTempStoreDispatcher.class);

    /**
     * Static, so every dispatcher in the JVM shares it; call sets it back to false after a run
     * that reaches the end of the method.
     */
    public static volatile boolean hasExtentColum = false;

    /**
     * key=sheetName value=queue
     */
    protected Map<String, ImportQueue<ImportBillData>> groupImportBillData = Maps.newHashMapWithExpectedSize(6);
    /**
     * One manager per dispatcher; it collects builders from every batch until buildDataSet is
     * called after the loop.
     */
    private AlgoManager algoManager;
    /**
     * Maps each form id to its entry property names, each followed by a comma (for example
     * "entryA,entryB,"). It stays null until call runs initEntityEntryFields.
     */
    private Map<String, String> entityEntryFields;
    /**
     * Nothing in this class writes to it; other code reaches it through the getter.
     */
    private Map<String, Set<Integer>> validatefailedBillDatasForMEMS = Maps.newHashMapWithExpectedSize(6);

    public IndTempStoreDispatcher(IndImportStart importStart) {
        // The worker's thread limit comes from MCConfigConstant.getWorkerMaxThread.
        super(IndTempStoreDispatcher.class.getSimpleName(), importStart, importStart.getTempStoreQueue(),
                importStart.getWaitInStoreQueue(), MCConfigConstant.getWorkerMaxThread());
        this.algoManager = new AlgoManager(importStart);
    }

    public AlgoManager getAlgoManager() {
        return algoManager;
    }

    public Map<String, String> getEntityEntryFields() {
        return entityEntryFields;
    }

    public Map<String, Set<Integer>> getValidatefailedBillDatasForMEMS() {
        return validatefailedBillDatasForMEMS;
    }


    /**
     * 创建datasetBuilder入口，以及最终输出dataset由此开始，并监视任务执行情况
     */
    @Override
    public Object call() {
        long start = System.currentTimeMillis();
        MethodUtil.syncRequestTraceId(importStart.getImportContext().getRc());
        log.info(name + "_started.");
        ImportContext importContext = importStart.getImportContext();
        try {
            // A failure here interrupts the main thread but does not skip the loop;
            // entityEntryFields may then stay null or be only partly filled.
            initEntityEntryFields();
        } catch (Throwable e) {
            log.error(e);
            importStart.writeErrorLog(e);
            super.interruptMainThread();
        }
        while (!importStart.isStoped() && !isEnd) {
            try {
                List<ImportBillData> tempBilldatas = super.getBatchData(3000);
                log.info(name + "_receivedTempBilldatas.count=" + tempBilldatas.size());
                List<String> effectSheetNames = importStart.getImportContext().getEffectSheetNames();
                // Per-sheet grouping applies only with two or more effective sheets. Otherwise the
                // whole batch goes to the builder at once, and an empty batch is skipped.
                if (CollectionUtils.isNotEmpty(effectSheetNames) && effectSheetNames.size() > 1) {
                    groupImportBillData(tempBilldatas);
                    Iterator<Map.Entry<String, ImportQueue<ImportBillData>>> iterator = groupImportBillData.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, ImportQueue<ImportBillData>> next = iterator.next();
                        ImportQueue<ImportBillData> dataQueue = next.getValue();
                        // Each sheet queue is drained after every batch, so no rows stay buffered
                        // between batches.
                        submitTask(dataQueue);
                    }
                } else if (tempBilldatas.size() > 0) {
                    algoManager.createDataSetBuilder(tempBilldatas);
                    this.getAlgoManager().save(tempBilldatas);
                }
            } catch (Throwable e) {
                log.error(e);
                importStart.writeErrorLog(e);
                super.interruptMainThread();
            }
        }


        try {
            printGroupImportBillData();
            long start2 = System.currentTimeMillis();

            // Runs once, after the input loop has ended, so it covers every saved batch.
            algoManager.buildDataSet();

            importStart.getMonitor().addExpenseStatistics("buildDataSet", System.currentTimeMillis() - start2, true);
            log.info("algoManager.buildDataSet_finished.");
            if (importStart.isStoped()) {
                return null;
            }

            ConcurrentHashMap<String, ConcurrentHashMap<Integer, ImportRowErrorLog>> rowErrors = importContext.getImportLog().getRowErrors();
            // In serial mode, any row error stops the pipeline here: the datasets are closed and
            // no output tasks are submitted.
            if (!rowErrors.isEmpty() && importContext.isSerialModel()) {
                //dataSetMap为空，并不会导致空指针
                algoManager.getDataSetMap().values().forEach(dataSet -> {
                    dataSet.close();
                });
                super.end();
                // The flag is set under the lock before notifyAll, so a thread that checks
                // syncLockNotified while waiting on syncLock can tell the signal has arrived.
                synchronized (importStart.syncLock) {
                    importStart.syncLockNotified = true;
                    importStart.syncLock.notifyAll();
                }
                return null;
            }
            if (importStart.isStoped()) {
                return null;
            }
            if (importContext.isNeedRelationInStoreForMEMS()) {

                MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();
                MemoryUsage heapMemoryUsage = memoryMXBean.getHeapMemoryUsage();
                // Free heap is max minus used, in MB; for example, a max of 4096 MB and 1024 MB
                // used gives 3072. The same value is stored as both the start mark and the end
                // mark.
                long freeMemorySize = (heapMemoryUsage.getMax() - heapMemoryUsage.getUsed()) / 1024 / 1024;
                importStart.getMonitor().getImportTrace().getMems().put("relateTempData_start_HMF", freeMemorySize);
                importStart.getMonitor().getImportTrace().getMems().put("relateTempData_end_HMF", freeMemorySize);

            } else {
                for (Map.Entry<String, DataSet> next : algoManager.getDataSetMap().entrySet()) {
                    // One task per dataset key, each submitted with the worker's timeout handling.
                    super.submitWithTimeOut(new PutTempDataToOutQueueTask(next.getKey(), importStart, this, childThreadMonitor));
                }
            }

        } catch (Throwable e) {
            log.error(e);
            importStart.writeErrorLog(e);
            super.interruptMainThread();
        }
        //重置标识符
        hasExtentColum = false;
        super.end();
        importStart.getMonitor().addExpenseStatistics(getName(), System.currentTimeMillis() - start, true);
        return null;
    }

    /**
     * Drains only as many rows as the queue held when its size was read, so rows added during the
     * drain wait for the next call.
     */
    private void submitTask(ImportQueue<ImportBillData> dataQueue) {
        int size = dataQueue.getQueue().size();
        List<ImportBillData> dataCall = new ArrayList<>(size);
        dataQueue.getQueue().drainTo(dataCall, size);
        if (dataCall.size() == 0) {
            return;
        }
        log.info("submitTask__dataCall.count=" + dataCall.size());
        algoManager.createDataSetBuilder(dataCall);
        this.getAlgoManager().save(dataCall);
    }

    /**
     * A sheet's queue, with a capacity of 3000, is created the first time a row for that sheet
     * appears.
     */
    private void groupImportBillData(List<ImportBillData> importBillDataList){
        for (ImportBillData data : importBillDataList) {
            ImportQueue<ImportBillData> tempdataQueue = groupImportBillData.get(data.getSheetName());
            if (tempdataQueue == null) {
                tempdataQueue = new ImportQueue<ImportBillData>(name+"_groupQueue-".concat(data.getSheetName()), new LinkedBlockingQueue<>(3000), importStart);
                groupImportBillData.put(data.getSheetName(), tempdataQueue);
            }
            boolean result = tempdataQueue.putOnce(data);
            // If putOnce reports failure, the queue is flushed into the builder and the same row
            // is put again; the result of the retry is not checked.
            if (!result) {
                submitTask(tempdataQueue);
                tempdataQueue.putOnce(data);
            }
        }
    }

    /**
     * For each form view, collects the names of its EntryProp properties from the main entity type
     * into one comma-terminated string.
     */
    private void initEntityEntryFields() {
        Map<String, IFormView> formIdEntityFormViewMap = importStart.getImportContext().getFormIdEntityFormViewMap();
        entityEntryFields = Maps.newHashMapWithExpectedSize(formIdEntityFormViewMap.size());
        Iterator<Map.Entry<String, IFormView>> iterator = formIdEntityFormViewMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, IFormView> next = iterator.next();
            StringBuilder builder = new StringBuilder();
            MainEntityType dataEntityType = next.getValue().getModel().getDataEntityType();
            DataEntityPropertyCollection properties = dataEntityType.getProperties();
            properties.forEach(pro -> {
                if (pro instanceof EntryProp) {
                    builder.append(pro.getName()).append(",");
                }
            });
            entityEntryFields.put(next.getKey(), builder.toString());
        }
    }

    /**
     * Logs the rows still queued per sheet, which shows whether anything was left undrained before
     * the datasets are built.
     */
    private void printGroupImportBillData() {
        if (groupImportBillData != null && groupImportBillData.size() > 0) {
            StringBuilder builder = new StringBuilder("groupImportBillData_queue_size,");
            groupImportBillData.values().forEach(queue -> {
                builder.append(queue.getName()).append("=").append(queue.getQueue().size()).append(",");
            });
            log.info(builder.toString());
        }
    }

}
