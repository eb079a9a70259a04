package edu.garsalio.ric.roi;

/** The interface used to manage the color palette on a per volume basis */
public interface ColorManager
{
	/**
	 * index is a position in this volume's color palette, whose size getMaximumColors reports.
	 */
	public boolean isUsed(int index);
	public boolean isSelected(int index);
	
	public int getMaximumColors();
}
