package kd.opmc.epa.business.domain.indicator.imp.entity;

/**
 * Result of an import service call (template generation, template check, task submission) as the
 * page reads it: success flag, error code ("999" failed, "900" no free import thread), message, and
 * the data (a file url, a task id, the check results).
 */
public class Result {

    private boolean success;

    private String code;

    private String msg;

    private Object data;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
