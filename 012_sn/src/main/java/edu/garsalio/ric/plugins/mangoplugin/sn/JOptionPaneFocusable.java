package edu.garsalio.ric.plugins.mangoplugin.sn;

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
 * A JOptionPane shown in its own modal dialog, intended to be on top and focused.
 * 
 * Will be positioned using the following order of precedence:
 * 
 * (1) Centered (if requested).
 * (2) Relative to the parent frame (if parent exists), optionally non-occluding.
 * (3) Relative to the user (if parent does not exist and user does).
 * (4) Otherwise centered.
 * 
 */
public class JOptionPaneFocusable {
	private JOptionPane jop;
	private final JDialog jd;
	private Frame parent;
	private Frame tempFrame;
	private JOptionPaneUser user;
	
	/**
	 * Set only when the returned value is not an Integer; otherwise it keeps any earlier value.
	 */
	private String returnOption;
	private JOptionPaneFocusableItem focusableItem;
	
	//constructors =================================================================================
	public JOptionPaneFocusable(JOptionPaneUser user, Object message, String title, int messageType) {
		// Defaults: no icon, OK/Cancel buttons, the pane's own option buttons and no initial
		// value.
		this(user, message, title, messageType, null, JOptionPane.OK_CANCEL_OPTION, null, null);
	}
	
	public JOptionPaneFocusable(JOptionPaneUser user, Object message, String title, int messageType, Icon icon) {
		this(user, message, title, messageType, icon, JOptionPane.OK_CANCEL_OPTION, null, null);
	}
	
	public JOptionPaneFocusable(JOptionPaneUser user, Object message, String title, int messageType, Icon icon, int optionType) {
		this(user, message, title, messageType, icon, optionType, null, null);
	}
	
	public JOptionPaneFocusable(JOptionPaneUser user, Object message, String title, int messageType, Icon icon,
		int optionType, Object[] options, Object initialValue) {
		
		this.user = user;
		// The user-based constructors own the modal dialog with a hidden Frame. It is disposed
		// once a value is chosen.
		this.tempFrame = new Frame();
		jd = new JDialog(tempFrame, title, true);
		
		this.buildDialog(message, messageType, icon, optionType, options, initialValue);
	}
	
	public JOptionPaneFocusable(Frame parent, Object message, String title, int messageType) {
		this(parent, message, title, messageType, null, JOptionPane.OK_CANCEL_OPTION, null, null);
	}
	
	public JOptionPaneFocusable(Frame parent, Object message, String title, int messageType, Icon icon) {
		this(parent, message, title, messageType, icon, JOptionPane.OK_CANCEL_OPTION, null, null);
	}
	
	public JOptionPaneFocusable(Frame parent, Object message, String title, int messageType, Icon icon, int optionType) {
		this(parent, message, title, messageType, icon, optionType, null, null);
	}
	
	public JOptionPaneFocusable(Frame parent, Object message, String title, int messageType, Icon icon, 
		int optionType, Object[] options, Object initialValue) {
		
		this.parent = parent;
		jd = new JDialog(this.parent, title, true);
		
		this.buildDialog(message, messageType, icon, optionType, options, initialValue);
	}
	
