/*
 * Builds a three-tab Swing preferences panel (General, Display, Shortcuts) whose controls mirror
 * settings held by the Mango instance and by static state on Mango and SurfaceViewer. The
 * constructor builds every widget and ends by loading the current settings into them.
 * restoreDefaults only resets the widgets; nothing reaches the application until storePreferences
 * copies each control back and reports whether the shader choice changed. Function-key assignments
 * live in the allActions array, edited through two linked combo boxes while a freeze flag blocks
 * programmatically fired selection events. Two popup menus pick the quick-toggle ROI tools, and
 * hovering any preference panel highlights it and shows its help text in one shared label.
 */
package edu.garsalio.ric.mango.dialogs.modal.preferences;

import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.MangoStyle;
import edu.garsalio.ric.mango.components.MangoComboBox;
import edu.garsalio.ric.mango.components.MangoSquareButton;
import edu.garsalio.ric.mango.components.menus.MangoMenuUtil;
import edu.garsalio.ric.mango.components.menus.MangoSquareMenu;
import edu.garsalio.ric.mango.components.menus.MangoSquareMenuItem;
import edu.garsalio.ric.mango.platform.Platform;
import edu.garsalio.ric.mango.viewerslice.screen.lut.LookupTableManager;
import edu.garsalio.ric.mango.viewersurface.SurfaceViewer;
import edu.garsalio.ric.mango.window.Toolbox;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.CollectionUtilities;
import edu.garsalio.ric.utilities.SwingWidgetUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.apache.commons.lang3.StringUtils;

/**
 * Acts as the ActionListener for the port radio buttons, both function combo boxes, both ROI
 * buttons and every ROI menu item, telling them apart only by action command string. It is also
 * the PopupMenuListener for the two ROI popups so that their cancel times can be recorded.
 */
@SuppressWarnings("serial")
public class PreferencesDialog extends JPanel implements ActionListener, PopupMenuListener
{
    /**
     * Created in the constructor before createUI runs, because createUI adds the three tabs to it.
     */
    private final JTabbedPane tabbedPane;
    private final Mango mango;
    /**
     * One action name per function key: index i holds the action of the key named
     * FUNCTION_KEY_NAMES[i], and "(Not Assigned)" marks a free key. The array is final and only
     * ever changed in place, so both combo renderers and the function box handler always see the
     * current assignments.
     */
    private final String[] allActions;
    /**
     * Every wrapper panel built by makePreferencePanel is registered here, so clearSelected can
     * reset the highlight of all of them but one.
     */
    private final Vector<JPanel> allPanels;
    /**
     * The choices in functionBox. Slot 0 is always "(Not Assigned)", followed by the known menu
     * actions; makeActionNames rebuilds it from scratch each time.
     */
    private String[] allActionNames;
    /**
     * While true, the "function box" branch of actionPerformed ignores events, so selections made
     * by code (item rebuilds, setSelectedItem) cannot overwrite entries in allActions.
     */
    private boolean freezeFunctionBox;
    /**
     * Millisecond timestamp of the last cancel of popupROIEditFirst. It starts at 0, so the first
     * press of the button always finds more than 250 ms elapsed and shows the popup.
     */
    private long popupROIEditTimeCanceledFirst;
    private long popupROIEditTimeCanceledSecond;
    
    /**
     * The icon on each ROI button is the only record of the chosen tool. storePreferences recovers
     * the tool index by comparing this icon by identity with the entries of
     * MangoStyle.ICON_EDIT_ROI.
     */
    private JButton roiEditButtonFirst;
    private JButton roiEditButtonSecond;
    private JLabel infoLabel;
    private JLabel listenPortLabel;
    private JPopupMenu popupROIEditFirst;
    private JPopupMenu popupROIEditSecond;
    private JRadioButton retinaOnButton;
    private JRadioButton retinaOffButton;
    private JRadioButton checkAutoButton;
    private JRadioButton checkManualButton;
    private JRadioButton coordinateCurrent;
    private JRadioButton coordinateMouse;
    private JRadioButton desktopButton;
    private JRadioButton imageButton;
    private JRadioButton indexCustom;
    private JRadioButton indexDefault;
    private JRadioButton voxelDisplaySmoothButton;
    private JRadioButton listenOffButton;
    private JRadioButton listenOnButton;
    private JRadioButton voxelDisplayVoxelButton;
    private JRadioButton neurologicalButton;
    private JRadioButton openGlBetter;
    private JRadioButton openGlGood;
    private JRadioButton radiologicalButton;
    private JRadioButton scrollZoomButton;
    private JRadioButton scrollZoomDefault;
    private JRadioButton scrollZoomFlip;
    private JRadioButton sliceButton;
    /**
     * Free text that storePreferences parses as an integer. It is enabled only while
     * listenOnButton is selected.
     */
    private JTextField listenPort;
    /**
     * Lists allActionNames. Choosing an item assigns that action to the key currently selected in
     * functionKeyBox.
     */
    private MangoComboBox<String> functionBox;
    /**
     * Lists FUNCTION_KEY_NAMES. Its selected index is used directly as the index into allActions.
     */
    private MangoComboBox<String> functionKeyBox;
    private MangoComboBox<String> indexBox;
    private MangoComboBox<String> overlayBox1;
    private MangoComboBox<String> overlayBox2;
    private MangoComboBox<String> overlayBox3;
    
    /**
     * Empty-border thickness in pixels, applied around each preference group and each wrapper
     * panel.
     */
    private static final int PAD=6;
    private static final long serialVersionUID = 1;
    /**
     * Position i names the key whose action is allActions[i]. allActions is sized from
     * Mango.getFActions(), so it must be at least as long as this array, or choosing one of the
     * later keys would index past its end.
     */
    private static final String FUNCTION_KEY_NAMES[]={"F2","F3","F4","F5","F6","F7","F8","F9","F10","F11","F12","F13","F14","F15","F16","F17","F18","F19","F20","F21","F22","F23","F24"};
    /**
     * The corner that makeImageIndexOriginString produces for code 0. loadPreferences compares
     * against it to decide between the default and custom radio buttons.
     */
    public static final String CORNER_DEFAULT="LAS";
    
    public static final String INFO_AUTO_UPDATE="<html><body><center>Select how the application checks for updates.  Updates can be checked automatically or manually via the toolbox Help menu.</center></body></html>";
    public static final String INFO_DEFAULT="Hover over a preference to get more information.";
    public static final String INFO_DICOM="<html><body><center>Select the DICOM library to use.</center></body></html>";
    public static final String INFO_FUNCTION_KEYS="<html><body><center>Create associations between function keys and menu actions.  At least one instance of a viewer type must be loaded in order to see its menu actions in the list.</center></body></html>";
    public static final String INFO_IMAGE_ORIGIN="<html><body><center>Select which corner to use as the image index origin.  By default, the left-anterior-superior (LAS) corner is used.</center></body></html>";
    public static final String INFO_LISTEN_FOR_FILES="<html><body><center>Select whether to enable command-line support.  When enabled, the command-line program 'mango' will load images in the currently open instance of Mango.</center></body></html>";
    public static final String INFO_OPENGL="<html><body><center>Select which OpenGL graphics to use.  For more modern graphics cards, use 'Better Graphics'.</center></body></html>";
    public static final String INFO_OVERLAY_COLOR_TABLES="<html><body><center>Select which color tables are used by default when loading overlay images.</center></body></html>";
    public static final String INFO_QUICK_KEY="<html><body><center>Select which ROI tools respond to the 'f' key.  Tapping the 'f' key will toggle between these two selections.</center></body></html>";
    public static final String INFO_RADIOLOGICAL="<html><body><center>Select which display orientation convention to use.</center></body></html>";
    public static final String INFO_SCREEN_CAPTURE="<html><body><center>Select where to save screen captures using application camera buttons.  These files can be saved to the desktop or to the viewer's base image folder.</center></body></html>";
    public static final String INFO_SCROLL="<html><body><center>Select whether the mouse scroll zooms or changes the current slice.</center></body></html>";
    public static final String INFO_SCROLL_DIRECTION="<html><body><center>Select the direction of the scroll zoom.</center></body></html>";
    public static final String INFO_SMOOTH_DISPLAY="<html><body><center>Select 'Smooth Display' to always use interpolation. Select 'Voxel Display' to never use interpolation.</center></body></html>";
    public static final String INFO_TOOLBOX_COORDINATE="<html><body><center>Select whether the toolbox coordinate represents the mouse or crosshairs.</center></body></html>";
    public static final String INFO_WARNINGS="<html><body><center>Select whether to display warnings.  The display of various warnings can be toggled here.</center></body></html>";
    public static final String INFO_RETINA="<html><body><center>Select whether to enable or disable high-resolution image display.</center></body></html>";
    public static final String INFO_RGB="<html><body><center>Select whether to display RGB data as color or intensity data.</center></body></html>";
    public static final String INFO_OVERLAY_ALIGNMENT="<html><body><center>Select where overlays should align with the image origin or world origin.</center></body></html>";
    
    public static final String OVERLAY_DEFAULT1="Red Overlay";
    public static final String OVERLAY_DEFAULT2="Green Overlay";
    public static final String OVERLAY_DEFAULT3="Blue Overlay";
    
    /**
     * The seven non-default corners offered in indexBox. Together with CORNER_DEFAULT they cover
     * all eight three-bit codes, so any origin read back from Mango can be shown.
     */
    public static final List<String> CORNER_CUSTOM=CollectionUtilities.immutable(new String[]{"RAS","LAI","RAI","LPS","RPS","LPI","RPI"});
    
    // Bit 0 marks right, bit 1 posterior, bit 2 inferior; LAS encodes as 0.
    private static int makeImageIndexOriginCode(String origin)
    {
        int code=0;
        
        if (origin.charAt(0)=='R')
        {
            code|=1;
        }
        
        if (origin.charAt(1)=='P')
        {
            code|=2;
        }
        
        if (origin.charAt(2)=='I')
        {
            code|=4;
        }
        
        return code;
    }
    
