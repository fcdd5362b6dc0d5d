// Stand-in for the platform's LargeTextProp: a large text field.
package kd.bos.entity.property;

public class LargeTextProp extends TextProp {

    private static final long serialVersionUID = 1L;
}
