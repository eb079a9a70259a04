/*
 * Builds a Swing panel that collects the options for turning an intensity threshold into an ROI: a
 * min/max range, shrink wrap or convex hull, wrap orientation, exclude zero, a dynamic ROI and a
 * percent-of-maximum mode. createUI creates every widget once but lays out only those that
 * allOptionsMode, wrapOptionsMode and the volume's timepoint count call for. actionPerformed then
 * keeps the checkboxes mutually consistent and refreshes the controls that depend on them through
 * the update methods. Ticking % Max rewrites the min and max fields as percentages of the volume
 * maximum. The first time, it starts an asynchronous range computation whose callback does the
 * conversion on the Swing thread. Callers read the choices through the getters and may hand over
 * the hosting pane with setDialog.
 */
package edu.garsalio.ric.mango.viewerslice.dialogs.modal;

import edu.garsalio.ric.mango.components.MangoNumberFormatter;
import edu.garsalio.ric.mango.components.MangoPlaceholderTextField;
import edu.garsalio.ric.mango.components.MangoTextField;
import edu.garsalio.ric.mango.components.focusableoptionpane.MangoFocusableOptionPane;
import edu.garsalio.ric.mango.components.focusableoptionpane.MangoFocusableOptionPaneItem;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.SwingWidgetUtilities;
import edu.garsalio.ric.volume.ImageVolume;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.operations.OperationBuilder;
import edu.garsalio.ric.volume.operations.OperationListener;
import edu.garsalio.ric.volume.operations.range.Range;
import edu.garsalio.ric.volume.operations.range.SeriesRangeOp;
import edu.garsalio.ric.volume.operations.range.VolumeRangeOp;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.apache.commons.lang3.StringUtils;

public class ThresholdToROIDialog extends JPanel implements ActionListener, MangoFocusableOptionPaneItem {
	private JCheckBox convexHull;
	private JCheckBox exclude0;
	private JCheckBox percentMax;
	private JCheckBox range;
	private JCheckBox shrinkWrap;
	private JCheckBox timeseries;
	private JLabel maxLabel;
	private JPanel warningPanel;
	private JRadioButton percentMaxDynamic;
	private JRadioButton percentMaxSeries;
	private JRadioButton wrap3D;
	private JRadioButton wrapAxial;
	private JRadioButton wrapCoronal;
	private JRadioButton wrapSagittal;
	private MangoFocusableOptionPane dialog;
	private MangoTextField labelText;
	private MangoTextField maxText;
	private MangoTextField minText;
	/**
	 * Set once the first range computation has been started, so later % Max toggles convert the
	 * fields directly.
	 */
	private boolean percentMaxRun;
	/**
	 * True while that first range computation runs; cleared on the Swing thread by its callback.
	 */
	private boolean percentMaxPending;
	private final SliceViewer viewer;
	
	private final String defaultMax;
	private final String defaultMin;
    /**
     * Selects the full layout; when false, only the optional wrap row and, for multi-timepoint
     * volumes, the percent radio row are added.
     */
    private final boolean allOptionsMode;
    private final boolean wrapOptionsMode;
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Formats every value that doPercentMax writes back into the min and max fields.
	 */
	public final static MangoNumberFormatter FORMATTER = new MangoNumberFormatter(1, false);
	public final static String PLACEHOLDER_TEXT = "Enter an optional label for this ROI";
	
	/**
	 * Reads viewer state (ROI manager, current volume, main slice direction, multi-slice mode)
	 * once, while the widgets are built.
	 */
	public ThresholdToROIDialog(final SliceViewer viewer, final String defaultMin, final 
	        String defaultMax, final boolean allOptionsMode, final boolean wrapOptionsMode) {
		this.viewer = viewer;
		this.defaultMin = defaultMin;
		this.defaultMax = defaultMax;
		this.allOptionsMode = allOptionsMode;
		this.wrapOptionsMode = wrapOptionsMode;
		
		createUI();
	}
	
