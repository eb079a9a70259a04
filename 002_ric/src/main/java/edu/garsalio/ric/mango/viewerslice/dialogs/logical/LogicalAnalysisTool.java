/*
 * Runs a window for building logical overlays, which are combinations of the viewer's overlay
 * volumes, each held by a LogicalPanel row, that are drawn and analysed together. Overlay icons in
 * the top strip start drags through LogicalTransferHandler. Panels live in logicalPanels, and
 * updateLogicalPanels turns that list into rows, a fresh allLogicals array for getColorOfVoxel,
 * and refreshed overlay flags. Overlay events, button commands and showing or hiding the window
 * all end in updateLogicals or updateAllLogicals, which rebuild the rows and make the viewer
 * redraw. Opening the window with no active logical generates every combination of the loaded
 * overlays.
 */
package edu.garsalio.ric.mango.viewerslice.dialogs.logical;

import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.MangoStyle;
import edu.garsalio.ric.mango.platform.DisplayUtils;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.mango.viewerslice.core.ViewerAssociated;
import edu.garsalio.ric.mango.viewerslice.dialogs.logical.operations.LogicalOperations;
import edu.garsalio.ric.mango.viewerslice.screen.OverlayListener;
import edu.garsalio.ric.mango.viewerslice.screen.OverlayManagerListener;
import edu.garsalio.ric.mango.viewerslice.screen.ScreenVolume;
import edu.garsalio.ric.utilities.CombinationGenerator;
import edu.garsalio.ric.volume.Volume;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.TransferHandler;
import javax.swing.WindowConstants;

public final class LogicalAnalysisTool extends JFrame implements ViewerAssociated, LogicalListener, OverlayManagerListener, OverlayListener, ActionListener {

    private Dimension startSize;
	/**
	 * Snapshot of each panel's Logical in panel order, rebuilt by every updateLogicalPanels call;
	 * getColorOfVoxel reads it, so it is stale between a change to logicalPanels and the next
	 * rebuild.
	 */
	private Logical[] allLogicals;
	private boolean hasBeenDisplayed;
	/**
	 * isGeneratingAll and isRemoving stop updateLogicalPanels from packing the window while many
	 * panels change at once; preventProcessOnOpen skips the automatic generation on the next
	 * showing only.
	 */
	private boolean isGeneratingAll, isRemoving, preventProcessOnOpen;
    /**
     * draggingIndex is the stack position of the icon last pressed; numOverlays is the stack size
     * read by the last updateOverlayButtons call and bounds getAllOverlays.
     */
    private int draggingIndex, numOverlays;
    /**
     * overlayImages hold the grey ramp; overlayImagesFiltered hold the ramp after each overlay's
     * lookup table and are what the icons show.
     */
    private final BufferedImage[] overlayImagesFiltered;
    private final BufferedImage[] overlayImages;
    private final ImageIcon[] overlayImageIcons;
    private final JButton hideAllButton;
    private final JPanel buttonPanel, mainLogicalPanel;
    private final JScrollPane scroller;
    private final Mango mango;
    private final SliceViewer viewer;
    private final Vector<LogicalPanel> logicalPanels = new Vector();
    /**
     * Each row aliases the pixel buffer of the matching overlayImages entry, so writes here change
     * that image directly.
     */
    private final int[][] overlayData;
    private static final long serialVersionUID = 1;
    public static final String NAME = "Create Logicals";
    public static final int GAP = 2;
    public static final int ICON_SIZE = 30;
    public static final int NUM_MAX_DISPLAY_PORT = 5;
    public static final int RESET_HEIGHT = 450;
    public static final int WIDTH = 375;
    public static final String ACTION_DISABLE_ALL = "Disable All";

