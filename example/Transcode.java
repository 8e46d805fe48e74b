/*
 * Command-line entry that rewrites one DICOM file into another, with the Waveform Data encoded as
 * T.261 lossless or lossy, or decoded to Explicit VR Little Endian, and then prints the source and
 * destination transfer syntaxes. The transcoder gets its destination syntax, and for lossy a step
 * size, before transcode is called. Try-with-resources then closes it.
 */
import java.io.File;

import org.dcm4che3.data.UID;
import org.dcm4che3.opencv.waveform.T261TransferSyntax;
import org.dcm4che3.opencv.waveform.WaveformTranscoder;

/**
 * Transcodes the Waveform Data of a DICOM file: {@code Transcode IN OUT lossless|lossy STEP|native}.
 */
public class Transcode {
    public static void main(String[] args) throws Exception {
        // The && binds before the ||, so only lossy needs a fourth argument, the step size. Exit
        // status 2 marks a usage error.
        if (args.length < 3 || args[2].equals("lossy") && args.length < 4) {
            System.err.println("usage: Transcode IN OUT lossless|lossy STEP|native");
            System.exit(2);
        }
        try (WaveformTranscoder transcoder = new WaveformTranscoder(new File(args[0]))) {
            switch (args[2]) {
                case "lossless":
                    transcoder.setDestinationTransferSyntax(T261TransferSyntax.lossless());
                    break;
                case "lossy":
                    transcoder.setDestinationTransferSyntax(T261TransferSyntax.lossy());
                    transcoder.setStepSize(Double.parseDouble(args[3]));
                    break;
                // Any third argument other than lossless or lossy selects Explicit VR Little
                // Endian, not only native.
                default:
                    transcoder.setDestinationTransferSyntax(UID.ExplicitVRLittleEndian);
            }
            transcoder.transcode(new File(args[1]));
            System.out.println(args[0] + " (" + transcoder.getSourceTransferSyntax() + ") -> " + args[1] + " ("
                + transcoder.getDestinationTransferSyntax() + ")");
        }
    }
}
