// Interview activities, interview objects and their flow, run as the scheduler and the UI do.
import host.*;
import java.util.*;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.business.application.service.interview.*;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;
import kd.opmc.pbs.business.domain.workflow.model.RollbackParamBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcDomainService;

Host.seed("examples/interview-jobs.json");
Host.user(1L);
void show(long act) {
    for (var o : Host.rows("epa_interobj", new QFilter("interact", "=", act))) {
        System.out.println("  interview " + o.getLong("id") + ": evalobj " + o.getLong("evalobj") + ", interstatus "
            + o.getString("interstatus") + ", interflow " + o.getLong("interflow") + ", interflowins "
            + o.getLong("interflowins") + ", areas " + o.getDynamicObjectCollection("areaentity").size()
            + ", fsop " + o.get("fsop") + ", flop " + o.get("flop"));
    }
}

System.out.println("== StartIntActivityTask on 600 (linked to activity 100; evaluation object 202 has quit)");
Host.run("kd.opmc.epa.business.task.StartIntActivityTask", Map.of("int_activity_id", 600L));
show(600L);
for (var b : Host.rows("pbs_batchstarteval")) System.out.println("  batch task " + b.getLong("id") + ": type "
    + b.getString("tasktype") + ", status " + b.getString("taskstatus") + ", objects " + b.getDynamicObjectCollection("entryentity").size());
System.out.println("== StartIntActivityTask on 601 (links no assessment activity)");
Host.run("kd.opmc.epa.business.task.StartIntActivityTask", Map.of("int_activity_id", "601"));
show(601L);

System.out.println("== AddInterObjTask (+ the flow pre-instance) on 601: evaluation objects 200, 201, 202");
Host.run("kd.opmc.epa.business.task.AddInterObjTask", Map.of("evalobjlist", new ArrayList<>(List.of(200L, 201L, 202L)), "activity", 601L));
show(601L);
System.out.println("== AddInterObjTask again with 200 (already in)");
Host.run("kd.opmc.epa.business.task.AddInterObjTask", Map.of("evalobjlist", new ArrayList<>(List.of(200L)), "activity", 601L));

var objs = Host.rows("epa_interobj", new QFilter("interact", "=", 601L));
DynamicObject first = objs.get(0), second = objs.get(1);
String b64 = SerializationUtils.serializeToBase64(new Object[] {first.getLong("id")});
System.out.println("== StartInterviewTask on interview " + first.getLong("id"));
Host.run("kd.opmc.epa.business.task.StartInterviewTask", Map.of("inteObjs", b64));
show(601L);
System.out.println("== StartInterviewTask again on the same interview (now in hand)");
Host.run("kd.opmc.epa.business.task.StartInterviewTask", Map.of("inteObjs", b64));

System.out.println("== interview services");
var conf = InterviewActivityConfApplication.getInstance();
var objApp = InterviewObjApplication.getInstance();
conf.updateIntActivityStatus(601L);
System.out.println("  activity 601 status " + Host.rows("epa_interactconf", new QFilter("id", "=", 601L)).get(0).getString("activitystatus"));
System.out.println("  count by status " + conf.queryObjCountGroupByStatus(601L) + ", by activity " + conf.queryCountByInteractId(List.of(600L, 601L)));
System.out.println("  may end 601: " + !conf.checkEndIntStatus(601L));
// the workflow engine starts the interview's process (as its queue consumer would) and the first role submits
FlowRuProcDomainService.getInstance().startProcess(FlowRuProcBo.builder().flowVid(400L).actEvalObjId(first.getLong("id")).build());
long task = Host.rows("pbs_flowrutask", new QFilter("flowruproc", "=", first.getLong("interflowins")), new QFilter("handler", "=", 1L)).get(0).getLong("id");
FlowRuProcDomainService.getInstance().submitTask(List.of(task));
RollbackParamBo back = new RollbackParamBo();
back.setActevalobjId(first.getLong("id"));
back.setRuTaskId(task);
System.out.println("  rollbackTask to task " + task + ": " + objApp.rollbackTask(List.of(back)).getCode()
    + ", task status " + Host.rows("pbs_flowrutask", new QFilter("id", "=", task)).get(0).getString("taskstatus"));
System.out.println("  rollbackTask again: " + objApp.rollbackTask(List.of(back)));
objApp.finishIntview(List.of(first.getLong("id")));
objApp.deleteInterObj(new DynamicObject[] {second});
show(601L);
System.out.println("  run processes of 601 left: " + Host.rows("pbs_flowruproc", new QFilter("activity", "=", 601L)).size()
    + ", may end 601: " + !conf.checkEndIntStatus(601L));
conf.endActivity(601L);
System.out.println("  activity 601 status " + Host.rows("epa_interactconf", new QFilter("id", "=", 601L)).get(0).getString("activitystatus"));
/exit
