/*
 * Callbacks a toolbox header uses to report clicks and to read and move its window's position and
 * size.
 */
package edu.garsalio.ric.mango.window;

import java.awt.Dimension;
import java.awt.Point;

public interface ToolboxWindowHeaderUser {
	public void headerPanelClicked();

	public void headerPanelDoubleClicked();

	public void setLocation(int x, int y);

	public Point getLocation(Point p);

	public Dimension getSize();

	public void wakeAllScriptThreads();

	public void headerPanelShiftClicked();
}
