package edu.garsalio.ric.mango;
import edu.garsalio.ric.roi.LOIShapeUser;
import edu.garsalio.ric.roi.POI;
import edu.garsalio.ric.roi.POIUser;
import edu.garsalio.ric.roi.ROIClipboardUser;
import edu.garsalio.ric.visualization.surface.MangoSurfaceViewer;
import edu.garsalio.ric.visualization.surface.io.SurfaceIOListener;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.ImageStatsUser;
import edu.garsalio.ric.volume.ImageVolume;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeListener;
import edu.garsalio.ric.volume.VolumeUser;
import java.awt.Color;
import java.awt.Point;
import java.awt.event.KeyListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import javax.swing.SwingUtilities;

public class OrthogonalViewer extends BasicViewer implements ImageStatsUser, 
	KeyListener, VolumeUser, VolumeListener, ROIClipboardUser, 
	ViewerController, LOIShapeUser, POIUser, Capturable, MangoSurfaceViewer,
    SurfaceIOListener
{
	private ViewerFrame frame;
	private Mango mango;
	private ToolBox toolBox;
	protected ViewerSyncer viewerSyncer;
	private ToolBoxState toolBoxState;
	private int xDiffOrigin;
	private int yDiffOrigin;
	private int zDiffOrigin;
	
	//save and read overlay files
	
	/**
	 * Saves the overlay File specified to the location given
	 * 
	 * @param overlayFile the overlay File to save.
	 */
	public void saveOverlayFile(File overlayFile)
	{
		ScreenVolume[] allOverlays = overlayManager.getAllOverlays();
		
		//attempt to create an overlay file and write the overlays in the manager to it
		PrintWriter writer = null;
		// If the FileWriter cannot be opened, writer stays null, and the exception from close() in
		// the finally block is swallowed.
		try
		{
			writer = new PrintWriter(new BufferedWriter(new FileWriter(overlayFile)));
			
			//find out how many overlays there are
			int count = 0;
			for(int ctr = 0; ctr < allOverlays.length; ctr++)
				if(allOverlays[ctr] != null) count++;
			// Only the first count entries are written, so non-null overlays are expected to sit
			// at the front of the array. Output is one "NumberOfOverlays=N" line followed by N
			// lines, one per overlay's toString().
			writer.println("NumberOfOverlays=" + count);
			
			//write each screen volume to the file
			for(int ctr = 0; ctr < count; ctr++)
				writer.println(allOverlays[ctr].toString());
			
		//detect problems
		}catch(Exception ex)
		{
			System.err.println("Problem saving overlay file!");
			System.err.println("saveOverlayFile(): " + ex.getMessage());
			
			showErrorDialog("Problem saving overlay file!", "Overlay Save Failed");
		}finally
		{
			//cleanup the writer
			try{writer.close();}catch(Exception ex){}
		}
	}
	
	/**
	 * Adds the ScreenVolume as an overlay, setting the toolbox's current state to match
	 * 
	 * @param overlay the ScreenVolume to add as an overlay
	 */
	//manage overlay and base volume ScreenVolumes
	public void initializeOverlay(ScreenVolume overlay)
	{
		initializeOverlay(overlay, false, 0.0, 0.0);
	}
	
	/**
	 * Adds the ScreenVolume as an overlay, setting the toolbox's current state to match
	 * 
	 * @param overlay the ScreenVolume to add as an overlay
	 * @param explicit determines whether the minScreen and maxScreen values should be used
	 * @param minScreen the minScreen value the overlay should have if explicit is true
	 * @param maxScreen the maxScreen value the overlay should have if explicit is true
	 */
	public void initializeOverlay(ScreenVolume overlay, boolean explicit, double minScreen, double maxScreen)
	{
		//baseVol should be left alone
		
		//find screenMin/Max
		if(toolBox.isOverlayGroup())
		{
			//reset all global viewers as well
			if(toolBox.isGlobal())
			{
				//find an existing overlay with the same sign in any viewer
				OrthogonalViewer[] viewers = Mango.getAllSliceViewers();
				boolean found = false;
				
				for(int ctr = 0; ctr < viewers.length && !found; ctr++)
				{
					OrthogonalViewer aViewer = viewers[ctr];
					OverlayManager aManager = aViewer.overlayManager;
					
					if(aManager.getNumInStack() > 0)
					{
						ScreenVolume[] overlays = aManager.getAllOverlays();
						// !(a ^ b) is true when both overlays have the same sign, so positive and
						// negative overlays keep separate screen ranges. The first match wins, and
						// found also stops the outer viewer loop.
						for(int ctrIn = 0; ctrIn < overlays.length && !found; ctrIn++)
							if(overlays[ctrIn] != null && !(overlays[ctrIn].isNegative() ^ overlay.isNegative()))
							{
								minScreen = overlays[ctrIn].getScreenMin();
								maxScreen = overlays[ctrIn].getScreenMax();
								
								found = true;
								break;
							}
					}//end found overlay with same signedness
				}//end loop over all viewers
				
				//either reuse the representative screenMin/Max
				//or endure inconsistent groups
				if(!found)
				{
					overlay.getVolume().findDisplayRangeOverlay(overlay.isNegative());
					
					//group didn't exist - use min/max for this overlay
					minScreen = overlay.getVolume().getDisplayMin();
					maxScreen = overlay.getVolume().getDisplayMax();
				}
			}else
			{
				int numOverlays = overlayManager.getNumInStack();
				
				if(numOverlays > 0)
				{
					//find an existing overlay with the same sign
					ScreenVolume[] overlays = overlayManager.getAllOverlays();
					boolean found = false;
					
					// If overlays exist but none shares this overlay's sign, minScreen and
					// maxScreen keep the values passed in, which are 0.0 and 0.0 from the
					// single-argument overload.
					for(int ctrIn = 0; ctrIn < overlays.length && !found; ctrIn++)
						if(overlays[ctrIn] != null && !(overlays[ctrIn].isNegative() ^ overlay.isNegative()))
						{
							minScreen = overlays[ctrIn].getScreenMin();
							maxScreen = overlays[ctrIn].getScreenMax();
							
							found = true;
							break;
						}
				}else
				{
					overlay.getVolume().findDisplayRangeOverlay(overlay.isNegative());
					
					//group didn't exist - use min/max for this overlay
					minScreen = overlay.getVolume().getDisplayMin();
					maxScreen = overlay.getVolume().getDisplayMax();
				}
			}//end if global
		}else if(!explicit)
		{
			// In overlay-group mode, explicit is ignored and the group's range always wins. Here
			// the range is recomputed when it is empty or inverted, equals the full image range,
			// or straddles zero.
			double gMin = overlay.getVolume().getImageMin();
			double gMax = overlay.getVolume().getImageMax();
			double dMin = overlay.getVolume().getDisplayMin();
			double dMax = overlay.getVolume().getDisplayMax();

			//going to do good-ol autocontrast
			if(dMax <= dMin || (dMin == gMin && dMax == gMax) || (dMin < 0 && dMax > 0))
				overlay.getVolume().findDisplayRangeOverlay(overlay.isNegative());
			
			minScreen = overlay.getVolume().getDisplayMin();
			maxScreen = overlay.getVolume().getDisplayMax();
		}
		
		//ensure all the right information is flushed
		resetOverlayTimeseries();
		
		//manage overlay's existence
		overlayManager.addOverlay(overlay);
		// addOverlay must run first. The new overlay is taken to be the top of the stack, so the
		// 1-based count selects it at index count - 1.
		this.toolBoxState.overlay = overlayManager.getNumInStack();
		this.toolBoxState.screenVol = overlayManager.getOverlay(this.toolBoxState.overlay - 1);
		updateOverlays();
		
		//manage the overlay's ranges and LUTs
		overlay.setScreenMin(minScreen);
		// The screen range must be set before updateScreenRatio() so the ratio uses the new
		// bounds.
		overlay.setScreenMax(maxScreen);
		
		overlay.updateScreenRatio();
		
		toolBox.updateCurrentState();
		
		//set any existing overlays to hidden
		//do this here since overlay is set
		if(isShowingCurrentOverlay())
		{
			overlayManager.hideAll();
			// The overlay code is 1-based, and 0 means no current overlay, so nothing is unhidden
			// in that case.
			int currentOverlay = getCurrentOverlayCode();
			if(currentOverlay > 0) overlayManager.getOverlay(currentOverlay - 1).setHiddenState(false);
		}
		
		//update some remaining things on the display
		toolBox.updateOverlayPopupMenu();
		toolBox.updateOverlayButton();
		clearOverlayData();
		updateScreenSlices();
		
        //close the viewer that was specified (this prevents extraneous viewers)
        Object obj = overlay.getViewerToClose();
        OrthogonalViewer closingViewer = null;
        
        if(obj != null)
        	closingViewer = (OrthogonalViewer) obj;
        
        if(closingViewer != null)
        {
        	closingViewer.close();
        	// This is cleared after closing so a later initialization of the same overlay does not
        	// close that viewer again.
        	overlay.setViewerToClose(null);
        }
        
        // loadNextViewer() runs last, after this overlay is fully set up and displayed.
        updateSurface();
        
        //finish remaining stuff from overlay load
        mango.loadNextViewer();
	}
	
	/**
	 * Reinitializes the specified ScreenVolume
	 * 
	 * @param overlay the overlay to reset.
	 */
	public void reinitializeOverlay(ScreenVolume overlay)
	{
		//reset the screenMin/Max
		overlay.setScreenMin(overlay.getVolume().getImageMin());
		overlay.setScreenMax(overlay.getVolume().getImageMax());
		
		//reset the group's parameters if necessary
		if(toolBox.isOverlayGroup())
		{
			setOverlayGroupScreenMin(overlay.getVolume().getImageMin());
			setOverlayGroupScreenMax(overlay.getVolume().getImageMax());
			
			if(toolBox.isGlobal())
				Mango.initializeGroupOverlay(this);
		}
		
		overlay.updateScreenRatio();
		toolBox.updateCurrentState();
		clearOverlayData();
		updateScreenSlices();
	}
	
	/**
	 * Gives an interesting animation when called
	 */
	public void moveMe()
	{
		// Each loop offsets from the location saved before it, so only the last step of each loop
		// sticks. The first loop ends at -16, the second at -325, and the third uses offsets 25,
		// 37, 43, 46 and 47, for a net shift of 388 pixels left.
		Point loc = frame.getLocation();
		for(int ctr = 1; ctr < 25; ctr *= 2)
			frame.setLocation(loc.x - ctr, loc.y);
		
		Point loc2 = frame.getLocation();
		for(int ctr = 0; ctr < 350; ctr += 25)
			frame.setLocation(loc2.x - ctr, loc2.y);
		
		Point loc3 = frame.getLocation();
		int ctr2 = 0;
		for(int ctr = 25; ctr > 0; ctr /= 2)
		{
			frame.setLocation(loc3.x - (ctr + ctr2), loc3.y);
			ctr2 += ctr;
		}
	}
	
	/**
	 * Displays an error dialog containing the specified error message and title.
	 * 
	 * @param message the error message to display
	 * @param title the title to use in the dialog box
	 */
	public void showErrorDialog(String message, String title)
	{
		mango.showErrorDialog(message, title);
	}
	
	/**
	 * Displays a warning dialog containing the specified warning message and
	 * title.
	 * 
	 * @param message the warning message to display
	 * @param title the title to use in the dialog box
	 */
	public void showWarningDialog(String message, String title)
	{
		mango.showWarningDialog(message, title);
	}
	
	//ops on parts of volume data
	
	/**
	 * Performs the clear selection operation on the backend
	 */
	public void doClearArea()
	{
		//set the 6 indices to initial values - expand the clear area accordingly
		int sliceDirection = mainImage.getSliceDirection();
		
		// Only the current slice of the main view is cleared. An unrecognized slice direction
		// leaves the bounds at the whole volume.
		int xMin = 0;
		int yMin = 0;
		int zMin = 0;
		int xMax = volume.getXDim() - 1;
		int yMax = volume.getYDim() - 1;
		int zMax = volume.getZDim() - 1;
		
		//0 = axial, 1 = coronal, 2 = sagittal
		if(sliceDirection == 0)
			zMin = zMax = mainImage.getCurrentSlice();
		else if(sliceDirection == 1)
			yMin = yMax = mainImage.getCurrentSlice();
		else if(sliceDirection == 2)
			xMin = xMax = mainImage.getCurrentSlice();
		
		//attempt to perform the clear operation (with specified region)
		try
		{
			// Bounds are inclusive on both ends, for example xMin = 0 to xMax = xDim - 1.
			volume.clearArea(xMin, xMax, yMin, yMax, zMin, zMax);
			
			//update the menu
			if(frame != null)
				frame.updateMenu();
		//print any exceptions
		}catch(Exception ex)
		{
			System.err.println("Error switching to work file!");
			System.err.println("doClearArea(): " + ex.getMessage());
			
			showErrorDialog("Problem accessing work file!", "Image Operation Failed");
		}
		
		updateScreenSlices();
	}
	
	public void updateOverlayGroupLUT(int max, int min)
	{
		ScreenVolume[] overlays = overlayManager.getAllOverlays();
		for(int ctr = 0; ctr < overlays.length; ctr++)
			if(overlays[ctr] != null)
				overlays[ctr].lutManager.updateLUT(max, min);
		
	}
	
	public boolean initializeGroupOverlay()
	{
		ScreenVolume[] overlays = overlayManager.getAllOverlays();
		ScreenVolume current = toolBoxState.screenVol;
		
		// These starting values are only used when found ends up true. Otherwise nothing is
		// applied to the group.
		double min = Double.MAX_VALUE;
		double max = Double.MIN_VALUE;
		int minLUT = 0;
		int maxLUT = 0;
		boolean found = false;
		
		//pick up the numbers from the current ScreenVolume first
		for(int ctr = 0; ctr < overlays.length; ctr++)
			if(overlays[ctr] != null && overlays[ctr]== current)
			{
				min = overlays[ctr].getScreenMin();
				max = overlays[ctr].getScreenMax();
				minLUT = overlays[ctr].lutManager.getMinLUT();
				maxLUT = overlays[ctr].lutManager.getMaxLUT();
				found = true;
			}
		
		//if there isn't one, pick the first non-null overlay
		if(!found)
		{
			for(int ctr = 0; ctr < overlays.length; ctr++)
				if(overlays[ctr] != null)
				{
					min = overlays[ctr].getScreenMin();
					max = overlays[ctr].getScreenMax();
					minLUT = overlays[ctr].lutManager.getMinLUT();
					maxLUT = overlays[ctr].lutManager.getMaxLUT();
					found = true;
					break;
				}
		}
		
		//set the overlay group's initial values
		if(found)
		{
			setOverlayGroupScreenMin(min);
			setOverlayGroupScreenMax(max);
			// Argument order is (max, min), matching updateOverlayGroupLUT.
			updateOverlayGroupLUT(maxLUT, minLUT);
		}
		
		clearOverlayData();
		updateViewer();
		
		//return whether the group was found
		return found;
	}
	
	public void notifyOverlayListenersOfChange()
	{
		ScreenVolume[] overlays = overlayManager.getAllOverlays();
		for(int ctr = 0; ctr < overlays.length; ctr++)
			if(overlays[ctr] != null)
				overlays[ctr].notifyListenersOfChange(false);
	}
	
	public void setOverlayGroupScreenMin(double val)
	{
		ScreenVolume[] overlays = overlayManager.getAllOverlays();
		for(int ctr = 0; ctr < overlays.length; ctr++)
			if(overlays[ctr] != null)
				overlays[ctr].setScreenMin(val);
	}
	
	public void setOverlayGroupScreenMax(double val)
	{
		ScreenVolume[] overlays = overlayManager.getAllOverlays();
		for(int ctr = 0; ctr < overlays.length; ctr++)
			if(overlays[ctr] != null)
				overlays[ctr].setScreenMax(val);
	}
	
	//ops on volumes
	
	public int findScreenSliceWithMouse()
	{
		// Returns -1 when the mouse is outside this viewer or over none of the three slices.
		if(this.getContainsMouse())
		{
			//0 = axial, 1 = coronal, 2 = sagittal
			if(axialImage.containsMouse())
				return 0;
			else if(coronalImage.containsMouse())
				return 1;
			else if(sagittalImage.containsMouse())
				return 2;
			else
				return -1;
		}
		
		return -1;
	}
	
	public Point getCursorPosition()
	{
		// Stays null when no main image is shown or it does not contain the mouse.
		Point point = null;
		
		//if there is something displayed, determine which slice has the mouse pointer (and from that get the cursor position)
		if(mainImage != null && mainImage.containsMouse())
			point = mainImage.getCurrentCursorPosition();

		return point;
	}
	
	public Point getPositionRelativeToMainSlice(Point point)
	{
		//convert the point to a screen-coordinate (allowing it to be converted to a slice coordinate)
		SwingUtilities.convertPointToScreen(point, mainImage);
		
		return point;
	}
		
	public Volume getVolume()
	{
		return volume;
	}
	
	public Volume getCurrentVolume()
	{
		// Requires a current screen volume in the toolbox state.
		return toolBoxState.screenVol.getVolume();
	}
	
	public Volume getBaseVolume()
	{
		return toolBoxState.baseVol.getVolume();
	}
	
	public boolean hasVolume()
	{
		return volume != null;
	}
	
	/**
	 * ToggleViewer Methods to update global mainSliceDirection
	 */
	public void toggleSliceViews(boolean ccw)
	{
		super.toggleSliceViews(ccw);
		
		// This stores the direction in a static field shared by all viewers.
		Mango.mainSliceDirection = mainImage.getSliceDirection();
	}
	
	public void updateCrosshairPositions()
	{
		// Each view's crosshair comes from the other two views' slice indices. For example, axial
		// uses sagittal for x and coronal for y.
		axialImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), coronalImage.getCurrentSlice(), true);
		coronalImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), axialImage.getCurrentSlice(), true);
		sagittalImage.setCrosshairPosition(coronalImage.getCurrentSlice(), axialImage.getCurrentSlice(), true);
	}
	
	public Atlas getAtlas(String atlasName)
	{
		return toolBox.getAtlas(atlasName);
	}
	
	public void sync(MangoSliceViewer viewer, Coordinate coor, int labelType)
	{
	    // Any viewer passed in must be an OrthogonalViewer, or the cast throws ClassCastException.
	    viewerSyncer.sync((OrthogonalViewer)viewer, coor, labelType);
	}
	
	public void setCurrentTimepoint(int val, ImageVolume firstVol)
	{
		super.setCurrentTimepoint(val, firstVol);
		
		// frame is null when the viewer has no window, so the title update is skipped.
		if(frame != null)
			updateWindowTitle();
	}
	
	public boolean incrementSlice(int sliceType)
	{
		boolean didIncrement = false;
        
        boolean hasBaseImageTimeseries = getScreenVolume().getVolume().getNumTimepoints() > 1;
        boolean hasOverlayTimeseries = hasOverlayTimeseries();
        boolean baseImageIsCurrent = getScreenVolume() == getCurrentScreenVol();

        ScreenVolume refTimeseries = null;
        
        //slice type 3 is the timeseries dimension
        if(sliceType == 3)
        {
		  // Disabled navigation only blocks time stepping. Spatial slices below are still allowed.
		  if(this.isNavigationDisabled())
			return false;
			
		  //if there is a base image timeseries and its the current timeseries
		  if(baseImageIsCurrent && hasBaseImageTimeseries)
		  {
			// Stepping stops at the last timepoint and does not wrap. didIncrement stays false
			// there, and nothing is redrawn.
			didIncrement = getCurrentScreenVol().getVolume().getCurrentTimepoint() < getCurrentScreenVol().getVolume().getNumTimepoints() - 1;
                
			if(didIncrement)
			{
				getScreenVolume().getVolume().setCurrentTimepoint(getScreenVolume().getVolume().getCurrentTimepoint() + 1);
				refTimeseries = getScreenVolume();
			}
          
		  }else if(hasOverlayTimeseries)
		  {
		  	refTimeseries = findTopOverlayTimeseries();
			
			if(refTimeseries != null)
			{
				didIncrement = refTimeseries.getVolume().getCurrentTimepoint() < refTimeseries.getVolume().getNumTimepoints() - 1;
				
				if(didIncrement)
				{
					refTimeseries.getVolume().setCurrentTimepoint(refTimeseries.getVolume().getCurrentTimepoint() + 1);
					reconcileOverlayTimeseries(refTimeseries);
				}
			}
		  }

		  //update the mouse crosshair values and the text at the lower-left hand coner of the slices
		  if(didIncrement)
		  {
			//update the cursor label (to show the right lables when things change)
			toolBox.setMouseLabelInfoIncrement(3, 0);
				
			if(frame != null)
				updateWindowTitle();
			  
			if(crosssection.getParentFrame() != null)
				crosssection.updateCrosssection();
			  
			if(timeseries.getParentFrame() != null)
				timeseries.setCurrentIndex(getCurrentScreenVol().getVolume().getCurrentTimepoint());
				  
			if(clusterAnalysis != null)
				clusterAnalysis.overlayTimepointChanged();
			
			updateScreenSlices();
			
			updateSurface();
			updateSurfaceColorAtTimepoint();
		  }
		  
		}
		else 
		{
		    boolean isOverlay = !this.getCurrentScreenVol().isBaseImage();
		    // Syncing to other viewers happens only for spatial moves, not timepoint moves.
		    didIncrement = super.incrementSlice(sliceType,isOverlay);
		    //perform appropriate sync operation - the update panel routines are called by super class
		    if(isSynced())
		    	viewerSyncer.sync(this, this.getCurrentCoordinate(), this.toolBox.getCoordinateType());
		}
		
		return didIncrement;
		
	}
	
	public boolean decrementSlice(int sliceType)
	{
		boolean didIncrement = false;
        
        boolean hasBaseImageTimeseries = getScreenVolume().getVolume().getNumTimepoints() > 1;
        boolean hasOverlayTimeseries = hasOverlayTimeseries();
        boolean baseImageIsCurrent = getScreenVolume() == getCurrentScreenVol();
        
        ScreenVolume refTimeseries = null;
        
        //slice type 3 is the timeseries dimension
        if(sliceType == 3)
        {
          if(this.isNavigationDisabled()) return false;
          
          //if there is a base image timeseries and its the current timeseries
          if(baseImageIsCurrent && hasBaseImageTimeseries)
          {    
              // Stepping stops at timepoint 0 and does not wrap.
              didIncrement = getCurrentScreenVol().getVolume().getCurrentTimepoint() > 0;
              
              if(didIncrement)
              { 
                  getScreenVolume().getVolume().setCurrentTimepoint(getScreenVolume().getVolume().getCurrentTimepoint() - 1);
                  refTimeseries = getScreenVolume();
              }
          }else if(hasOverlayTimeseries)
          {
              
              refTimeseries = findTopOverlayTimeseries();
              
              didIncrement = refTimeseries.getVolume().getCurrentTimepoint() > 0;
              
              if(didIncrement)
              {
                  refTimeseries.getVolume().setCurrentTimepoint(refTimeseries.getVolume().getCurrentTimepoint() - 1);
                  reconcileOverlayTimeseries(refTimeseries);
              } 
          }
            
          //update the mouse crosshair values and the text at the lower-left hand coner of the slices
          if(didIncrement)
          {
              //update the cursor label (to show the right lables when things change)
              toolBox.setMouseLabelInfoIncrement(3, 0);
			  
              if(frame != null)
                  updateWindowTitle();
              
              if(crosssection.getParentFrame() != null)
                  crosssection.updateCrosssection();
              
              if(timeseries.getParentFrame() != null)
                  timeseries.setCurrentIndex(getCurrentScreenVol().getVolume().getCurrentTimepoint());
			  
              if(clusterAnalysis != null)
                  clusterAnalysis.overlayTimepointChanged();
			  
              updateScreenSlices();
              
              updateSurface();
              updateSurfaceColorAtTimepoint();
          }
          
      }
      else
      {    
          didIncrement = super.decrementSlice(sliceType);
          //perform appropriate sync operation - the update panel routines are called by super class
          if(isSynced())
              viewerSyncer.sync(this, this.getCurrentCoordinate(), this.toolBox.getCoordinateType());
      }
	
      return didIncrement;
      
	}

    @Override
    public void updateCrosshairSelection(ScreenSlice aImage) {
        super.updateCrosshairSelection(aImage);
        if(isSynced())
            viewerSyncer.sync(this, this.getCurrentCoordinate(), this.toolBox.getCoordinateType());
    }

    public POI makePOI(Coordinate coor)
    {
            // The color is taken from the toolbox's current ROI color.
            POI addedPOI = new POI(coor.xInt, coor.yInt, coor.zInt, toolBox.getROIColor());
            addedPOI.setSelectedState(true);
            
            //ensure ROI layer state is set correctly
            resetAllClipboardsUndo();    

            poiManager.addPOI(addedPOI);

            updateFrameMenu();

    	    repaint(); 
            
            return addedPOI;        
    }
    
    public POI makeSpecialPOI(Color specialColor)
    {
            POI addedPOI = null;
            
            //0 = axial, 1 = coronal, 2 = sagittal
            int sliceDirection = mainImage.getSliceDirection();
            if(sliceDirection == 0)
               addedPOI = axialImage.makeSpecialPOI(specialColor);
            else if(sliceDirection == 1)
                addedPOI = coronalImage.makeSpecialPOI(specialColor);
            else if(sliceDirection == 2)
                addedPOI = sagittalImage.makeSpecialPOI(specialColor);

            addedPOI.setSelectedState(true);
            
            addedPOI.setSpecialColor(specialColor);
            addedPOI.setSpecialState(true);
          
            return addedPOI;     
    }
    
    public POI makeSpecialPOI(Coordinate coor, Color specialColor)
    {
            // -1 is passed as the color argument; the display color is given separately through
            // setSpecialColor. These points go to the special POI manager, not the regular one.
            POI addedPOI = new POI(coor.xInt, coor.yInt, coor.zInt, -1);
            
            addedPOI.setSpecialColor(specialColor);
            addedPOI.setSelectedState(true);
            addedPOI.setSpecialState(true);
            
            poiManagerSpecial.addPOI(addedPOI);

            updateFrameMenu();

    	    repaint(); 
            
            return addedPOI;        
    }
    
    public ViewerController[] getAllViewerControllers(boolean includeSelf)
    {
        ViewerController[] controllers = null;
        
        OrthogonalViewer[] viewers = Mango.getAllSliceViewers(this, includeSelf);
        
        if(viewers != null)
        {
            // A new ViewerController[] is built so callers can store any ViewerController in it
            // without an ArrayStoreException. Returns null when no viewers are returned.
            controllers = new ViewerController[viewers.length];
            
            for(int ctr = 0; ctr < controllers.length; ctr++)
                controllers[ctr] = viewers[ctr];
        }
        
        return controllers;
    }
    
    public void updateOriginDiff()
    {
        // Sets all three origin offsets back to zero.
        xDiffOrigin = 0;
        yDiffOrigin = 0;
        zDiffOrigin = 0;
    }
    
    public int getOriginDiffX()
    {
        return xDiffOrigin;
    }
    
    public int getOriginDiffY()
    {
        return yDiffOrigin;
    }
    
    public int getOriginDiffZ()
    {
        return zDiffOrigin;
    }
}
