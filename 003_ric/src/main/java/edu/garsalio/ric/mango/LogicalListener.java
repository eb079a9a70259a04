/*
 * Callbacks that let an owner react when a Logical is removed, recolored, searched for, analyzed,
 * turned into an ROI, or refreshed in bulk.
 */
package edu.garsalio.ric.mango;

public interface LogicalListener {
	public void logicalRemoved(Logical log);
	public void logicalColorChanged(Logical log);
	public void findLogical(Logical log);
	public void analyzeLogical(Logical log);
	public void createROILogical(Logical log);
	public void updateAllLogicals();
	public void setRemoving(boolean state);
}
