/*
 * Describes the header columns of one entity in an Excel template and, through next, the entities
 * below it, so a full header forms a tree. ready resets the static column counter to zero and
 * calls build, which walks the tree depth-first. Each node takes the counter as its
 * startColNumber, moves it on by its field count plus its extra flex sub-columns, sorts its fields
 * by fieldset, removes children that have no fields, then builds the rest in order. Because the
 * counter is static, every instance shares it, so ready holds the class lock for the whole walk.
 */
package kd.opmc.epa.business.domain.indicator.imp.entity;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * Excel模板表头字段列定义，通过next属性以树形结构描述实体层级，并计算各级实体的起始列。
 */
@SdkPublic(scriptName = "Excel模板表头字段列定义")
public class ExportHeaderWriterFormat {
    /**
     * 实体名称
     */
    private String enityName;
    /**
     * 所属上级实体名称
     */
    private String belongEntityName;

    /**
     * 实体显示名称
     */
    private String displayName;
    /**
     * 起始列号
     */
    private int startColNumber;
    /**
     * 标题行索引
     */
    private int rowStartIndex;
    /**
     * 字段下拉的开始行号
     */
    private int dropDownStartIndex = 6;
    /**
     * 标识是否有说明
     */
    private boolean hasFieldimportdesc;
    /**
     * 标识是否根实体
     */
    private boolean isMainEntity;
    /**
     * 标识是否为分录
     */
    private boolean isEntryentity;

    /**
     * 字段列表
     */
    private List<String> fields = new LinkedList<>();

    /**
     * 属性扩展
     * key 字段名
     * value 属性Map
     */
    private Map<String,Map<String,Object>> properties = Maps.newHashMapWithExpectedSize(16);

    /**
     * flex类型字段子列
     * key flex字段名
     * value 子列列表
     */
    private Map<String, List<String>> flexColumn = Maps.newHashMapWithExpectedSize(16);
    /**
     * flex类型字段子列显示
     * key flex字段名
     * value 子列显示列表
     */
    private Map<String, List<String>> flexColumnDisplay = Maps.newHashMapWithExpectedSize(16);
    /**
     * flex类型字段子列说明
     * key flex字段名
     * value 子列说明
     */
    private Map<String, List<String>> flexColumnDesc = Maps.newHashMapWithExpectedSize(16);

    /**
     * 下级实体包装
     */
    private List<ExportHeaderWriterFormat> next = new ArrayList<>(2);

    /**
     * 解析时的当前列偏移，包含flex字段扩展的列
     */
    private static int tempParseOffset;

    /**
     * Leaves the names null and startColNumber at 0; build later sets the start column anyway.
     */
    @SdkInternal
    public ExportHeaderWriterFormat(){}

    /**
     * col only sets the start column at first; ready overwrites it with the computed offset.
     */
    @SdkInternal
    public ExportHeaderWriterFormat(String enityName, String displayName, int col) {

        this.enityName = enityName;
        this.displayName = displayName;
        this.startColNumber = col;
    }

    public int getRowStartIndex() {
        return rowStartIndex;
    }

    public int getDropDownStartIndex() {
        return dropDownStartIndex;
    }

    public void setDropDownStartIndex(int dropDownStartIndex) {
        this.dropDownStartIndex = dropDownStartIndex;
    }

    public void setRowStartIndex(int rowStartIndex) {
        this.rowStartIndex = rowStartIndex;
    }

    public int getStartColNumber() {
        return startColNumber;
    }

    public void setStartColNumber(int startColNumber) {
        this.startColNumber = startColNumber;
    }

    public String getEnityName() {
        return enityName;
    }

