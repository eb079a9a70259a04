package edu.garsalio.ric.mango;

/**Interface for classes that need to implement four basic Frame methods.
*/
public interface TransformTools
{
	/**Focuses on the object.*/
	public void requestFocus();
	
	/**@param visible Boolean value.
	*/
	public void setVisible(boolean visible);
	
	/**Disposes of object.*/
	public void dispose();
	
	/**Brings object to the front.*/
	public void toFront();
}
