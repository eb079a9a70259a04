/*
 * Builds a Swing menu bar for one image viewer window and keeps every item's enabled, visible and
 * checked state in step with that viewer. The constructor always builds the File menu, and builds
 * the Edit, View, Analysis, ROI, Image, Plugins and Window menus only when a viewer is given; each
 * builder puts its menu at a fixed index of the shared bar, so the builders must run in index
 * order. Every item wraps a ViewerMenuAction made from its label, the Mango parent and the viewer.
 * All eight top-level menus register this object as their listener, so opening any of them calls
 * update, which reads the viewer's state and runs each per-menu update method. getMenuItem maps
 * labels back to the stored items, falling back to the plugin and filter arrays.
 */
package edu.garsalio.ric.mango;

import edu.garsalio.ric.roi.ROIManager;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * <p>Title: ViewerMenu</p>
 * <p>Description: Menu bar for an orthogonal viewer</p>
 */
public class ViewerMenu implements MenuListener {

/**
 * Parent application, handed to every action and asked for the number of open viewers when the
 * File menu is updated.
 */
private final Mango mango;
/**
 * May be null when the one-argument constructor is used; then only the File menu exists and update
 * does nothing, because it checks for null first.
 */
private final OrthogonalViewer viewer;

//=============================================
// menu items
//=============================================
protected JMenuBar mainMenuBar = new JMenuBar();

protected JMenu fileMenu;
protected JMenu editMenu;
protected JMenu editFlip;
protected JMenu viewMenu;
protected JMenu analysisMenu;
protected JMenu imageOpMenu;
protected JMenu roiOpMenu;
protected JMenu windowMenu;
protected JMenu helpMenu;

protected JMenu imageStats;
protected JMenu roiStats;
protected JMenu fileExportVOI;
protected JMenu fileImportVOI;
protected JMenu plugins;
protected JMenu filter;

protected JMenuItem fileClose;
protected JMenuItem fileSave;
protected JMenuItem fileSaveAs;
protected JMenuItem fileRevert;
protected JMenuItem fileLoadROI;
protected JMenuItem fileAddOverlay;
protected JMenuItem fileRemoveOverlay;
protected JMenuItem fileOverlay;
protected JMenuItem fileParametric;
protected JMenuItem fileOnlineOverlay;
protected JMenuItem fileOnlineROI;
protected JMenuItem editFlipLR;
protected JMenuItem editFlipAP;
protected JMenuItem editFlipSI;
protected JMenuItem editOrigin;
protected JMenuItem editMaxMin;
protected JMenuItem editCopy;
protected JMenuItem editPaste;
protected JMenuItem editSelectAll;
protected JMenuItem editDeselectAll;
protected JMenuItem editCut;
protected JMenuItem editPixel;
protected JMenuItem editNotes;
protected JMenuItem editTimeseriesRange;


protected JMenuItem viewResults;
protected JMenuItem viewLowerCrosshairs;
protected JMenuItem viewMainCrosshairs;
protected JMenuItem viewROIMask;
protected JMenuItem viewROIEdge;
protected JMenuItem viewOverlaysCurrent;
protected JMenuItem viewOverlaysAll;
protected JMenuItem viewOrientation;
protected JMenuItem viewROILinesMeasure;
protected JMenuItem viewROILinesAngles;
protected JMenuItem viewROIStats;
protected JMenuItem viewSingle;
protected JMenuItem viewOrtho;
protected JMenuItem viewWide;

protected JMenuItem clusterAnalysis;
protected JMenuItem analysisVolStats;
protected JMenuItem analysisROIVolStats;
protected JMenuItem analysisSliceStats;
protected JMenuItem analysisROISliceStats;
protected JMenuItem analysisAllSliceStats;
protected JMenuItem analysisAllROISliceStats;
protected JMenuItem roiCounts;
protected JMenuItem logicalManager;
protected JMenuItem analysisHistrogram;
protected JMenuItem analysisCrosssection;
protected JMenuItem analysisTimeseries;
protected JMenuItem analysisTimeStats;
protected JMenuItem analysisROITimeStats;
protected JMenuItem analysisAllVolsStats;
protected JMenuItem analysisAllROIVolsStats;
protected JMenuItem windowMenuMinimize;
protected JMenuItem showFile;
protected JMenuItem utilityInfo;
protected JMenuItem addROI;
protected JMenuItem clearROI;
protected JMenuItem undoROI;
protected JMenuItem saveROI;
protected JMenuItem redoROI;
protected JMenuItem propogateROI;
protected JMenuItem shrinkWrapROI;
protected JMenuItem convexHullROI;
protected JMenuItem mathROI;
protected JMenuItem arithmetic;
protected JMenuItem reflectVertical;
protected JMenuItem reflectHorizontal;
protected JMenuItem transformTools;
protected JMenuItem closeROI;
protected JMenuItem openROI;
protected JMenuItem dilateROI;
protected JMenuItem erodeROI;
protected JMenuItem shapesROI;
protected JMenuItem smartToolsOption;
protected JMenuItem instructionsHelp;
protected JMenuItem rankFilter;
protected JMenuItem timeseriesMake;
protected JMenuItem viewSurface;
protected JMenuItem windowMax;
protected JMenuItem windowMin;
protected JMenuItem windowIncrement;
protected JMenuItem windowDecrement;


protected JMenuItem[] oldItemFunctionsKeys;
/**
 * Items that getMenuItem searches by their shown text. initializePluginsMenu fills it with plugin
 * items only, while the add methods refill it from every component of the Plugins menu, so it can
 * then hold null slots for separators.
 */
protected JMenuItem[] currentPlugins;
/**
 * Filter items that getMenuItem searches by text; filled like currentPlugins, with null slots
 * wherever the Filter menu holds a separator.
 */
protected JMenuItem[] currentFilters;
protected JMenuItem getMorePlugins;
protected JMenuItem viewMainSlice;
private JMenuItemSpecial viewProjection;

//=============================================
// constants
//=============================================
public static final int FONT_SIZE = 11;

//=============================================
// constructors
//=============================================
/**
 * Construct a ViewerMenu
 * @param parent Mango
 */
public ViewerMenu(Mango parent) {
  // Passes a null viewer, so the menu bar gets only the File menu, whose actions are built with
  // that null viewer.
  this(parent, null);
}
/**
 * Construct a ViewerMenu
 * @param parent Mango
 * @param viewer OrthogonalViewer
 */
public ViewerMenu(Mango parent, OrthogonalViewer viewer) {
    mango = parent;
    this.viewer = viewer;
    makeAndAddFileMenu();
    // The other builders read the viewer while they run (the Analysis builder calls
    // viewer.getVolume()), so they are skipped without one.
    if (this.viewer!=null) {
        makeAndAddEditMenu();
        makeAndAddViewMenu();
        makeAndAddAnalysisMenu();
        makeAndAddROIMenu();
        makeAndAddImageMenu();
        // The builders run in the order of their bar indexes 0 to 6 here and 7 for Window, because
        // each inserts at a fixed index and an index larger than the bar's current component count
        // would be rejected by the container.
        makeAndAddPluginsMenu();
        makeAndAddWindowMenu();
    }
    // Sets the initial enabled and checked states; it has no effect when the viewer is null or has
    // no volume yet.
    update();
}
/**
 * Rewrite the top level of menu
 */
public void remakeMenuBar() {
  // Clears the bar in place, so callers holding the JMenuBar from getMenuBar keep a valid
  // reference.
  mainMenuBar.removeAll();
  // Unlike the constructor, every builder runs here without a null check, so this needs a non-null
  // viewer; the order must stay 0 through 7 for the indexed inserts to succeed.
  makeAndAddFileMenu();
  makeAndAddEditMenu();
  makeAndAddViewMenu();
  makeAndAddAnalysisMenu();
  makeAndAddROIMenu();
  makeAndAddImageMenu();
  makeAndAddPluginsMenu();
  makeAndAddWindowMenu();
  // New items start in their default states, so update is called again to apply the viewer's
  // current state to them.
  update();
}
/**
 * Called when the menu is cancelled
 * @param e MenuEvent
 */
public void menuCanceled(MenuEvent e) {}
/**
 * Called when the menu is deselected
 * @param e MenuEvent
 */
public void menuDeselected(MenuEvent e) {}
/**
 * Called when the menu is selected
 * @param e MenuEvent
 */
public void menuSelected(MenuEvent e) {
    // Refreshes all menus, not just the one opened, each time any top-level menu opens, so the
    // states shown always match the viewer at that moment.
    update();
}

//--------------------------------
// menuitem class with custom font and border
//--------------------------------
class JMenuItemSpecial extends JMenuItem {
  private static final long serialVersionUID = 1L;

