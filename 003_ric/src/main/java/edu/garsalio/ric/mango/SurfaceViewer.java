/*
 * Connects the three orthogonal slice views inherited from BasicViewer (axial, coronal, sagittal)
 * to a 3D SurfaceRender, pushing their slice positions, texture images, transform and overlay
 * colours into it. The render is created lazily by buildSurface and dropped by clear. Nearly every
 * update method acts only when the render exists, is initialized, is visible and its frame is
 * visible, so calls made while the surface window is closed cost nothing. Subclasses supply the
 * window through makeSurfaceFrame.
 */
package edu.garsalio.ric.mango;

import edu.garsalio.ric.roi.POI;
import edu.garsalio.ric.visualization.SurfaceBuildParameters;
import edu.garsalio.ric.visualization.SurfaceOverlayLoader;
import edu.garsalio.ric.visualization.SurfaceRender;
import edu.garsalio.ric.visualization.SurfaceViewerFrame;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.Volume;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.image.BufferedImage;

import javax.swing.SwingUtilities;

public abstract class SurfaceViewer extends BasicViewer 
		implements MangoSurfaceViewer {

	private static final long serialVersionUID = 1L; 

	/**
	 * Null until buildSurface succeeds, and reset to null by clear or by a failed first build;
	 * every method checks for null before use.
	 */
	protected SurfaceRender surfaceRender;

	public SurfaceViewer(MangoExecutive me, 
			MangoToolBox mtb) {
		super(me, mtb);
	}

	@Override
	public void updateSurfaceTextures(boolean updateScreenSlices) {
		// Refreshing the screen slices first lets the textures handed to the render reflect the
		// current slices; updateSurface passes false to skip this.
		if (updateScreenSlices) {
			axialImage.updateScreenSlice();
			coronalImage.updateScreenSlice();
			sagittalImage.updateScreenSlice();
		}
		if (surfaceRender != null && surfaceRender.isInitialized() &&
				surfaceRender.isVisible() && surfaceRender.isFrameVisible()) {
			surfaceRender.updateTextures(axialImage.getTextureImage(), 
					coronalImage.getTextureImage(), sagittalImage.getTextureImage());
		}
	}

	// direction: 0 = axial, 1 = coronal, 2 = sagittal
	public BufferedImage getSurfaceTextureImage(int direction) {
		BufferedImage bi = null;
		if (direction == 0) {
			bi = axialImage.getTextureImage();
		} else if (direction == 1) {
			bi = coronalImage.getTextureImage();
		} else if (direction == 2) {
			bi = sagittalImage.getTextureImage();
		}
		return bi;
	}
	
	public void setSurfaceTextureImage(BufferedImage bia, BufferedImage bic, BufferedImage bis) {
		axialImage.setTextureImage(bia);
		coronalImage.setTextureImage(bic);
		sagittalImage.setTextureImage(bis);
	}

	public void updateActivePlanes() {
		updateActivePlanes(false);
	}

	/**
	 * When force is false, the same four-part guard as the other update methods decides whether to
	 * send the planes. The render takes the slices in sagittal, coronal, axial order, unlike the
	 * axial-first order used elsewhere here.
	 */
	public void updateActivePlanes(boolean force) {
		if (force || (surfaceRender != null && surfaceRender.isInitialized() &&
			surfaceRender.isVisible() && surfaceRender.isFrameVisible())) {
			
			surfaceRender.updateActivePlanes(sagittalImage.getCurrentSlice(), 
					coronalImage.getCurrentSlice(), axialImage.getCurrentSlice(), 
					getMainSliceDirection());
		}
	}

	@Override
	public double getSurfaceThreshold() {
		if (surfaceRender != null) {
			return surfaceRender.getThreshold();
		} else {
			// With no render yet, the threshold reads as 0.
			return 0;
		}
	}

	@Override
	public void reorderSurfaceOverlays() {
		if (surfaceRender != null && surfaceRender.isInitialized() && 
				surfaceRender.isVisible() && surfaceRender.isFrameVisible()) {
			// Reordering alone is followed by a remake so the reordered overlays are rebuilt on
			// the surface.
			surfaceRender.reorderSurfaceOverlays();
			surfaceRender.remakeSurfaceOverlays();
		}
	}

	@Override
	public void updateSurface() {
		if (surfaceRender != null && surfaceRender.isInitialized() && 
				surfaceRender.isVisible() && surfaceRender.isFrameVisible()) {
			
			// Planes, transform, shape visibility, clips and textures are all pushed before the
			// final surfaceRender.updateSurface call, which comes last.
			updateActivePlanes();
			updateSurfaceTransform(false);
			updateSurfaceShapeVisibility();
			surfaceRender.updateModelClips();
			updateSurfaceTextures(false);
			surfaceRender.updateSurface();
		}
	}

	@Override
	public void updateSurfaceColors() {
		if (surfaceRender != null && surfaceRender.isInitialized() && 
				surfaceRender.isVisible() && surfaceRender.isFrameVisible()) {
			surfaceRender.overlayChanged(null);
		}
	}

	@Override
	public void updateSurfaceColor(Color colMin, Color colMax) {
		if (surfaceRender != null && surfaceRender.isInitialized() && 
				surfaceRender.isVisible() && surfaceRender.isFrameVisible()) {
			surfaceRender.setColor(colMin, colMax);
			// Overlay colours are recomputed only when the render uses per-vertex colours;
			// otherwise setColor alone suffices.
			if (!surfaceRender.isIgnoringVertexColors()) {
				surfaceRender.overlayChanged(null);
			}
		}
	}

	public void updateSurfaceTransform(boolean forceUpdate) {
		if (surfaceRender != null && surfaceRender.isInitialized() && 
				surfaceRender.isVisible() && surfaceRender.isFrameVisible()) {
			// In index-transform mode the render gets the inverse of the current transform matrix;
			// in any other mode it gets null.
			if (this.isIndexTransformMode()) {
				surfaceRender.updateTransform(
					getCurrentTransform().getMatrixCopyInverse(), forceUpdate);
			} else {
				surfaceRender.updateTransform((double[][])null, forceUpdate);
			}
		}
	}

	@Override
	public void volumeTransformChanged(Volume aVolume) {
		super.volumeTransformChanged(aVolume);
		Runnable runner = new Runnable() {
			public void run() {
				updateSurfaceTransform(true);
			}
		};
		// The surface refresh is queued on the Swing event thread and forced, so it runs after the
		// superclass has finished handling the change.
		SwingUtilities.invokeLater(runner);
	}

	@Override
	public void updateSurfaceShapeVisibility() {
		if (surfaceRender != null && surfaceRender.isInitialized() && 
				surfaceRender.isVisible() && surfaceRender.isFrameVisible()) {
			updateActivePlanes();
			surfaceRender.updateShapeVisibility();
		}
	}

	public void buildSurface(SurfaceBuildParameters params) {
		// First call creates the render; if construction or the build throws, the message is
		// printed and the field is nulled so a later call retries from scratch.
		if (surfaceRender == null) {
			try {
				surfaceRender = new SurfaceRender(this);
				surfaceRender.buildSurface(params);
			} catch (Exception ex) {
				System.err.println("buildSurface(): " + ex.getMessage());
				surfaceRender = null;
			}
		} else if (!surfaceRender.isCreating()) {
			surfaceRender.getFrame().setVisible(true);
			surfaceRender.setAddOverlaysWhenFinishedBuilding(true);
			surfaceRender.buildSurface(params);
		}
	}

	public void doSticky(SurfaceRender render) {
	}

	public abstract SurfaceViewerFrame makeSurfaceFrame(SurfaceRender sr, Point p, Dimension d);

	public POI addPointFromSurface(Coordinate coor, int color) {
		return null;
	}

	@Override
	public void clear() {
		super.clear();
		// The render is cleared before the reference is dropped, so a later buildSurface starts a
		// new render.
		if (surfaceRender != null) {
			surfaceRender.clear();
			surfaceRender = null;
		}
	}

	public SurfaceRender getSurfaceRender() {
		return surfaceRender;
	}

	@Override
	public void updateSurfaceMenu() {
		if (surfaceRender != null && surfaceRender.isInitialized() && 
				surfaceRender.isVisible() && surfaceRender.isFrameVisible()) {
			surfaceRender.getSurfaceViewerFrame().updateMenu();
		}
	}

	public void addOverlaysToSurface(ScreenVolume[] addedVols) {
		if (surfaceRender != null && surfaceRender.isInitialized() && 
				surfaceRender.isVisible() && surfaceRender.isFrameVisible()) {
			// The loader is given the new volumes and the render, and doNext starts it.
			SurfaceOverlayLoader sol = new SurfaceOverlayLoader(addedVols, 
					surfaceRender);
			sol.doNext();
		}
	}

}
