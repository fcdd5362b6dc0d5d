/*
 * Default implementation of the plus/minus area configuration count extension point.
 */
package kd.opmc.epa.business.domain.activitymanage.extpoint.impl;

import kd.opmc.epa.business.domain.activitymanage.extpoint.IAssessFormPlusMinusAreaConfService;

public class AssessFormPlusMinusAreaConfServiceImpl implements IAssessFormPlusMinusAreaConfService {


    @Override
    public int getPlusMinusAreaConfSize(){
        // Returns the fixed count 1 regardless of any form or configuration data.
        return 1;
    }
}
