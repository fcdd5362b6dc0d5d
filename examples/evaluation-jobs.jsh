// The evaluation tasks (pre-check, start, batch submit, batch submit of the overall evaluation).
import host.*;
import java.util.*;
import kd.bos.dataentity.entity.*;
import kd.bos.orm.query.QFilter;
import static kd.bos.dataentity.serialization.SerializationUtils.serializeToBase64;

String pkg = "kd.opmc.epa.business.task.";
DynamicObject[] objs(Long... ids) { return Host.rows("epa_actevalobj", new QFilter("id", "in", List.of(ids))).toArray(new DynamicObject[0]); }
void show(String entity, String fields) {
    for (DynamicObject row : Host.rows(entity)) {
        StringBuilder line = new StringBuilder(entity);
        for (String f : fields.split(",")) {
            Object v = row.get(f);
            line.append(" ").append(f).append("=").append(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
        }
        System.out.println(line);
    }
}

System.out.println("== StartEvaluatedCheckTask: 300, 301; then with 302 (a role without handler)");
Host.seed("examples/evaluation-jobs.json");
Host.user(1L);
Host.run(pkg + "StartEvaluatedCheckTask", Map.of("evaluationObjects", serializeToBase64(objs(300L, 301L))));
Host.run(pkg + "StartEvaluatedCheckTask", Map.of("evaluationObjects", serializeToBase64(objs(300L, 301L, 302L))));

System.out.println("== StartEvaluatedTask: 300, 301; then again (no longer at the formulated node)");
Host.run(pkg + "StartEvaluatedTask", Map.of("evalObjectIds", List.of(300L, 301L), "nodeindex", 2));
show("epa_actevalobj", "id,assessnode,nodestatus,nodeindex,startstatus");
show("epa_actobjrecord", "actevalobj,assessnode,nodestatus,nodeindex");
show("pbs_batchstarteval", "tasktype,taskstatus");
Host.rows("pbs_batchstarteval").forEach(b -> b.getDynamicObjectCollection("entryentity").forEach(e -> System.out.println("  entry actevaobj=" + e.get("actevaobj"))));
Host.run(pkg + "StartEvaluatedTask", Map.of("evalObjectIds", List.of(300L, 301L), "nodeindex", 2));

System.out.println("== SubmitBatchEvalObjTask: tasks 240, 241; then again (already processed)");
Host.seed("examples/evaluation-jobs.json");
Map<String, Object> p = new HashMap<>();
p.put("evaluationObjectIds", serializeToBase64(new ArrayList<>(List.of(300L, 301L))));
p.put("taskMap", serializeToBase64(new HashMap<>(Map.of(240L, 300L, 241L, 301L))));
p.put("mergeTaskMap", serializeToBase64(new HashMap<Long, String>()));
p.put("mustInputFields", serializeToBase64(new HashMap<>(Map.of("NORMAREAMUST_120", new ArrayList<>(List.of("score"))))));
p.put("currentShowTaskId", serializeToBase64("240"));
p.put("isAllImportIndicators", serializeToBase64(new HashMap<String, Object>()));
Host.run(pkg + "SubmitBatchEvalObjTask", p);
show("pbs_flowrutask", "id,taskstatus");
show("epa_genevalrecord", "id,flowrutask,iscanedit");
Host.run(pkg + "SubmitBatchEvalObjTask", p);

System.out.println("== SubmitBatchEvalOverallTask: tasks 240, 241 of the overall list; then again (already processed)");
Host.seed("examples/evaluation-jobs.json");
DynamicObjectCollection tasks = new DynamicObjectCollection();
for (DynamicObject task : Host.rows("pbs_flowrutask")) {
    DynamicObject obj = Store.row("epa_actevalobj", task.getLong("flowruproc.actevalobj"));
    task.set("actevalobj", obj);
    task.set("person", obj.get("person"));
    task.set("perffile", obj.get("perffile"));
    tasks.add(task);
}
Host.run(pkg + "SubmitBatchEvalOverallTask", Map.of("evaluationObjects", serializeToBase64(tasks)));
show("pbs_flowrutask", "id,taskstatus");
Host.run(pkg + "SubmitBatchEvalOverallTask", Map.of("evaluationObjects", serializeToBase64(tasks)));
System.out.println("== SubmitBatchEvalOverallTask on a fresh seed where the role of 301's flow has no handler: reported, nothing submitted");
Host.seed("examples/evaluation-jobs.json");
Store.row("pbs_flowrurole", 231L).getDynamicObjectCollection("handlerentry").clear();
Host.run(pkg + "SubmitBatchEvalOverallTask", Map.of("evaluationObjects", serializeToBase64(tasks)));
show("pbs_flowrutask", "id,taskstatus");
/exit
