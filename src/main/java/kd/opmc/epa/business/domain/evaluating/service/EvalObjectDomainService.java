/*
 * Evaluation-object service obtained through ServiceFactory. Its update entry point answers
 * callers with an API result in map form rather than as an ApiResult object.
 */
package kd.opmc.epa.business.domain.evaluating.service;

import java.util.List;
import java.util.Map;

import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.application.service.activitymanage.IndicatorScoreImportApplicationService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaIndicatorEntityService;

/**
 * 学科考核对象任务处理服务类
*/
public class EvalObjectDomainService {
    
    private final static Log LOG = LogFactory.getLog(EvalObjectDomainService.class);

    private static final IndicatorScoreImportApplicationService INDICATOR_SCORE_IMPORT_APPLICA = IndicatorScoreImportApplicationService.getInstance();

    private static final ObjGenAreaIndicatorEntityService GEN_AREA_INDICATOR_ENTITY = ObjGenAreaIndicatorEntityService.getInstance();

    /**
     * Callers should use this accessor rather than the constructor, so they get the instance that
     * ServiceFactory manages.
     */
    public static EvalObjectDomainService getInstance() {
        return ServiceFactory.getService(EvalObjectDomainService.class);
    }

    /**
     * 更新考核对象信息，直接返回成功结果
     *
     * @param paramList 参数集合
     * @return Map<String, Object>
     */
    public Map<String, Object> updateEvalInfo(List<Map<String, Object>> paramList) {
        // ApiResult.success builds a success result, and ApiResult.toMap converts it into the Map
        // shape that callers receive.
        return ApiResult.toMap(ApiResult.success(""));
    }
}
