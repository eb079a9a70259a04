/*
 * Builds a Swing panel where the user sets the size, voxel spacing, units and name of a new image,
 * and hands it to Mango as a new viewer. The new image is either empty or copies data from an
 * existing slice viewer, optionally cropped to the bounds of one ROI color. Every control sends
 * its action command to actionPerformed, which toggles the dependent controls and refills the
 * fields from the chosen viewer. The last viewer's parameters (lastViewer*) and the ROI crop
 * (roiBounds) are static, so they are shared by every instance and outlive a single dialog.
 * addImage is the final step: it validates all fields before reading them and picks the copy or
 * empty path from the "Copy Data" checkbox.
 */
package edu.garsalio.ric.mango.dialogs.modal;

import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.MangoStyle;
import edu.garsalio.ric.mango.components.MangoColorButton;
import edu.garsalio.ric.mango.components.MangoColorSelectedListener;
import edu.garsalio.ric.mango.components.MangoComboBox;
import edu.garsalio.ric.mango.components.MangoTextField;
import edu.garsalio.ric.mango.components.colorpicker.MangoColorPicker;
import edu.garsalio.ric.mango.components.colorpicker.MangoColorPickerPopupManager;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.roi.ColorManager;
import edu.garsalio.ric.roi.ROIDefaultLabels;
import edu.garsalio.ric.roi.mask.manager.ROIManager;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.volume.Header;
import edu.garsalio.ric.volume.ImageBounds;
import edu.garsalio.ric.volume.ImageDimensions;
import edu.garsalio.ric.volume.ImageType;
import edu.garsalio.ric.volume.VoxelDimensions;
import edu.garsalio.ric.volume.formats.nifti.NIFTI;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.Popup;
import javax.swing.PopupFactory;

public class AddImageDialog extends JPanel implements ActionListener, MangoColorSelectedListener, ColorManager, MangoColorPickerPopupManager {	
	public static ImageType getImageType() {
		return new ImageType(4, 4, 32, false);
	}
	
	/**
	 * Only stores the values in the static cache and does not touch the fields. They appear the
	 * next time updateParametersFromViewer runs, which also happens when it is given no live
	 * viewer.
	 */
	public static void setLastViewerParams(ImageDimensions id, VoxelDimensions vd, ImageType it, String orientationString) {
		lastViewerDims = id;
		lastViewerVox = vd;
		lastViewerType = it;
		lastViewerOrientation = orientationString;
	}	
	
	public AddImageDialog(Mango mango) {
		// mango must be assigned before createUI, because createUI passes it to the ROI color
		// button and ends with updateDialog, which queries it.
		this.mango = mango;
		
		createUI();
	}
	
	/**
	 * Handles the copy-data and ROI checkboxes, viewer selection and the ROI color button.
	 */
	@Override
	public void actionPerformed(ActionEvent ae) {
		String command = ae.getActionCommand();
		
		// Resets the fields to the same values as the DEFAULT_* constants and the two
		// *_UNITS_INDEX constants. The ROI crop is also cleared, so keep these literals in step
		// with those constants.
		if(command.equals("restore")) {
			cols.setText("100");
			rows.setText("100");
			slices.setText("100");
			timepoints.setText("1");
			colSize.setText("1.0");
			rowSize.setText("1.0");
			sliceSize.setText("1.0");
			tr.setText("0");
			spatialUnits.setSelectedIndex(2);
			temporalUnits.setSelectedIndex(1);
			roiButton.setEnabled(false);
			setROIBounds(null);
			useViewer.setSelected(false);
		} else if(command.equals("roiButtonToggle")) {
			// The color button acts as a toggle: a second click hides the open picker instead of
			// opening another one.
			if(popupROI != null) {
				popupROI.hide();
				popupROI = null;
			} else {
				showROIColorPicker();
			}
		} else if(command.equals("useviewer")) {
			// Closes any open picker first, so a picker built for the previous viewer's ROI
			// manager does not stay on screen.
			closePopups();
			if(useViewer.isSelected()) {
				compatibleBox.setEnabled(true);
				updateParametersFromViewer((SliceViewer) compatibleBox.getSelectedItem());
				
				SliceViewer lastViewer = (SliceViewer) compatibleBox.getSelectedItem();
				// The ROI checkbox is only enabled when the selected viewer is still alive and has
				// at least one ROI.
				if(!lastViewer.isDead())
					useROI.setEnabled(lastViewer.getROIManager().hasROI());
			} else {
				// Unchecking disables all ROI controls. roiBounds is left as is, but addImage
				// ignores it once useROI is unselected.
				compatibleBox.setEnabled(false);
				useROI.setEnabled(false);
				useROI.setSelected(false);
				roiButton.setEnabled(false);
			}
		} else if(command.equals("copy roi only")) {
			closePopups();
			// Scans color indices from 0 upward and takes the first one that has an ROI. For
			// example, if colors 0 and 1 are empty and color 2 has an ROI, color 2 is chosen.
			// doROIButtonChosen then overwrites cols/rows/slices with that ROI's extent.
			if(useROI.isSelected()) {
				roiButton.setEnabled(true);
				SliceViewer viewer = (SliceViewer) compatibleBox.getSelectedItem();
				ROIManager roiManager = viewer.getROIManager();
				
				for(int ctr = 0; ctr < roiManager.getBuffer().getMaximumColors(); ctr++) {
					if(((SliceViewer) compatibleBox.getSelectedItem()).getROIManager().hasROI(ctr)) {
						roiButton.setColor(ctr, viewer.getROIManager().getLabel(ctr, ROIDefaultLabels.getDefaultLabelBitPlaneOrder(ctr, roiManager.getBuffer().getMaximumColors())));
						doROIButtonChosen(ctr);
						
						break;
					}
				}
			} else {
				// Restores the full viewer dimensions, because checking the box had replaced them
				// with the ROI extent.
				roiButton.setEnabled(false);
				updateParametersFromViewer((SliceViewer) compatibleBox.getSelectedItem());
			}
		} else if(command.equals("Viewer Selected") && !freezeViewerBox) {
			SliceViewer lastViewer = (SliceViewer) compatibleBox.getSelectedItem();
			
			// After the box is emptied and refilled, the selection can be null, so it falls back
			// to the first viewer.
			if(lastViewer == null) {
				compatibleBox.setSelectedIndex(0);
				lastViewer = (SliceViewer) compatibleBox.getSelectedItem();
			}
			
			updateParametersFromViewer((SliceViewer) compatibleBox.getSelectedItem());
			// A new viewer invalidates any ROI choice made for the old one, so the ROI checkbox is
			// unticked and re-enabled only if the new viewer has ROIs.
			if(lastViewer != null && !lastViewer.isDead()) {
				useROI.setEnabled(lastViewer.getROIManager().hasROI());
				roiButton.setEnabled(lastViewer.getROIManager().hasROI());
				useROI.setSelected(false);
			}
		}
			
		// This tail runs for every command. When copying data, Vols and Time are locked to 1 and
		// 0, because addImage copies only the source's current timepoint.
		timepoints.setEnabled(!useViewer.isSelected());
		tr.setEnabled(!useViewer.isSelected());
		timepointsLabel.setEnabled(!useViewer.isSelected());
		trLabel.setEnabled(!useViewer.isSelected());
		
		if(useViewer.isSelected()) {
			timepoints.setText("1");
			tr.setText("0");
		}
	}
	
