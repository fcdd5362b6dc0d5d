/*
 * Three entity-type codes, each constant's value equal to its own name.
 */
package kd.opmc.epa.business.domain.indicator.imp.constant;

public interface EntityTypeConstant {
	public static final String SE = "SE";
	public static final String MESS = "MESS";
	public static final String MEMS = "MEMS";
}
