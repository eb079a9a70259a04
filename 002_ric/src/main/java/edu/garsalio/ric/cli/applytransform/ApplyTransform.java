/*
 * Reads a 4x4 matrix from a file and either prints its decomposition or applies it to an image and
 * saves the result. main prepares the program, readArgs fills the fields from the arguments, and
 * process acts on them; process relies on readArgs having returned true, because it needs
 * matrixFile and, unless decomposing, imageFile. The -c and -o flags treat the matrix as a world
 * transform about the image center or origin; without either flag it is converted to an index
 * transform. A relative output name is resolved against the image's folder, and the result is
 * written as NIFTI.
 */
package edu.garsalio.ric.cli.applytransform;

import Jama.Matrix;

import edu.garsalio.ric.cli.CLIUtils;
import edu.garsalio.ric.cli.Utility;
import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.platform.Platform;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.JVMUtilities;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.ImageType;
import edu.garsalio.ric.volume.InvalidHeaderException;
import edu.garsalio.ric.volume.Transform;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeIOException;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

///
/// Applies transforms to images.
///
/// Valid file formats are the same as the <code>Volume</code> class.
///
/// The matrix is read from the transform file with the
/// <code>readTransformFile</code> method in the <code>Volume</code> class.
///
/// Output file names have a suffix appended to them, and are written as NIFTI.
///
/// @see Volume
///
public class ApplyTransform implements Utility {
    //
    // member variables
    private File imageFile;
    private File matrixFile;
    private String outputName;
    /**
     * If both -c and -o are given, -c takes effect because process tests centerFlag first.
     */
    private boolean centerFlag;
    private boolean decompose;
    private boolean originFlag;

    //
    // constants
    public static final String COMMAND_LINE_NAME = "applytransform";
    public static final String DEFAULT_SUFFIX = "_trans";
    public static final String NIFTI_EXT = ".nii";
    public static final String OPTION_CENTER = "-c";
    public static final String OPTION_ORIGIN = "-o";
    public static final String OPTION_DECOMPOSE = "-d";

    /**
     * A failure during setup is only logged; the run still goes on to parse arguments and process.
     */
    public static void main(String[] args) {
        ApplyTransform processor;

        //
        // init
        try {
            CLIUtils.prepUtilityProgram();
            CLIUtils.addAllPlugins();
            JVMUtilities.addLibraryDir(Platform.getLibDir().toString());
        }
        catch (IOException ex) {
            AppLogger.error(ex);
        }


        //
        // process
        processor = new ApplyTransform();
        // When readArgs rejects the arguments, only the usage text is logged and nothing is
        // processed.
        if (!processor.readArgs(args))
            AppLogger.error(processor.getUsage());
        else {
            try {
                processor.process();
            }
            catch (IllegalArgumentException ex) {
                AppLogger.error(ex);
            }
            catch (InvalidHeaderException ex) {
                AppLogger.error(ex);
            }
            catch (VolumeIOException ex) {
                AppLogger.error(ex);
            }
        }
    }

    public String getUsage() {
        String usage = "";

        usage += "Applies transform to image (v" + Mango.getVersionString() + " b-" + Mango.getBuildNumberString() + ")\n";
        usage += "Usage: applytransform [-c | -o] <matrix file> <image file> [output file]\n";
        usage += "Usage: applytransform -d <matrix file>\n";
        usage += "Options:\n";
        usage += "-c  apply as world transform (about image center)\n";
        usage += "-o  apply as world transform (about image origin)\n";
        usage += "-d  decompose transform\n";

        return usage;
    }

