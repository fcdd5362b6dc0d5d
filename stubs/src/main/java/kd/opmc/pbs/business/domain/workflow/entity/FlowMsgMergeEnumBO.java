// Stand-in for the performance base's FlowMsgMergeEnumBO: the pair of message templates (one object, several objects) of a merged message.
package kd.opmc.pbs.business.domain.workflow.entity;

import java.io.Serializable;

import kd.opmc.pbs.business.domain.workflow.enums.FlowRuMsgMergeEnum;

public class FlowMsgMergeEnumBO implements Serializable {

    private static final long serialVersionUID = 1L;

    private final FlowRuMsgMergeEnum single;
    private final FlowRuMsgMergeEnum multiple;

    public FlowMsgMergeEnumBO(FlowRuMsgMergeEnum single, FlowRuMsgMergeEnum multiple) {
        this.single = single;
        this.multiple = multiple;
    }

    public FlowRuMsgMergeEnum getSingle() {
        return single;
    }

    public FlowRuMsgMergeEnum getMultiple() {
        return multiple;
    }
}
