/*
 * Streams one Excel sheet row by row and turns it into bill JSON for an import. The second sheet
 * row names the entities and the columns each owns, the fifth row gives each column's field key
 * and the sixth its display name; every later row either opens a new bill or adds an entry line to
 * the open one. handleRow dispatches on row number, handDataRow decides between new bill and
 * continuation, and buildNewBillData, rowConvertJson, addNewEntryBatch and buildDataMap fill the
 * nested JSONObject held in data. Finished bills leave through pushBillData, which queues them and
 * clears data. endDocument flushes the last bill and resets per-sheet state, so each sheet's
 * header rows must come before its data rows.
 */
package kd.opmc.epa.business.domain.indicator.imp;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportBillData;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportContext;
import kd.opmc.epa.business.domain.indicator.imp.task.BillDataSizeAssessTask;
import kd.opmc.epa.business.domain.indicator.imp.util.CommonUtil;
import kd.opmc.epa.business.domain.indicator.imp.util.ImportUtil;
import kd.opmc.epa.business.domain.indicator.imp.worker.IndParser;

/**
 * import each sheet
 */
public class ExcelImportSheetHandler extends SheetHandler {

    private static final Log LOGGER = LogFactory.getLog(ExcelImportSheetHandler.class);
    private String               tplType;
    private Map<String,Map<String,DynamicObject>> tplFieldConfig;
    private Map<String,Map<String,Object>> areaConfigMap=new HashMap<>(6);
    Map<String, Map<String, Map<String, Object>>> entityBdFieldMainPropName;
    /**
     * When true, rows are split into per-entity cell groups through entityToColNum and each group
     * is merged into its own entity; otherwise the whole row is converted for curMainEntityNum.
     */
    private boolean isMESS;

    /**
     * Per entity number, base-data field keys loaded from metadata by getAllBaseDataFieldKeys.
     */
    private final Map<String, Set<String>> allBaseDataFieldKeys = new HashMap<>();
    /**
     * Per entity number, the key set that putMulLevelDataMap treats as comma-separated multi-value
     * fields.
     */
    private final Map<String, Set<String>> allMulBaseDataFieldKeys = new HashMap<>();
    /**
     * Entity number to the column indexes it owns, built from the entity row; decides which entity
     * each cell belongs to and whether a data row opens a new bill.
     */
    private final Map<String, Set<Integer>> entryToColNum = new HashMap<>();
    /**
     * Column grouping read by groupByEntity when isMESS is set; cleared together with
     * entryToColNum at endDocument.
     */
    private final Map<String, Set<Integer>> entityToColNum = new HashMap<>();

    private IndParser importWorker;

    /**
     * Cell text equal to this value is written as an explicit null by buildDataMap.
     */
    private String setNullIdentify;
    private String curMainEntityNum;
    /**
     * Key sets of the entity being converted; rowConvertJson and addNewEntryBatch reassign them
     * before buildDataMap reaches putMulLevelDataMap, which reads them.
     */
    private Set<String> curEntityAllBaseDataKeys = new HashSet<>();
    private Set<String> curEntityAllMulBaseDataKeys = new HashSet<>();
    /**
     * Column index to field key, taken from the fifth sheet row and used for every data row of the
     * sheet.
     */
    private Map<Integer, String> fieldNumRow;
    /**
     * Sequence number of the next bill pushed, starting at 1; endDocument does not reset it, so
     * numbering continues across sheets handled by the same instance.
     */
    private int                  billIndex = 1;
    /**
     * 1-based sheet row range of the open bill; endIndex grows by one per continuation row.
     */
    private int                  startIndex = 0;
    private int                  endIndex = 0;
    /**
     * 1-based sheet row number of the row being handled, stamped into each built object as
     * $excelIndex.
     */
    private int                  curExcelIndex = 0;
    /**
     * The open bill, or null when none is open; every flush clears it.
     */
    private JSONObject data;
    /**
     * getRowNum values of empty data rows, handed to the import log at endDocument.
     */
    private Set<Integer> emptyRowIndex;
    /**
     * The row that opened the current bill, compared against later rows in handDataRow.
     */
    private ParsedRow lastHeaderRow;

