/*
 * Migrates old permission schemes (epa_processpermsetting) into epa_dynamicpermission records.
 * Each new record keeps the id of its source. The two public entry points gather ids to migrate:
 * either every not-yet-migrated scheme used by an activity or marked as current version, or the
 * existing subset of a given id list. They hand the ids to doMigratePermissionData in fixed-size
 * batches. Each old scheme's scope and content entries are grouped by flow-definition node as JSON
 * strings, then laid out across the nodes of the scheme's performance workflow as perconfigentry
 * rows. A per-scheme log record and the caller's shared flag log record hold the outcome: 1 for
 * success, -1 for failure.
 */
package kd.opmc.epa.business.application.service.dynpermission;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.assessform.service.AssessFormDomainService;
import kd.opmc.epa.common.bo.ContentAreaBo;
import kd.opmc.epa.common.bo.ContentFieldBo;
import kd.opmc.epa.common.bo.ScopeAreaBo;
import kd.opmc.epa.common.enums.per.AllFieldEnum;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefNodeEntityService;

/**
 * 动态控权数据迁移至opmc模块
 */
public class MigrateDynPermissionConfigService {

    /**
     * Source entity: old permission schemes, read both for id lists and for the full header and
     * entry data.
     */
    private static final HRBaseServiceHelper permitService =
        new HRBaseServiceHelper("epa_processpermsetting");
    private static final HRBaseServiceHelper assessFormService =
        new HRBaseServiceHelper("epa_assessform");
    private static final HRBaseServiceHelper flowService =
        new HRBaseServiceHelper("epa_perfworkflow");
    private static final HRBaseServiceHelper subFlowService =
        new HRBaseServiceHelper("pbs_workflow");
    private static final HRBaseServiceHelper flowDefProcService =
        new HRBaseServiceHelper("pbs_flowdefproc");
    private static final HRBaseServiceHelper activityService =
        new HRBaseServiceHelper("epa_activity");
    /**
     * Target entity; ids already present here count as migrated and are skipped by the full
     * migration.
     */
    private static final HRBaseServiceHelper dynPermitService =
        new HRBaseServiceHelper("epa_dynamicpermission");
    /**
     * Holds both the per-scheme log records, keyed by the scheme id, and the caller's overall flag
     * log record.
     */
    private static final HRBaseServiceHelper updateLogService =
        new HRBaseServiceHelper("epa_dynpermupdaterecord");
    private static final AssessFormDomainService ASSESS_FORM_DOMAIN_SERVICE =
        AssessFormDomainService.getInstance();
    private static final FlowDefNodeEntityService FLOW_DEF_NODE_ENTITY_SERVICE =
        FlowDefNodeEntityService.getInstance();

    /**
     * Field on scope-area entries that names their flow-definition node.
     */
    private static final String AFLOWDEFNODE = "aflowdefnode";

    /**
     * Field on content-area entries that names their flow-definition node.
     */
    private static final String PFLOWDEFNODE = "pflowdefnode";

    static private Log LOGGER = LogFactory.getLog(MigrateDynPermissionConfigService.class);

