/*
 * Registers the current viewer's base volume to a reference volume with a native FSL registration
 * library, then loads the 4x4 matrix it returns into that volume's image transform. In the dialog,
 * the user's choices are turned into FLIRT option tokens by makeCommandList; flirt records those
 * tokens as a replayable plugin action, then runs doFlirt on a worker thread. The scripted
 * doOperation takes those recorded arguments back, finds the reference either in another open
 * viewer or in a file, and returns the matrix. Before the first native call, the bundled library
 * is copied from the jar into the host's lib directory and loaded; a static flag prevents a second
 * load. The last chosen reference file is kept as a property in a settings file in that same
 * directory.
 */
package edu.garsalio.ric.jflirt;

import edu.garsalio.ric.cli.ScriptablePlugin;
import edu.garsalio.ric.mango.MangoContext;
import edu.garsalio.ric.mango.MangoData;
import edu.garsalio.ric.mango.MangoPlugin;
import edu.garsalio.ric.mango.ProgressMeter;
import edu.garsalio.ric.mango.ViewerController;
import edu.garsalio.ric.mango.viewerslice.VolumeManager;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.ImageVolume;
import edu.garsalio.ric.volume.InvalidHeaderException;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Listens to its own buttons and radio buttons, so all of the dialog's actions come through
 * actionPerformed. One instance holds one dialog's widgets and the matrix from its latest run.
 */
public class JFLIRT implements ActionListener, MangoPlugin, ScriptablePlugin {



    /**
     * Dispatches on each button's label text, so a label changed in createUI must be changed here
     * as well. "Show Options" and "Hide Options" are two labels of one button, and frame.pack()
     * resizes the non-resizable frame to fit the panel that was just shown or hidden.
     */
    @Override
    public void actionPerformed(final ActionEvent ae) {
        final String actionCommand = ae.getActionCommand();
        if (actionCommand.equals("Run")) {
            flirt();
        } else if (actionCommand.equals("Show Options")) {
            advancedOptionsPanel.setVisible(true);
            showOptionsButton.setText("Hide Options");
            frame.pack();
        } else if (actionCommand.equals("Hide Options")) {
            advancedOptionsPanel.setVisible(false);
            showOptionsButton.setText("Show Options");
            frame.pack();
        } else if (actionCommand.equals("Reference File") || actionCommand.equals("Reference Image")) {
            // Either reference radio button refreshes the list of other viewers and enables the
            // text field or the combo box to match the selection.
            updateReferenceOptions();
        } else if (actionCommand.equals("Info")) {
            Utilities.openURL(JFLIRT.WEBPAGE);
        }
    }

    /**
     * Interactive entry point. Context and viewer must be stored before createUI, because
     * readSettings and updateReferenceOptions use both of them.
     */
    @Override
    public void doOperation(MangoContext mango, VolumeManager viewer) {
	this.mango = mango;
	this.viewer = viewer;
        // The worker thread in flirt takes the input volume from this data's base screen image.
        this.data = this.viewer.getMangoData();
        createUI();
    }

    /**
     * Scripted entry point that replays arguments recorded by flirt. input[0] is the image-space
     * flag and the rest are option tokens. Returns the 16-element matrix from doFlirt, or null
     * when the reference file can't be read or the native run fails.
     */
    @Override
    public Object doOperation(MangoContext mango, VolumeManager viewer, boolean cliMode, String... input) {
        this.mango = mango;
        this.viewer = viewer;
        // Refreshed here because createUI never runs in this path; when the reference token is
        // BUFFER, the reference is the last entry of this list.
        otherViewers = this.mango.getOtherVolumeManagers(this.viewer);
        this.data = this.viewer.getMangoData();

        //first argument is the image-space flag, the rest is the FLIRT command line
        final boolean asImage = Boolean.parseBoolean(input[0]);
        final String[] command = Arrays.copyOfRange(input, 1, input.length);

        if (!libraryLoaded) {
            loadLibrary();
        }

        Object rtn = null;
        // The reference is the value after "-ref"; its index depends on the options, as "-2D" and
        // "-nosearch" are one token each.
        final int refIndex = Arrays.asList(command).indexOf("-ref") + 1;
        // With two other viewers open, the reference is the base volume of otherViewers.get(1),
        // the later one in the list.
        if (command[refIndex].equals(JFLIRT.BUFFER_USED)) {
           rtn = doFlirt(viewer.getBaseVolume(), otherViewers.get(otherViewers.size() - 1).getBaseVolume(), asImage, command);
        } else {
            // A fresh volume from the viewer is filled from the path that follows "-ref".
            ImageVolume v = this.viewer.makeNewVolume();
            try {
                // A reference that fails to read is logged, and no registration is run.
                v.readFiles((new File(command[refIndex])).toURI());
            } catch (final InvalidHeaderException ihe) {
                AppLogger.error(ihe);
                return null;
            } catch (final Exception e) {
                AppLogger.error(e);
                return null;
            }
            rtn = doFlirt(viewer.getBaseVolume(), v, asImage, command);

        }
        return rtn;
    }

