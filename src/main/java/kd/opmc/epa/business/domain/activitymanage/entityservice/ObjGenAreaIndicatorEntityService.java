/*
 * Reads the general-area indicator entity "epa_objgenareaind" through the inherited query method.
 * queryAllIndicatorInfoByIds builds its column list at call time from the system preset fields
 * that AreaFieldEntityService returns for the area NORM_INDCTR_AREA_PK. The two score lookups
 * restrict rows by instance id and by an EvalModeEnum code.
 */
package kd.opmc.epa.business.domain.activitymanage.entityservice;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.activitymanage.enums.EvalModeEnum;
import kd.opmc.epa.business.domain.assessrule.entityservice.AreaFieldEntityService;
import kd.opmc.epa.common.constants.AssessRuleConstants;

/**
 * 常规领域指标对象服务
 */
public class ObjGenAreaIndicatorEntityService extends AbstractAreaIndicatorEntityService {

    public static ObjGenAreaIndicatorEntityService getInstance() {
        return ServiceFactory.getService(ObjGenAreaIndicatorEntityService.class);
    }

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_objgenareaind");
    /**
     * Obtained once, when this class is initialized, and then reused by every call to
     * queryAllIndicatorInfoByIds.
     */
    private static final AreaFieldEntityService AREA_FIELD_ENTITY_SERVICE = AreaFieldEntityService.getInstance();

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    public DynamicObject[] queryAllIndicatorInfoByIds(List<Long> ids) {
        QFilter qFilter = new QFilter("instanceid", QCP.in, ids);
        // 查询领域指标预置字段
        DynamicObject[] areaFields = AREA_FIELD_ENTITY_SERVICE.querySysPresetFieldsByAreaId(AssessRuleConstants.NORM_INDCTR_AREA_PK);
        // Each preset field's "number" becomes a column name. For example, numbers a and b give
        // the select string "instanceid,a,b".
        String selectFields = Arrays.stream(areaFields).map(field -> field.getString("number")).collect(Collectors.joining(","));
        return query("instanceid," + selectFields, new QFilter[]{qFilter});
    }

    public DynamicObject[] queryScoreByActObjId(List<Long> areaInsIds) {
        QFilter qFilter1 = new QFilter("instanceid", QCP.in, areaInsIds);
        // Only rows in MARK mode are read; queryImportIndByAreaIds filters on SYS_INPUT instead.
        QFilter qFilter2 = new QFilter("evalmode", QCP.equals, EvalModeEnum.MARK.getCode());
        // 得分值、规则明细、权重
        return query("iecs, ies, soi", new QFilter[]{qFilter1,qFilter2});
    }

    public DynamicObject[] queryImportIndByAreaIds(Set<Long> areaIds) {
        // Both conditions sit in one QFilter chained with and, where queryScoreByActObjId passes
        // two separate filters.
        QFilter qFilter = new QFilter("instanceid", QCP.in, areaIds).and("evalmode", QCP.equals, EvalModeEnum.SYS_INPUT.getCode());
        // 指标得分值、实际权重
        return query("id, instanceid, iecs, realweight, soi", new QFilter[]{qFilter});
    }
}
