/*
 * Rejects indicator rows whose name already exists in the target area, removing the whole bill
 * that contains them. Group imports skip this check entirely. For each bill, the sheet's area
 * config gives the entity and area instance used to load existing indicator names. Every imported
 * row is then compared against those names, and each match is logged for its Excel row.
 */
package kd.opmc.epa.business.domain.indicator.imp.validators;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.indicator.imp.IndImportStart;
import kd.opmc.epa.business.domain.indicator.imp.constant.ValidatorOrderEnum;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportBillData;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportContext;
import kd.opmc.epa.business.domain.indicator.imp.helper.ImportServiceHelper;
import kd.opmc.epa.business.domain.indicator.imp.log.ImportLog;

/**
 * 同区域下无名称重复的指标
 */
public class IndicatorNameValidator extends InnerValidateHandler{

    /**
     * This context is used for the group flag and the per-sheet area config map.
     */
    private ImportContext importContext;
    private static final Log LOGGER = LogFactory.getLog(GroupIndicatorScoreValidator.class);

    public IndicatorNameValidator(IndImportStart indImportStart){
        importContext = indImportStart.getImportContext();
    }

    @Override
    public ValidatorOrderEnum setValidatorRole() {
        return ValidatorOrderEnum.DEFAULT;
    }

    @Override
    public void validate(List<ImportBillData> billDataList, ImportLog importLog) {
        // Group imports return at once, so no bill is ever removed here in that mode.
        if(importContext.isGroup()){
            return;
        }
        ListIterator<ImportBillData> iterator = billDataList.listIterator();

        while (iterator.hasNext()) {
            ImportBillData next = iterator.next();
            String sheetName = next.getSheetName();
            Map<String, Map<String, Object>> areaConfigMap = importContext.getAreaConfigMap();
            Map<String, Object> areaMap = areaConfigMap.get(sheetName);
            String entityName = (String) areaMap.get("entityName");
            AtomicBoolean canRemove = new AtomicBoolean(false);
            // The area instance id limits the name lookup to indicators already stored under this
            // area.
            Long areaInstance = (Long) areaMap.get("areainstance");
            HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(entityName);
            DynamicObject[] instance = hrBaseServiceHelper.query("indctrname", new QFilter[]{new QFilter("instanceid", "in", areaInstance)});
            // Stored names are loaded once per bill and then compared against every row of that
            // bill.
            List<String> names = Arrays.stream(instance).map(ins -> ins.getString("indctrname")).collect(Collectors.toList());
            next.getData().forEach((key, val) -> {
                JSONArray array = new JSONArray(1);
                if (val instanceof JSONArray) {
                    array = (JSONArray) val;
                } else if (val instanceof JSONObject) {
                    array.add(val);
                }
                // Rows are normalised to a JSONArray, so list values and single-row objects are
                // handled alike.
                for (Object item : array) {
                    JSONObject rowDataJson = (JSONObject) item;
                    Integer index = rowDataJson.getInteger("$excelIndex");
                    Object objectValue = ImportServiceHelper.getObjectValue(rowDataJson, "indctrname");
                    // Rows with no name, or a name not yet stored, pass. Only stored names are
                    // compared, not other rows in the same import.
                    if (objectValue == null || !names.contains(objectValue)){
                        continue;
                    }
                    String tip = MessageFormat.format(ResManager.loadKDString("区域已有“{0}”相同的指标，不能添加",
                            "IndicatorNameValidator_0", "opmc-epa-business"), objectValue);
                    // Unlike the other validators, each duplicate is logged at once, one message
                    // per matching row.
                    importLog.writeRowLog(next.getSheetName(), next.getStartIndex(), next.getEndIndex(), index, tip);
                    canRemove.set(true);

                }
            });
            // A single duplicate name removes the whole bill, including rows with new names.
            if (canRemove.get()) {
                iterator.remove();
            }
        }
    }
}
