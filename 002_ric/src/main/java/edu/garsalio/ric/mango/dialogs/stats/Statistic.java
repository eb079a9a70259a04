/*
 * Wraps an analysis with a snapshot of the viewer and volume it came from, for display as one
 * statistics row. The constructor copies the viewer's name, origin and volume sizes and dimensions
 * up front. It keeps the viewer and volume only through weak references, so the row stays readable
 * after they are gone. Description and series point are derived once, from the analysis type and
 * its maximum coordinate.
 */
package edu.garsalio.ric.mango.dialogs.stats;

import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.Coordinate4D;
import edu.garsalio.ric.volume.SeriesDefaultLabels;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.operations.stats.AnalysisImpl;

import java.lang.ref.WeakReference;

import org.apache.commons.lang3.StringUtils;

/**
 *
 * Statistic serves as a wrapper for Analysis, linking it to the viewer and
 * volume of origin.
 *
 */
public class Statistic implements Result{
    private boolean addBorder;
	private final AnalysisImpl analysis;
	private final Coordinate viewerOrigin;
	private final String viewerName;
	private final String description;
	/**
	 * Weak references do not stop the viewer or volume from being garbage collected, so these may
	 * later return null.
	 */
	private final WeakReference<SliceViewer> viewer;
	private final WeakReference<Volume> volume;
    private final double sizeX;
    private final double sizeY;
    private final double sizeZ;
    private final int xDim;
    private final int yDim;
    private final int zDim;
	private final int seriesPoint;

	/**
	 * Constructor used to capture origin information.
	 * 
	 * @param analysis The analysis to wrap.
     * @param viewer The viewer from which the analysis came.
     * @param volume The volume from which the analysis came.
	 */
	protected Statistic(AnalysisImpl analysis, SliceViewer viewer, Volume volume){
		this.analysis = analysis;
		this.viewer = new WeakReference<SliceViewer>(viewer);
        this.volume = new WeakReference<Volume>(volume);
		// Copied now because the weak reference may be cleared later; sizes and dimensions come
		// from the viewer's own volume, not from the volume argument.
		viewerName = viewer.toString();
		viewerOrigin = viewer.getOrigin();
		sizeX = viewer.getVolume().getXSize();
		sizeY = viewer.getVolume().getYSize();
		sizeZ = viewer.getVolume().getZSize();
		xDim = viewer.getVolume().getXDim();
		yDim = viewer.getVolume().getYDim();
		zDim = viewer.getVolume().getZDim();

		// Runs last because makeDescription reads the volume field set above.
		this.description = makeDescription();
		this.seriesPoint = makeSeriesPoint();
	}
	
	public AnalysisImpl getAnalysis() {
        return analysis;
    }
	
	@Override
	public double getSizeX(){
		return sizeX;
	}
	
	@Override
	public double getSizeY(){
		return sizeY;
	}
	
	@Override
	public double getSizeZ(){
		return sizeZ;
	}
	
	public SliceViewer getViewer(){
		return viewer.get();
	}
	
	public String getViewerName(){
		return viewerName;
	}
	
	@Override
	public Coordinate getViewerOrigin(){
		return viewerOrigin;
	}
	
	@Override
	public final Volume getVolume(){
		return volume.get();
	}
	
	@Override
	public int getXDim(){
		return xDim;
	}
	
	@Override
	public int getYDim(){
		return yDim;
	}
	
	@Override
	public int getZDim(){
		return zDim;
	}
	
	@Override
	public boolean isAddBorder(){
		return addBorder;
	}
	
	@Override
	public boolean isDisplayGotoButton(){
	    // Type 7 rows never show the goto button; other rows show it while the viewer exists and
	    // is not cleared.
	    if (getAnalysis().getType()==7) {return false;}
		return !isViewerClosed();
	}
	
	public boolean isViewerClosed(){
	    SliceViewer msv = viewer.get();
	    if(msv==null){return true;}else{return msv.isCleared();}
	}

	public void setAddBorder(boolean addBorder){
		this.addBorder = addBorder;
	}
	
	private String makeDescription(){
		String des = getAnalysis().getDescription();
		
        String seriesLabel = "";
        Volume vol = getVolume();
        Coordinate4D coordinate = getAnalysis().getMaxCoordinate();
        // A series label is added only if there is a maximum coordinate, the type is neither 4 nor
        // 7, and the volume is still reachable, initialized and has more than one timepoint.
        if(coordinate != null && getAnalysis().getType() != 4
                && getAnalysis().getType() != 7
                && vol != null && vol.isInitialized() && vol.getNumTimepoints() > 1){
            seriesLabel = vol.getLabel(coordinate.getSeriesPoint(),
                    SeriesDefaultLabels.getDefaultLabel(coordinate.getSeriesPoint(), vol));
        }
		
		// For example, ROI 1 with its max at a series point labeled T3 becomes ROI 1 (T3); a blank
		// label leaves the text unchanged.
		if(StringUtils.isNotBlank(seriesLabel)) {des += " (" + seriesLabel + ")";}
		return des;
	}
	
	private int makeSeriesPoint(){
		// Types 4 and 7 use series point 0. Other types take the series point of their maximum
		// coordinate, which must be non-null here.
		if(getAnalysis().getType() == 4
                || getAnalysis().getType() == 7){
			return 0;
		}
		Coordinate4D coordinate = getAnalysis().getMaxCoordinate();
		return coordinate.getSeriesPoint();
	}
	
	public int getSeriesPoint(){
		return seriesPoint;
	}

	public String getDescription(){
		return description;
	}
}
