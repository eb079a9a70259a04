/*
 * Reads a DICOM folder on a background thread, then builds a window listing the folder's
 * DicomFolderObj entries in a DicomChooserTable. The constructor only stores the folder and icon,
 * so readDICOM must be called before anything appears. The worker shows an indeterminate progress
 * bar while DCMTK fills the shared map field, then hands create to the Swing event thread. create
 * reports an error dialog when the map is null or empty, and otherwise fills, places and shows the
 * frame.
 */
package edu.garsalio.ric.mango;

import edu.garsalio.ric.dicom.DCMTK;
import edu.garsalio.ric.dicom.DicomFolderObj;
import edu.garsalio.ric.utilities.ProgressBar;
import edu.garsalio.ric.volume.Header;

import java.awt.BorderLayout;
import java.io.File;
import java.util.Collection;
import java.util.Map;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class DicomChooser extends JFrame implements ToolBoxAssociated {

  private MangoExecutive mango;
  private File selectedFile;
  private DicomChooserTable dicomTable;
  private Map<String, DicomFolderObj> map;
  
  private static final long serialVersionUID = 1L;

  public DicomChooser(MangoExecutive mango, File aFile) {
    super();
    this.mango = mango;
    this.selectedFile = aFile;
    setIconImage(Constants.APP_ICON.getImage());
  }
  
  public void readDICOM() {
    Thread workThread = new Thread (
      new Runnable() {
        
        @Override
        public void run() {
          ProgressBar pbIndeterminate = new ProgressBar(Mango.getInstance().getToolBox(), "");
          pbIndeterminate.init(0, 0, 100);
          pbIndeterminate.setValue(1);
          pbIndeterminate.setIndeterminateMode(true);
          
          // the native folder read is skipped when non-native reading is forced
          if (DCMTK.forceNonNativeRead == false) {
            // Locking on DCMTK.class keeps this read from overlapping other code that locks the
            // same class. When non-native reading is forced, map stays null and create reports the
            // feature as unavailable.
            synchronized (DCMTK.class) {
              map = DCMTK.readDICOMFolder(selectedFile);
            }
          }
          
          pbIndeterminate.setIndeterminateMode(false);
          pbIndeterminate.setValue(100);
          
          // create builds Swing components, so it is queued onto the event thread with invokeLater
          // rather than run on this worker.
          readDICOMFinished();
        }
      }    
    );
    workThread.start();
  }
  
  private void readDICOMFinished() {
    Runnable runner = 
      new Runnable() {
        @Override
        public void run() {
          create();
        }
      };
    SwingUtilities.invokeLater(runner);
  }

  public void create() {
    if (map == null) {
      Mango.showErrorDialogStatic("This feature is unavailable for this platform!", "DICOM Load Failed");
    } else {
      Collection<DicomFolderObj> values = map.values();
      // An empty result closes nothing and shows only the error; the frame stays unbuilt and
      // hidden.
      if (values.size() <= 0) {
        Mango.showErrorDialogStatic("No DICOM files were found in that folder!", "DICOM Load Failed");
        return;
      }

      // put these objects in a vector
      Vector<DicomFolderObj> dfos = new Vector<DicomFolderObj>();
      dfos.addAll(map.values());

      dicomTable = new DicomChooserTable(mango, dfos);
          
      setTitle("DICOM Folder: " + selectedFile.getName());
      getContentPane().add(dicomTable, BorderLayout.CENTER);
      setBackground(Constants.OUTSIDE_PANEL_COLOR);
      pack();
      setResizable(false);
      
      setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
      // Position is chosen by the toolbox among its associated windows.
      setLocation(Mango.getInstance().getToolBox().getNextAssociatedWindowLocation(this));

      setVisible(true);
      validate();
      toFront();
      repaint();
    } 
  }
  
  @Override
  public JFrame getWindow() {
    return this;
  }

  @Override
  public String getDescription() {
    // The description is the window title, which create sets from the folder name.
    return getTitle();
  }
}
