// Stand-in for the platform's DynamicObjectUtil (open API): a data entity as plain maps and lists.
package kd.bos.openapi.base.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public final class DynamicObjectUtil {

    private DynamicObjectUtil() {
    }

    /** The values of a row by property name: nested rows as maps, entries as lists of maps. */
    public static Map<String, Object> serializeToMap(DynamicObject obj) {
        if (obj == null) {
            return null;
        }
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : obj.values().entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DynamicObjectCollection) {
                List<Object> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(serializeToMap(row));
                }
                value = rows;
            } else if (value instanceof DynamicObject) {
                value = serializeToMap((DynamicObject) value);
            }
            map.put(entry.getKey(), value);
        }
        return map;
    }
}