	@Override
	public void actionPerformed(final ActionEvent ae) {
		String actionCommand = ae.getActionCommand();
		
		if (actionCommand.equals("Range")) {
			updateRangeOptions();
			updatePercentMaxOptions();
			
			// Range excludes shrink wrap and convex hull, so those are cleared here and the wrap
			// buttons refreshed afterwards.
			if (range.isSelected()) {
				shrinkWrap.setSelected(false);
				convexHull.setSelected(false);
			}
			
			updateShrinkWrapOptions();
		}
		else if (actionCommand.equals("% Max")) {
			// While the first range computation runs, the fields still hold intensities; its
			// callback converts them if % Max is still checked.
			if (percentMaxPending) {
				updatePercentMaxOptions();
			}
			else if (percentMax.isSelected()) {
				if (percentMaxRun) {
					doPercentMax();
				}
				else {
					// The first check only starts the range computation; the conversion happens in
					// its callback, so the image maximum is up to date when it is used.
					percentMaxRun = true;
					percentMaxPending = true;
					// Volumes with more than one timepoint use SeriesRangeOp, and single volumes
					// use VolumeRangeOp.
					if (viewer.getCurrentVolume().getNumTimepoints() > 1) {
						updateSeriesVolumeRange(); //asynchronous
					}
					else {
						updateCurrentVolumeRange(); //asynchronous
					}
				}
			}
			else {
				// Unchecking converts percentages back to intensities.
				doPercentMax();
			}
		}
		else if (actionCommand.equals("Wrap")){
			if (shrinkWrap.isSelected()) {
				convexHull.setSelected(false);
				range.setSelected(false);
			}
			
			updateShrinkWrapOptions();
			updateRangeOptions();
			updatePercentMaxOptions();
		}
		else if (actionCommand.equals("Convex")) {
			if (convexHull.isSelected()) {
				shrinkWrap.setSelected(false);
				range.setSelected(false);
			}
			
			updateShrinkWrapOptions();
			updateRangeOptions();
			updatePercentMaxOptions();
		}
		else if (actionCommand.equals("Series")) {
			boolean showWarning = false;
			
			// ^ binds tighter than &&, so the warning shows only when the dynamic choice differs
			// from the manager's current 4D mode and the ROI buffer has something in it.
			if (viewer.getROIManager().isUsing4dROI() ^ timeseries.isSelected() && viewer.getROIManager().getBuffer().getUsed() != 0) {
				showWarning = true;
			}
			
			warningPanel.setVisible(showWarning);
			// Calls showAndCenter on the hosting pane, when setDialog supplied one, after the
			// warning row's visibility changes.
			if (dialog != null) dialog.showAndCenter();
			
			updatePercentMaxOptions();
		}
	}
	
	@Override
	public void doFocus() {
		// Both focus calls are made on the min field, the first field the user edits.
		minText.requestFocusInWindow();
		minText.requestFocus();
	}
	
	public String getLabelText() {
	    return labelText.getText();
	}
	
	/**
	 * Maximum.
	 */
	public String getMax() {
		return maxText.getText();
	}
	
	/**
	 * Minimum.
	 */
	public String getMin() {
		return minText.getText();
	}
	
	/**
	 * Returns the slice direction.
	 * @return -1 for 3D, otherwise 0, 1, or 2
	 */
	public int getSliceDirection() {
		// 3D, or no button selected, yields -1. For example, a main slice direction of 1
		// preselects Coronal, so this returns 1 until the user picks another button.
		if (wrapAxial.isSelected()) {
			return 0;
		}
		else if (wrapCoronal.isSelected()) {
			return 1;
		}
		else if (wrapSagittal.isSelected()) {
			return 2;
		}
		else {
			return -1;
		}
	}
	
	/**
	 * Convex hull.
	 */
	public boolean isConvexHull() {
		return convexHull.isSelected();
	}
	
	/**
	 * updatePercentMaxOptions selects this button whenever it becomes enabled, which needs both %
	 * Max and the dynamic ROI checked.
	 */
	public boolean isDynamicThreshold() {
		return percentMaxDynamic.isSelected();
	}
	
	public boolean isExcludeZero() {
	    return exclude0.isSelected();
	}
	
	
	/**
	 * Percent max.
	 */
	public boolean isPercentMax() {
		return percentMax.isSelected();
	}
	
	/**
	 * Range.
	 */
	public boolean isRange() {
		return range.isSelected();
	}
	
	/**
	 * Series.
	 */
	public boolean isSeries() {
		return timeseries.isSelected();
	}
	
	/**
	 * Shrink wrap.
	 */
	public boolean isShrinkWrap() {
		return shrinkWrap.isSelected();
	}
	
