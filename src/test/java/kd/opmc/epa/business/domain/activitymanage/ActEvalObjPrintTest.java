/*
 * Checks the PDF print of activity evaluation objects on examples/print-sheets.json.
 * buildIndicatorPrintPdf draws a landscape A4 page for each object found and returns the file URL
 * of the stored document, and queryIndicatorAreas yields the indicator rows each page table is
 * drawn from. Page text is read back with iText and flattened with | for each line break, so one
 * assertion can match several lines in order.
 */
package kd.opmc.epa.business.domain.activitymanage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import kd.opmc.epa.business.domain.activitymanage.entity.IndicatorPrintAreaBO;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.service.ActEvalObjPrintDomainService;
import kd.opmc.epa.business.domain.activitymanage.service.ActEvalObjPrintPaintDomainService;

/** ActEvalObjPrintPaintDomainService.buildIndicatorPrintPdf on examples/print-sheets.json. */
class ActEvalObjPrintTest {

    @BeforeEach
    void seed() throws Exception {
        Host.seed("examples/print-sheets.json");
        Host.user(1L);
    }

    @Test
    void onePagePerObjectInTheUploadedPdf() throws Exception {
        String url = ActEvalObjPrintPaintDomainService.getInstance().buildIndicatorPrintPdf(new Object[] {201L, 202L, 203L});

        assertTrue(url.startsWith("file://") && url.contains("/epa/epa_activity/100/attachments/"), url);
        PdfReader pdf = new PdfReader(url.substring("file://".length(), url.indexOf("&kd_cs_ticket=")));
        assertEquals(3, pdf.getNumberOfPages());
        Rectangle a4 = pdf.getPageSizeWithRotation(1);
        // A width of 842 and a height of 595 points, each within 1, is A4 in landscape as read
        // with the page rotation applied.
        assertEquals(842f, a4.getWidth(), 1f);
        assertEquals(595f, a4.getHeight(), 1f);
        String first = text(pdf, 1);
        // the font has no CJK glyphs: "2026Y考核表" shows as 2026Y
        assertTrue(first.startsWith("2026Y"), first);
        assertTrue(first.contains("Name Li Lei No. P-060 Company Acme Ltd Position Engineer"), first);
        // The type values are CJK captions the font cannot draw, so a row such as Sales revenue 60
        // keeps only the space before its type.
        assertTrue(first.contains("Goals|Indicator Weight Type|Sales revenue 60 |Team work 40 |Bonus|Item Score|Patent filed 2.5"), first);
        assertFalse(first.contains("Photo") || first.contains("Department"), "head picture and hidden fields stay out");
        String second = text(pdf, 2);
        // An empty field prints as -, as with Position here and Entry date on page 3.
        assertTrue(second.contains("Position -|Entry date 2021-03-01"), second);
        assertTrue(second.contains("Code quality 100 |Bonus|Item Score"), second);
        String third = text(pdf, 3);
        assertTrue(third.contains("Name Wang Fang") && third.contains("Entry date -"), third);
        assertFalse(third.contains("Goals") || third.contains("Bonus"), "no indicator tables without areas");

        // no object among the ids: nothing is drawn, iText refuses to close a document without pages, and no url is given
        assertNull(ActEvalObjPrintPaintDomainService.getInstance().buildIndicatorPrintPdf(new Object[] {999L}));
    }

    @Test
    void anObjectWhoseAreaConfigTheFirstLacksStillGetsItsPage() throws Exception {
        // configs come from the first object (201: Goals, Bonus); 204's Targets area is not among them
        String url = ActEvalObjPrintPaintDomainService.getInstance().buildIndicatorPrintPdf(new Object[] {201L, 204L});

        PdfReader pdf = new PdfReader(url.substring("file://".length(), url.indexOf("&kd_cs_ticket=")));
        assertEquals(2, pdf.getNumberOfPages());
        // Only the head of page 2 is checked, so whatever is drawn there for the unconfigured area
        // is left open.
        assertTrue(text(pdf, 1).contains("Goals|Indicator Weight Type|Sales revenue 60 |Team work 40 |Bonus"), text(pdf, 1));
        assertTrue(text(pdf, 2).contains("Name Wang Fang"), text(pdf, 2));
    }

    @Test
    void indicatorValuesFollowTheAreaConfig() {
        // The result is keyed by object id, and each list holds one BO per area, with the Goals
        // area before Bonus for 201 and 202.
        Map<Long, List<IndicatorPrintAreaBO>> areas = ActEvalObjPrintDomainService.getInstance().queryIndicatorAreas(
                ActivityEvaluationObjectEntityService.getInstance().queryAreaByPkValues(new Object[] {201L, 202L}));

        List<IndicatorPrintAreaBO> first = areas.get(201L);
        // The column count of 3 matches the three values in each row: name, weight and type
        // caption.
        assertEquals(3, first.get(0).getAreaColumn(), "indicatorlist is left out");
        // evaltype shows its caption from schema.json, decimals lose their trailing zeros
        assertEquals(List.of(List.of("Sales revenue", "60", "定量"), List.of("Team work", "40", "定性")),
                first.get(0).getIndicatorValue());
        // The Bonus area has two columns, item and score, and 2.5 keeps its one fractional digit.
        assertEquals(List.of(List.of("Patent filed", "2.5")), first.get(1).getIndicatorValue());
        assertEquals("Bonus", areas.get(202L).get(1).getAreaName());
        assertNull(areas.get(202L).get(1).getIndicatorValue(), "an area without instances has no rows");
        // field rows stored as Kind, Share pct, Goal, Score, Target; configured (seq) as below
        assertEquals(List.of(List.of("Customer visits", "定量", "40 a month", "30", "90")), ActEvalObjPrintDomainService.getInstance()
                .queryIndicatorAreas(ActivityEvaluationObjectEntityService.getInstance().queryAreaByPkValues(new Object[] {204L}))
                .get(204L).get(0).getIndicatorValue());
    }

    /**
     * Takes the text of one page, counted from 1, and turns each newline into |.
     */
    private static String text(PdfReader pdf, int page) throws Exception {
        return new PdfTextExtractor(pdf).getTextFromPage(page).replace('\n', '|');
    }
}
