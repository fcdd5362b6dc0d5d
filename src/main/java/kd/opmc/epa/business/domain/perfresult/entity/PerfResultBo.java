/*
 * Carries one person's performance result between layers. It holds ids for the person, employment
 * and organisation, the performance file, activity, model, scheme and rule, plus a score, a level,
 * comment text and a list of OverAllResultEntityBo entries. Instances come from the all-arguments
 * constructor or from the nested Builder, whose build call forwards every field in constructor
 * order. Setters can change most fields afterwards, but rulescoref7 and perflevelf7 can be read
 * and are set only at construction.
 */
package kd.opmc.epa.business.domain.perfresult.entity;

import java.math.BigDecimal;
import java.util.List;

public class PerfResultBo {
    /**
     * 名称
     */
    private String name;
    /**
     * 人员id
     */
    private Long personId;
    /**
     * 任职经历
     */
    private Long empPosRelId;
    /**
     * 员工id
     */
    private Long employeeId;
    /**
     * 工作关系主职所在组织 A
     */
    private Long affiliateAdminOrgId;

    /**
     * Kept apart from employeeId and empPosRelId, and nothing in this class links or checks these
     * three ids against each other.
     */
    private Long depempId;
    /**
     * 绩效档案
     */
    private Long perfFileId;
    /**
     * 发起绩效档案活动分配的组织
     */
    private Long pmdOrgId;

    /**
     * 绩效活动
     */
    private Long activityId;
    /**
     * 考核模型
     */
    private Long assessModelId;

    /**
     * 考核方案
     */
    private Long schemeId;
    /**
     * 评价规则
     */
    private Long ruleScoreId;
    /**
     * 得分
     */
    private BigDecimal score;
    /**
     * 绩效等级
     */
    private Long perfLevelId;
    /**
     * 评语建议
     */
    private String assessLevel;

    /**
     * Holds the caller's list itself, not a copy, so entries later added or removed through that
     * list show up in this object; it stays null when the Builder never set it.
     */
    private  List<OverAllResultEntityBo> overAllResultEntityBos;


    /**
     * rulescoref7 and perflevelf7 are separate values next to ruleScoreId and perfLevelId. Neither
     * has a setter, so changing them means building a new instance.
     */
    private  Long rulescoref7;
    private  Long perflevelf7;
    /**
     * Assigns all eighteen arguments exactly as given, with no null checks or defaults. Every id
     * parameter is a Long, so passing two of them in swapped order still compiles; the Builder
     * avoids this by naming each value.
     */
    public PerfResultBo(String name, Long personId, Long empPosRelId, Long employeeId, Long affiliateAdminOrgId, Long depempId, Long perfFileId, Long pmdOrgId, Long activityId, Long assessModelId, Long schemeId, Long ruleScoreId, BigDecimal score, Long perfLevelId, String assessLevel, List<OverAllResultEntityBo> overAllResultEntityBos, Long rulescoref7, Long perflevelf7) {
        this.name = name;
        this.personId = personId;
        this.empPosRelId = empPosRelId;
        this.employeeId = employeeId;
        this.affiliateAdminOrgId = affiliateAdminOrgId;
        this.depempId = depempId;
        this.perfFileId = perfFileId;
        this.pmdOrgId = pmdOrgId;
        this.activityId = activityId;
        this.assessModelId = assessModelId;
        this.schemeId = schemeId;
        this.ruleScoreId = ruleScoreId;
        this.score = score;
        this.perfLevelId = perfLevelId;
        this.assessLevel = assessLevel;
        this.overAllResultEntityBos = overAllResultEntityBos;
        this.rulescoref7 = rulescoref7;
        this.perflevelf7 = perflevelf7;
    }

    public void setName(String name) {
        this.name = name;
    }


    public void setPersonId(Long personId) {
        this.personId = personId;
    }

    public void setEmpPosRelId(Long empPosRelId) {
        this.empPosRelId = empPosRelId;
    }

    public void setEmployeeId(Long employeeId) {
        this.employeeId = employeeId;
    }

    public void setAffiliateAdminOrgId(Long affiliateAdminOrgId) {
        this.affiliateAdminOrgId = affiliateAdminOrgId;
    }

    public void setDepempId(Long depempId) {
        this.depempId = depempId;
    }

    public void setPerfFileId(Long perfFileId) {
        this.perfFileId = perfFileId;
    }

    public void setPmdOrgId(Long pmdOrgId) {
        this.pmdOrgId = pmdOrgId;
    }

    public void setActivityId(Long activityId) {
        this.activityId = activityId;
    }

