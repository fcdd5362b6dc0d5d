// Stand-in for the platform's LongProp: a number field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class LongProp extends DynamicProperty implements IFieldHandle {

    private static final long serialVersionUID = 1L;

    public LongProp() {
    }

    public LongProp(String name) {
        super(name);
    }
}
