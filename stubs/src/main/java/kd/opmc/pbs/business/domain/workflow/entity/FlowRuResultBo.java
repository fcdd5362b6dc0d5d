// Stand-in for the performance base's FlowRuResultBo: the result of starting one run process: the process ids created for the object.
package kd.opmc.pbs.business.domain.workflow.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FlowRuResultBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<Long> processInstIds = new ArrayList<>();

    public List<Long> getProcessInstIds() {
        return processInstIds;
    }
}
