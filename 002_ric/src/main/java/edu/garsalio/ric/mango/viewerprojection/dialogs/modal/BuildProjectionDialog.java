/*
 * Builds a form for the settings of a new projection: rank type, plane of projection, voxel
 * resolution, rotation axis and detail level. The plane and rotation groups are linked through
 * actionPerformed. Picking a plane can move the rotation axis off a clashing one, and picking an
 * axis chooses a plane from the volume's physical extents. getParameters reads every control into
 * a BuildProjectionParameters, with the radio groups encoded as 0, 1 or 2 and the resolution
 * fields parsed as floats.
 */
package edu.garsalio.ric.mango.viewerprojection.dialogs.modal;

import edu.garsalio.ric.mango.components.MangoNumberFormatter;
import edu.garsalio.ric.mango.components.MangoTextField;
import edu.garsalio.ric.mango.viewerprojection.operations.building.BuildProjectionParameters;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.CollectionUtilities;
import edu.garsalio.ric.volume.VoxelDimensions;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextField;

/**
 * Listens only to the plane and rotation buttons; the rank buttons and the slider are read when
 * getParameters is called.
 */
public class BuildProjectionDialog extends JPanel implements ActionListener {
    private final JRadioButton planeAxial;
    private final JRadioButton planeCoronal;
    private final JRadioButton planeSagittal;
    private final JRadioButton rotX;
    private final JRadioButton rotY;
    private final JRadioButton rotZ;
    private final JRadioButton typeMax;
    private final JRadioButton typeMedian;
    private final JRadioButton typeMin;
    private final JSlider smoothnessSlider;
    private final JTextField resX;
    private final JTextField resY;
    private final JTextField resZ;

    // length of the volume in real units along its x, y, and z dimensions
    private final double xLength, yLength, zLength;
    
    private static final long serialVersionUID = 1L;
    
    /**
     * Formats the current voxel sizes into the starting text of the resolution fields.
     */
    public static final MangoNumberFormatter FORMATTER = new MangoNumberFormatter(0, false);
    /**
     * Gives five slider stops, 0 to 4, and the slider range is taken from the list size. The empty
     * strings leave stops 1 and 3 unlabelled.
     */
    public static final List<String> LABELS = CollectionUtilities.immutable(new String[] {"Low", "", "Default", "", "High"});
    /**
     * Each action command is shared by the three buttons of one group, so actionPerformed can tell
     * which group was clicked.
     */
    public static final String ACTION_PLANE = "Plane";
    public static final String ACTION_ROT = "Rot";
    
