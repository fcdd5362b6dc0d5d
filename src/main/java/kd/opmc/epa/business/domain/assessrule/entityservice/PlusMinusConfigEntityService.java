/*
 * Serves plus/minus area configurations in "epa_plusminusconf". It extends the abstract area base,
 * so the inherited entry query runs against this entity. Its two batch lookups by id list mirror
 * NormalConfigEntityService: one returns the participation flag, the other the custom name, both
 * through queryOriginalArray.
 */
package kd.opmc.epa.business.domain.assessrule.entityservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;

public class PlusMinusConfigEntityService extends AbstractAreaConfigEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_plusminusconf");

    /**
     * 获取 PlusMinusConfigEntityService
     *
     * @return PlusMinusConfigEntityService
     */
    public static PlusMinusConfigEntityService getInstance() {
        return ServiceFactory.getService(PlusMinusConfigEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * 根据pk集获取绩效加减值配置是否参与的原始数据
     *
     * @param pks
     * @return
     */
    public DynamicObject[] queryOriginalConfByPks(List<Long> pks) {
        // An in-filter over the id list returns id and ispartin per configuration found; ids with
        // no configuration produce no entry.
        QFilter qFilter = new QFilter("id", QCP.in, pks);
        return queryOriginalArray("id, ispartin", new QFilter[]{qFilter});
    }

    /**
     * @param pks
     * @return 根据pks查询绩效加减值配置配置名称
     */
    public DynamicObject[] queryConfNameByPks(List<Long> pks) {
        // Same in-filter, returning each found configuration's id and custom name.
        QFilter qFilter = new QFilter("id", QCP.in, pks);
        return queryOriginalArray("id, areacustname", new QFilter[]{qFilter});
    }

}