    /**
     * Full migration: migrates every scheme that is referenced by an activity or marked current
     * version and is not yet in epa_dynamicpermission, then saves flagLogObj. Status becomes 1
     * unless some batch already set it to -1.
     */
    public void migratePermissionData(DynamicObject flagLogObj) {

        // Header fields plus the content-area entries, with their nested field entries, and the
        // scope-area entries; doMigratePermissionData passes this string to the query of each
        // batch.
        String perSelectProps =
            "number,name,assessform,id,perfworkflow.id,excutescheme,id,createtime,modifytime,iscurrentversion,"
                + "contentareaentry.id, contentareaentry.areapage, contentareaentry.areapageinsid, contentareaentry.areadisplayitem ,contentareaentry.areapageinsname,"
                + "contentareaentry.areamodifyitem,contentareaentry.pflowdefnode,contentareaentry.fieldmustinputitem,"
                + "contentareaentry.fielddissettings,contentareaentry.fieldupsettings,contentareaentry.requiredsettings,"
                + "contentareaentry.displaysettings,contentareaentry.updatesettings,contentareaentry.contentfieldentry,contentfieldentry.areafield,"
                + "contentareaentry.contentfieldentry,contentfieldentry.areafieldname,contentareaentry.fielddisplayitem,contentareaentry.fieldmodifyitem,"
                + "contentareaentry.seq,contentareaentry.contentfieldentry.seq,"
                + "scopeareaentry.scorecontent, scopeareaentry.scoreshowarea,scopeareaentry.aflowdefnode,scopeareaentry.seq";
        // 统计活动依赖的权限方案
        DynamicObject[] activities = activityService.query("processpermsetting.id,name",
            new QFilter[] {new QFilter("processpermsetting", "!=", 0L)});
        // 已经迁移到opmc的数据
        DynamicObject[] hasMigratePerms =
            dynPermitService.queryOriginalArray("id", null);
        // Ids already in the target entity; both sources below are filtered against this set.
        Set<Long> hasMigratePermIds = new HashSet<Long>(hasMigratePerms.length);
        for (DynamicObject hasMigratePerm : hasMigratePerms) {
            hasMigratePermIds.add(hasMigratePerm.getLong("id"));
        }
        // A set, so a scheme that is both used by an activity and marked current version is
        // migrated only once.
        Set<Long> permIdSet = new HashSet<Long>(activities.length);
        for (DynamicObject activity : activities) {
            if (!hasMigratePermIds.contains(activity.getLong("processpermsetting.id"))) {
                permIdSet.add(activity.getLong("processpermsetting.id"));
            }
        }
        LOGGER.info("动态控权迁移，考核活动依赖的数据条目" + permIdSet.size());
        // 统计所有的当前版本权限
        DynamicObject[] oldPerObjs = permitService.query("id",
            new QFilter[] {new QFilter("iscurrentversion", "=", "1")});
        // Current-version schemes not yet migrated are added to the same set as the
        // activity-referenced ones.
        for (DynamicObject oldPerObj : oldPerObjs) {
            if (!hasMigratePermIds.contains(oldPerObj.getLong("id"))) {
                permIdSet.add(oldPerObj.getLong("id"));
            }
        }
        // 剩余未迁移的当前版本权限数据和考核活动依赖的权限方案
        List<Long> permIds = new ArrayList<>(permIdSet.size());
        for (Long permId : permIdSet) {
            permIds.add(permId);
        }
        LOGGER.info("动态控权迁移，全部数据条目" + permIds.size());
        // 每次迁移50个数据至opmc模块
        int beginInd = 0, endInd = 0;
        while (beginInd < permIds.size()) {
            // Batch end is capped at the list size; for example 120 ids give the ranges 0–50,
            // 50–100 and 100–120.
            endInd = beginInd + 50 > permIds.size() ? permIds.size() : beginInd + 50;
            LOGGER.info("动态控权迁移迁移开始，从" + beginInd + "到" + endInd);
            doMigratePermissionData(perSelectProps, permIds.subList(beginInd, endInd), flagLogObj);
            beginInd = endInd;
        }
        // 迁移完成后，更新任务标志信息
        if (!"-1".equals(flagLogObj.getString("status"))) {
            flagLogObj.set("status", "1");
            flagLogObj.set("exceptiondesc", "");
            flagLogObj.set("traceid", "");
        }
        updateLogService.saveOne(flagLogObj);
        LOGGER.info("动态控权迁移完成");
    }

    /**
     * Targeted migration of the given ids. It does not check which ids are already in
     * epa_dynamicpermission, so listed schemes are converted again. The query keeps only ids that
     * still exist in the source entity.
     */
    public void migratePermissionData(List<Long> oldPermIds, DynamicObject flagLogObj) {

        String perSelectProps =
            "number,name,assessform,id,perfworkflow.id,excutescheme,id,createtime,modifytime,iscurrentversion,"
                + "contentareaentry.id, contentareaentry.areapage, contentareaentry.areapageinsid, contentareaentry.areadisplayitem ,contentareaentry.areapageinsname,"
                + "contentareaentry.areamodifyitem,contentareaentry.pflowdefnode,contentareaentry.fieldmustinputitem,"
                + "contentareaentry.fielddissettings,contentareaentry.fieldupsettings,contentareaentry.requiredsettings,"
                + "contentareaentry.displaysettings,contentareaentry.updatesettings,contentareaentry.contentfieldentry,contentfieldentry.areafield,"
                + "contentareaentry.contentfieldentry,contentfieldentry.areafieldname,contentareaentry.fielddisplayitem,contentareaentry.fieldmodifyitem,"
                + "contentareaentry.seq,contentareaentry.contentfieldentry.seq,"
                + "scopeareaentry.scorecontent, scopeareaentry.scoreshowarea,scopeareaentry.aflowdefnode,scopeareaentry.seq";
        // 只迁移指定id中存在的权限数据
        DynamicObject[] oldPerObjs = permitService.query("id",
            new QFilter[] {new QFilter("id", "in", oldPermIds)});
        // A list, not a set; ids come straight from the query result.
        List<Long> permIdSet = new ArrayList<Long>(oldPerObjs.length);
        for (DynamicObject oldPerObj : oldPerObjs) {
            permIdSet.add(oldPerObj.getLong("id"));
        }
        List<Long> permIds = new ArrayList<>(permIdSet.size());
        for (Long permId : permIdSet) {
            permIds.add(permId);
        }
        LOGGER.info("动态控权迁移，全部数据条目" + permIds.size());
        // 每次迁移500个数据至opmc模块
        int beginInd = 0, endInd = 0;
        while (beginInd < permIds.size()) {
            // Same batching as the full migration, but 500 per batch; for example 1200 ids give
            // 0–500, 500–1000 and 1000–1200.
            endInd = beginInd + 500 > permIds.size() ? permIds.size() : beginInd + 500;
            LOGGER.info("动态控权迁移迁移开始，从" + beginInd + "到" + endInd);
            doMigratePermissionData(perSelectProps, permIds.subList(beginInd, endInd), flagLogObj);
            beginInd = endInd;
        }
        // 迁移完成后，更新任务标志信息
        if (!"-1".equals(flagLogObj.getString("status"))) {
            flagLogObj.set("status", "1");
            flagLogObj.set("exceptiondesc", "");
            flagLogObj.set("traceid", "");
        }
        updateLogService.saveOne(flagLogObj);
        LOGGER.info("动态控权迁移完成");
    }

