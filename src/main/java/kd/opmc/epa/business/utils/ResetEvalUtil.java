/*
 * Decides which assessment objects may have their evaluation reset, and runs the reset through the
 * activity evaluation object application service. checkEvalCompletedReset returns one reason per
 * blocked object id, so an empty map means every loaded object may be reset. resetEval delegates
 * the reset itself.
 */
package kd.opmc.epa.business.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.pbs.common.utils.EntityMetaDataUtils;

public class ResetEvalUtil {


    private static final ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE
            = ActEvalObjManageApplicationService.getInstance();

    private ResetEvalUtil() {

    }

    /**
     * Checks run in a fixed order, and each object gets at most one message. Archived results
     * block first, then manual entry blocks only for non-interface calls, then interface calls
     * block any finish type other than "10". Example: with isInterface true, ressyncstatus not
     * "20" and evalfinishtype "30", the second branch is skipped and the third adds a message
     * naming the type's display label. With isInterface false and evalfinishtype "20", no message
     * is added.
     */
    public static Map<Long, String> checkEvalCompletedReset(final List<Long> actObjIds, boolean isInterface) {
        final Map<Long, String> resultMap = new HashMap<>(16);
        final DynamicObject[] actObjs = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryByPkValues(actObjIds.toArray());
        for (DynamicObject obj : actObjs) {
            final String ressyncstatus = obj.getString("ressyncstatus");
            final String evalfinishtype = obj.getString("evalfinishtype");
            
            if ("20".equals(ressyncstatus)) {
                //绩效结果已归档时，不可重置
                String message = ResManager.loadKDString("绩效结果已归档，不可重置。", "ResetEvalUtil_0", "opmc-epa-business", obj.getString("person.name"),
                        obj.getString("person.number"));
                resultMap.put(obj.getLong("id"), message);
            } else if ("30".equals(evalfinishtype) && !isInterface) {
                //评估完成方式为手工录入的，不允许重置
                String message = ResManager.loadKDString("该评估对象的绩效评估完成方式为“手工录入”，不可重置。", "ResetEvalUtil_1", "opmc-epa-business");
                resultMap.put(obj.getLong("id"), message);
            } else if (!"10".equals(evalfinishtype) && isInterface) {
                //接口调用时，评估完成方式不为线上评估的，不可退回
                String evalfinishtypeStr = EntityMetaDataUtils.getEntityComboFieldItemName("epa_actevalobj", "evalfinishtype", evalfinishtype);
                String message = ResManager.loadKDString("该评估对象的绩效评估完成方式为“{0}”，不可退回。", "ResetEvalUtil_2", "opmc-epa-business", evalfinishtypeStr);
                resultMap.put(obj.getLong("id"), message);
            }
        }
        return resultMap;
    }

    public static Map<Long, String> resetEval(final List<Long> actObjIds) {
        return ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.resetEval(actObjIds);
    }


}
