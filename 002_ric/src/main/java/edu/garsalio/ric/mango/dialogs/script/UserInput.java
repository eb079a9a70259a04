package edu.garsalio.ric.mango.dialogs.script;

import edu.garsalio.ric.cli.ParameterNameAnnotation;
import edu.garsalio.ric.mango.MangoContext;
import edu.garsalio.ric.mango.components.focusableoptionpane.MangoFocusableOptionPane;
import edu.garsalio.ric.mango.dialogs.script.input.AbstractInput;
import edu.garsalio.ric.mango.dialogs.script.input.BooleanInput;
import edu.garsalio.ric.mango.dialogs.script.input.ColorInput;
import edu.garsalio.ric.mango.dialogs.script.input.CoordinateInput;
import edu.garsalio.ric.mango.dialogs.script.input.FloatInput;
import edu.garsalio.ric.mango.dialogs.script.input.IntegerInput;
import edu.garsalio.ric.mango.dialogs.script.input.KernelSizeInput;
import edu.garsalio.ric.mango.dialogs.script.input.MultiInput;
import edu.garsalio.ric.mango.dialogs.script.input.OpenLocationInput;
import edu.garsalio.ric.mango.dialogs.script.input.OpenVolumeManagerInput;
import edu.garsalio.ric.mango.dialogs.script.input.OptionInput;
import edu.garsalio.ric.mango.dialogs.script.input.OrientationInput;
import edu.garsalio.ric.mango.dialogs.script.input.RoiEditToolInput;
import edu.garsalio.ric.mango.dialogs.script.input.RoiIndexInput;
import edu.garsalio.ric.mango.dialogs.script.input.RoiMaskInput;
import edu.garsalio.ric.mango.dialogs.script.input.RotationAxisInput;
import edu.garsalio.ric.mango.dialogs.script.input.SaveLocationInput;
import edu.garsalio.ric.mango.dialogs.script.input.SeriesIndexInput;
import edu.garsalio.ric.mango.dialogs.script.input.SliceDirectionInput;
import edu.garsalio.ric.mango.dialogs.script.input.SliceNumberInput;
import edu.garsalio.ric.mango.dialogs.script.input.StringInput;
import edu.garsalio.ric.mango.dialogs.script.input.SurfaceInput;
import edu.garsalio.ric.mango.dialogs.script.input.SurfaceShapeInput;
import edu.garsalio.ric.mango.dialogs.script.input.VolumeInput;
import edu.garsalio.ric.mango.viewerslice.VolumeManager;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.CollectionUtilities;
import edu.garsalio.ric.utilities.StringUtilities;
import edu.garsalio.ric.volume.Coordinate;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * This class is a facade for the inputs that interact with the user.
 */
public final class UserInput
{
    /**
     * Python's null literal; used in generated code for a missing argument and for a missing
     * manager.
     */
    public static final String NONE = "None";

    /**
     * Filled once in the static initializer and never changed afterwards within this class.
     */
    final static List<String> INPUTS_SIGNATURES = new ArrayList<String>();
    final static List<String> INPUT_FUNCTIONS = new ArrayList<String>();
    
    /**
     * Built from the class's own package and simple name, so the generated Python import keeps
     * matching this class if it is moved or renamed.
     */
    public static final String IMPORT =
            "import sys\n" +
            "from " + UserInput.class.getPackage().getName() + " import " + UserInput.class.getSimpleName() + "\n";

    public static final String DEF = "def ";

    /**
     * Tail shared by every generated Python wrapper. A null return from the Java method arrives in
     * Python as None, and every dialog path below returns null unless the user pressed OK, so a
     * cancelled dialog ends the whole script with the message 'Cancelled' instead of passing None
     * on to the caller.
     */
    public static final String FUNC_END =
            "  if result is None:\n" +
            "    sys.exit('Cancelled')\n" +
            "  else:\n" +
            "    return result";

    public static final String BOOLEAN_INPUT_SIG = "getBoolean(name, default)";
    public static final String BOOLEAN_INPUT_FUNC =
            DEF + "getBoolean(name, default=False):\n" +
            "  result = UserInput.getBooleanInput(name, default)\n" +
            FUNC_END;

    public static final String FLOAT_INPUT_SIG = "getFloat(name, default)";
    public static final String FLOAT_INPUT_FUNC =
            DEF + "getFloat(name, default=0.0):\n" +
            "  result = UserInput.getFloatInput(name, default)\n" +
            FUNC_END;

    public static final String INPUT_SIG = "getMultiInput(manager, title, names, types, args)";
    public static final String INPUT_FUNC =
            DEF + "getMultiInput(manager, title, names, types, args=None):\n" +
            "  result = UserInput.getInput(manager, title, names, types, args)\n" +
            FUNC_END;

    public static final String INTEGER_INPUT_SIG = "getInteger(name, default)";
    public static final String INTEGER_INPUT_FUNC =
            DEF + "getInteger(name, default=0):\n" +
            "  result = UserInput.getIntegerInput(name, default)\n" +
            FUNC_END;

