/*
 * Every 2 seconds, checks whether this import task has been asked to stop. It reads the "status"
 * entry in the "epa" app cache and also asks HRImExptTaskServiceHelper. On a stop request it marks
 * the import stopped, ends its own loop, records that the user terminated the task and interrupts
 * the main thread.
 */
package kd.opmc.epa.business.domain.indicator.imp.worker;

import java.util.concurrent.TimeUnit;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hies.api.HRImExptTaskServiceHelper;
import kd.opmc.epa.business.domain.indicator.imp.IndImportStart;
import kd.opmc.epa.business.domain.indicator.imp.constant.ImportCacheKeyType;
import kd.opmc.epa.business.domain.indicator.imp.util.MethodUtil;

/**
 * 终止任务处理
 */
public class IndTerminator extends IndImportWorker {

	private static Log log = LogFactory.getLog(IndTerminator.class);

	public IndTerminator(IndImportStart importStart) {
		super(IndTerminator.class.getSimpleName(), importStart);
	}

	@Override
	public Object call() throws Exception {
		MethodUtil.syncRequestTraceId(importStart.getImportContext().getRc());
		log.info(name + "_started.");
		while (!importStart.isStoped() && !isEnd) {
			try {
				// Sleeping first means the first check happens about 2 seconds after start. An
				// exception is logged and the polling continues.
				TimeUnit.MILLISECONDS.sleep(2000);
				IHRAppCache cache = HRAppCache.get("epa");
				String status = (String) cache.get(
						MethodUtil.getTaskCachePath(String.valueOf(importStart.getImportContext().getTaskPkId()), ImportCacheKeyType.IMPORT,
								"status"),
						String.class);
				// Either source is enough to stop: a cached "stop" status or the task service
				// reporting the task stopped.
				if ("stop".equals(status) || HRImExptTaskServiceHelper.isTaskStoped(String.valueOf(importStart.getImportContext().getTaskPkId()), ImportCacheKeyType.IMPORT)) {
					importStart.setStoped(true);
					isEnd = true;
					importStart.getImportContext().setUserHasTerminator(true);
					this.interruptMainThread();
				}
			} catch (Throwable e) {
				log.error(e);
				importStart.writeErrorLog(e);
			}
		}
		this.end();
		return null;
	}
}
