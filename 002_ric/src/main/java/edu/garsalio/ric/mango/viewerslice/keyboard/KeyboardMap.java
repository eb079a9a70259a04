/*
 * Installs the viewer's key bindings on a Swing component. Each registration puts a
 * KeyStroke-to-name entry in the component's WHEN_IN_FOCUSED_WINDOW input map. It also puts a
 * name-to-KeyboardAction entry in its action map, so keys fire while the window has focus even if
 * the component does not. createKeyboardMap registers the fixed table, and the array overload
 * loops over the single-key form. createActionByPlatform registers only when a requested platform
 * flag matches. The class has only static members and cannot be instantiated.
 */
package edu.garsalio.ric.mango.viewerslice.keyboard;

import edu.garsalio.ric.mango.platform.Platform;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;

import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.KeyStroke;

public final class KeyboardMap {
  public static final int MODIFIER_NONE = 0;

  /**
   * The toolkit's menu shortcut key, Command on macOS and Control elsewhere, so shortcuts use the
   * usual key for each platform.
   */
  public static final int MODIFIER_DEFAULT = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();

  public static final int MODIFIER_ALT = InputEvent.ALT_DOWN_MASK;

  public static final int MODIFIER_CONTROL = InputEvent.CTRL_DOWN_MASK;

  public static final int MODIFIER_SHIFT = InputEvent.SHIFT_DOWN_MASK;

  public static final int MODIFIER_META = InputEvent.META_DOWN_MASK;

  /**
   * Passed as the onKeyRelease argument of KeyStroke.getKeyStroke, so PRESSED is false and
   * RELEASED is true.
   */
  public static final boolean PRESSED = false;

  public static final boolean RELEASED = true;

  private KeyboardMap() {
    super();
  }

