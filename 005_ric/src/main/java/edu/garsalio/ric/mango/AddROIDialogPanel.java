/*
 * Offers the options for making an ROI from image values, which the caller reads back through the
 * getters. The Range, Shrink Wrap and Convex Hull boxes exclude one another when checked. Range
 * enables the max field, and Shrink Wrap enables the slice-direction radio buttons in VOI mode.
 * Each "% Max" box, when toggled, converts its field's text between an absolute value and a
 * percentage of the volume's maximum. actionPerformed dispatches on the action commands set in the
 * constructor, and the two update methods resync enabled states after each change.
 */
package edu.garsalio.ric.mango;

import edu.garsalio.ric.utilities.DisplayNumberFormatter;
import edu.garsalio.ric.utilities.ListeningTextField;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class AddROIDialogPanel extends JPanel implements ActionListener
{
    private static final long serialVersionUID = 1L;

    private final MangoSliceViewer viewer;
    private final JPanel minPanel, maxPanel, typePanelTop;
    private final JRadioButton wrapAxial, wrapCoronal, wrapSagittal, wrap3D;
    private final JCheckBox range, shrinkWrap, minPercent, maxPercent, exclude0, convexHull;
    private final JLabel maxLabel, minLabel;
    private final JTextField max, min;

    /**
     * Shared by all instances to format min and max after a percent conversion.
     */
    private static final DisplayNumberFormatter formatter = new DisplayNumberFormatter(1, false);

    /**
     * When full is false, Shrink Wrap and Convex Hull are hidden, but the wrap radio buttons start
     * enabled in VOI mode. showWrapOptions decides whether those buttons are added at all. aMin
     * and aMax are the fields' starting text.
     */
    public AddROIDialogPanel(MangoSliceViewer aViewer,
                             String aMin,
                             String aMax,
                             boolean full,
                             boolean showWrapOptions)
    {
        viewer = aViewer;

        range = new JCheckBox("Range ");
        range.setActionCommand("Range");
        range.addActionListener(this);

        shrinkWrap = new JCheckBox("Shrink Wrap");
        shrinkWrap.setActionCommand("Wrap");
        shrinkWrap.addActionListener(this);

        exclude0 = new JCheckBox("Exclude Zero");
        exclude0.setActionCommand("Zero");
        exclude0.addActionListener(this);

        convexHull = new JCheckBox("Convex Hull");
        convexHull.setActionCommand("Convex");
        convexHull.addActionListener(this);

        max = new ListeningTextField(aMax, 6);
        min = new ListeningTextField(aMin, 6);

        maxLabel = new JLabel("Max");
        maxLabel.setEnabled(false);
        minLabel = new JLabel("Min");

        typePanelTop = new JPanel();
        typePanelTop.setLayout(new BoxLayout(typePanelTop, BoxLayout.X_AXIS));
        typePanelTop.add(range);
        typePanelTop.add(shrinkWrap);
        typePanelTop.add(convexHull);

        minPercent = new JCheckBox("% Max");
        minPercent.setActionCommand("min percent max");
        minPercent.addActionListener(this);

        minPanel = new JPanel();
        minPanel.add(minLabel);
        minPanel.add(min);
        minPanel.add(minPercent);

        maxPercent = new JCheckBox("% Max");
        maxPercent.setActionCommand("max percent max");
        maxPercent.addActionListener(this);

        maxPanel = new JPanel();
        maxPanel.add(maxLabel);
        maxPanel.add(max);
        maxPanel.add(maxPercent);

        // Range starts unchecked, so the max field, its label and its percent box start disabled.
        max.setEnabled(false);
        maxPercent.setEnabled(false);

        boolean isVOIMode = viewer.isVOIMode();

        wrapAxial = new JRadioButton("Axial");
        wrapAxial.setEnabled(!full && isVOIMode);
        wrapCoronal = new JRadioButton("Coronal");
        wrapCoronal.setEnabled(!full && isVOIMode);
        wrapSagittal = new JRadioButton("Sagittal");
        wrapSagittal.setEnabled(!full && isVOIMode);
        wrap3D = new JRadioButton("3D");
        wrap3D.setEnabled(!full && isVOIMode);

        ButtonGroup group = new ButtonGroup();
        group.add(wrapAxial);
        group.add(wrapCoronal);
        group.add(wrapSagittal);
        group.add(wrap3D);

        // Preselects the button that matches the main slice direction; any other value leaves the
        // group unselected.
        int sliceDirection = viewer.getMainSliceDirection();

        if (sliceDirection == BasicController.SLICE_DIRECTION_AXIAL)
            wrapAxial.setSelected(true);
        else if (sliceDirection == BasicController.SLICE_DIRECTION_CORONAL)
            wrapCoronal.setSelected(true);
        else if (sliceDirection == BasicController.SLICE_DIRECTION_SAGITTAL)
            wrapSagittal.setSelected(true);

        JPanel wrapOptionsPanel = new JPanel();
        wrapOptionsPanel.add(wrapAxial);
        wrapOptionsPanel.add(wrapCoronal);
        wrapOptionsPanel.add(wrapSagittal);
        wrapOptionsPanel.add(wrap3D);

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        add(typePanelTop);

        // Hidden boxes stay in the panel and still report their selection state through the
        // getters.
        if (!full)
        {
            shrinkWrap.setVisible(false);
            convexHull.setVisible(false);
        }

        if (showWrapOptions)
            add(wrapOptionsPanel);

        add(minPanel);
        add(maxPanel);

        JPanel excludeZeroPanel = new JPanel();
        excludeZeroPanel.setLayout(new BoxLayout(excludeZeroPanel, BoxLayout.X_AXIS));
        excludeZeroPanel.add(Box.createHorizontalGlue());
        excludeZeroPanel.add(exclude0);
        excludeZeroPanel.add(Box.createHorizontalGlue());
        add(excludeZeroPanel);
    }

    public void actionPerformed(ActionEvent ae)
    {
        String actionCommand = ae.getActionCommand();

        if (actionCommand.equals("Range"))
        {
            // Checking Range clears the other two types; unchecking it leaves them as they are.
            updateRangeOptions();

            if (range.isSelected())
            {
                shrinkWrap.setSelected(false);
                convexHull.setSelected(false);
            }

            updateShrinkWrapOptions();
        }
        else if (ae.getActionCommand().equals("min percent max"))
        {
            double imageMax = viewer.getVolume().getImageMax();

            // Text that is not a number makes parseDouble throw; the exception is swallowed and
            // the field is left unchanged.
            try
            {
                // Checking the box converts the value to a percentage, and unchecking converts it
                // back. With an image max of 200, 50 becomes 25, and 25 becomes 50 again.
                if (minPercent.isSelected())
                {
                    double minNum = Double.parseDouble(min.getText());
                    min.setText(formatter.format((minNum/imageMax)*100));
                }
                else
                {
                    double minNum = Double.parseDouble(min.getText());
                    min.setText(formatter.format((minNum/100)*imageMax));
                }
            }
            catch (Exception ex) { }
        }
        else if (ae.getActionCommand().equals("max percent max"))
        {
            double imageMax = viewer.getVolume().getImageMax();

            try
            {
                if (maxPercent.isSelected())
                {
                    double maxNum = Double.parseDouble(max.getText());
                    max.setText(formatter.format((maxNum/imageMax)*100));
                }
                else
                {
                    double maxNum = Double.parseDouble(max.getText());
                    max.setText(formatter.format((maxNum/100)*imageMax));
                }
            }
            catch (Exception ex) { }
        }
        else if (ae.getActionCommand().equals("Wrap"))
        {
            // Checking Shrink Wrap clears the other two types; the shrink-wrap options are
            // resynced first, then the range options.
            if (shrinkWrap.isSelected())
            {
                convexHull.setSelected(false);
                range.setSelected(false);
            }

            updateShrinkWrapOptions();
            updateRangeOptions();
        }
        else if (ae.getActionCommand().equals("Convex"))
        {
            // Applies the same exclusion rule as Shrink Wrap, from Convex Hull's side.
            if (convexHull.isSelected())
            {
                shrinkWrap.setSelected(false);
                range.setSelected(false);
            }

            updateShrinkWrapOptions();
            updateRangeOptions();
        }
    }

    /**
     * The radio buttons are usable only while Shrink Wrap is checked in VOI mode, which overrides
     * whatever the constructor set.
     */
    private void updateShrinkWrapOptions()
    {
        boolean isVOIMode = viewer.isVOIMode();

        wrapAxial.setEnabled(shrinkWrap.isSelected() && isVOIMode);
        wrapCoronal.setEnabled(shrinkWrap.isSelected() && isVOIMode);
        wrapSagittal.setEnabled(shrinkWrap.isSelected() && isVOIMode);
        wrap3D.setEnabled(shrinkWrap.isSelected() && isVOIMode);
    }

    /**
     * Only the max side follows Range; the min field stays enabled throughout.
     */
    private void updateRangeOptions()
    {
        boolean isRange = range.isSelected();

        max.setEnabled(isRange);
        maxLabel.setEnabled(isRange);
        maxPercent.setEnabled(isRange);
    }

    public boolean isExcludeZero()
    {
        return exclude0.isSelected();
    }

    public boolean isShrinkWrap()
    {
        return shrinkWrap.isSelected();
    }

    public boolean isRange()
    {
        return range.isSelected();
    }

    public boolean isConvexHull()
    {
        return convexHull.isSelected();
    }

    /**
     * Returns the raw field text. isMinPercent and isMaxPercent tell whether the min or max text
     * holds a percentage of the image max rather than a value.
     */
    public String getMin()
    {
        return min.getText();
    }

    public String getMax()
    {
        return max.getText();
    }

    /**
     * Checks the buttons in order and returns the matching direction constant. 3D and no selection
     * both give -1.
     */
    public int getSliceDirection()
    {
        if (wrapAxial.isSelected())
            return BasicController.SLICE_DIRECTION_AXIAL;
        else if (wrapCoronal.isSelected())
            return BasicController.SLICE_DIRECTION_CORONAL;
        else if (wrapSagittal.isSelected())
            return BasicController.SLICE_DIRECTION_SAGITTAL;

        return -1; // 3D wrap, no single slice direction
    }

    public boolean isMinPercent()
    {
        return minPercent.isSelected();
    }

    public boolean isMaxPercent()
    {
        return maxPercent.isSelected();
    }
}
