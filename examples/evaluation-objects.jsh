// The evaluation objects of an activity as the UI handles them - ActivityEvaluationObjectApplicationService
// (add, query, indicator checks, weights, table mode) and ActEvalObjManageApplicationService (objects and handlers,
// rollback and reset, co-organizers) - on examples/evaluation-objects.json (activity 100 with objects 500-503 and
// their areas, indicators and pbs run processes; 500 formulating, 501 formulated, 502/503 evaluating).
import host.*;
import java.util.*;
import kd.bos.dataentity.entity.*;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.business.application.service.activitymanage.*;
import kd.opmc.epa.business.domain.activitymanage.entity.*;
import kd.opmc.pbs.business.domain.workflow.dto.AssignHandlerParamDTO;
import kd.opmc.pbs.business.domain.workflow.enums.FlowCooperatorEnum;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;

void seed() throws Exception { Host.seed("examples/evaluation-objects.json"); Host.user(1L); }
DynamicObject row(String entity, long id) { return Host.rows(entity, new QFilter("id", "=", id)).get(0); }
String task(long id) { var t = row("pbs_flowrutask", id); return "task " + id + " handler " + t.getLong("handler.id") + " status " + t.getString("taskstatus"); }
String obj(long id) { var o = row("epa_actevalobj", id); return id + " node " + o.getLong("assessnode") + "/" + o.getString("nodestatus") + "/" + o.getString("nodeindex") + " status " + o.getString("assessstaus") + " formulate " + o.getLong("formulateflowins.id") + " eval " + o.getLong("evalflowins.id"); }
String st(ActObjStatBo b) { return "joined " + b.getJoined() + ", in hand " + b.getHaveInHand() + ", completed " + b.getCompleted() + ", all " + b.getAll(); }
String vo(Collection<AssignHandlerVO> l) { return l.stream().map(v -> v.getId() + "->task " + v.getTaskId()).toList().toString(); }
String push(PushResultBo p) { return "objects " + p.getObjCount() + ", tasks " + p.getTaskCount() + ", reminded " + p.getSuccessCount() + ", failed " + p.getFailCount() + (p.getMessage().isEmpty() ? "" : " [" + p.getMessage() + "]"); }
AssignHandlerParamDTO add(long role, long obj, long user, Long indicator) { var d = new AssignHandlerParamDTO(); d.setRoleId(role); d.setActevaObj(obj); d.setHandlerIds(List.of(user)); d.setIndicatorId(indicator); d.setWorkFlowType("2"); return d; }

