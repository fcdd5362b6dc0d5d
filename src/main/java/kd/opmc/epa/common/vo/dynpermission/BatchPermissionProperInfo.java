package kd.opmc.epa.common.vo.dynpermission;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The execute scheme of one permission of a batch save, with the name and number of the
 * permission created for it.
 */
public class BatchPermissionProperInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final DynamicObject executeScheme;

    private final String permissionName;

    private final String permissionNumber;

    public BatchPermissionProperInfo(DynamicObject executeScheme, String permissionName, String permissionNumber) {
        this.executeScheme = executeScheme;
        this.permissionName = permissionName;
        this.permissionNumber = permissionNumber;
    }

    public DynamicObject getExecuteScheme() {
        return executeScheme;
    }

    public String getPermissionName() {
        return permissionName;
    }

    public String getPermissionNumber() {
        return permissionNumber;
    }
}