    /**
     * 迁移动态控权数据至opmc模块
     *
     * @param perSelectProps
     * @param permIds 需要迁移的权限数据ids
     */
    private void doMigratePermissionData(String perSelectProps, List<Long> permIds,
        DynamicObject flagLogObj) {
        // The outer catch handles failures outside the per-scheme loop, such as the batch query or
        // the two saves. An exception there skips whatever saves of this batch remain and marks
        // the shared flag -1 with the trace id.
        try {
            DynamicObject[] oldPerObjs = permitService.query(perSelectProps,
                new QFilter[] {new QFilter("id", "in", permIds)});
            List<DynamicObject> newPermObjs = new ArrayList<DynamicObject>(oldPerObjs.length);
            // Parallel to oldPerObjs: slot i holds the log record for scheme i, whether it
            // succeeded or failed.
            DynamicObject[] logObjs = new DynamicObject[oldPerObjs.length];
            DynamicObject oldPerObj, permobj;
            for (int i = 0; i < oldPerObjs.length; i++) {
                oldPerObj = oldPerObjs[i];
                LOGGER.info("动态控权迁移，当前迁移数据:" + oldPerObj.getLong("id"));
                try {
                    // 迁移日志信息维护！！
                    logObjs[i] =
                        updateLogService.loadDynamicObject(new QFilter[] {new QFilter("id", "=",
                            oldPerObj.getLong("id"))});
                    if (logObjs[i] == null) {
                        logObjs[i] = generateSimpleLogObj(oldPerObj.getLong("id"),
                            oldPerObj.getString("excutescheme.name"),
                            oldPerObj.getString("excutescheme.number"));
                    }
                    DynamicObjectCollection scopeareaentries =
                        oldPerObj.getDynamicObjectCollection("scopeareaentry");
                    DynamicObjectCollection contentareaentries =
                        oldPerObj.getDynamicObjectCollection("contentareaentry");
                    // Maps each area configuration id to its own map, from area field id to
                    // field-instance id. The content conversion uses it to find field instances.
                    Map<Long, Map<Long, Long>> fieldInsIdMap = getFieldInsIdMapByAssessForm(oldPerObj.getDynamicObject("assessform"));
                    // 同flowdefnode保存在多条数据中。可以根据flowdefnode进行初次分组
                    Map<Long, List<String>> scopeCollectionGroupByFlowNodeId =
                        getScopeCollectionGroupByFlowNodeId(scopeareaentries);
                    Map<Long, List<List<String>>> contentCollectionGroupByFlowNodeId =
                        getContentCollectionGroupByFlowNodeId(contentareaentries, fieldInsIdMap);
                    // A new target object with the same id as the source; its perconfigentry
                    // collection is filled in place by the next call.
                    permobj = getNewDynPermConfigObj(oldPerObj);
                    DynamicObjectCollection configEntries =
                        permobj.getDynamicObjectCollection("perconfigentry");
                    convertToCollectionWithOldPerm(configEntries,
                        oldPerObj.getDynamicObject("perfworkflow"),
                        scopeCollectionGroupByFlowNodeId, contentCollectionGroupByFlowNodeId);
                    // Only fully converted schemes are queued for saving; a scheme that throws is
                    // left out, but its log record is still saved.
                    newPermObjs.add(permobj);
                    logObjs[i].set("status", "1");
                    logObjs[i].set("exceptiondesc","");
                    logObjs[i].set("traceid","");
                } catch (Exception e) {
                    // The log slot can still be null if loading the log record itself threw.
                    if (logObjs[i] == null) {
                        logObjs[i] = generateSimpleLogObj(oldPerObj.getLong("id"),
                            oldPerObj.getString("excutescheme.name"),
                            oldPerObj.getString("excutescheme.number"));
                    }
                    logObjs[i].set("status", "-1");
                    logObjs[i].set("traceid", RequestContext.get().getTraceId());
                    // Stores at most the first 1000 characters of the message; a blank message is
                    // stored as "error".
                    logObjs[i].set("exceptiondesc",StringUtils.isNotBlank(e.getMessage())?(e.getMessage().length()>1000?e.getMessage().substring(0, 1000):e.getMessage()):"error");
                    // One failed scheme marks the shared flag -1, so the entry methods no longer
                    // reset it to 1 at the end.
                    flagLogObj.set("status", "-1");
                    flagLogObj.set("exceptiondesc",ResManager.loadKDString("存在迁移失败数据", "MigrateDynPermissionConfigService_0","opmc-epa-business", new Object[0]));
                    LOGGER.error("动态权限迁移异常,权限id：" + oldPerObj.getLong("id") + "," + e.getMessage(), e);
                }
            }

            // New permission objects are saved before the log records; if this save throws, the
            // logs of this batch are not saved.
            SaveServiceHelper.save(newPermObjs.toArray(new DynamicObject[0]));
            SaveServiceHelper.save(logObjs);
        } catch (Exception e) {
            LOGGER.error("动态权限迁移异常！！！" + e.getMessage(), e);
            flagLogObj.set("status", "-1");

            flagLogObj.set("traceid", RequestContext.get().getTraceId());
            flagLogObj.set("exceptiondesc",StringUtils.isNotBlank(e.getMessage())?(e.getMessage().length()>1000?e.getMessage().substring(0, 1000):e.getMessage()):"error");
        }

    }

