/*
 * Opens a reader over the WaveformData of one Waveform Sequence item, choosing the decoder by the
 * data set's transfer syntax and the parser by the Java type of the value. Under T.261,
 * encapsulated fragments that are all bulk data are parsed in place from their file by item offset
 * and length. Any other T.261 value is first copied into memory, with the Basic Offset Table
 * fragment left out. Native bulk data is read from its file, and an inline byte array is wrapped.
 * Both native paths are clipped to the length the descriptor expects.
 */
package org.dcm4che3.opencv.waveform;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.BulkData;
import org.dcm4che3.data.Fragments;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.dcm4che3.util.StreamUtils;
import org.weasis.opencv.natives.NativeLibrary;
import org.weasis.opencv.waveform.NativeWaveformReader;
import org.weasis.opencv.waveform.T261WaveformReader;
import org.weasis.opencv.waveform.WaveformReader;

/**
 * Opens a reader for the {@code WaveformData} of a Waveform Sequence Item, T.261 or native,
 * reading file backed bulk data in place where possible.
 */
public final class WaveformReaders {
    static {
        NativeLibrary.loadLibraryFromLibraryName();
    }

    private WaveformReaders() {
    }

    /**
     * @param item a Waveform Sequence Item
     * @param tsuid the transfer syntax UID of the data set
     * @return a reader over the {@code WaveformData}
     * @throws IOException the data or the backing file could not be accessed
     */
    public static WaveformReader open(Attributes item, String tsuid) throws IOException {
        // Builds the descriptor from the item itself; callers that already hold one use the
        // overload below and skip parsing the item twice.
        return open(item, WaveformDescriptor.of(item), tsuid);
    }

    public static WaveformReader open(Attributes item, WaveformDescriptor desc, String tsuid)
            throws IOException {
        VR.Holder vr = new VR.Holder();
        Object value = item.getValue(Tag.WaveformData, vr);
        if (value == null) {
            throw new IOException("No Waveform Data in the Waveform Sequence Item");
        }
        // The transfer syntax, not the shape of the value, picks the decoder, so an inline byte
        // array under T.261 is parsed as a whole T.261 stream.
        if (T261TransferSyntax.isT261(tsuid)) {
            return openT261(value, desc);
        }
        return openNative(value, desc, item.bigEndian());
    }

    private static WaveformReader openT261(Object value, WaveformDescriptor desc) throws IOException {
        if (value instanceof Fragments) {
            // preferred path: read the fragments in place from the source, the T.261 parser
            // works on the file directly
            Fragments fragments = (Fragments) value;
            List<BulkData> items = bulkItems(fragments);
            if (items != null) {
                // One entry per item, e.g. items at file offsets 300 and 428 with lengths 120 and
                // 80 give positions {300, 428} and lengths {120, 80}.
                long[] positions = new long[items.size()];
                long[] lengths = new long[items.size()];
                for (int i = 0; i < items.size(); i++) {
                    positions[i] = items.get(i).offset();
                    lengths[i] = items.get(i).longLength();
                }
                // The file path is taken from the first item and is passed with the offsets of
                // every item.
                return T261WaveformReader.ofFile(pathOf(items.get(0)), positions, lengths,
                    desc.getSamplingFrequency());
            }
            // Reached when some fragment is inline or no item follows the offset table; in the
            // latter case the stream is empty.
            return T261WaveformReader.ofMemory(concatenate(fragments), desc.getSamplingFrequency());
        }
        if (value instanceof BulkData) {
            return T261WaveformReader.ofMemory(readAll((BulkData) value), desc.getSamplingFrequency());
        }
        if (value instanceof byte[]) {
            return T261WaveformReader.ofMemory((byte[]) value, desc.getSamplingFrequency());
        }
        throw new IOException("Unsupported Waveform Data value: " + value.getClass().getName());
    }

    private static WaveformReader openNative(Object value, WaveformDescriptor desc, boolean datasetBigEndian)
            throws IOException {
        if (value instanceof BulkData) {
            BulkData bulk = (BulkData) value;
            // The length is the smaller of the element and the expected samples, e.g. 3 channels
            // of 1 one-byte sample give 3, so a 4-byte padded element is read as 3 bytes; byte
            // order comes from the bulk data itself.
            return NativeWaveformReader.ofFile(pathOf(bulk), bulk.offset(),
                Math.min(bulk.longLength(), desc.getNativeLength()), desc.getChannels(),
                desc.getInterpretation(), bulk.bigEndian(), desc.getSamplingFrequency());
        }
        if (value instanceof byte[]) {
            // an inline element takes its byte order from the data set
            byte[] bytes = (byte[]) value;
            // The cast cannot overflow, because the minimum is never larger than bytes.length,
            // which is an int.
            return NativeWaveformReader.ofMemory(ByteBuffer.wrap(bytes, 0, (int) Math.min(bytes.length,
                desc.getNativeLength())), desc.getChannels(), desc.getInterpretation(), datasetBigEndian,
                desc.getSamplingFrequency());
        }
        if (value instanceof Fragments) {
            throw new IOException("Encapsulated Waveform Data in a native transfer syntax");
        }
        throw new IOException("Unsupported Waveform Data value: " + value.getClass().getName());
    }

    /*
     * The items after the Basic Offset Table fragment when all of them are bulk data, else null.
     */
    private static List<BulkData> bulkItems(Fragments fragments) {
        // Index 0 is the Basic Offset Table, so collection starts at 1.
        List<BulkData> items = new ArrayList<>(fragments.size());
        for (int i = 1; i < fragments.size(); i++) {
            Object fragment = fragments.get(i);
            if (!(fragment instanceof BulkData)) {
                return null;
            }
            items.add((BulkData) fragment);
        }
        // An empty list becomes null too, which sends the caller to the in-memory path.
        return items.isEmpty() ? null : items;
    }

    private static byte[] concatenate(Fragments fragments) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Skips the offset table at index 0; fragments that are neither byte arrays nor bulk data
        // add nothing.
        for (int i = 1; i < fragments.size(); i++) {
            Object fragment = fragments.get(i);
            if (fragment instanceof byte[]) {
                out.write((byte[]) fragment);
            } else if (fragment instanceof BulkData) {
                out.write(readAll((BulkData) fragment));
            }
        }
        return out.toByteArray();
    }

    private static byte[] readAll(BulkData bulk) throws IOException {
        // Reads exactly bulk.length() bytes into one array, so the whole value is held in memory.
        byte[] bytes = new byte[bulk.length()];
        InputStream in = bulk.openStream();
        try {
            StreamUtils.readFully(in, bytes, 0, bytes.length);
        } finally {
            // Closed in finally so that a failed read still releases the stream.
            in.close();
        }
        return bytes;
    }

    /**
     * Strips any offset and length from the bulk data URI so that the path names the whole file;
     * an IllegalArgumentException from building the URI or path is reported as an IOException.
     */
    static Path pathOf(BulkData bulk) throws IOException {
        try {
            return Paths.get(URI.create(bulk.uriWithoutOffsetAndLength()));
        } catch (IllegalArgumentException e) {
            throw new IOException("Bulk data is not a local file: " + bulk.getURI(), e);
        }
    }
}
