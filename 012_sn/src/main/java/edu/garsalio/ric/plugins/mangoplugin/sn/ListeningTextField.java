package edu.garsalio.ric.plugins.mangoplugin.sn;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JTextField;

/** An extension of javax.swing.JTextField that selects its text upon focus.
 * 
 */
public class ListeningTextField extends JTextField {
	private static final long serialVersionUID = 1L;

	//constructors =================================================================================
	public ListeningTextField(String text, int columns) {
		super(text, columns);
		addSpecialStuff();
	}
	
	public ListeningTextField(String text) {
		super(text);
		addSpecialStuff();
	}

	//implementation methods =======================================================================
	/** Helper method for the constructors with the special implementation data.
	 * 
	 */
	private void addSpecialStuff() {
		super.setFocusable(true);
		addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {
				// Order matters. setCaretPosition puts the mark at the end, and moveCaretPosition
				// then extends the selection back to 0. Reversed, nothing would be selected.
				setCaretPosition(getDocument().getLength());
				moveCaretPosition(0); //selects all text, caret at the start
			}
			
			public void focusLost(FocusEvent e) {
				//does nothing
			}
		});
	}
}