  /**
   * The item takes its label and behaviour from the action; the font is then set to the shared
   * small size.
   */
  public JMenuItemSpecial(AbstractAction aa) {
    super(aa);
    setFont(new Font("SansSerif", Font.PLAIN, FONT_SIZE));
    // An empty border with 4 pixels on the right only; top, left and bottom padding are zero.
    setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 4));
  }

  public JMenuItemSpecial(String text) {
    super(text);
    setFont(new Font("SansSerif", Font.PLAIN, FONT_SIZE));
    setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 4));
  }

  /**
   * Same as the action constructor but can use an italic face; the Plugins menu uses it for the
   * "Get More Plugins..." entry.
   */
  public JMenuItemSpecial(AbstractAction aa, boolean italic) {
    super(aa);
    setFont(new Font("SansSerif", italic ? Font.ITALIC : Font.PLAIN,
                     FONT_SIZE));
    setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 4));
  }
}
//--------------------------------
// checkbox class with custom font and border
//--------------------------------
class JCheckBoxMenuItemSpecial extends JCheckBoxMenuItem {
  private static final long serialVersionUID = 1L;

  /**
   * Check-box counterpart of JMenuItemSpecial with the same font and right padding; the View
   * menu's toggles are built from it.
   */
  public JCheckBoxMenuItemSpecial(AbstractAction aa) {
    super(aa);
    setFont(new Font("SansSerif", Font.PLAIN, FONT_SIZE));
    setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 4));
  }

  public JCheckBoxMenuItemSpecial(String text) {
    super(text);
    setFont(new Font("SansSerif", Font.PLAIN, FONT_SIZE));
    setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 4));
  }
}
//--------------------------------
// radio class with custom font and border
//--------------------------------
class JRadioButtonMenuItemSpecial extends JRadioButtonMenuItem {
  private static final long serialVersionUID = 1L;

  /**
   * Radio-button counterpart with the same font and padding as the other special items.
   */
  public JRadioButtonMenuItemSpecial(AbstractAction aa) {
    super(aa);
    setFont(new Font("SansSerif", Font.PLAIN, FONT_SIZE));
    setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 4));
  }

  public JRadioButtonMenuItemSpecial(String text) {
    super(text);
    setFont(new Font("SansSerif", Font.PLAIN, FONT_SIZE));
    setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 4));
  }
}
//--------------------------------
// menu class with custom font and border
//--------------------------------
class JMenuSpecial extends JMenu {
  private static final long serialVersionUID = 1L;

  /**
   * Every top-level menu and submenu in this class is a JMenuSpecial, so each one gets the two
   * listeners below tied to the outer viewer field.
   */
  public JMenuSpecial(String text) {
    super(text);
    setFont(new Font("SansSerif", Font.PLAIN, FONT_SIZE));
    setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 4));
    // When a menu belonging to a viewer that is not active is opened, that viewer's frame is
    // brought to the front first.
    addMenuListener(new MenuListener() {
      public void menuCanceled(MenuEvent ev) {}
      public void menuDeselected(MenuEvent ev) {}
      public void menuSelected(MenuEvent ev) {
          if (viewer != null && !viewer.isActive()) {
              viewer.getFrame().toFront();
          }
      }
    });
    // Hovering over a menu of an inactive viewer clears its selection, so moving the mouse across
    // the bar does not leave that viewer's menu open.
    addMouseListener( new MouseAdapter() {
      public void mouseEntered(MouseEvent me) {
          if (viewer != null && !viewer.isActive()) {
              setSelected(false);
          }
      }
      public void mouseExited(MouseEvent me) {}
    });

  }
}

//=============================================
// secondary menu construction
//=============================================
//--------------------------------
// file menu
//--------------------------------
/**
 * Make and add the file menu
 */
public void makeAndAddFileMenu() {
  // Every call makes new items and overwrites the fields, so after a rebuild the fields point only
  // at the items in the current bar.
  fileLoadROI = new JMenuItemSpecial(new ViewerMenuAction("Load ROI...",
                                                          mango,
                                                          viewer));

  fileOnlineOverlay = new JMenuItemSpecial(new ViewerMenuAction(
      "Load Online Overlay...",
      mango, viewer));

  fileOnlineROI = new JMenuItemSpecial(new ViewerMenuAction(
      "Load Online ROI...",
      mango, viewer));
  fileAddOverlay = new JMenuItemSpecial(new ViewerMenuAction(
      "Add Overlay...", mango, viewer));
  // The shortcut mask is the platform's menu key (Command on macOS, Control elsewhere), so this is
  // menu-key plus Shift plus O.
  fileAddOverlay.setAccelerator(KeyStroke.getKeyStroke(
      KeyEvent.VK_O,
      Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() |
      InputEvent.SHIFT_MASK));

  fileParametric = new JMenuItemSpecial(new ViewerMenuAction(
      "Add Parametric Overlay...",
      mango, viewer));

  fileClose = new JMenuItemSpecial(new ViewerMenuAction("Close", mango, viewer));
  fileClose.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W,
                                                  Toolkit.getDefaultToolkit().
      getMenuShortcutKeyMask()));

  utilityInfo = new JMenuItemSpecial(new ViewerMenuAction("Image Info", mango, viewer));
  utilityInfo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_I,
                                                  Toolkit.getDefaultToolkit().
      getMenuShortcutKeyMask()));

  showFile = new JMenuItemSpecial(new ViewerMenuAction("Show File", mango,
      viewer));

  saveROI = new JMenuItemSpecial(new ViewerMenuAction("Save ROI...",
                                                      mango, viewer));

  // Save uses menu-key plus S, while Save As below adds Shift to the same key so the two do not
  // clash.
  fileSave = new JMenuItemSpecial(new ViewerMenuAction("Save", mango, viewer));
  fileSave.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S,
                                                 Toolkit.getDefaultToolkit().
      getMenuShortcutKeyMask()));
  fileSaveAs = new JMenuItemSpecial(new ViewerMenuAction("Save As...",
                                                         mango, viewer));
  fileSaveAs.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S,
                                                   Toolkit.getDefaultToolkit().
                                                   getMenuShortcutKeyMask() |
      InputEvent.SHIFT_MASK));

  fileRevert = new JMenuItemSpecial(new ViewerMenuAction("Reload", mango,
      viewer));
  fileRemoveOverlay = new JMenuItemSpecial(new ViewerMenuAction(
      "Remove All Overlays",
      mango, viewer));

  fileOverlay = new JMenuItemSpecial(new ViewerMenuAction("Overlay Onto...",
                                                          mango, viewer));

  fileMenu = new JMenuSpecial("File");
  fileMenu.addMenuListener(this);

  // A zero-width, 10-pixel-tall toolbar separator serves as vertical spacing between groups of
  // items; one also opens and closes the menu.
  fileMenu.add(new JToolBar.Separator(new Dimension(0,10)));

   fileMenu.add(fileAddOverlay);
   fileMenu.add(fileParametric);
   fileMenu.add(fileOnlineOverlay);
   fileMenu.add(fileOverlay);

  fileMenu.add(new JToolBar.Separator(new Dimension(0,10)));
  fileMenu.add(fileLoadROI);
  fileMenu.add(fileOnlineROI);

  fileMenu.add(new JToolBar.Separator(new Dimension(0,10)));
  fileMenu.add(utilityInfo);
  fileMenu.add(showFile);

  fileMenu.add(new JToolBar.Separator(new Dimension(0,10)));
  fileMenu.add(fileClose);
  fileMenu.add(fileRevert);

  fileMenu.add(new JToolBar.Separator(new Dimension(0,10)));
  fileMenu.add(fileRemoveOverlay);

  fileMenu.add(new JToolBar.Separator(new Dimension(0,10)));
  fileMenu.add(fileSave);
  fileMenu.add(fileSaveAs);
  fileMenu.add(saveROI);

  fileMenu.add(new JToolBar.Separator(new Dimension(0,10)));
  // File always goes first on the bar; the other builders assume it is already at index 0.
  mainMenuBar.add(fileMenu, 0);
}
//--------------------------------
// edit menu
//--------------------------------
/**
 * Make and add the edit menu
 */
