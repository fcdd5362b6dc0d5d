/*
 * Manages the assessment objects that link performance files to an assessment scheme, mostly by
 * delegating to the entity, performance-file and admin-org services held in static fields. The two
 * save paths first load the scheme's cycle info and its existing objects and match incoming
 * performance files by file id. Matches are reused and only get a blank start cycle filled in.
 * Unmatched files become new objects whose start and end cycle strings come from the scheme or
 * from an activity's execute-scheme time tag. The delete methods turn an org map into a list of
 * org ids and then delete whatever assessment objects the matching query returns.
 */
package kd.opmc.epa.business.domain.scheme.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.scheme.entityservice.AssessGroupEntityService;
import kd.opmc.epa.business.domain.scheme.entityservice.AssessObjectEntityService;
import kd.opmc.pbs.business.external.haos.IHAOSBatchAdminOrgInfoQueryService;
import kd.opmc.pmd.business.domain.perffile.entityservice.PerffileEntityService;
import kd.opmc.pmd.business.domain.perffile.service.PerffileDomainService;

/**
 * 考核对象领域层服务类
 *
 */
public class AssessObjectDomainService {

    /**
     * 考核对象实体对象
     */
    private static final AssessObjectEntityService ASSESS_OBJECT_ENTITY_SERVICE = AssessObjectEntityService.getInstance();

    /**
     * 绩效档案领域层服务
     */
    private static final PerffileDomainService PERFFILE_DOMAIN_SERVICE = PerffileDomainService.getInstance();

    /**
     * 行政组织服务
     */
    private static final IHAOSBatchAdminOrgInfoQueryService HAOS_BATCH_ADMIN_ORG_INFO_QUERY_SERVICE = IHAOSBatchAdminOrgInfoQueryService.getInstance();

    /**
     * 考核方案基础信息领域层服务
     */
    private static final SchemeBaseInfoDomainService SCHEME_BASE_INFO_DOMAIN_SERVICE = SchemeBaseInfoDomainService.getInstance();

    /**
     * Entity service for the pmd_perffile entity, used here only by countNoJoinObj.
     */
    private static final PerffileEntityService PERF_FILE_ENTITY = PerffileEntityService.getInstance();

    /**
     * Used only to fetch the scheme's default assessment group, which saveJoinSchemeAssessObject
     * puts on every object it creates.
     */
    private static final AssessGroupEntityService ASSESS_GROUP_ENTITY_SERVICE = AssessGroupEntityService.getInstance();


    /**
     * 考核对象查询字段
     */
    private static final String ACTIVITY_SELECT_FIELDS = "id,perfile,perfile.empposrel,perfile.sourcevid,assgroup,"
            + "startcycle,endcycle,creator,createtime,"
            + "modifier,modifytime,scheme,lastjoindate,"
            + "datasource,datasourcetype,person,empposorgrel,employee";



    /**
     * 获取考核对象领域层服务实例对象
     * @return 考核对象领域层服务实例对象
     */
    public static AssessObjectDomainService getInstance() {
        // Instances come from ServiceFactory rather than a constructor; the class keeps no
        // per-instance state, because every dependency is a static field.
        return ServiceFactory.getService(AssessObjectDomainService.class);
    }

    /**
     * 保存考核对象
     * @param dataEntities 考核对象对象数组
     */
    public void save(DynamicObject[] dataEntities) {
        ASSESS_OBJECT_ENTITY_SERVICE.save(dataEntities);
    }

    /**
     * 获取绩效档案集合
     * @param ids 绩效档案ID集合
     * @return 绩效档案对象数组
     */
    public DynamicObject[] getPerffileListByIds(List<Long> ids) {
        // Performance-file fields needed to build assessment objects from a file: the person,
        // employee and position relations plus the affiliated admin org.
        String selectFields = "id,person,empposorgrel,employee, affiliateadminorg";
        return PERFFILE_DOMAIN_SERVICE.getPerffileListByIds(selectFields, ids);
    }

