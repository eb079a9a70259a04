/*
 * Runs brain extraction through a native library on the viewer's base volume, either from a Swing
 * dialog or from scripted arguments. On the interactive path, doOperation(context, viewer) stores
 * the context and builds the dialog, and the Run button leads through actionPerformed to bet().
 * bet() packs the chosen options into a bit code plus six floats, records them as a plugin action,
 * starts doBet on a worker thread and disposes the dialog. The scripted doOperation parses the
 * same code and floats and calls doBet on the calling thread. doBet passes either the volume's
 * work buffer or a float copy of its voxels to the native call, writes results back and refreshes
 * the view; a static flag makes later runs skip extracting and loading the library.
 */
package edu.garsalio.ric.jbet;

import edu.garsalio.ric.cli.ScriptablePlugin;
import edu.garsalio.ric.mango.MangoContext;
import edu.garsalio.ric.mango.MangoData;
import edu.garsalio.ric.mango.MangoPlugin;
import edu.garsalio.ric.mango.ProgressMeter;
import edu.garsalio.ric.mango.ViewerController;
import edu.garsalio.ric.mango.viewerslice.VolumeManager;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.volume.ImageDimensions;
import edu.garsalio.ric.volume.ImageRange;
import edu.garsalio.ric.volume.ImageVolume;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Registers itself as the listener for its own dialog buttons and serves as both the interactive
 * and the scriptable plugin entry point.
 */
public class JBET implements ActionListener, MangoPlugin, ScriptablePlugin {

   public static final String COMMAND_LINE_NAME = "bet";
   public static final String LIB_FILE_NAME_LINUX = "libjbet.so";
   public static final String LIB_FILE_NAME_MAC = "libjbet.jnilib";
   public static final String LIB_FILE_NAME_WINDOWS = "jbet.dll";
   public static final String LIB_FILE_PATH_LINUX_32 = "linux/32bit/libjbet.so";
   public static final String LIB_FILE_PATH_LINUX_64 = "linux/64bit/libjbet.so";
   public static final String LIB_FILE_PATH_MAC = "mac/libjbet.jnilib";
   public static final String LIB_FILE_PATH_WINDOWS_32 = "windows/32bit/jbet.dll";
   public static final String LIB_FILE_PATH_WINDOWS_64 = "windows/64bit/jbet.dll";
   public static final String LIB_NAME = "jbet";
   public static final String LIB_RESOURCE_DIR = "lib/";

   public static final String MIN_MANGO_SUPPORTED = "3.5";
   public static final String PLUGIN_NAME = "Extract Brain (BET)";
   public static final String VERSION = "1.1";
   /**
    * hasNewerVersion reports an update when this resource cannot be reached while the website can.
    */
   public static final String VERSION_RESOURCE_ID = "http://www.lab.example/mango/downloads/currentversion-jbet11";
   public static final String WEBPAGE = "http://www.lab.example/mango/plugin_jbet.html";
   public static final String WEBSITE = "http://www.lab.example/mango/";

   private static final long serialVersionUID = 1L;

   /**
    * Defaults are shown as the initial text of the intensity and gradient fields.
    */
   public static final double FRAC_INTENSITY_DEFAULT = 0.5;
   public static final double THRESH_GRAD_DEFAULT = 0.0;

   /**
    * Chunk size in bytes for copying the native library out of the class resources.
    */
   public static final int BUFFER_SIZE = 4096;
   /**
    * Distinct bit flags summed into the option code. prepareOptionsCode adds at most one of
    * SEGMENT, OVERLAY, MASK or SKULL, plus THRESHOLD, RADIUS and COG. For example, segmentation
    * with thresholding and a radius gives 0x1 + 0x10 + 0x20 = 0x31 (49).
    */
   public static final int OPTION_COG = 0x40;
   public static final int OPTION_MASK = 0x4;
   public static final int OPTION_OVERLAY = 0x2;
   public static final int OPTION_RADIUS = 0x20;
   public static final int OPTION_SEGMENT = 0x1;
   public static final int OPTION_SKULL = 0x8;
   public static final int OPTION_THRESHOLD = 0x10;
   /**
    * Only doBet sets this flag, and only when it passes a converted float copy of the voxels.
    */
   public static final int OPTION_XYZ = 0x80;

