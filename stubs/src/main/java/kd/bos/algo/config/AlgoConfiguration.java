// Stand-in for the platform's AlgoConfiguration: Algo settings, read from system properties with a default.
package kd.bos.algo.config;

public enum AlgoConfiguration {

    /** The most cells that all in-memory data sets may hold together. */
    MM_LIMIT_GLOBALMAXCELLS("algo.mm.limit.globalmaxcells", 100_000_000);

    private final String key;
    private final int defaultValue;

    AlgoConfiguration(String key, int defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public int getInt() {
        return Integer.getInteger(key, defaultValue);
    }
}