public void makeAndAddEditMenu() {
  // Flip Orientation is a submenu nested inside Edit; its three direction items are added below
  // once created.
  editFlip = new JMenuSpecial("Flip Orientation");
  // Sets the same font JMenuSpecial already applies, so the submenu matches the other items.
  editFlip.setFont(new Font("SansSerif", Font.PLAIN, FONT_SIZE));

  editFlipLR = new JMenuItemSpecial(new ViewerMenuAction("Left-Right", mango, viewer));
  editFlipAP = new JMenuItemSpecial(new ViewerMenuAction(
      "Anterior-Posterior",
      mango, viewer));
  editFlipSI = new JMenuItemSpecial(new ViewerMenuAction("Superior-Inferior",
      mango, viewer));
  editOrigin = new JMenuItemSpecial(new ViewerMenuAction("Origin...", mango, viewer));
  
  editPixel = new JMenuItemSpecial(new ViewerMenuAction("Voxel...", mango, viewer));
  editNotes = new JMenuItemSpecial(new ViewerMenuAction("Notes...", mango, viewer));
  
  editMaxMin = new JMenuItemSpecial(new ViewerMenuAction(
      "Update to Image Range",
      mango, viewer));
  
  editTimeseriesRange = new JMenuItemSpecial(new ViewerMenuAction(
      "Update to Time-series Range",
      mango, viewer));

  editCopy = new JMenuItemSpecial(new ViewerMenuAction("Copy", mango, viewer));
  editCopy.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C,
                                                   Toolkit.getDefaultToolkit().
                                                   getMenuShortcutKeyMask()));

  editCut = new JMenuItemSpecial(new ViewerMenuAction("Cut", mango, viewer));
  editCut.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X,
                                                   Toolkit.getDefaultToolkit().
                                                   getMenuShortcutKeyMask()));
  
  editPaste = new JMenuItemSpecial(new ViewerMenuAction("Paste", mango, viewer));
  editPaste.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V,
                                                   Toolkit.getDefaultToolkit().
                                                   getMenuShortcutKeyMask()));
  editSelectAll = new JMenuItemSpecial(new ViewerMenuAction(
      "Select All",
      mango, viewer));
  editSelectAll.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A,
                                                   Toolkit.getDefaultToolkit().
                                                   getMenuShortcutKeyMask()));
  editDeselectAll = new JMenuItemSpecial(new ViewerMenuAction(
      "Deselect All",
      mango, viewer));
  // Deselect All shares the A key with Select All and is told apart only by Shift.
  editDeselectAll.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A,
                                                   Toolkit.getDefaultToolkit().
                                                   getMenuShortcutKeyMask() |
   InputEvent.SHIFT_MASK));

  clearROI = new JMenuItemSpecial(new ViewerMenuAction("Delete", mango, viewer));
  // Delete has no modifier, so the plain Delete key removes the selection.
  clearROI.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE,0));
  
  undoROI = new JMenuItemSpecial(new ViewerMenuAction("Undo", mango, viewer));
  undoROI.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z,
                                               Toolkit.getDefaultToolkit().
                                               getMenuShortcutKeyMask()));
  
  redoROI = new JMenuItemSpecial(new ViewerMenuAction("Redo", mango, viewer));
  // Redo is menu-key plus Shift plus Z, the shifted form of Undo.
  redoROI.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z,
      Toolkit.getDefaultToolkit().
      getMenuShortcutKeyMask() |
InputEvent.SHIFT_MASK));
    
  editMenu = new JMenuSpecial("Edit");
  editMenu.addMenuListener(this);

  editFlip.add(editFlipLR);
  editFlip.add(editFlipAP);
  editFlip.add(editFlipSI);

  editMenu.add(new JToolBar.Separator(new Dimension(0,10)));
  
  editMenu.add(undoROI);
  editMenu.add(redoROI);

  editMenu.add(new JToolBar.Separator(new Dimension(0,10)));
  
  editMenu.add(editCut);
  editMenu.add(editCopy);
  editMenu.add(editPaste);
  editMenu.add(clearROI);
  
  editMenu.add(new JToolBar.Separator(new Dimension(0,10)));
  
  editMenu.add(editSelectAll);
  editMenu.add(editDeselectAll);
  
  editMenu.add(new JToolBar.Separator(new Dimension(0,10)));
  
  editMenu.add(editFlip);
  editMenu.add(editOrigin);
  editMenu.add(editPixel);
  editMenu.add(editNotes);

  editMenu.add(new JToolBar.Separator(new Dimension(0,10)));
  
  editMenu.add(editMaxMin);
  editMenu.add(editTimeseriesRange);

  editMenu.add(new JToolBar.Separator(new Dimension(0,10)));
  
  // Index 1 needs the File menu already at index 0.
  mainMenuBar.add(editMenu, 1);
}
//--------------------------------
// view menu
//--------------------------------
/**
 * Make and add the view menu
 */
public void makeAndAddViewMenu() {
  viewMenu = new JMenuSpecial("View");
  viewROIEdge = new JCheckBoxMenuItemSpecial("ROI Edge");
  viewROIMask = new JCheckBoxMenuItemSpecial("ROI Mask");

  // Each ROI display toggle's action gets its own item and the partner item, Edge with Mask and
  // Mask with Edge; the overlay pair below is wired the same way.
  viewROIEdge.setAction(new ViewerMenuAction("ROI Edge", mango, viewer, viewROIEdge, viewROIMask));
  viewROIMask.setAction(new ViewerMenuAction("ROI Mask", mango, viewer, viewROIMask, viewROIEdge));
  
  viewOverlaysCurrent = new JCheckBoxMenuItemSpecial("Current Overlay");
  viewOverlaysAll = new JCheckBoxMenuItemSpecial("All Overlays");
  viewOverlaysCurrent.setAction(new ViewerMenuAction("Current Overlay", mango, viewer, viewOverlaysCurrent, viewOverlaysAll));
  viewOverlaysAll.setAction(new ViewerMenuAction("All Overlays", mango, viewer, viewOverlaysAll, viewOverlaysCurrent));

  viewLowerCrosshairs = new JCheckBoxMenuItemSpecial("Lower Crosshairs");
  // The crosshair, orientation, stats, ruler, angle and layout toggles each pass only their own
  // item to their action.
  viewLowerCrosshairs.setAction(new ViewerMenuAction("Lower Crosshairs", mango, viewer, viewLowerCrosshairs));
  viewMainCrosshairs = new JCheckBoxMenuItemSpecial("Main Crosshairs");
  viewMainCrosshairs.setAction(new ViewerMenuAction("Main Crosshairs", mango, viewer, viewMainCrosshairs));
  viewOrientation = new JCheckBoxMenuItemSpecial("Orientation");
  viewOrientation.setAction(new ViewerMenuAction("Orientation", mango, viewer, viewOrientation));
  // Cycle Main Slice is a plain item, not a check box, so updateViewMenu never sets a checked
  // state on it.
  viewMainSlice = new JMenuItemSpecial("Cycle Main Slice");
  viewMainSlice.setAction(new ViewerMenuAction("Cycle Main Slice", mango, viewer,viewMainSlice)); 

  viewROIStats = new JCheckBoxMenuItemSpecial("ROI Slice Stats");
  viewROIStats.setAction(new ViewerMenuAction("ROI Slice Stats", mango, viewer, viewROIStats));

  viewROILinesMeasure = new JCheckBoxMenuItemSpecial("Ruler");
  viewROILinesMeasure.setAction(new ViewerMenuAction("Ruler", mango, viewer, viewROILinesMeasure));
  
  viewROILinesAngles = new JCheckBoxMenuItemSpecial("Angle");
  viewROILinesAngles.setAction(new ViewerMenuAction("Angle", mango, viewer, viewROILinesAngles));
  
  viewSingle = new JCheckBoxMenuItemSpecial("Slice");

  viewSingle.setAction(new ViewerMenuAction("Slice", mango, viewer,viewSingle));
  
  viewOrtho = new JCheckBoxMenuItemSpecial("Orthogonal (Tall)");
  viewOrtho.setAction(new ViewerMenuAction("Orthogonal (Tall)", mango, viewer, viewOrtho));
  viewWide = new JCheckBoxMenuItemSpecial("Orthogonal (Wide)");
  viewWide.setAction(new ViewerMenuAction("Orthogonal (Wide)", mango, viewer, viewWide));

  // The group makes the three layout choices exclusive: checking Slice, Orthogonal (Tall) or
  // Orthogonal (Wide) clears the other two.
  ButtonGroup group = new ButtonGroup();
  group.add(viewSingle);
  group.add(viewOrtho);
  group.add(viewWide);

  viewMenu.add(new JToolBar.Separator(new Dimension(0,10)));
  
  viewMenu.add(viewOrientation);
  viewMenu.add(viewMainSlice);

  viewMenu.add(new JToolBar.Separator(new Dimension(0,10)));

  viewMenu.add(viewROILinesMeasure);  
  viewMenu.add(viewROILinesAngles);
  
  viewMenu.add(new JToolBar.Separator(new Dimension(0,10)));
  viewMenu.add(viewMainCrosshairs);
  viewMenu.add(viewLowerCrosshairs);
  
  viewMenu.add(new JToolBar.Separator(new Dimension(0,10)));
  viewMenu.add(viewROIEdge);
  viewMenu.add(viewROIMask);
  viewMenu.add(viewROIStats);

  viewMenu.add(new JToolBar.Separator(new Dimension(0,10)));

  viewMenu.add(viewOverlaysCurrent);
  viewMenu.add(viewOverlaysAll);

  viewMenu.add(new JToolBar.Separator(new Dimension(0,10)));
  
  viewMenu.add(viewSingle);
  viewMenu.add(viewOrtho);
  viewMenu.add(viewWide);

  viewMenu.add(new JToolBar.Separator(new Dimension(0,10)));

  viewMenu.addMenuListener(this);
  // Index 2 needs File and Edit already at 0 and 1.
  mainMenuBar.add(viewMenu, 2);
}
//--------------------------------
// window menu
//--------------------------------
/**
 * Make and add the window menu
 */
