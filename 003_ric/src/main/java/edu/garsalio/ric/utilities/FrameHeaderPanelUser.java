package edu.garsalio.ric.utilities;

import java.awt.Dimension;
import java.awt.Point;

//purpose: used to define the requirements
//         for user's of a provided custom
//         window header panel.
public interface FrameHeaderPanelUser
{
	public void headerPanelDoubleClicked();
	public void headerPanelClicked();
	public void headerPanelShiftClicked();
	/**
	 * Gets null on the first drag, then the point it returned last time. It must not return null.
	 */
	public Point getLocation(Point p);
	public Dimension getSize();
	public void setLocation(int x,int y);
}
