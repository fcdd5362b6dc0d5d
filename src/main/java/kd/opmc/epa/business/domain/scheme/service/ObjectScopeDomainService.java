/*
 * Manages evaluation-object scope records for a scheme and seeds a new scheme with defaults.
 * generateDefaultData saves one default scope first, because the default assessment group it then
 * builds must reference the scope's saved id. The group's number comes from the epa_assessgroup
 * code rule. The remaining methods delegate to ObjectScopeEntityService.
 */
package kd.opmc.epa.business.domain.scheme.service;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.scheme.entityservice.AssessGroupEntityService;
import kd.opmc.epa.business.domain.scheme.entityservice.ObjectScopeEntityService;

public class ObjectScopeDomainService {

    private static final ObjectScopeEntityService OBJECT_SCOPE_ENTITY_SERVICE = ObjectScopeEntityService.getInstance();
    private static final AssessGroupEntityService ASSESS_GROUP_ENTITY_SERVICE = AssessGroupEntityService.getInstance();

    public static ObjectScopeDomainService getInstance() {
        return ServiceFactory.getService(ObjectScopeDomainService.class);
    }

    public DynamicObject[] queryListBySchemeId(Long schemeId) {
        return OBJECT_SCOPE_ENTITY_SERVICE.queryListBySchemeId(schemeId);
    }

    public int queryCountBySchemeId(Long schemeId) {
        return OBJECT_SCOPE_ENTITY_SERVICE.queryCountBySchemeId(schemeId);
    }

    /**
     * Nothing here checks for an existing default, so each call saves another scope and another
     * group with the same fixed scope number.
     */
    public void generateDefaultData(Long schemeId) {
        // The four labels are loaded through ResManager from the opmc-epa-formplugin resources, so
        // they follow the user's language. The Chinese text is the default.
        String scopeName = ResManager.loadKDString("默认评估对象范围", "ObjectScopeDomainService_0", "opmc-epa-formplugin");
        String groupName = ResManager.loadKDString("默认考核组", "ObjectScopeDomainService_1", "opmc-epa-formplugin");
        String scopeDesc = ResManager.loadKDString("默认生成的评估对象范围", "ObjectScopeDomainService_2", "opmc-epa-formplugin");
        String groupDesc = ResManager.loadKDString("默认生成的考核组", "ObjectScopeDomainService_3", "opmc-epa-formplugin");

        // The same current request user is recorded as creator on both the scope and the group.
        Long userId = RequestContext.get().getCurrUserId();

        DynamicObject scope = OBJECT_SCOPE_ENTITY_SERVICE.generateEmpty();
        scope.set("scheme", schemeId);
        // The scope number is fixed, and the group number at the code-rule step reuses the same
        // text as its prefix.
        scope.set("number", "1010_S");
        scope.set("name", scopeName);
        scope.set("description", scopeDesc);
        // The scope and the group are saved with identical status and enable codes.
        scope.set("status", "C");
        scope.set("enable", "1");
        scope.set("creator", userId);
        // The saved object returned by saveOne is kept, because the scope's id is only available
        // after saving and the group needs it next.
        DynamicObject defaultScope = (DynamicObject) OBJECT_SCOPE_ENTITY_SERVICE.saveOne(scope);
        DynamicObject group = ASSESS_GROUP_ENTITY_SERVICE.generateEmpty();
        group.set("scheme", schemeId);
        // The group references the scope by its id, which is why the scope must be saved before
        // this line.
        group.set("objectscope", defaultScope.getLong("id"));
        group.set("isdefault", "1");
        // 编号生成
        CodeRuleInfo codeRuleInfo = CodeRuleServiceHelper.getCodeRule(
                "epa_assessgroup", group, "");
        // The code rule is given the group as filled so far, and its generated number is appended
        // to the fixed prefix. For example, a rule result of 0001 gives the number 1010_S0001.
        group.set("number", "1010_S" + CodeRuleServiceHelper.getNumber(codeRuleInfo, group));
        group.set("name", groupName);
        group.set("description", groupDesc);
        group.set("status", "C");
        group.set("enable", "1");
        group.set("creator", userId);
        ASSESS_GROUP_ENTITY_SERVICE.saveOne(group);
    }

    public void deleteById(Long scopeId) {
        OBJECT_SCOPE_ENTITY_SERVICE.deleteById(scopeId);
    }

    public DynamicObject generateEmpty() {
        // Builds the empty object through generateEmptyDynamicObject, a different entity-service
        // method from the generateEmpty that generateDefaultData uses.
        return OBJECT_SCOPE_ENTITY_SERVICE.generateEmptyDynamicObject();
    }

    /**
     * 查询评估范围
     * @param scopeId 评估范围ID
     * @return 评估范围实体
     */
    public DynamicObject queryOne (Long scopeId) {
        return OBJECT_SCOPE_ENTITY_SERVICE.queryOne(scopeId);
    }

    /**
     * 查询评估范围列表
     * @param qfilter 查询条件
     * @return 评估范围实体
     */
    public DynamicObject[] query (QFilter[] qfilter) {
        return OBJECT_SCOPE_ENTITY_SERVICE.query(qfilter);
    }

}
