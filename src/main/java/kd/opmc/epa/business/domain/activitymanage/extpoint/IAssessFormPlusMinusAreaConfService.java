/*
 * Extension point that reports how many plus/minus area configurations apply; getInstance resolves
 * the implementation through ServiceFactory, keyed by this interface.
 */
package kd.opmc.epa.business.domain.activitymanage.extpoint;

import kd.opmc.epa.business.ServiceFactory;

/**
 * 加减分配置扩展处理类
 * 
 * */
public interface IAssessFormPlusMinusAreaConfService {

    static IAssessFormPlusMinusAreaConfService getInstance(){
        return ServiceFactory.getService (IAssessFormPlusMinusAreaConfService.class
                );
    }


    /**
     * 获取加减分配置条数
     */
    int getPlusMinusAreaConfSize();
}
