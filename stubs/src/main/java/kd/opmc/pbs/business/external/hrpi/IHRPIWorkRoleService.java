// Stand-in for the performance base's IHRPIWorkRoleService: the work-role service of the HR master data: the direct superiors of persons (hrpi_directsuperior rows: subordinate, person) and the main persons in charge of orgs (hrpi_maincharge rows: adminorg, person), from the store.
package kd.opmc.pbs.business.external.hrpi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public interface IHRPIWorkRoleService {

    static IHRPIWorkRoleService getInstance() {
        return new IHRPIWorkRoleService() {
        };
    }

    /** The direct superiors of each person, as maps {"person.id": superior person id, "subordinate.id": person}. */
    default Map<Long, List<Map<String, Object>>> getDirectSuperior(List<Long> personIds) {
        Map<Long, List<Map<String, Object>>> result = new HashMap<>();
        for (DynamicObject row : Store.select("hrpi_directsuperior",
                new QFilter[] {new QFilter("subordinate", "in", personIds)}, null)) {
            Map<String, Object> superior = new HashMap<>();
            superior.put("person.id", row.getLong("person"));
            superior.put("subordinate.id", row.getLong("subordinate"));
            result.computeIfAbsent(row.getLong("subordinate"), k -> new ArrayList<>()).add(superior);
        }
        return result;
    }

    /** The main persons in charge of the orgs, as maps {"adminorg": org id, "person": person id}. */
    default List<Map<String, Object>> getMainChargeInfoByOrg(List<Long> orgIds) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (DynamicObject row : Store.select("hrpi_maincharge",
                new QFilter[] {new QFilter("adminorg", "in", orgIds)}, null)) {
            Map<String, Object> charge = new HashMap<>();
            charge.put("adminorg", row.getLong("adminorg"));
            charge.put("person", row.getLong("person"));
            result.add(charge);
        }
        return result;
    }
}
