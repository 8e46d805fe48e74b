/*
 * Stand-in for the T.261 decoder of an imaging library that no registry serves here, nor any T.261
 * codec: it reads the plain stream that T261WaveformWriter describes, not the ITU-T T.261 coding.
 */
package org.weasis.opencv.waveform;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.util.stream.LongStream;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

/**
 * Reads a T.261 stream from its items in a file, or from the items concatenated in memory. An
 * item may end in a pad byte, and the concatenated items may hold one between them: a record is
 * read by its own length, and a zero byte reads as an empty record, which is skipped.
 */
public final class T261WaveformReader implements WaveformReader {
    private final FileChannel file;
    private final byte[] memory;
    private final long[] positions;
    private final long[] lengths;
    private final int channels;
    private final int period;
    private final long length;
    private final double step;

    private T261WaveformReader(FileChannel file, byte[] memory, long[] positions, long[] lengths)
            throws IOException {
        this.file = file;
        this.memory = memory;
        this.positions = positions;
        this.lengths = lengths;
        if (positions.length == 0) {
            throw new IOException("No T.261 stream header");
        }
        ByteBuffer header = record(0);
        channels = (int) getVarLong(header);
        period = (int) getVarLong(header);
        length = getVarLong(header);
        step = Double.longBitsToDouble(getVarLong(header));
    }

    /** Reads the items at the positions and of the lengths given, in place from the file. */
    public static T261WaveformReader ofFile(Path path, long[] positions, long[] lengths, double samplingFrequency)
            throws IOException {
        FileChannel file = FileChannel.open(path);
        try {
            return new T261WaveformReader(file, null, positions, lengths);
        } catch (IOException | RuntimeException e) {
            file.close();
            throw e;
        }
    }

    /** Reads the items concatenated in the stream. */
    public static T261WaveformReader ofMemory(byte[] stream, double samplingFrequency) throws IOException {
        LongStream.Builder positions = LongStream.builder();
        LongStream.Builder lengths = LongStream.builder();
        ByteBuffer buf = ByteBuffer.wrap(stream);
        while (buf.hasRemaining()) {
            int start = buf.position();
            long size = getVarLong(buf);
            if (size > 0) {
                positions.add(start);
                lengths.add(buf.position() - start + size);
            }
            buf.position((int) (buf.position() + size));
        }
        return new T261WaveformReader(null, stream, positions.build().toArray(), lengths.build().toArray());
    }

    @Override
    public int channels() {
        return channels;
    }

    @Override
    public long length() {
        return length;
    }

    @Override
    public int preferredWindow() {
        return period;
    }

    /**
     * Decodes each record that holds part of the window from its start, where the prediction
     * restarts.
     *
     * @return CV_32S samples
     */
    @Override
    public Mat read(long start, int count) throws IOException {
        int[] samples = new int[count * channels];
        for (long first = start / period * period; first < start + count; first += period) {
            ByteBuffer frames = record(1 + (int) (first / period));
            double[] prediction = new double[channels];
            long values = Math.min(period, length - first) * channels;
            for (int i = 0; i < values; i++) {
                long z = getVarLong(frames);
                prediction[i % channels] += (z >>> 1 ^ -(z & 1)) * step;
                long t = first + i / channels;
                if (t >= start && t < start + count) {
                    samples[(int) (t - start) * channels + i % channels] = (int) Math.round(prediction[i % channels]);
                }
            }
        }
        Mat mat = new Mat(count, channels, CvType.CV_32S);
        mat.put(0, 0, samples);
        return mat;
    }

    @Override
    public void close() throws IOException {
        if (file != null) {
            file.close();
        }
    }

    /*
     * The payload of record k, positioned after its length.
     */
    private ByteBuffer record(int k) throws IOException {
        ByteBuffer item;
        if (file == null) {
            item = ByteBuffer.wrap(memory, (int) positions[k], (int) lengths[k]);
        } else {
            item = ByteBuffer.allocate((int) lengths[k]);
            while (item.hasRemaining()) {
                if (file.read(item, positions[k] + item.position()) < 0) {
                    throw new EOFException("T.261 item beyond the end of the file");
                }
            }
            item.flip();
        }
        getVarLong(item);
        return item;
    }

    private static long getVarLong(ByteBuffer buf) {
        long value = 0;
        for (int shift = 0;; shift += 7) {
            int b = buf.get();
            value |= (long) (b & 0x7f) << shift;
            if (b >= 0) {
                return value;
            }
        }
    }
}
