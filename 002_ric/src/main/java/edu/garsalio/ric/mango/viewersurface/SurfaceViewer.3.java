package edu.garsalio.ric.mango.viewersurface;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.awt.GLCanvas;
import edu.garsalio.ric.mango.BasicController;
import edu.garsalio.ric.mango.components.MangoNumberFormatter;
import edu.garsalio.ric.mango.core.Capturable;
import edu.garsalio.ric.mango.core.StickyWindow;
import edu.garsalio.ric.mango.dialogs.cine.VideoCaptureManager;
import edu.garsalio.ric.mango.dialogs.imagebrowser.FileNode;
import edu.garsalio.ric.mango.dialogs.imagebrowser.NodesTransferable;
import edu.garsalio.ric.mango.dialogs.script.Recordable;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.mango.viewerslice.screen.OverlayListener;
import edu.garsalio.ric.mango.viewerslice.screen.OverlayManagerListener;
import edu.garsalio.ric.mango.viewerslice.screen.ScreenSlice;
import edu.garsalio.ric.mango.viewersurface.core.CompositeSurface;
import edu.garsalio.ric.mango.viewersurface.core.Marker;
import edu.garsalio.ric.mango.viewersurface.core.MarkerLine;
import edu.garsalio.ric.mango.viewersurface.core.PickableSurface;
import edu.garsalio.ric.mango.viewersurface.core.ROI;
import edu.garsalio.ric.mango.viewersurface.dialogs.SurfaceInfoDialog;
import edu.garsalio.ric.mango.viewersurface.dialogs.SurfaceObliquePlaneDialog;
import edu.garsalio.ric.mango.viewersurface.operations.building.SurfaceScalarsBuilder;
import edu.garsalio.ric.mango.viewersurface.operations.building.SurfaceScalarsBuilderListener;
import edu.garsalio.ric.mango.viewersurface.operations.io.ShapeData;
import edu.garsalio.ric.mango.viewersurface.operations.io.SurfaceIOListener;
import edu.garsalio.ric.mango.viewersurface.operations.io.SurfaceReader;
import edu.garsalio.ric.mango.viewersurface.operations.measurement.SurfaceStatisticListener;
import edu.garsalio.ric.mango.viewersurface.screen.Background;
import edu.garsalio.ric.mango.viewersurface.screen.Lighting;
import edu.garsalio.ric.mango.viewersurface.screen.Material;
import edu.garsalio.ric.mango.viewersurface.screen.SurfaceUpdater;
import edu.garsalio.ric.mango.viewersurface.window.SurfaceFrame;
import edu.garsalio.ric.roi.ROIColor;
import edu.garsalio.ric.roi.mask.display.ROIShape;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.MathUtilities;
import edu.garsalio.ric.visualization.surface.SurfaceController;
import edu.garsalio.ric.visualization.surface.primitives.Shape;
import edu.garsalio.ric.visualization.surface.primitives.Surface;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.ImageTransform;
import edu.garsalio.ric.volume.VolumeData;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.JFrame;
import javax.vecmath.Point3d;

/**
 * Viewer that renders surfaces, markers and lines of a volume in an OpenGL canvas.
 */
