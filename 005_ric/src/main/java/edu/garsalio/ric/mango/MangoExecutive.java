/*
 * The services a viewer component expects from the application's host: LUT management, platform
 * and applet checks, file choosers, dialogs, smart-tool and slice-range settings, viewer
 * registration and layout, view-state flags, cookies and a key/value settings store. The license
 * frame, for example, asks isApplet and getToolBox to choose its centring anchor. In applet mode
 * it also casts the implementation itself to a Component, so an applet implementation must be one.
 */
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

public interface MangoExecutive
{
	/**
	 * Returns a manager for the named LUT, optionally inverted, of the same LookupTableManager
	 * type that backs each overlay's lutOp filtering.
	 */
	public LookupTableManager createLUTManager(String lutName, boolean isInverted);
	public void updateViewers();
	public JFrame getCurrentViewerFrame();
	public String[] getAllLUTNames();
	
	public String getFontType();
	public Color getPanelOutsideColor();
	public Color getPanelInsideColor();
	public Rectangle getScreenBounds(Window aWindow);
	public File makeSaveFileChooser(String type, String extension);
	public File makeOpenFileChooser(String[] extensions, String description, String title);
	public String getLoadFileDirectory();

	public LinkedList<String> getCalculatorHistory();

	public boolean isMac();
	public boolean isWindows();
	public boolean isUnix();
	/**
	 * When true, callers such as the license frame treat the implementing object itself as an
	 * on-screen Component.
	 */
	public boolean isApplet();
	public boolean isPlugin2();
	public boolean isNearestNeighbor();
	public double getSmartToolsRangeMin();
	public double getSmartToolsRangeMax();
	public void setToolSliceRange(int above, int below);
	public boolean isCurrentViewer(MangoViewer mangoViewer);
	public boolean isCurrentActiveViewer(MangoViewer mangoViewer);
	public boolean isUsingSmartTools();
	public void setUseSmartROITools(boolean bool);
	public boolean isUsingSmartToolsToggle();
	public int getToolSliceRangeAbove();
	public int getToolSliceRangeBelow();
	public void updateSurfaces();
	public ROIClipboard getEditClipboard();
	public double getMagicWandRange();
	public void clearActivePolylines();

	/**
	 * Used as the dialog centring anchor when not running as an applet.
	 */
	public MangoToolBox getToolBox();
	public void showErrorDialog(String title, String message);
	public void showWarningDialog(String title, String message);
	public void showOutOfMemoryMessage();
	public ResultsManager getResultsManager();
	public File getTemporaryDirectory();
	public String getVersion();
	public String getVersionDescriptor();
	public boolean getViewStateAllPlanes();
	public boolean getViewStateMainPlane();
	public boolean getViewStateCrosshairs();
	public boolean isRadiologicalMode();
	public Point getLocationOnScreen();
	public void openURL(String urlString);
	public MangoSliceViewer getSliceViewer();
	public void doCapture(boolean bool, Capturable capture);

	public Rectangle[] getAllViewerAndToolboxArea();
	/**
	 * Returns a boolean, so callers can tell whether the viewer was actually added.
	 */
	public boolean addMangoViewerToList(MangoViewer mangoViewer);
	public Point getNextViewerLocation();
	public Dimension getNextViewerSize();
	public void addToRecentFilesList(URI aURIQuery);
	public void updateAllFunctionHotKeys();
	public String[] getAllFunctionKeyActions();
	public void removeViewer(MangoViewer mangoViewer);
	public boolean isExiting();
	public void closeNextViewer();
	public void setViewStateAllPlanes(boolean bool);
	public void setViewStateMainPlane(boolean bool);
	public void setViewStateCrosshairs(boolean bool);
	public void prepLibraries();
	/**
	 * Name, value and expiry are all passed as strings; getCookie reads a value back by name.
	 */
	public void setCookie(String name, String value, String expires);
	public String getCookie(String name);
	public void coordinateTypeSelectionChanged(boolean isScannerSelected);

	/**
	 * storeSetting and readSetting form a key/value pair over Object, so callers must cast what
	 * readSetting returns back to the type they stored.
	 */
	public void storeSetting(String key, Object o);
	public Object readSetting(String key);
	public void setViewStateOrientationSurface(boolean bool);
	public boolean getViewStateOrientationSurface();
}
