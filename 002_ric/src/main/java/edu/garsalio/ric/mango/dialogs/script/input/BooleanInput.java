/*
 * Asks for a boolean on the console when headless, or shows a checkbox or a pair of radio buttons
 * otherwise. A name with '/' gives the false label before the slash and the true label after it.
 * The question is printed when the object is built and the answer is read later by getResult, from
 * the scanner shared by all inputs.
 */
package edu.garsalio.ric.mango.dialogs.script.input;

import edu.garsalio.ric.mango.dialogs.script.ScriptUtils;
import edu.garsalio.ric.utilities.StringUtilities;

import java.util.Scanner;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JRadioButton;

import org.apache.commons.lang3.StringUtils;

public class BooleanInput extends AbstractInput {
    private JCheckBox checkbox;
    private JRadioButton falseButton;
    private JRadioButton trueButton;
    private final boolean arg;

    private static final long serialVersionUID = 1L;

    public BooleanInput(String name, boolean arg) {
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
	String name = getName();
	String question = "";
	// For a name such as "zoomOut/zoomIn", only the part after the slash, the true choice, is
	// asked about.
	if(name.indexOf('/') != -1) {
	    question = StringUtilities.makeHumanReadableDescriptionFromCamelCase(name.substring(name.indexOf('/') + 1));
	} else {
	    question = StringUtilities.makeHumanReadableDescriptionFromCamelCase(getName());
	}
	question += " (default: " + ScriptUtils.convertBoolean(arg) + ")?";
	ask(question);
    }

    private void createGUI() {
	String name = getName();
	setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

	if(name.indexOf('/') != -1) {
	    String nameFalse = name.substring(0, name.indexOf('/'));
	    String nameTrue = name.substring(name.indexOf('/') + 1);

	    falseButton = new JRadioButton(StringUtilities.makeHumanReadableDescriptionFromCamelCase(nameFalse));
	    trueButton = new JRadioButton(StringUtilities.makeHumanReadableDescriptionFromCamelCase(nameTrue));
	    ButtonGroup bg = new ButtonGroup();
	    bg.add(falseButton);
	    bg.add(trueButton);
	    // False is selected first; the ButtonGroup then deselects it when arg selects true below.
	    falseButton.setSelected(true);
	    add(falseButton);
	    add(trueButton);

	    if(arg) {
		trueButton.setSelected(true);
	    }
	} else {
	    checkbox = new JCheckBox(StringUtilities.makeHumanReadableDescriptionFromCamelCase(getName()));
	    add(checkbox);
	    checkbox.setSelected(arg);
	}
    }

    @Override
    public Object getResult() {
	if(isHeadless()) {
	    Scanner sc = CONSOLE;
	    String line = sc.nextLine();

	    if(!StringUtils.isBlank(line)) {
		// Boolean.parseBoolean gives true only for "true" in any case, so "yes" or "1" gives false
		// rather than the default.
		return Boolean.parseBoolean(line.trim());
	    } else {
		// A blank line keeps the default.
		return arg;
	    }
	} else {
	    // The checkbox exists only for a name without '/'; otherwise the radio pair answers.
	    if(checkbox != null) {
		return checkbox.isSelected();
	    } else {
		return trueButton.isSelected();
	    }
	}
    }
}
