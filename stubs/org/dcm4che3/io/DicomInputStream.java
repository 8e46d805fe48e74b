/*
 * Stand-in for the DICOM reader of a DICOM toolkit that no registry serves here: written for this
 * project, with only what its code calls. It reads Implicit VR Little Endian, Explicit VR Big
 * Endian and, for any other transfer syntax, Explicit VR Little Endian.
 */
package org.dcm4che3.io;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.BulkData;
import org.dcm4che3.data.Fragments;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.dcm4che3.util.StreamUtils;

/**
 * Reads a DICOM Part 10 file: the File Meta Information, then the data set.
 */
public class DicomInputStream implements Closeable {

    /** Whether Waveform Data is loaded, or left in the file as {@link BulkData}. */
    public enum IncludeBulkData {
        YES, URI
    }

    private final String uri;
    private final InputStream in;
    private long pos;
    private IncludeBulkData includeBulkData = IncludeBulkData.YES;
    private Attributes fmi;
    private String tsuid;
    private boolean bigEndian;
    private boolean explicitVR = true;
    private final byte[] header = new byte[8];
    private int tag;
    private VR vr;
    private long length;

    public DicomInputStream(File file) throws IOException {
        uri = file.toURI().toString();
        in = new BufferedInputStream(new FileInputStream(file), 64 * 1024);
    }

    public void setIncludeBulkData(IncludeBulkData includeBulkData) {
        this.includeBulkData = includeBulkData;
    }

    /**
     * Reads the preamble, "DICM" and group 0002, which starts with its group length.
     */
    public Attributes readFileMetaInformation() throws IOException {
        byte[] preamble = new byte[132];
        readFully(preamble, 0, preamble.length);
        if (!"DICM".equals(new String(preamble, 128, 4, StandardCharsets.ISO_8859_1))) {
            throw new IOException("Not a DICOM Part 10 file: " + uri);
        }
        fmi = new Attributes(false);
        readAttributes(fmi, pos + 12);
        readAttributes(fmi, pos + (fmi.getInt(Tag.FileMetaInformationGroupLength, 0) & 0xffff_ffffL));
        tsuid = fmi.getString(Tag.TransferSyntaxUID);
        return fmi;
    }

    public Attributes getFileMetaInformation() {
        return fmi;
    }

    public String getTransferSyntax() {
        return tsuid;
    }

    /** @return the files this stream created; it reads a file, so none */
    public List<File> getBulkDataFiles() {
        return Collections.emptyList();
    }

    public Attributes readDataset() throws IOException {
        bigEndian = UID.ExplicitVRBigEndian.equals(tsuid);
        explicitVR = !UID.ImplicitVRLittleEndian.equals(tsuid);
        Attributes dataset = new Attributes(bigEndian);
        readAttributes(dataset, Long.MAX_VALUE);
        return dataset;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }

    /*
     * Reads elements up to end, the end of the file or an Item Delimitation Item.
     */
    private void readAttributes(Attributes attrs, long end) throws IOException {
        while (pos < end && readHeader()) {
            if (tag == Tag.ItemDelimitationItem) {
                return;
            }
            if (vr == null) {
                vr = implicitVR(tag, attrs);
            }
            if (vr == VR.UN && length < 0) {
                vr = VR.SQ;
            }
            int elementTag = tag;
            VR elementVR = vr;
            attrs.setValue(elementTag, elementVR, readValue());
        }
    }

    /*
     * The VRs of the tags that this project reads and writes; any other stays UN.
     */
    private static VR implicitVR(int tag, Attributes attrs) {
        switch (tag) {
            case Tag.WaveformSequence:
            case Tag.ChannelDefinitionSequence:
                return VR.SQ;
            case Tag.NumberOfWaveformChannels:
            case Tag.WaveformBitsAllocated:
            case Tag.WaveformBitsStored:
                return VR.US;
            case Tag.NumberOfWaveformSamples:
                return VR.UL;
            case Tag.SamplingFrequency:
                return VR.DS;
            case Tag.WaveformSampleInterpretation:
                return VR.CS;
            case Tag.MultiplexGroupLabel:
                return VR.SH;
            case Tag.SOPClassUID:
            case Tag.SOPInstanceUID:
                return VR.UI;
            case Tag.WaveformData:
                return attrs.getInt(Tag.WaveformBitsAllocated, 0) > 8 ? VR.OW : VR.OB;
            default:
                return VR.UN;
        }
    }

    /*
     * Reads a tag and its VR and length, the VR null where there is none; false at the end of the
     * file.
     */
    private boolean readHeader() throws IOException {
        int first = in.read();
        if (first < 0) {
            return false;
        }
        header[0] = (byte) first;
        pos++;
        readFully(header, 1, 7);
        ByteBuffer buf = ByteBuffer.wrap(header).order(bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
        tag = (buf.getShort(0) & 0xffff) << 16 | buf.getShort(2) & 0xffff;
        vr = null;
        int len = buf.getInt(4);
        if (explicitVR && (tag >>> 16) != 0xFFFE) {
            vr = VR.valueOf(new String(header, 4, 2, StandardCharsets.ISO_8859_1));
            len = buf.getShort(6) & 0xffff;
            if (vr.longHeader()) {
                readFully(header, 4, 4);
                len = buf.getInt(4);
            }
        }
        length = len == -1 ? -1 : len & 0xffff_ffffL;
        return true;
    }

    private Object readValue() throws IOException {
        if (vr == VR.SQ) {
            return readSequence();
        }
        boolean bulk = includeBulkData == IncludeBulkData.URI && tag == Tag.WaveformData;
        if (length < 0) {
            Fragments fragments = new Fragments(vr, bigEndian, 8);
            while (readHeader() && tag == Tag.Item) {
                fragments.add(readBytes(bulk));
            }
            return fragments;
        }
        return readBytes(bulk);
    }

    private Object readBytes(boolean bulk) throws IOException {
        if (bulk) {
            BulkData value = new BulkData(uri, pos, length, bigEndian);
            in.skipNBytes(length);
            pos += length;
            return value;
        }
        byte[] value = new byte[(int) length];
        readFully(value, 0, value.length);
        return value;
    }

    private Sequence readSequence() throws IOException {
        Sequence seq = new Sequence();
        long end = length < 0 ? Long.MAX_VALUE : pos + length;
        while (pos < end && readHeader() && tag == Tag.Item) {
            Attributes item = new Attributes(bigEndian);
            readAttributes(item, length < 0 ? Long.MAX_VALUE : pos + length);
            seq.add(item);
        }
        return seq;
    }

    private void readFully(byte[] b, int off, int len) throws IOException {
        StreamUtils.readFully(in, b, off, len);
        pos += len;
    }
}
