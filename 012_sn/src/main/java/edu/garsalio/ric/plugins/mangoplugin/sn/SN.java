/*
 * Runs a staged spatial alignment of the viewer's base image as a Swing plugin window. First the
 * image transform is reset to identity and mid-sagittal guides are drawn; then four picked
 * landmarks give a line fit and a rotation in the y–z plane; then a picked origin gives a
 * translation; then a picked or automatically found bounding box gives per-axis scales against a
 * target size. actionPerformed handles every button by its action command and moves the integer
 * currentLevel forward or back, and updateEnabledItems turns that level into enabled controls.
 * Each finished stage pushes a matrix snapshot onto transformSteps, which undo pops and save
 * writes to an "aln" file along with origin, target size, scales and stage flags. Overlay points
 * and dashed lines are added to the ROI data per view index 0, 1 or 2, kept in fields, and removed
 * by clearShapes.
 */
package edu.garsalio.ric.plugins.mangoplugin.sn;

import edu.garsalio.ric.mango.MangoContext;
import edu.garsalio.ric.mango.MangoData;
import edu.garsalio.ric.mango.MangoPlugin;
import edu.garsalio.ric.mango.ProgressMeter;
import edu.garsalio.ric.mango.ViewerController;
import edu.garsalio.ric.mango.viewerslice.VolumeManager;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.ImageDimensions;
import edu.garsalio.ric.volume.ImageTransform;
import edu.garsalio.ric.volume.ImageVolume;
import edu.garsalio.ric.volume.VoxelDimensions;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Line2D;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.BevelBorder;

public class SN implements ActionListener, MangoPlugin {
    /**
     * Formats the physical box extents that updateScalingToolTipText shows on the six bound
     * toggles.
     */
    public static final DisplayNumberFormatter formatter = new DisplayNumberFormatter();
    /**
     * Fraction of the widest y extent seen so far that findBoundingBox uses to pick which voxels
     * may raise the maximum z. Example: minY 40 and a widest extent of 150 admit only voxels with
     * y <= 40 + 150 * 0.33333, about 90.
     */
    public static final double BOUNDS_MINZ_AP_RANGE = 0.33333;
    public static final Color CB_COLOR = Color.RED;
    public static final Color CC_COLOR = Color.BLUE;
    public static final Dimension START_SIZE = new Dimension(275, 420);
    /**
     * The Y and Z origin values feed makeOrigin and the Reset button of the options dialog; the
     * size constants below become realSizeX/Y/Z in createUI and in Reset.
     */
    public static final double TALAIRACH_ORIGIN_Y = 106;
    public static final double TALAIRACH_ORIGIN_Z = 88;
    public static final double TALAIRACH_ORIGIN_X = 128;
    public static final Color PANEL_COLOR_INSIDE = new Color(175, 175, 175);
    public static final Color PANEL_COLOR_OUTSIDE = new Color(225, 225, 225);
    public static final Color SC_COLOR = Color.GREEN;
    public static final Color SHAPE_COLOR = new Color(219, 132, 0);
    public static final Color OR_COLOR = SHAPE_COLOR;
    public static final double TALAIRACH_SIZE_X = 136;
    public static final Color TN_COLOR = new Color(255, 127, 0);
    public static final double TALAIRACH_SIZE_Y = 172;
    public static final double TALAIRACH_SIZE_Z = 118;
    public static final String EXTENSION = "aln";
    public static final String FONT_TYPE = "SansSerif";
    /**
     * One weight per landmark, in the order the y and z arrays of doACPCAlignment are filled (CC,
     * TN, SC, CB), so the CB point counts half as much as each other point in the line fit.
     */
    public static final double[] WEIGHTS = {1, 1, 1, 0.5};
    public static final String MIN_MANGO_SUPPORTED = "3.2.5";
    public static final String PLUGIN_URL = "http://imaging-lab.example/mango/plugin_sn.html";
    /**
     * Dashed stroke shared by every overlay line and rectangle this class draws: 5-pixel dashes
     * with 5-pixel gaps.
     */
    public static final Stroke DASH_STROKE = new BasicStroke(1.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER,
            10.0f, new float[] { 5.0f, 5.0f }, 0.0f);
    /**
     * Chooses between the Macintosh and Windows file chooser helpers in the load and save
     * branches.
     */
    public static final boolean isMac = System.getProperty("os.name", "").toUpperCase().indexOf("MAC OS") != -1;
    public static final String PLUGIN_NAME = "SN Spatial Normalization";
    public static final String VERSION = "1.2.5";
    public static final String VERSION_INFO = "SN Mango Plugin v" + VERSION;
    /**
     * hasNewerVersion treats this resource being absent as meaning a newer version exists.
     */
    public static final String VERSION_RESOURCE_ID = "http://imaging-lab.example/mango/downloads/currentversion-sn125";
    public static final String WEBSITE = "http://imaging-lab.example/mango/";

    /**
     * Landmark points taken from the viewer's current index when their toggle is selected, null
     * when unset; each is drawn as a special point and must be removed with the same color it was
     * added with.
     */
    private Coordinate cbPoint;
    private Coordinate ccPoint;
    /**
     * Point picked with the Origin toggle; doOriginAlignment reads it, so it must be non-null when
     * the "acpc" command runs.
     */
    private Coordinate originPoint;
    private Coordinate scPoint;
    private Coordinate tnPoint;
    /**
     * The base volume's image transform, fetched in the "transform" and "load" branches; clearMe
     * sets it to null until a load fetches it again.
     */
    private ImageTransform transform;
    private JButton alignB;
    private JButton configB;
    private JButton doneB1;
    private JButton doneB2;
    private JButton doneB3;
    private JButton findB;
    private JButton loadB;
    private JButton saveB;
    private JButton transformB;
    private JButton undoB;
    private JFrame frame;
    private JFrame helpFrame;
    private JLabel botPanelLabel;
    private JLabel midPanelLabel;
    private JLabel topPanelLabel;
    private JToggleButton aB;
    private JToggleButton cbB;
    private JToggleButton ccB;
    private JToggleButton iB;
    private JToggleButton lB;
    private JToggleButton orB;
    private JToggleButton pB;
    private JToggleButton rB;
    private JToggleButton sB;
    private JToggleButton scB;
    private JToggleButton tnB;
    /**
     * Viewer data and controller, assigned in doOperation before any UI exists; every handler
     * reads them.
     */
    private MangoData data;
    /**
     * Dashed line in view 2 showing the fitted landmark line after Align; removed when the origin
     * step completes or on undo.
     */
    private Shape acpcShape;
    /**
     * Bounding-box guide lines, two per bound (one in each of two views), drawn by the
     * updateBoundingBox methods and removed by the bound toggles, clearShapes and undo.
     */
    private Shape bbAxialAnt;
    private Shape bbAxialLeft;
    private Shape bbAxialPos;
    private Shape bbAxialRight;
    private Shape bbCorInf;
    private Shape bbCorLeft;
    private Shape bbCorRight;
    private Shape bbCorSup;
    private Shape bbSagAnt;
    private Shape bbSagInf;
    private Shape bbSagPos;
    private Shape bbSagSup;
    /**
     * Mid-sagittal guides from makeMidSagMarkers: a rectangle in view 2 and one line each in views
     * 0 and 1.
     */
    private Shape midSagAxi;
    private Shape midSagCor;
    private Shape midSagSag;
    private ViewerController controller;
    /**
     * Stops close from running twice, since both windowClosing and windowClosed call it.
     */
    private boolean hasClosed;
    /**
     * Set once the options dialog is accepted while editable; passed to the AlignmentSN
     * constructor when saving.
     */
    private boolean optionsChanged;
    /**
     * Percentage of the image maximum that a voxel must reach to count in findBoundingBox; 30 by
     * default and after an unparsable entry.
     */
    private double autoBoundsThreshold;
    /**
     * Target origin in physical units (voxel index times voxel size); dividing by xSize, ySize,
     * zSize gives the index handed to setImageOrigin.
     */
    private double originX;
    private double originY;
    private double originZ;
    /**
     * Target extent of the bounding box in physical units; doScaling divides it by the picked
     * extent to get each scale.
     */
    private double realSizeX;
    private double realSizeY;
    private double realSizeZ;
    /**
     * Target-to-picked size ratios; 1 until doScaling runs, and stored in the file as their
     * reciprocals.
     */
    private double scaleX;
    private double scaleY;
    private double scaleZ;
    /**
     * Voxel sizes and image dimensions of the base volume, cached in createUI before makeOrigin
     * uses them.
     */
    private double xSize;
    private double ySize;
    private double zSize;
    /**
     * Fixed matrices built in createUI: center shifts by minus half the image extent in physical
     * units and size multiplies voxel indices by voxel sizes; the inverse fields undo each.
     */
    private double[][] center;
    private double[][] centerInverse;
    private double[][] size;
    private double[][] sizeInverse;
    /**
     * Integer z at which the fitted landmark line crosses the middle y, set by
     * calculateACPCLineSlope and used to draw acpcShape.
     */
    private int acpcDrawLineY;
    /**
     * Stage number: 0 before Transform, 1 mid-sagittal, 2 picking landmarks, 3 all four picked, 4
     * aligned, 5 origin picked, 7 origin applied, 8 bounds stage with no bound toggle on, 9 some
     * bound toggle on, 10 scaling done.
     */
    private int currentLevel;
    private int xDim;
    /**
     * Bounding box as voxel indices; Integer.MIN_VALUE for a minimum and Integer.MAX_VALUE for a
     * maximum mean unset, and the update methods draw nothing for an unset bound.
     */
    private int xMaxBox;
    private int xMinBox;
    private int yDim;
    private int yMaxBox;
    private int yMinBox;
    private int zDim;
    private int zMaxBox;
    private int zMinBox;
    /**
     * Matrix snapshots, one pushed after each of the mid-sagittal, Align and origin steps; undo
     * removes the last and reapplies the one before, and save writes them all in order.
     */
    private final Vector<double[][]> transformSteps = new Vector<>();

