/*
 * Hosts a surface renderer's OpenGL canvas in a non-resizable window whose size is derived from a
 * canvas width plus measured window decorations. The constructor packs once to measure the
 * decorations and then applies the requested width. Later size changes from keys, maximize and the
 * info panel toggle all go through doNewSize, and every path except the info panel toggle first
 * clamps through checkSize. Key presses map to viewer navigation, slice stepping, sizing and
 * function-key menu actions. Window and component events keep the shared toolbox in sync and
 * register or unregister the renderer as a sticky window of the viewer frame.
 */
package edu.garsalio.ric.visualization.surface;

import edu.garsalio.ric.mango.Constants;
import edu.garsalio.ric.mango.DisplayInfo;
import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.MangoSliceViewer;
import edu.garsalio.ric.mango.PlatformSpecificSafe;
import edu.garsalio.ric.mango.ViewerAssociated;
import edu.garsalio.ric.utilities.DisplayNumberFormatter;
import edu.garsalio.ric.utilities.Utilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

public class SurfaceFrame extends JFrame implements KeyListener, WindowListener, ViewerAssociated, ComponentListener {
    private static final long serialVersionUID = 1;
    private JLabel panInfoLabel;
    private JPanel infoPanel;
    private JLabel panLabel;
    private JLabel rotateLabel;
    private JLabel rotationInfoLabel;
    /**
     * True only while Shift is held; the renderer reads it through isMarkerMode when choosing its
     * cursor.
     */
    private boolean markerMode;
    private SurfaceFrameMenu menu;
    private SurfaceRenderer renderer;
    /**
     * Full packed frame height measured once in doNewSize's initial path; doNewSize and checkSize
     * add the canvas width to it.
     */
    private int heightDecorationSize;
    /**
     * Sum of the left and right frame insets, added to the canvas width to get the frame width.
     */
    private int widthDecorationSize;
    /**
     * Read by componentMoved to decide whether moving this window makes the viewer re-apply its
     * sticky layout.
     */
    private boolean sticky;
    /**
     * Lower clamp in checkSize for the canvas width.
     */
    public static final int MINIMUM_WIDTH = 150;
    public static final int INNER_PAD = 4;
    public static final Font LABEL_FONT = new Font(Font.SANS_SERIF, Font.BOLD, 12);
    public static final Color INFO_COLOR_LIGHT = new Color(16580014);
    public static final Color INFO_COLOR_DARK = new Color(13158);
    public static final String TITLE_PREFIX = "Surface";
    /**
     * Each increment or decrement step changes the size by 10% of the current frame width.
     */
    public static final double INCREMENT_FACTOR = 0.1d;
    public static final DisplayNumberFormatter FORMATTER = new DisplayNumberFormatter(2, true);

    public SurfaceFrame(SurfaceRenderer sRenderer, Point location, Dimension dimension, String title) {
        this.renderer = sRenderer;
        // The menu is built from the renderer, and plugin items later reach it through
        // addPluginMenuItem and getMenuItem.
        this.menu = new SurfaceFrameMenu(sRenderer);
        setJMenuBar(this.menu.create());
        JPanel pane = new JPanel(new BorderLayout());
        pane.setBorder(BorderFactory.createEmptyBorder(INNER_PAD, INNER_PAD, INNER_PAD, INNER_PAD));
        pane.setBackground(Constants.BACKGROUND_COLOR);
        pane.add(sRenderer.getCanvas(), BorderLayout.CENTER);
        setContentPane(pane);
        addKeyListener(this);
        addWindowListener(this);
        addComponentListener(this);
        // Value 1 is WindowConstants.HIDE_ON_CLOSE, so closing hides the frame and componentHidden
        // then unregisters it from the sticky windows.
        setDefaultCloseOperation(1);
        updateWindowTitle(title);
        setBackground(Constants.BACKGROUND_COLOR);
        setLocation(location);
        // The initial call only packs and measures decorations, ignoring the width. It must run
        // before changeSize, which needs those measurements to compute and clamp the real size.
        doNewSize(dimension.width, true);
        changeSize(dimension.width);
        // The user cannot drag-resize, so the size always follows the canvas-width rules in
        // doNewSize.
        setResizable(false);
        setVisible(true);
        // Sticky-window registration is skipped in applet mode, and each component listener below
        // makes the same check.
        if (!sRenderer.getViewer().getMangoExecutive().isApplet()) {
            sRenderer.getViewer().getViewerFrame().addStickyWindow(sRenderer);
        }
        requestFocus();
        // Keyboard focus is moved onto the canvas inside the frame after the frame itself asks for
        // focus.
        sRenderer.getCanvas().requestFocusInWindow();
    }

