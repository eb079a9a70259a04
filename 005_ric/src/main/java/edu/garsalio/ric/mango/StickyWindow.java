/*
 * Contract for windows that report a sticky flag and expose their JFrame.
 */
package edu.garsalio.ric.mango;

import javax.swing.JFrame;

public interface StickyWindow {
	boolean isSticky();
	JFrame getFrame();
}
