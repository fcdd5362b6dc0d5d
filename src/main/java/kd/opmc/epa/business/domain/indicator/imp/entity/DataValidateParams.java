/*
 * A mutable bag of validation settings for one import run; callers fill it through setters and
 * read it back one entity at a time. Only isDeleteTemplate is fixed at construction. The tel,
 * email, date range, time range, non-field permission and marks maps are created lazily on the
 * first setter call, each keyed by entity number, and most of their getters return null until
 * then. The cell index, cell name index and data rule script lookups read a map set in one piece
 * and need that setter to have run first.
 */
package kd.opmc.epa.business.domain.indicator.imp.entity;

import com.google.common.collect.Table;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.opmc.epa.business.domain.indicator.imp.BaseDataContainer;
import kd.opmc.epa.business.domain.indicator.imp.IndImportStart;

public class DataValidateParams {
    private static final Log LOGGER = LogFactory.getLog(DataValidateParams.class);

    /**
     * Final and set only by the constructor; there is no setter, so it cannot change after the
     * object is built.
     */
    private final boolean isDeleteTemplate;

    private boolean serialModel;
    private Map<String, List<IDataEntityProperty>> entity2MustFillInFields;
    private BaseDataContainer baseDataContainer;
    /**
     * table[ entity, permissionStatus, BOSExpression]
     */
    private Table<String, String, BOSExpression> entity2DataRuleScript;
    /**
     * Entity number to field names; stays null until setNeedFormatTelFields first runs. The email
     * field below works the same way.
     */
    private Map<String, List<String>> needFormatTelFields;
    private Map<String, List<String>> needFormatEmailFields;
    /**
     * 日期范围字段，按实体编码区分
     */
    private Map<String, Map<String, String>> dateRangeFields;
    /**
     * 时间范围字段，按实体编码区分
     */
    private Map<String, Map<String, String>> timeRangeFields;
    /**
     * 标记映射，按实体编码区分
     */
    private Map<String, Map<String, String>> marksMap;
    /**
     * key 国家 <br> value 区号
     */
    private Map<String, String> countryToAreaCode;

    /**
     * Starts as an empty map, unlike the other maps, so its getter gives null only if a caller
     * sets null.
     */
    private Map<String, Boolean> isBaseDataCtrlMap = new HashMap<>();

    /**
     * Set as one whole map and handed back as is; it stays null until the setter runs.
     */
    private Map<String, List<String>> uniqueKeyFieldsMap;

    /**
     * 非字段权限控制
     * key：entityNumber，value：非字段权限标识集合
     */
    private Map<String, Set<String>> nonFieldPermMap;

    /**
     * key: 实体编码
     * value: 该实体的单元格索引映射
     */
    private Map<String,Map<String,String>> cellIndexOfEntities;
    /**
     * key: 实体编码
     * value: 该实体的单元格名称索引映射
     */
    private Map<String,Map<String,String>> cellNameIndexOfEntities;

    /**
     * Only stored and returned here; nothing in this class calls it.
     */
    private IndImportStart importStart;
    /**
     * 是否允许禁用数据
     */
    private boolean allowDisableData = false;
    /**
     * 自定义参数
     */
    private Object customParam;


    /**
     * Every other setting starts as null, false or an empty map until its setter runs.
     */
    public DataValidateParams(boolean isDeleteTemplate) {
        this.isDeleteTemplate = isDeleteTemplate;
    }

    /**
     * Looks up the map stored by setCellIndexOfEntities, so that setter must run first; an entity
     * with no entry gives null.
     */
    public Map<String, String> getCellIndexOfEntities(String entityNum) {

        return cellIndexOfEntities.get(entityNum);
    }

    public void setCellIndexOfEntities(Map<String,Map<String,String>> cellIndexOfEntities) {

        this.cellIndexOfEntities = cellIndexOfEntities;
    }

    public Map<String, String> getCellNameIndexOfEntities(String entityNum) {
        // Logs the entity number and the whole index map at info level on every lookup, before the
        // get.
        LOGGER.info("============================entityNum:{}=================================",entityNum);
        LOGGER.info("===============cellNameIndexOfEntities:{}===========",cellNameIndexOfEntities);
        return cellNameIndexOfEntities.get(entityNum);
    }

    public void setCellNameIndexOfEntities(Map<String,Map<String,String>> cellNameIndexOfEntities) {
        this.cellNameIndexOfEntities = cellNameIndexOfEntities;
    }

    public boolean isDeleteTemplate() {
        return isDeleteTemplate;
    }

    public Map<String, List<String>> getUniqueKeyFieldsMap() {

        return uniqueKeyFieldsMap;
    }

    public void setUniqueKeyFieldsMap(Map<String, List<String>> uniqueKeyFieldsMap) {

        this.uniqueKeyFieldsMap = uniqueKeyFieldsMap;
    }

    /**
     * Returns the live map, so entries a caller adds go straight into this object.
     */
    public Map<String, Boolean> getIsBaseDataCtrlMap() {
        return isBaseDataCtrlMap;
    }

    public void setIsBaseDataCtrlMap(Map<String, Boolean> isBaseDataCtrlMap) {
        this.isBaseDataCtrlMap = isBaseDataCtrlMap;
    }

    public boolean isSerialModel() {
        return serialModel;
    }

