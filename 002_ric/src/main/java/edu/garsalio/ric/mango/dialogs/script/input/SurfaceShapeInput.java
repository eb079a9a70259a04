package edu.garsalio.ric.mango.dialogs.script.input;

import edu.garsalio.ric.mango.components.MangoComboBox;
import edu.garsalio.ric.mango.viewerslice.VolumeManager;
import edu.garsalio.ric.utilities.StringUtilities;
import edu.garsalio.ric.visualization.surface.primitives.Shape;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;

import org.apache.commons.lang3.StringUtils;

/**
 *
 * A component for utilizing a drop down menu of Shapes
 * that exist in the Surface view.
 *
 */
public class SurfaceShapeInput extends AbstractInput implements ActionListener {
    
    private final VolumeManager manager;
    private MangoComboBox<Shape> selectBox;
    private JCheckBox currentCoordinateBox;
    private final boolean allowCurrentPoint;
    private final boolean pointsOnly;
    private static final long serialVersionUID = 1L;

    /**
     * Create a new SurfaceShapeInput.
     * @param name      The name to display with the UI.
     * @param manager   The VolumeManager.
     */
    public SurfaceShapeInput(String name, VolumeManager manager) {
    	super(name);
    	this.manager = manager;
    	this.allowCurrentPoint = false;
    	this.pointsOnly = false;
    	createUI();
    }
    
    /**
     * Creates a new SurfaceShapeInput with the option to
     * use the current coordinate instead of a listed shape.
     * @param name              The name to display with the UI.
     * @param manager           The VolumeManager.
     * @param allowCurrentPoint Offer a "Current Coordinate" option
     * in place of a listed shape.
     * @param pointsOnly Restrict selections to points.
     */
    protected SurfaceShapeInput(String name, VolumeManager manager, boolean allowCurrentPoint, boolean pointsOnly) {
    	super(name);
    	this.manager = manager;
    	this.allowCurrentPoint = allowCurrentPoint;
    	this.pointsOnly = pointsOnly;
    	createUI();
    }
    
    private void createUI() {
    	if(isHeadless()) {
    		createCLI();
    	}
    	else {
    		createGUI();
    	}
    }
    
    private void createCLI() {
    	String question = StringUtilities.makeHumanReadableDescriptionFromCamelCase(getName());
    	// Points come before lines here, in createGUI and in getResult, so all three list the same
    	// options in the same order.
    	List<Shape> shapes = new ArrayList<Shape>();
    	shapes.addAll(manager.getSurfaceManager().getPoints());
    	if (!pointsOnly) {
    		shapes.addAll(manager.getSurfaceManager().getLines());
    	}
    	
    	// join uses each shape's toString, which is the same text getResult compares answers
    	// against.
    	question += " [options: " + StringUtils.join(shapes, ", ") + "]?";
    	ask(question);
    }
    
    private void createGUI() {
    	setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
    	add(new JLabel(StringUtilities.makeHumanReadableDescriptionFromCamelCase(getName()) + ": "));
    	
    	List<Shape> shapes = new ArrayList<Shape>();
    	shapes.addAll(manager.getSurfaceManager().getPoints());
    	if (!pointsOnly) {
    		shapes.addAll(manager.getSurfaceManager().getLines());
    	}
    	
    	selectBox = new MangoComboBox<Shape>(shapes.toArray(new Shape[shapes.size()]));
    	add(selectBox);
    	
    	// Always created because getResult reads it. It starts unselected, so the combo box choice
    	// is returned unless the user ticks it.
    	currentCoordinateBox = new JCheckBox("Current Coordinate");
    	if (this.allowCurrentPoint) {
    		currentCoordinateBox.setSelected(false);
    		currentCoordinateBox.addActionListener(this);
    		add(currentCoordinateBox);
    	}
    }

    /**
     * Null means the current coordinate. Only the GUI offers that; the console lists shapes alone.
     */
    @Override
	public Object getResult() {
		if (isHeadless()) {
			Scanner sc = CONSOLE;
			String line = sc.nextLine();
			
			List<Shape> shapes = new ArrayList<Shape>();
	    	shapes.addAll(manager.getSurfaceManager().getPoints());
	    	if (!pointsOnly) {
	    		shapes.addAll(manager.getSurfaceManager().getLines());
	    	}
	    	List<String> shapeStrings = new ArrayList<String>();
	    	for (Shape shape : shapes) {
				shapeStrings.add(shape.toString());
			}
			// Re-asks until the trimmed answer equals a shape's text. With no shapes the first
			// answer is taken and null returned.
			while (!shapeStrings.isEmpty() && !shapeStrings.contains(line.trim())) {
				createCLI();
				line = sc.nextLine();
			}
			line = line.trim();
			
			// The first match wins, so a point hides a line that prints the same.
			for (Shape shape : shapes) {
				if (line.equals(shape.toString())) {
					return shape;
				}
			}
			return null;
		}
    	return (currentCoordinateBox.isSelected()? null : selectBox.getSelectedItem());
    }

	@Override
	public void actionPerformed(ActionEvent ae) {
		// The list stays usable only while the current coordinate is not chosen.
		selectBox.setEnabled(!currentCoordinateBox.isSelected());
	}
}
