/*
 * Hook that receives a ListShowParameter once an unconsumed form id has been obtained, so an
 * implementation can adjust it; getInstance resolves the implementation through ServiceFactory.
 */
package kd.opmc.epa.business.domain.activitymanage.extpoint;

import kd.bos.list.ListShowParameter;
import kd.opmc.epa.business.ServiceFactory;

/**
 * 获取未消费的动态表单
 *
 */
public interface IPerffileF7Service {
    
    static IPerffileF7Service getInstance() {
        return ServiceFactory.getService(IPerffileF7Service.class);
    }

    /**
     * 获取未消费的动态表单后
     */
    void afterConsumePerfileF7FormId(ListShowParameter listShowParameter);

}
