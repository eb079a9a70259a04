/*
 * Asks for an axis orientation code made of a three-letter axis order followed by a
 * three-character sign pattern. Headless mode asks the question with its default through ask, and
 * getResult reads the answer from CONSOLE. Otherwise two combo boxes offer the orders and sign
 * patterns side by side, and getResult joins their current selections into one six-character
 * string.
 */
package edu.garsalio.ric.mango.dialogs.script.input;

import edu.garsalio.ric.mango.components.MangoComboBox;
import edu.garsalio.ric.utilities.StringUtilities;

import java.util.Scanner;

import javax.swing.BoxLayout;
import javax.swing.JLabel;

import org.apache.commons.lang3.StringUtils;

public class OrientationInput extends AbstractInput {
    private static final long serialVersionUID = 1L;
    private MangoComboBox<String> selectBoxOrder;
    private MangoComboBox<String> selectBoxSense;
    private final Object arg;
    /**
     * Holds every permutation of X, Y and Z; combined with the 8 patterns in SENSE, this gives 48
     * possible codes.
     */
    private static final String[] ORIENTATION = { "XYZ", "XZY", "YXZ", "YZX", "ZXY", "ZYX" };
    private static final String[] SENSE = { "+++", "++-", "+-+", "-++", "+--", "-+-", "--+", "---" };

    public OrientationInput(String name, Object arg) {
        super(name);
        this.arg = arg;
        createUI();
    }

    private void createUI() {
        if (isHeadless())
            createCLI();
        else
            createGUI();
    }

    private void createCLI() {
        String question = StringUtilities.makeHumanReadableDescriptionFromCamelCase(getName());
        question = question + " (default: " + arg + ")?";
        ask(question);
    }

    private void createGUI() {
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        add(new JLabel(StringUtilities.makeHumanReadableDescriptionFromCamelCase(getName()) + ": "));
        selectBoxOrder = new MangoComboBox<String>(ORIENTATION);
        selectBoxSense = new MangoComboBox<String>(SENSE);

        // Splits a default such as "ZXY--+" into "ZXY" for the order box and "--+" for the sense
        // box. A String shorter than three characters makes substring throw
        // StringIndexOutOfBoundsException.
        if (arg != null && arg instanceof String) {
            selectBoxOrder.setSelectedItem(((String) arg).substring(0, 3));
            selectBoxSense.setSelectedItem(((String) arg).substring(3));
        }

        add(selectBoxOrder);
        add(selectBoxSense);
    }

    @Override
    public Object getResult() {
        if (isHeadless()) {
            Scanner sc = CONSOLE;
            String line = sc.nextLine();
            // the input is not validated against the available options
            // The console answer is passed through trimmed and unchecked. A blank answer returns
            // arg as given.
            if (!StringUtils.isBlank(line))
                return line.trim();
            else
                return arg;
        } else
            return selectBoxOrder.getSelectedItem().toString() + selectBoxSense.getSelectedItem().toString();
    }
}
