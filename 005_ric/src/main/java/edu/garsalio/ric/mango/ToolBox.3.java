package edu.garsalio.ric.mango;

import edu.garsalio.ric.utilities.DisplayNumberFormatter;
import edu.garsalio.ric.utilities.FrameHeaderPanelUser;
import edu.garsalio.ric.utilities.ProgressBarListener;
import edu.garsalio.ric.utilities.multiThumbSlider.MThumbSlider;
import edu.garsalio.ric.utilities.multiThumbSlider.MThumbSliderUser;
import java.awt.Color;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.event.MenuListener;
import javax.swing.event.PopupMenuListener;

public class ToolBox extends JFrame implements MangoToolBox, ActionListener, ProgressBarListener, FrameHeaderPanelUser, PopupMenuListener, KeyListener, MenuListener, MThumbSliderUser, JSliderSpecialUser {

    private final Mango mango;
    
    //toolbox
    private JButton coordinatesButton, roiButton, roiEditButton, overlayButton, voiButton, transformButton;    
    //text fields
    private JTextField textFieldMin;
    private JTextField textFieldMax;    
    
    private MThumbSlider slider;  
    private DisplayNumberFormatter numberFormatter;
    
    protected OrthogonalViewer currentViewer;
    private ToolBoxState currentState;  

    private BufferedImage baseImageFiltered;
    private BufferedImage[] overlayImagesFiltered;    
    private ImageIcon baseImageIcon;
    private ImageIcon[] overlayImageIcons;    
           
    /**
     * Global display range; 0 and 0 together mean unset.
     */
    private double globalScreenMin, globalScreenMax; 
    
    private int roiEditMode, roiColor;              
    private int coordinateType;
    
    //text field states
    protected boolean textFieldMinTouched;
    protected boolean textFieldMaxTouched;
    /**
     * True while a field is selected as a whole, before caret editing starts.
     */
    protected boolean textFieldMinTouchedInitialized;
    protected boolean textFieldMaxTouchedInitialized;
    /**
     * Pending activation requests replayed by setCurrentState once the viewer frame is active.
     */
    protected boolean makeTextFieldMinActive;
    protected boolean makeTextFieldMaxActive;

    protected boolean global;
    protected boolean lutPanelIsShowing;

    protected boolean overlayGroup;

    protected boolean voiMode=true;
    

    /**
     * Indexed by coordinateType, 0 to 2.
     */
    public static final ImageIcon[] ICON_COORDINATES = {new ImageIcon(ToolBox.class.getResource("images/icon_coordinate_index.gif")), new ImageIcon(ToolBox.class.getResource("images/icon_coordinate_origin.gif")), new ImageIcon(ToolBox.class.getResource("images/icon_coordinate_world.png"))};
    public static final ImageIcon[] ICON_ROI_VOI = {new ImageIcon(ToolBox.class.getResource("images/icon_roi.gif")), new ImageIcon(ToolBox.class.getResource("images/icon_voi.gif"))};
    /**
     * Both entries hold the same image, so either index shows the no-transform icon.
     */
    public static final ImageIcon[] ICON_TRANSFORM_NONE = {new ImageIcon(ToolBox.class.getResource("images/icon_no_transform.png")), new ImageIcon(ToolBox.class.getResource("images/icon_no_transform.png"))};

    /**
     * Background of a text field whose whole contents are selected.
     */
    public static final Color SELECTION_COLOR = new Color(181, 214, 255);

