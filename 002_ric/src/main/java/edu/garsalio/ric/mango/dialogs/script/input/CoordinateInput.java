/*
 * Asks for a 3D coordinate. When headless it prints the default x, y and z and reads three numbers
 * from the shared console scanner. In the GUI it shows three spinners bounded by the base volume's
 * dimensions. Headless use needs a non-null arg. In the GUI a null arg is replaced by the
 * manager's current position.
 */
package edu.garsalio.ric.mango.dialogs.script.input;

import edu.garsalio.ric.mango.viewerslice.VolumeManager;
import edu.garsalio.ric.utilities.StringUtilities;
import edu.garsalio.ric.volume.Coordinate;

import java.util.Scanner;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import org.apache.commons.lang3.StringUtils;

public class CoordinateInput extends AbstractInput {
    private final VolumeManager manager;
    private JSpinner spinnerX;
    private JSpinner spinnerY;
    private JSpinner spinnerZ;
    private final Coordinate arg;

    private static final long serialVersionUID = 1L;

    public CoordinateInput(String name, Coordinate arg, VolumeManager manager) {
	super(name);
	this.arg = arg;
	this.manager = manager;

	createUI();
    }

    private void createUI() {
	if(isHeadless()) {
	    createCLI();
	} else {
	    createGUI();
	}
    }

    private void createCLI() {
	String question = StringUtilities.makeHumanReadableDescriptionFromCamelCase(getName());
	question += " (default: " + arg.xDbl + " " + arg.yDbl + " " + arg.zDbl + ")?";
	ask(question);
    }

    private void createGUI() {
	Coordinate coord = arg;
	if(coord == null) {
	    // Only the GUI falls back to this; the headless question reads arg directly.
	    coord = manager.getCurrentPosition();
	}

	int xDim = manager.getBaseVolume().getXDim();
	int yDim = manager.getBaseVolume().getYDim();
	int zDim = manager.getBaseVolume().getZDim();

	// Each spinner runs from 0 to dimension minus 1, so xDim 256 allows 0 to 255.
	// SpinnerNumberModel throws IllegalArgumentException if the starting value lies outside that
	// range.
	spinnerX = new JSpinner(new SpinnerNumberModel(coord.xInt, 0, xDim - 1, 1));
	spinnerY = new JSpinner(new SpinnerNumberModel(coord.yInt, 0, yDim - 1, 1));
	spinnerZ = new JSpinner(new SpinnerNumberModel(coord.zInt, 0, zDim - 1, 1));

	setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
	add(new JLabel(StringUtils.isNotBlank(getName()) ? getName() + ": " : "Coordinate: "));
	add(spinnerX);
	add(spinnerY);
	add(spinnerZ);
    }

    @Override
    public Object getResult() {
	if(isHeadless()) {
	    Scanner sc = CONSOLE;
	    String line = sc.nextLine();

	    if(!StringUtils.isBlank(line)) {
		Scanner sc2 = new Scanner(line);
		// The answer must hold three whitespace-separated numbers, such as "10 20.5 30". Fewer
		// tokens or non-numeric text throws here, with no fallback to arg.
		double x = sc2.nextDouble();
		double y = sc2.nextDouble();
		double z = sc2.nextDouble();
		sc2.close();

		return new Coordinate(x, y, z);
	    } else {
		// A blank line returns the default unchanged.
		return arg;
	    }
	} else {
	    // The spinners hold whole voxel indices, so the GUI result has integer coordinates.
	    return new Coordinate(((Number) spinnerX.getModel().getValue()).intValue(), ((Number) spinnerY.getModel().getValue()).intValue(), ((Number) spinnerZ.getModel().getValue()).intValue());
	}
    }
}
