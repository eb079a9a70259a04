/*
 * Builds a Swing panel for creating, editing, saving and deleting image filters of time, slice or
 * volume dimensionality, given either as literal kernel values or as expressions, and either
 * separable per axis or not. Option controls route action commands into actionPerformed, which
 * regenerates default filter text, enables the matching expression-editor buttons and ends by
 * rebuilding the preview; each key release in a data field also rebuilds it. A rebuild joins the
 * field texts with getFilterData, builds a filter through FilterManager.makeFilter, scales its
 * full array to grey levels and passes it through a grayscale lookup table, and the image panel
 * paints the result enlarged into a 100-pixel square. The kernel arrays, min/max, slice indices
 * and transform are shared state between the rebuild, painting and the mouse handlers. Saving and
 * deleting go through the application's filter manager, with freezeLutBox keeping the chooser's
 * handler quiet while its items are rebuilt.
 */
package edu.garsalio.ric.mango.dialogs.modal;

import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.MangoStyle;
import edu.garsalio.ric.mango.components.MangoComboBox;
import edu.garsalio.ric.mango.components.MangoNumberFormatter;
import edu.garsalio.ric.mango.components.MangoTextField;
import edu.garsalio.ric.mango.platform.Platform;
import edu.garsalio.ric.mango.viewerslice.dialogs.modal.ExpressionEditorDialog;
import edu.garsalio.ric.mango.viewerslice.screen.lut.LookupTableManager;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.MathUtilities;
import edu.garsalio.ric.volume.operations.calculation.ImageOperationTreeNode;
import edu.garsalio.ric.volume.operations.filter.AbstractFilter;
import edu.garsalio.ric.volume.operations.filter.FilterException;
import edu.garsalio.ric.volume.operations.filter.FilterManager;
import edu.garsalio.ric.volume.operations.filter.FilterSlice;
import edu.garsalio.ric.volume.operations.filter.FilterTime;
import edu.garsalio.ric.volume.operations.filter.FilterVolume;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

/**
 * The chooser's "filter chosen" handler calls setEnabled on the button passed to setDeleteButton,
 * so that button must be supplied before the user or doDelete changes the chooser's selection.
 */
public final class FilterManagerDialog extends JPanel implements ActionListener, MouseMotionListener, MouseListener {
	/**
	 * Lookup-table output of the latest rebuild, size by size pixels, which the image panel's
	 * paintComponent draws enlarged.
	 */
	private BufferedImage freqRespImageFiltered;
	/**
	 * max, min, range and ratio come from the latest rebuild's grey scaling; value is the kernel
	 * entry under the mouse, shown in valueLabel.
	 */
	private double max, min, range, ratio, value;
	/**
	 * The rebuild sets at most one of these three arrays to the new kernel and nulls the others,
	 * chosen by the filter's class; mouseMoved reads whichever one is non-null.
	 */
	private float[] filterKernelTime;
	private float[][] filterKernelSlice;
	private float[][][] filterKernelVolume;
	/**
	 * Both are reset to size / 2, the centre index, whenever a size is applied; slice3rd also
	 * selects which plane of a volume kernel is drawn and where the white marker sits.
	 */
	private int slice3rd, slice4th;// slice and row currently being viewed
	/**
	 * True while doSave or doDelete rebuild and reselect the chooser, so the "filter chosen"
	 * branch neither loads a filter into the fields nor touches the delete button.
	 */
	private boolean freezeLutBox;
	private JButton deleteButton;
	/**
	 * Maps kernel index space to panel pixels; paintComponent resets it on every paint and the
	 * mouse handlers invert it, so they always use the scale of the last paint.
	 */
	private AffineTransform transform;

	// UI components
	private CardLayout cardLayout;
	/**
	 * openCalc serves the non-separable text area; openCalc1D, openCalc2D and openCalc3D serve the
	 * separable fields with indices 0, 1 and 2.
	 */
	private JButton openCalc1D, openCalc2D, openCalc3D, openCalc;
	private JCheckBox normalizeB, separableB;
	private JLabel valueLabel;
	private JPanel filterPanel, pointSpreadPanel;
	private JRadioButton equationB, sliceB, timeB, valuesB, volumeB;
	private JTextArea filterDataNS;
	/**
	 * kernelSize's text is the single source of the kernel size; getKernelSizeInt reads it and
	 * rewrites it whenever the text has to be corrected.
	 */
	private JTextField filterData1D, filterData2D, filterData3D, kernelSize;
	private JTextField name;
	/**
	 * Item 0 is the "(New Filter)" placeholder, followed by the names from the application's
	 * filter manager.
	 */
	private MangoComboBox<String> allFilters;// filter chooser

	/**
	 * Reused as the output point of every inverse transform in the mouse handlers.
	 */
	private Point2D.Double pointTransform;

	// Constants
	public static final String CARD_FIRST = "first";
	/**
	 * Card keys: CARD_FIRST holds the three separable fields, CARD_SECOND the non-separable text
	 * area with its editor button.
	 */
	public static final String CARD_SECOND = "second";
	/**
	 * Static, so one grayscale table is shared by every instance of this panel; createUI
	 * initialises it before the first preview runs it.
	 */
	private static final LookupTableManager LUT = LookupTableManager.createLookupTableManager("Grayscale", true);
	private static final MangoNumberFormatter FORMATTER = new MangoNumberFormatter(1);
	private static final String DEFAULT_NAME = "New Filter";
	private static final String DEFAULT_NAME_BOX = "(" + DEFAULT_NAME + ")";
	/**
	 * Smallest size accepted and the fallback for unreadable size text.
	 */
	private static final int DEFAULT_SIZE = 3;
	/**
	 * The preview square is IMAGE_DIMS pixels wide and high, with its top-left corner at
	 * (OFFSET_IMAGE_X, OFFSET_IMAGE_Y), that is (10, 8); mouseMoved uses the same bounds.
	 */
	private static final int IMAGE_DIMS = 100;
	private static final int OFFSET_IMAGE_X = 10;
	private static final int OFFSET_IMAGE_Y = 8;
	private static final long serialVersionUID = 1L;

	/**
	 * Creates a dialog that can edit a filter.
	 */
	public FilterManagerDialog() {
		super();
		// createUI builds every component and ends by applying the default state.
		createUI();
	}

