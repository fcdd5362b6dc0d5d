/*
 * Gathers scheme base info operations around SchemeBaseInfoEntityService, most of them with fixed
 * selector strings. It also bridges to external HR services: it resolves a person to a user
 * through HRPI, reads form tips, and expands an administrative org into its sub-orgs through HAOS.
 * The sub-org expansion feeds the check for whether evaluation objects in a scheme's activities
 * belong to given orgs. Deleting a scheme's details clears four dependent entity tables with one
 * shared filter on the scheme reference.
 */
package kd.opmc.epa.business.domain.scheme.service;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.activity.service.AssessActivityDomainService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.scheme.entityservice.AssessGroupEntityService;
import kd.opmc.epa.business.domain.scheme.entityservice.AssessObjectEntityService;
import kd.opmc.epa.business.domain.scheme.entityservice.AssignManagerEntityService;
import kd.opmc.epa.business.domain.scheme.entityservice.ObjectScopeEntityService;
import kd.opmc.epa.business.domain.scheme.entityservice.SchemeBaseInfoEntityService;
import kd.opmc.pbs.business.external.haos.IHAOSBatchAdminOrgInfoQueryService;
import kd.opmc.pbs.business.external.hrcs.IHRCSTipService;
import kd.opmc.pbs.business.external.hrpi.IHRPIPersonService;

public class SchemeBaseInfoDomainService {

    private static final SchemeBaseInfoEntityService SCHEME_BASE_INFO_ENTITY_SERVICE = SchemeBaseInfoEntityService.getInstance();
    private static final IHRPIPersonService PERSON_SERVICE = IHRPIPersonService.getInstance();
    private static final IHRCSTipService IHRCS_TIP_SERVICE = IHRCSTipService.getInstance();
    /**
     * 行政组织外部服务
     */
    private final static IHAOSBatchAdminOrgInfoQueryService HAOS_BATCH_ADMIN_ORG_INFO_QUERY_SERVICE = IHAOSBatchAdminOrgInfoQueryService.getInstance();

    private static final ActivityEvaluationObjectEntityService EVALUATION_OBJECT_ENTITY_SERVICE = ActivityEvaluationObjectEntityService.getInstance();

    /**
     * 实体服务
     */
    private static final ObjectScopeEntityService OBJECT_SCOPE_ENTITY = ObjectScopeEntityService.getInstance();
    private static final AssessGroupEntityService ASSESS_GROUP_ENTITY = AssessGroupEntityService.getInstance();
    private static final AssignManagerEntityService ASSIGN_MANAGER_ENTITY = AssignManagerEntityService.getInstance();
    private static final AssessObjectEntityService ASSESS_OBJECT_ENTITY = AssessObjectEntityService.getInstance();

    public static SchemeBaseInfoDomainService getInstance() {
        return ServiceFactory.getService(SchemeBaseInfoDomainService.class);
    }

    public DynamicObject[] queryListBySchemeId(String selectFields, Long schemeId) {
        return SCHEME_BASE_INFO_ENTITY_SERVICE.queryListBySchemeId(selectFields, schemeId);
    }

    public void save(DynamicObject[] dataEntities) {
        SCHEME_BASE_INFO_ENTITY_SERVICE.save(dataEntities);
    }

    public DynamicObject[] queryListBySchemeId(Long schemeId) {
        return SCHEME_BASE_INFO_ENTITY_SERVICE.queryListBySchemeId(schemeId);
    }

    /**
     * Sends a request map of the form person to a one-element id list, then reads the data map of
     * the reply, which is keyed by person id and holds a map with a user key. For example, person
     * 42 with data {42: {user: 7}} returns 7, and missing data or a missing entry for 42 returns
     * 0.
     */
    public Long getUserIdByPersonInfo(Long personId) {
        List<Long> personIds = new ArrayList<>(10);
        Map<String, List<Long>> idMaps = new HashMap<>(16);
        personIds.add(personId);
        idMaps.put("person", personIds);
        Map<String, Object> userIdByPersonInfo = PERSON_SERVICE.getUserIdByPersonInfo(idMaps);
        // These unchecked casts rely on the reply having exactly this shape.
        Map<Long, Object> data = (Map<Long, Object>) userIdByPersonInfo.get("data");
        long userId = 0L;
        if (data != null) {
            Map<String, Long> userInfo = (Map<String, Long>) data.get(personId);
            // A present entry must contain the user key, because a null value cannot be unboxed
            // into the long.
            userId = userInfo == null ? 0L : userInfo.get("user");
        }
        return userId;
    }

    public DynamicObject queryOneById(Long schemeId) {
        String selectField = "id, createorg, adminorg,schstatus";
        return SCHEME_BASE_INFO_ENTITY_SERVICE.queryOneById(selectField, schemeId);
    }

    /**
     * Looks up tips for the epa_scheme form and the given key, returning the first tip or an empty
     * string when there are none.
     */
    public String getTips(String key, DynamicObject dynamicObject) {
        List<String> tips = IHRCS_TIP_SERVICE.getTips("epa_scheme", key, dynamicObject);
        if (!ObjectUtils.isEmpty(tips)) {
            return tips.get(0);
        }
        return "";
    }


