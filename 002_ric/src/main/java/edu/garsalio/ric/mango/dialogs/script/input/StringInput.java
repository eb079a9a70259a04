/*
 * Asks for a free-text value with arg as the default, using a console prompt or a labelled text
 * field. The console path trims the answer and falls back to arg on a blank line. The GUI path
 * returns the field's text as it stands.
 */
package edu.garsalio.ric.mango.dialogs.script.input;

import edu.garsalio.ric.mango.components.MangoTextField;
import edu.garsalio.ric.utilities.StringUtilities;

import java.util.Scanner;

import javax.swing.BoxLayout;
import javax.swing.JLabel;

import org.apache.commons.lang3.StringUtils;

public class StringInput extends AbstractInput {
    private MangoTextField text;
    private final String arg;

    /**
     * Passed to MangoTextField along with the initial text arg.
     */
    public static final int DEFAULT_SIZE = 6;

    private static final long serialVersionUID = 1L;

    public StringInput(String name, String arg) {
        super(name);

        this.arg = arg;


        createUI();
    }

    private void createUI() {
        if (isHeadless()) {
            createCLI();
        } else {
            createGUI();
        }
    }

    private void createCLI() {
        String question = StringUtilities.makeHumanReadableDescriptionFromCamelCase(getName());
        question += " (default: "+arg+")?";

        ask(question);
    }

    private void createGUI() {
        this.text = new MangoTextField(arg, DEFAULT_SIZE);

        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

        add(new JLabel(StringUtilities.makeHumanReadableDescriptionFromCamelCase(getName())+": "));
        add(text);
    }

    public Object getResult() {
        if (isHeadless()) {
            Scanner sc = CONSOLE;

            String line = sc.nextLine();

            if (!StringUtils.isBlank(line)) {
                // Only the console answer is trimmed and replaced by arg when blank; text from the
                // field is returned as typed.
                return line.trim();
            } else {
                return arg;
            }
        } else {
            return text.getText();
        }
    }
}
