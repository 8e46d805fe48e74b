/*
 * Stand-in for a utility of a DICOM toolkit that no registry serves here: written for this
 * project, with only what its code calls.
 */
package org.dcm4che3.util;

public final class StringUtils {
    private StringUtils() {
    }

    /** @return the value of a Decimal String */
    public static double parseDS(String s) {
        return Double.parseDouble(s);
    }
}
