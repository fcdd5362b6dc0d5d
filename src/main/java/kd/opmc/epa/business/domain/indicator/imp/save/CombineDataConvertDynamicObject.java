package kd.opmc.epa.business.domain.indicator.imp.save;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.opmc.epa.business.domain.indicator.imp.IndImportStart;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportBillData;
import kd.opmc.epa.business.domain.indicator.imp.log.ImportRowErrorLog;
import kd.opmc.epa.business.domain.indicator.imp.worker.IndSaveOpDispatcher;

/**
 * 组合数据转化为DynamicObject: converts bills that carry several entities (a header object and/or
 * rows of other entities) into one combined record per bill, which is saved in one transaction.
 */
public class CombineDataConvertDynamicObject extends DataConvertDynamicObject {

    private static final Log LOG = LogFactory.getLog(CombineDataConvertDynamicObject.class);

    public CombineDataConvertDynamicObject(IndImportStart importStart, IndSaveOpDispatcher dispatcher) {
        super(importStart, dispatcher);
    }

    /**
     * One record per bill: "id" is the bill's pkId (given a new id when it has none), and each entity
     * number of the bill maps to the list of its new objects, built on that entity's blank object. A
     * header object takes the bill's pkId as its id; each row keeps its "id" or gets a new one, which
     * is also written back into the row so the rows and objects can be matched. A bill with a value
     * that cannot be converted is logged against its rows, counted as finished, and left out.
     *
     * @param tempBilldatas        the bills of the batch
     * @param blankDynamicObjects  blank object per entity number
     * @return the combined records
     */
    public List<Map<String, Object>> toDynamicObject(List<ImportBillData> tempBilldatas,
                                                     Map<String, DynamicObject> blankDynamicObjects) {
        List<Map<String, Object>> records = new ArrayList<>(tempBilldatas.size());
        long[] billIds = DB.genGlobalLongIds(tempBilldatas.size());
        for (int i = 0; i < tempBilldatas.size(); i++) {
            ImportBillData billData = tempBilldatas.get(i);
            if (billData.getPkId() == null) {
                billData.setPkId(billIds[i]);
            }
            Map<String, Object> record = new LinkedHashMap<>(8);
            record.put("id", billData.getPkId());
            boolean converted = true;
            int objectCount = 0;
            for (Map.Entry<String, Object> entity : billData.getData().entrySet()) {
                DynamicObject blankDynamicObject = blankDynamicObjects.get(entity.getKey());
                List<DynamicObject> objects = new ArrayList<>(10);
                if (entity.getValue() instanceof JSONObject) {
                    objectCount++;
                    DynamicObject object = convert(billData, blankDynamicObject, billData.getPkId());
                    converted &= object != null;
                    objects.add(object);
                } else {
                    JSONArray rows = (JSONArray) entity.getValue();
                    long[] rowIds = DB.genGlobalLongIds(rows.size());
                    for (int j = 0; j < rows.size(); j++) {
                        objectCount++;
                        JSONObject row = rows.getJSONObject(j);
                        Object rowId = row.get("id");
                        long id = rowId == null || "".equals(rowId) ? rowIds[j] : Long.parseLong(String.valueOf(rowId));
                        row.put("id", id);
                        JSONObject rowData = new JSONObject();
                        rowData.put(entity.getKey(), row);
                        ImportBillData rowBill = new ImportBillData(entity.getKey(), rowData, billData.getSheetName(),
                                billData.getBillIndex(), billData.getStartIndex(), billData.getEndIndex());
                        rowBill.setOpType(billData.getOpType());
                        DynamicObject object = convert(rowBill, blankDynamicObject, id);
                        converted &= object != null;
                        objects.add(object);
                    }
                }
                record.put(entity.getKey(), objects);
            }
            if (converted) {
                records.add(record);
            } else {
                LOG.info("CombineDataConvertDynamicObject: bill {} of sheet {} left out", billData.getBillIndex(),
                        billData.getSheetName());
                importStart.getImportContext().addFinishedBillCount(objectCount);
            }
        }
        return records;
    }

    /**
     * A new object of the blank's entity with the bill's values for that entity and the given id,
     * and the area instance of the bill's sheet when the entity has "instanceid"; null, with the
     * errors logged, when a value cannot be set.
     */
    private DynamicObject convert(ImportBillData billData, DynamicObject blankDynamicObject, Object id) {
        DynamicObject object = (DynamicObject) OrmUtils.clone(blankDynamicObject, false, true);
        List<String> errors = setValues(object, billData);
        object.set("id", id);
        if (!errors.isEmpty()) {
            for (String error : errors) {
                importStart.writeRowErrorLog(new ImportRowErrorLog(billData.getSheetName(), billData.getStartIndex(),
                        billData.getEndIndex(), error, importStart.getImportContext().getImportLog()));
            }
            return null;
        }
        Map<String, Map<String, Object>> areaConfigMap = importStart.getImportContext().getAreaConfigMap();
        if (areaConfigMap != null && areaConfigMap.get(billData.getSheetName()) != null
                && object.getDynamicObjectType().getProperties().containsKey("instanceid")) {
            // 指标关联维度: the area instance that the sheet's area config names.
            object.set("instanceid", areaConfigMap.get(billData.getSheetName()).get("areainstance"));
        }
        return object;
    }
}
