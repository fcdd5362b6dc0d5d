// Stand-in for the performance base's FlowRollbackResultBo: the result of rolling back tasks: the tasks rolled back and the refusal message per task.
package kd.opmc.pbs.business.domain.workflow.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlowRollbackResultBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<Long> successTaskIds = new ArrayList<>();
    private final Map<Long, String> failMap = new HashMap<>();

    public List<Long> getSuccessTaskIds() {
        return successTaskIds;
    }

    public Map<Long, String> getFailMap() {
        return failMap;
    }
}
