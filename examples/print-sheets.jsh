// Print the assessment sheets of evaluation objects to one PDF, as the UI does, and read the PDF back.
import host.*;
import com.lowagie.text.pdf.*;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import kd.opmc.epa.business.domain.activitymanage.service.ActEvalObjPrintPaintDomainService;

Host.seed("examples/print-sheets.json");
Host.user(1L);
String url = ActEvalObjPrintPaintDomainService.getInstance().buildIndicatorPrintPdf(new Object[] {201L, 202L, 203L});
System.out.println("preview url " + url);
PdfReader pdf = new PdfReader(url.substring("file://".length(), url.indexOf("&kd_cs_ticket=")));
for (int p = 1; p <= pdf.getNumberOfPages(); p++) {
    System.out.println("page " + p + " " + pdf.getPageSizeWithRotation(p) + ": "
        + new PdfTextExtractor(pdf).getTextFromPage(p).replace('\n', '|'));
}
// the mistake its code checks for: no evaluation object among the ids
try {
    System.out.println("unknown object: " + ActEvalObjPrintPaintDomainService.getInstance().buildIndicatorPrintPdf(new Object[] {999L}));
} catch (Exception e) {
    System.out.println("unknown object: " + e);
}
// the columns in the order of their configured seq, whatever the stored order of the field rows (Goal, Kind, Target, Share pct, Score)
String targets = ActEvalObjPrintPaintDomainService.getInstance().buildIndicatorPrintPdf(new Object[] {204L});
String page = new PdfTextExtractor(new PdfReader(targets.substring("file://".length(), targets.indexOf("&kd_cs_ticket=")))).getTextFromPage(1);
System.out.println("Targets columns|row: " + page.substring(page.indexOf("Targets\n") + 8).replace('\n', '|'));
/exit
