/*
 * Runs each scheduled upgrade and data-fix task by simple class name against the upgrade-tasks
 * seed, then checks the rows the task rewrote. The tasks cover activity and execute-scheme orgs,
 * set-score record nodes, copied score systems and levels, performance result fields with their
 * send to another service, indicator area names, and the move of activities and permission
 * settings to dynamic permissions. Each test reseeds and sets user 1 first. The helpers row and
 * ref fetch a row by id and read a reference as a plain long for assertions.
 */
package kd.opmc.epa.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import host.Host;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/** The scheduled upgrade and data-fix tasks, on examples/upgrade-tasks.json. */
class UpgradeTasksTest {

    /**
     * Id of the epa_upgradeparam row whose isupgrade flag the permission test reads: 1 while an
     * activity is still left to move, 0 once none is.
     */
    private static final long UPGRADE_PARAM = 1972597508609672192L;

    @BeforeEach
    void seed() throws Exception {
        Host.seed("examples/upgrade-tasks.json");
        Host.user(1L);
    }

    private static List<Map<String, Object>> run(String task, Map<String, Object> params) throws Exception {
        // The package is prefixed to the simple task name, and the params are copied into a
        // mutable HashMap before they reach the task.
        return Host.run("kd.opmc.epa.business.task." + task, new HashMap<>(params));
    }

    private static DynamicObject row(String entity, long id) {
        // get(0) throws when no row has this id, so a missing row fails the test at this call.
        return Host.rows(entity, new QFilter("id", "=", id)).get(0);
    }

    private static long ref(String entity, long id, String field) {
        return Store.toLong(row(entity, id).get(field));
    }

    @Test
    void activityAndExecuteSchemeOrgsFollowTheirScheme() throws Exception {
        // Both tasks run before any check. Activities 100 and 101 and execute schemes 20 and 21
        // expect the same org values 1, 2 and 3, so one loop checks both entities.
        run("ActivityOrgUpdateTask", Map.of());
        run("ExecuteSchemeUpdateTask", Map.of());
        for (String entity : new String[] {"epa_activity", "epa_executescheme"}) {
            long fixed = "epa_activity".equals(entity) ? 100 : 20;
            assertEquals(1L, row(entity, fixed).getLong("org.id"), entity);
            assertEquals(2L, row(entity, fixed).getLong("adminorg.id"), entity);
            assertEquals(3L, row(entity, fixed + 1).getLong("org.id"), entity);
        }
        // The activity name must come through the org update unchanged.
        assertEquals("2026 annual", row("epa_activity", 100).getString("name"));
    }

    @Test
    void setScoreRecordsGetTheEvaluationNode() throws Exception {
        run("EpaSetScoreRecordUptTask", Map.of());
        for (DynamicObject record : Host.rows("epa_objsetscorerecord")) {
            // Every set-score record, whatever its seeded node, must end at node 4.
            assertEquals(4L, record.getLong("assessnode"));
        }
    }

    @Test
    void scoreSystemAndLevelCopiedThenSetScoreRecordsUpgraded() throws Exception {
        run("FsopScoreLevelUpgradeTask", Map.of());
        // Object 1001 gets score system 500 and level 600 copied into its cfsop fields. Object
        // 1002 keeps fsopscoresystem 501 and gets no copy.
        assertEquals(500L, ref("epa_actevalobj", 1001, "cfsopscoresystem"));
        assertEquals(600L, ref("epa_actevalobj", 1001, "cfloplevel"));
        assertEquals(501L, ref("epa_actevalobj", 1002, "fsopscoresystem"));
        assertNull(row("epa_actevalobj", 1002).get("cfsopscoresystem"));
        // 1001 has a to-be-confirmed record from before the score; 1002 has none
        assertEquals(8L, row("epa_objsetscorerecord", 1201).getLong("assessnode"));
        assertEquals(4L, row("epa_objsetscorerecord", 1202).getLong("assessnode"));
    }

