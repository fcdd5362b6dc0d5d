package kd.opmc.epa.business.domain.evaluating.entity;

import java.io.Serializable;

/**
 * @Description 活动评价指标字段说明的一项 (one item of ActEvalIndFieldTipsDto's list). No code in the
 * module fills or reads its content yet, so it carries none.
 */
public class ActEvalIndFieldItemTipsDto implements Serializable {
    private static final long serialVersionUID = 3356843907285711734L;
}
