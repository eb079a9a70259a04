package edu.garsalio.ric.mango;

import edu.garsalio.ric.volume.formats.dicom.DICOM;
import edu.garsalio.ric.utilities.ProgressBar;
import edu.garsalio.ric.volume.Header;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

// a frame holding a JTabbedPane that contains multiple
// DicomChooserTableOld elements
public class DicomChooserOld extends JFrame implements ToolBoxAssociated {
  private static final long serialVersionUID = 1L;

  // for applet vs. standalone operation
  private final MangoExecutive mango;

  // these things must be stored until they can be used
  private JTabbedPane tabbedPane;

  // the other variables for this class
  private final File selectedFile;
  private DicomChooserTableOld[] allTables;

  // other variables for this class
  private TreeMap<String, Vector<DICOM>> map;
  private Vector<DICOM>[] dicoms;
  private boolean isDicomDir;

  public DicomChooserOld(MangoExecutive parent, File aFile) {
    // store properties
    mango = parent;
    selectedFile = aFile;
    
    this.setIconImage(Constants.APP_ICON.getImage());
  }

  public void readDICOM() {
    // Reading runs off the event dispatch thread so the progress bar can paint. Results go back
    // through readDICOMFinished.
    Thread workThread = new Thread(new Runnable() {
      @Override
      public void run() {
        // make the progress dialog
        ProgressBar pbIndeterminate = new ProgressBar(Mango.getInstance().getToolBox(), "");
        pbIndeterminate.init(0, 0, 100);
        pbIndeterminate.setValue(1);
        pbIndeterminate.setIndeterminateMode(true);

        // read the directory
        File dicomDir = Header.scanForDICOMDIR(selectedFile);
        // A DICOMDIR found in the chosen folder is read with that folder; otherwise the folder
        // itself is read.
        try {
          if (dicomDir != null) {
            // Only ever set true here; create uses it to pick the title prefix.
            isDicomDir = true;
            map = Header.readDICOMFolder(dicomDir.getParentFile());
          } else {
            map = Header.readDICOMFolder(selectedFile);
          }
        } catch (IOException ex) {
          Mango.showErrorDialogStatic("Could not read that DICOM folder:\n" + ex.getMessage(), "DICOM Folder Error");
        }

        // done
        pbIndeterminate.setIndeterminateMode(false);
        pbIndeterminate.setValue(100);

        // finish up
        readDICOMFinished();
      }
    });

    // start the work thread
    workThread.start();

  }

  // this function is used for tasks that must be performed on the AWT event
  // dispatch thread after the work thread has finished its job
  private void readDICOMFinished() {
    // set up some information
    Runnable runner = new Runnable() {
      @Override
      public void run() {
        create();
      }
    };

    // create builds Swing components, so it is queued on the event dispatch thread rather than run
    // on the work thread.
    SwingUtilities.invokeLater(runner);
  }

  /**
   * Lets a caller supply the map directly and call create without readDICOM.
   */
  public void setDicoms(TreeMap<String, Vector<DICOM>> aMap) {
    // set the map to this one
    this.map = aMap;
  }

