package kd.opmc.epa.business.domain.activitymanage.entity;

/**
 * Result of pushing (reminding) the open tasks of evaluation objects.
 */
public class PushResultBo {

    /**
     * the failure reasons, one line per failed object, in the order the objects were given
     */
    private String message;

    /**
     * number of objects asked for
     */
    private int objCount;

    /**
     * number of open tasks found for them
     */
    private int taskCount;

    /**
     * number of tasks pushed
     */
    private int successCount;

    /**
     * number of tasks not pushed
     */
    private int failCount;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getObjCount() {
        return objCount;
    }

    public void setObjCount(int objCount) {
        this.objCount = objCount;
    }

    public int getTaskCount() {
        return taskCount;
    }

    public void setTaskCount(int taskCount) {
        this.taskCount = taskCount;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(int successCount) {
        this.successCount = successCount;
    }

    public int getFailCount() {
        return failCount;
    }

    public void setFailCount(int failCount) {
        this.failCount = failCount;
    }
}
