package edu.garsalio.ric.mango.components.titledcheckboxborder;

import edu.garsalio.ric.utilities.CheckboxTitledBorder;

import javax.swing.JComponent;

/**
 * An etched border whose title is a checkbox. Clicking the checkbox toggles it and tells the
 * listener, by title, whether it is now selected.
 */
public class MangoTitledCheckboxBorder extends CheckboxTitledBorder {

	private static final long serialVersionUID = 1L;

	public MangoTitledCheckboxBorder(JComponent aContainer,
			MangoTitledCheckboxBorderListener aListener, String aTitle) {
		super(aContainer, aListener, aTitle);
	}
}
