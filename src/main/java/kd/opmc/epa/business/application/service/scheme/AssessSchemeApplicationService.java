/*
 * Application-layer facade for assessment schemes. Each method forwards its arguments to the
 * scheme base-info domain service, held as a class-level singleton, and returns that service's
 * result unchanged. The calls cover saving and deleting schemes, reading a scheme with selected
 * properties, its organization entry, its cycle information and period cycles, finding a user id
 * from person info, checking organization use in activities, and building empty entry objects.
 */
package kd.opmc.epa.business.application.service.scheme;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.scheme.service.SchemeBaseInfoDomainService;

public class AssessSchemeApplicationService {

    private static final SchemeBaseInfoDomainService ASSESS_SCHEME_DOMAIN_SERVICE = SchemeBaseInfoDomainService.getInstance();

    /**
     * Instances come from ServiceFactory; the shared static domain service is the only state
     * behind them.
     */
    public static AssessSchemeApplicationService getInstance() {
        return ServiceFactory.getService(AssessSchemeApplicationService.class);
    }

    public void save(DynamicObject[] dataEntities) {
        ASSESS_SCHEME_DOMAIN_SERVICE.save(dataEntities);
    }

    public DynamicObject[] queryListBySchemeId(Long schemeId) {
        return ASSESS_SCHEME_DOMAIN_SERVICE.queryListBySchemeId(schemeId);
    }

    public Long getUserIdByPersonInfo(Long personinfo) {
        return ASSESS_SCHEME_DOMAIN_SERVICE.getUserIdByPersonInfo(personinfo);
    }

    public DynamicObject queryOneById(Long id) {
        return ASSESS_SCHEME_DOMAIN_SERVICE.queryOneById(id);
    }

    public String getTips(String completeNameTips, DynamicObject obj) {
        return ASSESS_SCHEME_DOMAIN_SERVICE.getTips(completeNameTips, obj);
    }

    public DynamicObject queryOrgEntryById(Long schemeId) {
        return ASSESS_SCHEME_DOMAIN_SERVICE.queryOrgEntryById(schemeId);
    }

    public DynamicObject queryCycleInfoById(Long schemeId) {
        return ASSESS_SCHEME_DOMAIN_SERVICE.queryCycleInfoById(schemeId);
    }

    public List<Long> getAllOrgIds(long schemeId) {
        return ASSESS_SCHEME_DOMAIN_SERVICE.getAllOrgIds(schemeId);
    }

    /**
     * pkValue is passed first, along with the organization id and the two inclusion flags, all
     * unchanged.
     */
    public boolean queryOrgIsExistEvalObjInAct(Long pkValue, Long orgId, boolean isContainCur, boolean isContainLower) {
        return ASSESS_SCHEME_DOMAIN_SERVICE.queryOrgIsExistEvalObjInAct(pkValue, orgId, isContainCur, isContainLower);
    }

    public DynamicObject[] querySchemePeriodCycle(List<Long> schemeIdList) {
        return ASSESS_SCHEME_DOMAIN_SERVICE.querySchemePeriodCycle(schemeIdList);
    }

    /**
     * Taking a list lets several schemes be removed in one call.
     */
    public void deleteSchemeInfoById(List<Long> assessSchemeIdList) {
        ASSESS_SCHEME_DOMAIN_SERVICE.deleteSchemeInfoById(assessSchemeIdList);
    }

    /**
     * Selected properties, filters and ordering are passed through as given; this method adds no
     * defaults.
     */
    public DynamicObject[] query(String selectProperties, QFilter[] qFilters, String orderBy) {
        return ASSESS_SCHEME_DOMAIN_SERVICE.query(selectProperties, qFilters, orderBy);
    }

    /**
     * Reads the listed properties for a single scheme id.
     */
    public DynamicObject queryOne(String selectProperties, Long schemeId) {
        return ASSESS_SCHEME_DOMAIN_SERVICE.queryOne(selectProperties, schemeId);
    }

    /**
     * The entity name chooses which entry type the empty object is built for.
     */
    public DynamicObject generateEmptyEntryDynamicObject(String entityName) {
        return ASSESS_SCHEME_DOMAIN_SERVICE.generateEmptyEntryDynamicObject(entityName);
    }

    public DynamicObject[] getSchemeArrBySchemeIdList(List<Long> schemeIdList) {
        return ASSESS_SCHEME_DOMAIN_SERVICE.getSchemeArrBySchemeIdList(schemeIdList);
    }

}
