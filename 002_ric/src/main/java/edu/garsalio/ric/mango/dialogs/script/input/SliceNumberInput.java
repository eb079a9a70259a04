/*
 * Asks for a zero-based slice number, from a console prompt or a spinner. In GUI mode an arg of -1
 * defaults to the manager's current slice number. The label is either fixed or built from the
 * input's name, depending on useDefaultName.
 */
package edu.garsalio.ric.mango.dialogs.script.input;

import edu.garsalio.ric.mango.viewerslice.VolumeManager;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.StringUtilities;

import java.util.Scanner;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;

import org.apache.commons.lang3.StringUtils;

public class SliceNumberInput extends AbstractInput {
    private JSpinner spinner;
    private final int arg;
    private final VolumeManager manager;
    /**
     * When true, the GUI label reads "Slice Number" rather than the readable form of the input's
     * name.
     */
    private final boolean useDefaultName;

    private static final long serialVersionUID = 1L;

    public SliceNumberInput(String name, int arg, VolumeManager manager) {
        this(name, arg, manager, true);
    }

    public SliceNumberInput(String name, int arg, VolumeManager manager, boolean useDefaultName) {
        super(name);

        this.arg = arg;
        this.manager = manager;
        this.useDefaultName = useDefaultName;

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
        // The prompt shows arg as given, including -1.
        question += " (default: "+arg+")?";

        ask(question);
    }

    private void createGUI() {
        int xDim = manager.getBaseVolume().getXDim();
        int yDim = manager.getBaseVolume().getYDim();
        int zDim = manager.getBaseVolume().getZDim();

        int value = arg;
        if(value == -1) {
            // Only the GUI resolves -1; the console path returns it unchanged on blank or bad
            // input.
            value = manager.getSliceNumber();
        }

        // The upper bound is one less than the largest of the three dimensions, whatever the slice direction. A
        // value outside 0 to that maximum makes SpinnerNumberModel throw IllegalArgumentException.
        SpinnerModel model = new SpinnerNumberModel(value, 0, Math.max(Math.max(xDim, yDim), zDim) - 1, 1);
        spinner = new JSpinner(model);

        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

        if(useDefaultName) {
            add(new JLabel("Slice Number: "));
        } else {
            add(new JLabel(StringUtilities.makeHumanReadableDescriptionFromCamelCase(getName())+": "));
        }

        add(spinner);
    }

    public Object getResult() {
        if (isHeadless()) {
            Scanner sc = CONSOLE;

            String line = sc.nextLine();

            if (!StringUtils.isBlank(line)) {
                String str = line.trim();

                try {
                    // The typed number is returned without checking it against the volume's
                    // dimensions.
                    return Integer.parseInt(str);
                } catch (Exception ex) {
                    // Unparsable input is logged and falls through to return arg.
                    AppLogger.warn(ex);
                }
            }

            return arg;
        } else {
            // The model was built from ints, so this returns an Integer that is already zero-based
            // and needs no offset.
            return spinner.getModel().getValue();
        }
    }
}
