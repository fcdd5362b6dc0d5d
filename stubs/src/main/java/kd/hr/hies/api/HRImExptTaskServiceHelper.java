// Stand-in for the platform's HRImExptTaskServiceHelper: import/export task rows (hies_taskinfo) in the store.
package kd.hr.hies.api;

import java.util.Date;
import java.util.Map;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** A task's status is "run", "stop" or "finished". */
public final class HRImExptTaskServiceHelper {

    private static final String TASK_ENTITY = "hies_taskinfo";

    private HRImExptTaskServiceHelper() {
    }

    /** Records a new running task from its parameters; gives its id. */
    public static long createTask(Map<String, Object> params) {
        DynamicObject task = new DynamicObject(DynamicObjectType.of(TASK_ENTITY));
        task.set("oprpage", params.get("formId"));
        task.set("app", params.get("appId"));
        task.set("serviceapp", params.get("serviceAppId"));
        task.set("oprtype", params.get("oprType"));
        task.set("oprcategory", params.get("oprCategory"));
        task.set("entitytype", params.get("entityType"));
        task.set("uploadfileurl", params.get("uploadFileUrl"));
        task.set("stime", toDate(params.get("startTime")));
        task.set("filesize", params.get("fileSize"));
        task.set("status", "run");
        task.set("progress", 0);
        task.set("createtime", new Date());
        Store.save(TASK_ENTITY, task);
        return Store.toLong(task.getPkValue());
    }

    /** Records the progress (percent) of a task. */
    public static void feedbackProgress(String taskId, int progress, String oprType) {
        DynamicObject task = task(taskId);
        if (task != null) {
            task.set("progress", progress);
            Store.save(TASK_ENTITY, task);
        }
    }

    /** Whether a task was stopped. */
    public static boolean isTaskStoped(String taskId, String oprType) {
        DynamicObject task = task(taskId);
        return task != null && "stop".equals(task.getString("status"));
    }

    /** Records the outcome of a task: counts, times, error log, and "stop" or "finished". */
    public static void dealTaskResult(Long taskId, Map<String, Object> params, boolean terminated) {
        DynamicObject task = task(taskId);
        if (task == null) {
            return;
        }
        long total = Store.toLong(params.get("totalAmount"));
        long success = Store.toLong(params.get("sucAmount"));
        Date start = toDate(params.get("startTime"));
        Date end = toDate(params.get("endTime"));
        task.set("totalamount", total);
        task.set("sucamount", success);
        task.set("failamount", total - success);
        task.set("stime", start);
        task.set("etime", end);
        if (start != null && end != null) {
            task.set("totalcost", end.getTime() - start.getTime());
        }
        task.set("systemerrlog_tag", params.get("systemErrLog"));
        task.set("status", terminated ? "stop" : "finished");
        Store.save(TASK_ENTITY, task);
    }

    /** Records the error report files and the system error log of a task. */
    public static void updateFileUrl(Long taskId, String allDataFileUrl, String errDataFileUrl, String systemErrLog) {
        DynamicObject task = task(taskId);
        if (task != null) {
            task.set("alldatafileurl", allDataFileUrl);
            task.set("errdatafileurl", errDataFileUrl);
            task.set("systemerrlog_tag", systemErrLog);
            Store.save(TASK_ENTITY, task);
        }
    }

    /** A copy of the stored task row, or null. */
    private static DynamicObject task(Object taskId) {
        return Store.copy(Store.row(TASK_ENTITY, taskId));
    }

    private static Date toDate(Object millis) {
        return millis instanceof Number ? new Date(((Number) millis).longValue()) : null;
    }
}