System.out.println("== ActivityEvaluationObjectApplicationService");
seed();
var objSvc = ActivityEvaluationObjectApplicationService.getInstance();
var activity = row("epa_activity", 100L);
activity.set("year", activity.getDate("year"));  // a date on the form, as the UI hands it over
var assess = Host.rows("epa_assessobject").toArray(new DynamicObject[0]);
var joining = objSvc.filterPerffileAssess(objSvc.filterJoinAssess(assess, activity), activity);
objSvc.addEvaluationObjects(new DynamicObject[] {joining[0]}, activity, null);
objSvc.addEvaluationObjectsNoTX(new DynamicObject[] {joining[1]}, activity, null);
for (var o : Host.rows("epa_actevalobj", new QFilter("id", ">", 1000L))) {
    System.out.println("added " + o.getLong("id") + ": perffile " + o.getLong("perffile.id") + ", status " + o.getString("assessstaus") + ", areas " + o.getDynamicObjectCollection("areaentry").size() + ", formulate flow " + o.getLong("formulateflowins.id") + " (runs " + Host.rows("pbs_flowruproc", new QFilter("actevalobj", "=", o.getLong("id"))).size() + "), " + o.getString("assscore"));
}
List<Long> ids = List.of(500L, 501L);
System.out.println("by id " + objSvc.queryEvaluationObjectById(ids).length + ", by activity " + objSvc.queryEvaluationObjectByActId(100L).length + ", by perffile 60/61/62 in 2026Y " + objSvc.queryExistEvalObjectByPerffileIds("2026Y", List.of(60L, 61L, 62L)).length);
System.out.println("submit check: " + objSvc.checkSubmitIndicator(ids));
System.out.println("area sums: " + objSvc.checkAreaEqual(ids));
System.out.println("surpass check: " + objSvc.checkSurpassSubmitIndicator(ids));
System.out.println("no objects: " + objSvc.checkSubmitIndicator(List.of()));
var objs = objSvc.queryById("id,activity,person,formulateflowins,areaentry,areaentry.areareg,areaentry.areains,areaentry.areaconf", ids);
var mustInput = Map.of("indicatorMustInput_2_210", List.of("indctrname", "weight"));
System.out.println("must input missing: 500 " + objSvc.checkMustInput(500L, objs, mustInput, 0L, 1L, true) + ", 501 " + objSvc.checkMustInput(501L, objs, mustInput, 0L, 1L, true));
var areas = objSvc.queryEvaluationGenAreaInstance(Arrays.asList(objs));
System.out.println("indicator weights " + objSvc.getNormalAreaSumMap(objs, areas, "weight") + ", area weights " + objSvc.getNormalAreaWeightSumMap(objs, areas) + ", forced-control zero " + objSvc.checkForcedControlZeroMap(objs, "areaweight", new java.math.BigDecimal(100)));
objSvc.batchUpdateWeightAndIndctrScore(ids);
System.out.println("weights and scores: " + Host.rows("epa_actevalobj", new QFilter("id", "in", ids)).stream().map(o -> o.getLong("id") + " " + o.getBigDecimal("assweight") + " " + o.getString("assscore")).toList());
objSvc.moveObjToCustomAssign(List.of(501L));
System.out.println("501 moved to custom table: " + row("epa_actevalobj", 501L).getString("indicatortype"));
objSvc.copyAssessTableInfoOfCommon(500L, List.of(501L));
System.out.println("501 after copying 500's common table: " + row("epa_actevalobj", 501L).getString("indicatortype") + ", areas " + row("epa_actevalobj", 501L).getDynamicObjectCollection("areaentry").size());

