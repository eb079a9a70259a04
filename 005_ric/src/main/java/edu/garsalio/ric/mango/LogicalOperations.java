package edu.garsalio.ric.mango;

import edu.garsalio.ric.roi.ROIManager;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.Volume;

import java.util.Iterator;
import java.util.Vector;

import javax.swing.SwingUtilities;

/**
 * Evaluates a Logical combination of overlays voxel by voxel. It can find the next matching voxel,
 * gather statistics over matching voxels, or mark matching voxels into the current ROI.
 */
public class LogicalOperations {
	
	private final MangoSliceViewer viewer;
	private final Coordinate coor = new Coordinate();
	private final int xDim, yDim, zDim;
	private final double xSize, ySize, zSize;
	private double min, max, weightedSumX, weightedSumY, weightedSumZ, current, sum, comSum, sumSquared, mean, stdev;
	private int size;
	private final boolean isWorldMode;
	
    /**
     * Dimensions, voxel sizes and world mode are captured once here, so this instance does not see
     * later changes to the viewer's volume or toolbox. The argument must be a MangoSliceViewer or
     * the cast throws ClassCastException.
     */
    public LogicalOperations(Object mangoViewer){
    	this.viewer = (MangoSliceViewer) mangoViewer;
		this.isWorldMode = viewer.getToolBox().isWorldMode();
		this.xDim = viewer.getVolume().getXDim();
		this.yDim = viewer.getVolume().getYDim();
		this.zDim = viewer.getVolume().getZDim();
		this.xSize = viewer.getVolume().getXSize();
		this.ySize = viewer.getVolume().getYSize();
		this.zSize = viewer.getVolume().getZSize();
	}
    
    /**
     * Returns at once; the cursor moves, or a warning appears, once the worker finishes.
     */
    public void findNext(final Logical logical){
		//Run on a separate thread
		Thread workThread = new Thread(new Runnable(){
			public void run(){
				doFindNext(logical);
			}
		});
		workThread.start();
    }
    
