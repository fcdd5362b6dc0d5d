/*
 * Loads the score-related fields of area instance records by id, choosing which fields to select
 * from the entity name reported by the subclass's service helper.
 */
package kd.opmc.epa.business.domain.activitymanage.entityservice;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public abstract class AbstractAreaInsEntityService extends OpmcEntityService {

	/**
	 * 查询领域实例的分值相关字段
	 * 
	 * @param pks
	 *            - 领域实例ids
	 */
	public DynamicObject[] queryAreaByIds(Set<Long> pks) {
		QFilter qFilter = new QFilter("id", QCP.in, pks);
		// Only the epa_objaddsubareains entity also gets minareascore and maxareascore; any other
		// entity returns just csoz, soz and the audit fields.
		String fields = "epa_objaddsubareains".equals(getServiceHelper().getEntityName())
				? "minareascore, maxareascore, soz, csoz, modifier, modifytime"
				: "csoz, soz, modifier, modifytime";
		return query(fields, new QFilter[] {qFilter});
	}
}
