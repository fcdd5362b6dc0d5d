/*
 * Checks that text fields hold plain decimal numbers when the evaluation type is "20", both as a
 * value changes and before an operation. It also removes fields that an extension plugin exempts
 * from checking. All checks share one regex in validateNumber. validate handles one changed header
 * field and clears it when invalid, and opValidate checks a whole field set and reports every
 * failing field at once. opValidateEntryQualityRes checks the qualityres cell of an entry row
 * against that row's indicator and restores the old value when invalid. The two
 * removeNotValidateField overloads trim a field list by the exempt set the extension returns.
 */
package kd.opmc.epa.business.utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.extplugin.PluginFilter;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.activitymanage.extpoint.INotValidateIndFieldService;
import kd.opmc.epa.business.domain.activitymanage.extpoint.impl.NotValidateIndFieldService;

public class NumberValidateUtils {

    private final static Log LOGGER = LogFactory.getLog(NumberValidateUtils.class);

    /**
     * Does nothing unless the form's evaltype is "20" and the changed field is in the set. An
     * empty value passes, while an invalid one is cleared to null before the error is shown.
     */
    public static void validate(String name, IFormView view, Set<String> validateNumberFiled) {
        final String evalType = (String) view.getModel().getValue("evaltype");
        if (HRStringUtils.equals(evalType, "20") && validateNumberFiled.contains(name)) {
            final String value = (String) view.getModel().getValue(name);
            if (ObjectUtils.isEmpty(value)) {
                // 为空时不校验
                return;
            }
            if (!validateNumber(value)) {
                view.getModel().setValue(name, null);
                view.showErrorNotification(ResManager.loadKDString("只允许输入数字", "NumberValidateUtils_0", "opmc-epa-formplugin"));
            }
        }
    }

    public static boolean opValidate(IFormView view, Set<String> validateNumberFiled) {
        final String evalType = (String) view.getModel().getValue("evaltype");
        if (HRStringUtils.equals(evalType, "20")) {
            // Works on a copy so the caller's set stays untouched. Every empty or valid field is
            // removed from the copy, leaving only the failing ones.
            Set<String> filedSet = new HashSet<>(validateNumberFiled);
            for (String filed : validateNumberFiled) {
                final String value = (String) view.getModel().getValue(filed);
                if (ObjectUtils.isEmpty(value)) {
                    filedSet.remove(filed);
                    continue;
                }
                if (validateNumber(value)) {
                    filedSet.remove(filed);
                }
            }

            if (!ObjectUtils.isEmpty(filedSet)) {
                // Joins the display names of the failing fields, so two failures give text like
                // "[Target, Score]" in the message. The order follows the set and is not defined.
                String filedStr = Arrays.toString(filedSet.stream().map(filed -> view.getModel().getProperty(filed).getDisplayName().getLocaleValue()).toArray());
                String validateMsg = ResManager.loadKDString("{0}只能输入数字", "NumberValidateUtils_1", "opmc-epa-formplugin", filedStr);
                view.showErrorNotification(validateMsg);
                return false;
            }
        }
        return true;
    }

    private static boolean validateNumber(String value) {
        // 数字校验：正数，负数，小数
        return value.matches("^-?([1-9]\\d*\\.\\d+|0\\.\\d*[1-9]\\d*|0\\.0+|[1-9]\\d*|0)$");
    }

    public static boolean opValidateEntryQualityRes(IFormView view, ChangeData changeData) {
        // An empty new value passes. Otherwise the row index of the change selects the entry row,
        // and that row's indicator evaltype decides whether to check.
        if (HRStringUtils.isEmpty((String) changeData.getNewValue())) {
            return true;
        }
        DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("entryentity");
        DynamicObject indRecordDy = entryEntity.get(changeData.getRowIndex());
        final String evalType = indRecordDy.getString("indicator.evaltype");
        if (HRStringUtils.equals(evalType, "20") && !validateNumber((String) changeData.getNewValue())) {
            // The tag combines row and new value, for example row 2 and "abc" give
            // "qualityres2abc". When the page cache already holds "true" under it, the tag is
            // cleared and the old value restored without showing the tip again.
            String showTipsTag = "qualityres" + changeData.getRowIndex() + changeData.getNewValue();
            String isShowTips = view.getPageCache().get(showTipsTag);
            if (HRStringUtils.equals(isShowTips, "true")) {
                // 已经提示过,不再重复提示
                view.getPageCache().remove(showTipsTag);
                view.getModel().setValue("qualityres", changeData.getOldValue(), changeData.getRowIndex());
                return false;
            }
            String validateMsg = ResManager.loadKDString("{0}的“实际完成值”只能输入数字", "NumberValidateUtils_2", "opmc-epa-formplugin",
                    indRecordDy.getString("indicator.indctrname"));
            view.showTipNotification(validateMsg);
            LOGGER.info("after show tips oldValue:{}, newValue", changeData.getOldValue());
            // Restores the previous cell value after the tip, so the invalid text does not stay in
            // the row. The false result tells the caller the change was rejected.
            view.getModel().setValue("qualityres", changeData.getOldValue(), changeData.getRowIndex());
            return false;
        }

        return true;
    }

    /**
     * 从原校验数组中移除不需要校验的字段
     */
    public static String[] removeNotValidateField(String[] validateNumberFiled) {

        INotValidateIndFieldService notValidateService = new NotValidateIndFieldService();
        HRPluginProxy<INotValidateIndFieldService> proxy = HRPlugInProxyFactory.create(notValidateService,
                INotValidateIndFieldService.class, "kd.opmc.epa.business.domain.activitymanage.extpoint.INotValidateIndFieldService#getNotValidateField",
                (PluginFilter) null);

        // Only the first element of the proxy result is read and cast to a set of field names. An
        // empty result or an empty set leaves the input as it is.
        List<Object> result = proxy.callReplaceIfPresent(INotValidateIndFieldService::getNotValidateField);

        if (ObjectUtils.isEmpty(result)) {
            return validateNumberFiled;
        }

        Set<String> notValidateFields = (Set<String>) result.get(0);

        if (ObjectUtils.isEmpty(notValidateFields)) {
            return validateNumberFiled;
        }

        // Returns a new array without the exempt fields and keeps the input order. The argument
        // array itself is not changed.
        return Arrays.stream(validateNumberFiled).filter(field -> !notValidateFields.contains(field)).toArray(String[]::new);
    }

    /**
     * 从原校验set中移除不需要校验的字段
     */
    public static void removeNotValidateField(Set<String> validateNumberFiled) {

        INotValidateIndFieldService notValidateService = new NotValidateIndFieldService();
        HRPluginProxy<INotValidateIndFieldService> proxy = HRPlugInProxyFactory.create(notValidateService,
                INotValidateIndFieldService.class, "kd.opmc.epa.business.domain.activitymanage.extpoint.INotValidateIndFieldService#getNotValidateField",
                (PluginFilter) null);

        List<Object> result = proxy.callReplaceIfPresent(INotValidateIndFieldService::getNotValidateField);

        if (ObjectUtils.isEmpty(result)) {
            return;
        }

        Set<String> notValidateFields = (Set<String>) result.get(0);

        if (ObjectUtils.isEmpty(notValidateFields)) {
            return;
        }

        // Unlike the array overload, this one edits the given set in place, so the set must be
        // modifiable.
        validateNumberFiled.removeAll(notValidateFields);
    }

}
