/*
 * Exercises the waveform transcoder against example/ecg.dcm, whose Waveform Sequence holds two
 * groups. Helpers read a file back, either loading Waveform Data or leaving it as BulkData
 * references into the file. They decode each group through WaveformReaders into a flat int array,
 * channels interleaved per sample, so source and output compare element by element. Each test
 * writes into a JUnit temporary directory. Its entry count names the next output and also shows
 * that failures and closed encoded values leave no files behind.
 */
package org.dcm4che3.opencv.waveform;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.BulkData;
import org.dcm4che3.data.Fragments;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomInputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.weasis.opencv.waveform.T261Parameters;
import org.weasis.opencv.waveform.WaveformReader;
import org.weasis.opencv.waveform.WaveformSampleInterpretation;

/**
 * The jobs of the library on the sample file: 3 channels × 1000 SS samples declaring 12 bits
 * stored, then 1 channel × 500 SB samples.
 */
class WaveformTranscoderTest {
    /**
     * Relative path, resolved against the working directory the tests run in.
     */
    private static final File SAMPLE = new File("example/ecg.dcm");
    private static final String LOSSLESS = T261TransferSyntax.lossless();
    private static final String LOSSY = T261TransferSyntax.lossy();

    /**
     * JUnit supplies a fresh directory for each test; transcode names each output after the number
     * of entries already in it.
     */
    @TempDir
    File tmp;

    /** @return the File Meta Information and the data set, Waveform Data left in the file or loaded */
    private static Attributes[] read(File file, boolean inPlace) throws IOException {
        // Try-with-resources closes the stream. BulkData read in place keeps a URI, offset and
        // length, and opens the file again when read.
        try (DicomInputStream dis = new DicomInputStream(file)) {
            if (inPlace) {
                // With URI, Waveform Data becomes BulkData pointing into the file instead of a
                // loaded byte array. This includes each fragment of an encapsulated value.
                dis.setIncludeBulkData(DicomInputStream.IncludeBulkData.URI);
            }
            // The File Meta Information must be read first, because its transfer syntax decides
            // the byte order and VR form readDataset uses. Index 0 holds it and index 1 the data
            // set.
            return new Attributes[] { dis.readFileMetaInformation(), dis.readDataset() };
        }
    }

    /**
     * Index 0 is the first group of the Waveform Sequence and index 1 the second.
     */
    private static Attributes group(File file, boolean inPlace, int index) throws IOException {
        return read(file, inPlace)[1].getSequence(Tag.WaveformSequence).get(index);
    }

    /** @return the samples of every group of the file */
    private static int[][] samples(File file) throws Exception {
        // Read in place, so each reader streams its group from the file; the transfer syntax from
        // the File Meta Information tells the reader how the value is encoded.
        Attributes[] read = read(file, true);
        Sequence groups = read[1].getSequence(Tag.WaveformSequence);
        int[][] samples = new int[groups.size()][];
        for (int i = 0; i < samples.length; i++) {
            // Start 0 with count -1 reads every sample of the group.
            samples[i] = samples(WaveformReaders.open(groups.get(i), read[0].getString(Tag.TransferSyntaxUID)), 0, -1);
        }
        return samples;
    }

    /** @return count samples per channel from start, all when count is negative; closes the reader */
    private static int[] samples(WaveformReader reader, long start, int count) throws Exception {
        try (reader) {
            // A negative count becomes the reader's full length, cast to int.
            int rows = count < 0 ? (int) reader.length() : count;
            // The Mat has one row per sample and one column per channel, as the next two
            // assertions check.
            Mat mat = reader.read(start, rows);
            assertEquals(rows, mat.rows());
            assertEquals(reader.channels(), mat.cols());
            Mat ints = new Mat();
            // Converting to 32-bit signed ints lets samples of any interpretation compare as plain
            // ints.
            mat.convertTo(ints, CvType.CV_32S);
            int[] values = new int[(int) ints.total()];
            // The copy runs row by row, so sample s of channel c lands at s * channels + c. With 3
            // channels, sample 490 starts at index 1470.
            ints.get(0, 0, values);
            return values;
        }
    }

