package edu.garsalio.ric.mango;
import edu.garsalio.ric.utilities.FrameHeaderPanelUser;
import edu.garsalio.ric.utilities.ProgressBarListener;
import edu.garsalio.ric.utilities.multiThumbSlider.MThumbSlider;
import edu.garsalio.ric.utilities.multiThumbSlider.MThumbSliderUser;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.event.MenuListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class ToolBox extends JFrame implements MangoToolBox, ActionListener, ProgressBarListener, FrameHeaderPanelUser, PopupMenuListener, KeyListener, MenuListener, MThumbSliderUser, JSliderSpecialUser
{

  private final Mango mango;

  private JMenuItem sliceRangeItem;
  private JMenuItem magicWandRange;
  private JMenuItem setRangeItem;
  private JMenuItem setRangeItem2;
  private JMenuItem setRangeItem3;

  private JMenuItem incrementToolItem;
  private JMenuItem decrementToolItem;

  private JCheckBoxMenuItem editItem;
  private JCheckBoxMenuItem paintItem;
  private JCheckBoxMenuItem eraseItem;
  private JCheckBoxMenuItem rectangleItem;
  private JCheckBoxMenuItem ellipseItem;
  private JCheckBoxMenuItem rectangleDrawItem;
  private JCheckBoxMenuItem ellipseDrawItem;
  private JCheckBoxMenuItem drawItem;
  private JCheckBoxMenuItem lineItem;
  private JCheckBoxMenuItem pointItem;
  private JCheckBoxMenuItem addItem;
  private JCheckBoxMenuItem preserveItem;
  private JCheckBoxMenuItem removeItem;
  private JCheckBoxMenuItem dilateItem;
  private JCheckBoxMenuItem copyItem;
  private JMenuPopup roiSubMenuPaint;
  private JMenuPopup roiSubMenuTrace;
  private JMenuPopup roiSubMenuMagic;


  private JMenuPopup worldOption;


  private JButton roiEditButton;
  private JButton cameraButton;


  private MThumbSlider slider;

  protected OrthogonalViewer currentViewer;
  private ToolBoxState currentState;

  private JPopupMenu popupROIEdit;
  private JPopupMenu popupROI;
  private JPopupMenu popupOverlay;
  private JPopupMenu popupCoordinate;
  private long popupROIEditTimeCanceled;
  private long popupROITimeCanceled;
  private long popupOverlayTimeCanceled;
  private long popupCoordinateTimeCanceled;
  
  private int roiEditMode;
  private int roiPaintMode;
  private int roiTraceMode;
  private int roiMagicMode;


  private int coordinateType;

  private final Vector<ImageLoader> allLoaders = new Vector<ImageLoader>();
  private final Vector<Atlas> allAtlases = new Vector<Atlas>();
  private final Vector<Atlas> loadedAtlases = new Vector<Atlas>();
  private Atlas currentAtlas;
  
  private static final Font MENU_FONT = new Font("SansSerif", Font.PLAIN, 10);
  
  public static final Color POPUP_MENU_ITEM_COLOR = new Color(235,235,235);

  protected void updateROIEditState(int modeChanged)
  {
    //paint mode
    if(ellipseItem.isSelected())
    {
      // Shape and action combine into one index: ellipse gives 1 to 3 and rectangle gives 4 to 6.
      // For example, ellipse with erase gives 2 and rectangle with paint gives 6. If no shape or
      // action is selected, the previous paint mode is kept.
      if(editItem.isSelected())
        roiPaintMode = 1;
      else if(eraseItem.isSelected())
        roiPaintMode = 2;
      else if(paintItem.isSelected())
        roiPaintMode = 3;
    }
    else if(rectangleItem.isSelected())
    {
       if(editItem.isSelected())
        roiPaintMode = 4;
      else if(eraseItem.isSelected())
        roiPaintMode = 5;
      else if(paintItem.isSelected())
        roiPaintMode = 6;
    }
    // ICON_EDIT_ROI is indexed by mode number, so it needs entries up to 17. Index 16 is never
    // chosen here.
    roiSubMenuPaint.setIcon(ICON_EDIT_ROI[roiPaintMode]);
    
    //trace mode
    if(rectangleDrawItem.isSelected())
      roiTraceMode = 7;
    else if(ellipseDrawItem.isSelected())
      roiTraceMode = 8;
    else if(drawItem.isSelected())
      roiTraceMode = 9;
    else if(lineItem.isSelected())
      roiTraceMode = 10;
    else if(pointItem.isSelected())
      roiTraceMode = 11;
    roiSubMenuTrace.setIcon(ICON_EDIT_ROI[roiTraceMode]);
    
    //magic mode
    if(addItem.isSelected())
      roiMagicMode = 12;
    else if(preserveItem.isSelected())
      roiMagicMode = 13;
    else if(removeItem.isSelected())
      roiMagicMode = 14;
    else if(dilateItem.isSelected())
      roiMagicMode = 15;
    else if(copyItem.isSelected())
      roiMagicMode = 17;
    roiSubMenuMagic.setIcon(ICON_EDIT_ROI[roiMagicMode]);
    
    // Mode 0 selects navigation and 1, 2 and 3 select the paint, trace or magic submenu's current
    // mode. Any other value leaves roiEditMode as it was, though the submenu icons are still
    // refreshed.
    int oldMode = roiEditMode;
    
    if(modeChanged == 0)
      roiEditMode = 0;
    else if(modeChanged == 1)
      roiEditMode = roiPaintMode;
    else if(modeChanged == 2)
      roiEditMode = roiTraceMode;
    else if(modeChanged == 3)
      roiEditMode = roiMagicMode;
    roiEditButton.setIcon(ICON_EDIT_ROI[roiEditMode]);
    
    // Active polylines are cleared and the recent tool recorded only when the mode really changes.
    // Clicking the current mode again does neither.
    if(oldMode != roiEditMode)
    {
      mango.clearActivePolylines();
      mango.setRecentTool(roiEditMode);
    }

    // The main popup is hidden after every state update, including those triggered by item
    // selections.
    popupROIEdit.setVisible(false);
  }

  protected void setLUT(String lutName)
  {
    // "Logical" only opens the logical manager and returns. The volume's LUT, logical state and
    // slider are left untouched.
    if(lutName.equals("Logical"))
    {
      currentViewer.showLogicalManager();
      return;
    }

    boolean isOldLogical = currentState.screenVol.isLogical();
    
    boolean isRGB =
        lutName.equals("Red (Logical)")
        ||
        lutName.equals("Green (Logical)")
        ||
        lutName.equals("Blue (Logical)");
    
    String selectedLUT = lutName;
    // The red, green and blue logical entries keep the current knots, name and expression. Only
    // their logical colour role is assigned below.
    if(!isRGB)
    {
      currentState.screenVol.lutManager.replaceKnots(Mango.getLUTKnots(selectedLUT));
      currentState.screenVol.lutManager.setName(selectedLUT);
      currentState.screenVol.lutManager.setExpression(Mango.getLUTExpression(selectedLUT));
    }

    updateOverlayPopupMenu();
    updateLUTInfo();
    currentState.screenVol.lutManager.updateLUT();
    currentViewer.updateScreenSlices();
    if(currentState.screenVol.isBaseImage())
      currentViewer.updateSurfaceColor(currentState.screenVol.lutManager.getMinimumColor(),currentState.screenVol.lutManager.getMaximumColor());
    
    // isOldLogical was read before any change. The volume leaves logical mode only when the new
    // name has no "Logical" in it, so switching between the red, green and blue logical entries
    // keeps it logical.
    if(isOldLogical && (lutName.indexOf("Logical") == -1))
    {
      currentState.screenVol.setLogical(false);
      currentViewer.getLogicalManager().overlayRemoved(currentState.screenVol);
    }
    
    if(lutName.equals("Red (Logical)"))
    {
      currentViewer.showLogicalManager();
      currentViewer.getLogicalManager().setAsRed(currentState.screenVol);
    }
    else if(lutName.equals("Green (Logical)"))
    {
      currentViewer.showLogicalManager();
      currentViewer.getLogicalManager().setAsGreen(currentState.screenVol);
    }
    else if(lutName.equals("Blue (Logical)"))
    {
      currentViewer.showLogicalManager();
      currentViewer.getLogicalManager().setAsBlue(currentState.screenVol);
    }
    
    //There was no logical, but now there is a logical (color LUT was just selected)
    if(!isOldLogical && currentState.screenVol.isLogical())
    {
      currentState.screenVol.setAlpha(1.0);
      resetSliderValues(false);
      slider.setEnabled(false,false);
    }
    else if(isOldLogical && !currentState.screenVol.isLogical())
    {
      //A logical was set but now isn't (non-color LUT was selected), so the slider is enabled again
      slider.setEnabled(true,true);
      
      
    }
    
    // The logical manager may be null when no logical view has been set up.
    if(currentViewer.getLogicalManager() != null)
      currentViewer.getLogicalManager().updateLogicals();
    
    
    updateLUTImage();    
    slider.repaint();
    updateSlider();
    updateTextFieldState();
    updateOverlayButtonIcons();
    updateOverlayButton();
  }
  
  public void takePicture()
  {
    // doClick runs the camera button's action listeners as if the user had pressed it.
    cameraButton.doClick();
  }

  /**
   * Records the cancel time in milliseconds since the epoch for whichever of the four popups was
   * cancelled. Other sources are ignored.
   */
  public void popupMenuCanceled(PopupMenuEvent pme)
  {
    //Remember when each popup menu was canceled.
    if(pme.getSource() == popupROIEdit)
      popupROIEditTimeCanceled = (new Date()).getTime();
    else if(pme.getSource() == popupROI)
      popupROITimeCanceled = (new Date()).getTime();
    else if(pme.getSource() == popupOverlay)
      popupOverlayTimeCanceled = (new Date()).getTime();
    else if(pme.getSource() == popupCoordinate)
      popupCoordinateTimeCanceled = (new Date()).getTime();
  }

  public void popupMenuWillBecomeVisible(PopupMenuEvent pme)
  {
    //do nothing
  }

  public void popupMenuWillBecomeInvisible(PopupMenuEvent pme)
  {
     // The overlay button is refreshed whenever the overlay popup closes, whether it was cancelled
     // or an item was chosen.
     if(pme.getSource() == popupOverlay)
    {
      updateOverlayButtonIcons();
      updateOverlayButton();
    }
  }
  
  /**
  * Sets up the pop up menu for the ROI edit button.
  */
  public void makeROIEditPopupMenu()
  {
    // The default selections below are edit with ellipse, rectangle drawing and add region. They
    // give paint mode 1, trace mode 7 and magic mode 12, which match the initial submenu icons.
    // This method must run before updateROIEditState, which reads these items.
    JMenuItem navItem = new JMenuItemPopup(ICON_EDIT_ROI[0]);
    navItem.setPreferredSize(new Dimension(30,30));
    navItem.setBackground(POPUP_MENU_ITEM_COLOR);
    navItem.setActionCommand("Navigate Mode");
    navItem.addActionListener(this);
    
    roiSubMenuPaint = new JMenuPopup(ICON_EDIT_ROI[1]);
    roiSubMenuPaint.setPreferredSize(new Dimension(30,30));
    roiSubMenuPaint.setBackground(POPUP_MENU_ITEM_COLOR);
    // Pressing a submenu header activates that submenu's current mode without opening its items,
    // then hides both the submenu and the main popup.
    roiSubMenuPaint.addMouseListener(new MouseAdapter()
    {
      public void mousePressed(MouseEvent me)
      {
        updateROIEditState(1);
        roiSubMenuPaint.getPopupMenu().setVisible(false);
        popupROIEdit.setVisible(false);
      }
    });
    
    //Paint
    editItem = new JCheckBoxMenuItem("Edit Mode");
    editItem.addActionListener(this);
    editItem.setFont(MENU_FONT);
    editItem.setSelected(true);
    paintItem = new JCheckBoxMenuItem("Paint Mode");
    paintItem.addActionListener(this);
    paintItem.setFont(MENU_FONT);
    eraseItem = new JCheckBoxMenuItem("Erase Mode");
    eraseItem.addActionListener(this);
    eraseItem.setFont(MENU_FONT);
    ellipseItem = new JCheckBoxMenuItem("Ellipse Tool");
    ellipseItem.addActionListener(this);
    ellipseItem.setFont(MENU_FONT);
    ellipseItem.setSelected(true);
    rectangleItem = new JCheckBoxMenuItem("Rectangle Tool");
    rectangleItem.addActionListener(this);
    rectangleItem.setFont(MENU_FONT);
    
    sliceRangeItem = new JMenuItem("Set Tool Slice Range...");
    sliceRangeItem.addActionListener(this);
    sliceRangeItem.setFont(MENU_FONT.deriveFont(Font.ITALIC));
    incrementToolItem = new JMenuItem("Increase Tool Size");
    incrementToolItem.addActionListener(this);
    incrementToolItem.setFont(MENU_FONT.deriveFont(Font.ITALIC));
    incrementToolItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_PLUS,0));
    decrementToolItem = new JMenuItem("Decrease Tool Size");
    decrementToolItem.addActionListener(this);
    decrementToolItem.setFont(MENU_FONT.deriveFont(Font.ITALIC));
    decrementToolItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_MINUS,0));
    
    JMenu toolSizeMenu = new JMenu("Set Tool Size");
    toolSizeMenu.setFont(MENU_FONT.deriveFont(Font.ITALIC));
    toolSizeMenu.add(incrementToolItem);
    toolSizeMenu.add(decrementToolItem);
    toolSizeMenu.add(sliceRangeItem);

    setRangeItem2 = new JMenuItem("Set Explicit Value Range...");
    setRangeItem2.addActionListener(this);
    setRangeItem2.setFont(MENU_FONT.deriveFont(Font.ITALIC));

    roiSubMenuPaint.add(editItem);
    roiSubMenuPaint.add(paintItem);
    roiSubMenuPaint.add(eraseItem);
    roiSubMenuPaint.add(setRangeItem2);
    roiSubMenuPaint.add(new JToolBar.Separator(new Dimension(0,8)));
    roiSubMenuPaint.add(ellipseItem);
    roiSubMenuPaint.add(rectangleItem);
    roiSubMenuPaint.add(toolSizeMenu);
    
    roiSubMenuTrace = new JMenuPopup(ICON_EDIT_ROI[7]);
    roiSubMenuTrace.setPreferredSize(new Dimension(30,30));
    roiSubMenuTrace.setBackground(POPUP_MENU_ITEM_COLOR);
    roiSubMenuTrace.addMouseListener(new MouseAdapter()
    {
      public void mousePressed(MouseEvent me)
      {
        updateROIEditState(2);
        roiSubMenuTrace.getPopupMenu().setVisible(false);
        popupROIEdit.setVisible(false);
      }
    });
    
    rectangleDrawItem = new JCheckBoxMenuItem("Draw Region as Rectangle");
    rectangleDrawItem.addActionListener(this);
    rectangleDrawItem.setFont(MENU_FONT);
    rectangleDrawItem.setSelected(true);
    ellipseDrawItem = new JCheckBoxMenuItem("Draw Region as Ellipse");
    ellipseDrawItem.addActionListener(this);
    ellipseDrawItem.setFont(MENU_FONT);
    drawItem = new JCheckBoxMenuItem("Trace Region");
    drawItem.addActionListener(this);
    drawItem.setFont(MENU_FONT);
    lineItem = new JCheckBoxMenuItem("Trace Line");
    lineItem.addActionListener(this);
    lineItem.setFont(MENU_FONT);
    pointItem = new JCheckBoxMenuItem("Add Points");
    pointItem.addActionListener(this);
    pointItem.setFont(MENU_FONT);
    setRangeItem = new JMenuItem("Set Explicit Value Range...");
    setRangeItem.addActionListener(this);
    setRangeItem.setFont(MENU_FONT.deriveFont(Font.ITALIC));

    roiSubMenuTrace.add(rectangleDrawItem);
    roiSubMenuTrace.add(ellipseDrawItem);
    roiSubMenuTrace.add(drawItem);
    roiSubMenuTrace.add(setRangeItem);
    roiSubMenuTrace.add(new JToolBar.Separator(new Dimension(0,8)));
    roiSubMenuTrace.add(lineItem);
    roiSubMenuTrace.add(pointItem);
    
    roiSubMenuMagic = new JMenuPopup(ICON_EDIT_ROI[12]);
    roiSubMenuMagic.setPreferredSize(new Dimension(30,30));
    roiSubMenuMagic.setBackground(POPUP_MENU_ITEM_COLOR);
    roiSubMenuMagic.addMouseListener(new MouseAdapter()
    {
      public void mousePressed(MouseEvent me)
      {
        updateROIEditState(3);
        roiSubMenuMagic.getPopupMenu().setVisible(false);
        popupROIEdit.setVisible(false);
      }
    });
    
    addItem = new JCheckBoxMenuItem("Add Region in Value Range");
    addItem.addActionListener(this);
    addItem.setFont(MENU_FONT);
    addItem.setSelected(true);
    preserveItem = new JCheckBoxMenuItem("Preserve Region");
    preserveItem.addActionListener(this);
    preserveItem.setFont(MENU_FONT);
    removeItem = new JCheckBoxMenuItem("Remove Region");
    removeItem.addActionListener(this);
    removeItem.setFont(MENU_FONT);
    dilateItem = new JCheckBoxMenuItem("Dilate/Erode Region");
    dilateItem.addActionListener(this);
    dilateItem.setFont(MENU_FONT);
    copyItem = new JCheckBoxMenuItem("Copy Region");
    copyItem.addActionListener(this);
    copyItem.setFont(MENU_FONT);
    magicWandRange = new JMenuItem("Set Relative Value Range...");
    magicWandRange.addActionListener(this);
    magicWandRange.setFont(MENU_FONT.deriveFont(Font.ITALIC));
    setRangeItem3 = new JMenuItem("Set Explicit Value Range...");
    setRangeItem3.addActionListener(this);
    setRangeItem3.setFont(MENU_FONT.deriveFont(Font.ITALIC));
    
    roiSubMenuMagic.add(addItem);
    roiSubMenuMagic.add(magicWandRange);
    roiSubMenuMagic.add(setRangeItem3);
    roiSubMenuMagic.add(new JToolBar.Separator(new Dimension(0,8)));
    roiSubMenuMagic.add(preserveItem);
    roiSubMenuMagic.add(removeItem);
    roiSubMenuMagic.add(dilateItem);
    roiSubMenuMagic.add(copyItem);
    
    // This submenu uses a heavyweight popup window instead of a lightweight one.
    roiSubMenuMagic.getPopupMenu().setLightWeightPopupEnabled(false);

    popupROIEdit = new JPopupMenu();
    popupROIEdit.add(navItem);
    popupROIEdit.add(roiSubMenuPaint);
    popupROIEdit.add(roiSubMenuTrace);
    popupROIEdit.add(roiSubMenuMagic);
    popupROIEdit.addPopupMenuListener(this);
  }
  
  public Atlas getAtlas()
  {
    return currentAtlas;
  }
  
  /**
   * Returns the atlas with the given name, loading it first if needed, or null if none matches.
   */
  public Atlas getAtlas(String name)
  {
    Enumeration<Atlas> en = allAtlases.elements();
    while(en.hasMoreElements())
    {
      Atlas atlas = en.nextElement();
      if(name.equals(PluginManager.getPluginName(atlas)))
      {
        if(!loadedAtlases.contains(atlas))
        {
          atlas.loadAtlas(Mango.getTempDir());
          loadedAtlases.add(atlas);
        }
        return atlas;
      }
    }
    return null;
  }

  public String getAtlasName()
  {
      if (currentAtlas == null)
          return "None";
      return PluginManager.getPluginName(currentAtlas);
  }
  
  /**
   * A null name, "None" or a name with no matching atlas all clear the current atlas through
   * setAtlas(null).
   */
  private void setAtlasByName(String name)
  {
      Atlas atlas = null;
      if (name != null && !name.equals("None"))
      {
          Enumeration<Atlas> en = allAtlases.elements();
          while(en.hasMoreElements())
          {
              Atlas aAtlas = en.nextElement();
              if(name.equals(PluginManager.getPluginName(aAtlas)))
              {
                  atlas = aAtlas;
                  break;
              }
          }
      }
      setAtlas(atlas);
  }

  public Atlas getCurrentAtlas()
  {
    return currentAtlas;
  }
  
  public void setAtlas(Atlas atlas)
  {
    currentAtlas = atlas;
    String currentAtlasName = null;
    if(currentAtlas != null)
    {
      // Each atlas is loaded from the temp directory at most once. loadedAtlases records which
      // ones have been loaded.
      if(!loadedAtlases.contains(atlas))
      {
        atlas.loadAtlas(Mango.getTempDir());
        loadedAtlases.add(atlas);
      }
      updateLabelsPanel(currentAtlas.getMaxReturnedLabels());
      updateCoordinate(12);
      
      currentAtlasName = PluginManager.getPluginName(atlas);
    }
    else
    {
      // Clears the 8 bit of the coordinate type and keeps the other bits. For example, 12 becomes
      // 4.
      updateCoordinate(coordinateType & ~8);
      currentAtlasName = "None";
    }

    JMenu atlasMenu = worldOption;

    int itemCount = atlasMenu.getItemCount();
    for(int ctr = 0;ctr < itemCount;ctr++)
    {
      JMenuItem mi = atlasMenu.getItem(ctr);
      // Matching is by prefix, not equality. With no atlas, only items starting with "None" are
      // selected.
      mi.setSelected(mi.getText().startsWith(currentAtlasName));
    }
  }

  public void addLoader(ImageLoader il)
  {
    allLoaders.add(il);
  }

  /**
   * Returns the internal list itself, so changes made by callers alter this toolbox's loaders.
   */
  public Vector<ImageLoader> getLoaders()
  {
    return allLoaders;
  }

  public void addAtlas(Atlas atlas)
  {
    // The list is re-sorted after every add so it stays in plugin-name order, and the coordinate
    // menu is rebuilt from it.
    allAtlases.add(atlas);
    Collections.sort(allAtlases,new AtlasComparator());
    updateCoordinatePopupMenu();
  }
  
  /**
   * Orders atlases by String.compareTo on their plugin names. This is case-sensitive, so uppercase
   * names sort before lowercase ones.
   */
  class AtlasComparator implements Comparator<Atlas> 
  {

    public int compare(Atlas o1,Atlas o2)
    {
      return PluginManager.getPluginName(o1).compareTo(PluginManager.getPluginName(o2));
    }
  }

  /**
   * Creates the overlay popup menu.
   */
  private void makeOverlayPopupMenu()
  {
    // The toolbox listens to this popup so that its close and cancel events reach the handlers
    // above.
    popupOverlay = new JPopupMenu();
    popupOverlay.addPopupMenuListener(this);
    

  }
}
