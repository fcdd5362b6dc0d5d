/*
 * Extension point that receives the validate handlers before inner validation runs and returns the
 * list that will be used, resolved through ServiceFactory.
 */
package kd.opmc.epa.business.domain.indicator.imp.validators.extpoint;

import java.util.List;

import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.indicator.imp.validators.AbstractValidateHandler;

/**
 * 内部验证执行前处理
 */
public interface IInnerValidatorBeforeService {

    static IInnerValidatorBeforeService getInstance() {
        return ServiceFactory.getService(IInnerValidatorBeforeService.class);
    }

    List<AbstractValidateHandler> beforeInnerValidate(List<AbstractValidateHandler> validateHandlers);

}