    private File transcode(File src, String tsuid, double stepSize) throws IOException {
        // The name comes from the entry count: an empty tmp gives out0.dcm and the next call
        // out1.dcm, so chained calls in one test write separate files.
        File dest = new File(tmp, "out" + tmp.list().length + ".dcm");
        try (WaveformTranscoder transcoder = new WaveformTranscoder(src)) {
            transcoder.setDestinationTransferSyntax(tsuid);
            // The step size is set for every target; lossless parameters report 0.0 whatever was
            // set, as classifiesAndParametrisesT261 shows.
            transcoder.setStepSize(stepSize);
            transcoder.transcode(dest);
        }
        return dest;
    }

    private static byte[] bytes(BulkData bulk) throws IOException {
        try (InputStream in = bulk.openStream()) {
            // openStream is already positioned at the value's offset, so reading exactly length
            // bytes returns this value alone.
            return in.readNBytes(bulk.length());
        }
    }

    @Test
    void compressesToT261Lossless() throws Exception {
        File dest = transcode(SAMPLE, LOSSLESS, 0);
        Attributes[] read = read(dest, true);
        assertEquals(LOSSLESS, read[0].getString(Tag.TransferSyntaxUID));
        // Encapsulated T.261 data reads back as Fragments; read in place, every item, the offset
        // table included, is BulkData.
        Fragments fragments = (Fragments) read[1].getSequence(Tag.WaveformSequence).get(0)
            .getValue(Tag.WaveformData, new VR.Holder());
        // Item 0 is the Basic Offset Table: 32-bit little-endian offsets, one per later fragment.
        ByteBuffer table = ByteBuffer.wrap(bytes((BulkData) fragments.get(0))).order(ByteOrder.LITTLE_ENDIAN);
        // 4 bytes for each fragment after the table, so 5 fragments give a 16-byte table.
        assertEquals(4 * (fragments.size() - 1), table.capacity());
        // Each offset advances by the previous fragment's 8-byte item header plus its length.
        // Fragments of 100 and 60 bytes give offsets 0, 108 and 176.
        for (int i = 1, offset = 0; i < fragments.size(); offset += 8 + ((BulkData) fragments.get(i++)).length()) {
            assertEquals(offset, table.getInt());
        }
        // Lossless must reproduce every sample of both groups exactly.
        assertArrayEquals(samples(SAMPLE), samples(dest));
    }

    @Test
    void compressesToT261LossyWithinTheStep() throws Exception {
        int[][] source = samples(SAMPLE);
        int[][] lossy = samples(transcode(SAMPLE, LOSSY, 4.0));
        boolean changed = false;
        for (int g = 0; g < source.length; g++) {
            for (int i = 0; i < source[g].length; i++) {
                // The bound is half the step plus 0.5 for rounding. Step 4 allows 2.5, so for ints
                // a difference of at most 2.
                assertTrue(Math.abs(source[g][i] - lossy[g][i]) <= 4.0 / 2 + 0.5);
                changed |= source[g][i] != lossy[g][i];
            }
        }
        // At least one sample must differ, so quantisation really happened rather than a copy.
        assertTrue(changed);
        // without a usable step size it fails before the destination is even created
        int files = tmp.list().length;
        // A step of 0 is reported as missing, 1.0 as too small, and -2.0 is also refused. The file
        // count taken before shows no output was created.
        assertTrue(assertThrows(IllegalArgumentException.class, () -> transcode(SAMPLE, LOSSY, 0.0))
            .getMessage().contains("requires a step size"));
        assertTrue(assertThrows(IllegalArgumentException.class, () -> transcode(SAMPLE, LOSSY, 1.0))
            .getMessage().contains("must be above 1.0"));
        assertThrows(IllegalArgumentException.class, () -> transcode(SAMPLE, LOSSY, -2.0));
        assertEquals(files, tmp.list().length);
    }

