/*
 * Drives the evaluating-task page service on the evaluating-page seed as user 1, who holds tasks
 * 901 and 904. A task is taken from the ownership check, through saving indicator and summary
 * records, to submission. Submission sets taskstatus to 40, and a second submit is refused. Other
 * tests check what the previous role's last task passes on, the level bands and score range, and
 * how a merged area record is split into per-task records.
 */
package kd.opmc.epa.business.application.evaluating;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;

/** The evaluating-task page on the seed of examples/evaluating-page.json (tasks 901 and 904 of user 1). */
class ActEvalObjDetailApplicationServiceTest {

    private final ActEvalObjDetailApplicationService app = ActEvalObjDetailApplicationService.getInstance();

    @BeforeEach
    void seed() throws Exception {
        Host.seed("examples/evaluating-page.json");
        Host.user(1L);
    }

    /**
     * Builds an unsaved row of the named entity from alternating name and value arguments. An odd
     * count throws ArrayIndexOutOfBoundsException, and a non-String name throws
     * ClassCastException.
     */
    static DynamicObject row(String entity, Object... kv) {
        DynamicObject row = new DynamicObject(DynamicObjectType.of(entity));
        for (int i = 0; i < kv.length; i += 2) {
            row.set((String) kv[i], kv[i + 1]);
        }
        return row;
    }

    static String status(long taskId) {
        return Host.rows("pbs_flowrutask", new QFilter("id", "=", taskId)).get(0).getString("taskstatus");
    }

    @Test
    void scoresAndSubmitsATask() {
        // The key of the returned pair is true here for user 1's task 901 and false for task 900
        // below.
        assertTrue(app.checkTaskInfo(901L).getKey());
        app.processTaskAndGetTask(901L);
        DynamicObjectCollection records = new DynamicObjectCollection();
        // The indicator record refers to its task through a row holding only id 901, while the
        // summary record below gives flowrutask as a bare id.
        records.add(row("epa_genevalrecord", "flowrutask", row("pbs_flowrutask", "id", 901L), "indicator", 551L,
                "area", 540L, "soe", BigDecimal.valueOf(30)));
        app.saveIndicatorEvalRecord(AreaRegEnum.NORM_INDCTR_AREA, records);
        app.saveSumAreaRecord(row("epa_evalsumareains", "flowrutask", 901L, "actevalobj", 500L, "ose", BigDecimal.TEN));

        // Submitting by the id as a string returns true and moves taskstatus to 40.
        assertTrue(app.submitEvalTask("901"));
        assertEquals("40", status(901));
        assertEquals(List.of(551L), List.copyOf(app.queryIndicatorEvalRecord(901L, AreaRegEnum.NORM_INDCTR_AREA).keySet()));
        assertEquals(2, app.querySumAreaEvalRecord(500L).length, "the summaries of the processed tasks 900 and 901");
    }

    @Test
    void refusesTasksOfOthersAndDoneTasks() {
        assertFalse(app.checkTaskInfo(900L).getKey(), "task 900 is user 2's");
        // Submitting another user's task throws, and so does a second submit of 901 after the
        // first one succeeded.
        assertThrows(KDBizException.class, () -> app.submitEvalTask("900"));
        app.submitEvalTask("901");
        KDBizException again = assertThrows(KDBizException.class, () -> app.submitEvalTask("901"));
        assertEquals("评估任务已处理，不支持提交。", again.getMessage());
    }

    @Test
    void mergedSubmitSubmitsTheMainTaskOnce() throws Exception {
        // The two-argument submit returns a map. With null merge tasks, successTaskIds holds only
        // the main task.
        assertEquals(List.of(901L), app.submitEvalTask("901", null).get("successTaskIds"), "no merge tasks");
        assertEquals("40", status(901));
        // Seeding again lets 901 be submitted once more. This time it is passed among the merge
        // tasks, and submitSuccess is true.
        Host.seed("examples/evaluating-page.json");
        assertEquals(Boolean.TRUE, app.submitEvalTask("901", List.of(901L)).get("submitSuccess"), "main task among the merge tasks");
    }

    @Test
    void previousRoleGivesItsTaskRecordsAndOnlyWhatItCarries() {
        // The previous role's last task for 901 is 900, which is the first node and role, while
        // 901 is not.
        assertEquals(900L, app.queryPreRoleLastTask(901L));
        assertTrue(app.isFirstNodeAndRole(900L));
        assertFalse(app.isFirstNodeAndRole(901L));
        // Of the indicator records, only indicator 550 comes across from task 900.
        assertEquals(List.of(550L), List.copyOf(
                app.queryIndicatorEvalRecordOfPreRoleLastTask(901L, AreaRegEnum.NORM_INDCTR_AREA).keySet()));
        // the Self role passes its comment on (isevaluatenext) but not its level
        DynamicObject carried = app.querySumAreaEvalRecordOfPreRoleLastTask(901L);
        assertEquals("self review", carried.getString("eval"));
        // The level comes back as the literal marker $$NOTNEEDCARRY$$ instead of a value.
        assertEquals("$$NOTNEEDCARRY$$", carried.getString("ole"));
    }

    @Test
    void levelBandsAndScoreRange() {
        // For band set 200, 90 falls in band 1 and 89.99 in band 2, so a band's lower bound is
        // inclusive.
        assertEquals("1", app.calculateLevel(200L, new BigDecimal("90")), "the A band includes 90");
        assertEquals("2", app.calculateLevel(200L, new BigDecimal("89.99")));
        assertEquals(new BigDecimal("100"), app.getScoreRangeMap(500L).get("maxscore"));
    }

    @Test
    void mergedRecordsAreSplitByTaskWithWeightedScores() {
        // This merged record of area instance 540 has ssr 80 and three entries, each naming its
        // task, indicator and soe. Saving it with 2 writes one epa_genarearecord per task.
        DynamicObject merge = row("epa_genarearecord", "area", row("epa_objgenareains", "id", 540L), "ssr",
                BigDecimal.valueOf(80), "actevalobj", 500L);
        for (long[] entry : new long[][] {{901, 550, 40}, {901, 551, 35}, {900, 550, 50}}) {
            merge.getDynamicObjectCollection("entryentity").add(row("entryentity", "indflowrutask", entry[0],
                    "indicator", row("epa_objgenareaind", "id", entry[1]), "soe", BigDecimal.valueOf(entry[2])));
        }
        app.saveMergeGenAreaRecord(merge, "2");
        // ssr x the task's indicator weights / 100: 80 x (60 + 40) and 80 x 60
        assertEquals(0, BigDecimal.valueOf(80).compareTo(Host.rows("epa_genarearecord", new QFilter("flowrutask", "=", 901L))
                .get(0).getBigDecimal("ssr")));
        assertEquals(0, BigDecimal.valueOf(48).compareTo(Host.rows("epa_genarearecord", new QFilter("flowrutask", "=", 900L))
                .get(0).getBigDecimal("ssr")));
        assertTrue(Host.rows("epa_genevalrecord").isEmpty(), "the old score records of the tasks are dropped");
    }
}
