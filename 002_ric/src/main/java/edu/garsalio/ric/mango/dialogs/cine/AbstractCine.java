/*
 * Provides a frame for capturing a slice viewer to a movie file: the user picks a container and
 * codec, quality, frame rate and path, then records either as an animation run by a subclass or as
 * a free capture that the user stops. actionPerformed routes button commands. recordFree stores
 * the settings in videoFile, videoFormat and videoFps, starts the VideoCaptureManager and animates
 * the Record button. stop() takes the captured frames, restores the idle UI and writes the frames
 * on a worker thread with the Monte Media AVI or QuickTime writer. Silent mode builds no widgets:
 * startSilentFreeRecording fills the same fields from index arguments, and stopSilently or
 * stopSilentRecording write the frames on the caller's thread. FORMATS, EXTENSIONS, COMPRESSABLE
 * and OPTION_FORMATS share the formats box index, and QUALITY shares the quality box index.
 */
package edu.garsalio.ric.mango.dialogs.cine;

import edu.garsalio.ric.mango.ProgressMeter;
import edu.garsalio.ric.mango.components.MangoTextField;
import edu.garsalio.ric.mango.components.focusableoptionpane.MangoFocusableOptionPane;
import edu.garsalio.ric.mango.dialogs.modal.file.SaveFileDialog;
import edu.garsalio.ric.mango.dialogs.script.Recordable;
import edu.garsalio.ric.mango.dialogs.script.ScriptUtils;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.CollectionUtilities;
import edu.garsalio.ric.utilities.DesktopUtilities;
import edu.garsalio.ric.utilities.FileUtilities;
import edu.garsalio.ric.utilities.JVMUtilities;
import edu.garsalio.ric.utilities.SwingWidgetUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.monte.media.av.Format;
import org.monte.media.av.FormatKeys;
import org.monte.media.av.MovieWriter;
import org.monte.media.av.codec.video.VideoFormatKeys;
import org.monte.media.avi.AVIWriter;
import org.monte.media.math.Rational;
import org.monte.media.quicktime.QuickTimeWriter;

/**
 * Listens to its own buttons and combo box as an ActionListener, and is handed to
 * startVideoCapture as a VideoCaptureListener so that a capture ending on its own stops the
 * recording.
 */
public abstract class AbstractCine extends JFrame implements ActionListener, VideoCaptureListener { 
      
    //parameters of the current recording
    private File videoFile;
    /**
     * Built when recording starts, extended with width and height just before writing, and set
     * back to null after every write.
     */
    private Format videoFormat;
    //swing
    private JButton playFileButton; 
    private JButton showFileButton;
    private JComboBox<String> formatsBox;
    private JComboBox<String> fpsBox;
    private JComboBox<String> qualityBox;
    private JRadioButton autoButton;
    private JRadioButton recorderButton;
    private JTextField videoFileText;
    /**
     * Non-null exactly while the button animation runs; isRecording and the Record button's stop
     * toggle both test it.
     */
    private Timer buttonAnimateTimer;
    /**
     * Index into RECORD_ANIMATION_FRAME, kept between 0 and 3 by the modulo in the animation task.
     */
    private int recordingIndex;
    /**
     * Capture rate passed to startVideoCapture; the rate stored in the file may differ by the
     * subclass factor.
     */
    private int videoFps;
    /**
     * Set by startSilentFreeRecording; while true, updateEnabled, stop and the frame writer skip
     * their widget updates.
     */
    private boolean silentRecording;
    private static final long serialVersionUID = 1L; 
    
    protected JButton recordButton;
    protected JLabel autoSlicesLabel;
    protected JLabel infoLabel;
    protected JLabel recorderLabel;
    protected VideoCaptureManager videoCaptureManager;
    protected final SliceViewer viewer;
      
    public static final String EXT_AVI = ".avi"; 
    public static final String EXT_MOV = ".mov"; 
    public static final Integer RECOMMENDED_FPS = 30;
      