    /**
     * Deprecated interface method, kept with an empty body.
     */
    @Override
    @Deprecated
    public void doOperation(MangoData data, ViewerController viewerController) {

    }

    @Override
    public String getMinimumVersionSupported() {
        return JFLIRT.MIN_MANGO_SUPPORTED;
    }

    @Override
    public String getPluginName() {
        return JFLIRT.PLUGIN_NAME;
    }

    /**
     * A malformed address is logged and null is returned in its place.
     */
    @Override
    public URL getPluginURL() {
        try {
            return new URL(JFLIRT.WEBPAGE);
        } catch (final MalformedURLException mue) {
            AppLogger.warn(mue);
            return null;
        }
    }

    @Override
    public String getVersion() {
        return JFLIRT.VERSION;
    }

    /**
     * Returns false when the site can't be reached. Otherwise it reports a newer version when the
     * resource named for this version no longer exists. An exception in the first check is only
     * logged, and the second check still runs.
     */
    @Override
    public boolean hasNewerVersion() {
        try {
            if (!Utilities.urlExists(JFLIRT.WEBSITE)) {
                return false;
            }
        } catch (final Exception e) {
            AppLogger.warn(e);
        }


        try {
            return !Utilities.urlExists(JFLIRT.VERSION_RESOURCE_ID);
        } catch (final Exception e) {
            AppLogger.warn(e);
            return false;
        }
    }


    /**
     * Implemented by the library that loadLibrary loads; calling it before that load throws
     * UnsatisfiedLinkError. doFlirt treats a return of 0 as success and reads mat as 16 floats in
     * row-major order.
     */
    native int doOperationNative(Object inVolume, Object outVolume, Object inBuffer, Object outBuffer, String[] commandLine, float []mat);
    /**
     * Returns the native side's console text; doFlirt logs it after each run.
     */
    native String getConsoleInfo();

    /**
     * Reconciles the input and reference origins after registration, in place. In image space it
     * moves the viewer's origin; in world space it shifts the translation column of tArray, which
     * must already be in input voxels.
     */
    private void correctOrigin(ImageVolume iVol, ImageVolume rVol,boolean imageSpace, double[][] tArray){



        // Each origin is turned from a voxel index into world units by multiplying by that
        // volume's voxel size per axis.
        final Coordinate refVolOrigin =  rVol.getOrigin();
        final double refVolOriginX = refVolOrigin.xInt *rVol.getXSize();
        final double refVolOriginY = refVolOrigin.yInt *rVol.getYSize();
        final double refVolOriginZ = refVolOrigin.zInt *rVol.getZSize();

        final Coordinate  origOrigin =  iVol.getOrigin();
        final double origOriginX = origOrigin.xInt* iVol.getXSize();
        final double origOriginY = origOrigin.yInt* iVol.getYSize();
        final double origOriginZ = origOrigin.zInt* iVol.getZSize();



        // Example: a reference origin at voxel 45 with 2 mm voxels is 90 mm, which becomes voxel
        // 90 of a 1 mm input volume; the result is rounded to a whole voxel.
        if(imageSpace){
            final double x= Math.round(refVolOriginX/iVol.getXSize());
            final double y =Math.round( refVolOriginY/iVol.getYSize());
            final double z =Math.round( refVolOriginZ/iVol.getZSize());
            final Coordinate c = new Coordinate (x,y,z);
            viewer.setOrigin(c);
        }else{
            // Example: input origin 91 at 1 mm (91 mm) and reference origin 45 at 2 mm (90 mm)
            // differ by 1 mm, which adds 1 voxel to the x translation.
            final double finalOriginX = (origOriginX-refVolOriginX) /iVol.getXSize();
            final double finalOriginY = (origOriginY-refVolOriginY)/iVol.getYSize();
            final double finalOriginZ = (origOriginZ-refVolOriginZ)/iVol.getZSize();

            tArray[0][3]+=finalOriginX;
            tArray[1][3]+=finalOriginY;
            tArray[2][3]+=finalOriginZ;
        }
    }

