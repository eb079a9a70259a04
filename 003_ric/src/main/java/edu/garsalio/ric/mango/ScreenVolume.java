/*
 * Wraps a Volume for on-screen display, pairing it with a LookupTableManager and a display window
 * from screenMin to screenMax that screenRatio maps onto the 0 to 255 lookup range. Every
 * constructor registers the object as a listener on its volume, and clear() reverses that, tells
 * overlay listeners of the removal and nulls every reference, so later calls that reach volume,
 * lutManager or listeners throw NullPointerException. Overlay listeners sit in a Vector without
 * duplicates and are called in the order they were added. The transform helpers build a matrix,
 * convert it through the volume and load it at slot 0, while a single indexTransform field serves
 * both world and index modes.
 */
package edu.garsalio.ric.mango;

import edu.garsalio.ric.utilities.DisplayNumberFormatter;
import edu.garsalio.ric.utilities.Utilities;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.ImageIntent;
import edu.garsalio.ric.volume.Transform;
import edu.garsalio.ric.volume.TransformUser;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeListener;

import java.awt.image.LookupTable;
import java.net.URI;
import java.util.Enumeration;
import java.util.Vector;

public class ScreenVolume implements ScreenImage, TransformUser, VolumeListener {
	protected Volume volume;
	protected LookupTableManager lutManager;
	protected Coordinate originImage = new Coordinate();
	/**
	 * mmModeTransformIndex is -1 after construction and after transformRemoved(); indexTransform
	 * starts at 0 and is shared by world and index mode.
	 */
	protected int indexTransform, mmModeTransformIndex;

	private MangoExecutive user;
	private URI loadedFile;
	/**
	 * screenRatio is a cached value and goes stale unless updateScreenRatio() runs after screenMin
	 * or screenMax change, which both setters and updateMaxMin() do.
	 */
	private double screenMin, screenMax, screenRatio;
	private boolean isNegative, isHidden, isBaseImage, isLoaded, isMMmode,
			isParametric, logical;
	private Object viewerToClose;
	private Vector<OverlayListener> listeners = new Vector<OverlayListener>();

	public static final int MAX = 255;
	public static final double PARAMETRIC_MIN_POS = 2.0;
	public static final double PARAMETRIC_MIN_NEG = -2.0;

	public ScreenVolume(Volume aVolume, URI file, boolean baseImage) {
		volume = aVolume;
		volume.addListener(this);
		loadedFile = file;
		isBaseImage = baseImage;
		mmModeTransformIndex = -1;
	}

	public ScreenVolume(Volume aVolume, URI file, int lutIndex,
			boolean baseImage) {
		this(aVolume, file, baseImage);
		lutManager = LookupTableManager.createLookupTableManager(lutIndex,
				baseImage);
		lutManager.initLUT();
		updateScreenRatio();
	}

	public ScreenVolume(Volume aVolume, URI file, String lutName,
			boolean baseImage, MangoExecutive aUser) {
		this(aVolume, file, baseImage);
		user = aUser;
		// With a null user, lutManager stays null, so the LUT-backed getters such as getAllText,
		// getLookupTable and isRed throw, while toString still works.
		if (user != null) {
			lutManager = user.createLUTManager(lutName, baseImage);
			// If the executive cannot supply the named LUT, the table at index 0 is used instead.
			if (lutManager == null) {
				lutManager = LookupTableManager.createLookupTableManager(0,
						baseImage);
			}
			lutManager.initLUT();
		}
		// Both limits are still 0 here, so the ratio becomes 255.0 / 0.0, which is Infinity; this
		// is a double division and raises no exception.
		updateScreenRatio();
	}

	public int getNumTransforms(boolean isWorldMode) {
		if (isWorldMode) {
			return volume.getNumWorldTransforms();
		} else {
			return volume.getNumIndexTransforms();
		}

	}

	public boolean toggleHiddenState() {
		isHidden = !isHidden;
		return isHidden;
	}

