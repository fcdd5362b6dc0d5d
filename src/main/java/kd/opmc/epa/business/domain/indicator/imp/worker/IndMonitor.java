/*
 * Gathers statistics for one import and samples the state of its pipeline. While the import runs,
 * call() wakes every 2 s and records three queue sizes, suggester values and busy-child counts of
 * known workers, and CPU and memory. It records base-data sizes at most every 30 s, and when the
 * config allows it logs a JSON snapshot at most every 60 s. Other workers feed counters through
 * the add methods at any time; each counter family has its own lock, while sampling takes none.
 * Once the import stops, a second loop watches the other workers and, after 10 minutes, ends those
 * still alive and records their names.
 */
package kd.opmc.epa.business.domain.indicator.imp.worker;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.opmc.epa.business.domain.indicator.imp.BaseDataContainer;
import kd.opmc.epa.business.domain.indicator.imp.DataFlowSuggester;
import kd.opmc.epa.business.domain.indicator.imp.IndImportStart;
import kd.opmc.epa.business.domain.indicator.imp.ValidateDataFlowSuggester;
import kd.opmc.epa.business.domain.indicator.imp.constant.MCConfigConstant;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportBillData;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportQueue;
import kd.opmc.epa.business.domain.indicator.imp.log.ImportPerformance;
import kd.opmc.epa.business.domain.indicator.imp.log.ImportSampling;
import kd.opmc.epa.business.domain.indicator.imp.log.ImportTrace;
import kd.opmc.epa.business.domain.indicator.imp.util.MethodUtil;
import kd.opmc.epa.business.domain.indicator.imp.validators.IndDataValidateManager;

/**
 * 监控
 */
public class IndMonitor extends IndImportWorker {
    private static Log log = LogFactory.getLog(IndMonitor.class);
    /**
     * This timestamp gates the 60 s log print. It is reset only when the log is printed.
     */
    private long lastRunTimeStap = System.currentTimeMillis();
    /**
     * Starts at construction, so the first base-data sample comes only after more than 30 s.
     */
    private long lastBaseDataSampleTime = System.currentTimeMillis();
    /**
     * One lock per counter family, so updates to different maps never wait on each other;
     * otherLock guards both writers of the trace's other map.
     */
    private ReentrantLock expenseLock = new ReentrantLock();
    private ReentrantLock queueLock = new ReentrantLock();
    private ReentrantLock cacheLock = new ReentrantLock();
    private ReentrantLock otherLock = new ReentrantLock();
    private ReentrantLock memsLock = new ReentrantLock();
    /**
     * These three holders are what getPerformancelog serializes; the setters let a caller replace
     * them.
     */
    private ImportPerformance importPerformance = new ImportPerformance();
    private ImportSampling importSampling = new ImportSampling();
    private ImportTrace importTrace = new ImportTrace();

    public ImportPerformance getImportPerformance() {
        return importPerformance;
    }

    public void setImportPerformance(ImportPerformance importPerformance) {
        this.importPerformance = importPerformance;
    }

    public ImportSampling getImportSampling() {
        return importSampling;
    }

    public void setImportSampling(ImportSampling importSampling) {
        this.importSampling = importSampling;
    }

    public ImportTrace getImportTrace() {
        return importTrace;
    }

    public void setImportTrace(ImportTrace importTrace) {
        this.importTrace = importTrace;
    }

    /**
     * The queue-less base constructor leaves end() with no semaphore, output queue or pool, so it
     * only sets isEnd and logs.
     */
    public IndMonitor(IndImportStart importStart) {
        super(IndMonitor.class.getSimpleName(), importStart);
    }

