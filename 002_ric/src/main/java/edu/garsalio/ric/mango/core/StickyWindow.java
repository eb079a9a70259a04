/*
 * Contract for a window that reports stickiness and exposes its JFrame.
 */
package edu.garsalio.ric.mango.core;

import javax.swing.JFrame;

public interface StickyWindow
{	
	public boolean isSticky();
	
	public JFrame getFrame();
}
