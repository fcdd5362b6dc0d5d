// Stand-in for the platform's MulBasedataProp: a field holding several references; each row of its item type holds one in "fbasedataid".
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MulBasedataProp extends DynamicProperty implements IBasedataField, IFieldHandle {

    private static final long serialVersionUID = 1L;

    private final DynamicObjectType complexType;
    private final DynamicObjectType itemType;

    public MulBasedataProp(String name, DynamicObjectType complexType, DynamicObjectType itemType) {
        super(name);
        this.complexType = complexType;
        this.itemType = itemType;
    }

    @Override
    public DynamicObjectType getComplexType() {
        return complexType;
    }

    /** The row type of the held references. */
    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }
}