    public BuildProjectionDialog(SliceViewer viewer) {
        typeMax = new JRadioButton("Maximum");
        typeMedian = new JRadioButton("Median");
        typeMin = new JRadioButton("Minimum");
        ButtonGroup bgType = new ButtonGroup();
        bgType.add(typeMax);
        bgType.add(typeMedian);
        bgType.add(typeMin);
        // Maximum is the default rank, sent as rank type 0.
        typeMax.setSelected(true);
        JPanel typePanel = new JPanel();
        typePanel.setLayout(new BoxLayout(typePanel, BoxLayout.X_AXIS));
        typePanel.add(Box.createHorizontalGlue());
        typePanel.add(typeMax);
        typePanel.add(typeMedian);
        typePanel.add(typeMin);
        typePanel.add(Box.createHorizontalGlue());
        typePanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Rank"));

        // configure and lay out the panel to set the plane of projection
        planeAxial = new JRadioButton("Axial");
        planeAxial.addActionListener(this);
        planeAxial.setActionCommand(ACTION_PLANE);
        planeCoronal = new JRadioButton("Coronal");
        planeCoronal.addActionListener(this);
        planeCoronal.setActionCommand(ACTION_PLANE);
        planeSagittal = new JRadioButton("Sagittal");
        planeSagittal.addActionListener(this);
        planeSagittal.setActionCommand(ACTION_PLANE);

        // Physical extent is voxel count times voxel size, so 256 voxels of 0.9 gives 230.4;
        // updatePlane compares these lengths.
        xLength = viewer.getVolume().getXDim() * viewer.getVolume().getXSize();
        yLength = viewer.getVolume().getYDim() * viewer.getVolume().getYSize();
        zLength = viewer.getVolume().getZDim() * viewer.getVolume().getZSize();
        ButtonGroup bgPlane = new ButtonGroup();
        bgPlane.add(planeAxial);
        bgPlane.add(planeCoronal);
        bgPlane.add(planeSagittal);
        // Slice direction 0, 1 and 2 maps to axial, coronal and sagittal, the same codes
        // getPlaneOfProjection returns.
        int sliceDir = viewer.getMainSliceDirection();
        if(sliceDir == 0) { planeAxial.setSelected(true); }
        else if(sliceDir == 1) { planeCoronal.setSelected(true); }
        else if(sliceDir == 2) { planeSagittal.setSelected(true); }
        JPanel planePanel = new JPanel();
        planePanel.setLayout(new BoxLayout(planePanel, BoxLayout.X_AXIS));
        planePanel.add(Box.createHorizontalGlue());
        planePanel.add(planeAxial);
        planePanel.add(planeCoronal);
        planePanel.add(planeSagittal);
        planePanel.add(Box.createHorizontalGlue());
        planePanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Projection"));

        VoxelDimensions vd = viewer.getVolume().getVoxelDimensions();
        resX = new MangoTextField(FORMATTER.format(vd.getXSize()), 4);
        // Fixing the minimum and maximum to the preferred size stops BoxLayout from stretching the
        // fields across the row.
        resX.setMinimumSize(resX.getPreferredSize()); resX.setMaximumSize(resX.getPreferredSize());
        JLabel xResLabel = new JLabel("X");
        resY = new MangoTextField(FORMATTER.format(vd.getYSize()), 4);
        resY.setMinimumSize(resY.getPreferredSize()); resY.setMaximumSize(resY.getPreferredSize());
        JLabel yResLabel = new JLabel("Y");
        resZ = new MangoTextField(FORMATTER.format(vd.getZSize()), 4);
        resZ.setMinimumSize(resZ.getPreferredSize()); resZ.setMaximumSize(resZ.getPreferredSize());
        JLabel zResLabel = new JLabel("Z");
        JPanel resPanel = new JPanel();
        resPanel.setLayout(new BoxLayout(resPanel, BoxLayout.X_AXIS));
        resPanel.add(Box.createHorizontalGlue());
        resPanel.add(xResLabel); resPanel.add(Box.createHorizontalStrut(2)); resPanel.add(resX);
        resPanel.add(Box.createHorizontalStrut(8));
        resPanel.add(yResLabel); resPanel.add(Box.createHorizontalStrut(2)); resPanel.add(resY);
        resPanel.add(Box.createHorizontalStrut(8));
        resPanel.add(zResLabel); resPanel.add(Box.createHorizontalStrut(2)); resPanel.add(resZ);
        resPanel.add(Box.createHorizontalGlue());
        resPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Resolution"));

        // lay out the slider to control the detail level

        smoothnessSlider = new JSlider(0, LABELS.size() - 1, 2);
        Dictionary<Integer, JLabel> labelMap = new Hashtable<Integer, JLabel>();
        for(int ctr = 0; ctr < LABELS.size(); ctr++) {
            labelMap.put(ctr, new JLabel(LABELS.get(ctr)));
        }
        smoothnessSlider.setLabelTable(labelMap);
        smoothnessSlider.setMajorTickSpacing(1);
        smoothnessSlider.setPaintLabels(true);
        smoothnessSlider.setPaintTicks(true);
        // Snapping keeps the value on one of the stops 0 to 4, starting at 2, the Default label.
        // getParameters passes the value on as the smoothness with no scaling.
        smoothnessSlider.setSnapToTicks(true);
        JPanel aniPanel = new JPanel();
        aniPanel.setLayout(new BoxLayout(aniPanel, BoxLayout.X_AXIS));
        aniPanel.add(Box.createHorizontalGlue());
        aniPanel.add(smoothnessSlider);
        aniPanel.add(Box.createHorizontalGlue());
        aniPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Detail"));

        rotX = new JRadioButton("About X");
        rotX.addActionListener(this);
        rotX.setActionCommand(ACTION_ROT);
        rotY = new JRadioButton("About Y");
        rotY.addActionListener(this);
        rotY.setActionCommand(ACTION_ROT);
        rotZ = new JRadioButton("About Z");
        rotZ.addActionListener(this);
        rotZ.setActionCommand(ACTION_ROT);
        ButtonGroup rotBg = new ButtonGroup();
        rotBg.add(rotX);
        rotBg.add(rotY);
        rotBg.add(rotZ);
        // With Z selected, updatePlane then picks coronal or sagittal from the x and y extents.
        // This replaces the plane chosen from the slice direction above, so the dialog opens on
        // the plane updatePlane picks.
        rotZ.setSelected(true);
        updatePlane();
        JPanel rotPanel = new JPanel();
        rotPanel.setLayout(new BoxLayout(rotPanel, BoxLayout.X_AXIS));
        rotPanel.add(Box.createHorizontalGlue());
        rotPanel.add(rotX); rotPanel.add(rotY); rotPanel.add(rotZ);
        rotPanel.add(Box.createHorizontalGlue());
        rotPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Rotation"));

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        add(typePanel);
        add(Box.createVerticalStrut(8));
        add(planePanel);
        add(Box.createVerticalStrut(8));
        add(resPanel);
        add(Box.createVerticalStrut(8));
        add(rotPanel);
        add(Box.createVerticalStrut(8));
        add(aniPanel);
    }