    public static final String STRING_INPUT_SIG = "getString(name, default)";
    public static final String STRING_INPUT_FUNC =
            DEF + "getString(name, default=''):\n" +
            "  result = UserInput.getStringInput(name, default)\n" +
            FUNC_END;

    public static final String COLOR_INPUT_SIG = "getColor(name, default)";
    public static final String COLOR_INPUT_FUNC =
            DEF + "getColor(name, default=0):\n" +
            "  result = UserInput.getColorInput(name, default)\n" +
            FUNC_END;

    /**
     * The Python argument order differs from the Java one: the wrapper takes (manager, name,
     * default) and calls getCoordinateInput(name, default, manager). The same reordering is used
     * by every wrapper that takes a manager, so a change to a Java parameter list must be
     * reflected in the string that calls it.
     */
    public static final String COORD_INPUT_SIG = "getCoordinate(manager, name, default)";
    public static final String COORD_INPUT_FUNC =
            DEF + "getCoordinate(manager, name, default=None):\n" +
            "  result = UserInput.getCoordinateInput(name, default, manager)\n" +
            FUNC_END;

    public static final String KERNEL_INPUT_SIG = "getKernelSize(name, default)";
    public static final String KERNEL_INPUT_FUNC =
            DEF + "getKernelSize(name, default=3):\n" +
            "  result = UserInput.getKernelSizeInput(name, default)\n" +
            FUNC_END;

    public static final String OPEN_LOC_INPUT_SIG = "getOpenLocation(manager, name, default)";
    public static final String OPEN_LOC_INPUT_FUNC =
            DEF + "getOpenLocation(manager, name, default=''):\n" +
            "  result = UserInput.getOpenLocationInput(name, default, manager)\n" +
            FUNC_END;

    public static final String SELECT_VOLMAN_INPUT_SIG = "getVolumeManager(mango, manager, name)";
    /**
     * This wrapper has no default values, so its signature string doubles as the def header; the
     * wrappers with defaults spell the header out separately, and their signature string has to be
     * kept in step with it.
     */
    public static final String SELECT_VOLMAN_INPUT_FUNC =
            DEF + SELECT_VOLMAN_INPUT_SIG + ":\n" +
            "  result = UserInput.getVolumeManagerInput(name, mango, manager)\n" +
            FUNC_END;

    public static final String SELECT_LIST_INPUT_SIG = "getListItem(name, list, default)";
    public static final String SELECT_LIST_INPUT_FUNC =
            DEF + "getListItem(name, list, default=None):\n" +
            "  result = UserInput.getOptionList(name, list, default)\n" +
            FUNC_END;

    public static final String SELECT_MAP_INPUT_SIG = "getMapValue(name, dict, default)";
    public static final String SELECT_MAP_INPUT_FUNC =
            DEF + "getMapValue(name, dict, default=None):\n" +
            "  result = UserInput.getOptionMap(name, dict, default)\n" +
            FUNC_END;

    public static final String SELECT_ORIENTATION_INPUT_SIG =
            "getOrientation(name, default)";
    public static final String SELECT_ORIENTATION_INPUT_FUNC =
            DEF + "getOrientation(name, default='XYZ+--'):\n" +
            "  result = UserInput.getOrientationInput(name, default)\n" +
            FUNC_END;

    public static final String SELECT_ROI_INDEX_INPUT_SIG =
            "getRoiColorIndex(manager, name, default)";
    public static final String SELECT_ROI_INDEX_INPUT_FUNC =
            DEF + "getRoiColorIndex(manager, name, default=-1):\n" +
            "  result = UserInput.getRoiColorIndex(name, default, manager)\n" +
            FUNC_END;

    public static final String SELECT_ROI_MASK_INPUT_SIG =
            "getRoiMask(manager, name, default)";
    public static final String SELECT_ROI_MASK_INPUT_FUNC =
            DEF + "getRoiMask(manager, name, default=0):\n" +
            "  result = UserInput.getRoiMaskInput(name, default, manager)\n" +
            FUNC_END;

    public static final String SELECT_SLICE_DIR_INPUT_SIG =
            "getSliceDirection(manager, name, default)";
    public static final String SELECT_SLICE_DIR_INPUT_FUNC =
            DEF + "getSliceDirection(manager, name, default=-1):\n" +
            "  result = UserInput.getSliceDirInput(name, default, manager)\n" +
            FUNC_END;

    public static final String SELECT_ROT_AXIS_INPUT_SIG =
            "getRotationAxis(manager, name, default)";
    public static final String SELECT_ROT_AXIS_INPUT_FUNC =
            DEF + "getRotationAxis(manager, name, default=-1):\n" +
            "  result = UserInput.getRotationAxisInput(name, default, manager)\n" +
            FUNC_END;

    public static final String SELECT_SAVE_LOC_INPUT_SIG =
            "getSaveLocation(manager, name, default)";
    public static final String SELECT_SAVE_LOC_INPUT_FUNC =
            DEF + "getSaveLocation(manager, name, default=''):\n" +
            "  result = UserInput.getSaveLocationInput(name, default, manager)\n" +
            FUNC_END;

