/*
 * Stand-in for a utility of a DICOM toolkit that no registry serves here: written for this
 * project, with only what its code calls.
 */
package org.dcm4che3.util;

import java.io.Closeable;
import java.io.IOException;

public final class SafeClose {
    private SafeClose() {
    }

    /** Closes the resource, if any, and ignores a failure. */
    public static void close(Closeable io) {
        if (io != null) {
            try {
                io.close();
            } catch (IOException ignore) {
            }
        }
    }
}
