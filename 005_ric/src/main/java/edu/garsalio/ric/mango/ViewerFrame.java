/*
 * Hosts one OrthogonalViewer in a fixed-size window and derives both the frame size and the viewer
 * size from one short-side width. Every resize path (changeSize, incrementFrameSize,
 * decrementFrameSize, maximize, initialize) first passes a requested width through checkSize,
 * which clamps it to the current display and MINIMUM_WIDTH. It then calls doNewSize, which
 * computes the long side as width times 1.5 and applies sizes for the single-slice, wide or tall
 * layout. The decoration sizes are static, so they are measured once and shared by every frame.
 * initialize must run after construction: it builds the menu, adds the viewer, sizes and shows the
 * frame, and installs listeners that restore toolbox state on activation and keep sticky windows
 * beside the frame when it moves.
 */
package edu.garsalio.ric.mango;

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
import javax.swing.SwingUtilities;

/**
 * The frame for an OrthogonalViewer
 * 
 */
public class ViewerFrame extends JFrame implements MangoViewerFrame {
	private OrthogonalViewer viewer;
	private Mango mango;
	private ViewerMenu menu;
	private Vector<StickyWindow> stickyWindows = new Vector<StickyWindow>();
	/**
	 * Static, so every frame shares these values. Zero means not yet measured; checkSize fills
	 * each one with the frame size minus the viewer size the first time it finds it at zero.
	 */
	protected static int heightDecorationSize;
	protected static int widthDecorationSize;

	public static final double ORTHOGONAL_VIEWER_RATIO = 1.5;
	public static final double INCREMENT_FACTOR = 0.1;
	public static final int MINIMUM_WIDTH = 150;

	private static final long serialVersionUID = 1L;

	/**
	 * Only stores references. menu stays null and the viewer is not added to the content pane
	 * until initialize runs.
	 */
	public ViewerFrame(Mango mango, OrthogonalViewer viewer) {
		this.mango = mango;
		this.viewer = viewer;
	}

	/**
	 * After this the listeners find viewer null and skip their viewer work, and the menu update
	 * methods do nothing because menu is null.
	 */
	public void clear() {
		viewer = null;
		mango = null;
		menu = null;

		setVisible(false);
		dispose();
	}

	public void changeSize(int currentWidth) {
		currentWidth = checkSize(currentWidth);
		doNewSize(currentWidth, false);
	}

	/**
	 * For example, currentWidth 400 gives longDim 600. A tall frame is then 400+w by 600+h, a wide
	 * frame 600+w by 400+h, and a single-slice frame 400+w by 400+h, where w and h are the
	 * decoration sizes. With doPack the viewer is sized first and pack derives the frame size from
	 * it, so the decoration sizes are not used.
	 */
	private void doNewSize(int currentWidth, boolean doPack) {
		int longDim = (int) (currentWidth * ORTHOGONAL_VIEWER_RATIO);

		final int orthoFrameTallHeight = longDim + heightDecorationSize;
		final int orthoFrameTallWidth = currentWidth + widthDecorationSize;

		final int orthoFrameWideHeight = currentWidth + heightDecorationSize;
		final int orthoFrameWideWidth = longDim + widthDecorationSize;

		final int singleFrameHeight = currentWidth + heightDecorationSize;

		if (doPack) {
			updateViewerSize(currentWidth, longDim);
			pack();
		} else {
			if (viewer.isSingleSliceMode()) {
				setSize(new Dimension(currentWidth + widthDecorationSize,
						singleFrameHeight));
			} else if (viewer.isOrthoWide()) {
				setSize(new Dimension(orthoFrameWideWidth, orthoFrameWideHeight));
			} else {
				setSize(new Dimension(orthoFrameTallWidth, orthoFrameTallHeight));
			}

			updateViewerSize(currentWidth, longDim);
		}
	}

	/**
	 * Minimum and maximum are set equal to preferred so the layout cannot stretch or shrink the
	 * viewer. The slice transforms are recalculated afterwards so drawing matches the new size.
	 */
	private void updateViewerSize(int smallDim, int longDim) {
		if (viewer.isSingleSliceMode()) {
			viewer.setPreferredSize(new Dimension(smallDim, smallDim));
		} else if (viewer.isOrthoWide()) {
			viewer.setPreferredSize(new Dimension(longDim, smallDim));
		} else {
			viewer.setPreferredSize(new Dimension(smallDim, longDim));
		}

		viewer.setMinimumSize(viewer.getPreferredSize());
		viewer.setMaximumSize(viewer.getPreferredSize());

		viewer.calculateScreenSliceTransforms();
		viewer.updateViewer();
	}

