package edu.garsalio.ric.mango.viewerslice.dialogs.modal;

import edu.garsalio.ric.mango.components.MangoColorIconPanel;
import edu.garsalio.ric.mango.components.MangoTextField;
import edu.garsalio.ric.mango.components.focusableoptionpane.MangoFocusableOptionPaneItem;
import edu.garsalio.ric.mango.dialogs.script.ScriptUtils;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.roi.ROIColor;
import edu.garsalio.ric.roi.ROIDefaultLabels;
import edu.garsalio.ric.volume.LabelList;

import java.awt.Dimension;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * One text field per ROI label, each beside its color icon. Edits reach the caller's LabelList
 * only through saveLabels.
 */
public class EditROILabelDialog extends JPanel implements MangoFocusableOptionPaneItem, FocusListener {
	
	private MangoTextField[] labelText;
	private final SliceViewer viewer;
	private final LabelList roiLabels;
	private final int startIndex;
	
	private static final long serialVersionUID = 1L;
	public static final Dimension START_SIZE = new Dimension(350, 300);
	public static final int SCROLLER_THRESHOLD = 8;
	
	/**
	 * Constructor.
	 * 
	 * @param viewer the slice viewer for which to edit the label.
	 * @param roiLabels THIS OBJECT WILL BE CHANGED! (i.e. use a clone of your original LabelModel!)
	 * @param startIndex the index of the label (in roiLabels) to focus on first
	 */
	public EditROILabelDialog(SliceViewer viewer, LabelList roiLabels, int startIndex) {
		
		this.viewer = viewer;
		this.roiLabels = roiLabels;
		this.startIndex = startIndex;
		
		createGUI();
		
	}
	
	@Override
	public void doFocus() {
		// startIndex must fall inside labelText, and that slot must have been filled by createGUI.
		labelText[startIndex].requestFocusInWindow();
		labelText[startIndex].requestFocus();
	}
	
	@Override
	public void focusGained(FocusEvent fe) {
		Object obj = fe.getSource();
		
		if (obj instanceof MangoTextField) {
			MangoTextField stf = (MangoTextField)obj;
			// The code was set to the label index in createGUI, so focusing a field selects that
			// ROI color and scrolls to its row.
			int index = stf.getCode();
			viewer.setROIColor(index);
			updateScrollPosition(index);
		}
		
	}
	
	@Override
	public void focusLost(FocusEvent fe) {}

	
	/**
	 * For each label in index order, a setLabel script action is recorded before the text is
	 * written into roiLabels.
	 */
	public void saveLabels() {
		
		for (int ctr = 0; ctr < labelText.length; ctr++) {
			//Record this action for the script
			viewer.recordAction("setLabel", new String[] {viewer.getScriptObjectName() + ".roiData.allROIs", ScriptUtils.convertString(labelText[ctr].getText())}, true);
			
			//Modify the label in our copy of the Label model
			roiLabels.setLabel(ctr, labelText[ctr].getText());
		}
		
	}
	
	private void createGUI() {
		
		//Determine the number of colors
		int numColors = viewer.getROIManager().getBuffer().getMaximumColors();
		
		//Get the labels
		String[] labels = roiLabels.getLabelModelCopy();
		
		// Slots are filled only at the indices returned by getColorsDisplayOrder. doFocus and
		// saveLabels expect every slot they reach to be filled.
		labelText = new MangoTextField[labels.length];
		
		JPanel content = new JPanel();
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
		
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		
		//For all colors
		Vector<ROIColor> colors = ROIColor.getColorsDisplayOrder(labels.length / 8);
		
		for (ROIColor color: colors) {
			int index = color.getIndex();

			//Make the icon label
			JPanel roiIconLabel = new MangoColorIconPanel(viewer.getROIManager(), color, ROIDefaultLabels.getDefaultLabelBitPlaneOrder(index, labels.length), false);
			
			//Make the left panel
			labelText[index] = new MangoTextField(labels[index], 20);
			labelText[index].setCode(index);
			labelText[index].addFocusListener(this);
			
			//Add the ROI label and text box to the display
			JPanel labelTextPanel = new JPanel();
			labelTextPanel.setLayout(new BoxLayout(labelTextPanel, BoxLayout.X_AXIS));
			labelTextPanel.add(Box.createHorizontalGlue());
			labelTextPanel.add(labelText[index]);
			labelTextPanel.add(Box.createHorizontalStrut(8));			
			labelTextPanel.add(roiIconLabel);
			labelTextPanel.add(Box.createHorizontalGlue());
			
			content.add(labelTextPanel);
			content.add(Box.createVerticalStrut(2));
			
		}
		
		//Put the content items in a scroll pane if we have more than SCROLLER_THRESHOLD colors
		if (numColors > SCROLLER_THRESHOLD) {
			
			JScrollPane scroller = new JScrollPane(content);
			scroller.setPreferredSize(START_SIZE);
			
			add(scroller);
			
		} else add (content);
		
		add(Box.createVerticalStrut(8));
		
		JLabel messageLabel = new JLabel("<html>Enter descriptive labels for ROI colors</html>", JLabel.CENTER);
		JPanel messagePanel = new JPanel();
		messagePanel.setLayout(new BoxLayout(messagePanel, BoxLayout.X_AXIS));
		messagePanel.add(Box.createHorizontalGlue());
		messagePanel.add(messageLabel);
		messagePanel.add(Box.createHorizontalGlue());
		add(messagePanel);
		
		add(Box.createVerticalStrut(8));
		
	}
	
	/**
	 * getBounds is relative to the field's row panel, so the rectangle is passed to that parent,
	 * which forwards it up to any enclosing scroll pane.
	 */
	private void updateScrollPosition(int toIndex) {
		((JComponent)labelText[toIndex].getParent()).scrollRectToVisible(labelText[toIndex].getBounds());
	}
	
}
