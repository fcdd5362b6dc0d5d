package kd.opmc.epa.business.domain.interview.entity;

/**
 * Result of ending the interviews of interview objects.
 */
public class EndInterResultBo {

    /**
     * the failure reasons, one line per failed object
     */
    private String message;

    /**
     * number of objects handled
     */
    private int objCount;

    /**
     * number of interview tasks handled
     */
    private int taskCount;

    /**
     * number of interviews ended
     */
    private int successCount;

    /**
     * number of interviews not ended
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
