/*
 * Builds string keys of the form activity-nodeType-parameter-field that identify a permission
 * entry for a field, display area or area registration within an assessment node. The public
 * methods differ only in which id fills the last slot, and all route through one of two
 * getCombineKey overloads. These branch on the activity id and hand some activities to helpers
 * that may read flow definition nodes or roles to choose the parameter slot. Each call creates its
 * own StringBuilder and passes it down, so calls share nothing beyond the two service singletons.
 */
package kd.opmc.epa.business.application.service.dynpermission.presetpermission;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.epa.common.enums.per.AllFieldEnum;
import kd.opmc.epa.common.enums.per.NodeParameterEnum;
import kd.opmc.epa.common.enums.per.NodeTypeEnum;
import kd.opmc.epa.common.enums.per.PassessNodeEnum;
import kd.opmc.epa.common.vo.AreaCollBO;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefRoleEntityService;

/**
 * @Description 维护KEY工具类
 */
public class MapKeyUtils {

    /**
     * Fetched once at class load and used only to read the role rows of a flow node when building
     * indicator-development keys.
     */
    private static final FlowDefRoleEntityService FLOW_DEF_ROLE_ENTITY_SERVICE = FlowDefRoleEntityService.getInstance();
    /**
     * Fetched once at class load and used only to read a flow definition node's crossscore flag
     * when building performance-evaluation keys.
     */
    private static final FlowDefNodeEntityService FLOW_DEF_NODE_ENTITY_SERVICE = FlowDefNodeEntityService.getInstance();

    /**
     * Gives the same key as getFieldCombineKey and the four-argument getAreaCombineKey for the
     * same ids; the score content id simply takes the field slot.
     */
    public static String getShowAreaCombineKey(Long activityId, Long nodeTypeId, Long scoreContentId, Long flowNodeId) {
        return getCombineKey(activityId, nodeTypeId, scoreContentId, flowNodeId);
    }

    /**
     * Area-configuration-aware variant, identical to the four-argument form except for a
     * cross-scoring evaluation node, where areaConfId is looked up in areaCollBo's plus collection
     * and may blank the parameter slot; areaCollBo is read only in that case.
     */
    public static String getAreaCombineKey(Long activityId, Long nodeTypeId, Long areaRegId, Long flowNodeId, AreaCollBO areaCollBo, long areaConfId) {
        return getCombineKey(activityId, nodeTypeId, areaRegId, flowNodeId, areaCollBo, areaConfId);
    }


    public static String getAreaCombineKey(Long activityId, Long nodeTypeId, Long areaRegId, Long flowNodeId) {
        return getCombineKey(activityId, nodeTypeId, areaRegId, flowNodeId);
    }

    public static String getFieldCombineKey(Long activityId, Long nodeTypeId, Long fieldId, Long flowNodeId) {
        return getCombineKey(activityId, nodeTypeId, fieldId, flowNodeId);
    }

    /**
     * For result confirmation and completion check, the node type slot is forced to 0 and
     * nodeTypeId and flowNodeId are ignored, so every node type of those activities maps to one
     * key. Unmatched activities, including a null activityId because equals on null is false, use
     * nodeTypeId and the default parameter; for example an unmatched activity 100, node type 200,
     * field 300 and default parameter D give "100-200-D-300".
     */
    private static String getCombineKey(Long activityId, Long nodeTypeId, Long fieldId, Long flowNodeId) {
        StringBuilder stringBuilder = new StringBuilder();
        String returnData = "";
        //目标与评估-结果确认
        if (PassessNodeEnum.RESULT_CONFIRMATION.getValue().equals(activityId)) {
            returnData = stringBuilder
                    .append(activityId)
                    .append("-")
                    .append(0)
                    .append("-")
                    .append(NodeParameterEnum.EMPLOYEE_CONFIRMATION.getValue())
                    .append("-")
                    .append(fieldId)
                    .toString();
        } else if (PassessNodeEnum.COMPLETE_CHECK.getValue().equals(activityId)) { //完成度检查
            returnData = stringBuilder
                    .append(activityId)
                    .append("-")
                    .append(0)
                    .append("-")
                    .append(NodeParameterEnum.FINISH_EVALUATION.getValue())
                    .append("-")
                    .append(fieldId)
                    .toString();
        } else if (PassessNodeEnum.INDICATOR_DEVELOPMENT.getValue().equals(activityId)) { //指标制定
            returnData = getIndicatorDevelopmentKey(activityId, nodeTypeId, fieldId, flowNodeId, stringBuilder);
        } else if (PassessNodeEnum.PERFORMANCE_EVALUATION.getValue().equals(activityId)) { //绩效评估
            returnData = getPerformaceEvaluationKey(activityId, nodeTypeId, fieldId, stringBuilder,flowNodeId);
        } else {
            returnData = stringBuilder
                    .append(activityId)
                    .append("-")
                    .append(nodeTypeId)
                    .append("-")
                    .append(NodeParameterEnum.DEFAULT.getValue())
                    .append("-")
                    .append(fieldId)
                    .toString();
        }
        return returnData;
    }

