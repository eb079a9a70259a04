/*
 * Prints a metadata summary for each input image file through AppLogger.info, or the full header
 * text when -d or -f is given. main prepares the program and plugins, readArgs splits the
 * arguments into the dump flag and a list of file names, and process reads each header in turn.
 * Files named by a multi-image header that was already read are skipped. A missing file or an
 * unreadable header is logged as an error, and the remaining files are still handled.
 */
package edu.garsalio.ric.cli.imageinfo;

import edu.garsalio.ric.cli.CLIUtils;
import edu.garsalio.ric.cli.Utility;
import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.components.MangoNumberFormatter;
import edu.garsalio.ric.mango.dialogs.modal.PluginManagerDialog;
import edu.garsalio.ric.mango.platform.Platform;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.JVMUtilities;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.Header;
import edu.garsalio.ric.volume.ImageDimensions;
import edu.garsalio.ric.volume.ImageRange;
import edu.garsalio.ric.volume.ImageType;
import edu.garsalio.ric.volume.InvalidHeaderException;
import edu.garsalio.ric.volume.Orientation;
import edu.garsalio.ric.volume.VoxelDimensions;
import edu.garsalio.ric.volume.formats.dicom.Series;
import edu.garsalio.ric.volume.formats.nifti.NIFTI;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * <p>Prints information about the requested image file.</p>
 * 
 * <p>Usage example:<br>
 * <code>imageinfo [<i>OPTIONS</i>] <i>filename</i></code>
 * </p>
 */
public class ImageInfo implements Utility {

    /**
     * Logs the usage text at error level, the same way main does when the arguments are rejected.
     */
    public static void displayUsage() {
        AppLogger.error(new ImageInfo().getUsage());
    }

    public static void main(String[] args) {
        // Prepare application and load plugins
        try {
            CLIUtils.prepUtilityProgram();
            CLIUtils.addAllPlugins();
            JVMUtilities.addLibraryDir(Platform.getLibDir().toString());
        } catch(IOException ex) {
            AppLogger.error(ex);
        }
        
        ImageInfo info = new ImageInfo();
        
        if(info.readArgs(args)) {
            info.process();
        } else {
            AppLogger.error(info.getUsage());
        }
        
    }
    
    /**
     * Set by either -d or -f and applied to every file on the command line.
     */
    private boolean headerDump;
    private final List<String>infiles = new ArrayList<String>();
    
    public static final String COMMAND_LINE_NAME = "imageinfo";
    public static final String OPTION_HEADER = "-d";
    public static final String OPTION_HEADER_OLD = "-f";
    public static final String TEXT_BY = " x ";
    /**
     * Placed on both sides of each file's banner line.
     */
    public static final String TEXT_SEP = "-----";
    
    @Override
    public String getCommandLineName() {
        return COMMAND_LINE_NAME;
    }

    @Override
    public String getUsage() {
        String usage = "";
        
        usage += "Prints a summary of image metadata (v" + Mango.getVersionString() + " b-" + Mango.getBuildNumberString() + ")\n";
        usage += "Usage: " + getCommandLineName() + " [" + OPTION_HEADER + "] <header>\n";
        usage += "Option: " + OPTION_HEADER + "  dump header\n";

        return usage;
    }
    
