// Stand-in for the performance base's OpmcEntityService: the base of every entity service; each data call goes
// to the entity's HRBaseServiceHelper (getServiceHelper), and so to the in-memory store.
package kd.opmc.pbs.business.domain;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public abstract class OpmcEntityService {

    protected abstract HRBaseServiceHelper getServiceHelper();

    public String getEntityName() {
        return getServiceHelper().getEntityName();
    }

    public MainEntityType getDataEntityType() {
        return getServiceHelper().getDataEntityType();
    }

    public DynamicObject generateEmptyDynamicObject() {
        return getServiceHelper().generateEmptyDynamicObject();
    }

    public DynamicObject generateEmptyEntryDynamicObject(String entryName) {
        return getServiceHelper().generateEmptyEntryDynamicObject(entryName);
    }

    /** The entry collection of that name of a row (made on first use). */
    public DynamicObjectCollection generateEmptyEntryCollection(DynamicObject obj, String entryName) {
        return obj.getDynamicObjectCollection(entryName);
    }

    public DynamicObject[] query(QFilter[] filters) {
        return getServiceHelper().query(filters);
    }

    public DynamicObject[] query(QFilter[] filters, String orderBy) {
        return getServiceHelper().query(filters, orderBy);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return getServiceHelper().query(selectFields, filters);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy) {
        return getServiceHelper().query(selectFields, filters, orderBy);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy, int top) {
        return getServiceHelper().query(selectFields, filters, orderBy, top);
    }

    public DynamicObject queryOne(Object pk) {
        return getServiceHelper().queryOne(pk);
    }

    public DynamicObject queryOne(String selectFields, Object pk) {
        return getServiceHelper().queryOne(selectFields, pk);
    }

    public DynamicObject queryOne(QFilter[] filters) {
        return getServiceHelper().queryOne(filters);
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        return getServiceHelper().queryOne(selectFields, filters);
    }

    public DynamicObject queryOne(String selectFields, QFilter filter) {
        return getServiceHelper().queryOne(selectFields, filter);
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters, String orderBy) {
        return getServiceHelper().queryOne(selectFields, filters, orderBy);
    }

    public DynamicObject queryOriginalOne(String selectFields, Object pk) {
        return getServiceHelper().queryOriginalOne(selectFields, pk);
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter[] filters) {
        return getServiceHelper().queryOriginalOne(selectFields, filters);
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter[] filters, String orderBy) {
        return getServiceHelper().queryOriginalOne(selectFields, filters, orderBy);
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return getServiceHelper().queryOriginalArray(selectFields, filters);
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters, String orderBy) {
        return getServiceHelper().queryOriginalArray(selectFields, filters, orderBy);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        return getServiceHelper().queryOriginalCollection(selectFields, filters);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters, String orderBy) {
        return getServiceHelper().queryOriginalCollection(selectFields, filters, orderBy);
    }

    public DataSet queryDataSet(String algoKey, String selectFields, QFilter[] filters) {
        return getServiceHelper().queryDataSet(algoKey, selectFields, filters);
    }

    public DataSet queryDataSet(String algoKey, String selectFields, QFilter[] filters, String orderBy) {
        return getServiceHelper().queryDataSet(algoKey, selectFields, filters, orderBy);
    }

    public DynamicObject loadSingle(Object pk) {
        return getServiceHelper().loadSingle(pk);
    }

    public DynamicObject loadDynamicObject(QFilter[] filters) {
        return getServiceHelper().loadDynamicObject(filters);
    }

    public DynamicObject loadDynamicObject(QFilter filter) {
        return getServiceHelper().loadDynamicObject(filter);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return getServiceHelper().loadDynamicObjectArray(filters);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters, String orderBy) {
        return getServiceHelper().loadDynamicObjectArray(filters, orderBy);
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] pks) {
        return getServiceHelper().loadDynamicObjectArray(pks);
    }

    public DynamicObject[] loadDynamicObjectArray(String selectFields, Object[] pks) {
        return getServiceHelper().loadDynamicObjectArray(selectFields, pks);
    }

    public boolean isExists(QFilter filter) {
        return getServiceHelper().isExists(filter);
    }

    public boolean isExists(QFilter[] filters) {
        return getServiceHelper().isExists(filters);
    }

    public boolean isExists(Object pk) {
        return getServiceHelper().isExists(pk);
    }

    public int count(QFilter[] filters) {
        return getServiceHelper().count(filters);
    }

    public int count(String entity, QFilter[] filters) {
        return getServiceHelper().count(entity, filters);
    }

    public DynamicObject[] save(DynamicObject[] objs) {
        return getServiceHelper().save(objs);
    }

    public DynamicObject[] save(DynamicObjectCollection objs) {
        return getServiceHelper().save(objs);
    }

    public Object saveOne(DynamicObject obj) {
        return getServiceHelper().saveOne(obj);
    }

    public Object[] update(DynamicObject[] objs) {
        return getServiceHelper().update(objs);
    }

    public Object updateOne(DynamicObject obj) {
        return getServiceHelper().updateOne(obj);
    }

    public void updateDatas(DynamicObject[] objs) {
        getServiceHelper().updateDatas(objs);
    }

    public void delete(Object[] pks) {
        getServiceHelper().delete(pks);
    }

    public void deleteOne(Object pk) {
        getServiceHelper().deleteOne(pk);
    }

    public int deleteByFilter(QFilter[] filters) {
        return getServiceHelper().deleteByFilter(filters);
    }
}
