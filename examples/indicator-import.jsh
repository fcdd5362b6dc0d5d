// The Excel import of indicators (template, check, import, stop) and the direct save indicatorImportSave.
import host.*;
import java.util.*;
import java.math.BigDecimal;
import java.nio.file.*;
import org.apache.poi.xssf.usermodel.*;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileService;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.opmc.epa.business.domain.indicator.imp.*;
import kd.opmc.epa.business.domain.indicator.imp.entity.Result;
import kd.opmc.epa.business.domain.indicator.service.IndicatorImportDomainService;

Map<String, Object> map(Object... kv) { Map<String, Object> m = new HashMap<>(); for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]); return m; }
Path local(String url) { return url.startsWith("file://") ? Paths.get(url.substring(7)) : FileService.localFile(url); }
// Fills the area sheets of the template (the hidden ...DDM sheets are skipped) from row 7 on; gives the file-server path.
String upload(String template, String name, Object[][]... sheets) throws Exception {
    try (var wb = new XSSFWorkbook(Files.newInputStream(local(template)))) {
        for (int s = 0; s < sheets.length; s++) {
            var sheet = wb.getSheetAt(2 * s);
            for (int r = 0; r < sheets[s].length; r++) {
                var row = sheet.createRow(6 + r);
                for (int c = 0; c < sheets[s][r].length; c++) if (sheets[s][r][c] != null) row.createCell(c).setCellValue(sheets[s][r][c].toString());
            }
        }
        Files.createDirectories(local("/import/" + name).getParent());
        try (var out = Files.newOutputStream(local("/import/" + name))) { wb.write(out); }
    }
    return "/import/" + name;
}
void showSheets(String url, int row) throws Exception {
    try (var wb = new XSSFWorkbook(Files.newInputStream(local(url)))) {
        for (var sheet : wb) {
            StringBuilder line = new StringBuilder("  sheet " + sheet.getSheetName() + (wb.isSheetHidden(wb.getSheetIndex(sheet)) ? " (hidden)" : "") + ":");
            for (int r = row; r <= sheet.getLastRowNum(); r++) if (sheet.getRow(r) != null) { line.append(" |"); sheet.getRow(r).forEach(c -> line.append(" ").append(c.toString().trim())); }
            System.out.println(line);
        }
    }
}
// What the UI passes: the task keys, the check's data, the area configuration and the target.
Map<String, Object> uiParams(Map<String, Object> checked, String file, Map<String, Object> areas, Object... target) throws Exception {
    Map<String, Object> p = new HashMap<>(checked);
    p.putAll(map("formId", "epa_actevalobj", "appId", "epa", "routeAppId", "epa", "oprtype", "import", "OprCategory", "new",
        "entityType", "epa_genareaind_assign", "fileuploadid", file, "userStartTime", System.currentTimeMillis(),
        "fileSize", Files.size(local(file)), "fileName", file.substring(8), "requestContext", kd.bos.context.RequestContext.get(),
        "serialModel", "concurrent", "pageId", "p1", "sourceIp", "127.0.0.1", "areaConfigMap", areas,
        "scorecalcway", "1", "numaccuracy", 2, "maxscore", new BigDecimal(100), "minscore", BigDecimal.ZERO));
    p.putAll(map(target));
    return p;
}
Map<String, Object> area(String entity, long conf, long instance, long reg) { return map("entityName", entity, "confid", conf, "confEntity", "epa_normalconf", "areainstance", instance, "areaRegId", reg); }
// Waits until the task row is closed and, when rows failed, its report is written.
DynamicObject await(Object taskId) throws Exception {
    for (int i = 0; i < 600; i++) {
        DynamicObject task = Host.rows("hies_taskinfo", new kd.bos.orm.query.QFilter("id", "=", taskId)).get(0);
        if (!"run".equals(task.getString("status")) && (task.getLong("failamount") == 0 || task.getString("errdatafileurl") != null || "stop".equals(task.getString("status")))) return task;
        Thread.sleep(100);
    }
    throw new IllegalStateException("import " + taskId + " did not end");
}
String cache(Object taskId, String type) { return String.valueOf(HRAppCache.get("epa").get("epa_import_task_" + taskId + "_" + type, Object.class)); }
void rows(String entity) { Host.rows(entity).forEach(r -> System.out.println("  " + entity + " " + r.get("id") + ": " + r.get("indctrname") + " score " + r.get("indctrscore") + " evaltype " + r.get("evaltype") + " instance " + r.get("instanceid") + " iseditable " + r.get("iseditable"))); }

Host.seed("examples/indicator-import.json");
Host.user(1L);
var groupConf = List.of(map("confid", 120L, "entityName", "epa_genareaindicator", "numaccuracy", 2));
var objConf = List.of(map("confid", 121L, "entityName", "epa_genareaind_assign", "numaccuracy", 2), map("confid", 122L, "entityName", "epa_addsubareaind", "numaccuracy", 2));

