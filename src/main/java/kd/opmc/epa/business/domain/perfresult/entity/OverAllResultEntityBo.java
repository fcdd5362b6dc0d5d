/*
 * Holds one overall-result entry: a role type id, a user id, an overall text value and the time it
 * was given. Values are set once through the constructor or the nested Builder and read back
 * through getters, and PerfResultBo keeps a list of these entries.
 */
package kd.opmc.epa.business.domain.perfresult.entity;

import java.util.Date;

public class OverAllResultEntityBo {
    private final Long roleTypeId;
    private final Long userid;
    private final String overall;
    /**
     * The final fields fix only the references, and the Date is stored as passed, so a caller that
     * later mutates that Date object changes what getOverallTime returns.
     */
    private final Date overallTime;

    public OverAllResultEntityBo(Long roleTypeId, Long userid, String overall, Date overallTime) {
        this.roleTypeId = roleTypeId;
        this.userid = userid;
        this.overall = overall;
        this.overallTime = overallTime;
    }

    public Long getRoleTypeId() {
        return roleTypeId;
    }

    public Long getUserid() {
        return userid;
    }

    public String getOverall() {
        return overall;
    }

    public Date getOverallTime() {
        return overallTime;
    }

    /**
     * Builder fields start null, and build passes whatever was set straight to the constructor, so
     * an unset property gives a null getter result rather than an error.
     */
    public static class Builder {
        private Long roleTypeId;
        private Long userid;
        private String overall;
        private Date overallTime;

        public Builder roleTypeId(Long roleTypeId) {
            this.roleTypeId = roleTypeId;
            return this;
        }

        public Builder userid(Long userid) {
            this.userid = userid;
            return this;
        }

        public Builder overall(String overall) {
            this.overall = overall;
            return this;
        }

        public Builder overallTime(Date overallTime) {
            this.overallTime = overallTime;
            return this;
        }

        public OverAllResultEntityBo build() {
            return new OverAllResultEntityBo(roleTypeId, userid, overall, overallTime);
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String toString() {
        return "OverAllResultEntityBo{" +
                ", roleTypeId=" + roleTypeId +
                ", userid=" + userid +
                ", overall='" + overall + '\'' +
                ", overallTime=" + overallTime +
                '}';
    }
}
