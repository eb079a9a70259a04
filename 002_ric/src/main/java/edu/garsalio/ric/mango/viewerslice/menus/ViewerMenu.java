/*
 * Builds and maintains the menu bar of one slice viewer window: File, Edit, View, Analysis, ROI,
 * Image, Plugins (with Scripts nested inside it) and Window. In applet mode a Help menu is added
 * and there is no status flag; otherwise the flag is added and there is no Help menu. The
 * constructor creates each item bound to a ViewerMenuAction carrying its label, runs updateMenu
 * once, then indexes every JMenuItem field by component name and by display text. The class
 * listens to its own menus, so opening any of them except Help re-queries the viewer and
 * recomputes which items are enabled, checked or visible. The two lookup maps back getMenuItem and
 * updateAllAccelerators, which reassign function-key shortcuts by action label. clear() empties
 * the tree and drops the application and viewer references, after which updateMenu can no longer
 * run.
 */
package edu.garsalio.ric.mango.viewerslice.menus;

import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.MangoPreferences;
import edu.garsalio.ric.mango.components.menus.MangoCheckBoxMenuItem;
import edu.garsalio.ric.mango.components.menus.MangoMenu;
import edu.garsalio.ric.mango.components.menus.MangoMenuItem;
import edu.garsalio.ric.mango.components.menus.MangoMenuPlaceholderItem;
import edu.garsalio.ric.mango.platform.Platform;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.roi.mask.manager.ROIManager;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.CollectionUtilities;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import org.apache.commons.lang3.StringUtils;

/**
 * ViewerMenu: Maintains menubar of viewer
 */
public class ViewerMenu implements MenuListener {

    /**
     * Red "Dynamic ROI" label at the right end of the bar; only created outside applet mode, so it
     * stays null in an applet and updateFlags tests for that.
     */
    private JLabel dynamicROIFlag;
    private JMenu analysisMenu;
    private JMenu editFlip;
    private JMenu editMenu;
    private JMenu fileMenu;
    private JMenu filter;
    private JMenu imageOpMenu;
    private JMenu imageStats;
    private JMenu pluginsMenu;
    private JMenu scriptsMenu;
    private JMenu roiOpMenu;
    private JMenu roiStats;
    private JMenu viewMenu;
    private JMenu windowMenu;
    private JMenu newScriptMenu;
    private JMenuBar mainMenuBar;
    private JMenuItem addROI;
    private JMenuItem helpUserGuide;
    private JMenuItem navReference;
    private JMenuItem helpVersion;
    private JMenuItem helpLicense;
    private JMenuItem helpDesktop;
    private JMenuItem helpForum;
    private JMenuItem editScriptMenuItem;
    private JMenuItem analysisAllROISliceStats;
    private JMenuItem analysisAllROIVolsStats;
    private JMenuItem analysisAllSliceStats;
    private JMenuItem analysisAllVolsStats;
    private JMenuItem analysisCrosssection;
    private JMenuItem analysisHistrogram;
    private JMenuItem analysisROISliceStats;
    private JMenuItem analysisROITimeStats;
    private JMenuItem analysisROIVolStats;
    private JMenuItem analysisSliceStats;
    private JMenuItem analysisTimeStats;
    private JMenuItem analysisTimeseries;
    private JMenuItem analysisVolStats;
    private JMenuItem arithmetic;
    private JMenuItem clearROI;
    private JMenuItem closeROI;
    private JMenuItem clusterAnalysis;
    private JMenuItem clusterROIAnalysis;
    private JMenuItem convexHullROI;
    private JMenuItem dilateROI;
    private JMenuItem editCopy;
    private JMenuItem editCut;
    private JMenuItem editDeselectAll;
    private JMenuItem editFlipAP;
    private JMenuItem editFlipLR;
    private JMenuItem editFlipSI;
    private JMenuItem editMaxMin;
    private JMenuItem editNotes;
    private JMenuItem editOrigin;
    private JMenuItem editPaste;
    private JMenuItem editPixel;
    private JMenuItem editSelectAll;
    private JMenuItem editSeriesLabels;
    private JMenuItem editTimeseriesRange;
    private JMenuItem erodeROI;
    private JMenuItem fileAddOverlay;
    private JMenuItem fileClose;
    private JMenuItem fileLoadROI;
    private JMenuItem fileOnlineOverlay;
    private JMenuItem fileOnlineROI;
    private JMenuItem fileOverlay;
    private JMenuItem fileParametric;
    private JMenuItem fileRemoveOverlay;
    private JMenuItem fileRevert;
    private JMenuItem fileSave;
    private JMenuItem fileSaveAs;
    private JMenuItem fileSaveOverlays;
    private JMenuItem getMorePlugins;
    private JMenuItem logicalManager;
    private JMenuItem mathROI;
    private JMenuItem openROI;
    private JMenuItem propogateROI;
    private JMenuItem rankFilter;
    private JMenuItem redoROI;
    private JMenuItem reflectROI;
    private JMenuItem roiCounts;
    private JMenuItem saveROI;
    private JMenuItem shapesROI;
    private JMenuItem showFile;
    private JMenuItem shrinkWrapROI;
    private JMenuItem timeseriesMake;
    private JMenuItem transformTools;
    private JMenuItem undoROI;
    private JMenuItem utilityInfo;
    private JMenuItem viewLabels;
    private JMenuItem viewLowerCrosshairs;
    private JMenuItem viewMainCrosshairs;
    private JMenuItem viewMainSliceAxial;
    private JMenuItem viewMainSliceCoronal;
    private JMenuItem viewMainSliceSagittal;
    private JMenuItem viewOrientation;
    private JMenuItem viewOrtho;
    private JMenuItem viewOverlaysAll;
    private JMenuItem viewOverlaysCurrent;
    private JMenuItem viewProjection;
    private JMenuItem viewROIEdge;
    private JMenuItem viewROILinesAngles;
    private JMenuItem viewROILinesMeasure;
    private JMenuItem viewROIMask;
    private JMenuItem viewROIStats;
    private JMenuItem viewSingle;
    private JMenuItem viewSurface;
    private JMenuItem viewWide;
    private JMenuItem viewDicomOverlay;
    private JMenuItem viewerZoomToggle;
    private JMenuItem windowDecrement;
    private JMenuItem windowIncrement;
    private JMenuItem windowMax;
    private JMenuItem windowMin;
    private JMenuItem newScriptMenuItem;
    private JMenuItem newScriptMenuDialogsItem;
    private Mango mango;
    private SliceViewer viewer;
    /**
     * Point size used for the bar and for every menu and item, including filters, plugins and
     * scripts added after construction: 15 in an applet, 11 otherwise.
     */
    private final int fontSize;
    /**
     * Text shown by dynamicROIFlag.
     */
    public static final String FLAG_DYNAMIC_ROI = "Dynamic ROI";
    /**
     * Desktop point size; FONT_SIZE_DEFAULT_APPLET replaces it when mango.isApplet() is true.
     */
    public static final int FONT_SIZE_DEFAULT = 11;
    public static final int FONT_SIZE_DEFAULT_APPLET = 15;
    /**
     * Items keyed by component name (getName()), filled by addMenuItemToMap and searched first by
     * getMenuItem and by the accelerator methods. A later put with the same name replaces the
     * earlier item, and a null key makes TreeMap.get throw.
     */
    public final Map<String, JMenuItem> MENU_ACTION_MAP = new TreeMap<String, JMenuItem>();
    /**
     * Items keyed by display text (getText()), the fallback for getMenuItem. Several items share a
     * text, such as "Series", "Volume" or "All Slices" in both statistics submenus, so only one
     * item per text survives: whichever was put last.
     */
    public final Map<String, JMenuItem> MENU_NAME_MAP = new TreeMap<String, JMenuItem>();

    public ViewerMenu(Mango mango, SliceViewer viewer) {
        this.mango = mango;
        this.viewer = viewer;

        mainMenuBar = new JMenuBar();
        // Outlines the bar with a one-pixel line in the look and feel's menu item background
        // colour.
        mainMenuBar.setBorder(BorderFactory.createLineBorder((Color) UIManager.get("MenuItem.background")));

        // Must be set before any builder below runs, since each passes fontSize to its menus and
        // items.
        fontSize = (mango.isApplet() ? FONT_SIZE_DEFAULT_APPLET : FONT_SIZE_DEFAULT);
        // The float cast matters: deriveFont(float) changes only the size, while deriveFont(int)
        // would set the style instead.
        mainMenuBar.setFont(mainMenuBar.getFont().deriveFont((float) fontSize));

        // Each builder inserts its menu at a fixed bar index equal to the bar's current count
        // (File 0, Edit 1, View 2, Analysis 3, ROI 4, Image 5, Plugins 6, Window 7), so this call
        // order must match those indices.
        makeAndAddFileMenu();
        makeAndAddEditMenu();
        makeAndAddViewMenu();
        makeAndAddAnalysisMenu();
        makeAndAddROIMenu();
        makeAndAddImageMenu();
        // Scripts is built before Plugins because initializePluginsMenu nests scriptsMenu inside
        // the Plugins menu; Scripts is never put on the bar itself.
        makeAndAddScriptsMenu();
        makeAndAddPluginsMenu();
        makeAndAddWindowMenu();
        makeAndAddHelpMenu();
        // Added after every menu so the glue and the label sit at the right end of the bar.
        if (!mango.isApplet()) {
            makeFlags();
        }
        // First sync with the viewer; with no image loaded it changes nothing and items keep the
        // states they were created with.
        updateMenu();
        // Runs after all builders so every item field is assigned; plugin and script items were
        // already registered while their menus were filled.
        addAllMenuItemFieldsToMap();
    }

