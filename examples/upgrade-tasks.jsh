// The scheduled upgrade and data-fix tasks, each run on a fresh copy of the seed.
import host.*;
import java.util.*;
import kd.bos.orm.query.QFilter;

void run(String task, Map<String, Object> params) throws Exception {
    Host.seed("examples/upgrade-tasks.json");
    Host.user(1L);
    System.out.println("-- " + task + " " + params);
    Host.run("kd.opmc.epa.business.task." + task, params);
}

void show(String entity, String... fields) {
    for (var row : Host.rows(entity)) {
        StringBuilder line = new StringBuilder(entity + " " + row.getLong("id") + ":");
        for (String field : fields) {
            Object value = row.get(field);
            if (value instanceof String && ((String) value).contains("\n")) {
                value = ((String) value).substring(0, ((String) value).indexOf('\n'));
            }
            line.append(" ").append(field).append("=").append(value instanceof kd.bos.dataentity.entity.DynamicObject
                ? ((kd.bos.dataentity.entity.DynamicObject) value).getPkValue() : value);
        }
        System.out.println(line);
    }
}

run("ActivityOrgUpdateTask", Map.of());
show("epa_activity", "scheme.id", "org.id", "adminorg.id");
run("ExecuteSchemeUpdateTask", Map.of());
show("epa_executescheme", "scheme.id", "org.id", "adminorg.id");
run("EpaSetScoreRecordUptTask", Map.of());
show("epa_objsetscorerecord", "actevalobj", "assessnode");
run("FsopScoreLevelUpgradeTask", Map.of());
show("epa_actevalobj", "fsopscoresystem", "cfsopscoresystem", "floplevel", "cfloplevel");
show("epa_objsetscorerecord", "actevalobj", "assessnode");
run("PerResultUpdateTask", Map.of());
show("epa_performanceresult", "perffilef7.id", "pmdorg");
run("PerResultAndHisUpdateTask", Map.of());
show("epa_performanceresult", "iscurrentversion", "datasource", "cycletype", "assessperiod", "period", "activityname",
    "positionname", "employee", "depemp", "levelresultentity.rulegrade");
show("hbp_servicecall", "app", "service", "method");
Store.row("epa_performanceresult", 701L).set("period", "2024");
Host.run("kd.opmc.epa.business.task.PerResultAndHisUpdateTask", Map.of());
System.out.println("again with 701's period 2024 (no cycle letter):");
show("epa_performanceresult", "period", "cycletype");
run("ActEvalObjIndUpgradeTask", Map.of());
show("epa_actevalobjind", "area", "areaname");
show("epa_objimportscoreind", "area", "areaname");

run("AtivityPermUpdateTask", new HashMap<>());
Thread.sleep(500); // the object areas are remapped on a pool thread that the task does not wait for
show("epa_activity", "dynamicpermission", "perfworkflow", "assessform");
show("epa_actevalobj", "evalflow", "areaentry.areaconf");
show("pbs_flowruproc", "flowv", "defproc");
show("pbs_flowrunode", "flownodedef");
show("pbs_flowdefnode", "flowdefproc", "nodename");
show("epa_dynamicpermission", "assessform", "perfworkflow", "perconfigentry.flowvid", "perconfigentry.flowdefnodeid",
    "perconfigentry.mainconfiguration");
show("epa_dynpermupdaterecord", "activity", "status", "exceptiondesc");
show("epa_upgradeparam", "isupgrade");
Store.remove("epa_activity", 102L);
Host.run("kd.opmc.epa.business.task.AtivityPermUpdateTask", new HashMap<>());
System.out.println("after the same run without activity 102:");
show("epa_upgradeparam", "isupgrade");
run("AtivityPermUpdateTask", new HashMap<>(Map.of("activity_id", 999L)));
show("epa_dynpermupdaterecord", "activity", "status");
show("epa_upgradeparam", "isupgrade");

run("DynPermMigrateTask", Map.of());
show("epa_dynamicpermission", "bindtype", "perconfigentry.flowdefnodeid", "perconfigentry.configtype");
show("epa_dynpermupdaterecord", "status");
System.out.println("second run:");
Host.run("kd.opmc.epa.business.task.DynPermMigrateTask", Map.of());
show("epa_dynamicpermission", "bindtype");
/exit