public class SurfaceViewer implements Capturable, DropTargetListener, GLEventListener, MouseListener, MouseMotionListener,
	MouseWheelListener, OverlayListener, OverlayManagerListener, Recordable, StickyWindow, SurfaceController,
	SurfaceIOListener, SurfaceManager, SurfaceScalarsBuilderListener, SurfaceStatisticListener, SurfaceUpdater, VideoCaptureManager {

	// most recently added shape
	private CompositeSurface addedShape;
	// the original surface that was built or loaded
	private CompositeSurface baseSurface;
	// the initial surface saved for the reset call
	private CompositeSurface resetBaseSurface;
	// canvas the surface is drawn on
	private GLCanvas canvas;
	// slice viewer this surface viewer belongs to
	private SliceViewer viewer;
	// frame
	private SurfaceFrame frame;
	// dialogs
	private SurfaceInfoDialog surfaceInfo;
	private SurfaceObliquePlaneDialog obliquePlaneDialog;
	// small class to record current position
	private SurfacePosition position;
	private Vector<BufferedImage> videoFrames;
	// set once initialization has finished
	private boolean inited;
	// set while an ROI shape update is running, so two jobs don't run at the same time
	private boolean updatingROIShape;

	/**
	 * The amount of zoom for the window.
	 */
	private double scaleFactor;

	private final Background background;
	/**
	 * Float.MIN_VALUE marks "not set", so getThreshold falls back to the screen minimum. It is the
	 * smallest positive float, not the most negative, so a real threshold of exactly that value
	 * would also read as unset.
	 */
	private float cutPlaneThreshold = Float.MIN_VALUE;
	// contains set of ROIShapes to represent the current saved shape.
	private final ROI[] roiShapes;
	// contains options used globally by the viewer
	private final SurfacePreferences preferences;

	private final TreeMap<Integer, Marker> allMarkers;
	private final TreeMap<Integer, MarkerLine> allMarkerLines;

	// shapes added by user such as surfaces or segmentations
	private final Vector<CompositeSurface> surfaces;
	// volume data, source of everything
	private final VolumeData volData;
	// store a copy so not re-calculated every time
	private final double[] activePlaneVertsAxial;
	private final double[] activePlaneVertsAxialTexture;
	private final double[] activePlaneVertsCoronal;
	private final double[] activePlaneVertsCoronalTexture;
	private final double[] activePlaneVertsSagittal;
	private final double[] activePlaneVertsSagittalTexture;

	private static final MangoNumberFormatter FORMATTER = new MangoNumberFormatter(0);

	@Override
	public void dispose(GLAutoDrawable drawable) {
		final GL2 gl = drawable.getGL().getGL2();

		// JOGL calls dispose with the context current, so GL cleanup belongs here.
		clear(gl);
	}

	/**
	 * Runs at most one ROI shape job at a time. The flag is checked and set on the calling thread
	 * and cleared by the worker once its job returns. A request that arrives in the meantime goes
	 * to the retry timer.
	 */
	public void doUpdateROIShape(final boolean all, final int color, final int slice, final int direction) {
		// if an update is already running, retry later
		if(updatingROIShape) {
			startUpdateROIShapeTimer(all, color, slice, direction);
		} else {
			updatingROIShape=true;
			// work thread
			Thread workThread = new Thread(new Runnable() {
				@Override
				public void run() {
					// The all flag wins over slice. A negative slice rebuilds the whole volume of
					// one color.
					if(all) {
						updateAllROIShapeVolumes(direction);
					} else if(slice>=0) {
						doUpdateROIShapeSlice(color, slice, direction);
					} else {
						updateROIShapeVolume(color, direction);
					}
					updatingROIShape=false;
				}
			});
			workThread.start();
		}
	}

	/**
	 * Updates the current set of ROIShapes from the current slice.
	 *
	 * @param slice slice to update
	 */
	public void doUpdateROIShapeSlice(int color, int slice, int direction) {
		// if doesn't have roi shape, make a new one, update it with current
		// volume slice and then return; no need to continue since this was the
		// first run
		if(roiShapes[color]==null) {
			// On first use for a color the whole volume is built instead of patched. The method
			// then returns, since every slice is already current.
			roiShapes[color] = new ROI(viewer.getXDim(), viewer.getYDim(), viewer.getZDim(), direction);
			updateROIShapeVolume(color, direction);
			return;
		}
		// if shape is in a different orientation, start fresh
		else if(roiShapes[color].getDirection() != direction) {
			// A shape built for another direction is reset and fully rebuilt rather than patched
			// slice by slice.
			roiShapes[color].reset(direction);
			updateROIShapeVolume(color, direction);
			return;
		}

		// Gives the slice count that bounds slice+1, and the transform passed to every getShape
		// call below.
		ScreenSlice screenSlice = viewer.getScreenSlice(direction);
		final int numSlices = screenSlice.getNumSlices();

		// check to see if user has selected this segmentation for display
		if(viewer.getROIManager().hasROI(color)) {
			ROIShape[] roi = null;
			byte[] maskData = null;

			// if prior slice exists
			if(slice>0) {
				// update the masks for the prior slice
				ROIShape[] above = viewer.getROIManager().getShape(slice-1, direction, screenSlice.getFinalTransform(), color, true);

				// copy mask data from the prior slice
				maskData = new byte[above[color].getMaskData().length];
				// The prior slice's mask is copied into its own array before the current slice is
				// fetched. This way replaceQuads gets the slice-1 mask and the slice mask as
				// separate arrays.
				System.arraycopy(above[color].getMaskData(), 0, maskData, 0, above[color].getMaskData().length);

				// update mask for current slice
				roi = viewer.getROIManager().getShape(slice, direction, screenSlice.getFinalTransform(), color, true);
				// Rebuilds the quads joining slice-1 to slice.
				roiShapes[color].replaceQuads(maskData, roi[color], this, slice);
			}
			// otherwise, update the current slice only
			else {
				roi = viewer.getROIManager().getShape(slice, direction, screenSlice.getFinalTransform(), color, true);
				// Slice 0 has no prior slice, so null is passed as the neighbouring mask.
				roiShapes[color].replaceQuads(null, roi[color], this, slice);
			}

			// if next slice exists
			if(slice<numSlices-1) {
				// copy current slice data to mask
				if(maskData==null) {
					// The array from the prior slice is reused. This relies on every slice of one
					// direction having the same mask length; a longer mask would make arraycopy
					// throw.
					maskData = new byte[roi[color].getMaskData().length];
				}
				System.arraycopy(roi[color].getMaskData(), 0, maskData, 0, roi[color].getMaskData().length);

				// update the masks for the next slice
				ROIShape[] below = viewer.getROIManager().getShape(slice+1, direction, screenSlice.getFinalTransform(), color, true);

				// update quads between current and next slice
				roiShapes[color].replaceQuads(maskData, below[color], this, slice+1);
			}

			// The quad buffer is rebuilt once, after both the slice-1 and slice+1 joins have been
			// replaced.
			roiShapes[color].createQuadBuffer();
		} else {
			// A color that is no longer selected loses its shape, so the next update for it builds
			// from scratch.
			roiShapes[color] = null;
		}

		updateSurface();
	}

	@Override
	public void dragEnter(DropTargetDragEvent dtde) {
		FileNode[] nodes = null;

		try {
			// Get the object which fits our data flavor
			nodes = (FileNode[])dtde.getTransferable().getTransferData(NodesTransferable.getDataFlavor());

			if(nodes==null) {
				dtde.rejectDrag();
			}
			// require at least one image volume node
			else {
				// One node with header or surface info is enough to accept the drag.
				boolean foundImage = false;
				for(FileNode node : nodes) {
					// if image
					if(node.getHeaderInfo()!=null) {
						foundImage = true;
						break;
					}
					// if surface
					else if(node.getSurfaceInfo()!=null) {
						foundImage = true;
						break;
					}
				}

				if(!foundImage) {
					dtde.rejectDrag();
				}
			}
		} catch (UnsupportedFlavorException ex) {
			// A failed transfer is only logged; the drag is neither accepted nor rejected here.
			AppLogger.error(ex);
		} catch (IOException ex) {
			AppLogger.error(ex);
		}
	}

	@Override
	public void dragExit(DropTargetEvent dte){}

	@Override
	public void dragOver(DropTargetDragEvent dtde){}

	/**
	 * Draws a new line on the surface between the markers.
	 *
	 * @param start first end point of line
	 * @param end second end point of line
	 * @param third third point used to define the line
	 */
	public void drawSurfaceLine(Marker start, Marker end, Marker third) {
		redrawSurfaceLine(start, end, third, -1);
	}

	@Override
	public void drop(DropTargetDropEvent dtde) {
		FileNode[] nodes = null;

		try {
			// Get the object which fits our data flavor
			nodes = (FileNode[])dtde.getTransferable().getTransferData(NodesTransferable.getDataFlavor());

			// accept the drag
			dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);

			SurfaceReader sr = new SurfaceReader();
			// Only the first dropped node is read.
			sr.readFile(nodes[0].getFile(), viewer, this, false);
		} catch (UnsupportedFlavorException ex) {
			AppLogger.error(ex);
		} catch (IOException ex) {
			AppLogger.error(ex);
		} finally {
			// Completion is always reported as successful, even when reading failed. An empty node
			// array throws past both catch blocks, but this still runs.
			dtde.dropComplete(true);
		}
	}

	@Override
	public void dropActionChanged(DropTargetDragEvent dtde){}

	@Override
	public synchronized Vector<BufferedImage> endVideoCapture() {
		stopVideoCaptureTimer();
		// Returns the frame vector itself, not a copy.
		return videoFrames;
	}

	/**
	 * Determines the plane that both coordinates lie on.
	 *
	 * @param start coordinate to compare
	 * @param end coordinate to compare
	 * @return plane is on, or -1 if none.
	 */
	public int findLinePlane(Coordinate start, Coordinate end) {
		// Checked in x, y, z order, so points that share more than one index get the first match.
		// For example, (5,3,7) and (5,9,7) share both x and z and yield 2. The values follow the
		// numbering of getTexturePlanePoints: 0 axial, 1 coronal, 2 sagittal.
		if(start.xInt==end.xInt) {
			return 2;
		} else if(start.yInt==end.yInt) {
			return 1;
		} else if(start.zInt==end.zInt) {
			return 0;
		}
		return -1;
	}

	/**
	 * Finds the marker at that point.
	 *
	 * @param point point to compare
	 * @return marker associated with this point
	 */
	public Marker findMarker(Point3d point) {
		Iterator<Marker> markerIt = allMarkers.values().iterator();
		while(markerIt.hasNext()) {
			Marker marker = markerIt.next();
			// Each component must match within 1E-6, and the first match in key order wins.
			if(point.epsilonEquals(marker.getPoint(), 1E-6)) {
				return marker;
			}
		}
		return null;
	}

	public void finishedBuild(CompositeSurface surface) {
		clearFactory();

		// The current and default distance start out equal.
		surface.getMaterial().setDistance(SurfaceScalarsBuilder.getDistanceDefault(this));
		surface.getMaterial().setDistanceDefault(SurfaceScalarsBuilder.getDistanceDefault(this));

		// After initialization, a new build only becomes the reset target and the frame is shown
		// again; the base surface is kept. The first build instead becomes both the base and the
		// added shape, and creates the frame.
		if(inited) {
			frame.setVisible(true);
			resetBaseSurface = surface;
			
			if(resetBaseSurface.getParams()!=null) {
				// Without params, the previous threshold, or the unset marker, is kept.
				cutPlaneThreshold = resetBaseSurface.getParams().getThreshold();
			}
		} else {
			addedShape = surface;
			baseSurface = surface;

			if(baseSurface.getParams()!=null) {
				cutPlaneThreshold = baseSurface.getParams().getThreshold();
			}

			makeFrame();
			startSyncOverlays();
		}

		// update surface colors from the volume if it has them
		if(surface.hasColors()) {
			surface.updateColors(viewer);
		}

		updateModelClipTransforms();
		viewer.updateSurface();
		viewer.updateSurfaceTextures(true);
		updateAllROIShapeVolumes(viewer.getMainSliceDirection());
	}

	/**
	 * @return all the shapes except the base surface
	 */
	public List<Surface> getAddedShapes() {
		List<Surface> list = new ArrayList<Surface>();
		list.addAll(surfaces);
		// don't return the base surface
		list.remove(baseSurface);
		return list;
	}

	// get the points of the axial active plane
	public double[] getAxialPoints() {
		// Returns the cached array itself, without refreshing it. The texture getters refresh
		// before returning.
		return activePlaneVertsAxial;
	}
	
	public double[] getAxialTexturePlane() {
		// Refreshes the cached texture vertices, then hands back the shared array.
		viewer.updateActivePlanes(false);
		return activePlaneVertsAxialTexture;
	}

	/**
	 * @return the background
	 */
	public Color getBackgroundColor() {
		return new Color(background.getRed(), background.getGreen(), background.getBlue());
	}

	/**
	 * @return the opposite of the background color
	 */
	public Color getBackgroundColorOpposite() {
		return new Color(background.getOpposite(background.getRed()),background.getOpposite(background.getGreen()),
		background.getOpposite(background.getBlue()));
	}

	/**
	 * @return the base surface being used
	 */
	@Override
	public CompositeSurface getBaseSurface() {
		return baseSurface;
	}

	public GLCanvas getCanvas() {
		return canvas;
	}

	@Override
	public File getCaptureDir() {
		return null;
	}

	@Override
	public String getCaptureName() {
		return null;
	}

	@Override
	public String getCaptureType() {
		return "surface";
	}

	/**
	 * Converts the passed in color into an integer color index.
	 *
	 * @param col color to convert
	 * @return index associated with this color
	 */
	public int getColorIndex(Color col) {
		// Searches the first 64 ROI colors only; any other color gives -1.
		for(int ctr=0; ctr<64; ctr++) {
			if(ROIColor.getColor(ctr).equals(col)) {
				return ctr;
			}
		}

		return -1;
	}

	// get the points of the coronal active plane
	public double[] getCoronalPoints() {
		return activePlaneVertsCoronal;
	}
	
	public double[] getCoronalTexturePlane() {
		viewer.updateActivePlanes(false);
		return activePlaneVertsCoronalTexture;
	}

	/**
	 * @return the default background color
	 */
	public Color getDefaultBackgroundColor() {
		// 0.35 of full intensity, about 89 of 255 per channel.
		return new Color(0.35F, 0.35F, 0.35F);
	}

	@Override
	public SurfaceFrame getFrame() {
		return frame;
	}

	public float[] getLightingValues() {
		Lighting lighting = baseSurface.getLighting();

		// Layout: ambient, diffuse, specular, then the x, y and z of the light direction. A base
		// surface must exist.
		float[] values = new float[6];
		values[0] = lighting.getAmbient();
		values[1] = lighting.getDiffuse();
		values[2] = lighting.getSpecular();

		values[3] = lighting.getDirection()[0];
		values[4] = lighting.getDirection()[1];
		values[5] = lighting.getDirection()[2];

		return values;
	}

	/**
	 * @return all the lines drawn on the surface
	 */
	@Override
	public List<Shape> getLines() {
		List<Shape> list = new ArrayList<Shape>();
		list.addAll(getMarkerLines());
		return list;
	}

	/**
	 * Gets the point marker associated with the passed in key.
	 *
	 * @param key key used to store the marker
	 * @return marker associated with this key
	 */
	public Marker getMarker(int key) {
		return allMarkers.get(key);
	}

	/**
	 * Gets the line marker associated with the passed in key.
	 *
	 * @param key key used to store the marker
	 * @return marker associated with this key
	 */
	public MarkerLine getMarkerLine(int key) {
		return allMarkerLines.get(key);
	}

	/**
	 * @return list of all the marker lines drawn in this viewer
	 */
	public Collection<MarkerLine> getMarkerLines() {
		// A live view of the map, so later additions and removals show through.
		return allMarkerLines.values();
	}

	/**
	 * @return list of all the marker points drawn in this viewer
	 */
	public Collection<Marker> getMarkers() {
		return allMarkers.values();
	}

	public float[] getMaterialValues(Surface surface) {
		float[] values = new float[6];

		Iterator<CompositeSurface> it = surfaces.iterator();
		while(it.hasNext()) {
			CompositeSurface cs = it.next();
			// Matched by identity, so a surface not in the list gives all zeros. Layout: red,
			// green, blue, shininess, emissivity, transparency.
			if(cs==surface) {
				Material material = cs.getMaterial();
				values[0] = material.getColorComponents()[0];
				values[1] = material.getColorComponents()[1];
				values[2] = material.getColorComponents()[2];
				values[3] = material.getShininess();
				values[4] = material.getEmissivity();
				values[5] = material.getTransparency();
				break;
			}
		}

		return values;
	}

	/**
	 * @return direction cut plane is in
	 */
	public int getObliqueCutPlaneDirection() {
		return position.getObliqueDirection();
	}

	/**
	 * @return image transform of the cut plane. Null if hasn't been set yet.
	 */
	public ImageTransform getObliqueCutPlaneTransform() {
		// Null until the oblique plane dialog exists.
		if(obliquePlaneDialog!=null) return obliquePlaneDialog.getImageTransform();
		return null;
	}

	/**
	 * @return all the points drawn on the surface
	 */
	@Override
	public List<Shape> getPoints() {
		List<Shape> list = new ArrayList<Shape>();
		list.addAll(getMarkers());
		return list;
	}

	/**
	 * @return points and lines drawn on the surface
	 */
	public List<Shape> getAllPointsAndLines() {
		List<Shape> list = new ArrayList<Shape>();
		list.addAll(getMarkers());
		list.addAll(getMarkerLines());
		return list;
	}

	/**
	 * Converts point to a coordinate and then prints its xyz value.
	 *
	 * @param point point to translate
	 * @return string of xyz value. "(0, 0, 0)"
	 */
	public String getPointString(Point3d point) {
		Coordinate coor = position.convertPointToCoordinate(point);

		// if using world coordinates
		if(viewer.getToolBox().isWorldMode()) {
			volData.convertIndexToWorldCoordinate(coor);

			// World mode reports the converted double coordinates. Otherwise integer indices are
			// shifted by the viewer's origin.
			return "(" + FORMATTER.format(coor.xDbl) + ", " + FORMATTER.format(coor.yDbl) + ", " + FORMATTER.format(coor.zDbl) + ")";
		}

		// otherwise
		return "(" + FORMATTER.format(viewer.convertCoordinateOriginX(coor.xInt)) + ", "
			+ FORMATTER.format(viewer.convertCoordinateOriginY(coor.yInt))
			+ ", " + FORMATTER.format(viewer.convertCoordinateOriginZ(coor.zInt)) + ")";
	}

	public SurfacePosition getPosition() {
		return position;
	}

	/**
	 * @return the preferences
	 */
	public SurfacePreferences getPreferences() {
		return preferences;
	}
	
	// get the points of the sagittal active plane
	public double[] getSagittalPoints() {
		return activePlaneVertsSagittal;
	}
	
	public double[] getSagittalTexturePlane() {
		viewer.updateActivePlanes(false);
		return activePlaneVertsSagittalTexture;
	}

	/**
	 * Zoom for the object.
	 *
	 * @return scalefactor.
	 */
	public double getScaleFactor() {
		return scaleFactor;
	}

	/**
	 * Returns a shape that has the matching hashcode.
	 *
	 * @param thatHash hashcode used to match
	 * @return shape with that hashcode
	 */
	public CompositeSurface getShape(String thatHash) {
		Iterator<CompositeSurface> it = surfaces.iterator();
		while(it.hasNext()) {
			CompositeSurface shape = it.next();
			// Matches on the decimal text of hashCode and returns the first hit. Two shapes with
			// equal hash codes can't be told apart.
			String thisHash = String.valueOf(shape.hashCode());
			if(thisHash.equals(thatHash)) return shape;
		}
		return null;
	}

	/**
	 * @return shape data for all the markers and marker lines, or null if there are none
	 */
	public Shape[] getShapeData() {
		Vector<ShapeData> shapeDataVec = new Vector<ShapeData>();

		// save points
		Iterator<Marker> itMarkers = allMarkers.values().iterator();
		while(itMarkers.hasNext()) {
			Marker marker = itMarkers.next();
			ShapeData sd = new ShapeData(new Point3d[]{marker.getPoint()}, marker.getColor());

			// The base surface is stored under the fixed name BASESURFACE; other surfaces are
			// stored under their own names.
			if(marker.isFromSurface()) {
				PickableSurface ps = marker.getSurfaceShape();
				if(ps!=null) {
					sd.setOnSurface(true);
					if(ps.isBaseSurface()) {
						sd.setSurfaceName("BASESURFACE");
					} else {
						sd.setSurfaceName(ps.getName());
					}
				}
			}

			shapeDataVec.add(sd);
		}

		// save lines
		Iterator<MarkerLine> itMarkerLines = allMarkerLines.values().iterator();
		while(itMarkerLines.hasNext()) {
			MarkerLine marker = itMarkerLines.next();
			ShapeData sd = new ShapeData(marker.getPoints(), marker.getColor());
			sd.setOnSurface(marker.isSurfaceLine());
			shapeDataVec.add(sd);
		}

		ShapeData[] shapeData = null;
		// With no markers or lines the result is null, not an empty array. Markers come first,
		// then lines, each in key order.
		if(shapeDataVec.size()>0) {
			shapeData = shapeDataVec.toArray(new ShapeData[shapeDataVec.size()]);
		}

		return shapeData;
	}

	/**
	 * @return all the shapes added to the viewer.
	 */
	public Vector<CompositeSurface> getShapes() {
		// Returns the live vector; getSurfaces returns an array snapshot instead.
		return surfaces;
	}

	/**
	 * @return the surface info dialog
	 */
	public SurfaceInfoDialog getSurfaceInfo() {
		return surfaceInfo;
	}

	@Override
	public Surface[] getSurfaces() {
		return surfaces.toArray(new Surface[surfaces.size()]);
	}

	/**
	 * @return the window this viewer is located on
	 */
	public JFrame getSurfaceViewerFrame() {
		return frame;
	}

	/**
	 * Returns the texture plane in the requested direction.
	 *
	 * @param direction direction of the texture plane
	 * @return array of texture plane points
	 */
	public double[] getTexturePlanePoints(int direction) {
		// get right texture plane and store it in plane
		double[] points = null;
		// Any direction other than 0 or 1 falls through to sagittal.
		if(direction==0) {
			points = getAxialTexturePlane();
		} else if(direction==1) {
			points = getCoronalTexturePlane();
		} else {
			points = getSagittalTexturePlane();
		}
		return points;
	}

	/**
	 * @return the cut plane threshold, or the screen minimum if it hasn't been set
	 */
	@Override
	public float getThreshold() {
		// Compared against the unset marker described at the field.
		if(MathUtilities.essentiallyEqual(cutPlaneThreshold, Float.MIN_VALUE)) {
			return (float)viewer.getScreenVolume().getDynamicScreenMin();
		}
		return cutPlaneThreshold;
	}

	@Override
	public Dimension getVideoFrameDimensions() {
		return getCanvas().getSize();
	}

	public SliceViewer getViewer() {
		return viewer;
	}

	@Override
	public BasicController getViewerController() {
		return viewer;
	}

	/**
	 * @return rotation/translation matrix for camera position
	 */
	@Override
	public double[] getViewTransform() {
		return position.getViewTransform();
	}

	/**
	 * Matrix used to rotate and translate the canvas.
	 *
	 * @param mat view matrix to apply
	 */
	public void goToPosition(double[] mat) {
		position.apply(canvas.getGL().getGL2(), mat);
		updateSurface();
	}

	/**
	 * Sets the viewer to the position that the viewer has memory of.
	 */
	public void goToSavedPosition() {
		position.goToSaved();
		updateSurface();
	}

	/**
	 * Determines if the two points are currently used to draw an intensity line.
	 *
	 * @param start first point
	 * @param end second point
	 * @return if the end points have a line drawn
	 */
	public boolean hasLine(Point3d start, Point3d end) {
		// loop through lines and determine if one contains these two endpoints
		Iterator<MarkerLine> markerIt = allMarkerLines.values().iterator();
		while(markerIt.hasNext()) {
			MarkerLine line = markerIt.next();
			if(line.containsLine(start, end)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Determines if there is an line already on the surface between the two end points.
	 *
	 * @param start first end point of line
	 * @param end second end point of line
	 * @return if there is a line
	 */
	public boolean hasSurfaceLine(Point3d start, Point3d end) {
		// loop through lines and determine if one contains these two endpoints
		Iterator<MarkerLine> markerIt = allMarkerLines.values().iterator();
		while(markerIt.hasNext()) {
			MarkerLine line = markerIt.next();
			// Only surface lines count. Endpoints match in either order, with exact point
			// equality, unlike hasLine, which defers to containsLine.
			if(!line.isSurfaceLine()) continue;

			if((line.getStartPoint().equals(start) && line.getEndPoint().equals(end)) ||
			(line.getStartPoint().equals(end) && line.getEndPoint().equals(start))) {
				return true;
			}
		}

		return false;
	}

	/**
	 * @return if a visible shape has been added
	 */
	public boolean hasVisibleShapes() {
		Iterator<CompositeSurface> it = surfaces.iterator();
		while(it.hasNext()) {
			CompositeSurface shape = it.next();
			// The base surface on its own doesn't count as a visible shape.
			if(!shape.isBaseSurface() && shape.isVisible()) return true;
		}

		// check markers
		Iterator<Marker> itMarkers = allMarkers.values().iterator();
		while(itMarkers.hasNext()) {
			Marker marker = itMarkers.next();
			if(marker.isVisible()) return true;
		}

		// check marker lines
		Iterator<MarkerLine> itMarkerLines = allMarkerLines.values().iterator();
		while(itMarkerLines.hasNext()) {
			MarkerLine marker = itMarkerLines.next();
			if(marker.isVisible()) return true;
		}

		return false;
	}
}
