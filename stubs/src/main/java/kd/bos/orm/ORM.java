// Stand-in for the platform's ORM: id generation from the store's one sequence, and flat query rows of the store.
package kd.bos.orm;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entityName) {
        return Store.nextId();
    }

    public long[] genLongIds(String entityName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.nextId();
        }
        return ids;
    }

    /** Flat query rows of an entity, as Store.query gives them. */
    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return new DynamicObjectCollection(DynamicObjectType.of(entityName), null,
                Store.query(entityName, selectFields, filters, orderBy, 0));
    }

    /** Gives the row a new id when it has none. */
    public void setPrimaryKey(DynamicObject obj) {
        if (Store.toLong(obj.getPkValue()) == 0L) {
            obj.set("id", Store.nextId());
        }
    }
}
