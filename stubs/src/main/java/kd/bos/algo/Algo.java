// Stand-in for the platform's Algo: a named in-memory computation context that makes data set builders.
package kd.bos.algo;

public class Algo {

    private Algo() {
    }

    /** The name only tells the platform's data sets apart; here every Algo is the same. */
    public static Algo create(String name) {
        return new Algo();
    }

    public DataSetBuilder createDataSetBuilder(RowMeta meta) {
        return new DataSetBuilder(meta);
    }
}
