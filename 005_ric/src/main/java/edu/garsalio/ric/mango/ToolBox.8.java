package edu.garsalio.ric.mango;
import edu.garsalio.ric.utilities.FrameHeaderPanelUser;
import edu.garsalio.ric.utilities.ProgressBarListener;
import edu.garsalio.ric.utilities.Utilities;
import edu.garsalio.ric.utilities.multiThumbSlider.MThumbSliderUser;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;
import java.util.LinkedList;
import java.util.Vector;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JToolBar;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.event.PopupMenuListener;

public class ToolBox extends JFrame implements MangoToolBox, ActionListener,
		ProgressBarListener, FrameHeaderPanelUser, PopupMenuListener,
		KeyListener, MenuListener, MThumbSliderUser, JSliderSpecialUser {
	private final Mango mango;

	private JMenu openMenu;

	private JMenuItem fileOpen, fileOpenRaw, fileAddNew, fileOpenFolder,
			fileOpenBrowser, fileOpenURL, fileSample;

	private JCheckBoxMenuItem removeItem;

	private JMenuPopup worldOption, indexOption;

	protected OrthogonalViewer currentViewer;

	private JPopupMenu popupROI, popupOverlay, popupCoordinate;
	private ImageIcon baseImageIcon;
	private ImageIcon[] overlayImageIcons;
	protected boolean showPopupMenuOpen;
	private final Vector<Atlas> allAtlases = new Vector<Atlas>();
	private Atlas currentAtlas;
	private static final Font MENU_FONT = new Font("SansSerif", Font.PLAIN, 10);

	public final static ImageIcon ICON_COORDINATES[] = {
			new ImageIcon(ToolBox.class
					.getResource("images/icon_coordinate_index.gif")),
			new ImageIcon(ToolBox.class
					.getResource("images/icon_coordinate_origin.gif")),
			new ImageIcon(ToolBox.class
					.getResource("images/icon_coordinate_world.png")) };

	public final static ImageIcon ICON_OVERLAY_HIDDEN = new ImageIcon(
			ToolBox.class.getResource("images/icon_overlay_hidden.gif"));
	public final static Color POPUP_MENU_ITEM_COLOR = new Color(235, 235, 235);

	/**
	 * Rebuilds the overlay popup from the current viewer on each call; it does nothing while no
	 * viewer is set.
	 */
	public void updateOverlayPopupMenu() {
		if (currentViewer == null)
			return;
		popupOverlay.removeAll();
		final int numOverlays = currentViewer.getNumOverlays();
		int count = numOverlays + 1;
		// With no overlays, the base volume's items go directly into the popup instead of into an
		// icon submenu.
		if (count == 1) {
			JMenuItem infoItem = new JMenuItem("Get Info");
			infoItem.setFont(MENU_FONT);
			infoItem.addActionListener(this);
			infoItem.setActionCommand("Get Info " + 0);

			JMenu lutMenu = new JMenu("Color Table");
			lutMenu.setFont(MENU_FONT);
			addLUTMenuItems(lutMenu, currentViewer.screenVol, 0);

			popupOverlay.add(infoItem);
			popupOverlay.add(lutMenu);
		} else {
			// Overlays are listed from the last one down to the first, and the base volume is
			// added at the end. The action-command number is the overlay index plus one, so 0
			// always means the base volume. For example, with 2 overlays, count is 3, ctr runs 2
			// and 1 for overlays 1 and 0, and the base gets 0.
			for (int ctr = count - 1; ctr > 0; ctr--) {
				final int ctrF = ctr;

				final ScreenVolume aScreenVol = currentViewer
						.getOverlayManager().getOverlay(ctr - 1);
				final boolean isHidden = aScreenVol.isHidden();
				final boolean isLogical = aScreenVol.isLogical();

				final JMenuPopup mp;
				if (isHidden)
					mp = new JMenuPopup(ICON_OVERLAY_HIDDEN);
				else
					mp = new JMenuPopup(overlayImageIcons[ctr - 1]);
				mp.setPreferredSize(new Dimension(30, 30));
				mp.setBackground(POPUP_MENU_ITEM_COLOR);
				mp.setContentAreaFilled(true);
				mp.addMouseListener(new MouseAdapter() {
					@Override
					public void mousePressed(MouseEvent me) {
						// ctrF is the same shifted number as ctr, so 0 is never sent from here and
						// stays reserved for the base volume.
						doOverlayButtonChosen("overlayButtonChosen" + ctrF);
						updateSurfaceTextures();
						// Both the submenu and the parent popup are closed, so one click picks the
						// overlay and dismisses everything.
						mp.getPopupMenu().setVisible(false);
						popupOverlay.setVisible(false);
					}

					@Override
					public void mouseEntered(MouseEvent me) {
						// A hidden overlay shows its real icon only while the pointer is over it,
						// and switches back on exit.
						if (aScreenVol.isHidden())
							mp.setIcon(overlayImageIcons[ctrF - 1]);
					}

					@Override
					public void mouseExited(MouseEvent me) {
						if (aScreenVol.isHidden())
							mp.setIcon(ICON_OVERLAY_HIDDEN);
					}
				});

				JMenuItem infoItem = new JMenuItem("Get Info");
				infoItem.setFont(MENU_FONT);
				infoItem.addActionListener(this);
				infoItem.setActionCommand("Get Info " + ctr);

				JMenuItem hideItem = new JMenuItem(isHidden ? "Show" : "Hide");
				hideItem.addActionListener(this);
				hideItem.setActionCommand("Hide " + ctr);
				hideItem.setFont(MENU_FONT);

				JMenuItem removeItem = new JMenuItem("Remove");
				removeItem.addActionListener(this);
				removeItem.setActionCommand("Remove " + ctr);
				removeItem.setFont(MENU_FONT);

				JMenuItem moveUp = new JMenuItem("Move Up");
				moveUp.addActionListener(this);
				moveUp.setActionCommand("Move Up " + ctr);
				moveUp.setFont(MENU_FONT);

				JMenuItem moveDown = new JMenuItem("Move Down");
				moveDown.addActionListener(this);
				moveDown.setActionCommand("Move Down " + ctr);
				moveDown.setFont(MENU_FONT);

				JMenu lutMenu = new JMenu("Color Table");
				lutMenu.setFont(MENU_FONT);
				addLUTMenuItems(lutMenu, aScreenVol, ctr);

				JMenu alphaMenu = new JMenu("Transparency");
				alphaMenu.setFont(MENU_FONT);

				JSliderSpecial alphaSlider = makeTransparencySlider(aScreenVol,
						alphaMenu);
				alphaMenu.add(alphaSlider);

				// An exception while adding the info item is ignored so that the rest of the
				// submenu is still built.
				try {
					mp.add(infoItem);
				} catch (Exception ex) {
					;
				}

				mp.add(new JToolBar.Separator(new Dimension(0, 4)));
				mp.add(hideItem);
				mp.add(removeItem);
				mp.add(new JToolBar.Separator(new Dimension(0, 4)));
				mp.add(lutMenu);
				// Logical overlays get no transparency submenu.
				if (!isLogical)
					mp.add(alphaMenu);
				mp.add(getOverlayTransformMenu(ctr));
				mp.add(new JToolBar.Separator(new Dimension(0, 4)));
				mp.add(moveUp);
				mp.add(moveDown);

				popupOverlay.add(mp);
			}

			// add the base volume to the list
			final JMenuPopup mp = new JMenuPopup(baseImageIcon);
			mp.setPreferredSize(new Dimension(30, 30));
			mp.setBackground(POPUP_MENU_ITEM_COLOR);
			mp.setContentAreaFilled(true);
			mp.addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent me) {
					doOverlayButtonChosen("overlayButtonChosen0");
					updateSurfaceTextures();
					mp.getPopupMenu().setVisible(false);
					popupOverlay.setVisible(false);
				}
			});

			JMenuItem infoItem = new JMenuItem("Get Info");
			infoItem.setFont(MENU_FONT);
			infoItem.addActionListener(this);
			infoItem.setActionCommand("Get Info " + 0);

			JMenu lutMenu = new JMenu("Color Table");
			lutMenu.setFont(MENU_FONT);
			addLUTMenuItems(lutMenu, currentViewer.screenVol, 0);

			try {
				mp.add(infoItem);
			} catch (Exception ex) {
				;
			}

			mp.add(lutMenu);
			popupOverlay.add(mp);
		}
	}

	private void makeCoordinatePopupMenu() {
		popupCoordinate = new JPopupMenu();
		popupCoordinate.addPopupMenuListener(this);
	}

	/**
	 * Rebuilds the index and world entries on each call, so indexOption and worldOption are
	 * replaced each time.
	 */
	public void updateCoordinatePopupMenu() {
		// remove the coordinate menus and rebuild these menus
		popupCoordinate.removeAll();

		// add options to go to index or world
		indexOption = new JMenuPopup(ICON_COORDINATES[0]);
		indexOption.setPreferredSize(new Dimension(30, 30));
		indexOption.setBackground(POPUP_MENU_ITEM_COLOR);
		indexOption.setContentAreaFilled(true);
		indexOption.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent me) {
				popupCoordinate.setVisible(false);
				updateCoordinate(0);
			}

			@Override
			public void mouseEntered(MouseEvent me) {
			}

			@Override
			public void mouseExited(MouseEvent me) {
			}
		});

		worldOption = new JMenuPopup(ICON_COORDINATES[2]);
		worldOption.setPreferredSize(new Dimension(30, 30));
		worldOption.setBackground(POPUP_MENU_ITEM_COLOR);
		worldOption.setContentAreaFilled(true);
		worldOption.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent me) {
				worldOption.getPopupMenu().setVisible(false);
				popupCoordinate.setVisible(false);
				updateCoordinate(4);
			}

			@Override
			public void mouseEntered(MouseEvent me) {
			}

			@Override
			public void mouseExited(MouseEvent me) {
			}
		});

		JMenu spaceMenu = new JMenu("Coordinate Space");
		spaceMenu.setFont(MENU_FONT);

		if (currentViewer != null) {
			final String[] spaceOptions = currentViewer.getBaseVolume()
					.getCoordinateSpaceTransforms();

			// If the base volume reports no transform names, the coordinate space submenu stays
			// empty.
			if (spaceOptions != null) {
				JCheckBoxMenuItem item;
				int ctr2;
				for (ctr2 = 0; ctr2 < spaceOptions.length; ctr2++) {
					item = new JCheckBoxMenuItem(spaceOptions[ctr2]);
					item.setFont(MENU_FONT);
					// Only the item whose position matches the volume's selected transform is
					// checked; the action command carries that position.
					item.setSelected(currentViewer.getBaseVolume()
							.getSelectedCoordinateSpaceTransform() == ctr2);
					item.setActionCommand("coordinate space " + ctr2);
					item.addActionListener(this);
					spaceMenu.add(item);
				}
			}
		}

		JMenu atlasMenu = new JMenu("Atlas");
		atlasMenu.setFont(MENU_FONT);

		JCheckBoxMenuItem item = new JCheckBoxMenuItem("None");
		item.setFont(MENU_FONT);
		item.setActionCommand("atlasNone");
		item.addActionListener(this);
		item.setSelected(currentAtlas == null);
		atlasMenu.add(item);

		for (int ctr = 0; ctr < allAtlases.size(); ctr++) {
			final Atlas atlas = allAtlases.get(ctr);
			final String name = PluginManager.getPluginName(atlas);

			item = new JCheckBoxMenuItem(name);
			item.setFont(MENU_FONT);
			// Atlases are identified by plugin name in both the action command and the check
			// state, not by their position in allAtlases.
			item.setActionCommand("atlas" + name);
			item.addActionListener(this);
			item.setSelected(currentAtlas != null
					&& PluginManager.getPluginName(currentAtlas).equals(name));
			atlasMenu.add(item);
		}

		worldOption.add(spaceMenu);
		worldOption.add(atlasMenu);

		popupCoordinate.add(indexOption);
		popupCoordinate.add(worldOption);
		popupCoordinate.addPopupMenuListener(this);
	}

	public void makeROIPopupMenu() {
		popupROI = new JPopupMenu();

		// Each ROI item's action command carries its position in ICON_ROIS.
		for (int ctr = 0; ctr < ICON_ROIS.length; ctr++) {
			JMenuItem mi = new JMenuItemPopup(ICON_ROIS[ctr]);
			mi.setPreferredSize(new Dimension(30, 30));
			mi.setBackground(POPUP_MENU_ITEM_COLOR);
			mi.setContentAreaFilled(true);
			mi.setActionCommand("roiButtonChosen" + ctr);
			mi.addActionListener(this);
			popupROI.add(mi);
		}

		popupROI.addPopupMenuListener(this);
	}

	public void menuCanceled(MenuEvent me) {
	}

	public void menuDeselected(MenuEvent me) {
	}

	/**
	 * The menu is rebuilt every time it is opened, so it reflects the current state.
	 */
	public void menuSelected(MenuEvent me) {
		updateMenu();
	}

	/**
	 * Fixed open entries come first and recent files follow; the menu is cleared before each
	 * rebuild so entries do not accumulate.
	 */
	public void updateOpenMenu() {
		openMenu.removeAll();

		final LinkedList<URI> recentFiles = mango.getRecentFiles();

		// This is true only when at least one recent file exists.
		showPopupMenuOpen = (recentFiles.size() > 0);

		openMenu.add(new JToolBar.Separator(new Dimension(0, 8)));
		openMenu.add(fileOpen);
		openMenu.add(fileSample);
		openMenu.add(fileOpenURL);
		openMenu.add(fileOpenFolder);
		openMenu.add(new JToolBar.Separator(new Dimension(0, 8)));
		openMenu.add(fileOpenBrowser);
		openMenu.add(new JToolBar.Separator(new Dimension(0, 8)));
		openMenu.add(fileOpenRaw);
		openMenu.add(fileAddNew);
		openMenu.add(new JToolBar.Separator(new Dimension(0, 8)));
		openMenu.add(new JSeparator());
		openMenu.add(new JToolBar.Separator(new Dimension(0, 8)));

		for (int ctr = 0; ctr < recentFiles.size(); ctr++) {
			final URI aFile = recentFiles.get(ctr);

			String filename = Utilities.getName(aFile);

			// If no usable name can be taken from the URI (null, the text "null", or empty), the
			// full URI string is shown instead.
			if (filename == null || filename.equals("null")
					|| filename.equals(""))
				filename = aFile.toString();

			final JMenuItem mi = new JMenuItem(new ViewerMenuAction(filename,
					mango, recentFiles.get(ctr)));
			// Recent-file entries use an 11-point font instead of MENU_FONT.
			mi.setFont(new Font("SansSerif", Font.PLAIN, 11));
			openMenu.add(mi);
		}

		openMenu.add(new JToolBar.Separator(new Dimension(0, 8)));
	}

}
