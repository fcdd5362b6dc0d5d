/*
 * Turns a parsed import spreadsheet into downloadable result workbooks: a full copy with a result
 * column marking each row as failed or succeeded, and an error-only copy that keeps just the
 * failing rows packed beneath the header. The superclass drives parsing. handleRow passes each row
 * to initBook for the error workbook, and also for the full workbook unless only the error report
 * is wanted; handleSheet then writes the result cell and the row data using this sheet's error log
 * from the import context. Error keys are 1-based, while parsed row numbers are 0-based. After the
 * last sheet, both workbooks are uploaded and their URLs are stored in the import context and the
 * "epa" app cache.
 */
package kd.opmc.epa.business.domain.indicator.imp;

import com.google.common.collect.Maps;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.FileNameUtils;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.opmc.epa.business.domain.indicator.imp.constant.ImportCacheKeyType;
import kd.opmc.epa.business.domain.indicator.imp.constant.IndConstant;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportContext;
import kd.opmc.epa.business.domain.indicator.imp.log.ImportLog;
import kd.opmc.epa.business.domain.indicator.imp.log.ImportRowErrorLog;
import kd.opmc.epa.business.domain.indicator.imp.util.CommonUtil;
import kd.opmc.epa.business.domain.indicator.imp.util.ImportFileUtil;
import kd.opmc.epa.business.domain.indicator.imp.util.MethodUtil;
import kd.opmc.epa.business.domain.indicator.imp.worker.IndReporter;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.xssf.model.CommentsTable;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTWorksheet;
import org.xml.sax.SAXException;

public class ExcelImportFailedSheetHandler extends SheetHandler {

    private static final Log LOGGER = LogFactory.getLog(ExcelImportFailedSheetHandler.class);

    /**
     * The first workbook receives every row and the second only rows tied to errors. Each paired
     * map below belongs to one workbook, because POI sheets, rows and cell styles cannot be used
     * across workbooks.
     */
    private final SXSSFWorkbook sxssfWorkbook;
    private final SXSSFWorkbook sxssfWorkbookOfErr;
    private final Map<String, SXSSFSheet> sheetsMap = new HashMap<>();
    private final Map<String, SXSSFSheet> sheetsOfErrMap = new HashMap<>();
    private final Map<String, SXSSFRow> nameRowsMap = new HashMap<>();
    private final Map<String, SXSSFRow> nameRowsOfErrMap = new HashMap<>();
    private final Map<Integer, CellStyle> stylesMap = new HashMap<>();
    private final Map<Integer, CellStyle> stylesOfErrMap = new HashMap<>();
    private final IndReporter importWorker;
    /**
     * When true, only the error workbook is built, written and uploaded; the value is fixed in the
     * constructor.
     */
    private final boolean isOnlyErrorReport;
    // 当前错误行号
    private int curErrorLineNum = 0;
    // 是否是第一个sheet
    private boolean isFirstSheet = true;
    // 当前sheet是否生成引入结果列
    private boolean currentSheetNeedErrorColum = true;

    public ExcelImportFailedSheetHandler(IndReporter reporter) {
        this.importWorker = reporter;
        ImportContext importContext = reporter.getImportStart().getImportContext();
        // 5000 is the streaming row access window: once more than 5000 rows are held, older rows
        // are flushed to temporary storage.
        this.sxssfWorkbook = new SXSSFWorkbook(5000);
        this.sxssfWorkbookOfErr = new SXSSFWorkbook(5000);
        int successedBillCount= importContext.getSuccessedBillCount().get();
        //串行 和 并行 导数处理
        if(importContext.isSerialModel()) {
            // 校验出的通过单据数
            int successedValidateBillCount = importContext.getSuccessedValidateBillCount().get();
            // 总导入单据数
            int totalBillCount = importContext.getTotalBillCount();
            // In serial mode a partial validation pass, such as 3 of 10 bills valid, always yields
            // the full report. With 0 or 10 of 10 valid, only the error report is made unless all
            // 10 validated and at least one bill was saved. So 10 valid with 0 saved gives true,
            // and 10 valid with 8 saved gives false.
            if(0 < successedValidateBillCount && successedValidateBillCount < totalBillCount){
                // 校验阶段有部分数据失败,生成全部数据
                this.isOnlyErrorReport = false;
            }else {
                // 校验结果全成功/失败
                // 校验非全部通过 或 保存阶段无成功时只生成异常报告
                this.isOnlyErrorReport = successedValidateBillCount != totalBillCount || successedBillCount == 0;
            }
        }else{
            // 保存阶段无成功单据时只生成异常报告
            this.isOnlyErrorReport = successedBillCount == 0;
        }
        // Styles are built separately for each workbook; writeErrCell reads key -1 for failed rows
        // and key -2 for successful ones.
        initStylesMap(sxssfWorkbook,stylesMap);
        initStylesMap(sxssfWorkbookOfErr,stylesOfErrMap);
    }

