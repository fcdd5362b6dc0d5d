/*
 * Tests SubmitBatchEvalOverallTask on every pbs_flowrutask row, each carrying its evaluation
 * object, person and performance file, sent as one serialized DynamicObjectCollection. The tests
 * read success and fail counts from the data map of the last customData and check the stored task
 * statuses. The cases are a full submit, a role with no handler that stops the run, and a task the
 * workflow call does not take.
 */
package kd.opmc.epa.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;

class SubmitBatchEvalOverallTaskTest {

    @BeforeEach
    void seed() throws Exception {
        Host.seed("examples/evaluation-jobs.json");
        Host.user(1L);
    }

    /** Runs the task on the rows of the overall list: the tasks with their evaluation object, person and file. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> submit() throws Exception {
        DynamicObjectCollection tasks = new DynamicObjectCollection();
        for (DynamicObject task : Host.rows("pbs_flowrutask")) {
            // A task reaches its evaluation object through flowruproc.actevalobj. The object is
            // read by that id and its person and perffile are copied onto the task row, so each
            // row carries all four.
            DynamicObject obj = Store.row("epa_actevalobj", task.getLong("flowruproc.actevalobj"));
            task.set("actevalobj", obj);
            task.set("person", obj.get("person"));
            task.set("perffile", obj.get("perffile"));
            tasks.add(task);
        }
        List<Map<String, Object>> feedback = Host.run(SubmitBatchEvalOverallTask.class.getName(),
                Map.of("evaluationObjects", SerializationUtils.serializeToBase64(tasks)));
        return (Map<String, Object>) ((Map<String, Object>) feedback.get(feedback.size() - 1).get("customData"))
                .get("data");
    }

    @Test
    void submitsTheEvaluatedTasks() throws Exception {
        Map<String, Object> data = submit();
        // Both tasks succeed and move from 30 to 40.
        assertEquals(2, data.get("sucesscount"));
        assertEquals("40", Store.row("pbs_flowrutask", 240L).getString("taskstatus"));
        assertEquals("40", Store.row("pbs_flowrutask", 241L).getString("taskstatus"));
    }

    @Test
    void stopsBeforeSubmittingWhenAFlowHasARoleWithoutHandler() throws Exception {
        // Emptying the handler entries of role 231 makes the check fail once, and task 240 keeps
        // status 30, so no task is submitted.
        Store.row("pbs_flowrurole", 231L).getDynamicObjectCollection("handlerentry").clear();
        assertEquals(1, submit().get("failcount"));
        assertEquals("30", Store.row("pbs_flowrutask", 240L).getString("taskstatus"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void reportsATaskThatTheWorkflowDoesNotTake() throws Exception {
        // Task 241 is already at 40, so the workflow call fails for it alone. It is reported by
        // file number P-061 with the fixed message asking to contact IT, while task 240 still
        // counts as a success.
        DynamicObject processed = Store.row("pbs_flowrutask", 241L);
        processed.set("taskstatus", "40");
        Map<String, Object> data = submit();
        assertEquals(1, data.get("sucesscount"));
        assertEquals(1, data.get("failcount"));
        Map<String, String> fail = ((List<Map<String, String>>) data.get("failList")).get(0);
        assertEquals("P-061", fail.get("preffileno"));
        assertEquals("调用绩效工作流失败，请联系IT管理员。", fail.get("detail"));
    }
}
