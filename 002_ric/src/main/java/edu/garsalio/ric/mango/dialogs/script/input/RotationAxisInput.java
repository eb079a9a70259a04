/*
 * Asks for a rotation axis and yields its index 0, 1 or 2 into the "About X/Y/Z" list, either from
 * a console prompt or from a combo box. An arg of -1 means the manager's current slice direction
 * is the default. The console path re-prompts until it gets an exact option name or a blank line.
 */
package edu.garsalio.ric.mango.dialogs.script.input;

import edu.garsalio.ric.mango.components.MangoComboBox;
import edu.garsalio.ric.mango.viewerslice.VolumeManager;
import edu.garsalio.ric.utilities.CollectionUtilities;
import edu.garsalio.ric.utilities.StringUtilities;

import java.util.List;
import java.util.Scanner;

import javax.swing.BoxLayout;
import javax.swing.JLabel;

import org.apache.commons.lang3.StringUtils;

public class RotationAxisInput extends AbstractInput {
    private MangoComboBox<String> selectBox;
    private final VolumeManager manager;
    private final int arg;

    private static final List<String> OPTIONS = CollectionUtilities.immutable(new String[] {
        "About X", "About Y", "About Z"});

    private static final long serialVersionUID = 1L;

    public RotationAxisInput(String name, int arg, VolumeManager manager) {
        super(name);

        this.arg = arg;
        this.manager = manager;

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
        // The -1 default is resolved through getSliceDirection, and that value is used directly as
        // an OPTIONS index, so it must be 0 to 2.
        question += " (default: "+OPTIONS.get(arg == -1 ? manager.getSliceDirection() : arg)+") ["
                  + "options: "+StringUtils.join(OPTIONS, ", ")+"]?";

        ask(question);
    }

    private void createGUI() {
        selectBox = new MangoComboBox<>(OPTIONS.toArray(new String[OPTIONS.size()]));
        if(arg == -1) {
            selectBox.setSelectedIndex(manager.getSliceDirection());
        } else {
            selectBox.setSelectedIndex(arg);
        }

        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

        add(new JLabel(StringUtilities.makeHumanReadableDescriptionFromCamelCase(getName())+": "));
        add(selectBox);
    }

    public Object getResult() {
        if (isHeadless()) {
            Scanner sc = CONSOLE;

            String line = sc.nextLine();

            // List.contains compares with equals, so matching is case-sensitive; "about x" is
            // rejected and the question is asked again.
            while(!OPTIONS.contains(line.trim()) && !StringUtils.isBlank(line)) {
                createCLI();

                line = sc.nextLine();
            }

            if(StringUtils.isBlank(line)) {
                // A blank answer resolves -1 the same way as the prompt, so the value returned
                // matches the default that was shown.
                return arg == -1 ? manager.getSliceDirection() : arg;
            } else {
                return OPTIONS.indexOf(line.trim());
            }
        } else {
            return selectBox.getSelectedIndex();
        }
    }
}
