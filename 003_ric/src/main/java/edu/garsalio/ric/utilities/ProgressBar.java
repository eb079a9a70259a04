/*
 * A panel holding a JProgressBar whose text is prefixed by a description, reporting to an optional
 * listener. init sets the range and clears the started, notified and finished flags. setValue runs
 * on the event dispatch thread: the first call records the start time, and later calls announce
 * the start only once more than DELAY milliseconds have passed while the value is still under an
 * eighth of the range, unless forceStart or indeterminate mode has already announced it. Reaching
 * max reports the finish once, and only after the start was announced.
 */
package edu.garsalio.ric.utilities;

import edu.garsalio.ric.mango.ProgressMeter;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.util.Date;

import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public class ProgressBar extends JPanel implements ProgressMeter
{
	private static final long serialVersionUID = 1L;

	private JProgressBar progressBar;
	private int min; private int max; private int current;
	private ProgressBarListener listener;
	private String description;
	private boolean finished;
	private boolean started;
	/**
	 * True once progressBarStarted has been sent; the finish report depends on it.
	 */
	private boolean notified;
	private boolean forceStart;
	private long timeStarted;

	public static final long DELAY=100;

	public ProgressBar(ProgressBarListener aListener,String aDescription)
	{
		listener=aListener;
		description=aDescription;
		if(description==null){description="";}
		progressBar=new JProgressBar()
		{
			private static final long serialVersionUID = 1L;

			public String getString()
			{
				// Puts the description before the bar's default percent text, for example "Loading
				// 40%".
				return description+" "+super.getString();
			}
		};
		if(listener!=null)
		{
			setBackground(listener.getProgressBarBackgroundColor());
			progressBar.setPreferredSize(listener.getProgressBarDimensions());
		}
		progressBar.setStringPainted(true);
		add(progressBar,BorderLayout.CENTER);
	}
	public void setStringPainted(boolean bool){progressBar.setStringPainted(bool);}
	public void setDescription(String aDescription)
	{
		description=aDescription;
		if(description==null){description="";}
	}
	public void setForceStart(){forceStart=true;}
	public int getMax(){return max;}
	public int getMin(){return min;}
	public int getCurrent(){return current;}
	public void start(int aMin,int aCurrent,int aMax){init(aMin,aCurrent,aMax);}
	public void init(int aMin,int aCurrent,int aMax)
	{
		min=aMin;current=aCurrent;max=aMax;
		notified=false;started=false;finished=false;
		progressBar.setMinimum(min);
		progressBar.setValue(current);
		progressBar.setMaximum(max);
	}
	public void setIndeterminateMode(boolean bool)
	{
		progressBar.setIndeterminate(bool);
		if(bool)
		{
			if(!notified&&listener!=null)listener.progressBarStarted(this);
			notified=true;started=true;
		}
		progressBar.setStringPainted(!bool);
	}
	public void setValue(final int num)
	{
		//update the progress bar on the event dispatch thread:
		final ProgressBar progress=this;
		SwingUtilities.invokeLater
		(
			new Runnable()
			{
				public void run()
				{
					current=num;
					progressBar.setValue(current);
					if(!started)
					{
						timeStarted=(new Date()).getTime();
						started=true;
						if(forceStart)
						{
							if(listener!=null){listener.progressBarStarted(progress);}
							notified=true;
						}
					}
					else if(!notified)
					{
						long timeDiff=(new Date()).getTime()-timeStarted;
						//only show the progress if the task is slow and still early on:
						if(timeDiff>DELAY)
						{
							// With min 0 and max 200 the cutoff is 25, so a slow value of 20
							// announces the start and a value of 30 does not.
							if(current<((double)(max-min)*0.125)+min)
							{
								if(listener!=null){listener.progressBarStarted(progress);}
								notified=true;
							}
						}
					}
					if(current>=max)
					{
						// The finished flag stops a second report when later values stay at or
						// above max.
						if(listener!=null&&!finished&&started&&notified){listener.progressBarFinished(progress);}
						finished=true;
					}
				}
			}
		);
	}
	/**
	 * Exceptions thrown while painting are caught here so they do not propagate out of the paint
	 * call.
	 */
	public void paintComponent(Graphics g){try{super.paintComponent(g);}catch(Exception ex){}}
	public void paint(Graphics g){try{super.paint(g);}catch(Exception ex){}}
}
