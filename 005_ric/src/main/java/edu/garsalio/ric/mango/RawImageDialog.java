/*
 * Collects what is needed to read a headerless image file and turns it into a Header for the Mango
 * tool: grid size, voxel size and units, voxel datatype and byte order, scale and intercept, axis
 * orientation, data file and byte offset. Typing in the dimension fields or changing the datatype
 * recomputes the expected image byte count and measures the chosen file. It then derives the
 * offset as the leftover bytes and marks the size red when the file is too short. openImage runs
 * doValidate, builds the Header from the get helpers, opens a viewer and saves clones of the
 * settings in static fields. The widgets are static too, so the next dialog built by create ends
 * in updateDialog, which refills the form from those clones.
 */
package edu.garsalio.ric.mango;

import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.FileChooserOpen;
import edu.garsalio.ric.utilities.JComboBoxSpecial;
import edu.garsalio.ric.volume.Header;
import edu.garsalio.ric.volume.ImageDimensions;
import edu.garsalio.ric.volume.ImageRange;
import edu.garsalio.ric.volume.ImageType;
import edu.garsalio.ric.volume.formats.nifti.NIFTI;
import edu.garsalio.ric.volume.VoxelDimensions;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.nio.ByteOrder;
import java.util.StringTokenizer;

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
 * A dialog box for loading raw images.
 *
 */
public class RawImageDialog extends JPanel implements ActionListener {
   private static final long                serialVersionUID           = 1L;

   /**
    * Receives the finished Header through addViewer and supplies the starting directory for the
    * data-file chooser; being static, each new dialog replaces it.
    */
   private static Mango                   imageTool                    = null;

   /**
    * The form widgets are static, so every method works on the widgets of the most recently
    * created dialog; create reassigns all of them before updateDialog reads them.
    */
   private static JTextField             rows                       = null;
   private static JTextField             cols                    = null;
   private static JTextField             slices                     = null;
   private static JTextField             rowSize                    = null;
   private static JTextField             colSize                 = null;
   private static JTextField             sliceSize                  = null;
   private static JTextField             timepoints                 = null;
   private static JTextField             tr                   = null;
   /**
    * Read-only path display; getSelectedFile turns its trimmed text into the data File, so
    * whatever text it holds is treated as a path.
    */
   private static JTextField             file                       = null;
   /**
    * Byte offset before the voxel data; updateOffsetSize overwrites it on every size
    * recomputation, and doValidate and openImage read it back.
    */
   private static JTextField             offset                     = null;
   private static JTextField             dataScale                  = null;
   private static JTextField             dataIntercept              = null;
   /**
    * Show the per-slice scale and intercept file paths; getImageRange reads the path back from
    * this text, not from a stored File.
    */
   private static JTextField             dataScaleSliceText         = null;
   private static JTextField             dataInterceptSliceText     = null;
   private static JComboBoxSpecial orientation                = null;
   private static JComboBoxSpecial sense                      = null;
   private static JButton                openFile                   = null;
    /**
     * The datatype buttons share one ButtonGroup with typeAscii and the bit-width buttons share
     * another; getImageType maps the two selections to a byte count and a type code.
     */
    private static JRadioButton           typeSigned                 = null;  private static JRadioButton           typeUnsigned               = null;  private static JRadioButton           typeFloat                  = null;
   private static JRadioButton           type8                      = null;  private static JRadioButton           type16                     = null;  private static JRadioButton           type32                     = null;
   /**
    * Byte-order pair; updateType disables it for 8-bit and ASCII data.
    */
   private static JRadioButton           little                     = null;  private static JRadioButton           big                        = null;
    private static JRadioButton           typeAscii					= null;
   /**
    * Each pair chooses between one typed number and a file of per-slice values, for the scale here
    * and the intercept on the next line.
    */
   private static JRadioButton           dataScaleGlobal                   = null;  private static JRadioButton           dataScaleSlice                   = null;
    private static JRadioButton           dataInterceptGlobal               = null;  private static JRadioButton           dataInterceptSlice               = null;
   /**
    * Hold the measured file size and the computed image byte count; doValidate parses these labels
    * back as integers outside ASCII mode.
    */
   private static JLabel                 fileSize                   = null;
   private static JLabel                 imageSize                  = null;
    /**
     * imageSizeOriginalColor is the image-size label's colour at creation, restored whenever the
     * file is long enough again after being marked red.
     */
    private static JLabel                 orderLabel               = null;  private static Color                 imageSizeOriginalColor     = null;
   /**
    * Last measured file length in bytes; updateFileSize keeps the old value when the path does not
    * exist and returns it unchanged in ASCII mode.
    */
   private int                           selectedFileSize;

   /**
    * Clones of the settings from the last successful openImage; updateDialog restores the form
    * only when all six of these values are non-null.
    */
   private static ImageDimensions        imageDims                  = null;
   private static VoxelDimensions        voxelDims                  = null;
   private static ImageType              imageType                  = null;
    private static ImageRange             imageRange                 = null;
    private static String                 orientationStored          = null;
    private static File                   fileStored                 = null;
    /**
     * Files used by the last getImageRange call, null when a global value was used; updateDialog
     * uses them to reselect Slice mode.
     */
    private static File                   dataScaleFile              = null;
    private static File                   dataInterceptFile              = null;

    /**
     * Axis order and sign choices; getOrientationString joins one of each into a six-character
     * code, replacing "Default" with "XYZ" and "+--".
     */
    private static final String[]         ORIENTATION                = {"Default", "XYZ", "XZY", "YXZ", "YZX", "ZXY", "ZYX"};
    private static final String[]         SENSE                      = {"Default", "+++", "++-", "+-+", "-++", "+--", "-+-", "--+", "---"};

   /**
    * These strings are both the initial field text and the fallback that updateImageSize writes
    * back when a field is unparseable or not positive.
    */
   private static final String           DEFAULT_IMAGE_DIMENSION      = "100";
   private static final String           DEFAULT_IMAGE_DIMENSION_TIME = "1";
   private static final String           DEFAULT_VOXEL_DIMENSION      = "1.0";
   private static final String           DEFAULT_VOXEL_DIMENSION_TIME = "0";
   
    /**
     * Platform byte order, used by create to preselect Big or Little.
     */
    private static final ByteOrder        byteOrder                  = ByteOrder.nativeOrder();

    /**
     * Initial combo positions: index 2 of the spatial list holds NIfTI code 2 and index 1 of the
     * temporal list holds code 8.
     */
    private static final int SPATIAL_UNITS_INDEX = 2;
    private static final int TEMPORAL_UNITS_INDEX = 1;

    /**
     * Both unit combos list the NIfTI unit strings for a fixed set of codes; getVoxelDimensions
     * passes the selected string straight to VoxelDimensions.
     */
    private static JComboBoxSpecial spatialUnits = null;

    private static JComboBoxSpecial temporalUnits = null;

    //  ************************************************************************
    //  *************************** Imaging Dialog *****************************
    //  ************************************************************************
   public RawImageDialog(Mango tool) {
      // The tool is stored first; create then builds every widget and, through updateDialog,
      // refills them from the last opened settings.
      imageTool = tool;
      create();
   }

