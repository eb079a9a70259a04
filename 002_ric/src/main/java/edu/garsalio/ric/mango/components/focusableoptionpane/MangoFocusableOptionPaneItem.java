package edu.garsalio.ric.mango.components.focusableoptionpane;

/**
 * Simple interface to implement to have tracking over the element
 * that is focused when the dialog becomes visible.
 *
 */
public interface MangoFocusableOptionPaneItem {

  /**
   * This method is called by MangoFocusableOptionPane's show()
   * method, just before the dialog becomes visible.
   */
  public void doFocus();
}