    public ExcelImportSheetHandler() {}

    /**
     * Copies configuration from the parser's import context; the parser itself is kept for
     * queueing bills, counters and stop checks.
     */
    public ExcelImportSheetHandler(IndParser parser) {
        this.importWorker = parser;
        this.tplType =parser.getImportStart().getImportContext().getOpType();
        this.tplFieldConfig=parser.getImportStart().getImportContext().getTplFieldConfig();
        this.areaConfigMap=parser.getImportStart().getImportContext().getAreaConfigMap();
        this.entityBdFieldMainPropName=parser.getImportStart().getImportContext().getEntityBdFieldMainPropName();
    }

    @Override
    public void handleRow(ParsedRow row) {
        // Set before the stop check so that $excelIndex written by buildDataMap is the 1-based
        // sheet row of this row.
        curExcelIndex = row.getRowNum() + 1;
        // Once the import is stopped, rows are skipped without being counted.
        if (importWorker.getImportStart().isStoped()) {
            return;
        }
        boolean flag = effectSheetNames.get(0).equalsIgnoreCase(getCurrentSheetName());
        // Shifted by one so the second sheet row is 0: 0 is the entity row, 3 the field-key row, 4
        // the field-name row, and anything above 4 is data; the other rows match no branch but are
        // still counted.
        int currRowNum = row.getRowNum() - 1;
        try {
            Map<Integer, String> rowData = row.getData();
            if (currRowNum == 0) {
                // The flag lives in the context for the rest of the import: an empty first cell
                // means an extra leading column, so the entity name is read from cell 1, column
                // labels use offset 1 instead of 2, and cell 0 is dropped from data rows.
                importWorker.getImportStart().getImportContext().setHasErrorRow(StringUtils.isEmpty(CommonUtil.getSplitValue(rowData.get(0))));
                handleEntityRow(row);
            } else if (currRowNum == 3) {
                fieldNumRow = rowData;
                // Column labels come from CommonUtil.tranDecimalToBase26 applied to index plus
                // this offset, e.g. index 3 with offset 2 converts 5.
                int offSet = importWorker.getImportStart().getImportContext().isHasErrorRow() ?1 :2;
                if (isMESS) {
                    Map<String, Map<Integer, String>> rowDataGroup = Maps.newHashMapWithExpectedSize(16);
                    groupByEntity(row, rowDataGroup);
                    rowDataGroup.forEach((entityNum, mapTemp) -> {
                        HashMap<String, String> map1 = Maps.newHashMapWithExpectedSize(rowData.size());
                        // Maps field key to column label per entity group; when two columns carry
                        // the same key, the later one read wins.
                        mapTemp.forEach((key, value) -> map1.put(value, CommonUtil.tranDecimalToBase26(key + offSet)));
                        importWorker.getImportStart().getImportContext().setCellIndexOfEntities(entityNum, map1);
                    });
                } else {
                    HashMap<String, String> map = Maps.newHashMapWithExpectedSize(rowData.size());
                    rowData.forEach((key, value) -> map.put(value, CommonUtil.tranDecimalToBase26(key + offSet)));
                    importWorker.getImportStart().getImportContext().setCellIndexOfEntities(curMainEntityNum, map);
                }
            } else if (currRowNum == 4) {
                int offSet = importWorker.getImportStart().getImportContext().isHasErrorRow() ?1 :2;
                if (isMESS) {
                    Map<String, Map<Integer, String>> rowDataGroup = Maps.newHashMapWithExpectedSize(16);
                    groupByEntity(row, rowDataGroup);
                    rowDataGroup.forEach((entityNum, mapTemp) -> {
                        HashMap<String, String> map1 = Maps.newHashMapWithExpectedSize(rowData.size());
                        // Opposite direction to the field-key row: column label to the display
                        // name in this row.
                        mapTemp.forEach((key, value) -> map1.put(CommonUtil.tranDecimalToBase26(key + offSet), value));
                        importWorker.getImportStart().getImportContext().setCellNameIndexOfEntities(entityNum, map1);
                    });
                } else {
                    HashMap<String, String> map = Maps.newHashMapWithExpectedSize(rowData.size());
                    rowData.forEach((key, value) -> map.put(CommonUtil.tranDecimalToBase26(key + offSet), value));
                    importWorker.getImportStart().getImportContext().setCellNameIndexOfEntities(curMainEntityNum, map);
                }
            } else if (currRowNum > 4) {
                handDataRow(row);
            }
        }catch(Throwable e) {
            LOGGER.error("ExcelImportSheetHandler.handleRow() error:",e);
            throw e;
        }
        importWorker.getImportStart().getImportContext().addParserCount();
    }


