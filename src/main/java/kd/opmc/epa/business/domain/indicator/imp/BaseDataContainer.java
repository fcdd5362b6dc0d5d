/*
 * Caches base-data rows and permission results for reuse. Rows are keyed by entity and imported
 * value or by entity and id, and the container also holds permitted business-unit ids, data-rule
 * and controlled base-data id sets, main-org flags, existing entity objects and field values of
 * bills that failed validation. Callers store results through the add and set methods and read
 * them back through the getters, which return null for a key that was never stored. Several
 * getters hand out the live map or table, so changes made through them are seen by every later
 * reader of this container.
 */
package kd.opmc.epa.business.domain.indicator.imp;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 基础资料容器
 *
 */
public class BaseDataContainer {

    // 基础资料表 基础资料->实体ID->字段数据->实体数据
    private Table<String, Object, List<DynamicObject>> basedataTable;

    // 基础资料ID表 基础资料->基础资料ID->实体数据
    private Table<String, Object, List<DynamicObject>> basedataIdTable;

    // 已存在的实体数据
    private ConcurrentHashMap<Object, DynamicObject> existsEntityDyMap;

    // 已验证失败单据实体字段数据
    private ConcurrentHashMap<String, Map<Object, Object>> validateFailedBillDataFieldVaues;


    /**
     * Permitted business-unit ids, keyed by entity number. This is a ConcurrentHashMap, so a null
     * key or null list passed to setPermBU throws NullPointerException.
     */
    private Map<String, List<Long>> permBUMap = Maps.newConcurrentMap();


    /**
     * Sets of permitted base-data ids from data rules. The row is the parent entity number and the
     * column is the base-data entity number.
     */
    private Table<String, String, Set<Long>> dataRulePermBasedataTable;

    /**
     * Lists of controlled base-data ids. The row is the entity number and the column is the
     * use-org id.
     */
    private Table<String, Long, List<Long>> controlledBDPermTable;

    /**
     * Boolean flags keyed first by a string and then by an object. Callers fill and read this map
     * through getMainOrgPerm, which returns the live map.
     */
    private ConcurrentHashMap<String,Map<Object,Boolean>> mainOrgPerm;

    /**
     * The capacities of 16 are only starting sizes. The Guava tables begin empty, and all of these
     * collections grow as needed.
     */
    public BaseDataContainer() {
        this.basedataTable = HashBasedTable.create();
        this.basedataIdTable = HashBasedTable.create();
        this.dataRulePermBasedataTable = HashBasedTable.create();
        this.controlledBDPermTable = HashBasedTable.create();
        this.existsEntityDyMap = new ConcurrentHashMap<>(16);
        this.validateFailedBillDataFieldVaues = new ConcurrentHashMap<>(16);
        this.mainOrgPerm = new ConcurrentHashMap<>(16);
    }

    // 获取基础资料数据
    public List<DynamicObject> getBaseDataDy(String baseEntityId, Object importValue) {
        // Returns null, not an empty list, when nothing was stored for this pair.
        return this.basedataTable.get(baseEntityId, importValue);
    }

    // 添加基础资料数据
    public void addBaseDataDy(String baseEntityId, Object importValue, List<DynamicObject> newDynamicObjects) {
        // Null or empty lists are skipped, so a later get for that pair still returns null. A
        // non-empty list replaces any earlier list stored for the same pair.
        if (newDynamicObjects == null || newDynamicObjects.size() == 0) {
            return;
        }
        this.basedataTable.put(baseEntityId, importValue, newDynamicObjects);
    }



    public List<Long> getPermBU(String entityId) {
        return this.permBUMap.get(entityId);
    }

    public void setPermBU(String entityNumber, List<Long> permBU) {
        this.permBUMap.put(entityNumber, permBU);
    }


    public Set<Long> getDataRulePermBasedata(String parentEntityNum, String baseDataEntityNum) {
        // The raw cast only drops the generics. The result is null when no set was stored.
        return (Set)this.dataRulePermBasedataTable.get(parentEntityNum, baseDataEntityNum);
    }

    public void addDataRulePermBasedata(String parentEntityNum, String baseDataEntityNum, Set<Long> dataRulePermBasedata) {
        this.dataRulePermBasedataTable.put(parentEntityNum, baseDataEntityNum, dataRulePermBasedata);
    }

    public List<Long> getControlledBDPermTable(String entityNumber, Long useOrgId) {
        return (List)this.controlledBDPermTable.get(entityNumber, useOrgId);
    }

    /**
     * Returns the live table, not a copy.
     */
    public Table<String, Long, List<Long>> getAllControlledBDPermTable() {
        return this.controlledBDPermTable;
    }

    public void setControlledBDPermTable(String entityNumber, Long useOrgId, List<Long> controlledBD) {
        this.controlledBDPermTable.put(entityNumber, useOrgId, controlledBD);
    }

    public List<DynamicObject> getBasedataIdTable(String basedataEntityNum, Object id) {
        return this.basedataIdTable.get(basedataEntityNum, id);
    }

    /**
     * Unlike addBaseDataDy, this stores empty lists too. A null list makes the Guava table throw
     * NullPointerException.
     */
    public void setBasedataIdTable(String basedataEntityNum, Object id, List<DynamicObject> dy) {
        this.basedataIdTable.put(basedataEntityNum, id, dy);
    }

    public Map<Object, DynamicObject> getExistsEntityDyMap() {
        return this.existsEntityDyMap;
    }

    /**
     * Merges the entries into the existing map, and entries with an equal key are overwritten. A
     * null key or value throws NullPointerException.
     */
    public void addExistsEntityDyMap(Map<Object, DynamicObject> existsEntityDyMap) {
        this.existsEntityDyMap.putAll(existsEntityDyMap);
    }

    public ConcurrentHashMap<String, Map<Object, Object>> getValidateFailedBillDataFieldVaues() {
        return this.validateFailedBillDataFieldVaues;
    }

    /**
     * Replaces the whole map, so a map obtained earlier from the getter is no longer the one the
     * container holds.
     */
    public void setValidateFailedBillDataFieldVaues(ConcurrentHashMap<String, Map<Object, Object>> validateFailedBillDataFieldVaues) {
        this.validateFailedBillDataFieldVaues = validateFailedBillDataFieldVaues;
    }

    public Table<String, Object, List<DynamicObject>> getBasedataTable() {
        return this.basedataTable;
    }

    public Table<String, Object, List<DynamicObject>> getBasedataIdTable() {
        return this.basedataIdTable;
    }
    
    public ConcurrentHashMap<String, Map<Object, Boolean>> getMainOrgPerm() {
		return mainOrgPerm;
	}

	/**
	 * Replaces the whole map, so references taken earlier through getMainOrgPerm stop reflecting
	 * later writes.
	 */
	public void setMainOrgPerm(ConcurrentHashMap<String, Map<Object, Boolean>> mainOrgPerm) {
		this.mainOrgPerm = mainOrgPerm;
	}
}
