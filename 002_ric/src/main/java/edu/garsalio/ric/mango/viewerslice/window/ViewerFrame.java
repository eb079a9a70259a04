package edu.garsalio.ric.mango.viewerslice.window;

import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.MangoStyle;
import edu.garsalio.ric.mango.core.StickyWindow;
import edu.garsalio.ric.mango.dialogs.modal.file.OpenFileDialog;
import edu.garsalio.ric.mango.dialogs.modal.file.SaveFileDialog;
import edu.garsalio.ric.mango.platform.DisplayUtils;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.mango.viewerslice.components.labeleditor.SeriesLabelEditor;
import edu.garsalio.ric.mango.viewerslice.components.seriesmanager.SeriesManager;
import edu.garsalio.ric.mango.viewerslice.core.CurrentVolumeListener;
import edu.garsalio.ric.mango.viewerslice.menus.ViewerMenu;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.SwingWidgetUtilities;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JMenuBar;

/**
 * <b>Window</b>: Holds the <code>SliceViewer</code>. Is responsible for showing the <code>SliceViewer</code> (which has the <code>ViewerMenu</code>).
 */
public class ViewerFrame extends JFrame implements CurrentVolumeListener {

	private Mango mango;
	private SliceViewer viewer;
	private SeriesLabelEditor seriesLabelEditor;
	private SeriesManager seriesManager;
	/**
	 * Insertion order sets each sticky window's offset in doAllStickies.
	 */
	private Vector<StickyWindow> stickyWindows = new Vector<StickyWindow>();
	private ViewerMenu menu;

	/**
	 * Zero means not yet measured. checkSize fills these once, from the frame size minus the
	 * viewer size.
	 */
	private int heightDecorationSize;
	private int widthDecorationSize;

	private static final long serialVersionUID = 1L;

	/** incremental change for the viewer size with keyboard */
	public static final double INCREMENT_FACTOR = 0.1;

	/**
	 * This is the factor to use when using two side by side slice views (that is "an ortho wide view")
	 */
	public static final double ORTHOGONAL_VIEWER_RATIO = 1.5;
	/**
	 * This is the height of the menu bar for the SliceViewer's application menu bar
	 */
	public static final int MENU_BAR_HEIGHT = 22;

	/**
	 * This is the minimum width for the SliceViewer
	 */
	public static final int MINIMUM_WIDTH = 250;

	/**
	 * Construct a new <code>ViewerFrame</code>.
	 * 
	 * @param mango who created the frame
	 * @param viewer the ViewerFrame's contents
	 */
	public ViewerFrame(Mango mango, SliceViewer viewer) {
		this.mango = mango;
		this.viewer = viewer;
	}

	/**
	 * Adds a <code>SeriesLabelEditor</code> below the image display.
	 */
	public void addSeriesLabelEditor() {
		// The label editor and the series manager share BorderLayout.SOUTH, so only one is shown
		// at a time.
		if (seriesManager != null) removeSeriesManager();
		if (seriesLabelEditor == null) {
			seriesLabelEditor = new SeriesLabelEditor(viewer);
			viewer.requestFocusInWindow();
			getContentPane().add(seriesLabelEditor, BorderLayout.SOUTH);
			validate();
			// Packing grows the frame to fit the new south component.
			pack();
		}
	}

	/**
	 * Adds a <code>SeriesManager</code> at the bottom of the image display.
	 */
	public void addSeriesManager() {
		if (seriesLabelEditor != null) removeSeriesLabelEditor();
		if (seriesManager == null) {
			seriesManager = new SeriesManager(viewer);
			viewer.requestFocusInWindow();
			getContentPane().add(seriesManager, BorderLayout.SOUTH);
			validate();
			pack();
		}
	}

	/**
	 * This takes a <code>StickyWindow</code> that is linked to the <code>SliceViewer</code> and will move it along with the <code>ViewerFrame</code>
	 * 
	 * @param sticky a window attached to the <code>SliceViewer</code> for this <code>ViewerFrame</code>
	 */
	public void addStickyWindow(StickyWindow sticky) {
		// The contains check keeps one window from being moved twice at different offsets.
		if (!stickyWindows.contains(sticky)) stickyWindows.add(sticky);
	}

	/**
	 * This will take a width size and appropriately resize the <code>ViewerFrame</code> using the size boundaries.
	 * 
	 * @param currentWidth the new width for the viewer
	 * 
	 * @see #checkSize(int)
	 */
	public void changeSize(int currentWidth) {
		doNewSize(checkSize(currentWidth), false);
	}

