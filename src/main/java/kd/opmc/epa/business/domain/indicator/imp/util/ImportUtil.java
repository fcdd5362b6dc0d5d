/*
 * Helpers for the indicator import that map report rows onto bills and write error messages back
 * to the matching Excel row positions. getEntryRowIndex builds, for each bill, a map holding the
 * header row position under "entity" plus one map per entry property from entry row position to
 * Excel index. writeOperationResultLog takes those maps keyed by primary key and places each
 * validation message on the header row or on the exact entry row. Bills that neither succeeded nor
 * got a matched message fall back to the result's general message. getTplFieldConfig builds
 * per-entity import column dictionaries from a template tree, and getBillDataValue and
 * getLevelOneKey resolve dotted field keys.
 */
package kd.opmc.epa.business.domain.indicator.imp.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.opmc.epa.business.domain.indicator.imp.IndImportStart;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportBillData;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportContext;
import kd.opmc.epa.business.domain.indicator.imp.log.ImportRowErrorLog;

public class ImportUtil {
    private static Log log = LogFactory.getLog(ImportUtil.class);
    
    /**
     * Fallback text written when a bill has no matched error and the operation result has an empty
     * message.
     */
    private static final String defoutError="unkonw error message from the operation result.";

    /**
     * 统计import 的Billdata的单据数量
     */
    public static int statisticsBillCount(ImportBillData billData){
        // Each JSONObject value counts as one bill, and any other value is cast to JSONArray and
        // adds its size; for example values {obj, [a,b,c]} give 1+3 = 4.
        int count=0;
        Collection<Object> values = billData.getData().values();
        for (Object val:values){
            if(val instanceof JSONObject){
                count=count+1;
            }else{
                JSONArray valarr=(JSONArray)val;
                count=count+valarr.size();
            }
        }
        return count;
    }