	public void setScreenMin(double min) {
		screenMin = min;
		updateScreenRatio();
	}

	public void setScreenMax(double max) {
		screenMax = max;
		updateScreenRatio();
	}

	public void updateScreenRatio() {
		// Example: screenMin 0 and screenMax 1000 give 0.255 lookup steps per data unit; equal
		// limits give Infinity, and a max below the min gives a negative ratio.
		screenRatio = 255.0 / (screenMax - screenMin);
	}

	public String getAllText() {
		ImageIntent ii = volume.getImageIntent();
		DisplayNumberFormatter formatter = new DisplayNumberFormatter();
		// The description is trimmed, so a description of only whitespace counts as empty below
		// and adds no brackets.
		String intentName = ii.getName(), intentDescription = ii
				.getDescription().trim(), intentP1Name = ii
				.getParameter1Name(), intentP2Name = ii.getParameter2Name(), intentP3Name = ii
				.getParameter3Name();
		double p1 = ii.getParameter1(), p2 = ii.getParameter2(), p3 = ii
				.getParameter3();

		String returnString = null;
		if (isBaseImage) {
			returnString = "<html>Base Image: " + getName() + "<p>";
		} else {
			returnString = "<html>Overlay Image: " + getName() + "<p>";
		}
		// Only overlays show the statistic line, because base images carry no statistic intent in
		// this summary.
		if (!isBaseImage) {
			returnString += "&nbsp &nbsp Statistic: " + intentName;
			if (intentDescription != null && intentDescription.length() > 0)
				returnString += " (" + intentDescription + ")";
			returnString += "<p>";
		}
		// Each of the three parameters is listed only when its name is non-empty and not "Not
		// Used"; values go through DisplayNumberFormatter.
		if (intentP1Name != null && intentP1Name.length() > 0
				&& !intentP1Name.equals("Not Used")) {
			returnString += "&nbsp &nbsp Parameter: " + intentP1Name + "="
					+ formatter.format(p1) + "<p>";
		}
		if (intentP2Name != null && intentP2Name.length() > 0
				&& !intentP2Name.equals("Not Used")) {
			returnString += "&nbsp &nbsp Parameter: " + intentP2Name + "="
					+ formatter.format(p2) + "<p>";
		}
		if (intentP3Name != null && intentP3Name.length() > 0
				&& !intentP3Name.equals("Not Used")) {
			returnString += "&nbsp &nbsp Parameter: " + intentP3Name + "="
					+ formatter.format(p3) + "<p>";
		}
		returnString += "&nbsp &nbsp LUT: " + lutManager.getName() + "</html>";
		return returnString;
	}

	/**
	 * Detaches this image from its volume, notifies overlay listeners of the
	 * removal and releases all held references.
	 */
	public void clear() {
		// The null check turns a second clear() into a no-op, since volume is nulled below.
		if (volume != null) {
			volume.removeListener(this);
			// Listeners must be told before the Vector is emptied and nulled two steps later, or
			// they would never learn of the removal.
			notifyListenersOfRemoval();
			volume.clear();
			volume = null;
			lutManager = null;
			viewerToClose = null;
			originImage = null;
			listeners.clear();
			listeners = null;
			user = null;
			loadedFile = null;
		}
	}

	public void updateMaxMin() {
		screenMin = volume.getImageMin();
		screenMax = volume.getImageMax();
		updateScreenRatio();
	}

	/**
	 * Resets the transform selection after a transform has been removed and
	 * updates the viewers.
	 */
	public void transformRemoved() {
		// Resetting to 0 also makes isWorldTransformMode() and isIndexTransformMode() false for a
		// base image until a new transform is chosen.
		indexTransform = 0;
		mmModeTransformIndex = -1;
		if (user != null)
			user.updateViewers();
	}

	public void addOverlayListener(OverlayListener ol) {
		// Duplicates are found with equals(), while hasOverlayListener() compares by identity
		// (==).
		if (listeners.contains(ol) == false) {
			listeners.add(ol);
		}
	}

