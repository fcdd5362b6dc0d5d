/*
 * Collects the errors of a data import. Each sheet has its own row error entries, keyed by the row
 * the error is shown on. The entries hold integer message codes, and the text for those codes is
 * kept in one shared table, errorInfos. The log also keeps each sheet's empty row numbers and a
 * list of strings in errorLogs. An ImportRowErrorLog registers its text in errorInfos through the
 * ImportLog it points to. writeRowLog then files the entry under its sheet and error row, merging
 * codes into any entry already there. getMsg turns the codes back into text.
 */
package kd.opmc.epa.business.domain.indicator.imp.log;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.util.CollectionUtils;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * 导入日志对象
 */
@SdkPublic(scriptName = "数据引入错误日志")
public class ImportLog {

    /**
     * 数据校验未通过的原始行错误信息
     * String: sheet name
     * Integer: 错误提示针对的行号
     * ImportRowErrorLog：对应的行错误信息
     *
     * 同一个sheet，同一行，可能会有多个数据校验未通过，此时合并为一个行错误信息
     */
    private ConcurrentHashMap<String, ConcurrentHashMap<Integer, ImportRowErrorLog>> rowErrors = new ConcurrentHashMap<>(1);

    // 错误信息的hashcode与错误信息的对应关系
    private ConcurrentHashMap<Integer, String> errorInfos = new ConcurrentHashMap<>(16);

    /**
     * 各sheet的空行行号
     */
    private ConcurrentHashMap<String, Set<Integer>> emptyRowIndex = new ConcurrentHashMap<>(1);

    // 错误日志消息
    private List<String> errorLogs = new LinkedList<>();

    @SdkInternal
    public ConcurrentHashMap<String, ConcurrentHashMap<Integer, ImportRowErrorLog>> getRowErrors() {
        return rowErrors;
    }

    @SdkInternal
    public void setRowErrors(ConcurrentHashMap<String, ConcurrentHashMap<Integer, ImportRowErrorLog>> rowErrors) {
        this.rowErrors = rowErrors;
    }

    @SdkInternal
    public ConcurrentHashMap<String, Set<Integer>> getEmptyRowIndex() {
        return emptyRowIndex;
    }

    @SdkInternal
    public void addEmptyRowIndex(String sheetName, Set<Integer> emptyRowIndex) {
        // Replaces any set already stored for this sheet rather than merging with it.
        this.emptyRowIndex.put(sheetName, emptyRowIndex);
    }

    /**
     * 针对一个区间标记错误信息，错误提示针对区间的开始行
     */
    public void writeRowLog(String sheetName, int startIndex, int endIndex, String msg) {
        // The error row defaults to startIndex, so a range of rows 5 to 9 is filed under row 5.
        writeRowLog(new ImportRowErrorLog(sheetName, startIndex, endIndex, msg, this));
    }

    /**
     * 针对一个区间标记错误信息，并指定错误提示针对的行
     */
    public void writeRowLog(String sheetName, int startIndex, int endIndex, int errorIndex, String msg) {
        writeRowLog(new ImportRowErrorLog(sheetName, startIndex, endIndex, errorIndex, msg, this));
    }

    /**
     * 写入行错误信息，同一行已有错误信息时合并
     */
    @SdkInternal
    public void writeRowLog(ImportRowErrorLog errorLog) {
        // The back-reference is set first so that getMsg on the stored entry resolves codes
        // against this log's table. Entries that carry no codes are not stored; setMsg adds none
        // for an empty message.
        errorLog.setImportLog(this);
        if (CollectionUtils.isEmpty(errorLog.getMsgHashCode())) {
            return;
        }
        // Each sheet gets its own inner map on first use.
        ConcurrentHashMap<Integer, ImportRowErrorLog> logMap = this.rowErrors.computeIfAbsent(errorLog.getSheetName(), val -> new ConcurrentHashMap<>());
        // compute runs atomically for each row key. If the row already has an entry, the new codes
        // are appended to that entry and the passed-in object is dropped. Repeated codes can pile
        // up in the list, and getMsg removes them when building text.
        logMap.compute(errorLog.getErrorIndex(), (key, log) -> {
            if (null != log) {
                log.getMsgHashCode().addAll(errorLog.getMsgHashCode());
                return log;
            }
            return errorLog;
        });
    }

    @SdkInternal
    public List<String> getErrorLogs() {
        return errorLogs;
    }

    @SdkInternal
    public ConcurrentHashMap<Integer, String> getErrorInfos() {
        return errorInfos;
    }

}