public void makeAndAddWindowMenu() {
  windowMenu = new JMenuSpecial("Window");


  windowMax = new JMenuItemSpecial(new ViewerMenuAction("Maximize", mango, viewer));
  windowMin = new JMenuItemSpecial(new ViewerMenuAction("Minimize", mango, viewer));
  windowMin.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_M,
                                                 Toolkit.getDefaultToolkit().
      getMenuShortcutKeyMask()));

  windowIncrement = new JMenuItemSpecial(new ViewerMenuAction(
      "Zoom In",
      mango, viewer));
  // Zoom In and Zoom Out use menu-key with plus and minus.
  windowIncrement.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_PLUS,
      Toolkit.getDefaultToolkit().
      getMenuShortcutKeyMask()));
  windowDecrement = new JMenuItemSpecial(new ViewerMenuAction(
      "Zoom Out",
      mango, viewer));
  windowDecrement.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_MINUS,
      Toolkit.getDefaultToolkit().
      getMenuShortcutKeyMask()));

  windowMenu.add(new JToolBar.Separator(new Dimension(0,10)));
  
  windowMenu.add(windowMax);
  windowMenu.add(windowMin);
  
  windowMenu.add(new JToolBar.Separator(new Dimension(0,10)));
  
  windowMenu.add(windowIncrement);
  windowMenu.add(windowDecrement);
  
  windowMenu.add(new JToolBar.Separator(new Dimension(0,10)));
  
  windowMenu.addMenuListener(this);
  // Window goes last at index 7, so it is built after all other menus in both the constructor and
  // remakeMenuBar.
  mainMenuBar.add(windowMenu, 7);
}
//--------------------------------
// analysis menu
//--------------------------------
/**
 * Make and add the analysis menu
 */
public void makeAndAddAnalysisMenu() {
  // The frame count is read only here, to choose the label "Current Volume" or "Volume"; the label
  // is set at build time and update does not change it, so it changes only when the menu is
  // rebuilt.
  boolean isTimeseries = viewer.getVolume().getNumTimepoints()>1;
  
  analysisTimeStats = new JMenuItemSpecial(new ViewerMenuAction(
      "Time-series Stats", mango, viewer));
  // The action is named with the full command, but the shown text is shortened because the submenu
  // already says what kind of statistics it offers.
  analysisTimeStats.setText("Time-series");
  // The image and ROI versions both show "Time-series", and a button with no command reports its
  // text, so setting the full string keeps the commands of the two items distinct. The same
  // pattern repeats for every statistics item below.
  analysisTimeStats.setActionCommand("Time-series Stats");
  
  analysisROITimeStats =  new JMenuItemSpecial(new ViewerMenuAction(
      "Time-series ROI Stats", mango, viewer));
  analysisROITimeStats.setText("Time-series");
  analysisROITimeStats.setActionCommand("Time-series ROI Stats");
  
  analysisAllVolsStats = new JMenuItemSpecial(new ViewerMenuAction(
      "All Volumes Stats", mango, viewer));
  analysisAllVolsStats.setText("All Volumes");
  analysisAllVolsStats.setActionCommand("All Volumes Stats");
  
  analysisAllROIVolsStats = new JMenuItemSpecial(new ViewerMenuAction(
      "All Volumes ROI Stats", mango, viewer));
  analysisAllROIVolsStats.setText("All Volumes");
  analysisAllROIVolsStats.setActionCommand("All Volumes ROI Stats");
  
  analysisVolStats = new JMenuItemSpecial(new ViewerMenuAction(
      "Volume Stats", mango, viewer));
  analysisVolStats.setText(isTimeseries ?  "Current Volume" : "Volume");
  analysisVolStats.setActionCommand("Volume Stats");
  
  analysisROIVolStats = new JMenuItemSpecial(new ViewerMenuAction(
      "Volume ROI Stats", mango, viewer));
  analysisROIVolStats.setText(isTimeseries ?  "Current Volume" : "Volume");
  analysisROIVolStats.setActionCommand("Volume ROI Stats");
  
  analysisSliceStats = new JMenuItemSpecial(new ViewerMenuAction(
      "Current Slice Stats", mango, viewer));
  analysisSliceStats.setText("Current Slice");
  analysisSliceStats.setActionCommand("Current Slice Stats");
  
  analysisROISliceStats = new JMenuItemSpecial(new ViewerMenuAction(
      "Current Slice ROI Stats", mango, viewer));
  analysisROISliceStats.setText("Current Slice");
  analysisROISliceStats.setActionCommand("Current Slice ROI Stats");
  
  analysisAllSliceStats = new JMenuItemSpecial(new ViewerMenuAction(
      "All Slices Stats", mango, viewer));
  analysisAllSliceStats.setText("All Slices");
  analysisAllSliceStats.setActionCommand("All Slices Stats");
  
  analysisAllROISliceStats = new JMenuItemSpecial(new ViewerMenuAction(
      "All Slices ROI Stats", mango, viewer));
  analysisAllROISliceStats.setText("All Slices");
  analysisAllROISliceStats.setActionCommand("All Slices ROI Stats");

  // The ROI volume and slice items start disabled; updateAnalysisMenu re-enables them once an ROI,
  // line or point selection exists.
  analysisROIVolStats.setEnabled(false);
  analysisROISliceStats.setEnabled(false);
  
  clusterAnalysis = new JMenuItemSpecial(new ViewerMenuAction(
      "Find Overlay Clusters",
      mango, viewer));
  logicalManager = new JMenuItemSpecial(new ViewerMenuAction(
      "Create Overlay Logicals",
      mango, viewer));
  analysisMenu = new JMenuSpecial("Analysis");
  analysisMenu.addMenuListener(this);

  imageStats = new JMenuSpecial("Image Statistics");
  imageStats.setFont(new Font("SansSerif", Font.PLAIN, FONT_SIZE));
  roiStats = new JMenuSpecial("ROI Statistics");
  roiStats.setFont(new Font("SansSerif", Font.PLAIN, FONT_SIZE));

  analysisHistrogram = new JMenuItemSpecial(new ViewerMenuAction(
      "Histogram", mango, viewer));
  // The Time-series plot item is enabled by updateAnalysisMenu only when the volume has more than
  // one timepoint.
  analysisCrosssection = new JMenuItemSpecial(
			new ViewerMenuAction("Cross-section", mango, viewer));
		
		
			analysisTimeseries = new JMenuItemSpecial(
					new ViewerMenuAction("Time-series", mango, viewer));
		
  analysisMenu.add(new JToolBar.Separator(new Dimension(0,10)));
  
  analysisMenu.add(imageStats);
  analysisMenu.add(roiStats);

  analysisMenu.add(new JToolBar.Separator(new Dimension(0,10)));
  
  analysisMenu.add(clusterAnalysis);
  analysisMenu.add(logicalManager);
  
  analysisMenu.add(new JToolBar.Separator(new Dimension(0,10)));

  analysisMenu.add(analysisHistrogram);
  analysisMenu.add(analysisCrosssection);
  analysisMenu.add(analysisTimeseries);

  analysisMenu.add(new JToolBar.Separator(new Dimension(0,10)));

  // Both statistics submenus list their items in the same order: time-series, all volumes, volume,
  // all slices, current slice.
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
  
  // Index 3, after File, Edit and View.
  mainMenuBar.add(analysisMenu, 3);
}