    @ParameterizedTest
    @ValueSource(strings = { UID.ExplicitVRLittleEndian, UID.ImplicitVRLittleEndian, UID.ExplicitVRBigEndian })
    void decompressesT261ToNative(String tsuid) throws Exception {
        // The native output is made from a lossless T.261 intermediate, so this covers decoding
        // rather than a native-to-native copy.
        File dest = transcode(transcode(SAMPLE, LOSSLESS, 0), tsuid, 0);
        VR.Holder vr = new VR.Holder();
        // The decoded group comes back as one unencapsulated value; OW fits its 16-bit SS samples.
        assertInstanceOf(BulkData.class, group(dest, true, 0).getValue(Tag.WaveformData, vr));
        assertEquals(VR.OW, vr.vr);
        group(dest, true, 1).getValue(Tag.WaveformData, vr);
        // The SB group, 8-bit samples, is written as OB.
        assertEquals(VR.OB, vr.vr);
        // Samples match the source in all three native syntaxes, implicit VR and big endian
        // included.
        assertArrayEquals(samples(SAMPLE), samples(dest));
    }

    @Test
    void rewritesWithoutTranscodingWhenNeitherSideIsT261() throws Exception {
        File dest = new File(tmp, "big.dcm");
        try (WaveformTranscoder transcoder = new WaveformTranscoder(SAMPLE)) {
            transcoder.setDestinationTransferSyntax(UID.ExplicitVRBigEndian);
            // Little endian to big endian has no T.261 on either side, so no waveform transcoding
            // is planned and the in-memory transcode returns no encoded values.
            assertFalse(transcoder.isWaveformTranscoding());
            assertTrue(transcoder.transcode(read(SAMPLE, true)[1], UID.ExplicitVRLittleEndian).isEmpty());
            transcoder.transcode(dest);
        }
        // The file is still rewritten in the requested transfer syntax.
        assertEquals(UID.ExplicitVRBigEndian, read(dest, true)[0].getString(Tag.TransferSyntaxUID));
        assertArrayEquals(samples(SAMPLE), samples(dest));
        // loaded inline, the samples take the byte order of the data set
        Attributes item = group(dest, false, 0);
        assertInstanceOf(byte[].class, item.getValue(Tag.WaveformData, new VR.Holder()));
        // Reading with the big-endian syntax must swap the loaded bytes back to the source values.
        assertArrayEquals(samples(SAMPLE)[0], samples(WaveformReaders.open(item, UID.ExplicitVRBigEndian), 0, -1));
    }

    @Test
    void transcodesToAStreamAndInMemory() throws Exception {
        // A one-element array lets the anonymous subclass record the close call.
        boolean[] closed = new boolean[1];
        // close only records the call, so the check after the try shows whether the transcoder
        // closed the stream.
        ByteArrayOutputStream out = new ByteArrayOutputStream() {
            @Override
            public void close() {
                closed[0] = true;
            }
        };
        File retained = new File(tmp, "retained.dcm");
        try (WaveformTranscoder transcoder = new WaveformTranscoder(SAMPLE);
                WaveformTranscoder retaining = new WaveformTranscoder(SAMPLE);
                OutputStream file = new FileOutputStream(retained)) {
            transcoder.setDestinationTransferSyntax(LOSSLESS);
            transcoder.setIncludeFileMetaInformation(false);
            // Without this, transcode would close out; the caller keeps it open.
            transcoder.setCloseOutputStream(false);
            transcoder.transcode(out);
            retaining.setDestinationTransferSyntax(LOSSLESS);
            // Retaining keeps the source's Implementation Class UID while the Transfer Syntax UID
            // becomes the destination's, as checked below.
            retaining.setRetainFileMetaInformation(true);
            retaining.transcode(file);
        }
        assertFalse(closed[0]);
        // no preamble: the data set starts at once, with the SOP Class UID
        assertArrayEquals(new byte[] { 8, 0, 0x16, 0 }, Arrays.copyOf(out.toByteArray(), 4));
        Attributes fmi = read(retained, true)[0];
        assertEquals(LOSSLESS, fmi.getString(Tag.TransferSyntaxUID));
        assertEquals(read(SAMPLE, true)[0].getString(Tag.ImplementationClassUID),
            fmi.getString(Tag.ImplementationClassUID));

        Attributes dataset = read(SAMPLE, true)[1];
        try (WaveformTranscoder transcoder = new WaveformTranscoder(SAMPLE)) {
            transcoder.setDestinationTransferSyntax(LOSSLESS);
            // Encodes in memory without writing a destination, one EncodedWaveform per group, here
            // two.
            List<EncodedWaveform> encoded = transcoder.transcode(dataset, UID.ExplicitVRLittleEndian);
            assertEquals(2, encoded.size());
            // The assertion shows the call already stored each new value into its item of the data
            // set.
            assertEquals(encoded.get(1).getValue(),
                dataset.getSequence(Tag.WaveformSequence).get(1).getValue(Tag.WaveformData, new VR.Holder()));
            // Each encoded value is backed by a temporary file that close deletes.
            for (EncodedWaveform value : encoded) {
                assertTrue(value.getFile().exists());
                value.close();
                assertFalse(value.getFile().exists());
            }
        }
    }

