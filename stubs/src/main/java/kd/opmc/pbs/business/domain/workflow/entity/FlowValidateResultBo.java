// Stand-in for the performance base's FlowValidateResultBo: the result of a rollback or reset: a code ("1" all done, "-1" some refused), the refusal message per id, and per evaluation object the run process that was reset.
package kd.opmc.pbs.business.domain.workflow.entity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class FlowValidateResultBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String code = "1";
    private final Map<Long, String> validateMap = new HashMap<>();
    private final Map<Long, Long> ruProcIdMap = new HashMap<>();

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Map<Long, String> getValidateMap() {
        return validateMap;
    }

    public Map<Long, Long> getRuProcIdMap() {
        return ruProcIdMap;
    }

    @Override
    public String toString() {
        return "FlowValidateResultBo{code=" + code + ", validateMap=" + validateMap + ", ruProcIdMap=" + ruProcIdMap
                + "}";
    }
}