    /**
     * Copies the header references from the old scheme and keeps its id, so a later full migration
     * sees it as already migrated.
     */
    private DynamicObject getNewDynPermConfigObj(DynamicObject perobj) {
        DynamicObject permobj =
            BusinessDataServiceHelper.newDynamicObject("epa_dynamicpermission");
        permobj.set("id", perobj.getLong("id"));
        permobj.set("number", perobj.getString("number"));
        permobj.set("name", perobj.getString("name"));
        permobj.set("assessform", perobj.getDynamicObject("assessform"));
        permobj.set("excutescheme", perobj.getDynamicObject("excutescheme"));
        permobj.set("perfworkflow", perobj.getDynamicObject("perfworkflow"));
        permobj.set("bindtype", "1");
        // The flag is accepted in either string form. Current versions take the old modifytime as
        // their creation time; other versions keep the old createtime.
        if ("1".equals(perobj.getString("iscurrentversion"))
            || "true".equals(perobj.getString("iscurrentversion"))) {
            permobj.set("createtime", perobj.get("modifytime"));
        } else {
            permobj.set("createtime", perobj.get("createtime"));
        }
        return permobj;
    }

    /**
     * 构建考核表各区域配置中，区域配置ID -> (字段ID -> 字段实例ID) 的映射
     *
     * @param assessForm
     * @return
     */
    private Map<Long, Map<Long, Long>> getFieldInsIdMapByAssessForm(DynamicObject assessForm) {
        // Reloads the complete assess form by primary key, since the queried reference is not used
        // for its entries or its emp-info and summary config ids.
        assessForm = assessFormService.loadSingle(assessForm.getPkValue());
        DynamicObjectCollection areaconfentries = assessForm.getDynamicObjectCollection("areaconfentry");
        Map<Long, Map<Long, Long>> fieldIdMap = new HashMap<>(areaconfentries.size());
        Map<String, HRBaseServiceHelper> serviceMap = new HashMap<>(areaconfentries.size());
        // Area register number to configuration entity name; entries whose number is not in this
        // map are skipped.
        Map<String, String> areaCofigNameMap = getAreaCofigNameByAreaConfigTypeMap();
        String entityName = "";
        processEmpInfoAndSumInfo(assessForm, fieldIdMap);
        for (DynamicObject areaconfentry : areaconfentries) {
            if (areaconfentry.getDynamicObject("areareg") == null) {
                continue;
            }
            entityName =
                areaCofigNameMap.get(areaconfentry.getDynamicObject("areareg").getString("number"));
            if (StringUtils.isBlank(entityName)) {
                continue;
            }
            // One helper per configuration entity name, reused for every area entry of that type.
            if (!serviceMap.containsKey(entityName)) {
                serviceMap.put(entityName, new HRBaseServiceHelper(entityName));
            }
            DynamicObject areaconf = null;
            // A KDException while loading is only logged; areaconf stays null and the entry is
            // skipped below.
            try {
                areaconf = serviceMap.get(entityName).loadSingle(areaconfentry.getLong("areaconf"));
            }catch (KDException ex){
                LOGGER.info(ex.getStackTraceMessage());
            }
            // Configurations without field entries add nothing to the map.
            if (areaconf == null || !areaconf.containsProperty("entryentity")
                || areaconf.getDynamicObjectCollection("entryentity").size() < 1) {
                continue;
            }
            Long areaconfId = areaconf.getLong("id");
            if (!fieldIdMap.containsKey(areaconfId)) {
                fieldIdMap.put(areaconfId,
                    new HashMap<Long, Long>(areaconf.getDynamicObjectCollection("entryentity").size() * 2));
            }
            for (DynamicObject fieldEntry : areaconf.getDynamicObjectCollection("entryentity")) {
                // Keyed by area field id; if two entries share an area field, the later entry's id
                // wins.
                fieldIdMap.get(areaconfId).put(fieldEntry.getLong("areafield.id"), fieldEntry.getLong("id"));
            }
        }
        return fieldIdMap;
    }