    public LogicalAnalysisTool(Mango mango, SliceViewer viewer) {
        this.mango = mango;
        this.viewer = viewer;
        // Registering first means overlay add and remove events reach this window even before it
        // is first shown.
        viewer.getOverlayManager().addListener(this);

        int ctr;
        this.overlayImages = new BufferedImage[8];
        this.overlayImagesFiltered = new BufferedImage[8];
        this.overlayData = new int[8][];
        this.overlayImageIcons = new ImageIcon[8];

        // Only positions 0 to 7 get images, and the icon arrays are indexed by overlay position.
        for (ctr = 0; ctr < 8; ++ctr) {
            this.overlayImages[ctr] = new BufferedImage(ICON_SIZE, ICON_SIZE, BufferedImage.TYPE_INT_ARGB);
            this.overlayImagesFiltered[ctr] = new BufferedImage(ICON_SIZE, ICON_SIZE, BufferedImage.TYPE_INT_ARGB);
            // getData returns the raster's live backing array, so the ramp written by
            // initializeOverlayImageLUTImages lands in overlayImages with no copy step.
            this.overlayData[ctr] = ((DataBufferInt)this.overlayImages[ctr].getRaster().getDataBuffer()).getData();
            this.overlayImageIcons[ctr] = new ImageIcon(this.overlayImagesFiltered[ctr]);
        }

        this.initializeOverlayImageLUTImages();
        this.buttonPanel = new JPanel();
        this.buttonPanel.setLayout(new BoxLayout(this.buttonPanel, BoxLayout.X_AXIS));
        this.buttonPanel.setPreferredSize(new Dimension(WIDTH, 70));
        this.buttonPanel.setMinimumSize(this.buttonPanel.getPreferredSize());
        this.buttonPanel.setMaximumSize(this.buttonPanel.getPreferredSize());
        this.buttonPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Drag and drop to create a logical overlay"));
        JPanel controlPanel = new JPanel();
        controlPanel.setLayout(new BoxLayout(controlPanel, BoxLayout.X_AXIS));
        JButton addAllButton = new JButton("Generate All");
        addAllButton.addActionListener(this);
        addAllButton.setFocusable(false);
        // Kept as a field because disableAllLogicals, enableAllLogicals and updateHideButton
        // rewrite its text, which also changes the command it sends.
        this.hideAllButton = new JButton("Disable All");
        this.hideAllButton.addActionListener(this);
        this.hideAllButton.setFocusable(false);
        JButton clearAllButton = new JButton("Remove All");
        clearAllButton.addActionListener(this);
        clearAllButton.setFocusable(false);
        controlPanel.add(Box.createHorizontalGlue());
        controlPanel.add(addAllButton);
        controlPanel.add(Box.createHorizontalGlue());
        controlPanel.add(clearAllButton);
        controlPanel.add(Box.createHorizontalGlue());
        this.mainLogicalPanel = new JPanel();
        this.mainLogicalPanel.setLayout(new BoxLayout(this.mainLogicalPanel, BoxLayout.Y_AXIS));
        this.scroller = new JScrollPane(this.mainLogicalPanel);
        this.scroller.setBorder(null);
        this.scroller.setMaximumSize(new Dimension(WIDTH, 52));
        this.scroller.setMinimumSize(new Dimension(WIDTH, 52));
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.add(this.buttonPanel);
        mainPanel.add(Box.createVerticalStrut(8));
        mainPanel.add(this.scroller);
        mainPanel.add(Box.createVerticalStrut(8));
        mainPanel.add(Box.createVerticalGlue());
        mainPanel.add(controlPanel);
        JPanel mainPanelOut = new JPanel(new BorderLayout());
        mainPanelOut.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        mainPanelOut.add(mainPanel, "Center");
        this.setTitle("Create Logicals: " + viewer.getImageTitle());
        this.setBackground(mango.getPanelOutsideColor());
        this.setResizable(false);
        this.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
        this.setIconImage(MangoStyle.ICON_APP.getImage());
        // This goes through the overridden setVisible, so unless the viewer is closing it runs
        // disableAllLogicals on the still empty panel list and asks the viewer to redraw.
        this.setVisible(false);
        // Starts with one empty panel as a drop target; updateLogicals then builds the overlay
        // icon strip.
        this.addLogicalPanel();
        this.updateLogicals();
        this.addWindowListener(new WindowAdapter() {
            public void windowActivated(WindowEvent we) {
                LogicalAnalysisTool.this.repaint();
            }
        });
        this.getContentPane().add(mainPanelOut, "Center");

    }

	/**
	 * Commands are the button texts, since none of these buttons sets an action command; "Enable
	 * All" arrives from hideAllButton once its text has been switched.
	 */
	public void actionPerformed(ActionEvent ae) {
		String command = ae.getActionCommand();

		if (command.equals("Remove All")) {
			this.removeAllLogicals();
		} else if (command.equals("Generate All")) {
			this.generateAllLogicals();
		} else if (command.equals("Disable All")) {
			this.disableAllLogicals();
		} else if (command.equals("Enable All")) {
			this.enableAllLogicals();
		}

	}

