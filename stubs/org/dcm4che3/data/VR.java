/*
 * Stand-in for the DICOM value representations of a DICOM toolkit that no registry serves here:
 * written for this project, with only what its code calls.
 */
package org.dcm4che3.data;

/**
 * A DICOM value representation, with the length form of its explicit VR header and the size of
 * the unit whose byte order follows the transfer syntax.
 */
public enum VR {
    AE(false, 1), AS(false, 1), AT(false, 2), CS(false, 1), DA(false, 1), DS(false, 1), DT(false, 1),
    FD(false, 8), FL(false, 4), IS(false, 1), LO(false, 1), LT(false, 1), OB(true, 1), OD(true, 8),
    OF(true, 4), OL(true, 4), OV(true, 8), OW(true, 2), PN(false, 1), SH(false, 1), SL(false, 4),
    SQ(true, 1), SS(false, 2), ST(false, 1), SV(true, 8), TM(false, 1), UC(true, 1), UI(false, 1),
    UL(false, 4), UN(true, 1), UR(true, 1), US(false, 2), UT(true, 1), UV(true, 8);

    private final boolean longHeader;
    private final int unit;

    VR(boolean longHeader, int unit) {
        this.longHeader = longHeader;
        this.unit = unit;
    }

    /** @return whether explicit VR gives the value a 4-byte length after 2 reserved bytes */
    public boolean longHeader() {
        return longHeader;
    }

    /** @return the size of the unit that is swapped between byte orders, 1 for none */
    public int unit() {
        return unit;
    }

    /** Receives the VR of a value. */
    public static final class Holder {
        public VR vr;
    }
}
