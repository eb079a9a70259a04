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
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A window that allows the user to navigate amongst the points, lines and
 * regions of the various ROI colors.
 */

public class ROICounts extends JFrame implements ViewerAssociated {

    private final MangoExecutive mango;
    // The viewer associated with this dialog
    private final MangoSliceViewer viewer;
    // A panel allowing the user to navigate amongst regions
    private JPanel masksPanel;
    // The POI currently being highlighted
    private POI currentPOI;
    // The shape currently being highlighted
    private LOIShape currentLOI;
    // The icons displaying the various ROI colors
    public static final ImageIcon[] ICON_ROIS = { new ImageIcon(ROICounts.class.getResource("images/roi_red.gif")),
	    new ImageIcon(ROICounts.class.getResource("images/roi_green.gif")),
	    new ImageIcon(ROICounts.class.getResource("images/roi_blue.gif")),
	    new ImageIcon(ROICounts.class.getResource("images/roi_magenta.gif")),
	    new ImageIcon(ROICounts.class.getResource("images/roi_cyan.gif")),
	    new ImageIcon(ROICounts.class.getResource("images/roi_yellow.gif")),
	    new ImageIcon(ROICounts.class.getResource("images/roi_orange.gif")),
	    new ImageIcon(ROICounts.class.getResource("images/roi_slate.gif")) };
    // Labels that indicate the number of points of each color
    private final JLabel[] pointCountsLabels = new JLabel[ROICounts.ICON_ROIS.length];
    // Labels that indicate the number of lines and polygons of each color
    private final JLabel[] lineCountsLabels = new JLabel[ROICounts.ICON_ROIS.length];
    // The labels displaying the color in the legend representing the various
    // masks
    private final JLabel[] maskIconLabels = new JLabel[ROICounts.ICON_ROIS.length];
    // Indicates whether the window has been displayed
    private boolean hasBeenDisplayed;
    // Enables the user to specify whether the navigated tracings or ROIs should
    // also be selected
    private JCheckBox optionBox;

    public static final String NAME = "Navigate ROIs";
    // The dimensions of the pixels showing the legend for the navigate ROI
    // dialog
    public static final int LABEL_SIZE = 85;
    public static final int COUNT_LABEL_SIZE = 48;
    public static final int ROW_HEIGHT = 35;

    private static final long serialVersionUID = 1L;

    /**
     * Creates a window showing buttons which, when pressed, jump to the next
     * point, line or region of that color
     * 
     * @param parent
     *            The application executive
     * @param aViewer
     *            The slice viewer used to create this window
     */
    public ROICounts(MangoExecutive parent, MangoSliceViewer aViewer) {
	mango = parent;
	viewer = aViewer;
	createPanel();
    }

