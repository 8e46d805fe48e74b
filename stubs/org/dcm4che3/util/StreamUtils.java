/*
 * Stand-in for a utility of a DICOM toolkit that no registry serves here: written for this
 * project, with only what its code calls.
 */
package org.dcm4che3.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class StreamUtils {
    private StreamUtils() {
    }

    /** Reads len bytes, or throws EOFException when the stream ends before. */
    public static void readFully(InputStream in, byte[] b, int off, int len) throws IOException {
        while (len > 0) {
            int read = in.read(b, off, len);
            if (read < 0) {
                throw new EOFException();
            }
            off += read;
            len -= read;
        }
    }
}
