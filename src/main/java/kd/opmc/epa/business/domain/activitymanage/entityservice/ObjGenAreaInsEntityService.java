/*
 * Query helpers for the general-area instance entity "epa_objgenareains". Each method filters by
 * id, or by the areaactevalobj reference, and reads columns through the inherited query method
 * using the static HELPER.
 */
package kd.opmc.epa.business.domain.activitymanage.entityservice;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;

/**
 * 常规领域对象服务
 */
public class ObjGenAreaInsEntityService extends AbstractAreaInsEntityService {

    public static ObjGenAreaInsEntityService getInstance() {
        return ServiceFactory.getService(ObjGenAreaInsEntityService.class);
    }

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_objgenareains");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * isSameScoreSystem is unboxed by the ternary, so it must not be null. With true the select is
     * "areaconf.ispartin,csoz, soz, modifier, modifytime"; with false, scoresystem.maxscore is
     * added after areaconf.ispartin.
     */
    public DynamicObject[] queryAreaInfoByIds(Set<Long> pks, Boolean isSameScoreSystem) {
        QFilter qFilter = new QFilter("id", QCP.in, pks);
        // 评分体系不一致时额外查询评分体系中的最大分值
        return query((isSameScoreSystem ? "areaconf.ispartin" : "areaconf.ispartin, scoresystem.maxscore") + ",csoz, soz, modifier, modifytime",
                new QFilter[]{qFilter});
    }

    public DynamicObject[] queryAreaEntryById(Long pk) {
        QFilter qFilter = new QFilter("id", QCP.equals, pk);
        // Reads the entry rows together with their seq, for a single instance id.
        return query("entryentity,entryentity.seq", new QFilter[]{qFilter});
    }

    public DynamicObject[] queryAreaConfById(List<Long> pks) {
        QFilter qFilter = new QFilter("id", QCP.in, pks);
        // Returns each instance id next to its areaconf.id, so a caller can pair instances with
        // their configuration.
        return query("id,areaconf.id", new QFilter[]{qFilter});
    }

    public DynamicObject[] querySozByActObjId(List<Long> actObjIds) {
        // Filters on the areaactevalobj reference rather than on id.
        QFilter qFilter = new QFilter("areaactevalobj", QCP.in, actObjIds);
        return query("soz, csoz", new QFilter[]{qFilter});
    }

}
