/*
 * Tests the Excel import of indicators on examples/indicator-import.json. genTemplate builds a
 * workbook for the area configs, the helpers fill and store it, templateValidate checks its
 * columns and counts rows, and submitNewTask runs the import as a task. That task's hies_taskinfo
 * row gives success and failure counts and an error workbook. The tests poll that row and the epa
 * app cache for the outcome, and one stops a running import through TaskService. The last test
 * calls indicatorImportSave directly.
 */
package kd.opmc.epa.business.domain.indicator.imp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileService;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.opmc.epa.business.domain.indicator.imp.entity.Result;
import kd.opmc.epa.business.domain.indicator.service.IndicatorImportDomainService;

/** The Excel import of indicators, and indicatorImportSave, on examples/indicator-import.json. */
class IndicatorImportTest {

    /**
     * GROUP configures one area for an import into an indicator group; OBJECT configures two areas
     * of one evaluation object, so its template has two area sheets.
     */
    private static final List<Map<String, Object>> GROUP = List.of(map("confid", 120L, "entityName", "epa_genareaindicator", "numaccuracy", 2));
    private static final List<Map<String, Object>> OBJECT = List.of(map("confid", 121L, "entityName", "epa_genareaind_assign", "numaccuracy", 2),
            map("confid", 122L, "entityName", "epa_addsubareaind", "numaccuracy", 2));

    @BeforeEach
    void seed() throws Exception {
        Host.seed("examples/indicator-import.json");
        Host.user(1L);
    }

    /**
     * Builds a mutable map from alternating keys and values; an odd count throws on the last key,
     * and a repeated key keeps its later value.
     */
    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    private static Path local(String url) {
        return url.startsWith("file://") ? Paths.get(url.substring(7)) : FileService.localFile(url);
    }

    /** Fills the area sheets of a new template from row 7 on and puts it on the file server. */
    private static String upload(List<Map<String, Object>> conf, String name, Object[][]... sheets) throws Exception {
        // Starting from a fresh genTemplate workbook keeps the header rows in line with the
        // config, and data rows are written from index 6, the seventh row.
        try (XSSFWorkbook wb = new XSSFWorkbook(Files.newInputStream(local((String) IndicatorImportService.genTemplate(conf).getData())))) {
            for (int s = 0; s < sheets.length; s++) {
                for (int r = 0; r < sheets[s].length; r++) {
                    // Area s goes to sheet 2*s because each area sheet is followed by its hidden
                    // drop-down sheet; for example, the second area fills sheet 2.
                    Row row = wb.getSheetAt(2 * s).createRow(6 + r);
                    for (int c = 0; c < sheets[s][r].length; c++) {
                        // A null leaves the cell uncreated, so it reads as blank; every other
                        // value is written as text, numbers included.
                        if (sheets[s][r][c] != null) {
                            row.createCell(c).setCellValue(sheets[s][r][c].toString());
                        }
                    }
                }
            }
            // The folder is created first, since newOutputStream does not create missing
            // directories.
            Files.createDirectories(local("/import/" + name).getParent());
            try (OutputStream out = Files.newOutputStream(local("/import/" + name))) {
                wb.write(out);
            }
        }
        return "/import/" + name;
    }

    /** Checks the workbook, submits it as the UI does, and waits until the task and its report are done. */
    @SuppressWarnings("unchecked")
    private static DynamicObject submit(List<Map<String, Object>> conf, String file, Map<String, Object> areas, boolean stop, Object... target)
            throws Exception {
        // The validation data seeds the parameters, so the sheet map and row count it reports go
        // into the task.
        Map<String, Object> params = new HashMap<>((Map<String, Object>) IndicatorImportService.templateValidate(file, conf).getData());
        // The other parameters follow what the import page sends; fileName is the path after its
        // eight-character /import/ prefix.
        params.putAll(map("formId", "epa_actevalobj", "appId", "epa", "routeAppId", "epa", "oprtype", "import", "fileuploadid", file, "fileName", file.substring(8),
                "userStartTime", System.currentTimeMillis(), "fileSize", Files.size(local(file)), "requestContext", RequestContext.get(),
                "serialModel", "concurrent", "sourceIp", "127.0.0.1", "areaConfigMap", areas, "scorecalcway", "1", "numaccuracy", 2,
                "maxscore", new BigDecimal(100), "minscore", BigDecimal.ZERO));
        // Target entries, such as the object or group id, come last and override any key of the
        // same name.
        params.putAll(map(target));
        Object taskId = IndicatorImportService.submitNewTask(params).getData();
        // When stopping, the loop waits up to 2000 times 5 ms for the cache to show the task as
        // run, so the stop hits a running import; without stop, its body never runs.
        for (int i = 0; stop && i < 2000 && !"run".equals(HRAppCache.get("epa").get("epa_import_task_" + taskId + "_status", String.class)); i++) {
            Thread.sleep(5);
        }
        if (stop) {
            assertTrue(TaskService.terminatorTask(String.valueOf(taskId), "import"));
        }
        for (int i = 0; i < 300; i++) {
            DynamicObject task = Host.rows("hies_taskinfo", new QFilter("id", "=", taskId)).get(0);
            // A task out of the run state is returned at once when stopping; otherwise it must
            // also have no failures or already carry the error file URL, so the report exists
            // before a test reads it.
            if (!"run".equals(task.getString("status")) && (stop || task.getLong("failamount") == 0 || task.get("errdatafileurl") != null)) {
                return task;
            }
            Thread.sleep(100);
        }
        // After 300 polls of 100 ms, about 30 seconds, the test fails instead of waiting on.
        throw new IllegalStateException("import did not end");
    }

