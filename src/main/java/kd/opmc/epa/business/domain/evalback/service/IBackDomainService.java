package kd.opmc.epa.business.domain.evalback.service;

import java.util.List;

import kd.opmc.epa.business.domain.evalback.entity.EvalBatchBackDto;
import kd.opmc.epa.business.domain.evalback.entity.EvalBatchBackResult;

/**
 * 评估记录退回domainservice接口
 *
 */
public interface IBackDomainService {

    /**
     * 退回校验
     * @param evalBatchBackDtoList 输入参数集合，评估对象id
     * @return 校验结果
     */
    EvalBatchBackResult validate(List<EvalBatchBackDto> evalBatchBackDtoList);

    /**
     * 批量退回
     * @param evalBatchBackDtoList 输入参数集合
     * @return 批量退回结果
     */
    EvalBatchBackResult evalBatchBack(List<EvalBatchBackDto> evalBatchBackDtoList);

}
