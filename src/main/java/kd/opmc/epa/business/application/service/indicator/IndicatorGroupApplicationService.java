/*
 * Acts as a thin application-layer facade for indicator groups, indicator areas and their entries.
 * Every public method except one forwards its arguments unchanged to the
 * IndicatorGroupDomainService instance held in a static field and returns that result as is. The
 * exception, updateWeightAndIndctrScore, forwards to the
 * ActivityEvaluationObjectApplicationService instance instead. The two static service references
 * are the only shared state, so validation, persistence and any required call order are left to
 * the services behind them.
 */
package kd.opmc.epa.business.application.service.indicator;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.domain.indicator.service.IndicatorGroupDomainService;
import kd.opmc.epa.common.constants.AssessProcessConstants;

public class IndicatorGroupApplicationService implements AssessProcessConstants {

    /**
     * Resolved once when the class loads and shared by every instance the factory hands out; all
     * indicator-group, area and area-entry calls go through it.
     */
    private final static IndicatorGroupDomainService INDICATOR_GROUP_DOMAIN_SERVICE = IndicatorGroupDomainService.getInstance();

    /**
     * Used only by updateWeightAndIndctrScore, which sends score recalculation to the
     * evaluation-object application layer rather than the indicator-group domain.
     */
    private final static ActivityEvaluationObjectApplicationService EVALUATION_OBJECT_APPLICATION_SERVICE = ActivityEvaluationObjectApplicationService.getInstance();

    /**
     * Instances come from ServiceFactory rather than a constructor; the class has no instance
     * fields, so any instance returned behaves the same.
     */
    public static IndicatorGroupApplicationService getInstance() {
        return ServiceFactory.getService(IndicatorGroupApplicationService.class);
    }

    /**
     * confId is a primitive long, so a caller passing a null Long fails on unboxing before the
     * domain layer is reached; the Long id the domain service returns is handed back unchanged.
     */
    public Long initIndicatorArea(DynamicObject areaReg, long confId) {
        return INDICATOR_GROUP_DOMAIN_SERVICE.initIndicatorArea(areaReg, confId);
    }

    public DynamicObject queryAssessForm(Object pk) {
        return INDICATOR_GROUP_DOMAIN_SERVICE.queryAssessForm(pk);
    }

    /**
     * Two overloads share this name: this one takes caller-built select properties, filters and
     * order-by text, while the List overload looks groups up by primary keys.
     */
    public DynamicObject[] queryIndicatorGroups(String selectProperties, QFilter[] filters, String orderBys) {
        return INDICATOR_GROUP_DOMAIN_SERVICE.queryIndicatorGroups(selectProperties, filters, orderBys);
    }

    public void deleteIndicatorGroup(DynamicObject dy) {
        INDICATOR_GROUP_DOMAIN_SERVICE.deleteIndicatorGroup(dy);
    }

    public DynamicObject queryAssessFormByActivityId(Long ActivityId) {
        return INDICATOR_GROUP_DOMAIN_SERVICE.queryAssessFormByActivityId(ActivityId);
    }

    public DynamicObject queryIndicatorGroup(Object pkId) {
        return INDICATOR_GROUP_DOMAIN_SERVICE.queryOne(pkId);
    }

    public DynamicObject[] queryIndicatorGroups(List<Object> pkIds) {
        return INDICATOR_GROUP_DOMAIN_SERVICE.queryIndicatorGroups(pkIds);
    }

    /**
     * The selected group, the set of names that already exist and the activity id pass through
     * untouched; the Long and string list in the returned tuple are whatever the domain copy
     * produces.
     */
    public Tuple<Long, List<String>> copyIndicatorGroup(DynamicObject selectIndicatorGroup, Set<String> isExistNames,
        Long activityId) {
        return INDICATOR_GROUP_DOMAIN_SERVICE.copyIndicatorGroup(selectIndicatorGroup, isExistNames, activityId);
    }

