/*
 * Builds records for the "epa_objsetscorerecord" entity from evaluation-object rows and can save
 * them. Each input row gives one new record. The record copies the row's id, activity, perforg,
 * year, period and finish type, and adds the node, score, level and reason. It is stamped with the
 * current user and one timestamp. The two saveEntityByEval overloads build a whole collection,
 * pass it to the inherited save in one call and return that call's result.
 * generateObjsetScoreRecord builds a single record without saving it, so the caller must persist
 * it. Instances are obtained through ServiceFactory.
 */
package kd.opmc.epa.business.domain.activitymanage.service;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.pbs.business.domain.OpmcEntityService;

/**
 * @description 对象组评分记录领域服务类
 */
public class ObjsetScoreRecordDomainService extends OpmcEntityService {

    /**
     * Single static helper bound to the score record entity, shared by every instance; the save
     * methods use it to create empty records, and getServiceHelper exposes it to the base class.
     */
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_objsetscorerecord");

    /**
     * Gives the inherited OpmcEntityService operations, including save, this entity's helper.
     */
    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * 获取 ObjsetScoreRecordDomainService
     *
     * @return
     */
    public static ObjsetScoreRecordDomainService getInstance() {
        // Lookup is delegated to ServiceFactory by class.
        return ServiceFactory.getService(ObjsetScoreRecordDomainService.class);
    }

    /**
     * 保存对象组评分记录
     *
     * @param evals  考核评价对象
     * @param score  分数
     * @param level  等级
     * @param reason 调整原因
     * @return
     */
    public Object[] saveEntityByEval(DynamicObjectCollection evals,
                                     BigDecimal score, String level, Object reason, Long assessNodeId) {
        // An empty input collection returns an empty array and stores nothing.
        if (CollectionUtils.isEmpty(evals)) {
            return new Object[]{};
        }
        DynamicObjectCollection dyColl = new DynamicObjectCollection();
        // Read once before the loop, so every record in the batch gets the same creator and
        // modifier.
        long userId = UserServiceHelper.getCurrentUserId(); //当前登录人
        // One Date for the whole batch, so the create and modify times are equal on all records
        // saved together.
        Date date = new Date();
        for (DynamicObject eval : evals) {
            // A fresh empty object per evaluation, so each evaluation gets its own new record
            // rather than updating an existing one.
            DynamicObject dy = HELPER.generateEmptyDynamicObject();
            dy.set("actevalobj", eval.getLong("id"));
            // Reads the id of the referenced activity, so the record stores the reference by id;
            // perforg below works the same way.
            dy.set("activity", eval.get("activity.id"));
            dy.set("perforg", eval.get("perforg.id"));
            dy.set("assessyear", eval.getLong("assessyear"));
            dy.set("assessperiod", eval.getString("assessperiod"));
            // The node id is stored as passed and may be null.
            dy.set("assessnode", assessNodeId);
            // A null score means fall back to the evaluation's own value under the MSOAC code, and
            // to zero if that is also null. Example: score null and evaluation value 85.5 gives
            // 85.5; both null gives 0.
            if (null == score) {
                dy.set("score", null == eval.getBigDecimal(AssessScoreAbbrEnum.MSOAC.getCode()) ? BigDecimal.ZERO : eval.getBigDecimal(AssessScoreAbbrEnum.MSOAC.getCode()));
            } else {
                dy.set("score", Objects.isNull(score) ? BigDecimal.ZERO : score);
            }
            // Same fallback for level: an empty level takes the evaluation's MLOAC value, or "" if
            // that is empty too, so the stored level is never null.
            if (HRStringUtils.isEmpty(level)) {
                dy.set("level", HRStringUtils.isEmpty(eval.getString(AssessScoreAbbrEnum.MLOAC.getCode())) ? "" : eval.getString(AssessScoreAbbrEnum.MLOAC.getCode()));
            }else{
                dy.set("level", StringUtils.isEmpty(level) ? "" : level);
            }
            dy.set("changetype", eval.getString("evalfinishtype"));
            // Reason is written only when non-null; otherwise the field keeps whatever value the
            // empty object starts with.
            if (null != reason) {
                dy.set("reason", reason);
            }
            dy.set("modifier", userId);
            dy.set("modifytime", date);
            dy.set("creator", userId);
            dy.set("createtime", date);
            dyColl.add(dy);
        }
        // One save for the whole batch; the return value is whatever the inherited save returns.
        return super.save(dyColl);
    }
    
