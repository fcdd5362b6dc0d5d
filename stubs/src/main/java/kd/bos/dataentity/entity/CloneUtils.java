// Stand-in for the platform's CloneUtils: deep copies of data entities, the primary keys cleared on request.
package kd.bos.dataentity.entity;

import host.Store;

public class CloneUtils {

    private final boolean clearPrimaryKeyValue;

    /** Every property is kept in the store, so onlyDbProperty changes nothing here. */
    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(DynamicObject dataEntity) {
        DynamicObject copy = Store.copy(dataEntity);
        if (clearPrimaryKeyValue && copy != null) {
            clearIds(copy);
        }
        return copy;
    }

    /** Sets the id of a row and of all its entry rows to 0; nested references keep theirs. */
    private static void clearIds(DynamicObject row) {
        row.set("id", 0L);
        for (Object value : row.values().values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject entryRow : (DynamicObjectCollection) value) {
                    if (entryRow != null) {
                        clearIds(entryRow);
                    }
                }
            }
        }
    }
}