    public static final String SELECT_SERIES_POINT_INPUT_SIG =
            "getSeriesPoint(manager, name, default)";
    public static final String SELECT_SERIES_POINT_INPUT_FUNC =
            DEF + "getSeriesPoint(manager, name, default=-1):\n" +
            "  result = UserInput.getSeriesPointInput(name, default, manager)\n" +
            FUNC_END;

    public static final String SELECT_SLICE_NUMBER_INPUT_SIG =
            "getSliceNumber(manager, name, default)";
    public static final String SELECT_SLICE_NUMBER_INPUT_FUNC =
            DEF + "getSliceNumber(manager, name, default=-1):\n" +
            "  result = UserInput.getSliceNumInput(name, default, manager)\n" +
            FUNC_END;

    public static final String SELECT_SURFACE_INPUT_SIG =
            "getSurface(manager, name)";
    public static final String SELECT_SURFACE_INPUT_FUNC =
            DEF + SELECT_SURFACE_INPUT_SIG + ":\n" +
            "  result = UserInput.getSurfaceInput(name, manager)\n" +
            FUNC_END;

    public static final String SELECT_SURFACE_SHAPE_INPUT_SIG =
            "getSurfaceShape(manager, name)";
    public static final String SELECT_SURFACE_SHAPE_INPUT_FUNC =
            DEF + SELECT_SURFACE_SHAPE_INPUT_SIG + ":\n" +
            "  result = UserInput.getSurfaceShapeInput(name, manager)\n" +
            FUNC_END;

        public static final String SELECT_VOL_INPUT_SIG =
                "getVolume(manager, name)";
        public static final String SELECT_VOL_INPUT_FUNC =
                DEF + SELECT_VOL_INPUT_SIG + ":\n" +
                "  result = UserInput.getVolumeInput(name, manager)\n" +
                FUNC_END;

        public static final String SELECT_OVLY_INPUT_SIG =
                "getOverlay(manager, name)";
        public static final String SELECT_OVLY_INPUT_FUNC =
                DEF + SELECT_OVLY_INPUT_SIG + ":\n" +
                "  result = UserInput.getOverlayInput(name, manager)\n" +
                FUNC_END;

        public static final String SELECT_OVLYS_INPUT_SIG =
                "getOverlays(manager, name)";
        public static final String SELECT_OVLYS_INPUT_FUNC =
                DEF + SELECT_OVLYS_INPUT_SIG + ":\n" +
                "  result = UserInput.getOverlaysInput(name, manager)\n" +
                FUNC_END;

    public static final String SELECT_TOOL_INPUT_SIG =
            "getTool(name, default)";
    public static final String SELECT_TOOL_INPUT_FUNC =
            DEF + "getTool(name, default=-1):\n" +
            "  result = UserInput.getToolInput(name, default)\n" +
            FUNC_END;

    public static final String SELECT_DIR_INPUT_SIG =
            "getDirection(manager, name, default)";
    public static final String SELECT_DIR_INPUT_FUNC =
            DEF + "getDirection(manager, name, default=-1):\n" +
            "  result = UserInput.getDirectionInput(name, default, manager)\n" +
            FUNC_END;

