// Stand-in for the platform's AdminDivisionProp: an administrative-division field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class AdminDivisionProp extends DynamicProperty implements IFieldHandle {

    private static final long serialVersionUID = 1L;
}