    @Test
    void emptyPmdOrgTakesThePerfFileOrg() throws Exception {
        run("PerResultUpdateTask", Map.of());
        assertEquals(1L, ref("epa_performanceresult", 700, "pmdorg"));
        assertEquals(7L, ref("epa_performanceresult", 701, "pmdorg"));
    }

    @Test
    void resultFieldsAndVersionsSyncedAndSentToHrpi() throws Exception {
        run("PerResultAndHisUpdateTask", Map.of());
        // After one run, result 700 has cycle type 31 from its period Y and grade 41 in its first
        // level entry. Result 702 gets its activity name.
        DynamicObject current = row("epa_performanceresult", 700);
        assertEquals(31L, Store.toLong(current.get("cycletype")));
        assertEquals("Y", current.getString("period"));
        assertEquals(41L, current.getDynamicObjectCollection("levelresultentity").get(0).getLong("rulegrade"));
        assertEquals("2026 annual", row("epa_performanceresult", 702).getString("activityname"));
        // Result 701 is expected to get cycle type 32 and employee 81 but no activity name.
        DynamicObject imported = row("epa_performanceresult", 701);
        assertEquals(32L, Store.toLong(imported.get("cycletype")));
        assertEquals(81L, imported.getLong("employee.id"));
        assertNull(imported.get("activityname"));

        // Exactly one service call is recorded. Its args column is a JSON array whose first item
        // is itself JSON text, so it is parsed twice to reach the three sent results. The id is
        // compared with the int 700 because fastjson parses small numbers as Integer.
        List<DynamicObject> calls = Host.rows("hbp_servicecall");
        assertEquals(1, calls.size());
        List<Map> sent = JSON.parseArray(JSON.parseArray(calls.get(0).getString("args")).getString(0), Map.class);
        assertEquals(3, sent.size());
        assertEquals("Clerk", sent.stream().filter(m -> m.get("id").equals(700)).findFirst().get().get("positionname"));

        // After 701's period is set to 2024, a second run gives it cycle type 31, so the task sets
        // the cycle type again on each run.
        Store.row("epa_performanceresult", 701L).set("period", "2024");
        run("PerResultAndHisUpdateTask", Map.of());
        assertEquals(31L, ref("epa_performanceresult", 701, "cycletype"));
    }

    @Test
    void crossAndImportIndicatorsOfUnifiedObjectsNamed() throws Exception {
        run("ActEvalObjIndUpgradeTask", Map.of());
        // The cross indicator 1801 and the import indicator 1901 both take the area name, while
        // 1802 gets an empty string, not null.
        assertEquals("Key results", row("epa_actevalobjind", 1801).getString("areaname"));
        assertEquals("Key results", row("epa_objimportscoreind", 1901).getString("areaname"));
        assertEquals("", row("epa_actevalobjind", 1802).getString("areaname"));
    }

