/*
 * Links the viewer's axial, coronal and sagittal slice images to a SurfaceRender that shows a 3D
 * surface of the loaded volume. buildSurface creates the render lazily and clear drops it. Most
 * update methods pass slice positions, transforms, textures and colours to it only when it exists,
 * is initialized and both it and its frame are visible, so calls made while the surface is hidden
 * do nothing. Points and lines picked on the surface come back through addPointFromSurface and
 * addLineFromSurface, which store them in the inherited POI and LOI managers and fire the
 * superclass's added notifications.
 */
package edu.garsalio.ric.web;

import edu.garsalio.ric.mango.DisplayInfo;
import edu.garsalio.ric.mango.MangoSurfaceViewer;
import edu.garsalio.ric.roi.LOIShape;
import edu.garsalio.ric.roi.POI;
import edu.garsalio.ric.visualization.SurfaceBuildParameters;
import edu.garsalio.ric.visualization.SurfaceRender;
import edu.garsalio.ric.visualization.SurfaceViewerFrame;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.ImageDimensions;
import edu.garsalio.ric.volume.VoxelDimensions;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.AbstractAction;

public class MangoAppletSurfaceViewer extends MangoAppletViewer implements MangoSurfaceViewer {
	private static final long serialVersionUID = 1L;
	
	protected SurfaceRender surfaceRender;
	public static final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

	public MangoAppletSurfaceViewer() { }
	
	public MangoAppletSurfaceViewer(MangoApplet ma) {
		super(ma);
	}
	
	public void setSurfaceRender(SurfaceRender aRender) {
		this.surfaceRender = aRender;
	}

	@Override
	public void updateSurfaceTextures(boolean updateScreenSlices) {
		if (updateScreenSlices) {
			axialImage.updateScreenSlice();
			coronalImage.updateScreenSlice();
			sagittalImage.updateScreenSlice();
		}
		
		if (surfaceRender != null && surfaceRender.isInitialized() && surfaceRender.isVisible() && surfaceRender.isFrameVisible()) {
			surfaceRender.updateTextures(axialImage.getTextureImage(), coronalImage.getTextureImage(), sagittalImage.getTextureImage());
		}
	}

	// direction: 0 = axial, 1 = coronal, 2 = sagittal
	public BufferedImage getSurfaceTextureImage(int direction) {
		BufferedImage bi = null;

		// A direction other than 0, 1 or 2 matches no branch, so the method returns null.
		if (direction == 0) {
			bi = axialImage.getTextureImage();
		} else if (direction == 1) {
			bi = coronalImage.getTextureImage();
		} else if (direction == 2) {
			bi = sagittalImage.getTextureImage();
		}

		return bi;
	}

	public void setSurfaceTextureImage(BufferedImage bia,
			BufferedImage bic, BufferedImage bis) {
		axialImage.setTextureImage(bia);
		coronalImage.setTextureImage(bic);
		sagittalImage.setTextureImage(bis);
	}

	public void updateActivePlanes() {
		updateActivePlanes(false);
	}
	
	public void updateActivePlanes(boolean force) {
		// When force is true the render checks are skipped. The current sagittal, coronal and
		// axial slice indices are passed in that order, followed by the main slice direction.
		if (force || (surfaceRender != null && surfaceRender.isInitialized() && surfaceRender.isVisible() && surfaceRender.isFrameVisible()))
			surfaceRender.updateActivePlanes(sagittalImage.getCurrentSlice(), coronalImage.getCurrentSlice(), axialImage.getCurrentSlice(), getMainSliceDirection());
	}
	
	@Override
	public double getSurfaceThreshold() {
		// Returns 0 when no surface has been built.
		if (surfaceRender != null)
			return surfaceRender.getThreshold();
		else
			return 0;
	}
	
	@Override
	public void updateSurface() {
		// Refreshes in this order: slice planes, transform, shape visibility, model clips,
		// textures, then the surface itself. Textures are called with false, so screen slices are
		// not recomputed here.
		if (surfaceRender != null && surfaceRender.isInitialized() && surfaceRender.isVisible() && surfaceRender.isFrameVisible()) {
			updateActivePlanes();
			updateSurfaceTransform(false);
			updateSurfaceShapeVisibility();
			surfaceRender.updateModelClips();
			updateSurfaceTextures(false);
			surfaceRender.updateSurface();
		}
	}

	@Override
	public void updateSurfaceColor(Color colMin, Color colMax) {
		if (surfaceRender != null && surfaceRender.isInitialized() && surfaceRender.isVisible() && surfaceRender.isFrameVisible()) {
			surfaceRender.setColor(colMin, colMax);

			// Vertex colours are reapplied through overlayChanged only when the render is using
			// them.
			if (!surfaceRender.isIgnoringVertexColors())
				surfaceRender.overlayChanged(null);
		}
	}

	public void updateSurfaceTransform(boolean forceUpdate) {
		if (surfaceRender != null && surfaceRender.isInitialized() && surfaceRender.isVisible() && surfaceRender.isFrameVisible()) {
			// In index transform mode the render gets a copy of the inverse of the current
			// transform matrix; otherwise it gets null.
			if (isIndexTransformMode())
				surfaceRender.updateTransform(getCurrentTransform().getMatrixCopyInverse(), forceUpdate);
			else
				surfaceRender.updateTransform((double[][]) null, forceUpdate);
		}
	}

	@Override
	public void updateSurfaceShapeVisibility() {
		if (surfaceRender != null && surfaceRender.isInitialized() && surfaceRender.isVisible() && surfaceRender.isFrameVisible()) {
			// Slice planes are pushed to the render before its shape visibility is updated.
			updateActivePlanes();

			surfaceRender.updateShapeVisibility();
		}
	}
	
