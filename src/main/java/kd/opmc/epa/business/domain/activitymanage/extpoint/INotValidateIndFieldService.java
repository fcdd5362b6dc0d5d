/*
 * Contract returning the indicator category field names to leave unvalidated.
 */
package kd.opmc.epa.business.domain.activitymanage.extpoint;

import java.util.Set;

public interface INotValidateIndFieldService {
    /**
     *
     * @return 返回不验证的指标类别字段
     */
    Set<String> getNotValidateField();

}