    @Override
    public Object call() throws Exception {
        MethodUtil.syncRequestTraceId(importStart.getImportContext().getRc());
        log.info(this.name + "_started.");
        while (!importStart.isStoped() && !isEnd) {
            try {

                // Sleeping first puts the first sample 2 s after start and spaces passes by 2 s
                // plus the sampling work.
                TimeUnit.MILLISECONDS.sleep(2000L);

                // Each queue size goes under that queue's own name, adding one entry per pass to
                // its series.
                ImportQueue<ImportBillData> paserQueue = importStart.getPaserQueue();
                this.addSamplingData(paserQueue.getName(), paserQueue.getQueue().size());

                ImportQueue<ImportBillData> tempStoreQueue = importStart.getTempStoreQueue();
                this.addSamplingData(tempStoreQueue.getName(), tempStoreQueue.getQueue().size());

                ImportQueue<ImportBillData> bdValidateresultQueue = importStart.getWaitInStoreQueue();
                this.addSamplingData(bdValidateresultQueue.getName(), bdValidateresultQueue.getQueue().size());

                // Workers are looked up by class simple name, and the cast relies on the worker
                // under that key having that class; an absent worker only skips its samples.
                IndImportWorker saveOpWorker = importStart.getWorkers().get(IndSaveOpDispatcher.class.getSimpleName());
                if (saveOpWorker != null) {
                    IndSaveOpDispatcher saveOpDispatcher = (IndSaveOpDispatcher) saveOpWorker;
                    DataFlowSuggester suggester = saveOpDispatcher.getSuggester();
                    this.addSamplingData("suggestBatchSize", suggester.getSuggestBatchSize());
                    this.addSamplingData("suggestThreads", suggester.getSuggestThreads());
                    this.addSamplingData(saveOpDispatcher.getName() + "_workingThreadCount", saveOpDispatcher.getChildThreadMonitor().get());
                }

                IndImportWorker tempStoreWorker = importStart.getWorkers().get(IndTempStoreDispatcher.class.getSimpleName());
                if (tempStoreWorker != null) {
                    IndTempStoreDispatcher tempStoreDispatcher = (IndTempStoreDispatcher) tempStoreWorker;

                    this.addSamplingData(tempStoreDispatcher.getName() + "_workingThreadCount", tempStoreDispatcher.getChildThreadMonitor().get());
                }

                IndImportWorker validateWorker = importStart.getWorkers().get(IndDataValidateManager.class.getSimpleName());
                if (validateWorker != null) {
                    IndDataValidateManager dataValidateManager = (IndDataValidateManager) validateWorker;
                    ValidateDataFlowSuggester suggester = dataValidateManager.getSuggester();
                    this.addSamplingData("Validator_suggestThreads", suggester.getSuggestThreads());
                    this.addSamplingData(dataValidateManager.getName() + "_workingThreadCount", dataValidateManager.getChildThreadMonitor().get());
                }

                BaseDataContainer baseDataContainer = importStart.getImportContext().getBaseDataContainer();
                // 1000 * 30 means 30 s since the last basedata sampling.
                if (baseDataContainer != null && System.currentTimeMillis() - lastBaseDataSampleTime > 1000 * 30) {
                    // Example: with 2 s passes and the timer set at construction, samples fall
                    // near 32 s, 64 s and so on, about every 16th pass.
                    lastBaseDataSampleTime = System.currentTimeMillis();
                    Map<Object, DynamicObject> existsEntityDyMap = baseDataContainer.getExistsEntityDyMap();

                    this.addSamplingData("basedataIdTableCount", baseDataContainer.getBasedataIdTable().values().size());
                    this.addSamplingData("basedataTableCount", baseDataContainer.getBasedataTable().values().size());
                    this.addSamplingData("existsEntityDyMapCount", existsEntityDyMap.size());
                }

                // A key missing from the returned map yields null, which addSamplingData ignores,
                // so that pass records nothing for it.
                Map<String, String> samplingCpuMem = MethodUtil.samplingCpuMem();
                this.addSamplingData("memory", samplingCpuMem.get("memory"));
                this.addSamplingData("cpu", samplingCpuMem.get("cpu"));

                // The config value must be the exact string true; with 2 s passes the snapshot is
                // logged near every 62 s, about every 31st pass.
                if ("true".equals(MCConfigConstant.isPrintMonitorLog()) && System.currentTimeMillis() - lastRunTimeStap > 1000 * 60) {
                    log.info("Performancelog->{}", getPerformancelog());
                    lastRunTimeStap = System.currentTimeMillis();
                }
            } catch (Throwable e) {
                log.error(e);
                importStart.writeErrorLog(e);
            }
        }

        // Reached once the import stops or isEnd is set; if isEnd was already set, the loop below
        // is skipped and end() runs directly.
        log.info(this.name + "_timeOut_started.");
        //同时检测所有线程结束
        Date start = new Date();

        // Ends only when isEnd is set, by setEnd from another caller or by the 10-minute branch,
        // or when this thread is interrupted; an empty alive list alone does not end it.
        while (!isEnd) {
            List<IndImportWorker> alives = new LinkedList<>();
            try {
                TimeUnit.MILLISECONDS.sleep(2000L);
                Map<String, IndImportWorker> workers = importStart.getWorkers();
                workers.values().forEach(worker -> {
                    // The monitor leaves itself out by name, ignoring case; the list is rebuilt
                    // each pass, so it holds only workers still running at the last check.
                    if (!worker.isEnd() && !this.name.equalsIgnoreCase(worker.getName())) {
                        alives.add(worker);
                    }
                });

                // 600000 ms is 10 minutes, counted from the start of this loop, not of the import.
                if (System.currentTimeMillis() - start.getTime() > 600000L) {
                    alives.forEach(worker -> {
                        worker.setEnd(true);
                        try {
                            // A failure to shut one pool down is logged and the other workers are
                            // still handled.
                            MethodUtil.shutdownNowThreadPool(worker.getPool());
                        } catch (Throwable e) {
                            log.error(e);
                        }


                    });
                    List<String> names = alives.stream().map(de -> de.getName()).collect(Collectors.toList());
                    // Storing the names in the trace puts them into the next performance log.
                    importTrace.getOther().put("timeOutWorkers", names);
                    isEnd = true;
                }
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the loop left; end() below still runs.
                Thread.currentThread().interrupt();
                break;
            } catch (Throwable e) {
                log.error(e);
            }

        }
        this.end();
        return null;
    }


