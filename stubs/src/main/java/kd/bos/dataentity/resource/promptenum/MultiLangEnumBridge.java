// Stand-in for the platform's MultiLangEnumBridge: a text with its resource key and app, loaded through ResManager.
package kd.bos.dataentity.resource.promptenum;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;

public class MultiLangEnumBridge implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String description;
    private final String resourceId;
    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceId, String systemType) {
        this.description = description;
        this.resourceId = resourceId;
        this.systemType = systemType;
    }

    /** The text in the current language, for whoever logs or shows it. */
    public String loadKDString() {
        return ResManager.loadKDString(description, resourceId, systemType);
    }
}