    /**
     * Calling setSelected does not fire action events, so the selections changed here do not come
     * back into this method.
     */
    public void actionPerformed(ActionEvent ae) {
        String actionCommand = ae.getActionCommand();
        if(actionCommand.equals(ACTION_PLANE)) {
            updateRotationAxis();
        } else if(actionCommand.equals(ACTION_ROT)) {
            updatePlane();
        }
    }



    /**
     * Reads the controls at call time; a resolution field that does not parse comes back as 0.
     */
    public BuildProjectionParameters getParameters() {
        BuildProjectionParameters bpp = new BuildProjectionParameters();
        bpp.axisOfRotation = getAxisOfRotation();
        bpp.planeOfProjection = getPlaneOfProjection();
        bpp.smoothness = smoothnessSlider.getValue();
        bpp.resX = getResX();
        bpp.resY = getResY();
        bpp.resZ = getResZ();
        bpp.rankType = getRankType();
        return bpp;
    }



    /**
     * Any parse failure, such as an empty field or letters, is logged and yields 0, so "1.5" gives
     * 1.5 and "abc" gives 0; getResY and getResZ work the same way.
     */
    public float getResX() {
        String text = resX.getText();
        float val = 0;
        try { val = Float.parseFloat(text); } catch (Exception ex) { AppLogger.info(ex); }
        return val;
    }



    public float getResY() {
        String text = resY.getText();
        float val = 0;
        try { val = Float.parseFloat(text); } catch (Exception ex) { AppLogger.info(ex); }
        return val;
    }



    public float getResZ() {
        String text = resZ.getText();
        float val = 0;
        try { val = Float.parseFloat(text); } catch (Exception ex) { AppLogger.info(ex); }
        return val;
    }



    /**
     * Returns 0, 1 or 2 for X, Y or Z, and -1 only when no rotation button is selected.
     */
    private int getAxisOfRotation() {
        if (rotX.isSelected()) return 0;
        else if (rotY.isSelected()) return 1;
        else if (rotZ.isSelected()) return 2;
        else return -1;
    }



    /**
     * Returns 0 for axial, 1 for coronal or 2 for sagittal, or -1 when none is selected.
     */
    private int getPlaneOfProjection() {
        if (planeAxial.isSelected()) return 0;
        else if (planeCoronal.isSelected()) return 1;
        else if (planeSagittal.isSelected()) return 2;
        else return -1;
    }



    /**
     * Returns 0 for maximum, 1 for median or 2 for minimum, or -1 when none is selected.
     */
    private int getRankType() {
        if(typeMax.isSelected()) { return 0; }
        if(typeMedian.isSelected()) { return 1; }
        if(typeMin.isSelected()) { return 2; }
        return -1;
    }



    /**
     * Picks one of the two planes allowed for the chosen axis by comparing the other two extents.
     * For example, rotation about X with yLength 230 and zLength 180 gives axial, and rotation
     * about Z with xLength 200 and yLength 240 gives sagittal. Each plane chosen here is one that
     * updateRotationAxis leaves alone for that axis.
     */
    private void updatePlane() {
        if (rotX.isSelected()) {
                if (yLength > zLength) planeAxial.setSelected(true);
                else planeCoronal.setSelected(true);
        } else if (rotY.isSelected()) {
            if (zLength > xLength) planeSagittal.setSelected(true);
            else planeAxial.setSelected(true);
        } else {
            if (xLength > yLength) planeCoronal.setSelected(true);
            else planeSagittal.setSelected(true);
        }
    }



    /**
     * Clears the one axis that clashes with each plane: axial with Z moves to X, coronal with Y
     * moves to X, and sagittal with X moves to Y. Any other pairing is kept, so choosing coronal
     * while rotating about Y switches the rotation to X.
     */
    private void updateRotationAxis() {
        if (planeAxial.isSelected()) {
            if (rotZ.isSelected()) {
                rotX.setSelected(true);
            }
        } else if (planeCoronal.isSelected()) {
            if (rotY.isSelected()) {
                rotX.setSelected(true);
            }
        } else if (planeSagittal.isSelected()) {
            if (rotX.isSelected()) {
                rotY.setSelected(true);
            }
        }
    }
}
