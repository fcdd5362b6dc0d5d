/*
 * Base for import template validators. Subclasses implement validate over the sheet-name-to-rows
 * data and return accumulated error text. addErrMsg turns a type code and the fields collected for
 * one row into one localized line appended to a shared StringBuilder, then empties the field
 * collection so it can be refilled for the next row. hasMustFillFieldContains decides whether a
 * required field is missing, allowing _id and _tag variants when no suffix is given. The
 * enabled-language list is fetched each time a validator instance is created.
 */
package kd.opmc.epa.business.domain.indicator.imp.validators;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.service.InteServiceImpl;
import kd.opmc.epa.business.domain.indicator.imp.constant.IndConstant;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.MultiValueMap;

/**
 * 模板校验基类.
 */
public abstract class AbstractTemplateValidator {

    // 国际化语言信息
    private final List<EnabledLang> enabledLang = new InteServiceImpl().getMultiLangEnabledLang();

    /**
     * 校验Excel解析结果，返回错误消息（无错误时为空）.
     */
    public abstract String validate(MultiValueMap<String, Map<Integer, String>> data, List<Map<String, Object>> param);

    /**
     * 收集Excel校验后的消息.
     *
     * @param type         消息类型
     * @param errMsg       消息内容
     * @param sheetName    页签名称
     * @param line         行
     * @param errInfoList  提示字段集合
     */
    protected void addErrMsg(String type, StringBuilder errMsg, String sheetName, int line, Collection<String> errInfoList) {
        // Nothing is appended for an empty collection, even for the types whose text ignores its
        // contents, such as -5, -4 and -3.
        if (errInfoList.size() == 0) {
            return;
        }

        // Joins the collected fields with commas, for example org and name give org,name, which
        // fills the third placeholder in most messages.
        String err = String.join(",", errInfoList);

        // Type codes are compared as strings. Some codes share one resource key: 2 with 7, 3 with
        // 8, and 5 with 10. An unknown code appends nothing but still clears the collection.
        switch (type) {
            //单据体编码有误
            case "-6":
                errMsg.append(String.format(ResManager.loadKDString("系统检测到【%1$s】页第%2$s行单据体编码“%3$s“有误，请检查上传文件。", "AbstractTemplateValidator_0", "opmc-epa-business", new Object[0]),
                                sheetName, line, err)).append(IndConstant.LINE_SEPARATOR);
                break;
            //上传文件不属于当前页面
            case "-5":
                errMsg.append(ResManager.loadKDString("系统检测到上传文件不属于当前页面，请使用正确的引入模板。", "AbstractTemplateValidator_1", "opmc-epa-business", new Object[0]))
                        .append(IndConstant.LINE_SEPARATOR);
                break;
            //权限校验没通过
            case "-4":
                errMsg.append(ResManager.loadKDString("系统检测到您没有该引入模板的使用权限，如需继续引入，请联系系统管理员。", "AbstractTemplateValidator_2", "opmc-epa-business", new Object[0]))
                        .append(IndConstant.LINE_SEPARATOR);
                break;
            //引入模板与当前页面不匹配
            case "-3":
                errMsg.append(ResManager.loadKDString("系统检测到上传文件的引入模板不属于当前页面的对应引入模板，请使用正确的引入模板。", "AbstractTemplateValidator_3", "opmc-epa-business", new Object[0]))
                        .append(IndConstant.LINE_SEPARATOR);
                break;
            //固定行缺失
            case "-2":
                errMsg.append(String.format(ResManager.loadKDString("系统检测到【%1$s】页前%2$s行固定行有缺失，请检查上传文件。", "AbstractTemplateValidator_4", "opmc-epa-business", new Object[0]),
                        sheetName, line)).append(IndConstant.LINE_SEPARATOR);
                break;
            // 前10行无数据
            case "-1":
                // The ten-row limit is part of the message text and only the sheet name is filled
                // in.
                errMsg.append(String.format(ResManager.loadKDString("系统检测到【%1$s】页前10行无数据，视为该模板为空模板，请检查数据重新上传文件。", "AbstractTemplateValidator_5", "opmc-epa-business", new Object[0]),
                        sheetName)).append(IndConstant.LINE_SEPARATOR);
                break;
            //模板编码未匹配
            case "0":
                errMsg.append(String.format(ResManager.loadKDString("系统中未匹配到【%1$s】页第%2$s行的模板编码“%3$s“，请检查上传文件。", "AbstractTemplateValidator_6", "opmc-epa-business", new Object[0]),
                        sheetName, line, err)).append(IndConstant.LINE_SEPARATOR);
                break;
            //实体或单据体编码校验错误
            case "1":
                //此处不是累计错误，而是针对每行只返回一个错误
                err = errInfoList.stream().findFirst().get();
                // errInfoList cannot be empty here because of the size check at the top.
                errMsg.append(String.format(ResManager.loadKDString("系统中未匹配到【%1$s】页第%2$s行实体或单据体编码“%3$s“，请检查上传文件。", "AbstractTemplateValidator_7", "opmc-epa-business", new Object[0]),
                        sheetName, line, err)).append(IndConstant.LINE_SEPARATOR);
                break;
            case "2":
                // Locale.ROOT only affects locale-sensitive conversions; with %s arguments the
                // output matches the cases formatted without it.
                errMsg.append(String.format(Locale.ROOT, ResManager.loadKDString("系统中未检测到【%1$s】页第%2$s行的必填字段“%3$s”，请检查上传文件。", "AbstractTemplateValidator_8", "opmc-epa-business", new Object[0]), sheetName, line, err)).append(IndConstant.LINE_SEPARATOR);
                break;
            //实体或单据体字段校验错误
            case "3":
                errMsg.append(String.format(Locale.ROOT, ResManager.loadKDString("系统检测到上传文件【%1$s】页第%2$s行中的字段编码为“%3$s”，与引入模板不匹配，请检查上传文件。", "AbstractTemplateValidator_9", "opmc-epa-business", new Object[0]),
                        sheetName, line, err)).append(IndConstant.LINE_SEPARATOR);
                break;
            case "4":
                errMsg.append(String.format(Locale.ROOT, ResManager.loadKDString("系统在上传文件的【%1$s】页第%2$s行未检测到实体关联字段“%3$s”，请检查上传文件。", "AbstractTemplateValidator_10", "opmc-epa-business", new Object[0]),
                        sheetName, line, err)).append(IndConstant.LINE_SEPARATOR);
                break;
            //实体编码校验错误
            case "5":
                errMsg.append(String.format(Locale.ROOT, ResManager.loadKDString("系统中未匹配到【%1$s】页第%2$s行实体编码“%3$s“，请检查上传文件。", "AbstractTemplateValidator_11", "opmc-epa-business", new Object[0]),
                        sheetName, line, err)).append(IndConstant.LINE_SEPARATOR);
                break;
            //单据体编码校验错误
            case "6":
                errMsg.append(String.format(ResManager.loadKDString("系统中未匹配到【%1$s】页第%2$s行单据体编码“%3$s“，请检查上传文件。", "AbstractTemplateValidator_12", "opmc-epa-business", new Object[0]),
                        sheetName, line, err)).append(IndConstant.LINE_SEPARATOR);
                break;
            //必输字段
            case "7":
                errMsg.append(String.format(ResManager.loadKDString("系统中未检测到【%1$s】页第%2$s行的必填字段“%3$s”，请检查上传文件。", "AbstractTemplateValidator_8", "opmc-epa-business", new Object[0]), sheetName, line, err)).append(IndConstant.LINE_SEPARATOR);
                break;
            //单据体字段校验错误
            case "8":
                errMsg.append(String.format(ResManager.loadKDString("系统检测到上传文件【%1$s】页第%2$s行中的字段编码为“%3$s”，与引入模板不匹配，请检查上传文件。", "AbstractTemplateValidator_9"
                        , "opmc-epa-business", new Object[0]),
                        sheetName, line, err)).append(IndConstant.LINE_SEPARATOR);
                break;
            //实体字段校验错误
            case "9":
                errMsg.append(String.format(Locale.ROOT, ResManager.loadKDString("系统检测到上传文件【%1$s】页第%2$s行中的字段编码为“%3$s”，与系统不匹配，请检查上传文件。", "AbstractTemplateValidator_13", "opmc-epa-business", new Object[0]),
                        sheetName, line, err)).append(IndConstant.LINE_SEPARATOR);
                break;
            //实体编码校验错误
            case "10":
                errMsg.append(String.format(Locale.ROOT, ResManager.loadKDString("系统中未匹配到【%1$s】页第%2$s行实体编码“%3$s“，请检查上传文件。", "AbstractTemplateValidator_11", "opmc-epa-business", new Object[0]),
                        sheetName, line, err)).append(IndConstant.LINE_SEPARATOR);
                break;
            //实体缺少，单据缺少
            case "11":
                errMsg.append(String.format(ResManager.loadKDString("系统检查到【%1$s】页第%2$s行缺少实体或单据体编码“%3$s“，请检查上传文件。", "AbstractTemplateValidator_14", "opmc-epa-business", new Object[0]),
                        sheetName, line, err)).append(IndConstant.LINE_SEPARATOR);
                break;
            default:
                break;
        }
        // Clearing happens for every non-empty call, so callers must not expect the collected
        // fields to survive this method.
        errInfoList.clear();
    }

    /**
     * 检测字段集合中是否缺少指定字段.
     *
     * @param fieldSuffix      字段后缀
     * @param fieldCollection  字段集合
     * @param field            字段名
     * @return  缺少时返回true，集合为空时返回false
     */
    protected boolean hasMustFillFieldContains(String fieldSuffix, Collection<String> fieldCollection, String field) {
        // Only a null collection returns false. An empty non-null collection falls through and
        // reports the field as missing.
        if (fieldCollection == null) {
            return false;
        }

        // With a blank suffix, the field counts as present in any of three forms: for field org,
        // any of org, org_id or org_tag in the collection gives false.
        if (StringUtils.isBlank(fieldSuffix)) {
            if (fieldCollection.contains(field)) {
                return false;
            } else if (fieldCollection.contains(field + "_id")) {
                return false;
            } else {
                return !fieldCollection.contains(field + "_tag");
            }
        }
        // With a suffix such as _name, only the exact combination org_name counts as present.
        return !fieldCollection.contains(field + fieldSuffix);
    }
}
