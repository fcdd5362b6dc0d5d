/*
 * Default implementation that leaves inner validation unchanged by returning the very list of
 * handlers it was given, with nothing added, removed or reordered.
 */
package kd.opmc.epa.business.domain.indicator.imp.validators.extpoint.impl;

import java.util.List;

import kd.opmc.epa.business.domain.indicator.imp.validators.AbstractValidateHandler;
import kd.opmc.epa.business.domain.indicator.imp.validators.extpoint.IInnerValidatorBeforeService;

/**
 * 内部验证执行前处理
 */

public class InnerValidatorBeforeServiceImpl implements IInnerValidatorBeforeService {

    @Override
    public List<AbstractValidateHandler> beforeInnerValidate(List<AbstractValidateHandler> validateHandlers) {
        return validateHandlers;
    }
}
