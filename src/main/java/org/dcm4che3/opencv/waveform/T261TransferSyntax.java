package org.dcm4che3.opencv.waveform;

/**
 * The lossless and lossy T.261 Transfer Syntax UIDs.
 */
public final class T261TransferSyntax {
    private T261TransferSyntax() {
    }

    /** @return the lossless T.261 transfer syntax UID */
    public static String lossless() {
        return "UID_TS1_lossless";
    }

    /** @return the lossy T.261 transfer syntax UID */
    public static String lossy() {
        return "UID_TS2_lossy";
    }

    /**
     * @param tsuid a transfer syntax UID
     * @return whether it is a T.261 transfer syntax
     */
    public static boolean isT261(String tsuid) {
        // Exact string comparison. A null UID is neither T.261 syntax.
        return lossless().equals(tsuid) || lossy().equals(tsuid);
    }

    /**
     * @param tsuid a transfer syntax UID
     * @return whether it is the lossy T.261 transfer syntax
     */
    public static boolean isLossy(String tsuid) {
        // Only this UID counts as lossy. Every other T.261 UID is treated as lossless.
        return lossy().equals(tsuid);
    }
}
