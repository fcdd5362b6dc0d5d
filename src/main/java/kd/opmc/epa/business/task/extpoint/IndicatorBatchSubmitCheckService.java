package kd.opmc.epa.business.task.extpoint;

import java.util.List;

import kd.opmc.epa.business.task.extpoint.vo.IndicateSubmitParam;

/**
 * 批量提交操作前扩缩接口
 */
public interface IndicatorBatchSubmitCheckService {

    /**
     * 批量提交操作前校验接口
     * @param msgList 校验不通过信息集合
     * @param successObj 校验通过的数据
     * @param canSubmitTask 校验通过的任务
     * @param indicateSubmitParam 封装调用批量提交校验接口的入参信息
     * @return 校验不通过信息集合
     */
    List<String> batchSubmitCheck(List<String> msgList, List<Long> successObj, List<Long> canSubmitTask, IndicateSubmitParam indicateSubmitParam);
}
