// Stand-in for the performance base's ListUtils: list helpers: running an action on a list in batches of a size, and the start-confirm loop over objects (check each, update those that pass, give the messages of those that fail by id).
package kd.opmc.pbs.common.utils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

public final class ListUtils {

    private ListUtils() {
    }

    /** Hands the list to the action in consecutive batches of at most size elements. */
    public static <T> void excute(List<T> list, int size, Consumer<List<T>> action) {
        if (list == null) {
            return;
        }
        for (int from = 0; from < list.size(); from += size) {
            action.accept(list.subList(from, Math.min(from + size, list.size())));
        }
    }

    /** Checks each object; a non-empty message is kept under the object's id, the others are updated. */
    public static Map<Long, String> doStartConfirm(DynamicObject[] objs, Function<DynamicObject, String> check,
            Consumer<DynamicObject> update) {
        Map<Long, String> messages = new LinkedHashMap<>();
        if (objs == null) {
            return messages;
        }
        for (DynamicObject obj : objs) {
            String message = check.apply(obj);
            if (message != null && !message.isEmpty()) {
                messages.put(obj.getLong("id"), message);
            } else {
                update.accept(obj);
            }
        }
        return messages;
    }
}