    /**
     * Expands a single org into its sub-org ids as of the current date, casting each result map's
     * orgId to Long.
     */
    public List<Long> getAllOrgIds(long id) {
        List<Long> list = Collections.singletonList(id);
        List<Map<String, Object>> resultList = HAOS_BATCH_ADMIN_ORG_INFO_QUERY_SERVICE.batchGetAllSubOrg(list, new Date());
        return resultList.stream().map(map -> (Long) map.get("orgId")).collect(Collectors.toList());
    }


    public DynamicObject queryOrgEntryById(Long schemeId) {
        return SCHEME_BASE_INFO_ENTITY_SERVICE.queryOneById("id,orgbasedata,iscontainlower", schemeId);
    }

    public DynamicObject queryCycleInfoById(Long schemeId) {
        return SCHEME_BASE_INFO_ENTITY_SERVICE.queryOneById("id,cycletype,cyclescheme,startyear,endyear,starttimetag,endtimetag,isperiodassess,periodconfentity.pcycletype", schemeId);
    }

    /**
     * Gathers the ids of every activity under scheme pkValue and asks whether any evaluation
     * object of those activities sits in the chosen org set. With isContainLower, the set is
     * orgId's sub-org tree as of today, and orgId itself is removed unless isContainCur is set.
     * For example, org 1 with sub-orgs 2 and 3, with isContainCur false, checks {2, 3}. Without
     * isContainLower, only orgId is checked and isContainCur has no effect.
     */
    public boolean queryOrgIsExistEvalObjInAct(Long pkValue, Long orgId, boolean isContainCur, boolean isContainLower) {
        DynamicObject[] activities = (new AssessActivityDomainService()).queryActivityBySchemeId(pkValue);
        Set<Long> actIds = Arrays.stream(activities).map(act -> act.getLong("id")).collect(Collectors.toSet());
        if (isContainLower) {
            List<Long> orgIds = Collections.singletonList(orgId);
            List<Map<String, Object>> resultList = HAOS_BATCH_ADMIN_ORG_INFO_QUERY_SERVICE.batchGetAllSubOrg(orgIds, new Date());
            Set<Long> lowerOrgIdSet = resultList.stream().map(map -> (Long) map.get("orgId")).collect(Collectors.toSet());
            if (!isContainCur) {
                // Removing orgId here treats the HAOS result as including the queried org itself.
                lowerOrgIdSet.remove(orgId);
            }
            return EVALUATION_OBJECT_ENTITY_SERVICE.queryExistsByActAndOrg(actIds, lowerOrgIdSet);
        } else {
            return EVALUATION_OBJECT_ENTITY_SERVICE.queryExistsByActAndOrg(actIds, Sets.newHashSet(orgId));
        }
    }

    /**
     * Loads only pcycletype for every scheme whose id is in the list.
     */
    public DynamicObject[] querySchemePeriodCycle(List<Long> idList) {
        QFilter idFilter = new QFilter("id", "in", idList);
        return SCHEME_BASE_INFO_ENTITY_SERVICE.query("pcycletype", new QFilter[]{idFilter});
    }

    public void deleteSchemeInfoById(List<Long> deleteIdList) {
        // A single filter on the scheme reference is reused for all four deletes, so every scope,
        // group, manager assignment and assessment object row of the listed schemes is removed.
        // The scheme records themselves are not deleted here.
        QFilter filter = new QFilter("scheme", "in", deleteIdList);
        OBJECT_SCOPE_ENTITY.deleteByFilter(new QFilter[]{filter});
        ASSESS_GROUP_ENTITY.deleteByFilter(new QFilter[]{filter});
        ASSIGN_MANAGER_ENTITY.deleteByFilter(new QFilter[]{filter});
        ASSESS_OBJECT_ENTITY.deleteByFilter(new QFilter[]{filter});
    }

    public DynamicObject[] query(String selectors, QFilter[] queryFilters, String order) {
        return SCHEME_BASE_INFO_ENTITY_SERVICE.query(selectors, queryFilters, order);
    }

    public DynamicObject queryOne(String selector, Long schemeId) {
        return SCHEME_BASE_INFO_ENTITY_SERVICE.queryOne(selector, schemeId);
    }

    public DynamicObject generateEmptyEntryDynamicObject(String periodconfentity) {
        return SCHEME_BASE_INFO_ENTITY_SERVICE.generateEmptyEntryDynamicObject(periodconfentity);
    }

    public DynamicObject[] getSchemeArrBySchemeIdList(List<Long> schemeIdList){
        // Loads the listed schemes with their cycle settings, including pcyclescheme from each
        // periodconfentity entry row.
        return SCHEME_BASE_INFO_ENTITY_SERVICE.query("id,name,schstatus,cyclescheme,isperiodassess,periodconfentity.pcyclescheme",new QFilter("id", "in", schemeIdList).toArray());
    }
}
