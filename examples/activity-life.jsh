// An assessment activity's life, result confirmation, reset and rollback, called as the UI or another module calls them.
import host.*;
import java.util.*;
import java.text.SimpleDateFormat;
import kd.bos.orm.query.QFilter;
import kd.bos.dataentity.entity.*;
import kd.opmc.epa.business.application.service.activity.*;
import kd.opmc.epa.business.domain.activity.service.AssessActivityDomainService;
import kd.opmc.epa.business.domain.evalback.entity.*;
var f = new SimpleDateFormat("yyyy-MM-dd");
String obj(DynamicObject o) { return o.getLong("id") + ": status " + o.getString("assessstaus") + " node " + o.getLong("assessnode.id") + "/" + o.getInt("nodeindex") + "/" + o.getString("nodestatus") + " fsop " + o.get("fsop") + " cfsop " + o.get("cfsop") + " cflop " + o.get("cflop") + " cfsopsource " + o.get("cfsopsource"); }
void objs(List<Long> ids) { Host.rows("epa_actevalobj", new QFilter("id", "in", ids)).forEach(o -> System.out.println("  object " + obj(o))); }
Host.seed("examples/activity-life.json");
Host.user(1L);

System.out.println("== AssessActivityApplicationService");
var svc = AssessActivityApplicationService.getInstance();
var entries = new DynamicObjectCollection(); entries.addAll(Host.rows("epa_activityinit"));
var res = svc.initActivity(entries, f.parse("2026-01-01"), svc.queryTimmTag(80L));
System.out.println("initActivity success " + res.isSuccess());
for (var a : svc.queryByIds(res.getSuccessPkIds().stream().map(id -> (Long) id).toList())) System.out.println("  activity " + a.getLong("id") + " " + a.getString("name") + " period " + a.getString("period") + " status " + a.getString("activitystatus") + " scheme " + a.getLong("scheme.id") + " execute scheme " + a.getLong("executescheme.id"));
var dom = AssessActivityDomainService.getInstance();
System.out.println("genAssessActivity(E1, 2027) " + dom.genAssessActivity(f.parse("2027-01-01"), f.parse("2027-01-01"), f.parse("2027-12-31"), 20L));
var act = Host.rows("epa_activity", new QFilter("period", "=", "2027Y")).get(0);
var wf = Host.rows("epa_perfworkflow", new QFilter("id", "=", act.getLong("perfworkflow"))).get(0);
var form = Host.rows("epa_assessform", new QFilter("id", "=", act.getLong("assessform"))).get(0);
var perm = Host.rows("epa_dynamicpermission", new QFilter("id", "=", act.getLong("dynamicpermission"))).get(0);
System.out.println("  activity " + act.getLong("id") + " " + act.getString("name") + " status " + act.getString("activitystatus") + " nodes " + act.getDynamicObjectCollection("timeplanentry").stream().map(t -> t.getLong("activity")).toList() + " groups " + act.getDynamicObjectCollection("assgroupentry").size());
System.out.println("  workflow copy " + wf.getLong("id") + " " + wf.getString("number") + " for activity " + wf.getLong("activityid") + ", flows " + wf.getDynamicObjectCollection("flowentry").stream().map(x -> x.getLong("sourceentryid") + "->" + x.getLong("flowvid")).toList());
System.out.println("  form copy " + form.getLong("id") + " areas " + form.getDynamicObjectCollection("areaconfentry").stream().map(x -> x.getLong("source") + "->" + x.getLong("areaconf")).toList() + " sumconf " + form.getLong("sumconf") + " empinfoconf " + form.getLong("empinfoconf"));
System.out.println("  permission copy " + perm.getLong("id") + " bindtype " + perm.getString("bindtype") + " " + perm.getDynamicObjectCollection("perconfigentry").stream().map(x -> x.getString("mainconfiguration")).toList());
System.out.println("genAssessActivity again " + dom.genAssessActivity(f.parse("2027-01-01"), f.parse("2027-01-01"), f.parse("2027-12-31"), 20L).get("data")
    + "; end before start " + dom.genAssessActivity(f.parse("2028-01-01"), f.parse("2028-12-31"), f.parse("2028-01-01"), 20L).get("data"));
