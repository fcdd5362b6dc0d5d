/*
 * Runs one batch of imported rows through a bulk operation, named by the "submitOP" extension
 * option, on a worker thread. The constructor increments the shared dataCanStopFlag, and call()
 * decrements it once. call() increments childThreadMonitor, finds the stored entity object for
 * each row's primary key, and builds a per-key row-index map used for error logging. It then
 * invokes the operation once, or once per createorg.id group when base data control applies for
 * the form. The finally block always decrements childThreadMonitor and releases one dispatcher
 * semaphore permit.
 */
package kd.opmc.epa.business.domain.indicator.imp.task;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.CachedLoadReferenceObjectManager;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.hr.hbp.business.service.entity.operate.imp.HRMPOperationServiceImpl;
import kd.opmc.epa.business.domain.indicator.imp.IndImportStart;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportBillData;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportContext;
import kd.opmc.epa.business.domain.indicator.imp.helper.ImportServiceHelper;
import kd.opmc.epa.business.domain.indicator.imp.log.ImportRowErrorLog;
import kd.opmc.epa.business.domain.indicator.imp.util.ImportUtil;
import kd.opmc.epa.business.domain.indicator.imp.util.MethodUtil;
import kd.opmc.epa.business.domain.indicator.imp.worker.IndSaveOpDispatcher;

public class CallDeleteOperationTask implements Callable<Object> {

	private static Log log = LogFactory.getLog(CallDeleteOperationTask.class);

	private IndImportStart importStart;

	/**
	 * Rows of this batch; the constructor reads the first element, so the list must not be empty.
	 */
	private List<ImportBillData> tempBilldatas;

	private String sheetName;

	/*---------------------------row日志记录准备-----------------------------------*/
	private Map<Object, Map<String, Object>> idMapRowIndex;

	/**
	 * Count of tasks currently inside call(): incremented on entry and decremented in the finally
	 * block.
	 */
	private AtomicInteger childThreadMonitor;

	/**
	 * Shared counter raised when a task is created and lowered once per task, on the empty path,
	 * just before the last operation call, or in the catch block.
	 */
	private AtomicInteger dataCanStopFlag;

	private String formId;

	private IndSaveOpDispatcher dispatcher;

	/**
	 * Guards against adding this batch's size to the finished count twice, once in callOp and
	 * again in the catch block.
	 */
	private boolean finishedCounted;


	public CallDeleteOperationTask(List<ImportBillData> tempBilldatas, IndImportStart importStart, String formId, IndSaveOpDispatcher dispatcher, AtomicInteger childThreadMonitor, AtomicInteger dataCanStopFlag) {
		this.childThreadMonitor = childThreadMonitor;
		this.dataCanStopFlag = dataCanStopFlag;
		//子任务创建时计数+1，任务处理结束时再-1
		this.dataCanStopFlag.getAndIncrement();
		this.tempBilldatas = tempBilldatas;
		this.importStart = importStart;
		// Every row's operation-result errors are logged under this first row's sheet name.
		this.sheetName = tempBilldatas.get(0).getSheetName();
		this.formId = formId;
		this.dispatcher = dispatcher;
	}


