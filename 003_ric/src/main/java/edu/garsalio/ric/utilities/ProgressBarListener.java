/*
 * Callbacks a ProgressBar uses to announce its start and finish and to get its background color
 * and size.
 */
package edu.garsalio.ric.utilities;

import java.awt.Color;
import java.awt.Dimension;

public interface ProgressBarListener
{
	public void progressBarStarted(ProgressBar done);
	public void progressBarFinished(ProgressBar done);
	public Color getProgressBarBackgroundColor();
	public Dimension getProgressBarDimensions();
}