    public void windowClosing(WindowEvent e) {
        // Unregisters on closing. windowClosed does the same, so the renderer is also removed when
        // the frame is disposed.
        this.renderer.getViewer().getViewerFrame().removeStickyWindow(this.renderer);
    }

    public void windowActivated(WindowEvent ae) {
        if (this.renderer != null) {
            // Toolbox focus and enabled items are refreshed so they reflect this window becoming
            // active, then the renderer updates its cursor.
            Mango.getInstance().getToolBox().updateFocusState();
            Mango.getInstance().getToolBox().updateEnabledItems();
            this.renderer.updateCursor();
        }
    }

    public void windowDeactivated(WindowEvent de) {
        Mango.getInstance().getToolBox().updateTextFields();
        Mango.getInstance().getToolBox().closePopups();
    }

    public void windowIconified(WindowEvent ie) {
        Mango.getInstance().getToolBox().updateFocusState();
        Mango.getInstance().getToolBox().updateEnabledItems();
    }

    public void windowDeiconified(WindowEvent de) {
        // State 0 is Frame.NORMAL. A toolbox restored from its minimized state is brought to the
        // front before being refreshed.
        Mango.getInstance().getToolBox().setState(0);
        Mango.getInstance().getToolBox().toFront();
        Mango.getInstance().getToolBox().updateFocusState();
        Mango.getInstance().getToolBox().updateEnabledItems();
    }

    public void changeSize(int sizeRequested) {
        // Clamps the requested canvas width to the display before applying it.
        doNewSize(checkSize(sizeRequested), false);
    }

    private void doNewSize(int newSize, boolean initSize) {
        if (initSize) {
            pack();
            this.heightDecorationSize = getSize().height;
            this.widthDecorationSize = getInsets().left + getInsets().right;
            return;
        }
        // The frame is sized for a roughly square canvas. With width decoration 16 and height
        // decoration 60, a canvas width of 400 gives a 416 by 452 frame (400+60-8).
        setSize(new Dimension(newSize + this.widthDecorationSize, (newSize + getHeightDecorationSize()) - 8));
    }

    private int getHeightDecorationSize() {
        // Adds 25 pixels, the info panel's preferred height, when the renderer's preferences show
        // position information.
        return this.heightDecorationSize + (this.renderer.getPreferences().isShowPosition() ? 25 : 0);
    }

    private int checkSize(int sizeRequested) {
        int screenNum = DisplayInfo.findCurrentDisplayIndex(this);
        Dimension screenSize = DisplayInfo.findSizeOfDisplay(screenNum);
        Insets screenInsets = DisplayInfo.findInsetsOfDisplay(screenNum);
        int screenHeight = screenSize.height - (screenInsets.top + screenInsets.bottom);
        // Picks the largest canvas width whose resulting frame height (width + decoration - 8)
        // fills the display's usable height. For a 1080-pixel display with 40 pixels of insets and
        // decoration 60: 1040-60+8 = 988, and the frame height becomes 1040.
        int maximumWidth = Math.round((float) ((screenHeight - getHeightDecorationSize()) + 8));
        // The upper bound is tested first, so if the display allows less than MINIMUM_WIDTH, the
        // display limit wins.
        return sizeRequested > maximumWidth ? maximumWidth : sizeRequested < MINIMUM_WIDTH ? MINIMUM_WIDTH : sizeRequested;
    }

