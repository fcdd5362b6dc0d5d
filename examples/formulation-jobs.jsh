// The indicator-formulation tasks, each on two evaluation objects and once on a harmless mistake.
import host.*;
import java.util.*;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;

String b64(Object value) { return SerializationUtils.serializeToBase64(value); }
void show(String entity, String fields, QFilter... filters) {
    for (var row : Host.rows(entity, filters)) {
        StringBuilder line = new StringBuilder(entity + " " + row.getLong("id") + ":");
        for (String field : fields.split(",")) line.append(" ").append(field).append("=").append(row.get(field));
        System.out.println(line);
    }
}
QFilter objs(Long... ids) { return new QFilter("id", "in", Arrays.asList(ids)); }

System.out.println("== StartFormulateTask on 1001, 1002");
Host.seed("examples/formulation-jobs.json");
Host.user(1L);
Host.run("kd.opmc.epa.business.task.StartFormulateTask", Map.of("evalObjectIds", List.of(1001L, 1002L), "nodeindex", 1));
show("epa_actevalobj", "assessstaus,assessnode,nodeindex,startstatus", objs(1001L, 1002L));
show("epa_actobjrecord", "actevalobj,assessnode,nodeindex");
show("pbs_batchstarteval", "tasktype,taskstatus,entryentity.actevaobj");
System.out.println("== StartFormulateTask on 1003, whose status is no longer 'to formulate'");
Host.run("kd.opmc.epa.business.task.StartFormulateTask", Map.of("evalObjectIds", List.of(1003L), "nodeindex", 1));

System.out.println("== UnifiedDistTask on 1001, 1002");
Host.seed("examples/formulation-jobs.json");
Host.run("kd.opmc.epa.business.task.UnifiedDistTask", Map.of("evalObjectIds", List.of(1001L, 1002L), "nodeindex", 2));
show("epa_actevalobj", "assessstaus,nodestatus,startstatus,evalflowins,evalflow", objs(1001L, 1002L));
show("pbs_flowruproc", "actevalobj,flowv.id,workflowtype,procstatus", new QFilter("workflowtype", "=", "2"));
show("epa_actevalobjind", "actevalobj,indctrname");
show("epa_objimportscoreind", "actevalobj,indicatorname");
System.out.println("== UnifiedDistTask again on 1001, now distributed");
Host.run("kd.opmc.epa.business.task.UnifiedDistTask", Map.of("evalObjectIds", List.of(1001L), "nodeindex", 2));
System.out.println("== UnifiedDistTask on a fresh seed: 1001, then 1001 (now distributed) with 1002; only 1002 gets a new flow");
Host.seed("examples/formulation-jobs.json");
Host.run("kd.opmc.epa.business.task.UnifiedDistTask", Map.of("evalObjectIds", List.of(1001L), "nodeindex", 2));
long flow1001 = Store.row("epa_actevalobj", 1001L).getLong("evalflowins.id");
Host.run("kd.opmc.epa.business.task.UnifiedDistTask", Map.of("evalObjectIds", List.of(1001L, 1002L), "nodeindex", 2));
System.out.println("  1001 evalflowins " + flow1001 + " -> " + Store.row("epa_actevalobj", 1001L).getLong("evalflowins.id")
    + ", 1002 evalflowins " + Store.row("epa_actevalobj", 1002L).getLong("evalflowins.id"));

System.out.println("== SubmitBatchIndicatorTask on 1011, 1012 (tasks 4311, 4312)");
Host.seed("examples/formulation-jobs.json");
Map<String, Object> submit = Map.of("evaluationObjectIds", b64(new ArrayList<>(List.of(1011L, 1012L))),
    "taskMap", b64(new HashMap<>(Map.of(1011L, 4311L, 1012L, 4312L))), "indicatorMustInputMap", b64(new HashMap<>()));
Host.run("kd.opmc.epa.business.task.SubmitBatchIndicatorTask", submit);
show("pbs_flowrutask", "flowruproc.id,flowrunode.id,handler.id,taskstatus");
show("epa_actevalobj", "assweight,assscore", objs(1011L, 1012L));
System.out.println("== SubmitBatchIndicatorTask again on the same, already submitted tasks");
Host.run("kd.opmc.epa.business.task.SubmitBatchIndicatorTask", submit);

System.out.println("== RollbackBatchIndicatorTask: the auditor (user 2) returns tasks 4321, 4322");
Host.user(2L);
Map<String, Object> rollback = Map.of("evaluationObjectIds", b64(new ArrayList<>(List.of(1011L, 1012L))),
    "taskMap", b64(new HashMap<>(Map.of(1011L, 4321L, 1012L, 4322L))),
    "objMap", b64(new HashMap<>(Map.of(4321L, 1011L, 4322L, 1012L))), "reason", "weights to rework");
Host.run("kd.opmc.epa.business.task.RollbackBatchIndicatorTask", rollback);
show("pbs_flowrutask", "flowrunode.id,handler.id,taskstatus");
System.out.println("== RollbackBatchIndicatorTask again on the same, already returned tasks");
Host.run("kd.opmc.epa.business.task.RollbackBatchIndicatorTask", rollback);

System.out.println("== CopyHisIndicatorTask: 1001, 1002 (activity 100) from activity 101");
Host.seed("examples/formulation-jobs.json");
Host.user(1L);
Host.run("kd.opmc.epa.business.task.CopyHisIndicatorTask", Map.of("evalObjectIds", b64(new Object[] {1001L, 1002L}),
    "copyActId", b64(101L), "fromActId", b64(100L)));
show("epa_objgenareains", "entryentity.indctrname,areascore", objs(2001L, 2002L));
System.out.println("== CopyHisIndicatorTask on 1011, which is past 'to formulate'");
Host.run("kd.opmc.epa.business.task.CopyHisIndicatorTask", Map.of("evalObjectIds", b64(new Object[] {1011L}),
    "copyActId", b64(101L), "fromActId", b64(100L)));
/exit