	public boolean hasOverlayListener(OverlayListener ol) {
		Enumeration<OverlayListener> en = listeners.elements();
		while (en.hasMoreElements()) {
			if (en.nextElement() == ol) {
				return true;
			}
		}
		return false;
	}

	public void removeOverlayListener(OverlayListener ol) {
		listeners.remove(ol);
	}

	public void notifyListenersOfChange() {
		Enumeration<OverlayListener> en = listeners.elements();
		while (en.hasMoreElements()) {
			en.nextElement().overlayChanged(this);
		}
	}

	protected void notifyListenersOfRemoval() {
		Enumeration<OverlayListener> en = listeners.elements();
		while (en.hasMoreElements()) {
			en.nextElement().overlayRemoved(this);
		}
	}

	public void setTransformToTalairach() {
		// Unlike setTransformToMNI, this uses the volume's original origin and the inverse of
		// Transform.mni2tal.
		Coordinate origin = volume.getOriginOriginal();
		double[][] transform = volume.convertFromCoordinateTransform(
				Transform.mni2tal.inverse().getArrayCopy(), true, false, null);
		volume.loadTransform(transform, 0, "Transform", 1, origin);
	}

	public void setTransformToMNI() {
		Coordinate origin = volume.getOrigin();
		double[][] transform = volume.convertFromCoordinateTransform(
				Transform.mni2tal.getArrayCopy(), true, false, null);
		volume.loadTransform(transform, 0, "Transform", 1, origin);
	}

	public void setTransformToIdentity() {
		double[][] transform = volume.convertFromCoordinateTransform(
				Transform.IDENTITY.getArrayCopy(), false, false, null);
		// The identity path passes 0 and no origin to loadTransform, whereas the two atlas paths
		// pass 1 and an origin.
		volume.loadTransform(transform, 0, "Transform", 0, null);
	}

	@Override
	public String toString() {
		if (lutManager != null && loadedFile != null) {
			return "ScreenVolume [ File=" + loadedFile.toString() + " LUT="
					+ lutManager.toString() + " ScreenMin=" + screenMin
					+ " ScreenMax=" + screenMax + " ]";
		} else {
			return "ScreenVolume [ ]";
		}
	}

	public void setLogical(boolean logical) {
		this.logical = logical;
	}

	public boolean isLogical() {
		return logical;
	}

	public void setParametricState(boolean parametric) {
		isParametric = parametric;
	}

	public boolean isParametric() {
		return isParametric;
	}

	public boolean isLoaded() {
		return isLoaded;
	}

	public void setLoaded(boolean loaded) {
		isLoaded = loaded;
	}

	public LookupTableManager getLookupTableManager() {
		return lutManager;
	}

	public LookupTable getLookupTable() {
		return lutManager.getLookupTable();
	}

	public void setMMmodeTransformIndex(int index) {
		mmModeTransformIndex = index;
	}

	public int getMMmodeTransformIndex() {
		// Overlays always report transform index 0; only a base image returns the stored value,
		// which may be -1.
		return isBaseImage ? mmModeTransformIndex : 0;
	}

	public void setMMmode(boolean mmMode) {
		isMMmode = mmMode;
	}

	public boolean isMMmode() {
		return isMMmode;
	}

	public boolean isBaseImage() {
		return isBaseImage;
	}

	public boolean isNegative() {
		return isNegative;
	}

	public void setNegativeState(boolean negative) {
		isNegative = negative;
	}

	public Coordinate getOrigin() {
		return originImage;
	}

	public void setOrigin(Coordinate coor) {
		originImage = coor;
	}

	public int getCurrentTransform(boolean isWorldMode) {
		// The isWorldMode argument is ignored because both modes share indexTransform.
		return indexTransform;
	}

	public void setCurrentWorldTransform(int index) {
		indexTransform = index;
	}

