package edu.garsalio.ric.mango.components;

import edu.garsalio.ric.roi.ColorManager;
import edu.garsalio.ric.roi.ROIColor;
import edu.garsalio.ric.utilities.ColorUtilities;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;

/**
 * Displays a colored square.
 */
public class MangoColorIconPanel extends JPanel implements MouseListener {
   private final ColorManager manager;
   private final MangoColorSelectedListener listener;
   private final ROIColor color;
   /**
    * Not final because setColorName can replace it.
    */
   private String colorName;
   private final boolean showUsedMarker;
   /**
    * Defaults to false, so a new panel gets no border until setUseButtonBorder(true) is called.
    */
   private boolean useButtonBorder;
   private static final long serialVersionUID = 1L;
   
   public static final int SIZE = 25;
   
   /**
    * Creates a panel that displays a single ROI color. A listener is specified
    * to respond to mouse clicks.
    * 
    * @param manager
    *           the color manager
    * @param listener
    *           the listener notified when this color is clicked
    * @param color
    *           the color that this panel will display
    * @param colorName
    *           the color name to use as the tool tip or {@code null} for no
    *           tool tip
    * @param showUsedMarker
    *           if {@code true}, the border of this color panel will change if
    *           this color has been used
    */
   public MangoColorIconPanel(ColorManager manager, MangoColorSelectedListener listener, ROIColor color, String colorName, boolean showUsedMarker) {
      this.manager = manager;
      this.listener = listener;
      this.color = color;
      this.colorName = colorName;
      this.showUsedMarker = showUsedMarker;
      
      createUI();
   }
   
   /**
    * Creates a panel that displays a single ROI color. No listener is specified
    * so mouse clicks will not have any action.
    * 
    * @param manager
    *           the color manager
    * @param color
    *           the color that this panel will display
    * @param colorName
    *           the color name to use as the tool tip or {@code null} for no
    *           tool tip
    * @param showUsedMarker
    *           if {@code true}, the border of this color panel will change if
    *           this color has been used
    */
   public MangoColorIconPanel(ColorManager manager, ROIColor color, String colorName, boolean showUsedMarker) {
      this.manager = manager;
      this.listener = null;
      this.color = color;
      this.colorName = colorName;
      this.showUsedMarker = showUsedMarker;
      
      createUI();
   }
   
   /**
    * Returns whether button borders will be used when the panel is enabled or
    * not.
    * 
    * @return if {@code true}, button borders for enabled color icon panels will
    *         be used, otherwise no button border is set
    */
   public boolean isUseButtonBorder() {
      return useButtonBorder;
   }
   
   @Override
   public void mouseClicked(MouseEvent e) {
      // Ignored while disabled or when built without a listener; reports the color's index.
      if(isEnabled() && listener != null)
         listener.colorSelected(color.getIndex());
   }
   
   @Override
   public void mouseEntered(MouseEvent me) {
      repaint();
   }
   
   @Override
   public void mouseExited(MouseEvent me) {
      // Without button borders any border is cleared on exit; with them the bevel is kept.
      if(isEnabled() && !useButtonBorder)
         setBorder(null);
      repaint();
   }
   
   @Override
   public void mousePressed(MouseEvent e) {
      // Removing the bevel while pressed makes the swatch look pushed in; mouseReleased puts it
      // back through updateBorder.
      if(isEnabled() && useButtonBorder)
         setBorder(null);
   }
   
   @Override
   public void mouseReleased(MouseEvent e) {
      updateBorder();
   }
   
   /**
    * Changes the tool tip that will be displayed when the mouse hovers over the
    * component.
    * 
    * @param colorName
    *           the tool tip, {@code null} leaves the current tool tip unchanged
    */
   public void setColorName(String colorName) {
      this.colorName = colorName;
      if(colorName != null)
         setToolTipText(colorName);
   }
   
   @Override
   public void setEnabled(boolean enabled) {
      super.setEnabled(enabled);
      // Disabled panels lose their tool tip; border and background then follow the new state.
      if(!isEnabled())
         setToolTipText(null);
      else if(colorName != null)
         setToolTipText(colorName);
      updateBorder();
      updateColor();
   }
   
   /**
    * Specifies if button borders should be used when the panel is enabled or
    * not.
    * 
    * @param useButtonBorder
    *           if {@code true}, button borders for enabled color icon panels
    *           will be used, otherwise no button border is set
    */
   public void setUseButtonBorder(boolean useButtonBorder) {
      this.useButtonBorder = useButtonBorder;
      updateBorder();
   }
   
   private void createUI() {
      // Fixed at SIZE by SIZE (25 by 25) so layouts cannot stretch the swatch.
      setPreferredSize(new Dimension(SIZE, SIZE));
      setMinimumSize(getPreferredSize());
      setMaximumSize(getPreferredSize());
      if(colorName != null)
         setToolTipText(colorName);
      addMouseListener(this);
      updateBorder();
      updateColor();
   }
   
   /**
    * The braceless ifs pair so that the last inner else belongs to showUsedMarker and gives a
    * raised bevel. A lowered bevel marks a color the manager reports as used. Enabled with button
    * borders off leaves the current border untouched; disabled always clears it.
    */
   private void updateBorder() {
      if(isEnabled()) {
         if(useButtonBorder)
            if(showUsedMarker)
               if(manager.isUsed(color.getIndex()))
                  setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED, ColorUtilities.createNiceHighlightColor(color.getColor()), ColorUtilities.createNiceShadowColor(color.getColor())));
               else
                  setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED, ColorUtilities.createNiceHighlightColor(color.getColor()), ColorUtilities.createNiceShadowColor(color.getColor())));
            else
               setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED, ColorUtilities.createNiceHighlightColor(color.getColor()), ColorUtilities.createNiceShadowColor(color.getColor())));
      } else
         setBorder(null);
   }
   
   /**
    * Disabled panels show gray in place of their color.
    */
   private void updateColor() {
      if(isEnabled())
         setBackground(color.getColor());
      else
         setBackground(Color.GRAY);
   }
}