System.out.println("== ActEvalObjManageApplicationService: objects and handlers");
seed();
var svc = ActEvalObjManageApplicationService.getInstance();
DynamicObject[] tasks(Long... ids) { return svc.queryTaskById(new ArrayList<Object>(List.of(ids))); }
List<ExtendedDataEntity> ext(Long... ids) { var l = new ArrayList<ExtendedDataEntity>(); for (var t : tasks(ids)) l.add(new ExtendedDataEntity(t)); return l; }
System.out.println("counts: " + st(svc.countActObjStatusByActivityIds(List.of(100L)).get(100L)));
var exiting = svc.queryByPkValues(new Object[] {503L});
exiting[0].set("assessstaus", "40");
svc.exitObject(exiting);
svc.endProcess(exiting[0].getLong("evalflowins.id"));
System.out.println("503 exits: " + st(svc.countActObjStatusByActivityIds(List.of(100L)).get(100L)) + "; its flow " + row("pbs_flowruproc", 613L).getString("procstatus") + ", " + task(647));
svc.updateAssessObjGroup(100L, 41L, new Object[] {500L, 501L});
System.out.println("groups: " + Host.rows("epa_actevalobj").stream().map(o -> o.getLong("id") + "=" + o.getLong("assgroup.id")).toList());
System.out.println("evaluator before start: " + vo(svc.setEvaluatorByRoleRuId(List.of(632L, 633L), List.of(2L))) + " " + svc.queryEvaluator(List.of(632L, 633L)));
System.out.println("formulator after start: " + vo(svc.setFormulatorByRoleRuId(List.of(630L), List.of(3L))) + ", old " + task(640));
var added = svc.addEvalPerson(List.of(add(636L, 502L, 1L, null)));
System.out.println("add evaluator: " + vo(added));
System.out.println("modify evaluator: " + svc.modifyEvalPerson(Arrays.asList(tasks(646L, 647L)), "2").keySet() + ", " + task(646));
System.out.println("delete evaluator: " + svc.deleteEvalPerson(Arrays.asList(tasks(added.get(0).getTaskId()))).keySet() + ", " + task(added.get(0).getTaskId()));
System.out.println("add cross evaluator: " + vo(svc.addEvalPersonCross(List.of(add(636L, 502L, 3L, 7031L)))));
var rel = Arrays.asList(svc.queryRelationById(List.of(970L)));
System.out.println("modify cross evaluator: " + svc.modifyEvalPersonCross(rel, "1").keySet() + ", " + task(646));
System.out.println("delete cross evaluator: " + svc.deleteEvalPersonCross(rel, svc.getEvalObjMap(List.of(636L))).keySet() + ", " + task(646));
System.out.println("add handler after start: " + vo(svc.addHandlerAfterStartProcess(ext(640L), Map.of("handlers", List.of(2L)))));
System.out.println("modify handler after start: " + vo(svc.modifyHandlerAfterStartProcess(ext(648L), Map.of("handlers", List.of(3L)))) + ", " + task(648));
System.out.println("delete handler after start: " + vo(svc.deleteHandlerAfterStartProcess(ext(648L), "3")) + ", " + task(648));
seed();
System.out.println("flows: formulating " + svc.queryFormulatingFlowsMap(100L) + ", to formulate " + svc.queryTobeFormulateFlowsMap(100L) + ", formulate monitor " + svc.queryFormulateMonitorFlowsMap(100L) + ", to evaluate " + svc.getEvalFlowsMap(100L, 2) + ", evaluating " + svc.getEvaluatingFlowsMap(100L) + ", interview monitor " + svc.queryInterViewMonitorFlowsMap(150L));
System.out.println("remind tasks: " + svc.pushTask(List.of(646L, 647L)).entrySet().stream().map(e -> e.getKey() + " " + e.getValue().isSucess() + "/" + e.getValue().getErrorType()).toList());
System.out.println("send tasks: " + svc.sendTask(List.of(646L, 647L)) + ", " + task(646));
System.out.println("remind objects: " + svc.pushObjTask(List.of(502L, 503L)));
System.out.println("push evaluation: " + push(svc.pushByObjIds(List.of(502L, 503L), 100L)));
System.out.println("push interview: " + push(svc.pushByInterObjIds(List.of(800L, 801L), 150L)) + "; " + task(649));
System.out.println("summary level: mplop 2 -> " + svc.mplopMapping(300L, 200L, "2") + ", level 1 of scheme 95 -> " + svc.getMappingResultByMplop(95L, "1") + ", no scheme -> '" + svc.getMappingResultByMplop(0L, "1") + "'");
svc.synFsopAndCfsop();
System.out.println("score system/level synced: " + Host.rows("epa_actevalobj").stream().map(o -> o.getLong("id") + " " + o.getLong("fsopscoresystem.id") + "/" + o.getLong("floplevel.id") + "/" + o.getLong("cfsopscoresystem.id") + "/" + o.getLong("cfloplevel.id")).toList());