    private void clearCurrentState(boolean resetGlobalState) {       
        currentState = null;
        currentViewer = null;         

        // Global settings (coordinate type, ROI options, VOI mode, global range) are only reset on
        // request; per-viewer state is always cleared.
        if (resetGlobalState) {
            coordinateType = 0;
            coordinatesButton.setIcon(ICON_COORDINATES[0]);
            setShowLabels(false);

            roiColor = 0;
            roiEditMode = 0;
            voiMode=true;            
            roiButton.setIcon(ICON_ROIS[0]);
            roiEditButton.setIcon(ICON_EDIT_ROI[0]);
            roiEditButton.setBackground(Constants.BACKGROUND_COLOR);
            
            // The last ROI/VOI icon matches voiMode being true.
            voiButton.setIcon(ICON_ROI_VOI[ICON_ROI_VOI.length-1]);
            
            // Zeroing both bounds marks the global range unset for updateGlobalState.
            globalScreenMax = 0;
            globalScreenMin = 0;
        }

        transformButton.setIcon(ICON_TRANSFORM_NONE[0]);

        updateBaseImageIconLUTImage();
        overlayButton.setIcon(baseImageIcon);

        // Default thumbs: minimum 0, middle 127, maximum 255.
        slider.setValueAt(0,0);        
        slider.setValueAt(127,1);
        slider.setValueAt(255,2);        
        updateLUTImage();
        slider.updateThumbLocations();
        slider.repaint();        
        updateMouseLabelOutOfBounds(true);  
        
        textFieldMin.setText("");
        textFieldMax.setText("");
        closePopups();

        updateFocusState();
        updateTextFieldState();
    }

    public void unsetGlobalState() {
        if (currentState != null) {
            // Slider values are reset only when the base image is displayed; overlays keep theirs.
            if (currentState.screenVol.isBaseImage()) {
                resetSliderValues();
            }
            mango.resetBaseImageLUT();
            mango.updateScreenRatios(true);
            mango.updateScreenSlices();

            updateCurrentState();
            updateSlider();
        }        
    }

    public void updateGlobalRange() {
        if (currentState != null) {
            // Slider values are reset before the global range is recomputed from all volumes.
            resetSliderValues();
            globalScreenMin = mango.findGlobalMin();
            globalScreenMax = mango.findGlobalMax();

            updateLUTInfo();
            mango.updateScreenRatios(false);
            mango.updateScreenSlices();
        }
    }

    public void updateGlobalState(double aMin, double aMax) {
        // Both bounds at zero is the "global range not set" marker, so a range of exactly 0..0 is
        // treated as unset.
        if( (globalScreenMin == 0) && (globalScreenMax == 0) ) {
            initializeGlobalState();
        }

        // still unset after initializing: fall back to the given range
        if( (globalScreenMin == 0) && (globalScreenMax == 0) ) {
            globalScreenMin = aMin;
            globalScreenMax = aMax;
        }

        if (currentState != null) {
            updateLUTInfo();
            mango.updateScreenRatios(false);
            mango.updateScreenSlices();
        }
    }

    public void initializeGroupOverlay() {
        // Global mode initializes the overlay group through Mango; otherwise only the current
        // viewer is initialized.
        if (global) {
            Mango.initializeGroupOverlay(currentViewer);
        }
        else {
            currentViewer.initializeGroupOverlay();
        }
    }

    public void initializeGlobalState() {
        if (currentState != null) {
            if (currentState.screenVol.isBaseImage()) {
                resetSliderValues();
            }

            mango.resetBaseImageLUT();
            mango.updateScreenRatios(true);
            mango.updateScreenSlices();            
            // Runs after the screen ratios are reset so the recomputed global range starts from
            // the reset state.
            updateGlobalRange();
            updateSlider();
        }
    }

    public void updateOverlayButtonIcons() {
        updateBaseImageIconLUTImage();
        // Rebuilt after the LUT image update so the icon shows the current filtered image.
        baseImageIcon = new ImageIcon(baseImageFiltered);
        updateOverlayImageIconLUTImages();         
        // Always rebuilds exactly eight overlay icons, so both arrays must hold at least eight
        // entries.
        for(int ctr = 0; ctr < 8; ctr++) {
            overlayImageIcons[ctr] = new ImageIcon(overlayImagesFiltered[ctr]);
        }        
        updateOverlayPopupMenu();
    }

