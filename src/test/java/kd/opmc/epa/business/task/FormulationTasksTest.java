/*
 * Runs the indicator-formulation tasks by class name on data reseeded from
 * examples/formulation-jobs.json before each test: start, unified distribution, batch submit,
 * rollback and copy from history. The user is 1 unless a test switches users. Each task reports
 * through feedback events, and run keeps the customData of the last feedbackCustomdata event.
 * Tests check its success and fail counts or its issuccess flag next to the rows the task wrote.
 * Submit, rollback and copy take Base64-serialized arguments, while the start tasks take plain
 * lists. Lock tests take a DataMutex node lock as another user so that one object fails, and
 * release it in finally.
 */
package kd.opmc.epa.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.query.QFilter;

/** The indicator-formulation tasks, on the seed of examples/formulation-jobs.json. */
class FormulationTasksTest {

    /**
     * Package prefix joined to the simple task class name, because Host.run takes a fully
     * qualified class name.
     */
    private static final String TASK = "kd.opmc.epa.business.task.";

    @BeforeEach
    void seed() throws Exception {
        Host.seed("examples/formulation-jobs.json");
        Host.user(1L);
    }

    /** The customData of the task's last feedbackCustomdata call. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> run(String task, Map<String, Object> params) throws Exception {
        // Only the last feedbackCustomdata event counts: earlier ones are overwritten, and events
        // with any other call are ignored.
        Map<String, Object> result = null;
        for (Map<String, Object> event : Host.run(TASK + task, params)) {
            if ("feedbackCustomdata".equals(event.get("call"))) {
                result = (Map<String, Object>) event.get("customData");
            }
        }
        // A task that never calls feedbackCustomdata fails here with its name, instead of with a
        // null later.
        assertNotNull(result, task + " reported no result");
        return result;
    }

    private static Map<String, Object> start(String task, Long... ids) throws Exception {
        // The start tasks take plain object ids and node index 1.
        return run(task, Map.of("evalObjectIds", List.of(ids), "nodeindex", 1));
    }

    private static String b64(Object value) {
        // Submit, rollback and copy read their parameters as Base64 strings, so every value passes
        // through this serializer.
        return SerializationUtils.serializeToBase64(value);
    }

    private static Map<String, Object> submit() throws Exception {
        // Submits object 1011 with task 4311 and object 1012 with task 4312, with an empty
        // must-input map.
        return run("SubmitBatchIndicatorTask", Map.of("evaluationObjectIds", b64(new ArrayList<>(List.of(1011L, 1012L))),
                "taskMap", b64(new HashMap<>(Map.of(1011L, 4311L, 1012L, 4312L))),
                "indicatorMustInputMap", b64(new HashMap<>())));
    }

    /**
     * taskMap and objMap hold the same two pairs in opposite directions: object to task and task
     * to object.
     */
    private static Map<String, Object> rollback(long task1, long task2) throws Exception {
        return run("RollbackBatchIndicatorTask", Map.of("evaluationObjectIds", b64(new ArrayList<>(List.of(1011L, 1012L))),
                "taskMap", b64(new HashMap<>(Map.of(1011L, task1, 1012L, task2))),
                "objMap", b64(new HashMap<>(Map.of(task1, 1011L, task2, 1012L)))));
    }

    private static Map<String, Object> copy(Object... ids) throws Exception {
        // Copies indicators from activity 100 into activity 101 for the given objects.
        return run("CopyHisIndicatorTask", Map.of("evalObjectIds", b64(ids), "copyActId", b64(101L), "fromActId", b64(100L)));
    }

    private static DynamicObject row(String entity, long id) {
        return Host.rows(entity, new QFilter("id", "=", id)).get(0);
    }

    private static String taskStatus(long id) {
        return row("pbs_flowrutask", id).getString("taskstatus");
    }

    @Test
    void startFormulateStartsTheObjectsAndHandsTheBatchOn() throws Exception {
        Map<String, Object> result = start("StartFormulateTask", 1001L, 1002L);
        // issuccess reads "0" when every object started, "1" when some failed and "2" when all
        // failed, as the next test shows.
        assertEquals("0", result.get("issuccess"));
        assertEquals("startprocess", result.get("opKey"));
        for (long id : new long[] {1001L, 1002L}) {
            DynamicObject obj = row("epa_actevalobj", id);
            assertEquals("20", obj.getString("assessstaus"));
            assertEquals("10", obj.getString("startstatus"));
        }
        // There is one record row per started object, and both objects share a single batch of
        // type "1" with one entry each.
        assertEquals(2, Host.rows("epa_actobjrecord").size());
        List<DynamicObject> batches = Host.rows("pbs_batchstarteval");
        assertEquals(1, batches.size());
        assertEquals("1", batches.get(0).getString("tasktype"));
        assertEquals(2, batches.get(0).getDynamicObjectCollection("entryentity").size());
    }

