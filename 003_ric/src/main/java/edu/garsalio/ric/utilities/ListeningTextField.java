/*
 * Makes a text field select all of its text whenever it gains focus, so that typing replaces the
 * old value.
 */
package edu.garsalio.ric.utilities;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JTextField;

//purpose: provides a JTextField that selects all of its
//         text when it gains focus.
public class ListeningTextField extends JTextField
{
	private static final long serialVersionUID = 1L;

	public ListeningTextField(String string,int size){super(string,size);addSpecialStuff();}
	public ListeningTextField(String string){super(string);addSpecialStuff();}
	private void addSpecialStuff()
	{
		super.setFocusable(true);
		addFocusListener(new FocusListener()
		{
			public void focusGained(FocusEvent fe)
			{
				// Putting the caret at the end and then moving it to 0 selects everything from the
				// end back to the start; with empty text nothing is selected.
				setCaretPosition(getDocument().getLength());
				moveCaretPosition(0);
			}
			public void focusLost(FocusEvent fe){}
		});
	}
}
