/*
 * Estimates how much memory the bills of one sheet will take, from a small sample of already
 * parsed bills. call() looks up the sheet's total row count, derives an average bill size and an
 * estimated bill count, and stores them in the ImportContext's sheet size map under the sheet name
 * and in the monitor trace. Errors are logged and recorded in the import error log rather than
 * rethrown. The static canTriggerBillDataSizeAssess decides whether a file is large enough for the
 * estimate to run.
 */
package kd.opmc.epa.business.domain.indicator.imp.task;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.opmc.epa.business.domain.indicator.imp.IndImportStart;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportBillData;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportContext;
import kd.opmc.epa.business.domain.indicator.imp.util.MethodUtil;
import kd.opmc.epa.business.domain.indicator.imp.worker.IndParser;

/**
 * One instance assesses one sheet and takes its sheet name from the first bill of the sample list.
 */
public class BillDataSizeAssessTask implements Callable<Object> {

	private static Log log = LogFactory.getLog(BillDataSizeAssessTask.class);

	// 大文件阀值2M， 这涉及到桶的大小
	public static final long FILE_SIZE_THRESHOLD = 2 * 1024 * 1024L;
	// 总行数的阀值，涉及到桶的大小
	public static final int TOTAL_ROW_COUNT_THRESHOLD = 10000;
	// 采样数量
	public static final int COLLECT_BILL_DATA_THRESHOLD = 10;
	// 估值信息上下文字段
	public static final String TOTAL_SIZE = "totalSize";
	/**
	 * TOTAL_COUNT is the estimated bill count and PER_SIZE the estimated bytes per bill;
	 * TOTAL_SIZE is their product, in MB.
	 */
	public static final String TOTAL_COUNT = "totalCount";
	public static final String PER_SIZE = "perSize";

	private IndParser parser;
	private List<ImportBillData> tempBilldatas;
	private String sheetName;

	public BillDataSizeAssessTask(IndParser parser, List<ImportBillData> tempBilldatas) {
		this.parser = parser;
		// An empty sample list makes get(0) throw, so the caller must pass at least one bill.
		this.sheetName = tempBilldatas.get(0).getSheetName();
		this.tempBilldatas = tempBilldatas;
	}

	@Override
	public Object call() throws Exception {

		long start = System.currentTimeMillis();
		IndImportStart importStart = parser.getImportStart();
		MethodUtil.syncRequestTraceId(importStart.getImportContext().getRc());
		String name = BillDataSizeAssessTask.class.getSimpleName();
		log.info(name + "_started.");

		try {

			// A sheet missing from the row count map gives null, and unboxing it into
			// assessParse's int parameter throws, which the catch below only logs.
			Integer totalRowCount = (Integer) importStart.getImportContext().getSheetRowCountMap().get(sheetName);

			long start1 = System.currentTimeMillis();
			Map<String, Integer> sizeMap = assessParse(tempBilldatas, totalRowCount);

			long end1 = System.currentTimeMillis() - start1;
			importStart.getMonitor().addExpenseStatistics("assessParse", end1, false);

			// 开始估值，将单据数据大小和数量初始化到大小和数量控制器
			importStart.getImportContext().getSheetDataSizeMap().put(sheetName, sizeMap);
			importStart.getMonitor().getImportTrace().getOther().put("sheetDataSize",
					importStart.getImportContext().getSheetDataSizeMap());

		} catch (Throwable e) {
			log.error(e);
			importStart.writeErrorLog(e);
		}

		long end = System.currentTimeMillis() - start;
		importStart.getMonitor().addExpenseStatistics(name, (end), false);

		return null;
	}

	/*
	 * 大数据解析 输入：单据数据
	 * 
	 * 返回：1、totalSize,2、totalCount,3、perSize
	 * 
	 */
	private Map<String, Integer> assessParse(List<ImportBillData> tempBilldatas, int totalRowCount) {

		Map<String, Integer> reuslt = Maps.newHashMapWithExpectedSize(2);

		// 单据大小
		List<Integer> sizeSamplingList = new ArrayList<>(COLLECT_BILL_DATA_THRESHOLD);
		// 单据行数
		List<Integer> rowCountSamplingList = new ArrayList<>(COLLECT_BILL_DATA_THRESHOLD);

		// Bills are sampled only when there are at most COLLECT_BILL_DATA_THRESHOLD (10) of them.
		if (tempBilldatas.size() <= COLLECT_BILL_DATA_THRESHOLD) {
			tempBilldatas.forEach(data -> {
				// 统计单据大小，因为单据以json构造，所以这里按json字符串长度估算
				sizeSamplingList.add(JSONObject.toJSONString(data).length());

				// 统计单据行数
				int entryRowCount = parseEntryCount(data);
				rowCountSamplingList.add(entryRowCount);
			});
		}

		long size = 0;
		for (Integer item : sizeSamplingList) {
			// 单位byte，为了精度，*2
			size += item * 2;
		}
		// Example: four bills whose JSON is 500 characters each sum to 4000, so size is 1000 bytes
		// per bill.
		size = size / sizeSamplingList.size();

		// 统计单据行数时，为了防止分母为0，先初始化1，分母+1：
		int rowCount = 1, totalCount = 0;
		for (Integer item : rowCountSamplingList) {
			rowCount += item;
		}

		// 取平均行数
		rowCount = rowCount / (sizeSamplingList.size() + 1);

		// 总行数/平均行数
		totalCount = totalRowCount / rowCount;

		// 最大并发体积：byte
		long totalSize = totalCount * size;
		// 单位MB
		int totalSizeMb = (int) (totalSize / 1024 / 1024);

		reuslt.put(TOTAL_SIZE, totalSizeMb);
		reuslt.put(TOTAL_COUNT, totalCount);
		reuslt.put(PER_SIZE, (int) size);

		log.info("assessImportBillDataSize_result:" + JSONObject.toJSONString(reuslt));

		return reuslt;
	}

	private int parseEntryCount(ImportBillData billData) {
		
		// The method returns 1 for every bill, so each sampled bill counts as exactly one entry
		// row.
		ImportContext importContext = this.parser.getImportStart().getImportContext();
		return 1;
	}

	/**
	 * Returns the largest JSONArray size among the entity's fields whose key followed by a comma
	 * occurs in the entry field list; if none is larger, it returns 1. With field list "a,b," and
	 * arrays of 3 and 5 elements under a and b, the result is 5.
	 */
	private int maxEntityRow(JSONObject entity, String entityId) {

		String entityFields = (String) parser.getEntityEntryFields().get(entityId);

		int maxRow = 1;
		Iterator<Map.Entry<String, Object>> entryIterator = entity.entrySet().iterator();
		while (entryIterator.hasNext()) {
			Map.Entry<String, Object> entry = entryIterator.next();
			if (entry.getValue() instanceof JSONArray && entityFields.contains(entry.getKey() + ",")) {
				JSONArray array = (JSONArray) entry.getValue();
				if (array.size() > maxRow) {
					maxRow = array.size();
				}
			}

		}
		return maxRow;
	}
	
	/**
	 * 触发单据体积评估
	 */
	public static boolean canTriggerBillDataSizeAssess(ImportContext importContext) {

		long fileSize = importContext.getFileSize();
		int totalRowCount = importContext.getTotalRowCount();
		
		// Both limits must be reached: a 3 MB file with 9999 rows does not trigger the estimate,
		// while 2,097,152 bytes and 10000 rows do.
		if(fileSize>=FILE_SIZE_THRESHOLD&&totalRowCount>=TOTAL_ROW_COUNT_THRESHOLD) {
			return true;
		}
		
		return false;
	}
}
