// Stand-in for the platform's BOSExpression: the text of an expression (a data rule script).
package kd.bos.entity.formula;

import java.io.Serializable;

public class BOSExpression implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String expression;

    public BOSExpression(String expression) {
        this.expression = expression;
    }

    @Override
    public String toString() {
        return expression;
    }
}