    /**
     * Inserts at index 3 of the Filter menu, after the separator, Rank Filter and second separator
     * that initializeFiltersMenu lays down, so a new filter appears above the existing ones. The
     * action command "Filter|name" puts a category before the bar and the name after it.
     */
    public void addFilterMenuItem(String filterName) {
        MangoMenuItem tempItem = new MangoMenuItem(new ViewerMenuAction(filterName, mango, viewer), "Filter - " + filterName, fontSize, false);
        tempItem.setText(filterName);
        tempItem.setActionCommand("Filter|" + filterName);
        filter.add(tempItem, 3);
    }

    /**
     * The length test assumes getPluginNames() already counts the new plugin: a length of 1 means
     * this is the first one, and initializePluginsMenu only adds a separator after the plugin
     * block when it found plugins. Example: [sep, Scripts, sep, Get More, sep] becomes [sep, X,
     * sep, Scripts, sep, Get More, sep].
     */
    public void addPluginMenuItem(String pluginName) {
        MangoMenuItem tempItem = new MangoMenuItem(new ViewerMenuAction(pluginName, mango, viewer), "Plugin - " + pluginName, fontSize, false);
        tempItem.setText(pluginName);
        tempItem.setActionCommand("Plugin|" + pluginName);
        pluginsMenu.add(tempItem, 1);

        if (Mango.getPluginNames().length == 1) {
            pluginsMenu.add(new JToolBar.Separator(new Dimension(0, 10)), 2);
        }
    }

    /**
     * Same pattern as addPluginMenuItem, keyed on getScriptNames(): with no earlier scripts, [sep,
     * Edit Script, Record Script, sep] becomes [sep, Y, sep, Edit Script, Record Script, sep].
     */
    public void addScriptMenuItem(String scriptName) {
        MangoMenuItem tempItem = new MangoMenuItem(new ViewerMenuAction(scriptName, mango, viewer), "Script - " + scriptName, fontSize, false);
        tempItem.setText(scriptName);
        tempItem.setActionCommand("Script|" + scriptName);
        scriptsMenu.add(tempItem, 1);

        if (Mango.getScriptNames().length == 1) {
            scriptsMenu.add(new JToolBar.Separator(new Dimension(0, 10)), 2);
        }
    }

    /**
     * Empties the top-level menus and the bar with removeAll and nulls the item fields, mango and
     * viewer. Afterwards getMenuBar returns null, and updateMenu and the build and update methods
     * would dereference null, so only getMenuItem, whose maps are left filled, stays usable.
     */
    public void clear() {
        mango = null;
        viewer = null;

        fileMenu.removeAll();
        fileMenu = null;
        editMenu.removeAll();
        editMenu = null;
        editFlip.removeAll();
        editFlip = null;
        viewMenu.removeAll();
        viewMenu = null;
        analysisMenu.removeAll();
        analysisMenu = null;
        imageOpMenu.removeAll();
        imageOpMenu = null;
        roiOpMenu.removeAll();
        roiOpMenu = null;
        windowMenu.removeAll();
        windowMenu = null;
        mainMenuBar.removeAll();
        mainMenuBar = null;

        // These submenus were children of menus emptied above, so they are only dereferenced here.
        imageStats = null;
        roiStats = null;
        pluginsMenu = null;
        filter = null;

        fileClose = null;
        fileSave = null;
        fileSaveOverlays = null;
        fileSaveAs = null;
        fileRevert = null;
        fileLoadROI = null;
        fileAddOverlay = null;
        fileRemoveOverlay = null;
        fileOverlay = null;
        fileParametric = null;
        fileOnlineOverlay = null;
        fileOnlineROI = null;

        editFlipLR = null;
        editFlipAP = null;
        editFlipSI = null;
        editOrigin = null;
        editMaxMin = null;
        editCopy = null;
        editPaste = null;
        editSelectAll = null;
        editDeselectAll = null;
        editCut = null;
        editPixel = null;
        editNotes = null;
        editTimeseriesRange = null;

        viewLowerCrosshairs = null;
        viewMainCrosshairs = null;

        viewROIMask = null;
        viewROIEdge = null;
        viewOverlaysCurrent = null;
        viewOverlaysAll = null;
        viewOrientation = null;
        viewROILinesMeasure = null;
        viewROILinesAngles = null;
        viewROIStats = null;
        viewSingle = null;
        viewLabels = null;
        viewOrtho = null;
        viewWide = null;
        viewDicomOverlay = null;
        viewerZoomToggle = null;

        clusterAnalysis = null;
        clusterROIAnalysis = null;
        analysisVolStats = null;
        analysisROIVolStats = null;
        analysisSliceStats = null;
        analysisROISliceStats = null;
        analysisAllSliceStats = null;
        analysisAllROISliceStats = null;
        roiCounts = null;
        logicalManager = null;

        analysisHistrogram = null;
        analysisCrosssection = null;
        analysisTimeseries = null;
        analysisTimeStats = null;
        analysisROITimeStats = null;
        analysisAllVolsStats = null;
        analysisAllROIVolsStats = null;

        showFile = null;
        utilityInfo = null;

        //ROI
        addROI = null;
        clearROI = null;
        undoROI = null;
        saveROI = null;
        redoROI = null;
        propogateROI = null;
        shrinkWrapROI = null;
        convexHullROI = null;
        mathROI = null;
        arithmetic = null;
        reflectROI = null;
        transformTools = null;
        closeROI = null;
        openROI = null;
        dilateROI = null;
        erodeROI = null;
        shapesROI = null;

        rankFilter = null;
        timeseriesMake = null;

        viewSurface = null;

        windowMax = null;
        windowMin = null;
        windowIncrement = null;
        windowDecrement = null;
        getMorePlugins = null;

        viewMainSliceAxial = null;
        viewMainSliceCoronal = null;
        viewMainSliceSagittal = null;
    }

    /**
     * Returns null once clear() has run.
     */
    public JMenuBar getMenuBar() {
        return mainMenuBar;
    }

    /**
     * menuCanceled and menuDeselected are empty; only menuSelected does work for this listener.
     */
    @Override
    public void menuCanceled(MenuEvent me) {
    }

    @Override
    public void menuDeselected(MenuEvent me) {
    }

    /**
     * Whenever a menu [but helpMenu] is clicked, we update the possibly
     * enabled/disabled menu items
     */
    @Override
    public void menuSelected(MenuEvent me) {
        // Every menu this object listens to refreshes all menus when opened, so item states are as
        // current as the last menu opening or explicit updateMenu call.
        updateMenu();
    }

    /**
     * Updates the state of the menus
     */
    public final void updateMenu() {
        // Inside the branch below, enable is always true, so each update method receives true and
        // its enable terms drop out. With no image loaded nothing is touched. Needs a non-null
        // viewer, so it cannot run after clear().
        boolean enable = viewer.isImageLoaded();

        //some menu features may be disabled, so we must check
        if (enable && viewer.canUpdateMenu()) {
            updateFileMenu(enable);
            updateEditMenu(enable);
            updateViewMenu(enable);
            updateAnalysisMenu(enable);
            updateImageMenu(enable);
            updateROIMenu(enable);
            updatePluginMenu(enable);
            updateWindowMenu(enable);

            // The flag is refreshed only on this path, that is, with an image loaded and the
            // viewer allowing menu updates.
            updateFlags();
        }

        // Runs even without an image. The Help items sit on the bar only in applet mode, and they
        // are always enabled there.
        if (mango.isApplet()) {
            updateHelpMenu(true);
        }
    }

    /**
     * Initialize the Filter menu
     */
    private void initializeFiltersMenu() {
        // The Filter menu is rebuilt only when the filter manager reports at least one name;
        // otherwise it is left as makeAndAddImageMenu created it. The layout is separator, Rank
        // Filter, separator, one item per filter, separator, which is the shape the index 3 in
        // addFilterMenuItem depends on.
        String[] allFilters = Mango.getInstance().getFilterManager().getAllFilterNames();

        if (CollectionUtilities.isNotEmpty(allFilters)) {
            filter.removeAll();
            filter.add(new JToolBar.Separator(new Dimension(0, 10)));
            // rankFilter must already exist; makeAndAddImageMenu creates it before calling this
            // method.
            filter.add(rankFilter);
            filter.add(new JToolBar.Separator(new Dimension(0, 10)));
            for (String allFilter : allFilters) {
                MangoMenuItem tempItem = new MangoMenuItem(new ViewerMenuAction(allFilter, mango, viewer), "Filter - " + allFilter, fontSize, false);
                tempItem.setText(allFilter);
                tempItem.setActionCommand("Filter|" + allFilter);
                // Enabled here; updateImageMenu toggles only the Filter submenu and Rank Filter,
                // not these entries.
                tempItem.setEnabled(true);

                filter.add(tempItem);

            }
            filter.add(new JToolBar.Separator(new Dimension(0, 10)));
        }
    }

    /**
     * Initialize the Plugins menu
     */
    private void initializePluginsMenu() {
        // Rebuilds Plugins from scratch: separator, one item per plugin, a separator only if a
        // plugin was added, then the nested Scripts menu, Get More Plugins and closing separators.
        // With no plugins the result is [sep, Scripts, sep, Get More, sep].
        String[] allPlugins = Mango.getPluginNames();

        boolean added = false;
        pluginsMenu.removeAll();
        pluginsMenu.add(new JToolBar.Separator(new Dimension(0, 10)));

        if (CollectionUtilities.isNotEmpty(allPlugins)) {
            for (String plugin : allPlugins) {
                MangoMenuItem tempItem = new MangoMenuItem(new ViewerMenuAction(plugin, mango, viewer), "Plugin - " + plugin, fontSize, false);
                tempItem.setText(plugin);
                tempItem.setActionCommand("Plugin|" + plugin);
                // Registered by name and text so getMenuItem and updateAllAccelerators can reach
                // plugin items.
                addMenuItemToMap(tempItem);

                pluginsMenu.add(tempItem);

                added = true;
            }
        }

        if (added) {
            pluginsMenu.add(new JToolBar.Separator(new Dimension(0, 10)));
        }

        pluginsMenu.add(scriptsMenu);
        pluginsMenu.add(new JToolBar.Separator(new Dimension(0, 10)));
        // getMorePlugins must already be built; makeAndAddPluginsMenu creates it before calling
        // this method.
        pluginsMenu.add(getMorePlugins);
        pluginsMenu.add(new JToolBar.Separator(new Dimension(0, 10)));
    }

