/*
 * Declares one native call taking a value and partition count, returning long.
 */
package com.bytedance.bytehouse;

public class PythonPartition extends BaseFunction {
    public static native long pythonpartition(Object field, long numPartitions);

}
