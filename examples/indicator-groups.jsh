// Indicator groups and the indicator entries of an object's area, indicator scores from another system,
// and the process dashboard counts, called as the UI and the other module call them.
import host.*;
import java.math.BigDecimal;
import java.util.*;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.business.application.service.activitymanage.IndicatorScoreImportApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.process.ProcessExecuteApplicationService;
import kd.opmc.epa.business.application.service.indicator.IndicatorGroupApplicationService;
import kd.opmc.epa.business.domain.activitymanage.service.IndicatorScoreImportDomainService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;

Host.seed("examples/indicator-groups.json");
Host.user(1L);
DynamicObject one(String entity, long id) { return Host.rows(entity, new QFilter("id", "=", id)).get(0); }
String entries(String entity, long id) {
    StringBuilder text = new StringBuilder();
    for (var e : one(entity, id).getDynamicObjectCollection("entryentity")) text.append(" ").append(e.getInt("seq")).append(":")
        .append(e.getString("indctrname")).append("/").append(e.getBigDecimal("weight").toPlainString());
    return text.toString();
}
void objects() {
    for (long id : new long[] {200L, 201L}) System.out.println("  object " + id + ":" + entries("epa_objgenareains", one("epa_actevalobj", id)
        .getDynamicObjectCollection("areaentry").get(0).getLong("areains")) + "  assweight " + one("epa_actevalobj", id).get("assweight")
        + " assscore " + one("epa_actevalobj", id).get("assscore"));
}
DynamicObject reg(long id) { DynamicObject r = new DynamicObject(); r.set("id", id); return r; }

System.out.println("== IndicatorGroupApplicationService");
var groups = IndicatorGroupApplicationService.getInstance();
long gen = groups.initIndicatorArea(reg(2L), 300L);
System.out.println("  initIndicatorArea: indicator area " + gen + " (areascore " + one("epa_genareainstance", gen).get("areascore")
    + "), plus-minus area " + groups.initIndicatorArea(reg(3L), 301L) + ", summary area " + groups.initIndicatorArea(reg(5L), 300L));
for (var g : groups.queryIndicatorGroups(List.of(700L, 701L))) System.out.println("  group " + g.getLong("id") + " " + g.getString("name")
    + ", referenced " + groups.isRefActevalObj(g.getLong("id")) + ", in target setting " + groups.isProcessOrDistrActevalObj(g.getLong("id")));
var copy = groups.copyIndicatorGroup(groups.queryIndicatorGroup(700L), new HashSet<>(Set.of("Sales", "Service")), 101L);
var copied = one("epa_indicatorgroup", copy.item1);
System.out.println("  copy of 700 to activity 101: group " + copy.item1 + " '" + copied.getString("name") + "', messages " + copy.item2
    + ", KPI entries" + entries("epa_genareainstance", copied.getDynamicObjectCollection("indareaconfentry").get(0).getLong("areainstance")));
copy = groups.copyIndicatorGroup(groups.queryIndicatorGroup(701L), new HashSet<>(Set.of("Sales", "Service")), 101L);
System.out.println("  copy of 701 (its KPI area has no indicator): " + copy.item1 + " " + copy.item2);

System.out.println("  -- the template area 800 gets a new indicator Quality; the objects' areas follow");
var template = one("epa_genareainstance", 800L).getDynamicObjectCollection("entryentity");
var quality = template.addNew();
quality.set("id", 8003L); quality.set("indctrname", "Quality"); quality.set("weight", 20L); quality.set("indctrscore", 20L); quality.set("iseditable", true);
System.out.println("  name Quality taken: " + groups.checkNameIndicatorAreaEntry(2L, 800L, "Quality") + ", Teamwork (own indicator) taken: "
    + groups.checkNameIndicatorAreaEntry(2L, 800L, "Teamwork") + ", Revenue in the objects: " + groups.queryObjIndicatorAreaEntry(2L, template.get(0))
    + ", Quality: " + groups.queryObjIndicatorAreaEntry(2L, quality));
groups.addObjIndicatorAreaEntry(2L, 800L, quality);
groups.updateWeightAndIndctrScore(200L);
objects();
System.out.println("  -- Revenue weight 60 -> 70 (in the objects' indicator rows, epa_objgenareaind), Margin deleted, area weight 90;"
    + " the group's objects recomputed");
template.get(0).set("weight", 70L);
groups.updateObjIndicatorAreaEntry(2L, template.get(0));
groups.deleteAndUpdateSeqObjIndicatorAreaEntry(2L, 800L, 8002L);
groups.updateObjIndicatorArea(2L, 800L, "areaweight", 90L);
groups.updateEvalObjByIndicGroupId(700L);
objects();
System.out.println("  -- Quality deleted in the objects' indicator rows (no re-sequence, no recompute)");
groups.deleteObjIndicatorAreaEntry(2L, 8003L);
for (var r : Host.rows("epa_objgenareaind")) System.out.println("  indicator " + r.getLong("id") + " of area " + r.getLong("instanceid") + ": "
    + r.getString("indctrname") + " seq " + r.get("seq") + " weight " + r.get("weight") + " realweight " + r.get("realweight"));