    public void doFindNext(Logical logical){
    	Coordinate foundCoordinate = null;
    	Coordinate currentCoordinate = viewer.getCurrentCoordinate(null, null, null, false, true);
    	
    	int sliceDirection = viewer.getMainSliceDirection();
    	
		ScreenVolume[] allOverlays = viewer.getOverlayManager().getAllOverlays();
		int logicalHash = logical.hashCode();
    	
    	// Direction 0 steps through z slices, 1 through y and 2 through x. The branches differ
    	// only in which axis is outermost. Any other value skips the search and reports not found.
    	if(sliceDirection == 0){
    		//The slice to start looking from
    		int startSlice = currentCoordinate.zInt + 1;
    		// Start one slice past the current one and wrap to 0 after the last. With zDim 10 and
    		// current z 9, the search starts at 0. The wrap-around pass below covers
    		// 0..startSlice-1, so the current slice is searched last, and that pass runs no
    		// iterations when startSlice is 0.
    		startSlice = startSlice % zDim;
			ProgressMeter progress = viewer.makeProgressMeter("Searching");
			progress.start(0, 0, zDim);
			// One step per slice across both passes, so the count never exceeds zDim - 1 before it
			// is set to the maximum.
			int progressCtr = 0;
    		for(int ctrZ = startSlice; ctrZ < zDim; ctrZ++){
    			if(progress != null)
					progress.setValue(progressCtr++);
    			
    			for(int ctrY = 0; ctrY < yDim; ctrY++){
    				for(int ctrX = 0; ctrX < xDim; ctrX++){
    					int overlaysHash = 0;
    					
    					// In world mode the index is converted once per voxel into the shared
    					// coor, and every overlay is sampled at that world point. Otherwise each
    					// overlay is sampled at index times voxel size in mm; for example, x index
    					// 10 with xSize 2.0 gives 20 mm.
    					if(isWorldMode){
							coor.setValues(ctrX, ctrY, ctrZ);
							viewer.convertIndexToWorldCoordinate(coor);
						}

    					for(int ctr = 0; ctr < allOverlays.length; ctr++){
    						if(allOverlays[ctr] != null){
    							double value;
    							
    							if(isWorldMode)
    								value = allOverlays[ctr].getVolume().getVoxelValueAtCoordinate(coor.xDbl, coor.yDbl, coor.zDbl, 0, allOverlays[ctr].isIndexTransformMode());
    							else
    								value = allOverlays[ctr].getVolume().getVoxelValueAtMM(ctrX*xSize, ctrY*ySize, ctrZ*zSize, 0, allOverlays[ctr].isIndexTransformMode(), true);
    							
    							// For a negative overlay, passing means lying below the screen
    							// minimum. With a screen minimum of -2, a value of -3 passes and
    							// -1 does not. A value equal to the minimum never passes in either
    							// mode.
    							double overlayScreenMin = allOverlays[ctr].getScreenMin();
    							boolean isNegative = allOverlays[ctr].isNegative();
    							//Check if the value is above threshold
    							boolean aboveThreshold = (!isNegative && value > overlayScreenMin) || (isNegative && value < overlayScreenMin);
    							//The overlay must be included for it to be processed, so we need to know whether it is included
    							boolean logicalContains = logical.contains(allOverlays[ctr]);
    							
    							//The overlay is above threshold and it is included
    							if(aboveThreshold && logicalContains){
    								//Add its hash to the overlaysHash
    								overlaysHash += allOverlays[ctr].hashCode();
    							}
    							//The overlay IS above threshold but is NOT included, OR is NOT above threshold but IS included
    							else if(aboveThreshold ^ logicalContains){
    								// One mismatched overlay rules the voxel out, so the remaining
    								// overlays are not read. Overlays that neither pass threshold
    								// nor belong to the Logical fall through both branches, and
    								// they neither add to the sum nor clear it.
    								overlaysHash = 0;
    								break;
    							}
    						}
    					}
    					
    					// A voxel matches when the summed hash codes of the included overlays that
    					// pass threshold equal the Logical's own hash code. An included overlay
    					// that fails, or an excluded one that passes, has already cleared the sum.
    					// The sum is plain int addition and wraps on overflow.
    					if(logicalHash == overlaysHash){
    						// This is the first match in scan order. Within a slice the scan
    						// starts at index 0, not at the cursor position.
    						foundCoordinate = new Coordinate(ctrX, ctrY, ctrZ);
    						break;
    					}
    				}
    				if(foundCoordinate != null)
    					break;
    			}
    			if(foundCoordinate != null)
					break;
    		}
    		
    		// Wrap-around pass over the slices before the start slice, with the same per-voxel
    		// test as above.
    		if(foundCoordinate == null){
    			for(int ctrZ = 0; ctrZ < startSlice; ctrZ++){
    				if(progress != null)
    					progress.setValue(progressCtr++);
    				
        			for(int ctrY = 0; ctrY < yDim; ctrY++){
        				for(int ctrX = 0; ctrX < xDim; ctrX++){
        					int overlaysHash = 0;
        					
        					if(isWorldMode){
    							coor.setValues(ctrX, ctrY, ctrZ);
    							viewer.convertIndexToWorldCoordinate(coor);
    						}

        					for(int ctr = 0; ctr < allOverlays.length; ctr++){
        						if(allOverlays[ctr] != null){
        							double value;
        							
        							if(isWorldMode)
        								value = allOverlays[ctr].getVolume().getVoxelValueAtCoordinate(coor.xDbl, coor.yDbl, coor.zDbl, 0, allOverlays[ctr].isIndexTransformMode());
        							else
        								value = allOverlays[ctr].getVolume().getVoxelValueAtMM(ctrX*xSize, ctrY*ySize, ctrZ*zSize, 0, allOverlays[ctr].isIndexTransformMode(), true);
        							
        							double overlayScreenMin = allOverlays[ctr].getScreenMin();
        							boolean isNegative = allOverlays[ctr].isNegative();
        							//Check if the value is above threshold
        	    					boolean aboveThreshold = (!isNegative && value > overlayScreenMin) || (isNegative && value < overlayScreenMin);
        	    					//The overlay must be included for it to be processed, so we need to know whether it is included
        							boolean logicalContains = logical.contains(allOverlays[ctr]);
        	    					
        	    					//The overlay is above threshold and it is included
        	    					if(aboveThreshold && logicalContains){
        								//Add its hash to the overlaysHash
        	    						overlaysHash += allOverlays[ctr].hashCode();
        							}
        	    					//The overlay IS above threshold but is NOT included, OR is NOT above threshold but IS included
        	    					else if(aboveThreshold ^ logicalContains){
        								overlaysHash = 0;
        								break;
        							}
        						}
        					}
        					
        					if(logicalHash == overlaysHash){
        						foundCoordinate = new Coordinate(ctrX, ctrY, ctrZ);
        						break;
        					}
        				}
        				if(foundCoordinate != null)
        					break;
        			}
        			if(foundCoordinate != null)
    					break;
    			}
    		}
    		progress.setValue(progress.getMax());
    	}
    	else if(sliceDirection == 1){
    		//The slice to start looking from
    		int startSlice = currentCoordinate.yInt + 1;
    		// Same wrap rule on the y axis: a current y of yDim - 1 starts the search at 0.
    		startSlice = startSlice % yDim;
			ProgressMeter progress = viewer.makeProgressMeter("Searching");
			progress.start(0, 0, yDim);
			int progressCtr = 0;
    		for(int ctrY = startSlice; ctrY < yDim; ctrY++){
    			if(progress != null)
					progress.setValue(progressCtr++);
    			
    			for(int ctrZ = 0; ctrZ < zDim; ctrZ++){
    				for(int ctrX = 0; ctrX < xDim; ctrX++){
    					int overlaysHash = 0;
    					
    					if(isWorldMode){
							coor.setValues(ctrX, ctrY, ctrZ);
							viewer.convertIndexToWorldCoordinate(coor);
						}

    					for(int ctr = 0; ctr < allOverlays.length; ctr++){
    						if(allOverlays[ctr] != null){
    							double value;
    							
    							if(isWorldMode)
    								value = allOverlays[ctr].getVolume().getVoxelValueAtCoordinate(coor.xDbl, coor.yDbl, coor.zDbl, 0, allOverlays[ctr].isIndexTransformMode());
    							else
    								value = allOverlays[ctr].getVolume().getVoxelValueAtMM(ctrX*xSize, ctrY*ySize, ctrZ*zSize, 0, allOverlays[ctr].isIndexTransformMode(), true);
    							
    							double overlayScreenMin = allOverlays[ctr].getScreenMin();
    							boolean isNegative = allOverlays[ctr].isNegative();
    							//Check if the value is above threshold
    							boolean aboveThreshold = (!isNegative && value > overlayScreenMin) || (isNegative && value < overlayScreenMin);
    							//The overlay must be included for it to be processed, so we need to know whether it is included
    							boolean logicalContains = logical.contains(allOverlays[ctr]);
    							
    							//The overlay is above threshold and it is included
    							if(aboveThreshold && logicalContains){
    								//Add its hash to the overlaysHash
    								overlaysHash += allOverlays[ctr].hashCode();
    							}
    							//The overlay IS above threshold but is NOT included, OR is NOT above threshold but IS included
    							else if(aboveThreshold ^ logicalContains){
    								overlaysHash = 0;
    								break;
    							}
    						}
    					}
    					
    					if(logicalHash == overlaysHash){
    						foundCoordinate = new Coordinate(ctrX, ctrY, ctrZ);
    						break;
    					}
    				}
    				if(foundCoordinate != null)
    					break;
    			}
    			if(foundCoordinate != null)
					break;
    		}
    		
    		if(foundCoordinate == null){
    			for(int ctrY = 0; ctrY < startSlice; ctrY++){
    				if(progress != null)
    					progress.setValue(progressCtr++);
    				
        			for(int ctrZ = 0; ctrZ < zDim; ctrZ++){
        				for(int ctrX = 0; ctrX < xDim; ctrX++){
        					int overlaysHash = 0;
        					
        					if(isWorldMode){
    							coor.setValues(ctrX, ctrY, ctrZ);
    							viewer.convertIndexToWorldCoordinate(coor);
    						}

        					for(int ctr = 0; ctr < allOverlays.length; ctr++){
        						if(allOverlays[ctr] != null){
        							double value;
        							
        							if(isWorldMode)
        								value = allOverlays[ctr].getVolume().getVoxelValueAtCoordinate(coor.xDbl, coor.yDbl, coor.zDbl, 0, allOverlays[ctr].isIndexTransformMode());
        							else
        								value = allOverlays[ctr].getVolume().getVoxelValueAtMM(ctrX*xSize, ctrY*ySize, ctrZ*zSize, 0, allOverlays[ctr].isIndexTransformMode(), true);
        							
        							double overlayScreenMin = allOverlays[ctr].getScreenMin();
        							boolean isNegative = allOverlays[ctr].isNegative();
        							//Check if the value is above threshold
        	    					boolean aboveThreshold = (!isNegative && value > overlayScreenMin) || (isNegative && value < overlayScreenMin);
        	    					//The overlay must be included for it to be processed, so we need to know whether it is included
        							boolean logicalContains = logical.contains(allOverlays[ctr]);
        	    					
        	    					//The overlay is above threshold and it is included
        	    					if(aboveThreshold && logicalContains){
        								//Add its hash to the overlaysHash
        	    						overlaysHash += allOverlays[ctr].hashCode();
        							}
        	    					//The overlay IS above threshold but is NOT included, OR is NOT above threshold but IS included
        	    					else if(aboveThreshold ^ logicalContains){
        								overlaysHash = 0;
        								break;
        							}
        						}
        					}
        					
        					if(logicalHash == overlaysHash){
        						foundCoordinate = new Coordinate(ctrX, ctrY, ctrZ);
        						break;
        					}
        				}
        				if(foundCoordinate != null)
        					break;
        			}
        			if(foundCoordinate != null)
    					break;
    			}
    		}
    		progress.setValue(progress.getMax());
    	}
    	else if(sliceDirection == 2){
    		//The slice to start looking from
    		int startSlice = currentCoordinate.xInt + 1;
    		// Same wrap rule on the x axis: a current x of xDim - 1 starts the search at 0.
    		startSlice = startSlice % xDim;
			ProgressMeter progress = viewer.makeProgressMeter("Searching");
			progress.start(0, 0, xDim);
			int progressCtr = 0;
    		for(int ctrX = startSlice; ctrX < xDim; ctrX++){
    			if(progress != null)
					progress.setValue(progressCtr++);
    			
    			for(int ctrZ = 0; ctrZ < zDim; ctrZ++){
    				for(int ctrY = 0; ctrY < yDim; ctrY++){
    					int overlaysHash = 0;
    					
    					if(isWorldMode){
							coor.setValues(ctrX, ctrY, ctrZ);
							viewer.convertIndexToWorldCoordinate(coor);
						}

    					for(int ctr = 0; ctr < allOverlays.length; ctr++){
    						if(allOverlays[ctr] != null){
    							double value;
    							
    							if(isWorldMode)
    								value = allOverlays[ctr].getVolume().getVoxelValueAtCoordinate(coor.xDbl, coor.yDbl, coor.zDbl, 0, allOverlays[ctr].isIndexTransformMode());
    							else
    								value = allOverlays[ctr].getVolume().getVoxelValueAtMM(ctrX*xSize, ctrY*ySize, ctrZ*zSize, 0, allOverlays[ctr].isIndexTransformMode(), true);
    							
    							double overlayScreenMin = allOverlays[ctr].getScreenMin();
    							boolean isNegative = allOverlays[ctr].isNegative();
    							//Check if the value is above threshold
    							boolean aboveThreshold = (!isNegative && value > overlayScreenMin) || (isNegative && value < overlayScreenMin);
    							//The overlay must be included for it to be processed, so we need to know whether it is included
    							boolean logicalContains = logical.contains(allOverlays[ctr]);
    							
    							//The overlay is above threshold and it is included
    							if(aboveThreshold && logicalContains){
    								//Add its hash to the overlaysHash
    								overlaysHash += allOverlays[ctr].hashCode();
    							}
    							//The overlay IS above threshold but is NOT included, OR is NOT above threshold but IS included
    							else if(aboveThreshold ^ logicalContains){
    								overlaysHash = 0;
    								break;
    							}
    						}
    					}
    					
    					if(logicalHash == overlaysHash){
    						foundCoordinate = new Coordinate(ctrX, ctrY, ctrZ);
    						break;
    					}
    				}
    				if(foundCoordinate != null)
    					break;
    			}
    			if(foundCoordinate != null)
					break;
    		}
    		
    		if(foundCoordinate == null){
    			for(int ctrX = 0; ctrX < startSlice; ctrX++){
    				if(progress != null)
    					progress.setValue(progressCtr++);
    				
        			for(int ctrZ = 0; ctrZ < zDim; ctrZ++){
        				for(int ctrY = 0; ctrY < yDim; ctrY++){
        					int overlaysHash = 0;
        					
        					if(isWorldMode){
    							coor.setValues(ctrX, ctrY, ctrZ);
    							viewer.convertIndexToWorldCoordinate(coor);
    						}

        					for(int ctr = 0; ctr < allOverlays.length; ctr++){
        						if(allOverlays[ctr] != null){
        							double value;
        							
        							if(isWorldMode)
        								value = allOverlays[ctr].getVolume().getVoxelValueAtCoordinate(coor.xDbl, coor.yDbl, coor.zDbl, 0, allOverlays[ctr].isIndexTransformMode());
        							else
        								value = allOverlays[ctr].getVolume().getVoxelValueAtMM(ctrX*xSize, ctrY*ySize, ctrZ*zSize, 0, allOverlays[ctr].isIndexTransformMode(), true);
        							
        							double overlayScreenMin = allOverlays[ctr].getScreenMin();
        							boolean isNegative = allOverlays[ctr].isNegative();
        							//Check if the value is above threshold
        	    					boolean aboveThreshold = (!isNegative && value > overlayScreenMin) || (isNegative && value < overlayScreenMin);
        	    					//The overlay must be included for it to be processed, so we need to know whether it is included
        							boolean logicalContains = logical.contains(allOverlays[ctr]);
        	    					
        	    					//The overlay is above threshold and it is included
        	    					if(aboveThreshold && logicalContains){
        								//Add its hash to the overlaysHash
        	    						overlaysHash += allOverlays[ctr].hashCode();
        							}
        	    					//The overlay IS above threshold but is NOT included, OR is NOT above threshold but IS included
        	    					else if(aboveThreshold ^ logicalContains){
        								overlaysHash = 0;
        								break;
        							}
        						}
        					}
        					
        					if(logicalHash == overlaysHash){
        						foundCoordinate = new Coordinate(ctrX, ctrY, ctrZ);
        						break;
        					}
        				}
        				if(foundCoordinate != null)
        					break;
        			}
        			if(foundCoordinate != null)
    					break;
    			}
    		}
    		progress.setValue(progress.getMax());
    	}
    	
    	final Coordinate foundCoordinateF = foundCoordinate;
    	
    	// The search runs on a worker thread, so the cursor move or the warning is handed to the
    	// Swing event thread.
    	SwingUtilities.invokeLater(new Runnable(){
			public void run(){
				if(foundCoordinateF != null){
					viewer.setCurrentCoordinate(foundCoordinateF, true, -1);
				}
				else
					viewer.showWarningDialog("This logical combination was not found! ", "Logical Warning");
			}
		});
    }
    
