/*
 * Maps each tab of the manager workbench to a label id and a form id. Lookups by tab scan values()
 * in declaration order and return the first match. That order matters because tab names repeat:
 * "joinedap" appears for JOINED and ADD, and "planpartap" for ADD_PLAN_PART and PLAN_PART.
 * getTabsByLabId goes the other way and collects every tab that carries a given label.
 */
package kd.opmc.epa.business.domain.activitymanage.enums;

import java.util.ArrayList;
import java.util.List;

/**
 * 管理者工作台采用动态表单包
 */
public enum ProcessManageApEnum {
    JOINED("joinedap", "-2","epa_actevalobjjoined"),//已加入
    HAVE_IN_HAND("inhandap", "-2","epa_actevalobjinhand"), //进行中
    COMPLETED("completedap", "-2","epa_actevalobjcompleted"), //已完成
    ADD_EXITEDAP("exitedap", "-2","epa_actevalobjexited"), //已退出
    /**
     * ADD shares "joinedap" with JOINED, which is declared first, so getLabIdByTab("joinedap")
     * gives "-2". ADD is reached only when getTabsByLabId("-6") lists its tab.
     */
    ADD("joinedap", "-6","epa_actevalobjjoined"),//已加入
    ADD_PLAN_PART("planpartap", "-6","epa_actevalobjexited"), //已退出
    /**
     * ADD_PLAN_PART holds "planpartap" earlier, so getFormIdByTab("planpartap") gives
     * "epa_actevalobjexited" and not this form.
     */
    PLAN_PART("planpartap", "-3","epa_actevalobjnotjoins"), // 不参与
    TO_BE_FORMULATED("tobeformulatedap","1","epa_tobetargetformulate"), //待目标制定
    TARGET_FORMULATING("formulatingap","1","epa_targetformulating"), //目标制定中
    TARGET_FORMULATED("formulatedap","1","epa_targetformulated"), //目标已完成
    TO_BE_EVALUATED("tobeevaluatedap","4","epa_tobeevaluated"), //待考核
    EVALUATING("evaluatingap","4","epa_evaluating"), //评估中
    EVALUATED("evaluatedap","4","epa_evaluated"),  //评估完成
    TO_BE_CONFIRMED("tobeconfirmedap","8","epa_tobeconfirmed"), //目标制待确认
    CONFIRMING("confirmingap","8","epa_confirming"),//目标确认中
    CONFIRMED("confirmedap","8","epa_confirmed"), //目标已确认
    TO_BE_PERFORMSUM("toperformsum","5","epa_tobeperfsum"), //待业绩汇总
    PERFORMSUMED("performsumed","5","epa_perfsumed"), //已完成业绩汇总
    ASSESS_COMPLETED("assesscompletedap","-1","epa_actcompleted"), //考核完成
    COOPERATOR("coorganizerap","-7","epa_cooporganizer") //协同评估方
    ;

    private final String tab;
    private final String labId;
    private final String formId;

    ProcessManageApEnum(String tab, String labId,String formId) {
        this.tab = tab;
        this.labId = labId;
        this.formId = formId;
    }

    /**
     * Returns null when no tab matches, including for a null tab.
     */
    public static String getFormIdByTab(String tab){
        for (ProcessManageApEnum apEnum : ProcessManageApEnum.values()) {
            if (apEnum.tab.equals(tab)) {
                return apEnum.formId;
            }
        }
        return null;
    }

    public static String getLabIdByTab(String tab){
        for (ProcessManageApEnum apEnum : ProcessManageApEnum.values()) {
            if (apEnum.tab.equals(tab)) {
                return apEnum.labId;
            }
        }
        return null;
    }

    /**
     * Collects tabs in declaration order. For example, "1" gives tobeformulatedap, formulatingap
     * and formulatedap. An unknown label gives an empty list.
     */
    public static List<String> getTabsByLabId(String labId){
        List<String> tabs = new ArrayList<>(10);
        for (ProcessManageApEnum apEnum : ProcessManageApEnum.values()) {
            if (apEnum.labId.equals(labId)) {
                tabs.add(apEnum.tab);
            }
        }
        return tabs;
    }

    /**
     * Unlike the getters above, which return null, an unmatched tab falls back to JOINED.
     */
    public static ProcessManageApEnum getProcessManageApByTab(String tab) {
        for (ProcessManageApEnum apEnum : ProcessManageApEnum.values()) {
            if (apEnum.tab.equals(tab)) {
                return apEnum;
            }
        }
        return JOINED;
    }

    public String getTab() {
        return tab;
    }

    public String getLabId() {
        return labId;
    }

    public String getFormId() {
        return formId;
    }
}
