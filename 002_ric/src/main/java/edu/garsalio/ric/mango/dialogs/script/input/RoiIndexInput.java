/*
 * Asks for an ROI index. In GUI mode it is shown as a color button tied to a slice viewer; in
 * headless mode it is read from CONSOLE as a typed integer. Each constructor fixes the label style
 * and the usedOnly flag passed to the button, then createUI picks the mode. getResult returns the
 * button's color or the parsed number, falling back to arg.
 */
package edu.garsalio.ric.mango.dialogs.script.input;

import edu.garsalio.ric.mango.components.MangoColorButton;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.mango.viewerslice.VolumeManager;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.StringUtilities;

import java.util.Scanner;

import javax.swing.BoxLayout;
import javax.swing.JLabel;

import org.apache.commons.lang3.StringUtils;

public class RoiIndexInput extends AbstractInput {
    private final VolumeManager manager;
    private MangoColorButton button;
    private final int arg;
    private final boolean useDefaultName, usedOnly;
    private static final long serialVersionUID = 1l;

    /**
     * Labels the input from its name and passes usedOnly as true to the button.
     */
    public RoiIndexInput(String name, int arg, VolumeManager manager) {
        super(name);
        this.arg = arg;
        this.manager = manager;
        this.useDefaultName = false;
        this.usedOnly = true;
        createUI();
    }

    /**
     * Delegates with useDefaultName set to true, so the label becomes a fixed ROI caption chosen
     * by usedOnly.
     */
    public RoiIndexInput(String name, int arg, VolumeManager manager, boolean usedOnly) {
        this(name, arg, manager, true, usedOnly);
    }

    public RoiIndexInput(String name, int arg, VolumeManager manager, boolean useDefaultName, boolean usedOnly) {
        super(name);
        this.arg = arg;
        this.manager = manager;
        this.useDefaultName = useDefaultName;
        this.usedOnly = usedOnly;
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
        // GUI mode requires manager to be a SliceViewer; any other type throws ClassCastException
        // here.
        SliceViewer viewer = (SliceViewer) manager;

        button = new MangoColorButton(viewer, null, usedOnly);
        // A value of -1 leaves the button with whatever color it starts with.
        if (arg != -1)
            button.setColor(arg);

        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

        if (useDefaultName) {
            if (usedOnly)
                add(new JLabel("ROI Color: "));
            else
                add(new JLabel("ROI Output Color: "));
        } else
            add(new JLabel(StringUtilities.makeHumanReadableDescriptionFromCamelCase(getName()) + ": "));

        add(button);
    }

    @Override
    public Object getResult() {
        if (isHeadless()) {
            Scanner sc = CONSOLE;
            String line = sc.nextLine();
            if (!StringUtils.isBlank(line)) {
                String str = line.trim();// remove any whitespace before and
                                         // after
                                         // number
                try {
                    // Input such as " 7 " trims to "7" and returns 7. Text such as "red" fails to
                    // parse, so the exception is logged as a warning and arg is returned.
                    return Integer.parseInt(str);
                } catch (Exception ex) {
                    AppLogger.warn(ex);
                }
            }
            return arg;
        } else
            return button.getColor();

    }

}