    /**
     * 按照report单据行index解析操作结果 按照单据分录 将导入失败的行日志记录在excel对应的Index下，如果无法匹配分录行,则记录在单据头所在行
     */
    public static void writeOperationResultLog(OperationResult result, Map<Object, Map<String, Object>> idMapRowIndex,
                                               DynamicObject[] dynamicObjects, IndImportStart importStart, String sheetName){
        log.info("result.getSuccessPkIds().count="+result.getSuccessPkIds().size());
        ImportContext importContext = importStart.getImportContext();
        // The entity name comes from the first object, so the array must hold at least one
        // element; it is later compared with each error's entity key to tell header errors from
        // entry errors.
        String entityId=dynamicObjects[0].getDynamicObjectType().getName();
        //第一步从导入结果获取得到成功的ID的map
        Map<Object, Object> successIdMap = Maps.newHashMapWithExpectedSize(16);
        // Only the keys matter: the map works as a set for the containsKey checks in the third
        // step.
        result.getSuccessPkIds().forEach(pkid->successIdMap.put(pkid,null));
        //第二步 解析导入异常信息
      Map<Object, Object> hasErrorInfoPkidMap = Maps.newHashMapWithExpectedSize(
          dynamicObjects.length - result.getSuccessPkIds().size());
     // Collects primary keys that have errors but no row-index mapping; they get no row log and
     // are only written to the system log.
     List<Object> unrespectPkids=new LinkedList<>();
        List<IOperateInfo> allErrorOrValidateInfo = result.getAllErrorOrValidateInfo();
        log.info("result.getAllErrorOrValidateInfo().count="+allErrorOrValidateInfo.size());
        allErrorOrValidateInfo.forEach(error->{
            // Every reported info is cast to ValidationErrorInfo.
            ValidationErrorInfo info = (ValidationErrorInfo) error;
            Map<String, Object> entryMap = idMapRowIndex.get(info.getPkValue());
            if(entryMap!=null) {
                // The "entity" value is "start,end,excelIndex" as built by getEntryRowIndex, so
                // split[0], split[1] and split[2] are those three numbers.
                String entityRowIndex = (String) entryMap.get("entity");
                hasErrorInfoPkidMap.put(info.getPkValue(), null);
                //按照report 的行信息,相加子分录中获取精准的行index
                String[] split = StringUtils.split(entityRowIndex,",");
                ImportRowErrorLog errorLog=null;
                // For an entry-level error, the entry's map turns the operation's row index into
                // an Excel index; for example entry row 2 mapped to 15 logs at row 15. With no map
                // or no match, the header row split[2] is used instead.
                if(!entityId.equalsIgnoreCase(info.getEntityKey())){
                    Map<Integer,Object> entryRowIndexMap=(Map<Integer,Object>)entryMap.get(info.getEntityKey());
                    Integer rowIndex = null;
                    if(entryRowIndexMap!=null){
                        rowIndex=(Integer)entryRowIndexMap.get(info.getRowIndex());
                    }
                    if(rowIndex!=null){
                        errorLog = new ImportRowErrorLog(sheetName, Integer.parseInt(split[0]),
                                Integer.parseInt(split[1]), rowIndex,info.getMessage(), importContext.getImportLog());
                    }else {
                        errorLog = new ImportRowErrorLog(sheetName, Integer.parseInt(split[0]),
                                Integer.parseInt(split[1]), Integer.parseInt(split[2]),
                                info.getMessage(), importContext.getImportLog());
                    }

                }else {
                    errorLog = new ImportRowErrorLog(sheetName, Integer.parseInt(split[0]),
                            Integer.parseInt(split[1]), Integer.parseInt(split[2]),
                            info.getMessage(), importContext.getImportLog());
                }
                // One log is written per error info, so a bill can receive several row messages.
                importStart.writeRowErrorLog(errorLog);
            }else {
                unrespectPkids.add(info.getPkValue());
            }

        });
        log.info("afterCallOperation_unrespectPkids:"+JSONObject.toJSONString(unrespectPkids));
        //第三步 整理未适配提示的单据,如果不包含在错误提示map中 则获取错误的提示信息
        log.info("afterCallOperation_hasErrorInfoPkidMap.count="+hasErrorInfoPkidMap.size());
        // When no error could be matched to any bill, the whole result is logged to help trace the
        // failure.
        if(hasErrorInfoPkidMap.size()==0){
            log.info("afterCallOperation_can't_find_any_error_message OperationResult is:"+result.toString());
        }
        List<Object> noAdaptErrorIds=new LinkedList<>();
        Iterator<Map.Entry<Object, Map<String, Object>>> iterator = idMapRowIndex.entrySet().iterator();
        while (iterator.hasNext()){
            Map.Entry<Object, Map<String, Object>> next = iterator.next();
            // A bill that neither succeeded nor received a matched error still gets a log on its
            // header row, so every failed bill shows some message.
            if(!successIdMap.containsKey(next.getKey()) && !hasErrorInfoPkidMap.containsKey(next.getKey())){
                noAdaptErrorIds.add(next.getKey());
                String entityRowIndex = (String) next.getValue().get("entity");
                String[] split = StringUtils.split(entityRowIndex, ",");
                ImportRowErrorLog errorLog = new ImportRowErrorLog(sheetName, Integer.parseInt(split[0]),
                        Integer.parseInt(split[1]), Integer.parseInt(split[2]),
                        StringUtils.isEmpty(result.getMessage())?defoutError:result.getMessage(),importContext.getImportLog());
                importStart.writeRowErrorLog(errorLog);
            }
        }
        if(CollectionUtils.isNotEmpty(noAdaptErrorIds)){
            log.info("afterCallOperation_noAdaptErrorIds:"+JSONObject.toJSONString(noAdaptErrorIds));
        }
    }

