package edu.garsalio.ric.mango;

import edu.garsalio.ric.roi.ROIClipboard;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.io.File;
import java.net.URI;
import java.util.LinkedList;

import javax.swing.JFrame;

/*
* Interface which connects and gives interaction access to various components of Mango.
*/
public interface MangoExecutive {
	
	/**
	* Creates a LUT manager.
	*/
	public abstract LookupTableManager createLUTManager(String knotSet, boolean useGradient);
	
	/**
	* All viewers currently open in Mango are updated.
	*/
	public abstract void updateViewers();
	
	/** 
	* @return frame current viewer (sorted by depth)
	*/
	public abstract JFrame getCurrentViewerFrame();
	
	/**
	* @return a String array of all the LUT names   
	*/
	public abstract String[] getAllLUTNames();
	
	/**
	* @return type of font
	*/
	public abstract String getFontType();
	
	/**
	* @return color for area outside of the panel of a ROI gizmo
	*/
	public abstract Color getPanelOutsideColor();
	
	/**
	* @return color for area inside of the panel of a ROI gizmo
	*/
	public abstract Color getPanelInsideColor();
	
	/**
	* @return bounds of the graphics device configuration which contains the window
	*/
	public Rectangle getScreenBounds(Window window);
	
	/** 
	* Make a File Save Dialog and return the file chosen.
	* 
	* @param title title of the dialog
	* @param fileName name of the file
	* 
	* @return File of user chosen file
	*/
	public File makeSaveFileChooser(String title, String fileName);
	
	/** 
	* Make a File Open Dialog and return the file chosen.
	* 
	* @param extension accepted file extensions
	* @param fileDescription description of the accepted files
	* @param title title of the dialog
	* 
	* @return File of user chosen file
	*/
	public File makeOpenFileChooser(String[] extension, String fileDescription, String title);
	
	/**
	* @return load file directory
	*/
	public String getLoadFileDirectory();
	
	/**
	* @return history of the calculator (text of pressed buttons) 
	*/
	public LinkedList<String> getCalculatorHistory();
	
	/**
	* @return true if this is mac, false if not
	*/
	public boolean isMac();
	
	/**
	* @return true if this is windows, false if not
	*/
	public boolean isWindows();
	
	/**
	* @return true if this is unix, false if not
	*/
	public boolean isUnix();
	
	/**
	* @return true if is applet
	*/
	public boolean isApplet();
	
	/**
	* @return true if parameter for OpenGL to use Nearest Neighbor Interpolation is set
	*/
	public boolean isNearestNeighbor();
	
	/**
	* @return the range min of smart ROI tools as a value between 0.0 and 1.0 
	*/
	public double getSmartToolsRangeMin();
	
	/**
	* @return the range max of smart ROI tools as a value between 0.0 and 1.0
	*/
	public double getSmartToolsRangeMax();
	
	/**
	* Set the number of slices to search above (positive direction) and below (negative direction)
	* for smart ROI tools.
	*/
	public void setToolSliceRange(int above, int below);
	
	/**
	* @return true if passed in viewer is the current viewer
	*/
	public boolean isCurrentViewer(MangoViewer viewer);
	
	/**
	* @return true if passed in viewer is the current active viewer
	*/
	public boolean isCurrentActiveViewer(MangoViewer viewer);
	
	/**
	* @return true if using smart tools for ROI operations
	*/
	public boolean isUsingSmartTools();
	
	/**
	* Sets whether or not using smart ROI tools
	*/
	public void setUseSmartROITools(boolean useSmartTools);
	
	/**
	* @return true if using smart tools for a toggle button
	*/
	public boolean isUsingSmartToolsToggle();
	
	/**
	* Returns the number of slices to search above (positive direction) for smart tools.
	*/
	public int getToolSliceRangeAbove();
	
	/**
	* Returns the number of slices to search below (negative direction) for smart tools.
	*/
	public int getToolSliceRangeBelow();
	
	/**
	* Updates the surface renderers.
	*/
	public void updateSurfaces();
	
	/**
	* @return clipboard edit region for ROIs
	*/
	public ROIClipboard getEditClipboard();
	
	/**
	* @return range value for magic wand tool
	*/
	public double getMagicWandRange();
	
