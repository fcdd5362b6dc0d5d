/*
 * Hook called after an activity evaluation object has been built, letting an implementation adjust
 * that DynamicObject; getInstance resolves the implementation through ServiceFactory.getService
 * using this interface's class.
 */
package kd.opmc.epa.business.domain.activitymanage.extpoint;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.epa.business.ServiceFactory;

/**
 * 构造活动评价单后的扩展处理类
 *
 */
public interface IBuildActivityEvaluationDynObjService {
    static IBuildActivityEvaluationDynObjService getInstance(){
        return ServiceFactory.getService (IBuildActivityEvaluationDynObjService.class
        );
    }

    /**
     * 构造活动评价单后的扩展处理
     *
     * @param activityEvaluationObject 活动评价单动态实体
     */
    void afterBuildActivityEvaluationDynObj(DynamicObject activityEvaluationObject);
}
