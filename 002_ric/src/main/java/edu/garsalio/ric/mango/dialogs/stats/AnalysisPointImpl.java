/*
 * Holds one statistics result, a value at a 4D coordinate, together with the viewer's origin,
 * voxel sizes, dimensions and name, all taken once at construction. The viewer and the optional
 * volume are kept only through weak references, so a stored point does not keep them alive, while
 * the copied geometry and names stay usable after they are collected. In world mode, with an atlas
 * loaded, the constructor also stores the atlas labels at the point's world position. Color,
 * border flag and ROI index are the only fields changed after construction, through their setters.
 */
package edu.garsalio.ric.mango.dialogs.stats;

import edu.garsalio.ric.mango.Atlas;
import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.mango.viewerslice.VolumeManager;
import edu.garsalio.ric.volume.AnalysisPoint;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.Coordinate4D;
import edu.garsalio.ric.volume.SeriesDefaultLabels;
import edu.garsalio.ric.volume.Volume;

import java.awt.Color;
import java.lang.ref.WeakReference;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

public class AnalysisPointImpl implements AnalysisPoint, Result {


    private boolean addBorder;
    private Color color;
    private final Coordinate4D coordinate;
    private final String description;
    private String[] labels;
    private final String name;
    private int roi;
    private final double sizeX;
    private final double sizeY;
    private final double sizeZ;
    private final String type;
    private final double value;
    
    
    /**
     * Weak so a result does not keep a closed viewer in memory; getViewer returns null once it is
     * collected.
     */
    private final WeakReference<VolumeManager> viewer;
    private final String viewerName;
    private final Coordinate viewerOrigin;
    //only stored when a volume is given
    private final WeakReference<Volume> volume;
    private final int xDim;
    private final int yDim;
    private final int zDim;

    //viewer geometry is cached when the point is created
    public AnalysisPointImpl(Coordinate4D coordinate, double value, VolumeManager viewer, Volume volume, String description, String type) {
        this.viewer = new WeakReference<>(viewer);
        this.coordinate = coordinate;
        this.description = makeDescription(description, volume);
        this.type = type;
        this.value = value;
        viewerOrigin = viewer.getOrigin();
        sizeX = viewer.getBaseVolume().getXSize();
        sizeY = viewer.getBaseVolume().getYSize();
        sizeZ = viewer.getBaseVolume().getZSize();
        xDim = viewer.getBaseVolume().getXDim();
        yDim = viewer.getBaseVolume().getYDim();
        zDim = viewer.getBaseVolume().getZDim();
        //cache strings so we don't need to reference viewer
        viewerName = viewer.toString();
        // A null volume leaves both volume and name null, and getVolume then returns null.
        if (volume != null) {
            this.volume = new WeakReference<>(volume);
            name = viewer.getName(volume);
        } else {
            this.volume = null;
            name = null;
        }
        Atlas atlas = Mango.getInstance().getCurrentAtlas();
        // Labels are looked up only when an atlas exists and world mode is on; otherwise they stay
        // null.
        if (atlas != null && Mango.getInstance().isWorldMode()) {
            Coordinate coor = new Coordinate(coordinate);
            // The conversion writes into the new Coordinate, whose xDbl, yDbl and zDbl are then
            // read, so the stored coordinate remains in index space.
            viewer.convertIndexToWorldCoordinate(coor);
            labels = atlas.getLabel(coor.xDbl, coor.yDbl, coor.zDbl);
            labels = Arrays.copyOf(atlas.getLabel(coor.xDbl, coor.yDbl, coor.zDbl), labels.length);
        } else {
            labels = null;
        }
        // Starts at -1 until setROI assigns an index.
        roi = -1;
    }
    /**
     * The series label is added only for an initialized volume with more than one timepoint, and
     * only when it is not blank. For example, description "Max" with series label "T2" becomes
     * "Max (T2)"; a single-timepoint volume keeps "Max".
     */
    private String makeDescription(String des, Volume vol) {
        String seriesLabel = "";
        String label = des;
        if (coordinate != null
                && vol != null && vol.isInitialized() && vol.getNumTimepoints() > 1) {
            seriesLabel = vol.getLabel(coordinate.getSeriesPoint(), SeriesDefaultLabels.getDefaultLabel(coordinate.getSeriesPoint(), vol));
        }
        if (StringUtils.isNotBlank(seriesLabel)) {
            label = label + " (" + seriesLabel + ")";
        }
        return label;
    }

    public Color getColor() {
        return color;
    }

    public Coordinate4D getCoordinate() {
        return coordinate;
    }

    public String getDescription() {
        return description;
    }

    public String[] getLabels() {
        return labels;
    }

    public String getName() {
        return name;
    }

    public int getROI() {
        return roi;
    }

    @Override
    public double getSizeX() {
        return sizeX;
    }

    @Override
    public double getSizeY() {
        return sizeY;
    }

    @Override
    public double getSizeZ() {
        return sizeZ;
    }

    public String getType() {
        return type;
    }

    public double getValue() {
        return value;
    }

    public VolumeManager getViewer() {
        return viewer.get();
    }

    public String getViewerName() {
        return viewerName;
    }

    @Override
    public Coordinate getViewerOrigin() {
        return viewerOrigin;
    }

    @Override
    public Volume getVolume() {
        if (volume == null) {
            return null;
        }
        return volume.get();
    }

    @Override
    public int getXDim() {
        return xDim;
    }

    @Override
    public int getYDim() {
        return yDim;
    }

    @Override
    public int getZDim() {
        return zDim;
    }

    @Override
    public boolean isAddBorder() {
        return addBorder;
    }

    /**
     * The go-to button is offered exactly when the viewer is still open.
     */
    @Override
    public boolean isDisplayGotoButton() {
        return !isViewerClosed();
    }

    /**
     * Counts as closed when the viewer has been collected, is not a SliceViewer, or is a
     * SliceViewer that reports itself cleared.
     */
    public boolean isViewerClosed() {
        VolumeManager msv = viewer.get();
        if (msv == null) {
            return true;
        }
        if (msv instanceof SliceViewer) {
            return ((SliceViewer) msv).isCleared();
        }
        return true;
    }

    public void setAddBorder(boolean addBorder) {
        this.addBorder = addBorder;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public void setROI(int roi) {
        this.roi = roi;
    }

}