    /**
     * Registers every wrapper; a new input needs its signature and its function added here as well
     * as its constants above.
     */
    static
    {
        INPUTS_SIGNATURES.add(BOOLEAN_INPUT_SIG);
        INPUTS_SIGNATURES.add(INTEGER_INPUT_SIG);
        INPUTS_SIGNATURES.add(FLOAT_INPUT_SIG);
        INPUTS_SIGNATURES.add(STRING_INPUT_SIG);
        INPUTS_SIGNATURES.add(COLOR_INPUT_SIG);
        INPUTS_SIGNATURES.add(COORD_INPUT_SIG);
        INPUTS_SIGNATURES.add(KERNEL_INPUT_SIG);
        INPUTS_SIGNATURES.add(OPEN_LOC_INPUT_SIG);
        INPUTS_SIGNATURES.add(SELECT_VOLMAN_INPUT_SIG);
        INPUTS_SIGNATURES.add(SELECT_LIST_INPUT_SIG);
        INPUTS_SIGNATURES.add(SELECT_MAP_INPUT_SIG);
        INPUTS_SIGNATURES.add(SELECT_ORIENTATION_INPUT_SIG);
        INPUTS_SIGNATURES.add(SELECT_ROI_INDEX_INPUT_SIG);
        INPUTS_SIGNATURES.add(SELECT_ROI_MASK_INPUT_SIG);
        INPUTS_SIGNATURES.add(SELECT_SLICE_DIR_INPUT_SIG);
        INPUTS_SIGNATURES.add(SELECT_ROT_AXIS_INPUT_SIG);
        INPUTS_SIGNATURES.add(SELECT_SAVE_LOC_INPUT_SIG);
        INPUTS_SIGNATURES.add(SELECT_SERIES_POINT_INPUT_SIG);
        INPUTS_SIGNATURES.add(SELECT_SLICE_NUMBER_INPUT_SIG);
        INPUTS_SIGNATURES.add(SELECT_SURFACE_INPUT_SIG);
        INPUTS_SIGNATURES.add(SELECT_SURFACE_SHAPE_INPUT_SIG);
        INPUTS_SIGNATURES.add(SELECT_VOL_INPUT_SIG);
        INPUTS_SIGNATURES.add(SELECT_OVLY_INPUT_SIG);
        INPUTS_SIGNATURES.add(SELECT_OVLYS_INPUT_SIG);
        INPUTS_SIGNATURES.add(SELECT_TOOL_INPUT_SIG);
        INPUTS_SIGNATURES.add(SELECT_DIR_INPUT_SIG);
        INPUTS_SIGNATURES.add(INPUT_SIG);
        // Only the signature list is sorted; INPUT_FUNCTIONS keeps insertion order, so after this
        // line index i in one list no longer matches index i in the other and the two must not be
        // read as parallel.
        Collections.sort(INPUTS_SIGNATURES);

        INPUT_FUNCTIONS.add(BOOLEAN_INPUT_FUNC);
        INPUT_FUNCTIONS.add(INTEGER_INPUT_FUNC);
        INPUT_FUNCTIONS.add(FLOAT_INPUT_FUNC);
        INPUT_FUNCTIONS.add(STRING_INPUT_FUNC);
        INPUT_FUNCTIONS.add(COLOR_INPUT_FUNC);
        INPUT_FUNCTIONS.add(COORD_INPUT_FUNC);
        INPUT_FUNCTIONS.add(KERNEL_INPUT_FUNC);
        INPUT_FUNCTIONS.add(OPEN_LOC_INPUT_FUNC);
        INPUT_FUNCTIONS.add(SELECT_VOLMAN_INPUT_FUNC);
        INPUT_FUNCTIONS.add(SELECT_LIST_INPUT_FUNC);
        INPUT_FUNCTIONS.add(SELECT_MAP_INPUT_FUNC);
        INPUT_FUNCTIONS.add(SELECT_ORIENTATION_INPUT_FUNC);
        INPUT_FUNCTIONS.add(SELECT_ROI_INDEX_INPUT_FUNC);
        INPUT_FUNCTIONS.add(SELECT_ROI_MASK_INPUT_FUNC);
        INPUT_FUNCTIONS.add(SELECT_SLICE_DIR_INPUT_FUNC);
        INPUT_FUNCTIONS.add(SELECT_ROT_AXIS_INPUT_FUNC);
        INPUT_FUNCTIONS.add(SELECT_SAVE_LOC_INPUT_FUNC);
        INPUT_FUNCTIONS.add(SELECT_SERIES_POINT_INPUT_FUNC);
        INPUT_FUNCTIONS.add(SELECT_SLICE_NUMBER_INPUT_FUNC);
        INPUT_FUNCTIONS.add(SELECT_SURFACE_INPUT_FUNC);
        INPUT_FUNCTIONS.add(SELECT_SURFACE_SHAPE_INPUT_FUNC);
        INPUT_FUNCTIONS.add(SELECT_VOL_INPUT_FUNC);
        INPUT_FUNCTIONS.add(SELECT_OVLY_INPUT_FUNC);
        INPUT_FUNCTIONS.add(SELECT_OVLYS_INPUT_FUNC);
        INPUT_FUNCTIONS.add(SELECT_TOOL_INPUT_FUNC);
        INPUT_FUNCTIONS.add(SELECT_DIR_INPUT_FUNC);
        INPUT_FUNCTIONS.add(INPUT_FUNC);
    }

    /**
     * Only static members; never instantiated.
     */
    private UserInput() {}

    /**
     * Constructs an input that stores a boolean and returns the result.
     * This is only meant for invocation from python scripts.
     * @param name of the input
     * @param arg default
     * @return chosen result
     */
    public static Object getBooleanInput(String name,
                                         boolean arg)
    {
        BooleanInput gui = new BooleanInput(name, arg);

        return getInput(gui);
    }

    /**
     * Constructs an input that stores an edit tool and returns the result.
     * This is only meant for invocation from python scripts.
     * @param name of the input
     * @param arg default
     * @return chosen result
     */
    public static Object getToolInput(String name,
                                      int arg)
    {
        RoiEditToolInput gui = new RoiEditToolInput(name, arg);

        return getInput(gui);
    }

    /**
     * Constructs an input that stores a volume and returns the result.
     * This is only meant for invocation from python scripts.
     * @param name of the input
     * @param manager to use
     * @return chosen result
     */
    public static Object getVolumeInput(String name,
                                        VolumeManager manager)
    {
        // Volume, overlay and overlays inputs differ only in the two boolean flags passed here.
        VolumeInput gui = new VolumeInput(name, manager, false, false);

        return getInput(gui);
    }

    /**
     * Constructs an input that stores an overlay and returns the result.
     * This is only meant for invocation from python scripts.
     * @param name of the input
     * @param manager to use
     * @return chosen result
     */
    public static Object getOverlayInput(String name,
                                         VolumeManager manager)
    {
        VolumeInput gui = new VolumeInput(name, manager, false, true);

        return getInput(gui);
    }

