// Stand-in for the platform's BusinessDataServiceHelper: loads whole rows of an entity from the in-memory store
// (copies; the "cache" variants read the same store) and makes new empty rows.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public final class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(DynamicObjectType.of(entityName)).created();
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return first(Store.select(entityName, idFilter(pk), null));
    }

    /**
     * The selectProperties argument is ignored in this stub, which always gives the whole row with
     * every property, unlike the platform, which loads only the listed properties.
     */
    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return first(Store.select(entityName, filters, null));
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, filters);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return Store.select(type.getName(), idsFilter(pks), null).toArray(new DynamicObject[0]);
    }

    /**
     * Here too selectProperties is ignored, so each row comes back whole rather than cut down to
     * the listed properties.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters,
            String orderBy) {
        return Store.select(entityName, filters, orderBy).toArray(new DynamicObject[0]);
    }

    /** The rows with the ids given, by id. */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        Map<Object, DynamicObject> rows = new LinkedHashMap<>();
        for (DynamicObject row : Store.select(entityName, idsFilter(pks), null)) {
            rows.put(row.getPkValue(), row);
        }
        return rows;
    }

    private static QFilter[] idFilter(Object pk) {
        return new QFilter[] {new QFilter("id", "=", Store.toLong(pk))};
    }

    private static QFilter[] idsFilter(Object[] pks) {
        List<Long> ids = new ArrayList<>();
        for (Object pk : pks) {
            ids.add(Store.toLong(pk));
        }
        return new QFilter[] {new QFilter("id", "in", ids)};
    }

    private static DynamicObject first(List<DynamicObject> rows) {
        return rows.isEmpty() ? null : rows.get(0);
    }
}