	/**
	 * Only logicals that hold at least one overlay are checked, so empty panels are ignored, and
	 * an empty list or one with only empty logicals yields true.
	 */
	public boolean allLogicalHidden() {
		boolean hideFlag = true;

		for(int ctr = 0; ctr < this.logicalPanels.size(); ++ctr) {
			LogicalPanel lp = this.logicalPanels.get(ctr);
			if (lp.getLogical().getNumOverlays() > 0 && !lp.getLogical().isHidden()) {
				return false;
			}
		}

		return hideFlag;
	}

	public void analyzeLogical(Logical log) {
		// A new LogicalOperations is made per call, with the viewer passed for both arguments, so
		// no state carries between analyses.
		LogicalOperations ops = new LogicalOperations(this.viewer, this.viewer);
		ops.analyze(log);
	}

	public void createROILogical(Logical log) {
		// The action is recorded before the ROI is built. In multi-slice mode the whole logical
		// becomes an ROI; otherwise only the main slice in its current direction is used.
		this.viewer.recordAction("runGenerateLogicalROI", new String[]{null}, true);
		if (this.viewer.isMultiSliceMode()) {
			this.viewer.getROIManager().makeLogicalROI(log);
		} else {
			this.viewer.getROIManager().makeLogicalROI(log, this.viewer.getMainSliceNumber(), this.viewer.getMainSliceDirection());
		}

	}

	public void findLogical(Logical log) {
		LogicalOperations ops = new LogicalOperations(this.viewer, this.viewer);
		ops.findNext(log);
	}

	/**
	 * Finds the logical whose hashCode equals hash in the allLogicals snapshot and returns its
	 * packed RGB colour. It returns 0 when nothing matches, the match is hidden, or no snapshot
	 * exists yet. If two logicals share a hash, the later one in panel order wins, because the
	 * loop does not stop at a match.
	 */
	public int getColorOfVoxel(int hash) {
		int color = 0;
		if (this.allLogicals != null) {
			Logical[] logicals = this.allLogicals;
			int count = logicals.length;

			for(int index = 0; index < count; ++index) {
				Logical log = logicals[index];
				if (log.hashCode() == hash) {
					if (log.isHidden()) {
						color = 0;
					} else {
						color = log.getColor().getRGB();
					}
				}
			}
		}

		return color;
	}

	public String getDescription() {
		return "Create Logicals";
	}

	public int getDraggingIndex() {
		return this.draggingIndex;
	}

	public Vector<LogicalPanel> getLogicalPanels() {
		return this.logicalPanels;
	}

	public SliceViewer getViewer() {
		return this.viewer;
	}

	public JFrame getWindow() {
		return this;
	}

	public boolean hasLogicals() {
		for(int ctr = 0; ctr < this.logicalPanels.size(); ++ctr) {
			if (!this.logicalPanels.get(ctr).isEmptyLogical()) {
				return true;
			}
		}

		return false;
	}

	public void logicalColorChanged(Logical log) {
		this.viewer.updateScreenSlices();
	}

	/**
	 * Matches by identity and keeps the last index found, so a logical that is in no panel changes
	 * nothing. After removal the rows, the viewer slices and the toolbox slider are all refreshed.
	 */
	public void logicalRemoved(Logical log) {
		int foundIndex = -1;

		for(int ctr = 0; ctr < this.logicalPanels.size(); ++ctr) {
			if (this.logicalPanels.get(ctr).getLogical() == log) {
				foundIndex = ctr;
			}
		}

		if (foundIndex != -1) {
			this.logicalPanels.remove(foundIndex);
			this.updateLogicals();
			this.viewer.updateScreenSlices();
			this.viewer.getToolBox().updateSlider();
		}
	}

	/**
	 * A new overlay only needs a new icon in the strip; existing logicals are left untouched.
	 */
	public void overlayAdded(ScreenVolume vol) {
		this.updateOverlayButtons();
	}

	public void overlayChanged(Object overlay, boolean overlaySelected) {
	}

	/**
	 * Any panel whose logical contains the removed volume is dropped whole rather than trimmed.
	 * Panels are gathered first and removed afterwards so the index loop does not skip entries as
	 * the Vector shrinks. The argument must be a ScreenVolume or the cast fails.
	 */
	public void overlayRemoved(Object overlay) {
		Vector<LogicalPanel> panelsToRemove = new Vector();

		int ctr;
		for(ctr = 0; ctr < this.logicalPanels.size(); ++ctr) {
			LogicalPanel lp = this.logicalPanels.get(ctr);
			if (lp.contains(((ScreenVolume)overlay).getVolume())) {
				panelsToRemove.add(lp);
			}
		}

		for(ctr = 0; ctr < panelsToRemove.size(); ++ctr) {
			this.logicalPanels.remove(panelsToRemove.get(ctr));
		}

		this.updateLogicals();
	}