    /**
     * sheet:second row data
     * entity name
     * @param row ParsedRow
     */
    private void handleEntityRow(ParsedRow row) {
        // Reads the entity name, loads its base-data keys, then merges each cell's column set from
        // getIntegerSetMap into entryToColNum under the cell's split value, so an entity named in
        // several cells owns the union of their columns.
        Map<Integer, String> entityRowData = row.getData();
        ImportContext importContext = this.importWorker.getImportStart().getImportContext();
        String entityName = importContext.isHasErrorRow() ? row.get(1) :row.get(0);
        // Must be set before any data row, because handDataRow ignores rows when entryToColNum has
        // no entry for this value.
        this.curMainEntityNum = CommonUtil.getSplitValue(entityName);
        getAllBaseDataFieldKeys(this.curMainEntityNum);
        Map<Integer, Set<Integer>> int2Range = getIntegerSetMap(entityRowData);
        entityRowData.forEach((key, value) -> {
            String splitValue = CommonUtil.getSplitValue(value);
            Set<Integer> integers = int2Range.get(key);
            if (null != entryToColNum.get(splitValue)) {
                integers.addAll(entryToColNum.get(splitValue));
            }
            entryToColNum.put(splitValue,integers);
        });
        LOGGER.info("ExcelImportSheetHandler_handleEntityRow(),entryToColNum:{}", entryToColNum);
    }

    /**
     * sheet:each data row
     *
     */
    private void handDataRow(ParsedRow row) {
        int currRowNum = row.getRowNum();
        // An empty row closes the open bill, if any, and is recorded; the next row with a
        // main-entity value opens a new bill.
        if (row.getData().size() == 0) {
            if (emptyRowIndex == null) {
                emptyRowIndex = Sets.newHashSet();
            }
            emptyRowIndex.add(currRowNum);
            if (data != null) {
                ImportBillData importBillData = new ImportBillData(this.curMainEntityNum,data,getCurrentSheetName(),billIndex,startIndex,endIndex);
                pushBillData(importBillData);
                this.billIndex ++;
            }
            return ;
        }
        if (importWorker.getImportStart().getImportContext().isHasErrorRow()) {
            // Removes the leading column from the row's own map, which is also what lastHeaderRow
            // keeps for later comparison.
            row.getData().remove(0);
        }
        Set<Integer> fieldRange = row.getData().keySet();
        // Null when the entity row did not list the main entity; such data rows are ignored.
        Set<Integer> colIndexOfEntity = entryToColNum.get(curMainEntityNum);

        if (currRowNum == 5) {
            LOGGER.info("ExcelImportSheetHandler.handDataRow(),curMainEntityNum:{},entryToColNum:{}", curMainEntityNum, entryToColNum);
        }
        if (colIndexOfEntity == null) {
            return;
        }
        Map<String, Map<Integer, String>> rowDataGroup = Maps.newHashMapWithExpectedSize(16);
        if (isMESS) { // 分录
            groupByEntity(row,rowDataGroup);
        }
        // A row with any value in a main-entity column is a candidate for a new bill; a row with
        // values only in other columns continues the open bill.
        boolean isNotSameOne = fieldRange.stream().anyMatch(colIndexOfEntity::contains);
        // An identical copy of the opening row still opens a new bill, while a row whose
        // main-entity cells all equal the opener's but whose other cells differ is a continuation.
        // E.g. main columns {0,1}, opener X|Y|e1: X|Y|e2 continues, X|Y|e1 opens a new bill,
        // Z|Y|e1 opens a new bill.
        if (lastHeaderRow != null && data != null && isNotSameOne && currRowNum > 5) {
            AtomicBoolean flag = new AtomicBoolean(true);
            if (lastHeaderRow.getData().equals(row.getData())) {
                flag.set(false);
            } else {
                colIndexOfEntity.forEach(num -> {
                    String value1 = lastHeaderRow.get(num);
                    String value2 = row.get(num);
                    if ((value1 != null && !value1.equals(value2)) || (value2 != null && !value2.equals(value1))) {
                        flag.set(false);
                    }
                });
            }
            if (flag.get()) {
                isNotSameOne = false;
            }
        }
        if (isNotSameOne) {
            lastHeaderRow = row;
            buildNewBillData(row, rowDataGroup);
        } else {
            // The continuation row extends the open bill's row range by one.
            this.endIndex ++;
            if (isMESS) {
                rowDataGroup.forEach(this::addNewEntryBatchByIsMESS);
            } else if (data != null) {
                addNewEntryBatch(this.curMainEntityNum,row.getData(),data.getJSONObject(this.curMainEntityNum));
            }
        }
    }