	public boolean isWorldTransformMode() {
		// A base image counts as being in transform mode only when a transform above index 0 is
		// selected; an overlay always does.
		return isBaseImage ? indexTransform > 0 : true;
	}

	public void setCurrentIndexTransform(int index) {
		indexTransform = index;
	}

	public boolean isIndexTransformMode() {
		return isBaseImage ? indexTransform > 0 : true;
	}

	public boolean isHidden() {
		return isHidden;
	}

	public void setHiddenState(boolean hidden) {
		isHidden = hidden;
	}

	public boolean isRed() {
		return lutManager.isRed();
	}

	public boolean isGreen() {
		return lutManager.isGreen();
	}

	public boolean isBlue() {
		return lutManager.isBlue();
	}

	public int getMinLUT() {
		return lutManager.getMinLUT();
	}

	public int getMaxLUT() {
		return lutManager.getMaxLUT();
	}

	public double getScreenMinLog() {
		// Values below 1 are clamped to 1 so the log is never negative or undefined: a screenMin
		// of -5 yields log10(1) = 0.
		return Math.log10(Math.max(1, screenMin));
	}

	public double getScreenMin() {
		return screenMin;
	}

	public double getScreenMaxLog() {
		return Math.log10(Math.max(1, screenMax));
	}

	public double getScreenMax() {
		return screenMax;
	}

	public void setScreenRatio(double ratio) {
		screenRatio = ratio;
	}

	public Volume getVolume() {
		return volume;
	}

	public double getImageMin() {
		return volume.getImageMin();
	}

	public double getImageMax() {
		return volume.getImageMax();
	}

	public String getName() {
		return Utilities.getName(loadedFile);
	}

	public URI getURI() {
		return loadedFile;
	}

	public void setURI(URI aFile) {
		loadedFile = aFile;
	}

	public double getScreenRatioLog() {
		// Example: screenMin 1 and screenMax 1000 give 255 / (3 - 0) = 85; if both limits are at
		// or below 1 the divisor is 0 and the result is Infinity.
		return MAX / (getScreenMaxLog() - getScreenMinLog());
	}

	public double getScreenRatio() {
		return screenRatio;
	}

	public int getAlpha() {
		return lutManager.getAlpha();
	}

	public int getTransparency() {
		// Converts alpha 0 to 255 into a rounded transparency percent: alpha 255 gives 0, alpha
		// 128 gives 100 - (int)(50.2 + 0.5) = 50, and alpha 0 gives 100.
		return 100 - (int) (((double) lutManager.getAlpha() / MAX) * 100 + .5);
	}

	public void setAlpha(double alpha) {
		// Takes an opacity fraction from 0 to 1: 0.5 becomes round(127.5) = 128.
		lutManager.setAlpha((int) Math.round(MAX * alpha));
	}

	public double getDynamicScreenMin() {
		// Maps the LUT's lower cut-off back into data units: with screenMin 0, screenMax 1000 and
		// a min LUT of 51, 51 / 0.255 + 0 = 200. The ratio is recomputed from the limits here, so
		// a value set by setScreenRatio() has no effect.
		return lutManager.getMinLUT()
				/ (MAX / (screenMax - screenMin)) + screenMin;
	}

	public double getDynamicScreenMax() {
		return lutManager.getMaxLUT()
				/ (MAX / (screenMax - screenMin)) + screenMin;
	}

	public Object getViewerToClose() {
		return viewerToClose;
	}

	public void setViewerToClose(Object aViewer) {
		viewerToClose = aViewer;
	}

	/**
	 * The listener callbacks are empty, so volume changes do not refresh screenMin, screenMax or
	 * the transform fields.
	 */
	@Override
	public void volumeChanged(Volume volume, boolean forceUpdate) {
	}

	@Override
	public void volumeRangeChanged(Volume volume, Object source) {
	}

	@Override
	public void volumeTimepointChanged(Volume volume) {
	}

	@Override
	public void volumeTransformChanged(Volume volume) {
	}
}
