/*
 * Default implementation of the SOE update check, which always answers true.
 */
package kd.opmc.epa.business.domain.evaluating.extpoint.impl;

import kd.opmc.epa.business.domain.evaluating.extpoint.IIsUpdateSoeService;

public class IsUpdateSoeServiceImpl implements IIsUpdateSoeService {

    @Override
    public boolean isUpdateSoe() {
        return true;
    }
    
}