    /**
     * Reads through importStart.getMonitor() rather than this object, serializing that monitor's
     * holders as JSON under performance, trace and sampling.
     */
    public String getPerformancelog() {
        Map<String, Object> jsonMap = Maps.newHashMapWithExpectedSize(3);
        jsonMap.put("performance", importStart.getMonitor().getImportPerformance());
        jsonMap.put("trace", importStart.getMonitor().getImportTrace());
        jsonMap.put("sampling", importStart.getMonitor().getImportSampling());
        return JSONObject.toJSONString(jsonMap);
    }

    public void addExpenseStatistics(Class obj, Long value, boolean isSingle) {
        String simpleName = obj.getSimpleName();
        addExpenseStatistics(simpleName, value, isSingle);
    }

    /**
     * Math.toIntExact throws ArithmeticException when the value or the new total exceeds the int
     * range. With isSingle true only the total changes, so computeAverageExpense later skips the
     * key. Example: 100, 300 and 200 with isSingle false give total 600, max 300, count 3, average
     * 200. The early return still unlocks through finally.
     */
    public void addExpenseStatistics(String key, Long value, boolean isSingle) {
        if (StringUtils.isEmpty(key) || value == null) {
            return;
        }
        try {
            expenseLock.lock();
            Map<String, Integer> totalExpense = importPerformance.getTotalExpense();
            Integer oldValue = totalExpense.get(key);
            if (ObjectUtils.isEmpty(oldValue)) {
                totalExpense.put(key, Math.toIntExact(value));
            } else {
                totalExpense.put(key, Math.toIntExact(oldValue + value));
            }
            if (isSingle) {
                return;
            }
            addMaxExpense(key, value);
            addTotalExcuteCount(key);
        } finally {
            expenseLock.unlock();
        }
    }

    /**
     * Sums value per key. total is the queue size after an offer, or -1 for a timed-out one, and
     * null skips the maximum. IndImportWorker passes 1 with the size on success, 0 with -1 on
     * timeout, and 1 with null for a timeout count.
     */
    public void addQueueStatistics(String key, Integer value, Integer total) {
        if (StringUtils.isEmpty(key) || value == null) {
            return;
        }
        try {
            queueLock.lock();
            Map<String, Integer> totalQueueCount = importPerformance.getTotalQueueCount();
            Integer oldValue = totalQueueCount.get(key);
            if (ObjectUtils.isEmpty(oldValue)) {
                totalQueueCount.put(key, value);
            } else {
                totalQueueCount.put(key, oldValue + value);
            }
            if (total != null) {
                addMaxQueueCount(key, total);
            }
        } finally {
            queueLock.unlock();
        }

    }

    /**
     * Plain per-key sum into the cached-count map, guarded by cacheLock only.
     */
    public void addTotalCachedCount(String key, Integer value) {
        if (StringUtils.isEmpty(key) || value == null) {
            return;
        }
        try {
            cacheLock.lock();
            Map<String, Integer> totalCachedCount = importPerformance.getTotalCachedCount();
            Integer oldValue = totalCachedCount.get(key);
            if (ObjectUtils.isEmpty(oldValue)) {
                totalCachedCount.put(key, value);
            } else {
                totalCachedCount.put(key, oldValue + value);
            }
        } finally {
            cacheLock.unlock();
        }

    }

