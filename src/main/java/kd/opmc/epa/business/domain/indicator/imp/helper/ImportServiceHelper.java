/*
 * Spreads imported spreadsheet bills into per-entity pieces, works out an operation type and key
 * for each piece, and writes the results back onto the original bills.
 * analysisComposeDataNewOrUpdate splits each bill into one child per top-level data key, and one
 * child per row when that key holds an array. It then runs analysisSimpleDataNewOrUpdate on each
 * group of children and copies the op types and ids back onto the parent's JSON. The "$groupId"
 * and "$itemId" markers link children to their parent bill and to individual entry rows; they are
 * added before analysis and removed during reassembly. The remaining static methods are standalone
 * lookups: default base-data filters from metadata, a country-code map, base-data match keys,
 * permission organisations and use-org defaulting.
 */
package kd.opmc.epa.business.domain.indicator.imp.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.TextProp;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.service.OrgService;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisCommonService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumEntityTpl;
import kd.opmc.epa.business.domain.indicator.imp.IndImportStart;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportBillData;
import kd.opmc.epa.business.domain.indicator.imp.util.MethodUtil;

public class ImportServiceHelper {
    private static final Log LOGGER = LogFactory.getLog(ImportServiceHelper.class);
    /**
     * 分析平铺的字段数据
     * 为了分析分录数据，需要对导入数据适当的拆分
     */
    public static Map<Object, DynamicObject> analysisComposeDataNewOrUpdate(List<ImportBillData> billDataList, Map<String, Map<String, DynamicObject>> tplFieldConfig, Map<String, List<String>> uniqueKeyFieldsMap, Set<ImportBillData> noAdaptBilldatas, Set<ImportBillData> dbRepeatBilldatas, boolean serialModel, IndImportStart importStart) {
        // The result is filled only from the maps that analysisSimpleDataNewOrUpdate returns for
        // each entity group.
        Map<Object, DynamicObject> existsDysMap = Maps.newHashMapWithExpectedSize(billDataList.size());

        Map<String, List<ImportBillData>> groupMap = Maps.newHashMapWithExpectedSize(6);
        for (int i = 0; i < billDataList.size(); i++) {
            ImportBillData billData = billDataList.get(i);
            // The group id must be stored before the loop below, because splitImportBillData reads
            // it from the bill and copies it onto every child.
            billData.getData().put("$groupId", UUID.randomUUID().toString());
            for (Map.Entry<String, Object> next : billData.getData().entrySet()) {
                // The marker just added is part of the same JSON, so it is skipped rather than
                // treated as an entity key.
                if (next.getKey().equalsIgnoreCase("$groupId")) {
                    continue;
                }
                // Children are grouped by entity key across all bills, so each entity is analysed
                // once for the whole import instead of once per bill.
                List<ImportBillData> listdata = groupMap.get(next.getKey());
                if (CollectionUtils.isEmpty(listdata)) {
                    listdata = new ArrayList<>(billDataList.size());
                    groupMap.put(next.getKey(), listdata);
                }
                List<ImportBillData> childBillDatas = splitImportBillData(billData, next.getKey());
                listdata.addAll(childBillDatas);

            }
        }
        // 对同entity的导入进行一次处理
        Map<String, List<ImportBillData>> groupIdMap = Maps.newHashMapWithExpectedSize(billDataList.size());
        for (Map.Entry<String, List<ImportBillData>> next : groupMap.entrySet()) {
            // Each call sees only the children of one entity key.
            Map<Object, DynamicObject> longDynamicObjectMap = analysisSimpleDataNewOrUpdate(next.getValue(), tplFieldConfig, uniqueKeyFieldsMap, noAdaptBilldatas, dbRepeatBilldatas, serialModel, importStart);
            for (ImportBillData bd : next.getValue()) {
                // Children are also indexed by their parent's group id, which lets the reassembly
                // step below find all pieces of one bill without searching every group.
                List<ImportBillData> dblist = groupIdMap.get(bd.getData().get("$groupId"));
                if(dblist == null){
                    dblist = new LinkedList<>();
                    groupIdMap.put((String) bd.getData().get("$groupId"), dblist);
                }
                dblist.add(bd);
            }
            existsDysMap.putAll(longDynamicObjectMap);
        }
        // 组装
        billDataList.forEach(data -> {
            List<ImportBillData> childList = groupIdMap.get(data.getData().get("$groupId"));
            // Every bill was given a group id and its children were indexed under it, so this
            // lookup finds the pieces that were split from this bill.
            childList.forEach(item -> {
                // A child whose entity equals the bill's main entity carries the header result, so
                // its op type and pk go onto the bill itself and into the header JSON's "id".
                if (item.getMainEntityId().equalsIgnoreCase(data.getMainEntityId())) {
                    data.setOpType(item.getOpType());
                    data.setPkId(item.getPkId());
                    data.getData().getJSONObject(data.getMainEntityId()).put("id", item.getPkId());
                } else {
                    // Other children stand for single entry rows. They are matched to the parent's
                    // array through the "$itemId" that splitImportBillData wrote into the shared
                    // row object.
                    JSONArray jsonArray = data.getData().getJSONArray(item.getMainEntityId());
                    Iterator<Object> iterator1 = jsonArray.stream().iterator();
                    while (iterator1.hasNext()) {
                        JSONObject next1 = (JSONObject) iterator1.next();
                        if (item.getData().getString("$itemId").equals(next1.getString("$itemId"))) {
                            next1.put("$opType", item.getOpType());
                            next1.put("id", item.getPkId());
                            // The row tag is needed only for this matching, so it is removed once
                            // its op type and id have been copied.
                            next1.remove("$itemId");
                        }
                    }
                }
            });
            // The group marker is removed last, after every child of this bill has been applied.
            data.getData().remove("$groupId");
        });
        return existsDysMap;
    }

