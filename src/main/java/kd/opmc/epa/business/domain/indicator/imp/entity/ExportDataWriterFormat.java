/*
 * A mutable tree node for writing one entity's data on export. It holds the entity name, a
 * mainEntityName string, main and entry flags, a map of per-field property maps keyed by field
 * name, and child nodes in next. enityName and next are public as well as having accessors, so
 * code can change them without going through the setters.
 */
package kd.opmc.epa.business.domain.indicator.imp.entity;

import com.google.common.collect.Maps;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ExportDataWriterFormat {

    public String enityName;
    private String mainEntityName;
    private boolean isMainEntity;
    private boolean isEntryentity;
    /**
     * Starts as an empty map sized for 16 entries; setFields swaps in the caller's map as given.
     */
    private Map<String, Map<String, Object>> fields = Maps.newHashMapWithExpectedSize(16);
    /**
     * Each node starts with its own empty LinkedList, so nodes never share children unless setNext
     * passes the same list to more than one.
     */
    public List<ExportDataWriterFormat> next = new LinkedList<>();

    public String getEnityName() {
        return enityName;
    }

    public void setEnityName(String enityName) {
        this.enityName = enityName;
    }

    public String getMainEntityName() {
        return mainEntityName;
    }

    public void setMainEntityName(String mainEntityName) {
        this.mainEntityName = mainEntityName;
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

    public Map<String, Map<String, Object>> getFields() {
        return fields;
    }

    public void setFields(Map<String, Map<String, Object>> fields) {
        this.fields = fields;
    }

    public List<ExportDataWriterFormat> getNext() {
        return next;
    }

    public void setNext(List<ExportDataWriterFormat> next) {
        this.next = next;
    }
}
