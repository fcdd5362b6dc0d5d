/*
 * Implements IEvalPageRenderService with a hook that leaves its arguments as they are.
 */
package kd.opmc.epa.business.domain.outservice.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.metadata.form.control.EntryAp;
import kd.opmc.epa.business.domain.outservice.IEvalPageRenderService;

public class EvalPageRenderServiceImpl implements IEvalPageRenderService {
    /**
     * Returns TRUE for every input, and never reads args, entryAp, areaReg or conf.
     */
    @Override
    public Boolean afterCreateEntryAp(LoadCustomControlMetasArgs args, EntryAp entryAp, Long areaReg, DynamicObject conf) {
        // 默认实现,不做额外处理
        return Boolean.TRUE;
    }
}