	public void overlayRemoved(ScreenVolume vol) {
		this.overlayRemoved((Object)vol);
	}

	public void setAsBlue(ScreenVolume sv) {
		this.setAsRGB(sv, 2);
	}

	public void setAsGreen(ScreenVolume sv) {
		this.setAsRGB(sv, 1);
	}

	public void setAsRed(ScreenVolume sv) {
		this.setAsRGB(sv, 0);
	}

	public void setPreventProcessOnOpen(boolean preventProcess) {
		this.preventProcessOnOpen = preventProcess;
	}

	/**
	 * When removing ends with at most five panels, the rows are rebuilt directly. With more,
	 * resetSize packs and clamps, and the rows are rebuilt only when the packed height stayed
	 * under RESET_HEIGHT.
	 */
	public void setRemoving(boolean removing) {
		this.isRemoving = removing;
		if (!this.isRemoving) {
			if (this.logicalPanels.size() <= 5) {
				this.updateLogicalPanels();
			} else if (!this.resetSize()) {
				this.updateLogicalPanels();
			}
		}

	}

	/**
	 * While the viewer is closing, the logicals are not touched and the call goes straight to
	 * JFrame. Otherwise, showing enables every logical and rebuilds the rows before the frame
	 * appears. Hiding disables every logical, so getColorOfVoxel returns 0 for all of them.
	 */
	public void setVisible(boolean visible) {
		if (this.viewer.isClosing()) {
			super.setVisible(visible);
		} else {
			if (visible) {
				if (!this.hasBeenDisplayed) {
					// The position is computed only on the first showing; later showings keep
					// wherever the user left the window.
					this.setLocation(DisplayUtils.getNextWindowLocation(this.viewer.getViewerContainer(), this.getSize(), null, this.mango.isApplet()));
					this.hasBeenDisplayed = true;
				}

				this.enableAllLogicals();
				this.updateLogicals();
			} else {
				this.disableAllLogicals();
			}

			super.setVisible(visible);
			if (visible) {
				if (this.startSize == null) {
					this.startSize = this.getSize();
				}

				// preventProcessOnOpen works once: it skips the automatic generation for this
				// showing and is then cleared, so the next showing runs updateLogicalManager
				// again.
				if (!this.preventProcessOnOpen) {
					this.updateLogicalManager();
				} else {
					this.preventProcessOnOpen = false;
				}
			}

		}
	}

	/**
	 * Forces the viewer to rebuild its image, slices, surface and surface colours so hidden-state
	 * or colour changes show everywhere, then resyncs the hide button text.
	 */
	public void updateAllLogicals() {
		this.viewer.forceImageUpdate();
		this.viewer.updateScreenSlices();
		this.viewer.updateSurface();
		this.viewer.updateSurfaceColors();
		this.viewer.repaint();
		this.updateHideButton();
	}

	/**
	 * Skipped while the viewer is closing, since both steps read the viewer's overlay manager.
	 */
	public void updateLogicals() {
		if (!this.viewer.isClosing()) {
			this.updateOverlayButtons();
			this.updateLogicalPanels();
		}

	}

	/**
	 * Each panel gets its own LogicalTransferHandler and an options button that sends "show popup"
	 * to the panel. Adding rebuilds all rows at once, so batch callers set isGeneratingAll to
	 * avoid a pack per panel.
	 */
	protected LogicalPanel addLogicalPanel() {
		LogicalPanel logicalPanel = new LogicalPanel(this.viewer, new LogicalTransferHandler(this), this);
		JButton optionsButton = new JButton(MangoStyle.ICON_OPTIONS);
		optionsButton.setActionCommand("show popup");
		optionsButton.addActionListener(logicalPanel);
		logicalPanel.setOptionsButton(optionsButton);
		this.logicalPanels.add(logicalPanel);
		this.updateLogicalPanels();
		this.updateHideButton();
		return logicalPanel;
	}