    /**
     * Adds the emp-info and summary configurations, loaded directly from the ids on the assess
     * form, to the same map under their own ids. Later area entries for the same configuration
     * merge into those inner maps.
     */
    private void processEmpInfoAndSumInfo(DynamicObject assessForm, Map<Long, Map<Long, Long>> fieldIdMap) {
        DynamicObject empinfoconf =
            BusinessDataServiceHelper.loadSingle(assessForm.getLong("empinfoconf"),
                "epa_empinfoconf");
        DynamicObject sumconf =
            BusinessDataServiceHelper.loadSingle(assessForm.getLong("sumconf"), "epa_sumconf");
        DynamicObject[] confs = {empinfoconf, sumconf};
        for (DynamicObject areaconf : confs) {
            if (areaconf == null || !areaconf.containsProperty("entryentity")
                || areaconf.getDynamicObjectCollection("entryentity").size() < 1) {
                continue;
            }
            Long areaconfId = areaconf.getLong("id");
            if (!fieldIdMap.containsKey(areaconfId)) {
                fieldIdMap.put(areaconfId,
                    new HashMap<Long, Long>(areaconf.getDynamicObjectCollection("entryentity").size() * 2));
            }
            for (DynamicObject fieldEntry : areaconf.getDynamicObjectCollection("entryentity")) {
                fieldIdMap.get(areaconfId).put(fieldEntry.getLong("areafield.id"), fieldEntry.getLong("id"));
            }
        }
    }

    /**
     * 区域类型与配置实体名称关联
     *
     * @return
     */
    private Map<String, String> getAreaCofigNameByAreaConfigTypeMap() {
        // Keys are area register numbers; values are the entity names whose records hold that area
        // type's field entries.
        Map<String, String> map = new HashMap<String, String>(16);
        map.put("epa_customarea", "epa_customareaconf");
        map.put("epa_empinfoarea", "epa_empinfoconf");
        map.put("epa_normindctrarea", "epa_normalconf");
        map.put("epa_plusminusarea", "epa_plusminusconf");
        map.put("epa_attacharea", "epa_attachconf");
        map.put("epa_sumarea", "epa_sumconf");
        return map;
    }

    /**
     * 按流程节点定义分组处理范围配置
     *
     * @param entries
     * @return
     */
    private Map<Long, List<String>> getScopeCollectionGroupByFlowNodeId(
        DynamicObjectCollection entries) {
        // Returns node id to a list of ScopeAreaBo JSON strings. A list is created for each node
        // id before any filtering, so a node can map to an empty list.
        Map<Long, List<String>> collmap = new HashMap<Long, List<String>>(16);
        for (DynamicObject entry : entries) {
            long flowdefnodeId = entry.getLong(AFLOWDEFNODE);
            if (!collmap.containsKey(flowdefnodeId)) {
                collmap.put(flowdefnodeId, new ArrayList<>(10));
            }
            // 非流程环节可见。都需要
            if (flowdefnodeId != 8L && flowdefnodeId != 1500000000000000000L) {
                DynamicObject flowDefNode = FLOW_DEF_NODE_ENTITY_SERVICE.getFlowDefNode(flowdefnodeId);
                long scorecontentId = entry.getLong("scorecontent" + ".id");
                // 找不到流程节点、无效数据
                if (flowDefNode == null) {
                    continue;
                }
                if (flowDefNode.getBoolean("crossscore")) {
                    // 交叉评分节点跳过这几个评分内容
                    if( scorecontentId == 1807346111959176192L || scorecontentId == 1807346599211471872L || scorecontentId == 1807346239642178560L){
                        continue;
                    }
                }
            }
            collmap.get(flowdefnodeId).add(collmaptransferScopeAreaEntryToJson(entry));
        }
        return collmap;
    }

