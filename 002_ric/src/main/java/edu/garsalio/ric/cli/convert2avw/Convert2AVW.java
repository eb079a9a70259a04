/*
 * Reads each listed image and writes it as an Analyze header and image pair, optionally
 * anonymizing its metadata. main prepares the program, readArgs collects options and input paths
 * into the fields, and process loops over those paths. When one image spans several files, those
 * files are recorded after the first read so later paths among them are skipped. Each output's
 * data type and orientation are checked against AVW, and whether to apply data scales or fit
 * precision follows from the source type and whether the volume has a global data scale. A file
 * that fails is logged and the loop moves on to the next.
 */
package edu.garsalio.ric.cli.convert2avw;

import edu.garsalio.ric.cli.CLIUtils;
import edu.garsalio.ric.cli.Utility;
import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.platform.Platform;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.JVMUtilities;
import edu.garsalio.ric.volume.ImageType;
import edu.garsalio.ric.volume.InvalidHeaderException;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeIOException;
import edu.garsalio.ric.volume.formats.analyze.AVW;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

///
/// Converts images to AVW format.  Anonymize option anonymizes the metadata.
///
///
public class Convert2AVW implements Utility {
    //
    // member variables
    private String outputName;
    /**
     * Set by -a; besides anonymizing the volume, it is passed to makeOutputFile when both output
     * names are built.
     */
    private boolean anonymize;

    /**
     * A setup failure is only logged; argument parsing and conversion still run afterward.
     */
    public static void main(String[] args) {
        Convert2AVW converter;
        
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
        converter = new Convert2AVW();
        if (converter.readArgs(args))
            converter.process();
        else
            AppLogger.error(converter.getUsage());
    }

    //
    // member variables
    private final Vector<String> infiles = new Vector<>();

    //
    // constants
    public static final String COMMAND_LINE_NAME = "convert2avw";

    public static final String EXT_HEADER = ".hdr";
    public static final String EXT_IMAGE = ".img";
    
    public static final String OPTION_ANONYMIZE = "-a";
    public static final String OPTION_FORCE_SIGNED = "-s";
    public static final String OPTION_OUTPUT = "-out";

    public String getUsage() {
        String usage = "";

        usage += "Converts recognized file formats to AVW format (v" + Mango.getVersionString() + " b-" + Mango.getBuildNumberString() + ")\n";
        usage += "Usage: convert2avw [-a] [-out file] <files>\n";
        usage += "Options:\n";
        usage += "-a  anonymize metadata\n";
        usage += "-out  specify output file\n";

        return usage;
    }

    private void process() {
        // Filled only from multi-image file lists, and checked with absolute paths, so files
        // already covered by an earlier multi-file read are not converted again.
        HashSet<File> processedFiles = new HashSet<>();
        Iterator<String> iter = infiles.iterator();
        String path;
        File file;
        Volume volume;
        URI[] files;
        File outputFile, tempFile, avwHeaderFile, avwImageFile;
        ImageType it, itCurrent;
        String orientation;
        boolean forceFitPrecision;
        boolean hasGlobalDataScales;
        boolean applyDataScales, fitPrecision;
        

        //
        // process
        while (iter.hasNext()) {
            path = iter.next();
            file = new File(path).getAbsoluteFile();

            if (!processedFiles.contains(file)) {
                try {
                    volume = new Volume();
                    // getMultiImageFiles is queried after readFiles, so the volume's file list is
                    // available by then.
                    volume.readFiles(file.toURI());

                    //avoids duplicate processing due to multi-image format combining files
                    files = volume.getMultiImageFiles();
                    if (files != null)
                        for (URI uri : files)
                            processedFiles.add(new File(uri).getAbsoluteFile());

                    if (anonymize)
                        volume.anonymize();

                    // The same outputName applies to every input; a relative name resolves against
                    // each input's own folder, so several inputs can give several outputs of that
                    // name.
                    outputFile = null;
                    if (StringUtils.isNotBlank(outputName)) {
                        tempFile = new File(outputName);

                        if (tempFile.isAbsolute())
                            outputFile = tempFile;
                        else
                            outputFile = new File(file.getParent(), outputName);
                    }
                    // Header and image paths are built from the same input and output name and
                    // differ only in extension.
                    avwHeaderFile = CLIUtils.makeOutputFile(file, outputFile, volume, null, EXT_HEADER, anonymize);
                    avwImageFile = CLIUtils.makeOutputFile(file, outputFile, volume, null, EXT_IMAGE, anonymize);

                    itCurrent = volume.getImageType();
                    // verifyDatatype yields the type AVW output will use, which may differ from
                    // the source type held in itCurrent.
                    it = CLIUtils.verifyDatatype(new AVW(), itCurrent);

                    // byte type 4 is floating point
                    forceFitPrecision = false;
                    // Since && binds before ||, precision is forced when the target has fewer
                    // bytes per voxel, or when a floating source becomes a non-floating target.
                    // Example: a 4-byte float source mapped to a 2-byte integer meets both
                    // conditions.
                    if (it.getNumBytesPerVoxel() < itCurrent.getNumBytesPerVoxel() || it.getByteType() != 4 && itCurrent.getByteType() == 4)
                        forceFitPrecision = true;

                    // Max and min are refreshed from a range search over the series before the
                    // scale choices and the write.
                    volume.updateMaxMin(volume.findRangeSeriesSlowly());
                    hasGlobalDataScales = volume.hasGlobalDataScale();
                    // Data scales are applied only when there is no global scale. Precision is
                    // fitted when there is no global scale and the target is not floating, or when
                    // forced. Example: no global scale with an integer target gives true for both.
                    applyDataScales = !hasGlobalDataScales;
                    fitPrecision = (!hasGlobalDataScales && it.getByteType() != 4) || forceFitPrecision;

                    // The orientation string is checked against what AVW supports before it is
                    // handed to the writer.
                    orientation = CLIUtils.verifyOrientation(new AVW(), volume.getOrientationString());
                    it.setCompressionType(0);      //AVW/Analyze output is written uncompressed
                    // Only the header path goes to writeFilesAs; the image file's name is set on
                    // the volume first, from the .img path built above.
                    volume.setImageFileName(avwImageFile.getName());
                    volume.writeFilesAs(avwHeaderFile, "Analyze", it, orientation, applyDataScales, fitPrecision);
                }
                catch (InvalidHeaderException ex) {
                    // Header failures log the input path instead of the exception.
                    AppLogger.error("Header could not be read: " + file);
                }
                catch (VolumeIOException ex) {
                    AppLogger.error(ex);
                }
            }
        }
    }

    /**
     * -out takes the next argument as the output name and returns false if nothing follows it; a
     * later -out replaces an earlier one. Any other argument, flag-like or not, is added as an
     * input path. Example: "-a -out x a.dcm b.dcm" sets anonymize, outputName x and two inputs.
     */
    private boolean readArgs(String[] args) {
        //
        // process
        for (int ctr = 0; ctr < args.length; ctr++) {
            if (args[ctr].equals(OPTION_ANONYMIZE))
                anonymize = true;
            else if (args[ctr].equals(OPTION_OUTPUT)) {
                if (ctr + 1 >= args.length)
                    return false;
                outputName = args[ctr + 1];
                ctr++;
            }
            else
                infiles.add(args[ctr]);
        }

        // At least one input path is required; options alone give the usage message.
        return infiles.size() > 0;
    }

    @Override
    public String getCommandLineName() {
        return COMMAND_LINE_NAME;
    }
}