/**
 * Returns the same bar object for the life of this menu; remakeMenuBar replaces its contents in
 * place.
 */
public JMenuBar getMenuBar() {
  return mainMenuBar;
}

//--------------------------------
// image operations menu/filters menu
//--------------------------------
/**
 * Make and add the image operations menu
 */
public void makeAndAddImageMenu() {
    // The rank filter item made below is not added to this menu directly; initializeFiltersMenu
    // places it inside the Filter submenu.
    arithmetic = new JMenuItemSpecial(new ViewerMenuAction(
        "Image Calculator...",
        mango, viewer));
    rankFilter = new JMenuItemSpecial(new ViewerMenuAction("Rank Filter...",
        mango, viewer));
    timeseriesMake = new JMenuItemSpecial(new ViewerMenuAction(
        "Make Statistical Image from Time-series...", mango, viewer));
    transformTools = new JMenuItemSpecial(new ViewerMenuAction("Transform...", mango,
    viewer));
    imageOpMenu = new JMenuSpecial("Image");
  filter = new JMenuSpecial("Filter");

  // Must run after rankFilter and filter are created, because it clears the Filter submenu and
  // adds rankFilter to it.
  initializeFiltersMenu();

  viewSurface =  new JMenuItemSpecial("Build Surface...");
  // The surface and projection actions are also given their own item, like the View toggles.
  viewSurface.setAction( new ViewerMenuAction("Build Surface...", mango, viewer,viewSurface));
	
  viewProjection =  new JMenuItemSpecial("Build Projection...");
  viewProjection.setAction( new ViewerMenuAction("Build Projection...", mango, 
			  viewer,viewProjection));

  
  imageOpMenu.add(new JToolBar.Separator(new Dimension(0,10)));
  imageOpMenu.addMenuListener(this);

  imageOpMenu.add(arithmetic);
    imageOpMenu.add(timeseriesMake);

    imageOpMenu.add(new JToolBar.Separator(new Dimension(0,10)));
    imageOpMenu.add(transformTools);
  imageOpMenu.add(filter);

  imageOpMenu.add(new JToolBar.Separator(new Dimension(0,10)));
 imageOpMenu.add(viewSurface);
 imageOpMenu.add(viewProjection);

  imageOpMenu.add(new JToolBar.Separator(new Dimension(0,10)));

  // Index 5 needs the ROI menu already at index 4, which is why makeAndAddROIMenu runs before this
  // builder.
  mainMenuBar.add(imageOpMenu, 5);
}
//--------------------------------
// plugins menu
//--------------------------------
/**
 * Make and add the plugins menu
 */
public void makeAndAddPluginsMenu() {
  plugins = new JMenuSpecial("Plugins");
  plugins.addMenuListener(this);
  // Created before initializePluginsMenu runs, since that method appends this item to the end of
  // the menu.
  getMorePlugins = new JMenuItemSpecial(new ViewerMenuAction(
      "Get More Plugins...",
      mango, viewer), true);

  initializePluginsMenu();
  // Index 6, between Image at 5 and Window at 7.
  mainMenuBar.add(plugins, 6);
}
//--------------------------------
// ROI operations menu
//--------------------------------
/**
 * Make and add the ROI menu
 */
public void makeAndAddROIMenu() {
  // The label here is "Threshold to ROI...", and "Add ROI..." belongs to shapesROI; getMenuItem
  // maps both names to these fields.
  addROI = new JMenuItemSpecial(new ViewerMenuAction("Threshold to ROI...", mango, viewer));

  shapesROI = new JMenuItemSpecial(new ViewerMenuAction("Add ROI...", mango, viewer));

  propogateROI = new JMenuItemSpecial(new ViewerMenuAction("Propagate...",
                                                           mango, viewer));

  shrinkWrapROI = new JMenuItemSpecial(new ViewerMenuAction("Shrink Wrap...",
                                                            mango, viewer));

  convexHullROI = new JMenuItemSpecial(new ViewerMenuAction("Convex Hull",
                                                            mango, viewer));

  closeROI = new JMenuItemSpecial(new ViewerMenuAction("Close...", mango, viewer));
  openROI = new JMenuItemSpecial(new ViewerMenuAction("Open...", mango, viewer));

  dilateROI = new JMenuItemSpecial(new ViewerMenuAction("Dilate...", mango, viewer));
  erodeROI = new JMenuItemSpecial(new ViewerMenuAction("Erode...", mango, viewer));

  roiCounts = new JMenuItemSpecial(new ViewerMenuAction("Navigate ROIs",
                                                        mango, viewer));
  mathROI = new JMenuItemSpecial(new ViewerMenuAction("ROI Logic Calculator...",
      mango, viewer));
  reflectVertical = new JMenuItemSpecial(new ViewerMenuAction(
      "Reflect About Vertical",
      mango,
      viewer));

reflectHorizontal = new JMenuItemSpecial(new ViewerMenuAction(
      "Reflect About Horizontal",
      mango,
      viewer));

  // Built with the other ROI items but not placed in the ROI menu; getMenuItem can still return it
  // as "Use Explicit Range".
  smartToolsOption = new JMenuItemSpecial(new ViewerMenuAction(
      "Use Explicit Range",
      mango, viewer));
  roiOpMenu = new JMenuSpecial("ROI");

  roiOpMenu.add(new JToolBar.Separator(new Dimension(0,10)));
  roiOpMenu.addMenuListener(this);

  roiOpMenu.add(mathROI);

  roiOpMenu.add(new JToolBar.Separator(new Dimension(0,10)));

  roiOpMenu.add(shapesROI);
  roiOpMenu.add(addROI);

  roiOpMenu.add(new JToolBar.Separator(new Dimension(0,10)));

  roiOpMenu.add(roiCounts);

  roiOpMenu.add(new JToolBar.Separator(new Dimension(0,10)));

  roiOpMenu.add(dilateROI);
  roiOpMenu.add(erodeROI);
  roiOpMenu.add(closeROI);
  roiOpMenu.add(openROI);

  roiOpMenu.add(new JToolBar.Separator(new Dimension(0,10)));
  
  roiOpMenu.add(shrinkWrapROI);
  roiOpMenu.add(convexHullROI);
  roiOpMenu.add(propogateROI);

  roiOpMenu.add(new JToolBar.Separator(new Dimension(0,10)));

  roiOpMenu.add(reflectVertical);
  roiOpMenu.add(reflectHorizontal);

  roiOpMenu.add(new JToolBar.Separator(new Dimension(0,10)));

  // Index 4, between Analysis at 3 and Image at 5.
  mainMenuBar.add(roiOpMenu, 4);

}
//=============================================
// menu update
//=============================================
/**
 * Update the edit menu
 */
public void updateEditMenu() {
    // Shortcut that treats the menu as enabled, so items depend only on the viewer's state.
    updateEditMenu(true);
}
/**
 * Update the edit menu
 */
