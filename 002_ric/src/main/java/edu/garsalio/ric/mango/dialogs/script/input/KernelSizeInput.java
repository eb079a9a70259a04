/*
 * Collects an odd kernel size from a console line or from a spinner, with isHeadless choosing the
 * source once at construction. The console path accepts any integer and raises even values by one.
 * The spinner keeps values between MIN_SIZE and MAX_SIZE.
 */
package edu.garsalio.ric.mango.dialogs.script.input;

import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.StringUtilities;

import java.util.Scanner;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;

import org.apache.commons.lang3.StringUtils;

public class KernelSizeInput extends AbstractInput {
	private JSpinner spinner;
	private final int arg;
	
	public static final int MIN_SIZE = 3;
	
	public static final int MAX_SIZE = 15;
	
	private static final long serialVersionUID = 1L;
	
	public KernelSizeInput(String name, int arg) {
		super(name);
		
		this.arg = arg;
		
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
		
		question += " (default: " + arg + ")?"; 
		
		ask(question);
	}
	
	private void createGUI() {
		// Clamps the start into 3..15 so the spinner model accepts it: arg 2 becomes 3, arg 20
		// becomes 15, and arg 8 becomes 9 in the step below.
		int value = Math.max(arg, MIN_SIZE);
		value = Math.min(value, MAX_SIZE);
		// Kernel sizes are odd; round an even start up, as console input does.
		if(value % 2 == 0) {
			value++;
		}
		
		// A step of 2 from an odd start between odd bounds keeps every spinner value odd.
		SpinnerModel model = new SpinnerNumberModel(value, MIN_SIZE, MAX_SIZE, 2);
		spinner = new JSpinner(model);

		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		
		add(new JLabel("Kernel Size: "));
		add(spinner);
	}
	
	@Override
	public Object getResult() {
		if(isHeadless()) {
			Scanner sc = CONSOLE;
			String line = sc.nextLine();
			
			if(!StringUtils.isBlank(line)) {
				String str = line.trim();
				
				try {
					// No range limit applies on this path, so 4 returns 5 and 40 returns 41.
					int val = Integer.parseInt(str);
					// kernel sizes are odd; round even input up
					return val%2 != 0 ? val:val+1;
				}
				catch(Exception ex) {
					AppLogger.warn(ex);
				}
			}
			
			return arg;
		} else {
			return spinner.getModel().getValue();
		}
	}
}
