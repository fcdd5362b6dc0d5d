// Stand-in for the platform's HisCommonService: tells an entity's history template from its type's properties.
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.hr.hbp.common.constants.newhismodel.EnumEntityTpl;

/** iscurrentversion marks a history-model entity; bsed (effective date) marks one on a time line. */
public final class HisCommonService {

    private static final HisCommonService INSTANCE = new HisCommonService();

    private HisCommonService() {
    }

    public static HisCommonService getInstance() {
        return INSTANCE;
    }

    /** The number of the history template of an entity, or null when it is not a history-model entity. */
    public String entityInhRelation(String entityNumber) {
        DataEntityPropertyCollection properties = DynamicObjectType.of(entityNumber).getProperties();
        if (!properties.containsKey("iscurrentversion")) {
            return null;
        }
        return properties.containsKey("bsed") ? EnumEntityTpl.LINETIMESEQ_TPL.getNumber()
                : EnumEntityTpl.NONLINETIMESEQ_TPL.getNumber();
    }
}