  // this function creates the dicom selector frame
  // MUST BE RUN ON THE AWT EVENT DISPATCH THREAD
  public void create() {
    // A failed read has already shown its error and left no map.
    if (map == null) {
      return;
    }

    Collection<Vector<DICOM>> values = map.values();

    //if no dicoms were found in this directory, tell them
    if (values.size() <= 0) {
      // An empty map shows an error and returns before any window setup, so the frame never
      // appears.
      Mango.showErrorDialogStatic("No DICOM files were found in that folder!", "DICOM Load Failed");
      return;
    }

    Object[] obs = values.toArray();

    dicoms = new Vector[obs.length];

    for (int ctr = 0; ctr < obs.length; ctr++) {
      dicoms[ctr] = (Vector<DICOM>) obs[ctr];
    }

    // for when the window closes
    this.addWindowListener(new WindowAdapter() {
      // notifies the tables that the frame is closing
      @Override
      public void windowClosing(WindowEvent we) {
        // notify all of the tables
        for (int ctr = 0; ctr < allTables.length; ctr++)
          allTables[ctr].parentIsClosing();
      }

      // notifies the tables that the frame has closed
      @Override
      public void windowClosed(WindowEvent we) {
        // notify all of the tables
        for (int ctr = 0; ctr < allTables.length; ctr++)
          allTables[ctr].parentIsClosing();
      }
    });

    // The TreeMap orders tabs by study UID string.
    TreeMap<String, Vector<Vector<DICOM>>> tabMap = new TreeMap<String, Vector<Vector<DICOM>>>();

    for (int ctr = 0; ctr < dicoms.length; ctr++) {

      // Series are grouped by the study UID of their first element, so every series vector needs
      // at least one DICOM.
      String currentID = dicoms[ctr].elementAt(0).getStudyUID();

      if (tabMap.containsKey(currentID)) {

        //get the vector
        Vector<Vector<DICOM>> value = tabMap.get(currentID);

        value.add(dicoms[ctr]);
      }
      //starting a new key here
      else {

        //create a new vector
        Vector<Vector<DICOM>> vectorNew = new Vector<Vector<DICOM>>();

        //add the dicom
        vectorNew.add(dicoms[ctr]);

        //put in the new key/value pair
        tabMap.put(currentID, vectorNew);
      }
    }

    //now all of the studies are in their own bins

    //make the tabs
    tabbedPane = new JTabbedPane();
    tabbedPane.setFocusable(false);

    String sessionID, sessionName;

    //get all of the keys
    Set<String> keySet = tabMap.keySet();
    int keySetSize = keySet.size();

    Iterator<String> it = keySet.iterator();

    // One table per study, in the same order as the tabs, so the close handlers can reach every
    // table.
    allTables = new DicomChooserTableOld[keySetSize];
    DicomChooserTableOld aTable;
    // The counter is incremented before the tab is labelled, so numbered tabs start at "1: ".
    int allTablesCtr = 0;

    while (it.hasNext()) {
      sessionID = it.next();

      //get the data possibly with multiple sets if there are multiple series
      Collection<Vector<DICOM>> data = tabMap.get(sessionID);

      //get the name
      sessionName = (data.iterator().next()).elementAt(0).getPatientName();
      // The name falls back from the trimmed patient name to the trimmed study description, then
      // to "<No Name>".
      if (sessionName != null) sessionName = sessionName.trim();

      //use the study description if there is no patient name
      if (sessionName == null || sessionName.equals("")) {
        sessionName = (data.iterator().next()).elementAt(0).getStudyDescription();
      }

      if (sessionName != null) sessionName = sessionName.trim();

      if (sessionName == null || sessionName.equals("")) {
        sessionName = "<No Name>";
      }

      //create the table
      aTable = new DicomChooserTableOld(mango, data);

      //put in list of table
      allTables[allTablesCtr++] = aTable;

      //if there is only one tab, don't put a number in front of the name
      if (keySetSize == 1) tabbedPane.addTab(sessionName, aTable);

      //number the tabs
      else tabbedPane.addTab("" + (allTablesCtr) + ": " + sessionName, aTable);
    }

    setTitle((isDicomDir ? "DICOMDIR: " : "DICOM Folder: ") + selectedFile.getName());
    getContentPane().add(tabbedPane, BorderLayout.CENTER);
    setBackground(Constants.OUTSIDE_PANEL_COLOR);
    pack();
    setResizable(false);
    setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

    // set position relative to the toolbox
    setLocation(Mango.getInstance().getToolBox().getNextAssociatedWindowLocation(this));

    setVisible(true);
    validate();
    toFront();
    repaint();

  }

  // simply returns a reference to this object
  @Override
  public JFrame getWindow() {
    return this;
  }

  // return a description of this window
  @Override
  public String getDescription() {
    return getTitle();
  }
}
