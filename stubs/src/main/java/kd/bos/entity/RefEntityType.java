// Stand-in for the platform's RefEntityType: a referenced base-data type; its extended name is the entity number.
package kd.bos.entity;

public class RefEntityType extends BasedataEntityType {

    private static final long serialVersionUID = 1L;

    public RefEntityType(String name) {
        super(name);
    }

    public String getExtendName() {
        return getName();
    }
}