    @Override
    public void handleRow(ParsedRow parsedRow) {
        // In error-only mode the full workbook is skipped entirely, so its sheet and name-row maps
        // stay empty.
        if(!isOnlyErrorReport){
            initBook(sxssfWorkbook, sheetsMap, stylesMap, parsedRow, true);
        }
        initBook(sxssfWorkbookOfErr, sheetsOfErrMap, stylesOfErrMap, parsedRow, false);
    }

    @Override
    public void handleSheet(ParsedRow parsedRow, SXSSFWorkbook workbook, SXSSFSheet sxssfSheet, Map<Integer, CellStyle> stylesMap, boolean isAllData){
        ImportContext importContext = importWorker.getImportStart().getImportContext();
        ImportLog importLog = importContext.getImportLog();
        //当前sheet下错误行信息
        ConcurrentHashMap<Integer, ImportRowErrorLog> errorLog = importLog.getRowErrors().get(getCurrentSheetName());
        // 获取整个引入错误，影响当前sheet 需要引入结果列
        if (!isAllData && (errorLog == null || errorLog.size() == 0)) {
            // 当前 sheet 无错误信息，不需要生成引入结果列
            currentSheetNeedErrorColum = false;
        }else {
            // The full workbook always gets the result column; the error workbook gets it only
            // when this sheet logged at least one error.
            currentSheetNeedErrorColum = true;
        }
        int currRowNum = parsedRow.getRowNum();
        if (currRowNum == 0) {
            // hasErrorRow is true when the first cell of row 0 is empty after getSplitValue.
            // countIndex then leaves column indexes unshifted, and endDocument adds no extra
            // column to the sheet dimension.
            hasErrorRow = StringUtils.isEmpty(CommonUtil.getSplitValue(parsedRow.get(0)));
            // Resets the compacted error-row cursor to the field-name row (5 on the first sheet, 4
            // otherwise), so the first error row written to the error workbook lands just below
            // it.
            curErrorLineNum = isFirstSheet ? 5 : 4;
            handleMergeCells(sxssfSheet,importWorker.getImportStart().getImportContext().getMergeCellList().get(getCurrentSheetName()), hasErrorRow, currentSheetNeedErrorColum);
            // 处理列样式
            handleDataColStyle(workbook,sxssfSheet,stylesMap,hasErrorRow);
        }
        // 写入错误Log
        int fieldNameIndex = isFirstSheet ? 5 : 4;
        // The field-name row is copied at its own index and remembered so handleSheetComments can
        // attach comments to it; rows above it go straight to handleCorrectRow.
        if(currRowNum == fieldNameIndex) {
            // 取字段名称那一行
            SXSSFRow curRow = getRow(sxssfSheet,currRowNum);
            curRow.setHidden(parsedRow.isHideRow());
            (isAllData ? nameRowsMap : nameRowsOfErrMap).put(getCurrentSheetName(), curRow);
            if(currentSheetNeedErrorColum){
                // 添加引入结果列
                SXSSFCell cell = curRow.createCell(0);
                // The header reads "validation result" when a serial import had bills fail
                // validation, and "import result" otherwise.
                ImportContext importContext2 = importWorker.getImportStart().getImportContext();
                // 串行且校验未全部通过时显示校验结果，否则显示引入结果
                if(importContext2.isSerialModel() && (importContext2.getSuccessedValidateBillCount().get() != importContext2.getTotalBillCount())){
                    cell.setCellValue(ResManager.loadKDString("校验结果","ExcelImportFailedSheetHandler_0","opmc-epa-business",new Object[0]));
                }else{
                    cell.setCellValue(ResManager.loadKDString("引入结果","ExcelImportFailedSheetHandler_1","opmc-epa-business",new Object[0]));
                }
                // POI column widths are in 1/256 of a character, so 12800 gives a 50-character
                // column for the messages.
                sxssfSheet.setColumnWidth(0, 12800);
            }
        }else if (currRowNum > fieldNameIndex) {
            // Returns the row index the data is copied into, which in the error workbook is the
            // compacted cursor rather than the source row. A negative value means the row is left
            // out of this workbook.
            int curLine = writeErrCell(sxssfSheet, stylesMap, isAllData,
                    currRowNum,errorLog,parsedRow);
            if(curLine<0){
                // 不需要写某些错误行
                return;
            }
            currRowNum = curLine;
        }
        // Rows above the field-name row, and the field-name row itself, keep their source index.
        handleCorrectRow(parsedRow, workbook, sxssfSheet, stylesMap, currRowNum);
    }

