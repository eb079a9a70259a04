/*
 * Draws each entry of a Swing list as a reused label, bold blue when its text matches any
 * allActions entry other than "(Not Assigned)", and plain black otherwise.
 */
package edu.garsalio.ric.mango.dialogs.modal.preferences;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/** Renders the function box, highlighting those items already assigned. */

public class FunctionBoxRenderer2 extends JLabel implements ListCellRenderer<String> {
    private final String[] allActions;

    private static final long serialVersionUID = 1L;
    public FunctionBoxRenderer2(String[] allActions) {
        this.allActions = allActions;
        setOpaque(true);
    }

    @Override
    public Component getListCellRendererComponent(JList<? extends String> list, String value, int index, boolean isSelected, boolean cellHasFocus) {
        // The match is by value, not by position, so the closed combo box cell at index -1 can be
        // highlighted too.
        boolean found = false;

        // Null entries are skipped. With allActions {"Zoom", null, "(Not Assigned)"}, the value
        // "Zoom" is drawn bold and the value "(Not Assigned)" stays plain.
        for(int ctr=0; ctr<allActions.length; ctr++) {
            if((allActions[ctr] != null) &&
               (!allActions[ctr].equals("(Not Assigned)")) &&
               (allActions[ctr].equals(value))) {
                found = true;
            }
        }

        if(found) {
            setText(value);
            setFont(getFont().deriveFont(Font.BOLD));
            setForeground(Color.BLUE);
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