  /**
   * This method is where all the keyboard action to function combinations should be created.
   * 
   */
  public static void createKeyboardMap(JComponent comp, SliceViewer viewer) {
    // R press and R release form a pair; holding R keeps the small ROI tool size.
    createAction(comp, viewer, KeyboardAction.ACTION_ROI_SMALLER_TOOL_PRESSED, KeyEvent.VK_R,
        MODIFIER_NONE, PRESSED);
    createAction(comp, viewer, KeyboardAction.ACTION_ROI_SMALLER_TOOL_RELEASED, KeyEvent.VK_R,
        MODIFIER_NONE, RELEASED);
    createAction(comp, viewer, KeyboardAction.ACTION_ROI_DELETE, KeyEvent.VK_BACK_SPACE,
        MODIFIER_NONE, PRESSED);
    createAction(comp, viewer, KeyboardAction.ACTION_ROI_COMPLETE_LINE, KeyEvent.VK_ENTER,
        MODIFIER_NONE, PRESSED);
    // Shift plus an arrow moves the ROI. The plain arrows, bound further down, move the coronal
    // and sagittal slices instead; differing modifiers make the strokes distinct.
    createAction(comp, viewer, KeyboardAction.ACTION_ROI_TRANSLATE_UP, KeyEvent.VK_UP,
        MODIFIER_SHIFT, PRESSED);
    createAction(comp, viewer, KeyboardAction.ACTION_ROI_TRANSLATE_DOWN, KeyEvent.VK_DOWN,
        MODIFIER_SHIFT, PRESSED);
    createAction(comp, viewer, KeyboardAction.ACTION_ROI_TRANSLATE_LEFT, KeyEvent.VK_LEFT,
        MODIFIER_SHIFT, PRESSED);
    createAction(comp, viewer, KeyboardAction.ACTION_ROI_TRANSLATE_RIGHT, KeyEvent.VK_RIGHT,
        MODIFIER_SHIFT, PRESSED);
    createAction(comp, viewer, KeyboardAction.ACTION_ROI_DECREMENT_TOOL_SIZE, KeyEvent.VK_MINUS,
        MODIFIER_NONE, PRESSED);
    createAction(comp, viewer, KeyboardAction.ACTION_ROI_INCREMENT_TOOL_SIZE, KeyEvent.VK_EQUALS,
        MODIFIER_NONE, PRESSED);
    createAction(comp, viewer, KeyboardAction.ACTION_ROI_QUICK_TOOL_KEY, KeyEvent.VK_F,
        MODIFIER_NONE, PRESSED);
    createAction(comp, viewer, KeyboardAction.ACTION_ROI_RECENT_TOOL, KeyEvent.VK_F,
    		MODIFIER_SHIFT, PRESSED);
    createAction(comp, viewer, KeyboardAction.ACTION_ROI_QUICK_COLOR_KEY, KeyEvent.VK_D,
        MODIFIER_NONE, PRESSED);
    createAction(comp, viewer, KeyboardAction.ACTION_ROI_QUICK_VISIBLE_KEY, KeyEvent.VK_S,
        MODIFIER_NONE, PRESSED);
    createAction(comp, viewer, KeyboardAction.ACTION_ROI_QUICK_CROSSHAIRS_KEY, KeyEvent.VK_A,
        MODIFIER_NONE, PRESSED);

    // Shortcut+0 thresholds outside; adding Shift selects inside.
    createAction(comp, viewer, KeyboardAction.ACTION_ROI_QUICK_THRESHOLD_OUTSIDE_KEY, KeyEvent.VK_0,
            MODIFIER_DEFAULT, PRESSED);
    createAction(comp, viewer, KeyboardAction.ACTION_ROI_QUICK_THRESHOLD_INSIDE_KEY, KeyEvent.VK_0,
        MODIFIER_DEFAULT | MODIFIER_SHIFT, PRESSED);
    
    
    createAction(comp, viewer, KeyboardAction.ACTION_NAV_COORDINATE, KeyEvent.VK_ESCAPE,
        MODIFIER_NONE, PRESSED);
    createAction(comp, viewer, KeyboardAction.ACTION_NAV_ORIGIN, KeyEvent.VK_O, MODIFIER_NONE,
        PRESSED);
    createAction(comp, viewer, KeyboardAction.ACTION_NAV_CENTER, KeyEvent.VK_C, MODIFIER_NONE,
        PRESSED);
    // Each array entry binds one more key to the same name, so Page Up and the quote key both step
    // axial down.
    createAction(comp, viewer, KeyboardAction.ACTION_NAV_AXIAL_DECREMENT, new int[] {
        KeyEvent.VK_PAGE_UP, KeyEvent.VK_QUOTE}, MODIFIER_NONE, PRESSED);
    createAction(comp, viewer, KeyboardAction.ACTION_NAV_AXIAL_INCREMENT, new int[] {
        KeyEvent.VK_PAGE_DOWN, KeyEvent.VK_SLASH}, MODIFIER_NONE, PRESSED);
    createAction(comp, viewer, KeyboardAction.ACTION_NAV_CORONAL_DECREMENT, KeyEvent.VK_UP,
        MODIFIER_NONE, PRESSED);
    createAction(comp, viewer, KeyboardAction.ACTION_NAV_CORONAL_INCREMENT, KeyEvent.VK_DOWN,
        MODIFIER_NONE, PRESSED);
    createAction(comp, viewer, KeyboardAction.ACTION_NAV_SAGITTAL_DECREMENT, KeyEvent.VK_LEFT,
        MODIFIER_NONE, PRESSED);
    createAction(comp, viewer, KeyboardAction.ACTION_NAV_SAGITTAL_INCREMENT, KeyEvent.VK_RIGHT,
        MODIFIER_NONE, PRESSED);
    createAction(comp, viewer, KeyboardAction.ACTION_NAV_SERIES_DECREMENT, new int[] {
        KeyEvent.VK_COMMA, KeyEvent.VK_LESS}, MODIFIER_NONE, PRESSED);
    createAction(comp, viewer, KeyboardAction.ACTION_NAV_SERIES_INCREMENT, new int[] {
        KeyEvent.VK_PERIOD, KeyEvent.VK_GREATER}, MODIFIER_NONE, PRESSED);
    createAction(comp, viewer, KeyboardAction.ACTION_NAV_ROTATE_VIEWS_CW, KeyEvent.VK_SPACE,
        MODIFIER_NONE, PRESSED);
    createAction(comp, viewer, KeyboardAction.ACTION_NAV_ROTATE_VIEWS_CCW, KeyEvent.VK_SPACE,
        MODIFIER_SHIFT, PRESSED);

    createAction(comp, viewer, KeyboardAction.ACTION_NAV_SLICE_INCREMENT, KeyEvent.VK_G,
        MODIFIER_NONE, PRESSED);
    createAction(comp, viewer, KeyboardAction.ACTION_NAV_SLICE_DECREMENT, KeyEvent.VK_V,
        MODIFIER_NONE, PRESSED);
    
    createAction(comp, viewer, KeyboardAction.ACTION_NAV_ZOOM_TOGGLE, KeyEvent.VK_Z,
            MODIFIER_NONE, PRESSED);
    
    createAction(comp, viewer, KeyboardAction.ACTION_NAV_NEXT_BOOKMARK, KeyEvent.VK_B,
            MODIFIER_NONE, PRESSED);
    
    createAction(comp, viewer, KeyboardAction.ACTION_MISC_TOOLBOX, KeyEvent.VK_T, MODIFIER_NONE,
        PRESSED);
    // Shortcut+P takes a picture, while plain P press and release toggle pixel mode. These do not
    // clash because the modifiers differ.
    createAction(comp, viewer, KeyboardAction.ACTION_MISC_TAKE_PICTURE, KeyEvent.VK_P,
        MODIFIER_DEFAULT, PRESSED);
    createAction(comp, viewer, KeyboardAction.ACTION_MISC_PIXEL_MODE_PRESSED, KeyEvent.VK_P,
        MODIFIER_NONE, PRESSED);
    createAction(comp, viewer, KeyboardAction.ACTION_MISC_PIXEL_MODE_RELEASED, KeyEvent.VK_P,
        MODIFIER_NONE, RELEASED);

    // When a modifier key is pressed, its own mask is already set in the event, so the press
    // stroke includes MODIFIER_SHIFT. By release the mask is gone, so the release stroke uses
    // MODIFIER_NONE; the same holds for Meta and Alt below.
    createAction(comp, viewer, KeyboardAction.ACTION_MISC_SHIFT_MODE_ON, KeyEvent.VK_SHIFT,
        MODIFIER_SHIFT, PRESSED);
    createAction(comp, viewer, KeyboardAction.ACTION_MISC_SHIFT_MODE_OFF, KeyEvent.VK_SHIFT,
        MODIFIER_NONE, RELEASED);
    createAction(comp, viewer, KeyboardAction.ACTION_MISC_META_MODE_ON, KeyEvent.VK_META,
        MODIFIER_META, PRESSED);
    createAction(comp, viewer, KeyboardAction.ACTION_MISC_META_MODE_OFF, KeyEvent.VK_META,
        MODIFIER_NONE, RELEASED);
    createAction(comp, viewer, KeyboardAction.ACTION_MISC_ALT_MODE_ON, KeyEvent.VK_ALT,
        MODIFIER_ALT, PRESSED);
    createAction(comp, viewer, KeyboardAction.ACTION_MISC_ALT_MODE_OFF, KeyEvent.VK_ALT,
        MODIFIER_NONE, RELEASED);
    // This is done twice in case they press shift first and alt after.
    createAction(comp, viewer, KeyboardAction.ACTION_MISC_ALTSHIFT_MODE_ON, KeyEvent.VK_ALT,
        MODIFIER_ALT | MODIFIER_SHIFT, PRESSED);
    // ActionMap.put replaces the earlier action stored under the same name, so both strokes end up
    // sharing one newly created action.
    createAction(comp, viewer, KeyboardAction.ACTION_MISC_ALTSHIFT_MODE_ON, KeyEvent.VK_SHIFT,
        MODIFIER_ALT | MODIFIER_SHIFT, PRESSED);
    createAction(comp, viewer, KeyboardAction.ACTION_MISC_ALTSHIFT_MODE_OFF, KeyEvent.VK_ALT,
        MODIFIER_NONE, RELEASED);
  }

