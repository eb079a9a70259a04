package edu.garsalio.ric.mango;

import edu.garsalio.ric.utilities.DisplayNumberFormatter;
import edu.garsalio.ric.utilities.FrameHeaderPanelUser;
import edu.garsalio.ric.utilities.ProgressBarListener;
import edu.garsalio.ric.utilities.Utilities;
import edu.garsalio.ric.utilities.multiThumbSlider.BasicMThumbSliderUI;
import edu.garsalio.ric.utilities.multiThumbSlider.MThumbSlider;
import edu.garsalio.ric.utilities.multiThumbSlider.MThumbSliderUser;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.MenuListener;
import javax.swing.event.PopupMenuListener;

/**
 * Floating tool window holding the three-thumb window/level slider, its min and max text fields
 * and the corner labels. In global mode the base image uses the shared extents
 * globalScreenMin/globalScreenMax. Otherwise every volume uses its own screen range.
 */
public class ToolBox extends JFrame implements MangoToolBox, ActionListener, ProgressBarListener, FrameHeaderPanelUser, PopupMenuListener, KeyListener, MenuListener, MThumbSliderUser, JSliderSpecialUser {

    private final Mango mango;
    private JPanel labelsPanel, progressBarPanel;
    private JCheckBoxMenuItem globalItem, linkedItem;
    private JLabel labelsTD1, labelsTD2, labelsTD3, labelsTD4;
    private JPanel sliderPanel;
    private JTextField textFieldMin;
    private JTextField textFieldMax;
    private MThumbSlider slider;
    private DisplayNumberFormatter numberFormatter;
    protected OrthogonalViewer currentViewer;
    private ToolBoxState currentState;
    private LookupTableManager lutManager;
    private CardLayout cardLayout;
    private BufferedImage baseImage, baseImageFiltered;
    private int[] baseImageData;
    private BufferedImage[] overlayImages, overlayImagesFiltered;
    private int[][] overlayData;
    private double globalScreenMin, globalScreenMax;
    /**
     * Width of the slider track in pixels. lutData must hold at least 10 rows of this many ints.
     */
    private int sliderTrackLength;
    private int[] lutData;
    /**
     * Cleared by updateTextFields each time the fields are rewritten from the slider.
     */
    protected boolean textFieldMinTouched, textFieldMaxTouched, textFieldMinTouchedInitialized, textFieldMaxTouchedInitialized;
    protected boolean TDLabelPanelAdded;
    protected boolean global, syncMode, overlayGroup;
    protected BufferedImage lutImage, lutImageFiltered;
    private static final Font MENU_FONT = new Font("SansSerif", Font.PLAIN, 10);
    private final static Dimension START_SIZE_TOOLBAR_TOP = new Dimension(250, 40);
    private final static Dimension START_SIZE_TOOLBAR_SLIDER = new Dimension(250, 45);
    

    /**
     * In global mode the base image reports the shared maximum, not its own.
     */
    public float getScreenMaxOf(ScreenVolume sv) {
        if (global && sv.isBaseImage()) {
            return (float)globalScreenMax;
        } else {
            return (float)sv.getScreenMax();
        }
    }
    
    public float getDynamicScreenMinOf(ScreenVolume sv) {
        if (global && sv.isBaseImage()) {
            // Maps a LUT index 0..255 back into the screen range as lut / (255 / (max - min)) +
            // min. For example, range 0..1000 with minLUT 51 gives 51 / 0.255 = 200. If max equals
            // min, the divisor is Infinity, so the result is min.
            return (float)((double)sv.getLookupTableManager().getMinLUT()/((double)255/(globalScreenMax - globalScreenMin)) + globalScreenMin);
        } else {
            return (float)((double)sv.getLookupTableManager().getMinLUT()/((double)255/(sv.getScreenMax() - sv.getScreenMin())) + sv.getScreenMin());
        }
    }
    
    public float getDynamicScreenMaxOf(ScreenVolume sv) {
        if (global && sv.isBaseImage()) {
            return (float)((double)sv.getLookupTableManager().getMaxLUT()/((double)255/(globalScreenMax - globalScreenMin)) + globalScreenMin);
        } else {
            return (float)((double)sv.getLookupTableManager().getMaxLUT()/((double)255/(sv.getScreenMax() - sv.getScreenMin())) + sv.getScreenMin());
        }
    }
    
