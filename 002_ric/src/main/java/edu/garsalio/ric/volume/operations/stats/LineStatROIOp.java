/*
 * Computes intensity statistics along a polyline drawn on one slice of a volume. The path's
 * vertices are joined by rasterizing each segment. Each segment steps one pixel at a time along
 * its longer axis and rounds the other coordinate. Each 2D point is mapped into 3D voxel indices
 * according to the slice direction, then sampled from the volume. Running sums feed the mean, the
 * sample standard deviation, the min/max and their positions, and an absolute-value-weighted
 * centroid, which are packed into an AnalysisImpl. One method does this for a single timepoint;
 * the other repeats the walk for every timepoint and also weights the centroid in time.
 */
package edu.garsalio.ric.volume.operations.stats;

import edu.garsalio.ric.mango.viewerslice.VolumeManager;
import edu.garsalio.ric.roi.lines.display.LOIShape;
import edu.garsalio.ric.utilities.MathUtilities;
import edu.garsalio.ric.volume.Analysis;
import edu.garsalio.ric.volume.Coordinate4D;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeData;
import edu.garsalio.ric.volume.VolumeROI;

import java.awt.Point;
import java.awt.geom.PathIterator;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds only the three references given at construction; each call builds its own VolumeData and
 * keeps every accumulator local, so calls share no state.
 */
public class LineStatROIOp {
	
	/**
	 * Volume whose voxel values are sampled; bounds checks use the dimensions of the manager's
	 * base volume instead.
	 */
	private final Volume volume;
	private final VolumeManager volumeManager;
	/**
	 * Complete 3D ROI bitmap
	 */
	private final VolumeROI roi;
	

	/**
	 * Only stores the references; nothing is validated or computed until a process method runs.
	 */
	public LineStatROIOp(VolumeManager volumeManager, Volume volume, VolumeROI roi){
		this.volumeManager = volumeManager;
		this.volume = volume;
		this.roi = roi;
	}

