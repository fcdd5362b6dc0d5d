/*
 * Maps an MpRuleSetVO onto an epa_mprule object and saves it, deleting the rule given by ruleId
 * first, and reads one rule by id; the inherited OpmcEntityService operations reach the same
 * entity through getServiceHelper.
 */
package kd.opmc.epa.business.domain.mp.entityservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.scheme.entity.MpRuleSetEntryVO;
import kd.opmc.epa.business.domain.scheme.entity.MpRuleSetVO;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class MpRuleEntityService extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_mprule");

    public static MpRuleEntityService getInstance() {
        return ServiceFactory.getService(MpRuleEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }


    public DynamicObject saveByVo(MpRuleSetVO mpRuleSetVO, Long ruleId) {
        DynamicObject dyn = HELPER.generateEmptyDynamicObject();
        dyn.set("mpmode", mpRuleSetVO.getMpmode());
        dyn.set("erdealrule", mpRuleSetVO.getErdealrule());
        // The stored mpformula comes from getMpformulaForSave, while the value of getMpformula
        // becomes the rule's name.
        dyn.set("mpformula", mpRuleSetVO.getMpformulaForSave());
        dyn.set("name", mpRuleSetVO.getMpformula());
        DynamicObjectCollection coll = new DynamicObjectCollection();
        List<MpRuleSetEntryVO> entryentities = mpRuleSetVO.getEntryentities();
        for (MpRuleSetEntryVO vo : entryentities) {
            // Each VO entry becomes one entryentity row, created by the helper so it has that
            // entry's fields, in the order of the VO list.
            DynamicObject entry = HELPER.generateEmptyEntryDynamicObject("entryentity");
            entry.set("timetag", vo.getTimetag());
            entry.set("weight", vo.getWeight());
            // With a null calcitem the row keeps the empty object's value for that field.
            if (vo.getCalcitem() != null) {
                entry.set("calcitem", vo.getCalcitem());
            }
            coll.add(entry);
        }
        dyn.set("entryentity", coll);
        // 已有规则先删除再重新保存
        if (ruleId != 0L) {
            // A ruleId of 0 skips the delete; ruleId is never set on dyn, so the saved object does
            // not carry the deleted rule's id.
            HELPER.deleteOne(ruleId);
        }
        return (DynamicObject) HELPER.saveOne(dyn);
    }

    public DynamicObject queryOne(Long ruleId) {
        return HELPER.queryOne(ruleId);
    }
}
