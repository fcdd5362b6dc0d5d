/*
 * Carries the settings of one field inside a content area: the field reference, an id, and three
 * flags for whether the field is shown, editable and mandatory.
 */
package kd.opmc.epa.business.domain.evaluating.entity;

import java.io.Serializable;

public class ContentFieldEntryEvaDto implements Serializable {

	/**
	 * 内容字段维度信息
	 */

	private static final long serialVersionUID = -5692602189470280761L;
	/**
	 * 字段
	 */
	private Long areaFieldId;

	/**
	 * Null until set, because the field is a boxed Long.
	 */
	private Long fid;

	/**
	 * 显示项
	 */
	private Boolean fieldDisplayItem;

	/**
	 * 修改项
	 */
	private Boolean fieldModifyItem;

	/**
	 * 必录项
	 */
	private Boolean fieldMustInputItem;

	public Long getAreaFieldId() {
		return areaFieldId;
	}

	public void setAreaFieldId(Long areaFieldId) {
		this.areaFieldId = areaFieldId;
	}

	/**
	 * Any of the three flag getters can return null, a third state besides true and false, because
	 * the fields are boxed Booleans.
	 */
	public Boolean getFieldDisplayItem() {
		return fieldDisplayItem;
	}

	public void setFieldDisplayItem(Boolean fieldDisplayItem) {
		this.fieldDisplayItem = fieldDisplayItem;
	}

	public Boolean getFieldModifyItem() {
		return fieldModifyItem;
	}

	public void setFieldModifyItem(Boolean fieldModifyItem) {
		this.fieldModifyItem = fieldModifyItem;
	}

	public Boolean getFieldMustInputItem() {
		return fieldMustInputItem;
	}

	public void setFieldMustInputItem(Boolean fieldMustInputItem) {
		this.fieldMustInputItem = fieldMustInputItem;
	}

	public Long getFid() {
		return fid;
	}

	public void setFid(Long fid) {
		this.fid = fid;
	}
}
