package kd.opmc.epa.business.domain.scheme.entity;

import java.util.List;

/**
 * A multi-period summary rule as set on the page, saved by MpRuleEntityService.saveByVo into
 * epa_mprule.
 */
public class MpRuleSetVO {

    /**
     * 多周期汇总模式
     */
    private String mpmode;

    /**
     * 加权汇总不满足处理规则
     */
    private String erdealrule;

    /**
     * the formula as displayed; it becomes the rule's name
     */
    private String mpformula;

    /**
     * the formula in the form that is stored
     */
    private String mpformulaForSave;

    /**
     * the periods of the rule; must not be null when saved
     */
    private List<MpRuleSetEntryVO> entryentities;

    public String getMpmode() {
        return mpmode;
    }

    public void setMpmode(String mpmode) {
        this.mpmode = mpmode;
    }

    public String getErdealrule() {
        return erdealrule;
    }

    public void setErdealrule(String erdealrule) {
        this.erdealrule = erdealrule;
    }

    public String getMpformula() {
        return mpformula;
    }

    public void setMpformula(String mpformula) {
        this.mpformula = mpformula;
    }

    public String getMpformulaForSave() {
        return mpformulaForSave;
    }

    public void setMpformulaForSave(String mpformulaForSave) {
        this.mpformulaForSave = mpformulaForSave;
    }

    public List<MpRuleSetEntryVO> getEntryentities() {
        return entryentities;
    }

    public void setEntryentities(List<MpRuleSetEntryVO> entryentities) {
        this.entryentities = entryentities;
    }
}
