/*
 * Tests the overall evaluation service on examples/evaluating-page.json as user 1. Summary rows
 * are built for each task that getBatchTaskList returns for task 901, then saved and submitted.
 * The field configuration of a task's node is read as lock and must-input flags.
 */
package kd.opmc.epa.business.domain.evaloverall;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.business.domain.evaloverall.service.ActEvalObjOverallDomainService;

/** The overall evaluation page on the seed of examples/evaluating-page.json. */
class ActEvalObjOverallDomainServiceTest {

    private final ActEvalObjOverallDomainService service = ActEvalObjOverallDomainService.getInstance();

    @BeforeEach
    void seed() throws Exception {
        Host.seed("examples/evaluating-page.json");
        Host.user(1L);
    }

    /**
     * The id is an Object, so it takes the values of the task maps as they come.
     */
    private static DynamicObject ref(String entity, Object id) {
        DynamicObject ref = new DynamicObject(DynamicObjectType.of(entity));
        ref.set("id", id);
        return ref;
    }

    private void save(String ose) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        // Each map from getBatchTaskList, called here with a null second argument, gives the
        // taskId and actEvaObjId that one summary row references.
        for (Map<String, Object> task : service.getBatchTaskList(901L, null)) {
            DynamicObject row = new DynamicObject(DynamicObjectType.of("epa_evalsumareains"));
            row.set("flowrutask", ref("pbs_flowrutask", task.get("taskId")));
            row.set("actevalobj", ref("epa_actevalobj", task.get("actEvaObjId")));
            row.set("ose", new BigDecimal(ose));
            rows.add(row);
        }
        service.saveSumRecord(rows);
    }

    @Test
    void savesTheSummariesOfTheBatchAndSubmits() {
        save("85");
        // submitTask maps each task id to whether it was submitted; here both are.
        assertEquals(Map.of(901L, true, 904L, true), service.submitTask(List.of(901L, 904L)));
        List<DynamicObject> records = Host.rows("epa_evalsumareains", new QFilter("flowrutask", "in", List.of(901L, 904L)));
        assertEquals(2, records.size());
        // The second record carries process 801 and year 2026, which the helper never set, so the
        // service fills them in.
        assertEquals(801L, records.get(1).getLong("flowruproc"));
        assertEquals(2026, records.get(1).getInt("assessyear"));
        assertEquals("40", Host.rows("pbs_flowrutask", new QFilter("id", "=", 904L)).get(0).getString("taskstatus"));
        assertEquals(Map.of(901L, false), service.submitTask(List.of(901L)), "a processed task is not submitted again");
    }

    @Test
    void savingAgainUpdatesTheTaskRecord() {
        save("85");
        // A second save for the same task updates its one record instead of adding another, and
        // compareTo accepts 70 at any stored scale.
        save("70");
        List<DynamicObject> records = Host.rows("epa_evalsumareains", new QFilter("flowrutask", "=", 901L));
        assertEquals(1, records.size());
        assertEquals(0, new BigDecimal("70").compareTo(records.get(0).getBigDecimal("ose")));
    }

    @Test
    void fieldsFollowTheNodePermission() {
        // ose may be shown, changed and must be filled; ole shown and changed; eval only shown
        List<Map<String, Object>> fields = service.querySumConf(901L);
        // The three lists line up by field position, and lock is true only for eval.
        assertEquals(List.of("ose", "ole", "eval"), fields.stream().map(f -> f.get("id")).toList());
        assertEquals(List.of(true, false, false), fields.stream().map(f -> f.get("mustinput")).toList());
        assertEquals(List.of(false, false, true), fields.stream().map(f -> f.get("lock")).toList());
        // The same must-input flags come back keyed by field id.
        assertEquals(Map.of("ose", true, "ole", false, "eval", false), service.querySumMustInputMap(901L));
    }
}
