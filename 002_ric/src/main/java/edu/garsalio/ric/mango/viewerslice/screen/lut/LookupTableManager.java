package edu.garsalio.ric.mango.viewerslice.screen.lut;

import edu.garsalio.ric.mango.platform.Platform;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.CollectionUtilities;
import edu.garsalio.ric.utilities.FileUtilities;
import edu.garsalio.ric.volume.operations.calculation.ImageOperationTreeNode;

import java.awt.Color;
import java.awt.image.ByteLookupTable;
import java.awt.image.LookupOp;
import java.awt.image.LookupTable;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;

/**
 * Manages a color lookup table built from a set of knots.
 * <p>
 * Each knot maps a relative position (0 to 1) to a red, green and blue value. The knots are spread between the minimum and maximum LUT values
 * (set by the brightness and contrast adjustments), and the resulting 256-entry lookup table translates data values into colors. Values at or
 * below the minimum take the minimum alpha, all others take the current alpha. Base images always use an alpha of 255.
 * <p>
 * This class also keeps the list of all available color tables: the hard-coded ones listed in {@link #NAMES} and those read from the LUT
 * directory.
 */
public class LookupTableManager
{
    /**
     * Array to hold blue color translation information
     */
    private byte[] lutArrayB;

    /**
     * Array to hold green color translation information
     */
    private byte[] lutArrayG;

    /**
     * Array to hold red color translation information
     */
    private byte[] lutArrayR;

    /**
     * Array to hold alpha translation information
     */
    private byte[] lutArrayA;

    /**
     * ByteLookupTable built from the color and alpha arrays
     */
    private ByteLookupTable lut;

    /**
     * Maximum brightness or contrast value for look up table adjustment
     */
    private int maxLUT;

    /**
     * Minimum brightness or contrast value for look up table adjustment
     */
    private int minLUT;

    /**
     * Knot used to set the min value for a color scheme
     */
    private LookupTableKnot knotMin;

    /**
     * Knot used to set the max value for a color scheme
     */
    private LookupTableKnot knotMax;

    /**
     * Set of knots to map the pixel spectrum by
     */
    private LookupTableKnot knots[];

    /**
     * Lookup index at which each knot sits
     */
    private double knotThresholds[];

    /**
     * Set of normalizing values from one knot to the other
     */
    private double knotRangeRatios[];

    /**
     * Current alpha value for added image.
     */
    private int alpha;

    /**
     * Alpha used at and below the minimum LUT value
     */
    private int alphaMin;

    /**
     * Base image is always 255. Overlays are set to alpha by user.
     */
    private boolean isBaseImage;

    /**
     * Last alpha value set by user
     */
    private static AtomicReference<Integer> lastSetAlpha = new AtomicReference<Integer>();

    /**
     * Lookup operator for data
     */
    protected LookupOp lutOp;

    private String name;

    /**
     * Default color table
     */
    public final static LookupTableManager DEFAULT_LUT;

    /**
     * Header comment that writeLUT puts at the top of the file; Properties.load skips comment
     * lines, so readLUT never sees it.
     */
    public static final String EXPORT_COMMENT = "Mango Color LUT";
    /**
     * Property keys shared by writeLUT and readLUT. Each knot entry's key is EXPORT_KNOT followed
     * by its index, for example Knot0 and Knot1.
     */
    public static final String EXPORT_EXPRESSION = "Expression";
    public static final String EXPORT_KNOT = "Knot";
    public static final String EXPORT_NAME = "Name";
    public static final String EXPORT_NUMBER_OF_KNOTS = "NumberOfKnots";

    /**
     * Display names of the hard-coded tables. swapForBinaryColorTable compares against the overlay
     * and plain color names as literal strings, so renaming one here needs the same change there.
     */
    public static final String TYPE_BLUE_NAME = "Blue";
    public static final String TYPE_COMPRESSOR_NAME = "Grayscale (Compressed)";
    public static final String TYPE_GOLD_NAME = "Gold";
    public static final String TYPE_GREEN_NAME = "Green";
    public static final String TYPE_GREYSCALE_NAME = "Grayscale";
    public static final String TYPE_HOT2COLD_NAME = "Hot-and-Cold";
    public static final String TYPE_INVERTED_NAME = "Grayscale (Inverted)";
    public static final String TYPE_OVERLAY1_NAME = "Red Overlay";
    public static final String TYPE_OVERLAY2_NAME = "Green Overlay";
    public static final String TYPE_OVERLAY3_NAME = "Blue Overlay";
    public static final String TYPE_OVERLAY_NEGATIVES_NAME = "Overlay (Negatives)";
    public static final String TYPE_OVERLAY_POSITIVES_NAME = "Overlay (Positives)";
    public static final String TYPE_RED_NAME = "Red";
    public static final String TYPE_SPECTRUM_BW_NAME = "Spectrum";
    public static final String TYPE_FIRE_NAME = "Fire";

    /**
     * A name's position in this list equals its TYPE_ constant. createLookupTableManager(int) and
     * initializeLUTsMap index it that way. The static block reads this list, so it must stay
     * declared above that block.
     */
    public static final List<String> NAMES = CollectionUtilities.immutable(//@formatter:off
    			TYPE_GREYSCALE_NAME,
    			TYPE_INVERTED_NAME,
    			TYPE_COMPRESSOR_NAME,
    			TYPE_OVERLAY1_NAME,
    			TYPE_OVERLAY2_NAME,
    			TYPE_OVERLAY3_NAME,
    			TYPE_OVERLAY_POSITIVES_NAME,
    			TYPE_OVERLAY_NEGATIVES_NAME,
    			TYPE_RED_NAME,
    			TYPE_GREEN_NAME,
    			TYPE_BLUE_NAME,
    			TYPE_SPECTRUM_BW_NAME,
    			TYPE_HOT2COLD_NAME,
    			TYPE_GOLD_NAME,
    			TYPE_FIRE_NAME
    	);
    //@formatter:on

    public static final List<String> NAMES_PAPAYA_COMPATIBLE = CollectionUtilities.immutable(//@formatter:off
			TYPE_GREYSCALE_NAME,
			TYPE_OVERLAY1_NAME,
			TYPE_OVERLAY2_NAME,
			TYPE_OVERLAY3_NAME,
			TYPE_OVERLAY_POSITIVES_NAME,
			TYPE_OVERLAY_NEGATIVES_NAME,
			TYPE_SPECTRUM_BW_NAME,
			TYPE_HOT2COLD_NAME,
			TYPE_GOLD_NAME,
			TYPE_FIRE_NAME
	);
    //@formatter:on

    /**
     * Max limit of LUTs
     */
    public static final int LUT_MAX = 255;

    /**
     * Minimum limit of LUTs
     */
    public static final int LUT_MIN = 0;

    /**
     * Greyscale color look up table identifier
     */
    public static final int TYPE_GREYSCALE = 0;

    /**
     * Inverted grey scale color look up table identifier
     */
    public static final int TYPE_INVERTED = 1;

    /**
     * Compressed grey scale color look up table identifier
     */
    public static final int TYPE_COMPRESSOR = 2;

    /**
     * Red overlay color look up table identifier
     */
    public static final int TYPE_OVERLAY1 = 3;

    /**
     * Green overlay color look up table identifier
     */
    public static final int TYPE_OVERLAY2 = 4;

    /**
     * Blue overlay color look up table identifier
     */
    public static final int TYPE_OVERLAY3 = 5;

    /**
     * Overlay positive color look up table identifier
     */
    public static final int TYPE_OVERLAY_POSITIVES = 6;

    /**
     * Overlay negative color look up table identifier
     */
    public static final int TYPE_OVERLAY_NEGATIVES = 7;

    /**
     * Red color look up table identifier
     */
    public static final int TYPE_RED = 8;

    /**
     * Green color look up table identifier
     */
    public static final int TYPE_GREEN = 9;

    /**
     * Blue color look up table identifier
     */
    public static final int TYPE_BLUE = 10;

    /**
     * Spectrum color look up table identifier
     */
    public static final int TYPE_SPECTRUM_BW = 11;