var one = svc.queryOne(100L); one.set("name", "2026 assessment (renamed)"); svc.updateActivityDynObj(one);
var fresh = svc.genEmptyAssessActivityDynObj(); fresh.set("name", "Extra"); fresh.set("number", svc.getBatchNumber(1)[0]); svc.saveActivity(new DynamicObject[]{fresh});
System.out.println("updated: " + svc.queryOne(100L).getString("name") + "; saved " + fresh.getLong("id") + " number " + fresh.getString("number"));
svc.deleteActivity(List.of(fresh.getLong("id")));
svc.deleteAssessTable(Host.rows("epa_areapagereg").get(0), 900L);
System.out.println("after deleteActivity: " + svc.queryByIds(List.of(100L, fresh.getLong("id"))).length + " of 2 left; after deleteAssessTable(normal, 900): " + Host.rows("epa_genareainstance").size() + " normal instances, " + Host.rows("epa_addsubareains").size() + " plus-minus");
System.out.println("indicator type again on 900: " + svc.validateAssessTableIndicatorReq(900L, Host.rows("epa_genareaindreq").get(0).getDynamicObject("indicatortype")));
System.out.println("lookups: form " + svc.loadAssessFrom(700L).getString("number") + " calc way " + svc.queryAssFormatByActId(100L) + ", flow " + svc.queryPerfWorkFlow(100L).getString("number")
    + ", nodes " + Arrays.stream(svc.queryNode(List.of(1L, 8L))).map(n -> n.getLong("node.id")).toList() + ", score system " + svc.queryScoreSystemByActId(100L).getString("name")
    + ", execute scheme " + svc.queryExecuteSchemeById(100L).getString("name") + ", time tags " + Arrays.stream(svc.queryTimeTagArr(List.of(80L, 82L))).map(t -> t.getString("name")).toList()
    + ", groups of scope 30 " + svc.queryAssessGroupId(30L) + ", default group " + svc.queryDefaultGroup(10L).getLong("id"));
System.out.println("checkEndAssessStatus(100) (objects still in progress): " + svc.checkEndAssessStatus(100L));
svc.endActivity(100L);
System.out.println("endActivity: status " + svc.queryOne(100L).getString("activitystatus") + ", end date set " + (svc.queryOne(100L).get("enddate") != null));
svc.fileActivity(Host.rows("epa_actevalobj", new QFilter("id", "in", List.of(200L, 201L))).toArray(new DynamicObject[0]), 100L);
for (var r : Host.rows("epa_performanceresult")) System.out.println("  result " + r.getLong("id") + " boid " + r.getLong("boid") + " current " + r.getBoolean("iscurrentversion") + " " + r.getString("name") + " " + r.getString("personNumber") + " score " + r.getBigDecimal("score") + " level " + r.getString("assesslevel") + " " + r.getString("assessleveltext") + " " + r.getDynamicObjectCollection("levelresultentity").stream().map(x -> x.getString("rulelevelname") + ":" + x.getString("rulelevel")).toList() + " period " + r.getString("assessperiod") + " number " + r.getString("number"));
System.out.println("  ressyncstatus " + Host.rows("epa_actevalobj", new QFilter("id", "in", List.of(200L, 201L, 202L))).stream().map(o -> o.getLong("id") + "=" + o.getString("ressyncstatus")).toList() + ", results sent to hrpi " + Host.rows("hbp_servicecall").size() + " call(s)");

System.out.println("== ActivityResultConfirmService");
Host.seed("examples/activity-life.json");
var confirm = new ActivityResultConfirmService();
System.out.println("startUpHandle(220, 221, 222) refused " + confirm.startUpHandle(List.of(220L, 221L, 222L)));
objs(List.of(220L, 221L, 222L));
var ids = new ArrayList<>(List.of(220L, 222L));
System.out.println("terminalHandle(220, 222) refused " + confirm.terminalHandle(ids) + ", ids kept " + ids + ", workflow of 220 " + Host.rows("wf_processinstance").get(0).getString("state") + ", confirm records " + Host.rows("epa_actobjrecord", new QFilter("assessnode", "=", 8L)).size());
objs(List.of(220L, 222L));

System.out.println("== AssessActivityAggregationInterfaceService");
Host.seed("examples/activity-life.json");
EvalObjResetAndRollBackReqVO req(long objId, long type, long ruNodeId) {
    var dto = new EvalBatchBackDto(); dto.setEvalObjId(objId); dto.setActivityId(100L); dto.setRuNodeId(ruNodeId); dto.setBackReason("score again");
    var vo = new EvalObjResetAndRollBackReqVO(); vo.setBusinessType(type); vo.setEvalBatchBackDto(dto); return vo;
}
var result = new AssessActivityAggregationInterfaceService().evalObjResetAndRollBack(List.of(req(230L, 4L, 6011L), req(231L, 4L, 6021L), req(232L, 4L, 6021L), req(233L, 4L, 6011L)));
System.out.println("evalObjResetAndRollBack: total " + result.getTotalCount() + " success " + result.getSuccessCount() + " failure " + result.getFailureCount());
result.getSucessBackInfoList().forEach(r -> System.out.println("  ok   " + r.getEvalObjId() + " " + r.getDealReason()));
result.getFailureBackInfoList().forEach(r -> System.out.println("  fail " + r.getEvalObjId() + " " + r.getDealReason()));
objs(List.of(230L, 231L, 232L, 233L));
System.out.println("  run processes: " + Host.rows("pbs_flowruproc").stream().map(p -> p.getLong("id") + " at node " + p.getLong("currentnode.id")).toList());
System.out.println("checkEvalCompletedReset(231, 232, 233) " + AssessActivityAggregationInterfaceService.checkEvalCompletedReset(List.of(231L, 232L, 233L), true));
/exit
