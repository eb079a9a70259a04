package edu.garsalio.ric.mango.components;

import edu.garsalio.ric.mango.platform.Platform;

import javax.swing.JButton;
import javax.swing.SwingConstants;
import javax.swing.plaf.metal.MetalComboBoxIcon;

/**
 * A button with a drop-down indicator: a text arrow on Mac, a combo box icon
 * elsewhere.
 */
public class MangoDropDownButton extends JButton {
   private static final long serialVersionUID = 1L;
   
   public MangoDropDownButton(String text) {
      setText(text);
      // Not focusable, so pressing it leaves keyboard focus where it was.
      setFocusable(false);
      if(!Platform.MAC) {
         setIcon(new MetalComboBoxIcon());
         setHorizontalTextPosition(SwingConstants.LEFT);
      }
   }
   
   @Override
   public final void setText(String text) {
      // Final because the constructor calls it; on Mac the arrow character is appended to every
      // label.
      if(Platform.MAC)
         super.setText(text + " \u25BF");
      else
         super.setText(text);
   }
}