    /**
     * Handles every button by its action command in one if-else chain; each branch edits overlays,
     * matrices and currentLevel, and the updateEnabledItems call after the chain then sets which
     * controls are usable at the new level.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        String actionCommand = e.getActionCommand();

        if (actionCommand.equals("transform")) {
            // Data is fetched again here, and the transform is reset to identity so the manual
            // rotation in the viewer's Transform dialog starts from an unrotated image.
            data = controller.getMangoData();
            transform = data.getBaseScreenImage().getImageVolume().getImageTransform();
            transform.loadTransform(new double[][] { { 1, 0, 0, 0 }, { 0, 1, 0, 0 }, { 0, 0, 1, 0 }, { 0, 0, 0, 1 } },
                    0, null);
            controller.doClickMenuItem("Transform...");

            // Draws the mid-sagittal guides at x = xDim / 2 in all three views so the user can
            // rotate the head onto them.
            makeMidSagMarkers();
            controller.setShowMainCrosshairs(true);
            controller.setShowLowerCrosshairs(true);
            controller.updateViewer();
            controller.updateToolBox();

            currentLevel = 1;
        } else if (actionCommand.equals("midsag")) {
            // Leaves the mid-sagittal stage: the landmark toggles become usable, and the final
            // updateEnabledItems sets the same states again from level 2.
            transformB.setEnabled(false);
            doneB1.setEnabled(false);
            ccB.setEnabled(true);
            tnB.setEnabled(true);
            scB.setEnabled(true);
            cbB.setEnabled(true);

            ImageDimensions imageDim = data.getBaseScreenImage().getImageVolume().getImageDimensions();
            // Centers the cursor with integer halves; a 256 x 256 x 128 image gives index (128,
            // 128, 64).
            controller.setCurrentIndex(new Coordinate(imageDim.getX() / 2, imageDim.getY() / 2, imageDim.getZ() / 2));
            controller.setMainSliceDirection(2);
            // Each guide is removed from the view it was added to and nulled so clearShapes will
            // not remove it a second time.
            if (midSagSag != null) {
                data.getROIData().removeSpecialShape(2, midSagSag);
                midSagSag = null;
            }
            if (midSagAxi != null) {
                data.getROIData().removeSpecialShape(0, midSagAxi);
                midSagAxi = null;
            }
            if (midSagCor != null) {
                data.getROIData().removeSpecialShape(1, midSagCor);
                midSagCor = null;
            }
            // Starts the snapshot stack over with the hand-rotated matrix as its first step, which
            // undo and save rely on.
            transformSteps.removeAllElements();
            transformSteps.add(transform.getMatrixCopy());
            controller.updateViewer();
            controller.updateToolBox();
            // Closes the viewer's Transform window so the rotation can no longer be edited by hand
            // once this stage is done.
            controller.closeAssociatedWindow("Transform");

            currentLevel = 2;
        } else if (actionCommand.equals("CC")) {
            // Selecting records the cursor position as this landmark and draws it; deselecting
            // erases it. Level 3, which enables Align, needs all four landmark toggles selected;
            // any other mix gives level 2.
            if (ccB.isSelected()) {
                ccPoint = controller.getCurrentIndex(null);
                data.getROIData().addSpecialPoint(ccPoint, CC_COLOR, false);
            } else if (ccPoint != null) {
                data.getROIData().removeSpecialPoint(ccPoint, CC_COLOR);
                ccPoint = null;
            }
            controller.updateViewer();

            if (ccB.isSelected() && tnB.isSelected() && scB.isSelected() && cbB.isSelected()) {
                currentLevel = 3;
            } else {
                currentLevel = 2;
            }
        } else if (actionCommand.equals("TN")) {
            // Same rule as the CC toggle, for the TN landmark and its color.
            if (tnB.isSelected()) {
                tnPoint = controller.getCurrentIndex(null);
                data.getROIData().addSpecialPoint(tnPoint, TN_COLOR, false);
            } else if (tnPoint != null) {
                data.getROIData().removeSpecialPoint(tnPoint, TN_COLOR);
                tnPoint = null;
            }
            controller.updateViewer();

            if (ccB.isSelected() && tnB.isSelected() && scB.isSelected() && cbB.isSelected()) {
                currentLevel = 3;
            } else {
                currentLevel = 2;
            }
        } else if (actionCommand.equals("SC")) {
            // Same rule as the CC toggle, for the SC landmark and its color.
            if (scB.isSelected()) {
                scPoint = controller.getCurrentIndex(null);
                data.getROIData().addSpecialPoint(scPoint, SC_COLOR, false);
            } else if (scPoint != null) {
                data.getROIData().removeSpecialPoint(scPoint, SC_COLOR);
                scPoint = null;
            }
            controller.updateViewer();

            if (ccB.isSelected() && tnB.isSelected() && scB.isSelected() && cbB.isSelected()) {
                currentLevel = 3;
            } else {
                currentLevel = 2;
            }
        } else if (actionCommand.equals("CB")) {
            // Same rule as the CC toggle, for the CB landmark and its color.
            if (cbB.isSelected()) {
                cbPoint = controller.getCurrentIndex(null);
                data.getROIData().addSpecialPoint(cbPoint, CB_COLOR, false);
            } else if (cbPoint != null) {
                data.getROIData().removeSpecialPoint(cbPoint, CB_COLOR);
                cbPoint = null;
            }
            controller.updateViewer();

            if (ccB.isSelected() && tnB.isSelected() && scB.isSelected() && cbB.isSelected()) {
                currentLevel = 3;
            } else {
                currentLevel = 2;
            }
        } else if (actionCommand.equals("align")) {
            // Align is only enabled at level 3, where all four toggles are selected, so
            // doACPCAlignment finds all four points set; the landmark markers are then removed
            // because the image has moved under them.
            doACPCAlignment();

            if (ccPoint != null) {
                data.getROIData().removeSpecialPoint(ccPoint, CC_COLOR);
                ccPoint = null;
            }
            if (tnPoint != null) {
                data.getROIData().removeSpecialPoint(tnPoint, TN_COLOR);
                tnPoint = null;
            }
            if (scPoint != null) {
                data.getROIData().removeSpecialPoint(scPoint, SC_COLOR);
                scPoint = null;
            }
            if (cbPoint != null) {
                data.getROIData().removeSpecialPoint(cbPoint, CB_COLOR);
                cbPoint = null;
            }
            // Horizontal dashed line across view 2 from y 0 to yDim - 1 at the z the fit gave for
            // the middle y.
            Shape acpcLine = new Line2D.Double(0, acpcDrawLineY, data.getBaseScreenImage().getImageVolume()
                    .getImageDimensions().getY() - 1, acpcDrawLineY);
            acpcShape = data.getROIData().addSpecialShape(2, -1, SHAPE_COLOR, acpcLine,
                    DASH_STROKE, false, true);

            controller.updateViewer();
            controller.updateToolBox();
            // Second snapshot, holding the rotated matrix; undo from levels 7 and 8 returns to it.
            transformSteps.add(transform.getMatrixCopy());

            currentLevel = 4;
        } else if (actionCommand.equals("origin")) {
            // Selecting records the cursor as the origin and raises the level to 5, which enables
            // the second Done; deselecting removes it and returns to 4.
            if (orB.isSelected()) {
                originPoint = controller.getCurrentIndex(null);
                data.getROIData().addSpecialPoint(originPoint, OR_COLOR, false);
            } else if (originPoint != null) {
                data.getROIData().removeSpecialPoint(originPoint, OR_COLOR);
                originPoint = null;
            }

            if (orB.isSelected()) {
                currentLevel = 5;
            } else {
                currentLevel = 4;
            }
            controller.updateViewer();
            controller.updateToolBox();
        } else if (actionCommand.equals("acpc")) {
            // The translation must be applied before setImageOrigin, and the viewer origin is
            // given in voxels; originX 128 with 1 mm voxels gives index 128.
            doOriginAlignment();
            controller.setImageOrigin(new Coordinate(originX / xSize, originY / ySize, originZ / zSize));
            // This Done is only enabled at level 5, where the origin toggle is selected, so
            // originPoint is set here.
            data.getROIData().removeSpecialPoint(originPoint, OR_COLOR);
            originPoint = null;
            data.getROIData().removeSpecialShape(2, acpcShape);
            acpcShape = null;
            controller.updateViewer();
            controller.updateToolBox();
            // Third snapshot, holding rotation plus origin shift; scaling does not push a
            // snapshot, so undo from levels 9 and 10 reapplies this one.
            transformSteps.add(transform.getMatrixCopy());
            // Bounds start unset in the new stage, so each toggle shows a zero extent.
            lB.setToolTipText("X = 0");
            rB.setToolTipText("X = 0");
            aB.setToolTipText("Y = 0");
            pB.setToolTipText("Y = 0");
            sB.setToolTipText("Z = 0");
            iB.setToolTipText("Z = 0");

            currentLevel = 7;
        } else if (actionCommand.equals("left")) {
            // The cursor's x becomes the left bound; while the right bound is unset it is
            // Integer.MAX_VALUE, so any x passes.
            if (lB.isSelected()) {
                int x = controller.getCurrentIndex(null).xInt;
                // A new bound is accepted only if it lies strictly inside the opposite bound.
                // Otherwise the toggle is deselected and the bound stays unset.
                if (x < xMaxBox) {
                    xMinBox = x;
                    updateBoundingBoxMinX();
                } else {
                    lB.setSelected(false);
                }
            } else {
                // Deselecting removes the bound's two lines and marks the bound unset, which turns
                // its tooltip back to zero.
                if (bbAxialLeft != null) {
                    data.getROIData().removeSpecialShape(0, bbAxialLeft);
                }
                if (bbCorLeft != null) {
                    data.getROIData().removeSpecialShape(1, bbCorLeft);
                }
                xMinBox = Integer.MIN_VALUE;
            }
            updateScalingToolTipText();
            controller.updateViewer();

            // Level 9 while any bound toggle is on, 8 when none is; Done in this stage further
            // needs all six on, which updateEnabledItems checks.
            if (lB.isSelected() || rB.isSelected() || aB.isSelected() || pB.isSelected() || sB.isSelected()
                    || iB.isSelected()) {
                currentLevel = 9;
            } else {
                currentLevel = 8;
            }
        } else if (actionCommand.equals("right")) {
            // Mirror of the left bound: the cursor x is kept only when greater than the left
            // bound, else the toggle is turned off.
            if (rB.isSelected()) {
                int x = controller.getCurrentIndex(null).xInt;
                if (x > xMinBox) {
                    xMaxBox = x;
                    updateBoundingBoxMaxX();
                } else {
                    rB.setSelected(false);
                }
            } else {
                if (bbAxialRight != null) {
                    data.getROIData().removeSpecialShape(0, bbAxialRight);
                }
                if (bbCorRight != null) {
                    data.getROIData().removeSpecialShape(1, bbCorRight);
                }
                xMaxBox = Integer.MAX_VALUE;
            }
            updateScalingToolTipText();
            controller.updateViewer();

            if (lB.isSelected() || rB.isSelected() || aB.isSelected() || pB.isSelected() || sB.isSelected()
                    || iB.isSelected()) {
                currentLevel = 9;
            } else {
                currentLevel = 8;
            }
        } else if (actionCommand.equals("ant")) {
            // Front bound along y, drawn in views 0 and 2; it must stay below the back bound.
            if (aB.isSelected()) {
                int y = controller.getCurrentIndex(null).yInt;
                if (y < yMaxBox) {
                    yMinBox = y;
                    updateBoundingBoxMinY();
                } else {
                    aB.setSelected(false);
                }
            } else {
                if (bbAxialAnt != null) {
                    data.getROIData().removeSpecialShape(0, bbAxialAnt);
                }
                if (bbSagAnt != null) {
                    data.getROIData().removeSpecialShape(2, bbSagAnt);
                }
                yMinBox = Integer.MIN_VALUE;
            }
            updateScalingToolTipText();
            controller.updateViewer();

            if (lB.isSelected() || rB.isSelected() || aB.isSelected() || pB.isSelected() || sB.isSelected()
                    || iB.isSelected()) {
                currentLevel = 9;
            } else {
                currentLevel = 8;
            }
        } else if (actionCommand.equals("pos")) {
            // Back bound along y; it must exceed the front bound, which passes for any y while
            // that bound is Integer.MIN_VALUE.
            if (pB.isSelected()) {
                int y = controller.getCurrentIndex(null).yInt;
                if (y > yMinBox) {
                    yMaxBox = y;
                    updateBoundingBoxMaxY();
                } else {
                    pB.setSelected(false);
                }
            } else {
                if (bbAxialPos != null) {
                    data.getROIData().removeSpecialShape(0, bbAxialPos);
                }
                if (bbSagPos != null) {
                    data.getROIData().removeSpecialShape(2, bbSagPos);
                }
                yMaxBox = Integer.MAX_VALUE;
            }
            updateScalingToolTipText();
            controller.updateViewer();

            if (lB.isSelected() || rB.isSelected() || aB.isSelected() || pB.isSelected() || sB.isSelected()
                    || iB.isSelected()) {
                currentLevel = 9;
            } else {
                currentLevel = 8;
            }
        } else if (actionCommand.equals("sup")) {
            // Upper bound along z, drawn in views 1 and 2; it must stay below the lower bound.
            if (sB.isSelected()) {
                int z = controller.getCurrentIndex(null).zInt;
                if (z < zMaxBox) {
                    zMinBox = z;
                    updateBoundingBoxMinZ();
                } else {
                    sB.setSelected(false);
                }
            } else {
                if (bbCorSup != null) {
                    data.getROIData().removeSpecialShape(1, bbCorSup);
                }
                if (bbSagSup != null) {
                    data.getROIData().removeSpecialShape(2, bbSagSup);
                }
                zMinBox = Integer.MIN_VALUE;
            }
            updateScalingToolTipText();
            controller.updateViewer();

            if (lB.isSelected() || rB.isSelected() || aB.isSelected() || pB.isSelected() || sB.isSelected()
                    || iB.isSelected()) {
                currentLevel = 9;
            } else {
                currentLevel = 8;
            }
        } else if (actionCommand.equals("inf")) {
            // Lower bound along z; it must exceed the upper bound.
            if (iB.isSelected()) {
                int z = controller.getCurrentIndex(null).zInt;
                if (z > zMinBox) {
                    zMaxBox = z;
                    updateBoundingBoxMaxZ();
                } else {
                    iB.setSelected(false);
                }
            } else {
                if (bbCorInf != null) {
                    data.getROIData().removeSpecialShape(1, bbCorInf);
                }
                if (bbSagInf != null) {
                    data.getROIData().removeSpecialShape(2, bbSagInf);
                }
                zMaxBox = Integer.MAX_VALUE;
            }
            updateScalingToolTipText();
            controller.updateViewer();

            if (lB.isSelected() || rB.isSelected() || aB.isSelected() || pB.isSelected() || sB.isSelected()
                    || iB.isSelected()) {
                currentLevel = 9;
            } else {
                currentLevel = 8;
            }
        } else if (actionCommand.equals("complete")) {
            // The level is set before updateEnabledItems so every stage control locks; doScaling
            // then reads all six bounds, and the guide lines are removed.
            currentLevel = 10;
            updateEnabledItems();
            doScaling();
            clearShapes();
            controller.updateViewer();
            controller.updateToolBox();
        } else if (actionCommand.equals("load")) {
            // The chooser opens in the folder of the loaded image; a cancelled chooser returns
            // null and nothing changes.
            File file = null;
            if (isMac) {
                file = FileChooserOpen.makeMacintoshOpenFileChooser(frame, controller.getLoadedFile().getParent(),
                        null);
            } else {
                file = FileChooserOpen.makeWindowsOpenFileChooser(controller.getLoadedFile().getParent(), null, null);
            }
            if (file != null) {
                // clearMe removes overlays, empties the snapshot stack and sets level 1 so the
                // file's steps replace the old ones.
                clearMe();
                AlignmentSN alignmentFile = new AlignmentSN(file);
                // Origin and target size are taken from the file only when present; otherwise the
                // current values stay.
                double[] ot = alignmentFile.getOrigin();
                if (ot != null) {
                    originX = ot[0];
                    originY = ot[1];
                    originZ = ot[2];
                }
                double[] btb = alignmentFile.getTargetBoundingBox();
                if (btb != null) {
                    realSizeX = btb[0];
                    realSizeY = btb[1];
                    realSizeZ = btb[2];
                }
                double[][] tm = null;
                // Every step from the file is pushed in order, and tm ends as the last one, which
                // becomes the live transform below.
                int count = alignmentFile.getNumTransformSteps();
                for (int i = 0; i < count; i++) {
                    tm = alignmentFile.getTransformStep(i);
                    transformSteps.add(tm);
                }

                // The file holds reciprocal scales, so they are inverted back; a stored 1.25 gives
                // a scale of 0.8.
                double[] sc = alignmentFile.getScales();
                scaleX = 1 / sc[0];
                scaleY = 1 / sc[1];
                scaleZ = 1 / sc[2];

                data = controller.getMangoData();
                data.getBaseScreenImage().getImageVolume().getImageTransform().updateTransform(tm);
                controller.useTransform(true);
                transform = data.getBaseScreenImage().getImageVolume().getImageTransform();
                // Flags are tested from the last stage to the first, so the highest stage recorded
                // sets the level; save writes them for levels 2, 4, 6 and 9 or higher.
                boolean[] binfs = alignmentFile.getFlags();
                if (binfs[3]) {
                    currentLevel = 10;
                    // Restores the viewer origin in voxel units, as the "acpc" branch does after
                    // the origin step.
                    controller.setImageOrigin(new Coordinate(originX / xSize, originY / ySize, originZ / zSize));
                    double[][] t = transform.getMatrixCopy();
                    // The file holds the reciprocal scales and the last step has a unit diagonal.
                    // Dividing by the scales restores the diagonal that doScaling produced.
                    t[0][0] /= scaleX;
                    t[1][1] /= scaleY;
                    t[2][2] /= scaleZ;
                    transform.updateTransform(t);
                } else if (binfs[2]) {
                    currentLevel = 7;
                    controller.setImageOrigin(new Coordinate(originX / xSize, originY / ySize, originZ / zSize));
                } else if (binfs[1]) {
                    currentLevel = 4;
                } else if (binfs[0]) {
                    currentLevel = 2;
                    // Recenters the cursor on the middle slice as the mid-sagittal Done does.
                    controller.setCurrentIndex(new Coordinate(xDim / 2, yDim / 2, zDim / 2));
                    controller.setMainSliceDirection(2);
                } else {
                    // No stage was recorded, so the user is sent back to the mid-sagittal stage
                    // with the transform tools and guides.
                    currentLevel = 1;
                    controller.doClickMenuItem("Transform Tools...");
                    makeMidSagMarkers();
                }
                updateEnabledItems();
                controller.updateViewer();
                controller.updateToolBox();
            }
        } else if (actionCommand.equals("save")) {
            File file = null;
            // Default file name is the image title up to its first dot plus ".aln"; a title
            // "brain.nii.gz" gives "brain.aln".
            String name = controller.getImageTitle();
            if (name.indexOf(".") != -1) {
                name = name.substring(0, name.indexOf("."));
            }
            if (isMac) {
                file = FileChooserSave.makeMacintoshSaveFileChooser(frame, controller.getLoadedFile().getParent(),
                        name + "." + EXTENSION);
            } else {
                file = FileChooserSave.makeWindowsSaveFileChooser(controller.getLoadedFile().getParent(), name + "."
                        + EXTENSION);
            }
            if (file != null) {
                AlignmentSN alignmentFile = new AlignmentSN(optionsChanged);
                VoxelDimensions voxelDim = data.getBaseScreenImage().getImageVolume().getVoxelDimensions();
                String a = controller.getLoadedFile().toString();
                if (a.indexOf(".") != -1) {
                    a = a.substring(0, a.indexOf("."));
                }
                alignmentFile.setReferenceFile(controller.getLoadedFile().toString());
                alignmentFile.setVersion(VERSION_INFO);
                alignmentFile.setDateTime(new Date().toString());
                alignmentFile.setUser(System.getProperty("user.name"));
                alignmentFile.setTargetBoundingBox(realSizeX, realSizeY, realSizeZ);
                alignmentFile.setOrigin(originX, originY, originZ);
                // One flag per stage reached: landmarks, alignment, origin and bounds, read back
                // in the load branch.
                alignmentFile.setFlags(currentLevel >= 2, currentLevel >= 4, currentLevel >= 6, currentLevel >= 9);
                alignmentFile.setOrientation(data.getBaseScreenImage().getImageVolume().getOrientationString());
                alignmentFile.setPixelSizes(voxelDim.getXSize(), voxelDim.getYSize(), voxelDim.getZSize());
                // Reciprocals are written; a scale of 0.8 is saved as 1.25, and load inverts it
                // again.
                alignmentFile.setScales(1 / scaleX, 1 / scaleY, 1 / scaleZ);

                double[][] tm = null;
                Enumeration<double[][]> transEnum = transformSteps.elements();
                // With no snapshots, the live matrix, or identity when no transform is held yet,
                // is pushed onto the stack itself so the file has at least one step.
                if (!transEnum.hasMoreElements()) {
                    double[][] t = null;
                    if (transform == null) {
                        t = new double[][] { { 1, 0, 0, 0 }, { 0, 1, 0, 0 }, { 0, 0, 1, 0 }, { 0, 0, 0, 1 } };
                    } else {
                        t = transform.getMatrixCopy();
                    }
                    transformSteps.add(t);
                    transEnum = transformSteps.elements();
                }
                // tm is left holding the last snapshot, which the scaling step below builds on.
                while (transEnum.hasMoreElements()) {
                    tm = transEnum.nextElement();
                    alignmentFile.addTransformStep(tm);
                }
                // Once bounds were reached, an extra step is written: the last snapshot times the
                // scaling matrix built with a unit diagonal, so it adds only the translation part
                // of scaling about the origin; load then divides the diagonal by the scales.
                if (currentLevel >= 9) {
                    double[][] combinedT = new double[4][4];
                    double[][] tT = tm;
                    double[][] sT = makeScalingTransform(1 / scaleX, 1 / scaleY, 1 / scaleZ, false);
                    for (int i = 0; i < 4; i++) {
                        for (int j = 0; j < 4; j++) {
                            combinedT[i][j] = tT[i][0] * sT[0][j] + tT[i][1] * sT[1][j] + tT[i][2] * sT[2][j]
                                    + tT[i][3] * sT[3][j];
                        }
                    }
                    alignmentFile.addTransformStep(combinedT);
                }
                // writeFile reports failure by returning false; the user sees an error dialog and
                // nothing else changes.
                if (!alignmentFile.writeFile(file)) {
                    JOptionPane.showMessageDialog(frame, "Could not save " + file + ".", "Save Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        } else if (actionCommand.equals("undo")) {
            // Overlays are cleared first, then the level steps back one stage. At levels 0 and 1
            // no branch matches, so undo only removes the overlays.
            clearShapes();
            // From 10 or 9 back to 8: all bounds unset and the origin snapshot reapplied, which
            // drops the scaling since doScaling pushed no snapshot.
            if (currentLevel == 10) {
                currentLevel = 8;
                lB.setSelected(false);
                rB.setSelected(false);
                aB.setSelected(false);
                pB.setSelected(false);
                sB.setSelected(false);
                iB.setSelected(false);
                xMinBox = Integer.MIN_VALUE;
                xMaxBox = Integer.MAX_VALUE;
                yMinBox = Integer.MIN_VALUE;
                yMaxBox = Integer.MAX_VALUE;
                zMinBox = Integer.MIN_VALUE;
                zMaxBox = Integer.MAX_VALUE;
                transform.updateTransform(transformSteps.lastElement());
            } else if (currentLevel == 9) {
                currentLevel = 8;
                lB.setSelected(false);
                rB.setSelected(false);
                aB.setSelected(false);
                pB.setSelected(false);
                sB.setSelected(false);
                iB.setSelected(false);
                xMinBox = Integer.MIN_VALUE;
                xMaxBox = Integer.MAX_VALUE;
                yMinBox = Integer.MIN_VALUE;
                yMaxBox = Integer.MAX_VALUE;
                zMinBox = Integer.MIN_VALUE;
                zMaxBox = Integer.MAX_VALUE;
                transform.updateTransform(transformSteps.lastElement());
            } else if (currentLevel >= 7) {
                currentLevel = 4;
                transformSteps.remove(transformSteps.lastElement());
                transform.updateTransform(transformSteps.lastElement());
                Shape acpcLine = new Line2D.Double(0, acpcDrawLineY, data.getBaseScreenImage().getImageVolume()
                        .getImageDimensions().getY() - 1, acpcDrawLineY);
                acpcShape = data.getROIData().addSpecialShape(2, -1, SHAPE_COLOR,
                        acpcLine, DASH_STROKE, false, true);
                orB.setSelected(false);
                lB.setSelected(false);
                rB.setSelected(false);
                aB.setSelected(false);
                pB.setSelected(false);
                sB.setSelected(false);
                iB.setSelected(false);
                xMinBox = Integer.MIN_VALUE;
                xMaxBox = Integer.MAX_VALUE;
                yMinBox = Integer.MIN_VALUE;
                yMaxBox = Integer.MAX_VALUE;
                zMinBox = Integer.MIN_VALUE;
                zMaxBox = Integer.MAX_VALUE;
                controller.setCurrentIndex(new Coordinate(xDim / 2, yDim / 2, zDim / 2));
                controller.setMainSliceDirection(2);
            } else if (currentLevel >= 4) {
                currentLevel = 2;
                ccB.setSelected(false);
                tnB.setSelected(false);
                scB.setSelected(false);
                cbB.setSelected(false);
                orB.setSelected(false);
                lB.setSelected(false);
                rB.setSelected(false);
                aB.setSelected(false);
                pB.setSelected(false);
                sB.setSelected(false);
                iB.setSelected(false);
                transformSteps.remove(transformSteps.lastElement());
                transform.updateTransform(transformSteps.lastElement());
                controller.setCurrentIndex(new Coordinate(xDim / 2, yDim / 2, zDim / 2));
                controller.setMainSliceDirection(2);
            } else if (currentLevel >= 2) {
                currentLevel = 1;
                transformSteps.remove(transformSteps.lastElement());
                if (transformSteps.size() > 0) {
                    transform.updateTransform(transformSteps.lastElement());
                } else {
                    double[][] newTransform = new double[4][4];
                    for (int i = 0; i < 4; i++) {
                        for (int j = 0; j < 4; j++) {
                            if (i == j) {
                                newTransform[i][j] = 1;
                            } else {
                                newTransform[i][j] = 0;
                            }
                        }
                    }
                    transform.updateTransform(newTransform);
                }
                controller.doClickMenuItem("Transform Tools...");
                makeMidSagMarkers();
            }
            updateEnabledItems();
        } else if (actionCommand.equals("config")) {
            // Builds a modal options dialog whose four custom buttons set the option pane's value
            // and hide it, so focusable.show returns the chosen value.
            final OptionsPanel options = new OptionsPanel(this);
            JOptionPaneFocusable focusable = new JOptionPaneFocusable(frame, options, "SN Options",
                    JOptionPane.CLOSED_OPTION);
            final JOptionPane jop = focusable.getJOptionPane();
            JButton okB = new JButton("OK");
            okB.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // While options are editable (level 0), leaving the dialog also erases the
                    // test box and origin drawn by Test.
                    if (!isOptionsDisabled()) {
                        xMinBox = yMinBox = zMinBox = Integer.MIN_VALUE;
                        xMaxBox = yMaxBox = zMaxBox = Integer.MAX_VALUE;
                        clearShapes();
                        controller.updateViewer();
                    }
                    jop.setValue(JOptionPane.OK_OPTION);
                    jop.setVisible(false);
                }
            });
            JButton cancelB = new JButton("Cancel");
            cancelB.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if (!isOptionsDisabled()) {
                        xMinBox = yMinBox = zMinBox = Integer.MIN_VALUE;
                        xMaxBox = yMaxBox = zMaxBox = Integer.MAX_VALUE;
                        clearShapes();
                        controller.updateViewer();
                    }
                    jop.setValue(JOptionPane.CANCEL_OPTION);
                    jop.setVisible(false);
                }
            });
            JButton resetB = new JButton("Reset");
            resetB.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Fills the dialog with the same defaults createUI and makeOrigin set; with
                    // yDim 200 and 1 mm voxels the y origin is 106 - (256 - 200) / 2 = 78.
                    double oxToUse = (xDim * xSize / 2d);
                    double oyToUse = TALAIRACH_ORIGIN_Y - ((256 - yDim * ySize) / 2);
                    options.setValues(TALAIRACH_SIZE_X, TALAIRACH_SIZE_Y, TALAIRACH_SIZE_Z, oxToUse, oyToUse,
                            TALAIRACH_ORIGIN_Z);
                }
            });
            JButton testB = new JButton("Test");
            testB.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Parses the six fields without storing them; an unparsable field stays -1 and
                    // is logged. The cursor moves to the test origin and a centered test box is
                    // drawn.
                    xMinBox = yMinBox = zMinBox = Integer.MIN_VALUE;
                    xMaxBox = yMaxBox = zMaxBox = Integer.MAX_VALUE;
                    clearShapes();
                    double xx = -1;
                    double yy = -1;
                    double zz = -1;
                    double xO = -1;
                    double yO = -1;
                    double zO = -1;
                    String v = "";
                    v = options.getRealSizeX();
                    try {
                        xx = Double.parseDouble(v);
                    } catch (Exception ex) {
                        AppLogger.info(ex);
                    }
                    v = options.getRealSizeY();
                    try {
                        yy = Double.parseDouble(v);
                    } catch (Exception ex) {
                        AppLogger.info(ex);
                    }
                    v = options.getRealSizeZ();
                    try {
                        zz = Double.parseDouble(v);
                    } catch (Exception ex) {
                        AppLogger.info(ex);
                    }
                    v = options.getOriginX();
                    try {
                        xO = Double.parseDouble(v);
                    } catch (Exception ex) {
                        AppLogger.info(ex);
                    }
                    v = options.getOriginY();
                    try {
                        yO = Double.parseDouble(v);
                    } catch (Exception ex) {
                        AppLogger.info(ex);
                    }
                    v = options.getOriginZ();
                    try {
                        zO = Double.parseDouble(v);
                    } catch (Exception ex) {
                        AppLogger.info(ex);
                    }
                    showTestOrigin(xO, yO, zO);
                    showTestBox(xx, yy, zz);
                    controller.updateViewer();
                }
            });
            // Options can only change at level 0, so once alignment has started Reset and Test are
            // disabled.
            if (isOptionsDisabled()) {
                resetB.setEnabled(false);
                testB.setEnabled(false);
            }
            focusable.setOptions(new Object[] { okB, cancelB, resetB, testB });
            focusable.setInitialValue(okB);
            int ret = focusable.show();
            // Each field is parsed with the current value as fallback, so an entry such as "abc"
            // keeps the old value and only logs the exception.
            if (ret == JOptionPane.OK_OPTION) {
                if (!isOptionsDisabled()) {
                    optionsChanged = true;
                    double value = 0;
                    String v = options.getRealSizeX();
                    value = realSizeX;
                    try {
                        value = Double.parseDouble(v);
                    } catch (Exception ex) {
                        AppLogger.info(ex);
                    }
                    realSizeX = value;

                    v = options.getRealSizeY();
                    value = realSizeY;
                    try {
                        value = Double.parseDouble(v);
                    } catch (Exception ex) {
                        AppLogger.info(ex);
                    }
                    realSizeY = value;

                    v = options.getRealSizeZ();
                    value = realSizeZ;
                    try {
                        value = Double.parseDouble(v);
                    } catch (Exception ex) {
                        AppLogger.info(ex);
                    }
                    realSizeZ = value;

                    v = options.getOriginX();
                    value = originX;
                    try {
                        value = Double.parseDouble(v);
                    } catch (Exception ex) {
                        AppLogger.info(ex);
                    }
                    originX = value;

                    v = options.getOriginY();
                    value = originY;
                    try {
                        value = Double.parseDouble(v);
                    } catch (Exception ex) {
                        AppLogger.info(ex);
                    }
                    originY = value;

                    v = options.getOriginZ();
                    value = originZ;
                    try {
                        value = Double.parseDouble(v);
                    } catch (Exception ex) {
                        AppLogger.info(ex);
                    }
                    originZ = value;
                }
                // The auto-bounds threshold is read even when the other options are locked; an
                // unparsable entry sets it to 30.
                String v = options.getAutoBoundsThreshold();
                autoBoundsThreshold = 30;
                try {
                    autoBoundsThreshold = Double.parseDouble(v);
                } catch (Exception ex) {
                    AppLogger.info(ex);
                }
            }
        } else if (actionCommand.equals("find bounding box")) {
            // Runs on a background thread; the bounds it finds arrive later on the event thread.
            findBoundingBox();
        }

        updateEnabledItems();
    }

    /**
     * Requires the viewer to also be a ViewerController, or the cast throws ClassCastException.
     */
    @Override
    public void doOperation(MangoContext context, VolumeManager viewer) {
        doOperation(viewer.getMangoData(), (ViewerController) viewer);
    }