	public void setDialog(final MangoFocusableOptionPane dialog) {
		this.dialog = dialog;
	}
	
	private void createUI() {
		range = new JCheckBox("Range ");
		range.setActionCommand("Range");
		range.addActionListener(this);
		
		shrinkWrap = new JCheckBox("Shrink Wrap");
		shrinkWrap.setActionCommand("Wrap");
		shrinkWrap.addActionListener(this);
		
		exclude0 = new JCheckBox("Exclude Zero");
		exclude0.setActionCommand("Zero");
		exclude0.addActionListener(this);
		
		timeseries = new JCheckBox("Make Dynamic ROI");
		timeseries.setActionCommand("Series");
		timeseries.addActionListener(this);
		// Starts in the manager's current 4D mode, so the overwrite warning stays hidden until the
		// user flips this box.
		timeseries.setSelected(viewer.getROIManager().isUsing4dROI());
		
		convexHull = new JCheckBox("Convex Hull");
		convexHull.setActionCommand("Convex");
		convexHull.addActionListener(this);
		
		maxText = new MangoTextField(defaultMax, 6);
		minText = new MangoTextField(defaultMin, 6);
		
		maxLabel = new JLabel("Max");
		maxLabel.setEnabled(false);
		JLabel minLabel = new JLabel("Min");
		
		// No action command is set, so the button's text "% Max" serves as its action command in
		// actionPerformed.
		percentMax = new JCheckBox("% Max");
		percentMax.addActionListener(this);
		
		JPanel typePanelTop = new JPanel();
		typePanelTop.setLayout(new BoxLayout(typePanelTop, BoxLayout.X_AXIS));
		typePanelTop.add(range);
		typePanelTop.add(shrinkWrap);
		typePanelTop.add(convexHull);
		
		JPanel minPanel = new JPanel();
		minPanel.add(minLabel);
		minPanel.add(minText);
		
		JPanel maxPanel = new JPanel();
		maxPanel.add(maxLabel);
		maxPanel.add(maxText);
		
		// The max field starts disabled because Range starts unchecked; updateRangeOptions toggles
		// it afterwards.
		maxText.setEnabled(false);
		
		boolean isVOIMode = viewer.isMultiSliceMode();
		
		wrapAxial = new JRadioButton("Axial");
		// Orientation buttons start enabled only outside all-options mode and in multi-slice mode.
		// In the full layout they wait for Shrink Wrap through updateShrinkWrapOptions.
		wrapAxial.setEnabled(!allOptionsMode && isVOIMode);
		wrapCoronal = new JRadioButton("Coronal");
		wrapCoronal.setEnabled(!allOptionsMode && isVOIMode);
		wrapSagittal = new JRadioButton("Sagittal");
		wrapSagittal.setEnabled(!allOptionsMode && isVOIMode);
		wrap3D = new JRadioButton("3D");
		wrap3D.setEnabled(!allOptionsMode && isVOIMode);
		
		ButtonGroup group = new ButtonGroup();
		group.add(wrapAxial);
		group.add(wrapCoronal);
		group.add(wrapSagittal);
		group.add(wrap3D);
		
		// Preselects the orientation matching the viewer's main slice direction. Any other value
		// leaves the group empty, which getSliceDirection reports as -1.
		int sliceDirection = viewer.getMainSliceDirection();
		if (sliceDirection == 0) {
			wrapAxial.setSelected(true);
		}
		else if (sliceDirection == 1) {
			wrapCoronal.setSelected(true);
		}
		else if (sliceDirection == 2) {
			wrapSagittal.setSelected(true);
		}
		
		JPanel wrapOptionsPanel = new JPanel();
		wrapOptionsPanel.add(wrapAxial);
		wrapOptionsPanel.add(wrapCoronal);
		wrapOptionsPanel.add(wrapSagittal);
		wrapOptionsPanel.add(wrap3D);
		
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		
		if (allOptionsMode) add(typePanelTop);
		
		// Without the full layout, typePanelTop is not added and these two boxes stay hidden.
		shrinkWrap.setVisible(allOptionsMode);
		convexHull.setVisible(allOptionsMode);
		
		if (wrapOptionsMode) add(wrapOptionsPanel);
		
		labelText = new MangoPlaceholderTextField(PLACEHOLDER_TEXT, 10);
		labelText.setMinimumSize(labelText.getPreferredSize());
		labelText.setMaximumSize(new Dimension(Integer.MAX_VALUE, labelText.getPreferredSize().height));
		
		// Prefills the label of the current ROI when it is not blank; otherwise the placeholder
		// text shows.
		String currentLabel = viewer.getROIManager().getLabel(viewer.getROIManager().getCurrentROI(), null);
		if (StringUtils.isNotBlank(currentLabel)) {
		    labelText.setText(currentLabel);
		}
		
		JPanel labelPanel = new JPanel();
        labelPanel.setLayout(new BoxLayout(labelPanel, BoxLayout.X_AXIS));
        labelPanel.add(Box.createHorizontalGlue());
        labelPanel.add(labelText);
        labelPanel.add(Box.createHorizontalGlue());
        if (allOptionsMode) {
            add(labelPanel);
            add(Box.createVerticalStrut(8));
        }
		
		JPanel rangePanel = new JPanel();
		rangePanel.setLayout(new BoxLayout(rangePanel, BoxLayout.X_AXIS));
		rangePanel.add(minPanel);
		rangePanel.add(maxPanel);
		rangePanel.add(percentMax);
		
		if (allOptionsMode) add(rangePanel);
		
		percentMaxSeries = new JRadioButton("% Series Max");
		percentMaxDynamic = new JRadioButton("% Max Dynamic");
		
		ButtonGroup percentGroup = new ButtonGroup();
		percentGroup.add(percentMaxSeries);
		percentGroup.add(percentMaxDynamic);
		percentMaxSeries.setSelected(true);
		
		JPanel percentPanel = new JPanel();
		percentPanel.setLayout(new BoxLayout(percentPanel, BoxLayout.X_AXIS));
		percentPanel.add(percentMaxSeries);
		percentPanel.add(percentMaxDynamic);
		
		JPanel bottomPanel = new JPanel();
		bottomPanel.setLayout(new BoxLayout(bottomPanel, BoxLayout.X_AXIS));
		bottomPanel.add(Box.createHorizontalGlue());
		bottomPanel.add(exclude0);
		
		if (!allOptionsMode) {
		    bottomPanel.add(range);
		}
		
		// The dynamic ROI option is offered only when the current screen volume has more than one
		// timepoint.
		if (allOptionsMode && viewer.getCurrentScreenVolume().getVolume().getNumTimepoints()>1) {
		    bottomPanel.add(timeseries);
		}
		bottomPanel.add(Box.createHorizontalGlue());
		
		if (allOptionsMode) add(bottomPanel);
		
		// The percent radio row is added for any multi-timepoint volume, in either mode.
		if (viewer.getCurrentScreenVolume().getVolume().getNumTimepoints()>1) {
		    add(percentPanel);
		}
		
		if (allOptionsMode) add(Box.createVerticalStrut(8));
		
		JLabel warningLabel = new JLabel("<html><center>Warning: The existing ROI will be overwritten.<br>This operation cannot be undone.</center></html>", JLabel.CENTER);
		// Draws the warning two points smaller than the label's default font.
		warningLabel.setFont(warningLabel.getFont().deriveFont(warningLabel.getFont().getSize() - 2.0f));
		warningLabel.setForeground(Color.RED);
		
		warningPanel = new JPanel();
		warningPanel.setLayout(new BoxLayout(warningPanel, BoxLayout.X_AXIS));
		warningPanel.add(Box.createHorizontalGlue());
		warningPanel.add(warningLabel);
		warningPanel.add(Box.createHorizontalGlue());
		warningPanel.setVisible(false);
		
		if (allOptionsMode) add(warningPanel);
		
		// Sets the initial state: with % Max unchecked, both percent radios are disabled and %
		// Series Max is selected.
		updatePercentMaxOptions();
	}
	
