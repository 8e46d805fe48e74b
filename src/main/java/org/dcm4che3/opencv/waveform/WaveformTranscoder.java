/*
 * Rewrites a DICOM data set whose bulk data is kept as URIs, transcoding the WaveformData of every
 * Waveform Sequence item between native form and T.261, or from T.261 to T.261. The constructor
 * reads the file meta information, and the setters configure the destination and the T.261
 * parameters before a transcode call. transcode(OutputStream) reads the data set, has
 * transcode(Attributes, String) replace each item's WaveformData with values backed by scratch
 * files, writes the result, and then deletes those files. close() releases the input stream and
 * the bulk data files that reading created, as configured.
 */
package org.dcm4che3.opencv.waveform;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomEncodingOptions;
import org.dcm4che3.io.DicomInputStream;
import org.dcm4che3.io.DicomOutputStream;
import org.dcm4che3.util.SafeClose;
import org.weasis.opencv.waveform.T261Parameters;
import org.weasis.opencv.waveform.WaveformReader;

public class WaveformTranscoder implements Closeable {

    /**
     * Shared by the constructor, transcode and close; the data set is read from it once per
     * transcode(OutputStream) call.
     */
    private final DicomInputStream dis;
    private final String srcTransferSyntax;
    /**
     * Starts equal to the source, so a T.261 source with no new destination is re-encoded as T.261
     * with the current parameters.
     */
    private String destTransferSyntax;
    private boolean includeFileMetaInformation = true;
    /**
     * Only consulted when includeFileMetaInformation is set.
     */
    private boolean retainFileMetaInformation;
    private boolean closeInputStream = true;
    private boolean closeOutputStream = true;
    private boolean deleteBulkDataFiles = true;
    private DicomEncodingOptions encOpts = DicomEncodingOptions.DEFAULT;
    private File tmpDir;
    /**
     * 0.0 means unset; checkStepSize rejects it for the lossy syntax.
     */
    private double stepSize;
    private T261Parameters.SignalType signalType = T261Parameters.SignalType.ECG;
    private int intraPeriod;
    private int profileLevel;

    public WaveformTranscoder(File f) throws IOException {
        this(new DicomInputStream(f));
    }

    public WaveformTranscoder(DicomInputStream dis) throws IOException {
        this.dis = dis;
        // URI mode leaves bulk values as BulkData references instead of loading them, which lets
        // WaveformReaders read them in place; the file meta information must be read before the
        // transfer syntax is known.
        dis.setIncludeBulkData(DicomInputStream.IncludeBulkData.URI);
        dis.readFileMetaInformation();
        srcTransferSyntax = dis.getTransferSyntax();
        destTransferSyntax = srcTransferSyntax;
    }

    public String getSourceTransferSyntax() {
        return srcTransferSyntax;
    }

    public String getDestinationTransferSyntax() {
        return destTransferSyntax;
    }

    public void setDestinationTransferSyntax(String tsuid) {
        if (tsuid == null) {
            throw new NullPointerException("tsuid");
        }
        // Not checked against the step size here; that happens when transcoding starts.
        destTransferSyntax = tsuid;
    }

    public void setIncludeFileMetaInformation(boolean includeFileMetaInformation) {
        this.includeFileMetaInformation = includeFileMetaInformation;
    }

    public void setRetainFileMetaInformation(boolean retainFileMetaInformation) {
        this.retainFileMetaInformation = retainFileMetaInformation;
    }

    public void setCloseInputStream(boolean closeInputStream) {
        this.closeInputStream = closeInputStream;
    }

    public void setCloseOutputStream(boolean closeOutputStream) {
        this.closeOutputStream = closeOutputStream;
    }

    public void setDeleteBulkDataFiles(boolean deleteBulkDataFiles) {
        this.deleteBulkDataFiles = deleteBulkDataFiles;
    }

    public void setEncodingOptions(DicomEncodingOptions encOpts) {
        this.encOpts = encOpts;
    }

