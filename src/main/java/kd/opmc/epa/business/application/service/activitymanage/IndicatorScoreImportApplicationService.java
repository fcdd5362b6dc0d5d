/*
 * Offers the indicator score import operations as a facade. Every method forwards its arguments
 * unchanged to one IndicatorScoreImportDomainService fetched when the class loads. Instances come
 * from ServiceFactory through getInstance and carry no other state.
 */
package kd.opmc.epa.business.application.service.activitymanage;

import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.activitymanage.service.IndicatorScoreImportDomainService;

public class IndicatorScoreImportApplicationService {
    /**
     * Static, so every instance of this facade shares the same domain service.
     */
    private static final IndicatorScoreImportDomainService DOMAIN_SERVICE = IndicatorScoreImportDomainService.getInstance();

    public static IndicatorScoreImportApplicationService getInstance() {
        return ServiceFactory.getService(IndicatorScoreImportApplicationService.class);
    }

    public DynamicObject[] queryIndicator(Long assessId, List<Long> nameList) {
        return DOMAIN_SERVICE.queryIndicator(assessId, nameList);
    }

    public DynamicObject queryFormByActivity(Long activityId) {
        return DOMAIN_SERVICE.queryFormByActivity(activityId);
    }

    public DynamicObject[] queryNormalConfById(Collection<Long> areaConfIdSet) {
        return DOMAIN_SERVICE.queryNormalConfById(areaConfIdSet);
    }

    /**
     * Returns nothing, so callers see the outcome only through what the domain method does with
     * the passed indicator records.
     */
    public void processScoreOfIndicator(DynamicObject[] newIndDyAry) {
        DOMAIN_SERVICE.processScoreOfIndicator(newIndDyAry);
    }


    public Long queryLastActNode(Long actEvalObjId, Long refId) {
        return DOMAIN_SERVICE.queryLastActNode(actEvalObjId, refId);
    }

}
