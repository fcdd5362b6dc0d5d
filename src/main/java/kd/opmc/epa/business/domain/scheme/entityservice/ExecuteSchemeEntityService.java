package kd.opmc.epa.business.domain.scheme.entityservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;

import org.apache.commons.lang3.StringUtils;

/**
 * 执行方案实体服务, entity "epa_executescheme": the execute schemes of a scheme ("scheme"), each
 * with its time tag ("timetag"), object scope ("assessscope"), assess form ("assessform") and
 * performance workflow ("perfworkflow"). Activities refer to it through "executescheme".
 */
public class ExecuteSchemeEntityService extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_executescheme");

    private static final String LIST_SELECT_FIELDS = "id,number,name,scheme,timetag,assessscope,assessform,"
            + "perfworkflow,assessrule,org,adminorg";

    public static ExecuteSchemeEntityService getInstance() {
        return ServiceFactory.getService(ExecuteSchemeEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * 查询方案下的执行方案
     *
     * @param schemeId   方案id
     * @param searchText when not blank, only execute schemes whose number or name contains it
     * @return 执行方案
     */
    public DynamicObject[] queryListBySchemeId(Long schemeId, String searchText) {
        QFilter filter = new QFilter("scheme", "=", schemeId);
        if (StringUtils.isNotBlank(searchText)) {
            String like = "%" + searchText.trim() + "%";
            filter.and(new QFilter("number", "like", like).or("name", "like", like));
        }
        return query(LIST_SELECT_FIELDS, new QFilter[]{filter}, "number");
    }

    public DynamicObject[] queryListBySchemeId(Long schemeId) {
        return queryListBySchemeId(schemeId, null);
    }

    public void deleteById(Long id) {
        deleteOne(id);
    }

    /**
     * A new, unsaved execute scheme (id 0).
     */
    public DynamicObject generateEmpty() {
        return generateEmptyDynamicObject();
    }

    public void batchSave(DynamicObjectCollection executeSchemes) {
        save(executeSchemes);
    }

    /**
     * 查询执行方案的时间标签及其周期类型 ("timetag.cycletype")
     */
    public DynamicObject queryExecuteSchemeCycleType(long executeSchemeId) {
        return queryOne("id,timetag,timetag.cycletype", executeSchemeId);
    }

    /**
     * 根据id查询执行方案
     */
    public DynamicObject queryExecuteSchemeById(long executeSchemeId) {
        return queryOne(LIST_SELECT_FIELDS, executeSchemeId);
    }

    /**
     * 根据id批量查询执行方案
     */
    public DynamicObject[] queryAssessSchemeArr(List<Long> executeSchemeIdList) {
        return query(LIST_SELECT_FIELDS, new QFilter[]{new QFilter("id", "in", executeSchemeIdList)});
    }

    /**
     * 根据id批量查询执行方案, with the assess form each one uses.
     */
    public DynamicObject[] queryListByIds(List<Long> executeSchemeIds) {
        return query("id,assessform", new QFilter[]{new QFilter("id", "in", executeSchemeIds)});
    }
}
