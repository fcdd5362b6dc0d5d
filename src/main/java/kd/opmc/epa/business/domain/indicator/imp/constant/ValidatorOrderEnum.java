/*
 * Where a validator runs relative to the defaults, with orders from 1 to 5: BEFORE, REPLACE,
 * IGNORE, DEFAULT, AFTER. getOrder exposes each number for comparison.
 */
package kd.opmc.epa.business.domain.indicator.imp.constant;

import kd.sdk.annotation.SdkPublic;

/**
 * 校验器执行的优先级,数值越小越先执行
 *
 */
@SdkPublic(scriptName = "校验器执行顺序")
public enum ValidatorOrderEnum {

    /** 在默认的基础上加校验 */
    BEFORE(1),
    /** 指在默认基础上替换默认的校验器 */
    REPLACE(2),
    /** 不执行默认校验器 */
    IGNORE(3),
    /** 默认的校验器 */
    DEFAULT(4),
    /** 在默认基础上加校验 */
    AFTER(5),;

    private int order;

    ValidatorOrderEnum(int order) {
        this.order = order;
    }

    public int getOrder() {
        return order;
    }
}
