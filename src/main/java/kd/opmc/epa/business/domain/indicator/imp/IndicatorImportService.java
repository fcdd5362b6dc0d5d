/*
 * Static entry points for indicator import. They generate a template through an extension-point
 * proxy, generate area names, validate an uploaded template against the given parameters, and hand
 * new import tasks to the IndImportTaskDispatcher singleton.
 */
package kd.opmc.epa.business.domain.indicator.imp;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.opmc.epa.business.domain.indicator.imp.entity.Result;
import kd.opmc.epa.business.domain.indicator.imp.extpoint.IIndicatorImportService;
import kd.opmc.epa.business.domain.indicator.imp.extpoint.impl.IndicatorImportServiceImpl;
import kd.opmc.epa.business.domain.indicator.imp.util.ImportFileUtil;
import kd.opmc.epa.business.domain.indicator.imp.util.TemplateUtils;

public class IndicatorImportService {

    private static Log log = LogFactory.getLog(IndicatorImportService.class);

    public static Result genTemplate(List<Map<String, Object>> param) {
        Result result = new Result();
        result.setSuccess(true);
        IndicatorImportServiceImpl indicatorImportService = new IndicatorImportServiceImpl();
        // The proxy wraps the default implementation under the genTemplate extension key, and the
        // Result created above, already marked successful, is passed into whichever implementation
        // runs.
        HRPluginProxy<IIndicatorImportService> pluginProxy = HRPlugInProxyFactory.create(
                indicatorImportService,
                IIndicatorImportService.class,
                "kd.opmc.epa.business.domain.indicator.imp.extpoint.impl.IndicatorImportServiceImpl#genTemplate",
                null);
        List<Result> results = pluginProxy
                .callReplaceIfPresent(service -> service.genTemplate(result, param));
        // Takes the first result returned by the proxy call.
        return results.get(0);
    }

    public static void genAreaCusName(Map<String, Object> param) {
        ExcelTemplateGenerate.genAreaCusName(param);
    }

    public static Result templateValidate(String serverPath, List<Map<String, Object>> param) {
        Result result = new Result();
        result.setSuccess(true);
        try {
            // The server file is downloaded to a local path first, and TemplateUtils checks that
            // local copy.
            String localPath = ImportFileUtil.downloadFile(serverPath);
            Map<String, Object> ret = TemplateUtils.checkTemplate(localPath, param);
            result.setData(ret);
            String msg = (String) ret.get("msg");
            // A non-empty "msg" in the check map marks the result as failed with code "999", while
            // the full map is still returned as data.
            if (StringUtils.isNotEmpty(msg)) {
                result.setCode("999");
                result.setSuccess(false);
                result.setMsg(msg);
            }
        } catch (Throwable e) {
            // Download or check exceptions also give code "999" with the exception's message, so
            // callers see one failure code for both paths.
            log.error(e);
            result.setSuccess(false);
            result.setCode("999");
            result.setMsg(e.getMessage());
        }
        return result;
    }

    public static Result submitNewTask(Map<String, Object> params) {
        return IndImportTaskDispatcher.getInstance().receivedNewTask(params);
    }
}