    /**
     * Hot and cold color look up table identifier
     */
    public static final int TYPE_HOT2COLD = 12;

    /**
     * Gold color look up table identifier
     */
    public static final int TYPE_GOLD = 13;

    /**
     * Fire color look up table identifier
     */
    public static final int TYPE_FIRE = 14;

    /**
     * Initialize to post-load last alpha set value to 255
     */
    static
    {
        /**
         * Initializes static alpha value maintenance
         */
        lastSetAlpha.set(255);

        /**
         * Initializes default spectrum lookup for displaying
         */
        DEFAULT_LUT = createLookupTableManager(TYPE_SPECTRUM_BW, false);

        /**
         * Builds the lookup arrays of the default table
         */
        DEFAULT_LUT.initLUT();

        /**
         * Initializes index for storing and recalling LUTs
         */
        initializeLUTsMap();

        /**
         * load all pre-written LUT files
         */
        if (!Platform.isApplet())
        {
            // Runs after initializeLUTsMap because addLUT appends to allLUTs. Inside an applet
            // only the hard-coded tables are listed.
            addAllLUTs();
        }
    }

    /**
     * Sets lastSetAlpha to 255, for use when initiating application with base image
     */
    public static void clearLastAlpha()
    {
        lastSetAlpha.set(255);
    }

    /**
     * Builds a new manager for a hard-coded table. type must be one of the TYPE_ constants; any
     * other value returns null. The lookup arrays are not allocated here, so initLUT must be
     * called before the table is used. updateLUT reads the gradient flag only from the left knot
     * of each pair, so the flag on the last knot never has an effect.
     */
    public static LookupTableManager createLookupTableManager(int type, boolean baseImage)
    {
        if (type == TYPE_GREYSCALE)
        {
            return new LookupTableManager(NAMES.get(TYPE_GREYSCALE), baseImage, new LookupTableKnot[] { new LookupTableKnot(0., 0., 0., 0., true), new LookupTableKnot(1., 1., 1., 1.,
                    false), });
        }
        else if (type == TYPE_INVERTED)
        {
            return new LookupTableManager(NAMES.get(TYPE_INVERTED), baseImage, new LookupTableKnot[] { new LookupTableKnot(0., 1., 1., 1., true), new LookupTableKnot(1., 0., 0., 0.,
                    false), });
        }
        else if (type == TYPE_COMPRESSOR)
        {
            LookupTableManager ltm = new LookupTableManager(NAMES.get(TYPE_COMPRESSOR), baseImage, new LookupTableKnot[] { new LookupTableKnot(0., 0., 0., 0., true), new LookupTableKnot(1., 1., 1., 1., false), });
            // This table has two knots, so setExpression keeps the expression. Its evaluated
            // values, clamped to 0..1, replace the linear weight between the two knots.
            ltm.setExpression("(1 - pow(2.71828, -5 * value)) / (1 - pow(2.71828, -5))");
            return ltm;
        }
        else if (type == TYPE_GOLD)
        {
            return new LookupTableManager(NAMES.get(TYPE_GOLD), baseImage, new LookupTableKnot[] { new LookupTableKnot(0.000000, 0.000000, 0.000000, 0.000000, true),
                    new LookupTableKnot(0.130000, 0.190000, 0.030000, 0.000000, true), new LookupTableKnot(0.250000, 0.390000, 0.120000, 0.000000, true),
                    new LookupTableKnot(0.380000, 0.590000, 0.260000, 0.000000, true), new LookupTableKnot(0.500000, 0.800000, 0.460000, 0.080000, true),
                    new LookupTableKnot(0.630000, 0.990000, 0.710000, 0.210000, true), new LookupTableKnot(0.750000, 0.990000, 0.880000, 0.340000, true),
                    new LookupTableKnot(0.880000, 0.990000, 0.990000, 0.480000, true), new LookupTableKnot(1.000000, 0.900000, 0.950000, 0.610000, false), });

        }
        else if (type == TYPE_OVERLAY1)
        {
            return new LookupTableManager(NAMES.get(TYPE_OVERLAY1), baseImage, new LookupTableKnot[] { new LookupTableKnot(0., 0.75, 0., 0., true), new LookupTableKnot(0.5, 1., 0.5, 0.,
                    true), new LookupTableKnot(0.95, 1., 1., 0., true), new LookupTableKnot(1., 1., 1., 1., false), });
        }
        else if (type == TYPE_OVERLAY2)
        {
            return new LookupTableManager(NAMES.get(TYPE_OVERLAY2), baseImage, new LookupTableKnot[] { new LookupTableKnot(0., 0., 0.75, 0., true), new LookupTableKnot(0.5, 0.5, 1., 0.,
                    true), new LookupTableKnot(0.95, 1., 1., 0., true), new LookupTableKnot(1., 1., 1., 1., false), });
        }
        else if (type == TYPE_OVERLAY3)
        {
            return new LookupTableManager(NAMES.get(TYPE_OVERLAY3), baseImage, new LookupTableKnot[] { new LookupTableKnot(0., 0., 0., 1., true), new LookupTableKnot(0.5, 0., 0.5, 1.,
                    true), new LookupTableKnot(0.95, 0., 1., 1., true), new LookupTableKnot(1., 1., 1., 1., false), });
        }
        else if (type == TYPE_OVERLAY_POSITIVES)
        {
            return new LookupTableManager(NAMES.get(TYPE_OVERLAY_POSITIVES), baseImage, new LookupTableKnot[] { new LookupTableKnot(0., 1., 0., 0., true),
                    new LookupTableKnot(1., 1., 1., 0., false), });
        }
        else if (type == TYPE_OVERLAY_NEGATIVES)
        {
            return new LookupTableManager(NAMES.get(TYPE_OVERLAY_NEGATIVES), baseImage, new LookupTableKnot[] { new LookupTableKnot(0., 0., 0., 1., true),
                    new LookupTableKnot(1., 0., 1., 0., false), });
        }
        else if (type == TYPE_RED)
        {
            // Both knots share one color and have gradient off, so every index above minLUT gets
            // that one color. swapForBinaryColorTable switches the overlays to these single-color
            // tables.
            return new LookupTableManager(NAMES.get(TYPE_RED), baseImage, new LookupTableKnot[] { new LookupTableKnot(0., 1., 0., 0., false),
                    new LookupTableKnot(1., 1., 0., 0., false), });
        }
        else if (type == TYPE_GREEN)
        {
            return new LookupTableManager(NAMES.get(TYPE_GREEN), baseImage, new LookupTableKnot[] { new LookupTableKnot(0., 0., 1., 0., false),
                    new LookupTableKnot(1., 0., 1., 0., false), });
        }
        else if (type == TYPE_BLUE)
        {
            return new LookupTableManager(NAMES.get(TYPE_BLUE), baseImage, new LookupTableKnot[] { new LookupTableKnot(0., 0., 0., 1., false),
                    new LookupTableKnot(1., 0., 0., 1., false), });
        }
        else if (type == TYPE_SPECTRUM_BW)
        {
            // Knot positions are fractions of the minLUT..maxLUT span. Over the full 0..255 span
            // the blue knot sits at 25.5 and the cyan knot at 84.15, so indices 26 to 84 blend
            // blue into cyan.
            return new LookupTableManager(NAMES.get(TYPE_SPECTRUM_BW), baseImage, new LookupTableKnot[] { new LookupTableKnot(0., 0., 0., 0., true), // black
                    new LookupTableKnot(0.10, 0., 0., 1., true), // blue
                    new LookupTableKnot(0.33, 0., 1., 1., true), // cyan
                    new LookupTableKnot(0.5, 0., 1., 0., true), // green
                    new LookupTableKnot(0.66, 1., 1., 0., true), // yellow
                    new LookupTableKnot(0.9, 1., 0., 0., true), // red
                    new LookupTableKnot(1.0, 1., 1., 1., false) // white
            });
        }
        else if (type == TYPE_HOT2COLD)
        {
            // The knots at 0.45 and 0.5 have gradient off, so from 0.45 to 0.55 of the span every
            // index is plain black. The knot at 0.55 then blends black into yellow.
            return new LookupTableManager(NAMES.get(TYPE_HOT2COLD), baseImage, new LookupTableKnot[] { new LookupTableKnot(0., 0., 0., 1., true), // blue
                    new LookupTableKnot(0.15, 0., 1., 1., true), // cyan
                    new LookupTableKnot(0.3, 0., 1., 0., true), // green
                    new LookupTableKnot(0.45, 0., 0., 0., false), // black
                    new LookupTableKnot(0.5, 0., 0., 0., false), // black
                    new LookupTableKnot(0.55, 0., 0., 0., true), // black
                    new LookupTableKnot(0.7, 1., 1., 0., true), // yellow
                    new LookupTableKnot(0.85, 1., 0., 0., true), // red
                    new LookupTableKnot(1.0, 1., 1., 1., false) // white
            });
        }
        else if (type == TYPE_FIRE)
        {
            // The knots at 0.22 and 0.31 have gradient off, so each of their segments is one flat
            // color rather than a blend.
            return new LookupTableManager(NAMES.get(TYPE_FIRE), baseImage, new LookupTableKnot[] { new LookupTableKnot(0., 0., 0., 0., true), // black
                    new LookupTableKnot(0.06, 0., 0., 0.36, true),
                    new LookupTableKnot(0.16, 0.29, 0., 0.75, true),
                    new LookupTableKnot(0.22, 0.48, 0., 0.89, false),
                    new LookupTableKnot(0.31, 0.68, 0., 0.60, false),
                    new LookupTableKnot(0.37, 0.76, 0., 0.36, true),
                    new LookupTableKnot(0.50, 0.94, 0.31, 0., true),
                    new LookupTableKnot(0.56, 1., 0.45, 0., true),
                    new LookupTableKnot(0.81, 1., 0.91, 0., true),
                    new LookupTableKnot(0.88, 1., 1., 0.38, true),
                    new LookupTableKnot(1.0, 1., 1., 1., false),
            });
        }
        else
            return null;
    }