  /**
   * An empty array registers nothing; otherwise each key code gets the same name, modifiers and
   * press/release choice.
   */
  public static void createAction(JComponent comp, SliceViewer viewer, String name, int[] keyCodes,
      int modifiers, boolean onRelease) {
    for (int keyCode : keyCodes) {
      createAction(comp, viewer, name, keyCode, modifiers, onRelease);
    }
  }

  public static void createAction(JComponent comp, SliceViewer viewer, String name, int keyCode,
      int modifiers, boolean onRelease) {
    // InputMap.put replaces any earlier name for an equal KeyStroke, so when a stroke is
    // registered twice, the later call decides which name it triggers.
    comp.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
        KeyStroke.getKeyStroke(keyCode, modifiers, onRelease), name);
    // A new KeyboardAction is created on every call, even for a name already present.
    comp.getActionMap().put(name, new KeyboardAction(viewer, name));
  }

  public static void createActionByPlatform(JComponent comp, SliceViewer viewer, String name,
      int keyCode, int modifiers, boolean onRelease, boolean mac, boolean windows, boolean unix) {
    // The checks form an else-if chain, so at most one registration happens. If no requested flag
    // matches the current platform, the key is not bound.
    if (mac && Platform.MAC) {
      createAction(comp, viewer, name, keyCode, modifiers, onRelease);
    } else if (windows && Platform.WINDOWS) {
      createAction(comp, viewer, name, keyCode, modifiers, onRelease);
    } else if (unix && Platform.UNIX) {
      createAction(comp, viewer, name, keyCode, modifiers, onRelease);
    }
  }
}
