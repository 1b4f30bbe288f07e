/*
 * Declares two native varargs 64-bit hashes; inheriting BaseFunction loads their library first.
 */
package com.bytedance.bytehouse;

public class XxHash extends BaseFunction  {
    public static native long xxHash64(Object... field);
    public static native long xxHash64V2(Object... field);
}
