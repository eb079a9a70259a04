/*
 * Builds a chooser panel that lists DICOM series, one table row per series, and opens a series in
 * a viewer when its row's Open button is clicked. The constructor reads the first image of each
 * series into per-row text arrays. The renderers read those arrays with per-column indices that
 * header clicks cycle through. Opening a series hands it to the Mango parent and records the
 * returned viewer for that row. Viewer-closing callbacks and updateTable then recompute which rows
 * still have a live viewer, which drives the row background colours.
 */
package edu.garsalio.ric.mango.dialogs.dicomchooser;

import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.components.MangoNumberFormatter;
import edu.garsalio.ric.mango.platform.Platform;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.mango.viewerslice.core.ViewerListener;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.volume.formats.dicom.DICOM;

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
import java.io.IOException;
import java.net.URI;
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

/**
 * Serves as both the action listener for every row's Open button and the viewer listener for every
 * viewer it opens, so the row state can follow viewers as they close.
 */
public class DicomChooserTable extends JPanel implements ActionListener, ViewerListener {
    /**
     * One list per row of the viewers opened from that series; a slot stays null until that row is
     * first opened.
     */
    private Vector[] 
            viewers;
    /**
     * headerColPrimed holds one hover flag for each of the three cycling columns; isOpen and
     * openAttempt hold one flag per row and choose its background colour.
     */
    private boolean[] 
            headerColPrimed,
            isOpen,
            openAttempt;
    /**
     * Shared by every row: each one selects which entry of the matching name array and per-row
     * text array columns 0, 1 and 2 currently show.
     */
    private int descriptionIndex,
            dimensionsIndex,
            slicesIndex;
    
    private final JTable table;
    private final Mango mango;
    /**
     * Precomputed per-row text, indexed [row][choice], where choice matches DESCRIPTION_NAMES,
     * DIMENSION_NAMES and SLICE_NAMES respectively.
     */
    private final String[][] 
            descriptions,
            dimensions,
            slices;
    /**
     * Series in the iteration order of the collection given to the constructor; the array index is
     * the number carried in each button's action command.
     */
    private final Vector<DICOM>[] dicoms;
    
    private static final Color 
            IS_OPEN_COLOR = new Color(50, 151, 255),
            OPEN_ATTEMPT_COLOR = new Color(195, 238, 255);
    private static final Font FONT = new Font("SansSerif", Font.BOLD, 12);
    private static final String[]
            DESCRIPTION_NAMES = {"Series Description", "Study Description", "Patient Name", "Patient ID", "Study Date", "Filename"},
            DIMENSION_NAMES = {"Image Dimensions", "Voxel Dimensions"},
            SLICE_NAMES = {"Slices", "Slice Size", "Direction"};
    private static final int
            NUM_DESCRIPTION_ELEMENTS = DESCRIPTION_NAMES.length,
            NUM_DIMENSION_ELEMENTS = DIMENSION_NAMES.length,
            NUM_SLICE_ELEMENTS = SLICE_NAMES.length;
    private static final long serialVersionUID = 1L;
    
    public static final MangoNumberFormatter FORMATTER = new MangoNumberFormatter(0);
    public static final String TEXT_BY = " x ";
    
    /**
     * Shows the row's Open button for the button column and, for columns 0 to 2, replaces whatever
     * the model holds with the text picked by the current index, so only column 3's model value is
     * actually used.
     */
    class CustomCellRenderer extends DefaultTableCellRenderer {
        private static final long serialVersionUID = 1L;
        
        @Override
        public Component getTableCellRendererComponent(JTable aTable, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
        
            // The button is returned as the painted component; it never gets mouse events itself,
            // which is why the table's mouse listener drives it.
            if(value instanceof JToggleButton) {
                return (JToggleButton)value;
            }
            
            Component cell = super.getTableCellRendererComponent(aTable, value, isSelected, hasFocus, row, column);
            
            if(column == 0) {
                setText(descriptions[row][descriptionIndex]);
            } else if(column == 1) {
                setText(dimensions[row][dimensionsIndex]);
            } else if(column == 2) {
                setText(slices[row][slicesIndex]);
            }
            
            // Blue means at least one live viewer still shows this series; pale blue means it was
            // opened before but no live viewer remains.
            if(isOpen[row]) {
                setBackground(IS_OPEN_COLOR);
            } else if(openAttempt[row]) {
                setBackground(OPEN_ATTEMPT_COLOR);
            } else {
                setBackground(Color.WHITE);
            }
            setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
            return cell;
        }
    }
    
