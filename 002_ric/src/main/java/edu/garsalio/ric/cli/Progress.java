/*
 * Implements the progress meter as a no-op for command-line runs: every getter returns 0 and every
 * setter or start call does nothing, so callers can report progress without any display.
 */
package edu.garsalio.ric.cli;

import edu.garsalio.ric.mango.ProgressMeter;

public class Progress implements ProgressMeter {

    @Override
    public int getCurrent() {
        return 0;
    }

    @Override
    public int getMax() {
        return 0;
    }

    public int getMin() {
        return 0;
    }

    @Override
    public void setDescription(String des) {
    }

    @Override
    public void setIndeterminateMode(boolean bool) {
    }

    @Override
    public void setValue(int val) {
    }

    @Override
    public void start(int min, int current, int max) {
    }

    @Override
    public void start(int minimum, int current, int maximum, boolean forceStart) {
    }
}