    public void setAssessModelId(Long assessModelId) {
        this.assessModelId = assessModelId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public void setRuleScoreId(Long ruleScoreId) {
        this.ruleScoreId = ruleScoreId;
    }

    /**
     * Stores the BigDecimal unchanged, with no scale or rounding applied, so a score of 87.50
     * keeps scale 2 and is not equal to 87.5 under BigDecimal.equals.
     */
    public void setScore(BigDecimal score) {
        this.score = score;
    }

    public void setPerfLevelId(Long perfLevelId) {
        this.perfLevelId = perfLevelId;
    }

    public void setAssessLevel(String assessLevel) {
        this.assessLevel = assessLevel;
    }

    /**
     * Replaces the list reference outright; passing null makes getOverAllResultEntityBos return
     * null.
     */
    public void setOverAllResultEntityBos(List<OverAllResultEntityBo> overAllResultEntityBos) {
        this.overAllResultEntityBos = overAllResultEntityBos;
    }


    public String getName() {
        return name;
    }

    public Long getPersonId() {
        return personId;
    }

    public Long getEmpPosRelId() {
        return empPosRelId;
    }

    public Long getEmployeeId() {
        return employeeId;
    }

    public Long getAffiliateAdminOrgId() {
        return affiliateAdminOrgId;
    }

    public Long getDepempId() {
        return depempId;
    }

    public Long getPerfFileId() {
        return perfFileId;
    }
    public Long getActivityId() {
        return activityId;
    }

    public Long getAssessModelId() {
        return assessModelId;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public Long getRuleScoreId() {
        return ruleScoreId;
    }

    public BigDecimal getScore() {
        return score;
    }

    public Long getPerfLevelId() {
        return perfLevelId;
    }

    public String getAssessLevel() {
        return assessLevel;
    }

    /**
     * Returns the stored list itself, so a caller that modifies it changes this object's state.
     */
    public List<OverAllResultEntityBo> getOverAllResultEntityBos() {
        return overAllResultEntityBos;
    }

    public Long getPmdOrgId() {
        return pmdOrgId;
    }

    public Long getPerflevelf7() {
        return perflevelf7;
    }

    public Long getRulescoref7() {
        return rulescoref7;
    }

    /**
     * Each chained call returns this same Builder, and build reads the current fields every time
     * it is called. For example, calling score then build, then perfLevelId then build again,
     * gives two objects that share the earlier values, including the same list reference.
     */
    public static class Builder {
        private String name;
        private Long personId;
        private Long empPosRelId;
        private Long employeeId;
        private Long affiliateAdminOrgId;
        private Long depempId;
        private Long perfFileId;
        private Long activityId;
        private Long assessModelId;
        private Long schemeId;
        private Long ruleScoreId;
        private BigDecimal score;
        private Long perfLevelId;
        private String assessLevel;
        private List<OverAllResultEntityBo> overAllResultEntityBos;
        private Long pmdOrgId;
        private Long perflevelf7;
        private Long rulescoref7;


        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder pmdOrgId(Long pmdOrgId) {
            this.pmdOrgId = pmdOrgId;
            return this;
        }

        public Builder personId(Long personId) {
            this.personId = personId;
            return this;
        }

        public Builder empPosRelId(Long empPosRelId) {
            this.empPosRelId = empPosRelId;
            return this;
        }

        public Builder employeeId(Long employeeId) {
            this.employeeId = employeeId;
            return this;
        }

        public Builder affiliateAdminOrgId(Long affiliateAdminOrgId) {
            this.affiliateAdminOrgId = affiliateAdminOrgId;
            return this;
        }

        public Builder depempId(Long depempId) {
            this.depempId = depempId;
            return this;
        }

        public Builder perfFileId(Long perfFileId) {
            this.perfFileId = perfFileId;
            return this;
        }

        public Builder activityId(Long activityId) {
            this.activityId = activityId;
            return this;
        }

        public Builder assessModelId(Long assessModelId) {
            this.assessModelId = assessModelId;
            return this;
        }

        public Builder schemeId(Long schemeId) {
            this.schemeId = schemeId;
            return this;
        }

        public Builder ruleScoreId(Long ruleScoreId) {
            this.ruleScoreId = ruleScoreId;
            return this;
        }

        public Builder score(BigDecimal score) {
            this.score = score;
            return this;
        }

        public Builder perfLevelId(Long perfLevelId) {
            this.perfLevelId = perfLevelId;
            return this;
        }

        public Builder assessLevel(String assessLevel) {
            this.assessLevel = assessLevel;
            return this;
        }

        public Builder overAllResultEntityBos(List<OverAllResultEntityBo> overAllResultEntityBos) {
            this.overAllResultEntityBos = overAllResultEntityBos;
            return this;
        }

        /**
         * Named ruleScoreF7 but fills rulescoref7, and the Builder has no method called
         * rulescoref7.
         */
        public Builder ruleScoreF7(Long rulescoref7) {
            this.rulescoref7 = rulescoref7;
            return this;
        }

        /**
         * Named perfLevelF7 but fills perflevelf7.
         */
        public Builder perfLevelF7(Long perflevelf7) {
            this.perflevelf7 = perflevelf7;
            return this;
        }


        /**
         * Argument order must match the constructor: pmdOrgId goes eighth, right after perfFileId,
         * and rulescoref7 comes before perflevelf7. Because every id is typed Long, a misplaced
         * argument would compile and quietly land in the wrong field.
         */
        public PerfResultBo build() {
            return new PerfResultBo(name, personId, empPosRelId, employeeId, affiliateAdminOrgId, depempId, perfFileId,
                    pmdOrgId,activityId, assessModelId, schemeId, ruleScoreId, score, perfLevelId, assessLevel, overAllResultEntityBos, rulescoref7, perflevelf7);
        }
    }

    /**
     * Returns a fresh Builder on each call, with every field null until set.
     */
    public static Builder builder() {
        return new Builder();
    }


    /**
     * Joins field values into one line by string concatenation. A null value prints as null, and
     * the list prints through its own toString.
     */
    @Override
    public String toString() {
        return "PerfResultBo{" +
                "name='" + name +
                ", personId=" + personId +
                ", empPosRelId=" + empPosRelId +
                ", employeeId=" + employeeId +
                ", affiliateAdminOrgId=" + affiliateAdminOrgId +
                ", depempId=" + depempId +
                ", perfFileId=" + perfFileId +
                ", activityId=" + activityId +
                ", assessModelId=" + assessModelId +
                ", schemeId=" + schemeId +
                ", ruleScoreId=" + ruleScoreId +
                ", score=" + score +
                ", rulescoref7=" + rulescoref7 +
                ", perflevelf7=" + perflevelf7 +
                ", perfLevelId=" + perfLevelId +
                ", assessLevel='" + assessLevel + '\'' +
                ", overAllResultEntityBos='" + overAllResultEntityBos + '\'' +
                '}';
    }
}
