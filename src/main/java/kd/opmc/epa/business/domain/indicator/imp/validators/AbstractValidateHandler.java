/*
 * Base type for import validators: a subclass returns its priority from setValidatorRole, which
 * getValidatorOrderEnum passes on unchanged, and implements validate to check a batch of bill data
 * and write problems to the import log.
 */
package kd.opmc.epa.business.domain.indicator.imp.validators;

import java.util.List;

import kd.opmc.epa.business.domain.indicator.imp.constant.ValidatorOrderEnum;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportBillData;
import kd.opmc.epa.business.domain.indicator.imp.log.ImportLog;
import kd.sdk.annotation.SdkPublic;

@SdkPublic(scriptName = "\u6821\u9a8c\u5668\u57fa\u7c7b")
public abstract class AbstractValidateHandler {

    /**
     * 当前校验器的执行优先级
     */
    public ValidatorOrderEnum getValidatorOrderEnum() {
        return setValidatorRole();
    }

    /**
     * 设置校验器的优先级
     */
    public abstract ValidatorOrderEnum setValidatorRole();

    /**
     * 校验方法
     */
    public abstract void validate(List<ImportBillData> billDataList, ImportLog importLog);
}
