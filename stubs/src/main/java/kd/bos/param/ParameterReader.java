// Stand-in for the platform's ParameterReader: bill and public parameters kept in the in-memory store.
package kd.bos.param;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * A form's bill parameter is the "bos_billparameter" row whose formid is the form; the public parameters are the fields
 * of the first "bos_publicparameter" row.
 */
public class ParameterReader {

    public static DynamicObject getBillParameter(String formId) {
        QFilter[] filters = {new QFilter("formid", "=", formId)};
        List<DynamicObject> rows = Store.select("bos_billparameter", filters, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static Map<String, Object> loadPublicParameterFromCache() {
        Map<String, Object> parameters = new LinkedHashMap<>();
        List<DynamicObject> rows = Store.select("bos_publicparameter", null, null);
        if (!rows.isEmpty()) {
            parameters.putAll(rows.get(0).values());
            parameters.remove("id");
        }
        return parameters;
    }
}
