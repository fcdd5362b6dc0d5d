// Stand-in for the performance base's FlowRuProcBo: what the module hands the workflow to create a run process for one evaluation (or interview) object: flow version, person, orgs, period, activity, setting mode, flow type and batch number; made with builder().
package kd.opmc.pbs.business.domain.workflow.entity;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

public class FlowRuProcBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long flowVid;
    private DynamicObject person;
    private long perfOrgId;
    private long adminOrgId;
    private Integer assessYear;
    private String assessPeriod;
    private long actEvalObjId;
    private long activityId;
    private long empPosRelId;
    private String settingMode;
    private String workflowType;
    private String batchNo;

    public static Builder builder() {
        return new Builder();
    }

    public Long getFlowVid() {
        return flowVid;
    }

    public DynamicObject getPerson() {
        return person;
    }

    public long getPerfOrgId() {
        return perfOrgId;
    }

    public long getAdminOrgId() {
        return adminOrgId;
    }

    public Integer getAssessYear() {
        return assessYear;
    }

    public String getAssessPeriod() {
        return assessPeriod;
    }

    public long getActEvalObjId() {
        return actEvalObjId;
    }

    public long getActivityId() {
        return activityId;
    }

    public long getEmpPosRelId() {
        return empPosRelId;
    }

    public String getSettingMode() {
        return settingMode;
    }

    public String getWorkflowType() {
        return workflowType;
    }

    public String getBatchNo() {
        return batchNo;
    }

    @Override
    public String toString() {
        return "FlowRuProcBo{flowVid=" + flowVid + ", actEvalObjId=" + actEvalObjId + ", activityId=" + activityId
                + ", perfOrgId=" + perfOrgId + ", adminOrgId=" + adminOrgId + ", assessYear=" + assessYear
                + ", assessPeriod=" + assessPeriod + ", person=" + (person == null ? null : person.getPkValue())
                + ", settingMode=" + settingMode + ", workflowType=" + workflowType + ", batchNo=" + batchNo + "}";
    }

    public static class Builder {

        private final FlowRuProcBo bo = new FlowRuProcBo();

        public Builder flowVid(Long flowVid) {
            bo.flowVid = flowVid;
            return this;
        }

        public Builder person(DynamicObject person) {
            bo.person = person;
            return this;
        }

        public Builder perfOrgId(long perfOrgId) {
            bo.perfOrgId = perfOrgId;
            return this;
        }

        public Builder adminOrgId(long adminOrgId) {
            bo.adminOrgId = adminOrgId;
            return this;
        }

        public Builder assessYear(Integer assessYear) {
            bo.assessYear = assessYear;
            return this;
        }

        public Builder assessPeriod(String assessPeriod) {
            bo.assessPeriod = assessPeriod;
            return this;
        }

        public Builder actEvalObjId(long actEvalObjId) {
            bo.actEvalObjId = actEvalObjId;
            return this;
        }

        public Builder activityId(long activityId) {
            bo.activityId = activityId;
            return this;
        }

        public Builder empPosRelId(long empPosRelId) {
            bo.empPosRelId = empPosRelId;
            return this;
        }

        public Builder settingMode(String settingMode) {
            bo.settingMode = settingMode;
            return this;
        }

        public Builder workflowType(String workflowType) {
            bo.workflowType = workflowType;
            return this;
        }

        public Builder batchNo(String batchNo) {
            bo.batchNo = batchNo;
            return this;
        }

        public FlowRuProcBo build() {
            return bo;
        }
    }
}
