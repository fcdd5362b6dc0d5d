// Stand-in for the platform's VarcharProp: a plain character field.
package kd.bos.entity.property;

public class VarcharProp extends TextProp {

    private static final long serialVersionUID = 1L;
}
