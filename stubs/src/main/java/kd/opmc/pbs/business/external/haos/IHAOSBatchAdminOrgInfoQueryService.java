// Stand-in for the performance base's IHAOSBatchAdminOrgInfoQueryService: the admin-org service: the given orgs and all orgs below them (haos_adminorg rows of the store, linked by parentorg) that are in effect at the date (bsed/bsled where a row has them).
package kd.opmc.pbs.business.external.haos;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public interface IHAOSBatchAdminOrgInfoQueryService {

    static IHAOSBatchAdminOrgInfoQueryService getInstance() {
        return new IHAOSBatchAdminOrgInfoQueryService() {
        };
    }

    /** One map {"orgId", "parentOrgId", "name", "number"} per org, the given ones first, then level by level below. */
    default List<Map<String, Object>> batchGetAllSubOrg(List<Long> orgIds, Date date) {
        List<DynamicObject> orgs = Store.select("haos_adminorg", null, null);
        List<Long> found = new ArrayList<>();
        List<Map<String, Object>> result = new ArrayList<>();
        List<Long> level = new ArrayList<>();
        for (DynamicObject org : orgs) {
            if (orgIds.contains(org.getLong("id")) && inEffect(org, date)) {
                add(org, found, result);
                level.add(org.getLong("id"));
            }
        }
        while (!level.isEmpty()) {
            List<Long> next = new ArrayList<>();
            for (DynamicObject org : orgs) {
                long orgId = org.getLong("id");
                if (level.contains(org.getLong("parentorg")) && !found.contains(orgId) && inEffect(org, date)) {
                    add(org, found, result);
                    next.add(orgId);
                }
            }
            level = next;
        }
        return result;
    }

    static void add(DynamicObject org, List<Long> found, List<Map<String, Object>> result) {
        found.add(org.getLong("id"));
        Map<String, Object> info = new HashMap<>();
        info.put("orgId", org.getLong("id"));
        info.put("parentOrgId", org.getLong("parentorg"));
        info.put("name", org.getString("name"));
        info.put("number", org.getString("number"));
        result.add(info);
    }

    static boolean inEffect(DynamicObject org, Date date) {
        Date start = org.getDate("bsed");
        Date end = org.getDate("bsled");
        return date == null || (start == null || !start.after(date)) && (end == null || !end.before(date));
    }
}
