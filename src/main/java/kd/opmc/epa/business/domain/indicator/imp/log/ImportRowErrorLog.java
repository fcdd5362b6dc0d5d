/*
 * One error tied to a range of rows in a sheet. Its messages are stored as integer codes whose
 * text lives in the owning ImportLog's errorInfos. The constructors record the range and the error
 * row, then register the message through setMsg, which needs importLog and the code list already
 * set. getMsg turns the codes back into text, one line per distinct code. Only msgHashCode is
 * serialized; the sheet, the indexes and the back-reference are skipped by both Jackson and
 * fastjson. A deserialized entry therefore needs setImportLog before getMsg can resolve text.
 * getExceptionInfoWithSys formats a throwable according to the stack-trace system parameter.
 */
package kd.opmc.epa.business.domain.indicator.imp.log;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.opmc.epa.business.domain.indicator.imp.constant.IndConstant;
import kd.opmc.epa.business.domain.indicator.imp.util.CommonUtil;

/**
 * 数据导入行错误日志对象
 */
public class ImportRowErrorLog implements Serializable {

    private static final long serialVersionUID = 8537879060759292506L;
    private static Log log = LogFactory.getLog(ImportRowErrorLog.class);
    // sheet名
    @JsonIgnore
    @JSONField(serialize = false)
    private String sheetName;

    /**
     * 开始行
     */
    @JsonIgnore
    @JSONField(serialize = false)
    private int startIndex;

    /**
     * 结束行
     */
    @JsonIgnore
    @JSONField(serialize = false)
    private int endIndex;

    /**
     * 错误消息提示针对的行
     */
    @JsonIgnore
    @JSONField(serialize = false)
    private int errorIndex;

    @JsonIgnore
    @JSONField(serialize = false)
    private ImportLog importLog;
    // msg的 hashcode
    private List<Integer> msgHashCode;

    /**
     * Leaves importLog and msgHashCode null. Both must be set before setMsg is called or getMsg
     * resolves any codes.
     */
    public ImportRowErrorLog() {
    }

    /**
     * The error row defaults to startIndex.
     */
    public ImportRowErrorLog(String sheetName, int startIndex, int endIndex, String msg, ImportLog importLog) {
        initImportRowErrorLog(sheetName, startIndex, endIndex, startIndex, msg, importLog);
    }

    public ImportRowErrorLog(String sheetName, int startIndex, int endIndex, int errorIndex, String msg, ImportLog importLog) {
        initImportRowErrorLog(sheetName, startIndex, endIndex, errorIndex, msg, importLog);
    }


    /**
     * Returns the formatted exception when the system parameter allows stack traces, and otherwise
     * a fixed localized message. If reading the parameter or formatting throws, the error is
     * logged and null is returned, so callers must handle null.
     */
    public static String getExceptionInfoWithSys(Throwable throwable) {
        try {
            boolean showStackTrace = SystemParamServiceHelper.isShowStackTrace();
            if (showStackTrace) {
                return CommonUtil.formatException(throwable);
            } else {
                String importErrMsg = ResManager.loadKDString("引入失败，请查日志分析", "ImportRowErrorLog_0", "opmc-epa-business");
                return importErrMsg;
            }

        } catch (Throwable e) {
            log.error(e);
        }
        // 获取系统参数失败时返回null
        return null;
    }

    public ImportLog getImportLog() {
        return importLog;
    }

    public void setImportLog(ImportLog importLog) {
        this.importLog = importLog;
    }


    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public void setEndIndex(int endIndex) {
        this.endIndex = endIndex;
    }

    public int getErrorIndex() {
        return errorIndex;
    }

    public void setErrorIndex(int errorIndex) {
        this.errorIndex = errorIndex;
    }


    /**
     * Kept out of serialization because the text is derived from the codes and the table behind
     * them.
     */
    @JsonIgnore
    @JSONField(serialize = false)
    public String getMsg() {
        List<Integer> msgHashCode = this.getMsgHashCode();
        if (CollectionUtils.isEmpty(msgHashCode)) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        // distinct keeps the order of first appearance, so codes [7, 3, 7] give two lines: the
        // text for 7, then the text for 3. Every line ends with LINE_SEPARATOR, including the
        // last.
        List<Integer> collect = msgHashCode.stream().distinct().collect(Collectors.toList());
        collect.forEach(code -> {
            String info = importLog.getErrorInfos().get(code);
            builder.append(info).append(IndConstant.LINE_SEPARATOR);
        });
        return builder.toString();
    }

    public void setMsg(String msg) {
        if (StringUtils.isEmpty(msg)) {
            return;
        }
        // Messages are keyed by String.hashCode. If a different text already holds that code, the
        // next code that is free or holds the same text is used instead.
        int hashCode = msg.hashCode();
        log.info("===hashCode==={}=======", hashCode);
        String errorInfo = importLog.getErrorInfos().get(hashCode);
        // Example: "A" hashes to h, and slot h already holds "B". Slot h+1 is checked next; if it
        // is empty, "A" is stored at h+1. Later lookups of "A" probe the same way and stop at h+1.
        while (!StringUtils.isEmpty(errorInfo) && !msg.equals(errorInfo)) {
            hashCode++;
            errorInfo = importLog.getErrorInfos().get(hashCode);
        }
        log.info("===errorInfo==={}=======", errorInfo);
        // The text is written only when the probe ended on an empty slot. If the slot already held
        // the same text, its code is reused.
        if (StringUtils.isEmpty(errorInfo)) {
            importLog.getErrorInfos().put(hashCode, msg);
        }
        // The code is appended even if the list already has it; getMsg removes repeats.
        this.getMsgHashCode().add(hashCode);
    }

    public List<Integer> getMsgHashCode() {
        return msgHashCode;
    }

    public void setMsgHashCode(List<Integer> msgHashCode) {
        this.msgHashCode = msgHashCode;
    }

    /**
     * importLog and a fresh list are assigned before setMsg because setMsg reads both.
     */
    private final void initImportRowErrorLog(String sheetName, int startIndex, int endIndex, int errorIndex, String msg, ImportLog importLog) {
        this.sheetName = sheetName;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.errorIndex = errorIndex;
        this.importLog = importLog;
        this.msgHashCode = new LinkedList<>();
        this.setMsg(msg);
    }

}
