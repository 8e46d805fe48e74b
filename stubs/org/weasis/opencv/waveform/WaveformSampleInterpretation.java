/*
 * Stand-in for a waveform class of an imaging library that no registry serves here: written for
 * this project, with only what its code calls.
 */
package org.weasis.opencv.waveform;

import org.opencv.core.CvType;

/**
 * The DICOM Waveform Sample Interpretation codes. OpenCV has no unsigned 32-bit type, so UL
 * samples are held in CV_32S.
 */
public enum WaveformSampleInterpretation {
    SB(8, CvType.CV_8S), UB(8, CvType.CV_8U), MB(8, CvType.CV_8U), AB(8, CvType.CV_8U),
    SS(16, CvType.CV_16S), US(16, CvType.CV_16U), SL(32, CvType.CV_32S), UL(32, CvType.CV_32S);

    private final int bitsAllocated;
    private final int cvType;

    WaveformSampleInterpretation(int bitsAllocated, int cvType) {
        this.bitsAllocated = bitsAllocated;
        this.cvType = cvType;
    }

    /** @return the constant of the code, or null for an absent or unknown code */
    public static WaveformSampleInterpretation fromDicom(String code) {
        for (WaveformSampleInterpretation value : values()) {
            if (value.name().equals(code)) {
                return value;
            }
        }
        return null;
    }

    public int bitsAllocated() {
        return bitsAllocated;
    }

    public int bytesPerSample() {
        return bitsAllocated / 8;
    }

    /** @return whether the samples are signed: SB, SS and SL */
    public boolean isSigned() {
        return name().charAt(0) == 'S';
    }

    /** @return the OpenCV type of one sample */
    public int cvType() {
        return cvType;
    }
}
