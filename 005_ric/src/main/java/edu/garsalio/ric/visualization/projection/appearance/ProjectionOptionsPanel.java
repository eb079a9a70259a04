/*
 * A Swing panel that edits a ProjectionView's display options: a color table combo box between min
 * and max text fields, with a hint label below. The panel is the action listener for all three
 * controls. Any action, such as picking a table or pressing Enter in a field, runs updateView.
 * updateView builds a fresh ProjectionOptions from the controls, copies it into the view's own
 * options object, applies the color table and redraws. Min or max text that cannot be parsed falls
 * back to the value held in the data object given at construction.
 */
package edu.garsalio.ric.visualization.projection.appearance;

import edu.garsalio.ric.mango.LookupTableManager;
import edu.garsalio.ric.utilities.DisplayNumberFormatter;
import edu.garsalio.ric.visualization.projection.ProjectionView;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class ProjectionOptionsPanel extends JPanel implements ActionListener{
	private ProjectionView projView;
	/**
	 * Initial values for the controls. After construction it is read only as the fallback for
	 * unparseable min and max text and as the source of the animating flag, which this panel never
	 * edits.
	 */
	private ProjectionOptions data;
	
	//controls
	private JComboBox colorTableBox;
	private JTextField minText;
	private JTextField maxText;
	
	/**
	 * setToDefault selects this name. It must match an entry of LookupTableManager.typeNames for
	 * the selection to take effect in the non-editable combo box.
	 */
	public static String DEFAULT_COLOR_TABLE = "Spectrum";
	private static final DisplayNumberFormatter FORMATTER = new DisplayNumberFormatter(0, false);
		
	private static final long serialVersionUID = 1L;	
	
	public ProjectionOptionsPanel(ProjectionView projView, ProjectionOptions data){
		super();
		//store parameters
		this.projView = projView;
		this.data = data;
				
		//create components
		//Combo box for color tables
		colorTableBox = new JComboBox(LookupTableManager.typeNames);
		// The box's width is sized from the fourth type name instead of by measuring every entry,
		// which needs typeNames to hold at least four entries.
		colorTableBox.setPrototypeDisplayValue(LookupTableManager.typeNames[3]);
		// The item is selected before the listener is attached, so the initial selection does not
		// run updateView while the panel is still being built.
		colorTableBox.setSelectedItem(data.getColorTable());
		colorTableBox.addActionListener(this);
		colorTableBox.setActionCommand("Color Table");	
		JPanel colorLabelPanel = new JPanel();
		colorLabelPanel.setLayout(new BoxLayout(colorLabelPanel, BoxLayout.X_AXIS));
		colorLabelPanel.add(Box.createHorizontalGlue());
		colorLabelPanel.add(new JLabel("Color Table"));
		colorLabelPanel.add(Box.createHorizontalGlue());
		JPanel colorPanel = new JPanel();
		colorPanel.setLayout(new BoxLayout(colorPanel, BoxLayout.Y_AXIS));
		colorPanel.add(colorLabelPanel);
		colorPanel.add(colorTableBox);

		//min text field
		minText = new JTextField(4);		
		// Pinning the minimum and maximum to the preferred size stops BoxLayout from stretching
		// the four-column field across the row.
		minText.setMinimumSize(minText.getPreferredSize());
		minText.setMaximumSize(minText.getPreferredSize());
		minText.setText(FORMATTER.format(data.getMin()));
		minText.addActionListener(this);
		JPanel minLabelPanel = new JPanel();
		minLabelPanel.setLayout(new BoxLayout(minLabelPanel, BoxLayout.X_AXIS));
		minLabelPanel.add(Box.createHorizontalGlue());
		minLabelPanel.add(new JLabel("Min"));
		minLabelPanel.add(Box.createHorizontalGlue());
		JPanel minPanel = new JPanel();
		minPanel.setLayout(new BoxLayout(minPanel, BoxLayout.Y_AXIS));
		minPanel.add(minLabelPanel);
		minPanel.add(minText);
		
		//max text field
		maxText = new JTextField(4);		
		maxText.setMinimumSize(maxText.getPreferredSize());
		maxText.setMaximumSize(maxText.getPreferredSize());
		maxText.setText(FORMATTER.format(data.getMax()));
		maxText.addActionListener(this);
		JPanel maxLabelPanel = new JPanel();
		maxLabelPanel.setLayout(new BoxLayout(maxLabelPanel, BoxLayout.X_AXIS));
		maxLabelPanel.add(Box.createHorizontalGlue());
		maxLabelPanel.add(new JLabel("Max"));
		maxLabelPanel.add(Box.createHorizontalGlue());
		JPanel maxPanel = new JPanel();
		maxPanel.setLayout(new BoxLayout(maxPanel, BoxLayout.Y_AXIS));
		maxPanel.add(maxLabelPanel);
		maxPanel.add(maxText);
				
		// Centers the min field, the color box and the max field between glue in a single row.
		JPanel controlPanel = new JPanel();
		controlPanel.setLayout(new BoxLayout(controlPanel, BoxLayout.X_AXIS));
		controlPanel.add(Box.createHorizontalGlue());
		controlPanel.add(minPanel);
		controlPanel.add(colorPanel);
		controlPanel.add(maxPanel);	
		controlPanel.add(Box.createHorizontalGlue());
		
		JPanel infoPanel = new JPanel();
		infoPanel.setLayout(new BoxLayout(infoPanel, BoxLayout.X_AXIS));
		JLabel infoLabel = new JLabel("<html><center>Right-click and drag mouse on projection<br>" +
				"to also control brightness and contrast.</center></html>");
		infoPanel.add(Box.createHorizontalGlue());
		infoPanel.add(infoLabel);
		infoPanel.add(Box.createHorizontalGlue());
				
		//root
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		add(controlPanel);
		add(Box.createVerticalStrut(8));
		add(infoPanel);
	}
			
	/**
	 * The combo box's action command is never inspected, so every event from any control triggers
	 * the same full update.
	 */
	public void actionPerformed(ActionEvent ae){
		updateView();
	}
	
	/**
	 * Returns a new object on each call. Min and max come from the text fields and the color table
	 * from the combo box, while animating is carried over from data unchanged.
	 */
	public ProjectionOptions getOptions(){
		return new ProjectionOptions(colorTableBox.getSelectedItem().toString(),
				getMin(), getMax(), data.isAnimating());
	}
	
	/**
	 * For example, text "12.5" returns 12.5, while empty text or "abc" throws
	 * NumberFormatException and returns data.getMin().
	 */
	private double getMin(){
		double min = data.getMin();
		try{
			min = Double.parseDouble(minText.getText());
		}catch(NumberFormatException nfe){
			//keep the current value
		}
		return min;
	}
	
	private double getMax(){
		double max = data.getMax();
		try{
			max = Double.parseDouble(maxText.getText());
		}catch(NumberFormatException nfe){
			//keep the current value
		}
		return max;
	}
	
	/**
	 * The final updateView is needed because setText on the min and max fields fires no action
	 * event, so the new default text would otherwise not reach the view.
	 */
	public void setToDefault(){
		colorTableBox.setSelectedItem(ProjectionOptionsPanel.DEFAULT_COLOR_TABLE);
		minText.setText(FORMATTER.format(projView.getDefaultMin()));
		maxText.setText(FORMATTER.format(projView.getDefaultMax()));		
		updateView();
	}
	
	/**
	 * The options are stored on the view first, so they already hold the new values when
	 * updateColorTable and updateDisplay run.
	 */
	private void updateView(){
		projView.getOptions().setOptions(getOptions());
		projView.updateColorTable(colorTableBox.getSelectedItem().toString());
		projView.updateDisplay();
	}
}