    /**
     * Mirrors the four-argument overload branch for branch; only the performance evaluation branch
     * differs, forwarding areaCollBo and areaConfId so the cross-score decision can be made per
     * area configuration.
     */
    private static String getCombineKey(Long activityId, Long nodeTypeId, Long fieldId, Long flowNodeId, AreaCollBO areaCollBo, long areaConfId) {
        StringBuilder stringBuilder = new StringBuilder();
        String returnData = "";
        if (PassessNodeEnum.RESULT_CONFIRMATION.getValue().equals(activityId)) {
            returnData = stringBuilder
                    .append(activityId)
                    .append("-")
                    .append(0)
                    .append("-")
                    .append(NodeParameterEnum.EMPLOYEE_CONFIRMATION.getValue())
                    .append("-")
                    .append(fieldId)
                    .toString();
        } else if (PassessNodeEnum.COMPLETE_CHECK.getValue().equals(activityId)) { //完成度检查
            returnData = stringBuilder
                    .append(activityId)
                    .append("-")
                    .append(0)
                    .append("-")
                    .append(NodeParameterEnum.FINISH_EVALUATION.getValue())
                    .append("-")
                    .append(fieldId)
                    .toString();
        } else if (PassessNodeEnum.INDICATOR_DEVELOPMENT.getValue().equals(activityId)) { //指标制定
            returnData = getIndicatorDevelopmentKey(activityId, nodeTypeId, fieldId, flowNodeId, stringBuilder);
        } else if (PassessNodeEnum.PERFORMANCE_EVALUATION.getValue().equals(activityId)) { //绩效评估
            returnData = getPerformanceEvaluationKey(activityId, nodeTypeId, fieldId, stringBuilder, flowNodeId, areaCollBo, areaConfId);
        } else {
            returnData = stringBuilder
                    .append(activityId)
                    .append("-")
                    .append(nodeTypeId)
                    .append("-")
                    .append(NodeParameterEnum.DEFAULT.getValue())
                    .append("-")
                    .append(fieldId)
                    .toString();
        }
        return returnData;
    }

    /**
     * Starts from the default parameter. For an evaluation node the flow definition node is
     * loaded, and a missing node or a crossscore of false keeps the default. For a batch adjust
     * node, the summary score, rank and description field ids are replaced by their adjust
     * counterparts before the key is built, so those summary fields share keys with the adjusted
     * fields. Other node types keep both the default parameter and the given field.
     */
    private static String getPerformanceEvaluationKey(Long activityId, Long nodeTypeId, Long fieldId, StringBuilder stringBuilder, Long flowNodeId, AreaCollBO areaCollBO, long areaConfId) {
        String returnData;
        String nodeParameter = NodeParameterEnum.DEFAULT.getValue();
        if (NodeTypeEnum.EVALUATION.getValue().equals(nodeTypeId)) {
            DynamicObject flowDefNode = FLOW_DEF_NODE_ENTITY_SERVICE.getFlowDefNode(flowNodeId);
            if (flowDefNode != null && flowDefNode.getBoolean("crossscore")) {
                nodeParameter = NodeParameterEnum.CROSS_VALIDATION.getValue();
                // Indexes the plus collection by row id and is rebuilt on every call;
                // Collectors.toMap throws IllegalStateException if two rows share an id.
                Map<Long, DynamicObject> plusMinusIdDynObjMap = Arrays.stream(areaCollBO.getPlusCollection())
                        .collect(Collectors.toMap(plusMinusDynObj -> plusMinusDynObj.getLong("id"), plusMinusDynObj -> plusMinusDynObj));
                DynamicObject plusMinusDynObj = plusMinusIdDynObjMap.get(areaConfId);
                // An area configuration found in the collection with iscrossscore false replaces
                // cross validation with an empty parameter, giving a key such as "100-200--300"
                // with two adjacent dashes. An areaConfId not in the collection keeps cross
                // validation.
                if (plusMinusDynObj != null && plusMinusDynObj.getBoolean("iscrossscore") == false) {
                    nodeParameter = "";
                }
            }
        } else if (NodeTypeEnum.BATCH_ADJUST.getValue().equals(nodeTypeId)) {
            if (AllFieldEnum.SUM_OSE.getValue().equals(fieldId)) {
                fieldId = AllFieldEnum.SUM_ADJUSTSCORE.getValue();
            }
            if (AllFieldEnum.SUM_OLE.getValue().equals(fieldId)) {
                fieldId = AllFieldEnum.SUM_ADJUSTRANK.getValue();
            }
            if (AllFieldEnum.SUM_EVAL.getValue().equals(fieldId)) {
                fieldId = AllFieldEnum.SUM_ADJUSTSDESC.getValue();
            }
        }
        returnData = stringBuilder
                .append(activityId)
                .append("-")
                .append(nodeTypeId)
                .append("-")
                .append(nodeParameter)
                .append("-")
                .append(fieldId)
                .toString();
        return returnData;
    }


