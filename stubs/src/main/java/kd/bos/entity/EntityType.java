// Stand-in for the platform's EntityType: an entity or entry type of the metadata.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class EntityType extends DynamicObjectType implements IDataEntityProperty {

    private static final long serialVersionUID = 1L;

    protected EntityType(String name, DynamicObjectType parent) {
        super(name, parent);
    }

    /** The fields of the type by name. */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty property : getProperties()) {
            if (!(property instanceof EntryProp)) {
                fields.put(property.getName(), property);
            }
        }
        return fields;
    }

    /** This type and its entry types, by name (callers read the values as types or as properties). */
    @SuppressWarnings("unchecked")
    public <T> Map<String, T> getAllEntities() {
        Map<String, T> all = new LinkedHashMap<>();
        all.put(getName(), (T) this);
        for (IDataEntityProperty property : getProperties()) {
            if (property instanceof EntryProp) {
                DynamicObjectType item = ((EntryProp) property).getDynamicCollectionItemPropertyType();
                if (item instanceof EntityType) {
                    all.putAll(((EntityType) item).<T>getAllEntities());
                }
            }
        }
        return all;
    }
}
