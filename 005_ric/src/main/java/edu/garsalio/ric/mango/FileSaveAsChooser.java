/*
 * Extends the Swing file chooser into the Save As dialog, with a four-tab side panel (Type,
 * Reslice, Transform, Misc) whose controls start from the viewer's loaded volume. Callers read the
 * choices back through the getters after the dialog closes. Every control's event enters
 * actionPerformed(ActionEvent). That method handles field checks, Fit Precision and Preview itself
 * and sends the rest to actionPerformed(String), then recomputes the Fit Precision and Apply Data
 * Scales defaults. Header commands rewrite the file name's extension and overwrite
 * loadedHeaderType, which then drives orientation panel visibility, getOrientation and the data
 * scale rule. Datatype commands pass through updateDatatype, which adjusts bits or type to
 * pairings that Analyze or a plugin WritableHeader accepts. The flags otherBoxFrozen and
 * freezeDatatypeChanges switch handlers off while lists are filled or a change is being applied.
 */
package edu.garsalio.ric.mango;

import edu.garsalio.ric.utilities.GZIPFile;
import edu.garsalio.ric.utilities.JComboBoxSpecial;
import edu.garsalio.ric.utilities.Utilities;
import edu.garsalio.ric.volume.Header;
import edu.garsalio.ric.volume.ImageBounds;
import edu.garsalio.ric.volume.ImageDimensions;
import edu.garsalio.ric.volume.ImageType;
import edu.garsalio.ric.volume.VoxelDimensions;
import edu.garsalio.ric.volume.WritableHeader;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.ByteOrder;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 *  The JFileChooser used for Save As actions.
 *
 */