    /**
     * Assigns each cell to the first entity in entityToColNum whose column set holds its index;
     * cells in no set are left out of every group.
     */
    private void groupByEntity(ParsedRow row, Map<String, Map<Integer, String>> rowDataGroup) {
        Map<Integer, String> rowData = row.getData();
        rowData.forEach((key1, value) -> {
            Optional<Map.Entry<String, Set<Integer>>> optional = entityToColNum.entrySet().stream().filter(key -> key.getValue().contains(key1)).findFirst();
            if(optional.isPresent()){
                Map<Integer, String> orDefault = rowDataGroup.getOrDefault(optional.get().getKey(), new HashMap<>());
                orDefault.put(key1,value);
                rowDataGroup.put(optional.get().getKey(),orDefault);
            }
        });
    }


    /**
     * Flushes the open bill, then builds the new one from this row; with isMESS the main entity's
     * group is merged at top level and every other entity becomes a one-element array.
     */
    private void buildNewBillData(ParsedRow row,Map<String, Map<Integer, String>> rowDataGroup){
        if (data!= null){
            ImportBillData importBillData = new ImportBillData(this.curMainEntityNum,data,getCurrentSheetName(),billIndex,startIndex,endIndex);
            pushBillData(importBillData);
            this.billIndex ++;
        }
        if (isMESS) {
            data = new JSONObject();
            rowDataGroup.forEach((key,value) -> {
                if (key.equals(this.curMainEntityNum)) {
                    data.putAll(rowConvertJson(key,value));
                } else {
                    JSONArray jsonArray = new JSONArray();
                    jsonArray.add(rowConvertJson(key,value).getJSONObject(key));
                    data.put(key,jsonArray);
                }
            });
        } else {
            data = rowConvertJson(this.curMainEntityNum,row.getData());
        }
        // startIndex is the 1-based sheet row that opens the bill, and endIndex starts equal to
        // it.
        this.startIndex = row.getRowNum() + 1;
        this.endIndex = this.startIndex;
    }

