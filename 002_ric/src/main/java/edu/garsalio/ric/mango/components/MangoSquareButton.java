package edu.garsalio.ric.mango.components;

import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.MangoStyle;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.border.Border;

/**
 * A square button with hover and press borders and optionally bring viewer to
 * front when clicked.
 */
public class MangoSquareButton extends JButton {
   private Mango mango;
   /**
    * False for the no-argument and Mango-only constructors.
    */
   private boolean bringToFront;
   
   private static final Border BORDER_NORMAL = BorderFactory.createEtchedBorder();
   private static final Border BORDER_PRESSED = BorderFactory.createLoweredBevelBorder();
   /**
    * Fixed 35 by 35; preferred, minimum and maximum size all use it.
    */
   private static final Dimension SIZE = new Dimension(35, 35);
   private static final int DEFAULT_ICON_SIZE = 24;
   private static final long serialVersionUID = 1L;
   
   /**
    * Constructs a new square button with no icon and no panel to bring to
    * front.
    */
   public MangoSquareButton() {
      // Leaves mango null and bringToFront false.
      createUI();
   }
   
   /**
    * Constructs a new square button with the given color.
    * 
    * @param color
    *           the color to display on the icon
    * @param toFront
    *           if {@code true}, brings the current view frame to front when
    *           pressed
    * @param me
    *           the Mango instance
    */
   public MangoSquareButton(Color color, boolean toFront, Mango me) {
      this(new Icon() {
         @Override
         public int getIconHeight() {
            return DEFAULT_ICON_SIZE;
         }
         
         @Override
         public int getIconWidth() {
            return DEFAULT_ICON_SIZE;
         }
         
         @Override
         public void paintIcon(Component comp, Graphics g, int x, int y) {
            g.setColor(color);
            // Centers the swatch with integer division: (35 - 24) / 2 = 5, so it fills 5 to 29 on
            // both axes, ignoring the x and y passed in.
            g.fillRect((SIZE.width - DEFAULT_ICON_SIZE) / 2, (SIZE.height - DEFAULT_ICON_SIZE) / 2, DEFAULT_ICON_SIZE, DEFAULT_ICON_SIZE);
         }
      }, toFront, me);
   }
   
   /**
    * Constructs a new square button with the given icon and an option to bring
    * the current view frame to front.
    * 
    * @param icon
    *           the icon
    * @param toFront
    *           if {@code true}, brings the current view frame to front when
    *           pressed
    * @param me
    *           the Mango instance
    */
   public MangoSquareButton(Icon icon, boolean toFront, Mango me) {
      super(icon);
      this.mango = me;
      this.bringToFront = toFront;
      
      createUI();
   }
   
   /**
    * Constructs a new square button with the given icon that brings the current
    * view frame to front when pressed.
    * 
    * @param icon
    *           the icon
    * @param me
    *           the Mango instance
    */
   public MangoSquareButton(Icon icon, Mango me) {
      this(icon, true, me);
   }
   
   /**
    * Constructs a new square button with no icon that does not bring the
    * current view frame to front.
    * 
    * @param me
    *           the Mango instance
    */
   public MangoSquareButton(Mango me) {
      // The cast picks the Icon overload; a bare null would be ambiguous with the Color
      // constructor.
      this((Icon) null, false, me);
   }
   
   public void setIcon(Color color) {
      Icon icon = new Icon() {
         @Override
         public int getIconHeight() {
            return DEFAULT_ICON_SIZE;
         }
         
         @Override
         public int getIconWidth() {
            return DEFAULT_ICON_SIZE;
         }
         
         @Override
         public void paintIcon(Component comp, Graphics g, int x, int y) {
            g.setColor(color);
            g.fillRect((SIZE.width - DEFAULT_ICON_SIZE) / 2, (SIZE.height - DEFAULT_ICON_SIZE) / 2, DEFAULT_ICON_SIZE, DEFAULT_ICON_SIZE);
         }
      };
      
      super.setIcon(icon);
   }
   
   private void createUI() {
      setBorder(BORDER_NORMAL);
      setPreferredSize(SIZE);
      setMinimumSize(SIZE);
      setMaximumSize(SIZE);
      setRolloverEnabled(true);
      // While pressed, MangoStyle.ICON_ROI_BLANK is shown instead of the regular icon.
      setPressedIcon(MangoStyle.ICON_ROI_BLANK);
      
      // No fill and not opaque, so the parent's background shows around whatever subclasses paint.
      setContentAreaFilled(false);
      setOpaque(false);
      
      addMouseListener(new MouseAdapter() {
         @Override
         public void mouseExited(MouseEvent me) {
            setBorder(BORDER_NORMAL);
         }
         
         @Override
         public void mousePressed(MouseEvent me) {
            // The lowered border appears only on enabled buttons.
            if(isEnabled())
               setBorder(BORDER_PRESSED);
            // Guards against a missing Mango instance and against no current viewer frame.
            if(bringToFront && mango != null && mango.getCurrentViewerFrame() != null)
               mango.getCurrentViewerFrame().toFront();
         }
         
         @Override
         public void mouseReleased(MouseEvent me) {
            // Exit and release both restore the normal border, so dragging off a pressed button
            // does not leave it looking pressed.
            setBorder(BORDER_NORMAL);
         }
      });
   }
}
