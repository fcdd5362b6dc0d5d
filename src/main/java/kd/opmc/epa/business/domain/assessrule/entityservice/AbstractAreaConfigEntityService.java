/*
 * Abstract base for area-configuration services, adding a lookup of one configuration with its
 * ordered field entries. Each concrete subclass supplies its own entity helper by overriding
 * getServiceHelper.
 */
package kd.opmc.epa.business.domain.assessrule.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public abstract class AbstractAreaConfigEntityService extends OpmcEntityService {


    /**
     * 根据主键查询分区配置，含原始数据
     *
     * @param pk
     * @return
     */
    public DynamicObject[] queryOriginAreaConfByPkt(Long pk) {
        // An in-filter with a single id matches just that id; sorting on entryentity.seq returns
        // entry rows in sequence order.
        QFilter qFilter = new QFilter("id", QCP.in, pk);
        return queryOriginalArray("id, areacustname, entryentity.fieldcustname, entryentity.areafield.number",
                new QFilter[]{qFilter}, "entryentity.seq");
    }

}
