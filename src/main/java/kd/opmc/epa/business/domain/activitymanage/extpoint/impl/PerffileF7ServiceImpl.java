/*
 * Default hook for the Perffile F7 list parameter; it leaves the ListShowParameter as it was
 * passed and adds no customisation.
 */
package kd.opmc.epa.business.domain.activitymanage.extpoint.impl;

import kd.bos.list.ListShowParameter;
import kd.opmc.epa.business.domain.activitymanage.extpoint.IPerffileF7Service;

public class PerffileF7ServiceImpl implements IPerffileF7Service {

    @Override
    public void afterConsumePerfileF7FormId(ListShowParameter listShowParameter) {
//        获取未消费的表单 完成自定义
    }
}
