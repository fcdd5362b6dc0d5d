// Stand-in for the platform's MetadataDao: the form and entity metadata of an entity number, made from its entity type.
package kd.bos.metadata.dao;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;

public final class MetadataDao {

    private MetadataDao() {
    }

    /** The metadata id of a number; in the stand-in a form and its entity are named by the number itself. */
    public static String getIdByNumber(String number, MetaCategory category) {
        return number;
    }

    /** A FormMetadata or an EntityMetadata, by category. */
    public static Object readRuntimeMeta(String id, MetaCategory category) {
        if (category == MetaCategory.Form) {
            return new FormMetadata(EntityMetadataCache.getDataEntityType(id));
        }
        return new EntityMetadata();
    }
}
