/*
 * Turns parallel lists of argument names, type strings and optional default values into Swing
 * input widgets, one per argument, matching each argument against the TYPE_ constants by its name
 * or its type string. Callers construct the object, call createInputs once, and then read values
 * back. In dialog mode the widgets are stacked in this panel and getResult reads their current
 * values. In headless mode the title is printed, each widget's value is read as soon as the widget
 * is built, and getResultHeadless returns those values. Results keep the order of the names list.
 */
package edu.garsalio.ric.mango.dialogs.script.input;

import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.dialogs.cine.AbstractCine;
import edu.garsalio.ric.mango.viewerprojection.ProjectionViewer;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.mango.viewerslice.VolumeManager;
import edu.garsalio.ric.mango.viewerslice.screen.lut.LookupTableManager;
import edu.garsalio.ric.mango.viewersurface.operations.io.SurfaceReader;
import edu.garsalio.ric.utilities.StringUtilities;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.Header;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

/**
 * {@link JPanel} that handles creation of individual inputs based on string arguments passed in.
 */
public class MultiInput extends JPanel {
	/**
	 * Filled only in headless mode, one entry per argument in order; it stays null otherwise, so
	 * getResultHeadless returns null after a non-headless run.
	 */
	private List<Object> results;
	/**
	 * Holds one widget per argument in argument order; createGUI and getResult both walk this
	 * list, so createInputs must have filled it first.
	 */
	private final List<AbstractInput> inputs = new ArrayList<AbstractInput>();
	/**
	 * Optional per-argument defaults, used only when the list's size equals the number of names.
	 */
	private final List<Object> defaults;
	/**
	 * Parallel lists: entry i of names and entry i of types describe argument i, so types must be
	 * at least as long as names.
	 */
	private final List<String> names, types;
	private final String title;
	private final VolumeManager manager;
	/**
	 * When true, no panel layout is built and each input's value is read as soon as the input
	 * exists.
	 */
	private final boolean headless;
	
	private static final long serialVersionUID = 1L;

	/**
	 * Primitive class names, so these are "boolean", "int", "short", "long", "float" and "double";
	 * createInputs compares them only with the type string, never with the argument name.
	 */
	public static final String TYPE_BOOLEAN = boolean.class.getName();
	public static final String TYPE_INTEGER = int.class.getName();
	public static final String TYPE_SHORT = short.class.getName();
	public static final String TYPE_LONG = long.class.getName();
	public static final String TYPE_FLOAT = float.class.getName();
	public static final String TYPE_DOUBLE = double.class.getName();
	/**
	 * Most constants below are matched against either the argument name or the type string; the
	 * exceptions are string, which is matched only as a type, and text and expression, which are
	 * matched only as a name.
	 */
	public static final String TYPE_STRING = "string";
	public static final String TYPE_ROTATION_AXIS = "rotationAxis";
	public static final String TYPE_SLICE_DIR = "sliceDirection";
	public static final String TYPE_DIR = "direction";
	public static final String TYPE_SLICE_NUM = "sliceNumber";
	public static final String TYPE_ROI_MASK = "roiMask";
	public static final String TYPE_KERNEL_SIZE = "kernelSize";
	public static final String TYPE_RANK_TYPE = "rankType";
	public static final String TYPE_VIDEO_FORMAT = "videoFormat";
	public static final String TYPE_VIDEO_QUALITY = "videoQuality";
	public static final String TYPE_VOLUME = "volume";
	public static final String TYPE_OVERLAY = "overlay";
	public static final String TYPE_OVERLAYS = "overlays";
	public static final String TYPE_VIDEO_FPS = "fps";
	public static final String TYPE_START_SERIES = "seriesIndex";
	public static final String TYPE_START_SERIES_INDEX = "startingSeriesIndex";
	public static final String TYPE_END_SERIES_INDEX = "endingSeriesIndex";
	public static final String TYPE_SERIES_GROUP_SIZE = "seriesGroupSize";
	public static final String TYPE_STAT_TYPE = "statisticType";
	public static final String TYPE_SAVE_LOCATION = "saveLocation";
	public static final String TYPE_OPEN_LOCATION = "openLocation";
	public static final String TYPE_OPEN_CONTEXTS = "manager";
	public static final String TYPE_FILTER_TYPE = "filterType";
	public static final String TYPE_THRESHOLD = "threshold";
	public static final String TYPE_THRESHOLD_MIN = "thresholdMin";
	public static final String TYPE_THRESHOLD_MAX = "thresholdMax";
	public static final String TYPE_ROI_OUTPUT = "roiOutputColorIndex";
	public static final String TYPE_ROI_COLOR = "roiColorIndex";
	public static final String TYPE_COORDINATE = "coordinate";
	public static final String TYPE_COLOR_TABLE = "colorTable";
	public static final String TYPE_HEADER_FORMAT = "headerFormat";
	public static final String TYPE_SURFACE_EXPORT_FORMAT = "surfaceFormat";
	public static final String TYPE_DATA_TYPE = "datatype";
	public static final String TYPE_NUM_BYTES = "numBytes";
	public static final String TYPE_ORIENTATION = "orientation";
	public static final String TYPE_INTERPOLATION = "interpolation";
	public static final String TYPE_TEXT = "text";
	public static final String TYPE_EXPRESSION = "expression";
	public static final String TYPE_PROJECTION_QUALITY = "projectionQuality";
	public static final String TYPE_RGB = "rgb";
	public static final String TYPE_SURFACES = "surfaces";
	public static final String TYPE_SURFACE = "surface";
	public static final String TYPE_SURFACE_RENDER_TYPE = "renderType";
	public static final String TYPE_SURFACE_SHAPE = "shape";
	public static final String TYPE_SURFACE_SHAPE_TO = "toShape";
	public static final String TYPE_SURFACE_SHAPE_FROM = "fromShape";
	public static final String TYPE_SURFACE_SHAPE_POINT_TO = "toPoint";
	public static final String TYPE_SURFACE_SHAPE_POINT_FROM = "fromPoint";

