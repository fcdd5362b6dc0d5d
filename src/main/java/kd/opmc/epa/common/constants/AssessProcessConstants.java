package kd.opmc.epa.common.constants;

/**
 * Constants of the assessment process, shared by the application services that implement this
 * interface.
 */
public interface AssessProcessConstants {
}
