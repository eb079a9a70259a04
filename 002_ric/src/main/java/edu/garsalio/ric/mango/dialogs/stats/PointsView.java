/*
 * Shows collected analysis points in a scrollable table, moves a slice viewer to a point when its
 * row is clicked, and saves all points as CSV. Each added row stores the same point object in
 * every cell, and PointsViewCellRenderer picks the text for each column. The export reuses that
 * renderer's coordinate formatting, so the file matches what is shown. Rows arrive through
 * makeLine, which queues addLine. addLine marks recently added points for a border and sets a flag
 * that the vertical scroll listener reads to jump to the new last row.
 */
package edu.garsalio.ric.mango.dialogs.stats;

import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.dialogs.modal.file.SaveFileDialog;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.SwingWidgetUtilities;
import edu.garsalio.ric.volume.Coordinate4D;
import edu.garsalio.ric.volume.Volume;

import java.awt.BorderLayout;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Date;

import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

/**
 * The panel is its own table mouse listener, but only press and release do any work.
 */
public class PointsView extends JPanel implements MouseListener, ResultsView {
    private DefaultTableModel model;
    private JScrollBar scrollBar;
    private RowNumberTable rowTable;
    private StatisticsTable table;
    private PointsViewCellRenderer cellRenderer;
    private final Mango mango; //reference to mango
    /**
     * Set by addLine just before a row is added, and cleared by the scroll listener after it has
     * moved to the bottom once.
     */
    private boolean isAddingNewLine;
    /**
     * Time in milliseconds of the last addLine call. It starts at 0, so the first addition always
     * runs the flag clearing.
     */
    private long lastAddedTimestamp;
    /**
     * Row under the last mouse press, or -1 when no press is pending or the press hit no row.
     */
    private int pressedRow;
    private final TableManager manager;

    private static final long serialVersionUID = 1L;

    //indices and names for columns
    private static int numColumns = 0;
    /**
     * Static fields initialize in textual order, so these indices run from 0 to 11 and numColumns
     * ends at 12, the row width used by addLine. A new column must be declared here and added in
     * createGUI at the same position.
     */
    public static final int COL_VOLUME = numColumns++;
    public static final int COL_DESCRIPTION = numColumns++;
    public static final int COL_TYPE = numColumns++;
    public static final int COL_VALUE = numColumns++;
    public static final int COL_COORD_X = numColumns++;
    public static final int COL_COORD_Y = numColumns++;
    public static final int COL_COORD_Z = numColumns++;
    public static final int COL_COORD_T = numColumns++;
    public static final int COL_ATLAS_1 = numColumns++;
    public static final int COL_ATLAS_2 = numColumns++;
    public static final int COL_ATLAS_3 = numColumns++;
    public static final int COL_ATLAS_4 = numColumns++;
    /**
     * Header text shown for each column index. The CSV export writes its own header line instead.
     */
    public static final String COL_ATLAS_1_NAME = "Atlas 1";
    public static final String COL_ATLAS_2_NAME = "Atlas 2";
    public static final String COL_ATLAS_3_NAME = "Atlas 3";
    public static final String COL_ATLAS_4_NAME = "Atlas 4";
    public static final String COL_COORD_T_NAME = "T";
    public static final String COL_COORD_X_NAME = "X";
    public static final String COL_COORD_Y_NAME = "Y";
    public static final String COL_COORD_Z_NAME = "Z";
    public static final String COL_TYPE_NAME = "Type";
    public static final String COL_VALUE_NAME = "Value";
    public static final String COL_VOLUME_NAME = "Volume";
    public static final String COL_DESCRIPTION_NAME = "Description";
    public static final String NAME = "Point Statistics";

    public PointsView(final TableManager manager) {
        this.manager = manager;
        this.mango = Mango.getInstance();
        // Starting at -1 means a release with no earlier press on a row does nothing.
        this.pressedRow = -1;
        this.createGUI();
    }

