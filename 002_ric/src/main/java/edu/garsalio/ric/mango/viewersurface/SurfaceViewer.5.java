package edu.garsalio.ric.mango.viewersurface;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.awt.GLCanvas;
import com.jogamp.opengl.util.FPSAnimator;
import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.core.Capturable;
import edu.garsalio.ric.mango.core.StickyWindow;
import edu.garsalio.ric.mango.dialogs.cine.VideoCaptureListener;
import edu.garsalio.ric.mango.dialogs.cine.VideoCaptureManager;
import edu.garsalio.ric.mango.dialogs.script.Recordable;
import edu.garsalio.ric.mango.dialogs.script.ScriptUtils;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.mango.viewerslice.screen.OverlayListener;
import edu.garsalio.ric.mango.viewerslice.screen.OverlayManagerListener;
import edu.garsalio.ric.mango.viewersurface.core.CompositeSurface;
import edu.garsalio.ric.mango.viewersurface.dialogs.SurfaceInfoDialog;
import edu.garsalio.ric.mango.viewersurface.dialogs.SurfaceObliquePlaneDialog;
import edu.garsalio.ric.mango.viewersurface.operations.building.SurfaceScalarsBuilderListener;
import edu.garsalio.ric.mango.viewersurface.operations.io.SurfaceIOListener;
import edu.garsalio.ric.mango.viewersurface.operations.measurement.SurfaceStatisticListener;
import edu.garsalio.ric.mango.viewersurface.screen.Background;
import edu.garsalio.ric.mango.viewersurface.screen.Lighting;
import edu.garsalio.ric.mango.viewersurface.screen.Material;
import edu.garsalio.ric.mango.viewersurface.screen.SurfaceUpdater;
import edu.garsalio.ric.utilities.SwingWidgetUtilities;
import edu.garsalio.ric.visualization.surface.SurfaceController;
import edu.garsalio.ric.visualization.surface.primitives.Shape;
import edu.garsalio.ric.visualization.surface.primitives.Surface;

import java.awt.Color;
import java.awt.dnd.DropTargetListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.FloatBuffer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import javax.vecmath.Point3d;

