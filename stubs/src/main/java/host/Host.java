// Stand-in for the platform's host: what the scheduler, the UI and the message service do to start the module's
// jobs, and no more - seed the store, set the request context, run a task by class name, show the store.
package host;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;

public final class Host {

    private Host() {
    }

    /** Empties the store and loads a JSON seed file {"entity": [ {row}, ... ]} into it. */
    public static void seed(String path) throws IOException {
        Store.clear();
        try (Reader reader = new FileReader(path, StandardCharsets.UTF_8)) {
            Store.load(reader);
        }
    }

    /** Sets the request context of the current thread (and of the threads that have none) to this user. */
    public static void user(long userId) {
        RequestContext context = new RequestContext();
        context.setUserId(String.valueOf(userId));
        RequestContext.set(context);
    }

    /**
     * Creates the task by class name and calls execute as the scheduler does; prints each feedbackProgress and
     * feedbackCustomdata call, and gives them back.
     */
    public static List<Map<String, Object>> run(String taskClass, Map<String, Object> params) throws Exception {
        List<Map<String, Object>> feedback = new ArrayList<>();
        AbstractTask.feedbackListener = event -> {
            feedback.add(event);
            System.out.println(event.get("call") + (event.containsKey("progress") ? " " + event.get("progress")
                    + " " + event.get("desc") : "") + " " + event.get("customData"));
        };
        AbstractTask task = (AbstractTask) Class.forName(taskClass).getDeclaredConstructor().newInstance();
        task.execute(RequestContext.get(), params);
        return feedback;
    }

    /** Copies of the stored rows of an entity that meet the filters. */
    public static List<DynamicObject> rows(String entity, QFilter... filters) {
        return Store.select(entity, filters, "id");
    }

    /** Writes the rows of the entities named (all when none is) to standard output as JSON. */
    public static void print(String... entities) throws IOException {
        Store.dump(new OutputStreamWriter(System.out, StandardCharsets.UTF_8), entities);
        System.out.println();
    }

    /** The rows of the entities named (all when none is) as JSON text. */
    public static String json(String... entities) throws IOException {
        StringWriter out = new StringWriter();
        Store.dump(out, entities);
        return out.toString();
    }
}
