/*
 * Shows one row per category in a read-only, three-column table sorted by Row's natural ordering.
 * A renderer colors cells by major category, by selection and by the Z-score threshold. updateList
 * rebuilds the model on each call and reapplies column widths, renderers and headers. Selecting a
 * row reports to the manager through setListItemSelected: in Z-score mode it passes the row's
 * index and whether the value reaches 3.3. Otherwise, or when the selection empties, it passes -1
 * and false.
 */
package edu.garsalio.ric.plugins.mangoplugin.paradigmanalysis;

import edu.garsalio.ric.mango.components.MangoNumberFormatter;
import edu.garsalio.ric.utilities.AppLogger;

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
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * List of names/categories/values shown in all presentations.
 *
 */
public class AnalysisList extends JPanel {
	
	/**
	 * Custom table cell renderer.
	 */
	class CustomTableCellRenderer extends DefaultTableCellRenderer {
		// Serialization ID
		private static final long serialVersionUID = 1L;
		
		/**
		 * Gets the cell component from the table.
		 */
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			try {
				if (value instanceof Row) {
					Row rowObj = (Row)value;
					// Every model cell holds the same Row, so the model column, not the view
					// column, decides which field to show; this stays correct if columns are
					// reordered.
					int modelColumn = table.convertColumnIndexToModel(column);
					if (modelColumn == 0) {
						value = rowObj.sub;
					} else if (modelColumn == 1) {
						value = rowObj.major;
					} else if (modelColumn == 2) {
						// Format the data value
						value = FORMATTER.format(rowObj.value);
					}
					// A single renderer instance serves every cell, so the background left by the
					// previous cell is cleared before the default renderer prepares this one.
					setBackground(null);
					Component cell = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
					if (modelColumn == 1) {
						String valStr = value.toString();
						// Domain cells take the color of the major category whose name matches the
						// text; with no match the default background stays.
						for (int ctr=0; ctr<AnalysisList.this.manager.getNumMajorCategories(); ctr++) {
							if (valStr.equals(AnalysisList.this.manager.getMajorCategory(ctr))) {
								cell.setBackground(AnalysisList.this.manager.getColor(ctr));
								break;
							}
						}
					} else {
						// Color selected rows
						if (isSelected) {
							cell.setBackground(SELECTED_COLOR);
						} else {
							// In Z-score mode, unselected rows at or above 3.3 are white and the
							// rest light gray, so 3.2 greys out and 3.3 does not.
							if (dataType == AnalysisManager.TYPE_ZSCORE) {
								// White if Z-score >= 3.3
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
					return cell;
				} else {
					return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				}
			} catch (Exception ex) {
				// Any error while rendering is logged, and the cell is shown blank rather than
				// breaking the table's paint.
				AppLogger.error(ex);
				return super.getTableCellRendererComponent(table, "", isSelected, hasFocus, row, column);
			}
		}
	}

	// Serialization ID
	private static final long serialVersionUID = 1L;

	// Constants
	public static final Color SELECTED_COLOR = new Color(177, 222, 255);
	public static final MangoNumberFormatter FORMATTER = new MangoNumberFormatter(0);
	public static final String CATEGORY = "Category";
	public static final String DOMAIN = "Domain";

	// GUI references
	private AnalysisManager manager;
	private DefaultTableModel model;
	private JScrollPane scroller;
	private JTable table;
	
	// Flags/counters
	private int dataType;

	/**
	 * Creates an empty table.
	 * @param manager Reference to owner frame
	 */
	public AnalysisList(final AnalysisManager manager) {
		this.manager = manager;

		model = new DefaultTableModel() {
			private static final long serialVersionUID = 1L;

			@Override
			public boolean isCellEditable(int row, int col) {
				return false;
			}
		};
		table = new JTable(model) {
			private static final long serialVersionUID = 1L;

			@Override
			public void changeSelection(int rowIndex, int columnIndex, boolean toggle, boolean extend) {
				// Passing !extend as toggle makes a plain click toggle: clicking the selected row
				// clears it, and the listener then reports -1.
				super.changeSelection(rowIndex, columnIndex, !extend, extend);
			}

			@Override
			public boolean isCellEditable(int row, int col) {
				return false;
			}
		};
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				int[] selectedRow = table.getSelectedRows();
				if(selectedRow != null && selectedRow.length > 0) {
					// Column 0 holds the Row, whose stored index maps back to the category
					// whatever the sort order.
					Row rowObj = (Row)table.getValueAt(selectedRow[0], 0);
					updateListSelection(rowObj);
				} else	{
					manager.setListItemSelected(-1, false);
				}
			}
		});
		scroller = new JScrollPane(table);

