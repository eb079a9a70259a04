/*
 * Holds the display settings of the surface view: toggles for crosshairs, orientation cube,
 * position text, slices, shapes and oblique cutting, which planes are drawn, and a direction for
 * each of three cut planes. The constructor seeds orientation, crosshairs and plane mode from the
 * core application. The crosshair, plane-mode and orientation setters write their new value back
 * to it, while the other settings live only in this object. Cut-plane directions can also be read
 * and reapplied as a three-bit octant code.
 */
package edu.garsalio.ric.visualization.surface;

import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.MangoExecutive;

public class SurfacePreferences {
	//Display orientation cube?
	private boolean showOrientation = false;

	//Show crosshairs?
	private boolean showCrosshairs = true;

	//Planes to draw
	private int showActivePlanes = PLANES_ALL;

	//Cut planes that are active
	private int axialCutPlane = CUT_PLANE_DIR_NONE;
	private int coronalCutPlane = CUT_PLANE_DIR_NONE;
	private int sagittalCutPlane = CUT_PLANE_DIR_NONE;

	//Show position text?
	private boolean showPosition = false;

	//Show slices?
	private boolean showSlices = true;

	//Show shapes?
	private boolean showShapes = true;

	//Render surface with oblique cut planes?
	private boolean usingObliqueCutPlane = false;

	//Mango object references
	private final MangoExecutive mango;

	//Surface State Flags
	public static final boolean DEFAULT_SHOW_CROSSHAIRS = true;
	public static final boolean DEFAULT_SHOW_ORIENTATION = false;
	public static final boolean DEFAULT_SHOW_POSITION = false;
	public static final boolean DEFAULT_SHOW_SLICES = true;
	public static final boolean DEFAULT_SHOW_SHAPES = true;
	public static final boolean DEFAULT_USE_OBLIQUE = false;
	public static final int PLANES_NONE = 0;
	public static final int PLANES_MAIN = 1;
	public static final int PLANES_ALL = 2;
	public static final int DEFAULT_SHOW_PLANES = PLANES_ALL;

	//Cut plane directions
	public static final int CUT_PLANE_DIR_POS = 1;
	/**
	 * A cut plane is active when its direction is nonzero and the sign picks its side; the isUsing
	 * checks compare against 0 directly, so NONE must stay 0.
	 */
	public static final int CUT_PLANE_DIR_NONE = 0;
	public static final int CUT_PLANE_DIR_NEG = -1;
	
	/**
	 * Constructor. Reads the initial view state from the core application.
	 * 
	 * @param mango Context variables for core MANGO application.
	 */
	public SurfacePreferences(MangoExecutive mango) {
		//Keep a reference to the core MANGO application
		this.mango = mango;
				
		//Get a few attributes from the core application state
		showOrientation = Mango.getInstance().isViewStateOrientationSurface();
		// Orientation is read from the Mango singleton and crosshairs from the passed executive;
		// the remaining flags keep their field defaults, and all cut planes start inactive.
		showCrosshairs = mango.getViewStateCrosshairs();
		
		//Update slice preferences
		if (mango.getViewStateAllPlanes()) {
			// The all-planes flag is tested first, so PLANES_ALL wins if the core reports both
			// flags.
			showActivePlanes = PLANES_ALL;
		} else if (mango.getViewStateMainPlane()) {
			showActivePlanes = PLANES_MAIN;
		} else {
			showActivePlanes = PLANES_NONE;
		}
	}

	public boolean isShowCrosshairs() {
		return showCrosshairs;
	}

	public void setShowCrosshairs(boolean showCrosshairs) {
		this.showCrosshairs = showCrosshairs;
		mango.setViewStateCrosshairs(showCrosshairs);
	}

	public int getShowActivePlanes() {
		return showActivePlanes;
	}

	public void setShowActivePlanes(int showActivePlanes) {
		this.showActivePlanes = showActivePlanes;
		// At most one of the two core flags becomes true; PLANES_NONE clears both.
		mango.setViewStateAllPlanes(showActivePlanes == PLANES_ALL);
		mango.setViewStateMainPlane(showActivePlanes == PLANES_MAIN);
	}

