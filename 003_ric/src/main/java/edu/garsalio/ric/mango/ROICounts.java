/*
 * Shows, in a small window that cannot be resized, how many points and lines of each color one
 * slice viewer holds, and which colored masks are in use. Each color index has an icon from
 * ICON_ROIS that moves the viewer to a matching point, line or mask. The constructor builds the
 * whole window through createPanel, which ends hidden. Each later setVisible(true) refreshes the
 * counts, and the first one also places the window. currentPOI and currentLOI remember the last
 * hit, so repeated clicks on one color step onward and a click on another color starts that color
 * from the beginning.
 */
package edu.garsalio.ric.mango;

import edu.garsalio.ric.roi.LOIShape;
import edu.garsalio.ric.roi.POI;
import edu.garsalio.ric.volume.Coordinate;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ROICounts extends JFrame implements ViewerAssociated
{
	/**
	 * Owner, used only for the window background color and the applet check when the window is
	 * placed.
	 */
	private MangoExecutive mango;
	/**
	 * Source of every count and the target of all navigation; it is set once, in the constructor.
	 */
	private MangoSliceViewer viewer;

	/**
	 * Kept as a field so updateCounts can revalidate this row after it shows or hides mask icons.
	 */
	private JPanel masksPanel;

	/**
	 * Last point navigated to; null makes the next point click start from the first point of the
	 * chosen color.
	 */
	private POI currentPOI;
	/**
	 * Last line navigated to; its slice number and direction seed the next line search for the
	 * same color.
	 */
	private LOIShape currentLOI;

	/**
	 * One icon per color index. Its length sets the number of columns in each row and the size of
	 * the label arrays, and index n is also bit n of the used-mask bitmask.
	 */
	public static final ImageIcon[] ICON_ROIS = new ImageIcon[]
	{
		new ImageIcon(ROICounts.class.getResource("images/roi_red.gif")), 
		new ImageIcon(ROICounts.class.getResource("images/roi_green.gif")), 
		new ImageIcon(ROICounts.class.getResource("images/roi_blue.gif")), 
		new ImageIcon(ROICounts.class.getResource("images/roi_magenta.gif")), 
		new ImageIcon(ROICounts.class.getResource("images/roi_cyan.gif")), 
		new ImageIcon(ROICounts.class.getResource("images/roi_yellow.gif")), 
		new ImageIcon(ROICounts.class.getResource("images/roi_orange.gif")), 
		new ImageIcon(ROICounts.class.getResource("images/roi_slate.gif"))
	};

	/**
	 * Indexed by color like ICON_ROIS and filled only by createPanel, so updateCounts must not run
	 * before createPanel has built all three arrays.
	 */
	private JLabel[] pointCountsLabels = new JLabel[ICON_ROIS.length];
	private JLabel[] lineCountsLabels = new JLabel[ICON_ROIS.length];
	private JLabel[] maskIconLabels = new JLabel[ICON_ROIS.length];

	/**
	 * Ensures the window is placed only on its first showing; later showings keep wherever the
	 * user moved it.
	 */
	private boolean hasBeenDisplayed;

	public final static String NAME = "ROI Counts";

	public final static int LABEL_SIZE = 85; //width in pixels of table cell labels
	/**
	 * Fixed width of one color cell (icon plus count); setting it as the preferred, minimum and
	 * maximum size keeps columns aligned across rows.
	 */
	public final static int COUNT_LABEL_SIZE = 48;
	public final static int ROW_HEIGHT = 35;

	private static final long serialVersionUID = 1L;

	/**
	 * The viewer must be non-null, because createPanel reads its title and counts at once.
	 */
	public ROICounts(MangoExecutive parent, MangoSliceViewer aViewer)
	{
		mango = parent;
		viewer = aViewer;

		createPanel();
	}

	/**
	 * Builds three rows (points, lines, masks) plus a line of instructions. Each row has a
	 * fixed-width caption, a 12-pixel gap, then one cell per color.
	 */
	public void createPanel()
	{
		JPanel pointsPanel = new JPanel();
		pointsPanel.setLayout(new BoxLayout(pointsPanel, BoxLayout.X_AXIS));

		JLabel pointLabel = new JLabel("Point Counts");
		pointLabel.setPreferredSize(new Dimension(LABEL_SIZE, ROW_HEIGHT));
		pointLabel.setMinimumSize(new Dimension(LABEL_SIZE, ROW_HEIGHT));
		pointLabel.setMaximumSize(new Dimension(LABEL_SIZE, ROW_HEIGHT));

		pointsPanel.add(pointLabel);
		pointsPanel.add(Box.createHorizontalStrut(12));

		for(int ctr = 0; ctr < ICON_ROIS.length; ctr++)
		{
			pointCountsLabels[ctr] = new JLabel("0");
			// A final copy of the loop index, so each listener captures its own cell's color.
			final int colorIndex = ctr;

			JPanel innerPanel = new JPanel();
			innerPanel.setLayout(new BoxLayout(innerPanel, BoxLayout.X_AXIS));

			final JLabel pointButtonLabel = new JLabel(ICON_ROIS[ctr]);
			pointButtonLabel.setBorder(BorderFactory.createRaisedBevelBorder());
			// The etched border on press and the raised border on release make the label look like
			// a button. Navigation runs on release, which AWT delivers to the pressed component
			// even if the pointer has left it.
			pointButtonLabel.addMouseListener(new MouseAdapter()
			{
				public void mousePressed(MouseEvent me)
				{
					pointButtonLabel.setBorder(BorderFactory.createEtchedBorder());
				}
				public void mouseReleased(MouseEvent me)
				{
					pointButtonLabel.setBorder(BorderFactory.createRaisedBevelBorder());
					findNextPoint(colorIndex);
				}
			});

			innerPanel.add(pointButtonLabel);
			innerPanel.add(Box.createHorizontalStrut(2));
			innerPanel.add(pointCountsLabels[ctr]);
			innerPanel.add(Box.createHorizontalStrut(8));

			innerPanel.setPreferredSize(new Dimension(COUNT_LABEL_SIZE, ROW_HEIGHT));
			innerPanel.setMinimumSize(new Dimension(COUNT_LABEL_SIZE, ROW_HEIGHT));
			innerPanel.setMaximumSize(new Dimension(COUNT_LABEL_SIZE, ROW_HEIGHT));

			pointsPanel.add(innerPanel);
		}

		JPanel linesPanel = new JPanel();
		linesPanel.setLayout(new BoxLayout(linesPanel, BoxLayout.X_AXIS));

		JLabel lineLabel = new JLabel("Line Counts");
		lineLabel.setPreferredSize(new Dimension(LABEL_SIZE, ROW_HEIGHT));
		lineLabel.setMinimumSize(new Dimension(LABEL_SIZE, ROW_HEIGHT));
		lineLabel.setMaximumSize(new Dimension(LABEL_SIZE, ROW_HEIGHT));

		linesPanel.add(lineLabel);
		linesPanel.add(Box.createHorizontalStrut(12));

		for(int ctr = 0; ctr < ICON_ROIS.length; ctr++)
		{
			lineCountsLabels[ctr] = new JLabel("0");
			final int colorIndex = ctr;

			JPanel innerPanel = new JPanel();
			innerPanel.setLayout(new BoxLayout(innerPanel, BoxLayout.X_AXIS));

			final JLabel lineButtonLabel = new JLabel(ICON_ROIS[ctr]);
			lineButtonLabel.setBorder(BorderFactory.createRaisedBevelBorder());
			lineButtonLabel.addMouseListener(new MouseAdapter()
			{
				public void mousePressed(MouseEvent me)
				{
					lineButtonLabel.setBorder(BorderFactory.createEtchedBorder());
				}
				public void mouseReleased(MouseEvent me)
				{
					lineButtonLabel.setBorder(BorderFactory.createRaisedBevelBorder());
					findNextLine(colorIndex);
				}
			});

			innerPanel.add(lineButtonLabel);
			innerPanel.add(Box.createHorizontalStrut(2));
			innerPanel.add(lineCountsLabels[ctr]);
			innerPanel.add(Box.createHorizontalStrut(8));

			innerPanel.setPreferredSize(new Dimension(COUNT_LABEL_SIZE, ROW_HEIGHT));
			innerPanel.setMinimumSize(new Dimension(COUNT_LABEL_SIZE, ROW_HEIGHT));
			innerPanel.setMaximumSize(new Dimension(COUNT_LABEL_SIZE, ROW_HEIGHT));

			linesPanel.add(innerPanel);
		}

		// This row has icons only and no counts; updateCounts hides the icons of unused masks.
		masksPanel = new JPanel();
		masksPanel.setLayout(new BoxLayout(masksPanel, BoxLayout.X_AXIS));

		JLabel maskLabel = new JLabel("Used Masks");
		maskLabel.setPreferredSize(new Dimension(LABEL_SIZE, ROW_HEIGHT));
		maskLabel.setMinimumSize(new Dimension(LABEL_SIZE, ROW_HEIGHT));
		maskLabel.setMaximumSize(new Dimension(LABEL_SIZE, ROW_HEIGHT));

		masksPanel.add(maskLabel);
		masksPanel.add(Box.createHorizontalStrut(12));

		for(int ctr = 0; ctr < ICON_ROIS.length; ctr++)
		{
			final int colorIndex = ctr;
			// Stored in maskIconLabels so updateCounts can toggle its visibility.
			final JLabel label = maskIconLabels[ctr] = new JLabel(ICON_ROIS[ctr]);
			label.setBorder(BorderFactory.createRaisedBevelBorder());
			label.addMouseListener(new MouseAdapter()
			{
				public void mousePressed(MouseEvent me)
				{
					label.setBorder(BorderFactory.createEtchedBorder());
				}
				public void mouseReleased(MouseEvent me)
				{
					label.setBorder(BorderFactory.createRaisedBevelBorder());
					findMask(colorIndex);
				}
			});

			JPanel innerPanel = new JPanel();
			innerPanel.setLayout(new BoxLayout(innerPanel, BoxLayout.X_AXIS));

			innerPanel.add(maskIconLabels[ctr]);

			innerPanel.setPreferredSize(new Dimension(COUNT_LABEL_SIZE, ROW_HEIGHT));
			innerPanel.setMinimumSize(new Dimension(COUNT_LABEL_SIZE, ROW_HEIGHT));
			innerPanel.setMaximumSize(new Dimension(COUNT_LABEL_SIZE, ROW_HEIGHT));

			masksPanel.add(innerPanel);
		}

		JLabel instructions = new JLabel("Click buttons to navigate viewer to next point, line, or mask.");
		instructions.setForeground(Color.GRAY);

		JPanel instructionsPanel = new JPanel();
		instructionsPanel.setLayout(new BoxLayout(instructionsPanel, BoxLayout.X_AXIS));
		instructionsPanel.add(Box.createHorizontalGlue());
		instructionsPanel.add(instructions);
		instructionsPanel.add(Box.createHorizontalGlue());

		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
		mainPanel.add(pointsPanel);
		mainPanel.add(linesPanel);
		mainPanel.add(masksPanel);
		mainPanel.add(instructionsPanel);

		JPanel mainPanelOut = new JPanel(new BorderLayout());
		mainPanelOut.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		mainPanelOut.add(mainPanel, BorderLayout.CENTER);

		// Runs after all three label arrays are filled and before pack, so the packed size
		// reflects the initial counts.
		updateCounts();

		setTitle("ROI Counts: " + viewer.getImageTitle());

		getContentPane().add(mainPanelOut, BorderLayout.CENTER);
		setBackground(mango.getPanelOutsideColor());

		pack();
		setResizable(false);

		// Hiding rather than disposing keeps the window, its position and the navigation state for
		// the next showing.
		setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		setIconImage(Constants.APP_ICON.getImage());
		// Goes through the override below with false, so no placement or refresh happens here.
		setVisible(false);
	}

	public void setVisible(boolean visible)
	{
		if(visible)
		{
			if(!hasBeenDisplayed)
			{
				Frame frame = viewer.getFrame();

				// Placed beside the viewer's frame when there is one, otherwise centered on the
				// owner component only when running as an applet; in any other case the default
				// location stays.
				if(frame != null)
					this.setLocation(DisplayInfo.getNextWindowLocation(frame, this.getSize(), null));
				else if(mango.isApplet())
					this.setLocation(DisplayInfo.getCenterDialogLocation((Component)mango, getSize()));

				hasBeenDisplayed = true;
			}

			// Counts can change while the window is hidden, so they are re-read on every showing.
			updateCounts();
		}

		super.setVisible(visible);
	}

	/**
	 * For example, a second click on the same color asks the POI manager for the point after
	 * currentPOI in the main slice. If none comes back, the search falls back to the first point
	 * of that color. If nothing is found at all, the viewer stays put.
	 */
	public void findNextPoint(int color)
	{
		POI poi = null;

		if(currentPOI != null)
		{
			if(currentPOI.getColor() != color)
			{
				// a different color was requested, so start over from the first point of that color
				currentPOI = null;
			}
			else
				poi = viewer.getPOIManager().getNextPOI(viewer.getMainSliceNumber(), viewer.getMainSliceDirection(), currentPOI);
		}

		// Reached when there was no previous point, when the color changed, or when the
		// step-forward returned null, which makes the search wrap to the first point.
		if(poi == null)
			poi = viewer.getPOIManager().getFirstPOI(viewer.getMainSliceDirection(), color);

		if(poi != null)
		{
			Coordinate coor = new Coordinate(poi.getX(), poi.getY(), poi.getZ());

			viewer.setCurrentCoordinate(coor, true, -1);

			// Updated only on success, so a failed search leaves the previous point as the
			// starting place.
			currentPOI = poi;
		}
	}

	/**
	 * The search starts from the viewer's current main slice and direction unless the last line
	 * had the same color, in which case it starts from that line's slice and direction. A
	 * different color clears currentLOI, so getNextShape receives null.
	 */
	public void findNextLine(int color)
	{
		int direction = viewer.getMainSliceDirection();
		int sliceNum = viewer.getMainSliceNumber();

		if(currentLOI != null)
		{
			if(currentLOI.getColor() == color)
			{
				direction = currentLOI.getSliceDirection();
				sliceNum = currentLOI.getSliceNum();
			}
			else
				currentLOI = null;
		}

		LOIShape shape = viewer.getNextShape(sliceNum, direction, currentLOI, color);

		if(shape != null)
		{
			// The first point of the shape is the target, so every shape returned must have at
			// least one point.
			Point pt = (Point)shape.getPoints().get(0);
			direction = shape.getSliceDirection();

			// For example, direction 1 with point (10, 20) on slice 5 gives Coordinate(10, 5, 20).
			// coor stays null for any direction other than 0, 1 or 2.
			Coordinate coor = null;

			// map the shape's in-plane point and slice number to a volume coordinate by slice direction
			if(direction == 0)
				coor = new Coordinate(pt.x, pt.y, shape.getSliceNum());
			else if(direction == 1)
				coor = new Coordinate(pt.x, shape.getSliceNum(), pt.y);
			else if(direction == 2)
				coor = new Coordinate(shape.getSliceNum(), pt.x, pt.y);

			// Switches the viewer to the line's plane, then moves it to the line's point.
			viewer.setMainSliceDirection(direction);
			viewer.setCurrentCoordinate(coor, true, -1);

			currentLOI = shape;
		}
	}

	/**
	 * Keeps no state, so repeated clicks on one color ask the ROI manager the same question each
	 * time.
	 */
	public void findMask(int color)
	{
		Coordinate coord = viewer.getROIManager().findROI(color);

		if(coord != null)
			viewer.setCurrentCoordinate(coord, true, -1);
	}

	/**
	 * Re-reads every count from the viewer. A mask icon is visible when bit ctr of getUsedROIs is
	 * set; for example, a value of 5 (binary 101) shows icons 0 and 2.
	 */
	public void updateCounts()
	{
		for(int ctr = 0; ctr < ICON_ROIS.length; ctr++)
		{
			pointCountsLabels[ctr].setText(viewer.getPOIManager().getPointCount(ctr) + "");
			lineCountsLabels[ctr].setText(viewer.getShapeCount(ctr) + "");
			maskIconLabels[ctr].setVisible((viewer.getROIManager().getUsedROIs() & (1 << ctr)) != 0);
		}

		// Hiding or showing icons changes the layout of the mask row, which needs revalidating
		// before the repaint.
		masksPanel.revalidate();
		repaint();
	}

	/**
	 * This getter and the two below satisfy ViewerAssociated.
	 */
	public String getDescription()
	{
		return NAME;
	}

	public MangoSliceViewer getViewer()
	{
		return viewer;
	}

	public JFrame getWindow()
	{
		return this;
	}
}
