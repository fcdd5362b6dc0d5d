/*
 * Tests the import of indicator scores through updateEvalInfo of the domain service. Each request
 * names an activity number, an area registration id and a list of rows keyed by perffilenumber,
 * areaname and indctrname. The reply sorts each row's concatenated key into a success set or a
 * failure set, or else carries only a refusal message. Each test then reads the stored object area
 * rows by id to see which field a row wrote. The last test covers the application service, which
 * sets scores on queried indicator rows and writes them back.
 */
package kd.opmc.epa.business.application.activitymanage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.business.application.service.activitymanage.IndicatorScoreImportApplicationService;
import kd.opmc.epa.business.domain.activitymanage.service.IndicatorScoreImportDomainService;

/** Indicator scores that another system sends for the people of an activity. */
class IndicatorScoreImportTest {

    private final IndicatorScoreImportDomainService imports = IndicatorScoreImportDomainService.getInstance();

    @BeforeEach
    void seed() throws Exception {
        Host.seed("examples/indicator-groups.json");
        Host.user(1L);
    }

    /**
     * Builds one imported row from the three key fields plus a single value field, so the row
     * writes just that field. It is copied into a HashMap because Map.of is immutable.
     */
    private static Map<String, Object> ind(String file, String area, String name, String field, Object value) {
        return new HashMap<>(Map.of("perffilenumber", file, "areaname", area, "indctrname", name, field, value));
    }

    @SafeVarargs
    @SuppressWarnings("unchecked")
    private Map<String, Object> call(String activity, long area, Map<String, Object>... inds) {
        // When present, the data entry of the reply holds success_data and failed_data. A refused
        // call has no data, so the top-level map is returned instead, and the refusal test reads
        // its message key.
        Map<String, Object> result = imports.updateEvalInfo(
                new HashMap<>(Map.of("activitynumber", activity, "arearegid", area, "indicatorList", List.of(inds))));
        return result.get("data") == null ? result : (Map<String, Object>) result.get("data");
    }

    /**
     * Reads the stored row of an entity by id, and throws IndexOutOfBoundsException if no row has
     * that id.
     */
    private static DynamicObject one(String entity, long id) {
        return Host.rows(entity, new QFilter("id", "=", id)).get(0);
    }

    @Test
    @SuppressWarnings("unchecked")
    void writesTheScoresOfKnownIndicatorsAndReportsTheOthers() {
        // Keys are file, area and name joined without a separator, so P-060, KPI and Revenue give
        // P-060KPIRevenue. P-099 lands in failed_data while the other two succeed.
        Map<String, Object> data = call("A-2025", 2L, ind("P-060", "KPI", "Revenue", "evalscore", 58),
                ind("P-061", "KPI", "Revenue", "from", 0L), ind("P-099", "KPI", "Revenue", "evalscore", 1));
        assertEquals(Set.of("P-060KPIRevenue", "P-061KPIRevenue"), data.get("success_data"));
        assertEquals(Set.of("P-099KPIRevenue"), data.get("failed_data"));
        // The score of P-060 is stored both on indicator row 8501 and on the first entry of area
        // instance 850.
        assertEquals("58", one("epa_objgenareaind", 8501L).getString("evalscore"));
        assertEquals("58", one("epa_objgenareains", 850L).getDynamicObjectCollection("entryentity").get(0).getString("evalscore"));
        // P-061 sent from as 0, yet row 8511 still holds 8001, and the row still counts as a
        // success.
        assertEquals(8001L, one("epa_objgenareaind", 8511L).getLong("from"));

        // Area registration 3 writes to epa_objaddsubareaind rows rather than epa_objgenareaind
        // rows. Gift for P-061 fails while Award for P-060 succeeds.
        data = call("A-2025", 3L, ind("P-060", "Bonus", "Award", "evaldesc", "patent"),
                ind("P-061", "Bonus", "Gift", "evalscore", 2));
        assertEquals(Set.of("P-060BonusAward"), data.get("success_data"));
        assertEquals(Set.of("P-061BonusGift"), data.get("failed_data"));
        assertEquals("patent", one("epa_objaddsubareaind", 8601L).getString("evaldesc"));
    }

    @Test
    void aRepeatedRowIsWrittenOnceWithItsLastValue() {
        // Two rows with the same key appear once in the success set, and the later value, 58, is
        // the one stored.
        Map<String, Object> data = call("A-2025", 2L, ind("P-060", "KPI", "Revenue", "evalscore", 57),
                ind("P-060", "KPI", "Revenue", "evalscore", 58));
        assertEquals(Set.of("P-060KPIRevenue"), data.get("success_data"));
        assertEquals("58", one("epa_objgenareaind", 8501L).getString("evalscore"));
    }

    @Test
    void refusesAnUnknownActivityAnotherAreaAndAnEmptyList() {
        // Each refusal returns only a message: the first for an unknown activity number (it quotes
        // the number in brackets), the second for area registration 4, the third for a call with
        // no rows.
        assertEquals("【A-1999】对应的考核活动不存在。", call("A-1999", 2L, ind("P-060", "KPI", "Revenue", "evalscore", 1)).get("message"));
        assertEquals("其他区域暂不支持导入", call("A-2025", 4L, ind("P-060", "KPI", "Revenue", "evalscore", 1)).get("message"));
        assertEquals("指标数据为空。", call("A-2025", 2L).get("message"));
    }

    @Test
    void importedRowsSetTheIndicatorScore() {
        IndicatorScoreImportApplicationService scores = IndicatorScoreImportApplicationService.getInstance();
        // The test relies on the order of the returned rows. The first maps to stored row 8501 and
        // the second to 8511.
        DynamicObject[] rows = scores.queryIndicator(100L, List.of(200L, 201L));
        rows[0].set("iecs", new BigDecimal("57.5"));
        rows[1].set("iecs", new BigDecimal("49"));
        // After processing, the 57.5 set on the first row shows in the ies field of 8501, while
        // the 49 on the second stays in the iecs field of 8511.
        scores.processScoreOfIndicator(rows);
        assertEquals("57.5", one("epa_objgenareaind", 8501L).getString("ies"));
        assertEquals("49", one("epa_objgenareaind", 8511L).getString("iecs"));
        // queryLastActNode gives 1 for activity 102 with 4, and 0 with 1.
        assertEquals(1L, scores.queryLastActNode(102L, 4L));
        assertEquals(0L, scores.queryLastActNode(102L, 1L));
    }
}
