/*
 * Collects the layout of a headerless binary or ASCII image file (dimensions, voxel sizes and
 * units, sample type, byte order, scaling, orientation, header and trailer byte counts) and turns
 * it into a Header that is handed to Mango to open a viewer. Field edits and button actions funnel
 * through actionPerformed and key listeners into updateImageSize, which normalizes the dimension
 * fields, recomputes the expected image bytes and compares them with the file size. openImage
 * validates the inputs with doValidate, builds the header from the getter methods and stores
 * clones of the settings in static references. A later instance reads those references in
 * updateDialog, so the last successful settings come back each time the panel is built.
 */
package edu.garsalio.ric.mango.dialogs.modal;

import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.MangoStyle;
import edu.garsalio.ric.mango.components.MangoComboBox;
import edu.garsalio.ric.mango.components.MangoTextField;
import edu.garsalio.ric.mango.dialogs.modal.file.OpenFileDialog;
import edu.garsalio.ric.mango.viewerslice.menus.ViewerMenuAction;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.CollectionUtilities;
import edu.garsalio.ric.volume.Header;
import edu.garsalio.ric.volume.ImageDimensions;
import edu.garsalio.ric.volume.ImageRange;
import edu.garsalio.ric.volume.ImageType;
import edu.garsalio.ric.volume.VoxelDimensions;
import edu.garsalio.ric.volume.formats.nifti.NIFTI;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.nio.ByteOrder;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Swing panel that is its own ActionListener; every button and field that sets an action command
 * routes through actionPerformed, and the widgets hold all input state until openImage reads them.
 */
public class RawImageDialog extends JPanel implements ActionListener
{
	/**
	 * The Mango reference is kept for opening the finished image and for the default load
	 * directory; createUI builds every widget and ends by restoring any settings stored by a
	 * previous successful open.
	 */
	public RawImageDialog(Mango mango)
	{
		this.mango = mango;
		createUI();
	}

	/**
	 * Dispatches on the action command string set on each widget in createUI, so a renamed command
	 * there must be renamed here too or the event is silently ignored.
	 */
	@Override
	public void actionPerformed(ActionEvent ae)
	{
		String s = ae.getActionCommand();

		// Enter in the cols, rows, slices or vols field arrives here; false means a blank or
		// invalid value is replaced with its default rather than left empty.
		if(s.equals(ACTION_UPDATE_IMAGE_SIZE))
			updateImageSize(false);
		else if(s.equals("openFile"))
		{
			// A null result means the chooser was cancelled, in which case the path field keeps
			// its grey prompt text and nothing is recomputed.
			File selectedFile = OpenFileDialog.showOpenFileChooser(Mango.getInstance().getToolBox(), mango.getLoadFileDirectory(), null, "All Files");

			if(selectedFile != null)
			{
				file.setText(selectedFile.toString());
				file.setForeground(Color.BLACK);
				updateImageSize(false);
			}
		}
		else if(s.equals("dataScale"))
			selectDataScaleFile();
		else if(s.equals("dataIntercept"))
			selectDataInterceptFile();
		else if(s.equals("typeFloat"))
		{
			// Float is only offered as 32 bits here, so choosing Float forces the 32 button; 64
			// remains selectable afterwards.
			type32.setSelected(true);
			updateType();
		}
		else if(s.equals("typeAscii"))
			updateType();
		else if(s.equals("typeSigned") || s.equals("typeUnsigned"))
			updateType();
		else if(s.equals("type8"))
		{
			// There is no 8-bit float, so picking 8 bits while Float is selected switches the type
			// back to signed integer before the buttons are refreshed.
			if(typeFloat.isSelected()) typeSigned.setSelected(true);
			updateType();
		}
		else if(s.equals("type16"))
		{
			// Same rule as for 8 bits: Float is moved to signed integer when 16 bits is chosen.
			if(typeFloat.isSelected()) typeSigned.setSelected(true);
			updateType();
		}
		else if(s.equals("type32"))
			updateType();
		else if(s.equals("type64"))
			updateType();
		else if(s.equals("updateScale"))
			updateScale();
		else if(s.equals("updateIntercept"))
			updateIntercept();
	}

