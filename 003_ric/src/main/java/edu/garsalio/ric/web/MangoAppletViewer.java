package edu.garsalio.ric.web;

import edu.garsalio.ric.volume.ImageStats;
import edu.garsalio.ric.mango.BasicController;
import edu.garsalio.ric.mango.BasicViewer;
import edu.garsalio.ric.mango.Crosssection;
import edu.garsalio.ric.mango.Histogram;
import edu.garsalio.ric.mango.MangoViewerFrame;
import edu.garsalio.ric.mango.OverlayManager;
import edu.garsalio.ric.mango.PlatformSpecificSafe;
import edu.garsalio.ric.mango.ProgressMeter;
import edu.garsalio.ric.mango.ScreenSlice;
import edu.garsalio.ric.mango.ScreenVolume;
import edu.garsalio.ric.mango.Timeseries;
import edu.garsalio.ric.mango.ToolBoxState;
import edu.garsalio.ric.mango.ViewerAssociated;
import edu.garsalio.ric.visualization.SurfaceBuildParameters;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.ImageVolume;
import edu.garsalio.ric.volume.Volume;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.net.URI;

import javax.swing.AbstractAction;
import javax.swing.OverlayLayout;
import javax.swing.SwingUtilities;

/**
 * The applet's slice viewer: one base image and its overlays shown in axial, coronal and sagittal
 * slices inside the applet. Images are read from URIs given by the page, one after the other: when
 * a load started with loadNext finishes, the applet is asked for the next one.
 */
public class MangoAppletViewer extends BasicViewer implements KeyListener, BasicController {

	private static final long serialVersionUID = 1L;
	public static final Color BACKGROUND_COLOR = new Color(200, 200, 200);

	private MangoApplet applet;
	private ToolBoxState toolBoxState;
	private boolean specialNavFunctionPrimed;
	private boolean isDead;
	/**
	 * The brush size of the ROI tools, shared by the three slices.
	 */
	private int roiToolSize = 3;
	/**
	 * Set while R is held down, to shrink the ROI tools to a quarter of their size.
	 */
	private double roiToolSizeMultiplier = 1.0;

	public MangoAppletViewer() { }

	public MangoAppletViewer(MangoApplet ma) {
		initialize(ma);
	}

	/**
	 * Binds the viewer to the applet and its tool box. Must run before any image is loaded.
	 */
	public void initialize(MangoApplet ma) {
		applet = ma;
		setExecutive(ma, ma.getToolBox());
		setBackground(BACKGROUND_COLOR);
		setFocusable(true);
		addKeyListener(this);
	}

	/**
	 * Loads the base image, e.g. the page's Image parameter. With an explicit range the screen
	 * range is set to min and max; otherwise the image's own display range is used. With loadNext
	 * the applet is asked for the next image once this one has loaded or failed.
	 */
	public void loadImage(final URI file, final String lutName, final boolean isPublic, final boolean isExplicitRange,
			final double min, final double max, final boolean loadNext) {
		Thread workThread = new Thread(new Runnable() {
			public void run() {
				boolean success = readBaseVolume(file, lutName, isPublic);

				if (success) {
					if (isExplicitRange) {
						screenVol.setScreenMin(min);
						screenVol.setScreenMax(max);
						screenVol.updateScreenRatio();
					}

					initializeViewer();
				}

				if (loadNext) {
					doNextLoad();
				}
			}
		});
		workThread.start();
	}

	@Override
	public void loadImage(final URI file, final boolean isPublic) {
		Thread workThread = new Thread(new Runnable() {
			public void run() {
				if (readBaseVolume(file, null, isPublic)) {
					initializeViewer();
				}
			}
		});
		workThread.start();
	}

