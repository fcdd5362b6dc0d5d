/*
 * Runs on a worker thread to move one sheet's data to the out queue through the dispatcher's
 * algorithm manager, writing any failure to the import error log instead of throwing it. The
 * shared running-task counter stays raised while it runs, and a semaphore permit is returned on
 * every exit after the elapsed time is recorded.
 */
package kd.opmc.epa.business.domain.indicator.imp.task;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.opmc.epa.business.domain.indicator.imp.IndImportStart;
import kd.opmc.epa.business.domain.indicator.imp.util.MethodUtil;
import kd.opmc.epa.business.domain.indicator.imp.worker.IndTempStoreDispatcher;

public class PutTempDataToOutQueueTask implements Callable<Object> {

	private static Log log = LogFactory.getLog(PutTempDataToOutQueueTask.class);
	private IndImportStart importStart;
	private AtomicInteger childThreadMonitor;
	private String sheet;
	private IndTempStoreDispatcher dispatcher;

	public PutTempDataToOutQueueTask(String sheet, IndImportStart importStart, IndTempStoreDispatcher dispatcher,
			AtomicInteger childThreadMonitor) {
		this.childThreadMonitor = childThreadMonitor;
		this.importStart = importStart;
		this.dispatcher = dispatcher;
		this.sheet = sheet;
	}

	@Override
	public Object call() throws Exception {
		// Lowered again in the finally block, which also runs on the error return.
		childThreadMonitor.getAndIncrement();
		long start = System.currentTimeMillis();

		MethodUtil.syncRequestTraceId(importStart.getImportContext().getRc());
		log.info("PutTempDataToOutQueueTask_started.");

		try {
			dispatcher.getAlgoManager().putToOutQueue(sheet, dispatcher);
		} catch (Throwable e) {
			log.error(e);
			importStart.writeErrorLog(e);
			return null;
		} finally {
			long end = System.currentTimeMillis() - start;
			importStart.getMonitor().addExpenseStatistics(PutTempDataToOutQueueTask.class.getSimpleName(), end,
					false);
			childThreadMonitor.getAndDecrement();
			dispatcher.getChildThreadSemaphore().release();
		}
		return null;
	}
}
