/*
 * A Swing window that tilts and shifts an oblique cut plane through a surface render and keeps the
 * slice viewer's image transform in step with it. The radio buttons pick an orthogonal starting
 * plane, and the sliders set three rotation angles and one translation. Every control event ends
 * in updateTransform, which rebuilds a 4x4 matrix from all current slider values. From that matrix
 * it feeds three consumers: the render's texture-plane corners, the render's cut-plane equation,
 * and a voxel-scaled ImageTransform for the viewer. The direction field (0 axial, 1 coronal, 2
 * sagittal) chooses the translation axis, the hidden rotation slider and the plane points that are
 * used.
 */
package edu.garsalio.ric.mango.viewersurface.dialogs;

import Jama.Matrix;

import edu.garsalio.ric.mango.MangoStyle;
import edu.garsalio.ric.mango.platform.DisplayUtils;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.mango.viewerslice.core.ViewerAssociated;
import edu.garsalio.ric.mango.viewersurface.SurfaceViewer;
import edu.garsalio.ric.mango.viewersurface.utilities.SurfaceUtils;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.ImageTransform;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.vecmath.Point3d;
import javax.vecmath.Vector4d;

public class SurfaceObliquePlaneDialog extends JFrame implements ViewerAssociated, ChangeListener, ActionListener {

    /**
     * Used only to seed obliqueTrans in initializeTransforms, before any slider value has been
     * applied.
     */
    private static final double[][] IDENTITY = new double[][] {{1, 0, 0, 0}, {0, 1, 0, 0}, {0, 0, 1, 0}, {0, 0, 0, 1}};
    private static final long serialVersionUID = 1L;
    public static final String DESCRIPTION = "Oblique";
    /**
     * Rotation limits are in degrees and are converted to radians in updateTransform. The
     * translation is added in the same space as the center offsets, which are dimension times
     * voxel size. All sliders start at 0.
     */
    public static final int ROT_MAX = 90,
            ROT_MIN = -90,
            TRANS_MAX = 50,
            TRANS_MIN = -50;
    /**
     * Set to the three points of the chosen orthogonal plane by each updateTo* method.
     */
    private Coordinate[] coords;
    private ImageTransform obliqueTrans;
    private JLabel sliderRotXLabel,
            sliderRotYLabel,
            sliderRotZLabel;
    private JRadioButton axialButton,
            coronalButton,
            sagittalButton;
    private JSlider sliderRotX,
            sliderRotY,
            sliderRotZ,
            sliderTrans;
    /**
     * sizeThis is diag(1/xSize, 1/ySize, 1/zSize, 1), built once in initializeTransforms.
     * tempMatrix is a 3x3 scratch matrix handed to SurfaceUtils.createPlane.
     */
    private Matrix sizeThis,
            tempCoord,
            tempMatrix;
    private final SliceViewer viewer;
    private final SurfaceViewer render;
    /**
     * All are 4x4 homogeneous matrices indexed [row][column]. transformTemp and transformTemp2
     * take turns as scratch so that no product reads the array it is writing. obliqueTransform
     * holds the finished result of the last updateTransform.
     */
    private double[][] center,
            centerInverse,
            obliqueTransform,
            rotationX,
            rotationY,
            rotationZ,
            transformTemp2,
            transformTemp,
            translation;
    private int direction; //Direction of cut plane: {0 => axial, 1 => coronal, 2 => sagittal}

    /**
     * Create a new oblique plane transformation window
     *
     * @param render Render to add window to, has information about texture
     */
    public SurfaceObliquePlaneDialog(SurfaceViewer render) {

        super();

        this.render = render;
        this.viewer = render.getViewer();

        // Must run before createUI, because createUI calls updateTransform, which needs the
        // arrays, sizeThis and obliqueTrans allocated here.
        initializeTransforms();
        createUI();
    }

