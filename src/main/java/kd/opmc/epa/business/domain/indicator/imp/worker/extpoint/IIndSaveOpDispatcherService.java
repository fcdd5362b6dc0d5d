/*
 * Declares an extension point, resolved through ServiceFactory by getInstance, that turns one
 * batch of imported indicator bill data, a dispatcher, a form id and a shared stop flag into a
 * Callable save task.
 */
package kd.opmc.epa.business.domain.indicator.imp.worker.extpoint;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportBillData;
import kd.opmc.epa.business.domain.indicator.imp.worker.IndSaveOpDispatcher;

public interface IIndSaveOpDispatcherService {


    static IIndSaveOpDispatcherService getInstance() {
        return ServiceFactory.getService(IIndSaveOpDispatcherService.class);
    }
    Callable<Object> getSingleOperationTask(List<ImportBillData> tempBilldatas, IndSaveOpDispatcher dispatcher, String formId,
                       AtomicInteger dataCanStopFlag);

}