    /**
     * 获取报表转单据的行索引 如果有子分录 则根据子分录顺序计算对应行号
     * @param obj 从report获取的某一行数据
     * @param properties 单据的dycollection 用于判断是否为子分录 如果是 则获取子分录
     */
    public static Map<String,Object> getEntryRowIndex(Integer startIndex,Integer endIndex,JSONObject obj
            , DataEntityPropertyCollection properties){
        Map<String, Object> childMap = Maps.newHashMapWithExpectedSize(3);
        // For example startIndex 3, endIndex 7 and $excelIndex 5 give "3,7,5".
        childMap.put("entity",String.valueOf(startIndex)+','+endIndex+','+obj.get("$excelIndex"));
        for (Iterator<Map.Entry<String, Object>> iterator = obj.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<String, Object> next =  iterator.next();
            // Only keys that resolve to an EntryProp on the bill are treated as entry arrays;
            // other fields are ignored.
            Object prop = properties.get(next.getKey());
            if(prop instanceof EntryProp){
                JSONArray entryEntity=(JSONArray) next.getValue();
                Map<Integer, Object> entryMap = Maps.newHashMapWithExpectedSize(entryEntity.size());
                ListIterator<Object> objectListIterator = entryEntity.listIterator();
                // The zero-based position matches the row index that writeOperationResultLog reads
                // from each ValidationErrorInfo.
                int index=0;
                while (objectListIterator.hasNext()){
                    JSONObject row=(JSONObject)objectListIterator.next();
                    entryMap.put(index++,row.get("$excelIndex"));
                }
                childMap.put(next.getKey(),entryMap);
            }
        }
        return childMap;
    }

    /**
     * 根据模板计算一级编码来获取billdata的对象数据
     * @param fieldKey 一级key 二级key
     */
    public static Object getBillDataValue(String fieldKey,JSONObject object){
        // For "a.b" the sub-object's id is returned when present, otherwise its field b; parts
        // after the second are ignored, and a key with no dot is read directly.
        String[] split = StringUtils.split(fieldKey, ".");
        if(split.length==1){
            return object.get(split[0]);
        }else {
            JSONObject subObject = object.getJSONObject(split[0]);
            Object id = subObject.get("id");
            if(id!=null){
                return id;
            }else {
                return subObject.get(split[1]);
            }
        }

    }

    /**
     * Every bill in the batch gets the same exception text, logged over its start and end range
     * without a specific row.
     */
    public static void writeExceptionRowLog(List<ImportBillData> tempBilldatas, IndImportStart importStart, Throwable e) {
        if (CollectionUtils.isEmpty(tempBilldatas)) {
            return;
        }

        String exceptionInfoWithSys = ImportRowErrorLog.getExceptionInfoWithSys(e);
        tempBilldatas.forEach(data -> {
            ImportRowErrorLog errorLog = new ImportRowErrorLog(data.getSheetName(),
                    data.getStartIndex(), data.getEndIndex(), exceptionInfoWithSys,
                    importStart.getImportContext().getImportLog());
            importStart.writeRowErrorLog(errorLog);
        });
    }

    /**
     * 根据报表模板 获取导入列字典
     */
    public static Map<String, Map<String, DynamicObject>> getTplFieldConfig(DynamicObject tpl){
        DynamicObjectCollection templateEntry = tpl.getDynamicObjectCollection("tpltreeentryentity");
        Map<String, Map<String, DynamicObject>> entityFieldInfoMap = Maps.newHashMapWithExpectedSize(templateEntry.size());
        // Template rows are grouped by their childentity value, so each group holds one entity's
        // root row and field rows.
        Map<String, List<DynamicObject>> roleIdAndParentsList = templateEntry.stream()
                .collect(Collectors.groupingBy(item -> item.getString("childentity"), Collectors.toList()));
        // Holds the last root row's field number; it is reassigned whenever a row with pid 0 is
        // found.
        String entityNumber="";
        for (Iterator<Map.Entry<String, List<DynamicObject>>> iterator = roleIdAndParentsList.entrySet().iterator(); iterator.hasNext(); ) {
            Map<String, DynamicObject> fieldSet=new LinkedHashMap<>();
            Map.Entry<String, List<DynamicObject>> next = iterator.next();
            for (DynamicObject row:next.getValue()){
                String attr = row.getString("fieldnumber");
                long pid = row.getLong("pid");
                //过滤掉非导入的数据
                if(pid!=0L && row.getBoolean("isimport")){
                    fieldSet.put(attr,row);
                    continue;
                }
                if(pid==0){
                    entityNumber=attr;
                    // The same fieldSet object is registered, so field rows after the root row in
                    // the group still land in it.
                    entityFieldInfoMap.put(entityNumber,fieldSet);
                }
            }
        }
       return entityFieldInfoMap;
    }

    /**
     * Returns the part before the first dot, or the whole key when it has no dot.
     */
    public static String getLevelOneKey(String key){
        String[] split = StringUtils.split(key, ".");
        return split[0];
    }


}
