// Stand-in for the performance base's EntityMetaDataUtils: the caption of a drop-down item of an entity's field, from the entity's metadata (its ComboProp items).
package kd.opmc.pbs.common.utils;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;

public final class EntityMetaDataUtils {

    private EntityMetaDataUtils() {
    }

    /** The caption of the item of that value, or "" when the field has no such item. */
    public static String getEntityComboFieldItemName(String entityNumber, String field, String value) {
        IDataEntityProperty property = EntityMetadataCache.getDataEntityType(entityNumber).getProperty(field);
        if (property instanceof ComboProp) {
            for (ValueMapItem item : ((ComboProp) property).getComboItems()) {
                if (item.getValue() != null && item.getValue().equals(value)) {
                    return item.getName() == null ? "" : item.getName().toString();
                }
            }
        }
        return "";
    }
}