    /**
     * 创建一个空的实体对象
     * @return 实体对象
     */
    public DynamicObject generateEmpty() {
        return ASSESS_OBJECT_ENTITY_SERVICE.generateEmptyDynamicObject();
    }

    /**
     * 更新实体对象
     * @param dataEntities 实体对象数组
     */
    public void update(DynamicObject[] dataEntities) {
        ASSESS_OBJECT_ENTITY_SERVICE.updateDatas(dataEntities);
    }

    /**
     * 根据ID获取实体对象
     * @param ids ID集合
     * @return 实体对象数组
     */
    public DynamicObject[] loadDynamicObjectArrayByIds(Object[] ids) {
        // Loads full assessment-object rows of the epa_assessobject entity by primary key.
        return ASSESS_OBJECT_ENTITY_SERVICE.loadDynamicObjectArray("epa_assessobject", ids);
    }

    /**
     * 获取方案内的应用对象集合
     * @param schemeId 方案ID
     * @return 应用对象对象数组
     */
    public DynamicObject[] queryListBySchemeId(Long schemeId) {
        return ASSESS_OBJECT_ENTITY_SERVICE.queryListBySchemeId(ACTIVITY_SELECT_FIELDS, schemeId);
    }

    /**
     * 根据考核组ID获取考核对象集合
     * @param assessGroupIdList 考核组ID集合
     * @return 考核对象对象数组
     */
    public DynamicObject[] queryListByAssessGroupIdList(List<Long> assessGroupIdList) {
        return ASSESS_OBJECT_ENTITY_SERVICE.queryListByAssessGroupIdList(ACTIVITY_SELECT_FIELDS, assessGroupIdList);
    }

    /**
     * 批量获取所有子组织
     * @param orgIdList 组织ID集合
     * @param date 日期
     * @return 组织列表
     */
    public List<Map<String, Object>> batchGetAllSubOrg(List<Long> orgIdList, Date date) {
        return HAOS_BATCH_ADMIN_ORG_INFO_QUERY_SERVICE.batchGetAllSubOrg(orgIdList, date);
    }

    /**
     * 获取方案内的应用对象集合
     * @param schemeId 方案ID
     * @return 考核对象数组
     */
    public DynamicObject[] queryPerffileBySchemeId(Long schemeId) {
        // Only id, perfile and startcycle are read, which is all the save methods need to match
        // existing objects and to fill in a blank start cycle before re-saving them.
        return ASSESS_OBJECT_ENTITY_SERVICE.queryListBySchemeId("id,perfile,startcycle", schemeId);
    }

    /**
     * 保存考核对象
     * @param schemeId 方案ID
     * @param assessObjectColl 考核对象集合
     * @return 考核对象对象数组
     */
    public DynamicObject[] saveAssessObject(Long schemeId, DynamicObjectCollection assessObjectColl, DynamicObject activity) {
        // Passes an empty update flag, so new objects get both a start cycle and an end cycle.
        return saveAssessObjectDetail(schemeId, assessObjectColl, activity, "");
    }

    /**
     * 根据方案ID保存考核对象
     *
     * @param schemeId 方案ID
     * @param assessObjectColl 考核对象集合
     * @return 考核对象对象数组
     */
    public DynamicObject[] saveAssessObjectWithInput(Long schemeId, DynamicObjectCollection assessObjectColl, DynamicObject activity) {
        // Flag "1" makes saveAssessObjectDetail leave startcycle and endcycle unset on the objects
        // it creates.
        return saveAssessObjectDetail(schemeId, assessObjectColl, activity, "1");
    }


