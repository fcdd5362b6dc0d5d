/*
 * Serves as a facade for the evaluation objects of an assessment activity. Almost every method
 * forwards its arguments to one shared ActivityEvaluationObjectDomainService and returns that
 * result unchanged. checkHaveIndicatorArea is the exception: it goes to IndicatorObjDomainService
 * instead. Only two methods do any work before delegating. getAreaScoreNotEqMap picks which area
 * field to compare from the assessment format, and loadDynamicObjectArray turns a list of ids into
 * an array. The class keeps no state beyond the two static service references, so the order of
 * calls on this class does not matter; any ordering rules belong to the domain services.
 */
package kd.opmc.epa.business.application.service.activitymanage;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.indicator.service.IndicatorObjDomainService;
import kd.opmc.epa.business.task.StartUpActivityTask;
import kd.opmc.epa.common.enums.activitymanage.AssFormatEnum;
import kd.opmc.pbs.business.domain.flowscan.entity.ReWriteEvalObjRequest;

/**
 * Every instance reaches the same two static domain services, so holding or sharing an instance
 * carries no per-instance data.
 */
public class ActivityEvaluationObjectApplicationService {

    /**
     * Fetched once when the class is loaded and shared by all instances; every method except
     * checkHaveIndicatorArea routes through it.
     */
    private static final ActivityEvaluationObjectDomainService DOMAIN_SERVICE = ActivityEvaluationObjectDomainService
        .getInstance();
    private static final IndicatorObjDomainService INDICATOR_OBJ_DOMAIN_SERVICE = IndicatorObjDomainService
        .getInstance();

    /**
     * Resolved through ServiceFactory keyed by this class; because the fields are static, an
     * instance built any other way would behave the same.
     */
    public static ActivityEvaluationObjectApplicationService getInstance() {
        return ServiceFactory.getService(ActivityEvaluationObjectApplicationService.class);
    }

    /**
     * Hands over the whole array in one call and returns the Object[] that the domain save
     * produces, as is.
     */
    public Object[] save(DynamicObject[] dynamicObjects) {
        return DOMAIN_SERVICE.saveEvaluationObject(dynamicObjects);
    }

    /**
     * Takes an Object id and calls the domain method spelled getObjGenAreaIns; getObjGenareaIns
     * further down takes a Long and calls a differently spelled domain method.
     */
    public DynamicObject getObjGenAreaIns(Object id) {
        return DOMAIN_SERVICE.getObjGenAreaIns(id);
    }

    public DynamicObject loadObjGenAreaIns(Object id) {
        return DOMAIN_SERVICE.loadObjGenAreaIns(id);
    }

    public DynamicObject[] filterJoinAssess(DynamicObject[] dynamicObjects, DynamicObject dynamicObject) {
        return DOMAIN_SERVICE.filterJoinAssess(dynamicObjects, dynamicObject);

    }

    /**
     * Three entry points add evaluation objects. This one passes the startup task along,
     * saveAssessObject omits it, and addEvaluationObjectsNoTX calls a separate domain method. In
     * every domain call the candidate objects come first and the activity second.
     */
    public void addEvaluationObjects(DynamicObject[] dynamicObjects, DynamicObject dynamicObject,
        StartUpActivityTask startUpActivityTask) {
        DOMAIN_SERVICE.addEvaluationObjects(dynamicObjects, dynamicObject, startUpActivityTask);
    }

    public void saveAssessObject(DynamicObject assessActivity, DynamicObject[] joinInAssessObjectList) {
        // The parameters arrive activity first, but the domain call takes the object list first,
        // so they are swapped here. Keeping the incoming order would hand the activity over as the
        // object list.
        DOMAIN_SERVICE.addEvaluationObjects(joinInAssessObjectList, assessActivity);

    }

    public DynamicObject[] queryActivityEvaluationObjectActivityId(String selectProperties, Long id) {
        return DOMAIN_SERVICE.queryActivityEvaluationObjectActivityId(selectProperties, id);
    }

