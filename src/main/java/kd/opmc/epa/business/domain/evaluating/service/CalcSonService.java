/*
 * Computes one SON value per indicator for a node instance and saves it as that node's result.
 * calcSON first picks the record and node-result entity services by area type. It then loads the
 * node's evaluation records and groups them by indicator and then by flow role. For each role it
 * averages the SOE values and weights the average by that role's weight on the node, then sums the
 * weighted values. The node-result service builds one result per indicator from that indicator's
 * first record and saves them all against the node in one call.
 */
package kd.opmc.epa.business.domain.evaluating.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.evaluating.entityservice.AbstractEvalRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.AbstractNodeResEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjAddSubEvalRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjAddSubNodeResEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjGenEvalRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjGenNodeResEntityService;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.pbs.business.domain.workflow.service.FlowRunSupDomainService;

/**
 * 计算指标SON服务类
 *
 * 流程节点结束后，计算节点各指标SON <br/>
 *
 */
public class CalcSonService {

    /**
     * These entity services are resolved once at class load and shared by every call. The Gen pair
     * serves the normal indicator area and the AddSub pair serves all other area types.
     */
    private static final ObjGenEvalRecordEntityService GEN_EVAL_RECORD_ENTITY_SERVICE = ObjGenEvalRecordEntityService.getInstance();

    private static final ObjGenNodeResEntityService GEN_NODE_RES_ENTITY_SERVICE = ObjGenNodeResEntityService.getInstance();

    private static final ObjAddSubEvalRecordEntityService ADD_SUB_EVAL_RECORD_ENTITY_SERVICE = ObjAddSubEvalRecordEntityService.getInstance();

    private static final ObjAddSubNodeResEntityService ADD_SUB_NODE_RES_ENTITY_SERVICE = ObjAddSubNodeResEntityService.getInstance();

    private static final FlowRunSupDomainService FLOW_RUN_SUP_DOMAIN_SERVICE = FlowRunSupDomainService.getInstance();

    public static CalcSonService getInstance() {
        return ServiceFactory.getService(CalcSonService.class);
    }

    /**
     * areaTypeId decides which area's records are processed. Each record is expected to carry
     * indicator, flowrurole and SOE values.
     */
    public void calcSON(Long ruNodeId, Long areaTypeId) {
        AbstractEvalRecordEntityService evalRecordEntityService;
        AbstractNodeResEntityService nodeResEntityService;

        // Only NORM_INDCTR_AREA_PK selects the Gen services. Any other id, including
        // PLUS_MINUS_AREA_PK, falls through to the AddSub services.
        if (AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaTypeId)) {
            evalRecordEntityService = GEN_EVAL_RECORD_ENTITY_SERVICE;
            nodeResEntityService = GEN_NODE_RES_ENTITY_SERVICE;
        } else {
            evalRecordEntityService = ADD_SUB_EVAL_RECORD_ENTITY_SERVICE;
            nodeResEntityService = ADD_SUB_NODE_RES_ENTITY_SERVICE;
        }

        // 按节点ID查询所有考核记录
        DynamicObject[] records = evalRecordEntityService.queryRecordsByRuNodeId(ruNodeId);

        // With no records the method returns early, so saveNodeRes is not called for this area.
        if (records.length <= 0) {
            return;
        }


        // 按节点ID查询所有考核记录 => 按指标 => 按流程角色 进行汇总
        // {{指标ID: {流程角色ID: 考核记录集合}}}
        Map<Long, Map<Long, List<DynamicObject>>> calcMap = new HashMap<>(16);
        // Holds the first record met for each indicator. This record is the template passed to
        // generateNodeRes.
        Map<Long, DynamicObject> indicatorRecordMap = new HashMap<>(16);

        for (DynamicObject record : records) {
            Long indicatorId = record.getLong("indicator");
            Long ruRoleId = record.getLong("flowrurole");

            Map<Long, List<DynamicObject>> ruRoleRecordMap;

            // A new indicator gets its role map and its template record at the same time, so
            // calcMap and indicatorRecordMap always have the same keys.
            if (calcMap.containsKey(indicatorId)) {
                ruRoleRecordMap = calcMap.get(indicatorId);
            } else {
                ruRoleRecordMap = new HashMap<>(16);
                calcMap.put(indicatorId, ruRoleRecordMap);
                indicatorRecordMap.put(indicatorId, record);
            }

            List<DynamicObject> ruRoleRecordList;

            if (ruRoleRecordMap.containsKey(ruRoleId)) {
                ruRoleRecordList = ruRoleRecordMap.get(ruRoleId);
            } else {
                ruRoleRecordList = new ArrayList<>();
                ruRoleRecordMap.put(ruRoleId, ruRoleRecordList);
            }

            // Records with the same indicator and role collect in input order. Duplicates are
            // kept, and each one counts toward that role's average.
            ruRoleRecordList.add(record);
        }

        // 查询节点完成情况中的角色权重
        Map<Long, BigDecimal> roleWeightMap = FLOW_RUN_SUP_DOMAIN_SERVICE.queryRoleWeightByNodeId(ruNodeId);

        // 按指标 => 按角色计算得分汇总 => 计算节点SON
        List<DynamicObject> indNodeResList = new ArrayList<>(calcMap.size());

        // Each indicator in calcMap yields exactly one node result, even when its SON stays zero.
        for (Map.Entry<Long, Map<Long, List<DynamicObject>>> calcMapEntry : calcMap.entrySet()) {
            // {流程角色ID: 考核记录集合}
            BigDecimal son = BigDecimal.ZERO;

            for (Map.Entry<Long, List<DynamicObject>> roleRecordEntry : calcMapEntry.getValue().entrySet()) {
                // 循环每个角色，取出该指标的SOE求和后除以人数得到平均SOE，乘权重、除100得到加权后SOR
                BigDecimal roleScoreSum = BigDecimal.ZERO;

                for (DynamicObject record : roleRecordEntry.getValue()) {
                    roleScoreSum = roleScoreSum.add(record.getBigDecimal(AssessScoreAbbrEnum.SOE.getCode()));
                }

                // Both divisions round to 6 decimals with rounding mode 4 (half up), so the
                // average is rounded before it is weighted. The weight is looked up by the flow
                // role id. Example: one role with SOE 80, 90 and 100 gives 270 / 3 = 90.000000,
                // and weight 40 turns this into 3600 / 100 = 36.000000.
                BigDecimal sor = roleScoreSum.divide(new BigDecimal(roleRecordEntry.getValue().size()),
                        6, 4).multiply(
                        roleWeightMap.get(roleRecordEntry.getKey())).divide(new BigDecimal(100),
                        6, 4);

                // Weighted role values are added directly, so SON is on the same scale as the
                // averages only when the node's role weights total 100. Continuing the example, a
                // second role averaging 75 at weight 60 adds 45, giving an SON of 81.
                son = son.add(sor);
            }

            // generateNodeRes combines the indicator's template record with its summed SON.
            // saveNodeRes later receives all these results together with ruNodeId.
            indNodeResList.add(nodeResEntityService.generateNodeRes(indicatorRecordMap.get(calcMapEntry.getKey()),
                    son));
        }

        // 写入计算结果，节点完成情况
        nodeResEntityService.saveNodeRes(indNodeResList.toArray(new DynamicObject[0]), ruNodeId);
    }
}