    /**
     * Four-argument counterpart of getPerformanceEvaluationKey without the per-area override: a
     * cross-scoring evaluation node always gets the cross validation parameter, and the batch
     * adjust field remapping is the same.
     */
    private static String getPerformaceEvaluationKey(Long activityId, Long nodeTypeId, Long fieldId, StringBuilder stringBuilder, Long flowNodeId) {
        String returnData;
        String nodeParamter = NodeParameterEnum.DEFAULT.getValue();
        if (NodeTypeEnum.EVALUATION.getValue().equals(nodeTypeId)) {
            DynamicObject flowDefNode = FLOW_DEF_NODE_ENTITY_SERVICE.getFlowDefNode(flowNodeId);
            if (flowDefNode != null && flowDefNode.getBoolean("crossscore")) {
                nodeParamter = NodeParameterEnum.CROSS_VALIDATION.getValue();
            }
        } else if (NodeTypeEnum.BATCH_ADJUST.getValue().equals(nodeTypeId)) {
            if (AllFieldEnum.SUM_OSE.getValue().equals(fieldId)) {
                fieldId = AllFieldEnum.SUM_ADJUSTSCORE.getValue();
            }
            if (AllFieldEnum.SUM_OLE.getValue().equals(fieldId)) {
                fieldId = AllFieldEnum.SUM_ADJUSTRANK.getValue();
            }
            if (AllFieldEnum.SUM_EVAL.getValue().equals(fieldId)) {
                fieldId = AllFieldEnum.SUM_ADJUSTSDESC.getValue();
            }
        }
        returnData = stringBuilder
                .append(activityId)
                .append("-")
                .append(nodeTypeId)
                .append("-")
                .append(nodeParamter)
                .append("-")
                .append(fieldId)
                .toString();
        return returnData;
    }

    /**
     * Only the audit-formulate node type consults flow roles, and the first role row of flowNodeId
     * decides. A reviewercanedit of true gives approver-can-edit, while false, a null array or no
     * rows give approver-can-not-edit. Any other node type in this activity uses the default
     * parameter.
     */
    private static String getIndicatorDevelopmentKey(Long activityId, Long nodeTypeId, Long fieldId, Long flowNodeId, StringBuilder stringBuilder) {
        String returnData;
        String nodeParameter = NodeParameterEnum.DEFAULT.getValue();
        if (NodeTypeEnum.AUDIT_FORMULATE.getValue().equals(nodeTypeId)) {
            DynamicObject[] defRoleByDefNodeId = FLOW_DEF_ROLE_ENTITY_SERVICE.getDefRoleByDefNodeId(flowNodeId);
            if (defRoleByDefNodeId != null && defRoleByDefNodeId.length > 0 && defRoleByDefNodeId[0].getBoolean("reviewercanedit")) {
                nodeParameter = NodeParameterEnum.APPROVER_CAN_EDIT.getValue();
            } else {
                nodeParameter = NodeParameterEnum.APPROVER_CAN_NOT_EDIT.getValue();
            }
        }
        returnData = stringBuilder
                .append(activityId)
                .append("-")
                .append(nodeTypeId)
                .append("-")
                .append(nodeParameter)
                .append("-")
                .append(fieldId)
                .toString();
        return returnData;
    }
}
