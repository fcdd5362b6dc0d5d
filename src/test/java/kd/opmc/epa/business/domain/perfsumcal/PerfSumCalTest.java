/*
 * Checks that the performance-sum task and its publisher write a weighted score (mpsop) and a
 * level (mplop) onto evaluation objects, or an error text when nothing can be summed. Before each
 * test the store is reseeded from examples/perf-sum.json with user 1. This keeps edits such as
 * removed results or changed rules from reaching the next test. Tests either run the task by class
 * name through Host.run or call the publisher directly, then read rows back through row and
 * assertSum.
 */
package kd.opmc.epa.business.domain.perfsumcal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import host.Host;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.business.application.service.mqmanage.prefsumcal.publisher.PerfSumCalPublisher;

/** PerfSumCalTask and PerfSumCalPublisher on examples/perf-sum.json. */
class PerfSumCalTest {

    @BeforeEach
    void seed() throws Exception {
        Host.seed("examples/perf-sum.json");
        Host.user(1L);
    }

    private static DynamicObject row(String entity, long id) {
        // Returns the first row of the entity whose id matches; an empty result makes get(0)
        // throw.
        return Host.rows(entity, new QFilter("id", "=", id)).get(0);
    }

    private static void assertSum(long objId, String score, String level) {
        DynamicObject obj = row("epa_actevalobj", objId);
        // Uses compareTo rather than equals, so a stored 84.00 still matches the expected "84";
        // BigDecimal.equals also compares scale.
        assertEquals(0, new BigDecimal(score).compareTo(obj.getBigDecimal("mpsop")), "mpsop of " + objId);
        assertEquals(level, obj.getString("mplop"));
    }

    @Test
    void taskSumsEveryOpenBatchTask() throws Exception {
        Host.run("kd.opmc.epa.business.domain.perfsumcal.task.PerfSumCalTask", new HashMap<>());

        // Batch tasks 900 and 901 both end in status "40", while 902 keeps a null starttime, which
        // shows the task skipped it.
        assertEquals("40", row("epa_batchsumcal", 900).getString("taskstatus"));
        assertEquals("40", row("epa_batchsumcal", 901).getString("taskstatus"));
        assertNull(row("epa_batchsumcal", 902).get("starttime"), "a processed task is not run again");
        // H1 from the performance result, H2 from the object itself, weights 40/60
        assertSum(1001, "84", "B");
        // Object 1002 reaches level "A" with 97, while 1001 at 84 gets "B".
        assertSum(1002, "97", "A");
        assertEquals("H1,H2", row("epa_actevalobj", 1001).getString("mpsopflag"));
        DynamicObject noData = row("epa_actevalobj", 1003);
        // Object 1003 has nothing to sum, so it gets no score, only the error text.
        assertNull(noData.get("mpsop"));
        assertEquals("没有找到可汇总的数据。", noData.getString("mpcalcerrmsg"));
        // Counts the calculation-item rows of all objects together, not per object.
        assertEquals(4, Host.rows("epa_mpcalcitem").size());
    }

    @Test
    void publishedTasksReachTheConsumer() {
        // Publishing an empty id list starts nothing, so task 900 stays at "10".
        PerfSumCalPublisher.publish(new ArrayList<>());
        assertEquals("10", row("epa_batchsumcal", 900).getString("taskstatus"));

        // Publishing only 900 runs only that task: 901 is left at "20", and the sum of 1001
        // matches a full task run.
        PerfSumCalPublisher.publish(List.of(900L));
        assertEquals("40", row("epa_batchsumcal", 900).getString("taskstatus"));
        assertEquals("20", row("epa_batchsumcal", 901).getString("taskstatus"));
        assertSum(1001, "84", "B");
    }

    @Test
    void scoreConversionConvertsEachResultByItsScoreSystem() throws Exception {
        // Turns on score conversion for workflow 200 and gives result 700 a raw 4.5 under rule
        // 501. The expected sum equals the unconverted run, so the conversion must turn 4.5 into
        // the same H1 value of 90.
        Store.row("epa_perfworkflow", 200L).set("ismpsopexchange", true);
        Store.row("epa_performanceresult", 700L).set("score", 4.5);
        Store.row("epa_performanceresult", 700L).set("rulescoref7", 501L);
        Host.run("kd.opmc.epa.business.domain.perfsumcal.task.PerfSumCalTask", new HashMap<>());
        assertSum(1001, "84", "B"); // H1 4.5 of 5 is 90 of 100: 90 * 40% + 80 * 60%
    }

    /** The weighting rules when a period is missing (H1 result removed) or mode is average. */
    @ParameterizedTest
    @CsvSource({
        "2, 1, false, 85, B, ''",          // average weight: 90/2 + 80/2
        "2, 2, true, 80, B, ''",           // share weight: H2 takes the whole weight
        "'', 2, true, 48, B, ''",          // no rule set: H2 keeps its 60%
        "1, 2, true, , '', H1结果获取为空。" // no sum when a period is missing
    })
    void weightingRules(String erDealRule, String mpMode, boolean dropH1, String score, String level, String error)
            throws Exception {
        // Rule 400 decides how a missing period and the weights are handled; its erdealrule and
        // mpmode come from the CSV row before the task runs.
        DynamicObject rule = Store.row("epa_mprule", 400L);
        rule.set("erdealrule", erDealRule);
        rule.set("mpmode", mpMode);
        if (dropH1) {
            // Removing result 700 takes away the H1 value of object 1001, leaving only H2 at 80.
            Store.remove("epa_performanceresult", 700L);
        }
        Host.run("kd.opmc.epa.business.domain.perfsumcal.task.PerfSumCalTask", new HashMap<>());

        DynamicObject obj = row("epa_actevalobj", 1001);
        // JUnit reads the blank, unquoted score field of the last CSV row as null, while '' gives
        // an empty string. Only that row takes this branch, so its empty level is never checked.
        if (score == null) {
            assertNull(obj.get("mpsop"));
        } else {
            assertSum(1001, score, level);
        }
        // For the first three rows the message must be the empty string, not null, because those
        // CSV fields are the quoted ''.
        assertEquals(error, obj.getString("mpcalcerrmsg"));
    }
}
