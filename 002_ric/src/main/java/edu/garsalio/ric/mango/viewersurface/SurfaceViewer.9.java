package edu.garsalio.ric.mango.viewersurface;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.util.gl2.GLUT;
import edu.garsalio.ric.mango.MangoStyle;
import edu.garsalio.ric.mango.core.Capturable;
import edu.garsalio.ric.mango.core.StickyWindow;
import edu.garsalio.ric.mango.dialogs.cine.VideoCaptureManager;
import edu.garsalio.ric.mango.dialogs.script.Recordable;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.mango.viewerslice.screen.OverlayListener;
import edu.garsalio.ric.mango.viewerslice.screen.OverlayManagerListener;
import edu.garsalio.ric.mango.viewersurface.core.CompositeSurface;
import edu.garsalio.ric.mango.viewersurface.core.Marker;
import edu.garsalio.ric.mango.viewersurface.core.MarkerLine;
import edu.garsalio.ric.mango.viewersurface.core.PickableSurface;
import edu.garsalio.ric.mango.viewersurface.operations.building.SurfaceScalarsBuilderListener;
import edu.garsalio.ric.mango.viewersurface.operations.io.SurfaceIOListener;
import edu.garsalio.ric.mango.viewersurface.operations.measurement.SurfaceStatisticListener;
import edu.garsalio.ric.mango.viewersurface.screen.SurfaceUpdater;
import edu.garsalio.ric.mango.viewersurface.utilities.SurfaceUtils;
import edu.garsalio.ric.roi.ROIColor;
import edu.garsalio.ric.visualization.surface.SurfaceController;
import edu.garsalio.ric.volume.Coordinate;
import java.awt.dnd.DropTargetListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class SurfaceViewer //
		implements Capturable, //
		DropTargetListener, //
		GLEventListener, //
		MouseListener, //
		MouseMotionListener, //
		MouseWheelListener, //
		OverlayListener, //
		OverlayManagerListener, //
		Recordable, //
		StickyWindow, //
		SurfaceController, //
		SurfaceIOListener, //
		SurfaceManager, //
		SurfaceScalarsBuilderListener, //
		SurfaceStatisticListener, //
		SurfaceUpdater, //
		VideoCaptureManager {

	private double averageSize;

	private Marker grabbedMarker;
	private final GLUT glut;
	private int mainDirection;
	private SurfacePosition position;

	private boolean mouseDoubleClicked;
	private boolean markerMode;
	private boolean zoomMode;
	private double xSize;
	private double ySize;
	private double zSize;
	private final SurfacePreferences preferences;
	private SliceViewer viewer;
	private CompositeSurface baseSurface;

	/**
	 * Each holds four corners as x,y,z, 12 doubles in all. Picking uses the first three to define
	 * the plane.
	 */
	private final double[] activePlaneVertsAxial;
	private final double[] activePlaneVertsCoronal;
	private final double[] activePlaneVertsSagittal;
	/**
	 * Channels scaled from 0–255 to 0–1; 255 gives 1.0 and 128 gives about 0.502.
	 */
	public static final Color3f CROSSHAIR_COLOR = new Color3f( //
			MangoStyle.COLOR_CROSSHAIRS_BLUE.getRed() / 255F, //
			MangoStyle.COLOR_CROSSHAIRS_BLUE.getGreen() / 255F, //
			MangoStyle.COLOR_CROSSHAIRS_BLUE.getBlue() / 255F);

	/**
	 * Handles a pending pick on the given surface. It does nothing unless the pick is dirty,
	 * clears that flag afterwards and then refreshes the surface, so each pick is processed once.
	 */
	private void pick(PickableSurface ps) {
		if (position.isPickDirty()) {
			boolean valid = false;
			Vector3d p3p1Vec = new Vector3d();
			Vector3d p3p2Vec = new Vector3d();
			Vector3d crossVec = new Vector3d();

			// With cut planes on, a pick only counts if the picked point is not clipped out
			if (!valid && preferences.isUsingCutPlane() && baseSurface.getMaterial().isOpaque()) {
				// Determine visibility for AXIAL
				if (preferences.isUsingAxialCutPlane()) {
					boolean planeMode = false;
					Point3d p1a = new Point3d();
					Point3d p2a = new Point3d();
					Point3d p3a = new Point3d();
					p1a.set(activePlaneVertsAxial[0], activePlaneVertsAxial[1], activePlaneVertsAxial[2]);
					p2a.set(activePlaneVertsAxial[3], activePlaneVertsAxial[4], activePlaneVertsAxial[5]);
					p3a.set(activePlaneVertsAxial[6], activePlaneVertsAxial[7], activePlaneVertsAxial[8]);

					p3p1Vec.set(p3a.x - p1a.x, p3a.y - p1a.y, p3a.z - p1a.z);
					p3p2Vec.set(p3a.x - p2a.x, p3a.y - p2a.y, p3a.z - p2a.z);

					// The normal comes from the first three corners only, so they must not be
					// collinear. If they are, the cross product is zero, normalizing gives NaN,
					// every comparison below is false, and the pick is accepted.
					crossVec.cross(p3p1Vec, p3p2Vec);
					crossVec.normalize();

					// Picks on anything other than the base surface leave planeMode false, so they
					// are accepted once any enabled plane is checked.
					if (ps == baseSurface) {
						// Reusing p3p1Vec is only correct because crossVec has already been
						// computed from it.
						Vector3d gsPlaneConnector = p3p1Vec;
						Point3d tempVert = ps.getPickedSurfaceCoordinate();
						gsPlaneConnector.set(tempVert.x - p1a.x, tempVert.y - p1a.y, tempVert.z - p1a.z);

						// Get octant picked
						if ((position.getLastPickedOctant() & 4) != 0) {
							// A pick counts only when it lies at least averageSize beyond the
							// plane on the side opposite the picked octant. With averageSize 2, a
							// signed distance of 1.5 with the octant bit set leaves planeMode
							// true, so this plane rejects the pick and the next enabled plane is
							// tried.
							planeMode = gsPlaneConnector.dot(crossVec) < averageSize;
						} else {
							planeMode = gsPlaneConnector.dot(crossVec) > -averageSize;
						}
					}

					if (!planeMode) {
						valid = true;
					}
				}

				// Determine visibility for CORONAL
				if (!valid && preferences.isUsingCoronalCutPlane()) {
					boolean planeMode = false;
					Point3d p1c = new Point3d();
					Point3d p2c = new Point3d();
					Point3d p3c = new Point3d();
					p1c.set(activePlaneVertsCoronal[0], activePlaneVertsCoronal[1], activePlaneVertsCoronal[2]);
					p2c.set(activePlaneVertsCoronal[3], activePlaneVertsCoronal[4], activePlaneVertsCoronal[5]);
					p3c.set(activePlaneVertsCoronal[6], activePlaneVertsCoronal[7], activePlaneVertsCoronal[8]);

					p3p1Vec.set(p3c.x - p1c.x, p3c.y - p1c.y, p3c.z - p1c.z);
					p3p2Vec.set(p3c.x - p2c.x, p3c.y - p2c.y, p3c.z - p2c.z);

					crossVec.cross(p3p1Vec, p3p2Vec);
					crossVec.normalize();

					if (ps == baseSurface) {
						Vector3d gsPlaneConnector = p3p1Vec;
						Point3d tempVert = ps.getPickedSurfaceCoordinate();
						gsPlaneConnector.set(tempVert.x - p1c.x, tempVert.y - p1c.y, tempVert.z - p1c.z);

						// Get octant picked
						if ((position.getLastPickedOctant() & 2) != 0) {
							planeMode = gsPlaneConnector.dot(crossVec) < averageSize;
						} else {
							planeMode = gsPlaneConnector.dot(crossVec) > -averageSize;
						}
					}

					if (!planeMode) {
						valid = true;
					}
				}

				// Determine visibility for SAGITTAL
				if (!valid && preferences.isUsingSagittalCutPlane()) {
					boolean planeMode = false;
					Point3d p1s = new Point3d();
					Point3d p2s = new Point3d();
					Point3d p3s = new Point3d();
					p1s.set(activePlaneVertsSagittal[0], activePlaneVertsSagittal[1], activePlaneVertsSagittal[2]);
					p2s.set(activePlaneVertsSagittal[3], activePlaneVertsSagittal[4], activePlaneVertsSagittal[5]);
					p3s.set(activePlaneVertsSagittal[6], activePlaneVertsSagittal[7], activePlaneVertsSagittal[8]);

					p3p1Vec.set(p3s.x - p1s.x, p3s.y - p1s.y, p3s.z - p1s.z);
					p3p2Vec.set(p3s.x - p2s.x, p3s.y - p2s.y, p3s.z - p2s.z);

					crossVec.cross(p3p1Vec, p3p2Vec);
					crossVec.normalize();

					if (ps == baseSurface) {
						Vector3d gsPlaneConnector = p3p1Vec;
						Point3d tempVert = ps.getPickedSurfaceCoordinate();
						gsPlaneConnector.set(tempVert.x - p1s.x, tempVert.y - p1s.y, tempVert.z - p1s.z);

						// Get octant picked
						if ((position.getLastPickedOctant() & 1) != 0) {
							planeMode = gsPlaneConnector.dot(crossVec) < averageSize;
						} else {
							planeMode = gsPlaneConnector.dot(crossVec) > -averageSize;
						}
					}

					if (!planeMode) {
						valid = true;
					}
				}
			} else {
				valid = true;
			}

			// While a marker is grabbed, only picks on composite surfaces move it; picks that land
			// on markers are ignored.
			if (grabbedMarker != null) {
				if (ps instanceof CompositeSurface) {
					grabbedMarker.setSurfaceShape(ps);
					updateMarker(grabbedMarker, grabbedMarker.getPoint(),
							position.convertCoordinateToPoint(ps.getPickedImageCoordinate()), true, true);
				}
			} else if (markerMode) {
				if (mouseDoubleClicked) {
					if (ps instanceof Marker) {
						grabbedMarker = (Marker) ps;
					} else {
						// The marker records whether the pick passed the cut-plane test, so
						// clipped picks are kept but flagged.
						Marker marker = addMarker(ps.getPickedImageCoordinate(), viewer.getRoiColor(), null, valid);
						marker.setFromSurface(valid);
						marker.setSurfaceShape(ps);
						addROIPointInSliceViewer(marker);
					}
					// Clearing the flag makes one double-click add or grab at most one marker.
					mouseDoubleClicked = false;
				}
			} else {
				if (mouseDoubleClicked) {
					boolean octantChanged = false;
					if (!zoomMode) {
						Coordinate current = ps.getPickedImageCoordinate();
						viewer.setCurrentIndex(current);
						viewer.updateSync();
					}
					mouseDoubleClicked = false;
				} else {
					Coordinate origin = viewer.getOrigin();
					Coordinate current = ps.getPickedImageCoordinate();
					// A nonzero coordinate type reports the offset from the origin scaled by voxel
					// size, with y and z inverted. Origin (90,126,72), pick (100,100,80) and unit
					// sizes give (10, 26, -8).
					if (origin != null && viewer.getMango().getToolBox().getCoordinateType() != 0) {
						current.setValues( //
								(current.xInt - origin.xInt) * xSize, //
								(origin.yInt - current.yInt) * ySize, //
								(origin.zInt - current.zInt) * zSize);
					}
					String[] labels;
					if (viewer.getMango().getToolBox().getCurrentAtlas() != null) {
						labels = viewer.getMango().getToolBox().getCurrentAtlas() //
								.getLabel(current.xDbl, current.yDbl, current.zDbl);
					} else {
						labels = null;
					}
					viewer.getMango().getToolBox().formatAtlasLabels(labels);
					viewer.getMango().getToolBox().formatLabels(current.xDbl, current.yDbl, current.zDbl);
				}
			}

			position.setPickDirty(false);

			// Update surface object
			updateSurface();
		}
	}

	/**
	 * An end marker is optional and is passed on as a null end point. A replaceMarkerLineNum of -1
	 * adds a new line instead of replacing one.
	 */
	private void redrawSurfaceLine(Marker startMarker, Marker interMarker, Marker endMarker, int replaceMarkerLineNum) {
		if (startMarker == null || interMarker == null) {
			return;
		}
		int labelIndex = getColorIndex(startMarker.getColorObj());

		CompositeSurface cs = null;

		PickableSurface smSurface = startMarker.getSurfaceShape();
		PickableSurface emSurface = interMarker.getSurfaceShape();

		if (smSurface == emSurface) {
			// If from same surface, create surface line
			if (smSurface == null) {
				cs = getBaseSurface();
			} else {
				cs = (CompositeSurface) smSurface;
			}
			Point3d endPoint = null;
			if (endMarker != null) {
				endPoint = endMarker.getPoint();
			}
			Point3d[] surfaceLinePointsArray = SurfaceUtils.findSurfaceLine(this, cs, //
					startMarker.getPoint(), interMarker.getPoint(), endPoint);

			// No line is drawn if no surface line was found
			if (surfaceLinePointsArray != null) {

				MarkerLine ml = null;
				if (replaceMarkerLineNum != -1) {
					ml = replaceMarkerLine(replaceMarkerLineNum, labelIndex, surfaceLinePointsArray, null);
				} else {
					ml = addMarkerLine(surfaceLinePointsArray, labelIndex, null);
				}
				Point3d[] points = ml.getPoints();
				// The cut-plane point sits at the middle index: 7 points use index 3, and 2 points
				// use index 1, the end point.
				Marker cutPlanePoint = new Marker( //
						this, points[points.length / 2], ROIColor.getColor(labelIndex));

				ml.setCutPlanePoint(cutPlanePoint);
				cutPlanePoint.setSurfaceLine(ml);
			}
		} else {
			showErrorDialog("Points are not on the same surface! ", "Surface Line Error");
		}
	}

	private void renderActivePlanes(GL2 gl, int cutPlaneType) {
		// Disable depth writes, enable blending
		gl.glDepthMask(false);
		gl.glEnable(GL.GL_BLEND);

		gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);

		// Type 2 draws all three planes; otherwise only the main direction is drawn (0 axial, 1
		// coronal, 2 sagittal).
		if (cutPlaneType == 2 || mainDirection == 0) {
			// Draw axial plane
			gl.glColor4f(CROSSHAIR_COLOR.x, CROSSHAIR_COLOR.y, CROSSHAIR_COLOR.z, 0.25f);
			gl.glBegin(GL2.GL_QUADS);
			gl.glVertex3d( //
					activePlaneVertsAxial[0], // x1
					activePlaneVertsAxial[1], // y1
					activePlaneVertsAxial[2]); // z1
			gl.glVertex3d( //
					activePlaneVertsAxial[3], // x2
					activePlaneVertsAxial[4], // y2
					activePlaneVertsAxial[5]); // z2
			gl.glVertex3d( //
					activePlaneVertsAxial[6], // x3
					activePlaneVertsAxial[7], // y3
					activePlaneVertsAxial[8]); // z3
			gl.glVertex3d( //
					activePlaneVertsAxial[9], // x4
					activePlaneVertsAxial[10], // y4
					activePlaneVertsAxial[11]); // z4
			gl.glEnd();

			// Draw frame of axial plane
			gl.glColor3f(0.85f, 0.85f, 0.85f);
			// The line width stays at 2 after return; renderMarkerLine sets its own width.
			gl.glLineWidth(2f);
			// GL_LINES needs each edge as its own pair, so every corner is sent twice to close the
			// four-sided frame.
			gl.glBegin(GL.GL_LINES);
			gl.glVertex3d( //
					activePlaneVertsAxial[0], // x1
					activePlaneVertsAxial[1], // y1
					activePlaneVertsAxial[2]); // z1
			gl.glVertex3d( //
					activePlaneVertsAxial[3], // x2
					activePlaneVertsAxial[4], // y2
					activePlaneVertsAxial[5]); // z2

			gl.glVertex3d( //
					activePlaneVertsAxial[3], // x2
					activePlaneVertsAxial[4], // y2
					activePlaneVertsAxial[5]); // z2
			gl.glVertex3d( //
					activePlaneVertsAxial[6], // x3
					activePlaneVertsAxial[7], // y3
					activePlaneVertsAxial[8]); // z3

			gl.glVertex3d( //
					activePlaneVertsAxial[6], // x3
					activePlaneVertsAxial[7], // y3
					activePlaneVertsAxial[8]); // z3
			gl.glVertex3d( //
					activePlaneVertsAxial[9], // x4
					activePlaneVertsAxial[10], // y4
					activePlaneVertsAxial[11]); // z4

			gl.glVertex3d( //
					activePlaneVertsAxial[9], // x4
					activePlaneVertsAxial[10], // y4
					activePlaneVertsAxial[11]); // z4
			gl.glVertex3d( //
					activePlaneVertsAxial[0], // x1
					activePlaneVertsAxial[1], // y1
					activePlaneVertsAxial[2]); // z1
			gl.glEnd();
		}

		if (cutPlaneType == 2 || mainDirection == 1) {
			// Draw coronal plane
			gl.glColor4f(CROSSHAIR_COLOR.x, CROSSHAIR_COLOR.y, CROSSHAIR_COLOR.z, 0.25f);
			gl.glBegin(GL2.GL_QUADS);
			gl.glVertex3d( //
					activePlaneVertsCoronal[0], // x1
					activePlaneVertsCoronal[1], // y1
					activePlaneVertsCoronal[2]); // z1
			gl.glVertex3d( //
					activePlaneVertsCoronal[3], // x2
					activePlaneVertsCoronal[4], // y2
					activePlaneVertsCoronal[5]); // z2
			gl.glVertex3d( //
					activePlaneVertsCoronal[6], // x3
					activePlaneVertsCoronal[7], // y3
					activePlaneVertsCoronal[8]); // z3
			gl.glVertex3d( //
					activePlaneVertsCoronal[9], // x4
					activePlaneVertsCoronal[10], // y4
					activePlaneVertsCoronal[11]); // z4
			gl.glEnd();

			// Draw frame of coronal plane
			gl.glColor3f(0.85f, 0.85f, 0.85f);
			gl.glLineWidth(2f);
			gl.glBegin(GL.GL_LINES);
			gl.glVertex3d( //
					activePlaneVertsCoronal[0], // x1
					activePlaneVertsCoronal[1], // y1
					activePlaneVertsCoronal[2]); // z1
			gl.glVertex3d( //
					activePlaneVertsCoronal[3], // x2
					activePlaneVertsCoronal[4], // y2
					activePlaneVertsCoronal[5]); // z2

			gl.glVertex3d( //
					activePlaneVertsCoronal[3], // x2
					activePlaneVertsCoronal[4], // y2
					activePlaneVertsCoronal[5]); // z2
			gl.glVertex3d( //
					activePlaneVertsCoronal[6], // x3
					activePlaneVertsCoronal[7], // y3
					activePlaneVertsCoronal[8]); // z3

			gl.glVertex3d( //
					activePlaneVertsCoronal[6], // x3
					activePlaneVertsCoronal[7], // y3
					activePlaneVertsCoronal[8]); // z3
			gl.glVertex3d( //
					activePlaneVertsCoronal[9], // x4
					activePlaneVertsCoronal[10], // y4
					activePlaneVertsCoronal[11]); // z4

			gl.glVertex3d( //
					activePlaneVertsCoronal[9], // x4
					activePlaneVertsCoronal[10], // y4
					activePlaneVertsCoronal[11]); // z4
			gl.glVertex3d( //
					activePlaneVertsCoronal[0], // x1
					activePlaneVertsCoronal[1], // y1
					activePlaneVertsCoronal[2]); // z1
			gl.glEnd();
		}

		if (cutPlaneType == 2 || mainDirection == 2) {
			// Draw sagittal plane
			gl.glColor4f(CROSSHAIR_COLOR.x, CROSSHAIR_COLOR.y, CROSSHAIR_COLOR.z, 0.25f);
			gl.glBegin(GL2.GL_QUADS);
			gl.glVertex3d( //
					activePlaneVertsSagittal[0], // x1
					activePlaneVertsSagittal[1], // y1
					activePlaneVertsSagittal[2]); // z1
			gl.glVertex3d( //
					activePlaneVertsSagittal[3], // x2
					activePlaneVertsSagittal[4], // y2
					activePlaneVertsSagittal[5]); // z2
			gl.glVertex3d( //
					activePlaneVertsSagittal[6], // x3
					activePlaneVertsSagittal[7], // y3
					activePlaneVertsSagittal[8]); // z3
			gl.glVertex3d( //
					activePlaneVertsSagittal[9], // x4
					activePlaneVertsSagittal[10], // y4
					activePlaneVertsSagittal[11]); // z4
			gl.glEnd();

			// Draw frame of sagittal plane
			gl.glColor3f(0.85f, 0.85f, 0.85f);
			gl.glLineWidth(2f);
			gl.glBegin(GL.GL_LINES);
			gl.glVertex3d( //
					activePlaneVertsSagittal[0], // x1
					activePlaneVertsSagittal[1], // y1
					activePlaneVertsSagittal[2]); // z1
			gl.glVertex3d( //
					activePlaneVertsSagittal[3], // x2
					activePlaneVertsSagittal[4], // y2
					activePlaneVertsSagittal[5]); // z2

			gl.glVertex3d( //
					activePlaneVertsSagittal[3], // x2
					activePlaneVertsSagittal[4], // y2
					activePlaneVertsSagittal[5]); // z2
			gl.glVertex3d( //
					activePlaneVertsSagittal[6], // x3
					activePlaneVertsSagittal[7], // y3
					activePlaneVertsSagittal[8]); // z3

			gl.glVertex3d( //
					activePlaneVertsSagittal[6], // x3
					activePlaneVertsSagittal[7], // y3
					activePlaneVertsSagittal[8]); // z3
			gl.glVertex3d( //
					activePlaneVertsSagittal[9], // x4
					activePlaneVertsSagittal[10], // y4
					activePlaneVertsSagittal[11]); // z4

			gl.glVertex3d( //
					activePlaneVertsSagittal[9], // x4
					activePlaneVertsSagittal[10], // y4
					activePlaneVertsSagittal[11]); // z4
			gl.glVertex3d( //
					activePlaneVertsSagittal[0], // x1
					activePlaneVertsSagittal[1], // y1
					activePlaneVertsSagittal[2]); // z1
			gl.glEnd();
		}

		// Cleanup DepthMask
		gl.glDisable(GL.GL_BLEND);
		gl.glDepthMask(true);
	}

	private void renderMarker(Marker marker, GL2 gl, boolean curve, boolean measuring) {
		boolean heighlight = marker == grabbedMarker;
		float[] color = marker.getColor();
		Point3d point = marker.getPoint();

		// The push and pop keep the translation from leaking into later drawing.
		gl.glPushMatrix();
		gl.glTranslated(point.x, point.y, point.z);
		if (curve) {
			// Grabbed and measuring markers use alpha 0.5 in place of the marker's own alpha.
			gl.glColor4d(0.9f, 0.25, 0.9f, heighlight || (measuring) ? 0.5 : marker.getAlpha());
		} else {
			gl.glColor4d(color[0], color[1], color[2], heighlight || (measuring) ? 0.5 : marker.getAlpha());
		}
		// The scale factors multiply, so a grabbed marker in measuring mode is 1.875 times its
		// radius; radius 2 gives 3.75.
		glut.glutSolidSphere(marker.getRadius() * (heighlight ? 1.5 : 1.0) * (measuring ? 1.25 : 1.0), 20, 20);
		gl.glPopMatrix();

	}

	private void renderMarkerLine(MarkerLine markerLine, GL2 gl, boolean measuring) {
		float[] color = markerLine.getColor();
		Point3d[] points = markerLine.getPoints();
		if (measuring) {
			gl.glLineWidth(4f);
		} else {
			gl.glLineWidth(2f);
		}
		gl.glColor4d(color[0], color[1], color[2], markerLine.getAlpha());
		// GL_LINES pairs consecutive points as separate segments, so points must be stored as
		// segment pairs. An odd last point is dropped.
		gl.glBegin(GL2.GL_LINES);
		for (Point3d p : points) {
			gl.glVertex3d(p.x, p.y, p.z);
		}
		gl.glEnd();
		// Ticks are drawn only for straight two-point lines.
		if (measuring && (points.length == 2)) {
			renderMarkerLineTicks(markerLine, gl);
		}
	}

}
