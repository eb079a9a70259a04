/*
 * Wraps a Swing progress bar in a panel and decides when to tell a ProgressBarListener that a task
 * has started and finished. A caller calls start or init to set the range, then setValue with new
 * values. setValue applies each value later on the Swing event thread. The first value records a
 * start time. The listener is told the task started either at once (force start or indeterminate
 * mode), or on a later value that comes more than the delay after the first one while still below
 * the halfway point. The listener is told the task finished only for runs it was told had started,
 * and only once per range.
 */
package edu.garsalio.ric.utilities;

import edu.garsalio.ric.mango.ProgressMeter;
import edu.garsalio.ric.mango.components.progressbar.ProgressBarListener;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.util.Date;

import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public class ProgressBar extends JPanel implements ProgressMeter {
    private JProgressBar progressBar;

    private ProgressBarListener listener;

    private String description;

    /**
     * Set once any value reaches max for the current range, so progressBarFinished cannot fire a
     * second time.
     */
    private boolean finished;

    /**
     * When set, the first setValue notifies the listener at once. init does not clear it, so once
     * set it also applies to later ranges.
     */
    private boolean forceStart;

    /**
     * True once the listener has been sent progressBarStarted for the current range. Finish is
     * reported only when this is set.
     */
    private boolean notified;

    /**
     * Set by the first setValue or by entering indeterminate mode. Until then, the next setValue
     * records the start time.
     */
    private boolean started;

    private int current;

    private int max;

    private int min;

    /**
     * Wall-clock milliseconds taken at the first setValue of a range. Later values measure the
     * delay from this time.
     */
    private long timeStarted;

    private static final long serialVersionUID = 1L;

    /**
     * Fraction of the range below which a delayed task is still announced. With min 10 and max 110
     * the cut-off value is 60.
     */
    public static final double SHOW_PROGRESS_AFTER_DELAY_THRESH = 0.5;

    /**
     * Milliseconds that must pass after the first value before a task is announced without force
     * start.
     */
    public static final long DELAY = 250;

    public ProgressBar(ProgressBarListener aListener, String aDescription) {
        listener = aListener;
        description = aDescription;
        if (description == null) {
            description = "";
        }
        progressBar = new JProgressBar() {
            private static final long serialVersionUID = 1L;

            @Override
            public String getString() {
                // The description is read each time the text is painted, so setDescription shows
                // on the next repaint. For example, "Loading" and a default text of "40%" give
                // "Loading 40%".
                return ProgressBar.this.description + " " + super.getString();
            }
        };

        // Only set listener related properties if listener not null
        if (aListener != null) {
            setBackground(aListener.getProgressBarBackgroundColor());
            progressBar.setPreferredSize(aListener.getProgressBarDimensions());
        }

        progressBar.setStringPainted(true);
        add(progressBar, BorderLayout.CENTER);
    }

    @Override
    public int getCurrent() {
        return current;
    }

    @Override
    public int getMax() {
        return max;
    }

    public int getMin() {
        return min;
    }

    /**
     * Clears started, notified and finished so that a reused bar reports a new run, and copies the
     * range to the Swing bar.
     */
    public void init(int aMin, int aCurrent, int aMax) {
        this.min = aMin;
        this.current = aCurrent;
        this.max = aMax;
        notified = false;
        started = false;
        finished = false;
        progressBar.setMinimum(aMin);
        progressBar.setValue(aCurrent);
        progressBar.setMaximum(aMax);
    }

    @Override
    public void paint(Graphics aGraphics) {
        // An exception thrown while painting is logged and does not reach the Swing paint loop.
        try {
            super.paint(aGraphics);
        } catch (Exception ex) {
            AppLogger.error(ex);
        }
    }

    @Override
    public void paintComponent(Graphics aGraphics) {
        try {
            super.paintComponent(aGraphics);
        } catch (Exception ex) {
            AppLogger.error(ex);
        }
    }

    @Override
    public void setDescription(String aDescription) {
        description = aDescription;
        if (description == null) {
            description = "";
        }
    }

    public void setForceStart() {
        forceStart = true;
    }

    @Override
    public void setIndeterminateMode(boolean aIsIndeterminate) {
        // An indeterminate bar has no value to judge progress by, so the listener is told at once,
        // at most once per range. The percentage text is hidden while indeterminate and shown
        // again when the mode is turned off.
        progressBar.setIndeterminate(aIsIndeterminate);

        if (aIsIndeterminate) {
            if (!notified && listener != null) {
                listener.progressBarStarted(this);
            }
            notified = true;
            started = true;
        }
        progressBar.setStringPainted(!aIsIndeterminate);
    }

    public void setStringPainted(boolean aIsStringPainted) {
        progressBar.setStringPainted(aIsStringPainted);
    }

    @Override
    public void setValue(final int aCurrent) {
        // State changes happen later on the event thread, so getCurrent may still return the old
        // value right after this call.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                current = aCurrent;
                progressBar.setValue(current);

                if (!started) {
                    timeStarted = new Date().getTime();
                    started = true;
                    if (forceStart) {
                        /**
                         * Fire progressBarStarted for this progress bar: - fire only if forceStart==true - set notified to true
                         */
                        if (listener != null) {
                            listener.progressBarStarted(ProgressBar.this);
                        }
                        notified = true;
                    }
                } else if (!notified) // only check if not notified and started
                {
                    // Example with min 0 and max 100: the cut-off is 50. A value of 40 that comes
                    // 300 ms after the first value notifies the listener. A value of 60 at that
                    // time does not, so a task already past halfway is never announced.
                    long timeDiff = new Date().getTime() - timeStarted;
                    if (timeDiff > DELAY
                            && current < ((max - min) * SHOW_PROGRESS_AFTER_DELAY_THRESH + min)) {
                        /**
                         * Fire progressBarStarted for this progress bar: - fire only if more than certain delay has passed and not yet halfway (SHOW_PROGRESS_AFTER_DELAY_THRESH)
                         */
                        if (listener != null) {
                            listener.progressBarStarted(ProgressBar.this);
                        }
                        notified = true;
                    }
                }

                // finished is set even when no notification fires, so a run that was never
                // announced is never reported as finished either.
                if (current >= max) {
                    /**
                     * Fire progressBarFinished for this progress bar: - fire only if listener is not null, not previously finished, started,
                     *     and notified (i.e. listener received progressBarStarted)
                     */
                    if (listener != null && !finished && started && notified) {
                        listener.progressBarFinished(ProgressBar.this);
                    }
                    finished = true;
                }

            }
        });
    }

    @Override
    public void start(int aMin, int aInitialValue, int aMax) {
        // Unlike the four-argument form, this leaves any earlier forceStart flag as it was.
        init(aMin, aInitialValue, aMax);
    }

    @Override
    public void start(int aMin, int aInitialValue, int aMax, boolean isForceStart) {
        if (isForceStart) {
            setForceStart();
        }
        init(aMin, aInitialValue, aMax);
    }
}
