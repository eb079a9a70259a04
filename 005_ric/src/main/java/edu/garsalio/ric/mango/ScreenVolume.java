/*
 * Wraps a Volume with the display state an image viewer needs: a lookup table manager, a screen
 * intensity window (screenMin, screenMax), and the ratio that stretches that window over 0..MAX.
 * It also holds flags for hidden, negative, parametric and world-mode display. The instance
 * registers itself as a listener on the volume when it is built. clear detaches it, tells each
 * OverlayListener that the overlay is gone, and then drops its references. Setting either screen
 * bound, or calling updateMaxMin, recomputes the ratio, and the dynamic min and max turn the
 * lookup table's index bounds back into image values through the same window. The transform
 * helpers rewrite the volume's coordinate transform, while the index fields record which transform
 * is in use.
 */
package edu.garsalio.ric.mango;

import edu.garsalio.ric.volume.ImageVolume;
import edu.garsalio.ric.utilities.StringUtilities;
import Jama.Matrix;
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
	/**
	 * Display origin kept apart from the volume's own origin, which the transform setters read
	 * directly; clear sets it to null.
	 */
	protected Coordinate originImage = new Coordinate();
	private ClusterRejectionData clusterData;
	/**
	 * indexXform is the active transform index, reported for both world and index mode.
	 * mmModeTransformIndex starts at -1 and goes back to -1 whenever a transform is removed.
	 */
	private int indexXform, mmModeTransformIndex;
	private MangoExecutive user;
	private URI loadedFile;
	
	/**
	 * screenRatio holds MAX/(screenMax-screenMin), the display levels per image unit, unless
	 * setScreenRatio overrides it.
	 */
	private double screenMin, screenMax, screenRatio;
	private boolean isNegative, isHidden, isLoaded, isMMmode, isParametric;
	private final boolean isBaseImage;
	private boolean logical;
	private Object viewerToClose;
	private Vector<OverlayListener> listeners = new Vector<OverlayListener>();
	
	public static final int MAX=255;
	public static final double PARAMETRIC_MIN_POS = 1;
	public static final double PARAMETRIC_MIN_NEG = -1;
	
	/**
	 * This constructor registers for volume events but builds no lookup table manager, so
	 * lutManager stays null unless one of the other two constructors sets it.
	 */
	public ScreenVolume(Volume volume, URI file, boolean isBaseImage) {
		this.volume = volume;
		this.volume.addListener(this);
		loadedFile = file;
		this.isBaseImage = isBaseImage;
		mmModeTransformIndex = -1;
	}
	
	/**
	 * Builds the manager from a numeric type and initialises it before the ratio is computed.
	 * screenMin and screenMax are still 0 at this point, so the ratio is 255/0.0, which is
	 * positive infinity, until a bound is set.
	 */
	public ScreenVolume(Volume volume, URI file, int lutType, boolean isBaseImage) {
		this(volume, file, isBaseImage);
		lutManager = LookupTableManager.createLookupTableManager(lutType, isBaseImage);
		lutManager.initLUT();
		updateScreenRatio();
	}
	
	/**
	 * Asks the executive for a manager by name and falls back to type 0 when it returns null. With
	 * a null user no manager is made, so methods that go through lutManager (getAllText, getAlpha,
	 * isRed and others) need a non-null user here.
	 */
	public ScreenVolume(Volume volume, URI file, String name, boolean isBaseImage, MangoExecutive user) {
		this(volume, file, isBaseImage);
		this.user = user;
		if (this.user != null) {
			lutManager = this.user.createLUTManager(name, isBaseImage);
			if (lutManager == null) 
				lutManager = LookupTableManager.createLookupTableManager(0, isBaseImage);
			lutManager.initLUT();
		}
		updateScreenRatio();
	}
	
	public int getNumTransforms(boolean isWorld) {return 1;}
	
	/**
	 * Flips the hidden flag and returns the new state, so two calls restore the original.
	 */
	public boolean toggleHiddenState() {
		isHidden = !isHidden;
		return isHidden;
	}
	public void setScreenMin(double screenMin) {
		this.screenMin = screenMin;
		updateScreenRatio();
	}
	public void setScreenMax(double screenMax) {
		this.screenMax = screenMax;
		updateScreenRatio();
	}
	/**
	 * Example: screenMin 0 and screenMax 510 give 255/510 = 0.5 display levels per unit. Equal
	 * bounds give positive infinity, and screenMax below screenMin gives a negative ratio.
	 */
	public void updateScreenRatio() {
		screenRatio = (MAX)/(screenMax-screenMin);
	}
	/**
	 * Builds an HTML summary in this order: the base or overlay name, then for overlays only the
	 * statistic name and its description, then each intent parameter whose name is present and not
	 * "Not Used", and last the lookup table name.
	 */
	public String getAllText() {
        ImageIntent ii = volume.getImageIntent();
        DisplayNumberFormatter formatter = new DisplayNumberFormatter();
        String intentName = ii.getName();
        String intentDescription = ii.getDescription().trim();
        String intentP1Name = ii.getParameter1Name();
        String intentP2Name = ii.getParameter2Name();
        String intentP3Name = ii.getParameter3Name();
        double p1 = ii.getParameter1();
        double p2 = ii.getParameter2();
        double p3 = ii.getParameter3();
        String returnString = null;
        if(isBaseImage)
        	returnString = "<html>Base Image: "+getName()+"<p>";
        else
        	returnString = "<html>Overlay Image: "+getName()+"<p>";
    	if(!isBaseImage) {
    		returnString += "&nbsp &nbsp Statistic: " + intentName;
    		if (intentDescription != null && intentDescription.length() > 0) {
    			returnString += " (" + intentDescription + ")";
    		}
    		returnString += "<p>";
    	}
    	if (intentP1Name != null  &&  intentP1Name.length() > 0  &&  !intentP1Name.equals("Not Used")) {
    		returnString += "&nbsp &nbsp Parameter: " + intentP1Name + "=" + formatter.format(p1) + "<p>"; 
        }
    	if (intentP2Name != null  &&  intentP2Name.length() > 0  &&  !intentP2Name.equals("Not Used")) {
    		returnString += "&nbsp &nbsp Parameter: " + intentP2Name + "=" + formatter.format(p2) + "<p>"; 
        }
    	if (intentP3Name != null  &&  intentP3Name.length() > 0  &&  !intentP3Name.equals("Not Used")) {
    		returnString += "&nbsp &nbsp Parameter: " + intentP3Name + "=" + formatter.format(p3) + "<p>";
        }
    	
    	// lutManager must be non-null by this point.
    	returnString+="&nbsp &nbsp LUT: "+lutManager.getName()+"</html>";
    	return returnString;
	}
	
	/**
	 * Order matters here. The volume listener is removed, and OverlayListeners are told of the
	 * removal, before the list is emptied and nulled; otherwise none of them would receive
	 * overlayRemoved. The volume != null guard makes a second call do nothing. Because listeners
	 * is null afterwards, the listener methods must not be called on a cleared instance.
	 */
	public void clear() {
		if(volume != null) {
			volume.removeListener(this);
			notifyListenersOfRemoval();
			volume.clear(false); 
			volume = null; 
			lutManager=null;
			viewerToClose=null;
			originImage=null;
			listeners.clear();
			listeners = null;
			user=null;
			loadedFile = null;
		}
	}
	
	
	/**
	 * Resets the screen window to the whole image range. For example, image min -100 and max 155
	 * give a ratio of 255/255 = 1.
	 */
	public void updateMaxMin() {
		screenMin = volume.getImageMin();
		screenMax = volume.getImageMax();
		updateScreenRatio();
	}
	
	/**
	 * Runs when the volume drops a transform. It goes back to index 0, resets the mm-mode index to
	 * -1, and redraws the viewers when an executive is attached.
	 */
	public void transformRemoved() {
		setIndex(0);
		mmModeTransformIndex = -1;
		if (user !=null) {
			user.updateViewers();
		}
	}
	
	/**
	 * contains compares with equals, while hasOverlayListener below compares by identity. A
	 * listener equal to one already in the list is not added again.
	 */
	public void addOverlayListener(OverlayListener ol) {
		if (!listeners.contains(ol)) listeners.add(ol);
	}
	public boolean hasOverlayListener(OverlayListener ol) {
		Enumeration<OverlayListener> en = listeners.elements();
		while(en.hasMoreElements()) {
			if (en.nextElement() == ol) return true;
		}
		return false;
	}
	public void removeOverlayListener(OverlayListener ol) { listeners.remove(ol); }
	/**
	 * Calls overlayChanged on each listener in list order and passes the viewerChange flag through
	 * unchanged.
	 */
	public void notifyListenersOfChange(boolean viewerChange) {
		Enumeration<OverlayListener> en = listeners.elements();
		while(en.hasMoreElements()) {
			en.nextElement().overlayChanged(this, viewerChange);
		}
	}
	protected void notifyListenersOfRemoval() {
		Enumeration<OverlayListener> en = listeners.elements();
		while(en.hasMoreElements()) {
			en.nextElement().overlayRemoved(this);
		}
	}
	
	
	/**
	 * Loads the inverse of the MNI2TAL matrix, converted by the volume, as transform index 1 and
	 * keeps the volume's current origin. setTransformToMNI does the same with the forward matrix.
	 */
	public void setTransformToTalairach() {
		Coordinate origin = volume.getOrigin();
		double[][] transform = 
		volume.convertFromCoordinateTransform(Transform.MNI2TAL.inverse().getArrayCopy(), true, false,  null);
		volume.loadTransform(new Matrix(transform), 1, origin);
	}
	public void setTransformToMNI() {
		Coordinate origin = volume.getOrigin();
		double[][] transform = 
		volume.convertFromCoordinateTransform(Transform.MNI2TAL.getArrayCopy(), true, false, null);
		volume.loadTransform(new Matrix(transform), 1, origin);
	}
	/**
	 * The identity matrix goes in as index 0 with no origin, and its first conversion flag is
	 * false, unlike the two setters above.
	 */
	public void setTransformToIdentity() {
		double[][] transform = 
		volume.convertFromCoordinateTransform(Transform.IDENTITY.getArrayCopy(), false, false, null);
		volume.loadTransform(new Matrix(transform), 0, null);
	}
	public String toString() {
		// A cleared instance also prints this empty form, since clear nulls both fields.
		if (lutManager == null || loadedFile == null) {
			return "ScreenVolume [ ]";
		} else {
			return 
			"ScreenVolume [ " +
			"File=" + loadedFile.toString() + 
			" LUT=" +lutManager.toString()+
			" ScreenMin="+screenMin+
			" ScreenMax="+screenMax+
			" ]";
		}
	}
	
	public void setLogical(boolean state) { logical = state; }
	public boolean isLogical() { return logical; }
	public void setParametricState(boolean state) { isParametric = state; }
	public boolean isParametric() { return isParametric; }
	public boolean isLoaded() { return isLoaded; }
	public void setLoaded(boolean state) { isLoaded = state; }
	public LookupTableManager getLookupTableManager() { return lutManager; }
	public LookupTable getLookupTable() { return lutManager.getLookupTable(); }
	public void setMMmodeTransformIndex(int mmModeTransformIndex) { this.mmModeTransformIndex = mmModeTransformIndex; }
	/**
	 * Overlays always report 0; only a base image returns its stored index, which can be -1.
	 */
	public int getMMmodeTransformIndex() { return isBaseImage ? this.mmModeTransformIndex : 0; }
	public void setMMmode(boolean isMMmode) { this.isMMmode = isMMmode; }
	public boolean isMMmode() { return isMMmode; }
	public boolean isBaseImage() { return isBaseImage; }
	public boolean isNegative() { return isNegative; }
	public void setNegativeState(boolean state) { isNegative = state; }
	public Coordinate getOrigin() {
		return originImage;
	}
	public void setOrigin(Coordinate coor) { originImage = coor; return; }
	public int getCurrentTransform(boolean worldMode) { return indexXform; }
	public void setCurrentWorldTransform(int index) { setIndex(index); }
	/**
	 * A base image counts as world mode only once a transform other than index 0 is selected,
	 * while overlays always answer true. isIndexTransformMode applies the same test.
	 */
	public boolean isWorldTransformMode() { return isBaseImage ? indexXform > 0 : true; }
	public void setCurrentIndexTransform(int index) { setIndex(index); }
	public boolean isIndexTransformMode() { return isBaseImage ? indexXform > 0 : true; }
	public int getIndex() { return indexXform; }
	public void setIndex(int index) { indexXform = index; }
	public boolean isHidden() { return isHidden; }
	public void setHiddenState(boolean state) { isHidden = state; }
	public boolean isRed() { return lutManager.isRed(); }
	public boolean isGreen() { return lutManager.isGreen(); }
	public boolean isBlue() { return lutManager.isBlue(); }
	public int getMinLUT() { return lutManager.getMinLUT(); }
	public int getMaxLUT() { return lutManager.getMaxLUT(); }
	/**
	 * Clamps to 1 before log10, so the result is never negative: screenMin 0 or 0.5 both give 0,
	 * and 1000 gives 3.
	 */
	public double getScreenMinLog() { return Math.log10(Math.max(1, screenMin)); }
	public double getScreenMin() { return screenMin; }
	public double getScreenMaxLog() { return Math.log10(Math.max(1, screenMax)); }
	public double getScreenMax() { return screenMax; }
	
	public void setScreenRatio(double screenRatio) { this.screenRatio = screenRatio; }
	
	public Volume getVolume() { return volume; }
	public ImageVolume getImageVolume() { return volume; }
	public double getImageMin() { return volume.getImageMin(); }
	public double getImageMax() { return volume.getImageMax(); }
	public String getName() { return StringUtilities.makeNiceImageName(Utilities.getName(loadedFile)); }
	public URI getURI() { return loadedFile; }
	public void setURI(URI uri) { loadedFile = uri; }
	/**
	 * Applies the same 0..MAX stretch in log10 space. For example, screenMin 0 and screenMax 1000
	 * give 255/(3-0) = 85, and both bounds at or below 1 give 255/0.0, which is infinity.
	 */
	public double getScreenRatioLog() { return MAX/(getScreenMaxLog()-getScreenMinLog()); }
	public double getScreenRatio() { return screenRatio; }
	public int getAlpha() { return lutManager.getAlpha(); }
	/**
	 * Turns alpha 0..255 into a rounded transparency percent. Alpha 255 gives 0, alpha 128 gives
	 * 100 - (int)(50.196 + 0.5) = 50, and alpha 0 gives 100.
	 */
	public int getTransparency() { return 100-(int)((lutManager.getAlpha()/255.0)*100.0+0.5);  }
	/**
	 * Turns opacity 0..1 into alpha by rounding, so 0.5 gives round(127.5) = 128.
	 */
	public void setAlpha(double opacity) { lutManager.setAlpha((int)Math.round(255.0 * opacity)); }
	
	/**
	 * Maps the lookup table's min index back to an image value using a ratio recomputed from the
	 * bounds, so a setScreenRatio override has no effect here. For example, screenMin 0, screenMax
	 * 510 and min index 51 give 51/0.5 + 0 = 102.
	 */
	public double getDynamicScreenMin() { return lutManager.getMinLUT()/(MAX/(screenMax-screenMin))+screenMin; }
	public double getDynamicScreenMax() { return lutManager.getMaxLUT()/(MAX/(screenMax-screenMin))+screenMin; }
	public Object getViewerToClose() { return viewerToClose; }
	public void setViewerToClose(Object viewerToClose) { this.viewerToClose = viewerToClose; }
	
	/**
	 * Implements VolumeListener 
	 */
	public void volumeChanged(Volume volume, boolean forceUpdate) {}
	/**
	 * Each of these callbacks has an empty body, so volume events reach this object but change
	 * none of its state.
	 */
	public void volumeRangeChanged(Volume volume, Object source) {}
	public void volumeTimepointChanged(Volume volume) {}
	public void volumeTransformChanged(Volume volume) {}
	public void volumeTransformLoaded() {}
	public void volumeChanged() {}
	public void volumeDataLoaded(int viewportIndex) {}
	public void volumeLoaded(boolean loaded) {}
	public void volumeOperationCompleted(boolean success, Volume oldVolume) {}
	public void volumeRangeChanged(Volume volume, Object range, boolean fireTimepointChangedEvent) {}
	public void volumeReloaded(boolean reloaded) {}
	public void volumeRevertedToSaved(boolean reverted) {}
	public void volumeSaved(Volume previousVolume, boolean success, boolean saveAs, edu.garsalio.ric.mango.components.progressbar.ProgressBar progressBar, Volume volumeToClear, boolean isCopy, boolean sameThread) {}
    public ClusterRejectionData getClusterData() { return clusterData; }
    public void setClusterData(ClusterRejectionData clusterData) { this.clusterData = clusterData; }
	
}
