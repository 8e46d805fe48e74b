/*
 * Stand-in for the bulk data reference of a DICOM toolkit that no registry serves here: written
 * for this project, with only what its code calls.
 */
package org.dcm4che3.data;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Paths;

/**
 * A value left in a file: the file's URI, the offset and length of the value in it, and the
 * byte order it was written in.
 */
public class BulkData {
    private final String uri;
    private final long offset;
    private final long length;
    private final boolean bigEndian;

    public BulkData(String uri, long offset, long length, boolean bigEndian) {
        this.uri = uri;
        this.offset = offset;
        this.length = length;
        this.bigEndian = bigEndian;
    }

    public String getURI() {
        return uri;
    }

    /** @return the URI without a query, which names only the file */
    public String uriWithoutOffsetAndLength() {
        int query = uri.indexOf('?');
        return query < 0 ? uri : uri.substring(0, query);
    }

    public long offset() {
        return offset;
    }

    public long longLength() {
        return length;
    }

    public int length() {
        return (int) length;
    }

    public boolean bigEndian() {
        return bigEndian;
    }

    /** @return a stream of the file positioned at the value; the caller reads the length */
    public InputStream openStream() throws IOException {
        FileInputStream in = new FileInputStream(Paths.get(URI.create(uriWithoutOffsetAndLength())).toFile());
        in.getChannel().position(offset);
        return in;
    }
}
