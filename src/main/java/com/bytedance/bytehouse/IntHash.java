/*
 * Declares one native 64-bit hash over a single object argument.
 */
package com.bytedance.bytehouse;

public class IntHash extends BaseFunction {
    public static native long intHash64(Object field);
}