	/**
	 * Returns false after showing the first validation error in a dialog. Otherwise it builds a
	 * Header in the work-buffer image type, passes it to mango.addViewer and returns true.
	 */
	public boolean addImage() {
		String error = doValidate();
		if(error != null) {
			JOptionPane.showMessageDialog(this, error + " ", "Error", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		
		// doValidate has already checked that every field parses, so these getters do not fall
		// into their null-on-error branches here.
		ImageDimensions id = getImageDimensions();
		ImageType it = ImageType.getWorkBufferImageType();
		VoxelDimensions vd = getVoxelDimensions();
		
		if(useViewer.isSelected()) {
			SliceViewer lastViewer = (SliceViewer) compatibleBox.getSelectedItem();
			
			String filename = getImageName();
			// The new file is placed beside the source viewer's loaded file, not in Mango's load
			// directory.
			File selectedFile = new File(lastViewer.getLoadedFile().getParent(), filename);
			
			// append a counter until the file name is not taken
			int ctr = 2;
			while(selectedFile.exists()) {
				// For example, if "myNewImage" exists, it tries "myNewImage_2", then
				// "myNewImage_3", and so on. The suffix goes after the whole name, including any
				// extension the user typed.
				selectedFile = new File(lastViewer.getLoadedFile().getParent(), filename + '_' + ctr);
				ctr++;
			}
			
			// This Header constructor also takes the source volume's image range, so the copy
			// keeps the source's value range.
			Header header = new Header(it, id, vd, lastViewer.getVolume().getImageRange());
			
			header.setImageFile(selectedFile);
			ImageBounds ib = null;
			
			// Bounds are inclusive indices. Without an ROI the whole source volume is copied: for
			// example, 256 × 256 × 60 gives X 0..255, Y 0..255, Z 0..59. ROI bounds are in the
			// same X/Y/Z volume space.
			if(roiBounds == null || !useROI.isSelected()) {
				ImageDimensions imageDims = lastViewer.getVolume().getImageDimensions();
				ib = new ImageBounds(0, imageDims.getX() - 1, 0, imageDims.getY() - 1, 0, imageDims.getZ() - 1);
			} else {
				ib = new ImageBounds(roiBounds.getMinX(), roiBounds.getMaxX(), roiBounds.getMinY(), roiBounds.getMaxY(), roiBounds.getMinZ(), roiBounds.getMaxZ());
			}
			
			// Orientation and origin are taken from the source, so the copied voxels keep their
			// spatial placement.
			header.setOrientation(lastViewer.getVolume().getOrientationString());
			header.setOrientationCertainty(2);
			// The time range is a single timepoint, the source's current one, matching the Vols =
			// 1 forced in actionPerformed.
			ib.setRangeT(lastViewer.getVolume().getCurrentTimepoint(), lastViewer.getVolume().getCurrentTimepoint());
			
			header.setOrigin(lastViewer.getVolume().getOriginNative());
			header.setOriginOriginal(lastViewer.getVolume().getOriginNative());
			mango.addViewer(header, selectedFile, lastViewer.getVolume(), ib);
		} else {
			String filename = getImageName();
			
			// With no source, the file goes into Mango's load-file directory. The same counter
			// suffix avoids existing files.
			File selectedFile = new File(mango.getLoadFileDirectory(), filename);
			
			// append a counter until the file name is not taken
			int ctr = 2;
			while(selectedFile.exists()) {
				selectedFile = new File(mango.getLoadFileDirectory(), filename + '_' + ctr);
				ctr++;
			}
			
			Header header = new Header(it, id, vd);
			
			// The orientation follows the selected viewer even when copying is off. A fixed
			// default string is used only when the box has no viewer.
			SliceViewer lastViewer = (SliceViewer) compatibleBox.getSelectedItem();
			if(lastViewer != null) {
				header.setOrientation(lastViewer.getVolume().getOrientationString());
			} else {
				header.setOrientation("XYZ+--");
			}
			header.setOrientationCertainty(2);
			header.setImageFile(selectedFile);
			
			// A null volume and null bounds tell addViewer there is no data to copy.
			mango.addViewer(header, selectedFile, null, null);
		}
		
		return true;
	}

	@Override
	public void closeColorPickerPopup() {
		closePopups();
	}
	
	@Override
	public void colorSelected(int colorNum) {
		closePopups();
		
		doROIButtonChosen(colorNum);
	}
	
	/**
	 * Returns the entered image name, trimmed, or the default name if nothing was entered.
	 */
	public String getImageName() {
		String name = imageName.getText();
		
		if(name == null || name.trim().length() == 0)
			name = DEFAULT_NAME;
		
		name = name.trim();
		
		return name;
	}
	
	/**
	 * Return the maximum number of colors of the selected viewer's ROI manager.
	 * 
	 * @return Returns -1 if no viewer is selected
	 */
	@Override
	public int getMaximumColors() {
		SliceViewer lastViewer = (SliceViewer) compatibleBox.getSelectedItem();
		if(lastViewer != null)
			return lastViewer.getROIManager().getMaximumColors();
		return -1;
	}
	
	public boolean isSelected(int color) {
		return false;
	}	
	
	/**
	 * Always returns false.
	 * 
	 * @param color The color number
	 * @return False
	 */
	@Override
	public boolean isUsed(int color) {
		return false;
	}
	
	private JCheckBox useROI;
	private JCheckBox useViewer;
	private JLabel timepointsLabel;
	private JLabel trLabel;
	
	private JTextField colSize;
	private JTextField cols;
	private JTextField imageName;
	private JTextField rowSize;
	private JTextField rows;
	private JTextField sliceSize;
	private JTextField slices;
	private JTextField timepoints;
	private JTextField tr;
	
	private MangoColorButton roiButton;
	
	private MangoComboBox<SliceViewer> compatibleBox;
	private MangoComboBox<String> spatialUnits;
	private MangoComboBox<String> temporalUnits;
	/**
	 * Non-null only while the ROI color picker is showing. closePopups and the toggle branch reset
	 * it to null.
	 */
	private Popup popupROI;
	/**
	 * Suppresses "Viewer Selected" handling while updateDialog rebuilds the viewer list.
	 */
	private boolean freezeViewerBox;

	private final Mango mango;
	/**
	 * Static ROI crop in volume X/Y/Z indices, shared by all instances. A null value means no
	 * crop.
	 */
	private static ImageBounds roiBounds;
	/**
	 * Static cache of the last live viewer's parameters. It lets a later dialog prefill its fields
	 * when no live viewer is available.
	 */
	private static ImageDimensions lastViewerDims;
	private static ImageType lastViewerType;
	private static String lastViewerOrientation;
	private static VoxelDimensions lastViewerVox;
	private static final long serialVersionUID = 1L;
	
	public static final String DEFAULT_IMAGE_DIMENSION = "100";
	public static final String DEFAULT_IMAGE_DIMENSION_TIME = "1";
	public static final String DEFAULT_NAME = "myNewImage";
	public static final String DEFAULT_VOXEL_DIMENSION = "1.0";
	public static final String DEFAULT_VOXEL_DIMENSION_TIME = "0";
	/**
	 * This is an index into the spatial combo list, not a unit code. Index 2 is the entry built
	 * from unit code 2.
	 */
	public static final int SPATIAL_UNITS_INDEX = 2;
	/**
	 * Index into the temporal combo list. Index 1 is the entry built from unit code 8.
	 */
	public static final int TEMPORAL_UNITS_INDEX = 1;
	
	/**
	 * Action command for the dimension fields. actionPerformed has no branch for it, so pressing
	 * Enter in those fields runs only its shared tail.
	 */
	public static final String ACTION_UPDATE_IMAGE_SIZE = "updateImageSize";
	
	/**
	 * Does nothing when no picker is open, so callers call it before any state change without
	 * checking first.
	 */
	private void closePopups() {
		if(popupROI != null) {
			popupROI.hide();
			popupROI = null;
		}
	}
	
	/**
	 * Stacks three titled sections vertically: image dimensions, voxel dimensions and units, and
	 * name and copy options. It calls updateDialog last, because that method reads and sets fields
	 * created here.
	 */
	private void createUI() {
		// Image Dimensions
		JLabel dimX = new JLabel("Cols");
		dimX.setBackground(MangoStyle.COLOR_PANEL_INSIDE);
		
		JLabel dimY = new JLabel("Rows");
		dimY.setBackground(MangoStyle.COLOR_PANEL_INSIDE);
		
		JLabel dimZ = new JLabel("Slices");
		dimZ.setBackground(MangoStyle.COLOR_PANEL_INSIDE);
		
		JLabel sizeX = new JLabel("Cols");
		sizeX.setBackground(MangoStyle.COLOR_PANEL_INSIDE);
		
		JLabel sizeY = new JLabel("Rows");
		sizeY.setBackground(MangoStyle.COLOR_PANEL_INSIDE);
		
		JLabel sizeZ = new JLabel("Slices");
		sizeZ.setBackground(MangoStyle.COLOR_PANEL_INSIDE);
		
		timepointsLabel = new JLabel("Vols");
		timepointsLabel.setBackground(MangoStyle.COLOR_PANEL_INSIDE);
		
		trLabel = new JLabel("Time");
		trLabel.setBackground(MangoStyle.COLOR_PANEL_INSIDE);
		
		rows = new MangoTextField(DEFAULT_IMAGE_DIMENSION, 4);
		rows.addActionListener(this);
		rows.setActionCommand(ACTION_UPDATE_IMAGE_SIZE);
		// An unlimited width with the preferred height lets BoxLayout stretch the field sideways
		// but never vertically.
		rows.setMaximumSize(new Dimension(Integer.MAX_VALUE, rows.getPreferredSize().height));
		
		cols = new MangoTextField(DEFAULT_IMAGE_DIMENSION, 4);
		cols.addActionListener(this);
		cols.setActionCommand(ACTION_UPDATE_IMAGE_SIZE);
		cols.setMaximumSize(new Dimension(Integer.MAX_VALUE, cols.getPreferredSize().height));
		
		slices = new MangoTextField(DEFAULT_IMAGE_DIMENSION, 4);
		slices.addActionListener(this);
		slices.setActionCommand(ACTION_UPDATE_IMAGE_SIZE);
		slices.setMaximumSize(new Dimension(Integer.MAX_VALUE, slices.getPreferredSize().height));
		
		rowSize = new MangoTextField(DEFAULT_VOXEL_DIMENSION, 4);
		rowSize.setMaximumSize(new Dimension(Integer.MAX_VALUE, rowSize.getPreferredSize().height));
		
		colSize = new MangoTextField(DEFAULT_VOXEL_DIMENSION, 4);
		colSize.setMaximumSize(new Dimension(Integer.MAX_VALUE, colSize.getPreferredSize().height));
		
		sliceSize = new MangoTextField(DEFAULT_VOXEL_DIMENSION, 4);
		sliceSize.setMaximumSize(new Dimension(Integer.MAX_VALUE, sliceSize.getPreferredSize().height));
		
		timepoints = new MangoTextField(DEFAULT_IMAGE_DIMENSION_TIME, 4);
		timepoints.addActionListener(this);
		timepoints.setActionCommand(ACTION_UPDATE_IMAGE_SIZE);
		timepoints.setMaximumSize(new Dimension(Integer.MAX_VALUE, timepoints.getPreferredSize().height));
		
		tr = new MangoTextField(DEFAULT_VOXEL_DIMENSION_TIME, 4);
		tr.setMaximumSize(new Dimension(Integer.MAX_VALUE, tr.getPreferredSize().height));
		
		JPanel imageDimPanel = new JPanel();
		imageDimPanel.setLayout(new BoxLayout(imageDimPanel, BoxLayout.X_AXIS));
		imageDimPanel.add(Box.createHorizontalStrut(4));
		imageDimPanel.add(dimX);
		imageDimPanel.add(Box.createHorizontalStrut(2));
		imageDimPanel.add(cols);
		imageDimPanel.add(Box.createHorizontalStrut(10));
		imageDimPanel.add(dimY);
		imageDimPanel.add(Box.createHorizontalStrut(2));
		imageDimPanel.add(rows);
		imageDimPanel.add(Box.createHorizontalStrut(10));
		imageDimPanel.add(dimZ);
		imageDimPanel.add(Box.createHorizontalStrut(2));
		imageDimPanel.add(slices);
		imageDimPanel.add(Box.createHorizontalStrut(10));
		imageDimPanel.add(timepointsLabel);
		imageDimPanel.add(Box.createHorizontalStrut(2));
		imageDimPanel.add(timepoints);
		imageDimPanel.add(Box.createHorizontalStrut(4));
		imageDimPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Image Dimensions"));
		
		JLabel spatialUnitsLabel = new JLabel("Spatial:");
		// Entries are listed by unit code in the order 0, 3, 2, 1. updateParametersFromViewer maps
		// codes back to exactly these indices, so reordering the list requires changing that
		// mapping too.
		spatialUnits = new MangoComboBox<String>(new String[] {
			NIFTI.getNiftiUnitString(0),
			NIFTI.getNiftiUnitString(3),
			NIFTI.getNiftiUnitString(2),
			NIFTI.getNiftiUnitString(1)
		});
		spatialUnits.setSelectedIndex(SPATIAL_UNITS_INDEX);
		
		JLabel temporalUnitsLabel = new JLabel("Temporal:");
		// Entries are built from unit codes 0, 8, 16, 24, which updateParametersFromViewer maps
		// back to indices 0 to 3.
		temporalUnits = new MangoComboBox<String>(new String[] {
			NIFTI.getNiftiUnitString(0),
			NIFTI.getNiftiUnitString(8),
			NIFTI.getNiftiUnitString(16),
			NIFTI.getNiftiUnitString(24)
		});
		temporalUnits.setSelectedIndex(TEMPORAL_UNITS_INDEX);
		temporalUnits.setMaximumSize(temporalUnits.getPreferredSize());
		temporalUnits.setMinimumSize(temporalUnits.getPreferredSize());
		// The spatial box is sized from the temporal box's preferred size, so both combo boxes get
		// the same fixed width.
		spatialUnits.setMaximumSize(temporalUnits.getPreferredSize());
		spatialUnits.setMinimumSize(temporalUnits.getPreferredSize());
		
		JPanel unitsPanel = new JPanel();
		unitsPanel.setLayout(new BoxLayout(unitsPanel, BoxLayout.X_AXIS));
		unitsPanel.add(Box.createHorizontalGlue());
		unitsPanel.add(Box.createHorizontalStrut(4));
		unitsPanel.add(spatialUnitsLabel);
		unitsPanel.add(Box.createHorizontalStrut(2));
		unitsPanel.add(spatialUnits);
		unitsPanel.add(Box.createHorizontalGlue());
		unitsPanel.add(Box.createHorizontalStrut(20));
		unitsPanel.add(Box.createHorizontalGlue());
		unitsPanel.add(temporalUnitsLabel);
		unitsPanel.add(Box.createHorizontalStrut(2));
		unitsPanel.add(temporalUnits);
		unitsPanel.add(Box.createHorizontalStrut(4));
		unitsPanel.add(Box.createHorizontalGlue());
		
		JPanel voxDimPanel = new JPanel();
		voxDimPanel.setLayout(new BoxLayout(voxDimPanel, BoxLayout.X_AXIS));
		voxDimPanel.add(Box.createHorizontalStrut(4));
		voxDimPanel.add(sizeX);
		voxDimPanel.add(Box.createHorizontalStrut(2));
		voxDimPanel.add(colSize);
		voxDimPanel.add(Box.createHorizontalStrut(10));
		voxDimPanel.add(sizeY);
		voxDimPanel.add(Box.createHorizontalStrut(2));
		voxDimPanel.add(rowSize);
		voxDimPanel.add(Box.createHorizontalStrut(10));
		voxDimPanel.add(sizeZ);
		voxDimPanel.add(Box.createHorizontalStrut(2));
		voxDimPanel.add(sliceSize);
		voxDimPanel.add(Box.createHorizontalStrut(10));
		voxDimPanel.add(trLabel);
		voxDimPanel.add(Box.createHorizontalStrut(2));
		voxDimPanel.add(tr);
		voxDimPanel.add(Box.createHorizontalStrut(4));
		
		JPanel voxPanel = new JPanel();
		voxPanel.setLayout(new BoxLayout(voxPanel, BoxLayout.Y_AXIS));
		voxPanel.add(voxDimPanel);
		voxPanel.add(Box.createVerticalStrut(4));
		voxPanel.add(unitsPanel);
		voxPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Voxel Dimensions & Units"));
		
		useViewer = new JCheckBox("Copy Data:");
		useViewer.setActionCommand("useviewer");
		useViewer.addActionListener(this);
		
		// Starts empty; updateDialog fills it with every slice viewer.
		compatibleBox = new MangoComboBox<SliceViewer>();
		compatibleBox.setMaximumRowCount(20);
		compatibleBox.setActionCommand("Viewer Selected");
		compatibleBox.addActionListener(this);
		// Fixed at 200 pixels wide, so long viewer names do not widen the dialog.
		compatibleBox.setPreferredSize(new Dimension(200, compatibleBox.getPreferredSize().height));
		compatibleBox.setMaximumSize(compatibleBox.getPreferredSize());
		compatibleBox.setMinimumSize(compatibleBox.getPreferredSize());
		
		useROI = new JCheckBox("Use ROI Bounds:");
		useROI.setActionCommand("copy roi only");
		useROI.addActionListener(this);
		
		// Starts at color number -1, the value doROIButtonChosen treats as "no ROI color".
		roiButton = new MangoColorButton(-1, this, mango);
		roiButton.setActionCommand("roiButtonToggle");
		roiButton.addActionListener(this);
		
		JPanel roiButtonPanel = new JPanel();
		roiButtonPanel.setLayout(new BoxLayout(roiButtonPanel, BoxLayout.X_AXIS));
		roiButtonPanel.add(roiButton);
		roiButtonPanel.setBackground(Color.WHITE);
		
		JPanel useViewerPanel = new JPanel();
		useViewerPanel.setLayout(new BoxLayout(useViewerPanel, BoxLayout.X_AXIS));
		useViewerPanel.add(Box.createHorizontalStrut(4));
		useViewerPanel.add(useViewer);
		useViewerPanel.add(compatibleBox);
		useViewerPanel.add(Box.createHorizontalStrut(8));
		useViewerPanel.add(useROI);
		useViewerPanel.add(roiButtonPanel);
		useViewerPanel.add(Box.createHorizontalStrut(4));
		
		imageName = new MangoTextField(DEFAULT_NAME, 25);
		imageName.setMaximumSize(new Dimension(Integer.MAX_VALUE, imageName.getPreferredSize().height));
		// A zero minimum width lets the name field shrink when the dialog is narrow.
		imageName.setMinimumSize(new Dimension(0, imageName.getPreferredSize().height));
		
		JLabel nameLabel = new JLabel("Name:");
		
		JPanel namePanel = new JPanel();
		namePanel.setLayout(new BoxLayout(namePanel, BoxLayout.X_AXIS));
		namePanel.add(Box.createHorizontalStrut(4));
		namePanel.add(nameLabel);
		namePanel.add(Box.createHorizontalStrut(2));
		namePanel.add(imageName);
		namePanel.add(Box.createHorizontalStrut(4));
		
		JPanel fileOpenPanel = new JPanel();
		fileOpenPanel.setLayout(new BoxLayout(fileOpenPanel, BoxLayout.Y_AXIS));
		fileOpenPanel.add(Box.createHorizontalGlue());
		fileOpenPanel.add(namePanel);
		fileOpenPanel.add(Box.createVerticalStrut(4));
		fileOpenPanel.add(useViewerPanel);
		fileOpenPanel.add(Box.createHorizontalGlue());
		fileOpenPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "New Image"));
		
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		add(imageDimPanel);
		add(voxPanel);
		add(fileOpenPanel);
		
		updateDialog();
	}
	