    /**
     * 保存考核对象详细信息
     *
     * @param schemeId 方案ID
     * @param assessObjectColl 考核对象集合
     * @param activity 应用周期
     * @param updateFlag 更新标记
     * @return 考核对象对象数组
     */
    private DynamicObject[] saveAssessObjectDetail(Long schemeId, DynamicObjectCollection assessObjectColl, DynamicObject activity, String updateFlag) {
        // 获取方案基础信息
        DynamicObject scheme = SCHEME_BASE_INFO_DOMAIN_SERVICE.queryCycleInfoById(schemeId);
        // A missing scheme ends the call with null rather than an empty array, so callers must
        // handle null.
        if (HRObjectUtils.isEmpty(scheme)) {
            return null;
        }

        // 获取应用对象
        DynamicObject[] savedAssessObject = this.queryPerffileBySchemeId(schemeId);
        // Keys the scheme's existing objects by performance-file id; Collectors.toMap throws
        // IllegalStateException if two objects in the scheme share the same file.
        Map<Long, DynamicObject> assessObjectIdDynObjMap = Arrays.stream(savedAssessObject).collect(
                Collectors.toMap(pf -> pf.getLong("perfile.id"), pf -> pf));

        // 保存临时列表
        List<DynamicObject> tempList = new ArrayList<>(10);

        // 更新周期列表
        List<DynamicObject> updatateCycleList = new ArrayList<>(10);

        // 已经保存的考核对象ID
        List<Long> savedAssessObjectIdList = new ArrayList<>(10);

        // 开始周期
        String startCycle = activity == null ? HRDateTimeUtils.format(scheme.getDate("startyear"), "yyyy") + scheme.getDynamicObject("starttimetag").getString("name") : getStartYearByActivity(scheme, activity);

        // 遍历考核对象
        for (DynamicObject assessDynObj : assessObjectColl) {
            // Incoming rows are matched through their perffile reference and must also carry
            // group, person, empposorgrel and employee.
            DynamicObject savedAssessObjectDynObj = assessObjectIdDynObjMap.get(assessDynObj.getLong("perffile.id"));
            // The file is already in the scheme, so no new object is created. Its id is kept so
            // the full row can be returned, and it is re-saved only when its start cycle is blank.
            if (savedAssessObjectDynObj != null) {
                savedAssessObjectIdList.add(savedAssessObjectDynObj.getLong("id"));
                if (HRStringUtils.isEmpty(savedAssessObjectDynObj.getString("startcycle"))) {
                    savedAssessObjectDynObj.set("startcycle", startCycle);
                    updatateCycleList.add(savedAssessObjectDynObj);
                }
                continue;
            }

            // A new object starts empty and takes its scheme, file and assessment group from the
            // input row.
            DynamicObject tmpAssessObject = this.generateEmpty();
            tmpAssessObject.set("scheme", schemeId);
            tmpAssessObject.set("perfile", assessDynObj.get("perffile"));
            tmpAssessObject.set("assgroup", assessDynObj.get("group"));

            // For the "1" flag both cycle fields stay unset; otherwise the start cycle computed
            // above is written and the end cycle is derived below.
            if (!HRStringUtils.equals(updateFlag, "1")) {
                tmpAssessObject.set("startcycle", startCycle);
                String endCycle = "";
                // A scheme without an endyear gets an empty end cycle. With no activity, an
                // endyear in 2025 and an end tag named "Q4", the value is "2025Q4".
                if (scheme.getDate("endyear") != null) {
                    endCycle = activity == null ? HRDateTimeUtils.format(scheme.getDate("endyear"), "yyyy") + scheme.getDynamicObject("endtimetag").getString("name")
                            : getEndYearByActivity(scheme, activity);
                }

                tmpAssessObject.set("endcycle", endCycle);
            }
            // The join date is the current time, and it is set only on newly created objects.
            tmpAssessObject.set("lastjoindate", new Date());
            tmpAssessObject.set("person", assessDynObj.get("person"));
            tmpAssessObject.set("empposorgrel", assessDynObj.get("empposorgrel"));
            tmpAssessObject.set("employee", assessDynObj.get("employee"));
            // The data source is "10" when no activity was given and "20" when one was; the source
            // type is always "10".
            String source = null == activity ? "10" : "20";
            tmpAssessObject.set("datasource", source);
            tmpAssessObject.set("datasourcetype", "10");
            tempList.add(tmpAssessObject);
        }

        List<DynamicObject> returnDataList = new ArrayList<>(10);
        if (!savedAssessObjectIdList.isEmpty()) {
            // Reloads the matched objects by id, so the result has full rows and not only the
            // three fields the matching query read.
            DynamicObject[] savedAssessObjectArr = ASSESS_OBJECT_ENTITY_SERVICE.loadDynamicObjectArray(savedAssessObjectIdList.toArray());
            returnDataList.addAll(Arrays.asList(savedAssessObjectArr));
        }


        DynamicObject[] saveData = tempList.toArray(new DynamicObject[0]);
        // New objects are saved first; the matched objects whose start cycle was just filled are
        // saved in a second call.
        DynamicObject[] save = ASSESS_OBJECT_ENTITY_SERVICE.save(saveData);
        // 保存开始周期
        ASSESS_OBJECT_ENTITY_SERVICE.save(updatateCycleList.toArray(new DynamicObject[0]));
        returnDataList.addAll(Arrays.asList(save));

        // The result lists the reused objects first and the newly saved ones after them. An empty
        // input collection saves nothing and, unless the scheme lookup failed, returns an empty
        // array.
        return returnDataList.toArray(new DynamicObject[0]);
    }