	/**
	 * Example: a 1080 display with 40 of insets leaves 1040; with heightDecorationSize 60 that is
	 * 980. The limit is then round(980/1.5)=653 for tall, 1470/1.5=980 for wide (here the width is
	 * the viewer's height), and 980 for single. The maximum is checked before MINIMUM_WIDTH, so on
	 * a very small display the result can fall below 150.
	 */
	private int checkSize(int currentWidth) {
		if (heightDecorationSize == 0) {
			heightDecorationSize = getSize().height - viewer.getSize().height;
		}

		if (widthDecorationSize == 0) {
			widthDecorationSize = getSize().width - viewer.getSize().width;
		}

		int displayIndex = DisplayInfo.findCurrentDisplayIndex(this);
		Dimension displaySize = DisplayInfo.findSizeOfDisplay(displayIndex);
		Insets displayInsets = DisplayInfo.findInsetsOfDisplay(displayIndex);

		int displayHeight = (displaySize.height - (displayInsets.top + displayInsets.bottom));

		int maxOrthoTallWidth = (int) Math
				.round((displayHeight - heightDecorationSize)
						/ ORTHOGONAL_VIEWER_RATIO);
		int maxOrthoWideWidth = (int) Math.round((displayHeight
				- heightDecorationSize)
				* ORTHOGONAL_VIEWER_RATIO);
		int maxSingleWidth = Math.round(displayHeight - heightDecorationSize);

		if (viewer.isSingleSliceMode()) {
			if (currentWidth > maxSingleWidth) {
				currentWidth = maxSingleWidth;
			} else if (currentWidth < MINIMUM_WIDTH) {
				currentWidth = MINIMUM_WIDTH;
			}
		} else if (viewer.isOrthoWide()) {
			if (currentWidth > maxOrthoWideWidth / ORTHOGONAL_VIEWER_RATIO) {
				currentWidth = (int) (maxOrthoWideWidth / ORTHOGONAL_VIEWER_RATIO);
			} else if (currentWidth < MINIMUM_WIDTH) {
				currentWidth = MINIMUM_WIDTH;
			}
		} else {
			if (currentWidth > maxOrthoTallWidth) {
				currentWidth = maxOrthoTallWidth;
			} else if (currentWidth < MINIMUM_WIDTH) {
				currentWidth = MINIMUM_WIDTH;
			}
		}

		return currentWidth;
	}

	/**
	 * In the wide layout the short side is the viewer's height, so that is what grows. For
	 * example, 400 becomes round(440)=440 before clamping.
	 */
	public void incrementFrameSize() {
		if (viewer.isOrthoWide()) {
			doNewSize(
					checkSize((int) Math.round(viewer.getSize().height
							+ viewer.getSize().height * INCREMENT_FACTOR)),
					false);
		} else {
			doNewSize(
					checkSize((int) Math.round(viewer.getSize().width
							+ viewer.getSize().width * INCREMENT_FACTOR)),
					false);
		}
	}

	/**
	 * For example, 400 shrinks to 360. checkSize then keeps the result at 150 or more unless the
	 * display limit is lower.
	 */
	public void decrementFrameSize() {
		if (viewer.isOrthoWide()) {
			doNewSize(
					checkSize((int) Math.round(viewer.getSize().height
							- viewer.getSize().height * INCREMENT_FACTOR)),
					false);
		} else {
			doNewSize(
					checkSize((int) Math.round(viewer.getSize().width
							- viewer.getSize().width * INCREMENT_FACTOR)),
					false);
		}
	}

	/**
	 * Integer.MAX_VALUE makes checkSize return the largest width for the current mode. The frame
	 * is then moved to the top inset of its display, keeping its x position.
	 */
	public void maximize() {
		doNewSize(checkSize(Integer.MAX_VALUE), false);
		setLocation(new Point(getLocation().x, DisplayInfo
				.findInsetsOfDisplay(DisplayInfo.findCurrentDisplayIndex(this))
				.top));
	}

	public void updateEditMenu() {
		if (menu != null) {
			menu.updateEditMenu();
		}
	}

	public void updateMenu() {
		updateMenu(false);
	}

	/**
	 * When true, the update is queued onto the Swing event thread. menu is checked again inside
	 * the runnable because clear may run before it executes.
	 */
	public void updateMenu(boolean inSwingThread) {
		if (inSwingThread) {
			Runnable runner = new Runnable() {
				@Override
				public void run() {
					if (menu != null) {
						menu.update();
					}
				}
			};

			SwingUtilities.invokeLater(runner);
		} else {
			if (menu != null) {
				menu.update();
			}
		}
	}

	public void initialize() {
		setBackground(Constants.BACKGROUND_COLOR);

		getRootPane().setDoubleBuffered(true);
		getRootPane().setOpaque(true);

		// The close button does nothing by itself; windowClosing below hands the close to the
		// viewer.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		setResizable(false);

		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent we) {
				if (viewer != null) {
					viewer.close();
				}
			}