    public void process() {
        MangoNumberFormatter formatter = new MangoNumberFormatter();
        
        HashSet<File> processedFiles = new HashSet<File>();
        // Files are handled in command-line order, each inside its own try, so one failure does
        // not stop the others.
        for(String str : infiles) {
            File headerFile = new File(str);
            // The set holds absolute paths, so a relative name and an absolute name for the same
            // file are both recognised.
            if(!processedFiles.contains(headerFile.getAbsoluteFile())) {
                try {
                    if(!headerFile.exists()) {
                        throw new FileNotFoundException("File not found: " + headerFile);
                    }
                    
                    // When dumping the header, skip grouping of associated series files
                    Series.setSkipFindAssociated(headerDump);
                    Header header = new Header();
                    // headerFile is replaced by the file the reader resolved. The banner and the
                    // "Header Filename" line show that name, not the one typed.
                    headerFile = new File(header.readFile(headerFile, Platform.getTempDir()));
                    
                    // Extract the format type and the filename
                    String format = PluginManagerDialog.getPluginName(header.getReadable());
                    
                    URI[] files = header.getMultiImageFiles();
                    if(files != null) {
                        for(URI file : files)  {
                            processedFiles.add(new File(file).getAbsoluteFile());
                        }
                    }
                    
                    StringBuffer sb = new StringBuffer(32);
                    // Example: format "X" and file "a.hdr" give the line "-----X: a.hdr-----".
                    sb.append(TEXT_SEP).append(format).append(": ").append(headerFile.getName()).append(TEXT_SEP).append('\n');

                    if(headerDump) {
                        sb.append(header.toString().trim());
                    } else {
                        ImageDimensions id = header.getImageDimensions();
                        VoxelDimensions vd = header.getVoxelDimensions();
                        ImageType it = header.getImageType();
                        ImageRange ir = header.getImageRange();
                        // The origin is converted through an Orientation built from this header,
                        // then printed as whole-number coordinates.
                        Orientation orientation = new Orientation(header.getOrientationString(), id, vd, header.getOrigin());
                        Coordinate origin = orientation.convertCoordinate(header.getOrigin());

                        File imageFile = new File(header.getImageFile());

                        sb.append("Header Filename: ").append(headerFile.getName());
                        sb.append("\nImage Filename: ").append(imageFile.getName());
                        sb.append("\nImage Dimensions (X, Y, Z): ").append(id.getX()).append(TEXT_BY).append(id.getY()).append(TEXT_BY).append(id.getZ());
                        sb.append("\nVoxel Dimensions (X, Y, Z): ").append(formatter.format(vd.getXSize())).append(TEXT_BY).append(formatter.format(vd.getYSize())).append(TEXT_BY).append(formatter.format(vd.getZSize()));
                        sb.append("\nNumber of Series Points: ").append(id.getTimepoints()).append("    TR: ").append(vd.getTR());
                        sb.append("\nByte Type: ").append(it.getNumBytesPerVoxel()).append("-Byte ").append(it.getByteTypeString());
                        // Byte order is printed only for multi-byte voxels, since it has no
                        // meaning for single bytes.
                        if(it.getNumBytesPerVoxel() > 1)
                            sb.append("\nByte Order: ").append(it.isLittleEndian() ? "Little Endian" : "Big Endian");
                        sb.append("\nCompressed: ").append(header.getImageType().isCompressed() ? "Yes" : "No");
                        sb.append("\nImage Min: ").append(formatter.format(ir.getImageMin())).append("    Image Max: ").append(formatter.format(ir.getImageMax()));
                        sb.append("\nOrigin: (").append(origin.xInt).append(", ").append(origin.yInt).append(", ").append(origin.zInt).append(')');
                        sb.append("\nData Orientation: ").append(header.getOrientationString());
                        // Units are named with the NIFTI unit strings, whatever the input format
                        // is.
                        sb.append("\nSpatial Unit: ").append(NIFTI.getNiftiUnitString(vd.getSpatialUnit()));
                        sb.append("\nTemporal Unit: ").append(NIFTI.getNiftiUnitString(vd.getTemporalUnit()));
                        sb.append("\nDescription: " + header.getAllDescriptiveData(0).trim());
                        
                    }

                    // Each report ends with a newline so that consecutive files stay apart in the
                    // log.
                    sb.append('\n');
                    
                    AppLogger.info(sb.toString());
                } catch(InvalidHeaderException ex) {
                    AppLogger.error(ex);
                } catch(FileNotFoundException ex) {
                    AppLogger.error(ex);
                }
            }
        }
    }
    
    /**
     * Both header flags only set the dump mode. Every other argument, including an unknown option,
     * becomes a file name, and the method returns true only when at least one name was given.
     */
    private boolean readArgs(String[] args)
    {
        for(String arg : args) {
            if(arg.equals(OPTION_HEADER_OLD))
                headerDump = true;
            else if(arg.equals(OPTION_HEADER))
                headerDump = true;
            else
                infiles.add(arg);
        }
        
        return infiles.size() > 0;
    }
    
}