    /**
     * Global mode refreshes the surfaces of every viewer. Otherwise only the current viewer's
     * textures are refreshed, and then its surface.
     */
    public void updateSurfaceTextures() {
        if (global) {
            Mango.updateSurfaces(true);
        } else {
            currentViewer.updateSurfaceTextures(true);
            currentViewer.updateSurface();
        }
    }
        
    public void makeDefaultSlider() {
        // Three thumbs, each limited to 0..255. Thumb 0 is the lower bound, thumb 1 the middle and
        // thumb 2 the upper bound; they start at 0, 127 and 255.
        slider = new MThumbSlider(3, new int[] {0, 0, 0}, new int[] {255, 255, 255}, new int[] {0, 127, 255}, this);
        slider.setFocusable(false);
        slider.setUI(new BasicMThumbSliderUI(lutImageFiltered));
        slider.setBackground(Constants.BACKGROUND_COLOR);
        slider.addMouseListener(new MouseAdapter() {
            // Listeners are only notified here, when the mouse is released, and not from the
            // slider's other callbacks in this file.
            public void mouseReleased(MouseEvent me) {
                if (currentViewer != null) {
                    updateOverlayButtonIcons();
                    updateOverlayButton();
                    if (currentState != null) {
                        // In global mode, a single overlay outside an overlay group notifies no
                        // one. Only the base volume or an overlay group triggers notification.
                        if (global) {
                            if (currentState.screenVol == currentState.baseVol) {
                                mango.notifyBaseImageOverlayListeners();
                            } else {
                                if (overlayGroup) {
                                    mango.notifyOverlayImageOverlayListeners();
                                }
                            }
                        } else {
                            // The base volume tells its own listeners. An overlay group notifies
                            // through the viewer. A lone overlay notifies only itself.
                            if (currentState.screenVol.isBaseImage()) {
                                currentState.baseVol.notifyListenersOfChange(false);
                            } else if (overlayGroup) {
                                currentViewer.notifyOverlayListenersOfChange();
                            } else {
                                currentState.screenVol.notifyListenersOfChange(false);
                            }
                        }
                    }
                    updateSurfaceTextures();
                }
            }
        });
        
        textFieldMin = new JTextField(4);
        textFieldMin.setFont(MENU_FONT);
        // The fields never take focus. A mouse press calls textFieldMinTouched instead.
        textFieldMin.setFocusable(false);
        textFieldMin.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent me) {
                textFieldMinTouched();
            }
        });
        textFieldMax = new JTextField(4);
        textFieldMax.setFont(MENU_FONT);
        textFieldMax.setFocusable(false);
        textFieldMax.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent me) {
                textFieldMaxTouched();
            }
        });
        
        JPanel textFieldMinPanel = new JPanel();
        textFieldMinPanel.setBorder(BorderFactory.createEmptyBorder(4, 0, 4, 0));
        textFieldMinPanel.add(textFieldMin, BorderLayout.CENTER);
        textFieldMinPanel.setBackground(Constants.BACKGROUND_COLOR);
        JPanel textFieldMaxPanel = new JPanel();
        textFieldMaxPanel.setBorder(BorderFactory.createEmptyBorder(4, 0, 4, 0));
        textFieldMaxPanel.add(textFieldMax, BorderLayout.CENTER);
        textFieldMaxPanel.setBackground(Constants.BACKGROUND_COLOR);
        slider.setPreferredSize(new Dimension(135, 30));
        slider.setBackground(Constants.BACKGROUND_COLOR);
        
        JPanel firstCard = new JPanel(new BorderLayout());
        firstCard.add(textFieldMinPanel, BorderLayout.WEST);
        firstCard.add(slider, BorderLayout.CENTER);
        firstCard.add(textFieldMaxPanel, BorderLayout.EAST);
        
        JPanel secondCard = new JPanel();
        secondCard.setBackground(Constants.BACKGROUND_COLOR);

        progressBarPanel = new JPanel();
        progressBarPanel.setBackground(Constants.BACKGROUND_COLOR);
        
        sliderPanel = new JPanel();
        cardLayout = new CardLayout();
        sliderPanel.setLayout(cardLayout);
        sliderPanel.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
        sliderPanel.setBackground(Constants.BACKGROUND_COLOR);
        sliderPanel.setPreferredSize(START_SIZE_TOOLBAR_SLIDER);
        // "first" holds the slider with its fields, "second" is an empty card and "third" holds
        // the progress bar.
        cardLayout.addLayoutComponent(firstCard, "first");
        cardLayout.addLayoutComponent(secondCard, "second");
        cardLayout.addLayoutComponent(progressBarPanel, "third");
        sliderPanel.add(firstCard, "first");
        sliderPanel.add(secondCard, "second");
        sliderPanel.add(progressBarPanel, "third");
    }
    
    public void updateLUT(int min, int max) {
        mango.updateLUT(min, max);
    }
    
    public void initializeLUTImage() {
        // Spreads 0..255 across the track width, rounding half up. With a 128-pixel track, column
        // 64 gets 128 and the last column gets 253. The right edge therefore stays just under 255.
        double ratio = ((double)255/(sliderTrackLength));
        int value = 0;
        for (int ctr = 0; ctr < 10; ctr++) {
            for (int ctrIn = 0; ctrIn < sliderTrackLength; ctrIn++) {
                value = (int)((ratio*ctrIn)+0.5);
                // The same 8-bit value is packed into all four bytes of the int.
                lutData[(ctr*sliderTrackLength)+ctrIn] = value | value<<8 | value<<16 | value<<24;
            }
        }
    }
    
    public void initializeBaseImageLUTImage() {
        // Icon images are 21 by 21, so baseImageData needs at least 441 ints. The last column gets
        // 243, not 255.
        double ratio = ((double)255/(21));
        int value = 0;
        for (int ctr = 0; ctr < 21; ctr++) {
            for (int ctrIn = 0; ctrIn < 21; ctrIn++) {
                value = (int)((ratio*ctrIn)+0.5);
                baseImageData[(ctr*21)+ctrIn] = value | value<<8 | value<<16 | value<<24;
            }
        }
    }

    public void initializeOverlayImageLUTImages() {
        double ratio = ((double)255/(21));
        int value = 0;
        // One 21 by 21 ramp for each of 8 overlay slots. overlayData needs 8 rows of at least 441
        // ints.
        for (int ctrOvly = 0; ctrOvly < 8; ctrOvly++) {
            for (int ctr = 0; ctr < 21; ctr++) {
                for (int ctrIn = 0; ctrIn < 21; ctrIn++) {
                    value = (int)((ratio*ctrIn)+0.5);
                    overlayData[ctrOvly][(ctr*21)+ctrIn] = value | value<<8 | value<<16 | value<<24;
                }
            }
        }
    }
      
    public void updateLUTImage() {
        if (currentViewer != null) {
            // Without a viewer, the toolbox's own lutManager is used. With a viewer, currentState
            // must be non-null.
            currentState.screenVol.lutManager.lutOp.filter(lutImage, lutImageFiltered);
        } else {
            lutManager.lutOp.filter(lutImage, lutImageFiltered);
        }
    }
    
    public void updateBaseImageIconLUTImage() {
        if (currentViewer != null) {
            currentState.baseVol.lutManager.lutOp.filter(baseImage, baseImageFiltered);
        } else {
            lutManager.lutOp.filter(baseImage, baseImageFiltered);
        }
    }
    
    public void updateOverlayImageIconLUTImages() {
        if (currentViewer != null) {
            ScreenVolume[] allOverlays = currentViewer.getOverlayManager().getAllOverlays();
            // Expects getAllOverlays to return at least 8 slots. Empty slots are skipped and keep
            // their previous filtered image.
            for (int ctr = 0; ctr < 8; ctr++) {
                if (allOverlays[ctr] != null) {
                    allOverlays[ctr].lutManager.lutOp.filter(overlayImages[ctr], overlayImagesFiltered[ctr]);
                }
            }
        }
    }

    public void updateMenu() {
        globalItem.setSelected(global);
        linkedItem.setSelected(syncMode);
        updateOpenMenu();
    }
        
    public void updateSlider() {
        updateSlider(currentState.screenVol);
    }
    
    public void updateSlider(ScreenVolume aScreenVol) {
        if (currentState != null) {
            // The outer thumbs are set first because the middle thumb is computed by reading them
            // back.
            slider.setValueAt(aScreenVol.getMinLUT(), 0);
            slider.setValueAt(aScreenVol.getMaxLUT(), 2);
            // The middle thumb sits at the integer midpoint. For example, 10 and 101 give 91 / 2 =
            // 45, plus 10, which is 55.
            slider.setValueAt(((slider.getValueAt(2)-slider.getValueAt(0))/2)+slider.getValueAt(0), 1);
            slider.updateThumbLocations();
            updateLUTImage();
            updateTextFields();
            // Logical volumes lock the slider but still push its current range into their LUT.
            if (aScreenVol.isLogical()) {
                slider.setEnabled(false, false);
                updateLUTInfo();
                aScreenVol.lutManager.updateLUT();
            } else {
                slider.setEnabled(true, true);
            }
            slider.repaint();
        }
    }
    
    public void updateLUTInfo() {
        updateLUTInfo(true);
    }
    
    public void updateLUTInfo(boolean repaint) {
        if (currentViewer != null) {
            // Global mode updates the LUT and repaints all viewers. Otherwise only the current
            // viewer's slices are repainted.
            if (global) {
                if (currentState.overlay == 0) {
                    mango.updateLUT(slider.getValueAt(2), slider.getValueAt(0));
                } else {
                    if (overlayGroup) {
                        Mango.updateOverlayGroupLUT(slider.getValueAt(2), slider.getValueAt(0));
                    } else {
                        currentState.screenVol.lutManager.updateLUT(slider.getValueAt(2), slider.getValueAt(0));
                    }
                }
                mango.repaintAllViewers();
            } else {
                // Outside global mode, the base image always uses its own LUT, even when
                // overlayGroup is set.
                if (overlayGroup && !currentState.screenVol.isBaseImage()) {
                    currentViewer.updateOverlayGroupLUT(slider.getValueAt(2), slider.getValueAt(0));
                } else {
                    currentState.screenVol.lutManager.updateLUT(slider.getValueAt(2), slider.getValueAt(0));
                }
                currentViewer.paintAllSlices();
            }
            updateLUTImage();
            updateTextFields();
        }
        // Callers pass false to skip the slider repaint, for example when the slider repaints
        // itself anyway.
        if (repaint) {
            slider.repaint();
        }
    }
    
    public void updateTextFields() {
        if (currentState != null && currentState.screenVol != null) {
            int sliderMin = slider.getValueAt(0);
            int sliderMax = slider.getValueAt(2);
            double screenMin, screenMax;
            if (global && currentState.screenVol.isBaseImage()) {
                screenMin = globalScreenMin;
                screenMax = globalScreenMax;
            } else {
                screenMin = currentState.screenVol.getScreenMin();
                screenMax = currentState.screenVol.getScreenMax();
            }
            // Same mapping as getDynamicScreenMinOf. It uses thumb 0 for the min field and thumb 2
            // for the max field.
            textFieldMin.setText(numberFormatter.format((sliderMin/((double)255/(screenMax - screenMin))) + screenMin));
            textFieldMin.setCaretPosition(0);
            textFieldMax.setText(numberFormatter.format((sliderMax/((double)255/(screenMax - screenMin))) + screenMin));
            textFieldMax.setCaretPosition(0);
            // Rewriting the fields also clears any edit in progress. The touched flags reset, the
            // background goes back to white and the caret is hidden.
            textFieldMaxTouched = false;
            textFieldMinTouched = false;
            textFieldMaxTouchedInitialized = false;
            textFieldMinTouchedInitialized = false;
            textFieldMin.setBackground(Color.WHITE);
            textFieldMax.setBackground(Color.WHITE);
            textFieldMin.getCaret().setVisible(false);
            textFieldMax.getCaret().setVisible(false);
        }
    }

    public double getGlobalScreenMin() {
        return globalScreenMin;
    }

    public double getGlobalScreenMax() {
        return globalScreenMax;
    }

    public void resetSliderValues() {
        resetSliderValues(null, true);
    }

    public void resetSliderValues(ScreenVolume aScreenVol) {
        resetSliderValues(aScreenVol, true);
    }

    public void resetSliderValues(boolean changeExtents) {
        resetSliderValues(null, changeExtents);
    }

    public void resetSliderValues(ScreenVolume aScreenVol, boolean changeExtents) {
        // A null volume means the one currently on the slider, so currentState must be set.
        if (aScreenVol == null) {
            aScreenVol = currentState.screenVol;
        }
        if (global) {
            // When changeExtents is false, the screen ranges are kept and only the slices are
            // redrawn.
            if (changeExtents) {
                globalScreenMin = mango.findGlobalMin();
                globalScreenMax = mango.findGlobalMax();
                mango.updateScreenRatios(false);
            }
            mango.updateScreenSlices();
        } else {
            if (changeExtents) {
                // Resets the screen range to the volume's display range and clears the negative
                // state. The header is marked dirty because of this reset.
                aScreenVol.setScreenMin(aScreenVol.getVolume().getDisplayMin());
                aScreenVol.setScreenMax(aScreenVol.getVolume().getDisplayMax());
                aScreenVol.getVolume().setHeaderAsDirty();
                aScreenVol.setNegativeState(false);
                aScreenVol.updateScreenRatio();
            }
            currentViewer.updateScreenSlices();
            currentViewer.updateViewer();
        }
        // Identity check. The slider is reset to 0/127/255 only for the volume it is showing, so
        // resetting another volume leaves the current window alone.
        if (aScreenVol == currentState.screenVol) {
            slider.setValueAt(0, 0);
            slider.setValueAt(127, 1);
            slider.setValueAt(255, 2);
            updateLUTInfo();
            slider.updateThumbLocations();
            slider.repaint();
        }
    }
    
    private void makeLabelsPanel() {
        labelsPanel = new JPanel(new BorderLayout());
        labelsPanel.setPreferredSize(START_SIZE_TOOLBAR_TOP);
        labelsPanel.setBackground(Constants.BACKGROUND_COLOR);
        labelsPanel.setBorder(BorderFactory.createEmptyBorder(0, 4, 2, 4));

        labelsTD1 = new JLabel("0");
        labelsTD1.setForeground(Constants.MOUSE_LABEL_COLOR_ORANGE);
        labelsTD1.setFont(new Font("SansSerif", Font.BOLD, 11));
        labelsTD2 = new JLabel("0");
        labelsTD2.setForeground(Color.WHITE);
        labelsTD2.setFont(new Font("SansSerif", Font.BOLD, 11));
        labelsTD3 = new JLabel("0");
        labelsTD3.setForeground(Constants.MOUSE_LABEL_COLOR_ORANGE);
        labelsTD3.setFont(new Font("SansSerif", Font.BOLD, 11));
        labelsTD4 = new JLabel("0");
        labelsTD4.setForeground(Color.WHITE);
        labelsTD4.setFont(new Font("SansSerif", Font.BOLD, 11));
    }
    
    private void updateLabelsPanel(int numLabels) {
        // At most 4 labels are laid out. A count of 1 or less still shows labelsTD1 alone in the
        // top row.
        numLabels = Math.min(numLabels, 4);
        labelsPanel.removeAll();
        
        JPanel topPanel = null, bottomPanel = null;
        topPanel = new JPanel();
        topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.X_AXIS));
        topPanel.setBackground(Color.BLACK);
        JPanel labelPanel1 = new JPanel();
        labelPanel1.setLayout(new BoxLayout(labelPanel1, BoxLayout.X_AXIS));
        labelPanel1.add(Box.createHorizontalStrut(4));
        labelPanel1.add(labelsTD1);
        labelPanel1.add(Box.createHorizontalGlue());
        // Height is pinned to the preferred height and width is unbounded, so BoxLayout stretches
        // the label horizontally only. A minimum width of 1 lets it shrink fully.
        labelPanel1.setMaximumSize(new Dimension(Integer.MAX_VALUE, labelPanel1.getPreferredSize().height));
        labelPanel1.setMinimumSize(new Dimension(1, labelPanel1.getPreferredSize().height));
        topPanel.add(labelPanel1);
        // Labels 1 and 2 share the top row, and labels 3 and 4 share the bottom row. A count of 2
        // puts label 3 under label 1 instead of next to it.
        if (numLabels >= 3) {
            JPanel labelPanel2 = new JPanel();
            labelPanel2.setLayout(new BoxLayout(labelPanel2, BoxLayout.X_AXIS));
            labelPanel2.add(Box.createHorizontalGlue());
            labelPanel2.add(labelsTD2);
            labelPanel2.add(Box.createHorizontalStrut(4));
            labelPanel2.setMaximumSize(new Dimension(Integer.MAX_VALUE, labelPanel2.getPreferredSize().height));
            labelPanel2.setMinimumSize(new Dimension(1, labelPanel2.getPreferredSize().height));
            topPanel.add(labelPanel2);
        }
        if (numLabels >= 2) {
            bottomPanel = new JPanel();
            bottomPanel.setLayout(new BoxLayout(bottomPanel, BoxLayout.X_AXIS));
            bottomPanel.setBackground(Color.BLACK);
            JPanel labelPanel3 = new JPanel();
            labelPanel3.setLayout(new BoxLayout(labelPanel3, BoxLayout.X_AXIS));
            labelPanel3.add(Box.createHorizontalStrut(4));
            labelPanel3.add(labelsTD3);
            labelPanel3.add(Box.createHorizontalGlue());
            labelPanel3.setMaximumSize(new Dimension(Integer.MAX_VALUE, labelPanel3.getPreferredSize().height));
            labelPanel3.setMinimumSize(new Dimension(1, labelPanel3.getPreferredSize().height));
            bottomPanel.add(labelPanel3);
            if (numLabels >= 4) {
                JPanel labelPanel4 = new JPanel();
                labelPanel4.setLayout(new BoxLayout(labelPanel4, BoxLayout.X_AXIS));
                labelPanel4.add(Box.createHorizontalGlue());
                labelPanel4.add(labelsTD4);
                labelPanel4.add(Box.createHorizontalStrut(4));
                labelPanel4.setMaximumSize(new Dimension(Integer.MAX_VALUE, labelPanel4.getPreferredSize().height));
                labelPanel4.setMinimumSize(new Dimension(1, labelPanel4.getPreferredSize().height));
                bottomPanel.add(labelPanel4);
            }
        }
        // The last row's left label is white. With more than one label, left labels are orange and
        // right labels are white.
        if (numLabels == 1) {
            labelsTD1.setForeground(Color.WHITE);
        } else if (numLabels == 2) {
            labelsTD1.setForeground(Constants.MOUSE_LABEL_COLOR_ORANGE);
            labelsTD3.setForeground(Color.WHITE);
        } else if (numLabels == 3) {
            labelsTD1.setForeground(Constants.MOUSE_LABEL_COLOR_ORANGE);
            labelsTD3.setForeground(Constants.MOUSE_LABEL_COLOR_ORANGE);
            labelsTD2.setForeground(Color.WHITE);
        } else if (numLabels == 4) {
            labelsTD1.setForeground(Constants.MOUSE_LABEL_COLOR_ORANGE);
            labelsTD3.setForeground(Constants.MOUSE_LABEL_COLOR_ORANGE);
            labelsTD2.setForeground(Color.WHITE);
            labelsTD4.setForeground(Color.WHITE);
        }
        JPanel labelsPanelIn = new JPanel();
        labelsPanelIn.setLayout(new BoxLayout(labelsPanelIn, BoxLayout.Y_AXIS));
        labelsPanelIn.add(Box.createVerticalGlue());
        labelsPanelIn.add(topPanel);
        if (bottomPanel != null) {
            labelsPanelIn.add(Box.createVerticalGlue());
            labelsPanelIn.add(bottomPanel);
        }
        labelsPanelIn.add(Box.createVerticalGlue());
        // Applied after assembly so that every nested panel, including the strut holders, ends up
        // black.
        Utilities.colorBackgroundOfAllComponents(labelsPanelIn, Color.BLACK);
        labelsPanel.add(labelsPanelIn, BorderLayout.CENTER);
    }

    public boolean isShowingLabels() {
        return TDLabelPanelAdded;
    }

    public void setShowLabels(boolean bool) {
        // Acts only when the requested state differs from the current one, so repeated calls with
        // the same value do nothing.
        if (TDLabelPanelAdded != bool) {
            updateTDPanel();
        }
    }
    
    public boolean defaultSliderValuesUsed() {
        // Only the outer thumbs count. The middle thumb is ignored.
        return((slider.getValueAt(0) == 0) && (slider.getValueAt(2) == 255));
    }
        
}
