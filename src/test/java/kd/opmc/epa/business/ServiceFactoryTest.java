package kd.opmc.epa.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

/**
 * Every name registered in ServiceFactory gives a new instance of the type of that simple name, which is what
 * getService(Class) casts to for the caller (the extension points and out-services other modules ask for included).
 */
class ServiceFactoryTest {

    @Test
    void everyRegisteredNameGivesAnInstanceOfItsType() throws Exception {
        Field field = ServiceFactory.class.getDeclaredField("SERVICE_MAP");
        field.setAccessible(true);
        Set<String> unresolved = new TreeSet<>();
        for (String name : ((Map<String, ?>) field.get(null)).keySet()) {
            try {
                Object service = ServiceFactory.getService(name);
                if (!typeNames(service.getClass()).contains(name)) {
                    unresolved.add(name + " -> " + service.getClass().getName());
                }
            } catch (RuntimeException e) {
                unresolved.add(name);
            }
        }
        // Registered, but its class is not in the module and no code asks for it.
        assertEquals(Set.of("InterViewObjectEntityService"), unresolved);
    }

    @Test
    void anUnregisteredNameIsRefused() {
        RuntimeException e = assertThrows(RuntimeException.class, () -> ServiceFactory.getService("IEvalScoreRange"));
        assertEquals("未找到“IEvalScoreRange”对应的服务实现。", e.getMessage());
    }

    private static List<String> typeNames(Class<?> type) {
        List<String> names = new ArrayList<>();
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            names.add(c.getSimpleName());
            for (Class<?> i : c.getInterfaces()) {
                names.addAll(typeNames(i));
            }
        }
        return names;
    }
}
