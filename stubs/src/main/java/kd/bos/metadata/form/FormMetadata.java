// Stand-in for the platform's FormMetadata: the controls of an entity's form, one per field and entry of its type.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;

public class FormMetadata {

    private final List<ControlAp<?>> items = new ArrayList<>();

    /**
     * Controls come only from the entity type's properties, with no containers or layout, unlike
     * the platform's FormMetadata, which holds what the form designer saved.
     */
    public FormMetadata(MainEntityType type) {
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                items.add(new EntryAp(property.getName()));
                for (IDataEntityProperty field : ((EntryProp) property).getDynamicCollectionItemPropertyType()
                        .getProperties()) {
                    items.add(new EntryFieldAp(field.getName()));
                }
            } else {
                items.add(new FieldAp(property.getName()));
            }
        }
    }

    public List<ControlAp<?>> getItems() {
        return items;
    }
}