    /**
     * check for existence of a given color lUt name
     * 
     * @param name
     *            name of a hard-coded color table
     * @return corresponding LUT index, else -1 for no match
     */
    public static int findIndex(String name)
    {
        // Searches only the hard-coded names; tables read from the LUT directory are never found
        // here. A match returns the table's TYPE_ constant.
        for (int ctr = 0; ctr < NAMES.size(); ctr++)
        {
            if (NAMES.get(ctr).equals(name))
                return ctr;
        }
        return -1;
    }

    /**
     * Loads the set of color map knot values from a file
     * 
     * @param uri
     *            Color look up table to load
     * @return Instantiated LookupTableManager with color lut values from file, null if nothing found
     */
    public static LookupTableManager readLUT(URI uri)
    {
        // Returns null when neither format yields a table. The old-format fallback opens the URI
        // as a File, so it works only for file-scheme URIs.
        LookupTableManager lut = null;

        InputStream input = null;
        try
        {
            List<LookupTableKnot> knots = new ArrayList<LookupTableKnot>();
            input = FileUtilities.getInputStream(uri, false);

            Properties props = new Properties();
            props.load(input);

            /**
             * Check if we're dealing with the new LUT format or not.
             */
            String name = props.getProperty(EXPORT_NAME);
            String numKnotsStr = props.getProperty(EXPORT_NUMBER_OF_KNOTS);
            // The property format is recognised by a non-blank Name and NumberOfKnots. Without
            // both, the old single-line format is tried instead.
            if (StringUtils.isNotBlank(name) && StringUtils.isNotBlank(numKnotsStr))
            {
                name = name.trim();
                int numKnots = Integer.parseInt(numKnotsStr.trim());
                String expression = props.getProperty(EXPORT_EXPRESSION);

                for (int ctr = 0; ctr < numKnots; ctr++)
                {
                    // Each entry is whitespace-separated tokens: position, red, green, blue, then
                    // an optional gradient flag where only 1 means true. For example, "0.5 255 128
                    // 0 1" is a blending orange knot at mid-span.
                    String knot = props.getProperty(EXPORT_KNOT + ctr);

                    StringTokenizer st = new StringTokenizer(knot);
                    double value = Double.parseDouble(st.nextToken());
                    int red = Integer.parseInt(st.nextToken());
                    int green = Integer.parseInt(st.nextToken());
                    int blue = Integer.parseInt(st.nextToken());
                    boolean isGradient = false;
                    if (st.hasMoreTokens())
                        isGradient = Integer.parseInt(st.nextToken()) == 1;

                    LookupTableKnot newKnot = new LookupTableKnot();
                    newKnot.setVal(value);
                    newKnot.setRed(red);
                    newKnot.setGreen(green);
                    newKnot.setBlue(blue);
                    newKnot.setGradient(isGradient);
                    knots.add(newKnot);
                }

                // Make sure knots are ordered by val
                Collections.sort(knots);

                // The table's name comes from the file's Name property, not from the file name.
                // The table is created as an overlay, not a base image.
                lut = new LookupTableManager(name, false, knots.toArray(new LookupTableKnot[knots.size()]));
                // Set after the knots exist, because setExpression checks the knot count. With
                // more than two knots the expression is discarded.
                lut.setExpression(expression);
            }
            else
            {
                /**
                 * Try to read this file in the OLD format.
                 */
                lut = readLUTOldFormat(new File(uri));
            }

            // Failures are logged, not thrown; the caller just receives null.
            if (lut == null)
            {
                AppLogger.warn("Could not read that color table (" + uri.toString() + ")!");
            }
        }
        catch (IOException ex)
        {
            // is file???? then try loading it the old way
            if (FileUtilities.uriIsFile(uri))
                lut = readLUTOldFormat(new File(uri));

            // still no joy? ugh.
            if (lut == null)
                AppLogger.error(ex);
        }
        finally
        {
            try
            {
                if (input != null)
                    input.close();
            }
            catch (IOException ex)
            {
                AppLogger.warn(ex);
            }
        }

        return lut;
    }

    /**
     * Describes this color table as a Papaya color table definition
     * 
     * @return the name and knot data, with color values scaled to 0..1
     */
    public String makePapayaLUT()
    {
        StringBuffer sb = new StringBuffer(32);
        boolean multiple = false;
        sb.append("{name:\"" + getName() + "\",data:[");
        for (LookupTableKnot knot : knots)
        {
            if (multiple)
                sb.append(',');
            else
                multiple = true;
            sb.append('[');
            sb.append(knot.val + "," + (knot.rVal / 255.0) + "," + (knot.gVal / 255.0) + "," + (knot.bVal / 255.0));
            sb.append(']');
        }
        sb.append("]}");
        return sb.toString();
    }

    /**
     * Saves lookup data to a file
     * 
     * @param lutName
     *            name stored in the file
     * @param lut
     *            color table whose knots and expression are saved
     * @param lutFile
     *            File in which to save the color information
     */
    public static void writeLUT(String lutName, LUT lut, File lutFile)
    {
        // Nothing is thrown. A failed write is only logged, and the file may be left partial or
        // missing.
        LookupTableKnot[] someKnots = lut.getKnots();
        String expression = lut.getExpression();
        BufferedOutputStream output = null;
        try
        {
            Properties props = new Properties();

            props.setProperty(EXPORT_NAME, lutName);
            props.setProperty(EXPORT_NUMBER_OF_KNOTS, String.valueOf(someKnots.length));
            // When there is no expression the key is left out, and readLUT then reads a null
            // expression.
            if (expression != null)
                props.setProperty(EXPORT_EXPRESSION, expression);

            for (int ctr = 0; ctr < someKnots.length; ctr++)
            {
                // readLUT splits each stored knot on whitespace into position, red, green, blue
                // and an optional 1/0 gradient token. The knot's string form has to keep that
                // layout.
                props.setProperty(EXPORT_KNOT + ctr, someKnots[ctr].toString());
            }

            output = new BufferedOutputStream(new FileOutputStream(lutFile));
            props.store(output, EXPORT_COMMENT);

        }
        catch (IOException ex)
        {
            AppLogger.error(ex);
        }
        finally
        {
            try
            {
                if (output != null)
                    output.close();
            }
            catch (IOException ex)
            {
                AppLogger.warn(ex);
            }
        }
    }

