// Stand-in for the platform's OperateLogService: writes operation log rows (hbp_operatelog) into the store.
package kd.hr.hbp.business.service.operatelog;

import java.util.Date;

import host.Store;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public final class OperateLogService {

    private static final String LOG_ENTITY = "hbp_operatelog";

    private OperateLogService() {
    }

    /** Records that the current user ran an operation of a form of an application. */
    public static void commonWriteLog(String appId, String formId, String opKey, MultiLangEnumBridge opName,
            MultiLangEnumBridge opDescription) {
        DynamicObject log = new DynamicObject(DynamicObjectType.of(LOG_ENTITY));
        log.set("app", appId);
        log.set("formid", formId);
        log.set("opkey", opKey);
        log.set("opname", opName.loadKDString());
        log.set("opdescription", opDescription.loadKDString());
        log.set("user", RequestContext.get().getCurrUserId());
        log.set("optime", new Date());
        Store.save(LOG_ENTITY, log);
    }
}