    /**
     * Oblique cut-plane angle option has changed
     *
     * @param ae Event triggered by angle option change
     */
    @Override
    public void actionPerformed(ActionEvent ae) {

        final String actionCommand = ae.getActionCommand();

        // Each branch re-seats the plane and then recomputes. updateTransform runs again here
        // because resetSliders inside updateTo* can fire stateChanged while direction still holds
        // the old value; this last call uses the new direction.
        if (actionCommand.equals("Axial")) {
            if (axialButton.isSelected()) {
                updateToAxial();
                updateTransform();
                render.updateSurface();
            }
        } else if (actionCommand.equals("Coronal")) {
            if (coronalButton.isSelected()) {
                updateToCoronal();
                updateTransform();
                render.updateSurface();
            }
        } else if (actionCommand.equals("Sagittal")) {
            if (sagittalButton.isSelected()) {
                updateToSagittal();
                updateTransform();
                render.updateSurface();
            }
        }
    }

    /**
     * Get description of plane
     *
     * @return Short text used to describe the plane
     */
    @Override
    public String getDescription() {

        return DESCRIPTION;

    }

    /**
     * Get the direction of the oblique plane transformation
     *
     * @return Direction for cut: {0 => axial, 1 => coronal, 2 => sagittal}
     */
    public int getDirection() {
        return direction;
    }

    /**
     * Returns current oblique transformation
     *
     * @return Current transformation
     */
    public ImageTransform getImageTransform() {
        // The field is not reassigned after initializeTransforms, so every call returns the same
        // object that updateTransform feeds.
        return obliqueTrans;
    }

    /**
     * Get the viewer associated with the oblique cut plane dialog
     *
     * @return Slice Viewer associated with this oblique cut plane
     */
    @Override
    public SliceViewer getViewer() {

        return viewer;

    }

    /**
     * Get the window to which the viewer is associated
     *
     * @return Window associated with this viewer
     */
    @Override
    public JFrame getWindow() {

        return this;

    }

    /**
     * Sliders for the plane transformation have changed
     *
     * @param ce Event triggered by slider changes
     */
    @Override
    public void stateChanged(ChangeEvent ce) {

        // The whole matrix is rebuilt from all four slider values on each change, not adjusted
        // step by step, so the order of slider events does not matter.
        updateTransform();

        render.updateSurface();
    }

    /**
     * Update end-orientation cut plane options (axial, coronal, sagittal) in
     * relation to rest of the viewer
     *
     * @return True if the current oblique cut plane direction is no longer enabled
     */
    public boolean updateCutPlaneDirectionOptions() {

        boolean needsChange;

        // Button enablement mirrors which cut planes the render preferences currently use.
        axialButton.setEnabled(render.getPreferences().isUsingAxialCutPlane());
        coronalButton.setEnabled(render.getPreferences().isUsingCoronalCutPlane());
        sagittalButton.setEnabled(render.getPreferences().isUsingSagittalCutPlane());

        needsChange = false;
        // Compares against the render's own oblique direction, not this dialog's direction field.
        // A direction outside 0 to 2 leaves the result false.
        if (render.getObliqueCutPlaneDirection() == 0 && !axialButton.isEnabled()) {
            needsChange = true;
        } else if (render.getObliqueCutPlaneDirection() == 1 && !coronalButton.isEnabled()) {
            needsChange = true;
        } else if (render.getObliqueCutPlaneDirection() == 2 && !sagittalButton.isEnabled()) {
            needsChange = true;
        }

        return needsChange;
    }

    /**
     * Update current position to be parallel to axial plane
     */
    public void updateToAxial() {

        axialButton.setSelected(true);

        // When this plane's cut plane is not in use, its preference is set to -1, a value that
        // isAxialFlipped does not treat as flipped.
        if (!render.getPreferences().isUsingAxialCutPlane()) {
            render.getPreferences().setAxialCutPlane(-1);
        }

        // Zeroing the sliders before switching means the rotation slider about to be hidden
        // contributes an identity rotation.
        resetSliders();
        direction = 0;

        // Nine values read as three consecutive x, y, z points.
        final double[] points = render.getAxialPoints();
        coords[0].setValues(points[0], points[1], points[2]);
        coords[1].setValues(points[3], points[4], points[5]);
        coords[2].setValues(points[6], points[7], points[8]);

        // The visible sliders change with the direction, so this must follow the assignment above.
        updateSliderVisibility();

    }