    private void process() throws InvalidHeaderException, VolumeIOException {
        double[] transformSingle;
        double[][] transform;
        Volume vol;
        ImageType it;
        double[] decomp;
        File outputFile;
        File tempFile;
        Coordinate rotationCoord;


        // A null result is turned into an IllegalArgumentException below, which main catches and
        // logs.
        transformSingle = Volume.readTransformFile(matrixFile);

        if (transformSingle == null)
            throw new IllegalArgumentException("The matrix file could not be read.");

        // The flat array is read row by row: element r*4+c fills row r, column c, so element 7
        // lands in row 1, column 3, and indices 0 through 15 are used.
        transform = new double[4][4];
        for (int ctrR = 0; ctrR < 4; ctrR++)
            for (int ctrC = 0; ctrC < 4; ctrC++)
                transform[ctrR][ctrC] = transformSingle[ctrR * 4 + ctrC];

        // Decompose mode only prints values and never opens the image, which is why readArgs
        // accepts a missing image file when -d is given.
        if (decompose) {
            decomp = Transform.decompose(transform);

            // The twelve values are printed in groups of three as translation, rotation, scale and
            // skew; %12.5f pads each to 12 characters with 5 decimals.
            System.out.format("Trans: %12.5f  %12.5f  %12.5f%n", decomp[0], decomp[1], decomp[2]);
            System.out.format("Rot:   %12.5f  %12.5f  %12.5f%n", decomp[3], decomp[4], decomp[5]);
            System.out.format("Scale: %12.5f  %12.5f  %12.5f%n", decomp[6], decomp[7], decomp[8]);
            System.out.format("Skew:  %12.5f  %12.5f  %12.5f%n", decomp[9], decomp[10], decomp[11]);
        }
        else {
            vol = new Volume(imageFile);

            outputFile = null;
            // isNotBlank treats null, empty and whitespace-only names as absent, leaving
            // outputFile null so makeOutputFile works only from the image file, DEFAULT_SUFFIX and
            // the .nii.gz extension.
            if (StringUtils.isNotBlank(outputName)) {
                tempFile = new File(outputName);

                // A relative name goes next to the image rather than into the working directory;
                // imageFile was made absolute in readArgs.
                if (tempFile.isAbsolute())
                    outputFile = tempFile;
                else
                    outputFile = new File(imageFile.getParent(), outputName);
            }
            outputFile = CLIUtils.makeOutputFile(imageFile, outputFile, null, DEFAULT_SUFFIX, ".nii.gz",
                    false);

            // Center and origin modes differ in the first boolean given to
            // convertFromCoordinateTransform and in what loadTransform receives: the origin mode
            // passes 1 and the volume's origin as the rotation point, the center mode passes 0 and
            // null.
            if (centerFlag) {
                transform = vol.convertFromCoordinateTransform(transform, false, false, null);   //convert from world to image orientation
                vol.loadTransform(new Matrix(transform), 0, null);
            }
            else if (originFlag) {
                transform = vol.convertFromCoordinateTransform(transform, true, false, null);   //convert from world to image orientation
                rotationCoord = vol.getOrigin();
                vol.loadTransform(new Matrix(transform), 1, rotationCoord);
            }
            else {
                // With no world flag, the matrix is converted to index orientation and loaded the
                // same way as in center mode.
                transform = vol.convertToIndexTransform(transform);              //convert to image index orientation
                vol.loadTransform(new Matrix(transform), 0, null);
            }

            // Output is always gzipped NIFTI and keeps the input's image type.
            it = vol.getImageType();
            it.setCompressionType(1);
            vol.writeFilesAs(outputFile, "NIFTI", it, null, false, false, true);
        }
    }

    /**
     * Flags may appear anywhere; the first other argument is the matrix file, the second the image
     * file, the third the output name, and any further ones are ignored. Example: "-o m.txt
     * brain.nii out" sets originFlag, matrixFile, imageFile and outputName. Valid means a matrix
     * file plus either an image file or -d.
     */
    private boolean readArgs(String[] args) {
        //
        // process
        for (String arg : args) {
            if (arg.equals(OPTION_CENTER))
                centerFlag = true;
            else if (arg.equals(OPTION_ORIGIN))
                originFlag = true;
            else if (arg.equals(OPTION_DECOMPOSE))
                decompose = true;
            else {
                // Both paths are made absolute here so process can take the image's parent folder
                // for a relative output name.
                if (matrixFile == null)
                    matrixFile = new File(arg).getAbsoluteFile();
                else if (imageFile == null)
                    imageFile = new File(arg).getAbsoluteFile();
                else if (outputName == null)
                    outputName = arg;
            }
        }


        //
        // verify
        return matrixFile != null && (imageFile != null || decompose);
    }

    @Override
    public String getCommandLineName() {
        return COMMAND_LINE_NAME;
    }
}