    private void createGUI() {
        //create cell renderers
        cellRenderer = new PointsViewCellRenderer(false);
        ResultsTableHeaderRenderer headerRenderer = new ResultsTableHeaderRenderer();

        model = new DefaultTableModel();
        // The table gets the shared cellRenderer, which export also uses for coordinates. The
        // per-column renderers are set separately below.
        table = new StatisticsTable(model,cellRenderer);

        JScrollPane scroller = new JScrollPane(table);

        //add the row name column (prevent horizontal and vertical scrolling from interfering)
        rowTable = new RowNumberTable(table);
        scroller.setRowHeaderView(rowTable);
        scroller.setCorner(JScrollPane.UPPER_LEFT_CORNER, rowTable.getTableHeader());

        //make sure table scrolls to latest row when new poi's get added
        scrollBar = scroller.getVerticalScrollBar();
        scrollBar.addAdjustmentListener(new AdjustmentListener() {
            public void adjustmentValueChanged(AdjustmentEvent ae) {
                if (isAddingNewLine) {
                    // Moves to the largest scroll value that still fits the view. For example, a
                    // maximum of 500 and a visible amount of 200 give 300, which shows the last
                    // rows. The flag is then reset so later scrolling by the user is not forced
                    // back down.
                    scrollBar.setValue(scrollBar.getMaximum() - scrollBar.getVisibleAmount());
                    isAddingNewLine = false;
                }
            }
        });

        //do not allow column reordering
        JTableHeader tableHeader = table.getTableHeader();
        tableHeader.setReorderingAllowed(false);

        TableColumnModel tableColumnModel = table.getColumnModel();

        //add mouse listener
        table.addMouseListener(this);

        //add columns to the table
        model.addColumn(COL_VOLUME);
        // Each column is added with its int index as identifier and initial header, so the add
        // order must match the index values. The names shown are set further down with
        // setHeaderValue.
        model.addColumn(COL_DESCRIPTION);
        model.addColumn(COL_TYPE);
        model.addColumn(COL_VALUE);
        model.addColumn(COL_COORD_X);
        model.addColumn(COL_COORD_Y);
        model.addColumn(COL_COORD_Z);
        model.addColumn(COL_COORD_T);
        model.addColumn(COL_ATLAS_1);
        model.addColumn(COL_ATLAS_2);
        model.addColumn(COL_ATLAS_3);
        model.addColumn(COL_ATLAS_4);

        //set cell renderers
        tableColumnModel.getColumn(COL_VOLUME).setCellRenderer(new PointsViewCellRenderer(false));
        tableColumnModel.getColumn(COL_DESCRIPTION).setCellRenderer(new PointsViewCellRenderer(false));
        tableColumnModel.getColumn(COL_TYPE).setCellRenderer(new PointsViewCellRenderer(false));
        // true marks the numeric columns (Value, X, Y, Z, T), which the renderer right-aligns and
        // draws in a monospaced font.
        tableColumnModel.getColumn(COL_VALUE).setCellRenderer(new PointsViewCellRenderer(true));
        tableColumnModel.getColumn(COL_COORD_X).setCellRenderer(new PointsViewCellRenderer(true));
        tableColumnModel.getColumn(COL_COORD_Y).setCellRenderer(new PointsViewCellRenderer(true));
        tableColumnModel.getColumn(COL_COORD_Z).setCellRenderer(new PointsViewCellRenderer(true));
        tableColumnModel.getColumn(COL_COORD_T).setCellRenderer(new PointsViewCellRenderer(true));
        tableColumnModel.getColumn(COL_ATLAS_1).setCellRenderer(new PointsViewCellRenderer(false));
        tableColumnModel.getColumn(COL_ATLAS_2).setCellRenderer(new PointsViewCellRenderer(false));
        tableColumnModel.getColumn(COL_ATLAS_3).setCellRenderer(new PointsViewCellRenderer(false));
        tableColumnModel.getColumn(COL_ATLAS_4).setCellRenderer(new PointsViewCellRenderer(false));

        //table header renderers
        tableColumnModel.getColumn(COL_VOLUME).setHeaderRenderer(headerRenderer);
        tableColumnModel.getColumn(COL_DESCRIPTION).setHeaderRenderer(headerRenderer);
        tableColumnModel.getColumn(COL_TYPE).setHeaderRenderer(headerRenderer);
        tableColumnModel.getColumn(COL_VALUE).setHeaderRenderer(headerRenderer);
        tableColumnModel.getColumn(COL_COORD_X).setHeaderRenderer(headerRenderer);
        tableColumnModel.getColumn(COL_COORD_Y).setHeaderRenderer(headerRenderer);
        tableColumnModel.getColumn(COL_COORD_Z).setHeaderRenderer(headerRenderer);
        tableColumnModel.getColumn(COL_COORD_T).setHeaderRenderer(headerRenderer);
        tableColumnModel.getColumn(COL_ATLAS_1).setHeaderRenderer(headerRenderer);
        tableColumnModel.getColumn(COL_ATLAS_2).setHeaderRenderer(headerRenderer);
        tableColumnModel.getColumn(COL_ATLAS_3).setHeaderRenderer(headerRenderer);
        tableColumnModel.getColumn(COL_ATLAS_4).setHeaderRenderer(headerRenderer);

        //set the table header names
        tableHeader.getColumnModel().getColumn(COL_VOLUME).setHeaderValue(COL_VOLUME_NAME);
        tableHeader.getColumnModel().getColumn(COL_DESCRIPTION).setHeaderValue(COL_DESCRIPTION_NAME);
        tableHeader.getColumnModel().getColumn(COL_TYPE).setHeaderValue(COL_TYPE_NAME);
        tableHeader.getColumnModel().getColumn(COL_VALUE).setHeaderValue(COL_VALUE_NAME);
        tableHeader.getColumnModel().getColumn(COL_COORD_X).setHeaderValue(COL_COORD_X_NAME);
        tableHeader.getColumnModel().getColumn(COL_COORD_Y).setHeaderValue(COL_COORD_Y_NAME);
        tableHeader.getColumnModel().getColumn(COL_COORD_Z).setHeaderValue(COL_COORD_Z_NAME);
        tableHeader.getColumnModel().getColumn(COL_COORD_T).setHeaderValue(COL_COORD_T_NAME);
        tableHeader.getColumnModel().getColumn(COL_ATLAS_1).setHeaderValue(COL_ATLAS_1_NAME);
        tableHeader.getColumnModel().getColumn(COL_ATLAS_2).setHeaderValue(COL_ATLAS_2_NAME);
        tableHeader.getColumnModel().getColumn(COL_ATLAS_3).setHeaderValue(COL_ATLAS_3_NAME);
        tableHeader.getColumnModel().getColumn(COL_ATLAS_4).setHeaderValue(COL_ATLAS_4_NAME);

        //set the preferred table column widths
        tableColumnModel.getColumn(COL_VOLUME).setPreferredWidth(150);
        tableColumnModel.getColumn(COL_DESCRIPTION).setPreferredWidth(150);
        tableColumnModel.getColumn(COL_TYPE).setPreferredWidth(100);
        tableColumnModel.getColumn(COL_VALUE).setPreferredWidth(100);
        tableColumnModel.getColumn(COL_COORD_X).setPreferredWidth(100);
        tableColumnModel.getColumn(COL_COORD_Y).setPreferredWidth(100);
        tableColumnModel.getColumn(COL_COORD_Z).setPreferredWidth(100);
        tableColumnModel.getColumn(COL_COORD_T).setPreferredWidth(50);
        tableColumnModel.getColumn(COL_ATLAS_1).setPreferredWidth(150);
        tableColumnModel.getColumn(COL_ATLAS_2).setPreferredWidth(150);
        tableColumnModel.getColumn(COL_ATLAS_3).setPreferredWidth(150);
        tableColumnModel.getColumn(COL_ATLAS_4).setPreferredWidth(150);

        //listen to user requests to deselect columns (clicking on the column header)
        tableHeader.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent me) {
                // Pressing any column header only clears the row selection; no sorting or other
                // action is tied to it here.
                table.clearSelection();
            }
        });

        //organize panel
        this.setLayout(new BorderLayout());
        this.add(scroller, BorderLayout.CENTER);
    }

    //set the slice viewer to this point
    private void goToCoordinate(int row) {
        // Column 0 is read, but every cell of a row holds the same point.
        AnalysisPointImpl point = (AnalysisPointImpl) table.getValueAt(row, 0);

        // A point whose viewer is closed is ignored here; the renderer shows such rows in grey.
        if (!point.isViewerClosed()) {
            Coordinate4D coor = point.getCoordinate(); //get the coordinates
            SliceViewer viewer = (SliceViewer) point.getViewer();
            Volume vol = point.getVolume();
            // The timepoint defaults to 0 when there is no coordinate, and negative series points
            // are clamped, so -1 becomes 0.
            int timepoint = 0;

            if (coor!=null) {
                timepoint = coor.seriesPoint;
            }
            if (timepoint<0) {
                timepoint=0;
            }

            viewer.frameToFront(); //bring the viewer to the front
            // The point's volume becomes the current overlay before its timepoint is set. The
            // crosshair, surface and sync updates run only after the coordinate has been set.
            viewer.setCurrentOverlay(vol); //set overlay to clicked one
            viewer.setCurrentTimepoint(timepoint,vol); //set the timepoint
            viewer.setCurrentCoordinate(coor, true, -1); //set coordinates
            viewer.updateScreenSliceTransforms(); //update crosshair location
            viewer.updateSurface();
            viewer.updateSync();
        }
    }

    //add row to table
    public void makeLine(final AnalysisPointImpl poi) {
        // addLine is private, so this is the way in for new rows. The work is handed to
        // SwingWidgetUtilities.invokeLaterSafely rather than run directly in the caller.
        SwingWidgetUtilities.invokeLaterSafely(new Runnable() { public void run() {
            addLine(poi);
        }});
    }

    /**
     * Only repaints; the model is unchanged. The renderers read each point's current state again,
     * such as a closed viewer or a switch between world and voxel coordinates.
     */
    public void updateTable() {
        this.table.repaint();
        this.table.getTableHeader().repaint();
    }

    private void addLine(AnalysisPointImpl poi) {
        long diff;
        long timestamp = new Date().getTime();

        // Example: points added at 1000 ms and 2500 ms differ by 1500, so both keep the border. A
        // point added at 5000 ms differs by 2500, so all flags are cleared before the new point is
        // flagged.
        diff = (timestamp - lastAddedTimestamp);

        //if it's been more than two seconds since the last point added, clear the border flag
        if (diff>2000) {
            clearRecentFlags();
        }

        // The new point is flagged after the clear, so it keeps its border even when the older
        // points lose theirs.
        poi.setAddBorder(true);
        lastAddedTimestamp=timestamp;
        // Set before addRow so the scroll bar adjustment that follows the new row jumps to the
        // bottom.
        isAddingNewLine = true;
        Object[] data = new Object[numColumns];

        for (int ctr=0; ctr<numColumns; ctr++) {
            data[ctr] = poi;
        }

        model.addRow(data); //every cell of the row holds the point
        manager.lineAdded();

        ((DefaultTableModel) rowTable.getModel()).fireTableDataChanged();
        rowTable.repaint();
        this.repaint();
    }

    /**
     * Removes the border flag from every point in the table, reading each row's point from column
     * 0.
     */
    private void clearRecentFlags() {
        int numRows;

        numRows = this.table.getRowCount();

        for (int ctrR=0; ctrR<numRows; ctrR++) {
            AnalysisPointImpl poi = (AnalysisPointImpl) this.table.getValueAt(ctrR,0);
            poi.setAddBorder(false);
        }
    }

    public StatisticsTable getTable() {
        return this.table;
    }

    /**
     * Returns the value as one CSV field, quoted when it holds a comma, quote or line break.
     */
    static String csvField(Object value) {
        // String.valueOf turns null into the text "null". Text with no comma, quote, CR or LF is
        // returned unchanged.
        String text = String.valueOf(value);
        if (text.indexOf(',')<0 && text.indexOf('"')<0 && text.indexOf('\n')<0 && text.indexOf('\r')<0) {
            return text;
        }
        // Examples: a,b becomes "a,b", and say "hi" becomes "say ""hi""". Doubling the inner
        // quotes keeps them inside one field.
        return "\"" + text.replace("\"", "\"\"") + "\"";
    }

    //export to CSV file
    public void export() {
        // Asks for the target file, starting in the last load directory with stats.csv suggested.
        // A cancelled dialog gives null and nothing is written.
        PrintWriter writer = null;

        String oldDir = mango.getLoadFileDirectory();
        File startFile = new File(oldDir,"stats.csv");
        File selectedFile  = SaveFileDialog.showSaveFileChooser
                (this.manager.getFrame(),mango.getLoadFileDirectory(), startFile.getName());
        if (selectedFile!=null) {
            try {
                writer        = new PrintWriter(new BufferedWriter(new FileWriter(selectedFile)));

                // Twelve header names, written in the same order as the fields printed for each
                // row below.
                String headers1 = "Viewer,Image,Type,Value,X,Y,Z,Series,Label 1,Label 2,Label 3,Label 4";
                writer.println(headers1);

                int numRows = this.table.getRowCount();

                for (int ctrR=0; ctrR<numRows; ctrR++) {
                    AnalysisPointImpl poi = (AnalysisPointImpl) this.table.getValueAt(ctrR,0);
                    // Names, description and labels pass through csvField. The value and
                    // coordinates are written as they are, and the value is not formatted as in
                    // the table's Value column.
                    writer.print(csvField(poi.getViewerName()) + ",");
                    writer.print(csvField(poi.getName()) + ",");
                    writer.print(csvField(poi.getDescription()) + ",");

                    Coordinate4D coor = poi.getCoordinate();
                    writer.print(poi.getValue() + ",");
                    // These coordinate strings come from the same renderer methods as the table.
                    // Whether world or voxel mode is active at export time decides the numbers
                    // written.
                    writer.print(cellRenderer.getCoordinateStringX(poi,coor) + ",");
                    writer.print(cellRenderer.getCoordinateStringY(poi,coor) + ",");
                    writer.print(cellRenderer.getCoordinateStringZ(poi,coor) + ",");
                    writer.print(cellRenderer.getCoordinateStringT(poi,coor) + ",");

                    String[] labels = poi.getLabels();

                    // Labels are joined by commas with no trailing comma, and a null entry leaves
                    // its field empty. With no label array, the line ends right after the series
                    // field's comma.
                    if (labels!=null) {
                        for (int ctr=0; ctr<labels.length; ctr++) {
                            if (labels[ctr]!=null) writer.print(csvField(labels[ctr]));
                            if (ctr<labels.length-1) writer.print(",");
                        }
                    }

                    writer.println();
                }
            } catch (Exception ex) {
                AppLogger.error(ex);
                mango.showErrorDialog("Problem writing stats file!", "File Write Error");
            } finally {
                // The writer is closed in every case. If opening the file failed, writer is still
                // null, and the exception from close is caught and logged as a warning.
                try{writer.close();}  catch (Exception ex) { AppLogger.warn(ex); }
            }
        }
    }

    //***** mouse listener interface


    public void mouseClicked(MouseEvent e) {

    }

    public void mousePressed(MouseEvent me) {
        // rowAtPoint gives -1 when the press lands below the last row.
        this.pressedRow = this.table.rowAtPoint(me.getPoint());
    }

    public void mouseReleased(MouseEvent me) {
        int releasedRow = this.table.rowAtPoint(me.getPoint());

        // Navigation needs the press and release on the same row, so dragging from one row to
        // another does not move the viewer.
        if (this.pressedRow>=0 && this.pressedRow==releasedRow) {
            this.goToCoordinate(this.pressedRow);
        }

        // Reset so the next release needs its own press.
        this.pressedRow = -1;
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }
}
