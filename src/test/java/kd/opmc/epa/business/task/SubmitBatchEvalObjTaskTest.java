/*
 * Exercises SubmitBatchEvalObjTask, which takes every parameter as a Base64-serialized Java
 * object. Those are the object ids, a task-to-object id map, an empty merge map, must-input fields
 * per area key, the shown task id as text, and an empty import-indicator map. After each run the
 * tests read success, fail and failMap from the last customData. They also read the status of
 * tasks 240 and 241 and the iscanedit flag of evaluation records 250 and 251. Reseeding before
 * each test keeps the row edits of one test out of the others.
 */
package kd.opmc.epa.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import host.Store;
import kd.bos.dataentity.serialization.SerializationUtils;

class SubmitBatchEvalObjTaskTest {

    @BeforeEach
    void seed() throws Exception {
        Host.seed("examples/evaluation-jobs.json");
        Host.user(1L);
    }

    private static Map<String, Object> submit() throws Exception {
        // Default must-input set: one area key whose only required field is score.
        return submit(new HashMap<>(Map.of("NORMAREAMUST_120", new ArrayList<>(List.of("score")))));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> submit(HashMap<String, List<String>> mustInputFields) throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("evaluationObjectIds", SerializationUtils.serializeToBase64(new ArrayList<>(List.of(300L, 301L))));
        // Task 240 belongs to object 300 and task 241 to object 301, so both tasks are submitted
        // in one run.
        params.put("taskMap", SerializationUtils.serializeToBase64(new HashMap<>(Map.of(240L, 300L, 241L, 301L))));
        params.put("mergeTaskMap", SerializationUtils.serializeToBase64(new HashMap<Long, String>()));
        params.put("mustInputFields", SerializationUtils.serializeToBase64(mustInputFields));
        params.put("currentShowTaskId", SerializationUtils.serializeToBase64("240"));
        params.put("isAllImportIndicators", SerializationUtils.serializeToBase64(new HashMap<String, Object>()));
        List<Map<String, Object>> feedback = Host.run(SubmitBatchEvalObjTask.class.getName(), params);
        return (Map<String, Object>) feedback.get(feedback.size() - 1).get("customData");
    }

    @Test
    void submitsTheTasksAndLocksTheirRecords() throws Exception {
        // Both tasks pass, so both move to status 40 and their records 250 and 251 become
        // non-editable.
        Map<String, Object> result = submit();
        assertEquals(2, result.get("success"));
        assertEquals(0, result.get("fail"));
        assertEquals("40", Store.row("pbs_flowrutask", 240L).getString("taskstatus"));
        assertEquals("40", Store.row("pbs_flowrutask", 241L).getString("taskstatus"));
        assertFalse(Store.row("epa_genevalrecord", 250L).getBoolean("iscanedit"));
        assertFalse(Store.row("epa_genevalrecord", 251L).getBoolean("iscanedit"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void leavesOutAProcessedTaskAndATaskWithAnEmptyMustInputField() throws Exception {
        // Marks task 240 as already at 40 and empties record 251's score, so each task fails for a
        // different reason and none succeeds.
        Store.row("pbs_flowrutask", 240L).set("taskstatus", "40");
        Store.row("epa_genevalrecord", 251L).set("score", null);
        Map<String, Object> result = submit();
        assertEquals(0, result.get("success"));
        assertEquals(2, result.get("fail"));
        Map<String, List<String>> failMap = (Map<String, List<String>>) result.get("failMap");
        // Fail messages are grouped by reason, processed or validateMustList, each as name and
        // number followed by the reason after a full-width colon.
        assertEquals(List.of("Li Lei E070：任务已评估"), failMap.get("processed"));
        assertEquals(List.of("Han Meimei E071：存在必填字段未填写"), failMap.get("validateMustList"));
        // A task that fails keeps its status 30 and its record stays editable.
        assertEquals("30", Store.row("pbs_flowrutask", 241L).getString("taskstatus"));
        assertEquals(true, Store.row("epa_genevalrecord", 251L).getBoolean("iscanedit"));
    }

    @Test
    void checksTheAreasAfterAnAreaWithNoMustInputFields() throws Exception {
        // Only record 251 loses its score, so task 240 can still pass.
        Store.row("epa_genevalrecord", 251L).set("score", null);
        // NORMAREAMUST_100 comes first in this HashMap
        Map<String, Object> result = submit(new HashMap<>(Map.of("NORMAREAMUST_100", new ArrayList<>(),
                "NORMAREAMUST_120", new ArrayList<>(List.of("score")))));
        // One success and one failure show that an area with an empty field list does not end the
        // check early: the score rule of the later area still fails task 241.
        assertEquals(1, result.get("success"));
        assertEquals(1, result.get("fail"));
        assertEquals("30", Store.row("pbs_flowrutask", 241L).getString("taskstatus"));
    }
}
