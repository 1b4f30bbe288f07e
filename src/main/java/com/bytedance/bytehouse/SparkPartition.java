/*
 * Declares one native call taking a value and partition count, returning long.
 */
package com.bytedance.bytehouse;

public class SparkPartition extends BaseFunction {
    public static native long sparkpartition(Object field, long numPartitions);
}
