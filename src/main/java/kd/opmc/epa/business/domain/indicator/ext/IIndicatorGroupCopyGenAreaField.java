/*
 * Extension point that turns one field name into another. getInstance resolves the implementation
 * registered with ServiceFactory.
 */
package kd.opmc.epa.business.domain.indicator.ext;

import kd.opmc.epa.business.ServiceFactory;

public interface IIndicatorGroupCopyGenAreaField {

	public static IIndicatorGroupCopyGenAreaField getInstance() {
		return ServiceFactory.getService(IIndicatorGroupCopyGenAreaField.class);
	}
	
	public String setCustomField(String fieldName);
}
