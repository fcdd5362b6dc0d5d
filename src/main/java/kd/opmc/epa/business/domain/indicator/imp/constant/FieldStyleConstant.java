package kd.opmc.epa.business.domain.indicator.imp.constant;

/** 
* 字段样式 相关常量 
*/
public interface FieldStyleConstant {
	/**
	 * 字段样式 单据标识
	 */
	public static final String TPL_FIELD_STYLE = "hies_tplfieldstyle";
	/**
	 * 字段颜色 单据标识
	 */
	public static final String COLOR_PALETTE = "hies_colorpalette";
	/**
	 * 合并名称 单据标识
	 */
	public static final String FIELD_MERGE_NAME_EDIT = "hies_fieldmergenameedit";
	
	/**
	 * 实体字段 自定义参数
	 */
	public static final String CUSTOM_PARAMS_KEY = "entityFieldMap";
	
	/**
	 * 粗体
	 */
	public static final String BOLDER = "bolder";
	/**
	 * 常规
	 */
	public static final String NORMAL = "normal";
	/**
	 * 斜体
	 */
	public static final String ITALIC = "italic";
	
	
	/**
	 * 弹性布局面板 标识
	 */
	public static final String FLEX_PANEL = "fieldstyleflex";
	/**
	 * 字段样式 列表参数
	 */
	public static final String REPORT_LIST_AP = "reportlistap";
	
	/**
	 * 字段样式 参数
	 */
	public static final String FIELD_STYLE_KEY = "fieldstyle";
	/**
	 * 字段顺序 参数
	 */
	public static final String FIELD_ORDER_KEY = "fieldorder";
	/**
	 * 字段合并 参数
	 */
	public static final String FIELD_MERGE_KEY = "fieldmerge";
	/**
	 * 模板类型 参数
	 */
	public static final String TEMPLATE_TYPE_KEY = "tmpltype";
	/**
	 * 实体编码 参数
	 */
	public static final String ENTITY_NUMBER_KEY = "entityNumber"; 
	/**
	 * 字段标题 参数
	 */
	public static final String FIELD_NAME_KEY = "fieldname"; 
	/**
	 * 字段内容 参数
	 */
	public static final String FIELD_CONTENT_KEY = "fieldcontent";
	/**
	 * 全局应用字段样式  参数
	 */
	public static final String FIELD_GLOBAL_STYLE_KEY = "globalfieldstyle";
	/**
	 * 表头
	 */
	public static final String HEADER_KEY = "header";
	/**
	 * 内容
	 */
	public static final String CONTENT_KEY = "content";
	/**
	 * 根据内容排序
	 */
	public static final String NUMBER_TO_CONTENT = "numberToContent";
	/**
	 * 根据对应的文本字段进行排序
	 */
	public static final String NUMBER_TO_NAME = "numberToName";
	/**
	 * 全局字段样式
	 */
	public static final String GLOBAL_STYLE_ENTITY = "excel";
	/**
	 * 表格字段参数
	 */
	public static final String FIELDS_PARAM_KEY = "fields";
	/**
	 * 字段标签页主键为：tab_+实体编码
	 */
	public static final String TAB_START_KEY = "tab_";
	
	/**
	 * 系统参数页面的标志
	 */
	public static final String FLAG_SYSTEM_PARAMS_PAGE = "isSysParamsPage";
	
	/**
	 * 默认颜色
	 */
	public static final String DEFAULT_COLOR = "#212121ff";
	
}
