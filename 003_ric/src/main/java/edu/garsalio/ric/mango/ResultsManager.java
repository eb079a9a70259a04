package edu.garsalio.ric.mango;

import edu.garsalio.ric.utilities.DisplayNumberFormatter;
import edu.garsalio.ric.utilities.FileChooserSave;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.Coordinate4D;
import edu.garsalio.ric.volume.ImageStats;
import edu.garsalio.ric.volume.Volume;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;

/**
 * Statistics window. Each result is kept as a 22-slot row in storedData and shown as an 11-column
 * table row. The slots are: 0 viewer, 1 description, 2 size, 3-5 max location, 6 max time, 7 max
 * value, 8-12 the same five for the minimum, 13-17 the same five for the centroid, 18 mean, 19 SD,
 * 20 sum and 21 voxel count. storedData, buttons and the table model stay aligned by row index, so
 * every add or remove has to touch all three.
 */
public class ResultsManager extends JFrame implements ActionListener {
    /** Serial version */
    static private final long serialVersionUID = 1L;

    /** Main GUI */
    private MangoExecutive mango;

    /** JTable */
    private JScrollPane scroller;
    private JScrollBar scrollBar;
    protected JTable table;
    private DefaultTableModel model;
    private CustomTableCellRenderer cellRenderer;
    private CustomHeaderRenderer headerRenderer;
    private JPanel buttonPanel;

    /** Full data of each row */
    private Vector<Object[]> storedData = new Vector<Object[]>();

    /** Buttons in coordinate column */
    private Vector<JToggleButton> buttons = new Vector<JToggleButton>();

    /** Status variables */
    private boolean initialized;
    private boolean isAddingNewLine;
    private boolean maxMode;
    private boolean minMode;
    private boolean comMode;
    private boolean headerPrimed;
    private boolean headerPrimedSize;
    private boolean sizeMode;
    private boolean numMode;

    /** Parameters for table display */
    private Dimension startSize = new Dimension(870, 100);
    private final Font boldFont = new Font("SansSerif", Font.BOLD, 12);
    private final Font boldFontSmall = new Font("SansSerif", Font.BOLD, 10);
    private final Color cellSelectedColor = new Color(177, 222, 255);
    private final DisplayNumberFormatter numberFormatter = new DisplayNumberFormatter();
    /**
     * valueFormatter, built with 1, formats the max, min and centroid values. numberFormatter
     * formats coordinates.
     */
    private final DisplayNumberFormatter valueFormatter = new DisplayNumberFormatter(1);
    public final Color HEADER_COLOR_SPECIAL = new Color(150, 150, 150);
    public final int BUTTON_PANEL_HEIGHT = 24;

    /**
    * Constructor
    * @param aMango MangoExecutive
    */
    public ResultsManager(MangoExecutive aMango) {
        // Set defaults
        initialized = false;
        // Max location and physical size are the starting modes. From here on exactly one of
        // maxMode, minMode and comMode is true.
        maxMode = true;
        sizeMode = true;

        // Set reference to main GUI
        mango = aMango;

        // Create an table
        create();
    } // end Constructor

    /** Clear */
    public void clear() {
        // Set references to null
        mango = null;
        // After this, fields that the other methods dereference are null, so the manager cannot be
        // used again.
        scroller = null;
        scrollBar = null;
        table = null;
        model = null;
        cellRenderer = null;
        headerRenderer = null;
        buttonPanel = null;

        // Remove lists
        if (storedData != null) {
            storedData.clear();
            storedData = null;
        } // end if

        if (buttons != null) {
            buttons.clear();
            buttons = null;
        } // end if
    } // end clear

    /** Create the dialog box and set its elements */
    private void create() {
        // Hide the window on close
        setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);

        // Create components
        makeComponents();

        // Disable keyboard from table and scrollpane
        table.setFocusable(false);
        // With the table and scroller unfocusable, keyboard focus stays on the frame.
        scroller.setFocusable(false);

        // Add frame as source of events
        KeyEventManager.addSource(this);

