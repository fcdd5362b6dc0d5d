/*
 * Creates, stores and reads dynamic permission records of entity "epa_dynamicpermission". Each
 * record holds a "perconfigentry" collection of per-flow-node rows whose settings are stored as
 * JSON strings. Migration reads old process permission settings, groups their scope and content
 * area entries by flow definition node, and saves them as new records that keep the old ids.
 * Insert, update and batch save turn DynamicPermissionConfigVO objects into records by walking the
 * performance workflow's sub-flows and process nodes, then adding rows for two fixed node ids. The
 * two getDynamicPermissionsWithNode methods read a config VO from the shared "commonRegion" cache,
 * fill in default areas for nodes with empty content lists, and write it back for one day.
 */
package kd.opmc.epa.business.application.service.dynpermission;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.opmc.epa.business.application.service.dynpermission.presetpermission.ContentAreaUtils;
import kd.opmc.epa.business.application.service.dynpermission.presetpermission.MapKeyUtils;
import kd.opmc.epa.business.application.service.dynpermission.presetpermission.PresetUtils;
import kd.opmc.epa.business.application.service.dynpermission.presetpermission.ScopeAreaUtils;
import kd.opmc.epa.business.domain.assessform.service.AssessFormDomainService;
import kd.opmc.epa.business.domain.permission.utils.PermissionAreaMap;
import kd.opmc.epa.business.domain.permission.utils.PermissionShowAreaMap;
import kd.opmc.epa.common.bo.ContentAreaBo;
import kd.opmc.epa.common.bo.ContentFieldBo;
import kd.opmc.epa.common.bo.ScopeAreaBo;
import kd.opmc.epa.common.enums.per.PassessNodeEnum;
import kd.opmc.epa.common.vo.AreaCollBO;
import kd.opmc.epa.common.vo.EmpSumBO;
import kd.opmc.epa.common.vo.dynpermission.BatchPermissionProperInfo;
import kd.opmc.epa.common.vo.dynpermission.ContentAreaEntry;
import kd.opmc.epa.common.vo.dynpermission.ContentFieldEntry;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionBatchVo;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;
import kd.opmc.epa.common.vo.dynpermission.ScopeAreaEntry;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefNodeEntityService;

public class DynPermissionConfigService {
	/**
	 * Static helpers, one per entity this class reads or writes, named by entity number and shared
	 * by all instances; the one below is the source of the old-format settings used by migration.
	 */
	private static final HRBaseServiceHelper permitService = new HRBaseServiceHelper("epa_processpermsetting");

	private static final HRBaseServiceHelper assessFormService = new HRBaseServiceHelper("epa_assessform");

	private static final HRBaseServiceHelper flowService = new HRBaseServiceHelper("epa_perfworkflow");

	private static final HRBaseServiceHelper subFlowService = new HRBaseServiceHelper("pbs_workflow");

	private static final HRBaseServiceHelper flowDefProcService = new HRBaseServiceHelper("pbs_flowdefproc");

	private static final HRBaseServiceHelper activityService = new HRBaseServiceHelper("epa_activity");

	/**
	 * Target entity of every write in this class: migration, insert, update and batch save all
	 * produce or reload objects of this entity.
	 */
	private static final HRBaseServiceHelper dynPermitService = new HRBaseServiceHelper("epa_dynamicpermission");
	
	private static final AssessFormDomainService ASSESS_FORM_DOMAIN_SERVICE = AssessFormDomainService.getInstance();
	
	private static final FlowDefNodeEntityService FLOW_DEF_NODE_ENTITY_SERVICE = FlowDefNodeEntityService.getInstance();
	
	/**
	 * Property on old scope area entries that names their flow definition node; it is the grouping
	 * key in getScopeCollectionGroupByFlowNodeId.
	 */
	private static final String AFLOWDEFNODE = "aflowdefnode";
	
	/**
	 * Property on old content area entries with the same role, used as the grouping key in
	 * getContentCollectionGroupByFlowNodeId.
	 */
	private static final String PFLOWDEFNODE = "pflowdefnode";
	
	private static  Log LOGGER =LogFactory.getLog(DynPermissionConfigService.class);

	/**
	 * Collects the ids of old settings referenced by any activity plus every setting flagged as
	 * the current version. The set keeps one copy of an id found both ways, so each setting is
	 * migrated once. The ids are then processed in slices of 500.
	 */
	public void migratePermissionData() {
		// Select list for the old entity: header fields, content area entries with their nested
		// field entries, and scope area entries. These are all the values the conversion below
		// reads.
		String perSelectProps = "number,name,assessform,id,perfworkflow.id,excutescheme,id,"
				+ "contentareaentry.id, contentareaentry.areapage, contentareaentry.areapageinsid, contentareaentry.areadisplayitem ,contentareaentry.areapageinsname,"
				+ "contentareaentry.areamodifyitem,contentareaentry.pflowdefnode,contentareaentry.fieldmustinputitem,"
				+ "contentareaentry.fielddissettings,contentareaentry.fieldupsettings,contentareaentry.requiredsettings,"
				+ "contentareaentry.displaysettings,contentareaentry.updatesettings,contentareaentry.contentfieldentry,contentfieldentry.areafield,contentareaentry.contentfieldentry,contentfieldentry.areafieldname,"
				+ "contentareaentry.fielddisplayitem,contentareaentry.fieldmodifyitem,contentareaentry.seq,contentareaentry.contentfieldentry.seq,"
				+ "scopeareaentry.scorecontent, scopeareaentry.scoreshowarea,scopeareaentry.aflowdefnode,scopeareaentry.seq";
		DynamicObject[] activities = activityService.query("processpermsetting.id",
				new QFilter[] { new QFilter("processpermsetting", "is not null", null) });
		Set<Long> permIdSet = new HashSet<>(activities.length);
		for (DynamicObject activity : activities) {
			permIdSet.add(activity.getLong("processpermsetting.id"));
		}
		DynamicObject[] oldPerObjs = permitService.query("id",
				new QFilter[] { new QFilter("iscurrentversion", "=", "1") });
		for (DynamicObject oldPerObj : oldPerObjs) {
			permIdSet.add(oldPerObj.getLong("id"));
		}
		List<Long> permIds = new ArrayList<>(permIdSet.size());
		for (Long permId : permIdSet) {
			permIds.add(permId);
		}
		int beginInd = 0;
		int endInd = 0;
		// Slicing example: 1203 ids gives [0,500), [500,1000) and [1000,1203), because endInd is
		// clamped to the list size. With no ids the loop does not run and nothing is saved.
		while (beginInd < permIds.size()) {
			endInd = (beginInd + 500 > permIds.size()) ? permIds.size() : beginInd + 500;
			doMigratePermissionData(perSelectProps, permIds.subList(beginInd, endInd));
			beginInd = endInd;
		}
	}
	