    @Test
    void readsNativeAndT261DataInEveryForm() throws Exception {
        int[] source = samples(SAMPLE)[0];
        // Samples 490 to 509 of all 3 channels, flat indices 1470 to 1529.
        int[] window = Arrays.copyOfRange(source, 490 * 3, 510 * 3);
        // Native data read in place from a start position.
        assertArrayEquals(window, samples(WaveformReaders.open(group(SAMPLE, true, 0), UID.ExplicitVRLittleEndian), 490, 20));
        File lossless = transcode(SAMPLE, LOSSLESS, 0);
        // fragments in the file, read from across an intra frame
        assertArrayEquals(window, samples(WaveformReaders.open(group(lossless, true, 0), LOSSLESS), 490, 20));
        // Loaded inline this time, so each fragment is a byte[].
        Attributes item = group(lossless, false, 0);
        Fragments fragments = (Fragments) item.getValue(Tag.WaveformData, new VR.Holder());
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Starting at 1 skips the offset table and leaves the bare T.261 stream.
        for (int i = 1; i < fragments.size(); i++) {
            stream.write((byte[]) fragments.get(i));
        }
        File raw = new File(tmp, "stream.t261");
        Files.write(raw.toPath(), stream.toByteArray());
        // Fragments, one byte array, and BulkData spanning a raw file from offset 0 must each
        // decode to every source sample.
        for (Object value : new Object[] { fragments, stream.toByteArray(),
            new BulkData(raw.toURI().toString(), 0, raw.length(), false) }) {
            item.setValue(Tag.WaveformData, VR.OB, value);
            assertArrayEquals(source, samples(WaveformReaders.open(item, LOSSLESS), 0, -1));
        }
    }

    @Test
    void describesAGroup() throws Exception {
        WaveformDescriptor desc = WaveformDescriptor.of(group(SAMPLE, true, 0));
        assertEquals(3, desc.getChannels());
        assertEquals(1000, desc.getNumberOfSamples());
        assertEquals(500.0, desc.getSamplingFrequency());
        assertEquals(12, desc.getBitsStored());
        assertEquals("RHYTHM", desc.getLabel());
        // 6000 bytes is 3 channels × 1000 samples × 2 bytes.
        assertEquals(6000, desc.getNativeLength());
        Attributes item = group(SAMPLE, true, 1);
        // The second group reports 8 bits stored.
        assertEquals(8, WaveformDescriptor.of(item).getBitsStored());
        item.setString(Tag.WaveformSampleInterpretation, VR.CS, "SL");
        item.setString(Tag.WaveformBitsAllocated, VR.US, "32");
        item.setString(Tag.SamplingFrequency, VR.DS, "fast");
        item.setValue(Tag.NumberOfWaveformSamples, VR.UL, new byte[] { -1, -1, -1, -1 });
        desc = WaveformDescriptor.of(item);
        // SL with 32 bits allocated gives 24 bits stored, and the unparsable frequency gives 0.0.
        assertEquals(24, desc.getBitsStored());
        assertEquals(0.0, desc.getSamplingFrequency());
        // The all-ones UL reads as 0xffffffff in a long, not as -1.
        assertEquals(0xffff_ffffL, desc.getNumberOfSamples());
        assertNull(desc.getLabel());
        item.setString(Tag.WaveformSampleInterpretation, VR.CS, "XX");
        // An unknown interpretation fails with NullPointerException rather than
        // IllegalArgumentException.
        assertThrows(NullPointerException.class, () -> WaveformDescriptor.of(item));
        WaveformSampleInterpretation ss = WaveformSampleInterpretation.SS;
        // Refused in turn: no channels, a negative sample count, SS with 8 bits allocated, 0 bits
        // stored, and bits stored above bits allocated.
        assertThrows(IllegalArgumentException.class, () -> new WaveformDescriptor(0, 1, 500, 16, 16, ss, null));
        assertThrows(IllegalArgumentException.class, () -> new WaveformDescriptor(1, -1, 500, 16, 16, ss, null));
        assertThrows(IllegalArgumentException.class, () -> new WaveformDescriptor(1, 1, 500, 8, 8, ss, null));
        assertThrows(IllegalArgumentException.class, () -> new WaveformDescriptor(1, 1, 500, 16, 0, ss, null));
        assertThrows(IllegalArgumentException.class, () -> new WaveformDescriptor(1, 1, 500, 16, 17, ss, null));
    }

