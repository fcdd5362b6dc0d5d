/*
 * Builds a landscape PDF of assessment forms for a set of evaluation object ids, uploads it and
 * returns a preview URL. buildIndicatorPrintPdf opens an iText document bound to a
 * PrintFileOutputStream and hands it to paintPdf. paintPdf loads the objects and their data and
 * draws one page block per object. The upload then runs on the same stream. paintPdf also sets the
 * upload directory on the shared PrintContext, so it must run before the upload. Each page block
 * is a title, a base-info table, the indicator area tables and a signature line, all drawn with
 * shared cell helpers.
 */
package kd.opmc.epa.business.domain.activitymanage.service;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.ExceptionConverter;
import com.lowagie.text.Font;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.activitymanage.entity.IndicatorPrintAreaBO;
import kd.opmc.epa.business.domain.activitymanage.entity.IndicatorPrintAreaConfBO;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.print.PrintContext;
import kd.opmc.epa.business.print.PrintFileOutputStream;
import kd.opmc.epa.business.print.font.PrintFontUtil;

public class ActEvalObjPrintPaintDomainService {

    private static final Log LOG = LogFactory.getLog(ActEvalObjPrintPaintDomainService.class);

    private static final ActivityEvaluationObjectEntityService EVALUATION_OBJECT_ENTITY_SERVICE = ActivityEvaluationObjectEntityService.getInstance();

    private static final ActEvalObjPrintDomainService ACT_EVAL_OBJ_PRINT_DOMAIN_SERVICE = ActEvalObjPrintDomainService.getInstance();

    public static ActEvalObjPrintPaintDomainService getInstance() {
        return ServiceFactory.getService(ActEvalObjPrintPaintDomainService.class);
    }


    /**
     * Returns the preview URL of the uploaded PDF. It returns null when closing throws
     * ExceptionConverter or when the upload fails. A DocumentException is only logged, so the
     * upload is still attempted with whatever the stream holds.
     */
    public String buildIndicatorPrintPdf(Object[] objIds) {

        PrintContext context = new PrintContext();
        PrintFileOutputStream printOutputStream = new PrintFileOutputStream(context);

        Document document = createPrintDocument();
        PdfWriter writer = null;
        try {
            // 初始化文档
            writer = PdfWriter.getInstance(document, printOutputStream);

            // The document must be open before paintPdf adds any content to it.
            document.open();

            paintPdf(document, objIds, context);

            // 导出PDF文档
            document.close();
            // The document is closed before the writer so the last page is written into
            // printOutputStream, and the upload below runs only after both are closed.
            writer.close();

        } catch (DocumentException e) {
            LOG.error("print pdf file upload fail：", e);
        } catch (ExceptionConverter e) {
            LOG.error("print pdf file close fail：", e);
            return null;
        }

        String path = null;
        // 上传PDF文件并获取预览地址
        try {
            String fileName = ResManager.loadKDString("考核表.pdf", "ActEvalObjPrintPaintDomainService_0", "opmc-epa-business");
            // The localized name becomes the uploaded file's name, and the target directory comes
            // from the PrintContext filled in by paintPdf.
            path = printOutputStream.uploadFileAndGetPreviewUrl(fileName);
            printOutputStream.close();
        } catch (Exception e) {
            LOG.error("print pdf file upload fail! msg{}", e.getMessage());
        }

        return path;
    }


    private Document createPrintDocument() {
        // Landscape A4 is 842 by 595 points. The left and right margins of -50 make the layout
        // width 842 + 50 + 50 = 942 points, wider than the page, with 20 points at top and bottom.
        return new Document(PageSize.A4.rotate(), -50, -50, 20, 20);
    }

    private void setDocumentMetaInfo(Document document) {

        document.addCreationDate();

        // 设置PDF文档标题
        String title = ResManager.loadKDString("考核表.pdf", "ActEvalObjPrintPaintDomainService_0", "opmc-epa-business");
        document.addTitle(title);
    }