    private int writeErrCell(SXSSFSheet sheet, Map<Integer, CellStyle> stylesMap, boolean isAllData, int currRowNum,
                             ConcurrentHashMap<Integer, ImportRowErrorLog> errorLog,ParsedRow parsedRow) {
        // Error logs are keyed by 1-based sheet row, so parsed row 6 looks up key 7.
        ImportRowErrorLog rowErrLog = (errorLog == null) ? null : errorLog.get(currRowNum + 1);
        if(rowErrLog != null) {
            SXSSFRow curRow = null;
            String message;
            // Messages over 4000 characters are cut to 3996 and given "...", so a 5000-character
            // message becomes 3999 characters.
            if (rowErrLog.getMsg().length() > 4000) {
                message = rowErrLog.getMsg().substring(0, 3996);
                message = message.concat("...");
            } else {
                message = rowErrLog.getMsg();
            }
            SXSSFCell cell;
            // The full workbook writes the message at the source row. The error workbook moves the
            // cursor down one and writes there, so errors from rows 20 and 35 end up on
            // consecutive rows.
            if (isAllData) {
                curRow = getRow(sheet, currRowNum);
                cell = getCell(curRow);
            } else {
                //错误行
                curRow = getRow(sheet, ++curErrorLineNum);
                cell = getCell(curRow);
                currRowNum = curErrorLineNum; //修改行标
            }
            curRow.setHidden(parsedRow.isHideRow());
            cell.setCellValue(message);
            cell.setCellStyle(stylesMap.get(-1));
        } else if (isAllData) {
            if(errorLog != null){
                AtomicBoolean flag = hasEntry(currRowNum, errorLog);
                if(flag.get()){
                    return currRowNum;
                }
            }
            SXSSFRow row = getRow(sheet, currRowNum);
            SXSSFCell cell = getCell(row);
            cell.setCellValue(ResManager.loadKDString("成功","ExcelImportFailedSheetHandler_2","opmc-epa-business",new Object[0]));
            cell.setCellStyle(stylesMap.get(-2));
        }else{
            // In the error workbook such a covered row is still copied, at the next cursor row, so
            // the range stays together; any other error-free row returns -1 and is dropped.
            if(errorLog != null){
                AtomicBoolean flag = hasEntry(currRowNum, errorLog);
                if(flag.get()) {
                    return ++curErrorLineNum;
                }
            }
            return -1;
        }
        return currRowNum;
    }
    /**
     * Scans every log and reports true when currRowNum+1 lies within startIndex..endIndex
     * inclusive; for example, a log spanning 7 to 9 covers parsed rows 6, 7 and 8. The
     * AtomicBoolean serves as a flag the lambda is allowed to set.
     */
    private AtomicBoolean hasEntry(int currRowNum,ConcurrentHashMap<Integer, ImportRowErrorLog> errorLog) {
        AtomicBoolean flag = new AtomicBoolean(false);
        final int finalCurrRowNum = currRowNum+1;
        errorLog.values().forEach(log ->{
            if(log.getStartIndex() <= finalCurrRowNum && log.getEndIndex() >= finalCurrRowNum) {
                flag.set(true);
            }
        });
        return flag;
    }