   @Override
   public void actionPerformed(ActionEvent event) {
      // determine user command
      String command = event.getActionCommand();
      // The commands match the button labels, because no explicit action command is set and Swing
      // then reports the button text. This is why the options toggle works by swapping its label
      // between "Show Options" and "Hide Options".
      if(command.equals("Run"))
         bet();
      else if(command.equals("Show Options")) {
         optionsPanel.setVisible(true);
         showOptionsButton.setText("Hide Options");
         // The frame is not resizable, so pack() is what grows or shrinks it around the shown or
         // hidden options panel.
         frame.pack();
      } else if(command.equals("Hide Options")) {
         optionsPanel.setVisible(false);
         showOptionsButton.setText("Show Options");
         frame.pack();
      } else if(command.equals("Info"))
         Utilities.openURL(WEBPAGE);
   }

   /**
    * Context, viewer and data must be stored before createUI, because bet() and doBet read them
    * later when Run is pressed.
    */
   public void doOperation(MangoContext context, VolumeManager viewer) {
      mango = context;

      this.viewer = viewer;
      data = this.viewer.getMangoData();

      createUI();
   }

   /**
    * arguments[0] is the option code as an integer. The rest are floats in the order bet() records
    * them: intensity, gradient, radius, then x, y, z. It runs synchronously and always returns
    * null.
    */
   public Object doOperation(MangoContext context, VolumeManager viewer, boolean batch, String... arguments) {
      mango = context;

      this.viewer = viewer;
      data = this.viewer.getMangoData();

      // build arguments
      int optionCode = Integer.parseInt(arguments[0]);
      // Six slots match prepareOptionsValues; when fewer values are supplied, the remaining slots
      // stay 0.
      float[] optionValues = new float[6];
      int optionValuesIndex = 0;
      for(int i=1; i< arguments.length; i++) {
         optionValues[optionValuesIndex++] = Float.parseFloat(arguments[i]);
      }

      if(!libraryLoaded)
         loadLibrary();

      doBet(optionCode, optionValues);
      return null;
   }

   /**
    * Does nothing.
    */
   @Deprecated
   public void doOperation(MangoData data, ViewerController controller) {
   }

   public String getMinimumVersionSupported() {
      return MIN_MANGO_SUPPORTED;
   }

   public String getPluginName() {
      return PLUGIN_NAME;
   }

   /**
    * Returns null after logging if WEBPAGE cannot be parsed as a URL.
    */
   public URL getPluginURL() {
      URL result = null;

      try {
         result = new URL(WEBPAGE);
      } catch(MalformedURLException e) {
         AppLogger.warn(e);
      }

      return result;
   }

   public String getVersion() {
      return VERSION;
   }

   /**
    * Returns false when the website check reports it unreachable. If that check throws, the error
    * is logged and the version check still runs. It returns true only when the version resource is
    * unreachable, and false if that check throws.
    */
   public boolean hasNewerVersion() {

      // check for connection
      try {
         if(!Utilities.urlExists(WEBSITE))
            return false;
      } catch(Exception e) {
         AppLogger.warn(e);
      }

      // a missing version resource means a newer version is available
      try {
         return !Utilities.urlExists(VERSION_RESOURCE_ID);
      } catch(Exception e) {
         AppLogger.warn(e);
         return false;
      }
   }

   /**
    * Reads the six text fields in the fixed order that doOperation's argument parsing also uses;
    * blank or unparsable fields become 0.
    */
   private float[] prepareOptionsValues() {
      float[] doubles = new float[6];

      doubles[0] = getValueFromText(fracIntText.getText());
      doubles[1] = getValueFromText(threshGradText.getText());
      doubles[2] = getValueFromText(radiusText.getText());
      doubles[3] = getValueFromText(xCoordText.getText());
      doubles[4] = getValueFromText(yCoordText.getText());
      doubles[5] = getValueFromText(zCoordText.getText());

      return doubles;
   }

   /**
    * Native entry point; doBet passes the stored data, a null controller, the voxel buffer, the
    * option bits and the six floats, and treats a return of 0 as success.
    */
   native int doOperationNative(Object data, Object controller, Object buffer, int options, float[] args);

   /**
    * Console text produced by the native run; doBet logs it after every call, whether or not the
    * run succeeded.
    */
   native String getConsoleInfo();

