/*
 * Wraps an orthogonal viewer in a non-resizable window whose size follows the viewer width:
 * three-pane mode is 1.5 times as tall as wide, single-slice mode is square, and fixed decoration
 * margins are added on top. initialize must run after construction to install listeners, menu,
 * size and position and to show the window; clear drops the references and disposes it. Size
 * changes pass through checkSize, which clamps the width to the current display, then doNewSize,
 * which sizes both frame and viewer. Window events keep the toolbox and the current viewer in step
 * with whichever frame is active.
 */
package edu.garsalio.ric.mango;

import edu.garsalio.ric.visualization.SurfaceRender;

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

import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;

public class ViewerFrame extends JFrame implements MangoViewerFrame {

	private OrthogonalViewer viewer;
	private Mango mango;
	private ViewerMenu menu;
	/**
	 * Static, so measured once and reused by every later frame; zero means not yet measured.
	 */
	private static int heightDecorationSize;
	private static int widthDecorationSize;
	public static final double ORTHOGONAL_VIEWER_RATIO = 1.5;
	public static final double INCREMENT_FACTOR = 0.1;
	public static final int MINIMUM_WIDTH = 150;
	private static final long serialVersionUID = 1L;

	public ViewerFrame(Mango mango, OrthogonalViewer viewer) {
		this.mango = mango;
		this.viewer = viewer;
	}

	public void clear() {
		viewer = null;
		mango = null;
		menu = null;
		setVisible(false);
		dispose();
	}

	public void changeSize(int currentWidth) {

		doNewSize(checkSize(currentWidth), false);
	}

	/**
	 * For width 400 in three-pane mode the viewer becomes 400x600 and the frame 600 plus the
	 * height decoration tall; single-slice mode gives a 400x400 viewer. With doPack the layout
	 * derives the frame size from the viewer's preferred size instead.
	 */
	private void doNewSize(int currentWidth, boolean doPack) {

		int viewerHeight = (int) (currentWidth * ORTHOGONAL_VIEWER_RATIO);
		int orthoFrameHeight = viewerHeight + heightDecorationSize;
		int singleFrameHeight = currentWidth + heightDecorationSize;

		if (doPack) {
			updateViewerSize(currentWidth, viewerHeight);
			pack();
		} else {
			if (viewer.isSingleSliceMode())
				setSize(new Dimension(currentWidth + widthDecorationSize, singleFrameHeight));
			else
				setSize(new Dimension(currentWidth + widthDecorationSize, orthoFrameHeight));

			updateViewerSize(currentWidth, viewerHeight);
		}
	}

	private void updateViewerSize(int currentWidth, int viewerHeight) {
		if (viewer.isSingleSliceMode())
			viewer.setPreferredSize(new Dimension(currentWidth, currentWidth));
		else
			viewer.setPreferredSize(new Dimension(currentWidth, viewerHeight));

		// Pinning minimum and maximum to the preferred size keeps the layout from stretching the
		// viewer away from the computed size.
		viewer.setMinimumSize(viewer.getPreferredSize());
		viewer.setMaximumSize(viewer.getPreferredSize());
		viewer.calculateScreenSliceTransforms();
		viewer.updateViewer();
	}

	/**
	 * Clamps a requested width between MINIMUM_WIDTH and the widest frame that fits the display
	 * height less its insets. With a usable height of 1000 and a height decoration of 50, the
	 * three-pane limit is round(950 / 1.5) = 633 and the single-slice limit 950. The upper limit
	 * is tested first, so a request above it returns that limit even when it is below
	 * MINIMUM_WIDTH.
	 */
	private int checkSize(int currentWidth) {
		if (heightDecorationSize == 0) {
			heightDecorationSize = getSize().height - viewer.getSize().height;
		}
		if (widthDecorationSize == 0) {
			widthDecorationSize = getSize().width - viewer.getSize().width;
		}

		final int displayIndex = DisplayInfo.findCurrentDisplayIndex(this);
		Dimension displaySize = DisplayInfo.findSizeOfDisplay(displayIndex);
		Insets displayInsets = DisplayInfo.findInsetsOfDisplay(displayIndex);
		int displayHeight = displaySize.height
				- (displayInsets.top + displayInsets.bottom);
		int maxOrthoWidth = (int) Math.round(((displayHeight - heightDecorationSize) / ORTHOGONAL_VIEWER_RATIO));
		int maxSingleWidth = Math.round(displayHeight - heightDecorationSize);

		if (viewer.isSingleSliceMode())
		{
			if (currentWidth > maxSingleWidth)
				currentWidth = maxSingleWidth;
			else if (currentWidth < MINIMUM_WIDTH) {
				currentWidth = MINIMUM_WIDTH;
			}
		}
		else
		{
			if (currentWidth > maxOrthoWidth)
				currentWidth = maxOrthoWidth;
			else if (currentWidth < MINIMUM_WIDTH) {
				currentWidth = MINIMUM_WIDTH;
			}
		}
		return currentWidth;
	}

	/**
	 * Grows by 10 percent of the current viewer width, so 400 becomes 440, then clamps; the method
	 * below shrinks 400 to 360 the same way.
	 */
	public void incrementFrameSize() {
		doNewSize(checkSize((int) Math.round(viewer.getSize().width
				+ (viewer.getSize().width * INCREMENT_FACTOR))), false);
	}