	/**
	 * For a color index of 0 or more, it shows that color on the button, stores the bounds of that
	 * color's ROI, and converts them to column/row/slice counts. It uses the first three letters
	 * of the volume orientation string to decide which X/Y/Z axis is which. A negative index
	 * clears the crop and restores the viewer's full dimensions.
	 */
	private void doROIButtonChosen(int roiColor) {
		SliceViewer lastViewer = (SliceViewer) compatibleBox.getSelectedItem();
		
		if(roiColor > -1) {
			roiButton.setColor(roiColor, lastViewer.getROIManager().getLabel(roiColor, ROIDefaultLabels.getDefaultLabelBitPlaneOrder(roiColor, lastViewer.getROIManager().getBuffer().getMaximumColors())));
			// ROI colors are bit planes, so the mask is 1 shifted by the color index: color 3
			// gives 8. The long literal keeps shifts above 31 from wrapping as an int would.
			setROIBounds(lastViewer.getROIManager().getROIBounds(((long) 1) << roiColor));
			
			String orientation = lastViewer.getVolume().getOrientationString();
			
			// If an orientation letter is not X, Y or Z, that axis keeps 0..0 and gets a size of
			// 1.
			int minCol = 0;
			int maxCol = 0;
			int minRow = 0;
			int maxRow = 0;
			int minSlice = 0;
			int maxSlice = 0;
			
			// Example: with orientation "XYZ+--" and ROI X bounds 10..29, column bounds come from
			// X, so cols becomes 29 - 10 + 1 = 20. With "ZXY" the columns would come from the Z
			// bounds instead.
			if(orientation.charAt(0) == 'X') {
				minCol = roiBounds.getMinX();
				maxCol = roiBounds.getMaxX();
			} else if(orientation.charAt(0) == 'Y') {
				minCol = roiBounds.getMinY();
				maxCol = roiBounds.getMaxY();
			} else if(orientation.charAt(0) == 'Z') {
				minCol = roiBounds.getMinZ();
				maxCol = roiBounds.getMaxZ();
			}
			
			if(orientation.charAt(1) == 'X') {
				minRow = roiBounds.getMinX();
				maxRow = roiBounds.getMaxX();
			} else if(orientation.charAt(1) == 'Y') {
				minRow = roiBounds.getMinY();
				maxRow = roiBounds.getMaxY();
			} else if(orientation.charAt(1) == 'Z') {
				minRow = roiBounds.getMinZ();
				maxRow = roiBounds.getMaxZ();
			}
			
			if(orientation.charAt(2) == 'X') {
				minSlice = roiBounds.getMinX();
				maxSlice = roiBounds.getMaxX();
			} else if(orientation.charAt(2) == 'Y') {
				minSlice = roiBounds.getMinY();
				maxSlice = roiBounds.getMaxY();
			} else if(orientation.charAt(2) == 'Z') {
				minSlice = roiBounds.getMinZ();
				maxSlice = roiBounds.getMaxZ();
			}
			
			// The bounds are inclusive, hence the +1. A one-voxel ROI gives a size of 1.
			cols.setText(String.valueOf(maxCol - minCol + 1));
			rows.setText(String.valueOf(maxRow - minRow + 1));
			slices.setText(String.valueOf(maxSlice - minSlice + 1));
		} else {
			// Only this branch guards against a null viewer. The positive branch expects a viewer
			// to be selected.
			roiButton.setEnabled(false);
			setROIBounds(null);
			
			if(lastViewer != null) {
				// This local variable shadows the static lastViewerDims, so the static cache is
				// not changed here.
				ImageDimensions lastViewerDims = lastViewer.getVolume().getImageDimensions();
				rows.setText(String.valueOf(lastViewerDims.getRows()));
				cols.setText(String.valueOf(lastViewerDims.getCols()));
				slices.setText(String.valueOf(lastViewerDims.getSlices()));
			}
		}
	}
	