    public void incrementSize() {
        // Scales the current frame width, decorations included, and uses the result as the new
        // canvas width. A 416-wide frame gives 457.6, rounded to 458, and a frame of 474 with 16
        // pixels of decoration.
        doNewSize(checkSize((int) Math.round(((double) getSize().width) + (((double) getSize().width) * INCREMENT_FACTOR))), false);
    }

    public void decrementSize() {
        // Same scheme downward: a 416-wide frame gives 374.4, rounded to 374, then clamped to at
        // least MINIMUM_WIDTH.
        doNewSize(checkSize((int) Math.round(((double) getSize().width) - (((double) getSize().width) * INCREMENT_FACTOR))), false);
    }

    public void maximize() {
        // Integer.MAX_VALUE is always above the limit, so checkSize returns the largest width that
        // fits the display.
        doNewSize(checkSize(Integer.MAX_VALUE), false);
        // Moves the now full-height frame to the top of the display's usable area, keeping its
        // horizontal position, so it is not cut off.
        setLocation(new Point(getLocation().x, DisplayInfo.findInsetsOfDisplay(DisplayInfo.findCurrentDisplayIndex(this)).top));
    }

    @Override // edu.garsalio.ric.mango.ViewerAssociated
    public MangoSliceViewer getViewer() {
        return this.renderer.getViewer();
    }

    @Override // edu.garsalio.ric.mango.ViewerAssociated
    public JFrame getWindow() {
        return this;
    }

    public void updateWindowTitle(String baseName) {
        if (baseName == null) {
            setTitle(TITLE_PREFIX);
        } else {
            // A null base name leaves just the prefix; otherwise the name follows "Surface: ".
            setTitle("Surface: " + baseName);
        }
    }

    @Override // edu.garsalio.ric.mango.ViewerAssociated
    public String getDescription() {
        return getTitle();
    }

