/*
 * Stand-in for the T.261 encoder of an imaging library that no registry serves here, nor any T.261
 * codec: a plain codec of this project's own, not the ITU-T T.261 coding. Its stream is a list of
 * records, each a variable-length payload length and the payload: a header (channels, intra
 * period, samples per channel, step size, bits stored, signal type, profile and level), then one
 * record an intra period of frames, each frame one sample of every channel coded as the zigzag
 * variable-length residual of a per-channel prediction that restarts at every record.
 */
package org.weasis.opencv.waveform;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.function.Consumer;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public final class T261WaveformWriter {
    /** The frames of one record when the parameters give no intra period. */
    static final int DEFAULT_INTRA_PERIOD = 500;

    private T261WaveformWriter() {
    }

    /**
     * Reads the source record by record and hands on the header and each record as one item, in
     * order. A lossy stream quantises each residual by the step size inside the prediction loop,
     * so that every decoded sample lies within half a step, and half a sample for the rounding,
     * of the source.
     *
     * @throws IllegalArgumentException the source does not have the channels of the parameters
     */
    public static void encode(WaveformReader source, T261Parameters parameters, Consumer<byte[]> items)
            throws IOException {
        int channels = parameters.channels();
        if (source.channels() != channels) {
            throw new IllegalArgumentException(
                "The source has " + source.channels() + " channels, the parameters " + channels);
        }
        int period = parameters.intraPeriod() > 0 ? parameters.intraPeriod() : DEFAULT_INTRA_PERIOD;
        double step = parameters.lossless() ? 1.0 : parameters.stepSize();
        long length = source.length();
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        for (long field : new long[] { channels, period, length, Double.doubleToLongBits(step),
            parameters.bitsStored(), parameters.signalType().ordinal(), parameters.profileLevel() }) {
            putVarLong(header, field);
        }
        items.accept(record(header));
        for (long start = 0; start < length; start += period) {
            int count = (int) Math.min(period, length - start);
            Mat mat = source.read(start, count);
            Mat ints = new Mat();
            int[] samples = new int[count * channels];
            try {
                mat.convertTo(ints, CvType.CV_32S);
                ints.get(0, 0, samples);
            } finally {
                mat.release();
                ints.release();
            }
            ByteArrayOutputStream frames = new ByteArrayOutputStream();
            double[] prediction = new double[channels];
            for (int i = 0; i < samples.length; i++) {
                long q = Math.round((samples[i] - prediction[i % channels]) / step);
                prediction[i % channels] += q * step;
                putVarLong(frames, q << 1 ^ q >> 63);
            }
            items.accept(record(frames));
        }
    }

    private static byte[] record(ByteArrayOutputStream payload) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(payload.size() + 5);
        putVarLong(out, payload.size());
        out.writeBytes(payload.toByteArray());
        return out.toByteArray();
    }

    private static void putVarLong(ByteArrayOutputStream out, long value) {
        for (; (value & ~0x7fL) != 0; value >>>= 7) {
            out.write((int) (value & 0x7f) | 0x80);
        }
        out.write((int) value);
    }
}