   /**
    * Recording happens before the run, so the action is logged even if extraction later fails. The
    * library is loaded on the calling thread before the worker starts, and the dialog is disposed
    * without waiting for the worker.
    */
   private void bet() {
      List<String> arguments = new ArrayList<>();
      // Declared final so the anonymous Runnable below can capture it.
      final int optionCode = prepareOptionsCode();
      arguments.add("\"" + optionCode + "\"");

      final float[] optionValues = prepareOptionsValues();
      for(float arg : optionValues)
         arguments.add("\"" + arg + "\"");

      // Each recorded argument is wrapped in double quotes, for example "17" for segmentation plus
      // thresholding, followed by six quoted floats such as "0.5".
      viewer.recordPluginAction(PLUGIN_NAME, arguments.toArray(new String[arguments.size()]));

      if(!libraryLoaded)
         loadLibrary();

      Thread t = new Thread(new Runnable() {
         @Override
         public void run() {
            doBet(optionCode, optionValues);
         }
      }, "JBET.bet() Thread");

      t.start();

      // close frame
      frame.dispose();
   }

   /**
    * Fields left empty mean "not given" to prepareOptionsCode. The options panel starts hidden,
    * and the frame is registered with the viewer, placed by it and disposed when closed.
    */
   private void createUI() {
      // fractional intensity threshold
      JLabel fracIntLabel = new JLabel("Intensity Threshold (0 to 1)");
      fracIntLabel.setToolTipText("Smaller values give larger brain outline estimates.");

      // Pinning the maximum and minimum size to the preferred size stops BoxLayout from stretching
      // the field across the row.
      fracIntText = new JTextField((new Double(FRAC_INTENSITY_DEFAULT)).toString(), 4);
      fracIntText.setMaximumSize(fracIntText.getPreferredSize());
      fracIntText.setMinimumSize(fracIntText.getPreferredSize());

      JPanel fracIntRow = new JPanel();
      fracIntRow.setLayout(new BoxLayout(fracIntRow, BoxLayout.X_AXIS));
      fracIntRow.add(Box.createHorizontalGlue());
      fracIntRow.add(fracIntLabel);
      fracIntRow.add(Box.createHorizontalStrut(8));
      fracIntRow.add(fracIntText);
      fracIntRow.add(Box.createHorizontalGlue());
      fracIntRow.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));

      // threshold gradient
      JLabel threshGradLabel = new JLabel("Threshold Gradient (-1 to 1)");
      threshGradLabel.setToolTipText("Positive values give larger brain outline at bottom, smaller at top.");

      threshGradText = new JTextField((new Double(THRESH_GRAD_DEFAULT)).toString(), 4);
      // Uses fracIntText's preferred size, so both threshold fields end up the same width.
      threshGradText.setMaximumSize(fracIntText.getPreferredSize());
      threshGradText.setMinimumSize(fracIntText.getPreferredSize());

      JPanel threshGradRow = new JPanel();
      threshGradRow.setLayout(new BoxLayout(threshGradRow, BoxLayout.X_AXIS));
      threshGradRow.add(Box.createHorizontalGlue());
      threshGradRow.add(threshGradLabel);
      threshGradRow.add(Box.createHorizontalStrut(8));
      threshGradRow.add(threshGradText);
      threshGradRow.add(Box.createHorizontalGlue());

      JPanel thresholdRows = new JPanel();
      thresholdRows.setLayout(new BoxLayout(thresholdRows, BoxLayout.Y_AXIS));
      thresholdRows.add(fracIntRow);
      thresholdRows.add(Box.createVerticalStrut(2));
      thresholdRows.add(threshGradRow);

      // Apply threshold checkbox
      applyThreshBox = new JCheckBox("Threshold image and mask");
      applyThreshBox.setToolTipText("Apply thresholding to segmented brain image and mask.");

      JPanel applyThreshRow = new JPanel();
      applyThreshRow.setLayout(new BoxLayout(applyThreshRow, BoxLayout.X_AXIS));
      applyThreshRow.add(Box.createHorizontalGlue());
      applyThreshRow.add(applyThreshBox);
      applyThreshRow.add(Box.createHorizontalGlue());

      // segment image
      segmentButton = new JRadioButton("Apply segmentation");

      JPanel segmentRow = new JPanel();
      segmentRow.setLayout(new BoxLayout(segmentRow, BoxLayout.X_AXIS));
      segmentRow.add(segmentButton);
      segmentRow.add(Box.createHorizontalGlue());

      // overlay results on image
      overlayButton = new JRadioButton("Overlay brain surface");
      overlayButton.setToolTipText("Generate brain surface outline overlaid onto original image.");

      JPanel overlayRow = new JPanel();
      overlayRow.setLayout(new BoxLayout(overlayRow, BoxLayout.X_AXIS));
      overlayRow.add(overlayButton);
      overlayRow.add(Box.createHorizontalGlue());

      // create mask
      genMaskButton = new JRadioButton("Generate brain mask");
      genMaskButton.setToolTipText("Generate binary brain mask.");

      JPanel maskRow = new JPanel();
      maskRow.setLayout(new BoxLayout(maskRow, BoxLayout.X_AXIS));
      maskRow.add(genMaskButton);
      maskRow.add(Box.createHorizontalGlue());

      // create skull image
      genSkullButton = new JRadioButton("Generate skull image");
      genSkullButton.setToolTipText("Generate approximate skull image.");

      JPanel skullRow = new JPanel();
      skullRow.setLayout(new BoxLayout(skullRow, BoxLayout.X_AXIS));
      skullRow.add(genSkullButton);
      skullRow.add(Box.createHorizontalGlue());

      // group buttons
      ButtonGroup buttonGroup = new ButtonGroup();
      buttonGroup.add(segmentButton);
      buttonGroup.add(overlayButton);
      buttonGroup.add(genMaskButton);
      buttonGroup.add(genSkullButton);
      segmentButton.setSelected(true); // segment image is default

      // Head Radius
      JLabel radiusLabel = new JLabel("Head Radius (mm)");
      radiusLabel.setToolTipText("Head radius (mm not voxels); initial surface sphere is set to half of this.");

      // An empty radius leaves OPTION_RADIUS unset and sends 0 as the radius value.
      radiusText = new JTextField("", 4);
      radiusText.setMaximumSize(radiusText.getPreferredSize());
      radiusText.setMinimumSize(radiusText.getPreferredSize());

      JPanel radiusRow = new JPanel();
      radiusRow.setLayout(new BoxLayout(radiusRow, BoxLayout.X_AXIS));
      radiusRow.add(Box.createHorizontalGlue());
      radiusRow.add(Box.createHorizontalStrut(8));
      radiusRow.add(radiusLabel);
      radiusRow.add(Box.createHorizontalStrut(8));
      radiusRow.add(radiusText);
      radiusRow.add(Box.createHorizontalStrut(8));
      radiusRow.add(Box.createHorizontalGlue());

      // Center-of-Gravity
      JLabel cogLabel = new JLabel("COG");
      cogLabel.setToolTipText("Center-of-gravity (voxels not mm) of initial mesh surface.");

      xCoordText = new JTextField("", 3);
      // The coordinate fields are created with 3 columns but sized to fracIntText's 4-column
      // preferred size. If any one of them has text, OPTION_COG is set, and any blank one is read
      // as 0.
      xCoordText.setMaximumSize(fracIntText.getPreferredSize());
      xCoordText.setMinimumSize(fracIntText.getPreferredSize());

      yCoordText = new JTextField("", 3);
      yCoordText.setMaximumSize(fracIntText.getPreferredSize());
      yCoordText.setMinimumSize(fracIntText.getPreferredSize());

      zCoordText = new JTextField("", 3);
      zCoordText.setMaximumSize(fracIntText.getPreferredSize());
      zCoordText.setMinimumSize(fracIntText.getPreferredSize());

      JPanel cogRow = new JPanel();
      cogRow.setLayout(new BoxLayout(cogRow, BoxLayout.X_AXIS));
      cogRow.add(Box.createHorizontalGlue());
      cogRow.add(Box.createHorizontalStrut(8));
      cogRow.add(cogLabel);
      cogRow.add(Box.createHorizontalStrut(8));
      cogRow.add(xCoordText);
      cogRow.add(Box.createHorizontalStrut(2));
      cogRow.add(yCoordText);
      cogRow.add(Box.createHorizontalStrut(2));
      cogRow.add(zCoordText);
      cogRow.add(Box.createHorizontalStrut(8));
      cogRow.add(Box.createHorizontalGlue());

      JPanel modeRows = new JPanel();
      modeRows.setLayout(new BoxLayout(modeRows, BoxLayout.Y_AXIS));
      modeRows.add(segmentRow);
      modeRows.add(overlayRow);
      modeRows.add(maskRow);
      modeRows.add(skullRow);

      JPanel modeRow = new JPanel();
      modeRow.setLayout(new BoxLayout(modeRow, BoxLayout.X_AXIS));
      modeRow.add(Box.createHorizontalGlue());
      modeRow.add(Box.createHorizontalGlue());
      modeRow.add(modeRows);
      modeRow.add(Box.createHorizontalGlue());

      // Holds the threshold checkbox, mode choice, radius and COG rows, and is toggled by the
      // Show/Hide Options button.
      optionsPanel = new JPanel();
      optionsPanel.setLayout(new BoxLayout(optionsPanel, BoxLayout.Y_AXIS));
      optionsPanel.add(Box.createHorizontalGlue());
      optionsPanel.add(applyThreshRow);
      optionsPanel.add(Box.createVerticalStrut(8));
      optionsPanel.add(modeRow);
      optionsPanel.add(Box.createVerticalStrut(8));
      optionsPanel.add(radiusRow);
      optionsPanel.add(Box.createVerticalStrut(2));
      optionsPanel.add(cogRow);
      optionsPanel.add(Box.createHorizontalGlue());

      // buttons
      goButton = new JButton("Run");
      goButton.addActionListener(this);

      showOptionsButton = new JButton("Show Options");
      showOptionsButton.addActionListener(this);

      licenseButton = new JButton("Info");
      licenseButton.addActionListener(this);

      JPanel buttonRow = new JPanel();
      buttonRow.setLayout(new BoxLayout(buttonRow, BoxLayout.X_AXIS));
      buttonRow.add(Box.createHorizontalGlue());
      buttonRow.add(showOptionsButton);
      buttonRow.add(Box.createHorizontalGlue());
      buttonRow.add(licenseButton);
      buttonRow.add(Box.createHorizontalGlue());
      buttonRow.add(goButton);
      buttonRow.add(Box.createHorizontalGlue());

      // fsl info box
      JLabel fslLabel = new JLabel("This plugin uses the FMRIB Software Library (FSL).");
      fslLabel.setFont(fslLabel.getFont().deriveFont(11f));

      JPanel fslNoteRow = new JPanel();
      fslNoteRow.setLayout(new BoxLayout(fslNoteRow, BoxLayout.X_AXIS));
      fslNoteRow.add(Box.createHorizontalGlue());
      fslNoteRow.add(fslLabel);
      fslNoteRow.add(Box.createHorizontalGlue());

      JLabel licenseNoteLabel = new JLabel("Click Info for license and other details.");
      licenseNoteLabel.setFont(licenseNoteLabel.getFont().deriveFont(11f));

      JPanel licenseNoteRow = new JPanel();
      licenseNoteRow.setLayout(new BoxLayout(licenseNoteRow, BoxLayout.X_AXIS));
      licenseNoteRow.add(Box.createHorizontalGlue());
      licenseNoteRow.add(licenseNoteLabel);
      licenseNoteRow.add(Box.createHorizontalGlue());

      // assemble panels
      JPanel panel = new JPanel();
      panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
      panel.add(thresholdRows);
      panel.add(Box.createVerticalStrut(8));
      panel.add(optionsPanel);
      panel.add(Box.createVerticalStrut(8));
      panel.add(buttonRow);
      panel.add(Box.createVerticalStrut(8));
      panel.add(fslNoteRow);
      panel.add(licenseNoteRow);
      panel.add(Box.createVerticalStrut(8));
      panel.setBorder(BorderFactory.createEmptyBorder(2, 8, 0, 8));

      // hide optional panel
      optionsPanel.setVisible(false);

      frame = new JFrame();
      frame.setContentPane(panel);

      // pack() must come before findGoodPluginWindowLocation, which is given frame.getSize().
      frame.pack();

      frame.setResizable(false);
      frame.setTitle(PLUGIN_NAME);
      viewer.associatePluginWindow(PLUGIN_NAME, frame);
      frame.setLocation(viewer.findGoodPluginWindowLocation(frame.getSize()));
      frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
      frame.setVisible(true);
   }

   /**
    * The progress meter stays indeterminate while the native call runs, and the finally block sets
    * it to 100 even if an exception occurs. Exceptions are logged and not rethrown.
    */
   private void doBet(final int options, float[] doubles) {
      ProgressMeter status = viewer.makeProgressMeter();
      status.start(0, 0, 100);
      status.setIndeterminateMode(true);

      try {
         int betOptions = options;
         ImageVolume v = viewer.getBaseVolume();
         ImageRange r = v.getImageRange();

         // if the image data scale slope and intercept is not set to the default, process image data to account for it
         // this is slightly time intensive so we only do it if we need to
         boolean useSlope = r.hasDefaultDataScaleSlope();
         boolean useInt = r.hasDefaultDataScaleIntercept();
         // True when either the slope or the intercept differs from its default. For example, a
         // default slope with a non-default intercept gives !(true && false) = true.
         boolean useSlopeOrInt = !(useSlope && useInt);
         ByteBuffer b = null;

         // Marks this run as using the converted float copy built below.
         if(useSlopeOrInt)
            betOptions |= OPTION_XYZ;

         // Otherwise the work buffer for the current series point is passed directly, so native
         // output lands in the volume with no copy-back.
         if(useSlopeOrInt) {
            ImageDimensions dims = v.getImageDimensions();
            int volDim = dims.getNumVoxelsVolume();
            int xDim = dims.getX();
            int yDim = dims.getY();
            int zDim = dims.getZ();

            // Four bytes per voxel in native byte order so the native side can read floats. A
            // 256×256×128 volume, for example, needs 8,388,608 × 4 = 33,554,432 bytes.
            b = ByteBuffer.allocateDirect(volDim * Float.BYTES);
            b.order(ByteOrder.nativeOrder());

            // x varies fastest, then y, then z; the copy-back loop below reads in the same order.
            for(int z = 0; z < zDim; z++)
               for(int y = 0; y < yDim; y++)
                  for(int x = 0; x < xDim; x++) {
                     // The volume's value at that index, narrowed to float for the buffer.
                     double voxelValue = v.getVoxelValueAtIndex(x, y, z);
                     b.putFloat((float) voxelValue);
                  }
         } else
            b = v.getWorkBuffers()[viewer.getBaseVolume().getCurrentSeriesPoint()];

         // The controller argument is null here; data is the MangoData captured in doOperation.
         int result = doOperationNative(data, null, b, betOptions, doubles);

         // get output
         String output = getConsoleInfo();
         // Logged before the result check, so the console output is also available after a failed
         // run.
         AppLogger.info("\n" + output);

         // Zero from the native call is treated as success; any other value shows an error dialog.
         if(result == 0) {

            // convert image data back if necessary
            if(useSlopeOrInt) {
               ImageDimensions dims = v.getImageDimensions();
               int xDim = dims.getX();
               int yDim = dims.getY();
               int zDim = dims.getZ();

               // The putFloat calls left the position at the end; without rewinding, getFloat
               // would throw BufferUnderflowException.
               b.position(0);

               for(int z = 0; z < zDim; z++)
                  for(int y = 0; y < yDim; y++)
                     for(int x = 0; x < xDim; x++) {
                        double result2 = b.getFloat();
                        // Writes each processed float back through the volume at the same x, y, z
                        // index.
                        v.putVoxelValueAtIndex(x, y, z, result2);
                     }
            }

            // Marks the volume as changed before it is completed or redrawn.
            v.setImageAsDirty();

            // mask and skull output complete a volume operation; other modes just refresh the viewer
            if(((betOptions & OPTION_MASK) != 0) || ((betOptions & OPTION_SKULL) != 0))
               v.volumeOperationCompleted();
            else
               viewer.updateViewer();
         } else
            viewer.showErrorMessage("There was a problem running this plugin.\n" +
                 "See the console for more information.", "Error");
      } catch(Exception e) {
         // An exception is only logged; the error dialog appears only for a nonzero native result.
         AppLogger.error(e);
      } finally {
         status.setIndeterminateMode(false);
         status.setValue(100);
      }
   }

   /**
    * Null, empty or unparsable text yields 0. For example, "abc" logs the exception and returns 0,
    * while "0.3" returns 0.3f.
    */
   private float getValueFromText(String value) {
      // use zero as a default value
      float d = 0;

      if(value != null && value.length() > 0) {
         try {
            d = Float.parseFloat(value);
         } catch(Exception e) {
            AppLogger.info(e);
         }
      }

      return d;
   }

   private void loadLibrary() {
      // The flag is set before any work, so later calls skip extraction even if this one fails
      // partway.
      libraryLoaded = true;
      String resourcePath = null;
      String libFileName = null;

      // Determine OSX/Windows/Linux and 32/64 bit
      if(Utilities.MAC) {
         resourcePath = LIB_FILE_PATH_MAC;
         libFileName = LIB_FILE_NAME_MAC;
      } else if(Utilities.WINDOWS) {
         libFileName = LIB_FILE_NAME_WINDOWS;

         if(Utilities.JAVA_64_BIT)
            resourcePath = LIB_FILE_PATH_WINDOWS_64;
         else
            resourcePath = LIB_FILE_PATH_WINDOWS_32;
      } else if(Utilities.LINUX) {
         libFileName = LIB_FILE_NAME_LINUX;

         if(Utilities.JAVA_64_BIT)
            resourcePath = LIB_FILE_PATH_LINUX_64;
         else
            resourcePath = LIB_FILE_PATH_LINUX_32;
      }

      // Load library
      if(resourcePath != null) {
         File libDir = mango.getLibDir();
         BufferedInputStream in = null;
         BufferedOutputStream out = null;

         try {
            File destinationFile = new File(libDir, libFileName);

            // remove any previous copy of the library
            if(destinationFile.exists()) {
               // If deletion fails, the file is scheduled for removal at JVM exit; the
               // FileOutputStream below still truncates and rewrites it.
               boolean deleted = destinationFile.delete();
               if(!deleted)
                  destinationFile.deleteOnExit(); // if failed to delete, will be deleted at shutdown
            }

            // Without a leading slash the name resolves relative to this class's package, for
            // example lib/linux/64bit/libjbet.so under edu/garsalio/ric/jbet/.
            InputStream fileStream = JBET.class.getResourceAsStream(LIB_RESOURCE_DIR + resourcePath);
            in = new BufferedInputStream(fileStream);
            out = new BufferedOutputStream(new FileOutputStream(destinationFile));
            byte[] b = new byte[BUFFER_SIZE];
            // read() returns the count actually read, or -1 at end of stream, so each write copies
            // only the filled part of the chunk.
            int nextByte = in.read(b);

            while(nextByte != -1) {
               out.write(b, 0, nextByte);
               nextByte = in.read(b);
            }
         } catch(Exception e) {
            AppLogger.error(e);
         } finally {
            // Each stream is closed in its own try block, so a failure closing one still lets the
            // other close.
            try {
               in.close();
            } catch(Exception e1) {
               AppLogger.warn(e1);
            }

            try {
               out.close();
            } catch(Exception e2) {
               AppLogger.warn(e2);
            }
         }

         // Runs even if the copy above failed and was only logged. System.loadLibrary resolves
         // LIB_NAME through the JVM's library search path, and a load failure propagates to the
         // caller as an Error.
         System.loadLibrary(LIB_NAME);
      }
   }

   /**
    * Because every flag is a distinct bit, adding them equals OR-ing them. For example, overlay
    * with radius "90" and x "60" gives 0x2 + 0x20 + 0x40 = 0x62 (98).
    */
   private int prepareOptionsCode() {
      int result = 0;

      if(segmentButton.isSelected())
         result += OPTION_SEGMENT;
      else if(overlayButton.isSelected())
         result += OPTION_OVERLAY;
      else if(genMaskButton.isSelected())
         result += OPTION_MASK;
      else if(genSkullButton.isSelected())
         result += OPTION_SKULL;

      if(applyThreshBox.isSelected())
         result += OPTION_THRESHOLD;

      // Only the text length is checked, so a field containing only spaces still sets the flag,
      // while its value parses to 0.
      if(radiusText.getText().length() > 0)
         result += OPTION_RADIUS;

      if(xCoordText.getText().length() > 0 ||
              yCoordText.getText().length() > 0 ||
              zCoordText.getText().length() > 0)
         result += OPTION_COG;

      return result;
   }

   private JButton goButton;
   private JButton licenseButton;
   private JButton showOptionsButton;

   private JCheckBox applyThreshBox;

   /**
    * Created in createUI and disposed by bet() after the worker starts.
    */
   private JFrame frame;

   private JPanel optionsPanel;

   private JRadioButton genMaskButton;
   private JRadioButton genSkullButton;
   private JRadioButton overlayButton;
   private JRadioButton segmentButton;

   private JTextField fracIntText;
   private JTextField radiusText;
   private JTextField threshGradText;
   private JTextField xCoordText;
   private JTextField yCoordText;
   private JTextField zCoordText;

   /**
    * Set by either doOperation before any other method uses it.
    */
   private MangoContext mango;
   private MangoData data;
   private VolumeManager viewer;

   /**
    * Static, so it is shared by every instance and the library is extracted and loaded at most
    * once per JVM.
    */
   private static boolean libraryLoaded;
}
