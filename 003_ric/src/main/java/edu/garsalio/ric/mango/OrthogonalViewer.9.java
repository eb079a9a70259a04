package edu.garsalio.ric.mango;

import Jama.Matrix;
import edu.garsalio.ric.roi.LOIShapeUser;
import edu.garsalio.ric.roi.POIUser;
import edu.garsalio.ric.roi.ROIClipboardUser;
import edu.garsalio.ric.utilities.JOptionPaneFocusable;
import edu.garsalio.ric.visualization.SurfaceRender;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.ImageDimensions;
import edu.garsalio.ric.volume.ImageStatsUser;
import edu.garsalio.ric.volume.ImageVolume;
import edu.garsalio.ric.volume.Volume;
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
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class OrthogonalViewer extends SurfaceViewer implements ImageStatsUser, KeyListener, VolumeUser, VolumeListener,
		ROIClipboardUser, ViewerController, LOIShapeUser, POIUser, Capturable
{
	// system
	private ViewerFrame frame;

	// main members
	private Mango mango;
	private ToolBox toolBox;
	private ToolBoxState toolBoxState;
	private FileSaveAsChooser saveAsAfterRangeUpdate;

	// flags
	private boolean isTempImage;

	private boolean checkRangeForBackgroundLoad;
	private boolean backgroundLoadRangeCheck;

	/**
	 * Stays true after the first post-load refresh, so screen slices are redrawn only once per
	 * load.
	 */
	private boolean updatedPostLoadTimeseries;

	//---------------------------------------------
	// main keyPressed()
	//---------------------------------------------

	public void keyPressed(KeyEvent ke) {
		// get code of hit key
		int keyCode = ke.getKeyCode();
		char keyChar = ke.getKeyChar();

		// type into min text field
		if(toolBox.textFieldMinTouched)
		{
			if(keyCode == KeyEvent.VK_ENTER)
			{
				toolBox.updateTextFieldValues();
			}
			else if(keyCode == KeyEvent.VK_BACK_SPACE || keyCode == KeyEvent.VK_DELETE)
			{
				toolBox.deleteTextFieldMinText();
			} else if(keyCode == KeyEvent.VK_LEFT) { 
				toolBox.moveTextFieldMinCursor(true);
			} else if(keyCode == KeyEvent.VK_RIGHT) {
				toolBox.moveTextFieldMinCursor(false);
			} else if(Character.isLetterOrDigit(keyChar) || keyChar == '.' || keyChar == '-')
			{
				toolBox.addTextFieldMinText("" + ke.getKeyChar());
			}
		}
		
		// type into max text field
		else if(toolBox.textFieldMaxTouched)
		{
			if(keyCode == KeyEvent.VK_ENTER)
			{
				toolBox.updateTextFieldValues();
			}
			else if(keyCode == KeyEvent.VK_BACK_SPACE  || keyCode == KeyEvent.VK_DELETE)
			{
				toolBox.deleteTextFieldMaxText();
			} else if(keyCode == KeyEvent.VK_LEFT) {
				toolBox.moveTextFieldMaxCursor(true);
			} else if(keyCode == KeyEvent.VK_RIGHT) {
				toolBox.moveTextFieldMaxCursor(false);
			} else if(Character.isLetterOrDigit(keyChar) || keyChar == '.' || keyChar == '-')
			{
				toolBox.addTextFieldMaxText("" + ke.getKeyChar());
			}
		}
		
		else // not typing into any text fields
		{
			// scale ROI tool while R is held
			if(keyCode == KeyEvent.VK_R)
			{
				// Keeps the reduced ROI tool size only while R is held. keyReleased restores 1.0,
				// so both sides must change together. A fill already in progress is redone at the
				// new size.
				Mango.roiToolSizeMultiplier = 0.25;
				mainImage.updateStructureElement();
				if(mainImage.isPressed()) mainImage.doROIFill();
				mainImage.repaint();
			}
			
			switch(keyCode)
			{
					// previous slice
				case KeyEvent.VK_PAGE_UP:
				case 222:
					decrementSlice(0);
					break;

					// next slice
				case KeyEvent.VK_PAGE_DOWN:
				case KeyEvent.VK_SLASH:
					incrementSlice(0);
					break;

					// toggle view
				case KeyEvent.VK_SPACE:
					toggleSliceViews((ke.getModifiersEx() & KeyEvent.SHIFT_DOWN_MASK) == KeyEvent.SHIFT_DOWN_MASK);
					break;

					// arrow key actions
				case KeyEvent.VK_LEFT:
					if(ke.isShiftDown()) {
						translate(-1, 0);
					} else {
						decrementSlice(2);
					}
					break;

				case KeyEvent.VK_RIGHT:
					if(ke.isShiftDown()) {
						translate(1, 0);
					} else {
						incrementSlice(2);
					}
					break;

				case KeyEvent.VK_DOWN:
					if(ke.isShiftDown()) {
						translate(0, 1);
					} else {
						incrementSlice(1);
					}
					break;

				case KeyEvent.VK_UP:
					if(ke.isShiftDown()) {
						translate(0, -1);
					} else {
						decrementSlice(1);
					}
					break;

				case KeyEvent.VK_COMMA:
					decrementSlice(3);
					break;

				case KeyEvent.VK_PERIOD:
					incrementSlice(3);
					break;

					// selection mode while shift is held
				case KeyEvent.VK_SHIFT:
					// Selection mode turns on only when Shift is pressed alone. Any other held
					// modifier leaves it off.
					if(!isROIMode() && ((ke.getModifiers() & ~KeyEvent.SHIFT_MASK) == 0)) {
						toolBox.setSelectionMode(true);
					}
					break;

					// escape event
				case KeyEvent.VK_ESCAPE:
					selectCoordinate();
					break;

					// move to origin, or open an image when a modifier is held
				case KeyEvent.VK_O:
					if(volume != null) {
						// Any modifier except Shift opens the image dialog. Shift+O does nothing,
						// and only a bare O moves to the origin.
						if(ke.getModifiers() != 0) {
							if(!ke.isShiftDown()) {
								Mango.getInstance().doOpenImageDialog(ke.isAltDown(), ke.isMetaDown(), ke.isControlDown());
							}
						} else {
							moveToOrigin();
							updateSurface();
						}
					}
					break;

					// next ROI color
				case KeyEvent.VK_D:
					// && binds tighter than ||. On a Mac the hotkey fires only without Meta, and
					// on Windows or Unix only without Control, which leaves the command-key
					// combinations to the menus. It is also ignored mid-drag or mid-press.
					if(!mainImage.isDragging() && !mainImage.isPressed() && (!ke.isMetaDown() && PlatformSpecific.isMac || !ke.isControlDown() &&
							(PlatformSpecific.isWindows || PlatformSpecific.isUnix)))
					{
						toolBox.setROIColor(mango.getNextRecentColor(roiManager.getCurrentROI()));
					}
					break;

					// toggle tool
				case KeyEvent.VK_F:
					if(!mainImage.isDragging() && !mainImage.isPressed() && (!ke.isMetaDown() && PlatformSpecific.isMac || !ke.isControlDown() &&
							(PlatformSpecific.isWindows || PlatformSpecific.isUnix)))
					{
						// Shift steps through recent tools without recording one. Otherwise F
						// alternates between the two quick-key tools and records the one chosen.
						if(ke.isShiftDown())
						{
							toolBox.setROIEditMode(mango.getNextRecentTool());
						}
						else if(toolBox.getROIEditMode() == mango.getQuickKeyFirst())
						{
							toolBox.setROIEditMode(mango.getQuickKeySecond());
							mango.setRecentTool(mango.getQuickKeySecond());
						}
						else
						{
							toolBox.setROIEditMode(mango.getQuickKeyFirst());
							mango.setRecentTool(mango.getQuickKeyFirst());
						}

						// clear active polylines and redraw
						mango.clearActivePolylines();
						mainImage.updateStructureElement();
						mainImage.updateCursor();

						paintAllSlices();
					}
					break;

					// toggle ROI display
				case KeyEvent.VK_S:
					if(!ke.isMetaDown() && PlatformSpecific.isMac || !ke.isControlDown() && 
							(PlatformSpecific.isWindows || PlatformSpecific.isUnix)) {
						setViewerHideROI(!isViewerHideROI());
						updateViewer();
						frame.updateMenu();
					}
					break;

					// toggle main crosshairs
				case KeyEvent.VK_A:
					if(!ke.isMetaDown() && PlatformSpecific.isMac || !ke.isControlDown() && 
							(PlatformSpecific.isWindows || PlatformSpecific.isUnix)) {
						setShowMainCrosshairs(!isShowingMainCrosshairs());
						frame.updateMenu();
					}
					break;

					// copy results
				case KeyEvent.VK_C:
					// The break inside this block means the command-key form never falls through
					// to recentering, even when the results window is inactive.
					if(ke.isMetaDown() && PlatformSpecific.isMac || ke.isControlDown() &&
							(PlatformSpecific.isWindows || PlatformSpecific.isUnix))
					{

						if(Mango.resultsManager.isActive() && !hasSelected()) {
							Mango.resultsManager.copy();
						}
						break;
					}

					// recenter slices
					if(!ke.isMetaDown() && PlatformSpecific.isMac || !ke.isControlDown() &&
							(PlatformSpecific.isWindows || PlatformSpecific.isUnix)) {
						if(volume == null) {
							break;
						}

						moveToCenter();
						updateSurface();
					}
					break;

					// bring tool box to front
				case KeyEvent.VK_T:
					if(!ke.isMetaDown() && PlatformSpecific.isMac || !ke.isControlDown() &&
							(PlatformSpecific.isWindows || PlatformSpecific.isUnix)) {
						toolBox.toFront();
					}
					break;

					// shrink ROI tool
				case KeyEvent.VK_MINUS:
					if(!ke.isControlDown() && !ke.isMetaDown()) {
						if(isROIToolMode()) {
							decrementROIToolSize();
						}
					}
					break;

					// zoom in, or grow ROI tool
				case KeyEvent.VK_EQUALS:
					if((ke.isMetaDown() && PlatformSpecific.isMac) ||
							(ke.isControlDown() && (PlatformSpecific.isWindows || PlatformSpecific.isUnix))) {
						new ViewerMenuAction(mango, this).actionPerformed("Zoom In");
					} else if(!ke.isControlDown() && !ke.isMetaDown()) {
						if(isROIToolMode()) {
							incrementROIToolSize();
						}
					}
					break;

					// take picture
				case KeyEvent.VK_P:
					if(ke.isMetaDown() && PlatformSpecific.isMac || ke.isControlDown() &&
							(PlatformSpecific.isWindows || PlatformSpecific.isUnix))
					{
						toolBox.takePicture();
					}
					break;

					// fill inside (with shift) or outside ROI
				case '0':
					// The char '0' has the same code as VK_0. With Shift the fill goes inside,
					// otherwise outside. VOI mode needs any selected ROI, while slice mode needs
					// one in the current slice.
					if((ke.isMetaDown() && PlatformSpecific.isMac) ||
							(ke.isControlDown() && (PlatformSpecific.isWindows || PlatformSpecific.isUnix)))
					{
						if(ke.isShiftDown()) {
							if(isVOIMode() && hasSelectedROIs()) {
								doFillInsideVOI();
							} else if(!isVOIMode() && hasSelectedROIInCurrentSlice()) {
								doFillInsideROI();
							}
						} else {
							if(isVOIMode() && hasSelectedROIs()) {
								doFillOutsideVOI();
							} else if(!isVOIMode() && hasSelectedROIInCurrentSlice()) {
								doFillOutsideROI();
							}
						}
					}
					break;

					// quit
				case KeyEvent.VK_Q:
					// Quit is bound here only for Control on Windows and Unix.
					if(ke.isControlDown() && (PlatformSpecific.isWindows || PlatformSpecific.isUnix)) {
						new ViewerMenuAction(mango, this).actionPerformed("Quit");
					}
					break;

					// next slice in the main view
				case KeyEvent.VK_V:
					if(!ke.isMetaDown() && PlatformSpecific.isMac || !ke.isControlDown() &&
							(PlatformSpecific.isWindows || PlatformSpecific.isUnix))
					{
						incrementSlice(getMainSliceDirection());
					}

					break;

					// previous slice in the main view
				case KeyEvent.VK_G:
					if(!ke.isMetaDown() && PlatformSpecific.isMac || !ke.isControlDown() &&
							(PlatformSpecific.isWindows || PlatformSpecific.isUnix))
					{
						decrementSlice(getMainSliceDirection());
					}

					break;

					// make a LOI
				case KeyEvent.VK_ENTER:
					if(volume != null && mainImage != null) {
						mainImage.makeLOI();
					}

					break;

					// deletes ROI
				case KeyEvent.VK_BACK_SPACE:
					// With results active and nothing selected, Backspace deletes results instead
					// of ROIs.
					if(Mango.resultsManager.isActive() && !hasSelected()) {
						Mango.resultsManager.delete();
						break;
					}
					if(volume != null) {
						new ViewerMenuAction(mango, this).actionPerformed("Delete");
					}

					break;

					// deletes results
				case KeyEvent.VK_DELETE:
					if(Mango.resultsManager.isActive() && !hasSelected()) {
						Mango.resultsManager.delete();
					}
					break;

					// open user guide
				case KeyEvent.VK_F1:
					new ViewerMenuAction(mango).openUserGuide();
					break;

				default:
					break; 
			}
		}
	}

	public void keyReleased(KeyEvent ke) {
		// get code of released key
		int keyCode = ke.getKeyCode();

		//process reversal of the hotkey
		if(keyCode == KeyEvent.VK_R)
		{
			Mango.roiToolSizeMultiplier = 1.0;
			mainImage.updateStructureElement();
			if(mainImage.isPressed()) mainImage.doROIFill();
			mainImage.repaint();
		}

		// reset the selection mode
		else if(keyCode == KeyEvent.VK_SHIFT)
		{	
			// Releasing Shift always clears selection mode, even if the press did not set it.
			toolBox.setSelectionMode(false);
		}
	}

	protected void setSaveAsAfterRangeUpdate(FileSaveAsChooser fsac) {
		this.saveAsAfterRangeUpdate = fsac;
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

	public void toFront() {
		frame.toFront();
	}

	public MangoViewerFrame getMangoViewerFrame() {

		return frame;
	}

	/**
	 * Clearing must run before assigning presets, or the clear would erase them.
	 * Constants.fKeyCodes is indexed in step with Mango.fActions, so it must be at least as long.
	 */
	public void updateAllFunctionHotKeys(String[] allActionNames) {

		// first, reset all function hotkeys
		for(int ctr = 0; ctr < allActionNames.length; ctr++)
		{
			JMenuItem item = getViewerFrame().getViewerMenu().getMenuItem(allActionNames[ctr]);
			if(item != null)
			{
				item.setAccelerator(null);
			}
		}

		// then, set all preset function hotkeys
		for(int ctr = 0; ctr < Mango.fActions.length; ctr++)
		{
			JMenuItem item = getViewerFrame().getViewerMenu().getMenuItem(Mango.fActions[ctr]);
			if(item != null)
			{
				item.setAccelerator(KeyStroke.getKeyStroke(Constants.fKeyCodes[ctr], 0));
			}
		}

		// then do the surface render
		SurfaceRender render = getSurfaceRender();
		if(render != null)
		{
			render.updateAllFunctionHotKeys(allActionNames);
		}
	}
	
	public File getCaptureDir() {
		
		// Requires a loaded file. A bare file name without a parent yields a null directory.
		return getLoadedFile().getParentFile();
	}
	
	public String getCaptureName() {
		
		String name = getLoadedFile().getName();
		// The name is cut at the first dot, so "brain.nii.gz" gives "brain".
		if(name.indexOf(".") != -1) name = name.substring(0, name.indexOf("."));
		
		return name;
	}

	public BufferedImage captureImage() {
		
		BufferedImage img = null;

		// capture the surface render if its window is active
		if(surfaceRender != null && surfaceRender.getFrame() != null &&
			surfaceRender.getFrame().isActive())
		{
			img = surfaceRender.captureImage();
		}
		else img = getMainImage();
		
		return img;
	}
	
	public Point findGoodPluginWindowLocation(Dimension nextSize) {
		
		return DisplayInfo.getNextWindowLocation(frame, nextSize, null);
		
	}

	public Point findCenterRelativeToScreen(Dimension size)
	{
		return DisplayInfo.getCenterDialogLocation(frame, size);
	}

	public Point findCenterRelativeToViewer(Dimension size)
	{
		return DisplayInfo.getCenterDialogLocationRelative(frame, size);
	}

	public Dimension findCurrentDisplaySize()
	{
		return DisplayInfo.findSizeOfDisplay(DisplayInfo.findCurrentDisplayIndex(frame));
	}
	
	public Rectangle findCurrentDisplayBounds()
	{
		return DisplayInfo.findBoundsOfDisplay(DisplayInfo.findCurrentDisplayIndex(frame));
	}
	
	public Insets findCurrentDisplayInsets()
	{
		return DisplayInfo.findInsetsOfDisplay(DisplayInfo.findCurrentDisplayIndex(frame));
	}
	
	@Override
	public void setZoomFactor(double val, int sliceDirection) {
		
		super.setZoomFactor(val, sliceDirection);
		// The title is refreshed only after the superclass has applied the zoom.
		updateWindowTitle();

	}
	
	/**
	 * These setters intentionally do nothing for this viewer.
	 */
	public void setLoadedFile(File file) {}
	
	public void setImageDimensions(int[] dims) {}
	public void setOrigin(Coordinate coor) {}
	public void setVoxelDimensions(float[] dims) {}

	public void updateRadiologicalMode() {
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
	
	/**
	 * Load notifications are queued onto the Swing event thread. The first notification for a
	 * loaded image sets the display range. Each later one only waits for the current timepoint's
	 * data, so the screen slices are redrawn once.
	 */
	public void volumeDataLoaded(int volIndex) {
		
		final OrthogonalViewer viewer = this;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if(isImageLoaded())
				{
					if(frame != null) updateWindowTitle();
					
					// already doing a range check
					if(checkRangeForBackgroundLoad)
					{
						if(!updatedPostLoadTimeseries)
						{
							// The current timepoint's data is present once the loaded index
							// reaches it, e.g. timepoint 2 is ready when volume 2 or later
							// reports.
							if(volume.getCurrentTimepoint() <= volIndex)
							{
								updatedPostLoadTimeseries = true;
								updateScreenSlices();
							}
						}
					}
					else
					{
						// Both flags are set before any range work, so repeated notifications
						// never re-enter this branch.
						checkRangeForBackgroundLoad = true;
						backgroundLoadRangeCheck = true;
						
						// use the volume's display range if valid, otherwise compute the image range
						if(volume.getDisplayMax() > volume.getDisplayMin())
						{
							screenVol.setScreenMin(volume.getDisplayMin());
							screenVol.setScreenMax(volume.getDisplayMax());
							screenVol.updateScreenRatio();
							toolBox.updateCurrentState();
						}
						else viewer.updateImageRange();
					}
				}
			}
		});
	}
	
	@Override
	public void addTransform() {
		AddTransformPanel dialog = new AddTransformPanel(this);
		JOptionPaneFocusable jopf = new JOptionPaneFocusable(transformManualPanel, dialog, "Load Transform", JOptionPane.DEFAULT_OPTION, null);
		int selection = jopf.show();

		if(selection == JOptionPane.OK_OPTION)
		{	
			double[][] transform = dialog.getTransform();
			if(transform != null)
			{
				if(dialog.isCoordinate())
				{
					// rotation code: 0 = default, 1 = about origin, 2 = about current position
					int rotationCode = 0;
					Coordinate rotationCoord = null;
					if(dialog.isOriginAsCenter())
					{
						rotationCode = 1;
						rotationCoord = volume.getOrigin();
					}
					else if(dialog.isCurrentAsCenter())
					{
						rotationCode = 2;
						// Built in sagittal, coronal, axial order, which matches x, y, z.
						rotationCoord = new Coordinate(getSagittalSliceNumber(), getCoronalSliceNumber(), getAxialSliceNumber());
					}
					
					transform = getVolume().convertFromCoordinateTransform(transform, dialog.isOriginAsCenter(), dialog.isCurrentAsCenter(), rotationCoord);
					getVolume().loadTransform(transform, 0, "Transform", rotationCode, rotationCoord);
				}
				else if(dialog.isImage())
				{
					// Image and FSL transforms are converted to index space before loading. Only
					// the coordinate form takes a rotation center.
					transform = getVolume().convertToIndexTransform(transform);
					getVolume().loadTransform(transform, 0, "Transform", 0, null);
				}
				else if(dialog.isFSL())
				{
					transform = getVolume().convertToIndexTransform(transform);
					getVolume().loadFSLTransform(new Matrix(transform), 
						dialog.getReferenceOrientation(), dialog.getRefX(), dialog.getRefY(), dialog.getRefZ());
				}
				// Runs after any non-null transform, even when none of the three source types
				// matched.
				addTransformPost();
			}
			else
			{
				// A null transform is reported as a failed read and nothing is loaded.
				showErrorDialog("Problem reading that transform!", "Transform Load Failed");
			}
		}		
	}
	
	public void addTransformPost() {
		Mango.toolBox.updateTransformPopupMenu();
		// Set to the transform count after loading, before the panels are refreshed from it.
		getScreenVolume().indexTransform = getVolume().getNumIndexTransforms();
		
		updateTransformMode();
		updateTransformManualPanel();
		if(transformManualPanel != null) transformManualPanel.resetSliderTextFields();
		Mango.toolBox.updateCurrentState();
	}
	
	@Override
	public void saveFile(String text) {
		File oldFile = getLoadedFile();
		
		String fileName = oldFile.getName();
		File selectedFile = null;
		
		File startFile = null;
		// The name is cut at the first dot, e.g. "scan.nii.gz" becomes "scan.mat" and "scan"
		// becomes "scan.mat".
		if(fileName.indexOf(".") != -1)
		{
			startFile = new File(oldFile.getParent(), fileName.substring(0, fileName.indexOf(".")) + ".mat");
		}
		else
		{
			startFile = new File(oldFile.getParent(), fileName + ".mat");
		}
		
		selectedFile = mango.makeSaveFileChooser(getSaveDirectory(), startFile.getName());

		// A cancelled chooser returns null and nothing is written.
		if(selectedFile != null)
		{
			PrintWriter writer = null;
			try
			{
				writer = new PrintWriter(new BufferedWriter(new FileWriter(selectedFile)));
				writer.println(text);
			}
			catch(Exception e)
			{
				// Write failures are reported in a dialog and not rethrown.
				showErrorDialog("Problem writing file!", "File Write Error");
			}
			finally
			{
				if(writer != null)
				{
					// Close failures are ignored so they cannot hide the earlier outcome.
					try { writer.close(); } catch(Exception e) {}
				}
			}
		}
	}
	
	public int getROIColor() {
		return toolBox.getROIColor();
	}

	/**
	 * Marks this image as temporary.
	 */
	public void setAsTemp() {
		isTempImage = true;
	}
	
	public ImageVolume makeNewVolume() {
		return new Volume();
	}
	
	public void logToConsole(String str) {
		// Console messages go to standard error.
		System.err.println(str);
	}

}
