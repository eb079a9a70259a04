package edu.garsalio.ric.mango;

import edu.garsalio.ric.utilities.DisplayNumberFormatter;
import edu.garsalio.ric.utilities.FrameHeaderPanelUser;
import edu.garsalio.ric.utilities.JOptionPaneFocusable;
import edu.garsalio.ric.utilities.ListeningTextField;
import edu.garsalio.ric.utilities.ProgressBarListener;
import edu.garsalio.ric.utilities.multiThumbSlider.MThumbSliderUser;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.event.MenuListener;
import javax.swing.event.PopupMenuListener;

/**
 * Tool window that turns button and menu action commands into viewer and overlay changes.
 */
public class ToolBox extends JFrame implements MangoToolBox, ActionListener,
		ProgressBarListener, FrameHeaderPanelUser, PopupMenuListener,
		KeyListener, MenuListener, MThumbSliderUser, JSliderSpecialUser {
	private final Mango mango;

	private JMenuItem groupOverlayWindow, magicWandRange, setRangeItem, setRangeItem2, setRangeItem3, fixedTimeseries;
	
	private JCheckBoxMenuItem globalItem, linkedItem, editItem, paintItem, eraseItem, rectangleItem, ellipseItem,
			rectangleDrawItem, ellipseDrawItem, drawItem, lineItem, pointItem, addItem, preserveItem, removeItem,
			dilateItem, copyItem;
	
	private JButton coordinatesButton, roiButton, roiEditButton, overlayButton, voiButton;

	private DisplayNumberFormatter numberFormatter;
	
	protected OrthogonalViewer currentViewer;
	
	private ToolBoxState currentState;
	
	private JPopupMenu popupROIEdit, popupROI, popupOverlay, popupCoordinate;
	
	/**
	 * Times in milliseconds when each popup was last canceled; a new show needs more than 250 ms
	 * since then.
	 */
	private long popupROIEditTimeCanceled, popupROITimeCanceled, popupOverlayTimeCanceled,
			popupCoordinateTimeCanceled;
	
	private int roiColor;

	/**
	 * voiMode and fixedRange start true, and the other flags start false.
	 */
	protected boolean global, syncMode, overlayGroup, voiMode = true, fixedRange = true;
	
	/**
	 * Index 0 is the ROI icon and index 1 the VOI icon, matching voiMode false and true.
	 */
	public static final ImageIcon[] ICON_ROI_VOI = {(new ImageIcon(ToolBox.class.getResource("images/icon_roi.gif"))),
		(new ImageIcon(ToolBox.class.getResource("images/icon_voi.gif")))};
	
	//input dialog for the relative value range
	class InputDialogPanel extends JPanel {
		private final JTextField result;
		private final JLabel label;
		
		private static final long serialVersionUID = 1L;

		public InputDialogPanel(String labelText, String resultText) {
			result = new ListeningTextField(resultText, 4);
			label = new JLabel(labelText + " ");
			add(label);
			add(result);
			add(new JLabel("of Voxel Value"));
			setBorder(BorderFactory.createEmptyBorder(12, 0, 0, 0));
		}
		
		public String getResult() {
			return result.getText();
		}
	}

	/**
	 * Commands are matched by prefix or substring in this order, so a command containing an
	 * earlier pattern is taken by that branch first. Numbers are read from fixed offsets after the
	 * prefix.
	 */
	public void actionPerformed(final ActionEvent ae) {
		if (ae.getActionCommand().startsWith("coordinate space")) {
			// Only the last character is read, so coordinate space indexes stay within 0 to 9.
			// "coordinate space 3" gives 3.
			int index = Integer.parseInt(ae.getActionCommand().substring(
					ae.getActionCommand().length() - 1));
			currentViewer.setSelectedCoordinateSpaceTransform(index);
			updateCoordinate(4);
		} else if (ae.getActionCommand().equals("coordinatesButtonToggle")) {
			// only allow popup if it was not canceled based on a button press in the last quarter of a second
			final long timeSinceCancel = (new Date()).getTime() - popupCoordinateTimeCanceled;
			// A button press that cancels the open popup would otherwise reopen it at once.
			if (timeSinceCancel > 250) {
				updateCoordinatePopupMenu();
				popupCoordinate.show(coordinatesButton, 2, 35);
			}
		} else if (ae.getActionCommand().indexOf("roiButtonChosen") != -1) {
			// "roiButtonChosen" is 15 characters, so the rest is the color index.
			// "roiButtonChosen2" gives 2.
			roiColor = Integer.parseInt(ae.getActionCommand().substring(15));
			roiButton.setIcon(ICON_ROIS[roiColor]);
			mango.setCurrentROI(roiColor);
		} else if (ae.getActionCommand().equals("roiButtonToggle")) {
			// only allow popup if it was not canceled based on a button press in the last quarter of a second
			final long timeSinceCancel = (new Date()).getTime() - popupROITimeCanceled;
			if (timeSinceCancel > 250) {
				popupROI.show(roiButton, 2, 35);
			}
		} else if (ae.getActionCommand().equals("roiEditButtonToggle")) {
			// only allow popup if it was not canceled based on a button press in the last quarter of a second
			final long timeSinceCancel = (new Date()).getTime()
					- popupROIEditTimeCanceled;
			if (timeSinceCancel > 250) {
				popupROIEdit.show(roiEditButton, 2, 35);
			}
		} else if (ae.getActionCommand().equals("voiButtonToggle")) {
			voiMode = !voiMode;
			// Index 1 is the VOI icon and index 0 the ROI icon.
			voiButton.setIcon(ICON_ROI_VOI[voiMode ? 1 : 0]);
			
			currentViewer.updateVOIMode();
		} else if (ae.getActionCommand().equals("cameraButton")) {
			// Holding Shift changes the capture mode passed to doCapture.
			boolean isShiftDown = ((ae.getModifiers() & ActionEvent.SHIFT_MASK) != 0);
			Mango.getInstance().doCapture(isShiftDown, (Capturable)Mango.getCurrentViewer());
		} else if (ae.getActionCommand().indexOf("Get Info ") != -1) {
			// "Get Info " is 9 characters and the number after it is 1-based. "Get Info 0" gives
			// -1, the base volume; "Get Info 3" gives overlay 2.
			int index = Integer.parseInt(ae.getActionCommand().substring(9)) - 1;
			ScreenVolume aScreenVol = null;
			if (index == -1) {
				aScreenVol = currentViewer.screenVol;
			} else {
				aScreenVol = currentViewer.getOverlayManager().getOverlay(index);
			}
			new ImageInfoDialog(currentViewer, aScreenVol);
		} else if (ae.getActionCommand().indexOf("Transform to Talairach") != -1) {
			// "Transform to Talairach" is 22 characters, so offset 23 also skips the separator.
			// "Transform to Talairach 1" gives overlay 0.
			int index = Integer.parseInt(ae.getActionCommand().substring(23)) - 1;
			ScreenVolume aScreenVol = null;
			if (index == -1) {
				// The manual transform panel is shown only for the base volume.
				currentViewer.showTransformManualPanel();
				aScreenVol = currentViewer.screenVol;
			} else {
				aScreenVol = currentViewer.getOverlayManager().getOverlay(index);
			}
			aScreenVol.setTransformToTalairach();	
			currentViewer.addTransformPost();
			currentViewer.updateViewer();
		} else if (ae.getActionCommand().indexOf("Transform to MNI") != -1) {
			// "Transform to MNI" is 16 characters, so offset 17 also skips the separator.
			int index = Integer.parseInt(ae.getActionCommand().substring(17)) - 1;
			ScreenVolume aScreenVol = null;
			if (index == -1) {
				currentViewer.showTransformManualPanel();
				aScreenVol = currentViewer.screenVol;
			} else {
				aScreenVol = currentViewer.getOverlayManager().getOverlay(index);
			}
			aScreenVol.setTransformToMNI();	
			currentViewer.addTransformPost();
			currentViewer.updateViewer();
		} else if (ae.getActionCommand().indexOf("Reset Transform") != -1) {
			// "Reset Transform" is 15 characters, so offset 16 also skips the separator.
			int index = Integer.parseInt(ae.getActionCommand().substring(16)) - 1;
			ScreenVolume aScreenVol = null;
			if (index == -1) {
				currentViewer.showTransformManualPanel();
				aScreenVol = currentViewer.screenVol;
			} else {
				aScreenVol = currentViewer.getOverlayManager().getOverlay(index);
			}
			aScreenVol.setTransformToIdentity();	
			currentViewer.addTransformPost();
			currentViewer.updateViewer();
		} else if (ae.getActionCommand().equals("transformButtonToggle")) {
			doTransformButtonChosen(ae.getActionCommand());
		} else if (ae.getActionCommand().indexOf("Move Up ") != -1) {
			// "Move Up " is 8 characters and the number is 1-based.
			int index = Integer.parseInt(ae.getActionCommand().substring(8));			
			ScreenVolume anOverlay = currentViewer.getOverlayManager().getOverlay(index - 1);	
			currentViewer.getOverlayManager().moveOverlayUp(anOverlay);
			int indexNew = currentViewer.getOverlayManager().getIndex(anOverlay);
			// The overlay state is 1-based, so the index is read again after the move.
			currentState.overlay = indexNew + 1;
			currentState.screenVol = anOverlay;
			anOverlay.setHiddenState(false);
			updateOverlayPopupMenu();
			updateOverlayButtonIcons();
			updateOverlayButton();
			updateSlider();
			updateTextFieldState();
			currentViewer.clearOverlayData();
			currentViewer.updateScreenSlices();
			currentViewer.reorderSurfaceOverlays();
			updateSurfaceTextures();
		} else if (ae.getActionCommand().indexOf("Move Down ") != -1) {
			// "Move Down " is 10 characters and the number is 1-based.
			int index = Integer.parseInt(ae.getActionCommand().substring(10));	
			ScreenVolume anOverlay = currentViewer.getOverlayManager().getOverlay(index - 1);	
			currentViewer.getOverlayManager().moveOverlayDown(anOverlay);	
			int indexNew = currentViewer.getOverlayManager().getIndex(anOverlay);
			currentState.overlay = indexNew + 1;
			currentState.screenVol = anOverlay;
			anOverlay.setHiddenState(false);
			updateOverlayPopupMenu();
			updateOverlayButtonIcons();
			updateOverlayButton();
			updateSlider();
			updateTextFieldState();
			currentViewer.clearOverlayData();
			currentViewer.updateScreenSlices();
			currentViewer.reorderSurfaceOverlays();
			updateSurfaceTextures();
		} else if (ae.getActionCommand().indexOf("Hide ") != -1) {
			// "Hide " is 5 characters and the number is 1-based.
			int index = Integer.parseInt(ae.getActionCommand().substring(5));
			currentViewer.getOverlayManager().getOverlay(index - 1).toggleHiddenState();
			updateOverlayPopupMenu();
			updateOverlayButton();
			updateSlider();
			updateTextFieldState();
			currentViewer.clearOverlayData();
			currentViewer.updateScreenSlices();
			currentState.screenVol.notifyListenersOfChange(false);
			updateSurfaceTextures();
		} else if (ae.getActionCommand().indexOf("Region") == -1 && ae.getActionCommand().indexOf("Remove ") != -1) {
			// "Remove " is 7 characters and the number is 1-based.
			int index = Integer.parseInt(ae.getActionCommand().substring(7));
			currentViewer.removeOverlay(index - 1);
			updateOverlayPopupMenu();
			updateOverlayButtonIcons();
			updateOverlayButton();
			updateSlider();
			updateTextFieldState();
			currentViewer.clearOverlayData();
			currentViewer.updateScreenSlices();
			updateSurfaceTextures();
		} else if (ae.getActionCommand().indexOf("overlayButtonChosen") != -1) {
			doOverlayButtonChosen(ae.getActionCommand());
			updateSurfaceTextures();
		} else if (ae.getActionCommand().equals("overlayButtonToggle")) {
			// The overlay popup needs a current viewer; it is skipped when there is none.
			if (currentViewer != null) {
				// only allow popup if it was not canceled based on a button press in the last quarter of a second
				final long timeSinceCancel = (new Date()).getTime() - popupOverlayTimeCanceled;
				if (timeSinceCancel > 250) {
					popupOverlay.show(overlayButton, 2, 35);
				}
			}
		} else if (ae.getActionCommand().equals("linked")) {
			syncMode = linkedItem.isSelected();
			mango.setSyncState(syncMode);
		} else if (ae.getActionCommand().equals("global")) {
			global = globalItem.isSelected();
			if (global) {
				initializeGlobalState();
			} else {
				unsetGlobalState();
			}
			// A global change redoes the overlay grouping if grouping is on.
			if (overlayGroup)
				initializeGroupOverlay();
			updateOverlayButtonIcons();
			updateOverlayPopupMenu();
			updateOverlayButton();
			mango.notifyBaseImageOverlayListeners();
			mango.notifyOverlayImageOverlayListeners();
			mango.updateSurfaces();
		} else if (ae.getActionCommand().equals("fixedtimeseries")) {
			fixedRange = fixedTimeseries.isSelected();
		} else if (ae.getActionCommand().equals("group")) {
			overlayGroup = groupOverlayWindow.isSelected();
			if (overlayGroup) {
				initializeGroupOverlay();
				updateOverlayButtonIcons();
				updateOverlayPopupMenu();
				updateOverlayButton();
			}
			mango.notifyBaseImageOverlayListeners();
			mango.notifyOverlayImageOverlayListeners();
			mango.updateSurfaces();
		} else if (ae.getActionCommand().startsWith("LUT")) {
			String lutName;
			String action = ae.getActionCommand();
			int startParse, endParse, index;
			// The command needs the form "LUT <index> ... [<name>]", with a space after the index.
			// "LUT 2 [Gray]" gives index 2 and name "Gray".
			startParse = action.indexOf(" ") + 1;
			endParse = action.indexOf(" ", startParse);
			index = Integer.parseInt(action.substring(startParse, endParse));
			// This runs before setLUT and before currentState.screenVol is notified.
			doOverlayButtonChosen(index);
			startParse = action.indexOf("[") + 1;
			endParse = action.indexOf("]");
			lutName = action.substring(startParse, endParse);
			setLUT(lutName);
			currentState.screenVol.notifyListenersOfChange(false);
			updateSurfaceTextures();
		} else if (ae.getActionCommand().startsWith("atlas")) {
			// "atlas" is 5 characters. The rest is an atlas name, and "None" clears the atlas.
			String command = ae.getActionCommand().substring(5);
			if (command.equals("None")) {
				setAtlas(null);
			} else {
				setAtlasByName(command);
			}
		} else if (ae.getActionCommand().equals("Navigate Mode")) {
			// The argument names the tool group: 0 navigate, 1 edit/paint/erase and shapes, 2
			// drawing, 3 value-range tools.
			updateROIEditState(0);
		} else if (ae.getActionCommand().equals("Edit Mode")) {
			// Items in a group are made exclusive by hand, so each branch sets every item of its
			// group.
			editItem.setSelected(true);
			eraseItem.setSelected(false);
			paintItem.setSelected(false);
			updateROIEditState(1);
		} else if (ae.getActionCommand().equals("Paint Mode")) {
			editItem.setSelected(false);
			eraseItem.setSelected(false);
			paintItem.setSelected(true);
			updateROIEditState(1);
		} else if (ae.getActionCommand().equals("Erase Mode")) {
			editItem.setSelected(false);
			eraseItem.setSelected(true);
			paintItem.setSelected(false);
			updateROIEditState(1);
		} else if (ae.getActionCommand().equals("Rectangle Tool")) {
			rectangleItem.setSelected(true);
			ellipseItem.setSelected(false);
			updateROIEditState(1);
		} else if (ae.getActionCommand().equals("Ellipse Tool")) {
			rectangleItem.setSelected(false);
			ellipseItem.setSelected(true);
			updateROIEditState(1);
		} else if (ae.getActionCommand().equals("Draw Region as Rectangle")) {
			rectangleDrawItem.setSelected(true);
			ellipseDrawItem.setSelected(false);
			drawItem.setSelected(false);
			lineItem.setSelected(false);
			pointItem.setSelected(false);
			updateROIEditState(2);
		} else if (ae.getActionCommand().equals("Draw Region as Ellipse")) {
			rectangleDrawItem.setSelected(false);
			ellipseDrawItem.setSelected(true);
			drawItem.setSelected(false);
			lineItem.setSelected(false);
			pointItem.setSelected(false);
			updateROIEditState(2);
		} else if (ae.getActionCommand().equals("Trace Region")) {
			rectangleDrawItem.setSelected(false);
			ellipseDrawItem.setSelected(false);
			drawItem.setSelected(true);
			lineItem.setSelected(false);
			pointItem.setSelected(false);
			updateROIEditState(2);
		} else if (ae.getActionCommand().equals("Trace Line")) {
			rectangleDrawItem.setSelected(false);
			ellipseDrawItem.setSelected(false);
			drawItem.setSelected(false);
			lineItem.setSelected(true);
			pointItem.setSelected(false);
			updateROIEditState(2);
		} else if (ae.getActionCommand().equals("Add Points")) {
			rectangleDrawItem.setSelected(false);
			ellipseDrawItem.setSelected(false);
			drawItem.setSelected(false);
			lineItem.setSelected(false);
			pointItem.setSelected(true);
			updateROIEditState(2);
		} else if (ae.getActionCommand().equals("Add Region in Value Range")) {
			addItem.setSelected(true);
			preserveItem.setSelected(false);
			removeItem.setSelected(false);
			dilateItem.setSelected(false);
			copyItem.setSelected(false);
			updateROIEditState(3);
		} else if (ae.getActionCommand().equals("Preserve Region")) {
			addItem.setSelected(false);
			preserveItem.setSelected(true);
			removeItem.setSelected(false);
			dilateItem.setSelected(false);
			copyItem.setSelected(false);
			updateROIEditState(3);
		} else if (ae.getActionCommand().equals("Remove Region")) {
			addItem.setSelected(false);
			preserveItem.setSelected(false);
			removeItem.setSelected(true);
			dilateItem.setSelected(false);
			copyItem.setSelected(false);
			updateROIEditState(3);
		} else if (ae.getActionCommand().equals("Dilate/Erode Region")) {
			addItem.setSelected(false);
			preserveItem.setSelected(false);
			removeItem.setSelected(false);
			dilateItem.setSelected(true);
			copyItem.setSelected(false);
			updateROIEditState(3);
		} else if (ae.getActionCommand().equals("Copy Region")) {
			addItem.setSelected(false);
			preserveItem.setSelected(false);
			removeItem.setSelected(false);
			dilateItem.setSelected(false);
			copyItem.setSelected(true);
			updateROIEditState(3);
		} else if (ae.getActionCommand().equals("Set Tool Slice Range...")) {
			int mainSliceDirection = currentViewer.getMainSliceDirection();
			SliceRangePanel dialog = new SliceRangePanel(mango.getToolSliceRangeBelow(),mango.getToolSliceRangeAbove(),mainSliceDirection);
			Frame frame = Mango.getInstance().getDialogParentFrame();
			JOptionPaneFocusable jopf = new JOptionPaneFocusable(frame,dialog,"Set Tool Slice Range",3,null);
			int selection = jopf.show(true);
			// Only a selection of 0 applies the values; any other result leaves the range as it
			// was.
			if (selection == 0) {
				// The setter takes above then below, while the panel was built with below then
				// above.
				mango.setToolSliceRange(dialog.getAbove(), dialog.getBelow());
			}
		} else if (ae.getActionCommand().startsWith("Set Relative Value Range...")) {
			InputDialogPanel dialog = new InputDialogPanel("Within",
			"" + mango.getMagicWandRange());
			Frame frame = Mango.getInstance().getDialogParentFrame();
			JOptionPaneFocusable jopf = new JOptionPaneFocusable(frame,dialog,"Set Range",3,null);
			int selection = jopf.show(true);
			if (selection == 0) {
				// The current range stays if the text does not parse, and a negative entry is made
				// positive, so "-5" becomes 5.
				double size = mango.getMagicWandRange();
				try {
					size = Math.abs(Double.parseDouble(dialog.getResult()));
				} catch (Exception ex) {
				    //if not a number just keep the current range
				}
				mango.setMagicWandRange(size);
				// Setting a relative range also switches to the "Add Region in Value Range" tool.
				addItem.setSelected(true);
				preserveItem.setSelected(false);
				removeItem.setSelected(false);
				dilateItem.setSelected(false);
				copyItem.setSelected(false);
				updateROIEditState(3); //update the tools

				magicWandRange.setText("Set Relative Value Range... (" + numberFormatter.format(size) + ")");
			}
		} else if (ae.getActionCommand().startsWith("Set Explicit Value Range...")) {
			SmartToolsPanel dialog = new SmartToolsPanel(mango);
			Frame frame = Mango.getInstance().getDialogParentFrame();
			JOptionPaneFocusable jopf = new JOptionPaneFocusable(frame,dialog,"Set Range",-1,null);
			int selection = jopf.show(true);
			if (selection == 0) {
				double minResult = dialog.getMin();
				double maxResult = dialog.getMax();
				// The dialog reports "all values", so smart tools are on when it is unchecked.
				boolean isUsingSmartTools = !dialog.isUsingAllValues();
				boolean isUsingSmartToolsToggle = dialog.isUsingToggle();
				mango.setSmartToolsRangeMin(minResult);
				mango.setSmartToolsRangeMax(maxResult);
				mango.setUseSmartROITools(isUsingSmartTools);
				mango.setUsingSmartToolsToggle(isUsingSmartToolsToggle);
				// The explicit and relative ranges are exclusive. Only one of them shows its
				// value, and the relative item is disabled while explicit ranges are in use.
				if (!isUsingSmartTools) {
					setRangeItem.setText("Set Explicit Value Range...");
					setRangeItem2.setText("Set Explicit Value Range...");
					setRangeItem3.setText("Set Explicit Value Range...");
					magicWandRange.setText("Set Relative Value Range... ("
							+ numberFormatter.format(mango.getMagicWandRange())
							+ ")");
					magicWandRange.setEnabled(true);
				} else {
					setRangeItem.setText("Set Explicit Value Range... ("
							+ numberFormatter.format(minResult) + " to "
							+ numberFormatter.format(maxResult) + ")");
					setRangeItem2.setText("Set Explicit Value Range... ("
							+ numberFormatter.format(minResult) + " to "
							+ numberFormatter.format(maxResult) + ")");
					setRangeItem3.setText("Set Explicit Value Range... ("
							+ numberFormatter.format(minResult) + " to "
							+ numberFormatter.format(maxResult) + ")");
					magicWandRange.setText("Set Relative Value Range...");
					magicWandRange.setEnabled(false);
				}
			} 
		} else if (ae.getActionCommand().equals("Increase Tool Size")) {
			Mango.roiToolSize++;
		} else if (ae.getActionCommand().equals("Decrease Tool Size")) {
			// The size never drops below 0 here, while increases have no limit.
			if (Mango.roiToolSize > 0)
				Mango.roiToolSize--;
		}
	}
}