    @Override // java.awt.event.KeyListener
    public void keyPressed(KeyEvent event) {
        int keyCode = event.getKeyCode();
        switch (keyCode) {
            case 16:
                // Key code 16 is Shift. Holding it turns on marker mode until keyReleased clears
                // it, and the cursor is updated each time.
                this.markerMode = true;
                this.renderer.updateCursor();
                break;
            case KeyEvent.VK_MINUS:
                // Size shortcuts need Meta on macOS, or Control on Windows and Unix. The same
                // modifier test guards the I, P and M shortcuts.
                if ((event.isMetaDown() && PlatformSpecificSafe.isMac)
                        || (event.isControlDown() && (PlatformSpecificSafe.isWindows || PlatformSpecificSafe.isUnix))) {
                    decrementSize();
                }
                break;
            case KeyEvent.VK_EQUALS:
                if ((event.isMetaDown() && PlatformSpecificSafe.isMac)
                        || (event.isControlDown() && (PlatformSpecificSafe.isWindows || PlatformSpecificSafe.isUnix))) {
                    incrementSize();
                }
                break;
            case 27:
                this.renderer.getViewer().selectCoordinate();
                break;
            case KeyEvent.VK_B:
                // If the image browser is in state 1 it is restored to state 0; otherwise its
                // visibility is toggled. The toolbox menu item is synced afterwards either way.
                if (Mango.getInstance().getImageBrowser().getState() == 1) {
                    Mango.getInstance().getImageBrowser().setState(0);
                } else {
                    Mango.getInstance().getImageBrowser().setVisible(!Mango.getInstance().getImageBrowser().isVisible());
                }
                Mango.getInstance().getToolBox().updateImageBrowserItem();
                break;
            case KeyEvent.VK_C:
                this.renderer.getViewer().moveToCenter();
                // The surface is refreshed after recentring so the 3-D view follows the new
                // position.
                this.renderer.getViewer().updateSurface();
                break;
            case 32:
                this.renderer.getViewer().toggleSliceViews(false);
                break;
            case KeyEvent.VK_I:
                if ((event.isMetaDown() && PlatformSpecificSafe.isMac)
                        || (event.isControlDown() && (PlatformSpecificSafe.isWindows || PlatformSpecificSafe.isUnix))) {
                    new SurfaceAction("Surface Info", this.renderer).actionPerformed("Surface Info");
                }
                break;
            case KeyEvent.VK_P:
                if ((event.isMetaDown() && PlatformSpecificSafe.isMac)
                        || (event.isControlDown() && (PlatformSpecificSafe.isWindows || PlatformSpecificSafe.isUnix))) {
                    Mango.getInstance().getToolBox().takePicture();
                }
                break;
            case KeyEvent.VK_O:
                // With any modifier, O opens the image dialog, and the Alt flag is passed along. A
                // bare O moves the viewer to the origin instead.
                if (event.getModifiers() != 0) {
                    Mango.getInstance().doOpenImageDialog(event.isAltDown());
                    break;
                } else {
                    this.renderer.getViewer().moveToOrigin();
                    this.renderer.getViewer().updateSurface();
                    break;
                }
            case KeyEvent.VK_M:
                if ((event.isMetaDown() && PlatformSpecificSafe.isMac)
                        || (event.isControlDown() && (PlatformSpecificSafe.isWindows || PlatformSpecificSafe.isUnix))) {
                    // State 1 is Frame.ICONIFIED, so this shortcut minimizes the surface window.
                    setState(1);
                }
                break;
            case KeyEvent.VK_QUOTE:
            case KeyEvent.VK_PAGE_UP:
                // Each pair of keys steps the viewer's slice index for one axis argument (0 to 3)
                // in opposite directions.
                this.renderer.getViewer().decrementSlice(0);
                break;
            case KeyEvent.VK_SLASH:
            case KeyEvent.VK_PAGE_DOWN:
                this.renderer.getViewer().incrementSlice(0);
                break;
            case KeyEvent.VK_LEFT:
                this.renderer.getViewer().decrementSlice(2);
                break;
            case KeyEvent.VK_RIGHT:
                this.renderer.getViewer().incrementSlice(2);
                break;
            case KeyEvent.VK_UP:
                this.renderer.getViewer().decrementSlice(1);
                break;
            case KeyEvent.VK_DOWN:
                this.renderer.getViewer().incrementSlice(1);
                break;
            case KeyEvent.VK_COMMA:
                this.renderer.getViewer().decrementSlice(3);
                break;
            case KeyEvent.VK_PERIOD:
                this.renderer.getViewer().incrementSlice(3);
                break;
            case KeyEvent.VK_F2:
            case KeyEvent.VK_F3:
            case KeyEvent.VK_F4:
            case KeyEvent.VK_F5:
            case KeyEvent.VK_F6:
            case KeyEvent.VK_F7:
            case KeyEvent.VK_F8:
            case KeyEvent.VK_F9:
            case KeyEvent.VK_F10:
            case KeyEvent.VK_F11:
            case KeyEvent.VK_F12:
                // F2 to F12 map to indices 0 to 10, for example F5 gives 3. F1 is not handled
                // here.
                doSurfaceMenuItem(keyCode - KeyEvent.VK_F2);
                break;
            case KeyEvent.VK_F13:
            case KeyEvent.VK_F14:
            case KeyEvent.VK_F15:
            case KeyEvent.VK_F16:
            case KeyEvent.VK_F17:
            case KeyEvent.VK_F18:
            case KeyEvent.VK_F19:
            case KeyEvent.VK_F20:
            case KeyEvent.VK_F21:
            case KeyEvent.VK_F22:
            case KeyEvent.VK_F23:
            case KeyEvent.VK_F24:
                // F13 and up continue the index after F2..F12
                doSurfaceMenuItem(keyCode - KeyEvent.VK_F13 + 11);
                break;
            default:
                break;
        }
    }