    public ImageIcon[] getOverlayImageIcons() {
        ScreenVolume[] allOverlays = currentViewer.getOverlayManager().getAllOverlays();
        ImageIcon[] overlayIconsCopy = new ImageIcon[allOverlays.length];
        // Copies one icon per overlay currently loaded in the viewer, not the full fixed-size
        // array.
        for(int ctr = 0; ctr < allOverlays.length; ctr++) {
            overlayIconsCopy[ctr] = new ImageIcon(overlayImagesFiltered[ctr]);
        }
        return overlayIconsCopy;
    }
    
    public void setCurrentState(ToolBoxState aState) {         
        currentState = aState;
        if (currentState != null) {
            if (currentState.isSurfaceOnly) {
                setSurfaceOnlyState();
                // Reassigned after setSurfaceOnlyState so the passed state is current afterwards,
                // whatever that call did to the field.
                currentState = aState;
            }
            else {
                closePopups();            
                currentViewer = currentState.viewer;
                
                if (currentState.baseVol != null) {
                    // Transform 0 uses ICON_TRANSFORM here, while reconcileTransformButton shows
                    // ICON_TRANSFORM_NONE for index 0.
                    if (currentState.baseVol.getCurrentTransform(isWorldMode()) == 0) {
                        transformButton.setIcon(ICON_TRANSFORM[0]);
                    }
                    else {
                        transformButton.setIcon(ICON_TRANSFORM[currentState.baseVol.getIndex()]);                    
                    }                                                  
                }
                
                updateOverlayButtonIcons();
                updateOverlayButton();
                updateTransformPopupMenu();                        
                lutPanelIsShowing = false;

                updateBottomPanel();
                updateSlider();
                updateFocusState();
                updateTextFieldState();

                // Touch flags are reset only after the panels are refreshed, so any pending
                // activation below starts from an unselected field.
                textFieldMaxTouched = false;
                textFieldMinTouched = false;
                textFieldMaxTouchedInitialized = false;
                textFieldMinTouchedInitialized = false;
                textFieldMin.setBackground(Color.WHITE);
                textFieldMax.setBackground(Color.WHITE);
                textFieldMin.getCaret().setVisible(false);
                textFieldMax.getCaret().setVisible(false);

                // Replays a touch that arrived while the viewer frame was inactive. Both flags are
                // cleared first so at most one pending touch, min before max, is replayed.
                if (makeTextFieldMinActive) {
                    makeTextFieldMaxActive = false;
                    makeTextFieldMinActive = false;
                    textFieldMinTouched();
                }
                if (makeTextFieldMaxActive) {
                    makeTextFieldMaxActive = false;
                    makeTextFieldMinActive = false;
                    textFieldMaxTouched();
                }            
            }
        }        
    }
    
    public void reconcileTransformButton() {
        if (currentState != null && currentState.baseVol != null) {
            int transformNum = currentState.baseVol.getIndex();
            // Index 0 shows the no-transform icon; any other index selects the matching
            // ICON_TRANSFORM entry.
            if (transformNum == 0) {
                transformButton.setIcon(ICON_TRANSFORM_NONE[0]);
            }
            else {
                transformButton.setIcon(ICON_TRANSFORM[currentState.baseVol.getIndex()]);                    
            }                
        }
    }
    
    public void updateCurrentState() {        
        if (currentState != null) {            
            updateTransformButton();
            updateOverlayButtonIcons();
            updateOverlayButton();
            updateTransformPopupMenu();                                    
            updateOverlayPopupMenu();
            updateCoordinatePopupMenu();
            updateSlider();
            updateTextFieldState(); 
        }
    }

    public ToolBoxState getCurrentState() {
        return currentState;
    }