    /**
     * Creates a dialog displaying the various counts of the ROI, and tracing
     * colors
     */
    public void createPanel() {
	// Each row is a fixed-width title label, a 12 px strut, then one fixed-size cell per color, so
	// the three rows line up in columns: 85 + 12 + 8 × 48 = 481 px with the eight icons.
	JPanel pointsPanel = new JPanel();
	pointsPanel.setLayout(new BoxLayout(pointsPanel, BoxLayout.X_AXIS));
	JLabel pointLabel = new JLabel("Points");
	pointLabel.setPreferredSize(new Dimension(ROICounts.LABEL_SIZE, ROICounts.ROW_HEIGHT));
	pointLabel.setMinimumSize(new Dimension(ROICounts.LABEL_SIZE, ROICounts.ROW_HEIGHT));
	// Preferred, minimum and maximum are all set to the same size so BoxLayout neither stretches
	// nor shrinks the label and the columns stay aligned.
	pointLabel.setMaximumSize(new Dimension(ROICounts.LABEL_SIZE, ROICounts.ROW_HEIGHT));
	pointsPanel.add(pointLabel);
	pointsPanel.add(Box.createHorizontalStrut(12));
	// One cell per entry in ICON_ROIS; the array index is the color index passed to the POI, LOI
	// and ROI managers.
	for (int ctr = 0; ctr < ROICounts.ICON_ROIS.length; ctr++) {
	    pointCountsLabels[ctr] = new JLabel("0");
	    // A final copy of the loop index is captured by the listener, so each icon navigates its
	    // own color.
	    final int colorIndex = ctr;

	    JPanel innerPanel = new JPanel();
	    innerPanel.setLayout(new BoxLayout(innerPanel, BoxLayout.X_AXIS));
	    final JLabel pointButtonLabel = new JLabel(ICON_ROIS[ctr]);
	    pointButtonLabel.setBorder(BorderFactory.createRaisedBevelBorder());
	    // The label acts as a button: the border sinks on press and is restored on release, and
	    // navigation happens only on release.
	    pointButtonLabel.addMouseListener(new MouseAdapter() {
		@Override
		public void mousePressed(MouseEvent me) {
		    pointButtonLabel.setBorder(BorderFactory.createEtchedBorder());
		}

		@Override
		public void mouseReleased(MouseEvent me) {
		    pointButtonLabel.setBorder(BorderFactory.createRaisedBevelBorder());
		    findNextPoint(colorIndex);
		}
	    });
	    innerPanel.add(pointButtonLabel);
	    innerPanel.add(Box.createHorizontalStrut(2));
	    innerPanel.add(pointCountsLabels[ctr]);
	    innerPanel.add(Box.createHorizontalStrut(8));
	    innerPanel.setPreferredSize(new Dimension(ROICounts.COUNT_LABEL_SIZE, ROICounts.ROW_HEIGHT));
	    innerPanel.setMinimumSize(new Dimension(ROICounts.COUNT_LABEL_SIZE, ROICounts.ROW_HEIGHT));
	    innerPanel.setMaximumSize(new Dimension(ROICounts.COUNT_LABEL_SIZE, ROICounts.ROW_HEIGHT));
	    pointsPanel.add(innerPanel);
	}

	JPanel linesPanel = new JPanel();
	linesPanel.setLayout(new BoxLayout(linesPanel, BoxLayout.X_AXIS));
	JLabel lineLabel = new JLabel("Lines");
	lineLabel.setPreferredSize(new Dimension(ROICounts.LABEL_SIZE, ROICounts.ROW_HEIGHT));
	lineLabel.setMinimumSize(new Dimension(ROICounts.LABEL_SIZE, ROICounts.ROW_HEIGHT));
	lineLabel.setMaximumSize(new Dimension(ROICounts.LABEL_SIZE, ROICounts.ROW_HEIGHT));
	linesPanel.add(lineLabel);
	linesPanel.add(Box.createHorizontalStrut(12));
	for (int ctr = 0; ctr < ROICounts.ICON_ROIS.length; ctr++) {
	    lineCountsLabels[ctr] = new JLabel("0");
	    final int colorIndex = ctr;

	    JPanel innerPanel = new JPanel();
	    innerPanel.setLayout(new BoxLayout(innerPanel, BoxLayout.X_AXIS));
	    final JLabel lineButtonLabel = new JLabel(ICON_ROIS[ctr]);
	    lineButtonLabel.setBorder(BorderFactory.createRaisedBevelBorder());
	    lineButtonLabel.addMouseListener(new MouseAdapter() {
		@Override
		public void mousePressed(MouseEvent me) {
		    lineButtonLabel.setBorder(BorderFactory.createEtchedBorder());
		}

		@Override
		public void mouseReleased(MouseEvent me) {
		    lineButtonLabel.setBorder(BorderFactory.createRaisedBevelBorder());
		    findNextLine(colorIndex);
		}
	    });
	    innerPanel.add(lineButtonLabel);
	    innerPanel.add(Box.createHorizontalStrut(2));
	    innerPanel.add(lineCountsLabels[ctr]);
	    innerPanel.add(Box.createHorizontalStrut(8));
	    innerPanel.setPreferredSize(new Dimension(ROICounts.COUNT_LABEL_SIZE, ROICounts.ROW_HEIGHT));
	    innerPanel.setMinimumSize(new Dimension(ROICounts.COUNT_LABEL_SIZE, ROICounts.ROW_HEIGHT));
	    innerPanel.setMaximumSize(new Dimension(ROICounts.COUNT_LABEL_SIZE, ROICounts.ROW_HEIGHT));
	    linesPanel.add(innerPanel);
	}

	masksPanel = new JPanel();
	masksPanel.setLayout(new BoxLayout(masksPanel, BoxLayout.X_AXIS));
	JLabel maskLabel = new JLabel("Regions");
	maskLabel.setPreferredSize(new Dimension(ROICounts.LABEL_SIZE, ROICounts.ROW_HEIGHT));
	maskLabel.setMinimumSize(new Dimension(ROICounts.LABEL_SIZE, ROICounts.ROW_HEIGHT));
	maskLabel.setMaximumSize(new Dimension(ROICounts.LABEL_SIZE, ROICounts.ROW_HEIGHT));
	masksPanel.add(maskLabel);
	masksPanel.add(Box.createHorizontalStrut(12));
	for (int ctr = 0; ctr < ROICounts.ICON_ROIS.length; ctr++) {
	    final int colorIndex = ctr;

	    // Region cells show the icon alone with no count; updateCounts hides the icon when that
	    // color holds no region data.
	    final JLabel label = maskIconLabels[ctr] = new JLabel(ICON_ROIS[ctr]);
	    label.setBorder(BorderFactory.createRaisedBevelBorder());
	    label.addMouseListener(new MouseAdapter() {
		@Override
		public void mousePressed(MouseEvent me) {
		    label.setBorder(BorderFactory.createEtchedBorder());
		}

		@Override
		public void mouseReleased(MouseEvent me) {
		    label.setBorder(BorderFactory.createRaisedBevelBorder());
		    findMask(colorIndex);
		}
	    });

	    JPanel innerPanel = new JPanel();
	    innerPanel.setLayout(new BoxLayout(innerPanel, BoxLayout.X_AXIS));
	    innerPanel.add(maskIconLabels[ctr]);
	    innerPanel.setPreferredSize(new Dimension(ROICounts.COUNT_LABEL_SIZE, ROICounts.ROW_HEIGHT));
	    innerPanel.setMinimumSize(new Dimension(ROICounts.COUNT_LABEL_SIZE, ROICounts.ROW_HEIGHT));
	    innerPanel.setMaximumSize(new Dimension(ROICounts.COUNT_LABEL_SIZE, ROICounts.ROW_HEIGHT));
	    masksPanel.add(innerPanel);
	}

	optionBox = new JCheckBox("Select ROI when navigating");
	JPanel optionBoxPanel = new JPanel();
	optionBoxPanel.setLayout(new BoxLayout(optionBoxPanel, BoxLayout.X_AXIS));
	optionBoxPanel.add(Box.createHorizontalGlue());
	optionBoxPanel.add(optionBox);
	optionBoxPanel.add(Box.createHorizontalGlue());

	JLabel instructions = new JLabel("Click buttons to navigate viewer to next point, line, or region.");
	instructions.setForeground(Color.GRAY);
	JPanel instructionsPanel = new JPanel();
	instructionsPanel.setLayout(new BoxLayout(instructionsPanel, BoxLayout.X_AXIS));
	instructionsPanel.add(Box.createHorizontalGlue());
	instructionsPanel.add(instructions);
	instructionsPanel.add(Box.createHorizontalGlue());

	JPanel mainPanel = new JPanel();
	mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
	// Add the row of point buttons
	mainPanel.add(pointsPanel);
	// Add the row of line buttons
	mainPanel.add(linesPanel);
	// Add the row of area buttons
	mainPanel.add(masksPanel);
	// Add the option to select the ROI when navigating
	mainPanel.add(optionBoxPanel);
	// Add the usage instructions
	mainPanel.add(instructionsPanel);

	JPanel mainPanelOut = new JPanel(new BorderLayout());
	mainPanelOut.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
	mainPanelOut.add(mainPanel, BorderLayout.CENTER);

	// Must run after all three rows exist, since it writes into the count labels and masksPanel.
	updateCounts();

	setTitle(ROICounts.NAME + ": " + viewer.getImageTitle());
	getContentPane().add(mainPanelOut, BorderLayout.CENTER);
	setBackground(mango.getPanelOutsideColor());
	pack();
	setResizable(false);

	// Closing only hides the window so the same instance can be shown again; showing it refreshes
	// the counts.
	setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
	setIconImage(Constants.APP_ICON.getImage());
	// Goes through the override below; with false it only hides the frame, leaving the
	// first-display positioning for later.
	setVisible(false);
    }

