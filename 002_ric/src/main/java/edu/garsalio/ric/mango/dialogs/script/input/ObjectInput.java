/*
 * Shows a fixed value as a plain label and returns that same object as its result, with nothing to
 * edit.
 */
package edu.garsalio.ric.mango.dialogs.script.input;

import javax.swing.BoxLayout;
import javax.swing.JLabel;

public class ObjectInput extends AbstractInput {
	private static final long serialVersionUID = 1L;
	private final Object obj;
	
	protected ObjectInput(final String name, final Object obj) {
		super(name);
		this.obj = obj;
		createUI();
	}
	
	private void createUI() {
		this.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		// obj must be non-null; MultiInput passes an empty string when no default exists.
		this.add(new JLabel(obj.toString()));
	}

	@Override
	public Object getResult() {
		return obj;
	}
}
