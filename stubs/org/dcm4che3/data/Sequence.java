/*
 * Stand-in for the sequence class of a DICOM toolkit that no registry serves here: written for
 * this project, with only what its code calls.
 */
package org.dcm4che3.data;

import java.util.ArrayList;

/** The items of a sequence element, in order. */
public class Sequence extends ArrayList<Attributes> {
}