	/** Private method used for constructor.
	 * 
	 */
	private void buildDialog(Object message, int messageType, Icon icon, int optionType, Object[] options, Object initialValue) {
		jop = new JOptionPane(message, messageType, optionType, icon, options, initialValue);
		jop.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8)); //adds an empty border for aesthetics
		jd.setContentPane(jop);
		
		jd.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		jd.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent we) {
				jop.setValue(Integer.valueOf(JOptionPane.CLOSED_OPTION));
			}
		});
		jop.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				String prop = e.getPropertyName();
				
				// The pane also fires value changes that are not a user choice. This handles only
				// VALUE_PROPERTY from this pane while the dialog is showing, so the close steps
				// run once.
				if (jd.isVisible() && (e.getSource() == jop) && (prop.equals(JOptionPane.VALUE_PROPERTY))) {
					jd.setVisible(false);
					jd.dispose();
					// tempFrame is null for the parent-based constructors, so only the user path
					// disposes the frame and calls updateFocusState. Nulling it keeps that to a
					// single call.
					if (tempFrame != null) {
						tempFrame.dispose();
						tempFrame = null;
						user.updateFocusState();
					}
				}
			}
		});
	}
	
	/** Get method for the JOptionPane itself (for specialized purposes).
	 * 
	 */
	public JOptionPane getJOptionPane() { return this.jop; }
	
	/** Get method for the parent JDialog (for specialized purposes).
	 * 
	 */
	public JDialog getJDialog() { return this.jd; }
	
	/** Resets the options available for the internal JOptionPane.
	 * 
	 */
	public void setOptions(Object[] options) {
		if (jop != null) {
			jop.setOptions(options);
		}
	}
	
	/** Resets the initial value of the internal JOptionPane.
	 * 
	 */
	public void setInitialValue(Object value) {
		if (jop != null) {
			jop.setInitialValue(value);
		}
	}
	
	/** Shows the JDialog at the same location as the given parent component.
	 * 
	 */
	public int show() {
		return show(false, false);
	}
	
	/** Shows the JDialog at the same location as the given parent component, and with the ability
	 * to adjust the position in the center.
	 * 
	 */
	public int show(boolean center) {
		return show(center, false);
	}
	
	/** Shows the JDialog at the same location as the given parent component, and with the ability
	 * to adjust the position in the center.
	 * 
	 */
	public int show(boolean center, boolean nonOccluding) {
		//set location
		showAndCenter(center, nonOccluding);
		
		//disable resizing of dialog
		jd.setResizable(false);
		
		//do focus
		if (focusableItem != null)
			focusableItem.doFocus();
		// The focusable item must get focus before this call, because setVisible blocks until the
		// dialog closes.
		jd.setVisible(true); //modal, blocks until the dialog is closed
		
		//process return
		Object ret = jop.getValue();
		// The value is an Integer when the standard option buttons are used. With custom options,
		// the chosen object's text goes into returnOption and CANCEL_OPTION is returned.
		if (ret instanceof Integer)
			return (Integer)ret;
		
		//allows for a string return
		returnOption = ret.toString();
		
		return JOptionPane.CANCEL_OPTION;
	}
	
	/** Positions the JDialog relative to the parent or user, or centered if neither exists.
	 * 
	 */
	public void showAndCenter() {
		showAndCenter(false, false);
	}
	
	/** Repacks the dialog.
	 * 
	 */
	public void repack() {
		jd.pack();
	}
	
	/** Positions the JDialog, with the ability to center in the screen,
	 * or position relative to the parent (optionally non-occluding).
	 * 
	 */
	public void showAndCenter(boolean center, boolean nonOccluding) {
		// Pack first so the location is computed from the dialog's final size.
		jd.pack();
		Dimension d = jd.getSize();
		
		// Centering takes precedence over the parent, the user and nonOccluding.
		if (center) {
			jd.setLocation(DisplayInfo.getCenterDialogLocation(parent, d));
		} else if (parent != null) {
			//positioning relative to the parent frame
			if (nonOccluding) {
				jd.setLocation(DisplayInfo.getNonOccludingDialogLocationRelative(parent, d));
			} else {
				jd.setLocation(DisplayInfo.getCenterDialogLocationRelative(parent, d));
			}
		} else if (user != null) { //positioning relative to the user
			// A user that is a Component is positioned by the component itself; otherwise by its
			// getBounds rectangle.
			if (user instanceof Component) {
				jd.setLocation(DisplayInfo.getCenterDialogLocationRelative((Component)user, d));
			} else {
				jd.setLocation(DisplayInfo.getCenterDialogLocationRelative(user.getBounds(), d));
			}
		} else {
			jd.setLocation(DisplayInfo.getCenterDialogLocation(parent, d));
		}
	}
	
	//gets and sets ================================================================================
	/** Text for returned option of JOptionPane.
	 *
	 * @return the returnOption
	 */
	public String getReturnOption() {
		return this.returnOption;
	}

	/** Text for returned option of JOptionPane.
	 *
	 * @param returnOption the returnOption to set
	 */
	public void setReturnOption(String returnOption) {
		this.returnOption = returnOption;
	}

	/** Focusable item for the JOptionPane.
	 * Defines how focus is handled with the JOptionPane
	 *
	 * @return the focusableItem
	 */
	public JOptionPaneFocusableItem getFocusableItem() {
		return this.focusableItem;
	}

	/** Focusable item for the JOptionPane.
	 * Defines how focus is handled with the JOptionPane
	 *
	 * @param focusableItem the focusableItem to set
	 */
	public void setFocusableItem(JOptionPaneFocusableItem focusableItem) {
		this.focusableItem = focusableItem;
	}
}