    /**
     * 保存对象组评分记录
     *
     * @param evals  考核评价对象
     * @param reasonMap  评价id和原因的map
     * @param assessNodeId  考核节点
     * @return
     */
    public Object[] saveEntityByEval(DynamicObjectCollection evals, Map<Long, Object> reasonMap, Long assessNodeId) {
        // An empty input collection returns an empty array without saving.
        if (CollectionUtils.isEmpty(evals)) {
            return new Object[]{};
        }
        DynamicObjectCollection dyColl = new DynamicObjectCollection();
        long userId = UserServiceHelper.getCurrentUserId(); //当前登录人
        Date date = new Date();
        for (DynamicObject eval : evals) {
            DynamicObject dy = HELPER.generateEmptyDynamicObject();
            dy.set("actevalobj", eval.getLong("id"));
            dy.set("activity", eval.get("activity.id"));
            dy.set("perforg", eval.get("perforg.id"));
            dy.set("assessyear", eval.getLong("assessyear"));
            dy.set("assessperiod", eval.getString("assessperiod"));
            dy.set("assessnode", assessNodeId);
            // Score and level always come from the evaluation here, with no caller override: a
            // null score becomes 0 and an empty level becomes "".
            dy.set("score", null == eval.getBigDecimal(AssessScoreAbbrEnum.MSOAC.getCode()) ? BigDecimal.ZERO : eval.getBigDecimal(AssessScoreAbbrEnum.MSOAC.getCode()));
            dy.set("level", HRStringUtils.isEmpty(eval.getString(AssessScoreAbbrEnum.MLOAC.getCode())) ? "" : eval.getString(AssessScoreAbbrEnum.MLOAC.getCode()));
            dy.set("changetype", eval.getString("evalfinishtype"));
            // Reason is looked up by evaluation id, so ids missing from the map leave reason
            // unset. reasonMap must be non-null whenever evals is non-empty, or this line throws.
            Object reason = reasonMap.get(eval.getLong("id"));
            if (null != reason) {
                dy.set("reason", reason);
            }
            dy.set("modifier", userId);
            dy.set("modifytime", date);
            dy.set("creator", userId);
            dy.set("createtime", date);
            dyColl.add(dy);
        }
        return super.save(dyColl);
    }
    
    /**
     * 生成对象组评分记录
     *
     * @param eval  考核评价对象
     * @param score  分数
     * @param level  等级
     * @param reason 调整原因
     * @return
     */
    public DynamicObject generateObjsetScoreRecord(DynamicObject eval, BigDecimal score, String level, Object reason, Long assessNodeId) {
        // The record is only built, not saved; the caller must pass it to a save.
        DynamicObject dy = HELPER.generateEmptyDynamicObject();
        Date date = new Date();
        dy.set("actevalobj", eval.getLong("id"));
        dy.set("activity", eval.get("activity.id"));
        dy.set("perforg", eval.get("perforg.id"));
        dy.set("assessyear", eval.getLong("assessyear"));
        dy.set("assessperiod", eval.getString("assessperiod"));
        dy.set("assessnode", assessNodeId);
        // A null score becomes zero directly. Unlike the batch overload, it does not fall back to
        // the evaluation's own score, and level does not fall back either.
        dy.set("score", Objects.isNull(score) ? BigDecimal.ZERO : score);
        dy.set("level", StringUtils.isEmpty(level) ? "" : level);
        dy.set("changetype", eval.getString("evalfinishtype"));
        // Reason is written even when null.
        dy.set("reason", reason);
        // The user is read on every call, so building many records this way does one lookup per
        // record.
        long userId = UserServiceHelper.getCurrentUserId(); //当前登录人
        dy.set("modifier", userId);
        dy.set("modifytime", date);
        dy.set("creator", userId);
        dy.set("createtime", date);
        return dy;
    }
}