System.out.println("== genTemplate: the group area 120, the object areas 121 and 122; then a configuration 999 that does not exist");
var groupTpl = IndicatorImportService.genTemplate(groupConf);
var objTpl = IndicatorImportService.genTemplate(objConf);
System.out.println("success " + objTpl.isSuccess() + ", data " + objTpl.getData());
showSheets((String) objTpl.getData(), 4);
var none = IndicatorImportService.genTemplate(List.of(map("confid", 999L, "entityName", "epa_genareaind_assign", "numaccuracy", 2)));
System.out.println("success " + none.isSuccess() + ", code " + none.getCode() + ", msg " + none.getMsg());
var cus = map("confid", 121L, "confEntity", "epa_normalconf");
IndicatorImportService.genAreaCusName(cus);
System.out.println("genAreaCusName: areacustname " + cus.get("areacustname"));

System.out.println("== templateValidate: the filled group workbook; then one without its score column, then a workbook that is not the template");
String groupFile = upload((String) groupTpl.getData(), "group.xlsx", new Object[][] {{"销售额", "60", "0.6", "定量", "是"}, {"客户满意度", "40", "0.4", "定性", "否"}});
Map<String, Object> checked(Result r) { return (Map<String, Object>) r.getData(); }
var checked = IndicatorImportService.templateValidate(groupFile, groupConf);
System.out.println("success " + checked.isSuccess() + ", code " + checked.getCode() + ", data " + checked.getData());
try (var wb = new XSSFWorkbook(Files.newInputStream(local((String) groupTpl.getData())))) {
    wb.getSheetAt(0).getRow(4).removeCell(wb.getSheetAt(0).getRow(4).getCell(1));
    for (int r = 0; r < 2; r++) { var row = wb.getSheetAt(0).createRow(6 + r); row.createCell(0).setCellValue("x" + r); row.createCell(1).setCellValue("1"); row.createCell(3).setCellValue("定性"); }
    try (var out = Files.newOutputStream(local("/import/noscore.xlsx"))) { wb.write(out); }
}
var missing = IndicatorImportService.templateValidate("/import/noscore.xlsx", groupConf);
System.out.println("success " + missing.isSuccess() + ", code " + missing.getCode() + ", msg " + missing.getMsg().trim());
try (var wb = new XSSFWorkbook()) {
    wb.createSheet("Sheet1").createRow(0).createCell(0).setCellValue("name");
    try (var out = Files.newOutputStream(local("/import/other.xlsx"))) { wb.write(out); }
}
var other = IndicatorImportService.templateValidate("/import/other.xlsx", groupConf);
System.out.println("success " + other.isSuccess() + ", code " + other.getCode() + ", msg " + other.getMsg().trim());

System.out.println("== submitNewTask: the group workbook into area instance 130 (group 500)");
var submitted = IndicatorImportService.submitNewTask(uiParams(checked(checked), groupFile,
    map("KPI", area("epa_genareaindicator", 120, 130, 2)), "formId", "epa_indicatorgroup", "entityType", "epa_genareaindicator", "isgroup", true, "indicatorgroupid", 500L));
var task = await(submitted.getData());
System.out.println("task " + submitted.getData() + ": cache status " + cache(submitted.getData(), "status") + ", hies " + task.getString("status") + " total " + task.get("totalamount") + " succeeded " + task.get("sucamount"));
rows("epa_genareaindicator");
Host.rows("epa_genareainstance").forEach(a -> System.out.println("  epa_genareainstance " + a.get("id") + " (the group's template area): " + a.getDynamicObjectCollection("entryentity").stream().map(e -> e.get("indctrname")).collect(java.util.stream.Collectors.toList())));
Host.rows("epa_objgenareains", new kd.bos.orm.query.QFilter("areafrom", "=", 130L)).forEach(a -> System.out.println("  epa_objgenareains " + a.get("id") + " (an object's area from 130): "
    + a.getDynamicObjectCollection("entryentity").stream().map(e -> e.get("indctrname") + " iseditable " + e.get("iseditable")).collect(java.util.stream.Collectors.toList())));

System.out.println("== submitNewTask: object 300, areas 业绩指标 (instance 140, 出勤率 stored) and 加减分 (150), with bad rows");
String objFile = upload((String) objTpl.getData(), "object.xlsx", new Object[][] {
    {"销售额", "40", "定量", "100", "-5", "10", "是"}, {"客户满意度", "30", "定性", null, "0", "5", "否"},
    {null, "1", "定性", null, "0", "5", "否"}, {"出勤率", "1", "定性", null, "0", "5", "否"},
    {"回款率", "1", "定量", "abc", "0", "5", "否"}, {"成本", "1", "定性", null, "8", "5", "否"},
    {"销售额", "1", "定性", null, "0", "5", "否"}, {"培训", "1", "定性", null, "0", "5", "也许"},
    {"利润", "30", "定性", null, "0", "5", "否"}}, new Object[][] {{"表扬", "5", "是"}, {"投诉", "-5", "否"}});
