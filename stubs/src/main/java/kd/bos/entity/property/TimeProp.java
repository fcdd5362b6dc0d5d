// Stand-in for the platform's TimeProp: a time-of-day field, held as seconds since midnight.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class TimeProp extends DynamicProperty implements IFieldHandle {

    private static final long serialVersionUID = 1L;

    /** The range field this one is paired with; the stand-in's fields are never paired. */
    public String getRelateTimeRange() {
        return null;
    }
}
