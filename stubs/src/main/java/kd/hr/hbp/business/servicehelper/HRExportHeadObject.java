// Stand-in for the platform's HRExportHeadObject: one column of an exported sheet (the data key and its title).
package kd.hr.hbp.business.servicehelper;

public class HRExportHeadObject {

    private final String fieldKey;
    private final String name;

    public HRExportHeadObject(String fieldKey, String name) {
        this.fieldKey = fieldKey;
        this.name = name;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public String getName() {
        return name;
    }
}