    @Test
    void classifiesAndParametrisesT261() throws Exception {
        assertTrue(T261TransferSyntax.isT261(LOSSY));
        assertFalse(T261TransferSyntax.isT261(UID.ExplicitVRLittleEndian));
        // A null UID is accepted and counts as not T.261.
        assertFalse(T261TransferSyntax.isT261(null));
        assertFalse(T261TransferSyntax.isLossy(LOSSLESS));
        WaveformDescriptor desc = WaveformDescriptor.of(group(SAMPLE, true, 0));
        try (WaveformTranscoder transcoder = new WaveformTranscoder(SAMPLE)) {
            // Set before the lossless destination, the step is ignored: lossless parameters carry
            // 0.0 and the group's 12 bits stored.
            transcoder.setStepSize(3.0);
            transcoder.setDestinationTransferSyntax(LOSSLESS);
            assertTrue(transcoder.isWaveformTranscoding());
            T261Parameters parameters = transcoder.t261Parameters(desc);
            assertTrue(parameters.lossless());
            assertEquals(0.0, parameters.stepSize());
            assertEquals(12, parameters.bitsStored());
            transcoder.setDestinationTransferSyntax(LOSSY);
            // The lossy destination picks up the stored step 3.0.
            assertEquals(3.0, transcoder.t261Parameters(desc).stepSize());
            // US samples and SL with 25 bits stored are refused as T.261 input.
            assertThrows(IllegalArgumentException.class, () -> transcoder.t261Parameters(
                new WaveformDescriptor(1, 1, 500, 16, 16, WaveformSampleInterpretation.US, null)));
            assertThrows(IllegalArgumentException.class, () -> transcoder.t261Parameters(
                new WaveformDescriptor(1, 1, 500, 32, 25, WaveformSampleInterpretation.SL, null)));
        }
    }

    @Test
    void encodesAndDecodesOneGroup() throws Exception {
        Attributes item = group(SAMPLE, true, 0);
        WaveformDescriptor desc = WaveformDescriptor.of(item);
        EncodedWaveform t261;
        try (WaveformTranscoder transcoder = new WaveformTranscoder(SAMPLE);
                WaveformReader source = WaveformReaders.open(item, UID.ExplicitVRLittleEndian)) {
            transcoder.setDestinationTransferSyntax(LOSSLESS);
            // The encoded value is written to a temporary file under tmp.
            t261 = EncodedWaveform.encodeT261(source, transcoder.t261Parameters(desc), tmp);
        }
        assertEquals(VR.OB, t261.getVR());
        assertEquals(1000, t261.getSamples());
        // getItems counts fragments without the offset table.
        assertEquals(((Fragments) t261.getValue()).size() - 1, t261.getItems());
        // Replaces the item's Waveform Data, so the next reader decodes T.261.
        t261.setTo(item);
        EncodedWaveform decoded;
        try (WaveformReader source = WaveformReaders.open(item, LOSSLESS)) {
            // Decoding back to native and setting it lets a native reader confirm an exact round
            // trip.
            decoded = EncodedWaveform.decodeNative(source, desc, tmp);
        }
        assertEquals(VR.OW, decoded.getVR());
        decoded.setTo(item);
        assertArrayEquals(samples(SAMPLE)[0], samples(WaveformReaders.open(item, UID.ExplicitVRLittleEndian), 0, -1));
        t261.close();
        decoded.close();
        // Closing both deletes their temporary files and leaves tmp empty.
        assertEquals(0, tmp.list().length);
    }

