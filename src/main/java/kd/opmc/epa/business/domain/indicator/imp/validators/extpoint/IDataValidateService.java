/*
 * Extension point for the common checks run on converted indicator import bills. getInstance
 * resolves the implementation through ServiceFactory, and dataValidate returns a finished row
 * count once the checks are done.
 */
package kd.opmc.epa.business.domain.indicator.imp.validators.extpoint;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportBillData;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportContext;
import kd.opmc.epa.business.domain.indicator.imp.validators.IndDataValidateManager;

/**
 * 指标导入store数据校验
 *
 * */

public interface IDataValidateService {

    static IDataValidateService getInstance() {
        return ServiceFactory.getService(IDataValidateService.class);
    }

    /**
     * 转换后的数据进行一部分公共校验
     *
     * @param batchData      批量数据
     */
    int dataValidate(List<ImportBillData> batchData, ImportContext importContext, AtomicInteger countInit,  IndDataValidateManager indicatorContext);

}