public void updateEditMenu(boolean enable) {
    // Every item below needs enable to be true and the viewer to be outside its working state;
    // update only calls this with enable true.
    editMenu.setEnabled(enable);
    boolean hasUndo = viewer.hasUndo();
    boolean hasRedo = viewer.hasRedo();
    boolean hasSelected = viewer.hasSelected();
    boolean canPaste = viewer.canPaste();
    boolean inWorkingState = viewer.isInWorkingState();
    boolean hasActivePolyline = viewer.hasActivePolyLine();
    boolean isTimeseries = viewer.getVolume().getNumTimepoints()>1;
    boolean isUsingTransform = viewer.isIndexTransformMode();
    // Undo and redo also need something in the history in that direction.
    undoROI.setEnabled(enable&&hasUndo && !inWorkingState);
    redoROI.setEnabled(enable&&hasRedo && !inWorkingState);
    editCopy.setEnabled(enable&&hasSelected && !inWorkingState);
    editCut.setEnabled(enable&&hasSelected && !inWorkingState);
    editPaste.setEnabled(enable&&canPaste && !inWorkingState);
    // Delete works on either a selection or an active polyline; for example, with no selection but
    // a polyline in progress it stays enabled.
    clearROI.setEnabled(enable&&(hasSelected||hasActivePolyline) && !inWorkingState);

    editSelectAll.setEnabled(enable&&!inWorkingState);
    editDeselectAll.setEnabled(enable&&!inWorkingState);

    // Voxel editing is also disabled while the viewer is in index-transform mode.
    editPixel.setEnabled(enable&&!isUsingTransform && !inWorkingState);
    editNotes.setEnabled(enable&&!inWorkingState);
    
    editFlipLR.setEnabled(enable&&!inWorkingState);
    editFlipAP.setEnabled(enable&&!inWorkingState);
    editFlipSI.setEnabled(enable&&!inWorkingState);
    editOrigin.setEnabled(enable&&!inWorkingState);
  
    editMaxMin.setEnabled(enable&&!inWorkingState);
  
    editTimeseriesRange.setEnabled(enable&&!inWorkingState);
    // Visibility depends only on the frame count: the range item appears only for volumes with
    // more than one timepoint, even if it is disabled.
    editTimeseriesRange.setVisible(isTimeseries);
  }
/**
 * Gates the Image menu items by the enable flag and the working state; the time-series item is
 * also hidden for single-timepoint volumes.
 */
public void updateImageMenu(boolean enable) {
  boolean inWorkingState = viewer.isInWorkingState();
  boolean isTimeseries = viewer.getVolume().getNumTimepoints()>1;

  arithmetic.setEnabled(enable&&!inWorkingState);
  filter.setEnabled(enable&&!inWorkingState);

  rankFilter.setEnabled(enable&&!inWorkingState);
  transformTools.setEnabled(enable&&!inWorkingState);
  timeseriesMake.setEnabled(enable&&!inWorkingState);
  timeseriesMake.setVisible(isTimeseries);

  // Surface and projection depend only on the working state, not on the enable flag.
  viewSurface.setEnabled(!inWorkingState);
	viewProjection.setEnabled(!inWorkingState);

}
/**
 * Update the ROI menu
 */
public void updateROIMenu(boolean enable) {
    // Here enable affects only the top-level menu; the items below use only the ROI and
    // working-state checks.
    roiOpMenu.setEnabled(enable);
    ROIManager manager = viewer.getROIManager();
    // The manager may be null; the short-circuit checks below keep manager.hasROI from being
    // called on null and treat a missing manager as having no ROI.
    boolean hasManager = (manager!=null);
    boolean hasROI = hasManager && manager.hasROI();
    boolean hasSelected = viewer.hasSelected();
    boolean hasSelectedROI = hasManager && viewer.hasSelectedROIs();
    boolean inWorkingState = viewer.isInWorkingState();

    // Propagate, shrink wrap, convex hull, close, open, dilate and erode all need an existing ROI,
    // a selected ROI and no working state.
    propogateROI.setEnabled(hasROI && hasSelectedROI && !inWorkingState);
    shrinkWrapROI.setEnabled(hasROI && hasSelectedROI && !inWorkingState);
    convexHullROI.setEnabled(hasROI && hasSelectedROI && !inWorkingState);
  
    // Reflection checks the viewer's general selection, not a selected ROI.
    reflectVertical.setEnabled(hasSelected && !inWorkingState);
    reflectHorizontal.setEnabled(hasSelected && !inWorkingState);
	
    mathROI.setEnabled(hasROI && !inWorkingState);

    closeROI.setEnabled(hasROI && hasSelectedROI && !inWorkingState);
    openROI.setEnabled(hasROI && hasSelectedROI && !inWorkingState);
  
    dilateROI.setEnabled(hasROI && hasSelectedROI && !inWorkingState);
    erodeROI.setEnabled(hasROI && hasSelectedROI && !inWorkingState);
    
    // Threshold to ROI and Add ROI create new ROIs, so they need only the viewer to be outside its
    // working state.
    addROI.setEnabled(!inWorkingState);
    shapesROI.setEnabled(!inWorkingState);
}
/**
 * Init filters menu
 */
public void initializeFiltersMenu() {

  // Filter names come from the singleton's filter manager, not from the mango field.
  String[] allFilters = Mango.getInstance().getFilterManager().getAllFilterNames();
 currentFilters = new JMenuItem[allFilters.length];

  // Clearing first makes repeat calls safe; the rank filter item and two separators are always put
  // back before any named filters.
  filter.removeAll();
  filter.add(new JToolBar.Separator(new Dimension(0,10)));
  filter.add(rankFilter);
  filter.add(new JToolBar.Separator(new Dimension(0,10)));
  // With no filters the method stops here, leaving only separator, Rank Filter and separator,
  // without the closing separator, and currentFilters is an empty array.
  if (allFilters == null || allFilters.length <= 0) {return;}

  // For filters A and B the submenu becomes separator, Rank Filter, separator, A, B, separator,
  // and currentFilters holds A and B in that order.
  for (int ctr = 0; ctr < allFilters.length; ctr++) {
    JMenuItemSpecial tempItem = new JMenuItemSpecial(new ViewerMenuAction(allFilters[ctr],
      mango,
      viewer));
    tempItem.setText(allFilters[ctr]);
    // The "Filter|" prefix on the command marks the item as a filter; its shown text stays the
    // bare name, which getMenuItem matches.
    tempItem.setActionCommand("Filter|"+allFilters[ctr]);

    currentFilters[ctr] = tempItem;
    filter.add(tempItem);
  }
  filter.add(new JToolBar.Separator(new Dimension(0,10)));
}
/**
 * Init plugins menu; the "Get More Plugins..." item is always added
 */

public void initializePluginsMenu() {

  // Plugin names come from a static lookup on Mango.
  String[] allPlugins = Mango.getPluginNames();
  // The menu is cleared and refilled only when at least one plugin exists; otherwise
  // currentPlugins is not reset, and the closing items are appended to whatever the menu already
  // holds (nothing, when called from makeAndAddPluginsMenu on a new menu).
  if (allPlugins != null && allPlugins.length > 0) {

  plugins.removeAll();

  plugins.add(new JToolBar.Separator(new Dimension(0,10)));

  int num = (allPlugins!=null)?allPlugins.length:0;

  currentPlugins = new JMenuItem[num];

  int index = 0;

  if (allPlugins!=null) {
    
    for (int ctr = 0; ctr < allPlugins.length; ctr++) {
        JMenuItemSpecial tempItem = new JMenuItemSpecial(new ViewerMenuAction(allPlugins[ctr],
              mango,
        viewer));
        tempItem.setText(allPlugins[ctr]);
        tempItem.setActionCommand("Plugin|"+allPlugins[ctr]);

        plugins.add(tempItem);
        // index keeps pace with ctr, so slot i holds plugin i; for plugins A and B the menu ends
        // as separator, A, B, separator, Get More Plugins..., separator.
        currentPlugins[index++] = tempItem;
    }
  }
  }

  // These three lines run whether or not plugins were found, so "Get More Plugins..." is always
  // the last item.
  plugins.add(new JToolBar.Separator(new Dimension(0,10)));
  plugins.add(getMorePlugins);
  plugins.add(new JToolBar.Separator(new Dimension(0,10)));
}

/**
 * Adds one plugin to an already built menu without rebuilding it.
 */
