/*
 * Reads attach-area indicator rows from epa_objattachareaind by instance id, choosing columns at
 * run time. The select list is the set of system-preset fields that AreaFieldEntityService returns
 * for ATTACH_AREA_PK. Adding or removing preset fields in that area therefore changes what is
 * loaded, with no edit here.
 */
package kd.opmc.epa.business.domain.activitymanage.entityservice;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.assessrule.entityservice.AreaFieldEntityService;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.pbs.business.domain.OpmcEntityService;

/**
 * 附加区域指标数据实体的操作。
 */
public class ObjAttachAreaIndicatorEntityService extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_objattachareaind");
    /**
     * Obtained once at class initialization and shared by every call.
     */
    private static final AreaFieldEntityService AREA_FIELD_ENTITY_SERVICE = AreaFieldEntityService.getInstance();

    public static ObjAttachAreaIndicatorEntityService getInstance() {
        return ServiceFactory.getService(ObjAttachAreaIndicatorEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * 查询附加区域指标的全部信息
     *
     * @param ids 实例id集合
     * @return 附加区域指标的全部信息
     */
    public DynamicObject[] queryAllIndicatorInfoByIds(List<Long> ids) {
        QFilter qFilter = new QFilter("instanceid", "in", ids);
        DynamicObject[] areaFields = AREA_FIELD_ENTITY_SERVICE
                .querySysPresetFieldsByAreaId(AssessRuleConstants.ATTACH_AREA_PK);
        // Field numbers are comma-joined behind instanceid, as for the plus/minus area, so rows
        // can still be grouped by instance.
        String selectFields = Arrays.stream(areaFields)
                .map(field -> field.getString("number")).collect(Collectors.joining(","));
        return this.query("instanceid," + selectFields, new QFilter[]{qFilter});
    }
}