    public DynamicObject generateEmptyDynamicObject() {
        return DOMAIN_SERVICE.generateEmptyDynamicObject();
    }

    public void initEvalObjAssessTableInfo(Long[] evalIdArr) {
        DOMAIN_SERVICE.initEvalObjAssessTableInfo(evalIdArr);
    }

    public List<Map<String, Object>> getMainChargeInfoByOrg(Long adminOrgOrgId) {
        return DOMAIN_SERVICE.getMainChargeInfoByOrg(adminOrgOrgId);
    }

    public List<DynamicObject> getJoinActivityObjects(Long userId) {
        return DOMAIN_SERVICE.getJoinActivityObjects(userId);
    }

    public List<DynamicObject> getJoinActivityObjects(List<Long> userIdList) {
        return DOMAIN_SERVICE.getJoinActivityObjects(userIdList);
    }

    public DynamicObject[] queryEvaluationObjectOfAssigner(long activityId) {
        return DOMAIN_SERVICE.queryEvaluationObjectOfAssigner(activityId);
    }

    public DynamicObject queryAssessRule(long id) {
        return DOMAIN_SERVICE.queryAssessRule(id);
    }

    public DynamicObject queryAssessForm(long id) {
        return DOMAIN_SERVICE.queryAssessForm(id);
    }

    public DynamicObject loadAssessForm(Object id) {
        return DOMAIN_SERVICE.loadAssessForm(id);
    }

    public String validateAssessTableIndicatorReq(Long recyleStartNode, DynamicObject indicatorType) {
        return DOMAIN_SERVICE.validateAssessTableIndicatorReq(recyleStartNode, indicatorType);
    }

    /**
     * Forwards the ids unchanged to the domain method queryEvaluationObjectByIdAndAssignUser, so
     * the records returned are whatever that query selects.
     */
    public DynamicObject[] queryEvaluationObjectById(List<Long> idList) {
        return DOMAIN_SERVICE.queryEvaluationObjectByIdAndAssignUser(idList);
    }

    public void copyAssessTableInfoOfCommon(long id, List<Long> idList) {
        DOMAIN_SERVICE.copyAssessTableInfoOfCommon(id, idList);
    }

    public void copyAssessTableInfoOfCustom(long id, List<Long> idList) {
        DOMAIN_SERVICE.copyAssessTableInfoOfCustom(id, idList);
    }

    /**
     * Two overloads share this name. This one takes only object ids, while the one below receives
     * the indicator records and assessment rule from the caller. checkAreaEqual and
     * checkSurpassSubmitIndicator follow the same pairing.
     */
    public List<String> checkSubmitIndicator(List<Long> pkidList) {
        return DOMAIN_SERVICE.checkSubmitIndicator(pkidList);
    }

    public List<String> checkSubmitIndicator(Long pk, DynamicObject[] indicatorObjDyAry, DynamicObject assessRuleDy) {
        return DOMAIN_SERVICE.checkSubmitIndicator(pk, indicatorObjDyAry, assessRuleDy);
    }

    /**
     * The distinct-indicator map, current node, range and first-check flag are passed through
     * untouched, so their meaning is set entirely by the domain method.
     */
    public boolean checkMustInput(Long pk, DynamicObject[] indicatorObjDyAry,
                                  Map<String, List<String>> indicatorDistinct, Long curNode, Long assrrange, boolean isFirstCheck) {
        return DOMAIN_SERVICE.checkMustInput(pk, indicatorObjDyAry, indicatorDistinct, curNode, assrrange, isFirstCheck);
    }

    public List<String> checkAreaEqual(Long pk, DynamicObject[] indicatorObjDyAry, DynamicObject assessRuleDy) {
        return DOMAIN_SERVICE.checkAreaEqual(pk, indicatorObjDyAry, assessRuleDy);

    }

    public List<String> checkSurpassSubmitIndicator(Long pk, DynamicObject[] indicatorObjDyAry,
                                                    DynamicObject assessRuleDy) {
        return DOMAIN_SERVICE.checkSurpassSubmitIndicator(pk, indicatorObjDyAry, assessRuleDy);
    }

