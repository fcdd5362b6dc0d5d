// Stand-in for the platform's PermCommonUtil: the store has one organization view, numbered "01" here.
package kd.bos.permission.cache.util;

public class PermCommonUtil {

    public static String getPermOrgViewScheme(String entityNumber) {
        return "01";
    }
}
