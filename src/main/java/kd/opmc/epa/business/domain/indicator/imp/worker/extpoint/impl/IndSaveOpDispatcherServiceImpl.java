/*
 * Default implementation of the save-task extension point: it wraps the batch in a
 * CallSingleOperationTask and takes the import start and the child thread monitor from the
 * dispatcher itself.
 */
package kd.opmc.epa.business.domain.indicator.imp.worker.extpoint.impl;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import kd.opmc.epa.business.domain.indicator.imp.entity.ImportBillData;
import kd.opmc.epa.business.domain.indicator.imp.task.CallSingleOperationTask;
import kd.opmc.epa.business.domain.indicator.imp.worker.IndSaveOpDispatcher;
import kd.opmc.epa.business.domain.indicator.imp.worker.extpoint.IIndSaveOpDispatcherService;

public class IndSaveOpDispatcherServiceImpl implements IIndSaveOpDispatcherService {
    @Override
    public Callable<Object> getSingleOperationTask(List<ImportBillData> tempBilldatas, IndSaveOpDispatcher dispatcher, String formId,
                                                   AtomicInteger dataCanStopFlag) {
        // The dispatcher is passed both whole and as the source of its import start and monitor,
        // and the same AtomicInteger stop flag is handed to the task.
        return new CallSingleOperationTask(tempBilldatas, dispatcher.getImportStart(),formId,dispatcher,dispatcher.getChildThreadMonitor(),dataCanStopFlag);
    }
}