    /**
     * Describes one target area by entity, config id, area instance and registration id, with
     * epa_normalconf as the config entity.
     */
    private static Map<String, Object> area(String entity, long conf, long instance, long reg) {
        return map("entityName", entity, "confid", conf, "confEntity", "epa_normalconf", "areainstance", instance, "areaRegId", reg);
    }

    private static List<String> names(String entity) {
        return Host.rows(entity).stream().map(row -> row.getString("indctrname")).collect(Collectors.toList());
    }

    @Test
    void templateHasASheetPerAreaWithItsFieldsAndAHiddenDropDownSheet() throws Exception {
        Result result = IndicatorImportService.genTemplate(OBJECT);
        try (XSSFWorkbook wb = new XSSFWorkbook(Files.newInputStream(local((String) result.getData())))) {
            // Two areas give four sheets, each visible area sheet followed by a hidden one whose
            // name ends in DDM.
            assertEquals(4, wb.getNumberOfSheets());
            assertEquals(List.of("业绩指标", "加减分"), List.of(wb.getSheetName(0), wb.getSheetName(2)));
            assertTrue(wb.isSheetHidden(1) && wb.isSheetHidden(3) && wb.getSheetName(1).endsWith("DDM"));
            List<String> fields = new ArrayList<>();
            // Index 4, the fifth row, holds the field keys of the area in column order.
            wb.getSheetAt(0).getRow(4).forEach(cell -> fields.add(cell.getStringCellValue()));
            assertEquals(List.of("indctrname", "indctrscore", "evaltype", "qualitytarget", "minevalscore", "maxevalscore", "iseditable"), fields);
        }
        // An unknown config id gives an unsuccessful Result with code 999 instead of an exception.
        Result missing = IndicatorImportService.genTemplate(List.of(map("confid", 999L, "entityName", "epa_genareaindicator", "numaccuracy", 2)));
        assertEquals("999", missing.getCode());
        assertFalse(missing.isSuccess());
        Map<String, Object> param = map("confid", 121L, "confEntity", "epa_normalconf");
        // genAreaCusName writes the area's custom name into the given map under areacustname.
        IndicatorImportService.genAreaCusName(param);
        assertEquals("业绩指标", param.get("areacustname"));
    }

    @Test
    void checkGivesTheSheetsOrTheMissingColumn() throws Exception {
        String file = upload(GROUP, "group.xlsx", new Object[][] {{"销售额", "60", "0.6", "定量"}, {"客户满意度", "40", "0.4", "定性"}});
        Result ok = IndicatorImportService.templateValidate(file, GROUP);
        assertTrue(ok.isSuccess());
        // sheetEntityMap is a JSON string mapping the sheet name KPI to the area entity.
        assertEquals("{\"KPI\":\"epa_genareaindicator\"}", ((Map<?, ?>) ok.getData()).get("sheetEntityMap"));
        try (XSSFWorkbook wb = new XSSFWorkbook(Files.newInputStream(local(file)))) {
            Sheet sheet = wb.getSheetAt(0);
            // Removing only the score header cell leaves the other headers in place, so validation
            // names indctrscore as the missing column.
            sheet.getRow(4).removeCell(sheet.getRow(4).getCell(1));
            try (OutputStream out = Files.newOutputStream(local("/import/noscore.xlsx"))) {
                wb.write(out);
            }
        }
        Result noScore = IndicatorImportService.templateValidate("/import/noscore.xlsx", GROUP);
        assertEquals("999", noScore.getCode());
        assertTrue(noScore.getMsg().contains("indctrscore"), noScore.getMsg());
    }