    /**
     * 根据档案ID加入方案
     * @param perFileIds 档案ID列表
     * @param schemeId 方案ID
     * @return  考核对象DynamicObject[]
     */
    public DynamicObject[] saveJoinSchemeAssessObject(List<Long> perFileIds, Long schemeId) {
        // 获取方案基础信息
        DynamicObject scheme = SCHEME_BASE_INFO_DOMAIN_SERVICE.queryCycleInfoById(schemeId);
        if (HRObjectUtils.isEmpty(scheme)) {
            return null;
        }

        // Every object created here gets the scheme's default group, because performance files
        // carry no group of their own.
        DynamicObject defaultAssessGroup = ASSESS_GROUP_ENTITY_SERVICE.queryDefaultGroup(schemeId);
        // 获取应用对象
        DynamicObject[] savedAssessObject = this.queryPerffileBySchemeId(schemeId);
        Map<Long, DynamicObject> assessObjectIdDynObjMap = Arrays.stream(savedAssessObject).collect(
                Collectors.toMap(pf -> pf.getLong("perfile.id"), pf -> pf));

        // 保存临时列表
        List<DynamicObject> tempList = new ArrayList<>(10);

        // 更新周期列表
        List<DynamicObject> updatateCycleList = new ArrayList<>(10);

        // 已经保存的考核对象ID
        List<Long> savedAssessObjectIdList = new ArrayList<>(10);

        // 开始周期
        String startCycle = HRDateTimeUtils.format(scheme.getDate("startyear"), "yyyy") + scheme.getDynamicObject("starttimetag").getString("name");

        // The employee position-org relation is read through the empentryentity entry rows, not
        // from a direct field.
        String selectors = "person,empposrel,empentryentity.empposorgrel,employee,affiliateadminorg,startdate,enddate,pmdorg";
        DynamicObject[] assessObjectJoinInCol = PERFFILE_DOMAIN_SERVICE.getPerffileListByIds(selectors, perFileIds);
        DynamicObjectCollection assessObjectColl = new DynamicObjectCollection();
        assessObjectColl.addAll(Arrays.asList(assessObjectJoinInCol));
        // 遍历考核对象
        for (DynamicObject assessDynObj : assessObjectColl) {
            // Here the lookup key is the performance file's own id, because the rows are files
            // loaded from the ids and not assessment-object input rows.
            DynamicObject savedAssessObjectDynObj = assessObjectIdDynObjMap.get(assessDynObj.getLong("id"));
            if (savedAssessObjectDynObj != null) {
                savedAssessObjectIdList.add(savedAssessObjectDynObj.getLong("id"));
                if (HRStringUtils.isEmpty(savedAssessObjectDynObj.getString("startcycle"))) {
                    savedAssessObjectDynObj.set("startcycle", startCycle);
                    updatateCycleList.add(savedAssessObjectDynObj);
                }
                continue;
            }

            DynamicObject tmpAssessObject = this.generateEmpty();
            tmpAssessObject.set("scheme", schemeId);
            tmpAssessObject.set("perfile", assessDynObj.getLong("id"));
            tmpAssessObject.set("assgroup", defaultAssessGroup);

            // Cycles always come from the scheme's start and end year and tags, because this path
            // has no activity. An endyear in 2026 with an end tag named "H2" gives "2026H2".
            tmpAssessObject.set("startcycle", startCycle);
            String endCycle = "";
            if (scheme.getDate("endyear") != null) {
                endCycle = HRDateTimeUtils.format(scheme.getDate("endyear"), "yyyy") + scheme.getDynamicObject("endtimetag").getString("name");
            }
            tmpAssessObject.set("endcycle", endCycle);

            tmpAssessObject.set("lastjoindate", new Date());
            tmpAssessObject.set("person", assessDynObj.get("person"));
            tmpAssessObject.set("employee", assessDynObj.get("employee"));
            // Joining by file id always records data source "10", the same value the other save
            // path uses when no activity is given.
            tmpAssessObject.set("datasource", "10");
            tmpAssessObject.set("datasourcetype", "10");

            DynamicObjectCollection empEntryEntity = assessDynObj.getDynamicObjectCollection("empentryentity");
            if (CollectionUtils.isNotEmpty(empEntryEntity)) {
                // Only the first entry row's position-org relation is used; when there are no
                // entry rows the field is left unset.
                tmpAssessObject.set("empposorgrel", empEntryEntity.get(0).getDynamicObject("empposorgrel"));
            }

            tempList.add(tmpAssessObject);
        }

        List<DynamicObject> returnDataList = new ArrayList<>(10);
        if (!savedAssessObjectIdList.isEmpty()) {
            DynamicObject[] savedAssessObjectArr = ASSESS_OBJECT_ENTITY_SERVICE.loadDynamicObjectArray(savedAssessObjectIdList.toArray());
            returnDataList.addAll(Arrays.asList(savedAssessObjectArr));
        }

        DynamicObject[] saveData = tempList.toArray(new DynamicObject[0]);
        DynamicObject[] save = ASSESS_OBJECT_ENTITY_SERVICE.save(saveData);
        // 保存开始周期
        ASSESS_OBJECT_ENTITY_SERVICE.save(updatateCycleList.toArray(new DynamicObject[0]));
        returnDataList.addAll(Arrays.asList(save));

        // As in saveAssessObjectDetail, objects that were already present come first and new
        // objects follow.
        return returnDataList.toArray(new DynamicObject[0]);
    }



