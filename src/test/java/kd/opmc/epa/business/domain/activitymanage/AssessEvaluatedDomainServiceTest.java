/*
 * Tests completing and starting the evaluation of activity evaluation objects, reseeded per test
 * and run as user 1. completeEvaluate moves an evaluating object on or finishes it at the last
 * node, and throws for an object in another stage. startEvaluate returns a ResponseResult whose
 * nested data map counts successes and failures and gives a detail for each failure.
 */
package kd.opmc.epa.business.domain.activitymanage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.business.domain.activitymanage.service.AssessEvaluatedDomainService;
import kd.opmc.epa.common.vo.ResponseResult;

/**
 * Completing and starting the evaluation on the seed of examples/evaluating-page.json: 500 and 501 evaluating at
 * node index 2 (the last of activity 100) and 1, 510 and 511 with their targets formulated.
 */
class AssessEvaluatedDomainServiceTest {

    private final AssessEvaluatedDomainService service = AssessEvaluatedDomainService.getInstance();

    @BeforeEach
    void seed() throws Exception {
        Host.seed("examples/evaluating-page.json");
        Host.user(1L);
    }

    /**
     * Reads the stored row anew, so each call sees what the service last wrote.
     */
    private static DynamicObject object(long id) {
        return Host.rows("epa_actevalobj", new QFilter("id", "=", id)).get(0);
    }

    @Test
    void completingClosesTheRecordAndMovesTheObjectOn() {
        service.completeEvaluate(500L);
        // 500 is at the last node, so it ends with its assessment status set and no node status;
        // 501 is at node 1, so its node status is set while its assessment status reads 20.
        service.completeEvaluate(501L);
        assertEquals("30", object(500L).getString("assessstaus"), "the last node completes the assessment");
        assertNull(object(500L).get("nodestatus"));
        assertEquals("30", object(501L).getString("nodestatus"));
        assertEquals("20", object(501L).getString("assessstaus"));
        assertEquals(List.of(500L, 501L), service.queryEvaluatedObjIdByActivityId(100L));
        // 510 has only its targets formulated, so completion is refused with a KDException
        // carrying the stage message.
        KDException wrong = assertThrows(KDException.class, () -> service.completeEvaluate(510L));
        assertEquals("该评估对象当前绩效业务活动不为：绩效评估-评估中", wrong.getMessage());
    }

    @Test
    void startingMovesFormulatedObjectsIntoEvaluation() {
        // 510 and 511 start, while 500, already in evaluation, is the one failure.
        ResponseResult result = service.startEvaluate(List.of(510L, 511L, 500L), 2);
        Map<?, ?> data = (Map<?, ?>) ((Map<?, ?>) result.getData()).get("data");
        assertEquals(2, data.get("sucesscount"));
        assertEquals(1, data.get("failcount"));
        assertEquals("20", object(511L).getString("nodestatus"));
        // Started objects move to assess node 4 with node status 20 and get one record each at
        // that node, and the batch start row holds an entry for each of the two.
        assertEquals(4L, object(511L).getLong("assessnode.id"));
        assertEquals(2, Host.rows("epa_actobjrecord", new QFilter("actevalobj", "in", List.of(510L, 511L)),
                new QFilter("assessnode", "=", 4L)).size());
        assertEquals(2, Host.rows("pbs_batchstarteval").get(0).getDynamicObjectCollection("entryentity").size());
    }

    @Test
    void objectsWithAStartUnderWayOrNoneAreRefused() {
        service.startEvaluate(List.of(510L), 2);
        // 510 is put back at the formulated node while its batch start is still pending
        DynamicObject back = object(510L);
        // The reset goes straight to the store, bypassing the service, so only the pending batch
        // start can explain the refusal that follows.
        back.set("assessnode", 1L);
        back.set("nodeindex", 1);
        back.set("nodestatus", "30");
        Store.save("epa_actevalobj", back);
        Map<?, ?> data = (Map<?, ?>) ((Map<?, ?>) service.startEvaluate(List.of(510L), 2).getData()).get("data");
        assertEquals(1, data.get("failcount"));
        // The detail text ends in a space, which the equality has to keep.
        assertEquals("绩效评估流程正在启动中，请稍后再试 ", ((List<Map<?, ?>>) data.get("failList")).get(0).get("detail"));
        // An empty list yields a plain message as data instead of the nested map.
        assertEquals("要启动的评估对象ID[evalObjectIds]为必填项", service.startEvaluate(List.of(), 2).getData());
    }

    @Test
    void aFlowRoleWithoutHandlerIsReported() throws Exception {
        // After examples/evaluation-jobs.json is seeded, every object id then in the store is
        // started in one call, and exactly one fails, reporting the dealer name of the role
        // without a handler.
        Host.seed("examples/evaluation-jobs.json");
        List<Long> ids = Host.rows("epa_actevalobj").stream().map(o -> o.getLong("id")).collect(Collectors.toList());
        Map<?, ?> data = (Map<?, ?>) ((Map<?, ?>) service.startEvaluate(ids, 2).getData()).get("data");
        assertEquals(1, data.get("failcount"));
        assertEquals("Wang Fang", ((List<Map<?, ?>>) data.get("failList")).get(0).get("dealername"));
    }
}