    /**
     *  按流程节点定义分组处理内容配置
     *
     * @param entries
     * @return
     */
    private Map<Long, List<List<String>>> getContentCollectionGroupByFlowNodeId(
        DynamicObjectCollection entries, Map<Long, Map<Long, Long>> fieldMap) {
        // Returns node id to a list of [area JSON, fields JSON] pairs, appended by
        // collmaptransferContnetAreaEntryToJson.
        Map<Long, List<List<String>>> collmap = new HashMap<Long, List<List<String>>>(16);
        for (DynamicObject entry : entries) {
            long flowdefnodeId = entry.getLong(PFLOWDEFNODE);
            LOGGER.info("动态控权迁移，当前迁移数据的流程节点定义:" + flowdefnodeId);
            if (collmap.get(flowdefnodeId) == null) {
                collmap.put(flowdefnodeId, new ArrayList<>(10));
            }
            // 内容面板要处理交叉评分
            boolean iscross = false;
            boolean isbatchadjust = false;
            boolean isbatchscore = false;
            // 是否是批量调整、批量评分节点
            if (flowdefnodeId == 8L || flowdefnodeId == 1500000000000000000L) {
                isbatchadjust = flowdefnodeId == 8L;
                isbatchscore = flowdefnodeId == 1500000000000000000L;
                collmaptransferContnetAreaEntryToJson(flowdefnodeId, entry, fieldMap,
                    collmap.get(flowdefnodeId), iscross, isbatchadjust, isbatchscore);
                continue;
            }
            DynamicObject flowDefNode = FLOW_DEF_NODE_ENTITY_SERVICE.getFlowDefNode(flowdefnodeId);
            // 找不到流程节点、无效数据
            if (flowDefNode == null) {
                continue;
            }
            // Cross-score nodes make the converter keep only area pages 1 and 2.
            if (flowDefNode != null && flowDefNode.getBoolean("crossscore")) {
                iscross = true;
            }
            collmaptransferContnetAreaEntryToJson(flowdefnodeId, entry, fieldMap,
                collmap.get(flowdefnodeId), iscross, isbatchadjust, isbatchscore);
        }
        return collmap;
    }

    /**
     * Serializes the score content id, score show area id and seq; a null entry gives an empty
     * string.
     */
    private String collmaptransferScopeAreaEntryToJson(DynamicObject entry) {
        if (entry == null) {
            return "";
        }
        ScopeAreaBo scopeAreaBo = new ScopeAreaBo();
        scopeAreaBo.setScoreContentId(entry.getLong("scorecontent" + ".id"));
        scopeAreaBo.setScoreShowAreaId(entry.getLong("scoreshowarea" + ".id"));
        scopeAreaBo.setSeq(entry.getInt("seq"));
        return JSON.toJSONString(scopeAreaBo);
    }

    /**
     *
     * @param flowDefNodeId
     * @param entry
     * @param fieldMap
     * @param nodelists  每项保存为 ： 内容区域配置JSON、字段配置JSON
     * @param iscross 是否交叉评分
     * @param isbatchadjust 是否批量调整
     * @param isbatchscore 是否批量评分
     */
    private void collmaptransferContnetAreaEntryToJson(
        Long flowDefNodeId,
        DynamicObject entry,
        Map<Long, Map<Long, Long>> fieldMap,
        List<List<String>> nodelists,
        boolean iscross,
        boolean isbatchadjust,
        boolean isbatchscore) {
        // 无效数据
        if (entry == null) {
            return;
        }
        List<String> list = new ArrayList<>(10);
        Long areapageId = entry.getLong("areapage" + ".id");
        // 交叉评分只迁移区域页面1、2
        if ( iscross && areapageId != 1 && areapageId!= 2) {
            return;
        }
        ContentAreaBo contentArea = new ContentAreaBo();
        contentArea.setAreapageInsname(entry.getString("areapageinsname"));
        contentArea.setAreapageInsId(entry.getLong("areapageinsid"));
        contentArea.setAreapageId(entry.getLong("areapage" + ".id"));
        contentArea.setAreaDisplay(entry.getBoolean("areadisplayitem"));
        contentArea.setSeq(entry.getInt("seq"));
        contentArea.setAreaDisplaySetting(entry.getString("displaysettings"));
        // 批量调整和批量评分
        if( (!isbatchadjust&&!isbatchscore)  || (isbatchadjust^isbatchscore)&&areapageId != 5){
            contentArea.setAreaUpdateSetting(entry.getString("updatesettings"));
            contentArea.setAreaModify(entry.getBoolean("areamodifyitem"));
        }
        list.add(JSON.toJSONString(contentArea));
        List<ContentFieldBo> fields = new ArrayList<>(entry.getDynamicObjectCollection("contentfieldentry").size());
        for (DynamicObject fieldObj : entry.getDynamicObjectCollection("contentfieldentry")) {
            ContentFieldBo fieldBo = new ContentFieldBo();
            fieldBo.setAreaFieldId(fieldObj.getLong("areafield" + ".id"));
            // 通过areapageinsid和areafield来寻找字段实例
            Integer buttonSets = 0;
            // 关联存在，数据校验、内容面板控权， 是否关联内容面板
            if (fieldMap.containsKey(contentArea.getAreapageInsId())
                && fieldMap.get(contentArea.getAreapageInsId()).containsKey(fieldBo.getAreaFieldId())) {
                fieldBo.setAreaFieldInsId(fieldMap.get(contentArea.getAreapageInsId())
                    .get(fieldBo.getAreaFieldId()));
                // Outside batch score on area page 5, the field's own flags and its three setting
                // strings, concatenated, are copied.
                if (!isbatchscore || areapageId != 5) {
                    fieldBo.setButtonSets(buttonSets | (fieldObj.getBoolean("fielddisplayitem") ? 0x1 : 0)
                        | (fieldObj.getBoolean("fieldmodifyitem") ? 0x2 : 0)
                        | (fieldObj.getBoolean("fieldmustinputitem") ? 0x4 : 0));
                    fieldBo.setViewSets(fieldObj.getString("fielddissettings")
                        + fieldObj.getString("fieldupsettings") + fieldObj.getString("requiredsettings"));
                    // 批量评分且内容面板为区域页面5
                } else if( AllFieldEnum.SUM_OSE.getValue() == fieldObj.getLong("areafield.id") ){
                    fieldBo.setButtonSets(buttonSets | 0x7);
                    fieldBo.setViewSets("101010");
                }else{
                    fieldBo.setButtonSets(buttonSets | 0x3);
                    fieldBo.setViewSets("202050");
                }
            } else{
                // With no field-instance match, the flags and settings are copied and the field
                // name is stored as well. Three summary adjustment fields get fixed localized
                // names instead of their stored name.
                fieldBo.setButtonSets(buttonSets | (fieldObj.getBoolean("fielddisplayitem") ? 0x1 : 0)
                    | (fieldObj.getBoolean("fieldmodifyitem") ? 0x2 : 0)
                    | (fieldObj.getBoolean("fieldmustinputitem") ? 0x4 : 0));
                fieldBo.setViewSets(fieldObj.getString("fielddissettings")
                        + fieldObj.getString("fieldupsettings")
                        + fieldObj.getString("requiredsettings"));
                String areafieldname = fieldObj.getString("areafieldname");
                long areaFieldId = fieldObj.getLong("areafield.id");
                if (areaFieldId == AllFieldEnum.SUM_ADJUSTSCORE.getValue()) {
                    fieldBo.setAreaFieldName(ResManager.loadKDString("调整分:PermissionSettings_1", "MigrateDynPermissionConfigService_1", "opmc-epa-business", new Object[0]));
                } else if (AllFieldEnum.SUM_ADJUSTRANK.getValue() == areaFieldId) {
                    fieldBo.setAreaFieldName(ResManager.loadKDString("总等级:PermissionSettings_3", "MigrateDynPermissionConfigService_2", "opmc-epa-business", new Object[0] ));
                } else if (AllFieldEnum.SUM_ADJUSTSDESC.getValue() == areaFieldId) {
                    fieldBo.setAreaFieldName(ResManager.loadKDString("调整说明:PermissionSettings_2","MigrateDynPermissionConfigService_3", "opmc-epa-business", new Object[0]));
                } else{
                    fieldBo.setAreaFieldName(areafieldname);
                }
            }
            fieldBo.setSeq(fieldObj.getInt("seq"));
            fields.add(fieldBo);
        }
        // The field list is serialized even when it is empty, so every pair keeps two elements.
        list.add(JSON.toJSONString(fields));
        nodelists.add(list);
    }

