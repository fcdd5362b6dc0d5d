// Stand-in for the performance base's IHRCSTipService: the tip service: the tips configured for a form and key, from the hrcs_tip rows of the store (formid, key, tip).
package kd.opmc.pbs.business.external.hrcs;

import java.util.ArrayList;
import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public interface IHRCSTipService {

    static IHRCSTipService getInstance() {
        return new IHRCSTipService() {
        };
    }

    default List<String> getTips(String formId, String key, DynamicObject data) {
        List<String> tips = new ArrayList<>();
        for (DynamicObject row : Store.select("hrcs_tip",
                new QFilter[] {new QFilter("formid", "=", formId), new QFilter("key", "=", key)}, null)) {
            tips.add(row.getString("tip"));
        }
        return tips;
    }
}
