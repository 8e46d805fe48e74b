/*
 * Stand-in for the T.261 coding parameters of an imaging library that no registry serves here:
 * written for this project, with only what its code calls.
 */
package org.weasis.opencv.waveform;

/**
 * The parameters of a T.261 stream. An intra period of 0 or less takes the codec's default; the
 * step size counts only when the stream is lossy.
 */
public record T261Parameters(int channels, int bitsAllocated, int bitsStored, double samplingFrequency,
        boolean lossless, double stepSize, SignalType signalType, int intraPeriod, int profileLevel) {

    /** The kind of signal coded. */
    public enum SignalType {
        ECG
    }
}
