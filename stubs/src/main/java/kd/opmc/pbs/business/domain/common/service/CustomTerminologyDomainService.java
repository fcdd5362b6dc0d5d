// Stand-in for the performance base's CustomTerminologyDomainService: puts the customer's own terms into a text: every enabled row of pbs_customterminology (term, customterm, enable) replaces its term by its custom term.
package kd.opmc.pbs.business.domain.common.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class CustomTerminologyDomainService {

    private static final HRBaseServiceHelper TERMS = new HRBaseServiceHelper("pbs_customterminology");

    private static final CustomTerminologyDomainService INSTANCE = new CustomTerminologyDomainService();

    public static CustomTerminologyDomainService getInstance() {
        return INSTANCE;
    }

    public String getCusTerminology(String text) {
        if (text == null) {
            return null;
        }
        String result = text;
        for (DynamicObject term : TERMS.query(new QFilter[0])) {
            String standard = term.getString("term");
            String custom = term.getString("customterm");
            if ((term.get("enable") == null || term.getBoolean("enable")) && standard != null && !standard.isEmpty()
                    && custom != null) {
                result = result.replace(standard, custom);
            }
        }
        return result;
    }
}
