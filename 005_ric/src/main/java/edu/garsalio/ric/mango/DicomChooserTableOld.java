/*
 * Shows one table row per group of DICOM images, with a description column, a dimension column, a
 * slice column and an Open button, and opens a viewer for a group when its button is clicked. The
 * constructor reads the first DICOM of each group into the descriptions, dimensions and slices
 * arrays. The cell renderer then picks which string to show from each column's current index, and
 * clicking that column's header advances the index. Each Open click creates an OrthogonalViewer
 * and records it under the row index, so viewerClosing and updateTable can prune closed viewers
 * and recolor the row.
 */
package edu.garsalio.ric.mango;

import edu.garsalio.ric.volume.formats.dicom.DICOM;
import edu.garsalio.ric.utilities.DisplayNumberFormatter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.File;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;

public class DicomChooserTableOld extends JPanel implements ActionListener, ViewerListener {

	private static final long serialVersionUID = 1L;

	private JTable table;
	private JTableHeader tableHeader;

	/**
	 * Groups of images, one per row index; the arrays below share this index and the length of the
	 * input collection.
	 */
	private Vector<DICOM>[] dicoms;
	/**
	 * Per row, the viewers opened from that row; created on the first Open click, so entries may
	 * be null.
	 */
	private Vector[] viewers;

	private MangoExecutive mango;
	/**
	 * Set once a row has been opened and never cleared; gives the lighter row color when no viewer
	 * remains.
	 */
	private boolean[] openAttempt;
	/**
	 * Recomputed by updateTable as whether the row has at least one live viewer.
	 */
	private boolean[] isOpen;
	/**
	 * Whether the pointer is over header column 0, 1 or 2; chooses which marker glyph the header
	 * renderer appends.
	 */
	private boolean[] headerColPrimed;

	/**
	 * Precomputed cell texts per row; the second index is the choice, picked by the matching index
	 * field below.
	 */
	private String[][] descriptions;
	private String[][] dimensions;
	private String[][] slices;

	/**
	 * Current choice for columns 0, 1 and 2; each starts at 0 and wraps modulo its element count
	 * when its header is clicked.
	 */
	private int descriptionIndex, dimensionsIndex, slicesIndex;

	private static final int NUM_DESCRIPTION_ELEMENTS = 6;
	private static final String DESCRIPTION_NAMES[] = { "Series Description", "Study Description", "Patient Name",
	        "Patient ID", "Study Date", "Filename" };
	private static final int NUM_DIMENSION_ELEMENTS = 2;
	private static final String DIMENSION_NAMES[] = { "Image Dimensions", "Voxel Dimensions" };
	private static final int NUM_SLICE_ELEMENTS = 3;
	private static final String SLICE_NAMES[] = { "Slices", "Slice Size", "Direction" };

	private static final Font FONT = new Font("SansSerif", Font.BOLD, 12);

	private static final Color OPEN_ATTEMPT_COLOR = new Color(195, 238, 255);
	private static final Color IS_OPEN_COLOR = new Color(50, 151, 255);

	public static final DisplayNumberFormatter formatter = new DisplayNumberFormatter(0);

