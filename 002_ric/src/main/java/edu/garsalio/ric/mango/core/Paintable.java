/*
 * Contract for anything that can be asked to repaint.
 */
package edu.garsalio.ric.mango.core;

public interface Paintable
{
	public void repaint();
}
