// Stand-in for the platform's EntryType: the row type of an entry of an entity.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryType extends EntityType {

    private static final long serialVersionUID = 1L;

    public EntryType(String name, DynamicObjectType parent) {
        super(name, parent);
    }
}