    public void setEnityName(String enityName) {
        this.enityName = enityName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public boolean isHasFieldimportdesc() {
        return hasFieldimportdesc;
    }

    public void setHasFieldimportdesc(boolean hasFieldimportdesc) {
        this.hasFieldimportdesc = hasFieldimportdesc;
    }

    public boolean isMainEntity() {
        return isMainEntity;
    }

    public void setMainEntity(boolean mainEntity) {
        isMainEntity = mainEntity;
    }

    public boolean isEntryentity() {
        return isEntryentity;
    }

    public void setEntryentity(boolean entryentity) {
        isEntryentity = entryentity;
    }

    public List<String> getFields() {
        return fields;
    }

    public Map<String, Map<String,Object>> getProperties() {
        return properties;
    }

    /**
     * Returns the live list; build removes field-less children from it in place.
     */
    public List<ExportHeaderWriterFormat> getNext() {
        return next;
    }

    public Map<String, List<String>> getFlexColumn() {
        return flexColumn;
    }

    public void setFlexColumn(Map<String, List<String>> flexColumn) {
        this.flexColumn = flexColumn;
    }

    public Map<String, List<String>> getFlexColumnDisplay() {
        return flexColumnDisplay;
    }

    public void setFlexColumnDisplay(Map<String, List<String>> flexColumnDisplay) {
        this.flexColumnDisplay = flexColumnDisplay;
    }

    public Map<String, List<String>> getFlexColumnDesc() {
        return flexColumnDesc;
    }

    public void setFlexColumnDesc(Map<String, List<String>> flexColumnDesc) {
        this.flexColumnDesc = flexColumnDesc;
    }

    public void setFields(List<String> fields) {
        this.fields = fields;
    }

    public void setProperties(Map<String, Map<String,Object>> properties) {
        this.properties = properties;
    }

    public void setNext(List<ExportHeaderWriterFormat> next) {
        this.next = next;
    }

    public String getBelongEntityName() {
        return belongEntityName;
    }

    public void setBelongEntityName(String belongEntityName) {
        this.belongEntityName = belongEntityName;
    }

    /**
     * Shared by all instances; once ready returns, it holds the total number of columns laid out,
     * unless another walk has run since.
     */
    public static int getTempParseOffset() {
        return tempParseOffset;
    }

    public static void setTempParseOffset(int tempParseOffset) {
        ExportHeaderWriterFormat.tempParseOffset = tempParseOffset;
    }

    /**
     * 重置列偏移，并从当前节点开始计算各级实体的起始列
     *
     * @return 当前对象
     */
    @SdkInternal
    public synchronized ExportHeaderWriterFormat ready(Set<String> fieldset) {

        // The method lock guards only this instance, so the class lock is also taken, so that two
        // trees cannot reset and advance the shared static counter at the same time.
        synchronized (ExportHeaderWriterFormat.class) {
            tempParseOffset = 0;
            return build(fieldset);
        }
    }

    private synchronized ExportHeaderWriterFormat build(Set<String> fieldset) {

        // For example, a root with 3 plain fields gets start 0 and moves the counter to 3. A child
        // with fields [a, f] and flex f with 3 sub-columns then gets start 3 and moves it to 3 + 2
        // + 2 = 7.
        startColNumber = tempParseOffset;
        tempParseOffset += fields.size() + countSplitColumn();

        // A null or empty fieldset leaves the field order unchanged.
        if (fieldset != null && !fieldset.isEmpty()) {

            // ".id"字段排在最前，其次按fieldset中的顺序
            fields.sort(((s1, s2) -> {

                // Fields ending in ".id" sort before all others. Otherwise the first fieldset
                // entry equal to either string decides, so fields absent from fieldset sort after
                // present ones. List.sort is stable, so ties keep their order.
                if (s1 != null && s1.endsWith(".id")) {

                    return (s2 != null && s2.endsWith(".id")) ? 0 : -1;
                }
                if (s2 != null && s2.endsWith(".id")) {

                    return 1;
                }
                for (String str : fieldset) {

                    // Null entries in fieldset are skipped rather than compared.
                    if (null == str)
                        continue;
                    if (str.equals(s1))
                        return -1;
                    if (str.equals(s2))
                        return 1;
                }

                return 0;
            }));
        }

        // 移除没有字段的下级实体
        Iterator<ExportHeaderWriterFormat> iter = next.iterator();
        // Field-less children are unlinked before they are built, so they take up no columns, and
        // their own sub-trees are dropped along with them for good.
        while (iter.hasNext()) {

            ExportHeaderWriterFormat w = iter.next();
            if (w.fields.size() == 0) {
                iter.remove();
                continue;
            }
            // Runs after this node has moved the counter, so a child's columns follow its parent's
            // and those of every earlier sibling's whole sub-tree.
            w.build(fieldset);
        }

        return this;
    }

    /**
     * 返回包含扩展字段，不包含扩展后的重复列
     *
     * @return 列数
     */
    private int countSplitColumn() {

        // Adds up the sub-columns of every flex entry, then subtracts one for each flex key that
        // is also in fields, because that field's own column is already counted. For example,
        // fields [a, f] and flexColumn {f: [f1, f2, f3]} give split 3, repeat 1 and a result of 2,
        // so the node spans 4 columns.
        int split = 0, repeat = 0;
        for (Map.Entry<String, List<String>> splitCols : flexColumn.entrySet()) {
            if (fields.contains(splitCols.getKey()))
                repeat++;
            split += splitCols.getValue().size();
        }

        // When no flex entry has any sub-columns, the result is 0 even if some flex keys appear in
        // fields.
        return split > 0 ? split - repeat : 0;
    }

}