    /**
     * Constructs an input that stores overlays and returns the result.
     * This is only meant for invocation from python scripts.
     * @param name of the input
     * @param manager to use
     * @return chosen result
     */
    public static Object getOverlaysInput(String name,
                                          VolumeManager manager)
    {
        VolumeInput gui = new VolumeInput(name, manager, true, true);

        return getInput(gui);
    }

    /**
     * Constructs an input that stores a surface and returns the result.
     * This is only meant for invocation from python scripts.
     * @param name of the input
     * @param manager to use
     * @return chosen result
     */
    public static Object getSurfaceInput(String name,
                                         VolumeManager manager)
    {
        SurfaceInput gui = new SurfaceInput(name, manager);

        return getInput(gui);
    }

    /**
     * Constructs an input that stores a surface shape and returns the result.
     * This is only meant for invocation from python scripts.
     * @param name of the input
     * @param manager to use
     * @return chosen result
     */
    public static Object getSurfaceShapeInput(String name,
                                              VolumeManager manager)
    {
        SurfaceShapeInput gui = new SurfaceShapeInput(name, manager);

        return getInput(gui);
    }

    /**
     * Constructs an input that stores a series point and returns the result.
     * This is only meant for invocation from python scripts.
     * @return chosen result
     */
    public static Object getSeriesPointInput(String name,
                                             int arg,
                                             VolumeManager manager)
    {
        SeriesIndexInput gui = new SeriesIndexInput(name, arg, manager);

        return getInput(gui);
    }

    /**
     * Constructs an input that stores a rotation axis.
     * This is only meant for invocation from python scripts.
     * @param name to show
     * @param manager to use
     * @return chosen result
     */
    public static Object getRotationAxisInput(String name,
                                              int arg,
                                              VolumeManager manager)
    {
        RotationAxisInput gui = new RotationAxisInput(name, arg, manager);

        return getInput(gui);
    }

    /**
     * Constructs an input that stores an ROI color index.
     * This is only meant for invocation from python scripts.
     * @param name to show
     * @return chosen result
     */
    public static Object getRoiColorIndex(String name,
                                          int arg,
                                          VolumeManager manager)
    {
        RoiIndexInput gui = new RoiIndexInput(name, arg, manager);

        return getInput(gui);
    }

    /**
     * Constructs an input that stores an orientation and returns the result.
     * This is only meant for invocation from python scripts.
     * @param name of the input
     * @return chosen result
     */
    public static Object getOrientationInput(String name,
                                             String arg)
    {
        OrientationInput gui = new OrientationInput(name, arg);

        return getInput(gui);
    }

    public static Object getOptionList(String name,
                                       List<?> list,
                                       Object arg)
    {
        OptionInput gui = new OptionInput(name, list, arg);

        return getInput(gui);
    }

    public static Object getOptionMap(String name,
                                      Map<?, ?> map,
                                      Object arg)
    {
        OptionInput gui = new OptionInput(name, map, arg);

        return getInput(gui);
    }

    /**
     * Constructs an input that stores a volume manager and returns the result.
     * This is only meant for invocation from python scripts.
     * @param name to show
     * @param ctx to use
     * @return chosen result
     */
    public static Object getVolumeManagerInput(String name,
                                               MangoContext ctx,
                                               VolumeManager manager)
    {
        OpenVolumeManagerInput gui = new OpenVolumeManagerInput(name, ctx, manager);

        return getInput(gui);
    }

    /**
     * Constructs an input that stores a location on disk and returns the result.
     * This is only meant for invocation from python scripts.
     * @param name of the input
     * @return chosen result
     */
    public static Object getOpenLocationInput(String name,
                                              String arg,
                                              VolumeManager manager)
    {
        OpenLocationInput gui = new OpenLocationInput(name, arg, manager);

        return getInput(gui);
    }

    /**
     * Constructs an input that stores a location on disk and returns the result.
     * This is only meant for invocation from python scripts.
     * @param name of the input
     * @return chosen result
     */
    public static Object getSaveLocationInput(String name,
                                              String arg,
                                              VolumeManager manager)
    {
        SaveLocationInput gui = new SaveLocationInput(name, arg, manager);

        return getInput(gui);
    }

    /**
     * Constructs an input that stores a kernel size and returns the result.
     * This is only meant for invocation from python scripts.
     * @param name of the input
     * @param arg default
     * @return chosen result
     */
    public static Object getKernelSizeInput(String name,
                                            int arg)
    {
        KernelSizeInput gui = new KernelSizeInput(name, arg);

        return getInput(gui);
    }

    /**
     * Constructs an input that stores a coordinate and returns the result.
     * This is only meant for invocation from python scripts.
     * @param name of the input
     * @param arg default
     * @return chosen result
     */
    public static Object getCoordinateInput(String name,
                                            Coordinate arg,
                                            VolumeManager manager)
    {
        CoordinateInput gui = new CoordinateInput(name, arg, manager);

        return getInput(gui);
    }