    /**
     * 根据权限方案关联的流程规则，把原权限根据规则组合更新到关联权限配置中
     *
     * @param collection
     * @param perfWorkflow  绩效规则
     * @param scopeCollectionGroupByFlowNodeId  范围配置控权
     * @param contentCollectionGroupByFlowNodeId 内容配置控权
     */
    private void convertToCollectionWithOldPerm(
        DynamicObjectCollection collection,
        DynamicObject perfWorkflow,
        Map<Long, List<String>> scopeCollectionGroupByFlowNodeId,
        Map<Long, List<List<String>>> contentCollectionGroupByFlowNodeId) {
        // Reloads the performance workflow to get its flow entries. Each entry names a sub-flow
        // version (flowvid) and a pass node.
        perfWorkflow = flowService.loadSingle(perfWorkflow.getPkValue());
        DynamicObjectCollection flowentries = perfWorkflow.getDynamicObjectCollection("flowentry");
        DynamicObject subflow;
        DynamicObject flowdefproc;
        DynamicObject dynPermitEntry;
        Long passnodeId = 0L;
        Long procNodeId = 0L;
        for (DynamicObject flowEntry : flowentries) {
            passnodeId = flowEntry.getLong("passnode");
            // For every node of every process definition in this sub-flow, grouped configurations
            // with the same node id become rows. If several flow entries reach the same node, its
            // rows repeat once per entry, each with its own passnodeid.
            subflow = subFlowService.loadSingle(flowEntry.getLong("flowvid"));
            // Sub-flows without a process-definition entry collection are skipped.
            if (subflow.getDynamicObjectCollection("entryentity") == null) {
                continue;
            }
            for (DynamicObject flowProcDef : subflow.getDynamicObjectCollection("entryentity")) {

                flowdefproc =
                    flowDefProcService.loadSingle(flowProcDef.getLong("flowdefproc"));
                // Missing process definitions, or ones without nodes, add no rows.
                if (flowdefproc == null || flowdefproc.getDynamicObjectCollection("nodeentry").size() == 0) {
                    continue;
                }
                for (DynamicObject procNode : flowdefproc.getDynamicObjectCollection("nodeentry")) {
                    procNodeId = procNode.getLong("id");
                    // 范围配置
                    if (scopeCollectionGroupByFlowNodeId != null
                        && scopeCollectionGroupByFlowNodeId.get(procNodeId) != null) {
                        for (String scopeAreaEntry : scopeCollectionGroupByFlowNodeId.get(procNodeId)) {
                            // One row per scope JSON string; configtype 1 marks scope rows.
                            dynPermitEntry = collection.addNew();
                            dynPermitEntry.set("passnodeid", passnodeId);
                            dynPermitEntry.set("flowvid", subflow.getLong("id"));// 流程版本
                            dynPermitEntry.set("flowid", subflow.getLong("boid"));// 流程
                            dynPermitEntry.set("flowdefnodeid", procNodeId);// 流程节点
                            dynPermitEntry.set("mainconfiguration", scopeAreaEntry);
                            dynPermitEntry.set("configtype", "1");// 范围配置
                        }
                    }
                    // 内容配置
                    if( contentCollectionGroupByFlowNodeId != null && contentCollectionGroupByFlowNodeId.get(procNodeId) != null){
                        for (List<String> contentInfos : contentCollectionGroupByFlowNodeId.get(procNodeId)) {
                            // One row per content pair; index 0 goes to mainconfiguration and
                            // index 1 to fieldconfiguration_tag.
                            dynPermitEntry = collection.addNew();
                            dynPermitEntry.set("passnodeid", passnodeId);
                            dynPermitEntry.set("flowvid", subflow.getLong("id"));// 流程版本
                            dynPermitEntry.set("flowid", subflow.getLong("boid"));// 流程
                            dynPermitEntry.set("flowdefnodeid", procNodeId);// 流程节点
                            dynPermitEntry.set("mainconfiguration", contentInfos.get(0));
                            dynPermitEntry.set("fieldconfiguration_tag", contentInfos.get(1));
                            dynPermitEntry.set("configtype", "2");// 内容配置
                        }
                    }
                }
            }
        }
        // 批量调整、批量评分节点跟流程定制无关，单独处理
        if( contentCollectionGroupByFlowNodeId != null ){
            processCustomFlowDefNodeWithOldPerm(collection, scopeCollectionGroupByFlowNodeId,
                contentCollectionGroupByFlowNodeId, new Long[]{8L, 1500000000000000000L});
        }
    }