    /**
     * Returns {curEntityId: {...}}: main-entity fields sit directly in the inner object, and each
     * other entity's fields collect into one JSONObject inside a one-element JSONArray under that
     * entity's key.
     */
    private JSONObject rowConvertJson(String curEntityId,Map<Integer, String> rowData) {

        JSONObject dataMap = new JSONObject(rowData.size());
        JSONObject entityLevelMap = new JSONObject(rowData.size());
        // Set before any buildDataMap call, since putMulLevelDataMap reads these sets.
        curEntityAllBaseDataKeys = allBaseDataFieldKeys.get(curEntityId);
        curEntityAllMulBaseDataKeys = allMulBaseDataFieldKeys.get(curEntityId);
        for (Map.Entry<Integer, String> row : rowData.entrySet()) {
            Integer index = row.getKey();
            // Covers rows whose leading column was not already removed in handDataRow.
            if (importWorker.getImportStart().getImportContext().isHasErrorRow() && index == 0) {
                continue;
            }
            Optional<Map.Entry<String, Set<Integer>>> optional = entryToColNum.entrySet().stream().filter(key -> key.getValue().contains(index)).findFirst();
            // The owning entity is the first in entryToColNum whose columns contain this index.
            String entityKey = optional.isPresent() ? optional.get().getKey() : "";
            boolean isMainEntity = entityKey.equalsIgnoreCase(curEntityId);
            String fieldKey = fieldNumRow.get(index);
            if (StringUtils.isBlank(fieldKey)) {
                continue;
            }

            // Map.computeIfAbsent stores nothing when the function returns null, so a main-entity
            // field gets null here and is written straight into entityLevelMap.
            Object fieldLevelMap = entityLevelMap.computeIfAbsent(entityKey, key -> {
                if (isMainEntity) {
                    return null;
                }
                return new JSONArray();
            });

            if (null != fieldLevelMap) {
                if ( fieldLevelMap instanceof JSONArray) {
                    // Reuses the array's single object across cells; clearing and re-adding keep
                    // exactly one element.
                    Object tempMap = ((JSONArray) fieldLevelMap).size() > 0 ? ((JSONArray) fieldLevelMap).get(0) : new JSONObject();
                    buildDataMap(curEntityId, row, fieldKey, tempMap);
                    ((JSONArray) fieldLevelMap).clear();
                    ((JSONArray) fieldLevelMap).add(tempMap);
                } else {
                    buildDataMap(curEntityId, row, fieldKey, fieldLevelMap);
                }
            } else {
                buildDataMap(curEntityId, row, fieldKey, entityLevelMap);
            }
        }
        dataMap.put(curEntityId,entityLevelMap);
        return dataMap;
    }


    private void buildDataMap(String curEntityId, Map.Entry<Integer, String> row, String fieldKey, Object dataMapList) {
        // Matching setNullIdentify stores an explicit null so the field is cleared rather than
        // left out.
        String rowValue = row.getValue().equals(setNullIdentify) ? null : row.getValue();
        JSONObject dataMap = new JSONObject();
        // A null target writes nothing, which is how addNewEntryBatch ignores main-entity cells.
        if(dataMapList == null){
            return;
        } else if (dataMapList instanceof JSONObject) {
            dataMap = (JSONObject) dataMapList;
            // Records the sheet row of the first cell written into this object; later cells keep
            // that value.
            dataMap.putIfAbsent("$excelIndex",curExcelIndex);
        }

        // A dotted key such as parent.child writes into a nested structure instead of a flat
        // field.
        if(fieldKey.contains(".")){
            putMulLevelDataMap(curEntityId, fieldKey, rowValue, dataMap);
        }  else{
            dataMap.put(fieldKey,rowValue);
        }
    }

    private void putMulLevelDataMap(String curEntityId, String fieldKey, String rowValue, JSONObject dataMap) {
        // Only the first two dot-separated parts are used.
        String[] split = fieldKey.split("\\.");
        String splitFirst = split[0];
        String splitSecond = split[1];
        // For a multi-value parent, e.g. tags.number with cell a,b, the result is tags: [{number:
        // a}, {number: b}].
        if (curEntityAllMulBaseDataKeys.contains(splitFirst)) {
            if (rowValue == null) {
                dataMap.put(splitFirst, null);
            } else {
                JSONArray map = new JSONArray();
                Arrays.stream(rowValue.split(",")).forEach(array -> {
                    JSONObject temp1 = new JSONObject();
                    temp1.put(splitSecond, array);
                    map.add(temp1);
                });
                JSONArray jobjs = (JSONArray)dataMap.get(splitFirst);
                // When an array already exists under the parent, the whole unsplit value is
                // appended as one object.
                if(jobjs == null){
                    dataMap.put(splitFirst,map );
                } else{
                    JSONObject temp = new JSONObject();
                    temp.put(splitSecond, rowValue);
                    jobjs.add(temp);
                }

            }
        } else {
            JSONObject map;
            // Sibling columns share one nested object, e.g. org.number then org.name give org:
            // {number, name}.
            if (dataMap.containsKey(splitFirst)) { // merge the same parent property
                map = dataMap.getJSONObject(splitFirst);
            } else {
                map = new JSONObject();
            }
            map.put(splitSecond, rowValue);
            dataMap.put(split[0], map);
        }
    }

