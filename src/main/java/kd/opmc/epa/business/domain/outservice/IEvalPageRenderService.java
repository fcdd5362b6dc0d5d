/*
 * Declares a hook taking the custom-control load arguments, an EntryAp, an areaReg id and a conf
 * object and returning a Boolean; getInstance fetches the implementation from ServiceFactory.
 */
package kd.opmc.epa.business.domain.outservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.metadata.form.control.EntryAp;
import kd.opmc.epa.business.ServiceFactory;

public interface IEvalPageRenderService {

    static IEvalPageRenderService getInstance() {
        return ServiceFactory.getService(IEvalPageRenderService.class);
    }

    Boolean afterCreateEntryAp(LoadCustomControlMetasArgs args, EntryAp entryAp, Long areaReg, DynamicObject conf);

}