    public List<String> checkSurpassSubmitIndicator(List<Long> pkidList) {
        return DOMAIN_SERVICE.checkSurpassSubmitIndicator(pkidList);
    }

    public List<String> checkAreaEqual(List<Long> pkidList) {
        return DOMAIN_SERVICE.checkAreaEqual(pkidList);
    }

    public void finishIndicator(List<Long> pkidList) {
        DOMAIN_SERVICE.finishIndicator(pkidList);
    }

    public DynamicObject queryActivityAbstractInfo(Long pkId) {
        return DOMAIN_SERVICE.queryActivityAbstractInfo(pkId);
    }

    public void moveObjToCustomAssign(List<Long> idList) {
        DOMAIN_SERVICE.moveObjToCustomAssign(idList);
    }

    public void moveObjToCommonAssign(List<Long> idList) {
        DOMAIN_SERVICE.moveObjToCommonAssign(idList);
    }

    /**
     * The public name says GenArea, but the domain method called is queryEvaluationAreaInstance.
     * The returned map is keyed by Long exactly as that method builds it.
     */
    public Map<Long, DynamicObject> queryEvaluationGenAreaInstance(List<DynamicObject> evalObjDyList) {
        return DOMAIN_SERVICE.queryEvaluationAreaInstance(evalObjDyList);
    }

    public DynamicObject queryScoreSystemByForm(Long formId) {
        return DOMAIN_SERVICE.queryScoreSystemByForm(formId);
    }

    public List<String> validateEvalObj(DynamicObject evalObjDy,
                                 DynamicObject scoreSysDy,
                                 DynamicObject activityDy,
                                 Map<Long, DynamicObject> geneAreaInsDyMap, Map<Long, Long> geneAreaConfIdMap) {
        return DOMAIN_SERVICE.validateEvalObj(evalObjDy, scoreSysDy, activityDy, geneAreaInsDyMap, geneAreaConfIdMap);
    }

    public Map<Long, Long> queryEvaluationGenAreaConfId(List<DynamicObject> evalObjDyList) {
        return DOMAIN_SERVICE.queryEvaluationGenAreaConfId(evalObjDyList);
    }

    public DynamicObject[] queryAssessGroup(List<Long> agIdList) {
        return DOMAIN_SERVICE.queryAssessGroup(agIdList);
    }

    public boolean queryAssGroupEvaObjExistsByActivityId(Long activityId, Long assGroupId) {
        return DOMAIN_SERVICE.queryAssGroupEvaObjExistsByActivityId(activityId, assGroupId);
    }

    public Integer queryMaxProgressNodeStatusByActId(Long activityId, List<Integer> showNodes) {
        return DOMAIN_SERVICE.queryMaxProgressNodeStatusByActId(activityId, showNodes);
    }

    public boolean isExistsEvalObj(Long activityId) {
        return DOMAIN_SERVICE.isExistsEvalObj(activityId);
    }

    public DynamicObject[] queryEvaluationObjectByActId(Long activityId) {
        return DOMAIN_SERVICE.queryEvaluationObjectByActId(activityId);
    }

    /**
     * Named for performance-file ids but forwards them to queryExistEvalObjectByPersonId.
     * queryExistEvalObjectByPerfIds below takes the same arguments but returns a map keyed by Long
     * instead of an array.
     */
    public DynamicObject[] queryExistEvalObjectByPerffileIds(String activityPeriod, List<Long> perffileIds) {
        return DOMAIN_SERVICE.queryExistEvalObjectByPersonId(activityPeriod, perffileIds);
    }

    public Map<Long,DynamicObject> queryExistEvalObjectByPerfIds(String activityPeriod, List<Long> perffileIds) {
        return DOMAIN_SERVICE.queryExistEvalObjectByPerfIds(activityPeriod, perffileIds);
    }

    public void updateActivityRecordInfo(DynamicObject[] evalObjDyAry) {
        DOMAIN_SERVICE.updateActivityRecordInfo(evalObjDyAry);
    }