	/**
	 * This takes the current size of the <code>ViewerFrame</code> and makes it one increment smaller.
	 * 
	 * @see #checkSize(int)
	 */
	public void decrementFrameSize() {
		// In ortho-wide mode the viewer height is the short side that checkSize treats as the
		// width. For example, 400 becomes 360.
		if (viewer.isOrthoWide()) doNewSize(checkSize((int) Math.round(viewer.getSize().height - viewer.getSize().height * INCREMENT_FACTOR)), false);
		else doNewSize(checkSize((int) Math.round(viewer.getSize().width - viewer.getSize().width * INCREMENT_FACTOR)), false);
	}

	/**
	 * Obtain the <code>SliceViewer</code>.
	 * 
	 * @return the <code>SliceViewer</code>
	 */
	public SliceViewer getOrthogonalViewer() {
		return viewer;
	}

	/**
	 * Gets the <code>SliceViewer</code> contained in this frame.
	 * 
	 * @return the <code>SliceViewer</code>
	 */
	public SliceViewer getViewer() {
		return viewer;
	}

	/**
	 * @return the ViewerFrame's <code>ViewerMenu</code>
	 */
	public ViewerMenu getViewerMenu() {
		return menu;
	}

	/**
	 * This takes the current size of the <code>ViewerFrame</code> and makes it one increment bigger.
	 * 
	 * @see #checkSize(int)
	 */
	public void incrementFrameSize() {
		if (viewer.isOrthoWide()) doNewSize(checkSize((int) Math.round(viewer.getSize().height + viewer.getSize().height * INCREMENT_FACTOR)), false);
		else doNewSize(checkSize((int) Math.round(viewer.getSize().width + viewer.getSize().width * INCREMENT_FACTOR)), false);
	}

	/**
	 * This takes the largest size that will fit for the <code>ViewerFrame</code>
	 * 
	 * @see #checkSize(int)
	 */
	public void maximize() {
		// Integer.MAX_VALUE is clamped by checkSize to the largest width that fits. The frame is
		// then moved to the top inset of its display.
		doNewSize(checkSize(Integer.MAX_VALUE), false);
		setLocation(new Point(getLocation().x, DisplayUtils.findInsetsOfDisplay(DisplayUtils.findCurrentDisplayIndex(this)).top));
	}

	/**
	 * This removes the <code>StickyWindow</code> from this <code>ViewerFrame</code>
	 * 
	 * @param sticky a window previously attached to the <code>SliceViewer</code> for this <code>ViewerFrame</code>
	 */
	public void removeStickyWindow(StickyWindow sticky) {
		stickyWindows.remove(sticky);
	}

	/**
	 * Checks the current <code>ViewerFrame</code> size and makes sure it fits in the current display.
	 * 
	 * @param currentWidthVal the current width of the <code>SliceViewer</code>
	 * @return the new width that can fit on the screen
	 */
	private int checkSize(int currentWidthVal) {
		int currentWidth = currentWidthVal;

		// The frame size minus the viewer size measures the menu bar, borders and any south
		// component present at that moment.
		if (heightDecorationSize == 0) {
			heightDecorationSize = getSize().height - viewer.getSize().height;
		}

		if (widthDecorationSize == 0) {
			widthDecorationSize = getSize().width - viewer.getSize().width;
		}

		int displayIndex = DisplayUtils.findCurrentDisplayIndex(this);
		Dimension displaySize = DisplayUtils.findSizeOfDisplay(displayIndex);

		Insets displayInsets = DisplayUtils.findInsetsOfDisplay(displayIndex);

		// Screen height left after the display insets, such as a taskbar.
		int displayHeight = displaySize.height - (displayInsets.top + displayInsets.bottom);

		// In ortho-tall mode the height is 1.5 times the width. With 1000 px usable and 60 px of
		// decoration, the width is at most round(940 / 1.5) = 627.
		int maxOrthoTallWidth = (int) Math.round((displayHeight - heightDecorationSize) / ORTHOGONAL_VIEWER_RATIO);
		int maxOrthoWideWidth = (int) Math.round((displayHeight - heightDecorationSize) * ORTHOGONAL_VIEWER_RATIO);
		int maxSingleWidth = displayHeight - heightDecorationSize;

		if (viewer.isSingleSliceMode()) {
			// When maxSingleWidth is below MINIMUM_WIDTH, the maximum wins, because the minimum
			// check is only in the else branch.
			if (currentWidth > maxSingleWidth) currentWidth = maxSingleWidth;
			else if (currentWidth < MINIMUM_WIDTH) currentWidth = MINIMUM_WIDTH;
		} else if (viewer.isOrthoWide()) {
			// Multiplying by the ratio and dividing again gives back the usable height, e.g. 940 *
			// 1.5 = 1410, then / 1.5 = 940. In wide mode currentWidth is the short vertical side.
			if (currentWidth > maxOrthoWideWidth / ORTHOGONAL_VIEWER_RATIO) currentWidth = (int) (maxOrthoWideWidth / ORTHOGONAL_VIEWER_RATIO);
			else if (currentWidth < MINIMUM_WIDTH) currentWidth = MINIMUM_WIDTH;
		} else {
			if (currentWidth > maxOrthoTallWidth) currentWidth = maxOrthoTallWidth;
			else if (currentWidth < MINIMUM_WIDTH) currentWidth = MINIMUM_WIDTH;
		}

		return currentWidth;
	}

