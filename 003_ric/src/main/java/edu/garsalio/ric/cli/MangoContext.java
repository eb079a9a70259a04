/*
 * Declares what a deprecated plugin, through PluginCLI.doOperationCLI, can ask of the running
 * application: reading and choosing the current volume manager, listing managers, opening new ones
 * from a location or URL, refreshing viewers, capturing, switching world, multislice, tool and
 * atlas settings, running scripts and building a colour picker button. Every method that takes
 * parameters carries a runtime-retained ParameterNameAnnotation whose names follow the parameter
 * order, so reflective callers can show readable names. Unlike
 * edu.garsalio.ric.mango.MangoContext, it has setters for world, multislice, tool and atlas state
 * but no matching getters.
 */
package edu.garsalio.ric.cli;

import edu.garsalio.ric.mango.ProgressMeter;
import edu.garsalio.ric.mango.components.MangoColorSelectedListener;
import edu.garsalio.ric.mango.viewerslice.VolumeManager;
import edu.garsalio.ric.volume.ImageVolume;
import edu.garsalio.ric.volume.InvalidHeaderException;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.JButton;

/**
 * This interface allows plugins to do operations on the Mango context, such as
 * refreshing the viewer when the pixel data changes.
 * 
 */
@Deprecated
public interface MangoContext {
	
	/**
	 * Tool codes 0 to 16. The same names and values appear in edu.garsalio.ric.mango.MangoContext,
	 * so keep the two lists in step.
	 */
	int TOOL_MODE_NAV = 0;
	int TOOL_MODE_PAINT_ELLIPSE_EDIT = 1;
	int TOOL_MODE_PAINT_ELLIPSE_ERASE = 2;
	int TOOL_MODE_PAINT_ELLIPSE_PAINT = 3;
	int TOOL_MODE_PAINT_RECT_EDIT = 4;
	int TOOL_MODE_PAINT_RECT_ERASE = 5;
	int TOOL_MODE_PAINT_RECT_PAINT = 6;
	int TOOL_MODE_DRAW_RECT = 7;
	int TOOL_MODE_DRAW_ELLIPSE = 8;
	int TOOL_MODE_TRACE_REGION = 9;
	int TOOL_MODE_TRACE_LINE = 10;
	int TOOL_MODE_ADD_POINT = 11;
	int TOOL_MODE_ADD_REGION = 12;
	int TOOL_MODE_WAND_PRESERVE = 13;
	int TOOL_MODE_WAND_REMOVE = 14;
	int TOOL_MODE_WAND_DILATE_ERODE = 15;
	int TOOL_MODE_WAND_COPY = 16;

	public VolumeManager getCurrentVolumeManager();

	@ParameterNameAnnotation(names = "manager")
	public void setCurrentVolumeManager(VolumeManager manager);

	public int getCurrentVolumeManagerIndex();

	@ParameterNameAnnotation(names = "index")
	public void setCurrentVolumeManagerIndex(int index);

	public List<VolumeManager> getAllVolumeManagers();

	/**
	 * The manager argument is the one this call is given to compare against; getAllVolumeManagers
	 * takes no argument.
	 */
	@ParameterNameAnnotation(names = "manager")
	public List<VolumeManager> getOtherVolumeManagers(VolumeManager manager);

	/**
	 * Both location-based factories declare InvalidHeaderException and IOException, so a caller
	 * must handle a bad header or a failed read before it gets a manager.
	 */
	@ParameterNameAnnotation(names = "openLocation")
	public VolumeManager makeNewVolumeManager(String openLocation) throws InvalidHeaderException, IOException;
	
	@ParameterNameAnnotation(names = "url")
	public VolumeManager makeNewVolumeManagerURL(String url) throws InvalidHeaderException, IOException;

	public ImageVolume makeNewVolume();

	public void updateViewers();

	public void capture();

	@ParameterNameAnnotation(names = "world")
	public void setWorldMode(boolean world);
	
	/**
	 * code is meant to be one of the TOOL_MODE constants, 0 to 16; an interface has no body, so
	 * any range check lives in the implementation.
	 */
	@ParameterNameAnnotation(names = "code")
	public void setTool(int code);
	
	/**
	 * The four annotation names map by position to useRange, min, max and onlyWhenShiftKeyPressed;
	 * reordering the parameters without reordering the names would mislabel them for reflective
	 * callers.
	 */
	@ParameterNameAnnotation(names = {"useRange", "min", "max", "onlyWhenShiftKeyPressed"})
	public void setToolRange(boolean useRange, double min, double max, boolean onlyWhenShiftKeyPressed);
	
	@ParameterNameAnnotation(names = "size")
	public void setToolRelativeRange(double size);
	
	@ParameterNameAnnotation(names = "multislice")
	public void setMultisliceMode(boolean multislice);
	
	@ParameterNameAnnotation(names = "name")
	public void setAtlas(String name);

	public File getLibDir();

	/**
	 * Retrieves the version number of the application.
	 */
	public String getVersion();

	/**
	 * Retrieves the build number of the application.
	 */
	public String getBuildNumber();
	
	@ParameterNameAnnotation(names = "scriptName")
	public void runScript(String scriptName);
	
	/**
	 * The three annotated names line up with manager, listener and showUsedOnly in that order.
	 */
	@ParameterNameAnnotation(names = {"manager", "listener", "showUsedOnly"})
	public JButton createColorPickerButton(VolumeManager manager, MangoColorSelectedListener listener, boolean showUsedOnly);
	
	public ProgressMeter makeProgressMeter();
}
