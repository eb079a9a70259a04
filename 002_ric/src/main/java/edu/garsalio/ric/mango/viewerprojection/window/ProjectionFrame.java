/*
 * Opens a separate window that shows a projection of the slice viewer's volume, built from the
 * given parameters. startBuild hands the build to a ProjectionBuilder with this frame as listener,
 * and projectionsCompleted moves the result onto the Swing thread, where buildFinished picks a
 * display range, calls createGUI to make the ProjectionViewer, menu and manager, and then shows
 * the data. Size changes all pass through checkSize and doNewSize, which keep the content square
 * and the frame no taller than the usable display height. Until createGUI has run, proj, menu and
 * projectionManager are null.
 */
package edu.garsalio.ric.mango.viewerprojection.window;

import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.MangoStyle;
import edu.garsalio.ric.mango.components.progressbar.ProgressBar;
import edu.garsalio.ric.mango.platform.DisplayUtils;
import edu.garsalio.ric.mango.viewerprojection.ProjectionData;
import edu.garsalio.ric.mango.viewerprojection.ProjectionViewer;
import edu.garsalio.ric.mango.viewerprojection.components.projectionmanager.ProjectionManager;
import edu.garsalio.ric.mango.viewerprojection.menus.ProjectionViewerMenu;
import edu.garsalio.ric.mango.viewerprojection.operations.building.BuildProjectionParameters;
import edu.garsalio.ric.mango.viewerprojection.operations.building.ProjectionBuilder;
import edu.garsalio.ric.mango.viewerprojection.operations.building.ProjectionBuilderListener;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.mango.viewerslice.core.ViewerAssociated;
import edu.garsalio.ric.mango.viewerslice.keyboard.KeyboardMap;
import edu.garsalio.ric.utilities.SwingWidgetUtilities;
import edu.garsalio.ric.volume.Volume;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

public class ProjectionFrame extends JFrame implements ViewerAssociated, ProjectionBuilderListener, ComponentListener
{
	/**
	 * Created once, by addProjectionManager during createGUI; updateProjectionManager needs it to
	 * exist.
	 */
	private ProjectionManager projectionManager;
	private ProjectionViewerMenu menu;
	private ProjectionViewer proj;

	/**
	 * The whole frame height measured right after pack, recorded by doNewSize; every later height
	 * adds it to the chosen width.
	 */
	private int heightDecorationSize;
	/**
	 * The left plus right frame insets, added to the chosen width so the content area keeps
	 * exactly that width.
	 */
	private int widthDecorationSize;

	/**
	 * Set by startBuild so that projectionsCompleted uses the same threading mode that the build
	 * was started with.
	 */
	private boolean sync;

	private final BuildProjectionParameters params;
	private final Mango mango;
	private final SliceViewer viewer;

	private static final long serialVersionUID = 1L;

	public static final Font MENU_FONT = new Font("SansSerif", Font.PLAIN, 11);
	
	public static final String NAME = "Projection";

	/**
	 * Each size step is 10% of the current width, so a 500 pixel frame becomes 550 or 450 before
	 * clamping.
	 */
	public static final double INCREMENT_FACTOR = 0.1;
	/**
	 * Subtracted twice from the frame height in doNewSize, and added back twice to the largest
	 * width in checkSize.
	 */
	public static final int INNER_PAD = 4;
	public static final int MINIMUM_WIDTH = 250;

	public ProjectionFrame(final Mango mango, final SliceViewer viewer, final BuildProjectionParameters params)
	{
		this.mango = mango;
		this.viewer = viewer;
		this.params = params;
	}

	/**
	 * Guarded by the null check, so a second call adds nothing; the pack afterwards makes the
	 * frame tall enough for the manager in the south area.
	 */
	public void addProjectionManager()
	{
		if (projectionManager == null)
		{
			projectionManager = new ProjectionManager(proj);
			getContentPane().add(projectionManager, BorderLayout.SOUTH);
			validate();
			pack();
		}
	}

	@Override
	public void componentHidden(final ComponentEvent event)
	{
	}

	@Override
	public void componentMoved(final ComponentEvent event)
	{
		// When the projection window is sticky, the owning viewer is asked to update its sticky
		// windows after each move.
		if (proj.isSticky()) { proj.getViewer().doSticky(); }
	}

	@Override
	public void componentResized(final ComponentEvent event)
	{
		// The projection is fitted to the square content area, the frame width less the side insets.
		proj.updateScreenTransform(getSize().width - widthDecorationSize);
		proj.updateDisplay();
	}

	@Override
	public void componentShown(final ComponentEvent event)
	{
	}

	/**
	 * Shrinks the width by INCREMENT_FACTOR and clamps it through checkSize; decorations are not
	 * measured again.
	 */
	public void decrementSize()
	{
		doNewSize(checkSize((int)Math.round(getSize().width - (getSize().width * ProjectionFrame.INCREMENT_FACTOR))), false);
	}

	@Override
	public String getDescription()
	{
		return "Projection";
	}