    /**
     * In VOI mode every Logical is analysed over the whole volume, one after another on a single
     * worker thread. Otherwise each is analysed over the current main slice on the calling thread.
     * Direction 0 fixes z, 1 fixes y and 2 fixes x.
     */
    public void analyzeAll(Vector<Logical> logicals){
    	final boolean isVOIMode = viewer.isVOIMode();
    	final int sliceStatsDirection = viewer.getMainSliceDirection();
    	final int sliceStatsCurrentSlice = viewer.getMainSliceNumber();
    	final Volume volume = viewer.getVolume();
    	
    	//Run on a separate thread
		if(isVOIMode){
			Thread workThread = new Thread(new Runnable(){
				public void run(){
					Iterator<Logical> it = logicals.iterator();
					
					while(it.hasNext()){
						Logical logical = it.next();
						
						doAnalyze(logical, 0, volume.getXDim()-1, 0, volume.getYDim()-1, 0, volume.getZDim()-1);
					}
				}
			});
			workThread.start();
		}
		else{
			Iterator<Logical> it = logicals.iterator();
			
			while(it.hasNext()){
				Logical logical = it.next();
				
				if(sliceStatsDirection == 0){
		    		doAnalyze(logical, 0, volume.getXDim()-1, 0, volume.getYDim()-1, sliceStatsCurrentSlice, sliceStatsCurrentSlice);
		    	}
		    	else if(sliceStatsDirection == 1){
		    		doAnalyze(logical, 0, volume.getXDim()-1, sliceStatsCurrentSlice, sliceStatsCurrentSlice, 0, volume.getZDim()-1);
		    	}
		    	else if(sliceStatsDirection == 2){
		    		doAnalyze(logical, sliceStatsCurrentSlice, sliceStatsCurrentSlice, 0, volume.getYDim()-1, 0, volume.getZDim()-1);
		    	}
			}
		}
    }
    
