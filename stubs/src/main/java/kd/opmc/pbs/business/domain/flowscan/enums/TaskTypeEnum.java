// Stand-in for the performance base's TaskTypeEnum: the kinds of batch flow task (start indicator formulation, start evaluation, start interview, and the pre-instantiation of formulation and interview flows).
package kd.opmc.pbs.business.domain.flowscan.enums;

public enum TaskTypeEnum {

    INDICATOR_START("1"),
    EVAL_START("2"),
    INTERVIEW_START("3"),
    INDICATOR_PRE_INSTANTIATION("4"),
    INT_PRE_INSTANTIATION("5");

    private final String value;

    TaskTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