    /**
     * Constructs an input that stores a color value and returns the result.
     * This is only meant for invocation from python scripts.
     * @param name of the input
     * @param arg default
     * @return chosen result
     */
    public static Object getColorInput(String name,
                                       int arg)
    {
        ColorInput gui = new ColorInput(name, arg);

        return getInput(gui);
    }

    /**
     * Constructs an input that stores a float and returns the result.
     * This is only meant for invocation from python scripts.
     * @param name of the input
     * @param arg default
     * @return chosen result
     */
    public static Object getFloatInput(String name,
                                       double arg)
    {
        FloatInput gui = new FloatInput(name, arg);

        return getInput(gui);
    }

    /**
     * Launches a GUI to get user input.
     * This is only meant for invocation from python scripts.
     *
     * @param title of the window
     * @param names of the params
     * @param types of the params
     * @param args of the params
     * @return an iterable object
     */
    public static Iterable<Object> getInput(VolumeManager manager,
                                            String title,
                                            List<String> names,
                                            List<String> types,
                                            List<Object> args)
    {
        // Boolean.getBoolean is true only when the system property equals "true", ignoring case;
        // if the property is unset, the code takes the dialog path.
        boolean headless = Boolean.getBoolean("java.awt.headless");
        MultiInput gui = new MultiInput(manager, title, names, types, args, headless);
        // The inputs must be created before either result path reads them.
        gui.createInputs();

        if (headless)
        {
            Iterable<Object> results = gui.getResultHeadless();

            return results;
        }

        // The title is usually a method name passed from makeUserInputString, so it is turned from
        // camel case into readable words for the window title.
        MangoFocusableOptionPane jopf = new MangoFocusableOptionPane((JFrame) null,
                                                                     gui,
                                                                     StringUtilities.makeHumanReadableDescriptionFromCamelCase(title),
                                                                     JOptionPane.DEFAULT_OPTION);
        int result = jopf.show();

        // Any outcome other than OK, including closing the window, yields null, which the Python
        // wrapper turns into script exit.
        if (result == JOptionPane.OK_OPTION)
        {
            return gui.getResult();
        }
        else
        {
            return null;
        }
    }

    /**
     * Constructs an input that stores an integer and returns the result.
     * This is only meant for invocation from python scripts.
     * @param name of the input
     * @param arg default
     * @return chosen result
     */
    public static Object getIntegerInput(String name,
                                         int arg)
    {
        IntegerInput gui = new IntegerInput(name, arg);

        return getInput(gui);
    }

    /**
     * Constructs an input that stores a kernel and returns the result.
     * This is only meant for invocation from python scripts.
     * @param name of the input
     * @param arg default
     * @return chosen result
     */
    public static Object getKernelInput(String name,
                                        int arg)
    {
        KernelSizeInput gui = new KernelSizeInput(name, arg);

        return getInput(gui);
    }

    /**
     * Constructs an input that stores multiple options and returns the result.
     * This is only meant for invocation from python scripts.
     * @param name of the input
     * @param list of options
     * @return chosen result
     */
    public static Object getOptionInput(String name,
                                        List<Object> list,
                                        Object obj)
    {
        OptionInput gui = new OptionInput(name, list, obj);

        return getInput(gui);
    }

    /**
     * Constructs an input that stores multiple options and returns the result.
     * This is only meant for invocation from python scripts.
     * @param name of the input
     * @param map of options
     * @return chosen result
     */
    public static Object getOptionInput(String name,
                                        Map<Object, Object> map,
                                        Object obj)
    {
        OptionInput gui = new OptionInput(name, map, obj);

        return getInput(gui);
    }

    /**
     * Constructs an input that stores an ROI color index.
     * This is only meant for invocation from python scripts.
     * @param name to show
     * @return chosen result
     */
    public static Object getRoiIndexInput(String name,
                                          int arg,
                                          VolumeManager manager)
    {
        // Unlike getRoiColorIndex, which the Python wrapper calls, this passes an extra false flag
        // to RoiIndexInput.
        RoiIndexInput gui = new RoiIndexInput(name, arg, manager, false);

        return getInput(gui);
    }

    /**
     * Constructs an input that stores an ROI mask value and returns the result.
     * This is only meant for invocation from python scripts.
     * @param name to show
     * @param arg default value
     * @param manager to use
     * @return chosen result
     */
    public static Object getRoiMaskInput(String name,
                                         long arg,
                                         VolumeManager manager)
    {
        RoiMaskInput gui = new RoiMaskInput(name, arg, manager, false);

        // Headless mode returns the current result without showing anything.
        if (gui.isHeadless())
        {
            return gui.getResult();
        }

        MangoFocusableOptionPane jopf = new MangoFocusableOptionPane((JFrame) null,
                                                                     gui,
                                                                     null,
                                                                     JOptionPane.DEFAULT_OPTION);
        // Must happen before show(), since show() returns only once the user has chosen an option;
        // this is the only input that is handed its hosting dialog, which is why it does not go
        // through getInput(AbstractInput).
        gui.setDialog(jopf.getJDialog());
        int result = jopf.show();

        if (result == JOptionPane.OK_OPTION)
        {
            return gui.getResult();
        }
        else
        {
            return null;
        }
    }