	/**
	 * Each field is parsed and converted on its own, so an unparsable one is logged and left
	 * unchanged while the other still converts. For example, with an image max of 200, a min of 50
	 * becomes 50 / 200 * 100 = 25, and unchecking turns 25 back into 25 / 100 * 200 = 50, both
	 * passed through FORMATTER.
	 */
	private void doPercentMax() {
		final double imageMax = viewer.getCurrentVolume().getImageMax();
		
		try {
			if (percentMax.isSelected()) {
				double minNum = Double.parseDouble(minText.getText());
				minText.setText(FORMATTER.format(minNum / imageMax * 100.0));
			}
			else {
				double minNum = Double.parseDouble(minText.getText());
				minText.setText(FORMATTER.format((minNum / 100.0) * imageMax));
			}
		}
		catch (Exception ex) {
		    AppLogger.info(ex);
		}
		
		try {
			if (percentMax.isSelected()) {
				double maxNum = Double.parseDouble(maxText.getText());
				maxText.setText(FORMATTER.format(maxNum / imageMax * 100.0));
			}
			else {
				double maxNum = Double.parseDouble(maxText.getText());
				maxText.setText(FORMATTER.format((maxNum / 100.0) * imageMax));
			}
		}
		catch (Exception ex) {
		    AppLogger.info(ex);
		}
		
		updatePercentMaxOptions();
	}
	
