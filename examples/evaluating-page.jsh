// The evaluation pages as the UI calls them: the evaluating-task page, the overall evaluation, the
// evaluation adjustment, and completing / starting the evaluation. Each part starts again from the seed: activity 100,
// objects 500 and 501 in evaluation (run processes 800/801, tasks 901/904 of user 1 on the "Superior" role after the
// done "Self" tasks 900/903 of user 2), and objects 510/511 with their targets formulated.
import host.*;
import java.util.*;
import java.math.BigDecimal;
import kd.bos.dataentity.entity.*;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.application.service.evaloverall.ActEvalObjOverallApplicationService;
import kd.opmc.epa.business.application.service.evaladjustment.ActEvalObjAdjApplicationService;
import kd.opmc.epa.business.domain.evaloverall.service.ActEvalObjOverallDomainService;
import kd.opmc.epa.business.domain.evaladjustment.service.ActEvalObjAdjDomainService;
import kd.opmc.epa.business.domain.activitymanage.service.AssessEvaluatedDomainService;
import kd.opmc.pbs.business.domain.workflow.model.RollbackParamBo;

void show(String e, String... f) { for (var r : Host.rows(e)) { var sb = new StringBuilder("  " + e + " " + r.getLong("id") + ":"); for (var x : f) sb.append(" " + x + "=" + r.get(x)); System.out.println(sb); } }
DynamicObject row(String e, Object... kv) { var d = new DynamicObject(DynamicObjectType.of(e)); for (int i = 0; i < kv.length; i += 2) d.set((String) kv[i], kv[i + 1]); return d; }
DynamicObject ref(String e, long id) { return row(e, "id", id); }
void tryIt(String what, Runnable r) { try { r.run(); } catch (Exception e) { System.out.println(what + ": " + e.getClass().getSimpleName() + " " + e.getMessage()); } }
void start() throws Exception { Host.seed("examples/evaluating-page.json"); Host.user(1L); }

