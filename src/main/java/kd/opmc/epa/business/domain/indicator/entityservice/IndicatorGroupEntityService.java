/*
 * Entity service bound to the epa_indicatorgroup entity. The inherited OpmcEntityService logic
 * does its data work through the helper from getServiceHelper, and instances come from
 * ServiceFactory.
 */
package kd.opmc.epa.business.domain.indicator.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class IndicatorGroupEntityService extends OpmcEntityService {


	/**
	 * Created once when the class loads and shared by every instance.
	 */
	private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_indicatorgroup");
	
	public static IndicatorGroupEntityService getInstance() {
		return ServiceFactory.getService(IndicatorGroupEntityService.class);
	}
	

	@Override
	protected HRBaseServiceHelper getServiceHelper() {
		return HELPER;
	}

}
