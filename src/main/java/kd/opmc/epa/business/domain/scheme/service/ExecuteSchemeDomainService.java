/*
 * Serves as the domain layer for execute scheme records. Most methods pass their arguments
 * straight to the shared ExecuteSchemeEntityService, and a few fix the field list and filter
 * themselves. The score system lookup chains two services: it loads the scheme, follows its
 * assessform reference, and then asks ScoreSystemEntityService for the score system whose id that
 * form holds. All state lives in static service references, so no call order is needed.
 */
package kd.opmc.epa.business.domain.scheme.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.scheme.entityservice.ExecuteSchemeEntityService;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.ScoreSystemEntityService;
import kd.opmc.pbs.business.external.hrcs.IHRCSTipService;

public class ExecuteSchemeDomainService {

    private static final ExecuteSchemeEntityService ENTITY_SERVICE = ExecuteSchemeEntityService.getInstance();

    private static final IHRCSTipService IHRCS_TIP_SERVICE = IHRCSTipService.getInstance();

    /**
     * scoreSystemEntityService实体服务
     */
    private final static ScoreSystemEntityService SCORE_SYSTEM_ENTITY = ScoreSystemEntityService.getInstance();

    /**
     * Instances come from ServiceFactory keyed by this class rather than from direct construction.
     */
    public static ExecuteSchemeDomainService getInstance() {
        return ServiceFactory.getService(ExecuteSchemeDomainService.class);
    }

    public DynamicObject[] queryListByFilters(String selectFields, QFilter[] qFilters) {
        return ENTITY_SERVICE.query(selectFields, qFilters);
    }

    public DynamicObject[] queryListBySchemeId(Long schemeId, String searchText) {
        return ENTITY_SERVICE.queryListBySchemeId(schemeId, searchText);
    }

    public DynamicObject[] queryListBySchemeId(Long schemeId) {
        return ENTITY_SERVICE.queryListBySchemeId(schemeId);
    }

    public void deleteById(Long id) {
        ENTITY_SERVICE.deleteById(id);
    }

    public DynamicObject generateEmpty() {
        return ENTITY_SERVICE.generateEmpty();
    }

    public void batchSave(DynamicObjectCollection cols) {
        ENTITY_SERVICE.batchSave(cols);
    }

    /**
     * Filters on the scheme reference field, so it may return several rows, each loaded with only
     * the assessrule field.
     */
    public DynamicObject[] queryAssRuleInfoBySchemeId(Long schemeId) {
        String selectFields = "assessrule";
        return ENTITY_SERVICE.query(selectFields, new QFilter[]{new QFilter("scheme", "=", schemeId)});
    }

    /**
     * Unlike queryAssRuleInfoBySchemeId, this filters on the record's own id. It loads the
     * assessment form and the workflow together with the workflow's flowentry rows.
     */
    public DynamicObject queryBySchemeId(Long schemeId) {
        String selectFields = "assessform,perfworkflow,perfworkflow.flowentry";
        return ENTITY_SERVICE.queryOne(selectFields, new QFilter[]{new QFilter("id", "=", schemeId)});
    }

    public void deleteByFilter(QFilter[] qFilters) {
        ENTITY_SERVICE.deleteByFilter(qFilters);
    }

    /**
     * 通过执行方案查询评分体系
     *
     * @param schemeId 方案ID
     * @return 评分体系
     */
    public DynamicObject queryScoreSystemBySchemeId(Long schemeId) {
        // Neither the loaded scheme nor its assessform is null-checked, so the id must belong to
        // an existing scheme that has an assessment form.
        DynamicObject scheme = ENTITY_SERVICE.queryOne(schemeId);
        DynamicObject assessFormDy = scheme.getDynamicObject("assessform");
        // The dotted path scoresystem.id reads the id of the score system referenced by the form,
        // and that id is then used for a second lookup.
        return SCORE_SYSTEM_ENTITY.queryOne(assessFormDy.getLong("scoresystem.id"));
    }

    public DynamicObject[] query(String selectors, QFilter[] queryFilters, String order) {
        return ENTITY_SERVICE.query(selectors, queryFilters, order);
    }

    public DynamicObject queryOne(String selectors, Long schemeId) {
        return ENTITY_SERVICE.queryOne(selectors, schemeId);
    }

    public int count(QFilter[] qFilters) {
        return ENTITY_SERVICE.count(qFilters);
    }

    /**
     * 通过执行方案查询考核方案
     *
     * @param schemeId 方案ID
     * @return 考核方案
     */
    public DynamicObject queryAssessFormBySchemeId(Long schemeId) {
        // Returns the referenced form object as loaded with the scheme, so a scheme without a form
        // gives null and a missing scheme fails on the dereference.
        DynamicObject scheme = ENTITY_SERVICE.queryOne(schemeId);
        return scheme.getDynamicObject("assessform");
    }

    /**
     * 通过评分体系id查询评分体系
     *
     * @param scoreSystemId 评分体系Id
     * @return 评分体系
     */
    public DynamicObject queryScoreSystemByScoreSystemId(Long scoreSystemId) {
        return SCORE_SYSTEM_ENTITY.queryOne(scoreSystemId);
    }

    public DynamicObject queryExecuteSchemeCycleType(long executeSchemeId) {
        return ENTITY_SERVICE.queryExecuteSchemeCycleType(executeSchemeId);
    }

}
