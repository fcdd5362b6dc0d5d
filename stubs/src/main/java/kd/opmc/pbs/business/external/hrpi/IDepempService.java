// Stand-in for the performance base's IDepempService: the employment-relation service of the HR master data: the persons of the depemp ids asked (params "signList"), from the hrpi_depemp rows of the store, grouped by depemp id.
package kd.opmc.pbs.business.external.hrpi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public interface IDepempService {

    static IDepempService getInstance() {
        return new IDepempService() {
        };
    }

    /** {"success": true, "data": {depemp id as text: [{"depemp_id", "person_id"}]}}. */
    default Map<String, Object> listEmpOrgRelGroup(Map<String, Object> params) {
        Map<String, List<Map<String, Object>>> data = new HashMap<>();
        for (DynamicObject row : Store.select("hrpi_depemp",
                new QFilter[] {new QFilter("id", "in", params.get("signList"))}, null)) {
            Map<String, Object> rel = new HashMap<>();
            rel.put("depemp_id", row.getLong("id"));
            rel.put("person_id", row.getLong("person"));
            data.computeIfAbsent(String.valueOf(row.getLong("id")), k -> new ArrayList<>()).add(rel);
        }
        Map<String, Object> result = new HashMap<>();
        result.put("success", Boolean.TRUE);
        result.put("data", data);
        return result;
    }
}
