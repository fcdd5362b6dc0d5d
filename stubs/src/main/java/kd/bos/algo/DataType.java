// Stand-in for the platform's DataType: the kinds of values a column of an Algo data set holds.
package kd.bos.algo;

public enum DataType {
    LongType,
    StringType,
    BooleanType
}