	/**
	 * % Series Max needs % Max. % Max Dynamic also needs the dynamic ROI box and is forced on
	 * whenever it is enabled; otherwise the selection falls back to % Series Max.
	 */
	private void updatePercentMaxOptions() {
		percentMaxSeries.setEnabled(percentMax.isSelected());
		percentMaxDynamic.setEnabled(percentMax.isSelected() && timeseries.isSelected());
		
		if (!percentMaxSeries.isEnabled()) percentMaxSeries.setSelected(false);
		
		if (percentMaxDynamic.isEnabled()) {
			percentMaxDynamic.setSelected(true);
		}
		else {
			percentMaxSeries.setSelected(true);
		}
	}
	
	/**
	 * The max field and its label are editable only while Range is checked.
	 */
	private void updateRangeOptions() {
		boolean isRange = range.isSelected();
		maxText.setEnabled(isRange);
		maxLabel.setEnabled(isRange);
	}
	
	/**
	 * Runs SeriesRangeOp off the Swing thread. The listener stores the result in the volume
	 * through updateMaxMin before doPercentMax reads getImageMax, and posts the field update back
	 * to the Swing thread.
	 */
	private void updateSeriesVolumeRange() {
		final Volume vol = viewer.getCurrentVolume();
		SeriesRangeOp op = new SeriesRangeOp(viewer, vol);
		OperationBuilder<Range> builder = new OperationBuilder<Range>(viewer, op);
		
		builder.runAsynchronously(new OperationListener() {
			@Override
			public void operationFinished(final Object result, final ImageVolume volume) {
				vol.updateMaxMin((Range) result);
				
				SwingWidgetUtilities.invokeLaterSafely(new Runnable() {
					@Override
					public void run() {
						// Pending is cleared before converting. If % Max was unchecked meanwhile,
						// the fields already hold intensities and are left alone.
						percentMaxPending = false;
						if (percentMax.isSelected()) doPercentMax();
					}
				});
			}
		});
	}
	
	/**
	 * Same flow as updateSeriesVolumeRange, using VolumeRangeOp for single-timepoint volumes.
	 */
	private void updateCurrentVolumeRange() {
		final Volume vol = viewer.getCurrentVolume();
		VolumeRangeOp op = new VolumeRangeOp(viewer, vol);
		OperationBuilder<Range> builder = new OperationBuilder<Range>(viewer, op);
		
		builder.runAsynchronously(new OperationListener() {
			@Override
			public void operationFinished(final Object result, final ImageVolume volume) {
				vol.updateMaxMin((Range) result);
				
				SwingWidgetUtilities.invokeLaterSafely(new Runnable() {
					@Override
					public void run() {
						percentMaxPending = false;
						if (percentMax.isSelected()) doPercentMax();
					}
				});
			}
		});
	}
	
	/**
	 * Orientation buttons are usable only while Shrink Wrap is checked and the viewer is in
	 * multi-slice mode.
	 */
	private void updateShrinkWrapOptions() {
		boolean isVOIMode = viewer.isMultiSliceMode();
		wrapAxial.setEnabled(shrinkWrap.isSelected() && isVOIMode);
		wrapCoronal.setEnabled(shrinkWrap.isSelected() && isVOIMode);
		wrapSagittal.setEnabled(shrinkWrap.isSelected() && isVOIMode);
		wrap3D.setEnabled(shrinkWrap.isSelected() && isVOIMode);
	}
}
