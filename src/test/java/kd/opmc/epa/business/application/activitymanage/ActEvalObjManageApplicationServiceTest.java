/*
 * Tests ActEvalObjManageApplicationService on the evaluation-objects seed, which each test
 * reloads. The first test exits an object and ends its process, assigns an evaluator, pushes
 * interview objects and maps a grade. The second test validates and rolls back an evaluation task,
 * then resets an object's evaluation. The third test checks duplicate co-organizers, looks up
 * cooperators and syncs attachments from one co-organizer record to another.
 */
package kd.opmc.epa.business.application.activitymanage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.activitymanage.entity.PushResultBo;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRollbackResultBo;

/** Objects, handlers, rollback and reset, co-organizers (seed: examples/evaluation-objects.json). */
class ActEvalObjManageApplicationServiceTest {

    private final ActEvalObjManageApplicationService service = ActEvalObjManageApplicationService.getInstance();

    @BeforeEach
    void seed() throws Exception {
        Host.seed("examples/evaluation-objects.json");
        Host.user(1L);
    }

    private static DynamicObject row(String entity, long id) {
        return Host.rows(entity, new QFilter("id", "=", id)).get(0);
    }

    @Test
    void managesObjectsHandlersAndReminders() {
        // Status "40" is set on the loaded copy before exitObject, so exiting works from that
        // in-memory value. endProcess then takes the object's flow instance id.
        DynamicObject[] exiting = service.queryByPkValues(new Object[] {503L});
        exiting[0].set("assessstaus", "40");
        service.exitObject(exiting);
        service.endProcess(exiting[0].getLong("evalflowins.id"));
        // Once 503 exits, activity 100 has 3 objects in hand and process 613 has status "30".
        assertEquals(3, service.countActObjStatusByActivityIds(List.of(100L)).get(100L).getHaveInHand());
        assertEquals("30", row("pbs_flowruproc", 613L).getString("procstatus"));

        service.setEvaluatorByRoleRuId(List.of(632L), List.of(2L));
        // The evaluator is returned as "name(number)" for role run 632 after user 2 is assigned.
        assertEquals(Map.of(632L, "Wang Qiang(U002)"), service.queryEvaluator(List.of(632L)));

        // Of the two pushed interview objects, one succeeds. The message for the other names the
        // disabled company.
        PushResultBo push = service.pushByInterObjIds(List.of(800L, 801L), 150L);
        assertEquals(1, push.getSuccessCount());
        assertTrue(push.getMessage().contains("Left Company已经被禁用"));
        assertEquals("B", service.mplopMapping(300L, 200L, "2"));
    }

    @Test
    void returnsAProcessedEvaluationAndResetsEvaluation() {
        // Validating 644 with 645 gives one problem, while 644 alone gives none. The problem
        // therefore comes from 645, so only 644 is rolled back.
        assertEquals(1, service.validateTaskOfReturnEval(List.of(644L, 645L)).size());
        assertTrue(service.validateTaskOfReturnEval(List.of(644L)).isEmpty());
        FlowRollbackResultBo back = service.rollbackTask(List.of(644L), "again");
        assertEquals(List.of(644L), back.getSuccessTaskIds());
        // The rolled-back task returns to status "20".
        assertEquals("20", row("pbs_flowrutask", 644L).getString("taskstatus"));

        // An empty result means the reset succeeded. The object is back on node 1 with status
        // "30", and its process returns to "10".
        assertTrue(service.resetEval(List.of(502L)).isEmpty());
        DynamicObject obj = row("epa_actevalobj", 502L);
        assertEquals(1L, obj.getLong("assessnode"));
        assertEquals("30", obj.getString("nodestatus"));
        assertEquals("10", row("pbs_flowruproc", obj.getLong("evalflowins.id")).getString("procstatus"));
    }

    @Test
    void refusesADuplicateCoorganizerAndSharesAttachments() {
        DynamicObject same = row("epa_cooporganizer", 950L);
        // Setting id 0 makes the copy of 950 look like a new record. Giving it business "2,3"
        // makes the duplicate check name both businesses.
        same.set("id", 0L);
        same.set("business", "2,3");
        assertEquals("授权人已授权绩效评估、绩效面谈", service.checkDupCoorganizer(same));
        // For activity 100 and business "2", user 2's cooperator is user 3.
        assertEquals(Map.of(2L, List.of(3L)), service.getCooperator(100L, List.of(2L), "2"));

        // Syncing from 950 updates 951, which records 950 as its source and gets one attachment
        // keyed by finterid 951.
        service.syncAttach(row("epa_cooporganizer", 950L));
        assertEquals(950L, row("epa_cooporganizer", 951L).getLong("sourceid"));
        assertEquals(1, Host.rows("bos_attachment", new QFilter("finterid", "=", 951L)).size());
    }
}
