package edu.garsalio.ric.mango.dialogs.script.input;

import edu.garsalio.ric.utilities.StringUtilities;

import java.util.Scanner;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JTextArea;

import org.apache.commons.lang3.StringUtils;

/**
 *
 * Simple input pane for text.  For use with
 * {@link AbstractInputDialog AbstractInputDialog}.
 *
 */
public class TextInput extends AbstractInput {
    private JTextArea text;
    private final String arg;

    public static final int DEFAULT_SIZE = 6;
    private static final long serialVersionUID = 1L;

    /**
     * Create a new text input pane.
     * @param name  The (UI) name shown by the text input pane.
     * @param arg   The default text.
     */
    public TextInput(String name, String arg) {
    	super(name);
    	this.arg = arg;
    	createUI();
    }
    
    private void createUI() {
    	if(isHeadless()) {
    		createCLI();
    	}
    	else {
    		createGUI();
    	}
    }
    
    private void createCLI() {
    	String question = StringUtilities.makeHumanReadableDescriptionFromCamelCase(getName());
    	question += " (default: " + this.arg + ")?";
    	ask(question);
    }
    
    private void createGUI() {
    	text = new JTextArea(10, 25);

    	// A blank or null default leaves the area empty, so the GUI then returns "" rather than
    	// the default.
    	if (StringUtils.isNotBlank(this.arg)) {
    		text.setText(arg);
    	}

    	setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
    	add(new JLabel(StringUtilities.makeHumanReadableDescriptionFromCamelCase(getName()) + ": "));
    	add(text);
    }

    @Override
	public Object getResult() {
		if (isHeadless()) {
			Scanner sc = CONSOLE;
			String line = sc.nextLine();
			
			// A blank answer returns the default as given, even null. Other answers are trimmed,
			// unlike GUI text, which is returned as typed.
			if (!StringUtils.isBlank(line)) return line.trim();
			return this.arg;
		}
    	return text.getText();
    }
}
