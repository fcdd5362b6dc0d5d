/*
 * Four string keys, number, name, number_name and id, for base-data format choices.
 */
package kd.opmc.epa.business.domain.indicator.imp.constant;

public interface BaseInfoFormatConstant {
	public static final String NUMBER = "number";
	public static final String NAME = "name";
	public static final String NUMBER_NAME = "number_name";
	public static final String ID = "id";
}