    public void addTextFieldMinText(String aChar) {                
        // The first key after a whole-field selection replaces the text instead of inserting.
        if (textFieldMinTouchedInitialized) {
            textFieldMin.setBackground(Color.WHITE);
            textFieldMin.setText(aChar);
            textFieldMin.setCaretPosition(textFieldMin.getText().length());
            textFieldMin.getCaret().setVisible(true);
            textFieldMinTouchedInitialized = false;
        }
        else {
            String minText = textFieldMin.getText();
            int pos = textFieldMin.getCaretPosition();
            int len = minText.length();

            // Inserts the character at the caret and advances the caret past it; a caret outside
            // 0..len changes nothing.
            if (pos == 0) {
                textFieldMin.setText(aChar + minText);
                textFieldMin.setCaretPosition(1);
            }
            else if (pos > 0 && pos < len) {
                textFieldMin.setText(minText.substring(0, pos) + aChar + minText.substring(pos));
                textFieldMin.setCaretPosition(pos + 1);
            }
            else if (pos == len) {
                textFieldMin.setText(minText + aChar);
                textFieldMin.setCaretPosition(textFieldMin.getText().length());
            }
        }
    }

    public void deleteTextFieldMinText() {
        if (textFieldMin.getText().length() > 0) {
            // With the field selected, delete clears all text rather than one character.
            if (textFieldMinTouchedInitialized) {
                textFieldMin.setText("");                
                textFieldMin.setCaretPosition(0);
                textFieldMin.getCaret().setVisible(true);
                textFieldMin.setBackground(Color.WHITE);                
            }
            else {
                String minText = textFieldMin.getText();
                int pos = textFieldMin.getCaretPosition();
                int len = minText.length();

                // Behaves as backspace, except at caret 0, where the character after the caret is
                // removed instead.
                if (pos == 0 && len > 0) {
                    textFieldMin.setText(minText.substring(1, minText.length()));
                    textFieldMin.setCaretPosition(0);
                }
                else if (pos > 0 && pos < len) {
                    textFieldMin.setText(minText.substring(0, pos - 1) + minText.substring(pos));
                    textFieldMin.setCaretPosition(pos - 1);
                }
                else if (pos == len && len > 0) {
                    textFieldMin.setText(minText.substring(0, minText.length() - 1));
                    textFieldMin.setCaretPosition(textFieldMin.getText().length());
                }
            }
        }
    }

    public void moveTextFieldMinCursor(boolean left) {
        int pos = textFieldMin.getCaretPosition();
        int len = textFieldMin.getText().length();

        // An arrow key on a selected field drops the selection and puts the caret at the start
        // (left) or end (right).
        if (textFieldMinTouchedInitialized) {
            textFieldMin.getCaret().setVisible(true);
            textFieldMin.setBackground(Color.WHITE);
            if (left) {
                textFieldMin.setCaretPosition(0);
            }
            else {
                textFieldMin.setCaretPosition(textFieldMin.getText().length());
            }
            textFieldMinTouchedInitialized = false;
        }
        else if (left && pos > 0) {
            textFieldMin.setCaretPosition(pos-1);
        }
        else if (!left && pos < len) {
            textFieldMin.setCaretPosition(pos + 1);
        }
    }

    public void moveTextFieldMaxCursor(boolean left) {
        int pos = textFieldMax.getCaretPosition();
        int len = textFieldMax.getText().length();

        // Same selection and caret rules as the minimum field.
        if (textFieldMaxTouchedInitialized) {
            textFieldMax.getCaret().setVisible(true);
            textFieldMax.setBackground(Color.WHITE);
            if (left) {
                textFieldMax.setCaretPosition(0);
            }
            else {
                textFieldMax.setCaretPosition(textFieldMax.getText().length());
            }
            textFieldMaxTouchedInitialized = false;
        }
        else if (left && pos > 0) {
            textFieldMax.setCaretPosition(pos-1);
        }
        else if (!left && pos < len) {
            textFieldMax.setCaretPosition(pos+1);
        }
    }

