package edu.garsalio.ric.mango.viewerslice.dialogs.roiinspector;

import edu.garsalio.ric.mango.components.MangoColorIconPanel;
import edu.garsalio.ric.mango.components.MangoColorSelectedListener;
import edu.garsalio.ric.roi.ColorManager;
import edu.garsalio.ric.roi.ROIColor;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Represents each icon in the ROI Inspector.  Each icon has a color and a number.
 * 
 */
public class ROIInspectorPanel extends JPanel {
	private JLabel countLabel; //The label presenting the number
	private MangoColorIconPanel colorPanel; //The icon itself
	private String colorName; //The name associated with this entry
	private final ColorManager manager;
	private final MangoColorSelectedListener listener;
	private final ROIColor color;
    private static final long serialVersionUID = 1L;
	public static final int SIZE = 25;
	
	/**
	 * Class constructor.  Takes a color manager and color information.
	 * 
	 * @param manager  The colors in use
	 * @param listener  The listener to signal on color choices in this GUI
	 * @param color  The color of this entry
	 * @param colorName  The general name of the entry, e.g. label text
	 */
	protected ROIInspectorPanel(ColorManager manager, MangoColorSelectedListener listener, ROIColor color, String colorName) {
		this.manager = manager;
		this.listener = listener;
		this.color = color;
		this.colorName = colorName;
		// createUI reads manager, listener, color and colorName, so it must run after they are
		// assigned.
		createUI();
	}
	
	@Override
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		
		g.setColor(color.getColor());
		// The swatch is painted here, under the child components, as a SIZE by SIZE square at the
		// top-left. color.getColor() is read again on every repaint.
		g.fillRect(0, 0, SIZE, SIZE);
	}
	
	/**
	 * Sets the number associated to this entry
	 * 
	 * @param count  The number of objects matching this color
	 */
	public void setCount(int count) {
		this.countLabel.setText(String.valueOf(count));
	}
	
	/**
	 * Sets the associated label to this entry
	 * 
	 * @param colorName  The name to label this color with
	 */
	public void setLabel(String colorName) {
		this.colorName = colorName;
		// The stored name and the icon's name are changed together.
		colorPanel.setColorName(colorName);
	}
	
	/**
	 * Creates the UI with color and label box next to each other
	 */
	private void createUI() {
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
	    
	    colorPanel = new MangoColorIconPanel(manager, listener, color, colorName, false);
	    colorPanel.setUseButtonBorder(true);
	    add(colorPanel);
   
	    add(Box.createHorizontalStrut(2));

	    countLabel = new JLabel("");
	    add(countLabel);
	    
	    // Preferred, minimum and maximum sizes are pinned to 50 by SIZE so every entry takes the
	    // same cell. The tool's filler areas use the same 50 by 25.
	    setPreferredSize(new Dimension(50, SIZE));
	    setMinimumSize(getPreferredSize());
	    setMaximumSize(getPreferredSize());
	}
}
