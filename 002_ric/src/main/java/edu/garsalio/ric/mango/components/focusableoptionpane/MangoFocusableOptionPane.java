package edu.garsalio.ric.mango.components.focusableoptionpane;

import edu.garsalio.ric.mango.platform.DisplayUtils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * MangoFocusableOptionPane extends the behavior of JDialog to provide a better implementation
 * of a focusable option pane.
 * <p>
 * <i>The returnOption object keeps track of the String value of the option
 * selected in the dialog by the user.</i>
 * 
 */
public class MangoFocusableOptionPane {

  /**
   * Null when built through a user constructor; placement then falls back to the user.
   */
  private Frame parent;

  /**
   * Set only by the user constructors. Once the value is chosen it is disposed and cleared, and
   * its being non-null is what triggers user.updateFocusState().
   */
  private Frame tempFrame;

  private JOptionPane jop;

  private MangoFocusableOptionPaneItem focusableItem;

  private MangoFocusableOptionPaneUser user;

  private String returnOption;

  /**
   * Final, so every constructor must create it before buildDialog installs the option pane as its
   * content pane.
   */
  private final JDialog jd;


  /**
   * Creates a MangoFocusableOptionPane with the specified parent, the specified message,
   * the specified title and the specified message type.
   *
   * @param aParent The dialog's parent Frame
   * @param dialog The dialog's message to be displayed
   * @param title The dialog's title
   * @param messageType The dialog's message type:  ERROR, INFORMATION, WARNING, QUESTION, PLAIN
   */
  public MangoFocusableOptionPane(Frame aParent, final Object dialog, final String title, final int messageType) {
    this(aParent, dialog, title, messageType, null, JOptionPane.OK_CANCEL_OPTION, null, null);
  }

  /**
   * Creates a MangoFocusableOptionPane with the specified parent, the specified message,
   * the specified title, the specified message type and the specified icon.
   *
   * @param aParent The dialog's parent Frame
   * @param dialog The dialog's message to be displayed
   * @param title The dialog's title
   * @param messageType The dialog's message type:  ERROR, INFORMATION, WARNING, QUESTION, PLAIN
   * @param icon The icon to display in the dialog.
   */
  public MangoFocusableOptionPane(Frame aParent, final Object dialog, final String title, final int messageType, Icon icon) {
    this(aParent, dialog, title, messageType, icon, JOptionPane.OK_CANCEL_OPTION, null, null);
  }

  /**
   * Creates a MangoFocusableOptionPane with the specified parent, the specified message,
   * the specified title, the specified message type, the specified icon and the specified
   * option type.
   *
   * @param aParent The dialog's parent Frame
   * @param dialog The dialog's message to be displayed
   * @param title The dialog's title
   * @param messageType The dialog's message type:  ERROR, INFORMATION, WARNING, QUESTION, PLAIN
   * @param icon The icon to display in the dialog.
   * @param optionType The option type:  YES, NO, CANCEL, OK, etc.  This value is used only for
   * an included set of default options.
   */
  public MangoFocusableOptionPane(Frame aParent, final Object dialog, final String title, final int messageType, Icon icon, final int optionType) {
    this(aParent, dialog, title, messageType, icon, optionType, null, null);
  }

  /**
   * Creates a MangoFocusableOptionPane with the specified parent, the specified message,
   * the specified title, the specified message type, the specified icon, the specified
   * option type, and the specified options.
   *
   * @param aParent The dialog's parent Frame
   * @param dialog The dialog's message to be displayed
   * @param title The dialog's title
   * @param messageType The dialog's message type:  ERROR, INFORMATION, WARNING, QUESTION, PLAIN
   * @param icon The icon to display in the dialog.
   * @param optionType The option type:  YES, NO, CANCEL, OK, etc.  This value is used only for
   * an included set of default options.
   * @param options An array of objects indicating the possible choices the user can make.
   * @param defaultOption The object representing the default selection.
   */
  public MangoFocusableOptionPane(Frame aParent, final Object dialog, final String title, final int messageType, Icon icon, final int optionType, Object[] options, final Object defaultOption) {
    parent = aParent;
    // Modal, so setVisible(true) in show blocks until the value listener hides the dialog.
    jd = new JDialog(parent, title, true);
    buildDialog(dialog, messageType, icon, optionType, options, defaultOption);

  }