	public void doSticky(SurfaceRender render) {
	}
	
	public SurfaceViewerFrame makeSurfaceFrame(SurfaceRender render, Point startPoint, Dimension startDim) {
		return new SurfaceViewerFrameWeb(render, DisplayInfo.getCenterDialogLocation(this, mainImage.getSize()), mainImage.getSize(), getLoadedFile().getName());
	}
	
	@Override
	public void buildSurface(SurfaceBuildParameters params) {
		// The first call creates the render. If the constructor or the build throws, the error
		// is logged and surfaceRender is reset to null so the next call starts over.
		if (surfaceRender == null) {
			try {
				surfaceRender = new SurfaceRender(this);
				surfaceRender.buildSurface(params);
			} catch (Exception ex) {
				System.err.println("buildSurface(): " + ex.getMessage());
				ex.printStackTrace();
				surfaceRender = null;
			}
		} else if (!surfaceRender.isCreating()) {
			surfaceRender.getFrame().setVisible(true);
		
			surfaceRender.setAddOverlaysWhenFinishedBuilding(true);
			surfaceRender.buildSurface(params);
		}
	}
	
	@Override
	public void buildSurface() {
		SurfaceBuildParameters params = new SurfaceBuildParameters(volume);
		// Both thresholds come from the current screen display range.
		params.thresholdMin = (float) screenVol.getScreenMin();
		params.thresholdMax = (float) screenVol.getScreenMax();
		// featureError is a fifth of the mean of the volume's three sizes. For example, sizes 256,
		// 256 and 128 give a mean of about 213.3 and an error of about 42.7.
		params.featureError = (float) (((volume.getXSize() + volume.getYSize() + volume.getZSize()) / 3d) * (.2d));
		
		buildSurface(params);
	}
	
	@Override
	public AbstractAction getSurfaceRenderAction() {
		return new SurfaceRenderAction("Build Surface...", this);
	}
	
	public POI addPointFromSurface(Coordinate coor, int color) {
		// The point is placed at the coordinate's integer voxel fields.
		POI poi = new POI(coor.xInt, coor.yInt, coor.zInt, color);
		poiManager.addPOI(poi, true, false);
		super.pointAdded(poi);
		
		return poi;
	}
	
	public void removePointFromSurface(POI poi) {
		poiManager.removePOI(poi, true, false);
		super.pointDeleted(poi);
	}
	
	// dir: 0 = axial, 1 = coronal, otherwise sagittal
	public LOIShape addLineFromSurface(Coordinate start, Coordinate end, int color, int dir) {
        // The line is drawn in the plane named by dir, and its slice comes from the start point
        // only. Axial uses (x, y) on slice z, coronal uses (x, z) on slice y, and sagittal uses
        // (y, z) on slice x. For example, coronal from (10,20,30) to (15,20,40) gives a path from
        // (10,30) to (15,40) on slice 20.
        GeneralPath path = new GeneralPath();
        LOIShape loi = null;
        
        if (dir == 0) {
            path.moveTo(start.xInt,start.yInt);
            path.lineTo(end.xInt,end.yInt);
            
            loi = new LOIShape(path.getPathIterator(null),start.zInt,color,null);
            loiManagerAxial.addLOI(loi);
        } else if (dir == 1) {
            path.moveTo(start.xInt,start.zInt);
            path.lineTo(end.xInt,end.zInt);
            
            loi = new LOIShape(path.getPathIterator(null),start.yInt,color,null);
            loiManagerCoronal.addLOI(loi);
        } else {
            path.moveTo(start.yInt,start.zInt);
            path.lineTo(end.yInt,end.zInt);
            
            loi = new LOIShape(path.getPathIterator(null),start.xInt,color,null);
            loiManagerSagittal.addLOI(loi);
        }

		if (loi != null) {
	        loi.setUser(this);
		    super.shapeAdded(loi);
		}
        
		return loi;
	}
	
	public void removeLineFromSurface(LOIShape loi) {
		if (loi == null) return;
		
        // The manager is chosen with the same direction mapping that addLineFromSurface uses.
        if (loi.getSliceDirection() == 0) {
        	loiManagerAxial.removeLOI(loi, false);
        } else if (loi.getSliceDirection() == 1) {
        	loiManagerCoronal.removeLOI(loi, false);
        } else {
        	loiManagerSagittal.removeLOI(loi, false);
        }

        super.shapeDeleted(loi);
	}
	
	@Override
	public void clear() {
		super.clear();
	
		// Clearing and nulling the render makes the next buildSurface create a new one.
		if (surfaceRender != null) {
			surfaceRender.clear(false);
			surfaceRender = null;
		}
	}
	
	public SurfaceRender getSurfaceRender() {
		return surfaceRender;
	}
	
	public ImageDimensions getImageDimensions() {
		return volume.getImageDimensions();
	}
	
	public VoxelDimensions getVoxelDimensions() {
		return volume.getVoxelDimensions();
	}
	
	@Override
	public void reorderSurfaceOverlays() {
		if (surfaceRender != null && surfaceRender.isInitialized() && surfaceRender.isVisible() && surfaceRender.isFrameVisible()) {
			surfaceRender.reorderSurfaceOverlays();
			surfaceRender.remakeSurfaceOverlays();
		}
	}

	public void setLoadedFile(File loadedFile) { }
	public void setImageDimensions(int[] imageDim) { }
	public void setOrigin(Coordinate origin) { }
	public void setVoxelDimensions(float[] voxelDim) { }
}
