package org.dcm4che3.opencv.waveform;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.util.StringUtils;
import org.weasis.opencv.waveform.WaveformSampleInterpretation;

/**
 * The defining attributes of a {@code Waveform Sequence} multiplex group.
 */
public final class WaveformDescriptor {

    /** The largest Waveform Bits Stored that T.261 carries. */
    public static final int T261_MAX_BITS_STORED = 24;

    private final int channels;
    private final long numberOfSamples;
    private final double samplingFrequency;
    private final int bitsAllocated;
    private final int bitsStored;
    private final WaveformSampleInterpretation interpretation;
    private final String label;

    /**
     * Rules: interpretation is non-null, channels > 0, samples ≥ 0, bits allocated equal the
     * interpretation's, and 1 ≤ bits stored ≤ bits allocated. The sampling frequency is not
     * checked.
     */
    public WaveformDescriptor(int channels, long numberOfSamples, double samplingFrequency, int bitsAllocated,
            int bitsStored, WaveformSampleInterpretation interpretation, String label) {
        if (interpretation == null) {
            throw new NullPointerException("interpretation");
        }
        if (channels <= 0) {
            throw new IllegalArgumentException("Number of Waveform Channels must be positive");
        }
        if (numberOfSamples < 0) {
            throw new IllegalArgumentException("Negative Number of Waveform Samples");
        }
        // Bits Allocated must equal the width implied by the interpretation, so the declared and
        // derived sample sizes never disagree.
        if (bitsAllocated != interpretation.bitsAllocated()) {
            throw new IllegalArgumentException("Waveform Bits Allocated " + bitsAllocated
                    + " does not match Waveform Sample Interpretation " + interpretation);
        }
        if (bitsStored <= 0 || bitsStored > bitsAllocated) {
            throw new IllegalArgumentException("Waveform Bits Stored must be 1.." + bitsAllocated);
        }
        this.channels = channels;
        this.numberOfSamples = numberOfSamples;
        this.samplingFrequency = samplingFrequency;
        this.bitsAllocated = bitsAllocated;
        this.bitsStored = bitsStored;
        this.interpretation = interpretation;
        this.label = label;
    }

    /**
     * @param item the Waveform Sequence Item of the group
     * @return the descriptor of the Item
     */
    public static WaveformDescriptor of(Attributes item) {
        int channels = item.getInt(Tag.NumberOfWaveformChannels, 0);
        // The value is read as a signed int and masked back to unsigned, so 0xFFFFFFFF read as -1
        // becomes 4294967295.
        long samples = item.getInt(Tag.NumberOfWaveformSamples, 0) & 0xffff_ffffL;
        double frequency = parseDS(item.getString(Tag.SamplingFrequency));
        int bitsAllocated = item.getInt(Tag.WaveformBitsAllocated, 0);
        WaveformSampleInterpretation interpretation =
                WaveformSampleInterpretation.fromDicom(item.getString(Tag.WaveformSampleInterpretation));
        int bitsStored = maxBitsStored(item.getSequence(Tag.ChannelDefinitionSequence));
        // When no channel declares Bits Stored, it falls back to Bits Allocated, capped at 24. A
        // value of 32 gives 24, and 16 stays 16.
        if (bitsStored <= 0) {
            bitsStored = Math.min(bitsAllocated, T261_MAX_BITS_STORED);
        }
        // A missing channel count or bits allocated reads as 0 and fails the constructor checks.
        return new WaveformDescriptor(channels, samples, frequency, bitsAllocated, bitsStored,
                interpretation, item.getString(Tag.MultiplexGroupLabel));
    }

    /**
     * An absent, blank or unparsable value gives 0.0 rather than an exception.
     */
    private static double parseDS(String s) {
        try {
            return s == null || s.trim().isEmpty() ? 0.0 : StringUtils.parseDS(s.trim());
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    /*
     * The largest Waveform Bits Stored of the channel definitions, 0 when none declares one.
     */
    private static int maxBitsStored(Sequence channelDefinitions) {
        int max = 0;
        if (channelDefinitions != null) {
            for (Attributes channel : channelDefinitions) {
                max = Math.max(max, channel.getInt(Tag.WaveformBitsStored, 0));
            }
        }
        return max;
    }

    /** @return the Number of Waveform Channels */
    public int getChannels() {
        return channels;
    }

    /** @return the Number of Waveform Samples per channel */
    public long getNumberOfSamples() {
        return numberOfSamples;
    }

    /** @return the Sampling Frequency, 0 when absent */
    public double getSamplingFrequency() {
        return samplingFrequency;
    }

    /** @return the Waveform Bits Allocated */
    public int getBitsAllocated() {
        return bitsAllocated;
    }

    /** @return the precision of the samples */
    public int getBitsStored() {
        return bitsStored;
    }

    /** @return the Waveform Sample Interpretation */
    public WaveformSampleInterpretation getInterpretation() {
        return interpretation;
    }

    /** @return the Multiplex Group Label, may be null */
    public String getLabel() {
        return label;
    }

    /** @return the length of the samples in the native form, without the alignment byte */
    public long getNativeLength() {
        // For example, 1000 samples × 3 channels × 2 bytes is 6000. The product is computed in
        // long.
        return numberOfSamples * channels * interpretation.bytesPerSample();
    }
}
