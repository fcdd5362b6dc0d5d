/*
 * Gives subclasses a lookup of indicator detail records by a set of ids, returning only the iecs,
 * ies and soi fields plus modifier and modifytime through the inherited query.
 */
package kd.opmc.epa.business.domain.activitymanage.entityservice;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public abstract class AbstractAreaIndicatorEntityService extends OpmcEntityService {

	/**
	 * 查询指标明细
	 * 
	 * @param pks
	 *            - 指标明细领域ids
	 */
	public DynamicObject[] queryIndicatorByIds(Set<Long> pks) {
		QFilter qFilter = new QFilter("id", QCP.in, pks);
		return query("iecs, ies, soi, modifier, modifytime", new QFilter[] {qFilter});
	}
}
