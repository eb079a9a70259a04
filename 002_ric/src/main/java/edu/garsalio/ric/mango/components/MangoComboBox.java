package edu.garsalio.ric.mango.components;

import javax.swing.JComboBox;

/**
 * A helper class to fire the action event of a combo box.
 */
public class MangoComboBox<T> extends JComboBox<T> {
   private static final long serialVersionUID = 1L;
   
   public MangoComboBox() {
      super();
   }
   
   public MangoComboBox(T[] items) {
      super(items);
   }
   
   /**
    * Makes the protected fireActionEvent callable, notifying listeners without changing the
    * selection.
    */
   public void fireAction() {
      super.fireActionEvent();
   }
}
