/*
 * Tests AssessRuleApplicationService against rows seeded from examples/rules-and-schemes.json for
 * user 1. Each default config (normal, plus-minus, employee info, custom and summary) is built,
 * then read back by primary key. A normal config is also copied under new ids. The tests also
 * check that the chosen fields depend on the score calculation way and the evaluation way. The
 * fields helper turns each config's entry rows into text, so one expected string checks both which
 * area fields were picked and their order.
 */
package kd.opmc.epa.business.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.epa.business.application.service.AssessRuleApplicationService;
import kd.opmc.epa.common.enums.assessrule.EvalWayEnum;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;

class AssessRuleApplicationServiceTest {

    private final AssessRuleApplicationService rules = AssessRuleApplicationService.getInstance();

    /**
     * Reseeding before every test gives both tests the same rows, so positional reads such as
     * get(0) and get(1) and the fixed ids stay stable.
     */
    @BeforeEach
    void seed() throws Exception {
        Host.seed("examples/rules-and-schemes.json");
        Host.user(1L);
    }

    /**
     * Entries keep their stored order and their seq is printed as is. For example,
     * "indctrname#1,weight#2,evalscore#4" shows that there is no field with seq 3.
     */
    private static String fields(DynamicObject conf) {
        return conf.getDynamicObjectCollection("entryentity").stream()
                .map(e -> e.getString("areafield.number") + "#" + e.getInt("seq")).collect(Collectors.joining(","));
    }

    @Test
    void defaultConfigsAreBuiltFromTheAreaFieldsAndCopiedUnderNewIds() {
        DynamicObject weightForm = Host.rows("epa_assessform").get(0);
        // With the form at index 0, WEIGHT and SCORE, the config takes the area name "KPI" and
        // score system 710. The SUM case below gets 0 instead.
        Long normal = rules.getDefaultNormalConf(weightForm, "KPI", ScoreCalcWayEnum.WEIGHT, EvalWayEnum.SCORE);
        DynamicObject conf = rules.queryNormalConfigByPk(normal);
        assertEquals("KPI", conf.getString("areacustname"));
        assertEquals("indctrname#1,weight#2,evalscore#4", fields(conf));
        assertEquals(710L, conf.getLong("scoresystem.id"));
        assertEquals("item#1,score#2", fields(rules.queryPlusMinusConfigByPk(rules.getDefaultPlusMinusConf("Bonus"))));
        assertEquals("name#1,dept#2", fields(rules.queryEmpInfoConfigByPk(rules.getDefaultEmpInfoConf())));
        DynamicObject custom = rules.queryCustomConfigByPk(rules.getDefaultCustomConf("Comments"));
        assertEquals("1,0", custom.getDynamicObjectCollection("entryentity").stream()
                .map(e -> e.getString("fieldtype")).collect(Collectors.joining(",")));

        // The copy gets a new header id and new entry ids, but its field list is identical to the
        // original.
        Long copyId = rules.copyNormalConfigByPk(normal);
        DynamicObject copy = rules.queryNormalConfigByPk(copyId);
        assertNotEquals(normal, copyId);
        assertEquals(fields(conf), fields(copy));
        assertNotEquals(conf.getDynamicObjectCollection("entryentity").get(0).getLong("id"),
                copy.getDynamicObjectCollection("entryentity").get(0).getLong("id"));
        // Id 404 has no row, so only the two existing configs come back and no error is raised.
        assertEquals(2, rules.queryNormalConfigByIds(List.of(normal, copyId, 404L)).length);
        assertEquals("611,621", rules.queryAssFlowByRule(800L).stream().map(e -> e.getString("flowvid"))
                .collect(Collectors.joining(",")));
    }

    @Test
    void fieldsFollowTheScoreCalculationAndEvaluationWay() {
        DynamicObject sumForm = Host.rows("epa_assessform").get(1);
        DynamicObject sum = rules.queryNormalConfigByPk(
                rules.getDefaultNormalConf(sumForm, "KPI", ScoreCalcWayEnum.SUM, EvalWayEnum.SCORE));
        // Under SUM, indctrscore#2 comes after evalscore#4, so entry order does not follow seq.
        assertEquals("indctrname#1,evalscore#4,indctrscore#2", fields(sum));
        assertEquals(0L, sum.getLong("scoresystem.id"));
        // With LEVEL instead of SCORE, only the name and weight fields remain.
        assertEquals("indctrname#1,weight#2", fields(rules.queryNormalConfigByPk(
                rules.getDefaultNormalConf(sumForm, "KPI", ScoreCalcWayEnum.SUM, EvalWayEnum.LEVEL))));
        // The summary default gives a single field, which depends on the boolean flag and the
        // evaluation way.
        assertEquals("ose#1", fields(rules.querySumConfigByPk(rules.getDefaultSumConf(false, EvalWayEnum.SCORE))));
        assertEquals("ole#1", fields(rules.querySumConfigByPk(rules.getDefaultSumConf(true, EvalWayEnum.LEVEL))));
    }
}
