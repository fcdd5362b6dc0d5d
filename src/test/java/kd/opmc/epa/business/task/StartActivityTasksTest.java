/*
 * Tests the tasks that start activity 100 and add objects to it. The @BeforeEach seeds
 * examples/start-activity.json and runs StartUpActivityTask for 100 as user 1, so every test
 * begins with archives 60 and 61 joined. Tests that need more candidates load
 * examples/activity-jobs.json on top of that state. The later tests chain their steps within one
 * method: add objects, then release or self-fill. Results are read back through perffiles and the
 * last feedback event.
 */
package kd.opmc.epa.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileReader;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import host.Host;
import host.Store;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Starting activity 100 of examples/start-activity.json, with the rows of examples/activity-jobs.json. */
class StartActivityTasksTest {

    private static final String TASKS = "kd.opmc.epa.business.task.";

    @BeforeEach
    void startActivity() throws Exception {
        Host.seed("examples/start-activity.json");
        Host.user(1L);
        Host.run(TASKS + "StartUpActivityTask", Map.of("activity_id", 100L));
    }

    private static void loadMoreObjects() throws Exception {
        // Loads the second file into the current store without reseeding, so the objects joined in
        // setup remain, as the count of 2 after an empty add shows.
        try (FileReader reader = new FileReader("examples/activity-jobs.json")) {
            Store.load(reader);
        }
    }

    private static List<Long> perffiles(String field, Object value) {
        // Returns the archive ids of the matching objects, sorted so the checks do not depend on
        // row order.
        return Host.rows("epa_actevalobj", new QFilter(field, "=", value)).stream()
                .map(o -> o.getLong("perffile.id")).sorted().collect(Collectors.toList());
    }

    private static Object lastCustomData(List<Map<String, Object>> feedback) {
        // Only the last event's customData is taken as the task's result; earlier events are not
        // checked.
        return feedback.get(feedback.size() - 1).get("customData");
    }

    @Test
    void j01CreatesOneJoinedObjectWithItsAreasAndOneFormulationProcessPerAssessmentObject() {
        List<DynamicObject> objects = Host.rows("epa_actevalobj");
        // Setup joined archives 60 and 61. Each is at "10" with two areas and exactly one process
        // row, whose id is stored in formulateflowins.
        assertEquals(List.of(60L, 61L), perffiles("activity", 100L));
        for (DynamicObject obj : objects) {
            assertEquals("10", obj.getString("assessstaus"));
            assertEquals(2, obj.getDynamicObjectCollection("areaentry").size());
            List<DynamicObject> procs = Host.rows("pbs_flowruproc", new QFilter("actevalobj", "=", obj.getLong("id")));
            assertEquals(1, procs.size());
            assertEquals(procs.get(0).getLong("id"), obj.getLong("formulateflowins"));
        }
        // There is one area instance per object, and after the start the activity reads "30".
        assertEquals(2, Host.rows("epa_objgenareains").size());
        assertEquals("30", Store.row("epa_activity", 100L).getString("activitystatus"));
    }

    @Test
    void j01SkipsAnArchiveOutsideThePeriodAndStopsWithoutCandidates() throws Exception {
        // Reseeds to undo the start done in setup, then moves archive 61's end date outside the
        // period before starting again, so only 60 joins.
        Host.seed("examples/start-activity.json");
        Store.row("pmd_perffile", 61L).set("enddate", Store.toDate("2025-12-31"));
        Host.run(TASKS + "StartUpActivityTask", Map.of("activity_id", 100L));
        assertEquals(List.of(60L), perffiles("activity", 100L));

        loadMoreObjects();
        // Activity 101, given as the String "101", has no candidates: the task emits no feedback
        // event and joins nothing.
        assertTrue(Host.run(TASKS + "StartUpActivityTask", Map.of("activity_id", "101")).isEmpty());
        assertEquals(List.of(), perffiles("activity", 101L));
    }