System.out.println("== evaluating-task page");
start();
var app = ActEvalObjDetailApplicationService.getInstance();
var ok = app.checkTaskInfo(901L); var other = app.checkTaskInfo(900L, "评估");
System.out.println("checkTaskInfo 901: " + ok.getKey() + "; 900 (user 2's): " + other.getKey() + " " + other.getValue());
tryIt("checkEvalTaskAndProcStatus 900", () -> app.checkEvalTaskAndProcStatus("900"));
System.out.println("processTaskAndGetTask 901: status " + app.processTaskAndGetTask(901L).getString("taskstatus") + ", view " + app.getViewStatusOfTask(901L));
var recs = new DynamicObjectCollection();
recs.add(row("epa_genevalrecord", "flowrutask", ref("pbs_flowrutask", 901), "indicator", 550L, "area", 540L, "actevalobj", 500L, "soe", BigDecimal.valueOf(45)));
recs.add(row("epa_genevalrecord", "flowrutask", ref("pbs_flowrutask", 901), "indicator", 551L, "area", 540L, "actevalobj", 500L, "soe", BigDecimal.valueOf(30)));
app.saveIndicatorEvalRecord(AreaRegEnum.NORM_INDCTR_AREA, recs);
System.out.println("indicator records of 901: " + app.queryIndicatorEvalRecord(901L, AreaRegEnum.NORM_INDCTR_AREA).keySet());
app.saveAreaRecord(row("epa_genarearecord", "flowrutask", ref("pbs_flowrutask", 901), "area", ref("epa_objgenareains", 540), "ssr", BigDecimal.valueOf(75)), 2L);
System.out.println("area records of 901: " + app.queryAreaEvalRecord(901L));
app.saveUpdateCustomArea(row("epa_objcustomareains", "flowrutask", 901L, "actevalobj", 500L, "customfield1", "strong team player"));
System.out.println("custom area of 901: " + app.queryCustomAreaEvalRecord(901L).getString("customfield1"));
app.saveSumAreaRecord(row("epa_evalsumareains", "flowrutask", ref("pbs_flowrutask", 901), "actevalobj", 500L, "ose", new BigDecimal("91"), "ole", "1", "eval", "good"));
var sum = app.querySumAreaEvalRecord(500L, 901L);
System.out.println("summary of 901: ose " + sum.get("ose") + " ole " + sum.get("ole") + "; carried from the Self role: " + app.querySumAreaEvalRecordOfPreRoleLastTask(901L).get("eval") + " / ole " + app.querySumAreaEvalRecordOfPreRoleLastTask(901L).get("ole"));
System.out.println("previous role: last task " + app.queryPreRoleLastTask(901L) + ", its records " + app.queryIndicatorEvalRecordOfPreRoleLastTask(901L, AreaRegEnum.NORM_INDCTR_AREA).keySet() + ", first node and role 900/901 " + app.isFirstNodeAndRole(900L) + "/" + app.isFirstNodeAndRole(901L) + ", cross " + app.isCrossNodeOfPreRole(901L));
app.updateGenIndRecordCanEditByTask(List.of(901L), true);
app.updateGenAreaIndicatorCanEdit(List.of(Map.of("taskId", 900L, "type", "2", "indicatorIds", List.of(550L))));
show("epa_genevalrecord", "flowrutask", "indicator", "iscanedit");
var merge = row("epa_genarearecord", "area", ref("epa_objgenareains", 540), "ssr", BigDecimal.valueOf(80), "actevalobj", 500L);
for (long[] x : new long[][] {{901, 550, 40}, {901, 551, 35}, {900, 550, 50}}) merge.getDynamicObjectCollection("entryentity").add(row("entryentity", "indflowrutask", x[0], "indicator", ref("epa_objgenareaind", x[1]), "soe", BigDecimal.valueOf(x[2])));
app.saveMergeGenAreaRecord(merge, "2");
var addsub = row("epa_addsubarearecord", "area", ref("epa_objaddsubareains", 545), "actevalobj", 500L);
for (long s : new long[] {2, 3}) addsub.getDynamicObjectCollection("entryentity").add(row("entryentity", "indflowrutask", 901L, "soe", BigDecimal.valueOf(s)));
app.saveMergeAddSubAreaRecord(addsub);
show("epa_genarearecord", "flowrutask", "ssr", "flowrurole");
show("epa_addsubarearecord", "flowrutask", "ssr", "flowrunode");
System.out.println("permission of 901: " + app.queryPermissionConfig(901L) + "; anonymity " + app.queryAnonymity(410L) + " " + app.queryNodeAnonymity(400L, List.of(701L)));
System.out.println("calculateLevel 92 -> " + app.calculateLevel(200L, new BigDecimal("92")) + ", 80 -> " + app.calculateLevel(200L, new BigDecimal("80")) + "; score range of 500 " + app.getScoreRangeMap(500L));
var rb = app.rollBackEvalTask(List.of(904L), "please redo");
System.out.println("rollBackEvalTask 904: " + rb.getCode() + " " + rb.getValidateMap());
System.out.println("submitEvalTask 901: " + app.submitEvalTask("901"));
tryIt("submitEvalTask 901 again", () -> app.submitEvalTask("901"));
var back = new RollbackParamBo(); back.setRuTaskId(901L); back.setActevalobjId(500L); back.setReason("reopen");
System.out.println("rollBackTargetTask 901: " + app.rollBackTargetTask(List.of(back)).getCode() + ", resetRollBackedMark " + app.resetRollBackedMark(List.of(901L)) + ", submit merged " + app.submitEvalTask("901", List.of(901L)));
show("pbs_flowrutask", "flowrurole", "taskstatus", "isrollbacked");

System.out.println("== overall evaluation page");
start();
var ov = ActEvalObjOverallDomainService.getInstance();
for (var f : ov.querySumConf(901L)) System.out.println("  field " + f.get("id") + " mustinput " + f.get("mustinput") + " lock " + f.get("lock"));
System.out.println("perm " + ov.querySumPermMap(901L) + "; must input " + ov.querySumMustInputMap(901L));
var batch = ov.getBatchTaskList(901L, null);
var sums = new DynamicObjectCollection();
for (var t : batch) sums.add(row("epa_evalsumareains", "flowrutask", ref("pbs_flowrutask", (Long) t.get("taskId")), "actevalobj", ref("epa_actevalobj", (Long) t.get("actEvaObjId")),
    "ose", new BigDecimal(t.get("taskId").equals(901L) ? "92.5" : "85"), "ole", t.get("taskId").equals(901L) ? "1" : "2", "eval", "well done"));
