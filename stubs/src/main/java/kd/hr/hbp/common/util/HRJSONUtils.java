// Stand-in for the platform's HRJSONUtils: JSON text of an object (fastjson).
package kd.hr.hbp.common.util;

import com.alibaba.fastjson.JSON;

public final class HRJSONUtils {

    private HRJSONUtils() {
    }

    public static String toString(Object value) {
        return JSON.toJSONString(value);
    }
}
