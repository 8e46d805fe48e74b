package org.dcm4che3.opencv.waveform;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.BulkData;
import org.dcm4che3.data.Fragments;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.dcm4che3.util.SafeClose;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.weasis.opencv.natives.NativeLibrary;
import org.weasis.opencv.waveform.T261Parameters;
import org.weasis.opencv.waveform.T261WaveformWriter;
import org.weasis.opencv.waveform.WaveformReader;

/**
 * One multiplex group encoded for the transcoded data set: the {@code WaveformData} value plus the
 * scratch file that backs it.
 *
 * <p>The backing scratch file is deleted by {@link #close()}; keep the instance open until the
 * data set has been written.
 */
public final class EncodedWaveform implements Closeable {
    static {
        // The native library is loaded once, when the class is first used, before any Mat is
        // created or read.
        NativeLibrary.loadLibraryFromLibraryName();
    }

    private final File file;
    private final VR vr;
    private final Object value;
    private final int items;
    private final long samples;

    private EncodedWaveform(File file, VR vr, Object value, int items, long samples) {
        this.file = file;
        this.vr = vr;
        this.value = value;
        this.items = items;
        this.samples = samples;
    }

    /**
     * Encodes the source as one T.261 stream: the items concatenated in one scratch file, preceded
     * by a Basic Offset Table.
     *
     * @param source        the opened source
     * @param parameters    the T.261 parameters of the output stream
     * @param tmpDir        the directory of the scratch file, if any
     * @return the encoded stream
     * @throws IOException the source could not be read or the stream not written; the scratch
     *                     file is deleted
     */
    public static EncodedWaveform encodeT261(WaveformReader source, T261Parameters parameters, File tmpDir)
            throws IOException {
        // The scratch file holds the item values back to back, and the returned Fragments
        // reference it, so it must outlive the write of the data set.
        File file = File.createTempFile("t261-", ".bws", tmpDir);
        try {
            List<Long> lengths = new ArrayList<>();
            OutputStream out = new BufferedOutputStream(new FileOutputStream(file), 64 * 1024);
            try {
                // The item callback cannot throw IOException, so a write failure is wrapped in
                // UncheckedIOException and unwrapped in the catch below. Items are recorded in the
                // order the writer emits them.
                T261WaveformWriter.encode(source, parameters, item -> {
                    try {
                        out.write(item);
                        lengths.add(Long.valueOf(item.length));
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                });
            } catch (UncheckedIOException e) {
                throw e.getCause();
            } finally {
                // The file is closed before its fragments are built, so every referenced byte is
                // already on disk.
                out.close();
            }
            return new EncodedWaveform(file, VR.OB, fragmentsOf(file, lengths), lengths.size(), source.length());
        } catch (IOException | RuntimeException e) {
            file.delete();
            throw e;
        }
    }

    /**
     * Decodes the source to native little endian bulk data, {@code OB} for 1-byte samples and
     * {@code OW} otherwise.
     *
     * @param source        the opened source
     * @param desc          the descriptor of the group
     * @param tmpDir        the directory of the scratch file, if any
     * @return the encoded signal
     * @throws IOException the source could not be read or the file not written
     */
    public static EncodedWaveform decodeNative(WaveformReader source, WaveformDescriptor desc, File tmpDir)
            throws IOException {
        // This rejects unsigned interpretations before any file is created.
        if (!desc.getInterpretation().isSigned()) {
            throw new IOException("T.261 carries signed samples; Waveform Sample Interpretation "
                    + desc.getInterpretation() + " is not supported");
        }
        if (source.channels() != desc.getChannels()) {
            throw new IOException(
                    "The stream has " + source.channels() + " channels, the Item declares " + desc.getChannels());
        }
        File file = File.createTempFile("waveform-", ".raw", tmpDir);
        try {
            long written = 0;
            OutputStream out = new BufferedOutputStream(new FileOutputStream(file), 64 * 1024);
            try {
                long length = source.length();
                // A preferred window of 0 or less is raised to 1, so the loop always advances.
                int window = Math.max(1, source.preferredWindow());
                for (long start = 0; start < length; start += window) {
                    // The cast is safe because the count never exceeds window, which is an int.
                    int count = (int) Math.min(window, length - start);
                    Mat chunk = source.read(start, count);
                    try {
                        byte[] bytes = toLittleEndian(chunk, desc.getInterpretation().cvType());
                        out.write(bytes);
                        written += bytes.length;
                    } finally {
                        // The native memory of each chunk is released even when conversion or
                        // writing fails.
                        chunk.release();
                    }
                }
            } finally {
                out.close();
            }
            // Odd totals are rejected, not padded. For example, 3 channels × 5 SB samples give 15
            // bytes and fail.
            if ((written & 1) != 0) {
                throw new IOException("Odd native waveform length " + written);
            }
            VR vr = desc.getInterpretation().bytesPerSample() == 1 ? VR.OB : VR.OW;
            BulkData bulk = new BulkData(file.toURI().toString(), 0, written, false);
            return new EncodedWaveform(file, vr, bulk, 1, source.length());
        } catch (IOException | RuntimeException e) {
            file.delete();
            throw e;
        }
    }

    /**
     * The Basic Offset Table is built from the item lengths. For lengths 5 and 10 the table is [0,
     * 14], and the file offsets are 0 and 5, because the file holds the items unpadded.
     */
    private static Fragments fragmentsOf(File file, List<Long> lengths) {
        String uri = file.toURI().toString();
        // The capacity leaves room for the table fragment, which is inserted at index 0 once all
        // offsets are known.
        Fragments fragments = new Fragments(VR.OB, false, lengths.size() + 1);
        ByteBuffer table = ByteBuffer.allocate(4 * lengths.size()).order(ByteOrder.LITTLE_ENDIAN);
        long fileOffset = 0;
        long itemOffset = 0;
        for (long length : lengths) {
            // The check runs before each entry is written, so an item that starts past 4 GiB fails
            // instead of wrapping.
            if (itemOffset > 0xffff_ffffL) {
                throw new IllegalStateException("Waveform stream beyond the 32-bit Basic Offset Table");
            }
            table.putInt((int) itemOffset);
            fragments.add(new BulkData(uri, fileOffset, length, false));
            fileOffset += length;
            // each item carries an 8-byte header and an even, padded value
            itemOffset += 8 + ((length + 1) & ~1L);
        }
        fragments.add(0, table.array());
        return fragments;
    }

    /**
     * Returns the samples as little-endian bytes of cvType, converting the Mat first when its type
     * differs.
     */
    private static byte[] toLittleEndian(Mat chunk, int cvType) {
        Mat converted = chunk;
        if (chunk.type() != cvType) {
            converted = new Mat();
            chunk.convertTo(converted, cvType);
        }
        try {
            int count = (int) converted.total();
            switch (CvType.depth(cvType)) {
                case CvType.CV_8S: {
                    byte[] bytes = new byte[count];
                    converted.get(0, 0, bytes);
                    return bytes;
                }
                case CvType.CV_16S: {
                    short[] values = new short[count];
                    converted.get(0, 0, values);
                    ByteBuffer buf = ByteBuffer.allocate(2 * count).order(ByteOrder.LITTLE_ENDIAN);
                    // The short view inherits the little-endian order set on buf. The same holds
                    // for the int view below.
                    buf.asShortBuffer().put(values);
                    return buf.array();
                }
                case CvType.CV_32S: {
                    int[] values = new int[count];
                    converted.get(0, 0, values);
                    ByteBuffer buf = ByteBuffer.allocate(4 * count).order(ByteOrder.LITTLE_ENDIAN);
                    buf.asIntBuffer().put(values);
                    return buf.array();
                }
                default:
                    throw new IllegalArgumentException("Unsupported sample type " + cvType);
            }
        } finally {
            // Only a Mat created here is released. The caller's chunk is left to the caller.
            if (converted != chunk) {
                converted.release();
            }
        }
    }

    /** @return the {@code WaveformData} value */
    public Object getValue() {
        return value;
    }

    /** @return {@code OB} or {@code OW} */
    public VR getVR() {
        return vr;
    }

    /** @return the number of items, 1 for native data */
    public int getItems() {
        return items;
    }

    /** @return the number of samples per channel */
    public long getSamples() {
        return samples;
    }

    /**
     * @return the scratch file of the encoded form
     */
    public File getFile() {
        return file;
    }

    /**
     * Replaces {@code (5400,1010)}.
     *
     * @param item the Waveform Sequence Item of the group
     */
    public void setTo(Attributes item) {
        // The value may reference the scratch file, so this instance must stay open until the item
        // has been written.
        item.setValue(Tag.WaveformData, vr, value);
    }

    @Override
    public void close() {
        file.delete();
    }

    /*
     * Deletes the scratch files of every group, quietly.
     */
    static void closeAll(List<EncodedWaveform> encoded) {
        // Each close is quiet, so one failure does not stop the others from being deleted.
        for (EncodedWaveform value : encoded) {
            SafeClose.close(value);
        }
    }
}