    public void addTextFieldMaxText(String aChar) {
        // Same replace-then-insert rules as addTextFieldMinText.
        if (textFieldMaxTouchedInitialized) {
            textFieldMax.setBackground(Color.WHITE);
            textFieldMax.setText(aChar);
            textFieldMax.setCaretPosition(textFieldMax.getText().length());
            textFieldMax.getCaret().setVisible(true);
            textFieldMaxTouchedInitialized = false;
        }
        else {
            String maxText = textFieldMax.getText();
            int pos = textFieldMax.getCaretPosition();
            int len = maxText.length();

            if (pos == 0) {
                textFieldMax.setText(aChar+maxText);
                textFieldMax.setCaretPosition(1);
            }
            else if (pos > 0 && pos < len) {
                textFieldMax.setText(maxText.substring(0, pos) + aChar + maxText.substring(pos));
                textFieldMax.setCaretPosition(pos+1);
            }
            else if (pos == len) {
                textFieldMax.setText(maxText + aChar);
                textFieldMax.setCaretPosition(textFieldMax.getText().length());
            }
        }
    }

    public void deleteTextFieldMaxText() {
        // Same delete rules as deleteTextFieldMinText, including forward delete at caret 0.
        if (textFieldMax.getText().length() > 0) {
            if (textFieldMaxTouchedInitialized) {
                textFieldMax.setText("");
                textFieldMax.setCaretPosition(0);
                textFieldMax.getCaret().setVisible(true);
                textFieldMax.setBackground(Color.WHITE);
            }
            else {
                String maxText = textFieldMax.getText();
                int pos = textFieldMax.getCaretPosition();
                int len = maxText.length();

                if (pos == 0 && len > 0) {
                    textFieldMax.setText(maxText.substring(1, maxText.length()));
                    textFieldMax.setCaretPosition(0);
                }
                else if (pos > 0 && pos < len) {
                    textFieldMax.setText(maxText.substring(0, pos - 1) + maxText.substring(pos));
                    textFieldMax.setCaretPosition(pos - 1);
                }
                else if (pos == len && len > 0) {
                    textFieldMax.setText(maxText.substring(0, maxText.length() - 1));
                    textFieldMax.setCaretPosition(textFieldMax.getText().length());
                }
            }
        }
    }    