    /**
     * reads the old format lut files.
     * 
     * @param file
     *            file in the old single-line format
     * @return the color table read, or null if none could be read
     */
    private static LookupTableManager readLUTOldFormat(File file)
    {
        // Only the first line of the file is read, so the whole table must be on that line.
        BufferedReader reader = null;
        String line = null;
        LookupTableKnot[] knots = null;
        String lutName = null;
        String expression = null;
        LookupTableManager lut = null;
        try
        {
            reader = new BufferedReader(new FileReader(file));
            line = reader.readLine();
            if (line != null)
            {
                // Expects Name= with the value in double quotes straight after it. For Name="Gold"
                // at index 0, index 5 is the opening quote and the name runs from 6 up to the
                // closing quote.
                int nameIndex = line.indexOf("Name=");
                int firstQuoteIndex = nameIndex + 5;
                int lastQuoteIndex = line.indexOf("\"", firstQuoteIndex + 1);
                lutName = line.substring(firstQuoteIndex + 1, lastQuoteIndex);

                // The expression is optional. When present, its value is the first quoted text
                // after the word Expression.
                int expressionIndex = line.indexOf("Expression");

                if (expressionIndex != -1)
                {
                    firstQuoteIndex = line.indexOf("\"", expressionIndex);
                    lastQuoteIndex = line.indexOf("\"", firstQuoteIndex + 1);
                    expression = line.substring(firstQuoteIndex + 1, lastQuoteIndex);
                }

                // The count starts right after the 14-character NumberOfKnots= and runs to the
                // next space, so a space must follow the count.
                int numKnotsStartIndex = line.indexOf("NumberOfKnots=") + 14;
                int numKnotsEndIndex = line.indexOf(" ", numKnotsStartIndex);
                int numKnots = Integer.parseInt(line.substring(numKnotsStartIndex, numKnotsEndIndex));
                knots = new LookupTableKnot[numKnots];

                double val = 0;
                int blue = 0;
                int green = 0;
                int red = 0;
                boolean gradient = false;

                int lastKnotIndex = 0;
                for (int ctrKnots = 0; ctrKnots < numKnots; ctrKnots++)
                {

                    // Each knot is found by searching for Knot[ after the previous one. Inside it,
                    // fields are the first V, R, G, B and GRAD in that order. Each number starts
                    // two characters after its letter and ends one character before the next
                    // field. The gradient value starts after GRAD plus one separator and runs to
                    // ].
                    int knotIndex = line.indexOf("Knot[", lastKnotIndex + 1);
                    int valIndex = line.indexOf("V", knotIndex);
                    int redIndex = line.indexOf("R", knotIndex);
                    int greenIndex = line.indexOf("G", knotIndex);
                    int blueIndex = line.indexOf("B", knotIndex);
                    int gradientIndex = line.indexOf("GRAD", knotIndex);
                    int endIndex = line.indexOf("]", knotIndex);

                    val = Double.parseDouble(line.substring(valIndex + 2, redIndex - 1));
                    red = Integer.parseInt(line.substring(redIndex + 2, greenIndex - 1));
                    green = Integer.parseInt(line.substring(greenIndex + 2, blueIndex - 1));
                    blue = Integer.parseInt(line.substring(blueIndex + 2, gradientIndex - 1));
                    gradient = Boolean.parseBoolean(line.substring(gradientIndex + 5, endIndex));

                    knots[ctrKnots] = new LookupTableKnot();
                    knots[ctrKnots].setVal(val);
                    knots[ctrKnots].setRed(red);
                    knots[ctrKnots].setGreen(green);
                    knots[ctrKnots].setBlue(blue);
                    knots[ctrKnots].setGradient(gradient);

                    lastKnotIndex = knotIndex;
                    // The manager is rebuilt on every pass, and only the last one, with every slot
                    // filled, is returned. Knots keep their file order and are not sorted. With
                    // zero knots none is built and null is returned.
                    lut = new LookupTableManager(lutName, false, knots);
                    lut.setExpression(expression);
                }
            }
        }
        catch (FileNotFoundException ex)
        {
            AppLogger.error(ex);
        }
        catch (IOException ex)
        {
            AppLogger.error(ex);
        }
        finally
        {
            try
            {
                if (reader != null)
                    reader.close();
            }
            catch (IOException ex)
            {
                AppLogger.warn(ex);
            }
        }
        return lut;
    }

    /**
     * Creates instance of class with a specific set of knots already in mind
     * 
     * @param name
     *            name of the color table
     * @param baseImage
     *            whether this table is for the base image
     * @param someKnots
     *            Set of colors for a new lookup table
     */
    public LookupTableManager(String name, boolean baseImage, LookupTableKnot[] someKnots)
    {
        // Sets the name, alpha and knots only. The lookup arrays are allocated in initLUT, which
        // must run before any update or lookup.
        this.name = name;
        initializeManager(baseImage, someKnots);
    }

    /**
     * Alpha value applied to all LUT operators
     */
    public synchronized int getAlpha()
    {
        return alpha;
    }

    /**
     * Expression used to generate the 256 values of the look up table based on non-linear factor
     */
    public String getExpression()
    {
        return expression;
    }

    /**
     * The set of knots used to define data-to-color mapping
     */
    public LookupTableKnot[] getKnots()
    {
        return knots;
    }

    /**
     * LookupOp applying this color table
     */
    public LookupOp getLookupOp()
    {
        return lutOp;
    }

    /**
     * Color lookup table for source image
     */
    public LookupTable getLookupTable()
    {
        return lut;
    }

    /**
     * The color at index 255 of the current lookup table
     */
    public Color getMaximumColor()
    {
        return new Color((float) lookupRed(255) / 255f, (float) lookupGreen(255) / 255f, (float) lookupBlue(255) / 255f);
    }

    /**
     * User-specified color saturation lookup maximum index
     */
    public int getMaxLUT()
    {
        return maxLUT;
    }

    /**
     * The color at index 0 of the current lookup table
     */
    public Color getMinimumColor()
    {
        return new Color((float) lookupRed(0) / 255f, (float) lookupGreen(0) / 255f, (float) lookupBlue(0) / 255f);
    }

    /**
     * User-specified color saturation lookup minimum index
     */
    public int getMinLUT()
    {
        return minLUT;
    }

    /**
     * Name of Color map
     * 
     * @return Color table name
     */
    public String getName()
    {
        return name;
    }

    /**
     * Lookup operation applying this color table
     */
    public LookupOp getOp()
    {
        return lutOp;
    }

    /**
     * The color at index 5 of the current lookup table
     */
    public Color getTestColor()
    {
        return new Color((float) lookupRed(5) / 255f, (float) lookupGreen(5) / 255f, (float) lookupBlue(5) / 255f);
    }

