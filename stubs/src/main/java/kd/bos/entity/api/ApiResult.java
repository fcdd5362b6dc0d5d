// Stand-in for the platform's ApiResult: the result of an open API call, success with data or failure with a
// message, given to the caller as a map {success, errorCode, message, data}.
package kd.bos.entity.api;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class ApiResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean success;
    private final String errorCode;
    private final String message;
    private final Object data;

    private ApiResult(boolean success, String errorCode, String message, Object data) {
        this.success = success;
        this.errorCode = errorCode;
        this.message = message;
        this.data = data;
    }

    public static ApiResult success(Object data) {
        return new ApiResult(true, "0", "", data);
    }

    public static ApiResult fail(String message) {
        return new ApiResult(false, "1", message, null);
    }

    public static Map<String, Object> toMap(ApiResult result) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("success", result.success);
        map.put("errorCode", result.errorCode);
        map.put("message", result.message);
        map.put("data", result.data);
        return map;
    }
}
