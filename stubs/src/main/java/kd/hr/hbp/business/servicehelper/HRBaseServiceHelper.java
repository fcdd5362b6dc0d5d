// Stand-in for the platform's HRBaseServiceHelper: the data calls on one entity number, done on the in-memory
// store (host.Store). query/load give whole rows; queryOriginal* give one row per entry row where the selected
// fields name an entry's fields.
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import host.Store;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * Reads hand the filters and order to Store.select for whole rows or to Store.query for flat rows.
 * Writes go to the store one row at a time, and save and update give back the same array they were
 * passed.
 */
public class HRBaseServiceHelper {

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public MainEntityType getDataEntityType() {
        return (MainEntityType) DynamicObjectType.of(entityName);
    }

    public DynamicObject generateEmptyDynamicObject() {
        DynamicObject obj = new DynamicObject(DynamicObjectType.of(entityName));
        obj.set("id", 0L);
        return obj;
    }

    public DynamicObject generateEmptyEntryDynamicObject(String entryName) {
        return new DynamicObject(DynamicObjectType.of(entityName).entryType(entryName));
    }

    private static QFilter[] idFilter(Object pk) {
        return new QFilter[] {new QFilter("id", "=", Store.toLong(pk))};
    }

    private static DynamicObject first(List<DynamicObject> rows) {
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DynamicObject[] query(QFilter[] filters) {
        return query(null, filters, null);
    }

    public DynamicObject[] query(QFilter[] filters, String orderBy) {
        return query(null, filters, orderBy);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return query(selectFields, filters, null);
    }

    /**
     * selectFields is not used here, so whole stored rows come back whatever fields are named,
     * where the platform's helper loads only the named fields; the overloads that take
     * selectFields and pass on to queryOne or loadDynamicObjectArray drop it the same way.
     */
    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy) {
        return Store.select(entityName, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> rows = Store.select(entityName, filters, orderBy);
        return rows.subList(0, Math.min(top, rows.size())).toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOne(Object pk) {
        return first(Store.select(entityName, idFilter(pk), null));
    }

    public DynamicObject queryOne(String selectFields, Object pk) {
        return queryOne(pk);
    }

    public DynamicObject queryOne(QFilter[] filters) {
        return first(Store.select(entityName, filters, null));
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        return queryOne(filters);
    }

    public DynamicObject queryOne(String selectFields, QFilter filter) {
        return queryOne(new QFilter[] {filter});
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters, String orderBy) {
        return first(Store.select(entityName, filters, orderBy));
    }

    public DynamicObject queryOriginalOne(String selectFields, Object pk) {
        return queryOriginalOne(selectFields, idFilter(pk));
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter[] filters) {
        return first(Store.query(entityName, selectFields, filters, null, 0));
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter[] filters, String orderBy) {
        return first(Store.query(entityName, selectFields, filters, orderBy, 0));
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return queryOriginalArray(selectFields, filters, null);
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters, String orderBy) {
        return Store.query(entityName, selectFields, filters, orderBy, 0).toArray(new DynamicObject[0]);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        return queryOriginalCollection(selectFields, filters, null);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters, String orderBy) {
        DynamicObjectCollection rows = new DynamicObjectCollection(DynamicObjectType.of(entityName), null);
        rows.addAll(Store.query(entityName, selectFields, filters, orderBy, 0));
        return rows;
    }

    /** Flat query rows as a DataSet (algoKey only names the query). */
    public DataSet queryDataSet(String algoKey, String selectFields, QFilter[] filters) {
        return queryDataSet(algoKey, selectFields, filters, null);
    }

    public DataSet queryDataSet(String algoKey, String selectFields, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = Store.query(entityName, selectFields, filters, orderBy, 0);
        return DataSet.of(selectFields, rows);
    }

    public DynamicObject loadSingle(Object pk) {
        return queryOne(pk);
    }

    public DynamicObject loadDynamicObject(QFilter[] filters) {
        return queryOne(filters);
    }

    public DynamicObject loadDynamicObject(QFilter filter) {
        return queryOne(new QFilter[] {filter});
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return query(null, filters, null);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters, String orderBy) {
        return query(null, filters, orderBy);
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] pks) {
        List<Long> ids = new ArrayList<>();
        for (Object pk : pks) {
            ids.add(Store.toLong(pk));
        }
        return query(null, new QFilter[] {new QFilter("id", "in", ids)}, null);
    }

    public DynamicObject[] loadDynamicObjectArray(String selectFields, Object[] pks) {
        return loadDynamicObjectArray(pks);
    }

    public boolean isExists(QFilter filter) {
        return isExists(new QFilter[] {filter});
    }

    public boolean isExists(QFilter[] filters) {
        return !Store.select(entityName, filters, null).isEmpty();
    }

    public boolean isExists(Object pk) {
        return Store.row(entityName, pk) != null;
    }

    public int count(QFilter[] filters) {
        return Store.select(entityName, filters, null).size();
    }

    public int count(String entity, QFilter[] filters) {
        return Store.select(entity == null ? entityName : entity, filters, null).size();
    }

    public DynamicObject[] save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            Store.save(entityName, obj);
        }
        return objs;
    }

    public DynamicObject[] save(DynamicObjectCollection objs) {
        return save(objs.toArray(new DynamicObject[0]));
    }

    public Object saveOne(DynamicObject obj) {
        return Store.save(entityName, obj);
    }

    public Object[] update(DynamicObject[] objs) {
        return save(objs);
    }

    public Object updateOne(DynamicObject obj) {
        return Store.save(entityName, obj);
    }

    public void updateDatas(DynamicObject[] objs) {
        save(objs);
    }

    public void delete(Object[] pks) {
        for (Object pk : pks) {
            Store.remove(entityName, pk);
        }
    }

    public void deleteOne(Object pk) {
        Store.remove(entityName, pk);
    }

    public int deleteByFilter(QFilter[] filters) {
        return Store.delete(entityName, filters);
    }
}
