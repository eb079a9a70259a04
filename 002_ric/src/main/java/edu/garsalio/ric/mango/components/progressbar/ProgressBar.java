/*
 * Shows a JProgressBar whose text is prefixed with a description, and tells an optional listener
 * when progress starts and finishes. init or start stores the range and clears the started,
 * notified and finished flags. Each setValue then runs through
 * SwingWidgetUtilities.invokeLaterSafely to update the widget and decide on the single start
 * notice. A finish notice follows only a start notice, so a quick task that never earned a start
 * notice stays silent.
 */
package edu.garsalio.ric.mango.components.progressbar;

import edu.garsalio.ric.mango.ProgressMeter;
import edu.garsalio.ric.utilities.SwingWidgetUtilities;

import java.awt.BorderLayout;
import java.util.Date;

import javax.swing.JPanel;
import javax.swing.JProgressBar;

public class ProgressBar extends JPanel implements ProgressMeter
{
	private String description;
	
	private boolean finished;
	private boolean forceStart;
	private boolean notified;
	private boolean started;

	private int current;
	private int max;
	private int min;
	private long timeStarted;
	
	private final JProgressBar progressBar;

	private final ProgressBarListener listener;
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Fraction of the min-to-max range below which a slow task still earns a start notice.
	 */
	public static final double SHOW_PROGRESS_AFTER_DELAY_THRESH = 0.5;
	
	/**
	 * Milliseconds that must pass after the first value before a start notice can be sent.
	 */
	public static final long DELAY = 250L;

	public ProgressBar(ProgressBarListener listener, String description)
	{
		this.listener = listener;
		this.description = description;
		
		if(this.description == null)
			this.description = "";
		
		// getString is overridden to read description on every paint, so setDescription shows on
		// the next repaint without rebuilding the bar.
		progressBar = new JProgressBar()
		{
			private static final long serialVersionUID = 1L;

			public String getString()
			{
				return ProgressBar.this.description + " " + super.getString();
			}
		};
		
		if(listener != null)
		{
			setBackground(listener.getProgressBarBackgroundColor());
			progressBar.setPreferredSize(listener.getProgressBarDimensions());
		}
		
		progressBar.setStringPainted(true);
		
		add(progressBar, BorderLayout.CENTER);
	}
	
	public int getCurrent()
	{
		return current;
	}
	
	public int getMax()
	{
		return max;
	}
	
	public int getMin()
	{
		return min;
	}
	
	public void init(final int min, final int current, final int max)
	{
		this.min = min;
		this.current = current;
		this.max = max;
		
		// forceStart is left as it is, so a forced start persists across re-initialisation.
		notified = false;
		started = false;
		finished = false;
		
		SwingWidgetUtilities.invokeLaterSafely(new Runnable()
		{
			public void run()
			{
				progressBar.setMinimum(min);
				progressBar.setValue(current);
				progressBar.setMaximum(max);
			}
		});
	}
	
	public void setDescription(String aDescription)
	{
		description = aDescription;
		
		if(description == null)
			description = "";
	}
	
	/**
	 * Makes the first setValue after init send the start notice at once; nothing clears it.
	 */
	public void setForceStart()
	{
		forceStart = true;
	}
	
	public void setIndeterminateMode(final boolean bool)
	{
		SwingWidgetUtilities.invokeLaterSafely(new Runnable()
		{
			public void run()
			{
				progressBar.setIndeterminate(bool);
				
				// Indeterminate mode counts as started and notified, sending the start notice only
				// if none went out yet; the text is hidden while it lasts.
				if(bool)
				{
					if(notified == false && listener != null)
						listener.progressBarStarted(ProgressBar.this);
					
					started = notified = true;
				}
				
				progressBar.setStringPainted(!bool);
			}
		});
	}
	
	public void setStringPainted(boolean bool)
	{
		progressBar.setStringPainted(bool);
	}
	
	public void setValue(final int num)
	{
		SwingWidgetUtilities.invokeLaterSafely(new Runnable()
		{
			public void run()
			{
				current = num;
				
				progressBar.setValue(current);
				
				// The first value only starts the clock; without forceStart no notice goes out
				// yet.
				if(started == false)
				{
					timeStarted = new Date().getTime();

					started = true;
					
					if(forceStart)
					{
						if(listener != null)
							listener.progressBarStarted(ProgressBar.this);							
						
						notified = true;
					}
				}
				else if(notified == false)
				{
					// Example: min 0 and max 100 give a threshold of 50; a value of 30 arriving
					// 300 ms after the first one notifies, a value of 60 does not.
					long timeDiff = new Date().getTime() - timeStarted;
					
					// If elapsed time is greater than delay, and progress < dynamic threshold, then show notification
					if(timeDiff > DELAY && current < (max - min) * SHOW_PROGRESS_AFTER_DELAY_THRESH + min)
					{
						if(listener != null)
							listener.progressBarStarted(ProgressBar.this);
						
						notified = true;
					}
				}
				
				if(current >= max)
				{
					// finished stops repeats until init resets it; requiring started and notified
					// pairs each finish notice with an earlier start notice.
					if(listener != null && finished == false && started == true && notified == true)
						listener.progressBarFinished(ProgressBar.this);
						
					finished = true;
				}	
			}
		});
	}
	
	public void start(int min, int current, int max)
	{
		init(min, current, max);
	}
	
	public void start(int min, int current, int max, boolean forceStart)
	{
		if(forceStart)
			setForceStart();
		
		init(min, current, max);
	}
}