    @Test
    void j02AddsTheNewlyEligibleObjectsOnceAndReportsTheJoinedCount() throws Exception {
        loadMoreObjects();
        List<Map<String, Object>> feedback = Host.run(TASKS + "StartUpActivityAddActObjectTask", Map.of("activity_id", 100L));
        // "sucess" is spelled as the task writes it; the count covers all joined objects 60 to 63,
        // not only the two new ones.
        assertEquals(Map.of("sucess", 4), lastCustomData(feedback));
        assertEquals(List.of(60L, 61L, 62L, 63L), perffiles("activity", 100L));
        // After the run, the entry for the activity in the customRegion cache is the empty string.
        assertEquals("", CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("customRegion").get("100"));

        // A second run adds no duplicates: the count stays 4 and four rows remain.
        feedback = Host.run(TASKS + "StartUpActivityAddActObjectTask", Map.of("activity_id", 100L));
        assertEquals(Map.of("sucess", 4), lastCustomData(feedback));
        assertEquals(4, Host.rows("epa_actevalobj").size());
    }

    @Test
    void j03AddsExactlyTheGivenObjects() throws Exception {
        loadMoreObjects();
        // An empty notJoinIds list joins nothing, while ids 54 and 55 join archives 64 and 65.
        Host.run(TASKS + "ActivityAddNotJoinTask", Map.of("activity_id", 100L, "notJoinIds", List.of()));
        assertEquals(2, Host.rows("epa_actevalobj").size());
        Host.run(TASKS + "ActivityAddNotJoinTask", Map.of("activity_id", 100L, "notJoinIds", List.of(54L, 55L)));
        assertEquals(List.of(60L, 61L, 64L, 65L), perffiles("activity", 100L));
    }

    @Test
    void j04ReleasesOnlyTheGroupsWhoseIndicatorScoresSumToTheMaximum() throws Exception {
        loadMoreObjects();
        Host.run(TASKS + "ActivityAddNotJoinTask", Map.of("activity_id", 100L, "notJoinIds", List.of(54L, 55L)));
        // Releases after adding the two extra objects; result is true even though only part of
        // them starts.
        Map<?, ?> result = (Map<?, ?>) lastCustomData(
                Host.run(TASKS + "StartActivityUnifiedReleaseTask", Map.of("activity_id", 100L)));
        assertEquals(true, result.get("result"));
        Tuple<?, ?> data = (Tuple<?, ?>) result.get("data");
        // The summary counts 4 objects, 2 started and 2 failed, and the failure detail begins with
        // the group name.
        assertEquals("共4条数据，启动成功2条，失败2条", data.getItem1());
        assertTrue(data.getItem2().toString().startsWith("sales group: "));
        // Objects 60 and 61 move to "20" with one record row each, while 64 and 65 stay at "10".
        // Of the two groups, only the first is set to "20".
        assertEquals(List.of(60L, 61L), perffiles("assessstaus", "20"));
        assertEquals(List.of(64L, 65L), perffiles("assessstaus", "10"));
        assertEquals(2, Host.rows("epa_actobjrecord").size());
        List<DynamicObject> groups = Store.row("epa_activity", 100L).getDynamicObjectCollection("assgroupentry");
        assertEquals("20", groups.get(0).getString("assgroupstatus"));
        assertEquals("10", groups.get(1).getString("assgroupstatus"));
    }

    @Test
    void j05StartsSelfFillingWithToDosAndRefusesObjectsAlreadyStarted() throws Exception {
        loadMoreObjects();
        Host.run(TASKS + "ActivityAddNotJoinTask", Map.of("activity_id", 100L, "notJoinIds", List.of(54L, 55L)));
        // Self-filling is started for every object of group 41 at once.
        List<Long> ids = Host.rows("epa_actevalobj", new QFilter("assgroup", "=", 41L)).stream()
                .map(o -> o.getLong("id")).collect(Collectors.toList());
        Map<String, Object> params = Map.of("evaluation_object_ids", new java.util.ArrayList<>(ids));
        assertEquals(Map.of("result", true), lastCustomData(Host.run(TASKS + "StartActivitySelfFillingTask", params)));
        // Each started object moves to "20" at node 1 and index 1, and to-do messages go to
        // receivers 274 and 275.
        for (DynamicObject obj : Host.rows("epa_actevalobj", new QFilter("assgroup", "=", 41L))) {
            assertEquals("20", obj.getString("assessstaus"));
            assertEquals(1L, obj.getLong("assessnode"));
            assertEquals(1, obj.getInt("nodeindex"));
        }
        assertEquals(List.of(274L, 275L), Host.rows("pbs_msgrecord").stream()
                .map(m -> m.getLong("receiverentry.receiver")).sorted().collect(Collectors.toList()));

        // Running again over the same, already started objects returns false.
        assertEquals(Map.of("result", false), lastCustomData(Host.run(TASKS + "StartActivitySelfFillingTask", params)));
    }
}