    @Override
    public void endDocument() throws SAXException{
        super.endDocument();
        // Rewrites the dimension ref of the sheet just finished, if it exists in the error
        // workbook; the column count gains one when the result column was inserted ahead of the
        // data.
        XSSFSheet sheet = sxssfWorkbookOfErr.getXSSFWorkbook().getSheet(getCurrentSheetName());
        if(sheet != null) {
            // With getColCount() of 10 and hasErrorRow false, 11 is converted to column letters.
            // The error workbook stays at 10 when this sheet needed no result column. The row part
            // is getRowCount() for both workbooks.
            String ref = CommonUtil.tranDecimalToBase26(hasErrorRow ? getColCount() : getColCount()+1);
            String refOfErr = CommonUtil.tranDecimalToBase26(hasErrorRow || !currentSheetNeedErrorColum ? getColCount() : getColCount()+1);
            if (!isOnlyErrorReport) {
                CTWorksheet ctSheet = sxssfWorkbook.getXSSFWorkbook().getSheet(getCurrentSheetName()).getCTWorksheet();
                ctSheet.getDimension().setRef("A1:".concat(ref).concat(String.valueOf(getRowCount())));
            }
            CTWorksheet ctSheet2 = sxssfWorkbookOfErr.getXSSFWorkbook().getSheet(getCurrentSheetName()).getCTWorksheet();
            ctSheet2.getDimension().setRef("A1:".concat(refOfErr).concat(String.valueOf(getRowCount())));
        }
        // Output happens only once the final sheet in getAllSheetNames() is done, so every sheet
        // is in the workbooks before they are written.
        String lastsheet = getAllSheetNames().get(getAllSheetNames().size()-1);
        if (getCurrentSheetName().equals(lastsheet)) {
            if(!isOnlyErrorReport){
                ignoreSheet(sxssfWorkbook);
            }
            ignoreSheet(sxssfWorkbookOfErr);

            //文件上传后，返回文件地址，保存到import_context对象中
            try {
                // Each generateFileUrl call disposes and closes its workbook, so each file is
                // written once.
                if(!isOnlyErrorReport) {
                    generateFileUrl(sxssfWorkbook, true);
                }
                generateFileUrl(sxssfWorkbookOfErr, false);
                writeUrlCache();
            } catch (IOException ioException) {
                // On an IOException the failure is only logged, writeUrlCache is skipped, and the
                // error workbook's temporary data is released.
                LOGGER.error("ExcelImportFailedSheetHandler_endDocument() ioException:{}", ioException.getMessage());
                sxssfWorkbookOfErr.dispose();
            }
        }
    }
    /**
     * 生成下载的文件地址
     * @param workbook sxssfWorkbook
     * @param isAllData 是否为全部数据文件
     * @throws IOException
     */
    private void generateFileUrl(SXSSFWorkbook workbook, boolean isAllData) throws IOException {
        IndImportStart importStart = importWorker.getImportStart();
        ImportContext importContext = importStart.getImportContext();
        // The workbook is written to a local temp file and then streamed from that file to the
        // attachment file service.
        File temp = File.createTempFile(UUID.randomUUID().toString(), "xlsx");
        // Both streams open together, but the input stream is read only after write has finished,
        // and both close before the finally block deletes the file.
        try (
                OutputStream fos = new FileOutputStream(temp);
                FileInputStream fis = new FileInputStream(temp)
        ) {
            workbook.write(fos);

            String firstFileName = ResManager.loadKDString("引入失败_","ExcelImportFailedSheetHandler_3","opmc-epa-business",new Object[0]);
            // The name prefix switches to the success wording only when every bill in the import
            // was saved.
            if(importStart.getImportContext().getSuccessedBillCount().intValue() == importStart.getImportContext().getTotalBillCount()) {
                firstFileName = ResManager.loadKDString("引入成功_","ExcelImportFailedSheetHandler_4","opmc-epa-business",new Object[0]);
            }
            LocalDate now = LocalDate.now();
            // The name is the prefix, the source file name up to its first dot, an underscore, the
            // month and day as MMdd, and ".xlsx". For example, "plan.v2.xlsx" on 7 March gives the
            // prefix plus "plan_0307.xlsx", before SpecCharPattern strips matching characters.
            String fileName = firstFileName.concat(importContext.getFileName().split("\\.")[0]).concat("_").concat(String.format("%02d%02d",now.getMonthValue(),now.getDayOfMonth())).concat(".xlsx");
            fileName = IndConstant.SpecCharPattern.matcher(fileName).replaceAll("");
            RequestContext rc = RequestContext.getOrCreate();
            // A random UUID appended to the main form id keeps the storage path unique across runs
            // that use the same file name.
            String path = FileNameUtils.getExportFileName(rc.getTenantId(), rc.getAccountId(), importContext.getAppId(), importContext.getMainFormId() + UUID.randomUUID().toString(), fileName);
            String uploadUrl = FileServiceFactory.getAttachmentFileService().upload(new FileItem(fileName, path, fis));

            // The returned URL goes into the import context, where writeUrlCache reads it
            // afterwards.
            if(isAllData){
                importContext.setErrorFileForAllData(uploadUrl);
            }else{
                importContext.setErrorFileForErrorData(uploadUrl);
            }
        }finally {
            // Disposal releases the streaming workbook's temporary row data; a failure to delete
            // the local temp file is logged and not rethrown.
            workbook.dispose();
            workbook.close();
            try {
                ImportFileUtil.deleteLocalTempFile(temp.getPath());
            } catch (Throwable throwable) {
                LOGGER.error(throwable);
            }
        }
    }
    /**
     * Publishes both URLs to the "epa" app cache under the task's IMPORT "urls" path, built from
     * its task id. In error-only mode, the all-data URL is not set anywhere in this class.
     */
    private void writeUrlCache(){
        IndImportStart importStart = importWorker.getImportStart();
        IHRAppCache cache = HRAppCache.get("epa");
        Map<String,String> customData = Maps.newHashMapWithExpectedSize(2);
        customData.put("errorFileForAllData",importStart.getImportContext().getErrorFileForAllData());
        customData.put("errorFileForErrorData",importStart.getImportContext().getErrorFileForErrorData());
        cache.put(MethodUtil.getTaskCachePath(String.valueOf(importStart.getImportContext().getTaskPkId()), ImportCacheKeyType.IMPORT, "urls"),customData);
    }

