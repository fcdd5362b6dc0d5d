/*
 * Reads the dynamic permission settings for evaluation process nodes and turns them into area and
 * field permission DTOs, or into maps from score-content number to show-area number. Two paths are
 * used: direct queries on the settings entity's entry rows (queryDataSet with QFilter), and the
 * newer route through DynPermissionConfigService, whose VO groups entries by node id. The id-based
 * results of the newer route are turned into numbers through queryIdNumberMap, which reads the id
 * and number of any entity. Each call builds its own result collections, so the methods share no
 * mutable state apart from the static helper.
 */
package kd.opmc.epa.business.domain.evaluating.entityservice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.application.service.dynpermission.DynPermissionConfigService;
import kd.opmc.epa.business.domain.evaluating.entity.ContentAreaEntryEvaDto;
import kd.opmc.epa.business.domain.evaluating.entity.ContentFieldEntryEvaDto;
import kd.opmc.epa.common.vo.dynpermission.ContentAreaEntry;
import kd.opmc.epa.common.vo.dynpermission.ContentFieldEntry;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;
import kd.opmc.epa.common.vo.dynpermission.ScopeAreaEntry;
import kd.opmc.pbs.business.domain.OpmcEntityService;

/**
 * 评估动态权限配置单 服务助手
 */
public class ObjProcessPermSettingEntityService extends OpmcEntityService {
    /**
     * Bound to the settings entity and handed to the base class through getServiceHelper, so the
     * inherited queries such as queryDataSet run against this entity.
     */
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_processpermsetting");