    public Map<Long, List<DynamicObject>> queryActRecordByActObjIds(List<Long> objIds) {
        return DOMAIN_SERVICE.queryActRecordByActObjIds(objIds);
    }

    public Map<Long, Map<String, String>> queryEvaluatingCurNodeByObjIds(List<Long> evaIndicatorObjIds,
                                                                         long assessNoteName) {
        return DOMAIN_SERVICE.queryEvaluatingCurNodeByObjIds(evaIndicatorObjIds,assessNoteName);
    }

    public Map<Long, Date> queryEvaluatedFlowRuEndTimeByObjIds(List<Long> evaIndicatorObjIds) {
        return DOMAIN_SERVICE.queryEvaluatedFlowRuEndTimeByObjIds(evaIndicatorObjIds);
    }

    public DynamicObject queryEvaluatedObj(Long evalObjDyId) {
        return DOMAIN_SERVICE.queryEvaluatedObj(evalObjDyId);
    }

    public Map<Long, BigDecimal> getSumWeightScoreMap(DynamicObject[] evalObjDyAry) {
        return DOMAIN_SERVICE.getSumWeightScoreMap(evalObjDyAry);
    }

    public Map<Long, BigDecimal> getNormalAreaSumMap(DynamicObject[] evalObjDyAry, Map<Long, DynamicObject> genAreaInsDyMap, String field) {
        return DOMAIN_SERVICE.getNormalAreaSumMap(evalObjDyAry, genAreaInsDyMap, field);
    }

    public Map<Long, BigDecimal> getNormalAreaWeightSumMap(DynamicObject[] evalObjDyAry, Map<Long, DynamicObject> genAreaInsDyMap) {
        return DOMAIN_SERVICE.getNormalAreaWeightSumMap(evalObjDyAry, genAreaInsDyMap);
    }

    /**
     * This check and the out-of-weight one below take identical arguments and differ only in which
     * domain check runs; each yields a Long-to-Boolean map.
     */
    public Map<Long, Boolean> checkForcedControlZeroMap(DynamicObject[] evalObjDyAry, String field, BigDecimal totalWeight) {
        return DOMAIN_SERVICE.checkForcedControlZeroMap(evalObjDyAry, field, totalWeight);
    }

    public Map<Long, Boolean> checkOutWeightForcedControlZeroMap(DynamicObject[] evalObjDyAry, String field, BigDecimal totalWeight) {
        return DOMAIN_SERVICE.checkOutWeightForcedControlZeroMap(evalObjDyAry, field, totalWeight);
    }


    public Map<Long, BigDecimal> getSumIndctrScoreMap(DynamicObject[] evalObjDyAry) {
        return DOMAIN_SERVICE.getSumIndctrScoreMap(evalObjDyAry);
    }

    /**
     * The single-id and list forms call separate domain methods; the list form does not loop over
     * this one.
     */
    public void updateWeightAndIndctrScore(Long evalObjId) {
        DOMAIN_SERVICE.updateWeightAndIndctrScore(evalObjId);
    }

    public void batchUpdateWeightAndIndctrScore(List<Long> evalObjIdList) {
        DOMAIN_SERVICE.batchUpdateWeightAndIndctrScore(evalObjIdList);
    }

    public DynamicObject[] queryById(String actEvalObj, List<Long> evalObjIds) {
        return DOMAIN_SERVICE.queryById(actEvalObj, evalObjIds);
    }

    public Map<Long, Long> getAreaSumNotEqMap(DynamicObject[] evalObjDyAry, Map<Long, DynamicObject> genAreaInsDyMap, String field) {
        return DOMAIN_SERVICE.getAreaSumNotEqMap(evalObjDyAry, genAreaInsDyMap, field);
    }

    public Map<Long, Long> getNormalAreaSumGtMap(DynamicObject[] evalObjDyAry, Map<Long, DynamicObject> genAreaInsDyMap, String field) {
        return DOMAIN_SERVICE.getNormalAreaSumGtMap(evalObjDyAry, genAreaInsDyMap, field);
    }

