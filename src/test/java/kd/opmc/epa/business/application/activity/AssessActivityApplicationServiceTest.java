/*
 * Tests the life of an activity through AssessActivityApplicationService and
 * AssessActivityDomainService on the activity-life seed. Activities are created from the seeded
 * init rows, then activity 100 is ended and two of its objects are filed into performance results.
 * genAssessActivity creates a year's activity with its own workflow, form and dynamic permission.
 * It refuses a second run for the same year and a run whose dates are in the wrong order.
 */
package kd.opmc.epa.business.application.activity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.domain.activity.service.AssessActivityDomainService;

class AssessActivityApplicationServiceTest {

    private final AssessActivityApplicationService svc = AssessActivityApplicationService.getInstance();

    /**
     * Parses the yyyy-MM-dd strings passed as activity dates; each test instance gets its own
     * formatter.
     */
    private final SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");

    @BeforeEach
    void seed() throws Exception {
        Host.seed("examples/activity-life.json");
        Host.user(1L);
    }

    @Test
    void activitiesAreCreatedEndedAndArchived() throws Exception {
        // initActivity takes a DynamicObjectCollection, so every seeded init row is copied into
        // one.
        DynamicObjectCollection entries = new DynamicObjectCollection();
        entries.addAll(Host.rows("epa_activityinit"));
        OperationResult created = svc.initActivity(entries, day.parse("2026-01-01"), svc.queryTimmTag(80L));
        assertTrue(created.isSuccess());
        // The second created pk comes from the init row that gives name "2026 first half", period
        // "2026Y" and scheme 10.
        DynamicObject[] activities = svc.queryByIds(List.of((Long) created.getSuccessPkIds().get(0),
                (Long) created.getSuccessPkIds().get(1)));
        assertEquals("2026 first half", activities[1].getString("name"));
        assertEquals("2026Y", activities[1].getString("period"));
        assertEquals(10L, activities[1].getLong("scheme.id"));

        // The end check passes for activity 100 before endActivity sets status "40" and an end
        // date.
        assertTrue(svc.checkEndAssessStatus(100L));
        svc.endActivity(100L);
        assertEquals("40", svc.queryOne(100L).getString("activitystatus"));
        assertNotNull(svc.queryOne(100L).get("enddate"));

        svc.fileActivity(Host.rows("epa_actevalobj", new QFilter("id", "in", List.of(200L, 201L)))
                .toArray(new DynamicObject[0]), 100L);
        // Only current-version results are counted: 2 of the 4 rows. The other two rows are not
        // marked current.
        List<DynamicObject> results = Host.rows("epa_performanceresult", new QFilter("iscurrentversion", "=", true));
        assertEquals(2, results.size());
        // The second current result carries E071's score 72.50, level 3 with text "Fair", and
        // position "Lead".
        assertEquals("E071 72.50 3 Fair", results.get(1).getString("personNumber") + " " + results.get(1).getBigDecimal("score")
                + " " + results.get(1).getString("assesslevel") + " " + results.get(1).getString("assessleveltext"));
        assertEquals("Lead", results.get(1).getString("positionname"));
        assertEquals(4, Host.rows("epa_performanceresult").size());
        // Filed objects 200 and 201 move to sync status "20", while 202, which was not filed,
        // keeps "10".
        assertEquals("20 20 10", Host.rows("epa_actevalobj", new QFilter("id", "in", List.of(200L, 201L, 202L))).stream()
                .map(o -> o.getString("ressyncstatus")).reduce((a, b) -> a + " " + b).get());
    }

    @Test
    void generatedActivityGetsItsOwnWorkflowFormAndPermissionOncePerYear() throws Exception {
        AssessActivityDomainService domain = AssessActivityDomainService.getInstance();
        Map<String, Object> result = domain.genAssessActivity(day.parse("2027-01-01"), day.parse("2027-01-01"),
                day.parse("2027-12-31"), 20L);
        assertEquals(Boolean.TRUE, result.get("success"));
        DynamicObject activity = Host.rows("epa_activity", new QFilter("period", "=", "2027Y")).get(0);
        // The activity stores its workflow id, and the workflow points back through activityid.
        // This makes the link two-way.
        DynamicObject workflow = Host.rows("epa_perfworkflow", new QFilter("id", "=", activity.getLong("perfworkflow"))).get(0);
        assertEquals(activity.getLong("id"), workflow.getLong("activityid"));
        DynamicObject form = Host.rows("epa_assessform", new QFilter("id", "=", activity.getLong("assessform"))).get(0);
        DynamicObject permission = Host.rows("epa_dynamicpermission",
                new QFilter("id", "=", activity.getLong("dynamicpermission"))).get(0);
        // The permission's mainconfiguration JSON is matched by substring against the form's area
        // config id. This shows that the permission refers to the copied area config.
        long areaCopy = form.getDynamicObjectCollection("areaconfentry").get(0).getLong("areaconf");
        assertTrue(permission.getDynamicObjectCollection("perconfigentry").get(1).getString("mainconfiguration")
                .contains(String.valueOf(areaCopy)));
        // The generated 2027 activity gets three time plan entries.
        assertEquals(3, activity.getDynamicObjectCollection("timeplanentry").size());

        // A second call for the same dates fails because the year already has an activity.
        assertEquals(Boolean.FALSE, domain.genAssessActivity(day.parse("2027-01-01"), day.parse("2027-01-01"),
                day.parse("2027-12-31"), 20L).get("success"));
        // Here the second date is later than the third, and the call fails.
        assertEquals(Boolean.FALSE, domain.genAssessActivity(day.parse("2028-01-01"), day.parse("2028-12-31"),
                day.parse("2028-01-01"), 20L).get("success"));
    }
}