	@Override
	public Object call() {
		this.childThreadMonitor.getAndIncrement();
		long start = System.currentTimeMillis();
		MethodUtil.syncRequestTraceId(importStart.getImportContext().getRc());
		log.info(CallDeleteOperationTask.class.getSimpleName() + "_started.");
		CachedLoadReferenceObjectManager.disableRefBasedataCache(true);
		ImportContext importContext = importStart.getImportContext();
		boolean stopReleased = false;
		try {
			dispatcher.getImportStart().getMonitor().addOtherListData(CallDeleteOperationTask.class.getSimpleName() + "_received", tempBilldatas.size());
			DynamicObject blankDynamicObject = (DynamicObject) dispatcher.getEntityBlankDynamicObject().get(formId);
			log.info("before_getDynamicObjects_count=" + tempBilldatas.size());
			DynamicObject[] dynamicObjects = getDynamicObjects();
			log.info("after_getDynamicObjects_count=" + dynamicObjects.length);
			// Built before the empty check; callOp needs it to map failed primary keys back to
			// sheet rows.
			idMapRowIndex = initIdMapRowIndex(tempBilldatas, blankDynamicObject.getDynamicObjectType().getProperties());
			// With nothing to operate on, the whole batch is still counted as finished and the
			// counter released; the finally block still runs.
			if (dynamicObjects == null || dynamicObjects.length == 0) {
				log.warn("getDynamicObjects_failed.count=" + tempBilldatas.size());
				importContext.addFinishedBillCount(tempBilldatas.size());
				dataCanStopFlag.getAndDecrement();
				return null;
			}
			if (ImportServiceHelper.isBuBaseData(formId)) {
				ImportServiceHelper.setUseOrgFieldValue(dynamicObjects);
			}
			OperateOption operateOption = importContext.getOpParam();
			// Under base data control, each createorg.id group gets its own call with "createOrg"
			// set on the shared option; e.g. three objects for org A and two for org B give two
			// calls.
			if (BaseDataServiceHelper.checkBaseDataCtrl(formId)) {
				// 按组织分组
				Map<String, List<DynamicObject>> map = groupByCreateOrg(dynamicObjects);
				Iterator<Map.Entry<String, List<DynamicObject>>> iterator = map.entrySet().iterator();
				int index = 1;
				while (iterator.hasNext()) {
					Map.Entry<String, List<DynamicObject>> next = iterator.next();
					DynamicObject[] subDys = next.getValue().toArray(new DynamicObject[] {});
					operateOption.setVariableValue("createOrg", next.getKey());
					// 处理最后一组之前计数-1
					if (index >= map.size()) {
						dataCanStopFlag.getAndDecrement();
						stopReleased = true;
					}
					index++;
					callOp(subDys, operateOption);
				}
			} else {
				dataCanStopFlag.getAndDecrement();
				stopReleased = true;
				callOp(dynamicObjects, operateOption);
			}
		} catch (Throwable e) {
			if (!finishedCounted) {
				importStart.getImportContext().addFinishedBillCount(tempBilldatas.size());
				finishedCounted = true;
			}
			log.error(CallDeleteOperationTask.class.getSimpleName() + "_exception.", e);
			importStart.writeErrorLog(e);
			ImportUtil.writeExceptionRowLog(tempBilldatas, importStart, e);
			if (!stopReleased) {
				dataCanStopFlag.getAndDecrement();
			}
		} finally {
			long end = System.currentTimeMillis() - start;
			importStart.getMonitor().addExpenseStatistics(CallDeleteOperationTask.class.getSimpleName(), Long.valueOf(end), false);
			childThreadMonitor.getAndDecrement();
			// Released on every path, so the dispatcher regains the permit even after a failure.
			dispatcher.getChildThreadSemaphore().release();
		}
		return null;

	}

	private void callOp(DynamicObject[] dys, OperateOption operateOption) {
		ImportContext importContext = importStart.getImportContext();
		String submitOP = (String) importStart.getImportContext().getExtOption().get("submitOP");
		long start = System.currentTimeMillis();
		String extParam = (String) importContext.getExtOption().get("extParam");
		HRMPOperationServiceImpl im = new HRMPOperationServiceImpl(formId);
		log.info("localInvokeOperation_dys.size=" + dys.length);
		operateOption.setVariableValue("extParam", extParam);
		// A stopped import skips the call entirely, so neither the success nor the finished count
		// is updated for these objects.
		if (importStart.isStoped()) {
			return;
		}
		OperationResult result = im.localInvokeOperation(submitOP, dys, operateOption);
		long spense = System.currentTimeMillis() - start;
		dispatcher.getSuggester().addExpenseTimes(spense);
		importStart.getMonitor().addExpenseStatistics("callDeleteOp", Long.valueOf(spense), false);
		// Only primary keys reported as successful count as successes; failures are written to the
		// row log below.
		importContext.addSuccessedBillCount(result.getSuccessPkIds().size());
		// With several org groups, the first group's call counts the entire batch as finished, and
		// later groups add nothing.
		if (!finishedCounted) {
			importStart.getImportContext().addFinishedBillCount(tempBilldatas.size());
			finishedCounted = true;
		}
		if (!result.isSuccess()) {
			ImportUtil.writeOperationResultLog(result, idMapRowIndex, dys, importStart, sheetName);
		}
	}