    /**
     * Allocates the color and alpha arrays, in the band order matching the platform's byte order, builds the lookup table and operator from them
     * and fills them for the full 0..255 range.
     */
    public void initLUT()
    {
        // Resets the brightness/contrast limits to the full range.
        minLUT = LUT_MIN;
        maxLUT = LUT_MAX;

        byte[][] lutArray = new byte[4][];

        String nativeOrder = ByteOrder.nativeOrder().toString();
        // This flag picks which of the four band slots each color array occupies. A LookupOp
        // applies slot i of the table to band i of the image, so this choice decides which color
        // reaches which channel. When Platform.JAVA7 is set on Unix or Mac, the choice is
        // inverted.
        boolean useBigEndian = nativeOrder.equals("BIG_ENDIAN");

        if (Platform.UNIX && Platform.JAVA7)
            useBigEndian = !useBigEndian;
        else if (Platform.MAC && Platform.JAVA7)
            useBigEndian = !useBigEndian;

        // Big-endian layout puts G, R, A, B in slots 0 to 3; the other layout puts R, G, B, A.
        // Changing either order swaps channels in every rendered image.
        if (useBigEndian)
        {
            lutArrayG = lutArray[0] = new byte[256];
            lutArrayR = lutArray[1] = new byte[256];
            lutArrayA = lutArray[2] = new byte[256];
            lutArrayB = lutArray[3] = new byte[256];
        }
        else
        {
            lutArrayG = lutArray[1] = new byte[256];
            lutArrayR = lutArray[0] = new byte[256];
            lutArrayA = lutArray[3] = new byte[256];
            lutArrayB = lutArray[2] = new byte[256];
        }

        // Offset 0 means each incoming sample value is used directly as the index into its
        // 256-entry array.
        lut = new ByteLookupTable(0, lutArray);
        lutOp = new LookupOp(lut, null);

        // A forced rebuild over 0..255 fills every entry of the freshly zeroed arrays.
        updateLUT(maxLUT, minLUT, true);

    }

    /**
     * Returns the blue value for a specific pixel translation in a lookup table
     * 
     * @param index
     *            Pixel point of lookup table
     * @return Blue value
     */
    public int lookupBlue(int index)
    {
        // The (byte) casts store 128..255 as negative values, and masking with 0xff restores
        // 0..255. An index outside 0..255 reads as 0 instead of throwing. The same applies to
        // lookupGreen and lookupRed.
        if ((index >= 0) && (index < 256))
        {
            return (lutArrayB[index] & 0xff);
        }
        else
            return 0;
    }

    /**
     * Returns the green value for a specific pixel translation in a lookup table
     * 
     * @param index
     *            Pixel point of lookup table
     * @return Green value
     */
    public int lookupGreen(int index)
    {
        if ((index >= 0) && (index < 256))
        {
            return (lutArrayG[index] & 0xff);
        }
        else
            return 0;
    }

    /**
     * Returns the red value for a specific pixel translation in a lookup table
     * 
     * @param index
     *            Pixel point of lookup table
     * @return Red value
     */
    public int lookupRed(int index)
    {
        if ((index >= 0) && (index < 256))
        {
            return (lutArrayR[index] & 0xff);
        }
        else
            return 0;
    }

    /**
     * Replaces the color table knot values with the new knots
     * 
     * @param someKnots
     *            New set of knots to use in a color lookup table
     */
    public void replaceKnots(LookupTableKnot[] someKnots)
    {
        // Resizes the threshold and ratio arrays for the new knots but does not recompute them or
        // the lookup arrays, so updateLUT must follow. The array is kept, not copied, and must
        // hold at least one knot. The first and last knots give the colors used at or below minLUT
        // and above maxLUT. The expression is not rechecked against the new knot count.
        knots = someKnots;
        knotThresholds = new double[knots.length];
        knotRangeRatios = new double[knots.length - 1];
        knotMin = knots[0];
        knotMax = knots[knots.length - 1];
    }

    /**
     * Sets the alpha value applied to this lookup table; base images always keep 255
     * 
     * @param val
     *            The new alpha value for the planes using the color look up table
     */
    public void setAlpha(int val)
    {
        // Base images ignore val, keep 255, and leave the remembered value alone. For other tables
        // val is also stored in the static lastSetAlpha, which new overlay managers start from.
        // val is written through a byte cast, so only 0..255 keeps its meaning. Either way the
        // whole table is rebuilt at the current limits.
        if (isBaseImage)
            alpha = 255;
        else
        {
            alpha = val;
            lastSetAlpha.set(val);
        }

        updateLUT();
    }

    /**
     * Allows setting the expression used to generate this table
     * 
     * @param string
     *            the non-linear function by which to interpolate between the two knots
     */
    public void setExpression(String string)
    {
        /**
         * If this lookup table contains more than 2 knots, then ignore the expression.
         */
        if (knots.length > 2)
        {
            // Expressions apply only to two-knot tables, because updateLUT blends between knots[0]
            // and knots[1] alone.
            expression = null;
            expressionValues = null;
        }
        else
        {
            // The lookup arrays are not rebuilt here; call updateLUT for the change to show.
            expression = string;

            if (expression != null)
            {
                updateExpressionValues();
            }
            else
            {
                expressionValues = null;
            }
        }
    }

    /**
     * 
     * @param aName
     *            name for this LookupTableManager
     */
    public void setName(String aName)
    {
        name = aName;
    }

    @Override
    public String toString()
    {
        return name;
    }

    /**
     * Reloads all LookupTableManager values based on the alpha and brightness/contrast levels, and the current set of knots
     */
    public void updateLUT()
    {
        // Forced, so the whole table is rebuilt even when the limits are unchanged. This is needed
        // after alpha, knots or expression change.
        updateLUT(maxLUT, minLUT, true);
    }

    /**
     * Sets the current values for maximum and minimum LUT values, then reloads all LookupTableManager values based on the alpha and brightness/contrast
     * levels, and the current set of knots
     * 
     * @param maxLUTnew
     *            New maximum value for the lookup table
     * @param minLUTnew
     *            New minimum value for the lookup table
     */
    public void updateLUT(int maxLUTnew, int minLUTnew)
    {
        // Not forced. Unchanged limits return at once, and a change in only one limit rebuilds
        // only the part that depends on it.
        updateLUT(maxLUTnew, minLUTnew, false);
    }

