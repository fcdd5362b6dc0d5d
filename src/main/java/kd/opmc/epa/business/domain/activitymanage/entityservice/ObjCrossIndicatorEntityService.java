/*
 * Query helpers for the cross-assessment indicator entity "epa_actevalobjind". Each query method
 * passes one QFilter and a fixed column list to a method inherited from OpmcEntityService: query,
 * queryOriginalArray or queryOne. Those methods reach the entity through the static HELPER that
 * getServiceHelper returns. Callers get the shared instance from ServiceFactory.getInstance.
 */
package kd.opmc.epa.business.domain.activitymanage.entityservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;

/**
 * @desc 评估对象对应的交叉考核指标
 */
public class ObjCrossIndicatorEntityService extends OpmcEntityService {

    public static ObjCrossIndicatorEntityService getInstance() {
        return ServiceFactory.getService(ObjCrossIndicatorEntityService.class);
    }

    /**
     * Bound to "epa_actevalobjind"; getServiceHelper hands this to the inherited query methods, so
     * every lookup below reads that entity.
     */
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_actevalobjind");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }


    public  DynamicObject[] queryIndicatorByObjIds(List<Long> evalObjIds) {
        QFilter qFilter = new QFilter("actevalobj", QCP.in, evalObjIds);
        // Unlike the other lookups by evaluated-object id, this one goes through
        // queryOriginalArray rather than query.
        return queryOriginalArray("indicator, areareg, actevalobj,area", new QFilter[]{qFilter});
    }

    /**
     * The caller supplies the whole select clause, for example "indicator,area", so the columns
     * returned depend entirely on selectField.
     */
    public DynamicObject[] queryIndicatorFieldByObjIds(String selectField, List<Long> evalObjIds) {
        QFilter qFilter = new QFilter("actevalobj", QCP.in, evalObjIds);
        return query(selectField, new QFilter[]{qFilter});
    }

    public DynamicObject[] queryActObjByCrossId(Object[] pkValues) {
        QFilter qFilter = new QFilter("id", QCP.in, pkValues);
        return query("indicator, areareg, actevalobj, person, issetted, area", new QFilter[]{qFilter});
    }

    public DynamicObject[] queryNameByIndicatorId(List<Long> indicators) {
        QFilter qFilter = new QFilter("indicator", QCP.in, indicators);
        return query("indicator, indctrname", new QFilter[]{qFilter});
    }

    public DynamicObject[] queryIndicator(Long activityId, Object flowId, String nodeStatus, Long nodeId, int index) {
        // flowId's toString must parse as a long, or Long.parseLong throws NumberFormatException.
        // The five conditions are joined with and, so a row must match the flow, activity, node
        // status, node id and node index together, the last four read through the actevalobj
        // reference.
        QFilter qFilter = new QFilter("actevalobj.evalflow", QCP.equals, Long.parseLong(flowId.toString()))
                .and("activity", QCP.equals, activityId)
                .and("actevalobj.nodestatus", QCP.equals, nodeStatus)
                .and("actevalobj.assessnode", QCP.equals, nodeId)
                .and("actevalobj.nodeindex", QCP.equals, index);
        return query("indicator", new QFilter[]{qFilter});
    }

    public DynamicObject[] queryByFilter(QFilter qFilter) {
        // Same column list as queryActObjByCrossId, but the caller builds the filter.
        return query("indicator, areareg, actevalobj, person, issetted, area", new QFilter[]{qFilter});
    }

    public DynamicObject[] queryByIndicatorId(List<Long> indicators) {
        QFilter qFilter = new QFilter("indicator", QCP.in, indicators);
        return query("indicator, indctrname, areaname, area, areareg", new QFilter[]{qFilter});
    }

    /**
     * Same filter and columns as ObjImportScoreIndEntityService.queryOneByAreaInstId, applied to
     * this entity instead.
     */
    public DynamicObject queryOneByAreaInstId(long areaInstId) {
        QFilter qFilter = new QFilter("area", QCP.equals, areaInstId);
        return queryOne("modifytime, modifier, areaname", new QFilter[]{qFilter});
    }
}