	public int getAxialCutPlane() {
		return axialCutPlane;
	}

	/**
	 * No range check is made here, and any nonzero value counts as an active plane.
	 */
	public void setAxialCutPlane(int axialCutPlane) {
		this.axialCutPlane = axialCutPlane;
	}

	public int getCoronalCutPlane() {
		return coronalCutPlane;
	}

	public void setCoronalCutPlane(int coronalCutPlane) {
		this.coronalCutPlane = coronalCutPlane;
	}

	public int getSagittalCutPlane() {
		return sagittalCutPlane;
	}

	public void setSagittalCutPlane(int sagittalCutPlane) {
		this.sagittalCutPlane = sagittalCutPlane;
	}

	public boolean isUsingAxialCutPlane() {
		return axialCutPlane != 0;
	}

	public boolean isUsingCoronalCutPlane() {
		return coronalCutPlane != 0;
	}

	public boolean isUsingSagittalCutPlane() {
		return sagittalCutPlane != 0;
	}

	/**
	 * Sagittal is bit 0, coronal bit 1 and axial bit 2, each set only for a negative direction;
	 * for example axial NEG, coronal POS and sagittal NONE give 0x4, since inactive planes read
	 * like positive ones.
	 */
	public int getPickedOctant() {
		int pickedOctant = 0x0;
		if (sagittalCutPlane == CUT_PLANE_DIR_NEG) {
			pickedOctant |= 0x1;
		}
		if (coronalCutPlane == CUT_PLANE_DIR_NEG) {
			pickedOctant |= 0x2;
		}
		if (axialCutPlane == CUT_PLANE_DIR_NEG) {
			pickedOctant |= 0x4;
		}

		return pickedOctant;
	}

	/**
	 * Only planes that are already active are changed, so this flips a plane's side but never
	 * turns it on or off; for example 0x4 with only axial and sagittal active sets axial NEG and
	 * sagittal POS and leaves coronal NONE.
	 */
	public void setPickedOctant(int pickedOctant) {
		if (isUsingAxialCutPlane()) {
			if ((pickedOctant & 0x4) != 0) {
				axialCutPlane = CUT_PLANE_DIR_NEG;
			} else {
				axialCutPlane = CUT_PLANE_DIR_POS;
			}
		}

		if (isUsingCoronalCutPlane()) {
			if ((pickedOctant & 0x2) != 0) {
				coronalCutPlane = CUT_PLANE_DIR_NEG;
			} else {
				coronalCutPlane = CUT_PLANE_DIR_POS;
			}
		}

		if (isUsingSagittalCutPlane()) {
			if ((pickedOctant & 0x1) != 0) {
				sagittalCutPlane = CUT_PLANE_DIR_NEG;
			} else {
				sagittalCutPlane = CUT_PLANE_DIR_POS;
			}
		}
	}

	public boolean isShowOrientation() {
		return showOrientation;
	}

	public void setShowOrientation(boolean showOrientation) {
		this.showOrientation = showOrientation;
		// Written to the same singleton the constructor reads it from.
		Mango.getInstance().setViewStateOrientationSurface(showOrientation);
	}

	public boolean isShowPosition() {
		return showPosition;
	}

	/**
	 * Position, slices, shapes and oblique settings are not sent back to the core application.
	 */
	public void setShowPosition(boolean showPosition) {
		this.showPosition = showPosition;
	}

	public boolean isShowSlices() {
		return showSlices;
	}

	public void setShowSlices(boolean showSlices) {
		this.showSlices = showSlices;
	}

	public boolean isUsingCutPlane() {
		return isUsingAxialCutPlane() || isUsingCoronalCutPlane() || isUsingSagittalCutPlane();
	}

	public boolean isShowShapes() {
		return showShapes;
	}

	public void setShowShapes(boolean showShapes) {
		this.showShapes = showShapes;
	}

	public boolean isUsingObliqueCutPlane() {
		return usingObliqueCutPlane;
	}

	public void setUsingObliqueCutPlane(boolean usingObliqueCutPlane) {
		this.usingObliqueCutPlane = usingObliqueCutPlane;
	}
}
