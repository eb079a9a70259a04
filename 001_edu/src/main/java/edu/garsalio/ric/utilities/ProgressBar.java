package edu.garsalio.ric.utilities;

import edu.garsalio.ric.mango.ProgressMeter;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.util.Date;

import javax.swing.JPanel;
import javax.swing.JProgressBar;

/** Displays a progress bar meter.  Upon finishing, it notifies the
 *  ProgressBarListener.
 */
public class ProgressBar extends JPanel implements ProgressMeter {
    private static final long serialVersionUID = 1L;

    /** the progress bar displayed **/
    private JProgressBar progressBar;

    /** the minimum value of the progress bar **/
    private int min;

    /** the maximum value of the progress bar **/
    private int max;

    /** the current value of the progress bar **/
    private int current;

    /** ProgressBarListener object, notified upon start and completion of the process **/
    private ProgressBarListener listener;

    /** Description text to display in the progress bar **/
    private String description;

    /** Flag indicating whether the progress has been finished **/
    private boolean finished;

    /** Flag indicating whether the progress has been started **/
    private boolean started;

    /** Flag indicating whether the listener has already been notified
     *  that the ProgressBar has been started
     */
    private boolean notified;

    /** Flag indicating whether the listener should be notified on the first value update **/
    private boolean forceStart;

    /** Time (in ms) when the task began **/
    private long timeStarted;

    /** Threshold above which to allow the listener to be informed of the
        process being started
     */
    public static final long DELAY = 100; // in milliseconds


    /** Construct a ProgressBar that displays progress.
        @param listener a listener that acts like an ActionListener for ProgressBar objects, notified upon certain events
        @param description text to display in the progress bar
     */
    public ProgressBar(ProgressBarListener listener, String description) {
        this.listener=listener;
        this.description = description;
        if (this.description == null) {
            this.description = "";
        }

        // The description is read each time the string is painted, so setDescription shows on the
        // next repaint without rebuilding the bar.
        progressBar = new JProgressBar() {
            private static final long serialVersionUID = 1L;
            public String getString() {
                return ProgressBar.this.description+" "+super.getString();
            }
        };
        
        // A null listener is accepted here. The forced start notification in setValue calls
        // the listener without a null check, while the other notifications check for null.
        if (this.listener != null) {
            setBackground(this.listener.getProgressBarBackgroundColor());
            progressBar.setPreferredSize(this.listener.getProgressBarDimensions());
        }
        progressBar.setStringPainted(true);
        add(progressBar, BorderLayout.CENTER);
    }


    public void setStringPainted(boolean state) {
        progressBar.setStringPainted(state);
    }

    public void setDescription(String description) {
        this.description = description;
        if (this.description == null) {
            this.description = "";
        }
    }

    public void setForceStart() {
        forceStart=true;
    }

    public int getMax() {
        return max;
    }
    public int getMin() {
        return min;
    }

    public int getCurrent() {
        return current;
    }

    public void start(int min, int current, int max) {
        init(min,current,max);
    }

    /**
     * Resets the notification flags but keeps forceStart and timeStarted. The start time is taken
     * again on the next setValue.
     */
    public void init(int min, int current, int max) {
        this.min     = min;
        this.current = current;
        this.max     = max;

        notified = false;
        started = false;
        finished = false;

        progressBar.setMinimum(this.min);
        progressBar.setValue(this.current);
        progressBar.setMaximum(this.max);
    }

    public void setIndeterminateMode(boolean b) {
        progressBar.setIndeterminate(b);
        // In indeterminate mode the start is reported at once, because no values will arrive to
        // trigger it. The percentage text is hidden while this mode is on.
        if (b == true) {
            if (notified == false && listener != null) {
                listener.progressBarStarted(this);
            }
            notified = true;
            started = true;
        }
        progressBar.setStringPainted(!b);
    }

    public void setValue(int value) {
        
        current = value;
        progressBar.setValue(current);

        // The first update only records the start time, unless forceStart asks for an immediate
        // start notification.
        if (!started) {
            timeStarted = (new Date()).getTime();
            started = true;
            if (forceStart == true) {
                listener.progressBarStarted(this);
                notified = true;
            }
        }
        else if (!notified && ((new Date()).getTime() - timeStarted > DELAY) && (current < min+.25*.5*(max-min))) {
            if (listener != null) {
                listener.progressBarStarted(this);
            }
            notified = true;
        }

        if (current >= max) {
            // Finish is reported only once, and only if start was reported. A task that passes the
            // first eighth before DELAY elapses produces neither event.
            if (listener != null && !finished && started && notified) {
                listener.progressBarFinished(this);
            }
            finished   = true;
        }

    }

    /**
     * Exceptions thrown while painting are discarded.
     */
    public void paintComponent(Graphics g) {
        try {
            super.paintComponent(g);
        }
        catch (Exception e) {}
    }
    public void paint(Graphics g) {
        try {
            super.paint(g);
        }
        catch (Exception e) {}
    }

}
