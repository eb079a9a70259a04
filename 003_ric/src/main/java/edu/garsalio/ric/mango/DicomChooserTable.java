/*
 * Shows a list of DICOM series as a table with name, image dimensions and two buttons per row, and
 * opens or describes a series when a button is used. The JButtons are stored as cell values and
 * drawn by CustomCellRenderer, but the table does not pass clicks to them, so a mouse listener
 * emulates them: a press marks the button under the pointer as selected, and a release over a row
 * clicks whichever button of that row is selected. A release over a row or leaving the table
 * clears all selections. Each click reaches actionPerformed, which recovers the row from the
 * button's action command.
 */
package edu.garsalio.ric.mango;

import edu.garsalio.ric.dicom.DicomFolderObj;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

public class DicomChooserTable extends JPanel implements ActionListener {
    private MangoExecutive mango;
    private JTable table;
    /**
     * One entry per table row in the same order, so a row index parsed from an action command
     * selects its entry.
     */
    private Vector<DicomFolderObj> dicomsFolderObjs;

    public static final String DESCRIPTION_NAMES = "Name";
    public static final String DIMENSION_NAMES = "Image Dimensions";

    /**
     * Above this many rows the panel's preferred size is capped at MAX_SIZE and the scroll pane
     * scrolls; at or below it, the panel takes the table's full height.
     */
    public static final int MAX_ROWS = 15;
    public static final Dimension MAX_SIZE = new Dimension(625, 200);

    private static final long serialVersionUID = 1L;

    public DicomChooserTable(MangoExecutive aMango, Vector<DicomFolderObj> dicomsFolderObjs) {
        this.mango = aMango;
        this.dicomsFolderObjs = dicomsFolderObjs;

        // One Open and one Info button per series; array indices match row indices.
        final JButton[] buttonsOpen = new JButton[dicomsFolderObjs.size()];
        final JButton[] buttonsInfo = new JButton[dicomsFolderObjs.size()];
        DefaultTableModel model = new DefaultTableModel();

        table = new JTable() {
            private static final long serialVersionUID = 1L;

            // No cell can be edited or highlighted, so clicks act only through the button
            // emulation below.
            public boolean isCellEditable(int row, int col) {
                return false;
            }

            public boolean isCellSelected(int row, int col) {
                return false;
            }
        };
        table.setModel(model);
        table.setDragEnabled(false); // Stop button from being dragged.
        table.getTableHeader().setReorderingAllowed(false); // Stop columns from being reordered.
        // col1 to col4 are identifiers used to look up columns; the visible headers are set below.
        model.addColumn("col1");
        model.addColumn("col2");
        model.addColumn("col3");
        model.addColumn("col4");

        CustomCellRenderer ccr = new CustomCellRenderer();
        table.getColumn("col1").setCellRenderer(ccr);
        table.getColumn("col2").setCellRenderer(ccr);
        table.getColumn("col3").setCellRenderer(ccr);
        table.getColumn("col4").setCellRenderer(ccr);

        // Columns 2 and 3 get a blank header because they hold the Info and Open buttons.
        table.getTableHeader().getColumnModel().getColumn(0).setHeaderValue(DESCRIPTION_NAMES);
        table.getTableHeader().getColumnModel().getColumn(1).setHeaderValue(DIMENSION_NAMES);
        table.getTableHeader().getColumnModel().getColumn(2).setHeaderValue(" ");
        table.getTableHeader().getColumnModel().getColumn(3).setHeaderValue(" ");

        table.getColumnModel().getColumn(0).setPreferredWidth(300);
        table.getColumnModel().getColumn(1).setPreferredWidth(150);

        final JTable tableF = table;
        final JButton[] buttonsOpenF = buttonsOpen;
        final JButton[] buttonsInfoF = buttonsInfo;
        table.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent me) {
                // Column checks use convertColumnIndexToView so model columns 2 (Info) and 3
                // (Open) are matched in view coordinates.
                if (tableF.rowAtPoint(me.getPoint()) != -1) {
                    if (tableF.columnAtPoint(me.getPoint()) == tableF.convertColumnIndexToView(3)) {
                        JButton button = (JButton) tableF.getValueAt(tableF.rowAtPoint(me.getPoint()), tableF
                                .convertColumnIndexToView(3));
                        button.setSelected(true);
                        tableF.repaint();
                    } else if (tableF.columnAtPoint(me.getPoint()) == tableF.convertColumnIndexToView(2)) {
                        JButton button = (JButton) tableF.getValueAt(tableF.rowAtPoint(me.getPoint()), tableF
                                .convertColumnIndexToView(2));
                        button.setSelected(true);
                        tableF.repaint();
                    }
                }
            }