    @Override
    public void handleDataValidation(Set<CellValidation> cellValidations){
        // Data validations are copied onto the matching sheets of each workbook being built.
        if(!isOnlyErrorReport) {
            handleValidations(cellValidations, sheetsMap);
        }
        handleValidations(cellValidations, sheetsOfErrMap);
    }

    @Override
    public void handleSheetComments(Map<String, CommentsTable> comments){
        if(!isOnlyErrorReport) {
            // Comments are placed relative to the stored field-name rows, at row 5 on the first
            // sheet and row 4 otherwise; the passed comments map is then emptied.
            handleSheetComments(sxssfWorkbook,nameRowsMap, isFirstSheet ? 5 : 4);
        }
        handleSheetComments(sxssfWorkbookOfErr,nameRowsOfErrMap, isFirstSheet ? 5 : 4);
        if (comments != null){
            comments.clear();
        }
    }

    /**
     * 需要生成引入结果列时，列索引后移一位
     * @param index 原列索引
     * @return 处理后的列索引
     */
    @Override
    protected int countIndex(int index){
        // With a result column and hasErrorRow false, source column 0 is written to column 1, and
        // column 3 to column 4.
        if(!hasErrorRow && currentSheetNeedErrorColum){
            return ++index;
        }
        return index;
    }

}