    /**
     * The directory of the scratch files for the encoded waveform streams.
     */
    public void setTemporaryDirectory(File tmpDir) {
        this.tmpDir = tmpDir;
    }

    /**
     * The T.261 lossy step size, required above 1.0 for the lossy transfer syntax; 1.0 is lossless.
     */
    public void setStepSize(double stepSize) {
        // Only negatives are rejected here, because whether a value above 1.0 is needed depends on
        // the destination, which may still change.
        if (stepSize < 0) {
            throw new IllegalArgumentException("Negative step size");
        }
        this.stepSize = stepSize;
    }

    /*
     * The lossy transfer syntax needs a step size above 1.0.
     */
    private void checkStepSize() {
        // E.g. a lossy destination with 1.0 is rejected and 1.5 accepted; any other destination
        // ignores the step size.
        if (T261TransferSyntax.isLossy(destTransferSyntax) && stepSize <= 1.0) {
            // A step size of 0.0 means it was never set, so the message asks for one instead of
            // quoting it.
            throw new IllegalArgumentException(stepSize == 0.0
                ? "The T.261 lossy transfer syntax requires a step size above 1.0"
                : "T.261 lossy step size " + stepSize + " must be above 1.0 (1.0 is lossless)");
        }
    }

    public void setSignalType(T261Parameters.SignalType signalType) {
        if (signalType == null) {
            throw new NullPointerException("signalType");
        }
        this.signalType = signalType;
    }

    /**
     * The intra frame coding period.
     */
    public void setIntraPeriod(int intraPeriod) {
        if (intraPeriod < 0) {
            throw new IllegalArgumentException("Negative intra period");
        }
        this.intraPeriod = intraPeriod;
    }

    /**
     * The required profile and level.
     */
    public void setProfileLevel(int profileLevel) {
        this.profileLevel = profileLevel;
    }

    /**
     * Whether the source or the destination transfer syntax is a T.261 transfer syntax.
     */
    public boolean isWaveformTranscoding() {
        return T261TransferSyntax.isT261(srcTransferSyntax) || T261TransferSyntax.isT261(destTransferSyntax);
    }

    /**
     * The T.261 parameters a stream of a group is encoded with, derived from the group attributes;
     * the restrictions to signed samples and to at most 24 bits stored are checked here.
     */
    public T261Parameters t261Parameters(WaveformDescriptor desc) {
        if (!desc.getInterpretation().isSigned()) {
            throw new IllegalArgumentException("Sup 253 restricts T.261 to signed samples (SB, SS, SL); the Item uses "
                + desc.getInterpretation());
        }
        if (desc.getBitsStored() > WaveformDescriptor.T261_MAX_BITS_STORED) {
            throw new IllegalArgumentException("Waveform Bits Stored " + desc.getBitsStored()
                + " exceeds the " + WaveformDescriptor.T261_MAX_BITS_STORED + " bits of T.261");
        }
        checkStepSize();
        // Any destination other than the lossy UID counts as lossless, and a lossless stream gets
        // step size 0.0 whatever was set.
        boolean lossless = !T261TransferSyntax.isLossy(destTransferSyntax);
        return new T261Parameters(desc.getChannels(), desc.getBitsAllocated(), desc.getBitsStored(),
            desc.getSamplingFrequency(), lossless, lossless ? 0.0 : stepSize, signalType,
            intraPeriod, profileLevel);
    }

    public void transcode(File dest) throws IOException {
        // Checked before the FileOutputStream is created, so an invalid configuration leaves the
        // destination file untouched.
        checkStepSize();
        // With closeOutputStream set, transcode(OutputStream) closes this stream through dos, unless
        // it fails before dos exists; closing it again here does nothing.
        OutputStream out = new BufferedOutputStream(new FileOutputStream(dest), 64 * 1024);
        try {
            transcode(out);
        } finally {
            out.close();
        }
    }