	public void decrementFrameSize() {
		doNewSize(checkSize((int) Math.round(viewer.getSize().width
				- (viewer.getSize().width * INCREMENT_FACTOR))), false);
	}

	public void maximize() {
		// Integer.MAX_VALUE is clamped by checkSize to the widest fitting size; the frame then
		// moves up to the display's top inset, keeping its x position.
		doNewSize(checkSize(Integer.MAX_VALUE), false);
		setLocation(new Point(getLocation().x,
				DisplayInfo.findInsetsOfDisplay(
						DisplayInfo.findCurrentDisplayIndex(this)).top));
	}

	public void updateEditMenu() {
		if (menu != null) {
			menu.updateEditMenu();
		}
	}

	public void updateMenu() {
		updateMenu(false);
	}

	public void updateMenu(boolean inSwingThread) {
		// When true the update is queued on the event thread, and menu is checked again when it
		// runs since clear may have nulled it by then.
		if (inSwingThread) {
			Runnable runner = new Runnable() {

				public void run() {
					if (menu != null) {
						menu.update();
					}
				}
			};
			SwingUtilities.invokeLater(runner);
		} else if (menu != null) {
			menu.update();
		}
	}

	/**
	 * Places and sizes the window from viewer.startLocation and viewer.startSize before showing
	 * it.
	 */
	public void initialize() {
		setBackground(Constants.BACKGROUND_COLOR);
		getRootPane().setDoubleBuffered(true);
		getRootPane().setOpaque(true);
		// Closing is handed to viewer.close through the listener below instead of the frame
		// closing itself.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		setResizable(false);

		addWindowListener(new WindowAdapter() {

			public void windowClosing(WindowEvent we) {
				if (viewer != null) {
					viewer.close();
				}
			}

			public void windowActivated(WindowEvent we) {
				if (viewer != null) {

					Mango.setCurrentViewer(viewer);
					Mango.getInstance().getToolBox().setCurrentState(viewer.getToolBoxState());
					Mango.getInstance().getToolBox().updateFocusState();
					Mango.getInstance().getToolBox().updateEnabledItems();

					viewer.updateMainImageCursor();
					viewer.repaint();

					// When focus comes from another visible viewer frame of the same size, the
					// mouse pointer is moved to the point in this viewer matching that viewer's
					// cursor; if no Robot can be created the pointer stays put.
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

			public void windowDeactivated(WindowEvent we) {

				Mango.getInstance().getToolBox().updateTextFields();
				Mango.getInstance().getToolBox().closePopups();

				if (viewer != null) {
					viewer.repaint();
				}
			}

			public void windowIconified(WindowEvent we) {

				Mango.getInstance().getToolBox().updateFocusState();
				Mango.getInstance().getToolBox().updateEnabledItems();
			}

			public void windowDeiconified(WindowEvent we) {

				Mango.getInstance().getToolBox().setState(Frame.NORMAL);
				Mango.getInstance().getToolBox().toFront();
				Mango.getInstance().getToolBox().updateFocusState();
				Mango.getInstance().getToolBox().updateEnabledItems();
			}
		});
		addComponentListener(new ComponentAdapter() {

			public void componentMoved(ComponentEvent ce) {
				SurfaceRender render = viewer.getSurfaceRender();
				if (render != null && render.isSticky()) {
					doSticky(render);
				}
			}
		});

		menu = new ViewerMenu(mango, viewer);
		JMenuBar menuBar = menu.getMenuBar();
		// Fixes the menu bar at 22 pixels high, which is counted in the measured height
		// decoration.
		menuBar.setPreferredSize(new Dimension(menuBar.getPreferredSize().width, (int) 22));
		setJMenuBar(menuBar);

		setLocation(viewer.startLocation);
		getContentPane().add(viewer, BorderLayout.CENTER);
		// Arguments are evaluated left to right, so checkSize may measure the decorations before
		// the zero test is read; packing is used only if they are still unmeasured.
		doNewSize(checkSize(viewer.startSize.width), heightDecorationSize == 0);
		menu.update();
		viewer.updateWindowTitle();

		setIconImage(Constants.APP_ICON.getImage());
		setVisible(true);

		viewer.calculateScreenSliceTransforms();
		repaint();

		getRootPane().setFocusable(false);
		getRootPane().setRequestFocusEnabled(false);

		// Sets the current viewer here only if the frame already holds focus once shown.
		if (isActive()) {
			Mango.setCurrentViewer(viewer);
		}

		viewer.frameCreated();
	}

	/**
	 * Puts the render window 4 pixels right of the viewer's frame with the same top edge; the move
	 * listener calls this on every move while the render is sticky.
	 */
	public void doSticky(SurfaceRender render) {
		Point viewerLoc = viewer.getFrame().getLocation();
		Dimension viewerDim = viewer.getFrame().getSize();
		render.getFrame().setLocation(viewerLoc.x + viewerDim.width + 4,
				viewerLoc.y);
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

	public MangoViewer getMangoViewer() {
		return viewer;
	}

}