    @Test
    void checkCountsTheRowsOfEverySheetWithoutItsHeader() throws Exception {
        String file = upload(OBJECT, "object.xlsx", new Object[][] {{"销售额", "40", "定量"}, {"客户满意度", "30", "定性"}}, new Object[][] {{"表扬", "5"}});
        Map<?, ?> data = (Map<?, ?>) IndicatorImportService.templateValidate(file, OBJECT).getData();
        assertEquals(5, data.get("totalrow"), data.toString());
    }

    @Test
    void groupImportSavesTheRowsAndFinishes() throws Exception {
        String file = upload(GROUP, "group.xlsx", new Object[][] {{"销售额", "60", "0.6", "定量", "是"}, {"客户满意度", "40", "0.4", "定性", "否"}});
        // Both rows go to area instance 130 of indicator group 500, since formId, isgroup and
        // indicatorgroupid mark this as a group import.
        DynamicObject task = submit(GROUP, file, map("KPI", area("epa_genareaindicator", 120, 130, 2)), false,
                "formId", "epa_indicatorgroup", "isgroup", true, "indicatorgroupid", 500L);
        assertEquals("finished", HRAppCache.get("epa").get("epa_import_task_" + task.get("id") + "_status", String.class));
        assertEquals(2L, task.getLong("sucamount"));
        List<DynamicObject> rows = Host.rows("epa_genareaindicator");
        assertEquals(List.of("销售额", "客户满意度"), names("epa_genareaindicator"));
        assertEquals(List.of(130L, 130L), rows.stream().map(row -> row.getLong("instanceid")).collect(Collectors.toList()));
        // The type text of the first row is stored as code 20, and the allow-edit texts as
        // booleans.
        assertEquals("20", rows.get(0).getString("evaltype"));
        assertEquals(List.of(true, false), rows.stream().map(row -> row.get("iseditable")).collect(Collectors.toList()));
    }

    @Test
    void badRowsAreReportedAndTheOthersSaved() throws Exception {
        // Eleven rows in all, nine on the first sheet and two on the second; each refused row on
        // the first sheet gives one message, in row order.
        String file = upload(OBJECT, "object.xlsx", new Object[][] {
            {"销售额", "40", "定量", "100", "-5", "10"}, {"客户满意度", "30", "定性", null, "0", "5"},
            {null, "1", "定性", null, "0", "5"}, {"出勤率", "1", "定性", null, "0", "5"}, {"回款率", "1", "定量", "abc", "0", "5"},
            {"成本", "1", "定性", null, "8", "5"}, {"销售额", "1", "定性", null, "0", "5"}, {"培训", "1", "定性", null, "0", "5", "也许"},
            {"利润", "30", "定性", null, "0", "5"}}, new Object[][] {{"表扬", "5"}, {"投诉", "-5"}});
        DynamicObject task = submit(OBJECT, file, map("业绩指标", area("epa_genareaind_assign", 121, 140, 2),
                "加减分", area("epa_addsubareaind", 122, 150, 3)), false, "actevalObjid", 300L);
        // The saved rows are 销售额 and 客户满意度 from the first sheet plus both bonus rows; 出勤率 was
        // already in the area, which is why it is listed first and its new row is refused.
        assertEquals(List.of(4L, 7L), List.of(task.getLong("sucamount"), task.getLong("failamount")));
        assertEquals(List.of("出勤率", "销售额", "客户满意度"), names("epa_genareaind_assign"));
        assertEquals(List.of("表扬", "投诉"), names("epa_addsubareaind"));
        assertEquals("80/100", Host.rows("epa_actevalobj").get(0).getString("assscore"));
        List<String> messages = new ArrayList<>();
        try (XSSFWorkbook wb = new XSSFWorkbook(Files.newInputStream(local(task.getString("errdatafileurl"))))) {
            // Report rows start at index 6, as in the upload, with the message in the first cell.
            for (int r = 6; r <= wb.getSheetAt(0).getLastRowNum(); r++) {
                messages.add(wb.getSheetAt(0).getRow(r).getCell(0).getStringCellValue().trim());
            }
        }
        // The duplicate points to row 7, the first data row at index 6, and 利润 is refused only
        // because its 30 takes the area past 100.
        assertEquals(List.of("第B列的必录字段“*指标名称”无数据，请维护数据后上传。", "区域已有“出勤率”相同的指标，不能添加", "目标值只能输入数字",
                "调整分上限需＞调整分下限", "与第7行数据重复，请检查。", "第H列的字段“允许修改”维护的数据“也许”格式有误，请维护正确的格式。",
                "指标分值之和已超过区域分值100"), messages);
    }

