package kd.opmc.epa.common.constants;

/**
 * Constants of the evaluation objects of an activity (epa_actevalobj).
 */
public interface ActivityEvaluationObjectConstants {

    /**
     * User id given as assignuser when neither the target person rule nor its fallback finds a
     * user: the system administrator.
     */
    Long DEFAULT_USER = 1L;
}
