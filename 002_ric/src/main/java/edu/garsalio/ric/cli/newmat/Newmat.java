/*
 * Command-line tool that changes the voxel grid of one image and writes the result gzipped. The
 * argument count picks the mode: five give target dimensions split between both edges, eight give
 * per-edge amounts to add or remove, and nine give new dimensions and voxel sizes for reslicing.
 * Each mode reduces to an amount below and above each axis plus dimensions and voxel sizes. These
 * become ImageBounds, whose low and high ends are swapped per axis by the volume's orientation
 * string, and writeFilesAs writes the volume over those bounds. Argument, file and volume errors
 * are logged, not rethrown.
 */
package edu.garsalio.ric.cli.newmat;

import edu.garsalio.ric.cli.CLIUtils;
import edu.garsalio.ric.cli.Utility;
import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.FileUtilities;
import edu.garsalio.ric.volume.Header;
import edu.garsalio.ric.volume.ImageBounds;
import edu.garsalio.ric.volume.ImageDimensions;
import edu.garsalio.ric.volume.ImageType;
import edu.garsalio.ric.volume.InvalidHeaderException;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeIOException;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.commons.lang3.StringUtils;

/**
 * CLI to resize an image voxel array, either by adding or removing voxels at the edges of each dimension
 *  or by reslicing to new image and voxel dimensions
 */
public class Newmat implements Utility {

    public static final String COMMAND_LINE_NAME = "resizer";

    public static void displayUsage() {
        AppLogger.error(new Newmat().getUsage());
    }

