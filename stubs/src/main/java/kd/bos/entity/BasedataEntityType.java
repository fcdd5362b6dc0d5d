// Stand-in for the platform's BasedataEntityType: the type of a base-data entity; every entity number gets one (see DynamicObjectType.of), with the usual base-data field names.
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {

    private static final long serialVersionUID = 1L;

    public BasedataEntityType(String name) {
        super(name);
    }

    public String getNameProperty() {
        return "name";
    }

    public String getNumberProperty() {
        return "number";
    }

    public String getBillStatus() {
        return "status";
    }

    public String getForbidStatus() {
        return "enable";
    }

    public String getMasteridPropName() {
        return "masterid";
    }
}
