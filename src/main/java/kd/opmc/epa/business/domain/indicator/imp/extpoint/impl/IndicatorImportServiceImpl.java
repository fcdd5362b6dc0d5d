/*
 * Generates an indicator import template from the given parameter rows and puts the returned URL
 * in the caller's Result. Any exception instead marks the Result failed with code 999 and the
 * exception message, so callers read the outcome from the Result, not from a thrown exception.
 */
package kd.opmc.epa.business.domain.indicator.imp.extpoint.impl;

import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.opmc.epa.business.domain.indicator.imp.ExcelTemplateGenerate;
import kd.opmc.epa.business.domain.indicator.imp.IndicatorImportService;
import kd.opmc.epa.business.domain.indicator.imp.entity.Result;
import kd.opmc.epa.business.domain.indicator.imp.extpoint.IIndicatorImportService;

/**
 * 指标导入服务实现
 */
public class IndicatorImportServiceImpl implements IIndicatorImportService {


    private static Log LOG= LogFactory.getLog(IndicatorImportService.class);
    /** 
     * 生成模版
     */
    @Override
    public Result genTemplate(Result result, List<Map<String, Object>> param) {

        String url=null;
        try {
            url = ExcelTemplateGenerate.genTemplate(param);
            result.setData(url);
        }catch (Exception e){
            LOG.error(e);
            result.setSuccess(false);
            result.setCode("999");
            result.setMsg(e.getMessage());
        }

        return result;
    }
}
