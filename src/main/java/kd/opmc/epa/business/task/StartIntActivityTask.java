/*
 * Starts an interview activity as a background task: under a distributed lock keyed by the
 * activity id, it generates interview objects from the activity and reports progress at 20, 40 and
 * 100.
 */
package kd.opmc.epa.business.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.interview.InterviewActivityConfApplication;

/**
* @Description: 启动面谈活动的异步后台任务
*/
    public class StartIntActivityTask extends AbstractTask {

    /**
     * 考核活动应用服务
     */
    private static final AssessActivityApplicationService ASSESS_ACTIVITY_APPLICATION_SERVICE = AssessActivityApplicationService.getInstance();
    /**
    * 面谈活动配置应用服务
    */
    private static final InterviewActivityConfApplication INTERVIEW_ACTIVITY_CONF_APPLICATION = InterviewActivityConfApplication.getInstance();
    /**
    * 面谈活动配置启动加锁
    */
    private static final String ACTIVITY_START_UP_LOCK = "opmc/datalock/intactivity/startup/";

    /**
     * Expects the param "int_activity_id"; try-with-resources releases the lock when the block
     * exits, including on exceptions.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {

// 以面谈活动ID加锁
        try (DLock lock = DLock.create(ACTIVITY_START_UP_LOCK + params.get("int_activity_id"))) {
            // Blocks until the lock is acquired, so two runs for the same activity id execute one
            // after the other.
            lock.lock();
            // HR云字段的多语言处理
            String desc = ResManager.loadKDString(
                    "初始化过程中请勿退出页面，或执行保存等操作",
                    "StartIntActivityTask_0",
                    "opmc-epa-business", new Object[0]);

            // 1. 根据面谈活动生成面谈对象
            feedbackProgress(20, desc, null);

            // Parsed from the value's string form, so both Long and String params work; a missing
            // id fails here with a NumberFormatException.
            long intActivityPkId = Long.parseLong(String.valueOf(params.get("int_activity_id")));
            INTERVIEW_ACTIVITY_CONF_APPLICATION.genInterobjFromActi(intActivityPkId);

            feedbackProgress(40, desc, null);

            // 2. 返回至前端任务完成进度
            feedbackProgress(100, desc, null);

        }

    }
}
