/*
 * Reads the fixed upgrade-parameter base record. getUpgradeParam asks UpgradeParamEntityService
 * for the one record with a constant primary key.
 */
package kd.opmc.epa.business.domain.upgradeparam.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.upgradeparam.entity.UpgradeParamEntityService;

public class UpgradeParamDomianService {

    private static final UpgradeParamEntityService UPGRADE_PARAM_ENTITY_SERVICE = UpgradeParamEntityService
            .getInstance();

    /**
     * Primary key of the single record this service reads. Every caller of getUpgradeParam
     * receives this record.
     */
    private static final long UPGRADE_PARAM_PK_ID = 1972597508609672192L;

    public static UpgradeParamDomianService getInstance() {
        return ServiceFactory.getService(UpgradeParamDomianService.class);
    }

    /**
     * 查询 基础数据 固定数据为 升级参数基础数据
     */
    public DynamicObject getUpgradeParam() {
        return UPGRADE_PARAM_ENTITY_SERVICE.queryOne(UPGRADE_PARAM_PK_ID);
    }
}
