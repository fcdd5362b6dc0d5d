package kd.opmc.epa.business.domain.indicator.imp.entity;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

/**
 * One bill read from an import sheet, as it travels through the import pipeline (parser, validators,
 * temp store, save). data maps each entity number to the bill's values of that entity: a JSONObject
 * for a header, a JSONArray of row objects for rows; base data values are nested JSONObjects.
 * startIndex and endIndex are the 1-based Excel rows the bill spans, billIndex its number in the
 * file.
 */
public class ImportBillData implements Serializable {

    private static final long serialVersionUID = 2071316436563474962L;

    /**
     * Marker that a base data value was entered as "number##name"; it is only needed to match the
     * value while validating.
     */
    private static final String BASE_DATA_SPLIT_KEY = "$bdSplit";

    /**
     * 主实体标识
     */
    private String mainEntityId;

    private JSONObject data;

    private String sheetName;

    private int billIndex;

    private int startIndex;

    private int endIndex;

    /**
     * 主键: set when the bill is matched to a stored one, or given a new id when it is saved as new.
     */
    private Object pkId;

    /**
     * 操作类型: "new", "update" or "delete"; null until the bill is analysed.
     */
    private String opType;

    public ImportBillData() {
    }

    public ImportBillData(String mainEntityId, JSONObject data, String sheetName, int billIndex, int startIndex,
                          int endIndex) {
        this.mainEntityId = mainEntityId;
        this.data = data;
        this.sheetName = sheetName;
        this.billIndex = billIndex;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    public String getMainEntityId() {
        return mainEntityId;
    }

    public void setMainEntityId(String mainEntityId) {
        this.mainEntityId = mainEntityId;
    }

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public int getBillIndex() {
        return billIndex;
    }

    public void setBillIndex(int billIndex) {
        this.billIndex = billIndex;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public void setEndIndex(int endIndex) {
        this.endIndex = endIndex;
    }

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public String getOpType() {
        return opType;
    }

    public void setOpType(String opType) {
        this.opType = opType;
    }

    /**
     * 清理基础资料json数据: removes, once validation is done, the "$bdSplit" markers that base data
     * values (nested objects, in headers and rows) carry only for matching. The values themselves
     * ("id", "$basedataentity", number, name) stay for the save.
     */
    public void clearBaseDataJson() {
        for (Object entityValue : data.values()) {
            if (entityValue instanceof JSONObject) {
                clearBaseDataJson((JSONObject) entityValue);
            } else if (entityValue instanceof JSONArray) {
                for (Object row : (JSONArray) entityValue) {
                    if (row instanceof JSONObject) {
                        clearBaseDataJson((JSONObject) row);
                    }
                }
            }
        }
    }

    private static void clearBaseDataJson(JSONObject fields) {
        for (Object value : fields.values()) {
            if (value instanceof JSONObject) {
                ((JSONObject) value).remove(BASE_DATA_SPLIT_KEY);
            } else if (value instanceof JSONArray) {
                for (Object item : (JSONArray) value) {
                    if (item instanceof JSONObject) {
                        JSONObject itemJson = (JSONObject) item;
                        itemJson.remove(BASE_DATA_SPLIT_KEY);
                        // An entry row: its own base data values sit one level down.
                        clearBaseDataJson(itemJson);
                    }
                }
            }
        }
    }
}