    public void updateTextFieldValues() {
        try {
            double valMin = Double.parseDouble(textFieldMin.getText());
            double valMax = Double.parseDouble(textFieldMax.getText());
            double screenMin = 0;
            double screenMax = 0;

            if (global) {
                // Reference comparison: global values go to the toolbox only when the displayed
                // volume is the base volume itself.
                if (currentState.screenVol == currentState.baseVol) {
                    globalScreenMin = valMin;
                    globalScreenMax = valMax;
                    screenMin = globalScreenMin;
                    screenMax = globalScreenMax;
                }
                else {
                   // In overlay-group mode the range is stored for the whole group rather than on
                   // this overlay.
                   if (overlayGroup) {
                       Mango.setOverlayGroupScreenMin(valMin);
                       Mango.setOverlayGroupScreenMax(valMax);
                       screenMin = valMin;
                       screenMax = valMax;
                   }
                   else {
                        screenMin = valMin;
                        screenMax = valMax;
                        currentState.screenVol.setScreenMin(valMin);
                        currentState.screenVol.setScreenMax(valMax);
                    }
                }
                mango.updateScreenRatios(false);
                mango.updateScreenSlices();                
            }
            else {
                // The base image always takes its own range; only overlays in group mode use the
                // viewer's group range.
                if( !overlayGroup || currentState.screenVol.isBaseImage()) {
                    currentState.screenVol.setScreenMin(valMin);
                    currentState.screenVol.setScreenMax(valMax);
                }
                else {
                    currentViewer.setOverlayGroupScreenMin(valMin);
                    currentViewer.setOverlayGroupScreenMax(valMax);
                }
                
                currentState.screenVol.updateScreenRatio();
                currentViewer.updateScreenSlices();                

                currentState.screenVol.getVolume().setHeaderAsDirty();
                
                // Reads the range back from the volume so the slider mapping uses the stored
                // values, not just the typed ones.
                screenMin = currentState.screenVol.getScreenMin();
                screenMax = currentState.screenVol.getScreenMax();                
            }

            // A minimum above the maximum marks the volume as displaying an inverted ramp.
            currentState.screenVol.setNegativeState(screenMin > screenMax);

            // Maps typed values onto the 0..255 slider scale relative to the screen range, e.g.
            // screen 0..100 with valMin 20 gives 20 * 2.55 = 51. The division is in double because
            // both bounds are doubles.
            int screenValMin = (int) Math.round((valMin - screenMin) * (255/(screenMax - screenMin)));
            int screenValMax = (int) Math.round((valMax - screenMin) * (255/(screenMax - screenMin)));            
            // An inverted pair (min above max) collapses all three thumbs onto the min position.
            if (screenValMin > screenValMax) {                
                slider.setValueAt(screenValMin, 0);
                slider.setValueAt(screenValMin, 1);
                slider.setValueAt(screenValMin, 2);
            }
            else {
                slider.setValueAt(screenValMin, 0);
                slider.setValueAt(screenValMax, 2);
                // The middle thumb sits halfway between the outer thumbs using integer division,
                // e.g. 51 and 204 give 153 / 2 + 51 = 127.
                slider.setValueAt( ((slider.getValueAt(2) - slider.getValueAt(0)) / 2) + slider.getValueAt(0), 1);
            }
            updateLUTInfo();
            slider.updateThumbLocations();
            slider.repaint();            
            updateTextFieldState();
        }
        catch (NumberFormatException ex) {
            // restore the text fields from the current slider positions
            int sliderMin = slider.getValueAt(0);
            int sliderMax = slider.getValueAt(2);

            double screenMin;
            double screenMax;

            if( global ) {
                screenMin = globalScreenMin;
                screenMax = globalScreenMax;
            }
            else{
                screenMin = currentState.screenVol.getScreenMin();
                screenMax = currentState.screenVol.getScreenMax();
            }
            
            // Inverse of the slider mapping, e.g. thumb 51 with screen range 0..100 gives 51 /
            // 2.55 + 0 = 20.
            textFieldMin.setText(numberFormatter.format((sliderMin) / (255.0 / (screenMax - screenMin)) + screenMin));
            textFieldMin.setCaretPosition(0);
            textFieldMax.setText(numberFormatter.format((sliderMax) / (255.0 / (screenMax - screenMin)) + screenMin));
            textFieldMax.setCaretPosition(0);
        }

        // Runs after both the accepted and the restored path, so every edit ends with neither
        // field selected.
        textFieldMaxTouched = false;
        textFieldMinTouched = false;
        textFieldMaxTouchedInitialized = false;
        textFieldMinTouchedInitialized = false;
        textFieldMin.setBackground(Color.WHITE);
        textFieldMax.setBackground(Color.WHITE);
        textFieldMin.getCaret().setVisible(false);
        textFieldMax.getCaret().setVisible(false);
        notifyScreenVolListenersOfChange();
        currentViewer.clearOverlayData();
        currentViewer.updateViewer();
        updateOverlayButtonIcons();
        updateOverlayButton();
        updateSurfaceTextures();
    }

    public void notifyScreenVolListenersOfChange() {
        // The global flag does not change which listeners are notified; only base versus overlay
        // and group mode matter.
        if (global) {
            if (currentState.screenVol.isBaseImage()) {
                currentState.baseVol.notifyListenersOfChange(false);
            }
            else {
                if (overlayGroup) {
                    currentViewer.notifyOverlayListenersOfChange();
                }
                else {
                    currentState.screenVol.notifyListenersOfChange(false);
                }
            }
        }
        else {
            if (currentState.screenVol.isBaseImage()) {
                currentState.baseVol.notifyListenersOfChange(false);
            }
            else {
                if (overlayGroup) {
                    currentViewer.notifyOverlayListenersOfChange();
                }
                else {
                    currentState.screenVol.notifyListenersOfChange(false);
                }
            }
        }
    }

