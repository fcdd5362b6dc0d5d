/*
 * Extension point through which the template check runs its validation, returning one message
 * built from the collected sheet rows.
 */
package kd.opmc.epa.business.domain.indicator.imp.util.extpoint;

import java.util.List;
import java.util.Map;

import org.springframework.util.MultiValueMap;

public interface ITemplateValidatorService {

    public String validate(List<Map<String, Object>> param
            , MultiValueMap<String, Map<Integer, String>> templateValidater
            , List<String> realSheetNames);

}
