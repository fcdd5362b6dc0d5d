package kd.opmc.epa.business.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * List helpers of the module: the check-update-save pass used when a batch of evaluation objects is
 * started. (Batch processing of long lists is kd.opmc.pbs.common.utils.ListUtils.excute.)
 */
public class ListUtils {

    private ListUtils() {
    }

    /**
     * Checks each object with validator, which gives a message for an object that may not go on
     * and "" (or null) for one that may. The objects that pass are changed by updater and then
     * saved together; the others are left as they are.
     *
     * @return object id to message, for the objects that did not pass
     */
    public static Map<Long, String> doStartConfirm(DynamicObject[] objects, Function<DynamicObject, String> validator,
                                                   Consumer<DynamicObject> updater) {
        Map<Long, String> validateMap = new HashMap<>(16);
        List<DynamicObject> passed = new ArrayList<>(objects.length);
        for (DynamicObject object : objects) {
            String message = validator.apply(object);
            if (StringUtils.isNotEmpty(message)) {
                validateMap.put(object.getLong("id"), message);
                continue;
            }
            updater.accept(object);
            passed.add(object);
        }
        if (!passed.isEmpty()) {
            SaveServiceHelper.save(passed.toArray(new DynamicObject[0]));
        }
        return validateMap;
    }
}
