/*
 * Turns a Swing save dialog into an export form. Four tabs in the accessory panel collect the
 * output header format, data type, bit depth, byte order, reslice bounds, voxel and series sizes,
 * transform, output volume, interpolation, rescaling, compression and orientation. Public getters
 * hand those choices to the caller once the dialog closes. Every widget reports to
 * actionPerformed, which routes each command to update methods that keep dependent controls
 * consistent with the format held in currentOutputFormat. buildUI must build all tabs while
 * freezeActions is set, then unfreeze and select a format. The preview and ROI controls push
 * bounds to the shared SliceViewer.
 */
package edu.garsalio.ric.mango.viewerslice.dialogs.modal;

import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.MangoStyle;
import edu.garsalio.ric.mango.ScreenImage;
import edu.garsalio.ric.mango.components.MangoColorSelectedListener;
import edu.garsalio.ric.mango.components.MangoComboBox;
import edu.garsalio.ric.mango.components.MangoTextField;
import edu.garsalio.ric.mango.components.colorpicker.MangoColorPicker;
import edu.garsalio.ric.mango.components.colorpicker.MangoColorPickerPopupManager;
import edu.garsalio.ric.mango.dialogs.modal.PluginManagerDialog;
import edu.garsalio.ric.mango.platform.Platform;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.CollectionUtilities;
import edu.garsalio.ric.utilities.FileUtilities;
import edu.garsalio.ric.utilities.StringUtilities;
import edu.garsalio.ric.utilities.SwingWidgetUtilities;
import edu.garsalio.ric.volume.Header;
import edu.garsalio.ric.volume.ImageBounds;
import edu.garsalio.ric.volume.ImageDimensions;
import edu.garsalio.ric.volume.ImageType;
import edu.garsalio.ric.volume.VoxelDimensions;
import edu.garsalio.ric.volume.WritableHeader;
import edu.garsalio.ric.volume.formats.nifti.NIFTI;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.Popup;
import javax.swing.PopupFactory;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * The chooser is its own listener for the action, key, color picker and color selection events
 * raised by its accessory widgets. Most of its state lives in the widget selections themselves,
 * which the update methods read and rewrite.
 */