ov.saveSumRecord(sums);
show("epa_evalsumareains", "flowrutask", "actevalobj", "ose", "ole", "flowruproc", "assessyear");
System.out.println("batch tasks " + batch.stream().map(t -> t.get("taskId") + "/" + t.get("actEvaObjId")).toList() + "; facade record of 901: ose " + ActEvalObjOverallApplicationService.getInstance().querySumAreaEvalRecord(901L).get("ose"));
System.out.println("submitTask " + ov.submitTask(List.of(901L, 904L)) + ", again " + ov.submitTask(List.of(901L)));
System.out.println("rejectTask 902 " + ov.rejectTask(List.of(902L), "score too high").getCode() + ", rejectTask 900 (done) " + ov.rejectTask(List.of(900L), "x").getValidateMap());
show("pbs_flowrutask", "taskstatus", "isrollbacked");

System.out.println("== evaluation adjustment page");
start();
var adj = ActEvalObjAdjDomainService.getInstance();
for (var f : adj.querySumAdjConf(901L)) System.out.println("  field " + f.get("id") + " lock " + f.get("lock") + (f.containsKey("datascope") ? " range " + f.get("datascope") : ""));
var adjRows = new DynamicObjectCollection();
adjRows.add(row("epa_objadjrecord", "flowrutask", ref("pbs_flowrutask", 901), "actevalobj", ref("epa_actevalobj", 500), "batcs", BigDecimal.valueOf(80), "atv", BigDecimal.valueOf(3), "atcs", BigDecimal.valueOf(83), "ins", "extra project"));
adjRows.add(row("epa_objadjrecord", "flowrutask", ref("pbs_flowrutask", 904), "actevalobj", ref("epa_actevalobj", 501), "batcs", BigDecimal.valueOf(70), "atv", BigDecimal.valueOf(-2), "atcs", BigDecimal.valueOf(68)));
adj.saveEvalAdjRecord(adjRows);
adj.updateActEvalObjInfo(List.of(901L, 904L));
show("epa_actevalobj", "atcs", "sop", "atcl");
System.out.println("submitTask " + adj.submitTask(List.of(901L, 904L)));
adj.adjActEvalObjScoreByImportInd(List.of(901L));
show("epa_objadjrecord", "flowrutask", "batcs", "atv", "atcs", "atcl");
show("epa_actevalobj", "atcs", "sop", "atcl");
System.out.println("rejectTask 902 " + adj.rejectTask(List.of(902L), "again").getCode() + ", rejectTask 904 (done) " + adj.rejectTask(List.of(904L), "x").getValidateMap());
var adjApp = ActEvalObjAdjApplicationService.getInstance();
System.out.println("facade: formulated " + adjApp.queryFormulatedObjIdByActivityId(100L) + ", evaluated " + adjApp.queryEvaluatedObjIdByActivityId(100L));

System.out.println("== completing and starting the evaluation");
start();
var ev = AssessEvaluatedDomainService.getInstance();
ev.completeEvaluate(500L);
ev.completeEvaluate(501L);
tryIt("completeEvaluate 510", () -> ev.completeEvaluate(510L));
System.out.println("evaluated " + ev.queryEvaluatedObjIdByActivityId(100L) + ", formulated " + ev.queryFormulatedObjIdByActivityId(100L) + ", summarized " + ev.queryPerfSummaryedObjIdByActivityId(100L));
var res = ev.startEvaluate(List.of(510L, 511L, 500L), 2);
System.out.println("startEvaluate: " + res.getCode() + " " + res.getData());
System.out.println("startEvaluate []: " + ev.startEvaluate(List.of(), 2).getData());
show("epa_actevalobj", "assessnode", "nodestatus", "nodeindex", "assessstaus", "startstatus");
show("pbs_batchstarteval", "tasktype", "taskstatus");
/exit