    @Test
    void activitiesMovedToDynamicPermission() throws Exception {
        run("AtivityPermUpdateTask", Map.of());
        assertNotEquals(0L, ref("epa_activity", 100, "dynamicpermission"), "a seeded 0 is an empty reference");
        DynamicObject activity = row("epa_activity", 100);
        // The activity must now point at a flow other than 200. The version and node ids in the
        // new permission's first config entry must then appear in process 5001, object 1001 and
        // run node 5101.
        long flow = Store.toLong(activity.get("perfworkflow"));
        assertNotEquals(200L, flow);
        DynamicObject perm = row("epa_dynamicpermission", Store.toLong(activity.get("dynamicpermission")));
        assertEquals("2", perm.getString("bindtype"));
        long newFlowVid = perm.getDynamicObjectCollection("perconfigentry").get(0).getLong("flowvid");
        assertEquals(newFlowVid, ref("pbs_flowruproc", 5001, "flowv"));
        assertEquals(newFlowVid, ref("epa_actevalobj", 1001, "evalflow"));
        long newNode = perm.getDynamicObjectCollection("perconfigentry").get(0).getLong("flowdefnodeid");
        assertEquals("manager", row("pbs_flowdefnode", newNode).getString("nodename"));
        assertEquals(ref("pbs_flowruproc", 5001, "defproc"), ref("pbs_flowdefnode", newNode, "flowdefproc"));
        assertNotEquals(3100L, ref("pbs_flowruproc", 5001, "defproc"), "the copied flow's own process and node");
        assertEquals(newNode, ref("pbs_flowrunode", 5101, "flownodedef"));
        // The assess form's first area config id must occur in the permission's mainconfiguration
        // text, which is checked by substring.
        long newConf = row("epa_assessform", Store.toLong(activity.get("assessform")))
            .getDynamicObjectCollection("areaconfentry").get(0).getLong("areaconf");
        assertTrue(perm.getDynamicObjectCollection("perconfigentry").get(0).getString("mainconfiguration")
            .contains(String.valueOf(newConf)));
        // Polls up to 50 times at 100 ms, about five seconds, so a slow remap fails the assertion
        // instead of hanging the test.
        for (int i = 0; i < 50 && row("epa_actevalobj", 1002).getLong("areaentry.areaconf") != newConf; i++) {
            Thread.sleep(100); // the object areas are remapped on a pool thread
        }
        assertEquals(newConf, row("epa_actevalobj", 1002).getLong("areaentry.areaconf"));

        // One update record per activity, keyed by activity id: 100 succeeds with 1 and 102 fails
        // with -1. Activity 101 gets no record and keeps permission 810.
        Map<Long, String> status = new HashMap<>();
        Host.rows("epa_dynpermupdaterecord").forEach(r -> status.put(r.getLong("activity"), r.getString("status")));
        assertEquals(Map.of(100L, "1", 102L, "-1"), status);
        assertEquals(810L, ref("epa_activity", 101, "dynamicpermission"));
        assertEquals("1", row("epa_upgradeparam", UPGRADE_PARAM).getString("isupgrade"), "102 is still left");

        // With activity 102 removed, a second run with activity_id 999 leaves no activity pending,
        // so isupgrade drops to 0.
        Store.remove("epa_activity", 102L);
        run("AtivityPermUpdateTask", Map.of("activity_id", 999L));
        assertEquals("0", row("epa_upgradeparam", UPGRADE_PARAM).getString("isupgrade"));
    }

    @Test
    void permissionSettingsMigratedOnce() throws Exception {
        // Permission 850 ends with two config entries, and the field configuration of the second
        // carries the area field and view values checked by substring. Permission 851's entry gets
        // node 8.
        run("DynPermMigrateTask", Map.of());
        DynamicObject perm = row("epa_dynamicpermission", 850);
        assertEquals(2, perm.getDynamicObjectCollection("perconfigentry").size());
        String fields = perm.getDynamicObjectCollection("perconfigentry").get(1).getString("fieldconfiguration_tag");
        assertTrue(fields.contains("\"areaFieldInsId\":1650") && fields.contains("\"viewSets\":\"102050\""), fields);
        assertEquals(8L, row("epa_dynamicpermission", 851).getDynamicObjectCollection("perconfigentry").get(0)
            .getLong("flowdefnodeid"));
        assertEquals(3, Host.rows("epa_dynamicpermission").size(), "800 was there already, 852 is no current version");
        // The migration also writes update record 1000000 with status 1.
        assertEquals("1", row("epa_dynpermupdaterecord", 1000000).getString("status"));

        // Deleting 851 and running again must not create it anew, so the count falls to 2.
        Store.remove("epa_dynamicpermission", 851L);
        run("DynPermMigrateTask", Map.of());
        assertEquals(2, Host.rows("epa_dynamicpermission").size(), "a second run skips");
    }
}