    /**
     * Chooses which area field is compared with the given value. An assReleFormId equal to
     * AssFormatEnum.WEIGHTING's code uses "areaweight"; any other format code uses "areascore".
     * The field name is inserted as the second domain argument, ahead of the value and the
     * area-instance map, which are forwarded unchanged in both branches.
     */
    public Map<Long, BigDecimal> getAreaScoreNotEqMap(DynamicObject[] dynamicObjects, BigDecimal bigDecimal, Map<Long, DynamicObject> genAreaInsDyMap, String assReleFormId) {

        if(HRStringUtils.equals(assReleFormId, AssFormatEnum.WEIGHTING.getCode())){
            return DOMAIN_SERVICE.getAreaValNotEqMap(dynamicObjects, "areaweight", bigDecimal, genAreaInsDyMap);
        }else{
            return DOMAIN_SERVICE.getAreaValNotEqMap(dynamicObjects, "areascore", bigDecimal, genAreaInsDyMap);
        }
    }

    public Map<Long, BigDecimal> getAreaValLargeMap(DynamicObject[] evalObjDyAry, String field, BigDecimal totalWeight, Map<Long, DynamicObject> genAreaInsDyMap) {
        return DOMAIN_SERVICE.getAreaValLargeMap(evalObjDyAry, field, totalWeight, genAreaInsDyMap);
    }

    public int getEntrySeq(String entityName, Long id) {
        return DOMAIN_SERVICE.getEntrySeq(entityName, id);
    }

    public DynamicObject[] filterPerffileAssess(DynamicObject[] dynamicObjects, DynamicObject activityDynObj) {
        return DOMAIN_SERVICE.filterPerffileAssess(dynamicObjects, activityDynObj);
    }

    /**
     * Same arguments as addEvaluationObjects, but forwarded to the separate domain method
     * addEvaluationObjectsNoTX.
     */
    public void addEvaluationObjectsNoTX(DynamicObject[] dynamicObjects, DynamicObject dynamicObject, StartUpActivityTask startUpActivityTask) {
        DOMAIN_SERVICE.addEvaluationObjectsNoTX(dynamicObjects, dynamicObject, startUpActivityTask);
    }

    public DynamicObject queryActevalObj(Object evalId) {
       return DOMAIN_SERVICE.queryActevalObj(evalId);
    }

    /**
     * Returns the domain method's boolean for the whole request unchanged.
     */
    public boolean batchUpdateEvaluationObject(ReWriteEvalObjRequest rwEvalObjReq) {
        return DOMAIN_SERVICE.batchUpdateEvaluationObject(rwEvalObjReq);
    }

    public Map<Long, String> getPersonNameAndNumberByIds(List<Long> perIds) {
        return DOMAIN_SERVICE.getPersonNameAndNumberByIds(perIds);
    }

    public DynamicObject[] loadDynamicObjectArray(List<Long> perffileIds) {
        // The domain method takes a Long array, so the list is copied into one first. A null list
        // fails here with NullPointerException before reaching the domain, and an empty list sends
        // an empty array.
        return   DOMAIN_SERVICE.loadDynamicObjectArray(perffileIds.toArray(new Long[0]));
    }

    /**
     * Differs from getObjGenAreaIns only in letter case and parameter type. Each forwards to the
     * domain method of its own spelling.
     */
    public DynamicObject getObjGenareaIns(Long id) {
        return DOMAIN_SERVICE.getObjGenareaIns(id);
    }

    public DynamicObject getObjAddSubareaIns(Long id) {
        return DOMAIN_SERVICE.getObjAddSubareaIns(id);
    }

    public DynamicObject getObjAttachareaIns(Long id) {
        return DOMAIN_SERVICE.getObjAttachareaIns(id);
    }

    /**
     * The only method served by IndicatorObjDomainService; it returns that service's Set<Long> for
     * the given evaluation object ids.
     */
    public Set<Long> checkHaveIndicatorArea(List<Long> evalObjIdList) {
        return INDICATOR_OBJ_DOMAIN_SERVICE.checkHaveIndicatorArea(evalObjIdList);
    }
}