   /**
    * Refills the form from the clones saved by openImage so the next raw open starts from the
    * previous settings; before any successful open it only recomputes the size labels and button
    * enabling. Units are matched by NIfTI code, and orientationStored is split into its
    * three-character order and three-character sense.
    */
   public void updateDialog() {
        // All six values are set only after a successful openImage, so this test skips restoration
        // for the first dialog, when none exist.
        if (imageDims != null && voxelDims != null && imageType != null &&
            orientationStored != null && fileStored != null && imageRange != null) {
         cols.setText("" + imageDims.getCols());
         rows.setText("" + imageDims.getRows());
         slices.setText("" + imageDims.getSlices());
         timepoints.setText("" + imageDims.getTimepoints());
         colSize.setText("" + (voxelDims.getColSize(true)));
         rowSize.setText("" + (voxelDims.getRowSize(true)));
         sliceSize.setText("" + (voxelDims.getSliceThickness(true)));
           tr.setText("" + (voxelDims.getTR()));

            // ASCII is tested first because getImageType gives ASCII the same type code as float,
            // with the ASCII flag carried separately on the ImageType.
            if(imageType.isAscii()){
                typeAscii.setSelected(true);
            }
            else if (imageType.getByteTypeString().equals("Signed Integer"))
                typeSigned.setSelected(true);
            else if (imageType.getByteTypeString().equals("Unsigned Integer"))
                typeUnsigned.setSelected(true);
            else if (imageType.getByteTypeString().equals("Float"))
                typeFloat.setSelected(true);

         // The bit button follows the bytes per voxel; byte order is disabled for one byte, since
         // a single byte has no order, and updateType at the end recomputes this enabling from the
         // restored selections.
         if (imageType.getNumBytesPerVoxel() == 1) {
            type8.setSelected(true);
            little.setEnabled(false);
            big.setEnabled(false);
         }
         else if (imageType.getNumBytesPerVoxel() == 2) {
            type16.setSelected(true);
            little.setEnabled(true);
            big.setEnabled(true);
         }
         else if (imageType.getNumBytesPerVoxel() == 4) {
            type32.setSelected(true);
            little.setEnabled(true);
            big.setEnabled(true);
         }

           // The combo entry is reselected by its code; a code other than 0, 1, 2 or 3 leaves the
           // spatial combo as it is.
           if (voxelDims.getSpatialUnit() == 0) {
                spatialUnits.setSelectedItem(NIFTI.getNiftiUnitString(0));
           }
           else if (voxelDims.getSpatialUnit() == 3) {
                spatialUnits.setSelectedItem(NIFTI.getNiftiUnitString(3));
           }
           else if (voxelDims.getSpatialUnit() == 2) {
                spatialUnits.setSelectedItem(NIFTI.getNiftiUnitString(2));
           }
           else if (voxelDims.getSpatialUnit() == 1) {
                spatialUnits.setSelectedItem(NIFTI.getNiftiUnitString(1));
           }

           // Codes other than 0, 8, 16 and 24 leave the temporal combo unchanged.
           if (voxelDims.getTemporalUnit() == 0) {
                temporalUnits.setSelectedItem(NIFTI.getNiftiUnitString(0));
           }
           else if (voxelDims.getTemporalUnit() == 8) {
                temporalUnits.setSelectedItem(NIFTI.getNiftiUnitString(8));
           }
           else if (voxelDims.getTemporalUnit() == 16) {
                temporalUnits.setSelectedItem(NIFTI.getNiftiUnitString(16));
           }
           else if (voxelDims.getTemporalUnit() == 24) {
                temporalUnits.setSelectedItem(NIFTI.getNiftiUnitString(24));
           }           

            if (imageType.isLittleEndian()) {
            little.setSelected(true);
         } else{
            big.setSelected(true);
         }
         
            // A saved file means the last open used per-slice scales, so Slice mode and its path
            // come back with the number field cleared and disabled; otherwise the first slope is
            // shown, and in Global mode every slope holds that same value.
            if(dataScaleFile != null){
                dataScaleSliceText.setText(dataScaleFile.toString());
                dataScaleSlice.setSelected(true);
                dataScaleSliceText.setEnabled(true);
                dataScale.setText("");
                dataScale.setEnabled(false);
            }
            else{
         dataScale.setText("" + (imageRange.getDataScaleSlopes()[0]));
         dataScaleGlobal.setSelected(true);
            }

            // The intercept is restored the same way, showing the first stored intercept in Global
            // mode.
            if(dataInterceptFile != null){
                dataInterceptSliceText.setText(dataInterceptFile.toString());
                dataInterceptSlice.setSelected(true);
                dataInterceptSliceText.setEnabled(true);
                dataIntercept.setText("");
                dataIntercept.setEnabled(false);
            }
            else{
         dataIntercept.setText( ""+(imageRange.getDataScaleIntercepts()[0]));
         dataInterceptGlobal.setSelected(true);
            }
         
         // orientationStored always has six characters from getOrientationString; for example
         // "XYZ+--" splits into "XYZ" and "+--", so the "Default" entries are never reselected
         // here.
         orientation.setSelectedItem(orientationStored.substring(0,3));
         sense.setSelectedItem(orientationStored.substring(3,6));

         // The path is restored in black, the colour used for a real selection rather than the
         // gray prompt.
         file.setText(fileStored.toString());
         file.setForeground(Color.BLACK);
      }
      // This runs even when nothing was restored, so the size labels and offset match the current
      // fields and file after every call.
      updateImageSize(false);
      updateType();
   }

   /**
    * Dimension field that recomputes the image size while the user types. Key release calls
    * updateImageSize(true), which stops at the first blank dimension so a field can be emptied
    * while typing, and focus loss calls updateImageSize(false), which refills blank fields with
    * defaults. A keystroke that leaves a dimension unparseable or not positive, such as a lone
    * "-", is replaced by the default at once.
    */
   class ListeningTextField extends JTextField {
      private static final long serialVersionUID = 1L;

      public ListeningTextField(String string, int size) {
         super(string, size);
         super.setFocusable(true);
         addKeyListener(new KeyAdapter() {
                 @Override
            public void keyReleased(KeyEvent ke) {
              updateImageSize(true);
            }
         });
         addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent me) {
               // Selecting everything on focus lets the first keystroke replace the old value.
               selectAll();
            }

