/*
 * Tests AssessActivityAggregationInterfaceService.evalObjResetAndRollBack on the activity-life
 * seed. Each request wraps an EvalBatchBackDto that names an object, activity 100 and a run node.
 * The result reports total, success and failure counts and lists of per-object outcomes. Business
 * type 4 rolls objects back to evaluation, and 8 takes them out of result confirmation. The tests
 * also check how the confirm-back domain service and checkEvalCompletedReset see the objects
 * afterwards.
 */
package kd.opmc.epa.business.application.activity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.business.application.service.activity.AssessActivityAggregationInterfaceService;
import kd.opmc.epa.business.domain.evalback.entity.EvalBatchBackDto;
import kd.opmc.epa.business.domain.evalback.entity.EvalBatchBackResult;
import kd.opmc.epa.business.domain.evalback.entity.EvalObjResetAndRollBackReqVO;
import kd.opmc.epa.business.domain.evalback.service.ActEvalObjConfirmBackDomainService;

class AssessActivityAggregationInterfaceServiceTest {

    @BeforeEach
    void seed() throws Exception {
        Host.seed("examples/activity-life.json");
        Host.user(1L);
    }

    /**
     * Builds a request of business type 4; a caller can switch it to 8 before sending.
     */
    private static EvalObjResetAndRollBackReqVO backToEvaluation(long objId, long ruNodeId) {
        EvalBatchBackDto dto = new EvalBatchBackDto();
        dto.setEvalObjId(objId);
        dto.setActivityId(100L);
        dto.setRuNodeId(ruNodeId);
        EvalObjResetAndRollBackReqVO vo = new EvalObjResetAndRollBackReqVO();
        vo.setBusinessType(4L);
        vo.setEvalBatchBackDto(dto);
        return vo;
    }

    @Test
    void objectsAreRolledBackToEvaluationAndRefusedOnesAreLeftAlone() {
        // One batch holds four requests on two run nodes, so successes and refusals are processed
        // together.
        EvalBatchBackResult result = new AssessActivityAggregationInterfaceService().evalObjResetAndRollBack(List.of(
                backToEvaluation(230L, 6011L), backToEvaluation(231L, 6021L), backToEvaluation(232L, 6021L),
                backToEvaluation(233L, 6011L)));
        // 4 requests give 2 successes and 2 failures.
        assertEquals("4 2 2", result.getTotalCount() + " " + result.getSuccessCount() + " " + result.getFailureCount());
        // The ids are sorted before joining because the order of the success list is not asserted.
        assertEquals("230 231", result.getSucessBackInfoList().stream().map(r -> String.valueOf(r.getEvalObjId()))
                .sorted().collect(Collectors.joining(" ")));
        // 230 left result confirmation, then both went back to the evaluation node of their process
        assertEquals("4 4", Host.rows("epa_actevalobj", new QFilter("id", "in", List.of(230L, 231L))).stream()
                .map(o -> String.valueOf(o.getLong("assessnode.id"))).collect(Collectors.joining(" ")));
        // Process run 5001 now points at node 6011, the run node named in the requests for 230 and
        // 233.
        assertEquals(6011L, Host.rows("pbs_flowruproc", new QFilter("id", "=", 5001L)).get(0).getLong("currentnode.id"));
        // 233 is archived: refused at reset and not rolled back afterwards
        assertEquals("30", Host.rows("epa_actevalobj", new QFilter("id", "=", 233L)).get(0).getString("assessstaus"));
        // After the rollback, checkEvalCompletedReset with the flag true returns two entries for
        // these three ids.
        assertEquals(2, AssessActivityAggregationInterfaceService.checkEvalCompletedReset(List.of(231L, 232L, 233L), true)
                .size());
    }

    @Test
    void aConfirmationRollbackMovesTheObjectBackFromResultConfirmation() {
        EvalObjResetAndRollBackReqVO confirmBack = backToEvaluation(230L, 6011L);
        // Business type 8 makes the same DTO a confirmation rollback instead of a rollback to
        // evaluation.
        confirmBack.setBusinessType(8L);
        EvalBatchBackResult result = new AssessActivityAggregationInterfaceService()
                .evalObjResetAndRollBack(List.of(confirmBack));
        assertEquals("1 1 0", result.getTotalCount() + " " + result.getSuccessCount() + " " + result.getFailureCount());
        // Object 230 ends on node 4, the same node that the type 4 rollback reaches.
        assertEquals(4L, Host.rows("epa_actevalobj", new QFilter("id", "=", 230L)).get(0).getLong("assessnode.id"));
        // now out of result confirmation, the confirm-back service refuses it
        EvalBatchBackResult again = ActEvalObjConfirmBackDomainService.getInstance()
                .validate(List.of(confirmBack.getEvalBatchBackDto()));
        // Validating the same DTO again fails, because the object is no longer in result
        // confirmation. The reason is carried on the first failure entry.
        assertEquals("当前评估记录的绩效业务活动不是结果确认。", again.getFailureBackInfoList().get(0).getDealReason());
    }
}
