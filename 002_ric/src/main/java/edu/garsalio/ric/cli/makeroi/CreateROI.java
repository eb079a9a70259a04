/*
 * Command-line tool that turns each image file named after the option flags into a region of
 * interest by thresholding, then saves it. readArgs parses the options once into static fields, so
 * every file in a run shares the same settings, and reset restores their defaults. For each file,
 * doOperation opens a volume manager and fills in any threshold left unset. It then runs one of
 * four ROI builders (range, shrink wrap, convex hull or plain threshold) and saves the result
 * under a name the manager builds from the _roi.nii.gz suffix.
 */
package edu.garsalio.ric.cli.makeroi;

import edu.garsalio.ric.cli.CLIUtils;
import edu.garsalio.ric.cli.Context;
import edu.garsalio.ric.cli.Manager;
import edu.garsalio.ric.cli.Utility;
import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.viewerslice.VolumeManager;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.CollectionUtilities;
import edu.garsalio.ric.utilities.MathUtilities;
import edu.garsalio.ric.volume.InvalidHeaderException;
import edu.garsalio.ric.volume.VolumeIOException;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * CLI to create ROI from file by thresholding
 */
public class CreateROI implements Utility {

    /**
     * Text given with -label; while null, no label is attached before saving.
     */
    private static String outputLabel;
    // common flags
    private static boolean do3d;
    private static boolean doAxial;
    private static boolean doConvexHull;
    private static boolean doCoronal;
    private static boolean doExcludeZero;
    private static boolean doRange;
    private static boolean doSagittal;
    private static boolean doShrinkWrap;
    /**
     * Double.MIN_VALUE is the smallest positive double, not the most negative one; here it only
     * marks that -max was never parsed, and doOperation tests for it to pick a default.
     */
    private static double maxThresh = Double.MIN_VALUE;
    /**
     * Double.MAX_VALUE marks that -min was never parsed, so doOperation falls back to the display
     * range minimum.
     */
    private static double minThresh = Double.MAX_VALUE;
    /**
     * ROI color index from -color, reduced modulo 8, so 10 becomes 2; it also selects which label
     * slot -label fills.
     */
    private static int outputColor;

    public static final String ARG_3D = "-3d";
    public static final String ARG_AXIAL = "-axi";
    public static final String ARG_COLOR = "-color";
    public static final String ARG_CONVEX_HULL = "-c";
    public static final String ARG_CORONAL = "-cor";

    public static final String ARG_EXCLUDE_ZERO = "-0";
    public static final String ARG_LABEL = "-label";
    public static final String ARG_MAX = "-max";
    public static final String ARG_MIN = "-min";
    public static final String ARG_SAGITTAL = "-sag";
    public static final String ARG_SHRINK_WRAP = "-s";
    public static final String COMMAND_LINE_NAME = "makeroi";
    public static final String NII_EXT = "_roi.nii.gz";
    /**
     * Indexed by the shrink wrap direction code 0 to 2, only to name the direction in log
     * messages.
     */
    public static final List<String> DIR_LABELS = CollectionUtilities.immutable(new String[]{"axial", "coronal",
            "sagittal"});
    public static final String TEXT_ETCETERA = " ..."; 
    public static final String TEXT_IN_RANGE = " in range ";
    public static final String TEXT_TO = " to ";

    /**
     * Puts every option field back to its starting value, including the sentinel thresholds
     * doOperation checks, so a fresh readArgs starts from defaults.
     */
    public static void reset() {
        outputLabel = null;
        do3d = false;
        doAxial = false;
        doConvexHull = false;
        doCoronal = false;
        doExcludeZero = false;
        doRange = false;
        doSagittal = false;
        doShrinkWrap = false;
        maxThresh = Double.MIN_VALUE;
        minThresh = Double.MAX_VALUE;
        outputColor = 0;
    }
    