    /**
     * The references must be stored before createUI, which reads the image dimensions and voxel
     * sizes through data.
     */
    @Override
    public void doOperation(MangoData mangoData, ViewerController viewerController) {
        data = mangoData;
        controller = viewerController;
        createUI();
    }

    public double getAutoBoundsThreshold() {
        return autoBoundsThreshold;
    }

    @Override
    public String getMinimumVersionSupported() {
        return MIN_MANGO_SUPPORTED;
    }

    public double getOriginX() {
        return originX;
    }

    public double getOriginY() {
        return originY;
    }

    public double getOriginZ() {
        return originZ;
    }

    @Override
    public String getPluginName() {
        return PLUGIN_NAME;
    }

    @Override
    public URL getPluginURL() {
        // A malformed URL is logged and null is returned.
        try {
            return new URL(PLUGIN_URL);
        } catch (MalformedURLException e) {
            AppLogger.warn(e);
            return null;
        }
    }

    public double getRealSizeX() {
        return realSizeX;
    }

    public double getRealSizeY() {
        return realSizeY;
    }

    public double getRealSizeZ() {
        return realSizeZ;
    }

    @Override
    public String getVersion() {
        return VERSION;
    }

    /**
     * An unreachable website gives false; a failed check is logged and the second check still
     * runs. A newer version is reported when the current-version resource does not exist.
     */
    @Override
    public boolean hasNewerVersion() {
        try {
            if (!URLUtilities.urlExists(WEBSITE)) {
                return false;
            }
        } catch (Exception e) {
            AppLogger.warn(e);
        }

        try {
            return !URLUtilities.urlExists(VERSION_RESOURCE_ID);
        } catch (Exception e) {
            AppLogger.warn(e);
            return false;
        }
    }

