/*
 * Styling hooks and callbacks for progress bars; the panel reads colour and size once when built,
 * and each bar type has its own started and finished overloads.
 */
package edu.garsalio.ric.mango.components.progressbar;

import java.awt.Color;
import java.awt.Dimension;

public interface ProgressBarListener
{
	public Color getProgressBarBackgroundColor();
	
	public Dimension getProgressBarDimensions();
	
	public void progressBarFinished(ProgressBar progressBar);
	
	public void progressBarStarted(ProgressBar progressBar);
	
	public void progressBarFinished(edu.garsalio.ric.utilities.ProgressBar progressBar);
	
	public void progressBarStarted(edu.garsalio.ric.utilities.ProgressBar progressBar);
}