    /**
     * Sets the current values for maximum and minimum LUT values, then reloads all LookupTableManager values based on the alpha and brightness/contrast
     * levels, and the current set of knots
     * 
     * @param maxLUTnew
     *            New maximum value for the lookup table
     * @param minLUTnew
     *            New minimum value for the lookup table
     * @param forceDoBoth
     *            rebuild the whole table even if only one or neither limit changed
     */
    public void updateLUT(int maxLUTnew, int minLUTnew, boolean forceDoBoth)
    {
        // Compares against the stored limits before they are overwritten. Each partial updater
        // stores the new limit itself.
        if ((maxLUTnew == maxLUT) && (minLUTnew == minLUT) && !forceDoBoth) // nothing new
            return;
        else if ((maxLUTnew == maxLUT) && (minLUTnew != minLUT) && !forceDoBoth) // only min has changed
            updateMinLUT(minLUTnew);
        else if ((maxLUTnew != maxLUT) && (minLUTnew == minLUT) && !forceDoBoth) // only max has changed
            updateMaxLUT(maxLUTnew);
        else
        // Both have changed or a full rebuild is forced
        {
            maxLUT = maxLUTnew;
            minLUT = minLUTnew;

            // When maxLUT equals minLUT, every index is either at or below minLUT or above maxLUT.
            // The infinite ratios produced by the zero range are therefore never used.
            double range = (maxLUT - minLUT);

            for (int ctr = 0; ctr < knots.length; ctr++)
            {
                // With minLUT 50 and maxLUT 150, a knot at 0.5 sits at index 100.
                knotThresholds[ctr] = (knots[ctr].val * range) + minLUT;
            }

            for (int ctr = 0; ctr < knots.length - 1; ctr++)
            {
                // Scales a step through this knot's segment onto 0..255; thresholds 100 and 150
                // give 5.1. Two knots at the same position give an infinite ratio, but their empty
                // interval matches no index.
                knotRangeRatios[ctr] = 255.0 / (knotThresholds[ctr + 1] - knotThresholds[ctr]);
            }

            // Each index falls into one of three regions: at or below minLUT, above maxLUT, or the
            // knot interval (t[i], t[i+1]] that contains it. Intervals are half-open, so with
            // knots sorted by position each index matches at most one. An index matched by none
            // keeps its previous value.
            for (int ctr = 0; ctr < 256; ctr++)
                if (ctr <= minLUT)
                    if (expressionValues != null)
                    {
                        // With an expression, this region blends the two knots using the
                        // expression's value at index 0 as the weight, instead of taking the first
                        // knot's color.
                        double valueR = expressionValues[0];
                        double valueG = expressionValues[0];
                        double valueB = expressionValues[0];

                        // alphaMin is 0 for overlays, so their data at or below minLUT is fully
                        // transparent. Base images use 255 here.
                        lutArrayA[ctr] = (byte) alphaMin;
                        lutArrayR[ctr] = (byte) ((1. - valueR) * knots[0].rVal + valueR * knots[1].rVal);
                        lutArrayG[ctr] = (byte) ((1. - valueG) * knots[0].gVal + valueG * knots[1].gVal);
                        lutArrayB[ctr] = (byte) ((1. - valueB) * knots[0].bVal + valueB * knots[1].bVal);
                    }
                    else
                    {
                        lutArrayA[ctr] = (byte) alphaMin;
                        lutArrayR[ctr] = (byte) knotMin.rVal;
                        lutArrayG[ctr] = (byte) knotMin.gVal;
                        lutArrayB[ctr] = (byte) knotMin.bVal;
                    }
                else
                    if (ctr > maxLUT)
                        if (expressionValues != null)
                        {
                            // With an expression, this region blends the two knots using the
                            // expression's value at index 255 as the weight, instead of taking the
                            // last knot's color.
                            double valueR = expressionValues[255];
                            double valueG = expressionValues[255];
                            double valueB = expressionValues[255];

                            lutArrayA[ctr] = (byte) alpha;
                            lutArrayR[ctr] = (byte) ((1. - valueR) * knots[0].rVal + valueR * knots[1].rVal);
                            lutArrayG[ctr] = (byte) ((1. - valueG) * knots[0].gVal + valueG * knots[1].gVal);
                            lutArrayB[ctr] = (byte) ((1. - valueB) * knots[0].bVal + valueB * knots[1].bVal);
                        }
                        else
                        {
                            lutArrayA[ctr] = (byte) alpha;
                            lutArrayR[ctr] = (byte) knotMax.rVal;
                            lutArrayG[ctr] = (byte) knotMax.gVal;
                            lutArrayB[ctr] = (byte) knotMax.bVal;
                        }
                    else
                        for (int ctrKnot = 0; ctrKnot < knots.length - 1; ctrKnot++)
                            if ((ctr > knotThresholds[ctrKnot]) && (ctr <= knotThresholds[ctrKnot + 1]))
                            {
                                // Only the left knot's gradient flag decides whether a segment
                                // blends. An expression forces blending in every segment.
                                if (knots[ctrKnot].useGradation || expressionValues != null)
                                {
                                    double valueR;
                                    double valueG;
                                    double valueB;

                                    if (expressionValues != null)
                                    {
                                        // Maps the index across the whole span onto the 256
                                        // expression values. With knots at 0 and 1, ratio[0] is
                                        // 255 divided by the span. For minLUT 50 and maxLUT 150,
                                        // index 100 reads expression value 128, since 50 × 2.55 +
                                        // 0.5 = 128.
                                        valueR = expressionValues[(int) ((ctr - minLUT) * knotRangeRatios[0] + .5)];
                                        valueG = expressionValues[(int) ((ctr - minLUT) * knotRangeRatios[0] + .5)];
                                        valueB = expressionValues[(int) ((ctr - minLUT) * knotRangeRatios[0] + .5)];
                                    }
                                    else
                                    {
                                        // A linear weight from near 0 at the left threshold to
                                        // about 1 at the right. With thresholds 0 and 255, index
                                        // 128 gives (128 + 0.5) / 255 ≈ 0.504, so a black-to-white
                                        // segment yields 128.
                                        valueR = (((ctr - knotThresholds[ctrKnot]) * knotRangeRatios[ctrKnot] + .5)) / 255.0;
                                        valueG = (((ctr - knotThresholds[ctrKnot]) * knotRangeRatios[ctrKnot] + .5)) / 255.0;
                                        valueB = (((ctr - knotThresholds[ctrKnot]) * knotRangeRatios[ctrKnot] + .5)) / 255.0;
                                    }
                                    lutArrayA[ctr] = (byte) alpha;
                                    lutArrayR[ctr] = (byte) ((1. - valueR) * knots[ctrKnot].rVal + valueR * knots[ctrKnot + 1].rVal);
                                    lutArrayG[ctr] = (byte) ((1. - valueG) * knots[ctrKnot].gVal + valueG * knots[ctrKnot + 1].gVal);
                                    lutArrayB[ctr] = (byte) ((1. - valueB) * knots[ctrKnot].bVal + valueB * knots[ctrKnot + 1].bVal);
                                }
                                else
                                {
                                    // Without gradation the whole segment takes the left knot's
                                    // color.
                                    lutArrayA[ctr] = (byte) alpha;
                                    lutArrayR[ctr] = (byte) knots[ctrKnot].rVal;
                                    lutArrayG[ctr] = (byte) knots[ctrKnot].gVal;
                                    lutArrayB[ctr] = (byte) knots[ctrKnot].bVal;

                                }
                            }
        }

    }

    /**
     * The 256 expression results, clamped to 0..1, or null when no expression applies. When
     * non-null, updateLUT blends every segment.
     */
    private double expressionValues[];

    private String expression;

    /**
     * Initialize each field with the passed values
     * 
     * @param baseImage
     *            whether this lookup table is for the base image or not
     * @param someKnots
     *            the set of knots which create the LUT
     */
    private void initializeManager(boolean baseImage, LookupTableKnot[] someKnots)
    {
        isBaseImage = baseImage;

        // lastSetAlpha must already hold a value; the static block sets it to 255 before building
        // DEFAULT_LUT, otherwise intValue() would throw. A remembered 0 is not inherited, and the
        // new table starts at 255.
        if (isBaseImage || (lastSetAlpha.get().intValue() == 0))
            alpha = 255;
        else
            alpha = lastSetAlpha.get().intValue();

        if (isBaseImage)
            // base alpha min will *always* be 255; no way to change it.
            alphaMin = 255;
        else
            // alpha min for overlays is 0.
            alphaMin = 0;

        replaceKnots(someKnots);
    }

    /**
     * Evaluates the expression for each of the 256 lookup indices, clamped to 0..1
     */
    private void updateExpressionValues()
    {
        // Allocated once, then overwritten on each call.
        if (expressionValues == null)
            expressionValues = new double[256];

        StringBuffer operationString = new StringBuffer(expression);
        double[] parsedValues = ImageOperationTreeNode.makeReplacements(operationString);

        ImageOperationTreeNode startNode = ImageOperationTreeNode.makeOperationTree(operationString.toString(), parsedValues, null, null, true);

        // Results are clamped so the weight stays between the two knot colors; a result of 1.3 is
        // stored as 1.
        for (int ctr = 0; ctr < 256; ctr++)
        {
            double temp = startNode.getLookupTableResultAtIndex(ctr, 0, 0, 0);

            if (temp > 1)
                temp = 1;
            else if (temp < 0)
                temp = 0;

            expressionValues[ctr] = temp;
        }
    }