    /**
     * Options are editable only before the Transform step, at level 0.
     */
    public boolean isOptionsDisabled() {
        return currentLevel != 0;
    }

    public void setOriginX(double originX) {
        this.originX = originX;
    }

    public void setOriginY(double originY) {
        this.originY = originY;
    }

    public void setOriginZ(double originZ) {
        this.originZ = originZ;
    }

    public void setRealSizeX(double realSizeX) {
        this.realSizeX = realSizeX;
    }

    public void setRealSizeY(double realSizeY) {
        this.realSizeY = realSizeY;
    }

    public void setRealSizeZ(double realSizeZ) {
        this.realSizeZ = realSizeZ;
    }

    /**
     * Weighted least-squares fit of z on y over the four landmarks, returning the slope b. With y
     * 100, 110, 120, 130, z 50, 52, 54, 56 and weights 1, 1, 1, 0.5 the fit gives b 0.2 and
     * intercept 30, and a 256-row image gets acpcDrawLineY = (int)(0.2 * 128 + 30) = 55.
     */
    private double calculateACPCLineSlope(double[] y, double[] z) {
        double sy = 0;
        double sz = 0;
        double st3 = 0;
        double st4 = 0;
        double sw = 0;

        for (int i = 0; i < 4; i++) {
            sw += WEIGHTS[i];
            sy += y[i] * WEIGHTS[i];
            sz += z[i] * WEIGHTS[i];
        }

        double mu_y = sy / sw;
        for (int i = 0; i < 4; i++) {
            // Dividing by sqrt(1 / w) equals multiplying by sqrt(w), so st3 sums w(y - mean)² and
            // st4 sums w(y - mean)z.
            double t = (y[i] - mu_y) / Math.sqrt(1 / WEIGHTS[i]);
            st3 += t * t;
            st4 += t * z[i] / Math.sqrt(1 / WEIGHTS[i]);
        }

        double b = st4 / st3;
        double a = (sz - sy * b) / sw;
        double s_a = Math.sqrt((1 + sy * sy / sw / st3) / sw);
        double s_b = Math.sqrt(1 / st3);
        double chi2 = 0;
        for (int i = 0; i < 4; i++) {
            double s_y = Math.sqrt(1 / WEIGHTS[i]);
            chi2 += Math.pow((z[i] - a - b * y[i]) / s_y, 2);
        }
        // getY() / 2 is integer division, and the cast truncates toward zero, so 55.6 becomes 55.
        acpcDrawLineY = (int) (b * (data.getBaseScreenImage().getImageVolume().getImageDimensions().getY() / 2) + a);

        return b;
    }

