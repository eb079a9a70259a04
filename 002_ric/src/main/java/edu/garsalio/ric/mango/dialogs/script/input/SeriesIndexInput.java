/*
 * Asks for a series point as a zero-based index, from a console prompt or a spinner that counts
 * from one. In GUI mode an arg of -1 defaults to the base volume's current series point.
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

public class SeriesIndexInput extends AbstractInput {
    private JSpinner spinner;
    private final int arg;
    private final VolumeManager manager;

    private static final long serialVersionUID = 1L;

    public SeriesIndexInput(String name, int arg, VolumeManager manager) {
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
        // The prompt shows arg as given, including -1.
        question += " (default: "+arg+")?";

        ask(question);
    }

    private void createGUI() {
        int seriesLength = manager.getBaseVolume().getSeriesLength();

        int value = arg;
        if(value == -1) {
            value = manager.getBaseVolume().getCurrentSeriesPoint();
        }

        // The spinner counts from one, so value 0 shows as 1 over the range 1 to seriesLength;
        // SpinnerNumberModel throws IllegalArgumentException if value+1 falls outside it.
        SpinnerModel model = new SpinnerNumberModel(value+1, 1, seriesLength, 1);
        spinner = new JSpinner(model);

        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

        add(new JLabel(StringUtilities.makeHumanReadableDescriptionFromCamelCase(getName())+": "));
        add(spinner);
    }

    public Object getResult() {
        if (isHeadless()) {
            Scanner sc = CONSOLE;

            String line = sc.nextLine();

            if (!StringUtils.isBlank(line)) {
                String str = line.trim();

                try {
                    // The console path returns the parsed number unchanged, with no range check
                    // and no offset.
                    return Integer.parseInt(str);
                } catch (Exception ex) {
                    // Unparsable input is logged and falls through to return arg.
                    AppLogger.warn(ex);
                }
            }

            return arg;
        } else {
            // Subtracting one turns the spinner's count back into an index, e.g. 3 becomes 2.
            return ((Integer)spinner.getModel().getValue())-1;
        }
    }
}
