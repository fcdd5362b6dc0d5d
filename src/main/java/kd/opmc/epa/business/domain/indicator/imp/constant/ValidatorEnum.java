/*
 * Built-in validator kinds, each with an execution order (smaller runs first) and a class name.
 * The class names come from class literals, so renaming MustFillInValidator or FormatValidator
 * updates them at compile time. The orders are 1, 2 and 8, which leaves gaps between them.
 */
package kd.opmc.epa.business.domain.indicator.imp.constant;

import kd.opmc.epa.business.domain.indicator.imp.validators.FormatValidator;
import kd.opmc.epa.business.domain.indicator.imp.validators.MustFillInValidator;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * The fields have no setters, so each constant's order and class name stay as the constructor set
 * them.
 */
@SdkPublic(scriptName = "校验器类型")
public enum ValidatorEnum {

    /** 非空校验 */
    MUST_FILL_IN_VALIDATOR(1, MustFillInValidator.class.getName()),
    /** 格式校验 */
    FORMAT_VALIDATOR(2, FormatValidator.class.getName()),
    /** 自定义校验 先把自定义校验内置到系统中 */
    CUSTOM_VALIDATOR(8, "");

    /**
     * 数字越小越先执行
     */
    private int order;

    /**
     * Class.getName() gives the fully qualified binary name.
     */
    private String className;

    /**
     * 默认一些默认的校验器
     */
    @SdkInternal
    ValidatorEnum(int order, String className) {
        // The order is stored as given; no check keeps orders unique.
        this.order = order;
        this.className = className;
    }

    @SdkInternal
    public int getOrder() {
        return order;
    }

    @SdkInternal
    public String getClassName() {
        return className;
    }

}