    public static Object getSliceDirInput(String name,
                                          int arg,
                                          VolumeManager manager)
    {
        // Differs from getDirectionInput only in the last flag passed to SliceDirectionInput.
        SliceDirectionInput gui = new SliceDirectionInput(name, arg, manager, false, false);

        return getInput(gui);
    }

    public static Object getDirectionInput(String name,
                                           int arg,
                                           VolumeManager manager)
    {
        SliceDirectionInput gui = new SliceDirectionInput(name, arg, manager, false, true);

        return getInput(gui);
    }

    /**
     * Constructs an input that stores a slice number and returns the result.
     * This is only meant for invocation from python scripts.
     * @param name of the input
     * @param arg default
     * @return chosen result
     */
    public static Object getSliceNumInput(String name,
                                          int arg,
                                          VolumeManager manager)
    {
        SliceNumberInput gui = new SliceNumberInput(name, arg, manager, false);

        return getInput(gui);
    }

    /**
     * Constructs an input that stores a string and returns the result.
     * This is only meant for invocation from python scripts.
     * @param name of the input
     * @param arg default
     * @return chosen result
     */
    public static Object getStringInput(String name,
                                        String arg)
    {
        StringInput gui = new StringInput(name, arg);

        return getInput(gui);
    }

    /**
     * Builds the python argument string for a call to the given method, either as literal
     * arguments or wrapped in a getMultiInput call when the user has to supply values.
     * Returns null if the method's parameter names are unknown.
     */
    public static String makeUserInputString(VolumeManager manager,
                                             Method method,
                                             String[] args,
                                             boolean forceNeedsUserInput,
                                             boolean forceNoDialogs)
    {
        StringBuffer sb = new StringBuffer(32);

        Class<?>[] types = method.getParameterTypes();

        // A method without parameters falls through and returns an empty string, not null.
        if(ArrayUtils.isNotEmpty(types))
        {
            String[] names = null;

            if(method.isAnnotationPresent(ParameterNameAnnotation.class))
            {
                Annotation anno = method.getAnnotation(ParameterNameAnnotation.class);

                if(anno != null)
                {
                    ParameterNameAnnotation pna = (ParameterNameAnnotation)anno;
                    names = pna.names();

                    // A count mismatch is logged and treated the same as a missing annotation,
                    // which makes the method return null.
                    if(types.length != names.length)
                    {
                        AppLogger.warn("Number of args does not match number of parameter names:" +
                                          method.toGenericString());

                        names = null;
                    }
                }
            }

            // Without reliable parameter names no argument string can be built, so null tells the
            // caller this method cannot be scripted this way.
            if(names == null)
            {
                return null;
            }

            // Each entry is a quoted Python string literal naming the input type that MultiInput
            // will build for that parameter.
            String[] typeStrings = new String[types.length];

            for(int ctr = 0; ctr < types.length; ctr++)
            {
                if(types[ctr] == boolean.class)
                {
                    typeStrings[ctr] = "'" + MultiInput.TYPE_BOOLEAN + "'";
                }
                else if(types[ctr] == short.class)
                {
                    typeStrings[ctr] = "'" + MultiInput.TYPE_SHORT + "'";
                }
                else if(types[ctr] == int.class)
                {
                    typeStrings[ctr] = "'" + MultiInput.TYPE_INTEGER + "'";
                }
                else if(types[ctr] == long.class)
                {
                    typeStrings[ctr] = "'" + MultiInput.TYPE_LONG + "'";
                }
                else if(types[ctr] == float.class)
                {
                    typeStrings[ctr] = "'" + MultiInput.TYPE_FLOAT + "'";
                }
                else if(types[ctr] == double.class)
                {
                    typeStrings[ctr] = "'" + MultiInput.TYPE_DOUBLE + "'";
                }
                else if(types[ctr] == String.class)
                {
                    // Strings use the literal 'string' instead of a MultiInput constant.
                    typeStrings[ctr] = "'string'";
                }
                else
                {
                    // Any other type is identified by its fully qualified class name.
                    typeStrings[ctr] = "'" + types[ctr].getName() + "'";
                }
            }

            String[] nameStrings = new String[names.length];

            for(int ctr = 0; ctr < names.length; ctr++)
            {
                String name = names[ctr];
                // Names are wrapped in single quotes with no escaping, so they are expected to be
                // plain identifiers.
                nameStrings[ctr] = "'" + name + "'";
            }

            // With no supplied values at all, every parameter is asked for through a dialog, and
            // no defaults list is passed.
            if(CollectionUtilities.isEmpty(args))
            {
                // The leading * unpacks the iterable returned by getMultiInput into positional
                // arguments of the scripted call. With names a and b the result reads
                // *getMultiInput(<manager>,'<methodName>',['a','b'],[<typeA>,<typeB>]). A null
                // manager is written as the literal None.
                sb.append("*getMultiInput(" + (manager != null ? manager.getScriptObjectName() : NONE) +
                             ",'" + method.getName() + "',[" +
                             StringUtils.join(nameStrings, ',') +
                             "],[" + StringUtils.join(typeStrings, ',') + "])");
            }
            else
            {
                // Starts from the caller's flag, but forceNoDialogs overrides it and nothing in
                // the forceNoDialogs branch sets it again, so in that mode the output is always
                // the plain joined argument list with no dialog.
                boolean needsUserInput = forceNeedsUserInput && !forceNoDialogs;

                // args is indexed in step with names, so it must not be longer than the method's
                // parameter list. Entries are rewritten in place, so the caller's array holds the
                // substituted values afterwards.
                for(int ctr = 0; ctr < args.length; ctr++)
                {
                    // Every branch here calls manager.getScriptObjectName() without a null check,
                    // so a non-null manager is required when forceNoDialogs is set.
                    if(forceNoDialogs)
                    {
                        if(names[ctr].equals("overlay"))
                        {
                            args[ctr] = manager.getScriptObjectName() + ".overlays[-1]";
                        }
                        else if(names[ctr].equals("overlays"))
                        {
                            args[ctr] = manager.getScriptObjectName() + ".overlays";
                        }
                         else if(names[ctr].equals("volume"))
                        {
                            args[ctr] = manager.getScriptObjectName() + ".volumes[-1]";
                        }
                        else if(names[ctr].equals("line"))
                        {
                            args[ctr] = manager.getScriptObjectName() + ".roiData.usedLines" + "[-1]";
                        }
                        else if(names[ctr].equals("roi"))
                        {
                            args[ctr] = manager.getScriptObjectName() + ".roiData.allROIs" + "[-1]";
                        }
                        else if(names[ctr].equals("manager"))
                        {
                            args[ctr] = "m_Mango_mango.getOtherVolumeManagers(" + manager.getScriptObjectName() + ")[-1]";
                        }
                        else if(names[ctr].equals("surface"))
                        {
                            args[ctr] = manager.getScriptObjectName() + ".surfaceManager" + ".surfaces[-1]";
                        }
                        else if(names[ctr].equals("surfaces"))
                        {
                            args[ctr] = "None";
                        }
                        else if(names[ctr].equals("shape") || names[ctr].equals("fromShape"))
                        {
                            args[ctr] = manager.getScriptObjectName() + ".surfaceManager" + ".allPointsAndLines[-1]";
                        }
                        else if(names[ctr].equals("shape") || names[ctr].equals("toShape"))
                        {
                            args[ctr] = manager.getScriptObjectName() + ".surfaceManager" + ".allPointsAndLines[-2]";
                        }
                        else if(names[ctr].equals("fromPoint"))
                        {
                            args[ctr] = manager.getScriptObjectName() + ".surfaceManager" + ".points[-1]";
                        }
                        else if(names[ctr].equals("toPoint"))
                        {
                            // From/to pairs take the last and second-to-last entries, so a call
                            // such as fromPoint, toPoint uses the two most recently added points.
                            args[ctr] = manager.getScriptObjectName() + ".surfaceManager" + ".points[-2]";
                        }
                        else if(StringUtils.isBlank(args[ctr]))
                        {
                            if(names[ctr].equals("coordinate"))
                            {
                                args[ctr] = manager.getScriptObjectName() + ".currentPosition";
                            }
                        }
                    }
                    else if(StringUtils.isEmpty(args[ctr]))
                    {
                        args[ctr] = NONE;
                        // Once set, this stays true for the rest of the loop.
                        needsUserInput |= true;
                    }
                }

                if(needsUserInput)
                {
                    // Same call as above but with a fifth list of current values, which MultiInput
                    // receives as the defaults for each field; values already present are passed
                    // unchanged and missing ones appear as None.
                    sb.append("*getMultiInput(" + (manager != null ? manager.getScriptObjectName() : NONE) +
                                 ",'" + method.getName() + "',[" +
                                 StringUtils.join(nameStrings, ',') + "],[" +
                                 StringUtils.join(typeStrings, ',') + "]," +
                                 "[" + StringUtils.join(args, ',') + "])");
                }
                else
                {
                    // Values are joined raw with commas, so each entry must already be a valid
                    // Python expression or literal.
                    sb.append(StringUtils.join(args, ','));
                }
            }
        }

        // Empty when the method has no parameters; otherwise either a getMultiInput call or a
        // comma-separated argument list.
        return sb.toString();
    }

    /**
     * Shared path for single-value inputs. It returns the input's result on OK or in headless
     * mode, and null otherwise.
     */
    protected static Object getInput(AbstractInput gui)
    {
        // With no display, the input's own result is returned directly and no dialog is built.
        if(gui.isHeadless())
        {
            return gui.getResult();
        }

        // No parent frame and no title; only the input's component is shown.
        MangoFocusableOptionPane jopf = new MangoFocusableOptionPane((JFrame) null,
                                                                     gui,
                                                                     null,
                                                                     JOptionPane.DEFAULT_OPTION);

        int result = jopf.show();

        if (result == JOptionPane.OK_OPTION)
        {
            return gui.getResult();
        }
        else
        {
            return null;
        }
    }
}