	/**
	 * Builds the options rows, the card panel of data fields, the preview panel and the
	 * name/chooser strip, then fills default data, sets button states and draws the first preview
	 * before stacking the three rows vertically.
	 */
	private void createUI() {
		// Top left panel: options
		JLabel dimLabel = new JLabel("Dimensions: ");// top row has label plus
														// three buttons
		this.timeB = new JRadioButton("Time");
		// Each control's action command is matched by string in actionPerformed, so a renamed
		// command must be changed in both places.
		this.timeB.setActionCommand("updateTime");
		this.timeB.addActionListener(this);
		this.sliceB = new JRadioButton("Slice");
		this.sliceB.setActionCommand("updateSlice");
		this.sliceB.addActionListener(this);
		this.volumeB = new JRadioButton("Volume");
		this.volumeB.setActionCommand("updateVolume");
		this.volumeB.addActionListener(this);
		ButtonGroup groupDim = new ButtonGroup();
		groupDim.add(this.timeB);
		groupDim.add(this.sliceB);
		groupDim.add(this.volumeB);
		// AbstractButton.setSelected does not fire action events, so this and the other
		// programmatic selections in this class never reach actionPerformed.
		this.sliceB.setSelected(true);
		JPanel dimPanelTop = new JPanel();
		dimPanelTop.setLayout(new BoxLayout(dimPanelTop, BoxLayout.X_AXIS));
		dimPanelTop.add(dimLabel);
		dimPanelTop.add(this.timeB);
		dimPanelTop.add(this.sliceB);
		dimPanelTop.add(this.volumeB);
		this.kernelSize = new MangoTextField("", 2);
		this.kernelSize.setText(String.valueOf(DEFAULT_SIZE));
		// A text field fires its action event on Enter, so a typed size is only applied once the
		// user confirms it.
		this.kernelSize.addActionListener(this);
		this.kernelSize.setActionCommand("kernel size");
		// Pinning minimum and maximum to the preferred size keeps BoxLayout from stretching the
		// two-column field.
		this.kernelSize.setMaximumSize(this.kernelSize.getPreferredSize());
		this.kernelSize.setMinimumSize(this.kernelSize.getPreferredSize());
		// getKernelSizeInt returns 3 here, so both slice indices start at 1, the centre of a
		// 3-wide kernel.
		this.slice3rd = getKernelSizeInt() / 2;
		this.slice4th = getKernelSizeInt() / 2;

		// second row has the default kernel size
		JLabel kernelLabel = new JLabel("Size: ");
		JPanel sizePanel = new JPanel();
		sizePanel.setLayout(new BoxLayout(sizePanel, BoxLayout.X_AXIS));
		sizePanel.add(kernelLabel);
		sizePanel.add(this.kernelSize);

		// third row is defining a kernel or a formula
		JLabel typeLabel = new JLabel("Type: ");
		this.valuesB = new JRadioButton("Kernel");
		this.valuesB.setActionCommand("updateKernel");
		this.valuesB.addActionListener(this);
		this.valuesB.setSelected(true);
		this.equationB = new JRadioButton("Expression");
		this.equationB.setActionCommand("updateFormula");
		this.equationB.addActionListener(this);
		ButtonGroup buttonGroup = new ButtonGroup();
		buttonGroup.add(this.valuesB);
		buttonGroup.add(this.equationB);

		// fourth row is for separable and normalizing options
		this.separableB = new JCheckBox("Separable");
		this.separableB.setActionCommand("updateSeparable");
		this.separableB.addActionListener(this);
		// Separable starts selected, which matches CARD_FIRST being the first card added and so
		// the one CardLayout shows first.
		this.separableB.setSelected(true);
		this.normalizeB = new JCheckBox("Normalize");
		this.normalizeB.setActionCommand("updateNormalize");
		this.normalizeB.addActionListener(this);

		JPanel filterDataTypePanel1 = new JPanel();
		filterDataTypePanel1.setLayout(new BoxLayout(filterDataTypePanel1, BoxLayout.X_AXIS));
		filterDataTypePanel1.add(sizePanel);
		filterDataTypePanel1.add(Box.createHorizontalStrut(6));
		filterDataTypePanel1.add(typeLabel);
		filterDataTypePanel1.add(this.valuesB);
		filterDataTypePanel1.add(this.equationB);

		JPanel filterDataTypePanel2 = new JPanel();
		filterDataTypePanel2.setLayout(new BoxLayout(filterDataTypePanel2, BoxLayout.X_AXIS));
		filterDataTypePanel2.add(new JLabel("Options:"));
		filterDataTypePanel2.add(this.separableB);
		filterDataTypePanel2.add(this.normalizeB);

		// build top left options panel by stacking
		JPanel optionsPanel = new JPanel();
		optionsPanel.setLayout(new BoxLayout(optionsPanel, BoxLayout.Y_AXIS));
		optionsPanel.add(Box.createVerticalStrut(12));
		optionsPanel.add(dimPanelTop);
		optionsPanel.add(Box.createVerticalStrut(12));
		optionsPanel.add(filterDataTypePanel1);
		optionsPanel.add(Box.createVerticalStrut(12));
		optionsPanel.add(filterDataTypePanel2);

		// middle strip of bottom panel: has filter chooser and filter name
		JLabel nameLabel = new JLabel("Name: ");
		this.name = new JTextField(14);
		// The listener is attached after the placeholder is selected, so building the chooser does
		// not trigger loading a filter.
		this.allFilters = new MangoComboBox<String>(Mango.getInstance().getFilterManager().getAllFilterNames());
		this.allFilters.insertItemAt(DEFAULT_NAME_BOX, 0);
		this.allFilters.setSelectedIndex(0);
		this.allFilters.addActionListener(this);
		this.allFilters.setActionCommand("filter chosen");
		// A fixed prototype makes the combo width independent of how long the stored filter names
		// are.
		this.allFilters.setPrototypeDisplayValue("                                       ");
		JPanel currentPanel = new JPanel();
		currentPanel.add(nameLabel);
		currentPanel.add(this.name);
		currentPanel.add(this.allFilters);
		currentPanel.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));

		// top middle panel: Formula # 0 nonseparable is a text area
		this.filterDataNS = new JTextArea(5, 30);
		this.filterDataNS.setLineWrap(true);
		this.filterDataNS.setWrapStyleWord(true);
		// Every key release rebuilds the preview by parsing the current text, so a half-typed
		// entry that makeFilter rejects just logs a warning and leaves the previous kernel arrays
		// in place.
		this.filterDataNS.addKeyListener(new KeyAdapter() {
			@Override
			public final void keyReleased(final KeyEvent ke) {
				updatePointSpreadImage();
			}
		});
		// Horizontal scrolling is off because the text area wraps at word boundaries.
		JScrollPane filterDataScroller = new JScrollPane(this.filterDataNS, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		this.openCalc = new JButton(MangoStyle.ICON_OPEN_CALC);
		this.openCalc.setDisabledIcon(MangoStyle.ICON_OPEN_CALC_DISABLED);
		// "calculator NS" contains none of "1D", "2D" or "3D", so actionPerformed maps it to index
		// -1, the text area.
		this.openCalc.setActionCommand("calculator NS");
		this.openCalc.addActionListener(this);
		this.openCalc.setPreferredSize(new Dimension(25, 22));
		this.openCalc.setBackground(Color.WHITE);
		this.openCalc.setForeground(Color.LIGHT_GRAY);
		this.openCalc.setContentAreaFilled(false);
		this.openCalc.setBorder(BorderFactory.createRaisedBevelBorder());
		JPanel filterDataNSPanel = new JPanel();
		filterDataNSPanel.add(filterDataScroller);
		filterDataNSPanel.add(this.openCalc);

		// top middle panel: Formula # 1 separable is a text field
		this.filterData1D = new JTextField("", 30);
		this.filterData1D.addKeyListener(new KeyAdapter() {
			@Override
			public final void keyReleased(final KeyEvent ke) {
				updatePointSpreadImage();
			}
		});
		this.openCalc1D = new JButton(MangoStyle.ICON_OPEN_CALC);
		this.openCalc1D.setDisabledIcon(MangoStyle.ICON_OPEN_CALC_DISABLED);
		this.openCalc1D.setActionCommand("calculator 1D");
		this.openCalc1D.addActionListener(this);
		this.openCalc1D.setPreferredSize(new Dimension(25, 22));
		this.openCalc1D.setBackground(Color.WHITE);
		this.openCalc1D.setForeground(Color.LIGHT_GRAY);
		this.openCalc1D.setContentAreaFilled(false);
		this.openCalc1D.setBorder(BorderFactory.createRaisedBevelBorder());
		JPanel filterData1DPanel = new JPanel();
		filterData1DPanel.add(this.filterData1D);
		filterData1DPanel.add(this.openCalc1D);

		// top middle panel: Formula # 2 separable is a text field
		this.filterData2D = new JTextField("", 30);
		this.filterData2D.addKeyListener(new KeyAdapter() {
			@Override
			public final void keyReleased(final KeyEvent ke) {
				updatePointSpreadImage();
			}
		});
		this.openCalc2D = new JButton(MangoStyle.ICON_OPEN_CALC);
		this.openCalc2D.setDisabledIcon(MangoStyle.ICON_OPEN_CALC_DISABLED);
		this.openCalc2D.setActionCommand("calculator 2D");
		this.openCalc2D.addActionListener(this);
		this.openCalc2D.setPreferredSize(new Dimension(25, 22));
		this.openCalc2D.setBackground(Color.WHITE);
		this.openCalc2D.setForeground(Color.LIGHT_GRAY);
		this.openCalc2D.setContentAreaFilled(false);
		this.openCalc2D.setBorder(BorderFactory.createRaisedBevelBorder());
		JPanel filterData2DPanel = new JPanel();
		filterData2DPanel.add(this.filterData2D);
		filterData2DPanel.add(this.openCalc2D);

		// top middle panel: Formula # 3 separable is a text field
		this.filterData3D = new JTextField("", 30);
		this.filterData3D.addKeyListener(new KeyAdapter() {
			@Override
			public final void keyReleased(final KeyEvent ke) {
				updatePointSpreadImage();
			}
		});
		this.openCalc3D = new JButton(MangoStyle.ICON_OPEN_CALC);
		this.openCalc3D.setDisabledIcon(MangoStyle.ICON_OPEN_CALC_DISABLED);
		this.openCalc3D.setActionCommand("calculator 3D");
		this.openCalc3D.addActionListener(this);
		this.openCalc3D.setPreferredSize(new Dimension(25, 22));
		this.openCalc3D.setBackground(Color.WHITE);
		this.openCalc3D.setForeground(Color.LIGHT_GRAY);
		this.openCalc3D.setContentAreaFilled(false);
		this.openCalc3D.setBorder(BorderFactory.createRaisedBevelBorder());
		JPanel filterData3DPanel = new JPanel();
		filterData3DPanel.add(this.filterData3D);
		filterData3DPanel.add(this.openCalc3D);

		// build separable filter panel by stacking each of the three data
		// sources
		JPanel filterPanelSeparable = new JPanel();
		filterPanelSeparable.setLayout(new BoxLayout(filterPanelSeparable, BoxLayout.Y_AXIS));
		filterPanelSeparable.add(filterData1DPanel);
		filterPanelSeparable.add(filterData2DPanel);
		filterPanelSeparable.add(filterData3DPanel);

		// build top middle panel by swapping cards
		this.filterPanel = new JPanel();
		this.cardLayout = new CardLayout();
		this.filterPanel.setLayout(this.cardLayout);
		TitledBorder tb = BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Filter Data");
		// On Windows the titled border is drawn with an explicit black title.
		if (Platform.WINDOWS) {
			tb.setTitleColor(Color.BLACK);
		}
		this.filterPanel.setBorder(tb);
		this.cardLayout.addLayoutComponent(filterPanelSeparable, CARD_FIRST);
		this.cardLayout.addLayoutComponent(filterDataNSPanel, CARD_SECOND);
		this.filterPanel.add(filterPanelSeparable, CARD_FIRST);
		this.filterPanel.add(filterDataNSPanel, CARD_SECOND);
		JPanel filterPanelOut = new JPanel();
		filterPanelOut.add(this.filterPanel);

		// top right panel is the image frequency response
		this.transform = new AffineTransform();
		this.pointTransform = new Point2D.Double();
		JPanel imagePanel = new JPanel() {
			private static final long serialVersionUID = 1L;

			@Override
			public void paintComponent(final Graphics g) {
				// Read on each paint, so a size change takes effect on the next repaint;
				// getKernelSizeInt may also rewrite the size text while painting.
				double size = getKernelSizeInt();
				// Scale is IMAGE_DIMS / size per kernel cell plus the (10, 8) offset; for size 5
				// each cell is 20 pixels, so cell column 2, row 1 covers x 50 to 70 and y 28 to
				// 48.
				FilterManagerDialog.this.transform.setTransform(IMAGE_DIMS / size, 0, 0, IMAGE_DIMS / size, OFFSET_IMAGE_X,
						OFFSET_IMAGE_Y);

				Graphics2D g2d = (Graphics2D) g;
				g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
				// Nearest-neighbour interpolation keeps each kernel entry a flat square block
				// rather than blurring neighbouring entries together.
				g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
				g2d.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_DISABLE);
				g2d.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
				g2d.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_SPEED);
				g2d.drawImage(FilterManagerDialog.this.freqRespImageFiltered, FilterManagerDialog.this.transform, null);
				// For volumes a two-pixel black bar at x 114 and 115, just right of the image
				// (which ends at x 110), spans its height; the white segment marks slice3rd, e.g.
				// size 5 and slice3rd 2 give y 48 to 67.
				if (FilterManagerDialog.this.volumeB.isSelected()) {
					g2d.setColor(Color.BLACK);
					g2d.drawLine(114, 8, 114, 107);
					g2d.drawLine(115, 8, 115, 107);
					g2d.setColor(Color.WHITE);
					g2d.drawLine(114, (int) (8 + IMAGE_DIMS / size * FilterManagerDialog.this.slice3rd), 114, (int) (8 + IMAGE_DIMS / size
							* (FilterManagerDialog.this.slice3rd + 1) - 1));
					g2d.drawLine(115, (int) (8 + IMAGE_DIMS / size * FilterManagerDialog.this.slice3rd), 115, (int) (8 + IMAGE_DIMS / size
							* (FilterManagerDialog.this.slice3rd + 1) - 1));
				}
			}
		};
		// The dialog itself handles the image panel's mouse events: motion reads values and
		// dragging moves the displayed slice.
		imagePanel.addMouseMotionListener(this);
		imagePanel.addMouseListener(this);
		this.valueLabel = new JLabel("Value = 0");
		this.valueLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		this.pointSpreadPanel = new JPanel();
		this.pointSpreadPanel.setLayout(new BoxLayout(this.pointSpreadPanel, BoxLayout.Y_AXIS));
		this.pointSpreadPanel.add(imagePanel);
		this.pointSpreadPanel.add(this.valueLabel);
		this.pointSpreadPanel.setPreferredSize(new Dimension(125, 125));

		// The table must be initialised before updatePointSpreadImage runs its filter op, and
		// pointSpreadPanel must already exist because the rebuild repaints it.
		LUT.initLUT();
		// Order matters: the data fields get default text first, the button states then read the
		// fields' editable flags, and the preview parses the filled fields.
		updateDefaultFilterData();
		updateCalculatorButtons();
		updatePointSpreadImage();

		// combine panels
		JPanel topRowPanel = new JPanel();
		topRowPanel.add(optionsPanel);
		topRowPanel.add(this.pointSpreadPanel);

		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		add(topRowPanel);
		add(filterPanelOut);
		add(currentPanel);

		// Reapplies the default options after layout and turns normalize on; it does not rebuild
		// the preview, so the next action or key release does.
		setDefaultState();
	}

	/**
	 * Delete a filter.
	 */
	public void doDelete() {
		// Rebuilding the chooser fires its action events; the freeze stops those from loading
		// filters.
		this.freezeLutBox = true;

		AbstractFilter filter = FilterManager.getFilter((String) this.allFilters.getSelectedItem());
		// Nothing is deleted when no filter matches the selected name or the filter is marked
		// non-editable, but the chooser is still rebuilt.
		if (filter != null && !filter.isNonEditable()) {
			Mango.getInstance().getFilterManager().deleteFilter(filter.getName());
			// Reloading after the delete keeps the manager's list in step with storage before the
			// chooser reads its names again.
			Mango.getInstance().getFilterManager().reloadFilters();
		}

		updateFilters();

		// The freeze is lifted before selecting the placeholder so that this selection does go
		// through the "filter chosen" branch and resets the fields.
		this.freezeLutBox = false;

		this.allFilters.setSelectedIndex(0);// (New Filter)
	}

	public void setDeleteButton(final JButton deleteButton) {
		this.deleteButton = deleteButton;
	}

	/**
	 * Recreates the placeholder plus current names; the add and remove calls fire chooser events,
	 * which is why both callers set freezeLutBox around it.
	 */
	private void updateFilters() {
		this.allFilters.removeAllItems();
		this.allFilters.addItem(DEFAULT_NAME_BOX);
		for (String name : Mango.getInstance().getFilterManager().getAllFilterNames()) {
			this.allFilters.addItem(name);
		}
	}

	/**
	 * Save a new or existing filter.
	 */
	public void doSave() {
		// The freeze stays on through the chooser rebuild and reselection so the saved filter is
		// not reloaded over the fields.
		this.freezeLutBox = true;

		AbstractFilter filter = null;
		try {
			// Make a new filter
			filter = FilterManager.makeFilter(getName(), getDimensionsString(), isNormalize() ? "true" : "false", String.valueOf(getKernelSize()),
					isKernel() ? getFilterData() : null, isFormula() ? getFilterData() : null);

			// The filter is handed to the application, whose manager the following chooser rebuild
			// reads names from.
			Mango.getInstance().addFilter(filter);

			// refresh the chooser
			updateFilters();

			// Selecting the saved name while frozen only changes the chooser display; the fields
			// keep what the user entered.
			this.allFilters.setSelectedItem(filter.getName());
		} catch (FilterException ex) {
			AppLogger.error(ex);
			Mango.showErrorDialogStatic("Not a valid filter!", "Add Filter Error");
		}

		this.freezeLutBox = false;
	}

	@Override
	public void actionPerformed(final ActionEvent ae) {
		// The command's suffix picks the field: "1D" gives 0, "2D" gives 1, "3D" gives 2, anything
		// else -1, the same indices getFilterDataText and setFilterDataText use.
		if (ae.getActionCommand().indexOf("calculator") != -1) {
			String command = ae.getActionCommand();
			boolean is1D = command.indexOf("1D") != -1;
			boolean is2D = command.indexOf("2D") != -1;
			boolean is3D = command.indexOf("3D") != -1;
			int dim;
			if (is1D) {
				dim = 0;
			} else if (is2D) {
				dim = 1;
			} else if (is3D) {
				dim = 2;
			} else {
				dim = -1;
			}

			ExpressionEditorDialog dialog = new ExpressionEditorDialog();
			// The editor starts from the field's current text.
			dialog.setResultsText(getFilterDataText(dim));

			int selection = JOptionPane.showConfirmDialog(getParent(), dialog, "Expression Editor", JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.PLAIN_MESSAGE, null);
			if (selection == JOptionPane.OK_OPTION) {
				String input = dialog.getResults();
				// A cancelled, empty or invalid result leaves the field unchanged; checkFormula
				// shows its own error dialogs for invalid input.
				if (input != null && input.length() > 0 && checkFormula(input)) {
					setFilterDataText(dim, input);
				}
			}
		} else if (ae.getActionCommand().equals("filter chosen")) { // select a
																	// filter
			if (!this.freezeLutBox) {
				// When no stored filter matches, as for the placeholder, setFilter receives null
				// and resets the fields to defaults.
				AbstractFilter filter = FilterManager.getFilter((String) this.allFilters.getSelectedItem());
				setFilter(filter);
				// The delete button is enabled for the placeholder and for editable filters, and
				// disabled only for filters marked non-editable.
				this.deleteButton.setEnabled(filter == null || !filter.isNonEditable());
			}
		} else if (ae.getActionCommand().equals("updateSlice")) { // change
																	// dimensions
			updateDefaultFilterData();// reset dialog for new filter
		} else if (ae.getActionCommand().equals("updateVolume")) {
			updateDefaultFilterData();
		} else if (ae.getActionCommand().equals("updateTime")) {
			updateDefaultFilterData();
		} else if (ae.getActionCommand().equals("updateS")) {
			updateDefaultFilterData();
		} else if (ae.getActionCommand().equals("updateL")) {
			updateDefaultFilterData();
		} else if (ae.getActionCommand().equals("updateKernel")) { // Data mode
																	// i.e.
																	// formula
																	// or
																	// literal
																	// kernel
			updateDefaultFilterData();// reset dialog for new filter
			// Switching between kernel and expression mode regenerates defaults in the new syntax,
			// and the calculator buttons are enabled only for expressions.
			updateCalculatorButtons();
		} else if (ae.getActionCommand().equals("updateFormula")) {
			updateDefaultFilterData();
			updateCalculatorButtons();
		} else if (ae.getActionCommand().equals("kernel size")) {
			// Applying a new size re-centres the slice indices; in kernel mode the default values
			// are regenerated so their count matches the new size, while typed expressions are
			// kept.
			this.slice3rd = getKernelSizeInt() / 2;
			this.slice4th = getKernelSizeInt() / 2;

			if (!this.equationB.isSelected()) {
				updateDefaultFilterData();
			}
		} else if (ae.getActionCommand().equals("updateSeparable")) { // switching
																		// between
																		// separable
																		// and
																		// nonseparable
			if (this.separableB.isSelected()) {
				this.cardLayout.show(this.filterPanel, CARD_FIRST);
			} else {
				this.cardLayout.show(this.filterPanel, CARD_SECOND);
			}

			updateDefaultFilterData();
			updateCalculatorButtons();
		}

		// Every command, including a frozen "filter chosen", ends with a preview rebuild.
		updatePointSpreadImage();
	}

	/**
	 * These strings are the dimension names passed to FilterManager.makeFilter.
	 */
	public String getDimensionsString() {
		if (this.timeB.isSelected()) {
			return "TIME";
		} else if (this.sliceB.isSelected()) {
			return "SLICE";
		} else if (this.volumeB.isSelected()) {
			return "VOLUME";
		} else {
			return null;// shouldn't happen
		}
	}

	/**
	 * Separable parts are each wrapped and joined with " | ": for a slice with fields "0 1 0" and
	 * "1 2 1" this gives "(0 1 0) | (1 2 1)"; setFilter splits the stored form back on '|'.
	 */
	public String getFilterData() {
		if (this.separableB.isSelected()) {
			if (this.timeB.isSelected()) {
				return "(" + getFilterDataText(0) + ")";
			} else if (this.sliceB.isSelected()) {
				return "(" + getFilterDataText(0) + ") | (" + getFilterDataText(1) + ")";
			} else {
				return "(" + getFilterDataText(0) + ") | (" + getFilterDataText(1) + ") | (" + getFilterDataText(2) + ")";
			}
		} else {
			return "(" + getFilterDataText(-1) + ")";
		}
	}

	/**
	 * Public access to the size; like every read it also normalises the size text.
	 */
	public int getKernelSize() {
		return getKernelSizeInt();
	}

	/**
	 * Overrides Component.getName, so Swing callers of getName on this panel receive the filter
	 * name typed in the field.
	 */
	@Override
	public String getName() {
		return this.name.getText();
	}

	public boolean isFormula() {
		return this.equationB.isSelected();
	}

	public boolean isKernel() {
		return this.valuesB.isSelected();
	}

	public boolean isNormalize() {
		return this.normalizeB.isSelected();
	}

	@Override
	public void mouseClicked(final MouseEvent me) {
	}

	/**
	 * Dragging picks the volume slice from the mouse row: for size 5 a point (55, 70) inverts to
	 * (2.25, 3.1), giving slice3rd 3 and slice4th 2.
	 */
	@Override
	public void mouseDragged(final MouseEvent me) {
		int size = getKernelSizeInt();
		Point point = me.getPoint();// get screen coords of latest mouse event
		int xIndexScreen = point.x;
		int yIndexScreen = point.y;

		// transforms mouse event screen coordinates to image coordinates
		// range is up to kernel size
		try {
			this.transform.inverseTransform(new Point2D.Double(xIndexScreen, yIndexScreen), this.pointTransform);
			int slice3rdNew = (int) this.pointTransform.getY();
			// The cast truncates toward zero, so points up to one cell left of or above the image
			// still map to index 0.
			int slice4thNew = (int) this.pointTransform.getX();

			// Each axis only updates when its new index lies inside the kernel, and the preview is
			// rebuilt only when the pointer has moved to another cell.
			if (slice3rdNew != this.slice3rd || slice4thNew != this.slice4th) {
				if (slice3rdNew >= 0 && slice3rdNew < size) {
					this.slice3rd = slice3rdNew;
				}
				if (slice4thNew >= 0 && slice4thNew < size) {
					this.slice4th = slice4thNew;
				}

				updatePointSpreadImage();
			}
		} catch (NoninvertibleTransformException ex) {
			AppLogger.error(ex);
		}
	}

	@Override
	public void mouseEntered(final MouseEvent me) {
	}

	@Override
	public void mouseExited(final MouseEvent me) {
		// Leaving the panel clears the reading so a stale value is not displayed.
		this.value = 0;
		this.valueLabel.setText("Value = 0");
		this.pointSpreadPanel.repaint();
	}

	@Override
	public void mouseMoved(final MouseEvent me) {
		// get screen coords of mouse event
		Point point = me.getPoint();
		int xIndexScreen = point.x;
		int yIndexScreen = point.y;

		// transforms mouse event screen coordinates to image coordinates
		// range is up to kernel size
		try {
			this.transform.inverseTransform(new Point2D.Double(xIndexScreen, yIndexScreen), this.pointTransform);
			int xIndexImage = (int) this.pointTransform.getX();
			int yIndexImage = (int) this.pointTransform.getY();

			// The screen bounds check keeps the indices within 0 to size - 1 for the size of the
			// last paint; outside the square the value reads 0.
			if (this.filterKernelTime != null) {// timecourse filter
				if ((xIndexScreen >= OFFSET_IMAGE_X) && (xIndexScreen < IMAGE_DIMS + OFFSET_IMAGE_X) && (yIndexScreen >= OFFSET_IMAGE_Y)
						&& (yIndexScreen < IMAGE_DIMS + OFFSET_IMAGE_Y)) {
					// A time kernel is drawn as identical rows, so only the column index selects
					// the entry.
					this.value = this.filterKernelTime[xIndexImage];// height at
																	// time =
																	// xIndex
				} else {
					this.value = 0;
				}
			} else if (this.filterKernelSlice != null) {// slice filter
				if ((xIndexScreen >= OFFSET_IMAGE_X) && (xIndexScreen < IMAGE_DIMS + OFFSET_IMAGE_X) && (yIndexScreen >= OFFSET_IMAGE_Y)
						&& (yIndexScreen < IMAGE_DIMS + OFFSET_IMAGE_Y)) {
					this.value = this.filterKernelSlice[yIndexImage][xIndexImage];// row,col
				} else {
					this.value = 0;
				}
			} else if (this.filterKernelVolume != null) {// volume filter
				if ((xIndexScreen >= OFFSET_IMAGE_X) && (xIndexScreen < IMAGE_DIMS + OFFSET_IMAGE_X) && (yIndexScreen >= OFFSET_IMAGE_Y)
						&& (yIndexScreen < IMAGE_DIMS + OFFSET_IMAGE_Y)) {
					// A volume is read on the plane currently shown, selected by slice3rd.
					this.value = this.filterKernelVolume[this.slice3rd][yIndexImage][xIndexImage];
				} else {
					this.value = 0;
				}
			}
			this.valueLabel.setText("Value = " + FORMATTER.format(this.value));
			this.pointSpreadPanel.repaint();
		} catch (NoninvertibleTransformException ex) {
			AppLogger.error(ex);
		}
	}

	@Override
	public void mousePressed(final MouseEvent me) {
	}

	@Override
	public void mouseReleased(final MouseEvent me) {
	}

	/**
	 * Loads a stored filter into the controls, or resets to defaults for null, then rebuilds the
	 * preview.
	 */
	public void setFilter(final AbstractFilter aFilter) {
		if (aFilter != null) {
			this.name.setText(aFilter.getName());
			this.name.setCaretPosition(0);
			int type = aFilter.getType();
			// type bits: 1 = time, 2 = slice, 4 = volume
			this.timeB.setSelected((type & 1) != 0);
			this.sliceB.setSelected((type & 2) != 0);
			this.volumeB.setSelected((type & 4) != 0);
			// Kernel mode is selected first because, inside the group,
			// equationB.setSelected(false) would not deselect anything; this leaves kernel mode
			// chosen for non-formula filters.
			this.valuesB.setSelected(true);
			this.equationB.setSelected(aFilter.isFormula());
			this.separableB.setSelected(aFilter.isSeparable());
			this.normalizeB.setSelected(aFilter.isNormalize());

			if (this.separableB.isSelected()) {
				this.cardLayout.show(this.filterPanel, CARD_FIRST);
			} else {
				this.cardLayout.show(this.filterPanel, CARD_SECOND);
			}
			// Defaults and field editability are reset for the new options before the stored text
			// overwrites the active fields.
			updateDefaultFilterData();// reset dialog
			updateCalculatorButtons();

			if (this.separableB.isSelected()) {
				if (this.timeB.isSelected()) {
					// A time filter's formatted string goes into field 0 as a whole, parentheses
					// included.
					setFilterDataText(0, aFilter.getStringFormattedFilter());
				} else if (this.sliceB.isSelected()) {
					// The stored form is split on '|'; for kernels the text between the first '('
					// and the following ')' is kept, so " (1 2 1)" becomes "1 2 1", while formulas
					// keep their parentheses because they may be nested.
					StringTokenizer tokenizer = new StringTokenizer(aFilter.getStringFormattedFilter(), "|");
					if (tokenizer.hasMoreTokens()) {
						String token = tokenizer.nextToken();
						if (token != null && token.length() > 0) {
							token = token.trim();
							if (!aFilter.isFormula()) {
								if (token.indexOf('(') != -1) {// remove paren
									token = token.substring(token.indexOf('(') + 1);
								}
								if (token.indexOf(')') != -1) {// remove paren
									token = token.substring(0, token.indexOf(')'));
								}
							}
						}
						setFilterDataText(0, token);
					}
					if (tokenizer.hasMoreTokens()) {
						String token = tokenizer.nextToken();
						if (token != null && token.length() > 0) {
							token = token.trim();
							if (!aFilter.isFormula()) {
								if (token.indexOf('(') != -1) {// remove paren
									token = token.substring(token.indexOf('(') + 1);
								}
								if (token.indexOf(')') != -1) {// remove paren
									token = token.substring(0, token.indexOf(')'));
								}
							}
						}
						setFilterDataText(1, token);
					}
				} else {
					StringTokenizer tokenizer = new StringTokenizer(aFilter.getStringFormattedFilter(), "|");
					if (tokenizer.hasMoreTokens()) {
						String token = tokenizer.nextToken();
						if (token != null && token.length() > 0) {
							token = token.trim();
							if (!aFilter.isFormula()) {
								if (token.indexOf('(') != -1) {// remove paren
									token = token.substring(token.indexOf('(') + 1);
								}
								if (token.indexOf(')') != -1) {// remove paren
									token = token.substring(0, token.indexOf(')'));
								}
							}
						}
						setFilterDataText(0, token);
					}
					if (tokenizer.hasMoreTokens()) {
						String token = tokenizer.nextToken();
						if (token != null && token.length() > 0) {
							token = token.trim();
							if (!aFilter.isFormula()) {
								if (token.indexOf('(') != -1) {// remove paren
									token = token.substring(token.indexOf('(') + 1);
								}
								if (token.indexOf(')') != -1) {// remove paren
									token = token.substring(0, token.indexOf(')'));
								}
							}
						}
						setFilterDataText(1, token);
					}
					if (tokenizer.hasMoreTokens()) {
						String token = tokenizer.nextToken();
						if (token != null && token.length() > 0) {
							token = token.trim();
							if (!aFilter.isFormula()) {
								if (token.indexOf('(') != -1) {// remove paren
									token = token.substring(token.indexOf('(') + 1);
								}
								if (token.indexOf(')') != -1) {// remove paren
									token = token.substring(0, token.indexOf(')'));
								}
							}
						}
						setFilterDataText(2, token);
					}
				}
			} else {// nonseperable
				// The non-separable form is a single string; kernels lose their outer parentheses
				// the same way, and a null or empty string is passed through as it is.
				String token = aFilter.getStringFormattedFilter();
				if (token != null && token.length() > 0) {
					token = token.trim();
					if (!aFilter.isFormula()) {
						if (token.indexOf('(') != -1) {// remove paren
							token = token.substring(token.indexOf('(') + 1);
						}
						if (token.indexOf(')') != -1) {// remove paren
							token = token.substring(0, token.indexOf(')'));
						}
					}
				}
				setFilterDataText(-1, token);
			}
			// The size is applied after the data, and the slice indices are re-centred from the
			// stored size after getKernelSizeInt has validated it.
			this.kernelSize.setText(String.valueOf(aFilter.getSize()));
			this.slice3rd = getKernelSizeInt() / 2;
			this.slice4th = getKernelSizeInt() / 2;
		} else {// set defaults
			updateDefaultFilterData();
			updateCalculatorButtons();
			this.slice3rd = getKernelSizeInt() / 2;
			this.slice4th = getKernelSizeInt() / 2;

			// Defaults are restored first, then the placeholder's default name is set.
			this.name.setText(DEFAULT_NAME);
		}

		updatePointSpreadImage();
	}

	/**
	 * Tests an expression for validity.
	 * 
	 * @param input
	 *            The expression to evaluate.
	 * @return True if valid, false otherwise.
	 */
	private boolean checkFormula(final String input) {
		boolean valid = true;
		// Unbalanced parentheses show this message and then the general one below, so the user
		// sees two dialogs.
		if (!ImageOperationTreeNode.hasValidParentheses(input)) {
			Mango.showErrorDialogStatic("Not all parentheses close in that expression!", "Formula Failed");
			valid = false;
		} else {
			StringBuffer operationString = new StringBuffer(input);
			// The buffer is read back after this call, so the tree is built from whatever text
			// makeReplacements leaves in it together with the numbers it returns.
			double[] parsedValues = ImageOperationTreeNode.makeReplacements(operationString);
			ImageOperationTreeNode startNode = ImageOperationTreeNode.makeOperationTree(operationString.toString(), parsedValues, null,
					null, true);
			// The expression is valid only when the built tree's start node passes
			// isValidStartNode.
			valid = ImageOperationTreeNode.isValidStartNode(startNode);
		}

		if (!valid) {
			Mango.showErrorDialogStatic("Could not process that expression!", "Formula Failed");
		}
		return valid;
	}

	/**
	 * Return value of a filter formula text field
	 * 
	 * @param dim
	 * @return String filter formula
	 */
	private String getFilterDataText(final int dim) {
		// Index 0, 1 and 2 select the separable fields; any other value, such as -1, selects the
		// non-separable text area.
		if (dim == 0) {
			return this.filterData1D.getText();
		} else if (dim == 1) {
			return this.filterData2D.getText();
		} else if (dim == 2) {
			return this.filterData3D.getText();
		} else {
			return this.filterDataNS.getText();
		}
	}

	/**
	 * Returns the size of the filter - must be odd number >=3
	 * 
	 * @return int kernel size (odd)
	 */
	private int getKernelSizeInt() {
		// Always returns an odd value of at least 3 and writes any corrected value back to the
		// field: "-4" becomes 4 and then 5, "1" becomes 3, "8" becomes 9, and unparsable text
		// becomes 3.
		int kernelSizeIntNew = DEFAULT_SIZE;

		try {
			kernelSizeIntNew = Integer.parseInt(this.kernelSize.getText());

			if (kernelSizeIntNew < 0) {
				// Integer.MIN_VALUE stays negative after negation, so the following minimum check
				// turns it into 3.
				kernelSizeIntNew *= -1;
				this.kernelSize.setText(String.valueOf(kernelSizeIntNew));
			}

			if (kernelSizeIntNew < DEFAULT_SIZE) {
				kernelSizeIntNew = DEFAULT_SIZE;
				this.kernelSize.setText(String.valueOf(kernelSizeIntNew));
			}

			if (kernelSizeIntNew % 2 == 0) {
				kernelSizeIntNew++;
				this.kernelSize.setText(String.valueOf(kernelSizeIntNew));
			}
		} catch (NumberFormatException ex) {
			AppLogger.info(ex);
			kernelSizeIntNew = DEFAULT_SIZE;
			this.kernelSize.setText(String.valueOf(kernelSizeIntNew));
		}

		return kernelSizeIntNew;
	}

	/**
	 * Returns a default kernel string.
	 * 
	 * @param dim
	 *            The dimensionality of the expression.
	 * @return the kernel string
	 */
	private String makeDefaultFilterData(final int dim) {
		// Expression defaults are identity deltas, each axis true only at offset 0; kernel
		// defaults are a single 1 at the centre with zeros elsewhere.
		StringBuffer sb = new StringBuffer();
		if (this.equationB.isSelected()) {
			if (this.separableB.isSelected()) {
				if (this.timeB.isSelected()) {
					sb.append("(time==0)");
				} else if (this.sliceB.isSelected()) {
					if (dim == 0) {
						sb.append("(col==0)");
					} else {
						sb.append("(row==0)");
					}
				} else if (this.volumeB.isSelected()) {
					if (dim == 0) {
						sb.append("(col==0)");
					} else if (dim == 1) {
						sb.append("(row==0)");
					} else {
						sb.append("(slice==0)");
					}
				}
			} else {// nonseparable
				if (this.timeB.isSelected()) {
					sb.append("(time==0)");
				} else if (this.sliceB.isSelected()) {
					sb.append("((col==0) and (row==0))");
				} else if (this.volumeB.isSelected()) {
					sb.append("((col==0) and (row==0) and (slice==0))");
				}
			}
		} else if (this.valuesB.isSelected()) {
			int size = 0, halfSize = 0;
			size = getKernelSizeInt();
			halfSize = size / 2;

			if (this.separableB.isSelected()) {
				// Only one line of values is produced, so every separable axis gets the same
				// centred delta: size 5 gives "0 0 1 0 0".
				int iterations = 0;
				iterations = 1;

				for (int ctrIt = 0; ctrIt < iterations; ctrIt++) {
					StringBuffer sbStringNew = new StringBuffer();
					for (int ctr = 0; ctr < size; ctr++) {
						if (ctr == halfSize) {
							sbStringNew.append("1 ");
						} else {
							sbStringNew.append("0 ");
						}
					}
					sb.append(sbStringNew.toString().trim());
				}
			} else {// nonseparable
				int numDims = 0;
				if (this.timeB.isSelected()) {
					numDims = 1;
				} else if (this.sliceB.isSelected()) {
					numDims = 2;
				} else if (this.volumeB.isSelected()) {
					numDims = 3;
				}

				// The flattened kernel has size to the power numDims entries, and because size is
				// odd, total / 2 is the centre cell: a 3 by 3 slice has 9 entries with the 1 at
				// index 4, a 3-cubed volume 27 with it at index 13.
				int total = (int) MathUtilities.pow(size, numDims);
				int halfTotal = total / 2;
				StringBuffer sbStringNew = new StringBuffer();
				for (int ctr = 0; ctr < total; ctr++) {
					if (ctr == halfTotal) {
						sbStringNew.append("1 ");
					} else {
						sbStringNew.append("0 ");
					}
				}
				sb.append(sbStringNew.toString().trim());
			}
		}
		return sb.toString();
	}

	/**
	 * Sets the current filter to the most basic state.
	 */
	private void setDefaultState() {
		// The volume deselection is ignored by the button group; selecting slice already changes
		// the choice.
		this.sliceB.setSelected(true);
		this.volumeB.setSelected(false);
		this.kernelSize.setText(String.valueOf(DEFAULT_SIZE));
		this.valuesB.setSelected(true);
		this.equationB.setSelected(false);
		this.separableB.setSelected(true);
		this.normalizeB.setSelected(true);
		this.normalizeB.setEnabled(true);

		this.name.setText(DEFAULT_NAME);
		// Only field 0 is refilled here; the other fields keep the defaults set during createUI.
		setFilterDataText(0, makeDefaultFilterData(0));
	}

	/**
	 * Sets the text of a specific expression.
	 * 
	 * @param dim
	 *            A specific expression (0, 1, or 2).
	 * @param text
	 *            The string to set the expression.
	 */
	private void setFilterDataText(final int dim, final String text) {
		if (dim == 0) {
			this.filterData1D.setText(text);
		} else if (dim == 1) {
			this.filterData2D.setText(text);
		} else if (dim == 2) {
			this.filterData3D.setText(text);
		} else {
			this.filterDataNS.setText(text);
		}
	}

	/**
	 * Enables the expression editor buttons that apply to the current mode.
	 */
	private void updateCalculatorButtons() {
		// Expression editor buttons are enabled only in expression mode, and the separable 2D and
		// 3D buttons follow their fields' editable flags, so this must run after
		// updateDefaultFilterData has set those flags.
		if (this.equationB.isSelected()) {// calculator only with formula
			if (this.separableB.isSelected()) {
				this.openCalc1D.setEnabled(true);
				// The 2D and 3D buttons follow their fields' editable state.
				this.openCalc2D.setEnabled(this.filterData2D.isEditable());
				this.openCalc3D.setEnabled(this.filterData3D.isEditable());
			} else {
				this.openCalc.setEnabled(true);
			}
		} else {
			this.openCalc.setEnabled(false);
			this.openCalc1D.setEnabled(false);
			this.openCalc2D.setEnabled(false);
			this.openCalc3D.setEnabled(false);
		}
	}

	/**
	 * Auto-fills the expression by the dimensionality requested.
	 */
	private void updateDefaultFilterData() {
		// All three separable fields are refilled, then fields unused by the dimensionality are
		// blanked and locked: time uses only field 0, slice fields 0 and 1, volume all three.
		if (this.separableB.isSelected()) {
			setFilterDataText(0, makeDefaultFilterData(0));
			setFilterDataText(1, makeDefaultFilterData(1));
			setFilterDataText(2, makeDefaultFilterData(2));
			if (this.timeB.isSelected()) {
				this.filterData1D.setEditable(true);
				this.filterData2D.setText("");
				this.filterData2D.setEditable(false);
				this.filterData3D.setText("");
				this.filterData3D.setEditable(false);
			} else if (this.sliceB.isSelected()) {
				this.filterData1D.setEditable(true);
				this.filterData2D.setEditable(true);
				this.filterData3D.setText("");
				this.filterData3D.setEditable(false);
			} else {
				this.filterData1D.setEditable(true);
				this.filterData2D.setEditable(true);
				this.filterData3D.setEditable(true);
			}
		} else {// nonseparable
			// In non-separable mode only the text area is refilled; the separable fields keep
			// their text and editable flags.
			setFilterDataText(-1, makeDefaultFilterData(-1));
		}
		updateCalculatorButtons();
	}

	/**
	 * Updates the simulated frequency response image.
	 */
	private void updatePointSpreadImage() {
		// The preview always has size by size pixels; the panel's transform scales it to the
		// square.
		int size = getKernelSizeInt();
		AbstractFilter currentFilter = null;

		BufferedImage freqRespImage = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		this.freqRespImageFiltered = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		// This is the image's own backing array, so the writes below change freqRespImage
		// directly.
		int[] imageData = ((DataBufferInt) freqRespImage.getRaster().getDataBuffer()).getData();

		try {
			String filterDataString = getFilterData();
			// A throwaway filter with an empty name is built from the current fields just for
			// display.
			currentFilter = FilterManager.makeFilter("", getDimensionsString(), isNormalize() ? "true" : "false", String.valueOf(size),
					isKernel() ? filterDataString : null, isFormula() ? filterDataString : null);
		} catch (FilterException ex) {
			AppLogger.warn(ex);
		}

		// When building fails the kernel arrays keep their previous values and the image keeps its
		// initial all-zero pixels before the lookup table is applied.
		if (currentFilter != null) {
			// When normalise is checked the preview shows the normalised kernel.
			if (currentFilter.isNormalize()) {
				currentFilter.normalize();
			}

			if (currentFilter instanceof FilterTime) {
				this.filterKernelTime = (float[]) currentFilter.getFullFilterArray();
				this.filterKernelSlice = (float[][]) null;
				this.filterKernelVolume = (float[][][]) null;
				this.max = -Double.MAX_VALUE;
				this.min = Double.MAX_VALUE;
				for (int ctr = 0; ctr < size; ctr++) {
					if (this.filterKernelTime[ctr] > this.max) {
						this.max = this.filterKernelTime[ctr];
					}
					if (this.filterKernelTime[ctr] < this.min) {
						this.min = this.filterKernelTime[ctr];
					}
				}
				this.range = this.max - this.min;
				// A flat kernel gets range 1 and min 0, so an all-zero kernel draws black and an
				// all-one kernel draws white instead of dividing by zero.
				if (this.range == 0) {
					this.range = 1;
					this.min = 0;
				}
				this.ratio = 255.0 / this.range;
				int pixelValue = 0;
				// The 1-D profile is repeated on every row, so a time kernel shows as vertical
				// stripes, one column per time index.
				for (int ctrOut = 0; ctrOut < size; ctrOut++) {
					for (int ctrIn = 0; ctrIn < size; ctrIn++) {
						pixelValue = (int) (this.ratio * (this.filterKernelTime[ctrIn] - this.min));
						// The grey level goes into red, green and blue with full alpha, e.g. 128
						// becomes 0xFF808080.
						imageData[ctrOut * size + ctrIn] = pixelValue | pixelValue << 8 | pixelValue << 16 | 0xFF000000;
					}
				}
			} else if (currentFilter instanceof FilterSlice) {
				this.filterKernelTime = null;
				// Slice kernels are indexed [row][column] and written row-major into the image.
				this.filterKernelSlice = (float[][]) ((FilterSlice) currentFilter).getFullFilterArray();
				this.filterKernelVolume = (float[][][]) null;
				this.max = -Double.MAX_VALUE;
				this.min = Double.MAX_VALUE;
				for (int ctrOut = 0; ctrOut < size; ctrOut++) {
					for (int ctrIn = 0; ctrIn < size; ctrIn++) {
						if (this.filterKernelSlice[ctrOut][ctrIn] > this.max) {
							this.max = this.filterKernelSlice[ctrOut][ctrIn];
						}
						if (this.filterKernelSlice[ctrOut][ctrIn] < this.min) {
							this.min = this.filterKernelSlice[ctrOut][ctrIn];
						}
					}
				}
				this.range = this.max - this.min;
				if (this.range == 0) {
					this.range = 1;
					this.min = 0;
				}
				this.ratio = 255.0 / this.range;
				int pixelValue = 0;
				for (int ctrOut = 0; ctrOut < size; ctrOut++) {
					for (int ctrIn = 0; ctrIn < size; ctrIn++) {
						pixelValue = (int) (this.ratio * (this.filterKernelSlice[ctrOut][ctrIn] - this.min));
						imageData[ctrOut * size + ctrIn] = pixelValue | pixelValue << 8 | pixelValue << 16 | 0xFF000000;
					}
				}
			} else if (currentFilter instanceof FilterVolume) {
				this.filterKernelTime = null;
				this.filterKernelSlice = (float[][]) null;
				this.filterKernelVolume = (float[][][]) ((FilterVolume) currentFilter).getFullFilterArray();
				// Min and max are taken over the whole volume, so brightness stays comparable as
				// the displayed plane changes.
				this.max = -Double.MAX_VALUE;
				this.min = Double.MAX_VALUE;
				for (int ctrOut = 0; ctrOut < size; ctrOut++) {
					for (int ctrIn = 0; ctrIn < size; ctrIn++) {
						for (int ctrInIn = 0; ctrInIn < size; ctrInIn++) {
							if (this.filterKernelVolume[ctrOut][ctrIn][ctrInIn] > this.max) {
								this.max = this.filterKernelVolume[ctrOut][ctrIn][ctrInIn];
							}
							if (this.filterKernelVolume[ctrOut][ctrIn][ctrInIn] < this.min) {
								this.min = this.filterKernelVolume[ctrOut][ctrIn][ctrInIn];
							}
						}
					}
				}
				this.range = this.max - this.min;
				if (this.range == 0) {
					this.range = 1;
					this.min = 0;
				}
				this.ratio = 255.0 / this.range;
				int pixelValue = 0;
				for (int ctrOut = 0; ctrOut < size; ctrOut++) {
					for (int ctrIn = 0; ctrIn < size; ctrIn++) {
						// Only plane slice3rd is drawn; dragging changes slice3rd and rebuilds the
						// image.
						pixelValue = (int) (this.ratio * (this.filterKernelVolume[this.slice3rd][ctrOut][ctrIn] - this.min));
						imageData[ctrOut * size + ctrIn] = pixelValue | pixelValue << 8 | pixelValue << 16 | 0xFF000000;
					}
				}
			} else {
				// A filter of any other class is shown as opaque black.
				for (int ctrOut = 0; ctrOut < size; ctrOut++) {
					for (int ctrIn = 0; ctrIn < size; ctrIn++) {
						imageData[ctrOut * size + ctrIn] = 0xFF000000;
					}
				}
			}
		}

		// apply the grayscale lookup table
		LUT.getOp().filter(freqRespImage, this.freqRespImageFiltered);

		// Repainting the container also repaints the image panel and value label inside it.
		this.pointSpreadPanel.repaint();
	}
}
