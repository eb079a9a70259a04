package edu.garsalio.ric.mango;

import javax.swing.JFrame;

/**Interface for adding classes that use the <code>ToolBox</code> class.
*/
public interface ToolBoxAssociated
{
	/**@return The object's JFrame.*/
	public JFrame getWindow();
	
	/**@return String that describes the object type.
	*/	
	public String getDescription();
}
