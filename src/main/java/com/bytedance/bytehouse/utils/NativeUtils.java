package com.bytedance.bytehouse.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Loads a native library that is packed in a jar: the class-path resource is copied to a temporary
 * file, which is then loaded with {@link System#load(String)}.
 */
public final class NativeUtils {

    private NativeUtils() {
    }

    /**
     * @param path absolute class-path name of the library, e.g. "/native/libbytehouse-hash.so"
     * @throws FileNotFoundException if the class path holds no such resource
     * @throws IOException if the temporary copy can't be written
     */
    public static void loadLibraryFromJar(String path) throws IOException {
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        File temp = File.createTempFile(dot > 0 ? name.substring(0, dot) : name, dot > 0 ? name.substring(dot) : null);
        temp.deleteOnExit();
        try (InputStream in = NativeUtils.class.getResourceAsStream(path)) {
            if (in == null) {
                throw new FileNotFoundException("Native library " + path + " is not on the class path");
            }
            Files.copy(in, temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        System.load(temp.getAbsolutePath());
    }

    /** The file suffix of a native library on the running platform. */
    public static String libType() {
        String os = System.getProperty("os.name").toLowerCase();
        if (os.contains("win")) {
            return ".dll";
        }
        return os.contains("mac") || os.contains("darwin") ? ".dylib" : ".so";
    }
}