	public DicomChooserTableOld(MangoExecutive parent, Collection<Vector<DICOM>> values) {

		mango = parent;

		// The collection's iteration order fixes the row order and the indexes used in the Open
		// action commands.
		Object[] obs = values.toArray();
		dicoms = new Vector[obs.length];
		for (int ctr = 0; ctr < obs.length; ctr++)
			dicoms[ctr] = (Vector<DICOM>) obs[ctr];

		openAttempt = new boolean[obs.length];
		isOpen = new boolean[obs.length];
		viewers = new Vector[obs.length];
		headerColPrimed = new boolean[3];

		descriptions = new String[obs.length][NUM_DESCRIPTION_ELEMENTS];
		dimensions = new String[obs.length][NUM_DIMENSION_ELEMENTS];
		slices = new String[obs.length][NUM_SLICE_ELEMENTS];

		JToggleButton[] buttons = new JToggleButton[obs.length];

		// now actually set up the table
		DefaultTableModel model = new DefaultTableModel();
		// Cells are never editable or shown as selected, so clicks on a row only drive the toggle
		// buttons through the mouse listener below.
		table = new JTable() {
			private static final long serialVersionUID = 1L;

			public boolean isCellEditable(int row, int col) {
				return false;
			}

			public boolean isCellSelected(int row, int col) {
				return false;
			}
		};
		table.setModel(model);
		table.setDragEnabled(false);
		table.getTableHeader().setReorderingAllowed(false);

		CustomCellRenderer cellRenderer = new CustomCellRenderer();
		CustomHeaderRenderer headerRenderer = new CustomHeaderRenderer();

		model.addColumn("col1");
		model.addColumn("col2");
		model.addColumn("col3");
		model.addColumn("col4");

		table.getColumn("col1").setCellRenderer(cellRenderer);
		table.getColumn("col2").setCellRenderer(cellRenderer);
		table.getColumn("col3").setCellRenderer(cellRenderer);
		table.getColumn("col4").setCellRenderer(cellRenderer);

		table.getColumn("col1").setHeaderRenderer(headerRenderer);
		table.getColumn("col2").setHeaderRenderer(headerRenderer);
		table.getColumn("col3").setHeaderRenderer(headerRenderer);
		table.getColumn("col4").setHeaderRenderer(headerRenderer);

		// Headers start at index 0 of each name list; the header renderer replaces this text on
		// every paint.
		table.getTableHeader().getColumnModel().getColumn(0).setHeaderValue(DESCRIPTION_NAMES[descriptionIndex]);
		table.getTableHeader().getColumnModel().getColumn(1).setHeaderValue(DIMENSION_NAMES[dimensionsIndex]);
		table.getTableHeader().getColumnModel().getColumn(2).setHeaderValue(SLICE_NAMES[slicesIndex]);
		table.getTableHeader().getColumnModel().getColumn(3).setHeaderValue(" ");

		table.getColumnModel().getColumn(0).setPreferredWidth(225);
		table.getColumnModel().getColumn(1).setPreferredWidth(150);
		table.getColumnModel().getColumn(2).setPreferredWidth(125);

		tableHeader = table.getTableHeader();

		final JTable tableRef = table;
		final JToggleButton[] buttonsRef = buttons;
		// Emulates a button inside a table cell. Pressing on the button column selects that row's
		// toggle, and releasing fires it with doClick if it is still selected, then all toggles
		// are cleared. Leaving the table also clears them, so a press never stays latched.
		table.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent me) {

				if (tableRef.rowAtPoint(me.getPoint()) != -1
				        && tableRef.columnAtPoint(me.getPoint()) == tableRef.convertColumnIndexToView(3)) {
					JToggleButton button = (JToggleButton) tableRef.getValueAt(tableRef.rowAtPoint(me.getPoint()),
					        tableRef.convertColumnIndexToView(3));
					button.setSelected(true);

					tableRef.repaint();
				}
			}

			public void mouseReleased(MouseEvent me) {
				if (tableRef.rowAtPoint(me.getPoint()) != -1) {
					JToggleButton button = (JToggleButton) tableRef.getValueAt(tableRef.rowAtPoint(me.getPoint()),
					        tableRef.convertColumnIndexToView(3));
					// doClick sends an action event to actionPerformed carrying the row's Open
					// command.
					if (button.isSelected())
						button.doClick();

					for (int ctr = 0; ctr < buttonsRef.length; ctr++) {
						buttonsRef[ctr].setSelected(false);
					}

					tableRef.repaint();
				}
			}

