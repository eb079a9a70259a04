/*
 * Draws each column header in bold on a light grey background with a white line border, using the
 * default label renderer for the text.
 */
package edu.garsalio.ric.mango.dialogs.stats;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class ResultsTableHeaderRenderer extends DefaultTableCellRenderer {
    private static final long serialVersionUID = 1L;

	public Component getTableCellRendererComponent(JTable table, Object val, boolean isSelected, boolean hasFocus, int row, int col) {
        Object value = val;
        Component cell = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
        // The border is set on the renderer itself, which is also the component returned, so every
        // header cell drawn by it shares this border.
        this.setBorder(BorderFactory.createLineBorder(Color.WHITE));
        cell.setFont(cell.getFont().deriveFont(Font.BOLD));
        cell.setBackground(Color.LIGHT_GRAY);
        return cell;
    }
}
