// The rule, scheme and assessment-object services, called as the UI calls them.
import host.*;
import java.util.*;
import kd.bos.orm.query.QFilter;
import kd.bos.dataentity.entity.*;
import kd.opmc.epa.business.application.service.AssessRuleApplicationService;
import kd.opmc.epa.business.application.service.scheme.*;
import kd.opmc.epa.common.enums.assessrule.*;
String fields(DynamicObject conf) { return conf.getDynamicObjectCollection("entryentity").stream().map(e -> e.getString("areafield.number") + "#" + e.getInt("seq")).toList().toString(); }
String ids(DynamicObject[] rows, String field) { return Arrays.stream(rows).map(r -> r.getLong(field)).toList().toString(); }
Host.seed("examples/rules-and-schemes.json");
Host.user(1L);

System.out.println("== AssessRuleApplicationService");
var rules = AssessRuleApplicationService.getInstance();
Long normal = rules.getDefaultNormalConf(Host.rows("epa_assessform").get(0), "KPI", ScoreCalcWayEnum.WEIGHT, EvalWayEnum.SCORE);
Object[] arr = rules.getDefaultNormalConfArr(Host.rows("epa_assessform").get(1), Map.of(9001L, "KPI B"), ScoreCalcWayEnum.SUM, EvalWayEnum.SCORE);
Long[] defaults = {normal, 9001L, rules.getDefaultPlusMinusConf("Bonus"), rules.getDefaultAttachConf("Files"),
    rules.getDefaultSumConf(false, EvalWayEnum.SCORE), rules.getDefaultEmpInfoConf(), rules.getDefaultCustomConf("Comments")};
String[] kinds = {"normal (weight)", "normal (sum)", "plus-minus", "attach", "sum", "emp info", "custom"};
DynamicObject[] confs = {rules.queryNormalConfigByPk(normal), rules.queryNormalConfigByPk(9001L), rules.queryPlusMinusConfigByPk(defaults[2]),
    rules.queryAttachConfigByPk(defaults[3]), rules.querySumConfigByPk(defaults[4]), rules.queryEmpInfoConfigByPk(defaults[5]), rules.queryCustomConfigByPk(defaults[6])};
for (int i = 0; i < kinds.length; i++) System.out.println(kinds[i] + " " + defaults[i] + " " + confs[i].getString("areacustname") + " " + fields(confs[i]) + (i < 2 ? " scoresystem " + confs[i].getLong("scoresystem.id") : ""));
Long[] copies = {rules.copyNormalConfigByPk(normal), rules.copyPlusMinusConfigByPk(defaults[2]), rules.copyAttachConfigByPk(defaults[3]),
    rules.copySumConfigByPk(defaults[4]), rules.copyEmpInfoConfigByPk(defaults[5]), rules.copyCustomConfigByPk(defaults[6])};
var copy = rules.queryNormalConfigByPk(copies[0]);
System.out.println("copies " + Arrays.toString(copies) + "; normal copy " + copy.getString("areacustname") + " " + fields(copy) + " entry ids " + copy.getDynamicObjectCollection("entryentity").stream().map(e -> e.getLong("id")).toList());
System.out.println("by ids (one unknown) " + rules.queryNormalConfigByIds(List.of(normal, 404L)).length + ", area reg 5 " + rules.queryAreaRegByPk(5L).getString("name")
    + ", field 203 " + rules.getAreaRegFieldBy(203L).getString("name") + ", related " + ids(rules.queryRelatedFields(2L, List.of("weight", "evalscore", "nosuch")), "id")
    + ", custom fields (enabled only) " + Arrays.stream(rules.queryCustomAreaAllFields()).map(r -> r.getString("number")).toList() + ", flows of rule " + rules.queryAssFlowByRule(800L).size());

System.out.println("== scheme setup services");
var schemes = AssessSchemeApplicationService.getInstance();
var scopes = ObjectScopeApplicationService.getInstance();
var groups = AssessGroupApplicationService.getInstance();
var managers = AssignManagerApplicationService.getInstance();
var execs = ExecuteSchemeApplicationService.getInstance();
var scheme = Host.rows("epa_scheme").get(0); scheme.set("id", 0L); scheme.set("number", "S-2027"); scheme.set("orgbasedata", 2L);
var pc = schemes.generateEmptyEntryDynamicObject("periodconfentity"); pc.set("pcycletype", 1363179723043240960L);
scheme.getDynamicObjectCollection("periodconfentity").add(pc);
schemes.save(new DynamicObject[]{scheme});
long sid = scheme.getLong("id");
System.out.println("saved scheme " + sid + " " + schemes.queryOneById(sid).getString("number") + ", org " + schemes.queryOrgEntryById(sid).getLong("orgbasedata.id") + " lower " + schemes.queryOrgEntryById(sid).getBoolean("iscontainlower")
    + ", period cycle " + schemes.querySchemePeriodCycle(List.of(sid))[0].getDynamicObjectCollection("periodconfentity").get(0).getLong("pcycletype.id"));
System.out.println("orgs under 2 " + schemes.getAllOrgIds(2L) + ", eval objects in org 2 " + schemes.queryOrgIsExistEvalObjInAct(10L, 2L, true, false) + ", below org 2 " + schemes.queryOrgIsExistEvalObjInAct(10L, 2L, false, true)
    + ", user of person 70 " + schemes.getUserIdByPersonInfo(70L) + ", of 71 (none) " + schemes.getUserIdByPersonInfo(71L));
