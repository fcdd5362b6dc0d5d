// Stand-in for the platform's HRMServiceHelper: records calls of other HR applications' services in the store.
package kd.hr.hbp.business.servicehelper;

import java.util.Date;

import com.alibaba.fastjson.JSON;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Those applications are not here; each call is kept as a row of hbp_servicecall (arguments as JSON) and gives no
 * result.
 */
public final class HRMServiceHelper {

    private static final String CALL_ENTITY = "hbp_servicecall";

    private HRMServiceHelper() {
    }

    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object[] args) {
        DynamicObject call = new DynamicObject(DynamicObjectType.of(CALL_ENTITY));
        call.set("app", appId);
        call.set("service", serviceName);
        call.set("method", methodName);
        call.set("args", JSON.toJSONString(args));
        call.set("calltime", new Date());
        Store.save(CALL_ENTITY, call);
        return null;
    }
}
