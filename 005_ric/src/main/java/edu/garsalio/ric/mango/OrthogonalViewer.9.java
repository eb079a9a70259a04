package edu.garsalio.ric.mango;
import edu.garsalio.ric.roi.LOIShapeUser;
import edu.garsalio.ric.roi.POIUser;
import edu.garsalio.ric.roi.ROIClipboardUser;
import edu.garsalio.ric.visualization.projection.ProjectionFrame;
import edu.garsalio.ric.visualization.surface.MangoSurfaceViewer;
import edu.garsalio.ric.visualization.surface.SurfaceRenderer;
import edu.garsalio.ric.visualization.surface.io.SurfaceIOListener;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.ImageDimensions;
import edu.garsalio.ric.volume.ImageStatsUser;
import edu.garsalio.ric.volume.VolumeListener;
import edu.garsalio.ric.volume.VolumeUser;
import edu.garsalio.ric.volume.VoxelDimensions;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.io.File;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

@SuppressWarnings("serial")
public class OrthogonalViewer extends BasicViewer implements
		ImageStatsUser, KeyListener, VolumeUser, VolumeListener,
		ROIClipboardUser, ViewerController, LOIShapeUser, POIUser,
		Capturable, MangoSurfaceViewer, SurfaceIOListener {

	// frame
	private ViewerFrame frame;

	// references
	private Mango mango;
	
	//////////////////////////////////////////////////////////
	private ToolBox toolBox;
	
	private ProjectionFrame projection;
	
	private SurfaceRenderer surfaceRender;

	protected ViewerSyncer viewerSyncer;

	// toolbox state
	private ToolBoxState toolBoxState;

	// for saving file after updating range
	private FileSaveAsChooser saveAsAfterRangeUpdate;
	
	private boolean checkRangeForBackgroundLoad;

	private boolean backgroundLoadRangeCheck;

	private boolean updatedPostLoadTimeseries;

	// Translates the shapes of the main slice within its plane
	protected void translate(int xTrans, int yTrans) {
		// Shapes move only when the image allows it and no progress bar or working state is
		// active.
		if (mainImage.canTranslate() && !toolBox.isProgressBarShowing() && !isInWorkingState()) {

			// Clipboard undo is reset before shapes move, so an undo cannot restore state from
			// before the translation.
			resetAllClipboardsUndo();
			
			poiManager.translate(getMainSliceNumber(), getMainSliceDirection(), xTrans, yTrans, roiManager.getCurrentROI());
			
			// Slice directions 0, 1 and 2 move the axial, coronal and sagittal LOIs. Any other
			// direction moves no LOIs.
			int sd = getMainSliceDirection();
			if(sd == 0)
				loiManagerAxial.translate(getMainSliceNumber(), xTrans, yTrans, roiManager.getCurrentROI());
			else if(sd == 1)
				loiManagerCoronal.translate(getMainSliceNumber(), xTrans, yTrans, roiManager.getCurrentROI());
			else if(sd == 2)
				loiManagerSagittal.translate(getMainSliceNumber(), xTrans, yTrans, roiManager.getCurrentROI());
			
			boolean didOperation = mainImage.incrementShape(xTrans, yTrans, roiManager.getCurrentROI());

			// When incrementShape reports it did nothing, the viewer is repainted here so the POI
			// and LOI moves still show.
			if (!didOperation) {
				updateViewer();
			}
			
		}
	}

	@Override
	public void updateRange(ScreenImage si) {
		ScreenVolume sv = (ScreenVolume)si;
		// In global mode the base image's range comes from the toolbox across images. Every other
		// image gets its range from its own volume.
		if (toolBox.isGlobal()) {
			if (sv.isBaseImage()) {
				toolBox.updateGlobalRange();
			} else {
				sv.getVolume().findMaxMinFast();
				sv.getVolume().updateMaxMin(sv);
			}
		} else {
			sv.getVolume().findMaxMinFast();
			sv.getVolume().updateMaxMin(sv);
		}
	}
	
	@Override
	public void updateImageRange() {
		if (toolBox.isGlobal()) {
			if (getToolBoxState().screenVol.isBaseImage()) {
				toolBox.updateGlobalRange();
			} else {
				getToolBoxState().screenVol.getVolume().findMaxMin(getToolBoxState().screenVol, false);
			}
		} else {
			getToolBoxState().screenVol.getVolume().findMaxMin(getToolBoxState().screenVol, false);
		}
	}
	
	public void updateMainImageCursor() {
		if(mainImage != null)
			mainImage.updateCursor();
	}

	@Override
	public void moveToCenter() {
		// Integer division picks the centre voxel. A 255 x 256 x 1 volume centres at (127, 128,
		// 0).
		setCurrentCoordinate(new Coordinate(volume.getXDim() / 2, volume.getYDim() / 2, volume.getZDim() / 2), true, -1);

		if (isSynced()) {
			viewerSyncer.sync(this, this.getCurrentCoordinate(), toolBox.getCoordinateType());
		}
		
		toolBox.updateMouseLabelOutOfBounds();
	}
	
	@Override
	public void moveToOrigin() {
		setCurrentCoordinate(screenVol.originImage, true, -1);
		
		if(isSynced()){
			viewerSyncer.sync(this, getCurrentCoordinate(), toolBox.getCoordinateType());
		}
		
		toolBox.updateMouseLabelOutOfBounds();
	}

	public void keyTyped(KeyEvent ke) {
		
	}

	@Override
	public void keyPressed(KeyEvent ke) {
		int keyCode = ke.getKeyCode();
		char keyChar = ke.getKeyChar();

		// typed keys go to the min/max text field while it is being edited
		if (toolBox.textFieldMinTouched) {
			if (keyCode == KeyEvent.VK_ENTER) {
				toolBox.updateTextFieldValues();
			} else if (keyCode == KeyEvent.VK_DELETE
					|| keyCode == KeyEvent.VK_BACK_SPACE) {
				toolBox.deleteTextFieldMinText();
			} else if (keyCode == KeyEvent.VK_LEFT) {
				toolBox.moveTextFieldMinCursor(true);
			} else if (keyCode == KeyEvent.VK_RIGHT) {
				toolBox.moveTextFieldMinCursor(false);
			} else if (Character.isLetterOrDigit(keyChar) || keyChar == '.'
								|| keyChar == '-') {
				toolBox.addTextFieldMinText("" + ke.getKeyChar());
			}

			return;
		} else if (toolBox.textFieldMaxTouched) {
			if (keyCode == KeyEvent.VK_ENTER) {
				toolBox.updateTextFieldValues();
			} else if (keyCode == KeyEvent.VK_DELETE
						|| keyCode == KeyEvent.VK_BACK_SPACE) {
				toolBox.deleteTextFieldMaxText();
			} else if (keyCode == KeyEvent.VK_LEFT) {
				toolBox.moveTextFieldMaxCursor(true);
			} else if (keyCode == KeyEvent.VK_RIGHT) {
				toolBox.moveTextFieldMaxCursor(false);
			} else if (Character.isLetterOrDigit(keyChar) || keyChar == '.'
								|| keyChar == '-') {
				toolBox.addTextFieldMaxText("" + ke.getKeyChar());
			}

			return;
		}

		// holding R shrinks the ROI tools
		if (keyCode == KeyEvent.VK_R) {
			Mango.roiToolSizeMultiplier = 0.25;
			mainImage.updateStructureElement();
			if (mainImage.isPressed()) {
				mainImage.doROIFill();
			}

			mainImage.repaint();
		}

		switch (keyCode) {
		case KeyEvent.VK_A:
			// Plain-letter shortcuts run only without the command modifier (Meta on Mac, Control
			// on Windows/Unix). Shortcuts such as P, C and 0 require it.
			if ((!ke.isMetaDown() && PlatformSpecificSafe.isMac)
					|| (!ke.isControlDown() && (PlatformSpecificSafe.isWindows || PlatformSpecificSafe.isUnix))) {
				setShowMainCrosshairs(!isShowingMainCrosshairs());
				frame.updateMenu();
			}
			
			break;
		case KeyEvent.VK_S:
			if ((!ke.isMetaDown() && PlatformSpecificSafe.isMac)
					|| (!ke.isControlDown() && (PlatformSpecificSafe.isWindows || PlatformSpecificSafe.isUnix))) {
				setViewerHideROI(!isViewerHideROI());
				updateViewer();
				frame.updateMenu();
			}

			break;
			// P = Take picture
		case KeyEvent.VK_P:
			if ((ke.isMetaDown() && PlatformSpecificSafe.isMac)
					|| (ke.isControlDown() && (PlatformSpecificSafe.isWindows || PlatformSpecificSafe.isUnix))) {
				toolBox.takePicture();
			}
			
			break;
			
			// F1 = Open User Guide
		case KeyEvent.VK_F1:
			new ViewerMenuAction(mango).openUserGuide();
			
			break;
			
		// throw the control panel to the front
		case KeyEvent.VK_T:
			if ((!ke.isMetaDown() && PlatformSpecificSafe.isMac)
					|| (!ke.isControlDown() && (PlatformSpecificSafe.isWindows || PlatformSpecificSafe.isUnix))) {
				toolBox.toFront();
			}

			break;

		case KeyEvent.VK_F:
			// Ignored while the mouse is pressed or dragging, so the tool does not change partway
			// through a stroke.
			if (mainImage.isDragging() || mainImage.isPressed()) {
				break;
			}

			if ((!ke.isMetaDown() && PlatformSpecificSafe.isMac)
					|| (!ke.isControlDown() && (PlatformSpecificSafe.isWindows || PlatformSpecificSafe.isUnix))) {
				// Shift jumps to the next recent tool. Otherwise the mode alternates between the
				// two quick-key tools, and any other current tool goes to the first.
				if (ke.isShiftDown()) {
					toolBox.setROIEditMode(mango.getNextRecentTool());
				} else {
					// set ROI edit mode to the next of quickKey options
					if (toolBox.getROIEditMode() == mango.getQuickKeyFirst()) {
						toolBox.setROIEditMode(mango.getQuickKeySecond());
						mango.setRecentTool(mango.getQuickKeySecond());
					} else {
						toolBox.setROIEditMode(mango.getQuickKeyFirst());
						mango.setRecentTool(mango.getQuickKeyFirst());
					}
				}

				// Switching tools drops unfinished polylines and rebuilds the tool's structure
				// element and cursor before repainting.
				mango.clearActivePolylines();
				mainImage.updateStructureElement();
				mainImage.updateCursor();
				paintAllSlices();
			}

			break;

		// ROI SIZE SHORTCUTS
		case KeyEvent.VK_MINUS:
			if (!ke.isControlDown() && !ke.isMetaDown() && isROIToolMode()) {
				decrementROIToolSize();
			}

			break;

		case KeyEvent.VK_EQUALS:
			// With the command modifier this zooms in and breaks out early, so the ROI tool size
			// is not also increased.
			if ((ke.isMetaDown() && PlatformSpecificSafe.isMac)
					|| (ke.isControlDown() && (PlatformSpecificSafe.isWindows || PlatformSpecificSafe.isUnix))) {
				new ViewerMenuAction(mango, this).actionPerformed("Zoom In");
				break;
			}

			if (!ke.isControlDown() && !ke.isMetaDown() && isROIToolMode()) {
				incrementROIToolSize();
			}

			break;

		// fill inside (with shift) or outside the selected ROI/VOI
		case KeyEvent.VK_0:
			if ((ke.isMetaDown() && PlatformSpecificSafe.isMac)
					|| (ke.isControlDown() && (PlatformSpecificSafe.isWindows || PlatformSpecificSafe.isUnix))) {
				if (ke.isShiftDown()) {
					if (isVOIMode() && hasSelectedROIs()) {
						doFillInsideVOI();
					} else if (!isVOIMode() && hasSelectedROIInCurrentSlice()) {
						doFillInsideROI();
					}
				} else if (isVOIMode() && hasSelectedROIs()) {
					doFillOutsideVOI();
				} else if (!isVOIMode() && hasSelectedROIInCurrentSlice()) {
					doFillOutsideROI();
				}
			}

			break;

		// Quit has no Mac branch here.
		case KeyEvent.VK_Q:
			if (ke.isControlDown()
					&& (PlatformSpecificSafe.isWindows || PlatformSpecificSafe.isUnix)) {
				new ViewerMenuAction(mango, this).actionPerformed("Quit");
			}

			break;

		// copy results to the clipboard, or move to the center
		case KeyEvent.VK_C:
			if ((ke.isMetaDown() && PlatformSpecificSafe.isMac)
					|| (ke.isControlDown() && (PlatformSpecificSafe.isWindows || PlatformSpecificSafe.isUnix))) {
				// used for clipboards
				if (Mango.resultsManager.isActive() && !hasSelected()) {
					Mango.resultsManager.copy();
				}
			} else if ((!ke.isMetaDown() && PlatformSpecificSafe.isMac)
					|| (!ke.isControlDown() && (PlatformSpecificSafe.isWindows || PlatformSpecificSafe.isUnix))) {
				if (volume != null) {
					moveToCenter();
					updateSurface();
				}
			}

			break;

		case KeyEvent.VK_V:
			if ((!ke.isMetaDown() && PlatformSpecificSafe.isMac)
					|| (!ke.isControlDown() && (PlatformSpecificSafe.isWindows || PlatformSpecificSafe.isUnix))) {
				incrementSlice(getMainSliceDirection());
			}

			break;

		case KeyEvent.VK_G:
			if ((!ke.isMetaDown() && PlatformSpecificSafe.isMac)
					|| (!ke.isControlDown() && (PlatformSpecificSafe.isWindows || PlatformSpecificSafe.isUnix))) {
				decrementSlice(getMainSliceDirection());
			}

			break;
		
		// Navigation short cuts
		case KeyEvent.VK_SPACE:
			toggleSliceViews((ke.getModifiersEx() & KeyEvent.SHIFT_DOWN_MASK) == KeyEvent.SHIFT_DOWN_MASK);
			break;
		// Shift moves the current shapes by one voxel in the plane; without Shift the arrows step
		// slices in directions 2 and 1.
		case KeyEvent.VK_LEFT:
			if (ke.isShiftDown()) {
				translate(-1, 0);
			} else {
				decrementSlice(2);
			}
			
			break;
		case KeyEvent.VK_RIGHT:
			if (ke.isShiftDown()) {
				translate(1, 0);
			} else {
				incrementSlice(2);
			}
			
			break;
		case KeyEvent.VK_UP:
			if (ke.isShiftDown()) {
				translate(0, -1);
			} else {
				decrementSlice(1);
			}
			
			break;
		case KeyEvent.VK_DOWN:
			if (ke.isShiftDown()) {
				translate(0, 1);
			} else {
				incrementSlice(1);
			}
			
			break;
		case KeyEvent.VK_PERIOD:
			incrementSlice(3);
			break;
		case KeyEvent.VK_COMMA:
			decrementSlice(3);
			break;
		case KeyEvent.VK_QUOTE:
		case KeyEvent.VK_PAGE_UP:
			decrementSlice(0);
			break;
		case KeyEvent.VK_SLASH:
		case KeyEvent.VK_PAGE_DOWN:
			incrementSlice(0);
			break;
			
		// Backspace falls through to the menu "Delete" when the results clipboard does not take
		// it. The Delete key only deletes from the results clipboard.
		case KeyEvent.VK_BACK_SPACE:
			// delete from the results clipboard when it is active
			if (Mango.resultsManager.isActive() && !hasSelected()) {
				Mango.resultsManager.delete();
			} else if (volume != null) {
				new ViewerMenuAction(mango, this).actionPerformed("Delete");
			}

			break;
		case KeyEvent.VK_DELETE:
			if (Mango.resultsManager.isActive() && !hasSelected()) {
				Mango.resultsManager.delete();
			}

			break;
		case KeyEvent.VK_ENTER:
			// make line of interest
			if (volume != null) {
				if (mainImage != null) {
					mainImage.makeLOI();
				}
			}
			break;
			
		case KeyEvent.VK_ALT:
			// A modifier pressed on its own, outside ROI mode, switches the selection mode and
			// primes the special navigation function. The mask test rejects it when any other
			// modifier is also held.
			if (!isROIMode() && (ke.getModifiers() & ~KeyEvent.ALT_MASK) == 0) {
				toolBox.setSelectionMode(2);
				setSpecialNavFunctionPrimed(true);
			}
			break;
		case KeyEvent.VK_META:
			if (!isROIMode() && (ke.getModifiers() & ~KeyEvent.META_MASK) == 0) {
				// Meta picks a different selection mode while zooming.
				if (isZooming()) {
					toolBox.setSelectionMode(3);
				} else {
					toolBox.setSelectionMode(1);
				}
				setSpecialNavFunctionPrimed(true);
			}
			break;
		case KeyEvent.VK_SHIFT:
			if (!isROIMode() && (ke.getModifiers() & ~KeyEvent.SHIFT_MASK) == 0) {
				toolBox.setSelectionMode(4);
				setSpecialNavFunctionPrimed(true);
			}
			break;
		
		// cycle the ROI color through the recent colors
		case KeyEvent.VK_D:
			// Ignored during a press or drag, so the ROI colour does not change partway through a
			// stroke.
			if (mainImage.isDragging() || mainImage.isPressed()) {
				break;
			}

			if ((!ke.isMetaDown() && PlatformSpecificSafe.isMac)
					|| (!ke.isControlDown() && (PlatformSpecificSafe.isWindows || PlatformSpecificSafe.isUnix))) {
				// set ROI color to the next of recent options
				toolBox.setROIColor(mango.getNextRecentColor(roiManager
						.getCurrentROI()));
			}
			break;

		// escape selects the current coordinate
		case KeyEvent.VK_ESCAPE:
			selectCoordinate();
			break;

		case KeyEvent.VK_O:
			if(volume == null)
				break;
			
			// O with no modifiers moves to the origin. With modifiers other than Shift it opens
			// the image dialog, passing which of Alt, Meta and Control were held.
			if(ke.getModifiers() == 0){
				moveToOrigin();
				updateSurface();
			} else if (!ke.isShiftDown()) {
				Mango.getInstance().doOpenImageDialog(ke.isAltDown(), ke.isMetaDown(), ke.isControlDown());
			}
			
			break;
		}
	}
	
	public void keyReleased(KeyEvent ke) {
		int keyCode = ke.getKeyCode();

		if (keyCode == KeyEvent.VK_R) {
			Mango.roiToolSizeMultiplier = 1;
			mainImage.updateStructureElement();
			if (mainImage.isPressed()) {
				mainImage.doROIFill();
			}
			
			mainImage.repaint();
		} else if (keyCode == KeyEvent.VK_SHIFT || keyCode == KeyEvent.VK_META || keyCode == KeyEvent.VK_ALT) {
			toolBox.setSelectionMode(0);
		}
		
		// Any key release un-primes the special navigation function, not only modifier releases.
		setSpecialNavFunctionPrimed(false);
	}

	protected void setSaveAsAfterRangeUpdate(FileSaveAsChooser fsac) {
		saveAsAfterRangeUpdate = fsac;
	}

	@Override
	public ScreenVolume getCurrentScreenVol() {
		return toolBoxState.screenVol;
	}

	public ImageDimensions getImageDimensions() {
		return volume.getImageDimensions();
	}

	public VoxelDimensions getVoxelDimensions() {
		return volume.getVoxelDimensions();
	}
	
	//////////////////////////////////////

	public void toFront() {
		frame.toFront();
	}

	public MangoViewerFrame getMangoViewerFrame() {
		return frame;
	}

	/**
	 * All named accelerators are cleared first, so an F key moved to another action is not left on
	 * both. Then each Mango.fActions entry gets the key from Constants.fKeyCodes at the same
	 * index.
	 */
	public void updateAllFunctionHotKeys(String[] allActionNames) {
		for (int ctr = 0; ctr < allActionNames.length; ctr++) {
			String text = allActionNames[ctr];

			// The "Surface - " prefix is 10 characters. Such items live in the surface frame's
			// menu and are skipped when no surface renderer exists.
			if (text.startsWith("Surface - ")) {
				if (surfaceRender != null) {
					text = text.substring(10);

					JMenuItem item = surfaceRender.getFrame().getMenuItem(text);
					if (item != null) {
						item.setAccelerator(null);
					}
				}
			} else {
				JMenuItem item = getViewerFrame().getViewerMenu().getMenuItem(text);
				if (item != null) {
					item.setAccelerator(null);
				}
			}
		}

		for (int ctr = 0; ctr < Mango.fActions.length; ctr++) {
			String text = Mango.fActions[ctr];

			if (text.startsWith("Surface - ")) {
				if (surfaceRender != null) {
					text = text.substring(10);

					JMenuItem item = surfaceRender.getFrame().getMenuItem(text);
					if (item != null) {
						item.setAccelerator(KeyStroke.getKeyStroke(Constants.fKeyCodes[ctr], 0));
					}
				}
			} else {

				JMenuItem item = getViewerFrame().getViewerMenu().getMenuItem(text);
				if (item != null) {
					item.setAccelerator(KeyStroke.getKeyStroke(Constants.fKeyCodes[ctr], 0));
				}
			}
		}
	}

	public File getCaptureDir() {
		return getLoadedFile().getParentFile();
	}

	/**
	 * The name is cut at the first dot, so "brain.nii.gz" becomes "brain". A name with no dot is
	 * used whole.
	 */
	public String getCaptureName() {
		String name = getLoadedFile().getName();
		
		if(name.indexOf(".") != -1) {
			name = name.substring(0, name.indexOf("."));
		}
		
		return name;
	}

	/**
	 * The first match wins: an active projection, then an active surface frame, otherwise the main
	 * image.
	 */
	public java.awt.image.BufferedImage captureImage() {
		BufferedImage img = null;

		if (projection != null
				&& projection != null
				&& projection.isActive()) {
			img = projection.getProjectionView().captureImage();
		} else if(surfaceRender != null
				&& surfaceRender.getFrame() != null
				&& surfaceRender.getFrame().isActive()) {
			img = surfaceRender.captureImage();
		} else {
			img = getMainImage();
		}

		return img;
	}

	public Point findGoodPluginWindowLocation(Dimension nextSize) {
		return DisplayInfo.getNextWindowLocation(frame, nextSize, null);
	}

	public Point findCenterRelativeToScreen(Dimension size) {
		return DisplayInfo.getCenterDialogLocation(frame, size);
	}

	public Point findCenterRelativeToViewer(Dimension size) {
		return DisplayInfo.getCenterDialogLocationRelative(frame, size);
	}

	public Dimension findCurrentDisplaySize() {
		return DisplayInfo
				.findSizeOfDisplay(DisplayInfo.findCurrentDisplayIndex(frame));
	}

	public Rectangle findCurrentDisplayBounds() {
		return DisplayInfo
				.findBoundsOfDisplay(DisplayInfo.findCurrentDisplayIndex(frame));
	}

	public Insets findCurrentDisplayInsets() {
		return DisplayInfo
				.findInsetsOfDisplay(DisplayInfo.findCurrentDisplayIndex(frame));
	}
	
	@Override
	public void setZoomFactor(double val, int sliceDirection) {
		super.setZoomFactor(val, sliceDirection);
		updateWindowTitle();
	}

	public void setLoadedFile(File file) {
	}
	
	public void setImageDimensions(int[] dims) {
	}
	
	public void setOrigin(Coordinate coor) {
	}
	
	public void setVoxelDimensions(float[] dims) {
	}
	
	
	public void updateRadiologicalMode(){
		axialImage.updateLabelPositions();
		axialImage.updateFinalTransform();
		
		coronalImage.updateLabelPositions();
		coronalImage.updateFinalTransform();
		
		sagittalImage.updateLabelPositions();
		sagittalImage.updateFinalTransform();
	}
	
	@Override
	@Deprecated
	public void startIndeterminateProgressBar() {
		super.startIndeterminateProgressBar();
	}
	
	@Override
	@Deprecated
	public void endIndeterminateProgressBar() {
		super.endIndeterminateProgressBar();
	}
	
	public void volumeDataLoaded(int volIndex) {
		// Inside the Runnable below, "this" is the anonymous class, so the viewer is kept in a
		// local to call updateImageRange on it.
		OrthogonalViewer viewer = this;
		// Deferred to the Swing event thread, so the calling thread does not touch the window
		// title, screen volume or toolbox itself.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (isImageLoaded()) {
					// update the window title
					if (frame != null) {
						updateWindowTitle();
					}
					
					// Only the first call after loading sets up the display range, and the flag
					// keeps later calls from resetting a range the user may have changed.
					if (!checkRangeForBackgroundLoad) {
						checkRangeForBackgroundLoad = true;
						backgroundLoadRangeCheck = true;

						// if the range is set, then use it
						if (volume.getDisplayMax() > volume.getDisplayMin()) {
							screenVol.setScreenMin(volume.getDisplayMin());
							screenVol.setScreenMax(volume.getDisplayMax());
							screenVol.updateScreenRatio();

							toolBox.updateCurrentState();
						} else {
							viewer.updateImageRange();
						}
					} else if (volume.getCurrentTimepoint() <= volIndex) {
						if (!updatedPostLoadTimeseries) {
							updatedPostLoadTimeseries = true;
							
							// update the screen slices once more after the timeseries has loaded
							updateScreenSlices();
						}
					}
				}
			}
		});
	}
	
}
