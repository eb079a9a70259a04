/*
 * Collects a 64-bit mask in which each set bit picks one ROI color, either from a binary string
 * typed at the console or from a button and popup color picker. In GUI mode the button opens or
 * closes a MangoColorPicker popup. Picking a color calls colorSelected, which ORs that bit into
 * result and then rebuilds the icon rows through updateColorPanels. No method here clears a bit,
 * so the mask only grows from the constructor's arg. A dialog registered with setDialog is
 * re-packed after each rebuild, and getResult returns the accumulated mask.
 */
package edu.garsalio.ric.mango.dialogs.script.input;

import edu.garsalio.ric.mango.components.MangoColorIconPanel;
import edu.garsalio.ric.mango.components.MangoColorSelectedListener;
import edu.garsalio.ric.mango.components.colorpicker.MangoColorPicker;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.mango.viewerslice.VolumeManager;
import edu.garsalio.ric.roi.ROIColor;
import edu.garsalio.ric.roi.ROIDefaultLabels;
import edu.garsalio.ric.utilities.StringUtilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Scanner;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.Popup;
import javax.swing.PopupFactory;

import org.apache.commons.lang3.StringUtils;

public class RoiMaskInput extends AbstractInput implements ActionListener, MangoColorSelectedListener {
    private final VolumeManager manager;
    private final boolean useDefaultName;
    /**
     * Initial mask: it seeds result and is the console default when the typed line is blank.
     */
    private final long arg;
    private long result;

    private JPanel colorsPanel;
    private JDialog dialog;
    /**
     * Marked transient so that serializing the component skips the popup; it is non-null only
     * while a picker is showing.
     */
    private transient Popup popup;

    private static final long serialVersionUID = 1L;

    public RoiMaskInput(String name, long arg, VolumeManager manager) {
        this(name, arg, manager, true);
    }

    public RoiMaskInput(String name, long arg, VolumeManager manager, boolean useDefaultName) {
        super(name);

        this.arg = arg;
        this.manager = manager;
        this.useDefaultName = useDefaultName;

        // Starting from arg makes its bits show as icons at once, and getResult returns arg
        // unchanged if nothing is picked.
        this.result = this.arg;

        createUI();
    }

    private void createUI() {
        if (isHeadless()) {
            createCLI();
        } else {
            createGUI();
        }
    }

    private void createCLI() {
        String question = StringUtilities.makeHumanReadableDescriptionFromCamelCase(getName());
        // The default is shown in binary because getResult parses the answer in radix 2.
        question += " (default: "+StringUtilities.makeNiceBinaryString(arg)+")?";

        ask(question);
    }

    private void createGUI() {
        JButton button = new JButton();
        button.addActionListener(this);

        colorsPanel = new JPanel();
        colorsPanel.setLayout(new BoxLayout(colorsPanel, BoxLayout.Y_AXIS));

        if (useDefaultName) {
            button.setText("Colors...");
        } else {
            button.setText(StringUtilities.makeHumanReadableDescriptionFromCamelCase(getName()));
        }

        add(button);
        add(colorsPanel);

        updateColorPanels();
    }

    public Object getResult() {
        if (isHeadless()) {
            Scanner sc = CONSOLE;

            String line = sc.nextLine();

            if (!StringUtils.isBlank(line)) {
                // All whitespace is removed so that grouped digits parse, e.g. "10 01" becomes
                // "1001", which is 9; a non-binary character makes Long.parseLong throw
                // NumberFormatException.
                String str = line.replaceAll("\\s+", "");
                return Long.parseLong(str, 2);
            } else {
                return arg;
            }
        } else {
            return this.result;
        }
    }

    private void updateColorPanels() {
        // Clearing first keeps repeated calls from stacking duplicate icons.
        colorsPanel.removeAll();

        //get the set of ROI colors from which bitfields represent
        ROIColor[] colorSet = ROIColor.getROIColors();

        // The manager must really be a SliceViewer, or this cast throws ClassCastException.
        SliceViewer viewer = (SliceViewer)manager;
        int index = 0;
        Box box = null;

        //iterate through every bit and create a MangoColorIconPanel for those that have been set
        for(int ctr = 0; ctr < 64; ctr++) {
            // Shift binds tighter than &, so this tests bit ctr of result; e.g. result 0b1010
            // yields icons only for bits 1 and 3.
            if((1L << ctr & result) != 0) {
                //get color
                ROIColor color = colorSet[ctr];

                //create and add color panel
                MangoColorIconPanel colorPanel = new MangoColorIconPanel(
                        viewer.getROIManager(),
                        this,
                        color,
                        viewer.getROIManager().getLabel(color.getIndex(), ROIDefaultLabels.getDefaultLabelBitPlaneOrder(
                                ctr,
                                viewer.getROIManager().getBuffer().getMaximumColors())),
                        false);

                //organize into groups of four horizontally at the most
                if((index % 4) == 0) {
                    // index counts only set bits, so every fourth icon starts a new row; six set
                    // bits give rows of four and two.
                    box = Box.createHorizontalBox();
                    box.setBorder(BorderFactory.createEmptyBorder(2,2,2,2));
                }

                box.add(colorPanel);
                box.add(Box.createHorizontalStrut(2));
                // Re-adding the current box for each icon still leaves one child per row, since
                // Container.add first detaches a component from its parent.
                colorsPanel.add(box);

                index++;
            }
        }

        //revalidate dialog with new layout
        colorsPanel.validate();

        // dialog stays null until setDialog is called; packing it lets the window grow or shrink
        // to fit the new rows.
        if(dialog != null) {
            dialog.pack();
        }
    }

    private void closePopup() {
        if(popup != null) {
            // Resetting to null is what lets the next button press open a fresh picker instead of
            // closing one.
            popup.hide();
            popup = null;
        }
    }

    @Override
    public void colorSelected(int colorNum) {
        // colorNum is used as a bit position, e.g. 3 on result 0b0001 gives 0b1001; Java masks
        // long shift counts to their low six bits.
        closePopup();

        //add additional color to bitfield
        this.result |= (1L << colorNum);

        //revalidate color panels
        updateColorPanels();
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        // The same button toggles: a showing picker is closed, otherwise a new one is opened.
        if(popup != null) {
            closePopup();
        } else {
            SliceViewer viewer = (SliceViewer)manager;
            // Casting a null manager yields null, so with no manager the button does nothing.
            if(viewer != null) {
                // The picker is placed 35 pixels below the panel's top-left screen corner;
                // getLocationOnScreen requires the panel to be showing.
                popup = PopupFactory.getSharedInstance().getPopup(this,
                       new MangoColorPicker(
                               viewer.getROIManager(),
                               this,
                               viewer.getROIManager(),
                               viewer.getROIManager().getBuffer().getMaximumColors(),
                               false),
                       this.getLocationOnScreen().x,
                       this.getLocationOnScreen().y + 35);
                popup.show();
            }
        }
    }

    public JDialog getDialog() {
        return dialog;
    }

    public void setDialog(JDialog dialog) {
        this.dialog = dialog;
    }
}