	/**
	 * Loads one slice of old settings, builds one new record for each, and saves the whole slice
	 * in a single call. For each object, the field-instance map must be built before the content
	 * entries are grouped, because the grouping uses it to resolve field instance ids.
	 */
	private void doMigratePermissionData(String perSelectProps, List<Long> permIds) {
		DynamicObject[] oldPerObjs = permitService.query(perSelectProps,
				new QFilter[] { new QFilter("id", "in", permIds) });
		DynamicObject[] newPermObjs = new DynamicObject[oldPerObjs.length];
		for (int i = 0; i < oldPerObjs.length; i++) {
			DynamicObjectCollection scopeareaentries = oldPerObjs[i].getDynamicObjectCollection("scopeareaentry");
			DynamicObjectCollection contentareaentries = oldPerObjs[i].getDynamicObjectCollection("contentareaentry");
			// Lookup from area config id to (area field id to field entry id) for this setting's
			// assessment form. It is rebuilt for every object, even when several objects share a
			// form.
			Map<Long, Map<Long, Long>> fieldInsIdMap = getFieldInsIdMapByAssessForm(oldPerObjs[i].getDynamicObject("assessform"));
			Map<Long, List<String>> scopeCollectionGroupByFlowNodeId = this
					.getScopeCollectionGroupByFlowNodeId(scopeareaentries);
			Map<Long, List<List<String>>> contentCollectionGroupByFlowNodeId = this
					.getContentCollectionGroupByFlowNodeId(contentareaentries, fieldInsIdMap);
			DynamicObject permobj = getNewDynPermConfigObj(oldPerObjs[i]);
			DynamicObjectCollection configEntries = permobj.getDynamicObjectCollection("perconfigentry");
			// Rows are placed only on nodes reached through this setting's workflow, plus the
			// fixed custom node ids; groups keyed by any other node id are not written.
			convertToCollectionWithOldPerm(configEntries, oldPerObjs[i].getDynamicObject("perfworkflow"),
					scopeCollectionGroupByFlowNodeId, contentCollectionGroupByFlowNodeId);
			newPermObjs[i] = permobj;
		}
		// One save for the whole slice. Each object carries its old id, so the saved records keep
		// the ids of the settings they came from.
		SaveServiceHelper.save(newPermObjs);
	}

	/**
	 * Copies the header fields from the old setting, including its id. bindtype "1" is the same
	 * value queryExistDynPermitObj filters on, so migrated records take part in batchSave
	 * matching.
	 */
	private DynamicObject getNewDynPermConfigObj(DynamicObject perobj) {
		DynamicObject permobj = BusinessDataServiceHelper.newDynamicObject("epa_dynamicpermission");
		permobj.set("id", perobj.getLong("id"));
		permobj.set("number", perobj.getString("number"));
		permobj.set("name", perobj.getString("name"));
		permobj.set("assessform", perobj.getDynamicObject("assessform"));
		permobj.set("excutescheme", perobj.getDynamicObject("excutescheme"));
		permobj.set("perfworkflow", perobj.getDynamicObject("perfworkflow"));
		permobj.set("bindtype", "1");
		return permobj;
	}

	/**
	 * Builds the field-instance map for an assessment form. Employee-info and summary configs are
	 * added first, then each area config entry is resolved through its registered area number.
	 * Entries are skipped when they have no area registration, their number has no mapped entity,
	 * their config fails to load, or the config has no "entryentity" rows.
	 */
	private Map<Long, Map<Long, Long>> getFieldInsIdMapByAssessForm(DynamicObject assessForm) {
		// Reloads the full form by primary key, since the object passed in comes from a query and
		// the "areaconfentry" collection is read from this reloaded copy.
		assessForm = assessFormService.loadSingle(assessForm.getPkValue());
		DynamicObjectCollection areaconfentries = assessForm.getDynamicObjectCollection("areaconfentry");
		Map<Long, Map<Long, Long>> fieldIdMap = new HashMap<>(areaconfentries.size());
		Map<String, HRBaseServiceHelper> serviceMap = new HashMap<>(areaconfentries.size());
		Map<String, String> areaCofigNameMap = getAreaCofigNameByAreaConfigTypeMap();
		String entityName = "";
		processEmpInfoAndSumInfo(assessForm, fieldIdMap);
		for (DynamicObject areaconfentry : areaconfentries) {
			if (areaconfentry.getDynamicObject("areareg") == null) {
				continue;
			}
			entityName = areaCofigNameMap.get(areaconfentry.getDynamicObject("areareg").getString("number"));
			if (StringUtils.isBlank(entityName)) {
				continue;
			}
			// One helper is created per config entity name and reused for later entries of the
			// same type in this form.
			if (!serviceMap.containsKey(entityName)) {
				serviceMap.put(entityName, new HRBaseServiceHelper(entityName));
			}
			DynamicObject areaconf = null;
			// A KDException while loading a config is logged at info level and the entry is
			// skipped, so one bad config does not stop the whole migration slice.
			try {
				areaconf = serviceMap.get(entityName).loadSingle(areaconfentry.getLong("areaconf"));
			}catch (KDException ex) {
				LOGGER.info(ex.getStackTraceMessage());
			}
			if (areaconf == null) {
				continue;
			}
			if (!areaconf.containsProperty("entryentity")) {
				continue;
			}
			if (areaconf.getDynamicObjectCollection("entryentity").size() < 1) {
				continue;
			}
			Long areaconfId = areaconf.getLong("id");
			// Configs met more than once add to the same inner map instead of replacing it.
			if (!fieldIdMap.containsKey(areaconfId)) {
				fieldIdMap.put(areaconfId,
						new HashMap<Long, Long>(areaconf.getDynamicObjectCollection("entryentity").size() * 2));
			}
			for (DynamicObject fieldEntry : areaconf.getDynamicObjectCollection("entryentity")) {
				// Keyed by area field id. If two rows share an area field id, the later row's
				// entry id overwrites the earlier one (HashMap put).
				fieldIdMap.get(areaconfId).put(fieldEntry.getLong("areafield.id"), fieldEntry.getLong("id"));
			}
		}
		return fieldIdMap;
	}

