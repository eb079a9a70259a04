package edu.garsalio.ric.mango.dialogs.dicomchooser;

import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.MangoStyle;
import edu.garsalio.ric.mango.components.progressbar.ProgressBar;
import edu.garsalio.ric.mango.window.ToolboxAssociated;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.SwingWidgetUtilities;
import edu.garsalio.ric.volume.Header;
import edu.garsalio.ric.volume.formats.dicom.DICOM;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;

/**
 * Displays a list of all the DICOM files that were found in a DICOM folder. The
 * whole point is to provide a user friendly way to open whole sessions at once.
 */
public class DicomChooser extends JFrame implements ToolboxAssociated
{
    /**
     * This stays null until createUI runs. The close handlers assume it has been filled by then.
     */
    private DicomChooserTable[] allTables;//List of all tables in the dialog
    private TreeMap<String, Vector<DICOM>> map;
    private boolean isDicomDir;
    private final File selectedFile;//Selected DICOMDIR file or DICOM folder
    private final Mango mango;

    private static final long serialVersionUID = 1L;

    /**
     * Nothing is shown yet. The window is built only after readDICOM completes.
     */
    public DicomChooser(Mango mango, File selectedFile)
    {
        this.mango = mango;
        this.selectedFile = selectedFile;
        this.isDicomDir = selectedFile.isFile();
        setIconImage(MangoStyle.ICON_APP.getImage());
    }

    @Override
    public String getDescription()
    {
        return getTitle();
    }

    @Override
    public JFrame getWindow()
    {
        return this;
    }

    public void readDICOM()
    {
        // The folder is read off the event thread so the progress bar can animate during the read.
        Thread workThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                ProgressBar pbIndeterminate = new ProgressBar(Mango.getInstance().getToolBox(), "");
                pbIndeterminate.init(0, 0, 100);
                pbIndeterminate.setValue(1);
                pbIndeterminate.setIndeterminateMode(true);

                try
                {
                    // On failure the map keeps its previous value, which is null unless setDicoms
                    // was called, and createUI then returns without building anything.
                    map = Header.readDICOMFolder(selectedFile);
                }
                catch(IOException ex)
                {
                    AppLogger.error(ex);
                    mango.showErrorDialog("Could not read that DICOM folder:\n" + ex.getMessage(), "DICOM Folder Error");
                }

                pbIndeterminate.setIndeterminateMode(false);
                pbIndeterminate.setValue(100);
                // The UI step runs whether or not the read succeeded. createUI handles the empty
                // cases.
                readDICOMFinished();
            }
        }, "DicomChooserOld.readDicom() Thread");

        workThread.start();
    }

    /**
     * A map set here is replaced if readDICOM later succeeds.
     */
    public void setDicoms(TreeMap<String, Vector<DICOM>> aMap)
    {
        map = aMap;
    }

    /**
     * Displays the whole table.
     */
    private void createUI()
    {
        //Nothing was read (the error has already been reported)
        if(map == null)
            return;

        //Tell what images are in what tab
        final Vector<DICOM>[] dicoms;
        Collection<Vector<DICOM>> values = map.values();

        if(values.size() > 0)
        {
            Object[] obs = values.toArray();
            // Generic arrays cannot be created directly, so this is an unchecked raw array filled
            // from the map's values.
            dicoms = new Vector[obs.length];

            //collect the Vectors into an array
            for(int ctr = 0; ctr < obs.length; ctr++)
                dicoms[ctr] = (Vector<DICOM>)obs[ctr];

            // A user close with DISPOSE_ON_CLOSE fires both windowClosing and windowClosed, so
            // each table receives parentIsClosing twice.
            addWindowListener(new WindowAdapter()
            {
                @Override
                public void windowClosed(WindowEvent we)
                {
                    for(DicomChooserTable allTable : allTables)
                        allTable.parentIsClosing();
                }

                @Override
                public void windowClosing(WindowEvent we)
                {
                    for(DicomChooserTable allTable : allTables)
                        allTable.parentIsClosing();
                }
            });
        }
        else
        {
            Mango.showErrorDialogStatic("No DICOM files were found in that folder!", "DICOM Load Failed");
            return;
        }

        //Create a tabbed pane where there is one tab per session
        TreeMap<String, Vector<Vector<DICOM>>> tabMap = new TreeMap<>();//Hashes the studyUID to a Vector
        // The TreeMap orders tabs by study UID string.
        for(Vector<DICOM> dicom : dicoms)
        {
            // The first file of each series decides its tab, so every series vector must be
            // non-empty. Series whose first file has no study UID get no tab.
            String currentID = dicom.elementAt(0).getStudyUID();
  
            if(currentID != null)
            {
                if(tabMap.containsKey(currentID))
                {
                    Vector<Vector<DICOM>> value = tabMap.get(currentID);
                    value.add(dicom);
                }
                else
                {
                    Vector<Vector<DICOM>> vectorNew = new Vector<>();
                    vectorNew.add(dicom);
                    tabMap.put(currentID, vectorNew);
                }
            }
        }

        JTabbedPane tabbedPane = new JTabbedPane();
        tabbedPane.setFocusable(false);

        //Populate the tabbedPane with the tables
        Set<String> keySet = tabMap.keySet();
        int keySetSize = keySet.size();
        allTables = new DicomChooserTable[keySetSize];
        int allTablesCtr = 0;

        for(Map.Entry<String, Vector<Vector<DICOM>>> entry : tabMap.entrySet())
        {
            Collection<Vector<DICOM>> data = entry.getValue();

            // The tab title comes from the patient name, falls back to the study description when
            // that is blank or missing, and finally to "<No Name>".
            String sessionName = data.iterator().next().elementAt(0).getPatientName();

            if(sessionName != null)
                sessionName = sessionName.trim();
            if(sessionName == null || sessionName.equals(""))
                sessionName = data.iterator().next().elementAt(0).getStudyDescription();

            if(sessionName != null)
                sessionName = sessionName.trim();
            if(sessionName == null || sessionName.equals(""))
                sessionName = "<No Name>";

            DicomChooserTable aTable = new DicomChooserTable(mango, data);
            // Tables are stored in the same order as their tabs.
            allTables[allTablesCtr++] = aTable;

            //Don't indicate the tab number unless there are multiple tabs
            if(keySetSize == 1)
                tabbedPane.addTab(sessionName, aTable);
            else
                tabbedPane.addTab(allTablesCtr + ": " + sessionName, aTable);
        }

        setTitle((isDicomDir ? "DICOMDIR: " : "DICOM Folder: ") + selectedFile.getName());
        getContentPane().add(tabbedPane, BorderLayout.CENTER);

        setBackground(MangoStyle.COLOR_PANEL_OUTSIDE);
        pack();
        // pack sizes the frame to the tables before resizing is locked.
        setResizable(false);
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        setLocation(Mango.getInstance().getToolBox().getNextAssociatedWindowLocation(this));
        setVisible(true);
        validate();
        toFront();
        repaint();
    }

    /**
     * After reading the DICOMs, this method is invoked so that the UI is built.
     */
    private void readDICOMFinished()
    {
        // This is called from the worker thread, so building the UI is handed to the Swing event
        // thread.
        Runnable runner = new Runnable()
        {
            @Override
            public void run()
            {
                createUI();
            }
        };
        
        SwingWidgetUtilities.invokeLaterSafely(runner);
    }
}