    /**
     * If the window is becoming visible for the first time, it is moved to the
     * next window location. The counts are refreshed whenever the window is
     * shown.
     * 
     * @param makeVisible
     *            If true, then the frame becomes visible. Otherwise, it becomes
     *            invisible
     */
    @Override
    public void setVisible(boolean makeVisible) {
	if (makeVisible) {
	    // Move the window to the next window location
	    if (!hasBeenDisplayed) {
		Frame frame = viewer.getFrame();
		if (frame != null)
		    setLocation(DisplayInfo.getNextWindowLocation(frame, getSize(), null));
		else if (mango.isApplet()) {
		    setLocation(DisplayInfo.getCenterDialogLocation((Component) mango, getSize()));
		}
		hasBeenDisplayed = true;
	    }
	    // Counts may have changed while the window was hidden, so they are refreshed on every
	    // show.
	    updateCounts();
	}
	super.setVisible(makeVisible);
    }

    /**
     * Navigates to the next POI that matches the given color in the main
     * direction.
     * 
     * @param color
     *            The index representing the POI color to navigate to
     */
    public void findNextPoint(int color) {
	POI poi = null;
	// Stepping continues from the last visited point only while the same color is requested;
	// another color restarts from the first point of that color.
	if (currentPOI != null) {
	    if (currentPOI.getColor() != color) {
		currentPOI = null;
	    } else {
		poi = viewer.getPOIManager().getNextPOI(
			viewer.getMainSliceNumber(),
			viewer.getMainSliceDirection(), currentPOI);
	    }
	}
	// Reached on first use, on a color change, or when there is no next point, so navigation wraps
	// back to the first point.
	if (poi == null) {
	    poi = viewer.getPOIManager().getFirstPOI(viewer.getMainSliceDirection(), color);
	}
	if (poi != null) {
	    Coordinate coor = new Coordinate(poi.getX(), poi.getY(), poi.getZ());
	    viewer.setCurrentCoordinate(coor, true, -1);
	    currentPOI = poi;
	    if (optionBox.isSelected()) {
		// Other points are deselected first so only the navigated point stays selected.
		viewer.getPOIManager().deselectAll();
		currentPOI.setSelectedState(true);
	    }
	}
	// Runs even when no point of that color exists.
	viewer.updateViewer();
    }