	protected boolean hasEmptyLogical() {
		for(int ctr = 0; ctr < this.logicalPanels.size(); ++ctr) {
			if (this.logicalPanels.get(ctr).isEmptyLogical()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Only logicals built from two or more overlays are analysed; single-overlay logicals are
	 * skipped.
	 */
	private void analyzeAllLogicalCombos() {
		this.viewer.recordAction("runLogicalAnalysis", new String[]{null}, true);
		Vector<Logical> logicalsToAnalyze = new Vector();
		Iterator<LogicalPanel> it = this.logicalPanels.iterator();

		while(it.hasNext()) {
			LogicalPanel lp = it.next();
			if (lp.getLogical().getNumOverlays() > 1) {
				logicalsToAnalyze.add(lp.getLogical());
			}
		}

		LogicalOperations ops = new LogicalOperations(this.viewer, this.viewer);
		ops.analyzeAll(logicalsToAnalyze);
	}

	/**
	 * Clears the flag on every included overlay so that each Logical's setLogicalFlags call in
	 * updateLogicalPanels starts from cleared flags.
	 */
	private void clearOverlayLogicalFlags() {
		List<ScreenVolume> allOverlays = this.getAllOverlays();
		Iterator<ScreenVolume> it = allOverlays.iterator();

		while(it.hasNext()) {
			ScreenVolume allOverlay = it.next();
			if (allOverlay != null) {
				allOverlay.setLogical(false);
			}
		}

	}

	/**
	 * Hides every logical, empty ones included, sets the shared button to "Enable All", and then
	 * refreshes the viewer once after the loop.
	 */
	private void disableAllLogicals() {
		for(int ctr = 0; ctr < this.logicalPanels.size(); ++ctr) {
			LogicalPanel lp = this.logicalPanels.get(ctr);
			lp.getLogical().setHidden(true);
			this.hideAllButton.setText("Enable All");
			lp.updateHideButton();
		}

		this.updateAllLogicals();
	}

	private void enableAllLogicals() {
		for(int ctr = 0; ctr < this.logicalPanels.size(); ++ctr) {
			LogicalPanel lp = this.logicalPanels.get(ctr);
			lp.getLogical().setHidden(false);
			this.hideAllButton.setText("Disable All");
			lp.updateHideButton();
		}

		this.updateAllLogicals();
	}

	/**
	 * Reads only the first numOverlays slots, using the count stored by the last
	 * updateOverlayButtons call. It drops null slots and overlays that are both parametric and
	 * negative. Example: with three slots where the third is parametric and negative, the list has
	 * two entries.
	 */
	private List<ScreenVolume> getAllOverlays() {
		ScreenVolume[] allOverlaysNulls = this.viewer.getOverlayManager().getAllOverlays();
		List<ScreenVolume> allOverlays = new ArrayList();

		for(int ctr = 0; ctr < this.numOverlays; ++ctr) {
			if (allOverlaysNulls[ctr] != null && (!allOverlaysNulls[ctr].isParametric() || !allOverlaysNulls[ctr].isNegative())) {
				allOverlays.add(allOverlaysNulls[ctr]);
			}
		}

		return allOverlays;
	}

	/**
	 * Adds one panel for every non-empty subset of the included overlays, smallest subsets first,
	 * and colours each with its derived colour. With three overlays that is 3 singles, 3 pairs and
	 * 1 triple, so 7 panels, and then one empty panel is appended as the drop target. With n
	 * overlays the count is 2^n - 1.
	 */
	private void generateAll() {
		// getNumInStack is only a gate; the combinations come from getAllOverlays, which may hold
		// fewer entries.
		int numOverlays = this.viewer.getOverlayManager().getNumInStack();
		if (numOverlays > 0) {
			List<ScreenVolume> allOverlays = this.getAllOverlays();

			for(int ctrC = 1; ctrC <= allOverlays.size(); ++ctrC) {
				CombinationGenerator cg = new CombinationGenerator(allOverlays.size(), ctrC);

				while(cg.hasMore()) {
					int[] indices = cg.getNext();
					LogicalPanel lp = this.addLogicalPanel();
					Logical logical = lp.getLogical();
					int numIndices = indices.length;

					for(int ctrI = 0; ctrI < numIndices; ++ctrI) {
						int indice = indices[ctrI];
						logical.addOverlay(allOverlays.get(indice).getVolume());
					}

					logical.setColor(logical.deriveBestColor());
					lp.updateDisplay();
				}
			}
		}

		if (!this.hasEmptyLogical()) {
			this.addLogicalPanel();
		}

	}

	/**
	 * Replaces all panels with the full set of combinations. isGeneratingAll stays true for the
	 * whole run so the many addLogicalPanel calls do not pack the window each time. The height is
	 * set to 500 first, then resetSize packs and clamps it to RESET_HEIGHT if the packed height
	 * reaches that.
	 */
	private void generateAllLogicals() {
		this.isGeneratingAll = true;
		this.logicalPanels.removeAllElements();
		this.generateAll();
		this.updateAllLogicals();
		this.analyzeAllLogicalCombos();
		this.viewer.getToolBox().updateSlider();
		this.setSize(this.getSize().width, 500);
		this.resetSize();
		this.isGeneratingAll = false;
	}

	// Fills each icon image with a horizontal grey ramp that the lookup tables colour later.
	private void initializeOverlayImageLUTImages() {
		// Worked values: ctrIn 0 gives 0, ctrIn 10 gives 85, and ctrIn 29 gives 247 (8.5*29 +
		// 0.5). The same value fills the alpha, red, green and blue bytes, so the left column is
		// fully transparent and opacity grows to the right with brightness. Every row is
		// identical; ctr only picks the row offset.
		double ratio = 8.5;
		int value = 0;

		for(int ctrOvly = 0; ctrOvly < 8; ++ctrOvly) {
			for(int ctr = 0; ctr < ICON_SIZE; ++ctr) {
				for(int ctrIn = 0; ctrIn < ICON_SIZE; ++ctrIn) {
					value = (int)(ratio * ctrIn + 0.5);
					this.overlayData[ctrOvly][ctr * ICON_SIZE + ctrIn] = value | value << 8 | value << 16 | value << 24;
				}
			}
		}

	}

	/**
	 * Rebuilds the mixed-colour logicals from the current red, green and blue ones. Old panels for
	 * which isCYMW is true are dropped first. Then yellow is red plus green, cyan is green plus
	 * blue, magenta is red plus blue, and white is all three, each made only when its source
	 * channels exist. Each source contributes the first overlay from its logical's iterator.
	 */
	private void makeRGBIntersections() {
		Vector<LogicalPanel> panelsToRemove = new Vector();

		int ctr;
		for(ctr = 0; ctr < this.logicalPanels.size(); ++ctr) {
			LogicalPanel lp = this.logicalPanels.get(ctr);
			if (lp.getLogical().isCYMW()) {
				panelsToRemove.add(lp);
			}
		}

		for(ctr = 0; ctr < panelsToRemove.size(); ++ctr) {
			this.logicalPanels.remove(panelsToRemove.get(ctr));
		}

		LogicalPanel redPanel = null;
		LogicalPanel greenPanel = null;
		LogicalPanel bluePanel = null;

		// If several panels report the same channel, the last one in list order is used.
		for(ctr = 0; ctr < this.logicalPanels.size(); ++ctr) {
			LogicalPanel lp = this.logicalPanels.get(ctr);
			if (lp.getLogical().isRed()) {
				redPanel = lp;
			} else if (lp.getLogical().isGreen()) {
				greenPanel = lp;
			} else if (lp.getLogical().isBlue()) {
				bluePanel = lp;
			}
		}

		LogicalPanel lp;
		Logical logical;
		if (redPanel != null && greenPanel != null) {
			lp = this.addLogicalPanel();
			logical = lp.getLogical();
			logical.setAsYellow();
			logical.addOverlay(redPanel.getLogical().getIterator().next());
			logical.addOverlay(greenPanel.getLogical().getIterator().next());
			lp.updateDisplay();
		}

		if (bluePanel != null && greenPanel != null) {
			lp = this.addLogicalPanel();
			logical = lp.getLogical();
			logical.setAsCyan();
			logical.addOverlay(greenPanel.getLogical().getIterator().next());
			logical.addOverlay(bluePanel.getLogical().getIterator().next());
			lp.updateDisplay();
		}

		if (redPanel != null && bluePanel != null) {
			lp = this.addLogicalPanel();
			logical = lp.getLogical();
			logical.setAsMagenta();
			logical.addOverlay(redPanel.getLogical().getIterator().next());
			logical.addOverlay(bluePanel.getLogical().getIterator().next());
			lp.updateDisplay();
		}

		if (bluePanel != null && redPanel != null && greenPanel != null) {
			lp = this.addLogicalPanel();
			logical = lp.getLogical();
			logical.setAsWhite();
			logical.addOverlay(redPanel.getLogical().getIterator().next());
			logical.addOverlay(bluePanel.getLogical().getIterator().next());
			logical.addOverlay(greenPanel.getLogical().getIterator().next());
			lp.updateDisplay();
		}

		// Keeps one empty panel available as a drop target after the additions.
		if (!this.hasEmptyLogical()) {
			this.addLogicalPanel();
		}

		this.updateLogicals();
		this.viewer.updateScreenSlices();
		this.viewer.getToolBox().updateSlider();
	}

	/**
	 * Leaves a single empty panel behind so the window still has somewhere to drop an overlay.
	 */
	public void removeAllLogicals() {
		this.logicalPanels.removeAllElements();
		this.addLogicalPanel();
		this.updateLogicals();
		this.updateAllLogicals();
		this.viewer.getToolBox().updateSlider();
		this.updateHideButton();
	}

	/**
	 * pack sizes the window to its rows. A result at or above RESET_HEIGHT (450) is clamped to
	 * exactly that height and true is returned; otherwise the packed size stands and false is
	 * returned.
	 */
	private boolean resetSize() {
		this.pack();
		this.validate();
		if (this.getSize().height >= RESET_HEIGHT) {
			this.setSize(this.getSize().width, RESET_HEIGHT);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * rgbIndex 0, 1 and 2 mean red, green and blue, as passed by setAsRed, setAsGreen and
	 * setAsBlue. Any panel already holding that channel is removed first, so a channel belongs to
	 * one volume at a time. The first empty panel then takes the channel and sv's volume. With no
	 * empty panel, the removal is the only effect and the intersections are not rebuilt.
	 */
	private void setAsRGB(ScreenVolume sv, int rgbIndex) {
		Vector<LogicalPanel> panelsToRemove = new Vector();

		int ctr;
		for(ctr = 0; ctr < this.logicalPanels.size(); ++ctr) {
			LogicalPanel lp = this.logicalPanels.get(ctr);
			if (lp.getLogical().isRGB(rgbIndex)) {
				panelsToRemove.add(lp);
			}
		}

		for(ctr = 0; ctr < panelsToRemove.size(); ++ctr) {
			this.logicalPanels.remove(panelsToRemove.get(ctr));
		}

		LogicalPanel emptyPanel = null;

		for(ctr = 0; ctr < this.logicalPanels.size(); ++ctr) {
			LogicalPanel lp = this.logicalPanels.get(ctr);
			if (lp.isEmptyLogical()) {
				emptyPanel = lp;
				break;
			}
		}

		if (emptyPanel != null) {
			Logical logical = emptyPanel.getLogical();
			logical.setRGB(rgbIndex);
			logical.addOverlay(sv.getVolume());
			emptyPanel.updateDisplay();
			this.viewer.updateScreenSlices();
			this.viewer.getToolBox().updateSlider();
			this.makeRGBIntersections();
		}

	}

	/**
	 * Shows "Enable All" only when at least one logical holds overlays and every such logical is
	 * hidden; with no overlays anywhere it shows "Disable All".
	 */
	private void updateHideButton() {
		boolean hasNonHidden = false;
		boolean found = false;

		for(int ctr = 0; ctr < this.logicalPanels.size(); ++ctr) {
			if (this.logicalPanels.get(ctr).getLogical().getNumOverlays() > 0) {
				found = true;
				if (!this.logicalPanels.get(ctr).getLogical().isHidden()) {
					hasNonHidden = true;
					break;
				}
			}
		}

		if (!hasNonHidden && found) {
			this.hideAllButton.setText("Enable All");
		} else {
			this.hideAllButton.setText("Disable All");
		}

	}

	/**
	 * ORs hasActiveLogical over all panels; the full generation runs only when none is active, so
	 * reopening the window keeps existing logicals.
	 */
	private void updateLogicalManager() {
		boolean hasActiveLogicals = false;
		Iterator<LogicalPanel> it = this.logicalPanels.iterator();

		while(it.hasNext()) {
			LogicalPanel lp = it.next();
			hasActiveLogicals |= lp.hasActiveLogical();
		}

		if (!hasActiveLogicals) {
			this.generateAllLogicals();
		}

	}

	/**
	 * Rows are rebuilt from scratch, so the list order is the display order. Overlay flags are
	 * cleared before each Logical sets its own, and allLogicals is replaced here, so colour
	 * lookups change only after this call.
	 */
	private void updateLogicalPanels() {
		int numPanels = this.logicalPanels.size();
		this.mainLogicalPanel.removeAll();
		this.clearOverlayLogicalFlags();
		this.allLogicals = new Logical[numPanels];

		for(int ctr = 0; ctr < numPanels; ++ctr) {
			JPanel addLogicalPanel = new JPanel();
			addLogicalPanel.setLayout(new BoxLayout(addLogicalPanel, BoxLayout.X_AXIS));
			LogicalPanel logicalPanel = this.logicalPanels.get(ctr);
			this.allLogicals[ctr] = logicalPanel.getLogical();
			this.allLogicals[ctr].setLogicalFlags();
			addLogicalPanel.add(logicalPanel);
			addLogicalPanel.add(Box.createHorizontalStrut(2));
			addLogicalPanel.add(logicalPanel.getOptionsButton());
			this.mainLogicalPanel.add(addLogicalPanel);
		}

		// The scroller may grow by 52 pixels per panel. pack is skipped while generating or
		// removing so a batch of changes resizes the window once at the end.
		this.scroller.setMaximumSize(new Dimension(425, 52 * numPanels));
		this.scroller.setMinimumSize(new Dimension(425, 52));
		this.validate();
		if (!this.isGeneratingAll && !this.isRemoving) {
			this.pack();
		}

		this.repaint();
		this.updateOverlayButtons();
	}

	/**
	 * The icons are recreated after filtering so the labels get new ImageIcon objects for the
	 * updated images.
	 */
	private void updateOverlayButtonIcons() {
		this.updateOverlayImageIconLUTImages();

		for(int ctr = 0; ctr < 8; ++ctr) {
			this.overlayImageIcons[ctr] = new ImageIcon(this.overlayImagesFiltered[ctr]);
		}

	}

	/**
	 * Rebuilds the icon strip from the overlay manager and records its stack size in numOverlays,
	 * which getAllOverlays relies on. The label at position ctr stands for the overlay at that
	 * stack position.
	 */
	private void updateOverlayButtons() {
		this.updateOverlayButtonIcons();
		this.buttonPanel.removeAll();
		this.numOverlays = this.viewer.getOverlayManager().getNumInStack();
		this.buttonPanel.add(Box.createHorizontalGlue());

		for(int ctr = 0; ctr < this.numOverlays; ++ctr) {
			if (ctr != 0) {
				this.buttonPanel.add(Box.createHorizontalStrut(6));
			}

			final int ctrF = ctr;
			ScreenVolume sv = this.viewer.getOverlayManager().getOverlay(ctr);
			// The check keeps this window from being registered twice each time the strip is
			// rebuilt.
			if (!sv.hasOverlayListener(this)) {
				sv.addOverlayListener(this);
			}

			JLabel label = new JLabel(this.overlayImageIcons[ctr]);
			label.setToolTipText(sv.getName());
			label.setTransferHandler(new LogicalTransferHandler(this));
			MouseListener listener = new MouseAdapter() {
				public void mousePressed(MouseEvent me) {
					// The index is stored before the drag starts so getDraggingIndex reports this
					// icon while the drag runs; action 1 is TransferHandler.COPY.
					LogicalAnalysisTool.this.draggingIndex = ctrF;
					JComponent comp = (JComponent)me.getSource();
					TransferHandler handler = comp.getTransferHandler();
					handler.exportAsDrag(comp, me, 1);
				}
			};
			label.addMouseListener(listener);
			this.buttonPanel.add(label);
		}

		if (this.viewer.getOverlayManager().getNumInStack() == 0) {
			JLabel label = new JLabel("Load overlays to begin.");
			// deriveFont with an int sets the style, and 2 is Font.ITALIC.
			label.setFont(label.getFont().deriveFont(2));
			this.buttonPanel.add(label);
		}

		this.buttonPanel.add(Box.createHorizontalGlue());
		this.buttonPanel.validate();
		this.buttonPanel.repaint();
	}

	/**
	 * Passes the grey ramp through each overlay's lookup table operation into that overlay's
	 * filtered image, so each icon shows the overlay's current colour map. Overlays without a
	 * lookup table manager keep their previous filtered image.
	 */
	private void updateOverlayImageIconLUTImages() {
		List<ScreenVolume> allOverlays = this.getAllOverlays();

		for(int ctr = 0; ctr < allOverlays.size(); ++ctr) {
			if (allOverlays.get(ctr) != null && allOverlays.get(ctr).getLookupTableManager() != null) {
				allOverlays.get(ctr).getLookupTableManager().getOp().filter(this.overlayImages[ctr], this.overlayImagesFiltered[ctr]);
			}
		}

	}

}
