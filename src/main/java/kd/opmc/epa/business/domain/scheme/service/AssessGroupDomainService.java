/*
 * Acts as the domain facade for assessment groups, forwarding work to one AssessGroupEntityService
 * held for the whole class, while instances of this class come from ServiceFactory. Every method
 * except changeDefaultGroup makes a single delegating call, some with a fixed field list.
 * changeDefaultGroup combines two lookups and one batched update to move the default flag within a
 * scheme.
 */
package kd.opmc.epa.business.domain.scheme.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.scheme.entityservice.AssessGroupEntityService;

public class AssessGroupDomainService {

    /**
     * Fetched once when the class loads, so every instance handed out by the factory shares it.
     */
    private final static AssessGroupEntityService ENTITY_SERVICE = AssessGroupEntityService.getInstance();

    public static AssessGroupDomainService getInstance(){
        return ServiceFactory.getService(AssessGroupDomainService.class);
    }


    public DynamicObject[] queryListByScopeId(boolean isMain, Long scopeId){
        return ENTITY_SERVICE.queryListByScopeId(isMain,scopeId);
    }
    public void deleteById(Long id){
        ENTITY_SERVICE.deleteOne(id);
    }
    /**
     * Loads the target group with only isdefault and objectscope and marks it default in memory.
     * It then looks up the scheme's current default and clears that record's flag. Nothing is
     * written until the final updateDatas call.
     */
    public void changeDefaultGroup(Long pkId,Long schemePkId) {
        DynamicObject dy = ENTITY_SERVICE.queryOne("isdefault,objectscope", pkId);
        dy.set("isdefault", true);
        DynamicObject defaultGroup = ENTITY_SERVICE.queryDefaultGroup(schemePkId);
        // When the scheme has no current default, only the target is saved, which gives that
        // scheme its first default.
        if(defaultGroup != null){
            defaultGroup.set("isdefault",false);
        }
        // The records are passed to a single update call, the new default last.
        ENTITY_SERVICE.updateDatas(defaultGroup != null ? new DynamicObject[]{defaultGroup,dy} : new DynamicObject[]{dy});
    }


    public void deleteByScopeId(Long scopeId) {
        ENTITY_SERVICE.deleteByScopeId(scopeId);
    }

    public DynamicObject[] queryListBySchemeId(Long schemeId) {
        return ENTITY_SERVICE.queryListBySchemeId(schemeId);
    }

    public DynamicObject[] queryObjectScopeListBySchemeId(Long schemeId){
        return ENTITY_SERVICE.queryGroupListBySchemeId("id,isdefault,objectscope",schemeId);
    }

    /**
     * Asks for status and enable, unlike the isdefault and objectscope fields that
     * changeDefaultGroup requests.
     */
    public DynamicObject queryById(Long id) {
        String fields = "status, enable";
        return ENTITY_SERVICE.queryById(fields, id);
    }

    public DynamicObject generateEmpty() {
        return ENTITY_SERVICE.generateEmpty();
    }

    public Object saveOne(DynamicObject dynamicObject) {
        return ENTITY_SERVICE.saveOne(dynamicObject);
    }

    public int count(QFilter[] filters) {
        return ENTITY_SERVICE.count(filters);
    }


}
