// Stand-in for the platform's RowMeta: the column names and types of the rows of a data set.
package kd.bos.algo;

import java.util.Arrays;

public class RowMeta {

    private final String[] fields;
    private final DataType[] types;

    public RowMeta(String[] fields, DataType[] types) {
        this.fields = fields.clone();
        this.types = types == null ? null : types.clone();
    }

    /** The position of a column by its name or alias; IllegalArgumentException when there is none. */
    int indexOf(String field) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].equalsIgnoreCase(field)) {
                return i;
            }
        }
        throw new IllegalArgumentException("no field " + field + " in " + Arrays.toString(fields));
    }

    int size() {
        return fields.length;
    }

    /** A value as its column's type holds it: a Long, a String or a Boolean. */
    Object convert(int index, Object value) {
        DataType type = types == null || index >= types.length ? null : types[index];
        if (value == null || type == null) {
            return value;
        }
        switch (type) {
            case LongType:
                return value instanceof Number ? Long.valueOf(((Number) value).longValue())
                        : Long.valueOf(new java.math.BigDecimal(value.toString().trim()).longValue());
            case BooleanType:
                return value instanceof Boolean ? value : Boolean.valueOf("1".equals(value.toString())
                        || "true".equalsIgnoreCase(value.toString()));
            default:
                return value.toString();
        }
    }
}
