/*
 * Resolves service objects by name. A static table, filled once when the class is initialized,
 * maps each short key to the fully qualified name of the class that implements it. getService then
 * loads that class reflectively and returns a new object from its no-argument constructor. Callers
 * either pass the key string directly or pass a Class, whose simple name becomes the key; for the
 * I-prefixed keys that type is an interface, while the mapped value names an implementation class.
 * Nothing is cached, so every lookup constructs a fresh object. An unknown key and any exception
 * while loading or constructing the class both end in a RuntimeException carrying the same
 * localized message with the key filled in.
 */
package kd.opmc.epa.business;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * Has only static members and no method that adds or removes entries, so the registry is fixed
 * once the static block has run. A new service becomes reachable only by adding a put to that
 * block, with the key spelled exactly as callers will ask for it.
 */
public class ServiceFactory {

    /**
     * The key is the lookup name and the value is a fully qualified class name handed to
     * Class.forName. The map is written only inside the static initializer, which the JVM
     * completes before getService can run, and is only read afterwards. Lookups are exact and
     * case-sensitive, and a second put with the same key would silently replace the first.
     */
    private static final Map<String, String> SERVICE_MAP = new HashMap<>();

    static {

        // Most keys equal the simple name of the class they map to, so
        // getService(AssessRuleDomainService.class) and getService("AssessRuleDomainService")
        // reach the same entry and both return a new AssessRuleDomainService. The package in each
        // value shows its layer: application.service, domain.*.service or domain.*.entityservice.
        SERVICE_MAP.put("AssessRuleApplicationService", "kd.opmc.epa.business.application.service.AssessRuleApplicationService");
        SERVICE_MAP.put("AssessRuleDomainService", "kd.opmc.epa.business.domain.assessrule.service.AssessRuleDomainService");
        SERVICE_MAP.put("NormalConfigEntityService", "kd.opmc.epa.business.domain.assessrule.entityservice.NormalConfigEntityService");
        SERVICE_MAP.put("PlusMinusConfigEntityService", "kd.opmc.epa.business.domain.assessrule.entityservice.PlusMinusConfigEntityService");
        SERVICE_MAP.put("SumConfigEntityService", "kd.opmc.epa.business.domain.assessrule.entityservice.SumConfigEntityService");
        // A value is not checked when it is put; an unloadable class name only shows up as an
        // exception on the first getService call for that key, not during class initialization.
        SERVICE_MAP.put("AreaRegEntityService", "kd.opmc.epa.business.domain.assessrule.entityservice.AreaRegEntityService");
        SERVICE_MAP.put("AreaFieldEntityService", "kd.opmc.epa.business.domain.assessrule.entityservice.AreaFieldEntityService");
        SERVICE_MAP.put("AttachConfigEntityService", "kd.opmc.epa.business.domain.assessrule.entityservice.AttachConfigEntityService");
        SERVICE_MAP.put("EmpInfoConfigEntityService", "kd.opmc.epa.business.domain.assessrule.entityservice.EmpInfoConfigEntityService");
        SERVICE_MAP.put("ObjectScopeApplicationService", "kd.opmc.epa.business.application.service.scheme.ObjectScopeApplicationService");
        SERVICE_MAP.put("ObjectScopeDomainService", "kd.opmc.epa.business.domain.scheme.service.ObjectScopeDomainService");
        SERVICE_MAP.put("ObjectScopeEntityService", "kd.opmc.epa.business.domain.scheme.entityservice.ObjectScopeEntityService");
        SERVICE_MAP.put("AssessGroupApplicationService", "kd.opmc.epa.business.application.service.scheme.AssessGroupApplicationService");
        SERVICE_MAP.put("AssessGroupDomainService", "kd.opmc.epa.business.domain.scheme.service.AssessGroupDomainService");
        SERVICE_MAP.put("AssessGroupEntityService", "kd.opmc.epa.business.domain.scheme.entityservice.AssessGroupEntityService");
        SERVICE_MAP.put("SchemeBaseInfoEntityService", "kd.opmc.epa.business.domain.scheme.entityservice.SchemeBaseInfoEntityService");
        SERVICE_MAP.put("SchemeBaseInfoDomainService", "kd.opmc.epa.business.domain.scheme.service.SchemeBaseInfoDomainService");
        SERVICE_MAP.put("AssessSchemeApplicationService", "kd.opmc.epa.business.application.service.scheme.AssessSchemeApplicationService");
        // The activity entries resolve to domain.activity classes. Their evaluation-time
        // counterparts with an Obj prefix further down resolve to domain.activitymanage or
        // domain.evaluating instead, so similar-looking keys lead to different classes.
        SERVICE_MAP.put("AssessActivityApplicationService", "kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService");

        SERVICE_MAP.put("AssessActivityDomainService", "kd.opmc.epa.business.domain.activity.service.AssessActivityDomainService");
        SERVICE_MAP.put("AssessActivityEntityService", "kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService");
        SERVICE_MAP.put("GenAreaInstanceEntityService", "kd.opmc.epa.business.domain.activity.entityservice.GenAreaInstanceEntityService");
        SERVICE_MAP.put("AddSubAreaInsEntityService", "kd.opmc.epa.business.domain.activity.entityservice.AddSubAreaInsEntityService");
        SERVICE_MAP.put("AttachAreaInsEntityService", "kd.opmc.epa.business.domain.activity.entityservice.AttachAreaInsEntityService");
        SERVICE_MAP.put("GenAreaIndicatorReqEntityService", "kd.opmc.epa.business.domain.activity.entityservice.GenAreaIndicatorReqEntityService");
        SERVICE_MAP.put("AssGroupFlowEntityService", "kd.opmc.epa.business.domain.activity.entityservice.AssGroupFlowEntityService");

        SERVICE_MAP.put("ExecuteSchemeApplicationService", "kd.opmc.epa.business.application.service.scheme.ExecuteSchemeApplicationService");
        SERVICE_MAP.put("ExecuteSchemeDomainService", "kd.opmc.epa.business.domain.scheme.service.ExecuteSchemeDomainService");
        SERVICE_MAP.put("ExecuteSchemeEntityService", "kd.opmc.epa.business.domain.scheme.entityservice.ExecuteSchemeEntityService");

        SERVICE_MAP.put("AssessObjectDomainService", "kd.opmc.epa.business.domain.scheme.service.AssessObjectDomainService");
        SERVICE_MAP.put("AssessObjectEntityService", "kd.opmc.epa.business.domain.scheme.entityservice.AssessObjectEntityService");
        SERVICE_MAP.put("AssessObjectApplicationService", "kd.opmc.epa.business.application.service.scheme.AssessObjectApplicationService");
        SERVICE_MAP.put("AssignManagerApplicationService", "kd.opmc.epa.business.application.service.scheme.AssignManagerApplicationService");
        SERVICE_MAP.put("AssignManagerDomainService", "kd.opmc.epa.business.domain.scheme.service.AssignManagerDomainService");
        SERVICE_MAP.put("AssignManagerEntityService", "kd.opmc.epa.business.domain.scheme.entityservice.AssignManagerEntityService");

        SERVICE_MAP.put("ActivityEvaluationObjectEntityService", "kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService");
        SERVICE_MAP.put("ActivityEvaluationObjectDomainService", "kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService");
        SERVICE_MAP.put("ActivityEvaluationObjectApplicationService", "kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService");

        SERVICE_MAP.put("ObjAddSubAreaInsEntityService", "kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAddSubAreaInsEntityService");
        SERVICE_MAP.put("ObjAttachAreaInsEntityService", "kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAttachAreaInsEntityService");
        SERVICE_MAP.put("ObjGenAreaInsEntityService", "kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaInsEntityService");
        // AssessRuleEntityService sits among the activitymanage entries but resolves to the
        // assessrule package; grouping in this block does not follow package order, so find an
        // entry by its key rather than by its position.
        SERVICE_MAP.put("AssessRuleEntityService", "kd.opmc.epa.business.domain.assessrule.entityservice.AssessRuleEntityService");
        SERVICE_MAP.put("ObjAreaIndicatorReqEntityService", "kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAreaIndicatorReqEntityService");
        SERVICE_MAP.put("ToDoMessageApplicationService", "kd.opmc.epa.business.application.service.todomessage.ToDoMessageApplicationService");
        SERVICE_MAP.put("ToDoMessageDomainService", "kd.opmc.epa.business.domain.todomessage.service.ToDoMessageDomainService");
        SERVICE_MAP.put("RuleGradeEntityService", "kd.opmc.epa.business.domain.assessrule.entityservice.RuleGradeEntityService");
        SERVICE_MAP.put("PerfResultEntityService", "kd.opmc.epa.business.domain.perfresult.entityservice.PerfResultEntityService");
        SERVICE_MAP.put("PerfResultDomainService", "kd.opmc.epa.business.domain.perfresult.service.PerfResultDomainService");
        SERVICE_MAP.put("ActEvalObjManageDomainService", "kd.opmc.epa.business.domain.activitymanage.service.ActEvalObjManageDomainService");
        SERVICE_MAP.put("ActEvalObjManageApplicationService", "kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService");
        SERVICE_MAP.put("ProcessExecuteApplicationService", "kd.opmc.epa.business.application.service.activitymanage.process.ProcessExecuteApplicationService");
        SERVICE_MAP.put("ActivityObjRecordEntityService", "kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService");
        SERVICE_MAP.put("AssessEvaluatedDomainService", "kd.opmc.epa.business.domain.activitymanage.service.AssessEvaluatedDomainService");
        SERVICE_MAP.put("ObjSumAreaInsEntityService", "kd.opmc.epa.business.domain.activitymanage.entityservice.ObjSumAreaInsEntityService");
        SERVICE_MAP.put("ObjGenAreaIndicatorEntityService", "kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaIndicatorEntityService");
        SERVICE_MAP.put("ObjAddSubAreaIndicatorEntityService", "kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAddSubAreaIndicatorEntityService");
        SERVICE_MAP.put("ObjAttachAreaIndicatorEntityService", "kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAttachAreaIndicatorEntityService");
        SERVICE_MAP.put("ActEvalObjDetailApplicationService", "kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService");
        SERVICE_MAP.put("ActEvalObjDetailDomainService", "kd.opmc.epa.business.domain.evaluating.service.ActEvalObjDetailDomainService");
        SERVICE_MAP.put("ObjSumAreaRecordEntityService", "kd.opmc.epa.business.domain.evaluating.entityservice.ObjSumAreaRecordEntityService");
        SERVICE_MAP.put("ObjGenAreaRecordEntityService", "kd.opmc.epa.business.domain.evaluating.entityservice.ObjGenAreaRecordEntityService");
        SERVICE_MAP.put("ObjAddSubAreaRecordEntityService", "kd.opmc.epa.business.domain.evaluating.entityservice.ObjAddSubAreaRecordEntityService");
        SERVICE_MAP.put("ObjAttachAreaRecordEntityService", "kd.opmc.epa.business.domain.evaluating.entityservice.ObjAttachAreaRecordEntityService");
        SERVICE_MAP.put("ObjGenEvalRecordEntityService", "kd.opmc.epa.business.domain.evaluating.entityservice.ObjGenEvalRecordEntityService");
        SERVICE_MAP.put("ObjAddSubEvalRecordEntityService", "kd.opmc.epa.business.domain.evaluating.entityservice.ObjAddSubEvalRecordEntityService");
        SERVICE_MAP.put("ObjAttachEvalRecordEntityService", "kd.opmc.epa.business.domain.evaluating.entityservice.ObjAttachEvalRecordEntityService");
        SERVICE_MAP.put("ObjAddSubNodeResEntityService", "kd.opmc.epa.business.domain.evaluating.entityservice.ObjAddSubNodeResEntityService");
        SERVICE_MAP.put("ObjGenNodeResEntityService", "kd.opmc.epa.business.domain.evaluating.entityservice.ObjGenNodeResEntityService");
        SERVICE_MAP.put("EvalResultCalcDomainService", "kd.opmc.epa.business.domain.evaluating.service.EvalResultCalcDomainService");
        SERVICE_MAP.put("PerfWorkFlowEntityService", "kd.opmc.epa.business.domain.perfworkflow.entutyservice.PerfWorkFlowEntityService");
        SERVICE_MAP.put("PerfWorkFlowDomainService", "kd.opmc.epa.business.domain.perfworkflow.service.PerfWorkFlowDomainService");
        SERVICE_MAP.put("CustomConfigEntityService", "kd.opmc.epa.business.domain.assessrule.entityservice.CustomConfigEntityService");
        SERVICE_MAP.put("IndicatorGroupApplicationService", "kd.opmc.epa.business.application.service.indicator.IndicatorGroupApplicationService");
        SERVICE_MAP.put("IndicatorGroupEntityService", "kd.opmc.epa.business.domain.indicator.entityservice.IndicatorGroupEntityService");
        SERVICE_MAP.put("IndicatorGroupDomainService", "kd.opmc.epa.business.domain.indicator.service.IndicatorGroupDomainService");
        SERVICE_MAP.put("AssessFormEntityService", "kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService");
        // AssessSchemeEntityService resolves to the domain.activity package, while
        // AssessSchemeApplicationService above lives under application.service.scheme; only the
        // value string decides which class is loaded.
        SERVICE_MAP.put("AssessSchemeEntityService", "kd.opmc.epa.business.domain.activity.entityservice.AssessSchemeEntityService");
        SERVICE_MAP.put("AssessFormDomainService", "kd.opmc.epa.business.domain.assessform.service.AssessFormDomainService");

        SERVICE_MAP.put("ObjsetScoreRecordDomainService", "kd.opmc.epa.business.domain.activitymanage.service.ObjsetScoreRecordDomainService");
        SERVICE_MAP.put("ObjNodeResEntityService", "kd.opmc.epa.business.domain.evaluating.entityservice.ObjNodeResEntityService");
        SERVICE_MAP.put("ObjCustomAreaInsEntityService", "kd.opmc.epa.business.domain.evaluating.entityservice.ObjCustomAreaInsEntityService");
        SERVICE_MAP.put("ActEvalObjAttachmentService", "kd.opmc.epa.business.domain.evaluating.service.ActEvalObjAttachmentService");
        SERVICE_MAP.put("ObjGenAreaIndAssignEntityService", "kd.opmc.epa.business.domain.evaluating.entityservice.ObjGenAreaIndAssignEntityService");
        SERVICE_MAP.put("ObjCrossIndicatorEntityService", "kd.opmc.epa.business.domain.activitymanage.entityservice.ObjCrossIndicatorEntityService");
        SERVICE_MAP.put("ActEvalObjOverallDomainService", "kd.opmc.epa.business.domain.evaloverall.service.ActEvalObjOverallDomainService");
        SERVICE_MAP.put("ActEvalObjOverallApplicationService", "kd.opmc.epa.business.application.service.evaloverall.ActEvalObjOverallApplicationService");

        SERVICE_MAP.put("ActEvalObjPrintDomainService", "kd.opmc.epa.business.domain.activitymanage.service.ActEvalObjPrintDomainService");
        SERVICE_MAP.put("ActEvalObjPrintPaintDomainService", "kd.opmc.epa.business.domain.activitymanage.service.ActEvalObjPrintPaintDomainService");
        SERVICE_MAP.put("RutaskIndRelationEntityService", "kd.opmc.epa.business.domain.activitymanage.entityservice.RutaskIndRelationEntityService");
        SERVICE_MAP.put("CalcSonService", "kd.opmc.epa.business.domain.evaluating.service.CalcSonService");

        // extpoint
        SERVICE_MAP.put("ICalcCrossNodeService", "kd.opmc.epa.business.domain.ext.impl.CalcCrossNodeServiceImpl");
        // For I-prefixed keys the value is an implementation class, not the named type. For
        // example, getService(IIndicatorSetGroupService.class) looks up
        // "IIndicatorSetGroupService" and constructs IndicatorSetGroupServiceImpl. That class has
        // to implement the interface, because the cast in the generic getService is unchecked and
        // a mismatch only surfaces where the caller uses the result.
        SERVICE_MAP.put("IIndicatorSetGroupService", "kd.opmc.epa.business.domain.activitymanage.extpoint.impl.IndicatorSetGroupServiceImpl");
        // Not every value ends in an entityservice package: this one and
        // EvalAdjustmentEntityService resolve to an entity package, and
        // ObjsetscorerecordEntityService further down resolves to a service package.
        SERVICE_MAP.put("ProcessPermsettingEntityService", "kd.opmc.epa.business.domain.evaloverall.entity.ProcessPermsettingEntityService");
        SERVICE_MAP.put("ObjProcessPermSettingEntityService", "kd.opmc.epa.business.domain.evaluating.entityservice.ObjProcessPermSettingEntityService");
        SERVICE_MAP.put("IBuildActivityEvaluationDynObjService", "kd.opmc.epa.business.domain.activitymanage.extpoint.impl.BuildActivityEvaluationDynObjServiceImpl");
        SERVICE_MAP.put("ObjImportScoreIndEntityService", "kd.opmc.epa.business.domain.activitymanage.entityservice.ObjImportScoreIndEntityService");
        SERVICE_MAP.put("ICalcAreaOnSumNodeService", "kd.opmc.epa.business.domain.ext.impl.CalcAreaOnSumNodeServiceImpl");

        SERVICE_MAP.put("ActEvalObjAdjApplicationService", "kd.opmc.epa.business.application.service.evaladjustment.ActEvalObjAdjApplicationService");
        SERVICE_MAP.put("ActEvalObjAdjDomainService", "kd.opmc.epa.business.domain.evaladjustment.service.ActEvalObjAdjDomainService");
        SERVICE_MAP.put("EvalAdjustmentEntityService", "kd.opmc.epa.business.domain.evaladjustment.entity.EvalAdjustmentEntityService");
        SERVICE_MAP.put("IndicatorScoreImportEntityService", "kd.opmc.epa.business.domain.activitymanage.entityservice.IndicatorScoreImportEntityService");
        SERVICE_MAP.put("IndicatorScoreImportDomainService", "kd.opmc.epa.business.domain.activitymanage.service.IndicatorScoreImportDomainService");
        SERVICE_MAP.put("IndicatorScoreImportApplicationService", "kd.opmc.epa.business.application.service.activitymanage.IndicatorScoreImportApplicationService");
        // Indicator-import hooks: the validator and save-dispatcher implementations live under
        // domain.indicator.imp and are reached through their interface names.
        SERVICE_MAP.put("IDataValidateService", "kd.opmc.epa.business.domain.indicator.imp.validators.extpoint.impl.DataValidateServiceImpl");
        SERVICE_MAP.put("IIndSaveOpDispatcherService", "kd.opmc.epa.business.domain.indicator.imp.worker.extpoint.impl.IndSaveOpDispatcherServiceImpl");

        SERVICE_MAP.put("IPerffileF7Service", "kd.opmc.epa.business.domain.activitymanage.extpoint.impl.PerffileF7ServiceImpl");

        SERVICE_MAP.put("IInnerValidatorBeforeService", "kd.opmc.epa.business.domain.indicator.imp.validators.extpoint.impl.InnerValidatorBeforeServiceImpl");
        SERVICE_MAP.put("ObjAddSubAreaIndAssignEntityService", "kd.opmc.epa.business.domain.evaluating.entityservice.ObjAddSubAreaIndAssignEntityService");
        SERVICE_MAP.put("ObjAttachAreaIndAssignEntityService", "kd.opmc.epa.business.domain.evaluating.entityservice.ObjAttachAreaIndAssignEntityService");

        SERVICE_MAP.put("IUpdatePermissionSettingService", "kd.opmc.epa.business.domain.activitymanage.extpoint.impl.UpdatePermissionSettingServiceImpl");
        SERVICE_MAP.put("IPermissionExtService", "kd.opmc.epa.business.domain.activitymanage.extpoint.impl.PermissionExtServiceImpl");
        SERVICE_MAP.put("EmpInfoConfEntityService", "kd.opmc.epa.business.domain.evaladjustment.entity.EmpInfoConfEntityService");
        // This key has no Service suffix and its value is a Default-prefixed class rather than an
        // Impl-suffixed one; the Class-based lookup still works as long as the requested type's
        // simple name is exactly IIndicatorGroupCopyGenAreaField.
        SERVICE_MAP.put("IIndicatorGroupCopyGenAreaField", "kd.opmc.epa.business.domain.indicator.ext.impl.DefaultIndicatorGroupCopyGenAreaField");
        SERVICE_MAP.put("PerformaceSettingsEntityService", "kd.opmc.epa.business.domain.permission.entityservice.PerformaceSettingsEntityService");
        SERVICE_MAP.put("ActevalObjAreaEntityService", "kd.opmc.epa.business.domain.evaluating.entityservice.ActevalObjAreaEntityService");
        SERVICE_MAP.put("ActEvalObjBackDomainService","kd.opmc.epa.business.domain.evalback.service.ActEvalObjBackDomainService");
        SERVICE_MAP.put("ActEvalObjConfirmBackDomainService", "kd.opmc.epa.business.domain.evalback.service.ActEvalObjConfirmBackDomainService");
        SERVICE_MAP.put("IndicatorObjDomainService", "kd.opmc.epa.business.domain.indicator.service.IndicatorObjDomainService");
        SERVICE_MAP.put("ObjsetscorerecordEntityService", "kd.opmc.epa.business.domain.activitymanage.service.ObjsetscorerecordEntityService");
        SERVICE_MAP.put("IEvalPageRenderService", "kd.opmc.epa.business.domain.outservice.impl.EvalPageRenderServiceImpl");

        //访谈
        SERVICE_MAP.put("InterviewActivityConfDomainService", "kd.opmc.epa.business.domain.interview.service.InterviewActivityConfDomainService");
        // The interview application entries have no Service suffix in either key or class name, so
        // callers must ask for InterviewActivityConfApplication or InterviewObjApplication exactly
        // as written.
        SERVICE_MAP.put("InterviewActivityConfApplication", "kd.opmc.epa.business.application.service.interview.InterviewActivityConfApplication");
        SERVICE_MAP.put("InterviewActivityConfEntityService", "kd.opmc.epa.business.domain.interview.entityservice.InterviewActivityConfEntityService");

        SERVICE_MAP.put("InterviewObjApplication", "kd.opmc.epa.business.application.service.interview.InterviewObjApplication");
        SERVICE_MAP.put("InterviewObjEntityService", "kd.opmc.epa.business.domain.interview.entityservice.InterviewObjEntityService");
        SERVICE_MAP.put("InterviewObjDomainService", "kd.opmc.epa.business.domain.interview.service.InterviewObjDomainService");
        SERVICE_MAP.put("IntActivityDomainService", "kd.opmc.epa.business.domain.intactivity.service.IntActivityDomainService");
        SERVICE_MAP.put("InterViewObjectEntityService", "kd.opmc.epa.business.domain.activitymanage.entityservice.InterViewObjectEntityService");


        // 访谈表单配置，表单实例
        SERVICE_MAP.put("InterFormEntityService", "kd.opmc.epa.business.domain.interform.entityservice.InterFormEntityService");
        // The instance-side entity services (Ins suffix) live in the interview package, while the
        // matching configuration services (Conf suffix, from ActConfEntityService on) live in
        // interform.
        SERVICE_MAP.put("ActInsEntityService", "kd.opmc.epa.business.domain.interview.entityservice.ActInsEntityService");
        SERVICE_MAP.put("EmployInsEntityService", "kd.opmc.epa.business.domain.interview.entityservice.EmployInsEntityService");
        SERVICE_MAP.put("InterInsEntityService", "kd.opmc.epa.business.domain.interview.entityservice.InterInsEntityService");
        SERVICE_MAP.put("SignatureInsEntityService", "kd.opmc.epa.business.domain.interview.entityservice.SignatureInsEntityService");

        SERVICE_MAP.put("ActConfEntityService", "kd.opmc.epa.business.domain.interform.entityservice.ActConfEntityService");
        SERVICE_MAP.put("EmpConfEntityService", "kd.opmc.epa.business.domain.interform.entityservice.EmpConfEntityService");
        SERVICE_MAP.put("InterConfEntityService", "kd.opmc.epa.business.domain.interform.entityservice.InterConfEntityService");
        SERVICE_MAP.put("SigConfEntityService", "kd.opmc.epa.business.domain.interform.entityservice.SigConfEntityService");
        SERVICE_MAP.put("InterFormDomainService", "kd.opmc.epa.business.domain.interform.service.InterFormDomainService");
        SERVICE_MAP.put("PerfResultApplicationService", "kd.opmc.epa.business.application.service.perfresult.PerfResultApplicationService");
        SERVICE_MAP.put("CycleTypeEntityService","kd.opmc.epa.business.domain.hbss.entityservice.CycleTypeEntityService");

        // 补充extpoint
        SERVICE_MAP.put("IInterviewedObjListService", "kd.opmc.epa.business.domain.activitymanage.extpoint.impl.InterviewedObjListServiceImpl");
        // 扩展绩效结果表单正负加分领域封装和实现
        SERVICE_MAP.put("IAssessFormPlusMinusAreaConfService", "kd.opmc.epa.business.domain.activitymanage.extpoint.impl.AssessFormPlusMinusAreaConfServiceImpl");
        // 绩效汇总
        SERVICE_MAP.put("PerfSumCalEntryService", "kd.opmc.epa.business.domain.perfsumcal.entityservice.PerfSumCalEntryService");
        // The performance-summary domain services follow, then the mp entity services, which
        // resolve to domain.mp.entityservice.
        SERVICE_MAP.put("PerfSumCalDomainService", "kd.opmc.epa.business.domain.perfsumcal.service.PerfSumCalDomainService");
        SERVICE_MAP.put("PerfSumDomainService", "kd.opmc.epa.business.domain.perfsumcal.service.PerfSumDomainService");
        SERVICE_MAP.put("MpCalcItemEntityService", "kd.opmc.epa.business.domain.mp.entityservice.MpCalcItemEntityService");
        SERVICE_MAP.put("MpGroupEntityService", "kd.opmc.epa.business.domain.mp.entityservice.MpGroupEntityService");
        SERVICE_MAP.put("MpRuleEntityService", "kd.opmc.epa.business.domain.mp.entityservice.MpRuleEntityService");
        SERVICE_MAP.put("MpSopMapEntityService", "kd.opmc.epa.business.domain.mp.entityservice.MpSopMapEntityService");
        SERVICE_MAP.put("PerfSumResultDomainService", "kd.opmc.epa.business.domain.perfsumcal.service.PerfSumResultDomainService");

        // Cooperator management pairs an activitymanage entity service with an activitymanage
        // domain service; the two keys differ in their stems, so each must be requested by its own
        // name.
        SERVICE_MAP.put("CoorganizerEntityService", "kd.opmc.epa.business.domain.activitymanage.entityservice.CoorganizerEntityService");
        SERVICE_MAP.put("CooperatorManageDomainService", "kd.opmc.epa.business.domain.activitymanage.service.CooperatorManageDomainService");

        SERVICE_MAP.put("IndicatorImportDomainService", "kd.opmc.epa.business.domain.indicator.service.IndicatorImportDomainService");
        SERVICE_MAP.put("DynPermUpdateRecordEntityService", "kd.opmc.epa.business.domain.activitymanage.entityservice.DynPermUpdateRecordEntityService");
        SERVICE_MAP.put("UpgradeParamApplicationService", "kd.opmc.epa.business.application.service.upgradeparam.UpgradeParamApplicationService");
        SERVICE_MAP.put("UpgradeParamDomianService", "kd.opmc.epa.business.domain.upgradeparam.service.UpgradeParamDomianService");
        SERVICE_MAP.put("UpgradeParamEntityService", "kd.opmc.epa.business.domain.upgradeparam.entity.UpgradeParamEntityService");

        // Unlike most extension entries, this value has no Impl suffix; the key still has to match
        // the interface's simple name for the Class-based lookup to find it.
        SERVICE_MAP.put("IDynPermissionExtProcessService", "kd.opmc.epa.business.domain.activitymanage.extpoint.impl.DynPermissionExtProcessService");
        SERVICE_MAP.put("IEvalLevelAndScoreService", "kd.opmc.epa.business.domain.outservice.impl.EvalLevelAndScoreServiceImpl");
    }

