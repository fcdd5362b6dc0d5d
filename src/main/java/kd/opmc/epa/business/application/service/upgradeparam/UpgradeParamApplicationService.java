/*
 * Application-layer entry for reading upgrade parameters: getUpgradeParam forwards straight to the
 * domain service held in a static field, which is resolved when the class is loaded.
 */
package kd.opmc.epa.business.application.service.upgradeparam;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.upgradeparam.service.UpgradeParamDomianService;

public class UpgradeParamApplicationService {

    /**
     * Fetched once at class load and reused by every call.
     */
    private static final UpgradeParamDomianService UPGRADE_PARAM_DOMIAN_SERVICE = UpgradeParamDomianService.getInstance();

    public static UpgradeParamApplicationService getInstance(){
        return ServiceFactory.getService(UpgradeParamApplicationService.class);
    }

    /**
     * 获取升级参数
     * @return
     */
    public DynamicObject getUpgradeParam() {
        return UPGRADE_PARAM_DOMIAN_SERVICE.getUpgradeParam();
    }
}