	/**
	 * Reads the volume and makes its screen volume. Any failure ends the progress bar, is shown to
	 * the user and reported through volumeLoaded(false).
	 */
	private boolean readBaseVolume(URI file, String lutName, boolean isPublic) {
		try {
			startIndeterminateProgressBar();
			setLoadedURI(file);
			setPublic(isPublic);

			volume = new Volume();
			volume.addListener(this);
			volume.readFiles(file);
			volume.setProgressBarListener(applet.getToolBox());
			setOrientationCertainty(volume.getOrientationCertainty());

			screenVol = new ScreenVolume(volume, getLoadedURI(), lutName != null ? lutName : "Grayscale", true, applet);
			setLongestDim();
			return true;
		} catch (Exception ex) {
			System.err.println("loadImage(): " + ex.getMessage());
			endIndeterminateProgressBar();

			// A message about memory or storage means the image was too large to read.
			if (ex.getMessage() != null && (ex.getMessage().toLowerCase().indexOf("memory") != -1
					|| ex.getMessage().toLowerCase().indexOf("storage") != -1)) {
				applet.showOutOfMemoryMessage();
			} else {
				showErrorDialog("Problem loading image file!\n" + file, "Image Load Failed");
			}

			volumeLoaded(false);
		} catch (OutOfMemoryError memErr) {
			System.err.println("loadImage(): Out of memory!");
			endIndeterminateProgressBar();
			applet.showOutOfMemoryMessage();
			volumeLoaded(false);
		}

		return false;
	}

	/**
	 * Loads an overlay from the loader dialog, with the image's own display range.
	 */
	public void loadOverlay(URI file, String lutName, boolean isParametric, boolean isPublic) {
		loadOverlay(file, lutName, isParametric, false, 0, 0, 1, isPublic, false);
	}

	/**
	 * Loads an overlay, e.g. the page's Overlay2 parameter. A parametric overlay is shown as two
	 * screen volumes of the same data: the negative values in Blue-to-Green and the positive ones
	 * in Red-to-Yellow, so lutName is not used for it. alpha is the overlay's opacity, from 0 to 1.
	 */
	public void loadOverlay(final URI file, final String lutName, final boolean isParametric, final boolean isExplicitRange,
			final double min, final double max, final double alpha, final boolean isPublic, final boolean loadNext) {
		Thread workThread = new Thread(new Runnable() {
			public void run() {
				try {
					setNavigationDisabled(true);
					startIndeterminateProgressBar();

					Volume overlayVolume = new Volume();
					overlayVolume.addListener(MangoAppletViewer.this);
					overlayVolume.readFiles(file);
					overlayVolume.setProgressBarListener(applet.getToolBox());

					if (isParametric) {
						addOverlay(overlayVolume, file, "Blue-to-Green", true, isExplicitRange, min, max, alpha);
						addOverlay(overlayVolume, file, "Red-to-Yellow", false, isExplicitRange, min, max, alpha);
					} else {
						addOverlay(overlayVolume, file, lutName, false, isExplicitRange, min, max, alpha);
					}
				} catch (Exception ex) {
					System.err.println("loadOverlay(): " + ex.getMessage());

					if (ex.getMessage() != null && (ex.getMessage().toLowerCase().indexOf("memory") != -1
							|| ex.getMessage().toLowerCase().indexOf("storage") != -1)) {
						applet.showOutOfMemoryMessage();
					} else {
						showErrorDialog("Problem loading image file!\n" + file, "Image Load Failed");
					}
				} catch (OutOfMemoryError memErr) {
					System.err.println("loadOverlay(): Out of memory!");
					applet.showOutOfMemoryMessage();
				}

				endIndeterminateProgressBar();
				setNavigationDisabled(false);

				if (loadNext) {
					doNextLoad();
				}
			}
		});
		workThread.start();
	}

