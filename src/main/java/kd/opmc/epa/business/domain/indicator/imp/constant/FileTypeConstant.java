package kd.opmc.epa.business.domain.indicator.imp.constant;

/**
 * 文件类型 常量
 */
public interface FileTypeConstant {
	
	/**
	 * excel文件后缀
	 */
	public static final String XLSX = ".xlsx";
	/**
	 * csv文件后缀
	 */
	public static final String CSV = ".csv";			
}
