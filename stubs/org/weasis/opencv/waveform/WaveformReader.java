/*
 * Stand-in for a waveform interface of an imaging library that no registry serves here: written
 * for this project, with only what its code calls.
 */
package org.weasis.opencv.waveform;

import java.io.IOException;

import org.opencv.core.Mat;

/**
 * Reads the samples of one multiplex group.
 */
public interface WaveformReader extends AutoCloseable {

    /** @return the number of channels */
    int channels();

    /** @return the number of samples per channel */
    long length();

    /** @return the number of samples per channel that one read handles best */
    int preferredWindow();

    /**
     * @param start the first sample
     * @param count the number of samples per channel
     * @return count rows by {@link #channels()} columns
     */
    Mat read(long start, int count) throws IOException;
}
