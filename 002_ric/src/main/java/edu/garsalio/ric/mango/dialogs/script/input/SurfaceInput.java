/*
 * Asks the user to pick one surface from the volume manager's surface manager. When headless it
 * asks a console question; otherwise it shows a Swing row with a label, a combo box and, if
 * allowMultiple is set, an "All" check box. Each constructor stores its settings before calling
 * createUI, which picks the console or GUI form with isHeadless. getResult then reads a console
 * answer or the widgets and returns the chosen Surface, with null meaning "all" or no match.
 */
package edu.garsalio.ric.mango.dialogs.script.input;

import edu.garsalio.ric.mango.components.MangoComboBox;
import edu.garsalio.ric.mango.viewerslice.VolumeManager;
import edu.garsalio.ric.utilities.StringUtilities;
import edu.garsalio.ric.visualization.surface.primitives.Surface;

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
 * Simple input pane for Surfaces.  For use with
 * {@link AbstractInputDialog AbstractInputDialog}.
 *
 */
public class SurfaceInput extends AbstractInput implements ActionListener {
    
    private final VolumeManager manager;
    /**
     * Always created in GUI mode, but only shown and wired when allowMultiple is set; otherwise it
     * stays unchecked, so getResult returns the combo selection.
     */
    private JCheckBox allSurfaces;
    private MangoComboBox<Surface> selectBox;
    private final boolean allowMultiple;
    private static final long serialVersionUID = 1L;

    /**
     * Create a new surface input pane.
     * @param name      The (UI) name shown by the input pane.
     * @param manager   The VolumeManager of MANGO's state.
     */
    public SurfaceInput(String name, VolumeManager manager) {
    	super(name);
    	this.manager = manager;
    	this.allowMultiple = false;
    	createUI();
    }
    
    /**
     * Create a new surface input pane.
     * @param name          The (UI) name shown by the input pane.
     * @param manager       The VolumeManager of MANGO's state.
     * @param allowMultiple Allow all surfaces to be selected.
     */
    public SurfaceInput(String name, VolumeManager manager, boolean allowMultiple) {
    	super(name);
    	this.manager = manager;
    	this.allowMultiple = allowMultiple;
    	createUI();
    }
    
    private void createUI() {
    	// Only one of the two forms is built, so selectBox and allSurfaces stay null in headless
    	// mode.
    	if(isHeadless()) {
    		createCLI();
    	}
    	else {
    		createGUI();
    	}
    }
    
    private void createCLI() {
    	String question = StringUtilities.makeHumanReadableDescriptionFromCamelCase(getName());
    	Surface[] surfaces = manager.getSurfaceManager().getSurfaces();
    	List<String> surfaceStrings = new ArrayList<String>();
    	for (Surface surface : surfaces) {
			surfaceStrings.add(surface.toString());
		}
    	if (allowMultiple) {
    		// Put at index 0 so "all" is listed first, matching the list getResult checks against.
    		surfaceStrings.add(0, "all");
    	}
    	
    	// For example, surfaces "a" and "b" with allowMultiple give "... [options: all, a, b]?".
    	question += " [options: " + StringUtils.join(surfaceStrings, ", ") + "]?";
    	ask(question);
    }
    
    private void createGUI() {
    	setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
    	add(new JLabel(StringUtilities.makeHumanReadableDescriptionFromCamelCase(getName()) + ": "));
    	// Lists the surfaces present when the pane is built.
    	selectBox = new MangoComboBox<Surface>(manager.getSurfaceManager().getSurfaces());
    	add(selectBox);
    	allSurfaces = new JCheckBox("All");
    	if (allowMultiple) {
    		// With allowMultiple, the pane starts with All checked and the combo disabled;
    		// actionPerformed keeps the two in step.
    		selectBox.setEnabled(false);
    		allSurfaces.setSelected(true);
    		allSurfaces.addActionListener(this);
    		add(allSurfaces);
    	}
    }

    @Override
	public Object getResult() {
		if (isHeadless()) {
			Scanner sc = CONSOLE;
			String line = sc.nextLine();
			
			// The surfaces are read again here, so the answer is checked against the current list,
			// not the one that was shown.
			Surface[] surfaces = manager.getSurfaceManager().getSurfaces();
			List<String> surfaceStrings = new ArrayList<String>();
			for (Surface surface : surfaces) {
				surfaceStrings.add(surface.toString());
			}
			if (allowMultiple) {
	    		surfaceStrings.add(0, "all");
	    	}
			
			// Re-asks until the trimmed answer equals one option. If the list is empty, the first
			// answer is taken; with allowMultiple the list always holds "all".
			while (!surfaceStrings.isEmpty() && !surfaceStrings.contains(line.trim())) {
				createCLI();
				line = sc.nextLine();
			}
			line = line.trim();
			
			// Gives the same null as a checked All box in the GUI.
			if (line.equals("all")) return null;
			
			for (Surface surface : surfaces) {
				// Matches on toString text, so the first of two surfaces with equal text wins.
				if (line.equals(surface.toString())) {
					return surface;
				}
			}
			// Reached only when there are no surfaces and "all" is not offered.
			return null;
		}
    	return (allSurfaces.isSelected()? null : selectBox.getSelectedItem());
    }

	@Override
	public void actionPerformed(ActionEvent ae) {
		// The combo is enabled only while All is unchecked.
		selectBox.setEnabled(!allSurfaces.isSelected());
	}
}
