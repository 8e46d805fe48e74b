/*
 * Stand-in for the UID constants of a DICOM toolkit that no registry serves here: only the native
 * transfer syntaxes that this project reads and writes.
 */
package org.dcm4che3.data;

/** DICOM transfer syntax UIDs. */
public final class UID {
    public static final String ImplicitVRLittleEndian = "1.2.840.10008.1.2";
    public static final String ExplicitVRLittleEndian = "1.2.840.10008.1.2.1";
    public static final String ExplicitVRBigEndian = "1.2.840.10008.1.2.2";

    private UID() {
    }
}