	/**
	 * 
	 * @return null if valid
	 */
	private String doValidate() {
		int colsVal = 0;
		try {
			colsVal = Integer.parseInt(cols.getText().trim());
		} catch(NumberFormatException ex) {
			AppLogger.info(ex);
			
			return "Cols (Image Dimensions) must be an integer!";
		}
		if(colsVal <= 0) {
			return "Cols (Image Dimensions) must be greater than zero!";
		}
		
		int rowsVal = 0;
		try {
			rowsVal = Integer.parseInt(rows.getText().trim());
		} catch(NumberFormatException ex) {
			AppLogger.info(ex);
			
			return "Rows (Image Dimensions) must be an integer!";
		}
		if(rowsVal <= 0) {
			return "Rows (Image Dimensions) must be greater than zero!";
		}
		
		int slicesVal = 0;
		try {
			slicesVal = Integer.parseInt(slices.getText().trim());
		} catch(NumberFormatException ex) {
			AppLogger.info(ex);
			
			return "Slices (Image Dimensions) must be an integer!";
		}
		if(slicesVal <= 0) {
			return "Slices (Image Dimensions) must be greater than zero!";
		}
		
		int timepointsVal = 0;
		try {
			timepointsVal = Integer.parseInt(timepoints.getText().trim());
		} catch(NumberFormatException ex) {
			AppLogger.info(ex);
			
			return "Vols (Image Dimensions) must be an integer!";
		}
		if(timepointsVal <= 0) {
			return "Vols (Image Dimensions) must be greater than zero!";
		}
		
		double colsSizeVal = 0;
		try {
			colsSizeVal = Double.parseDouble(colSize.getText().trim());
		} catch(NumberFormatException ex) {
			AppLogger.info(ex);
			
			return "Cols (Voxel Dimensions) must be a number!";
		}
		if(colsSizeVal <= 0) {
			return "Cols (Voxel Dimensions) must be greater than zero!";
		}
		
		double rowsSizeVal = 0;
		try {
			rowsSizeVal = Double.parseDouble(rowSize.getText().trim());
		} catch(NumberFormatException ex) {
			AppLogger.info(ex);
			
			return "Rows (Voxel Dimensions) must be a number!";
		}
		if(rowsSizeVal <= 0) {
			return "Rows (Voxel Dimensions) must be greater than zero!";
		}
		
		double slicesSizeVal = 0;
		try {
			slicesSizeVal = Double.parseDouble(sliceSize.getText().trim());
		} catch(NumberFormatException ex) {
			AppLogger.info(ex);
			
			return "Slices (Voxel Dimensions) must be a number!";
		}
		if(slicesSizeVal <= 0) {
			return "Slices (Voxel Dimensions) must be greater than zero!";
		}
		
		double trVal = 0;
		try {
			trVal = Double.parseDouble(tr.getText().trim());
		} catch(NumberFormatException ex) {
			AppLogger.info(ex);
			
			return "Time (Voxel Dimensions) must be a number!";
		}
		if(timepointsVal > 1) {
			if(trVal <= 0) {
				return "Time (Voxel Dimensions) must be greater than zero!";
			}
		} else {
			if(trVal < 0) {
				return "Time (Voxel Dimensions) cannot be negative!";
			}
		}
		
		return null;
	}
	