            // Both buttons of the released row are checked, so a press on a row's button followed
            // by a release anywhere in that row fires it; a release on another row finds no
            // selected button there and only clears.
            public void mouseReleased(MouseEvent me) {
                if (tableF.rowAtPoint(me.getPoint()) != -1) {
                    JButton button = (JButton) tableF.getValueAt(tableF.rowAtPoint(me.getPoint()), tableF
                            .convertColumnIndexToView(3));
                    if (button.isSelected()) {
                        button.doClick();
                    }

                    button = (JButton) tableF.getValueAt(tableF.rowAtPoint(me.getPoint()), tableF
                            .convertColumnIndexToView(2));
                    if (button.isSelected()) {
                        button.doClick();
                    }

                    // Clearing every button keeps a stale selection from firing on a later
                    // release.
                    for (int ctr = 0; ctr < buttonsOpenF.length; ctr++) {
                        buttonsOpenF[ctr].setSelected(false);
                        buttonsInfoF[ctr].setSelected(false);
                    }

                    tableF.repaint();
                }
            }

            // Leaving the table cancels any pending press.
            public void mouseExited(MouseEvent me) {
                for (int ctr = 0; ctr < buttonsOpenF.length; ctr++) {
                    buttonsOpenF[ctr].setSelected(false);
                    buttonsInfoF[ctr].setSelected(false);
                }

                tableF.repaint();
            }
        });

        for (int ctr = 0; ctr < dicomsFolderObjs.size(); ctr++) {
            DicomFolderObj dfo = dicomsFolderObjs.get(ctr);

            buttonsOpenF[ctr] = new JButton("Open");
            // The row index travels in the command text, e.g. "Open: 4", and is parsed back in
            // actionPerformed.
            buttonsOpenF[ctr].setActionCommand("Open: " + ctr);
            buttonsOpenF[ctr].addActionListener(this);
            buttonsOpenF[ctr].setMargin(new Insets(0, 0, 0, 0));

            buttonsInfoF[ctr] = new JButton("Info");
            buttonsInfoF[ctr].setActionCommand("Info: " + ctr);
            buttonsInfoF[ctr].addActionListener(this);
            buttonsInfoF[ctr].setMargin(new Insets(0, 0, 0, 0));

            // Add row with the info and open buttons.
            model.addRow(new Object[] { dfo.getName(), dfo.getDimensions(), buttonsInfoF[ctr], buttonsOpenF[ctr] });
        }

        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        // The header is added by hand because the scroll pane's view is this panel rather than the
        // table, so the table does not place its own header.
        mainPanel.add(table.getTableHeader());
        mainPanel.add(table);

        JScrollPane scroller = new JScrollPane(mainPanel);

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        add(scroller);

        if (dicomsFolderObjs.size() > DicomChooserTable.MAX_ROWS) {
            setPreferredSize(DicomChooserTable.MAX_SIZE);
        }
        setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
    }

    /**
     * Both prefixes "Open: " and "Info: " are six characters long, so substring(6) yields the row
     * number: "Info: 12" gives 12.
     */
    public void actionPerformed(ActionEvent ae) {
        String command = ae.getActionCommand();

        if (command.indexOf("Open:") != -1) {
            int index = Integer.parseInt(command.substring(6));
            DicomFolderObj dfo = dicomsFolderObjs.get(index);

            Vector<File> files = dfo.getFiles();
            File[] fileArray = files.toArray(new File[files.size()]);

            // Open builds a new viewer at the executive's next location and size and loads all
            // files of the series into it.
            OrthogonalViewer tempViewer = new OrthogonalViewer(mango, mango.getNextViewerLocation(),
                    mango.getNextViewerSize(), true);
            tempViewer.loadImage(fileArray);
        } else if (command.indexOf("Info:") != -1) {
            int index = Integer.parseInt(command.substring(6));
            DicomFolderObj dfo = dicomsFolderObjs.get(index);

            // Info opens a HeaderPanel for the chosen series.
            new HeaderPanel(mango, dfo);
        }
    }

    /**
     * Returns a button value itself as the cell component so it is drawn as a button; other cells
     * get a light grey line border.
     */
    class CustomCellRenderer extends DefaultTableCellRenderer {
        private static final long serialVersionUID = 1L;

        public Component getTableCellRendererComponent(JTable aTable, Object value, boolean isSelected,
                boolean hasFocus, int row, int column) {
            Component cell = super.getTableCellRendererComponent(aTable, value, isSelected, hasFocus, row, column);

            if (value instanceof JButton) {
                return (JButton) value;
            } else {
                setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));

                return cell;
            }
        }
    }
}
