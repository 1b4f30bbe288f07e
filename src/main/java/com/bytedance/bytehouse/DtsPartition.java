/*
 * Declares one native call taking a value and partition count, returning long.
 */
package com.bytedance.bytehouse;

public class DtsPartition extends BaseFunction {
    public static native long dtspartition(Object field, long numPartitions);
}
