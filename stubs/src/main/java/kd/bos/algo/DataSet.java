// Stand-in for the platform's DataSet: a one-pass cursor over rows held in memory (rows of the store, or rows
// appended to a DataSetBuilder); close() drops the rows that are left.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

import kd.bos.dataentity.entity.DynamicObject;

public class DataSet implements Iterable<Row> {

    private final LinkedList<Row> rows = new LinkedList<>();

    DataSet(RowMeta meta, List<Object[]> values) {
        for (Object[] row : values) {
            rows.add(new Row(meta, row));
        }
    }

    /**
     * A data set over flat rows of the store (as Store.query gives them), with one column per selected field,
     * named by its alias where it has one ("a.b c" or "a.b as c").
     */
    public static DataSet of(String selectFields, List<DynamicObject> flatRows) {
        List<String> paths = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        for (String part : selectFields == null ? new String[0] : selectFields.split(",")) {
            String[] words = part.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            paths.add(words[0]);
            labels.add(words.length > 1 ? words[words.length - 1] : words[0]);
        }
        List<Object[]> values = new ArrayList<>();
        for (DynamicObject flat : flatRows) {
            Object[] row = new Object[paths.size()];
            for (int i = 0; i < row.length; i++) {
                String label = labels.get(i);
                row[i] = flat.values().containsKey(label) ? flat.values().get(label) : flat.get(paths.get(i));
            }
            values.add(row);
        }
        DataType[] types = new DataType[paths.size()];
        return new DataSet(new RowMeta(labels.toArray(new String[0]), types), values);
    }

    public synchronized boolean hasNext() {
        return !rows.isEmpty();
    }

    public synchronized Row next() {
        if (rows.isEmpty()) {
            throw new NoSuchElementException();
        }
        return rows.removeFirst();
    }

    /** An iterator over the same cursor: what it gives is consumed from the data set. */
    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return DataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return DataSet.this.next();
            }
        };
    }

    public synchronized void close() {
        rows.clear();
    }
}
