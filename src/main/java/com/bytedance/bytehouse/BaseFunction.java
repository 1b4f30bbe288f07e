package com.bytedance.bytehouse;

import com.bytedance.bytehouse.utils.NativeUtils;

/**
 * Any static call on a subclass initializes this class first, so the library is loaded before any
 * native call.
 */
public abstract class BaseFunction {
    // Load the native hash library bundled in the jar before any native method is used.
    static {
        try {
            NativeUtils.loadLibraryFromJar("/native/libbytehouse-hash" + NativeUtils.libType());
        } catch (Exception e) {
            // A failed load becomes ExceptionInInitializerError, and later uses of every subclass
            // then throw NoClassDefFoundError.
            throw new RuntimeException(e);
        }
    }
}
