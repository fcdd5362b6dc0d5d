// Stand-in for the platform's SerializationUtils (portal): objects from JSON text.
package kd.bos.portal.util;

import com.alibaba.fastjson.JSON;

public final class SerializationUtils {

    private SerializationUtils() {
    }

    public static <T> T fromJsonString(String text, Class<T> type) {
        return JSON.parseObject(text, type);
    }
}