    private Paragraph setTitle(String cycleName) {

        String titleSuffix = ResManager.loadKDString("考核表", "ActEvalObjPrintPaintDomainService_1", "opmc-epa-business");

        // 创建标题段落
        Font font = new Font(PrintFontUtil.getSimsunText());
        font.setStyle(Font.BOLD);
        font.setSize(18f);

        // The heading is the cycle name followed directly by the localized suffix, with no
        // separator.
        Paragraph paragraph = new Paragraph(cycleName + titleSuffix, font);
        paragraph.setAlignment(Element.ALIGN_CENTER); // 居中对齐
        paragraph.setSpacingAfter(18f); // 设置段落间距

        return paragraph;
    }

    private void setBaseInfo(Document document, List<Tuple<String, Object>> empBaseInfoList) throws DocumentException {

        String baseInfoName = ResManager.loadKDString("基本信息", "ActEvalObjPrintPaintDomainService_2", "opmc-epa-business");
        // 绘制表头（基本信息）
        paintTableTitle(document, baseInfoName);

        // Eight columns hold four label/value pairs per row. Each tuple's item2 must be non-null
        // because toString() is called on it.
        PdfPTable baseInfoTable = new PdfPTable(8);
        for (Tuple<String, Object> empBaseInfo : empBaseInfoList) {
            baseInfoTable.addCell(createPdfCell(empBaseInfo.item1, false));
            baseInfoTable.addCell(createPdfCell(empBaseInfo.item2.toString(), false));
        }
        // 每条信息占两个单元格，补齐最后一行
        int diffCellNum = (8 - empBaseInfoList.size() * 2 % 8) % 8;
        // Pads the last row. With 5 entries there are 10 cells, 10 % 8 = 2 and (8 - 2) % 8 = 6
        // blanks, giving 16 cells. With 4 entries, (8 - 0) % 8 = 0. Without padding, iText's
        // PdfPTable leaves out an incomplete final row and the last pairs would be lost.
        while (diffCellNum-- > 0) {
            baseInfoTable.addCell(createPdfCell("", false));
        }

        document.add(baseInfoTable);
    }

    /**
     * Header cells use the bold SimSun font from PrintFontUtil and other cells the regular one.
     * Both kinds are centered and boxed.
     */
    private PdfPCell createPdfCell(String text, boolean isHeader) {
        Font simSunText = null;
        if (isHeader) {
            simSunText = PrintFontUtil.getSimsunTextBold();
        } else {
            simSunText = PrintFontUtil.getSimsunText();
        }

        Paragraph paragraph = new Paragraph(text,simSunText);
        paragraph.setAlignment(Element.ALIGN_CENTER);

        PdfPCell cell = new PdfPCell(paragraph);
        cell.setBorder(Rectangle.BOX);
        return cell;
    }

    private void paintTableTitle(Document document, String name) throws DocumentException {
        // A one-column table whose single gray, bold cell spans the table width and serves as the
        // heading bar above the table that follows.
        PdfPTable pdfPTable = new PdfPTable(1);
        PdfPCell tableTitle = createTableTitleCell(name);
        pdfPTable.addCell(tableTitle);
        document.add(pdfPTable);
    }

    private PdfPCell createTableTitleCell(String text) {
        Paragraph paragraph = new Paragraph(text,PrintFontUtil.getSimsunTextBold());
        paragraph.setAlignment(Element.ALIGN_CENTER);
        PdfPCell cell = new PdfPCell(paragraph);
        cell.setBorder(Rectangle.BOX);
        cell.setBackgroundColor(Color.LIGHT_GRAY);
        return cell;
    }

