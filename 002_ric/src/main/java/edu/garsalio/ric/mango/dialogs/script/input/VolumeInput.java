/*
 * Asks the user to pick an image volume, from the overlays only or from all volumes. When headless
 * it asks a console question; otherwise it shows a Swing row with either a single-choice or a
 * multi-choice combo box. The constructor stores its flags before createUI picks the form with
 * isHeadless. getResult returns one matching volume, or null, from the console; from the GUI it
 * returns the selected item or, when multiple is set, the multi-select result.
 */
package edu.garsalio.ric.mango.dialogs.script.input;

import edu.garsalio.ric.mango.components.MangoComboBox;
import edu.garsalio.ric.mango.components.MangoMultiComboBox;
import edu.garsalio.ric.mango.viewerslice.VolumeManager;
import edu.garsalio.ric.utilities.StringUtilities;
import edu.garsalio.ric.volume.ImageVolume;

import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import javax.swing.BoxLayout;
import javax.swing.JLabel;

import org.apache.commons.lang3.StringUtils;

public class VolumeInput extends AbstractInput {
	private static final long serialVersionUID = 1L;
	private MangoComboBox<ImageVolume> selectBox;
	private MangoMultiComboBox<ImageVolume> multiSelectBox;
	private final VolumeManager manager;
	/**
	 * Decides which box createGUI builds; only one of selectBox and multiSelectBox is non-null in
	 * GUI mode.
	 */
	private final boolean multiple;
	private final boolean overlaysOnly;
	
	public VolumeInput(String name, VolumeManager manager, boolean multiple, boolean overlaysOnly) {
		super(name);
		this.manager = manager;
		this.multiple = multiple;
		this.overlaysOnly = overlaysOnly;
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
		List<ImageVolume> volumes;
		// The same overlaysOnly choice is repeated in createGUI and getResult, so all three see
		// the same kind of list.
		if (overlaysOnly) {
			volumes = manager.getOverlays();
		}
		else {
			volumes = manager.getVolumes();
		}
    	// For example, volumes "v1" and "v2" give "... [option: v1, v2]?".
    	question += " [option: " + StringUtils.join(volumes, ", ") + "]?";
    	ask(question);
    }
    
    private void createGUI() {
    	setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
    	add(new JLabel(StringUtilities.makeHumanReadableDescriptionFromCamelCase(getName()) + ": "));
		List<ImageVolume> volumes;
		if (overlaysOnly) {
			volumes = manager.getOverlays();
		}
		else {
			volumes = manager.getVolumes();
		}
		
		if (multiple) {
			multiSelectBox = new MangoMultiComboBox<ImageVolume>();
	    	for (ImageVolume vol : volumes) {
	    		multiSelectBox.addItem(vol);
			}
	    	add(multiSelectBox);
		}
		else {
			// The combo gets an array copy of the list taken at build time.
			selectBox = new MangoComboBox<ImageVolume>(volumes.toArray(new ImageVolume[volumes.size()]));
			add(selectBox);
		}
    }
	
	@Override
	public Object getResult() {
		if (isHeadless()) {
			Scanner sc = CONSOLE;
			String line = sc.nextLine();
			// The list is read again here, so answers are checked against the current volumes.
			List<ImageVolume> volumes = null;
			if (overlaysOnly) {
				volumes = manager.getOverlays();
			}
			else {
				volumes = manager.getVolumes();
			}
			List<String> volumeStrings = new ArrayList<String>();
			for (ImageVolume volume : volumes) {
				volumeStrings.add(volume.toString());
			}
			
			// Re-asks until the trimmed answer equals a volume's text. With no volumes the first
			// answer is taken and null returned.
			while (!volumeStrings.isEmpty() && !volumeStrings.contains(line.trim())) {
				// Shows the question again before each new read.
				createCLI();
				line = sc.nextLine();
			}
			
			String trimmed = line.trim();
			// Matches on toString text; the first volume with equal text wins.
			for (ImageVolume volume : volumes) {
				if (trimmed.equals(volume.toString())) {
					return volume;
				}
			}
			// Reached only when the list was empty and any answer was accepted.
			return null;
		}
		
		// multiple matters only in the GUI; the console path always returns a single volume.
		if (multiple) {
			return multiSelectBox.getAllSelected();
		}
		return selectBox.getSelectedItem();
	}
}
