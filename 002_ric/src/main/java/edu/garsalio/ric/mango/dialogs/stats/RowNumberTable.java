package edu.garsalio.ric.mango.dialogs.stats;

import java.awt.Dimension;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

/**
 * One-column table of row numbers (1, 2, 3, ...) shown as the row header of a results table. It
 * always has as many rows as the main table and shares its row selection. Its model is a
 * DefaultTableModel, so the owner calls fireTableDataChanged on it whenever the main table gains or
 * loses rows.
 */
public class RowNumberTable extends JTable {
    private static final long serialVersionUID = 1L;

    private static final int WIDTH = 40;

    public RowNumberTable(JTable mainTable) {
        super(new RowNumberModel(mainTable));

        setFocusable(false);
        setAutoCreateColumnsFromModel(false);
        // Selecting a row number selects the row in the main table, and the other way round.
        setSelectionModel(mainTable.getSelectionModel());
        setRowHeight(mainTable.getRowHeight());

        DefaultTableCellRenderer renderer = new ResultsTableHeaderRenderer();
        renderer.setHorizontalAlignment(SwingConstants.CENTER);
        getColumnModel().getColumn(0).setCellRenderer(renderer);
        getColumnModel().getColumn(0).setPreferredWidth(WIDTH);
        getTableHeader().setReorderingAllowed(false);
        getTableHeader().setResizingAllowed(false);
        setPreferredScrollableViewportSize(new Dimension(WIDTH, 0));
    }

    /**
     * The row count is read from the main table on each call, so nothing is stored here.
     */
    private static class RowNumberModel extends DefaultTableModel {
        private static final long serialVersionUID = 1L;
        private final JTable mainTable;

        RowNumberModel(JTable mainTable) {
            super();
            this.mainTable = mainTable;
        }

        @Override
        public int getColumnCount() {
            return 1;
        }

        @Override
        public String getColumnName(int column) {
            return "";
        }

        @Override
        public int getRowCount() {
            // DefaultTableModel's constructor asks for the row count before mainTable is set.
            return mainTable == null ? 0 : mainTable.getRowCount();
        }

        @Override
        public Object getValueAt(int row, int column) {
            return Integer.valueOf(row + 1);
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    }
}
