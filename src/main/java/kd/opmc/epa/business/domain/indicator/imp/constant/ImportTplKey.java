/*
 * Key names for the properties of each column in an Excel import template, published through the
 * SDK annotation under a script name. Lookups by these keys are case-sensitive strings, and
 * PROP_NAME and INPUT_PROPNAME hold the same value, so either constant reads the same entry.
 */
package kd.opmc.epa.business.domain.indicator.imp.constant;

import kd.sdk.annotation.SdkPublic;

/** 
* Excel 模板 列信息 
*/
@SdkPublic(scriptName="导入模板字段配置属性")
public interface ImportTplKey {
	/**
	 * 字段标识
	 */
	public static final String PROP_NAME = "propName";
	/**
	 * 显示名称
	 */
	public static final String DISPLAY_NAME = "DisplayName";
	
	/**
	 * 字段描述的key
	 */
	public static final String ENTITY_TEMP_LATEDESCKEY = "EntityDescription";

	/**
	 * 是否必输项
	 */
	public static final String MUST_INPUT = "MustInput";
	
	/**
	 * 字段类型
	 */
	public static final String INPUT_TYPE = "InputType";
	
	/**
	 * 列序号
	 */
	public static final String COLUMN_SEQ = "ColumnSeq";
	
	/**
	 * 宽度
	 */
	public static final String COLWIDTH_KEY = "ColWidth";
	
	/**
	 * 业务对象名称
	 */
	public static final String INPUT_BDENTITYNAME = "BdEntityName";
	
	/**
	 * 字段Key
	 */
	public static final String INPUT_PROPKEY = "propKey";
	// 兼容
	public static final String INPUT_PROPNAME = "propName";
	
	/**
	 * 基础资料F7字段
	 */
	public static final String F7_PROP = "f7Prop";
	
	/**
	 * 下拉框值
	 */
	public static final String INPUT_DROPDOWNVALUES = "DropdownValues";
	
	/**
	 * PropType and Prop differ from propName and propKey above in case and spelling, so each is a
	 * separate map key.
	 */
	public static final String PROP_TYPE = "PropType";
	
	public static final String PROP = "Prop";
	
	
	/**
	 * 列的描述Key 用来获取列对应国际映射的描述
	 */
	public static final String INPUT_DESC_KEY = "InputDesc";
	
	/**
	 * 数据序号
	 */
	public static final String INPUT_DATA_KEY = "DataKey";
	
	/**
	 * 缺省小数位数
	 */
	public static final String INPUT_DECIMAL_FORMAT = "DecimalFormat";
	/**
	 * 基础资料
	 */
	public static final String INPUT_BASEDATA_FORMAT = "baseDataFormat";
	
	/**
	 * 导入说明
	 */
	public static final String FIELD_IMPORT_DESC = "fieldimportdesc";
	/**
	 * 导入属性
	 */
	public static final String FIELD_IMPTATTR = "imptattr";
	/**
	 * 导出属性
	 */
	public static final String FIELD_EXPTATTR = "exptattr";
	
}