	/**
	 * Sets the new size for the <code>ViewerFrame</code> and displays it.
	 * 
	 * @param currentWidth the new desired width
	 * @param doPack decides if the <code>ViewerFrame</code> should be packed
	 */
	private void doNewSize(int currentWidth, boolean doPack) {
		// Long side is 1.5 times the short side, truncated, e.g. 401 gives 601.
		int longDim = (int) (currentWidth * ORTHOGONAL_VIEWER_RATIO);

		int orthoFrameTallHeight = longDim + heightDecorationSize;
		int orthoFrameTallWidth = currentWidth + widthDecorationSize;
		int orthoFrameWideHeight = currentWidth + heightDecorationSize;
		int orthoFrameWideWidth = longDim + widthDecorationSize;
		int singleFrameHeight = currentWidth + heightDecorationSize;

		// Packing lets the viewer's preferred size set the frame size. initialize uses this while
		// the decoration sizes are still unknown.
		if (doPack) {
			updateViewerSize(currentWidth, longDim);
			pack();
		} else {

			if (viewer.isSingleSliceMode()) setSize(new Dimension(currentWidth + widthDecorationSize, singleFrameHeight));
			else if (viewer.isOrthoWide()) setSize(new Dimension(orthoFrameWideWidth, orthoFrameWideHeight));
			else setSize(new Dimension(orthoFrameTallWidth, orthoFrameTallHeight));
			updateViewerSize(currentWidth, longDim);

		}

	}

	/**
	 * This will take a <code>StickyWindow</code> and move it next to this frame, offset by its index.
	 * 
	 * @param sticky a window previously attached to the <code>SliceViewer</code> for this <code>ViewerFrame</code>
	 * @param index the location each window will be displayed at
	 */
	private void doSticky(StickyWindow sticky, int index) {
		Point viewerLoc = getLocation();
		Dimension viewerDim = getSize();

		// Places windows 16 px right of the frame edge, each later window shifted 8 px right and 8
		// px down.
		sticky.getFrame().setLocation(viewerLoc.x + viewerDim.width + 16 + index * 8, viewerLoc.y + index * 8);
	}

	/**
	 * Updates the menu, either later on the Swing thread or right away.
	 * 
	 * @param isInSwingThread if true, the update is scheduled with <code>invokeLaterSafely</code>
	 */
	private void updateMenu(boolean isInSwingThread) {

		// True defers the update to a later Swing event. The null check then runs at that time,
		// because clear() may have nulled menu in between.
		if (isInSwingThread) {
			Runnable runner = new Runnable() {

				@Override
				public void run() {
					if (menu != null) menu.updateMenu();
				}

			};

			SwingWidgetUtilities.invokeLaterSafely(runner);
		} else {
			if (menu != null) menu.updateMenu();
		}
	}

	/**
	 * Fix the <code>SliceViewer</code> to the new size and recalculate its screen slice transforms.
	 * 
	 * @param smallDim the new width
	 * @param longDim the new height
	 * 
	 * @see #checkSize(int)
	 */
	private void updateViewerSize(int smallDim, int longDim) {
		if (viewer.isSingleSliceMode()) viewer.setPreferredSize(new Dimension(smallDim, smallDim));
		else if (viewer.isOrthoWide()) viewer.setPreferredSize(new Dimension(longDim, smallDim));
		else viewer.setPreferredSize(new Dimension(smallDim, longDim));
		// Pinning the minimum and maximum to the preferred size stops the layout from stretching
		// or shrinking the viewer.
		viewer.setMinimumSize(viewer.getPreferredSize());
		viewer.setMaximumSize(viewer.getPreferredSize());
		// Transforms depend on the new preferred size, so they must follow setPreferredSize.
		viewer.calculateScreenSliceTransforms();
		viewer.updateViewer();
	}

