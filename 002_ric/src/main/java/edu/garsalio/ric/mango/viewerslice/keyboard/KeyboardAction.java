/*
 * Binds each named keyboard command to a slice viewer action. Each instance holds one viewer and
 * one action name, both fixed at construction. When the binding fires, actionPerformed clears the
 * viewer's keyboard mode and stops if a toolbox text field has been touched or the label series
 * editor is showing. Otherwise it routes by name prefix to the ROI, navigation or miscellaneous
 * handler. Each handler matches the exact name through an equals chain, and a name that matches no
 * branch does nothing.
 */
package edu.garsalio.ric.mango.viewerslice.keyboard;

import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.utilities.DesktopUtilities;
import edu.garsalio.ric.volume.Bookmark;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class KeyboardAction extends AbstractAction {
	/**
	 * Target of every handler branch; also asked for its volume, main screen slice and frame.
	 */
	private final SliceViewer viewer;
	/**
	 * Compared by string value, so two constants with equal values would select the same branch.
	 */
	private final String actionName;
	
	//ROI related key connections
	public final static String ACTION_ROI = "ACTION_ROI"; 
	/**
	 * ACTION_ROI is the prefix actionPerformed tests with startsWith. Every ROI name here must
	 * begin with it, or actionPerformedROI is never reached for it.
	 */
	public final static String ACTION_ROI_SMALLER_TOOL_PRESSED = "ACTION_ROI_SMALLER_TOOL_PRESSED";
	public final static String ACTION_ROI_SMALLER_TOOL_RELEASED = "ACTION_ROI_SMALLER_TOOL_RELEASED";
	public final static String ACTION_ROI_DELETE = "ACTION_ROI_DELETE";
	public final static String ACTION_ROI_COMPLETE_LINE = "ACTION_ROI_COMPLETE_LINE";
	public final static String ACTION_ROI_TRANSLATE_UP = "ACTION_ROI_TRANSLATE_UP";
	public final static String ACTION_ROI_TRANSLATE_DOWN = "ACTION_ROI_TRANSLATE_DOWN";
	public final static String ACTION_ROI_TRANSLATE_LEFT = "ACTION_ROI_TRANSLATE_LEFT";
	public final static String ACTION_ROI_TRANSLATE_RIGHT = "ACTION_ROI_TRANSLATE_RIGHT";
	public final static String ACTION_ROI_DECREMENT_TOOL_SIZE = "ACTION_ROI_DECREMENT_TOOL_SIZE";
	public final static String ACTION_ROI_INCREMENT_TOOL_SIZE = "ACTION_ROI_INCREMENT_TOOL_SIZE";
	/**
	 * The value differs from the constant's name, but it still starts with the ACTION_ROI prefix,
	 * so routing works; only the value is compared.
	 */
	public final static String ACTION_ROI_QUICK_TOOL_KEY = "ACTION_ROI_QUICK_KEY";
	public final static String ACTION_ROI_RECENT_TOOL = "ACTION_ROI_RECENT_TOOL";
	public final static String ACTION_ROI_QUICK_COLOR_KEY = "ACTION_ROI_QUICK_COLOR_KEY";
	public final static String ACTION_ROI_QUICK_VISIBLE_KEY = "ACTION_ROI_QUICK_VISIBLE_KEY";
	public final static String ACTION_ROI_QUICK_CROSSHAIRS_KEY = "ACTION_ROI_QUICK_CROSSHAIRS_KEY";
	public final static String ACTION_ROI_QUICK_THRESHOLD_OUTSIDE_KEY = "ACTION_ROI_QUICK_THRESHOLD_OUTSIDE_KEY";
	public final static String ACTION_ROI_QUICK_THRESHOLD_INSIDE_KEY = "ACTION_ROI_QUICK_THRESHOLD_INSIDE_KEY";

	//Navigation related key connections
	public final static String ACTION_NAV = "ACTION_NAV";
	/**
	 * ACTION_NAV is the routing prefix for this group; each name below must begin with it to reach
	 * actionPerformedNav.
	 */
	public final static String ACTION_NAV_COORDINATE = "ACTION_NAV_COORDINATE";
	public final static String ACTION_NAV_ORIGIN = "ACTION_NAV_ORIGIN";
	public final static String ACTION_NAV_CENTER = "ACTION_NAV_CENTER";
	public final static String ACTION_NAV_AXIAL_INCREMENT = "ACTION_NAV_AXIAL_INCREMENT";
	public final static String ACTION_NAV_AXIAL_DECREMENT = "ACTION_NAV_AXIAL_DECREMENT";
	public final static String ACTION_NAV_CORONAL_INCREMENT = "ACTION_NAV_CORONAL_INCREMENT";
	public final static String ACTION_NAV_CORONAL_DECREMENT = "ACTION_NAV_CORONAL_DECREMENT";
	public final static String ACTION_NAV_SAGITTAL_INCREMENT = "ACTION_NAV_SAGITTAL_INCREMENT";
	public final static String ACTION_NAV_SAGITTAL_DECREMENT = "ACTION_NAV_SAGITTAL_DECREMENT";
	public final static String ACTION_NAV_SERIES_DECREMENT = "ACTION_NAV_SERIES_DECREMENT"; 
	public final static String ACTION_NAV_SERIES_INCREMENT = "ACTION_NAV_SERIES_INCREMENT"; 
	public final static String ACTION_NAV_ROTATE_VIEWS_CW = "ACTION_NAV_ROTATE_VIEWS_CW"; 
	public final static String ACTION_NAV_ROTATE_VIEWS_CCW = "ACTION_NAV_ROTATE_VIEWS_CCW"; 
	public final static String ACTION_NAV_SLICE_INCREMENT = "ACTION_NAV_SLICE_INCREMENT"; 
	public final static String ACTION_NAV_SLICE_DECREMENT = "ACTION_NAV_SLICE_DECREMENT";
	public final static String ACTION_NAV_ZOOM_TOGGLE = "ACTION_NAV_ZOOM_TOGGLE";
	public final static String ACTION_NAV_NEXT_BOOKMARK = "ACTION_NAV_NEXT_BOOKMARK";

	//Miscellaneous key connections
	public final static String ACTION_MISC = "ACTION_MISC";
	/**
	 * ACTION_MISC is the routing prefix for this group; each name below must start with it to
	 * reach actionPerformedMisc.
	 */
	public final static String ACTION_MISC_TOOLBOX = "ACTION_MISC_TOOLBOX";
	public final static String ACTION_MISC_TAKE_PICTURE = "ACTION_MISC_TAKE_PICTURE";
	public final static String ACTION_MISC_PIXEL_MODE_PRESSED = "ACTION_MISC_PIXEL_MODE_PRESSED";
	public final static String ACTION_MISC_PIXEL_MODE_RELEASED = "ACTION_MISC_PIXEL_MODE_RELEASED";
	public final static String ACTION_MISC_HELP = "ACTION_MISC_HELP";
	public final static String ACTION_MISC_SHIFT_MODE_ON = "ACTION_MISC_SHIFT_MODE_ON";
	public final static String ACTION_MISC_SHIFT_MODE_OFF = "ACTION_MISC_SHIFT_MODE_OFF";
	public final static String ACTION_MISC_META_MODE_ON = "ACTION_MISC_META_MODE_ON";
	public final static String ACTION_MISC_META_MODE_OFF = "ACTION_MISC_META_MODE_OFF";
	public final static String ACTION_MISC_ALT_MODE_ON = "ACTION_MISC_ALT_MODE_ON";
	public final static String ACTION_MISC_ALT_MODE_OFF = "ACTION_MISC_ALT_MODE_OFF";
	public final static String ACTION_MISC_ALTSHIFT_MODE_ON = "ACTION_MISC_ALTSHIFT_MODE_ON";
	public final static String ACTION_MISC_ALTSHIFT_MODE_OFF = "ACTION_MISC_ALTSHIFT_MODE_OFF";


	private static final long serialVersionUID = 1L;


	/**
	 * KeyboardMap creates one instance per name and stores it in the component's action map under
	 * that same name.
	 */
	public KeyboardAction(SliceViewer viewer, String actionName) {
		this.viewer = viewer;
		this.actionName = actionName;
	}
	
	/**
	 * Slice indices passed to the viewer are 0 for axial, 1 for coronal, 2 for sagittal and 3 for
	 * series, going by the branch names. The generic slice keys pass -1 instead.
	 */
	private void actionPerformedNav(){
		if(actionName.equals(ACTION_NAV_COORDINATE)) {
			viewer.selectCoordinate();
		}else if(actionName.equals(ACTION_NAV_ORIGIN)) {
			viewer.moveToOrigin();
		}else if(actionName.equals(ACTION_NAV_CENTER)) {
			viewer.moveToCenter();
		}else if(actionName.equals(ACTION_NAV_AXIAL_DECREMENT)) {
			// The decrement key is handled before increment here, unlike the other pairs; the
			// order has no effect because each name matches one branch.
			viewer.decrementSlice(0);
		}else if(actionName.equals(ACTION_NAV_AXIAL_INCREMENT)) {
			viewer.incrementSlice(0);
		}else if(actionName.equals(ACTION_NAV_CORONAL_INCREMENT)) {
			viewer.incrementSlice(1);
		}else if(actionName.equals(ACTION_NAV_CORONAL_DECREMENT)) {
			viewer.decrementSlice(1);
		}else if(actionName.equals(ACTION_NAV_SAGITTAL_INCREMENT)) {
			// With radiological mode on, the sagittal keys swap direction: the increment key
			// decrements index 2, and the decrement key below increments it.
			if(Mango.getInstance().isRadiologicalMode()) {
				viewer.decrementSlice(2);
			}else {
				viewer.incrementSlice(2);
			}
		}else if(actionName.equals(ACTION_NAV_SAGITTAL_DECREMENT)) {
			if(Mango.getInstance().isRadiologicalMode()) {
				viewer.incrementSlice(2);
			}else {
				viewer.decrementSlice(2);
			}
		}else if(actionName.equals(ACTION_NAV_SERIES_DECREMENT)) {
			viewer.decrementSlice(3);
		}else if(actionName.equals(ACTION_NAV_SERIES_INCREMENT)) {
			viewer.incrementSlice(3);
		}else if(actionName.equals(ACTION_NAV_ROTATE_VIEWS_CW)) {
			// Clockwise passes false and counter-clockwise passes true.
			viewer.toggleSliceViews(false);
		}else if(actionName.equals(ACTION_NAV_ROTATE_VIEWS_CCW)) {
			viewer.toggleSliceViews(true);
		}else if(actionName.equals(ACTION_NAV_SLICE_INCREMENT)) {
			viewer.incrementSlice(-1);
		}else if(actionName.equals(ACTION_NAV_SLICE_DECREMENT)) {
			viewer.decrementSlice(-1);
		}else if(actionName.equals(ACTION_NAV_ZOOM_TOGGLE)) {
			viewer.zoomToggle();
		}else if(actionName.equals(ACTION_NAV_NEXT_BOOKMARK)) {
			// Returns null when there is no next bookmark; then the position and title are left
			// unchanged.
			Bookmark bookmark = viewer.getVolume().getNextBookmark();
			if(bookmark != null) {
				viewer.setCurrentIndex(bookmark.getCoordinate());
				// The title is refreshed only after the index has actually moved.
				viewer.updateWindowTitle();
			}			
		}
	}
	
	/**
	 * Delete and the two quick threshold keys run without recording. Every other ROI name first
	 * records the pauseScriptForUserInput action, even when its branch then does nothing, such as
	 * a tool-size key outside ROI tool mode.
	 */
	private void actionPerformedROI(){
		if(actionName.equals(ACTION_ROI_DELETE)) {
			viewer.deleteAction(false);
		}else if(actionName.equals(ACTION_ROI_QUICK_THRESHOLD_OUTSIDE_KEY)) {	
			viewer.quickThresholdKeyPressed(false);
		}else if(actionName.equals(ACTION_ROI_QUICK_THRESHOLD_INSIDE_KEY)) {	
			viewer.quickThresholdKeyPressed(true);
		}else {
			viewer.recordAction("pauseScriptForUserInput");
			if(actionName.equals(ACTION_ROI_SMALLER_TOOL_PRESSED)) {
				// Press and release of the same key arrive as these two names, so the small tool
				// size lasts only while the key is held.
				viewer.setSmallROIToolSize(true);
			}else if(actionName.equals(ACTION_ROI_SMALLER_TOOL_RELEASED)) {
				viewer.setSmallROIToolSize(false);
			}else if(actionName.equals(ACTION_ROI_COMPLETE_LINE)) {
				viewer.getMainScreenSlice().makeLOI();
			}else if(actionName.equals(ACTION_ROI_TRANSLATE_UP)) {
				// Screen y grows downward, so up is (0, -1) and down is (0, 1).
				viewer.translate(0, -1);
			}else if(actionName.equals(ACTION_ROI_TRANSLATE_DOWN)) {
				viewer.translate(0, 1);
			}else if(actionName.equals(ACTION_ROI_TRANSLATE_LEFT)) {
				// Left and right swap only when both radiological mode is on and the main slice
				// reports itself radiological-sensitive. For example, left then gives (1, 0)
				// instead of (-1, 0).
				if(Mango.getInstance().isRadiologicalMode() && viewer.getMainScreenSlice().isRadiologicalSensitive()) {
					viewer.translate(1, 0);
				}else {
					viewer.translate(-1, 0);
				}
			}else if(actionName.equals(ACTION_ROI_TRANSLATE_RIGHT)) {
				if(Mango.getInstance().isRadiologicalMode() && viewer.getMainScreenSlice().isRadiologicalSensitive()) {
					viewer.translate(-1, 0);
				}else {
					viewer.translate(1, 0);
				}
			}else if(actionName.equals(ACTION_ROI_DECREMENT_TOOL_SIZE)) {
				if(viewer.isROIToolMode()) { //Disable when not in ROI tool mode.
					viewer.decrementROIToolSize();
				}
			}else if(actionName.equals(ACTION_ROI_INCREMENT_TOOL_SIZE)) {
				if(viewer.isROIToolMode()) { //Disable when not in ROI tool mode.
					viewer.incrementROIToolSize();
				}
			}else if(actionName.equals(ACTION_ROI_QUICK_TOOL_KEY)) {	
				// false selects the quick tool; the recent-tool key below passes true.
				viewer.quickROIToolKeyPressed(false);
			}else if(actionName.equals(ACTION_ROI_RECENT_TOOL)) {	
				viewer.quickROIToolKeyPressed(true);
			}else if(actionName.equals(ACTION_ROI_QUICK_COLOR_KEY)) {			
				viewer.quickROIColorKeyPressed();
			}else if(actionName.equals(ACTION_ROI_QUICK_VISIBLE_KEY)) {
				viewer.quickROIVisibleKeyPressed();			
			}else if(actionName.equals(ACTION_ROI_QUICK_CROSSHAIRS_KEY)) {
				// Reads the current crosshair state and sets its opposite, so each press flips it.
				viewer.setShowMainCrosshairs(!viewer.isShowingMainCrosshairs()); //Toggle

			}
		}
	}
	
	/**
	 * Most pairs here set a viewer mode on key press and clear it on release; KeyboardMap binds
	 * both halves of each pair.
	 */
	private void actionPerformedMisc(){
		if(actionName.equals(ACTION_MISC_TAKE_PICTURE)) {
			Mango.getInstance().getToolBox().takePicture();
		}else if(actionName.equals(ACTION_MISC_SHIFT_MODE_ON)) {
			viewer.setShiftKeyMode(true);
		}else if(actionName.equals(ACTION_MISC_SHIFT_MODE_OFF)) {
			viewer.setShiftKeyMode(false);
		}else if(actionName.equals(ACTION_MISC_META_MODE_ON)) {
			viewer.setMetaKeyMode(true);
		}else if(actionName.equals(ACTION_MISC_META_MODE_OFF)) {
			viewer.setMetaKeyMode(false);
		}else if(actionName.equals(ACTION_MISC_ALT_MODE_ON)) {
			viewer.setAltKeyMode(true);
		}else if(actionName.equals(ACTION_MISC_ALT_MODE_OFF)) {
			viewer.setAltKeyMode(false);
		}else if(actionName.equals(ACTION_MISC_ALTSHIFT_MODE_ON)) {
			viewer.setAltShiftKeyMode(true);
		}else if(actionName.equals(ACTION_MISC_ALTSHIFT_MODE_OFF)) {
			viewer.setAltShiftKeyMode(false);
		}else if(actionName.equals(ACTION_MISC_TOOLBOX)) {
			Mango.getInstance().getToolBox().toFront();
		}else if(actionName.equals(ACTION_MISC_PIXEL_MODE_PRESSED)) {
			viewer.setPixelMode(true);
		}else if(actionName.equals(ACTION_MISC_PIXEL_MODE_RELEASED)) {
			viewer.setPixelMode(false);
		}else if(actionName.equals(ACTION_MISC_HELP)) {
			// Opens the user guide page through DesktopUtilities.
			DesktopUtilities.openURL("http://viewer-docs.example/mango//userguide.html");
		}
	}

	/**
	 * Dispatches the action to the ROI, navigation or miscellaneous handler
	 * according to the prefix of actionName.
	 */
	@Override
	public void actionPerformed(ActionEvent ae) {
		// Runs before the guards, so the keyboard mode is cleared even when the command is then
		// ignored.
		viewer.clearKeyboardMode(); 
		
		//Exit keyboard commands when a TextField is touched.
		if(Mango.getInstance().getToolBox().isTextFieldMinTouched()) {
			return;
		}
		//Exit keyboard commands when a TextField is touched.
		if(Mango.getInstance().getToolBox().isTextFieldMinTouched()) {
			return;
		}
		//Exit keyboard commands when the Label Series Editor is open
		if(!Mango.getInstance().isApplet() && viewer.getViewerFrame().isShowingLabelSeriesEditor() ) {
			return;
		}
		
		// A name with none of the three prefixes falls through and is ignored.
		if(actionName.startsWith(ACTION_ROI)) {
			actionPerformedROI();
		}else if(actionName.startsWith(ACTION_NAV)) {
			actionPerformedNav();
		}else if(actionName.startsWith(ACTION_MISC)) {
			actionPerformedMisc();
		}
	}
}
