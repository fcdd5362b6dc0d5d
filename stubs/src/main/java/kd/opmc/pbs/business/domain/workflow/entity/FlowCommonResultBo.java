// Stand-in for the performance base's FlowCommonResultBo: the result of a workflow check or action: a code ("1" success, "-1" failure), a message, the id it concerns, and per evaluation object the role messages found (for normal and for cross nodes).
package kd.opmc.pbs.business.domain.workflow.entity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlowCommonResultBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String code;
    private String message;
    private Long dataId;
    private final Map<Long, List<Map<Long, String>>> msgMap = new HashMap<>();
    private final Map<Long, List<Map<Long, String>>> corssNodemsgMap = new HashMap<>();

    public FlowCommonResultBo(String code, String message, Long dataId) {
        this.code = code;
        this.message = message;
        this.dataId = dataId;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public Long getDataId() {
        return dataId;
    }

    public Map<Long, List<Map<Long, String>>> getMsgMap() {
        return msgMap;
    }

    public Map<Long, List<Map<Long, String>>> getCorssNodemsgMap() {
        return corssNodemsgMap;
    }
}