	private void addOverlay(final Volume overlayVolume, final URI file, final String lutName, final boolean isNegative,
			final boolean isExplicitRange, final double min, final double max, final double alpha) throws Exception {
		final ScreenVolume overlay = new ScreenVolume(overlayVolume, file, lutName, false, applet);

		if (isNegative) {
			overlay.setNegativeState(true);
			overlay.setParametricState(true);
		}

		// An overlay whose grid differs from the base image is placed by millimetres.
		if (!volume.getImageDimensions().equals(overlayVolume.getImageDimensions())
				|| !volume.getVoxelDimensions().equals(overlayVolume.getVoxelDimensions())) {
			overlay.setMMmode(true);
		}

		overlay.setAlpha(alpha);

		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				initializeOverlay(overlay, isExplicitRange, min, max);
			}
		});
	}

	/**
	 * Hands the load chain back to the applet on the Swing event thread, after the viewer has
	 * been set up.
	 */
	private void doNextLoad() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (applet != null) {
					applet.doNextLoad();
				}
			}
		});
	}

	/**
	 * Ends the load chain: navigation is back on and the tool box shows the loaded images.
	 */
	public void finishedLoading() {
		endIndeterminateProgressBar();
		setNavigationDisabled(false);

		if (isImageLoaded()) {
			getToolBox().updateCurrentState();
		}

		requestFocusInWindow();
	}

	/**
	 * Builds the slices, managers and layout for the loaded volume.
	 */
	@Override
	protected void initializeViewer() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					toolBoxState = new ToolBoxState();
					screenVol.setOrigin(volume.getOrigin());
					toolBoxState.baseVol = screenVol;
					toolBoxState.screenVol = screenVol;

					if (screenVol.getScreenMax() <= screenVol.getScreenMin()) {
						// An empty or inverted display range is replaced by the image range.
						if (volume.getDisplayMax() > volume.getDisplayMin()) {
							screenVol.setScreenMin(volume.getDisplayMin());
							screenVol.setScreenMax(volume.getDisplayMax());
						} else {
							volume.updateMaxMin(volume.findRangeSeriesSlowly());
							screenVol.setScreenMin(volume.getImageMin());
							screenVol.setScreenMax(volume.getImageMax());
						}
						screenVol.updateScreenRatio();
					}

					overlayManager = new OverlayManager(MangoAppletViewer.this);

					axialImage = new ScreenSlice(MangoAppletViewer.this);
					coronalImage = new ScreenSlice(MangoAppletViewer.this);
					sagittalImage = new ScreenSlice(MangoAppletViewer.this);

					// The main view is picked from the third character of the orientation, e.g.
					// "XYZ+--" gives axial.
					String orientation = volume.getOrientationString();
					if (orientation.charAt(2) == 'X') {
						mainImage = sagittalImage;
						lowerImageLeft = axialImage;
						lowerImageRight = coronalImage;
					} else if (orientation.charAt(2) == 'Y') {
						mainImage = coronalImage;
						lowerImageLeft = sagittalImage;
						lowerImageRight = axialImage;
					} else {
						mainImage = axialImage;
						lowerImageLeft = coronalImage;
						lowerImageRight = sagittalImage;
					}

					mainImage.setMainImageState(true, false, false);
					lowerImageLeft.setMainImageState(false, true, false);
					lowerImageRight.setMainImageState(false, false, true);

					// Axial is X,Y with depth Z, coronal is X,Z with depth Y, sagittal is Y,Z with
					// depth X.
					axialImage.setInitData(volume, overlayManager.getAllOverlays(), volume.getXDim(), volume.getYDim(), getLongestDim(), volume.getZDim(),
							volume.getXSize(), volume.getYSize(), volume.getZSize(), getLongestDimSize(), 0);
					coronalImage.setInitData(volume, overlayManager.getAllOverlays(), volume.getXDim(), volume.getZDim(), getLongestDim(), volume.getYDim(),
							volume.getXSize(), volume.getZSize(), volume.getYSize(), getLongestDimSize(), 1);
					sagittalImage.setInitData(volume, overlayManager.getAllOverlays(), volume.getYDim(), volume.getZDim(), getLongestDim(), volume.getXDim(),
							volume.getYSize(), volume.getZSize(), volume.getXSize(), getLongestDimSize(), 2);

					axialImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), coronalImage.getCurrentSlice());
					coronalImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), axialImage.getCurrentSlice());
					sagittalImage.setCrosshairPosition(coronalImage.getCurrentSlice(), axialImage.getCurrentSlice());

					mainImage.setShowCrosshairs(isShowingMainCrosshairs());
					lowerImageLeft.setShowCrosshairs(isShowingLowerCrosshairs());
					lowerImageRight.setShowCrosshairs(isShowingLowerCrosshairs());

					axialImage.setOrientationCertainty(getOrientationCertainty());
					coronalImage.setOrientationCertainty(getOrientationCertainty());
					sagittalImage.setOrientationCertainty(getOrientationCertainty());

					axialImage.setShowOrientation(isShowingOrientation());
					coronalImage.setShowOrientation(isShowingOrientation());
					sagittalImage.setShowOrientation(isShowingOrientation());

					updateShowOverlay();

					histogram = new Histogram(MangoAppletViewer.this);
					crosssection = new Crosssection(MangoAppletViewer.this);
					timeseries = new Timeseries(MangoAppletViewer.this);
					initializeROIManager();
					initializeLOIManagers();
					initializePOIManager();

					// The slices are laid out from the preferred width: the main slice on top and the
					// two lower slices, half its size, below it, together filling the viewer's height.
					int sliceWidth = (getHeight() - 12) * 2 / 3;
					setPreferredSize(new Dimension(sliceWidth + 8, getHeight()));

					setLayout(new OverlayLayout(MangoAppletViewer.this));
					add(lowerImageLeft);
					add(lowerImageRight);
					add(mainImage);
					validate();

					// Needs the slices laid out.
					calculateScreenSliceTransforms();

					MangoAppletViewer.super.initializeViewer();
					updateTransformMode();

					volumeLoaded(true);
				} catch (Exception ex) {
					System.err.println("initializeViewer(): " + ex.getMessage());
					ex.printStackTrace();
					endIndeterminateProgressBar();
					showErrorDialog("Problem initializing image!", "Image Load Failed");
					volumeLoaded(false);
				}
			}
		});
	}

	@Override
	public void volumeLoaded(boolean success) {
		setImageLoaded(success);

		if (success) {
			getToolBox().updateCurrentState();
			updateScreenSlices();
			repaint();
		}
	}

	@Override
	public void initializeOverlay(ScreenVolume overlay) {
		initializeOverlay(overlay, false, 0.0, 0.0);
	}

	/**
	 * Adds the overlay on top of the stack and makes it current. Without an explicit range the
	 * overlay's own display range is used, or its image range when that is empty.
	 */
	@Override
	public void initializeOverlay(ScreenVolume overlay, boolean explicit, double minScreen, double maxScreen) {
		if (!explicit) {
			Volume overlayVolume = overlay.getVolume();

			if (overlayVolume.getDisplayMax() > overlayVolume.getDisplayMin()) {
				minScreen = overlayVolume.getDisplayMin();
				maxScreen = overlayVolume.getDisplayMax();
			} else {
				overlayVolume.updateMaxMin(overlayVolume.findRangeSeriesSlowly());
				minScreen = overlayVolume.getImageMin();
				maxScreen = overlayVolume.getImageMax();
			}
		}

		resetOverlayTimeseries();

		overlayManager.addOverlay(overlay);
		// The new overlay is the top of the stack, so the 1-based count selects it.
		toolBoxState.overlay = overlayManager.getNumInStack();
		toolBoxState.screenVol = overlayManager.getOverlay(toolBoxState.overlay - 1);
		updateOverlays();

		overlay.setScreenMin(minScreen);
		overlay.setScreenMax(maxScreen);
		overlay.updateScreenRatio();

		getToolBox().updateCurrentState();

		if (isShowingCurrentOverlay()) {
			overlayManager.hideAll();
			overlay.setHiddenState(false);
		}

		getToolBox().updateOverlayPopupMenu();
		getToolBox().updateOverlayButton();
		clearOverlayData();
		updateScreenSlices();
		updateSurface();
	}

	/**
	 * Index 0 is the base image; overlay n is entry n - 1 of the overlay manager.
	 */
	@Override
	public void updateOverlayState(int overlayIndex) {
		if (overlayIndex == 0) {
			toolBoxState.overlay = 0;
			toolBoxState.screenVol = screenVol;
		} else {
			toolBoxState.overlay = overlayIndex;
			toolBoxState.screenVol = overlayManager.getOverlay(overlayIndex - 1);
		}
	}

	public void setCurrentVolumeIndex(int index) {
		updateOverlayState(index);
	}

	public int getCurrentVolumeIndex() {
		return toolBoxState.overlay;
	}

	@Override
	public void setCurrentOverlay(Volume vol) {
		// The tool box numbers overlays from 1.
		setCurrentVolumeIndex(overlayManager.getIndex(vol) + 1);
		getToolBox().updateCurrentState();
	}

	@Override
	public int getCurrentOverlayIndex() {
		return toolBoxState.overlay - 1;
	}

	@Override
	public int getCurrentOverlayCode() {
		return toolBoxState.overlay;
	}

	@Override
	public ScreenVolume getCurrentScreenVol() {
		return toolBoxState.screenVol;
	}

	@Override
	public Object getToolBoxStateObj() {
		return toolBoxState;
	}

	@Override
	public Volume getCurrentVolume() {
		return toolBoxState.screenVol.getVolume();
	}

	@Override
	public Volume getBaseVolume() {
		return toolBoxState.baseVol.getVolume();
	}

	/**
	 * Removes every transform of the base image, so it is shown in its own index space again.
	 */
	public void removeAllTransforms() {
		screenVol.setIndex(0);
		updateTransformMode();
		getToolBox().updateTransformPopupMenu();
		getToolBox().updateCurrentState();
		updateScreenSlices();
	}

	/**
	 * Called with the edit group being left (0 navigation, 1 paint, 2 trace, 3 magic wand) before
	 * the tool box switches tools. Leaving the trace tools drops an unfinished polyline.
	 */
	public void setROIEditToggle(int previousEditCode) {
		if (previousEditCode == 2) {
			clearPolyLine();
		}

		paintAllSlices();
	}

	/**
	 * Without surface rendering the applet cannot build a surface, and says so.
	 */
	public void buildSurface() {
		showWarningDialog("Surface rendering is not enabled for this page.", "Build Surface");
	}

	public void buildSurface(SurfaceBuildParameters params) {
		buildSurface();
	}

	public AbstractAction getSurfaceRenderAction() {
		return null;
	}

	@Override
	public boolean isWorldMode() {
		return getToolBox().isWorldMode();
	}

	@Override
	public boolean isVOIMode() {
		return getToolBox().isVOIMode();
	}

	@Override
	public boolean isCurrentScreenVolumeIndexTransformMode() {
		return toolBoxState.screenVol.isIndexTransformMode();
	}

	@Override
	public boolean isCurrentScreenVolumeWorldTransformMode() {
		return toolBoxState.screenVol.isWorldTransformMode();
	}

	@Override
	public boolean isCurrentScreenVolumeMMmode() {
		return toolBoxState.screenVol.isMMmode();
	}

	@Override
	public int getMMmodeTransformIndex() {
		return toolBoxState.screenVol.getMMmodeTransformIndex();
	}

	@Override
	public Coordinate getWorldOrigin() {
		return volume.getOrigin();
	}

	@Override
	public void showErrorDialog(String message, String title) {
		applet.showErrorDialog(message, title);
	}

	@Override
	public void showWarningDialog(String message, String title) {
		applet.showWarningDialog(message, title);
	}

	/**
	 * The applet shows one viewer inside the page, so it has no frame of its own.
	 */
	@Override
	public MangoViewerFrame getMangoViewerFrame() {
		return null;
	}

	@Override
	public Point getViewerLocation() {
		return getLocation();
	}

	@Override
	public Dimension getViewerSize() {
		return getPreferredSize();
	}

	/**
	 * Images always come from the page, never from a temporary file.
	 */
	@Override
	public boolean isTempImage() {
		return false;
	}

	@Override
	public void updateFrameMenu() {
		if (applet != null && applet.getViewerMenu() != null) {
			applet.getViewerMenu().updateMenu();
		}
	}

	@Override
	public void updateFrameEditMenu() {
		updateFrameMenu();
	}

	@Override
	public void updateWindowTitle() {
		if (applet != null) {
			applet.showStatus(getImageTitle());
		}
	}

	/**
	 * The page closes the applet, so closing only clears the viewer.
	 */
	@Override
	public boolean close() {
		if (!isClosing()) {
			setClosing(true);
			clear();
		}

		return true;
	}

	@Override
	public void setAsDead() {
		isDead = true;
	}

	@Override
	public ViewerAssociated[] getAllAssociatedWindows() {
		return new ViewerAssociated[0];
	}

	/**
	 * The applet has no function key settings.
	 */
	@Override
	public void updateAllFunctionHotKeys(String[] oldMainFunctionHotKeys) {
		getToolBox().updateFocusState();
	}

	@Override
	public void addTransformPost() {
		getToolBox().updateTransformPopupMenu();
		getScreenVolume().setIndex(1);
		updateTransformMode();
		getToolBox().updateCurrentState();
	}

	/**
	 * One step is 1% of the image's value range. Only the larger change applies: contrast narrows
	 * or widens the window on both sides, brightness moves it.
	 */
	@Override
	public void windowLevelChanged(int contrastChange, int brightnessChange) {
		ScreenVolume baseVol = toolBoxState.baseVol;
		double step = (baseVol.getImageMax() - baseVol.getImageMin()) * .01;
		double minFinal, maxFinal;

		if (Math.abs(contrastChange) > Math.abs(brightnessChange)) {
			minFinal = baseVol.getScreenMin() + (step * Math.signum(contrastChange));
			maxFinal = baseVol.getScreenMax() - (step * Math.signum(contrastChange));

			if (maxFinal <= minFinal) {
				minFinal = baseVol.getScreenMin();
				maxFinal = baseVol.getScreenMax();
			}
		} else {
			minFinal = baseVol.getScreenMin() + (step * Math.signum(brightnessChange));
			maxFinal = baseVol.getScreenMax() + (step * Math.signum(brightnessChange));
		}

		baseVol.setScreenMin(minFinal);
		baseVol.setScreenMax(maxFinal);

		getToolBox().updateTextFields();
		updateScreenSlices();
	}

	@Override
	public boolean isSpecialNavFunctionPrimed() {
		return specialNavFunctionPrimed;
	}

	/**
	 * The applet always uses the standard layout.
	 */
	@Override
	public boolean isOrthoWide() {
		return false;
	}

	@Override
	public void importROICompleted(Volume importVolume, Coordinate firstCoordFound) {
		if (importVolume != null) {
			importVolume.clearImage();
		}

		// An all-zero coordinate means nothing was found, and the position stays.
		if (firstCoordFound != null && !firstCoordFound.isAllZeros()) {
			setCurrentCoordinate(firstCoordFound, true, 0);
		}
	}

	/**
	 * The applet has no edit clipboard (MangoApplet.getEditClipboard gives none), so there is no
	 * clipboard to register this viewer with.
	 */
	@Override
	public void setClipboardUser() {
	}

	@Override
	public void incrementROIToolSize() {
		roiToolSize++;
		updateROITool();
	}

	@Override
	public void decrementROIToolSize() {
		if (roiToolSize > 0) {
			roiToolSize--;
			updateROITool();
		}
	}

	@Override
	public int getROIToolSize() {
		return (int) (roiToolSize * roiToolSizeMultiplier + 0.5);
	}

	private void updateROITool() {
		mainImage.updateStructureElement();

		if (mainImage.isPressed()) {
			mainImage.doROIFill();
		}

		mainImage.repaint();
	}

	/**
	 * Temporary files go below the user's home folder, as in the desktop program.
	 */
	public File getTempDir() {
		String suffix = "/Mango/MangoTempData";

		if (PlatformSpecificSafe.isMac) {
			suffix = "/Documents/MangoTempData";
		} else if (PlatformSpecificSafe.isWindows) {
			suffix = "\\MangoTempData";
		}

		return new File(System.getProperty("user.home", ".") + suffix);
	}

	@Override
	public void volumeDataLoaded(int volIndex) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (isImageLoaded()) {
					updateScreenSlices();
				}
			}
		});
	}

	@Override
	public void volumeTimepointChanged(Volume aVolume) {
		// With a fixed range the window stays; otherwise it follows the new timepoint's range.
		if (applet.getToolBox().isUsingFixedTimeseriesRange() || screenVol.getVolume() != aVolume) {
			return;
		}

		aVolume.updateMaxMin(aVolume.findRangeSeriesSlowly());
		screenVol.setScreenMin(aVolume.getImageMin());
		screenVol.setScreenMax(aVolume.getImageMax());
		screenVol.updateScreenRatio();
		getToolBox().updateCurrentState();
	}

	@Override
	public void volumeRevertedToSaved(boolean success) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				endIndeterminateProgressBar();
				setNavigationDisabled(false);
				updateScreenSlices();
				getToolBox().updateCurrentState();
			}
		});
	}

	public void volumeChanged() {
		if (isImageLoaded()) {
			updateWindowTitle();
			updateFrameMenu();
		}
	}

	public void volumeTransformLoaded() {
		updateTransformMode();
		getToolBox().updateTransformPopupMenu();
		updateScreenSlices();
	}

	/**
	 * After an image operation the range of the changed volume is found again, and the slices
	 * follow once it is known.
	 */
	public void volumeOperationCompleted(final boolean success, final Volume vol) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (success) {
					ImageStats.getImageStats(vol).findMaxMinFast(vol == volume ? screenVol : getCurrentScreenVol(), false);
				} else {
					showErrorDialog("Problem with that operation!", "Image Operation Failed");
				}

				updateFrameMenu();
			}
		});
	}

	public void volumeRangeChanged(Volume aVolume, Object source, boolean sameThread) {
		if (sameThread) {
			updateRange(aVolume);
		} else {
			final Volume changedVolume = aVolume;
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					updateRange(changedVolume);
				}
			});
		}
	}

	/**
	 * The screen range of the changed volume is reset to its new image range.
	 */
	private void updateRange(Volume aVolume) {
		if (!isImageLoaded()) {
			return;
		}

		ScreenVolume aScreenVol = (aVolume == volume) ? screenVol : overlayManager.getOverlay(aVolume);

		if (aScreenVol != null) {
			aScreenVol.setScreenMin(aVolume.getImageMin());
			aScreenVol.setScreenMax(aVolume.getImageMax());
			aScreenVol.updateScreenRatio();
			getToolBox().updateCurrentState();
			updateScreenSlices();
		}
	}

	/**
	 * The applet has no file to save to (MangoApplet.makeSaveFileChooser gives none), so a save
	 * only gives navigation back.
	 */
	public void volumeSaved(Volume vol, boolean success, boolean doReload, edu.garsalio.ric.mango.components.progressbar.ProgressBar pb,
			Volume overlayToClear, boolean isCopy, boolean sameThread) {
		endIndeterminateProgressBar();
		setNavigationDisabled(false);
	}

	public int getROIColor() {
		return getToolBox().getROIColor();
	}

	public void doClickMenuItem(String name) {
		applet.doAction(name);
	}

	public ProgressMeter makeProgressMeter() {
		return new edu.garsalio.ric.mango.components.progressbar.ProgressBar(applet.getToolBox(), "");
	}

	public ImageVolume makeNewVolume() {
		return new Volume();
	}

	public void keyTyped(KeyEvent ke) { }

	/**
	 * Arrow keys step the sagittal and coronal slices (with Shift they move the selected shapes),
	 * Page Up and Page Down the axial slice, comma and period the time series, and R held down
	 * shrinks the ROI tools.
	 */
	public void keyPressed(KeyEvent ke) {
		if (!isImageLoaded()) {
			return;
		}

		switch (ke.getKeyCode()) {
		case KeyEvent.VK_R:
			roiToolSizeMultiplier = 0.25;
			updateROITool();
			break;
		case KeyEvent.VK_MINUS:
			if (isROIToolMode()) {
				decrementROIToolSize();
			}
			break;
		case KeyEvent.VK_EQUALS:
			if (isROIToolMode()) {
				incrementROIToolSize();
			}
			break;
		case KeyEvent.VK_SPACE:
			toggleSliceViews(ke.isShiftDown());
			break;
		case KeyEvent.VK_LEFT:
			decrementSlice(2);
			break;
		case KeyEvent.VK_RIGHT:
			incrementSlice(2);
			break;
		case KeyEvent.VK_UP:
			decrementSlice(1);
			break;
		case KeyEvent.VK_DOWN:
			incrementSlice(1);
			break;
		case KeyEvent.VK_PERIOD:
			incrementSlice(3);
			break;
		case KeyEvent.VK_COMMA:
			decrementSlice(3);
			break;
		case KeyEvent.VK_PAGE_UP:
			decrementSlice(0);
			break;
		case KeyEvent.VK_PAGE_DOWN:
			incrementSlice(0);
			break;
		case KeyEvent.VK_ENTER:
			mainImage.makeLOI();
			break;
		case KeyEvent.VK_SHIFT:
			if (!isROIMode()) {
				getToolBox().setSelectionMode(4);
				specialNavFunctionPrimed = true;
			}
			break;
		default:
			break;
		}
	}

	public void keyReleased(KeyEvent ke) {
		if (!isImageLoaded()) {
			return;
		}

		if (ke.getKeyCode() == KeyEvent.VK_R) {
			roiToolSizeMultiplier = 1.0;
			updateROITool();
		} else if (ke.getKeyCode() == KeyEvent.VK_SHIFT) {
			getToolBox().setSelectionMode(0);
		}

		specialNavFunctionPrimed = false;
	}
}
