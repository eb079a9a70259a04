/*
 * Builds a panel for choosing which compatible viewer the current viewer should be overlaid onto,
 * which color lookup table to use, and whether to close the current viewer afterwards. Picking a
 * viewer in the viewer box fires actionPerformed. That handler preselects the picked viewer's next
 * lookup table and re-runs updateCloseButtonState. The caller reads the choices back through
 * getViewer, getLookupTable, isCloseViewerSelected and isWorldMode once the surrounding dialog
 * closes.
 */
package edu.garsalio.ric.mango.viewerslice.dialogs.modal;

import edu.garsalio.ric.mango.components.MangoComboBox;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.mango.viewerslice.screen.lut.LookupTableManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class OverlayOntoDialog extends JPanel implements ActionListener {
    private final JCheckBox closeButton;
    private final MangoComboBox<SliceViewer> compatibleBox;
    private final MangoComboBox<String> lutBox;
    /**
     * The viewer being overlaid. It is compared by identity against the selected target to decide
     * whether closing it is allowed.
     */
    private final SliceViewer viewer;
    /**
     * Captured once in the constructor, so isWorldMode does not reflect later mode changes of the
     * viewer.
     */
    private final boolean isWorldMode;

    private static final long serialVersionUID = 1L;

    public static final int COMBO_BOX_WIDTH = 200;

    public OverlayOntoDialog(SliceViewer current, SliceViewer[] compatible) {
        //Get the real sliceViewer
        viewer = current;

        SliceViewer[] viewers = compatible;

        JLabel compatibleLabel;

        //List the viewers this one can be overlaid onto
        compatibleBox = new MangoComboBox<>(viewers);
        compatibleBox.setMaximumRowCount(20);

        compatibleBox.setActionCommand("Viewer Selected");
        compatibleBox.addActionListener(this);
        // Pinning preferred, minimum and maximum size to the same COMBO_BOX_WIDTH stops the X_AXIS
        // BoxLayout from stretching the box. The glue added before it takes up the spare width
        // instead, which pushes the box to the right edge.
        compatibleBox.setPreferredSize(new Dimension(COMBO_BOX_WIDTH, compatibleBox.getPreferredSize().height));
        compatibleBox.setMaximumSize(compatibleBox.getPreferredSize());
        compatibleBox.setMinimumSize(compatibleBox.getPreferredSize());

        compatibleLabel = new JLabel("Viewers:");

        JPanel compatiblePanel = new JPanel();
        compatiblePanel.setLayout(new BoxLayout(compatiblePanel, BoxLayout.X_AXIS));
        compatiblePanel.add(compatibleLabel);
        compatiblePanel.add(Box.createHorizontalGlue());
        compatiblePanel.add(compatibleBox);

        //Preselect the next color map of the selected viewer
        lutBox = new MangoComboBox<>(LookupTableManager.getAllLUTNames());
        // At construction the box selects its first viewer, and that viewer's overlay manager
        // names the lookup table to preselect.
        lutBox.setSelectedItem(((SliceViewer) compatibleBox.getSelectedItem()).getOverlayManager().getNextLUTType());

        lutBox.setMaximumRowCount(20);
        lutBox.setPreferredSize(new Dimension(COMBO_BOX_WIDTH, lutBox.getPreferredSize().height));
        lutBox.setMaximumSize(lutBox.getPreferredSize());
        lutBox.setMinimumSize(lutBox.getPreferredSize());

        JLabel lutLabel = new JLabel("Colors:");
        JPanel lutPanel = new JPanel();
        lutPanel.setLayout(new BoxLayout(lutPanel, BoxLayout.X_AXIS));
        lutPanel.add(lutLabel);
        lutPanel.add(Box.createHorizontalGlue());
        lutPanel.add(lutBox);

        // Must be created before updateCloseButtonState is called, because that method reads and
        // changes this checkbox.
        closeButton = new JCheckBox("Close this viewer after overlay");
        JPanel closePanel = new JPanel();
        closePanel.setLayout(new BoxLayout(closePanel, BoxLayout.X_AXIS));
        closePanel.add(Box.createHorizontalGlue());
        closePanel.add(closeButton);
        closePanel.add(Box.createHorizontalGlue());

        //Set the state of the close button
        updateCloseButtonState();

        //Remember whether the current viewer is in world mode
        isWorldMode = viewer.isWorldMode();

        JPanel overlayPanel = new JPanel();
        overlayPanel.setLayout(new BoxLayout(overlayPanel, BoxLayout.Y_AXIS));
        overlayPanel.add(compatiblePanel);
        overlayPanel.add(lutPanel);
        overlayPanel.add(Box.createVerticalStrut(4));
        overlayPanel.add(closePanel);

        add(overlayPanel, BorderLayout.CENTER);


    }

    @Override
	public void actionPerformed(ActionEvent ae) {
        //Update the displayed color map when sliceViewer changes
        if (ae.getActionCommand().equals("Viewer Selected")) {
            // Falls back to the first entry when nothing is selected, so the lookup table
            // preselection still has a viewer to ask.
            SliceViewer selectedViewer = (SliceViewer) compatibleBox.getSelectedItem();
            if (selectedViewer == null)
                selectedViewer = compatibleBox.getItemAt(0);
            //Get the next color map name from the sliceViewer
            lutBox.setSelectedItem(selectedViewer.getOverlayManager().getNextLUTType());
            //Update the state of the close button
            updateCloseButtonState();
        }
    }

	/**
	 * Returns the lookup table name currently chosen in lutBox, which may differ from the
	 * preselected one if the user changed it.
	 */
	public String getLookupTable() { return (String) lutBox.getSelectedItem(); }

	public SliceViewer getViewer() { return (SliceViewer) compatibleBox.getSelectedItem(); }

    public boolean isCloseViewerSelected() {
        return closeButton.isSelected();
    }

    /**
     * Reports the current viewer's world mode as it was when the panel was built.
     */
    public boolean isWorldMode() {
        return isWorldMode;
    }

    /**
     * Overlaying a viewer onto itself leaves nothing to close, so in that case the checkbox is
     * cleared and disabled. For any other target it is re-enabled, but its checked state is left
     * as the user set it.
     */
    private void updateCloseButtonState() {
        //If the selected viewer matches the current viewer disable the close button
        if ((SliceViewer)compatibleBox.getSelectedItem() == viewer) {
            closeButton.setSelected(false);
            closeButton.setEnabled(false);
        } else {
            closeButton.setEnabled(true);
        }
    }

}
