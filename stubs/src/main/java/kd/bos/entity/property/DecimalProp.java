// Stand-in for the platform's DecimalProp: a decimal field.
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DecimalProp extends DynamicProperty implements IFieldHandle {

    private static final long serialVersionUID = 1L;

    public DecimalProp() {
    }

    public DecimalProp(String name) {
        super(name);
    }

    /** A percentage text as a plain number, e.g. "12.5%" gives "0.125". */
    public static String percentToDoubleString(String percent) {
        String number = percent.trim();
        if (number.endsWith("%")) {
            number = number.substring(0, number.length() - 1).trim();
        }
        return new BigDecimal(number).movePointLeft(2).stripTrailingZeros().toPlainString();
    }
}
