/*
 * Holds one titled group of indicator field explanations for activity evaluation: a title string
 * and the list of item-level tip objects shown under it.
 */
package kd.opmc.epa.business.domain.evaluating.entity;

import java.io.Serializable;
import java.util.List;

/**
 * @Description 活动评价指标字段说明Dto
 */
public class ActEvalIndFieldTipsDto implements Serializable {
    private static final long serialVersionUID = 6261348608965960519L;
    /**
     * 名称(区域名称)
     */
    private String title;
    /**
     * 指标数据
     */
    private List<ActEvalIndFieldItemTipsDto> ActEvalIndFieldItemTipsList;

    /**
     * Leaves both fields null, so readers of a bean built this way must handle a null title and a
     * null list.
     */
    public ActEvalIndFieldTipsDto(){}

    public ActEvalIndFieldTipsDto(String title, List<ActEvalIndFieldItemTipsDto> actEvalIndFieldItemTipsList) {
        this.title = title;
        // The field name starts with a capital letter and differs from the parameter only in case,
        // so the plain assignment still targets the field without "this.".
        ActEvalIndFieldItemTipsList = actEvalIndFieldItemTipsList;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Hands back the stored list itself rather than a copy, so changes made through the returned
     * list show up in this object.
     */
    public List<ActEvalIndFieldItemTipsDto> getActEvalIndFieldItemTipsList() {
        return ActEvalIndFieldItemTipsList;
    }

    public void setActEvalIndFieldItemTipsList(List<ActEvalIndFieldItemTipsDto> actEvalIndFieldItemTipsList) {
        ActEvalIndFieldItemTipsList = actEvalIndFieldItemTipsList;
    }
}