    /**
     * Index-aligned with FORMATS: only the MJPG and jpeg entries are true, and only they keep the
     * quality box enabled.
     */
    public static final List<Boolean> COMPRESSABLE                  = CollectionUtilities.immutable(new Boolean[]{true, false, false, true,  false, false});
    /**
     * Index-aligned with OPTION_QUALITY, so "75%" at index 1 maps to 0.75F.
     */
    public static final List<Float>   QUALITY                       = CollectionUtilities.immutable(new Float[]  {1.0F,   0.75F,  0.5F});
    public static final List<String>  DIR_LABELS                    = CollectionUtilities.immutable(new String[] {"axial", "coronal", "sagittal"});
    /**
     * Index-aligned with OPTION_FORMATS: the first three entries use the AVI container and the
     * last three use MOV.
     */
    public static final List<String>  EXTENSIONS                    = CollectionUtilities.immutable(new String[] {EXT_AVI, EXT_AVI,  EXT_AVI, EXT_MOV, EXT_MOV, EXT_MOV});
    /**
     * Encoding values passed as EncodingKey, in the same order as OPTION_FORMATS.
     */
    public static final List<String>  FORMATS                       = CollectionUtilities.immutable(new String[] {"MJPG",  "png ",  VideoFormatKeys.ENCODING_AVI_DIB,  "jpeg",  "png ",  "raw "});
    public static final List<String>  OPTION_FORMATS                = CollectionUtilities.immutable(new String[] {"AVI (MJPG)", "AVI (PNG)", "AVI (Raw)", "MOV (JPG)", "MOV (PNG)", "MOV (Raw)"});
    /**
     * Integer form of OPTION_FPS in the same order.
     */
    public static final List<Integer> FPS                           = CollectionUtilities.immutable(new Integer[]{30, 25, 20, 15, 10, 5});
    public static final List<String>  OPTION_FPS                    = CollectionUtilities.immutable(new String[] {"30", "25", "20", "15", "10", "5"});
    public static final List<String>  OPTION_QUALITY                = CollectionUtilities.immutable(new String[] {"Full", "75%", "50%"});
    /**
     * Characters appended to "Stop " in turn while recording, so the button text appears to spin.
     */
    public static final List<String>  RECORD_ANIMATION_FRAME        = CollectionUtilities.immutable(new String[] {"|", "/", "-", "\\"});
    public static final String        ACTION_PLAY                   = "ACTION_PLAY";
    public static final String        ACTION_RECORD                 = "ACTION_RECORD";
    public static final String        ACTION_SELECT_FILE            = "ACTION_SELECT_FILE";
    public static final String        ACTION_SHOW                   = "ACTION_SHOW";
    public static final String        NAME                          = "Create Video";
    /**
     * Bits per pixel passed as DepthKey for every format.
     */
    public static final int           DEFAULT_BIT_DEPTH             = 24;
    public static final int           MAX_RECOMMENDED_FRAMES        = 1200;
    /**
     * Pixel gap used for the struts and the empty border in createUI.
     */
    public static final int           PADDING                       = 8;
     
    //********************************************************************
    //constructors
    //********************************************************************
    public AbstractCine(SliceViewer viewer, VideoCaptureManager videoCaptureManager) {
        // Passes silent as false, so the window is built and shown.
        this(viewer,videoCaptureManager,false);
    }
    
    /**
     * If silent, no user interface is created.
     * 
     * @param viewer
     * @param videoCaptureManager
     * @param silent
     */
    public AbstractCine(SliceViewer viewer, VideoCaptureManager videoCaptureManager,  boolean silent) {
        // Both references must be set before createUI, which reads the viewer's title, loaded file
        // and window placement.
        this.viewer                     = viewer; 
        this.videoCaptureManager        = videoCaptureManager; 
          
        // In silent mode every Swing field stays null, so only the silent entry points and the
        // null-guarded paths can run.
        if(!silent) {
            createUI(); 
        }
    } 
      
