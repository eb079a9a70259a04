/*
 * Shows one row per category in a single-select, read-only table, sorted by Row's ordering, with
 * columns for code, category name and value. updateList rebuilds the model from the data, putting
 * the same Row object in all three cells, and the custom renderer picks which field to show for
 * each column. Selecting a row reports the category's original index to the manager, which in
 * z-score mode also learns whether the value reaches 3.0.
 */
package edu.garsalio.ric.plugins.mangoplugin.diseaseanalysis;

import edu.garsalio.ric.mango.components.MangoNumberFormatter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.util.Collections;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;

public class AnalysisList extends JPanel {

	private AnalysisManager manager;
	private DefaultTableModel model;
	private JScrollPane scroller;
	private JTable table;
	/**
	 * Data type from the last updateList, read by the renderer to grey out z-scores below 3.
	 */
	private int dataType;
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Each cell's value is a whole Row; column 0 shows the code, column 1 the name and column 2
	 * the formatted value.
	 */
	class CustomTableCellRenderer extends DefaultTableCellRenderer {

		private static final long serialVersionUID = 1L;

		@Override
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			Row rowObj = (Row) value;
			if (column == 0) {
				value = rowObj.icd;
			} else if (column == 1) {
				value = rowObj.sub;
			} else if (column == 2) {
				value = FORMATTER.format(rowObj.value);
			}

			Component cell = super.getTableCellRendererComponent(table, 
					value, isSelected, hasFocus, row, column);

			if (cell != null) {
				// Code cells are coloured by their leading letter whatever the selection state, so
				// they keep that colour when selected.
				if (column == 0) {
					String icd = value.toString();
					if (icd.startsWith("F")) {
						cell.setBackground(DiseaseAnalysis.COLOR_F);
					} else if (icd.startsWith("G")) {
						cell.setBackground(DiseaseAnalysis.COLOR_G);
					} else {
						cell.setBackground(DiseaseAnalysis.COLORS[0]);
					}
				} else {
					if (isSelected) {
						cell.setBackground(SELECTED_COLOR);
					} else {
						// In z-score mode, unselected rows below 3.0, for example 2.9, get light
						// grey, while 3.0 and above stay white.
						if (dataType == AnalysisManager.TYPE_ZSCORE) {
							if (rowObj.value >= AnalysisGraph.ZSCORE_3) {
								cell.setBackground(Color.WHITE);
							} else {
								cell.setBackground(Color.LIGHT_GRAY);
							}
						} else {
							cell.setBackground(Color.WHITE);
						}
					}
				}
				cell.setForeground(Color.BLACK);
			}
			return cell;
		}
	}
	
	public static final Color SELECTED_COLOR = new Color(177, 222, 255);
	public static final MangoNumberFormatter FORMATTER = new MangoNumberFormatter(0);
	
	public static final String CATEGORY = "Category";
	public static final String ICD = "ICD Code";
	
	public AnalysisList(AnalysisManager manager) {
		this.manager = manager;
		model = new DefaultTableModel();

		table = new JTable(model) {
			private static final long serialVersionUID = 1L;

			// Passing toggle as !extend makes a plain click toggle the row, so clicking the
			// selected row clears the selection, which the listener reports as -1.
			public void changeSelection(
					int rowIndex,
					int columnIndex, 
					boolean toggle,
					boolean extend) {        
				super.changeSelection(
						rowIndex, 
						columnIndex, 
						!extend, 
						extend);
			}

			public boolean isCellEditable(int row, int col) {
				return false;
			}
		};
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.getTableHeader().setReorderingAllowed(false);

		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				// Reads column 0 of the first selected row, which holds that row's Row object.
				int[] selectedRow = table.getSelectedRows();
				if ((selectedRow != null) && (selectedRow.length > 0)) {
					Row rowObj = (Row) table.getValueAt(selectedRow[0], 0);
					updateListSelection(rowObj);
				} else {
					manager.setListItemSelected(-1, false);
				}
			}
		});

		table.getTableHeader().setReorderingAllowed(false); //to disable the movement
		scroller = new JScrollPane(table);

		setPreferredSize(manager.getStartSize());
		setMinimumSize(getPreferredSize());
		setMaximumSize(getPreferredSize());

		setLayout(new BorderLayout());
		add(scroller);
	}

	/**
	 * data must have at least getNumCategories() entries.
	 */
	protected void updateList(double[] data, int dataType, boolean showDomain) {
		this.dataType = dataType;
		Object[][] allData = new Object[manager.getNumCategories()][];

		Vector<Row> allRows = getSortedRows(data);

		for (int ctr = 0; ctr < manager.getNumCategories(); ctr++) {
			Row row = allRows.get(ctr);
			Object[] rowData = new Object[3];
			rowData[0] = row;
			rowData[1] = row;
			rowData[2] = row;
			allData[ctr] = rowData;
		}

		Vector<String> columnIds = new Vector<String>();
    	columnIds.add(CATEGORY);
    	columnIds.add(AnalysisManager.DATA_TYPES[dataType]);

    	// Replacing the data vector rebuilds the table columns, so widths, renderers and headers
    	// have to be set again afterwards on every call.
    	model.setDataVector(allData, new String[] {"", "", ""});

    	TableColumnModel cm = table.getColumnModel();
    	cm.getColumn(0).setPreferredWidth(50);
    	cm.getColumn(1).setPreferredWidth(275);
    	cm.getColumn(2).setPreferredWidth(50);

    	CustomTableCellRenderer cellRenderer = new CustomTableCellRenderer();
    	cm.getColumn(0).setCellRenderer(cellRenderer);
    	cm.getColumn(1).setCellRenderer(cellRenderer);
    	cm.getColumn(2).setCellRenderer(cellRenderer);

    	cm.getColumn(0).setHeaderValue(ICD);
    	cm.getColumn(1).setHeaderValue(CATEGORY);
    	cm.getColumn(2).setHeaderValue(AnalysisManager.DATA_TYPES[dataType]);

		repaint();
	}

	private Vector<Row> getSortedRows(double[] data) {
		Vector<Row> allRows = new Vector<Row>();
		
		// NaN becomes 0 before sorting, as in the graph.
		for (int ctr = 0; ctr < manager.getNumCategories(); ctr++) {
			double value = data[ctr];
			if (Double.isNaN(value)) {
				value = 0d;
			}
			String[] catNames = manager.getCategoryNames(ctr);

			allRows.add(new Row(value, catNames[1], catNames[0], ctr));
		}
		Collections.sort(allRows);
		return allRows;
	}

	/**
	 * Row.index is the category's position before sorting, so the manager receives the same index
	 * the graph uses. Outside z-score mode any selection is reported as none.
	 */
	private void updateListSelection(Row rowObj) {
		if (manager.isSelectedDataTypeZscore()) {
			manager.setListItemSelected(rowObj.index, rowObj.value >= AnalysisGraph.ZSCORE_3);
		} else {
			manager.setListItemSelected(-1, false);
		}
	}
}
