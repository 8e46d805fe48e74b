/*
 * Stand-in for the encapsulated value class of a DICOM toolkit that no registry serves here:
 * written for this project, with only what its code calls.
 */
package org.dcm4che3.data;

import java.util.ArrayList;

/**
 * The items of an encapsulated value, item 0 being the Basic Offset Table. Each item is a
 * {@code byte[]} or a {@link BulkData}; they are written as they are, padded to even length.
 */
public class Fragments extends ArrayList<Object> {

    /**
     * @param vr              the VR of the element, which its {@link Attributes} keep
     * @param bigEndian       the byte order of the data set; encapsulated items are never swapped
     * @param initialCapacity the expected number of items
     */
    public Fragments(VR vr, boolean bigEndian, int initialCapacity) {
        super(initialCapacity);
    }
}
