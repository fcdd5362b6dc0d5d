/*
 * Application-layer facade for execute schemes; most methods forward to the execute scheme domain
 * service. isSameTopCycleType also uses the scheme base-info domain service to find a scheme's
 * top-level cycle type. That type comes from the first period configuration row when the scheme
 * uses period assessment, and from the scheme's own cycle type otherwise. It is then compared with
 * the cycle type of the execute scheme's time tag.
 */
package kd.opmc.epa.business.application.service.scheme;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.scheme.service.ExecuteSchemeDomainService;
import kd.opmc.epa.business.domain.scheme.service.SchemeBaseInfoDomainService;

public class ExecuteSchemeApplicationService {

    private static final ExecuteSchemeDomainService DOMAIN_SERVICE = ExecuteSchemeDomainService.getInstance();

    /**
     * Used only by isSameTopCycleType, to read the scheme's cycle information.
     */
    private static final SchemeBaseInfoDomainService SCHEME_BASE_INFO_DOMAIN_SERVICE = SchemeBaseInfoDomainService.getInstance();

    public static ExecuteSchemeApplicationService getInstance() {
        return ServiceFactory.getService(ExecuteSchemeApplicationService.class);
    }


    public DynamicObject[] queryScopeList(QFilter[] qFilters) {
        // The first argument is fixed to "assessscope", so callers supply only the filters.
        return DOMAIN_SERVICE.queryListByFilters("assessscope", qFilters);
    }

    public DynamicObject[] queryListBySchemeId(Long schemeId, String searchText) {
        return DOMAIN_SERVICE.queryListBySchemeId(schemeId, searchText);
    }

    public DynamicObject[] queryListBySchemeId(Long schemeId) {
        return DOMAIN_SERVICE.queryListBySchemeId(schemeId);
    }

    public DynamicObject queryBySchemeId(Long schemeId) {
        return DOMAIN_SERVICE.queryBySchemeId(schemeId);
    }

    public void deleteById(Long bosId) {
        DOMAIN_SERVICE.deleteById(bosId);
    }

    public void deleteByFilter(QFilter[] qFilters) {
        DOMAIN_SERVICE.deleteByFilter(qFilters);
    }

    public DynamicObject generateEmpty() {
       return DOMAIN_SERVICE.generateEmpty();
    }

    public void batchSave(DynamicObjectCollection excuteSchemes) {
        DOMAIN_SERVICE.batchSave(excuteSchemes);
    }

    public DynamicObject[] query(String selectProperties, QFilter[] qFilters, String orderBy) {
        return DOMAIN_SERVICE.query(selectProperties, qFilters, orderBy);
    }

    public DynamicObject queryOne(String selectProperties, Long bosId) {
        return DOMAIN_SERVICE.queryOne(selectProperties, bosId);
    }

    public int count(QFilter[] qFilters) {
        return DOMAIN_SERVICE.count(qFilters);
    }

    public boolean isSameTopCycleType(long schemeId, long executeSchemeId) {
        // 获取方案的考核周期
        DynamicObject currentScheme = SCHEME_BASE_INFO_DOMAIN_SERVICE.queryCycleInfoById(schemeId);
        boolean isPeriodAssist = currentScheme.getBoolean("isperiodassess");
        // 获取执行方案的考核周期
        DynamicObject executeSchemeCycleType = DOMAIN_SERVICE.queryExecuteSchemeCycleType(executeSchemeId);
        // Holds the scheme's top-level cycle type id, taken from whichever source the period flag
        // selects.
        long cycleType;
        if (isPeriodAssist) {
            DynamicObjectCollection periodConfs = currentScheme.getDynamicObjectCollection("periodconfentity");
            // Only the first period configuration row is read. An empty periodconfentity
            // collection makes get(0) throw IndexOutOfBoundsException.
            cycleType = ((DynamicObject) periodConfs.get(0)).getDynamicObject("pcycletype").getLong("id");
        } else {
            cycleType = currentScheme.getDynamicObject("cycletype").getLong("id");
        }
        // 比较顶层周期类型是否相同
        return executeSchemeCycleType.getLong("timetag.cycletype.id") == cycleType;
    }
}
