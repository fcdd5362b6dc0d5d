// Stand-in for the platform's MulComboProp: a drop-down field that takes several items.
package kd.bos.entity.property;

public class MulComboProp extends ComboProp {

    private static final long serialVersionUID = 1L;
}
