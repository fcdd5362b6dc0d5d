package kd.opmc.epa.common.enums.activitymanage;

/**
 * Source of a performance result (datasource of the performance result entity).
 */
public enum DataSourceEnum {

    /**
     * 历史绩效结果导入
     */
    HIS_PERRESULT("20"),

    /**
     * 外部系统集成
     */
    EXT_INTEGRATION("30");

    private final String code;

    DataSourceEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
