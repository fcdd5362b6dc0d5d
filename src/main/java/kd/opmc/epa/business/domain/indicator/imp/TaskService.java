/*
 * Static helpers for import task state. Termination is requested by switching the cached status
 * under the "epa" cache. A task record is created through HRImExptTaskServiceHelper from a renamed
 * copy of the request parameters.
 */
package kd.opmc.epa.business.domain.indicator.imp;

import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hies.api.HRImExptTaskServiceHelper;
import kd.opmc.epa.business.domain.indicator.imp.util.MethodUtil;

public class TaskService {

    private static final Log logger = LogFactory.getLog(TaskService.class);

    /**
     * 终止任务<br>
     * 说明:向缓存写入已被终止的状态
     *
     * @return 终止情况
     */
    public static boolean terminatorTask(String taskId, String importType) {
        IHRAppCache cache = HRAppCache.get("epa");
        String status = cache.get(MethodUtil.getTaskCachePath(taskId, importType, "status"), String.class);
        // Only "run" or "stop", ignoring case, is accepted. Example: "run" is switched to "stop"
        // and returns true, "stop" is written again and returns true, and a missing status returns
        // false.
        if (!"run".equalsIgnoreCase(status) && !"stop".equalsIgnoreCase(status)) {
            return false;
        }
        cache.put(MethodUtil.getTaskCachePath(taskId, importType, "status"), "stop");
        return true;
    }

    /**
     * 创建导入任务
     */
    public static long createTask(Map<String, Object> params) {
        Map<String, Object> taskParamMap = new HashMap<>(16);

        // Keys are renamed as they are copied, for example routeAppId to serviceAppId, oprtype to
        // oprType, OprCategory to oprCategory, fileuploadid to uploadFileUrl and userStartTime to
        // startTime; absent keys are copied as null values.
        taskParamMap.put("formId", params.get("formId"));
        taskParamMap.put("appId", params.get("appId"));
        taskParamMap.put("serviceAppId", params.get("routeAppId"));
        taskParamMap.put("oprType", params.get("oprtype"));
        taskParamMap.put("oprCategory", params.get("OprCategory"));
        // 导入实体类型
        taskParamMap.put("entityType", params.get("entityType"));
        // 文件上传路径
        taskParamMap.put("uploadFileUrl", params.get("fileuploadid"));
        taskParamMap.put("startTime", params.get("userStartTime"));
        taskParamMap.put("fileSize", params.get("fileSize"));
        long taskId = HRImExptTaskServiceHelper.createTask(taskParamMap);

        return taskId;
    }
}
