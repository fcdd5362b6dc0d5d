// Stand-in for the platform's DBServiceHelper: ids for new rows from the store's one sequence.
package kd.bos.servicehelper;

import kd.bos.db.DB;

public final class DBServiceHelper {

    private DBServiceHelper() {
    }

    public static long[] genLongIds(String tableName, int count) {
        return DB.genGlobalLongIds(count);
    }
}