    /**
     * Instances are obtained through ServiceFactory rather than by calling the constructor.
     */
    public static ObjProcessPermSettingEntityService getInstance() {
        return ServiceFactory.getService(ObjProcessPermSettingEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * 通过主键字段，获取区域、字段动态权限
     * @param permSettingId
     * @param defNodeId
     * @param areaConfigIds
     * @return
     */
    @Deprecated
    public List<ContentAreaEntryEvaDto> queryProcessPermSettingByKeyField(Long permSettingId, Long defNodeId, List<Long> areaConfigIds){
        QFilter permSettingFilter = new QFilter("id", "=", permSettingId);
        QFilter defNodeFilter = new QFilter("contentareaentry.pflowdefnode", "=", defNodeId);
        QFilter configFilter = new QFilter("contentareaentry.areapageinsid", "in", areaConfigIds);
        // The filters are joined with AND: the row must belong to this setting, its content-area
        // entry must be for this node, and the area page instance must be one of areaConfigIds.
        QFilter filter = permSettingFilter.and(defNodeFilter).and(configFilter);
        String selectProps = "contentareaentry.id, contentareaentry.areapageinsid, contentareaentry.areadisplayitem, "
                + "contentareaentry.areamodifyitem,contentareaentry.pflowdefnode,contentareaentry.areapage,"
                + "contentareaentry.contentfieldentry.id,contentareaentry.contentfieldentry.areafield,"
                + "contentareaentry.contentfieldentry.fielddisplayitem,contentareaentry.contentfieldentry.fieldmodifyitem,"
                + "contentareaentry.contentfieldentry.fieldmustinputitem,contentareaentry.contentfieldentry.areafieldname";
        List<ContentAreaEntryEvaDto> contentAreaEntryEvaDtos = new ArrayList<>(16);

        // The helper fills contentAreaEntryEvaDtos in place and returns nothing, so the list
        // passed in is the result.
        this.getContentAreaEntry(filter, selectProps, contentAreaEntryEvaDtos);

        return contentAreaEntryEvaDtos;

    }

    public List<ContentAreaEntryEvaDto> queryProcessPermSettingByKeyFieldNew(Long permSettingId, Long defNodeId){
        List<ContentAreaEntryEvaDto> contentAreaEntryEvaDtos = new ArrayList<>(16);
        DynPermissionConfigService dynPermissionConfigService = new DynPermissionConfigService();
        // getDynamicPermissions takes a list of node ids, so the single node is wrapped in a
        // one-element list.
        List<Long> nodeDefIdList = new ArrayList<>(10);
        nodeDefIdList.add(defNodeId);
        DynamicPermissionConfigVO dynamicPermissions = dynPermissionConfigService.getDynamicPermissions(permSettingId, nodeDefIdList);
        // Each missing level (no config, no area map, no entries for this node) returns the empty
        // list, so callers get an empty list and never null.
        if(dynamicPermissions == null){
            return contentAreaEntryEvaDtos;
        }
        Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap = dynamicPermissions.getContentAreaEntriesMap();
        if(contentAreaEntriesMap == null){
            return contentAreaEntryEvaDtos;
        }
        List<ContentAreaEntry> contentAreaEntries = contentAreaEntriesMap.get(defNodeId);
        if(contentAreaEntries == null){
            return contentAreaEntryEvaDtos;
        }
        for(ContentAreaEntry areaEntry : contentAreaEntries){
            if(areaEntry == null){
                continue;
            }
            Long areapageInsId = areaEntry.getAreapageInsId();
            // A null flag counts as FALSE, so an area with no stored display or modify value is
            // treated as neither shown nor editable.
            Boolean areaDisplay = areaEntry.getAreaDisplay() == null ? Boolean.FALSE : areaEntry.getAreaDisplay();
            Boolean areaModify = areaEntry.getAreaModify() == null ? Boolean.FALSE : areaEntry.getAreaModify();
            Long areaPageId = areaEntry.getAreapageId();
            ContentAreaEntryEvaDto contentAreaEntryEvaDto = new ContentAreaEntryEvaDto();
            contentAreaEntryEvaDto.setAreaPageInsId(areapageInsId);
            contentAreaEntryEvaDto.setAreaDisplayItem(areaDisplay);
            contentAreaEntryEvaDto.setAreaModifyItem(areaModify);
            contentAreaEntryEvaDto.setAreaPageId(areaPageId);
            // The node id comes from the argument, because the VO map was looked up by that same
            // key. Unlike the query path, no entry ids are set on these DTOs.
            contentAreaEntryEvaDto.setPflowDefNodeId(defNodeId);
            // Created for every area, so each area DTO carries a field list, empty when the VO has
            // no field entries.
            List<ContentFieldEntryEvaDto> contentFieldEntry = new ArrayList<>(10);
            List<ContentFieldEntry> fieldEntries = areaEntry.getFieldEntries();
            if(fieldEntries != null){
                for(ContentFieldEntry fieldEntry : fieldEntries){
                    if(fieldEntry == null){
                        continue;
                    }
                    // The same null-to-FALSE rule as for areas, applied to the display, modify and
                    // must-input flags of each field.
                    Boolean fieldDisplay = fieldEntry.getFieldDisplay() == null ? Boolean.FALSE : fieldEntry.getFieldDisplay();
                    Boolean fieldModify = fieldEntry.getFieldModify() == null ? Boolean.FALSE : fieldEntry.getFieldModify();
                    Boolean fieldMustInput = fieldEntry.getFieldMustInput() == null ? Boolean.FALSE : fieldEntry.getFieldMustInput();
                    Long areaFieldId = fieldEntry.getAreaFieldId();
                    ContentFieldEntryEvaDto fieldEntryEvaDto = new ContentFieldEntryEvaDto();
                    fieldEntryEvaDto.setAreaFieldId(areaFieldId);
                    fieldEntryEvaDto.setFieldMustInputItem(fieldMustInput);
                    fieldEntryEvaDto.setFieldModifyItem(fieldModify);
                    fieldEntryEvaDto.setFieldDisplayItem(fieldDisplay);
                    contentFieldEntry.add(fieldEntryEvaDto);
                }
            }
            contentAreaEntryEvaDto.setContentfieldentry(contentFieldEntry);
            contentAreaEntryEvaDtos.add(contentAreaEntryEvaDto);
        }
        return contentAreaEntryEvaDtos;
    }

    /**
     * 通过主键字段，获取评估内容表使用的显示区域
     * @param permSettingId
     * @param defNodeId
     * @return
     */
    public Map<String, Object> queryProcessPermSettingScope(Long permSettingId, Long defNodeId){

        QFilter permSettingFilter = new QFilter("id", "=", permSettingId);
        QFilter defNodeFilter = new QFilter("scopeareaentry.aflowdefnode", "=", defNodeId);
        // The setting id filter and the scope-area entry node filter are joined with AND, so only
        // scope rows for this node are read.
        QFilter filter = permSettingFilter.and(defNodeFilter);
        String selectProps = "scopeareaentry.aflowdefnode, scopeareaentry.scorecontent.number, "
                + "scopeareaentry.scoreshowarea.number";

        DataSet rows = null;
        Map<String, Object> dataMap = new HashMap<>(16);
        try{
            // The first argument names the query. The DataSet is closed in the finally block even
            // if iteration throws.
            rows = this.queryDataSet("ObjProcessPermSettingEntityService_queryProcessPermSettingScope()", selectProps, new QFilter[]{filter});

            while(rows.hasNext()){
                Row next = rows.next();
                if(next == null){
                    continue;
                }
                String contentNum = next.getString("scopeareaentry.scorecontent.number");
                String showNum = next.getString("scopeareaentry.scoreshowarea.number");
                // The map goes from content number to show-area number. If two rows share a
                // content number, the later row replaces the earlier one.
                dataMap.put(contentNum, showNum);
            }
        }finally{
            if(rows != null){
                rows.close();
            }
        }

        return dataMap;
    }
    /**
     * 通过主键字段，获取评估内容表使用的显示区域
     * @param permSettingId
     * @param defNodeId
     * @return
     */
    public Map<String, Object> queryProcessPermSettingScopeNew(Long permSettingId, Long defNodeId){
        List<Long> defNodeIdList = new ArrayList<>(10);
        defNodeIdList.add(defNodeId);
        DynPermissionConfigService dynPermissionConfigService = new DynPermissionConfigService();
        // Same result shape as queryProcessPermSettingScope, but read from the dynamic permission
        // VO: entries hold ids, and numbers are looked up afterwards.
        DynamicPermissionConfigVO dynamicPermissions = dynPermissionConfigService.getDynamicPermissions(permSettingId, defNodeIdList);
        Map<Long,Long> contentShowIdMap = new HashMap<>(16);
        if(dynamicPermissions != null){
            Map<Long, List<ScopeAreaEntry>> scopeAreaEntriesMap = dynamicPermissions.getScopeAreaEntriesMap();
            if(scopeAreaEntriesMap != null){
                List<ScopeAreaEntry> scopeAreaEntries = scopeAreaEntriesMap.get(defNodeId);
                if(scopeAreaEntries != null){
                    for(ScopeAreaEntry scopeAreaEntry : scopeAreaEntries){
                        if(scopeAreaEntry == null){
                            continue;
                        }
                        // Keyed by score content id. A repeated content id keeps only the last
                        // show-area id.
                        contentShowIdMap.put(scopeAreaEntry.getScoreContentId(),scopeAreaEntry.getScoreShowAreaId());
                    }
                }
            }
        }
        Map<String, Object> dataMap = new HashMap<>(16);
        if(contentShowIdMap != null){
            Map<Long,String> contntIdNumMap = new HashMap<>(16);
            Set<Long> contentIds = contentShowIdMap.keySet();
            List<Long> contentIdList = new ArrayList<>(10);
            contentIdList.addAll(contentIds);
            // The lookup only runs when there are ids, so no IN query is issued for an empty list.
            if(!contentIdList.isEmpty()){
                contntIdNumMap = queryIdNumberMap("epa_scorecontent",contentIdList);
            }
            Map<Long,String> showIdNumMap = new HashMap<>(16);
            Collection<Long> showAreaIds = contentShowIdMap.values();
            List<Long> showAreaIdList = new ArrayList<>(10);
            showAreaIdList.addAll(showAreaIds);
            if(!showAreaIdList.isEmpty()){
                showIdNumMap = queryIdNumberMap("epa_scoreshowarea",showAreaIdList);
            }
            // Each id pair is converted to a number pair. For example, content 5 → show area 9
            // with numbers "C01" and "S02" gives "C01" → "S02". An id missing from its lookup map
            // gives a null key or value.
            Iterator<Map.Entry<Long, Long>> iterator = contentShowIdMap.entrySet().iterator();
            while (iterator.hasNext()){
                Map.Entry<Long, Long> next = iterator.next();
                if(next == null){
                    continue;
                }
                Long contentId = next.getKey();
                Long showAreaId = next.getValue();
                if(contntIdNumMap != null && showIdNumMap != null){
                    dataMap.put(contntIdNumMap.get(contentId), showIdNumMap.get(showAreaId));
                }
            }
        }
        return dataMap;
    }
    /**
     * 通过主键字段，获取评估内容表使用的显示区域
     * @param permSettingId
     * @param defNodeIdList 节点id
     * @return 节点id为key  内容显示区域数据
     */
    public Map<Long, Object> queryBatchProcessPermSettingScope(Long permSettingId,List<Long> defNodeIdList){
        // Ids are collected across all nodes so that a single number lookup per entity serves
        // every node.
        List<Long> contentIdList = new ArrayList<>(10);
        List<Long> areaIdList = new ArrayList<>(10);
        DynPermissionConfigService dynPermissionConfigService = new DynPermissionConfigService();
        DynamicPermissionConfigVO dynamicPermissions = dynPermissionConfigService.getDynamicPermissions(permSettingId, defNodeIdList);
        Map<Long,Object> batchContentShowIdMap = new HashMap<>(16);
        if(dynamicPermissions != null){
            Map<Long, List<ScopeAreaEntry>> scopeAreaEntriesMap = dynamicPermissions.getScopeAreaEntriesMap();
            if(scopeAreaEntriesMap != null){
                for(Map.Entry<Long, List<ScopeAreaEntry>> scopeAreaMapEntry : scopeAreaEntriesMap.entrySet()){
                    Long defNodeId = scopeAreaMapEntry.getKey();
                    List<ScopeAreaEntry>  scopeAreaEntries  = scopeAreaMapEntry.getValue();

                    // Stored under the node id as Object and cast back to Map<Long, Long> below.
                    // The values put here are always Long show-area ids.
                    Map<Long,Object> contentShowIdMap = new HashMap<>(16);
                    if(scopeAreaEntries != null){
                        for(ScopeAreaEntry scopeAreaEntry : scopeAreaEntries){
                            if(scopeAreaEntry == null){
                                continue;
                            }
                            Long contentId = scopeAreaEntry.getScoreContentId();
                            Long areaShowId = scopeAreaEntry.getScoreShowAreaId();
                            contentIdList.add(contentId);
                            areaIdList.add(areaShowId);
                            contentShowIdMap.put(contentId, areaShowId);
                        }
                    }
                    // A node whose entry list is null still gets an empty map, and so an empty
                    // inner map in the result.
                    batchContentShowIdMap.put(defNodeId, contentShowIdMap);
                }
            }
        }
        Map<Long, Object> dataMap = new HashMap<>(16);
        if(batchContentShowIdMap != null){
            // The lookups are made once for the pooled ids. Each node then keeps only the part of
            // the result that matches its own ids.
            Map<Long,String> contentIdNumMap = queryIdNumberMap("epa_scorecontent",contentIdList);
            Map<Long,String> areaIdNumMap = queryIdNumberMap("epa_scoreshowarea",areaIdList);
            for(Map.Entry<Long, Object> batchContentShowIdEntry : batchContentShowIdMap.entrySet()){
                Long nodeDefId = batchContentShowIdEntry.getKey();
                Map<Long, Long>  contentShowEntryMap  = (Map<Long, Long>)batchContentShowIdEntry.getValue();
                if(contentShowEntryMap != null){
                    Set<Long> contentIdSet = contentShowEntryMap.keySet();//内容id
                    Collection<Long> areaIdColl = contentShowEntryMap.values();//显示区域id
                    // Narrows the pooled id-number maps to this node's content ids and show-area
                    // ids before translating its pairs.
                    Map<Long,String> itemContentIdMap = contentIdNumMap.entrySet().stream().filter(obj -> contentIdSet.contains(obj.getKey())).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
                    Map<Long,String> itemAreaIdMap = areaIdNumMap.entrySet().stream().filter(obj -> areaIdColl.contains(obj.getKey())).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
                    Map<String, Object> dataItemMap = new HashMap<>(16);
                    for(Map.Entry<Long, Long> entryMap : contentShowEntryMap.entrySet()){
                        Long contentId = entryMap.getKey();
                        Long showAreaId = entryMap.getValue();
                        if(itemContentIdMap != null && itemAreaIdMap != null){
                            // Missing ids translate to null, as in
                            // queryProcessPermSettingScopeNew.
                            dataItemMap.put(itemContentIdMap.get(contentId), itemAreaIdMap.get(showAreaId));
                        }
                    }
                    // The result maps node id to a map of content number → show-area number.
                    dataMap.put(nodeDefId, dataItemMap);
                }
            }
        }
        return dataMap;
    }
    /**
     * 查询实体数据，返回id-number结构
     * @param ids
     * @return
     */
    public Map<Long,String> queryIdNumberMap(String entityNumber,List<Long> ids){

        Map<Long, String> idNumberMap = new HashMap<>(16);
        // A new helper is built for the entity named by entityNumber, so this works for any entity
        // that has id and number fields, as used with epa_scorecontent and epa_scoreshowarea.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);

        QFilter filter = new QFilter("id", "in", ids);

        DynamicObjectCollection dyCollection = serviceHelper.queryOriginalCollection("id, number", new QFilter[]{filter});
        if(dyCollection != null){
            for(DynamicObject dy : dyCollection){
                if(dy == null){
                    continue;
                }
                // Rows with a repeated id overwrite one another. Ids with no matching row are
                // simply absent from the map.
                idNumberMap.put(dy.getLong("id"), dy.getString("number"));
            }
        }
        return idNumberMap;
    }

    /**
     * 查询权限配置
     * @param permSettingId
     * @param defNodeId
     * @return
     */
    public List<ContentAreaEntryEvaDto> queryProcessPermSettingByKeyField(Long permSettingId, Long defNodeId){

        QFilter permSettingFilter = new QFilter("id", "=", permSettingId);
        QFilter defNodeFilter = new QFilter("contentareaentry.pflowdefnode", "=", defNodeId);

        // Same query as the deprecated overload, without the area page instance filter, so every
        // content area of the node is returned.
        QFilter filter = permSettingFilter.and(defNodeFilter);
        String selectProps = "contentareaentry.id, contentareaentry.areapageinsid, contentareaentry.areadisplayitem, "
                + "contentareaentry.areamodifyitem,contentareaentry.pflowdefnode,contentareaentry.areapage,"
                + "contentareaentry.contentfieldentry.id,contentareaentry.contentfieldentry.areafield,"
                + "contentareaentry.contentfieldentry.fielddisplayitem,contentareaentry.contentfieldentry.fieldmodifyitem,"
                + "contentareaentry.contentfieldentry.fieldmustinputitem,contentareaentry.contentfieldentry.areafieldname";
        List<ContentAreaEntryEvaDto> contentAreaEntryEvaDtos = new ArrayList<>(16);

        this.getContentAreaEntry(filter, selectProps, contentAreaEntryEvaDtos);

        return contentAreaEntryEvaDtos;

    }

    /**
     * The query returns one row per field entry joined to its content-area entry. Rows are grouped
     * by contentareaentry.id into one DTO per area, and each row adds one field DTO to that area.
     * The areas are appended in HashMap iteration order, not in query order.
     */
    private void getContentAreaEntry(QFilter filter, String selectProps, List<ContentAreaEntryEvaDto> contentAreaEntryEvaDtos) {
        DataSet rows = null;
        try{
            rows = this.queryDataSet("ObjProcessPermSettingEntityService_queryProcessPermSettingByKeyField()", selectProps, new QFilter[]{filter});

            Map<Long, ContentAreaEntryEvaDto> areaEntryEvaDtoMap = new HashMap<>(16);
            while(rows.hasNext()){
                Row next = rows.next();
                Long areaEntryFId = next.getLong("contentareaentry.id");
                ContentAreaEntryEvaDto contentAreaEntryEvaDto = areaEntryEvaDtoMap.get(areaEntryFId);
                // The area-level values are read only from the first row seen for each area entry
                // id. Later rows for the same area reuse that DTO.
                if(contentAreaEntryEvaDto == null){
                    contentAreaEntryEvaDto =  new ContentAreaEntryEvaDto();
                    contentAreaEntryEvaDto.setFid(areaEntryFId);
                    contentAreaEntryEvaDto.setAreaPageId(next.getLong("contentareaentry.areapage"));
                    contentAreaEntryEvaDto.setAreaPageInsId(next.getLong("contentareaentry.areapageinsid"));
                    contentAreaEntryEvaDto.setAreaDisplayItem(next.getBoolean( "contentareaentry.areadisplayitem"));
                    contentAreaEntryEvaDto.setAreaModifyItem(next.getBoolean( "contentareaentry.areamodifyitem"));
                    contentAreaEntryEvaDto.setPflowDefNodeId( next.getLong("contentareaentry.pflowdefnode"));
                }
                List<ContentFieldEntryEvaDto> contentFieldEntry = contentAreaEntryEvaDto.getContentfieldentry();
                // The field list is created on the first row of an area and extended on the rows
                // that follow.
                if(contentFieldEntry == null){
                    contentFieldEntry = new ArrayList<>(10);
                }
                ContentFieldEntryEvaDto fieldEntryEvaDto =  new ContentFieldEntryEvaDto();
                fieldEntryEvaDto.setFid( next.getLong("contentareaentry.contentfieldentry.id"));
                fieldEntryEvaDto.setAreaFieldId(next.getLong("contentareaentry.contentfieldentry.areafield"));
                fieldEntryEvaDto.setFieldDisplayItem(next.getBoolean("contentareaentry.contentfieldentry.fielddisplayitem"));
                fieldEntryEvaDto.setFieldModifyItem(next.getBoolean("contentareaentry.contentfieldentry.fieldmodifyitem"));
                fieldEntryEvaDto.setFieldMustInputItem(next.getBoolean("contentareaentry.contentfieldentry.fieldmustinputitem"));

                contentFieldEntry.add(fieldEntryEvaDto);
                contentAreaEntryEvaDto.setContentfieldentry(contentFieldEntry);
                // Putting the DTO back on every row is harmless because the key and object stay
                // the same after the first row.
                areaEntryEvaDtoMap.put(areaEntryFId, contentAreaEntryEvaDto);
            }
            if(areaEntryEvaDtoMap != null){
                Collection<ContentAreaEntryEvaDto> values = areaEntryEvaDtoMap.values();
                for(ContentAreaEntryEvaDto value : values){
                    // Appends to the caller's list and does not replace it, so existing elements
                    // are kept.
                    contentAreaEntryEvaDtos.add(value);
                }
            }
        }finally{
            // Closing in finally releases the DataSet even when reading a row fails.
            if(rows != null){
                rows.close();
            }
        }
    }


}
