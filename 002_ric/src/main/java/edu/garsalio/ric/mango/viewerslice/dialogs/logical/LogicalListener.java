/*
 * Callbacks a LogicalPanel fires for its menu actions, colour changes and removal, most carrying
 * the Logical concerned.
 */
package edu.garsalio.ric.mango.viewerslice.dialogs.logical;

public interface LogicalListener
{
	public void analyzeLogical(Logical l);
	
	public void createROILogical(Logical l);
	
	public void findLogical(Logical l);
	
	public void logicalColorChanged(Logical l);
	
	public void logicalRemoved(Logical l);
	
	public void setRemoving(boolean isRemoving);
	
	public void updateAllLogicals();
}
