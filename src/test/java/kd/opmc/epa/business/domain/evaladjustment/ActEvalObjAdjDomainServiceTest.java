/*
 * Tests the evaluation adjustment service on examples/evaluating-page.json as user 1. Records of
 * flow task, object, score before, adjustment and sum are saved, then written onto the objects as
 * adjusted score, rounded score and level. A replay by import applies only processed tasks and
 * keeps the result within the score range.
 */
package kd.opmc.epa.business.domain.evaladjustment;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.business.domain.evaladjustment.service.ActEvalObjAdjDomainService;

/** The evaluation adjustment page on the seed of examples/evaluating-page.json (object 500 at 80 points, 501 at 70). */
class ActEvalObjAdjDomainServiceTest {

    private final ActEvalObjAdjDomainService service = ActEvalObjAdjDomainService.getInstance();

    @BeforeEach
    void seed() throws Exception {
        Host.seed("examples/evaluating-page.json");
        Host.user(1L);
    }

    /**
     * Builds a row of the given entity holding only its id, used as the value of a basedata field.
     */
    private static DynamicObject ref(String entity, long id) {
        DynamicObject ref = new DynamicObject(DynamicObjectType.of(entity));
        ref.set("id", id);
        return ref;
    }

    private void adjust(long taskId, long objId, String before, String value) {
        DynamicObject row = new DynamicObject(DynamicObjectType.of("epa_objadjrecord"));
        row.set("flowrutask", ref("pbs_flowrutask", taskId));
        row.set("actevalobj", ref("epa_actevalobj", objId));
        row.set("batcs", new BigDecimal(before));
        row.set("atv", new BigDecimal(value));
        // The sum is stored as computed, for example 80 + 3.456 = 83.456 with all three places
        // kept.
        row.set("atcs", new BigDecimal(before).add(new BigDecimal(value)));
        DynamicObjectCollection rows = new DynamicObjectCollection();
        rows.add(row);
        service.saveEvalAdjRecord(rows);
    }

    private static DynamicObject object(long id) {
        return Host.rows("epa_actevalobj", new QFilter("id", "=", id)).get(0);
    }

    @Test
    void adjustedScoresAreWrittenToTheObjects() {
        adjust(901L, 500L, "80", "3.456");
        adjust(904L, 501L, "70", "-2");
        service.updateActEvalObjInfo(List.of(901L, 904L));
        assertEquals(new BigDecimal("83.456"), object(500L).getBigDecimal("atcs"));
        assertEquals(new BigDecimal("83.46"), object(500L).getBigDecimal("sop"), "sop is rounded half up to 2 places");
        // For 501, 70 + (-2) = 68, expected as 68.00; assertEquals on BigDecimal also compares
        // scale, so fsop must carry two places.
        assertEquals(new BigDecimal("68.00"), object(501L).getBigDecimal("fsop"));
        // The second adjustment config of task 901 gives its data scope as the text [-5,5].
        assertEquals("[-5,5]", service.querySumAdjConf(901L).get(1).get("datascope"));
    }

    @Test
    void replayedAdjustmentsStayInTheScoreRangeAndGetTheirLevel() {
        adjust(901L, 500L, "80", "30");
        // Task 901 is not yet processed here, so the replay leaves 80 unchanged.
        service.adjActEvalObjScoreByImportInd(List.of(901L));
        assertEquals(new BigDecimal("80"), object(500L).getBigDecimal("atcs"), "only processed tasks are replayed");

        service.submitTask(List.of(901L));
        service.adjActEvalObjScoreByImportInd(List.of(901L));
        // compareTo ignores scale, so 100 passes at any scale.
        assertEquals(0, new BigDecimal("100").compareTo(object(500L).getBigDecimal("atcs")), "80 + 30 is held at 100");
        // After the replay the object's level reads 1, while the record's batcl keeps the level
        // that went with the score before.
        assertEquals("1", object(500L).getString("atcl"));
        assertEquals("2", Host.rows("epa_objadjrecord").get(0).getString("batcl"), "80 was in band B");
    }
}