    /**
     * Adds rows for the given node ids with flowvid 0 and passnodeid equal to the node id; flowid
     * is not set. Both maps must be non-null, since containsKey is called on them directly.
     */
    private void processCustomFlowDefNodeWithOldPerm(DynamicObjectCollection collection,
        Map<Long, List<String>> scopeCollectionGroupByFlowNodeId,
        Map<Long, List<List<String>>> contentCollectionGroupByFlowNodeId, Long[] customNodeIds) {
        DynamicObject dynPermitEntry;
        for (Long customNodeId : customNodeIds) {
            // 处理批量调整和批量评分的范围配置
            if (scopeCollectionGroupByFlowNodeId.containsKey(customNodeId)) {
                for (String scopeAreaEntry : scopeCollectionGroupByFlowNodeId.get(customNodeId)) {
                    dynPermitEntry = collection.addNew();
                    dynPermitEntry.set("passnodeid", customNodeId);
                    dynPermitEntry.set("flowvid", 0L);// 流程版本
                    dynPermitEntry.set("flowdefnodeid", customNodeId);// 流程节点
                    dynPermitEntry.set("mainconfiguration", scopeAreaEntry);
                    dynPermitEntry.set("configtype", "1");// 范围配置
                }
            }
            // 处理批量调整和批量评分的内容配置
            if (contentCollectionGroupByFlowNodeId.containsKey(customNodeId)) {
                for (List<String> contentAreaInfos : contentCollectionGroupByFlowNodeId.get(customNodeId)) {
                    dynPermitEntry = collection.addNew();
                    dynPermitEntry.set("passnodeid", customNodeId);
                    dynPermitEntry.set("flowvid", 0L);// 流程版本
                    dynPermitEntry.set("flowdefnodeid", customNodeId);// 流程节点
                    dynPermitEntry.set("mainconfiguration", contentAreaInfos.get(0));
                    dynPermitEntry.set("fieldconfiguration_tag", contentAreaInfos.get(1));
                    dynPermitEntry.set("configtype", "2");// 内容配置
                }
            }
        }
    }

    /**
     * A new log record that shares the scheme's id and copies the given name and number; the next
     * run can find it by that id.
     */
    private DynamicObject generateSimpleLogObj(Long id, String name, String number) {
        DynamicObject logObj =
            BusinessDataServiceHelper.newDynamicObject("epa_dynpermupdaterecord");
        logObj.set("id", id);
        logObj.set("name", name);
        logObj.set("number", number);
        return logObj;
    }

}
