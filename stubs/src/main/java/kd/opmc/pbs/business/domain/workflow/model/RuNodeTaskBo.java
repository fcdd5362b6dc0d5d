// Stand-in for the performance base's RuNodeTaskBo: the run process of an evaluation object with its nodes in index order.
package kd.opmc.pbs.business.domain.workflow.model;

import java.io.Serializable;
import java.util.List;

public class RuNodeTaskBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long evaObj;
    private final Long ruProc;
    private final List<RuNodeBo> nodeBoList;

    public RuNodeTaskBo(Long evaObj, Long ruProc, List<RuNodeBo> nodeBoList) {
        this.evaObj = evaObj;
        this.ruProc = ruProc;
        this.nodeBoList = nodeBoList;
    }

    public Long getEvaObj() {
        return evaObj;
    }

    public Long getRuProc() {
        return ruProc;
    }

    public List<RuNodeBo> getNodeBoList() {
        return nodeBoList;
    }
}
