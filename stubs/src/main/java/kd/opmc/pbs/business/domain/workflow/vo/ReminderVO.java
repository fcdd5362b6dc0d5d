// Stand-in for the performance base's ReminderVO: the outcome of reminding the handler of one task: whether a reminder went out, and if not why (1 the task is not open, 2 the handler is disabled).
package kd.opmc.pbs.business.domain.workflow.vo;

import java.io.Serializable;

public class ReminderVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean sucess;
    private final int errorType;

    public ReminderVO(boolean sucess, int errorType) {
        this.sucess = sucess;
        this.errorType = errorType;
    }

    public boolean isSucess() {
        return sucess;
    }

    public int getErrorType() {
        return errorType;
    }
}
