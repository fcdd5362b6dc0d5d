// Stand-in for the performance base's SendMessageDTO: a merged message to send for the tasks of one batch number.
package kd.opmc.pbs.business.domain.workflow.dto;

import java.io.Serializable;

import kd.opmc.pbs.business.domain.workflow.entity.FlowMsgMergeEnumBO;

public class SendMessageDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String batchNo;
    private final FlowMsgMergeEnumBO msgMergeEnum;

    public SendMessageDTO(String batchNo, FlowMsgMergeEnumBO msgMergeEnum) {
        this.batchNo = batchNo;
        this.msgMergeEnum = msgMergeEnum;
    }

    public String getBatchNo() {
        return batchNo;
    }

    public FlowMsgMergeEnumBO getMsgMergeEnum() {
        return msgMergeEnum;
    }
}
