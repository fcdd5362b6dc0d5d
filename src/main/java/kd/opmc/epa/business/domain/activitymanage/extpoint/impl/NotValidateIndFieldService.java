/*
 * Default list of indicator category fields exempt from validation.
 */
package kd.opmc.epa.business.domain.activitymanage.extpoint.impl;

import java.util.Collections;
import java.util.Set;

import kd.opmc.epa.business.domain.activitymanage.extpoint.INotValidateIndFieldService;

public class NotValidateIndFieldService implements INotValidateIndFieldService {

    @Override
    public Set<String> getNotValidateField() {
        // Collections.singleton gives an immutable one-element set, so callers cannot add to it.
        return Collections.singleton ("");
    }
}
