/*
 * Stand-in for the data set class of a DICOM toolkit that no registry serves here: written for
 * this project, with only what its code calls.
 */
package org.dcm4che3.data;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.TreeMap;

/**
 * A data set or an item: its elements by tag, each with its VR and its value, a {@code byte[]} in
 * the byte order of the data set, a {@code String}, a {@link Sequence}, {@link Fragments} or
 * {@link BulkData}.
 */
public class Attributes {
    /** The Implementation Class UID of this project, a 2.25 UID made from a UUID. */
    private static final String IMPLEMENTATION_CLASS_UID = "2.25.187967967469546799684455829913188912041";

    private final boolean bigEndian;
    private final TreeMap<Integer, VR> vrs = new TreeMap<>(Integer::compareUnsigned);
    private final TreeMap<Integer, Object> values = new TreeMap<>(Integer::compareUnsigned);

    public Attributes(boolean bigEndian) {
        this.bigEndian = bigEndian;
    }

    /** Copies the elements of other; nested values are shared. */
    public Attributes(Attributes other) {
        this(other.bigEndian);
        vrs.putAll(other.vrs);
        values.putAll(other.values);
    }

    /** @return the byte order of the binary values, that of the data set they were read from */
    public boolean bigEndian() {
        return bigEndian;
    }

    /** @return the tags of the elements in ascending order */
    public int[] tags() {
        return vrs.keySet().stream().mapToInt(Integer::intValue).toArray();
    }

    public Object getValue(int tag, VR.Holder vr) {
        vr.vr = vrs.get(tag);
        return values.get(tag);
    }

    public Object setValue(int tag, VR vr, Object value) {
        vrs.put(tag, vr);
        return values.put(tag, value);
    }

    public Object setString(int tag, VR vr, String value) {
        return setValue(tag, vr, value);
    }

    /** @return the sequence, or null when the element is absent or no sequence */
    public Sequence getSequence(int tag) {
        Object value = values.get(tag);
        return value instanceof Sequence ? (Sequence) value : null;
    }

    /** @return the first value of a string element without its padding, or null when empty */
    public String getString(int tag) {
        Object value = values.get(tag);
        String s = value instanceof byte[] ? new String((byte[]) value, StandardCharsets.ISO_8859_1)
                : value instanceof String ? (String) value : null;
        if (s == null) {
            return null;
        }
        int end = s.indexOf('\\');
        s = (end < 0 ? s : s.substring(0, end)).trim();
        return s.isEmpty() ? null : s;
    }

    /**
     * @return the first value of a US, SS, UL, SL or IS element, or of one set as a string; a UL
     *         above 2<sup>31</sup> - 1 reads as a negative int
     */
    public int getInt(int tag, int defVal) {
        Object value = values.get(tag);
        VR vr = vrs.get(tag);
        if (value instanceof String || vr == VR.IS) {
            String s = getString(tag);
            return s == null ? defVal : (int) Long.parseLong(s);
        }
        if (!(value instanceof byte[]) || ((byte[]) value).length < vr.unit()) {
            return defVal;
        }
        ByteBuffer buf = ByteBuffer.wrap((byte[]) value).order(bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
        switch (vr) {
            case US:
                return buf.getShort() & 0xffff;
            case SS:
                return buf.getShort();
            case UL:
            case SL:
                return buf.getInt();
            default:
                return defVal;
        }
    }

    /**
     * @param tsuid the transfer syntax of the data set
     * @return the File Meta Information of this data set
     */
    public Attributes createFileMetaInformation(String tsuid) {
        Attributes fmi = new Attributes(false);
        fmi.setValue(Tag.FileMetaInformationVersion, VR.OB, new byte[] { 0, 1 });
        fmi.setString(Tag.MediaStorageSOPClassUID, VR.UI, getString(Tag.SOPClassUID));
        fmi.setString(Tag.MediaStorageSOPInstanceUID, VR.UI, getString(Tag.SOPInstanceUID));
        fmi.setString(Tag.TransferSyntaxUID, VR.UI, tsuid);
        fmi.setString(Tag.ImplementationClassUID, VR.UI, IMPLEMENTATION_CLASS_UID);
        return fmi;
    }
}