	/**
	 * Returns null and logs if any field fails to parse. The timepoint count is raised to at least
	 * 1, and the constructor arguments are cols, rows, slices, time.
	 */
	private ImageDimensions getImageDimensions() {
		ImageDimensions id = null;
		try {
			int time = Integer.parseInt(timepoints.getText().trim());
			if(time < 1)
				time = 1;
			
			id = new ImageDimensions(
				Integer.parseInt(cols.getText().trim()),
				Integer.parseInt(rows.getText().trim()),
				Integer.parseInt(slices.getText().trim()),  
				time
			);
		} catch(NumberFormatException ex) {
			AppLogger.info(ex);
		}
		
		return id;
	}
	
	/**
	 * Returns null and logs on a parse failure. The unit strings are passed as shown in the combo
	 * boxes, not as codes.
	 */
	private VoxelDimensions getVoxelDimensions() {
		VoxelDimensions vd = null;
		try {
			vd = new VoxelDimensions(Double.parseDouble(colSize.getText().trim()), Double.parseDouble(rowSize.getText().trim()), Double.parseDouble(sliceSize.getText().trim()), Double.parseDouble(tr.getText().trim()));
			vd.setSpatialUnit((String) spatialUnits.getSelectedItem());
			vd.setTemporalUnit((String) temporalUnits.getSelectedItem());
		} catch(NumberFormatException ex) {
			AppLogger.error(ex);
		}
		
		return vd;
	}
	
