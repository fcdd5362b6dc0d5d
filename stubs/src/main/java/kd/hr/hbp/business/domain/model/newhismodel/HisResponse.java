// Stand-in for the platform's HisResponse: the result code and data of a history-model call.
package kd.hr.hbp.business.domain.model.newhismodel;

public class HisResponse<T> {

    private final String code;
    private final T data;

    public HisResponse(String code, T data) {
        this.code = code;
        this.data = data;
    }

    public String getCode() {
        return code;
    }

    public T getData() {
        return data;
    }
}