			@Override
			public void windowActivated(WindowEvent we) {
				// Activation makes this viewer current and loads its saved toolbox state before
				// refreshing focus, enabled items and the cursor.
				if (viewer != null) {
					OrthogonalViewer.setCurrentOrthogonalViewer(viewer);
					((ToolBox) viewer.getToolBox())
							.setCurrentState(viewer.getToolBoxState());
					((ToolBox) viewer.getToolBox()).updateFocusState();
					((ToolBox) viewer.getToolBox()).updateEnabledItems();
					viewer.updateMainImageCursor();
					viewer.repaint();

					// If the previously active window is another visible ViewerFrame of the same
					// size, the mouse pointer is moved to the matching spot in this viewer. This
					// is skipped if no cursor position is known or a Robot cannot be created.
					if (we.getOppositeWindow() instanceof ViewerFrame) {
						ViewerFrame oppFrame = (ViewerFrame) we
								.getOppositeWindow();

						if (oppFrame.isVisible()
								&& getSize().equals(oppFrame.getSize())) {
							OrthogonalViewer oppViewer = oppFrame.getViewer();

							if (oppViewer != null && !oppViewer.isDead()) {
								Point compPosition = oppViewer
										.getCursorPosition();
								Robot robot = null;

								try {
									robot = new Robot();
								} catch (Exception ex) {
									// no point in notifying or stopping
									// execution here
								}

								if (compPosition != null && robot != null) {
									Point screenPosition = viewer
											.getPositionRelativeToMainSlice(compPosition);
									robot.mouseMove(screenPosition.x,
											screenPosition.y);
								}
							}
						}
					}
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
			public void windowIconified(WindowEvent we) {
				Mango.getInstance().getToolBox().updateFocusState();
				Mango.getInstance().getToolBox().updateEnabledItems();
			}

			@Override
			public void windowDeiconified(WindowEvent we) {
				Mango.getInstance().getToolBox().setState(Frame.NORMAL);
				Mango.getInstance().getToolBox().toFront();
				Mango.getInstance().getToolBox().updateFocusState();
				Mango.getInstance().getToolBox().updateEnabledItems();
			}
		});

		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentMoved(ComponentEvent ce) {
				doAllStickies();
			}
		});

		menu = new ViewerMenu(mango, viewer);

		JMenuBar menuBar = menu.getMenuBar();
		menuBar.setPreferredSize(new Dimension(
				menuBar.getPreferredSize().width, 22));

		setJMenuBar(menuBar);
		setLocation(viewer.startLocation);

		getContentPane().add(viewer, BorderLayout.CENTER);

		// In wide mode startSize.width is the long side, so it is divided by 1.5 to get the short
		// side that doNewSize expects; for example, 900 becomes 600. The second argument is
		// evaluated after checkSize has tried to measure the decorations, so pack is used only if
		// that still left heightDecorationSize at zero.
		if (viewer.isOrthoWide()) {
			doNewSize(checkSize((int) (viewer.startSize.width / ORTHOGONAL_VIEWER_RATIO)),
					ViewerFrame.heightDecorationSize == 0);
		} else {
			doNewSize(checkSize(viewer.startSize.width),
					ViewerFrame.heightDecorationSize == 0);
		}

		menu.update();
		viewer.updateWindowTitle();

		this.setIconImage(Constants.APP_ICON.getImage());

		// The slice transforms are calculated again after the frame is shown, so they use the
		// viewer's laid-out size.
		setVisible(true);

		viewer.calculateScreenSliceTransforms();
		repaint();

		getRootPane().setFocusable(false);
		getRootPane().setRequestFocusEnabled(false);

		if (isActive()) {
			OrthogonalViewer.setCurrentOrthogonalViewer(viewer);
		}

		viewer.frameCreated();
	}

	/**
	 * index counts only sticky windows, so they cascade at 8-pixel steps with no gaps left by
	 * non-sticky ones.
	 */
	public void doAllStickies() {
		Iterator<StickyWindow> it = stickyWindows.iterator();

		StickyWindow sticky;
		int index = 0;
		while (it.hasNext()) {
			sticky = it.next();

			if (sticky.isSticky()) {
				doSticky(sticky, index++);
			}
		}
	}

	/**
	 * Example: a frame at (100,50) that is 500 wide, with index 2, places the sticky window at
	 * (632,66).
	 */
	public void doSticky(StickyWindow sticky, int index) {
		Point viewerLoc = viewer.getFrame().getLocation();
		Dimension viewerDim = viewer.getFrame().getSize();

		sticky.getFrame().setLocation(viewerLoc.x + viewerDim.width + 16
				+ (index * 8), viewerLoc.y + (index * 8));
	}

	/**
	 * Adding a window that is already registered has no effect.
	 */
	public void addStickyWindow(StickyWindow sticky) {
		if (!stickyWindows.contains(sticky)) {
			stickyWindows.add(sticky);
		}
	}

	public void removeStickyWindow(StickyWindow sticky) {
		stickyWindows.remove(sticky);
	}

	public void updateFocusState() {
		viewer.getToolBox().updateFocusState();
	}

	public OrthogonalViewer getViewer() {
		return viewer;
	}

	public ViewerMenu getViewerMenu() {
		return menu;
	}

	@Override
	public MangoViewer getMangoViewer() {
		return viewer;
	}
}