public class SurfaceViewer implements Capturable, DropTargetListener, GLEventListener, MouseListener,
		MouseMotionListener, MouseWheelListener, OverlayListener, OverlayManagerListener, Recordable, StickyWindow,
		SurfaceController, SurfaceIOListener, SurfaceManager, SurfaceScalarsBuilderListener, SurfaceStatisticListener,
		SurfaceUpdater, VideoCaptureManager{
	
	private final Background background;
	
	/**
	 * Float.MIN_VALUE is the smallest positive float, so the starting threshold is just above
	 * zero, not negative.
	 */
	private float cutPlaneThreshold = Float.MIN_VALUE;
	
	private int lastFps;
	private int mainDirection;
	private int videoCaptureFps;
	private int xSlice;
	private int ySlice;
	private int zSlice;
	
	private boolean clearAllShapes;
	private boolean rebindPoints;
	
	private double xHalf;
	private double yHalf;
	private double zHalf;
	private double xSize;
	private double ySize;
	private double zSize;
	
	private CompositeSurface baseSurface;
	private FPSAnimator animator;
	private GLCanvas canvas;
	private SliceViewer viewer;
	private SurfaceInfoDialog surfaceInfo;
	private SurfaceObliquePlaneDialog obliquePlaneDialog;
	private SurfacePosition position;
	private final SurfacePreferences preferences;
	private Timer upateROIShapeTimer;
	private Vector<BufferedImage> videoFrames;
	private final Vector<CompositeSurface> surfaces;
	private Vector<CompositeSurface> surfacesToLoad;
	private Vector<Shape> loadingShapeData;
	private VideoCaptureListener videoCaptureListener;

	private final double[] activePlaneVertsAxial;
	private final double[] activePlaneVertsAxialTexture;
	private final double[] activePlaneVertsCoronal;
	private final double[] activePlaneVertsCoronalTexture;
	private final double[] activePlaneVertsSagittal;
	private final double[] activePlaneVertsSagittalTexture;
	private final double[] crosshairLineVertsX;
	private final double[] crosshairLineVertsY;
	private final double[] crosshairLineVertsZ;
	
	public void setBackgroundColor(Color color){
		// The colour is recorded as a packed ARGB int.
		recordAction("setBackground", new String[]{String.valueOf(color.getRGB())});
		
		// Alpha is dropped; only the three colour components are used.
		float[] comps = color.getColorComponents(null);
		
		background.setRed(comps[0]);
		background.setGreen(comps[1]);
		background.setBlue(comps[2]);
	}
	
	/**
	 * A colour with R, G and B all equal counts as grey. The minimum colour wins unless it is
	 * grey, then the maximum unless that is also grey, then white. For example, a min of
	 * (128,128,128) and a max of (255,0,0) gives red.
	 */
	public void setColor(Color colorMin, Color colorMax){
		// check if R,G,B are all the same
		if(colorMin.getRed() == colorMin.getGreen() &&
				colorMin.getGreen() == colorMin.getBlue()){
			if(colorMax.getRed() == colorMax.getGreen() &&
					colorMax.getGreen() == colorMax.getBlue()){
				baseSurface.getMaterial().setColor(Color.WHITE);
			}else{
				baseSurface.getMaterial().setColor(colorMax);
			}
		}else{
			baseSurface.getMaterial().setColor(colorMin);
		}
	}
	
	public void setLightingValues(float ambient, float diffuse, float specular, float[] direction){
		Lighting lighting = baseSurface.getLighting();
		
		lighting.setLightingParameters(ambient, diffuse, specular);
		lighting.setLightingDirection(direction);
		updateSurface();
	}
	
	public void setMaterialValues(Surface surface, float[] color, float shininess, float emissivity, float transparency){
		// The match is by reference, not equals(). Only the first match is changed, and an unknown
		// surface changes nothing.
		for(CompositeSurface cs : surfaces){
			if(cs == surface){
				Material material = cs.getMaterial();
				
				material.setColorComponents(color);
				material.setShininess(shininess);
				material.setEmissivity(emissivity);
				material.setTransparency(transparency);
				
				break;
			}
		}
	}
	
	public void setRemoveAllShapes(){
		clearAllShapes = true;
	}
	
	public void setSurfaceFromFile(Surface surfaces[], Vector<Shape> shapes){
		if(surfaces != null){
			setRemoveAllShapes();
			
			CompositeSurface cs;
			
			// The first surface becomes the base surface and sets the cut-plane threshold. An
			// empty array throws here, and the remaining surfaces are only queued in
			// surfacesToLoad.
			if((cs = makeCompositeSurface(surfaces[0])) != null){
				cs.setBaseSurface(true);
				
				cs.getMaterial().setShowOverlayColors(true);
				
				cutPlaneThreshold = cs.getThreshold();
				
				loadingShapeData = shapes;
				
				finishedBuild(cs);
				
				if(surfaces.length > 1){
					surfacesToLoad = new Vector<>();
					
					for(int ctr = 1; ctr < surfaces.length; ++ctr){
						cs = makeCompositeSurface(surfaces[ctr]);
						
						// Overlay colours are limited to each extra surface's own colours, and
						// only when that surface has colours.
						if(cs.hasColors()){
							cs.getMaterial().setShowOverlayColors(true);
							cs.getMaterial().setShowOnlyThisOverlayColors(true);
						}
						
						surfacesToLoad.add(cs);
					}
				}
			}
		}
	}
	
	public void setSurfaceInfo(SurfaceInfoDialog surfaceInfo){
		this.surfaceInfo = surfaceInfo;
	}
	
	public void setTexturePlane(Point3d p1, Point3d p2, Point3d p3, Point3d p4, int direction){
		// Direction 0 is axial, 1 is coronal and 2 is sagittal. Any other value is ignored.
		if(direction == 0){
			setAxialTexturePlane(p1, p2, p3, p4);
		}else if(direction == 1){
			setCoronalTexturePlane(p1, p2, p3, p4);
		}else if(direction == 2){
			setSagittalTexturePlane(p1, p2, p3, p4);
		}
	}
	
	public void setThreshold(float val){
		cutPlaneThreshold = val;
	}
	
	public void setViewTransform(double[] xform){
		position.setViewTransform(xform);
	}
	
	public void showErrorDialog(String message, String title){
		viewer.getMango().showErrorDialog(message, title);
	}
	
	/**
	 * Shows or hides the Oblique Cut Plane Dialog.
	 * 
	 * @param show
	 *            true for show, false for hide
	 */
	public void showObliquePlaneDialog(boolean show){
		recordAction("setMenuOption", new String[]{ScriptUtils.convertString("Oblique Cut Plane"),
				ScriptUtils.convertBoolean(show)});
		
		if(show){
			if(obliquePlaneDialog == null){
				obliquePlaneDialog = new SurfaceObliquePlaneDialog(this);
			}
			
			obliquePlaneDialog.setVisible(true);
			
			// With no cut plane in use, opening the dialog defaults to an axial cut plane.
			if(preferences.isUsingCutPlane()){
				if(preferences.isUsingAxialCutPlane()){
					position.setObliqueDirection(0);
					obliquePlaneDialog.updateToAxial();
				}else if(preferences.isUsingCoronalCutPlane()){
					position.setObliqueDirection(1);
					obliquePlaneDialog.updateToCoronal();
				}else if(preferences.isUsingSagittalCutPlane()){
					position.setObliqueDirection(2);
					obliquePlaneDialog.updateToSagittal();
				}
			}else{
				preferences.setAxialCutPlane(1);
				
				position.setObliqueDirection(0);
				
				obliquePlaneDialog.updateToAxial();
			}
			
			obliquePlaneDialog.updateTransform();
		}else{
			if(obliquePlaneDialog != null)
				obliquePlaneDialog.setVisible(false);
			
			// Direction -1 turns the oblique plane off. Directions 0, 1 and 2 are axial, coronal
			// and sagittal.
			position.setObliqueDirection(-1);
		}
		
		// Preferences are updated before the viewer refreshes its planes, textures and surface, so
		// the refresh reads the new state.
		preferences.setUsingObliqueCutPlane(show);
		updateObliqueCutPlaneDialog();
		viewer.updateActivePlanes(true);
		viewer.updateSurfaceTextures(true);
		viewer.updateSurface();
	}
	
	public void startAnimation(){
		// The guard keeps a second animator from driving the same canvas. The animator targets 60
		// fps and refreshes its frame-rate count every 5 frames with no printed output.
		if(!isAnimating()){
			recordAction("setMenuOption", new String[]{ScriptUtils.convertString("Animate"),
					ScriptUtils.convertBoolean(true)});
			lastFps = 0;
			
			animator = new FPSAnimator(canvas, 60);
			animator.setUpdateFPSFrames(5, null);
			animator.start();
		}
	}
	
	/**
	 * Each call cancels any pending update, so only the last call made within 5000 ms runs. The
	 * update itself is posted to the Swing event thread.
	 */
	public void startUpdateROIShapeTimer(final boolean all, final int color, final int slice, final int direction){
		if(upateROIShapeTimer != null){
			upateROIShapeTimer.cancel();
			upateROIShapeTimer = null;
		}
		
		upateROIShapeTimer = new Timer();
		
		TimerTask task = new TimerTask(){
			@Override
			public void run(){
				SwingWidgetUtilities.invokeLaterSafely(new Runnable(){
					@Override
					public void run(){
						doUpdateROIShape(all, color, slice, direction);
					}
				});
			}
		};
		
		upateROIShapeTimer.schedule(task, 5000);
	}
	
	@Override
	public synchronized void startVideoCapture(int fps, VideoCaptureListener videoCaptureListener){
		this.videoCaptureListener = videoCaptureListener;
		videoCaptureFps = fps;
		
		// reset
		videoFrames = new Vector<>();
		
		// start timing task
		captureVideo();
		startVideoCaptureTimer();
	}
	
	public void stopAnimation(){
		if(animator != null){
			recordAction("setMenuOption", new String[]{ScriptUtils.convertString("Animate"),
					ScriptUtils.convertBoolean(false)});
			// Does nothing when no animator exists. The canvas is detached before the animator
			// stops.
			animator.remove(canvas);
			animator.stop();
			animator = null;
		}
	}
	
	@Override
	public void surfaceFileRead(boolean success, final Surface[] surfaces, final Vector<Shape> shapes, final String message){
		// The result is handled on the Swing event thread. On failure only an error dialog is
		// shown.
		SwingWidgetUtilities.invokeLaterSafely(new Runnable(){
			@Override
			public void run(){
				if(success){
					addSurfaceFromFile(surfaces, shapes);
					updateSurface();
				}else{
					showErrorDialog(message, "Surface Import Error");
				}
			}
		});
	}
	
	@Override
	public void surfaceFileWritten(final boolean success, final File file, final String message){
		// The image browser is refreshed whether or not the write succeeded.
		SwingWidgetUtilities.invokeLaterSafely(new Runnable(){
			@Override
			public void run(){
				if(!success){
					showErrorDialog(message, "Surface Export Error");
				}
				
				Mango.getInstance().updateImageBrowser(file);
			}
		});
	}
	
	public void syncOverlays(CompositeSurface surface){
		doSyncOverlays(surface);
	}
	
	public void transformPoints(float[][] xform){
		int numParts = baseSurface.getNumParts();
		float xTrans;
		float yTrans;
		float zTrans;
		int numPointValues;
		
		for(int ctr = 0; ctr < numParts; ++ctr){
			FloatBuffer points = baseSurface.getPointsBuffer(ctr);
			
			numPointValues = points.capacity();
			
			// The buffer is read as packed x, y, z triples up to its capacity, so the capacity
			// must be a multiple of 3. The points are overwritten in place.
			for(int ctrP = 0; ctrP < numPointValues; ctrP += 3){
				float xLoc = points.get(ctrP);
				float yLoc = points.get(ctrP + 1);
				float zLoc = points.get(ctrP + 2);
				
				// Only the first three rows of xform are applied, as a 3x3 linear part plus a
				// translation column. There is no perspective divide.
				xTrans = xLoc * xform[0][0] + yLoc * xform[0][1] + zLoc * xform[0][2] + xform[0][3];
				yTrans = xLoc * xform[1][0] + yLoc * xform[1][1] + zLoc * xform[1][2] + xform[1][3];
				zTrans = xLoc * xform[2][0] + yLoc * xform[2][1] + zLoc * xform[2][2] + xform[2][3];
				
				points.put(ctrP, xTrans);
				points.put(ctrP + 1, yTrans);
				points.put(ctrP + 2, zTrans);
			}
		}
		
		// Marks the edited point buffers so they are bound again before the next draw.
		rebindPoints = true;
	}
	
	public void updateActivePlanes(int sliceX, int sliceY, int sliceZ, int mainSliceDir, boolean updateSurface){
		xSlice = sliceX;
		ySlice = sliceY;
		zSlice = sliceZ;
		
		// Crosshair lines add these offsets and active planes subtract them, so each line sits
		// twice the offset away from its plane. For example, zSize 2.0 gives axialZoffset max(0.1,
		// 0.2) = 0.2, so the axial plane and the crosshairs crossing it are 0.4 apart.
		double axialZoffset = Math.max(0.1, 0.1 * zSize);
		double coronalZoffset = Math.min(0.1, 0.1 * ySize);
		double sagittalZoffset = Math.max(0.1, 0.1 * xSize);
		
		// Bits of the last picked octant choose which side each offset points to. Bit 4 flips the
		// axial offset, a cleared bit 2 flips the coronal one, and bit 1 flips the sagittal one.
		if((position.getLastPickedOctant() & 4) != 0)
			axialZoffset *= -1;
		
		if((position.getLastPickedOctant() & 2) == 0)
			coronalZoffset *= -1;
		
		if((position.getLastPickedOctant() & 1) != 0)
			sagittalZoffset *= -1;
		
		// A slice index maps to a centred world coordinate as slice * size - half. For example,
		// slice 10 with size 2.0 and half 128 gives -108.
		position.setCurrentCoordinate(xSlice * xSize - xHalf, ySlice * ySize - yHalf, zSlice * zSize - zHalf);
		
		mainDirection = mainSliceDir;
		
		// Z
		crosshairLineVertsZ[0] = xSlice * xSize - xHalf + sagittalZoffset;
		crosshairLineVertsZ[1] = ySlice * ySize - yHalf + coronalZoffset;
		crosshairLineVertsZ[2] = -zHalf;
		crosshairLineVertsZ[3] = xSlice * xSize - xHalf + sagittalZoffset;
		crosshairLineVertsZ[4] = ySlice * ySize - yHalf + coronalZoffset;
		crosshairLineVertsZ[5] = zHalf;
		
		// Y
		crosshairLineVertsY[0] = xSlice * xSize - xHalf + sagittalZoffset;
		crosshairLineVertsY[1] = -yHalf;
		crosshairLineVertsY[2] = zSlice * zSize - zHalf + axialZoffset;
		crosshairLineVertsY[3] = xSlice * xSize - xHalf + sagittalZoffset;
		crosshairLineVertsY[4] = yHalf;
		crosshairLineVertsY[5] = zSlice * zSize - zHalf + axialZoffset;
		
		// X
		crosshairLineVertsX[0] = -xHalf;
		crosshairLineVertsX[1] = ySlice * ySize - yHalf + coronalZoffset;
		crosshairLineVertsX[2] = zSlice * zSize - zHalf + axialZoffset;
		crosshairLineVertsX[3] = xHalf;
		crosshairLineVertsX[4] = ySlice * ySize - yHalf + coronalZoffset;
		crosshairLineVertsX[5] = zSlice * zSize - zHalf + axialZoffset;
		
		// Axial
		activePlaneVertsAxial[0] = -xHalf - xSize / 2.0;
		activePlaneVertsAxial[1] = -yHalf + ySize / 2.0;
		activePlaneVertsAxial[2] = zSlice * zSize - zHalf - axialZoffset;
		activePlaneVertsAxial[3] = -xHalf - xSize / 2.0;
		activePlaneVertsAxial[4] = yHalf + ySize / 2.0;
		activePlaneVertsAxial[5] = zSlice * zSize - zHalf - axialZoffset;
		activePlaneVertsAxial[6] = xHalf - xSize / 2.0;
		activePlaneVertsAxial[7] = yHalf + ySize / 2.0;
		activePlaneVertsAxial[8] = zSlice * zSize - zHalf - axialZoffset;
		activePlaneVertsAxial[9] = xHalf - xSize / 2.0;
		activePlaneVertsAxial[10] = -yHalf + ySize / 2.0;
		activePlaneVertsAxial[11] = zSlice * zSize - zHalf - axialZoffset;
		
		// Coronal
		activePlaneVertsCoronal[0] = -xHalf - xSize / 2.0;
		activePlaneVertsCoronal[1] = ySlice * ySize - yHalf - coronalZoffset;
		activePlaneVertsCoronal[2] = -zHalf + zSize / 2.0;
		activePlaneVertsCoronal[3] = -xHalf - xSize / 2.0;
		activePlaneVertsCoronal[4] = ySlice * ySize - yHalf - coronalZoffset;
		activePlaneVertsCoronal[5] = zHalf + zSize / 2.0;
		activePlaneVertsCoronal[6] = xHalf - xSize / 2.0;
		activePlaneVertsCoronal[7] = ySlice * ySize - yHalf - coronalZoffset;
		activePlaneVertsCoronal[8] = zHalf + zSize / 2.0;
		activePlaneVertsCoronal[9] = xHalf - xSize / 2.0;
		activePlaneVertsCoronal[10] = ySlice * ySize - yHalf - coronalZoffset;
		activePlaneVertsCoronal[11] = -zHalf + zSize / 2.0;
		
		// Sagittal
		activePlaneVertsSagittal[0] = xSlice * xSize - xHalf - sagittalZoffset;
		activePlaneVertsSagittal[1] = -yHalf - ySize / 2.0;
		activePlaneVertsSagittal[2] = -zHalf + zSize / 2.0;
		activePlaneVertsSagittal[3] = xSlice * xSize - xHalf - sagittalZoffset;
		activePlaneVertsSagittal[4] = -yHalf - ySize / 2.0;
		activePlaneVertsSagittal[5] = zHalf + zSize / 2.0;
		activePlaneVertsSagittal[6] = xSlice * xSize - xHalf - sagittalZoffset;
		activePlaneVertsSagittal[7] = yHalf - ySize / 2.0;
		activePlaneVertsSagittal[8] = zHalf + zSize / 2.0;
		activePlaneVertsSagittal[9] = xSlice * xSize - xHalf - sagittalZoffset;
		activePlaneVertsSagittal[10] = yHalf - ySize / 2.0;
		activePlaneVertsSagittal[11] = -zHalf + zSize / 2.0;
		
		// Axial Texture
		activePlaneVertsAxialTexture[0] = -xHalf - xSize;
		activePlaneVertsAxialTexture[1] = -yHalf - ySize;
		activePlaneVertsAxialTexture[2] = zSlice * zSize - zHalf;
		activePlaneVertsAxialTexture[3] = xHalf - xSize;
		activePlaneVertsAxialTexture[4] = -yHalf - ySize;
		activePlaneVertsAxialTexture[5] = zSlice * zSize - zHalf;
		activePlaneVertsAxialTexture[6] = xHalf - xSize;
		activePlaneVertsAxialTexture[7] = yHalf - ySize;
		activePlaneVertsAxialTexture[8] = zSlice * zSize - zHalf;
		activePlaneVertsAxialTexture[9] = -xHalf - xSize;
		activePlaneVertsAxialTexture[10] = yHalf - ySize;
		activePlaneVertsAxialTexture[11] = zSlice * zSize - zHalf;
		
		// Coronal Texture
		activePlaneVertsCoronalTexture[0] = -xHalf - xSize;
		activePlaneVertsCoronalTexture[1] = ySlice * ySize - yHalf;
		activePlaneVertsCoronalTexture[2] = -zHalf - zSize;
		activePlaneVertsCoronalTexture[3] = xHalf - xSize;
		activePlaneVertsCoronalTexture[4] = ySlice * ySize - yHalf;
		activePlaneVertsCoronalTexture[5] = -zHalf - zSize;
		activePlaneVertsCoronalTexture[6] = xHalf - xSize;
		activePlaneVertsCoronalTexture[7] = ySlice * ySize - yHalf;
		activePlaneVertsCoronalTexture[8] = zHalf - zSize;
		activePlaneVertsCoronalTexture[9] = -xHalf - xSize;
		activePlaneVertsCoronalTexture[10] = ySlice * ySize - yHalf;
		activePlaneVertsCoronalTexture[11] = zHalf - zSize;
		
		// Sagittal Texture
		activePlaneVertsSagittalTexture[0] = xSlice * xSize - xHalf;
		activePlaneVertsSagittalTexture[1] = -yHalf - ySize;
		activePlaneVertsSagittalTexture[2] = zHalf - zSize;
		activePlaneVertsSagittalTexture[3] = xSlice * xSize - xHalf;
		activePlaneVertsSagittalTexture[4] = -yHalf - ySize;
		activePlaneVertsSagittalTexture[5] = -zHalf - zSize;
		activePlaneVertsSagittalTexture[6] = xSlice * xSize - xHalf;
		activePlaneVertsSagittalTexture[7] = yHalf - ySize;
		activePlaneVertsSagittalTexture[8] = -zHalf - zSize;
		activePlaneVertsSagittalTexture[9] = xSlice * xSize - xHalf;
		activePlaneVertsSagittalTexture[10] = yHalf - ySize;
		activePlaneVertsSagittalTexture[11] = zHalf - zSize;
		
		if(updateSurface)
			updateSurface();
	}
}