	/**
	 * Adds the form's employee-info and summary configs, loaded by the ids stored on the form, to
	 * the same map. A config that cannot be loaded or has no rows adds nothing.
	 */
	private void processEmpInfoAndSumInfo(DynamicObject assessForm, Map<Long, Map<Long, Long>> fieldIdMap) {
		DynamicObject empinfoconf = BusinessDataServiceHelper.loadSingle(assessForm.getLong("empinfoconf"),
				"epa_empinfoconf");
		DynamicObject sumconf = BusinessDataServiceHelper.loadSingle(assessForm.getLong("sumconf"), "epa_sumconf");
		DynamicObject[] confs = new DynamicObject[] { empinfoconf, sumconf };
		for (DynamicObject areaconf : confs) {
			if (areaconf == null) {
				continue;
			}
			if (!areaconf.containsProperty("entryentity")) {
				continue;
			}
			if (areaconf.getDynamicObjectCollection("entryentity").size() < 1) {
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
	 * Maps an area registration number to the entity that holds its configuration. An area whose
	 * number is not listed here is skipped by getFieldInsIdMapByAssessForm.
	 */
	private Map<String, String> getAreaCofigNameByAreaConfigTypeMap() {
		Map<String, String> map = new HashMap<>(16);
		map.put("epa_customarea", "epa_customareaconf");
		map.put("epa_empinfoarea", "epa_empinfoconf");
		map.put("epa_normindctrarea", "epa_normalconf");
		map.put("epa_plusminusarea", "epa_plusminusconf");
		map.put("epa_attacharea", "epa_attachconf");
		map.put("epa_sumarea", "epa_sumconf");
		return map;
	}

	/**
	 * With no node ids, loads the whole record and fills the header fields and all entries. With
	 * node ids, loads the record through a filter on its id plus an entry whose flowdefnodeid is
	 * in the list, and sets only the entries; the header fields stay unset. Returns null when
	 * nothing matches.
	 */
	public DynamicPermissionConfigVO getDynamicPermissions(Long id, List<Long> flownodeId) {
		DynamicPermissionConfigVO permissionConfigVO = new DynamicPermissionConfigVO();
		DynamicObject dynPermitObj = null;
		if (flownodeId == null || flownodeId.size() == 0) {
			dynPermitObj = dynPermitService.loadSingle(id);
			if (dynPermitObj == null) {
				return null;
			}
			permissionConfigVO.setAssessForm(dynPermitObj.getDynamicObject("assessform"));
			permissionConfigVO.setExcuteScheme(dynPermitObj.getDynamicObject("excutescheme"));
			permissionConfigVO.setPerfWorkflow(dynPermitObj.getDynamicObject("perfworkflow"));
			permissionConfigVO.setPermissionId(dynPermitObj.getLong("id"));
			permissionConfigVO.setPermissionName(dynPermitObj.getString("name"));
		} else {
			dynPermitObj = dynPermitService.loadDynamicObject(new QFilter("id", "=", id)
					.and(new QFilter("perconfigentry.flowdefnodeid", "in", flownodeId)));
		}
		if (dynPermitObj == null) {
			return null;
		}
		permissionConfigVO.setEntriesGroupByNode(dynPermitObj.getDynamicObjectCollection("perconfigentry"));
		
		return permissionConfigVO;
	}

	/**
	 * Converts every VO with the given bind type and saves them in one call, returning whatever
	 * the save call returns.
	 */
	public Object[] insertDynamicPermission(DynamicPermissionConfigVO[] permissionConfigs, String bindType) {
		DynamicObject[] dynPermitObjs = new DynamicObject[permissionConfigs.length];
		for (int i = 0; i < permissionConfigs.length; i++) {
			dynPermitObjs[i] = convertToDynPermitObj(permissionConfigs[i], bindType);
		}
		Object[] datas = SaveServiceHelper.save(dynPermitObjs);
		return datas;
	}

	/**
	 * Saves one VO with bind type "1" and returns the id read back after the save. A null VO
	 * returns 0 without saving.
	 */
	public Long insertDynamicPermission(DynamicPermissionConfigVO permissionConfig) {
		if (permissionConfig == null) {
			return 0L;
		}
		DynamicObject dynPermitObj = convertToDynPermitObj(permissionConfig, "1");
		SaveServiceHelper.save(new DynamicObject[] { dynPermitObj });
		return dynPermitObj.getLong("id");
	}

	/**
	 * Saves all VOs with bind type "1" in one call and returns how many were saved, not an id.
	 * Null or empty input returns 0.
	 */
	public Long insertDynamicPermission(DynamicPermissionConfigVO[] permissionConfigs) {
		if (permissionConfigs == null || permissionConfigs.length == 0) {
			return 0L;
		}
		DynamicObject[] dynPermitObjs = new DynamicObject[permissionConfigs.length];
		for (int i = 0; i < permissionConfigs.length; i++) {
			dynPermitObjs[i] = convertToDynPermitObj(permissionConfigs[i], "1");
		}
		SaveServiceHelper.save(dynPermitObjs);
		return (long) dynPermitObjs.length;
	}

	/**
	 * Replaces the entries of an existing record: it loads the record, clears every
	 * "perconfigentry" row, rebuilds the rows from the VO, and saves. The stored header fields are
	 * kept. Precondition: getPermissionId names an existing record.
	 */
	public void updateDynamicPermission(DynamicPermissionConfigVO permissionConfig) {
		if (permissionConfig == null) {
			return;
		}
		DynamicObject dynPermitObj = dynPermitService.loadSingle(permissionConfig.getPermissionId());
		dynPermitObj.getDynamicObjectCollection("perconfigentry").clear();
		convertToCollection(dynPermitObj.getDynamicObjectCollection("perconfigentry"), permissionConfig);
		SaveServiceHelper.save(new DynamicObject[] { dynPermitObj });
	}

	/**
	 * Applies one source configuration to several execute schemes. The source is converted once. A
	 * record that already exists for a scheme (same assessment form, same workflow, bindtype "1")
	 * gets its entries replaced. Every other scheme gets a new copy that takes its scheme, name
	 * and number from its proper info.
	 */
	public void batchSave(DynamicPermissionBatchVo batchVo) {
		if (batchVo == null || batchVo.getProperInfos() == null || batchVo.getProperInfos().size() < 1) {
			return;
		}
		List<BatchPermissionProperInfo> properInfos = batchVo.getProperInfos();
		DynamicPermissionConfigVO sourceConfigVO = batchVo.getPermissionConfigVO();
		int size = properInfos.size();
		DynamicObject[] dynPermitObjs = new DynamicObject[size];
		BatchPermissionProperInfo properInfo = null;
		// The converted source object is only a template. Its entry collection is reused for each
		// update, and its properties are copied into each new record.
		DynamicObject dynPermitObj = convertToDynPermitObj(sourceConfigVO, "1");//转换成实体对象
		// A source with no assessment form is matched with form id 0. The source workflow must be
		// present, because its id is read directly.
		Map<Long, DynamicObject> existDynPermitObjMap = queryExistDynPermitObj(this.getExecuteSchemeIds(properInfos),
				sourceConfigVO.getAssessForm() != null ? sourceConfigVO.getAssessForm().getLong("id") : 0L,
				sourceConfigVO.getPerfWorkflow().getLong("id"));
		Long schemeId = 0L;
		// Array sizes come from the count of existing matches. Example: 5 schemes with 2 existing
		// records give 3 new slots and 2 update slots.
		DynamicObject[] saveObjs = new DynamicObject[size - existDynPermitObjMap.size()];
		DynamicObject[] updateObjs = new DynamicObject[existDynPermitObjMap.size()];
		int saveInd = 0, updateInd = 0;
		for (int i = 0; i < size; i++) {
			properInfo = properInfos.get(i);
			schemeId = properInfo.getExecuteScheme().getLong("id");
			if (existDynPermitObjMap.containsKey(schemeId)) {
				DynamicObject updateObj = existDynPermitObjMap.get(schemeId);
				DynamicObjectCollection perconfigentries = dynPermitObj.getDynamicObjectCollection("perconfigentry");
				// Nulls the entry ids and marks the rows dirty so they are written as new entries
				// of the record being updated.
				clearEntryId(perconfigentries);
				updateObj.set("perconfigentry", dynPermitObj.getDynamicObjectCollection("perconfigentry"));
				updateObjs[updateInd++] = updateObj;
				// Each updated record is saved right away, one call per record. New records are
				// collected and saved together after the loop.
				SaveServiceHelper.save(new DynamicObject[] { updateObj });
			} else {
				DynamicObject newDynPermitObj = BusinessDataServiceHelper
						.newDynamicObject("epa_dynamicpermission");
				// Starts from a full copy of the template, then overrides the fields that differ
				// per scheme.
				DynamicObjectUtils.copy(dynPermitObj, newDynPermitObj);
				newDynPermitObj.set("excutescheme", properInfo.getExecuteScheme());
				newDynPermitObj.set("name", properInfo.getPermissionName());
				newDynPermitObj.set("number", properInfo.getPermissionNumber());
				saveObjs[saveInd++] = newDynPermitObj;
			}
		}
		SaveServiceHelper.save(saveObjs);
	}

	/**
	 * Sets fixed dirty and business-change flag masks on each entry and clears its id, so the save
	 * treats the entries as new rows.
	 */
	private void clearEntryId(DynamicObjectCollection collection) {
		for(DynamicObject entry : collection) {					
			entry.getDataEntityState().setDirtyFlags(new long[] { 8191L });
			entry.getDataEntityState().setBizChangeFlags(new long[] { 2047L });
			entry.set("id", null);
		}
	}
	
	/**
	 * Copies every property of an existing record into a fresh "epa_dynamicpermission" object,
	 * saves it, and returns the id read from the copy after the save.
	 */
	public Long createNewObjFromSourceObj(Long sourceDynPermId) {
		DynamicObject sourceDynPerm = dynPermitService.loadSingle(sourceDynPermId);
		DynamicObject targetDynPerm = BusinessDataServiceHelper
				.newDynamicObject("epa_dynamicpermission");
		DynamicObjectUtils.copy(sourceDynPerm, targetDynPerm);
		SaveServiceHelper.save(new DynamicObject[] { targetDynPerm });
		return targetDynPerm.getLong("id");
	}
	
	private List<Long> getExecuteSchemeIds(List<BatchPermissionProperInfo> properInfos) {
		List<Long> executeSchemeIds = new ArrayList<>(properInfos.size());
		for (BatchPermissionProperInfo properInfo : properInfos) {
			executeSchemeIds.add(properInfo.getExecuteScheme().getLong("id"));
		}
		return executeSchemeIds;
	}

	/**
	 * Returns a map from execute scheme id to the existing record with bindtype "1" and the given
	 * form and workflow. Returns an empty map when there are none. If two records share a scheme,
	 * the one loaded last wins.
	 */
	private Map<Long, DynamicObject> queryExistDynPermitObj(List<Long> executeSchemeIds, long assessFormId,
			long perfWorkflowId) {
		DynamicObject[] existObjs = dynPermitService.loadDynamicObjectArray(new QFilter[] {
				new QFilter("excutescheme.id", "in", executeSchemeIds)
						.and(new QFilter("assessform.id", "=", assessFormId))
						.and(new QFilter("perfworkflow.id", "=", perfWorkflowId).and(new QFilter("bindtype", "=", "1"))) });
		if (existObjs == null || existObjs.length == 0) {
			return new HashMap<>(16);
		}
		Map<Long, DynamicObject> existObjMap = new HashMap<>(existObjs.length * 2);
		for (DynamicObject existObj : existObjs) {
			existObjMap.put(existObj.getLong("excutescheme.id"), existObj);
		}
		return existObjMap;
	}

	private List<Long> getDynPermitObjIds(DynamicObject[] dynPermitObjs) {
		List<Long> ids = new ArrayList<>(dynPermitObjs.length);
		for (DynamicObject dynPermitObj : dynPermitObjs) {
			ids.add(dynPermitObj.getLong("id"));
		}
		return ids;
	}

	/**
	 * Maps each assessment node id to the primary key of the first workflow entry that references
	 * it. Later entries for the same node are ignored.
	 */
	private Map<Long, Long> getAssessnodeMap(DynamicObjectCollection assessEntries) {
		Map<Long, Long> map = new HashMap<>(16);
		Long nodeId = 0L;
		for (DynamicObject entry : assessEntries) {
			nodeId = entry.getLong("node.id");
			if (map.containsKey(nodeId))
				continue;
			map.put(nodeId, (Long) entry.getPkValue());
		}
		return map;
	}

	/**
	 * Groups old scope entries by their flow definition node. Each entry becomes the JSON of its
	 * score content id, show area id and seq, and input order is kept within a group.
	 */
	private Map<Long, List<String>> getScopeCollectionGroupByFlowNodeId(DynamicObjectCollection entries) {
		Map<Long, List<String>> collmap = new HashMap<>(16);
		for (DynamicObject entry : entries) {
			if (!collmap.containsKey(entry.getLong(AFLOWDEFNODE))) {
				collmap.put(entry.getLong(AFLOWDEFNODE), new ArrayList<>(10));
			}
			collmap.get(entry.getLong(AFLOWDEFNODE)).add(collmaptransferScopeAreaEntryToJson(entry));
		}
		return collmap;
	}

	/**
	 * Groups old content entries by their flow definition node. Each element is a two-item list:
	 * index 0 is the area JSON and index 1 is the field list JSON, which is how the WithOldPerm
	 * methods read them.
	 */
	private Map<Long, List<List<String>>> getContentCollectionGroupByFlowNodeId(DynamicObjectCollection entries,
			Map<Long, Map<Long, Long>> fieldMap) {
		Map<Long, List<List<String>>> collmap = new HashMap<>(16);
		for (DynamicObject entry : entries) {
			if (collmap.get(entry.getLong(PFLOWDEFNODE)) == null) {
				collmap.put(entry.getLong(PFLOWDEFNODE), new ArrayList<>(10));
			}
			collmap.get(entry.getLong(PFLOWDEFNODE)).add(collmaptransferContnetAreaEntryToJson(entry, fieldMap));
		}
		return collmap;
	}

	private String collmaptransferScopeAreaEntryToJson(DynamicObject entry) {
		if (entry == null) {
			return "";
		}
		ScopeAreaBo scopeAreaBo = new ScopeAreaBo();
		scopeAreaBo.setScoreContentId(entry.getLong("scorecontent.id"));
		scopeAreaBo.setScoreShowAreaId(entry.getLong("scoreshowarea.id"));
		scopeAreaBo.setSeq(entry.getInt("seq"));
		return JSON.toJSONString(scopeAreaBo);
	}

	/**
	 * Builds the [area JSON, fields JSON] pair for one old content entry. A null entry yields null
	 * instead of a pair.
	 */
	private List<String> collmaptransferContnetAreaEntryToJson(DynamicObject entry,
			Map<Long, Map<Long, Long>> fieldMap) {
		if (entry == null) {
			return null;
		}
		List<String> list = new ArrayList<>(10);
		ContentAreaBo contentArea = new ContentAreaBo();
		contentArea.setAreapageInsname(entry.getString("areapageinsname"));
		contentArea.setAreapageInsId(entry.getLong("areapageinsid"));
		contentArea.setAreapageId(entry.getLong("areapage.id"));
		contentArea.setAreaModify(entry.getBoolean("areamodifyitem"));
		contentArea.setAreaDisplay(entry.getBoolean("areadisplayitem"));
		contentArea.setSeq(entry.getInt("seq"));
		contentArea.setAreaDisplaySetting(entry.getString("displaysettings"));
		contentArea.setAreaUpdateSetting(entry.getString("updatesettings"));
		list.add(JSON.toJSONString(contentArea));
		List<ContentFieldBo> fields = new ArrayList<>(entry.getDynamicObjectCollection("contentfieldentry").size());
		for (DynamicObject fieldObj : entry.getDynamicObjectCollection("contentfieldentry")) {
			ContentFieldBo fieldBo = new ContentFieldBo();
			fieldBo.setAreaFieldId(fieldObj.getLong("areafield.id"));
			// The field instance id is found by area page instance id, then by area field id. When
			// either lookup misses, the field keeps its name instead, so each field carries an
			// instance id or a name.
			if (fieldMap.containsKey(contentArea.getAreapageInsId())
					&& fieldMap.get(contentArea.getAreapageInsId()).containsKey(fieldBo.getAreaFieldId())) {
				fieldBo.setAreaFieldInsId(fieldMap.get(contentArea.getAreapageInsId()).get(fieldBo.getAreaFieldId()));
			} else {
				fieldBo.setAreaFieldName(fieldObj.getString("areafieldname"));
			}
			fieldBo.setSeq(fieldObj.getInt("seq"));
			Integer buttonSets = 0;
			// Packs three flags into bits. Example: display on, modify off, must-input on gives 1
			// | 0 | 4 = 5.
			fieldBo.setButtonSets(buttonSets | (fieldObj.getBoolean("fielddisplayitem") ? 1 : 0)
					| (fieldObj.getBoolean("fieldmodifyitem") ? 2 : 0)
					| (fieldObj.getBoolean("fieldmustinputitem") ? 4 : 0));
			// The view settings are the plain string concatenation of display, update and required
			// settings, in that order, with no separator.
			fieldBo.setViewSets((fieldObj.getString("fielddissettings") + fieldObj.getString("fieldupsettings")
					+ fieldObj.getString("requiredsettings")));
			fields.add(fieldBo);
		}
		list.add(JSON.toJSONString(fields));
		return list;
	}

	/**
	 * Builds a new record with the VO's header fields and the given bind type, then fills its
	 * entries from the VO's per-node scope and content maps.
	 */
	private DynamicObject convertToDynPermitObj(DynamicPermissionConfigVO configVO, String bindType) {
		DynamicObject permobj = BusinessDataServiceHelper.newDynamicObject("epa_dynamicpermission");
		permobj.set("id", configVO.getPermissionId());
		permobj.set("number", configVO.getPermissionNumber());
		permobj.set("name", configVO.getPermissionName());
		permobj.set("assessform", configVO.getAssessForm());
		permobj.set("excutescheme", configVO.getExcuteScheme());
		permobj.set("perfworkflow", configVO.getPerfWorkflow());
		permobj.set("bindtype", bindType);
		convertToCollection(permobj.getDynamicObjectCollection("perconfigentry"), configVO);
		return permobj;
	}

	/**
	 * Reloads the VO's workflow and walks flow entries, then sub-flow process definitions, then
	 * process nodes. For each node id found in the scope map it adds configtype "1" rows; for each
	 * found in the content map it adds configtype "2" rows with area and field JSON. Rows for node
	 * ids reached neither this way nor as fixed ids are not created. Row order follows the walk,
	 * with scope rows before content rows for each node.
	 */
	private void convertToCollection(DynamicObjectCollection collection, DynamicPermissionConfigVO configVO) {
		Map<Long, List<ScopeAreaEntry>> scopeAreaEntriesMap = configVO.getScopeAreaEntriesMap();
		Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap = configVO.getContentAreaEntriesMap();
		DynamicObject perfWorkflow = configVO.getPerfWorkflow();
		// Precondition: the VO has a workflow. It is reloaded by primary key so that "entryentity"
		// and "flowentry" are available.
		perfWorkflow = flowService.loadSingle(perfWorkflow.getPkValue());
		DynamicObjectCollection assessNodeEntries = perfWorkflow.getDynamicObjectCollection("entryentity");
		Map<Long, Long> assessnodeMap = getAssessnodeMap(assessNodeEntries);
		DynamicObjectCollection flowentries = perfWorkflow.getDynamicObjectCollection("flowentry");
		Long passnodeId = 0L;
		Long passnodeInsId = 0L;
		Long procNodeId = 0L;
		for (DynamicObject flowEntry : flowentries) {
			passnodeId = flowEntry.getLong("passnode");
			passnodeInsId = assessnodeMap.get(passnodeId);
			// Loaded by the flow entry's "flowvid". Its id is stored on each row, so each row
			// records which sub-flow version it came from.
			DynamicObject subflow = subFlowService.loadSingle(flowEntry.getLong("flowvid"));
			if (subflow.getDynamicObjectCollection("entryentity") == null) {
				continue;
			}
			for (DynamicObject flowProcDef : subflow.getDynamicObjectCollection("entryentity")) {
				DynamicObject flowdefproc = flowDefProcService.loadSingle(flowProcDef.getLong("flowdefproc"));
				// Process definitions that cannot be loaded or that have no nodes are skipped.
				if (flowdefproc == null || flowdefproc.getDynamicObjectCollection("nodeentry").size() == 0) {
					continue;
				}
				for (DynamicObject procNode : flowdefproc.getDynamicObjectCollection("nodeentry")) {
					procNodeId = procNode.getLong("id");
					if (scopeAreaEntriesMap != null && scopeAreaEntriesMap.get(procNodeId) != null) {
						for (ScopeAreaEntry scopeAreaEntry : scopeAreaEntriesMap.get(procNodeId)) {
							DynamicObject dynPermitEntry = collection.addNew();
							dynPermitEntry.set("passnodeid", passnodeId);
							dynPermitEntry.set("flowvid", subflow.getLong("id"));
							dynPermitEntry.set("flowdefnodeid", procNodeId);
							dynPermitEntry.set("mainconfiguration", JSON.toJSONString(scopeAreaEntry));
							dynPermitEntry.set("configtype", "1");
						}
					}
					if (contentAreaEntriesMap != null && contentAreaEntriesMap.get(procNodeId) != null) {
						for (ContentAreaEntry contentAreaEntry : contentAreaEntriesMap.get(procNodeId)) {
							DynamicObject dynPermitEntry = collection.addNew();
							// Content rows are given the same flag masks as clearEntryId sets; the
							// scope rows in this walk are not.
							dynPermitEntry.getDataEntityState().setDirtyFlags(new long[] { 8191L });
							dynPermitEntry.getDataEntityState().setBizChangeFlags(new long[] { 2047L });
							dynPermitEntry.set("passnodeid", passnodeId);
							dynPermitEntry.set("flowvid", subflow.getLong("id"));
							dynPermitEntry.set("flowdefnodeid", procNodeId);
							dynPermitEntry.set("mainconfiguration", getContentAreaInfo(contentAreaEntry));
							dynPermitEntry.set("fieldconfiguration_tag",
									getContentFieldInfo(contentAreaEntry.getFieldEntries()));
							dynPermitEntry.set("configtype", "2");
						}
					}
				}
			}
		}
		// After the workflow walk, rows are added for two fixed node ids that are not reached
		// through sub-flows.
		processCustomFlowDefNode(collection, scopeAreaEntriesMap, contentAreaEntriesMap , new Long[] {8L, 1500000000000000000L});
	}
	
	/**
	 * For each fixed node id, adds its scope rows and then its content rows. These rows use the
	 * node id as both passnodeid and flowdefnodeid, and flowvid 0, because no sub-flow is
	 * involved.
	 */
	private void processCustomFlowDefNode(DynamicObjectCollection collection,
			Map<Long, List<ScopeAreaEntry>> scopeAreaEntriesMap, Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap, Long[] customNodeIds) {
		for (Long customNodeId : customNodeIds) {
			if (scopeAreaEntriesMap != null && scopeAreaEntriesMap.get(customNodeId) != null) {
				for (ScopeAreaEntry scopeAreaEntry : scopeAreaEntriesMap.get(customNodeId)) {
					DynamicObject dynPermitEntry = collection.addNew();
					dynPermitEntry.getDataEntityState().setDirtyFlags(new long[] { 8191L });
					dynPermitEntry.getDataEntityState().setBizChangeFlags(new long[] { 2047L });
					dynPermitEntry.set("passnodeid", customNodeId);
					dynPermitEntry.set("flowvid", 0L);
					dynPermitEntry.set("flowdefnodeid", customNodeId);
					dynPermitEntry.set("mainconfiguration", JSON.toJSONString(scopeAreaEntry));
					dynPermitEntry.set("configtype", "1");
				}
			}
			if (contentAreaEntriesMap != null && contentAreaEntriesMap.get(customNodeId) != null) {
				for (ContentAreaEntry contentAreaEntry : contentAreaEntriesMap.get(customNodeId)) {
					DynamicObject dynPermitEntry = collection.addNew();
					dynPermitEntry.getDataEntityState().setDirtyFlags(new long[] { 8191L });
					dynPermitEntry.getDataEntityState().setBizChangeFlags(new long[] { 2047L });
					dynPermitEntry.set("passnodeid", customNodeId);
					dynPermitEntry.set("flowvid", 0L);
					dynPermitEntry.set("flowdefnodeid", customNodeId);
					dynPermitEntry.set("mainconfiguration", getContentAreaInfo(contentAreaEntry));
					dynPermitEntry.set("fieldconfiguration_tag",
							getContentFieldInfo(contentAreaEntry.getFieldEntries()));
					dynPermitEntry.set("configtype", "2");
				}
			}
		}
	}
	
	/**
	 * Same walk as convertToCollection, but it takes the JSON strings already built from old
	 * settings and also stores the sub-flow's "boid" as flowid. The fixed-node rows are appended
	 * afterwards.
	 */
	private void convertToCollectionWithOldPerm(DynamicObjectCollection collection, DynamicObject perfWorkflow,
			Map<Long, List<String>> scopeCollectionGroupByFlowNodeId,
			Map<Long, List<List<String>>> contentCollectionGroupByFlowNodeId) {
		perfWorkflow = flowService.loadSingle(perfWorkflow.getPkValue());
		DynamicObjectCollection flowentries = perfWorkflow.getDynamicObjectCollection("flowentry");
		Long passnodeId = 0L;
		Long procNodeId = 0L;
		for (DynamicObject flowEntry : flowentries) {
			passnodeId = flowEntry.getLong("passnode");
			DynamicObject subflow = subFlowService.loadSingle(flowEntry.getLong("flowvid"));
			if (subflow.getDynamicObjectCollection("entryentity") == null) {
				continue;
			}
			for (DynamicObject flowProcDef : subflow.getDynamicObjectCollection("entryentity")) {
				DynamicObject flowdefproc = flowDefProcService.loadSingle(flowProcDef.getLong("flowdefproc"));
				if (flowdefproc == null || flowdefproc.getDynamicObjectCollection("nodeentry").size() == 0) {
					continue;
				}
				for (DynamicObject procNode : flowdefproc.getDynamicObjectCollection("nodeentry")) {
					procNodeId = procNode.getLong("id");
					if (scopeCollectionGroupByFlowNodeId != null
							&& scopeCollectionGroupByFlowNodeId.get(procNodeId) != null) {
						// Each string is already the JSON of one old scope entry and is stored as
						// it is.
						for (String scopeAreaEntry : scopeCollectionGroupByFlowNodeId.get(procNodeId)) {
							DynamicObject dynPermitEntry = collection.addNew();
							dynPermitEntry.set("passnodeid", passnodeId);
							dynPermitEntry.set("flowvid", subflow.getLong("id"));
							dynPermitEntry.set("flowid", subflow.getLong("boid"));
							dynPermitEntry.set("flowdefnodeid", procNodeId);
							dynPermitEntry.set("mainconfiguration", scopeAreaEntry);
							dynPermitEntry.set("configtype", "1");
						}
					}
					if (contentCollectionGroupByFlowNodeId != null
							&& contentCollectionGroupByFlowNodeId.get(procNodeId) != null) {
						for (List<String> contentInfos : contentCollectionGroupByFlowNodeId.get(procNodeId)) {
							DynamicObject dynPermitEntry = collection.addNew();
							dynPermitEntry.set("passnodeid", passnodeId);
							dynPermitEntry.set("flowvid", subflow.getLong("id"));
							dynPermitEntry.set("flowid", subflow.getLong("boid"));
							dynPermitEntry.set("flowdefnodeid", procNodeId);
							// Index 0 holds the area JSON and index 1 the field list JSON, in the
							// order collmaptransferContnetAreaEntryToJson adds them.
							dynPermitEntry.set("mainconfiguration", contentInfos.get(0));
							dynPermitEntry.set("fieldconfiguration_tag", contentInfos.get(1));
							dynPermitEntry.set("configtype", "2");
						}
					}
				}
			}
		}
		
		// The fixed node ids are handled only when a content grouping exists.
		if (contentCollectionGroupByFlowNodeId != null) {
			processCustomFlowDefNodeWithOldPerm(collection, scopeCollectionGroupByFlowNodeId, contentCollectionGroupByFlowNodeId, new Long[] { 8L, 1500000000000000000L });
		}

	}

	/**
	 * Adds rows for the fixed node ids from the migration groupings, with flowvid 0 and the node
	 * id as both passnodeid and flowdefnodeid. Both maps are dereferenced without a null check, so
	 * the caller must pass non-null maps.
	 */
	private void processCustomFlowDefNodeWithOldPerm(DynamicObjectCollection collection,
			Map<Long, List<String>> scopeCollectionGroupByFlowNodeId,
			Map<Long, List<List<String>>> contentCollectionGroupByFlowNodeId, Long[] customNodeIds) {
		for (Long customNodeId : customNodeIds) {
			if (scopeCollectionGroupByFlowNodeId.containsKey(customNodeId)) {
				for (String scopeAreaEntry : scopeCollectionGroupByFlowNodeId.get(customNodeId)) {
					DynamicObject dynPermitEntry = collection.addNew();
					dynPermitEntry.set("passnodeid", customNodeId);
					dynPermitEntry.set("flowvid", 0L);
					dynPermitEntry.set("flowdefnodeid", customNodeId);
					dynPermitEntry.set("mainconfiguration", scopeAreaEntry);
					dynPermitEntry.set("configtype", "1");
				}
			}
			if (contentCollectionGroupByFlowNodeId.containsKey(customNodeId)) {
				for (List<String> contentAreaInfos : contentCollectionGroupByFlowNodeId.get(customNodeId)) {
					DynamicObject dynPermitEntry = collection.addNew();
					dynPermitEntry.set("passnodeid", customNodeId);
					dynPermitEntry.set("flowvid", 0L);
					dynPermitEntry.set("flowdefnodeid", customNodeId);
					dynPermitEntry.set("mainconfiguration", contentAreaInfos.get(0));
					dynPermitEntry.set("fieldconfiguration_tag", contentAreaInfos.get(1));
					dynPermitEntry.set("configtype", "2");
				}
			}
		}
	}
	/**
	 * Copies the entry's properties into a ContentAreaBo and serializes it. This is the same JSON
	 * shape that migration stores as mainconfiguration.
	 */
	private String getContentAreaInfo(ContentAreaEntry contentAreaEntry) {
		ContentAreaBo areaBo = new ContentAreaBo();
		areaBo.copyProperties(contentAreaEntry);
		return JSON.toJSONString(areaBo);
	}
	/**
	 * Copies each field entry into a ContentFieldBo, keeping list order, and serializes the list.
	 * An empty list gives the JSON "[]".
	 */
	private String getContentFieldInfo(List<ContentFieldEntry> fieldEntries) {
		List<ContentFieldBo> fieldBos = new ArrayList<>(fieldEntries.size());
		ContentFieldBo contentFieldBo = null;
		for (int i = 0; i < fieldEntries.size(); i++) {
			contentFieldBo = new ContentFieldBo();
			contentFieldBo.copyProperties(fieldEntries.get(i));
			fieldBos.add(contentFieldBo);
		}
		return JSON.toJSONString(fieldBos);
	}

	/**
	 * Reads the VO cached under the key and loads its record to get the assessment form. When the
	 * form has a score system, every node whose content list is empty and that maps to an
	 * assessment node gets default areas. Result confirmation nodes are filled from ScopeAreaUtils
	 * and ContentAreaUtils. Indicator development and performance evaluation nodes are filled from
	 * the show-area map and ContentAreaUtils. The VO is then written back for one day.
	 */
	public DynamicPermissionConfigVO getDynamicPermissionsWithNode(String dynamicPermissionKey) {
		DistributeSessionlessCache commonRegionCache = CacheFactory.getCommonCacheFactory()
				.getDistributeSessionlessCache("commonRegion");
		String dynamicPermissionString = (String)commonRegionCache.get(dynamicPermissionKey);
		// Precondition: the cache holds a JSON DynamicPermissionConfigVO under this key whose
		// permission id matches a stored record.
		DynamicPermissionConfigVO dynamicPermissionConfigVO = JSON.parseObject(dynamicPermissionString, DynamicPermissionConfigVO.class);
		Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap = dynamicPermissionConfigVO.getContentAreaEntriesMap();
		DynamicObject dynPermitObj = dynPermitService.queryOne("id,assessform,excutescheme,perfworkflow", new QFilter("id","=",dynamicPermissionConfigVO.getPermissionId()));
		//查询方案
		long assessFormId = dynPermitObj.getLong("assessform.id");
		DynamicObject areaForm = ASSESS_FORM_DOMAIN_SERVICE.queryScoreSystemByAssessForm(assessFormId);
		//方案不空,业绩评估对方案有依赖 
		if(areaForm != null) {
			DynamicObjectCollection areColls = areaForm.getDynamicObjectCollection("areaconfentry");
			AreaCollBO areaCollBO = PresetUtils.getAreaCollBo(areColls);
			DynamicObject empAndSumForm = ASSESS_FORM_DOMAIN_SERVICE.queryAssessForm(assessFormId);
			EmpSumBO empSumBO = PresetUtils.setEmpAndSum(empAndSumForm);		
			// The area field ids collected from the area configs and the employee-info and summary
			// settings; the default scope entries are built from these.
			Set<Long> areaFieldNameSet = PresetUtils.getAreaFieldNameSet(areColls, empSumBO, areaCollBO);
			for(Map.Entry<Long, List<ContentAreaEntry>> entry: contentAreaEntriesMap.entrySet()) {
				//获取到流程节点对应的内容区域配置为空时,需要取获取默认值
				if(HRObjectUtils.isEmpty(entry.getValue()) || entry.getValue().size() == 0) {
					long flowdefnodeid = entry.getKey();
					// Nodes that have no assessment-node mapping keep their empty content list.
					if(dynamicPermissionConfigVO.getFlowNodeWithAssnodeMap().get(flowdefnodeid) != null) {
						long assessNodeId = dynamicPermissionConfigVO.getFlowNodeWithAssnodeMap().get(flowdefnodeid);
						if(assessNodeId == PassessNodeEnum.RESULT_CONFIRMATION.getValue()) {
							List<ScopeAreaEntry> list = ScopeAreaUtils.processResultAndCompleteAreaEntry(areaFieldNameSet, PassessNodeEnum.RESULT_CONFIRMATION.getValue());
							if(!list.isEmpty()) {
								// Result-confirmation defaults are stored under the enum value as
								// key, not under the flow definition node id the loop is visiting.
								dynamicPermissionConfigVO.getScopeAreaEntriesMap().put(PassessNodeEnum.RESULT_CONFIRMATION.getValue(), list);
							}
							DynamicObject perfWorkflow = BusinessDataServiceHelper.loadSingle(dynPermitObj.getLong("perfworkflow.id"), "epa_perfworkflow");	
							List<ContentAreaEntry> contentAreaEntryList = ContentAreaUtils.processResultAndCompleteContentArea(areColls, empSumBO, PassessNodeEnum.RESULT_CONFIRMATION.getValue(), areaCollBO, perfWorkflow);
							if(!contentAreaEntryList.isEmpty()) {
								dynamicPermissionConfigVO.getContentAreaEntriesMap().put(PassessNodeEnum.RESULT_CONFIRMATION.getValue(), contentAreaEntryList);
							}							
						//流程节点对应的考核节点为"指标制定"和"业绩评估"
						}else if(assessNodeId == PassessNodeEnum.INDICATOR_DEVELOPMENT.getValue() || assessNodeId == PassessNodeEnum.PERFORMANCE_EVALUATION.getValue()) {
							DynamicObject flowDefNodeObj = FLOW_DEF_NODE_ENTITY_SERVICE.getFlowDefNode(flowdefnodeid);
							if(!HRObjectUtils.isEmpty(flowDefNodeObj)) {
								Long nodeTypeId = flowDefNodeObj.getLong("nodetype.id");
								List<ScopeAreaEntry> list = new ArrayList<>(areaFieldNameSet.size());
								//对查询到的内容区域字段配置过滤,筛掉不可见的区域内容区域字段
								for(Long areaFieldNameId: areaFieldNameSet) {
									String key = MapKeyUtils.getShowAreaCombineKey(assessNodeId, nodeTypeId,areaFieldNameId,flowDefNodeObj.getLong("id"));
									if(null != PermissionShowAreaMap.getAreaDisplayMapValue(key)) {
										ScopeAreaEntry scopeAreaEntry = new ScopeAreaEntry();
										scopeAreaEntry.setScoreContentId(areaFieldNameId);	
										scopeAreaEntry.setScoreShowAreaId(PermissionShowAreaMap.getAreaDisplayMapValue(key));
										scopeAreaEntry.setSeq(PermissionShowAreaMap.getAreaSeqMapValue(areaFieldNameId));
										list.add(scopeAreaEntry);
									}
								}
								if(!list.isEmpty())
									dynamicPermissionConfigVO.getScopeAreaEntriesMap().put(flowDefNodeObj.getLong("id"), list);
								//获取对应权限范围内容区域
								List<ContentAreaEntry> contentAreaEntryList = new ArrayList<>();
								// Employee and summary areas are added first, then the other
								// areas, so they come first in the list stored for this node.
								ContentAreaUtils.processEmpAndSumArea(contentAreaEntryList, empSumBO, assessNodeId, nodeTypeId, flowDefNodeObj.getLong("id"));				
								ContentAreaUtils.processOthersArea(contentAreaEntryList, areColls, assessNodeId, areaCollBO, flowDefNodeObj.getLong("id"), nodeTypeId);
							 if(!contentAreaEntryList.isEmpty())
								dynamicPermissionConfigVO.getContentAreaEntriesMap().put(flowDefNodeObj.getLong("id"), contentAreaEntryList);
							}						
						}
					}
				}
			}
		}
		
		// The cache is written even when the form has no score system, which refreshes the one-day
		// expiry with an unchanged VO.
		commonRegionCache.put(dynamicPermissionKey, JSON.toJSONString(dynamicPermissionConfigVO), 1,
				TimeUnit.DAYS);
		return dynamicPermissionConfigVO;
	}
	//考核表单的方案为空时，也按默认配置进行赋权和汇总区的显示处理
	public DynamicPermissionConfigVO getDynamicPermissionsWithNode(String dynamicPermissionKey,String assessFormIdStr,Long activityNodeId) {
		DistributeSessionlessCache commonRegionCache = CacheFactory.getCommonCacheFactory()
				.getDistributeSessionlessCache("commonRegion");
		String dynamicPermissionString = (String)commonRegionCache.get(dynamicPermissionKey);
		DynamicPermissionConfigVO dynamicPermissionConfigVO = JSON.parseObject(dynamicPermissionString, DynamicPermissionConfigVO.class);
		Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap = dynamicPermissionConfigVO.getContentAreaEntriesMap();
		DynamicObject dynPermitObj = dynPermitService.queryOne("id,assessform,excutescheme,perfworkflow", new QFilter("id","=",dynamicPermissionConfigVO.getPermissionId()));
		//查询方案
		if(StringUtils.isBlank(assessFormIdStr) && (dynPermitObj.getDynamicObject("assessform") ==null ||dynPermitObj.getLong("assessform.id")==0L)) {
			// Precondition for this branch: the content map has a list for activityNodeId. The
			// summary area is added with seq 1.
			addSummaryInfoArea(contentAreaEntriesMap.get(activityNodeId), 1, activityNodeId);
			commonRegionCache.put(dynamicPermissionKey, JSON.toJSONString(dynamicPermissionConfigVO), 1,
					TimeUnit.DAYS);
			return dynamicPermissionConfigVO;
		}
		// The argument takes priority over the stored form. A non-blank value that is not a number
		// throws NumberFormatException.
		Long assessFormId=StringUtils.isNotBlank(assessFormIdStr)?Long.parseLong(assessFormIdStr):dynPermitObj.getLong("assessform.id");
		DynamicObject areaForm = ASSESS_FORM_DOMAIN_SERVICE.queryScoreSystemByAssessForm(assessFormId);		
		//方案不空,业绩评估对方案有依赖 
		if(areaForm != null) {
			DynamicObjectCollection areColls = areaForm.getDynamicObjectCollection("areaconfentry");
			AreaCollBO areaCollBO = PresetUtils.getAreaCollBo(areColls);
			DynamicObject empAndSumForm = ASSESS_FORM_DOMAIN_SERVICE.queryAssessForm(assessFormId);
			EmpSumBO empSumBO = PresetUtils.setEmpAndSum(empAndSumForm);
			Set<Long> areaFieldNameSet = PresetUtils.getAreaFieldNameSet(areColls, empSumBO, areaCollBO);
			for(Map.Entry<Long, List<ContentAreaEntry>> entry: contentAreaEntriesMap.entrySet()) {
				//获取到流程节点对应的内容区域配置为空时,需要取获取默认值
				if(HRObjectUtils.isEmpty(entry.getValue()) || entry.getValue().size() == 0) {
					long flowdefnodeid = entry.getKey();
					if(dynamicPermissionConfigVO.getFlowNodeWithAssnodeMap().get(flowdefnodeid) != null) {
						long assessNodeId = dynamicPermissionConfigVO.getFlowNodeWithAssnodeMap().get(flowdefnodeid);
						if(assessNodeId == PassessNodeEnum.RESULT_CONFIRMATION.getValue()) {
							List<ScopeAreaEntry> list = ScopeAreaUtils.processResultAndCompleteAreaEntry(areaFieldNameSet, PassessNodeEnum.RESULT_CONFIRMATION.getValue());
							if(!list.isEmpty()) {
								dynamicPermissionConfigVO.getScopeAreaEntriesMap().put(PassessNodeEnum.RESULT_CONFIRMATION.getValue(), list);
							}
							DynamicObject perfWorkflow = BusinessDataServiceHelper.loadSingle(dynPermitObj.getLong("perfworkflow.id"), "epa_perfworkflow");	
							List<ContentAreaEntry> contentAreaEntryList = ContentAreaUtils.processResultAndCompleteContentArea(areColls, empSumBO, PassessNodeEnum.RESULT_CONFIRMATION.getValue(), areaCollBO, perfWorkflow);
							if(!contentAreaEntryList.isEmpty()) {
								dynamicPermissionConfigVO.getContentAreaEntriesMap().put(PassessNodeEnum.RESULT_CONFIRMATION.getValue(), contentAreaEntryList);
							}							
						//流程节点对应的考核节点为"指标制定"和"业绩评估"
						}else if(assessNodeId == PassessNodeEnum.INDICATOR_DEVELOPMENT.getValue() || assessNodeId == PassessNodeEnum.PERFORMANCE_EVALUATION.getValue()) {
							DynamicObject flowDefNodeObj = FLOW_DEF_NODE_ENTITY_SERVICE.getFlowDefNode(flowdefnodeid);
							if(!HRObjectUtils.isEmpty(flowDefNodeObj)) {
								Long nodeTypeId = flowDefNodeObj.getLong("nodetype.id");
								List<ScopeAreaEntry> list = new ArrayList<>(areaFieldNameSet.size());
								//对查询到的内容区域字段配置过滤,筛掉不可见的区域内容区域字段
								for(Long areaFieldNameId: areaFieldNameSet) {
									String key = MapKeyUtils.getShowAreaCombineKey(assessNodeId, nodeTypeId,areaFieldNameId,flowDefNodeObj.getLong("id"));
									if(null != PermissionShowAreaMap.getAreaDisplayMapValue(key)) {
										ScopeAreaEntry scopeAreaEntry = new ScopeAreaEntry();
										scopeAreaEntry.setScoreContentId(areaFieldNameId);	
										scopeAreaEntry.setScoreShowAreaId(PermissionShowAreaMap.getAreaDisplayMapValue(key));
										scopeAreaEntry.setSeq(PermissionShowAreaMap.getAreaSeqMapValue(areaFieldNameId));
										list.add(scopeAreaEntry);
									}
								}
								if(!list.isEmpty())
									dynamicPermissionConfigVO.getScopeAreaEntriesMap().put(flowDefNodeObj.getLong("id"), list);
								//获取对应权限范围内容区域
								List<ContentAreaEntry> contentAreaEntryList = new ArrayList<>();
								ContentAreaUtils.processEmpAndSumArea(contentAreaEntryList, empSumBO, assessNodeId, nodeTypeId, flowDefNodeObj.getLong("id"));				
								ContentAreaUtils.processOthersArea(contentAreaEntryList, areColls, assessNodeId, areaCollBO, flowDefNodeObj.getLong("id"), nodeTypeId);
							 if(!contentAreaEntryList.isEmpty())
								dynamicPermissionConfigVO.getContentAreaEntriesMap().put(flowDefNodeObj.getLong("id"), contentAreaEntryList);
							}						
						}
					}
				}
			}
		}	
		commonRegionCache.put(dynamicPermissionKey, JSON.toJSONString(dynamicPermissionConfigVO), 1,TimeUnit.DAYS);
		return dynamicPermissionConfigVO;
	}
	/**
	 * Appends one summary content area with a localized name and a fixed area registration id used
	 * as both page id and instance id. Its display and update flags and settings are read from
	 * PermissionAreaMap with a key built from the activity node id and that registration id. It
	 * has no field entries.
	 */
	private void addSummaryInfoArea(List<ContentAreaEntry> areaEntries,Integer seq, Long activityNodeId) {
		String areaName=ResManager.loadKDString("汇总信息区","DynPermissionConfigService_0",
                "opmc-epa-formplugin");
		long areaRegId=1960097310314606592L;//表单区域注册业务id
		String key=MapKeyUtils.getAreaCombineKey(activityNodeId, 0L, areaRegId, 0L);
		ContentAreaEntry areaEntry =new ContentAreaEntry();
		areaEntry.setAreapageInsname(areaName);
		areaEntry.setAreapageInsId(areaRegId);
		areaEntry.setAreapageId(areaRegId);
		areaEntry.setSeq(seq);
		areaEntry.setAreaModify(PermissionAreaMap.getAreaUpdate(key));
		areaEntry.setAreaDisplay(PermissionAreaMap.getAreaDisplay(key));
		areaEntry.setAreaDisplaySetting(PermissionAreaMap.getAreaDisplayMapValue(key));
		areaEntry.setAreaUpdateSetting(PermissionAreaMap.getAreaUpdateMapValue(key));
		areaEntry.setFieldEntries(new ArrayList<ContentFieldEntry>(10));
		areaEntries.add(areaEntry);
	}
}