    public void transcode(OutputStream out) throws IOException {
        // Repeated here because this overload can be called directly; it fails before the data set
        // is read.
        checkStepSize();
        Attributes dataset = dis.readDataset();
        // Changes the data set in place: each item's WaveformData now refers to the returned
        // scratch files.
        List<EncodedWaveform> encoded = transcode(dataset, srcTransferSyntax);
        try {
            Attributes fmi = null;
            if (includeFileMetaInformation) {
                Attributes srcFmi = dis.getFileMetaInformation();
                // A retained source meta group is copied and only its Transfer Syntax UID is
                // replaced; otherwise a new group is built from the data set.
                if (retainFileMetaInformation && srcFmi != null) {
                    fmi = new Attributes(srcFmi);
                    fmi.setString(Tag.TransferSyntaxUID, VR.UI, destTransferSyntax);
                } else {
                    fmi = dataset.createFileMetaInformation(destTransferSyntax);
                }
            }
            // With a meta group, the stream starts in Explicit VR Little Endian for that group;
            // writeDataset then writes the data set in the transfer syntax the group names.
            DicomOutputStream dos = new DicomOutputStream(out,
                fmi != null ? UID.ExplicitVRLittleEndian : destTransferSyntax);
            dos.setEncodingOptions(encOpts);
            try {
                dos.writeDataset(fmi, dataset);
                dos.finish();
            } finally {
                // When the caller keeps the stream, it is only flushed so that buffered bytes
                // reach it.
                if (closeOutputStream) {
                    dos.close();
                } else {
                    dos.flush();
                }
            }
        } finally {
            // Deleted only after writing, because the written values read from these files.
            EncodedWaveform.closeAll(encoded);
        }
    }

    public List<EncodedWaveform> transcode(Attributes dataset, String srcTsuid)
            throws IOException {
        boolean srcT261 = T261TransferSyntax.isT261(srcTsuid);
        boolean dstT261 = T261TransferSyntax.isT261(destTransferSyntax);
        List<EncodedWaveform> encoded = new ArrayList<>();
        // Without T.261 on either side the data set is left unchanged and nothing needs to be
        // closed.
        if (!srcT261 && !dstT261) {
            return encoded;
        }
        Sequence groups = dataset.getSequence(Tag.WaveformSequence);
        if (groups == null || groups.isEmpty()) {
            throw new IOException("No Waveform Sequence in the data set");
        }
        try {
            for (Attributes item : groups) {
                WaveformDescriptor desc = WaveformDescriptor.of(item);
                WaveformReader reader = WaveformReaders.open(item, desc, srcTsuid);
                try {
                    // every group is transcoded on its own
                    EncodedWaveform value = dstT261
                        ? EncodedWaveform.encodeT261(reader, t261Parameters(desc), tmpDir)
                        : EncodedWaveform.decodeNative(reader, desc, tmpDir);
                    // Added to the list before setTo, so a later failure still deletes this
                    // group's file.
                    encoded.add(value);
                    value.setTo(item);
                } catch (IOException e) {
                    // IOExceptions pass unchanged; any other exception, e.g. an
                    // IllegalArgumentException from t261Parameters, is wrapped with the group
                    // label, which may be null.
                    throw e;
                } catch (Exception e) {
                    throw new IOException("Transcoding the waveform group " + desc.getLabel(), e);
                } finally {
                    // An exception from close here replaces any exception already leaving the try
                    // block.
                    try {
                        reader.close();
                    } catch (Exception e) {
                        throw new IOException("Closing the waveform reader", e);
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            // Deletes the scratch files of the groups encoded so far before rethrowing.
            EncodedWaveform.closeAll(encoded);
            throw e;
        }
        // On success the caller owns the list and must close it once the data set has been
        // written.
        return encoded;
    }

    /**
     * Closes the input stream and deletes the bulk data files, as configured.
     */
    @Override
    public void close() throws IOException {
        if (closeInputStream) {
            SafeClose.close(dis);
        }
        if (deleteBulkDataFiles) {
            // Runs whether or not the input stream was closed, and deletes the files that the
            // input stream reports as bulk data files.
            for (File tmpFile : dis.getBulkDataFiles()) {
                tmpFile.delete();
            }
        }
    }

}
