/*
 * Row operation type strings: new, update, delete and a combined update-and-new.
 */
package kd.opmc.epa.business.domain.indicator.imp.constant;

public interface OpTypeConstant {
    /**
     * 新增
     */
    String NEW = "new";
    /**
     * 修改
     */
    String UPDATE = "update";
    /**
     * 删除
     */
    String DELETE = "delete";
    /**
     * 更新时新增
     */
    String UPDATE_AND_NEW = "updateandnew";
}
