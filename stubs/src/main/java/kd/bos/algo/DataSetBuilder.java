// Stand-in for the platform's DataSetBuilder: collects rows of a given RowMeta in memory and builds a DataSet.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class DataSetBuilder {

    private final RowMeta meta;
    private final List<Object[]> rows = new ArrayList<>();

    DataSetBuilder(RowMeta meta) {
        this.meta = meta;
    }

    public synchronized void append(Object[] values) {
        if (values.length != meta.size()) {
            throw new IllegalArgumentException("row of " + values.length + " values for " + meta.size()
                    + " columns");
        }
        Object[] row = new Object[values.length];
        for (int i = 0; i < row.length; i++) {
            row[i] = meta.convert(i, values[i]);
        }
        rows.add(row);
    }

    /** A data set over the rows appended so far. */
    public synchronized DataSet build() {
        return new DataSet(meta, new ArrayList<>(rows));
    }
}