    @Test
    void refusesWhatItCannotTranscode() throws Exception {
        Attributes dataset = read(SAMPLE, true)[1];
        Attributes item = dataset.getSequence(Tag.WaveformSequence).get(0);
        try (WaveformTranscoder transcoder = new WaveformTranscoder(SAMPLE)) {
            transcoder.setDestinationTransferSyntax(LOSSLESS);
            // A data set without a Waveform Sequence fails with IOException.
            assertThrows(IOException.class, () -> transcoder.transcode(new Attributes(false), UID.ExplicitVRLittleEndian));
            item.setString(Tag.WaveformSampleInterpretation, VR.CS, "US");
            // US samples cannot be T.261 encoded; the IllegalArgumentException arrives wrapped in
            // IOException.
            assertInstanceOf(IllegalArgumentException.class, assertThrows(IOException.class,
                () -> transcoder.transcode(dataset, UID.ExplicitVRLittleEndian)).getCause());
            assertThrows(IOException.class, () -> EncodedWaveform.decodeNative(
                WaveformReaders.open(item, UID.ExplicitVRLittleEndian), WaveformDescriptor.of(item), tmp));
            item.setValue(Tag.WaveformData, VR.OW, null);
            // With Waveform Data null, no reader can be opened.
            assertThrows(IOException.class, () -> WaveformReaders.open(item, UID.ExplicitVRLittleEndian));
            // Encapsulated T.261 data opened under a native syntax is refused.
            assertThrows(IOException.class,
                () -> WaveformReaders.open(group(transcode(SAMPLE, LOSSLESS, 0), true, 0), UID.ExplicitVRLittleEndian));

            // 3 channels × 5 SB samples: 15 bytes, odd
            Attributes sb = group(SAMPLE, true, 1);
            // Taken before the changes, it still describes one channel, to clash with the
            // 3-channel data below.
            WaveformDescriptor oneChannel = WaveformDescriptor.of(sb);
            sb.setString(Tag.NumberOfWaveformChannels, VR.US, "3");
            sb.setString(Tag.NumberOfWaveformSamples, VR.UL, "5");
            // 15 zero bytes: 3 channels × 5 samples at 1 byte each.
            sb.setValue(Tag.WaveformData, VR.OB, new byte[15]);
            WaveformDescriptor desc = WaveformDescriptor.of(sb);
            try (WaveformReader source = WaveformReaders.open(sb, UID.ExplicitVRLittleEndian);
                    EncodedWaveform encoded = EncodedWaveform.encodeT261(source, transcoder.t261Parameters(desc), tmp)) {
                encoded.setTo(sb);
                // Decoding 15 bytes of 8-bit samples to native fails on the odd length.
                assertTrue(assertThrows(IOException.class, () -> EncodedWaveform.decodeNative(
                    WaveformReaders.open(sb, LOSSLESS), desc, tmp)).getMessage().contains("Odd"));
                // The one-channel descriptor against 3-channel data fails on the channel count.
                assertTrue(assertThrows(IOException.class, () -> EncodedWaveform.decodeNative(
                    WaveformReaders.open(sb, LOSSLESS), oneChannel, tmp)).getMessage().contains("channels"));
            }

            // a failure before anything is written still closes the destination file
            File dest = new File(tmp, "failed.dcm");
            // A temporary directory that does not exist makes transcode fail.
            transcoder.setTemporaryDirectory(new File(tmp, "missing"));
            assertThrows(IOException.class, () -> transcoder.transcode(dest));
            // On Linux, /proc/self/fd lists this process's open descriptors as links. None may
            // resolve to dest, which shows the destination was closed.
            try (DirectoryStream<Path> fds = Files.newDirectoryStream(Path.of("/proc/self/fd"))) {
                for (Path fd : fds) {
                    assertNotEquals(dest.getCanonicalFile(), fd.toFile().getCanonicalFile());
                }
            }
        }
    }
}
