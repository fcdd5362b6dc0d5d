// Stand-in for the platform's DispatchServiceHelper: calls a service method by name on the stand-in that plays it.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;

import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * The method is the public static method of that name and argument count.
 */
public class DispatchServiceHelper {

    private static final Map<String, Class<?>> SERVICES = Map.of(
        "PermissionService", PermissionServiceHelper.class,
        "IBaseDataService", BaseDataServiceHelper.class);

    public static Object invokeBOSService(String appId, String serviceName, String methodName, Object... args) {
        // The appId only appears in the error message here: the service is picked by its name
        // alone and runs in this process, whatever app is given.
        Class<?> service = SERVICES.get(serviceName);
        if (service == null) {
            throw new IllegalArgumentException("No service " + serviceName + " in app " + appId);
        }
        for (Method method : service.getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == args.length
                && Modifier.isStatic(method.getModifiers())) {
                try {
                    return method.invoke(null, args);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    throw cause instanceof RuntimeException ? (RuntimeException) cause
                        : new IllegalStateException(cause);
                }
            }
        }
        throw new IllegalArgumentException(
            "No method " + methodName + " with " + args.length + " arguments on " + serviceName);
    }
}
