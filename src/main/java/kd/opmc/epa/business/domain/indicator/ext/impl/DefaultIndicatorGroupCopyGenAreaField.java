/*
 * Default field-name hook that returns the given name unchanged, so nothing is renamed.
 */
package kd.opmc.epa.business.domain.indicator.ext.impl;

import kd.opmc.epa.business.domain.indicator.ext.IIndicatorGroupCopyGenAreaField;

public class DefaultIndicatorGroupCopyGenAreaField implements IIndicatorGroupCopyGenAreaField {

	@Override
	public String setCustomField(String fieldName) {
		return fieldName;
	}

}
