// Stand-in for the performance base's CommonResultBo: the result of a batch call of the workflow: a code ("1" done, "-1" some failed), a message and the result per id (for a pre-creation: the new run process per evaluation object).
package kd.opmc.pbs.common.utils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class CommonResultBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String code = "1";
    private String message = "";
    private final Map<Long, Long> resultMap = new HashMap<>();

    public void setCode(String code) {
        this.code = code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Map<Long, Long> getResultMap() {
        return resultMap;
    }
}
