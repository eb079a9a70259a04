/*
 * Hosts a surface renderer's canvas in a fixed-size Swing frame, with an optional strip above it
 * showing translation, rotation, ruler and angle readouts. The constructor packs the empty frame
 * once to measure its decorations, and every later resize reuses those sizes. Each resize path
 * clamps a requested width to the current display and then sets the frame height from that width
 * plus the decorations and the visible readout rows. Window and component events are forwarded to
 * the shared toolbox and to the viewer frame's sticky-window list. The canvas is attached on a
 * worker thread, and the frame is then shown on the event thread.
 */
package edu.garsalio.ric.mango.viewersurface.window;

import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.MangoStyle;
import edu.garsalio.ric.mango.components.MangoNumberFormatter;
import edu.garsalio.ric.mango.platform.DisplayUtils;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.mango.viewerslice.core.ViewerAssociated;
import edu.garsalio.ric.mango.viewerslice.keyboard.KeyboardMap;
import edu.garsalio.ric.mango.viewersurface.SurfaceViewer;
import edu.garsalio.ric.mango.viewersurface.menus.SurfaceViewerMenu;
import edu.garsalio.ric.roi.ROIColor;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.SwingWidgetUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.lang.reflect.InvocationTargetException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class SurfaceFrame extends JFrame implements WindowListener, ViewerAssociated, ComponentListener {

    /**
     * Readout labels are created lazily by updateInfoPanel; they stay null until position or
     * measurement display is first turned on.
     */
    private JLabel panInfoLabel, panLabel;
    private JLabel rotateLabel, rotationInfoLabel;
    private JPanel infoPanel, measurePanel, positionPanel;
    private JLabel rulerLabel, rulerInfoLabel;
    private JLabel angleLabel, angleInfoLabel;
    private JPanel rulerPanel, anglePanel;
    private SurfaceViewer renderer;
    private SurfaceViewerMenu menu;  //Handle menu creation and behavior for this object
    /**
     * True while this frame follows the viewer frame; componentMoved then calls the viewer's
     * doSticky, and componentHidden resets it to false.
     */
    private boolean sticky;
    /**
     * Full packed height of the frame with an empty content panel, covering the title bar, menu
     * bar and content border. It is set once by doNewSize(…, true), and getHeightDecorationSize
     * adds the readout rows to it.
     */
    private int heightDecorationSize;
    /**
     * Left plus right frame insets from the same pack; added to the content width to get the frame
     * width.
     */
    private int widthDecorationSize;
    private static final long serialVersionUID = 1;
    public static final Color INFO_COLOR_DARK = new Color(0x00003366);
    public static final Color INFO_COLOR_LIGHT = new Color(0x00FCFDAE);
    public static final Font LABEL_FONT = new Font("SansSerif", Font.BOLD, 12);
    public static final MangoNumberFormatter FORMATTER = new MangoNumberFormatter(2, true);

    public static final String TITLE_PREFIX = "Surface";
    /**
     * Fraction of the current frame width added or removed per step by incrementSize and
     * decrementSize.
     */
    public static final double INCREMENT_FACTOR = 0.1;
    public static final int INNER_PAD = 4;
    /**
     * Lower clamp applied by checkSize; requests below it become 250.
     */
    public static final int MINIMUM_WIDTH = 250;


    public SurfaceFrame(final SurfaceViewer renderer, final Point loc, final Dimension dim, String name) {
        this.renderer = renderer;

        // The menu must exist before any other call, since getMenuItem and addPluginMenuItem
        // delegate to it.
        menu = new SurfaceViewerMenu(renderer);
        setJMenuBar(menu.create());

        final JPanel contentPanel = new JPanel(new BorderLayout());

        contentPanel.setBorder(BorderFactory.createEmptyBorder(INNER_PAD, INNER_PAD, INNER_PAD, INNER_PAD));
        contentPanel.setBackground(MangoStyle.COLOR_BACKGROUND);

        setContentPane(contentPanel);

        // Binds the viewer's keyboard shortcuts to this frame's root pane, so they also work while
        // the surface window has focus.
        KeyboardMap.createKeyboardMap(getRootPane(), renderer.getViewer());

        addWindowListener(this);
        addComponentListener(this);

        // Hiding instead of disposing lets the frame be shown again; hiding fires componentHidden,
        // which drops it from the sticky list.
        setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);

        updateWindowTitle(name);
        setBackground(MangoStyle.COLOR_BACKGROUND);

        // Packs the still-empty frame to record the decoration sizes; the width argument is
        // ignored in this mode. This must run before changeSize, which depends on those sizes.
        doNewSize(dim.width, true);

        //Check the provided size and apply it
        changeSize(dim.width);

        // Size is controlled only through checkSize and doNewSize, so user resizing is disabled.
        setResizable(false);

        final Thread workThread = new Thread(new Runnable() {

            public void run() {
                // Runs on the worker thread, so the constructor returns before the canvas is
                // attached.
                contentPanel.add(renderer.getCanvas(), BorderLayout.CENTER);

                try {
                    // Blocks the worker until the frame has been positioned, shown, registered and
                    // focused on the event thread. Failures are only logged, which can leave the
                    // frame hidden.
                    SwingUtilities.invokeAndWait(new Runnable() {

                        public void run() {
                            setLocation(loc);
                            setVisible(true);

                            // Applets have no viewer frame to attach sticky windows to, so every
                            // sticky call is skipped in that case.
                            if (!renderer.getViewer().getMango().isApplet()) {
                                renderer.getViewer().getViewerFrame().addStickyWindow(renderer);
                            }

                            requestFocus();
                            // Gives keyboard focus to the canvas inside the window, not just to
                            // the frame.
                            renderer.getCanvas().requestFocusInWindow();
                        }
                    });
                } catch (InterruptedException ex) {
                    AppLogger.error(ex);
                } catch (InvocationTargetException ex) {
                    AppLogger.error(ex);
                }
            }
        }, "SurfaceFrame<init> Thread");

        workThread.start();
    }

    /**
     * Add a menu item to plugin menu from outside program
     */
    public void addPluginMenuItem(String s) {
        menu.addPluginMenuItem(s);
    }

    public void componentHidden(ComponentEvent ce) {
        // Checks renderer for null because a hide event raised by clear can arrive after clear has
        // already set renderer to null.
        if (renderer != null && !renderer.getViewer().getMango().isApplet()) {
            renderer.getViewer().getViewerFrame().removeStickyWindow(renderer);

            setSticky(false);
        };
    }

    public void componentMoved(ComponentEvent ce) {
        if (!renderer.getViewer().getMango().isApplet()) {
            if (isSticky()) {
                renderer.getViewer().doSticky();
            }
        }
    }

    /**
     * Any resize, including the ones made by doNewSize, re-registers this window with the viewer
     * frame as a sticky window.
     */
    public void componentResized(ComponentEvent ce) {
        if (!renderer.getViewer().getMango().isApplet()) {
            renderer.getViewer().getViewerFrame().addStickyWindow(renderer);
        }
    }

    public void componentShown(ComponentEvent ce) {
    }

    public void decrementSize() {
        // The step is computed from the full frame width, including the side insets. For example,
        // width 500 becomes round(500 − 50) = 450, and checkSize then clamps the result.
        doNewSize(checkSize((int) Math.round(getSize().width - (getSize().width * INCREMENT_FACTOR))), false);
        // Rebuilds the readout strip so label text and the frame height match the new width.
        updateInfoPanel(renderer.getPreferences().isShowPosition(), renderer.getPreferences().isShowRuler() || renderer.getPreferences().isShowAngle());
    }

    //  Interface methods
    public String getDescription() {
        return getTitle();
    }

    //  Provide access to the menu items
    public JMenuItem getMenuItem(String key) {
        return menu.getMenuItem(key);
    }

    public SliceViewer getViewer() {
        return renderer.getViewer();
    }

    public JFrame getWindow() {
        return this;
    }

    public void incrementSize() {
        // Same as decrementSize but growing. For example, 500 becomes 550, then is clamped to the
        // display limit.
        doNewSize(checkSize((int) Math.round(getSize().width + (getSize().width * INCREMENT_FACTOR))), false);
        updateInfoPanel(renderer.getPreferences().isShowPosition(), renderer.getPreferences().isShowRuler() || renderer.getPreferences().isShowAngle());
    }

    public boolean isSticky() {
        return sticky;
    }

    public void maximize() {
        // Asking for the largest int makes checkSize return the display-derived maximum width.
        doNewSize(checkSize(Integer.MAX_VALUE), false);
        // Keeps the current x position and moves the top edge to the top inset of the display the
        // frame is on.
        setLocation(new Point(getLocation().x, DisplayUtils.findInsetsOfDisplay(DisplayUtils.findCurrentDisplayIndex(this)).top));
        updateInfoPanel(renderer.getPreferences().isShowPosition(), renderer.getPreferences().isShowRuler() || renderer.getPreferences().isShowAngle());
    }

    public void setSticky(boolean sticky) {
        this.sticky = sticky;
    }

    /**
     * Builds or reuses the readout rows, adds or removes them so each appears at most once,
     * recolors them, and resizes the frame. Showing both rows sets a preferred height of 50, and
     * showing one sets 25.
     */
    public void updateInfoPanel(boolean showPosition, boolean showMeasurements) {
        int width = getSize().width;

        if (infoPanel == null) {
            infoPanel = new JPanel();
            infoPanel.setLayout(new BoxLayout(infoPanel, BoxLayout.Y_AXIS));
        }

        if (showPosition && showMeasurements) {
            infoPanel.setPreferredSize(new Dimension(width, 50));
        } else {
            infoPanel.setPreferredSize(new Dimension(width, 25));
        }

        if (showPosition) {
            if (positionPanel == null) {
                positionPanel = new JPanel();
                positionPanel.setPreferredSize(new Dimension(width, 25));

                // Shorter captions are used when the frame is 400 pixels wide or less. The lines
                // below refresh the text on every call, because the width may have changed since
                // the labels were built.
                panLabel = new JLabel(width > 400 ? "Translation:" : "Trans:");
                panLabel.setForeground(Color.WHITE);
                panLabel.setFont(LABEL_FONT);
                panInfoLabel = new JLabel(" -00.000  -00.000  -00.000");
                panInfoLabel.setFont(LABEL_FONT);

                final JPanel panPanel = new JPanel();

                panPanel.setLayout(new BoxLayout(panPanel, BoxLayout.X_AXIS));
                panPanel.add(panLabel);
                panPanel.add(Box.createHorizontalStrut(2));
                panPanel.add(panInfoLabel);

                rotateLabel = new JLabel(width > 400 ? "Rotation:" : "Rot:");
                rotateLabel.setForeground(Color.WHITE);
                rotateLabel.setFont(LABEL_FONT);
                rotationInfoLabel = new JLabel(" -00.000  -00.000  -00.000");
                rotationInfoLabel.setFont(LABEL_FONT);

                JPanel rotPanel = new JPanel();

                rotPanel.setLayout(new BoxLayout(rotPanel, BoxLayout.X_AXIS));
                rotPanel.add(rotateLabel);
                rotPanel.add(Box.createHorizontalStrut(2));
                rotPanel.add(rotationInfoLabel);

                positionPanel.setLayout(new BoxLayout(positionPanel, BoxLayout.X_AXIS));
                positionPanel.add(Box.createHorizontalGlue());
                positionPanel.add(panPanel);
                positionPanel.add(Box.createHorizontalGlue());
                positionPanel.add(rotPanel);
                positionPanel.add(Box.createHorizontalGlue());
            }

            panLabel.setText(width > 400 ? "Translation:" : "Trans:");
            rotateLabel.setText(width > 400 ? "Rotation:" : "Rot:");

            boolean found = false;
            // Scans by identity so the position row is added only once, however many times this
            // method is called.
            Component[] comps = infoPanel.getComponents();

            for (Component comp : comps) {
                if (comp == positionPanel) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                infoPanel.add(positionPanel);
            }
        } else {
            if (positionPanel != null) {
                infoPanel.remove(positionPanel);
            }
        }

        if (showMeasurements) {
            if (measurePanel == null) {
                measurePanel = new JPanel();
                measurePanel.setPreferredSize(new Dimension(width, 25));

                rulerLabel = new JLabel("Ruler Length:");
                rulerLabel.setForeground(Color.WHITE);
                rulerLabel.setFont(LABEL_FONT);
                rulerInfoLabel = new JLabel(" 0.0");
                rulerInfoLabel.setFont(LABEL_FONT);

                rulerPanel = new JPanel();
                rulerPanel.setLayout(new BoxLayout(rulerPanel, BoxLayout.X_AXIS));
                rulerPanel.add(rulerLabel);
                rulerPanel.add(Box.createHorizontalStrut(2));
                rulerPanel.add(rulerInfoLabel);

                angleLabel = new JLabel("Angle:");
                angleLabel.setForeground(Color.WHITE);
                angleLabel.setFont(LABEL_FONT);
                angleInfoLabel = new JLabel(" 0.0");
                angleInfoLabel.setFont(LABEL_FONT);

                anglePanel = new JPanel();
                anglePanel.setLayout(new BoxLayout(anglePanel, BoxLayout.X_AXIS));
                anglePanel.add(angleLabel);
                anglePanel.add(Box.createHorizontalStrut(2));
                anglePanel.add(angleInfoLabel);

                measurePanel.setLayout(new BoxLayout(measurePanel, BoxLayout.X_AXIS));
            }

            // The measurement row is rebuilt on every call because ruler and angle visibility come
            // from preferences and can change independently.
            measurePanel.removeAll();
            measurePanel.add(Box.createHorizontalGlue());

            // Tracks whether a panel is already in the row, so glue goes between two panels only
            // when both are shown. With both shown the row is glue, ruler, glue, angle, glue; with
            // only one it is glue, panel, glue.
            boolean added = false;

            if (renderer.getPreferences().isShowRuler()) {
                if (added) {
                    measurePanel.add(Box.createHorizontalGlue());
                }

                added = true;
                measurePanel.add(rulerPanel);
            }

            if (renderer.getPreferences().isShowAngle()) {
                if (added) {
                    measurePanel.add(Box.createHorizontalGlue());
                }

                added = true;
                measurePanel.add(anglePanel);
            }

            measurePanel.add(Box.createHorizontalGlue());

            boolean found = false;

            Component[] comps = infoPanel.getComponents();

            for (Component comp : comps) {
                if (comp == measurePanel) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                infoPanel.add(measurePanel);
            }
        } else {
            if (measurePanel != null) {
                infoPanel.remove(measurePanel);
            }
        }

        // This runs after both rows have been built or removed, so their new components take the
        // renderer's background too.
        updateInfoPanelColors();

        if (showPosition || showMeasurements) {
            getContentPane().add(infoPanel, BorderLayout.NORTH);
        } else {
            getContentPane().remove(infoPanel);
        }

        //Keep the current width, adjusting height for the info panel
        doNewSize(getSize().width - widthDecorationSize, false);

        validate();
        repaint();
    }

    /**
     * Requires infoPanel to have been created by updateInfoPanel. Value labels use the renderer's
     * opposite background color. Position captions switch between the light and dark info colors
     * depending on how dark the background is.
     */
    public void updateInfoPanelColors() {
        SwingWidgetUtilities.colorBackgroundOfAllComponents(infoPanel, renderer.getBackgroundColor());

        if (positionPanel != null) {
            panInfoLabel.setForeground(renderer.getBackgroundColorOpposite());
            rotationInfoLabel.setForeground(renderer.getBackgroundColorOpposite());

            if (renderer.isBackgroundColorDark()) {
                panLabel.setForeground(INFO_COLOR_LIGHT);
                rotateLabel.setForeground(INFO_COLOR_LIGHT);
            } else {
                panLabel.setForeground(INFO_COLOR_DARK);
                rotateLabel.setForeground(INFO_COLOR_DARK);
            }
        }

        if (measurePanel != null) {
            rulerInfoLabel.setForeground(renderer.getBackgroundColorOpposite());
            angleInfoLabel.setForeground(renderer.getBackgroundColorOpposite());
            // Caption colors come from ROI color slots 5 and 4.
            rulerLabel.setForeground(ROIColor.getColor(5));
            angleLabel.setForeground(ROIColor.getColor(4));
        }
    }

    public void windowActivated(WindowEvent we) {
        if (renderer != null) {
            Mango.getInstance().getToolBox().updateFocusState();
            Mango.getInstance().getToolBox().updateEnabledItems();

            renderer.updateCursor();
        }
    }

    public void windowClosed(WindowEvent we) {
    }

    public void windowClosing(WindowEvent we) {
    }

    public void windowDeactivated(WindowEvent we) {
        Mango.getInstance().getToolBox().updateTextFields();
        Mango.getInstance().getToolBox().closePopups();
    }

    public void windowDeiconified(WindowEvent we) {
        Mango.getInstance().getToolBox().setState(Frame.NORMAL);
        Mango.getInstance().getToolBox().toFront();

        Mango.getInstance().getToolBox().updateFocusState();
        Mango.getInstance().getToolBox().updateEnabledItems();
    }

    public void windowIconified(WindowEvent we) {
        Mango.getInstance().getToolBox().updateFocusState();
        Mango.getInstance().getToolBox().updateEnabledItems();
    }

    public void windowOpened(WindowEvent we) {
    }

    /**
     * Hides the frame and drops its references to the renderer and menu. After this, any handler
     * that reads renderer without a null check must not run.
     */
    public void clear() {
        setVisible(false);

        renderer = null;
        menu = null;
    }

    /**
     * Does nothing until the position row has been built. The third value in the translation label
     * is the zoom, not a third shift.
     */
    public void updatePositionInfo(double shiftX, double shiftY, double zoom, double rotX, double rotY, double rotZ) {
        if (panInfoLabel != null) {
            panInfoLabel.setText(" " + FORMATTER.format(shiftX) + "  " + FORMATTER.format(shiftY) + "  " + FORMATTER.format(zoom));
            rotationInfoLabel.setText(" " + FORMATTER.format(rotX) + "  " + FORMATTER.format(rotY) + "  " + FORMATTER.format(rotZ));

            // Fixing the preferred size to the maximum after each text change lets BoxLayout give
            // the label the width of its new text.
            panInfoLabel.setPreferredSize(panInfoLabel.getMaximumSize());
            rotationInfoLabel.setPreferredSize(rotationInfoLabel.getMaximumSize());
        }
    }

    /**
     * Requires the measurement row to exist, since these labels are not null-checked. The angle
     * text gets the character with code 176 appended.
     */
    public void updateMeasurementIInfo(double rulerLength, double angle) {
        rulerInfoLabel.setText(" " + FORMATTER.format(rulerLength));
        angleInfoLabel.setText(" " + FORMATTER.format(angle) + (char) 176);
    }

    private void changeSize(int currentWidth) {
        doNewSize(checkSize(currentWidth), false);
    }

    /**
     * Clamps the width so the frame's resulting height fits the usable height of its current
     * display. For example, a 1080-high display with insets of 0 and 40 gives 1040. With a
     * decoration of 60 plus one 25 row, the limit is 1040 − 85 + 8 = 963. A request of 1200
     * becomes 963, and a request of 200 becomes 250.
     */
    private int checkSize(int requestedWidth) {
        int currentWidth = requestedWidth;
        int displayIndex = DisplayUtils.findCurrentDisplayIndex(this);
        Dimension displaySize = DisplayUtils.findSizeOfDisplay(displayIndex);
        Insets displayInsets = DisplayUtils.findInsetsOfDisplay(displayIndex);
        int displayHeight = displaySize.height - (displayInsets.top + displayInsets.bottom);
        int maxWidth = displayHeight - getHeightDecorationSize() + INNER_PAD * 2;

        // The maximum is tested first, so on a display too small for the minimum the result can
        // fall below 250.
        if (currentWidth > maxWidth) {
            currentWidth = maxWidth;
        } else if (currentWidth < MINIMUM_WIDTH) {
            currentWidth = MINIMUM_WIDTH;
        }

        return currentWidth;
    }

    private void doNewSize(int currentWidth, boolean doPack) {
        if (doPack) {
            pack();

            heightDecorationSize = getSize().height;
            widthDecorationSize = getInsets().left + getInsets().right;
        } else {
            // Frame width is the content width plus the side insets. Height is the same width plus
            // the decorations and readout rows, minus twice INNER_PAD. For example, width 400 with
            // a decoration height of 60 and no rows gives 400 × 452.
            setSize(new Dimension(currentWidth + widthDecorationSize, currentWidth + getHeightDecorationSize() - INNER_PAD * 2));
        }
    }

    /**
     * Adds 25 for the position row and 25 for the measurement row, judged from the current
     * preferences, to the packed decoration height.
     */
    private int getHeightDecorationSize() {
        int position = renderer.getPreferences().isShowPosition() ? 25 : 0;
        int measure = (renderer.getPreferences().isShowRuler() || renderer.getPreferences().isShowAngle()) ? 25 : 0;

        return heightDecorationSize + position + measure;
    }

    private void updateWindowTitle(String name) {
        if (name == null) {
            setTitle(TITLE_PREFIX);
        } else {
            setTitle(TITLE_PREFIX + ": " + name);
        }
    }

    public SurfaceViewerMenu getMenu() {
        return menu;
    }
}