        // Add to panel
        getContentPane().add(scroller, BorderLayout.CENTER);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);

        // Add window listener to respond to iconification
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowDeiconified(WindowEvent we) {
                // Closing only hides the frame, so restoring it from the icon also makes it
                // visible again.
                setVisible(true);
            } // end windowDeiconified
        });

        // Set titles, background colors, size, location of upper left corner
        setIconImage(Constants.APP_ICON.getImage());
        setBackground(Color.LIGHT_GRAY);
        setTitle("Statistics");
        setSize(startSize);

        // Only set location if not visible
        if (!isVisible()) {
            // Re-center in the toolbox
            if (!mango.isApplet()) {
                // Set only while hidden: centered on the toolbox, or on the applet component when
                // running as an applet.
                setLocation(DisplayInfo.getCenterDialogLocation((Component)mango.getToolBox(),
                getSize()));
            // Re-center in the applet
            } else {
                setLocation(DisplayInfo.getCenterDialogLocation((Component)mango, getSize()));
            } // else
        } // end if
    } // end create

    /** Render the data cells */
    class CustomTableCellRenderer extends DefaultTableCellRenderer {
        private static final long serialVersionUID = 1L;

        @Override
        public Component getTableCellRendererComponent(JTable aTable, Object value,
        boolean isSelected, boolean hasFocus, int row, int column) {
            // Get the value
            if (value == null || value.toString() == null) {
                // A null value is read back from the table so the type checks below see the stored
                // object.
                value = aTable.getValueAt(row, column);
            } // end if

            // Column 0 holds a String instead of a viewer for surface rows and, after
            // replaceViewerWithString, for closed viewers. Such rows get italics in column 0 and
            // no go-to button.
            Component cell = null;

            // Determine if this is a viewer in the closed state
            boolean isClosedViewer = (aTable.getValueAt(row, 0) instanceof String);

            // Viewer and text columns
            if ((value instanceof String) || (value instanceof MangoSliceViewer)) {
                // Initialize
                cell = super.getTableCellRendererComponent(aTable, value, isSelected, hasFocus,
                row, column);

                // Get the cell text
                String amount = value.toString();

                // Set font style
                if (isClosedViewer && column == 0) {
                    cell.setFont(cell.getFont().deriveFont(Font.ITALIC));
                } // end if

                // Any text cell containing one of these tags takes the matching ROI color. Tags
                // are tried in the order r, g, b, m, c, y, o, s, against indices 0 to 7 of
                // ScreenSlice.roiColors.
                if (amount.indexOf("OI (r)") != -1) {
                    cell.setBackground(ScreenSlice.roiColors[0]);
                } else if(amount.indexOf("OI (g)") != -1) {
                    cell.setBackground(ScreenSlice.roiColors[1]);
                } else if (amount.indexOf("OI (b)") != -1) {
                    cell.setBackground(ScreenSlice.roiColors[2]);
                } else if (amount.indexOf("OI (m)") != -1) {
                    cell.setBackground(ScreenSlice.roiColors[3]);
                } else if (amount.indexOf("OI (c)") != -1) {
                    cell.setBackground(ScreenSlice.roiColors[4]);
                } else if (amount.indexOf("OI (y)") != -1) {
                    cell.setBackground(ScreenSlice.roiColors[5]);
                } else if (amount.indexOf("OI (o)") != -1) {
                    cell.setBackground(ScreenSlice.roiColors[6]);
                } else if (amount.indexOf("OI (s)") != -1) {
                    cell.setBackground(ScreenSlice.roiColors[7]);
                } else {
                    // Cell color
                    if (isSelected) {
                        cell.setBackground(cellSelectedColor);
                    } else {
                        cell.setBackground(Color.WHITE);
                    } // end else
                } // end else

                //Set foreground color
                cell.setForeground(Color.BLACK);
            // Location columns (= custom coordinates)
            } else if (value instanceof StatisticsCoordinate) {
                // The same StatisticsCoordinate object fills columns 3, 4 and 5, and the column
                // number picks which axis is printed.
                StatisticsCoordinate statCoord = (StatisticsCoordinate)value;
                Coordinate coor = statCoord.coordinate;

                // Convert values to World mode, if selected
                double xLoc, yLoc, zLoc;
                if (mango.getToolBox().isWorldMode()) {
                    Coordinate origin = statCoord.origin;
                    // A world value is the offset from the viewer origin times the voxel size. y
                    // and z are negated, so they grow opposite to the voxel index. For example,
                    // xDbl 100, origin x 90 and xSize 2 give 20, and yDbl 100, origin y 120 and
                    // ySize 2 give 40.
                    xLoc = (coor.xDbl - origin.xInt) * statCoord.xSize;
                    yLoc = (origin.yInt - coor.yDbl) * statCoord.ySize;
                    zLoc = (origin.zInt - coor.zDbl) * statCoord.zSize;
                // Voxel mode
                } else {
                    xLoc = coor.xDbl;
                    yLoc = coor.yDbl;
                    zLoc = coor.zDbl;
                } // end else

                // Set text
                String text = "";

                // Any other column receiving a coordinate prints an empty string.
                if (column == 3) {
                    text = numberFormatter.format(xLoc);
                } else if (column == 4) {
                    text = numberFormatter.format(yLoc);
                } else if (column == 5) {
                    text = numberFormatter.format(zLoc);
                } // end else if

                // Initialize
                cell = super.getTableCellRendererComponent(aTable, text, isSelected, hasFocus, row,
                column);

                // Cell color
                if (isSelected) {
                    cell.setBackground(cellSelectedColor);
                } else {
                    cell.setBackground(Color.WHITE);
                } // end else

                // Set foreground color
                cell.setForeground(Color.BLACK);
            // Text with custom background color
            } else if (value instanceof Object[]) {
                // Get text
                cell = super.getTableCellRendererComponent(aTable,
                ((Object[])value)[0], isSelected, hasFocus, row, column);

                // Get color
                Color aColor = (Color)((Object[])value)[1];
                // A cell may hold a text-and-Color pair from makeLogicalLine. Plain white is drawn
                // as light gray (225, 225, 225) instead.
                if (aColor.equals(Color.WHITE)) {
                    aColor = new Color(225, 225, 225);
                } // end if

                // Set background color
                cell.setBackground(aColor);

                // Set foreground color
                cell.setForeground(Color.BLACK);
            } // end else

            // Check if this is a surface
            boolean isSurface = (aTable.getValueAt(row, 0).toString().indexOf("Surface:") != -1);

            // Add a button to the value column
            if ((!isSurface) && (column == 7) && (!isClosedViewer)) {
                // The value column gets the go-to button except on surface and closed-viewer rows,
                // which goToCoordinate would ignore anyway.
                return makeButtonPanel(cell, row);
            } else {
                return cell;
            } // end else
        } // end getTableCellRendererComponent
    } // end CustomTableCellRenderer

    /** Add a button to a coordinate column corresponding to a line number */
    public void addButton() {
        // 20 by 20 pixels, matching the 20-pixel hit zone used by the table's mouse listener. The
        // "Pressed" command routes it to goToCoordinate.
        JToggleButton button = new JToggleButton("\u21B5");
        button.setPreferredSize(new Dimension(20, 20));
        button.setMargin(new Insets(0, 0, 0, 0));
        button.setFont(boldFontSmall);
        button.setBorder(BorderFactory.createRaisedBevelBorder());
        button.addActionListener(this);
        button.setActionCommand("Pressed");
        buttons.add(button);
    } // end addButton

    /** Make a custom panel containing a toggle button */
    public JPanel makeButtonPanel(Component cell, int row) {
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(cell, BorderLayout.CENTER);
        // Fails if the row has no button yet. A fresh panel wraps the cell and the shared button
        // on every paint.
        panel.add(buttons.elementAt(row), BorderLayout.EAST);
        panel.setBorder(null);

        return panel;
    } // end makeButtonPanel

    /** Format the header */
    class CustomHeaderRenderer extends DefaultTableCellRenderer {
        private static final long serialVersionUID = 1L;

        /**
         * Column numbers here are view indices. Column reordering is disabled in makeComponents,
         * so they equal the model indices that columns 2 and 7 stand for.
         */
        @Override
        public Component getTableCellRendererComponent(JTable aTable, Object value,
        boolean isSelected, boolean hasFocus, int row, int column) {
            // Get the value and initialize
            Component cell = super.getTableCellRendererComponent(aTable, value, isSelected,
            hasFocus, row, column);

            // Set white border on all header cells
            setBorder(BorderFactory.createLineBorder(Color.WHITE));

            // Max/Min/COM columns
            if (column >= 3 && column <= 7) {
                // Set the background color of all header cells
                cell.setBackground(HEADER_COLOR_SPECIAL);

                // Modify text for max, min, and com columns to reflect user can click on this to toggle
                if (column == 7) {
                    // Indicate if primed
                    if (headerPrimed) {
                        // The marker glyph changes while the pointer is over the header, and Mac
                        // uses different glyphs.
                        setText(getText() + (mango.isMac() ? " \u25BE" : " \u2794"));
                    } else {
                        setText(getText() + (mango.isMac() ? " \u25BF" : " \u27A4"));
                    } // end else
                } // end if
            // Size or Voxels
            } else if (column == 2) {
                // Modify text for size column to reflect user can click on this to toggle
                // Indicate if primed
                if (headerPrimedSize) {
                    setText(getText() + (mango.isMac() ? " \u25BE" : " \u2794"));
                } else {
                    setText(getText() + (mango.isMac() ? " \u25BF" : " \u27A4"));
                } // end else
            // Other columns (gray)
            } else {
                cell.setBackground(Color.LIGHT_GRAY);
            } // end else

            // Set bold font for all cells
            cell.setFont(boldFont);

            return cell;
        } // end getTableCellRendererComponent
    } // end CustomHeaderRenderer

    /** Select all cells  */
    public void selectAll(boolean toggle) {
        if (toggle) {
           // Check if all rows are selected
            int num = model.getRowCount();
            // On an empty table every row counts as selected, so a toggling call only clears the
            // selection.
            boolean allSelected = true;
            for (int ctr = 0; ctr < num && allSelected; ctr++) {
                allSelected &= table.isRowSelected(ctr);
            } // end for

            // Deselect all if every row is selected
            if (allSelected) {
                table.clearSelection();
            // Select all otherwise
            } else {
                table.selectAll();
            } // end else
        } else {
            table.selectAll();
        } // end else
    } // end selectAll

    /** Delete the selected cells */
    public void delete() {
        // Remove rows that are selected
        // Must go from bottom up otherwise top rows will get deleted
        int num = model.getRowCount();

        // Store which are selected
        boolean[] selected = new boolean[num];
        // The selection is captured before any removal because removeRow shifts the rows below it,
        // and their selection with them.
        for (int ctr = 0; ctr < num; ctr++) {
            selected[ctr] = table.isRowSelected(ctr);
        } // end for

        // Remove from model and vector
        for (int ctr = num - 1; ctr >= 0; ctr--) {
            if (selected[ctr]) {
                // Walking down from the last index keeps the indices still to be visited valid.
                // The three parallel lists are trimmed together, so index i still names the same
                // result in each.
                model.removeRow(ctr);
                storedData.removeElementAt(ctr);
                buttons.removeElementAt(ctr);
            } // end if
        } // end for

        // Clear the selection
        table.clearSelection();
    } // end delete

    /** Copy the selected rows to the Clipboard, but split it into columns */
    public void copy() {
        // Add the rows to a string
        int numRows = model.getRowCount();
        // Copies only the 11 displayed columns. The location group is whichever of max, min or
        // centroid is showing, and column 2 holds size or voxels as shown. Values are
        // tab-separated, and each row ends with a tab and then a newline.
        int numCols = model.getColumnCount();
        String copyString = "";
        for (int ctrRow = 0; ctrRow < numRows; ctrRow++) {
            if (table.isRowSelected(ctrRow)) {
                for (int ctrCol = 0; ctrCol < numCols; ctrCol++) {
                    Object obj = table.getValueAt(ctrRow, ctrCol);

                    // Get the data for the location
                    if (obj instanceof StatisticsCoordinate) {
                        StatisticsCoordinate statCoord = (StatisticsCoordinate)obj;
                        Coordinate coor = statCoord.coordinate;

                        // Convert values to World mode, if selected
                        double xLoc, yLoc, zLoc;
                        if (mango.getToolBox().isWorldMode()) {
                            Coordinate origin = statCoord.origin;
                            xLoc = (coor.xDbl - origin.xInt) * statCoord.xSize;
                            yLoc = (origin.yInt - coor.yDbl) * statCoord.ySize;
                            zLoc = (origin.zInt - coor.zDbl) * statCoord.zSize;
                        // Voxel mode
                        } else {
                            xLoc = coor.xDbl;
                            yLoc = coor.yDbl;
                            zLoc = coor.zDbl;
                        } // end else

                        // Set data for this coordinate Mode
                        if (ctrCol == 3 || ctrCol == 8 || ctrCol == 13) {
                            // Coordinates are written unformatted, in world or voxel units
                            // according to the toolbox mode at copy time.
                            copyString += "" + xLoc;
                        } else if (ctrCol == 4 || ctrCol == 9 || ctrCol == 14) {
                            copyString += "" + yLoc;
                        } else if (ctrCol == 5 || ctrCol == 10 || ctrCol == 15) {
                            copyString += "" + zLoc;
                        } // end else if
                    // Row value
                    } else if (obj instanceof Object[]) {
                        copyString += ((Object[])obj)[0];
                    } else {
                        copyString += obj.toString();
                    } // end else

                    // Tab
                    copyString += '\t';
                } // end for ctrCol
                // CR
                copyString += '\n';
            } // end if
        } // end for ctrRow

        // Transfer string to the clipboard
        if (copyString != "") {
            // Create a StringSelection object
            StringSelection clipboardString = new StringSelection(copyString);

            // Add the StringSelection object to the system Clipboard.
            // This effectively removes the previous contents.
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(clipboardString, null);
        } // end if
    } // end copy

    /** Export data to a file */
    public void export() {
        // Get directory
        String oldDir = mango.getLoadFileDirectory();

        // Get file
        File selectedFile = null;
        // Only the name "stats.csv" reaches the chooser, which opens in the load directory.
        File startFile = new File(oldDir, "stats.csv");

        // Run the save file chooser
        if (mango.isMac()) {
            selectedFile = FileChooserSave.makeMacintoshSaveFileChooser(this,
            mango.getLoadFileDirectory(), startFile.getName());
        } else if (mango.isWindows() || mango.isUnix()) {
            // If the platform is none of Mac, Windows or Unix, no chooser runs and nothing is
            // written.
            selectedFile = FileChooserSave.makeWindowsSaveFileChooser(mango.getLoadFileDirectory(),
            startFile.getName());
        } // end else if

        // Check that a file was selected
        if (selectedFile != null) {
            // Write to file
            PrintWriter writer = null;
            try {
                // Initialize
                writer = new PrintWriter(new BufferedWriter(new FileWriter(selectedFile)));

                // Print header lines
                String headers = "Viewer,Description,Size,Voxels,Max, , ,    ,     ,Min, , ,    "
                + ",     ,Centroid, , ,    ,     ,Mean,SD,Sum";
                String headers2 = "       ,          ,    ,      ,X  ,Y,Z,Time,Value,X  ,Y,Z,Time"
                + ",Value,X  ,Y,Z,Time,Value,,,";
                // The two header lines give 22 columns: Viewer, Description, Size, Voxels, then X,
                // Y, Z, Time and Value for max, min and centroid, then Mean, SD and Sum.
                writer.println(headers);
                writer.println(headers2);

                // Print the contents of the table
                int numRows = storedData.size();
                for (int ctrRow = 0; ctrRow < numRows; ctrRow++) {
                    Object[] someData = storedData.get(ctrRow);

                    int numCols = someData.length;
                    String copyString = "\"" + someData[0] + "\"";
                    // Slots 1 through 20 are written in order. Slot 21, the voxel count, is
                    // skipped here and written right after slot 2, matching the Size, Voxels order
                    // of the header.
                    for (int ctrCol = 1; ctrCol < (numCols - 1); ctrCol++) {
                        String data = null;
                        if (someData[ctrCol] instanceof StatisticsCoordinate) {
                            StatisticsCoordinate statCoord =
                            (StatisticsCoordinate)someData[ctrCol];
                            
                            Coordinate coor = statCoord.coordinate;

                            double xLoc, yLoc, zLoc;

                            // Convert values to World mode, if selected
                            if (mango.getToolBox().isWorldMode()) {
                                Coordinate origin = statCoord.origin;
                                xLoc = (coor.xDbl - origin.xInt) * statCoord.xSize;
                                yLoc = (origin.yInt - coor.yDbl) * statCoord.ySize;
                                zLoc = (origin.zInt - coor.zDbl) * statCoord.zSize;
                            // Voxel mode
                            } else {
                                xLoc = coor.xDbl;
                                yLoc = coor.yDbl;
                                zLoc = coor.zDbl;
                            } // end else

                            // Set data for this coordinate Mode
                            if (ctrCol == 3 || ctrCol == 8 || ctrCol == 13) {
                                // Unlike the table, the export writes all three location groups,
                                // each axis taken from its own slot number.
                                data = "" + xLoc;
                            } else if (ctrCol == 4 || ctrCol == 9 || ctrCol == 14) {
                                data = "" + yLoc;
                            } else if (ctrCol == 5 || ctrCol == 10 || ctrCol == 15) {
                                data = "" + zLoc;
                            } // end else if
                        // Column may be text with color
                        } else if (someData[ctrCol] instanceof Object[]) {
                            Object[] objData = (Object[])someData[ctrCol];
                            data = (String)objData[0];
                        // Not a custom coordinate or color
                        } else {
                            data = someData[ctrCol].toString();
                        } // end else

                        // Add the row to a string
                        copyString += ",\"" + data + "\"";

                        // Add the number of voxels
                        if (ctrCol == 2) {
                            copyString += ",\"" + someData[21] + "\"";
                        } // end if
                    } // end ctrCol loop

                    writer.println(copyString);
                } // end ctrRow loop
            } catch (Exception ex) {
                // Report the error
                System.err.println("Problem writing stats file!");
                System.err.println("export: " + ex.getMessage());
                mango.showErrorDialog("Problem writing stats file!", "File Write Error");
            } finally {
                try {
                    writer.close();
                } catch (Exception ex) { }
            } // end finally
        } // end if
    } // end export

    /**  Respond to selection */
    public void actionPerformed(ActionEvent ae) {
        if (ae.getActionCommand().equals("Select All")) {
            // Select all rows and columns
            selectAll(true);
        } else if (ae.getActionCommand().equals("Delete")) {
            // Delete all rows and columns
            delete();
        } else if (ae.getActionCommand().equals("Copy")) {
            // Copy the data to the clipboard
            copy();
        } else if (ae.getActionCommand().equals("Export")) {
            // Export the data
            export();
        } else if (ae.getActionCommand().equals("Pressed")) {
            // Get the button that was clicked
            JToggleButton source = (JToggleButton)ae.getSource();

            // Find the row of the pressed button
            int row = -1;
            // Buttons are parallel to rows, so the position of the source button in the list is
            // its row.
            int index = 0;
            Enumeration<JToggleButton> en = buttons.elements();
            while (en.hasMoreElements()) {
                JToggleButton button = en.nextElement();
                if (source == button) {
                    row = index;
                    break;
                } // end if
                index++;
            } // end while

            // Go there
            if (row != -1) {
                goToCoordinate(row);
            } // end if

            return;
        } // end else if
    } // end actionPerformed

    /** Go to coordinate specified by row */
    private void goToCoordinate(int row) {
        // Get the location
        Object location = table.getValueAt(row, 3);
        if (!(location instanceof StatisticsCoordinate)) {
            return;
        } // end if
        StatisticsCoordinate statCoord = (StatisticsCoordinate)location;
        // Column 3 holds the location of whichever mode is shown, so the jump goes to the max, min
        // or centroid currently displayed.
        Coordinate coor = statCoord.coordinate;

        // Get the timepoint
        int timepoint = 0;
        try {
            // Column 6 is the 1-based time string. A blank or non-numeric value, such as on a
            // surface row, leaves 0. Only rows whose column 0 is still a live viewer move
            // anything.
            timepoint = Integer.parseInt(table.getValueAt(row, 6).toString());
        } catch (Exception ex) { }

        // Get the viewer
        Object object = table.getValueAt(row, 0);

        // Ensure this is a viewer and not a surface or closed viewer
        if (object instanceof MangoSliceViewer) {
            // Get viewer
            MangoSliceViewer viewer = (MangoSliceViewer)object;

            // Current timepoint is 0 based so subtract 1
            timepoint--;
            // Both a time of 1 and a failed parse end at timepoint 0.
            if (timepoint < 0) {
                timepoint = 0;
            } // end if
            viewer.setCurrentTimepoint(timepoint, null);

            // Bring the window to the front
            if (viewer.getFrame() != null) {
                viewer.getFrame().toFront();
            } // end if

            // Move to the coordinate and update
            viewer.setCurrentCoordinate(coor, true, -1);
            viewer.updateScreenSliceTransforms();
            viewer.updateSurface();
        } // end if
    } // end goToCoordinate

    /** Replace all entrants for aViewer in first column with aViews toString() */
    protected void replaceViewerWithString(MangoSliceViewer aViewer) {
        // Only the table cell is changed, not slot 0 of storedData. The renderer then draws this
        // row in italics, and goToCoordinate ignores it.
        int numRows = table.getRowCount();
        for (int ctr = 0; ctr < numRows; ctr++) {
            // Check if it is the viewer
            if (aViewer == table.getValueAt(ctr, 0)) {
                // Change value
                table.setValueAt(aViewer.toString(), ctr, 0);
            } // end if
        } // end for

        // Repaint in case change in font format is required
        table.repaint();
    } // end replaceViewerWithString

    /** Add line to results table from POI*/
    public void makeLinePOI(MangoSliceViewer viewer, Volume volume, String description,
    Coordinate4D coor, double value) {
        // Copy the location
        Coordinate4D coorLocation = new Coordinate4D(coor.xInt, coor.yInt, coor.zInt, coor.timepoint);

        // A single point fills all three location groups with the same coordinate, reduced to
        // whole-voxel indices.
        StatisticsCoordinate statCoord = new StatisticsCoordinate();
        statCoord.coordinate = coorLocation;
        statCoord.origin = viewer.getOrigin();
        statCoord.xSize = viewer.getVolume().getXSize();
        statCoord.ySize = viewer.getVolume().getYSize();
        statCoord.zSize = viewer.getVolume().getZSize();

        // Add to display
        Object[] line = { viewer, description, "0", statCoord, statCoord, statCoord,
        "" + (coor.timepoint + 1), "" + valueFormatter.format(value), statCoord, statCoord,
        statCoord, "" + (coor.timepoint + 1), "" + valueFormatter.format(value),
        statCoord, statCoord, statCoord, "" + (coor.timepoint + 1),
        "" + valueFormatter.format(value), "" + numberFormatter.format(value), "0", "" + value,
        "1"};
        // Size is "0" and the voxel count "1". Max, min and centroid values are all the point's
        // value. Mean is that value formatted, SD is "0" and sum is the raw value.
        addLine(line);
    } // end makeLinePOI

    /** Add line to results table from ImagePanel (time-series) */
    public void makeLinePOITimeseries(MangoSliceViewer viewer, Volume volume,
    String[] descriptions, byte calculatedROIs) {
        // Get the image statistics
        ImageStats stats = ImageStats.getImageStats(volume);

        // voxelSize becomes 1 for every calculated ROI here, so slot 2 holds the plain voxel
        // count.
        double voxelSize = 0;
        int roiCtr = 0;
        // Bit n of calculatedROIs marks ROI n as calculated, for n from 0 to 7. Because the result
        // is masked with & 1, the sign extension of the byte does not disturb the test, and bit 7
        // is read correctly. Descriptions are consumed in order for set bits only: with bits 0 and
        // 2 set, ROI 0 takes descriptions[0] and ROI 2 takes descriptions[1].
        for (int ctr = 0; ctr < 8; ctr++) {
            // Ensure this ROI has been calculated
            if (((calculatedROIs >> ctr) & 1) == 1) {
                voxelSize = 1;

                // Retrieve max, min and center of mass voxels for display
                Coordinate4D maxVoxel = (Coordinate4D)stats.getMaxVoxelROI(ctr);
                Coordinate4D minVoxel = (Coordinate4D)stats.getMinVoxelROI(ctr);
                Coordinate4D comVoxel = (Coordinate4D)stats.getCenterOfMassVoxelROI(ctr);

                // Max and min are rebuilt from integer voxel indices, while the centroid keeps
                // fractional coordinates.
                Coordinate4D maxLocation = new Coordinate4D(maxVoxel.xInt, maxVoxel.yInt,
                maxVoxel.zInt, maxVoxel.timepoint);

                Coordinate4D minLocation = new Coordinate4D(minVoxel.xInt, minVoxel.yInt,
                minVoxel.zInt, minVoxel.timepoint);

                Coordinate4D centerOfMass = new Coordinate4D(comVoxel.xDbl, comVoxel.yDbl,
                comVoxel.zDbl, comVoxel.timepoint);

                StatisticsCoordinate statCoordMax = new StatisticsCoordinate();
                statCoordMax.coordinate = maxLocation;
                statCoordMax.origin = viewer.getOrigin();
                statCoordMax.xSize = viewer.getVolume().getXSize();
                statCoordMax.ySize = viewer.getVolume().getYSize();
                statCoordMax.zSize = viewer.getVolume().getZSize();

                StatisticsCoordinate statCoordMin = new StatisticsCoordinate();
                statCoordMin.coordinate = minLocation;
                statCoordMin.origin = viewer.getOrigin();
                statCoordMin.xSize = viewer.getVolume().getXSize();
                statCoordMin.ySize = viewer.getVolume().getYSize();
                statCoordMin.zSize = viewer.getVolume().getZSize();

                StatisticsCoordinate statCoordCom = new StatisticsCoordinate();
                statCoordCom.coordinate = centerOfMass;
                statCoordCom.origin = viewer.getOrigin();
                statCoordCom.xSize = viewer.getVolume().getXSize();
                statCoordCom.ySize = viewer.getVolume().getYSize();
                statCoordCom.zSize = viewer.getVolume().getZSize();

                // Add to display
                Object[] line = { viewer, descriptions[roiCtr++],
                "" + (stats.getSizeROI(ctr) * voxelSize), statCoordMax, statCoordMax, statCoordMax,
                "" + (maxLocation.timepoint + 1),
                "" + valueFormatter.format(stats.getMaxROI(ctr)),
                statCoordMin, statCoordMin, statCoordMin, "" + (minLocation.timepoint + 1),
                "" + valueFormatter.format(stats.getMinROI(ctr)),
                statCoordCom, statCoordCom, statCoordCom, "" + (centerOfMass.timepoint + 1),
                "" + valueFormatter.format(stats.getCenterOfMassROI(ctr)),
                "" + stats.getMeanROI(ctr), "" + stats.getStandardDeviationROI(ctr),
                "" + stats.getSumROI(ctr), "" + ((int)stats.getSizeROI(ctr))};
                // Times are stored 1-based for display, and goToCoordinate subtracts 1 again.
                addLine(line);
            } // end if
        } // end for
    } // end makeLinePOITimeseries

    /** Add line to results table */
    public void makeLine(MangoSliceViewer viewer, Volume volume, String[] descriptions,
    byte calculatedROIs) {
    // Get the image statistics
        ImageStats stats = ImageStats.getImageStats(volume);

        // The factor carries over between loop passes. A description matching none of the keywords
        // keeps the previous ROI's factor, or 0.0 for the first. Keywords are tested in order, so
        // a description containing both "Line" and "Volume" is counted in voxels.
        double voxelSize = 0.0;
        int roiCtr = 0;
        // An ROI with its bit set but zero size adds no line, and roiCtr advances only when a line
        // is added.
        for (int ctr = 0; ctr < 8; ctr++) {
            // Ensure this ROI has been calculated and has a non-zero size
            if (((calculatedROIs >> ctr) & 1) == 1 && stats.getSizeROI(ctr) > 0) {
                // Determine conversion factor
                if (descriptions[roiCtr].indexOf("Line") != -1
                || descriptions[roiCtr].indexOf("Point") != -1) {
                    // Already in voxels
                    voxelSize = 1;
                } else if (descriptions[roiCtr].indexOf("Volume") != -1
                || descriptions[roiCtr].indexOf("Time-series") != -1) {
                    // Convert to mm^3
                    voxelSize = viewer.getVolume().getVoxelVolume();
                } else if (descriptions[roiCtr].indexOf("Slice") != -1) {
                    // Determine slice orientation
                    if (descriptions[roiCtr].indexOf("z=") != -1) {
                        // Convert to mm^2
                        voxelSize = viewer.getVolume().getAxialArea();
                    } else if (descriptions[roiCtr].indexOf("y=") != -1) {
                        // Convert to mm^2
                        voxelSize = viewer.getVolume().getCoronalArea();
                    } else if (descriptions[roiCtr].indexOf("x=") != -1) {
                        // Convert to mm^2
                        voxelSize = viewer.getVolume().getSagittalArea();
                    } // end else
                } // end else if 

                // Retrieve max, min and center of mass voxels for display
                Coordinate4D maxVoxel = (Coordinate4D)stats.getMaxVoxelROI(ctr);
                Coordinate4D minVoxel = (Coordinate4D)stats.getMinVoxelROI(ctr);
                Coordinate4D comVoxel = (Coordinate4D)stats.getCenterOfMassVoxelROI(ctr);

                Coordinate4D maxLocation = new Coordinate4D(maxVoxel.xInt, maxVoxel.yInt,
                maxVoxel.zInt, maxVoxel.timepoint);

                Coordinate4D minLocation = new Coordinate4D(minVoxel.xInt, minVoxel.yInt,
                minVoxel.zInt, minVoxel.timepoint);

                Coordinate4D centerOfMass = new Coordinate4D(comVoxel.xDbl, comVoxel.yDbl,
                comVoxel.zDbl, comVoxel.timepoint);

                StatisticsCoordinate statCoordMax = new StatisticsCoordinate();
                statCoordMax.coordinate = maxLocation;
                statCoordMax.origin = viewer.getOrigin();
                statCoordMax.xSize = viewer.getVolume().getXSize();
                statCoordMax.ySize = viewer.getVolume().getYSize();
                statCoordMax.zSize = viewer.getVolume().getZSize();

                StatisticsCoordinate statCoordMin = new StatisticsCoordinate();
                statCoordMin.coordinate = minLocation;
                statCoordMin.origin = viewer.getOrigin();
                statCoordMin.xSize = viewer.getVolume().getXSize();
                statCoordMin.ySize = viewer.getVolume().getYSize();
                statCoordMin.zSize = viewer.getVolume().getZSize();

                StatisticsCoordinate statCoordCom = new StatisticsCoordinate();
                statCoordCom.coordinate = centerOfMass;
                statCoordCom.origin = viewer.getOrigin();
                statCoordCom.xSize = viewer.getVolume().getXSize();
                statCoordCom.ySize = viewer.getVolume().getYSize();
                statCoordCom.zSize = viewer.getVolume().getZSize();

                System.out.println(stats.getSizeROI(ctr) + " " + voxelSize);
                System.out.println(viewer.getVolume().getVoxelDimensions().getColSize(true));
                // Add to display
                Object[] line = { viewer, descriptions[roiCtr++],
                "" + (stats.getSizeROI(ctr) * voxelSize), statCoordMax, statCoordMax, statCoordMax,
                "" + (maxLocation.timepoint + 1),
                "" + valueFormatter.format(stats.getMaxROI(ctr)),
                statCoordMin, statCoordMin, statCoordMin, "" + (minLocation.timepoint + 1),
                "" + valueFormatter.format(stats.getMinROI(ctr)),
                statCoordCom, statCoordCom, statCoordCom, "" + (centerOfMass.timepoint + 1),
                "" + valueFormatter.format(stats.getCenterOfMassROI(ctr)),
                "" + stats.getMeanROI(ctr), "" + stats.getStandardDeviationROI(ctr),
                "" + stats.getSumROI(ctr), "" + ((int)stats.getSizeROI(ctr))};
                addLine(line);
            } // end if
        } // end for
    } // end makeLine

    /** Add surface */
    public void makeSurfaceLine(String viewer, double size, String description) {
        // Add to display
        Object[] line = { viewer, description, "" + valueFormatter.format(size), "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "", "", "", ""};
        // Surface rows fill every one of the 22 slots, with empty strings after the size, so any
        // slot can be indexed. Column 0 is a String, so no button is drawn and goToCoordinate
        // skips the row.
        addLine(line);
    } // end makeSurfaceLine

    /** Add line from given statistics */
    public void makeLogicalLine(MangoSliceViewer viewer, Object[] desAndColor, int numVoxels,
    Coordinate maxVoxel, double max, Coordinate minVoxel, double min, Coordinate comVoxel,
    double mean, double stdev, double sum) {
        // Logical results carry no time, so all three locations use timepoint 0 and the time
        // columns show "1".
        Coordinate4D maxLocation = new Coordinate4D(maxVoxel.xInt, maxVoxel.yInt, maxVoxel.zInt, 0);

        Coordinate4D minLocation = new Coordinate4D(minVoxel.xInt, minVoxel.yInt, minVoxel.zInt, 0);

        Coordinate4D centerOfMass = new Coordinate4D(comVoxel.xDbl, comVoxel.yDbl,
        comVoxel.zDbl, 0);

        StatisticsCoordinate statCoordMax = new StatisticsCoordinate();
        statCoordMax.coordinate = maxLocation;
        statCoordMax.origin = viewer.getOrigin();
        statCoordMax.xSize = viewer.getVolume().getXSize();
        statCoordMax.ySize = viewer.getVolume().getYSize();
        statCoordMax.zSize = viewer.getVolume().getZSize();

        StatisticsCoordinate statCoordMin = new StatisticsCoordinate();
        statCoordMin.coordinate = minLocation;
        statCoordMin.origin = viewer.getOrigin();
        statCoordMin.xSize = viewer.getVolume().getXSize();
        statCoordMin.ySize = viewer.getVolume().getYSize();
        statCoordMin.zSize = viewer.getVolume().getZSize();

        StatisticsCoordinate statCoordCom = new StatisticsCoordinate();
        statCoordCom.coordinate = centerOfMass;
        statCoordCom.origin = viewer.getOrigin();
        statCoordCom.xSize = viewer.getVolume().getXSize();
        statCoordCom.ySize = viewer.getVolume().getYSize();
        statCoordCom.zSize = viewer.getVolume().getZSize();

        // Add to display
        Object[] line = { viewer, desAndColor, "" + (numVoxels * viewer.getVolume().getVoxelVolume()),
        statCoordMax, statCoordMax, statCoordMax, "1", "" + valueFormatter.format(max),
        statCoordMin, statCoordMin, statCoordMin, "1", "" + valueFormatter.format(min),
        statCoordCom, statCoordCom, statCoordCom, "1", "" + valueFormatter.format(0.0),
        "" + mean, "" + stdev, "" + sum, "" + numVoxels};
        // Slot 1 is the text-and-color pair the renderer paints with its color. Size is the voxel
        // count times the voxel volume, and the centroid value is fixed at 0.0.
        addLine(line);
    } // end makeLogicalLine

    /** Add line to results table for a single description */
    public void makeLine(MangoSliceViewer viewer, Volume volume, String description) {
        // One line from the volume's overall statistics, skipped when their size is 0. A slice
        // description without x=, y= or z= keeps the factor of 1. Anything that is not a slice
        // uses the voxel volume.
        ImageStats stats = ImageStats.getImageStats(volume);

        // Determine conversion factor
        double voxelSize = 1;
        if (description.indexOf("Slice") != -1) {
            // Determine slice orientation
            if (description.indexOf("z=") != -1) {
                // Convert to mm^2
                voxelSize = viewer.getVolume().getAxialArea();
            } else if (description.indexOf("y=") != -1) {
                // Convert to mm^2
                voxelSize = viewer.getVolume().getCoronalArea();
            } else if (description.indexOf("x=") != -1) {
                // Convert to mm^2
                voxelSize = viewer.getVolume().getSagittalArea();
            } // end else if
        // Retrieve voxel dimensions
        } else {
            // Convert to mm^3
            voxelSize = volume.getVoxelVolume();
        } // end else

        // Ensure the statistics have a non-zero size
        if (stats.getSize() > 0) {
            // Retrieve max, min and center of mass voxels for display
            Coordinate4D maxVoxel = (Coordinate4D)stats.getMaxVoxel();
            Coordinate4D minVoxel = (Coordinate4D)stats.getMinVoxel();
            Coordinate4D comVoxel = (Coordinate4D)stats.getCenterOfMassVoxel();

            Coordinate4D maxLocation = new Coordinate4D(maxVoxel.xInt, maxVoxel.yInt,
            maxVoxel.zInt, maxVoxel.timepoint);

            Coordinate4D minLocation = new Coordinate4D(minVoxel.xInt, minVoxel.yInt,
            minVoxel.zInt, minVoxel.timepoint);

            Coordinate4D centerOfMass = new Coordinate4D(comVoxel.xDbl, comVoxel.yDbl,
            comVoxel.zDbl, comVoxel.timepoint);

            StatisticsCoordinate statCoordMax = new StatisticsCoordinate();
            statCoordMax.coordinate = maxLocation;
            statCoordMax.origin = viewer.getOrigin();
            statCoordMax.xSize = viewer.getVolume().getXSize();
            statCoordMax.ySize = viewer.getVolume().getYSize();
            statCoordMax.zSize = viewer.getVolume().getZSize();

            StatisticsCoordinate statCoordMin = new StatisticsCoordinate();
            statCoordMin.coordinate = minLocation;
            statCoordMin.origin = viewer.getOrigin();
            statCoordMin.xSize = viewer.getVolume().getXSize();
            statCoordMin.ySize = viewer.getVolume().getYSize();
            statCoordMin.zSize = viewer.getVolume().getZSize();

            StatisticsCoordinate statCoordCom = new StatisticsCoordinate();
            statCoordCom.coordinate = centerOfMass;
            statCoordCom.origin = viewer.getOrigin();
            statCoordCom.xSize = viewer.getVolume().getXSize();
            statCoordCom.ySize = viewer.getVolume().getYSize();
            statCoordCom.zSize = viewer.getVolume().getZSize();

            // Add to display
            Object[] line = { viewer, description, "" + (stats.getSize() * voxelSize), statCoordMax,
            statCoordMax, statCoordMax, "" + (maxLocation.timepoint + 1),
            "" + valueFormatter.format(stats.getMax()),
            statCoordMin, statCoordMin, statCoordMin, "" + (minLocation.timepoint + 1),
            "" + valueFormatter.format(stats.getMin()),
            statCoordCom, statCoordCom, statCoordCom, "" + (centerOfMass.timepoint + 1),
            "" + valueFormatter.format(stats.getCenterOfMass()),
            "" + stats.getMean(), "" + stats.getStandardDeviation(), "" + stats.getSum(),
            "" + ((int)stats.getSize())};
            addLine(line);
        } // end if
    } // end makeLine

    /** Append line to table */
    public void addLine(Object[] line) {
        // Raised before the row is added, so the scroll bar adjustment the new row causes jumps
        // the view to the bottom. The listener clears the flag after that one adjustment.
        isAddingNewLine = true;

        // Add to the stored data
        storedData.addElement(line);

        // Add button (need to add before row so it is generated)
        addButton();

        // Add to row, adjusting number of voxels/size
        Object[] tableData = new Object[11];
        // Columns 0, 1 and 8-10 always come from slots 0, 1 and 18-20. Columns 2-7 follow the
        // current size and location modes, so a row added after a toggle matches the rows already
        // redrawn by updateSize and updateCoordinate.
        tableData[0] = line[0];
        tableData[1] = line[1];
        // sizeMode picks the physical size in slot 2, otherwise the voxel count in slot 21.
        if (sizeMode) {
            tableData[2] = line[2];
        } else {
            tableData[2] = line[21];
        } // end else

        if (maxMode) {
            tableData[3] = line[3];
            tableData[4] = line[4];
            tableData[5] = line[5];
            tableData[6] = line[6];
            tableData[7] = line[7];
        } else if (minMode) {
            tableData[3] = line[8];
            tableData[4] = line[9];
            tableData[5] = line[10];
            tableData[6] = line[11];
            tableData[7] = line[12];
        } else if (comMode) {
            tableData[3] = line[13];
            tableData[4] = line[14];
            tableData[5] = line[15];
            tableData[6] = line[16];
            tableData[7] = line[17];
        } // end else if

        tableData[8] = line[18];
        tableData[9] = line[19];
        tableData[10] = line[20];
        // The column 7 renderer looks up buttons.elementAt(row) while painting. The button must
        // already be in the list when this row arrives, or painting would index past the end of
        // it.
        model.addRow(tableData);

        // Resize if first time
        if (!initialized) {
            addFirstLine();
        } // end if

        // Make visible
        if (!isVisible()) {
            // Re-center in the toolbox
            if (!mango.isApplet()) {
                // Re-centered only while hidden, so a window that has been moved stays where it
                // is.
                setLocation(DisplayInfo.getCenterDialogLocation((Component)mango.getToolBox(),
                getSize()));
            // Re-center in the applet
            } else {
                setLocation(DisplayInfo.getCenterDialogLocation((Component)mango, getSize()));
            } // end else
        } // end if

        validate();
        setVisible(true);
        // A minimized frame is returned to normal state whenever a line arrives.
        if ((getState() & Frame.ICONIFIED) != 0) {
            setState(Frame.NORMAL);
        } // end if

        repaint();
    } // end addLine

    /** Resize components when changing from empty table to one with elements */
    public void addFirstLine() {
        // pack sizes the frame to the preferred sizes of the scroller and the button panel.
        pack();
        initialized = true;
    } // end addFirstLine

    /** Build components */
    private void makeComponents() {
        // Fonts/colors
        Font buttonFont = new Font("SansSerif", Font.PLAIN, 10);

        // Buttons
        JButton selectButton = new JButton("Select All");
        selectButton.setActionCommand("Select All");
        selectButton.addActionListener(this);
        selectButton.setFont(buttonFont);
        selectButton.setFocusable(false);

        JButton copyButton = new JButton("Copy");
        copyButton.setActionCommand("Copy");
        copyButton.addActionListener(this);
        copyButton.setFont(buttonFont);
        copyButton.setFocusable(false);

        JButton deleteButton = new JButton("Delete");
        deleteButton.setActionCommand("Delete");
        deleteButton.addActionListener(this);
        deleteButton.setFont(buttonFont);
        deleteButton.setFocusable(false);

        JButton exportButton = new JButton("Export...");
        exportButton.setActionCommand("Export");
        exportButton.addActionListener(this);
        exportButton.setFont(buttonFont);
        exportButton.setFocusable(false);

        // Add to panel
        buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        buttonPanel.add(selectButton);

        // Hide copy button in Applet mode
        if (!mango.isApplet()) {
            buttonPanel.add(copyButton);
        } // end if

        buttonPanel.add(deleteButton);

        // Hide export button in Applet mode
        if (!mango.isApplet()) {
            buttonPanel.add(exportButton);
        } // end if

        // Set size, border
        buttonPanel.setPreferredSize(new Dimension(870, BUTTON_PANEL_HEIGHT));
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 0));

        // JTable
        model = new DefaultTableModel();
        cellRenderer = new CustomTableCellRenderer();
        headerRenderer = new CustomHeaderRenderer();
        // Cells are read-only, and keystrokes are never handled by the table itself.
        table = new JTable(model) {
            private static final long serialVersionUID = 1L;

            @Override
            public boolean isCellEditable(int row, int col) {
                return false;
            } // end isCellEditable

            @Override
            public boolean processKeyBinding(KeyStroke ks, KeyEvent ke, int condition,
            boolean pressed) {
                return false;
            } // end processKeyBinding
        };

        // Final copy so the anonymous listeners below can reach the table.
        final JTable tableF = table;

        // Add to JScrollpane in order to add headers
        scroller = new JScrollPane(table);
        scroller.setPreferredSize(startSize);
        scrollBar = scroller.getVerticalScrollBar();
        scrollBar.addAdjustmentListener(new AdjustmentListener() {
            public void adjustmentValueChanged(AdjustmentEvent ae) {
                if (isAddingNewLine) {
                    // The maximum minus the visible amount is the furthest the thumb can go, which
                    // shows the last row.
                    scrollBar.setValue(scrollBar.getMaximum() - scrollBar.getVisibleAmount());
                    isAddingNewLine = false;
                } // end if
            } // end adjustmentValueChanged
        });

        // Table header
        final JTableHeader tableHeaderF = table.getTableHeader();

        // Disable column reordering
        tableHeaderF.setReorderingAllowed(false);

        table.getTableHeader().addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent me) {
                // rowAtPoint is given a point in header coordinates and returns -1 on an empty
                // table, so the modes only cycle once a row exists. A press while a column border
                // is being dragged is not taken as a toggle.
                if (tableF.rowAtPoint(me.getPoint()) != -1
                && tableF.getTableHeader().getResizingColumn() == null) {
                    // Toggle modes on header name
                    if (tableF.columnAtPoint(me.getPoint()) ==
                    tableF.convertColumnIndexToView(7)) {
                        // Column 7 cycles max, then min, then centroid, then back to max. Exactly
                        // one of the three flags is true at a time.
                        if (maxMode) {
                            maxMode = false;
                            minMode = true;
                            comMode = false;
                        } else if (minMode) {
                            maxMode = false;
                            minMode = false;
                            comMode = true;
                        } else if (comMode) {
                            maxMode = true;
                            minMode = false;
                            comMode = false;
                        } // end else

                        // Toggle location
                        updateCoordinate();
                        table.repaint();
                    // Toggle size
                    } else if (tableF.columnAtPoint(me.getPoint()) ==
                    tableF.convertColumnIndexToView(2)) {
                        // Column 2 switches between the physical size in slot 2 and the voxel
                        // count in slot 21.
                        if (sizeMode) {
                            sizeMode = false;
                            numMode = true;
                        } else if (numMode) {
                            sizeMode = true;
                            numMode = false;
                        } // end else if

                        // Toggle size
                        updateSize();
                        table.repaint();
                    } // end else if
                } // end if
            } // end mousePressed

            @Override
            public void mouseExited(MouseEvent me) {
                // Make header unprimed
                int columnNum = tableHeaderF.columnAtPoint(me.getPoint());
                // Compares the view index with a raw 7 or 2, which holds only because columns
                // cannot be reordered.
                if (columnNum == 7) {
                    headerPrimed = false;
                } else if (columnNum == 2) {
                    headerPrimedSize = false;
                } // end if

                tableHeaderF.repaint();
            } // end mouseExited
        });

        table.getTableHeader().addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseMoved(MouseEvent me) {
                // Make header primed
                int columnNum = tableHeaderF.columnAtPoint(me.getPoint());
                // The primed flags follow the pointer, and only the header is repainted.
                if (columnNum == table.convertColumnIndexToView(7)) {
                    headerPrimed = true;
                } else {
                    headerPrimed = false;
                } // end else

                if (columnNum == table.convertColumnIndexToView(2)) {
                    headerPrimedSize = true;
                } else {
                    headerPrimedSize = false;
                } // end else

                tableHeaderF.repaint();
            } // end mouseMoved
        });

        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent me) {
               int row = tableF.rowAtPoint(me.getPoint());

               // Calculate width
               int offset = 0;
               // The sum of the widths of columns 0 through 7 is the x position of column 7's
               // right edge, where the 20-pixel button is drawn.
               for (int ctr = 0; ctr < 8; ctr++) {
                   offset +=  table.getColumnModel().getColumn(ctr).getWidth();
               } // end for

                if (row != -1) {
                   Point clickPoint = me.getPoint();

                    // Set border if primed
                    if (tableF.columnAtPoint(clickPoint) ==
                    tableF.convertColumnIndexToView(7)) {
                        JToggleButton button = buttons.elementAt(row);
                        // The button inside the cell is only a picture stamped by the renderer and
                        // never gets the click. A press within 20 pixels of column 7's right edge
                        // is therefore treated as a press on the button. With the edge at x 660,
                        // presses at x 641 to 660 count.
                        if (offset - clickPoint.x < 20) {
                            button.setBorder(BorderFactory.createEtchedBorder());
                            button.setSelected(true);
                            tableF.repaint();
                        } // end if
                    } // end if
               } // end if
            } // end mousePressed

            /** Toggle button */
            @Override
            public void mouseReleased(MouseEvent me) {
                int row = tableF.rowAtPoint(me.getPoint());

                // Toggle within view
                if (row != -1) {
                    // The row is taken from the release point. Releasing over another row finds
                    // that row's unselected button, so no click fires.
                    JToggleButton button = buttons.elementAt(row);
                    if (button.isSelected()) {
                        // doClick sends the "Pressed" action through actionPerformed, which moves
                        // the viewer to this row's location.
                        button.doClick();
                    } // end if

                    // Deselect all buttons
                    Enumeration<JToggleButton> en = buttons.elements();
                    while (en.hasMoreElements()) {
                        JToggleButton but = en.nextElement();
                        but.setBorder(BorderFactory.createRaisedBevelBorder());
                        but.setSelected(false);
                    } // end while

                    // Repaint
                    tableF.repaint();
                } // end if
            } // end mouseReleased

            @Override
            public void mouseExited(MouseEvent me) {
                // Deselect all buttons (prevent stranded depressed button)
                Enumeration<JToggleButton> en = buttons.elements();
                // Clears any toggle left pressed when the pointer leaves before release.
                while (en.hasMoreElements()) {
                    en.nextElement().setSelected(false);
                } // end while

                // Repaint
                tableF.repaint();
            } // end mouseExited
        });

        // Name columns
        model.addColumn("col1");
        // The "colN" identifiers are how getColumn finds each column below. The visible names come
        // from setHeaderValue.
        model.addColumn("col2");
        model.addColumn("col3");
        model.addColumn("col4");
        model.addColumn("col5");
        model.addColumn("col6");
        model.addColumn("col7");
        model.addColumn("col8");
        model.addColumn("col9");
        model.addColumn("col10");
        model.addColumn("col11");

        // Set custom cell renderers for each column
        table.getColumn("col1").setCellRenderer(cellRenderer);
        table.getColumn("col2").setCellRenderer(cellRenderer);
        table.getColumn("col3").setCellRenderer(cellRenderer);
        table.getColumn("col4").setCellRenderer(cellRenderer);
        table.getColumn("col5").setCellRenderer(cellRenderer);
        table.getColumn("col6").setCellRenderer(cellRenderer);
        table.getColumn("col7").setCellRenderer(cellRenderer);
        table.getColumn("col8").setCellRenderer(cellRenderer);
        table.getColumn("col9").setCellRenderer(cellRenderer);
        table.getColumn("col10").setCellRenderer(cellRenderer);
        table.getColumn("col11").setCellRenderer(cellRenderer);

        // Set header colors
        table.getColumn("col1").setHeaderRenderer(headerRenderer);
        table.getColumn("col2").setHeaderRenderer(headerRenderer);
        table.getColumn("col3").setHeaderRenderer(headerRenderer);
        table.getColumn("col4").setHeaderRenderer(headerRenderer);
        table.getColumn("col5").setHeaderRenderer(headerRenderer);
        table.getColumn("col6").setHeaderRenderer(headerRenderer);
        table.getColumn("col7").setHeaderRenderer(headerRenderer);
        table.getColumn("col8").setHeaderRenderer(headerRenderer);
        table.getColumn("col9").setHeaderRenderer(headerRenderer);
        table.getColumn("col10").setHeaderRenderer(headerRenderer);
        table.getColumn("col11").setHeaderRenderer(headerRenderer);

        // Header names
        table.getTableHeader().getColumnModel().getColumn(0).setHeaderValue("Viewer");
        table.getTableHeader().getColumnModel().getColumn(1).setHeaderValue("Description");
        // Rewritten to "Voxels" and back by updateSize.
        table.getTableHeader().getColumnModel().getColumn(2).setHeaderValue("Size (mm)");
        table.getTableHeader().getColumnModel().getColumn(3).setHeaderValue("X");
        table.getTableHeader().getColumnModel().getColumn(4).setHeaderValue("Y");
        table.getTableHeader().getColumnModel().getColumn(5).setHeaderValue("Z");
        table.getTableHeader().getColumnModel().getColumn(6).setHeaderValue("Time");
        table.getTableHeader().getColumnModel().getColumn(7).setHeaderValue("Max");
        table.getTableHeader().getColumnModel().getColumn(8).setHeaderValue("Mean");
        table.getTableHeader().getColumnModel().getColumn(9).setHeaderValue("SD");
        table.getTableHeader().getColumnModel().getColumn(10).setHeaderValue("Sum");

        // Header size
        table.getColumnModel().getColumn(0).setPreferredWidth(140);
        table.getColumnModel().getColumn(1).setPreferredWidth(160);
        table.getColumnModel().getColumn(2).setPreferredWidth(100);
        table.getColumnModel().getColumn(3).setPreferredWidth(50);
        table.getColumnModel().getColumn(4).setPreferredWidth(50);
        table.getColumnModel().getColumn(5).setPreferredWidth(50);
        table.getColumnModel().getColumn(6).setPreferredWidth(50);
        table.getColumnModel().getColumn(7).setPreferredWidth(80);
        table.getColumnModel().getColumn(8).setPreferredWidth(80);
        table.getColumnModel().getColumn(9).setPreferredWidth(80);
        table.getColumnModel().getColumn(10).setPreferredWidth(80);

        // Set max/min/com location
        updateCoordinate();
    } // end makeComponents

    /** Update max/min/COM location */
    private void updateCoordinate() {
        // Loop over entire table and update values
        Enumeration<Object[]> en = storedData.elements();
        // The row index follows storedData order, which matches the table rows. The header text is
        // only changed inside the loop, so with no rows, as in the call from makeComponents,
        // nothing changes.
        int rowIndex = 0;
        while (en.hasMoreElements()) {
            Object[] data = en.nextElement();
            if (maxMode) {
                // Update header
                table.getTableHeader().getColumnModel().getColumn(7).setHeaderValue("Max");
                table.getTableHeader().repaint();

                // Table values
                table.setValueAt(data[3], rowIndex, 3);
                table.setValueAt(data[4], rowIndex, 4);
                table.setValueAt(data[5], rowIndex, 5);
                table.setValueAt(data[6], rowIndex, 6);
                table.setValueAt(data[7], rowIndex, 7);
            } else if (minMode) {
                // Update header
                table.getTableHeader().getColumnModel().getColumn(7).setHeaderValue("Min");
                table.getTableHeader().repaint();

                // Table values
                table.setValueAt(data[8], rowIndex, 3);
                table.setValueAt(data[9], rowIndex, 4);
                table.setValueAt(data[10], rowIndex, 5);
                table.setValueAt(data[11], rowIndex, 6);
                table.setValueAt(data[12], rowIndex, 7);
            } else if (comMode) {
                // Update header
                table.getTableHeader().getColumnModel().getColumn(7).setHeaderValue("Centroid");
                table.getTableHeader().repaint();

                // Table values
                table.setValueAt(data[13], rowIndex, 3);
                table.setValueAt(data[14], rowIndex, 4);
                table.setValueAt(data[15], rowIndex, 5);
                table.setValueAt(data[16], rowIndex, 6);
                table.setValueAt(data[17], rowIndex, 7);
            } // end else if

            // Move to next row
            rowIndex++;
        } // end while
    } // end updateCoordinate

    /** Update size/voxels */
    private void updateSize() {
        // Loop over entire table and update values
        Enumeration<Object[]> en = storedData.elements();
        // Same row pairing as updateCoordinate, and the header label is likewise rewritten only
        // when rows exist.
        int rowIndex = 0;
        while (en.hasMoreElements()) {
            Object[] data = en.nextElement();
            if (sizeMode) {
                // Update header
                table.getTableHeader().getColumnModel().getColumn(2).setHeaderValue("Size (mm)");
                table.getTableHeader().repaint();

                // Table values
                table.setValueAt(data[2], rowIndex, 2);
            } else if (numMode) {
                // Update header
                table.getTableHeader().getColumnModel().getColumn(2).setHeaderValue("Voxels");
                table.getTableHeader().repaint();

                // Table values
                table.setValueAt(data[21], rowIndex, 2);
            } // end else if

            // Move to next row
            rowIndex++;
        } // end while
    } // end updateSize

    /** Class to represent a coordinate in the table */
    class StatisticsCoordinate {
        /** Location */
        public Coordinate coordinate;

        /** Origin */
        public Coordinate origin;

        /** Dimensions of image pixels in mm */
        public double xSize, ySize, zSize;
    } // end StatisticsCoordinate

    /** Return initialized */
    public boolean isInitialized() {
        return initialized;
    } // end isInitialized

    /** Select all cells  */
    public void selectAll() {
        selectAll(false);
    } // end selectAll

    /** Update the table */
    public void updateTable() {
        table.repaint();
    } // end updateTable
} // end ResultsManager
