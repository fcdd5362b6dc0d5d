// Stand-in for the platform's QueryServiceHelper: flat query rows of an entity from the in-memory store (one per
// entry row where the selected fields name an entry's fields), as a single row or as a DataSet.
package kd.bos.servicehelper;

import java.util.List;

import host.Store;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        List<DynamicObject> rows = Store.query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The algoKey only names the query; conditions on selected entry fields are kept per entry row. */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBy) {
        List<DynamicObject> rows = Store.query(entityName, selectFields, filters, orderBy, 0);
        return DataSet.of(selectFields, rows);
    }
}
