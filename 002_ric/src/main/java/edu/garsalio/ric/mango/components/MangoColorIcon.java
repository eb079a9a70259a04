package edu.garsalio.ric.mango.components;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * A square icon filled with one color, for example the ROI color shown as the title of the ROI
 * context menu.
 */
public class MangoColorIcon implements Icon {
   private final Color color;
   private final int size;
   
   /**
    * Creates a square icon of the given color.
    * 
    * @param color
    *           the color that fills the icon
    * @param size
    *           the width and height of the icon in pixels
    */
   public MangoColorIcon(Color color, int size) {
      this.color = color;
      this.size = size;
   }
   
   @Override
   public int getIconHeight() {
      return size;
   }
   
   @Override
   public int getIconWidth() {
      return size;
   }
   
   @Override
   public void paintIcon(Component comp, Graphics g, int x, int y) {
      // The caller's color is restored afterwards, so painting leaves the Graphics as it was.
      final Color oldColor = g.getColor();
      g.setColor(color);
      g.fillRect(x, y, size, size);
      g.setColor(oldColor);
   }
}