  /**
   * Creates a MangoFocusableOptionPane with the specified user, the specified message,
   * the specified title and the specified message type.
   *
   * @param aUser The user notified when the dialog closes
   * @param dialog The dialog's message to be displayed
   * @param title The dialog's title
   * @param messageType The dialog's message type:  ERROR, INFORMATION, WARNING, QUESTION, PLAIN
   */
  public MangoFocusableOptionPane(final MangoFocusableOptionPaneUser aUser, final Object dialog, final String title, final int messageType) {
    this(aUser, dialog, title, messageType, null, JOptionPane.OK_CANCEL_OPTION, null, null);
  }

  /**
   * Creates a pane that notifies aUser when the value is chosen. Parent stays null, so placement
   * uses the user's component or bounds.
   */
  public MangoFocusableOptionPane(final MangoFocusableOptionPaneUser aUser, final Object dialog, final String title, final int messageType, Icon icon, final int optionType, Object[] options, final Object defaultOption) {
    user = aUser;
    // A separate frame owns the modal dialog because the user need not be a Frame.
    tempFrame = new Frame();
    jd = new JDialog(tempFrame, title, true);
    buildDialog(dialog, messageType, icon, optionType, options, defaultOption);
  }

  /**
   * Returns the MangoFocusableOptionPaneItem's focusable item.
   *
   */
  public MangoFocusableOptionPaneItem getFocusableItem() {
    return focusableItem;
  }

  /**
   * Returns the MangoFocusableOptionPane's JDialog.
   *
   */
  public JDialog getJDialog() {
    return jd;
  }

  /**
   * Returns the MangoFocusableOptionPane's underlying JOptionPane.
   *
   */
  public JOptionPane getJOptionPane() {
    return jop;
  }

  /**
   * Returns the String value of the non-integer option the user selected.
   *
   */
  public String getReturnOption() {
    return returnOption;
  }

  /**
   * Repacks the dialog to accommodate new contents in its content pane.
   *
   */
  public void repack() {
    jd.pack();
  }

  /**
   * Sets the MangoFocusableOptionPaneItem's focusable item.
   *
   */
  public void setFocusableItem(MangoFocusableOptionPaneItem focusableItem) {
    this.focusableItem = focusableItem;
  }

  /**
   * Sets the initial value of the underlying option pane.
   *
   * @param val   The initial value
   */
  public void setInitialValue(final Object val) {
    if (jop != null) {
      jop.setInitialValue(val);
    }
  }

  /**
   * Sets the options to display to the user.
   *
   * @param options The options
   */
  public void setOptions(final Object[] options) {
    if (jop != null) {
      jop.setOptions(options);
    }
  }

  /**
   * Sets the String value of the option the user selected.
   *
   * @param returnOption The option value
   */
  public void setReturnOption(final String returnOption) {
    this.returnOption = returnOption;
  }

  /**
   * Shows the MangoFocusableOptionPane centered relative to its parent or user and returns the
   * option selected by the user. The JDialog is not resizable.
   */
  public int show() {
    return show(false, false);
  }

  /**
   * Shows the MangoFocusableOptionPane and returns the option selected by the user. The JDialog
   * is not resizable.
   *
   * @param screenCenter whether to center the dialog on the display
   */
  public int show(final boolean screenCenter) {
    return show(screenCenter, false);
  }


