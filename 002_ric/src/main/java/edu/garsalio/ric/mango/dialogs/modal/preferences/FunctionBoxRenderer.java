/*
 * Draws each entry of a Swing list as a reused label, bold blue when the allActions entry at the
 * same position is anything other than "(Not Assigned)" and plain black otherwise.
 */
package edu.garsalio.ric.mango.dialogs.modal.preferences;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/** Renders the function box, highlighting those items already assigned. */

public class FunctionBoxRenderer extends JLabel implements ListCellRenderer<String> {
    private final String[] allActions;
    private static final long serialVersionUID = 1L;

    public FunctionBoxRenderer(String[] allActions) {
        this.allActions = allActions;
        setOpaque(true);
    }

    @Override
    public Component getListCellRendererComponent(JList<? extends String> list, String value, int index, boolean isSelected, boolean cellHasFocus) {
        // An index of -1 is the cell a combo box shows when closed, which stays plain; any other
        // index reads allActions by position, so allActions must be at least as long as the list.
        if((index != -1) && (!allActions[index].equals("(Not Assigned)"))) {
            setText(value);
            setFont(getFont().deriveFont(Font.BOLD));
            setForeground(Color.BLUE);
            // Both branches give the same background, white when selected and light gray
            // otherwise, so only the font and text colour mark an assignment.
            setBackground(isSelected ? Color.WHITE : Color.LIGHT_GRAY);
        }
        else {
            setText(value);

            setFont(getFont().deriveFont(Font.PLAIN));
            setForeground(Color.BLACK);
            setBackground(isSelected ? Color.WHITE : Color.LIGHT_GRAY);
        }

        return this;
    }
}
