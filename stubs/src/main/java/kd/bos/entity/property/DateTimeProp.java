// Stand-in for the platform's DateTimeProp: a date-time field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DateTimeProp extends DynamicProperty implements IFieldHandle {

    private static final long serialVersionUID = 1L;

    public DateTimeProp() {
    }

    public DateTimeProp(String name) {
        super(name);
    }

    /** The range field this one is paired with; the stand-in's fields are never paired. */
    public String getRelateDateTimeRange() {
        return null;
    }
}
