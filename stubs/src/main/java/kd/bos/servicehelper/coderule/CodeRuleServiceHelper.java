// Stand-in for the platform's CodeRuleServiceHelper: numbers ("0001") from one simple sequence per entity.
package kd.bos.servicehelper.coderule;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import host.Store;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * A sequence starts after the rows that the store already has of the entity.
 */
public class CodeRuleServiceHelper {

    private static final Map<String, AtomicLong> SEQUENCES = new ConcurrentHashMap<>();

    private static String next(String entityNumber) {
        AtomicLong sequence = SEQUENCES.computeIfAbsent(entityNumber,
            name -> new AtomicLong(Store.select(name, null, null).size()));
        return String.format("%04d", sequence.incrementAndGet());
    }

    public static CodeRuleInfo getCodeRule(String entityNumber, DynamicObject obj, String orgId) {
        return new CodeRuleInfo(entityNumber);
    }

    public static String getNumber(CodeRuleInfo codeRule, DynamicObject obj) {
        return next(codeRule.getEntityNumber());
    }

    public static String[] getBatchNumber(String entityNumber, DynamicObject obj, String orgId, int size) {
        String[] numbers = new String[size];
        for (int i = 0; i < size; i++) {
            numbers[i] = next(entityNumber);
        }
        return numbers;
    }

    /** Gives each row without a number the next number of the entity. */
    public static void injectNumbers(String entityNumber, List<DynamicObject> objs) {
        for (DynamicObject obj : objs) {
            String number = obj.getString("number");
            if (number == null || number.isEmpty()) {
                obj.set("number", next(entityNumber));
            }
        }
    }
}
