// Stand-in for the platform's DynamicObjectUtils (org): copies the values of one row into another.
package kd.bos.org.utils;

import java.util.Map;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public final class DynamicObjectUtils {

    private DynamicObjectUtils() {
    }

    /**
     * Copies every property of the source into the target, but not the source's id: the target stays a row of
     * its own. Entry rows are copied as new rows (without ids); references are copied as they are.
     */
    public static void copy(DynamicObject source, DynamicObject target) {
        for (Map.Entry<String, Object> entry : source.values().entrySet()) {
            String name = entry.getKey();
            Object value = entry.getValue();
            if ("id".equals(name)) {
                continue;
            }
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(name);
                rows.clear();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    if (row == null) {
                        continue;
                    }
                    DynamicObject newRow = new DynamicObject(row.getDynamicObjectType());
                    copy(row, newRow);
                    rows.add(newRow);
                }
            } else if (value instanceof DynamicObject) {
                target.set(name, Store.copy((DynamicObject) value));
            } else {
                target.set(name, value instanceof java.util.Date ? new java.util.Date(((java.util.Date) value)
                        .getTime()) : value);
            }
        }
    }
}