    @Override // java.awt.event.KeyListener
    public void keyReleased(KeyEvent e) {
        switch (e.getKeyCode()) {
            // Only the Shift release is acted on; it ends marker mode.
            case 16:
                this.markerMode = false;
                this.renderer.updateCursor();
                return;
            default:
                return;
        }
    }

    @Override // java.awt.event.KeyListener
    public void keyTyped(KeyEvent e) {
    }

    @Override // java.awt.event.WindowListener
    public void windowClosed(WindowEvent we) {
        this.renderer.getViewer().getViewerFrame().removeStickyWindow(this.renderer);
    }

    @Override // java.awt.event.WindowListener
    public void windowOpened(WindowEvent we) {
    }

    public boolean isSticky() {
        return this.sticky;
    }

    public void setSticky(boolean sticky) {
        this.sticky = sticky;
    }

    public void updateInfoPanel(boolean state) {
        // The info panel and its labels are built only on the first call and reused when it is
        // toggled later.
        if (this.infoPanel == null) {
            this.infoPanel = new JPanel();
            this.infoPanel.setPreferredSize(new Dimension(getSize().width, 25));
            this.panLabel = new JLabel("Translation:");
            this.panLabel.setForeground(Color.WHITE);
            this.panLabel.setFont(LABEL_FONT);
            // The placeholder text fixes the label's preferred size, which then becomes its
            // minimum and maximum. This keeps the label from changing width as the numbers change.
            this.panInfoLabel = new JLabel(" -00.000  -00.000  -00.000");
            this.panInfoLabel.setFont(LABEL_FONT);
            this.panInfoLabel.setMinimumSize(new Dimension(this.panInfoLabel.getPreferredSize()));
            this.panInfoLabel.setMaximumSize(new Dimension(this.panInfoLabel.getPreferredSize()));
            JPanel panPanel = new JPanel();
            panPanel.setLayout(new BoxLayout(panPanel, 0));
            panPanel.add(this.panLabel);
            panPanel.add(Box.createHorizontalStrut(2));
            panPanel.add(this.panInfoLabel);
            panPanel.setMinimumSize(new Dimension(panPanel.getPreferredSize()));
            panPanel.setMaximumSize(new Dimension(panPanel.getPreferredSize()));
            this.rotateLabel = new JLabel("Rotation:");
            this.rotateLabel.setForeground(Color.WHITE);
            this.rotateLabel.setFont(LABEL_FONT);
            this.rotationInfoLabel = new JLabel(" -00.000  -00.000  -00.000");
            this.rotationInfoLabel.setFont(LABEL_FONT);
            this.rotationInfoLabel.setMinimumSize(new Dimension(this.rotationInfoLabel.getPreferredSize()));
            this.rotationInfoLabel.setMaximumSize(new Dimension(this.rotationInfoLabel.getPreferredSize()));
            JPanel rotPanel = new JPanel();
            rotPanel.setLayout(new BoxLayout(rotPanel, 0));
            rotPanel.add(this.rotateLabel);
            rotPanel.add(Box.createHorizontalStrut(2));
            rotPanel.add(this.rotationInfoLabel);
            rotPanel.setMinimumSize(new Dimension(rotPanel.getPreferredSize()));
            rotPanel.setMaximumSize(new Dimension(rotPanel.getPreferredSize()));
            this.infoPanel.setLayout(new BoxLayout(this.infoPanel, 0));
            this.infoPanel.add(Box.createHorizontalGlue());
            this.infoPanel.add(panPanel);
            this.infoPanel.add(Box.createHorizontalGlue());
            this.infoPanel.add(rotPanel);
            this.infoPanel.add(Box.createHorizontalGlue());
        }
        // Colors are re-applied on every toggle so the panel matches the renderer's current
        // background.
        updateInfoPanelColors();
        if (state) {
            getContentPane().add(this.infoPanel, BorderLayout.NORTH);
        } else {
            getContentPane().remove(this.infoPanel);
        }
        // Recomputes the frame at the current canvas width (frame width minus side decorations) so
        // the height term is reapplied, without clamping through checkSize.
        doNewSize(Math.round((float) getSize().width) - this.widthDecorationSize, false);
        // Re-layout is needed after adding or removing the north panel for the change to show.
        validate();
        repaint();
    }

