// Stand-in for the platform's FlexProp: a flexible (auxiliary) field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FlexProp extends DynamicProperty implements IFieldHandle {

    private static final long serialVersionUID = 1L;
}
