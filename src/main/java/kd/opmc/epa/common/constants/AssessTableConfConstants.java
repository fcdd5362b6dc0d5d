package kd.opmc.epa.common.constants;

/**
 * Field numbers of the indicator area configurations that are not real columns of the
 * assessment table. Print, export and the import template leave them out.
 */
public interface AssessTableConfConstants {

    /**
     * 常规指标区域：左侧指标列表
     */
    String[] GEN_IGNORE_FIELD = {"indicatorlist"};

    /**
     * 绩效加减分区域：左侧指标列表
     */
    String[] ADD_SUB_IGNORE_FIELD = {"indicatorlist"};

    /**
     * 考核附件区域：左侧指标列表
     */
    String[] ATTACH_IGNORE_FIELD = {"indicatorlist"};
}
