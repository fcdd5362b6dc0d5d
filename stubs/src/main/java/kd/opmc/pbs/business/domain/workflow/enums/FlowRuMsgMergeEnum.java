// Stand-in for the performance base's FlowRuMsgMergeEnum: the message templates of a merged start message (one object, several objects).
package kd.opmc.pbs.business.domain.workflow.enums;

public enum FlowRuMsgMergeEnum {

    START_FORMULATE_SIN,
    START_FORMULATE_MUL
}
