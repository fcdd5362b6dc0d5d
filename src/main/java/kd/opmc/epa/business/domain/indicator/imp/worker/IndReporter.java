/*
 * Handles the import result as the final worker by calling handlerReport on IIndReporterService
 * with the import starter and this worker. The default IndReporterServiceImpl is wrapped in an HR
 * plugin proxy keyed by the handlerReport extension-point name, and the call goes through
 * callReplaceIfPresent. call returns null whether or not reporting succeeds.
 */
package kd.opmc.epa.business.domain.indicator.imp.worker;

import java.io.IOException;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.opmc.epa.business.domain.indicator.imp.IndImportStart;
import kd.opmc.epa.business.domain.indicator.imp.extpoint.IIndReporterService;
import kd.opmc.epa.business.domain.indicator.imp.extpoint.impl.IndReporterServiceImpl;

/**
 * 指标导入结果处理
 */
public class IndReporter extends IndImportWorker {

	private static final Log LOGGER = LogFactory.getLog(IndReporter.class);

	/**
	 * reporter 导入结果处理
	 * 
	 * @param importStart
	 */
	public IndReporter(IndImportStart importStart) {
		// Named with the literal "Reporter", not the simple class name that the other workers here
		// use.
		super("Reporter", importStart, null, null, 0);

	}

	@Override
	public Object call() throws Exception {

		IIndReporterService indicatorReporterService = new IndReporterServiceImpl();
		HRPluginProxy<IIndReporterService> pluginProxy =
				HRPlugInProxyFactory.create(indicatorReporterService, IIndReporterService.class,
						"kd.opmc.epa.business.domain.indicator.imp.extpoint.IIndReporterService#handlerReport",
						null);
		pluginProxy.callReplaceIfPresent(iIndReporterService -> {
			try {
				// An IOException is logged and yields null; other exceptions propagate out of
				// call.
				return iIndReporterService.handlerReport(importStart, this);
			} catch (IOException e) {
				LOGGER.error(e);
				return null;
			}
		});
		return null;
	}

}