System.out.println("== ActEvalObjManageApplicationService: rollback and reset");
seed();
System.out.println("validate return of evaluations 644+645: " + svc.validateTaskOfReturnEval(List.of(644L, 645L)) + "; 646: " + svc.validateTaskOfReturnEval(List.of(646L)) + "; 644: " + svc.validateTaskOfReturnEval(List.of(644L)));
System.out.println("validate return of formulations 640+641: " + svc.validateTaskOfReturnFormulate(List.of(640L, 641L)));
var batch = svc.batchRollbackTasks(List.of(647L, 640L), "missing targets");
System.out.println("batch rollback 647, 640: code " + batch.getCode() + " " + batch.getValidateMap() + "; " + task(645) + ", " + task(647));
var back = svc.rollbackTask(List.of(644L), "please review again");
System.out.println("return evaluation 644: ok " + back.getSuccessTaskIds() + " failed " + back.getFailMap() + "; " + task(644) + ", " + task(646));
seed();
System.out.println("reset evaluation: " + svc.resetEval(List.of(502L, 503L)) + "; " + obj(502) + "; area score " + row("epa_objgenareains", 703L).get("soz") + "; evaluation records left " + Host.rows("epa_actobjrecord", new QFilter("assessnode", "=", 4L)).size());
var resetF = svc.resetFormulate(Map.of(true, List.of(500L, 501L)));
svc.dealWithAfterResetFormulate(resetF.getRuProcIdMap(), false);
System.out.println("reset formulation: " + resetF.getRuProcIdMap() + "; " + obj(500) + "; " + obj(501) + ", " + row("epa_actevalobj", 501L).getString("assscore") + "; cross " + Host.rows("epa_actevalobjind").size() + ", import " + Host.rows("epa_objimportscoreind").size());
var resetI = svc.resetInterviewPro(Map.of(true, List.of(800L), false, List.of(801L)));
svc.dealWithAfterResetInterview(resetI.getRuProcIdMap());
System.out.println("reset interview: " + resetI.getRuProcIdMap() + "; " + Host.rows("epa_interobj").stream().map(o -> o.getLong("id") + " " + o.getString("interstatus") + " " + o.getLong("interflowins.id") + " " + row("pbs_flowruproc", o.getLong("interflowins.id")).getString("procstatus")).toList());
seed();
svc.dealWithAfterBaskFormulate(List.of(501L));
System.out.println("back to formulating: " + obj(501) + "; record " + row("epa_actobjrecord", 901L).getString("nodestatus") + "; cross " + Host.rows("epa_actevalobjind").size());
var sum = svc.resetDefaultRule(List.of(502L, 503L));
System.out.println("reset default rule: total " + sum.getTotalCount() + ", errors " + sum.getErrorInfoList().size() + "; " + Host.rows("epa_actevalobj", new QFilter("id", "in", List.of(502L, 503L))).stream().map(o -> o.getLong("id") + " source " + o.get("mprsource") + " modified " + o.get("ismprmodify") + " rule " + o.getLong("mprealrule.id") + " mpsop " + o.get("mpsop")).toList());

System.out.println("== ActEvalObjManageApplicationService: co-organizers");
seed();
DynamicObject coorganizer(long user, String business) {
    var c = new DynamicObject(DynamicObjectType.of("epa_cooporganizer"));
    c.set("activity", 100L); c.set("authorized", row("bos_user", user)); c.set("business", business); c.set("thisbusiness", business.split(",")[0]); c.set("enable", "1");
    c.set("period_startdate", java.sql.Date.valueOf("2026-03-01")); c.set("period_enddate", java.sql.Date.valueOf("2026-12-31"));
    c.getDynamicObjectCollection("coorganizer").addNew().set("fbasedataid_id", 1L);
    return c;
}
System.out.println("duplicate check, Wang Qiang for 2,3: '" + svc.checkDupCoorganizer(coorganizer(2, "2,3")) + "'");
var fresh = coorganizer(3, "1,2");
System.out.println("duplicate check, Zhao Min for 1,2: '" + svc.checkDupCoorganizer(fresh) + "'");
svc.saveCoorganizer(new DynamicObject[] {fresh});
System.out.println("co-organizers " + Host.rows("epa_cooporganizer").size() + "; of Wang Qiang and Zhao Min in evaluation " + svc.getCooperator(100L, List.of(2L, 3L), "2") + ", in formulation " + svc.getCooperator(100L, List.of(2L, 3L), "1"));
svc.syncAttach(row("epa_cooporganizer", 950L));
System.out.println("attachments synced: " + Host.rows("epa_cooporganizer").stream().map(c -> c.getLong("id") + " source " + c.getLong("sourceid")).toList() + "; " + Host.rows("bos_attachment").stream().map(a -> a.getString("name") + "@" + a.get("finterid")).toList());
System.out.println("cooperators on 647: changed " + svc.setCooperator(Map.of(647L, List.of(1L, 2L)), FlowCooperatorEnum.ENABLE).getResultMap() + "; " + svc.getTasksCooperator(List.of(647L)) + " " + svc.getTaskCooperatorIds(List.of(647L)));
System.out.println("cooperators on processed 644: changed " + svc.setCooperator(Map.of(644L, List.of(1L)), FlowCooperatorEnum.ENABLE).getResultMap());
svc.setCooperator(Map.of(647L, List.of(2L)), FlowCooperatorEnum.DISABLE);
System.out.println("Wang Qiang taken off 647: " + svc.getTasksCooperator(List.of(647L)) + " " + svc.getTaskCooperatorIds(List.of(647L)));
/exit
