/*
 * Exposes interview-object operations to callers, mostly by forwarding each call to the
 * InterviewObjDomainService singleton and returning its result unchanged. The one method with its
 * own logic, getAuditedEvaResultByPerffileAndActivity, builds a display string from a performance
 * result: it loads the activity, finds the matching result row, rounds its score with the
 * assessment form's precision and rounding setting, and appends the level text. Services are held
 * in static fields, and no other state is shared between calls.
 */
package kd.opmc.epa.business.application.service.interview;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.business.domain.interview.service.InterviewObjDomainService;
import kd.opmc.epa.business.domain.perfresult.entityservice.PerfResultEntityService;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;
import kd.opmc.pbs.business.domain.workflow.model.RollbackParamBo;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;

public class InterviewObjApplication {

    private final static InterviewObjDomainService INTERVIEW_OBJ_DOMAIN_SERVICE = InterviewObjDomainService.getInstance();

    /**
     * Used only to load the activity so that its assessform.id can be read.
     */
    private final static AssessActivityEntityService ACTIVITY_ENTITY_SERVICE = AssessActivityEntityService.getInstance();

    /**
     * Used only to fetch the score and level text of a matching performance result.
     */
    private final static PerfResultEntityService PERF_RESULT_ENTITY_SERVICE = PerfResultEntityService.getInstance();

    /**
     * Supplies the executing assessment form whose precision and scale type govern score rounding.
     */
    private final static ActEvalObjDetailApplicationService ACT_EVAL_OBJ_DETAIL_APPLICATION_SERVICE =
        ActEvalObjDetailApplicationService.getInstance();

    public static InterviewObjApplication getInstance() {
        return ServiceFactory.getService(InterviewObjApplication.class);
    }

    public Map<Object, Long> queryInterviewFlowsMap(Long activityId) {
        return INTERVIEW_OBJ_DOMAIN_SERVICE.queryInterviewFlowsMap(activityId);
    }

    public DynamicObject[] queryFlowByPkValue(Set<Object> objects) {
        return INTERVIEW_OBJ_DOMAIN_SERVICE.queryFlowByPkValue(objects);
    }

    public DynamicObject queryFlowProcPkValue(Long flowProcId) {
        return INTERVIEW_OBJ_DOMAIN_SERVICE.queryFlowProcPkValue(flowProcId);
    }

    public Map<Long, DynamicObject> queryEvalObjById(List<Long> objIds) {
        return INTERVIEW_OBJ_DOMAIN_SERVICE.queryEvalObjById(objIds);
    }

    public Map<Long, String> queryHandler(List<Long> roleIds) {
        return INTERVIEW_OBJ_DOMAIN_SERVICE.queryHandler(roleIds);
    }

    public void finishIntview(List<Long> intObjIds) {
        INTERVIEW_OBJ_DOMAIN_SERVICE.finishIntview(intObjIds);
    }

    public FlowValidateResultBo rollbackTask(List<RollbackParamBo> rollbackParamBos) {
        return INTERVIEW_OBJ_DOMAIN_SERVICE.rollbackTask(rollbackParamBos);
    }

    public boolean isExistsTobeInterObjByActId(Long activityId) {
        return INTERVIEW_OBJ_DOMAIN_SERVICE.isExistsTobeInterObjByActId(activityId);
    }

    public void deleteInterObj(DynamicObject[] interObj) {
        INTERVIEW_OBJ_DOMAIN_SERVICE.deleteInterObj(interObj);
    }

    public List<Long> queryFormulatorByListDefaultFilter(Long interActivityId,
        Object seq, long interFlowId) {
        return INTERVIEW_OBJ_DOMAIN_SERVICE.queryFormulatorByListDefaultFilter(interActivityId,seq,interFlowId);
    }

    /**
     * handlerInfo maps a string key to a list of Long ids; both arguments go straight to the
     * domain service, and its list of handler views is returned.
     */
    public List<AssignHandlerVO> modifyHandlerAfterStartProcess(List<ExtendedDataEntity> dataEntities, Map<String,
        List<Long> > handlerInfo)
    {
       return INTERVIEW_OBJ_DOMAIN_SERVICE.modifyHandlerAfterStartProcess(dataEntities,handlerInfo);
    }

    public Map<Long, String> getFlowInfoByObjIds(List<Long> objIds) {
        return INTERVIEW_OBJ_DOMAIN_SERVICE.getFlowInfoByObjIds(objIds);
    }
    /**
     * Returns an empty string when either id is null, the activity is missing or no result
     * matches; otherwise score, level text or both joined by a slash. Example: score 87.456 with
     * precision 2 and half-up gives 87.46, and level text A turns it into 87.46/A; with no level
     * text only 87.46, with no score only A.
     */
    public String getAuditedEvaResultByPerffileAndActivity(Long activityId, Long perffileId) {
        if (activityId == null || perffileId == null) {
            return "";
        }
        // Loads just the assessform.id field, which is later needed to find the form holding
        // precision and rounding settings.
        DynamicObject activity = ACTIVITY_ENTITY_SERVICE.queryOriginalOne("assessform.id", activityId);
        if (activity == null) {
            return "";
        }
        // Restricts the lookup to this perf file and activity, with status C and iscurrentversion
        // set to 1.
        QFilter filter = new QFilter("perffilef7", "=", perffileId);
        filter.and(new QFilter("activity", "=", activityId));
        filter.and(new QFilter("status", "=", "C"));
        filter.and(new QFilter("iscurrentversion", "=", "1"));
        DynamicObject evaResultDy = PERF_RESULT_ENTITY_SERVICE.queryOriginalOne("score,assessleveltext", new QFilter[]{filter});
        if (evaResultDy != null) {
            Object score = evaResultDy.get("score");
            String assessleveltext = evaResultDy.getString("assessleveltext");
            StringBuilder evaResultSb = new StringBuilder();
            if (score != null) {
                DynamicObject assessformDy = ACT_EVAL_OBJ_DETAIL_APPLICATION_SERVICE.queryExecuteAssessForm(activity.getLong("assessform.id"));
                // Defaults apply when no executing form is found: two decimal places with half-up
                // rounding.
                int numAccuracy = 2;
                int roundingMode = ScalaTypeEnum.ROUND_HALF_UP.getType();
                if (assessformDy != null) {
                    numAccuracy = assessformDy.getInt("numaccuracy");
                    // scaletype is mapped through ScalaTypeEnum to the int rounding mode that
                    // setScale receives.
                    roundingMode = ScalaTypeEnum.get(assessformDy.getString("scaletype")).getType();
                }
                // The cast requires the score field to hold a BigDecimal. toPlainString below
                // avoids exponent notation, so 0.0000001 at precision 7 prints as 0.0000001 rather
                // than 1E-7.
                BigDecimal scoreBig = (BigDecimal) score;
                scoreBig = scoreBig.setScale(numAccuracy, roundingMode);
                evaResultSb.append(scoreBig.toPlainString());
            }
            if (HRStringUtils.isNotEmpty(assessleveltext)) {
                // The slash is added only when a score was written first, so the result never
                // starts with a separator.
                if (evaResultSb.length() > 0) {
                    evaResultSb.append("/");
                }
                evaResultSb.append(assessleveltext);
            }
            return evaResultSb.toString();
        } else {
            return "";
        }
    }
    /**
     * The role id array passes through unchanged, and the domain service's result array is
     * returned as is.
     */
    public DynamicObject[] queryFLowRuRoleById(Long[] roleIdList) {
        return INTERVIEW_OBJ_DOMAIN_SERVICE.queryFLowRuRoleById(roleIdList);
    }
}
