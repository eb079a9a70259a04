/*
 * A text field that selects all its text when it gains focus, and can also fire its action
 * listeners when it loses focus, as if Enter had been pressed. Every constructor installs one
 * focus listener that reads both flags when an event arrives.
 */
package edu.garsalio.ric.mango.components;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyListener;

import javax.swing.JTextField;

public class MangoTextField extends JTextField {

	// FIELDS
	private int code;
	private boolean fireActionWhenFocusLost;
	/**
	 * Chooses where the caret ends up when focus selects the text. The default, false, leaves it
	 * at the start.
	 */
	private boolean ignoreCaretOnSelect;
	
	// FIELDS
	private static final long serialVersionUID = 1L;
	
	// CONSTRUCTOR
	public MangoTextField(String text) {
		
		// initialize JTextField
		super(text);
		super.setFocusable(true);
		createUI();
		
	}
	
	// CONSTRUCTOR
	public MangoTextField(String text, int size) {
		
		// initialize JTextField
		super(text, size);
		super.setFocusable(true);
		createUI();
		
	}
	
	public MangoTextField(String text, int size, KeyListener keyListener, boolean fireActionWhenFocusLost) {
		super(text, size);
		super.setFocusable(true);
		if (keyListener != null) {
			addKeyListener(keyListener);
		}
		this.fireActionWhenFocusLost = fireActionWhenFocusLost;
		createUI();
	}
	
	public MangoTextField(String text, int size, KeyListener keyListener, boolean fireActionWhenFocusLost, boolean ignoreCaretOnSelect) {
		// Setting the flag after the delegated constructor has installed the focus listener still
		// takes effect, because the listener reads the field only when focus changes.
		this(text, size, keyListener, fireActionWhenFocusLost);
		this.ignoreCaretOnSelect = ignoreCaretOnSelect;
	}
	
	public MangoTextField(String text, KeyListener keyListener, boolean fireActionWhenFocusLost, boolean ignoreCaretOnSelect) {
		super(text);
		super.setFocusable(true);
		if (keyListener != null) {
			addKeyListener(keyListener);
		}
		this.fireActionWhenFocusLost = fireActionWhenFocusLost;
		this.ignoreCaretOnSelect = ignoreCaretOnSelect;
		createUI();
	}
	
	// ---- CLASS METHODS ----
	
	private void createUI() {
		
		this.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent fe) {
				if (ignoreCaretOnSelect) {
					MangoTextField.this.selectAll();
				}
				else {
					// Placing the caret at the end and then moving it to 0 selects all the text,
					// as selectAll does. It leaves the caret at the start, so a long value shows
					// its beginning.
					MangoTextField.this.setCaretPosition(MangoTextField.this.getDocument().getLength());
		            MangoTextField.this.moveCaretPosition(0);
				}
			}
			public void focusLost(FocusEvent fe) {
				if (fireActionWhenFocusLost) {
					MangoTextField.this.fireActionPerformed();
				}
			}
		});
		
	}
	
	public boolean isFireActionWhenFocusLost() {
		return fireActionWhenFocusLost;
	}
	
	public void setFireActionWhenFocusLost(boolean fireActionWhenFocusLost) {
		this.fireActionWhenFocusLost = fireActionWhenFocusLost;
	}
	
	public int getCode() {
		return code;
	}
	
	public void setCode(int code) {
		this.code = code;
	}
	
	
}
