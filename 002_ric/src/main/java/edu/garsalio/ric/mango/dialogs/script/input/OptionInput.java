/*
 * Offers a fixed choice, either among a map's keys (returning the mapped value) or among a list's
 * items (returning the chosen item). Each constructor sets one of map and list and leaves the
 * other null. Headless mode poses the question with its default and options through ask, then
 * getResult reads CONSOLE and re-asks on unknown answers. Otherwise createGUI fills a combo box,
 * and getResult translates its selection.
 */
package edu.garsalio.ric.mango.dialogs.script.input;

import edu.garsalio.ric.mango.components.MangoComboBox;
import edu.garsalio.ric.utilities.StringUtilities;

import java.util.List;
import java.util.Map;
import java.util.Scanner;

import javax.swing.BoxLayout;
import javax.swing.JLabel;

import org.apache.commons.lang3.StringUtils;

public class OptionInput extends AbstractInput {
    private static final long serialVersionUID = 1L;
    private MangoComboBox<Object> selectBox;
    /**
     * The default choice, given as a map key or a list item. It preselects the combo box and
     * serves as the console answer when the line is blank.
     */
    private final Object arg;
    private final Map<?, ?> map;
    private final List<?> list;

    public OptionInput(String name, Map<?, ?> map, Object arg) {
        super(name);
        this.map = map;
        this.list = null;
        this.arg = arg;
        createUI();
    }

    public OptionInput(String name, List<?> list, Object arg) {
        super(name);
        this.map = null;
        this.list = list;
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

        if (map != null)
            question = question + " (default: " + arg + ")" + " [options: " + StringUtils.join(map.keySet(), ", ")
                    + "]?";
        else
            question = question + " (default: " + arg + ")" + " [options: " + StringUtils.join(list, ", ") + "]?";

        ask(question);
    }

    private void createGUI() {
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        add(new JLabel(StringUtilities.makeHumanReadableDescriptionFromCamelCase(getName()) + ": "));

        if (map != null) {
            Object[] keys = map.keySet().toArray(new Object[map.size()]);
            selectBox = new MangoComboBox<Object>(keys);

            if (arg != null)
                selectBox.setSelectedItem(arg);

            add(selectBox);
        } else if (list != null) {
            Object[] keys = list.toArray(new Object[list.size()]);
            selectBox = new MangoComboBox<Object>(keys);

            if (arg != null)
                selectBox.setSelectedItem(arg);

            add(selectBox);
        }
    }

    @Override
    public Object getResult() {
        if (isHeadless()) {
            Scanner sc = CONSOLE;
            String line = sc.nextLine();
            // Trims before comparing, so " High " matches the key "High". A blank line at any
            // attempt ends the loop so that the default applies.
            if (map != null)// then we have a Map
                while (!map.keySet().contains(line.trim())) {
                    if (StringUtils.isBlank(line))
                        break; // break out and use the default
                    createCLI();
                    line = sc.nextLine();
                }
            else if (list != null)// then we have a List
                while (!list.contains(line.trim())) {
                    if (StringUtils.isBlank(line))
                        break; // break out and use the default
                    createCLI();
                    line = sc.nextLine();
                }
            // Example with map {Low=1, High=2} and arg "Low": a blank line returns map.get("Low"),
            // which is 1, while "High" returns 2.
            if (StringUtils.isBlank(line)) {
                if (map != null)
                    return map.get(arg);
                else
                    return arg;
            } else {
                // For a list, the trimmed text itself is returned rather than the list element, so
                // the caller receives a String.
                if (map != null)
                    return map.get(line.trim());
                else
                    return line.trim();
            }

        } else {
            // The GUI path also turns the selected key into its mapped value, matching what the
            // console path returns.
            if (map != null)
                return map.get(selectBox.getSelectedItem());
            else
                return selectBox.getSelectedItem();
        }
    }
}
