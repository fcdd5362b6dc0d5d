/*
 * Holds the bill primary-key string that PrintFileOutputStream inserts into the upload path of a
 * printed file.
 */
package kd.opmc.epa.business.print;

/**
 * 打印上下文,一些打印需要的参数等
 *
 */
public class PrintContext {

    /**
     * 单据主键字符串
     */
    private String appFormPkIdStr;

    public String getAppFormPkIdStr() {
        return appFormPkIdStr;
    }

    public void setAppFormPkIdStr(String appFormPkIdStr) {
        this.appFormPkIdStr = appFormPkIdStr;
    }
}