    @SuppressWarnings("unused")
    private void putBaseDataMap(String rowValue, String fieldKey, JSONObject dataMap, Map<String, Map<String, Object>> entityFieldProName) {
        if (rowValue == null) {
            dataMap.put(fieldKey, null);
        } else {
            Map<String, Object> fieldProName = entityFieldProName.get(ImportUtil.getLevelOneKey(fieldKey));
            String realName = (String) fieldProName.get("name");
            String realNumber = (String) fieldProName.get("number");

            String[] split = rowValue.split("##"); // 20200101##20210101
            JSONObject tempJson = new JSONObject();
            tempJson.put(realNumber, split[0]);
            tempJson.put(realName, split.length > 1 ? split[1] : "");
            if (rowValue.contains("##")) {
                tempJson.put("$bdSplit", "##");
            }
            dataMap.put(fieldKey, tempJson);
        }
    }

    /**
     * Needs data to hold the open bill. When none of the group's column indexes belong to this
     * entity in entryToColNum, the cells are merged into the last entry of its array, or into the
     * object itself; otherwise a new entry built by rowConvertJson is appended to the entity's
     * array.
     */
    private void addNewEntryBatchByIsMESS(String curEntityNum, Map<Integer, String> rowData) {
        Set<Integer> fieldRange = rowData.keySet();
        Set<Integer> integers = entryToColNum.get(curEntityNum);
        Object dataObject = data.get(curEntityNum);
        if (fieldRange.stream().noneMatch(integers::contains)) {
            if(dataObject instanceof JSONArray){
                int size = ((JSONArray) dataObject).size()-1;
                // The last entry is updated in place, then removed and added back at the same end
                // position.
                JSONObject jsonObject = ((JSONArray) dataObject).getJSONObject(size);
                addNewEntryBatch(curEntityNum,rowData,jsonObject);
                ((JSONArray) dataObject).remove(size);
                ((JSONArray) dataObject).add(jsonObject);
                data.put(curEntityNum, dataObject );
            } else {
                addNewEntryBatch(curEntityNum,rowData, (JSONObject) dataObject);
            }
        } else {
            if(dataObject instanceof JSONArray){
                ((JSONArray) dataObject).add(rowConvertJson(curEntityNum, rowData).getJSONObject(curEntityNum));
                data.put(curEntityNum, dataObject);
            }
        }
    }

    /**
     * Turns one continuation row into a new entry for each non-current entity in entryToColNum,
     * appends it to that entity's array inside entityLevelMap, then stores entityLevelMap back
     * under curEntityId in data.
     */
    private void addNewEntryBatch(String curEntityId,Map<Integer, String> rowData,JSONObject entityLevelMap) {
        curEntityAllBaseDataKeys = allBaseDataFieldKeys.get(curEntityId);
        curEntityAllMulBaseDataKeys = allMulBaseDataFieldKeys.get(curEntityId);
        // Objects are pre-created only for other entities, so main-entity cells find no target and
        // buildDataMap writes nothing for them: a continuation row never changes the bill head.
        JSONObject entryMap = new JSONObject();
        entryToColNum.keySet().stream().filter(field -> !field.equals(curEntityId)).forEach(entityKey -> {
            entryMap.put(entityKey, new JSONObject());
        });
        for (Map.Entry<Integer, String> ob : rowData.entrySet()) {
            Integer index = ob.getKey();
            String fieldKey = fieldNumRow.get(index);
            if (StringUtils.isBlank(fieldKey)) {
                continue;
            }
            Optional<Map.Entry<String, Set<Integer>>> findFirst =
                entryToColNum.entrySet().stream().filter(key -> key.getValue().contains(index)).findFirst();

            // Columns owned by no entity are logged and skipped.
            if(!findFirst.isPresent()){
                LOGGER.info("ExcelImportSheetHandler.addNewEntryBatch(),entryToColNum:{},index:{},fieldKey:{}",entryToColNum,index,fieldKey);
                continue;
            }
            String entityKey = findFirst.get().getKey();
            JSONObject fieldLevelMap = entryMap.getJSONObject(entityKey);
            buildDataMap(curEntityId, ob, fieldKey,fieldLevelMap);
            entryMap.put(entityKey, fieldLevelMap);
        }
        for (Map.Entry<String, Object> entity : entryMap.entrySet()) {
            Object fieldLevelMap = entityLevelMap.get(entity.getKey());
            // Creates the array the first time an entity gets an entry; a key already holding a
            // non-array value receives nothing.
            if (fieldLevelMap == null && !entity.getKey().equalsIgnoreCase(curEntityId)) {
                fieldLevelMap = entityLevelMap.computeIfAbsent(entity.getKey(), val -> new JSONArray());
            }
            if (fieldLevelMap instanceof JSONArray) {
                ((JSONArray) fieldLevelMap).add(entity.getValue());
            }
        }
        data.put(curEntityId,entityLevelMap);
    }

