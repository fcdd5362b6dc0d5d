package kd.opmc.epa.business.domain.indicator.imp.constant;

/**
 * 此处命名局限大家看字面意思，考虑成本取巧，使用$符号，指定与原字段的区别（原则上，原字段名可能与辅助字段雷同）
 */
public interface ImportBillDataAssistConstant {
	/**
	 * 操作类型-key名称
	 */
	String DATA_IMPT_OPTYPE_KEY = "$opType";
	/**
	 * 分组ID
	 */
	String DATA_IMPT_GROUPID_KEY = "$groupId";
	/**
	 * 明细ID
	 */
	String DATA_IMPT_ITEMID_KEY = "$itemId";
	/**
	 * Excel中的索引
	 */
	String EXCEL_INDEX = "$excelIndex";
	/**
	 * Excel中的开始索引
	 */
	String EXCEL_START_INDEX = "$startIndex";
	/**
	 * Excel中的结束索引
	 */
	String EXCEL_END_INDEX = "$endIndex";
	/**
	 * 使用方向的组织
	 */
	String USE_ORG_ID_KEY = "$useOrgId";
	/**
	 * 基础数据实体
	 */
	String BASE_DATA_ENTITY_JSON = "$basedataentity";
	/**
	 * 导入数据中基础数据所在FieldKey
	 */
	String BASE_DATA_FIELD_KEY = "$basedataFieldKey";
	/**
	 * 是否是控制数据，上游传入参数
	 */
	String CONTROLLED_BASE_DATA_FLAG = "$isBaseDataCtrl";

    /**
     * 基础数据分割KEY
     */
    String BASE_DATA_SPLIT_KEY = "$bdSplit";
}