    /**
     * Inverse of makeImageIndexOriginCode. Each of bits 0 to 2 picks one of two letters, and
     * higher bits are ignored. For example, 5 = 1|4 gives "RAI", 0 gives "LAS", and 8 also gives
     * "LAS" because only the low three bits are tested.
     */
    private static String makeImageIndexOriginString(int code)
    {
        // The letters are appended in x, y, z order, so the result is always three characters long
        // and can be compared directly with CORNER_DEFAULT and the CORNER_CUSTOM entries.
        StringBuffer sb=new StringBuffer();
        
        if ((code&1)==1)
        {
            sb.append('R');
        }
        else
        {
            sb.append('L');
        }
        
        if ((code&2)==2)
        {
            sb.append('P');
        }
        else
        {
            sb.append('A');
        }
        
        if ((code&4)==4)
        {
            sb.append('I');
        }
        else
        {
            sb.append('S');
        }
        
        return sb.toString();
    }
    
    public PreferencesDialog(Mango mango)
    {
        // Stored before createUI because createUI ends in loadPreferences, which reads every
        // current setting from this instance.
        this.mango=mango;
        
        tabbedPane=new JTabbedPane();
        
        // Sized from the global action list, which is the same bound updateFunctions uses when
        // copying the saved assignments. It must exist before createUI, which hands it to the
        // renderers and fills it.
        allActions=new String[Mango.getFActions().length];
        allPanels=new Vector<JPanel>();
        
        // Builds all widgets and then loads the current settings. Fields used by the event
        // handlers are null until this returns.
        createUI();
    }
    
    /**
     * Dispatches on the action command string. The ROI "Chosen" commands carry a numeric suffix
     * and are matched with indexOf. All other commands are compared exactly.
     */
    @Override
    public void actionPerformed(ActionEvent ae)
    {
        String command=ae.getActionCommand();
        
        if (command.indexOf("roiEditButtonChosenFirst")!=-1)
        {
            // The tool index is the text after the 24-character prefix "roiEditButtonChosenFirst".
            // For example, the command "roiEditButtonChosenFirst12" gives substring "12", so the
            // button takes icon 12.
            roiEditButtonFirst.setIcon(MangoStyle.ICON_EDIT_ROI.get((Integer.parseInt(ae.getActionCommand().substring(24)))));
        }
        else if (command.equals("roiEditButtonToggleFirst"))
        {
            // A press on the button while its popup is open first cancels the popup, and
            // popupMenuCanceled stamps the time. A button action arriving within 250 ms of that
            // cancel therefore does not reopen the menu, so the button behaves as an open/close
            // toggle. The offset (2,35) places the popup just below the 35-pixel button.
            long timeSinceCancel=new Date().getTime()-popupROIEditTimeCanceledFirst;
            
            if (timeSinceCancel>250)
            {
                popupROIEditFirst.show(roiEditButtonFirst,2,35);
            }
        }
        else if (command.indexOf("roiEditButtonChosenSecond")!=-1)
        {
            // Same parsing as the first button, but the prefix "roiEditButtonChosenSecond" is 25
            // characters long. For example, "roiEditButtonChosenSecond3" gives index 3.
            roiEditButtonSecond.setIcon(MangoStyle.ICON_EDIT_ROI.get((Integer.parseInt(ae.getActionCommand().substring(25)))));
        }
        else if (command.equals("roiEditButtonToggleSecond"))
        {
            long timeSinceCancel=new Date().getTime()-popupROIEditTimeCanceledSecond;
            
            if (timeSinceCancel>250)
            {
                popupROIEditSecond.show(roiEditButtonSecond,2,35);
            }
        }
        else if (ae.getActionCommand().equals("function box"))
        {
            // Skipped while frozen, so that rebuilding or reselecting functionBox items from code
            // does not reassign keys.
            if (freezeFunctionBox==false)
            {
                String action=(String)functionBox.getSelectedItem();
                
                // Each action may be bound to at most one key. For example, if F3 holds action A
                // and the user picks A while F5 is selected, this loop sets F3 to "(Not Assigned)"
                // and the next line gives A to F5. Picking "(Not Assigned)" rewrites placeholders
                // with themselves, so nothing changes.
                for (int ctr=0;ctr<allActions.length;ctr++)
                {
                    if (allActions[ctr].equals(action))
                    {
                        allActions[ctr]="(Not Assigned)";
                    }
                }
                
                // The selected index of functionKeyBox is used as the array index, which relies on
                // FUNCTION_KEY_NAMES and allActions sharing positions.
                allActions[functionKeyBox.getSelectedIndex()]=(String)functionBox.getSelectedItem();
            }
        }
        else if (ae.getActionCommand().equals("function key box"))
        {
            // Shows in functionBox the action bound to the newly chosen key. If that name is no
            // longer in allActionNames, the key is reset to "(Not Assigned)" so that the box never
            // has to select an item it does not contain.
            int selectedIndex=functionKeyBox.getSelectedIndex();
            String action=allActions[selectedIndex];
            
            String so=getStringObject(action);
            
            if (so==null)
            {
                allActions[selectedIndex]="(Not Assigned)";
                so=getStringObject(allActions[selectedIndex]);
            }
            
            // This is not frozen, so it fires the "function box" branch. That branch binds the
            // same action to the same key again, which leaves the assignment unchanged.
            functionBox.setSelectedItem(so);
        }
        else if (ae.getActionCommand().equals("port"))
        {
            // Both radio buttons send "port", so whichever is clicked, the field and its label
            // follow the On state.
            listenPort.setEnabled(listenOnButton.isSelected());
            listenPortLabel.setEnabled(listenOnButton.isSelected());
        }
    }
    
    /**
     * Stamps the cancel time of whichever ROI popup closed. The toggle branches in actionPerformed
     * read this time to suppress an immediate reopen.
     */
    @Override
    public void popupMenuCanceled(PopupMenuEvent pme)
    {
        if (pme.getSource()==popupROIEditFirst)
        {
            popupROIEditTimeCanceledFirst=new Date().getTime();
        }
        else if (pme.getSource()==popupROIEditSecond)
        {
            popupROIEditTimeCanceledSecond=new Date().getTime();
        }
    }

    @Override
    public void popupMenuWillBecomeInvisible(PopupMenuEvent pme){}
    
    @Override
    public void popupMenuWillBecomeVisible(PopupMenuEvent pme){}
    
    /**
     * Resets the widgets only. Settings held by Mango and SurfaceViewer stay unchanged until
     * storePreferences is called.
     */
    public void restoreDefaults()
    {
        // Both buttons of each group are set explicitly. Selecting one member would already clear
        // the other through the ButtonGroup, so the extra false calls have no further effect.
        voxelDisplayVoxelButton.setSelected(false);
        voxelDisplaySmoothButton.setSelected(true);
        
        desktopButton.setSelected(false);
        imageButton.setSelected(true);
        
        listenOnButton.setSelected(true);
        listenOffButton.setSelected(false);
        listenPort.setEnabled(true);
        listenPortLabel.setEnabled(true);
        // Same default port as the field's initial text in createUI and the parse fallback in
        // storePreferences.
        listenPort.setText(String.valueOf(63086));
        
        checkManualButton.setSelected(false);
        checkAutoButton.setSelected(true);
        
        radiologicalButton.setSelected(false);
        neurologicalButton.setSelected(true);
        
        // Icon 0 on both buttons makes storePreferences map both quick keys back to tool index 0.
        roiEditButtonFirst.setIcon(MangoStyle.ICON_EDIT_ROI.get(0));
        roiEditButtonSecond.setIcon(MangoStyle.ICON_EDIT_ROI.get(0));
        
        scrollZoomButton.setSelected(true);
        sliceButton.setSelected(false);
        scrollZoomDefault.setSelected(true);
        scrollZoomFlip.setSelected(false);
        
        // The ButtonGroup deselects openGlBetter, so the next storePreferences turns shaders off
        // and returns true if they were on.
        openGlGood.setSelected(true);
        
        // Clears every key binding in place. The renderers sharing allActions show the change on
        // their next repaint.
        for (int ctr=0;ctr<allActions.length;ctr++)
        {
            allActions[ctr]="(Not Assigned)";
        }
        
        indexDefault.setSelected(true);
        // Puts "RAS", the first custom corner, back in the box. Because indexDefault is selected,
        // storePreferences ignores the box and stores origin 0.
        indexBox.setSelectedItem(CORNER_CUSTOM.get(0));
        overlayBox1.setSelectedItem(OVERLAY_DEFAULT1);
        overlayBox2.setSelectedItem(OVERLAY_DEFAULT2);
        overlayBox3.setSelectedItem(OVERLAY_DEFAULT3);
        coordinateMouse.setSelected(true);
        
        // Frozen so that the selection changes below, which fire action events on both boxes,
        // cannot write over the cleared assignments. This repeats the key-box logic for F2, which
        // now maps to "(Not Assigned)".
        freezeFunctionBox=true;
        functionKeyBox.setSelectedIndex(0);
        int selectedIndex=functionKeyBox.getSelectedIndex();
        String action=allActions[selectedIndex];
        
        String so=getStringObject(action);
        
        if (so==null)
        {
            allActions[selectedIndex]="(Not Assigned)";
            so=getStringObject(allActions[selectedIndex]);
        }
        
        functionBox.setSelectedItem(so);
        freezeFunctionBox=false;
    }
    
