/*
 * Shows the per-category values as a read-only table with three columns and reports row selections
 * to the manager. updateList builds rows from the data with NaN as 0, sorts them, and puts the
 * same Row object in all three cells of a row. The custom renderer then picks the major name, the
 * sub name or the formatted value by column. Selecting a row sends the row's original category
 * index to the manager, and in z-score mode also whether its value reaches 3; in other modes no
 * selection is reported. A caller can show or hide the info label under the table.
 */
package edu.garsalio.ric.plugins.mangoplugin.behavioralanalysis;

import edu.garsalio.ric.plugins.mangoplugin.behavioralanalysis.components.MangoNumberFormatter;
import edu.garsalio.ric.utilities.AppLogger;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.util.Collections;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;

public class AnalysisList extends JPanel {

	private AnalysisManager manager;
	private DefaultTableModel model;
	private JPanel infoPanel;
	private JScrollPane scroller;
	private JTable table;
	/**
	 * Data type from the last updateList call; the renderer reads it to decide whether to apply
	 * z-score shading.
	 */
	private int dataType;

	/**
	 * Each cell holds a whole Row, so the renderer chooses what to show by column. Column 0 gets
	 * its major category colour by matching names against the manager's major list. The other
	 * columns are light blue when selected; otherwise, in z-score mode, they are white at or above
	 * 3 and light gray below, and in other modes white. Any exception is logged and an empty cell
	 * is drawn instead.
	 */
	class CustomTableCellRenderer extends DefaultTableCellRenderer {
		private static final long serialVersionUID = 1L;

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			try {
				if (value instanceof Row) {
					Row rowObj = (Row) value;

					if (column == 0) {
						value = rowObj.major;
					} else if (column == 1) {
						value = rowObj.sub;
					} else if (column == 2) {
						value = FORMATTER.format(rowObj.value);
					}

					Component cell = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

					if (column == 0) {
						// value now holds rowObj.major, set above.
						String valStr = value.toString();
						for (int ctr = 0; ctr < manager.getNumMajorCategories(); ctr++) {
							if (valStr.equals(manager.getMajorCategory(ctr))) {
								cell.setBackground(manager.getColor(ctr));
								break;
							}
						}
					} else {
						if (isSelected) {
							cell.setBackground(SELECTED_COLOR);
						} else {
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
					// Text stays black on every background colour set above.
					cell.setForeground(Color.BLACK);

					return cell;
				} else {
					return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				}
			} catch (Exception ex) {
				AppLogger.error(ex);
				return super.getTableCellRendererComponent(table, "", isSelected, hasFocus, row, column);
			}
		}
	}

	/**
	 * Selection model whose removeSelectionInterval does nothing, so that call cannot deselect
	 * rows; its listener forwards changes in the same way as the table's own listener does.
	 */
	class ForcedListSelectionModel extends DefaultListSelectionModel {
		private static final long serialVersionUID = 1L;

		public ForcedListSelectionModel() {
			super();

			addListSelectionListener(new ListSelectionListener() {
				public void valueChanged(ListSelectionEvent e) {
					int[] selectedRow = table.getSelectedRows();
					if (selectedRow != null && selectedRow.length > 0) {
						Row rowObj = (Row) table.getValueAt(selectedRow[0], 0);
						updateListSelection(rowObj);
					} else {
						manager.setListItemSelected(-1, false);
					}
				}
			});
		}

		@Override
		public void removeSelectionInterval(int index0, int index1) {
		}
	}

	public final static Color SELECTED_COLOR = new Color(177, 222, 255);
	public static final MangoNumberFormatter FORMATTER = new MangoNumberFormatter(0);
	public static final String CATEGORY= "Category";
	public static final String DOMAIN = "Domain";

	private static final long serialVersionUID = 1L;

	/**
	 * Constructor for a new list
	 */
	public AnalysisList(AnalysisManager manager) {
		super();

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
				// A plain click arrives with toggle forced true, so clicking a selected row
				// deselects it; shift-clicks keep their extend flag.
				super.changeSelection(rowIndex, columnIndex, !extend, extend);
			}