    @Test
    void aRowOpeningTheNextSheetLikeTheLastRowBeforeItIsImported() throws Exception {
        // The last row of the first sheet repeats the first row of the bonus sheet; of the four
        // rows one fails, and the bonus area ends with a single 表扬.
        String file = upload(OBJECT, "object.xlsx", new Object[][] {{"销售额", "40", "定量", "100", "-5", "10"}, {"表扬", "5", null, null, "0", "5"}},
                new Object[][] {{"表扬", "5"}, {"投诉", "-5"}});
        DynamicObject task = submit(OBJECT, file, map("业绩指标", area("epa_genareaind_assign", 121, 140, 2),
                "加减分", area("epa_addsubareaind", 122, 150, 3)), false, "actevalObjid", 300L);
        assertEquals(List.of(3L, 1L), List.of(task.getLong("sucamount"), task.getLong("failamount")));
        assertEquals(List.of("表扬", "投诉"), names("epa_addsubareaind"));
    }

    @Test
    void stopEndsARunningImport() throws Exception {
        Object[][] rows = new Object[3000][];
        // 3000 rows keep the task running long enough for the stop to reach it.
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new Object[] {"指标" + i, "0.01", null, "定性"};
        }
        String file = upload(GROUP, "big.xlsx", rows);
        DynamicObject task = submit(GROUP, file, map("KPI", area("epa_genareaindicator", 120, 130, 2)), true, "isgroup", true);
        // The stopped task ends in the stop state with fewer than all rows saved, and its cached
        // result records that the user ended it.
        assertEquals("stop", task.getString("status"));
        assertTrue(task.getLong("sucamount") < 3000);
        assertEquals(Boolean.TRUE, HRAppCache.get("epa").get("epa_import_task_" + task.get("id") + "_result", Map.class).get("userHasTerminator"));
        // An unknown task id cannot be terminated.
        assertFalse(TaskService.terminatorTask("42", "import"));
    }

    @Test
    void directSaveAddsTheIndicatorsOrSavesNothing() {
        IndicatorImportDomainService service = IndicatorImportDomainService.getInstance();
        // Values arrive as strings, as from the page, and evaltype already holds the stored code.
        Map<String, Object> gen = map("areainsid", 140L, "entryentity", List.of(
                map("indctrname", "销售额", "indctrscore", "40", "evaltype", "20", "minevalscore", "-5", "maxevalscore", "10"),
                map("indctrname", "客户满意度", "indctrscore", "30", "evaltype", "10", "minevalscore", "0", "maxevalscore", "5")));
        Map<String, Object> result = service.indicatorImportSave(List.of(map("evalobjid", 300L, "areaentry", List.of(gen))), true);
        assertEquals(true, result.get("success"), result.toString());
        List<String> saved = Host.rows("epa_objgenareains").get(0).getDynamicObjectCollection("entryentity").stream()
                .map(entry -> entry.getString("indctrname") + "/" + entry.getString("evaltype")).collect(Collectors.toList());
        // The existing 出勤率 entry, which has no type, stays first, and the new rows follow in
        // order.
        assertEquals(List.of("出勤率/null", "销售额/20", "客户满意度/10"), saved);
        assertEquals("80/100", Host.rows("epa_actevalobj").get(0).getString("assscore"));

        // An empty list gives errorCode failed.
        assertEquals("failed", service.indicatorImportSave(List.of(), true).get("errorCode"));
        Map<String, Object> twice = map("areainsid", 150L, "entryentity", List.of(map("indctrname", "投诉"), map("indctrname", "投诉")));
        // Two rows with the same name make the area fail, and instance 150 keeps an empty entry
        // list.
        assertEquals(false, service.indicatorImportSave(List.of(map("evalobjid", 300L, "areaentry", List.of(twice))), true).get("success"));
        assertTrue(Host.rows("epa_objaddsubareains").get(0).getDynamicObjectCollection("entryentity").isEmpty());
        // Here the upper limit -3 lies above the lower limit -5, so the refusal comes from its
        // sign alone.
        Map<String, Object> limits = map("areainsid", 150L, "entryentity", List.of(map("indctrname", "投诉", "subscoremin", "-5", "addscoremax", "-3")));
        assertEquals(false, service.indicatorImportSave(List.of(map("evalobjid", 300L, "areaentry", List.of(limits))), true).get("success"),
                "an upper limit below 0 is refused also when a lower limit is given");
    }
}
