/*
 * Carries the evaluation context of one process task: the task id, the running process, node and
 * role ids, the node type id, and BigDecimal weights for the node and the role.
 */
package kd.opmc.epa.business.domain.evaluating.entity;

import java.io.Serializable;
import java.math.BigDecimal;

public class RuTaskEvalBo implements Serializable {

    /**
     * 用于传递流程任务评价信息
     */

    private static final long serialVersionUID = -7984566325095018656L;

    /**
     * All ids are boxed Longs, so each is null until set, and unboxing a null id throws
     * NullPointerException.
     */
    private Long taskId;

    private Long flowruProcId;

    private Long flowruNodeId;

    private Long flowruroleId;

    private Long flowNodedefNodeTypeId;

    /**
     * Stored as BigDecimal with no scale or rounding applied here, so the weight keeps whatever
     * precision the caller supplied.
     */
    private BigDecimal nodeWeight;

    private BigDecimal roleWeight;

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public Long getFlowruProcId() {
        return flowruProcId;
    }

    public void setFlowruProcId(Long flowruProcId) {
        this.flowruProcId = flowruProcId;
    }

    public Long getFlowruNodeId() {
        return flowruNodeId;
    }

    public void setFlowruNodeId(Long flowruNodeId) {
        this.flowruNodeId = flowruNodeId;
    }

    public Long getFlowruroleId() {
        return flowruroleId;
    }

    public void setFlowruroleId(Long flowruroleId) {
        this.flowruroleId = flowruroleId;
    }

    public Long getFlowNodedefNodeTypeId() {
        return flowNodedefNodeTypeId;
    }

    public void setFlowNodedefNodeTypeId(Long flowNodedefNodeTypeId) {
        this.flowNodedefNodeTypeId = flowNodedefNodeTypeId;
    }

    /**
     * Returns the stored BigDecimal itself; that is safe to share only because BigDecimal is
     * immutable.
     */
    public BigDecimal getNodeWeight() {
        return nodeWeight;
    }

    public void setNodeWeight(BigDecimal nodeWeight) {
        this.nodeWeight = nodeWeight;
    }

    /**
     * Null until setRoleWeight is called, so arithmetic on it needs a null check first.
     */
    public BigDecimal getRoleWeight() {
        return roleWeight;
    }

    public void setRoleWeight(BigDecimal roleWeight) {
        this.roleWeight = roleWeight;
    }
}
