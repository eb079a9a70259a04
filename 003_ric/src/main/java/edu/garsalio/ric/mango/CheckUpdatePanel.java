package edu.garsalio.ric.mango;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/** Check update panel. */
public class CheckUpdatePanel extends JPanel
{
	private static final long serialVersionUID = 1L;
	
	/** Check box indicating whether or not the user should be asked for updates. */
	private JCheckBox askBox;
	
	/** Constructor. */
	public CheckUpdatePanel(boolean showOption, boolean mangoOutOfDate, boolean pluginsOutOfDate)
	{	
		JLabel message1 = null;
		JLabel message2 = null;
		// Mango being out of date takes precedence, so the plugin message shows only when Mango
		// itself is current.
		if(mangoOutOfDate)
		{
			message1 = new JLabel("There is a newer version of Mango.");
			message2 = new JLabel("Would you like to visit the website?");
		}else if(pluginsOutOfDate)
		{
			message1 = new JLabel("There are new versions of plugins.");
			message2 = new JLabel("Would you like to open the Plugin Manager?");
		}
		
		
		JPanel messagePanel = new JPanel();
		messagePanel.setLayout(new BoxLayout(messagePanel, BoxLayout.Y_AXIS));
		messagePanel.add(message1);
		messagePanel.add(message2);
		// Leaves an 8-pixel gap below the two message lines and above the check box.
		messagePanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 8, 0));
		
		// Always created, even when showOption leaves it off the panel, so isDontAskAgain then
		// returns false because the box is never selected.
		askBox = new JCheckBox("Don't ask me again.");
		askBox.setFocusable(false);
		
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		add(messagePanel);
		if(showOption)
			add(askBox);
	}
	
	/** Returns true if the user does not want to be asked for updates. */
	public boolean isDontAskAgain()
	{
		return askBox.isSelected();
	}
}