    /**
     * Update current position to be parallel to coronal plane
     */
    public void updateToCoronal() {

        coronalButton.setSelected(true);

        if (!render.getPreferences().isUsingCoronalCutPlane()) {
            render.getPreferences().setCoronalCutPlane(-1);
        }

        resetSliders();
        direction = 1;

        final double[] points = render.getCoronalPoints();
        coords[0].setValues(points[0], points[1], points[2]);
        coords[1].setValues(points[3], points[4], points[5]);
        coords[2].setValues(points[6], points[7], points[8]);

        updateSliderVisibility();

    }

    /**
     * Update current position to be parallel to sagittal plane
     */
    public void updateToSagittal() {

        sagittalButton.setSelected(true);

        if (!render.getPreferences().isUsingSagittalCutPlane()) {
            render.getPreferences().setSagittalCutPlane(-1);
        }

        resetSliders();
        direction = 2;

        final double[] points = render.getSagittalPoints();
        coords[0].setValues(points[0], points[1], points[2]);
        coords[1].setValues(points[3], points[4], points[5]);
        coords[2].setValues(points[6], points[7], points[8]);

        updateSliderVisibility();

    }

    /**
     * Recompute the oblique transform from the slider values and update the texture and cut planes
     */
    public final void updateTransform() {

        double cosTheta,
                sinTheta,
                theta;

        // Rotations and translation go back to identity on every call, so an offset written for an
        // earlier direction, such as translation[2][3], does not linger.
        clearTransforms();

        // The center matrices depend only on viewer dimensions and voxel sizes, and are recomputed
        // on every call.
        updateCenterTransforms();

        // Slider degrees to radians. For example, 30 gives theta ≈ 0.5236, cos ≈ 0.866 and sin =
        // 0.5, placed in the Y–Z block of rotationX.
        theta = sliderRotX.getValue() * Math.PI / 180.0;
        cosTheta = Math.cos(theta);
        sinTheta = Math.sin(theta);

        rotationX[1][1] = cosTheta;
        rotationX[1][2] = sinTheta;
        rotationX[2][1] = -1.0 * sinTheta;
        rotationX[2][2] = cosTheta;

        theta = sliderRotY.getValue() * Math.PI / 180.0;
        cosTheta = Math.cos(theta);
        sinTheta = Math.sin(theta);

        rotationY[0][0] = cosTheta;
        rotationY[0][2] = -1.0 * sinTheta;
        rotationY[2][0] = sinTheta;
        rotationY[2][2] = cosTheta;

        theta = sliderRotZ.getValue() * Math.PI / 180.0;
        cosTheta = Math.cos(theta);
        sinTheta = Math.sin(theta);

        rotationZ[0][0] = cosTheta;
        rotationZ[0][1] = sinTheta;
        rotationZ[1][0] = -1.0 * sinTheta;
        rotationZ[1][1] = cosTheta;

        // The translation moves along the axis normal to the starting plane: z for axial, y for
        // coronal, x for sagittal.
        if (direction == 0) {
            translation[2][3] = sliderTrans.getValue();
        } else if (direction == 1) {
            translation[1][3] = sliderTrans.getValue();
        } else if (direction == 2) {
            translation[0][3] = sliderTrans.getValue();
        }

        // The products build centerInverse·Rx·Ry·Rz·translation·center. Applied to a column point,
        // it first subtracts the volume center, then translates, rotates about Z, Y and X, and
        // then adds the center back, so the rotations pivot about the volume center.
        for (int ctrOut = 0; ctrOut < 4; ctrOut++) {
            for (int ctrIn = 0; ctrIn < 4; ctrIn++) {
                transformTemp[ctrOut][ctrIn] = centerInverse[ctrOut][0] * rotationX[0][ctrIn] + centerInverse[ctrOut][1] * rotationX[1][ctrIn] + centerInverse[ctrOut][2] * rotationX[2][ctrIn] + centerInverse[ctrOut][3] * rotationX[3][ctrIn];
            }
        }

        for (int ctrOut = 0; ctrOut < 4; ctrOut++) {
            for (int ctrIn = 0; ctrIn < 4; ctrIn++) {
                transformTemp2[ctrOut][ctrIn] = transformTemp[ctrOut][0] * rotationY[0][ctrIn] + transformTemp[ctrOut][1] * rotationY[1][ctrIn] + transformTemp[ctrOut][2] * rotationY[2][ctrIn] + transformTemp[ctrOut][3] * rotationY[3][ctrIn];
            }
        }

        for (int ctrOut = 0; ctrOut < 4; ctrOut++) {
            for (int ctrIn = 0; ctrIn < 4; ctrIn++) {
                transformTemp[ctrOut][ctrIn] = transformTemp2[ctrOut][0] * rotationZ[0][ctrIn] + transformTemp2[ctrOut][1] * rotationZ[1][ctrIn] + transformTemp2[ctrOut][2] * rotationZ[2][ctrIn] + transformTemp2[ctrOut][3] * rotationZ[3][ctrIn];
            }
        }

        for (int ctrOut = 0; ctrOut < 4; ctrOut++) {
            for (int ctrIn = 0; ctrIn < 4; ctrIn++) {
                transformTemp2[ctrOut][ctrIn] = transformTemp[ctrOut][0] * translation[0][ctrIn] + transformTemp[ctrOut][1] * translation[1][ctrIn] + transformTemp[ctrOut][2] * translation[2][ctrIn] + transformTemp[ctrOut][3] * translation[3][ctrIn];
            }
        }

        for (int ctrOut = 0; ctrOut < 4; ctrOut++) {
            for (int ctrIn = 0; ctrIn < 4; ctrIn++) {
                transformTemp[ctrOut][ctrIn] = transformTemp2[ctrOut][0] * center[0][ctrIn] + transformTemp2[ctrOut][1] * center[1][ctrIn] + transformTemp2[ctrOut][2] * center[2][ctrIn] + transformTemp2[ctrOut][3] * center[3][ctrIn];
            }
        }

        // Copied out so the two scratch arrays can be reused on the next call without touching the
        // finished matrix.
        for (int ctrOut = 0; ctrOut < 4; ctrOut++) {
            for (int ctrIn = 0; ctrIn < 4; ctrIn++) {
                obliqueTransform[ctrOut][ctrIn] = transformTemp[ctrOut][ctrIn];
            }
        }

        // The render's position object converts the matrix for the texture plane. The unconverted
        // obliqueTransform is what the viewer path below uses.
        final Matrix texturePlaneTransform = new Matrix(render.getPosition().convertTransformOrientation(obliqueTransform));

        //For the viewer, the oblique transform needs to be scaled based on voxel sizes
        final double[][] cutPlaneTransform = sizeThis.times(new Matrix(obliqueTransform)).times(sizeThis.inverse()).getArrayCopy();
        // Conjugating by sizeThis moves the matrix into voxel-index space. For example, with xSize
        // 2 and an x translation of 10, a voxel p maps to 2p, then 2p+10, then p+5, so 5 voxels.
        // The volume's own image transform is then multiplied on the left.
        final double[][] cutPlaneImageTransform = (new Matrix(viewer.getVolume().getImageTransform().getMatrixCopy())).times(new Matrix(cutPlaneTransform)).getArray();
        obliqueTrans.updateTransform(cutPlaneImageTransform);

        // Twelve values read as four x, y, z corners, in the order passed to setTexturePlane.
        final double[] points = render.getTexturePlanePoints(direction);

        final Point3d p1 = transformPoint(points[0], points[1], points[2], texturePlaneTransform);
        final Point3d p2 = transformPoint(points[3], points[4], points[5], texturePlaneTransform);
        final Point3d p3 = transformPoint(points[6], points[7], points[8], texturePlaneTransform);
        final Point3d p4 = transformPoint(points[9], points[10], points[11], texturePlaneTransform);

        render.setTexturePlane(p1, p2, p3, p4, direction);
        // The plane equation uses only the first three transformed corners. Its orientation may be
        // reversed by checkFlipping before it reaches the render.
        render.updateObliqueCutPlane(checkFlipping(SurfaceUtils.createPlane(p1, p2, p3, tempMatrix)), direction);
    }