	/**
	 * Computes statistics along a line ROI for a single timepoint.
	 *
	 * @param loi the line shape
	 * @param sliceDirection 0 = axial, 1 = coronal, otherwise sagittal
	 * @param currentTimepointVal timepoint to use, or a negative value for the current timepoint
	 * @return the line statistics
	 */
	public Analysis process(LOIShape loi, int sliceDirection, int currentTimepointVal){
		
		int currentTimepoint = currentTimepointVal;
		VolumeData volData = new VolumeData(volumeManager, volume);
		// Any negative argument falls back to the timepoint VolumeData reports, so -1 means
		// "whatever timepoint is current".
		if(currentTimepoint < 0) currentTimepoint = volData.getTimepoint();
		
		// Base-volume dimensions bound every voxel lookup below; a point outside them is read as 0
		// instead of being passed to getValue.
		int xDimROI = volumeManager.getBaseVolume().getXDim();
		int yDimROI = volumeManager.getBaseVolume().getYDim();
		int zDimROI = volumeManager.getBaseVolume().getZDim();
		int slice = loi.getSliceNum();
		int color = loi.getColor();
		
		PathIterator it = null;
		
		Coordinate4D centerOfMass = new Coordinate4D(0.0,0.0,0.0,0);
		Coordinate4D maxVoxel = new Coordinate4D(0.0,0.0,0.0,0);
		Coordinate4D minVoxel = new Coordinate4D(0.0,0.0,0.0,0);
		double max = 0.0;
		double min = 0.0;
		double com = 0.0;
		double mean = 0.0;
		double sum = 0.0;
		double sumSquared = 0.0;
		double weightedSumX = 0.0;
		double weightedSumY = 0.0;
		double weightedSumZ = 0.0;
		double comSum = 0.0;
		double stdev = 0.0;
		double numPoints = 0;
		double size = 0.0;
		
		double[] segment = new double[4];
		
		Point destination = new Point();
		Point previous = new Point();
		Point current = new Point();
		
		int distanceX, distanceY, incrementX, incrementY;
		double slopeX, slopeY, currentValue, currentABS;
		int ctrX=0, ctrY=0, ctrZ=0;
		
		// A null transform yields the path in its own coordinates. Only the first coordinate pair
		// of each segment is read and truncated to int. Advancing past the first vertex here lets
		// the loop below treat every later vertex as a segment end.
		it = loi.getPathIterator(null);
		it.currentSegment(segment);
		previous.setLocation((int)segment[0],(int)segment[1]);
		it.next();
		
		//Initialize current point
		current.setLocation(previous);
		// The 2D point maps to voxel indices by slice direction: 0 gives (x, y, slice), 1 gives
		// (x, slice, y), any other value gives (slice, x, y). The same mapping repeats for every
		// sampled point.
		if(sliceDirection == 0){
			ctrX = current.x;
			ctrY = current.y;
			ctrZ = slice;
		} else if(sliceDirection == 1){
			ctrX = current.x;
			ctrY = slice;
			ctrZ = current.y;
		} else {
			ctrX = slice;
			ctrY = current.x;
			ctrZ = current.y;
		}
		// Points off the volume still count toward numPoints and can set min or max, with value 0
		// and their out-of-range indices.
		if(ctrX>=0 && ctrX<xDimROI && ctrY>=0 && ctrY<yDimROI && ctrZ>=0 && ctrZ<zDimROI){
			currentValue = volData.getValue(ctrX, ctrY, ctrZ,currentTimepoint);
		} else currentValue = 0.0;
		
		// Min and Max temporary variables
		min = currentValue;
		// Seeding both min and max with the first sample is what makes the later else-if safe,
		// since no value can be both above max and below min.
		max = currentValue;
		maxVoxel.xInt = ctrX;
		maxVoxel.yInt = ctrY;
		maxVoxel.zInt = ctrZ;
		minVoxel.xInt = ctrX;
		minVoxel.yInt = ctrY;
		minVoxel.zInt = ctrZ;
		
		// Initialize stats
		currentABS = Math.abs(currentValue);
		// Centroid weights use the absolute value, so negative intensities pull the centroid just
		// as positive ones do; comSum collects the total weight.
		weightedSumX += currentABS*ctrX;
		weightedSumY += currentABS*ctrY;
		weightedSumZ += currentABS*ctrZ;
		sum += currentValue;
		comSum += currentABS;
		sumSquared += MathUtilities.pow(currentValue,2.0);
		numPoints++;
		
		//Go through each point and extrapolate voxels
		while(!it.isDone()){
			it.currentSegment(segment);
			destination.setLocation((int)segment[0],(int)segment[1]);
			
			// Get increment in X and Y of currentPoint to destinationPoint, get the slope in each direction
			distanceX = Math.abs(destination.x - previous.x);
			distanceY = Math.abs(destination.y - previous.y);
			// Each slope is the minor-axis step per major-axis step. For a segment from (0,0) to
			// (3,1), slopeY is 1/3. The slope of the non-dominant branch is never used.
			slopeX = (distanceY == 0) ? 0 : ((double)distanceX)/distanceY;   // Slope <= 1 (when distanceX <= distanceY)
			slopeY = (distanceX == 0) ? 0 : ((double)distanceY)/distanceX;   // Slope <= 1 (when distanceY <= distanceX)
			// A zero difference gives -1. It either multiplies a zero slope or belongs to the axis
			// that is not stepped, so it has no effect.
			incrementX = ((destination.x - previous.x) > 0) ? 1 : -1;
			incrementY = ((destination.y - previous.y) > 0) ? 1 : -1;
			
			// Extrapolate points between current point and destination point
			if(distanceX > 0 && distanceX >= distanceY){ // Is X dimension dominant, generate points based on X slope
				// The loop runs from 1 to distance-1, so it visits only interior points. The start
				// was sampled as the previous segment's end, and the end is sampled below, so no
				// shared vertex is counted twice.
				for(int ctr=1; ctr<distanceX; ctr++){
					current.setLocation((ctr*incrementX)+previous.x, (int)(previous.y+(ctr*slopeY*incrementY)+.5));

					if(sliceDirection == 0){
						ctrX = current.x;
						ctrY = current.y;
						ctrZ = slice;
					} else if(sliceDirection == 1){
						ctrX = current.x;
						ctrY = slice;
						ctrZ = current.y;
					} else {
						ctrX = slice;
						ctrY = current.x;
						ctrZ = current.y;
					}
					if(ctrX>=0 && ctrX<xDimROI && ctrY>=0 && ctrY<yDimROI && ctrZ>=0 && ctrZ<zDimROI){
						currentValue = volData.getValue(ctrX, ctrY, ctrZ, currentTimepoint);
					} else currentValue = 0.0;
					
					if(max < currentValue){
						max = currentValue;
						maxVoxel.xInt = ctrX;
						maxVoxel.yInt = ctrY;
						maxVoxel.zInt = ctrZ;
					} else if(min > currentValue){
						min = currentValue;
						minVoxel.xInt = ctrX;
						minVoxel.yInt = ctrY;
						minVoxel.zInt = ctrZ;
					}
					currentABS = Math.abs(currentValue);
					weightedSumX += currentABS*ctrX;
					weightedSumY += currentABS*ctrY;
					weightedSumZ += currentABS*ctrZ;
					sum += currentValue;
					comSum += currentABS;
					sumSquared += MathUtilities.pow(currentValue,2.0);
					numPoints++;
				}
			} else if(distanceY > 0 && distanceY > distanceX){ //Is Y dimension dominant, generate points based on Y slope
				for(int ctr=1; ctr<distanceY; ctr++){
					current.setLocation((int)(previous.x+(ctr*slopeX*incrementX)+.5), (ctr*incrementY)+previous.y);
					
					if(sliceDirection == 0){
						ctrX = current.x;
						ctrY = current.y;
						ctrZ = slice;
					} else if(sliceDirection == 1){
						ctrX = current.x;
						ctrY = slice;
						ctrZ = current.y;
					} else {
						ctrX = slice;
						ctrY = current.x;
						ctrZ = current.y;
					}
					if(ctrX>=0 && ctrX<xDimROI && ctrY>=0 && ctrY<yDimROI && ctrZ>=0 && ctrZ<zDimROI){
						currentValue = volData.getValue(ctrX, ctrY, ctrZ, currentTimepoint);
					} else currentValue = 0.0;
					
					if(max < currentValue){
						max = currentValue;
						maxVoxel.xInt = ctrX;
						maxVoxel.yInt = ctrY;
						maxVoxel.zInt = ctrZ;
					} else if(min > currentValue){
						min = currentValue;
						minVoxel.xInt = ctrX;
						minVoxel.yInt = ctrY;
						minVoxel.zInt = ctrZ;
					}
					currentABS = Math.abs(currentValue);
					weightedSumX += currentABS*ctrX;
					weightedSumY += currentABS*ctrY;
					weightedSumZ += currentABS*ctrZ;
					sum += currentValue;
					comSum += currentABS;
					sumSquared += MathUtilities.pow(currentValue,2.0);
					numPoints++;
				}
			}
			
			// Get Destination
			current.setLocation(destination);
			if(sliceDirection == 0){
				ctrX = current.x;
				ctrY = current.y;
				ctrZ = slice;
			} else if(sliceDirection == 1){
				ctrX = current.x;
				ctrY = slice;
				ctrZ = current.y;
			} else {
				ctrX = slice;
				ctrY = current.x;
				ctrZ = current.y;
			}
			if(ctrX>=0 && ctrX<xDimROI && ctrY>=0 && ctrY<yDimROI && ctrZ>=0 && ctrZ<zDimROI){
				currentValue = volData.getValue(ctrX, ctrY, ctrZ,currentTimepoint);
			} else currentValue = 0.0;
			
			// Every sample comes from the same timepoint, so only the time component of both
			// extreme coordinates needs setting; it is written once per segment.
			maxVoxel.seriesPoint = currentTimepoint;
			minVoxel.seriesPoint = currentTimepoint;
			
			if(max < currentValue){
				max = currentValue;
				maxVoxel.xInt = ctrX;
				maxVoxel.yInt = ctrY;
				maxVoxel.zInt = ctrZ;
			} else if(min > currentValue){
				min = currentValue;
				minVoxel.xInt = ctrX;
				minVoxel.yInt = ctrY;
				minVoxel.zInt = ctrZ;
			}
			
			currentABS = Math.abs(currentValue);
			weightedSumX += currentABS*ctrX;
			weightedSumY += currentABS*ctrY;
			weightedSumZ += currentABS*ctrZ;
			sum += currentValue;
			comSum += currentABS;
			sumSquared += MathUtilities.pow(currentValue,2.0);
			numPoints++;
			
			// Must follow the destination sample so the next segment's distances and slopes are
			// measured from this vertex.
			previous.setLocation(destination);
			it.next();
		}
		 
		// Extrapolate final data
		centerOfMass.setValues((weightedSumX/comSum),(weightedSumY/comSum),(weightedSumZ/comSum),currentTimepoint);
		com = volData.getValue(centerOfMass.xInt, centerOfMass.yInt, centerOfMass.zInt,currentTimepoint);
		mean = sum/numPoints;
		// This is the sample standard deviation from running sums. For values 1, 2, 3: n=3, sum=6,
		// sumSquared=14, so (42-36)/(3*2)=1 and stdev=1. With a single point the denominator is 0
		// and the result is NaN.
		stdev = Math.sqrt(((numPoints*sumSquared)-MathUtilities.pow(sum,2.0))/(numPoints*(numPoints-1)));
		
		// Line length in the units of the slice plane
		if(sliceDirection == 0){
			size = loi.getLength(volumeManager.getBaseVolume().getXSize(), volumeManager.getBaseVolume().getYSize());
		} else if(sliceDirection == 1){
			size = loi.getLength(volumeManager.getBaseVolume().getXSize(), volumeManager.getBaseVolume().getZSize());
		} else {
			size = loi.getLength(volumeManager.getBaseVolume().getYSize(), volumeManager.getBaseVolume().getZSize());
		}
		
		// numPoints counts every sampled point, including those read as 0 off the volume; it is
		// held as a double so mean and stdev divide in floating point.
		AnalysisImpl stats = new AnalysisImpl(mean, min, max, sum, stdev, (int)numPoints);
		stats.setMaxCoordinate(maxVoxel);
		stats.setMinCoordinate(minVoxel);
		stats.setCentroid(com);
		stats.setCentroidCoordinate(centerOfMass);
		// Type 1 marks a single-timepoint line result, as opposed to the 4 set by the series
		// method.
		stats.setType(1);
		stats.setRoiIndex(color, roi.getMaximumColors());
		stats.setSliceDirection(-1);
		stats.setSliceNum(-1);
		stats.setUnitSize(1.0);
		stats.setRegionSize(size);
		stats.setName(volumeManager.getName(volume));
		String des = loi.getLabel(false);
		// A blank or null label falls back to a fixed description so the result is never unnamed.
		if(StringUtils.isBlank(des)) des = "ROI Line";
		stats.setDescription(des);
		return stats;
	} // End of process method
	