    /**
     * Labels the three cycling columns with the current choice plus a marker glyph, using a
     * different glyph pair on Mac. A filled glyph marks the column under the mouse.
     */
    class CustomHeaderRenderer extends DefaultTableCellRenderer {
        private static final long serialVersionUID = 1L;
        
        @Override
        public Component getTableCellRendererComponent(JTable aTable, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
            
            Component cell = super.getTableCellRendererComponent(aTable, value, isSelected, hasFocus, row, column);
            setBorder(BorderFactory.createLineBorder(Color.WHITE));
            
            if(column == 0) {
                setText(DESCRIPTION_NAMES[descriptionIndex]);
            } else if(column == 1) {
                setText(DIMENSION_NAMES[dimensionsIndex]);
            } else if(column == 2) {
                setText(SLICE_NAMES[slicesIndex]);
            }
            
            // Column 3 holds the buttons and has no choices, so it gets no marker.
            if(column < 3) {
                if(headerColPrimed[column]) {
                    setText(getText() + (Platform.MAC ? " \u25be" : " \u2794"));
                } else {
                    setText(getText() + (Platform.MAC ? " \u25bf" : " \u27a4"));
                }
            }
            
            // Only the button column's header value is a single space, so that header is painted
            // white and the others light grey.
            if(value.toString().equals(" ")) {
                cell.setBackground(Color.WHITE);
            } else {
                cell.setBackground(Color.LIGHT_GRAY);
            }
            cell.setFont(FONT);
            
            return cell;
        }
    }