    public static void main(String[] args) {
        
        CLIUtils.prepUtilityProgram();
        
        // option marks the five-argument symmetric mode and resliceOption the nine-argument mode;
        // eight arguments leave both false, which selects per-edge mode.
        boolean option = false;
        boolean validNumArgs = false;
        boolean resliceOption = false;
        int numArgs = args.length;
        if (numArgs == 5) {
            option = true;
            validNumArgs = true;
        } else if (numArgs == 8) {
            validNumArgs = true;
        } else if (numArgs == 9) {
            validNumArgs = true;
            resliceOption = true;
        }

        // Any other argument count prints usage and exits with status 1.
        if (!validNumArgs) {
            displayUsage();
            System.exit(1);
        }

        try {
            File infile = new File(args[0]);			
            String outputName = null;
            // The output name is always the last argument.
            if (numArgs == 5) {
                outputName = args[4];
            } else if (numArgs == 8) {
                outputName = args[7];
            } else if (numArgs == 9) {
                outputName = args[8];   
            }
            File outputFile = null;
            // A relative output name is resolved against the input file's directory, not the
            // working directory.
            if (StringUtils.isNotBlank(outputName)) {
                File tempFile = new File(outputName);
                if (tempFile.isAbsolute()) {
                    outputFile = tempFile;
                } else {
                    outputFile = new File(infile.getParent(), outputName);
                }
            }            
            outputFile = 
                    CLIUtils.makeOutputFile(infile, outputFile, null, null, ".nii.gz", false);
            // When the output resolves to the input itself, the write overwrites it; otherwise the
            // file is created now, so the existence check below confirms it is accessible.
            final boolean overwriting = infile.equals(outputFile);
            if (!overwriting) { 
                FileUtilities.createNewFile(outputFile);
            }  
            // verify validity of files
            
            if (!infile.exists()) {
                throw new FileNotFoundException("File does not exist: " + infile);
            }
            if (!infile.canRead()) {
                throw new FileNotFoundException("File cannot be read (check permissions): " + infile);
            }
            if (!outputFile.exists()) {
                throw new FileNotFoundException("File cannot be accessed (check permissions): " + outputFile);
            } 
            Volume vol = new Volume();
            vol.readFiles(infile.toURI());
            ImageDimensions id = vol.getImageDimensions();
            int xDim = id.getX();
            int yDim = id.getY();
            int zDim = id.getZ();
            double xSize = vol.getXSize();
            double ySize = vol.getYSize();
            double zSize = vol.getZSize();

            int xBelow, xAbove, yBelow, yAbove, zBelow, zAbove;
            if (option) {
                // The difference between requested and current size is split across the two edges.
                // Below rounds toward zero and above takes the rest: xDiff 5 gives 2 below and 3
                // above, xDiff -5 gives -2 and -3, and xDiff 0 gives 0 and 0 because (0 - 1) / 2
                // truncates to 0.
                int xDiff =  Integer.parseInt(args[1]) - xDim;
                int yDiff =  Integer.parseInt(args[2]) - yDim;
                int zDiff =  Integer.parseInt(args[3]) - zDim;
                xBelow = xDiff / 2;
                xAbove = xDiff > 0 ? (xDiff + 1) / 2 : (xDiff - 1) / 2;
                yBelow = yDiff / 2;
                yAbove = yDiff > 0 ? (yDiff + 1) / 2 : (yDiff - 1) / 2;
                zBelow = zDiff / 2;
                zAbove = zDiff > 0 ? (zDiff + 1) / 2 : (zDiff - 1) / 2;
            } else if (resliceOption) {
                // Reslicing keeps the edges fixed and replaces the dimensions and voxel sizes;
                // args[1] holds the -reslice word and is not read.
                xBelow = 0;
                xDim = Integer.parseInt(args[2]);
                xAbove = 0;
                yBelow = 0;
                yDim = Integer.parseInt(args[3]);
                yAbove = 0;
                zBelow = 0;
                zDim = Integer.parseInt(args[4]);
                zAbove = 0;
                xSize = Double.parseDouble(args[5]);
                ySize = Double.parseDouble(args[6]);
                zSize = Double.parseDouble(args[7]);
            } else {				
                // Per-edge mode: positive values add voxels at that edge and negative values
                // remove them.
                xBelow = Integer.parseInt(args[1]);
                xAbove = Integer.parseInt(args[2]);
                yBelow = Integer.parseInt(args[3]);
                yAbove = Integer.parseInt(args[4]);
                zBelow = Integer.parseInt(args[5]);
                zAbove = Integer.parseInt(args[6]);
            }

            // Each axis must keep at least one voxel; xDim 10 with -6 below and -4 above leaves 0
            // and throws, and the IllegalArgumentException handler logs it.
            if (xDim + (xBelow + xAbove) <= 0) {
                throw new IllegalArgumentException();
            }
            if (yDim + (yBelow + yAbove) <= 0) {
                throw new IllegalArgumentException();
            }
            if (zDim + (zBelow + zAbove) <= 0) {
                throw new IllegalArgumentException();
            }

            String orientation = vol.getOrientationString(); 

            // The character three places after the axis letter in the orientation string decides
            // the mapping. When it is '+', below extends index 0 downward and above extends the
            // last index upward; otherwise the two swap. With xDim 10, below 2, above 3 and '+',
            // bounds run from -2 to 12, which is 15 voxels.
            int ibMinX = orientation.charAt(orientation.indexOf('X') + 3) == '+'
                    ? 0 - xBelow : 0 - xAbove;
            int ibMaxX = orientation.charAt(orientation.indexOf('X') + 3) == '+'
                    ? (xDim - 1) + xAbove : (xDim - 1) + xBelow;
            int ibMinY = orientation.charAt(orientation.indexOf('Y') + 3) == '+'
                    ? 0 - yBelow : 0 - yAbove;
            int ibMaxY = orientation.charAt(orientation.indexOf('Y') + 3) == '+'
                    ? (yDim - 1) + yAbove : (yDim - 1) + yBelow;
            int ibMinZ = orientation.charAt(orientation.indexOf('Z') + 3) == '+'
                    ? 0 - zBelow : 0 - zAbove;
            int ibMaxZ = orientation.charAt(orientation.indexOf('Z') + 3) == '+'
                    ? (zDim - 1) + zAbove : (zDim - 1) + zBelow;
            
            ImageBounds ib = new ImageBounds(ibMinX, ibMaxX, ibMinY, ibMaxY, ibMinZ, ibMaxZ);
            // Without a writable format matching the output extension, NIFTI is used.
            String outFormatName = Header.findWritableNameForExtension(outputFile);
            if (outFormatName == null) {
                outFormatName = "NIFTI";
            }  
            // The value range is recomputed over the new bounds before writing.
            vol.updateMaxMin(vol.findRangeInBounds(ib));
            // The output is always written gzipped, as its .nii.gz name says.
            ImageType it = vol.getImageType();
            it.setCompressionType(1);
            vol.writeFilesAs(outputFile, it, 0, vol.getOrientationString(), null, 
                    overwriting, outFormatName, false, false, null, false, -1, 
                    false, false, false, false, -1.0, false, false, false, ib, xSize, ySize, zSize, 1.0, true);
            

        } catch (NumberFormatException ex) {
            // NumberFormatException is caught ahead of IllegalArgumentException, its superclass;
            // every handler only logs the exception.
            AppLogger.error(ex);
        } catch (IllegalArgumentException ex) {
            AppLogger.error(ex);
        } catch (FileNotFoundException ex) {
            AppLogger.error(ex);
        } catch (InvalidHeaderException ex) {
            AppLogger.error(ex);
        } catch (VolumeIOException ex) {
            AppLogger.error(ex);
        }
    }

    @Override
    public String getUsage() {
        // The three usage lines match the five-, nine- and eight-argument modes that main selects
        // by count.
        String usage = "";
        usage += "Resizes an image voxel array (v"
                + Mango.getVersionString() + " b-" + Mango.getBuildNumberString() + ")\n";
        usage += "Usage: resizer <infile> <xImageDim> <yImageDim> <zImageDim> <outfile>\n";
        usage += "Usage: resizer <infile> -reslice <xImageDim> <yImageDim> <zImageDim> <xVoxelDim> <yVoxelDim> <zVoxelDim> <outfile>\n";
        usage += "Usage: resizer <infile> <xLeft> <xRight> <yPos> <yAnt> <zInf> <zSup>"
                + " <outfile>\n";
        usage += "Options:\n";
        usage += "<xDim> <yDim> <zDim>  the desired output extent of each dimension (changes are symmetrical)\n";
        usage += "-reslice <xImageDim> <yImageDim> <zImageDim> <xVoxelDim> <yVoxelDim> <zVoxelDim>   the desired output image and voxel dimensions\n";		
        usage += "<xLeft> <xRight> <yPos> <yAnt> <zInf> <zSup>  amount to add or subtract from each edge of image\n";
        return usage;
    }

    @Override
    public String getCommandLineName() {
        return COMMAND_LINE_NAME;
    }

}
