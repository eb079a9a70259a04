package edu.garsalio.ric.mango;

import edu.garsalio.ric.utilities.DisplayNumberFormatter;
import edu.garsalio.ric.utilities.FrameHeaderPanel;
import edu.garsalio.ric.utilities.FrameHeaderPanelUser;
import edu.garsalio.ric.utilities.ProgressBar;
import edu.garsalio.ric.utilities.ProgressBarListener;
import edu.garsalio.ric.utilities.multiThumbSlider.MThumbSliderUser;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;
import javax.swing.event.MenuListener;
import javax.swing.event.PopupMenuListener;

/**
 * The toolbox frame registers itself as the listener for its own buttons, menus, popups, sliders
 * and progress bars.
 */
public class ToolBox extends JFrame implements
        MangoToolBox,ActionListener,ProgressBarListener,
        FrameHeaderPanelUser,PopupMenuListener,KeyListener,MenuListener,MThumbSliderUser,JSliderSpecialUser{

	

    /**Main viewer application object.*/
    private final Mango mango;

    /**The menu bar.*/
    private JMenuBar menu;

    /**Main panel for the mango frame.*/
    private JPanel mainPanel;

    /**Main panel for the mango frame, contains menu and panels.*/
    private JPanel mainPanelSub;

    /**Panel for progress bars in the bottom panel.*/
    private JPanel progressBarPanel;

    /**Top panel, contains labels and image.*/
    private JPanel topPanel;

    /**File menu*/
    private JMenu openMenu;

    /**Help menu*/
    private JMenu helpMenu;

    /**Options menu*/
    private JMenu optionsMenu;

    /**Window name menu*/
    private JMenu windowsMenu;

    /**Quit menu*/
    private JMenu quitMenu;

    /**Coordinate button.*/
    private JButton coordinatesButton;

    /**Button for displaying the roi tool bar.*/
    private JButton roiButton;

    /**Button for displaying the edit roi tool bar.*/
    private JButton roiEditButton;

    /**Button for displaying the overlay toolbar*/
    private JButton overlayButton;

    /**Button for displaying voi tool bar.*/
    private JButton voiButton;

    /**Button for camera options.*/
    private JButton cameraButton;

    /**Transform button.*/
    private JButton transformButton;

    /**Label for displaying mouse X location.*/
    private JLabel mouseX;

    /**Label for displaying mouse Y location.*/
    private JLabel mouseY;

    /**Label for displaying mouse Z location.*/
    private JLabel mouseZ;

    /**Label for displaying the intensity value of the image under the mouse.*/
    private JLabel mouseValue;

    /**Slider panel holds various GUI elements.*/
    private JPanel sliderPanel;



    /**Text box for editing the minimum value.*/
    private JTextField textFieldMin;

    /**Text box for editing the max value.*/
    private JTextField textFieldMax;

    /**Number formatter that the text fields use to format numbers.*/
    private DisplayNumberFormatter numberFormatter;

    /**DisplayNumberFormatter for formatting the mouse value (allows more characters).*/
    private DisplayNumberFormatter valueFormatter;

    /**The current viewer.*/
    protected OrthogonalViewer currentViewer;

    /**The current ToolBoxState.*/
    private ToolBoxState currentState;

    /**Panel for displaying windows buttons: closed, maximize, minimize, etc.*/
    private FrameHeaderPanel header;

    /**Pop up menu for draw, erase, move, trace, etc.*/
    private JPopupMenu popupROIEdit;

    /**Pop up menu for statistics, remove, remove all, etc.*/
    private JPopupMenu popupROI;

    /**Pop up menu for displaying options for colors, filtering.*/
    private JPopupMenu popupOverlay;

    /**Pop up menu for coordinate selection.*/
    private JPopupMenu popupCoordinate;

    /**The lookup table manager.*/
    private LookupTableManager lutManager;

    /**Layout for switching between the three bottom panels.*/
    private CardLayout cardLayout;

    /**The windows associated with this ToolBox.*/
    private final Vector<ToolBoxAssociated> associatedWindows = new Vector<ToolBoxAssociated>();

    /**Image for the baseIcon.*/
    private BufferedImage baseImage;

    /**Filtered version of baseImage, image shown in toolbox.*/
    private BufferedImage baseImageFiltered;

    /**Image data for baseImage.*/
    private int[] baseImageData;

    /**Images for the colored overlay icons.*/
    private BufferedImage[] overlayImages;

    /**Filtered version of overlayImages.*/
    private BufferedImage[] overlayImagesFiltered;

    /**Data for the overlay images.*/
    private int[][] overlayData;

    /**Icon for the display of the currently selected overlay channel.*/
    private ImageIcon baseImageIcon;

    /**Icon for the display of the overlay options in the pop menu.*/
    private ImageIcon[] overlayImageIcons;




    /**Paint mode used for the current viewer.*/
    private int roiPaintMode;

    /**Trace mode used for the current viewer.*/
    private int roiTraceMode;

    /**The default magic mode.*/
    private int roiMagicMode;

    /**Number of progress bars showing, when greater than 0 this is shown instead of the slider.*/
    private int progressBarsShowing;

    /**Length of the track of the slider, also the width of the lutImage.*/
    private int sliderTrackLength;

    /**Lookup table data*/
    private int[] lutData;

    /**True if the textFieldMin has a new value typed into it that is still pending.*/
    protected boolean textFieldMinTouched;

    /**textField max counterpart of textFieldMinTouched.*/
    protected boolean textFieldMaxTouched;

    /**True if the slider panel is showing the lookup table images that is in the slider panel.*/
    protected boolean lutPanelIsShowing;

    /**The lookup table, 10 pixels high and sliderTrackLength pixels wide.*/
    protected BufferedImage lutImage;

    /**Filtered version of lutImage*/
    protected BufferedImage lutImageFiltered;

    /**Dimension for the top tool bar.*/
    private static final Dimension START_SIZE_TOOLBAR_TOP = new Dimension(250,40);

    /**Dimension for the button panel toolbar.*/
    private static final Dimension START_SIZE_TOOLBAR_BUTTONS = new Dimension(250,35);

    /**Size for progress bars.*/
    private static final Dimension PROGRESS_BAR_DIMENSIONS = new Dimension(200,20);

    /**Icons for the coordinates button.*/
    public static final ImageIcon[] ICON_COORDINATES = new ImageIcon[]{
            new ImageIcon(ToolBox.class.getResource("images/icon_coordinate_index.gif")),
            new ImageIcon(ToolBox.class.getResource("images/icon_coordinate_origin.gif")),
            new ImageIcon(ToolBox.class.getResource("images/icon_coordinate_world.png"))
    };

    /**Icons for the ROI vs VOI button.*/
    public static final ImageIcon[] ICON_ROI_VOI = new ImageIcon[]{
            new ImageIcon(ToolBox.class.getResource("images/icon_roi.gif")),
            new ImageIcon(ToolBox.class.getResource("images/icon_voi.gif"))
    };

    /**Icons for camera button*/
    public static final ImageIcon[] ICON_CAMERA = new ImageIcon[]{
            new ImageIcon(ToolBox.class.getResource("images/icon_camera.gif")),
            new ImageIcon(ToolBox.class.getResource("images/icon_camera_pressed.gif"))
    };

    /**
     * Both entries are the same image, so either index shows the same icon.
     */
    public static final ImageIcon[] ICON_TRANSFORM_NONE = new ImageIcon[]{
            new ImageIcon(ToolBox.class.getResource("images/icon_no_transform.png")),
            new ImageIcon(ToolBox.class.getResource("images/icon_no_transform.png"))
    };

    /**
     * Sets up all of the components.
     */
    public void makeComponents() {
        roiPaintMode = 1;
        roiTraceMode = 7;
        roiMagicMode = 12;

        numberFormatter = new DisplayNumberFormatter();
        valueFormatter = new DisplayNumberFormatter(1);

        // Components in topPanelIn are placed by explicit X, Y and width springs rather than by
        // flow.
        SpringLayout spl = new SpringLayout();	//topPanelIn has a spring layout

        topPanel = new JPanel(new GridLayout(1,1));
        topPanel.setPreferredSize(START_SIZE_TOOLBAR_TOP);
        topPanel.setBackground(Constants.BACKGROUND_COLOR);
        topPanel.setBorder(BorderFactory.createEmptyBorder(2,4,2,4));

        JPanel topPanelIn = new JPanel();	//holds the spl
        topPanelIn.setBackground(Color.BLACK);
        topPanelIn.setLayout(spl);		//can anchor components in this panel

        topPanel.add(topPanelIn);	//labels will be children of this panel

        // These read back the size set above, 250x40, before any layout has run. The spring
        // constants below are fixed pixel values taken from them.
        int topPanelWidth = (int) topPanel.getPreferredSize().getWidth();
        int topPanelHeight = (int) topPanel.getPreferredSize().getHeight();

        //create the buttons

        coordinatesButton = new JButtonSquare(ICON_COORDINATES[0],this.mango);
        // Each action command is the string this ToolBox receives in its ActionListener callback,
        // so renaming one here means changing it there too.
        coordinatesButton.setActionCommand("coordinatesButtonToggle");
        coordinatesButton.setBackground(Constants.BACKGROUND_COLOR);
        // None of the buttons take keyboard focus, so clicking them leaves focus where it was.
        coordinatesButton.setFocusable(false);
        coordinatesButton.addActionListener(this);
        coordinatesButton.setEnabled(true);
        coordinatesButton.setPreferredSize(Constants.BUTTON_SIZE);
        coordinatesButton.setMaximumSize(Constants.BUTTON_SIZE);
        coordinatesButton.setMinimumSize(Constants.BUTTON_SIZE);

        roiButton = new JButtonSquare(ICON_ROIS[0],this.mango);
        roiButton.setActionCommand("roiButtonToggle");
        roiButton.setBackground(Constants.BACKGROUND_COLOR);
        roiButton.setFocusable(false);
        roiButton.addActionListener(this);
        roiButton.setEnabled(true);
        roiButton.setPreferredSize(Constants.BUTTON_SIZE);
        roiButton.setMaximumSize(Constants.BUTTON_SIZE);
        roiButton.setMinimumSize(Constants.BUTTON_SIZE);

        roiEditButton = new JButtonSquare(ICON_EDIT_ROI[0],this.mango);
        roiEditButton.setActionCommand("roiEditButtonToggle");
        roiEditButton.setBackground(Constants.BACKGROUND_COLOR);
        roiEditButton.setFocusable(false);
        roiEditButton.addActionListener(this);
        roiEditButton.setEnabled(true);
        roiEditButton.setPreferredSize(Constants.BUTTON_SIZE);
        roiEditButton.setMaximumSize(Constants.BUTTON_SIZE);
        roiEditButton.setMinimumSize(Constants.BUTTON_SIZE);

        overlayButton = new JButtonSquare(null,this.mango);
        overlayButton.setActionCommand("overlayButtonToggle");
        overlayButton.setBackground(Constants.BACKGROUND_COLOR);
        overlayButton.setFocusable(false);
        overlayButton.addActionListener(this);
        overlayButton.setEnabled(true);
        overlayButton.setPreferredSize(Constants.BUTTON_SIZE);
        overlayButton.setMaximumSize(Constants.BUTTON_SIZE);
        overlayButton.setMinimumSize(Constants.BUTTON_SIZE);

        voiButton = new JButtonSquare(ICON_ROI_VOI[1],this.mango);	//start in VOI mode
        voiButton.setActionCommand("voiButtonToggle");
        voiButton.setBackground(Constants.BACKGROUND_COLOR);
        voiButton.setFocusable(false);
        voiButton.addActionListener(this);
        voiButton.setEnabled(true);
        voiButton.setPreferredSize(Constants.BUTTON_SIZE);
        voiButton.setMaximumSize(Constants.BUTTON_SIZE);
        voiButton.setMinimumSize(Constants.BUTTON_SIZE);

        transformButton = new JButtonSquare(ICON_TRANSFORM_NONE[0],this.mango);
        transformButton.setActionCommand("transformButtonToggle");
        transformButton.setBackground(Constants.BACKGROUND_COLOR);
        transformButton.setFocusable(false);
        transformButton.addActionListener(this);
        transformButton.setEnabled(true);
        transformButton.setPreferredSize(Constants.BUTTON_SIZE);
        transformButton.setMaximumSize(Constants.BUTTON_SIZE);
        transformButton.setMinimumSize(Constants.BUTTON_SIZE);

        cameraButton = new JButtonSquare(ICON_CAMERA[0],false,this.mango);
        // The pressed icon shows only while the mouse button is held down.
        cameraButton.setPressedIcon(ICON_CAMERA[1]);
        cameraButton.setActionCommand("cameraButton");
        cameraButton.setBackground(Constants.BACKGROUND_COLOR);
        cameraButton.setFocusable(false);
        cameraButton.addActionListener(this);
        cameraButton.setEnabled(true);
        cameraButton.setPreferredSize(Constants.BUTTON_SIZE);
        cameraButton.setMaximumSize(Constants.BUTTON_SIZE);
        cameraButton.setMinimumSize(Constants.BUTTON_SIZE);

        //clear the selection mode when the mouse enters the button
        cameraButton.addMouseListener(new MouseAdapter(){
            @Override
            public void mouseEntered(MouseEvent me){
                setSelectionMode(0);
            }

        });


        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        buttonPanel.setPreferredSize(START_SIZE_TOOLBAR_BUTTONS);
        buttonPanel.add(overlayButton);
        buttonPanel.add(transformButton);
        buttonPanel.add(coordinatesButton);
        buttonPanel.add(voiButton);
        buttonPanel.add(roiButton);
        buttonPanel.add(roiEditButton);
        buttonPanel.add(cameraButton);
        buttonPanel.setBackground(Color.WHITE);



        //create XYZ labels	positions
        mouseX = new JLabel();
        mouseX.setForeground(Constants.MOUSE_LABEL_COLOR_ORANGE);
        mouseX.setFont(new Font("SansSerif", Font.BOLD, 12));

        mouseY = new JLabel();
        mouseY.setForeground(Constants.MOUSE_LABEL_COLOR_ORANGE);
        mouseY.setFont(new Font("SansSerif", Font.BOLD, 12));

        mouseZ = new JLabel();
        mouseZ.setForeground(Constants.MOUSE_LABEL_COLOR_ORANGE);
        mouseZ.setFont(new Font("SansSerif", Font.BOLD, 12));

        //the mouse value, bold and 12 point
        mouseValue = new JLabel();
        mouseValue.setForeground(Color.WHITE);
        mouseValue.setFont(new Font("SansSerif", Font.BOLD, 12));
        mouseValue.setBorder(BorderFactory.createEmptyBorder(0,4,0,0));

        JLabel xLabelLeft = new JLabel("x");
        JLabel yLabelLeft = new JLabel("y");
        JLabel zLabelLeft = new JLabel("z");
        JLabel  vLabelLeft = new JLabel("   ");	//blank

        JLabel xLabelRight = new JLabel("x");
        JLabel yLabelRight = new JLabel("y");
        JLabel zLabelRight = new JLabel("z");
        JLabel vLabelRight = new JLabel("   ");	//blank

        xLabelLeft.setForeground(Color.WHITE);
        yLabelLeft.setForeground(Color.WHITE);
        zLabelLeft.setForeground(Color.WHITE);
        vLabelLeft.setForeground(Color.WHITE);
        xLabelRight.setForeground(Color.WHITE);
        yLabelRight.setForeground(Color.WHITE);
        zLabelRight.setForeground(Color.WHITE);
        vLabelRight.setForeground(Color.WHITE);

        //create small panels (2 rows each) for the x,y,z components
        JPanel mousePanelX = new JPanel(new GridLayout(2,1));
        mousePanelX.add(xLabelRight);
        mousePanelX.add(mouseX);		//mouseX is the actual value under mouse label
        mousePanelX.setBackground(Color.BLACK);
        mousePanelX.setBorder(BorderFactory.createEmptyBorder(0,4,0,0));

        JPanel mousePanelY = new JPanel(new GridLayout(2,1));
        mousePanelY.add(yLabelRight);
        mousePanelY.add(mouseY);		//mouseY is the actual value under mouse label
        mousePanelY.setBackground(Color.BLACK);
        mousePanelY.setBorder(BorderFactory.createEmptyBorder(0,4,0,0));

        JPanel mousePanelZ = new JPanel(new GridLayout(2,1));
        mousePanelZ.add(zLabelRight);
        mousePanelZ.add(mouseZ);		//mouseZ is the actual value under mouse label
        mousePanelZ.setBackground(Color.BLACK);
        mousePanelZ.setBorder(BorderFactory.createEmptyBorder(0,4,0,0));

        //mousePanel will contain the 3 small component panels for x,y,z

        JPanel mousePanel = new JPanel(new GridLayout(1,3));
        mousePanel.add(mousePanelX);
        mousePanel.add(mousePanelY);
        mousePanel.add(mousePanelZ);

        //add the mouse panel to the inner top panel (which itself has a springLayout)
        topPanelIn.add(mousePanel);
        SpringLayout.Constraints mouseConstraints = spl.getConstraints(mousePanel);
        mouseConstraints.setX(Spring.constant(0));
        mouseConstraints.setY(Spring.constant(0));
        // With a width of 250, the coordinates get 250*3/5 = 150 pixels.
        mouseConstraints.setWidth(Spring.constant((topPanelWidth*3)/5));	//put in 3/5 of the space

        topPanelIn.add(mouseValue);	//draw the mouse value next to the coordinates
        SpringLayout.Constraints mouseVConstraints = spl.getConstraints(mouseValue);
        // This divides before multiplying, unlike the width above. At 250 both give 150, but at
        // 252 this gives 150 while the width gives 151, leaving a one-pixel overlap.
        mouseVConstraints.setX(Spring.constant((topPanelWidth/5)*3));
        // For a height of 40, (int)(40/3.5) = 11, so the value label sits about a quarter of the
        // way down.
        mouseVConstraints.setY(Spring.constant((int)(topPanelHeight/3.5)));	//put y at slightly less than 1/2way down
        // For a width of 250, the value label gets 100 pixels, filling the row after the 150-pixel
        // coordinate panel.
        mouseVConstraints.setWidth(Spring.constant((topPanelWidth*2)/5));	//put in 2/5 of the space

        // This is also the width of both lookup table images, so it must be set before they are
        // allocated.
        sliderTrackLength = 128;
        lutImage = new BufferedImage(sliderTrackLength,10,BufferedImage.TYPE_INT_ARGB);
        lutImageFiltered = new BufferedImage(sliderTrackLength,10,BufferedImage.TYPE_INT_ARGB);
        // getData returns the image's backing array, so writing into lutData changes lutImage
        // directly, with no copy.
        lutData = ((DataBufferInt)lutImage.getRaster().getDataBuffer()).getData();
        lutManager = LookupTableManager.createLookupTableManager(0,true);
        lutManager.initLUT();



        // Both the lookup table manager and lutData exist before the image is initialised. The
        // slider is made before the table is updated and redrawn.
        initializeLUTImage();

        //create the base slider
        makeDefaultSlider();

        lutManager.updateLUT();
        updateLUTImage();


        //21x21 image for the baseIcon
        baseImage = new BufferedImage(21,21,BufferedImage.TYPE_INT_ARGB);
        baseImageFiltered = new BufferedImage(21,21,BufferedImage.TYPE_INT_ARGB);
        // This is a live pixel array of baseImage, in the same way as lutData.
        baseImageData = ((DataBufferInt)baseImage.getRaster().getDataBuffer()).getData();

        initializeBaseImageLUTImage();


        //21x21 images, 1 for each of the eight overlay colors
        overlayImages = new BufferedImage[8];
        overlayImagesFiltered = new BufferedImage[8];
        overlayData = new int[8][];
        overlayImageIcons = new ImageIcon[8];

        for(int ctr=0;ctr<8;ctr++){
            overlayImages[ctr] = new BufferedImage(21,21,BufferedImage.TYPE_INT_ARGB);
            overlayImagesFiltered[ctr] = new BufferedImage(21,21,BufferedImage.TYPE_INT_ARGB);
            overlayData[ctr] = ((DataBufferInt)overlayImages[ctr].getRaster().getDataBuffer()).getData();
            // Each icon wraps the filtered image rather than the raw one. Redrawing into the
            // filtered image changes what the icon shows without building a new icon.
            overlayImageIcons[ctr] = new ImageIcon(overlayImagesFiltered[ctr]);
        }

        initializeOverlayImageLUTImages();
        updateBaseImageIconLUTImage();

        // Built after updateBaseImageIconLUTImage so that the icon wraps the filtered image it
        // fills.
        baseImageIcon = new ImageIcon(baseImageFiltered);


        overlayButton.setIcon(baseImageIcon);	//addIcon to the button, not lutImage

        header = new FrameHeaderPanel(this,15);

        //make the popups and menu
        makeMenu();
        makeROIEditPopupMenu();
        makeROIPopupMenu();
        makeOverlayPopupMenu();
        makeCoordinatePopupMenu();
        makeLabelsPanel();


        updateMouseLabelOutOfBounds(true);

        mainPanelSub = new JPanel();
        mainPanelSub.setLayout(new BoxLayout(mainPanelSub,BoxLayout.Y_AXIS));
        mainPanelSub.setBackground(Constants.BACKGROUND_COLOR);

        // BoxLayout stacks children in the order added, so this order is the top-to-bottom order
        // on screen. The menu bar is a plain child here rather than set with setJMenuBar, so it
        // sits inside the etched border below the custom header.
        mainPanelSub.add(menu);
        mainPanelSub.add(Box.createVerticalStrut(2));
        mainPanelSub.add(topPanel);
        mainPanelSub.add(buttonPanel);
        mainPanelSub.add(sliderPanel);
        mainPanelSub.setBorder(BorderFactory.createEtchedBorder());



        mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.setBackground(Constants.BACKGROUND_COLOR);

        // The header stands in for the native title bar, which is removed by setUndecorated below.
        mainPanel.add(header);
        mainPanel.add(mainPanelSub);


        // Key events arrive only while the frame is focusable, which updateFocusState allows only
        // when no viewer is open.
        addKeyListener(this);

        // Everything starts disabled until a state is set.
        setEnabledItems(false,false);		//no elements enabled, at the start

        setLocation(DisplayInfo.getDefaultLocation());
        getContentPane().add(mainPanel, BorderLayout.CENTER);



        setIconImage(Constants.APP_ICON.getImage());
        setTitle("Mango");
        // Closing the frame calls the overridden dispose, which ends the whole program.
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        setResizable(false);
        // setUndecorated must come before pack(). Once pack() makes the frame displayable, AWT
        // throws IllegalComponentStateException.
        setUndecorated(true);
        validate();
        pack();

        //call updateFocusState, now that things are set up
        updateFocusState();
        updateTextFieldState();
        repaint();

    }


    /**Exits the program if it isn't already exiting.*/
    @Override
    public void dispose(){
        // An exit starts only if one is not already in progress. super.dispose is not called, so
        // closing this frame always goes through mango.exitProgram.
        if (!mango.isExiting()){	//mango isn't exiting, this window was closed from the frame header or something
            mango.exitProgram();
        }
    }





    //FrameHeaderPanelUser methods

    /**Implement the FrameHeaderPanelUser's methods.*/
    public void headerPanelClicked(){
        // The viewer frame is raised first and the toolbox second, so the toolbox ends up above
        // its viewer. With no current viewer a click does nothing.
        if (currentViewer!=null){
            currentViewer.getFrame().toFront();
            toFront();
        }
    }

    public void headerPanelDoubleClicked(){	//not used
    }

    public void headerPanelShiftClicked(){
    }

    /**Enables items according to whether there is a current state and whether it shows slices.*/
    public void updateEnabledItems(){
        boolean hasState = currentState!=null;
        // This is false when there is no state, so slice-only items are disabled along with
        // everything else.
        boolean isSliceViewer = hasState && !currentState.isSurfaceOnly;
        setEnabledItems(hasState, isSliceViewer);
    }

    /**The toolbox only takes focus while there is no viewer open.*/
    public void updateFocusState(){
        // Frame.getState() returns 1 (ICONIFIED) while minimized, so focusability is left alone
        // until the window is restored. The menu colours below are reset in either case.
        if (getState()!=1){
            if (Mango.hasMangoViewer()){
                // Once a viewer exists, the toolbox stops taking window focus so that keystrokes
                // reach the viewer. When no viewer is left, the branch below makes it focusable
                // again and pulls it to the front.
                if (getFocusableWindowState()){
                    setFocusableWindowState(false);
                    if (isFocusableWindow()){
                        setVisible(false);
                        setVisible(true);
                    }
                    // The text fields cannot be edited after the window loses focusability, so any
                    // value typed but not yet applied is dropped here.
                    textFieldMaxTouched = false;
                    textFieldMinTouched = false;
                }
            }else if (!getFocusableWindowState()){
                setFocusableWindowState(true);
                if (!isFocusableWindow()){
                    setVisible(false);
                    setVisible(true);
                }
                requestFocus();
                toFront();
            }
        }
        openMenu.setForeground(Color.BLACK);
        helpMenu.setForeground(Color.BLACK);
        optionsMenu.setForeground(Color.BLACK);
        windowsMenu.setForeground(Color.BLACK);
        quitMenu.setForeground(Color.BLACK);
    }

    protected Vector<ToolBoxAssociated> getAssociatedWindows(){
        return associatedWindows;
    }

    public void updateTextFieldState(){
        // The min and max fields are editable only while a state is selected.
        if (currentState!=null){
            textFieldMin.setEnabled(true);
            textFieldMax.setEnabled(true);
        }else{
            textFieldMin.setEnabled(false);
            textFieldMax.setEnabled(false);
        }
    }


    //ProgressBarListener

    /**
     * ToolBox acts as a listener for any progress bars created.
     * While progress bars are showing, the bottom panel displays them
     * instead of the slider or lookup table panel.
     */


    public boolean isProgressBarShowing(){
        // This is true only while at least one started bar has not yet finished.
        return progressBarsShowing>0;
    }

    public void updateBottomPanel(){
        // Progress bars outrank the lookup table panel, and that panel outranks the slider. The
        // card names must match the names the cards were added to sliderPanel under.
        if (progressBarsShowing>0){
            cardLayout.show(sliderPanel, "third");
        }else if (lutPanelIsShowing){
            cardLayout.show(sliderPanel, "second");
        }else{
            cardLayout.show(sliderPanel, "first");
        }
    }

    public Color getProgressBarBackgroundColor(){
        return Constants.BACKGROUND_COLOR;
    }

    public Dimension getProgressBarDimensions(){
        return PROGRESS_BAR_DIMENSIONS;
    }

    public void progressBarStarted(final ProgressBar progressBar){
        // Whichever thread reports progress, the panel and the counter are changed only on the
        // event dispatch thread. invokeAndWait blocks the caller until the bar is in place. If the
        // call fails, the counter is left unchanged.
        if (SwingUtilities.isEventDispatchThread()){
            progressBarPanel.add(progressBar);
            progressBarPanel.validate();
            progressBarsShowing++;
            updateBottomPanel();

        }else{	//run in the eventDispatchThread
            Runnable progressBarStartedRunnable =new Runnable(){
                public void run(){
                    progressBarPanel.add(progressBar);
                    progressBarPanel.validate();
                    progressBarsShowing++;
                    updateBottomPanel();
                }
            };
            try
            {
                SwingUtilities.invokeAndWait(progressBarStartedRunnable);
            }catch (Exception ex){
                ex.printStackTrace();
            };
        }


    }

    /**
     * Each call must pair with an earlier progressBarStarted for the same bar. An unmatched call
     * pushes the counter below zero, and a later start would then not bring up the progress card.
     */
    public void progressBarFinished(final ProgressBar progressBar){
        if (SwingUtilities.isEventDispatchThread()){
            // The counter drops before the card is chosen, so when the last bar finishes the
            // slider or lookup table card comes back. Failures of invokeAndWait below are ignored.
            progressBarsShowing--;
            updateBottomPanel();
            progressBarPanel.remove(progressBar);
            progressBarPanel.validate();
        }else{	//run in the eventDispatchThread
            Runnable progressBarFinishedRunnable =new Runnable(){
                public void run(){
                    progressBarsShowing--;
                    updateBottomPanel();
                    progressBarPanel.remove(progressBar);
                    progressBarPanel.validate();
                }
            };
            try
            {
                SwingUtilities.invokeAndWait(progressBarFinishedRunnable);
            }catch (Exception e){
            };
        }
    }



    /**Make sure all popups are closed.*/
    public void closePopups(){
        popupROIEdit.setVisible(false);
        popupROI.setVisible(false);
        popupOverlay.setVisible(false);
        popupCoordinate.setVisible(false);
    }

    /**Override set visible from Component to close all popups*/
    @Override
    public void setVisible(boolean bool){
        // closePopups uses all four popup menus, so this override must not run before
        // makeComponents has built them. It also closes them on every hide/show toggle made by
        // updateFocusState.
        closePopups();
        super.setVisible(bool);
    }


    /**
     * Clears the current state.
     */
    public void clearCurrentState(){
        clearCurrentState(true);
    }

    public void setSurfaceOnlyState(){
        clearCurrentState(false);
    }

};
