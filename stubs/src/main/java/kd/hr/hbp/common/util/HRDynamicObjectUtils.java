// Stand-in for the platform's HRDynamicObjectUtils: copies the property values and entries of one row into another.
package kd.hr.hbp.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;

public final class HRDynamicObjectUtils {

    private HRDynamicObjectUtils() {
    }

    public static void copy(DynamicObject source, DynamicObject target) {
        copy(source, target, Collections.emptySet());
    }

    /**
     * Sets each property value of the source on the same-named property of the target, except the primary key
     * and the ignored names (in entries too). An entry of the target is replaced by new rows of its own row type
     * that carry the values of the source's entry rows; references are shared.
     */
    public static void copy(DynamicObject source, DynamicObject target, Set<String> ignoredFields) {
        for (Map.Entry<String, Object> entry : new ArrayList<>(source.values().entrySet())) {
            String name = entry.getKey();
            Object value = entry.getValue();
            if ("id".equals(name) || name.indexOf('.') >= 0 || ignoredFields.contains(name)) {
                continue;
            }
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = entry(target, name, (DynamicObjectCollection) value);
                rows.clear();
                for (DynamicObject sourceRow : (DynamicObjectCollection) value) {
                    copy(sourceRow, rows.addNew(), ignoredFields);
                }
            } else {
                target.set(name, value);
            }
        }
    }

    /** The target's entry of that name; a multi-select reference field stays one when the target has none yet. */
    private static DynamicObjectCollection entry(DynamicObject target, String name, DynamicObjectCollection source) {
        if (source instanceof MulBasedataDynamicObjectCollection
                && !(target.values().get(name) instanceof DynamicObjectCollection)) {
            DynamicObjectCollection rows = new MulBasedataDynamicObjectCollection(
                    target.getDynamicObjectType().entryType(name), target);
            target.values().put(name, rows);
            return rows;
        }
        return target.getDynamicObjectCollection(name);
    }
}