	/**
	 * 初始化行号日志记录器
	 */
	private Map<Object, Map<String, Object>> initIdMapRowIndex(List<ImportBillData> tempBilldatas, DataEntityPropertyCollection properties) {
		// Keys each row's primary key to the entry row-index map that ImportUtil derives from its
		// start and end index and its main-entity JSON.
		Map<Object, Map<String, Object>> map = Maps.newHashMapWithExpectedSize(tempBilldatas.size());
		for (int i = 0; i < tempBilldatas.size(); i++) {
			ImportBillData data = tempBilldatas.get(i);
			JSONObject obj = (JSONObject) data.getData().get(data.getMainEntityId());
			Map<String, Object> childMap = ImportUtil.getEntryRowIndex(data.getStartIndex(), data.getEndIndex(), obj, properties);
			map.put(data.getPkId(), childMap);
		}
		return map;
	}


	/**
	 * Returns only the rows whose object was found; each row without one gets a row error and is
	 * dropped.
	 */
	private DynamicObject[] getDynamicObjects() {
		List<DynamicObject> billObjs = new ArrayList<>(tempBilldatas.size());
		Map<Object, DynamicObject> map = null;
		// Serial mode loads objects by the batch's ids. Otherwise the shared container's
		// existing-entity map is read, and matched entries are removed from that shared map.
		if (this.importStart.getImportContext().isSerialModel()) {
			map = Maps.newHashMapWithExpectedSize(tempBilldatas.size());
			List<Object> ids = tempBilldatas.stream().map(de -> de.getPkId()).collect(Collectors.toList());
			DynamicObject[] dynamicObjects = ImportServiceHelper.loadDynamicObjects(ids, tempBilldatas.get(0).getMainEntityId());
			for (DynamicObject oldBill : dynamicObjects) {
				map.put((Long) oldBill.getPkValue(), oldBill);
			}
		} else {
			map = this.importStart.getImportContext().getBaseDataContainer().getExistsEntityDyMap();
		}
		for (ImportBillData data : tempBilldatas) {
			DynamicObject oldBill = map.get(data.getPkId());
			if (oldBill != null) {
				billObjs.add(oldBill);
				// Removing the match means a duplicate key in the batch fails the lookup: keys [1,
				// 2, 2] return two objects and log one row error.
				map.remove(data.getPkId());
			} else {
				ImportRowErrorLog errResult = new ImportRowErrorLog(data.getSheetName(), data.getStartIndex(), data.getEndIndex(), "can not find dynamicObject from cache", importStart.getImportContext().getImportLog());
				this.importStart.writeRowErrorLog(errResult);
			}
		}
		return billObjs.toArray(new DynamicObject[billObjs.size()]);
	}


	/**
	 * groupingBy returns a map with no defined group order, and it throws on a null createorg.id;
	 * that exception lands in call()'s catch block.
	 */
	private Map<String, List<DynamicObject>> groupByCreateOrg(DynamicObject[] dynamicObjects) {
		Map<String, List<DynamicObject>> map = Arrays.asList(dynamicObjects).stream().collect(Collectors.groupingBy(item -> item.getString("createorg.id"), Collectors.toList()));
		return map;
	}

}
