/*
 * Builds workflow run-process requests for interview objects, checks interview-activity and
 * assessment-activity permissions, and pre-creates process instances in bulk.
 * preCreateProcessInstance drives the main path. Inside one transaction it deletes each object's
 * linked running instance and turns every object into a FlowRuProcBo through buildIntProcBo. It
 * then hands the batch to the batch domain service and returns an object-id to instance-id map.
 * Each permission method checks one permission item on a form entity, shows a localized error on
 * the view when denied, and returns the result so callers can stop. The domain services are
 * singletons shared through static fields.
 */
package kd.opmc.epa.business.utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowDefProcDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcBatchDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;
import kd.opmc.pbs.common.utils.CommonResultBo;
import kd.opmc.pbs.common.utils.OpmcPermissionUtils;

/**
 * 面谈对象工具类
 *
 */
public class InterViewObjUtils {

    private static final Log LOG = LogFactory.getLog(InterViewObjUtils.class);

    private static final FlowDefProcDomainService FLOW_DEF_PROC_DOMAIN_SERVICE = FlowDefProcDomainService.getInstance();

    private static final FlowRuProcDomainService FLOW_RU_PROC_DOMAIN_SERVICE = FlowRuProcDomainService.getInstance();

    private static final FlowRuSecondDomainService FLOW_RUSECOND_DOMAIN_SERVICE = FlowRuSecondDomainService.getInstance();

    private static final FlowRuProcBatchDomainService FLOW_RU_PROC_BATCH_DOMAIN_SERVICE = FlowRuProcBatchDomainService.getInstance();

    private InterViewObjUtils() {

    }

    /**
     * Maps one interview object and its linked interview activity configuration (interact) onto a
     * FlowRuProcBo. The object must carry a non-null interact reference, because its fields are
     * read directly. The handler setting mode comes from the workflow definition referenced by the
     * activity's perfworkflow, looked up with the fixed code "7". The request is always tagged
     * with workflow type "3", and the caller supplies the flow version id.
     */
    public static FlowRuProcBo buildIntProcBo(final DynamicObject interviewObj, final Long flowVid) {
        final DynamicObject person = interviewObj.getDynamicObject("person");
        final long actEvalObjId = interviewObj.getLong("id");
        final DynamicObject interActConf = interviewObj.getDynamicObject("interact");
        final long perfOrgId = interviewObj.getLong("perforg.id");
        final long  adminOrgId = interActConf.getLong("adminorg.id");
        final long activityId = interActConf.getLong("id");
        final long empPosRelId = interviewObj.getLong("empposrel.id");
        final long perfWorkFlowId = interActConf.getLong("perfworkflow.id");

        final String settingmode = FLOW_DEF_PROC_DOMAIN_SERVICE.getHandlerSettingMode(perfWorkFlowId, "7");

        return FlowRuProcBo.builder().flowVid(flowVid).person(person).perfOrgId(perfOrgId).adminOrgId(adminOrgId)
                .actEvalObjId(actEvalObjId).activityId(activityId).empPosRelId(empPosRelId).settingMode(settingmode).workflowType("3").build();
    }

    /**
     * 面谈活动查询权限
     *
     * @param formView 表单视图
     * @return  boolean 是否有权限
     */
    public static boolean checkInterViewQueryPermission(final IFormView formView) {
        // Every check in this class passes the same first argument and differs only in the entity
        // and permission item. A false result also puts an error notification on the view, so
        // callers only need to return on false.
        final boolean isPass = OpmcPermissionUtils.checkPermission("24E05ECYZ6K0",
                "epa_interactconf", "47150e89000000ac");
        if (!isPass) {
            formView.showErrorNotification(ResManager.loadKDString("无“面谈活动”的“查询”权限，请联系管理员。", "InterViewObjUtils_0", "opmc-epa-business"));
        }
        return isPass;
    }

    /**
     * 面谈活动新增权限
     *
     * @param formView 表单视图
     * @return  boolean 是否有权限
     */
    public static boolean checkInterViewAddPermission(final IFormView formView) {
        final boolean isPass = OpmcPermissionUtils.checkPermission("24E05ECYZ6K0",
                "epa_interactconf", "47156aff000000ac");
        if (!isPass) {
            formView.showErrorNotification(ResManager.loadKDString("无“面谈活动”的“新增”权限，请联系管理员。", "InterViewObjUtils_1", "opmc-epa-business"));
        }
        return isPass;
    }

    /**
     * 面谈活动删除权限
     *
     * @param formView 表单视图
     * @return  boolean 是否有权限
     */
    public static boolean checkInterViewDelPermission(final IFormView formView) {
        final boolean isPass = OpmcPermissionUtils.checkPermission("24E05ECYZ6K0",
                "epa_interactconf", "4715e1f1000000ac");
        if (!isPass) {
            formView.showErrorNotification(ResManager.loadKDString("无“面谈活动”的“删除”权限，请联系管理员。", "InterViewObjUtils_2", "opmc-epa-business"));
        }
        return isPass;
    }

