// Stand-in for the platform's WorkflowServiceHelper: process instances are the store's "wf_processinstance" rows.
package kd.bos.servicehelper.workflow;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * A row has businesskey and state; a process is in process while its state is "running", abandoning sets "abandoned".
 */
public class WorkflowServiceHelper {

    private static final String PROCESS_INSTANCE = "wf_processinstance";

    private static QFilter[] running(String businessKey) {
        return new QFilter[] {new QFilter("businesskey", "=", businessKey), new QFilter("state", "=", "running")};
    }

    public static boolean inProcess(String businessKey) {
        return !Store.select(PROCESS_INSTANCE, running(businessKey), null).isEmpty();
    }

    public static void abandonByBusienssKey(String businessKey) {
        for (DynamicObject instance : Store.select(PROCESS_INSTANCE, running(businessKey), null)) {
            instance.set("state", "abandoned");
            Store.save(PROCESS_INSTANCE, instance);
        }
    }
}