    private Vector4d checkFlipping(Vector4d planeVal) {

        Vector4d plane = planeVal;

        // Only the selected button's preference is consulted. A value of exactly 1 makes the plane
        // reverse through SurfaceUtils.flipPlane; any other value leaves it unchanged.
        if (axialButton.isSelected() && isAxialFlipped() || coronalButton.isSelected() && isCoronalFlipped() || sagittalButton.isSelected() && isSagittalFlipped()) {
            plane = SurfaceUtils.flipPlane(plane);
        }

        return plane;
    }

    /**
     * The center matrices are left alone, because updateCenterTransforms overwrites every entry
     * that can be nonzero.
     */
    private void clearTransforms() {

        for (int ctrOut = 0; ctrOut < 4; ctrOut++) {
            for (int ctrIn = 0; ctrIn < 4; ctrIn++) {
                rotationX[ctrOut][ctrIn] = ctrOut == ctrIn ? 1 : 0;
                rotationY[ctrOut][ctrIn] = ctrOut == ctrIn ? 1 : 0;
                rotationZ[ctrOut][ctrIn] = ctrOut == ctrIn ? 1 : 0;
                translation[ctrOut][ctrIn] = ctrOut == ctrIn ? 1 : 0;
            }
        }
    }

    /**
     * Builds three rotation sliders (X, Y, Z) and one translation slider, plus an exclusive
     * Axial/Coronal/Sagittal group, then computes the first transform before showing the window
     * and registering it with the viewer.
     */
    private void createUI() {

        final JPanel sliderRotXPanel,
                sliderRotYPanel,
                sliderRotZPanel,
                sliderPanel,
                sliderTransXPanel,
                rotationPanel,
                rotationLabelPanel,
                translationPanel,
                translationLabelPanel;

        //Rotation sliders and labels
        sliderRotX = makeSlider(true);
        sliderRotXLabel = new JLabel("X");
        sliderRotXPanel = makeSliderPanel(sliderRotX, sliderRotXLabel);

        sliderRotY = makeSlider(true);
        sliderRotYLabel = new JLabel("Y");
        sliderRotYPanel = makeSliderPanel(sliderRotY, sliderRotYLabel);

        sliderRotZ = makeSlider(true);
        sliderRotZLabel = new JLabel("Z");
        sliderRotZPanel = makeSliderPanel(sliderRotZ, sliderRotZLabel);

        //Panel with a text label and one slider for each axis (X, Y, Z)
        final JLabel rotationLabel = new JLabel("Rotate");
        rotationLabelPanel = new JPanel();
        rotationLabelPanel.setLayout(new BoxLayout(rotationLabelPanel, BoxLayout.X_AXIS));
        rotationLabelPanel.add(rotationLabel);

        rotationPanel = new JPanel();
        rotationPanel.setLayout(new BoxLayout(rotationPanel, BoxLayout.Y_AXIS));
        rotationPanel.add(rotationLabelPanel);
        rotationPanel.add(sliderRotXPanel);
        rotationPanel.add(sliderRotYPanel);
        rotationPanel.add(sliderRotZPanel);
        rotationPanel.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));

        //Translation slider
        sliderTrans = makeSlider(false);
        sliderTransXPanel = makeSliderPanel(sliderTrans, new JLabel());

        //Panel with 2 layers - text and slider
        final JLabel translationLabel = new JLabel("Translate");
        translationLabelPanel = new JPanel();
        translationLabelPanel.setLayout(new BoxLayout(translationLabelPanel, BoxLayout.X_AXIS));
        translationLabelPanel.add(translationLabel);

        translationPanel = new JPanel();
        translationPanel.setLayout(new BoxLayout(translationPanel, BoxLayout.Y_AXIS));
        translationPanel.add(translationLabelPanel);
        translationPanel.add(sliderTransXPanel);
        translationPanel.setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 2));

        //Panel for all sliders
        sliderPanel = new JPanel();
        sliderPanel.setLayout(new BoxLayout(sliderPanel, BoxLayout.Y_AXIS));
        sliderPanel.add(rotationPanel);
        sliderPanel.add(translationPanel);
        sliderPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

        //Buttons for alternative oblique transformation planes
        axialButton = new JRadioButton("Axial");
        // Axial starts selected to match the default direction of 0, so the first updateTransform
        // uses the axial translation axis and axial flip check.
        axialButton.setSelected(true);
        axialButton.addActionListener(this);

        coronalButton = new JRadioButton("Coronal");
        coronalButton.addActionListener(this);

        sagittalButton = new JRadioButton("Sagittal");
        sagittalButton.addActionListener(this);

        // The group keeps exactly one direction selected. Each button also sends its label text as
        // the action command that actionPerformed matches.
        final ButtonGroup bg = new ButtonGroup();
        bg.add(axialButton);
        bg.add(coronalButton);
        bg.add(sagittalButton);

        //Bring together buttons and text for cutplane
        final JPanel buttonLabelPanel = new JPanel();
        buttonLabelPanel.setLayout(new BoxLayout(buttonLabelPanel, BoxLayout.X_AXIS));
        buttonLabelPanel.add(Box.createHorizontalGlue());
        buttonLabelPanel.add(new JLabel("Oblique Cut Plane"));
        buttonLabelPanel.add(Box.createHorizontalGlue());

        final JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(axialButton);
        buttonPanel.add(coronalButton);
        buttonPanel.add(sagittalButton);
        buttonPanel.add(Box.createHorizontalGlue());

        //Main panel - Sliders and buttons for cut planes
        final JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.add(sliderPanel);
        mainPanel.add(Box.createVerticalStrut(12));
        mainPanel.add(buttonLabelPanel);
        mainPanel.add(buttonPanel);
        mainPanel.add(Box.createVerticalStrut(8));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));

        // Runs after every slider and button exists, because updateTransform and checkFlipping
        // read them.
        updateSliderVisibility();
        updateTransform();

        setTitle("Oblique: " + viewer.getImageTitle());
        getContentPane().add(mainPanel, BorderLayout.CENTER);
        pack();

        setResizable(false);
        // Closing hides the window instead of disposing it, so the frame, its slider values and
        // obliqueTrans remain available.
        setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
        setLocation(DisplayUtils.getNextWindowLocation(render.getFrame(), getSize(), null, true, false, false));
        setIconImage(MangoStyle.ICON_APP.getImage());
        setVisible(true);

        validate();
        requestFocus();
        toFront();
        repaint();

        // Registers this window with the slice viewer, which then reaches it through getWindow and
        // the other ViewerAssociated methods.
        viewer.associateWindow(this);
    }

    /**
     * Allocates all matrices as zero 4x4 arrays. Their identity or center content is written
     * later, by clearTransforms and updateCenterTransforms.
     */
    private void initializeTransforms() {

        tempMatrix = new Matrix(new double[3][3]);

        coords = new Coordinate[3];
        coords[0] = new Coordinate();
        coords[1] = new Coordinate();
        coords[2] = new Coordinate();
        tempCoord = new Matrix(4, 1);

        rotationX = new double[4][4];
        rotationY = new double[4][4];
        rotationZ = new double[4][4];
        translation = new double[4][4];
        center = new double[4][4];
        centerInverse = new double[4][4];

        transformTemp = new double[4][4];
        transformTemp2 = new double[4][4];
        obliqueTransform = new double[4][4];

        final double[][] sizeThisArray = new double[4][4];
        // Each reciprocal divides by a viewer voxel size.
        sizeThisArray[0][0] = 1.0 / viewer.getXSize();
        sizeThisArray[1][1] = 1.0 / viewer.getYSize();
        sizeThisArray[2][2] = 1.0 / viewer.getZSize();
        sizeThisArray[3][3] = 1;
        sizeThis = new Matrix(sizeThisArray);

        // Starts as the volume's transform for an identity matrix. The first updateTransform call
        // in createUI replaces its contents.
        obliqueTrans = viewer.getVolume().createTransform(new Matrix(IDENTITY));
    }

    /**
     * The three flip checks treat only a stored value of exactly 1 as flipped.
     */
    private boolean isAxialFlipped() {
        return render.getPreferences().getAxialCutPlane() == 1;
    }

    private boolean isCoronalFlipped() {
        return render.getPreferences().getCoronalCutPlane() == 1;
    }

    private boolean isSagittalFlipped() {
        return render.getPreferences().getSagittalCutPlane() == 1;
    }

    /**
     * Rotation sliders span -90 to 90 and the translation slider -50 to 50. Both start at 0 with
     * ticks every 10, and the dialog listens for their changes.
     */
    private JSlider makeSlider(boolean isRotation) {

        JSlider slider = null;

        if (isRotation) {
            slider = new JSlider(ROT_MIN, ROT_MAX, 0);
        } else {
            slider = new JSlider(TRANS_MIN, TRANS_MAX, 0);
        }

        slider.addChangeListener(this);
        slider.setFocusable(false);
        slider.setPaintTicks(true);
        slider.setMajorTickSpacing(10);

        return slider;
    }

    /**
     * Create a sub-panel which holds a label and its slider side by side
     *
     * @param slider A slider
     * @param label A label
     * @return Panel holding the label and the slider
    */ 
    private JPanel makeSliderPanel(JSlider slider, JLabel label) {

        // The label sits to the left of the slider in a horizontal box. The translation slider
        // gets an empty label.
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.add(label);
        panel.add(slider);

        return panel;
    }

    /**
     * setValue notifies the change listener only when the value actually differs, so a slider
     * already at 0 triggers no recompute.
     */
    private void resetSliders() {
        sliderRotX.setValue(0);
        sliderRotY.setValue(0);
        sliderRotZ.setValue(0);
        sliderTrans.setValue(0);
    }

    /**
     * Treats the point as the homogeneous column [x, y, z, 1], multiplies it on the left by the
     * matrix, and keeps the first three components without dividing by the fourth.
     */
    private Point3d transformPoint(double xLoc, double yLoc, double zLoc, Matrix finalTrans) {

        double xPos,
                yPos,
                zPos;

        tempCoord = new Matrix(4, 1);
        tempCoord.set(0, 0, xLoc);
        tempCoord.set(1, 0, yLoc);
        tempCoord.set(2, 0, zLoc);
        tempCoord.set(3, 0, 1);
        tempCoord = finalTrans.times(tempCoord);

        xPos = tempCoord.get(0, 0);
        yPos = tempCoord.get(1, 0);
        zPos = tempCoord.get(2, 0);

        return new Point3d(xPos, yPos, zPos);
    }

    private void updateCenterTransforms() {

        // Center of the volume in the same units as the translation slider. For example, XDim 256
        // with XSize 0.9 gives 115.2.
        final double sagittalPos = viewer.getXDim() / 2.0 * viewer.getXSize(),
                coronalPos = viewer.getYDim() / 2.0 * viewer.getYSize(),
                axialPos = viewer.getZDim() / 2.0 * viewer.getZSize();

        final double[] centerRow0 = center[0];
        final double[] centerRow1 = center[1];
        final double[] centerRow2 = center[2];
        // Diagonal entries are written each call. With the offsets below, they make center a pure
        // translation by minus the center position.
        center[3][3] = 1.0;
        centerRow2[2] = 1.0;
        centerRow1[1] = 1.0;
        centerRow0[0] = 1.0;
        center[0][3] = -1.0 * sagittalPos;
        center[1][3] = -1.0 * coronalPos;
        center[2][3] = -1.0 * axialPos;

        final double[] inverseRow0 = centerInverse[0];
        final double[] inverseRow1 = centerInverse[1];
        final double[] inverseRow2 = centerInverse[2];
        centerInverse[3][3] = 1.0;
        inverseRow2[2] = 1.0;
        inverseRow1[1] = 1.0;
        inverseRow0[0] = 1.0;
        // centerInverse carries the opposite offsets, so centerInverse·center is the identity.
        centerInverse[0][3] = sagittalPos;
        centerInverse[1][3] = coronalPos;
        centerInverse[2][3] = axialPos;
    }

    private void updateSliderVisibility() {

        // Hides the rotation slider and its label for the same axis that the translation moves
        // along. Axial hides Z, coronal hides Y and sagittal hides X. The hidden slider stays at 0
        // from resetSliders.
        sliderRotX.setVisible(direction != 2);
        sliderRotY.setVisible(direction != 1);
        sliderRotZ.setVisible(direction != 0);
        sliderRotXLabel.setVisible(direction != 2);
        sliderRotYLabel.setVisible(direction != 1);
        sliderRotZLabel.setVisible(direction != 0);

    }
}