    @Test
    void startFormulateReportsPartAndAllFailures() throws Exception {
        Map<String, Object> partly = start("StartFormulateTask", 1002L, 1003L);
        assertEquals("1", partly.get("issuccess"));
        // A partial failure carries no download link; only the all-failed run offers one.
        assertNull(partly.get("downloadurl"));
        Map<String, Object> all = start("StartFormulateTask", 1003L);
        assertEquals("2", all.get("issuccess"));
        assertNotNull(all.get("downloadurl"));
        // The refused object 1003 reads startstatus "10".
        assertEquals("10", row("epa_actevalobj", 1003L).getString("startstatus"));
    }

    @Test
    void unifiedDistPreCreatesTheEvaluationFlowAndWritesIndicators() throws Exception {
        Map<String, Object> result = start("UnifiedDistTask", 1001L, 1002L);
        assertEquals("0", result.get("issuccess"));
        assertEquals("unifieddist", result.get("opKey"));
        DynamicObject obj = row("epa_actevalobj", 1001L);
        // Distribution sets evaluation flow 610 on the object and creates a flow instance whose
        // process row points back to the object and to that flow version.
        assertEquals(610L, obj.getLong("evalflow"));
        DynamicObject proc = row("pbs_flowruproc", obj.getLong("evalflowins"));
        assertEquals(1001L, proc.getLong("actevalobj"));
        assertEquals(610L, proc.getLong("flowv.id"));
        // indicators not filled in by the system are cross indicators; system-input ones get import-score rows
        assertEquals(2, Host.rows("epa_actevalobjind").size());
        List<DynamicObject> imports = Host.rows("epa_objimportscoreind");
        assertEquals(1, imports.size());
        assertEquals("Attendance", imports.get(0).getString("indicatorname"));
        assertEquals(2, Host.rows("epa_actobjrecord").size());
    }

    @Test
    void unifiedDistRejectsAScoreSumBelowTheMaximum() throws Exception {
        // Lowering the first indicator score of area 2002 to 90 leaves the total below the
        // maximum, so the object owning that area fails and is named in data.
        Store.row("epa_objgenareains", 2002L).getDynamicObjectCollection("entryentity").get(0).set("indctrscore", 90);
        // Gives 1002 a known flow instance 999, so the last assertion can show that a failed
        // object's flow is not replaced.
        Store.row("epa_actevalobj", 1002L).set("evalflowins", 999L);
        Map<String, Object> result = start("UnifiedDistTask", 1001L, 1002L);
        assertEquals("1", result.get("issuccess"));
        assertTrue(result.get("data").toString().contains("Han Meimei"));
        // Only the successful object gets a record row.
        assertEquals(1, Host.rows("epa_actobjrecord").size());
        assertEquals(999L, row("epa_actevalobj", 1002L).getLong("evalflowins"), "a failed object keeps its flow");
    }

    @Test
    void unifiedDistReportsAnAreaWeightAboveAFractionalRatioLimit() throws Exception {
        // Sets the form's calculation way, sum limit, ratio limit and accuracy so an area weight
        // is checked against a fractional limit. The weight of 120 on area 2002 exceeds 110.5, and
        // the object is reported even with numaccuracy "0".
        DynamicObject form = Store.row("epa_assessform", 300L);
        form.set("scorecalcway", "2");
        form.set("evasumlimit", "4");
        form.set("limitmaxratio", new java.math.BigDecimal("110.5"));
        form.set("numaccuracy", "0");
        Store.row("epa_objgenareains", 2002L).set("areaweight", 120);
        Map<String, Object> result = start("UnifiedDistTask", 1001L, 1002L);
        assertEquals("1", result.get("issuccess"));
        assertTrue(result.get("data").toString().contains("Han Meimei"));
    }

    @Test
    void submitMovesTheTasksOnAndUpdatesTheScores() throws Exception {
        Map<String, Object> result = submit();
        // Both submits succeed: task 4311 moves to "40" and task 4321 opens at "20".
        assertEquals(2, result.get("success"));
        assertEquals("40", taskStatus(4311L));
        assertEquals("20", taskStatus(4321L));
        // Submitting also rewrites the score text of 1012 to "100/100".
        assertEquals("100/100", row("epa_actevalobj", 1012L).getString("assscore"));
    }

