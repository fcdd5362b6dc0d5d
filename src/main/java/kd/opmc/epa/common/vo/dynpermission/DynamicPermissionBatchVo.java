package kd.opmc.epa.common.vo.dynpermission;

import java.io.Serializable;
import java.util.List;

/**
 * One dynamic permission to be saved for several execute schemes, each with its own name and
 * number.
 */
public class DynamicPermissionBatchVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final DynamicPermissionConfigVO permissionConfigVO;

    private final List<BatchPermissionProperInfo> properInfos;

    public DynamicPermissionBatchVo(DynamicPermissionConfigVO permissionConfigVO,
            List<BatchPermissionProperInfo> properInfos) {
        this.permissionConfigVO = permissionConfigVO;
        this.properInfos = properInfos;
    }

    public DynamicPermissionConfigVO getPermissionConfigVO() {
        return permissionConfigVO;
    }

    public List<BatchPermissionProperInfo> getProperInfos() {
        return properInfos;
    }
}
