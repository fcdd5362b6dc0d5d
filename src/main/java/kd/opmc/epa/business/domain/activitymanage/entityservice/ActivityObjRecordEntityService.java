/*
 * Reads and deletes activity records of epa_actobjrecord, each record tying an evaluation object
 * (actevalobj) to an assessment node, a node status and an activity. Each query builds ORM filters
 * from caller ids or from AssessNodeStatusEnum node id and status pairs. It runs them through
 * query helpers inherited from OpmcEntityService, which work on the helper returned by
 * getServiceHelper. Results come back as raw arrays, as flat id lists, or as maps grouped by
 * actevalobj. Lookups that need a record to exist throw a KDException with a localized message
 * instead of returning null or an empty array.
 */
package kd.opmc.epa.business.domain.activitymanage.entityservice;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.OpmcEntityService;

/**
 * Inherits query, queryOne, queryOriginalArray and deleteByFilter, all of which act on the entity
 * bound by HELPER.
 */
public class ActivityObjRecordEntityService extends OpmcEntityService {

    /**
     * A single static helper bound to epa_actobjrecord; getServiceHelper hands it to the inherited
     * methods, so every method here reads or deletes only that entity.
     */
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper(
            "epa_actobjrecord");

    /**
     * Callers receive the instance that ServiceFactory supplies for this class.
     */
    public static ActivityObjRecordEntityService getInstance() {
        return ServiceFactory.getService(ActivityObjRecordEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * Finds the record of one evaluation object that is in the evaluating node with the evaluating
     * status, loading end time, status and last-modified fields.
     */
    public DynamicObject queryEvalRecord(Long evalObjId) {
        String selectPro = "endtime, nodestatus, modifier, modifytime";
        QFilter evalObjIdFilter = new QFilter("actevalobj", "=", evalObjId)
                .and("assessnode", "=", AssessNodeStatusEnum.EVALUATING.getNodeId())
                .and("nodestatus", "=", AssessNodeStatusEnum.EVALUATING.getStatus());
        // queryOne yields a single record; a miss is turned into an error below, so callers never
        // get null back.
        DynamicObject activityRecord = queryOne(selectPro, evalObjIdFilter);
        if (ObjectUtils.isEmpty(activityRecord)) {
            throw new KDException(new ErrorCode("completeEvaluate",
                    ResManager.loadKDString("活动记录表中不存在：绩效评估-评估中的活动记录",
                            "ActivityObjRecordEntityService_0", "opmc-epa-business",
                            new Object[0])));
        }

        return activityRecord;
    }

    /**
     * 查询活动记录
     *
     * @param actObjIds
     * @return
     */
    public DynamicObject[] queryActRecordByObjIds(List<Long> actObjIds) {
        // There is no node or status condition, so every record of the given objects is returned
        // across all stages.
        String selectProperties = "actevalobj, assessnode, nodestatus, nodeindex, endtime, activity, createtime, starttype";
        return this.query(selectProperties, new QFilter[]{
                new QFilter("actevalobj", "in", actObjIds)});
    }

    /**
     * 查询对应阶段的活动记录
     *
     * @param actObjIds 活动对象id列表
     * @param nodeId    阶段id
     * @return 活动记录集
     */
    public DynamicObject[] queryActRecordByObjIdsAndNodeId(List<Long> actObjIds, Long nodeId) {
        String selectProperties = "actevalobj, assessnode, nodestatus, nodeindex, endtime, activity, createtime, starttype";
        QFilter objFilter = new QFilter("actevalobj", "in", actObjIds);
        // nodeId is a single value used with the in operator; both filters in the array are
        // applied, so only records that match the object list and this node come back.
        QFilter nodeFilter = new QFilter("assessnode", "in", nodeId);
        return this.query(selectProperties, new QFilter[]{objFilter, nodeFilter});
    }

    /**
     * 查询活动记录
     *
     * @param actObjIds
     * @return
     */
    public Map<Long, List<DynamicObject>> queryActRecordByActObjIds(List<Long> actObjIds) {
        String selectProperties = "actevalobj, assessnode, nodestatus, nodeindex, endtime, activity, createtime, starttype";
        DynamicObject[] actRecords = this.query(selectProperties, new QFilter[]{
                new QFilter("actevalobj", "in", actObjIds)});
        // Groups the flat result by evaluation object id, e.g. records r1, r2, r3 for objects 7, 7
        // and 9 give {7=[r1, r2], 9=[r3]}; an object with no records gets no key, so callers must
        // handle a missing entry rather than an empty list.
        return Arrays.stream(actRecords).collect(Collectors.groupingBy(
                actRecord -> actRecord.getLong("actevalobj")));
    }

    public Map<Long, List<DynamicObject>> queryRecordByActObjsAndActId(List<Long> actObjIds, Long activityId) {
        String selectProperties = "actevalobj, assessnode, nodestatus, nodeindex, endtime, activity, createtime, starttype,modifier,modifytime";
        // Adds the activity and the evaluating node and status to the object list, and also
        // selects modifier and modifytime, which the other grouped query leaves out.
        QFilter evalObjIdFilter = new QFilter("actevalobj", "in", actObjIds)
                .and("activity", "=", activityId)
                .and("assessnode", "=", AssessNodeStatusEnum.EVALUATING.getNodeId())
                .and("nodestatus", "=", AssessNodeStatusEnum.EVALUATING.getStatus());
        DynamicObject[] actRecords = this.query(selectProperties, new QFilter[]{evalObjIdFilter});
        return Arrays.stream(actRecords).collect(Collectors.groupingBy(
                actRecord -> actRecord.getLong("actevalobj")));
    }

    /**
     * 查询已经完成评估的活动对象
     *
     * @param activityId
     * @return
     */
    public List<Long> queryEvaluatedObjIdByActivityId(Long activityId) {
        String selectProperties = "actevalobj";
        // One id is returned per matching evaluated record with no distinct step, so an object
        // with two such records appears twice.
        QFilter evalObjIdFilter = new QFilter("activity", "=", activityId)
                .and("assessnode", "=", AssessNodeStatusEnum.EVALUATED.getNodeId())
                .and("nodestatus", "=", AssessNodeStatusEnum.EVALUATED.getStatus());
        DynamicObject[] actRecords = this.query(selectProperties, new QFilter[]{evalObjIdFilter});
        return Arrays.stream(actRecords).map(item -> item.getLong("actevalobj"))
                .collect(Collectors.toList());
    }

    /**
     * @param evalObjId 活动对象 ID
     * @return 活动记录表最新一条，即 createTime 最大
     */
    public DynamicObject queryLastestRecord(String selectProperties, Long evalObjId, AssessNodeStatusEnum assessNodeStatusEnum) {
        // Node and status both come from the enum argument, so the same lookup serves any stage;
        // the caller decides which fields to load through selectProperties.
        QFilter evalObjIdFilter = new QFilter("actevalobj", "=", evalObjId)
                .and("assessnode", "=", assessNodeStatusEnum.getNodeId())
                .and("nodestatus", "=", assessNodeStatusEnum.getStatus());
        // Sorting by createtime descending puts the newest record first, which is why element 0 is
        // returned below.
        DynamicObject[] activityRecord = query(selectProperties, new QFilter[]{evalObjIdFilter},
                "createtime desc");
        // An empty result becomes a KDException, so the index access below never runs on an empty
        // array.
        if (ObjectUtils.isEmpty(activityRecord)) {
            throw new KDException(new ErrorCode("not found tobeconfirm user",
                    ResManager.loadKDString("活动记录表中不存在：结果确认-确认中的活动记录",
                            "ActivityObjRecordEntityService_1", "opmc-epa-business",
                            new Object[0])));
        }
        return activityRecord[0];
    }

    /**
     * 根据活动对象 ID 和阶段 ID 获取按创建时间升序排列的活动记录
     *
     * @param evalObjId 活动对象id
     * @param nodeId
     * @return
     */
    public DynamicObject[] queryRecordsByEvalIdAndNodeId(Long evalObjId, Long nodeId) {
        QFilter evalObjIdFilter = new QFilter("actevalobj", "=", evalObjId)
                .and("assessnode", "=", nodeId);
        // Loads ose, ole, status, index, end time and description for every record of one object
        // in one node, oldest first because of the ascending createtime sort.
        DynamicObject[] activityRecords = query("ose,ole,nodestatus,nodeindex,endtime,description", new QFilter[]{evalObjIdFilter}, "createtime");
        if (ObjectUtils.isEmpty(activityRecords)) {
            throw new KDException(new ErrorCode("not found confirm record",
                    ResManager.loadKDString("活动记录表中不存在：结果确认确认记录",
                            "ActivityObjRecordEntityService_2", "opmc-epa-business",
                            new Object[0])));
        }
        return activityRecords;
    }

    /**
     * 获取对应阶段状态的人员对象列表
     *
     * @param activityId
     * @param assessNodeStatusEnum
     * @return
     */
    public List<Long> queryEvalObjIdByActivityIdAndNode(Long activityId, AssessNodeStatusEnum assessNodeStatusEnum) {
        String selectProperties = "actevalobj";
        // Generic form of the per-stage id lookups: node and status come from the enum, and
        // duplicates are kept as in the other id lists.
        QFilter evalObjIdFilter = new QFilter("activity", "=", activityId)
                .and("assessnode", "=", assessNodeStatusEnum.getNodeId())
                .and("nodestatus", "=", assessNodeStatusEnum.getStatus());
        DynamicObject[] actRecords = this.query(selectProperties, new QFilter[]{evalObjIdFilter});
        return Arrays.stream(actRecords).map(item -> item.getLong("actevalobj"))
                .collect(Collectors.toList());
    }

    /**
     * 查询已经完成目标制定的活动对象id
     *
     * @param activityId
     * @return
     */
    public List<Long> queryFormulatedObjIdByActivityId(Long activityId) {
        String selectProperties = "actevalobj";
        QFilter evalObjIdFilter = new QFilter("activity", "=", activityId)
                .and("assessnode", "=", AssessNodeStatusEnum.TARGET_FORMULATED.getNodeId())
                .and("nodestatus", "=", AssessNodeStatusEnum.TARGET_FORMULATED.getStatus());
        // Uses the inherited queryOriginalArray with the same select string and filter array shape
        // that query takes.
        DynamicObject[] actRecords = this.queryOriginalArray(selectProperties, new QFilter[]{evalObjIdFilter});
        return Arrays.stream(actRecords).map(item -> item.getLong("actevalobj"))
                .collect(Collectors.toList());
    }

    /**
     * 查看出绩效总结的活动对象id
     * @param activityId
     * @return
     */
    public List<Long> queryPerfSummaryedObjIdByActivityId(Long activityId) {
        String selectProperties = "actevalobj";
        QFilter evalObjIdFilter = new QFilter("activity", "=", activityId)
                .and("assessnode", "=", AssessNodeStatusEnum.MPED.getNodeId())
                .and("nodestatus", "=", AssessNodeStatusEnum.MPED.getStatus());
        // Selects records in the MPED node with the MPED status for the activity, following the
        // same flow as the target-formulated lookup above.
        DynamicObject[] actRecords = this.queryOriginalArray(selectProperties, new QFilter[]{evalObjIdFilter});
        return Arrays.stream(actRecords).map(item -> item.getLong("actevalobj"))
                .collect(Collectors.toList());
    }

    /**
     * 根据活动对象id和阶段节点删除活动记录
     *
     * @param evalObjIds
     * @return
     */
    public int deleteRecordByEvalObjIdsAndNodeId(List<Long> evalObjIds, Long nodeId) {
        // 构造wheres条件
        QFilter evalObjIdFilter = new QFilter("assessnode", "=", nodeId)
                .and("actevalobj", "in", evalObjIds);
        // Removes every record of the listed objects in the given node, whatever their status or
        // activity, and returns the count that deleteByFilter reports.
        return this.deleteByFilter(new QFilter[]{evalObjIdFilter});
    }

    public List<Long> queryEvaluatedObj(Long activityId) {
        // Only the evaluating node is checked, with no status condition, so records in that node
        // with any status count, one id per record.
        QFilter evalObjIdFilter = new QFilter("activity", "=", activityId)
                .and("assessnode", "=", AssessNodeStatusEnum.EVALUATING.getNodeId());
        DynamicObject[] actRecords = this.queryOriginalArray("actevalobj", new QFilter[]{evalObjIdFilter});
        return Arrays.stream(actRecords).map(item -> item.getLong("actevalobj"))
                .collect(Collectors.toList());
    }

    /**
     * 查询已经制定结果的统一下发活动评估对象id
     * @return 统一下发活动评估对象id
     */
    public List<Long> queryUnifiedDistEvalObj() {
        String selectProperties = "actevalobj";
        // Matches target-formulated node and status where nodeindex equals the TARGET_FORMULATING
        // node id; there is no activity condition, so records of every activity are scanned.
        QFilter evalObjIdFilter = new QFilter("assessnode", "=", AssessNodeStatusEnum.TARGET_FORMULATED.getNodeId())
                .and("nodestatus", "in", AssessNodeStatusEnum.TARGET_FORMULATED.getStatus())
                .and("nodeindex", "=", AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId());
        DynamicObject[] actRecords = this.queryOriginalArray(selectProperties, new QFilter[]{evalObjIdFilter});
        return Arrays.stream(actRecords).map(item -> item.getLong("actevalobj"))
                .collect(Collectors.toList());
    }
}
