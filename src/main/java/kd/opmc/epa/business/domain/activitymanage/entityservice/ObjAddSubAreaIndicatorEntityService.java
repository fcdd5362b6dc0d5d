/*
 * Reads plus/minus indicator rows from epa_objaddsubareaind by instance id. The full-info query
 * builds its column list at run time from the system-preset fields that AreaFieldEntityService
 * reports for the plus/minus area, so the selected columns follow that area's setup. A second
 * query reads only three score fields.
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

/**
 * 加减分指标的操作。
 */
public class ObjAddSubAreaIndicatorEntityService extends AbstractAreaIndicatorEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_objaddsubareaind");
    /**
     * Resolved once when the class is initialized and reused for every column lookup.
     */
    private static final AreaFieldEntityService AREA_FIELD_ENTITY_SERVICE = AreaFieldEntityService.getInstance();

    public static ObjAddSubAreaIndicatorEntityService getInstance() {
        return ServiceFactory.getService(ObjAddSubAreaIndicatorEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * 查询加减分指标的全部信息
     *
     * @param ids 实例id集合
     * @return 加减分指标的全部信息
     */
    public DynamicObject[] queryAllIndicatorInfoByIds(List<Long> ids) {
        QFilter qFilter = new QFilter("instanceid", "in", ids);
        DynamicObject[] areaFields = AREA_FIELD_ENTITY_SERVICE.querySysPresetFieldsByAreaId
                (AssessRuleConstants.PLUS_MINUS_AREA_PK);
        // Joins each field's number into a select list, e.g. fields numbered a and b give
        // "instanceid,a,b"; instanceid is kept in front so rows can be matched back to their
        // instance.
        String selectFields = Arrays.stream(areaFields)
                .map(field -> field.getString("number")).collect(Collectors.joining(","));
        return this.query("instanceid," + selectFields, new QFilter[]{qFilter});
    }

    /**
     * 查询加减分指标的相关分数
     *
     * @param addSubAreaInsId  加减分实例id
     */
    public DynamicObject[] queryScoreByActObjId(List<Long> addSubAreaInsId) {
        QFilter qFilter = new QFilter("instanceid", "in", addSubAreaInsId);
        // Loads only iecs, ies and soi for the given instances.
        return this.query("iecs, ies, soi", new QFilter[]{qFilter});
    }
}
