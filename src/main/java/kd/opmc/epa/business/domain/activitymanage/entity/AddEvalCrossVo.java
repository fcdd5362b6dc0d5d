/*
 * Bundles three Long identifiers named flowRuRole, actEvalObj and crossIndicator. The constructor
 * sets all three at once, and the setters can replace any of them later. Because the fields are
 * boxed Long, any of them may hold null, and callers that unbox them must handle that case.
 */
package kd.opmc.epa.business.domain.activitymanage.entity;

public class AddEvalCrossVo {

    private Long flowRuRole;
    private Long actEvalObj;
    private Long crossIndicator;

    public AddEvalCrossVo(Long flowRuRole, Long actEvalObj, Long crossIndicator) {
        this.flowRuRole = flowRuRole;
        this.actEvalObj = actEvalObj;
        this.crossIndicator = crossIndicator;
    }

    public Long getFlowRuRole() {
        return flowRuRole;
    }

    public void setFlowRuRole(Long flowRuRole) {
        this.flowRuRole = flowRuRole;
    }

    public Long getActEvalObj() {
        return actEvalObj;
    }

    public void setActEvalObj(Long actEvalObj) {
        this.actEvalObj = actEvalObj;
    }

    public Long getCrossIndicator() {
        return crossIndicator;
    }

    public void setCrossIndicator(Long crossIndicator) {
        this.crossIndicator = crossIndicator;
    }
}
