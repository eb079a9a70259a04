package edu.garsalio.ric.mango;
import edu.garsalio.ric.roi.LOIShapeUser;
import edu.garsalio.ric.roi.POIUser;
import edu.garsalio.ric.roi.ROIClipboardUser;
import edu.garsalio.ric.utilities.JOptionPaneFocusable;
import edu.garsalio.ric.utilities.ProgressBar;
import edu.garsalio.ric.utilities.Utilities;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.ImageStatsUser;
import edu.garsalio.ric.volume.InvalidHeaderException;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeListener;
import edu.garsalio.ric.volume.VolumeUser;
import java.awt.Frame;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.net.URI;
import javax.swing.JOptionPane;

/**
 * Orthogonal image viewer that loads a base volume and overlay volumes on worker threads, reports
 * load failures in dialogs, and keeps the tool box state and the frame menus in step with the
 * loaded data.
 */
@SuppressWarnings("serial")
public class OrthogonalViewer extends SurfaceViewer implements ImageStatsUser, KeyListener, VolumeUser, VolumeListener, ROIClipboardUser, ViewerController,
											LOIShapeUser, POIUser, Capturable {

    private ViewerFrame frame;					// parent frame (for menu updates)
    private Mango mango;						// main Mango object
    private ToolBox toolBox;					// toggle tool panel

    // state of the tool box (current overlay and its screen volume)
    private ToolBoxState toolBoxState;

    protected boolean volumeWillBeReloaded;

    public void editPixel() {
	// The voxel is taken at the screen-volume position and the volume's current timepoint.
	Coordinate currentCoor = getCurrentCoordinate(screenVol, null, null, false, true);

	int tVal = volume.getCurrentTimepoint();
	
	double currentVal = volume.getRawVoxelValueAtIndex(currentCoor.xInt, currentCoor.yInt, currentCoor.zInt, tVal);
	double newVal = currentVal;
	String answer = (String) JOptionPane.showInputDialog(this, // parent component
							     "Value of voxel = ",  // message
							     "Edit Voxel", // title
							     JOptionPane.PLAIN_MESSAGE, // message type
							     null, // use default icon
							     null, // selection values
							     "" + currentVal); //initial selection value
	// A cancelled dialog returns null and leaves the voxel untouched. Text that does not parse
	// throws before putVoxelValueAtIndex, so a bad entry changes nothing.
	if (answer != null) {
	    try {
			newVal = Double.parseDouble(answer);
			volume.putVoxelValueAtIndex(currentCoor.xInt, currentCoor.yInt, currentCoor.zInt, tVal, newVal);
			// Mark dirty and notify listeners before redrawing, so the views and the menu reflect
			// the new value.
			volume.setImageAsDirty();
			volume.notifyAllListeners();
			updateViewer();
			frame.updateMenu();
	    }
	    catch (Exception ex) {
			System.err.println ("editPixel(): "+ex.getMessage());
	    }
	}
    }	

    @Override
    public void editOrigin() {
	super.editOrigin();
	// frame may still be null, so the menu update is skipped then.
	if (frame!=null)
	    frame.updateMenu();
    }

    @Override
    public void reloadImage(final URI file, ProgressBar pb){
	try {
	    if (pb!=null) pb.setIndeterminateMode(true);
	    
	    setLoadedURI(file);
	    
	    // The volume is reloaded from the URI set just above. User, stats user and progress
	    // listener are attached again afterwards.
	    volume.preload();
	    
	    volume.reload(getLoadedURI());
	    
	    volume.setUser(this);
	    volume.setImageStatsUser(this);
	    volume.setProgressBarListener(toolBox);
	    
	    if (pb!=null) {
		pb.setIndeterminateMode(false);
		pb.setValue(pb.getMax());
	    }
	    
	    // The flag is cleared only after a successful reload. Both failure paths report through
	    // volumeReloaded(false) instead.
	    volumeWillBeReloaded = false;
	    
	    screenVol.setURI(file);
	    
	}
	catch (java.lang.Exception ex) {
	    System.err.println ("Problem loading image!");
	    System.err.println ("reloadImage(): "+ex.getMessage());
	    
	    if (pb!=null) {
		pb.setIndeterminateMode(false);
		pb.setValue(pb.getMax());
	    }
	    
	    // The message is checked for null first because toLowerCase would throw on it. Messages
	    // mentioning "memory" or "storage" are shown as out-of-memory rather than as a generic
	    // load failure.
	    if (ex.getMessage()==null)
		showErrorDialog("Problem loading image file!",
				"Image Load Failed");
	    else if (ex.getMessage().toLowerCase().indexOf("memory")!=-1 ||
		     ex.getMessage().toLowerCase().indexOf("storage")!=-1)
		mango.showOutOfMemoryMessage();
	    else
		showErrorDialog("Problem loading image file!",
				"Image Load Failed");
	    
	    volumeReloaded(false);
	}
	catch (OutOfMemoryError memErr) {
	    System.err.println ("reloadImage(): Out of memory!");

	    if (pb!=null) {
		pb.setIndeterminateMode(false);
		pb.setValue(pb.getMax());
	    }
	    
	    mango.showOutOfMemoryMessage();
	    volumeReloaded(false);
	}
    }

    protected void setCurrentOverlay(int index) {
	toolBoxState.overlay = index;

	toolBox.updateOverlayButton();

	// Overlay 0 means the base screen volume, and overlays are counted from 1. Index 3 therefore
	// reads overlayManager slot 2.
	if (toolBoxState.overlay > 0) {
	    toolBoxState.screenVol = overlayManager.getOverlay(toolBoxState.overlay - 1);
	}
	else {
	    toolBoxState.screenVol = screenVol;
	}
    }

    /**
     * This reads from the screen volume picked in the tool box, which may be an overlay rather
     * than the base image.
     */
    public int getMMmodeTransformIndex() {
	return toolBoxState.screenVol.getMMmodeTransformIndex();
    }

    /** Loads an overlay volume into the viewer.
     * @param file the image file (URI)
     */

    public void loadOverlay(URI file){
	try {
		String lutName = overlayManager.getNextLUTType();

		Volume overlayVolume = new Volume(file);
		overlayVolume.setUser(this);
		overlayVolume.setImageStatsUser(this);
		overlayVolume.addListener(this);

		ScreenVolume overlay = new ScreenVolume(overlayVolume, file, lutName, false, mango);

		// if dimensions of overlay differ from those of underlay, automatically enable MM mode
		if (!volume.getImageDimensions().equals(overlayVolume.getImageDimensions()) 
			|| !volume.getVoxelDimensions().equals(overlayVolume.getVoxelDimensions())) {
		    overlay.setMMmode(true);
		}

		overlayVolume.setProgressBarListener(toolBox);
		
		initializeOverlay(overlay);

	}
	catch (java.io.FileNotFoundException ex) {
	    showErrorDialog("Overlay image file could not be found!\n\n"
						+"Path: "+Utilities.getParent(file)+"  \nFile: "+Utilities.getName(file)+"  ", 
						"Overlay Load Failed");
	}
	catch (Exception ex) {
	    System.err.println ("Problem loading image!");
	    System.err.println ("loadOverlay(): "+ex.getMessage());

	    if (ex.getMessage()==null)
		showErrorDialog("Problem loading image file!",
				"Image Load Failed");
	    else if (ex.getMessage().toLowerCase().indexOf("memory")!=-1 ||
		     ex.getMessage().toLowerCase().indexOf("storage")!=-1)
		mango.showOutOfMemoryMessage();
	    else
		showErrorDialog("Problem loading image file!",
				"Image Load Failed");
	}
	catch (OutOfMemoryError memErr) {
	    System.err.println ("loadOverlay(): Out of memory!");

	    mango.showOutOfMemoryMessage();
	}
    }

    public void loadOverlay(URI file, String lutName, double min, double max){
	try {
		Volume overlayVolume = new Volume();
		overlayVolume.setUser(this);
		overlayVolume.readFiles(file);
		overlayVolume.setImageStatsUser(this);
		overlayVolume.addListener(this);

		ScreenVolume overlay = new ScreenVolume(overlayVolume, file, lutName, false, mango);

		// if dimensions of overlay differ from those of underlay, automatically enable MM mode
		if (!volume.getImageDimensions().equals(overlayVolume.getImageDimensions()) 
			|| !volume.getVoxelDimensions().equals(overlayVolume.getVoxelDimensions())) {
		    overlay.setMMmode(true);
		}

		overlayVolume.setProgressBarListener(toolBox);

		// force loading of overlay using given values
		initializeOverlay(overlay, true, min, max);
	}
	catch (java.io.FileNotFoundException ex) {
	    showErrorDialog("Overlay image file could not be found!\n\n"
						+"Path: "+Utilities.getParent(file)+"  \nFile: "+Utilities.getName(file)+"  ", 
						"Overlay Load Failed");
	}
	catch (Exception ex) {
	    System.err.println ("Problem loading image!");
		System.err.println ("loadOverlay(): "+ex.getMessage());

	    if (ex.getMessage()==null)
		showErrorDialog("Problem loading image file!",
				"Image Load Failed");
	    else if (ex.getMessage().toLowerCase().indexOf("memory")!=-1 ||
		     ex.getMessage().toLowerCase().indexOf("storage")!=-1)
		mango.showOutOfMemoryMessage();
	    else
		showErrorDialog("Problem loading image file!",
				"Image Load Failed");
	}
	catch (OutOfMemoryError memErr) {
	    System.err.println ("loadOverlay(): Out of memory!");

	    mango.showOutOfMemoryMessage();
	}
    }
    
    public void loadOverlay(final URI file, final String lutName, final boolean isParametric, final boolean isPublic){
    	
    	// Inside the anonymous Runnable, this refers to the Runnable, so the viewer is captured
    	// here for setUser and the listener calls.
    	final OrthogonalViewer _this = this;
    	
    	Thread workThread = new Thread (new Runnable() {
    	    public void run () {
    		try {
    		    
    		    // Navigation stays disabled while the overlay loads. Each caught outcome, success,
    		    // Exception or OutOfMemoryError, enables it again.
    		    setNavigationDisabled (true);    		    
    		    startIndeterminateProgressBar ();

    		    // readFiles comes after setUser and before the stats user and public flag are set,
    		    // matching the other worker-thread loaders.
    		    Volume overlayVolume = new Volume();
    		    overlayVolume.setUser(_this);
    		    overlayVolume.readFiles(file);
    		    overlayVolume.setImageStatsUser(_this);
    		    overlayVolume.setPublic(isPublic);
    		    
    		    loadOverlay (overlayVolume, file, lutName, null, isWorldMode(), -1, isParametric);
    		    
    		    endIndeterminateProgressBar ();

    		    setNavigationDisabled (false);    		    
    		}
    		catch (java.lang.Exception ex) {
    		    System.err.println ("Problem loading image!");
    	    	    System.err.println ("loadOverlay(): "+ex.getMessage());
    		    
    		    endIndeterminateProgressBar ();

    		    if (ex.getMessage()==null)
    			showErrorDialog("Problem loading image file!",
    					"Image Load Failed");
    		    else if (ex.getMessage().toLowerCase().indexOf("memory")!=-1 ||
    			     ex.getMessage().toLowerCase().indexOf("storage")!=-1)
    		    	mango.showOutOfMemoryMessage();
    		    else
    			showErrorDialog("Problem loading image file!",
    					"Image Load Failed");
    		    
    		    setNavigationDisabled (false);
    		}
    		catch (OutOfMemoryError memErr) {
    		    System.err.println ("loadOverlay(): Out of memory!");

    		    endIndeterminateProgressBar ();
    		    
    		    mango.showOutOfMemoryMessage();
    		    
    		    setNavigationDisabled (false);
    		}
		    // The menu is refreshed after both success and a caught failure.
		    if (frame != null) {
		    	frame.updateMenu();
		    }
    	    }
    	});
    	
    	workThread.start ();
    	
    }
    
    public void loadOverlay (Volume overlayVolume, URI file, String lutName, OrthogonalViewer aViewer, boolean overlayIsWorldMode, int transformIndex, boolean isParametric) {

	// This overload expects overlayVolume to be read already. It only wires listeners, builds the
	// screen volumes and adds them to the surface.
	overlayVolume.addListener(this);
	
	overlayVolume.setProgressBarListener(toolBox);
	
	// A parametric overlay ignores the given LUT. This first screen volume uses the negative
	// state, and a second one with "Red-to-Yellow" is added below for the positive side.
	if (isParametric) {
		lutName = "Blue-to-Green";
	}
	
	ScreenVolume overlay = new ScreenVolume(overlayVolume, file, lutName, false, mango);

	if (isParametric) {
		overlay.setNegativeState(true);
		overlay.setParametricState(true);
	}

	if (overlayIsWorldMode) {
	    // transformIndex -1 leaves the volume's current transform alone. Any other value is stored
	    // as given on the overlay, and one less is passed to the volume, so 2 selects transform
	    // slot 1.
	    if (transformIndex!=-1) {
		overlay.indexTransform = transformIndex;
		
		overlayVolume.setCurrentWorldTransform (transformIndex-1);
		overlayVolume.getWorldTransform(transformIndex-1).addUser(overlay);
	    }
	}
	else {
	    if (transformIndex!=-1) {
		overlay.indexTransform = transformIndex;
		
		overlayVolume.setCurrentIndexTransform (transformIndex-1);
		overlay.setMMmodeTransformIndex (transformIndex-1);
		overlayVolume.getIndexTransform(transformIndex-1).addUser(overlay);
	    }
	}

	// if dimensions of overlay differ from those of underlay, automatically enable MM mode
	if (!volume.getImageDimensions().equals(overlayVolume.getImageDimensions()) 
	    || !volume.getVoxelDimensions().equals(overlayVolume.getVoxelDimensions())) {
	    overlay.setMMmode(true);
	}   

	// aViewer may be null, which the worker-thread loadOverlay passes.
	overlay.setViewerToClose(aViewer);


	double gMin = overlayVolume.getImageMin();
	double gMax = overlayVolume.getImageMax();
	double dMin = overlayVolume.getDisplayMin();
	double dMax = overlayVolume.getDisplayMax();

	// Recompute the image range before initialising when the display range is empty or inverted,
	// equals the full image range, or straddles zero. For example, a display range of -5 to 10
	// triggers findMaxMinFast, and 2 to 10 within an image range of 0 to 50 does not. Both
	// branches call initializeOverlay.
	if (dMax <= dMin || (dMin == gMin && dMax == gMax) || (dMin < 0.0 && dMax > 0.0)) {
	    overlayVolume.findMaxMinFast();
		initializeOverlay(overlay);
	}
	else {
		 initializeOverlay(overlay);
	}
	
	// Slot 1 stays null unless the overlay is parametric.
	ScreenVolume[] addedVols = new ScreenVolume[2];
	
	addedVols[0] = overlay;
	
	if (isParametric) {
		
		//	we need 2 screen volumes if we are loading a parametric volume so that it can be displayed for both positive and negative numbers
		lutName = "Red-to-Yellow";
		
		overlay = new ScreenVolume(overlayVolume, file, lutName, false, mango);
		
		overlay.setParametricState(true);
		
		if (overlayIsWorldMode) {
		    if (transformIndex!=-1) {
			overlay.indexTransform = transformIndex;
			
			overlayVolume.setCurrentWorldTransform (transformIndex-1);
			overlayVolume.getWorldTransform(transformIndex-1).addUser(overlay);
		    }
		}
		else {
		    if (transformIndex!=-1) {
			overlay.indexTransform = transformIndex;
			
			overlayVolume.setCurrentIndexTransform (transformIndex-1);
			overlay.setMMmodeTransformIndex (transformIndex-1);
			overlayVolume.getIndexTransform(transformIndex-1).addUser(overlay);
		    }
		}	

		// if dimensions of overlay differ from those of underlay, automatically enable MM mode
		if (!volume.getImageDimensions().equals(overlayVolume.getImageDimensions()) 
		    || !volume.getVoxelDimensions().equals(overlayVolume.getVoxelDimensions())) {
		    overlay.setMMmode(true);
		}   
		
		initializeOverlay(overlay);
		
		addedVols[1] = overlay;
	}
	
	addOverlaysToSurface (addedVols);
	
    }

    private void showTimeseriesSelectionDialog(final Volume vol, final int numTimepoints) {
    	
    	TimepointSelectionPanel dialog = new TimepointSelectionPanel(numTimepoints);
    	
		Frame parent = null;

		// With more than one viewer the dialog is parented to the current viewer frame, otherwise
		// to the tool box.
		if (Mango.getNumMangoViewers() > 1)
			parent = mango.getCurrentViewerFrame();
	        else
	        	parent = mango.getToolBox();

		JOptionPaneFocusable jopf = new JOptionPaneFocusable(parent, dialog, "Timepoint Selection", 
					JOptionPane.DEFAULT_OPTION, null, 2, new String[]{"OK"}, "OK");
	
		jopf.show(true);
		
		if (dialog.isSingleSelection()) {

			int timepointToLoad = dialog.getSingleTimepoint();
			
			// -1 means no single timepoint was chosen, and the full series is kept.
			if (timepointToLoad != -1) {
				volume.setTimeseriesToSingleVolume(timepointToLoad, numTimepoints);
			}
		}
		else if (dialog.isMultipleSelection()) {
			
			int minTimepoint = dialog.getTimepointMin();
			int maxTimepoint = dialog.getTimepointMax();
			
			// The selection is inclusive, so min 2 and max 5 give 4 timepoints. The timeseries is
			// trimmed only when fewer than all timepoints are selected.
			int rangeTimepoints = maxTimepoint - minTimepoint + 1;
			
			if (rangeTimepoints < numTimepoints) {
				volume.setTimeseriesToMultipleVolumes(minTimepoint, maxTimepoint, numTimepoints);
			}
		}
    }
    
    public void loadImage(final File file) {
    	
    	final OrthogonalViewer _this = this;

    	Thread workThread = new Thread(new Runnable() {
	    public void run() {
		try {
		    
		    startIndeterminateProgressBar ();

		    setLoadedURI(file.toURI());
		    
		    //set up the roi .gzip file
			makeROIGZIPFile();

		    // The volume field is replaced from the worker thread before the file is read.
		    // screenVol is only replaced once reading succeeds.
		    volume =  new Volume();
		    volume.setUser(_this);
		    volume.addListener(_this);

		    // readHeader may return a different URI than the one requested. The loaded URI is
		    // replaced so the screen volume and ROI handling use the file actually read.
		    URI readFile = volume.readHeader(getLoadedURI());
		    setLoadedURI(readFile);
		    
		    int numTimepoints = volume.getNumTimepoints();

		    // The timepoint choice must be made between readHeader and doReadFiles so that it
		    // applies to the data being read. It is offered only for multi-timepoint images with
		    // header type 3 or 1.
		    if (numTimepoints > 1) {
			
			if (volume.getHeaderType() == 3 || volume.getHeaderType() == 1) {
			    showTimeseriesSelectionDialog(volume, numTimepoints);
			}
		    }

		    volume.doReadFiles(readFile);

		    volume.setImageStatsUser(_this);
		    volume.setProgressBarListener(toolBox);

		    setOrientationCertainty(volume.getOrientationCertainty());
		    
		    screenVol =  new ScreenVolume(volume, getLoadedURI(), "Grayscale", true, mango);
		    
		    setLongestDim();

		    // If the header gives no usable range (max not above min) and data is not loading in
		    // the background, the range is computed against screenVol and initializeViewer is not
		    // called here. A background load goes straight to initializeViewer.
		    if (!volume.isBackgroundLoading() && 
			!(volume.getImageMax()>volume.getImageMin())) {
			volume.findMaxMin(screenVol);
		    }
		    else {
		    	initializeViewer();
		    }
		}
		catch (InvalidHeaderException ex) {
			System.err.println ("Problem loading image!");
			System.err.println ("loadImage(): "+ex.getMessage());
			ex.printStackTrace ();

			endIndeterminateProgressBar ();
			   
			showErrorDialog("Problem loading image file!\n"+ex.getMessage(),
					"Image Load Failed");
			   
			volumeLoaded(false);
		}
		catch (java.io.FileNotFoundException ex) {
		    System.err.println ("Problem loading image!");
		    System.err.println ("loadImage(): "+ex.getMessage());
			ex.printStackTrace ();

		    endIndeterminateProgressBar ();
		    
		    showErrorDialog("Problem loading image file!\nCheck permissions!",
				    "Image Load Failed");
		    
		    volumeLoaded(false);
		}
		catch (java.lang.Exception ex) {
		    System.err.println ("Problem loading image!");
		    System.err.println ("loadImage(): "+ex.getMessage());
			ex.printStackTrace ();

		    endIndeterminateProgressBar ();

		    if (ex.getMessage()==null)
			showErrorDialog("Problem loading image file!",
					"Image Load Failed");
		    else if (ex.getMessage().toLowerCase().indexOf("memory")!=-1 ||
			     ex.getMessage().toLowerCase().indexOf("storage")!=-1)
		    	mango.showOutOfMemoryMessage();
		    else
			showErrorDialog("Problem loading image file!",
					"Image Load Failed");
		    
		    volumeLoaded(false);
		}
		catch (OutOfMemoryError memErr) {
		    System.err.println ("loadImage(): Out of memory!");

		    endIndeterminateProgressBar ();
		    
		    mango.showOutOfMemoryMessage();
		    
		    volumeLoaded(false);
		}
	    }
	});
    	
    	workThread.start ();

    }
    
    @Override
	public void loadImage(final URI file, final boolean isPublic) {

	final OrthogonalViewer _this = this;

	Thread workThread = new Thread(new Runnable() {
	    public void run() {
		try {

		    startIndeterminateProgressBar ();

		    setLoadedURI(file);

		    //set up the roi .gzip file
			makeROIGZIPFile();
		    
		    volume =  new Volume();
		    volume.setUser(_this);
		    volume.addListener(_this);

		    volume.readFiles(file);

		    volume.setImageStatsUser(_this);
		    volume.setProgressBarListener(toolBox);
		    volume.setPublic(isPublic);

		    setOrientationCertainty(volume.getOrientationCertainty());

		    screenVol =  new ScreenVolume(volume, getLoadedURI(), 
						  "Grayscale", true, mango);
		    setLongestDim();
		    
		    // Unlike loadImage(File), this does not check for background loading. Any range with
		    // max not above min goes to findMaxMin.
		    if (volume.getImageMax()>volume.getImageMin())
		    	initializeViewer();
		    else
		    	volume.findMaxMin(screenVol);

		}
		catch (InvalidHeaderException ex) {
			System.err.println ("Problem loading image!");
			System.err.println ("loadImage(): "+ex.getMessage());

			endIndeterminateProgressBar ();

			showErrorDialog("Problem loading image file!\n"+ex.getMessage(),
					"Image Load Failed");

			volumeLoaded(false);
		}
		catch (java.io.FileNotFoundException ex) {
		    System.err.println ("Problem loading image!");
		    System.err.println ("loadImage(): "+ex.getMessage());

		    endIndeterminateProgressBar ();

		    showErrorDialog("Problem loading image file!\nCheck permissions!",
				    "Image Load Failed");

		    volumeLoaded(false);
		}
		catch (java.lang.Exception ex) {
		    System.err.println ("Problem loading image!");
		    System.err.println ("loadImage(): "+ex.getMessage());

		    endIndeterminateProgressBar ();

		    if (ex.getMessage()==null)
			showErrorDialog("Problem loading image file!",
					"Image Load Failed");
		    else if (ex.getMessage().toLowerCase().indexOf("memory")!=-1 ||
			     ex.getMessage().toLowerCase().indexOf("storage")!=-1)
		    	mango.showOutOfMemoryMessage();
		    else
			showErrorDialog("Problem loading image file!",
					"Image Load Failed");

		    volumeLoaded(false);
		}
		catch (OutOfMemoryError memErr) {
		    System.err.println ("loadImage(): Out of memory!");

		    endIndeterminateProgressBar ();

		    mango.showOutOfMemoryMessage();

		    volumeLoaded(false);
		}
	    }
	});

	workThread.start ();
    }

}
