// Stand-in for the platform's OrgService: org functions are the "orgfunctions" text of the store's "bos_org" row.
package kd.bos.org.service;

import java.util.Arrays;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class OrgService {

    public boolean checkOrgFunction(Long orgId, String orgFunction) {
        DynamicObject org = Store.row("bos_org", orgId);
        if (org == null) {
            return false;
        }
        String functions = org.getString("orgfunctions");
        return functions != null && Arrays.asList(functions.split(",")).contains(orgFunction);
    }
}
