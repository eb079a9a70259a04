package edu.garsalio.ric.mango.dialogs.stats;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import org.apache.commons.lang3.StringUtils;

public class StatisticsTable extends JTable{
    private final TableModel model;
    private final DefaultTableCellRenderer renderer;

    private static final long serialVersionUID = 1L;

    /**
     * Creates a Statistics table with extra functionality, such as deletion and
     * forwarding Copy commands.
     *
     * @param model The model for displaying the statistics data.
     * @param renderer Renderer used to produce the copied cell text.
     */
    public StatisticsTable(TableModel model, DefaultTableCellRenderer renderer) {
        super(model);
        this.model = model;
        this.renderer = renderer;

        Action copyAction = new AbstractAction() {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e) {
                StatisticsTable.this.copy();
            }
        };
        
        Action deleteAction = new AbstractAction() {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e) {
                StatisticsTable.this.delete(false);
            }
        };
        
        // The menu shortcut mask gives Cmd+C on macOS and Ctrl+C elsewhere. These bindings act
        // only while the table has focus.
        registerKeyboardAction(copyAction, KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), JComponent.WHEN_FOCUSED);
        // Backspace and Delete both call delete(false), which removes only the selected rows.
        registerKeyboardAction(deleteAction, KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), JComponent.WHEN_FOCUSED);
        registerKeyboardAction(deleteAction, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), JComponent.WHEN_FOCUSED);
    }

    @Override
    public boolean isCellEditable(int row, int col) {
        // Only the last column is editable.
        return (col == getColumnCount() - 1);
    }

    /**
     * Deletes this StatisticsTable's selected rows, or all rows if specified.
     *
     * @param deleteAll Whether to delete all rows instead of only the selected ones.
     */
    protected void delete(boolean deleteAll){
        DefaultTableModel model = ((DefaultTableModel) this.getModel());
        int numRows = model.getRowCount();
        if(deleteAll){
            // Removes from the last row down, so the indices still to visit are not shifted by
            // earlier removals.
            for (int ctr = numRows - 1; ctr >= 0; ctr--){
                model.removeRow(ctr);
            }
        } else{
            for (int ctr = numRows - 1; ctr >= 0; ctr--){
                if (isRowSelected(ctr)){
                    model.removeRow(ctr);
                }
            }
        }
        // Cleared so that no selection refers to rows that were removed.
        clearSelection();
    }

    /**
     * Copies table data as tab-delimited text to the clipboard. The data is
     * collected with a renderer so that the representation matches what the
     * user sees in the table.
     */
    public void copy() {
        int numRows = model.getRowCount();
        int numCols = model.getColumnCount();
        // With no selection, every row is copied.
        boolean hasSelection = (this.getSelectedRowCount()>0);

        StringBuffer copyBuffer = new StringBuffer();

        for (int ctrR = 0; ctrR < numRows; ctrR++) {
            if(!hasSelection || isRowSelected(ctrR)){
                for (int ctrC = 0; ctrC < numCols; ctrC++) {
                    // Rendering the cell sets the renderer's text to what the table shows, and
                    // getText reads it back. Each cell is followed by a tab, the last one
                    // included. Two rows of cells a, b give "a\tb\t\na\tb\t\n".
                    renderer.getTableCellRendererComponent(this, getValueAt(ctrR, ctrC), false, false, ctrR, ctrC);
                    copyBuffer.append(renderer.getText());
                    copyBuffer.append('\t');
                }
                copyBuffer.append('\n');
            }
        }

        String copyString = copyBuffer.toString();
        // An empty table yields an empty string and leaves the clipboard unchanged.
        if (StringUtils.isNotBlank(copyString)) {
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
                    new StringSelection(copyString), null);
        }
    }
}
