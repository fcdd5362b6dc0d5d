/*
 * Runs the interview tasks on data reseeded from examples/interview-jobs.json before each test.
 * StartIntActivityTask generates interviews for a whole activity, AddInterObjTask adds chosen
 * evaluation objects to activity 601, and StartInterviewTask starts given interviews. Interviews
 * are read back per activity through interviews. result takes the customData of the last feedback
 * event: AddInterObjTask reports issuccess there, and StartInterviewTask reports success and fail
 * counts. The start test adds interviews first, so its outcome depends on the add task.
 */
package kd.opmc.epa.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.opmc.pbs.business.domain.flowscan.enums.TaskTypeEnum;

/** StartIntActivityTask, AddInterObjTask (with the flow pre-instance), StartInterviewTask. */
class InterviewTasksTest {

    @BeforeEach
    void seed() throws Exception {
        Host.seed("examples/interview-jobs.json");
        Host.user(1L);
    }

    private static List<DynamicObject> interviews(long act) {
        // Returns the interviews of one activity; the ordered checks below rely on the order in
        // which the store returns them.
        return Host.rows("epa_interobj", new QFilter("interact", "=", act));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> result(List<Map<String, Object>> feedback) {
        // Takes the last event as the result; an empty feedback list makes get(-1) throw.
        return (Map<String, Object>) feedback.get(feedback.size() - 1).get("customData");
    }

    private static List<Map<String, Object>> add(long act, Long... evalObjs) throws Exception {
        // Passes evalobjlist as a mutable ArrayList holding the given ids.
        return Host.run("kd.opmc.epa.business.task.AddInterObjTask",
                Map.of("evalobjlist", new ArrayList<>(List.of(evalObjs)), "activity", act));
    }

    @Test
    void startIntActivityGeneratesInterviewsOfJoinedObjects() throws Exception {
        Host.run("kd.opmc.epa.business.task.StartIntActivityTask", Map.of("int_activity_id", 600L));
        List<DynamicObject> objs = interviews(600L);
        // Activity 600 gets one interview each for objects 200 and 201, each waiting at "10" on
        // flow 400.
        assertEquals(List.of(200L, 201L), objs.stream().map(o -> o.getLong("evalobj")).toList());
        for (DynamicObject obj : objs) {
            assertEquals("10", obj.getString("interstatus"));
            assertEquals(400L, obj.getLong("interflow"));
            List<Long> areas = obj.getDynamicObjectCollection("areaentity").stream().map(e -> e.getLong("area")).toList();
            // Each interview copies areas 12, 13 and 14 in that order, and the area instance of
            // the third is a row of epa_signatureins.
            assertEquals(List.of(12L, 13L, 14L), areas);
            assertNotNull(Store.row("epa_signatureins", obj.getDynamicObjectCollection("areaentity").get(2).get("areains")));
        }
        List<DynamicObject> batches = Host.rows("pbs_batchstarteval");
        assertEquals(1, batches.size());
        // All interviews share one pre-instantiation batch, with one entry each.
        assertEquals(TaskTypeEnum.INT_PRE_INSTANTIATION.getValue(), batches.get(0).getString("tasktype"));
        assertEquals(2, batches.get(0).getDynamicObjectCollection("entryentity").size());
        // an interview activity that links no assessment activity gets no interview
        Host.run("kd.opmc.epa.business.task.StartIntActivityTask", Map.of("int_activity_id", "601"));
        assertTrue(interviews(601L).isEmpty());
    }

    @Test
    void addInterObjAddsNewObjectsWithTheirFlowAndRefusesQuitAndPresentOnes() throws Exception {
        // Of 200, 201 and 202, object 202 is refused (issuccess "1") and named in errinfo, while
        // the other two are added.
        Map<String, Object> res = result(add(601L, 200L, 201L, 202L));
        assertEquals("1", res.get("issuccess"));
        assertTrue(res.get("errinfo").toString().contains("Wei Hua"));
        List<DynamicObject> objs = interviews(601L);
        assertEquals(List.of(200L, 201L), objs.stream().map(o -> o.getLong("evalobj")).toList());
        for (DynamicObject obj : objs) {
            assertEquals("10", obj.getString("interstatus"));
            assertEquals(3, obj.getDynamicObjectCollection("areaentity").size());
            // Each interview gets its own flow instance at once. The process row points back to
            // the interview id, not the evaluation object, with flow 400 and setting mode "1".
            DynamicObject proc = Store.row("pbs_flowruproc", obj.get("interflowins"));
            assertEquals(obj.getLong("id"), proc.getLong("actevalobj"));
            assertEquals(400L, proc.getLong("flowv.id"));
            assertEquals("1", proc.getString("settingmode"));
        }
        // Adding 200 again is refused because it is already present: issuccess is "2" with a
        // download link, and no third interview appears.
        res = result(add(601L, 200L));
        assertEquals("2", res.get("issuccess"));
        assertNotNull(res.get("downloadurl"));
        assertEquals(2, interviews(601L).size());
    }

    @Test
    void startInterviewStartsJoinedInterviewsOnly() throws Exception {
        add(601L, 200L, 201L);
        DynamicObject first = interviews(601L).get(0);
        // StartInterviewTask takes a Base64-serialized Object array of interview ids; only the
        // first interview is passed.
        String b64 = SerializationUtils.serializeToBase64(new Object[] {first.getLong("id")});
        Map<String, Object> res = result(Host.run("kd.opmc.epa.business.task.StartInterviewTask", Map.of("inteObjs", b64)));
        assertEquals(1, res.get("success"));
        DynamicObject started = interviews(601L).get(0);
        assertEquals("20", started.getString("interstatus"));
        assertNotNull(started.get("starttime"));
        // Starting fills fsop and flop with 92.5 and "A"; compareTo ignores the scale of the
        // stored value.
        assertEquals(0, new BigDecimal("92.5").compareTo(started.getBigDecimal("fsop")));
        assertEquals("A", started.getString("flop"));
        // The interview that was not passed stays at "10".
        assertEquals("10", interviews(601L).get(1).getString("interstatus"));
        DynamicObject batch = Host.rows("pbs_batchstarteval").get(0);
        assertEquals(TaskTypeEnum.INTERVIEW_START.getValue(), batch.getString("tasktype"));
        // The start batch holds the started interview's id in actevaobj.
        assertEquals(first.getLong("id"), batch.getDynamicObjectCollection("entryentity").get(0).getLong("actevaobj"));
        // the interview is in hand now: refused
        res = result(Host.run("kd.opmc.epa.business.task.StartInterviewTask", Map.of("inteObjs", b64)));
        assertEquals(0, res.get("success"));
        assertEquals(1, res.get("fail"));
        assertEquals(1, ((List<?>) res.get("msgList")).size());
    }
}
