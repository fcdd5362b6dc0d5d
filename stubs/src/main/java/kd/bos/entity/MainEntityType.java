// Stand-in for the platform's MainEntityType: the type of an entity number (see DynamicObjectType.of).
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class MainEntityType extends EntityType {

    private static final long serialVersionUID = 1L;

    private String appId = "epa";
    private String mainOrg = "org";

    public MainEntityType(String name) {
        super(name, null);
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getMainOrg() {
        return mainOrg;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }

    /** The fields of this type and of its entry types, by name; a header field wins over an entry field of its name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (EntityType entity : this.<EntityType>getAllEntities().values()) {
            entity.getFields().forEach(fields::putIfAbsent);
        }
        return fields;
    }
}
