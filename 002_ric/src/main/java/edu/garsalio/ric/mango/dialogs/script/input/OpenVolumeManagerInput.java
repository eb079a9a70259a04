/*
 * Lets a script pick one of the volume managers other than the one that launched it, as listed by
 * the context during construction. In headless mode createCLI poses the choices through ask by
 * joining the managers' toString forms, and getResult keeps reading CONSOLE lines until one
 * matches. Otherwise createGUI shows a combo box of the same managers, and getResult returns its
 * selection.
 */
package edu.garsalio.ric.mango.dialogs.script.input;

import edu.garsalio.ric.mango.MangoContext;
import edu.garsalio.ric.mango.components.MangoComboBox;
import edu.garsalio.ric.mango.viewerslice.VolumeManager;
import edu.garsalio.ric.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import javax.swing.BoxLayout;
import javax.swing.JLabel;

import org.apache.commons.lang3.StringUtils;

public class OpenVolumeManagerInput extends AbstractInput {
    private static final long serialVersionUID = 1L;
    private MangoComboBox<VolumeManager> selectBox;
    /**
     * Set once in the constructor; the combo box, the question text and the console matching all
     * work from this list.
     */
    private final List<VolumeManager> allOtherManagers;

    public OpenVolumeManagerInput(String name, MangoContext context, VolumeManager originatingManager) {
        super(name);
        allOtherManagers = context.getOtherVolumeManagers(originatingManager);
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
        question = question + " [options: " + StringUtils.join(allOtherManagers, ", ") + "]?";
        ask(question);
    }

    private void createGUI() {
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        add(new JLabel(StringUtilities.makeHumanReadableDescriptionFromCamelCase(getName()) + ": "));
        selectBox = new MangoComboBox<VolumeManager>(
                allOtherManagers.toArray(new VolumeManager[allOtherManagers.size()]));
        add(selectBox);
    }

    @Override
    public Object getResult() {
        if (isHeadless()) {
            // With no candidates, the console is never read and null is returned.
            if (allOtherManagers.isEmpty())
                return null;
            List<String> allOtherVolumeStrings = new ArrayList<>();// used to
                                                                   // verify
                                                                   // string
                                                                   // representation
                                                                   // of the
                                                                   // option
            for (VolumeManager manager : allOtherManagers) {
                allOtherVolumeStrings.add(manager.toString());
            }
            Scanner sc = CONSOLE;
            // keep asking until you get a valid string representation of the
            // LoadedImage option
            String line = sc.nextLine();
            // Matching is exact after trimming, so letter case must agree. Each miss re-asks the
            // full question before reading the next line, and the loop only exits on a match.
            while (!allOtherVolumeStrings.contains(line.trim())) {
                createCLI();
                line = sc.nextLine();
            }
            // find the appropriate match to the string representation
            String str = line.trim();
            // If two managers share a toString form, the first one in list order is returned.
            for (VolumeManager manager : allOtherManagers) {
                if (str.equals(manager.toString()))
                    return manager;
            }
            // generic return
            return allOtherManagers.get(0);
        } else
            return selectBox.getSelectedItem();
    }

}