		setPreferredSize(manager.getStartSize());
		setMinimumSize(getPreferredSize());
		setMaximumSize(getPreferredSize());
		setLayout(new BorderLayout());
		add(scroller);
	}

	/**
	 * Display the given data in the table.
	 * @param data Data to display
	 * @param dataType Type of data
	 * @param showDomain Whether the domain column should be shown
	 */
	protected void updateList(double[] data, int dataType, boolean showDomain) {
		this.dataType = dataType;
		
		// Rows follow sorted order, so table row numbers differ from category indices; data needs
		// at least getNumCategories entries.
		Object[][] allData = new Object[manager.getNumCategories()][];
		Vector<Row> allRows = getSortedRows(data);
		for (int ctr=0; ctr<manager.getNumCategories(); ctr++) {
			Row row = allRows.get(ctr);
			Object[] rowData = new Object[3];
			rowData[0] = row;
			rowData[1] = row;
			rowData[2] = row;
			allData[ctr] = rowData;
		}
		
		final Vector<String> columnIds = new Vector<String>();
		columnIds.add(CATEGORY);
		columnIds.add(DOMAIN);
		columnIds.add(AnalysisManager.DATA_TYPES[dataType]);
		// setDataVector rebuilds the columns, so the widths, renderers and headers below must be
		// reapplied on every update; the header values replace the empty identifiers.
		model.setDataVector(allData, new String[] { "", "", "" });
		
		TableColumnModel cm = table.getColumnModel();
		cm.getColumn(0).setPreferredWidth(225);
		cm.getColumn(1).setPreferredWidth(100);
		cm.getColumn(2).setPreferredWidth(75);
		CustomTableCellRenderer cellRenderer = new CustomTableCellRenderer();
		cm.getColumn(0).setCellRenderer(cellRenderer);
		cm.getColumn(1).setCellRenderer(cellRenderer);
		cm.getColumn(2).setCellRenderer(cellRenderer);
		cm.getColumn(0).setHeaderValue(CATEGORY);
		cm.getColumn(1).setHeaderValue(DOMAIN);
		cm.getColumn(2).setHeaderValue(AnalysisManager.DATA_TYPES[dataType]);
		
		// Domain is hidden by zeroing its widths; since columns are rebuilt on each call, a later
		// update with showDomain true shows it again.
		if (!showDomain) {
			TableColumn column = cm.getColumn(1);
			column.setMinWidth(0);
			column.setMaxWidth(0);
			column.setPreferredWidth(0);
		}
		
		repaint();
	}

	/**
	 * Get and sort list of table entries.
	 * @param data Data to display
	 * @return Sorted list of rows
	 */
	private Vector<Row> getSortedRows(double[] data) {
		Vector<Row> allRows = new Vector<Row>();

		for (int ctr=0; ctr<manager.getNumCategories(); ctr++) {
			double value = data[ctr];
			if (Double.isNaN(value)) {
				// NaN becomes 0, matching what the graph does with the same data.
				value = 0;
			}
			String[] catNames = manager.getCategoryNames(ctr);
			allRows.add(new Row(value, catNames[0], catNames[1], ctr));
		}
		Collections.sort(allRows);
		return allRows;
	}
	
	/**
	 * Indicates the passed row is selected.
	 * @param rowObj Selected row object
	 */
	private void updateListSelection(Row rowObj) {
		// Determine if it should be selected
		if (manager.isSelectedDataTypeZscore()) {
			// Must be above a threshold
			manager.setListItemSelected(rowObj.index, rowObj.value >= AnalysisGraph.ZSCORE_3);
		} else {
			// Cannot be selected
			manager.setListItemSelected(-1, false);
		}
	}
}