    @Test
    void submitSkipsATaskWhoseNodeAnotherUserHolds() throws Exception {
        // User 2 locks node 4111 of epa_actevalobj for modify, then user 1 submits, so the object
        // under that node cannot be changed.
        Host.user(2L);
        DataMutex.create().require("4111", "default_netctrl", "epa_actevalobj", "modify");
        Host.user(1L);
        try {
            Map<String, Object> result = submit();
            assertEquals(1, result.get("success"));
            // Only the other submit goes through, and the message names the lock holder. Task 4311
            // stays at "20" while 4312 moves to "40".
            assertTrue(result.get("msgList").toString().contains("Zhang Wei"));
            assertEquals("20", taskStatus(4311L));
            assertEquals("40", taskStatus(4312L));
        } finally {
            // Released in finally so the lock does not stay with user 2 when an assertion above
            // fails.
            DataMutex.create().release("4111", "epa_actevalobj", "modify");
        }
    }

    @Test
    void aNodeHeldByAUserMissingFromTheUserCacheIsSkippedOnSubmitAndRollback() throws Exception {
        // User 9 takes the lock; per the test name this user is missing from the user cache, and
        // the blocked object must still be skipped.
        Host.user(9L);
        DataMutex.create().require("4111", "default_netctrl", "epa_actevalobj", "modify");
        Host.user(1L);
        try {
            Map<String, Object> result = submit();
            assertEquals(1, result.get("success"));
            assertEquals("20", taskStatus(4311L));
        } finally {
            DataMutex.create().release("4111", "epa_actevalobj", "modify");
        }
        // With the lock released, this second submit lets 1011 through too, so both audit tasks
        // 4321 and 4322 exist for the rollback.
        submit();
        Host.user(9L);
        // User 9 now locks node 4121 and user 2 rolls back. 1011 is skipped, so its task 4311
        // stays at "40", while 1012's task 4322 goes to "80".
        DataMutex.create().require("4121", "default_netctrl", "epa_actevalobj", "modify");
        Host.user(2L);
        try {
            Map<String, Object> result = rollback(4321L, 4322L);
            assertEquals(1, result.get("success"));
            assertEquals("40", taskStatus(4311L));
            assertEquals("80", taskStatus(4322L));
        } finally {
            DataMutex.create().release("4121", "epa_actevalobj", "modify");
        }
    }

    @Test
    void rollbackReturnsTheAuditTasks() throws Exception {
        // Rollback needs submitted tasks, so the test submits as user 1 first, then rolls back as
        // user 2.
        submit();
        Host.user(2L);
        Map<String, Object> result = rollback(4321L, 4322L);
        assertEquals(2, result.get("success"));
        // Task 4321 moves to "80" and the earlier task 4311 reopens at "20".
        assertEquals("80", taskStatus(4321L));
        assertEquals("20", taskStatus(4311L));
    }

    @Test
    void rollbackReportsWhatTheWorkflowRefuses() throws Exception {
        // Rolling back the unsubmitted tasks 4311 and 4312 fails for both objects, and the
        // messages carry the workflow's refusal text.
        Map<String, Object> result = rollback(4311L, 4312L);
        assertEquals(0, result.get("success"));
        assertEquals(2, result.get("fail"));
        assertTrue(result.get("msgList").toString().contains("Zhao Min E073"));
    }

    @Test
    void copyHisIndicatorCopiesTheAreasOfTheSamePeople() throws Exception {
        // Copying from activity 100 fills area 2001 with the two entries of the earlier activity,
        // starting with "Sales 2025".
        Map<String, Object> result = copy(1001L, 1002L);
        assertEquals(2, result.get("success"));
        DynamicObject area = row("epa_objgenareains", 2001L);
        assertEquals(2, area.getDynamicObjectCollection("entryentity").size());
        assertEquals("Sales 2025", area.getDynamicObjectCollection("entryentity").get(0).getString("indctrname"));
    }

    @Test
    void copyHisIndicatorRefusesOtherAreaNamesAndObjectsPastFormulation() throws Exception {
        // Renaming the area of conf 3011 makes the area names differ, and 1011 is past
        // formulation. Both objects fail with one message each, and area 2001 keeps its score of
        // 60.
        Store.row("epa_normalconf", 3011L).set("areacustname", "Other");
        Map<String, Object> result = copy(1001L, 1011L);
        assertEquals(0, result.get("success"));
        assertEquals(2, result.get("fail"));
        assertEquals(2, ((List<?>) result.get("msgList")).size());
        assertEquals(60, row("epa_objgenareains", 2001L).getDynamicObjectCollection("entryentity").get(0).getInt("indctrscore"));
    }
}