public final class FileSaveAsChooser extends JFileChooser implements
		ActionListener, KeyListener, MangoColorPickerPopupManager,
		MangoColorSelectedListener {

	
    
	/**
	 * Translates the interpolation radio buttons into an interpolation algorithm code.
	 * @param nn Radio button representing the nearest neighbor interpolation state.
	 * @param linear Radio button representing the trilinear interpolation state.
	 * @param sinc Radio button representing the sinc interpolation state.
	 * @return Interpolation code for the chosen algorithm.
	 */
	public static int getInterpolationCode(boolean nn, boolean linear, boolean sinc) {
		// Nearest neighbor wins over the other flags, then sinc. Any other combination, including
		// all three false, falls through to trilinear. For example, (true, false, true) gives
		// INTERPOLATION_NN and (false, false, false) gives INTERPOLATION_LINEAR.
		if (nn) {
			return INTERPOLATION_NN;
		} else if (sinc) {
			return INTERPOLATION_SINC;
		} else {
			return INTERPOLATION_LINEAR;
		}
	}

	
	/**
	 * Axis orders offered by the first standard orientation combo. getOrientation appends one
	 * SENSE entry to one of these, and updateOrientation matches the volume's orientation string
	 * against them using its first three characters.
	 */
	private static final String[] ORIENTATION = { "XYZ", "XZY", "YXZ", "YZX",
			"ZXY", "ZYX" };

	/**
	 * Sign triples for the second standard orientation combo, matched against the volume
	 * orientation string from its fourth character on. So "XYZ+-+" selects "XYZ" in the first
	 * combo and "+-+" in this one.
	 */
	private static final String[] SENSE = { "+++", "++-", "+-+", "-++", "+--",
			"-+-", "--+", "---" };

	
	private static final long serialVersionUID = 1L;
	/**
	 * Used only to read the last load directory when the loaded file sits in the platform temp
	 * folder. It is transient, like the other non-Swing references, because JFileChooser is
	 * Serializable.
	 */
	private final transient Mango mango;
	private JButton roiButton;
	/**
	 * Open ROI color picker popup, or null when none is showing. toggleROIColorChooser and
	 * closePopups rely on the null to tell which state they are in.
	 */
	private transient Popup popupROI;
	/**
	 * applyDataScales and maintainZero get no listeners. Their states are driven by the update
	 * methods and read back through isApplyDataScales and isMaintainZero.
	 */
	private JCheckBox applyDataScales, compression, fitPrecision, maintainZero,
			mix, threshold;
	/**
	 * orientationPanel is an empty holder. updateOrientation fills it with either the two standard
	 * combo panels or the custom combo panel, depending on the chosen format.
	 */
	private JPanel orientation1Panel, orientation2Panel, orientationCustomPanel,
			orientationPanel;
	/**
	 * Three button groups live here: byte type (typeSigned, typeUnsigned, typeFloat), bit depth
	 * (type8, type16, type32) and byte order (little, big). The interpolation trio forms a fourth
	 * group, with trilinear preselected.
	 */
	private JRadioButton big, little, nearest, sinc, trilinear, type16, type32,
			type8, typeFloat, typeSigned, typeUnsigned;

	/**
	 * textField is the chooser's own file name field, located in buildUI. The time fields hold a
	 * one-based start, a length and a series point size.
	 */
	private JTextField dimX, dimY, dimZ, startX, startY, startZ, textField,
			timeSize, timeStart, timeTR, voxSizeX, voxSizeY,
			voxSizeZ;

	private JToggleButton previewButton;
	/**
	 * formatBox holds plugin names of the writable formats. overlayBox puts the loaded image at
	 * index 0 with the overlays after it. transformBox has exactly two entries, so its index is 0
	 * or 1.
	 */
	private MangoComboBox<String> formatBox, orientation1, orientation2, orientationCustom, overlayBox, transformBox;

	/**
	 * Name of the format last chosen in formatBox, seeded from the loaded volume's header type.
	 */
	private String loadedHeaderFormat;
	/**
	 * Writable header for the chosen format, replaced on every format selection. Compression,
	 * extension, datatype, byte order, orientation and intercept support are all queried from it,
	 * so it must be set before the tabs are built.
	 */
	private transient WritableHeader currentOutputFormat;
	/**
	 * freezeActions makes actionPerformed ignore events while buildUI assembles the tabs.
	 * freezeDatatypeChanges makes a nested updateDatatype call skip its datatype work and go
	 * straight to updateMixed.
	 */
	private boolean freezeActions, freezeDatatypeChanges;
	/**
	 * Viewer whose volume supplies the defaults and limits, and which receives the preview bounds.
	 */
	private final transient SliceViewer viewer;

	/**
	 * Convenience dimensions for the accessory (optional, right side) panel. 
	 */	
	public static final Dimension ACCESSORY_SIZE = new Dimension(180, 250);
	
	/**
	 * Convenience dimensions for the accessory (optional, right side) panel, Mac OS X-specific.
	 */
	public static final Dimension ACCESSORY_SIZE_MAC = new Dimension(245, 280);
	
	/**
	 * Convenience starting dimensions for the chooser dialog.
	 */
	public static final Dimension START_SIZE = new Dimension(600, 450);
	
	/**
	 * Convenience starting dimensions for the chooser dialog, Mac OS X-specific.
	 */
	public static final Dimension START_SIZE_MAC = new Dimension(545, 525);
	
	// action commands
	/**
	 * Changes the compression on/off status according to the checkbox state. 
	 */
	public static final String ACTION_COMPRESSION = "ACTION_COMPRESSION";	
	
	/**
	 * Modifies the X dimension size field based to be within the data limits.
	 */
	public static final String ACTION_DIM_X = "ACTION_DIM_X";	
	
	/**
	 * Modifies the Y dimension size field based to be within the data limits.
	 */
	public static final String ACTION_DIM_Y = "ACTION_DIM_Y";	
	
	/**
	 * Modifies the Z dimension size field based to be within the data limits.
	 */
	public static final String ACTION_DIM_Z = "ACTION_DIM_Z";	
	
	/**
	 * Updates the data scale and maintain zero checkboxes after the fit precision checkbox changes. 
	 */
	public static final String ACTION_FIT_PRECISION = "ACTION_FIT_PRECISION";	
	
	/**
	 * Called when a new file format is selected.
	 */
	public static final String ACTION_FORMAT_SELECTED = "ACTION_FORMAT_SELECTED";	
	
	/**
	 * Updates the overlay mixed state. 
	 */	
	public static final String ACTION_MIX = "ACTION_MIX";	
	
	/**
	 * Updated the data selection orientation. 
	 */		
	public static final String ACTION_ORIENTATION_CHANGED = "ACTION_ORIENTATION_CHANGED";	
	
	/**
	 * Changes the selected output volume.
	 */					
	public static final String ACTION_OVERLAY = "ACTION_OVERLAY";	
	
	/**
	 * Update the viewer to the selected region of data. 
	 */	
	public static final String ACTION_PREVIEW = "ACTION_PREVIEW";	
	
	/**
	 * Resets the selected region of data to the full volume. 
	 */	
	public static final String ACTION_RESET_BOUNDS = "ACTION_RESET_BOUNDS";	
	
	/**
	 * Open the color region of interest picker. 
	 */		
	public static final String ACTION_ROI_PICKER = "ACTION_ROI_PICKER";	
	
	/**
	 * Modifies the starting point position fields based to be within the data limits.
	 */
	public static final String ACTION_START = "ACTION_START";	
	
	/**
	 * Updates the threshold state. 
	 */		
	public static final String ACTION_THRESHOLD = "ACTION_THRESHOLD";	
	
	/**
	 * Changes the activated transform.
	 */			
	public static final String ACTION_TRANSFORM = "ACTION_TRANSFORM";	
	
	/**
	 * Updates the available types based on the current 16-bit property. 
	 */	
	public static final String ACTION_TYPE16 = "ACTION_TYPE16";	
	
	/**
	 * Updates the available types based on the current 32-bit property. 
	 */	
	public static final String ACTION_TYPE32 = "ACTION_TYPE32";	
	
	/**
	 * Updates the available types based on the current 8-bit property. 
	 */		
	public static final String ACTION_TYPE8 = "ACTION_TYPE8";	
	
	/**
	 * Updates the available types based on the current floating precision property. 
	 */		
	public static final String ACTION_TYPE_FLOAT = "ACTION_TYPE_FLOAT";	
	
	/**
	 * Updates the available types based on the current signed integral property. 
	 */		
	public static final String ACTION_TYPE_SIGNED = "ACTION_TYPE_SIGNED";	
	
	/**
	 * Updates the available types based on the current unsigned integral property. 
	 */		
	public static final String ACTION_TYPE_UNSIGNED = "ACTION_TYPE_UNSIGNED";
	
	/**
	 * Updates the X voxel size field based to be within the data limits.
	 */
	public static final String ACTION_VOX_X = "ACTION_VOX_X";	
	
	/**
	 * Updates the Y voxel size field based to be within the data limits.
	 */
	public static final String ACTION_VOX_Y = "ACTION_VOX_Y";	
	
	/**
	 * Updates the Z voxel size field based to be within the data limits.
	 */
	public static final String ACTION_VOX_Z = "ACTION_VOX_Z";	
	

	// interpolation codes
	
	/**
	 * Interpolation code for nearest neighbor interpolation.
	 */
	public static final int INTERPOLATION_NN = 0;
	
	/**
	 * Interpolation code for trilinear interpolation.
	 */
	public static final int INTERPOLATION_LINEAR = 1;
	
	/**
	 * Interpolation code for sinc interpolation.
	 */
	public static final int INTERPOLATION_SINC = 2;

	/**
	 * Constructor for saving a file. This provides a dialog to assist with writing additional file types
	 * and adjust volume data aspects such as orientation.
	 * @param mango Mango instance.
	 * @param viewer Slice viewer instance containing the current data state.
	 */
	public FileSaveAsChooser(Mango mango, SliceViewer viewer) {
		super();
		this.mango = mango;
		this.viewer = viewer;
		// Every widget exists only after buildUI, which also selects the initial format, file and
		// folder, so all getters depend on this call.
		buildUI();
	}

	@Override
	public void actionPerformed(ActionEvent ae) {
		// Set during buildUI. Adding items to a combo that already has a listener fires an action,
		// and the handlers would reach widgets from tabs not yet built.
		if (freezeActions) {
			return;
		}

		String command = ae.getActionCommand();
		// Dimension fields are normalized on Enter. Unparsable text falls back to the volume's
		// size on that axis and negatives are made positive: "-12" becomes "12", and "abc" becomes
		// 256 for a volume 256 voxels wide.
		if (command.equals(ACTION_DIM_X)) {
			JTextField field = (JTextField) ae.getSource();
			field.setText(String.valueOf(Math.abs(NumberUtils.toInt(
					field.getText(), viewer.getVolume().getXDim()))));
		} else if (command.equals(ACTION_DIM_Y)) {
			JTextField field = (JTextField) ae.getSource();
			field.setText(String.valueOf(Math.abs(NumberUtils.toInt(
					field.getText(), viewer.getVolume().getYDim()))));
		} else if (command.equals(ACTION_DIM_Z)) {
			JTextField field = (JTextField) ae.getSource();
			field.setText(String.valueOf(Math.abs(NumberUtils.toInt(
					field.getText(), viewer.getVolume().getZDim()))));
		} else if (command.equals(ACTION_START)) {
			JTextField field = (JTextField) ae.getSource();
			field.setText(String.valueOf(NumberUtils.toInt(field.getText(), 0)));
		} else if (command.equals(ACTION_VOX_X)) {
			JTextField field = (JTextField) ae.getSource();
			field.setText(String.valueOf(Math.abs(NumberUtils.toDouble(
					field.getText(), viewer.getVolume().getXSize()))));
		} else if (command.equals(ACTION_VOX_Y)) {
			JTextField field = (JTextField) ae.getSource();
			field.setText(String.valueOf(Math.abs(NumberUtils.toDouble(
					field.getText(), viewer.getVolume().getYSize()))));
		} else if (command.equals(ACTION_VOX_Z)) {
			JTextField field = (JTextField) ae.getSource();
			field.setText(String.valueOf(Math.abs(NumberUtils.toDouble(
					field.getText(), viewer.getVolume().getZSize()))));
		} else if (command.equals(ACTION_FIT_PRECISION)) {
			updateApplyDataScaleButton();
			updateMaintainZero();
		} else if (command.equals(ACTION_TRANSFORM)) {
			updateThreshold();
			updateMixed();
		} else if (command.equals(ACTION_OVERLAY)) {
			updateThreshold();
			updateMixed();
		} else if (command.equals(ACTION_FORMAT_SELECTED)) {
			doFormatSelected();
		} else if (command.equals(ACTION_TYPE_FLOAT)) {
			updateDatatype(currentOutputFormat, ACTION_TYPE_FLOAT);
			updateFitPrecision();
			updateApplyDataScaleButton();
		} else if (command.equals(ACTION_TYPE_SIGNED)) {
			updateDatatype(currentOutputFormat, ACTION_TYPE_SIGNED);
			updateFitPrecision();
			updateApplyDataScaleButton();
		} else if (command.equals(ACTION_TYPE_UNSIGNED)) {
			updateDatatype(currentOutputFormat, ACTION_TYPE_UNSIGNED);
			updateFitPrecision();
			updateApplyDataScaleButton();
		} else if (command.equals(ACTION_TYPE8)) {
			updateDatatype(currentOutputFormat, ACTION_TYPE8);
			updateFitPrecision();
			updateApplyDataScaleButton();
		} else if (command.equals(ACTION_TYPE16)) {
			updateDatatype(currentOutputFormat, ACTION_TYPE16);
			updateFitPrecision();
			updateApplyDataScaleButton();
		} else if (command.equals(ACTION_TYPE32)) {
			updateDatatype(currentOutputFormat, ACTION_TYPE32);
			updateFitPrecision();
			updateApplyDataScaleButton();
		} else if (command.equals(ACTION_THRESHOLD)) {
			updateMixed();
		} else if (command.equals(ACTION_COMPRESSION)) {
			// The GZIP box adds or drops the .gz suffix on the shown file name.
			updateSelectedFilename();
		} else if (command.equals(ACTION_MIX)) {
			updateApplyDataScaleButton();
		} else if (command.equals(ACTION_ROI_PICKER)) {
			toggleROIColorChooser();
		} else if (command.equals(ACTION_PREVIEW)) {
			boolean show = previewButton.isSelected();
			viewer.setShowPreview(show);
			viewer.forceImageUpdate();
			if (show) {
				updatePreview();
			} else {
				viewer.updateViewer();
			}
		} else if (command.equals(ACTION_RESET_BOUNDS)) {
			// Bounds return to the full volume, and the preview follows only if it is switched on.
			resetResliceBounds();
			if (previewButton.isSelected()) {
				updatePreview();
			}
		} else if (command.equals(ACTION_ORIENTATION_CHANGED)) {
			// A changed orientation can decide whether data scales must be applied, so fit
			// precision and the scale box are recomputed.
			updateFitPrecision();
			updateApplyDataScaleButton();
		}
	}

	private void doFormatSelected() {
		// Runs the per-format chain in dependency order. The header object is replaced first
		// because every later step queries it. Compression comes before the file name so the .gz
		// suffix matches the new default. Datatype radios are reconciled before the orientation
		// and data scale steps, which read them.
		loadedHeaderFormat = formatBox.getSelectedItem().toString();

		currentOutputFormat = Header.makeWritableHeader(loadedHeaderFormat);
		updateCompression();
		updateSelectedFilename();
		verifyDatatype(currentOutputFormat);
		updateOrientation();
		updateApplyDataScaleButton();
	}

	// override to prevent overwriting files without a warning.
	@Override
	public void approveSelection() {
		// Only an existing target asks for confirmation. Any answer other than OK, including
		// closing the prompt, returns without approving, so the chooser stays open.
		File selectedFile = getSelectedFile();
		if (selectedFile != null && selectedFile.exists()) {
			int response = JOptionPane.showConfirmDialog(this, "The file "
					+ "\"" + selectedFile.getName() + "\""
					+ " already exists. \nDo you want to replace it?", "",
					JOptionPane.OK_CANCEL_OPTION);
			if (response != JOptionPane.OK_OPTION) {
				return;
			}
		}

		super.approveSelection();
	}

	@Override
	public void closeColorPickerPopup() {
		// Called by the color picker when it closes without a choice.
		closePopups();
	}

	@Override
	public void colorSelected(int colorNum) {
		// The popup is hidden first, then the chosen color index drives the reslice fields; an
		// index of -1 resets them to the full volume.
		closePopups();
		doROIButtonChosen(colorNum);
	}

	/**
	 * Returns the selected character orientation of the data (ex 'XYZ').
	 * @return Selected character orientation of the data.
	 */
	public String getOrientation() {
		// The custom list is used exactly when the format reports supported orientations, which is
		// also when updateOrientation shows that list, so the combo read here is the one on
		// screen. Standard mode joins both combos: "XZY" and "-++" give "XZY-++".
		if (usesCustomOrientation()) {
			return orientationCustom.getSelectedItem().toString();
		} else {
			return orientation1.getSelectedItem().toString()
					+ orientation2.getSelectedItem().toString();
		}
	}

	/**
	 * Retrieves the path and filename that the user is saving the file to.
	 * @return Path and filename for the new file to write.
	 */
	public File getSaveAsFile() {
		// Combines the chooser's current folder with the text in the name field, so an edited name
		// counts even before it becomes the selected file.
		return new File(getCurrentDirectory(), getSelectedFilename());
	}

	/**
	 * Retrieves a string representation of the header selected by the user.
	 * @return Selected header format of the file to be written.
	 */
	public String getSelectedFileHeaderType() {
		// Returns the plugin name shown in formatBox, the same string doFormatSelected hands to
		// Header.makeWritableHeader.
		return (String) formatBox.getSelectedItem();
	}

	/**
	 * Retrieves the image type of the file that the user will assign to the written data.
	 * @return ImageType that will be assigned to the written data.
	 */
	public ImageType getSelectedFileImageType() {
		// Maps the radio groups to ImageType arguments. Widths of 1, 2 or 4 bytes come from the 8,
		// 16 and 32 buttons, and byte type codes 2, 3 or 4 from signed, unsigned and float; bits
		// are bytes times 8. A group with no button chosen leaves its value at 0. Example: signed,
		// 16 and Little give ImageType(2, 2, 16, true).
		int byteType = 0;
                int numBytes = 0;

		boolean isLittleEndian = false;

		if (type8.isSelected()) {
                    numBytes = 1;
		} else if (type16.isSelected()) {
                    numBytes= 2;
		} else if (type32.isSelected()) {
                    numBytes = 4;
		}

		if (typeSigned.isSelected()) {
                    byteType = 2;
		} else if (typeUnsigned.isSelected()) {
                    byteType = 3;
		} else if (typeFloat.isSelected()) {
                    byteType = 4;
		}

		if (little.isSelected()) {
			isLittleEndian = true;
		} else {
			isLittleEndian = false;
		}

                ImageType it = new ImageType(numBytes, byteType, numBytes * 8, isLittleEndian);
		// The compression type is 1 when the GZIP box is checked, else 0.
		it.setCompressionType(isCompress() ? 1 : 0);
		return it;
	}

	/**
	 * Retrieves the name of the file to be written.
	 * @return Name of the file to be written.
	 */
	public String getSelectedFilename() {
		// Null when buildUI found no text field inside the chooser; otherwise the raw typed text,
		// extension included.
		String filename = null;
		if (textField != null) {
			filename = textField.getText();
		}

		return filename;
	}

	/**
	 * Retrieves the user-selected bounds of the data for use with the preview and/or written data.
	 * @return Image bounds of the data that the user selected.
	 */
	public ImageBounds getSelectedImageBounds() {
		// A parse failure is logged and leaves every later value at 0 while earlier ones are kept.
		// So if dimZ is unparsable, dX and dY survive but dZ and all starts stay 0, giving X from
		// 0 to dX-1 and Z from 0 to -1.
		int tMax = 0, tMin = 0, sZ = 0, sY = 0, sX = 0, dZ = 0, dY = 0, dX = 0;
		int tSize;

		try {
			dX = Integer.parseInt(dimX.getText());
			dY = Integer.parseInt(dimY.getText());
			dZ = Integer.parseInt(dimZ.getText());

			sX = Integer.parseInt(startX.getText());
			sY = Integer.parseInt(startY.getText());
			sZ = Integer.parseInt(startZ.getText());

			// The series start is shown one-based and stored zero-based: start "1" with length
			// "10" gives tMin 0 and tMax 9.
			tMin = Integer.parseInt(timeStart.getText());
			tMin--;
			tSize = Integer.parseInt(timeSize.getText());
			tMax = tMin + tSize - 1;
		} catch (NumberFormatException ex) {
			AppLogger.info(ex);
		}

		// Each spatial max is start plus size minus one, so start 5 and size 20 give 5..24.
		// updatePreview reverses this conversion.
		ImageBounds ib = new ImageBounds(sX, sX + dX - 1, sY, sY + dY - 1, sZ,
				sZ + dZ - 1);
		ib.setRangeT(tMin, tMax);
		return ib;
	}

	/**
	 * Retrieves the index of the selected overlay for use in the preview and/or
	 * written data.
	 * @return 0 to use the active data or the corresponding index+1 of an
	 *         available overlay.
	 */
	public int getSelectedOverlay() {
		return overlayBox.getSelectedIndex();
	}

	/**
	 * Retrieves the ratio of the user-specified series point size to the current series point size.
	 * @return Scale of the time dimension.
	 */
	public double getSelectedSizeT() {
		double tSize = 0;

		try {
			// Returns the new series point size as a multiple of the volume's TR. A TR of 0 is
			// treated as 1, so the typed value is returned as is. A value of "2.0" against a TR of
			// 0.5 gives 4.0, and unparsable text gives 0.
			double oldTR = viewer.getVolume().getTR();
			if (oldTR == 0) {
				oldTR = 1f;
			}

			tSize = Double.parseDouble(timeTR.getText()) / oldTR;
		} catch (NumberFormatException ex) {
			AppLogger.info(ex);
		}

		return tSize;
	}

	/**
	 * Retrieves the user-specified size of the X voxel.
	 * @return Size of the X dimension to save the data as.
	 */
	public double getSelectedSizeX() {
		// Unparsable text is logged and 0 is returned. The Y and Z getters below behave the same
		// way.
		double xSize = 0;

		try {
			xSize = Double.parseDouble(voxSizeX.getText());
		} catch (NumberFormatException ex) {
			AppLogger.info(ex);
		}

		return xSize;
	}

	/**
	 * Retrieves the user-specified size of the Y voxel.
	 * @return Size of the Y dimension to save the data as.
	 */
	public double getSelectedSizeY() {
		double ySize = 0;

		try {
			ySize = Double.parseDouble(voxSizeY.getText());
		} catch (NumberFormatException ex) {
			AppLogger.info(ex);
		}

		return ySize;
	}

	/**
	 * Retrieves the user-specified size of the Z voxel.
	 * @return Size of the Z dimension to save the data as.
	 */
	public double getSelectedSizeZ() {
		double zSize = 0;

		try {
			zSize = Double.parseDouble(voxSizeZ.getText());
		} catch (NumberFormatException ex) {
			AppLogger.info(ex);
		}

		return zSize;
	}

	/**
	 * Retrieves the index of the selected transform for use in the preview and/or
	 * written data.
	 * @return 0 to use the raw data or 1 to use the active transform.
	 */
	public int getSelectedTransform() {
		return transformBox.getSelectedIndex();
	}

	/**
	 * Determines if the user selected to apply the data scales to the written data.
	 * @return True if the user chose to apply the data scales, false if not.
	 */
	public boolean isApplyDataScales() {
		return applyDataScales.isSelected();
	}

	/**
	 * Determines if the user chose to compress the preview and/or file.
	 * @return True to compress the preview and/or file, false if not.
	 */
	public boolean isCompress() {
		return compression.isSelected();
	}

	/**
	 * Determines if the user chose to have zero remain zero (start at 0 value)
	 * during rescaling.
	 * @return True if zero should remain zero during rescaling, false if not.
	 */
	public boolean isMaintainZero() {
		return maintainZero.isSelected();
	}

	/**
	 * Determines if the user chose to mix scales when forming the output file.
	 * @return True to mix scales when forming the output, false if not.
	 */
	public boolean isMix() {
		return mix.isSelected();
	}

	/**
	 * Determines if the user chose to use nearest interpolation algorithm during rotation.
	 * @return True to use nearest neighbor interpolation during rotation, false if not.
	 */
	public boolean isNearestNeighbor() {
		return nearest.isSelected();
	}

	/**
	 * Determines if the user chose to use sinc interpolation algorithm during rotation.
	 * @return True to use sinc interpolation during rotation, false if not.
	 */
	public boolean isSinc() {
		return sinc.isSelected();
	}

	/**
	 * Determines if the user chose to threshold the outgoing data.
	 * @return True to threshold the data, false if not.
	 */
	public boolean isThreshold() {
		return threshold.isSelected();
	}

	/**
	 * Determines if the user chose to use trilinear interpolation algorithm during rotation.
	 * @return True to use trilinear interpolation during rotation, false if not.
	 */
	public boolean isTrilinear() {
		return trilinear.isSelected();
	}

	/**
	 * Determines if the user chose to have fit precision during rescaling.
	 * @return True if fit precision should be used during rescaling, false if not.
	 */
	public boolean isUsingFitPrecision() {
		return fitPrecision.isSelected();
	}

	/**
	 * Key presses are ignored.
	 * @param ke Key press event to process.
	 */
	@Override
	public void keyPressed(KeyEvent ke) {
		return;
	}

	/**
	 * Interactive preview update for key releases.
	 * @param ke Key release event to process.
	 */
	@Override
	public void keyReleased(KeyEvent ke) {
		// Live preview: every key release re-reads all bounds and sizes, and does nothing while
		// preview is off.
		if (previewButton.isSelected()) {
			updatePreview();
		}
	}

	/**
	 * Typed keys are ignored.
	 * @param ke Key type event to process.
	 */
	@Override
	public void keyTyped(KeyEvent ke) {
		return;
	}

	/**
	 * Prevents setting a path instead of a file.
	 * @param aFile File to set.
	 */
	@Override
	public void setSelectedFile(File aFile) {
		// Null and directory arguments are ignored, leaving the previous file selected for the
		// name logic in updateSelectedFilename.
		if (aFile != null && !aFile.isDirectory()) {
			super.setSelectedFile(aFile);
		}
	}

	@Override
	protected JDialog createDialog(Component parent) {
		JDialog aDialog = super.createDialog(parent);
		// The default chooser dialog is made resizable so the user can enlarge it around the
		// accessory tabs.
		aDialog.setResizable(true);
		return aDialog;
	}

	/**
	 * Builds the Misc tab: rescale options, the GZIP box and an empty orientation holder. It reads
	 * currentOutputFormat for the initial compression state, so buildUI must resolve the format
	 * first. updateOrientation later fills orientationPanel.
	 */
	private JPanel buildMiscTabUI() {
		// Rescaling Label
		JLabel rescaleLabel = new JLabel("Rescale Options", JLabel.CENTER);
		rescaleLabel.setFont(MangoStyle.FONT_BOLD);

		JPanel rescaleLabelPanel = new JPanel();
		rescaleLabelPanel.setLayout(new BoxLayout(rescaleLabelPanel,
				BoxLayout.X_AXIS));
		rescaleLabelPanel.add(Box.createHorizontalGlue());
		rescaleLabelPanel.add(rescaleLabel);
		rescaleLabelPanel.add(Box.createHorizontalGlue());
		rescaleLabelPanel.setBackground(Color.LIGHT_GRAY);

		// Apply Data Scales
		applyDataScales = new JCheckBox("Apply Data Scales");
		// No listener is attached. This box is set by updateFitPrecision and
		// updateApplyDataScaleButton and read through isApplyDataScales.
		applyDataScales.setBackground(Color.LIGHT_GRAY);

		JPanel dataScalePanel = new JPanel();
		dataScalePanel.setLayout(new BoxLayout(dataScalePanel, BoxLayout.X_AXIS));
		dataScalePanel.add(Box.createHorizontalGlue());
		dataScalePanel.add(applyDataScales);
		dataScalePanel.add(Box.createHorizontalGlue());
		dataScalePanel.setBackground(Color.LIGHT_GRAY);

		// Fit Precision
		fitPrecision = new JCheckBox("Fit Precision");
		fitPrecision.setBackground(Color.LIGHT_GRAY);
		// Toggling fit precision re-evaluates the scale box and enables, clears or forces
		// maintainZero.
		fitPrecision.addActionListener(this);
		fitPrecision.setActionCommand(ACTION_FIT_PRECISION);

		JPanel fitPrecisionPanel = new JPanel();
		fitPrecisionPanel.setLayout(new BoxLayout(fitPrecisionPanel, BoxLayout.X_AXIS));
		fitPrecisionPanel.add(Box.createHorizontalGlue());
		fitPrecisionPanel.add(fitPrecision);
		fitPrecisionPanel.add(Box.createHorizontalGlue());
		fitPrecisionPanel.setBackground(Color.LIGHT_GRAY);

		// Maintain Zero
		maintainZero = new JCheckBox("Maintain Zero");
		// Also listener-free; updateMaintainZero decides whether it can be changed and may set it.
		maintainZero.setBackground(Color.LIGHT_GRAY);

		JPanel maintainZeroPanel = new JPanel();
		maintainZeroPanel.setLayout(new BoxLayout(maintainZeroPanel, BoxLayout.X_AXIS));
		maintainZeroPanel.add(Box.createHorizontalGlue());
		maintainZeroPanel.add(maintainZero);
		maintainZeroPanel.add(Box.createHorizontalGlue());
		maintainZeroPanel.setBackground(Color.LIGHT_GRAY);

		// Compression Label
		JLabel compressLabel = new JLabel("Compression", JLabel.CENTER);
		compressLabel.setFont(MangoStyle.FONT_BOLD);

		JPanel compressLabelPanel = new JPanel();
		compressLabelPanel.setLayout(new BoxLayout(compressLabelPanel, BoxLayout.X_AXIS));
		compressLabelPanel.add(Box.createHorizontalGlue());
		compressLabelPanel.add(compressLabel);
		compressLabelPanel.add(Box.createHorizontalGlue());
		compressLabelPanel.setBackground(Color.LIGHT_GRAY);

		// Compression
		compression = new JCheckBox("GZIP");
		compression.setActionCommand(ACTION_COMPRESSION);
		compression.addActionListener(this);
		compression.setBackground(Color.LIGHT_GRAY);
		// Initial state only. updateCompression later sets both enablement and selection from the
		// chosen format.
		compression.setSelected(currentOutputFormat.canCompress());

		JPanel compressionPanel = new JPanel();
		compressionPanel.setLayout(new BoxLayout(compressionPanel, BoxLayout.X_AXIS));
		compressionPanel.add(Box.createHorizontalGlue());
		compressionPanel.add(compression);
		compressionPanel.add(Box.createHorizontalGlue());
		compressionPanel.setBackground(Color.LIGHT_GRAY);

		// DataOrientation Label
		JLabel orientationLabel = new JLabel("Data Orientation", JLabel.CENTER);
		orientationLabel.setFont(MangoStyle.FONT_BOLD);

		JPanel orientationLabelPanel = new JPanel();
		orientationLabelPanel.setLayout(new BoxLayout(orientationLabelPanel, BoxLayout.X_AXIS));
		orientationLabelPanel.add(Box.createHorizontalGlue());
		orientationLabelPanel.add(orientationLabel);
		orientationLabelPanel.add(Box.createHorizontalGlue());
		orientationLabelPanel.setBackground(Color.LIGHT_GRAY);

		// Orientation (standard 3D)
		orientation1 = new MangoComboBox<String>(ORIENTATION);
		// All three orientation combos share one command, so a change in any of them re-runs fit
		// precision and the data scale check.
		orientation1.setActionCommand(ACTION_ORIENTATION_CHANGED);
		orientation1.addActionListener(this);
		orientation1.setMaximumSize(orientation1.getPreferredSize());
		orientation1.setPrototypeDisplayValue("      ");

		orientation1Panel = new JPanel();
		orientation1Panel.setLayout(new BoxLayout(orientation1Panel,
				BoxLayout.X_AXIS));
		orientation1Panel.add(Box.createHorizontalGlue());
		orientation1Panel.add(orientation1);
		orientation1Panel.add(Box.createHorizontalGlue());
		orientation1Panel.setBackground(Color.LIGHT_GRAY);

		orientation2 = new MangoComboBox<String>(SENSE);
		orientation2.setActionCommand(ACTION_ORIENTATION_CHANGED);
		orientation2.addActionListener(this);
		orientation2.setMaximumSize(orientation2.getPreferredSize());
		orientation2.setPrototypeDisplayValue("      ");

		orientation2Panel = new JPanel();
		orientation2Panel.setLayout(new BoxLayout(orientation2Panel,
				BoxLayout.X_AXIS));
		orientation2Panel.add(Box.createHorizontalGlue());
		orientation2Panel.add(orientation2);
		orientation2Panel.add(Box.createHorizontalGlue());
		orientation2Panel.setBackground(Color.LIGHT_GRAY);

		// Orientation (custom)
		orientationCustom = new MangoComboBox<String>();
		orientationCustom.setActionCommand(ACTION_ORIENTATION_CHANGED);
		orientationCustom.addActionListener(this);
		orientationCustom.setMaximumSize(orientationCustom.getPreferredSize());
		// Starts empty. updateOrientation refills it with the format's supported orientations, and
		// the six-character prototype sizes it for strings of that form.
		orientationCustom.setPrototypeDisplayValue("XYZ+++");

		orientationCustomPanel = new JPanel();
		orientationCustomPanel.setLayout(new BoxLayout(orientationCustomPanel,
				BoxLayout.X_AXIS));
		orientationCustomPanel.add(Box.createHorizontalGlue());
		orientationCustomPanel.add(orientationCustom);
		orientationCustomPanel.add(Box.createHorizontalGlue());
		orientationCustomPanel.setBackground(Color.LIGHT_GRAY);

		// Left empty here. updateOrientation populates it per format, swapping its children and
		// revalidating.
		orientationPanel = new JPanel();
		orientationPanel.setLayout(new BoxLayout(orientationPanel,
				BoxLayout.Y_AXIS));
		orientationPanel.setBackground(Color.LIGHT_GRAY);

		JPanel miscPanel = new JPanel();
		miscPanel.setLayout(new BoxLayout(miscPanel, BoxLayout.Y_AXIS));
		miscPanel.add(Box.createVerticalGlue());
		miscPanel.add(rescaleLabelPanel);
		miscPanel.add(Box.createVerticalStrut(4));
		miscPanel.add(dataScalePanel);
		miscPanel.add(Box.createVerticalStrut(4));
		miscPanel.add(fitPrecisionPanel);
		miscPanel.add(Box.createVerticalStrut(4));
		miscPanel.add(maintainZeroPanel);
		miscPanel.add(Box.createVerticalGlue());
		miscPanel.add(compressLabelPanel);
		miscPanel.add(Box.createVerticalStrut(4));
		miscPanel.add(compressionPanel);
		miscPanel.add(Box.createVerticalGlue());
		miscPanel.add(orientationLabelPanel);
		miscPanel.add(Box.createVerticalStrut(4));
		miscPanel.add(orientationPanel);
		miscPanel.add(Box.createVerticalGlue());
		miscPanel.setBackground(Color.LIGHT_GRAY);

		return miscPanel;
	}

	/**
	 * Builds the Reslice tab, seeding every field from the loaded volume: voxel sizes, image
	 * dimensions, a start of 0 on each axis, series length and point size. The voxel, dimension
	 * and start fields report Enter to actionPerformed for normalization.
	 */
	private JPanel buildResliceTabUI() {
		ImageDimensions id = viewer.getVolume().getImageDimensions();
		VoxelDimensions vd = viewer.getVolume().getVoxelDimensions();

		// VoxelSize Label
		JLabel voxSizeLabel = new JLabel("Voxel Size (mm)", JLabel.CENTER);
		voxSizeLabel.setFont(MangoStyle.FONT_BOLD);

		JPanel voxSizeLabelPanel = new JPanel();
		voxSizeLabelPanel.setLayout(new BoxLayout(voxSizeLabelPanel,
				BoxLayout.X_AXIS));
		voxSizeLabelPanel.add(Box.createHorizontalGlue());
		voxSizeLabelPanel.add(voxSizeLabel);
		voxSizeLabelPanel.add(Box.createHorizontalGlue());
		voxSizeLabelPanel.setBackground(Color.LIGHT_GRAY);

		// Voxel X Y Z labels
		JLabel voxSizeLabelX = new JLabel("X");
		voxSizeLabelX.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 1));

		JLabel voxSizeLabelY = new JLabel("Y");
		voxSizeLabelY.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 1));

		JLabel voxSizeLabelZ = new JLabel("Z");
		voxSizeLabelZ.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 1));

		// Voxel X Y Z sizes (fields)
		voxSizeX = new MangoTextField(String.valueOf(vd.getXSize()), 3, this,
				true);
		voxSizeX.setActionCommand(ACTION_VOX_X);
		voxSizeX.addActionListener(this);
		// The caret is placed at 0 so a long value shows its leading digits in the three-column
		// field.
		voxSizeX.setCaretPosition(0);
		// Capping the maximum size at the preferred size keeps BoxLayout from stretching the field
		// across the row.
		voxSizeX.setMaximumSize(voxSizeX.getPreferredSize());

		voxSizeY = new MangoTextField(String.valueOf(vd.getYSize()), 3, this,
				true);
		voxSizeY.setActionCommand(ACTION_VOX_Y);
		voxSizeY.addActionListener(this);
		voxSizeY.setCaretPosition(0);
		voxSizeY.setMaximumSize(voxSizeY.getPreferredSize());

		voxSizeZ = new MangoTextField(String.valueOf(vd.getZSize()), 3, this,
				true);
		voxSizeZ.setActionCommand(ACTION_VOX_Z);
		voxSizeZ.addActionListener(this);
		voxSizeZ.setCaretPosition(0);
		voxSizeZ.setMaximumSize(voxSizeZ.getPreferredSize());

		// Voxel X Y Z panels
		JPanel voxSizePanelX = new JPanel();
		voxSizePanelX.setLayout(new BoxLayout(voxSizePanelX, BoxLayout.X_AXIS));
		voxSizePanelX.add(Box.createHorizontalGlue());
		voxSizePanelX.add(voxSizeLabelX);
		voxSizePanelX.add(voxSizeX);
		voxSizePanelX.add(Box.createHorizontalGlue());
		voxSizePanelX.setBackground(Color.LIGHT_GRAY);

		JPanel voxSizePanelY = new JPanel();
		voxSizePanelY.setLayout(new BoxLayout(voxSizePanelY, BoxLayout.X_AXIS));
		voxSizePanelY.add(Box.createHorizontalGlue());
		voxSizePanelY.add(voxSizeLabelY);
		voxSizePanelY.add(voxSizeY);
		voxSizePanelY.add(Box.createHorizontalGlue());
		voxSizePanelY.setBackground(Color.LIGHT_GRAY);

		JPanel voxSizePanelZ = new JPanel();
		voxSizePanelZ.setLayout(new BoxLayout(voxSizePanelZ, BoxLayout.X_AXIS));
		voxSizePanelZ.add(Box.createHorizontalGlue());
		voxSizePanelZ.add(voxSizeLabelZ);
		voxSizePanelZ.add(voxSizeZ);
		voxSizePanelZ.add(Box.createHorizontalGlue());
		voxSizePanelZ.setBackground(Color.LIGHT_GRAY);

		// Voxel X Y Z panel combined
		JPanel voxSizesPanel = new JPanel();
		voxSizesPanel.setLayout(new BoxLayout(voxSizesPanel, BoxLayout.X_AXIS));
		voxSizesPanel.add(Box.createHorizontalGlue());
		voxSizesPanel.add(voxSizePanelX);
		voxSizesPanel.add(voxSizePanelY);
		voxSizesPanel.add(voxSizePanelZ);
		voxSizesPanel.add(Box.createHorizontalGlue());
		voxSizesPanel.setBackground(Color.LIGHT_GRAY);

		// Voxel size panel combined with label above
		JPanel voxSizePanel = new JPanel();
		voxSizePanel.setLayout(new BoxLayout(voxSizePanel, BoxLayout.Y_AXIS));
		voxSizePanel.add(voxSizeLabelPanel);
		voxSizePanel.add(voxSizesPanel);
		voxSizePanel.setBackground(Color.LIGHT_GRAY);

		// StartVoxel Label
		JLabel startLabel = new JLabel("Start Voxel", JLabel.CENTER);
		startLabel.setFont(MangoStyle.FONT_BOLD);

		JPanel startLabelPanel = new JPanel();
		startLabelPanel.setLayout(new BoxLayout(startLabelPanel, BoxLayout.X_AXIS));
		startLabelPanel.add(Box.createHorizontalGlue());
		startLabelPanel.add(startLabel);
		startLabelPanel.add(Box.createHorizontalGlue());
		startLabelPanel.setBackground(Color.LIGHT_GRAY);

		// Labels for the entries
		JLabel startLabelX = new JLabel("X");
		startLabelX.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 1));

		JLabel startLabelY = new JLabel("Y");
		startLabelY.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 1));

		JLabel startLabelZ = new JLabel("Z");
		startLabelZ.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 1));

		// Entries for the panel
		startX = new MangoTextField("0", 3, this, true);
		// All three start fields share ACTION_START, which only parses the text, so no per-axis
		// default is needed.
		startX.setActionCommand(ACTION_START);
		startX.addActionListener(this);
		startX.setCaretPosition(0);
		startX.setMaximumSize(startX.getPreferredSize());

		startY = new MangoTextField("0", 3, this, true);
		startY.setActionCommand(ACTION_START);
		startY.addActionListener(this);
		startY.setCaretPosition(0);
		startY.setMaximumSize(startY.getPreferredSize());

		startZ = new MangoTextField("0", 3, this, true);
		startZ.setActionCommand(ACTION_START);
		startZ.addActionListener(this);
		startZ.setCaretPosition(0);
		startZ.setMaximumSize(startZ.getPreferredSize());

		// Panels pairing each label with its entry
		JPanel startPanelX = new JPanel();
		startPanelX.setLayout(new BoxLayout(startPanelX, BoxLayout.X_AXIS));
		startPanelX.add(Box.createHorizontalGlue());
		startPanelX.add(startLabelX);
		startPanelX.add(startX);
		startPanelX.add(Box.createHorizontalGlue());
		startPanelX.setBackground(Color.LIGHT_GRAY);

		JPanel startPanelY = new JPanel();
		startPanelY.setLayout(new BoxLayout(startPanelY, BoxLayout.X_AXIS));
		startPanelY.add(Box.createHorizontalGlue());
		startPanelY.add(startLabelY);
		startPanelY.add(startY);
		startPanelY.add(Box.createHorizontalGlue());
		startPanelY.setBackground(Color.LIGHT_GRAY);

		JPanel startPanelZ = new JPanel();
		startPanelZ.setLayout(new BoxLayout(startPanelZ, BoxLayout.X_AXIS));
		startPanelZ.add(Box.createHorizontalGlue());
		startPanelZ.add(startLabelZ);
		startPanelZ.add(startZ);
		startPanelZ.add(Box.createHorizontalGlue());
		startPanelZ.setBackground(Color.LIGHT_GRAY);

		JPanel startsPanel = new JPanel();
		startsPanel.setLayout(new BoxLayout(startsPanel, BoxLayout.X_AXIS));
		startsPanel.add(Box.createHorizontalGlue());
		startsPanel.add(startPanelX);
		startsPanel.add(startPanelY);
		startsPanel.add(startPanelZ);
		startsPanel.add(Box.createHorizontalGlue());
		startsPanel.setBackground(Color.LIGHT_GRAY);

		JPanel startPanel = new JPanel();
		startPanel.setLayout(new BoxLayout(startPanel, BoxLayout.Y_AXIS));
		startPanel.add(startLabelPanel);
		startPanel.add(startsPanel);
		startPanel.setBackground(Color.LIGHT_GRAY);

		// ImageDimensions Label
		JLabel dimLabel = new JLabel("Image Size (voxels)", JLabel.CENTER);
		dimLabel.setFont(MangoStyle.FONT_BOLD);

		JPanel dimLabelPanel = new JPanel();
		dimLabelPanel.setLayout(new BoxLayout(dimLabelPanel, BoxLayout.X_AXIS));
		dimLabelPanel.add(Box.createHorizontalGlue());
		dimLabelPanel.add(dimLabel);
		dimLabelPanel.add(Box.createHorizontalGlue());
		dimLabelPanel.setBackground(Color.LIGHT_GRAY);

		// Labels for the individual entries
		JLabel dimLabelX = new JLabel("X");
		dimLabelX.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 1));

		JLabel dimLabelY = new JLabel("Y");
		dimLabelY.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 1));

		JLabel dimLabelZ = new JLabel("Z");
		dimLabelZ.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 1));

		JLabel dimLabelT = new JLabel("T");
		dimLabelT.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 1));

		// Individual entries
		dimX = new MangoTextField(String.valueOf(id.getX()), 3, this, true);
		dimX.setActionCommand(ACTION_DIM_X);
		dimX.addActionListener(this);
		dimX.setCaretPosition(0);
		dimX.setMaximumSize(dimX.getPreferredSize());

		dimY = new MangoTextField(String.valueOf(id.getY()), 3, this, true);
		dimY.setActionCommand(ACTION_DIM_Y);
		dimY.addActionListener(this);
		dimY.setCaretPosition(0);
		dimY.setMaximumSize(dimY.getPreferredSize());

		dimZ = new MangoTextField(String.valueOf(id.getZ()), 3, this, true);
		dimZ.setActionCommand(ACTION_DIM_Z);
		dimZ.addActionListener(this);
		dimZ.setCaretPosition(0);
		dimZ.setMaximumSize(dimZ.getPreferredSize());

		// Panels pairing each label with its entry
		JPanel dimPanelX = new JPanel();
		dimPanelX.setLayout(new BoxLayout(dimPanelX, BoxLayout.X_AXIS));
		dimPanelX.add(Box.createHorizontalGlue());
		dimPanelX.add(dimLabelX);
		dimPanelX.add(dimX);
		dimPanelX.add(Box.createHorizontalGlue());
		dimPanelX.setBackground(Color.LIGHT_GRAY);

		JPanel dimPanelY = new JPanel();
		dimPanelY.setLayout(new BoxLayout(dimPanelY, BoxLayout.X_AXIS));
		dimPanelY.add(Box.createHorizontalGlue());
		dimPanelY.add(dimLabelY);
		dimPanelY.add(dimY);
		dimPanelY.add(Box.createHorizontalGlue());
		dimPanelY.setBackground(Color.LIGHT_GRAY);

		JPanel dimPanelZ = new JPanel();
		dimPanelZ.setLayout(new BoxLayout(dimPanelZ, BoxLayout.X_AXIS));
		dimPanelZ.add(Box.createHorizontalGlue());
		dimPanelZ.add(dimLabelZ);
		dimPanelZ.add(dimZ);
		dimPanelZ.add(Box.createHorizontalGlue());
		dimPanelZ.setBackground(Color.LIGHT_GRAY);

		// Put all the entries together
		JPanel dimsPanel = new JPanel();
		dimsPanel.setLayout(new BoxLayout(dimsPanel, BoxLayout.X_AXIS));
		dimsPanel.add(Box.createHorizontalGlue());
		dimsPanel.add(dimPanelX);
		dimsPanel.add(dimPanelY);
		dimsPanel.add(dimPanelZ);
		dimsPanel.add(Box.createHorizontalGlue());
		dimsPanel.setBackground(Color.LIGHT_GRAY);

		// Add the label on top of all
		JPanel dimPanel = new JPanel();
		dimPanel.setLayout(new BoxLayout(dimPanel, BoxLayout.Y_AXIS));
		dimPanel.add(dimLabelPanel);
		dimPanel.add(dimsPanel);
		dimPanel.setBackground(Color.LIGHT_GRAY);

		// ROI picker
		roiButton = new JButton("");
		roiButton.addActionListener(this);
		roiButton.setFont(MangoStyle.FONT_SMALL);
		roiButton.setBackground(Color.LIGHT_GRAY);

		// The ROI button changes role. With an ROI present it opens the color picker so the bounds
		// can be taken from one ROI color; otherwise it resets the bounds to the full volume.
		if (viewer.getROIManager().hasROI()) {
			roiButton.setText("Set Bounds");
			roiButton.setActionCommand(ACTION_ROI_PICKER);
		} else {
			roiButton.setText("Reset");
			roiButton.setActionCommand(ACTION_RESET_BOUNDS);
		}

		// Preview button
		previewButton = new JToggleButton("Preview");
		previewButton.setActionCommand(ACTION_PREVIEW);
		previewButton.addActionListener(this);
		previewButton.setFont(MangoStyle.FONT_SMALL);
		previewButton.setEnabled(true);
		previewButton.setBackground(Color.LIGHT_GRAY);

		JPanel roiButtonPanel = new JPanel();
		roiButtonPanel.setLayout(new BoxLayout(roiButtonPanel, BoxLayout.X_AXIS));
		roiButtonPanel.add(roiButton);
		roiButtonPanel.setBackground(Color.WHITE);

		// Put the two buttons together
		JPanel roiPanel = new JPanel();
		roiPanel.setLayout(new BoxLayout(roiPanel, BoxLayout.X_AXIS));
		roiPanel.add(Box.createHorizontalGlue());
		roiPanel.add(roiButton);
		roiPanel.add(previewButton);
		roiPanel.add(Box.createHorizontalGlue());
		roiPanel.setBackground(Color.LIGHT_GRAY);

		// TimeRange labels
		JLabel timeLabel = new JLabel("Series", JLabel.CENTER);
		timeLabel.setFont(MangoStyle.FONT_BOLD);

		JPanel timeLabelPanel = new JPanel();
		timeLabelPanel.setLayout(new BoxLayout(timeLabelPanel, BoxLayout.X_AXIS));
		timeLabelPanel.add(Box.createHorizontalGlue());
		timeLabelPanel.add(timeLabel);
		timeLabelPanel.add(Box.createHorizontalGlue());
		timeLabelPanel.setBackground(Color.LIGHT_GRAY);

		// TimeRange length
		JLabel timeSizeLabel = new JLabel("Length ");

		// For variable volume timing, the series length and point size come from Header helpers
		// over the timing list instead of the plain timepoint count and TR.
		boolean isVariableTiming = viewer.getVolume().isVariableVolumeTiming();
		String timeStr = String.valueOf(viewer.getVolume().getNumTimepoints());

		if (isVariableTiming) {
			timeStr = String.valueOf(Header
					.calculateNumVolumesForVariableTiming(viewer.getVolume()
							.getVolumeTiming(), viewer.getVolume()
							.getNumTimepoints()));
		}

		timeSize = new MangoTextField(String.valueOf(timeStr), 3, this, true);
		timeSize.setActionCommand("time size");
		timeSize.addActionListener(this);
		timeSize.setCaretPosition(0);
		timeSize.setMaximumSize(timeSize.getPreferredSize());

		JPanel timeSizePanel = new JPanel();
		timeSizePanel.setLayout(new BoxLayout(timeSizePanel, BoxLayout.X_AXIS));
		timeSizePanel.add(Box.createHorizontalGlue());
		timeSizePanel.add(timeSizeLabel);
		timeSizePanel.add(timeSize);
		timeSizePanel.add(Box.createHorizontalGlue());
		timeSizePanel.setBackground(Color.LIGHT_GRAY);

		// TimeRange start
		JLabel timeStartLabel = new JLabel("Start ");
		// Displayed one-based; getSelectedImageBounds subtracts one.
		timeStart = new MangoTextField("1", 3, this, true);
		timeStart.setActionCommand("time start");
		timeStart.addActionListener(this);
		timeStart.setCaretPosition(0);
		timeStart.setMaximumSize(timeStart.getPreferredSize());

		JPanel timeStartPanel = new JPanel();
		timeStartPanel.setLayout(new BoxLayout(timeStartPanel, BoxLayout.X_AXIS));
		timeStartPanel.add(Box.createHorizontalGlue());
		timeStartPanel.add(timeStartLabel);
		timeStartPanel.add(timeStart);
		timeStartPanel.add(Box.createHorizontalGlue());
		timeStartPanel.setBackground(Color.LIGHT_GRAY);

		// TimeRange panel
		JPanel timeRangePanel = new JPanel();
		timeRangePanel.setLayout(new BoxLayout(timeRangePanel, BoxLayout.X_AXIS));
		timeRangePanel.add(Box.createHorizontalGlue());
		timeRangePanel.add(timeSizePanel);
		timeRangePanel.add(timeStartPanel);
		timeRangePanel.add(Box.createHorizontalGlue());
		timeRangePanel.setBackground(Color.LIGHT_GRAY);

		// Time TR
		JLabel timeTRLabel = new JLabel("Series Point Size (s) ");

		// Seeded with the volume's TR, which getSelectedSizeT later divides by.
		String timeTRStr = String.valueOf(viewer.getVolume().getTR());
		if (isVariableTiming) {
			timeTRStr = String.valueOf(Header
					.getSmallestVolumeTiming(viewer.getVolume()
							.getVolumeTiming()));
		}

		timeTR = new MangoTextField(String.valueOf(timeTRStr), 3, this, true);
		timeTR.setActionCommand("time tr");
		timeTR.addActionListener(this);
		timeTR.setCaretPosition(0);
		timeTR.setMaximumSize(timeTR.getPreferredSize());

		JPanel timeTRPanel = new JPanel();
		timeTRPanel.setLayout(new BoxLayout(timeTRPanel, BoxLayout.X_AXIS));
		timeTRPanel.add(Box.createHorizontalGlue());
		timeTRPanel.add(timeTRLabel);
		timeTRPanel.add(timeTR);
		timeTRPanel.add(Box.createHorizontalGlue());
		timeTRPanel.setBackground(Color.LIGHT_GRAY);

		JPanel reslicePanel = new JPanel();
		reslicePanel.setLayout(new BoxLayout(reslicePanel, BoxLayout.Y_AXIS));
		reslicePanel.setBackground(Color.LIGHT_GRAY);
		reslicePanel.add(Box.createVerticalGlue());
		reslicePanel.add(voxSizePanel);
		reslicePanel.add(Box.createVerticalStrut(4));
		reslicePanel.add(dimPanel);
		reslicePanel.add(Box.createVerticalStrut(4));
		reslicePanel.add(startPanel);
		reslicePanel.add(Box.createVerticalStrut(4));
		reslicePanel.add(roiPanel);
		reslicePanel.add(Box.createVerticalGlue());
		reslicePanel.add(timeLabelPanel);
		reslicePanel.add(Box.createVerticalStrut(4));
		reslicePanel.add(timeRangePanel);
		reslicePanel.add(Box.createVerticalStrut(4));
		reslicePanel.add(timeTRPanel);
		reslicePanel.add(Box.createVerticalGlue());

		return reslicePanel;
	}

	/**
	 * Builds the Transform tab: transform choice, output volume, threshold and mix boxes, and
	 * interpolation radios. Items are added before listeners are attached, so filling these combos
	 * fires no commands.
	 */
	private JPanel buildTransformTabUI() {

		// Transform	
		transformBox = new MangoComboBox<String>();
		transformBox.setPrototypeDisplayValue("    No Transform   ");
		transformBox.setMaximumSize(transformBox.getPreferredSize());
		// The padded labels are exact strings. updateApplyDataScaleButton compares the selection
		// to "   No Transform    ", so any change here must be made in both places.
		transformBox.addItem("   No Transform    ");
		transformBox.addItem("  Apply Transform  ");
		transformBox.addActionListener(this);
		transformBox.setActionCommand(ACTION_TRANSFORM);

		JPanel transformBoxPanel = new JPanel();
		transformBoxPanel.setLayout(new BoxLayout(transformBoxPanel, BoxLayout.X_AXIS));
		transformBoxPanel.add(Box.createHorizontalGlue());
		transformBoxPanel.add(transformBox);
		transformBoxPanel.add(Box.createHorizontalGlue());
		transformBoxPanel.setBackground(Color.LIGHT_GRAY);

		JLabel useTransformLabel = new JLabel("Transform", JLabel.CENTER);
		useTransformLabel.setFont(MangoStyle.FONT_BOLD);

		JPanel useTransformLabelPanel = new JPanel();
		useTransformLabelPanel.setLayout(new BoxLayout(useTransformLabelPanel, BoxLayout.X_AXIS));
		useTransformLabelPanel.add(Box.createHorizontalGlue());
		useTransformLabelPanel.add(useTransformLabel);
		useTransformLabelPanel.add(Box.createHorizontalGlue());
		useTransformLabelPanel.setBackground(Color.LIGHT_GRAY);

		JPanel useTransformPanel = new JPanel();
		useTransformPanel.setLayout(new BoxLayout(useTransformPanel, BoxLayout.Y_AXIS));
		useTransformPanel.add(useTransformLabelPanel);
		useTransformPanel.add(transformBoxPanel);
		useTransformPanel.setBackground(Color.LIGHT_GRAY);

		// Output Image
		overlayBox = new MangoComboBox<String>();
		overlayBox.setPrototypeDisplayValue("    No Transform   ");
		overlayBox.setMaximumSize(overlayBox.getPreferredSize());

		// Index 0 is the loaded image, and overlays follow in the overlay manager's order. So an
		// index i above 0 is overlay i-1, as getSelectedOverlay documents.
		overlayBox.addItem(StringUtilities.makeNiceImageName(viewer.getLoadedFile().getName()));

		Vector<ScreenImage> overlays = viewer.getOverlayManager().getScreenImages();
		Iterator<ScreenImage> it = overlays.iterator();
		while (it.hasNext()) {
			ScreenImage overlay = it.next();
			overlayBox.addItem(StringUtilities.makeNiceImageName(new File(overlay.getURI()).getName()));
		}

		overlayBox.addActionListener(this);
		overlayBox.setActionCommand(ACTION_OVERLAY);

		JPanel overlayBoxPanel = new JPanel();
		overlayBoxPanel.setLayout(new BoxLayout(overlayBoxPanel,
				BoxLayout.X_AXIS));
		overlayBoxPanel.add(Box.createHorizontalGlue());
		overlayBoxPanel.add(overlayBox);
		overlayBoxPanel.add(Box.createHorizontalGlue());
		overlayBoxPanel.setBackground(Color.LIGHT_GRAY);

		JLabel overlayLabel = new JLabel("Output Volume", JLabel.CENTER);
		overlayLabel.setFont(MangoStyle.FONT_BOLD);

		JPanel overlayLabelPanel = new JPanel();
		overlayLabelPanel.setLayout(new BoxLayout(overlayLabelPanel,
				BoxLayout.X_AXIS));
		overlayLabelPanel.add(Box.createHorizontalGlue());
		overlayLabelPanel.add(overlayLabel);
		overlayLabelPanel.add(Box.createHorizontalGlue());
		overlayLabelPanel.setBackground(Color.LIGHT_GRAY);

		JPanel useOverlayPanel = new JPanel();
		useOverlayPanel
				.setLayout(new BoxLayout(useOverlayPanel, BoxLayout.Y_AXIS));
		useOverlayPanel.add(overlayLabelPanel);
		useOverlayPanel.add(overlayBoxPanel);
		useOverlayPanel.setBackground(Color.LIGHT_GRAY);

		// Threshold & Mix
		threshold = new JCheckBox("Threshold");
		// Threshold only applies to an overlay output. updateThreshold disables and clears it for
		// index 0, and its state gates the mix box.
		threshold.setActionCommand(ACTION_THRESHOLD);
		threshold.addActionListener(this);
		threshold.setBackground(Color.LIGHT_GRAY);

		mix = new JCheckBox("Mix");
		mix.setActionCommand(ACTION_MIX);
		mix.addActionListener(this);
		mix.setBackground(Color.LIGHT_GRAY);

		JPanel overlayOptionsPanel = new JPanel();
		overlayOptionsPanel.setLayout(new BoxLayout(overlayOptionsPanel, BoxLayout.X_AXIS));
		overlayOptionsPanel.add(Box.createHorizontalGlue());
		overlayOptionsPanel.add(threshold);
		overlayOptionsPanel.add(mix);
		overlayOptionsPanel.add(Box.createHorizontalGlue());
		overlayOptionsPanel.setBackground(Color.LIGHT_GRAY);

		JLabel interpolationLabel = new JLabel("Interpolation");
		interpolationLabel.setFont(new Font("SansSerif", Font.BOLD, 12));

		JPanel interpLabelPanel = new JPanel();
		interpLabelPanel.setLayout(new BoxLayout(interpLabelPanel, BoxLayout.X_AXIS));
		interpLabelPanel.add(Box.createHorizontalGlue());
		interpLabelPanel.add(interpolationLabel);
		interpLabelPanel.add(Box.createHorizontalGlue());
		interpLabelPanel.setBackground(Color.LIGHT_GRAY);

		// The interpolation radios have no listeners; callers read them through isNearestNeighbor,
		// isTrilinear and isSinc.
		nearest = new JRadioButton("Nearest Neighbor");
		nearest.setBackground(Color.LIGHT_GRAY);

		JPanel nearestRadioPanel = new JPanel();
		nearestRadioPanel.setLayout(new BoxLayout(nearestRadioPanel, BoxLayout.X_AXIS));
		nearestRadioPanel.add(nearest);
		nearestRadioPanel.add(Box.createHorizontalGlue());
		nearestRadioPanel.setBackground(Color.LIGHT_GRAY);

		trilinear = new JRadioButton("Trilinear");
		trilinear.setBackground(Color.LIGHT_GRAY);

		JPanel triRadioPanel = new JPanel();
		triRadioPanel.setLayout(new BoxLayout(triRadioPanel, BoxLayout.X_AXIS));
		triRadioPanel.add(trilinear);
		triRadioPanel.add(Box.createHorizontalGlue());
		triRadioPanel.setBackground(Color.LIGHT_GRAY);

		sinc = new JRadioButton("Sinc");
		sinc.setBackground(Color.LIGHT_GRAY);

		JPanel sincRadioPanel = new JPanel();
		sincRadioPanel.setLayout(new BoxLayout(sincRadioPanel, BoxLayout.X_AXIS));
		sincRadioPanel.add(sinc);
		sincRadioPanel.add(Box.createHorizontalGlue());
		sincRadioPanel.setBackground(Color.LIGHT_GRAY);

		ButtonGroup interpGroup = new ButtonGroup();
		interpGroup.add(nearest);
		interpGroup.add(trilinear);
		interpGroup.add(sinc);

		// Trilinear is the default, matching the fall-through case of getInterpolationCode.
		trilinear.setSelected(true);

		JPanel interpTypePanel = new JPanel();
		interpTypePanel.setLayout(new BoxLayout(interpTypePanel, BoxLayout.Y_AXIS));
		interpTypePanel.setBackground(Color.LIGHT_GRAY);
		interpTypePanel.add(nearestRadioPanel);
		interpTypePanel.add(triRadioPanel);
		interpTypePanel.add(sincRadioPanel);

		JPanel transformTabPanel = new JPanel();
		transformTabPanel.setLayout(new BoxLayout(transformTabPanel,
				BoxLayout.Y_AXIS));
		transformTabPanel.setBackground(Color.LIGHT_GRAY);
		transformTabPanel.add(Box.createVerticalGlue());
		transformTabPanel.add(useTransformPanel);
		transformTabPanel.add(Box.createVerticalGlue());
		transformTabPanel.add(useOverlayPanel);
		transformTabPanel.add(Box.createVerticalStrut(2));
		transformTabPanel.add(overlayOptionsPanel);
		transformTabPanel.add(Box.createVerticalGlue());
		transformTabPanel.add(interpLabelPanel);
		transformTabPanel.add(Box.createVerticalStrut(2));
		transformTabPanel.add(interpTypePanel);
		transformTabPanel.add(Box.createVerticalGlue());

		return transformTabPanel;
	}

	/**
	 * Builds the Type tab: the format list and the byte type, bit depth and byte order groups. No
	 * radio is preselected here; verifyDatatype picks them once a format is selected.
	 */
	private JPanel buildTypeTabUI() {
		// HeaderFormat Label
		JLabel headerLabel = new JLabel("Header Format", JLabel.CENTER);
		headerLabel.setFont(MangoStyle.FONT_BOLD);

		JPanel headerLabelPanel = new JPanel();
		headerLabelPanel
				.setLayout(new BoxLayout(headerLabelPanel, BoxLayout.X_AXIS));
		headerLabelPanel.add(Box.createHorizontalGlue());
		headerLabelPanel.add(headerLabel);
		headerLabelPanel.add(Box.createHorizontalGlue());
		headerLabelPanel.setBackground(Color.LIGHT_GRAY);

		// HeaderFormat ComboBox
		formatBox = new MangoComboBox<String>();
		formatBox.setPrototypeDisplayValue("                        ");
		formatBox.setActionCommand(ACTION_FORMAT_SELECTED);
		// The listener is attached before items are added, so the first addItem, which selects
		// that item, fires ACTION_FORMAT_SELECTED. freezeActions in buildUI makes actionPerformed
		// ignore it.
		formatBox.addActionListener(this);

		// Unbounded width lets the combo span the tab while its height stays fixed.
		formatBox.setMaximumSize(new Dimension(Integer.MAX_VALUE, formatBox
				.getPreferredSize().height));
		int numWritable = Header.LOADED_WRITABLE_FORMATS.size();

		WritableHeader wh;
		// Items follow the order of Header.LOADED_WRITABLE_FORMATS and show each plugin's name,
		// which doFormatSelected later passes back to Header.makeWritableHeader.
		for (int ctr = 0; ctr < numWritable; ctr++) {
			wh = Header.LOADED_WRITABLE_FORMATS.elementAt(ctr);
			formatBox.addItem(PluginManagerDialog.getPluginName(wh));
		}

		JPanel formatBoxPanel = new JPanel();
		formatBoxPanel.setLayout(new BoxLayout(formatBoxPanel, BoxLayout.X_AXIS));
		formatBoxPanel.add(Box.createHorizontalStrut(10));
		formatBoxPanel.add(formatBox);
		formatBoxPanel.add(Box.createHorizontalStrut(10));
		formatBoxPanel.setBackground(Color.LIGHT_GRAY);

		// ImageDataType Label & byte type radios
		JLabel imageLabel = new JLabel("Data Type", JLabel.CENTER);
		imageLabel.setFont(MangoStyle.FONT_BOLD);

		JPanel imageLabelPanel = new JPanel();
		imageLabelPanel.setLayout(new BoxLayout(imageLabelPanel, BoxLayout.X_AXIS));
		imageLabelPanel.add(Box.createHorizontalGlue());
		imageLabelPanel.add(imageLabel);
		imageLabelPanel.add(Box.createHorizontalGlue());
		imageLabelPanel.setBackground(Color.LIGHT_GRAY);

		typeSigned = new JRadioButton("Integer (Signed)");
		typeSigned.setActionCommand(ACTION_TYPE_SIGNED);
		typeSigned.addActionListener(this);
		typeSigned.setBackground(Color.LIGHT_GRAY);

		JPanel typeSignedRadioPanel = new JPanel();
		typeSignedRadioPanel.setLayout(new BoxLayout(typeSignedRadioPanel, BoxLayout.X_AXIS));
		typeSignedRadioPanel.add(typeSigned);
		typeSignedRadioPanel.add(Box.createHorizontalGlue());
		typeSignedRadioPanel.setBackground(Color.LIGHT_GRAY);

		typeUnsigned = new JRadioButton("Integer (Unsigned)");
		typeUnsigned.setActionCommand(ACTION_TYPE_UNSIGNED);
		typeUnsigned.addActionListener(this);
		typeUnsigned.setBackground(Color.LIGHT_GRAY);

		JPanel typeUnsignedRadioPanel = new JPanel();
		typeUnsignedRadioPanel.setLayout(new BoxLayout(typeUnsignedRadioPanel, BoxLayout.X_AXIS));
		typeUnsignedRadioPanel.add(typeUnsigned);
		typeUnsignedRadioPanel.add(Box.createHorizontalGlue());
		typeUnsignedRadioPanel.setBackground(Color.LIGHT_GRAY);

		typeFloat = new JRadioButton("Floating Point");
		typeFloat.setActionCommand(ACTION_TYPE_FLOAT);
		typeFloat.addActionListener(this);
		typeFloat.setBackground(Color.LIGHT_GRAY);

		JPanel typeFloatRadioPanel = new JPanel();
		typeFloatRadioPanel.setLayout(new BoxLayout(typeFloatRadioPanel, BoxLayout.X_AXIS));
		typeFloatRadioPanel.add(typeFloat);
		typeFloatRadioPanel.add(Box.createHorizontalGlue());
		typeFloatRadioPanel.setBackground(Color.LIGHT_GRAY);

		ButtonGroup typeGroup = new ButtonGroup();
		typeGroup.add(typeSigned);
		typeGroup.add(typeUnsigned);
		typeGroup.add(typeFloat);

		JPanel byteTypePanel = new JPanel();
		byteTypePanel.setLayout(new BoxLayout(byteTypePanel, BoxLayout.Y_AXIS));
		byteTypePanel.setBackground(Color.LIGHT_GRAY);
		byteTypePanel.add(typeSignedRadioPanel);
		byteTypePanel.add(typeUnsignedRadioPanel);
		byteTypePanel.add(typeFloatRadioPanel);

		// BitDepth
		JLabel bitsLabel = new JLabel("Bit Depth");
		bitsLabel.setFont(MangoStyle.FONT_BOLD);

		type8 = new JRadioButton("8");
		type8.setActionCommand(ACTION_TYPE8);
		type8.addActionListener(this);
		type8.setBackground(Color.LIGHT_GRAY);

		type16 = new JRadioButton("16");
		type16.setActionCommand(ACTION_TYPE16);
		type16.addActionListener(this);
		type16.setBackground(Color.LIGHT_GRAY);

		type32 = new JRadioButton("32");
		type32.setActionCommand(ACTION_TYPE32);
		type32.addActionListener(this);
		type32.setBackground(Color.LIGHT_GRAY);

		ButtonGroup typeBytes = new ButtonGroup();
		typeBytes.add(type8);
		typeBytes.add(type16);
		typeBytes.add(type32);

		JPanel bitsTitlePanel = new JPanel();
		bitsTitlePanel.setLayout(new BoxLayout(bitsTitlePanel, BoxLayout.X_AXIS));
		bitsTitlePanel.add(bitsLabel);
		bitsTitlePanel.setBackground(Color.LIGHT_GRAY);

		JPanel bitsPanel = new JPanel();
		bitsPanel.setLayout(new BoxLayout(bitsPanel, BoxLayout.X_AXIS));
		bitsPanel.add(type8);
		bitsPanel.add(type16);
		bitsPanel.add(type32);
		bitsPanel.setBackground(Color.LIGHT_GRAY);

		// ByteOrder
		little = new JRadioButton("Little");
		little.setBackground(Color.LIGHT_GRAY);

		big = new JRadioButton("Big");
		big.setBackground(Color.LIGHT_GRAY);

		ButtonGroup orderGroup = new ButtonGroup();
		orderGroup.add(little);
		orderGroup.add(big);

		JLabel byteOrderLabel = new JLabel("Byte Order");
		byteOrderLabel.setFont(MangoStyle.FONT_BOLD);

		JPanel byteOrderTitlePanel = new JPanel();
		byteOrderTitlePanel
				.setLayout(new BoxLayout(byteOrderTitlePanel, BoxLayout.X_AXIS));
		byteOrderTitlePanel.add(byteOrderLabel);
		byteOrderTitlePanel.setBackground(Color.LIGHT_GRAY);

		JPanel byteOrderPanel = new JPanel();
		byteOrderPanel.setLayout(new BoxLayout(byteOrderPanel, BoxLayout.X_AXIS));
		byteOrderPanel.add(little);
		byteOrderPanel.add(big);
		byteOrderPanel.setBackground(Color.LIGHT_GRAY);

		JPanel imageTypePanel = new JPanel();
		imageTypePanel.setLayout(new BoxLayout(imageTypePanel, BoxLayout.Y_AXIS));
		imageTypePanel.add(Box.createVerticalGlue());
		imageTypePanel.add(headerLabelPanel);
		imageTypePanel.add(Box.createVerticalStrut(2));
		imageTypePanel.add(formatBoxPanel);
		imageTypePanel.add(Box.createVerticalGlue());
		imageTypePanel.add(imageLabelPanel);
		imageTypePanel.add(Box.createVerticalStrut(2));
		imageTypePanel.add(byteTypePanel);
		imageTypePanel.add(Box.createVerticalGlue());
		imageTypePanel.add(bitsTitlePanel);
		imageTypePanel.add(Box.createVerticalStrut(2));
		imageTypePanel.add(bitsPanel);
		imageTypePanel.add(Box.createVerticalGlue());
		imageTypePanel.add(byteOrderTitlePanel);
		imageTypePanel.add(Box.createVerticalStrut(2));
		imageTypePanel.add(byteOrderPanel);
		imageTypePanel.add(Box.createVerticalGlue());
		imageTypePanel.setBackground(Color.LIGHT_GRAY);
		return imageTypePanel;
	}

	/**
	 * Order matters throughout. The name field is located first for the filename logic, the output
	 * format is resolved before any tab is built, and the tabs are built frozen before
	 * initialization runs.
	 */
	private void buildUI() {
		// Finds the chooser's own file name field. It may be null, which getSelectedFilename and
		// doROIButtonChosen check for.
		textField = (JTextField) SwingWidgetUtilities.findComponentOfType(this,
				JTextField.class);

		loadedHeaderFormat = viewer.getVolume().getLoadedHeaderType();
		// A loaded type that no writer handles falls back to NIFTI, both as the header object and
		// as the name.
		currentOutputFormat = Header.makeWritableHeader(loadedHeaderFormat);
		if (currentOutputFormat == null) {
			currentOutputFormat = new NIFTI();
			loadedHeaderFormat = "NIFTI";
		}

		// general UI preparation
		freezeActions = true;
		
		// build and assemble all panels
		JPanel typeTabPanel = buildTypeTabUI();
		JPanel resliceTabPanel = buildResliceTabUI();
		JPanel transformTabPanel = buildTransformTabUI();
		JPanel miscTabPanel = buildMiscTabUI();

		JTabbedPane saveOptionPanelOut = null;
		
		// Tabs sit on the left on Mac and on top elsewhere, with matching preferred sizes taken
		// from the size constants.
		if (Platform.MAC) {
			saveOptionPanelOut = new JTabbedPane(JTabbedPane.LEFT);
		} else {
			saveOptionPanelOut = new JTabbedPane(JTabbedPane.TOP);
		}

		saveOptionPanelOut.addTab("Type", typeTabPanel);
		saveOptionPanelOut.addTab("Reslice", resliceTabPanel);
		saveOptionPanelOut.addTab("Transform", transformTabPanel);
		saveOptionPanelOut.addTab("Misc", miscTabPanel);

		saveOptionPanelOut.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
		saveOptionPanelOut.setPreferredSize(Platform.MAC ? ACCESSORY_SIZE_MAC : ACCESSORY_SIZE);

		setAccessory(saveOptionPanelOut);
		
		// prepare generic UI
		resetChoosableFileFilters();
		// Standard save setup: files only, single selection, and default filters after the reset.
		setFileSelectionMode(JFileChooser.FILES_ONLY);
		setDialogType(JFileChooser.SAVE_DIALOG);
		setMultiSelectionEnabled(false);
		setDialogTitle("Save As");
		setPreferredSize(Platform.MAC ? START_SIZE_MAC : START_SIZE);

		// initialization
		freezeActions = false;

		// Actions are unfrozen before selecting, so a resulting ACTION_FORMAT_SELECTED is handled.
		// The selection uses the header type name, falling back to "NIFTI" when no writer exists.
		if (Header.makeWritableHeader(loadedHeaderFormat) != null) {
			formatBox.setSelectedItem(loadedHeaderFormat);
		} else {
			formatBox.setSelectedItem("NIFTI");
		}

		// The loaded file is selected first so doFormatSelected rewrites its extension. The
		// explicit doFormatSelected runs the format chain even when the combo fires nothing.
		// Transforms and the overlay box come next, and the folder is set last.
		initializeSelectedFile();
		doFormatSelected();
		initializeTransforms();
		initializeOverlayBox();
		initializeSelectedFolder();
	}

	private void closePopups() {
		// Hides and forgets the ROI popup so the next toggle opens a fresh one.
		if (popupROI != null) {
			popupROI.hide();
			popupROI = null;
		}
	}

	private boolean contains(int[] array, int value) {
		// Linear scan; an empty array gives false.
		for (int element : array) {
			if (element == value) {
				return true;
			}
		}
		return false;
	}

	private void doROIButtonChosen(int colorNum) {
		// A color index of -1 restores the full volume; any other index takes the bounds of that
		// ROI color. Voxel sizes are reset to the volume's own in both cases.
		int roiColor = colorNum;
		if (roiColor == -1) {
			VoxelDimensions vd = viewer.getVolume().getVoxelDimensions();
			voxSizeX.setText(String.valueOf(vd.getXSize()));
			voxSizeY.setText(String.valueOf(vd.getYSize()));
			voxSizeZ.setText(String.valueOf(vd.getZSize()));

			ImageDimensions id = viewer.getVolume().getImageDimensions();
			dimX.setText(String.valueOf(id.getX()));
			dimY.setText(String.valueOf(id.getY()));
			dimZ.setText(String.valueOf(id.getZ()));

			startX.setText("0");
			startY.setText("0");
			startZ.setText("0");
		} else {
			VoxelDimensions vd = viewer.getVolume().getVoxelDimensions();
			voxSizeX.setText(String.valueOf(vd.getXSize()));
			voxSizeY.setText(String.valueOf(vd.getYSize()));
			voxSizeZ.setText(String.valueOf(vd.getZSize()));

			// The ROI manager is queried with a one-bit mask, so color 3 asks for mask 8. Sizes
			// are inclusive: minX 10 and maxX 29 give dimX 20 and startX 10.
			ImageBounds ib = viewer.getROIManager().getROIBounds(1L << roiColor);
			dimX.setText(String.valueOf(ib.getMaxX() - ib.getMinX() + 1));
			dimY.setText(String.valueOf(ib.getMaxY() - ib.getMinY() + 1));
			dimZ.setText(String.valueOf(ib.getMaxZ() - ib.getMinZ() + 1));

			startX.setText(String.valueOf(ib.getMinX()));
			startY.setText(String.valueOf(ib.getMinY()));
			startZ.setText(String.valueOf(ib.getMinZ()));
		}

		// Repaints the chooser's name field after the reslice fields change.
		if (textField != null) {
			textField.repaint();
		}

		// Pushes the new bounds only while preview is on.
		if (previewButton.isSelected()) {
			updatePreview();
		}
	}
	
	/**
	 * Tries to pick a float type the format can write, based on the volume's current type. With
	 * matchOnly it only tries when the volume itself is float, byte type 4, the code
	 * getSelectedFileImageType uses for float. It keeps the volume's width when supported, else
	 * uses 32 bits. A return of true means the radios were set.
	 */
	private boolean findBestFloatDatatype(WritableHeader wh, boolean matchOnly) {
		int byteType = viewer.getVolume().getImageType().getByteType();
		int numBytes = viewer.getVolume().getImageType().getNumBytesPerVoxel();
		int[] numBytesSupported = wh.getSupportedBytesForType(4);

		if (matchOnly && (byteType != 4)) {
			// only attempt to match the same type
		} else if (CollectionUtilities.isNotEmpty(numBytesSupported)) {
			if (contains(numBytesSupported, numBytes)) {
				typeFloat.setSelected(true);
				getDatatypeRadioButton(numBytes).setSelected(true);
				return true;
			} else if (contains(numBytesSupported, 4)) {
				typeFloat.setSelected(true);
				type32.setSelected(true);
				return true;
			}
		}

		return false;
	}

	/**
	 * Same scheme for signed integers: with matchOnly, it only tries when the volume is signed,
	 * code 2. Width preference is the volume's own, then 16, 32 and 8 bits. For example, an 8-bit
	 * volume and a format listing {2, 4} end at signed 16.
	 */
	private boolean findBestSignedIntegerDatatype(WritableHeader wh, boolean matchOnly) {
		int byteType = viewer.getVolume().getImageType().getByteType();
		int numBytes = viewer.getVolume().getImageType().getNumBytesPerVoxel();
		int[] numBytesSupported = wh.getSupportedBytesForType(2);

		if (matchOnly && (byteType != 2)) {
			// only attempt to match the same type
		} else if (CollectionUtilities.isNotEmpty(numBytesSupported)) {
			if (contains(numBytesSupported, numBytes)) {
				typeSigned.setSelected(true);
				getDatatypeRadioButton(numBytes).setSelected(true);
                                return true;
			} else if (contains(numBytesSupported, 2)) {
				typeSigned.setSelected(true);
				type16.setSelected(true);
				return true;
			} else if (contains(numBytesSupported, 4)) {
				typeSigned.setSelected(true);
				type32.setSelected(true);
				return true;
			} else if (contains(numBytesSupported, 1)) {
				typeSigned.setSelected(true);
				type8.setSelected(true);
				return true;
			}
		}

		return false;
	}

	/**
	 * Mirror of the signed search for unsigned integers, code 3, with the same width preference.
	 */
	private boolean findBestUnsignedIntegerDatatype(WritableHeader wh, boolean matchOnly) {
		int byteType = viewer.getVolume().getImageType().getByteType();
		int numBytes = viewer.getVolume().getImageType().getNumBytesPerVoxel();
		int[] numBytesSupported = wh.getSupportedBytesForType(3);

		if (matchOnly && (byteType != 3)) {
			// only attempt to match the same type
		} else if (CollectionUtilities.isNotEmpty(numBytesSupported)) {
			if (contains(numBytesSupported, numBytes)) {
				typeUnsigned.setSelected(true);
				getDatatypeRadioButton(numBytes).setSelected(true);
                                return true;
			} else if (contains(numBytesSupported, 2)) {
				typeUnsigned.setSelected(true);
				type16.setSelected(true);
				return true;
			} else if (contains(numBytesSupported, 4)) {
				typeUnsigned.setSelected(true);
				type32.setSelected(true);
				return true;
			} else if (contains(numBytesSupported, 1)) {
				typeUnsigned.setSelected(true);
				type8.setSelected(true);
				return true;
			}
		}

		return false;
	}

	/**
	 * Maps a width in bytes to its bit-depth radio; any other width gives null.
	 */
	private JRadioButton getDatatypeRadioButton(int numBytes) {
		if (numBytes == 1) {
			return type8;
		} else if (numBytes == 2) {
			return type16;
		} else if (numBytes == 4) {
			return type32;
		}
		return null;
	}

	/**
	 * The save folder is the loaded file's folder, except when that is the platform temp folder,
	 * where the last load directory is used instead.
	 */
	private void initializeSelectedFolder() {
		File loadedFile = viewer.getLoadedFile();
		File folder = loadedFile.getParentFile();
		if (folder.equals(Platform.getTempDir())) {
			setCurrentDirectory(new File(mango.getLoadFileDirectory()));
		} else {
			setCurrentDirectory(folder);
		}
	}

	private void initializeSelectedFile() {
		// Starts from the loaded file's name; doFormatSelected then swaps its extension for the
		// chosen format's.
		setSelectedFile(viewer.getLoadedFile());
	}

	/**
	 * Sets the same field values as doROIButtonChosen with -1: the volume's voxel sizes, its full
	 * dimensions and a zero start.
	 */
	private void resetResliceBounds() {
		// Voxel size
		VoxelDimensions vd = viewer.getVolume().getVoxelDimensions();
		voxSizeX.setText(String.valueOf(vd.getXSize()));
		voxSizeY.setText(String.valueOf(vd.getYSize()));
		voxSizeZ.setText(String.valueOf(vd.getZSize()));

		// Image Dimensions
		ImageDimensions id = viewer.getVolume().getImageDimensions();
		dimX.setText(String.valueOf(id.getX()));
		dimY.setText(String.valueOf(id.getY()));
		dimZ.setText(String.valueOf(id.getZ()));

		// Starting position
		startX.setText("0");
		startY.setText("0");
		startZ.setText("0");
	}

	private void showROIColorPicker() {
		// The popup is placed at the button's screen position plus 35 pixels down, so the button
		// must be showing. The chooser passes itself so the picker can call back colorSelected and
		// closeColorPickerPopup.
		popupROI = PopupFactory.getSharedInstance().getPopup(roiButton, new MangoColorPicker(
				viewer.getROIManager(), this, viewer.getROIManager(), 
				viewer.getROIManager().getBuffer().getMaximumColors(), false),
				roiButton.getLocationOnScreen().x,
				roiButton.getLocationOnScreen().y + 35);

		popupROI.show();
	}

	private void toggleROIColorChooser() {
		// A second press closes the open picker instead of stacking another popup.
		if (popupROI != null) {
			popupROI.hide();
			popupROI = null;
		} else {
			showROIColorPicker();
		}
	}

	/**
	 * Decides whether raw values must be rescaled by the data scales on write. When the volume has
	 * a global data scale nothing changes here, apart from the maintainZero refresh at the end.
	 */
	private void updateApplyDataScaleButton() {
		ImageType itImage = viewer.getVolume().getImageType();
		ImageType itSelected = getSelectedFileImageType();
		int byteTypeImage = itImage.getByteType();
		int byteTypeSelected = itSelected.getByteType();
		int numBytesImage = itImage.getNumBytesPerVoxel();
		int numBytesSelected = itSelected.getNumBytesPerVoxel();

		if (!viewer.getVolume().hasGlobalDataScale()) {
			// Rules in priority order. A same-width integer sign change below 32 bits turns
			// scaling off, for example 16-bit signed to 16-bit unsigned. Mix or fit precision
			// turns it on. Default data scales turn it off.
			if ((numBytesSelected == numBytesImage) && itImage.isInteger() && itSelected.isInteger()
                                && (byteTypeImage != byteTypeSelected) && (numBytesImage < 4)) {
				applyDataScales.setSelected(false);
			} else if (mix.isSelected()) {
				applyDataScales.setSelected(true);
			} else if (fitPrecision.isSelected()) {
				applyDataScales.setSelected(true);
			} else if (viewer.getVolume().hasDefaultDataScales()) {
				applyDataScales.setSelected(false);
			} else {
				
				// Remaining case: scaling is forced on when the transform is applied, the
				// orientation differs from the volume's, or the format cannot hold several data
				// scales. Otherwise the current state is left as is.
				boolean transformBoxEqualsDefault = (transformBox.getSelectedItem() != null) && ((String)transformBox.getSelectedItem()).equals("   No Transform    ");
				
				boolean orientationEqualsDefault = true;
				
				
				// Stays true if the plugin lacks the method, so such plugins are treated as not
				// supporting several scales.
				boolean headerTypeNotSupportSlicewiseScales = true;
				
				try {
					headerTypeNotSupportSlicewiseScales = !currentOutputFormat.isSupportedMultipleDataScales();
				} catch (AbstractMethodError err) {
					AppLogger.warn("This plugin is missing required methods and should be updated. (" + err.getMessage() + ")");
				} catch (NoSuchMethodError err) {
					AppLogger.warn("This plugin is missing required methods and should be updated.. (" + err.getMessage() + ")");
				}
				
				if (usesCustomOrientation()) {
					orientationEqualsDefault = viewer.getVolume().getOrientationString().equals(orientationCustom.getSelectedItem());
				} else {
					String orientationString = viewer.getVolume().getOrientationString();
					// Standard mode compares the two halves of the volume orientation string, such
					// as "XYZ" and "+++" of "XYZ+++", with the two combos.
					boolean orientation1EqualsDefault = orientationString.substring(0, 3).equals(orientation1.getSelectedItem());
					boolean orientation2EqualsDefault = orientationString.substring(3).equals(orientation2.getSelectedItem());
					orientationEqualsDefault = orientation1EqualsDefault && orientation2EqualsDefault;
				}
	
				if (!transformBoxEqualsDefault || !orientationEqualsDefault || headerTypeNotSupportSlicewiseScales) {
					applyDataScales.setSelected(true);
				}
			}
		}

		updateMaintainZero();
	}
	
	private void updateCompression() {
		// Enablement and default both follow the format, so switching formats discards the user's
		// previous GZIP choice.
		compression.setEnabled(currentOutputFormat.canCompress());
		compression.setSelected(currentOutputFormat.canCompress());
	}

	/**
	 * Reconciles the radios after the user click named by command, so the selected byte type and
	 * width stay writable by the format. While the freeze flag is set, only updateMixed runs.
	 */
	private void updateDatatype(WritableHeader wh, String command) {
		if (!freezeDatatypeChanges) {
			freezeDatatypeChanges = true;
			int[] bytes;
			if (command.equals(ACTION_TYPE_FLOAT)) {
				// Float is only offered at 32 bits here. If the format cannot write 4-byte float,
				// verifyDatatype picks the best supported type instead.
				type32.setSelected(true);
				bytes = wh.getSupportedBytesForType(4);
				boolean supported = false;
				if (CollectionUtilities.isNotEmpty(bytes)) {
					for (int b : bytes) {
						if (b == 4) {
							supported = true;
						}
					}
				}
				if (!supported) {
					verifyDatatype(wh);
				}
			} else if (command.equals(ACTION_TYPE_SIGNED)) {
				bytes = wh.getSupportedBytesForType(2);
				// Keeps the current width if the format supports signed at that width; otherwise
				// takes the first listed width when it is 1, 2 or 4 bytes. Any other first entry,
				// or an empty list, falls back to verifyDatatype. For example, signed at 8 bits
				// with supported {2, 4} switches to 16 bits.
				int numBytesSelected = getSelectedFileImageType().getNumBytesPerVoxel();
				boolean supported = false;
				if (CollectionUtilities.isNotEmpty(bytes)) {
					for (int b : bytes) {
						if (b == numBytesSelected) {
							supported = true;
						}
					}
				}
				if (!supported) {
					if (CollectionUtilities.isNotEmpty(bytes)) {
						if (bytes[0] == 1) {
							type8.setSelected(true);
						} else if (bytes[0] == 2) {
							type16.setSelected(true);
						} else if (bytes[0] == 4) {
							type32.setSelected(true);
						} else {
							verifyDatatype(wh);
						}
					} else {
						verifyDatatype(wh);
					}
				}
			} else if (command.equals(ACTION_TYPE_UNSIGNED)) {
				bytes = wh.getSupportedBytesForType(3);
				// Same logic as the signed branch, applied to unsigned widths.
				int numBytesSelected = getSelectedFileImageType().getNumBytesPerVoxel();
				boolean supported = false;
				if (CollectionUtilities.isNotEmpty(bytes)) {
					for (int b : bytes) {
						if (b == numBytesSelected) {
							supported = true;
						}
					}
				}
				if (!supported) {
					if (CollectionUtilities.isNotEmpty(bytes)) {
						if (bytes[0] == 1) {
							type8.setSelected(true);
						} else if (bytes[0] == 2) {
							type16.setSelected(true);
						} else if (bytes[0] == 4) {
							type32.setSelected(true);
						} else {
							verifyDatatype(wh);
						}
					} else {
						verifyDatatype(wh);
					}
				}
			} else if (command.equals(ACTION_TYPE8)) {
				// There is no 8-bit or 16-bit float option, so float is swapped for signed before
				// the check; the 32-bit branch below keeps float.
				if (typeFloat.isSelected()) {
					typeSigned.setSelected(true);
				}
                                // Keeps the byte type if the format allows it at one byte;
                                // otherwise takes the first listed type code, where 2 selects
                                // signed, 3 unsigned and 4 float. For example, signed 8-bit with
                                // types {3} becomes unsigned 8-bit.
                                int[] types = wh.getSupportedTypesForBytes(1);
				int byteTypeSelected = getSelectedFileImageType().getByteType();
				boolean supported = false;
				if (CollectionUtilities.isNotEmpty(types)) {
					for (int type : types) {
						if (type == byteTypeSelected) {
							supported = true;
						}
					}
				}
				if (!supported) {
					if (CollectionUtilities.isNotEmpty(types)) {
						if (types[0] == 2) {
							typeSigned.setSelected(true);
						} else if (types[0] == 3) {
							typeUnsigned.setSelected(true);
						} else if (types[0] == 4) {
							typeFloat.setSelected(true);
						} else {
							verifyDatatype(wh);
						}
					} else {
						verifyDatatype(wh);
					}
				}
			} else if (command.equals(ACTION_TYPE16)) {
				if (typeFloat.isSelected()) {
					typeSigned.setSelected(true);
				}
				// Same as the 8-bit branch, checked against two-byte types; a float selection has
				// already become signed.
				int[] types = wh.getSupportedTypesForBytes(2);
				int byteTypeSelected = getSelectedFileImageType().getByteType();
				boolean supported = false;
				if (CollectionUtilities.isNotEmpty(types)) {
					for (int type : types) {
						if (type == byteTypeSelected) {
							supported = true;
						}
					}
				}
				if (!supported) {
					if (CollectionUtilities.isNotEmpty(types)) {
						if (types[0] == 2) {
							typeSigned.setSelected(true);
						} else if (types[0] == 3) {
							typeUnsigned.setSelected(true);
						} else if (types[0] == 4) {
							typeFloat.setSelected(true);
						} else {
							verifyDatatype(wh);
						}
					} else {
						verifyDatatype(wh);
					}
				}
			} else if (command.equals(ACTION_TYPE32)) {
				// At 32 bits float stays allowed, so the current type is only changed if the
				// format lacks it at four bytes.
				int[] types = wh.getSupportedTypesForBytes(4);
				int byteTypeSelected = getSelectedFileImageType().getByteType();
				boolean supported = false;
				if (CollectionUtilities.isNotEmpty(types)) {
					for (int type : types) {
						if (type == byteTypeSelected) {
							supported = true;
						}
					}
				}
				if (!supported) {
					if (CollectionUtilities.isNotEmpty(types)) {
						if (types[0] == 2) {
							typeSigned.setSelected(true);
						} else if (types[0] == 3) {
							typeUnsigned.setSelected(true);
						} else if (types[0] == 4) {
							typeFloat.setSelected(true);
						} else {
							verifyDatatype(wh);
						}
					} else {
						verifyDatatype(wh);
					}
				}
			}
			// Byte order mirrors updateEndianness. One byte has no order, and the choice is only
			// open when the format can write both orders; otherwise big is forced if supported,
			// else little.
			boolean enableByteOrders = !type8.isSelected();
			
			boolean bigEndianSupported = false;
			boolean littleEndianSupported = false;
			
			// If the plugin lacks these methods, both flags stay false, so little is forced and
			// both radios are disabled.
			try {
				bigEndianSupported = wh.isSupportedBigEndian();
				littleEndianSupported = wh.isSupportedLittleEndian();
			} catch (AbstractMethodError err) {
				AppLogger.warn("This plugin is missing required methods and should be updated. (" + err.getMessage() + ")");
			} catch (NoSuchMethodError err) {
				AppLogger.warn("This plugin is missing required methods and should be updated. (" + err.getMessage() + ")");
			}
			
			enableByteOrders &= bigEndianSupported && littleEndianSupported;

			if (!enableByteOrders) {
				if (bigEndianSupported) {
					big.setSelected(true);
				} else {
					little.setSelected(true);
				}
			}

			little.setEnabled(enableByteOrders);
			big.setEnabled(enableByteOrders);

			// Cleared before updateMixed so the next user click is handled again.
			freezeDatatypeChanges = false;
		}
		updateMixed();
	}

	/**
	 * Decides whether values must be rescaled to fit the chosen type, setting fitPrecision and
	 * applyDataScales together. Cases in order: mix on means no fit but apply scales; a narrower
	 * type, such as a 16-bit volume written at 8 bits, means fit; 32-bit integer output from a
	 * float volume means fit.
	 */
	private void updateFitPrecision() {
		ImageType itImage = viewer.getVolume().getImageType();
		ImageType itSelected = getSelectedFileImageType();
		int byteTypeImage = itImage.getByteType();
		int byteTypeSelected = itSelected.getByteType();
		int numBytesImage = itImage.getNumBytesPerVoxel();
		int numBytesSelected = itSelected.getNumBytesPerVoxel();
		if (mix.isSelected()) {
			fitPrecision.setSelected(false);
			applyDataScales.setSelected(true);
		} else if (numBytesSelected < numBytesImage) {
			fitPrecision.setSelected(true);
			applyDataScales.setSelected(true);
		} else if (type32.isSelected() && !typeFloat.isSelected()
				&& (byteTypeImage == 4)) {
			fitPrecision.setSelected(true);
			applyDataScales.setSelected(true);
		} else if ((numBytesSelected == numBytesImage) && itImage.isInteger() && itSelected.isInteger()
                            && (byteTypeImage != byteTypeSelected) && (numBytesImage < 4)) {
			// A same-width integer sign change below 32 bits, such as 8-bit unsigned to 8-bit
			// signed, fits precision without applying data scales.
			fitPrecision.setSelected(true);
                        applyDataScales.setSelected(false);
		} else {
			// Otherwise it fits only when the volume's disk value range does not fit the chosen
			// type's limits, and never for float output. For example, disk values from 0 to 300
			// exceed an integer type whose maximum is 255, so both boxes turn on.
			ImageType it = getSelectedFileImageType();
			double typeMax = it.getTypeMax(false);
			double typeMin = it.getTypeMin(false);
			double imageMin = viewer.getVolume().getMinImageDiskValue();
			double imageMax = viewer.getVolume().getMaxImageDiskValue();
			double imageRange = imageMax - imageMin;
			double typeRange = typeMax - typeMin;
			fitPrecision.setSelected(
				(
					(imageRange > typeRange) || (imageMin < typeMin) || (imageMax > typeMax)
				) && (
					it.getByteType() != 4
				)
			);
			applyDataScales.setSelected(
				(
					(imageRange > typeRange) || (imageMin < typeMin) || (imageMax > typeMax)
				) && (
					it.getByteType() != 4
				)
			);
		}

		// maintainZero depends on the new fitPrecision state.
		updateMaintainZero();
	}

	/**
	 * maintainZero is editable only when fit precision is on and the format can store an
	 * intercept. Without fit precision it is cleared; with fit precision but no intercept support
	 * it is forced on.
	 */
	private void updateMaintainZero() {
		boolean supportsDataScaleIntercept = true;
		
		try {
			// Defaults to true when the plugin lacks the method, so such plugins leave the box
			// editable.
			supportsDataScaleIntercept = currentOutputFormat.isSupportedDataScaleIntercept();
		} catch (AbstractMethodError err) {
			AppLogger.warn("This plugin is missing required methods and should be updated. (" + err.getMessage() + ")");
		} catch (NoSuchMethodError err) {
			AppLogger.warn("This plugin is missing required methods and should be updated. (" + err.getMessage() + ")");
		}
		
		maintainZero.setEnabled(fitPrecision.isSelected() && supportsDataScaleIntercept);

		if (!fitPrecision.isSelected()) {
			maintainZero.setSelected(false);
		}

		// some formats don't support applying intercepts
		if (fitPrecision.isSelected() && !supportsDataScaleIntercept) {
			maintainZero.setSelected(true);
		}
	}

	private void updateThreshold() {
		// Index 0 is the loaded image, for which threshold is cleared and disabled. Any overlay
		// enables it without changing its state. An index of -1, meaning no selection, only
		// disables it.
		int overlayNum = getSelectedOverlay();
		if (overlayNum == 0) {
			threshold.setSelected(false);
			threshold.setEnabled(false);
		} else {
			threshold.setEnabled(overlayNum > 0);
		}
	}

	private void updateMixed() {
		// Mix is editable only for non-float output with threshold on. Its selection is recomputed
		// every time, checked exactly when threshold is on and the type is not float, which
		// overrides any earlier click.
		mix.setEnabled(!typeFloat.isSelected() && threshold.isSelected());
		mix.setSelected(!typeFloat.isSelected());
		if (!threshold.isSelected()) {
			mix.setSelected(false);
		}
	}

	private void updateOrientation() {
		// A null or empty list from the format means any orientation, so the two standard combos
		// are shown and set from the volume's orientation string. A non-empty list fills the
		// custom combo and tries to select the volume's orientation in it.
		String[] supportedOrientations = null;
		
		try {
			supportedOrientations = currentOutputFormat
					.getSupportedOrientations();
		} catch (AbstractMethodError err) {
			AppLogger.warn("This plugin is missing required methods and should be updated. (" + err.getMessage() + ")");
		} catch (NoSuchMethodError err) {
			AppLogger.warn("This plugin is missing required methods and should be updated. (" + err.getMessage() + ")");
		}
		
		boolean supportsAllOrientations = ArrayUtils.isEmpty(supportedOrientations);

		String orientation = viewer.getVolume().getOrientationString();

		if (supportsAllOrientations) {
			orientationPanel.removeAll();
			orientationPanel.add(orientation1Panel);
			orientationPanel.add(Box.createVerticalStrut(2));
			orientationPanel.add(orientation2Panel);
			// The string is split after three characters, so "YXZ-++" selects "YXZ" and "-++". A
			// part missing from its table leaves that combo unchanged.
			String order = orientation.substring(0, 3);
			for (int ctr = 0; ctr < ORIENTATION.length; ctr++) {
				if (order.equals(ORIENTATION[ctr])) {
					orientation1.setSelectedIndex(ctr);
				}
			}

			String sense = orientation.substring(3);
			for (int ctr = 0; ctr < SENSE.length; ctr++) {
				if (sense.equals(SENSE[ctr])) {
					orientation2.setSelectedIndex(ctr);
				}
			}
		} else {
			orientationCustom.removeAllItems();
			for (String supportedOrientation : supportedOrientations) {
				orientationCustom.addItem(supportedOrientation);
			}
			orientationPanel.removeAll();
			orientationPanel.add(orientationCustomPanel);
			// If the volume's orientation is not among the supported entries, the combo keeps
			// whatever entry is already selected.
			orientationCustom.setSelectedItem(orientation);
		}
		// Revalidation lays out the swapped children.
		orientationPanel.revalidate();
	}

	private void initializeOverlayBox() {
		// With no overlays the box is disabled, but it still shows the loaded image at index 0.
		int numOverlays = viewer.getNumOverlays();

		if (numOverlays == 0) {
			overlayBox.setEnabled(false);
		}
	}

	private void updatePreview() {
		// Converts the inclusive bounds back to a start and size per axis, so X 5..24 becomes
		// start 5 and size 20. The series range is not sent.
		ImageBounds ib = getSelectedImageBounds();
		viewer.setPreviewPosition(ib.getMinX(), ib.getMaxX() - ib.getMinX() + 1, ib.getMinY(),
				ib.getMaxY() - ib.getMinY() + 1, ib.getMinZ(), ib.getMaxZ() - ib.getMinZ() + 1,
				(float) getSelectedSizeX(), (float) getSelectedSizeY(),
				(float) getSelectedSizeZ());
		viewer.updateViewer();
	}

	private void updateSelectedFilename() {
		// After removeExtension strips the old extension, the format's preferred extension is
		// appended, plus ".gz" when GZIP is checked. So "scan.hdr" becomes "scan" followed by that
		// extension and, if compressed, ".gz".
		String name = getSelectedFilename();
		name = FileUtilities.removeExtension(name);
		name += currentOutputFormat.getPreferredFileExtension();
		if (compression.isSelected()) {
			name = name + ".gz";
		}

		setSelectedFile(new File(getCurrentDirectory(), name));
	}

	private void initializeTransforms() {
		// Starts with the transform applied if the viewer is currently using one.
		if (viewer.isUsingTransform()) {
			transformBox.setSelectedIndex(1);
		} else {
			transformBox.setSelectedIndex(0);
		}
	}

	private void verifyDatatype(WritableHeader wh) {
		// Search order: first a type matching the volume's own byte type, trying float, then
		// signed, then unsigned. After that it accepts any signed, any unsigned and finally any
		// float. The first hit also sets the byte order; if nothing fits, the radios are left
		// unchanged.
		if (findBestFloatDatatype(wh, true)) {
			updateEndianness(wh);
			return;
		} else if (findBestSignedIntegerDatatype(wh, true)) {
			updateEndianness(wh);
			return;
		} else if (findBestUnsignedIntegerDatatype(wh, true)) {
			updateEndianness(wh);
			return;
		} else if (findBestSignedIntegerDatatype(wh, false)) {
			updateEndianness(wh);
			return;
		} else if (findBestUnsignedIntegerDatatype(wh, false)) {
			updateEndianness(wh);
			return;
		} else if (findBestFloatDatatype(wh, false)) {
			updateEndianness(wh);
			return;
		}
	}
        
        private void updateEndianness(WritableHeader wh) {
            // Works like the tail of updateDatatype, plus a fallback when neither order is
            // selected: the volume's own order is used, with big only if the format supports it.
            // For example, a big-endian volume and a format supporting both start on Big.
            boolean enableByteOrders = !type8.isSelected();

            boolean bigEndianSupported = false;
            boolean littleEndianSupported = false;
            
            try {
                    bigEndianSupported = wh.isSupportedBigEndian();
                    littleEndianSupported = wh.isSupportedLittleEndian();
            } catch (AbstractMethodError err) {
                    AppLogger.warn("This plugin is missing required methods and should be updated. (" + err.getMessage() + ")");
            } catch (NoSuchMethodError err) {
                    AppLogger.warn("This plugin is missing required methods and should be updated. (" + err.getMessage() + ")");
            }

            enableByteOrders &= bigEndianSupported && littleEndianSupported;

            if (!enableByteOrders) {
                    if (bigEndianSupported) {
                            big.setSelected(true);
                    } else {
                            little.setSelected(true);
                    }
            }

            little.setEnabled(enableByteOrders);
            big.setEnabled(enableByteOrders);

            if (!little.isSelected() && !big.isSelected()) {
                    if (!viewer.getVolume().getImageType().isLittleEndian() && bigEndianSupported) {
                            big.setSelected(true);
                    } else {
                            little.setSelected(true);
                    }
            }
	}

	private boolean usesCustomOrientation() {
		// True only when the format lists specific orientations. A missing method or an empty list
		// means the standard combos are in use.
		boolean usesCustomOrientation = false;
		
		try {
			usesCustomOrientation = ArrayUtils.isNotEmpty(currentOutputFormat
					.getSupportedOrientations());
		} catch (AbstractMethodError err) {
			AppLogger.warn("This plugin is missing required methods and should be updated. (" + err.getMessage() + ")");
		} catch (NoSuchMethodError err) {
			AppLogger.warn("This plugin is missing required methods and should be updated. (" + err.getMessage() + ")");
		}
		
		return usesCustomOrientation;
	}
}
