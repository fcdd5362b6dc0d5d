/*
 * Looks up delegated-manager records through AssignManagerEntityService, either as one record for
 * a scheme and user or as every record of a user. For a user's records it turns each one into the
 * id of its scheme.
 */
package kd.opmc.epa.business.domain.scheme.service;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.scheme.entityservice.AssignManagerEntityService;

/**
 * 委派负责人领域层服务
 *
 */
public class AssignManagerDomainService {

    /**
     * Holds every query this class makes; the class keeps no other state.
     */
    private static final AssignManagerEntityService ENTITY_SERVICE = AssignManagerEntityService.getInstance();


    public static AssignManagerDomainService getInstance() {
        return ServiceFactory.getService(AssignManagerDomainService.class);
    }


    /**
     * 根据方案id和用户id 获取委派负责人
     *
     * @param schemeId  the scheme id
     * @param sysUserId the sys user id
     * @return 委派负责人
     */
    public DynamicObject queryBySchmeIdAndUserId(Long schemeId, long sysUserId) {
        // The returned record comes straight from the entity service.
        return ENTITY_SERVICE.queryBySchmeIdAndUserId(schemeId, sysUserId);
    }

    /**
     * 根据用户id查询方案ids
     * @param sysUserId 用户id
     * @return 方案ids
     */
    public List<Long> querySchmeIdsByUserId(long sysUserId){
        DynamicObject[] schemes = ENTITY_SERVICE.querySchmeByUserId(sysUserId);
        // Produces one scheme id per record, in the order returned, with duplicates kept; each
        // record must reference a scheme.
        List<Long> ids = Arrays.stream(schemes).map(dy ->
                dy.getDynamicObject("scheme").getLong("id")).collect(Collectors.toList());
        return ids;
    }
}
