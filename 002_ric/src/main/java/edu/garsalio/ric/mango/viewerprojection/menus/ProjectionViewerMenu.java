/*
 * Builds the projection viewer's menu bar with Projection and Window menus, each item wrapping a
 * ProjectionViewerMenuAction bound to the same viewer. create must run first: it assigns the two
 * check box fields, syncs them through updateMenu, and then indexes the menu item fields by name
 * and by text. Both menus call updateMenu whenever they open, so the check marks follow animation
 * and sticky state changed elsewhere. The two lookup maps are static and shared by every instance,
 * and updateAllAccelerators and getMenuItem read whatever was indexed last.
 */
package edu.garsalio.ric.mango.viewerprojection.menus;

import edu.garsalio.ric.mango.MangoPreferences;
import edu.garsalio.ric.mango.components.menus.MangoCheckBoxMenuItem;
import edu.garsalio.ric.mango.components.menus.MangoMenu;
import edu.garsalio.ric.mango.components.menus.MangoMenuItem;
import edu.garsalio.ric.mango.viewerprojection.ProjectionViewer;
import edu.garsalio.ric.utilities.AppLogger;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import org.apache.commons.lang3.StringUtils;

/**
 * Creates the menu structure for the ProjectionViewer and handles menu events.
 */
public class ProjectionViewerMenu implements MenuListener {
	/**
	 * These are kept as fields, unlike the other items, so updateMenu can reset their check marks
	 * and createMenuItemMap can find them by reflection.
	 */
	private JCheckBoxMenuItem animate;
	private JCheckBoxMenuItem windowMenuSticky;

	private final ProjectionViewer projView;

	private final int fontSize;

	/**
	 * Keyed by each indexed item's component name. Because the map is static, a later instance
	 * replaces an earlier one's entry under the same key.
	 */
	static final Map<String, JMenuItem> MENU_ACTION_MAP = new TreeMap<String, JMenuItem>();
	/**
	 * Keyed by each item's visible text; getMenuItem searches it only after the name lookup fails.
	 */
	static final Map<String, JMenuItem> MENU_NAME_MAP = new TreeMap<String, JMenuItem>();

	/**
	 * Creates the menu for a ProjectionViewer.
	 * 
	 * @param projView
	 *            corresponding ProjectionViewer object
	 */
	public ProjectionViewerMenu(ProjectionViewer projView) {
		this.projView = projView;

		fontSize = 11;
	}

	@Override
	public void menuCanceled(MenuEvent e) {

	}

	@Override
	public void menuDeselected(MenuEvent e) {

	}

	@Override
	public void menuSelected(MenuEvent e) {
		// Refreshes the check marks just before the menu shows, since the animating and sticky
		// states can be toggled through other paths, such as the action itself.
		updateMenu();
	}

