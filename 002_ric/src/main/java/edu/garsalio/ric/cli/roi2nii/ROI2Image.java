package edu.garsalio.ric.cli.roi2nii;

import edu.garsalio.ric.cli.CLIUtils;
import edu.garsalio.ric.cli.Context;
import edu.garsalio.ric.cli.Utility;
import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.viewerslice.VolumeManager;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.FileUtilities;
import edu.garsalio.ric.volume.InvalidHeaderException;

import java.io.File;
import java.io.IOException;

/**
 * CLI that creates NIfTI images from Mango ROIs. Each ROI file, in the older .roi.gz form or any
 * form Mango loads, is loaded onto the image it was drawn on and written beside it as a NIfTI ROI
 * image, one bit of each voxel value per ROI color.
 */
public class ROI2Image implements Utility {

    public static final String COMMAND_LINE_NAME = "roi2nii";
    public static final String NII_EXT = ".nii.gz";

    public static void main(String[] args) {

        CLIUtils.prepUtilityProgram();
        CLIUtils.addAllPlugins();

        // The image comes first and at least one ROI file must follow it.
        if (args.length < 2) {
            AppLogger.error(new ROI2Image().getUsage());
            System.exit(1);
        }

        File imageFile = new File(args[0]);

        for (int ctr = 1; ctr < args.length; ctr++) {
            ROI2Image roi2Image = new ROI2Image();
            File roiFile = new File(args[ctr]);
            // A failure on one ROI file is logged and the loop moves on to the next file.
            try {
                roi2Image.doOperation(imageFile, roiFile);
            } catch (InvalidHeaderException ex) {
                AppLogger.error(ex.getMessage());
            } catch (IOException ex) {
                AppLogger.error(ex.getMessage());
            }
        }

    }

    /**
     * Each ROI file gets the image loaded anew, so ROIs of different files are never merged. The
     * output is named after the ROI file with the .nii.gz extension, numbered when that name is
     * taken, so no file is overwritten.
     */
    public void doOperation(File imageFile, File roiFile) throws InvalidHeaderException, IOException {
        Context context = Context.getContext();
        VolumeManager manager = context.makeNewVolumeManager(imageFile.toString());
        AppLogger.info("Converting " + roiFile.getName() + " ...");
        File niiFile;
        try {
            manager.loadROI(roiFile.toString());
            niiFile = FileUtilities.findUniqueFilename(
                    CLIUtils.makeOutputFile(roiFile, null, null, null, NII_EXT, false));
            manager.saveROI(niiFile.toString());
        } finally {
            manager.disposeVolumeManager();
        }
        AppLogger.info(" done! (" + niiFile.getName() + ")");
    }

    @Override
    public String getUsage() {
        String usage = "";
        usage += "Creates NIFTI images from Mango ROIs (v" + Mango.getVersionString() + " b-"
                + Mango.getBuildNumberString() + ")\n";
        usage += "Usage: " + COMMAND_LINE_NAME + " <image> <roi files>\n";
        usage += "The image is the one the ROIs were drawn on. Each ROI is written beside its"
                + " file as a " + NII_EXT + " image.\n";
        return usage;
    }

    @Override
    public String getCommandLineName() {
        return COMMAND_LINE_NAME;
    }

}
