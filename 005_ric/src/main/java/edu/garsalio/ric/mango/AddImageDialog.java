/*
 * Builds a Swing panel that collects the size, voxel spacing, units and name of a new image, then
 * opens it in a fresh OrthogonalViewer, either blank or copied from an open viewer's volume. Every
 * widget and the last-viewer parameters are static, so all instances share them, and each
 * construction rebuilds them through create, which ends with updateDialog. updateDialog and
 * updateParametersFromViewer fill the fields from a viewer, actionPerformed reacts to the copy,
 * ROI and viewer controls, and addImage runs doValidate before building a Header and loading it.
 * The ROI popup records its cancel time so the ROI button can ignore the click that closed it.
 */
package edu.garsalio.ric.mango;

import edu.garsalio.ric.utilities.JComboBoxSpecial;
import edu.garsalio.ric.utilities.ListeningTextField;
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
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Acts as its own listener for the text fields, checkboxes, combo boxes, ROI menu items and ROI
 * popup, and tells events apart by their action command strings.
 */
public class AddImageDialog extends JPanel implements ActionListener, PopupMenuListener
	{
		private static final long serialVersionUID = 1L;
		/**
		 * Public and mutable; getImageName falls back to it when the name field is blank.
		 */
		public static String DEFAULT_NAME = "myNewImage";

		/**
		 * Set by each constructor; supplies the tool box, load directory and next viewer location
		 * and size.
		 */
		private static MangoExecutive imageTool;

		private static JTextField rows;
		private static JTextField cols;
		private static JTextField slices;
		private static JTextField rowSize;
		private static JTextField colSize;
		private static JTextField sliceSize;
		private static JTextField timepoints;
		private static JTextField tr;
		private static JTextField imageName;

		private static JLabel timepointsLabel;
		private static JLabel trLabel;

		private static JComboBoxSpecial spatialUnits;
		private static JComboBoxSpecial temporalUnits;
		private static JComboBoxSpecial compatibleBox;
		private static JButton roiButton;
		private static JCheckBox useViewer;
		private static JCheckBox useROI;
		private static JPopupMenu popupROI;

		/**
		 * Fallback source for the field values when there is no live viewer; set by
		 * setLastViewerParams, and refreshed whenever updateParametersFromViewer sees a live
		 * viewer.
		 */
		private static ImageDimensions lastViewerDims = null;
		private static VoxelDimensions lastViewerVox = null;
		private static ImageType lastViewerType = null;
		private static String lastViewerOrientation = null;

		// roi info
		private static ImageBounds roiBounds;
		/**
		 * Millisecond time of the last cancel of popupROI, which the roiButtonToggle branch
		 * compares with the current time.
		 */
		private static long popupROITimeCanceled;
		/**
		 * True only while updateDialog repopulates compatibleBox, so any "Viewer Selected" events
		 * fired by removing and adding items are ignored.
		 */
		private static boolean freezeViewerBox = false;

		private static final String DEFAULT_IMAGE_DIMENSION = "100";
		private static final String DEFAULT_IMAGE_DIMENSION_TIME = "1";
		private static final String DEFAULT_VOXEL_DIMENSION = "1.0";
		private static final String DEFAULT_VOXEL_DIMENSION_TIME = "0";
		/**
		 * Indices into the spatial and temporal combo boxes, not unit codes: they select the third
		 * and second entries built in create, and restore applies them again.
		 */
		private static final int SPATIAL_UNITS_INDEX = 2;
		private static final int TEMPORAL_UNITS_INDEX = 1;

		public AddImageDialog(MangoExecutive parent)
			{
				imageTool = parent;
				this.create();
			}

		/**
		 * Stores viewer parameters for later use; updateParametersFromViewer copies them into the
		 * fields only when all four are non-null.
		 */
		public static void setLastViewerParams(ImageDimensions id,	VoxelDimensions vd, ImageType it,	String orientationString)
			{
				lastViewerDims = id;
				lastViewerVox = vd;
				lastViewerType = it;
				lastViewerOrientation = orientationString;
			}

		/**
		 * Refreshes the panel: fills the fields from the tool box's current viewer, reloads the
		 * viewer list, and resets the copy and ROI controls so each showing starts with copying
		 * off and no ROI bounds.
		 */
		public void updateDialog()
			{
				// The tool box is cast to ToolBox to read its current viewer field.
				this.updateParametersFromViewer(((ToolBox) imageTool.getToolBox()).currentViewer);
				// The copy checkbox can be turned on only when getAllOrthogonalViewers returns an
				// array.
				useViewer.setEnabled(OrthogonalViewer.getAllOrthogonalViewers() != null);
				useViewer.setSelected(false);
				compatibleBox.setEnabled(false);
				
				OrthogonalViewer[] viewers = OrthogonalViewer.getAllOrthogonalViewers();
				
				// Guards the rebuild; the "Viewer Selected" branch of actionPerformed does nothing
				// while this is true.
				freezeViewerBox = true;
				compatibleBox.removeAllItems();
				
				if (viewers != null)
					for (int ctr = 0; ctr < viewers.length; ctr++)
						compatibleBox.addItem(viewers[ctr]);
				
				freezeViewerBox = false;

				useROI.setEnabled(false);
				useROI.setSelected(false);
				roiButton.setEnabled(false);
				roiButton.setIcon(ToolBox.ICON_ROI_BLANK);
				// Clearing the bounds makes addImage copy the whole volume unless an ROI is chosen
				// again.
				roiBounds = null;
			}

		/**
		 * A live viewer overwrites the static last-viewer values first. If the viewer is null or
		 * dead, the stored values are used instead, and the fields stay unchanged unless all four
		 * values are set.
		 */
		private void updateParametersFromViewer(OrthogonalViewer lastViewer)
			{
				if  (lastViewer != null && !lastViewer.isDead())
					{
						lastViewerDims = lastViewer.getVolume().getImageDimensions();
						lastViewerVox = lastViewer.getVolume().getVoxelDimensions();
						lastViewerType = lastViewer.getVolume().getImageType();
						lastViewerOrientation = lastViewer.getVolume().getOrientationString();
					}

		    // if there's an image dimension computed, use it, otherwise use existing
				if (lastViewerDims != null && lastViewerVox != null && lastViewerType != null && lastViewerOrientation != null)
					{
						rows.setText("" + lastViewerDims.getRows());
						cols.setText("" + lastViewerDims.getCols());
						slices.setText("" + lastViewerDims.getSlices());
						rowSize.setText("" + lastViewerVox.getRowSize(true));
						colSize.setText("" + lastViewerVox.getColSize(true));
						sliceSize.setText("" + lastViewerVox.getSliceThickness(true));
						tr.setText("" + lastViewerVox.getTR());

						// Moving the caret to 0 makes a long value, such as a voxel size with many
						// decimals, show its start in the narrow field.
						rows.setCaretPosition(0);
						cols.setCaretPosition(0);
						slices.setCaretPosition(0);

						rowSize.setCaretPosition(0);
						colSize.setCaretPosition(0);
						sliceSize.setCaretPosition(0);
								
						// check what the existing voxel dimensions are set to and set the combo boxes accordingly
		        int spatialUnitsVox = lastViewerVox.getSpatialUnit();
		        // These branches follow the order of the codes passed to NIFTI.getNiftiUnitString
		        // in create, so the code at list position i selects index i. A code not in the
		        // list leaves the current selection.
		        if (spatialUnitsVox == 0)
		            spatialUnits.setSelectedIndex(0);
		        else if (spatialUnitsVox == 3)
		            spatialUnits.setSelectedIndex(1);
		    		else if (spatialUnitsVox == 2)
		        	spatialUnits.setSelectedIndex(2);
		    		else if (spatialUnitsVox == 1)
		        	spatialUnits.setSelectedIndex(3);
		
						// The same mapping for the temporal list built in create; for example,
						// code 16 is the third entry, so it selects index 2.
						int temporalUnitsVox = lastViewerVox.getTemporalUnit();
		        if (temporalUnitsVox == 0)
		            temporalUnits.setSelectedIndex(0);
		        else if (temporalUnitsVox == 8)
		            temporalUnits.setSelectedIndex(1);
		    		else if (temporalUnitsVox == 16)
		        	temporalUnits.setSelectedIndex(2);
		    		else if (temporalUnitsVox == 24)
		        	temporalUnits.setSelectedIndex(3);
					}
			}

		/**
		 * Builds the widgets and the layout: a dimension row, a voxel size row with units, and a
		 * name and copy row, stacked vertically. It must run before any other method, because it
		 * creates the static fields they read.
		 */
		public void create()
			{
		    // image dimensions
				JLabel dimX = new JLabel("Cols");
				dimX.setBackground(Constants.INSIDE_PANEL_COLOR);

		    JLabel dimY = new JLabel("Rows");
		    dimY.setBackground(Constants.INSIDE_PANEL_COLOR);

		    JLabel dimZ = new JLabel("Slices");
		    dimZ.setBackground(Constants.INSIDE_PANEL_COLOR);

		    // voxel dimension
		    JLabel sizeX = new JLabel("Cols");
		    sizeX.setBackground(Constants.INSIDE_PANEL_COLOR);

		    JLabel sizeY = new JLabel("Rows");
		    sizeY.setBackground(Constants.INSIDE_PANEL_COLOR);

		    JLabel sizeZ = new JLabel("Slices");
		    sizeZ.setBackground(Constants.INSIDE_PANEL_COLOR);

		    timepointsLabel = new JLabel("Vols");
		    timepointsLabel.setBackground(Constants.INSIDE_PANEL_COLOR);

		    trLabel = new JLabel("Time");
		    trLabel.setBackground(Constants.INSIDE_PANEL_COLOR);

		    // image dimensions
		    rows = new ListeningTextField(DEFAULT_IMAGE_DIMENSION, 4);
		    // Pressing Enter in a dimension field sends "updateImageSize". No branch of
		    // actionPerformed matches it, so only the trailing time field update runs.
		    rows.addActionListener(this);
		    rows.setActionCommand("updateImageSize");
		    // Unbounded width with the preferred height lets BoxLayout widen the field without
		    // stretching it vertically.
		    rows.setMaximumSize(new Dimension(Integer.MAX_VALUE, rows.getPreferredSize().height));

		    cols = new ListeningTextField(DEFAULT_IMAGE_DIMENSION, 4);
		    cols.addActionListener(this);
		    cols.setActionCommand("updateImageSize");
		    cols.setMaximumSize(new Dimension(Integer.MAX_VALUE, cols.getPreferredSize().height));

		    slices = new ListeningTextField(DEFAULT_IMAGE_DIMENSION, 4);
		    slices.addActionListener(this);
		    slices.setActionCommand("updateImageSize");
		    slices.setMaximumSize(new Dimension(Integer.MAX_VALUE, slices.getPreferredSize().height));

		    // voxel dimensions
		    rowSize = new ListeningTextField(DEFAULT_VOXEL_DIMENSION, 4);
		    rowSize.setMaximumSize(new Dimension(Integer.MAX_VALUE, rowSize.getPreferredSize().height));

		    colSize = new ListeningTextField(DEFAULT_VOXEL_DIMENSION, 4);
		    colSize.setMaximumSize(new Dimension(Integer.MAX_VALUE, colSize.getPreferredSize().height));

		    sliceSize = new ListeningTextField(DEFAULT_VOXEL_DIMENSION, 4);
		    sliceSize.setMaximumSize(new Dimension(Integer.MAX_VALUE, sliceSize.getPreferredSize().height));

		    // Vols and Time start at 1 and 0. doValidate accepts this pair, because a zero Time is
		    // rejected only when Vols is above 1.
		    timepoints = new ListeningTextField(DEFAULT_IMAGE_DIMENSION_TIME, 4);
		    timepoints.addActionListener(this);
		    timepoints.setActionCommand("updateImageSize");
		    timepoints.setMaximumSize(new Dimension(Integer.MAX_VALUE, timepoints.getPreferredSize().height));

		    tr = new ListeningTextField(DEFAULT_VOXEL_DIMENSION_TIME, 4);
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

		    // units
		    JLabel spatialUnitsLabel = new JLabel("Spatial:");
		    // Entries are listed by unit code in this order; updateParametersFromViewer and the
		    // two index constants depend on the same order.
		    spatialUnits = new JComboBoxSpecial(new String[]{NIFTI.getNiftiUnitString(0),
		                        NIFTI.getNiftiUnitString(3),
		                        NIFTI.getNiftiUnitString(2),
		                        NIFTI.getNiftiUnitString(1)});
		    spatialUnits.setSelectedIndex(SPATIAL_UNITS_INDEX);

		    JLabel temporalUnitsLabel = new JLabel("Temporal:");
		    temporalUnits = new JComboBoxSpecial(new String[]{NIFTI.getNiftiUnitString(0),
		                                    NIFTI.getNiftiUnitString(8),
		                                    NIFTI.getNiftiUnitString(16),
		                                    NIFTI.getNiftiUnitString(24)});
		    temporalUnits.setSelectedIndex(TEMPORAL_UNITS_INDEX);
		    temporalUnits.setMaximumSize(temporalUnits.getPreferredSize());
		    temporalUnits.setMinimumSize(temporalUnits.getPreferredSize());
		    
		    // Both unit boxes get the temporal box's preferred size, so they line up at the same
		    // width.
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

		    // other options
		    useViewer = new JCheckBox("Copy Data:");
		    useViewer.setActionCommand("useviewer");
		    useViewer.addActionListener(this);

		    compatibleBox = new JComboBoxSpecial();
		    compatibleBox.setMaximumRowCount(20);
		    compatibleBox.setActionCommand("Viewer Selected");
		    compatibleBox.addActionListener(this);
		    // A prototype of spaces fixes the box width, whatever the viewers' display strings
		    // are.
		    compatibleBox.setPrototypeDisplayValue("                              ");
		    compatibleBox.setMaximumSize(compatibleBox.getPreferredSize());
		    compatibleBox.setMinimumSize(compatibleBox.getPreferredSize());

		    useROI = new JCheckBox("Use ROI Bounds:");
		    useROI.setActionCommand("copy roi only");
		    useROI.addActionListener(this);
		    // Starts with the blank ROI icon; clicking it opens popupROI through the
		    // roiButtonToggle branch.
		    roiButton = new JButtonSquare(ToolBox.ICON_ROI_BLANK, false, imageTool);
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

		    // file
		    imageName = new ListeningTextField(DEFAULT_NAME, 25);
		    imageName.setMaximumSize(new Dimension(Integer.MAX_VALUE, imageName.getPreferredSize().height));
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

		    fileOpenPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),"New Image"));
		    
		    this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		    this.add(imageDimPanel);
		    this.add(voxPanel);
		    this.add(fileOpenPanel);

		    // Fills the fields and the viewer list from the current state once the widgets exist.
		    this.updateDialog();
			}

		/**
		 * Returns the trimmed name, or DEFAULT_NAME when the field is empty or blank; for example,
		 * "  scan " becomes "scan".
		 */
		public String getImageName()
			{
				String name = imageName.getText();
				
				if (name == null || name.trim().length() == 0)
					name = DEFAULT_NAME;
				
				name = name.trim();	
				return name;
			}

		/**
		 * Checks the dialog fields.
		 *
		 * @return an error message, or null if all fields are valid
		 */
		public String doValidate()
			{
				// Fields are checked in display order (Cols, Rows, Slices, Vols, then the voxel
				// sizes and Time), and the first failure is returned, so only one message appears
				// at a time.
				int colsVal = 0;
				
				try
					{
						// Trimming lets surrounding spaces pass; any parse failure, blank text
						// included, returns the integer message.
						colsVal = Integer.parseInt(cols.getText().trim());
					}
				catch (Exception ex)
					{
						return "Cols (Image Dimensions) must be an integer!";
					}

				if (colsVal <= 0)
						return "Cols (Image Dimensions) must be greater than zero!";
				
				int rowsVal = 0;

				try
					{
						rowsVal = Integer.parseInt(rows.getText().trim());
					}
				catch (Exception ex)
					{
						return "Rows (Image Dimensions) must be an integer!";
					}

				if (rowsVal <= 0)
					return "Rows (Image Dimensions) must be greater than zero!";
				
				int slicesVal = 0;
				
				try
					{
						slicesVal = Integer.parseInt(slices.getText().trim());
					}
				catch (Exception ex)
					{
						return "Slices (Image Dimensions) must be an integer!";
					}

				if (slicesVal <= 0)
					return "Slices (Image Dimensions) must be greater than zero!";
				
				int timepointsVal = 0;
				
				try
					{
						timepointsVal = Integer.parseInt(timepoints.getText().trim());
					}
				catch (Exception ex)
					{
						return "Vols (Image Dimensions) must be an integer!";
					}

				if (timepointsVal <= 0)
					return "Vols (Image Dimensions) must be greater than zero!";
				
				double colsSizeVal = 0;

				try
					{
						colsSizeVal = Double.parseDouble(colSize.getText().trim());
					}
				catch (Exception ex)
					{
						return "Cols (Voxel Dimensions) must be a number!";
					}

				if (colsSizeVal <= 0)
					return "Cols (Voxel Dimensions) must be greater than zero!";

				double rowsSizeVal = 0;

				try
					{
						rowsSizeVal = Double.parseDouble(rowSize.getText().trim());
					}
				catch (Exception ex)
					{
						return "Rows (Voxel Dimensions) must be a number!";
					}

				if (rowsSizeVal <= 0)
					return "Rows (Voxel Dimensions) must be greater than zero!";

				double slicesSizeVal = 0;

				try
					{
						slicesSizeVal = Double.parseDouble(sliceSize.getText().trim());
					}
				catch (Exception ex)
					{
						return "Slices (Voxel Dimensions) must be a number!";
					}

				if (slicesSizeVal <= 0)
					return "Slices (Voxel Dimensions) must be greater than zero!";

				double trVal = 0;

				try
					{
						trVal = Double.parseDouble(tr.getText().trim());
					}
				catch (Exception ex)
					{
						return "Time (Voxel Dimensions) must be a number!";
					}

				// Time may be 0 for a single volume but must be positive when Vols is above 1. For
				// example, Vols 1 with Time 0 passes, Vols 5 with Time 0 fails, and Time -1 fails
				// either way.
				if (timepointsVal > 1 && trVal <= 0)
					return "Time (Voxel Dimensions) must be greater than zero!";
				else if (trVal < 0)
					return "Time (Voxel Dimensions) cannot be negative!";

				return null;
			}

		/**
		 * Shows the first validation error and returns false; otherwise it builds a Header, opens
		 * it in a new viewer and returns true.
		 */
		public boolean addImage()
			{
				String error = doValidate();
				
				if (error != null)
					{
						JOptionPane.showMessageDialog(this, error + " ", "Error", JOptionPane.ERROR_MESSAGE);
						return false;
					}

				// Both getters return null on parse errors, which doValidate has already ruled
				// out.
				ImageDimensions id = this.getImageDimensions();
				ImageType it = ImageType.getWorkBufferImageType();
				VoxelDimensions vd = this.getVoxelDimensions();

				if (useViewer.isSelected())
					{
						// sub-volume cropping
						OrthogonalViewer lastViewer = (OrthogonalViewer) compatibleBox.getSelectedItem();

						// The new file sits next to the source image's loaded file.
						String filename = this.getImageName();
						File selectedFile =   new File(lastViewer.getLoadedFile().getParent(), filename);

						// Appends _2, _3 and so on until the name is unused; for example, with
						// myNewImage and myNewImage_2 present, the file becomes myNewImage_3.
						int ctr = 2;
						
						while (selectedFile.exists())
							{
								selectedFile =  new File(lastViewer.getLoadedFile().getParent(), filename + "_" + ctr);
								ctr++;
							}

						// The Header takes the source volume's image range along with the dialog's
						// type, dimensions and voxel sizes.
						Header header = new Header(it, id, vd,	lastViewer.getVolume().getImageRange());
						
						header.setImageFile(selectedFile);
						
						ImageBounds ib = null;
						
						// With no chosen ROI, or with the ROI box unchecked, the bounds cover the
						// whole source volume inclusively; for example, 64 along X gives 0 to 63.
						if (roiBounds == null || !useROI.isSelected())
							{
								ImageDimensions imageDims = lastViewer.getVolume().getImageDimensions();
								ib = new ImageBounds(0, imageDims.getX() - 1, 0, imageDims.getY() - 1, 0, imageDims.getZ() - 1);
							}
						else
							ib = new ImageBounds(roiBounds.getMinX(), roiBounds.getMaxX(), roiBounds.getMinY(), roiBounds.getMaxY(), roiBounds.getMinZ(), roiBounds.getMaxZ());

						header.setOrientation(lastViewer.getVolume().getOrientationString());
						header.setOrientationCertainty(2);

						// Only the source's current timepoint is copied, which matches the single
						// volume that actionPerformed forces while copying.
						ib.setTimeRange(lastViewer.getVolume().getCurrentTimepoint(), lastViewer.getVolume().getCurrentTimepoint());
						OrthogonalViewer tempViewer = new OrthogonalViewer(imageTool, imageTool.getNextViewerLocation(),
								imageTool.getNextViewerSize(), true);
						tempViewer.loadImage(header, selectedFile, lastViewer.getVolume(), ib);
					}
				else
					{
						String filename = this.getImageName();
						// A blank image goes in the tool's load directory, with a fixed
						// orientation string and no source volume or bounds.
						File selectedFile =   new File(imageTool.getLoadFileDirectory(), filename);

						int ctr = 2;
						
						while (selectedFile.exists())
							{
								selectedFile =  new File(imageTool.getLoadFileDirectory(), filename + "_" + ctr);
								ctr++;
							}

						Header header = new Header(it, id, vd);
						header.setOrientation("XYZ+--");
						header.setOrientationCertainty(2);
						header.setImageFile(selectedFile);
						OrthogonalViewer tempViewer = new OrthogonalViewer(imageTool, imageTool.getNextViewerLocation(),
								imageTool.getNextViewerSize(), true);
						tempViewer.loadImage(header, selectedFile, null, null);
					}

				return true;
			}

		/**
		 * Dispatches on the action command. Whatever the branch, the trailing step enables the
		 * time fields only when copying is off.
		 */
		public void actionPerformed(ActionEvent ae)
			{
				String command = ae.getActionCommand();
				
				// restore returns every field and unit to its default and drops the ROI bounds and
				// copying; "save" changes nothing before the trailing step.
				if (command.equals("restore"))
					{
						cols.setText(DEFAULT_IMAGE_DIMENSION);
						rows.setText(DEFAULT_IMAGE_DIMENSION);
						slices.setText(DEFAULT_IMAGE_DIMENSION);
						timepoints.setText(DEFAULT_IMAGE_DIMENSION_TIME);
						colSize.setText(DEFAULT_VOXEL_DIMENSION);
						rowSize.setText(DEFAULT_VOXEL_DIMENSION);
						sliceSize.setText(DEFAULT_VOXEL_DIMENSION);
						tr.setText(DEFAULT_VOXEL_DIMENSION_TIME);

						spatialUnits.setSelectedIndex(SPATIAL_UNITS_INDEX);
						temporalUnits.setSelectedIndex(TEMPORAL_UNITS_INDEX);
						roiButton.setEnabled(false);
						roiButton.setIcon(ToolBox.ICON_ROI_BLANK);
						roiBounds = null;
						useViewer.setSelected(false);
					}
				else if (!command.equals("save"))
					{
						if (command.indexOf("roiButtonChosen") != -1)
							{
								// Commands look like "roiButtonChosen3"; the prefix is 15
								// characters long, so the rest parses to ROI index 3.
								int roiColor = Integer.parseInt(command.substring(15));
								this.doROIButtonChosen(roiColor);             
							}
						else if (command.equals("roiButtonToggle"))
							{
								// Clicking the button while the popup is open cancels the popup
								// first. A gap of at most 250 ms means this click closed the
								// popup, so it is not reopened.
								long timeSinceCancel = ((new Date()).getTime() - popupROITimeCanceled);

								if (timeSinceCancel > 250)
										popupROI.show(roiButton, 2, 35);
							}
						else if (command.equals("useviewer"))
							{
								// Turning copying on refills the fields from the selected viewer,
								// and rebuilds the ROI menu when that viewer has ROIs.
								if (useViewer.isSelected())
									{
										compatibleBox.setEnabled(true);
										updateParametersFromViewer((OrthogonalViewer) compatibleBox.getSelectedItem());
										OrthogonalViewer lastViewer = (OrthogonalViewer) compatibleBox.getSelectedItem();

										if (!lastViewer.isDead())
											{
												if (lastViewer.getROIManager().hasROI())
													this.makeROIPopupMenu();
												
												useROI.setEnabled(lastViewer.getROIManager().hasROI());
											}
									}
								else
									{
										compatibleBox.setEnabled(false);
										useROI.setEnabled(false);
										useROI.setSelected(false);
										roiButton.setEnabled(false);
										roiButton.setIcon(ToolBox.ICON_ROI_BLANK);
									}
							}
						else if (command.equals("copy roi only"))
							{
								if (useROI.isSelected())
									{      
										roiButton.setEnabled(true);

										// Picks the lowest ROI index the viewer has and sizes the
										// fields to that ROI's bounds.
										for (int ctr = 0; ctr < ToolBox.ICON_ROIS.length; ctr++)
											if (((OrthogonalViewer) compatibleBox.getSelectedItem()).getROIManager().hasROI(ctr))
												{
													roiButton.setIcon(ToolBox.ICON_ROIS[ctr]);
													this.doROIButtonChosen(ctr);
													break;
												}
									}
								else
									{
										roiButton.setEnabled(false);
										roiButton.setIcon(ToolBox.ICON_ROI_BLANK);
										// Unchecking restores the full dimensions of the selected
										// viewer.
										updateParametersFromViewer((OrthogonalViewer) compatibleBox.getSelectedItem());
									}
							}
						else if (command.equals("Viewer Selected") && !freezeViewerBox)
							{
						    // make sure selected item not null
								OrthogonalViewer lastViewer = (OrthogonalViewer) compatibleBox.getSelectedItem();

								// A null selection falls back to the first viewer in the list.
								if (lastViewer == null)
									{
										compatibleBox.setSelectedIndex(0);
										lastViewer = (OrthogonalViewer) compatibleBox.getSelectedItem();
									}

								updateParametersFromViewer((OrthogonalViewer) compatibleBox.getSelectedItem());
								
								// Choosing a viewer clears any ROI choice; the ROI controls are
								// enabled only if the new viewer has ROIs.
								if (lastViewer != null && !lastViewer.isDead())
									{
										if (lastViewer.getROIManager().hasROI())
											this.makeROIPopupMenu();
																	
										useROI.setEnabled(lastViewer.getROIManager().hasROI());
										roiButton.setEnabled(lastViewer.getROIManager().hasROI());
										useROI.setSelected(false);
										roiButton.setIcon(ToolBox.ICON_ROI_BLANK);
									}
							}
					}
				
				// The time fields are disabled while copying, because a copy always takes one
				// timepoint.
				timepoints.setEnabled(!useViewer.isSelected());
				tr.setEnabled(!useViewer.isSelected());
				timepointsLabel.setEnabled(!useViewer.isSelected());
				trLabel.setEnabled(!useViewer.isSelected());

				// always reset to one timepoint, 0 TR, if copying a volume
				if (useViewer.isSelected())
					{
						// While copying, these overwrite whatever was typed, matching the single
						// timepoint that addImage copies.
						timepoints.setText("1");
						tr.setText("0");
					}
			}

		/**
		 * roiColor indexes both ICON_ROIS and the ROI bit. A negative value clears the ROI and
		 * restores the viewer's full dimensions.
		 */
		private void doROIButtonChosen(int roiColor)
			{
				OrthogonalViewer lastViewer = (OrthogonalViewer) compatibleBox.getSelectedItem();

				if (roiColor > -1)
					{
						roiButton.setIcon(ToolBox.ICON_ROIS[roiColor]);
						// ROI bounds are looked up by a one-bit mask; for example, index 2 gives
						// mask 4.
						roiBounds = lastViewer.getROIManager().getROIBounds( (byte) ( 1 << roiColor));
						String orientation = lastViewer.getVolume().getOrientationString();
						int minCol = 0;
						int maxCol = 0;
						int minRow = 0;
						int maxRow = 0;
						int minSlice = 0;
						int maxSlice = 0;

						// The first three orientation characters name the volume axis that runs
						// along columns, rows and slices. For example, an orientation starting
						// "ZXY" takes columns from Z, rows from X and slices from Y.
						if (orientation.charAt(0) == 'X')
							{
								minCol = roiBounds.getMinX();
								maxCol = roiBounds.getMaxX();
							}
						else if (orientation.charAt(0) == 'Y')
							{
								minCol = roiBounds.getMinY();
								maxCol = roiBounds.getMaxY();
							}
						else if (orientation.charAt(0) == 'Z')
							{
								minCol = roiBounds.getMinZ();
								maxCol = roiBounds.getMaxZ();
							}

						if (orientation.charAt(1) == 'X')
							{
								minRow = roiBounds.getMinX();
								maxRow = roiBounds.getMaxX();
							}
						else if (orientation.charAt(1) == 'Y')
							{
								minRow = roiBounds.getMinY();
								maxRow = roiBounds.getMaxY();
							}
						else if (orientation.charAt(1) == 'Z')
							{
								minRow = roiBounds.getMinZ();
								maxRow = roiBounds.getMaxZ();
							}

						if (orientation.charAt(2) == 'X')
							{
								minSlice = roiBounds.getMinX();
								maxSlice = roiBounds.getMaxX();
							}
						else if (orientation.charAt(2) == 'Y')
							{
								minSlice = roiBounds.getMinY();
								maxSlice = roiBounds.getMaxY();
							}
						else if (orientation.charAt(2) == 'Z')
							{
								minSlice = roiBounds.getMinZ();
								maxSlice = roiBounds.getMaxZ();
							}

						// Bounds are inclusive, so each count is max - min + 1; for example, a min
						// of 10 and a max of 19 give 10 columns.
						cols.setText("" + (maxCol - minCol + 1));
						rows.setText("" + (maxRow - minRow + 1));
						slices.setText("" + (maxSlice - minSlice + 1));
					}
				else
					{
						roiButton.setIcon(ToolBox.ICON_ROI_BLANK);
						roiBounds = null;

						if (lastViewer != null)
							{
								ImageDimensions lastViewerDims = lastViewer.getVolume().getImageDimensions();
								rows.setText("" + lastViewerDims.getRows());
								cols.setText("" + lastViewerDims.getCols());
								slices.setText("" + lastViewerDims.getSlices());
							}
					}
			}

		/**
		 * Returns the dimensions in the order cols, rows, slices, time, or null if any field fails
		 * to parse; a Vols below 1 becomes 1.
		 */
		private ImageDimensions getImageDimensions()
			{
				ImageDimensions id = null;

				try
					{
						int time = Integer.parseInt(timepoints.getText().trim());
						
						if (time < 1)
							time = 1;
						
						id = new ImageDimensions(Integer.parseInt(cols.getText().trim()), Integer.parseInt(rows.getText().trim()), Integer.parseInt(slices.getText().trim()), time);
					}
				catch (Exception ex)
					{
					}

				return id;
			}

		/**
		 * Returns null if any number fails to parse; the units come from the strings selected in
		 * the combo boxes.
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
				catch (Exception ex)
					{
					}

				return vd;
			}

		/**
		 * Builds a 4-byte type, so its bit count is 4 * 8 = 32.
		 */
		public static ImageType getImageType()
			{        
				int numBytes = 4;
				int byteType = 4;

				return new ImageType(numBytes, byteType, numBytes*8, false);
			}

		/**
		 * Rebuilds popupROI on each call, with one 30-pixel item for each ROI index the viewer
		 * has, each sending "roiButtonChosen" plus its index. Returns false, leaving an empty
		 * menu, when there is no viewer or no ROI.
		 */
		public boolean makeROIPopupMenu()
			{
				popupROI = new JPopupMenu();
				
				JMenuItem mi = null;
				
				OrthogonalViewer lastViewer = (OrthogonalViewer) compatibleBox.getSelectedItem();

				if (lastViewer != null && lastViewer.getROIManager().hasROI())
					{
						for (int ctr = 0; ctr < ToolBox.ICON_ROIS.length; ctr++)
							{
								if (lastViewer.getROIManager().hasROI(ctr))
										mi = new JMenuItemPopup(ToolBox.ICON_ROIS[ctr]);
								else
										mi = null;

								if (mi != null)
									{
										mi.setPreferredSize(new Dimension(30, 30));
										mi.setBackground(ToolBox.POPUP_MENU_ITEM_COLOR);
										mi.setContentAreaFilled(true);
										mi.setActionCommand("roiButtonChosen" + ctr);
										mi.addActionListener(this);
										popupROI.add(mi);
									}
							}

						// Registers this panel so that popupMenuCanceled can record the cancel
						// time.
						popupROI.addPopupMenuListener(this);
                            
						return true;
					}

				return false;
			}

		/**
		 * Only cancels of popupROI are timed; other popups are ignored.
		 */
		public void popupMenuCanceled(PopupMenuEvent pme)
			{
				if (pme.getSource() == popupROI)
					popupROITimeCanceled  = (new Date()).getTime();
			}

		public void popupMenuWillBecomeVisible(PopupMenuEvent pme)
			{
			}

		public void popupMenuWillBecomeInvisible(PopupMenuEvent pme)
			{
			}
	}