    /**
     * Builds the end cycle from the scheme's endyear plus a suffix. The suffix depends on the
     * first letter of the activity's execute-scheme time tag and on which of three fixed
     * cycle-type ids applies. For example, tag "Q2", the middle id and endyear 2025 give "2025H2".
     */
    private String getEndYearByActivity(DynamicObject schemeDynObj, DynamicObject activityDynObj) {
        String executeSchemeTimeTagName = activityDynObj.getString("executescheme.timetag.name");
        DynamicObject cycleTypeDynObj;
        // 是否有固定周期
        if (schemeDynObj.getBoolean("isperiodassess")) {

            // With fixed-period assessment, the cycle type comes from the first period
            // configuration row, so at least one row must exist.
            DynamicObjectCollection periodConfEntry = schemeDynObj.getDynamicObjectCollection("periodconfentity");
            cycleTypeDynObj = periodConfEntry.get(0).getDynamicObject("pcycletype");
        } else {
            cycleTypeDynObj = schemeDynObj.getDynamicObject("cycletype");

        }

        // Month tags pick "Y", "H2" or "Q4" for the three known ids and "M12" for any other cycle
        // type.
        if (executeSchemeTimeTagName.startsWith("M")) {
            long cycleTypeId = cycleTypeDynObj.getLong("id");
            if (1363179570613844992L == cycleTypeId) {
                return formatEndPeriodYear(schemeDynObj, "Y");
            } else if (1363179723043240960L == cycleTypeId) {
                return formatEndPeriodYear(schemeDynObj, "H2");
            } else if (1363180109330260992L == cycleTypeId) {
                return formatEndPeriodYear(schemeDynObj, "Q4");
            } else {
                return formatEndPeriodYear(schemeDynObj, "M12");
            }
        } else if (executeSchemeTimeTagName.startsWith("Q")) {
            long cycleTypeId = cycleTypeDynObj.getLong("id");
            if (1363179570613844992L == cycleTypeId) {
                return formatEndPeriodYear(schemeDynObj, "Y");
            } else if (1363179723043240960L == cycleTypeId) {
                return formatEndPeriodYear(schemeDynObj, "H2");
            } else {
                return formatEndPeriodYear(schemeDynObj, "Q4");
            }
        } else if (executeSchemeTimeTagName.startsWith("H")) {
            long cycleTypeId = cycleTypeDynObj.getLong("id");
            if (cycleTypeId == 1363179723043240960L) {
                return formatEndPeriodYear(schemeDynObj, "H2");
            } else {
                return formatEndPeriodYear(schemeDynObj, "Y");
            }

        } else {
            return formatEndPeriodYear(schemeDynObj, "Y");
        }
    }