    /**
     * Navigates to the next line or polygon that matches the given color.
     * 
     * @param color
     *            The index representing the LOI color to navigate to
     */
    public void findNextLine(int color) {
	int direction = viewer.getMainSliceDirection();
	int sliceNum = viewer.getMainSliceNumber();
	// For the same color the search resumes from the slice and direction of the last visited shape
	// rather than the viewer's current slice, so repeated clicks step through the shapes in order.
	if (currentLOI != null) {
	    if (currentLOI.getColor() == color) {
		direction = currentLOI.getSliceDirection();
		sliceNum = currentLOI.getSliceNum();
	    } else
		currentLOI = null;
	}
	LOIShape shape = viewer.getNextShape(sliceNum, direction, currentLOI, color);
	if (shape != null) {
	    // The crosshair goes to the first vertex of the shape.
	    Point pt = shape.getPoints().get(0);
	    direction = shape.getSliceDirection();
	    Coordinate coor = null;
	    // The 2D point is mapped back into volume space by the plane the shape was drawn in: 0
	    // gives (x, y, slice), 1 gives (x, slice, y), 2 gives (slice, x, y). With direction 1,
	    // point (10, 20) on slice 5 becomes (10, 5, 20).
	    if (direction == 0)
		coor = new Coordinate(pt.x, pt.y, shape.getSliceNum());
	    else if (direction == 1)
		coor = new Coordinate(pt.x, shape.getSliceNum(), pt.y);
	    else if (direction == 2)
		coor = new Coordinate(shape.getSliceNum(), pt.x, pt.y);
	    // The main view switches to the shape's plane before the coordinate is set.
	    viewer.setMainSliceDirection(direction);
	    viewer.setCurrentCoordinate(coor, true, -1);
	    currentLOI = shape;
	    if (optionBox.isSelected()) {
		// The shape may lie in any of the three planes, so all three managers are cleared before
		// it is selected.
		viewer.getLOIManagerAxial().deselectAll();
		viewer.getLOIManagerCoronal().deselectAll();
		viewer.getLOIManagerSagittal().deselectAll();
		currentLOI.setSelectedState(true);
	    }
	}
    }

    /**
     * Finds data that belongs to the given ROI color and sets the cross hair
     * coordinate to that location
     * 
     * @param color
     *            The index of the ROI to highlight
     */
    public void findMask(int color) {
	// With nothing found for this color the viewer is left unchanged.
	Coordinate coord = viewer.getROIManager().findROI(color);
	if (coord != null) {
	    viewer.setCurrentCoordinate(coord, true, -1);
	    if (optionBox.isSelected()) {
		viewer.getROIManager().deselectAll();
		// Regions are selected by bitmask, one bit per color: color 2 gives 4. The mask is a byte,
		// so it holds eight colors; color 7 gives 0x80.
		viewer.getROIManager().selectSome((byte) (1 << color));
	    }
	}
    }

    /**
     * Refreshes every color's point and line counts and shows a region icon only when that color's
     * bit is set in the used-ROI mask.
     */
    public void updateCounts() {
	for (int ctr = 0; ctr < ROICounts.ICON_ROIS.length; ctr++) {
	    pointCountsLabels[ctr].setText("" + viewer.getPOIManager().getPointCount(ctr));
	    lineCountsLabels[ctr].setText("" + viewer.getShapeCount(ctr));
	    maskIconLabels[ctr].setVisible((viewer.getROIManager().getUsedROIs() & (1 << ctr)) != 0);
	}
	// Showing or hiding region icons changes the visible children of masksPanel, so it is laid out
	// again.
	masksPanel.revalidate();
	repaint();
    }

    /**
     * Returns the name of the window.
     * 
     * @return the name of the window.
     */
    public String getDescription() {
	return ROICounts.NAME;
    }

    /**
     * Returns the viewer associated with this class.
     * 
     * @return The viewer associated with this class.
     */
    public MangoSliceViewer getViewer() {
	return viewer;
    }

    /**
     * Returns this window.
     * 
     * @return This window.
     */
    public JFrame getWindow() {
	return this;
    }

}
