/*
 * Parses the uploaded indicator Excel file as one import worker thread. It first passes through a
 * one-permit semaphore gate, which is exposed through its getter. It then streams an .xlsx file
 * through ExcelReader with an ExcelImportSheetHandler bound to this worker, and stores the
 * handler's merged-cell list on the shared ImportContext. The handler can reach this worker's
 * entry-field map and per-sheet sample lists through the getters. On success the worker marks
 * itself ended; on any throwable it logs, records the error and interrupts the main thread, then
 * reports elapsed time to the monitor.
 */
package kd.opmc.epa.business.domain.indicator.imp.worker;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.opmc.epa.business.domain.indicator.imp.ExcelImportSheetHandler;
import kd.opmc.epa.business.domain.indicator.imp.ExcelReader;
import kd.opmc.epa.business.domain.indicator.imp.IndImportStart;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportBillData;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportContext;
import kd.opmc.epa.business.domain.indicator.imp.util.MethodUtil;

/**
 * 指标Excel解析线程
 */
public class IndParser extends IndImportWorker {

	private static final Log LOGGER = LogFactory.getLog(IndParser.class);

	/**
	 * 文件下载信号量
	 */
	private Semaphore fileDownloadSemaphore = new Semaphore(1);

	/**
	 * 分录实体标识
	 */
	private Map<String, String> entityEntryFields;

	/**
	 * [Sheet索引 -> 取样数据集合] 映射
	 */
	private Map<String, List<ImportBillData>> sheetDataSamplingMap = new HashMap<>(6);

	/**
	 * 指标Excel解析线程
	 * 
	 * @param importStart
	 */
	public IndParser(IndImportStart importStart) {
		// The simple class name given here is the same string IndProgresser passes to getWorkers()
		// to find this parser and check whether it has ended.
		super(IndParser.class.getSimpleName(), importStart, null, importStart.getPaserQueue(), 0);
	}

	public Semaphore getFileDownloadSemaphore() {
		return fileDownloadSemaphore;
	}

	public Map<String, String> getEntityEntryFields() {
		return entityEntryFields;
	}

	public Map<String, List<ImportBillData>> getSheetDataSamplingMap() {
		return sheetDataSamplingMap;
	}

	public void setSheetDataSamplingMap(Map<String, List<ImportBillData>> sheetDataSamplingMap) {
		this.sheetDataSamplingMap = sheetDataSamplingMap;
	}

	@Override
	public Object call() throws Exception {

		long start = System.currentTimeMillis();

		// Copies the request context's trace id onto this worker thread before any logging
		// happens.
		MethodUtil.syncRequestTraceId(importStart.getImportContext().getRc());

		LOGGER.info("Parser_started.");

		try {
			resolveExcel();
			// Marks this worker ended; until then IndProgresser keeps substituting its estimated
			// total bill count.
			super.end();
		} catch (Throwable exception) {
			LOGGER.error("Parser-call() error:", exception);
			importStart.writeErrorLog(exception);
			// The error path skips end(), so the worker is not marked finished.
			super.interruptMainThread();
		}

		// Elapsed milliseconds, e.g. start 1000 and now 4500 gives 3500.
		importStart.getMonitor().addExpenseStatistics(getName(), (System.currentTimeMillis() - start), true);
		return null;
	}

	/**
	 * 解析Excel线程
	 * 
	 * @throws Exception
	 */
	protected void resolveExcel() throws Exception {

		ImportContext importContext = importStart.getImportContext();

		// 保证文件下载成功
		fileDownloadSemaphore.acquire();
		// Released immediately so the permit stays available to later acquirers.
		fileDownloadSemaphore.release();

		File file = new File(importContext.getFileLocalPath());

		// Only .xlsx is read here; for any other file type nothing is parsed and the merge-cell
		// list is left untouched.
		if (importContext.getFileType().equalsIgnoreCase(".xlsx")) {

			// 2007及以上版本
			ExcelImportSheetHandler excelImportSheetHandler = new ExcelImportSheetHandler(this);

			// 读取Excel
			new ExcelReader(importStart).read(file, excelImportSheetHandler, false);

			// 获取合并单元格数据的集合
			importContext.setMergeCellList(excelImportSheetHandler.getMergeCellList());
		}
	}
}