    /**
     * Resets to a stage-1 state before a file's contents are applied; the transform is fetched
     * again afterwards by the load branch.
     */
    private void clearMe() {
        currentLevel = 1;
        transformSteps.removeAllElements();
        transform = null;
        clearShapes();
        midSagSag = null;
        acpcShape = null;
        midSagCor = null;
        midSagAxi = null;
        updateEnabledItems();
    }

    /**
     * Removes every tracked overlay from the view it was added to, using the same color for
     * points, and nulls each field so repeated calls do nothing.
     */
    private void clearShapes() {
        if (ccPoint != null) {
            data.getROIData().removeSpecialPoint(ccPoint, CC_COLOR);
            ccPoint = null;
        }
        if (tnPoint != null) {
            data.getROIData().removeSpecialPoint(tnPoint, TN_COLOR);
            tnPoint = null;
        }
        if (scPoint != null) {
            data.getROIData().removeSpecialPoint(scPoint, SC_COLOR);
            scPoint = null;
        }
        if (cbPoint != null) {
            data.getROIData().removeSpecialPoint(cbPoint, CB_COLOR);
            cbPoint = null;
        }
        if (originPoint != null) {
            data.getROIData().removeSpecialPoint(originPoint, OR_COLOR);
            originPoint = null;
        }
        if (acpcShape != null) {
            data.getROIData().removeSpecialShape(2, acpcShape);
            acpcShape = null;
        }
        if (midSagSag != null) {
            data.getROIData().removeSpecialShape(2, midSagSag);
            midSagSag = null;
        }
        if (midSagAxi != null) {
            data.getROIData().removeSpecialShape(0, midSagAxi);
            midSagAxi = null;
        }
        if (midSagCor != null) {
            data.getROIData().removeSpecialShape(1, midSagCor);
            midSagCor = null;
        }
        if (bbAxialLeft != null) {
            data.getROIData().removeSpecialShape(0, bbAxialLeft);
            bbAxialLeft = null;
        }
        if (bbAxialRight != null) {
            data.getROIData().removeSpecialShape(0, bbAxialRight);
            bbAxialRight = null;
        }
        if (bbAxialAnt != null) {
            data.getROIData().removeSpecialShape(0, bbAxialAnt);
            bbAxialAnt = null;
        }
        if (bbAxialPos != null) {
            data.getROIData().removeSpecialShape(0, bbAxialPos);
            bbAxialPos = null;
        }
        if (bbCorLeft != null) {
            data.getROIData().removeSpecialShape(1, bbCorLeft);
            bbCorLeft = null;
        }
        if (bbCorRight != null) {
            data.getROIData().removeSpecialShape(1, bbCorRight);
            bbCorRight = null;
        }
        if (bbCorSup != null) {
            data.getROIData().removeSpecialShape(1, bbCorSup);
            bbCorSup = null;
        }
        if (bbCorInf != null) {
            data.getROIData().removeSpecialShape(1, bbCorInf);
            bbCorInf = null;
        }
        if (bbSagAnt != null) {
            data.getROIData().removeSpecialShape(2, bbSagAnt);
            bbSagAnt = null;
        }
        if (bbSagPos != null) {
            data.getROIData().removeSpecialShape(2, bbSagPos);
            bbSagPos = null;
        }
        if (bbSagSup != null) {
            data.getROIData().removeSpecialShape(2, bbSagSup);
            bbSagSup = null;
        }
        if (bbSagInf != null) {
            data.getROIData().removeSpecialShape(2, bbSagInf);
            bbSagInf = null;
        }
    }

    /**
     * If the viewer itself is closing, overlays are left and pluginOperationCompleted is not
     * called; otherwise overlays are removed and the viewer is told the plugin finished.
     */
    private void close() {
        if (!hasClosed) {
            hasClosed = true;

            if (helpFrame != null) {
                helpFrame.setVisible(false);
                helpFrame.dispose();
            }
            if (!controller.isClosing()) {
                clearShapes();
                controller.updateViewer();
                controller.pluginOperationCompleted();
            }
        }
    }

