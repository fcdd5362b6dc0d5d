// Stand-in for the platform's ServiceLookup: no app is deployed apart, everything runs in this one process.
package kd.bos.service.lookup;

public class ServiceLookup {

    public static boolean hasDeployedAppId(String appId) {
        return false;
    }
}
