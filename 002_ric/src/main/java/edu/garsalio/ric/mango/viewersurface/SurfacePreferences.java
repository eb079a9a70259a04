/*
 * Holds the display settings of a surface view: a direction for each of three cut planes, an
 * active-planes level and a set of show flags. The constructor applies the class defaults first
 * and then overrides orientation, crosshairs and active planes with the view state read from the
 * Mango instance, so only those three start from shared state. Their setters also write back to
 * Mango, which keeps both sides in step, while every other setter changes only this object.
 * Cut-plane directions can be read and written one axis at a time or all at once as a three-bit
 * octant mask.
 */
package edu.garsalio.ric.mango.viewersurface;

import edu.garsalio.ric.mango.Mango;

public class SurfacePreferences {
    /**
     * Read in the constructor and written by the crosshairs, orientation and active-planes
     * setters; no other member uses it.
     */
    private final Mango mango;

    /**
     * Each cut-plane field holds a CUT_PLANE_DIR value when set through the constants, but the
     * setters take any int. The checks below test only for NONE and NEG, so any other value counts
     * as in use and as positive.
     */
    private int axialCutPlane;
    private int coronalCutPlane;
    private int sagittalCutPlane;
    /**
     * An int level from PLANES_NONE to PLANES_ALL, not a flag.
     */
    private int showActivePlanes;
    private boolean showCrosshairs;
    private boolean showOrientation;
    private boolean showPosition;
    private boolean showShapes;
    private boolean showSlices;
    private boolean usingObliqueCutPlane;
    /**
     * setDefaults does not set the ruler and angle flags, so they start false from Java field
     * initialisation.
     */
    private boolean showRuler;
    private boolean showAngle;
    private boolean showDynamicROI;

    public static final boolean DEFAULT_SHOW_CROSSHAIRS = true;
    public static final boolean DEFAULT_SHOW_ORIENTATION = false;
    public static final boolean DEFAULT_SHOW_POSITION = false;
    public static final boolean DEFAULT_SHOW_SHAPES = true;
    public static final boolean DEFAULT_SHOW_SLICES = true;
    public static final boolean DEFAULT_USE_OBLIQUE = false;
    public static final boolean DEFAULT_SHOW_DYNAMIC_ROI = true;
    public static final int CUT_PLANE_DIR_NONE = 0;
    public static final int CUT_PLANE_DIR_POS = 1;
    public static final int CUT_PLANE_DIR_NEG = -1;
    public static final int PLANES_NONE = 0;
    public static final int PLANES_MAIN = 1;
    public static final int PLANES_ALL = 2;
    public static final int DEFAULT_SHOW_PLANES = PLANES_NONE;

    protected SurfacePreferences(Mango mango) {
        this.mango = mango;
        // Order matters: the default pass resets orientation, crosshairs and active planes, so it
        // has to run before the Mango values are copied in, or they would be overwritten.
        setDefaults();
        this.showOrientation = mango.isViewStateOrientationSurface();
        this.showCrosshairs = mango.isViewStateCrosshairs();
        // All planes is tested before main plane, so if Mango reports both, PLANES_ALL wins; if it
        // reports neither, the level is PLANES_NONE.
        if (mango.isViewStateAllPlanes()) {
            showActivePlanes = PLANES_ALL;
        } else if (mango.isViewStateMainPlane()) {
            showActivePlanes = PLANES_MAIN;
        } else {
            showActivePlanes = PLANES_NONE;
        }
    }

    public int getAxialCutPlane() {
        return axialCutPlane;
    }

    public int getCoronalCutPlane() {
        return coronalCutPlane;
    }

    /**
     * Get the octant of the surface view picked for the cut planes.
     *
     * @return A bit mask from 0 to 7: bit 0 is set when the sagittal cut plane faces the negative direction,
     * bit 1 likewise for the coronal cut plane and bit 2 for the axial cut plane.
     */
    public int getPickedOctant() {
        // Example: sagittal NEG, coronal POS and axial NEG give 0b001 | 0b100 = 5. POS and NONE
        // both leave a bit clear, so with no cut plane in use the result is 0.
        int res = 0;

        if (sagittalCutPlane == CUT_PLANE_DIR_NEG) {
            res |= 0b001;
        }

        if (coronalCutPlane == CUT_PLANE_DIR_NEG) {
            res |= 0b010;
        }

        if (axialCutPlane == CUT_PLANE_DIR_NEG) {
            res |= 0b100;
        }

        return res;
    }

    public int getSagittalCutPlane() {
        return sagittalCutPlane;
    }

    public int getShowActivePlanes() {
        return showActivePlanes;
    }

    public boolean isShowCrosshairs() {
        return showCrosshairs;
    }

    public boolean isShowOrientation() {
        return showOrientation;
    }

    public boolean isShowPosition() {
        return showPosition;
    }

    public boolean isShowShapes() {
        return showShapes;
    }

    public boolean isShowSlices() {
        return showSlices;
    }

    public boolean isUsingAxialCutPlane() {
        return axialCutPlane != CUT_PLANE_DIR_NONE;
    }