    /**
     * Public so the Scripts menu can be rebuilt when the script list changes. removeAll drops the
     * old entries. The record items persist across calls, and since a Swing component has only one
     * parent, adding them again moves them instead of duplicating them.
     */
    public final void updateScriptsMenu() {
        String[] allScripts = Mango.getScriptNames();

        boolean added = false;
        scriptsMenu.removeAll();
        scriptsMenu.add(new JToolBar.Separator(new Dimension(0, 10)));

        if (CollectionUtilities.isNotEmpty(allScripts)) {
            for (String script : allScripts) {
                MangoMenuItem tempItem = new MangoMenuItem(new ViewerMenuAction(script, mango, viewer), "Script - " + script, fontSize, false);
                tempItem.setText(script);
                tempItem.setActionCommand("Script|" + script);
                // Each script item goes into both lookup maps, like plugin items.
                addMenuItemToMap(tempItem);

                scriptsMenu.add(tempItem);

                added = true;
            }
        }

        if (added) {
            scriptsMenu.add(new JToolBar.Separator(new Dimension(0, 10)));
        }

        // The Record Script submenu lists the with-input item above the without-input item.
        newScriptMenu.add(newScriptMenuDialogsItem);
        newScriptMenu.add(newScriptMenuItem);

        // Edit Script and Record Script always follow the script block and its separator.
        scriptsMenu.add(editScriptMenuItem);
        scriptsMenu.add(newScriptMenu);
        scriptsMenu.add(new JToolBar.Separator(new Dimension(0, 10)));
    }

    /**
     * The items are always built so updateHelpMenu has targets, but the menu joins the bar only in
     * applet mode, after Window. It gets no menu listener, so opening it does not trigger
     * updateMenu.
     */
    private void makeAndAddHelpMenu() {
        MangoMenu helpMenu = new MangoMenu("Help", fontSize, false);
        helpMenu.setEnabled(true);

        helpUserGuide = new MangoMenuItem(new ViewerMenuAction("User Guide", mango, viewer), null, fontSize, false);
        navReference = new MangoMenuItem(new ViewerMenuAction("Mouse & Keyboard Reference", mango, viewer), "Mouse & Keyboard Reference", fontSize, false);
        helpVersion = new MangoMenuItem(new ViewerMenuAction("About Mango", mango, viewer), null, fontSize, false);
        helpLicense = new MangoMenuItem(new ViewerMenuAction("License Agreement", mango, viewer), null, fontSize, false);
        helpDesktop = new MangoMenuItem(new ViewerMenuAction("Get Desktop Version", mango, viewer), null, fontSize, false);
        helpForum = new MangoMenuItem(new ViewerMenuAction("Visit Forum", mango, viewer), null, fontSize, false);

        helpMenu.add(new JToolBar.Separator(new Dimension(0, 10)));
        helpMenu.add(helpVersion);
        helpMenu.add(new JToolBar.Separator(new Dimension(0, 10)));
        helpMenu.add(helpUserGuide);
        helpMenu.add(navReference);
        helpMenu.add(helpForum);
        helpMenu.add(new JToolBar.Separator(new Dimension(0, 10)));
        helpMenu.add(helpDesktop);
        helpMenu.add(helpLicense);
        helpMenu.add(new JToolBar.Separator(new Dimension(0, 10)));

        if (mango.isApplet()) {
            mainMenuBar.add(helpMenu);
        }
    }

    /**
     * Sets all six Help items to the same state; updateMenu only passes true.
     */
    private void updateHelpMenu(boolean enable) {
        helpUserGuide.setEnabled(enable);
        navReference.setEnabled(enable);
        helpVersion.setEnabled(enable);
        helpLicense.setEnabled(enable);
        helpDesktop.setEnabled(enable);
        helpForum.setEnabled(enable);
    }

    /**
     * Each statistics item is built from its full action label, then given a short display text
     * while the full label becomes its action command. The Image Statistics and ROI Statistics
     * submenus therefore show matching short names ("Series", "All Volumes", "Volume", ...) while
     * their commands stay distinct.
     */
    private void makeAndAddAnalysisMenu() {
        analysisTimeStats = new MangoMenuItem(new ViewerMenuAction("Time-series Stats", mango, viewer), "Time-series Stats", fontSize, false);
        analysisTimeStats.setText("Series");
        analysisTimeStats.setActionCommand("Time-series Stats");

        analysisROITimeStats = new MangoMenuItem(new ViewerMenuAction("Time-series ROI Stats", mango, viewer), "Time-series ROI Stats", fontSize, false);
        analysisROITimeStats.setText("Series");
        analysisROITimeStats.setActionCommand("Time-series ROI Stats");

        analysisAllVolsStats = new MangoMenuItem(new ViewerMenuAction("All Volumes Stats", mango, viewer), "All Volumes Stats", fontSize, false);
        analysisAllVolsStats.setText("All Volumes");
        analysisAllVolsStats.setActionCommand("All Volumes Stats");

        analysisAllROIVolsStats = new MangoMenuItem(new ViewerMenuAction("All Volumes ROI Stats", mango, viewer), "All Volumes ROI Stats", fontSize, false);
        analysisAllROIVolsStats.setText("All Volumes");
        analysisAllROIVolsStats.setActionCommand("All Volumes ROI Stats");

        analysisVolStats = new MangoMenuItem(new ViewerMenuAction("Volume Stats", mango, viewer), "Volume Stats", fontSize, false);
        analysisVolStats.setText("Volume");
        analysisVolStats.setActionCommand("Volume Stats");

        analysisROIVolStats = new MangoMenuItem(new ViewerMenuAction("Volume ROI Stats", mango, viewer), "Volume ROI Stats", fontSize, false);
        analysisROIVolStats.setText("Volume");
        analysisROIVolStats.setActionCommand("Volume ROI Stats");

        analysisSliceStats = new MangoMenuItem(new ViewerMenuAction("Current Slice Stats", mango, viewer), "Current Slice Stats", fontSize, false);
        analysisSliceStats.setText("Current Slice");
        analysisSliceStats.setActionCommand("Current Slice Stats");

        analysisROISliceStats = new MangoMenuItem(new ViewerMenuAction("Current Slice ROI Stats", mango, viewer), "Current Slice ROI Stats", fontSize, false);
        analysisROISliceStats.setText("Current Slice");
        analysisROISliceStats.setActionCommand("Current Slice ROI Stats");

        analysisAllSliceStats = new MangoMenuItem(new ViewerMenuAction("All Slices Stats", mango, viewer), "All Slices Stats", fontSize, false);
        analysisAllSliceStats.setText("All Slices");
        analysisAllSliceStats.setActionCommand("All Slices Stats");

        analysisAllROISliceStats = new MangoMenuItem(new ViewerMenuAction("All Slices ROI Stats", mango, viewer), "All Slices ROI Stats", fontSize, false);
        analysisAllROISliceStats.setText("All Slices");
        analysisAllROISliceStats.setActionCommand("All Slices ROI Stats");

        // Start disabled; the constructor's updateMenu recomputes them once an image is loaded.
        analysisROIVolStats.setEnabled(false);
        analysisROISliceStats.setEnabled(false);
        clusterAnalysis = new MangoMenuItem(new ViewerMenuAction("Find Overlay Clusters", mango, viewer), "Find Overlay Clusters", fontSize, false);
        clusterROIAnalysis = new MangoMenuItem(new ViewerMenuAction("Find ROI Components", mango, viewer), "Find ROI Components", fontSize, false);
        logicalManager = new MangoMenuItem(new ViewerMenuAction("Create Overlay Logicals", mango, viewer), "Create Overlay Logicals", fontSize, false);

        analysisMenu = new MangoMenu("Analysis", fontSize, false);
        // Registering here makes opening Analysis refresh every menu through menuSelected.
        analysisMenu.addMenuListener(this);
        analysisMenu.setEnabled(true);

        imageStats = new MangoMenu("Image Statistics", fontSize, false);
        roiStats = new MangoMenu("ROI Statistics", fontSize, false);

        analysisHistrogram = new MangoMenuItem(new ViewerMenuAction("Histogram", mango, viewer), "Histogram", fontSize, false);
        analysisCrosssection = new MangoMenuItem(new ViewerMenuAction("Cross-section", mango, viewer), "Cross-section", fontSize, false);
        analysisTimeseries = new MangoMenuItem(new ViewerMenuAction("Series", mango, viewer), "Series", fontSize, false);

        analysisMenu.add(new JToolBar.Separator(new Dimension(0, 10)));
        analysisMenu.add(imageStats);
        analysisMenu.add(roiStats);
        analysisMenu.add(new JToolBar.Separator(new Dimension(0, 10)));
        analysisMenu.add(clusterAnalysis);
        analysisMenu.add(clusterROIAnalysis);
        analysisMenu.add(logicalManager);

        analysisMenu.add(new JToolBar.Separator(new Dimension(0, 10)));
        analysisMenu.add(analysisHistrogram);
        analysisMenu.add(analysisCrosssection);
        analysisMenu.add(analysisTimeseries);
        analysisMenu.add(new JToolBar.Separator(new Dimension(0, 10)));

        imageStats.add(analysisTimeStats);
        imageStats.add(analysisAllVolsStats);
        imageStats.add(analysisVolStats);
        imageStats.add(analysisAllSliceStats);
        imageStats.add(analysisSliceStats);

        roiStats.add(analysisROITimeStats);
        roiStats.add(analysisAllROIVolsStats);
        roiStats.add(analysisROIVolStats);
        roiStats.add(analysisAllROISliceStats);
        roiStats.add(analysisROISliceStats);

        // Index 3 follows File, Edit and View, which the constructor adds first.
        mainMenuBar.add(analysisMenu, 3);
    }