            public void focusLost(FocusEvent me) {
              updateImageSize(false);
            }
         });
      }
   }

   /**
    * Builds six titled sections top to bottom (image dimensions, voxel dimensions and units,
    * datatype, scale, orientation, and file and offset), wiring buttons and dimension fields to
    * actionPerformed through action commands. It then calls updateDialog to load the previous
    * settings. Every static widget is reassigned here, so a new dialog discards the previous one's
    * widgets.
    */
   public void create() {

      // Image Dimensions
        JLabel dimX     = new JLabel("Cols");   dimX.setBackground(Constants.INSIDE_PANEL_COLOR);
        JLabel dimY     = new JLabel("Rows");   dimY.setBackground(Constants.INSIDE_PANEL_COLOR);
        JLabel dimZ     = new JLabel("Slices");  dimZ.setBackground(Constants.INSIDE_PANEL_COLOR);
      JLabel sizeX    = new JLabel("Cols");   sizeX.setBackground(Constants.INSIDE_PANEL_COLOR);
      JLabel sizeY    = new JLabel("Rows");   sizeY.setBackground(Constants.INSIDE_PANEL_COLOR);
      JLabel sizeZ    = new JLabel("Slices");  sizeZ.setBackground(Constants.INSIDE_PANEL_COLOR);
        JLabel dimT     = new JLabel("Vols");   dimY.setBackground(Constants.INSIDE_PANEL_COLOR);
        JLabel sizeT    = new JLabel("Time");   sizeT.setBackground(Constants.INSIDE_PANEL_COLOR);

      // The four dimension fields fire "updateImageSize" on Enter; the voxel-size fields below get
      // no action listener, only the key and focus listeners of ListeningTextField.
      rows         = new ListeningTextField(DEFAULT_IMAGE_DIMENSION, 4);
      rows.addActionListener(this);
      rows.setActionCommand("updateImageSize");
      // Unbounded maximum width with the preferred height lets BoxLayout stretch the field
      // sideways without growing it vertically.
      rows.setMaximumSize(new Dimension(Integer.MAX_VALUE, rows.getPreferredSize().height));

      cols      = new ListeningTextField(DEFAULT_IMAGE_DIMENSION, 4);
      cols.addActionListener(this);
      cols.setActionCommand("updateImageSize");
      cols.setMaximumSize(new Dimension(Integer.MAX_VALUE, cols.getPreferredSize().height));

      slices         = new ListeningTextField(DEFAULT_IMAGE_DIMENSION, 4);
      slices.addActionListener(this);
      slices.setActionCommand("updateImageSize");
      slices.setMaximumSize(new Dimension(Integer.MAX_VALUE, slices.getPreferredSize().height));

      rowSize     = new ListeningTextField(DEFAULT_VOXEL_DIMENSION, 4);
      rowSize.setMaximumSize(new Dimension(Integer.MAX_VALUE, rowSize.getPreferredSize().height));

      colSize  = new ListeningTextField(DEFAULT_VOXEL_DIMENSION, 4);
      colSize.setMaximumSize(new Dimension(Integer.MAX_VALUE, colSize.getPreferredSize().height));

      sliceSize  = new ListeningTextField(DEFAULT_VOXEL_DIMENSION, 4);
      sliceSize.setMaximumSize(new Dimension(Integer.MAX_VALUE, sliceSize.getPreferredSize().height));

        timepoints = new ListeningTextField(DEFAULT_IMAGE_DIMENSION_TIME, 4);
        timepoints.addActionListener(this);
        timepoints.setActionCommand("updateImageSize");
        timepoints.setMaximumSize(new Dimension(Integer.MAX_VALUE, timepoints.getPreferredSize().height));

        tr   = new ListeningTextField(DEFAULT_VOXEL_DIMENSION_TIME, 4);
        tr.setMaximumSize(new Dimension(Integer.MAX_VALUE, tr.getPreferredSize().height));

      JPanel imageDimPanel  = new JPanel();
      imageDimPanel.setLayout(new BoxLayout(imageDimPanel, BoxLayout.X_AXIS));
      imageDimPanel.add(Box.createHorizontalStrut(4));
      imageDimPanel.add(dimX);  imageDimPanel.add(Box.createHorizontalStrut(2));
      imageDimPanel.add(cols);   imageDimPanel.add(Box.createHorizontalStrut(10));
      imageDimPanel.add(dimY);  imageDimPanel.add(Box.createHorizontalStrut(2));
      imageDimPanel.add(rows);   imageDimPanel.add(Box.createHorizontalStrut(10));
      imageDimPanel.add(dimZ); imageDimPanel.add(Box.createHorizontalStrut(2));
      imageDimPanel.add(slices);  imageDimPanel.add(Box.createHorizontalStrut(10));
      imageDimPanel.add(dimT); imageDimPanel.add(Box.createHorizontalStrut(2));
      imageDimPanel.add(timepoints);  imageDimPanel.add(Box.createHorizontalStrut(4));
      imageDimPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Image Dimensions"));

      //Voxel Dimensions

        JLabel spatialUnitsLabel = new JLabel("Spatial:");

        // Spatial entries in the order of NIfTI codes 0, 3, 2, 1; updateDialog and
        // getVoxelDimensions work with these strings, not with positions.
        spatialUnits = new JComboBoxSpecial(
            new String[] {NIFTI.getNiftiUnitString(0),NIFTI.getNiftiUnitString(3),
                NIFTI.getNiftiUnitString(2),NIFTI.getNiftiUnitString(1)});
        spatialUnits.setSelectedIndex(SPATIAL_UNITS_INDEX);

        JLabel temporalUnitsLabel = new JLabel("Temporal:");

        temporalUnits = new JComboBoxSpecial(
            new String[] {NIFTI.getNiftiUnitString(0),NIFTI.getNiftiUnitString(8),
                NIFTI.getNiftiUnitString(16),NIFTI.getNiftiUnitString(24)});
        temporalUnits.setSelectedIndex(TEMPORAL_UNITS_INDEX);

        //resize components of the voxel units panel:
        temporalUnits.setMaximumSize(temporalUnits.getPreferredSize());
        temporalUnits.setMinimumSize(temporalUnits.getPreferredSize());
        // Both unit combos take the temporal combo's preferred size so they render at the same
        // width.
        spatialUnits.setMaximumSize(temporalUnits.getPreferredSize());
        spatialUnits.setMinimumSize(temporalUnits.getPreferredSize());

      JPanel unitsPanel = new JPanel();
      unitsPanel.setLayout(new BoxLayout(unitsPanel, BoxLayout.X_AXIS));
        unitsPanel.add(Box.createHorizontalGlue());
      unitsPanel.add(Box.createHorizontalStrut(4));
      unitsPanel.add(spatialUnitsLabel); unitsPanel.add(Box.createHorizontalStrut(2));
        unitsPanel.add(spatialUnits);
        unitsPanel.add(Box.createHorizontalGlue());
      unitsPanel.add(Box.createHorizontalStrut(20));
        unitsPanel.add(Box.createHorizontalGlue());
      unitsPanel.add(temporalUnitsLabel); unitsPanel.add(Box.createHorizontalStrut(2));
        unitsPanel.add(temporalUnits);
        unitsPanel.add(Box.createHorizontalStrut(4));
        unitsPanel.add(Box.createHorizontalGlue());

      JPanel voxDimPanel  = new JPanel();
      voxDimPanel.setLayout(new BoxLayout(voxDimPanel, BoxLayout.X_AXIS));
      voxDimPanel.add(Box.createHorizontalStrut(4));
      voxDimPanel.add(sizeX);  voxDimPanel.add(Box.createHorizontalStrut(2));
      voxDimPanel.add(colSize);   voxDimPanel.add(Box.createHorizontalStrut(10));
      voxDimPanel.add(sizeY);  voxDimPanel.add(Box.createHorizontalStrut(2));
      voxDimPanel.add(rowSize);   voxDimPanel.add(Box.createHorizontalStrut(10));
      voxDimPanel.add(sizeZ); voxDimPanel.add(Box.createHorizontalStrut(2));
      voxDimPanel.add(sliceSize);  voxDimPanel.add(Box.createHorizontalStrut(10));

      voxDimPanel.add(sizeT); voxDimPanel.add(Box.createHorizontalStrut(2));
      voxDimPanel.add(tr);  voxDimPanel.add(Box.createHorizontalStrut(4));

      JPanel voxPanel = new JPanel();
      voxPanel.setLayout(new BoxLayout(voxPanel, BoxLayout.Y_AXIS));
      voxPanel.add(voxDimPanel);
      voxPanel.add(Box.createVerticalStrut(4));
      voxPanel.add(unitsPanel);
      voxPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Voxel Dimensions & Units"));

      // Image Type
        typeSigned    = new JRadioButton("Integer (Signed)");     typeSigned.setActionCommand("typeSigned");            typeSigned.addActionListener(this);
        typeUnsigned  = new JRadioButton("Integer (Unsigned)"); typeUnsigned.setActionCommand("typeUnsigned");         typeUnsigned.addActionListener(this);
        typeFloat     = new JRadioButton("Float");                     typeFloat.setActionCommand("typeFloat");                 typeFloat.addActionListener(this);
        typeAscii     = new JRadioButton("ASCII");                     typeAscii.setActionCommand("typeAscii");               typeAscii.addActionListener(this);

      JLabel bitsLabel     = new JLabel("Bits:");
        type8         = new JRadioButton("8");                              type8.setActionCommand("type8");                              type8.addActionListener(this);
        type16        = new JRadioButton("16");                         type16.setActionCommand("type16");                          type16.addActionListener(this);
        type32        = new JRadioButton("32");                         type32.setActionCommand("type32");                          type32.addActionListener(this);

        orderLabel      = new JLabel("Byte Order:");
      little      = new JRadioButton("Little");
      big         = new JRadioButton("Big");

      ButtonGroup orderGroup = new ButtonGroup();
      orderGroup.add(little);
      orderGroup.add(big);

        // ByteOrder.toString gives "BIG_ENDIAN" or "LITTLE_ENDIAN", so the platform's order is
        // preselected.
        if (byteOrder.toString().equals("BIG_ENDIAN")) big.setSelected(true);
      else little.setSelected(true);

        ButtonGroup typeGroup = new ButtonGroup();
        typeGroup.add(typeSigned);
        typeGroup.add(typeUnsigned);
        typeGroup.add(typeFloat);
        typeGroup.add(typeAscii);
        // Defaults are signed integer at 16 bits, 2 bytes per voxel.
        typeSigned.setSelected(true);

        ButtonGroup typeBytes = new ButtonGroup();
        typeBytes.add(type8);
        typeBytes.add(type16);
        typeBytes.add(type32);
        type16.setSelected(true);

      JPanel orderPanel = new JPanel();
      orderPanel.setBackground(Constants.INSIDE_PANEL_COLOR);
        orderPanel.add(orderLabel);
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
        datatypePanel2.add(Box.createHorizontalStrut(30));
        datatypePanel2.add(orderLabel);
        datatypePanel2.add(big);
        datatypePanel2.add(little);
        datatypePanel2.add(Box.createHorizontalGlue());

        JPanel typePanel = new JPanel();
        typePanel.setLayout(new BoxLayout(typePanel, BoxLayout.Y_AXIS));
        typePanel.add(datatypePanel);
        typePanel.add(datatypePanel2);
        typePanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Datatype"));

      // ************************************************************************
      // **************************** Rescaling *********************************
      // ************************************************************************

        imageDimPanel.setMaximumSize(new Dimension(typePanel.getPreferredSize().width, imageDimPanel.getPreferredSize().height));
        // The dimension panels are pinned to the datatype panel's preferred width so the upper
        // sections line up.
        imageDimPanel.setMinimumSize(new Dimension(typePanel.getPreferredSize().width, imageDimPanel.getPreferredSize().height));
        
        voxDimPanel.setMaximumSize(new Dimension(typePanel.getPreferredSize().width, voxDimPanel.getPreferredSize().height));
        voxDimPanel.setMinimumSize(new Dimension(typePanel.getPreferredSize().width, voxDimPanel.getPreferredSize().height));

        // Data Scale
        JLabel dataScaleLabel = new JLabel("Multiply:");
      // Scale starts at "1.0" and intercept at "0.0", leaving values unchanged; updateScale and
      // updateIntercept restore these when Global is chosen again.
      dataScale   = new edu.garsalio.ric.utilities.ListeningTextField(DEFAULT_VOXEL_DIMENSION,3);
      dataScale.addActionListener(this);
        dataScale.setMaximumSize(new Dimension(Integer.MAX_VALUE, dataScale.getPreferredSize().height));

        // The path field stays disabled until a file is picked in Slice mode.
        dataScaleSliceText  = new JTextField("Select file...", 13);
        dataScaleSliceText.setEnabled(false);
        dataScaleSliceText.setMaximumSize(new Dimension(Integer.MAX_VALUE, dataScaleSliceText.getPreferredSize().height));
        // Both buttons send "updateScale"; updateScale reads which button is selected, not which
        // one fired.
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

        // Data Intercept
        JLabel dataInterceptLabel = new JLabel("Add:");
      dataIntercept   = new edu.garsalio.ric.utilities.ListeningTextField("0.0",3);
        dataIntercept.addActionListener(this);
        dataIntercept.setMaximumSize(new Dimension(Integer.MAX_VALUE, dataIntercept.getPreferredSize().height));
        dataInterceptSliceText  = new JTextField("Select file...", 13);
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

      // Orientation
        JLabel orderLabel = new JLabel("Order (Col, Row, Slice):");
      JLabel senseLabel = new JLabel("Sense:");
        orientation  = new JComboBoxSpecial(ORIENTATION);
        sense        = new JComboBoxSpecial(SENSE);
      // Nine rows show every sense option without scrolling.
      sense.setMaximumRowCount(9);
        
        //fixed size for the orientation and sense boxes
        orientation.setMaximumSize(orientation.getPreferredSize());
        // Fixed sizes stop BoxLayout from stretching the combos across the panel.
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
         
      // File
      openFile = new JButton("Select...");
      openFile.setActionCommand("openFile");
      openFile.addActionListener(this);
      // The field is not editable, so its path comes only from the chooser or from updateDialog.
      file = new JTextField("Select file that contains image data...", 25);
      file.setForeground(Color.GRAY);
      file.setEditable(false);
      file.addActionListener(this);
        file.setMaximumSize(new Dimension(Integer.MAX_VALUE, file.getPreferredSize().height));
        JPanel fileOpenPanel = new JPanel();  fileOpenPanel.setLayout(new BoxLayout(fileOpenPanel, BoxLayout.X_AXIS));
      fileOpenPanel.add(Box.createHorizontalStrut(4));
        fileOpenPanel.add(Box.createHorizontalGlue());
        fileOpenPanel.add(file);
      fileOpenPanel.add(Box.createHorizontalStrut(2));
        fileOpenPanel.add(openFile);
        fileOpenPanel.add(Box.createHorizontalGlue());
      fileOpenPanel.add(Box.createHorizontalStrut(4));
         
      JLabel fileSizeTitle = new JLabel("File =");
      fileSize  = new JLabel("0");
      JPanel fileSizePanel = new JPanel();  fileSizePanel.setLayout(new BoxLayout(fileSizePanel, BoxLayout.X_AXIS));
      fileSizePanel.add(fileSizeTitle);  fileSizePanel.add(Box.createHorizontalStrut(5));
      fileSizePanel.add(fileSize);

      JLabel imageSizeTitle = new JLabel("Image =");
      imageSize  = new JLabel("0");
      // The label's default colour is captured before anything can turn it red.
      imageSizeOriginalColor  = imageSize.getForeground();
      JPanel imageSizePanel = new JPanel();  imageSizePanel.setLayout(new BoxLayout(imageSizePanel, BoxLayout.X_AXIS));
      imageSizePanel.add(imageSizeTitle);  imageSizePanel.add(Box.createHorizontalStrut(5));
      imageSizePanel.add(imageSize);

      JLabel offsetTitle = new JLabel("Offset =");
      // Starts at "0" and is overwritten with the derived offset by the first updateImageSize.
      offset  = new edu.garsalio.ric.utilities.ListeningTextField("0", 5);
        offset.setMaximumSize(offset.getPreferredSize());
        offset.setMinimumSize(offset.getPreferredSize());
      JPanel offsetPanel = new JPanel();  offsetPanel.setLayout(new BoxLayout(offsetPanel, BoxLayout.X_AXIS));
      offsetPanel.add(offsetTitle);  offsetPanel.add(offset);

      JPanel fileSizeMainPanel = new JPanel();
      fileSizeMainPanel.setLayout(new BoxLayout(fileSizeMainPanel, BoxLayout.X_AXIS));
      fileSizeMainPanel.add(Box.createHorizontalStrut(4));
      fileSizeMainPanel.add(Box.createHorizontalGlue());
      fileSizeMainPanel.add(fileSizePanel);
      fileSizeMainPanel.add(Box.createHorizontalGlue());
      fileSizeMainPanel.add(imageSizePanel);
      fileSizeMainPanel.add(Box.createHorizontalGlue());
      fileSizeMainPanel.add(offsetPanel);
      fileSizeMainPanel.add(Box.createHorizontalGlue());
      fileSizeMainPanel.add(Box.createHorizontalStrut(4));

      JPanel filePanel = new JPanel();
      filePanel.setLayout(new BoxLayout(filePanel, BoxLayout.Y_AXIS));
      filePanel.add(fileOpenPanel);
      filePanel.add(Box.createVerticalStrut(4));
      filePanel.add(fileSizeMainPanel);
        filePanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "File & Offset"));
         
      // Form
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
      setBorder(BorderFactory.createEmptyBorder(4,4,4,4));
      // Sections stack vertically with 8-pixel gaps between them.
      add(imageDimPanel);         add(Box.createVerticalStrut(8));
      add(voxPanel);               add(Box.createVerticalStrut(8));
      add(typePanel);            add(Box.createVerticalStrut(8));
      add(dataScaleFullPanel);         add(Box.createVerticalStrut(8));
      add(orientationPanel);      add(Box.createVerticalStrut(8));
      add(filePanel);
         
      // This must follow widget creation, since updateDialog reads and writes the static widgets
      // built above.
      updateDialog();
   }

   // ******************************* Numeric Typing *****************************
    private void updateScale(){
        // Global resets the number to 1.0 and disables the path field. Slice clears and disables
        // the number and opens a chooser at once. Cancelling that chooser reselects Global through
        // selectDataScaleFile, which calls this method again in Global mode, so the recursion ends
        // after one step.
        if(dataScaleGlobal.isSelected()){
            dataScale.setText("1.0");
            dataScale.setEnabled(true);
            dataScaleSliceText.setText("Select file...");
            dataScaleSliceText.setEnabled(false);
        }
        else{
            dataScale.setText("");
            dataScale.setEnabled(false);
            selectDataScaleFile();
        }
    }

    /**
     * The same switch for the intercept, with 0.0 as the Global reset value.
     */
    private void updateIntercept(){
        if(dataInterceptGlobal.isSelected()){
            dataIntercept.setText("0.0");
            dataIntercept.setEnabled(true);
            dataInterceptSliceText.setText("Select file...");
            dataInterceptSliceText.setEnabled(false);
        }
        else{
            dataIntercept.setText("");
            dataIntercept.setEnabled(false);
            selectDataInterceptFile();
        }
    }

    /**
     * Recomputes the expected voxel-data byte count into the image-size label, then refreshes the
     * file size and the derived offset and colours the size red when the file is too short. Each
     * dimension is parsed and written back, with unparseable or non-positive values replaced by
     * the defaults. With allowEmpty, it returns 0 at the first blank dimension and leaves the
     * labels as they were.
     */
    private int updateImageSize(boolean allowEmpty)  {
        int numBytes = 0;
      int totalSize;

        // numBytes stays 0 if no bit button is selected, which makes the product 0.
        if (type8.isSelected()) numBytes = 1;
        else if (type16.isSelected()) numBytes = 2;
        else if (type32.isSelected()) numBytes = 4;

        // The blank check comes before parsing so a field the user just emptied is not refilled
        // with the default mid-edit.
        if(allowEmpty){
            if(cols.getText().trim().equals("")){
                return 0;
            }
        }
        int colsVal = 0;
        try{
            colsVal = Integer.parseInt(cols.getText().trim());

        }catch(Exception ex){
            // Unparseable text such as "abc" becomes 100.
            colsVal = Integer.parseInt(DEFAULT_IMAGE_DIMENSION);
        }

        if(colsVal <= 0)
            colsVal = Integer.parseInt(DEFAULT_IMAGE_DIMENSION);

        // Writing the parsed value back normalises the text, for example " 064" becomes "64".
        cols.setText(""+colsVal);

        if(allowEmpty){
            if(rows.getText().trim().equals("")){
                return 0;
            }
        }

        int rowsVal = 0;
        try{
            rowsVal = Integer.parseInt(rows.getText().trim() );
        }catch(Exception ex){
            rowsVal = Integer.parseInt(DEFAULT_IMAGE_DIMENSION);
        }
        if(rowsVal <= 0)
            rowsVal = Integer.parseInt(DEFAULT_IMAGE_DIMENSION);

        rows.setText(""+rowsVal);

        if(allowEmpty){
            if(slices.getText().trim().equals(""))
                return 0;
        }

        int slicesVal = 0;
        try{
            slicesVal = Integer.parseInt(slices.getText().trim());
        }catch(Exception ex){
            slicesVal = Integer.parseInt(DEFAULT_IMAGE_DIMENSION);
        }

        if(slicesVal <= 0)
            slicesVal = Integer.parseInt(DEFAULT_IMAGE_DIMENSION);

        slices.setText(""+slicesVal);

        if(allowEmpty){
            if(timepoints.getText().trim().equals(""))
                return 0;
        }

        int tVal = 0;
        try{
            tVal = Integer.parseInt(timepoints.getText().trim());
        }catch(Exception ex){
            // An unparseable or non-positive volume count falls back to 1, not 100.
            tVal = Integer.parseInt(DEFAULT_IMAGE_DIMENSION_TIME);
        }

        if(tVal <= 0)
            tVal = Integer.parseInt(DEFAULT_IMAGE_DIMENSION_TIME);

        timepoints.setText(""+tVal);

        totalSize = 0;
        try {
            // With the defaults this is 100 x 100 x 100 x 1 x 2 bytes = 2,000,000. In ASCII mode
            // the bit buttons are disabled but one stays selected, so a byte count is still
            // computed. If the product cannot be parsed, the size shown is 0. The product is
            // computed in long arithmetic and capped at Integer.MAX_VALUE.
            totalSize = (int) Math.min(Integer.MAX_VALUE, (long) Integer.parseInt(cols.getText().trim()) *
                    Integer.parseInt(rows.getText().trim()) *
                    Integer.parseInt(slices.getText().trim()) *
                    Integer.parseInt(timepoints.getText().trim()) * numBytes);
        }
        catch (Exception ex) {}
      imageSize.setText("" + totalSize);
      // The file size is measured before the offset, since updateOffsetSize reads the file-size
      // label written by updateFileSize and the image-size label written just above.
      int sizeFile   = updateFileSize();
      int sizeOffset = updateOffsetSize();

      // Outside ASCII mode the offset is file minus image, so this holds only when the file is
      // shorter than the image and the offset was clamped to 0, for example a 1,000,000-byte file
      // against a 2,000,000-byte image.
      if (sizeFile < totalSize + sizeOffset)
         imageSize.setForeground(Color.RED);
      else
         imageSize.setForeground(imageSizeOriginalColor);
      return totalSize;
   }

    /**
     * Derives the offset as the file bytes not covered by the image, read back from the two
     * labels. For example, a 2,000,352-byte file with a 2,000,000-byte image gives 352. ASCII mode
     * uses 0, a negative result or a parse failure gives 0, and the result replaces whatever the
     * user typed in the offset field.
     */
    private int updateOffsetSize() {
      int offsetVal = 0;
      try {
            if(typeAscii.isSelected()){
                offsetVal =0;
            }
            else{
         // Both labels must already hold the current values, which updateImageSize ensures by
         // writing them before calling here.
         offsetVal = Integer.parseInt(fileSize.getText().trim()) - Integer.parseInt(imageSize.getText().trim());
            }
         if (offsetVal < 0) offsetVal = 0;
      }
      catch (Exception ex) {}
      offset.setText("" + offsetVal);
      return offsetVal;
    }

    /**
     * Shows and returns the chosen file's length in bytes, taken from FileInputStream.available();
     * ASCII mode shows "ASCII" instead. A missing path keeps the previous measurement, while an
     * open or read failure leaves 0.
     */
    public int updateFileSize() {
      if(typeAscii.isSelected()){
            fileSize.setText("ASCII");
      }else{
         File selectedFile = getSelectedFile();
         if (selectedFile != null && selectedFile.exists()) {
                selectedFileSize = 0;
            FileInputStream input = null;
            try {
               input = new FileInputStream(selectedFile);
               selectedFileSize = input.available();
            }
            catch (Exception ex) {
               System.err.println("openFile: " + ex.getMessage());
            }
            finally {
                  // input is still null when the stream could not be opened; the exception from
                  // closing it is swallowed here.
                  try { input.close(); } catch (Exception ex) {}
            }
         }
         fileSize.setText("" + selectedFileSize);
      }
      return selectedFileSize;
    }

   // ****************************** Action Listener *****************************
    @Override
    public void actionPerformed(ActionEvent ae) {
      // Dispatches on the action command strings set in create.
      String command = ae.getActionCommand();
      if (command.equals("updateImageSize")) {
         updateImageSize(false);
      }
      else if (command.equals("openFile")) {
         File selectedFile  = null;
            // The chooser depends on the platform; on any other platform, or when the user
            // cancels, selectedFile stays null and the current path is kept.
            if (PlatformSpecificSafe.isMac) {
            selectedFile = FileChooserOpen.makeMacintoshOpenFileChooser(Mango.getInstance().getToolBox(), imageTool.getLoadFileDirectory(), null);
          }
          else if (PlatformSpecificSafe.isWindows || PlatformSpecificSafe.isUnix) {
            selectedFile = FileChooserOpen.makeWindowsOpenFileChooser(imageTool.getLoadFileDirectory(), null, "All Files");
          }

          if (selectedFile != null) {
            file.setText(selectedFile.toString());
            file.setForeground(Color.BLACK);
            // A new file changes the file size and therefore the derived offset and the red
            // marking.
            updateImageSize(false);
         }
      }
        else if (command.equals("dataScale"))
            selectDataScaleFile();
        else if (command.equals("dataIntercept"))
            selectDataInterceptFile();
      else if (command.equals("typeFloat")) {
        // Float is offered only as 32-bit, so choosing it forces the 32-bit button.
        type32.setSelected(true);
         updateType();
      }
      else if (command.equals("typeAscii")) {
         updateType();
      }
        else if (command.equals("typeSigned") || command.equals("typeUnsigned"))
         updateType();
        else if (command.equals("type8")) {
            // Choosing 8 or 16 bits while Float is selected switches to signed integer, keeping
            // the pair of selections consistent.
            if (typeFloat.isSelected()) typeSigned.setSelected(true);
         updateType();
        }
        else if (command.equals("type16")) {
            if (typeFloat.isSelected()) typeSigned.setSelected(true);
         updateType();
        }
        else if (command.equals("type32")) updateType();
        else if (command.equals("updateScale"))
            updateScale();
        else if (command.equals("updateIntercept"))
            updateIntercept();
    }

    /**
     * Opens a chooser in the tool's load directory. A chosen path goes into the text field, where
     * getImageRange later reads it; cancelling returns to Global mode and its default value of
     * 1.0.
     */
    private void selectDataScaleFile(){
      File selectedFile  = ViewerMenuAction.makeOpenFileChooser(null, Mango.getInstance().getLoadFileDirectory(), "All Files");

        if (selectedFile != null) {
            dataScaleSliceText.setEnabled(true);
            dataScaleSliceText.setText(selectedFile.toString());
        }
        else{
            dataScaleSliceText.setEnabled(false);
            dataScaleGlobal.setSelected(true);
            updateScale();
        }
    }

    /**
     * The intercept counterpart: a chosen path is shown, and cancelling returns to Global mode
     * with 0.0.
     */
    private void selectDataInterceptFile(){
      File selectedFile  = ViewerMenuAction.makeOpenFileChooser(null, Mango.getInstance().getLoadFileDirectory(), "All Files");

        if (selectedFile != null) {
            dataInterceptSliceText.setEnabled(true);
            dataInterceptSliceText.setText(selectedFile.toString());
        }
        else{
            dataInterceptSliceText.setEnabled(false);
            dataInterceptGlobal.setSelected(true);
            updateIntercept();
        }
    }

    /**
     * ASCII disables every bit button, and byte order is disabled for ASCII or 8-bit data; the
     * size is recomputed because the bytes per voxel may have changed.
     */
    private void updateType(){
        type32.setEnabled(  !typeAscii.isSelected());
        type16.setEnabled(  !typeAscii.isSelected());
        type8.setEnabled(  !typeAscii.isSelected());

        big.setEnabled(  !type8.isSelected() && !typeAscii.isSelected());
        little.setEnabled(  !type8.isSelected() && !typeAscii.isSelected());
        
        updateImageSize(false);
    }

    // *****************************  Open *********************************
    public boolean openImage() {
      // Validation comes first; on failure the message is shown and nothing is opened or saved.
      String error = doValidate();
      if (error != null) {
         JOptionPane.showMessageDialog(this, error + " ", "Error", JOptionPane.ERROR_MESSAGE);
         return false;
      }
      else {
         // doValidate has already required an integer offset, so this fallback of 0 is not
         // expected to be used.
         int offsetVal = 0;
         try {
            offsetVal = Integer.parseInt(offset.getText().trim());
         }
         catch (Exception ex) {}

            File selectedFile = getSelectedFile();
            ImageDimensions id = getImageDimensions();
            ImageType it = getImageType();
            // getImageType gives ASCII the float code, so the ASCII flag is set on the type here.
            it.setAscii(typeAscii.isSelected());
            VoxelDimensions vd = getVoxelDimensions();
            ImageRange ir = getImageRange();
         // The offset travels on the ImageDimensions, which the Header then carries.
         id.setImageOffset(offsetVal);

            Header header = new Header(it, id, vd, ir);
            header.setOrientation(getOrientationString());
            header.setImageFile(selectedFile);
            header.getImageType().setAscii(typeAscii.isSelected());

            // The viewer is added before the settings are saved, so a clone failure below is only
            // logged and does not undo the open.
            imageTool.addViewer(header, selectedFile);

            // These copies, together with the orientation and file saved below, are what the next
            // updateDialog call restores.
            try {
            imageDims = (ImageDimensions)id.clone();
            voxelDims = (VoxelDimensions)vd.clone();
            imageType = (ImageType)it.clone();
            imageRange = (ImageRange)ir.clone();
            } catch (CloneNotSupportedException ex) {
                AppLogger.error(ex);
            }
            orientationStored = getOrientationString();
            fileStored = getSelectedFile();
        }

      return true;
    }

    // ************************ Input Error Checking ****************************
    private String doValidate() {
      // Checks the fields in form order and returns the first failing message, or null when all
      // pass; dimensions must be positive integers and voxel sizes positive numbers.
      int colsVal = 0;
      try {
            colsVal = Integer.parseInt(cols.getText().trim());
      }
      catch (Exception ex) {
            return "Cols (Image Dimensions) must be an integer!";
      }
      if (colsVal <= 0) return "Cols (Image Dimensions) must be greater than zero!";

      int rowsVal = 0;
        try {
            rowsVal = Integer.parseInt(rows.getText().trim());
        }
      catch (Exception ex) {
            return "Rows (Image Dimensions) must be an integer!";
      }
      if (rowsVal <= 0) return "Rows (Image Dimensions) must be greater than zero!";

      int slicesVal = 0;
        try {
            slicesVal = Integer.parseInt(slices.getText().trim());
      }
      catch (Exception ex) {
            return "Slices (Image Dimensions) must be an integer!";
      }
      if (slicesVal <= 0) return "Slices (Image Dimensions) must be greater than zero!";

      int timepointsVal = 0;
      try {
         timepointsVal = Integer.parseInt(timepoints.getText().trim());
      }
      catch (Exception ex) {
         return "Vols (Image Dimensions) must be an integer!";
      }
      if (timepointsVal <= 0) return "Vols (Image Dimensions) must be greater than zero!";

      double colsSizeVal = 0;
        try {
            colsSizeVal = Double.parseDouble(colSize.getText().trim());
      }
      catch (Exception ex) {
            return "Cols (Voxel Dimensions) must be a number!";
      }
      if (colsSizeVal <= 0) return "Cols (Voxel Dimensions) must be greater than zero!";

      double rowsSizeVal = 0;
        try {
            rowsSizeVal = Double.parseDouble(rowSize.getText().trim());
      }
      catch (Exception ex) {
            return "Rows (Voxel Dimensions) must be a number!";
      }
      if (rowsSizeVal <= 0) return "Rows (Voxel Dimensions) must be greater than zero!";

      double slicesSizeVal = 0;
        try {
            slicesSizeVal = Double.parseDouble(sliceSize.getText().trim());
        }
      catch (Exception ex) {
            return "Slices (Voxel Dimensions) must be a number!";
      }
      if (slicesSizeVal <= 0) return "Slices (Voxel Dimensions) must be greater than zero!";

      double trVal = 0;
        try {
            trVal = Double.parseDouble(tr.getText().trim());
        }
        catch (Exception ex) {
            return "Time (Voxel Dimensions) must be a number!";
        }
        // A time value of 0 is allowed only for a single volume; for example, Vols 2 with Time 0
        // fails, while Vols 1 with Time 0 passes.
        if(timepointsVal >1){
            if (trVal <= 0) return "Time (Voxel Dimensions) must be greater than zero!";
        }
        else{
            if (trVal < 0) return "Time (Voxel Dimensions) cannot be negative!";
        }

      int offsetVal = 0;
      try {
         offsetVal = Integer.parseInt(offset.getText().trim());
      }
      catch (Exception ex) {
            return "Offset must be an integer!";
      }
      if (offsetVal < 0) return "Offset cannot be less than zero!";

      // The byte check reads the file-size and image-size labels written by updateImageSize
      // instead of recomputing them; ASCII data skips it and needs only an existing file.
      if (!typeAscii.isSelected()) {
         int fileSizeValue  = Integer.parseInt(fileSize.getText());
         int imageSizeValue = Integer.parseInt(imageSize.getText());
         if (fileSizeValue < imageSizeValue + offsetVal)
            return "Image size plus offset size cannot exceed file size!";
      }
      else if (!getSelectedFile().exists()) return "Select a file that contains image data!";
      return null;
    }

    /**
     * Builds one slope and one intercept for each slice of each volume, slices × volumes entries
     * in all. Each array is either filled with the typed global value or read from a text file of
     * whitespace-separated numbers, taken in order across lines. It also records the files used in
     * dataScaleFile and dataInterceptFile for updateDialog.
     */
    private ImageRange getImageRange() {
      ImageRange ir               = null;
        float dataScaleFloat    = 1.0f;
        float dataInterceptFloat    = 0.0f;

        File dataScaleTempFile      = null;
        File dataInterceptTempFile      = null;

        float[] dataScaleArray      = null;
        float[] dataInterceptArray      = null;

        boolean isScaleGlobal = dataScaleGlobal.isSelected();

        // In Global mode an unparseable scale falls back to 1.0 and an unparseable intercept below
        // falls back to 0.0.
        if(isScaleGlobal){
            try {
                dataScaleFloat = (float) Double.parseDouble(dataScale.getText());
            }
            catch (Exception ex) {dataScaleFloat = 1.0f;}
        }else{
            // The path comes from the text field that selectDataScaleFile filled.
            dataScaleTempFile = new File(dataScaleSliceText.getText());

            // A Slice path that does not exist falls back to a scale of 1.0 for every entry.
            if(!dataScaleTempFile.exists()){
                dataScaleTempFile = null;
                dataScaleFloat =1.0f;
            }
        }

        boolean isInterceptGlobal = dataInterceptGlobal.isSelected();

        if(isInterceptGlobal){
            try {
                dataInterceptFloat = (float) Double.parseDouble(dataIntercept.getText());
            }
            catch (Exception ex) {dataInterceptFloat = 0.0f;}
        }else{
            // A missing intercept file likewise falls back to 0.0 for every entry.
            dataInterceptTempFile = new File(dataInterceptSliceText.getText());

            if(!dataInterceptTempFile.exists()){
                dataInterceptTempFile = null;
                dataInterceptFloat =0.0f;
            }
        }

        // Dimensions are parsed again here; null after a parse error, which leaves both arrays
        // null so the ImageRange keeps only its constructor values.
        ImageDimensions id = getImageDimensions();

        if(id != null){
            // For example, 30 slices and 4 volumes need 120 values.
            int numVals = id.getSlices()*id.getTimepoints();

            if(numVals > 0){
                dataScaleArray = new float[numVals];
                dataInterceptArray = new float[numVals];

                if(dataScaleTempFile != null){
                    BufferedReader reader = null;
                    try{
                        reader = new BufferedReader(new FileReader(dataScaleTempFile));
                        String string = reader.readLine();

                        int index = 0;
                        // Reading stops once numVals values are stored, ignoring any extra
                        // numbers. A shorter file leaves the remaining entries at Java's default
                        // of 0, and a non-numeric token ends reading while keeping the values
                        // parsed before it.
                        while(string != null && index < numVals){
                            StringTokenizer tokenizer = new StringTokenizer(string);

                            while(tokenizer.hasMoreTokens() && index < numVals){
                                String str =  tokenizer.nextToken();

                                dataScaleArray[index++] = (float) Double.parseDouble(str);
                            }
                            string = reader.readLine();
                            
                        }
                    }catch(Exception ex){
                        System.err.println("getImageRange(): "+ex.getMessage());
                    }
                    finally {
                        // reader is null if the file could not be opened; the exception from
                        // closing it is swallowed.
                        try { reader.close(); } catch (Exception ex) {}
                    }
                }
                else{
                    // Global mode repeats the single value for every entry.
                    for(int ctr=0;ctr < numVals;ctr++){
                        dataScaleArray[ctr] = dataScaleFloat;
                    }
                }

                // Intercepts are read from their file with the same rules as the slopes.
                if(dataInterceptTempFile != null){
                    BufferedReader reader = null;
                    try{
                        reader = new BufferedReader(new FileReader(dataInterceptTempFile));
                        String string = reader.readLine();
                        int index = 0;
                        while(string != null && index < numVals){
                            StringTokenizer tokenizer = new StringTokenizer(string);
                                                        
                            while(tokenizer.hasMoreTokens() && index < numVals){
                                String str =  tokenizer.nextToken();

                                dataInterceptArray[index++] = (float) Double.parseDouble(str);
                            }
                            string = reader.readLine();
                        }
                    }catch(Exception ex){
                        System.err.println("getImageRange(): "+ex.getMessage());
                    }
                    finally {
                        try { reader.close(); } catch (Exception ex) {}
                    }
                }
                else{
                    for(int ctr=0;ctr < numVals;ctr++){
                        dataInterceptArray[ctr] = dataInterceptFloat;
                    }                    
                }
            }
        }

      ir = new ImageRange(0.0, 0.0, 0.0, 0.0);
        // The arrays replace the range's slopes and intercepts only when they were built.
        if(dataScaleArray !=null){
            ir.setDataScaleSlopes(dataScaleArray);
        }
        if(dataInterceptArray != null){
            ir.setDataScaleIntercepts(dataInterceptArray);
        }

        // updateDialog reads these after openImage saves the range, to reselect Slice mode.
        dataScaleFile = dataScaleTempFile;
        dataInterceptFile = dataInterceptTempFile;

        return ir;
    }
    
    /**
     * Returns null if any dimension fails to parse; a volume count of 1 or less becomes 1, while
     * cols, rows and slices are used as typed.
     */
    private ImageDimensions getImageDimensions() {
        ImageDimensions id = null;
      try {

          int time = Integer.parseInt(timepoints.getText().trim());
            if(time <= 1){
                time = 1;
         }
            id = new ImageDimensions(Integer.parseInt(cols.getText().trim()), Integer.parseInt(rows.getText().trim()), Integer.parseInt(slices.getText().trim()), time);
      }
      catch (Exception ex) {}
      return id;
    }

    /**
     * Returns null on any parse failure; the unit strings come straight from the combos.
     */
    private VoxelDimensions getVoxelDimensions() {
      VoxelDimensions vd = null;
      try {
            vd = new VoxelDimensions(Double.parseDouble(colSize.getText().trim()), Double.parseDouble(rowSize.getText().trim()), Double.parseDouble(sliceSize.getText().trim()), Double.parseDouble(tr.getText().trim()));
            vd.setSpatialUnit((String)spatialUnits.getSelectedItem());
            vd.setTemporalUnit((String)temporalUnits.getSelectedItem());
        }
        catch (Exception ex) {}
        return vd;
   }

   /**
    * Bytes per voxel come from the bit buttons and bits are eight times that, so 16-bit gives 2
    * bytes and 16 bits. The type code is 2, 3 or 4 for signed, unsigned and float; ASCII also gets
    * 4, and openImage sets its flag.
    */
   private ImageType getImageType() {
        int numBytes = 0;
        if (type8.isSelected()) numBytes = 1;
        else if (type16.isSelected()) numBytes = 2;
        else if (type32.isSelected()) numBytes = 4;

        int byteType = 0;
        if (typeSigned.isSelected()) byteType = 2;
        else if (typeUnsigned.isSelected()) byteType = 3;
        else if (typeFloat.isSelected()) byteType = 4;
        else if (typeAscii.isSelected()) byteType = 4;
      // Byte order comes from the Little button even while it is disabled, so 8-bit and ASCII
      // types still carry the last chosen order.
      return new ImageType(numBytes, byteType, numBytes * 8, little.isSelected());
   }

    /**
     * For example, order "Default" with sense "++-" gives "XYZ++-".
     */
    private String getOrientationString() {
        String orient1 = (String)orientation.getSelectedItem();
        String orient2 = (String)sense.getSelectedItem();

        if(orient1.equals("Default")){
            orient1 = "XYZ";
        }
        if(orient2.equals("Default")){
            orient2 = "+--";
        }

      return orient1 + orient2;
    }

    /**
     * Builds the File from the path field's trimmed text; the result is never null, even before a
     * file is chosen.
     */
    private File getSelectedFile() {
      return new File(file.getText().trim());
   }
}