    private void setIndicatorArea(Document document, List<IndicatorPrintAreaBO> indicatorAreaPrintBOS) throws DocumentException {
        // Each area becomes a heading bar plus a table with areaColumn columns. Areas without an
        // indicator configuration are skipped entirely, heading included.
        for (IndicatorPrintAreaBO areaPrintBO : indicatorAreaPrintBOS) {
            if (areaPrintBO.getIndicatorConf() == null) {
                continue;
            }
            paintTableTitle(document, areaPrintBO.getAreaName());
            PdfPTable pdfPTable = new PdfPTable(areaPrintBO.getAreaColumn());
            IndicatorPrintAreaConfBO indicatorConf = areaPrintBO.getIndicatorConf();

            // The header row holds one bold cell per configured indicator, taken from item2 of
            // each name tuple.
            indicatorConf.getIndicatorName().forEach(
                    indConf -> pdfPTable.addCell(createPdfCell(indConf.item2, true))
            );

            List<List<String>> indicatorValue = areaPrintBO.getIndicatorValue();

            if (HRCollUtil.isNotEmpty(indicatorValue)) {
                // Cells fill left to right and wrap every areaColumn cells. Each value list lines
                // up under the headers only when its size equals the column count.
                indicatorValue.forEach(
                        ind -> ind.forEach(
                                indValue -> pdfPTable.addCell(createPdfCell(indValue, false))
                        ));
            } else {
                // With no values, one blank cell per indicator name is added, so the table shows a
                // single empty row under the headers.
                indicatorConf.getIndicatorName().forEach(
                        indConf -> pdfPTable.addCell(createPdfCell(" ", false))
                );
            }

            document.add(pdfPTable);
        }

    }

    private void setIndicatorSignature(Document document) throws DocumentException {

        Paragraph paragraph = new Paragraph();
        Font simSunText = PrintFontUtil.getSimsunTextBold();


        paragraph.setAlignment(Element.ALIGN_RIGHT);
        // The localized text keeps runs of spaces after the signature and date labels as blank
        // space to fill in. The bold chunk is right-aligned, 18 points below the preceding
        // content.
        String signatureContent = ResManager.loadKDString("签字：                 日期：                                ", "ActEvalObjPrintPaintDomainService_3", "opmc-epa-business");
        Chunk signature = new Chunk(signatureContent, simSunText);
        paragraph.add(signature);
        paragraph.setSpacingBefore(18f); // 设置段落间距
        document.add(paragraph);
    }


    private void paintPdf(Document document, Object[] objIds, PrintContext context) throws DocumentException {

        DynamicObject[] evalObjValue = EVALUATION_OBJECT_ENTITY_SERVICE.queryAreaByPkValues(objIds);

        // When no evaluation object is found, the method logs and returns without adding content
        // or setting the upload directory.
        if (evalObjValue.length <= 0) {
            LOG.error("no eval object to paint pdf, selected objIds:{}", Arrays.toString(objIds));
            return;
        }
        // Period and activity are read from the first object only, so every page title and the
        // single upload directory use that object's values.
        String periodName = evalObjValue[0].getString("activity.period");
        String actId = evalObjValue[0].getString("activity.id");
        // 上传目录：epa/epa_activity/{actId}/
        context.setAppFormPkIdStr("epa/epa_activity/"+actId+"/");

        // 设置PDF文档的元数据信息
        setDocumentMetaInfo(document);

        // 查询基本信息
        Map<Long, List<Tuple<String, Object>>> empBaseInfoMap = ACT_EVAL_OBJ_PRINT_DOMAIN_SERVICE.queryBaseInfoByObjIds(evalObjValue);

        // 查询所有指标区域打印数据
        Map<Long, List<IndicatorPrintAreaBO>> indicatorAreaPrintBOS = ACT_EVAL_OBJ_PRINT_DOMAIN_SERVICE.queryIndicatorAreas(evalObjValue);

        // Base info and indicator areas are looked up per object by its id. Any exception in the
        // loop is logged with both maps and ends the loop, leaving the pages already drawn in the
        // document. buildIndicatorPrintPdf then still closes and uploads it.
        try {
            for (DynamicObject evalObj : evalObjValue) {
                Long evalObjId = evalObj.getLong("id");
                // 1. 绘制 Title
                document.add(setTitle(periodName));

                // 2. 绘制基本信息
                setBaseInfo(document, empBaseInfoMap.get(evalObjId));

                // 3. 绘制所有指标区域
                setIndicatorArea(document, indicatorAreaPrintBOS.get(evalObjId));

                // 4. 绘制签字领域
                setIndicatorSignature(document);

                // 开启新的一页
                document.newPage();
            }

        } catch (Exception e) {
            LOG.error("paint pdf fail ! base info area：{}; indicator area:{}, exception:{}",
                    empBaseInfoMap,
                    indicatorAreaPrintBOS,
                    e
            );
        }

    }


}
