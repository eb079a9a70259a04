package edu.garsalio.ric.mango;

/**
 * A progress meter interface to indicate how far along a task
 * has progressed.
 *
 */
public interface ProgressMeter{
    /**
     * Starts the progress meter's lifecycle.
     *
     * @param min the minimum value the progress meter can have
     * @param max the maximum value the progress meter can have
     * @param start the current value of the progress meter
     */
    public void start(int min, int max, int start);

    /**
     * Starts the progress meter's lifecycle with its minimum, current and maximum values, in that
     * order.
     *
     * @param min the minimum value the progress meter can have
     * @param current the current value of the progress meter
     * @param max the maximum value the progress meter can have
     * @param forceStart true to report the start at once rather than only when the task is slow
     */
    public void start(int min, int current, int max, boolean forceStart);

    /**
     * Sets the description text for the progress meter.
     *
     * @param desc the description of the task the progress meter is representing
     */
    public void setDescription(String desc);

    /**
     * Sets the value of the progress meter.
     *
     * @param current the new value of the progress meter
     */
    public void setValue(int current);

    /**
     * Gets the maximum value of the progress meter.
     *
     * @return the maximum value of the progress meter
     */
    public int getMax();

    /**
     * Gets the minimum value of the progress meter.
     *
     * @return the minimum value of the progress meter
     */
    public int getMin();

    /**
     * Gets the current value of the progress meter.
     *
     * @return the current value of the progress meter
     */
    public int getCurrent();

    /**
     * Sets the progress meter into the indeterminate mode.
     *
     * @param indeterminate true to set the progress mode as indeterminate, false otherwise
     */
    public void setIndeterminateMode(boolean indeterminate);
}