    /**
     * Builds the start cycle from the activity's year, not the scheme's, so that the cycle matches
     * the period the activity runs in. The suffix is derived from the time tag's number and the
     * cycle type, with the same three fixed ids as getEndYearByActivity.
     */
    private String getStartYearByActivity(DynamicObject schemeDynObj, DynamicObject activityDynObj) {
        String executeSchemeTimeTagName = activityDynObj.getString("executescheme.timetag.name");

        DynamicObject cycleTypeDynObj;
        // 是否有固定周期
        if (schemeDynObj.getBoolean("isperiodassess")) {
            DynamicObjectCollection periodConfEntry = schemeDynObj.getDynamicObjectCollection("periodconfentity");
            cycleTypeDynObj = periodConfEntry.get(0).getDynamicObject("pcycletype");

        } else {
            cycleTypeDynObj = schemeDynObj.getDynamicObject("cycletype");

        }

        if (executeSchemeTimeTagName.startsWith("M")) {
            // Everything after the leading letter must be an integer, or Integer.parseInt throws
            // NumberFormatException. For example, "M8" gives month 8.
            int month = Integer.parseInt(executeSchemeTimeTagName.substring(1));
            long cycleTypeId = cycleTypeDynObj.getLong("id");
            if (1363179570613844992L == cycleTypeId) {
                return formatStartPeriodYear(activityDynObj, "Y");
            } else if (1363179723043240960L == cycleTypeId) {
                // Months 7 to 12 fall in "H2" and months 1 to 6 in "H1". With "M8" and an activity
                // year of 2024 the result is "2024H2".
                if (month > 6) {
                    return formatStartPeriodYear(activityDynObj, "H2");
                } else {
                    return formatStartPeriodYear(activityDynObj, "H1");
                }
            } else if (1363180109330260992L == cycleTypeId) {
                // Months map to quarters in blocks of three, so "M5" gives "Q2" and "M10" gives
                // "Q4".
                if (month <= 3) {
                    return formatStartPeriodYear(activityDynObj, "Q1");
                } else if (month <= 6) {
                    return formatStartPeriodYear(activityDynObj, "Q2");
                } else if (month <= 9) {
                    return formatStartPeriodYear(activityDynObj, "Q3");
                } else {
                    return formatStartPeriodYear(activityDynObj, "Q4");
                }
            } else {
                // For any other cycle type the month tag is kept unchanged, so "M7" in 2024 gives
                // "2024M7".
                return formatStartPeriodYear(activityDynObj, executeSchemeTimeTagName);
            }
        } else if (executeSchemeTimeTagName.startsWith("Q")) {
            int quarter = Integer.parseInt(executeSchemeTimeTagName.substring(1));
            long cycleTypeId = cycleTypeDynObj.getLong("id");
            if (1363179570613844992L == cycleTypeId) {
                return formatStartPeriodYear(activityDynObj, "Y");
            } else if (1363179723043240960L == cycleTypeId) {
                // Quarters 3 and 4 map to "H2" and quarters 1 and 2 to "H1", so "Q3" gives "H2".
                if (quarter > 2) {
                    return formatStartPeriodYear(activityDynObj, "H2");
                } else {
                    return formatStartPeriodYear(activityDynObj, "H1");
                }
            } else {
                return formatStartPeriodYear(activityDynObj, executeSchemeTimeTagName);
            }
        } else if (executeSchemeTimeTagName.startsWith("H")) {
            long cycleTypeId = cycleTypeDynObj.getLong("id");
            if (cycleTypeId == 1363179723043240960L) {
                // The half-year tag is kept as it is only for that id; other cycle types, and tags
                // with any other letter, fall back to "Y".
                return formatStartPeriodYear(activityDynObj, executeSchemeTimeTagName);
            } else {
                return formatStartPeriodYear(activityDynObj, "Y");
            }

        } else {
            return formatStartPeriodYear(activityDynObj, "Y");
        }
    }