	/**
	 * Clear all data in this <code>ViewerFrame</code>.
	 */
	public void clear() {
		// Call at most once and only after initialize(), because viewer and menu are dereferenced
		// without null checks. The listeners below test viewer for null, since events can still
		// arrive afterwards.
		viewer.removeCurrentVolumeListener(this);
		viewer = null;
		mango = null;
		menu.clear();
		menu = null;
		stickyWindows.clear();
		stickyWindows = null;

		setVisible(false);
		dispose();
	}

	/**
	 * Move all the sticky windows along with the <code>ViewerFrame</code>
	 * 
	 * @see #doSticky(StickyWindow, int)
	 */
	public void doAllStickies() {
		Iterator<StickyWindow> it = stickyWindows.iterator();
		int index = 0;
		while (it.hasNext()) {
			StickyWindow sticky = it.next();
			// Index advances only for windows that are currently sticky, so offsets stay
			// contiguous.
			if (sticky.isSticky()) doSticky(sticky, index++);
		}
	}

	/**
	 * Sets up the frame: adds a <code>WindowListener</code> and a <code>ComponentListener</code>, creates the menu, sizes and shows the frame. The listeners do the following: <BR>
	 * <BR>
	 * 1. Is <code>WindowActivated</code>: Makes this viewer current, updates the <code>ToolBox</code> and the menu. When coming from another visible <code>ViewerFrame</code> of the same size, the mouse is
	 * moved to the matching position; otherwise the <code>ToolBox</code> is brought to the front. Then the series manager is updated. <BR>
	 * 2. Is <code>WindowClosing</code>: Closes the <code>SliceViewer</code>. <BR>
	 * 3. Is <code>WindowDeactivated</code>: Updates all of the <code>ToolBox</code> text fields and closes all <code>ToolBox</code> popups. <BR>
	 * 4. Is <code>WindowDeiconified</code>: This sets the <code>ToolBox</code> State to normal, brings it to the front and updates its focus state and enabled items. <BR>
	 * 5. Is <code>WindowIconified</code>: Updates the focus state and enabled items of the <code>ToolBox</code> <BR>
	 * <BR>
	 * For the <code>ComponentListener</code>: it only handles <code>ComponentMoved</code>, which moves the sticky windows along with the frame.
	 */
	public void initialize() {

		setBackground(MangoStyle.COLOR_BACKGROUND);

		getRootPane().setDoubleBuffered(true);
		getRootPane().setOpaque(true);
		// Closing goes through windowClosing and viewer.close() instead of the frame hiding
		// itself.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		// Size changes only through changeSize, incrementFrameSize, decrementFrameSize and
		// maximize.
		setResizable(false);

		addWindowListener(new WindowAdapter() {
			@Override
			public void windowActivated(WindowEvent we) {
				if (viewer != null) {
					mango.setCurrentViewer(viewer);

					Mango.getInstance().getToolBox().setCurrentViewer(viewer);
					Mango.getInstance().getToolBox().updateFocusState();
					Mango.getInstance().getToolBox().updateEnabledItems();

					if (viewer.isReady()) Mango.getInstance().getToolBox().updateMouseLabelInfo();

					updateMenu();

					viewer.updateMainImageCursor();

					viewer.repaint();

					// When moving between two visible viewer frames of equal size, the pointer is
					// moved to the same spot relative to the main slice. If Robot cannot be
					// created, the move is skipped.
					if (we.getOppositeWindow() instanceof ViewerFrame && we.getOppositeWindow() != ViewerFrame.this) {
						ViewerFrame oppFrame = (ViewerFrame) we.getOppositeWindow();
						if (oppFrame.isVisible() && getSize().equals(oppFrame.getSize())) {
							SliceViewer oppViewer = oppFrame.getViewer();
							if (oppViewer != null && !oppViewer.isDead()) {
								Point compPosition = oppViewer.getCursorPosition();
								Robot robot = null;
								try {
									robot = new Robot();
								} catch (Exception ex) {
									AppLogger.error(ex);
								}
								if (compPosition != null && robot != null) {
									Point screenPosition = viewer.getPositionRelativeToMainSlice(compPosition);
									robot.mouseMove(screenPosition.x, screenPosition.y);
								}
							}
						}
					} else if (!OpenFileDialog.isOpen() && !SaveFileDialog.isOpen()) viewer.getToolBox().toFront();

					viewer.addCurrentVolumeListener(ViewerFrame.this);

					updateSeriesManager();
				}
			}

			@Override
			public void windowClosing(WindowEvent we) {
				if (viewer != null) {
					viewer.close();
				}
			}

			@Override
			public void windowDeactivated(WindowEvent we) {
				Mango.getInstance().getToolBox().updateTextFields();
				Mango.getInstance().getToolBox().closePopups();

				if (viewer != null) {
					viewer.repaint();
				}
			}

			@Override
			public void windowDeiconified(WindowEvent we) {
				Mango.getInstance().getToolBox().setState(Frame.NORMAL);
				Mango.getInstance().getToolBox().toFront();
				Mango.getInstance().getToolBox().updateFocusState();
				Mango.getInstance().getToolBox().updateEnabledItems();
			}

			@Override
			public void windowIconified(WindowEvent we) {
				Mango.getInstance().getToolBox().updateFocusState();
				Mango.getInstance().getToolBox().updateEnabledItems();
			}
		});

		// Keep the sticky windows next to the frame when it moves.
		addComponentListener(new ComponentAdapter() {

			@Override
			public void componentMoved(ComponentEvent ce) {
				doAllStickies();
			}
		});

		menu = new ViewerMenu(mango, viewer);

		JMenuBar menuBar = menu.getMenuBar();
		// Fixes the menu bar height, which becomes part of the decoration that checkSize measures.
		menuBar.setPreferredSize(new Dimension(menuBar.getPreferredSize().width, MENU_BAR_HEIGHT));

		setJMenuBar(menuBar);
		getContentPane().add(viewer, BorderLayout.CENTER);

		if (viewer.isOrthoWide()) {
			// Start width is the long side in wide mode, so dividing by the ratio gives the short
			// side, e.g. 900 becomes 600. Arguments evaluate left to right, so the zero test sees
			// any decoration size checkSize just measured. If it is still zero, the frame is
			// packed instead of given an explicit size.
			doNewSize(checkSize((int) (viewer.getStartSize().width / ORTHOGONAL_VIEWER_RATIO)), heightDecorationSize == 0);
		} else {
			doNewSize(checkSize(viewer.getStartSize().width), heightDecorationSize == 0);
		}

		menu.updateMenu();

		viewer.updateWindowTitle();
		setIconImage(MangoStyle.ICON_APP.getImage());

		setLocation(viewer.getStartLocation());
		setVisible(true);

		// Recomputed once the frame is shown and its real size is known.
		viewer.calculateScreenSliceTransforms();

		repaint();

		// Keeps the root pane from taking keyboard focus.
		getRootPane().setFocusable(false);
		getRootPane().setRequestFocusEnabled(false);

		// If the frame is already active when shown, it is made current here as well.
		if (isActive()) {
			mango.setCurrentViewer(viewer);
			Mango.getInstance().getToolBox().setCurrentViewer(viewer);
		}

		viewer.frameCreated();
	}

