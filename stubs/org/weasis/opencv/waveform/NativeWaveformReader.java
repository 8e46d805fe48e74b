/*
 * Stand-in for a waveform reader of an imaging library that no registry serves here: written for
 * this project, with only what its code calls.
 */
package org.weasis.opencv.waveform;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Path;

import org.opencv.core.Mat;

/**
 * Reads multiplexed native samples, the channel varying fastest, in place from a file or a
 * buffer, as Mats of the interpretation's OpenCV type. The sampling frequency is not needed to
 * read them.
 */
public final class NativeWaveformReader implements WaveformReader {
    private static final int WINDOW = 4096;

    private final ByteBuffer buffer;
    private final int channels;
    private final WaveformSampleInterpretation interpretation;

    private NativeWaveformReader(ByteBuffer buffer, int channels, WaveformSampleInterpretation interpretation,
            boolean bigEndian) {
        this.buffer = buffer.slice().order(bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
        this.channels = channels;
        this.interpretation = interpretation;
    }

    /** Maps length bytes of the file from offset. */
    public static NativeWaveformReader ofFile(Path file, long offset, long length, int channels,
            WaveformSampleInterpretation interpretation, boolean bigEndian, double samplingFrequency)
            throws IOException {
        try (FileChannel channel = FileChannel.open(file)) {
            return new NativeWaveformReader(channel.map(FileChannel.MapMode.READ_ONLY, offset, length), channels,
                interpretation, bigEndian);
        }
    }

    /** Reads the buffer from its position to its limit. */
    public static NativeWaveformReader ofMemory(ByteBuffer buffer, int channels,
            WaveformSampleInterpretation interpretation, boolean bigEndian, double samplingFrequency) {
        return new NativeWaveformReader(buffer, channels, interpretation, bigEndian);
    }

    @Override
    public int channels() {
        return channels;
    }

    @Override
    public long length() {
        return buffer.limit() / (channels * interpretation.bytesPerSample());
    }

    @Override
    public int preferredWindow() {
        return WINDOW;
    }

    @Override
    public Mat read(long start, int count) {
        ByteBuffer buf = buffer.duplicate().order(buffer.order());
        buf.position((int) (start * channels * interpretation.bytesPerSample()));
        Mat mat = new Mat(count, channels, interpretation.cvType());
        switch (interpretation.bytesPerSample()) {
            case 1: {
                byte[] values = new byte[count * channels];
                buf.get(values);
                mat.put(0, 0, values);
                break;
            }
            case 2: {
                short[] values = new short[count * channels];
                buf.asShortBuffer().get(values);
                mat.put(0, 0, values);
                break;
            }
            default: {
                int[] values = new int[count * channels];
                buf.asIntBuffer().get(values);
                mat.put(0, 0, values);
            }
        }
        return mat;
    }

    @Override
    public void close() {
    }
}
