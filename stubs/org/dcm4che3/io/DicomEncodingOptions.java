/*
 * Stand-in for the encoding options of a DICOM toolkit that no registry serves here: the stand-in
 * writer knows one encoding, sequences and items of undefined length without group lengths.
 */
package org.dcm4che3.io;

public final class DicomEncodingOptions {
    public static final DicomEncodingOptions DEFAULT = new DicomEncodingOptions();

    private DicomEncodingOptions() {
    }
}