    /**
     * Reloads all LookupTableManager max values based on the alpha and brightness/contrast levels, and the current set of knots
     */
    private void updateMaxLUT(int maxLUTnew)
    {
        // Rewrites only indices above minLUT; those at or below it do not depend on maxLUT and are
        // left as they are. Thresholds and ratios are recomputed because every knot position
        // scales with the span.
        maxLUT = maxLUTnew;

        double range = (maxLUT - minLUT);

        for (int ctr = 0; ctr < knots.length; ctr++)
        {
            knotThresholds[ctr] = (knots[ctr].val * range) + minLUT;
        }

        for (int ctr = 0; ctr < knots.length - 1; ctr++)
        {
            knotRangeRatios[ctr] = 255.0 / (knotThresholds[ctr + 1] - knotThresholds[ctr]);
        }

        for (int ctr = 0; ctr < 256; ctr++)
            if (ctr > maxLUT)
                if (expressionValues != null)
                {
                    double valueR = expressionValues[255];
                    double valueG = expressionValues[255];
                    double valueB = expressionValues[255];

                    lutArrayA[ctr] = (byte) alpha;
                    lutArrayR[ctr] = (byte) ((1. - valueR) * knots[0].rVal + valueR * knots[1].rVal);
                    lutArrayG[ctr] = (byte) ((1. - valueG) * knots[0].gVal + valueG * knots[1].gVal);
                    lutArrayB[ctr] = (byte) ((1. - valueB) * knots[0].bVal + valueB * knots[1].bVal);
                }
                else
                {
                    lutArrayA[ctr] = (byte) alpha;
                    lutArrayR[ctr] = (byte) knotMax.rVal;
                    lutArrayG[ctr] = (byte) knotMax.gVal;
                    lutArrayB[ctr] = (byte) knotMax.bVal;
                }
            else
                for (int ctrKnot = 0; ctrKnot < knots.length - 1; ctrKnot++)
                    if ((ctr > knotThresholds[ctrKnot]) && (ctr <= knotThresholds[ctrKnot + 1]))
                    {
                        if (knots[ctrKnot].useGradation || expressionValues != null)
                        {
                            double valueR;
                            double valueG;
                            double valueB;

                            if (expressionValues != null)
                            {
                                valueR = expressionValues[(int) ((ctr - minLUT) * knotRangeRatios[0] + .5)];
                                valueG = expressionValues[(int) ((ctr - minLUT) * knotRangeRatios[0] + .5)];
                                valueB = expressionValues[(int) ((ctr - minLUT) * knotRangeRatios[0] + .5)];
                            }
                            else
                            {
                                valueR = (((ctr - knotThresholds[ctrKnot]) * knotRangeRatios[ctrKnot] + .5)) / 255.0;
                                valueG = (((ctr - knotThresholds[ctrKnot]) * knotRangeRatios[ctrKnot] + .5)) / 255.0;
                                valueB = (((ctr - knotThresholds[ctrKnot]) * knotRangeRatios[ctrKnot] + .5)) / 255.0;
                            }
                            lutArrayA[ctr] = (byte) alpha;
                            lutArrayR[ctr] = (byte) ((1. - valueR) * knots[ctrKnot].rVal + valueR * knots[ctrKnot + 1].rVal);
                            lutArrayG[ctr] = (byte) ((1. - valueG) * knots[ctrKnot].gVal + valueG * knots[ctrKnot + 1].gVal);
                            lutArrayB[ctr] = (byte) ((1. - valueB) * knots[ctrKnot].bVal + valueB * knots[ctrKnot + 1].bVal);
                        }
                        else
                        {
                            lutArrayA[ctr] = (byte) alpha;
                            lutArrayR[ctr] = (byte) knots[ctrKnot].rVal;
                            lutArrayG[ctr] = (byte) knots[ctrKnot].gVal;
                            lutArrayB[ctr] = (byte) knots[ctrKnot].bVal;
                        }
                    }
    }

    /**
     * Reloads all LookupTableManager min values based on the alpha and brightness/contrast levels, and the current set of knots
     */
    private void updateMinLUT(int minLUTnew)
    {
        // Rewrites indices up to maxLUT. Those above it depend only on the last knot, alpha and
        // the expression, so they are left as they are.
        minLUT = minLUTnew;

        double range = (maxLUT - minLUT);

        for (int ctr = 0; ctr < knots.length; ctr++)
        {
            knotThresholds[ctr] = (knots[ctr].val * range) + minLUT;
        }

        for (int ctr = 0; ctr < knots.length - 1; ctr++)
        {
            knotRangeRatios[ctr] = 255.0 / (knotThresholds[ctr + 1] - knotThresholds[ctr]);
        }

        for (int ctr = 0; ctr < 256; ctr++)
            if (ctr <= minLUT)
                if (expressionValues != null)
                {
                    double valueR = expressionValues[0];
                    double valueG = expressionValues[0];
                    double valueB = expressionValues[0];

                    lutArrayA[ctr] = (byte) alphaMin;
                    lutArrayR[ctr] = (byte) ((1. - valueR) * knots[0].rVal + valueR * knots[1].rVal);
                    lutArrayG[ctr] = (byte) ((1. - valueG) * knots[0].gVal + valueG * knots[1].gVal);
                    lutArrayB[ctr] = (byte) ((1. - valueB) * knots[0].bVal + valueB * knots[1].bVal);
                }
                else
                {
                    lutArrayA[ctr] = (byte) alphaMin;
                    lutArrayR[ctr] = (byte) knotMin.rVal;
                    lutArrayG[ctr] = (byte) knotMin.gVal;
                    lutArrayB[ctr] = (byte) knotMin.bVal;
                }
            else
                for (int ctrKnot = 0; ctrKnot < knots.length - 1; ctrKnot++)
                    if ((ctr > knotThresholds[ctrKnot]) && (ctr <= knotThresholds[ctrKnot + 1]))
                    {
                        if (knots[ctrKnot].useGradation || expressionValues != null)
                        {
                            double valueR;
                            double valueG;
                            double valueB;

                            if (expressionValues != null)
                            {
                                valueR = expressionValues[(int) ((ctr - minLUT) * knotRangeRatios[0] + .5)];
                                valueG = expressionValues[(int) ((ctr - minLUT) * knotRangeRatios[0] + .5)];
                                valueB = expressionValues[(int) ((ctr - minLUT) * knotRangeRatios[0] + .5)];
                            }
                            else
                            {
                                valueR = (((ctr - knotThresholds[ctrKnot]) * knotRangeRatios[ctrKnot] + .5)) / 255.0;
                                valueG = (((ctr - knotThresholds[ctrKnot]) * knotRangeRatios[ctrKnot] + .5)) / 255.0;
                                valueB = (((ctr - knotThresholds[ctrKnot]) * knotRangeRatios[ctrKnot] + .5)) / 255.0;
                            }
                            lutArrayA[ctr] = (byte) alpha;
                            lutArrayR[ctr] = (byte) ((1. - valueR) * knots[ctrKnot].rVal + valueR * knots[ctrKnot + 1].rVal);
                            lutArrayG[ctr] = (byte) ((1. - valueG) * knots[ctrKnot].gVal + valueG * knots[ctrKnot + 1].gVal);
                            lutArrayB[ctr] = (byte) ((1. - valueB) * knots[ctrKnot].bVal + valueB * knots[ctrKnot + 1].bVal);
                        }
                        else
                        {
                            lutArrayA[ctr] = (byte) alpha;
                            lutArrayR[ctr] = (byte) knots[ctrKnot].rVal;
                            lutArrayG[ctr] = (byte) knots[ctrKnot].gVal;
                            lutArrayB[ctr] = (byte) knots[ctrKnot].bVal;
                        }
                    }
    }

    /**
     * Returns the numerical expression used to create the named color table
     * 
     * @param lutName
     *            name of the existent color lookup table
     * @return String containing the expression
     */
    public static String getLUTExpression(String lutName)
    {
        // Linear search by exact name; the first match wins. Returns null when the name is unknown
        // or the table has no expression.
        LUT foundLUT = null;

        for (int ctr = 0; ctr < allLUTs.size(); ctr++)
        {
            LUT currentLUT = allLUTs.get(ctr);
            if (currentLUT.getName().equals(lutName))
            {
                foundLUT = currentLUT;
                break;
            }
        }

        if (foundLUT != null)
            return foundLUT.getExpression();
        else
            return null;
    }

    /**
     * Returns the set of knots used to create the named color table
     * 
     * @param lutName
     *            name of the existent color lookup table
     * @return LookupTableKnot[] containing all values from the color lookup table, or null if not found
     */
    public static LookupTableKnot[] getLUTKnots(String lutName)
    {
        // Returns the list's own array, not a copy. Changing it alters the stored table for every
        // later user; getLUTKnotsCopy gives an independent set.
        LUT foundLUT = null;

        for (int ctr = 0; ctr < allLUTs.size(); ctr++)
        {
            LUT currentLUT = allLUTs.get(ctr);

            if (currentLUT.getName().equals(lutName))
            {
                foundLUT = currentLUT;
                break;
            }
        }

        if (foundLUT != null)
        {
            return foundLUT.getKnots();
        }
        else
            return null;
    }