	/**
	 * Computes statistics along a line ROI over all timepoints of the series.
	 * 
	 * @param loi the line shape
	 * @param sliceDirection 0 = axial, 1 = coronal, otherwise sagittal
	 * @return the line statistics
	 */
	public AnalysisImpl calculateSeriesLineROI(LOIShape loi, int sliceDirection){

		// Unlike process, every timepoint from 0 to getSeriesLength()-1 is sampled, so all sums
		// and the point count span the whole series.
		VolumeData volData = new VolumeData(volumeManager, volume);
		int slice = loi.getSliceNum();
		int color = loi.getColor();
		int xDimROI = volumeManager.getBaseVolume().getXDim();
		int yDimROI = volumeManager.getBaseVolume().getYDim();
		int zDimROI = volumeManager.getBaseVolume().getZDim();
		int numTimepoints = volume.getSeriesLength();
		
		PathIterator it = null;
		
		Coordinate4D centerOfMass = new Coordinate4D(0.0,0.0,0.0,0);
		Coordinate4D maxVoxel = new Coordinate4D(0.0,0.0,0.0,0);
		Coordinate4D minVoxel = new Coordinate4D(0.0,0.0,0.0,0);
		double max = 0.0;
		double min = 0.0;
		double com = 0.0;
		double mean = 0.0;
		double sum = 0.0;
		double sumSquared = 0.0;
		double weightedSumX = 0.0;
		double weightedSumY = 0.0;
		double weightedSumZ = 0.0;
		double weightedSumT = 0.0;
		double comSum = 0.0;
		double stdev = 0.0;
		double numPoints = 0;
		double size = 0.0;
		
		double[] segment = new double[4];
		
		Point destination = new Point();
		Point previous = new Point();
		Point current = new Point();
		
		int distanceX, distanceY, incrementX, incrementY;
		double slopeX, slopeY, currentValue, currentABS;
		int ctrX=0, ctrY=0, ctrZ=0;
		// Ensures min and max are seeded only once, from the first vertex at timepoint 0, rather
		// than reset at each timepoint.
		boolean initialized = false;
		
		// A PathIterator is used up after one pass, so a fresh one is fetched and previous is
		// reset to the first vertex for each timepoint. The rasterization and axis mapping match
		// process.
		for(int ctrT=0; ctrT<numTimepoints; ctrT++){
			it = loi.getPathIterator(null);
			it.currentSegment(segment);
			previous.setLocation((int)segment[0],(int)segment[1]);
			it.next();

			//Initialize current point
			current.setLocation(previous);
			if(sliceDirection == 0){
				ctrX = current.x;
				ctrY = current.y;
				ctrZ = slice;
			} else if(sliceDirection == 1){
				ctrX = current.x;
				ctrY = slice;
				ctrZ = current.y;
			} else {
				ctrX = slice;
				ctrY = current.x;
				ctrZ = current.y;
			}
			if(ctrX>=0 && ctrX<xDimROI && ctrY>=0 && ctrY<yDimROI && ctrZ>=0 && ctrZ<zDimROI){
				currentValue = volData.getValue(ctrX, ctrY, ctrZ, ctrT);
			} else currentValue = 0.0;
			
			if(!initialized){
				// Min and Max temporary variables
				min = currentValue;
				max = currentValue;
				maxVoxel.xInt = ctrX;
				maxVoxel.yInt = ctrY;
				maxVoxel.zInt = ctrZ;
				minVoxel.xInt = ctrX;
				minVoxel.yInt = ctrY;
				minVoxel.zInt = ctrZ;
				maxVoxel.seriesPoint = ctrT;
				minVoxel.seriesPoint = ctrT;
				initialized = true;
			}
			
			if(max < currentValue){
				max = currentValue;
				maxVoxel.xInt = ctrX;
				maxVoxel.yInt = ctrY;
				maxVoxel.zInt = ctrZ;
				// In the series, seriesPoint is stored with each new extreme, so the reported min
				// and max carry the timepoint where they occurred.
				maxVoxel.seriesPoint = ctrT;
			} else if(min > currentValue){
				min = currentValue;
				minVoxel.xInt = ctrX;
				minVoxel.yInt = ctrY;
				minVoxel.zInt = ctrZ;
				minVoxel.seriesPoint = ctrT;
			}
			currentABS = Math.abs(currentValue);
			weightedSumX += currentABS*ctrX;
			weightedSumY += currentABS*ctrY;
			weightedSumZ += currentABS*ctrZ;
			// Each sample's timepoint index is weighted the same way as its spatial indices,
			// giving a time component for the centroid.
			weightedSumT += currentABS*ctrT;
			sum += currentValue;
			comSum += currentABS;
			sumSquared += MathUtilities.pow(currentValue,2.0);
			numPoints++;
			
			//Go through each point and extrapolate voxels
			while(!it.isDone()){
				it.currentSegment(segment);
				destination.setLocation((int)segment[0],(int)segment[1]);
				
				// Get increment in X and Y of currentPoint to destinationPoint, get the slope in each direction
				distanceX = Math.abs(destination.x - previous.x);
				distanceY = Math.abs(destination.y - previous.y);
				slopeX = (distanceY == 0) ? 0 : ((double)distanceX)/distanceY;   // Slope <= 1 (when distanceX <= distanceY)
				slopeY = (distanceX == 0) ? 0 : ((double)distanceY)/distanceX;   // Slope <= 1 (when distanceY <= distanceX)
				incrementX = ((destination.x - previous.x) > 0) ? 1 : -1;
				incrementY = ((destination.y - previous.y) > 0) ? 1 : -1;
				
				// Extrapolate points between current point and destination point
				if(distanceX > 0 && distanceX >= distanceY){ // Is X dimension dominant, generate points based on X slope
					for(int ctr=1; ctr<distanceX; ctr++){
						current.setLocation((ctr*incrementX)+previous.x, (int)(previous.y+(ctr*slopeY*incrementY)+.5));
						
						if(sliceDirection == 0){
							ctrX = current.x;
							ctrY = current.y;
							ctrZ = slice;
						} else if(sliceDirection == 1){
							ctrX = current.x;
							ctrY = slice;
							ctrZ = current.y;
						} else {
							ctrX = slice;
							ctrY = current.x;
							ctrZ = current.y;
						}
						if(ctrX>=0 && ctrX<xDimROI && ctrY>=0 && ctrY<yDimROI && ctrZ>=0 && ctrZ<zDimROI){
							currentValue = volData.getValue(ctrX, ctrY, ctrZ,ctrT);
						} else currentValue = 0.0;
						
						if(max < currentValue){
							max = currentValue;
							maxVoxel.xInt = ctrX;
							maxVoxel.yInt = ctrY;
							maxVoxel.zInt = ctrZ;
							maxVoxel.seriesPoint = ctrT;
						} else if(min > currentValue){
							min = currentValue;
							minVoxel.xInt = ctrX;
							minVoxel.yInt = ctrY;
							minVoxel.zInt = ctrZ;
							minVoxel.seriesPoint = ctrT;
						}
						currentABS = Math.abs(currentValue);
						weightedSumX += currentABS*ctrX;
						weightedSumY += currentABS*ctrY;
						weightedSumZ += currentABS*ctrZ;
						weightedSumT += currentABS*ctrT;
						sum += currentValue;
						comSum += currentABS;
						sumSquared += MathUtilities.pow(currentValue,2.0);
						numPoints++;
					}
				} else if(distanceY > 0 && distanceY > distanceX){ //Is Y dimension dominant, generate points based on Y slope
					for(int ctr=1; ctr<distanceY; ctr++){
						current.setLocation((int)(previous.x+(ctr*slopeX*incrementX)+.5), (ctr*incrementY)+previous.y);
						
						if(sliceDirection == 0){
							ctrX = current.x;
							ctrY = current.y;
							ctrZ = slice;
						} else if(sliceDirection == 1){
							ctrX = current.x;
							ctrY = slice;
							ctrZ = current.y;
						} else {
							ctrX = slice;
							ctrY = current.x;
							ctrZ = current.y;
						}
						
						if(ctrX>=0 && ctrX<xDimROI && ctrY>=0 && ctrY<yDimROI && ctrZ>=0 && ctrZ<zDimROI){
							currentValue = volData.getValue(ctrX, ctrY, ctrZ, ctrT);
						} else currentValue = 0.0;
						
						if(max < currentValue){
							max = currentValue;
							maxVoxel.xInt = ctrX;
							maxVoxel.yInt = ctrY;
							maxVoxel.zInt = ctrZ;
							maxVoxel.seriesPoint = ctrT;
						} else if(min > currentValue){
							min = currentValue;
							minVoxel.xInt = ctrX;
							minVoxel.yInt = ctrY;
							minVoxel.zInt = ctrZ;
							minVoxel.seriesPoint = ctrT;
						}
						currentABS = Math.abs(currentValue);
						weightedSumX += currentABS*ctrX;
						weightedSumY += currentABS*ctrY;
						weightedSumZ += currentABS*ctrZ;
						weightedSumT += currentABS*ctrT;
						sum += currentValue;
						comSum += currentABS;
						sumSquared += MathUtilities.pow(currentValue,2.0);
						numPoints++;
					}
				}
				
				// Get Destination
				current.setLocation(destination);
				if(sliceDirection == 0){
					ctrX = current.x;
					ctrY = current.y;
					ctrZ = slice;
				} else if(sliceDirection == 1){
					ctrX = current.x;
					ctrY = slice;
					ctrZ = current.y;
				} else {
					ctrX = slice;
					ctrY = current.x;
					ctrZ = current.y;
				}
				if(ctrX>=0 && ctrX<xDimROI && ctrY>=0 && ctrY<yDimROI && ctrZ>=0 && ctrZ<zDimROI){
					currentValue = volData.getValue(ctrX, ctrY, ctrZ,ctrT);
				} else currentValue = 0.0;
				
				if(max < currentValue){
					max = currentValue;
					maxVoxel.xInt = ctrX;
					maxVoxel.yInt = ctrY;
					maxVoxel.zInt = ctrZ;
					maxVoxel.seriesPoint = ctrT;
				} else if(min > currentValue){
					min = currentValue;
					minVoxel.xInt = ctrX;
					minVoxel.yInt = ctrY;
					minVoxel.zInt = ctrZ;
					minVoxel.seriesPoint = ctrT;
				}
				
				currentABS = Math.abs(currentValue);
				weightedSumX += currentABS*ctrX;
				weightedSumY += currentABS*ctrY;
				weightedSumZ += currentABS*ctrZ;
				weightedSumT += currentABS*ctrT;
				sum += currentValue;
				comSum += currentABS;
				sumSquared += MathUtilities.pow(currentValue,2.0);
				numPoints++;
				
				previous.setLocation(destination);
				it.next();
			}
		} // End of timepoint loop
		
		// Extrapolate final data
		centerOfMass.setValues((weightedSumX/comSum),(weightedSumY/comSum),(weightedSumZ/comSum),(int)Math.round(weightedSumT/comSum));
		com = volData.getValue(centerOfMass.xInt, centerOfMass.yInt, centerOfMass.zInt, centerOfMass.seriesPoint);
		mean = sum/numPoints;
		// Same sample standard deviation as in process, but over all points of all timepoints
		// pooled together.
		stdev = Math.sqrt(((numPoints*sumSquared)-MathUtilities.pow(sum,2.0))/(numPoints*(numPoints-1)));
		
		// Line length in the units of the slice plane, times the number of timepoints
		if(sliceDirection == 0){
			// The region size is the in-plane line length multiplied by the number of timepoints,
			// matching the pooled point count.
			size = loi.getLength(volumeManager.getBaseVolume().getXSize(), volumeManager.getBaseVolume().getYSize())*numTimepoints;
		} else if(sliceDirection == 1){
			size = loi.getLength(volumeManager.getBaseVolume().getXSize(), volumeManager.getBaseVolume().getZSize())*numTimepoints;
		} else {
			size = loi.getLength(volumeManager.getBaseVolume().getYSize(), volumeManager.getBaseVolume().getZSize())*numTimepoints;
		}
		
		AnalysisImpl stats = new AnalysisImpl(mean, min, max, sum, stdev, (int)numPoints);
		stats.setMaxCoordinate(maxVoxel);
		stats.setMinCoordinate(minVoxel);
		stats.setCentroid(com);
		stats.setCentroidCoordinate(centerOfMass);
		// Type 4 marks the series result; everything else set on the result matches the
		// single-timepoint method.
		stats.setType(4);
		stats.setRoiIndex(color, roi.getMaximumColors());
		stats.setSliceDirection(-1);
		stats.setSliceNum(-1);
		stats.setUnitSize(1.0);
		stats.setRegionSize(size);
		stats.setName(volumeManager.getName(volume));
		String des = loi.getLabel(false);
		if(StringUtils.isBlank(des)) des = "ROI Line";
		stats.setDescription(des);
		return stats;
	} // End of calculateSeriesLineROI method

}