    @Override
    public void endDocument() {
        // Flushes the last bill, hands the sheet's empty-row indexes (an empty set if none) to the
        // import log, then resets per-sheet state so the next sheet rebuilds its columns from its
        // own entity row.
        if (data!= null) {
            ImportBillData importBillData = new ImportBillData(curMainEntityNum, data, getCurrentSheetName(),billIndex,startIndex,endIndex);
            pushBillData(importBillData);
            this.billIndex ++;
        }
        if (this.emptyRowIndex == null) {
    	    emptyRowIndex = Sets.newHashSet();
    	}
        importWorker.getImportStart().getImportContext().getImportLog().addEmptyRowIndex(getCurrentSheetName(), emptyRowIndex);
        emptyRowIndex = Sets.newHashSet();
        this.curMainEntityNum = null;
        this.startIndex = 0;
        this.entryToColNum.clear();
        this.entityToColNum.clear();
    }

    /**
     * Every flush goes through here; nulling data at the end tells handDataRow, buildNewBillData
     * and endDocument that no bill is open, so no bill is pushed twice.
     */
    private void pushBillData(ImportBillData billData) {
        // Passed to putToOutQueue as its retry count.
        int retryCount = 100;
        importWorker.putToOutQueue(billData, retryCount);
        // The total bill count grows by what ImportUtil.statisticsBillCount reports for this bill,
        // not by one.
        int count = ImportUtil.statisticsBillCount(billData);
        importWorker.getImportStart().getImportContext().addTotalBillCount(count);
        collectBillDataToAssess(billData);
        this.data = null;
    }

    /**
     * Keeps the first ten bills of each sheet in the parser's sampling map; the tenth submits one
     * BillDataSizeAssessTask to the pool, after which the list stays full and later bills are not
     * sampled. A sheet with fewer than ten bills submits no task.
     */
    private void collectBillDataToAssess(ImportBillData billData) {
        IndParser parser = importWorker;
        ImportContext importContext = parser.getImportStart().getImportContext();
        if(BillDataSizeAssessTask.canTriggerBillDataSizeAssess(importContext)){
            List<ImportBillData> importBillData = parser.getSheetDataSamplingMap().computeIfAbsent(billData.getSheetName(), ob -> new ArrayList<>(10));
            if(importBillData.size() < 10){
                importBillData.add(billData);
                if(importBillData.size() == 10){
                    parser.getImportStart().getPool().submit(new BillDataSizeAssessTask(importWorker,importBillData));
                }
            }
        }
    }

    /**
     * Loads the entity's metadata and fills both key sets through CommonUtil.getAllBDFieldKeys,
     * cached per entity id.
     */
    private void getAllBaseDataFieldKeys(String entityId) {
        // A blank id only logs a warning and leaves no entry, so later lookups for it return null.
        if (StringUtils.isBlank(entityId)) {
            LOGGER.warn("ExcelImportSheetHandler_getAllBaseDataFieldKeys(),entityId is null");
            return;
        }
        MainEntityType entityType=MetadataServiceHelper.getDataEntityType(entityId);
        Set<String> allKeys = new HashSet<>();
        Set<String> allMulKeys = new HashSet<>();
        CommonUtil.getAllBDFieldKeys(entityType.getProperties(), allKeys, allMulKeys);
        allBaseDataFieldKeys.put(entityId, allKeys);
        allMulBaseDataFieldKeys.put(entityId, allMulKeys);
    }

}
