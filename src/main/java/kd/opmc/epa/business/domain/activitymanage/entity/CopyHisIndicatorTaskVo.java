/*
 * Returns the outcome of a historical indicator copy as two lists of object ids and a list of
 * messages. The constructor stores the three lists exactly as passed, so the caller and this
 * object share them. The lists may be null if the caller passes null, and the setters replace them
 * the same way.
 */
package kd.opmc.epa.business.domain.activitymanage.entity;

import java.util.List;

public class CopyHisIndicatorTaskVo {

    private List<Long> successObjList;
    /**
     * A second id list kept apart from successObjList and exposed through its own accessors.
     */
    private List<Long> haIfSuccessObjList;

    private List<String> msgList;

    public CopyHisIndicatorTaskVo(List<Long> successObjList, List<Long> haIfSuccessObjList, List<String> msgList) {
        this.successObjList = successObjList;
        this.haIfSuccessObjList = haIfSuccessObjList;
        this.msgList = msgList;
    }

    public List<Long> getSuccessObjList() {
        return successObjList;
    }

    public void setSuccessObjList(List<Long> successObjList) {
        this.successObjList = successObjList;
    }

    public List<String> getMsgList() {
        return msgList;
    }

    public void setMsgList(List<String> msgList) {
        this.msgList = msgList;
    }

    public List<Long> getHaIfSuccessObjList() {
        return haIfSuccessObjList;
    }

    public void setHaIfSuccessObjList(List<Long> haIfSuccessObjList) {
        this.haIfSuccessObjList = haIfSuccessObjList;
    }
}
