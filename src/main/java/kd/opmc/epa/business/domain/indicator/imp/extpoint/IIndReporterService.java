/*
 * Contract for the reporting step of indicator import: it handles an import run's report through
 * its reporter, returns a flag and may throw IOException.
 */
package kd.opmc.epa.business.domain.indicator.imp.extpoint;

import java.io.IOException;

import kd.opmc.epa.business.domain.indicator.imp.IndImportStart;
import kd.opmc.epa.business.domain.indicator.imp.worker.IndReporter;

/**
 * 指标导入结果（Reporting）服务接口
 */
public interface IIndReporterService {

	public  boolean handlerReport(IndImportStart importStart, IndReporter reporter) throws IOException;
}