    public static void main(String[] args) {

        CLIUtils.prepUtilityProgram();
        CLIUtils.addAllPlugins();

        // With no arguments there is nothing to process, so usage is printed and the process exits
        // with status 1.
        if (args.length == 0) {
            AppLogger.error(new CreateROI().getUsage());
            System.exit(1);
        }

        // Flags are consumed first; the returned index is where the file names begin.
        int startArg = readArgs(args);

        // Each remaining argument is a separate image, and errors are logged per file, so one bad
        // file does not stop the rest.
        for (int ctr = startArg; ctr < args.length; ctr++) {
            CreateROI createROI = new CreateROI();
                File imageFile = new File(args[ctr]);
                try {
                    createROI.doOperation(imageFile);
                } catch (InvalidHeaderException ex) {
                    AppLogger.error(ex.getMessage());
                } catch (VolumeIOException ex) {
                    AppLogger.error(ex.getMessage());
                } catch (IOException ex) {
                    AppLogger.error(ex.getMessage());
                }
        }

    }

    /**
     * Scans arguments while they begin with '-', sets static option fields, and returns the index
     * of the first argument that does not, or args.length if all are flags. Options that take a
     * value read the next argument and skip it with an extra ctr++ even when parsing fails; the
     * field then keeps its previous value. Unknown flags are ignored. For example, -s -cor -min 50
     * a.nii b.nii sets shrink wrap, coronal and a minimum of 50 and returns 4.
     */
    private static int readArgs(String[] args) {

        int ctr; 
        for (ctr = 0; ctr < args.length && args[ctr].charAt(0) == '-'; ctr++) {
            String arg = args[ctr];
            if (arg.equals(ARG_EXCLUDE_ZERO)) {
                doExcludeZero = true;
            } else if (arg.startsWith(ARG_AXIAL)) {
                doAxial = true;
            } else if (arg.startsWith(ARG_CORONAL)) {
                doCoronal = true;
            } else if (arg.startsWith(ARG_SAGITTAL)) {
                doSagittal = true;
            } else if (arg.equals(ARG_3D)) {
                do3d = true;
            } else if (arg.equals(ARG_MIN)) {
                try {
                    minThresh = Double.parseDouble(args[ctr + 1]);
                } catch (NumberFormatException nfe) {
                    AppLogger.info(nfe);
                }
                ctr++;
            } else if (arg.equals(ARG_MAX)) {
                try {
                    maxThresh = Double.parseDouble(args[ctr + 1]);
                } catch (NumberFormatException nfe) {
                    AppLogger.info(nfe);
                }
                // Only -max turns on range mode; -min alone leaves the other modes available.
                doRange = true;
                ctr++;
            } else if (arg.equals(ARG_COLOR)) {
                try {
                    outputColor = Integer.parseInt(args[ctr + 1]);
                    outputColor = outputColor % 8;
                } catch (NumberFormatException nfe) {
                    AppLogger.info(nfe);
                }
                ctr++;
            } else if (arg.equals(ARG_LABEL)) {
                outputLabel = args[ctr + 1];
                ctr++;
            } else if (arg.equals(ARG_SHRINK_WRAP)) {
                doShrinkWrap = true;
            } else if (arg.equals(ARG_CONVEX_HULL)) {
                doConvexHull = true;
            }
        }
        
        return ctr;

    }

