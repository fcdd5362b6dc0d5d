/*
 * Built-in implementation of the template validation extension point: it creates a
 * TemplateValidator over the real sheet names and returns that validator's message unchanged.
 */
package kd.opmc.epa.business.domain.indicator.imp.util.extpoint.impl;

import java.util.List;
import java.util.Map;

import kd.opmc.epa.business.domain.indicator.imp.util.extpoint.ITemplateValidatorService;
import kd.opmc.epa.business.domain.indicator.imp.validators.TemplateValidator;

import org.springframework.util.MultiValueMap;

public class TemplateValidatorServiceImpl implements ITemplateValidatorService {
    @Override
    public String validate(List<Map<String, Object>> param, MultiValueMap<String, Map<Integer, String>> templateValidater, List<String> realSheetNames) {

        // 系统内置校验
        TemplateValidator validator = new TemplateValidator(realSheetNames);
        // param and the collected rows are passed on as they are; nothing else is checked here.
        String msg = validator.validate(templateValidater, param);

        // 返回校验的结果信息
        return msg;
    }
}