	private synchronized void setROIBounds(ImageBounds roiBounds) {
		// Writes the static field, so the crop is visible to every instance.
		AddImageDialog.roiBounds = roiBounds;
	}
	
	private void showROIColorPicker() {
		SliceViewer lastViewer = (SliceViewer) compatibleBox.getSelectedItem();
		
		// Opens a picker only when the selected viewer has at least one ROI. Otherwise popupROI
		// stays null and the next click tries again.
		if(lastViewer != null && lastViewer.getROIManager().hasROI()) {
			// The popup is placed 35 pixels below the button's top-left corner on screen.
			popupROI = PopupFactory.getSharedInstance().getPopup(roiButton,
				new MangoColorPicker(lastViewer.getROIManager(), this, lastViewer.getROIManager(), lastViewer.getROIManager().getBuffer().getMaximumColors(), false), roiButton.getLocationOnScreen().x, roiButton.getLocationOnScreen().y + 35);
			popupROI.show();
		}
	}
	
	private void updateDialog() {
		// Prefills the fields from the current viewer, or from the static cache if that viewer is
		// missing or dead.
		updateParametersFromViewer(mango.getCurrentSliceViewer());
		
    	// Copying is offered only when Mango has at least one viewer, and it always starts
    	// unticked with the combo box disabled.
    	useViewer.setEnabled(mango.getNumViewers() > 0);
    	useViewer.setSelected(false);
    	
    	compatibleBox.setEnabled(false);
    	
    	SliceViewer[] viewers = Mango.getAllSliceViewers();
		// Raised around removeAllItems/addItem, so the selection events they fire skip the "Viewer
		// Selected" branch.
		freezeViewerBox = true;
    	compatibleBox.removeAllItems();
		if(viewers != null) {
			for(SliceViewer viewer : viewers)
				compatibleBox.addItem(viewer);
		}
		freezeViewerBox = false;
		
    	useROI.setEnabled(false);
		useROI.setSelected(false);
		
		roiButton.setEnabled(false);
		// Each rebuild starts with no ROI crop and the ROI controls disabled.
		setROIBounds(null);
	}
	