var objChecked = IndicatorImportService.templateValidate(objFile, objConf);
submitted = IndicatorImportService.submitNewTask(uiParams(checked(objChecked), objFile,
    map("业绩指标", area("epa_genareaind_assign", 121, 140, 2), "加减分", area("epa_addsubareaind", 122, 150, 3)), "isgroup", false, "actevalObjid", 300L));
task = await(submitted.getData());
System.out.println("task " + submitted.getData() + ": cache status " + cache(submitted.getData(), "status") + ", hies " + task.getString("status") + " total " + task.get("totalamount") + " succeeded " + task.get("sucamount") + " failed " + task.get("failamount"));
rows("epa_genareaind_assign");
rows("epa_addsubareaind");
System.out.println("  epa_actevalobj 300 recomputed: assweight " + Host.rows("epa_actevalobj").get(0).get("assweight") + ", assscore " + Host.rows("epa_actevalobj").get(0).get("assscore"));
System.out.println("failed rows' report " + task.getString("errdatafileurl") + ":");
showSheets(task.getString("errdatafileurl"), 6);

System.out.println("== terminatorTask: a 3000-row group workbook, stopped while it runs; then the finished task above");
Object[][] many = new Object[3000][];
for (int i = 0; i < many.length; i++) many[i] = new Object[] {"指标" + i, "0.01", null, "定性"};
String bigFile = upload((String) groupTpl.getData(), "big.xlsx", many);
var bigChecked = IndicatorImportService.templateValidate(bigFile, groupConf);
var big = IndicatorImportService.submitNewTask(uiParams(checked(bigChecked), bigFile,
    map("KPI", area("epa_genareaindicator", 120, 130, 2)), "formId", "epa_indicatorgroup", "entityType", "epa_genareaindicator", "isgroup", true));
while (!"run".equals(cache(big.getData(), "status"))) Thread.sleep(5);
System.out.println("terminatorTask(" + big.getData() + "): " + TaskService.terminatorTask(String.valueOf(big.getData()), "import"));
task = await(big.getData());
System.out.println("task " + big.getData() + ": hies " + task.getString("status") + " total " + task.get("totalamount") + " succeeded " + task.get("sucamount")
    + ", result userHasTerminator " + ((Map) HRAppCache.get("epa").get("epa_import_task_" + big.getData() + "_result", Map.class)).get("userHasTerminator"));
System.out.println("terminatorTask(" + submitted.getData() + ") of the finished task: " + TaskService.terminatorTask(String.valueOf(submitted.getData()), "import"));

System.out.println("== indicatorImportSave: object 300, two indicators in area 140 and one in 150; then an empty list, then a repeated name");
Host.seed("examples/indicator-import.json");
var save = IndicatorImportDomainService.getInstance();
var gen = map("areainsid", 140L, "entryentity", List.of(
    map("indctrname", "销售额", "indctrscore", "40", "evaltype", "20", "qualitytarget", "100", "minevalscore", "-5", "maxevalscore", "10"),
    map("indctrname", "客户满意度", "indctrscore", "30", "evaltype", "10", "minevalscore", "0", "maxevalscore", "5")));
var addsub = map("areainsid", 150L, "entryentity", List.of(map("indctrname", "表扬", "subscoremin", "0", "addscoremax", "5")));
System.out.println(save.indicatorImportSave(List.of(map("evalobjid", 300L, "areaentry", List.of(gen, addsub))), true));
for (String entity : new String[] {"epa_objgenareains", "epa_objaddsubareains"})
    Host.rows(entity).forEach(a -> a.getDynamicObjectCollection("entryentity").forEach(e -> System.out.println("  " + entity + " " + a.get("id") + ": " + e.get("indctrname") + " score " + e.get("indctrscore") + " evaltype " + e.get("evaltype"))));
System.out.println("  epa_actevalobj 300: assweight " + Host.rows("epa_actevalobj").get(0).get("assweight") + ", assscore " + Host.rows("epa_actevalobj").get(0).get("assscore"));
System.out.println(save.indicatorImportSave(List.of(), true));
var twice = map("areainsid", 150L, "entryentity", List.of(map("indctrname", "投诉"), map("indctrname", "投诉")));
System.out.println(save.indicatorImportSave(List.of(map("evalobjid", 300L, "areaentry", List.of(twice))), true));
/exit
