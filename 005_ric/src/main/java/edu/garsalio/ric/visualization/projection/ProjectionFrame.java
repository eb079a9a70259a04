/*
 * Shows a projection computed from an orthogonal viewer's volume in its own fixed-size window. The
 * constructor only stores its inputs. startBuild runs a ProjectionBuilder with a progress bar and
 * this frame as listener, and projectionsCompleted passes the result to the event thread. There
 * buildFinished picks a display range, builds the GUI with createGUI and shows the frame, so proj
 * stays null until the build completes. The content is kept square: one packing pass records the
 * frame's height and side insets, and later resizes derive both dimensions from a single width
 * clamped to the display. The frame also registers itself as a sticky window of the viewer and
 * keeps the shared toolbox updated on window and key events.
 */
package edu.garsalio.ric.visualization.projection;

import edu.garsalio.ric.mango.Constants;
import edu.garsalio.ric.mango.DisplayInfo;
import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.MangoExecutive;
import edu.garsalio.ric.mango.MangoSliceViewer;
import edu.garsalio.ric.mango.OrthogonalViewer;
import edu.garsalio.ric.mango.PlatformSpecificSafe;
import edu.garsalio.ric.mango.ViewerAssociated;
import edu.garsalio.ric.mango.viewerprojection.ProjectionData;
import edu.garsalio.ric.utilities.ProgressBar;
import edu.garsalio.ric.mango.components.progressbar.ProgressBarListener;
import edu.garsalio.ric.visualization.projection.building.BuildProjectionParameters;
import edu.garsalio.ric.visualization.projection.building.ProjectionBuilder;
import edu.garsalio.ric.visualization.projection.building.ProjectionBuilderListener;
import edu.garsalio.ric.volume.Volume;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class ProjectionFrame extends JFrame implements ViewerAssociated, ProjectionBuilderListener,
                                                       ComponentListener, KeyListener {

    /**
     * Read here only for the frame background color.
     */
    private MangoExecutive mango;//their MangoExecutive object

    private OrthogonalViewer viewer;//my viewer
    
    /**
     * Null until createGUI runs inside buildFinished.
     */
    private ProjectionView proj;

    private ProjectionFrameMenu menu;

    /**
     * Given to the builder in startBuild. buildFinished uses the parameters the builder hands back
     * instead.
     */
    private BuildProjectionParameters params;

    private ProgressBar progressBar;

    /**
     * Holds the whole frame height measured right after pack. doNewSize adds it, less 8, to the
     * content width to get the frame height.
     */
    private int heightDecorationSize;//calculated when created according to the platform
    /**
     * Sum of the left and right frame insets, added to the content width to get the frame width.
     */
    private int widthDecorationSize;
    
    public static final String NAME = "Projection";
    
    public static final Font MENU_FONT = new Font("SansSerif", Font.PLAIN, 11);//used for menu fonts
    
    /**
     * Zoom steps change the frame width by 10%, for example 500 becomes 550 when zooming in and
     * 450 when zooming out.
     */
    public static final double INCREMENT_FACTOR = 0.10;

    public static final int MINIMUM_WIDTH = 150;
    
    public static final int INNER_PAD = 4;
    
    private static final long serialVersionUID = 1L;

    /**
     * No components are built here; the GUI waits until the projection data exists.
     */
    public ProjectionFrame(MangoExecutive mango, OrthogonalViewer viewer, BuildProjectionParameters params) {
        
        this.mango = mango;
        
        this.viewer = viewer;
        
        this.params = params;

    }

    private void createGUI(BuildProjectionParameters params) {
        
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        
        Volume vol = viewer.getVolume();
        // Each dimension is resampled to the build resolution as voxel count times voxel size
        // divided by target spacing. For example, 256 voxels of size 1.0 at resX 2.0 gives 128.
        int xDim = (int)Math.round(vol.getXDim()*(vol.getXSize()/params.resX));
        int yDim = (int)Math.round(vol.getYDim()*(vol.getYSize()/params.resY));
        int zDim = (int)Math.round(vol.getZDim()*(vol.getZSize()/params.resZ));
        double xSize = params.resX;
        double ySize = params.resY;
        double zSize = params.resZ;
        
        // Plane 0 shows x against y, plane 1 x against z, and plane 2 y against z. The boolean is
        // true when axisOfRotation is 1 for plane 0, or 2 for planes 1 and 2.
        if(params.planeOfProjection == 0) {
            proj = new ProjectionView(viewer, xDim, yDim, xSize, ySize, params.axisOfRotation == 1, this);
        }
        else if(params.planeOfProjection == 1) {
            proj = new ProjectionView(viewer, xDim, zDim, xSize, zSize, params.axisOfRotation == 2, this);
        }
        else if(params.planeOfProjection == 2) {
            proj = new ProjectionView(viewer, yDim, zDim, ySize, zSize, params.axisOfRotation == 2, this);
        }
        
        mainPanel.add(proj);
        
        this.setTitle("Projection: "+viewer.getImageTitle());

        //add the stuff
        getContentPane().add(mainPanel, BorderLayout.CENTER);
        
        this.setBackground(mango.getPanelOutsideColor());
        
        this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

        addWindowListener(new WindowListener() {
            public void windowClosing(WindowEvent we) {
                // Undoes the addStickyWindow registration made at the end of createGUI.
                viewer.getViewerFrame().removeStickyWindow(proj);
            }
            public void windowActivated(WindowEvent we) {
                // The guard covers activation before proj has been created.
                if (proj != null) {
                    OrthogonalViewer.setCurrentOrthogonalViewer(proj.getViewer());
                    Mango.getInstance().getToolBox().updateFocusState();
                    Mango.getInstance().getToolBox().updateEnabledItems();
                }
            }
            public void windowClosed(WindowEvent we) {}
            public void windowDeactivated(WindowEvent we) {
                Mango.getInstance().getToolBox().updateTextFields();
                Mango.getInstance().getToolBox().closePopups();
            }
            public void windowDeiconified(WindowEvent we) {
                Mango.getInstance().getToolBox().setState(JFrame.NORMAL);
                Mango.getInstance().getToolBox().toFront();
                Mango.getInstance().getToolBox().updateFocusState();
                Mango.getInstance().getToolBox().updateEnabledItems();
            }
            public void windowIconified(WindowEvent we) {
                Mango.getInstance().getToolBox().updateFocusState();
                Mango.getInstance().getToolBox().updateEnabledItems();
            }
            public void windowOpened(WindowEvent we) {}
        });

        // The frame listens to its own moves and resizes to follow the viewer when sticky and to
        // redraw.
        this.addComponentListener(this);

        // The menu is built only after proj exists, because every action it creates holds proj.
        menu = new ProjectionFrameMenu(proj);
        
        this.setJMenuBar(menu.create());

        int size;
        
        // The starting width is the viewer's height when it is laid out wide, and its width
        // otherwise.
        if (viewer.isOrthoWide()) {
            size = viewer.getViewerSize().height;
        } else {
            size = viewer.getViewerSize().width;
        }

        setResizable(false);
        
        // The packing call ignores size and only measures the decoration fields. changeSize then
        // applies the clamped size, so the two calls must stay in this order.
        doNewSize(size, true);
        
        changeSize(size);
        
        this.setIconImage(Constants.APP_ICON.getImage());
        
        validate();
        
        //now set right
        Frame frame = viewer.getFrame();
        if (frame != null) {
            // The window is placed next to the viewer's frame when that frame exists.
            this.setLocation(DisplayInfo.getNextWindowLocation(
                frame, this.getSize(), null));
        }
        
        viewer.getViewerFrame().addStickyWindow(proj);
        
        proj.addKeyListener(this);
        
        viewer.associateWindow(this);
        
        // Focus goes to proj so that its key listener, this frame, receives the shortcuts.
        proj.requestFocusInWindow();
        proj.requestFocus();
        
    }
    
    //////////////////////////////////////////////////////
    //for implementing ViewerAssociated
    //////////////////////////////////////////////////////

    public MangoSliceViewer getViewer() {
        
        return viewer;
        
    }
    
    public JFrame getWindow() {
        
        return this;
        
    }

    public String getDescription() {
        
        return NAME;
        
    }
    
    //////////////////////////////////////////////////////
    //for launching and running projection stuff
    //////////////////////////////////////////////////////
    
    public void startBuild() {
        
        // The toolbox is cast to ProgressBarListener to receive the progress updates.
        progressBar = new ProgressBar((ProgressBarListener)viewer.getMangoExecutive().getToolBox(), "Building Projection");

        progressBar.setForceStart();
        
        ProjectionBuilder pb = new ProjectionBuilder(viewer, params);
        
        // This frame is passed as listener, so projectionsCompleted is called back with the
        // finished data.
        pb.project(progressBar, this);

    }

    //called on the event thread once the projections are completed
    private void buildFinished(ProjectionData pd, BuildProjectionParameters params) {
        
        float dataMax = pd.getMax();
        float dataMin = pd.getMin();
        float diff = dataMax - dataMin;
        float rangeMax, rangeMin;
        
        // By default the range is the middle half. For data from 0 to 100: rankType 0 gives 50 to
        // 100, rankType 1 gives 0 to 100, rankType 2 gives 0 to 50, and any other value keeps 25
        // to 75.
        rangeMax = (float)(dataMax - diff*0.25);
        rangeMin = (float)(dataMin + diff*0.25);
        
        if (params.rankType == 0) {
            rangeMax = dataMax;
            rangeMin = (float)(dataMin + diff*0.50);
        }
        else if (params.rankType == 1) {
            rangeMax = dataMax;
            rangeMin = dataMin;
        }
        else if (params.rankType == 2) {
            rangeMax = (float)(dataMax - diff*0.50);
            rangeMin = dataMin;
        }
        
        // The GUI must exist before the setters below, since createGUI creates proj.
        createGUI(params);
        
        // The same range becomes both the view's default and its current option values.
        proj.setDefaultMin(rangeMin);
        proj.setDefaultMax(rangeMax);
        
        proj.getOptions().setMin(rangeMin);
        proj.getOptions().setMax(rangeMax);
        
        proj.setData(pd);
        
        this.setVisible(true);
        this.toFront();
        this.repaint();

    }

    /**
     * Any requested width passes through checkSize before the frame is resized.
     */
    public void changeSize(int width) {
        
        doNewSize(checkSize(width), false);
        
    }

    //////////////////////////////////////////////////////
    //for implementing ProjectionBuilderListener
    //////////////////////////////////////////////////////

    public void projectionsCompleted(final ProjectionData pd, final BuildProjectionParameters params) {
        
        // buildFinished creates and shows Swing components, so it is queued on the event thread
        // with invokeLater.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                buildFinished(pd, params);
            }
        });
        
    }

    //////////////////////////////////////////////////////
    //for implementing ComponentListener
    //////////////////////////////////////////////////////

    public void componentHidden(ComponentEvent ce) {}
    public void componentMoved(ComponentEvent ce) {
        
        // While sticky, moving this window asks the viewer to run its sticky placement.
        if (proj.isSticky()) {
            proj.getViewer().doSticky();
        }
        
    }
    public void componentShown(ComponentEvent ce) {}

    public void componentResized(ComponentEvent ce) {
        
        // The projection is fitted to the square content area, the frame width less the side insets.
        proj.updateScreenTransform(getSize().width - widthDecorationSize);
        
        // The view is redrawn after each resize.
        proj.updateDisplay();
        
    }

    //////////////////////////////////////////////////////
    //for keeping track of the size of the window
    //////////////////////////////////////////////////////

    public void incrementSize() {
        
        // The rounded 10% step is clamped by checkSize, so repeated zooming stops at the display
        // limit or at MINIMUM_WIDTH.
        doNewSize(checkSize((int)Math.round((getSize().width + getSize().width*INCREMENT_FACTOR))), false);
        
    }

    public void decrementSize() {
        
        doNewSize(checkSize((int)Math.round((getSize().width - getSize().width*INCREMENT_FACTOR))), false);
        
    }
    
    public void maximize() {
        
        // Integer.MAX_VALUE always exceeds the cap, so the frame takes the largest width. It is
        // then moved to the top inset of its current display.
        doNewSize(checkSize(Integer.MAX_VALUE), false);
        
        setLocation(new Point(this.getLocation().x,
                              DisplayInfo.findInsetsOfDisplay(DisplayInfo.findCurrentDisplayIndex(this)).top));
        
    }

    private int checkSize(int currentWidth) {
        
        int displayIndex = DisplayInfo.findCurrentDisplayIndex(this);
        Dimension displaySize = DisplayInfo.findSizeOfDisplay(displayIndex);
        Insets displayInsets = DisplayInfo.findInsetsOfDisplay(displayIndex);

        //adding back the 8 pixels that doNewSize takes off the height
        int displayHeight = displaySize.height - (displayInsets.top + displayInsets.bottom);
        // The cap makes the resulting frame height, width plus heightDecorationSize minus 8, equal
        // the usable display height. Example: a 1080 display with insets 25 and 40 leaves 1015;
        // with heightDecorationSize 60, maxWidth is 963 and the frame height is 963+60-8, which is
        // 1015.
        int maxWidth = Math.round(displayHeight - heightDecorationSize + 8);
        
        // The upper bound is tested first, so if maxWidth is below MINIMUM_WIDTH a larger request
        // returns maxWidth.
        if (currentWidth > maxWidth) {
            currentWidth = maxWidth;
        }
        else if (currentWidth < MINIMUM_WIDTH) {
            currentWidth = MINIMUM_WIDTH;
        }
        
        return currentWidth;
        
    }

    private void doNewSize(int currentWidth, boolean doPack) {
        
        // With doPack the currentWidth argument is ignored; only the decoration sizes are
        // measured.
        if (doPack) {
            pack();
            heightDecorationSize = getSize().height;
            widthDecorationSize = getInsets().left+getInsets().right;
        }
        else {
            // The width gets the side insets added, and the height is the same content width plus
            // the packed height less 8.
            setSize(new Dimension(currentWidth+widthDecorationSize, currentWidth+heightDecorationSize-8));
        }
        
    }

    //////////////////////////////////////////////////////
    ///For implementing KeyListener
    //////////////////////////////////////////////////////

    public void keyPressed(KeyEvent ke) {

        int keyCode = ke.getKeyCode();

        // B toggles the image browser with no modifier. Equals zooms in, M iconifies and P takes a
        // picture, each only with Meta on Mac or Control on Windows and Unix.
        switch(keyCode) {
        case KeyEvent.VK_B:
            // An iconified browser is restored; otherwise its visibility is flipped.
            if (Mango.getInstance().getImageBrowser().getState() == JFrame.ICONIFIED) {
                Mango.getInstance().getImageBrowser().setState(JFrame.NORMAL);
            }
            else {
                Mango.getInstance().getImageBrowser().setVisible(!Mango.getInstance().getImageBrowser().isVisible());
            }
            Mango.getInstance().getToolBox().updateImageBrowserItem();
            break;
        case KeyEvent.VK_EQUALS:
            if ((ke.isMetaDown() && PlatformSpecificSafe.isMac) ||
                (ke.isControlDown() && (PlatformSpecificSafe.isWindows || PlatformSpecificSafe.isUnix))) {
                this.incrementSize();
            }
            break;
        case KeyEvent.VK_M:
            if ((ke.isMetaDown() && PlatformSpecificSafe.isMac) ||
                (ke.isControlDown() && (PlatformSpecificSafe.isWindows || PlatformSpecificSafe.isUnix))) {
                this.setState(JFrame.ICONIFIED);
            }
            break;
        case KeyEvent.VK_P:
            if ((ke.isMetaDown() && PlatformSpecificSafe.isMac) ||
                (ke.isControlDown() && (PlatformSpecificSafe.isWindows || PlatformSpecificSafe.isUnix))) {
                Mango.getInstance().getToolBox().takePicture();
            }
            break;
        }

    }

    public void keyReleased(KeyEvent ke) { }
    public void keyTyped(KeyEvent ke) { }
    
    public ProjectionView getProjectionView() {
        
        return proj;
        
    }

}