	private void updateParametersFromViewer(SliceViewer lastViewer) {
		// The cache is refreshed only from a live viewer. With a null or dead viewer the fields
		// are filled from whatever values were cached before.
		if(lastViewer != null && !lastViewer.isDead()) {
			lastViewerDims = lastViewer.getVolume().getImageDimensions();
			lastViewerVox = lastViewer.getVolume().getVoxelDimensions();
			lastViewerType = lastViewer.getVolume().getImageType();
			lastViewerOrientation = lastViewer.getVolume().getOrientationString();
		}
		
		// Fields change only when all four cached values exist. Before any viewer has been seen,
		// the defaults typed in createUI stay.
		if(lastViewerDims != null && lastViewerVox != null && lastViewerType != null && lastViewerOrientation != null) {
			rows.setText(String.valueOf(lastViewerDims.getRows()));
			cols.setText(String.valueOf(lastViewerDims.getCols()));
			slices.setText(String.valueOf(lastViewerDims.getSlices()));
			
			rowSize.setText(String.valueOf(lastViewerVox.getRowSize(true)));
			colSize.setText(String.valueOf(lastViewerVox.getColSize(true)));
			sliceSize.setText(String.valueOf(lastViewerVox.getSliceThickness(true)));
			tr.setText(String.valueOf(lastViewerVox.getTR()));
			
			// Moves the caret to the start so long numbers show their leading digits in the narrow
			// fields.
			rows.setCaretPosition(0);
			cols.setCaretPosition(0);
			slices.setCaretPosition(0);
			
			rowSize.setCaretPosition(0);
			colSize.setCaretPosition(0);
			sliceSize.setCaretPosition(0);
			
			// map the NIfTI unit codes to the order of the combo box entries
			int spatialUnitsVox = lastViewerVox.getSpatialUnit();
			// A code not among the four listed leaves the current selection unchanged.
			if(spatialUnitsVox == 0)
				spatialUnits.setSelectedIndex(0);
			else if(spatialUnitsVox == 3)
				spatialUnits.setSelectedIndex(1);
			else if(spatialUnitsVox == 2)
				spatialUnits.setSelectedIndex(2);
			else if(spatialUnitsVox == 1)
				spatialUnits.setSelectedIndex(3);
			
			int temporalUnitsVox = lastViewerVox.getTemporalUnit();
			// As with the spatial units, a code other than 0, 8, 16 or 24 keeps whatever is
			// currently selected.
			if(temporalUnitsVox == 0)
				temporalUnits.setSelectedIndex(0);
			else if(temporalUnitsVox == 8)
				temporalUnits.setSelectedIndex(1);
			else if(temporalUnitsVox == 16)
				temporalUnits.setSelectedIndex(2);
			else if(temporalUnitsVox == 24)
				temporalUnits.setSelectedIndex(3);
		}
	}
}