    /**
     * Expects each non-empty series to hold at least one DICOM, since element 0 is read for the
     * row text. A null series produces no row.
     */
    protected DicomChooserTable(Mango parent, Collection<Vector<DICOM>> values) {
        mango = parent;
        
        // Copies the collection into an array so each series gets a fixed index shared by all the
        // per-row arrays.
        Object[] obs = values.toArray();
        dicoms = (Vector<DICOM>[])new Vector[obs.length];
        for(int ctr = 0; ctr < obs.length; ctr++) {
            dicoms[ctr] = (Vector<DICOM>)obs[ctr];
        }
        
        openAttempt = new boolean[obs.length];
        isOpen = new boolean[obs.length];
        viewers = new Vector[obs.length];
        // Sized by the slice name count, which is three, matching the three cycling columns.
        headerColPrimed = new boolean[NUM_SLICE_ELEMENTS];
        descriptions = new String[obs.length][NUM_DESCRIPTION_ELEMENTS];
        dimensions = new String[obs.length][NUM_DIMENSION_ELEMENTS];
        slices = new String[obs.length][NUM_SLICE_ELEMENTS];
        descriptionIndex = 0;
        dimensionsIndex = 0;
        slicesIndex = 0;
        JToggleButton[] buttons = new JToggleButton[obs.length];
        DefaultTableModel model = new DefaultTableModel();
        
        // Cells are never editable, so the toggle buttons are operated by the mouse listener below
        // rather than by a cell editor.
        table = new JTable() {
            private static final long serialVersionUID = 1L;

            @Override
            public boolean isCellEditable(int row, int col) {
                return false;
            }

            @Override
            public boolean isCellSelected(int row, int col) {
                return false; // Let the CellRenderer handle painting the background for selected cells.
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
        table.getTableHeader().getColumnModel().getColumn(0).setHeaderValue(DESCRIPTION_NAMES[descriptionIndex]);
        table.getTableHeader().getColumnModel().getColumn(1).setHeaderValue(DIMENSION_NAMES[dimensionsIndex]);
        table.getTableHeader().getColumnModel().getColumn(2).setHeaderValue(SLICE_NAMES[slicesIndex]);
        // The button column's header is a single space, which the header renderer uses to tell it
        // apart.
        table.getTableHeader().getColumnModel().getColumn(3).setHeaderValue(" ");
        table.getColumnModel().getColumn(0).setPreferredWidth(225);
        table.getColumnModel().getColumn(1).setPreferredWidth(150);
        table.getColumnModel().getColumn(2).setPreferredWidth(125);

        final JTableHeader tableHeader = table.getTableHeader();
        final JTable tableF = table;
        final JToggleButton[] buttonsF = buttons;
        
        // Emulates a push button inside a non-editable table: press selects the button under the
        // mouse, release clicks it only if it is still selected, and leaving the table clears
        // every button.
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseExited(MouseEvent me) {
                for(JToggleButton element : buttonsF) element.setSelected(false);
                tableF.repaint();
            }
            
            @Override
            public void mousePressed(MouseEvent me) {
                // Only presses in the button column arm a button; presses elsewhere in a row do
                // nothing.
                if(tableF.rowAtPoint(me.getPoint()) != -1 && tableF.columnAtPoint(me.getPoint()) == tableF.convertColumnIndexToView(3)) {
                    JToggleButton button = (JToggleButton)tableF.getValueAt(tableF.rowAtPoint(me.getPoint()), tableF.convertColumnIndexToView(3));
                    button.setSelected(true);
                    tableF.repaint();
                }
            }
            
            @Override
            public void mouseReleased(MouseEvent me) {
                // The release is looked up by its own row, so pressing one row's button and
                // releasing over another row fires nothing, because that row's button was never
                // selected.
                if(tableF.rowAtPoint(me.getPoint()) != -1) {
                    JToggleButton button = (JToggleButton)tableF.getValueAt(tableF.rowAtPoint(me.getPoint()), tableF.convertColumnIndexToView(3));

                    // doClick fires actionPerformed with the button's "Open: n" command.
                    if(button.isSelected()) {
                        button.doClick();
                    }
                    for(JToggleButton element : buttonsF) element.setSelected(false);
                    tableF.repaint();
                }
            }
        });
        
        final JTableHeader tableHeaderF = tableHeader;
        tableHeader.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseExited(MouseEvent me) {
                // Both names refer to the same array as headerColPrimed, so these three
                // assignments clear hover flags 2, 1 and 0 when the mouse leaves the header.
                boolean[] 
                        primed = headerColPrimed,
                        primedAlias = headerColPrimed;
                
                headerColPrimed[NUM_SLICE_ELEMENTS-1] = false;
                primedAlias[NUM_SLICE_ELEMENTS-2] = false;
                primed[NUM_SLICE_ELEMENTS-3] = false;
                
                tableHeaderF.repaint();
            }
            
            @Override
            public void mousePressed(MouseEvent me) {
                // Each click on a cycling column's header advances that column to its next choice
                // and repaints both header and body, since every row's text depends on the shared
                // index.
                int columnNum = tableHeaderF.columnAtPoint(me.getPoint());
                
                if(columnNum == tableF.convertColumnIndexToView(0)) {
                    descriptionIndex++;
                    // Wraps around: with six description choices, index 5 becomes 6 % 6 = 0, back
                    // to "Series Description"; the two dimension choices simply alternate.
                    descriptionIndex = descriptionIndex % NUM_DESCRIPTION_ELEMENTS;
                    tableHeaderF.repaint();
                    tableF.repaint();
                } else if(columnNum == tableF.convertColumnIndexToView(1)) {
                    dimensionsIndex++;
                    dimensionsIndex = dimensionsIndex % NUM_DIMENSION_ELEMENTS;
                    tableHeaderF.repaint();
                    tableF.repaint();
                } else if(columnNum == tableF.convertColumnIndexToView(2)) {
                    slicesIndex++;
                    slicesIndex = slicesIndex % NUM_SLICE_ELEMENTS;
                    tableHeaderF.repaint();
                    tableF.repaint();
                }
            }
        });
        tableHeader.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseMoved(MouseEvent me) {
                int columnNum = tableHeaderF.columnAtPoint(me.getPoint());
                
                // Exactly the column under the pointer is primed; a pointer over the button
                // column, or off all columns, primes none.
                headerColPrimed[0] = columnNum == tableF.convertColumnIndexToView(0);
                headerColPrimed[1] = columnNum == tableF.convertColumnIndexToView(1);
                headerColPrimed[2] = columnNum == tableF.convertColumnIndexToView(2);
                
                tableHeaderF.repaint();
            }
        });
        
        // Fills every text choice up front so that cycling a header only changes an index and
        // never re-reads DICOM data.
        for(int ctr = 0; ctr < dicoms.length; ctr++) {
            if(dicoms[ctr] == null) continue;
            
            DICOM dcm = dicoms[ctr].elementAt(0);
            descriptions[ctr][0] = dcm.getSeriesDescription();
            descriptions[ctr][1] = dcm.getStudyDescription();
            descriptions[ctr][2] = dcm.getPatientName();
            descriptions[ctr][3] = dcm.getPatientID();
            descriptions[ctr][4] = dcm.getStudyDate();
            descriptions[ctr][5] = dcm.getImageFilename();
            
            // For mosaic images, the in-plane size comes from the acquisition matrix rather than
            // the image's row and column counts.
            if(dcm.isMosaic()) {
                dimensions[ctr][0] = dcm.getAcquisitionMatrix()[0] + TEXT_BY + dcm.getAcquisitionMatrix()[1];
            } else {
                dimensions[ctr][0] = dcm.getCols() + TEXT_BY + dcm.getRows();
            }
            dimensions[ctr][1] = FORMATTER.format(dcm.getColSpacing()) + TEXT_BY + FORMATTER.format(dcm.getRowSpacing());
            int numSlices;
            int numFrames;
            if(dcm.isMosaic()) {
                int[] matSize = dcm.getAcquisitionMatrix();
                int cols = dcm.getCols();
                int rows = dcm.getRows();
                // A mosaic packs slices in a grid. For example, 384 columns and 384 rows with an
                // acquisition matrix of 64 by 64 give (384/64)*(384/64) = 36 slices, and each
                // DICOM in the series counts as one frame.
                numSlices = (cols/matSize[1])*(rows/matSize[0]);
                numFrames = dicoms[ctr].size();
            } else {
                numSlices = dicoms[ctr].size();
                numFrames = 0;
            }
            // The frame count is appended only when above one, so a non-mosaic row with 20 images
            // reads just "20", while a mosaic series of 50 images reads "36 (50 frames)".
            slices[ctr][0] = numSlices + (numFrames>1 ? " (" + numFrames + " frames)" : "");
            slices[ctr][1] = FORMATTER.format(dcm.getSliceThickness());
            // Converts the orientation label to sentence case, e.g. "AXIAL" becomes "Axial"; a
            // null label is stored as is.
            String dirString = dcm.makeImageOrientationLabelFromImageOrientationPatient();
            if(dirString != null) {
                dirString = dirString.toLowerCase();
                dirString = String.valueOf(dirString.charAt(0)).toUpperCase() + dirString.substring(1);
            }
            slices[ctr][2] = dirString;
            
            int rows = dcm.getRows();
            int cols = dcm.getCols();
            // The action command carries the series index, which actionPerformed parses back out.
            buttons[ctr] = new JToggleButton("Open");
            buttons[ctr].setActionCommand("Open: " + ctr);
            buttons[ctr].addActionListener(this);
            buttons[ctr].setMargin(new Insets(0, 0, 0, 0));
            // Row order follows dicoms order. The first three model values are replaced by the
            // cell renderer at paint time.
            model.addRow(new Object[]{descriptions[ctr][0], rows + TEXT_BY + cols, slices, buttons[ctr]});
        }
        
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        // The header is added as an ordinary child above the table, so it sits inside the scrolled
        // view and scrolls with the rows.
        mainPanel.add(table.getTableHeader());
        mainPanel.add(table);
        
        JScrollPane scroller = new JScrollPane(mainPanel);
        
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        add(scroller);
        
        // Over 15 series, the panel is capped at a fixed size so the scroll pane scrolls;
        // otherwise it sizes to its content.
        if(dicoms.length > 15) {
            setPreferredSize(new Dimension(625, 200));
        }
        
        setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
    }
    
    /**
     * Opens the series behind the clicked button. Every click adds another viewer to that row's
     * list, so one series can be shown in several viewers at once.
     */
    @Override
    public void actionPerformed(ActionEvent ae) {
        String command = ae.getActionCommand();
        
        if(command.indexOf("Open:") != -1) {
            // "Open: " is six characters, so "Open: 12" yields index 12.
            int index = Integer.parseInt(command.substring(6));
            Vector<DICOM> chosenDICOM = dicoms[index];
            
            // Builds canonical file URIs for every image in the series, in series order.
            if(chosenDICOM.elementAt(0).isFileSet()) { // Open the series from its image files.
                URI[] files = new URI[chosenDICOM.size()];
                int fileIndex = 0;
                Enumeration<DICOM> en = chosenDICOM.elements();
                
                while(en.hasMoreElements()) {
                    try {
                        // fileIndex advances before the URI is built, so an image whose path
                        // cannot be resolved is logged and leaves its slot null.
                        files[fileIndex++] = new File(en.nextElement().getImageFile()).getCanonicalFile().toURI();
                    } catch(IOException ex) {
                        AppLogger.warn(ex);
                    }
                }
                
                // openAttempt is set before updateTable runs, so a row stays pale blue if its
                // viewer later dies.
                openAttempt[index] = true;
                if(viewers[index] == null) {
                    viewers[index] = new Vector();
                }
                // Registers this panel as the viewer's listener, so its closing comes back through
                // viewerClosing.
                viewers[index].add(mango.addViewer(files, this));
                updateTable();
            } else { // Otherwise open the already parsed DICOM objects directly.
                int size = chosenDICOM.size();
                DICOM[] dicomArray = new DICOM[size];
                for(int ctr = 0; ctr < size; ctr++) {
                    dicomArray[ctr] = chosenDICOM.elementAt(ctr);
                }

                // The first image's file is passed along with the parsed objects.
                File chosenFile = new File(dicomArray[0].getImageFile());
                
                openAttempt[index] = true;
                if(viewers[index] == null) {
                    viewers[index] = new Vector();
                }
                viewers[index].add(mango.addViewer(dicomArray, chosenFile, this));
                updateTable();
            }
        }
    }
    
    public JTable getTable() {
        return table;
    }

    /**
     * Drops the closing viewer from whichever row lists it, then recomputes every row's open
     * state.
     */
    @Override
    public void viewerClosing(SliceViewer ov) {
        for(Vector viewer : viewers) {
            if(viewer != null && viewer.contains(ov)) {
                viewer.remove(ov);
            }
        }
        
        updateTable();
    }
    
    /**
     * Unregisters this panel from every viewer it opened, so viewers that outlive the chooser no
     * longer call back into it.
     */
    protected void parentIsClosing() {
        for(Vector viewer : viewers) {
            if(viewer != null) {
                Enumeration en = viewer.elements();
                while(en.hasMoreElements()) {
                    ((SliceViewer)en.nextElement()).removeListener(this);
                }
            }
        }
    }

    /**
     * Prunes dead viewers from each row's list and marks a row open only if a viewer remains; rows
     * never opened keep a null list and isOpen false.
     */
    private void updateTable() {
        for(int ctr = 0; ctr < viewers.length; ctr++) {
            if(viewers[ctr] != null) {
                // Walks backwards so removing an element does not shift the indices still to be
                // visited.
                for(int vctr = viewers[ctr].size() - 1; vctr >= 0; vctr--) {
                    SliceViewer ov = (SliceViewer)viewers[ctr].elementAt(vctr);
                    if(ov.isDead()) {
                        viewers[ctr].removeElementAt(vctr);
                    }
                }
                
                // A row whose last viewer has died goes back to the openAttempt colour on the next
                // repaint.
                isOpen[ctr] = viewers[ctr].size() > 0;
            }
        }
        
        table.repaint();
    }
}
