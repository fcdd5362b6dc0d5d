// Stand-in for the platform's IBasedataField: a field that refers to rows of another entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IBasedataField {

    /** The type of the referred entity. */
    DynamicObjectType getComplexType();
}