    //********************************************************************
    //actionPerformListener 
    //********************************************************************
    @Override
    public void actionPerformed(ActionEvent ae) { 
        String command = ae.getActionCommand();
          
        if (command.equals(ACTION_SELECT_FILE)) { 
            editSaveFile(); 
            updateEnabled(); 
        } 
        else if (command.equals(ACTION_RECORD)) { 
            // Computed only when no recording is running; a click during recording means stop, so
            // the overwrite prompt is skipped then.
            boolean fileExists = buttonAnimateTimer == null && new File(videoFileText.getText()).exists();
            
            if (fileExists) { 
                //show file overwrite warning if necessary
                MangoFocusableOptionPane jopf = new MangoFocusableOptionPane(this, 
                        "<html>This file already exists and will be overwritten.</html>", 
                        "Warning: File Exists", 
                        2, 
                        null, 
                        2, 
                        new String[] { 
                            "Continue", 
                            "Cancel" 
                        }, 
                        "Cancel"
                );
                jopf.show(); 
                String returnValue = jopf.getReturnOption();
                
                // "Continue" overwrites the file; "Cancel", or closing the prompt, which leaves no
                // option, stops here.
                if (returnValue == null || returnValue.equals("Cancel")) { 
                    return; 
                } 
            } 
            
            // A running animation timer means a free recording is in progress, so this same Record
            // click ends it.
            if (buttonAnimateTimer != null) { 
                stop(); 
            } 
            else if (autoButton.isSelected()) { 
                recordFlyThrough(); 
            } 
            else { 
                recordFree(); 
            } 
        }
        else if (command.equals(ACTION_PLAY)) {
            play(); 
        } 
        else if (command.equals(ACTION_SHOW)) { 
            showFile(); 
        } 
        else { 
            // Any other command, such as a formats box change or a radio button click, refreshes
            // Play/Show, the quality box, the file extension and the labels.
            updateEnabled(); 
            formatChanged(); 
            updateLabels(); 
        } 
    } 
    
    //********************************************************************
    //abstracts
    //********************************************************************

    /** Called if the user selects flythrough. */
    public abstract void animate();
    
    /**
     * Returns the factor applied to the capture frame rate to get the
     * frame rate stored in the video.
     *
     * @param animate
     * @return
     */
    public abstract double getFrameRateAdjuster(boolean animate);


    /** Called when the label must be refreshed. */
    public abstract void updateLabels();

    /**
     * Called by the capture manager when capture ends, so frames are collected just as they are
     * for a user stop.
     */
    @Override
    public void videoCaptureEnded() { 
        stop(); 
    }

    
    //********************************************************************
    //getters and setters
    //********************************************************************

    /** Returns the selected format and codec. */
    protected String getContainerAndCodec() { 
        // E.g. selected index 3, "MOV (JPG)", yields "jpeg".
        return FORMATS.get(formatsBox.getSelectedIndex()); 
    } 

    /** Returns the selected FPS. */
    protected int getFps() { 
        // Parses the shown label, e.g. "25" gives 25; every OPTION_FPS entry is numeric.
        String fpsStr = fpsBox.getSelectedItem().toString(); 
        return Integer.parseInt(fpsStr); 
    } 
  
    /** Returns the selected quality - 100% 75% 50%. */
    protected float getQuality() { 
        // E.g. selected "50%" at index 2 returns 0.5F.
        return QUALITY.get(qualityBox.getSelectedIndex()); 
    } 
      
    /**
     * Later start and end calls go to the manager set here.
     */
    protected void setVideoCaptureManager(VideoCaptureManager videoCaptureManager) { 
        this.videoCaptureManager = videoCaptureManager; 
    } 
  
    /** Stops the record action. */
    protected void stop() { 
        // Ends capture and takes every frame collected since startVideoCapture.
        Vector<BufferedImage> frames = videoCaptureManager.endVideoCapture();
        stop(frames);
    } 

    /** Stops the record action. */
    protected void stop(Vector<BufferedImage> frames) { 
        
        //record action for scripting 
        getRecordable().recordAction("captureVideoStop"); 
          
        //revert to idle 
        stopRecordButtonAnimation(); 
        // Steps run in order: log the script action, reset the button, refresh Play/Show, then,
        // outside silent mode, re-check quality and extension, then re-enable viewer navigation,
        // and last write the frames off the event thread.
        updateEnabled(); 
        if (!silentRecording) { 
            // Skipped when silent, since formatChanged reads the formats box and text field.
            formatChanged(); 
        } 
        // Navigation comes back before the write starts, so the viewer can be used while the file
        // is written.
        viewer.setNavigationDisabled(false); 
          
        //process the data 
        processVideoCaptureFrames(frames); 
    } 
      
    /** Stores the video format and storage location. */
    protected void storeRecordingParameters() { 
        //set FPS for capture speed 
        videoFps = getFps(); 
          
        // Factor from the subclass, chosen by the Animate selection; e.g. 30 fps times 0.5 is
        // rounded to a stored rate of 15/1.
        double playbackFpsAdjuster = getFrameRateAdjuster(autoButton.isSelected()); 
          
        //set codec/quality 
        videoFormat = new Format( 
                FormatKeys.EncodingKey, getContainerAndCodec(), 
                VideoFormatKeys.DepthKey, DEFAULT_BIT_DEPTH, 
                VideoFormatKeys.QualityKey, getQuality(), 
                FormatKeys.FrameRateKey, new Rational(Math.round(videoFps * playbackFpsAdjuster), 1)); 
          
        //set video file 
        videoFile = new File(videoFileText.getText()); 
    } 