			@Override
			public boolean isCellEditable(int row, int col) {
				return false;
			}
		};
		// With single selection, the listener only ever needs the first selected row.
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				int[] selectedRow = table.getSelectedRows();
				if (selectedRow != null && selectedRow.length > 0) {
					// Every column holds the same Row, so reading column 0 is enough.
					Row rowObj = (Row) table.getValueAt(selectedRow[0], 0);
					updateListSelection(rowObj);
				} else {
					// An empty selection is reported as index -1, not selected.
					manager.setListItemSelected(-1, false);
				}
			}
		});
		table.getTableHeader().setReorderingAllowed(false);

		scroller = new JScrollPane(table);

		JLabel infoLabel = new JLabel(
				"<html><center>Click above-threshold rows to highlight associated areas<br>in the slice viewer.</center></html>",
				SwingConstants.CENTER
		);

		infoPanel = new JPanel();
		infoPanel.setLayout(new BoxLayout(infoPanel, BoxLayout.X_AXIS));
		infoPanel.add(Box.createHorizontalGlue());
		infoPanel.add(infoLabel);
		infoPanel.add(Box.createHorizontalGlue());

		// Sizes are pinned to the manager's start size, as in the graph.
		this.setPreferredSize(manager.getStartSize());
		this.setMinimumSize(getPreferredSize());
		this.setMaximumSize(getPreferredSize());

		setLayout(new BorderLayout());
		add(scroller, BorderLayout.CENTER);
		add(infoPanel, BorderLayout.SOUTH);
	}

	public void showInfoLabel(boolean show) {
		infoPanel.setVisible(show);
	}

	/**
	 * data must hold at least manager.getNumCategories() entries; the whole table model is
	 * replaced on each call.
	 */
	protected void updateList(double[] data, int dataType) {
		this.dataType = dataType;
		Object[][] allData;
		Vector<Row> allRows;

		allData = new Object[manager.getNumCategories()][];

		allRows = getSortedRows(data);

		for (int ctr = 0; ctr < manager.getNumCategories(); ctr++) {
			Row row = allRows.get(ctr);

			Object[] rowData = new Object[3];
			rowData[0] = row;
			rowData[1] = row;
			rowData[2] = row;

			allData[ctr] = rowData;
		}

		Vector<String> columnIds = new Vector<>();
		columnIds.add(CATEGORY);
		columnIds.add(DOMAIN);
		columnIds.add(AnalysisManager.DATA_TYPES[dataType]);

		// setDataVector rebuilds the table columns, so widths, renderers and headers are set again
		// after it on every update.
		model.setDataVector(allData, new String[]{"", "", ""});

		TableColumnModel cm = table.getColumnModel();
		cm.getColumn(0).setPreferredWidth(100);
		cm.getColumn(1).setPreferredWidth(225);
		cm.getColumn(2).setPreferredWidth(75);
		CustomTableCellRenderer cellRenderer = new CustomTableCellRenderer();
		cm.getColumn(0).setCellRenderer(cellRenderer);
		cm.getColumn(1).setCellRenderer(cellRenderer);
		cm.getColumn(2).setCellRenderer(cellRenderer);

		cm.getColumn(0).setHeaderValue("Domain");
		cm.getColumn(1).setHeaderValue("Category");
		// The third header names the data type, e.g. "Z-score" for TYPE_ZSCORE, which is index 3.
		cm.getColumn(2).setHeaderValue(AnalysisManager.DATA_TYPES[dataType]);

		repaint();
	}

	/**
	 * Each Row keeps its original category index ctr, so a row still maps back to its category
	 * after sorting; the order comes from Row's natural ordering.
	 */
	private Vector<Row> getSortedRows(double[] data) {
		Vector<Row> allRows;

		allRows = new Vector<>();

		for (int ctr = 0; ctr < manager.getNumCategories(); ctr++) {
			double value = data[ctr];
			if (Double.isNaN(value)) {
				value = 0;
			}
			String[] catNames = manager.getCategoryNames(ctr);
			allRows.add(new Row(value, catNames[0], catNames[1], ctr));
		}

		Collections.sort(allRows);

		return allRows;
	}

	/**
	 * In z-score mode a value of 3.4 sends (index, true) and 2.1 sends (index, false); in any
	 * other mode the manager's selection is cleared with -1.
	 */
	private void updateListSelection(Row rowObj) {
			if (manager.isSelectedDataTypeZscore()) {
				manager.setListItemSelected(rowObj.index, rowObj.value >= 3);
			} else {
				manager.setListItemSelected(-1, false);
			}
	}
}