    /**
     * Copies each control into the application in a fixed order. It returns true only when the
     * OpenGL shader choice differs from what SurfaceViewer used before, so the caller can tell
     * whether a graphics refresh is needed.
     */
    public boolean storePreferences()
    {
        boolean needUpdate=false;
        
        if (voxelDisplayVoxelButton.isSelected())
        {
            Mango.setVoxelDisplayMode(true);
        }
        else
        {
            Mango.setVoxelDisplayMode(false);
        }
        
        Mango.setRetinaDisplayMode(retinaOnButton.isSelected());
        
        if (checkAutoButton.isSelected())
        {
            mango.setAutoCheck(true);
        }
        else
        {
            mango.setAutoCheck(false);
        }
        
        // Fallback used when the field cannot be parsed. The exception is logged rather than
        // shown, and the port falls back to this value.
        int portNumber=63086;
        
        try
        {
            portNumber=Integer.parseInt(listenPort.getText());
        }
        catch (NumberFormatException ex)
        {
            AppLogger.warn(ex);
        }
        
        // Writes the port actually used back into the field. For example, text "abc" fails to
        // parse, so the field is reset to 63086 and the server is configured with that value.
        listenPort.setText(String.valueOf(portNumber));
        mango.setServer(listenOnButton.isSelected(),portNumber);
        mango.setCaptureToDesktop(desktopButton.isSelected());
        mango.setScrollwheelSlices(sliceButton.isSelected());
        Mango.getInstance().setScrollwheelDirectionFlip(scrollZoomFlip.isSelected());
        
        boolean useShaders=openGlBetter.isSelected();
        // XOR is true only when the new choice differs from the current SurfaceViewer setting, and
        // it must be computed before setUseShaders overwrites that setting. For example, true ^
        // false gives true, so the method returns true.
        needUpdate|=useShaders^SurfaceViewer.isUseShaders();
        SurfaceViewer.setUseShaders(useShaders);
        
        // The icons are compared by reference with each list entry. If an icon matches no entry,
        // the matching setter is not called and the previous quick-key value stays in place.
        Icon first=roiEditButtonFirst.getIcon();
        Icon second=roiEditButtonSecond.getIcon();
        
        for (int ctr=0;ctr<MangoStyle.ICON_EDIT_ROI.size();ctr++)
        {
            if (first==MangoStyle.ICON_EDIT_ROI.get(ctr))
            {
                mango.setQuickKeyFirst(ctr);
            }
        }
        
        for (int ctr=0;ctr<MangoStyle.ICON_EDIT_ROI.size();ctr++)
        {
            if (second==MangoStyle.ICON_EDIT_ROI.get(ctr))
            {
                mango.setQuickKeySecond(ctr);
            }
        }
        
        // The mode is written, and the update method called, only when the mode actually changes.
        // Storing an unchanged preference therefore does not trigger a display update.
        if (radiologicalButton.isSelected()==true)
        {
            if (mango.isRadiologicalMode()==false)
            {
                mango.setRadiologicalMode(true);
                mango.updateRadiologicalMode();
            }
        }
        else
        {
            if (mango.isRadiologicalMode()==true)
            {
                mango.setRadiologicalMode(false);
                mango.updateRadiologicalMode();
            }
        }
        
        // The whole assignment array is handed over, and then the hot keys are rebuilt so that new
        // bindings take effect.
        mango.setFunctionKeyActions(allActions);
        mango.updateAllFunctionHotKeys();
        
        // The default corner stores code 0. Otherwise the code comes from the combo text; for
        // example, "LAI" gives 4.
        if (indexDefault.isSelected()==true)
        {
            mango.setImageIndexOrigin(0);
        }
        else
        {
            mango.setImageIndexOrigin(makeImageIndexOriginCode(indexBox.getSelectedItem().toString()));
        }
        
        // Overlay tables are stored as their display names, exactly as they appear in the LUT
        // list.
        Mango.getInstance().setOverlayColorTable1(overlayBox1.getSelectedItem().toString());
        Mango.getInstance().setOverlayColorTable2(overlayBox2.getSelectedItem().toString());
        Mango.getInstance().setOverlayColorTable3(overlayBox3.getSelectedItem().toString());
        
        // The Crosshairs button selected means true. The update call applies the change to the
        // toolbox.
        mango.setToolboxCoordinateCurrentSlice(coordinateCurrent.isSelected());
        mango.updateToolboxCoordinateCurrentSlice();
        
        return needUpdate;
    }
    
    /**
     * Clears the highlight of every registered wrapper except the given one, and returns the help
     * label to its default text and grey color. Passing null clears all wrappers. If except is the
     * only registered panel, the label is left unchanged.
     */
    private void clearSelected(JPanel except)
    {
        Iterator<JPanel> it=allPanels.iterator();
        JPanel panel;
        
        while (it.hasNext())
        {
            panel=it.next();
            
            if (panel!=except)
            {
                // Resets backgrounds to null, meaning the look-and-feel default, with the same
                // class array that the highlight uses, so a reset matches the highlight it undoes.
                SwingWidgetUtilities.colorBackgroundOfAllComponents(panel,null,new Class[]{JTextField.class,MangoSquareButton.class,MangoComboBox.class,SquareButtonPanel.class});
                infoLabel.setText(INFO_DEFAULT);
                infoLabel.setForeground(Color.GRAY);
            }
        }
    }
    