    /**
     * Builds and saves one ROI for the given image using the static options. Modes are tried in
     * the order range, shrink wrap, convex hull, plain threshold, so -max overrides -s and -c.
     */
    public void doOperation(File imageFile) throws InvalidHeaderException, IOException {
        Context context = Context.getContext();
        VolumeManager manager = context.makeNewVolumeManager(imageFile.toString());
        // A base volume with more than one series point is passed as a series to whichever builder
        // runs.
        boolean isSeries = manager.getBaseVolume().getSeriesLength() > 1;
        double useMinThresh = manager.getVolumeDisplayRangeMin(manager.getBaseVolume());
        // An unset -min falls back to the base volume's display range minimum.
        if (minThresh != Double.MAX_VALUE) {
            useMinThresh = minThresh;
        }
        double useMaxThresh = Double.MAX_VALUE;
        // An unset -max means no upper bound. If -max was given but its value failed to parse,
        // range mode is still on and runs from the minimum up to Double.MAX_VALUE.
        if (!MathUtilities.essentiallyEqual(maxThresh, Double.MIN_VALUE)) {
            useMaxThresh = maxThresh;
        }
        manager.setRoiColor(outputColor);
        if (doRange) {
            AppLogger.info("Thresholding " + imageFile.getName() + TEXT_IN_RANGE 
                    + useMinThresh + TEXT_TO + useMaxThresh + TEXT_ETCETERA);
            manager.runRangeToROI(useMinThresh, useMaxThresh, false, doExcludeZero, isSeries, false);
        } else if (doShrinkWrap) {
            if (do3d) {
                AppLogger.info("Shrink wrapping (3D) " + imageFile.getName() + " from " + useMinThresh + TEXT_ETCETERA);
                manager.runThresholdToShrinkWrapROI(useMinThresh,false, doExcludeZero, isSeries, false);
            } else {
                // 0 = axial, 1 = coronal, 2 = sagittal (index into DIR_LABELS)
                int direction = 0;
                // When several direction flags are given, axial wins over coronal and coronal over
                // sagittal; with none, the default 0 (axial) stays.
                if (doAxial) {
                    direction = 0;
                } else if (doCoronal) {
                    direction = 1;
                } else if (doSagittal) {
                    direction = 2;
                }
                AppLogger.info("Shrink wrapping (" + DIR_LABELS.get(direction) + ") " + imageFile.getName() 
                        + " from " + useMinThresh + TEXT_ETCETERA);
                manager.runThresholdToShrinkWrapROIAllSlices(useMinThresh, 
                        direction, false, doExcludeZero, isSeries, false);
            }
        } else if (doConvexHull) {
            AppLogger.info("Making convex hull of " + imageFile.getName() + " from " + useMinThresh + TEXT_ETCETERA);
            manager.runThresholdToConvexHullROI(useMinThresh, false, doExcludeZero, isSeries, false);
        } else {
            AppLogger.info("Thresholding " + imageFile.getName() + " at " + useMinThresh + TEXT_ETCETERA);
            manager.runThresholdToROI(useMinThresh, false, doExcludeZero, isSeries, false);
        }
        // write output
        if (outputLabel != null) {
            ((Manager) manager).getROIManager().setLabel(outputColor, outputLabel);
        }
        // Saving runs for every mode, after any label has been attached.
        manager.saveROI(manager.makeFilename(NII_EXT));
        AppLogger.info(" done!");
    }

    @Override
    public String getUsage() {
        // The usage text lists -max only as an option line, although giving it switches to range
        // thresholding.
        String usage = "";
        usage += "Makes a ROI based on image threshold (v" + Mango.getVersionString() + " b-"
                + Mango.getBuildNumberString() + ")\n";
        usage += "Usage (simple threshold): " + COMMAND_LINE_NAME + " [-min <value>] <files>\n";
        usage += "Usage (shrink wrap): " + COMMAND_LINE_NAME + " -s [-axi | -cor | -sag | -3d]"
                + " [-min <value>] <files>\n";
        usage += "Usage (convex hull): " + COMMAND_LINE_NAME + " -c [-min <value>] <files>\n";
        usage += "Options:\n";
        usage += "-min  lower threshold (default: based on display range)\n";
        usage += "-max  upper threshold\n";
        usage += "-0  exclude zero\n"; 
        usage += "-s  shrink wrap\n";
        usage += "-c  convex hull\n"; 
        usage += "-axi, -cor, -sag, -3d  shrink wrap direction (default: axi)\n";
        usage += "-color  use ROI color 0 - 7 (default: 0)\n";
        usage += "-label  add a label for this ROI color\n";
        return usage;
    }

    @Override
    public String getCommandLineName() {
        return COMMAND_LINE_NAME;
    }

}