	public JMenuBar create() {
		JMenuBar menuBar = new JMenuBar();
		menuBar.setBorder(BorderFactory.createLineBorder((Color) UIManager.get("MenuItem.background")));

		// Projection
		MangoMenu projectionMenu = new MangoMenu("Projection", fontSize, false);
		projectionMenu.addMenuListener(this);
		projectionMenu.add(new JToolBar.Separator(new Dimension(0, 8)));
		menuBar.add(projectionMenu);

		MangoMenuItem projectionOptions = new MangoMenuItem(new ProjectionViewerMenuAction(ProjectionViewerMenuAction.PROJECTION_OPTIONS, projView), "Options (Projection)", fontSize, false);
		projectionMenu.add(projectionOptions);

		animate = new MangoCheckBoxMenuItem(new ProjectionViewerMenuAction(ProjectionViewerMenuAction.PROJECTION_ANIMATE, projView), "Animate (Projection)", fontSize, false);
		projectionMenu.add(animate);

		projectionMenu.add(new JToolBar.Separator(new Dimension(0, 8)));

		MangoMenuItem projectionSnapshot = new MangoMenuItem(new ProjectionViewerMenuAction(ProjectionViewerMenuAction.PROJECTION_SNAPSHOT, projView), null, fontSize, false);
		projectionMenu.add(projectionSnapshot);

		MangoMenuItem projectionVideo = new MangoMenuItem(new ProjectionViewerMenuAction(ProjectionViewerMenuAction.PROJECTION_VIDEO, projView), "Create Video... (Projection)", fontSize, false);
		projectionMenu.add(projectionVideo);

		projectionMenu.add(new JToolBar.Separator(new Dimension(0, 8)));

		// Window
		MangoMenu windowMenu = new MangoMenu("Window", fontSize, true);
		menuBar.add(windowMenu);

		windowMenu.add(new JToolBar.Separator(new Dimension(0, 8)));

		MangoMenuItem windowMenuMaximize = new MangoMenuItem(new ProjectionViewerMenuAction(ProjectionViewerMenuAction.WINDOW_MAXIMIZE, projView), "Projection - Maximize Window", fontSize, false);
		windowMenu.add(windowMenuMaximize);

		MangoMenuItem windowMenuMinimize = new MangoMenuItem(new ProjectionViewerMenuAction(ProjectionViewerMenuAction.WINDOW_MINIMIZE, projView), null, fontSize, false);
		// The platform's menu shortcut modifier makes this Ctrl+M on most systems and Command+M on
		// macOS.
		windowMenuMinimize.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_M, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		windowMenu.add(windowMenuMinimize);

		windowMenu.add(new JToolBar.Separator(new Dimension(0, 8)));

		MangoMenuItem windowMenuZoomIn = new MangoMenuItem(new ProjectionViewerMenuAction(ProjectionViewerMenuAction.WINDOW_ZOOM_IN, projView), null, fontSize, false);
		windowMenuZoomIn.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		windowMenu.add(windowMenuZoomIn);

		MangoMenuItem windowMenuZoomOut = new MangoMenuItem(new ProjectionViewerMenuAction(ProjectionViewerMenuAction.WINDOW_ZOOM_OUT, projView), null, fontSize, false);
		windowMenuZoomOut.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		windowMenu.add(windowMenuZoomOut);

		windowMenu.add(new JToolBar.Separator(new Dimension(0, 8)));

		windowMenuSticky = new MangoCheckBoxMenuItem(new ProjectionViewerMenuAction(ProjectionViewerMenuAction.WINDOW_STICKY, projView), "Sticky Window (Projection)", fontSize, false);
		windowMenu.add(windowMenuSticky);

		windowMenu.add(new JToolBar.Separator(new Dimension(0, 8)));

		windowMenu.addMenuListener(this);

		// Runs only after both check boxes exist, since updateMenu dereferences them.
		updateMenu();

		// Must follow the assignments above, because reflection reads the field values at this
		// point; a field that is still null is skipped.
		createMenuItemMap();

		return menuBar;
	}

	private void updateMenu() {
		animate.setSelected(projView.getOptions().isAnimating());
		windowMenuSticky.setSelected(projView.isSticky());

	}

	private void createMenuItemMap() {
		// Only fields declared on this class are scanned. Of those, only animate and
		// windowMenuSticky have a menu item type, so the maps receive at most these two items.
		Field[] allFields = getClass().getDeclaredFields();

		for (Field field : allFields) {
			// Matches fields declared as JMenuItem or one of its subclasses, such as
			// JCheckBoxMenuItem.
			if (JMenuItem.class.isAssignableFrom(field.getType())) {
				JMenuItem item = null;
				try {
					item = (JMenuItem) field.get(this);
				} catch (final IllegalArgumentException ex) {
					AppLogger.error(ex);
				} catch (final IllegalAccessException ex) {
					AppLogger.error(ex);
				}

				if (item != null) {
					final String name = item.getName();
					// Blank names and texts are skipped; this also keeps null keys out, which a
					// TreeMap would reject.
					if (StringUtils.isNotBlank(name)) {
						MENU_ACTION_MAP.put(name, item);
					}

					final String text = item.getText();
					if (StringUtils.isNotBlank(text)) {
						MENU_NAME_MAP.put(text, item);
					}
				}
			}
		}
	}

	private void clearAllAccelerators() {
		Collection<JMenuItem> items = MENU_ACTION_MAP.values();

		for (JMenuItem item : items) {
			item.setAccelerator(null);
		}
	}

	public void updateAllAccelerators(String[] actions) {
		// Clearing first removes shortcuts from items no longer listed, so only labels present in
		// actions end up with a function key.
		clearAllAccelerators();

		for (int ctr = 0; ctr < actions.length; ctr++) {
			final String actionLabel = actions[ctr];

			final JMenuItem item = MENU_ACTION_MAP.get(actionLabel);
			if (item != null) {
				// The position in actions chooses the key, with no modifier: actions[0] gets
				// FUNCTION_KEY_CODES.get(0), and actions[2] gets the code at index 2. A label not
				// in the map is skipped but still uses up its position.
				item.setAccelerator(KeyStroke.getKeyStroke(MangoPreferences.FUNCTION_KEY_CODES.get(ctr), 0));
			}
		}
	}

	/**
	 * Tries the action name first, then the display text, and returns null if neither matches.
	 */
	public JMenuItem getMenuItem(String action) {
		JMenuItem item = MENU_ACTION_MAP.get(action);

		if (item == null) {
			item = MENU_NAME_MAP.get(action);
		}

		return item;
	}

}