public void addPluginMenuItem(String item) {
    JMenuItemSpecial tempItem = new JMenuItemSpecial(new ViewerMenuAction(item, mango, viewer));
    tempItem.setText(item);
    tempItem.setActionCommand("Plugin|"+item);

    // Index 1 is just after the leading separator, so the newest plugin appears at the top of the
    // list.
    plugins.add(tempItem, 1);

  // When the plugin list holds exactly one name, a separator goes just below the new item. For an
  // empty menu of separator, Get More, separator, the insert gives separator, new, Get More,
  // separator, and this step gives separator, new, separator, Get More, separator, the same layout
  // as initializePluginsMenu makes for one plugin.
  if (Mango.getPluginNames().length==1)
    plugins.add(new JToolBar.Separator(new Dimension(0,10)), 2);

    // Rebuilt from every menu component; getItem gives null for separators, so the array holds
    // null slots as well as the Get More Plugins item, and getMenuItem skips the nulls.
    currentPlugins = new JMenuItem[plugins.getItemCount()];

    for (int ctr=0;ctr<currentPlugins.length; ctr++) {
    currentPlugins[ctr] = plugins.getItem(ctr);
    
  }

}
public void addFilterMenuItem(String item) {
    JMenuItemSpecial tempItem = new JMenuItemSpecial(new ViewerMenuAction(item, mango, viewer));
    tempItem.setText(item);
    tempItem.setActionCommand("Filter|"+item);
    
    // Index 3 follows separator, Rank Filter, separator, so the new filter goes first among the
    // named filters.
    filter.add(tempItem, 3);

    // As in addPluginMenuItem, the array now spans the whole submenu, including Rank Filter and
    // null slots for separators.
    currentFilters = new JMenuItem[filter.getItemCount()];

    for (int ctr=0;ctr<currentFilters.length; ctr++) {
    currentFilters[ctr] = filter.getItem(ctr);
    
  }

}
/**
 * Native processes go into the Plugins menu with a "Native|" command prefix and the same insertion
 * and separator rule as addPluginMenuItem.
 */
public void addNativeProcessMenuItem(String natName) {

  JMenuItemSpecial tempItem = new JMenuItemSpecial(new ViewerMenuAction(natName,
        mango,
        viewer));
  tempItem.setText(natName);
    tempItem.setActionCommand("Native|"+natName);

    plugins.add(tempItem, 1);

  if (Mango.getPluginNames().length==1)
    plugins.add(new JToolBar.Separator(new Dimension(0,10)), 2);

    currentPlugins = new JMenuItem[plugins.getItemCount()];

    for (int ctr=0;ctr<currentPlugins.length; ctr++) {
    currentPlugins[ctr] = plugins.getItem(ctr);
    
  }

}


public void updateViewMenu(boolean enable) {
    // The enable flag only affects the top-level menu; each toggle's checked state copies a viewer
    // flag and each toggle is disabled in the working state.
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

    // Edge and mask are shown unchecked while the viewer hides ROIs, even if their own flags are
    // set.
    viewROIEdge.setSelected(viewer.isShowingROIEdge() && !viewer.isViewerHideROI());

    viewROIMask.setSelected(viewer.isShowingROIMask() && !viewer.isViewerHideROI());
    
    viewROILinesMeasure.setSelected(viewer.isShowingRuler());
  
    viewROILinesAngles.setSelected(viewer.isShowingAngle());
  
    viewOrientation.setSelected(showOrientation);

    viewOverlaysCurrent.setSelected(showCurrentOverlay);
    viewOverlaysAll.setSelected(showAllOverlay);

    viewROIStats.setSelected(showStats && !isInWorkingState);
    
    // In the working state all three layout choices are set unchecked, whatever the viewer's mode.
    viewSingle.setSelected( viewer.isSingleSliceMode() && !isInWorkingState);
    
    viewWide.setSelected( viewer.isOrthoWide() && !isInWorkingState);
    
    viewOrtho.setSelected( viewer.isOrthoSliceMode() && !isInWorkingState);
    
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
    
    viewOrtho.setEnabled(!isInWorkingState);
    
    viewWide.setEnabled(!isInWorkingState);
    
    viewSingle.setEnabled(!isInWorkingState);

  }
/**
 * Every item in the Plugins menu follows the enable flag and the working state, including native
 * process items.
 */
public void updatePluginMenu(boolean enable) {
  boolean isInWorkingState = viewer.isInWorkingState();
        
  int count;

  if (plugins != null) {
    count = plugins.getItemCount();
     for (int ctr = 0; ctr < count; ctr++) {
       // getItem returns null for separators, so those slots are skipped.
       JMenuItem jmi = plugins.getItem(ctr);
       if (jmi != null) {
        jmi.setEnabled(enable&&!isInWorkingState);
       }
     }
  }
  // The loop above may have disabled Get More Plugins; it is re-enabled afterwards so it stays
  // available in the working state.
  getMorePlugins.setEnabled(true);
}
/**
 * Update the analysis menu
 */
public void updateAnalysisMenu(boolean enable) {
    analysisMenu.setEnabled(enable);
    ROIManager manager = viewer.getROIManager();
    boolean hasManager = (manager!=null);
    boolean hasROI = hasManager && manager.hasROI();
    boolean hasSelectedROI = hasManager && viewer.hasSelectedROIs();
    boolean hasSelectedLOI = viewer.hasSelectedLOIs();
    boolean hasSelectedPOI = viewer.hasSelectedPOIs();

    boolean showROIs = viewer.isShowingROI();
    boolean inWorkingState = viewer.isInWorkingState();

    // The frame count is read from the current volume, unlike the build step, which reads
    // getVolume for its labels.
    boolean isTimeseries = viewer.getCurrentVolume().getNumTimepoints()>1;
    // Time-series and all-volumes statistics make sense only with more than one timepoint, so they
    // stay disabled otherwise.
    analysisTimeStats.setEnabled(!inWorkingState && isTimeseries);
    analysisAllVolsStats.setEnabled(!inWorkingState && isTimeseries);
    analysisVolStats.setEnabled(!inWorkingState);
    analysisAllSliceStats.setEnabled(!inWorkingState);
    analysisSliceStats.setEnabled(!inWorkingState);
    
    analysisTimeStats.setVisible(true);
    analysisAllVolsStats.setVisible(true);
    
    // && binds tighter than ||, so the test is (ROI present and ROI selected) or line selected or
    // point selected. For example, with no ROI but a selected line, ROIs shown, no working state
    // and 10 timepoints, this item is enabled.
    analysisROITimeStats.setEnabled((hasROI && hasSelectedROI || hasSelectedLOI || hasSelectedPOI) && showROIs && !inWorkingState && isTimeseries);
    analysisAllROIVolsStats.setEnabled((hasROI && hasSelectedROI || hasSelectedLOI || hasSelectedPOI) && showROIs && !inWorkingState && isTimeseries);
    // The volume and slice ROI statistics use the same selection rule without the timepoint check.
    analysisROIVolStats.setEnabled((hasROI && hasSelectedROI || hasSelectedLOI || hasSelectedPOI) && showROIs && !inWorkingState);
    analysisROISliceStats.setEnabled((hasROI && hasSelectedROI || hasSelectedLOI || hasSelectedPOI) && showROIs && !inWorkingState);
    analysisAllROISliceStats.setEnabled((hasROI && hasSelectedROI || hasSelectedLOI || hasSelectedPOI) && showROIs && !inWorkingState);
    
    analysisROITimeStats.setVisible(true);
    analysisAllROIVolsStats.setVisible(true);

    analysisHistrogram.setEnabled(!inWorkingState);
    analysisCrosssection.setEnabled(!inWorkingState);
    // The time-series plot is always visible but enabled only for volumes with more than one
    // timepoint.
    analysisTimeseries.setEnabled(!inWorkingState && isTimeseries);
    analysisTimeseries.setVisible(true);

    clusterAnalysis.setEnabled(!inWorkingState);
    logicalManager.setEnabled(!inWorkingState);
    roiCounts.setEnabled(!inWorkingState);
  }
public void updateWindowMenu(boolean enable) {
    windowMenu.setEnabled(enable);
    boolean inWorkingState = viewer.isInWorkingState();
    
    // This second call replaces the one above, so the menu's final enabled state depends only on
    // the working state.
    windowMenu.setEnabled(!inWorkingState);
    windowMax.setEnabled(!inWorkingState);
    windowMin.setEnabled(!inWorkingState);
    windowIncrement.setEnabled(!inWorkingState);
    windowDecrement.setEnabled(!inWorkingState);
  }
/**
 * Update the file menu
 */
