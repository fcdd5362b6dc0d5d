/*
 * Checks that indicator rows whose evaluation type maps to the stored value "20" carry numeric
 * target, challenge, baseline and actual values, and removes any bill with a failing row from the
 * import list. The evaltype combo items of the epa_genareaind_assign entity are read once to map
 * the displayed type name from the sheet to its stored value. For each qualifying row, an
 * extension point may name fields to exempt from the numeric check. Messages are gathered per
 * Excel row and written once per row to the ImportLog.
 */
package kd.opmc.epa.business.domain.indicator.imp.validators;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.extplugin.PluginFilter;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.activitymanage.extpoint.INotValidateIndFieldService;
import kd.opmc.epa.business.domain.activitymanage.extpoint.impl.NotValidateIndFieldService;
import kd.opmc.epa.business.domain.indicator.imp.constant.ValidatorOrderEnum;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportBillData;
import kd.opmc.epa.business.domain.indicator.imp.helper.ImportServiceHelper;
import kd.opmc.epa.business.domain.indicator.imp.log.ImportLog;
import kd.opmc.epa.business.domain.indicator.imp.util.ValidatorUtils;

public class IndicatorEvalTypeValidator extends InnerValidateHandler {

    @Override
    public ValidatorOrderEnum setValidatorRole() {
        return ValidatorOrderEnum.DEFAULT;
    }

    @Override
    public void validate(List<ImportBillData> billDataList, ImportLog importLog) {
        // The blank object is built only to read the evaltype combo metadata. The resulting map is
        // reused for every bill and every sheet.
        DynamicObject blankDynamicObject = new HRBaseServiceHelper("epa_genareaind_assign").generateEmptyDynamicObject();
        ComboProp comboProp = (ComboProp) blankDynamicObject.getDynamicObjectType().getProperties().get("evaltype");
        // The map key is the item's display name in the current locale, because the imported cell
        // holds display text. Two items with the same display name would make Collectors.toMap
        // throw IllegalStateException.
        Map<String, String> map = comboProp.getComboItems().stream().collect(Collectors.toMap(pro -> pro.getName().getLocaleValue(), ValueMapItem::getValue));
        // A ListIterator allows removing a failed bill in place during the loop.
        ListIterator<ImportBillData> iterator = billDataList.listIterator();

        while (iterator.hasNext()) {
            ImportBillData next = iterator.next();
            // This is a per-bill flag the lambda can set; any row failure removes the whole bill.
            AtomicBoolean canRemove = new AtomicBoolean(false);
            // Each value is normalised to a JSONArray of rows. A value that is neither an array
            // nor an object yields no rows.
            next.getData().forEach((key, val) -> {
                JSONArray array = new JSONArray(1);
                if (val instanceof JSONArray) {
                    array = (JSONArray) val;
                } else if (val instanceof JSONObject) {
                    array.add(val);
                }
                Map<Integer, Set<String>> errorLog = new HashMap<>(16);
                for (Object item : array) {
                    JSONObject rowDataJson = (JSONObject) item;
                    Integer index = rowDataJson.getInteger("$excelIndex");
                    Object evalType = ImportServiceHelper.getObjectValue(rowDataJson, "evaltype");
                    // Rows with no evaluation type are skipped before registration, so they get no
                    // errorLog entry at all.
                    if (evalType == null){
                        continue;
                    }
                    Set<String> tips = new HashSet<>(16);
                    errorLog.put(index, tips);
                    // A name missing from the combo items gives null here. Null never equals "20",
                    // so such rows are not checked.
                    String type = map.get(String.valueOf(evalType));
                    if(HRStringUtils.equals(type,"20")){
                        INotValidateIndFieldService notValidateIndFieldService = new NotValidateIndFieldService();
                        // The default NotValidateIndFieldService is wrapped in a plugin proxy, so
                        // a registered extension for getNotValidateField can replace its answer.
                        // This proxy is built again for each qualifying row.
                        HRPluginProxy<INotValidateIndFieldService> notValidateIndFieldProxy = HRPlugInProxyFactory.create(notValidateIndFieldService, INotValidateIndFieldService.class, "kd.opmc.epa.business.domain.activitymanage.extpoint.INotValidateIndFieldService#getNotValidateField", (PluginFilter) null);
                        List<Object> result = notValidateIndFieldProxy.callReplaceIfPresent(INotValidateIndFieldService::getNotValidateField);
                        Set<String> notValidateFields = new HashSet<>(16);
                        // Only the first element of the result is used, as the set of field keys
                        // to exempt. An empty or null result means all four fields are checked.
                        if(!ObjectUtils.isEmpty(result) && !ObjectUtils.isEmpty(result.get(0))) {
                            notValidateFields = (Set<String>) result.get(0);
                        }
                        Object qualityTarget = ImportServiceHelper.getObjectValue(rowDataJson, "qualitytarget");
                        // A field produces a message only when it is not exempt, is present, and
                        // fails the numeric test.
                        if (!notValidateFields.contains("qualitytarget") && qualityTarget != null && opValidate((String) qualityTarget)) {
                            String tip = MessageFormat.format(ResManager.loadKDString("目标值只能输入数字",
                                    "IndicatorEvalTypeValidator_0", "opmc-epa-business"), qualityTarget);
                            canRemove.set(true);
                            tips.add(tip);
                        }
                        Object qualityDare = ImportServiceHelper.getObjectValue(rowDataJson, "qualitydare");
                        if (!notValidateFields.contains("qualitydare") && qualityDare != null && opValidate((String) qualityDare)) {
                            String tip = MessageFormat.format(ResManager.loadKDString("挑战值只能输入数字",
                                    "IndicatorEvalTypeValidator_1", "opmc-epa-business"), qualityTarget);
                            tips.add(tip);
                            canRemove.set(true);
                        }
                        Object qualityBase = ImportServiceHelper.getObjectValue(rowDataJson, "qualitybase");
                        if (!notValidateFields.contains("qualitybase") && qualityBase != null && opValidate((String) qualityBase)) {
                            String tip = MessageFormat.format(ResManager.loadKDString("底线值只能输入数字",
                                    "IndicatorEvalTypeValidator_2", "opmc-epa-business"), qualityTarget);
                            tips.add(tip);
                            canRemove.set(true);
                        }
                        Object qualityRes = ImportServiceHelper.getObjectValue(rowDataJson, "qualityres");
                        if (!notValidateFields.contains("qualityres") && qualityRes != null && opValidate((String) qualityRes)) {
                            String tip = MessageFormat.format(ResManager.loadKDString("实际完成值只能输入数字",
                                    "IndicatorEvalTypeValidator_3", "opmc-epa-business"), qualityRes);
                            tips.add(tip);
                            canRemove.set(true);
                        }
                    }


                }
                    // Non-empty message sets are joined with ";" into one log line per Excel row.
                    if (!errorLog.isEmpty()) {
                        errorLog.forEach((index, tips) -> {
                            if (!tips.isEmpty()) {
                                String tip = String.join(";", tips);
                                importLog.writeRowLog(next.getSheetName(), next.getStartIndex(), next.getEndIndex(), index, tip);
                            }
                        });
                    }
            });
            // Removing the bill drops all of its rows, not just the failing ones.
            if (canRemove.get()) {
                iterator.remove();
            }
        }
    }
    /**
     * This inverts the numeric check, so true means the value is not a valid number and should be
     * reported.
     */
    public boolean opValidate(String value){
        return !ValidatorUtils.validateNumber(value);
    }
}
