/*
 * Declares two native varargs 64-bit hashes; inheriting BaseFunction loads their library first.
 */
package com.bytedance.bytehouse;

public class CityHash extends BaseFunction {
    public static native long cityHash64(Object... field);
    public static native long cityHash64V2(Object... field);
}