    /**
     * Builds the General, Display and Shortcuts tabs in that order, then the help label, then
     * loads the current settings. Each preference group follows one pattern: a centered bold
     * heading, radio buttons or boxes stacked under it, and an empty PAD border, with the group
     * wrapped by makePreferencePanel for hover help.
     */
    private void createUI()
    {
        JLabel picture=new JLabel("Screen Capture");
        picture.setFont(Mango.FONT_HEADING);
        // Horizontal glue on both sides centers the heading inside a vertical BoxLayout column.
        // Every group heading in this method uses this layout.
        JPanel pictureLabelPanel=new JPanel();
        pictureLabelPanel.setLayout(new BoxLayout(pictureLabelPanel,BoxLayout.X_AXIS));
        pictureLabelPanel.add(Box.createHorizontalGlue());
        pictureLabelPanel.add(picture);
        pictureLabelPanel.add(Box.createHorizontalGlue());
        
        imageButton=new JRadioButton("To Image Folder");
        imageButton.setFont(MangoStyle.FONT_REGULAR);
        JPanel imageButtonPanel=new JPanel();
        imageButtonPanel.setLayout(new BoxLayout(imageButtonPanel,BoxLayout.X_AXIS));
        imageButtonPanel.add(imageButton);
        imageButtonPanel.add(Box.createHorizontalGlue());
        
        desktopButton=new JRadioButton("To Desktop Folder");
        desktopButton.setFont(MangoStyle.FONT_REGULAR);
        JPanel desktopButtonPanel=new JPanel();
        desktopButtonPanel.setLayout(new BoxLayout(desktopButtonPanel,BoxLayout.X_AXIS));
        desktopButtonPanel.add(desktopButton);
        desktopButtonPanel.add(Box.createHorizontalGlue());
        
        // A ButtonGroup makes the two choices mutually exclusive. loadPreferences then selects the
        // one that matches the stored setting.
        ButtonGroup pictureGroup=new ButtonGroup();
        pictureGroup.add(imageButton);
        pictureGroup.add(desktopButton);
        
        JPanel picturePanel=new JPanel();
        picturePanel.setLayout(new BoxLayout(picturePanel,BoxLayout.Y_AXIS));
        picturePanel.add(pictureLabelPanel);
        picturePanel.add(Box.createVerticalStrut(2));
        picturePanel.add(imageButtonPanel);
        picturePanel.add(Box.createVerticalStrut(2));
        picturePanel.add(desktopButtonPanel);
        picturePanel.setBorder(BorderFactory.createEmptyBorder(PAD,PAD,PAD,PAD));
        
        JLabel listenForFiles=new JLabel("Command Line");
        listenForFiles.setFont(Mango.FONT_HEADING);
        JPanel listenForFilesPanel=new JPanel();
        listenForFilesPanel.setLayout(new BoxLayout(listenForFilesPanel,BoxLayout.X_AXIS));
        listenForFilesPanel.add(Box.createHorizontalGlue());
        listenForFilesPanel.add(listenForFiles);
        listenForFilesPanel.add(Box.createHorizontalGlue());
        
        listenOnButton=new JRadioButton("On");
        // Both buttons share the "port" command, so one actionPerformed branch handles enabling
        // the port field whichever button was clicked.
        listenOnButton.setActionCommand("port");
        listenOnButton.addActionListener(this);
        listenOnButton.setFont(MangoStyle.FONT_REGULAR);
        
        listenOffButton=new JRadioButton("Off");
        listenOffButton.setActionCommand("port");
        listenOffButton.addActionListener(this);
        listenOffButton.setFont(MangoStyle.FONT_REGULAR);
        
        ButtonGroup listenGroup=new ButtonGroup();
        listenGroup.add(listenOnButton);
        listenGroup.add(listenOffButton);
        
        JPanel listenOptionsPanel=new JPanel();
        listenOptionsPanel.setLayout(new BoxLayout(listenOptionsPanel,BoxLayout.X_AXIS));
        listenOptionsPanel.add(listenOnButton);
        listenOptionsPanel.add(Box.createHorizontalStrut(8));
        listenOptionsPanel.add(listenOffButton);
        listenOptionsPanel.add(Box.createHorizontalGlue());
        // Caps the height at the preferred height while letting the row stretch in width, so the
        // vertical BoxLayout does not give the row extra height.
        listenOptionsPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE,listenOptionsPanel.getPreferredSize().height));
        listenOptionsPanel.setMinimumSize(listenOptionsPanel.getPreferredSize());
        
        listenPortLabel=new JLabel(" Port:");
        listenPortLabel.setFont(MangoStyle.FONT_REGULAR);
        
        // Six columns wide. The text starts at the default port and is replaced by the saved port
        // in loadPreferences.
        listenPort=new JTextField(String.valueOf(63086),6);
        listenPort.setFont(MangoStyle.FONT_SMALL);
        listenPort.setMaximumSize(listenPort.getPreferredSize());
        listenPort.setMinimumSize(listenPort.getPreferredSize());
        
        JPanel listenPortPanel=new JPanel();
        listenPortPanel.setLayout(new BoxLayout(listenPortPanel,BoxLayout.X_AXIS));
        listenPortPanel.add(listenPortLabel);
        listenPortPanel.add(Box.createHorizontalStrut(4));
        listenPortPanel.add(listenPort);
        listenPortPanel.add(Box.createHorizontalGlue());
        listenPortPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE,listenPortPanel.getPreferredSize().height));
        listenPortPanel.setMinimumSize(listenPortPanel.getPreferredSize());
        
        JPanel listenPanel=new JPanel();
        listenPanel.setLayout(new BoxLayout(listenPanel,BoxLayout.Y_AXIS));
        listenPanel.add(listenForFilesPanel);
        listenPanel.add(Box.createVerticalStrut(2));
        listenPanel.add(listenOptionsPanel);
        listenPanel.add(listenPortPanel);
        listenPanel.setBorder(BorderFactory.createEmptyBorder(PAD,PAD,PAD,PAD));
        
        JLabel checkUpdate=new JLabel("Check for Updates");
        checkUpdate.setFont(Mango.FONT_HEADING);
        JPanel checkLabelPanel=new JPanel();
        checkLabelPanel.setLayout(new BoxLayout(checkLabelPanel,BoxLayout.X_AXIS));
        checkLabelPanel.add(Box.createHorizontalGlue());
        checkLabelPanel.add(checkUpdate);
        checkLabelPanel.add(Box.createHorizontalGlue());
        
        checkAutoButton=new JRadioButton("Automatically");
        checkAutoButton.setFont(MangoStyle.FONT_REGULAR);
        JPanel checkAutoPanel=new JPanel();
        checkAutoPanel.setLayout(new BoxLayout(checkAutoPanel,BoxLayout.X_AXIS));
        checkAutoPanel.add(checkAutoButton);
        checkAutoPanel.add(Box.createHorizontalGlue());
        
        checkManualButton=new JRadioButton("Manually");
        checkManualButton.setFont(MangoStyle.FONT_REGULAR);
        // Initial selections made here are overwritten by loadPreferences at the end of createUI,
        // which selects the stored choice in every group.
        checkManualButton.setSelected(true);
        JPanel checkManualPanel=new JPanel();
        checkManualPanel.setLayout(new BoxLayout(checkManualPanel,BoxLayout.X_AXIS));
        checkManualPanel.add(checkManualButton);
        checkManualPanel.add(Box.createHorizontalGlue());
        
        ButtonGroup checkGroup=new ButtonGroup();
        checkGroup.add(checkAutoButton);
        checkGroup.add(checkManualButton);
        
        JPanel checkPanel=new JPanel();
        checkPanel.setLayout(new BoxLayout(checkPanel,BoxLayout.Y_AXIS));
        checkPanel.add(checkLabelPanel);
        checkPanel.add(Box.createVerticalStrut(2));
        checkPanel.add(checkAutoPanel);
        checkPanel.add(Box.createVerticalStrut(2));
        checkPanel.add(checkManualPanel);
        checkPanel.setBorder(BorderFactory.createEmptyBorder(PAD,PAD,PAD,PAD));
        
        JLabel indexLabel=new JLabel("Image Origin");
        indexLabel.setFont(Mango.FONT_HEADING);
        JPanel indexLabelPanel=new JPanel();
        indexLabelPanel.setLayout(new BoxLayout(indexLabelPanel,BoxLayout.X_AXIS));
        indexLabelPanel.add(Box.createHorizontalGlue());
        indexLabelPanel.add(indexLabel);
        indexLabelPanel.add(Box.createHorizontalGlue());
        
        indexDefault=new JRadioButton("Default (LAS)");
        indexDefault.setFont(MangoStyle.FONT_REGULAR);
        JPanel indexDefaultPanel=new JPanel();
        indexDefaultPanel.setLayout(new BoxLayout(indexDefaultPanel,BoxLayout.X_AXIS));
        indexDefaultPanel.add(indexDefault);
        indexDefaultPanel.add(Box.createHorizontalGlue());
        
        indexCustom=new JRadioButton();
        indexCustom.setFont(MangoStyle.FONT_REGULAR);
        
        // The box lists only the seven non-default corners. This selection is replaced when
        // loadPreferences finds the stored origin is the default.
        indexCustom.setSelected(true);
        indexBox=new MangoComboBox<String>(CollectionUtilities.array(CORNER_CUSTOM));
        // Fixing both minimum and maximum size to the preferred size keeps the combo box at its
        // natural width next to its radio button.
        indexBox.setMaximumSize(indexBox.getPreferredSize());
        indexBox.setMinimumSize(indexBox.getPreferredSize());
        
        JPanel indexCustomPanel=new JPanel();
        indexCustomPanel.setLayout(new BoxLayout(indexCustomPanel,BoxLayout.X_AXIS));
        indexCustomPanel.add(indexCustom);
        indexCustomPanel.add(indexBox);
        indexCustomPanel.add(Box.createHorizontalGlue());
        
        ButtonGroup indexGroup=new ButtonGroup();
        indexGroup.add(indexDefault);
        indexGroup.add(indexCustom);
        
        JPanel indexPanel=new JPanel();
        indexPanel.setLayout(new BoxLayout(indexPanel,BoxLayout.Y_AXIS));
        indexPanel.add(indexLabelPanel);
        indexPanel.add(Box.createVerticalStrut(2));
        indexPanel.add(indexDefaultPanel);
        indexPanel.add(Box.createVerticalStrut(2));
        indexPanel.add(indexCustomPanel);
        indexPanel.setBorder(BorderFactory.createEmptyBorder(PAD,PAD,PAD,PAD));
        
        JLabel coordinateLabel=new JLabel("Toolbox Coordinate");
        coordinateLabel.setFont(Mango.FONT_HEADING);
        JPanel coordinateLabelPanel=new JPanel();
        coordinateLabelPanel.setLayout(new BoxLayout(coordinateLabelPanel,BoxLayout.X_AXIS));
        coordinateLabelPanel.add(Box.createHorizontalGlue());
        coordinateLabelPanel.add(coordinateLabel);
        coordinateLabelPanel.add(Box.createHorizontalGlue());
        
        coordinateMouse=new JRadioButton("Mouse Location");
        coordinateMouse.setFont(MangoStyle.FONT_REGULAR);
        JPanel coordinateMousePanel=new JPanel();
        coordinateMousePanel.setLayout(new BoxLayout(coordinateMousePanel,BoxLayout.X_AXIS));
        coordinateMousePanel.add(coordinateMouse);
        coordinateMousePanel.add(Box.createHorizontalGlue());
        
        coordinateCurrent=new JRadioButton("Crosshairs");
        coordinateCurrent.setFont(MangoStyle.FONT_REGULAR);
        JPanel coordinateCurrentPanel=new JPanel();
        coordinateCurrentPanel.setLayout(new BoxLayout(coordinateCurrentPanel,BoxLayout.X_AXIS));
        coordinateCurrentPanel.add(coordinateCurrent);
        coordinateCurrentPanel.add(Box.createHorizontalGlue());
        
        ButtonGroup coordinateGroup=new ButtonGroup();
        coordinateGroup.add(coordinateMouse);
        coordinateGroup.add(coordinateCurrent);
        
        JPanel coordinatePanel=new JPanel();
        coordinatePanel.setLayout(new BoxLayout(coordinatePanel,BoxLayout.Y_AXIS));
        coordinatePanel.add(coordinateLabelPanel);
        coordinatePanel.add(Box.createVerticalStrut(2));
        coordinatePanel.add(coordinateMousePanel);
        coordinatePanel.add(Box.createVerticalStrut(2));
        coordinatePanel.add(coordinateCurrentPanel);
        coordinatePanel.setBorder(BorderFactory.createEmptyBorder(PAD,PAD,PAD,PAD));

        // A 2 by 3 grid needs six cells. The five groups leave one cell, filled with an empty
        // panel so that the others keep their positions.
        JPanel generalTab=new JPanel(new GridLayout(2,3));
        
        generalTab.add(makePreferencePanel(checkPanel,INFO_AUTO_UPDATE));
        generalTab.add(makePreferencePanel(picturePanel,INFO_SCREEN_CAPTURE));
        generalTab.add(makePreferencePanel(listenPanel,INFO_LISTEN_FOR_FILES));
        generalTab.add(makePreferencePanel(indexPanel,INFO_IMAGE_ORIGIN));
        generalTab.add(makePreferencePanel(coordinatePanel,INFO_TOOLBOX_COORDINATE));
        generalTab.add(new JPanel());
        
        tabbedPane.addTab("General",generalTab);
        
        JLabel interp=new JLabel("Smoothness");
        interp.setFont(Mango.FONT_HEADING);
        JPanel interpLabelPanel=new JPanel();
        interpLabelPanel.setLayout(new BoxLayout(interpLabelPanel,BoxLayout.X_AXIS));
        interpLabelPanel.add(Box.createHorizontalGlue());
        interpLabelPanel.add(interp);
        interpLabelPanel.add(Box.createHorizontalGlue());
        
        voxelDisplayVoxelButton=new JRadioButton("Voxel Display");
        voxelDisplayVoxelButton.setFont(MangoStyle.FONT_REGULAR);
        JPanel neighborPanel=new JPanel();
        neighborPanel.setLayout(new BoxLayout(neighborPanel,BoxLayout.X_AXIS));
        neighborPanel.add(voxelDisplayVoxelButton);
        neighborPanel.add(Box.createHorizontalGlue());
        
        voxelDisplaySmoothButton=new JRadioButton("Smooth Display");
        voxelDisplaySmoothButton.setFont(MangoStyle.FONT_REGULAR);
        JPanel linearPanel=new JPanel();
        linearPanel.setLayout(new BoxLayout(linearPanel,BoxLayout.X_AXIS));
        linearPanel.add(voxelDisplaySmoothButton);
        linearPanel.add(Box.createHorizontalGlue());
        
        ButtonGroup interpGroup=new ButtonGroup();
        interpGroup.add(voxelDisplayVoxelButton);
        interpGroup.add(voxelDisplaySmoothButton);
        
        JPanel interpPanel=new JPanel();
        interpPanel.setLayout(new BoxLayout(interpPanel,BoxLayout.Y_AXIS));
        interpPanel.add(interpLabelPanel);
        interpPanel.add(Box.createVerticalStrut(2));
        interpPanel.add(linearPanel);
        interpPanel.add(Box.createVerticalStrut(2));
        interpPanel.add(neighborPanel);
        interpPanel.setBorder(BorderFactory.createEmptyBorder(PAD,PAD,PAD,PAD));
        
        JLabel displayType=new JLabel("View");
        displayType.setFont(Mango.FONT_HEADING);
        JPanel displayLabelPanel=new JPanel();
        displayLabelPanel.setLayout(new BoxLayout(displayLabelPanel,BoxLayout.X_AXIS));
        displayLabelPanel.add(Box.createHorizontalGlue());
        displayLabelPanel.add(displayType);
        displayLabelPanel.add(Box.createHorizontalGlue());
        
        radiologicalButton=new JRadioButton("Radiological");
        radiologicalButton.setFont(MangoStyle.FONT_REGULAR);
        JPanel radiologicalPanel=new JPanel();
        radiologicalPanel.setLayout(new BoxLayout(radiologicalPanel,BoxLayout.X_AXIS));
        radiologicalPanel.add(radiologicalButton);
        radiologicalPanel.add(Box.createHorizontalGlue());
        
        neurologicalButton=new JRadioButton("Neurological");
        neurologicalButton.setFont(MangoStyle.FONT_REGULAR);
        
        neurologicalButton.setSelected(true);
        JPanel neurologicalPanel=new JPanel();
        neurologicalPanel.setLayout(new BoxLayout(neurologicalPanel,BoxLayout.X_AXIS));
        neurologicalPanel.add(neurologicalButton);
        neurologicalPanel.add(Box.createHorizontalGlue());
        
        ButtonGroup displayGroup=new ButtonGroup();
        displayGroup.add(radiologicalButton);
        displayGroup.add(neurologicalButton);

        JPanel displayPanel=new JPanel();
        displayPanel.setLayout(new BoxLayout(displayPanel,BoxLayout.Y_AXIS));
        displayPanel.add(displayLabelPanel);
        displayPanel.add(Box.createVerticalStrut(2));
        displayPanel.add(neurologicalPanel);
        displayPanel.add(Box.createVerticalStrut(2));
        displayPanel.add(radiologicalPanel);
        displayPanel.setBorder(BorderFactory.createEmptyBorder(PAD,PAD,PAD,PAD));
        
        JLabel overlayLabel=new JLabel("Overlay Color Tables");
        overlayLabel.setFont(Mango.FONT_HEADING);
        JPanel overlayLabelPanel=new JPanel();
        overlayLabelPanel.setLayout(new BoxLayout(overlayLabelPanel,BoxLayout.X_AXIS));
        overlayLabelPanel.add(Box.createHorizontalGlue());
        overlayLabelPanel.add(overlayLabel);
        overlayLabelPanel.add(Box.createHorizontalGlue());
        
        // Each overlay box lists every lookup table name. The prototype value sets the box width
        // from the text "Grayscale" instead of the longest table name.
        overlayBox1=new MangoComboBox<String>(LookupTableManager.getAllLUTNames());
        overlayBox1.setFont(MangoStyle.FONT_REGULAR);
        overlayBox1.setPrototypeDisplayValue("Grayscale");
        JPanel overlayBoxPanel1=new JPanel();
        overlayBoxPanel1.setLayout(new BoxLayout(overlayBoxPanel1,BoxLayout.X_AXIS));
        overlayBoxPanel1.add(overlayBox1);
        
        overlayBox2=new MangoComboBox<String>(LookupTableManager.getAllLUTNames());
        overlayBox2.setFont(MangoStyle.FONT_REGULAR);
        overlayBox2.setPrototypeDisplayValue("Grayscale");
        JPanel overlayBoxPanel2=new JPanel();
        overlayBoxPanel2.setLayout(new BoxLayout(overlayBoxPanel2,BoxLayout.X_AXIS));
        overlayBoxPanel2.add(overlayBox2);
        
        overlayBox3=new MangoComboBox<String>(LookupTableManager.getAllLUTNames());
        overlayBox3.setFont(MangoStyle.FONT_REGULAR);
        overlayBox3.setPrototypeDisplayValue("Grayscale");
        JPanel overlayBoxPanel3=new JPanel();
        overlayBoxPanel3.setLayout(new BoxLayout(overlayBoxPanel3,BoxLayout.X_AXIS));
        overlayBoxPanel3.add(overlayBox3);
        
        JPanel overlayPanel=new JPanel();
        overlayPanel.setLayout(new BoxLayout(overlayPanel,BoxLayout.Y_AXIS));
        overlayPanel.add(overlayLabelPanel);
        overlayPanel.add(Box.createVerticalStrut(2));
        overlayPanel.add(overlayBoxPanel1);
        overlayPanel.add(Box.createVerticalStrut(2));
        overlayPanel.add(overlayBoxPanel2);
        overlayPanel.add(Box.createVerticalStrut(2));
        overlayPanel.add(overlayBoxPanel3);
        overlayPanel.setBorder(BorderFactory.createEmptyBorder(PAD,PAD,PAD,PAD));
        
        JLabel retina=new JLabel("Retina Display");
        retina.setFont(Mango.FONT_HEADING);
        // On a platform that is not Retina-capable, the heading and both buttons are disabled.
        // loadPreferences then selects Disabled whatever the stored mode is.
        retina.setEnabled(Platform.isRetinaCapable());
        JPanel retinaPanel=new JPanel();
        retinaPanel.setLayout(new BoxLayout(retinaPanel,BoxLayout.X_AXIS));
        retinaPanel.add(Box.createHorizontalGlue());
        retinaPanel.add(retina);
        retinaPanel.add(Box.createHorizontalGlue());
        
        retinaOnButton=new JRadioButton("Enabled");
        retinaOnButton.setFont(MangoStyle.FONT_REGULAR);
        retinaOnButton.setEnabled(Platform.isRetinaCapable());
        JPanel retinaOnButtonPanel=new JPanel();
        retinaOnButtonPanel.setLayout(new BoxLayout(retinaOnButtonPanel,BoxLayout.X_AXIS));
        retinaOnButtonPanel.add(retinaOnButton);
        retinaOnButtonPanel.add(Box.createHorizontalGlue());
        
        retinaOffButton=new JRadioButton("Disabled");
        retinaOffButton.setFont(MangoStyle.FONT_REGULAR);
        retinaOffButton.setEnabled(Platform.isRetinaCapable());
        JPanel retinaOffButtonPanel=new JPanel();
        retinaOffButtonPanel.setLayout(new BoxLayout(retinaOffButtonPanel,BoxLayout.X_AXIS));
        retinaOffButtonPanel.add(retinaOffButton);
        retinaOffButtonPanel.add(Box.createHorizontalGlue());
        
        ButtonGroup retinaOffGroup=new ButtonGroup();
        retinaOffGroup.add(retinaOnButton);
        retinaOffGroup.add(retinaOffButton);
        
        JPanel retinaOptionsPanel=new JPanel();
        retinaOptionsPanel.setLayout(new BoxLayout(retinaOptionsPanel,BoxLayout.Y_AXIS));
        retinaOptionsPanel.add(retinaPanel);
        retinaOptionsPanel.add(Box.createVerticalStrut(2));
        retinaOptionsPanel.add(retinaOnButtonPanel);
        retinaOptionsPanel.add(Box.createVerticalStrut(2));
        retinaOptionsPanel.add(retinaOffButtonPanel);
        retinaOptionsPanel.setBorder(BorderFactory.createEmptyBorder(PAD,PAD,PAD,PAD));
        
        JLabel zoomDirectionLabel=new JLabel("Scroll Zoom");
        zoomDirectionLabel.setFont(Mango.FONT_HEADING);
        JPanel zoomDirectionLabelPanel=new JPanel();
        zoomDirectionLabelPanel.setLayout(new BoxLayout(zoomDirectionLabelPanel,BoxLayout.X_AXIS));
        zoomDirectionLabelPanel.add(Box.createHorizontalGlue());
        zoomDirectionLabelPanel.add(zoomDirectionLabel);
        zoomDirectionLabelPanel.add(Box.createHorizontalGlue());
        
        scrollZoomDefault=new JRadioButton("Default Direction");
        scrollZoomDefault.setFont(MangoStyle.FONT_REGULAR);
        JPanel scrollZoomUpInPanel=new JPanel();
        scrollZoomUpInPanel.setLayout(new BoxLayout(scrollZoomUpInPanel,BoxLayout.X_AXIS));
        scrollZoomUpInPanel.add(scrollZoomDefault);
        scrollZoomUpInPanel.add(Box.createHorizontalGlue());
        
        scrollZoomFlip=new JRadioButton("Flip Direction");
        scrollZoomFlip.setFont(MangoStyle.FONT_REGULAR);
        scrollZoomFlip.setSelected(true);
        JPanel scrollZoomDownInPanel=new JPanel();
        scrollZoomDownInPanel.setLayout(new BoxLayout(scrollZoomDownInPanel,BoxLayout.X_AXIS));
        scrollZoomDownInPanel.add(scrollZoomFlip);
        scrollZoomDownInPanel.add(Box.createHorizontalGlue());
        
        ButtonGroup scrollZoomGroup=new ButtonGroup();
        scrollZoomGroup.add(scrollZoomDefault);
        scrollZoomGroup.add(scrollZoomFlip);
        
        JPanel scrollZoomPanel=new JPanel();
        scrollZoomPanel.setLayout(new BoxLayout(scrollZoomPanel,BoxLayout.Y_AXIS));
        scrollZoomPanel.add(zoomDirectionLabelPanel);
        scrollZoomPanel.add(Box.createVerticalStrut(2));
        scrollZoomPanel.add(scrollZoomUpInPanel);
        scrollZoomPanel.add(Box.createVerticalStrut(2));
        scrollZoomPanel.add(scrollZoomDownInPanel);
        scrollZoomPanel.setBorder(BorderFactory.createEmptyBorder(PAD,PAD,PAD,PAD));
        
        JLabel openGl=new JLabel("OpenGL");
        openGl.setFont(Mango.FONT_HEADING);
        JPanel openGlPanel=new JPanel();
        openGlPanel.setLayout(new BoxLayout(openGlPanel,BoxLayout.X_AXIS));
        openGlPanel.add(Box.createHorizontalGlue());
        openGlPanel.add(openGl);
        openGlPanel.add(Box.createHorizontalGlue());
        
        openGlGood=new JRadioButton("Default Graphics");
        openGlGood.setFont(MangoStyle.FONT_REGULAR);
        JPanel openGlGoodPanel=new JPanel();
        openGlGoodPanel.setLayout(new BoxLayout(openGlGoodPanel,BoxLayout.X_AXIS));
        openGlGoodPanel.add(openGlGood);
        openGlGoodPanel.add(Box.createHorizontalGlue());
        
        openGlBetter=new JRadioButton("Better Graphics");
        openGlBetter.setFont(MangoStyle.FONT_REGULAR);
        // Enabled unless Platform.MAC is set together with Platform.OSX_TIGER or
        // Platform.OSX_LEOPARD.
        openGlBetter.setEnabled(!Platform.MAC||!(Platform.OSX_TIGER||Platform.OSX_LEOPARD));
        JPanel openGlBetterPanel=new JPanel();
        openGlBetterPanel.setLayout(new BoxLayout(openGlBetterPanel,BoxLayout.X_AXIS));
        openGlBetterPanel.add(openGlBetter);
        openGlBetterPanel.add(Box.createHorizontalGlue());
        
        ButtonGroup openGlGroup=new ButtonGroup();
        openGlGroup.add(openGlGood);
        openGlGroup.add(openGlBetter);

        JPanel openGlOptionsPanel=new JPanel();
        openGlOptionsPanel.setLayout(new BoxLayout(openGlOptionsPanel,BoxLayout.Y_AXIS));
        openGlOptionsPanel.add(openGlPanel);
        openGlOptionsPanel.add(Box.createVerticalStrut(2));
        openGlOptionsPanel.add(openGlBetterPanel);
        openGlOptionsPanel.add(Box.createVerticalStrut(2));
        openGlOptionsPanel.add(openGlGoodPanel);
        openGlOptionsPanel.setBorder(BorderFactory.createEmptyBorder(PAD,PAD,PAD,PAD));
             
        // Six groups fill every cell of the 2 by 3 grid, so this tab needs no filler panel.
        JPanel displayTab=new JPanel(new GridLayout(2,3));
        displayTab.add(makePreferencePanel(interpPanel,INFO_SMOOTH_DISPLAY));
        displayTab.add(makePreferencePanel(retinaOptionsPanel,INFO_RETINA));
        displayTab.add(makePreferencePanel(displayPanel,INFO_RADIOLOGICAL));
        displayTab.add(makePreferencePanel(overlayPanel,INFO_OVERLAY_COLOR_TABLES));
        displayTab.add(makePreferencePanel(openGlOptionsPanel,INFO_OPENGL));
        displayTab.add(makePreferencePanel(scrollZoomPanel,INFO_SCROLL_DIRECTION));
        
        tabbedPane.addTab("Display",displayTab);

        JLabel quickKey=new JLabel("Quick Toggle");
        quickKey.setFont(Mango.FONT_HEADING);
        JPanel quickPanel=new JPanel();
        quickPanel.setLayout(new BoxLayout(quickPanel,BoxLayout.X_AXIS));
        quickPanel.add(Box.createHorizontalGlue());
        quickPanel.add(quickKey);
        quickPanel.add(Box.createHorizontalGlue());
        
        // The popups are built before the buttons. Their listeners refer to the buttons only when
        // they run, after createUI has finished, and actionPerformed needs both popups to exist
        // before a button can be pressed.
        makeROIEditPopupMenuFirst();
        makeROIEditPopupMenuSecond();
        
        // Both buttons start on icon 0. loadPreferences later replaces it with the stored
        // quick-key tool.
        roiEditButtonFirst=new MangoSquareButton(MangoStyle.ICON_EDIT_ROI.get(0),false,mango);
        roiEditButtonFirst.setActionCommand("roiEditButtonToggleFirst");
        roiEditButtonFirst.addActionListener(this);
        // The 35-pixel size matches the y offset of 35 that actionPerformed uses to show each
        // popup just below its button.
        roiEditButtonFirst.setPreferredSize(new Dimension(35,35));
        roiEditButtonFirst.setMinimumSize(roiEditButtonFirst.getPreferredSize());
        roiEditButtonFirst.setMaximumSize(roiEditButtonFirst.getPreferredSize());
        
        // Uses SquareButtonPanel so that its white background can be excluded by class when hover
        // highlighting recolors the group.
        SquareButtonPanel firstPanel=new SquareButtonPanel();
        firstPanel.setLayout(new BoxLayout(firstPanel,BoxLayout.X_AXIS));
        firstPanel.add(roiEditButtonFirst);
        firstPanel.setBackground(Color.WHITE);
        
        roiEditButtonSecond=new MangoSquareButton(MangoStyle.ICON_EDIT_ROI.get(0),false,mango);
        roiEditButtonSecond.setActionCommand("roiEditButtonToggleSecond");
        roiEditButtonSecond.addActionListener(this);
        roiEditButtonSecond.setPreferredSize(new Dimension(35,35));
        roiEditButtonSecond.setMinimumSize(roiEditButtonSecond.getPreferredSize());
        roiEditButtonSecond.setMaximumSize(roiEditButtonSecond.getPreferredSize());
        
        SquareButtonPanel secondPanel=new SquareButtonPanel();
        secondPanel.setLayout(new BoxLayout(secondPanel,BoxLayout.X_AXIS));
        secondPanel.add(roiEditButtonSecond);
        secondPanel.setBackground(Color.WHITE);
        
        JLabel quickKeyLabel=new JLabel("\u2194");
        quickKeyLabel.setFont(new Font("SansSerif",Font.BOLD,24));
        quickKeyLabel.setMinimumSize(quickKeyLabel.getPreferredSize());
        quickKeyLabel.setMaximumSize(quickKeyLabel.getPreferredSize());

        JPanel quickKeyPanelIn=new JPanel();
        quickKeyPanelIn.setLayout(new BoxLayout(quickKeyPanelIn,BoxLayout.X_AXIS));
        quickKeyPanelIn.add(firstPanel);
        quickKeyPanelIn.add(Box.createHorizontalStrut(6));
        quickKeyPanelIn.add(quickKeyLabel);
        quickKeyPanelIn.add(Box.createHorizontalStrut(6));
        quickKeyPanelIn.add(secondPanel);
        quickKeyPanelIn.setMaximumSize(quickKeyPanelIn.getPreferredSize());
        quickKeyPanelIn.setMinimumSize(quickKeyPanelIn.getPreferredSize());
        
        JPanel quickKeyPanel=new JPanel();
        quickKeyPanel.setLayout(new BoxLayout(quickKeyPanel,BoxLayout.Y_AXIS));
        quickKeyPanel.add(quickPanel);
        quickKeyPanel.add(Box.createVerticalStrut(8));
        quickKeyPanel.add(quickKeyPanelIn);
        quickKeyPanel.add(Box.createVerticalGlue());
        quickKeyPanel.setBorder(BorderFactory.createEmptyBorder(4,4,4,4));
        quickKeyPanel.setMaximumSize(quickKeyPanel.getPreferredSize());
        quickKeyPanel.setMinimumSize(quickKeyPanel.getPreferredSize());
        
        JLabel functionLabel=new JLabel("Function Keys");
        functionLabel.setFont(Mango.FONT_HEADING);
        JPanel functionLabelPanel=new JPanel();
        functionLabelPanel.setLayout(new BoxLayout(functionLabelPanel,BoxLayout.X_AXIS));
        functionLabelPanel.add(Box.createHorizontalGlue());
        functionLabelPanel.add(functionLabel);
        functionLabelPanel.add(Box.createHorizontalGlue());

        // Must run before functionBox is created, because the box takes its initial items from
        // allActionNames.
        makeActionNames();
        
        functionBox=new MangoComboBox<String>(allActionNames);
        functionBox.setMaximumSize(new Dimension(Integer.MAX_VALUE,functionBox.getPreferredSize().height));
        functionBox.setFont(MangoStyle.FONT_SMALL);
        functionBox.addActionListener(this);
        functionBox.setActionCommand("function box");
        // A blank prototype fixes the box width, so long action names do not widen the column.
        functionBox.setPrototypeDisplayValue("                                   ");
        
        JPanel functionBoxPanel=new JPanel();
        functionBoxPanel.setLayout(new BoxLayout(functionBoxPanel,BoxLayout.X_AXIS));
        functionBoxPanel.add(functionBox);
        
        functionKeyBox=new MangoComboBox<String>(FUNCTION_KEY_NAMES);
        functionKeyBox.setMaximumSize(new Dimension(Integer.MAX_VALUE,functionKeyBox.getPreferredSize().height));
        functionKeyBox.setFont(MangoStyle.FONT_SMALL);
        functionKeyBox.addActionListener(this);
        functionKeyBox.setActionCommand("function key box");
        functionKeyBox.setPrototypeDisplayValue("                                   ");
        
        JPanel functionKeyBoxPanel=new JPanel();
        functionKeyBoxPanel.setLayout(new BoxLayout(functionKeyBoxPanel,BoxLayout.X_AXIS));
        functionKeyBoxPanel.add(functionKeyBox);
        
        // Both renderers receive allActions, which this class changes only in place. Each list can
        // therefore reflect the current assignments.
        functionBox.setRenderer(new FunctionBoxRenderer2(allActions));
        functionKeyBox.setRenderer(new FunctionBoxRenderer(allActions));
        
        JPanel boxPanel=new JPanel();
        boxPanel.setLayout(new BoxLayout(boxPanel,BoxLayout.Y_AXIS));
        boxPanel.add(Box.createVerticalStrut(2));
        boxPanel.add(functionKeyBoxPanel);
        boxPanel.add(Box.createVerticalStrut(4));
        boxPanel.add(functionBoxPanel);
        
        JPanel functionPanel=new JPanel();
        functionPanel.setLayout(new BoxLayout(functionPanel,BoxLayout.Y_AXIS));
        functionPanel.add(functionLabelPanel);
        functionPanel.add(Box.createVerticalStrut(2));
        functionPanel.add(boxPanel);
        functionPanel.setBorder(BorderFactory.createEmptyBorder(4,4,4,4));
        
        JLabel scrollwheelLabel=new JLabel("Scroll Wheel");
        scrollwheelLabel.setFont(Mango.FONT_HEADING);
        JPanel scrollwheelLabelPanel=new JPanel();
        scrollwheelLabelPanel.setLayout(new BoxLayout(scrollwheelLabelPanel,BoxLayout.X_AXIS));
        scrollwheelLabelPanel.add(Box.createHorizontalGlue());
        scrollwheelLabelPanel.add(scrollwheelLabel);
        scrollwheelLabelPanel.add(Box.createHorizontalGlue());
        
        scrollZoomButton=new JRadioButton("Zooms Slice");
        scrollZoomButton.setFont(MangoStyle.FONT_REGULAR);
        JPanel zoomButtonPanel=new JPanel();
        zoomButtonPanel.setLayout(new BoxLayout(zoomButtonPanel,BoxLayout.X_AXIS));
        zoomButtonPanel.add(scrollZoomButton);
        zoomButtonPanel.add(Box.createHorizontalGlue());
        
        sliceButton=new JRadioButton("Changes Slice");
        sliceButton.setFont(MangoStyle.FONT_REGULAR);
        JPanel sliceButonPanel=new JPanel();
        sliceButonPanel.setLayout(new BoxLayout(sliceButonPanel,BoxLayout.X_AXIS));
        sliceButonPanel.add(sliceButton);
        sliceButonPanel.add(Box.createHorizontalGlue());
        
        ButtonGroup scrollGroup=new ButtonGroup();
        scrollGroup.add(scrollZoomButton);
        scrollGroup.add(sliceButton);
        
        JPanel scrollPanel=new JPanel();
        scrollPanel.setLayout(new BoxLayout(scrollPanel,BoxLayout.Y_AXIS));
        scrollPanel.add(scrollwheelLabelPanel);
        scrollPanel.add(Box.createVerticalStrut(2));
        scrollPanel.add(zoomButtonPanel);
        scrollPanel.add(Box.createVerticalStrut(2));
        scrollPanel.add(sliceButonPanel);
        scrollPanel.setBorder(BorderFactory.createEmptyBorder(PAD,PAD,PAD,PAD));
        
        JPanel shortcutsTab=new JPanel(new GridLayout(2,3));
        shortcutsTab.add(makePreferencePanel(quickKeyPanel,INFO_QUICK_KEY));
        shortcutsTab.add(makePreferencePanel(functionPanel,INFO_FUNCTION_KEYS));
        shortcutsTab.add(makePreferencePanel(scrollPanel,INFO_SCROLL));
        shortcutsTab.add(new JPanel());
        shortcutsTab.add(new JPanel());
        shortcutsTab.add(new JPanel());
        
        tabbedPane.addTab("Shortcuts",shortcutsTab);
        
        // Created after the preference panels. Their hover listeners read this field only when
        // events fire, by which time it is set.
        infoLabel=new JLabel(INFO_DEFAULT,SwingConstants.CENTER);
        infoLabel.setForeground(Color.GRAY);
        infoLabel.setBorder(BorderFactory.createEmptyBorder(0,8,0,8));
        
        JPanel infoLabelPanel=new JPanel();
        infoLabelPanel.setLayout(new BoxLayout(infoLabelPanel,BoxLayout.X_AXIS));
        infoLabelPanel.add(Box.createHorizontalGlue());
        infoLabelPanel.add(infoLabel);
        infoLabelPanel.add(Box.createHorizontalGlue());
        // Fixes the help area at 40 pixels tall, so switching between short and multi-line HTML
        // help text does not resize the dialog.
        infoLabelPanel.setPreferredSize(new Dimension(infoLabelPanel.getPreferredSize().width,40));
        infoLabelPanel.setMinimumSize(infoLabelPanel.getPreferredSize());
        infoLabelPanel.setMaximumSize(infoLabelPanel.getPreferredSize());

        setLayout(new BorderLayout());
        add(tabbedPane,BorderLayout.CENTER);
        add(infoLabelPanel,BorderLayout.SOUTH);
        
        // Entering the dialog itself, outside any preference component, clears every highlight and
        // restores the default help text.
        addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseEntered(MouseEvent me)
            {
                clearSelected(null);
            }
        });

        // Runs last, because it sets every widget built above and calls updateFunctions, which
        // needs both function boxes.
        loadPreferences();
    }
    
    /**
     * Returns the entry of allActionNames that equals the given name, or null when the name is
     * null or not listed. Callers treat null as a stale binding and replace it with "(Not
     * Assigned)", which is always slot 0 and so is always found.
     */
    private String getStringObject(String string)
    {
        if (string==null)
        {
            return null;
        }
        
        for (String allActionName : allActionNames)
        {
            if (string.equals(allActionName))
            {
                return allActionName;
            }
        }
        
        return null;
    }

    /**
     * Copies each stored setting into its widgets. It reads the same sources that storePreferences
     * writes, so opening and then storing without edits writes back the same values.
     */
    private final void loadPreferences()
    {        
        if (Mango.isVoxelDisplay())
        {
            voxelDisplayVoxelButton.setSelected(true);
            voxelDisplaySmoothButton.setSelected(false);
        }
        else
        {
            voxelDisplayVoxelButton.setSelected(false);
            voxelDisplaySmoothButton.setSelected(true);
        }
        
        // Shows Enabled only when the mode is on and the platform is capable, which matches the
        // disabled buttons created on platforms that are not capable.
        if (Mango.isRetinaDisplayMode()&&Platform.isRetinaCapable())
        {
            retinaOnButton.setSelected(true);
            retinaOffButton.setSelected(false);
        }
        else
        {
            retinaOnButton.setSelected(false);
            retinaOffButton.setSelected(true);
        }
        
        if (mango.isAutoCheck())
        {
            checkAutoButton.setSelected(true);
            checkManualButton.setSelected(false);
        }
        else
        {
            checkAutoButton.setSelected(false);
            checkManualButton.setSelected(true);
        }
        
        if (mango.isListenForFiles())
        {
            listenOnButton.setSelected(true);
            listenOffButton.setSelected(false);
            listenPort.setEnabled(true);
            listenPortLabel.setEnabled(true);
        }
        else
        {
            listenOnButton.setSelected(false);
            listenOffButton.setSelected(true);
            listenPort.setEnabled(false);
            listenPortLabel.setEnabled(false);
        }
        
        // The port text is loaded whether or not listening is on, so turning listening on later
        // shows the saved port.
        listenPort.setText(String.valueOf(mango.getPort()));
        
        if (mango.isCaptureToDesktop())
        {
            desktopButton.setSelected(true);
            imageButton.setSelected(false);
        }
        else
        {
            desktopButton.setSelected(false);
            imageButton.setSelected(true);
        }
        
        if (mango.isRadiologicalMode())
        {
            neurologicalButton.setSelected(false);
            radiologicalButton.setSelected(true);
        }
        else
        {
            neurologicalButton.setSelected(true);
            radiologicalButton.setSelected(false);
        }
        
        if (mango.isScrollwheelSlices())
        {
            scrollZoomButton.setSelected(false);
            sliceButton.setSelected(true);
        }
        else
        {
            scrollZoomButton.setSelected(true);
            sliceButton.setSelected(false);
        }
        
        if (mango.isScrollwheelDirectionFlip())
        {
            scrollZoomDefault.setSelected(false);
            scrollZoomFlip.setSelected(true);
        }
        else
        {
            scrollZoomDefault.setSelected(true);
            scrollZoomFlip.setSelected(false);
        }
        
        if (SurfaceViewer.isUseShaders())
        {
            openGlGood.setSelected(false);
            openGlBetter.setSelected(true);
        }
        else
        {
            openGlGood.setSelected(true);
            openGlBetter.setSelected(false);
        }
        
        if (mango.isToolboxCoordinateCurrentSlice())
        {
            coordinateMouse.setSelected(false);
            coordinateCurrent.setSelected(true);
        }
        else
        {
            coordinateMouse.setSelected(true);
            coordinateCurrent.setSelected(false);
        }
        
        // Converts the stored code back to letters. For example, 0 gives "LAS", so the default
        // button is selected; 6 gives "LPI", which is selected in the custom box.
        String origin=makeImageIndexOriginString(mango.getImageIndexOrigin());
        
        if (origin.equals(CORNER_DEFAULT))
        {
            indexDefault.setSelected(true);
        }
        else
        {
            indexCustom.setSelected(true);
            indexBox.setSelectedItem(origin);
        }
        
        overlayBox1.setSelectedItem(Mango.getInstance().getOverlayColorTable1());
        overlayBox2.setSelectedItem(Mango.getInstance().getOverlayColorTable2());
        overlayBox3.setSelectedItem(Mango.getInstance().getOverlayColorTable3());
        
        // The stored quick-key indexes select the icons directly, so each must be a valid index
        // into MangoStyle.ICON_EDIT_ROI.
        roiEditButtonFirst.setIcon(MangoStyle.ICON_EDIT_ROI.get(mango.getQuickKeyFirst()));
        roiEditButtonSecond.setIcon(MangoStyle.ICON_EDIT_ROI.get(mango.getQuickKeySecond()));
        
        // Loads the function-key bindings last, after the function boxes exist, and rebuilds the
        // action list from the current menus.
        updateFunctions();
    }
    
    /**
     * Wraps a preference group and attaches the same hover listener to every component inside it.
     * Entering any of them highlights the group in light grey and shows infoText. The wrapper is
     * registered in allPanels so that clearSelected can undo the highlight later.
     */
    private JPanel makePreferencePanel(JPanel innerPanel,String infoText)
    {
        JPanel panel=new JPanel(new BorderLayout());
        panel.add(innerPanel);
        panel.setBorder(null);
        
        // Every component gets the listener, because entering a child component does not deliver
        // mouseEntered to its parent.
        SwingWidgetUtilities.addMouseListenerToAllComponents(innerPanel,new MouseAdapter()
        {
            @Override
            public void mouseEntered(MouseEvent me)
            {
                // Clears any other group's highlight before painting this one, so at most one
                // group appears highlighted at a time.
                clearSelected(innerPanel);
                SwingWidgetUtilities.colorBackgroundOfAllComponents(innerPanel,Color.LIGHT_GRAY,new Class[]{JTextField.class,MangoSquareButton.class,MangoComboBox.class,SquareButtonPanel.class});
                infoLabel.setText(infoText);
                infoLabel.setForeground(Color.DARK_GRAY);
            }
            
            @Override
            public void mouseExited(MouseEvent me)
            {
                // Moving from one child component to another fires an exit on the first. The
                // highlight is cleared only when the event point lies outside the inner panel's
                // visible rectangle.
                if (!innerPanel.getVisibleRect().contains(me.getPoint()))
                {
                    SwingWidgetUtilities.colorBackgroundOfAllComponents(innerPanel,null,new Class[]{JTextField.class,MangoSquareButton.class,MangoComboBox.class,SquareButtonPanel.class});
                    infoLabel.setText(INFO_DEFAULT);
                    infoLabel.setForeground(Color.GRAY);
                }
            }
        });
        
        panel.setBorder(BorderFactory.createEmptyBorder(PAD,PAD,PAD,PAD));
        // Only wrappers built here are registered, so the empty filler panels in the grids never
        // take part in clearSelected.
        allPanels.add(panel);

        return panel;
    }
    
    /**
     * Builds the first quick-toggle popup. Icons 1, 7 and 12 head three submenus, each holding its
     * own tool among the following icons. Every plain item sends "roiEditButtonChosenFirst" plus
     * its index, and a press on a submenu head picks that head's own tool directly.
     * MangoStyle.ICON_EDIT_ROI needs at least 13 entries for the get(12) call below.
     */
    private void makeROIEditPopupMenuFirst()
    {
        // A press on the head selects tool 1 itself and closes both the submenu and the popup.
        // Without this listener the head would only open its submenu and could never be chosen.
        final MangoSquareMenu subMenuEdit=new MangoSquareMenu(MangoStyle.ICON_EDIT_ROI.get(1));
        subMenuEdit.setPreferredSize(new Dimension(30,30));
        subMenuEdit.setBackground(Toolbox.POPUP_MENU_ITEM_COLOR);
        subMenuEdit.addMouseListener(new MouseAdapter()
        {
			@Override
			public void mousePressed(MouseEvent me)
			{
	            roiEditButtonFirst.setIcon(MangoStyle.ICON_EDIT_ROI.get(1));
	            subMenuEdit.getPopupMenu().setVisible(false);
	            popupROIEditFirst.setVisible(false);
			}
		});
        
        final MangoSquareMenu subMenuRectangle=new MangoSquareMenu(MangoStyle.ICON_EDIT_ROI.get(7));
        subMenuRectangle.setPreferredSize(new Dimension(30,30));
        subMenuRectangle.setBackground(Toolbox.POPUP_MENU_ITEM_COLOR);
        subMenuRectangle.addMouseListener(new MouseAdapter()
        {
			@Override
			public void mousePressed(MouseEvent me)
			{
			    roiEditButtonFirst.setIcon(MangoStyle.ICON_EDIT_ROI.get(7));
	            subMenuRectangle.getPopupMenu().setVisible(false);
	            popupROIEditFirst.setVisible(false);
			}
        });
        
        final MangoSquareMenu subMenuMagicWand=new MangoSquareMenu(MangoStyle.ICON_EDIT_ROI.get(12));
        subMenuMagicWand.setPreferredSize(new Dimension(30,30));
        subMenuMagicWand.setBackground(Toolbox.POPUP_MENU_ITEM_COLOR);
        subMenuMagicWand.addMouseListener(new MouseAdapter()
        {
			@Override
			public void mousePressed(MouseEvent me)
			{
			    roiEditButtonFirst.setIcon(MangoStyle.ICON_EDIT_ROI.get(12));
	            subMenuMagicWand.getPopupMenu().setVisible(false);
	            popupROIEditFirst.setVisible(false);
			}
        });
        
        // Created after the three heads, whose listeners refer to this field only when pressed.
        popupROIEditFirst=new JPopupMenu();

        for (int ctr=0;ctr<MangoStyle.ICON_EDIT_ROI.size();ctr++)
        {
            // A menu item is built for every index, including 1, 7 and 12, whose items are never
            // placed because their heads take their slots.
            JMenuItem mi=new MangoSquareMenuItem(MangoStyle.ICON_EDIT_ROI.get(ctr));
            mi.setPreferredSize(new Dimension(30,30));
            mi.setBackground(Toolbox.POPUP_MENU_ITEM_COLOR);
            mi.setContentAreaFilled(true);
            mi.setActionCommand("roiEditButtonChosenFirst"+ctr);
            mi.addActionListener(this);

            // The top-level popup gets the head in place of items 1, 7 and 12, and gets the item
            // itself for every other index.
            if (ctr==1)
            {
                popupROIEditFirst.add(subMenuEdit);
            }
            else if (ctr==7)
            {
                popupROIEditFirst.add(subMenuRectangle);
            }
            else if (ctr==12)
            {
                popupROIEditFirst.add(subMenuMagicWand);
            }
            else
            {
                popupROIEditFirst.add(mi);
            }
            
            // A Swing component has only one parent, so adding an item to a submenu moves it out
            // of the top-level popup. The top level ends up with item 0 and the three heads. For
            // example, with 16 icons, items 2 to 6 go under the edit head, 8 to 11 under the
            // rectangle head, and 13 to 15 under the magic wand head.
            if (ctr>=2&&ctr<=6)
            {
                subMenuEdit.add(mi);
            }
            else if (ctr>=8&&ctr<=11)
            {
                subMenuRectangle.add(mi);
            }
            else if (ctr>=13)
            {
            	subMenuMagicWand.add(mi);
            }
            
            // Registers this class so that popupMenuCanceled can stamp the first popup's cancel
            // time.
            popupROIEditFirst.addPopupMenuListener(this);
        }
    }
    
    /**
     * Builds the second popup the same way as the first, with the same item layout. It differs
     * only in the button and popup fields and in the "roiEditButtonChosenSecond" command prefix,
     * whose 25-character length actionPerformed depends on.
     */
    private void makeROIEditPopupMenuSecond()
    {
        final MangoSquareMenu subMenuEdit=new MangoSquareMenu(MangoStyle.ICON_EDIT_ROI.get(1));
        subMenuEdit.setPreferredSize(new Dimension(30,30));
        subMenuEdit.setBackground(Toolbox.POPUP_MENU_ITEM_COLOR);
        subMenuEdit.addMouseListener(new MouseAdapter()
        {
			@Override
			public void mousePressed(MouseEvent me)
			{
			    roiEditButtonSecond.setIcon(MangoStyle.ICON_EDIT_ROI.get(1));
	            subMenuEdit.getPopupMenu().setVisible(false);
	            popupROIEditSecond.setVisible(false);
			}
		});
        
        final MangoSquareMenu subMenuRectangle=new MangoSquareMenu(MangoStyle.ICON_EDIT_ROI.get(7));
        subMenuRectangle.setPreferredSize(new Dimension(30,30));
        subMenuRectangle.setBackground(Toolbox.POPUP_MENU_ITEM_COLOR);
        subMenuRectangle.addMouseListener(new MouseAdapter()
        {
			@Override
			public void mousePressed(MouseEvent me)
			{
			    roiEditButtonSecond.setIcon(MangoStyle.ICON_EDIT_ROI.get(7));
	            subMenuRectangle.getPopupMenu().setVisible(false);
	            popupROIEditSecond.setVisible(false);
			}
        });
        
        final MangoSquareMenu subMenuMagicWand=new MangoSquareMenu(MangoStyle.ICON_EDIT_ROI.get(12));
        subMenuMagicWand.setPreferredSize(new Dimension(30,30));
        subMenuMagicWand.setBackground(Toolbox.POPUP_MENU_ITEM_COLOR);
        subMenuMagicWand.addMouseListener(new MouseAdapter()
        {
			@Override
			public void mousePressed(MouseEvent me)
			{
			    roiEditButtonSecond.setIcon(MangoStyle.ICON_EDIT_ROI.get(12));
	            subMenuMagicWand.getPopupMenu().setVisible(false);
	            popupROIEditSecond.setVisible(false);
			}
        });
        
        popupROIEditSecond=new JPopupMenu();

        for (int ctr=0;ctr<MangoStyle.ICON_EDIT_ROI.size();ctr++)
        {
            JMenuItem mi=new MangoSquareMenuItem(MangoStyle.ICON_EDIT_ROI.get(ctr));
            mi.setPreferredSize(new Dimension(30,30));
            mi.setBackground(Toolbox.POPUP_MENU_ITEM_COLOR);
            mi.setContentAreaFilled(true);
            mi.setActionCommand("roiEditButtonChosenSecond"+ctr);
            mi.addActionListener(this);
            
            if (ctr==1)
            {
                popupROIEditSecond.add(subMenuEdit);
            }
            else if (ctr==7)
            {
                popupROIEditSecond.add(subMenuRectangle);
            }
            else if (ctr==12)
            {
                popupROIEditSecond.add(subMenuMagicWand);
            }
            else
            {
                popupROIEditSecond.add(mi);
            }
            
            if (ctr>=2&&ctr<=6)
            {
                subMenuEdit.add(mi);
            }
            else if (ctr>=8&&ctr<=11)
            {
                subMenuRectangle.add(mi);
            }
            else if (ctr>=13)
            {
            	subMenuMagicWand.add(mi);
            }
            
            popupROIEditSecond.addPopupMenuListener(this);
        }
    }

    /**
     * Merges the menu action set with every non-blank, assigned name from Mango.getFActions(),
     * then puts "(Not Assigned)" first. For example, a set holding A and B gives {"(Not
     * Assigned)", A, B}, with the names in the set's iteration order. A set that already contains
     * a name is left unchanged by adding it again.
     */
    private void makeActionNames()
    {
        int totalCtr=0;
        Set<String> treeSet=MangoMenuUtil.getActionSet();
        
        for (String action : Mango.getFActions())
        {
            // Blank entries and the placeholder are skipped, so "(Not Assigned)" appears only
            // once, at slot 0.
            if (StringUtils.isNotBlank(action)&&!action.equals("(Not Assigned)"))
            {
                treeSet.add(action);
            }
        }
        
        // One extra slot for the placeholder, so an empty set still gives a one-entry list.
        allActionNames=new String[treeSet.size()+1];
        allActionNames[0]="(Not Assigned)";
        totalCtr=1;
        Iterator<String> it=treeSet.iterator();
        
        while (it.hasNext())
        {
            allActionNames[totalCtr++]=it.next();
        }
    }
    
    /**
     * Reloads the key bindings from Mango and rebuilds the action list, which can change as more
     * viewer types load. Both steps run frozen, so the events fired by the rebuild cannot write
     * over the reloaded bindings.
     */
    private void updateFunctions()
    {
        freezeFunctionBox=true;
        // The returned array must have at least as many entries as Mango.getFActions(), because
        // the loop below copies by that count.
        String strings[]=mango.getAllFunctionKeyActions();
        
        for (int ctr=0;ctr<Mango.getFActions().length;ctr++)
        {
            allActions[ctr]=strings[ctr];
        }

        // Items are cleared and re-added instead of recreating the box, which keeps its listener,
        // renderer and layout in place.
        functionBox.removeAllItems();
        makeActionNames();

        for (String allActionName : allActionNames)
        {
            functionBox.addItem(allActionName);
        }
        
        // Shows the binding of whichever key is selected, resetting it to "(Not Assigned)" if the
        // rebuilt list no longer contains it. This is the same check used in actionPerformed and
        // restoreDefaults.
        int selectedIndex=functionKeyBox.getSelectedIndex();
        String action=allActions[selectedIndex];
        
        String so=getStringObject(action);
        
        if (so==null)
        {
            allActions[selectedIndex]="(Not Assigned)";
            so=getStringObject(allActions[selectedIndex]);
        }
        
        functionBox.setSelectedItem(so);
        freezeFunctionBox=false;
    }
}
