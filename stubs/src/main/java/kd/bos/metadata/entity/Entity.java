// Stand-in for the platform's root entity node of an EntityMetadata; the stand-in configures no permission dimension.
package kd.bos.metadata.entity;

import kd.bos.metadata.perm.PermissionDimension;

public class Entity {

    /** None: the business app of an entity then comes from its bos_formmeta row. */
    public PermissionDimension getPermissionDimension() {
        return null;
    }
}
