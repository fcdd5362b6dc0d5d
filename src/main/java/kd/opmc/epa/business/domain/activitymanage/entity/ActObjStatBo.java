/*
 * Counts activity objects by assessment status and keeps a running total.
 */
package kd.opmc.epa.business.domain.activitymanage.entity;

import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;

public class ActObjStatBo {

    private int joined = 0;

    private int haveInHand = 0;
    private int completed = 0;

    private int all = 0;

    public ActObjStatBo() {
    }


    /**
     * Compares the status against the JOINED, HAVE_IN_HAND and COMPLETED enum values and raises at
     * most one of those counters. It then always raises the total, so a null or unknown status
     * counts only toward the total. Example: JOINED, COMPLETED, "x" give joined 1, completed 1,
     * all 3. Returns this so calls can be chained.
     */
    public ActObjStatBo countActObj(String assessStatus){

        if(AssessStausEnum.JOINED.getStatus().equals(assessStatus)){
            joined ++;
        }else if(AssessStausEnum.HAVE_IN_HAND.getStatus().equals(assessStatus)){
            haveInHand ++;
        }else if(AssessStausEnum.COMPLETED.getStatus().equals(assessStatus)){
            completed ++;
        }

        all ++;

        return this;
    }

    public int getJoined() {
        return joined;
    }

    public int getHaveInHand() {
        return haveInHand;
    }

    public int getCompleted() {
        return completed;
    }

    public int getAll() {
        return all;
    }
}
