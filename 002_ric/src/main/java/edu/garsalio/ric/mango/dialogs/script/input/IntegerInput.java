/*
 * Collects one integer setting, from a console line or from a labelled text field, with isHeadless
 * choosing the source once at construction. getResult then reads from whichever source was built.
 * Each path has its own value to return when the entry does not parse.
 */
package edu.garsalio.ric.mango.dialogs.script.input;

import edu.garsalio.ric.mango.components.MangoTextField;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.StringUtilities;

import java.util.Scanner;

import javax.swing.BoxLayout;
import javax.swing.JLabel;

import org.apache.commons.lang3.StringUtils;

public class IntegerInput extends AbstractInput {
	private MangoTextField text;
	private final int arg;
	
	public static final int DEFAULT_SIZE = 6;
	
	private static final long serialVersionUID = 1L;
	
	public IntegerInput(String name, int arg) {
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
		
		// The default goes in the prompt because a blank or unparsable console answer returns arg.
		question += " (default: " + arg + ")?"; 
		
		ask(question);
	}
	
	private void createGUI() {
		text = new MangoTextField(String.valueOf(arg), 6);

		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		
		add(new JLabel(StringUtilities.makeHumanReadableDescriptionFromCamelCase(getName()) + ": "));
		add(text);
	}
	
	@Override
	public Object getResult() {
		if(isHeadless()) {
			Scanner sc = CONSOLE;
			String line = sc.nextLine();
			
			if(!StringUtils.isBlank(line)) {
				String str = line.trim();
				
				try {
					return Integer.parseInt(str);
				}
				catch(Exception ex) {
					AppLogger.warn(ex);
				}
			}
			
			return arg;
		} else {
			// The field text is parsed without trimming, and a parse failure logs a warning and
			// returns 0 rather than arg.
			String str = text.getText();
			
			int value = 0;
			
			try {
				value = Integer.parseInt(str);
			} catch(NumberFormatException ex) {
				AppLogger.warn(ex);
			}

			return value;
		}
	}
}
