/*
 * Application-layer facade for assessment objects and their performance files. Most methods
 * forward their arguments unchanged to the assessment object domain service. queryListByActivity
 * has its own logic: it reads the scheme id and the assessment scope id from an activity, finds
 * the matching assessment groups through the group entity service, and then queries objects by
 * those group ids. Both services are class-level singletons shared by all instances.
 */
package kd.opmc.epa.business.application.service.scheme;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.scheme.entityservice.AssessGroupEntityService;
import kd.opmc.epa.business.domain.scheme.service.AssessObjectDomainService;

public class AssessObjectApplicationService {

    private static final AssessObjectDomainService DOMAIN_SERVICE = AssessObjectDomainService.getInstance();

    /**
     * Used only by queryListByActivity, to find assessment groups from a scheme and a scope.
     */
    private static final AssessGroupEntityService ASSESS_GROUP_ENTITY_SERVICE = AssessGroupEntityService.getInstance();

    public static AssessObjectApplicationService getInstance() {
        return ServiceFactory.getService(AssessObjectApplicationService.class);
    }

    public void save(DynamicObject[] dataEntities) {
        DOMAIN_SERVICE.save(dataEntities);
    }

    public DynamicObject[] saveAssessObject(Long schemeId, DynamicObjectCollection assessobject, DynamicObject object) {
        return DOMAIN_SERVICE.saveAssessObject(schemeId, assessobject, object);
    }

    public DynamicObject[] saveAssessObjectWithInput(Long schemeId, DynamicObjectCollection assessobject, DynamicObject object) {
        return DOMAIN_SERVICE.saveAssessObjectWithInput(schemeId, assessobject, object);
    }

    /**
     * The activity must carry its scheme and its execute scheme's assessment scope, because the
     * dotted property paths read the ids through those references. For example, scheme id 10 and
     * scope id 20 give the groups for that pair, and the ids of those groups become the filter
     * list for the object query.
     */
    public DynamicObject[] queryListByActivity(DynamicObject activity) {
        long schemeId = activity.getLong("scheme.id");
        long assessscopeId = activity.getLong("executescheme.assessscope.id");
        DynamicObject[] assessGroups = ASSESS_GROUP_ENTITY_SERVICE.queryAssessGroupArr(schemeId, assessscopeId);
        // If no groups match, an empty id list is passed on, and the result then depends on how
        // the domain service treats an empty list.
        List<Long> assessGroupIds = Arrays.stream(assessGroups)
                .map(item -> item.getLong("id")).collect(Collectors.toList());
        return DOMAIN_SERVICE.queryListByAssessGroupIdList(assessGroupIds);
    }

    public DynamicObject[] queryPerffileBySchemeId(Long schemeId) {
        return DOMAIN_SERVICE.queryPerffileBySchemeId(schemeId);
    }

    public DynamicObject[] getPerffileListByIds(List<Long> ids) {
        return DOMAIN_SERVICE.getPerffileListByIds(ids);
    }

    public DynamicObject generateEmpty() {
        return DOMAIN_SERVICE.generateEmpty();
    }

    public DynamicObject[] loadDynamicObjectArrayByIds(Object[] array) {
        return DOMAIN_SERVICE.loadDynamicObjectArrayByIds(array);
    }

    public List<Map<String, Object>> batchGetAllSubOrg(List<Long> orgIds, Date startData) {
        return DOMAIN_SERVICE.batchGetAllSubOrg(orgIds, startData);
    }

    public DynamicObject[] queryListByIds(List<Long> orgPersonIdList) {
        return DOMAIN_SERVICE.queryListByIds(orgPersonIdList);
    }

    /**
     * The map is keyed by organization id with a boolean for each entry, and it is passed through
     * unchanged.
     */
    public void deleteAssObjByOrgNSchemeId(long schemeId, Map<Long, Boolean> orgmap) {
       DOMAIN_SERVICE.deleteAssObjByOrgNSchemeId(schemeId, orgmap);
    }

    public void deleteOrgLowerAssObjByOrgNSchemeId(Long schemeId, Map<Long, Boolean> sonEvalOrgMap) {
        DOMAIN_SERVICE.deleteOrgLowerAssObjByOrgNSchemeId(schemeId, sonEvalOrgMap);
    }

    public DynamicObject[] queryAllObjByIds(List<Long> assObjIds) {
        return DOMAIN_SERVICE.queryAllObjByIds(assObjIds);
    }

    public int countNoJoinObj(List<QFilter> qFilterList) {
        return DOMAIN_SERVICE.countNoJoinObj(qFilterList);
    }

    public int countJoinObj(List<QFilter> qFilterList) {
        return DOMAIN_SERVICE.countJoinObj(qFilterList);
    }

    public void deleteAssessObjectByPerfFileIdList(long schemeId, List<Long> perfFileIdList) {
        DOMAIN_SERVICE.deleteAssessObjectByPerfFileIdList(schemeId, perfFileIdList);
    }

    public DynamicObject[] queryByFilters(QFilter[] qFilters) {
        return DOMAIN_SERVICE.queryByFilters(qFilters);
    }
}
