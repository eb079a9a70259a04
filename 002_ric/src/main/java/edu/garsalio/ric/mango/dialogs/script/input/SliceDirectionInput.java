/*
 * Asks for a slice direction and yields its index: Axial, Coronal and Sagittal, plus Temporal when
 * useTime is set. Input comes from a console prompt or a combo box. The shorter constructors fix
 * useDefaultName to true, and the first also turns useTime off.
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

public class SliceDirectionInput extends AbstractInput {
    private MangoComboBox<String> selectBox;
    private final VolumeManager manager;
    private final boolean useDefaultName;
    private final boolean useTime;
    private final int arg;

    private static final List<String> OPTIONS = CollectionUtilities.immutable(new String[] {
        "Axial", "Coronal", "Sagittal"});
    /**
     * The time list repeats the three spatial options in the same order, so an index names the
     * same direction in either list.
     */
    private static final List<String> OPTIONS_TIME = CollectionUtilities.immutable(new String[] {
        "Axial", "Coronal", "Sagittal", "Temporal"});

    private static final long serialVersionUID = 1L;

    public SliceDirectionInput(String name, int arg, VolumeManager manager) {
        this(name, arg, manager, true, false);
    }

    public SliceDirectionInput(String name, int arg, VolumeManager manager, boolean useTime) {
        this(name, arg, manager, true, useTime);
    }

    public SliceDirectionInput(String name, int arg, VolumeManager manager, boolean useDefaultName, boolean useTime) {
        super(name);

        this.arg = arg;
        this.manager = manager;
        this.useDefaultName = useDefaultName;
        this.useTime = useTime;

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
        if(useTime) {
            // The default is shown as a raw number such as -1 or 2, not as an option name.
            question += " (default: "+arg+") ["
                   + "options: "+StringUtils.join(OPTIONS_TIME, ", ")+"]?";
        } else {
            question += " (default: "+arg+") ["
                   + "options: "+StringUtils.join(OPTIONS, ", ")+"]?";
        }

        ask(question);
    }

    private void createGUI() {
        if(useTime) {
            selectBox = new MangoComboBox<>(OPTIONS_TIME.toArray(new String[OPTIONS_TIME.size()]));
        } else {
            selectBox = new MangoComboBox<>(OPTIONS.toArray(new String[OPTIONS.size()]));
        }
        // -1 selects the manager's current slice direction.
        if(arg == -1) {
            selectBox.setSelectedIndex(manager.getSliceDirection());
        } else {
            selectBox.setSelectedIndex(arg);
        }

        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

        // With useDefaultName the label is fixed, and the input's own name is not shown.
        if(useDefaultName) {
            add(new JLabel("Slice Direction: "));
        } else {
            add(new JLabel(StringUtilities.makeHumanReadableDescriptionFromCamelCase(getName())+": "));
        }

        add(selectBox);
    }

    public Object getResult() {
        if (isHeadless()) {
            Scanner sc = CONSOLE;
            // The list chosen here decides which answers are accepted, so "Temporal" is rejected
            // unless useTime is set.
            List<String> options = useTime ? OPTIONS_TIME : OPTIONS;

            String line = sc.nextLine();

            // Matching is exact and case-sensitive, and any other non-blank line re-asks the
            // question.
            while((!options.contains(line.trim()) && !StringUtils.isBlank(line))) {
                createCLI();

                line = sc.nextLine();
            }

            if(StringUtils.isBlank(line)) {
                // In console mode a blank answer returns arg as given, so -1 is not resolved to
                // the current direction.
                return arg;
            } else {
                // Looking up in the time list is valid for both modes because the first three
                // entries share positions; "Sagittal" gives 2.
                return OPTIONS_TIME.indexOf(line.trim());
            }
        } else {
            return selectBox.getSelectedIndex();
        }
    }
}