	/**
	 * Removes the label series editor from this frame, if it exists.
	 */
	public void removeSeriesLabelEditor() {
		if (seriesLabelEditor != null) {
			getContentPane().remove(seriesLabelEditor);
			seriesLabelEditor = null;
			validate();
			pack();
		}

		// Removing the label editor restores the series manager whenever the viewer has a time
		// series.
		if (viewer.hasTimeseries()) {
			addSeriesManager();
			seriesManager.setInitialized(true);
			seriesManager.updateSeriesManager();
		}
	}

	/**
	 * Removes the time series editor from this frame, if it exists.
	 */
	public void removeSeriesManager() {
		if (seriesManager != null) {
			getContentPane().remove(seriesManager);
			seriesManager = null;
			validate();
			pack();
		}
	}

	/**
	 * Updates the label series editor
	 */
	public void updateLabelSeriesEditor() {
		if (seriesLabelEditor != null) seriesLabelEditor.updateEditor();
	}

	/**
	 * Updates the series manager.
	 */
	public void updateSeriesManager() {
		if (seriesManager != null) {
			// The series manager is added only when no label editor occupies the south slot.
			if (! viewer.hasTimeseries()) removeSeriesManager();
		} else {
			if (seriesLabelEditor == null && viewer.hasTimeseries()) addSeriesManager();
		}

		if (seriesManager != null) seriesManager.updateSeriesManager();
	}

	/**
	 * Update the associated <code>ViewerMenu</code> with the current <code>SliceViewer</code> state.
	 */
	public void updateMenu() {
		updateMenu(false);
	}

	public boolean isShowingLabelSeriesEditor() {
		return seriesLabelEditor != null;
	}

	@Override
	public void currentVolumeChanged() {		// update series manager state on change
		// of current volume 
		if (viewer.getCurrentVolume().getNumTimepoints() > 1) updateSeriesManager();
		else removeSeriesManager();
	}
}