    /**
     * Same split as analyzeAll, for one Logical.
     */
    public void analyze(Logical logical){
    	final boolean isVOIMode = viewer.isVOIMode();
    	final int sliceStatsDirection = viewer.getMainSliceDirection();
    	final int sliceStatsCurrentSlice = viewer.getMainSliceNumber();
    	final Volume volume = viewer.getVolume();
    	
    	//Run on a separate thread
		if(isVOIMode){
			Thread workThread = new Thread(new Runnable(){
				public void run(){
					doAnalyze(logical, 0, volume.getXDim()-1, 0, volume.getYDim()-1, 0, volume.getZDim()-1);
				}
			});
			workThread.start();
		}
		else if(sliceStatsDirection == 0){
    		doAnalyze(logical, 0, volume.getXDim()-1, 0, volume.getYDim()-1, sliceStatsCurrentSlice, sliceStatsCurrentSlice);
    	}
    	else if(sliceStatsDirection == 1){
    		doAnalyze(logical, 0, volume.getXDim()-1, sliceStatsCurrentSlice, sliceStatsCurrentSlice, 0, volume.getZDim()-1);
    	}
    	else if(sliceStatsDirection == 2){
    		doAnalyze(logical, sliceStatsCurrentSlice, sliceStatsCurrentSlice, 0, volume.getYDim()-1, 0, volume.getZDim()-1);
    	}
    }
    