    /**
     * Returns 0 for empty or unparseable text, so 0 cannot be told apart from invalid input.
     */
    public float getTextFieldMinValue() {
        String text = textFieldMin.getText();
        float min = 0;

        try {
            min = Float.parseFloat(text);
        } catch (Exception ex) {
            // unparseable text yields 0
        }
        return min;
    }

    public float getTextFieldMaxValue() {
        String text = textFieldMax.getText();
        float max = 0;

        try {
            max = Float.parseFloat(text);
        } catch (Exception ex) {
            // unparseable text yields 0
        }

        return max;
    }

    public void textFieldMinTouched() {
        if (currentState != null) {
            // With the viewer frame inactive, the touch is remembered and the frame brought
            // forward; the highlight below still applies now.
            if (!currentViewer.getFrame().isActive() && !makeTextFieldMinActive) {
                makeTextFieldMinActive = true;
                currentViewer.getFrame().toFront();
            }
            
            // The first touch selects the whole field (highlighted, caret hidden, other field
            // deselected); a second touch switches to caret editing at the end.
            if (textFieldMinTouchedInitialized) {                
                textFieldMin.setBackground(Color.WHITE);
                textFieldMin.setCaretPosition(textFieldMin.getText().length());
                textFieldMin.getCaret().setVisible(true);
                textFieldMinTouchedInitialized = false;
            }
            else {
                textFieldMin.setBackground(SELECTION_COLOR);
                textFieldMinTouchedInitialized = true;
                textFieldMinTouched = true;
                textFieldMin.getCaret().setVisible(false);
                textFieldMax.setBackground(Color.WHITE);
                textFieldMaxTouchedInitialized = false;
                textFieldMaxTouched = false;
                textFieldMax.getCaret().setVisible(false);
            }
        }
    }

    public boolean isCurrentState(Object obj) {
        // Throws ClassCastException for non-ToolBoxState arguments; null matches when there is no
        // current state.
        ToolBoxState state = (ToolBoxState)obj;
        return (state == getCurrentState());
    }

    public boolean getTextFieldMaxTouched() {
        return textFieldMaxTouched;
    }

    public boolean getTextFieldMinTouched() {
        return textFieldMinTouched;
    }

    public void textFieldMaxTouched() {
        if (currentState != null && currentViewer != null) {
            if (!currentViewer.getFrame().isActive() && !makeTextFieldMaxActive) {
                makeTextFieldMaxActive = true;
                currentViewer.getFrame().toFront();
            }

            if (textFieldMaxTouchedInitialized) {
                textFieldMax.setBackground(Color.WHITE);
                textFieldMax.setCaretPosition(textFieldMax.getText().length());
                textFieldMax.getCaret().setVisible(true);
                textFieldMaxTouchedInitialized = false;
            }
            else {
                textFieldMax.setBackground(SELECTION_COLOR);
                textFieldMaxTouchedInitialized = true;
                textFieldMaxTouched = true;
                textFieldMax.getCaret().setVisible(false);
                textFieldMin.setBackground(Color.WHITE);
                textFieldMinTouchedInitialized = false;
                textFieldMinTouched = false;
                textFieldMin.getCaret().setVisible(false);
            }
        }
    }
    
    public float getScreenMinOf(ScreenVolume sv) {                      
        // The global range applies only to the base image; overlays always report their own
        // minimum.
        if (global && sv.isBaseImage()) {
            return (float)globalScreenMin;
        }
        return (float)sv.getScreenMin();
    }
}
