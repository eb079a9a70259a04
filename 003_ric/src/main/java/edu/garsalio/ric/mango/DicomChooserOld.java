/*
 * Loads the DICOM images of a chosen folder or DICOMDIR on a background thread, then builds a
 * window with one tab per study. readDICOM scans and reads on a worker thread and hands off to
 * create through readDICOMFinished, which queues create on the Swing event thread; setDicoms is
 * another way to supply the series map before calling create. create groups the series by study
 * UID, builds a DicomChooserTableOld for each group and shows the frame, and its window listener
 * relays closing to every table. The frame is only shown when the map holds at least one series.
 */
package edu.garsalio.ric.mango;

import edu.garsalio.ric.dicom.DICOM;
import edu.garsalio.ric.dicom.DicomDirectory;
import edu.garsalio.ric.dicom.DicomIO;
import edu.garsalio.ric.utilities.ProgressBar;
import edu.garsalio.ric.volume.Header;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * Displays a list of the DICOM images found in a folder.
 */
public class DicomChooserOld extends JFrame implements ToolBoxAssociated {
    private static final long serialVersionUID = 1L;
    private Mango mango;
    private JTabbedPane tabbedPane;
    private File selectedFile;
    private DicomChooserTableOld[] allTables;
    /**
     * Series lists keyed by string; create reads only the values, in the map's key order.
     */
    private TreeMap<String, Vector<DICOM>> map;

    /**
     * Series copied from map in key order; each list must hold at least one image, since its first
     * element supplies the study UID and the tab name.
     */
    private Vector<DICOM>[] dicoms;
    /**
     * Set only by readDICOM when a DICOMDIR is found; it picks the prefix of the window title.
     */
    private boolean isDicomDir;

    public DicomChooserOld(Mango aMango, File aFile) {
        this.mango = aMango;
        this.selectedFile = aFile;

        setIconImage(Constants.APP_ICON.getImage());
    }

    /**
     * Runs the scan off the event thread; the progress bar stays indeterminate until reading ends,
     * then is set to 100 before create is queued.
     */
    public void readDICOM() {
        Thread workThread = new Thread(new Runnable() {
            public void run() {
                ProgressBar pbIndeterminate = new ProgressBar(Mango.toolBox, "");

                pbIndeterminate.init(0, 0, 100);
                pbIndeterminate.setValue(1);
                pbIndeterminate.setIndeterminateMode(true);

                // A DICOMDIR found here takes precedence over reading the folder's files directly.
                File dicomDir = Header.scanForDICOMDIR(selectedFile);
                if (dicomDir != null) {
                    isDicomDir = true;
                    DicomIO dicomIO = new DicomIO();
                    DicomDirectory dir = dicomIO.readFileSet(dicomDir);
                    map = dir.getMap();
                } else {
                    map = Header.readDICOMFolder(selectedFile);
                }

                pbIndeterminate.setIndeterminateMode(false);
                pbIndeterminate.setValue(100);
                readDICOMFinished();
            }
        });
        workThread.start();
    }

    /**
     * Queues create on the Swing event thread, since create builds and shows components.
     */
    private void readDICOMFinished() {
        Runnable runner = new Runnable() {
            public void run() {
                create();
            }
        };
        SwingUtilities.invokeLater(runner);
    }

    /**
     * Lets a caller supply the series directly instead of running readDICOM; isDicomDir then stays
     * false, so the title reads as a folder.
     */
    public void setDicoms(TreeMap<String, Vector<DICOM>> aMap) {
        this.map = aMap;
    }

    /**
     * Must run after map is set; an empty map shows an error dialog and returns before any window,
     * listener or table is built.
     */
    public void create() {
        Collection<Vector<DICOM>> values = map.values();
        if (values.size() <= 0) {
            Mango.showErrorDialogStatic("No DICOM files were found in that folder!", "DICOM Load Failed");
            return;
        }
        Object[] obs = values.toArray();

        this.dicoms = new Vector[obs.length];
        for (int ctr = 0; ctr < obs.length; ctr++) {
            dicoms[ctr] = (Vector<DICOM>) obs[ctr];
        }

        // Both the closing and the closed event tell each table that its parent window is going
        // away.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent we) {
                for (int ctr = 0; ctr < allTables.length; ctr++) {
                    allTables[ctr].parentIsClosing();
                }
            }

            public void windowClosed(WindowEvent we) {
                for (int ctr = 0; ctr < allTables.length; ctr++) {
                    allTables[ctr].parentIsClosing();
                }
            }
        });

        // Groups series that share the study UID of their first image; the TreeMap keeps the tabs
        // in sorted UID order.
        TreeMap<String, Vector<Vector<DICOM>>> tabMap = new TreeMap<String, Vector<Vector<DICOM>>>();
        for (int ctr = 0; ctr < dicoms.length; ctr++) {
            String currentID = ((DICOM) (dicoms[ctr].elementAt(0))).getStudyUID();
            if (tabMap.containsKey(currentID)) {
                Vector<Vector<DICOM>> value = tabMap.get(currentID);
                value.add(dicoms[ctr]);
            } else {
                Vector<Vector<DICOM>> vectorNew = new Vector<Vector<DICOM>>();
                vectorNew.add(dicoms[ctr]);
                tabMap.put(currentID, vectorNew);
            }
        }

        tabbedPane = new JTabbedPane();
        tabbedPane.setFocusable(false);

        Set<String> keySet = tabMap.keySet();
        int keySetSize = keySet.size();
        Iterator<String> it = keySet.iterator();
        allTables = new DicomChooserTableOld[keySetSize];
        int allTablesCtr = 0;

        while (it.hasNext()) {
            String sessionID = it.next();
            Collection<Vector<DICOM>> data = tabMap.get(sessionID);
            // The tab name falls back from patient name to study description to "<No Name>"; a
            // name of only spaces trims to empty and counts as missing.
            String sessionName = (((DICOM) ((Vector<DICOM>) data.iterator().next()).elementAt(0)).getPatientName());
            if (sessionName != null) {
                sessionName = sessionName.trim();
            }

            if ((sessionName == null) || sessionName.equals("")) {
                sessionName = (((DICOM) ((Vector<DICOM>) data.iterator().next()).elementAt(0)).getStudyDescription());
            }
            if (sessionName != null) {
                sessionName = sessionName.trim();
            }

            if ((sessionName == null) || sessionName.equals("")) {
                sessionName = "<No Name>";
            }

            DicomChooserTableOld aTable = new DicomChooserTableOld(this.mango, data);
            allTables[allTablesCtr++] = aTable;
            // Tabs are numbered only when there are several, starting at 1 because the counter was
            // already incremented: three studies give "1: ...", "2: ...", "3: ...".
            if (keySetSize == 1) {
                tabbedPane.addTab(sessionName, aTable);
            } else {
                tabbedPane.addTab("" + allTablesCtr + ": " + sessionName, aTable);
            }
        }
        setTitle((isDicomDir ? "DICOMDIR: " : "DICOM Folder: ") + selectedFile.getName());
        getContentPane().add(tabbedPane, BorderLayout.CENTER);

        setBackground(Constants.OUTSIDE_PANEL_COLOR);
        pack();
        setResizable(false);
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        setLocation(Mango.toolBox.getNextAssociatedWindowLocation(this));
        setVisible(true);
        validate();
        toFront();
        repaint();
    }

    /**
     * getWindow and getDescription serve ToolBoxAssociated; the description is the title set in
     * create.
     */
    public JFrame getWindow() {
        return this;
    }

    public String getDescription() {
        return getTitle();
    }
}