objects();
System.out.println("  area weight of 850: " + one("epa_objgenareains", 850L).get("areaweight") + ", guide of 700: "
    + groups.queryIndicatorGuide(700L).getDynamicObjectCollection("indicatorguide").get(0).getString("indguide"));
groups.deleteIndicatorGroup(groups.queryIndicatorGroup(700L));
System.out.println("  after deleteIndicatorGroup(700): groups " + Host.rows("epa_indicatorgroup").size() + ", area 800 left "
    + Host.rows("epa_genareainstance", new QFilter("id", "=", 800L)).size());

System.out.println("== IndicatorScoreImportDomainService.updateEvalInfo (activity A-2025)");
var imports = IndicatorScoreImportDomainService.getInstance();
Map<String, Object> ind(String file, String area, String name, Object... values) {
    Map<String, Object> m = new HashMap<>(Map.of("perffilenumber", file, "areaname", area, "indctrname", name));
    for (int i = 0; i < values.length; i += 2) m.put((String) values[i], values[i + 1]);
    return m;
}
Map<String, Object> call(String activity, long area, List<Map<String, Object>> inds) {
    return imports.updateEvalInfo(new HashMap<>(Map.of("activitynumber", activity, "arearegid", area, "indicatorList", inds)));
}
System.out.println("  KPI: " + call("A-2025", 2L, List.of(ind("P-060", "KPI", "Revenue", "evalscore", 58, "qualityres", "1.2M", "from", 0),
    ind("P-061", "KPI", "Revenue", "evalscore", 50), ind("P-099", "KPI", "Revenue", "evalscore", 1))));
for (long id : new long[] {8501L, 8511L}) { var r = one("epa_objgenareaind", id);
    System.out.println("  indicator " + id + ": evalscore " + r.get("evalscore") + ", qualityres " + r.get("qualityres") + ", from " + r.get("from")); }
System.out.println("  Bonus: " + call("A-2025", 3L,
    List.of(ind("P-060", "Bonus", "Award", "evalscore", 3, "evaldesc", "patent"), ind("P-061", "Bonus", "Gift", "evalscore", 2))));
System.out.println("  award of 200: " + one("epa_objaddsubareaind", 8601L).get("evalscore") + " " + one("epa_objaddsubareaind", 8601L).get("evaldesc"));
System.out.println("  unknown activity: " + call("A-1999", 2L, List.of(ind("P-060", "KPI", "Revenue"))));
System.out.println("  attach area: " + call("A-2025", 4L, List.of(ind("P-060", "KPI", "Revenue"))));
System.out.println("  empty list: " + call("A-2025", 2L, List.of()));
var scores = IndicatorScoreImportApplicationService.getInstance();
var rows = scores.queryIndicator(100L, List.of(200L, 201L));
rows[0].set("iecs", new BigDecimal("57.5"));
rows[1].set("iecs", new BigDecimal("49"));
scores.processScoreOfIndicator(rows);
System.out.println("  processScoreOfIndicator: 8501 iecs/ies " + one("epa_objgenareaind", 8501L).get("iecs") + "/" + one("epa_objgenareaind", 8501L).get("ies")
    + ", 8511 " + one("epa_objgenareaind", 8511L).get("iecs") + "/" + one("epa_objgenareaind", 8511L).get("ies"));
System.out.println("  form of 100: " + scores.queryFormByActivity(100L).getString("name") + ", KPI config weight "
    + scores.queryNormalConfById(List.of(300L))[0].get("weight") + ", node before 4: " + scores.queryLastActNode(102L, 4L)
    + ", before 1: " + scores.queryLastActNode(102L, 1L));

System.out.println("== ProcessExecuteApplicationService (activity 102)");
var process = ProcessExecuteApplicationService.getInstance();
var act = one("epa_activity", 102L);
System.out.println("  by node: " + process.queryCountByActId(102L, act.getDynamicObjectCollection("timeplanentry")));
System.out.println("  joined: " + process.queryJoinInCountByActId(102L));
System.out.println("  evaluation node: " + process.queryNodeCountByActId(102L, 2, 4L) + ", summary node: " + process.queryNodeCountByActId(102L, 3, 5L));
System.out.println("  summary: " + process.queryPerformSummaryCountByActId(102L, 4L, 5L) + ", co-organizers " + process.countCoorganizerByActivityId(102L));
System.out.println("  node index " + process.getNowNodeIndex(102L) + " (activity 101 without objects: " + process.getNowNodeIndex(101L) + ")");
System.out.println("  tips: '" + process.getTips("processexecute", act) + "', unknown key: '" + process.getTips("nokey", act) + "'");
System.out.println("  last node summary/ended: " + process.queryIsLastNodeNActEnd(102L, AssessNodeStatusEnum.MPED) + ", evaluation: "
    + process.queryIsLastNodeNActEnd(102L, AssessNodeStatusEnum.EVALUATED));
System.out.println("  finish type 213 (scored): " + process.checkEvalFinishType(213L, true) + "/" + process.checkEvalFinishType(213L, false)
    + ", 214 (entered by hand): " + process.checkEvalFinishType(214L, true));
/exit