	/**
	 * Only stores the lists as given; no widget exists until createInputs is called.
	 */
	public MultiInput(VolumeManager manager, String title, List<String> names, List<String> types, List<Object> defaults, boolean headless) {
		this.headless = headless;
		this.title = title;
		this.names = names;
		this.types = types;
		this.defaults = defaults;
		this.manager = manager;
	}

	/**
	 * Creates inputs and adds them to the {@link #inputs} list.
	 */
	public void createInputs() {
		// Determine whether our argument name string is a type or a name
		// Create appropriate input
		int numArgs = names.size();
		// The title is printed before any input is created, and the results list is created here
		// so the loop below can append to it.
		if(headless) {
			createCLI();
			results = new ArrayList<Object>();
		}

		List<Object> args = defaults;
		// All or nothing: with three defaults for four names, all three are dropped and every
		// input falls back to its built-in default.
		if(args!=null && args.size()!=numArgs)
			args = null; //don't use input args either
		
		// Branches are tested in order and the first match wins, so an argument named "threshold"
		// with type "double" becomes the threshold input rather than a plain float input.
		for(int ctr=0; ctr<numArgs; ctr++) {
			AbstractInput input = null;
			// The name doubles as the widget label in most branches; the threshold branches
			// instead use the fixed labels Threshold, Min and Max.
			String argName = names.get(ctr);
			String argType = types.get(ctr);
			// With no default, the ending series index starts at the series length minus one (9
			// for 10 volumes). Group size passes its default minus one, so 5 becomes 4. Threshold
			// inputs take the current screen min or max, which requires manager to be a
			// SliceViewer.
			Object arg = args!=null ? defaults.get(ctr) : null;

			// The slice direction, slice number and rotation axis branches cast the default
			// straight to Integer, so a Long or Double default throws ClassCastException, and they
			// pass -1 when there is none. The ROI mask branch instead parses the default's text,
			// so Integer 3 becomes 3L.
			if(argName.equals(TYPE_SLICE_DIR) || argType.equals(TYPE_SLICE_DIR))
				input = new SliceDirectionInput(
					argName,
					arg!=null ?
						(Integer) arg : -1,
					manager
				);
			
			else if(argName.equals(TYPE_DIR) || argType.equals(TYPE_DIR))
				input = new SliceDirectionInput(
					argName,
					arg!=null ?
						(Integer) arg : -1,
					manager,
					true
				);
			
			else if(argName.equals(TYPE_SLICE_NUM) || argType.equals(TYPE_SLICE_NUM))
				input = new SliceNumberInput(
					argName,
					arg!=null ?
						(Integer) arg : -1,
					manager
				);
			
			else if(argName.equals(TYPE_ROTATION_AXIS) || argType.equals(TYPE_ROTATION_AXIS))
				input = new RotationAxisInput(
					argName,
					arg!=null ?
						(Integer) arg : -1,
					manager
				);
			
			else if(argName.equals(TYPE_ROI_MASK) || argType.equals(TYPE_ROI_MASK))
				input = new RoiMaskInput(
					argName,
					arg!=null ?
						Long.parseLong(arg.toString()) : 0L,
					manager
				);
			
			else if(argName.equals(TYPE_KERNEL_SIZE) || argType.equals(TYPE_KERNEL_SIZE))
				input = new KernelSizeInput(
					argName,
					arg!=null ?
						(Integer) arg : 3
				);
			
			else if(argName.equals(TYPE_RGB) || argType.equals(TYPE_RGB))
				input = new ColorInput(
					argName,
					arg!=null ?
						(Integer) arg : 0
				);
			
			else if(argName.equals(TYPE_SURFACE) || argType.equals(TYPE_SURFACE))
				input = new SurfaceInput(
					argName,
					manager,
					false
				);
			
			else if(argName.equals(TYPE_SURFACES) || argType.equals(TYPE_SURFACES))
				input = new SurfaceInput(
					argName,
					manager,
					true
				);
			
			else if(argName.equals(TYPE_SURFACE_SHAPE) || argType.equals(TYPE_SURFACE_SHAPE))
				input = new SurfaceShapeInput(
					argName,
					manager,
					false,
					false
				);
			
			else if(argName.equals(TYPE_SURFACE_SHAPE_TO) || argType.equals(TYPE_SURFACE_SHAPE_TO))
				input = new SurfaceShapeInput(
					argName,
					manager,
					true,
					true
				);
			
			else if(argName.equals(TYPE_SURFACE_SHAPE_FROM) || argType.equals(TYPE_SURFACE_SHAPE_FROM))
				input = new SurfaceShapeInput(
					argName,
					manager,
					false,
					false
				);
			
			else if(argName.equals(TYPE_SURFACE_SHAPE_POINT_FROM) || argType.equals(TYPE_SURFACE_SHAPE_POINT_FROM))
				input = new SurfaceShapeInput(
					argName,
					manager,
					false,
					true
				);
			
			else if(argName.equals(TYPE_SURFACE_SHAPE_POINT_TO) || argType.equals(TYPE_SURFACE_SHAPE_POINT_TO))
				input = new SurfaceShapeInput(
					argName,
					manager,
					false,
					true
				);
			
			else if(argName.equals(TYPE_RANK_TYPE) || argType.equals(TYPE_RANK_TYPE))
			{
				// Each option map ties a display label to the number the script receives, here Min
				// 1, Median 2 and Max 4. HashMap iteration order is undefined, unlike the
				// LinkedHashMap branches below, which keep insertion order.
				Map<Object,Object> map = new HashMap<Object,Object>();
				
				map.put("Min", 1);
				map.put("Median", 2);
				map.put("Max", 4);
				
				input = new OptionInput(
					argName,
					map,
					"Median"
				);
			}
			
			else if(argName.equals(TYPE_SURFACE_RENDER_TYPE) || argType.equals(TYPE_SURFACE_RENDER_TYPE))
			{
				// Render types map Triangles, Wireframe and Points to 0, 1 and 2, with Triangles
				// preselected whatever default was supplied.
				Map<Object,Object> map = new HashMap<Object,Object>();
				
				map.put("Triangles", 0);
				map.put("Wireframe", 1);
				map.put("Points", 2);
				
				input = new OptionInput(
					argName,
					map,
					"Triangles"
				);
			}
			
			else if(argName.equals(TYPE_FILTER_TYPE) || argType.equals(TYPE_FILTER_TYPE))
			{
				// Filter scopes map to 2 for Slice, 4 for Volume and 1 for Time, with Volume
				// preselected; any supplied default is ignored.
				Map<Object,Object> map = new HashMap<Object,Object>();
				
				map.put("Slice",2);
				map.put("Volume",4);
				map.put("Time",1);
				
				input = new OptionInput(
					argName,
					map,
					"Volume"
				);
			}
			
			else if(argName.equals(TYPE_VIDEO_FORMAT) || argType.equals(TYPE_VIDEO_FORMAT))
			{
				// Each video format maps to its position in AbstractCine.OPTION_FORMATS, so the
				// first format maps to 0 and the second to 1, and the first is preselected.
				Map<Object,Object> map = new LinkedHashMap<Object,Object>();
				
				int index = 0;
				for(String format : AbstractCine.OPTION_FORMATS) {
					map.put(format, index++);
				}
				
				input = new OptionInput(
					argName,
					map,
					AbstractCine.OPTION_FORMATS.get(0)
				);
			}
			
			else if(argName.equals(TYPE_VIDEO_QUALITY) || argType.equals(TYPE_VIDEO_QUALITY))
			{
				// Video qualities use the same positional mapping, with the first quality
				// preselected.
				Map<Object,Object> map = new LinkedHashMap<Object,Object>();
				
				int index = 0;
				for(String format : AbstractCine.OPTION_QUALITY) {
					map.put(format, index++);
				}
				
				input = new OptionInput(
					argName,
					map,
					AbstractCine.OPTION_QUALITY.get(0)
				);
			}
			
			else if((argName.equals(TYPE_PROJECTION_QUALITY) || argType.equals(TYPE_PROJECTION_QUALITY)))
			{
				// Projection quality uses the same positional mapping but preselects the third
				// entry, index 2, so ProjectionViewer.OPTION_QUALITY needs at least three entries
				// or get(2) throws.
				Map<Object,Object> map = new LinkedHashMap<Object,Object>();
				
				int index = 0;
				for(String format : ProjectionViewer.OPTION_QUALITY) {
					map.put(format, index++);
				}
				
				input = new OptionInput(
					argName,
					map,
					ProjectionViewer.OPTION_QUALITY.get(2)
				);
			}
			
			else if(argName.equals(TYPE_VIDEO_FPS) || argType.equals(TYPE_VIDEO_FPS))
				input = new OptionInput(
					argName,
					AbstractCine.FPS,
					AbstractCine.FPS.get(0)
				);
			
			else if(argName.equals(TYPE_HEADER_FORMAT) || argType.equals(TYPE_HEADER_FORMAT))
				input = new OptionInput(
					argName,
					Header.getWritableHeaderFormatNames(),
					"NIFTI"
				);
			
			else if(argName.equals(TYPE_SURFACE_EXPORT_FORMAT) || argType.equals(TYPE_SURFACE_EXPORT_FORMAT))
			{
				// The choices are the reader's loaded-format keys without ".surf", and null is
				// passed as the selection when no default is given.
				Set<String> set = SurfaceReader.getLoadedFormats().keySet();
				set.remove(".surf");
				List<String> list = new ArrayList<String>(set);
				input = new OptionInput(
					argName,
					list,
					arg!=null ?
						(String) arg : null
				);
			}
			
			else if(argName.equals(TYPE_COLOR_TABLE) || argType.equals(TYPE_COLOR_TABLE))
			{
				// The first lookup-table name is preselected, so getAllLUTNames must return at
				// least one name or list.get(0) throws.
				List<String> list = Arrays.asList(LookupTableManager.getAllLUTNames());
				input = new OptionInput(
					argName,
					list,
					list.get(0)
				);
			}
			
			else if(argName.equals(TYPE_STAT_TYPE) || argType.equals(TYPE_STAT_TYPE))
			{
				// Statistic codes run from 0 for Sum to 4 for SD, with Mean as the fallback
				// selection.
				Map<Object,Object> map = new HashMap<Object,Object>();
				
				map.put("Sum", 0);
				map.put("Mean", 1);
				map.put("Max", 2);
				map.put("Min", 3);
				map.put("SD", 4);
				
				String argStr = "Mean";
				
				// A reverse lookup turns a numeric default into its label. A default of 4 matches
				// the SD entry, so "SD" is preselected. A value that matches no entry, or an equal
				// number of another boxed type such as 4L, leaves "Mean".
				if(arg!=null) {
					for(Map.Entry<Object, Object> entry : map.entrySet()) {
						if(arg.equals(entry.getValue()))
							argStr = (String) entry.getKey();
					}
				}
				
				input = new OptionInput(
					argName,
					map,
					argStr
				);
			}
			
			else if(argName.equals(TYPE_DATA_TYPE) || argType.equals(TYPE_DATA_TYPE))
			{
				// Data type codes are 2 for signed, 3 for unsigned and 4 for float, with signed
				// integer as the fallback selection.
				Map<Object,Object> map = new HashMap<Object,Object>();
				
				map.put("Integer (Signed)", 2);
				map.put("Integer (Unsigned)", 3);
				map.put("Float", 4);
				
				String argStr = "Integer (Signed)";
				
				// Same reverse lookup as for statistics: a default of 3 selects "Integer
				// (Unsigned)", and anything unmatched keeps "Integer (Signed)".
				if(arg!=null) {
					for(Map.Entry<Object, Object> entry : map.entrySet()) {
						if(arg.equals(entry.getValue()))
							argStr = (String) entry.getKey();
					}
				}
				
				input = new OptionInput(
					argName,
					map,
					argStr
				);
			}
			
			else if(argName.equals(TYPE_INTERPOLATION) || argType.equals(TYPE_INTERPOLATION))
			{
				// Interpolation maps Nearest Neighbor, Trilinear and Sinc to 0, 1 and 2, always
				// preselecting Trilinear.
				Map<Object,Object> map = new HashMap<Object,Object>();
				
				map.put("Nearest Neighbor", 0);
				map.put("Trilinear", 1);
				map.put("Sinc", 2);
				
				input = new OptionInput(
					argName,
					map,
					"Trilinear"
				);
			}
			
			else if(argName.equals(TYPE_NUM_BYTES) || argType.equals(TYPE_NUM_BYTES))
				input = new OptionInput(
					argName,
					new ArrayList<Integer>(Arrays.asList(1,2,4)),
					arg!=null ?
						arg : 2
				);
			
			else if(argName.equals(TYPE_SAVE_LOCATION) || argType.equals(TYPE_SAVE_LOCATION))
				input = new SaveLocationInput(
					argName,
					arg!=null ?
						arg.toString() : null,
					manager
				);
			
			else if(argName.equals(TYPE_ORIENTATION) || argType.equals(TYPE_ORIENTATION))
				input = new OrientationInput(
					argName,
					arg!=null ?
						arg.toString() : "XYZ+--"
				);
			
			else if(argName.equals(TYPE_VOLUME) || argType.equals(TYPE_VOLUME))
				input = new VolumeInput(
					argName,
					manager,
					false,
					false
				);
			
			else if(argName.equals(TYPE_OVERLAY) || argType.equals(TYPE_OVERLAY))
				input = new VolumeInput(
					argName,
					manager,
					false,
					true
				);
			
			else if(argName.equals(TYPE_OVERLAYS) || argType.equals(TYPE_OVERLAYS))
				input = new VolumeInput(
					argName,
					manager,
					true,
					true
				);
			
			else if(argName.equals(TYPE_OPEN_CONTEXTS) || argType.equals(TYPE_OPEN_CONTEXTS))
				input = new OpenVolumeManagerInput(
					argName,
					Mango.getInstance(),
					manager
				);
			
			else if(argName.equals(TYPE_OPEN_LOCATION) || argType.equals(TYPE_OPEN_LOCATION))
				input = new OpenLocationInput(
					argName,
					arg!=null ?
						arg.toString() : null,
					manager
				);
			
			else if(argName.equals(TYPE_START_SERIES) || argType.equals(TYPE_START_SERIES))
				input = new SeriesIndexInput(
					argName,
					arg!=null ?
						(Integer) arg : 0,
					manager
				);
			
			else if(argName.equals(TYPE_START_SERIES_INDEX) || argType.equals(TYPE_START_SERIES_INDEX))
				input = new SeriesIndexInput(
					argName,
					arg!=null ?
						(Integer) arg : 0,
					manager
				);
			
			else if(argName.equals(TYPE_END_SERIES_INDEX) || argType.equals(TYPE_END_SERIES_INDEX))
				input = new SeriesIndexInput(
					argName,
					arg!=null ?
						(Integer) arg : manager.getBaseVolume().getSeriesLength()-1,
					manager
				);
			
			else if(argName.equals(TYPE_SERIES_GROUP_SIZE) || argType.equals(TYPE_SERIES_GROUP_SIZE))
				input = new SeriesIndexInput(
					argName,
					arg!=null ?
						(Integer) arg-1 : manager.getBaseVolume().getSeriesLength()-1,
					manager
				);
			
			else if(argName.equals(TYPE_THRESHOLD) || argType.equals(TYPE_THRESHOLD))
				input = new FloatInput(
					"Threshold",
					Double.valueOf((arg!=null ?
						arg : Double.valueOf(((SliceViewer)manager).getCurrentScreenVolume().getScreenMin())).toString())
				);
			
			else if(argName.equals(TYPE_THRESHOLD_MIN) || argType.equals(TYPE_THRESHOLD_MIN))
				input = new FloatInput(
					"Min",
					Double.valueOf((arg!=null ?
						arg : Double.valueOf(((SliceViewer)manager).getCurrentScreenVolume().getScreenMin())).toString())
				);
			
			else if(argName.equals(TYPE_THRESHOLD_MAX) || argType.equals(TYPE_THRESHOLD_MAX))
				input = new FloatInput(
					"Max",
					Double.valueOf((arg!=null ?
						arg : Double.valueOf(((SliceViewer)manager).getCurrentScreenVolume().getScreenMax())).toString())
				);
			
			else if(argName.equals(TYPE_ROI_OUTPUT) || argType.equals(TYPE_ROI_OUTPUT))
				input = new RoiIndexInput(
					argName,
					arg!=null ?
						(Integer) arg : -1,
					manager,
					false
				);
			
			else if(argName.equals(TYPE_ROI_COLOR) || argType.equals(TYPE_ROI_COLOR))
				input = new RoiIndexInput(
					argName,
					arg!=null ?
						(Integer) arg : -1,
					manager,
					true
				);
			
			else if(argName.equals(TYPE_COORDINATE) || argType.equals(TYPE_COORDINATE))
				input = new CoordinateInput(
					argName,
					arg!=null ?
						(Coordinate) arg : null,
					manager
				);
			
			else if(argType.equals(TYPE_BOOLEAN))
				input = new BooleanInput(
					argName,
					arg!=null ?
						(Boolean) arg : false
				);
			
			else if(argType.equals(TYPE_FLOAT) || argType.equals(TYPE_DOUBLE))
				input = new FloatInput(
					argName,
					arg!=null ?
						(Double) arg : 0.0
				);
			
			else if(argType.equals(TYPE_SHORT) || argType.equals(TYPE_INTEGER) || argType.equals(TYPE_LONG))
				input = new IntegerInput(
					argName,
					arg!=null ?
						(Integer) arg : 0
				);
			
			else if(argName.equals(TYPE_TEXT) || argName.equals(TYPE_EXPRESSION) )
				input = new TextInput(
					argName,
					arg!=null ?
						(String) arg : ""
				);
			
			else if(argType.equals(TYPE_STRING))
				input = new StringInput(
					argName,
					arg!=null ?
						(String) arg : ""
				);
			
			else if(arg!=null && arg instanceof List<?>) {
				// Reached only when no name or type matched. A default that is a list becomes a
				// choice among its own elements, with the first element preselected.
				@SuppressWarnings("unchecked")
				List<Object> list = (List<Object>) arg;
				// An empty list creates nothing here, so the fallback below shows it through
				// ObjectInput.
				if(list.size()>0)
					input = new OptionInput(
						argName,
						list,
						list.get(0)
					);
			}

			// Fall back to displaying the default value as-is
			if(input==null)
				input = new ObjectInput(
					argName,
					arg!=null ?
						arg : ""
				);

			// In headless mode, collect the result immediately
			if(headless) {
				// The value is read right after construction, so no user edit can happen in
				// between, and results line up index for index with names.
				results.add(input.getResult());
			}

			// input cannot be null here because of the ObjectInput fallback, so inputs ends with
			// exactly one entry per name.
			inputs.add(input);
		}

		// In non-headless mode, build the GUI
		if(!headless)
			createGUI();
	}

	/**
	 * Prints out the descriptive camel case of the title
	 */
	private void createCLI() {
		// Converts the camel-case title to readable words and writes it to standard output as the
		// header of a headless run.
		System.out.println(StringUtilities.makeHumanReadableDescriptionFromCamelCase(title));
	}

	/**
	 * Adds all the individual inputs to a panel.
	 */
	private void createGUI() {
		// A vertical BoxLayout stacks the inputs top to bottom in argument order.
		this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		for(AbstractInput input : inputs) {
			this.add(input);
		}
	}

	/**
	 * Returns headless results.
	 * @return the results collected while creating the inputs
	 */
	public Iterable<Object> getResultHeadless() {
		// Returns the values captured during createInputs; this is null unless createInputs ran in
		// headless mode.
		return results;
	}

	/**
	 * Returns non-headless results.
	 * @return the current result of each input
	 */
	public Iterable<Object> getResult() {
		// Reads each input's value at call time, so the list reflects user edits and keeps
		// argument order; before createInputs it is empty.
		List<Object> objs = new ArrayList<Object>();
		
		for(AbstractInput input : inputs) {
			objs.add(input.getResult());
		}
		
		return objs;
	}

}
