/*
 * Asks for a double, on the console when headless or in a text field showing the default
 * otherwise. The question is printed at construction and the answer is read later by getResult
 * from the shared console scanner.
 */
package edu.garsalio.ric.mango.dialogs.script.input;

import edu.garsalio.ric.mango.components.MangoTextField;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.StringUtilities;

import java.util.Scanner;

import javax.swing.BoxLayout;
import javax.swing.JLabel;

import org.apache.commons.lang3.StringUtils;

public class FloatInput extends AbstractInput {
    private MangoTextField text;
    private final double arg;

    public static final int DEFAULT_SIZE = 6;
    private static final long serialVersionUID = 1L;

    public FloatInput(String name, double arg) {
	super(name);
	this.arg = arg;

	createUI();
    }

    private void createUI() {
	if(isHeadless()) {
	    createCLI();
	} else {
	    createGUI();
	}
    }

    private void createCLI() {
	String question = StringUtilities.makeHumanReadableDescriptionFromCamelCase(getName());
	question += " (default: " + arg + ")?";
	ask(question);
    }

    private void createGUI() {
	text = new MangoTextField(String.valueOf(arg), DEFAULT_SIZE);

	setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
	add(new JLabel(StringUtilities.makeHumanReadableDescriptionFromCamelCase(getName()) + ": "));
	add(text);
    }

    @Override
    public Object getResult() {
	if(isHeadless()) {
	    Scanner sc = CONSOLE;
	    String line = sc.nextLine();

	    if(!StringUtils.isBlank(line)) {
		String str = line.trim();

		try {
		    // When headless, text that does not parse is logged and the default arg is returned.
		    return Double.parseDouble(str);
		} catch(Exception ex) {
		    AppLogger.warn(ex);
		}
	    }

	    return arg;
	} else {
	    String str = text.getText();
	    // In the GUI, text that does not parse is logged and gives 0 rather than arg, so "abc"
	    // returns 0.0.
	    double value = 0;

	    try {
		value = Double.parseDouble(str);
	    } catch(NumberFormatException ex) {
		AppLogger.warn(ex);
	    }

	    return value;
	}
    }
}