    /**
     * Create a LookupTableManager the named LUT
     * 
     * @param typeName
     *            string name of the desired LUT (must be name of previously created LUT or one of the hard-coded NAMES)
     * @param bool
     *            whether the table is for the base image (alpha fixed at 255)
     * @return a new LookupTableManager that is of the corresponding color table
     */
    public static LookupTableManager createLookupTableManager(String typeName, boolean bool)
    {
        // first, check to see if its one of the hard-coded LUTs
        for (int ctr = 0; ctr < NAMES.size(); ctr++)
        {
            // Hard-coded names are checked first, so a listed table sharing a hard-coded name is
            // never used here.
            if (typeName.equals(NAMES.get(ctr)))
            {
                return createLookupTableManager(ctr, bool);
            }
        }
        // if still here, then check to see if its an available LUT previously created
        LookupTableKnot[] someKnots = getLUTKnots(typeName);
        if (someKnots != null)
        {
            // Only the knots are passed on; the stored expression is not applied to this manager.
            // initLUT is still needed before use.
            return new LookupTableManager(typeName, bool, someKnots);
        }
        return null;
    }

    /**
     * Returns a copy of the set of knots values used to create the named color table
     * 
     * @param lutName
     *            name of the existent color lookup table
     * @return LookupTableKnot[] containing copies of all knots from the color lookup table
     */
    public static LookupTableKnot[] getLUTKnotsCopy(String lutName)
    {
        // lutName must name a listed table, because getLUTKnots returns null otherwise.
        LookupTableKnot[] knots = getLUTKnots(lutName);
        LookupTableKnot[] knotsCopy = new LookupTableKnot[knots.length];

        for (int ctr = 0; ctr < knots.length; ctr++)
        {
            knotsCopy[ctr] = (LookupTableKnot) knots[ctr].clone();
        }

        return knotsCopy;
    }

    /**
     * Allows use of a list of LUT objects associated with color tables
     */
    private static Vector<LUT> allLUTs;

    /**
     * @return An array of LUT objects which represent the the color tables
     */
    public static LUT[] getAllLUTs()
    {
        // Returns a new array on each call, but the LUT objects in it are the ones held in the
        // list.
        return allLUTs.toArray(new LUT[allLUTs.size()]);
    }

    /**
     * Get an array of the Names Strings of the LUTs
     */
    public static String[] getAllLUTNames()
    {
        String[] strings = new String[allLUTs.size()];
        for (int ctr = 0; ctr < allLUTs.size(); ctr++)
        {
            strings[ctr] = allLUTs.get(ctr).getName();
        }
        return strings;
    }

    /**
     * Same as {@link #createLookupTableManager(String, boolean)}
     */
    public static LookupTableManager createLUTManager(String typeName, boolean bool)
    {
        return createLookupTableManager(typeName, bool);
    }

    /**
     * Initialize the list of LUTs with the hard-coded LUTs
     */
    private static void initializeLUTsMap()
    {
        // Replaces the whole list with the hard-coded tables only, so file tables must be added
        // again afterwards. The loop relies on every index 0 to NAMES.size()-1 being a valid type
        // for createLookupTableManager(int).
        allLUTs = new Vector<LUT>();
        int numHardCodedLUTs = NAMES.size();

        for (int ctr = 0; ctr < numHardCodedLUTs; ctr++)
        {
            LookupTableManager temp = createLookupTableManager(ctr, false);
            LUT tempLUT = new LUT(temp.getKnots(), temp.getName(), temp.getExpression());
            allLUTs.add(tempLUT);
        }
    }

    /**
     * Adds a LUT to the list of LUTs without writing a file for it.
     * 
     * @param lut
     *            the LUT to add
     */
    private static void addLUT(LookupTableManager lut)
    {
        // Adds without writing, since this table was read from disk.
        addLUT(lut.getName(), lut.getKnots(), lut.getExpression(), false);
    }

    /**
     * Adds a new LUT to the list of LUTs and writes a new file for it.
     * 
     * @param lutName
     *            the name of the new LUT
     * @param expression
     *            the expression used to create the values of this LUT
     * @param someKnots
     *            the knots of the new LUT
     */
    public static void addLUT(String lutName, String expression, LookupTableKnot[] someKnots)
    {
        addLUT(lutName, someKnots, expression, true);
    }

    /**
     * Removes an LUT from the system.
     * 
     * @param lutName
     *            the name of the LUT to remove
     */
    public static void removeLUT(String lutName)
    {
        File lutDir = Platform.getLUTDir();
        if (!lutDir.exists())
            FileUtilities.mkdirs(lutDir);

        // The file is located as the name plus .lut, matching how addLUT saves it. A table stored
        // under a different file name is not deleted. deleteOnExit schedules a second attempt when
        // the JVM exits.
        File file = new File(lutDir, lutName + ".lut");
        FileUtilities.delete(file);
        file.deleteOnExit();

        // The list is rebuilt from the hard-coded tables plus the files still on disk. Any table
        // that was added without a file is dropped as well.
        initializeLUTsMap();
        addAllLUTs();
    }

    /**
     * Reads every .lut file in the LUT directory and adds it to the list of LUTs.
     */
    private static void addAllLUTs()
    {
        try
        {
            File lutDir = Platform.getLUTDir();
            // listFiles returns null when the directory is missing or unreadable, and then nothing
            // is added.
            File[] lutFiles = lutDir.listFiles();
            if (lutFiles != null)
            {
                for (File file : lutFiles)
                {
                    // Only names ending in .lut are read; files that come back null are skipped.
                    // A file that fails to read is logged and skipped, and the scan goes on.
                    if (file.toString().endsWith(".lut"))
                    {
                        try
                        {
                            LookupTableManager lut = readLUT(file.toURI());
                            if (lut != null)
                                addLUT(lut);
                        }
                        catch (RuntimeException ex)
                        {
                            AppLogger.error(ex);
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            AppLogger.error("There was a problem loading color tables!");
        }
    }

    /**
     * Adds a LUT to the list of LUTs, optionally writing a file for it.
     * 
     * @param lutName
     *            the name of the LUT
     * @param someKnots
     *            the knots of the LUT
     * @param expression
     *            the expression of the LUT
     * @param writeFile
     *            whether to save the LUT to the LUT directory
     */
    private static void addLUT(String lutName, LookupTableKnot[] someKnots, String expression, boolean writeFile)
    {
        LUT tempLUT = new LUT(someKnots, lutName, expression);
        tempLUT.setKnots(someKnots);
        tempLUT.setExpression(expression);

        if (writeFile)
        {
            File lutDir = Platform.getLUTDir();
            if (!lutDir.exists())
                FileUtilities.mkdirs(lutDir);
            File file = new File(lutDir, lutName + ".lut");

            // The file is written before the list changes. A failed write is only logged, and the
            // table is still added.
            writeLUT(lutName, tempLUT, file);
        }

        // if a LUT with this name is already in the list, we must remove it, then add
        // the new one
        if (allLUTs.contains(tempLUT))
            allLUTs.remove(tempLUT);

        allLUTs.add(tempLUT);
    }

    /**
     * This method intercepts the default overlay colors so that multiple color selections don't make every color visible in binary (0-or-255) mode.
     */
    public void swapForBinaryColorTable()
    {
        // The replacement knots are the list's shared arrays for Red, Green and Blue, each a
        // single flat color. After the swap, every index above minLUT shows one color. Other names
        // keep their knots, but the table is still rebuilt.
        if (name.equals("Red Overlay"))
        {
            replaceKnots(getLUTKnots("Red"));
            setName("Red");
        }
        else
            if (name.equals("Green Overlay"))
            {
                replaceKnots(getLUTKnots("Green"));
                setName("Green");
            }
            else
                if (name.equals("Blue Overlay"))
                {
                    replaceKnots(getLUTKnots("Blue"));
                    setName("Blue");
                }
        updateLUT();
    }
}