    private String formatEndPeriodYear(DynamicObject schemeDynObj, String period) {
        // Formats the date as a four-digit year and appends the suffix, so an endyear in 2025 with
        // "Q4" gives "2025Q4".
        return HRDateTimeUtils.format(schemeDynObj.getDate("endyear"), "yyyy") + period;
    }

    private String formatStartPeriodYear(DynamicObject activityDynObj, String period) {
        // Uses the activity's year field, so the start cycle follows the activity and not the
        // scheme's startyear.
        return HRDateTimeUtils.format(activityDynObj.getDate("year"), "yyyy") + period;
    }


    /**
     * 应用对象根据ids查询
     *
     * @param ids ids
     * @return 考核对象数组
     */
    public  DynamicObject[] queryListByIds(List<Long> ids) {
        return ASSESS_OBJECT_ENTITY_SERVICE.queryListByIds(ids);
    }

    /**
     * 通过组织及方案id批量删除
     *
     * @param schemeId 方案id
     * @param delOrg   要删的组织
     */
    public void deleteAssObjByOrgNSchemeId(long schemeId, Map<Long, Boolean> delOrg) {
        // An org mapped to true is expanded into its subordinate orgs; an org mapped to false is
        // added by its own id only.
        List<Long> delOrgIds = new ArrayList<>(delOrg.size());
        List<Long> containLowerOrgIds = new ArrayList<>(delOrg.size());
        for (Map.Entry<Long, Boolean> org : delOrg.entrySet()) {
            if (org.getValue()) {
                containLowerOrgIds.add(org.getKey());
                continue;
            }
            delOrgIds.add(org.getKey());
        }
        // 获取所有下级组织
        List<Map<String, Object>> resultList = HAOS_BATCH_ADMIN_ORG_INFO_QUERY_SERVICE.batchGetAllSubOrg(containLowerOrgIds, new Date());
        delOrgIds.addAll(resultList.stream().map(map -> (Long) map.get("orgId")).collect(Collectors.toList()));
        // 获取要删除的对象
        DynamicObject[] assObj = ASSESS_OBJECT_ENTITY_SERVICE.queryListBySchemeIdNOrg(schemeId, delOrgIds);

        // Deletes by the primary keys of the matched objects; if nothing matched, an empty key
        // array is passed.
        ASSESS_OBJECT_ENTITY_SERVICE.delete(Arrays.stream(assObj).map(DataEntityBase::getPkValue).toArray());
    }

