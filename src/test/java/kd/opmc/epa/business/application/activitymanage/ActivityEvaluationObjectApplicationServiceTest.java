/*
 * Tests ActivityEvaluationObjectApplicationService on the evaluation-objects seed.
 * filterJoinAssess keeps the assess objects whose cycle covers the activity year. Both add
 * methods, with and without a transaction, create an evaluation object and exactly one formulate
 * flow run for each assess object. The tests also cover writing started evaluation flows back to
 * objects and the indicator and area checks. The last test recalculates weight and score as of the
 * object's current node.
 */
package kd.opmc.epa.business.application.activitymanage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.pbs.business.domain.flowscan.entity.ReWriteEvalObjRequest;
import kd.opmc.pbs.business.domain.flowscan.entity.ReWriteEvalObjRequest.ReWriteEvalObjInfo;

/** Evaluation objects as the UI adds, checks and weighs them (seed: examples/evaluation-objects.json). */
class ActivityEvaluationObjectApplicationServiceTest {

    private final ActivityEvaluationObjectApplicationService service =
            ActivityEvaluationObjectApplicationService.getInstance();

    @BeforeEach
    void seed() throws Exception {
        Host.seed("examples/evaluation-objects.json");
        Host.user(1L);
    }

    @Test
    void addsObjectsWithOneFormulateFlowEach() {
        DynamicObject activity = Host.rows("epa_activity").get(0);
        // The year is written back through set before filtering; the filter then reads it from the
        // activity.
        activity.set("year", activity.getDate("year"));
        DynamicObject[] assess = service.filterJoinAssess(Host.rows("epa_assessobject").toArray(new DynamicObject[0]),
                activity);
        // Each add variant gets its own assess object, so the loop below can check both the same
        // way.
        service.addEvaluationObjects(new DynamicObject[] {assess[0]}, activity, null);
        service.addEvaluationObjectsNoTX(new DynamicObject[] {assess[1]}, activity, null);

        // The new objects are found through their performance files 62 and 63.
        List<DynamicObject> added = Host.rows("epa_actevalobj", new QFilter("perffile", "in", List.of(62L, 63L)));
        assertEquals(2, added.size());
        for (DynamicObject obj : added) {
            // Each new object starts at status "10" with two area entries. Its formulateflowins
            // points at the single flow run created for it.
            assertEquals("10", obj.getString("assessstaus"));
            assertEquals(2, obj.getDynamicObjectCollection("areaentry").size());
            List<DynamicObject> runs = Host.rows("pbs_flowruproc", new QFilter("actevalobj", "=", obj.getLong("id")));
            assertEquals(1, runs.size());
            assertEquals(runs.get(0).getLong("id"), obj.getLong("formulateflowins.id"));
        }
    }

    @Test
    void startedEvaluationFlowsAreWrittenBackToTheirObjects() {
        // Each ReWriteEvalObjInfo pairs an object id with a flow instance id. Objects 500 and 501
        // get 9500 and 9501 as their evalflowins.
        assertTrue(service.batchUpdateEvaluationObject(new ReWriteEvalObjRequest("2", 2, 0,
                List.of(new ReWriteEvalObjInfo(500L, 9500L), new ReWriteEvalObjInfo(501L, 9501L)))));
        assertEquals(9500L, Host.rows("epa_actevalobj", new QFilter("id", "=", 500L)).get(0).getLong("evalflowins.id"));
        assertEquals(9501L, Host.rows("epa_actevalobj", new QFilter("id", "=", 501L)).get(0).getLong("evalflowins.id"));
    }

    @Test
    void assessObjectsWhoseCycleMissesTheActivityYearDoNotJoin() {
        DynamicObject[] assess = Host.rows("epa_assessobject").toArray(new DynamicObject[0]);
        // When both cycle ends are 2027Y, assess[1] does not cover the activity's year, so only 52
        // joins.
        assess[1].set("startcycle", "2027Y");
        assess[1].set("endcycle", "2027Y");
        DynamicObject[] joining = service.filterJoinAssess(assess, Host.rows("epa_activity").get(0));
        assertEquals(1, joining.length);
        assertEquals(52L, joining[0].getLong("id"));
    }

    @Test
    void indicatorChecksReportEveryFailingObjectAndWeightsFollowTheCurrentNode() {
        // 500 fails (its indicators do not add up to its areas, nor its areas to the maximum); 501, checked last, passes
        List<Long> ids = List.of(500L, 501L);
        // checkSubmitIndicator reports each failure separately, with the object's name and number
        // as prefix. That is why the same KPI message appears twice for 500, followed by the area
        // total message.
        assertEquals(List.of("Li Lei E070: KPI指标合计分值需=区域分值。", "Li Lei E070: KPI指标合计分值需=区域分值。",
                "Li Lei E070: 区域合计分值需=基准最高分。"), service.checkSubmitIndicator(ids));
        assertEquals(List.of("Li Lei E070:区域合计分值需=基准最高分"), service.checkAreaEqual(ids));
        // The stricter "≤" check finds a single KPI failure for 500, and 501 produces no message
        // in any of the checks.
        assertEquals(List.of("Li Lei E070: KPI指标合计分值需≤区域分值。"), service.checkSurpassSubmitIndicator(ids));

        service.batchUpdateWeightAndIndctrScore(ids);
        // the indicator added at node 2 does not count while the formulation is at node 1
        DynamicObject obj = Host.rows("epa_actevalobj", new QFilter("id", "=", 500L)).get(0);
        // The recalculated weight of 500 is 0.60 and its score text is "90/100".
        assertEquals("0.60", obj.getBigDecimal("assweight").toPlainString());
        assertEquals("90/100", obj.getString("assscore"));
        // The check reads only the id and areaentry fields, compares areaweight against 100 and
        // maps 500 to true.
        assertTrue(service.checkForcedControlZeroMap(service.queryById("id,areaentry", ids), "areaweight",
                java.math.BigDecimal.valueOf(100)).get(500L));
    }
}