public void updateFileMenu(boolean enable) {
    // This setting is replaced further down, where Load ROI is set from the working state alone.
    fileLoadROI.setEnabled(enable);
    boolean canBeSaved = viewer.canBeSaved();
    boolean roiCanBeSaved = viewer.roiCanBeSaved(true);
    // Overlays are capped by the stack size: with 7 in the stack adding stays enabled, with 8 it
    // is disabled.
    boolean canAddOverlay = viewer.getOverlayManager().getNumInStack()<8;
    // Remove All Overlays needs at least one overlay loaded.
    boolean canRemoveOverlay = viewer.getNumOverlays()>0;
    boolean inWorkingState = viewer.isInWorkingState();
    // Overlay Onto needs a second viewer to receive the overlay, so it is disabled while only one
    // viewer is open.
    boolean enoughViewers = mango.getNumViewers()>1;
    boolean isTempImage = viewer.isTempImage();
    
    fileSave.setEnabled(canBeSaved && !inWorkingState);
    fileSaveAs.setEnabled(!inWorkingState);
    // Reload is disabled for temporary images.
    fileRevert.setEnabled(!isTempImage && !inWorkingState);
    fileAddOverlay.setEnabled(canAddOverlay && !inWorkingState);
    fileParametric.setEnabled(canAddOverlay && !inWorkingState);
    fileOnlineOverlay.setEnabled(canAddOverlay && !inWorkingState);
    // Loading an online ROI is limited by the same overlay cap as adding an overlay.
    fileOnlineROI.setEnabled(canAddOverlay && !inWorkingState);
    fileClose.setEnabled(!inWorkingState);
    showFile.setEnabled(!inWorkingState);
    utilityInfo.setEnabled(!inWorkingState);
    saveROI.setEnabled(roiCanBeSaved && !inWorkingState);
    fileRemoveOverlay.setEnabled(canRemoveOverlay && !inWorkingState);
    fileLoadROI.setEnabled(!inWorkingState);
    fileOverlay.setEnabled(!inWorkingState&&enoughViewers);
    // Each update also refreshes the viewer's window title.
    viewer.updateWindowTitle();
}
/**
 * Update mango's menus
 */
public void updateMenu() {
    // Public alias for update.
    update();
}
public void update() {
    // The null check comes first and short-circuits, so hasVolume is never called on a null
    // viewer.
    boolean enable = viewer != null && viewer.hasVolume();
    // The viewer can veto the refresh; when it does, every item keeps its previous state. Because
    // of this check enable is always true inside the block.
    if (enable && viewer.canUpdateMenu()){
        updateFileMenu(enable);
        updateEditMenu(enable);
        updateViewMenu(enable);
        updateAnalysisMenu(enable);
        updateImageMenu(enable);
        updateROIMenu(enable);
        updatePluginMenu(enable);
        updateWindowMenu(enable);
    }
}
//=============================================
// Accessor methods
//=============================================
/**
 * Get menu item according to name
 * @param name String
 * @return JMenuItem
 */
public JMenuItem getMenuItem(String name) {
  // Looks up an item by its action label with exact, case-sensitive matching; name must not be
  // null because equals is called on it. Fields of menus that were never built are null and are
  // returned as such.
  if (name.equals("Overlay Onto...")) {
    return fileOverlay;
  } else
  if (name.equals("Load ROI...")) {
    return fileLoadROI;
  } else
  if (name.equals("Remove All Overlays")) {
    return fileRemoveOverlay;
  } else
  if (name.equals("Save ROI...")) {
    return saveROI;
  } else
  if (name.equals("Reload")) {
    return fileRevert;
  } else
  if (name.equals("Flip Left-Right")) {
    // The three flip items are looked up with a "Flip " prefix, although their own labels are just
    // the direction.
    return editFlipLR;
  } else
  if (name.equals("Flip Anterior-Posterior")) {
    return editFlipAP;
  } else
  if (name.equals("Flip Superior-Inferior")) {
    return editFlipSI;
  } else
  if (name.equals("Origin...")) {
    return editOrigin;
  } else
  if (name.equals("Voxel...")) {
    return editPixel;
  } else
  if (name.equals("Notes...")) {
    return editNotes;
  } else
  if (name.equals("Update to Image Range")) {
    return editMaxMin;
  } else
  if (name.equals("Update to Time-series Range")) {
      return editTimeseriesRange;
  } else
  if (name.equals("Orientation")) {
    return viewOrientation;
  } else
  if (name.equals("Main Crosshairs")) {
    return viewMainCrosshairs;
  } else
  if (name.equals("Lower Crosshairs")) {
    return viewLowerCrosshairs;
  } else
  if (name.equals("ROI Edge")) {
    return viewROIEdge;
  } else
  if (name.equals("ROI Slice Stats")) {
    return viewROIStats;
  } else
  if (name.equals("ROI Mask")) {
    return viewROIMask;
  } else
  if (name.equals("Ruler")) {
    return viewROILinesMeasure;
  }else
  if (name.equals("Angle")) {
    return viewROILinesAngles;
  } else
  if (name.equals("Slice")) {
    return viewSingle;
  } else
  if (name.equals("Orthogonal (Tall)")) {
    return viewOrtho;
  } else
  if (name.equals("Orthogonal (Wide)")) {
    return viewWide;
  } else
  if (name.equals("Volume Stats")) {
    return analysisVolStats;
  } else
  if (name.equals("Volume ROI Stats")) {
    return analysisROIVolStats;
  } else
  if (name.equals("Current Slice Stats")) {
    return analysisSliceStats;
  } else
  if (name.equals("Current Slice ROI Stats")) {
    return analysisROISliceStats;
  } else
  if (name.equals("All Slices Stats")) {
    return analysisAllSliceStats;
  } else
  if (name.equals("All Slices ROI Stats")) {
    return analysisAllROISliceStats;
  } else
  if (name.equals("Histogram")) {
    return analysisHistrogram;
  } else
  if (name.equals("Cross-section")) {
     return analysisCrosssection;
  } else
  if (name.equals("Time-series")) {
       return analysisTimeseries;
  } else
  if (name.equals("Image Calculator...")) {
    return arithmetic;
  } else
  if (name.equals("Rank Filter...")) {
    return rankFilter;
  } else
  if (name.equals("ROI Logic Calculator...")) {
    return mathROI;
  } else
  if (name.equals("Transform...") || name.equals("Transform Tools...")) {
    return transformTools;
  } else
  if (name.equals("Threshold to ROI...")) {
    return addROI;
  } else
  if (name.equals("Reflect About Vertical")) {
    return reflectVertical;
  } else
  if (name.equals("Reflect About Horizontal")) {
    return reflectHorizontal;
  } else
  if (name.equals("Shrink Wrap...")) {
    return shrinkWrapROI;
  } else
  if (name.equals("Convex Hull")) {
    return convexHullROI;
  } else
  if (name.equals("Propagate...")) {
    return propogateROI;
  } else
  if (name.equals("Open...")) {
    return openROI;
  } else
  if (name.equals("Close...")) {
    return closeROI;
  } else
  if (name.equals("Dilate...")) {
    return dilateROI;
  } else
  if (name.equals("Erode...")) {
    return erodeROI;
  } else
  if (name.equals("All Overlays")) {
    return viewOverlaysAll;
  } else
  if (name.equals("Current Overlay")) {
    return viewOverlaysCurrent;
  } else
  if (name.equals("Orthogonal Slices")) {
    return viewOrtho;
  } else
  if (name.equals("Make Statistical Image from Time-series...")) {
      return timeseriesMake;
  } else
  if (name.equals("Build Surface...")) {
	return viewSurface;
  } else
  if (name.equals("Use Explicit Range")) {
    return smartToolsOption;
  } else
  if (name.equals("Add ROI...")) {
    return shapesROI;
  } else
  if (name.equals("Navigate ROIs")) {
    return roiCounts;
  } else
  if (name.equals("Create Overlay Logicals")) {
    return logicalManager;
  } else
  if (name.equals("Find Overlay Clusters")) {
    return clusterAnalysis;
  }
  // When no fixed name matches, plugin items are checked by shown text first, then filter items,
  // and the first match wins; null slots left by separators are skipped.
  if (currentPlugins != null && currentPlugins.length > 0) {
    for (int ctr=0; ctr<currentPlugins.length; ctr++) {
      if (currentPlugins[ctr] != null && name.equals(currentPlugins[ctr].getText())) {
        return currentPlugins[ctr];
      }
    }
  }
  if (currentFilters != null && currentFilters.length > 0) {
    for (int ctr=0; ctr<currentFilters.length; ctr++) {
      if (currentFilters[ctr] != null && name.equals(currentFilters[ctr].getText())) {
        return currentFilters[ctr];
      }
    }
  }
  // Any name not found in the fixed names, plugins or filters gives null, so callers must check
  // the result.
  return null;
}

}