scopes.generateDefaultData(sid);
var scope = scopes.queryListBySchemeId(sid)[0]; var dg = groups.queryListBySchemeId(sid)[0];
System.out.println("default scope " + scope.getString("number") + " " + scope.getString("name") + " (" + scopes.queryCountBySchemeId(sid) + "), default group " + dg.getString("number") + " " + dg.getString("name") + " isdefault " + dg.getBoolean("isdefault") + " scope " + dg.getLong("objectscope.id"));
var g = groups.generateEmpty(); g.set("number", "G9"); g.set("name", "New group"); g.set("scheme", 10L); g.set("objectscope", 31L);
System.out.println("saveOne " + ((DynamicObject) groups.saveOne(g)).getLong("id"));
groups.changeDefaultGroup(41L, 10L);
System.out.println("after changeDefaultGroup(41): " + Arrays.stream(groups.queryObjectScopeListBySchemeId(10L)).map(x -> x.getLong("id") + (x.getBoolean("isdefault") ? "*" : "")).toList()
    + ", scope 30 main " + ids(groups.queryListByScopeId(true, 30L), "id") + " all " + ids(groups.queryListByScopeId(false, 30L), "id"));
groups.changeDefaultGroup(41L, 10L);
System.out.println("changeDefaultGroup(41) again: " + Arrays.stream(groups.queryObjectScopeListBySchemeId(10L)).map(x -> x.getLong("id") + (x.getBoolean("isdefault") ? "*" : "")).toList());
groups.deleteById(42L); groups.deleteByScopeId(31L); scopes.deleteById(31L);
System.out.println("after deleting group 42, scope 31 and its groups: groups " + groups.count(new QFilter[]{new QFilter("scheme", "=", 10L)}) + ", scopes " + scopes.queryCountBySchemeId(10L));
System.out.println("manager of scheme 10: user 7 " + managers.queryBySchmeIdAndUserId(10L, 7L).getLong("id") + ", user 8 " + managers.queryBySchmeIdAndUserId(10L, 8L) + "; schemes of user 7 " + managers.querySchmeIdsByUserId(7L));
System.out.println("execute schemes: scopes " + ids(execs.queryScopeList(new QFilter[]{new QFilter("scheme", "=", 10L)}), "assessscope.id") + ", search 'Annual' " + ids(execs.queryListBySchemeId(10L, "Annual"), "id") + ", all " + ids(execs.queryListBySchemeId(10L), "id"));
var es = new DynamicObjectCollection(); var e = execs.generateEmpty(); e.set("number", "E3"); e.set("name", "Extra run"); e.set("scheme", 10L); es.add(e);
execs.batchSave(es);
System.out.println("after batchSave " + execs.count(new QFilter[]{new QFilter("scheme", "=", 10L)}) + "; same top cycle: scheme 10/E1 " + execs.isSameTopCycleType(10L, 20L) + ", 10/E2 " + execs.isSameTopCycleType(10L, 21L) + ", period scheme 11/E2 " + execs.isSameTopCycleType(11L, 21L));
execs.deleteById(21L); execs.deleteByFilter(new QFilter[]{new QFilter("number", "=", "E3")});
System.out.println("after deleteById, deleteByFilter " + execs.count(new QFilter[]{new QFilter("scheme", "=", 10L)}));
schemes.deleteSchemeInfoById(List.of(10L));
System.out.println("deleteSchemeInfoById(10): scopes " + ids(Host.rows("epa_objectscope").toArray(new DynamicObject[0]), "scheme.id") + " groups " + ids(Host.rows("epa_assessgroup").toArray(new DynamicObject[0]), "scheme.id")
    + " managers " + ids(Host.rows("epa_assignmanager").toArray(new DynamicObject[0]), "scheme.id") + " objects " + Host.rows("epa_assessobject").size() + " schemes " + Host.rows("epa_scheme").size());

System.out.println("== AssessObjectApplicationService");
Host.seed("examples/rules-and-schemes.json");
var objects = AssessObjectApplicationService.getInstance();
String objs() { return Host.rows("epa_assessobject").stream().map(o -> o.getLong("perfile.id") + ":" + o.getString("startcycle") + "-" + o.getString("endcycle") + "/" + o.getString("datasource")).toList().toString(); }
var selected = new DynamicObjectCollection(); selected.addAll(Host.rows("epa_assessobject_joinin"));
System.out.println("saveAssessObject " + ids(objects.saveAssessObject(10L, selected, null), "id") + " -> " + objs());
var more = new DynamicObjectCollection(); var r3 = Host.rows("epa_assessobject_joinin").get(1); r3.set("perffile", Host.rows("pmd_perffile", new QFilter("id", "=", 63L)).get(0)); more.add(r3);
var activity = Host.rows("epa_activity").get(0);
System.out.println("saveAssessObjectWithInput " + ids(objects.saveAssessObjectWithInput(10L, more, activity), "id") + " -> " + objs());
System.out.println("saveAssessObject with activity (existing) " + ids(objects.saveAssessObject(10L, more, activity), "id") + " -> " + objs());
System.out.println("saveAssessObject on unknown scheme 99: " + objects.saveAssessObject(99L, selected, null));
System.out.println("listByActivity " + ids(objects.queryListByActivity(activity), "perfile.id") + ", joined " + objects.countJoinObj(List.of(new QFilter("scheme", "=", 10L)))
    + ", not joined " + objects.countNoJoinObj(List.of(new QFilter("id", "not in", List.of(60L, 61L, 62L)))) + ", by ids " + ids(objects.queryAllObjByIds(List.of(50L, 51L)), "perfile.id"));
objects.deleteAssObjByOrgNSchemeId(10L, Map.of(2L, false));
System.out.println("delete org 2 only -> " + objs());
objects.deleteOrgLowerAssObjByOrgNSchemeId(10L, Map.of(2L, true));
System.out.println("delete outside org 2 and below -> " + objs());
objects.deleteAssessObjectByPerfFileIdList(10L, List.of(61L));
System.out.println("delete perffile 61 -> " + objs());
/exit
