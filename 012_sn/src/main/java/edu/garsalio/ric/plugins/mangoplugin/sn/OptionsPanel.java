/*
 * Builds a vertical form with three rows: target size X/Y/Z, target origin X/Y/Z, and a
 * find-bounds threshold. Each text field starts with the matching value read from sn at
 * construction. The getters return each field's raw text without parsing it, and setValues
 * overwrites only the six size and origin fields. updateDisabledState enables or greys out those
 * six fields and their labels, but never the threshold row. createMe must run before
 * updateDisabledState, because the latter uses the fields that createMe assigns.
 */
package edu.garsalio.ric.plugins.mangoplugin.sn;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/** The options panel.
 * 
 * This is a panel with size and origin information, as well as the find bounds threshold.
 * 
 */
public class OptionsPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	
	private final SN sn;
	private JTextField realSizeX;
	private JTextField realSizeY;
	private JTextField realSizeZ;
	private JTextField originX;
	private JTextField originY;
	private JTextField originZ;
	private JTextField findBounds;
	private JLabel realSizeXLabel;
	private JLabel realSizeYLabel;
	private JLabel realSizeZLabel;
	private JLabel originXLabel;
	private JLabel originYLabel;
	private JLabel originZLabel;
	private JLabel sizeLabel;
	private JLabel originLabel;
	
	/**
	 * Holds the last flag passed to updateDisabledState; the constructor sets it from
	 * sn.isOptionsDisabled().
	 */
	private boolean isDisabled;
	
	public static final double DEFAULT_FIND_BOUNDS = 30.0; //default find bounds threshold (% max)
	
	/** Sole constructor.
	 * 
	 */
	public OptionsPanel(SN sn) {
		this.sn = sn;
		// Must come before updateDisabledState, which calls setEnabled on these fields and labels;
		// run in the other order, those fields would still be null.
		createMe();
		updateDisabledState(this.sn.isOptionsDisabled());
	}
	
	/** Constructs the contents of the panel.
	 * 
	 */
	public void createMe() {
		//Size of volume
		realSizeXLabel = new JLabel("X");
		realSizeX = new ListeningTextField("" + sn.getRealSizeX(), 4);
		// Pinning the minimum and maximum to the preferred size, about four columns wide, keeps
		// the enclosing X_AXIS BoxLayout from stretching or squeezing the field when the row is
		// resized.
		realSizeX.setMinimumSize(realSizeX.getPreferredSize());
		realSizeX.setMaximumSize(realSizeX.getPreferredSize());
		
		JPanel sizeXPanel = new JPanel();
		sizeXPanel.add(realSizeXLabel);
		sizeXPanel.add(realSizeX);
		
		realSizeYLabel = new JLabel("Y");
		realSizeY = new ListeningTextField("" + sn.getRealSizeY(), 4);
		realSizeY.setMinimumSize(realSizeY.getPreferredSize());
		realSizeY.setMaximumSize(realSizeY.getPreferredSize());
		
		JPanel sizeYPanel = new JPanel();
		sizeYPanel.add(realSizeYLabel);
		sizeYPanel.add(realSizeY);
		
		realSizeZLabel = new JLabel("Z");
		realSizeZ = new ListeningTextField("" + sn.getRealSizeZ(), 4);
		realSizeZ.setMinimumSize(realSizeZ.getPreferredSize());
		realSizeZ.setMaximumSize(realSizeZ.getPreferredSize());
		
		JPanel sizeZPanel = new JPanel();
		sizeZPanel.add(realSizeZLabel);
		sizeZPanel.add(realSizeZ);
		
		sizeLabel = new JLabel("Target Bounds:");
		JPanel sizePanel = new JPanel();
		// Places the caption and the X, Y and Z subpanels side by side in a single row; each
		// subpanel keeps its default FlowLayout, which pairs a letter with its field.
		sizePanel.setLayout(new BoxLayout(sizePanel, BoxLayout.X_AXIS));
		sizePanel.add(sizeLabel);
		sizePanel.add(sizeXPanel);
		sizePanel.add(sizeYPanel);
		sizePanel.add(sizeZPanel);
		
		//Origin point of volume
		originXLabel = new JLabel("X");
		originX = new ListeningTextField("" + sn.getOriginX(), 4);
		originX.setMinimumSize(originX.getPreferredSize());
		originX.setMaximumSize(originX.getPreferredSize());
		
		JPanel originXPanel = new JPanel();
		originXPanel.add(originXLabel);
		originXPanel.add(originX);
		
		originYLabel = new JLabel("Y");
		originY = new ListeningTextField("" + sn.getOriginY(), 4);
		originY.setMinimumSize(originY.getPreferredSize());
		originY.setMaximumSize(originY.getPreferredSize());
		
		JPanel originYPanel = new JPanel();
		originYPanel.add(originYLabel);
		originYPanel.add(originY);
		
		originZLabel = new JLabel("Z");
		originZ = new ListeningTextField("" + sn.getOriginZ(), 4);
		originZ.setMinimumSize(originZ.getPreferredSize());
		originZ.setMaximumSize(originZ.getPreferredSize());
		
		JPanel originZPanel = new JPanel();
		originZPanel.add(originZLabel);
		originZPanel.add(originZ);
		
		originLabel = new JLabel("Target Origin:");
		JPanel originPanel = new JPanel();
		originPanel.setLayout(new BoxLayout(originPanel, BoxLayout.X_AXIS));
		originPanel.add(originLabel);
		originPanel.add(originXPanel);
		originPanel.add(originYPanel);
		originPanel.add(originZPanel);
		
		//Threshold to find bounds
		JLabel findBoundsLabel = new JLabel("Find Bounds Threshold (% max):");
		// This field is seeded from sn like the others, but setValues never changes it and
		// updateDisabledState never disables it, so it stays editable whatever the state.
		findBounds = new ListeningTextField("" + sn.getAutoBoundsThreshold(), 4);
		findBounds.setMinimumSize(findBounds.getPreferredSize());
		findBounds.setMaximumSize(findBounds.getPreferredSize());
		
		JPanel findBoundsPanel = new JPanel();
		findBoundsPanel.setLayout(new BoxLayout(findBoundsPanel, BoxLayout.X_AXIS));
		findBoundsPanel.add(findBoundsLabel);
		findBoundsPanel.add(Box.createHorizontalStrut(4));
		findBoundsPanel.add(findBounds);
		
		// Stacks the three rows top to bottom in the order they are added: size, then origin, then
		// threshold.
		this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		this.add(sizePanel);
		this.add(originPanel);
		this.add(findBoundsPanel);
	}

	/** Get realSizeX.
	 */
	public String getRealSizeX() {
		// Returns the text exactly as typed, which may be empty or not a number, so callers must
		// parse it and handle failures themselves.
		return realSizeX.getText();
	}

	/** Get realSizeY.
	 */
	public String getRealSizeY() {
		return realSizeY.getText();
	}

	/** Get realSizeZ.
	 */
	public String getRealSizeZ() {
		return realSizeZ.getText();
	}

	/** Get originX.
	 */
	public String getOriginX() {
		return originX.getText();
	}

	/** Get originY.
	 */
	public String getOriginY() {
		return originY.getText();
	}

	/** Get originZ.
	 */
	public String getOriginZ() {
		return originZ.getText();
	}
	
	/** Get automatic bounds threshold.
	 * 
	 */
	public String getAutoBoundsThreshold() {
		return findBounds.getText();
	}
	
	/** Convenience method to set the size and origin fields.
	 * 
	 */
	public void setValues(double x, double y, double z, double oX, double oY, double oZ) {
		// The string concatenation uses Double.toString, so 30 becomes "30.0" and 0.0001 becomes
		// "1.0E-4".
		realSizeX.setText("" + x);
		realSizeY.setText("" + y);
		realSizeZ.setText("" + z);
		originX.setText("" + oX);
		originY.setText("" + oY);
		originZ.setText("" + oZ);
	}
	
	/** Enables or disables the size and origin controls.
	 * 
	 * @param isDisabled If true, disables the controls, otherwise enables them.
	 */
	public void updateDisabledState(boolean isDisabled) {
		// Every call sets the enabled state of all fourteen listed controls from this one flag, so
		// calling twice with the same value changes nothing. The threshold field and its label are
		// not in the list.
		this.isDisabled = isDisabled;
		
		realSizeX.setEnabled(!this.isDisabled);
		realSizeY.setEnabled(!this.isDisabled);
		realSizeZ.setEnabled(!this.isDisabled);
		originX.setEnabled(!this.isDisabled);
		originY.setEnabled(!this.isDisabled);
		originZ.setEnabled(!this.isDisabled);
		realSizeXLabel.setEnabled(!this.isDisabled);
		realSizeYLabel.setEnabled(!this.isDisabled);
		realSizeZLabel.setEnabled(!this.isDisabled);
		sizeLabel.setEnabled(!this.isDisabled);
		originXLabel.setEnabled(!this.isDisabled);
		originYLabel.setEnabled(!this.isDisabled);
		originZLabel.setEnabled(!this.isDisabled);
		originLabel.setEnabled(!this.isDisabled);
	}
}
