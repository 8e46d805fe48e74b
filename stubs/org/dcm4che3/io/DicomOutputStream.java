/*
 * Stand-in for the DICOM writer of a DICOM toolkit that no registry serves here: written for this
 * project, with only what its code calls. It writes Implicit VR Little Endian, Explicit VR Big
 * Endian and, for any other transfer syntax, Explicit VR Little Endian.
 */
package org.dcm4che3.io;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.BulkData;
import org.dcm4che3.data.Fragments;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.dcm4che3.util.StreamUtils;

/**
 * Writes a data set, with or without File Meta Information. Sequences, items and encapsulated
 * values get undefined lengths; group lengths other than that of group 0002 are left out.
 */
public class DicomOutputStream implements Closeable {
    private final OutputStream out;
    private final byte[] header = new byte[12];
    private boolean bigEndian;
    private boolean explicitVR;

    public DicomOutputStream(OutputStream out, String tsuid) {
        this.out = out;
        setTransferSyntax(tsuid);
    }

    private void setTransferSyntax(String tsuid) {
        bigEndian = UID.ExplicitVRBigEndian.equals(tsuid);
        explicitVR = !UID.ImplicitVRLittleEndian.equals(tsuid);
    }

    /** The stand-in knows one encoding, see {@link DicomEncodingOptions}. */
    public void setEncodingOptions(DicomEncodingOptions encOpts) {
    }

    /**
     * @param fmi     the File Meta Information, written in Explicit VR Little Endian after the
     *                preamble, and naming the transfer syntax of the data set; or null
     * @param dataset the data set
     */
    public void writeDataset(Attributes fmi, Attributes dataset) throws IOException {
        if (fmi != null) {
            ByteArrayOutputStream group = new ByteArrayOutputStream();
            new DicomOutputStream(group, UID.ExplicitVRLittleEndian).writeDataset(null, fmi);
            out.write(new byte[128]);
            out.write("DICM".getBytes(StandardCharsets.ISO_8859_1));
            setTransferSyntax(UID.ExplicitVRLittleEndian);
            writeHeader(Tag.FileMetaInformationGroupLength, VR.UL, 4);
            out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(group.size()).array());
            group.writeTo(out);
            setTransferSyntax(fmi.getString(Tag.TransferSyntaxUID));
        }
        writeAttributes(dataset);
    }

    public void finish() throws IOException {
        out.flush();
    }

    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public void close() throws IOException {
        out.close();
    }

    private void writeAttributes(Attributes attrs) throws IOException {
        VR.Holder vr = new VR.Holder();
        for (int tag : attrs.tags()) {
            Object value = attrs.getValue(tag, vr);
            if ((tag & 0xffff) == 0) {
                // a group length would no longer match the values written
                continue;
            }
            if (value instanceof Sequence) {
                writeHeader(tag, VR.SQ, -1);
                for (Attributes item : (Sequence) value) {
                    writeHeader(Tag.Item, null, -1);
                    writeAttributes(item);
                    writeHeader(Tag.ItemDelimitationItem, null, 0);
                }
                writeHeader(Tag.SequenceDelimitationItem, null, 0);
            } else if (value instanceof Fragments) {
                writeHeader(tag, vr.vr, -1);
                for (Object fragment : (Fragments) value) {
                    writeValue(Tag.Item, null, fragment, bigEndian);
                }
                writeHeader(Tag.SequenceDelimitationItem, null, 0);
            } else {
                writeValue(tag, vr.vr, value, attrs.bigEndian());
            }
        }
    }

    /*
     * Writes a value padded to even length, swapped when it is held in the other byte order.
     */
    private void writeValue(int tag, VR vr, Object value, boolean valueBigEndian) throws IOException {
        byte[] bytes;
        if (value instanceof BulkData) {
            BulkData bulk = (BulkData) value;
            bytes = new byte[bulk.length()];
            try (InputStream in = bulk.openStream()) {
                StreamUtils.readFully(in, bytes, 0, bytes.length);
            }
            valueBigEndian = bulk.bigEndian();
        } else if (value instanceof String) {
            bytes = ((String) value).getBytes(StandardCharsets.ISO_8859_1);
        } else {
            bytes = value != null ? (byte[]) value : new byte[0];
        }
        if (vr != null && vr.unit() > 1 && valueBigEndian != bigEndian) {
            bytes = swap(bytes, vr.unit());
        }
        int padded = (bytes.length + 1) & ~1;
        writeHeader(tag, vr, padded);
        out.write(bytes);
        if (padded > bytes.length) {
            out.write(value instanceof String && vr != VR.UI ? ' ' : 0);
        }
    }

    private static byte[] swap(byte[] bytes, int unit) {
        byte[] swapped = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            swapped[i] = bytes[i - i % unit + unit - 1 - i % unit];
        }
        return swapped;
    }

    /*
     * A length of -1 is undefined; a null VR, for items and delimiters, writes none.
     */
    private void writeHeader(int tag, VR vr, int length) throws IOException {
        ByteBuffer buf = ByteBuffer.wrap(header).order(bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
        buf.putShort((short) (tag >>> 16)).putShort((short) tag);
        if (!explicitVR || vr == null) {
            buf.putInt(length);
        } else {
            buf.put(vr.name().getBytes(StandardCharsets.ISO_8859_1));
            if (vr.longHeader()) {
                buf.putShort((short) 0).putInt(length);
            } else {
                buf.putShort((short) length);
            }
        }
        out.write(header, 0, buf.position());
    }
}
