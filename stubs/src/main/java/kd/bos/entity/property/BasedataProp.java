// Stand-in for the platform's BasedataProp: a reference field to a row of another entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Holds the referred entity's type; getBaseEntityId gives that type's name, or null when none was
 * given.
 */
public class BasedataProp extends DynamicProperty implements IBasedataField {

    private static final long serialVersionUID = 1L;

    private DynamicObjectType complexType;

    public BasedataProp() {
    }

    public BasedataProp(String name, DynamicObjectType complexType) {
        super(name);
        this.complexType = complexType;
    }

    public DynamicObjectType getDynamicComplexPropertyType() {
        return complexType;
    }

    public String getBaseEntityId() {
        return complexType == null ? null : complexType.getName();
    }

    @Override
    public DynamicObjectType getComplexType() {
        return complexType;
    }
}