    /**
     * 考核对象根据ids查询
     *
     * @param ids ids
     * @return 考核对象数组
     */
    public DynamicObject[] queryAllObjByIds(List<Long> ids) {
        return ASSESS_OBJECT_ENTITY_SERVICE.queryAllObjByIds(ids);
    }

    /**
     * 通过组织及方案id批量删除
     *
     * @param schemeId 方案id
     * @param orgMap   要删的组织
     */
    public void deleteOrgLowerAssObjByOrgNSchemeId(Long schemeId, Map<Long, Boolean> orgMap) {
        List<Long> notContainLowerOrgIds = new ArrayList<>(orgMap.size());
        List<Long> containLowerOrgIds = new ArrayList<>(orgMap.size());
        for (Map.Entry<Long, Boolean> org : orgMap.entrySet()) {
            if (org.getValue()) {
                containLowerOrgIds.add(org.getKey());
                continue;
            }
            notContainLowerOrgIds.add(org.getKey());
        }
        // 获取所有下级组织
        List<Map<String, Object>> resultList = HAOS_BATCH_ADMIN_ORG_INFO_QUERY_SERVICE.batchGetAllSubOrg(containLowerOrgIds, new Date());
        // Builds the same org id list as deleteAssObjByOrgNSchemeId, but passes it to
        // queryListNotContainOrg and deletes whatever that query returns.
        notContainLowerOrgIds.addAll(resultList.stream().map(map -> (Long) map.get("orgId")).collect(Collectors.toList()));

        // 获取要删除的对象
        DynamicObject[] assObj = ASSESS_OBJECT_ENTITY_SERVICE.queryListNotContainOrg(schemeId, notContainLowerOrgIds);
        ASSESS_OBJECT_ENTITY_SERVICE.delete(Arrays.stream(assObj).map(DataEntityBase::getPkValue).toArray());
    }

    /**
     * 统计未加入考核的考核对象
     *
     * @param dataFilters 过滤条件
     * @return count
     */
    public int countNoJoinObj(List<QFilter> dataFilters) {
        // Counts rows of pmd_perffile and not assessment objects, using the caller's filters
        // unchanged.
        return PERF_FILE_ENTITY.count("pmd_perffile", dataFilters.toArray(new QFilter[0]));
    }

    /**
     * 统计已加入考核的考核对象
     *
     * @param dataFilters 过滤条件
     * @return count 总计
     */
    public int countJoinObj(List<QFilter> dataFilters) {
        // Counts epa_assessobject rows with the caller's filters; any scheme restriction must
        // already be among those filters.
        return ASSESS_OBJECT_ENTITY_SERVICE.count("epa_assessobject", dataFilters.toArray(new QFilter[0]));
    }

    /**
     * 删除考核对象
     *
     * @param schemeId        方案ID
     * @param perfFileIdList  绩效档案ID列表
     */
    public void deleteAssessObjectByPerfFileIdList(long schemeId, List<Long> perfFileIdList) {
        // Removes only this scheme's objects for the given files, so the same files in other
        // schemes are not touched.
        QFilter qFilter = new QFilter("perfile", "in", perfFileIdList);
        qFilter.and("scheme", "=", schemeId);
        ASSESS_OBJECT_ENTITY_SERVICE.deleteByFilter(qFilter.toArray());
    }

    /**
     * 条件查询
     *
     * @param qFilters 条件
     * @return 考核对象数组
     */
    public DynamicObject[] queryByFilters(QFilter[] qFilters) {
        // Reads file status, dates and org through the perfile reference, so callers do not need a
        // second query on the performance files.
        String selectProperties = "perfile,perfile.bsed,perfile.bsled,perfile.archivesstatus,perfile.affiliateadminorg,perfile.startdate,perfile.enddate,pmdorg,person,resperson,assgroup,employee,startcycle,endcycle";
        return ASSESS_OBJECT_ENTITY_SERVICE.query(selectProperties, qFilters);
    }
}
