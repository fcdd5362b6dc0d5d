package kd.opmc.epa.business.domain.scheme.entityservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;

/**
 * 考核对象实体服务, entity "epa_assessobject": one performance file ("perfile") joined to a
 * scheme ("scheme") in an assess group ("assgroup").
 */
public class AssessObjectEntityService extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_assessobject");

    /**
     * The fields read by the callers of the id lookups.
     */
    private static final String LIST_SELECT_FIELDS = "id,perfile,assgroup,scheme,startcycle,endcycle,person,employee,"
            + "empposorgrel,lastjoindate,datasource,datasourcetype";

    /**
     * The organisation of an object is the administrative organisation of its performance file.
     */
    private static final String ORG_FIELD = "perfile.affiliateadminorg";

    public static AssessObjectEntityService getInstance() {
        return ServiceFactory.getService(AssessObjectEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * 查询方案内的考核对象
     */
    public DynamicObject[] queryListBySchemeId(String selectFields, Long schemeId) {
        return query(selectFields, new QFilter[]{new QFilter("scheme", "=", schemeId)});
    }

    /**
     * 查询考核组内的考核对象
     */
    public DynamicObject[] queryListByAssessGroupIdList(String selectFields, List<Long> assessGroupIdList) {
        return query(selectFields, new QFilter[]{new QFilter("assgroup", "in", assessGroupIdList)});
    }

    /**
     * 根据id查询考核对象 (the list fields only)
     */
    public DynamicObject[] queryListByIds(List<Long> ids) {
        return query(LIST_SELECT_FIELDS, new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * 根据id查询考核对象 (all fields)
     */
    public DynamicObject[] queryAllObjByIds(List<Long> ids) {
        return query(new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * 查询方案内属于这些组织的考核对象
     */
    public DynamicObject[] queryListBySchemeIdNOrg(long schemeId, List<Long> orgIds) {
        QFilter filter = new QFilter("scheme", "=", schemeId).and(ORG_FIELD, "in", orgIds);
        return query("id", new QFilter[]{filter});
    }

    /**
     * 查询方案内不属于这些组织的考核对象
     */
    public DynamicObject[] queryListNotContainOrg(Long schemeId, List<Long> orgIds) {
        QFilter filter = new QFilter("scheme", "=", schemeId).and(ORG_FIELD, "not in", orgIds);
        return query("id", new QFilter[]{filter});
    }
}