    public void updateInfoPanelColors() {
        if (this.infoPanel != null) {
            // Value labels use the color opposite to the background. Caption labels use the light
            // info color on dark backgrounds and the dark one otherwise. Nothing happens before
            // the panel exists.
            Utilities.colorBackgroundOfAllComponents(this.infoPanel, this.renderer.getBackgroundColor());
            this.panInfoLabel.setForeground(this.renderer.getBackgroundColorOpposite());
            this.rotationInfoLabel.setForeground(this.renderer.getBackgroundColorOpposite());
            if (this.renderer.isBackgroundColorDark()) {
                this.panLabel.setForeground(INFO_COLOR_LIGHT);
                this.rotateLabel.setForeground(INFO_COLOR_LIGHT);
                return;
            }
            this.panLabel.setForeground(INFO_COLOR_DARK);
            this.rotateLabel.setForeground(INFO_COLOR_DARK);
        }
    }

    public void updateInfo(double x, double y, double z, double xRot, double yRot, double zRot) {
        // Values are dropped until updateInfoPanel has built the labels.
        if (this.panInfoLabel != null) {
            this.panInfoLabel.setText(" " + FORMATTER.format(x) + "  " + FORMATTER.format(y) + "  " + FORMATTER.format(z));
            this.rotationInfoLabel.setText(" " + FORMATTER.format(xRot) + "  " + FORMATTER.format(yRot) + "  " + FORMATTER.format(zRot));
            // Pinning the preferred size to the fixed maximum stops longer formatted text from
            // widening the label.
            this.panInfoLabel.setPreferredSize(this.panInfoLabel.getMaximumSize());
            this.rotationInfoLabel.setPreferredSize(this.rotationInfoLabel.getMaximumSize());
        }
    }

    public boolean isMarkerMode() {
        return this.markerMode;
    }

    @Override // java.awt.event.ComponentListener
    public void componentHidden(ComponentEvent e) {
        // Hiding, including closing under HIDE_ON_CLOSE, unregisters the window and clears the
        // sticky flag, so later moves do not trigger doSticky.
        if (!this.renderer.getViewer().getMangoExecutive().isApplet()) {
            this.renderer.getViewer().getViewerFrame().removeStickyWindow(this.renderer);
            setSticky(false);
        }
    }

    @Override // java.awt.event.ComponentListener
    public void componentMoved(ComponentEvent e) {
        if (!this.renderer.getViewer().getMangoExecutive().isApplet() && isSticky()) {
            // Moving a sticky window asks the viewer to re-apply its sticky placement.
            this.renderer.getViewer().doSticky();
        }
    }

    @Override // java.awt.event.ComponentListener
    public void componentResized(ComponentEvent e) {
        if (!this.renderer.getViewer().getMangoExecutive().isApplet()) {
            // Registration is repeated on each resize outside applet mode, so a window resized
            // after being hidden is registered again.
            this.renderer.getViewer().getViewerFrame().addStickyWindow(this.renderer);
        }
    }

    @Override // java.awt.event.ComponentListener
    public void componentShown(ComponentEvent e) {
    }

    public void addPluginMenuItem(String title) {
        this.menu.addPluginMenuItem(title);
    }

    public JMenuItem getMenuItem(String title) {
        return this.menu.getMenuItem(title);
    }

    private void doSurfaceMenuItem(int index) {
        // Only function-key actions prefixed "Surface -" are handled. The "Surface - " prefix is
        // removed to get the menu item title, so an action such as "Surface - Reset" clicks the
        // item titled "Reset". Nothing happens if no such item exists.
        String action = Mango.getFunctionKeyAction(index);
        if (action.startsWith("Surface -")) {
            JMenuItem toClick = getMenuItem(action.substring("Surface - ".length()));
            if (toClick != null) {
                toClick.doClick();
            }
        }
    }
}
