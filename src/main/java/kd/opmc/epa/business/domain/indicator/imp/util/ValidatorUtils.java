package kd.opmc.epa.business.domain.indicator.imp.util;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.EmailEdit;
import kd.bos.form.field.TelephoneEdit;
import kd.bos.form.field.TimeRangeEdit;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;

import org.apache.commons.lang3.StringUtils;

/**
 * Value checks of the Excel import: numbers and their decimals, telephone and email formats, the
 * generic format of a field by its type, and the form controls that decide which fields get which
 * check. A failed check adds one message to the caller's errorCollect.
 */
public class ValidatorUtils {

    /**
     * A plain decimal number, as BigDecimal reads it without an exponent: "12", "-3.50", "+0.1".
     */
    private static final Pattern NUMBER_PATTERN = Pattern.compile("^[-+]?\\d+(\\.\\d+)?$");

    private static final Pattern EMAIL_PATTERN = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

    /**
     * The digits of a telephone number, "-" allowed between them: 3 to 20 digits.
     */
    private static final Pattern TEL_NUMBER_PATTERN = Pattern.compile("^\\d[\\d-]*$");

    private ValidatorUtils() {
    }

    /**
     * Whether the text is a plain decimal number; null gives false.
     */
    public static boolean validateNumber(String value) {
        return value != null && NUMBER_PATTERN.matcher(value).matches();
    }

    /**
     * The number of decimal places of a number text: "1.234" gives 3, "12" gives 0, "1E-7" gives 7.
     */
    public static int validateNumAccuracy(String value) {
        return Math.max(new BigDecimal(value).scale(), 0);
    }

    /**
     * A telephone number is "+{area code}-{number}" or just the number. The area code must be one of
     * the countries' codes (countryToAreaCode's keys, with or without the "+"), and the number 3 to 20
     * digits, "-" allowed between them.
     */
    public static void checkTelFormat(String value, ArrayList<String> errorCollect,
                                      Map<String, String> countryToAreaCode) {
        String number = value.trim();
        if (number.startsWith("+")) {
            int dash = number.indexOf('-');
            if (dash < 0) {
                errorCollect.add(ResManager.loadKDString("电话号码格式有误，请按“+区号-号码”维护", "ValidatorUtils_0",
                        "opmc-epa-business"));
                return;
            }
            String areaCode = number.substring(0, dash);
            if (countryToAreaCode == null || !(countryToAreaCode.containsKey(areaCode)
                    || countryToAreaCode.containsKey(areaCode.substring(1)))) {
                errorCollect.add(ResManager.loadKDString("电话号码的区号“{0}”不存在", "ValidatorUtils_1",
                        "opmc-epa-business", areaCode));
                return;
            }
            number = number.substring(dash + 1);
        }
        int digits = number.replace("-", "").length();
        if (!TEL_NUMBER_PATTERN.matcher(number).matches() || number.endsWith("-") || digits < 3 || digits > 20) {
            errorCollect.add(ResManager.loadKDString("电话号码格式有误，号码只能包含3到20位数字", "ValidatorUtils_2",
                    "opmc-epa-business"));
        }
    }

    public static void checkEmailFormat(String value, ArrayList<String> errorCollect) {
        if (!EMAIL_PATTERN.matcher(value.trim()).matches()) {
            errorCollect.add(ResManager.loadKDString("邮箱格式有误", "ValidatorUtils_3", "opmc-epa-business"));
        }
    }

    /**
     * Checks the cell value of the property by the property's type: a decimal field takes a number;
     * a date, date-time or time field text that fits its mask (marksMap's mask for the field, or the
     * type's default mask); a boolean field a word that CommonUtil.getBoolMap or getBooleanOfFalse
     * knows, put into the data as its Boolean. Values that are no text (already converted) and
     * fields of other types pass.
     */
    public static void formatValidate(JSONObject data, ArrayList<String> errorCollect, IDataEntityProperty property,
                                      Map<String, String> marksMap) {
        Object value = data.get(property.getName());
        if (!(value instanceof String)) {
            return;
        }
        String text = ((String) value).trim();
        if (property instanceof DecimalProp) {
            if (!validateNumber(text)) {
                errorCollect.add(ResManager.loadKDString("必须是数值类型", "ValidatorUtils_4", "opmc-epa-business"));
            }
        } else if (property instanceof DateTimeProp || property instanceof TimeProp) {
            String mask = marksMap == null ? null : marksMap.get(property.getName());
            if (StringUtils.isBlank(mask)) {
                String type = property instanceof DateProp ? "date" : property instanceof TimeProp ? "time" : "datetime";
                mask = ExcelStyleUtil.getDefaultMask(type);
            }
            if (!fitsMask(text, mask)) {
                errorCollect.add(ResManager.loadKDString("日期时间格式有误，应为“{0}”", "ValidatorUtils_5",
                        "opmc-epa-business", mask));
            }
        } else if (property instanceof BooleanProp) {
            if (CommonUtil.getBoolMap(text) || CommonUtil.getBooleanOfFalse(text)) {
                data.put(property.getName(), CommonUtil.getBoolMap(text));
            } else {
                errorCollect.add(ResManager.loadKDString("只能填写“是”或“否”", "ValidatorUtils_6", "opmc-epa-business"));
            }
        }
    }

    /**
     * Collects, from the controls of a form (containers are walked into), the keys of the telephone
     * and email fields, the start-to-end field keys of the date and time ranges, and the display mask
     * (as a Java date pattern) of every field control that has one.
     */
    public static void getControlsFromContains(List<Control> contains, List<String> telephoneControls,
                                               List<String> emailControls, Map<String, String> dateRangeControls,
                                               Map<String, String> timeRangeControls,
                                               Map<String, ControlAp<?>> fieldApMap, Map<String, String> marks) {
        for (Control control : contains) {
            if (control instanceof Container) {
                getControlsFromContains(((Container) control).getItems(), telephoneControls, emailControls,
                        dateRangeControls, timeRangeControls, fieldApMap, marks);
                continue;
            }
            String key = control.getKey();
            if (control instanceof TelephoneEdit) {
                telephoneControls.add(key);
            } else if (control instanceof EmailEdit) {
                emailControls.add(key);
            } else if (control instanceof DateRangeEdit) {
                DateRangeEdit dateRangeEdit = (DateRangeEdit) control;
                dateRangeControls.put(dateRangeEdit.getStartDateFieldKey(), dateRangeEdit.getEndDateFieldKey());
            } else if (control instanceof TimeRangeEdit) {
                TimeRangeEdit timeRangeEdit = (TimeRangeEdit) control;
                timeRangeControls.put(timeRangeEdit.getStartTimeFieldKey(), timeRangeEdit.getEndTimeFieldKey());
            }
            ControlAp<?> controlAp = fieldApMap.get(key);
            String mask = null;
            if (controlAp instanceof FieldAp) {
                mask = ((FieldAp) controlAp).getMask();
            } else if (controlAp instanceof EntryFieldAp) {
                mask = ((EntryFieldAp) controlAp).getMask();
            }
            if (StringUtils.isNotBlank(mask)) {
                marks.put(key, ExcelStyleUtil.updateToLower(mask));
            }
        }
    }

    private static boolean fitsMask(String text, String mask) {
        SimpleDateFormat format = new SimpleDateFormat(mask);
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        return format.parse(text, position) != null && position.getIndex() == text.length();
    }
}