    /**
     * Typed entry point: the key is clazz.getSimpleName(), so the package and any enclosing class
     * are ignored, and two types with the same simple name in different packages would resolve to
     * one entry. Example: getService(ICalcCrossNodeService.class) looks up "ICalcCrossNodeService"
     * and returns a new CalcCrossNodeServiceImpl. A null clazz throws NullPointerException before
     * any lookup.
     */
    public static <T> T getService(Class<T> clazz) {
        // Because of erasure the cast to T checks nothing here; if the mapped class is not a T,
        // the ClassCastException is thrown at the caller's assignment instead of inside this
        // method.
        return (T) getService(clazz.getSimpleName());
    }

    /**
     * String entry point, also used by the typed overload. It returns Object, so callers cast the
     * result themselves. Every successful call constructs a new instance, so state held by one
     * returned service is not shared with the object from another call.
     */
    public static Object getService(String serviceName) {
        // A name that was never put, including a null serviceName, gives null here, since no entry
        // uses a null key.
        String className = SERVICE_MAP.get(serviceName);
        // Unknown names fail at once, before the class loader is consulted.
        if (className == null) {
            // The message text comes from the platform resource manager under key ServiceFactory_0
            // in project opmc-epa-business, with the Chinese text as the default wording, and
            // String.format fills %s with serviceName so the failing key appears in the error.
            throw new RuntimeException(String.format(ResManager.loadKDString("未找到“%s”对应的服务实现。", "ServiceFactory_0", "opmc-epa-business", new Object[0]), serviceName));
        }
        // From here on the key exists, so any failure is in the mapped class itself: a wrong class
        // name, a failing static initializer or a constructor that cannot be called.
        try {
            // Class.forName uses this class's loader and runs the target's static initializers on
            // first load. A name that cannot be found throws ClassNotFoundException, which the
            // catch below wraps. Errors such as NoClassDefFoundError or
            // ExceptionInInitializerError are not Exceptions, so they pass through the catch
            // unwrapped.
            Class clz = Class.forName(className);
            // Needs an accessible no-argument constructor: an interface, an abstract class or a
            // private constructor raises an exception here, as does any exception the constructor
            // itself throws, since Class.newInstance passes it straight on.
            return clz.newInstance();
        } catch (Exception exp) {
            // Uses the same message as the unknown-key case but attaches the original exception as
            // the cause, which is the only way to tell a bad mapping from a missing one when
            // reading the stack trace.
            throw new RuntimeException(String.format(ResManager.loadKDString("未找到“%s”对应的服务实现。", "ServiceFactory_0", "opmc-epa-business", new Object[0]), serviceName), exp);
        }
    }
}