    public boolean isUsingCoronalCutPlane() {
        return coronalCutPlane != CUT_PLANE_DIR_NONE;
    }

    public boolean isUsingCutPlane() {
        // True when at least one axis has a direction other than NONE; the oblique flag plays no
        // part.
        return isUsingAxialCutPlane() || isUsingCoronalCutPlane() || isUsingSagittalCutPlane();
    }

    public boolean isUsingObliqueCutPlane() {
        return usingObliqueCutPlane;
    }

    public boolean isUsingSagittalCutPlane() {
        return sagittalCutPlane != CUT_PLANE_DIR_NONE;
    }

    public void setAxialCutPlane(int cutPlane) {
        axialCutPlane = cutPlane;
    }

    public void setCoronalCutPlane(int cutPlane) {
        coronalCutPlane = cutPlane;
    }

    /**
     * Set the directions of the cut planes in use from a picked octant.
     *
     * @param octant A bit mask from 0 to 7: bit 0 set turns the sagittal cut plane to the negative direction,
     * bit 1 likewise the coronal cut plane and bit 2 the axial cut plane; cleared bits select the positive
     * direction. Cut planes that are not in use are left unchanged.
     */
    public void setPickedOctant(int octant) {
        // Example: with only axial and sagittal in use, octant 3 sets sagittal to NEG through bit
        // 0 and axial to POS because bit 2 is clear, while coronal stays NONE despite bit 1.
        // Reading back with getPickedOctant then gives 1, not 3.
        if (isUsingAxialCutPlane()) {
            if ((octant & 0b100) != 0) {
                axialCutPlane = CUT_PLANE_DIR_NEG;
            } else {
                axialCutPlane = CUT_PLANE_DIR_POS;
            }
        }

        if (isUsingCoronalCutPlane()) {
            if ((octant & 0b010) != 0) {
                coronalCutPlane = CUT_PLANE_DIR_NEG;
            } else {
                coronalCutPlane = CUT_PLANE_DIR_POS;
            }
        }

        if (isUsingSagittalCutPlane()) {
            if ((octant & 0b001) != 0) {
                sagittalCutPlane = CUT_PLANE_DIR_NEG;
            } else {
                sagittalCutPlane = CUT_PLANE_DIR_POS;
            }
        }
    }

    public void setSagittalCutPlane(int cutPlane) {
        sagittalCutPlane = cutPlane;
    }

    public void setShowActivePlanes(int showActivePlanes) {
        this.showActivePlanes = showActivePlanes;
        // Both Mango flags are written on each call, so at most one ends up true; a level outside
        // the three constants clears both.
        mango.setViewStateAllPlanes(showActivePlanes == PLANES_ALL);
        mango.setViewStateMainPlane(showActivePlanes == PLANES_MAIN);
    }

    public void setShowCrosshairs(boolean showCrosshairs) {
        this.showCrosshairs = showCrosshairs;
        mango.setViewStateCrosshairs(showCrosshairs);
    }

    public void setShowOrientation(boolean showOrientation) {
        this.showOrientation = showOrientation;
        mango.setViewStateOrientationSurface(showOrientation);
    }

    /**
     * The position, shapes, slices, oblique, ruler, angle and dynamic ROI setters change only this
     * object and are not pushed to Mango.
     */
    public void setShowPosition(boolean showPosition) {
        this.showPosition = showPosition;
    }

    public void setShowShapes(boolean showShapes) {
        this.showShapes = showShapes;
    }

    public void setShowSlices(boolean showSlices) {
        this.showSlices = showSlices;
    }

    public void setUsingObliqueCutPlane(boolean usingObliqueCutPlane) {
        this.usingObliqueCutPlane = usingObliqueCutPlane;
    }

    /**
     * Every cut plane is reset to NONE, so a fresh instance has no cut plane in use until a setter
     * gives one a direction.
     */
    private void setDefaults() {
        showCrosshairs = DEFAULT_SHOW_CROSSHAIRS;
        showOrientation = DEFAULT_SHOW_ORIENTATION;
        showPosition = DEFAULT_SHOW_POSITION;
        showShapes = DEFAULT_SHOW_SHAPES;
        showSlices = DEFAULT_SHOW_SLICES;
        usingObliqueCutPlane = DEFAULT_USE_OBLIQUE;
        axialCutPlane = CUT_PLANE_DIR_NONE;
        coronalCutPlane = CUT_PLANE_DIR_NONE;
        sagittalCutPlane = CUT_PLANE_DIR_NONE;
        showActivePlanes = DEFAULT_SHOW_PLANES;
        showDynamicROI = DEFAULT_SHOW_DYNAMIC_ROI;
    }

    public boolean isShowRuler() {
        return showRuler;
    }

    public void setShowRuler(boolean showRuler) {
        this.showRuler = showRuler;
    }

    public boolean isShowAngle() {
        return showAngle;
    }

    public void setShowAngle(boolean showAngle) {
        this.showAngle = showAngle;
    }

    public boolean isShowDynamicROI() {
        return showDynamicROI;
    }

    public void setShowDynamicROI(boolean showDynamicROI) {
        this.showDynamicROI = showDynamicROI;
    }

}
