/*
 * Builds a Swing panel that collects shrink-wrap options for an ROI: a slice direction or 3D
 * choice, an optional threshold minimum, and whether that minimum is entered as a percentage of
 * the volume's max. Checkbox events reach actionPerformed, which enables or disables the dependent
 * controls and converts the min field between an absolute value and a percentage. The first % Max
 * check starts an asynchronous range operation that stores a new max/min on the volume; its
 * callback then queues doPercentMax to do the conversion. The percentMaxRun and percentMaxPending
 * flags carry state between the listener and that callback.
 */
package edu.garsalio.ric.mango.viewerslice.dialogs.modal;

import edu.garsalio.ric.mango.components.MangoNumberFormatter;
import edu.garsalio.ric.mango.components.MangoTextField;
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

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class ShrinkWrapDialog extends JPanel implements ActionListener, MangoFocusableOptionPaneItem {
	//ui
	private JCheckBox percentMax;
	private JCheckBox thresholdBox;
	private JLabel minLabel;
	private JRadioButton wrap3D;
	private JRadioButton wrapAxial;
	private JRadioButton wrapCoronal;
	private JRadioButton wrapSagittal;
	private MangoTextField minText;		
	/**
	 * Set true when the first range computation is started and never reset, so every later % Max
	 * toggle converts immediately.
	 */
	private boolean percentMaxRun;		
	private JRadioButton percentMaxDynamic;
	private JRadioButton percentMaxSeries;
	/**
	 * True while the range computation is running; actionPerformed ignores % Max events meanwhile,
	 * and doPercentMax clears the flag.
	 */
	private boolean percentMaxPending;
	
	//data
	private final boolean isSeries;
	private final SliceViewer viewer;		
	private final String defaultMin;
	
	private static final long serialVersionUID = 1L;

	/**
	 * Formats the converted min value written back by doPercentMax.
	 */
	public static final MangoNumberFormatter FORMATTER = new MangoNumberFormatter(1, false);
	public static final String PLACEHOLDER_TEXT = "Enter an optional label for this ROI";
	
	public ShrinkWrapDialog(SliceViewer viewer, String defaultMin) {
		this.viewer = viewer;				
		this.defaultMin = defaultMin;	
		// Read once from the ROI manager's 4D-ROI setting; updatePercentMaxOptions enables "% Max
		// Dynamic" only when this is true.
		isSeries = viewer.getROIManager().isUsing4dROI();
		
		createUI();
	}
	
	/**
	 * True only when updatePercentMaxOptions has enabled the dynamic button, which requires
	 * threshold, % Max and isSeries; it selects that button whenever it is enabled.
	 */
	public boolean isDynamicThreshold() {
		return percentMaxDynamic.isSelected();
	}
	
	@Override
	public void actionPerformed(ActionEvent ae) {		
		String actionCommand = ae.getActionCommand();
						
		// A threshold toggle also re-reads multi-slice mode, because that mode may have changed
		// since the panel was built.
		if (actionCommand.equals("Threshold")) {			
			updateThresholdOptions();
			updatePercentMaxOptions();	
			updateShrinkWrapOptions(); //in case multi-slice mode has changed
		} else if (actionCommand.equals("% Max") && !percentMaxPending) {
			if (percentMax.isSelected()) {
				// The first check starts an asynchronous range computation and converts only once
				// it finishes, and toggles until then are ignored. Later toggles convert at once
				// against the max already stored on the volume.
				if (percentMaxRun) {  //original range has been set
					doPercentMax();
				} else {
					percentMaxRun = true;
					percentMaxPending = true;
					
					// Volumes with more than one timepoint get a SeriesRangeOp; all others get a
					// VolumeRangeOp.
					if (viewer.getCurrentVolume().getNumTimepoints() > 1) {
						updateSeriesVolumeRange();
					} else {
						updateCurrentVolumeRange();
					}
				}				
			} else {  //convert back
				doPercentMax();
			}			
		}		
	}
	
	@Override
	public void doFocus() {		
		minText.requestFocusInWindow();
		minText.requestFocus();		
	}

	public String getMin() {
		return minText.getText();		
	}
	
	// 0 = axial, 1 = coronal, 2 = sagittal, -1 = none of these
	public int getSliceDirection() {
		if (wrapAxial.isSelected()) {
			return 0;
		} else if (wrapCoronal.isSelected()) {
			return 1;
		} else if (wrapSagittal.isSelected()) {
			return 2;
		}
		
		// Returned when 3D is selected or when nothing is selected, which happens if the main
		// slice direction was not 0, 1 or 2 at construction.
		return -1;
	}		
	
	public boolean isPercentMax() {
		return percentMax.isSelected();
	}
	
	public boolean isThreshold() {
		return thresholdBox.isSelected();
	}

	private void createUI() {
		//init		
		thresholdBox = new JCheckBox("Threshold ");
		thresholdBox.setActionCommand("Threshold");
		thresholdBox.addActionListener(this);
		
		// The default min starts as an absolute value until % Max converts it.
		minText = new MangoTextField(defaultMin, 6);							
		minLabel = new JLabel("Min");
				
		percentMax = new JCheckBox("% Max");
		// No action command is set, so the button's label "% Max" serves as its command and
		// matches the string tested in actionPerformed.
		percentMax.addActionListener(this);
		
		JPanel minPanel = new JPanel();
		minPanel.add(minLabel);
		minPanel.add(minText);
		
		//shrink wrap options
		boolean isVOIMode = viewer.isMultiSliceMode();
		
		wrapAxial = new JRadioButton("Axial");
		// The wrap buttons are usable only in multi-slice mode; updateShrinkWrapOptions reapplies
		// this on each threshold toggle.
		wrapAxial.setEnabled(isVOIMode);
		
		wrapCoronal = new JRadioButton("Coronal");
		wrapCoronal.setEnabled(isVOIMode);
		
		wrapSagittal = new JRadioButton("Sagittal");
		wrapSagittal.setEnabled(isVOIMode);
						
		wrap3D = new JRadioButton("3D");				  
		wrap3D.setEnabled(isVOIMode);							  
											
		ButtonGroup group = new ButtonGroup();
		group.add(wrapAxial);
		group.add(wrapCoronal);
		group.add(wrapSagittal);					
		group.add(wrap3D);
	
		//selection
		int sliceDirection = viewer.getMainSliceDirection();
		
		// Preselects the button for the viewer's main slice direction, using the same codes as
		// getSliceDirection.
		if (sliceDirection == 0) {
			wrapAxial.setSelected(true);
		} else if (sliceDirection == 1) {
			wrapCoronal.setSelected(true);
		} else if (sliceDirection == 2) {
			wrapSagittal.setSelected(true);
		}
		
		//panel
		JPanel wrapOptionsPanel = new JPanel();
		wrapOptionsPanel.add(wrapAxial);
		wrapOptionsPanel.add(wrapCoronal);
		wrapOptionsPanel.add(wrapSagittal);					
		wrapOptionsPanel.add(wrap3D);		

		//final layout		
		setLayout(new BoxLayout(ShrinkWrapDialog.this, BoxLayout.Y_AXIS));
		
		add(wrapOptionsPanel);
		
		JPanel rangePanel = new JPanel();
		rangePanel.setLayout(new BoxLayout(rangePanel, BoxLayout.X_AXIS));
		rangePanel.add(thresholdBox);
		rangePanel.add(minPanel);
		rangePanel.add(percentMax);
		add(rangePanel);
		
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
				
		// The percent radios are shown only for multi-timepoint screen volumes, but they are
		// always created because the update methods reference them.
		if (viewer.getCurrentScreenVolume().getVolume().getNumTimepoints() > 1) {
			add(percentPanel);			
		}
		
		//final
		updateThresholdOptions();
		// The threshold box starts unchecked, so the min field, % Max and percent radios all start
		// disabled.
		updatePercentMaxOptions();		
	}
	
	/**
	 * For example, with threshold and % Max checked and isSeries true, both radios are enabled and
	 * Dynamic is selected. With isSeries false, only Series is enabled and it is selected. Any
	 * earlier user choice is overwritten each time this runs.
	 */
	private void updatePercentMaxOptions() {
		percentMaxSeries.setEnabled(thresholdBox.isSelected() && percentMax.isSelected());
		percentMaxDynamic.setEnabled(thresholdBox.isSelected() && percentMax.isSelected() && isSeries);
				
		if (!percentMaxSeries.isEnabled()) {
			percentMaxSeries.setSelected(false);
		}
		
		if (percentMaxDynamic.isEnabled()) {
			percentMaxDynamic.setSelected(true);
		} else {
			percentMaxSeries.setSelected(true);
		}		
	}

	private void doPercentMax() {
		// Reached from the range callback; if the box was unchecked while the computation ran,
		// those toggles were ignored and the field still holds an absolute value.
		if (percentMaxPending) {
			percentMaxPending = false;
			
			if (!percentMax.isSelected()) {  //field was never converted
				updatePercentMaxOptions();
				return;
			}
		}
		
		double imageMax = viewer.getCurrentVolume().getImageMax();
		
		try {
			if (percentMax.isSelected()) {
				double minNum = Double.parseDouble(minText.getText());
				
				// With imageMax 2000 and min 500, this gives 25.0; converting back gives
				// 25/100*2000 = 500.
				minText.setText(FORMATTER.format(minNum/imageMax*100.0));
			} else {
				double minNum = Double.parseDouble(minText.getText());
				
				minText.setText(FORMATTER.format(minNum/100.0*imageMax));				
			}
		} catch (Exception ex) {
			// Non-numeric or empty text leaves the field unchanged; the exception is only logged.
			AppLogger.info(ex);
		}
		
		updatePercentMaxOptions();
	}
	
	private void updateThresholdOptions() {		
		boolean isThreshold = thresholdBox.isSelected();

		minText.setEnabled(isThreshold);
		minLabel.setEnabled(isThreshold);
		// Both percent radios are enabled here based on the threshold box alone, so each caller
		// follows this with updatePercentMaxOptions to apply the % Max and isSeries conditions.
		percentMax.setEnabled(isThreshold);		
		
		percentMaxDynamic.setEnabled(isThreshold);
		percentMaxSeries.setEnabled(isThreshold);
	}
	
	private void updateSeriesVolumeRange() {
		final Volume vol = viewer.getCurrentVolume();						
		SeriesRangeOp op = new SeriesRangeOp(viewer, vol);
		OperationBuilder<Range> builder = new OperationBuilder<Range>(viewer, op);		
		
		builder.runAsynchronously(new OperationListener() {				
			@Override
			public void operationFinished(Object result, ImageVolume volume) {
				// Storing the range on the volume makes the getImageMax call in doPercentMax see
				// it; doPercentMax is then passed to invokeLaterSafely as a Runnable rather than
				// called directly from the callback.
				vol.updateMaxMin((Range)result);
								
				SwingWidgetUtilities.invokeLaterSafely(new Runnable() {
					@Override
					public void run() {
						doPercentMax();										
					}
				});					
			}				
		});
	}
	
	private void updateCurrentVolumeRange() {
		final Volume vol = viewer.getCurrentVolume();						
		VolumeRangeOp op = new VolumeRangeOp(viewer, vol);
		OperationBuilder<Range> builder = new OperationBuilder<Range>(viewer, op);		
		
		builder.runAsynchronously(new OperationListener() {				
			@Override
			public void operationFinished(Object result, ImageVolume volume) {
				// Same flow as the series version, but the range comes from a VolumeRangeOp.
				vol.updateMaxMin((Range)result);
								
				SwingWidgetUtilities.invokeLaterSafely(new Runnable() {
					@Override
					public void run() {
						doPercentMax();										
					}
				});					
			}				
		});
	}
		
	/**
	 * Called from the threshold branch of actionPerformed, so the wrap buttons track the viewer's
	 * current multi-slice mode.
	 */
	private void updateShrinkWrapOptions() {
		boolean isVOIMode = viewer.isMultiSliceMode();
		wrapAxial.setEnabled(isVOIMode);
		wrapCoronal.setEnabled(isVOIMode);
		wrapSagittal.setEnabled(isVOIMode);
		wrap3D.setEnabled(isVOIMode);		
	}
}