    /**
     * 面谈活动-启动权限
     *
     * @param formView 表单视图
     * @return  boolean 是否有权限
     */
    public static boolean checkInterViewStartPermission(final IFormView formView) {
        final boolean isPass = OpmcPermissionUtils.checkPermission("24E05ECYZ6K0",
                "epa_interactconf", "1//K7E3YE3D6");
        if (!isPass) {
            formView.showErrorNotification(ResManager.loadKDString("无“面谈活动”的“启动”权限，请联系管理员。", "InterViewObjUtils_3", "opmc-epa-business"));
        }
        return isPass;
    }

    /**
     * 面谈活动-结束权限
     *
     * @param formView 表单视图
     * @return  boolean 是否有权限
     */
    public static boolean checkInterViewEndPermission(final IFormView formView) {
        final boolean isPass = OpmcPermissionUtils.checkPermission("24E05ECYZ6K0",
                "epa_interactconf", "0=KX5+R7YT2N");
        if (!isPass) {
            formView.showErrorNotification(ResManager.loadKDString("无“面谈活动”的“结束”权限，请联系管理员。", "InterViewObjUtils_4", "opmc-epa-business"));
        }
        return isPass;
    }

    /**
     * 考核活动查询权限
     *
     * @param formView 表单视图
     * @return  boolean 是否有权限
     */
    public static boolean checkActivityQueryPermission(final IFormView formView) {
        // Unlike the other checks, this one targets the epa_activity entity instead of
        // epa_interactconf.
        final boolean isPass = OpmcPermissionUtils.checkPermission("24E05ECYZ6K0",
                "epa_activity", "47150e89000000ac");
        if (!isPass) {
            formView.showErrorNotification(ResManager.loadKDString("无“考核活动”的“查询”权限，请联系管理员。", "InterViewObjUtils_5", "opmc-epa-business"));
        }
        return isPass;
    }

    /**
     * 执行过程管理-权限
     *
     * @param formView 表单视图
     * @return  boolean 是否有权限
     */
    public static boolean checkInterViewProcessPermission(final IFormView formView) {
        final boolean isPass = OpmcPermissionUtils.checkPermission("24E05ECYZ6K0",
                "epa_interactconf", "37LTQSOQE94P");
        if (!isPass) {
            formView.showErrorNotification(ResManager.loadKDString("无“面谈活动”的“执行过程管理”权限，请联系管理员。", "InterViewObjUtils_6", "opmc-epa-business"));
        }
        return isPass;
    }

    /**
     * Returns an empty map at once for a null or empty array. The map is also empty when deletion
     * reports failure, and it holds only entries put so far when any step throws. TX.required()
     * provides the transaction that all steps share, and the batch call uses the NoTx variant so
     * it runs inside it. Only objects for which the batch result has a non-null instance id appear
     * in the map, so a missing key means no instance was recorded for that object.
     */
    public static Map<Long, Long> preCreateProcessInstance(final DynamicObject[] evalObjs, final Long flowVid) {
        final Map<Long, Long> objRefProInstMap = new HashMap<>(16);
        if (Objects.isNull(evalObjs) || evalObjs.length <= 0) {
            return objRefProInstMap;
        }
        final TXHandle txhandle = TX.required();
        try {
            // step 1. 删除所有的运行中的关联流程实例数据
            final List<Long> processIdList = Arrays.stream(evalObjs).map(object -> object.getLong("interflowins.id")).collect(Collectors.toList());
            boolean deleteFlag = FLOW_RUSECOND_DOMAIN_SERVICE.deleteRunProc(processIdList);
            if (!deleteFlag) {
                return objRefProInstMap;
            }
            final List<FlowRuProcBo> ret = new LinkedList<>();
            for (DynamicObject evalObj : evalObjs) {
                FlowRuProcBo flowRuProcBo = InterViewObjUtils.buildIntProcBo(evalObj, flowVid);
                ret.add(flowRuProcBo);
            }
            CommonResultBo resultBo = FlowRuProcBatchDomainService.getInstance().preCreateProcessInstanceNoTx(ret, null);
            Map<Long, Long> actevaobjProcMap = resultBo.getResultMap();
            //绩效对象id  实例流程id
            for (DynamicObject evalObj : evalObjs) {
                Long actEvaObjId = evalObj.getLong("id");
                // Example: with objects 101 and 102 and a result map {101=9001}, the returned map
                // is {101=9001}. Object 102 is left out, and a null result map leaves every object
                // out.
                if (null != actevaobjProcMap && null != actevaobjProcMap.get(actEvaObjId)) {
                    Long ruProcId = actevaobjProcMap.get(actEvaObjId);
                    objRefProInstMap.put(actEvaObjId, ruProcId);
                }
            }
            return objRefProInstMap;
        } catch (Exception exc) {
            LOG.error("preCreateProcessInstance fail:" + evalObjs.toString(), exc);
            // Marks the shared transaction for rollback so the deletion from step 1 is undone
            // together with any partial creation.
            txhandle.markRollback();
            return objRefProInstMap;
        } finally {
            // The handle is closed on every path, including the early returns, to end the
            // transaction scope opened by TX.required().
            txhandle.close();
        }
    }

}
