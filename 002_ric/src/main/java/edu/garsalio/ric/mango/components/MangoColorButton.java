package edu.garsalio.ric.mango.components;

import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.components.colorpicker.MangoColorPicker;
import edu.garsalio.ric.mango.components.colorpicker.MangoColorPickerPopupManager;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.roi.ColorManager;
import edu.garsalio.ric.roi.ROIColor;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Popup;
import javax.swing.PopupFactory;

/**
 * Displays a square colored button that when pressed will show a color picker.
 */
public class MangoColorButton extends MangoSquareButton implements MouseListener, ActionListener, MangoColorSelectedListener, MangoColorPickerPopupManager {
   /**
    * Null in the first two constructors; only the picker constructor sets it, and colorSelected
    * skips notifying when it is null.
    */
   private MangoColorSelectedListener listener;
   /**
    * Null when built with the Mango constructor; tool tips, setColor(int) and the picker all go
    * through it.
    */
   private SliceViewer viewer;
   /**
    * showPicker is set only by the picker constructor, so buttons built the other ways ignore
    * presses.
    */
   private boolean showPicker, showUsedOnly;
   /**
    * -1 means no color: the swatch is painted gray and no tool tip is shown.
    */
   private int colorNum;
   private transient final ColorManager manager;
   private static final long serialVersionUID = 1L;
   private transient Popup popup;
   
   public static final int PADDING = 6;
   
   /**
    * Creates a button that displays the given color.
    * 
    * @param colorNum
    *           the ROI color
    * @param manager
    *           only used to get the number of maximum ROI colors
    * @param mango
    *           the Mango instance
    */
   public MangoColorButton(int colorNum, ColorManager manager, Mango mango) {
      super(mango);
      this.manager = manager;
      this.colorNum = colorNum;
      createUI();
   }
   
   /**
    * Creates a button that displays the given color.
    * <p>
    * Tool tips will show the region label when hovered over.
    * 
    * @param colorNum
    *           the ROI color
    * @param manager
    *           only used to get the number of maximum ROI colors
    * @param viewer
    *           the viewer
    */
   public MangoColorButton(int colorNum, ColorManager manager, SliceViewer viewer) {
      super(viewer.getMango());
      this.viewer = viewer;
      this.manager = manager;
      this.colorNum = colorNum;
      createUI();
   }
   
   /**
    * Creates a button that will bring up a color picker when clicked.
    * 
    * @param viewer
    *           the viewer
    * @param listener
    *           the listener to call when a color is selected, may be
    *           {@code null}
    * @param showUsedOnly
    *           if {@code true}, only regions that have been used will be shown,
    *           otherwise all regions will be shown
    */
   public MangoColorButton(SliceViewer viewer, MangoColorSelectedListener listener, boolean showUsedOnly) {
      super(viewer.getMango());
      this.viewer = viewer;
      this.listener = listener;
      this.manager = viewer.getROIManager();
      // Starts on the ROI that is current when the button is built.
      this.colorNum = viewer.getROIManager().getCurrentROI();
      this.showPicker = true;
      this.showUsedOnly = showUsedOnly;
      createUI();
   }
   
   private void createUI() {
      addMouseListener(this);
      addActionListener(this);
   }
   
   @Override
   public void paintComponent(Graphics g) {
      super.paintComponent(g);
      if(isEnabled() && colorNum != -1)
         g.setColor(ROIColor.getColor(colorNum));
      else
         g.setColor(Color.GRAY);
      // Insets the swatch by PADDING on every side; on a 35-pixel square button that leaves a 23
      // by 23 fill (35 - 2 * 6).
      g.fillRect(PADDING, PADDING, getSize().width - PADDING * 2, getSize().height - PADDING * 2);
   }
   
   /**
    * Sets the ROI color that the button will display.
    * 
    * @param colorNum
    *           the ROI color
    */
   public void setColor(int colorNum) {
      this.colorNum = colorNum;
      // Reads the label through the viewer, so call this only on buttons built with a SliceViewer;
      // otherwise use the two-argument form.
      setToolTipText(viewer.getROIManager().getROILabel(colorNum));
      repaint();
   }
   
   /**
    * Sets the ROI color that the button will display.
    * 
    * @param colorNum
    *           the ROI color
    * @param label
    *           the tool tip to display when hovering over the button
    */
   public void setColor(int colorNum, String label) {
      this.colorNum = colorNum;
      setToolTipText(label);
      repaint();
   }
   
   /**
    * Gets the current color.
    * 
    * @return the current color
    */
   public int getColor() {
      return colorNum;
   }
   
   @Override
   public void mouseClicked(MouseEvent me) { }
   
   @Override
   public void mouseEntered(MouseEvent me) {
      // The tool tip is rebuilt on every hover so label changes show up. It is cleared when there
      // is no color or the manager reports -1 maximum colors, and left as is without a viewer.
      if(colorNum != -1) {
         int maxColors = manager.getMaximumColors();
         if(maxColors != -1) {
            if(viewer != null)
               setToolTipText(viewer.getROIManager().getROILabel(colorNum));
         } else
            setToolTipText(null);
      } else
         setToolTipText(null);
   }
   
   @Override
   public void mouseExited(MouseEvent me) { }
   
   @Override
   public void mousePressed(MouseEvent me) { }
   
   @Override
   public void mouseReleased(MouseEvent me) { }
   
   @Override
   public void actionPerformed(ActionEvent ae) {
      if(showPicker) {
         // A second press while the picker is open closes it instead of opening another.
         if(popup != null)
            closePopup();
         else if(viewer != null) {
            // Places the picker 35 pixels below the button's top edge, the height of a square
            // button, so it opens just under it.
            popup = PopupFactory.getSharedInstance().getPopup(this, new MangoColorPicker(viewer.getROIManager(), this, viewer.getROIManager(), viewer.getROIManager().getBuffer().getMaximumColors(), !showUsedOnly), getLocationOnScreen().x, getLocationOnScreen().y + 35);
            popup.show();
         }
      }
   }
   
   private void closePopup() {
      if(popup != null) {
         popup.hide();
         popup = null;
      }
   }
   
   @Override
   public void colorSelected(int colorNum) {
      // Closes the popup before updating the swatch and telling the listener, so the listener
      // never sees the picker still open.
      closePopup();
      setColor(colorNum);
      if(listener != null)
         listener.colorSelected(colorNum);
   }
   
   @Override
   public void closeColorPickerPopup() {
      closePopup();
   }
}
