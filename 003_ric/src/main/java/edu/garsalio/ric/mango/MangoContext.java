/*
 * Declares what a plugin can ask of the running application through the context handed to
 * ConsolePlugin.doOperation and ScriptablePlugin.doOperation: choosing and listing volume
 * managers, creating them from a location, a URL or raw ByteBuffers, refreshing viewers, and
 * setting world, multislice, radiological, tool and atlas state. It holds every tool code and
 * member of the deprecated edu.garsalio.ric.cli.MangoContext and adds getters for world,
 * multislice, radiological, tool and atlas state, analysis lists, a buffer-based factory and exit.
 * Most methods with parameters carry a runtime ParameterNameAnnotation whose names follow the
 * parameter order.
 */
package edu.garsalio.ric.mango;

import edu.garsalio.ric.cli.ParameterNameAnnotation;
import edu.garsalio.ric.mango.components.MangoColorSelectedListener;
import edu.garsalio.ric.mango.viewerslice.VolumeManager;
import edu.garsalio.ric.volume.Analysis;
import edu.garsalio.ric.volume.AnalysisPoint;
import edu.garsalio.ric.volume.ImageDimensions;
import edu.garsalio.ric.volume.ImageType;
import edu.garsalio.ric.volume.ImageVolume;
import edu.garsalio.ric.volume.InvalidHeaderException;
import edu.garsalio.ric.volume.VoxelDimensions;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

import javax.swing.JButton;

/**
 * This interface allows plugins to do operations on the Mango context, such as
 * refreshing the viewer when the pixel data changes.
 * 
 */
public interface MangoContext {
	
	/**
	 * Tool codes 0 to 16 meant for setTool and getTool; the deprecated cli interface repeats the
	 * same values.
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

	@ParameterNameAnnotation(names = "manager")
	public List<VolumeManager> getOtherVolumeManagers(VolumeManager manager);
	
	/**
	 * Unlike its neighbours this method has no ParameterNameAnnotation, so reflective callers get
	 * no annotated name for vm.
	 */
	public List<VolumeManager> getAllVolumeManagersFrom(VolumeManager vm);

	/**
	 * The location and URL factories declare InvalidHeaderException and IOException, which a
	 * caller must handle before it gets a manager.
	 */
	@ParameterNameAnnotation(names = "openLocation")
	public VolumeManager makeNewVolumeManager(String openLocation) throws InvalidHeaderException, IOException;
	
	@ParameterNameAnnotation(names = "url")
	public VolumeManager makeNewVolumeManagerURL(String url) throws InvalidHeaderException, IOException;
	
	/**
	 * The annotation exposes the first two parameters as imageDims and voxelDims rather than their
	 * Java names, so reflective callers see the short forms; this overload declares no checked
	 * exceptions, unlike the location and URL variants.
	 */
	@ParameterNameAnnotation(names = {"imageDims", "voxelDims", "imageType", "buffers", "readOnly", "name"})
	public VolumeManager makeNewVolumeManager(final ImageDimensions imageDimensions, 
			final VoxelDimensions voxelDimensions, ImageType imageType, 
			ByteBuffer buffers[], final boolean readOnly, String name);

	/**
	 * Returns a bare ImageVolume with no arguments, whereas the buffer-based factory wraps its
	 * volume in a VolumeManager.
	 */
	public ImageVolume makeNewVolume();

	public void updateViewers();

	public void capture();

	@ParameterNameAnnotation(names = "world")
	public void setWorldMode(boolean world);
	
	@ParameterNameAnnotation(names = "code")
	public void setTool(int code);
	
	/**
	 * The four names map by position to useRange, min, max and onlyWhenShiftKeyPressed; changing
	 * the parameter order without the name order would mislabel them.
	 */
	@ParameterNameAnnotation(names = {"useRange", "min", "max", "onlyWhenShiftKeyPressed"})
	public void setToolRange(boolean useRange, double min, double max, boolean onlyWhenShiftKeyPressed);
	
	@ParameterNameAnnotation(names = "size")
	public void setToolRelativeRange(double size);
	
	@ParameterNameAnnotation(names = "multislice")
	public void setMultisliceMode(boolean multislice);
	
	@ParameterNameAnnotation(names = "name")
	public void setAtlas(String name);
	
	/**
	 * setAtlas selects by name string, while this getter returns an Atlas object.
	 */
	public Atlas getCurrentAtlas();

	public File getLibDir();

	/**
	 * Retrieves the version number of the application.
	 */
	public String getVersion();

	/**
	 * Retrieves the build number of the application.
	 */
	public String getBuildNumber();
	
	public boolean isMultisliceMode();

	public boolean isWorldMode();

	public List<Analysis> getAllAnalyses();

	public List<AnalysisPoint> getAllAnalysisPoints();
	
	/**
	 * Reads an int in the same code space as the TOOL_MODE constants used by setTool.
	 */
	public int getTool();
	
	@ParameterNameAnnotation(names = "scriptName")
	public void runScript(String scriptName);
	
	@ParameterNameAnnotation(names = {"manager", "listener", "showUsedOnly"})
	public JButton createColorPickerButton(VolumeManager manager, MangoColorSelectedListener listener, boolean showUsedOnly);
	
	public ProgressMeter makeProgressMeter();

	public boolean isRadiologicalMode();

	/**
	 * Has no ParameterNameAnnotation, so its single parameter keeps no annotated name.
	 */
	public void setRadiologicalMode(boolean radiologicalModeSelected);
	
	/**
	 * Takes no arguments and returns nothing, so a calling plugin receives no result to check
	 * afterwards.
	 */
	public void exit();
}
