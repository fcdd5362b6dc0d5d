// Stand-in for the platform's AbstractTask: a background task; its feedback calls go to a settable listener.
package kd.bos.schedule.executor;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

/**
 * The scheduler (here the host runner) makes the task and calls execute. Each feedbackProgress / feedbackCustomdata
 * call goes to feedbackListener, which prints it to standard output unless the host runner sets another.
 */
public abstract class AbstractTask {

    /**
     * Receives each feedback call as a map: "task" (class name), "call" ("feedbackProgress" or "feedbackCustomdata"),
     * and "progress", "desc", "customData" as given.
     */
    public static volatile Consumer<Map<String, Object>> feedbackListener = event -> System.out.println(event);

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;

    public void feedbackProgress(int progress, String desc, Map<String, Object> customData) {
        Map<String, Object> event = event("feedbackProgress");
        event.put("progress", progress);
        event.put("desc", desc);
        event.put("customData", customData);
        feedbackListener.accept(event);
    }

    public void feedbackCustomdata(Map<String, Object> customData) {
        Map<String, Object> event = event("feedbackCustomdata");
        event.put("customData", customData);
        feedbackListener.accept(event);
    }

    private Map<String, Object> event(String call) {
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("task", getClass().getSimpleName());
        event.put("call", call);
        return event;
    }
}
