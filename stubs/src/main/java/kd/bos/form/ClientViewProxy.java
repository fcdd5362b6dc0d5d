// Stand-in for the platform's client proxy of a view: records the actions sent to the client, in order.
package kd.bos.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ClientViewProxy {

    private final List<Map<String, Object>> actions = new ArrayList<>();

    public void addAction(String action, Object param) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("action", action);
        entry.put("param", param);
        actions.add(entry);
    }

    /** The recorded actions, each {action, param}. */
    public List<Map<String, Object>> getActions() {
        return actions;
    }
}