    /**
     * Silently records a video with the specified parameters.
     *
     * @param fps
     * @param quality 
     * @param format 
     * @param file 
     * @param animate
     */
    public void startSilentFreeRecording(int fps,int quality, int format, File file, boolean animate) { 
          
        // The flag is not cleared anywhere in this class.
        silentRecording = true;
          
        //frame rate 
        videoFps = fps; 
          
        // Same settings as storeRecordingParameters, except format indexes FORMATS and quality
        // indexes QUALITY directly; the container is still picked later from the file's extension,
        // not from format.
        double playbackFpsAdjuster = getFrameRateAdjuster(animate); 
       
        //set codec/quality 
        videoFormat = new Format( 
                FormatKeys.EncodingKey, FORMATS.get(format), 
                VideoFormatKeys.DepthKey, DEFAULT_BIT_DEPTH, 
                VideoFormatKeys.QualityKey, QUALITY.get(quality), 
                FormatKeys.FrameRateKey, new Rational(Math.round(videoFps * playbackFpsAdjuster), 1)); 

          
        videoFile=file;     
          
        //recording 
        if (animate) { 
            // Animation mode leaves capture to the subclass; free mode starts capture at once with
            // this as the end listener.
            animateSilently(); 
        } 
        else {
            videoCaptureManager.startVideoCapture(videoFps, this);
        }
    } 
    
    /**
     * Subclass hook that runs the animation for a silent recording.
     */
    public abstract void animateSilently();
    
    public void stopSilently(Vector<BufferedImage> frames) {
        // Writes on the calling thread, unlike stop(), which uses a worker thread.
        doProcessVideoCaptureFrames(frames);
    } 
    
    public void stopSilentRecording() {
        // Ends capture and writes the frames on the calling thread.
        doProcessVideoCaptureFrames(videoCaptureManager.endVideoCapture());
    }
    
    public boolean isSilent() {
        return silentRecording;
    }
      
