/*
 * Carries the display and edit settings of one content area for a business process node. It holds
 * the area and page references, two area-level flags, and a list of per-field settings of type
 * ContentFieldEntryEvaDto.
 */
package kd.opmc.epa.business.domain.evaluating.entity;

import java.io.Serializable;
import java.util.List;

public class ContentAreaEntryEvaDto implements Serializable {

	/**
	 * 内容区域字段维度信息
	 */

	private static final long serialVersionUID = 5639322944596240971L;

	/**
	 * Boxed Long, so it is null until set and, unlike a primitive, can express "no id yet".
	 */
	private Long fid;

	/**
	 * 显示项
	 */
	private Boolean areaDisplayItem;

	/**
	 * 修改项
	 */
	private Boolean areaModifyItem;

	/**
	 * 实例到区域注册
	 */
	private Long areaPageInsId;

	/**
	 * 业务流程定义
	 */
	private Long pflowDefNodeId;

	/**
	 * 区域注册
	 */
	private Long areaPageId;

	/**
	 * Has no access modifier, so other classes in this package can read or replace the list
	 * directly, bypassing the getter and setter.
	 */
	List<ContentFieldEntryEvaDto> contentfieldentry;

	/**
	 * Boolean is boxed, so this may return null; unboxing that null into a primitive boolean
	 * throws NullPointerException.
	 */
	public Boolean getAreaDisplayItem() {
		return areaDisplayItem;
	}

	public void setAreaDisplayItem(Boolean areaDisplayItem) {
		this.areaDisplayItem = areaDisplayItem;
	}

	public Boolean getAreaModifyItem() {
		return areaModifyItem;
	}

	public void setAreaModifyItem(Boolean areaModifyItem) {
		this.areaModifyItem = areaModifyItem;
	}

	public Long getAreaPageInsId() {
		return areaPageInsId;
	}

	public void setAreaPageInsId(Long areaPageInsId) {
		this.areaPageInsId = areaPageInsId;
	}

	public Long getAreaPageId() {
		return areaPageId;
	}

	public void setAreaPageId(Long areaPageId) {
		this.areaPageId = areaPageId;
	}

	public List<ContentFieldEntryEvaDto> getContentfieldentry() {
		return contentfieldentry;
	}

	public void setContentfieldentry(List<ContentFieldEntryEvaDto> contentfieldentry) {
		this.contentfieldentry = contentfieldentry;
	}

	public Long getFid() {
		return fid;
	}

	public void setFid(Long fid) {
		this.fid = fid;
	}

	public Long getPflowDefNodeId() {
		return pflowDefNodeId;
	}

	public void setPflowDefNodeId(Long pflowDefNodeId) {
		this.pflowDefNodeId = pflowDefNodeId;
	}
}