    /**
     * 分析单张excel表的数据
     */
    public static Map<Object, DynamicObject> analysisSimpleDataNewOrUpdate(List<ImportBillData> billDataList, Map<String, Map<String, DynamicObject>> tplFieldConfig, Map<String, List<String>> uniqueKeyFieldsMap, Set<ImportBillData> noAdaptBilldatas, Set<ImportBillData> dbRepeatBilldatas, boolean serialModel, IndImportStart importStart) {
        // Returns null, not an empty map, for a null or empty list.
        if (billDataList == null || billDataList.size() == 0) {
            return null;
        }
        // The first row's op type decides delete mode for the whole list. Children built by
        // createNewImportBillData start with a null op type, so in the composite path this is
        // false.
        boolean isDeleteOpType = "delete".equals(billDataList.get(0).getOpType());
        Map<Object, DynamicObject> existsDysMap = Maps.newHashMapWithExpectedSize(billDataList.size());
        Map<String, List<ImportBillData>> sheetGroupDataList = billDataList.stream().collect(Collectors.groupingBy(ImportBillData::getMainEntityId));
        sheetGroupDataList.forEach((entityId, sheetDataList) -> {
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityId);
            List<String> entryList = mainEntityType.getAllEntities().entrySet().stream().filter(entry -> entry.getValue() instanceof EntryType).map(Map.Entry::getKey).collect(Collectors.toList());
            // Rows are keyed by a composite of their unique-key values. Only the first row with a
            // given composite is kept (see the containsKey check below), so later duplicates are
            // not tagged here.
            Map<String, ImportBillData> uniqueValMap = Maps.newHashMapWithExpectedSize(billDataList.size());
            List<String> uniqueKeyBuilder = Lists.newArrayListWithExpectedSize(billDataList.size());
            List<QFilter> qFilterList = Lists.newArrayListWithCapacity(sheetDataList.size());

            sheetDataList.forEach(rowData -> {
                QFilter tempQFilter = null;
                JSONObject rowDataJson = rowData.getData().getJSONObject(entityId);
                // Each key value is prefixed with its length, so ("ab","c") and ("a","bc") give
                // different keys.
                StringBuilder uniqueValBuilder = new StringBuilder();
                // Precondition: uniqueKeyFieldsMap must hold a field list for every entity id that
                // appears; a missing entry leaves the list null and the loop fails.
                List<String> uniqueKeyFields = uniqueKeyFieldsMap.get(entityId);
                for (String key : uniqueKeyFields) {
                    Object objectValue;
                    // A multi-language field is read through the "<field>.<lang>" path, which
                    // getObjectValue resolves as a nested lookup for the current language.
                    if (mainEntityType.getProperty(key) instanceof MuliLangTextProp) {
                        objectValue = getObjectValue(rowDataJson, key.concat(".").concat(Lang.get().toString()));
                    } else {
                        objectValue = getObjectValue(rowDataJson, key);
                    }
                    // All key fields of one row are ANDed into one filter, so each row yields
                    // exactly one filter in qFilterList.
                    if (tempQFilter == null) {
                        tempQFilter = new QFilter(key, "=", objectValue);
                    } else {
                        tempQFilter.and(new QFilter(key, "=", objectValue));
                    }
                    // For example, the values "ab" and "c" build "2:ab1:c", while "a" and "bc"
                    // build "1:a2:bc". A null value is written as "4:null".
                    uniqueValBuilder.append(String.valueOf(objectValue).length()).append(':').append(objectValue);
                }
                qFilterList.add(tempQFilter);
                if (!uniqueValMap.containsKey(uniqueValBuilder.toString())) {
                    uniqueValMap.put(uniqueValBuilder.toString(), rowData);
                }
            });
            // The filters of all rows in this entity are handed over in one call, which combines
            // them and splits the load on failure.
            smartLoadDynamicObjectArray(entityId, qFilterList);
            Set<String> existsUniqueVal = Sets.newHashSetWithExpectedSize(1000);
            // Each distinct composite key not held in existsUniqueVal gets op type "delete" or
            // "new", depending on the mode found above, and its row is added to noAdaptBilldatas.
            uniqueValMap.forEach((key, value) -> {
                if (!existsUniqueVal.contains(key)) {
                    if(isDeleteOpType){
                        value.setOpType("delete");
                    }else {
                        value.setOpType("new");
                    }
                    noAdaptBilldatas.add(value);
                }
            });
        });
        return existsDysMap;
    }

    /**
     * For each entry key found in the row JSON, checks that every row's "<entry>_id" appears among
     * the ids of the same entry collection on dy. If it does not, or if the check throws, error 20
     * is written against the row's "$excelIndex".
     */
    private static void checkEntryIdExists(IndImportStart importStart, String entityId, List<String> entryList, DynamicObject dy, ImportBillData importBillData) {
        entryList.stream().filter(entryNum -> importBillData.getData().getJSONObject(entityId).containsKey(entryNum)).forEach(entryNum2 -> {
            DynamicObjectCollection entryCollection = dy.getDynamicObjectCollection(entryNum2);
            JSONArray jsonArray = importBillData.getData().getJSONObject(entityId).getJSONArray(entryNum2);
            if (jsonArray != null) {
                jsonArray.forEach(jsonOb -> {
                    try {
                        Long aLong = ((JSONObject) jsonOb).getLong(entryNum2 + "_id");
                        // A row without an id is allowed only for "updateandnew"; the return
                        // leaves this lambda, so only that row is skipped.
                        if (aLong == null && importBillData.getOpType().equals("updateandnew")) {
                            return;
                        }
                        if (entryCollection.size() == 0 || entryCollection.stream().noneMatch(dyTemp -> dyTemp.getLong("id")==(aLong)))
                            DataValidateServiceHelper.writeRowErrorLog(20, importStart.getImportContext().getImportLog(),
                                    importBillData.getSheetName(), ((JSONObject) jsonOb).getIntValue("$excelIndex"),
                                    ((JSONObject) jsonOb).getIntValue("$excelIndex"), ((JSONObject) jsonOb).getIntValue("$excelIndex"));
                    } catch (Exception exception) {
                        LOGGER.info("ImportServiceHelper.checkEntryIdExists(),error:{}", exception.getMessage());
                        DataValidateServiceHelper.writeRowErrorLog(20,
                                importStart.getImportContext().getImportLog(), importBillData.getSheetName(),
                                ((JSONObject) jsonOb).getIntValue("$excelIndex"),
                                ((JSONObject) jsonOb).getIntValue("$excelIndex"),
                                ((JSONObject) jsonOb).getIntValue("$excelIndex"));
                    }
                });
            }
        });
    }

    /**
     * A JSONObject value yields one child; a JSONArray yields one child per row; any other value
     * yields an empty list. Every child carries the parent's group id.
     */
    private static List<ImportBillData> splitImportBillData(ImportBillData data, String entityId) {
        Object groupId = data.getData().get("$groupId");
        List<ImportBillData> list = new LinkedList<>();
        Object sourceobj = data.getData().get(entityId);
        if (sourceobj instanceof JSONObject) {
            ImportBillData newbill = createNewImportBillData(data, entityId);
            JSONObject newobj = new JSONObject();
            newobj.put(entityId, sourceobj);
            newobj.put("$groupId", groupId);
            newbill.setData(newobj);
            list.add(newbill);
        } else if (sourceobj instanceof JSONArray) {
            JSONArray sour = (JSONArray) sourceobj;
            for (Object so : sour) {
                JSONObject next = (JSONObject) so;
                // 生成一个标识
                next.put("$itemId", UUID.randomUUID().toString());
                ImportBillData newbill = createNewImportBillData(data, entityId);
                JSONObject newobj = new JSONObject();
                newobj.put(entityId, next);
                newobj.put("$groupId", groupId);
                newobj.put("$itemId", next.get("$itemId"));
                newbill.setData(newobj);
                list.add(newbill);
            }
        }
        return list;
    }

    /**
     * Copies only the sheet name and the position indexes. The data is set by the caller, and the
     * op type starts as null so that analysis assigns it.
     */
    private static ImportBillData createNewImportBillData(ImportBillData data, String entityId) {
        ImportBillData newbill = new ImportBillData();
        newbill.setOpType(null);
        newbill.setBillIndex(data.getBillIndex());
        newbill.setEndIndex(data.getEndIndex());
        newbill.setMainEntityId(entityId);
        newbill.setSheetName(data.getSheetName());
        newbill.setStartIndex(data.getStartIndex());
        return newbill;
    }

    /**
     * For a dotted key such as "name.zh_CN", reads the nested object and takes the second segment;
     * segments after the second are ignored. A missing nested object gives "" rather than null,
     * while a plain key that is missing gives null.
     */
    public static Object getObjectValue(JSONObject rowDataJson, String key) {
        Object value;
        if (key.contains(".")) {
            String[] split = key.split("\\.");
            value = rowDataJson.getJSONObject(split[0]) == null ? "" : rowDataJson.getJSONObject(split[0]).get(split[1]);
        } else {
            value = rowDataJson.get(key);
        }
        return value;
    }


    /**
     * Builds the filters added to every base-data lookup, depending on what the entity's metadata
     * has. For example, a history-model entity with "enable" and isAllowDisableData false gets the
     * filters iscurrentversion=1 and enable=1.
     */
    public static List<QFilter> getDefaultQFilter(String basedataEntityId, boolean isAllowDisableData) {
        List<QFilter> qFilters = new ArrayList<>();
        if (hasHis(basedataEntityId)) {
            qFilters.add(new QFilter("iscurrentversion", "=", "1"));
        }
        if (hasEnable(basedataEntityId) && !isAllowDisableData) {
            qFilters.add(new QFilter("enable", "=", "1"));
        }
        if (hasInitstatus(basedataEntityId)) {
            qFilters.add(new QFilter("initstatus", "=", "2"));
        }
        return qFilters;
    }

    /**
     * Matches only a property named "initstatus" that also has a non-blank alias.
     */
    private static boolean hasInitstatus(String basedataEntityId) {
        MainEntityType mainType = MetadataServiceHelper.getDataEntityType(basedataEntityId);
        return mainType.getProperties().stream().filter(field -> StringUtils.isNotBlank(field.getAlias())).map(IMetadata::getName).anyMatch(pro -> pro.equals("initstatus"));
    }

    private static boolean hasEnable(String basedataEntityId) {
        MainEntityType mainType = MetadataServiceHelper.getDataEntityType(basedataEntityId);

        return mainType.getProperties().stream().filter(field -> StringUtils.isNotBlank(field.getAlias())).map(IMetadata::getName).anyMatch(pro -> pro.equals("enable"));
    }

    /**
     * True when the entity inherits from either the linear or the non-linear time-sequence
     * template.
     */
    public static boolean hasHis(String basedataEntityId) {
        String entityType = HisCommonService.getInstance().entityInhRelation(basedataEntityId);
        return EnumEntityTpl.LINETIMESEQ_TPL.getNumber().equals(entityType) || EnumEntityTpl.NONLINETIMESEQ_TPL.getNumber().equals(entityType);
    }

    public static Map<String, String> getCountries() {
        ORM orm = ORM.create();
        // Only enabled countries are read, in id order.
        List<DynamicObject> dynamicObjects = orm.query("bd_country", "id,number,areacode,twocountrycode", new QFilter[]{new QFilter("enable", "=", "1")}, "id asc");
        Map<String, String> countries = new HashMap<String, String>(dynamicObjects.size());
        for (DynamicObject dynamicObject : dynamicObjects) {
            // Both the area code and the two-letter code map to the country number. If two
            // countries share a code, the one with the higher id wins because it is written later.
            countries.put(dynamicObject.getString("areacode"), dynamicObject.getString("number"));
            countries.put(dynamicObject.getString("twocountrycode"), dynamicObject.getString("number"));
        }
        return countries;
    }

    /**
     * Builds the value that an imported base-data cell is matched on. For "number_name", "001" and
     * "Beijing" joined by a "$bdSplit" of "-" give "001-Beijing", and a missing part becomes "".
     * Otherwise the format name is looked up in bdFieldMainPropName: a String names the JSON key
     * to read, LongProp parses "id" as a long (a missing or non-numeric id throws), TextProp
     * returns "id" as text, and anything else returns null.
     */
    public static Object getPutWhereKey(JSONObject valueJson, String baseDataFormatValue, Map<String, Object> bdFieldMainPropName) {
        if (valueJson == null) {
            return "";
        }
        if ("number_name".equalsIgnoreCase(baseDataFormatValue)) {
            String realNumber = (String) bdFieldMainPropName.get("number");
            String realName = (String) bdFieldMainPropName.get("name");
            return valueJson.getOrDefault(realNumber, "").toString() + valueJson.getOrDefault("$bdSplit", "").toString() + valueJson.getOrDefault(realName, "").toString();
        } else {
            Object val = bdFieldMainPropName.get(baseDataFormatValue);
            if (val instanceof String) {
                String realProName = (String) val;
                return valueJson.getString(realProName);
            } else if (val instanceof LongProp) {
                return Long.parseLong(valueJson.getString("id"));
            } else if (val instanceof TextProp) {
                return valueJson.getString("id");
            } else {
                return null;
            }
        }
    }

    /**
     * Loads the records by primary key with the entity's full runtime type.
     */
    public static DynamicObject[] loadDynamicObjects(List<Object> ids, String enitynumber) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(enitynumber);

        return BusinessDataServiceHelper.load(ids.toArray(), type);
    }

    public static HasPermOrgResult getEntityHasPermOrg(String enitytId, String appId) {
        String orgViewType = PermCommonUtil.getPermOrgViewScheme(enitytId);
        // Uses the current request user, the entity's permission org view scheme and a fixed item
        // id as the last argument.
        return PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), orgViewType, appId, enitytId, "47150e89000000ac");
    }

    public static boolean checkOrgFunction(Long orgID, String orgFunction) {
        OrgService service = new OrgService();
        return service.checkOrgFunction(orgID, orgFunction);
    }

    public static QFilter getMainOrgQfilter(HasPermOrgResult orgPers) {
        // Restricts a query to the ids of the organisations in the permission result.
        return new QFilter("id", "in", orgPers.getHasPermOrgs());
    }

    public static QFilter getDataRuleForBdProp(String enitytId, String appid, String permItemId, IDataEntityProperty prop) {
        return DataValidateServiceHelper.getDataRuleForBdProp(enitytId, appid, prop.getName(), permItemId);
    }

    /**
     * Combines many per-row filters into one load. Single-field filters become one "field in
     * (values)"; multi-field filters are ORed together. If the load throws, lists of 100 or more
     * are halved and retried recursively, and the results of all loads are collected.
     */
    private static List<DynamicObject[]> smartLoadDynamicObjectArray(String entityId, List<QFilter> qFilterList) {

        List<DynamicObject[]> listDys = new LinkedList<>();
        // field in (value,value2)
        List<Object> temps = parseQFilter(qFilterList);
        QFilter qFilter = null;
        if (CollectionUtils.isNotEmpty(temps)) {
            // The property of the first filter is used for all values, so every filter in the list
            // must test the same field.
            qFilter = new QFilter(qFilterList.get(0).getProperty(), "in", temps);
        } else {
            for (QFilter qf : qFilterList) {
                if (qFilter == null) {
                    // The first filter is copied before or() is chained onto it, so the caller's
                    // filter objects are left unchanged.
                    qFilter = qf.copy();
                } else {
                    qFilter.or(qf);
                }
            }
        }
        // 防止出现 1=1
        if (qFilter == null) {
            // "1" != 1 matches no row, so a missing filter yields an empty load rather than an
            // unfiltered one.
            qFilter = new QFilter("1", "!=", 1);
        }
        List<QFilter> tempList = new ArrayList<>(2);
        tempList.add(qFilter);
        // History-model entities are limited to their current version, which keeps older versions
        // of the same key out of the result.
        if (hasHis(entityId)) {
            QFilter isCurQFilter = new QFilter("iscurrentversion", "=", "1");
            tempList.add(isCurQFilter);
        }
        try {
            DynamicObject[] dynamicObjects = new HRBaseServiceHelper(entityId).loadDynamicObjectArray(tempList.toArray(new QFilter[0]));
            listDys.add(dynamicObjects);
        } catch (Throwable e) {
            LOGGER.info("smartLoadDynamicObjectArray_qFilterList.size=" + qFilterList.size());
            // Below 100 filters the list is not split further, so the original error propagates.
            if (qFilterList.size() < 100) {
                throw e;
            }
            // Each part goes through the same combining and retry rules; for example, a failing
            // list of 250 filters is retried as two smaller lists, and parts still failing at
            // under 100 throw.
            List<List<QFilter>> averageAssignList = MethodUtil.averageAssign(qFilterList, 2);
            averageAssignList.forEach(list -> {
                List<DynamicObject[]> subDys = smartLoadDynamicObjectArray(entityId, list);
                listDys.addAll(subDys);
            });
        }
        return listDys;
    }

    private static List<Object> parseQFilter(List<QFilter> qFilterList) {
        List<Object> temps = new LinkedList<>();
        // Only the first filter is checked. A filter with no nested conditions is one "field =
        // value" test, so every filter is assumed to have the same shape as the first.
        if (qFilterList.get(0).getNests(true).size() == 0) {
            qFilterList.forEach(qFilter -> temps.add(qFilter.getValue()));
        }
        return temps;
    }

    public static boolean isBuBaseData(String entityId) {
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityId);
        // A base-data entity counts as business-unit controlled when its "useorg" property is an
        // organisation property.
        IDataEntityProperty property = dataEntityType.getProperties().get("useorg");
        boolean isBuBd = property instanceof OrgProp;
        return isBuBd;
    }

    public static void setUseOrgFieldValue(DynamicObject[] dynamicObjects) {
        for (DynamicObject dy : dynamicObjects) {
            // Only empty use orgs are filled, defaulting them to the creating org; values that are
            // already set are kept.
            if (dy.get("useorg") == null) {
                dy.set("useorg", dy.get("createorg"));
            }
        }
    }

}
