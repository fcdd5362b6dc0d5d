// Stand-in for the platform's ServiceFactory: gives the implementation of a platform service interface.
package kd.bos.service;

import java.util.Map;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.inte.api.IInteService;
import kd.bos.inte.service.InteServiceImpl;
import kd.bos.mservice.svc.expt.IExportService;
import kd.bos.param.ParameterReader;

public class ServiceFactory {

    private static final Map<Class<?>, Supplier<?>> SERVICES = Map.of(
        IInteService.class, InteServiceImpl::new,
        IExportService.class, () -> (IExportService) ServiceFactory::autoLine);

    public static <T> T getService(Class<T> serviceClass) {
        Supplier<?> supplier = SERVICES.get(serviceClass);
        if (supplier == null) {
            throw new IllegalArgumentException("No implementation of the service " + serviceClass.getName());
        }
        return serviceClass.cast(supplier.get());
    }

    /** Exported cells wrap their text unless the entity's bill parameter sets "autoline" otherwise. */
    private static boolean autoLine(String entityId) {
        DynamicObject parameter = ParameterReader.getBillParameter(entityId);
        return parameter == null || parameter.values().get("autoline") == null || parameter.getBoolean("autoline");
    }
}