    private void makeAndAddEditMenu() {
        editFlip = new MangoMenu("Orientation", fontSize, false);
        editFlipLR = new MangoMenuItem(new ViewerMenuAction("Flip Left-Right", mango, viewer), "Flip Left-Right", fontSize, false);
        editFlipAP = new MangoMenuItem(new ViewerMenuAction("Flip Anterior-Posterior", mango, viewer), "Flip Anterior-Posterior", fontSize, false);
        editFlipSI = new MangoMenuItem(new ViewerMenuAction("Flip Superior-Inferior", mango, viewer), "Flip Superior-Inferior", fontSize, false);
        editOrigin = new MangoMenuItem(new ViewerMenuAction("Origin...", mango, viewer), "Edit Origin", fontSize, false);
        editPixel = new MangoMenuItem(new ViewerMenuAction("Voxel...", mango, viewer), "Edit Voxel", fontSize, false);
        editNotes = new MangoMenuItem(new ViewerMenuAction("Notes...", mango, viewer), "Edit Notes", fontSize, false);
        editMaxMin = new MangoMenuItem(new ViewerMenuAction("Update to Image Range", mango, viewer), "Update to Image Range", fontSize, false);
        editTimeseriesRange = new MangoMenuItem(new ViewerMenuAction("Update to Series Range", mango, viewer), "Update to Series Range", fontSize, false);
        editCopy = new MangoMenuItem(new ViewerMenuAction("Copy", mango, viewer), null, fontSize, false);
        // Shortcuts use the platform menu modifier (Ctrl on most systems, Command on macOS): C, X,
        // V and A here, Shift+A for Deselect All, Z for Undo, Shift+Z for Redo, and the bare
        // Delete key for the Delete item.
        editCopy.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        editCut = new MangoMenuItem(new ViewerMenuAction("Cut", mango, viewer), null, fontSize, false);
        editCut.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        editPaste = new MangoMenuItem(new ViewerMenuAction("Paste", mango, viewer), null, fontSize, false);
        editPaste.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        editSelectAll = new MangoMenuItem(new ViewerMenuAction("Select All", mango, viewer), null, fontSize, false);
        editSelectAll.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        editDeselectAll = new MangoMenuItem(new ViewerMenuAction("Deselect All", mango, viewer), null, fontSize, false);
        editDeselectAll.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | ActionEvent.SHIFT_MASK));
        // The Delete item is stored in clearROI; updateEditMenu enables it when something is
        // selected or a polyline is active.
        clearROI = new MangoMenuItem(new ViewerMenuAction("Delete", mango, viewer), null, fontSize, false);
        clearROI.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
        undoROI = new MangoMenuItem(new ViewerMenuAction("Undo", mango, viewer), null, fontSize, false);
        undoROI.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        redoROI = new MangoMenuItem(new ViewerMenuAction("Redo", mango, viewer), null, fontSize, false);
        redoROI.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | ActionEvent.SHIFT_MASK));
        editSeriesLabels = new MangoMenuItem(new ViewerMenuAction("Series Labels", mango, viewer), "Edit Series Labels", fontSize, true);

        editMenu = new MangoMenu("Edit", fontSize, false);
        editMenu.addMenuListener(this);
        editMenu.setEnabled(true);

        // The Orientation submenu holds the three axis flips.
        editFlip.add(editFlipLR);
        editFlip.add(editFlipAP);
        editFlip.add(editFlipSI);

        editMenu.add(new JToolBar.Separator(new Dimension(0, 10)));
        editMenu.add(undoROI);
        editMenu.add(redoROI);
        editMenu.add(new JToolBar.Separator(new Dimension(0, 10)));
        editMenu.add(editCut);
        editMenu.add(editCopy);
        editMenu.add(editPaste);
        editMenu.add(clearROI);
        editMenu.add(new JToolBar.Separator(new Dimension(0, 10)));
        editMenu.add(editSelectAll);
        editMenu.add(editDeselectAll);
        editMenu.add(new JToolBar.Separator(new Dimension(0, 10)));
        editMenu.add(editFlip);
        editMenu.add(editOrigin);
        editMenu.add(editPixel);
        editMenu.add(editNotes);
        editMenu.add(editSeriesLabels);
        editMenu.add(new JToolBar.Separator(new Dimension(0, 10)));
        editMenu.add(editMaxMin);
        editMenu.add(editTimeseriesRange);
        editMenu.add(new JToolBar.Separator(new Dimension(0, 10)));

        // Index 1, right after File.
        mainMenuBar.add(editMenu, 1);
    }

    /**
     * Every File item is built even in applet mode because updateFileMenu sets each of them. In an
     * applet, the overlay and ROI loading entries and the save group are simply left off the menu.
     */
    private void makeAndAddFileMenu() {
        //create menu items
        fileLoadROI = new MangoMenuItem(new ViewerMenuAction("Load ROI...", mango, viewer), "Load ROI", fontSize, true);
        fileOnlineOverlay = new MangoMenuItem(new ViewerMenuAction("Load Online Overlay...", mango, viewer), "Load Online Overlay", fontSize, true);
        fileOnlineROI = new MangoMenuItem(new ViewerMenuAction("Load Online ROI...", mango, viewer), "Load Online ROI", fontSize, true);
        fileAddOverlay = new MangoMenuItem(new ViewerMenuAction("Add Overlay...", mango, viewer), null, fontSize, true);
        // Add Overlay uses shortcut+Shift+O; Close uses shortcut+W and Image Info shortcut+I.
        fileAddOverlay.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | ActionEvent.SHIFT_MASK));
        fileParametric = new MangoMenuItem(new ViewerMenuAction("Add Parametric Overlay...", mango, viewer), "Add Parametric Overlay", fontSize, true);

        fileClose = new MangoMenuItem(new ViewerMenuAction("Close", mango, viewer), null, fontSize, true);
        fileClose.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        utilityInfo = new MangoMenuItem(new ViewerMenuAction("Image Info", mango, viewer), null, fontSize, false);
        utilityInfo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_I, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        showFile = new MangoMenuItem(new ViewerMenuAction("Show File", mango, viewer), "Show File", fontSize, true);
        saveROI = new MangoMenuItem(new ViewerMenuAction("Save ROI...", mango, viewer), "Save ROI", fontSize, true);
        // Save uses shortcut+S and Save As shortcut+Shift+S.
        fileSave = new MangoMenuItem(new ViewerMenuAction("Save", mango, viewer), null, fontSize, true);
        fileSave.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        fileSaveOverlays = new MangoMenuItem(new ViewerMenuAction("Save Overlays", mango, viewer), "Save Overlays", fontSize, true);
        fileSaveAs = new MangoMenuItem(new ViewerMenuAction("Save As...", mango, viewer), null, fontSize, true);
        fileSaveAs.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | ActionEvent.SHIFT_MASK));
        fileRevert = new MangoMenuItem(new ViewerMenuAction("Reload", mango, viewer), "Reload", fontSize, false);
        fileRemoveOverlay = new MangoMenuItem(new ViewerMenuAction("Remove Overlays", mango, viewer), "Remove Overlays", fontSize, false);
        fileOverlay = new MangoMenuItem(new ViewerMenuAction("Overlay Onto...", mango, viewer), "Overlay Onto", fontSize, true);
        fileMenu = new MangoMenu("File", fontSize, false);
        fileMenu.setEnabled(true);
        fileMenu.addMenuListener(this);

        //add items to menu
        fileMenu.add(new JToolBar.Separator(new Dimension(0, 10)));
        // Applets omit overlay and ROI loading.
        if (!mango.isApplet()) {
            fileMenu.add(fileAddOverlay);
            fileMenu.add(fileParametric);
            fileMenu.add(fileOnlineOverlay);
            fileMenu.add(fileOverlay);
            fileMenu.add(new JToolBar.Separator(new Dimension(0, 10)));
            fileMenu.add(fileLoadROI);
            fileMenu.add(fileOnlineROI);
            fileMenu.add(new JToolBar.Separator(new Dimension(0, 10)));
        }
        fileMenu.add(utilityInfo);
        fileMenu.add(showFile);
        fileMenu.add(new JToolBar.Separator(new Dimension(0, 10)));
        fileMenu.add(fileClose);
        fileMenu.add(fileRemoveOverlay);
        fileMenu.add(fileRevert);
        // Applets also omit every save entry.
        if (!mango.isApplet()) {
            fileMenu.add(new JToolBar.Separator(new Dimension(0, 10)));
            fileMenu.add(fileSave);
            fileMenu.add(fileSaveAs);
            fileMenu.add(fileSaveOverlays);
            fileMenu.add(saveROI);
        }
        fileMenu.add(new JToolBar.Separator(new Dimension(0, 10)));

        //add to main menu bar
        mainMenuBar.add(fileMenu, 0);
    }

    /**
     * Creates and adds the Image menu, its content and listeners
     */
    private void makeAndAddImageMenu() {
        // rankFilter is created before the Filter menu is filled, since initializeFiltersMenu
        // places it.
        arithmetic = new MangoMenuItem(new ViewerMenuAction("Image Calculator...", mango, viewer), "Image Calculator", fontSize, false);
        rankFilter = new MangoMenuItem(new ViewerMenuAction("Rank Filter...", mango, viewer), "Rank Filter", fontSize, false);
        timeseriesMake = new MangoMenuItem(new ViewerMenuAction("Make Statistical Image from Series...", mango, viewer), "Make Statistical Image from Series", fontSize, true);
        transformTools = new MangoMenuItem(new ViewerMenuAction("Transform...", mango, viewer), "Transform", fontSize, false);

        imageOpMenu = new MangoMenu("Image", fontSize, false);
        imageOpMenu.setEnabled(true);
        filter = new MangoMenu("Filter", fontSize, false);
        initializeFiltersMenu();
        // Surface and Projection items are built from a label, then given their action through
        // setAction.
        viewSurface = new MangoMenuItem("Build Surface...", "Build Surface", fontSize, false);
        viewSurface.setAction(new ViewerMenuAction("Build Surface...", mango, viewer));
        viewProjection = new MangoMenuItem("Build Projection...", "Build Projection", fontSize, false);
        viewProjection.setAction(new ViewerMenuAction("Build Projection...", mango, viewer));
        // The four Create items are locals, not fields. They are neither registered in the lookup
        // maps nor reset by clear, and updateImageMenu does not touch them.
        MangoMenuItem createCapture = new MangoMenuItem("Create Snapshot...", null, fontSize, true);
        createCapture.setAction(new ViewerMenuAction("Create Snapshot...", mango, viewer));
        MangoMenuItem createVideo = new MangoMenuItem("Create Video...", "Create Video", fontSize, true);
        createVideo.setAction(new ViewerMenuAction("Create Video...", mango, viewer));
        MangoMenuItem createLayout = new MangoMenuItem("Create Layout...", "Create Layout", fontSize, true);
        createLayout.setAction(new ViewerMenuAction("Create Layout...", mango, viewer));
        MangoMenuItem createWebpage = new MangoMenuItem("Create Webpage...", "Create Webpage", fontSize, true);
        createWebpage.setAction(new ViewerMenuAction("Create Webpage...", mango, viewer));

        imageOpMenu.add(new JToolBar.Separator(new Dimension(0, 10)));
        imageOpMenu.addMenuListener(this);
        imageOpMenu.add(arithmetic);
        imageOpMenu.add(timeseriesMake);
        imageOpMenu.add(new JToolBar.Separator(new Dimension(0, 10)));
        imageOpMenu.add(transformTools);
        imageOpMenu.add(filter);
        imageOpMenu.add(new JToolBar.Separator(new Dimension(0, 10)));
        // Applets omit the snapshot, layout, video and webpage group.
        if (!mango.isApplet()) {
            imageOpMenu.add(createCapture);
            imageOpMenu.add(createLayout);
            imageOpMenu.add(createVideo);
            imageOpMenu.add(createWebpage);
            imageOpMenu.add(new JToolBar.Separator(new Dimension(0, 10)));
        }
        imageOpMenu.add(viewSurface);
        imageOpMenu.add(viewProjection);
        imageOpMenu.add(new JToolBar.Separator(new Dimension(0, 10)));

        //add the menu to the main menubar
        mainMenuBar.add(imageOpMenu, 5);
    }

    /**
     * Initialize the Plugins menu
     */
    private void makeAndAddPluginsMenu() {
        pluginsMenu = new MangoMenu("Plugins", fontSize, true);
        pluginsMenu.addMenuListener(this);
        pluginsMenu.setEnabled(true);

        // Built before initializePluginsMenu runs, because that method appends it to the Plugins
        // menu.
        getMorePlugins = new MangoMenuItem(new ViewerMenuAction("Get More Plugins...", mango, viewer), null, true, fontSize, false);

        initializePluginsMenu();

        // Index 6, after Image.
        mainMenuBar.add(pluginsMenu, 6);
    }

    /**
     * Initialize the Scripts menu
     */
    private void makeAndAddScriptsMenu() {
        // Built here but never placed on the bar; initializePluginsMenu nests it inside Plugins.
        scriptsMenu = new MangoMenu("Scripts", fontSize, true);
        scriptsMenu.addMenuListener(this);
        scriptsMenu.setEnabled(true);

        editScriptMenuItem = new MangoMenuItem(new ViewerMenuAction("Edit Script...", mango, viewer), "Edit Script", fontSize, false);

        newScriptMenu = new MangoMenu("Record Script", fontSize, true);
        // The action command is replaced with the full "Record Script ..." phrase, so it differs
        // from the short "Without User Input..." label; the with-input item below does the same.
        newScriptMenuItem = new MangoMenuItem(new ViewerMenuAction("Without User Input...", mango, viewer), "Record Script (Without User Input)", fontSize, false);
        newScriptMenuItem.setActionCommand("Record Script Without User Input...");

        newScriptMenuDialogsItem = new MangoMenuItem(new ViewerMenuAction("With User Input...", mango, viewer), "Record Script (With User Input)", fontSize, false);
        newScriptMenuDialogsItem.setActionCommand("Record Script With User Input...");

        // In applet mode the Scripts menu is left empty, with no edit or record entries, though it
        // is still nested in Plugins.
        if (!mango.isApplet()) {
            updateScriptsMenu();
        }
    }

    /**
     * Creates and adds the ROI menu, its content and listeners
     */
    private void makeAndAddROIMenu() {
        //components, menu items, and listeners
        addROI = new MangoMenuItem(new ViewerMenuAction("Threshold to ROI...", mango, viewer), "Threshold to ROI", fontSize, false);
        // Every ROI item takes the shared font size; updateROIMenu decides which ones are enabled.
        shapesROI = new MangoMenuItem(new ViewerMenuAction("Add ROI...", mango, viewer), "Add ROI", fontSize, false);
        propogateROI = new MangoMenuItem(new ViewerMenuAction("Propagate...", mango, viewer), "Propagate ROI", fontSize, false);
        shrinkWrapROI = new MangoMenuItem(new ViewerMenuAction("Shrink Wrap...", mango, viewer), "Shrink Wrap ROI", fontSize, false);
        convexHullROI = new MangoMenuItem(new ViewerMenuAction("Convex Hull", mango, viewer), "Convex Hull ROI", fontSize, false);
        closeROI = new MangoMenuItem(new ViewerMenuAction("Close...", mango, viewer), "Close ROI", fontSize, false);
        openROI = new MangoMenuItem(new ViewerMenuAction("Open...", mango, viewer), "Open ROI", fontSize, false);
        dilateROI = new MangoMenuItem(new ViewerMenuAction("Dilate...", mango, viewer), "Dilate ROI", fontSize, false);
        erodeROI = new MangoMenuItem(new ViewerMenuAction("Erode...", mango, viewer), "Erode ROI", fontSize, false);
        roiCounts = new MangoMenuItem(new ViewerMenuAction("ROI Inspector", mango, viewer), "ROI Inspector", fontSize, false);
        mathROI = new MangoMenuItem(new ViewerMenuAction("ROI Logic Calculator...", mango, viewer), "ROI Logic Calculator", fontSize, false);
        reflectROI = new MangoMenuItem(new ViewerMenuAction("Reflect...", mango, viewer), "Reflect", fontSize, false);

        roiOpMenu = new MangoMenu("ROI", fontSize, false);
        roiOpMenu.setEnabled(true);
        roiOpMenu.add(new JToolBar.Separator(new Dimension(0, 10)));
        // Registering here makes opening ROI refresh every menu.
        roiOpMenu.addMenuListener(this);
        roiOpMenu.add(mathROI);
        roiOpMenu.add(new JToolBar.Separator(new Dimension(0, 10)));
        roiOpMenu.add(shapesROI);
        roiOpMenu.add(addROI);
        roiOpMenu.add(new JToolBar.Separator(new Dimension(0, 10)));
        roiOpMenu.add(roiCounts);
        roiOpMenu.add(new JToolBar.Separator(new Dimension(0, 10)));
        roiOpMenu.add(dilateROI);
        roiOpMenu.add(erodeROI);
        roiOpMenu.add(closeROI);
        roiOpMenu.add(openROI);
        roiOpMenu.add(new JToolBar.Separator(new Dimension(0, 10)));
        roiOpMenu.add(shrinkWrapROI);
        roiOpMenu.add(convexHullROI);
        roiOpMenu.add(propogateROI);
        roiOpMenu.add(reflectROI);
        roiOpMenu.add(new JToolBar.Separator(new Dimension(0, 10)));

        // Index 4, between Analysis and Image.
        mainMenuBar.add(roiOpMenu, +4);
    }

    private void makeAndAddViewMenu() {
        viewMenu = new MangoMenu("View", fontSize, false);
        viewMenu.setEnabled(true);
        // Toggle items are checkbox items built from a label and then bound to their action;
        // updateViewMenu sets their checked state from the viewer.
        viewROIEdge = new MangoCheckBoxMenuItem("ROI Edge", "Toggle ROI Edge", fontSize, false);
        viewROIMask = new MangoCheckBoxMenuItem("ROI Mask", "Toggle ROI Mask", fontSize, false);
        viewROIEdge.setAction(new ViewerMenuAction("ROI Edge", mango, viewer));
        viewROIMask.setAction(new ViewerMenuAction("ROI Mask", mango, viewer));
        viewOverlaysCurrent = new MangoCheckBoxMenuItem("Current Overlay", "View Current Overlay", fontSize, false);
        viewOverlaysAll = new MangoCheckBoxMenuItem("All Overlays", "View All Overlays", fontSize, false);
        viewOverlaysCurrent.setAction(new ViewerMenuAction("Current Overlay", mango, viewer));
        viewOverlaysAll.setAction(new ViewerMenuAction("All Overlays", mango, viewer));
        viewLowerCrosshairs = new MangoCheckBoxMenuItem("Lower Crosshairs", "Toggle Lower Crosshairs", fontSize, false);
        viewLowerCrosshairs.setAction(new ViewerMenuAction("Lower Crosshairs", mango, viewer));
        viewMainCrosshairs = new MangoCheckBoxMenuItem("Main Crosshairs", "Toggle Main Crosshairs", fontSize, false);
        viewMainCrosshairs.setAction(new ViewerMenuAction("Main Crosshairs", mango, viewer));
        viewOrientation = new MangoCheckBoxMenuItem("Orientation", "Toggle Orientation", fontSize, false);
        viewOrientation.setAction(new ViewerMenuAction("Orientation", mango, viewer));

        // The three Main Slice items show short text but keep the full "Set Main Slice ..."
        // command. They are in no ButtonGroup; updateViewMenu checks exactly one of them when
        // getMainSliceDirection() returns 0, 1 or 2.
        viewMainSliceAxial = new MangoCheckBoxMenuItem(new ViewerMenuAction("Set Main Slice Axial", mango, viewer), "Set Main Slice Axial", fontSize, false);
        viewMainSliceAxial.setText("Axial");
        viewMainSliceAxial.setActionCommand("Set Main Slice Axial");

        viewMainSliceCoronal = new MangoCheckBoxMenuItem(new ViewerMenuAction("Set Main Slice Coronal", mango, viewer), "Set Main Slice Coronal", fontSize, false);
        viewMainSliceCoronal.setText("Coronal");
        viewMainSliceCoronal.setActionCommand("Set Main Slice Coronal");

        viewMainSliceSagittal = new MangoCheckBoxMenuItem(new ViewerMenuAction("Set Main Slice Sagittal", mango, viewer), "Set Main Slice Sagittal", fontSize, false);
        viewMainSliceSagittal.setText("Sagittal");
        viewMainSliceSagittal.setActionCommand("Set Main Slice Sagittal");

        JMenu mainSliceMenu = new MangoMenu("Main Slice", fontSize, false);
        mainSliceMenu.add(viewMainSliceAxial);
        mainSliceMenu.add(viewMainSliceCoronal);
        mainSliceMenu.add(viewMainSliceSagittal);

        viewROIStats = new MangoCheckBoxMenuItem("ROI Slice Stats", "Toggle ROI Slice Stats", fontSize, false);
        viewROIStats.setAction(new ViewerMenuAction("ROI Slice Stats", mango, viewer));
        viewLabels = new MangoCheckBoxMenuItem("Labels", "Toggle Labels", fontSize, false);
        viewLabels.setAction(new ViewerMenuAction("Labels", mango, viewer));
        viewROILinesMeasure = new MangoCheckBoxMenuItem("Ruler", "Toggle Ruler", fontSize, false);
        viewROILinesMeasure.setAction(new ViewerMenuAction("Ruler", mango, viewer));
        viewROILinesAngles = new MangoCheckBoxMenuItem("Angle", "Toggle Angle", fontSize, false);
        viewROILinesAngles.setAction(new ViewerMenuAction("Angle", mango, viewer));

        // Slice, Orthogonal (Tall) and Orthogonal (Wide) are the layout choices grouped below.
        viewSingle = new MangoCheckBoxMenuItem("Slice", "View Slice Only", fontSize, true);
        viewSingle.setAction(new ViewerMenuAction("Slice", mango, viewer));
        viewOrtho = new MangoCheckBoxMenuItem("Orthogonal (Tall)", "View Orthogonal (Tall)", fontSize, true);
        viewOrtho.setAction(new ViewerMenuAction("Orthogonal (Tall)", mango, viewer));
        viewWide = new MangoCheckBoxMenuItem("Orthogonal (Wide)", "View Orthogonal (Wide)", fontSize, true);
        viewWide.setAction(new ViewerMenuAction("Orthogonal (Wide)", mango, viewer));
        viewDicomOverlay = new MangoCheckBoxMenuItem("Annotations", "Annotations", fontSize, false);
        viewDicomOverlay.setAction(new ViewerMenuAction("Annotations", mango, viewer));

        // The ButtonGroup keeps at most one of the three layout items checked at a time.
        ButtonGroup bg = new ButtonGroup();
        bg.add(viewSingle);
        bg.add(viewOrtho);
        bg.add(viewWide);

        // Its text is rewritten on every updateViewMenu with the current zoom percentage.
        viewerZoomToggle = new MangoMenuItem(new ViewerMenuAction("Toggle Zoom", mango, viewer), "Toggle Zoom", fontSize, false);

        viewMenu.add(new JToolBar.Separator(new Dimension(0, 10)));
        viewMenu.add(viewOrientation);
        viewMenu.add(mainSliceMenu);
        viewMenu.add(new JToolBar.Separator(new Dimension(0, 10)));
        viewMenu.add(viewROILinesMeasure);
        viewMenu.add(viewROILinesAngles);
        viewMenu.add(new JToolBar.Separator(new Dimension(0, 10)));
        viewMenu.add(viewMainCrosshairs);
        viewMenu.add(viewLowerCrosshairs);
        viewMenu.add(new JToolBar.Separator(new Dimension(0, 10)));
        viewMenu.add(viewROIEdge);
        viewMenu.add(viewROIMask);
        viewMenu.add(viewROIStats);
        viewMenu.add(new JToolBar.Separator(new Dimension(0, 10)));
        viewMenu.add(viewDicomOverlay);
        viewMenu.add(viewLabels);
        viewMenu.add(new JToolBar.Separator(new Dimension(0, 10)));
        viewMenu.add(viewOverlaysCurrent);
        viewMenu.add(viewOverlaysAll);
        viewMenu.add(new JToolBar.Separator(new Dimension(0, 10)));
        viewMenu.add(viewerZoomToggle);
        viewMenu.add(new JToolBar.Separator(new Dimension(0, 10)));
        // Applets omit the layout choices.
        if (!mango.isApplet()) {
            viewMenu.add(viewSingle);
            viewMenu.add(viewOrtho);
            viewMenu.add(viewWide);
            viewMenu.add(new JToolBar.Separator(new Dimension(0, 10)));
        }

        viewMenu.addMenuListener(this);
        // Index 2, after File and Edit.
        mainMenuBar.add(viewMenu, 2);
    }

    /**
     * Minimize uses shortcut+M, Zoom In shortcut+'=' and Zoom Out shortcut+'-'.
     */
    private void makeAndAddWindowMenu() {
        windowMenu = new MangoMenu("Window", fontSize, true);
        windowMenu.setEnabled(true);
        windowMax = new MangoMenuItem(new ViewerMenuAction("Maximize", mango, viewer), "Maximize Window", fontSize, true);
        windowMin = new MangoMenuItem(new ViewerMenuAction("Minimize", mango, viewer), null, fontSize, true);
        windowMin.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_M, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        windowIncrement = new MangoMenuItem(new ViewerMenuAction("Zoom In", mango, viewer), null, fontSize, true);
        windowIncrement.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        windowDecrement = new MangoMenuItem(new ViewerMenuAction("Zoom Out", mango, viewer), null, fontSize, true);
        windowDecrement.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

        windowMenu.add(new JToolBar.Separator(new Dimension(0, 10)));
        windowMenu.add(windowMax);
        windowMenu.add(windowMin);
        windowMenu.add(new JToolBar.Separator(new Dimension(0, 10)));
        windowMenu.add(windowIncrement);
        windowMenu.add(windowDecrement);
        windowMenu.add(new JToolBar.Separator(new Dimension(0, 10)));
        windowMenu.addMenuListener(this);

        // Index 7, the last fixed menu; the applet Help menu and the flags come after it.
        mainMenuBar.add(windowMenu, 7);
    }

    /**
     * Called only outside applet mode. The label starts hidden until updateFlags shows it.
     */
    private void makeFlags() {
        dynamicROIFlag = new JLabel(FLAG_DYNAMIC_ROI);
        dynamicROIFlag.setForeground(Color.RED);

        dynamicROIFlag.setVisible(false);

        // The glue absorbs the spare width so the label is pushed to the right edge, and the strut
        // leaves 8 pixels after it.
        mainMenuBar.add(Box.createHorizontalGlue());
        mainMenuBar.add(dynamicROIFlag);
        mainMenuBar.add(Box.createHorizontalStrut(8));
    }

    /**
     * Updates the enabled status of the image statistic/analysis menu items
     *
     * @param enable
     */
    private void updateAnalysisMenu(boolean enable) {
        // With no ROI manager, hasROI and hasSelectedROI are both false.
        ROIManager manager = viewer.getROIManager();
        boolean hasManager = (manager != null);
        boolean hasROI = hasManager && manager.hasROI();
        boolean hasSelectedROI = hasManager && viewer.hasSelectedROIs();
        boolean hasSelectedLOI = viewer.hasSelectedLOIs();
        boolean hasSelectedPOI = viewer.hasSelectedPOIs();
        boolean showROIs = viewer.isShowingROI();
        boolean inWorkingState = viewer.isInWorkingState();
        // A series means more than one timepoint; a single-volume image disables the time-based
        // entries.
        boolean isTimeseries = (viewer.getCurrentVolume().getNumTimepoints() > 1);
        boolean isRGB = viewer.isRGB();

        analysisMenu.setEnabled(enable);
        // The two statistics submenus are disabled as a whole for RGB images.
        roiStats.setEnabled(enable && !isRGB);
        imageStats.setEnabled(enable && !isRGB);
        analysisTimeStats.setEnabled(!inWorkingState && isTimeseries && !isRGB);
        analysisAllVolsStats.setEnabled(!inWorkingState && isTimeseries && !isRGB);
        analysisVolStats.setEnabled(!inWorkingState && !isRGB);
        analysisAllSliceStats.setEnabled(!inWorkingState && !isRGB);
        analysisSliceStats.setEnabled(!inWorkingState && !isRGB);
        // For RGB images the time-based entries are hidden, not just disabled.
        analysisTimeStats.setVisible(!isRGB);
        analysisAllVolsStats.setVisible(!isRGB);

        // && binds tighter than ||, so the first part reads (hasROI && hasSelectedROI) ||
        // hasSelectedLOI || hasSelectedPOI, and every later term must also hold. Example: no ROI
        // but a selected line, ROIs shown, not working, 10 timepoints, not RGB gives enabled; the
        // same image with 1 timepoint gives disabled.
        analysisROITimeStats.setEnabled((hasROI && hasSelectedROI || hasSelectedLOI || hasSelectedPOI) && showROIs && !inWorkingState && isTimeseries && !isRGB);
        analysisAllROIVolsStats.setEnabled((hasROI && hasSelectedROI || hasSelectedLOI || hasSelectedPOI) && showROIs && !inWorkingState && isTimeseries && !isRGB);
        analysisROIVolStats.setEnabled((hasROI && hasSelectedROI || hasSelectedLOI || hasSelectedPOI) && showROIs && !inWorkingState && !isRGB);
        analysisROISliceStats.setEnabled((hasROI && hasSelectedROI || hasSelectedLOI || hasSelectedPOI) && showROIs && !inWorkingState && !isRGB);
        analysisAllROISliceStats.setEnabled((hasROI && hasSelectedROI || hasSelectedLOI || hasSelectedPOI) && showROIs && !inWorkingState && !isRGB);

        analysisROITimeStats.setVisible(!isRGB);
        analysisAllROIVolsStats.setVisible(!isRGB);
        analysisHistrogram.setEnabled(!inWorkingState && !isRGB);
        analysisCrosssection.setEnabled(!inWorkingState && !isRGB);
        analysisTimeseries.setEnabled(!inWorkingState && isTimeseries && !isRGB);
        // The Series plot is always visible but enabled only for non-RGB series.
        analysisTimeseries.setVisible(true);

        clusterAnalysis.setEnabled(!inWorkingState && !isRGB);
        clusterROIAnalysis.setEnabled(!inWorkingState && !isRGB);
        logicalManager.setEnabled(!inWorkingState && !isRGB);
        roiCounts.setEnabled(!inWorkingState && !isRGB);
    }

    /**
     * Updates the enabled status of the Edit menu items
     *
     * @param enable
     */
    private void updateEditMenu(boolean enable) {
        // The enable terms below are true whenever updateMenu calls this method, so the other
        // flags decide.
        editMenu.setEnabled(enable);

        boolean hasUndo = viewer.hasUndo();
        boolean hasRedo = viewer.hasRedo();
        boolean hasSelected = viewer.hasSelected();
        boolean canPaste = viewer.canPaste();
        boolean inWorkingState = viewer.isInWorkingState();
        boolean hasActivePolyline = viewer.hasActivePolyLine();
        boolean isTimeseries = viewer.isCurrentVolumeSeries();
        boolean isUsingTransform = viewer.isUsingTransform();
        boolean isRGB = viewer.isRGB();

        editFlip.setEnabled(enable);
        // Undo and Redo need history in that direction, no working state and a non-RGB image.
        undoROI.setEnabled(enable && hasUndo && !inWorkingState && !isRGB);
        redoROI.setEnabled(enable && hasRedo && !inWorkingState && !isRGB);
        editCopy.setEnabled(enable && hasSelected && !inWorkingState && !isRGB);
        editCut.setEnabled(enable && hasSelected && !inWorkingState && !isRGB);
        editPaste.setEnabled(enable && canPaste && !inWorkingState && !isRGB);
        // Delete works on either a selection or an active polyline.
        clearROI.setEnabled(enable && (hasSelected || hasActivePolyline) && !inWorkingState && !isRGB);
        editSelectAll.setEnabled(enable && !inWorkingState && !isRGB);
        editDeselectAll.setEnabled(enable && !inWorkingState && !isRGB);
        // Voxel editing is also blocked while a transform is in use.
        editPixel.setEnabled(enable && !isUsingTransform && !inWorkingState && !isRGB);
        editNotes.setEnabled(enable && !inWorkingState && !isRGB);
        // Flips, origin and range updates are not blocked for RGB images, unlike the items above.
        editFlipLR.setEnabled(enable && !inWorkingState);
        editFlipAP.setEnabled(enable && !inWorkingState);
        editFlipSI.setEnabled(enable && !inWorkingState);
        editOrigin.setEnabled(enable && !inWorkingState);
        editMaxMin.setEnabled(enable && !inWorkingState);
        editTimeseriesRange.setEnabled(enable && !inWorkingState);

        // The series range and label entries appear only for multi-timepoint images; labels are
        // also hidden in applets and for RGB.
        editTimeseriesRange.setVisible(isTimeseries);
        editSeriesLabels.setVisible(isTimeseries && !mango.isApplet() && !isRGB);
    }

    /**
     * Updates the enabled status of the File menu items
     *
     * @param enable
     */
    private void updateFileMenu(boolean enable) {
        // This first setting is overwritten further down, so the later line decides the final
        // state of Load ROI.
        fileLoadROI.setEnabled(enable);

        boolean imageLoaded = viewer.isImageLoaded();
        boolean canBeSaved = viewer.canBeSaved();
        boolean roiCanBeSaved = viewer.roiCanBeSaved(true);
        boolean overlaysCanBeSaved = viewer.overlayCanBeSaved();
        // Overlay loading is capped by stack size: 7 overlays leaves it enabled, 8 disables it.
        // The same cap also gates online ROI loading.
        boolean canAddOverlay = (viewer.getOverlayManager().getNumInStack() < 8);
        boolean hasOverlays = (viewer.getNumOverlays() > 0);
        boolean inWorkingState = viewer.isInWorkingState();
        // Overlay Onto needs at least one other viewer, so the count must exceed 1.
        boolean enoughViewers = (mango.getNumViewers() > 1);
        boolean isTempImage = viewer.isTempImage();
        boolean isRGB = viewer.isRGB();

        fileSave.setEnabled(canBeSaved && !inWorkingState && imageLoaded && !isRGB);
        fileSaveAs.setEnabled(!inWorkingState && imageLoaded && !isRGB);
        fileRevert.setEnabled(!isTempImage && !inWorkingState && imageLoaded);
        fileAddOverlay.setEnabled(canAddOverlay && !inWorkingState && imageLoaded && !isRGB);
        fileParametric.setEnabled(canAddOverlay && !inWorkingState && imageLoaded && !isRGB);
        fileOnlineOverlay.setEnabled(canAddOverlay && !inWorkingState && imageLoaded && !isRGB);
        fileOnlineROI.setEnabled(canAddOverlay && !inWorkingState && imageLoaded && !isRGB);
        fileClose.setEnabled(!inWorkingState && imageLoaded);
        showFile.setEnabled(!inWorkingState && imageLoaded);
        utilityInfo.setEnabled(!inWorkingState && imageLoaded);
        saveROI.setEnabled(roiCanBeSaved && !inWorkingState && imageLoaded && !isRGB);
        fileRemoveOverlay.setEnabled(hasOverlays && !inWorkingState && imageLoaded && !isRGB);
        fileLoadROI.setEnabled(!inWorkingState && imageLoaded && !isRGB);
        fileOverlay.setEnabled(!inWorkingState && enoughViewers && imageLoaded && !isRGB);
        fileSaveOverlays.setEnabled(!inWorkingState && hasOverlays && overlaysCanBeSaved && imageLoaded && !isRGB);

        // Every menu refresh also refreshes the window title.
        viewer.updateWindowTitle();
    }

    /**
     * Used to update the flag, which alerts user of flow state.
     */
    private void updateFlags() {
        // dynamicROIFlag is null in applet mode, where makeFlags is not called.
        if (dynamicROIFlag != null) {
            dynamicROIFlag.setVisible(viewer.getROIManager().isUsing4dROI());
        }
    }

    /**
     * Updates the enabled/disabled status of items in the Image menu
     */
    private void updateImageMenu(boolean enable) {
        boolean inWorkingState = viewer.isInWorkingState();
        // Counts the timepoints of getVolume(), whereas updateAnalysisMenu uses
        // getCurrentVolume().
        boolean isTimeseries = (viewer.getVolume().getNumTimepoints() > 1);
        // Build Surface is hidden, not just disabled, when the platform reports a sandbox.
        boolean canShowSurface = !Platform.isSandboxed();
        boolean isRGB = viewer.isRGB();

        arithmetic.setEnabled(enable && !inWorkingState && !isRGB);
        filter.setEnabled(enable && !inWorkingState && !isRGB);
        rankFilter.setEnabled(enable && !inWorkingState && !isRGB);
        transformTools.setEnabled(enable && !inWorkingState && !isRGB);
        timeseriesMake.setEnabled(enable && !inWorkingState && !isRGB);
        // Make Statistical Image is shown only for multi-timepoint images outside applets and RGB.
        timeseriesMake.setVisible(isTimeseries && !mango.isApplet() && !isRGB);
        viewSurface.setEnabled(enable && !inWorkingState && !isRGB);
        viewProjection.setEnabled(enable && !inWorkingState && !isRGB);
        viewSurface.setVisible(canShowSurface);
    }

    /**
     * Updates the Plugins menu
     *
     * @param enable
     */
    private void updatePluginMenu(boolean enable) {
        boolean isInWorkingState = viewer.isInWorkingState();

        if (pluginsMenu != null) {
            int count = pluginsMenu.getItemCount();
            for (int ctr = 0; ctr < count; ctr++) {
                // getItem returns null for children that are not menu items, such as separators,
                // hence the null check. The nested Scripts menu is a JMenuItem and is toggled here
                // too.
                JMenuItem jmi = pluginsMenu.getItem(ctr);
                if (jmi != null) {
                    if (jmi instanceof MangoMenuPlaceholderItem) {
                        // A placeholder item is enabled only when the moved-menu map holds false
                        // for its preference, besides the usual working-state test.
                        jmi.setEnabled(enable && !isInWorkingState && !Mango.getInstance().getMovedMenuMap().get(((MangoMenuPlaceholderItem) jmi).getPreference()));
                    } else {
                        jmi.setEnabled(enable && !isInWorkingState);
                    }
                }
            }
        }

        // Overrides the value the loop just gave Get More Plugins, so it stays usable even in a
        // working state.
        getMorePlugins.setEnabled(true);
    }

    /**
     * Updates the enabled status of the ROI menu items
     *
     * @param enable
     */
    private void updateROIMenu(boolean enable) {
        roiOpMenu.setEnabled(enable);
        ROIManager manager = viewer.getROIManager();
        boolean hasManager = (manager != null);
        boolean hasROI = hasManager && manager.hasROI();
        boolean hasSelected = viewer.hasSelected();
        boolean hasSelectedROI = hasManager && viewer.hasSelectedROIs();
        boolean inWorkingState = viewer.isInWorkingState();
        boolean isRGB = viewer.isRGB();

        // Propagate, Shrink Wrap, Convex Hull, Close, Open, Dilate and Erode all need an ROI and a
        // selected ROI.
        propogateROI.setEnabled(hasROI && hasSelectedROI && !inWorkingState && !isRGB);
        shrinkWrapROI.setEnabled(hasROI && hasSelectedROI && !inWorkingState && !isRGB);
        convexHullROI.setEnabled(hasROI && hasSelectedROI && !inWorkingState && !isRGB);
        // Reflect needs any selection, not specifically an ROI.
        reflectROI.setEnabled(hasSelected && !inWorkingState && !isRGB);
        mathROI.setEnabled(hasROI && !inWorkingState && !isRGB);
        closeROI.setEnabled(hasROI && hasSelectedROI && !inWorkingState && !isRGB);
        openROI.setEnabled(hasROI && hasSelectedROI && !inWorkingState && !isRGB);
        dilateROI.setEnabled(hasROI && hasSelectedROI && !inWorkingState && !isRGB);
        erodeROI.setEnabled(hasROI && hasSelectedROI && !inWorkingState && !isRGB);
        // Threshold and Add ROI need no existing ROI, only no working state and a non-RGB image.
        addROI.setEnabled(!inWorkingState && !isRGB);
        shapesROI.setEnabled(!inWorkingState && !isRGB);
    }

    /**
     * Updates the enabled status of the Window menu items
     *
     * @param enable
     */
    private void updateWindowMenu(boolean enable) {
        // All four Window items follow the single enable flag.
        windowDecrement.setEnabled(enable);
        windowIncrement.setEnabled(enable);
        windowMax.setEnabled(enable);
        windowMin.setEnabled(enable);
    }

    /**
     * Synchronizes a View menu item set with the viewer
     *
     * @param enable whether to enable them or not
     */
    private void updateViewMenu(boolean enable) {
        // The checked states below mirror the viewer, and the enabled states depend only on the
        // working state.
        viewMenu.setEnabled(enable);

        boolean showLowerCrosshairs = viewer.isShowingLowerCrosshairs();
        boolean showMainCrosshairs = viewer.isShowingMainCrosshairs();
        boolean showAllOverlay = viewer.isShowingAllOverlay();
        boolean showCurrentOverlay = viewer.isShowingCurrentOverlay();
        boolean showOrientation = viewer.isShowingOrientation();
        boolean showStats = viewer.isShowingROIStats();
        boolean isInWorkingState = viewer.isInWorkingState();

        viewLowerCrosshairs.setSelected(showLowerCrosshairs);
        viewMainCrosshairs.setSelected(showMainCrosshairs);
        // Edge and mask appear checked only when shown and the viewer is not hiding ROIs.
        viewROIEdge.setSelected(viewer.isShowingROIEdge() && !viewer.isViewerHideROI());
        viewROIMask.setSelected(viewer.isShowingROIMask() && !viewer.isViewerHideROI());
        viewROILinesMeasure.setSelected(viewer.isShowingRuler());
        viewROILinesAngles.setSelected(viewer.isShowingAngle());
        viewOrientation.setSelected(showOrientation);
        viewOverlaysCurrent.setSelected(showCurrentOverlay);
        viewOverlaysAll.setSelected(showAllOverlay);
        viewROIStats.setSelected(showStats);
        viewLabels.setSelected(viewer.isShowingLabels());
        viewSingle.setSelected(viewer.isSingleSliceMode());
        viewWide.setSelected(viewer.isOrthoWide());
        viewOrtho.setSelected(viewer.isOrthoSliceMode());
        // main slice direction: 0 = axial, 1 = coronal, 2 = sagittal
        viewMainSliceAxial.setSelected(viewer.getMainSliceDirection() == 0);
        viewMainSliceCoronal.setSelected(viewer.getMainSliceDirection() == 1);
        viewMainSliceSagittal.setSelected(viewer.getMainSliceDirection() == 2);

        viewLowerCrosshairs.setEnabled(!isInWorkingState);
        viewMainCrosshairs.setEnabled(!isInWorkingState);
        viewROIMask.setEnabled(!isInWorkingState);
        viewROIEdge.setEnabled(!isInWorkingState);
        viewOverlaysCurrent.setEnabled(!isInWorkingState);
        viewOverlaysAll.setEnabled(!isInWorkingState);
        viewOrientation.setEnabled(!isInWorkingState);
        viewROILinesMeasure.setEnabled(!isInWorkingState);
        viewROILinesAngles.setEnabled(!isInWorkingState);
        viewROIStats.setEnabled(!isInWorkingState);
        viewLabels.setEnabled(!isInWorkingState);
        viewOrtho.setEnabled(!isInWorkingState);
        viewWide.setEnabled(!isInWorkingState);
        viewSingle.setEnabled(!isInWorkingState);

        viewMainSliceAxial.setEnabled(!isInWorkingState);
        viewMainSliceCoronal.setEnabled(!isInWorkingState);
        viewMainSliceSagittal.setEnabled(!isInWorkingState);

        // Example: a zoom string of "200" gives "Toggle Zoom (200%)". Because the text changes,
        // the MENU_NAME_MAP key recorded at construction may no longer match the item's current
        // text.
        viewerZoomToggle.setText("Toggle Zoom (" + viewer.getZoomString() + "%)");
        viewerZoomToggle.setEnabled(!isInWorkingState);

        viewDicomOverlay.setSelected(viewer.isShowingDicomOverlay());
        viewDicomOverlay.setEnabled(!isInWorkingState);
    }

    /**
     * Registers, through reflection, every field of this class whose value is a menu item, so
     * fixed items become reachable by name or text.
     */
    private void addAllMenuItemFieldsToMap() {
        Field[] allFields = getClass().getDeclaredFields();

        for (Field field : allFields) {
            // isAssignableFrom holds when the field's declared type is JMenuItem or a supertype of
            // it, so JMenu fields (a subclass) and the JLabel are skipped. getDeclaredFields
            // returns fields in no fixed order, so which item wins a duplicate key is not fixed.
            if (field.getType().isAssignableFrom(JMenuItem.class)) {
                JMenuItem item = null;

                try {
                    // Reading a private field from its own class needs no setAccessible; if an
                    // exception occurs it is logged and the field is skipped, and null fields are
                    // skipped as well.
                    item = (JMenuItem) field.get(this);
                } catch (IllegalArgumentException ex) {
                    AppLogger.error(ex);
                } catch (IllegalAccessException ex) {
                    AppLogger.error(ex);
                }

                if (item != null) {
                    addMenuItemToMap(item);
                }
            }
        }
    }

    /**
     * StringUtils.isNotBlank rejects null, empty and whitespace-only strings, so an item without a
     * name lands only in the text map, and vice versa.
     */
    private void addMenuItemToMap(JMenuItem item) {
        String name = item.getName();
        if (StringUtils.isNotBlank(name)) {
            MENU_ACTION_MAP.put(name, item);
        }

        String text = item.getText();
        if (StringUtils.isNotBlank(text)) {
            MENU_NAME_MAP.put(text, item);
        }
    }

    /**
     * Only items present in MENU_ACTION_MAP are cleared, but their construction-time shortcuts,
     * such as Copy's, are removed too.
     */
    private void clearAllAccelerators() {
        Collection<JMenuItem> items = MENU_ACTION_MAP.values();
        for (JMenuItem item : items) {
            item.setAccelerator(null);
        }
    }

    /**
     * Position decides the key: actions[i] gets FUNCTION_KEY_CODES.get(i). An unknown label still
     * uses up its slot, so ["A", "unknown", "C"] gives A key 0, nothing key 1 and C key 2. A null
     * label makes the TreeMap lookup throw.
     */
    public void updateAllAccelerators(String[] actions) {
        clearAllAccelerators();

        for (int ctr = 0; ctr < actions.length; ctr++) {
            String actionLabel = actions[ctr];
            JMenuItem item = MENU_ACTION_MAP.get(actionLabel);
            if (item != null) {
                item.setAccelerator(KeyStroke.getKeyStroke(MangoPreferences.FUNCTION_KEY_CODES.get(ctr), 0));
            }
        }
    }

    /**
     * Looks up the component name first, then the display text; returns null when neither map
     * holds the string.
     */
    public JMenuItem getMenuItem(String action) {
        //tries to match the item name
        JMenuItem item = MENU_ACTION_MAP.get(action);

        //if null, tries to match the item text
        if (item == null) {
            // Text matches follow the last put for that text, which matters for shared labels such
            // as "Series".
            item = MENU_NAME_MAP.get(action);
        }

        return item;
    }
}