	/**
	* Clears viewers' active polylines.
	*/
	public void clearActivePolylines();
	
	/**
	* @return the tool box
	*/
	public MangoToolBox getToolBox();
	
	/**
	* Show an error dialog.
	*/
	public void showErrorDialog(String title, String message);
	
	/**
	* Show a warning dialog.
	*/
	public void showWarningDialog(String title, String message);
	
	/**
	* Show an out of memory error dialog.
	*/
	public void showOutOfMemoryMessage();
	
	/**
	* @return the results manager
	*/
	public ResultsManager getResultsManager();
	
	/**
	* @return the location of the temporary directory
	*/
	public File getTemporaryDirectory();
	
	/**
	* @return Mango's current version number
	*/
	public String getVersion();
	
	/**
	* @return Mango's version descriptor
	*/
	public String getVersionDescriptor();
	
	/**
	* @return view state of showing all planes
	*/
	public boolean getViewStateAllPlanes();
	
	/**
	* @return view state of showing cut planes
	*/
	public boolean getViewStateCutPlanes();
	
	/**
	* @return view state of showing main planes
	*/
	public boolean getViewStateMainPlane();
	
	/**
	* @return view state of showing cross hairs
	*/
	public boolean getViewStateCrosshairs();
	
	/**
	* @return whether or not Mango is in Radiological Mode (left/right flipped)
	*/
	public boolean isRadiologicalMode();
	
	/**
	* @return location of the executive in the host environment
	*/
	public Point getLocationOnScreen();
	
	/**
	* Opens a URL in the default web browser.
	*/
	public void openURL(String url);
	
	/**
	* @return Mango's SliceViewer 
	*/
	public MangoSliceViewer getSliceViewer();
	
	/**
	* Captures image data.
	*/
	public void doCapture(boolean withBorder, Capturable capturable);
	
	/**
	* @return the areas of all viewers and the toolbox.
	*/
	public Rectangle[] getAllViewerAndToolboxArea();
	
	/**
	* Adds a viewer to the viewer list.
	* @param viewer viewer to be added
	* @return whether viewer was successfully added
	*/
	public boolean addMangoViewerToList(MangoViewer viewer);
	
	/**
	* @return location where the next MangoViewer should be placed on the screen 
	*/
	public Point getNextViewerLocation();
	
	/**
	* @return size where the next MangoViewer should be
	*/
	public Dimension getNextViewerSize();
	
	/**
	* Add file name to recent files list.
	*/
	public void addToRecentFilesList(URI uri);
	
	/**
	* Update all the F-key menu items.
	*/
	public void updateAllFunctionHotKeys();
	
	/**
	* @return all the F-key menu items.
	*/
	public String[] getAllFunctionKeyActions();
	
	/**
	* Removes a viewer.
	*/
	public void removeViewer(MangoViewer viewer);
	
	/**
	* @return true if Mango is being exited
	*/
	public boolean isExiting();
	
	/**
	* Close the next viewer.
	*/
	public void closeNextViewer();
	
	/**
	* Sets view state of all planes.
	*/
	public void setViewStateAllPlanes(boolean status);
	
	/**
	* Sets view state of cut planes.
	*/
	public void setViewStateCutPlanes(boolean status);
	
	/**
	* Sets view state of main planes.
	*/
	public void setViewStateMainPlane(boolean status);
	
	/**
	* Sets view state of crosshairs.
	*/
	public void setViewStateCrosshairs(boolean status);
	
	/**
	* Sets whether DirectX is being used.
	*/
	public void setUsingDirectX(boolean status);
	
	/**
	* @return true if surface render libraries are loaded
	*/
	public boolean surfaceRenderLibrariesLoaded();
	
	/**
	* Prepare library parameters.
	*/
	public void prepLibraries();
	
	/**
	* Set a named cookie value.
	*/
	public void setCookie(String name, String value, String URL);
	
	/**
	* Get a named cookie value.
	*/
	public String getCookie(String name);
	
	/**
	* Notifies that the coordinate type selection has changed.
	*/
	public void coordinateTypeSelectionChanged(boolean status);
	
	/**
	* Stores a persistent setting.
	*/
	public void storeSetting(String name, Object value);
	
	/**
	* Reads a persistent setting.
	*/
	public Object readSetting(String name);
}
