/*
 * Import or export direction, each with a lower-case string value. tranEnum turns that string back
 * into a constant, and isExport tests for export. The static pageFieldKey here is OprType's own
 * method, because static interface methods are not inherited.
 */
package kd.opmc.epa.business.domain.indicator.imp.constant;

/**
 * Usage: 操作类型枚举类
 */
public enum OprType implements PageFieldKey {
    /**
     * 引入
     */
    IMPORT("import"),
    /**
     * 引出
     */
    EXPORT("export");

    private final String value;

    OprType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static String pageFieldKey() {
        return "oprtype";
    }

    /**
     * The match is exact and case-sensitive, with equals called on the constant's value, so null
     * reaches the throw instead of causing a NullPointerException; "Import" also throws.
     */
    public static OprType tranEnum(String oprType) {
        if (IMPORT.getValue().equals(oprType)) {
            return IMPORT;
        }
        if (EXPORT.getValue().equals(oprType)) {
            return EXPORT;
        }
        throw new IllegalArgumentException(
                String.format("oprType[%s] is err, please check!for details, please see kd.hr.impt.common.enu.OprType",
                        oprType));
    }

    /**
     * 判断是否是引出
     */
    public static boolean isExport(String opeType) {
        // Exact match only, so null or "EXPORT" returns false.
        return EXPORT.getValue().equals(opeType);
    }

}
