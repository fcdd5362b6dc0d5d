/*
 * Carries two flags, isProcess and isDistri, that both default to false.
 */
package kd.opmc.epa.business.domain.activitymanage.entity;

public class ToBeFormulateActRecordBO {
    /**
     * 是否是流程角色
     */
    private boolean isProcess = false;
    /**
     * 是否是考核任务
     */
    private boolean isDistri = false;

    public ToBeFormulateActRecordBO() {
    }

    /**
     * Sets both flags at once, whereas the no-argument constructor leaves both false.
     */
    public ToBeFormulateActRecordBO(boolean isProcess, boolean isDistri) {
        this.isProcess = isProcess;
        this.isDistri = isDistri;
    }

    public boolean isProcess() {
        return isProcess;
    }

    public boolean isDistri() {
        return isDistri;
    }

    public void setProcess(boolean process) {
        isProcess = process;
    }

    public void setDistri(boolean distri) {
        isDistri = distri;
    }
}
