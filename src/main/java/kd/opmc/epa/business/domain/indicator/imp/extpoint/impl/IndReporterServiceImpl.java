/*
 * Finishes an indicator import by reporting its failed data. handlerReport makes sure the uploaded
 * workbook is on local disk, downloading it and storing the new path in the import context if
 * needed. It then reads the workbook with a failed-sheet handler bound to the reporter. Whatever
 * happens, it records the elapsed time on the monitor, pushes the error file URLs and serialized
 * error logs to the import task through updateFileUrl, and deletes the local temp file, in that
 * order.
 */
package kd.opmc.epa.business.domain.indicator.imp.extpoint.impl;

import java.io.File;
import java.io.IOException;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hies.api.HRImExptTaskServiceHelper;
import kd.opmc.epa.business.domain.indicator.imp.ExcelImportFailedSheetHandler;
import kd.opmc.epa.business.domain.indicator.imp.ExcelReader;
import kd.opmc.epa.business.domain.indicator.imp.IndImportStart;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportContext;
import kd.opmc.epa.business.domain.indicator.imp.extpoint.IIndReporterService;
import kd.opmc.epa.business.domain.indicator.imp.util.ImportFileUtil;
import kd.opmc.epa.business.domain.indicator.imp.util.MethodUtil;
import kd.opmc.epa.business.domain.indicator.imp.worker.IndReporter;

/**
 * 报告实现
 *
 */
public class IndReporterServiceImpl implements IIndReporterService{
	private static final Log LOGGER = LogFactory.getLog(IndReporterServiceImpl.class);

	@Override
	public boolean handlerReport(IndImportStart importStart, IndReporter reporter) throws IOException {
		long start = System.currentTimeMillis();
		// 获取上下文
		ImportContext importContext = importStart.getImportContext();
		MethodUtil.syncRequestTraceId(importContext.getRc());
		LOGGER.info("Reporter_started.");
		try {
			File file = new File(importContext.getFileLocalPath());
			if(!file.exists()){
				// The local copy can be absent, so it is fetched from the stored file path, and
				// the new local path is saved so the finally block deletes the downloaded copy.
				String localPatch = ImportFileUtil.downloadFile(importContext.getFilePath());
				importContext.setFileLocalPath(localPatch);
				file = new File(localPatch);
			}
			ExcelReader excelReaderForErrorData = new ExcelReader(importStart);
			// 保存错误数据
			excelReaderForErrorData.readByWayType(file, new ExcelImportFailedSheetHandler(reporter), "fail", true);
			LOGGER.info("Reporter_end.");
		}catch (Throwable exception) {
			LOGGER.error("Reporter-call() error:",exception);
			importStart.writeErrorLog(exception);
			// Errors are logged and written to the import log rather than rethrown, so the result
			// is true either way; the finally block still runs before the return.
			return true;
		}finally {
			//finish
			importStart.getMonitor().addExpenseStatistics(reporter.getName(), (Long)(System.currentTimeMillis() - start), true);
			//log to report task
			this.updateFileUrl(importStart);
			// delete temp file.
			ImportFileUtil.deleteLocalTempFile(importStart.getImportContext().getFileLocalPath());
		}
		return true;
	}

	private void updateFileUrl(IndImportStart importStart) {
		try {
			ImportContext importContext = importStart.getImportContext();
			String errorFileForAllData = importContext.getErrorFileForAllData();
			String errorFileForErrorData = importContext.getErrorFileForErrorData();
			String systemErrLog = SerializationUtils.toJsonString(importContext.getImportLog().getErrorLogs());
			Long taskPkId = importContext.getTaskPkId();

			HRImExptTaskServiceHelper.updateFileUrl(taskPkId,errorFileForAllData,errorFileForErrorData,systemErrLog);
		} catch (Throwable e) {
			LOGGER.error("saveTaskInfo_exception.",e);
			importStart.writeErrorLog(e);
		}
	}

}
