/*
 * Renders table cells that hold a JButton as that button itself, and renders every other value
 * with the default label look plus a light grey line border.
 */
package edu.garsalio.ric.mango.dialogs.dicomchooser;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class CustomCellRenderer extends DefaultTableCellRenderer
{
    private static final long serialVersionUID = 1L;

    @Override
    public Component getTableCellRendererComponent(JTable aTable, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
        // The default component is built first, even for buttons, so that the border set below
        // applies to it.
        Component cell = super.getTableCellRendererComponent(aTable, value, isSelected, hasFocus, row, column);

        //Buttons are rendered as themselves
        if(value instanceof JButton)
        {
            return (JButton)value;
        }
        else
        {
            //So the squares don't touch
            setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
        }

        return cell;
    }

}