    /**
     * Stored values are cast to Integer, so a key here must not also hold a list, as
     * addOtherListData or the timeOutWorkers entry store; such a key throws ClassCastException.
     */
    public void addOtherTotalCount(String key, Integer value) {
        if (StringUtils.isEmpty(key) || value == null) {
            return;
        }
        try {
            otherLock.lock();
            ConcurrentHashMap<String, Object> other = importTrace.getOther();
            Integer oldValue = (Integer) other.get(key);
            if (ObjectUtils.isEmpty(oldValue)) {
                other.put(key, value);
            } else {
                other.put(key, oldValue + value);
            }
        } finally {
            otherLock.unlock();
        }

    }

    /**
     * Same summing as addOtherTotalCount, but into the trace's mems map under its own lock.
     */
    public void addMEMSTotalCount(String key, Integer value) {
        if (StringUtils.isEmpty(key) || value == null) {
            return;
        }
        try {
            memsLock.lock();
            ConcurrentHashMap<String, Object> other = importTrace.getMems();
            Integer oldValue = (Integer) other.get(key);
            if (ObjectUtils.isEmpty(oldValue)) {
                other.put(key, value);
            } else {
                other.put(key, oldValue + value);
            }
        } finally {
            memsLock.unlock();
        }

    }

    /**
     * Appends to a list made on the key's first use; otherLock is taken because the same map is
     * written by addOtherTotalCount.
     */
    public void addOtherListData(String key, Object value) {
        if (StringUtils.isEmpty(key) || value == null) {
            return;
        }
        try {
            otherLock.lock();
            ConcurrentHashMap<String, Object> other = importTrace.getOther();
            List<Object> logs = (List<Object>) other.computeIfAbsent(key, val -> new LinkedList<>());
            logs.add(value);
        } finally {
            otherLock.unlock();
        }
    }

    /**
     * No lock is taken and every value is kept, so each key's series grows by one entry per call
     * for the whole import.
     */
    public void addSamplingData(String key, Object value) {
        if (StringUtils.isEmpty(key) || value == null) {
            return;
        }
        Map<String, List<Object>> sampling = importSampling.getSampling();
        List<Object> logs = sampling.computeIfAbsent(key, val -> new LinkedList<>());
        logs.add(value);
    }

    /**
     * Integer division per key: a total of 1000 over 3 runs gives 333. Keys without an execute
     * count, as only isSingle calls leave, get no average.
     */
    public synchronized void computeAverageExpense() {
        Iterator<Map.Entry<String, Integer>> iterator = importPerformance.getTotalExpense().entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Integer> next = iterator.next();
            Integer count = importPerformance.getTotalExcuteCount().get(next.getKey());
            if (ObjectUtils.isEmpty(count)) {
                continue;
            }
            int avg = next.getValue() / count;
            importPerformance.getAverageExpense().put(next.getKey(), avg);
        }
    }

    /**
     * -1 always overwrites the stored value, but any later non-negative value replaces it again
     * because it is larger.
     */
    private void addMaxExpense(String key, Long value) {
        Map<String, Integer> maxExpense = importPerformance.getMaxExpense();
        Integer oldValue = maxExpense.get(key);
        if (ObjectUtils.isEmpty(oldValue) || value.equals(-1L)) {
            maxExpense.put(key, Math.toIntExact(value));
        } else {
            if (value > oldValue) {
                maxExpense.put(key, Math.toIntExact(value));
            }
        }
    }

    /**
     * Starts at 1 on a key's first timed call; it runs only from addExpenseStatistics with
     * expenseLock held.
     */
    private void addTotalExcuteCount(String key) {
        Map<String, Integer> totalExcuteCount = importPerformance.getTotalExcuteCount();
        Integer count = totalExcuteCount.get(key);

        if (ObjectUtils.isEmpty(count)) {
            totalExcuteCount.put(key, 1);
        } else {
            totalExcuteCount.put(key, ++count);
        }
    }

    /**
     * A -1 overwrites any stored maximum and then sticks. Example: sizes 5 then 8 store 8; a
     * timeout stores -1; a later 20 leaves -1, so -1 marks a queue found full at least once.
     */
    private void addMaxQueueCount(String key, Integer value) {
        Map<String, Integer> maxQueueCount = importPerformance.getMaxQueueCount();
        Integer oldValue = maxQueueCount.get(key);
        if (ObjectUtils.isEmpty(oldValue) || value.equals(-1)) {
            maxQueueCount.put(key, value);
        } else {
            if (!oldValue.equals(-1)) {
                if (value > oldValue) {
                    maxQueueCount.put(key, value);
                }
            }
        }
    }
}
