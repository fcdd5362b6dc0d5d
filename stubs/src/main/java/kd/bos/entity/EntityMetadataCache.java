// Stand-in for the platform's EntityMetadataCache: the shared type of an entity number (DynamicObjectType.of, filled from the schema resource).
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public final class EntityMetadataCache {

    private EntityMetadataCache() {
    }

    /** The type of the entity; a blank number names no entity and fails. */
    public static MainEntityType getDataEntityType(String entityNumber) {
        if (entityNumber == null || entityNumber.trim().isEmpty()) {
            throw new IllegalArgumentException("No entity metadata for the number '" + entityNumber + "'.");
        }
        return (MainEntityType) DynamicObjectType.of(entityNumber);
    }
}