  /**
   * Shows the MangoFocusableOptionPane and returns the option selected by the user. The JDialog
   * is not resizable.
   *     <br>
   *     <strong>Cases:</strong><br>
   *     <ol>
   *       <li><p>If <code>screenCenter</code> is <code>true</code>, the dialog is centered on the display.</p></li>
   *       <li><p>Otherwise, if there is a parent frame, the dialog is placed below it when <code>below</code> is <code>true</code>, or centered on it.</p></li>
   *       <li><p>Otherwise, if the MangoFocusableOptionPaneUser is a <code>Component</code>, the dialog is centered on it.</p></li>
   *       <li><p>Otherwise the dialog is centered on the bounds of the MangoFocusableOptionPaneUser.</p></li>
   *    </ol>
   * If the selected value is not an Integer, its String value is stored as the return option
   * and 2 is returned.
   *
   */
  public int show(final boolean screenCenter, final boolean below) {
    // Packing and placement happen before the dialog is shown, so the location is computed from
    // the packed size.
    showAndCenter(screenCenter, below);
    jd.setResizable(false);
    // Focus is requested before setVisible, because setVisible on this modal dialog does not
    // return until it closes.
    if (focusableItem != null) {
      focusableItem.doFocus();
    }
    jd.setAlwaysOnTop(true);
    jd.setVisible(true);
    jd.toFront();
    // Default option buttons yield Integer values. Custom options yield the chosen object, whose
    // String form is stored in returnOption.
    final Object ob = jop.getValue();
    if (ob instanceof Integer) {
      return ((Integer) ob).intValue();
    } else {
      this.returnOption = ob.toString();
      // 2 equals JOptionPane.CANCEL_OPTION, so callers must check getReturnOption to tell a custom
      // choice from a cancel.
      return 2;
    }
  }

  /**
   * Packs the dialog and positions it relative to its parent or user.
   *
   */
  public void showAndCenter() {
    showAndCenter(false, false);
  }


  /**
   * Builds the option pane as the dialog's content pane and closes the dialog once the pane's
   * value is set.
   */
  private void buildDialog(Object dialog, final int messageType, Icon icon, final int optionType, Object[] options, final Object defaultOption) {
    jop = new JOptionPane(dialog, messageType, optionType, icon, options, defaultOption);
    // Leaves an 8-pixel margin on every side of the option pane.
    jop.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
    jd.setContentPane(jop);
    jd.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    jd.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(final WindowEvent we) {
        jop.setValue(Integer.valueOf(JOptionPane.CLOSED_OPTION));
      }
    });
    jop.addPropertyChangeListener(new PropertyChangeListener() {
      @Override
      public void propertyChange(final PropertyChangeEvent e) {
        final String prop = e.getPropertyName();
        // Only value changes of this pane close the dialog, and only while it is visible. Changing
        // options or the initial value does not close it.
        if ((jd.isVisible()) && (e.getSource() == jop) && (prop.equals(JOptionPane.VALUE_PROPERTY))) {
          //If you were going to check something
          //before closing the window, you'd do
          //it here.
          jd.setVisible(false);
          jd.dispose();
          // Only the user constructors create tempFrame. Clearing it makes the user callback run
          // at most once.
          if(tempFrame != null) {
            tempFrame.dispose();
            tempFrame = null;
            user.updateFocusState();
          }
        }
      }
    });
  }


  /**
   * Packs first so the size used for placement is final. screenCenter takes priority over both
   * parent and user.
   */
  private void showAndCenter(final boolean screenCenter, final boolean below) {
    jd.pack();
    final Dimension jdDim = jd.getSize();
    if (screenCenter) {
      jd.setLocation(DisplayUtils.getCenterDialogLocation(parent, jdDim));
    } else if (parent != null) {
      if (below) {
        jd.setLocation(DisplayUtils.getNonOccludingDialogLocationRelative(parent, jdDim));
      } else {
        jd.setLocation(DisplayUtils.getCenterDialogLocationRelative(parent, jdDim));
      }
    } else if (user != null) {
      if (user instanceof Component) {
        jd.setLocation(DisplayUtils.getCenterDialogLocationRelative((Component) user, jdDim));
      } else {
        jd.setLocation(DisplayUtils.getCenterDialogLocationRelative(user.getBounds(), jdDim));
      }
    } else {
      // Reached only when both parent and user are null, so the parent passed here is null.
      jd.setLocation(DisplayUtils.getCenterDialogLocation(parent, jdDim));
    }
  }

}