	public ProjectionViewer getProjectionView()
	{
		return proj;
	}

	@Override
	public SliceViewer getViewer()
	{
		return viewer;
	}

	@Override
	public JFrame getWindow()
	{
		return this;
	}

	public void incrementSize()
	{
		doNewSize(checkSize((int)Math.round(getSize().width + (getSize().width * ProjectionFrame.INCREMENT_FACTOR))), false);
	}

	/**
	 * Uses the largest width checkSize allows, then moves the frame up to the top inset of its
	 * current display, keeping its x position, so the full height fits on screen.
	 */
	public void maximize()
	{
		doNewSize(checkSize(Integer.MAX_VALUE), false);
		setLocation(new Point(getLocation().x, DisplayUtils.findInsetsOfDisplay(DisplayUtils.findCurrentDisplayIndex(this)).top));
	}

	@Override
	public void projectionsCompleted(final ProjectionData pd, final BuildProjectionParameters params)
	{
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				buildFinished(pd, params);
			}
		};

		// A synchronous build uses the invoke-and-wait helper and an asynchronous one uses
		// invoke-later; either way buildFinished runs through the helper rather than on the
		// builder's thread.
		if (sync) SwingWidgetUtilities.invokeAndWaitSafely(runnable);
		else SwingWidgetUtilities.invokeLaterSafely(runnable);
	}

	public void startBuild(boolean sameThread)
	{
		// Remembered for projectionsCompleted, which the builder calls back on this frame when it
		// finishes.
		sync = sameThread;

		ProgressBar progressBar = new ProgressBar(viewer.getMango().getToolBox(), "Building Projection");
		progressBar.setForceStart();

		ProjectionBuilder pb = new ProjectionBuilder(viewer, params);
		pb.project(progressBar, this, sameThread);
	}

	private void buildFinished(ProjectionData pd, BuildProjectionParameters params)
	{
		float dataMax = pd.getMax();
		float dataMin = pd.getMin();
		float diff = dataMax - dataMin;

		// The default range keeps the middle half of the data; with min 0 and max 100 it is 25 to
		// 75, rank type 0 gives 50 to 100, type 1 gives 0 to 100 and type 2 gives 0 to 50.
		float rangeMax = (float)(dataMax - (diff * 0.25));
		float rangeMin = (float)(dataMin + (diff * 0.25));
		
		if(params.rankType == 0)
		{
			rangeMax = dataMax;
			rangeMin = (float)(dataMin + (diff * 0.5));
		}
		else if (params.rankType == 1)
		{
			rangeMax = dataMax;
			rangeMin = dataMin;			
		}
		else if (params.rankType == 2)
		{
			rangeMax = (float)(dataMax - (diff * 0.5));
			rangeMin = dataMin;			
		}

		// Create the GUI
		createGUI(params);

		// Set min/max values
		proj.setDefaultMin(rangeMin);
		proj.setDefaultMax(rangeMax);

		proj.getOptions().setMin(rangeMin);
		proj.getOptions().setMax(rangeMax);

		// Update its viewer
		viewer.updateViewer();

		// Set the displayed data
		proj.setData(pd);

		setVisible(true);
		toFront();
		repaint();

		// The manager is refreshed last, after setData has given the projection its data.
		updateProjectionManager();
	}

	public void updateProjectionManager()
	{
		projectionManager.updateProjectionManager();
	}

	// This will automatically get the nearest acceptable size to width
	private void changeSize(final int width)
	{
		// Unlike incrementSize and decrementSize, this starts from an absolute width, still
		// clamped by checkSize.
		doNewSize(checkSize(width), false);
	}

	// This will get the closest acceptable size to the given width
	private int checkSize(final int currentWidthVal)
	{
		int currentWidth = currentWidthVal;

		// Compute maximum size attainable
		int displayIndex = DisplayUtils.findCurrentDisplayIndex(this);
		Dimension displaySize = DisplayUtils.findSizeOfDisplay(displayIndex);
		Insets displayInsets = DisplayUtils.findInsetsOfDisplay(displayIndex);
		int displayHeight = displaySize.height - (displayInsets.top + displayInsets.bottom);
		// Chosen so that the frame height doNewSize will set, width plus heightDecorationSize
		// minus twice INNER_PAD, equals the usable display height; with 1015 usable pixels and 300
		// pixels of decoration the width limit is 723.
		int maxWidth = displayHeight - heightDecorationSize + (2 * ProjectionFrame.INNER_PAD);

		// Values above the limit are cut to it and values below MINIMUM_WIDTH are raised to 250;
		// the upper limit is checked first, so it wins if both apply.
		if (currentWidth > maxWidth) currentWidth = maxWidth;
		else if (currentWidth < ProjectionFrame.MINIMUM_WIDTH) currentWidth = ProjectionFrame.MINIMUM_WIDTH;

		return currentWidth;
	}

	private void createGUI(BuildProjectionParameters params)
	{
		final JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));

		// Calculate the size of the new viewer
		Volume vol = viewer.getVolume();
		
		// Each dimension is resampled to the requested resolution; 256 voxels of 1.0 at a
		// resolution of 2.0 gives 128.
		int xDim = (int)Math.round(vol.getXDim() * (vol.getXSize() / params.resX));
		int yDim = (int)Math.round(vol.getYDim() * (vol.getYSize() / params.resY));
		int zDim = (int)Math.round(vol.getZDim() * (vol.getZSize() / params.resZ));
		
		double xSize = params.resX;
		double ySize = params.resY;
		double zSize = params.resZ;
		
		// Determine projection viewer size and create projection viewer
		if (params.planeOfProjection == 0) proj = new ProjectionViewer(viewer, xDim, yDim, xSize, ySize, (params.axisOfRotation == 1), this);
		else if (params.planeOfProjection == 1) proj = new ProjectionViewer(viewer, xDim, zDim, xSize, zSize, (params.axisOfRotation == 2), this);
		else if (params.planeOfProjection == 2) proj = new ProjectionViewer(viewer, yDim, zDim, ySize, zSize, (params.axisOfRotation == 2), this);
		mainPanel.add(proj);

		setTitle(ProjectionFrame.NAME + ": " + viewer.getImageTitle());
		getContentPane().add(mainPanel, BorderLayout.CENTER);
		setBackground(mango.getPanelOutsideColor());
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		
		// Listen for various window events
		addWindowListener(new WindowListener()
		{
			@Override
			public void windowActivated(final WindowEvent we)
			{
				if (proj != null)
				{
					Mango.getInstance().setCurrentViewer(proj.getViewer());
					Mango.getInstance().getToolBox().updateFocusState();
					Mango.getInstance().getToolBox().updateEnabledItems();
				}
			}

			@Override
			public void windowClosed(final WindowEvent we) { }

			@Override
			public void windowClosing(final WindowEvent we)
			{
				// Outside an applet the projection is removed from the viewer frame's sticky
				// windows, matching the addStickyWindow call made further down in createGUI.
				if (!viewer.getMango().isApplet()) viewer.getViewerFrame().removeStickyWindow(proj);
			}

			@Override
			public void windowDeactivated(final WindowEvent we)
			{
				Mango.getInstance().getToolBox().updateTextFields();
				Mango.getInstance().getToolBox().closePopups();
			}

			@Override
			public void windowDeiconified(final WindowEvent we)
			{
				Mango.getInstance().getToolBox().setState(Frame.NORMAL);
				Mango.getInstance().getToolBox().toFront();
				Mango.getInstance().getToolBox().updateFocusState();
				Mango.getInstance().getToolBox().updateEnabledItems();
			}

			@Override
			public void windowIconified(final WindowEvent we)
			{
				Mango.getInstance().getToolBox().updateFocusState();
				Mango.getInstance().getToolBox().updateEnabledItems();
			}

			@Override
			public void windowOpened(final WindowEvent we) { }
		});

		// Listen for moving and resizing events on this window
		addComponentListener(this);

		// Add the manager to the frame
		addProjectionManager();

		// The menu bar is set before the pack in doNewSize, so its height is counted in
		// heightDecorationSize.
		menu = new ProjectionViewerMenu(proj);
		setJMenuBar(menu.create());

		int size;
		// The starting width follows the slice viewer's height in the wide ortho layout and its
		// width otherwise.
		if (viewer.isOrthoWide()) size = viewer.getViewerSize().height;
		else size = viewer.getViewerSize().width;

		// The first doNewSize call only packs and measures the decorations; changeSize then sets
		// the clamped, square-content size from those measurements.
		setResizable(false);
		doNewSize(size, true);
		changeSize(size);

		setIconImage(MangoStyle.ICON_APP.getImage());

		validate();

		// Set its initial location
		setLocation(DisplayUtils.getNextWindowLocation(viewer.getViewerContainer(), getSize(), null, mango.isApplet()));

		// Add the window to the viewer frame
		if (viewer.getViewerFrame() != null) viewer.getViewerFrame().addStickyWindow(proj);

		// Create keyboard map
		KeyboardMap.createKeyboardMap(getRootPane(), viewer);

		// After this call the slice viewer has this frame in its associated windows.
		viewer.associateWindow(this);

		proj.requestFocusInWindow();
		proj.requestFocus();
	}

	/**
	 * With doPack the width argument is ignored; without it the frame is sized from the decoration
	 * sizes that the last pack recorded.
	 */
	private void doNewSize(final int currentWidth, final boolean doPack)
	{
		if (doPack)
		{
			pack();

			heightDecorationSize = getSize().height;
			widthDecorationSize = getInsets().left + getInsets().right;
		}
		else setSize(new Dimension(currentWidth + widthDecorationSize, currentWidth + heightDecorationSize - (2 * ProjectionFrame.INNER_PAD)));
	}

	public JMenuItem getMenuItem(String name)
	{
		return menu.getMenuItem(name);
	}

	public ProjectionViewerMenu getMenu()
	{
		return menu;
	}
}