	/**
	 * Builds six titled sections stacked vertically (image dimensions, voxel sizes and units,
	 * datatype, scale, orientation, file and offsets) and finishes with updateDialog, which needs
	 * every field to exist because it writes into them and triggers the size calculation.
	 */
	private void createUI()
	{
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
		JLabel dimT = new JLabel("Vols");
		dimY.setBackground(MangoStyle.COLOR_PANEL_INSIDE);
		JLabel sizeT = new JLabel("Vols");
		sizeT.setBackground(MangoStyle.COLOR_PANEL_INSIDE);
		// Shared by the dimension, voxel size and scale fields: every key release reruns
		// updateImageSize with allowEmpty set, so a field the user has just cleared is not
		// immediately refilled with a default.
		KeyListener keyListener = new KeyListener()
		{
			public void keyPressed(KeyEvent arg0){}
			public void keyReleased(KeyEvent arg0){updateImageSize(true);}
			public void keyTyped(KeyEvent arg0){}
		};

		// The dimension fields also fire ACTION_UPDATE_IMAGE_SIZE on Enter; their maximum width is
		// unbounded but their height is locked to the preferred height so BoxLayout does not
		// stretch them vertically.
		rows = new MangoTextField(DEFAULT_IMAGE_DIMENSION, 4, keyListener, false);
		rows.addActionListener(this);
		rows.setActionCommand(ACTION_UPDATE_IMAGE_SIZE);
		rows.setMaximumSize(new Dimension(Integer.MAX_VALUE, rows.getPreferredSize().height));
		cols = new MangoTextField(DEFAULT_IMAGE_DIMENSION, 4, keyListener, false);
		cols.addActionListener(this);
		cols.setActionCommand(ACTION_UPDATE_IMAGE_SIZE);
		cols.setMaximumSize(new Dimension(Integer.MAX_VALUE, cols.getPreferredSize().height));
		slices = new MangoTextField(DEFAULT_IMAGE_DIMENSION, 4, keyListener, false);
		slices.addActionListener(this);
		slices.setActionCommand(ACTION_UPDATE_IMAGE_SIZE);
		slices.setMaximumSize(new Dimension(Integer.MAX_VALUE, slices.getPreferredSize().height));
		// Voxel size fields get no action command because they do not take part in the byte count;
		// only the shared key listener reacts to them.
		rowSize = new MangoTextField(DEFAULT_VOXEL_DIMENSION, 4, keyListener, false);
		rowSize.setMaximumSize(new Dimension(Integer.MAX_VALUE, rowSize.getPreferredSize().height));
		colSize = new MangoTextField(DEFAULT_VOXEL_DIMENSION, 4, keyListener, false);
		colSize.setMaximumSize(new Dimension(Integer.MAX_VALUE, colSize.getPreferredSize().height));
		sliceSize = new MangoTextField(DEFAULT_VOXEL_DIMENSION, 4, keyListener, false);
		sliceSize.setMaximumSize(new Dimension(Integer.MAX_VALUE, sliceSize.getPreferredSize().height));
		timepoints = new MangoTextField(DEFAULT_IMAGE_DIMENSION_TIME, 4, keyListener, false);
		timepoints.addActionListener(this);
		timepoints.setActionCommand(ACTION_UPDATE_IMAGE_SIZE);
		timepoints.setMaximumSize(new Dimension(Integer.MAX_VALUE, timepoints.getPreferredSize().height));
		tr = new MangoTextField(DEFAULT_VOXEL_DIMENSION_TIME, 4, keyListener, false);
		tr.setMaximumSize(new Dimension(Integer.MAX_VALUE, tr.getPreferredSize().height));

		JPanel imageDimPanel = new JPanel();
		imageDimPanel.setLayout(new BoxLayout(imageDimPanel, BoxLayout.X_AXIS));
		imageDimPanel.add(Box.createHorizontalGlue());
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
		imageDimPanel.add(dimT);
		imageDimPanel.add(Box.createHorizontalStrut(2));
		imageDimPanel.add(timepoints);
		imageDimPanel.add(Box.createHorizontalStrut(4));
		imageDimPanel.add(Box.createHorizontalGlue());
		imageDimPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Image Dimensions"));

		JLabel spatialUnitsLabel = new JLabel("Spatial:");
		// The combo box order is the order of the unit codes passed to NIFTI.getNiftiUnitString,
		// so SPATIAL_UNITS_INDEX 2 selects the entry built from code 2 and TEMPORAL_UNITS_INDEX 1
		// selects the entry built from code 8.
		spatialUnits = new MangoComboBox<>(new String[] {NIFTI.getNiftiUnitString(0), NIFTI.getNiftiUnitString(3),
			NIFTI.getNiftiUnitString(2), NIFTI.getNiftiUnitString(1)});
		spatialUnits.setSelectedIndex(SPATIAL_UNITS_INDEX);
		JLabel temporalUnitsLabel = new JLabel("Temporal:");
		temporalUnits = new MangoComboBox<>(new String[] {NIFTI.getNiftiUnitString(0), NIFTI.getNiftiUnitString(8),
			NIFTI.getNiftiUnitString(16), NIFTI.getNiftiUnitString(24)});
		temporalUnits.setSelectedIndex(TEMPORAL_UNITS_INDEX);
		// Both unit combos are pinned to the temporal combo's preferred size so the two boxes line
		// up at the same width.
		temporalUnits.setMaximumSize(temporalUnits.getPreferredSize());
		temporalUnits.setMinimumSize(temporalUnits.getPreferredSize());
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
		voxDimPanel.add(sizeT);
		voxDimPanel.add(Box.createHorizontalStrut(2));
		voxDimPanel.add(tr);
		voxDimPanel.add(Box.createHorizontalStrut(4));

		JPanel voxPanel = new JPanel();
		voxPanel.setLayout(new BoxLayout(voxPanel, BoxLayout.Y_AXIS));
		voxPanel.add(voxDimPanel);
		voxPanel.add(Box.createVerticalStrut(4));
		voxPanel.add(unitsPanel);
		voxPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Voxel Dimensions & Units"));

		// Each datatype and bit-width button reports its own command so actionPerformed can apply
		// the float and bit-width pairing rules before calling updateType.
		typeSigned = new JRadioButton("Integer (Signed)");
		typeSigned.setActionCommand("typeSigned");
		typeSigned.addActionListener(this);
		typeUnsigned = new JRadioButton("Integer (Unsigned)");
		typeUnsigned.setActionCommand("typeUnsigned");
		typeUnsigned.addActionListener(this);
		typeFloat = new JRadioButton("Float");
		typeFloat.setActionCommand("typeFloat");
		typeFloat.addActionListener(this);
		typeAscii = new JRadioButton("ASCII");
		typeAscii.setActionCommand("typeAscii");
		typeAscii.addActionListener(this);
		JLabel bitsLabel = new JLabel("Bits:");
		type8 = new JRadioButton("8");
		type8.setActionCommand("type8");
		type8.addActionListener(this);
		type16 = new JRadioButton("16");
		type16.setActionCommand("type16");
		type16.addActionListener(this);
		type32 = new JRadioButton("32");
		type32.setActionCommand("type32");
		type32.addActionListener(this);
		type64 = new JRadioButton("64");
		type64.setActionCommand("type64");
		type64.addActionListener(this);
		JLabel orderLabel2= new JLabel("Byte Order:");
		little = new JRadioButton("Little");
		big = new JRadioButton("Big");
		// Little and big are exclusive through this group; neither has an action command, since
		// byte order changes the interpretation of the data but not the byte count.
		ButtonGroup orderGroup = new ButtonGroup();
		orderGroup.add(little);
		orderGroup.add(big);
		// The starting byte order is the platform's native order, compared by the ByteOrder string
		// form.
		if(BYTE_ORDER.toString().equals("BIG_ENDIAN"))
			big.setSelected(true);
		else
			little.setSelected(true);
		// Signed, unsigned, float and ASCII are mutually exclusive, with signed 16-bit as the
		// starting type.
		ButtonGroup typeGroup = new ButtonGroup();
		typeGroup.add(typeSigned);
		typeGroup.add(typeUnsigned);
		typeGroup.add(typeFloat);
		typeGroup.add(typeAscii);
		typeSigned.setSelected(true);
		// Bit widths form a second independent group, so a type and a width are always selected
		// together.
		ButtonGroup typeBytes = new ButtonGroup();
		typeBytes.add(type8);
		typeBytes.add(type16);
		typeBytes.add(type32);
		typeBytes.add(type64);
		type16.setSelected(true);
		// This panel is filled with the order label and buttons, but those same components are
		// then added to datatypePanel2; a Swing component has only one parent, so they appear in
		// datatypePanel2.
		JPanel orderPanel = new JPanel();
		orderPanel.setBackground(MangoStyle.COLOR_PANEL_INSIDE);
		orderPanel.add(orderLabel2);
		orderPanel.add(big);
		orderPanel.add(little);
		JPanel datatypePanel = new JPanel();
		datatypePanel.setLayout(new BoxLayout(datatypePanel, BoxLayout.X_AXIS));
		datatypePanel.add(Box.createHorizontalGlue());
		datatypePanel.add(Box.createHorizontalStrut(4));
		datatypePanel.add(typeSigned);
		datatypePanel.add(typeUnsigned);
		datatypePanel.add(typeFloat);
		datatypePanel.add(typeAscii);
		datatypePanel.add(Box.createHorizontalStrut(4));
		datatypePanel.add(Box.createHorizontalGlue());
		JPanel datatypePanel2 = new JPanel();
		datatypePanel2.setLayout(new BoxLayout(datatypePanel2, BoxLayout.X_AXIS));
		datatypePanel2.add(Box.createHorizontalGlue());
		datatypePanel2.add(bitsLabel);
		datatypePanel2.add(type8);
		datatypePanel2.add(type16);
		datatypePanel2.add(type32);
		datatypePanel2.add(type64);
		datatypePanel2.add(Box.createHorizontalStrut(30));
		datatypePanel2.add(orderLabel2);
		datatypePanel2.add(big);
		datatypePanel2.add(little);
		datatypePanel2.add(Box.createHorizontalGlue());
		JPanel typePanel = new JPanel();
		typePanel.setLayout(new BoxLayout(typePanel, BoxLayout.Y_AXIS));
		typePanel.add(datatypePanel);
		typePanel.add(datatypePanel2);
		typePanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Datatype"));

		// The dimension and voxel rows are locked to the datatype panel's preferred width so the
		// stacked sections keep a common width.
		imageDimPanel.setMaximumSize(new Dimension(typePanel.getPreferredSize().width, imageDimPanel.getPreferredSize().height));
		imageDimPanel.setMinimumSize(new Dimension(typePanel.getPreferredSize().width, imageDimPanel.getPreferredSize().height));
		voxDimPanel.setMaximumSize(new Dimension(typePanel.getPreferredSize().width, voxDimPanel.getPreferredSize().height));
		voxDimPanel.setMinimumSize(new Dimension(typePanel.getPreferredSize().width, voxDimPanel.getPreferredSize().height));

		JLabel dataScaleLabel = new JLabel("Multiply:");
		// The multiplier field starts at "1.0" and the Global button is selected; choosing Slice
		// replaces the value with a file of per-slice multipliers read in getImageRange.
		dataScale = new MangoTextField(DEFAULT_VOXEL_DIMENSION, 3, keyListener, true);
		dataScale.addActionListener(this);
		dataScale.setMaximumSize(new Dimension(Integer.MAX_VALUE, dataScale.getPreferredSize().height));
		// Starts disabled with prompt text; selectDataScaleFile enables it and puts the chosen
		// path in it, and getImageRange later uses that text as a file path.
		dataScaleSliceText = new JTextField(TEXT_SELECT_FILE, 13);
		dataScaleSliceText.setEnabled(false);
		dataScaleSliceText.setMaximumSize(new Dimension(Integer.MAX_VALUE, dataScaleSliceText.getPreferredSize().height));
		dataScaleGlobal = new JRadioButton("Global");
		dataScaleGlobal.addActionListener(this);
		dataScaleGlobal.setActionCommand("updateScale");
		dataScaleSlice = new JRadioButton("Slice");
		dataScaleSlice.addActionListener(this);
		dataScaleSlice.setActionCommand("updateScale");
		ButtonGroup dataScaleBG = new ButtonGroup();
		dataScaleBG.add(dataScaleGlobal);
		dataScaleBG.add(dataScaleSlice);
		dataScaleGlobal.setSelected(true);
		JPanel dataScalePanel = new JPanel();
		dataScalePanel.setLayout(new BoxLayout(dataScalePanel, BoxLayout.X_AXIS));
		dataScalePanel.add(Box.createHorizontalGlue());
		dataScalePanel.add(Box.createHorizontalStrut(4));
		dataScalePanel.add(dataScaleLabel);
		dataScalePanel.add(Box.createHorizontalStrut(2));
		dataScalePanel.add(dataScale);
		dataScalePanel.add(dataScaleGlobal);
		dataScalePanel.add(dataScaleSlice);
		dataScalePanel.add(dataScaleSliceText);
		dataScalePanel.add(Box.createHorizontalStrut(4));
		dataScalePanel.add(Box.createHorizontalGlue());

		JLabel dataInterceptLabel = new JLabel("Add:");
		// The additive term defaults to "0.0", mirroring the scale row: Global uses this one
		// value, Slice uses a file of per-slice values.
		dataIntercept = new MangoTextField("0.0", 3, keyListener, true);
		dataIntercept.addActionListener(this);
		dataIntercept.setMaximumSize(new Dimension(Integer.MAX_VALUE, dataIntercept.getPreferredSize().height));
		dataInterceptSliceText = new JTextField(TEXT_SELECT_FILE, 13);
		dataInterceptSliceText.setMaximumSize(new Dimension(Integer.MAX_VALUE, dataInterceptSliceText.getPreferredSize().height));
		dataInterceptSliceText.setEnabled(false);
		dataInterceptGlobal = new JRadioButton("Global");
		dataInterceptGlobal.addActionListener(this);
		dataInterceptGlobal.setActionCommand("updateIntercept");
		dataInterceptSlice = new JRadioButton("Slice");
		dataInterceptSlice.addActionListener(this);
		dataInterceptSlice.setActionCommand("updateIntercept");
		ButtonGroup dataInterceptBG = new ButtonGroup();
		dataInterceptBG.add(dataInterceptGlobal);
		dataInterceptBG.add(dataInterceptSlice);
		dataInterceptGlobal.setSelected(true);
		JPanel dataInterceptPanel = new JPanel();
		dataInterceptPanel.setLayout(new BoxLayout(dataInterceptPanel, BoxLayout.X_AXIS));
		dataInterceptPanel.add(Box.createHorizontalGlue());
		dataInterceptPanel.add(Box.createHorizontalStrut(15));
		dataInterceptPanel.add(dataInterceptLabel);
		dataInterceptPanel.add(Box.createHorizontalStrut(2));
		dataInterceptPanel.add(dataIntercept);
		dataInterceptPanel.add(dataInterceptGlobal);
		dataInterceptPanel.add(dataInterceptSlice);
		dataInterceptPanel.add(dataInterceptSliceText);
		dataInterceptPanel.add(Box.createHorizontalStrut(4));
		dataInterceptPanel.add(Box.createHorizontalGlue());

		JPanel dataScaleFullPanel = new JPanel();
		dataScaleFullPanel.setLayout(new BoxLayout(dataScaleFullPanel, BoxLayout.Y_AXIS));
		dataScaleFullPanel.add(dataScalePanel);
		dataScaleFullPanel.add(dataInterceptPanel);
		dataScaleFullPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Scale"));

		// Order picks which axis maps to columns, rows and slices and sense gives the three signs;
		// the "Default" entry in either box is replaced in getOrientationString and lowers the
		// orientation certainty in openImage.
		JLabel orderLabel = new JLabel("Order (Col, Row, Slice):");
		JLabel senseLabel = new JLabel("Sense:");
		// sense shows up to nine rows, which fits the whole SENSE list ("Default" plus eight sign
		// patterns) without scrolling.
		orientation = new MangoComboBox<>(CollectionUtilities.array(ORIENTATION));
		sense = new MangoComboBox<>(CollectionUtilities.array(SENSE));
		sense.setMaximumRowCount(9);
		orientation.setMaximumSize(orientation.getPreferredSize());
		orientation.setMinimumSize(orientation.getPreferredSize());
		sense.setMaximumSize(sense.getPreferredSize());
		sense.setMinimumSize(sense.getPreferredSize());
		JPanel orientationPanel = new JPanel();
		orientationPanel.setLayout(new BoxLayout(orientationPanel, BoxLayout.X_AXIS));
		orientationPanel.add(Box.createHorizontalGlue());
		orientationPanel.add(orderLabel);
		orientationPanel.add(Box.createHorizontalStrut(2));
		orientationPanel.add(orientation);
		orientationPanel.add(Box.createHorizontalStrut(10));
		orientationPanel.add(senseLabel);
		orientationPanel.add(Box.createHorizontalStrut(2));
		orientationPanel.add(sense);
		orientationPanel.add(Box.createHorizontalGlue());
		orientationPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Orientation"));

		JButton openFile = new JButton("Select...");
		openFile.setActionCommand("openFile");
		openFile.addActionListener(this);
		// The path field is read-only and starts as grey prompt text; only the Select button fills
		// it, and getSelectedFile treats whatever text is there as a path.
		file = new JTextField("Select file that contains image data...", 25);
		file.setForeground(Color.GRAY);
		file.setEditable(false);
		file.addActionListener(this);
		file.setMaximumSize(new Dimension(Integer.MAX_VALUE, file.getPreferredSize().height));
		JPanel fileOpenPanel = new JPanel();
		fileOpenPanel.setLayout(new BoxLayout(fileOpenPanel, BoxLayout.X_AXIS));
		fileOpenPanel.add(Box.createHorizontalStrut(4));
		fileOpenPanel.add(Box.createHorizontalGlue());
		fileOpenPanel.add(file);
		fileOpenPanel.add(Box.createHorizontalStrut(2));
		fileOpenPanel.add(openFile);
		fileOpenPanel.add(Box.createHorizontalGlue());
		fileOpenPanel.add(Box.createHorizontalStrut(4));

		JLabel fileSizeTitle = new JLabel("File:");
		// These labels are both display and storage: fileSize, imageSize and totalSize hold byte
		// counts as text and later steps parse them back with Integer.parseInt.
		fileSize = new JLabel("0");
		JPanel fileSizePanel = new JPanel();
		fileSizePanel.setLayout(new BoxLayout(fileSizePanel, BoxLayout.X_AXIS));
		fileSizePanel.add(fileSizeTitle);
		fileSizePanel.add(Box.createHorizontalStrut(5));
		fileSizePanel.add(fileSize);
		JLabel totalSizeTitle = new JLabel("Calculated:");
		totalSize = new JLabel("0");
		JPanel totalSizePanel = new JPanel();
		totalSizePanel.setLayout(new BoxLayout(totalSizePanel, BoxLayout.X_AXIS));
		totalSizePanel.add(totalSizeTitle);
		totalSizePanel.add(Box.createHorizontalStrut(5));
		totalSizePanel.add(totalSize);
		equalSize = new JLabel("");
		JPanel equalSizePanel = new JPanel();
		equalSizePanel.setLayout(new BoxLayout(equalSizePanel, BoxLayout.X_AXIS));
		equalSizePanel.add(equalSize);
		JLabel imageSizeTitle = new JLabel("Image:");
		imageSize = new JLabel("0");
		// Remembers the label's default colour so updateImageSize can restore it after showing the
		// size in red.
		imageSizeOriginalColor = imageSize.getForeground();
		JPanel imageSizePanel = new JPanel();
		imageSizePanel.setLayout(new BoxLayout(imageSizePanel, BoxLayout.X_AXIS));
		imageSizePanel.add(imageSizeTitle);
		imageSizePanel.add(Box.createHorizontalStrut(5));
		imageSizePanel.add(imageSize);

		// Attached to the trailer field: whenever the trailer is edited the header is recomputed
		// as offsetSize minus trailer, keeping header plus trailer equal to the spare bytes.
		KeyListener trailerKeyListener = new KeyListener()
		{
			@Override
			public void keyPressed(KeyEvent e){}
			@Override
			public void keyReleased(KeyEvent e){updateHeader();}
			@Override
			public void keyTyped(KeyEvent e){}
		};
		// Attached to the header field: editing the header recomputes the trailer from offsetSize,
		// the counterpart of the listener above.
		KeyListener headerKeyListener = new KeyListener()
		{
			@Override
			public void keyPressed(KeyEvent e){}
			@Override
			public void keyReleased(KeyEvent e){updateTrailer();}
			@Override
			public void keyTyped(KeyEvent e){}
		};
		JLabel offsetTitle = new JLabel("Header:");
		// Header and trailer start at "0" and are fixed at their preferred width.
		headerOffset = new MangoTextField(DEFAULT_VOXEL_DIMENSION_TIME, 5, headerKeyListener, false);
		headerOffset.setMaximumSize(headerOffset.getPreferredSize());
		headerOffset.setMinimumSize(headerOffset.getPreferredSize());
		JPanel offsetPanel = new JPanel();
		offsetPanel.setLayout(new BoxLayout(offsetPanel, BoxLayout.X_AXIS));
		offsetPanel.add(offsetTitle);
		offsetPanel.add(headerOffset);
		JLabel trailerTitle = new JLabel("Trailer:");
		trailerOffset = new MangoTextField(DEFAULT_VOXEL_DIMENSION_TIME, 5, trailerKeyListener, false);
		trailerOffset.setMaximumSize(trailerOffset.getPreferredSize());
		trailerOffset.setMinimumSize(trailerOffset.getPreferredSize());
		JPanel trailerPanel = new JPanel();
		trailerPanel.setLayout(new BoxLayout(trailerPanel, BoxLayout.X_AXIS));
		trailerPanel.add(trailerTitle);
		trailerPanel.add(trailerOffset);
		JPanel fileSizeMainTop = new JPanel();
		fileSizeMainTop.setLayout(new BoxLayout(fileSizeMainTop, BoxLayout.X_AXIS));
		fileSizeMainTop.add(Box.createHorizontalStrut(4));
		fileSizeMainTop.add(Box.createHorizontalGlue());
		fileSizeMainTop.add(offsetPanel);
		fileSizeMainTop.add(Box.createHorizontalGlue());
		fileSizeMainTop.add(imageSizePanel);
		fileSizeMainTop.add(Box.createHorizontalGlue());
		fileSizeMainTop.add(trailerPanel);
		fileSizeMainTop.add(Box.createHorizontalGlue());
		fileSizeMainTop.add(Box.createHorizontalStrut(4));
		JPanel fileSizeMainBottom = new JPanel();
		fileSizeMainBottom.setLayout(new BoxLayout(fileSizeMainBottom, BoxLayout.X_AXIS));
		fileSizeMainBottom.add(Box.createHorizontalStrut(4));
		fileSizeMainBottom.add(Box.createHorizontalGlue());
		fileSizeMainBottom.add(fileSizePanel);
		fileSizeMainBottom.add(Box.createHorizontalStrut(8));
		fileSizeMainBottom.add(equalSize);
		fileSizeMainBottom.add(Box.createHorizontalStrut(8));
		fileSizeMainBottom.add(totalSizePanel);
		fileSizeMainBottom.add(Box.createHorizontalGlue());
		fileSizeMainBottom.add(Box.createHorizontalStrut(4));
		// Kept as a field so updateFileSize can hide the whole size and offset area when ASCII is
		// selected, since byte counts do not apply to text data.
		fileSizeMainPanel = new JPanel();
		fileSizeMainPanel.setLayout(new BoxLayout(fileSizeMainPanel, BoxLayout.Y_AXIS));
		fileSizeMainPanel.add(fileSizeMainTop);
		fileSizeMainPanel.add(fileSizeMainBottom);

		JPanel filePanel = new JPanel();
		filePanel.setLayout(new BoxLayout(filePanel, BoxLayout.Y_AXIS));
		filePanel.add(fileOpenPanel);
		filePanel.add(Box.createVerticalStrut(4));
		filePanel.add(fileSizeMainPanel);
		filePanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "File & Offset"));

		// The panel stacks the sections top to bottom with 8-pixel gaps inside a 4-pixel empty
		// border.
		this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		this.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

		this.add(imageDimPanel);
		this.add(Box.createVerticalStrut(8));
		this.add(voxPanel);
		this.add(Box.createVerticalStrut(8));
		this.add(typePanel);
		this.add(Box.createVerticalStrut(8));
		this.add(dataScaleFullPanel);
		this.add(Box.createVerticalStrut(8));
		this.add(orientationPanel);
		this.add(Box.createVerticalStrut(8));
		this.add(filePanel);

		// Either refills the widgets from the last successful open or just computes the initial
		// sizes and button states for the defaults.
		updateDialog();
	}

	/**
	 * Returns the first problem as a user-facing message, or null when everything is usable;
	 * checks run in field order so the message names the first bad field, and each parse failure
	 * is logged at info level.
	 */
	private String doValidate()
	{
		int colsVal = 0;

		try
		{
			colsVal = Integer.parseInt(cols.getText().trim());
		}
		catch(Exception ex)
		{
			AppLogger.info(ex);
			return "Cols (Image Dimensions) must be an integer!";	
		}

		if(colsVal <= 0)
			return "Cols (Image Dimensions) must be greater than zero!";

		int rowsVal = 0;

		try
		{
			rowsVal = Integer.parseInt(rows.getText().trim());
		}
		catch(Exception ex)
		{
			AppLogger.info(ex);
			return "Rows (Image Dimensions) must be an integer!";	
		}

		if(rowsVal <= 0)
			return "Rows (Image Dimensions) must be greater than zero!";

		int slicesVal = 0;

		try
		{
			slicesVal = Integer.parseInt(slices.getText().trim());
		}
		catch(Exception ex)
		{
			AppLogger.info(ex);
			return "Slices (Image Dimensions) must be an integer!";
		}

		if(slicesVal <= 0)
			return "Slices (Image Dimensions) must be greater than zero!";

		int timepointsVal = 0;

		try
		{
			timepointsVal = Integer.parseInt(timepoints.getText().trim());
		}
		catch(Exception ex)
		{
			AppLogger.info(ex);
			return "Vols (Image Dimensions) must be an integer!";
		}

		if(timepointsVal <= 0)
			return "Vols (Image Dimensions) must be greater than zero!";

		double colsSizeVal = 0;

		try
		{
			colsSizeVal = Double.parseDouble(colSize.getText().trim());
		}
		catch(Exception ex)
		{
			AppLogger.info(ex);
			return "Cols (Voxel Dimensions) must be a number!";
		}

		if(colsSizeVal <= 0)
			return "Cols (Voxel Dimensions) must be greater than zero!";

		double rowsSizeVal = 0;

		try
		{
			rowsSizeVal = Double.parseDouble(rowSize.getText().trim());
		}
		catch(Exception ex)
		{
			AppLogger.info(ex);
			return "Rows (Voxel Dimensions) must be a number!";
		}

		if(rowsSizeVal <= 0)
			return "Rows (Voxel Dimensions) must be greater than zero!";

		double slicesSizeVal = 0;

		try
		{
			slicesSizeVal = Double.parseDouble(sliceSize.getText().trim());
		}
		catch(Exception ex)
		{
			AppLogger.info(ex);
			return "Slices (Voxel Dimensions) must be a number!";
		}

		if(slicesSizeVal <= 0)
			return "Slices (Voxel Dimensions) must be greater than zero!";

		double trVal = 0;

		try
		{
			trVal = Double.parseDouble(tr.getText().trim());
		}
		catch(Exception ex)
		{
			AppLogger.info(ex);
			return "Time (Voxel Dimensions) must be a number!";
		}

		// TR must be positive for a time series but may be zero for a single volume, matching the
		// "0" default of the TR field.
		if(timepointsVal > 1)
		{
			if(trVal <= 0)
				return "Time (Voxel Dimensions) must be greater than zero!";
		}
		else
		{
			if(trVal < 0)
				return "Time (Voxel Dimensions) cannot be negative!";
		}

		int offsetVal = 0;

		try
		{
			offsetVal = Integer.parseInt(headerOffset.getText().trim());
		}
		catch(Exception ex)
		{
			AppLogger.info(ex);
			return "Offset must be an integer!";	
		}

		if(offsetVal < 0)
			return "Offset cannot be less than zero!";

		// For binary data fileSize and imageSize hold numbers written by updateImageSize; ASCII
		// skips the size comparison and only requires the file to exist. Example: file 2,000,000,
		// image 2,000,000, header 100 fails because 2,000,100 exceeds the file.
		if(!typeAscii.isSelected())
		{
			int fileSizeValue = Integer.parseInt(fileSize.getText());
			int imageSizeValue = Integer.parseInt(imageSize.getText());

			if(fileSizeValue < (imageSizeValue + offsetVal))
				return "Image size plus offset size cannot exceed file size!";
		}
		else if(!getSelectedFile().exists())
			return "Select a file that contains image data!";

		return null;
	}

	/**
	 * Number of bytes in the file beyond the image data, which header and trailer share; ASCII
	 * gives 0 and a file smaller than the image is clamped to 0.
	 */
	private int findExtraSize()
	{
		int offsetVal = 0;

		try
		{
			if(typeAscii.isSelected())
				offsetVal = 0;
			else
			{
				int fileSizeValue = 0;

				try
				{
					fileSizeValue = Integer.parseInt(fileSize.getText().trim());
				}
				catch(NumberFormatException ex)
				{
					// An unparseable file size label is reset to "0" and counted as zero.
					fileSize.setText("0");
				}

				int imageSizeValue = 0;

				try
				{
					imageSizeValue = Integer.parseInt(imageSize.getText().trim());
				}
				catch(NumberFormatException ex)
				{
					imageSize.setText("0");
				}

				// Example: file 2,000,512 bytes and image 2,000,000 bytes gives 512 spare bytes.
				offsetVal = fileSizeValue - imageSizeValue;
			}

			if(offsetVal < 0)
				offsetVal = 0;
		}
		catch(Exception ex)
		{
			AppLogger.info(ex);
		}

		return offsetVal;
	}

	/**
	 * Returns null when any of the four fields does not parse; openImage only calls it after
	 * doValidate has checked the same fields.
	 */
	private ImageDimensions getImageDimensions()
	{
		ImageDimensions id = null;

		try
		{
			int time = Integer.parseInt(timepoints.getText().trim());
			// A volume count of zero or less becomes 1.
			if(time <= 1) time = 1;
			
			id = new ImageDimensions(Integer.parseInt(cols.getText().trim()), Integer.parseInt(rows.getText().trim()), Integer.parseInt(slices.getText().trim()), time);
		}
		catch(Exception ex)
		{
			AppLogger.info(ex);
		}

		return id;
	}

	/**
	 * Builds an ImageRange whose slope and intercept arrays have one entry per slice per volume,
	 * either repeating the global value or read from the chosen files, and records those files in
	 * the static fields for updateDialog.
	 */
	private ImageRange getImageRange()
	{
		ImageRange ir = null;
		float dataScaleFloat = 1;
		float dataInterceptFloat = 0;
		File dataScaleTempFile = null;
		File dataInterceptTempFile = null;
		float[] dataScaleArray = null;
		float[] dataInterceptArray = null;

		// An unparseable global multiplier falls back to 1 so the data is left unscaled.
		boolean isScaleGlobal = dataScaleGlobal.isSelected();
		if(isScaleGlobal)
		{
			try
			{
				dataScaleFloat = (float) Double.parseDouble(dataScale.getText());
			}
			catch (Exception ex)
			{
				AppLogger.info(ex);
				dataScaleFloat = 1;
			}
		}
		else
		{
			// In Slice mode the label text is used as a path; the prompt text or a missing file
			// falls back to the global default of 1.
			dataScaleTempFile = new File(dataScaleSliceText.getText());

			if(!dataScaleTempFile.exists())
			{
				dataScaleTempFile = null;
				dataScaleFloat = 1;
			}
		}

		boolean isInterceptGlobal = dataInterceptGlobal.isSelected();
		// Same rules as the multiplier, with 0 as the fallback.
		if(isInterceptGlobal)
		{
			try
			{
				dataInterceptFloat = (float) Double.parseDouble(dataIntercept.getText());
			}
			catch(Exception ex)
			{
				AppLogger.info(ex);
				dataInterceptFloat = 0;
			}
		}
		else
		{
			dataInterceptTempFile = new File(dataInterceptSliceText.getText());

			if(!dataInterceptTempFile.exists())
			{
				dataInterceptTempFile = null;
				dataInterceptFloat = 0;
			}
		}

		ImageDimensions id = getImageDimensions();

		if(id != null)
		{
			// One value per slice in every volume; example: 3 slices and 2 vols give 6 entries.
			int numVals = id.getSlices() * id.getTimepoints();

			if(numVals > 0)
			{
				dataScaleArray = new float[numVals];
				dataInterceptArray = new float[numVals];

				if(dataScaleTempFile != null)
				{
					BufferedReader reader = null;

					try
					{
						// Values are whitespace-separated and may be split across lines in any
						// way; reading stops once numVals entries are filled.
						reader = new BufferedReader(new FileReader(dataScaleTempFile));
						String string = reader.readLine();
						int index = 0;

						// A short file leaves the remaining entries at 0, and a token that fails
						// to parse ends the read with the entries filled so far kept.
						while(string != null && index < numVals)
						{
							StringTokenizer tokenizer = new StringTokenizer(string);

							while(tokenizer.hasMoreTokens() && index < numVals)
							{
								String str = tokenizer.nextToken();
								dataScaleArray[index++] = (float) Double.parseDouble(str);
							}

							string = reader.readLine();
						}
					}
					catch(Exception ex)
					{
						AppLogger.error(ex);
					}
					finally
					{
						try
						{
							if(reader != null) reader.close();
						}
						catch(Exception ex)
						{
							AppLogger.warn(ex);
						}
					}
				}
				else
				{
					// Without a file every slice uses the single global multiplier.
					for(int ctr = 0; ctr < numVals; ctr++)
						dataScaleArray[ctr] = dataScaleFloat;
				}

				if(dataInterceptTempFile != null)
				{
					BufferedReader reader = null;

					try
					{
						reader = new BufferedReader(new FileReader(dataInterceptTempFile));
						String string = reader.readLine();
						int index = 0;

						while(string != null && index < numVals)
						{
							StringTokenizer tokenizer = new StringTokenizer(string);

							while(tokenizer.hasMoreTokens() && index < numVals)
							{
								String str = tokenizer.nextToken();
								dataInterceptArray[index++] = (float) Double.parseDouble(str);
							}

							string = reader.readLine();
						}
					}
					catch(Exception ex)
					{
						AppLogger.error(ex);
					}
					finally
					{
						try
						{
							reader.close();
						}
						catch(Exception ex)
						{
							AppLogger.warn(ex);
						}
					}
				}
				else
				{
					// Without a file every slice uses the single global intercept.
					for(int ctr = 0; ctr < numVals; ctr++)
						dataInterceptArray[ctr] = dataInterceptFloat;
				}
			}
		}

		// The arrays are only attached when dimensions parsed; otherwise the range keeps whatever
		// defaults its constructor sets.
		ir = new ImageRange(0, 0, 0, 0);
		if(dataScaleArray != null) ir.setDataScaleSlopes(dataScaleArray);
		if(dataInterceptArray != null) ir.setDataScaleIntercepts(dataInterceptArray);
		// The static file fields are overwritten on every call, so a later dialog restores Slice
		// mode only if the last open used a file.
		dataScaleFile = dataScaleTempFile;
		dataInterceptFile = dataInterceptTempFile;

		return ir;
	}

	/**
	 * Maps the radio buttons to an ImageType: bit width gives 1, 2, 4 or 8 bytes per voxel, signed
	 * gives type code 2, unsigned 3, and both float and ASCII give 4; bits per voxel is bytes
	 * times 8.
	 */
	private ImageType getImageType()
	{
		int numBytes = 0;

		if(type8.isSelected())
			numBytes = 1;
		else if(type16.isSelected())
			numBytes = 2;
		else if(type32.isSelected())
			numBytes = 4;
		else if(type64.isSelected())
			numBytes = 8;

		int byteType = 0;

		if(typeSigned.isSelected())
			byteType = 2;
		else if(typeUnsigned.isSelected())
			byteType = 3;
		else if(typeFloat.isSelected())
			byteType = 4;
		else if(typeAscii.isSelected())
			byteType = 4;

		return new ImageType(numBytes, byteType, numBytes * 8, little.isSelected());
	}

	/**
	 * Joins the axis order and the sense into six characters, substituting "XYZ" and "+--" for
	 * "Default"; for example "Default" plus "+++" yields "XYZ+++".
	 */
	private String getOrientationString()
	{
		String orient1 = (String) orientation.getSelectedItem();
		String orient2 = (String) sense.getSelectedItem();

		if(orient1.equals(TEXT_DEFAULT)) orient1 = "XYZ";
		if(orient2.equals(TEXT_DEFAULT)) orient2 = "+--";

		return orient1 + orient2;
	}

	/**
	 * The field text is always wrapped in a File, even when it is still the prompt text, so
	 * callers check exists().
	 */
	private File getSelectedFile()
	{
		return new File(file.getText().trim());
	}

	/**
	 * Returns null if any of the four numbers fails to parse; units are copied from the combo
	 * boxes as their display strings.
	 */
	private VoxelDimensions getVoxelDimensions()
	{
		VoxelDimensions vd = null;

		try
		{
			vd = new VoxelDimensions(Double.parseDouble(colSize.getText().trim()), 
					Double.parseDouble(rowSize.getText().trim()), 
					Double.parseDouble(sliceSize.getText().trim()),
					Double.parseDouble(tr.getText().trim()));
			vd.setSpatialUnit((String) spatialUnits.getSelectedItem());
			vd.setTemporalUnit((String) temporalUnits.getSelectedItem());
		}
		catch(Exception ex)
		{
			AppLogger.info(ex);
		}

		return vd;
	}

	/**
	 * Public entry point: returns false after showing an error message when validation fails,
	 * otherwise opens a viewer and stores the settings for the next dialog and returns true.
	 */
	public boolean openImage()
	{
		String error = doValidate();

		if(error != null)
		{
			JOptionPane.showMessageDialog(this, error + " ", "Error", JOptionPane.ERROR_MESSAGE);
			return false;
		}

		// Already validated as a non-negative integer by doValidate; the catch only guards against
		// a change to the field in between.
		int offsetVal = 0;

		try
		{
			offsetVal = Integer.parseInt(headerOffset.getText().trim());
		}
		catch(Exception ex)	
		{
			AppLogger.info(ex);
		}

		File selectedFile = getSelectedFile();
		ImageDimensions id = getImageDimensions();
		ImageType it = getImageType();
		// The ASCII flag is set separately because getImageType gives ASCII the same type code as
		// float.
		it.setAscii(typeAscii.isSelected());
		VoxelDimensions vd = getVoxelDimensions();
		ImageRange ir = getImageRange();

		// The header byte count is stored as the image offset in the dimensions object.
		id.setImageOffset(offsetVal);

		Header header = new Header(it, id, vd, ir);
		header.setOrientation(getOrientationString());
		header.setImageFile(selectedFile);

		String orient1 = (String) orientation.getSelectedItem();
		String orient2 = (String) sense.getSelectedItem();

		// Certainty 1 if either box was left at "Default", 2 when both were chosen explicitly.
		if(orient1.equals(TEXT_DEFAULT) || orient2.equals(TEXT_DEFAULT))
			header.setOrientationCertainty(1);
		else
			header.setOrientationCertainty(2);

		// The image file is passed both inside the header and directly.
		mango.addViewer(header, selectedFile);

		try
		{
			// Clones are stored so that later changes to the header objects handed to the viewer
			// do not alter the settings restored by updateDialog.
			imageDims.set((ImageDimensions) id.clone());
			voxelDims.set((VoxelDimensions) vd.clone());
			imageType.set((ImageType) it.clone());
			imageRange.set((ImageRange) ir.clone());
		}
		catch(CloneNotSupportedException ex)
		{
			AppLogger.error(ex);
		}

		// Orientation is stored with defaults already substituted, so a restored dialog shows
		// "XYZ" and "+--" rather than "Default".
		orientationStored.set(getOrientationString());
		fileStored.set(getSelectedFile());

		return true;
	}

	/**
	 * Cancelling the chooser reverts to Global and calls updateIntercept, which resets the field
	 * to "0.0"; since Global is selected first, that call does not reopen the chooser.
	 */
	private void selectDataInterceptFile()
	{
		File selectedFile = ViewerMenuAction.makeOpenFileChooser(null, Mango.getInstance().getLoadFileDirectory(), "All Files");

		if(selectedFile != null)
		{
			dataInterceptSliceText.setEnabled(true);
			dataInterceptSliceText.setText(selectedFile.toString());
		}
		else
		{
			dataInterceptSliceText.setEnabled(false);
			dataInterceptGlobal.setSelected(true);
			updateIntercept();
		}
	}

	/**
	 * Mirror of selectDataInterceptFile for the multiplier: cancelling returns to Global and
	 * updateScale resets the value to "1.0".
	 */
	private void selectDataScaleFile()
	{
		File selectedFile = ViewerMenuAction.makeOpenFileChooser(null, Mango.getInstance().getLoadFileDirectory(), "All Files");

		if(selectedFile != null)
		{
			dataScaleSliceText.setEnabled(true);
			dataScaleSliceText.setText(selectedFile.toString());
		}
		else
		{
			dataScaleSliceText.setEnabled(false);
			dataScaleGlobal.setSelected(true);

			updateScale();
		}
	}

	/**
	 * Restores the widgets only when all six stored references are set, which happens only after
	 * openImage has succeeded once; otherwise it just computes sizes and button states for the
	 * defaults.
	 */
	private void updateDialog()
	{
		if(imageDims.get() != null && voxelDims.get() != null && imageType.get() != null && orientationStored.get() != null && fileStored.get() != null && imageRange.get() != null)
		{
			cols.setText(String.valueOf(imageDims.get().getCols()));
			rows.setText(String.valueOf(imageDims.get().getRows()));
			slices.setText(String.valueOf(imageDims.get().getSlices()));
			timepoints.setText(String.valueOf(imageDims.get().getTimepoints()));
			colSize.setText(String.valueOf(voxelDims.get().getColSize(true)));
			rowSize.setText(String.valueOf(voxelDims.get().getRowSize(true)));
			sliceSize.setText(String.valueOf(voxelDims.get().getSliceThickness(true)));
			tr.setText(String.valueOf(voxelDims.get().getTR()));

			// ASCII takes precedence over the stored type string, and an unrecognized type string
			// leaves the signed default selected.
			if(imageType.get().isAscii())
				typeAscii.setSelected(true);
			else
			{
				if(imageType.get().getByteTypeString().equals("Signed Integer"))
					typeSigned.setSelected(true);
				else if(imageType.get().getByteTypeString().equals("Unsigned Integer"))
					typeUnsigned.setSelected(true);
				else if(imageType.get().getByteTypeString().equals("Float"))
					typeFloat.setSelected(true);
			}

			// One-byte data has no byte order, so both order buttons are disabled for 8 bits and
			// enabled for wider types.
			if(imageType.get().getNumBytesPerVoxel() == 1)
			{
				type8.setSelected(true);
				little.setEnabled(false);
				big.setEnabled(false);
			}
			else if(imageType.get().getNumBytesPerVoxel() == 2)
			{
				type16.setSelected(true);
				little.setEnabled(true);
				big.setEnabled(true);
			}
			else if(imageType.get().getNumBytesPerVoxel() == 4)
			{
				type32.setSelected(true);
				little.setEnabled(true);
				big.setEnabled(true);
			}
			else if(imageType.get().getNumBytesPerVoxel() == 8)
			{
				type64.setSelected(true);
				little.setEnabled(true);
				big.setEnabled(true);
			}

			// Stored unit codes are matched back to the same display strings the combo boxes were
			// filled with; an unmatched code keeps the default selection.
			if(voxelDims.get().getSpatialUnit() == 0)
				spatialUnits.setSelectedItem(NIFTI.getNiftiUnitString(0));
			else if(voxelDims.get().getSpatialUnit() == 3)
				spatialUnits.setSelectedItem(NIFTI.getNiftiUnitString(3));
			else if(voxelDims.get().getSpatialUnit() == 2)
				spatialUnits.setSelectedItem(NIFTI.getNiftiUnitString(2));
			else if(voxelDims.get().getSpatialUnit() == 1)
				spatialUnits.setSelectedItem(NIFTI.getNiftiUnitString(1));

			if(voxelDims.get().getTemporalUnit() == 0)
				temporalUnits.setSelectedItem(NIFTI.getNiftiUnitString(0));
			else if(voxelDims.get().getTemporalUnit() == 8)
				temporalUnits.setSelectedItem(NIFTI.getNiftiUnitString(8));
			else if(voxelDims.get().getTemporalUnit() == 16)
				temporalUnits.setSelectedItem(NIFTI.getNiftiUnitString(16));
			else if(voxelDims.get().getTemporalUnit() == 24)
				temporalUnits.setSelectedItem(NIFTI.getNiftiUnitString(24));

			if(imageType.get().isLittleEndian())
				little.setSelected(true);
			else
				big.setSelected(true);

			// When a slope file was used, Slice mode is shown and the global field is cleared and
			// disabled; otherwise the first stored slope becomes the global value.
			if(dataScaleFile != null)
			{
				dataScaleSliceText.setText(dataScaleFile.toString());
				dataScaleSlice.setSelected(true);
				dataScaleSliceText.setEnabled(true);
				dataScale.setText("");
				dataScale.setEnabled(false);
			}
			else
			{
				dataScale.setText(String.valueOf(imageRange.get().getDataScaleSlopes()[0]));
				dataScaleGlobal.setSelected(true);
			}

			if(dataInterceptFile != null)
			{
				dataInterceptSliceText.setText(dataInterceptFile.toString());
				dataInterceptSlice.setSelected(true);
				dataInterceptSliceText.setEnabled(true);
				dataIntercept.setText("");
				dataIntercept.setEnabled(false);
			}
			else
			{
				dataIntercept.setText(String.valueOf(imageRange.get().getDataScaleIntercepts()[0]));
				dataInterceptGlobal.setSelected(true);
			}

			// The stored orientation is the six-character string from getOrientationString: the
			// first three characters select the order, the last three the sense.
			orientation.setSelectedItem(orientationStored.get().substring(0, 3));
			sense.setSelectedItem(orientationStored.get().substring(3, 6));
			// AtomicReference's string form is that of the File it holds, so this writes the
			// stored path.
			file.setText(fileStored.toString());
			file.setForeground(Color.BLACK);
			// Called after the path and type are set so the file size, image size and spare byte
			// count reflect the restored file; updateImageSize resets the trailer to 0, so the
			// stored offsets are applied afterwards.
			updateImageSize(false);
			updateType();

			// Header gets the stored image offset and trailer the rest of the spare bytes;
			// example: 512 spare bytes and an offset of 500 give a trailer of 12.
			offsetSize = findExtraSize();
			headerOffset.setText(String.valueOf(imageDims.get().getImageOffset()));
			trailerOffset.setText(String.valueOf(offsetSize - imageDims.get().getImageOffset()));
		}
		else
		{
			updateImageSize(false);
			updateType();
		}
	}

	/**
	 * Shows the byte count of the selected file, or "ASCII" for text data, and returns the value
	 * in selectedFileSize.
	 */
	private int updateFileSize()
	{
		if(typeAscii.isSelected())
			fileSize.setText("ASCII");
		else
		{
			File selectedFile = getSelectedFile();

			// The count comes from available() on a freshly opened stream; when the path does not
			// exist the previous selectedFileSize is kept and shown again.
			if(selectedFile != null && selectedFile.exists())
			{
				selectedFileSize = 0;

				FileInputStream input = null;

				try
				{
					input = new FileInputStream(selectedFile);
					selectedFileSize = input.available();
				}
				catch(Exception ex)
				{
					AppLogger.error(ex);
				}
				finally
				{
					try
					{
						input.close();
					}
					catch(Exception ex)
					{
						AppLogger.warn(ex);
					}
				}

				fileSize.setText(String.valueOf(selectedFileSize));
			}

			fileSize.setText(String.valueOf(selectedFileSize));
		}

		// Header, trailer and size comparisons are hidden for ASCII because the byte arithmetic
		// does not apply to text.
		fileSizeMainPanel.setVisible(!typeAscii.isSelected());

		return selectedFileSize;
	}

	/**
	 * Keeps header + trailer = offsetSize after a trailer edit; example: offsetSize 512 and
	 * trailer 12 give header 500. An unparseable trailer counts as 0, giving all spare bytes to
	 * the header.
	 */
	private void updateHeader()
	{
		int trailerSize = 0;

		try
		{
			trailerSize = Integer.parseInt(trailerOffset.getText().trim());
		}
		catch(NumberFormatException ex)
		{
			AppLogger.warn(ex);
		}

		int headerSize = offsetSize - trailerSize;
		headerOffset.setText(String.valueOf(headerSize));

		updateTotal();
	}

	/**
	 * Central recalculation: normalizes the four dimension fields, computes the image byte count,
	 * refreshes the file size and spare bytes, puts all spare bytes in the header, and updates the
	 * comparison labels. Returns the image byte count, or 0 when allowEmpty stops at a blank
	 * field.
	 */
	private int updateImageSize(boolean allowEmpty)
	{
		int numBytes = 0;

		// ASCII counts as one byte per voxel for the size estimate.
		if(typeAscii.isSelected())
			numBytes = 1;
		else if(type8.isSelected())
			numBytes = 1;
		else if(type16.isSelected())
			numBytes = 2;
		else if(type32.isSelected())
			numBytes = 4;
		else if(type64.isSelected())
			numBytes = 8;

		// While typing, a blank field aborts the calculation instead of being overwritten;
		// dimension fields earlier in the sequence have already been rewritten by then.
		if(allowEmpty && cols.getText().trim().equals(""))
			return 0;

		int colsVal = 0;

		try
		{
			colsVal = Integer.parseInt(cols.getText().trim());
		}
		catch(Exception ex)
		{
			AppLogger.info(ex);
			// Invalid or non-positive spatial dimensions become 100, the same as
			// DEFAULT_IMAGE_DIMENSION, and the normalized value is written back into the field.
			colsVal = 100;
		}

		if(colsVal <= 0)
			colsVal = 100;

		cols.setText(String.valueOf(colsVal));

		if(allowEmpty && rows.getText().trim().equals(""))
			return 0;

		int rowsVal = 0;

		try
		{
			rowsVal = Integer.parseInt(rows.getText().trim());
		}
		catch(Exception ex)
		{
			AppLogger.info(ex);
			rowsVal = 100;
		}

		if(rowsVal <= 0)
			rowsVal = 100;

		rows.setText(String.valueOf(rowsVal));

		if(allowEmpty && slices.getText().trim().equals(""))
			return 0;

		int slicesVal = 0;

		try
		{
			slicesVal = Integer.parseInt(slices.getText().trim());
		}
		catch(Exception ex)
		{
			AppLogger.info(ex);
			slicesVal = 100;
		}

		if(slicesVal <= 0)
			slicesVal = 100;

		slices.setText(String.valueOf(slicesVal));

		if(allowEmpty && timepoints.getText().trim().equals(""))
			return 0;

		int tVal = 0;

		try
		{
			tVal = Integer.parseInt(timepoints.getText().trim());
		}
		catch(Exception ex)
		{
			AppLogger.info(ex);
			// The volume count falls back to 1 rather than 100.
			tVal = 1;
		}

		if(tVal <= 0)
			tVal = 1;

		timepoints.setText(String.valueOf(tVal));
		int totalSize = 0;

		try
		{
			// Size in bytes = cols * rows * slices * vols * bytes per voxel, with ASCII counted as
			// 1. Example: 100 * 100 * 100 * 1 * 2 = 2,000,000. The product is computed in long
			// arithmetic and capped at Integer.MAX_VALUE.
			totalSize = (int) Math.min(Integer.MAX_VALUE, (long) Integer.parseInt(cols.getText().trim()) * Integer.parseInt(rows.getText().trim()) * Integer.parseInt(slices.getText().trim()) * Integer.parseInt(timepoints.getText().trim()) * numBytes);
		}
		catch(Exception ex)
		{
			AppLogger.info(ex);
		}

		imageSize.setText(String.valueOf(totalSize));

		// File size must be refreshed before findExtraSize, which reads it back from the label.
		int sizeFile = updateFileSize();
		offsetSize = findExtraSize();
		// Any new layout resets the trailer to 0 so updateHeader assigns every spare byte to the
		// header.
		trailerOffset.setText("0");

		updateHeader();

		// Red when the file is smaller than the image; otherwise offsetSize makes image plus spare
		// bytes equal the file size and the label keeps its normal colour.
		if(sizeFile < (totalSize + offsetSize))
			imageSize.setForeground(Color.RED);
		else
			imageSize.setForeground(imageSizeOriginalColor);

		updateTotal();

		return totalSize;
	}

	/**
	 * Global resets the intercept to "0.0" and disables the file field; Slice clears and disables
	 * the value field and opens the chooser.
	 */
	private void updateIntercept()
	{
		if(dataInterceptGlobal.isSelected())
		{
			dataIntercept.setText("0.0");
			dataIntercept.setEnabled(true);
			dataInterceptSliceText.setText(TEXT_SELECT_FILE);
			dataInterceptSliceText.setEnabled(false);
		}
		else
		{
			dataIntercept.setText("");
			dataIntercept.setEnabled(false);
			selectDataInterceptFile();
		}
	}

	/**
	 * Global resets the multiplier to "1.0"; Slice clears the value field and opens the chooser,
	 * whose cancellation comes back here with Global selected.
	 */
	private void updateScale()
	{
		if(dataScaleGlobal.isSelected())
		{
			dataScale.setText("1.0");
			dataScale.setEnabled(true);
			dataScaleSliceText.setText(TEXT_SELECT_FILE);
			dataScaleSliceText.setEnabled(false);
		}
		else
		{
			dataScale.setText("");
			dataScale.setEnabled(false);
			selectDataScaleFile();
		}
	}

	/**
	 * Adds header, image and trailer byte counts, shows the total, and marks it against the file
	 * size with "=", ">" or "<"; each unparseable part counts as 0.
	 */
	private void updateTotal()
	{
		int headerSizeValue = 0;

		try
		{
			headerSizeValue = Integer.parseInt(headerOffset.getText().trim());
		}
		catch(NumberFormatException ex)
		{
			AppLogger.warn(ex);
		}

		int imageSizeValue = 0;

		try
		{
			imageSizeValue = Integer.parseInt(imageSize.getText().trim());
		}
		catch(NumberFormatException ex)
		{
			imageSize.setText("0");
		}

		int trailerSizeValue = 0;

		try
		{
			trailerSizeValue = Integer.parseInt(trailerOffset.getText().trim());
		}
		catch(NumberFormatException ex)
		{
			AppLogger.warn(ex);
		}

		int totalSizeValue = headerSizeValue + imageSizeValue + trailerSizeValue;
		totalSize.setText(String.valueOf(totalSizeValue));

		int fileSizeValue = 0;

		try
		{
			fileSizeValue = Integer.parseInt(fileSize.getText().trim());
		}
		catch(NumberFormatException ex)
		{
			// A non-numeric file size label, such as "ASCII", is blanked and treated as 0.
			fileSize.setText("");
		}

		// Only an exact match is shown in black; example: header 512, image 2,000,000, trailer 0
		// against a 2,000,512-byte file shows "=".
		if(fileSizeValue == totalSizeValue)
		{
			equalSize.setText("=");
			equalSize.setForeground(Color.BLACK);
		}
		else if(fileSizeValue > totalSizeValue)
		{
			equalSize.setText(">");
			equalSize.setForeground(Color.RED);
		}
		else if(fileSizeValue < totalSizeValue)
		{
			equalSize.setText("<");
			equalSize.setForeground(Color.RED);
		}
	}

	/**
	 * Keeps header + trailer = offsetSize after a header edit; example: offsetSize 512 and header
	 * 100 give trailer 412.
	 */
	private void updateTrailer()
	{
		int headerSize = 0;

		try
		{
			headerSize = Integer.parseInt(headerOffset.getText().trim());
		}
		catch(NumberFormatException ex)
		{
			AppLogger.warn(ex);
		}

		int trailerSize = offsetSize - headerSize;
		trailerOffset.setText(String.valueOf(trailerSize));

		updateTotal();
	}

	/**
	 * ASCII disables all bit widths, and byte order is only offered for multi-byte binary types;
	 * the size is recomputed because bytes per voxel may have changed.
	 */
	private void updateType()
	{
		type64.setEnabled(!typeAscii.isSelected());
		type32.setEnabled(!typeAscii.isSelected());
		type16.setEnabled(!typeAscii.isSelected());
		type8.setEnabled(!typeAscii.isSelected());
		big.setEnabled(!type8.isSelected() && !typeAscii.isSelected());
		little.setEnabled(!type8.isSelected() && !typeAscii.isSelected());
		updateImageSize(false);
	}

	private JPanel fileSizeMainPanel;
	private JLabel equalSize;
	private JLabel fileSize;
	private JLabel totalSize;
	private JLabel imageSize;
	private JRadioButton little;
	private JRadioButton big;
	private JTextField cols;
	private JTextField rows;
	private JTextField slices;
	private JTextField timepoints;
	private JTextField rowSize;
	private JTextField colSize;
	private JTextField sliceSize;
	private JTextField tr;
	private JTextField dataScale;
	private JTextField dataIntercept;
	private JTextField dataScaleSliceText;
	private JRadioButton dataScaleGlobal;
	private JRadioButton dataScaleSlice;
	private JTextField dataInterceptSliceText;
	private JRadioButton dataInterceptGlobal;
	private JRadioButton dataInterceptSlice;
	private JTextField file;
	private MangoComboBox<String> orientation;
	private MangoComboBox<String> sense;
	private MangoComboBox<String> spatialUnits;
	private MangoComboBox<String> temporalUnits;
	private JTextField headerOffset;
	private JTextField trailerOffset;
	private JRadioButton type8;
	private JRadioButton type16;
	private JRadioButton type32;
	private JRadioButton type64;
	private JRadioButton typeFloat;
	private JRadioButton typeAscii;
	private JRadioButton typeSigned;
	private JRadioButton typeUnsigned;
	/**
	 * Spare bytes (file size minus image size, at least 0) shared by header and trailer; set by
	 * findExtraSize and read by the header and trailer listeners.
	 */
	private int offsetSize;
	/**
	 * Last measured file byte count; it persists between calls, so it still holds the previous
	 * file's size when the current path does not exist.
	 */
	private int selectedFileSize;
	private Color imageSizeOriginalColor;
	/**
	 * Static so a new dialog can restore Slice mode; set on every getImageRange call, null when
	 * the global value was used.
	 */
	private static File dataInterceptFile;
	private static File dataScaleFile;
	private final Mango mango;
	/**
	 * Settings from the last successful openImage, shared by all instances; updateDialog restores
	 * them only when every one of these six references is non-null.
	 */
	private static AtomicReference<File> fileStored = new AtomicReference<>();
	private static AtomicReference<ImageDimensions> imageDims = new AtomicReference<>();
	private static AtomicReference<ImageRange> imageRange = new AtomicReference<>();
	private static AtomicReference<ImageType> imageType = new AtomicReference<>();
	private static AtomicReference<String> orientationStored = new AtomicReference<>();
	private static AtomicReference<VoxelDimensions> voxelDims = new AtomicReference<>();
	private static final long serialVersionUID = 1L;
	/**
	 * Native byte order of the running platform, used to preselect the byte order buttons.
	 */
	public static final ByteOrder BYTE_ORDER = ByteOrder.nativeOrder();
	public static final String DEFAULT_IMAGE_DIMENSION = "100";
	public static final String DEFAULT_IMAGE_DIMENSION_TIME = "1";
	public static final String DEFAULT_VOXEL_DIMENSION = "1.0";
	/**
	 * Also used as the initial text of the TR, header and trailer fields.
	 */
	public static final String DEFAULT_VOXEL_DIMENSION_TIME = "0";
	public static final String TEXT_DEFAULT = "Default";
	public static final String TEXT_SELECT_FILE = "Select file...";
	public static final String ACTION_UPDATE_IMAGE_SIZE = "updateImageSize";
	/**
	 * The first entry in each list is TEXT_DEFAULT, which getOrientationString replaces and
	 * openImage treats as a lower orientation certainty.
	 */
	public static final List<String> ORIENTATION = CollectionUtilities.immutable(new String[] {TEXT_DEFAULT, "XYZ", "XZY", "YXZ", "YZX", "ZXY", "ZYX"});
	public static final List<String> SENSE = CollectionUtilities.immutable(new String[] {TEXT_DEFAULT, "+++", "++-", "+-+", "-++", "+--", "-+-", "--+", "---"});
	/**
	 * Indices into the unit combo boxes as filled in createUI.
	 */
	public static final int SPATIAL_UNITS_INDEX = 2;
	public static final int TEMPORAL_UNITS_INDEX = 1;
}