public class FileSaveAsChooser extends JFileChooser implements ActionListener,
        ItemListener, PopupMenuListener
{
   private static final long   serialVersionUID    = 1L;


   // *************** Fields ***************

   protected JTextField        textField; 
   /**
    * The three voxel size fields hold millimetre values as typed; getSelectedSizeX/Y/Z parse them
    * and return 0 for unparsable text, and the 'textVox' check restores a non-positive or
    * unparsable entry to the volume's own size on that axis.
    */
   private final JTextField    voxSizeX;                 // Voxel size in x.
   private final JTextField    voxSizeY;                 // Voxel size in y.
   private final JTextField    voxSizeZ;                 // Voxel size in z.
   /**
    * Start fields hold zero-based voxel indices; with the size fields they form inclusive bounds
    * in getSelectedImageBounds, where each maximum is start plus size minus one.
    */
   private final JTextField    startX;                   // Start volume dimension in x.
   private final JTextField    startY;                   // Start volume dimension in y.
   private final JTextField    startZ;                   // Start volume dimension in z.
   private final JTextField    dimX;                     // Volume dimension in x.
   private final JTextField    dimY;                     // Volume dimension in y.
   private final JTextField    dimZ;                     // Volume dimension in z.
   /**
    * timeStart is one-based as typed, starting at "1", and getSelectedImageBounds subtracts one;
    * timeSize counts volumes; timeTR is divided by the volume's TR in getSelectedSizeT, so callers
    * get a ratio rather than seconds.
    */
   private final JTextField    timeStart;                // Start time.
   private final JTextField    timeSize;                 // Time size.
   private final JTextField    timeTR;                   // TR size.
   /**
    * A ButtonGroup keeps at most one header radio selected; getSelectedFileHeaderType maps avw,
    * niftiSingle, nema and other to 1, 3, 8 and 1024.
    */
   private final JRadioButton  avw;                      // Contains the Analyze image format.
   private final JRadioButton  niftiSingle;              // Contains the NIFTI single file image format.
   private final JRadioButton  nema;                     // Contains the Nema image format.
   /**
    * In getSelectedFileImageType the signed, unsigned and float radios map to byte types 2, 3 and
    * 4, and the 8, 16 and 32 radios map to 1, 2 and 4 bytes per voxel.
    */
   private final JRadioButton  typeSigned;               // Contains the integer - signed format.
   private final JRadioButton  typeUnsigned;             // Contains the integer - unsigned format.
   private final JRadioButton  typeFloat;                // Contains the floating pt format.
   private final JRadioButton  type8;                    // Contains the 8 bit value.
   private final JRadioButton  type16;                   // Contains the 16 bit value.
   private final JRadioButton  type32;                   // Contains the 32 bit value.
   /**
    * updateDatatype disables both order radios whenever 8 bits is selected;
    * getSelectedFileImageType still reads little.isSelected() in that case.
    */
   private final JRadioButton  little;                   // Contains the Little Endian order format.
   private final JRadioButton  big;                      // Contains the Big Endian order format.
   /**
    * The interpolation radios are read back only through the is... getters; the constructor
    * selects trilinear.
    */
   private final JRadioButton  nearest;                  // Contains the Nearest Neighbor value.
   private final JRadioButton  trilinear;                // Contains the Tri-linear value.
   private final JRadioButton  sinc;                     // Contains the Sinc value.
   /**
    * threshold and mix start disabled; itemStateChanged enables threshold once an overlay is
    * chosen, and mix is enabled only while threshold is selected and the type is not floating
    * point.
    */
   private final JRadioButton  threshold;                // Contains the Threshold value.
   private final JRadioButton  mix;                      // Contains the Mix value.
   private final JRadioButton  other;                    // Contains the other format.
   /**
    * These checkboxes are mostly set by updateFitPrecision and updateApplyDataScaleButton after
    * each forwarded event; maintainZero is enabled only while fitPrecision is selected.
    */
   private final JCheckBox     applyDataScales;          // Checkbox to apply the current data scale to the saved image.
   private final JCheckBox     fitPrecision;             // Checkbox to increase the precision used by the image.
   private final JCheckBox     compression;              // Checkbox to compress the image.
   private final JCheckBox     maintainZero;             // Checkbox to have the fit precision maintain zero.
   /**
    * The item text of these two combo boxes is matched literally elsewhere, so the padded strings
    * in updateTransformComboBox and updateOverlayComboBox must stay in step with
    * getSelectedOverlay and updateApplyDataScaleButton.
    */
   private final JComboBoxSpecial  transformBox;             // Combo box with all possible geometric transforms.
   private final JComboBoxSpecial  overlayBox;               // Combo box with all currently-loaded overlays.
   /**
    * For non-Analyze formats getOrientation joins orientation1 and orientation2 into one string;
    * for Analyze orientationAVW alone is used.
    */
   private final JComboBoxSpecial  orientation1;             // Combo box with all the possible orientations of the image (first value).
   private final JComboBoxSpecial  orientation2;             // Combo box with all the possible orientations of the image (second value).
   private final JComboBoxSpecial  orientationAVW;           // Analyze style -- combo box with all the possible orientations of the image.
   /**
    * Lists the plugin names for Header.LOADED_WRITABLE_FORMATS; its selected text is passed to
    * Header.makeWritableHeader whenever a plugin format has to be checked.
    */
   private final JComboBoxSpecial  otherBox;                 // Combo box with all the non-hardcoded formats.
   /**
    * Rebuilt by makeROIPopupMenu; its first item resets the bounds and any further items stand for
    * ROI colors present in the viewer.
    */
   private JPopupMenu          popupROI;                 // A popup menu so the user can choose an ROI to auto set the bounds.

   private final JPanel        orientation1Panel;        // Panel containing a dropdown box for determining version 2 orientation data.
   private final JPanel        orientation2Panel;        // Panel containing a dropdown box for determining version 2 orientation data.
   private final JPanel        orientationAVWPanel;      // Panel containing a dropdown box for determining version 1 orientation data.

   /**
    * Its command is fixed in the constructor: with ROIs it opens popupROI, otherwise it resets the
    * reslice fields.
    */
   private final JButton       roiButton;                // Button to auto set the bounds.
   private final JToggleButton previewButton;            // Button that toggles a live preview of the new image.


   private final OrthogonalViewer viewer;                   // A reference to the viewer.
   private final Mango         mango;                    // A reference to the main program.

   /**
    * Read once from the volume; its first three characters are matched against ORIENTATION and the
    * rest against SENSE, so the substring calls need it to hold at least three characters.
    */
   private final String        orientationString;        // A string describing the original image orientation.
   /**
    * For 8-bit images this follows the platform's native byte order rather than the image's, as
    * one byte has no order to keep.
    */
   private boolean             originalByteOrderIsLittleEndian; // Did the original selected image require loading as byte Little Endian
   /**
    * Both flags are captured once in the constructor and decide which branch
    * updateApplyDataScaleButton takes on every later refresh.
    */
   private final boolean		hasDefaultDataScales;	// True if the currently loaded image has an integral data scale and no overlays have data scales attached
   private final boolean		hasGlobalDataScales;	// True if the currently loaded image has a single data scale (not a time range) and no overlays have time-range data scales
   /**
    * True only while the constructor fills otherBox, so the 'other' command fired by adding its
    * first item does nothing.
    */
   private boolean             otherBoxFrozen;           // Should all other item change events be ignored?
   /**
    * Set for the duration of updateDatatype so a nested call returns at once instead of applying a
    * second adjustment on top of the first.
    */
   private boolean             freezeDatatypeChanges;    // Should calls to updateDatatype() be ignored?

   /**
    * Milliseconds since the epoch from java.util.Date, compared with a 250 ms window in the
    * 'roiButtonToggle' handler; 0 until the popup is first canceled.
    */
   private long                popupROITimeCanceled;     // A timestamp of when the popupROI last closed.
   /**
    * Parsed from the chosen popup item's command: -1 means the reset item, any other value is a
    * bit position used to build the ROI mask byte.
    */
   private int                 roiColor;                 // The color of the roi to use to auto set the bounds.
   /**
    * Starts from the loaded image, but each header command in actionPerformed(String) overwrites
    * it with 1, 3 or 8, so from then on it tracks the chosen built-in format; choosing 'other'
    * leaves it unchanged.
    */
   private int                 loadedHeaderType;         // The header type of the original image.


   // *************** Constants ***************

   public static final Dimension ACCESSORY_SIZE = new Dimension(225, 280);          // Accessory size for the dialog.

   //the next two depend upon os
   public static final Dimension START_SIZE_MAC = new Dimension(525, 525);          // Starting size for the dialog on Macs.
   /**
    * Starting size on platforms other than Mac; the end of the constructor picks between this and
    * START_SIZE_MAC using PlatformSpecificSafe.isMac.
    */
   public static final Dimension START_SIZE = new Dimension(525,475);
   
   /**
    * Each is a leading dot plus an entry of Header.COMMON_EXTENSIONS (indices 1, 2 and 0);
    * getSaveAsFile appends them to the base name for the chosen header.
    */
   public static final String hdrExtension = "."+Header.COMMON_EXTENSIONS.get(1);
   public static final String niiExtension = "."+Header.COMMON_EXTENSIONS.get(2);
   public static final String desExtension = "."+Header.COMMON_EXTENSIONS.get(0);

   /**
    * An orientation string is an axis order from ORIENTATION followed by a sign triple from SENSE;
    * for example, 'XZY' plus '+-+' gives 'XZY+-+'. ORIENT_AVW lists the six joined strings offered
    * for Analyze.
    */
   private static final String[] ORIENTATION = { "XYZ", "XZY", "YXZ", "YZX", "ZXY", "ZYX" };
   private static final String[] SENSE = { "+++", "++-", "+-+", "-++", "+--", "-+-",
      "--+", "---" };
   private static final String[] ORIENT_AVW = { "XYZ+++", "XZY+++", "YZX+++",
      "XYZ+-+", "XZY+-+", "YZX+-+" };

   private static final Font     FONT              = Constants.FONT_REGULAR;
   private static final Font     FONT_BOLD         = Constants.FONT_BOLD;
   private static final Font     FONT_TITLE        = Mango.FONT_HEADING;
   private static final Font     FONT_SMALL        = Constants.FONT_SMALL;

   /**
    * The NIFTI radio's label switches between NIFTI_STRING and NIFTI_STRING_COMPRESSED with the
    * compression checkbox; the other labels are fixed.
    */
   public static final String    AVW_STRING        = "Analyze (.hdr/.img) ";
   public static final String    AVW_STRING_COMPRESSED = "Analyze (.hdr.gz/.img.gz) ";
   public static final String    NIFTI_STRING      = "NIFTI (.nii) ";
   public static final String    NIFTI_STRING_COMPRESSED = "NIFTI (.nii.gz) ";
   public static final String    NEMA_STRING       = "NEMA (.des/.img) ";


   /**
    *   This procedure adds all the Items to the FileSaveAsChooser.
    *   
    *   @param parent  A reference to the main program.
    *   @param aViewer   A reference to the viewer frame.
    */
   public FileSaveAsChooser(Mango parent, OrthogonalViewer aViewer)
   {
      // Construction derives a default target name from the loaded file and builds the four tabs
      // from the volume's type, geometry, timing and orientation. It then replays the header and
      // compression commands so the name, extension and enabled states agree before the dialog is
      // first shown.
      viewer      = aViewer;
      mango       = parent;
      textField   = Utilities.findJTextField(this);
      
      // Unless the name already contains an extension valid for writing, the default becomes
      // NIFTI. For example, 'scan' becomes 'scan.nii', and 'scan.xyz' becomes 'scan.nii' if 'xyz'
      // is not in Header.EXTENSIONS_VALID_FOR_WRITING; only the part before the first dot is kept.
      File oldFile = viewer.getLoadedFile();
      String filename = oldFile.getName();
      if (filename.indexOf(".") == -1) //files without extension will be interpreted as uncompressed nifti
      {
         filename = filename + ".nii";
      }
      else
      {
         // The test is a substring search, so a valid extension anywhere in the name counts, not
         // only at its end.
         boolean foundValidExt = false;
         for (int ctr = 0; ctr < Header.EXTENSIONS_VALID_FOR_WRITING.size(); ctr++)
         {
            if (filename.indexOf("."+Header.EXTENSIONS_VALID_FOR_WRITING.get(ctr)) != -1)
            {
               foundValidExt = true;
            }
         }
         if (!foundValidExt)
         {
            filename = filename.substring(0,filename.indexOf("."));
            filename = filename + ".nii";
         }
      }
      // A name ending in '.nii' gains '.gz' here, so NIFTI defaults to compressed output; for
      // example, 'scan.nii' becomes 'scan.nii.gz', and isNifti later turns the compression
      // checkbox on.
      boolean isNifti = false;
      if (filename.endsWith(".nii.gz"))
      {
         isNifti = true;
      }
      else if (filename.endsWith(".nii"))
      {
         isNifti = true;
         filename = filename + ".gz";
      }
      // The loaded file's parent directory is kept; only the name changes.
      oldFile = new File(oldFile.getParent(), filename);

      // byteType and numBytes seed the Data Type and Bits radios; byte type 6 is shown as 16-bit
      // signed, the same as byte type 2 with two bytes.
      int byteType = viewer.getVolume().getImageType().getByteType();
      int numBytes = viewer.getVolume().getImageType().getNumBytesPerVoxel();
      if (byteType==6)
      {
         byteType = 2;
         numBytes = 2;
      }
      boolean isLittleEndian = viewer.getVolume().getImageType().isLittleEndian();
      // Only 3, 1 or 0 can come out here: NIFTI first, then Analyze, otherwise 0. Both 3 and 0
      // lead to the NIFTI radio being selected below.
      loadedHeaderType = viewer.getVolume().isNIFTI() ? 3 : (viewer.getVolume().getHeaderCopy().isAVW() ? 1 : 0);
      orientationString = viewer.getVolume().getOrientationString();

      // For files opened from the program's temporary directory, the load-file directory is used
      // instead; showFileChooser repeats the same choice every time the dialog opens.
      if (oldFile.getParentFile().equals(Mango.getInstance().getTemporaryDirectory()))
      {
         setCurrentDirectory(new File(mango.getLoadFileDirectory()));
      }
      else
      {
         setCurrentDirectory(oldFile.getParentFile());
      }
      setSelectedFile(oldFile);
      
      
      //creates the right panel components

      // Create the header type panel components.
      JLabel headerLabel = new JLabel("Header Type", JLabel.CENTER);
      headerLabel.setFont(FONT_TITLE);
      JPanel headerLabelPanel = new JPanel();
      headerLabelPanel.setLayout(new BoxLayout(headerLabelPanel,BoxLayout.X_AXIS));
      headerLabelPanel.add(Box.createHorizontalGlue());
      headerLabelPanel.add(headerLabel);
      headerLabelPanel.add(Box.createHorizontalGlue());
      headerLabelPanel.setBackground(Color.LIGHT_GRAY);

      avw = new JRadioButton(AVW_STRING);
      avw.setActionCommand("analyze");
      avw.addActionListener(this);
      avw.setBackground(Color.LIGHT_GRAY);
      avw.setFocusable(false);
      avw.setFont(FONT);

      JPanel avwRadioPanel = new JPanel();
      avwRadioPanel.setLayout(new BoxLayout(avwRadioPanel,BoxLayout.X_AXIS));
      avwRadioPanel.add(avw);
      avwRadioPanel.add(Box.createHorizontalGlue());
      avwRadioPanel.setBackground(Color.LIGHT_GRAY);

      niftiSingle = new JRadioButton(NIFTI_STRING);
      niftiSingle.setActionCommand("nifti");
      niftiSingle.addActionListener(this);
      niftiSingle.setBackground(Color.LIGHT_GRAY);
      niftiSingle.setFocusable(false);
      niftiSingle.setFont(FONT);

      JPanel niftiRadioPanel = new JPanel();
      niftiRadioPanel.setLayout(new BoxLayout(niftiRadioPanel,BoxLayout.X_AXIS));
      niftiRadioPanel.add(niftiSingle);
      niftiRadioPanel.add(Box.createHorizontalGlue());
      niftiRadioPanel.setBackground(Color.LIGHT_GRAY);

      nema = new JRadioButton(NEMA_STRING);
      nema.setActionCommand("nema");
      nema.addActionListener(this);
      nema.setBackground(Color.LIGHT_GRAY);
      nema.setFocusable(false);
      nema.setFont(FONT);

      JPanel nemaRadioPanel = new JPanel();
      nemaRadioPanel.setLayout(new BoxLayout(nemaRadioPanel,BoxLayout.X_AXIS));
      nemaRadioPanel.add(nema);
      nemaRadioPanel.add(Box.createHorizontalGlue());
      nemaRadioPanel.setBackground(Color.LIGHT_GRAY);

      other = new JRadioButton();
      other.setActionCommand("other");
      other.addActionListener(this);
      other.setBackground(Color.LIGHT_GRAY);
      other.setFocusable(false);
      other.setFont(FONT);

      // The flag is raised before otherBox gets its listener and items. Adding the first item
      // selects it and can fire the 'other' command, and the flag makes actionPerformed(String)
      // skip that branch until the group is built.
      otherBoxFrozen = true;
      otherBox = new JComboBoxSpecial();         
      otherBox.setFocusable(false);
      otherBox.setFont(FONT);
      // The prototype value fixes the preferred width regardless of plugin name lengths, and the
      // maximum size is pinned to it so BoxLayout does not stretch the box.
      otherBox.setPrototypeDisplayValue("                        ");
      otherBox.setMaximumSize(otherBox.getPreferredSize());
      otherBox.setEnabled(false);
      otherBox.setActionCommand("other");
      otherBox.addActionListener(this);

      // With no writable plugin formats the 'other' radio is disabled, so user choices can only
      // give header types 1, 3 or 8.
      int numWritable = Header.LOADED_WRITABLE_FORMATS.size();
      for (int ctr = 0; ctr < numWritable; ctr++)
      {
         otherBox.addItem(PluginManager.getPluginName(Header.LOADED_WRITABLE_FORMATS.elementAt(ctr)));
      }
      if (numWritable == 0)
      {
         other.setEnabled(false);
      }

      JPanel otherBoxPanel = new JPanel();
      otherBoxPanel.setLayout(new BoxLayout(otherBoxPanel,BoxLayout.X_AXIS));
      otherBoxPanel.add(other);
      otherBoxPanel.add(otherBox);
      otherBoxPanel.add(Box.createHorizontalGlue());
      otherBoxPanel.setBackground(Color.LIGHT_GRAY);

      ButtonGroup headerTypeGroup = new ButtonGroup();
      headerTypeGroup.add(avw);
      headerTypeGroup.add(niftiSingle);
      headerTypeGroup.add(nema);
      headerTypeGroup.add(other);
      // Selecting a radio in code does not fire its action listener, so the matching header
      // command is replayed by hand at the end of the constructor.
      if (loadedHeaderType == 1)
      {
         avw.setSelected(true);
      }
      else if (loadedHeaderType == 8)
      {
         nema.setSelected(true);
      }
      else
      {
         niftiSingle.setSelected(true);
      }

      JPanel headerTypePanel = new JPanel();
      headerTypePanel.setLayout(new BoxLayout(headerTypePanel,BoxLayout.Y_AXIS));
      headerTypePanel.setBackground(Color.LIGHT_GRAY);
      headerTypePanel.add(niftiRadioPanel);
      headerTypePanel.add(avwRadioPanel);
      headerTypePanel.add(nemaRadioPanel);
      headerTypePanel.add(otherBoxPanel);
      // Lowered only after all four radios are grouped, so later 'other' commands from the user
      // take effect.
      otherBoxFrozen = false;


      // Create the image type panel components.
      JLabel imageLabel = new JLabel("Data Type", JLabel.CENTER);
      imageLabel.setFont(FONT_TITLE);
      JPanel imageLabelPanel = new JPanel();
      imageLabelPanel.setLayout(new BoxLayout(imageLabelPanel,BoxLayout.X_AXIS));
      imageLabelPanel.add(Box.createHorizontalGlue());
      imageLabelPanel.add(imageLabel);
      imageLabelPanel.add(Box.createHorizontalGlue());
      imageLabelPanel.setBackground(Color.LIGHT_GRAY);

      typeSigned = new JRadioButton("Integer (Signed)");
      typeSigned.setActionCommand("typeSigned");
      typeSigned.addActionListener(this);
      typeSigned.setBackground(Color.LIGHT_GRAY);
      typeSigned.setFocusable(false);
      typeSigned.setFont(FONT);

      JPanel typeSignedRadioPanel = new JPanel();
      typeSignedRadioPanel.setLayout(new BoxLayout(typeSignedRadioPanel,BoxLayout.X_AXIS));
      typeSignedRadioPanel.add(typeSigned);
      typeSignedRadioPanel.add(Box.createHorizontalGlue());
      typeSignedRadioPanel.setBackground(Color.LIGHT_GRAY);

      typeUnsigned = new JRadioButton("Integer (Unsigned)");
      typeUnsigned.setActionCommand("typeUnsigned");
      typeUnsigned.addActionListener(this);
      typeUnsigned.setBackground(Color.LIGHT_GRAY);
      typeUnsigned.setFocusable(false);
      typeUnsigned.setFont(FONT);

      JPanel typeUnsignedRadioPanel = new JPanel();
      typeUnsignedRadioPanel.setLayout(new BoxLayout(typeUnsignedRadioPanel,BoxLayout.X_AXIS));
      typeUnsignedRadioPanel.add(typeUnsigned);
      typeUnsignedRadioPanel.add(Box.createHorizontalGlue());
      typeUnsignedRadioPanel.setBackground(Color.LIGHT_GRAY);

      typeFloat = new JRadioButton("Floating Point");
      typeFloat.setActionCommand("typeFloat");
      typeFloat.addActionListener(this);
      typeFloat.setBackground(Color.LIGHT_GRAY);
      typeFloat.setFocusable(false);
      typeFloat.setFont(FONT);

      JPanel typeFloatRadioPanel = new JPanel();
      typeFloatRadioPanel.setLayout(new BoxLayout(typeFloatRadioPanel,BoxLayout.X_AXIS));
      typeFloatRadioPanel.add(typeFloat);
      typeFloatRadioPanel.add(Box.createHorizontalGlue());
      typeFloatRadioPanel.setBackground(Color.LIGHT_GRAY);

      ButtonGroup typeGroup = new ButtonGroup();
      typeGroup.add(typeSigned);
      typeGroup.add(typeUnsigned);
      typeGroup.add(typeFloat);
      // An unrecognised byte type leaves all three Data Type radios unselected, and
      // getSelectedFileImageType then yields byte type 0.
      if (byteType == 2)
      {
         typeSigned.setSelected(true);
      }
      else if (byteType == 3)
      {
         typeUnsigned.setSelected(true);
      }
      else if (byteType == 4)
      {
         typeFloat.setSelected(true);
      }

      JPanel byteTypePanel = new JPanel();
      byteTypePanel.setLayout(new BoxLayout(byteTypePanel,BoxLayout.Y_AXIS));
      byteTypePanel.setBackground(Color.LIGHT_GRAY);
      byteTypePanel.add(typeSignedRadioPanel);
      byteTypePanel.add(typeUnsignedRadioPanel);
      byteTypePanel.add(typeFloatRadioPanel);

      JLabel bitsLabel = new JLabel("Bits:");
      bitsLabel.setFont(FONT_BOLD);

      type8 = new JRadioButton("8");
      type8.setActionCommand("type8");
      type8.addActionListener(this);
      type8.setVerticalTextPosition(JRadioButton.TOP);
      type8.setHorizontalTextPosition(JRadioButton.CENTER);
      type8.setBackground(Color.LIGHT_GRAY);
      type8.setFocusable(false);
      type8.setFont(FONT);

      type16 = new JRadioButton("16");
      type16.setActionCommand("type16");
      type16.addActionListener(this);
      type16.setVerticalTextPosition(JRadioButton.TOP);
      type16.setHorizontalTextPosition(JRadioButton.CENTER);
      type16.setBackground(Color.LIGHT_GRAY);
      type16.setFocusable(false);
      type16.setFont(FONT);

      type32 = new JRadioButton("32");
      type32.setActionCommand("type32");
      type32.addActionListener(this);
      type32.setVerticalTextPosition(JRadioButton.TOP);
      type32.setHorizontalTextPosition(JRadioButton.CENTER);
      type32.setBackground(Color.LIGHT_GRAY);
      type32.setFocusable(false);
      type32.setFont(FONT);

      ButtonGroup typeBytes = new ButtonGroup();
      typeBytes.add(type8);
      typeBytes.add(type16);
      typeBytes.add(type32);
      // Any size other than one or two bytes is shown as 32 bits.
      if (numBytes == 1)
      {
         type8.setSelected(true);
      }
      else if (numBytes == 2)
      {
         type16.setSelected(true);
      }
      else
      {
         type32.setSelected(true);
      }

      JPanel bitsPanel = new JPanel();
      bitsPanel.setLayout(new BoxLayout(bitsPanel,BoxLayout.X_AXIS));
      bitsPanel.add(bitsLabel);
      bitsPanel.add(type8);
      bitsPanel.add(type16);
      bitsPanel.add(type32);
      bitsPanel.setBackground(Color.LIGHT_GRAY);

      JLabel orderLabel = new JLabel("Order: ");
      orderLabel.setFont(FONT_BOLD);

      little = new JRadioButton("Little");
      little.setVerticalTextPosition(JRadioButton.TOP);
      little.setHorizontalTextPosition(JRadioButton.CENTER);
      little.setBackground(Color.LIGHT_GRAY);
      little.setFocusable(false);
      little.setFont(FONT);

      big = new JRadioButton("Big");
      big.setVerticalTextPosition(JRadioButton.TOP);
      big.setHorizontalTextPosition(JRadioButton.CENTER);
      big.setBackground(Color.LIGHT_GRAY);
      big.setFocusable(false);
      big.setFont(FONT);

      ButtonGroup orderGroup = new ButtonGroup();
      orderGroup.add(little);
      orderGroup.add(big);
      // One-byte images get disabled order buttons and take the platform's native order;
      // multi-byte images use the volume's own order. The block after this one selects the
      // matching button from originalByteOrderIsLittleEndian, which also covers the one-byte case.
      if (numBytes == 1)
      {
         little.setEnabled(false);
         big.setEnabled(false);
         // ByteOrder's toString gives 'LITTLE_ENDIAN' or 'BIG_ENDIAN', so comparing the strings
         // matches comparing the constants.
         String byteOrderString = ByteOrder.nativeOrder().toString();
         if (byteOrderString.equals(ByteOrder.LITTLE_ENDIAN.toString()))
         {
            originalByteOrderIsLittleEndian = true;
         }
         else
         {
            originalByteOrderIsLittleEndian = false;
         }
      }
      else
      {
         if (isLittleEndian)
         {
            originalByteOrderIsLittleEndian = true;
            little.setSelected(true);
         }
         else
         {
            originalByteOrderIsLittleEndian = false;
            big.setSelected(true);
         }
      }
      if (originalByteOrderIsLittleEndian)
      {
         little.setSelected(true);
      }
      else
      {
         big.setSelected(true);
      }

      JPanel byteOrderPanel = new JPanel();
      byteOrderPanel.setLayout(new BoxLayout(byteOrderPanel,BoxLayout.X_AXIS));
      byteOrderPanel.add(little);
      byteOrderPanel.add(big);
      byteOrderPanel.setBackground(Color.LIGHT_GRAY);

      JPanel bytePanel = new JPanel();
      bytePanel.setLayout(new BoxLayout(bytePanel,BoxLayout.X_AXIS));
      bytePanel.add(Box.createHorizontalStrut(2));
      bytePanel.add(bitsPanel);
      bytePanel.add(byteOrderPanel);
      bytePanel.setBackground(Color.LIGHT_GRAY);

      JPanel imageTypePanel = new JPanel();
      imageTypePanel.setLayout(new BoxLayout(imageTypePanel,BoxLayout.Y_AXIS));
      imageTypePanel.add(Box.createVerticalStrut(8));
      imageTypePanel.add(headerLabelPanel);
      imageTypePanel.add(Box.createVerticalStrut(4));
      imageTypePanel.add(headerTypePanel);
      imageTypePanel.add(Box.createVerticalStrut(6));
      imageTypePanel.add(imageLabelPanel);
      imageTypePanel.add(Box.createVerticalStrut(4));
      imageTypePanel.add(byteTypePanel);
      imageTypePanel.add(Box.createVerticalStrut(4));
      imageTypePanel.add(bytePanel);
      imageTypePanel.add(Box.createVerticalGlue());
      imageTypePanel.setBackground(Color.LIGHT_GRAY);


      // Create the reslice panel components.
      JLabel resliceLabel = new JLabel("Reslice", JLabel.CENTER);
      resliceLabel.setFont(FONT_TITLE);
      JPanel resliceLabelPanel = new JPanel();
      resliceLabelPanel.setLayout(new BoxLayout(resliceLabelPanel,BoxLayout.X_AXIS));
      resliceLabelPanel.add(Box.createHorizontalGlue());
      resliceLabelPanel.add(resliceLabel);
      resliceLabelPanel.add(Box.createHorizontalGlue());
      resliceLabelPanel.setBackground(Color.LIGHT_GRAY);

      // The Reslice fields start at the full volume: voxel sizes from VoxelDimensions, sizes from
      // ImageDimensions and start voxels at 0.
      ImageDimensions id = viewer.getVolume().getImageDimensions();
      VoxelDimensions vd = viewer.getVolume().getVoxelDimensions();

      JLabel voxSizeLabel = new JLabel("Voxel Size (mm)", JLabel.CENTER);
      voxSizeLabel.setFont(FONT_BOLD);
      JPanel voxSizeLabelPanel = new JPanel();
      voxSizeLabelPanel.setLayout(new BoxLayout(voxSizeLabelPanel,BoxLayout.X_AXIS));
      voxSizeLabelPanel.add(Box.createHorizontalGlue());
      voxSizeLabelPanel.add(voxSizeLabel);
      voxSizeLabelPanel.add(Box.createHorizontalGlue());
      voxSizeLabelPanel.setBackground(Color.LIGHT_GRAY);

      JLabel voxSizeLabelX = new JLabel("X");
      voxSizeLabelX.setBorder(BorderFactory.createEmptyBorder(0,0,0,1));
      voxSizeLabelX.setFont(FONT);
      JLabel voxSizeLabelY = new JLabel("Y");
      voxSizeLabelY.setBorder(BorderFactory.createEmptyBorder(0,0,0,1));
      voxSizeLabelY.setFont(FONT);
      JLabel voxSizeLabelZ = new JLabel("Z");
      voxSizeLabelZ.setBorder(BorderFactory.createEmptyBorder(0,0,0,1));
      voxSizeLabelZ.setFont(FONT);

      // A ListeningTextField also fires its action command when it loses focus, so these checks
      // run on tabbing away as well as on Enter.
      voxSizeX = new ListeningTextField("" + vd.getXSize(), 3);
      voxSizeX.setActionCommand("textVox");
      voxSizeX.addActionListener(this);
      voxSizeX.setCaretPosition(0);
      voxSizeX.setFont(FONT);
      voxSizeX.setMaximumSize(voxSizeX.getPreferredSize());

      voxSizeY = new ListeningTextField("" + vd.getYSize(), 3);
      voxSizeY.setActionCommand("textVox");
      voxSizeY.addActionListener(this);
      voxSizeY.setCaretPosition(0);
      voxSizeY.setFont(FONT);
      voxSizeY.setMaximumSize(voxSizeY.getPreferredSize());

      voxSizeZ = new ListeningTextField("" + vd.getZSize(), 3);
      voxSizeZ.setActionCommand("textVox");
      voxSizeZ.addActionListener(this);
      voxSizeZ.setCaretPosition(0);
      voxSizeZ.setFont(FONT);
      voxSizeZ.setMaximumSize(voxSizeZ.getPreferredSize());

      JPanel voxSizePanelX = new JPanel();
      voxSizePanelX.setLayout(new BoxLayout(voxSizePanelX,BoxLayout.X_AXIS));
      voxSizePanelX.add(Box.createHorizontalGlue());
      voxSizePanelX.add(voxSizeLabelX);
      voxSizePanelX.add(voxSizeX);
      voxSizePanelX.add(Box.createHorizontalGlue());
      voxSizePanelX.setBackground(Color.LIGHT_GRAY);

      JPanel voxSizePanelY = new JPanel();
      voxSizePanelY.setLayout(new BoxLayout(voxSizePanelY,BoxLayout.X_AXIS));
      voxSizePanelY.add(Box.createHorizontalGlue());
      voxSizePanelY.add(voxSizeLabelY);
      voxSizePanelY.add(voxSizeY);
      voxSizePanelY.add(Box.createHorizontalGlue());
      voxSizePanelY.setBackground(Color.LIGHT_GRAY);

      JPanel voxSizePanelZ = new JPanel();
      voxSizePanelZ.setLayout(new BoxLayout(voxSizePanelZ,BoxLayout.X_AXIS));
      voxSizePanelZ.add(Box.createHorizontalGlue());
      voxSizePanelZ.add(voxSizeLabelZ);
      voxSizePanelZ.add(voxSizeZ);
      voxSizePanelZ.add(Box.createHorizontalGlue());
      voxSizePanelZ.setBackground(Color.LIGHT_GRAY);

      JPanel voxSizesPanel = new JPanel();
      voxSizesPanel.setLayout(new BoxLayout(voxSizesPanel,BoxLayout.X_AXIS));
      voxSizesPanel.add(Box.createHorizontalGlue());
      voxSizesPanel.add(voxSizePanelX);
      voxSizesPanel.add(voxSizePanelY);
      voxSizesPanel.add(voxSizePanelZ);
      voxSizesPanel.add(Box.createHorizontalGlue());
      voxSizesPanel.setBackground(Color.LIGHT_GRAY);

      JPanel voxSizePanel = new JPanel();
      voxSizePanel.setLayout(new BoxLayout(voxSizePanel,BoxLayout.Y_AXIS));
      voxSizePanel.add(voxSizeLabelPanel);
      voxSizePanel.add(voxSizesPanel);
      voxSizePanel.setBackground(Color.LIGHT_GRAY);

      JLabel startLabel = new JLabel("Start Voxel", JLabel.CENTER);
      startLabel.setFont(FONT_BOLD);
      JPanel startLabelPanel = new JPanel();
      startLabelPanel.setLayout(new BoxLayout(startLabelPanel,BoxLayout.X_AXIS));
      startLabelPanel.add(Box.createHorizontalGlue());
      startLabelPanel.add(startLabel);
      startLabelPanel.add(Box.createHorizontalGlue());
      startLabelPanel.setBackground(Color.LIGHT_GRAY);

      JLabel startLabelX = new JLabel("X");
      startLabelX.setBorder(BorderFactory.createEmptyBorder(0,0,0,1));
      startLabelX.setFont(FONT);
      JLabel startLabelY = new JLabel("Y");
      startLabelY.setBorder(BorderFactory.createEmptyBorder(0,0,0,1));
      startLabelY.setFont(FONT);
      JLabel startLabelZ = new JLabel("Z");
      startLabelZ.setBorder(BorderFactory.createEmptyBorder(0,0,0,1));
      startLabelZ.setFont(FONT);

      // Start fields share the 'textDim' command with the size fields, but the restore branch in
      // actionPerformed names only dimX, dimY and dimZ, so start text is never rewritten there.
      startX = new ListeningTextField("0", 3);
      startX.setActionCommand("textDim");
      startX.addActionListener(this);
      startX.setCaretPosition(0);
      startX.setFont(FONT);
      startX.setMaximumSize(startX.getPreferredSize());

      startY = new ListeningTextField("0", 3);
      startY.setActionCommand("textDim");
      startY.addActionListener(this);
      startY.setCaretPosition(0);
      startY.setFont(FONT);
      startY.setMaximumSize(startY.getPreferredSize());

      startZ = new ListeningTextField("0", 3);
      startZ.setActionCommand("textDim");
      startZ.addActionListener(this);
      startZ.setCaretPosition(0);
      startZ.setFont(FONT);
      startZ.setMaximumSize(startZ.getPreferredSize());

      JPanel startPanelX = new JPanel();
      startPanelX.setLayout(new BoxLayout(startPanelX,BoxLayout.X_AXIS));
      startPanelX.add(Box.createHorizontalGlue());
      startPanelX.add(startLabelX);
      startPanelX.add(startX);
      startPanelX.add(Box.createHorizontalGlue());
      startPanelX.setBackground(Color.LIGHT_GRAY);

      JPanel startPanelY = new JPanel();
      startPanelY.setLayout(new BoxLayout(startPanelY,BoxLayout.X_AXIS));
      startPanelY.add(Box.createHorizontalGlue());
      startPanelY.add(startLabelY);
      startPanelY.add(startY);
      startPanelY.add(Box.createHorizontalGlue());
      startPanelY.setBackground(Color.LIGHT_GRAY);

      JPanel startPanelZ = new JPanel();
      startPanelZ.setLayout(new BoxLayout(startPanelZ,BoxLayout.X_AXIS));
      startPanelZ.add(Box.createHorizontalGlue());
      startPanelZ.add(startLabelZ);
      startPanelZ.add(startZ);
      startPanelZ.add(Box.createHorizontalGlue());
      startPanelZ.setBackground(Color.LIGHT_GRAY);

      JPanel startsPanel = new JPanel();
      startsPanel.setLayout(new BoxLayout(startsPanel,BoxLayout.X_AXIS));
      startsPanel.add(Box.createHorizontalGlue());
      startsPanel.add(startPanelX);
      startsPanel.add(startPanelY);
      startsPanel.add(startPanelZ);
      startsPanel.add(Box.createHorizontalGlue());
      startsPanel.setBackground(Color.LIGHT_GRAY);

      JPanel startPanel = new JPanel();
      startPanel.setLayout(new BoxLayout(startPanel,BoxLayout.Y_AXIS));
      startPanel.add(startLabelPanel);
      startPanel.add(startsPanel);
      startPanel.setBackground(Color.LIGHT_GRAY);

      JLabel dimLabel = new JLabel("Image Size (voxels)", JLabel.CENTER);
      dimLabel.setFont(FONT_BOLD);
      JPanel dimLabelPanel = new JPanel();
      dimLabelPanel.setLayout(new BoxLayout(dimLabelPanel,BoxLayout.X_AXIS));
      dimLabelPanel.add(Box.createHorizontalGlue());
      dimLabelPanel.add(dimLabel);
      dimLabelPanel.add(Box.createHorizontalGlue());
      dimLabelPanel.setBackground(Color.LIGHT_GRAY);

      JLabel dimLabelX = new JLabel("X");
      dimLabelX.setBorder(BorderFactory.createEmptyBorder(0,0,0,1));
      dimLabelX.setFont(FONT);
      JLabel dimLabelY = new JLabel("Y");
      dimLabelY.setBorder(BorderFactory.createEmptyBorder(0,0,0,1));
      dimLabelY.setFont(FONT);
      JLabel dimLabelZ = new JLabel("Z");
      dimLabelZ.setBorder(BorderFactory.createEmptyBorder(0,0,0,1));
      dimLabelZ.setFont(FONT);
      JLabel dimLabelT = new JLabel("T");
      dimLabelT.setBorder(BorderFactory.createEmptyBorder(0,0,0,1));
      dimLabelT.setFont(FONT);

      dimX = new ListeningTextField("" + id.getX(), 3);
      dimX.setActionCommand("textDim");
      dimX.addActionListener(this);
      dimX.setCaretPosition(0);
      dimX.setFont(FONT);
      dimX.setMaximumSize(dimX.getPreferredSize());

      dimY = new ListeningTextField("" + id.getY(), 3);
      dimY.setActionCommand("textDim");
      dimY.addActionListener(this);
      dimY.setCaretPosition(0);
      dimY.setFont(FONT);
      dimY.setMaximumSize(dimY.getPreferredSize());

      dimZ = new ListeningTextField("" + id.getZ(), 3);
      dimZ.setActionCommand("textDim");
      dimZ.addActionListener(this);
      dimZ.setCaretPosition(0);
      dimZ.setFont(FONT);
      dimZ.setMaximumSize(dimZ.getPreferredSize());

      JPanel dimPanelX = new JPanel();
      dimPanelX.setLayout(new BoxLayout(dimPanelX,BoxLayout.X_AXIS));
      dimPanelX.add(Box.createHorizontalGlue());
      dimPanelX.add(dimLabelX);
      dimPanelX.add(dimX);
      dimPanelX.add(Box.createHorizontalGlue());
      dimPanelX.setBackground(Color.LIGHT_GRAY);

      JPanel dimPanelY = new JPanel();
      dimPanelY.setLayout(new BoxLayout(dimPanelY,BoxLayout.X_AXIS));
      dimPanelY.add(Box.createHorizontalGlue());
      dimPanelY.add(dimLabelY);
      dimPanelY.add(dimY);
      dimPanelY.add(Box.createHorizontalGlue());
      dimPanelY.setBackground(Color.LIGHT_GRAY);

      JPanel dimPanelZ = new JPanel();
      dimPanelZ.setLayout(new BoxLayout(dimPanelZ,BoxLayout.X_AXIS));
      dimPanelZ.add(Box.createHorizontalGlue());
      dimPanelZ.add(dimLabelZ);
      dimPanelZ.add(dimZ);
      dimPanelZ.add(Box.createHorizontalGlue());
      dimPanelZ.setBackground(Color.LIGHT_GRAY);

      JPanel dimsPanel = new JPanel();
      dimsPanel.setLayout(new BoxLayout(dimsPanel,BoxLayout.X_AXIS));
      dimsPanel.add(Box.createHorizontalGlue());
      dimsPanel.add(dimPanelX);
      dimsPanel.add(dimPanelY);
      dimsPanel.add(dimPanelZ);
      dimsPanel.add(Box.createHorizontalGlue());
      dimsPanel.setBackground(Color.LIGHT_GRAY);

      JPanel dimPanel = new JPanel();
      dimPanel.setLayout(new BoxLayout(dimPanel,BoxLayout.Y_AXIS));
      dimPanel.add(dimLabelPanel);
      dimPanel.add(dimsPanel);
      dimPanel.setBackground(Color.LIGHT_GRAY);

      // The button's text and command are chosen after makeROIPopupMenu builds the popup; with no
      // ROI at construction it stays a reset button for the life of this chooser.
      roiButton = new JButton("");
      roiButton.setFocusable(false);
      roiButton.addActionListener(this);
      roiButton.setFont(FONT_SMALL);
      roiButton.setBackground(Color.LIGHT_GRAY);

      makeROIPopupMenu();
      if (viewer.getROIManager().hasROI())
      {
         roiButton.setText("Set Bounds");
         roiButton.setActionCommand("roiButtonToggle");
      }
      else
      {
         roiButton.setText("Reset");
         roiButton.setActionCommand("reset bounds");
      }

      // Toggling Preview on sends the current bounds to the viewer. While it stays selected, key
      // releases in any ListeningTextField and ROI choices refresh the preview.
      previewButton = new JToggleButton("Preview");
      previewButton.setActionCommand("preview");
      previewButton.setFocusable(false);
      previewButton.addActionListener(this);
      previewButton.setFont(FONT_SMALL);
      previewButton.setEnabled(true);
      previewButton.setBackground(Color.LIGHT_GRAY);


      JPanel roiButtonPanel = new JPanel();
      roiButtonPanel.setLayout(new BoxLayout(roiButtonPanel,BoxLayout.X_AXIS));
      roiButtonPanel.add(roiButton);
      roiButtonPanel.setBackground(Color.WHITE);

      JLabel roiLabel = new JLabel("Set to ROI bounds: ");
      roiLabel.setFont(FONT);
      JPanel roiPanel = new JPanel();
      roiPanel.setLayout(new BoxLayout(roiPanel,BoxLayout.X_AXIS));
      roiPanel.add(Box.createHorizontalGlue());
      roiPanel.add(roiButton);
      roiPanel.add(previewButton);
      roiPanel.add(Box.createHorizontalGlue());
      roiPanel.setBackground(Color.LIGHT_GRAY);


      JLabel timeLabel = new JLabel("Timeseries", JLabel.CENTER);
      timeLabel.setFont(FONT_BOLD);
      JPanel timeLabelPanel = new JPanel();
      timeLabelPanel.setLayout(new BoxLayout(timeLabelPanel,BoxLayout.X_AXIS));
      timeLabelPanel.add(Box.createHorizontalGlue());
      timeLabelPanel.add(timeLabel);
      timeLabelPanel.add(Box.createHorizontalGlue());
      timeLabelPanel.setBackground(Color.LIGHT_GRAY);

      JLabel timeSizeLabel = new JLabel("Size ");
      timeSizeLabel.setFont(FONT);
      // For variable volume timing, the timepoint count and TR come from Header's helpers applied
      // to the volume timing, instead of from getNumTimepoints and getTR.
      boolean isVariableTiming = viewer.getVolume().isVariableVolumeTiming();
      String timeStr = ""+viewer.getVolume().getNumTimepoints();
      if (isVariableTiming)
      {
         timeStr = ""+Header.calculateNumVolumesForVariableTiming(viewer.getVolume().getVolumeTiming(), viewer.getVolume().getNumTimepoints());
      }
      timeSize = new ListeningTextField("" + timeStr, 3);
      timeSize.setActionCommand("time size");
      timeSize.addActionListener(this);
      timeSize.setCaretPosition(0);
      timeSize.setFont(FONT);
      timeSize.setMaximumSize(timeSize.getPreferredSize());
      JPanel timeSizePanel = new JPanel();
      timeSizePanel.setLayout(new BoxLayout(timeSizePanel,BoxLayout.X_AXIS));
      timeSizePanel.add(Box.createHorizontalGlue());
      timeSizePanel.add(timeSizeLabel);
      timeSizePanel.add(timeSize);
      timeSizePanel.add(Box.createHorizontalGlue());
      timeSizePanel.setBackground(Color.LIGHT_GRAY);

      JLabel timeStartLabel = new JLabel("Start ");
      timeStartLabel.setFont(FONT);
      // The time fields use the commands 'time size', 'time start' and 'time tr', which match no
      // branch of actionPerformed(String); their events only trigger the fit precision and data
      // scale refresh that follows.
      timeStart = new ListeningTextField("1", 3);
      timeStart.setActionCommand("time start");
      timeStart.addActionListener(this);
      timeStart.setCaretPosition(0);
      timeStart.setFont(FONT);
      timeStart.setMaximumSize(timeStart.getPreferredSize());
      JPanel timeStartPanel = new JPanel();
      timeStartPanel.setLayout(new BoxLayout(timeStartPanel,BoxLayout.X_AXIS));
      timeStartPanel.add(Box.createHorizontalGlue());
      timeStartPanel.add(timeStartLabel);
      timeStartPanel.add(timeStart);
      timeStartPanel.add(Box.createHorizontalGlue());
      timeStartPanel.setBackground(Color.LIGHT_GRAY);

      JPanel timeRangePanel = new JPanel();
      timeRangePanel.setLayout(new BoxLayout(timeRangePanel,BoxLayout.X_AXIS));
      timeRangePanel.add(Box.createHorizontalGlue());
      timeRangePanel.add(timeSizePanel);
      timeRangePanel.add(timeStartPanel);
      timeRangePanel.add(Box.createHorizontalGlue());
      timeRangePanel.setBackground(Color.LIGHT_GRAY);

      JLabel timeTRLabel = new JLabel("Timepoint Size (s) ");
      timeTRLabel.setFont(FONT);
      String timeTRStr = ""+viewer.getVolume().getTR();
      if (isVariableTiming)
      {
         timeTRStr = ""+Header.getSmallestVolumeTiming(viewer.getVolume().getVolumeTiming());
      }
      timeTR = new ListeningTextField("" + timeTRStr, 3);
      timeTR.setActionCommand("time tr");
      timeTR.addActionListener(this);
      timeTR.setCaretPosition(0);
      timeTR.setFont(FONT);
      timeTR.setMaximumSize(timeTR.getPreferredSize());
      JPanel timeTRPanel = new JPanel();
      timeTRPanel.setLayout(new BoxLayout(timeTRPanel,BoxLayout.X_AXIS));
      timeTRPanel.add(Box.createHorizontalGlue());
      timeTRPanel.add(timeTRLabel);
      timeTRPanel.add(timeTR);
      timeTRPanel.add(Box.createHorizontalGlue());
      timeTRPanel.setBackground(Color.LIGHT_GRAY);

      JPanel reslicePanel = new JPanel();
      reslicePanel.setLayout(new BoxLayout(reslicePanel,BoxLayout.Y_AXIS));
      reslicePanel.setBackground(Color.LIGHT_GRAY);
      reslicePanel.add(Box.createVerticalStrut(8));
      reslicePanel.add(resliceLabelPanel);
      reslicePanel.add(Box.createVerticalStrut(6));
      reslicePanel.add(voxSizePanel);
      reslicePanel.add(Box.createVerticalStrut(6));
      reslicePanel.add(dimPanel);
      reslicePanel.add(Box.createVerticalStrut(6));
      reslicePanel.add(startPanel);
      reslicePanel.add(Box.createVerticalStrut(8));
      reslicePanel.add(roiPanel);
      reslicePanel.add(Box.createVerticalStrut(8));
      reslicePanel.add(timeLabelPanel);
      reslicePanel.add(Box.createVerticalStrut(6));
      reslicePanel.add(timeRangePanel);
      reslicePanel.add(Box.createVerticalStrut(6));
      reslicePanel.add(timeTRPanel);

      reslicePanel.add(Box.createVerticalGlue());


      //creates right panel components
      // transforms, overlay, interpolation
      JLabel transformLabel = new JLabel("Transform", JLabel.CENTER);
      transformLabel.setFont(FONT_TITLE);
      JPanel transformLabelPanel = new JPanel();
      transformLabelPanel.setLayout(new BoxLayout(transformLabelPanel,BoxLayout.X_AXIS));
      transformLabelPanel.add(Box.createHorizontalGlue());
      transformLabelPanel.add(transformLabel);
      transformLabelPanel.add(Box.createHorizontalGlue());
      transformLabelPanel.setBackground(Color.LIGHT_GRAY);

      // The placeholder item added here is replaced by updateTransformComboBox before the item
      // listener is attached.
      transformBox = new JComboBoxSpecial(); 
      transformBox.setFocusable(false);
      transformBox.addItem("No Transform");
      transformBox.setFont(FONT);
      transformBox.setPrototypeDisplayValue("    No Transform   ");
      transformBox.setMaximumSize(transformBox.getPreferredSize());
      JPanel transformBoxPanel = new JPanel();
      transformBoxPanel.setLayout(new BoxLayout(transformBoxPanel,BoxLayout.X_AXIS));
      transformBoxPanel.add(Box.createHorizontalGlue());
      transformBoxPanel.add(transformBox);
      transformBoxPanel.add(Box.createHorizontalGlue());
      transformBoxPanel.setBackground(Color.LIGHT_GRAY);

      JLabel useTransformLabel = new JLabel("Use Transform", JLabel.CENTER);
      useTransformLabel.setFont(FONT_BOLD);
      JPanel useTransformLabelPanel = new JPanel();
      useTransformLabelPanel.setLayout(new BoxLayout(useTransformLabelPanel,BoxLayout.X_AXIS));
      useTransformLabelPanel.add(Box.createHorizontalGlue());
      useTransformLabelPanel.add(useTransformLabel);
      useTransformLabelPanel.add(Box.createHorizontalGlue());
      useTransformLabelPanel.setBackground(Color.LIGHT_GRAY);

      JPanel useTransformPanel = new JPanel();
      useTransformPanel.setLayout(new BoxLayout(useTransformPanel,BoxLayout.Y_AXIS));
      useTransformPanel.add(useTransformLabelPanel);
      useTransformPanel.add(transformBoxPanel);
      useTransformPanel.setBackground(Color.LIGHT_GRAY);

      
      // As with transformBox, updateOverlayComboBox swaps this placeholder for the padded '   No
      // Overlay    ' text that getSelectedOverlay compares against.
      overlayBox = new JComboBoxSpecial(); 
      overlayBox.setFocusable(false);
      overlayBox.addItem("No Overlay");
      overlayBox.setFont(FONT);
      overlayBox.setPrototypeDisplayValue("    No Transform   ");
      overlayBox.setMaximumSize(overlayBox.getPreferredSize());
      JPanel overlayBoxPanel = new JPanel();
      overlayBoxPanel.setLayout(new BoxLayout(overlayBoxPanel,BoxLayout.X_AXIS));
      overlayBoxPanel.add(Box.createHorizontalGlue());
      overlayBoxPanel.add(overlayBox);
      overlayBoxPanel.add(Box.createHorizontalGlue());
      overlayBoxPanel.setBackground(Color.LIGHT_GRAY);

      JLabel overlayLabel = new JLabel("Use Overlay", JLabel.CENTER);
      overlayLabel.setFont(FONT_BOLD);
      JPanel overlayLabelPanel = new JPanel();
      overlayLabelPanel.setLayout(new BoxLayout(overlayLabelPanel,BoxLayout.X_AXIS));
      overlayLabelPanel.add(Box.createHorizontalGlue());
      overlayLabelPanel.add(overlayLabel);
      overlayLabelPanel.add(Box.createHorizontalGlue());
      overlayLabelPanel.setBackground(Color.LIGHT_GRAY);

      JPanel useOverlayPanel = new JPanel();
      useOverlayPanel.setLayout(new BoxLayout(useOverlayPanel,BoxLayout.Y_AXIS));
      useOverlayPanel.add(overlayLabelPanel);
      useOverlayPanel.add(overlayBoxPanel);
      useOverlayPanel.setBackground(Color.LIGHT_GRAY);

      threshold = new JRadioButton("Threshold  ");
      threshold.setActionCommand("threshold");
      threshold.addActionListener(this);
      threshold.setBackground(Color.LIGHT_GRAY);
      threshold.setFocusable(false);
      threshold.setEnabled(false);
      threshold.setFont(FONT);

      mix = new JRadioButton("Mix  ");
      mix.setActionCommand("mix");
      mix.addActionListener(this);
      mix.setBackground(Color.LIGHT_GRAY);
      mix.setFocusable(false);
      mix.setEnabled(false);
      mix.setFont(FONT);

      JPanel overlayOptionsPanel = new JPanel();
      overlayOptionsPanel.setLayout(new BoxLayout(overlayOptionsPanel,BoxLayout.X_AXIS));
      overlayOptionsPanel.add(Box.createHorizontalGlue());
      overlayOptionsPanel.add(threshold);
      overlayOptionsPanel.add(mix);
      overlayOptionsPanel.add(Box.createHorizontalGlue());
      overlayOptionsPanel.setBackground(Color.LIGHT_GRAY);

      JLabel interpolationLabel = new JLabel("Interpolation");
      interpolationLabel.setFont(new Font("SansSerif", Font.BOLD, 12));
      JPanel interpLabelPanel = new JPanel();
      interpLabelPanel.setLayout(new BoxLayout(interpLabelPanel,BoxLayout.X_AXIS));
      interpLabelPanel.add(Box.createHorizontalGlue());
      interpLabelPanel.add(interpolationLabel);
      interpLabelPanel.add(Box.createHorizontalGlue());
      interpLabelPanel.setBackground(Color.LIGHT_GRAY);

      nearest = new JRadioButton("Nearest Neighbor");
      nearest.setActionCommand("nearest");
      nearest.addActionListener(this);
      nearest.setBackground(Color.LIGHT_GRAY);
      nearest.setFocusable(false);
      nearest.setFont(FONT);

      JPanel nearestRadioPanel = new JPanel();
      nearestRadioPanel.setLayout(new BoxLayout(nearestRadioPanel,BoxLayout.X_AXIS));
      nearestRadioPanel.add(nearest);
      nearestRadioPanel.add(Box.createHorizontalGlue());
      nearestRadioPanel.setBackground(Color.LIGHT_GRAY);

      trilinear = new JRadioButton("Trilinear");
      trilinear.setActionCommand("trilinear");
      trilinear.addActionListener(this);
      trilinear.setBackground(Color.LIGHT_GRAY);
      trilinear.setFocusable(false);
      trilinear.setFont(FONT);

      JPanel triRadioPanel = new JPanel();
      triRadioPanel.setLayout(new BoxLayout(triRadioPanel,BoxLayout.X_AXIS));
      triRadioPanel.add(trilinear);
      triRadioPanel.add(Box.createHorizontalGlue());
      triRadioPanel.setBackground(Color.LIGHT_GRAY);

      sinc = new JRadioButton("Sinc");
      sinc.setActionCommand("sinc");
      sinc.addActionListener(this);
      sinc.setBackground(Color.LIGHT_GRAY);
      sinc.setFocusable(false);
      sinc.setFont(FONT);

      JPanel sincRadioPanel = new JPanel();
      sincRadioPanel.setLayout(new BoxLayout(sincRadioPanel,BoxLayout.X_AXIS));
      sincRadioPanel.add(sinc);
      sincRadioPanel.add(Box.createHorizontalGlue());
      sincRadioPanel.setBackground(Color.LIGHT_GRAY);

      ButtonGroup interpGroup = new ButtonGroup();
      interpGroup.add(nearest);
      interpGroup.add(trilinear);
      interpGroup.add(sinc);

      // Trilinear is the default interpolation.
      trilinear.setSelected(true);

      JPanel interpTypePanel = new JPanel();
      interpTypePanel.setLayout(new BoxLayout(interpTypePanel,BoxLayout.Y_AXIS));
      interpTypePanel.setBackground(Color.LIGHT_GRAY);
      interpTypePanel.add(nearestRadioPanel);
      interpTypePanel.add(triRadioPanel);
      interpTypePanel.add(sincRadioPanel);

      // Item listeners are attached only after each combo box is filled, so filling them does not
      // run itemStateChanged; the setSelectedIndex(0) on overlayBox also happens before its
      // listener exists.
      updateTransformComboBox();
      transformBox.addItemListener(this);
      updateOverlayComboBox();
      overlayBox.setSelectedIndex(0);
      overlayBox.addItemListener(this);

      JPanel transformTabPanel = new JPanel();
      transformTabPanel.setLayout(new BoxLayout(transformTabPanel,BoxLayout.Y_AXIS));
      transformTabPanel.setBackground(Color.LIGHT_GRAY);
      transformTabPanel.add(Box.createVerticalStrut(8));
      transformTabPanel.add(transformLabelPanel);
      transformTabPanel.add(Box.createVerticalStrut(8));
      transformTabPanel.add(useTransformPanel);
      transformTabPanel.add(Box.createVerticalStrut(8));
      transformTabPanel.add(useOverlayPanel);
      transformTabPanel.add(Box.createVerticalStrut(2));
      transformTabPanel.add(overlayOptionsPanel);
      transformTabPanel.add(Box.createVerticalStrut(8));
      transformTabPanel.add(interpLabelPanel);
      transformTabPanel.add(Box.createVerticalStrut(2));
      transformTabPanel.add(interpTypePanel);
      transformTabPanel.add(Box.createVerticalGlue());
      transformTabPanel.setBorder(BorderFactory.createEmptyBorder(0,8,0,8));


      // Create the misc panel components.
      JLabel miscLabel = new JLabel("Misc Options", JLabel.CENTER);
      miscLabel.setBorder(BorderFactory.createEmptyBorder(4,0,4,0));
      miscLabel.setFont(FONT_TITLE);
      JPanel miscLabelPanel = new JPanel();
      miscLabelPanel.setLayout(new BoxLayout(miscLabelPanel,BoxLayout.X_AXIS));
      miscLabelPanel.add(Box.createHorizontalGlue());
      miscLabelPanel.add(miscLabel);
      miscLabelPanel.add(Box.createHorizontalGlue());
      miscLabelPanel.setBackground(Color.LIGHT_GRAY);

      // Read once here; updateApplyDataScaleButton consults them after every forwarded event.
      hasDefaultDataScales = viewer.getVolume().hasDefaultDataScales();
      hasGlobalDataScales = viewer.getVolume().hasGlobalDataScale();
      
      
      applyDataScales = new JCheckBox("Apply Data Scales");
      applyDataScales.setBackground(Color.LIGHT_GRAY);
      applyDataScales.setFocusable(false);
      applyDataScales.setFont(FONT);

      JPanel dataScalePanel = new JPanel();
      dataScalePanel.setLayout(new BoxLayout(dataScalePanel,BoxLayout.X_AXIS));
      dataScalePanel.add(Box.createHorizontalGlue());
      dataScalePanel.add(applyDataScales);
      dataScalePanel.add(Box.createHorizontalGlue());
      dataScalePanel.setBackground(Color.LIGHT_GRAY);

      fitPrecision = new JCheckBox("Fit Precision");
      fitPrecision.setBackground(Color.LIGHT_GRAY);
      fitPrecision.setFocusable(false);
      fitPrecision.setFont(FONT);
      // Fit Precision has its own action command, so a user toggle is handled in
      // actionPerformed(ActionEvent) and returns early without being recomputed by
      // updateFitPrecision.
      fitPrecision.addActionListener(this);
      fitPrecision.setActionCommand("Fit Precision");
      // Called before maintainZero exists; updateFitPrecision ends in updateMaintainZero, whose
      // null check covers this first call.
      updateFitPrecision();

      JPanel fitPrecisionPanel = new JPanel();
      fitPrecisionPanel.setLayout(new BoxLayout(fitPrecisionPanel,BoxLayout.X_AXIS));
      fitPrecisionPanel.add(Box.createHorizontalGlue());
      fitPrecisionPanel.add(fitPrecision);
      fitPrecisionPanel.add(Box.createHorizontalGlue());
      fitPrecisionPanel.setBackground(Color.LIGHT_GRAY);

      maintainZero = new JCheckBox("Maintain Zero");
      maintainZero.setBackground(Color.LIGHT_GRAY);
      maintainZero.setFocusable(false);
      maintainZero.setFont(FONT);
      // Now that maintainZero exists, its enabled state is synced to fitPrecision.
      updateMaintainZero();

      JPanel maintainZeroPanel = new JPanel();
      maintainZeroPanel.setLayout(new BoxLayout(maintainZeroPanel,BoxLayout.X_AXIS));
      maintainZeroPanel.add(Box.createHorizontalGlue());
      maintainZeroPanel.add(maintainZero);
      maintainZeroPanel.add(Box.createHorizontalGlue());
      maintainZeroPanel.setBackground(Color.LIGHT_GRAY);

      compression = new JCheckBox("Use Compression");
      compression.setActionCommand("compression");
      compression.addActionListener(this);
      compression.setBackground(Color.LIGHT_GRAY);
      compression.setFocusable(false);
      compression.setFont(FONT);
      // Compression starts on for NIFTI names, which got '.gz' above, or when the loaded volume
      // was compressed.
      compression.setSelected(isNifti||viewer.getVolume().isCompressed());

      JPanel compressionPanel = new JPanel();
      compressionPanel.setLayout(new BoxLayout(compressionPanel,BoxLayout.X_AXIS));
      compressionPanel.add(Box.createHorizontalGlue());
      compressionPanel.add(compression);
      compressionPanel.add(Box.createHorizontalGlue());
      compressionPanel.setBackground(Color.LIGHT_GRAY);

      JLabel orientationLabel = new JLabel("Data Orientation", JLabel.CENTER);
      orientationLabel.setFont(FONT_BOLD);
      JPanel orientationLabelPanel = new JPanel();
      orientationLabelPanel.setLayout(new BoxLayout(orientationLabelPanel,BoxLayout.X_AXIS));
      orientationLabelPanel.add(Box.createHorizontalGlue());
      orientationLabelPanel.add(orientationLabel);
      orientationLabelPanel.add(Box.createHorizontalGlue());
      orientationLabelPanel.setBackground(Color.LIGHT_GRAY);

      orientation1 = new JComboBoxSpecial(ORIENTATION);
      // Orientation changes carry commands that actionPerformed(String) ignores; they matter only
      // for the data scale refresh that follows each forwarded event.
      orientation1.setActionCommand("orientation1");
      orientation1.addActionListener(this);
      orientation1.setFocusable(false);
      orientation1.setFont(FONT);
      orientation1.setMaximumSize(orientation1.getPreferredSize());
      orientation1.setPrototypeDisplayValue("        ");

      orientation1Panel = new JPanel();
      orientation1Panel.setLayout(new BoxLayout(orientation1Panel, BoxLayout.X_AXIS));
      orientation1Panel.add(Box.createHorizontalGlue());
      orientation1Panel.add(orientation1);
      orientation1Panel.add(Box.createHorizontalGlue());
      orientation1Panel.setBackground(Color.LIGHT_GRAY);

      orientation2 = new JComboBoxSpecial(SENSE);
      orientation2.setActionCommand("orientation2");
      orientation2.addActionListener(this);
      orientation2.setFocusable(false);
      orientation2.setFont(FONT);
      orientation2.setMaximumSize(orientation2.getPreferredSize());
      orientation2.setPrototypeDisplayValue("        ");

      orientation2Panel = new JPanel();
      orientation2Panel.setLayout(new BoxLayout(orientation2Panel, BoxLayout.X_AXIS));
      orientation2Panel.add(Box.createHorizontalGlue());
      orientation2Panel.add(orientation2);
      orientation2Panel.add(Box.createHorizontalGlue());
      orientation2Panel.setBackground(Color.LIGHT_GRAY);

      // The loaded orientation string is split after three characters; for example, 'XYZ-++'
      // selects 'XYZ' at index 0 and '-++' at index 3. If nothing matches, the combo keeps the
      // selection it already had.
      String order = orientationString.substring(0,3);
      for (int ctr = 0; ctr < ORIENTATION.length; ctr++)
      {
         if (order.equals(ORIENTATION[ctr]))
         {
            orientation1.setSelectedIndex(ctr);
         }
      }

      String sense = orientationString.substring(3);
      for (int ctr = 0; ctr < SENSE.length; ctr++)
      {
         if (sense.equals(SENSE[ctr]))
         {
            orientation2.setSelectedIndex(ctr);
         }
      }

      // Unlike the two combos above, orientationAVW is not preselected from orientationString.
      orientationAVW = new JComboBoxSpecial(ORIENT_AVW);
      orientationAVW.setActionCommand("orientationAVW");
      orientationAVW.addActionListener(this);
      orientationAVW.setFocusable(false);
      orientationAVW.setFont(FONT);
      orientationAVW.setMaximumSize(orientationAVW.getPreferredSize());
      orientationAVW.setPrototypeDisplayValue("             ");

      orientationAVWPanel = new JPanel();
      orientationAVWPanel.setLayout(new BoxLayout(orientationAVWPanel, BoxLayout.X_AXIS));
      orientationAVWPanel.add(Box.createHorizontalGlue());
      orientationAVWPanel.add(orientationAVW);
      orientationAVWPanel.add(Box.createHorizontalGlue());
      orientationAVWPanel.setBackground(Color.LIGHT_GRAY);

      // Shows either the single Analyze combo or the two-part combos, according to
      // loadedHeaderType.
      updateOrientationPanelVisibility();

      JPanel miscPanel = new JPanel();
      miscPanel.setLayout(new BoxLayout(miscPanel,BoxLayout.Y_AXIS));
      miscPanel.add(Box.createVerticalStrut(8));
      miscPanel.add(miscLabelPanel);
      miscPanel.add(Box.createVerticalStrut(8));
      miscPanel.add(dataScalePanel);
      miscPanel.add(Box.createVerticalStrut(8));
      miscPanel.add(fitPrecisionPanel);
      miscPanel.add(Box.createVerticalStrut(8));
      miscPanel.add(maintainZeroPanel);
      miscPanel.add(Box.createVerticalStrut(8));
      miscPanel.add(compressionPanel);
      miscPanel.add(Box.createVerticalStrut(12));
      miscPanel.add(orientationLabelPanel);
      miscPanel.add(Box.createVerticalStrut(2));
      miscPanel.add(orientation1Panel);
      miscPanel.add(Box.createVerticalStrut(2));
      miscPanel.add(orientation2Panel);
      miscPanel.add(Box.createVerticalStrut(2));
      miscPanel.add(orientationAVWPanel);
      miscPanel.add(Box.createVerticalGlue());
      miscPanel.setBackground(Color.LIGHT_GRAY);
      miscPanel.setBorder(BorderFactory.createEmptyBorder(0,8,0,8));


      JTabbedPane saveOptionPanelOut = null;
      // Tabs sit on the left on Mac and on top elsewhere; the scroll layout keeps the four tabs in
      // one row within ACCESSORY_SIZE.
      if (PlatformSpecificSafe.isMac)
      {
         saveOptionPanelOut = new JTabbedPane(JTabbedPane.LEFT);
      }
      else
      {
         saveOptionPanelOut = new JTabbedPane(JTabbedPane.TOP);
      }
      saveOptionPanelOut.addTab("Type", imageTypePanel);
      saveOptionPanelOut.addTab("Reslice", reslicePanel);
      saveOptionPanelOut.addTab("Transform", transformTabPanel);
      saveOptionPanelOut.addTab("Misc", miscPanel);
      saveOptionPanelOut.setFont(FONT);
      saveOptionPanelOut.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
      saveOptionPanelOut.setPreferredSize(ACCESSORY_SIZE);
      // setAccessory places the tab pane beside the chooser's file list.
      setAccessory(saveOptionPanelOut);

      // Sets the JFileChooser's options.
      resetChoosableFileFilters(); // Clear all system (LAF) default file filters.
      setFileSelectionMode(JFileChooser.FILES_ONLY);
      setDialogType(JFileChooser.SAVE_DIALOG);
      setMultiSelectionEnabled(false);
      setDialogTitle("Save As");
      // Replaying the header command renames the selected file to that format's extension and sets
      // compression, orientation visibility and the data scale default. The compression command
      // then adds or strips '.gz' and updates the NIFTI label.
      if (avw.isSelected())
      {
         actionPerformed("analyze");
      }
      else if (nema.isSelected())
      {
         actionPerformed("nema");
      }
      else
      {
         actionPerformed("nifti");
      }
      actionPerformed("compression");
      if (PlatformSpecificSafe.isMac)
      {
         setPreferredSize(START_SIZE_MAC);
      }
      else
      {
         setPreferredSize(START_SIZE);
      }
      // Run last so the data scale default reflects the final header, transform and orientation
      // selections.
      updateApplyDataScaleButton();
   }


   //====================
   //  Dialog Creation
   //====================

   @Override
   protected JDialog createDialog(Component component)
   {
      // Uses JFileChooser's own dialog but makes it resizable, so the side tabs can be given more
      // room.
      JDialog aDialog = super.createDialog(component);
      aDialog.setResizable(true);
      return aDialog;
   }


   //=======================
   //  ROI Popup Creation
   //=======================

   /**
    *   This procedure creates a popup menu containing a reset item and all of the ROIs currently in the viewer.
    *   This popup is kept in the popupROI field.
    *
    *   @return true if any ROI exists
    */
   public boolean makeROIPopupMenu()
   {
      // Each call makes a new popup in place of the old one. The first item has the command
      // 'roiButtonChosen-1', which the handler treats as a reset to full bounds; each ROI color
      // present adds an item whose command ends in its index.
      popupROI = new JPopupMenu();
      JMenuItem mi;
      boolean foundROI = false;

      mi = new JMenuItemPopup(ToolBox.ICON_OVERLAY_HIDDEN);
      mi.setPreferredSize(new Dimension(30,30));
      mi.setBackground(ToolBox.POPUP_MENU_ITEM_COLOR);
      mi.setContentAreaFilled(true);
      mi.setActionCommand("roiButtonChosen-1");
      mi.addActionListener(this);
      popupROI.add(mi);

      if (viewer.getROIManager().hasROI())
      {
         // Indices run over ToolBox.ICON_ROIS, so only colors with an icon can be offered; for
         // example, an ROI at index 2 yields the command 'roiButtonChosen2'.
         for (int ctr = 0; ctr < ToolBox.ICON_ROIS.length; ctr++)
         {
            if (viewer.getROIManager().hasROI(ctr))
            {
               mi = new JMenuItemPopup(ToolBox.ICON_ROIS[ctr]);
            }
            else
            {
               mi = null;
            }
            if (mi != null)
            {
               mi.setPreferredSize(new Dimension(30,30));
               mi.setBackground(ToolBox.POPUP_MENU_ITEM_COLOR);
               mi.setContentAreaFilled(true);
               mi.setActionCommand("roiButtonChosen" + ctr);
               mi.addActionListener(this);
               popupROI.add(mi);
            }
         }
         // The cancel listener is attached only when ROIs exist, the same condition under which
         // the constructor gives roiButton the 'roiButtonToggle' command that shows this popup.
         popupROI.addPopupMenuListener(this);
         foundROI = true;
      }
      return foundROI;
   }

   /**
    * Records when the ROI popup was dismissed without a choice. A roiButton click within the next
    * 250 ms does not reopen it, so a click that itself dismisses the popup does not immediately
    * show it again.
    */
   public void popupMenuCanceled(PopupMenuEvent pme)
   {
      if (pme.getSource() == popupROI)
      {
         popupROITimeCanceled = new java.util.Date().getTime();
      }
   }

   public void popupMenuWillBecomeVisible(PopupMenuEvent pme)
   {
   }

   public void popupMenuWillBecomeInvisible(PopupMenuEvent pme)
   {
   }


   //=================
   //  Dialog Access
   //=================

   public int showFileChooser()
   {
      // Re-derives the starting directory on every show, as the constructor does, then opens a
      // save dialog over the viewer and returns JFileChooser's option code.
      if (viewer.getLoadedFile().getParentFile().equals(Mango.getInstance().getTemporaryDirectory()))
      {
         setCurrentDirectory(new File(mango.getLoadFileDirectory()));
      }
      else
      {
         setCurrentDirectory(viewer.getLoadedFile().getParentFile());
      }
      // Component.setName only names this component; the proposed file set in the constructor
      // remains the selected file.
      setName(viewer.getLoadedFile().getName());
      
      
      return showSaveDialog(viewer);
   }

   /**
    * Prefers the live text in the chooser's name field, so names typed but not yet committed are
    * seen; falls back to the selected file's name when no field was found.
    */
   public String getSelectedFilename()
   {
      if (textField!=null)
    	  return textField.getText();
      else
    	  return getSelectedFile().getName();
   }

   /**
    * Null and directory arguments are ignored, so the current file name survives attempts to
    * select a directory.
    */
   public void setSelectedFile(File aFile)
   {
      if ( (aFile != null) && (!aFile.isDirectory()))
      {
         super.setSelectedFile(aFile);
      }
   }

   public boolean isThreshold()
   {
      return threshold.isSelected();
   }

   public boolean isMix()
   {
      return mix.isSelected();
   }

   public boolean isNearestNeighbor()
   {
      return nearest.isSelected();
   }

   public boolean isTrilinear()
   {
      return trilinear.isSelected();
   }

   public boolean isSinc()
   {
      return sinc.isSelected();
   }

   public boolean isCompress()
   {
      return compression.isSelected();
   }

   public boolean isUsingFitPrecision()
   {
      return fitPrecision.isSelected();
   }

   public boolean isMaintainZero()
   {
      return maintainZero.isSelected();
   }

   public int getSelectedTransform()
   {
      return transformBox.getSelectedIndex();
   }

   /**
    * Maps the overlay combo text back to an overlay number. The padded no-overlay entry, or any
    * text without 'Overlay', gives 0; otherwise the single character at index 15, the digit after
    * '(O', is parsed, so 'Save Overlay (O2)' gives 2.
    */
   public int getSelectedOverlay()
   {
      String overlay = (String) overlayBox.getSelectedItem();
      if (overlay.equals("   No Overlay    "))
      {
         return 0;
      }
      else if (overlay.indexOf("Overlay") != -1)
      {
         return Integer.parseInt(overlay.substring(15, 16));
      }
      else
      {
         return 0;
      }  
   }

   public boolean isApplyDataScales()
   {
      return applyDataScales.isSelected();
   }  
   
   /**
    * Builds the chosen type from the radios, with bits equal to bytes times eight; for example, 16
    * bits, signed and Little give ImageType(2, 2, 16, true). If no radio in a group is selected,
    * that value stays 0.
    */
   public ImageType getSelectedFileImageType()
   {
      int byteType         = 0;                 // The type of byte value to use for the image.
      int numBytes         = 0;                 // The number of bytes to use for each voxel of the image.
      boolean isLittleEndian = false;           // If true, the image uses little-endian byte ordering.

      if (type8.isSelected())
      {
         numBytes = 1;
      }
      else if (type16.isSelected())
      {
         numBytes = 2;
      }
      else if (type32.isSelected())
      {
         numBytes = 4;
      }

      if (typeSigned.isSelected())
      {
         byteType = 2;
      }
      else if (typeUnsigned.isSelected())
      {
         byteType = 3;
      }
      else if (typeFloat.isSelected())
      {
         byteType = 4;
      }

      if (little.isSelected())
      {
         isLittleEndian = true;
      }
      else
      {
         isLittleEndian = false;
      }
      return new ImageType(numBytes, byteType, (numBytes*8), isLittleEndian);
   }

   /**
    * Returns inclusive voxel bounds and a zero-based time range; for example, start 10 and size 20
    * in X give 10..29, and time start 1 with size 10 gives 0..9.
    */
   public ImageBounds getSelectedImageBounds()
   {
      int sX=0, sY=0, sZ=0, dX=0, dY=0, dZ=0;
      int tMin=0, tMax=0;
      try
      {
         dX  = Integer.parseInt(dimX.getText());
         dY  = Integer.parseInt(dimY.getText());
         dZ  = Integer.parseInt(dimZ.getText());
         sX  = Integer.parseInt(startX.getText());
         sY  = Integer.parseInt(startY.getText());
         sZ  = Integer.parseInt(startZ.getText());
         tMin = Integer.parseInt(timeStart.getText())-1;
         int tSize = Integer.parseInt(timeSize.getText());
         tMax  = tMin+tSize-1;
      }
      catch (Exception ex)
      {
         // On a parse error, values parsed before the failing field are kept and the rest stay 0;
         // the error is only printed.
         System.err.println("Error parsing image bounds!");
         System.err.println("getSelectedImageBounds() : " + ex.getMessage());
      }
      ImageBounds ib = new ImageBounds(sX, sX + dX - 1, sY, sY + dY - 1, sZ, sZ + dZ - 1);
      ib.setTimeRange(tMin, tMax);      
      return ib;
   }

   /**
    * Returns 0 instead of throwing when the text is not a number; getSelectedSizeY and
    * getSelectedSizeZ follow the same pattern.
    */
   public double getSelectedSizeX()
   {
      double xSize = 0;
      try
      {
         xSize = Double.parseDouble(voxSizeX.getText());
      }
      catch (Exception ex)
      {
         System.err.println("Error parsing voxel size!");
         System.err.println("getSelectedSizeX(): " + ex.getMessage());
      }
      return xSize;
   }

   public double getSelectedSizeY()
   {
      double ySize = 0;
      try
      {
         ySize = Double.parseDouble(voxSizeY.getText());
      }
      catch (Exception ex)
      {
         System.err.println("Error parsing voxel size!");
         System.err.println("getSelectedSizeY(): " + ex.getMessage());
      }
      return ySize;
   }

   public double getSelectedSizeZ()
   {
      double zSize = 0;
      try
      {
         zSize = Double.parseDouble(voxSizeZ.getText());
      }
      catch (Exception ex)
      {
         System.err.println("Error parsing voxel size!");
         System.err.println("getSelectedSizeZ(): " + ex.getMessage());
      }
      return zSize;
   }

   /**
    * Returns the typed timepoint size divided by the volume's TR, treating a TR of 0 as 1; for
    * example, typing 1.5 for a volume with TR 3 gives 0.5, and with TR 0, typing 2 gives 2.
    */
   public double getSelectedSizeT()
   {
      double tSize = 0;
      try
      {
    	 double oldTR = viewer.getVolume().getTR();
    	 if (oldTR==0)
         {
        	 oldTR = 1;
         }
    	 tSize = Double.parseDouble(timeTR.getText())/oldTR;
      }
      catch (Exception ex)
      {
         System.err.println("Error parsing voxel size!");
         System.err.println("getSelectedSizeX(): " + ex.getMessage());
      }
      return tSize;
   }

   /**
    * Returns the code of the selected header radio; 1024 marks a plugin format, whose name comes
    * from getOtherFormatName.
    */
   public int getSelectedFileHeaderType()
   {
      if (avw.isSelected())
      {
         return 1;
      }
      else if (niftiSingle.isSelected())
      {
         return 3;
      }
      else if (nema.isSelected())
      {
         return 8;
      }
      else if (other.isSelected())
      {
         return 1024;
      }
      else
      {
         return 0;
      }
   }

   /**
    * Relies on loadedHeaderType, which header commands set to the chosen format. Analyze returns
    * the joined ORIENT_AVW entry; other formats return order plus sense, for example 'YXZ' and
    * '--+' give 'YXZ--+'.
    */
   public String getOrientation()
   {
      if (loadedHeaderType == 1)
      {
         return orientationAVW.getSelectedItem().toString();
      }
      else
      {
         return orientation1.getSelectedItem().toString() + orientation2.getSelectedItem().toString();
      }
   }

   /**
    * Rebuilds the output path from the name field rather than trusting its extension: everything
    * from the first dot is dropped, the chosen header's extension is added, and '.gz' follows when
    * compression is checked. For example, 'sub.01.hdr' with NIFTI and compression becomes 'sub'
    * plus niiExtension plus '.gz'.
    */
   public File getSaveAsFile()
   {
      File file = new File(getCurrentDirectory(),getSelectedFilename());
      String filename = file.getName();
      if (filename.indexOf(".") != -1)
      {
         filename = filename.substring(0,file.getName().indexOf("."));
      }
      
      String extension = "";
      if (avw.isSelected())
      {
         extension = hdrExtension;
      }
      else if (niftiSingle.isSelected())
      {
         extension = niiExtension;
      }
      else if (nema.isSelected())
      {
         extension = desExtension;
      }
      else if (other.isSelected())
      {
         // For a plugin format, the extension comes from the WritableHeader built from the
         // selected format name.
         WritableHeader wh = Header.makeWritableHeader((String)otherBox.getSelectedItem());
         extension = wh.getPreferredFileExtension();
      }
      
      if (compression.isSelected())
      {
         extension += ".gz"; // only gzip compression is used
      }
      return new File(file.getParent(),filename+extension);
   }

   /**
    * Sets the Apply Data Scales default. It is cleared when the volume has default data scales.
    * When the volume lacks a single global scale, it is checked if a transform is chosen, the
    * orientation differs from the loaded one, or the last header command was not NEMA (8). In all
    * other cases the checkbox is left as it is.
    */
   private void updateApplyDataScaleButton()
   {
      if (hasDefaultDataScales)
      {
         applyDataScales.setSelected(false);
      }
      else if (!hasGlobalDataScales)
      {
    	  // The comparison uses the padded item text from updateTransformComboBox; a null
    	  // selection counts as a non-default transform.
    	  boolean transformBoxEqualsDefault = transformBox.getSelectedItem() != null && ((String)transformBox.getSelectedItem()).equals("   No Transform    ");
          boolean orientationEqualsDefault = true;
          boolean headerTypeNotSupportSlicewiseScales = loadedHeaderType != 8;
          
          // For Analyze the whole orientationString is compared with the single combo; otherwise
          // order and sense are compared separately. A null combo or null selection counts as
          // changed.
          if (loadedHeaderType == 1)
          {
        	  orientationEqualsDefault = orientationAVW != null && orientationAVW.getSelectedItem() != null && orientationString.equals(orientationAVW.getSelectedItem());        	  
          }
          else
          {
        	  boolean orientation1EqualsDefault = orientation1 != null && orientation1.getSelectedItem() != null && orientationString.substring(0, 3).equals(orientation1.getSelectedItem());
        	  boolean orientation2EqualsDefault = orientation2 != null && orientation2.getSelectedItem() != null && orientationString.substring(3).equals(orientation2.getSelectedItem());
        	  orientationEqualsDefault = orientation1EqualsDefault && orientation2EqualsDefault;
          }
          
          if (!transformBoxEqualsDefault || !orientationEqualsDefault || headerTypeNotSupportSlicewiseScales)
          {
        	  applyDataScales.setSelected(true);
          }
      }
   }
   
   /**
    * Recomputes Fit Precision and Apply Data Scales from the selected type against the loaded
    * image, in priority order. Mix forces scaling without fitting; fewer bytes than the image
    * forces fitting; a 32-bit integer target for a float image forces fitting. Otherwise fitting
    * is on when the image's disk value range does not fit the target type, and never for a float
    * target.
    */
   private void updateFitPrecision()
   {
      int byteTypeImage = viewer.getVolume().getImageType().getByteType();
      int numBytesImage = viewer.getVolume().getImageType().getNumBytesPerVoxel();

      int numBytesSelected=0;
      if (type8.isSelected())
      {
         numBytesSelected = 1;
      }
      else if (type16.isSelected())
      {
         numBytesSelected = 2;
      }
      else if (type32.isSelected())
      {
         numBytesSelected = 4;
      }

      if (mix.isSelected())
      {
         fitPrecision.setSelected(false);      
         applyDataScales.setSelected(true);
      }
      else if (numBytesSelected < numBytesImage) //automatically set fit precision
      {
         fitPrecision.setSelected(true);
         applyDataScales.setSelected(true);
      }
      else if (type32.isSelected() && !typeFloat.isSelected() && (byteTypeImage == 4)) //float image saved as 32-bit integer
      {
         fitPrecision.setSelected(true);
         applyDataScales.setSelected(true);
      }
      else
      {
         // For example, disk values from -10 to 100 on a target type whose minimum is 0 give
         // imageMin < typeMin, so both boxes are checked; for a floating point target (byte type
         // 4) both are cleared whatever the range.
         ImageType it = getSelectedFileImageType();
         double typeMax = it.getTypeMax(false);
         double typeMin = it.getTypeMin(false);
         double imageMin = viewer.getVolume().getMinImageDiskValue();
         double imageMax = viewer.getVolume().getMaxImageDiskValue();
         double imageRange = imageMax - imageMin;
         double typeRange = typeMax - typeMin;
         fitPrecision.setSelected(((imageRange > typeRange) || (imageMin < typeMin) || (imageMax > typeMax)) && (it.getByteType()!=4));
         applyDataScales.setSelected(((imageRange > typeRange) || (imageMin < typeMin) || (imageMax > typeMax)) && (it.getByteType()!=4));
      }
      // Keeps Maintain Zero disabled and cleared whenever Fit Precision ends up off.
      updateMaintainZero();
   }


   /**
    * Enables Maintain Zero only while fitting is on and clears it otherwise; the null check allows
    * the call from updateFitPrecision during construction, before maintainZero is created.
    */
   public void updateMaintainZero()
   {
      if (maintainZero != null)
      {
         maintainZero.setEnabled(fitPrecision.isSelected());
         if (!fitPrecision.isSelected())
         {
            maintainZero.setSelected(false);
         }
      }
   }


   /**
    * Converts the inclusive bounds back to start and size per axis for the viewer, so 10..29
    * becomes start 10 and size 20, and passes the voxel sizes as floats before repainting.
    */
   public void updatePreview()
   {
      ImageBounds ib = getSelectedImageBounds();
      viewer.setPreviewPosition(ib.getMinX(), ib.getMaxX() - ib.getMinX()+1, ib.getMinY(),
              ib.getMaxY() - ib.getMinY()+1, ib.getMinZ(), ib.getMaxZ() - ib.getMinZ()+1,
              (float) getSelectedSizeX(), (float) getSelectedSizeY(), (float) getSelectedSizeZ());
      viewer.updateViewer();
   }


   //====================
   //  Button Management
   //====================

   public void actionPerformed(ActionEvent ae)
   {
      // Every listener on the side panel routes here. Size and voxel fields are checked first. Fit
      // Precision and Preview are handled and return early, so their state is not recomputed.
      // Every other command, including the checked fields, falls through to
      // actionPerformed(String) and then to the fit precision and data scale refresh.
      if (ae.getActionCommand().equals("textDim"))
      {
         int tempVal = 0;
         JTextField tempTextField = (JTextField) ae.getSource();
         try
         {
            tempVal = Integer.parseInt(tempTextField.getText());
            // Zero and negatives are rejected along with non-numbers; a rejected size field is
            // restored to the volume's dimension on that axis, so typing 0 in X restores
            // getXDim().
            if (tempVal <= 0)
            {
               throw new Exception();
            }
         }
         catch (Exception ex)
         {
            if (tempTextField == dimX)
            {
               dimX.setText("" + viewer.getVolume().getXDim());
            }
            else if (tempTextField == dimY)
            {
               dimY.setText("" + viewer.getVolume().getYDim());
            }
            else if (tempTextField == dimZ)
            {
               dimZ.setText("" + viewer.getVolume().getZDim());
            }
         }
      }
      else if (ae.getActionCommand().equals("textVox"))
      {
         double tempVal = 0;
         JTextField tempTextField = (JTextField) ae.getSource();
         try
         {
            // Voxel sizes must be positive decimals; for example, '-1' or 'abc' in Y restores the
            // volume's Y size.
            tempVal = Double.parseDouble(tempTextField.getText());
            if (tempVal <= 0)
            {
               throw new Exception();
            }
         }
         catch (Exception ex)
         {
            if (tempTextField == voxSizeX)
            {
               voxSizeX.setText("" + viewer.getVolume().getXSize());
            }
            else if (tempTextField == voxSizeY)
            {
               voxSizeY.setText("" + viewer.getVolume().getYSize());
            }
            else if (tempTextField == voxSizeZ)
            {
               voxSizeZ.setText("" + viewer.getVolume().getZSize());
            }
         }
      }
      else if (ae.getActionCommand().equals("Fit Precision"))
      {
         // Checking Fit Precision also checks Apply Data Scales; unchecking it leaves Apply Data
         // Scales as it was.
         if (fitPrecision.isSelected())
         {
            applyDataScales.setSelected(true);
         }
         updateMaintainZero();
         return;
      }
      else if (ae.getActionCommand().equals("preview"))
      {
         // The viewer is told to show or hide the preview first; hiding only repaints, while
         // showing also sends the current bounds.
         boolean show = previewButton.isSelected();
         viewer.setShowPreview(show);
         if (show)
         {
            updatePreview();
         }
         else
         {
            viewer.updateViewer();
         }
         return;
      }
      // Also forwarded for 'textDim' and 'textVox', which match no branch there, so checked edits
      // still refresh the checkboxes below.
      actionPerformed(ae.getActionCommand());
      
      // The null checks matter during construction: otherBox can fire its action command while
      // being filled, before fitPrecision and applyDataScales are assigned.
      if (fitPrecision!=null)
      {
    	  updateFitPrecision();
      }
      
      if (applyDataScales!=null)
      {
    	  updateApplyDataScaleButton();
      }
   }


   /**
    * Applies a command by name; the constructor also calls it directly to replay header and
    * compression choices. Header commands rename the file and retarget the dialog, datatype
    * commands go through updateDatatype, and ROI commands fill the reslice fields.
    */
   public void actionPerformed(String command)
   {
      if (command.equals("analyze") || command.equals("nifti") || command.equals("niftiHdr") || command.equals("nema"))
      {
         String name = getSelectedFilename();
         String extension = "";
         // Each header command sets loadedHeaderType to that format's code, so orientation
         // visibility, the data scale rule and getOrientation follow the chosen format from here
         // on.
         if (command.equals("analyze"))
         {
            extension = ".hdr";
            loadedHeaderType = 1;
         }
         else if (command.equals("nifti"))
         {
            extension = ".nii.gz";
            loadedHeaderType = 3;
         }
         else if (command.equals("niftiHdr"))
         {
            extension = ".hdr";
            loadedHeaderType = 3;
         }
         else if (command.equals("nema"))
         {
            extension = ".des";
            loadedHeaderType = 8;
         }

         updateOrientationPanelVisibility();
         updateApplyDataScaleButton();

         // An empty name is left alone; otherwise everything from the first dot is replaced, so
         // 'brain.nii.gz' with Analyze becomes 'brain.hdr'. Compression is offered, and switched
         // on, only for NIFTI; when the name is empty, the compression state is not touched.
         if (name.length() > 0)
         {
            if (name.indexOf(".") != -1)
            {
               name = name.substring(0, name.indexOf(".")) + extension;
            }
            else
            {
               name = name + extension;
            }
            setSelectedFile(new File(getCurrentDirectory(), name));
            if (niftiSingle.isSelected())
            {
               compression.setEnabled(true);
               compression.setSelected(true);
            }
            else
            {
               compression.setSelected(false);
               compression.setEnabled(false);
            }
         }

         // On Analyze, a signed or float 8-bit choice, or an unsigned 16 or 32-bit choice, is
         // replaced by 32-bit float. setSelected fires no action event, so updateDatatype does not
         // run for this change.
         if (command.equals("analyze"))
         {
            if ( (type8.isSelected() && (!typeUnsigned.isSelected())) || ( (type16.isSelected() || type32.isSelected()) && (typeUnsigned.isSelected())))
            {
               type32.setSelected(true);
               typeFloat.setSelected(true);
            }
         }
         else if (command.equals("nifti"))
         {
            // Re-running 'compression' makes the name and the NIFTI label match the now checked
            // box; the name already ends in '.gz', so nothing is appended twice.
            actionPerformed("compression");
         }
         
         // Choosing a built-in header disables the plugin combo box.
         otherBox.setEnabled(false);
      }
      else if (command.equals("other"))
      {
         // For a plugin format this enables the combo and both integer radios, and takes the
         // extension and compressibility from the selected plugin's WritableHeader. It renames the
         // file the same way as the built-in formats, then calls verifyDatatype if the current
         // bytes per voxel are not listed for the current byte type.
         if (!otherBoxFrozen) //do nothing when repeatedly loading from a combobox list selection
         {
            otherBox.setEnabled(true);
            typeSigned.setEnabled(true);
            typeUnsigned.setEnabled(true);
            if (otherBox.isEnabled())
            {
               String name = getSelectedFilename();
               WritableHeader wh = Header.makeWritableHeader((String)otherBox.getSelectedItem());
               String extension = wh.getPreferredFileExtension();

               // Compression is enabled per plugin; '.gz' is added only when the checkbox is both
               // enabled and checked.
               compression.setEnabled(wh.canCompress());
               if (compression.isEnabled()&&compression.isSelected())
               {
                  extension = extension+".gz";
               }
               
               if (name.length() > 0)
               {
                  if (name.indexOf(".") != -1)
                  {
                     name = name.substring(0, name.indexOf(".")) + extension;
                  }
                  else
                  {
                     name = name + extension;
                  }
                  setSelectedFile(new File(getCurrentDirectory(), name));
               }

               // For example, with signed 16-bit selected and a plugin listing only {1, 4} for
               // signed, nothing matches, so verifyDatatype picks a supported pairing.
               ImageType it = getSelectedFileImageType();       
               int numBytesSelected = it.getNumBytesPerVoxel();
               int[] numBytesSupported = wh.getSupportedBytesForType(it.getByteType());

               boolean supported = false;
               if (numBytesSupported!=null)
                  {
                  for (int ctr = 0; ctr < numBytesSupported.length; ctr++)
                  {
                     if (numBytesSupported[ctr]==numBytesSelected)
                     {
                        supported = true;
                     }
                  }
               }
               if (!supported)
               {
                  verifyDatatype();
               }
            }
         }
      }
      else if (command.equals("typeFloat"))
      {
         // Choosing float also clears and disables Mix.
         updateDatatype("typeFloat");
         mix.setSelected(false);
         mix.setEnabled(false);
      }
      else if (command.equals("typeSigned"))
      {
         updateDatatype("typeSigned");
      }
      else if (command.equals("typeUnsigned"))
      {
         updateDatatype("typeUnsigned");
         // Mix becomes available again only if Threshold is selected and the type is not floating
         // point.
         mix.setEnabled(threshold.isSelected() && !typeFloat.isSelected());
      }
      else if (command.equals("type8"))
      {
         updateDatatype("type8");
      }
      else if (command.equals("type16"))
      {
         updateDatatype("type16");
      }
      else if (command.equals("type32"))
      {
         updateDatatype("type32");
      }
      else if (command.equals("threshold"))
      {
         // Mix needs Threshold and an integer type; unchecking Threshold also clears Mix.
         mix.setEnabled(threshold.isSelected() && !typeFloat.isSelected());
         if (!threshold.isSelected())
         {
            mix.setSelected(false);
         }
      }
      else if (command.equals("compression"))
      {
         // When checked, adds '.gz' to the current name unless GZIPFile already sees a gzip
         // extension; when unchecked, strips the last extension from a gzip name. For example,
         // 'brain.nii' becomes 'brain.nii.gz' and back; the NIFTI radio label switches to match.
         String textFieldText = getSelectedFilename();
         if (compression.isSelected())
         {
            if (!GZIPFile.usesGZIPFileExtension(textFieldText))
            {
               textFieldText = textFieldText +".gz";
            }
            niftiSingle.setText(NIFTI_STRING_COMPRESSED);
         }
         else
         {
            if (GZIPFile.usesGZIPFileExtension(textFieldText)&& textFieldText.indexOf(".")!=-1)
            {
               textFieldText = textFieldText.substring(0, textFieldText.lastIndexOf("."));
            }
            niftiSingle.setText(NIFTI_STRING);
         }
         setSelectedFile(new File(getCurrentDirectory(),textFieldText));
      }
      else if (command.equals("mix"))
      {
    	 // Selecting Mix checks Apply Data Scales when that box is enabled and clears it when it
    	 // is disabled; the refresh that follows in actionPerformed(ActionEvent) then checks it
    	 // again through updateFitPrecision.
    	 if (mix.isSelected())
    	 {
    		 applyDataScales.setSelected(applyDataScales.isEnabled());
    	 }
      }
      else if (command.indexOf("roiButtonChosen") != -1)
      {
         // The number starts after the 15-character prefix 'roiButtonChosen', so
         // 'roiButtonChosen-1' gives -1 and 'roiButtonChosen3' gives 3.
         roiColor = Integer.parseInt(command.substring(15));
         // -1 restores the full-volume reslice settings, the same as 'reset bounds'.
         if (roiColor == -1)
         {
            VoxelDimensions vd = viewer.getVolume().getVoxelDimensions();
            voxSizeX.setText("" + vd.getXSize());
            voxSizeY.setText("" + vd.getYSize());
            voxSizeZ.setText("" + vd.getZSize());
            ImageDimensions id = viewer.getVolume().getImageDimensions();
            dimX.setText("" + id.getX());
            dimY.setText("" + id.getY());
            dimZ.setText("" + id.getZ());
            startX.setText("0");
            startY.setText("0");
            startZ.setText("0");
         }
         else
         {
            VoxelDimensions vd = viewer.getVolume().getVoxelDimensions();
            voxSizeX.setText("" + vd.getXSize());
            voxSizeY.setText("" + vd.getYSize());
            voxSizeZ.setText("" + vd.getZSize());
            // The ROI color index becomes a one-bit mask; for example, index 2 gives 1 << 2 = 4.
            // Sizes are inclusive, so bounds 10..29 in X give size 20 and start 10; voxel sizes go
            // back to the volume's own.
            ImageBounds ib = viewer.getROIManager().getROIBounds((byte) (1 << roiColor));            
            dimX.setText("" + (ib.getMaxX() - ib.getMinX()+1));
            dimY.setText("" + (ib.getMaxY() - ib.getMinY()+1));
            dimZ.setText("" + (ib.getMaxZ() - ib.getMinZ()+1));
            startX.setText("" + ib.getMinX());
            startY.setText("" + ib.getMinY());
            startZ.setText("" + ib.getMinZ());
         }
         if (textField!=null)
         {
            textField.repaint();
         }
         
         // With Preview on, the viewer is updated at once to the new bounds.
         if (previewButton.isSelected())
         {
            updatePreview();
         }
      }
      else if (command.equals("roiButtonToggle"))
      {
         // A click within 250 ms of the popup being canceled is ignored, so the click that
         // dismisses the popup does not reopen it. The popup appears 4 pixels below the button,
         // with its left edge 17 pixels left of the button's horizontal centre.
         long timeSinceCancel = (new java.util.Date()).getTime() - popupROITimeCanceled;
         if (timeSinceCancel > 250)
         {
            popupROI.show(roiButton, (roiButton.getPreferredSize().width/2) - 17, roiButton.getPreferredSize().height + 4);
         }
      }
      else if (command.equals("reset bounds"))
      {
         // Restores voxel sizes, sizes and starts to the full loaded volume; the time fields are
         // not touched.
         VoxelDimensions vd = viewer.getVolume().getVoxelDimensions();
         voxSizeX.setText("" + vd.getXSize());
         voxSizeY.setText("" + vd.getYSize());
         voxSizeZ.setText("" + vd.getZSize());
         ImageDimensions id = viewer.getVolume().getImageDimensions();
         dimX.setText("" + id.getX());
         dimY.setText("" + id.getY());
         dimZ.setText("" + id.getZ());
         startX.setText("0");
         startY.setText("0");
         startZ.setText("0");
         if (previewButton.isSelected())
         {
            updatePreview();
         }
      }
   }


   /**
    * Adjusts the other half of the type and bits pair so the result is valid for the selected
    * header. Analyze has fixed rules, and a plugin format is checked against its WritableHeader
    * lists. NIFTI and NEMA get only the general rules: float forces 32 bits, and 8 or 16 bits turn
    * float into signed. It finishes by enabling byte order only for multi-byte types.
    */
   private void updateDatatype(String command)
   {
      if (!freezeDatatypeChanges)
      {
         // The flag is set before any change and cleared at the end, so a call arriving while this
         // one runs returns without doing anything.
         freezeDatatypeChanges = true;

         if (command.equals("typeFloat"))
         {
            // Float is offered only at 32 bits; for a plugin format that lists no 4-byte float,
            // verifyDatatype picks another pairing.
            type32.setSelected(true);

            if (other.isSelected())
            {
               WritableHeader wh = Header.makeWritableHeader((String)otherBox.getSelectedItem());
               int[] bytes = wh.getSupportedBytesForType(4);
               boolean supported = false;
               if (bytes!=null)
               {
                  for (int ctr = 0; ctr < bytes.length; ctr++)
                  {
                     if (bytes[ctr] == 4)
                     {
                        supported = true;
                     }
                  }
               }
               if (!supported)
               {
                  verifyDatatype();
               }
            }
         }
         else if (command.equals("typeSigned"))
         {
            // Analyze has no signed 8-bit option here, so signed at 8 bits moves to 16 bits.
            if (avw.isSelected())
            {
               if (type8.isSelected())
               {
                  type16.setSelected(true);
               }
            }
            else if (other.isSelected())
            {
               WritableHeader wh = Header.makeWritableHeader((String)otherBox.getSelectedItem());

               // For a plugin, the current bits must appear in the signed list; otherwise the
               // first listed size is taken, so a list {2, 4} moves 8 bits to 16. A null list, or
               // a first entry other than 1, 2 or 4, falls back to verifyDatatype.
               int[] bytes = wh.getSupportedBytesForType(2);
               int numBytesSelected = getSelectedFileImageType().getNumBytesPerVoxel();
               boolean supported = false;

               if (bytes!=null)
               {
                  for (int ctr = 0; ctr < bytes.length; ctr++)
                  {
                     if (bytes[ctr]==numBytesSelected)
                     {
                        supported = true;
                     }
                  }
               }

               if (!supported)
               {
                  if (bytes != null)
                  {
                     if (bytes[0] == 1)
                     {
                        type8.setSelected(true);
                     }
                     else if (bytes[0] == 2)
                     {
                        type16.setSelected(true);
                     }
                     else if (bytes[0] == 4)
                     {
                        type32.setSelected(true);
                     }
                     else
                     {
                        verifyDatatype();
                     }
                  }
                  else
                  {
                     verifyDatatype();
                  }
               }
            }
         }
         else if (command.equals("typeUnsigned"))
         {
            // Analyze unsigned is 8 bits only, so any other size moves to 8.
            if (avw.isSelected())
            {
               if (!type8.isSelected())
               {
                  type8.setSelected(true);
               }
            }
            else if (other.isSelected())
            {
               WritableHeader wh = Header.makeWritableHeader((String)otherBox.getSelectedItem());
               // Same fallback as the signed case, using the list for unsigned byte type 3.
               int[] bytes = wh.getSupportedBytesForType(3);
               int numBytesSelected = getSelectedFileImageType().getNumBytesPerVoxel();
               boolean supported = false;
               if (bytes != null)
               {
                  for (int ctr = 0; ctr < bytes.length; ctr++)
                  {
                     if (bytes[ctr]==numBytesSelected)
                     {
                        supported = true;
                     }
                  }
               }

               if (!supported)
               {
                  if (bytes != null)
                  {
                     if (bytes[0] == 1)
                     {
                        type8.setSelected(true);
                     }
                     else if (bytes[0] == 2)
                     {
                        type16.setSelected(true);
                     }
                     else if (bytes[0] == 4)
                     {
                        type32.setSelected(true);
                     }
                     else
                     {
                        verifyDatatype();
                     }
                  }
                  else
                  {
                     verifyDatatype();
                  }
               }
            }
         }
         else if (command.equals("type8"))
         {
            // 8 and 16 bits have no floating point option, so float becomes signed; Analyze then
            // forces unsigned at 8 bits.
            if (typeFloat.isSelected())
            {
               typeSigned.setSelected(true);
            }

            if (avw.isSelected())
            {
               typeUnsigned.setSelected(true);
            }
            else if (other.isSelected())
            {
               WritableHeader wh = Header.makeWritableHeader((String)otherBox.getSelectedItem());
               // For a plugin, the byte types it lists for one byte are checked; if the current
               // type is absent, the first listed type is chosen, so a list {3} switches signed to
               // unsigned.
               int[] types = wh.getSupportedTypesForBytes(1);
               int byteTypeSelected = getSelectedFileImageType().getByteType();
               boolean supported = false;
               if (types!=null)
               {
                  for (int ctr = 0; ctr < types.length; ctr++)
                  {
                     if (types[ctr]==byteTypeSelected)
                     {
                        supported = true;
                     }
                  }
               }
               if (!supported)
               {
                  if (types != null)
                  {
                     if (types[0] == 2)
                     {
                        typeSigned.setSelected(true);
                     }
                     else if (types[0] == 3)
                     {
                        typeUnsigned.setSelected(true);
                     }
                     else if (types[0] == 4)
                     {
                        typeFloat.setSelected(true);
                     }
                     else
                     {
                        verifyDatatype();
                     }
                  }
                  else
                  {
                     verifyDatatype();
                  }
               }
            }
         }
         else if (command.equals("type16"))
         {
            if (typeFloat.isSelected())
            {
               typeSigned.setSelected(true);
            }

            // Analyze at 16 bits is always signed.
            if (avw.isSelected())
            {
               typeSigned.setSelected(true);
            }
            else if (other.isSelected())
            {
               WritableHeader wh = Header.makeWritableHeader((String)otherBox.getSelectedItem());
               int[] types = wh.getSupportedTypesForBytes(2);
               int byteTypeSelected = getSelectedFileImageType().getByteType();
               boolean supported = false;
               if (types!=null)
               {
                  for (int ctr = 0; ctr < types.length; ctr++)
                  {
                     if (types[ctr]==byteTypeSelected)
                     {
                        supported = true;
                     }
                  }
               }
               if (!supported)
               {
                  if (types != null)
                  {
                     if (types[0] == 2)
                     {
                        typeSigned.setSelected(true);
                     }
                     else if (types[0] == 3)
                     {
                        typeUnsigned.setSelected(true);
                     }
                     else if (types[0] == 4)
                     {
                        typeFloat.setSelected(true);
                     }
                     else
                     {
                        verifyDatatype();
                     }
                  }
                  else
                  {
                     verifyDatatype();
                  }
               }
            }
         }
         else if (command.equals("type32"))
         {
            // Analyze at 32 bits keeps float but turns unsigned into signed.
            if (avw.isSelected())
            {
               if (!typeFloat.isSelected())
               {
                  typeSigned.setSelected(true);
               }
            }
            else if (other.isSelected())
            {
               WritableHeader wh = Header.makeWritableHeader((String)otherBox.getSelectedItem());
               int[] types = wh.getSupportedTypesForBytes(4);
               int byteTypeSelected = getSelectedFileImageType().getByteType();
               boolean supported = false;
               if (types!=null)
               {
                  for (int ctr = 0; ctr < types.length; ctr++)
                  {
                     if (types[ctr]==byteTypeSelected)
                     {
                        supported = true;
                     }
                  }
               }
               if (!supported)
               {
                  if (types != null)
                  {
                     if (types[0] == 2)
                     {
                        typeSigned.setSelected(true);
                     }
                     else if (types[0] == 3)
                     {
                        typeUnsigned.setSelected(true);
                     }
                     else if (types[0] == 4)
                     {
                        typeFloat.setSelected(true);
                     }
                     else
                     {
                        verifyDatatype();
                     }
                  }
                  else
                  {
                     verifyDatatype();
                  }
               }
            }
         }

         // Byte order applies only to multi-byte types, so both order radios are disabled at 8
         // bits.
         little.setEnabled(!type8.isSelected());
         big.setEnabled(!type8.isSelected());
         freezeDatatypeChanges = false;
      }
   }


   /**
    * Last-resort choice for a plugin format whose current pairing is unsupported. It takes 32-bit
    * float if listed, then signed with the first of 1, 2 or 4 bytes found in list order, then
    * unsigned the same way. For example, a plugin listing only unsigned {2, 1} ends at unsigned
    * 16-bit. If nothing matches, the radios are left unchanged; for built-in formats it does
    * nothing.
    */
   private void verifyDatatype()
   {
      if (other.isSelected())
      {
         WritableHeader wh = Header.makeWritableHeader((String)otherBox.getSelectedItem());
         int[] numBytesSupported = wh.getSupportedBytesForType(4);
         if (numBytesSupported != null)
         {
            for (int ctr = 0; ctr < numBytesSupported.length; ctr++)
            {
               if (numBytesSupported[ctr] == 4)
               {
                  typeFloat.setSelected(true);
                  type32.setSelected(true);
                  return;
               }
            }
         }
         numBytesSupported = wh.getSupportedBytesForType(2);
         if (numBytesSupported != null)
         {
            for (int ctr = 0; ctr < numBytesSupported.length; ctr++)
            {
               if (numBytesSupported[ctr] == 1)
               {
                  typeSigned.setSelected(true);
                  type8.setSelected(true);
                  return;
               }
               else if (numBytesSupported[ctr] == 2)
               {
                  typeSigned.setSelected(true);
                  type16.setSelected(true);
                  return;
               }
               else if (numBytesSupported[ctr] == 4)
               {
                  typeSigned.setSelected(true);
                  type32.setSelected(true);
                  return;
               }
            }
         }
         numBytesSupported = wh.getSupportedBytesForType(3);
         if (numBytesSupported != null)
         {
            for (int ctr = 0; ctr < numBytesSupported.length; ctr++)
            {
               if (numBytesSupported[ctr] == 1)
               {
                  typeUnsigned.setSelected(true);
                  type8.setSelected(true);
                  return;
               }
               else if (numBytesSupported[ctr] == 2)
               {
                  typeUnsigned.setSelected(true);
                  type16.setSelected(true);
                  return;
               }
               else if (numBytesSupported[ctr] == 4)
               {
                  typeUnsigned.setSelected(true);
                  type32.setSelected(true);
                  return;
               }
            }
         }
      }
   }


   /**
    * Returns null when no plugin formats were loaded; otherwise returns the plugin name shown in
    * otherBox, the same string this class passes to Header.makeWritableHeader.
    */
   public String getOtherFormatName()
   {
      String name = null;
      if (otherBox.getItemCount() > 0)
      {
         name = (String) otherBox.getSelectedItem();
      }
      return name;
   }


   /**
    * Fills the transform choices: the padded no-transform item, then numTransforms apply items,
    * here one. In index transform mode the viewer's current index transform is preselected,
    * shifted by one for the no-transform item, so index 0 selects 'Apply Transform'.
    */
   private void updateTransformComboBox()
   {
      transformBox.fireAction();
      transformBox.removeAllItems();
      int numTransforms = 1;
      transformBox.addItem("   No Transform    ");
      for (int ctr = 1; ctr < numTransforms+1; ctr++)
      {
         transformBox.addItem("  Apply Transform  ");
      }
      if (numTransforms == 0)
      {
         transformBox.setEnabled(false);
      }
      else
      {
         if (viewer.isIndexTransformMode())
         {
            transformBox.setSelectedIndex(viewer.getCurrentIndexTransformIndex()+1);
         }
         else
         {
            transformBox.setSelectedIndex(0);
         }
      }
   }


   /**
    * Lists the padded no-overlay item and one 'Save Overlay (O<n>)' item per viewer overlay, with
    * n counting from 1, so two overlays give O1 and O2. With no overlays the box is disabled,
    * leaving only the no-overlay choice.
    */
   private void updateOverlayComboBox()
   {
      overlayBox.fireAction();
      overlayBox.removeAllItems();
      int numOverlays = viewer.getNumOverlays();
      overlayBox.addItem("   No Overlay    ");
      for (int ctr = 1; ctr < numOverlays+1; ctr++)
      {
         overlayBox.addItem("Save Overlay (O" +ctr + ")");
      }

      if (numOverlays == 0)
      {
         overlayBox.setEnabled(false);
      }
   }


   /**
    * Only selections count, so the deselect event for the previous item is ignored. Choosing an
    * overlay enables Threshold; going back to no overlay clears and disables both Threshold and
    * Mix.
    */
   public void itemStateChanged(ItemEvent ie)
   {
      boolean selected = ie.getStateChange() == ItemEvent.SELECTED;

      if (selected)
      {
         if(ie.getSource() == overlayBox )
         {
            int overlayNum = getSelectedOverlay();
            if (overlayNum == 0)
            {
               threshold.setSelected(false);
               threshold.setEnabled(false);
               mix.setSelected(false);
               mix.setEnabled(false);
            }
            else
            {
               threshold.setEnabled(true);
            }
         }
      }
   }

   /**
    * Asks before overwriting an existing file; any answer other than OK keeps the chooser open.
    * The check uses getSelectedFile, not getSaveAsFile, so it sees the name as it stands in the
    * chooser.
    */
   public void approveSelection()
   {
      File selectedFile = getSelectedFile();
      if (selectedFile != null)
      {
         if (selectedFile.exists())
         {
            int response = JOptionPane.showConfirmDialog(this,
                    "The file \"" + selectedFile.getName() + "\" already exists. \nDo you want to replace it?",
                    "", JOptionPane.OK_CANCEL_OPTION);
            if (response != JOptionPane.OK_OPTION)
            {
               return;
            }
         }
      }
      super.approveSelection();
   }


   /**
    * A text field that selects its contents on focus, fires its action command when focus leaves
    * so the same checks run as for Enter, and refreshes the preview on each key release while
    * Preview is on.
    */
   class ListeningTextField extends JTextField
   {
      private static final long serialVersionUID    = 1L;

      public ListeningTextField(String text, int size)
      {
         super(text, size);
         super.setFocusable(true);
         addFocusListener(
                 new FocusListener()
                 {
                   public void focusGained(FocusEvent fe)
                   {
                      selectAll();
                   }

                   public void focusLost(FocusEvent fe)
                   {
                      // Moving the caret to the start shows the beginning of a long number in the
                      // narrow three-column field.
                      setCaretPosition(0);
                      fireActionPerformed();
                   }
                 }
         );
         addKeyListener(
                 new KeyAdapter()
                 {
                   @Override
                   public void keyReleased(KeyEvent ke)
                   {
                      // The preview reads the fields' current text, so it follows typing before
                      // any value is checked.
                      if (previewButton.isSelected())
                      {
                         updatePreview();
                      }
                   }
                 }
         );
      }
   }
   
   /**
    * Analyze (1) shows the single ORIENT_AVW combo; every other format code shows the order and
    * sense combos.
    */
   private void updateOrientationPanelVisibility()
   {
	   orientation1Panel.setVisible(loadedHeaderType != 1);
       orientation2Panel.setVisible(loadedHeaderType != 1);
       orientationAVWPanel.setVisible(loadedHeaderType == 1);
   }
   
}
