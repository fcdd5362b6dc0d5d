package kd.opmc.epa.common.constants;

/**
 * Constants of the area field registrations (epa_areafieldreg), shared by the classes that
 * implement this interface. The area ids themselves are kept in AssessRuleConstants.
 */
public interface AreaFieldConstants {
}
