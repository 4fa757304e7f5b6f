package com.mf.java.ui.utils;

import java.io.Closeable;
import java.io.IOException;

public class ResourceUtils {

    /**
     * Closes the given resource, if any, ignoring a failure to close it.
     */
    public static void safeClose(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        // Only an IOException is swallowed; a RuntimeException from close still propagates.
        try {
            closeable.close();
        } catch (IOException e) {
            // nothing to do: the resource is no longer used
        }
    }
}
