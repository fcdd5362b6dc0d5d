// Stand-in for the performance base's IHRPIPersonService: the person service of the HR master data: the user of each person, from the hrpi_person rows of the store (their user field).
package kd.opmc.pbs.business.external.hrpi;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public interface IHRPIPersonService {

    static IHRPIPersonService getInstance() {
        return new IHRPIPersonService() {
        };
    }

    /** {"success": true, "data": {person id: {"user": user id}}} for the persons of params "person" that have a user. */
    default Map<String, Object> getUserIdByPersonInfo(Map<String, List<Long>> params) {
        Map<Long, Object> data = new HashMap<>();
        List<Long> personIds = params.get("person");
        if (personIds != null) {
            for (DynamicObject person : Store.select("hrpi_person",
                    new QFilter[] {new QFilter("id", "in", personIds)}, null)) {
                long userId = person.getLong("user");
                if (userId != 0L) {
                    Map<String, Long> user = new HashMap<>();
                    user.put("user", userId);
                    data.put(person.getLong("id"), user);
                }
            }
        }
        Map<String, Object> result = new HashMap<>();
        result.put("success", Boolean.TRUE);
        result.put("data", data);
        return result;
    }
}