    private void doAnalyze(Logical logical, final int xMin, final int xMax, final int yMin, final int yMax, final int zMin, final int zMax){
    	ScreenVolume[] allOverlays = viewer.getOverlayManager().getAllOverlays();
    	int logicalHash = logical.hashCode();
    	int numOverlaysInSet = logical.getNumOverlays();
    	final Coordinate maxVoxel = new Coordinate();
    	final Coordinate minVoxel = new Coordinate();
    	final Coordinate centerOfMass = new Coordinate();
    	// min and max are not cleared with the totals; the first matching voxel overwrites both
    	// through this flag.
    	boolean notInitialized = true;
    	
    	//Reset the running totals left over from a previous analysis
    	weightedSumX = weightedSumY = weightedSumZ = 0;
    	sum = comSum = sumSquared = 0;
    	size = 0;
    	
    	// A range of one index on any axis counts as a slice. No progress meter is shown, and the
    	// result is labelled by the fixed axis.
    	final boolean isSingleSlice = xMin==xMax || yMin==yMax || zMin==zMax;
    	
    	ProgressMeter progress = null;
    	if(!isSingleSlice){
			progress = viewer.makeProgressMeter("Calculating Stats");
			// Progress is set to the absolute z index, so it stays on the 0..zDim scale even when
			// zMin is above 0.
			progress.start(0, 0, zDim);
    	}

		for(int ctrZ = zMin; ctrZ <= zMax; ctrZ++){
			if(progress != null)
				progress.setValue(ctrZ);

			for(int ctrY = yMin; ctrY <= yMax; ctrY++){
				for(int ctrX = xMin; ctrX <= xMax; ctrX++){
					int overlaysHash = 0;
					double overlaySum = 0;

					// Same sampling rule as the search: one world conversion per voxel, shared by
					// all overlays, or index times voxel size in mm.
					if(isWorldMode){
						coor.setValues(ctrX, ctrY, ctrZ);
						viewer.convertIndexToWorldCoordinate(coor);
					}

					for(int ctr = 0; ctr < allOverlays.length; ctr++){
						if(allOverlays[ctr] != null){
							double value;
							
							if(isWorldMode)
								value = allOverlays[ctr].getVolume().getVoxelValueAtCoordinate(coor.xDbl, coor.yDbl, coor.zDbl, allOverlays[ctr].isIndexTransformMode());
							else
								value = allOverlays[ctr].getVolume().getVoxelValueAtMM(ctrX*xSize, ctrY*ySize, ctrZ*zSize, allOverlays[ctr].isIndexTransformMode(), 0);
							
							double overlayScreenMin = allOverlays[ctr].getScreenMin();
							boolean isNegative = allOverlays[ctr].isNegative();
							//Check if the value is above threshold
        					boolean aboveThreshold = (!isNegative && value > overlayScreenMin) || (isNegative && value < overlayScreenMin);
        					//The overlay must be included for it to be processed, so we need to know whether it is included
							boolean logicalContains = logical.contains(allOverlays[ctr]);

							//The overlay is above threshold and it is included
							if(aboveThreshold && logicalContains){
								//Add its value to the overlaySum
								overlaySum += value;
								//Add its hash to the overlaysHash
								overlaysHash += allOverlays[ctr].hashCode();
							}
							//The overlay IS above threshold but is NOT included, OR is NOT above threshold but IS included
							else if(aboveThreshold ^ logicalContains){
								overlaysHash = 0;
								break;
							}
						}
					}

					// current is the summed value divided by the number of overlays in the set.
					// Two overlays reading 3 and 5 give 4.
					if(logicalHash == overlaysHash){
						//The current value is the overlaySum averaged over the total number of overlays
						current = overlaySum / numOverlaysInSet;
						
						if(notInitialized){
							notInitialized = false;
							max = min = current;
							minVoxel.xInt = ctrX;
							maxVoxel.xInt = ctrX;
							minVoxel.yInt = ctrY;
							maxVoxel.yInt = ctrY;
							minVoxel.zInt = ctrZ;
							maxVoxel.zInt = ctrZ;
						}
						// The else-if is enough because the first voxel sets both bounds to
						// current, so a later voxel can move only one of them. Ties keep the
						// earliest voxel in scan order.
						if(max < current){
							max = current;
							maxVoxel.xInt = ctrX;
							maxVoxel.yInt = ctrY;
							maxVoxel.zInt = ctrZ;
						}
						else if(min > current){
							min = current;
							minVoxel.xInt = ctrX;
							minVoxel.yInt = ctrY;
							minVoxel.zInt = ctrZ;
						}

						// Centre of mass is weighted by absolute value, so negative overlays pull
						// it as strongly as positive ones. It is in voxel indices, not mm. For
						// example, |3| at x 6 and |1| at x 2 give (18 + 2) / 4 = 5.
						double currentABS = Math.abs(current);
						weightedSumX += (currentABS*ctrX);
						weightedSumY += (currentABS*ctrY);
						weightedSumZ += (currentABS*ctrZ);
						sum += current;
						comSum += currentABS;
						sumSquared += Math.pow(current, 2);
						size++;
					}
				}
			}
		}
		// With no matching voxel, mean and centre of mass are 0/0 and come out as NaN in double
		// arithmetic.
		mean = sum / size;
		// Sample standard deviation from the running totals, sqrt((n·Σx² − (Σx)²) / (n(n−1))).
		// Values 2 and 4 give (2·20 − 36) / 2 = 2, so about 1.414. A single matching voxel gives
		// 0/0, which is NaN.
		stdev = Math.sqrt(((size * sumSquared) - Math.pow(sum, 2)) / ((size) * (size - 1.0f)));
		
		centerOfMass.setValues((weightedSumX/comSum), (weightedSumY/comSum), (weightedSumZ/comSum));
		final int sizeF = size;
		final double maxF = max, minF = min, meanF = mean, stdevF = stdev, sumF = sum;
		
		// The results are posted to the Swing event thread. The numeric values are copied at this
		// point, so the runnable does not read the shared fields.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				String des = "";
				
				if(isSingleSlice){
					// The fixed axis names the slice: x fixed is sagittal, y fixed is coronal and
					// z fixed is axial.
					if(xMin == xMax)
						des = "Sagittal Slice";
					else if(yMin == yMax)
						des = "Coronal Slice";
					else if(zMin == zMax)
						des = "Axial Slice";
				}
				else
					des = "Volume";
				
				//Show the results in a table
				viewer.getMangoExecutive().getResultsManager().makeLogicalLine( viewer, new Object[] {des+" (Logical)", logical.getColor()}, sizeF, maxVoxel, maxF, minVoxel, minF, centerOfMass, meanF, stdevF, sumF );
			}
		});
		
		if(progress != null)
			progress.setValue(progress.getMax());
    }
    
    /**
     * Runs on the calling thread over the given inclusive index range; only the screen refresh is
     * deferred to the event thread.
     */
    public void createROI(Logical logical, int xMin, int xMax, int yMin, int yMax, int zMin, int zMax){
    	ScreenVolume[] allOverlays = viewer.getOverlayManager().getAllOverlays();
    	int logicalHash = logical.hashCode();
    	
    	ROIManager roiManager = viewer.getROIManager();
    	
    	final boolean isSingleSlice = xMin==xMax || yMin==yMax || zMin==zMax;
    	//The current ROI as a single bit of the mask value
    	byte currentROI = (byte) (1 << roiManager.getCurrentROI());
    	// The mask value is one bit for the current ROI index: index 3 gives 8, and index 7 gives
    	// 0x80, which is -128 as a byte. The ROI is initialised before the scan, and only matching
    	// voxels then get that bit added.
    	roiManager.initCurrentROI();

    	ProgressMeter progress = null;
    	if(!isSingleSlice){
			progress = viewer.makeProgressMeter("Making ROI");
			progress.start(0, 0, zDim);
    	}

		// Bounds are inclusive on every axis, so zMin == zMax still scans one slice.
		for(int ctrZ = zMin; ctrZ <= zMax; ctrZ++){
			if(progress != null)
				progress.setValue(ctrZ);

			for(int ctrY = yMin; ctrY <= yMax; ctrY++){
				for(int ctrX = xMin; ctrX <= xMax; ctrX++){
					int overlaysHash = 0;

					if(isWorldMode){
						coor.setValues(ctrX, ctrY, ctrZ);
						viewer.convertIndexToWorldCoordinate(coor);
					}

					for(int ctr = 0; ctr < allOverlays.length; ctr++){
						if(allOverlays[ctr] != null){
							double value;
							
							if(isWorldMode)
								value = allOverlays[ctr].getVolume().getVoxelValueAtCoordinate(coor.xDbl, coor.yDbl, coor.zDbl, 0, allOverlays[ctr].isIndexTransformMode());
							else
								value = allOverlays[ctr].getVolume().getVoxelValueAtMM(ctrX*xSize, ctrY*ySize, ctrZ*zSize, 0, allOverlays[ctr].isIndexTransformMode(), true);
							
							double overlayScreenMin = allOverlays[ctr].getScreenMin();
							boolean isNegative = allOverlays[ctr].isNegative();
							//Check if the value is above threshold
        					boolean aboveThreshold = (!isNegative && value > overlayScreenMin) || (isNegative && value < overlayScreenMin);
        					//The overlay must be included for it to be processed, so we need to know whether it is included
							boolean logicalContains = logical.contains(allOverlays[ctr]);

							//The overlay is above threshold and it is included
							if(aboveThreshold && logicalContains){
								//Add its hash to the overlaysHash
								overlaysHash += allOverlays[ctr].hashCode();
							}
							//The overlay IS above threshold but is NOT included, OR is NOT above threshold but IS included
							else if(aboveThreshold ^ logicalContains){
								overlaysHash = 0;
								break;
							}
						}
					}

					if(logicalHash == overlaysHash){
						roiManager.addROIMaskValue(ctrX, ctrY, ctrZ, currentROI);
					}
				}
			}
		}
		
		if(progress != null)
			progress.setValue(progress.getMax());
		
		SwingUtilities.invokeLater(new Runnable(){
			public void run(){
				viewer.updateScreenSlices();
				viewer.repaint();
			}
		});
    }
}
