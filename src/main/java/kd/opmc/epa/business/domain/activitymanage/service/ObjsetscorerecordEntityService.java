/*
 * Saves score records to the same "epa_objsetscorerecord" entity. For each evaluation-object row
 * it builds one record that copies the row's identifying fields and applies one given score, level
 * and reason to all records. The batch is then passed to the inherited save in one call. No
 * assessment node is set, and there is no fallback to the evaluation's own score or level.
 */
package kd.opmc.epa.business.domain.activitymanage.service;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;

/**
 * @description 对象组评分记录领域服务类
 */
public class ObjsetscorerecordEntityService extends OpmcEntityService {

    /**
     * Static helper shared by all instances; used to create empty records and returned to the base
     * class.
     */
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_objsetscorerecord");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * 获取 ObjsetscorerecordEntityService
     *
     * @return
     */
    public static ObjsetscorerecordEntityService getInstance() {
        return ServiceFactory.getService(ObjsetscorerecordEntityService.class);
    }

    /**
     * Every record in the batch gets the same score, level and reason: a null score becomes 0 and
     * an empty level becomes "". Example: three evaluations, score 90 and level null give three
     * records with score 90 and level "".
     */
    public Object[] saveEntityByEval(DynamicObjectCollection evals,
                                     BigDecimal score, String level, Object reason) {
        // An empty input collection returns an empty array and stores nothing.
        if (CollectionUtils.isEmpty(evals)) {
            return new Object[]{};
        }
        DynamicObjectCollection dyColl = new DynamicObjectCollection();
        // User and time are read once, so all records in one call share creator, modifier and
        // timestamps.
        long userId = UserServiceHelper.getCurrentUserId(); //当前登录人
        Date date = new Date();
        for (DynamicObject eval : evals) {
            DynamicObject dy = HELPER.generateEmptyDynamicObject();
            dy.set("actevalobj", eval.getLong("id"));
            dy.set("activity", eval.get("activity.id"));
            dy.set("perforg", eval.get("perforg.id"));
            dy.set("assessyear", eval.getLong("assessyear"));
            dy.set("assessperiod", eval.getString("assessperiod"));
            dy.set("score", Objects.isNull(score) ? BigDecimal.ZERO : score);
            dy.set("level", StringUtils.isEmpty(level) ? "" : level);
            dy.set("changetype", eval.getString("evalfinishtype"));
            // Reason is written even when null, so it overwrites the field's initial value.
            dy.set("reason", reason);
            dy.set("modifier", userId);
            dy.set("modifytime", date);
            dy.set("creator", userId);
            dy.set("createtime", date);
            dyColl.add(dy);
        }

        // One save for the whole batch.
        return super.save(dyColl);
    }
}
