// Stand-in for the platform's PKFieldProp: the primary-key field (a long id).
package kd.bos.entity.property;

public class PKFieldProp extends LongProp {

    private static final long serialVersionUID = 1L;

    public PKFieldProp() {
    }

    public PKFieldProp(String name) {
        super(name);
    }
}
