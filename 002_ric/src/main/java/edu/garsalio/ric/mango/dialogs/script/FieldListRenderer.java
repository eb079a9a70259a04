/*
 * Draws each ScriptField in a list as a padded label showing the field name, with its type
 * appended when showTypes is set.
 */
package edu.garsalio.ric.mango.dialogs.script;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class FieldListRenderer extends JLabel implements ListCellRenderer<ScriptField> {
    private static final long serialVersionUID = 1L;
    private final boolean            showTypes;

    public FieldListRenderer(boolean showTypes) {
        this.showTypes = showTypes;

        createUI();
    }

    private void createUI() {
        // Leaves 4 pixels of padding on the left only.
        setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
        // A JLabel is not opaque by default, so without this the selection background would not be
        // painted.
        setOpaque(true);
    }

    @Override
    public Component getListCellRendererComponent(JList<? extends ScriptField> list, ScriptField value, int index, boolean isSelected, boolean cellHasFocus) {

        ScriptField field = value;
        Class<?> type = field.getType();

        // The type suffix is added only when showTypes is set and the field has a type, for
        // example "name (type)"; otherwise only the name is shown.
        if(showTypes && type != null) {
            setText(field.getName() + " (" + ScriptManager.makeNiceType(type) + ")");
        }
        else {
            setText(field.getName());
        }
        // The colours come from the list itself, so selected cells follow the list's own selection
        // colours.
        setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
        setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());

        return this;
    }
}