    //********************************************************************
    //private methods
    //********************************************************************    
    private void createUI() { 
        JLabel formatsLabel = new JLabel("Format: "); 
        // Format changes reach actionPerformed's fallback branch; the quality and FPS boxes have
        // no listener and are only read when recording starts.
        formatsBox = new JComboBox<String>(CollectionUtilities.array(OPTION_FORMATS)); 
        formatsBox.addActionListener(this); 
         
        JLabel qualityLabel = new JLabel("Quality: "); 
        qualityBox = new JComboBox<String>(CollectionUtilities.array(OPTION_QUALITY)); 
         
        JLabel fpsLabel = new JLabel("FPS: "); 
        fpsBox = new JComboBox<String>(CollectionUtilities.array(OPTION_FPS)); 
         
        JPanel formatPanel = new JPanel(); 
        formatPanel.setLayout(new BoxLayout(formatPanel, BoxLayout.X_AXIS));       
        formatPanel.add(formatsLabel); 
        formatPanel.add(formatsBox); 
        formatPanel.add(Box.createHorizontalStrut(PADDING)); 
        formatPanel.add(qualityLabel); 
        formatPanel.add(qualityBox); 
        formatPanel.add(Box.createHorizontalStrut(PADDING)); 
        formatPanel.add(fpsLabel); 
        formatPanel.add(fpsBox); 
         
        // Play/Show availability follows the typed path after every key.
        KeyAdapter keyListener = new KeyAdapter() { 
            @Override 
            public void keyReleased(KeyEvent ke) { 
                updateEnabled(); 
            } 
        }; 
        videoFileText = new MangoTextField("", 25, keyListener, false, true);
        // Pinning minimum and maximum to the preferred size stops BoxLayout from stretching the
        // field.
        videoFileText.setMinimumSize(videoFileText.getPreferredSize()); 
        videoFileText.setMaximumSize(videoFileText.getPreferredSize()); 
         
        JButton videoFileSelectButton = new JButton("Select..."); 
        videoFileSelectButton.setActionCommand(ACTION_SELECT_FILE); 
        videoFileSelectButton.addActionListener(this); 
        // makeVideoFile reads the formats box, so it must already exist; at this point index 0
        // gives the ".avi" extension.
        videoFileText.setText(makeVideoFile().toString()); 
         
        JPanel filePanel = new JPanel(); 
        filePanel.setLayout(new BoxLayout(filePanel, BoxLayout.X_AXIS));       
        filePanel.add(new JLabel("File: ")); 
        filePanel.add(videoFileText); 
        filePanel.add(videoFileSelectButton); 
         
        autoButton  = new JRadioButton(); 
        JLabel autoLabel = new JLabel("Animate "); 
         
        // Clicking the label triggers the radio button, which fires actionPerformed like a direct
        // click.
        autoLabel.addMouseListener(new MouseAdapter() { 
            @Override 
            public void mousePressed(MouseEvent me) { 
                autoButton.doClick(); 
            } 
        });  
         
        // The radio button's event falls to the fallback branch, so labels are refreshed when the
        // mode changes.
        autoButton.addActionListener(this); 
         
        autoSlicesLabel = new JLabel(); 
        // The slice label acts as a second click target for Animate.
        autoSlicesLabel.addMouseListener(new MouseAdapter() { 
            @Override 
            public void mousePressed(MouseEvent me) { 
                autoButton.doClick(); 
            } 
        });  
      
        JPanel autoPanel = new JPanel(); 
        autoPanel.setLayout(new BoxLayout(autoPanel, BoxLayout.X_AXIS));       
        autoPanel.add(autoButton); 
        autoPanel.add(autoLabel); 
        autoPanel.add(autoSlicesLabel); 
        autoPanel.add(Box.createHorizontalStrut(16)); 
        autoPanel.add(Box.createHorizontalGlue()); 
         
        recorderButton  = new JRadioButton(); 
        recorderLabel = new JLabel(); 
         
        recorderLabel.addMouseListener(new MouseAdapter() { 
            @Override 
            public void mousePressed(MouseEvent me) { 
                recorderButton.doClick(); 
            } 
        });  
        // Selecting the free mode also falls through to the label refresh.
        recorderButton.addActionListener(this);       
        
        JPanel recorderPanel = new JPanel(); 
        recorderPanel.setLayout(new BoxLayout(recorderPanel, BoxLayout.X_AXIS));       
        recorderPanel.add(recorderButton); 
        recorderPanel.add(recorderLabel); 
        recorderPanel.add(Box.createHorizontalGlue()); 
            
        // The group makes Animate and free recording exclusive; Animate starts selected.
        ButtonGroup group = new ButtonGroup(); 
        group.add(autoButton); 
        group.add(recorderButton); 
        autoButton.setSelected(true); 
         
        playFileButton = new JButton("Play Video"); 
        playFileButton.setActionCommand(ACTION_PLAY); 
        playFileButton.addActionListener(this); 
         
        showFileButton = new JButton("Show File"); 
        showFileButton.setActionCommand(ACTION_SHOW); 
        showFileButton.addActionListener(this); 
         
        recordButton = new JButton("Record"); 
        recordButton.setActionCommand(ACTION_RECORD); 
        recordButton.addActionListener(this); 
        // A fixed 100-pixel width keeps the button steady while its text switches between
        // "Record", "Stop |" and "Processing".
        recordButton.setPreferredSize(new Dimension(100, recordButton.getPreferredSize().height)); 
        recordButton.setMinimumSize(recordButton.getPreferredSize()); 
        recordButton.setMaximumSize(recordButton.getPreferredSize()); 
         
        JPanel buttonPanel = new JPanel(); 
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));          
        buttonPanel.add(playFileButton); 
        buttonPanel.add(showFileButton); 
        buttonPanel.add(Box.createHorizontalGlue()); 
        buttonPanel.add(recordButton); 
                   
        infoLabel = new JLabel("", JLabel.CENTER); 
        infoLabel.setForeground(Color.GRAY); 
         
        JPanel infoPanel = new JPanel(); 
        infoPanel.setLayout(new BoxLayout(infoPanel, BoxLayout.X_AXIS));       
        infoPanel.add(infoLabel); 
 
        // Runs only after every widget exists: the subclass fills the labels, Play/Show follow the
        // default path, and formatChanged applies index 0, a compressable format, so quality stays
        // enabled.
        updateLabels(); 
        updateEnabled(); 
        formatChanged(); 
        // Selects "30", which is already the first entry.
        fpsBox.setSelectedItem(String.valueOf(RECOMMENDED_FPS)); 
          
        JPanel mainPanel = new JPanel(); 
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS)); 
        mainPanel.setBorder(BorderFactory.createEmptyBorder(PADDING, PADDING, PADDING, PADDING)); 
        mainPanel.add(formatPanel); 
        mainPanel.add(Box.createVerticalStrut(PADDING)); 
        mainPanel.add(autoPanel); 
        mainPanel.add(recorderPanel); 
        mainPanel.add(Box.createVerticalStrut(PADDING)); 
        mainPanel.add(filePanel); 
        mainPanel.add(Box.createVerticalStrut(PADDING)); 
        mainPanel.add(buttonPanel); 
        mainPanel.add(Box.createVerticalStrut(PADDING)); 
        mainPanel.add(infoPanel); 
        mainPanel.add(Box.createVerticalStrut(PADDING));                 
        getContentPane().add(mainPanel, BorderLayout.CENTER); 
          
        setTitle(NAME + ": " + viewer.getImageTitle()); 
        viewer.associatePluginWindow(NAME, this); 
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE); 
        // pack must come before the location lookup, which needs the final window size.
        pack(); 
          
        setLocation(viewer.findGoodPluginWindowLocation(getSize()));        
        setResizable(false); 
        setVisible(true);        
        // Initial focus goes to Select... rather than the path field.
        videoFileSelectButton.requestFocusInWindow();
    } 

    /** Writes the captured frames to the video file. */
    private void doProcessVideoCaptureFrames(Vector<BufferedImage> frames) {         
        // Null or empty input writes nothing; in that case videoFormat and videoFile keep their
        // values.
        if (frames == null || frames.size() == 0) { 
            return; 
        } 
        
        // Typed as Object because either writer class may be created; shared calls cast it to
        // MovieWriter.
        Object writer = null;
          
        //set to "Processing ..." if not silently recording
        if (!silentRecording) {
            // This may run on a worker thread, so the button change is queued on the event thread.
            SwingWidgetUtilities.invokeLaterSafely(new Runnable() { 
                @Override 
                public void run() { 
                    recordButton.setEnabled(false); 
                    recordButton.setText("Processing"); 
                } 
            }); 
        }
          
        ProgressMeter mipb = viewer.makeProgressMeter();
        mipb.setDescription("Processing Video"); 
        // Sized by the frame count and advanced once for each frame written.
        mipb.start(0, 0, frames.size()); 
          
        //write movie 
        try { 
            // Container chosen by the name's ending, case-sensitive: "scan.avi" uses AVIWriter,
            // "scan.mov" QuickTime, and "scan.AVI" or "scan.mp4" throws, is logged and writes no
            // file.
            if (videoFile.getName().endsWith(EXT_AVI)) { 
                writer = new AVIWriter(videoFile); 
            } 
            else if (videoFile.getName().endsWith(EXT_MOV)) { 
                writer = new QuickTimeWriter(videoFile);   
            } 
            else { 
                throw new UnsupportedOperationException("Only AVI and MOV containers are accepted."); 
            } 
              
            //store the resolution for the video dimensions 
            Dimension frameSize = videoCaptureManager.getVideoFrameDimensions(); 
              
            // Adds media type, width and height in front of the encoding, depth, quality and rate
            // chosen when recording started.
            videoFormat = videoFormat.prepend( 
                    FormatKeys.MediaTypeKey, FormatKeys.MediaType.VIDEO, 
                    VideoFormatKeys.WidthKey, frameSize.width, 
                    VideoFormatKeys.HeightKey, frameSize.height); 
              
            ((MovieWriter)writer).addTrack(videoFormat); 
            // Only the AVI writer takes a palette.
            if (writer instanceof AVIWriter) { 
                ((AVIWriter)writer).setPalette(0, frames.get(0).getColorModel()); 
            } 
              
            // Each image goes to track 0 with duration 1, so playback speed comes only from the
            // stored rate: 300 frames at 15 fps play for 20 seconds.
            for (BufferedImage image : frames) { 
                if (writer instanceof AVIWriter) { 
                    ((AVIWriter)writer).write(0, image, 1); 
                } 
                else { 
                    ((QuickTimeWriter)writer).write(0, image, 1); 
                } 
                // One step per frame written.
                mipb.setValue(mipb.getCurrent() + 1); 
            } 
        } 
        catch (IOException ex) { 
            // I/O and container errors are logged, not thrown; the finally block still closes the
            // writer and fills the progress meter.
            AppLogger.error(ex);
        } 
        catch (UnsupportedOperationException ex) { 
            AppLogger.error(ex); 
        } 
        finally { 
            //cleanup 
            try { 
                // The writer is null when the extension was rejected, so there is nothing to
                // close.
                if (writer != null) { 
                    ((MovieWriter)writer).close(); 
                } 
            } 
            catch (IOException ex) { 
                AppLogger.error(ex);
            } 
              
            // Moves the meter to its end even after a failure.
            mipb.setValue(mipb.getMax()); 
        } 
         
        //reset variables 
        videoFormat                     = null; 
        // Cleared so the next recording has to store its settings again.
        videoFile                  = null;          
        // Empties the caller's vector as well, releasing the images.
        frames.clear();
        
        JVMUtilities.clearGarbage(); 

        //stop "Processing..." if not silently recording
        if (!silentRecording) { 
            // Back on the event thread, Play/Show are re-checked now that the file may exist, and
            // Record becomes usable again.
            SwingWidgetUtilities.invokeLaterSafely(new Runnable() { 
                @Override 
                public void run() { 
                    updateEnabled();
                    recordButton.setEnabled(true); 
                    recordButton.setText("Record"); 
                } 
            }); 
        } 
    } 
      
    /** Lets the user specify a recording file. */
    private void editSaveFile() { 
        // The current path's folder and name seed the chooser.
        File videoFile = new File(videoFileText.getText()); 
        File saveFile = SaveFileDialog.showSaveFileChooser(this, videoFile.getParent(), videoFile.getName()); 
          
        // A null result leaves the typed path unchanged.
        if (saveFile != null) { 
            videoFileText.setText(saveFile.toString()); 
        } 
          
        updateEnabled(); 
        // Re-applies the format's extension, so choosing "scan.mov" while "AVI (MJPG)" is selected
        // becomes "scan.avi".
        formatChanged(); 
    } 
      
    /** Enables or disables options depending on the recording format. */
    private void formatChanged() { 
        // E.g. "AVI (PNG)" at index 1 is not compressable, so quality is reset to Full and the box
        // is disabled.
        boolean compressable = COMPRESSABLE.get(formatsBox.getSelectedIndex());
          
        if (!compressable) { 
            qualityBox.setSelectedIndex(0); 
        } 
          
        qualityBox.setEnabled(compressable); 
            
        //change extension 
        String file = videoFileText.getText(); 
        // Only a path containing a dot is rewritten: "/tmp/brain.avi" with "MOV (PNG)" becomes
        // "/tmp/brain.mov", while "brain" is left as typed.
        if (file.lastIndexOf('.') != -1) { 
            file = file.substring(0, file.lastIndexOf('.')); 
            file += EXTENSIONS.get(formatsBox.getSelectedIndex()); 
            videoFileText.setText(file); 
        } 
    } 
      
    /** Generates a default video file name. */
    private File makeVideoFile() { 
        // The image title plus the selected format's extension, e.g. title "brain" with index 0
        // gives "brain.avi".
        String filename = viewer.getImageTitle() + EXTENSIONS.get(formatsBox.getSelectedIndex()); 
        File imageDir = viewer.getLoadedFile().getParentFile(); 
        // The folder comes from the application's capturable location for the image's folder; the
        // result is passed through findUniqueFilename.
        File file = new File(viewer.getMango().getCapturableLocation(imageDir), filename);
          
        return FileUtilities.findUniqueFilename(file); 
    } 
      
    /** Plays the video file. */
    private void play() { 
        // Opens the path currently in the field, not the last recorded file.
        DesktopUtilities.openFile(new File(videoFileText.getText())); 
    } 
    
    /** Performs actions in a new thread. */
    private void processVideoCaptureFrames(final Vector<BufferedImage> frames) { 
        // Writing runs on its own thread so the event thread is not blocked while frames are
        // encoded.
        Thread workThread = new Thread(new Runnable() { 
            @Override 
            public void run() { 
                doProcessVideoCaptureFrames(frames); 
            } 
        }); 
          
        workThread.start(); 
    } 
      
    /**
     * Logs a script call with a filename expression, format index, quality index, fps text and
     * true for animate; unlike recordFree it neither stores settings nor starts capture here, but
     * hands control to animate().
     */
    protected void recordFlyThrough() { 
        //divergent recording for scripting 
        getRecordable().recordAction( 
                "captureVideoStart", 
                new String[] {viewer.getScriptObjectName() + ".makeFilename(\"" + EXTENSIONS.get(formatsBox.getSelectedIndex()) + "\")", String.valueOf(formatsBox.getSelectedIndex()), String.valueOf(qualityBox.getSelectedIndex()), fpsBox.getSelectedItem().toString(), ScriptUtils.convertBoolean(true)}, 
                true 
        ); 
          
        animate(); 
    } 
    
    /**
     * Supplies the recorder that receives the script actions logged on start and stop.
     */
    public abstract Recordable getRecordable();

    //********************************************************************
    //recording
    //********************************************************************
    /** Free record action. User can move and animate the viewer. */
    private void recordFree() { 
        //divergent recording for scripting 
        getRecordable().recordAction( 
                "captureVideoStart", 
                new String[] {viewer.getScriptObjectName() + ".makeFilename(\"" + EXTENSIONS.get(formatsBox.getSelectedIndex()) + "\")", String.valueOf(formatsBox.getSelectedIndex()), String.valueOf(qualityBox.getSelectedIndex()),  fpsBox.getSelectedItem().toString(), ScriptUtils.convertBoolean(false)}, 
                true 
        );
        
        //divergent recording for scripting 
        getRecordable().recordAction("pauseScriptForUserInput"); 
         
        //store user selected parameters and start capturing the viewer 
        storeRecordingParameters();         
        // Settings are stored first so the capture rate is already in videoFps; the script is
        // paused because the user decides when to stop.
        videoCaptureManager.startVideoCapture(videoFps, this);         
        // Starting the animation sets buttonAnimateTimer, so the next Record click stops the
        // recording.
        startRecordButtonAnimation(); 
    } 
          
    /** Reveals and selects the video file in the file browser. */
    private void showFile() { 
        DesktopUtilities.revealAndSelect(new File(videoFileText.getText())); 
    } 
      
    /** Animates the record button to show the system is recording. */
    private void startRecordButtonAnimation() { 
        // Cancels any earlier timer so only one animation runs.
        stopRecordButtonAnimation(); 
          
        TimerTask buttonAnimateTask = new TimerTask() { 
            @Override 
            public void run() { 
                SwingWidgetUtilities.invokeLaterSafely(new Runnable() { 
                    @Override 
                    public void run() {                           
                        // Every 500 ms the text steps "Stop |", "Stop /", "Stop -", "Stop \" and
                        // wraps from 3 back to 0; the index is not reset, so the next recording
                        // continues from where this one stopped.
                        recordButton.setText("Stop " + RECORD_ANIMATION_FRAME.get(recordingIndex)); 
                        recordingIndex++; 
                        recordingIndex %= RECORD_ANIMATION_FRAME.size(); 
                    } 
                }); 
            } 
        }; 
          
        buttonAnimateTimer = new Timer(); 
        // First tick at once, then every 500 ms; java.util.Timer ticks on its own thread, hence
        // the invokeLater above.
        buttonAnimateTimer.schedule(buttonAnimateTask, 0, 500); 
    } 
      
    /** Stops the record button animation. */
    private void stopRecordButtonAnimation() { 
        if (buttonAnimateTimer != null) { 
            // Cancel and null together, so isRecording turns false at once.
            buttonAnimateTimer.cancel(); 
            buttonAnimateTimer = null; 
        } 
          
        SwingWidgetUtilities.invokeLaterSafely(new Runnable() { 
            @Override 
            public void run() {
                // Null in silent mode, where no button exists.
                if (recordButton != null) {
                    recordButton.setText("Record"); 
                }
            } 
        }); 
    } 
      
    /** Enables the play and show buttons if the video file exists. */
    private void updateEnabled() { 
        // Skipped in silent mode, where the field and buttons may not exist.
        if (!silentRecording) { 
            File videoFile = new File(videoFileText.getText()); 
            // Availability is recomputed from the path on disk every time, not remembered.
            playFileButton.setEnabled(videoFile.exists()); 
            showFileButton.setEnabled(videoFile.exists()); 
        } 
    } 
  
    /** Whether this is recording or not. */
    public boolean isRecording() { 
        // True only between startRecordButtonAnimation and stopRecordButtonAnimation.
        return buttonAnimateTimer != null; 
    } 
}
