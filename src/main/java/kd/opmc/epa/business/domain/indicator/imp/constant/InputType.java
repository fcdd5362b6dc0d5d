/*
 * Names of the data types a template column can take. Each type is a string, so columns can be
 * compared with equals. Only those without SdkInternal are marked for scripts; flex, basedata,
 * largetext, multilang, id and pid are internal.
 */
package kd.opmc.epa.business.domain.indicator.imp.constant;

import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * 字段类型
 */
@SdkPublic(scriptName = "模板字段列数据类型")
public interface InputType {
    /** 字符串 */
    String VARCHAR = "varchar";
    /** 数字 */
    String DECIMAL = "decimal";
    /** 时间 */
    String TIME = "time";
    /** 日期 */
    String DATE = "date";
    /** 日期时间*/
    String DATETIME = "datetime";
    /** 布尔 => 单选*/
    String BOOLEAN = "boolean";
    /** 下拉*/
    String DROPDOWNLIST = "dropdownList";

    /** 弹性域类型*/
    @SdkInternal
    String FLEX = "flex";
    /** 基础资料*/
    @SdkInternal
    String BASEDATA = "basedata";
    /** 大文本*/
    @SdkInternal
    String LARGETEXT = "largetext";
    /** 多语言*/
    @SdkInternal
    String MULTILANG = "multilang";

    /**
     * The same string as the trailing id in field lists such as BASE_DATA_SELECT_FEILD.
     */
    @SdkInternal
    String ID = "id";

    /**
     * Matches the pid column in IndConstant.TPL_SEL_FIELD ("tpltreeentryentity.pid").
     */
    @SdkInternal
    String PID = "pid";
}