    /**
     * Order matters: the center and size matrices need data, bounds start unset, target sizes take
     * their defaults, and xSize and xDim must be cached before makeOrigin uses them.
     */
    private void createUI() {
        makeCenterTransforms();
        makeSizeTransforms();

        zMinBox = yMinBox = xMinBox = Integer.MIN_VALUE;
        zMaxBox = yMaxBox = xMaxBox = Integer.MAX_VALUE;
        realSizeX = TALAIRACH_SIZE_X;
        realSizeY = TALAIRACH_SIZE_Y;
        realSizeZ = TALAIRACH_SIZE_Z;
        autoBoundsThreshold = 30;

        /* top panel */
        JPanel topPanel = new JPanel();

        topPanelLabel = new JLabel("Mid-Sagittal Alignment (1)");

        JPanel topPanel0 = new JPanel();
        topPanel0.setLayout(new BoxLayout(topPanel0, BoxLayout.X_AXIS));
        topPanel0.add(Box.createHorizontalGlue());
        topPanel0.add(topPanelLabel);
        topPanel0.add(Box.createHorizontalGlue());
        topPanel0.setBackground(PANEL_COLOR_INSIDE);

        // Each of the three Done buttons finishes one stage: "midsag", "acpc" and "complete".
        doneB1 = new JButton("Done");
        doneB1.setFocusable(false);
        doneB1.setBackground(PANEL_COLOR_INSIDE);
        doneB1.addActionListener(this);
        doneB1.setActionCommand("midsag");
        doneB1.setEnabled(false);

        transformB = new JButton("Transform");
        transformB.setFocusable(false);
        transformB.setBackground(PANEL_COLOR_INSIDE);
        transformB.addActionListener(this);
        transformB.setActionCommand("transform");

        JPanel topPanel1 = new JPanel();
        topPanel1.setLayout(new BoxLayout(topPanel1, BoxLayout.X_AXIS));
        topPanel1.add(transformB);
        topPanel1.add(doneB1);
        topPanel1.setBackground(PANEL_COLOR_INSIDE);

        topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.Y_AXIS));
        topPanel.add(topPanel0);
        topPanel.add(Box.createVerticalStrut(4));
        topPanel.add(topPanel1);
        topPanel.setBackground(PANEL_COLOR_INSIDE);

        /* mid panel */
        JPanel midPanel = new JPanel();

        midPanelLabel = new JLabel("AC-PC/Origin Alignment (2)");
        midPanelLabel.setEnabled(false);

        JPanel midPanel0 = new JPanel();
        midPanel0.setLayout(new BoxLayout(midPanel0, BoxLayout.X_AXIS));
        midPanel0.add(Box.createHorizontalGlue());
        midPanel0.add(midPanelLabel);
        midPanel0.add(Box.createHorizontalGlue());
        midPanel0.setBackground(PANEL_COLOR_INSIDE);

        ccB = new JToggleButton("CC");
        ccB.setFocusable(false);
        ccB.setBackground(PANEL_COLOR_INSIDE);
        ccB.setForeground(CC_COLOR);
        ccB.setEnabled(false);
        ccB.addActionListener(this);
        ccB.setActionCommand("CC");
        tnB = new JToggleButton("TN");
        tnB.setFocusable(false);
        tnB.setBackground(PANEL_COLOR_INSIDE);
        tnB.setForeground(TN_COLOR);
        tnB.setEnabled(false);
        tnB.addActionListener(this);
        tnB.setActionCommand("TN");
        scB = new JToggleButton("SC");
        scB.setFocusable(false);
        scB.setBackground(PANEL_COLOR_INSIDE);
        scB.setForeground(SC_COLOR);
        scB.setEnabled(false);
        scB.addActionListener(this);
        scB.setActionCommand("SC");
        cbB = new JToggleButton("CB");
        cbB.setFocusable(false);
        cbB.setBackground(PANEL_COLOR_INSIDE);
        cbB.setForeground(CB_COLOR);
        cbB.setEnabled(false);
        cbB.addActionListener(this);
        cbB.setActionCommand("CB");

        JPanel midPanel1 = new JPanel();
        midPanel1.setLayout(new BoxLayout(midPanel1, BoxLayout.X_AXIS));
        midPanel1.add(ccB);
        midPanel1.add(tnB);
        midPanel1.add(scB);
        midPanel1.add(cbB);
        midPanel1.setBackground(PANEL_COLOR_INSIDE);

        orB = new JToggleButton("Origin");
        orB.setFocusable(false);
        orB.setBackground(PANEL_COLOR_INSIDE);
        orB.setEnabled(false);
        orB.addActionListener(this);
        orB.setActionCommand("origin");

        alignB = new JButton("Align");
        alignB.setFocusable(false);
        alignB.setBackground(PANEL_COLOR_INSIDE);
        alignB.setEnabled(false);
        alignB.addActionListener(this);
        alignB.setActionCommand("align");

        doneB2 = new JButton("Done");
        doneB2.setFocusable(false);
        doneB2.setBackground(PANEL_COLOR_INSIDE);
        doneB2.setEnabled(false);
        doneB2.addActionListener(this);
        doneB2.setActionCommand("acpc");

        JPanel midPanel2 = new JPanel();
        midPanel2.setLayout(new BoxLayout(midPanel2, BoxLayout.X_AXIS));
        midPanel2.add(alignB);
        midPanel2.add(orB);
        midPanel2.add(doneB2);
        midPanel2.setBackground(PANEL_COLOR_INSIDE);

        midPanel.setBackground(PANEL_COLOR_INSIDE);
        midPanel.setLayout(new BoxLayout(midPanel, BoxLayout.Y_AXIS));
        midPanel.add(midPanel0);
        midPanel.add(Box.createVerticalStrut(4));
        midPanel.add(midPanel1);
        midPanel.add(midPanel2);

        /* bot panel */
        JPanel botPanel = new JPanel();

        botPanelLabel = new JLabel("Scaling (3)");
        botPanelLabel.setEnabled(false);

        JPanel botPanel0 = new JPanel();
        botPanel0.setLayout(new BoxLayout(botPanel0, BoxLayout.X_AXIS));
        botPanel0.add(Box.createHorizontalGlue());
        botPanel0.add(botPanelLabel);
        botPanel0.add(Box.createHorizontalGlue());
        botPanel0.setBackground(PANEL_COLOR_INSIDE);

        lB = new JToggleButton("L");
        lB.setFocusable(false);
        lB.setBackground(PANEL_COLOR_INSIDE);
        lB.setEnabled(false);
        lB.addActionListener(this);
        lB.setActionCommand("left");
        rB = new JToggleButton("R");
        rB.setFocusable(false);
        rB.setBackground(PANEL_COLOR_INSIDE);
        rB.setEnabled(false);
        rB.addActionListener(this);
        rB.setActionCommand("right");
        aB = new JToggleButton("A");
        aB.setFocusable(false);
        aB.setBackground(PANEL_COLOR_INSIDE);
        aB.setEnabled(false);
        aB.addActionListener(this);
        aB.setActionCommand("ant");
        pB = new JToggleButton("P");
        pB.setFocusable(false);
        pB.setBackground(PANEL_COLOR_INSIDE);
        pB.setEnabled(false);
        pB.addActionListener(this);
        pB.setActionCommand("pos");
        sB = new JToggleButton("S");
        sB.setFocusable(false);
        sB.setBackground(PANEL_COLOR_INSIDE);
        sB.setEnabled(false);
        sB.addActionListener(this);
        sB.setActionCommand("sup");
        iB = new JToggleButton("I");
        iB.setFocusable(false);
        iB.setBackground(PANEL_COLOR_INSIDE);
        iB.setEnabled(false);
        iB.addActionListener(this);
        iB.setActionCommand("inf");

        findB = new JButton("Find");
        findB.setFocusable(false);
        findB.setBackground(PANEL_COLOR_INSIDE);
        findB.setEnabled(false);
        findB.addActionListener(this);
        findB.setActionCommand("find bounding box");
        doneB3 = new JButton("Done");
        doneB3.setFocusable(false);
        doneB3.setBackground(PANEL_COLOR_INSIDE);
        doneB3.setEnabled(false);
        doneB3.addActionListener(this);
        doneB3.setActionCommand("complete");

        // Container.add(component, constraints, index) inserts at the index and GridLayout ignores
        // the constraints, so after the second four inserts the grid reads L, A, S, Find on the
        // first row and R, P, I, Done on the second.
        JPanel gridPanel = new JPanel(new GridLayout(2, 4));
        gridPanel.add(rB, 0, 0);
        gridPanel.add(pB, 0, 1);
        gridPanel.add(iB, 0, 2);
        gridPanel.add(doneB3, 0, 3);
        gridPanel.add(lB, 1, 0);
        gridPanel.add(aB, 1, 1);
        gridPanel.add(sB, 1, 2);
        gridPanel.add(findB, 1, 3);
        gridPanel.setBackground(PANEL_COLOR_INSIDE);

        botPanel.setLayout(new BoxLayout(botPanel, BoxLayout.Y_AXIS));
        botPanel.setBackground(PANEL_COLOR_INSIDE);
        botPanel.add(botPanel0);
        botPanel.add(Box.createVerticalStrut(4));
        botPanel.add(gridPanel);
        botPanel.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));

        /* options panel */
        JPanel optionsPanel = new JPanel();

        JLabel optionsLabel = new JLabel("Options");
        optionsLabel.setEnabled(true);

        JPanel optionsPanel0 = new JPanel();
        optionsPanel0.setLayout(new BoxLayout(optionsPanel0, BoxLayout.X_AXIS));
        optionsPanel0.add(Box.createHorizontalGlue());
        optionsPanel0.add(optionsLabel);
        optionsPanel0.add(Box.createHorizontalGlue());
        optionsPanel0.setBackground(PANEL_COLOR_INSIDE);
        loadB = new JButton("Load " + EXTENSION.toUpperCase() + "...");
        loadB.setFocusable(false);
        loadB.setBackground(PANEL_COLOR_INSIDE);
        loadB.addActionListener(this);
        loadB.setActionCommand("load");
        saveB = new JButton("Save " + EXTENSION.toUpperCase() + "...");
        saveB.setFocusable(false);
        saveB.setBackground(PANEL_COLOR_INSIDE);
        saveB.addActionListener(this);
        saveB.setActionCommand("save");

        JPanel optionsPanel1 = new JPanel();
        optionsPanel1.setLayout(new BoxLayout(optionsPanel1, BoxLayout.X_AXIS));
        optionsPanel1.setBackground(PANEL_COLOR_INSIDE);
        optionsPanel1.add(loadB);
        optionsPanel1.add(saveB);

        configB = new JButton("Configure...");
        configB.setFocusable(false);
        configB.setBackground(PANEL_COLOR_INSIDE);
        configB.addActionListener(this);
        configB.setActionCommand("config");
        undoB = new JButton("Undo Step");
        undoB.setFocusable(false);
        undoB.setBackground(PANEL_COLOR_INSIDE);
        undoB.addActionListener(this);
        undoB.setActionCommand("undo");

        JPanel optionsPanel2 = new JPanel();
        optionsPanel2.setLayout(new BoxLayout(optionsPanel2, BoxLayout.X_AXIS));
        optionsPanel2.setBackground(PANEL_COLOR_INSIDE);
        optionsPanel2.add(undoB);
        optionsPanel2.add(configB);

        optionsPanel.setLayout(new BoxLayout(optionsPanel, BoxLayout.Y_AXIS));
        optionsPanel.setBackground(PANEL_COLOR_INSIDE);
        optionsPanel.add(optionsPanel0);
        optionsPanel.add(Box.createVerticalStrut(4));
        optionsPanel.add(optionsPanel2);
        optionsPanel.add(optionsPanel1);

        /* bring together */
        JPanel content0 = new JPanel();
        content0.setLayout(new BoxLayout(content0, BoxLayout.Y_AXIS));
        content0.add(Box.createVerticalStrut(8));
        content0.add(topPanel);
        content0.add(Box.createVerticalStrut(4));
        content0.add(new JSeparator());
        content0.add(Box.createVerticalStrut(6));
        content0.add(midPanel);
        content0.add(Box.createVerticalStrut(4));
        content0.add(new JSeparator());
        content0.add(Box.createVerticalStrut(6));
        content0.add(botPanel);
        content0.add(Box.createVerticalStrut(4));
        content0.add(new JSeparator());
        content0.add(Box.createVerticalStrut(6));
        content0.add(optionsPanel);
        content0.add(Box.createVerticalStrut(8));
        content0.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
        content0.setBackground(PANEL_COLOR_INSIDE);

        JPanel content = new JPanel();
        content.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        content.setBackground(PANEL_COLOR_OUTSIDE);
        content.setLayout(new BorderLayout());
        content.add(content0, BorderLayout.CENTER);

        frame = new JFrame(PLUGIN_NAME);
        frame.setSize(START_SIZE);
        frame.setResizable(false);
        frame.setContentPane(content);
        updateEnabledItems();

        // Registers the frame with the viewer under the plugin name.
        controller.associatePluginWindow(PLUGIN_NAME, frame);

        VoxelDimensions vDim = data.getBaseScreenImage().getImageVolume().getVoxelDimensions();
        xSize = vDim.getXSize();
        ySize = vDim.getYSize();
        zSize = vDim.getZSize();
        ImageDimensions iDim = data.getBaseScreenImage().getImageVolume().getImageDimensions();
        xDim = iDim.getX();
        yDim = iDim.getY();
        zDim = iDim.getZ();
        scaleZ = 1;
        scaleY = 1;
        scaleX = 1;
        makeOrigin();
        // Both events call close; the hasClosed flag keeps the cleanup to one run.
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                close();
            }

            @Override
            public void windowClosed(WindowEvent e) {
                close();
            }
        });
        frame.pack();
        // DISPOSE_ON_CLOSE makes a windowClosed event follow windowClosing.
        frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        frame.setLocation(controller.findGoodPluginWindowLocation(frame.getSize()));
        frame.setVisible(true);
    }

    /**
     * Builds S⁻¹·C⁻¹·R·C·S and multiplies it on the left of the current matrix, so with column
     * vectors a point first goes through the existing transform, then to physical units, then is
     * centered, rotated in the y–z plane and moved back.
     */
    private void doACPCAlignment() {
        // Only y and z of each landmark enter the fit, so the rotation is about the x axis.
        double[] y = new double[] { ccPoint.yInt, tnPoint.yInt, scPoint.yInt, cbPoint.yInt };
        double[] z = new double[] { ccPoint.zInt, tnPoint.zInt, scPoint.zInt, cbPoint.zInt };
        double[][] t = transform.getMatrixCopy();
        double[][] s = makeACPCRotationMatrix(calculateACPCLineSlope(y, z));
        double[][] t0 = new double[4][4];
        double[][] t1 = new double[4][4];
        double[][] t2 = new double[4][4];
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                t0[i][j] = sizeInverse[i][0] * centerInverse[0][j] + sizeInverse[i][1] * centerInverse[1][j]
                        + sizeInverse[i][2] * centerInverse[2][j] + sizeInverse[i][3] * centerInverse[3][j];
            }
        }
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                t1[i][j] = t0[i][0] * s[0][j] + t0[i][1] * s[1][j] + t0[i][2] * s[2][j] + t0[i][3] * s[3][j];
            }
        }
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                t0[i][j] = t1[i][0] * center[0][j] + t1[i][1] * center[1][j] + t1[i][2] * center[2][j] + t1[i][3]
                        * center[3][j];
            }
        }
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                t1[i][j] = t0[i][0] * size[0][j] + t0[i][1] * size[1][j] + t0[i][2] * size[2][j] + t0[i][3]
                        * size[3][j];
            }
        }
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                t2[i][j] = t1[i][0] * t[0][j] + t1[i][1] * t[1][j] + t1[i][2] * t[2][j] + t1[i][3] * t[3][j];
            }
        }
        transform.updateTransform(t2);
    }

    /**
     * Adds a translation, in voxels, that moves the picked origin point onto (originX, originY,
     * originZ). The translation is multiplied on the right of the current matrix. Example with 1
     * mm voxels: originX 128 and a picked x of 120 give xo = -8. originY 106 and a picked y of 110
     * give yo = 4. Keep the three lines paired with the setImageOrigin call that follows.
     */
    private void doOriginAlignment() {
        double xo = (originPoint.xInt * xSize - originX) / xSize;
        double yo = (originPoint.yInt * ySize - originY) / ySize;
        double zo = (originPoint.zInt * zSize - originZ) / zSize;

        double[][] oT = new double[4][4];
        oT[0][0] = 1;
        oT[1][1] = 1;
        oT[2][2] = 1;
        oT[3][3] = 1;
        oT[0][3] = xo;
        oT[1][3] = yo;
        oT[2][3] = zo;

        double[][] t = transform.getMatrixCopy();

        double[][] combinedT = new double[4][4];
        double[][] tT = t;

        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                combinedT[i][j] = tT[i][0] * oT[0][j] + tT[i][1] * oT[1][j] + tT[i][2] * oT[2][j] + tT[i][3]
                        * oT[3][j];
            }
        }
        transform.updateTransform(combinedT);
    }

    /**
     * Scales from the picked bounds; this is the only form the shown handlers call.
     */
    private void doScaling() {
        doScaling(true);
    }

    /**
     * scaleMode true computes each scale as target size over picked physical extent; false keeps
     * the stored scales. Example: realSizeX 136 and bounds 100 to 270 at 1 mm give 136 / 170 =
     * 0.8, and the matrix uses 1.25.
     */
    private void doScaling(boolean scaleMode) {
        if (scaleMode) {
            VoxelDimensions voxelDim = data.getBaseScreenImage().getImageVolume().getVoxelDimensions();
            scaleX = realSizeX / ((xMaxBox - xMinBox) * voxelDim.getXSize());
            scaleY = realSizeY / ((yMaxBox - yMinBox) * voxelDim.getYSize());
            scaleZ = realSizeZ / ((zMaxBox - zMinBox) * voxelDim.getZSize());
        }
        double[][] oT = makeScalingTransform(1 / scaleX, 1 / scaleY, 1 / scaleZ, true);
        double[][] t = transform.getMatrixCopy();
        double[][] t1 = new double[4][4];
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                t1[i][j] = t[i][0] * oT[0][j] + t[i][1] * oT[1][j] + t[i][2] * oT[2][j] + t[i][3] * oT[3][j];
            }
        }
        transform.updateTransform(t1);
    }

    /**
     * Scans every voxel through the current transform on a new thread, then applies the bounds on
     * the event thread. Only bounds still unset take the found values.
     */
    private void findBoundingBox() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ProgressMeter meter = controller.makeProgressMeter();
                meter.start(0, 0, 1);
                meter.setIndeterminateMode(true);
                try {
                    ImageVolume iv = data.getBaseScreenImage().getImageVolume();
                    ImageDimensions iDim = data.getBaseScreenImage().getImageVolume().getImageDimensions();
                    int xDim = iDim.getX();
                    int yDim = iDim.getY();
                    int zDim = iDim.getZ();
                    // Threshold is a percentage of the image maximum; a maximum of 1000 with the
                    // default 30 gives 300.
                    double threshold = data.getBaseScreenImage().getImageVolume().getImageRange().getImageMax()
                            * (autoBoundsThreshold / 100d);
                    ImageTransform transform = data.getBaseScreenImage().getImageVolume().getImageTransform();
                    int minX = xDim;
                    int maxX = -1;
                    int minY = yDim;
                    int maxY = -1;
                    int minZMaxY = zDim;
                    int maxZMaxY = -1;
                    int maxYDiff = 0;
                    // x and y limits and the minimum z come from every voxel at or above
                    // threshold. The maximum z comes only from voxels in the front part of the y
                    // range seen so far, a window that widens as maxYDiff grows during the scan.
                    for (int z = 0; z < zDim; z++) {
                        for (int y = 0; y < yDim; y++) {
                            for (int x = 0; x < xDim; x++) {
                                if (iv.getVoxelValueAtIndex(x, y, z, 0, transform) >= threshold) {
                                    if (x < minX) {
                                        minX = x;
                                    }
                                    if (x > maxX) {
                                        maxX = x;
                                    }
                                    if (y < minY) {
                                        minY = y;
                                    }
                                    if (y > maxY) {
                                        maxY = y;
                                    }
                                    if (z < minZMaxY) {
                                        minZMaxY = z;
                                    }
                                    int ydiff = maxY - minY;
                                    if (ydiff > maxYDiff) {
                                        maxYDiff = ydiff;
                                    }
                                    if (y <= minY + maxYDiff * BOUNDS_MINZ_AP_RANGE) {
                                        if (z > maxZMaxY) {
                                            maxZMaxY = z;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // If any axis has no extent, for example nothing reached the threshold, the
                    // bounds stay as they were; the finally block still finishes the meter.
                    if (minX >= maxX || minY >= maxY || minZMaxY >= maxZMaxY) {
                        return;
                    }
                    final int MinX = minX;
                    final int MaxX = maxX;
                    final int MinY = minY;
                    final int MaxY = maxY;
                    final int MinZ = minZMaxY;
                    final int MaxZ = maxZMaxY;

                    // Fields and Swing components are touched only on the event thread, so the
                    // results are handed over through invokeLater.
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            if (xMinBox == Integer.MIN_VALUE) {
                                xMinBox = MinX;
                                updateBoundingBoxMinX();
                            }
                            if (xMaxBox == Integer.MAX_VALUE) {
                                xMaxBox = MaxX;
                                updateBoundingBoxMaxX();
                            }
                            if (yMinBox == Integer.MIN_VALUE) {
                                yMinBox = MinY;
                                updateBoundingBoxMinY();
                            }
                            if (yMaxBox == Integer.MAX_VALUE) {
                                yMaxBox = MaxY;
                                updateBoundingBoxMaxY();
                            }
                            if (zMinBox == Integer.MIN_VALUE) {
                                zMinBox = MinZ;
                                updateBoundingBoxMinZ();
                            }
                            if (zMaxBox == Integer.MAX_VALUE) {
                                zMaxBox = MaxZ;
                                updateBoundingBoxMaxZ();
                            }
                            // All six toggles are selected so the Done of this stage becomes
                            // enabled at level 9.
                            lB.setSelected(true);
                            rB.setSelected(true);
                            aB.setSelected(true);
                            pB.setSelected(true);
                            sB.setSelected(true);
                            iB.setSelected(true);

                            updateScalingToolTipText();
                            controller.updateViewer();

                            currentLevel = 9;
                            updateEnabledItems();
                        }
                    });
                } catch (Exception e) {
                    AppLogger.error(e);
                } finally {
                    meter.setValue(meter.getMax());
                }
            }
        }, "SN.findBoundingBox() Thread").start();
    }

    /**
     * Rotation in the y–z plane by atan(m); a slope of 0.2 gives about 0.1974 rad, cos 0.9806 and
     * sin 0.1961.
     */
    private double[][] makeACPCRotationMatrix(double m) {
        double[][] s = new double[4][4];
        s[0][0] = 1;
        s[1][1] = 1;
        s[2][2] = 1;
        s[3][3] = 1;

        double theta = Math.atan(m);
        double ct = Math.cos(theta);
        double st = Math.sin(theta);

        s[1][1] = ct;
        s[1][2] = -1 * st;
        s[2][1] = st;
        s[2][2] = ct;

        return s;
    }

    /**
     * Translations by minus and plus half the image extent in physical units; 256 voxels at 1 mm
     * give -128 and +128 on x.
     */
    private void makeCenterTransforms() {
        center = new double[4][4];
        centerInverse = new double[4][4];
        ImageDimensions iDim = data.getBaseScreenImage().getImageVolume().getImageDimensions();
        VoxelDimensions vDim = data.getBaseScreenImage().getImageVolume().getVoxelDimensions();
        int zDim = iDim.getZ();
        int yDim = iDim.getY();
        int xDim = iDim.getX();

        int z = zDim / 2;
        int y = yDim / 2;
        int x = xDim / 2;
        center[0][0] = 1;
        center[1][1] = 1;
        center[2][2] = 1;
        center[3][3] = 1;
        center[0][3] = -1 * x * vDim.getXSize();
        center[1][3] = -1 * y * vDim.getYSize();
        center[2][3] = -1 * z * vDim.getZSize();

        centerInverse[0][0] = 1;
        centerInverse[1][1] = 1;
        centerInverse[2][2] = 1;
        centerInverse[3][3] = 1;
        centerInverse[0][3] = x * vDim.getXSize();
        centerInverse[1][3] = y * vDim.getYSize();
        centerInverse[2][3] = z * vDim.getZSize();
    }

    /**
     * Marks x = xDim / 2: a rectangle in view 2 passed sm as its second argument, and lines at x =
     * sm in views 0 and 1 passed -1.
     */
    private void makeMidSagMarkers() {
        int sm = xDim / 2;

        Shape sShape = new Rectangle(0, 0, yDim - 2, zDim - 2);
        midSagSag = data.getROIData().addSpecialShape(2, sm, SHAPE_COLOR, sShape,
                DASH_STROKE, false, false);

        Shape midSagAxiShape = new Line2D.Double(sm, 0, sm, yDim - 1);
        midSagAxi = data.getROIData().addSpecialShape(0, -1, SHAPE_COLOR, midSagAxiShape,
                DASH_STROKE, false, true);

        Shape midSagCorShape = new Line2D.Double(sm, 0, sm, zDim - 1);
        midSagCor = data.getROIData().addSpecialShape(1, -1, SHAPE_COLOR, midSagCorShape,
                DASH_STROKE, false, true);
    }

    /**
     * Default target origin: half the physical x extent, the Y constant shifted by half the
     * difference between 256 and the physical y extent, and the Z constant. 256 voxels at 1 mm
     * give 128 and 106.
     */
    private void makeOrigin() {
        originX = (xDim * xSize / 2d);
        originY = TALAIRACH_ORIGIN_Y - ((256 - yDim * ySize) / 2);
        originZ = TALAIRACH_ORIGIN_Z;
    }

    /**
     * Builds S⁻¹·O⁺·K·O⁻·S, which scales about the origin in physical units. With inverseUse false
     * the diagonal is set to 1 and only the translation stays; originX 128, 1 mm voxels and sx
     * 1.25 give an x translation of 128 * (1 - 1.25) = -32.
     */
    private double[][] makeScalingTransform(double sx, double sy, double sz, boolean inverseUse) {
        double[][] ot = new double[4][4];
        double[][] ot2 = new double[4][4];

        ot[0][0] = 1;
        ot[1][1] = 1;
        ot[2][2] = 1;
        ot[3][3] = 1;
        ot[0][3] = -1 * originX;
        ot[1][3] = -1 * originY;
        ot[2][3] = -1 * originZ;

        ot2[0][0] = 1;
        ot2[1][1] = 1;
        ot2[2][2] = 1;
        ot2[3][3] = 1;
        ot2[0][3] = originX;
        ot2[1][3] = originY;
        ot2[2][3] = originZ;
        double[][] tT1 = new double[4][4];
        double[][] tT = new double[4][4];
        double[][] sT = new double[4][4];

        sT[0][0] = sx;
        sT[1][1] = sy;
        sT[2][2] = sz;
        sT[3][3] = 1.0;

        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                tT1[i][j] = sizeInverse[i][0] * ot2[0][j] + sizeInverse[i][1] * ot2[1][j] + sizeInverse[i][2]
                        * ot2[2][j] + sizeInverse[i][3] * ot2[3][j];
            }
        }
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                tT[i][j] = tT1[i][0] * sT[0][j] + tT1[i][1] * sT[1][j] + tT1[i][2] * sT[2][j] + tT1[i][3] * sT[3][j];
            }
        }

        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                tT1[i][j] = tT[i][0] * ot[0][j] + tT[i][1] * ot[1][j] + tT[i][2] * ot[2][j] + tT[i][3] * ot[3][j];
            }
        }

        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                tT[i][j] = tT1[i][0] * size[0][j] + tT1[i][1] * size[1][j] + tT1[i][2] * size[2][j] + tT1[i][3]
                        * size[3][j];
            }
        }
        if (!inverseUse) {
            tT[0][0] = 1;
            tT[1][1] = 1;
            tT[2][2] = 1;
        }
        return tT;
    }

    /**
     * Diagonal matrices that turn voxel indices into physical units and back; a zero voxel size
     * would put infinity into sizeInverse.
     */
    private void makeSizeTransforms() {
        size = new double[4][4];
        sizeInverse = new double[4][4];
        VoxelDimensions vDim = data.getBaseScreenImage().getImageVolume().getVoxelDimensions();
        size[0][0] = vDim.getXSize();
        size[1][1] = vDim.getYSize();
        size[2][2] = vDim.getZSize();
        size[3][3] = 1;
        sizeInverse[0][0] = 1 / vDim.getXSize();
        sizeInverse[1][1] = 1 / vDim.getYSize();
        sizeInverse[2][2] = 1 / vDim.getZSize();
        sizeInverse[3][3] = 1;
    }

    /**
     * Centers a box of the given physical size in the image. A 256-voxel x axis at 1 mm with xx
     * 136 gives bounds 60 and 196, 136 apart.
     */
    private void showTestBox(double xx, double yy, double zz) {
        xMinBox = (int) (((xDim * xSize) - xx) / 2d / xSize);
        xMaxBox = (int) (((xDim * xSize) - ((xDim * xSize) - xx) / 2d) / xSize);
        yMinBox = (int) (((yDim * ySize) - yy) / 2d / ySize);
        yMaxBox = (int) (((yDim * ySize) - ((yDim * ySize) - yy) / 2d) / ySize);
        zMinBox = (int) (((zDim * zSize) - zz) / 2d / zSize);
        zMaxBox = (int) (((zDim * zSize) - ((zDim * zSize) - zz) / 2d) / zSize);
        updateBoundingBoxMinX();
        updateBoundingBoxMaxX();
        updateBoundingBoxMinY();
        updateBoundingBoxMaxY();
        updateBoundingBoxMinZ();
        updateBoundingBoxMaxZ();
    }

    /**
     * Converts the physical origin to a voxel index and moves the cursor there, with crosshairs
     * on, so the user can check it.
     */
    private void showTestOrigin(double xO, double yO, double zO) {
        double xt = xO / xSize;
        double yt = yO / ySize;
        double zt = zO / zSize;
        Coordinate c = new Coordinate(xt, yt, zt);
        controller.setCurrentIndex(c);
        controller.setShowMainCrosshairs(true);
        controller.setShowLowerCrosshairs(true);
    }

    /**
     * In view 0 (x against y) and view 1 (x against z) the right bound is a vertical line at x.
     */
    private void updateBoundingBoxMaxX() {
        if (xMaxBox != Integer.MAX_VALUE) {
            Shape shape = new Line2D.Double(xMaxBox, 0, xMaxBox, yDim - 1);
            bbAxialRight = data.getROIData().addSpecialShape(0, -1, SHAPE_COLOR, shape,
                    DASH_STROKE, false, true);
            shape = new Line2D.Double(xMaxBox, 0, xMaxBox, zDim - 1);
            bbCorRight = data.getROIData().addSpecialShape(1, -1, SHAPE_COLOR, shape,
                    DASH_STROKE, false, true);
        }
    }

    /**
     * The back bound is a horizontal line in view 0 and a vertical line at y in view 2.
     */
    private void updateBoundingBoxMaxY() {
        if (yMaxBox != Integer.MAX_VALUE) {
            Shape shape = new Line2D.Double(0, yMaxBox, xDim - 1, yMaxBox);
            bbAxialPos = data.getROIData().addSpecialShape(0, -1, SHAPE_COLOR, shape,
                    DASH_STROKE, false, true);
            shape = new Line2D.Double(yMaxBox, 0, yMaxBox, zDim - 1);
            bbSagPos = data.getROIData().addSpecialShape(2, -1, SHAPE_COLOR, shape,
                    DASH_STROKE, false, true);
        }
    }

    /**
     * The lower bound is a horizontal line at z in views 1 and 2.
     */
    private void updateBoundingBoxMaxZ() {
        if (zMaxBox != Integer.MAX_VALUE) {
            Shape shape = new Line2D.Double(0, zMaxBox, xDim - 1, zMaxBox);
            bbCorInf = data.getROIData().addSpecialShape(1, -1, SHAPE_COLOR, shape,
                    DASH_STROKE, false, true);
            shape = new Line2D.Double(0, zMaxBox, yDim - 1, zMaxBox);
            bbSagInf = data.getROIData().addSpecialShape(2, -1, SHAPE_COLOR, shape,
                    DASH_STROKE, false, true);
        }
    }

    /**
     * Left-bound counterpart of updateBoundingBoxMaxX; the field references are replaced on each
     * call.
     */
    private void updateBoundingBoxMinX() {
        if (xMinBox != Integer.MIN_VALUE) {
            Shape shape = new Line2D.Double(xMinBox, 0, xMinBox, yDim - 1);
            bbAxialLeft = data.getROIData().addSpecialShape(0, -1, SHAPE_COLOR, shape,
                    DASH_STROKE, false, true);
            shape = new Line2D.Double(xMinBox, 0, xMinBox, zDim - 1);
            bbCorLeft = data.getROIData().addSpecialShape(1, -1, SHAPE_COLOR, shape,
                    DASH_STROKE, false, true);
        }
    }

    /**
     * Front-bound counterpart of updateBoundingBoxMaxY.
     */
    private void updateBoundingBoxMinY() {
        if (yMinBox != Integer.MIN_VALUE) {
            Shape shape = new Line2D.Double(0, yMinBox, xDim - 1, yMinBox);
            bbAxialAnt = data.getROIData().addSpecialShape(0, -1, SHAPE_COLOR, shape,
                    DASH_STROKE, false, true);
            shape = new Line2D.Double(yMinBox, 0, yMinBox, zDim - 1);
            bbSagAnt = data.getROIData().addSpecialShape(2, -1, SHAPE_COLOR, shape,
                    DASH_STROKE, false, true);
        }
    }

    /**
     * Upper-bound counterpart of updateBoundingBoxMaxZ.
     */
    private void updateBoundingBoxMinZ() {
        if (zMinBox != Integer.MIN_VALUE) {
            Shape shape = new Line2D.Double(0, zMinBox, xDim - 1, zMinBox);
            bbCorSup = data.getROIData().addSpecialShape(1, -1, SHAPE_COLOR, shape,
                    DASH_STROKE, false, true);
            shape = new Line2D.Double(0, zMinBox, yDim - 1, zMinBox);
            bbSagSup = data.getROIData().addSpecialShape(2, -1, SHAPE_COLOR, shape,
                    DASH_STROKE, false, true);
        }
    }

    /**
     * Turns currentLevel into enabled states; the scaling Done additionally needs all six bound
     * toggles selected and a level below 10, and the three stage labels light up for their level
     * ranges.
     */
    private void updateEnabledItems() {
        transformB.setEnabled(currentLevel == 0);
        doneB1.setEnabled(currentLevel == 1);
        ccB.setEnabled(currentLevel == 2 || currentLevel == 3);
        tnB.setEnabled(currentLevel == 2 || currentLevel == 3);
        scB.setEnabled(currentLevel == 2 || currentLevel == 3);
        cbB.setEnabled(currentLevel == 2 || currentLevel == 3);
        alignB.setEnabled(currentLevel == 3);
        orB.setEnabled(currentLevel == 4 || currentLevel == 5);
        doneB2.setEnabled(currentLevel == 5);
        findB.setEnabled(currentLevel >= 7 && currentLevel <= 9);
        lB.setEnabled(currentLevel >= 7 && currentLevel <= 9);
        rB.setEnabled(currentLevel >= 7 && currentLevel <= 9);
        aB.setEnabled(currentLevel >= 7 && currentLevel <= 9);
        pB.setEnabled(currentLevel >= 7 && currentLevel <= 9);
        sB.setEnabled(currentLevel >= 7 && currentLevel <= 9);
        iB.setEnabled(currentLevel >= 7 && currentLevel <= 9);
        doneB3.setEnabled(lB.isSelected() && rB.isSelected() && aB.isSelected() && pB.isSelected() && sB.isSelected()
                && iB.isSelected() && currentLevel < 10);
        topPanelLabel.setEnabled(currentLevel >= 0 && currentLevel <= 1);
        midPanelLabel.setEnabled(currentLevel >= 2 && currentLevel <= 5);
        botPanelLabel.setEnabled(currentLevel >= 6 && currentLevel <= 9);
    }

    /**
     * Shows the extent in physical units when both bounds of an axis are set, else zero; bounds 60
     * and 196 with 1 mm voxels show "X = 136" in the formatter's style.
     */
    private void updateScalingToolTipText() {
        if (xMinBox == Integer.MIN_VALUE || xMaxBox == Integer.MAX_VALUE) {
            rB.setToolTipText("X = 0");
            lB.setToolTipText("X = 0");
        } else {
            String a = formatter.format((xMaxBox - xMinBox) * xSize);
            rB.setToolTipText("X = " + a);
            lB.setToolTipText("X = " + a);
        }
        if (yMinBox == Integer.MIN_VALUE || yMaxBox == Integer.MAX_VALUE) {
            aB.setToolTipText("Y = 0");
            pB.setToolTipText("Y = 0");
        } else {
            String a = formatter.format((yMaxBox - yMinBox) * ySize);
            aB.setToolTipText("Y = " + a);
            pB.setToolTipText("Y = " + a);
        }
        if (zMinBox == Integer.MIN_VALUE || zMaxBox == Integer.MAX_VALUE) {
            sB.setToolTipText("Z = 0");
            iB.setToolTipText("Z = 0");
        } else {
            String a = formatter.format((zMaxBox - zMinBox) * zSize);
            sB.setToolTipText("Z = " + a);
            iB.setToolTipText("Z = " + a);
        }
    }
}