    public void setSerialModel(boolean serialModel) {
        this.serialModel = serialModel;
    }

    public Map<String, List<IDataEntityProperty>> getEntity2MustFillInFields() {
        return entity2MustFillInFields;
    }

    public void setEntity2MustFillInFields(Map<String, List<IDataEntityProperty>> entity2MustFillInFields) {
        this.entity2MustFillInFields = entity2MustFillInFields;
    }

    public BaseDataContainer getBaseDataContainer() {
        return baseDataContainer;
    }

    public void setBaseDataContainer(BaseDataContainer baseDataContainer) {
        this.baseDataContainer = baseDataContainer;
    }

    /**
     * Returns null both before any entity is set and for an entity with no entry; callers cannot
     * tell these two cases apart.
     */
    public List<String> getNeedFormatTelFields(String entityNum) {
        if (needFormatTelFields == null) {
            return null;
        }
        return needFormatTelFields.get(entityNum);
    }

    /**
     * Creates the outer map on the first call, then replaces any list already stored for that
     * entity.
     */
    public void setNeedFormatTelFields(String entityNum, List<String> needFormatTelFields) {
        if (this.needFormatTelFields == null) {
            this.needFormatTelFields = new HashMap<>();
        }
        this.needFormatTelFields.put(entityNum, needFormatTelFields);
    }

    public List<String> getNeedFormatEmailFields(String entityNum) {
        if (needFormatEmailFields == null) {
            return null;
        }
        return needFormatEmailFields.get(entityNum);
    }

    public void setNeedFormatEmailFields(String entityNum, List<String> needFormatEmailFields) {
        if (this.needFormatEmailFields == null) {
            this.needFormatEmailFields = new HashMap<>();
        }
        this.needFormatEmailFields.put(entityNum, needFormatEmailFields);
    }

    /**
     * Reads the Guava Table with the entity number as row and the permission status as column;
     * gives null when that pair is absent. setEntity2DataRuleScript must run first.
     */
    public BOSExpression getEntity2DataRuleScript(String entityNum, String permissionStatus) {
        return entity2DataRuleScript.get(entityNum, permissionStatus);
    }

    public void setEntity2DataRuleScript(Table<String, String, BOSExpression> entity2DataRuleScript) {
        this.entity2DataRuleScript = entity2DataRuleScript;
    }

    public Map<String, String> getCountryToAreaCode() {
        return countryToAreaCode;
    }

    public void setCountryToAreaCode(Map<String, String> countryToAreaCode) {
        this.countryToAreaCode = countryToAreaCode;
    }

    /**
     * Unlike the other lazy getters, returns a new empty set when no entity has been set yet. Once
     * the map exists, an entity with no entry still gives null.
     */
    public Set<String> getNonFieldPermMap(String entityNum) {
        if (nonFieldPermMap == null) {
            return new HashSet<>();
        }
        return nonFieldPermMap.get(entityNum);
    }

    /**
     * A later call for the same entity replaces its set rather than merging into it.
     */
    public void setNonFieldPermMap(String entityNum, Set<String> nonFieldPermMap) {
        if (this.nonFieldPermMap == null) {
            this.nonFieldPermMap = new HashMap<>();
        }
        this.nonFieldPermMap.put(entityNum, nonFieldPermMap);
    }

    /**
     * The inner map is returned exactly as it was passed to setDateRangeFields, with no copy; it
     * is null when the outer map is missing or the entity has no entry.
     */
    public Map<String, String> getDateRangeFields(String entityNum) {
        if (dateRangeFields == null) {
            return null;
        }
        return dateRangeFields.get(entityNum);
    }

    public void setDateRangeFields(String entityNum, Map<String, String> dateRangeFields) {
        if (this.dateRangeFields == null) {
            this.dateRangeFields = new HashMap<>();
        }
        this.dateRangeFields.put(entityNum, dateRangeFields);
    }

    /**
     * Same lazy pattern as the date range lookup, but kept in a separate map.
     */
    public Map<String, String> getTimeRangeFields(String entityNum) {
        if (timeRangeFields == null) {
            return null;
        }
        return timeRangeFields.get(entityNum);
    }

    public void setTimeRangeFields(String entityNum, Map<String, String> timeRangeFields) {
        if (this.timeRangeFields == null) {
            this.timeRangeFields = new HashMap<>();
        }
        this.timeRangeFields.put(entityNum, timeRangeFields);
    }

    public IndImportStart getImportStart() {
        return importStart;
    }

    public void setImportStart(IndImportStart importStart) {
        this.importStart = importStart;
    }

    public Object getCustomParam() {
        return customParam;
    }

    public void setCustomParam(Object customParam) {
        this.customParam = customParam;
    }

    public boolean isAllowDisableData() {
        return allowDisableData;
    }

    public void setAllowDisableData(boolean allowDisableData) {
        this.allowDisableData = allowDisableData;
    }

    /**
     * Unlike its siblings, this getter has no null check on the outer map, so setMarksMap must
     * have run for some entity first.
     */
    public Map<String, String> getMarksMap(String entityNum) {
        return marksMap.get(entityNum);
    }

    public void setMarksMap(String entityNum, Map<String, String> marksMap) {
        if (this.marksMap == null) {
            this.marksMap = new HashMap<>();
        }
        this.marksMap.put(entityNum, marksMap);
    }
}
