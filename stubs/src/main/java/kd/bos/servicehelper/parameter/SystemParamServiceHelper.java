// Stand-in for the platform's SystemParamServiceHelper: system switches read from the public parameters in the store.
package kd.bos.servicehelper.parameter;

import kd.bos.param.ParameterReader;

public class SystemParamServiceHelper {

    /** Whether error reports show stack traces: the public parameter "showstacktrace", off when it is not set. */
    public static boolean isShowStackTrace() {
        Object value = ParameterReader.loadPublicParameterFromCache().get("showstacktrace");
        return value != null && Boolean.parseBoolean(value.toString());
    }
}
