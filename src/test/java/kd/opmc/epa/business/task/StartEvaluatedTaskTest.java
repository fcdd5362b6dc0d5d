/*
 * Drives StartEvaluatedTask with evaluation object ids and nodeindex 2, then reads the stored
 * rows. It checks whether each object moved node, whether action records were written and whether
 * one batch-start row was created. Each test reseeds the store and sets user 1 first, so rows
 * edited in one test never reach the next. The cases are a full start, an object already queued in
 * a batch start, and a failed handler check that stops the run before any row changes.
 */
package kd.opmc.epa.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.pbs.business.domain.flowscan.entityservice.BatchStartEvalEntityService;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;

class StartEvaluatedTaskTest {

    @BeforeEach
    void seed() throws Exception {
        Host.seed("examples/evaluation-jobs.json");
        Host.user(1L);
    }

    /**
     * Returns the whole customData of the last feedback event rather than only its data map, so a
     * test can also check keys beside data such as startDealNum.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> start(Long... ids) throws Exception {
        List<Map<String, Object>> feedback = Host.run(StartEvaluatedTask.class.getName(),
                Map.of("evalObjectIds", List.of(ids), "nodeindex", 2));
        return (Map<String, Object>) feedback.get(feedback.size() - 1).get("customData");
    }

    @Test
    @SuppressWarnings("unchecked")
    void movesTheObjectsToEvaluationAndHandsTheirStartToTheWorkflow() throws Exception {
        // Both objects pass, so each is expected at assessnode 4 and node status 20, with
        // nodeindex 2 taken from the request and start status 10.
        Map<String, Object> data = (Map<String, Object>) start(300L, 301L).get("data");
        assertEquals(2, data.get("sucesscount"));
        for (long id : new long[] {300L, 301L}) {
            DynamicObject obj = Store.row("epa_actevalobj", id);
            assertEquals(4L, obj.getLong("assessnode.id"));
            assertEquals("20", obj.getString("nodestatus"));
            assertEquals(2, obj.getInt("nodeindex"));
            assertEquals("10", obj.getString("startstatus"));
        }
        // One epa_actobjrecord per started object, and a single pbs_batchstarteval row of task
        // type 2 whose entryentity holds both objects.
        assertEquals(2, Host.rows("epa_actobjrecord").size());
        List<DynamicObject> batches = Host.rows("pbs_batchstarteval");
        assertEquals(1, batches.size());
        assertEquals("2", batches.get(0).getString("tasktype"));
        assertEquals(2, batches.get(0).getDynamicObjectCollection("entryentity").size());
    }

    @Test
    @SuppressWarnings("unchecked")
    void skipsAnObjectWhoseStartIsStillOpen() throws Exception {
        // Queues a batch start for 301 with the same task type before the run, so the task finds
        // its start still open and fails it alone while 300 goes through.
        BatchStartEvalEntityService.getInstance().generateBatchFlowTaskData(
                List.of(FlowRuProcBo.builder().actEvalObjId(301L).build()), "2");
        Map<String, Object> data = (Map<String, Object>) start(300L, 301L).get("data");
        assertEquals(1, data.get("sucesscount"));
        assertEquals(1, data.get("failcount"));
        // The fail detail carries the still-starting message, and 301 stays on its seeded
        // assessnode 1.
        assertTrue(((List<Map<String, String>>) data.get("failList")).get(0).get("detail").contains("正在启动中"));
        assertEquals(1L, Store.row("epa_actevalobj", 301L).getLong("assessnode.id"));
    }

    @Test
    void stopsWithTheCheckResultWhenAHandlerIsMissing() throws Exception {
        // 302 is expected to fail the handler check, and then nothing starts. No startDealNum key
        // is returned, 300 stays at assessnode 1 although it passes in the first test, and no
        // batch row is written.
        Map<String, Object> result = start(300L, 302L);
        assertEquals(1, ((Map<?, ?>) result.get("data")).get("failcount"));
        assertFalse(result.containsKey("startDealNum"));
        assertEquals(1L, Store.row("epa_actevalobj", 300L).getLong("assessnode.id"));
        assertTrue(Host.rows("pbs_batchstarteval").isEmpty());
    }
}
