/*
 * Checks the dashboard queries of the process execute service against activity 102 of the
 * indicator-group seed, as user 1. The queries covered are counts per time-plan node and status,
 * join-in totals, per-node counts for evaluation and perform-summary nodes, and the current node
 * index. The second test covers the last-node pair, the tips text by key and the evaluation
 * finish-type check.
 */
package kd.opmc.epa.business.application.activitymanage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.business.application.service.activitymanage.process.ProcessExecuteApplicationService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;

/** The counts of the process dashboard of activity 102 (nodes 1, 4, 5; objects 210-216). */
class ProcessExecuteApplicationServiceTest {

    private final ProcessExecuteApplicationService process = ProcessExecuteApplicationService.getInstance();

    @BeforeEach
    void seed() throws Exception {
        Host.seed("examples/indicator-groups.json");
        Host.user(1L);
    }

    @Test
    void countsTheObjectsByNodeAndStatus() {
        DynamicObject activity = Host.rows("epa_activity", new QFilter("id", "=", 102L)).get(0);
        // Keys 1, 2 and 3 are counts per node position, while completed, joined and
        // joinflexparticipated are totals. The timeplanentry collection of the activity row is
        // passed in alongside the id.
        assertEquals(Map.of("1", 1, "2", 2, "3", 1, "completed", 1, "joinflexparticipated", 6, "joined", 1),
                process.queryCountByActId(102L, activity.getDynamicObjectCollection("timeplanentry")));
        assertEquals(Map.of("joined", 1, "haveInHand", 4, "completed", 1, "exited", 1), process.queryJoinInCountByActId(102L));
        // The second argument chooses the key set. With 2, node 4 yields the evaluation keys (to
        // be evaluated, evaluating, evaluated). With 3, node 5 yields the perform-summary keys.
        assertEquals(Map.of("tobeevaluatedap", 1, "evaluatingap", 1, "evaluatedap", 2), process.queryNodeCountByActId(102L, 2, 4L));
        assertEquals(Map.of("toperformsum", 1, "performsuming", 0, "performsumed", 1), process.queryNodeCountByActId(102L, 3, 5L));
        assertEquals(Map.of("notcompletedCount", 1, "completedCount", 1), process.queryPerformSummaryCountByActId(102L, 4L, 5L));
        assertEquals(2, process.countCoorganizerByActivityId(102L));
        // Activity 102 is at node index 3, while activity 101 gives 0.
        assertEquals(3, process.getNowNodeIndex(102L));
        assertEquals(0, process.getNowNodeIndex(101L));
    }

    @Test
    void tellsTheLastNodeTheTipsAndTheFinishType() {
        DynamicObject activity = Host.rows("epa_activity", new QFilter("id", "=", 102L)).get(0);
        // item1 is true for MPED but false for EVALUATED, and item2 is false for activity 102.
        assertTrue(process.queryIsLastNodeNActEnd(102L, AssessNodeStatusEnum.MPED).item1);
        assertFalse(process.queryIsLastNodeNActEnd(102L, AssessNodeStatusEnum.EVALUATED).item1);
        assertFalse(process.queryIsLastNodeNActEnd(102L, AssessNodeStatusEnum.MPED).item2);
        assertEquals("Objects move on when every evaluator has submitted.", process.getTips("processexecute", activity));
        // An unknown tips key yields an empty string rather than null.
        assertEquals("", process.getTips("nokey", activity));
        assertTrue(process.checkEvalFinishType(213L, false));
        assertFalse(process.checkEvalFinishType(214L, true));
    }
}