    /**
     * Builds and shows the dialog. Choices stay in the widgets until Run, when makeCommandList
     * reads them. Pressing the mouse on the reference field opens a file chooser.
     */
    private void createUI() {
        refFileButton = new JRadioButton("Reference File");
        refFileButton.addActionListener(this);
        // This text must equal DEFUALT_TEXT, so that updateReferenceOptions greys it and
        // makeCommandList rejects it as "no file chosen".
        refFileText = new JTextField("Click here to select file...", 15);
        refFileText.setMinimumSize(refFileText.getPreferredSize());
        refFileText.setMaximumSize(refFileText.getPreferredSize());
        refFileText.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(final MouseEvent me) {
                setReferenceFile();
            }
        });

        final JPanel refFilePanel = new JPanel();
        refFilePanel.setLayout(new BoxLayout(refFilePanel, BoxLayout.X_AXIS));
        refFilePanel.add(Box.createHorizontalStrut(4));
        refFilePanel.add(refFileButton);
        refFilePanel.add(Box.createHorizontalStrut(8));
        refFilePanel.add(refFileText);
        refFilePanel.add(Box.createHorizontalGlue());

        refImageButton = new JRadioButton("Reference Image");
        refImageButton.addActionListener(this);
        refImageBox = new JComboBox();
        refImageBox.setEnabled(false);
        // The prototype value fixes the combo's width, whatever the names of the viewers in it.
        refImageBox.setPrototypeDisplayValue("Pq                         ");

        final JPanel refImagePanel = new JPanel();
        refImagePanel.setLayout(new BoxLayout(refImagePanel, BoxLayout.X_AXIS));
        refImagePanel.add(Box.createHorizontalStrut(4));
        refImagePanel.add(refImageButton);
        refImagePanel.add(Box.createHorizontalStrut(8));
        refImagePanel.add(refImageBox);
        refImagePanel.add(Box.createHorizontalGlue());

        final ButtonGroup refButtonGroup = new ButtonGroup();
        refButtonGroup.add(refFileButton);
        refButtonGroup.add(refImageButton);
        // File mode is selected before updateReferenceOptions runs, so the enabled states it sets
        // start from file mode.
        refFileButton.setSelected(true);

        // readSettings may replace the placeholder with a saved path first; updateReferenceOptions
        // then colours the field to match.
        readSettings();
        updateReferenceOptions();

        imageSpaceButton = new JRadioButton("Image Space");
        worldSpaceButton = new JRadioButton("World Space");
        final ButtonGroup spaceButtonGroup = new ButtonGroup();
        spaceButtonGroup.add(imageSpaceButton);
        spaceButtonGroup.add(worldSpaceButton);
        imageSpaceButton.setSelected(true);

        final JPanel spacePanel = new JPanel();
        spacePanel.setLayout(new BoxLayout(spacePanel, BoxLayout.X_AXIS));
        spacePanel.add(Box.createHorizontalGlue());
        spacePanel.add(imageSpaceButton);
        spacePanel.add(Box.createHorizontalGlue());
        spacePanel.add(worldSpaceButton);
        spacePanel.add(Box.createHorizontalGlue());

        final JPanel refOptionsPanel = new JPanel();
        refOptionsPanel.setLayout(new BoxLayout(refOptionsPanel, BoxLayout.Y_AXIS));
        refOptionsPanel.add(refFilePanel);
        refOptionsPanel.add(refImagePanel);
        refOptionsPanel.add(spacePanel);

        final JLabel regParamsLabel = new JLabel("Transform:");
        // The entries line up by index with DOF_OPTIONS_FSL, because makeCommandList maps the
        // selected index into that table.
        regParamsBox = new JComboBox(DOF_OPTIONS);
        regParamsBox.setSelectedItem(DOF_OPTIONS_DEFAULT);
        final JPanel regParamsPanel = new JPanel();
        regParamsPanel.setLayout(new BoxLayout(regParamsPanel, BoxLayout.X_AXIS));
        regParamsPanel.add(Box.createHorizontalStrut(4));
        regParamsPanel.add(regParamsLabel);
        regParamsPanel.add(Box.createHorizontalGlue());
        regParamsPanel.add(regParamsBox);
        regParamsPanel.add(Box.createHorizontalStrut(4));

        final JLabel searchLabel = new JLabel("Search Range:");
        searchBox = new JComboBox(SEARCH_OPTIONS);
        searchBox.setSelectedItem(SEARCH_OPTIONS_DEFAULT);
        final JPanel searchPanel = new JPanel();
        searchPanel.setLayout(new BoxLayout(searchPanel, BoxLayout.X_AXIS));
        searchPanel.add(Box.createHorizontalStrut(4));
        searchPanel.add(searchLabel);
        searchPanel.add(Box.createHorizontalGlue());
        searchPanel.add(searchBox);
        searchPanel.add(Box.createHorizontalStrut(4));

        final JLabel searchCostLabel = new JLabel("Search Cost:");
        searchCostBox = new JComboBox(COST_OPTIONS);
        searchCostBox.setSelectedItem(COST_OPTIONS_DEFAULT);
        final JPanel searchCostPanel = new JPanel();
        searchCostPanel.setLayout(new BoxLayout(searchCostPanel, BoxLayout.X_AXIS));
        searchCostPanel.add(Box.createHorizontalStrut(4));
        searchCostPanel.add(searchCostLabel);
        searchCostPanel.add(Box.createHorizontalGlue());
        searchCostPanel.add(searchCostBox);
        searchCostPanel.add(Box.createHorizontalStrut(4));

        final JLabel costLabel = new JLabel("Cost Function:");
        // Both cost combos show COST_OPTIONS; their indices map into COST_OPTIONS_FSL and
        // SEARCH_COST_OPTIONS_FSL, which keep the same order.
        costBox = new JComboBox(COST_OPTIONS);
        costBox.setSelectedItem(COST_OPTIONS_DEFAULT);
        final JPanel costPanel = new JPanel();
        costPanel.setLayout(new BoxLayout(costPanel, BoxLayout.X_AXIS));
        costPanel.add(Box.createHorizontalStrut(4));
        costPanel.add(costLabel);
        costPanel.add(Box.createHorizontalGlue());
        costPanel.add(costBox);
        costPanel.add(Box.createHorizontalStrut(4));

        final JLabel binsLabel = new JLabel("Number of histogram bins:");
        // Parsed in makeCommandList; text that doesn't parse falls back to DEFAULT_BINS.
        binsText = new JTextField("256", 5);
        binsText.setMinimumSize(binsText.getPreferredSize());
        binsText.setMaximumSize(binsText.getPreferredSize());

        final JPanel binsPanel = new JPanel();
        binsPanel.setLayout(new BoxLayout(binsPanel, BoxLayout.X_AXIS));
        binsPanel.add(Box.createHorizontalGlue());
        binsPanel.add(binsLabel);
        binsPanel.add(Box.createHorizontalStrut(8));
        binsPanel.add(binsText);
        binsPanel.add(Box.createHorizontalGlue());

        advancedOptionsPanel = new JPanel();
        advancedOptionsPanel.setLayout(new BoxLayout(advancedOptionsPanel, BoxLayout.Y_AXIS));
        advancedOptionsPanel.add(regParamsPanel);
        advancedOptionsPanel.add(searchPanel);
        advancedOptionsPanel.add(costPanel);
        advancedOptionsPanel.add(searchCostPanel);
        advancedOptionsPanel.add(binsPanel);

        goButton = new JButton("Run");
        goButton.addActionListener(this);

        showOptionsButton = new JButton("Show Options");
        showOptionsButton.addActionListener(this);

        licenseButton = new JButton("Info");
        licenseButton.addActionListener(this);
        final JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(showOptionsButton);
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(licenseButton);
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(goButton);
        buttonPanel.add(Box.createHorizontalGlue());

        final JLabel creditsLabel = new JLabel(
                "This plugin uses the FMRIB Software Library (FSL).");
        creditsLabel.setFont(creditsLabel.getFont().deriveFont(11f));

        final JPanel creditsPanel = new JPanel();
        creditsPanel.setLayout(new BoxLayout(creditsPanel, BoxLayout.X_AXIS));
        creditsPanel.add(Box.createHorizontalGlue());
        creditsPanel.add(creditsLabel);
        creditsPanel.add(Box.createHorizontalGlue());

        final JLabel licenseLabel = new JLabel("Click Info for license and other details.");
        licenseLabel.setFont(licenseLabel.getFont().deriveFont(11f));

        final JPanel licensePanel = new JPanel();
        licensePanel.setLayout(new BoxLayout(licensePanel, BoxLayout.X_AXIS));
        licensePanel.add(Box.createHorizontalGlue());
        licensePanel.add(licenseLabel);
        licensePanel.add(Box.createHorizontalGlue());

        final JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.add(refOptionsPanel);
        mainPanel.add(Box.createVerticalStrut(8));
        mainPanel.add(advancedOptionsPanel);
        mainPanel.add(Box.createVerticalStrut(8));
        mainPanel.add(buttonPanel);
        mainPanel.add(Box.createVerticalStrut(8));
        mainPanel.add(creditsPanel);
        mainPanel.add(licensePanel);
        mainPanel.add(Box.createVerticalStrut(8));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(2, 8, 0, 8));

        // Hidden before the first pack, so the dialog opens compact; "Show Options" packs it again
        // at a larger size.
        advancedOptionsPanel.setVisible(false);

        frame = new JFrame();
        frame.setContentPane(mainPanel);
        frame.pack();
        frame.setResizable(false);
        frame.setTitle(JFLIRT.PLUGIN_NAME);
	
	// The window is associated with the viewer first, then placed wherever the viewer suggests for
	// a window of its packed size.
	viewer.associatePluginWindow(JFLIRT.PLUGIN_NAME, frame);
	frame.setLocation(viewer.findGoodPluginWindowLocation(frame.getSize()));
	
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.setVisible(true);
    }

    /**
     * Runs the native registration and, when it returns 0, loads the corrected matrix into iVol's
     * image transform and redraws. Both volumes are copied into float buffers by getBuffer just
     * before the call. The progress meter stays indeterminate during the run and is reset in
     * finally, whatever the outcome. Returns mat; after a caught exception, the array allocated
     * here is returned as it stands.
     */
    private float[] doFlirt(ImageVolume iVol, ImageVolume rVol, boolean imageSpace, String[] commandLine) {
        final ProgressMeter pm = viewer.makeProgressMeter(); //make or get a progress bar

        pm.setDescription("");
        pm.start(0,0,100);
        pm.setIndeterminateMode(true);
        // A new array on each call, so a result already returned to a scripted caller is never
        // overwritten by a later run.
        mat = new float[16]; //receives the 4x4 matrix from the native call
        try {
            final int returnval = doOperationNative(rVol, iVol, getBuffer(iVol), getBuffer(rVol),commandLine,mat);
	    final String consoleOutput = getConsoleInfo();
            AppLogger.info("\n" + consoleOutput);
            if(returnval == 0){ //if fsl was successful
                // mat is read row-major, element i*4+j going to row i, column j; mat[3], mat[7]
                // and mat[11] are therefore the x, y and z translations.
                final double[][] matArray = new double[4][4];
                for(int i =0; i < 4; i++){
                    for(int j=0; j<4;j++){
                        matArray[i][j] =  mat[i*4+j];
                    }
                }
                //translation is converted from world units to voxels
                matArray[0][3]*=(1.0/iVol.getXSize());
                // Example: a 6 mm y translation with 2 mm voxels becomes 3 voxels; each axis uses
                // its own voxel size.
                matArray[1][3]*=(1.0/iVol.getYSize());
                matArray[2][3]*=(1.0/iVol.getZSize());


		// Runs after the conversion to voxels, because the offsets it adds are also in input
		// voxels.
		correctOrigin(iVol, rVol, imageSpace, matArray);



                iVol.getImageTransform().loadTransform(matArray, 0, null);

            }else{
                viewer.showErrorMessage("There was a problem running this plugin.\nSee the console for more information.", "Error");
                // A null mat tells the scripted doOperation that registration failed.
                mat = null;
            }

            viewer.updateViewer();
        } catch (final Exception e) {
            AppLogger.error(e);
            viewer.showErrorMessage("There was a problem running this plugin.\n" + e.getMessage(), "Error");
        } catch (final Error e) {
            AppLogger.error(e);
            viewer.showErrorMessage("There was a problem running this plugin.\n" + e.getMessage(), "Error");
        } finally {
            // Reset in finally, so the meter also stops after an error.
            pm.setIndeterminateMode(false);
            pm.setValue(100);
        }

        // When returnval is nonzero, null is returned instead of the array, so scripted callers
        // get no result in that case.
        return mat;
    }

    /**
     * Handles Run. It builds the tokens on the event thread, records them for replay through the
     * scripted doOperation, starts registration on a new thread and closes the dialog straight
     * away. If makeCommandList throws for a missing reference file, the exception leaves
     * actionPerformed before anything is recorded or the dialog is closed.
     */
    private void flirt() {
        if (!libraryLoaded) {
            loadLibrary();
        }
        final String[] command = makeCommandList();

        final List<String> argsList = new ArrayList<String>();
        // The recorded form is the image-space flag first, then each token, each wrapped in double
        // quotes.
        argsList.add("\"" + (imageSpaceButton.isSelected() ? "true" : "false") + "\"");
        for (final String arg : command) {
            argsList.add("\"" + arg + "\"");
        }
        // A reference image is recorded by the file it was loaded from, so that a replay
        // registers against the image chosen here rather than the last viewer opened.
        final URI refURI = refImageButton.isSelected() && refImageBox.getSelectedItem() != null ? ((VolumeManager) refImageBox.getSelectedItem()).getLoadedURI() : null;
        if (refURI != null && "file".equals(refURI.getScheme())) {
            // argsList sits one place after command because of the flag, so the value after "-ref"
            // at command index r+1 is argsList index r+2. With the default options, "-ref" is
            // command[19] and its value is argsList[21]. References not loaded from a file keep
            // the BUFFER token.
            argsList.set(Arrays.asList(command).indexOf("-ref") + 2, "\"" + new File(refURI).getPath() + "\"");
        }

        viewer.recordPluginAction(JFLIRT.PLUGIN_NAME, argsList.toArray(new String[argsList.size()]));

        // The native run and any file reading happen off the event thread; failures are logged and
        // shown through viewer.showErrorMessage.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
		   
                    // inVol and refVol are instance fields written by this thread.
                    inVol = data.getBaseScreenImage().getImageVolume();
		    
                    if (refImageButton.isSelected()) {
                        refVol = ((VolumeManager) refImageBox.getSelectedItem()).getBaseVolume();
		    
                    } else {
                        refVol = viewer.makeNewVolume();
                        final String fileName = refFileText.getText();
                        // Same placeholder check as in makeCommandList, made again on the text as
                        // it is now.
                        if (fileName.length() == 0 || fileName.equals(JFLIRT.DEFUALT_TEXT)) {
                            throw new IllegalArgumentException("Need to specify a reference file!");
                        }
                        refVol.readFiles((new File(fileName)).toURI());
                    }
                    doFlirt(inVol, refVol, imageSpaceButton.isSelected(), command);
                } catch (final InvalidHeaderException ihe) {
                    AppLogger.error(ihe);
                    viewer.showErrorMessage("There was a problem running this plugin.\n" + ihe.getMessage(), "Error");
                } catch (final Exception e) {
                    AppLogger.error(e);
                    viewer.showErrorMessage("There was a problem running this plugin.\n" + e.getMessage(), "Error");
                }
            }

        }, "JFLIRT.doFLIRT() Thread").start();

        // Disposing only releases the window; the worker thread still reads the reference and
        // space selections from its widgets.
        frame.dispose();
    }//end flirt

    /**
     * Copies every voxel into a direct buffer of 4-byte floats in native byte order, x fastest,
     * then y, then z. Example: a 2x3x4 volume gives 24 floats (96 bytes), with voxel (1,2,3) at
     * float index 1 + 2*2 + 3*6 = 23. JNI code can reach a direct buffer's memory without a copy.
     */
    private ByteBuffer getBuffer(ImageVolume imVolume) {
        ByteBuffer byteBuffer = null;
        final int xDim = imVolume.getXDim();
        final int yDim = imVolume.getYDim();
        final int zDim = imVolume.getZDim();
        byteBuffer = ByteBuffer.allocateDirect(4 * xDim * yDim * zDim);
        byteBuffer.order(ByteOrder.nativeOrder());

        for (int z = 0; z < zDim; z++) {
            for (int y = 0; y < yDim; y++) {
                for (int x = 0; x < xDim; x++) {
                    byteBuffer.putFloat((float) imVolume.getVoxelValueAtIndex(x, y, z));
                }
            }
        }
        return byteBuffer;
    }

    /**
     * Picks the bundled binary for the operating system and JVM word size, copies it from the jar
     * into the host lib directory under its platform file name, then loads it by the short name
     * "jflirt". The flag is set first, so a failed load is not tried again. When no system branch
     * matches, resource stays null and nothing is copied or loaded.
     */
    private void loadLibrary() {
        libraryLoaded = true;
	String resource = null;
	String library = null;
        
        if (Utilities.MAC) {
		resource = JFLIRT.LIB_FILE_PATH_MAC;
		library = JFLIRT.LIB_FILE_NAME_MAC;
        } else if (Utilities.WINDOWS) {
		library = JFLIRT.LIB_FILE_NAME_WINDOWS;
            if (Utilities.JAVA_64_BIT) {
                resource = JFLIRT.LIB_FILE_PATH_WINDOWS_64;
            } else {
                resource = JFLIRT.LIB_FILE_PATH_WINDOWS_32;
            }
        } else if (Utilities.LINUX) {
		library = JFLIRT.LIB_FILE_NAME_LINUX;
            if (Utilities.JAVA_64_BIT) {
                resource = JFLIRT.LIB_FILE_PATH_LINUX_64;
            } else {
                resource = JFLIRT.LIB_FILE_PATH_LINUX_32;
            }
        }

	if(resource != null){
	    	final File libDir = mango.getLibDir();
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		try {
		    final File libFile = new File(libDir, library); 

		    // If the old file can't be deleted, it is only marked for deletion at exit, and the
		    // copy below still tries to overwrite it.
		    if (libFile.exists() && !libFile.delete()) {
		       	libFile.deleteOnExit();
		    }
		    // The name has no leading slash, so it resolves against JFLIRT's own package inside
		    // the jar.
		    bis = new BufferedInputStream(JFLIRT.class.getResourceAsStream(JFLIRT.LIB_RESOURCE_DIR + resource));
		    bos = new BufferedOutputStream(new FileOutputStream(libFile));

		    final byte[] buffer = new byte[JFLIRT.BUFFER_SIZE];

		    // Copies in BUFFER_SIZE chunks, writing only the count actually read, until read
		    // returns -1.
		    int read = bis.read(buffer);
		    while (read != -1) {
			bos.write(buffer, 0, read);
			read = bis.read(buffer);
		    }
		} catch (final Exception e) {
		    AppLogger.error(e);
		} finally {
		    try {
			bis.close();
		    } catch (final Exception e) {
			AppLogger.warn(e);
		    }
		    try {
			bos.close();
		    } catch (final Exception e) {
			AppLogger.warn(e);
		    }
		}
		// Runs even when the copy above failed; in that case the load itself is what reports the
		// problem.
		System.loadLibrary(JFLIRT.LIB_NAME);
        } 
        
    }//end loadLibrary

    /**
     * Builds the tokens in a fixed order: DOF, search, cost, search cost, "-bins N", "-in BUFFER",
     * "-ref" with a path or BUFFER, "-omat BUFFER". With the defaults (Full Affine, Not Aligned,
     * Correlation Ratio for both costs, 256 bins, a reference file) this gives 23 tokens, with
     * "-ref" at index 19.
     */
    private String[] makeCommandList() {
        final Vector<String> command = new Vector<String>();


        // Each combo's selected index picks a row from its *_FSL table, so the display arrays and
        // those tables must stay index-aligned.
        String[] args = DOF_OPTIONS_FSL[regParamsBox.getSelectedIndex()];
        for (final String arg : args) {
            command.add(arg);
        }
        args = SEARCH_OPTIONS_FSL[searchBox.getSelectedIndex()];
        for (final String arg : args) {
            command.add(arg);
        }
        args = COST_OPTIONS_FSL[costBox.getSelectedIndex()];
        for (final String arg : args) {
            command.add(arg);
        }
        args = SEARCH_COST_OPTIONS_FSL[searchCostBox.getSelectedIndex()];
        for (final String arg : args) {
            command.add(arg);
        }

        command.add(JFLIRT.BINS_FSL);
        int bins = JFLIRT.DEFAULT_BINS;
        try {
            // Parsed as a double and truncated, so "2.7" gives 2; text that doesn't parse keeps
            // 256 and is logged at info level.
            bins = (int) Double.parseDouble(binsText.getText());
        } catch (final Exception e) {
            AppLogger.info(e);
        }
        command.add("" + bins);

        command.add("-in");
        command.add(JFLIRT.BUFFER_USED);
        command.add("-ref");
        // In file mode the path must be chosen and must exist; otherwise IllegalArgumentException
        // stops the run before it starts.
        if (refFileButton.isSelected()) {
	    final String fileName = refFileText.getText();
            if (fileName.length() == 0 || fileName.equals(JFLIRT.DEFUALT_TEXT)) {
                    throw new IllegalArgumentException("Need to specify a reference file!");
            }
            if (!new File(fileName).exists()) {
                    throw new IllegalArgumentException("Reference file does not exist!");
            }

            command.add(refFileText.getText());
        } else {
            command.add(JFLIRT.BUFFER_USED);
        }

        command.add("-omat");
        command.add(JFLIRT.BUFFER_USED);

        return command.toArray(new String[command.size()]);
    }//end makeCommandList

    /**
     * Restores the saved reference path, but only if that file still exists; a missing settings
     * file leaves the placeholder in place.
     */
    private void readSettings() {
        final File settingsFile = new File(mango.getLibDir(), JFLIRT.SETTINGS_FILE);
        if (settingsFile.exists()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(settingsFile);
                final Properties properties = new Properties();
                properties.load(fis);
                if (properties.containsKey(JFLIRT.SETTING_REF)) {
                    final File lastFile = new File(properties.getProperty(JFLIRT.SETTING_REF));
                    if (lastFile.exists()) {
                        refFileText.setText(lastFile.toString());
                    }
                }
            } catch (final Exception e) {
                AppLogger.error(e);
            } finally {
                try {
                    fis.close();
                } catch (final Exception e) {
                    AppLogger.warn(e);
                }
            }
        }
    }//end readSettings

    /**
     * The chooser opens at the home directory. A cancel returns null and changes nothing; a chosen
     * file is saved, and the field is recoloured from grey to black.
     */
    private void setReferenceFile() {
        final File dir = new File(Utilities.getHomeDirectory());
        final File outFile = Utilities.showOpenFileChooser(frame, dir.toString());
        if (outFile != null) {
            refFileText.setText(outFile.toString());
            storeSettings();
            updateReferenceOptions();
        }
    }//end setReferenceFile

    /**
     * Rewrites the settings file with only the RefFile key. Nothing is written unless the text
     * names an existing file, so the placeholder is never saved.
     */
    private void storeSettings() {
        final File propertiesFile = new File(mango.getLibDir(), JFLIRT.SETTINGS_FILE);

        final File propertiesDir = propertiesFile.getParentFile();
        if (!propertiesDir.exists()) {
            if (!propertiesDir.mkdirs()) {
                AppLogger.warn("Could not make directory: " + propertiesDir);
            }
        }

        FileOutputStream fos = null;
        try {
	    final File fileName = new File(refFileText.getText());
            if (fileName.exists()) {
                final Properties properties = new Properties();
                properties.setProperty(JFLIRT.SETTING_REF, refFileText.getText());
                fos = new FileOutputStream(propertiesFile);
                properties.store(fos, "");
            }
        } catch (final Exception e) {
            AppLogger.error(e);
        } finally {
            try {
                fos.close();
            } catch (final Exception e) {
                AppLogger.warn(e);
            }
        }
    }//end storeSettings

    /**
     * Also run by both radio buttons and by setReferenceFile, so the combo always lists the
     * viewers open at the last refresh.
     */
    private void updateReferenceOptions() {
        otherViewers = mango.getOtherVolumeManagers(viewer);
        // The items are rebuilt from the viewers open now, and the reference-image button
        // follows the item count.
        refImageBox.removeAllItems();
        if (otherViewers.size() > 0) {
            for (final VolumeManager vm : otherViewers) {
                refImageBox.addItem(vm);
            }
        }
        // An emptied field returns to the placeholder, shown grey; any other text is shown black.
        if (refFileText.getText().length() == 0) {
            refFileText.setText(JFLIRT.DEFUALT_TEXT);
        }
        if (refFileText.getText().equals(JFLIRT.DEFUALT_TEXT)) {
            refFileText.setForeground(Color.LIGHT_GRAY);
        } else {
            refFileText.setForeground(Color.BLACK);
        }

        // The field is usable only in file mode, and the image button only when another viewer is
        // open.
        refFileText.setEnabled(refFileButton.isSelected());
        refImageButton.setEnabled(refImageBox.getItemCount() > 0);
        refImageBox.setEnabled(refImageButton.isSelected() && refImageBox.getItemCount() > 0);
    }//end updateReferenceOptions

    // UI Components
    private JButton goButton;
    private JButton licenseButton;
    private JButton showOptionsButton;
    private JComboBox costBox;
    private JComboBox refImageBox;
    private JComboBox regParamsBox;
    private JComboBox searchBox;
    private JComboBox searchCostBox;
    private JFrame frame;
    private JPanel advancedOptionsPanel;
    private JRadioButton imageSpaceButton;
    private JRadioButton refFileButton;
    private JRadioButton refImageButton;
    private JRadioButton worldSpaceButton;
    private JTextField binsText;
    private JTextField refFileText;
    /**
     * Refreshed by updateReferenceOptions and by the scripted doOperation; the scripted path uses
     * its last entry as the reference.
     */
    private List<VolumeManager> otherViewers;

    private MangoContext mango;
    private MangoData data;
    private VolumeManager viewer;
    /**
     * Written by flirt's worker thread, not the event thread.
     */
    private ImageVolume inVol;
    private ImageVolume refVol;


    // Global variables
    private float []mat;
    /**
     * Static, so one load serves every instance of the plugin.
     */
    private static boolean libraryLoaded = false;


    //UI Data
    private static final String[] COST_OPTIONS = {"Correlation Ratio", "Mutual Information", "Norm. Mutual Information", "Normalized Corrleation", "Least Squares"};
    /**
     * Index 0 emits "-2D" on its own; every other index emits "-dof" with its count.
     */
    private static final String[] DOF_OPTIONS = {"2-D Rigid Body (3 DOF)", "Translation Only (3 DOF)", "Rigid Body (6 DOF)", "Global Scale (7 DOF)", "Full Scale (9 DOF)", "Full Affine (12 DOF)"};
    private static final String[] SEARCH_OPTIONS = {"Nearly Aligned", "Not Aligned", "Different Orientation"};
    private static final String[][] COST_OPTIONS_FSL = { {"-cost", "corratio"}, {"-cost", "mutualinfo"}, {"-cost", "normmi"}, {"-cost", "normcorr"}, {"-cost", "leastsq"}};
    private static final String[][] DOF_OPTIONS_FSL = { {"-2D"}, {"-dof", "3"}, {"-dof", "6"}, {"-dof", "7"}, {"-dof", "9"}, {"-dof", "12"}};
    private static final String[][] SEARCH_COST_OPTIONS_FSL = { {"-searchcost", "corratio"}, {"-searchcost", "mutualinfo"}, {"-searchcost", "normmi"}, {"-searchcost", "normcorr"}, {"-searchcost", "leastsq"}};
    /**
     * No search at all, then rotation search ranges of ±90 and ±180 degrees on each of the three
     * axes.
     */
    private static final String[][] SEARCH_OPTIONS_FSL = { {"-nosearch"}, {"-searchrx", "-90", "90", "-searchry", "-90", "90", "-searchrz", "-90", "90"}, {"-searchrx", "-180", "180", "-searchry", "-180", "180", "-searchrz", "-180", "180"}};
    private static final long serialVersionUID = 1L;


    //Mango Plugin Data
    public static final String BINS_FSL = "-bins";
    /**
     * Placed where a path would go, marking a volume passed as a buffer; the scripted doOperation
     * compares the "-ref" value against it.
     */
    public static final String BUFFER_USED = "BUFFER";
    public static final String COST_OPTIONS_DEFAULT = COST_OPTIONS[0];
    /**
     * Must equal the text createUI puts in the reference field.
     */
    public static final String DEFUALT_TEXT = "Click here to select file...";
    /**
     * Index 5 of DOF_OPTIONS, Full Affine.
     */
    public static final String DOF_OPTIONS_DEFAULT = DOF_OPTIONS[5];
    public static final String LIB_FILE_NAME_LINUX = "libjflirt.so";
    public static final String LIB_FILE_NAME_MAC = "libjflirt.jnilib";
    public static final String LIB_FILE_NAME_WINDOWS = "jflirt.dll";
    public static final String LIB_FILE_PATH_LINUX_32 = "linux/32bit/libjflirt.so";
    public static final String LIB_FILE_PATH_LINUX_64 = "linux/64bit/libjflirt.so";
    public static final String LIB_FILE_PATH_MAC = "mac/libjflirt.jnilib";
    public static final String LIB_FILE_PATH_WINDOWS_32 = "windows/32bit/jflirt.dll";
    public static final String LIB_FILE_PATH_WINDOWS_64 = "windows/64bit/jflirt.dll";
    public static final String LIB_NAME = "jflirt";
    public static final String LIB_RESOURCE_DIR = "lib/";
    public static final String MIN_MANGO_SUPPORTED = "3.5";
    public static final String OPTION_COST = "-cost";
    public static final String OPTION_DOF = "-dof";
    public static final String OPTION_SEARCHCOST = "-searchcost";
    public static final String ORIENTATION_IN = "XYZ---";
    public static final String PLUGIN_NAME = "Register Brain (FLIRT)";
    /**
     * Index 1 of SEARCH_OPTIONS, Not Aligned.
     */
    public static final String SEARCH_OPTIONS_DEFAULT = SEARCH_OPTIONS[1];
    public static final String SETTINGS_FILE = "jflirt_settings.xml";
    public static final String SETTING_REF = "RefFile";
    public static final String VERSION = "1.1.1";
    /**
     * hasNewerVersion reports an update when this resource no longer exists.
     */
    public static final String VERSION_RESOURCE_ID = "http://plugins.example/mango/downloads/currentversion-" + "jflirt111";
    public static final String WEBPAGE = "http://plugins.example/mango/plugin_jflirt.html";
    public static final String WEBSITE = "http://plugins.example/mango/";
    public static final int BUFFER_SIZE = 4096;
    /**
     * Fallback for makeCommandList when the bins field doesn't parse.
     */
    public static final int DEFAULT_BINS = 256;

}