    public boolean isRefActevalObj(Object pkId) {
        return INDICATOR_GROUP_DOMAIN_SERVICE.isRefActevalObj(pkId);
    }

    public boolean isProcessOrDistrActevalObj(Object pkId) {
        return INDICATOR_GROUP_DOMAIN_SERVICE.isProcessOrDistrActevalObj(pkId);
    }

    public void addObjIndicatorAreaEntry(Long areaRegId, Long areaId, DynamicObject IndicatorAreaEntry) {
        INDICATOR_GROUP_DOMAIN_SERVICE.addObjIndicatorAreaEntry(areaRegId, areaId, IndicatorAreaEntry);
    }

    /**
     * Differs from deleteObjIndicatorAreaEntry only in also passing areaId to a separate domain
     * method; both simply forward.
     */
    public void deleteAndUpdateSeqObjIndicatorAreaEntry(Long areaRegId, Long areaId, Long areaEntryId) {
        INDICATOR_GROUP_DOMAIN_SERVICE.deleteAndUpdateSeqObjIndicatorAreaEntry(areaRegId, areaId, areaEntryId);
    }

    /**
     * Overloaded name: this form returns a yes/no answer for one entry under an area registration,
     * while the List form returns a map keyed by Long.
     */
    public boolean queryObjIndicatorAreaEntry(Long areaRegId, DynamicObject IndicatorAreaEntry) {
        return INDICATOR_GROUP_DOMAIN_SERVICE.queryObjIndicatorAreaEntry(areaRegId, IndicatorAreaEntry);
    }

    public Map<Long, DynamicObject> queryObjIndicatorAreaEntry(List<Long> objGenIndicatorIds,
        List<Long> objAddsubIndicatorIds) {
        return INDICATOR_GROUP_DOMAIN_SERVICE.queryObjIndicatorAreaEntry(objGenIndicatorIds, objAddsubIndicatorIds);
    }

    public void updateObjIndicatorAreaEntry(Long areaRegId, DynamicObject IndicatorAreaEntry) {
        INDICATOR_GROUP_DOMAIN_SERVICE.updateObjIndicatorAreaEntry(areaRegId, IndicatorAreaEntry);
    }

    public void deleteObjIndicatorAreaEntry(Long areaRegId, Long areaEntryId) {
        INDICATOR_GROUP_DOMAIN_SERVICE.deleteObjIndicatorAreaEntry(areaRegId, areaEntryId);
    }

    /**
     * name and value travel as a generic field name and value pair, so any type check on value is
     * left to the domain layer.
     */
    public void updateObjIndicatorArea(Long areaRegId, Long areaId, String name, Object value) {
        INDICATOR_GROUP_DOMAIN_SERVICE.updateObjIndicatorArea(areaRegId, areaId, name, value);
    }

    public boolean checkNameIndicatorAreaEntry(Long areaRegId, Long areaId, String name) {
        return INDICATOR_GROUP_DOMAIN_SERVICE.checkNameIndicatorAreaEntry(areaRegId, areaId, name);
    }

    /**
     * Takes a primitive long, so a null group id fails on unboxing here rather than in the domain
     * service.
     */
    public void updateEvalObjByIndicGroupId(long indicGroupId) {
        INDICATOR_GROUP_DOMAIN_SERVICE.updateEvalObjByIndicGroupId(indicGroupId);
    }

    /**
     * 更新权重和评估得分
     */
    public void updateWeightAndIndctrScore(Long objId) {
        // The only method here that uses the evaluation-object application service instead of the
        // indicator-group domain service.
        EVALUATION_OBJECT_APPLICATION_SERVICE.updateWeightAndIndctrScore(objId);
    }


    public DynamicObject queryIndicatorGuide(Long pkId) {
        return INDICATOR_GROUP_DOMAIN_SERVICE.queryIndicatorGuide(pkId);
    }
}
