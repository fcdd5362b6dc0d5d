// Stand-in for the platform's EnumResponseCode: the result codes of an HR service response.
package kd.hr.hbp.common.api;

public enum EnumResponseCode {

    SUCCESS("200");

    private final String code;

    EnumResponseCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
