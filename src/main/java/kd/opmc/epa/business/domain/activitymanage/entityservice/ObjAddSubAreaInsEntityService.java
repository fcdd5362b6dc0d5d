/*
 * Reads plus/minus area instances of people from epa_objaddsubareains, by instance id or by
 * evaluation object. Each method loads a narrow column set. These are the score bounds with the
 * area configuration's ispartin flag, entry rows with their sequence, the
 * instance-to-configuration id pairing, or the soz and csoz fields.
 */
package kd.opmc.epa.business.domain.activitymanage.entityservice;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;

/**
 * 人员加扣分实例的操作。
 */
public class ObjAddSubAreaInsEntityService extends AbstractAreaInsEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_objaddsubareains");

    public static ObjAddSubAreaInsEntityService getInstance() {
        return ServiceFactory.getService(ObjAddSubAreaInsEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * 查询最大最小分数等信息
     *
     * @param pks 人员加扣分实例ID
     * @return 最大最小分数等
     */
    public DynamicObject[] queryAreaInfoByIds(Set<Long> pks) {
        QFilter qFilter = new QFilter("id", "in", pks);
        // ispartin is read through the areaconf reference in the same query, so the configuration
        // needs no separate lookup.
        return this.query("minareascore, maxareascore, areaconf.ispartin", new QFilter[]{qFilter});
    }

    /**
     * 根据主键查询实体信息
     *
     * @param pk 人员加扣分实例ID
     * @return 加扣分实例
     */
    public DynamicObject[] queryAreaEntryById(Long pk) {
        QFilter qFilter = new QFilter("id", "=", pk);
        // Selecting entryentity.seq brings each entry row's sequence number, so callers can keep
        // the rows in order.
        return this.query("entryentity,entryentity.seq", new QFilter[]{qFilter});
    }
    
    /**
     * 根据主键查询区域配置
     *
     * @param pks 人员加扣分实例ID集合
     * @return 加扣分实例
     */
    public DynamicObject[] queryAreaConfById(List<Long> pks) {
        QFilter qFilter = new QFilter("id", "in", pks);
        // Pairs each instance id with its areaconf.id so callers can map instances to their area
        // configuration.
        return this.query("id,areaconf.id", new QFilter[]{qFilter});
    }

    /**
     * 查询加减分实例的相关分数
     *
     * @param actObjIds  活动评估对象id
     */
    public DynamicObject[] querySozByActObjId(List<Long> actObjIds) {
        // Filters on areaactevalobj, the evaluation object link, not on the instance id.
        QFilter qFilter = new QFilter("areaactevalobj", "in", actObjIds);
        return this.query("soz, csoz", new QFilter[]{qFilter});
    }
}
