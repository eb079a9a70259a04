/*
 * Builds a Swing panel that picks a target viewer to overlay onto, a colour lookup table name, and
 * whether to close the current viewer afterwards. Choosing a viewer in the viewer box fires
 * actionPerformed. That preselects the next lookup table suggested by that viewer's overlay
 * manager and refreshes the close checkbox. The close option is cleared and disabled whenever the
 * chosen target is the current viewer itself. Callers read the choices back through the getters;
 * world mode is copied once from the current viewer at construction.
 */
package edu.garsalio.ric.mango;

import edu.garsalio.ric.utilities.JComboBoxSpecial;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class OverlayDialogPanel extends JPanel implements ActionListener {
	private OrthogonalViewer viewer;
	private OrthogonalViewer[] viewers;
	private JComboBoxSpecial lutBox, compatibleBox;
	private JCheckBox closeButton;
	private boolean isWorldMode;

    public static final int COMBO_BOX_WIDTH=200;


    private static final long serialVersionUID = 1L;

	/**
	 * The LUT preselection below dereferences the selected viewer, so compatible is expected to
	 * hold at least one viewer.
	 */
	public OverlayDialogPanel(OrthogonalViewer current, OrthogonalViewer compatible[]) {
		viewer = current;
		viewers = compatible;

		compatibleBox = new JComboBoxSpecial(viewers);
		compatibleBox.setMaximumRowCount(20);
		compatibleBox.setActionCommand("Viewer Selected");
		compatibleBox.addActionListener(this);
		// Setting preferred, maximum and minimum to the same size keeps BoxLayout from stretching
		// the box past COMBO_BOX_WIDTH.
		compatibleBox.setPreferredSize(new Dimension(COMBO_BOX_WIDTH, compatibleBox.getPreferredSize().height));
		compatibleBox.setMaximumSize(compatibleBox.getPreferredSize());
		compatibleBox.setMinimumSize(compatibleBox.getPreferredSize());
		JLabel compatibleLabel = new JLabel("Viewers:");
		JPanel compatiblePanel = new JPanel();
		compatiblePanel.setLayout(new BoxLayout(compatiblePanel, BoxLayout.X_AXIS));
		compatiblePanel.add(compatibleLabel);
		// The glue pushes the combo box to the right edge, away from its label.
		compatiblePanel.add(Box.createHorizontalGlue());
		compatiblePanel.add(compatibleBox);
		// the next LUT comes from the overlay manager of the selected viewer
		lutBox = new JComboBoxSpecial(viewer.getMangoExecutive().getAllLUTNames());
		lutBox.setSelectedItem( ((OrthogonalViewer) compatibleBox.getSelectedItem()).getOverlayManager().getNextLUTType());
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
		closeButton = new JCheckBox("Close this viewer after overlay");
		JPanel closePanel = new JPanel();
		closePanel.setLayout(new BoxLayout(closePanel, BoxLayout.X_AXIS));
		closePanel.add(Box.createHorizontalGlue());
		closePanel.add(closeButton);
		closePanel.add(Box.createHorizontalGlue());
		// This must run after both closeButton and compatibleBox exist, since it reads the
		// selection and changes the checkbox.
		this.updateCloseButtonState();

		isWorldMode = viewer.isWorldMode();

		JPanel overlayPanel = new JPanel();
		overlayPanel.setLayout(new BoxLayout(overlayPanel, BoxLayout.Y_AXIS));
		overlayPanel.add(compatiblePanel);
		overlayPanel.add(lutPanel);
		overlayPanel.add(Box.createVerticalStrut(4));
		overlayPanel.add(closePanel);
		add(overlayPanel, BorderLayout.CENTER);
	}

	public String getLookupTable() {
		return (String) lutBox.getSelectedItem();
	}

	public OrthogonalViewer getViewer() {
		return (OrthogonalViewer) compatibleBox.getSelectedItem();
	}

	public boolean isCloseViewerSelected() {
		return closeButton.isSelected();
	}

	public boolean isWorldMode() {
		return isWorldMode;
	}

	private void updateCloseButtonState() {
		// Identity comparison: when the target is the current viewer, the checkbox is unchecked
		// and disabled so it cannot be chosen.
		if( (OrthogonalViewer) compatibleBox.getSelectedItem() == viewer) {
			closeButton.setSelected(false);
			closeButton.setEnabled(false);
		}
		else {
			closeButton.setEnabled(true);
		}
	}

	/**
	 * Always returns 1, whatever is selected.
	 */
	public int getTransformIndex() {
		return 1;
	}

	//////////////////////////////////////////////////////////////////////////////
	// Implementation of the ActionListener interface:
	//////////////////////////////////////////////////////////////////////////////

	public void actionPerformed(ActionEvent ae) {
		// Only compatibleBox has this panel as listener with this command; lutBox and closeButton
		// register no listener here.
		if(ae.getActionCommand().equals("Viewer Selected")) {
			OrthogonalViewer selectedViewer = (OrthogonalViewer) compatibleBox.getSelectedItem();

			//fall back to the first viewer when nothing is selected
			if(selectedViewer==null) {
				selectedViewer = (OrthogonalViewer) compatibleBox.getItemAt(0);
			}

			//set the overlay type to the next LUT available
			lutBox.setSelectedItem(selectedViewer.getOverlayManager().getNextLUTType());
			updateCloseButtonState();
		}
	}
}