			public void mouseExited(MouseEvent me) {
				for (int ctr = 0; ctr < buttonsRef.length; ctr++) {
					buttonsRef[ctr].setSelected(false);
				}

				tableRef.repaint();
			}
		});

		// to allow the headers to cycle through data POSSIBILITIES
		final JTableHeader headerRef = tableHeader;
		tableHeader.addMouseListener(new MouseAdapter() {
			// A click on one of the first three headers advances that column's index, e.g.
			// descriptionIndex 5 becomes 6 and wraps to 0. Both header and table are repainted so
			// header and cells show the new choice.
			public void mousePressed(MouseEvent me) {
				int columnNum = headerRef.columnAtPoint(me.getPoint());

				// moves the index forward one.
				if (columnNum == tableRef.convertColumnIndexToView(0)) {
					descriptionIndex++;
					descriptionIndex = descriptionIndex % NUM_DESCRIPTION_ELEMENTS;
					headerRef.repaint();
					tableRef.repaint();
				} else if (columnNum == tableRef.convertColumnIndexToView(1)) {
					dimensionsIndex++;
					dimensionsIndex = dimensionsIndex % NUM_DIMENSION_ELEMENTS;
					headerRef.repaint();
					tableRef.repaint();
				} else if (columnNum == tableRef.convertColumnIndexToView(2)) {
					slicesIndex++;
					slicesIndex = slicesIndex % NUM_SLICE_ELEMENTS;
					headerRef.repaint();
					tableRef.repaint();
				}
			}

			public void mouseExited(MouseEvent me) {
				headerColPrimed[2] = headerColPrimed[1] = headerColPrimed[0] = false;
				headerRef.repaint();

			}

		});

		// Tracks which header the pointer is over; at most one flag is true, and none is true over
		// the button column.
		headerRef.addMouseMotionListener(new MouseMotionAdapter() {
			public void mouseMoved(MouseEvent me) {
				int columnNum = headerRef.columnAtPoint(me.getPoint());

				headerColPrimed[0] = columnNum == tableRef.convertColumnIndexToView(0);
				headerColPrimed[1] = columnNum == tableRef.convertColumnIndexToView(1);
				headerColPrimed[2] = columnNum == tableRef.convertColumnIndexToView(2);

				headerRef.repaint();
			}
		});

		// Fills the text arrays from the first image of each group; a button and table row are
		// added only for non-null groups.
		for (int ctr = 0; ctr < dicoms.length; ctr++) {
			if (dicoms[ctr] != null) {
				DICOM dcm = dicoms[ctr].elementAt(0);

				descriptions[ctr][0] = dcm.getSeriesDescription();
				descriptions[ctr][1] = dcm.getStudyDescription();
				descriptions[ctr][2] = dcm.getPatientName();
				descriptions[ctr][3] = dcm.getPatientID();
				descriptions[ctr][4] = dcm.getStudyDate();
				descriptions[ctr][5] = dcm.getImageFilename();
				// TODO Might want to figure out what to do about REALLY long
				// file names.

				if (dcm.isMosaic())
					dimensions[ctr][0] = dcm.getAcquisitionMatrix()[0] + " x " + dcm.getAcquisitionMatrix()[0];
				else
					dimensions[ctr][0] = dcm.getCols() + " x " + dcm.getRows();

				dimensions[ctr][1] = formatter.format(dcm.getColSpacing()) + " x "
				        + formatter.format(dcm.getRowSpacing());
				// A mosaic packs several slices into one image: with 384 columns, 384 rows and a
				// matrix size of 64 it holds (384/64)*(384/64) = 36 slices. Each image in the
				// group is then a frame, so 10 images give 36 (10 frames). Otherwise each image is
				// one slice and no frame count is shown.
				int numSlices, numFrames;
				if (dcm.isMosaic()) {
					int matSize = dcm.getAcquisitionMatrix()[0];
					int cols = dcm.getCols();
					int rows = dcm.getRows();

					numSlices = (cols / matSize) * (rows / matSize);
					numFrames = dicoms[ctr].size();
				} else {
					numSlices = dicoms[ctr].size();
					numFrames = 0;
				}
				slices[ctr][0] = "" + numSlices + (numFrames > 1 ? (" (" + numFrames + " frames)") : "");
				slices[ctr][1] = formatter.format(dcm.getSliceThickness());

				// Capitalizes only the first letter, e.g. AXIAL becomes Axial; a null or empty
				// label is stored unchanged.
				String dirString = dcm.makeImageOrientationLabelFromImageOrientationPatient();
				if (dirString != null && !dirString.isEmpty())
					dirString = ("" + dirString.charAt(0)).toUpperCase() + dirString.substring(1).toLowerCase();
				slices[ctr][2] = dirString;

				int rows = dcm.getRows();
				int cols = dcm.getCols();

				buttons[ctr] = new JToggleButton("Open");
				// The row index after the six-character prefix lets actionPerformed find the
				// group.
				buttons[ctr].setActionCommand("Open: " + ctr);
				buttons[ctr].addActionListener(this);
				buttons[ctr].setMargin(new Insets(0, 0, 0, 0));

				// The first three values are placeholders, since the cell renderer sets the shown
				// text from the arrays; the fourth is the button the renderer draws.
				model.addRow(new Object[] { descriptions[ctr][0], "" + rows + " x " + cols, slices, buttons[ctr] });
			}
		}

		// Header and table are stacked in a plain panel inside the scroll pane, so the header
		// scrolls with the rows.
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
		mainPanel.add(table.getTableHeader());
		mainPanel.add(table);
		JScrollPane scroller = new JScrollPane(mainPanel);

		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		add(scroller);

		// Above fifteen groups the panel gets a fixed preferred size so the scroll pane limits its
		// height.
		if (dicoms.length > 15)
			setPreferredSize(new Dimension(625, 200));

		setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
	}

	/**
	 * Parses the row index from the text after the prefix, e.g. Open: 12 gives 12, then opens a
	 * new viewer for that row's group. Every click makes another viewer, even when one is already
	 * open for the row.
	 */
	public void actionPerformed(ActionEvent ae) {
		String command = ae.getActionCommand();
		if (command.indexOf("Open:") != -1) {
			int index = Integer.parseInt(command.substring(6));
			Vector<DICOM> chosenDICOM = dicoms[index];

			// When the images came from files, each is loaded by its canonical path; a path that
			// fails to resolve is logged and its slot stays null.
			if (chosenDICOM.elementAt(0).isFileSet()) {
				File[] files = new File[chosenDICOM.size()];
				int fileIndex = 0;
				Enumeration en = chosenDICOM.elements();
				while (en.hasMoreElements()) {
					try {
						files[fileIndex++] = (new File(((DICOM) en.nextElement()).getImageFile())).getCanonicalFile();
					} catch (Exception ex) {
						System.out.println("DicomChooserTable: " + ex.getMessage());
					}
				}
				// Marking the attempt before loading keeps the lighter row color even if the
				// viewer does not stay open.
				openAttempt[index] = true;

				if (viewers[index] == null)
					viewers[index] = new Vector();

				OrthogonalViewer tempViewer = new OrthogonalViewer(mango, mango.getNextViewerLocation(),
				        mango.getNextViewerSize(), true);
				// Registering here makes the viewer report its closing through viewerClosing.
				tempViewer.addListener(this);
				tempViewer.loadImage(files);
				viewers[index].add(tempViewer);

				updateTable();

			} else {
				// Otherwise the in-memory DICOM objects are passed directly, with the first
				// image's file as the accompanying file.
				int size = chosenDICOM.size();
				DICOM[] dicomArray = new DICOM[size];
				for (int ctr = 0; ctr < size; ctr++) {
					dicomArray[ctr] = chosenDICOM.elementAt(ctr);
				}

				File chosenFile = new File(dicomArray[0].getImageFile());

				openAttempt[index] = true;
				if (viewers[index] == null)
					viewers[index] = new Vector();

				OrthogonalViewer tempViewer = new OrthogonalViewer(mango, mango.getNextViewerLocation(),
				        mango.getNextViewerSize(), true);
				tempViewer.addListener(this);
				tempViewer.loadImage(dicomArray, chosenFile);
				viewers[index].add(tempViewer);

				updateTable();
			}
		}
	}

	/**
	 * Drops the closing viewer from whichever row holds it, then recomputes row state.
	 */
	public void viewerClosing(OrthogonalViewer ov) {
		for (int ctr = 0; ctr < viewers.length; ctr++) {
			if (viewers[ctr] != null && viewers[ctr].contains(ov)) {
				viewers[ctr].remove(ov);
			}
		}
		updateTable();
	}

	/**
	 * Walks each row's viewers backwards so removing a dead one does not shift an entry not yet
	 * checked. It then sets isOpen from what remains; rows never opened keep false.
	 */
	public void updateTable() {
		for (int ctr = 0; ctr < viewers.length; ctr++) {
			if (viewers[ctr] != null) {
				for (int vctr = viewers[ctr].size() - 1; vctr >= 0; vctr--) {
					OrthogonalViewer ov = (OrthogonalViewer) viewers[ctr].elementAt(vctr);
					if (ov.isDead()) {
						viewers[ctr].removeElementAt(vctr);
					}
				}
				isOpen[ctr] = viewers[ctr].size() > 0;
			}
		}

		table.repaint();
	}

	/**
	 * Detaches this panel from every viewer it opened, so those viewers stop calling back into it.
	 */
	public void parentIsClosing() {
		for (int ctr = 0; ctr < viewers.length; ctr++) {
			if (viewers[ctr] != null) {
				Enumeration en = viewers[ctr].elements();
				while (en.hasMoreElements()) {
					((OrthogonalViewer) en.nextElement()).removeListener(this);
				}
			}
		}
	}

	public JTable getTable() {
		return table;
	}

	/**
	 * Renders the first three columns from the precomputed arrays and returns the toggle button
	 * itself for the button column. Background follows row state: open beats attempted, which
	 * beats white.
	 */
	class CustomCellRenderer extends DefaultTableCellRenderer {
		private static final long serialVersionUID = 1L;

		public Component getTableCellRendererComponent(JTable aTable, Object value, boolean isSelected,
		        boolean hasFocus, int row, int column) {
			Component cell = super.getTableCellRendererComponent(aTable, value, isSelected, hasFocus, row, column);

			// The button cell skips text and background handling.
			if (value instanceof JToggleButton) {
				return (JToggleButton) value;
			}

			// if it is NOT a button cell, do this.
			if (column == 0) {
				setText(descriptions[row][descriptionIndex]);
			} else if (column == 1) {
				setText(dimensions[row][dimensionsIndex]);
			} else if (column == 2) {
				setText(slices[row][slicesIndex]);
			}

			if (isOpen[row]) {
				setBackground(IS_OPEN_COLOR);
			} else if (openAttempt[row]) {
				setBackground(OPEN_ATTEMPT_COLOR);
			} else {
				setBackground(Color.WHITE);
			}
			setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));

			return cell;
		}
	}

	/**
	 * Draws each header from the current name index plus a hover-dependent marker glyph chosen per
	 * platform. The button column's header, whose value is a single space, gets a white background
	 * and the others light gray.
	 */
	class CustomHeaderRenderer extends DefaultTableCellRenderer {
		private static final long serialVersionUID = 1L;

		public Component getTableCellRendererComponent(JTable aTable, Object value, boolean isSelected,
		        boolean hasFocus, int row, int column) {
			Component cell = super.getTableCellRendererComponent(aTable, value, isSelected, hasFocus, row, column);

			setBorder(BorderFactory.createLineBorder(Color.WHITE));

			if (column == 0) {
				setText(DESCRIPTION_NAMES[descriptionIndex]);
			} else if (column == 1) {
				setText(DIMENSION_NAMES[dimensionsIndex]);
			} else if (column == 2) {
				setText(SLICE_NAMES[slicesIndex]);
			}

			// Only the three cyclable columns have hover flags, so column 3 is excluded to stay
			// within headerColPrimed.
			if (column < 3) {
				if (headerColPrimed[column]) {
					setText(getText() + (PlatformSpecificSafe.isMac ? " \u25be" : " \u2794"));
				} else {
					setText(getText() + (PlatformSpecificSafe.isMac ? " \u25bf" : " \u27a4"));
				}
			}

			// only the last column (contains the buttons)
			if (value.toString().equals(" ")) {
				cell.setBackground(Color.WHITE);
			} else {
				cell.setBackground(Color.LIGHT_GRAY);
			}

			cell.setFont(FONT);

			return cell;
		}
	}
}
