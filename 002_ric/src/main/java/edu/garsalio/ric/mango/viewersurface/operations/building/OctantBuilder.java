/*
 * Splits surface building into eight octants and spreads them over up to eight threads while
 * reporting progress. The constructor deals the octants round-robin over min(processor count, 8)
 * threads to size each thread's share. start asks the runner whether to process at all, then hands
 * each OctantBuilderThread a consecutive run of octant indices, running it inline when sync is set
 * or on a new thread otherwise. Threads report each finished octant through a synchronized
 * counter, and the one that completes the eighth octant triggers the runner's finishProcess.
 * setSync has to be called before start to take effect.
 */
package edu.garsalio.ric.mango.viewersurface.operations.building;

import edu.garsalio.ric.mango.components.progressbar.ProgressBar;
import edu.garsalio.ric.mango.platform.Platform;
import edu.garsalio.ric.mango.viewersurface.SurfaceViewer;
import edu.garsalio.ric.utilities.SwingWidgetUtilities;

public class OctantBuilder {

    private ProgressBar progressBar;

    private int octantsProcessed;

    private boolean sync;

    private final OctantRunner runner;

    private final int numProcessors;
    private final int[] numProcessesPerThread;

    public static final int OCTANTS_MAX_THREADS = 8;

    public static final int OCTANTS_NUM = 8;

    public OctantBuilder(OctantRunner runner, boolean manageProgress) {
        this.runner = runner;

        int numProcessorsTotal = Platform.PROCESSOR_COUNT;
        numProcessors = Math.min(numProcessorsTotal, OCTANTS_MAX_THREADS);
        numProcessesPerThread = new int[numProcessors];
        // distribute the octants round-robin over the threads
        for (int ctr = 0; ctr < OCTANTS_NUM; ctr++) {
            // With 3 processors the shares come out as 3, 3 and 2; start then gives indices 0-2,
            // 3-5 and 6-7.
            numProcessesPerThread[ctr % numProcessesPerThread.length]++;
        }

        if (manageProgress) {
            progressBar = new ProgressBar(SurfaceViewer.getProgressBarListener(), "Building Surface");
            progressBar.setForceStart();
            // The bar runs from 0 to OCTANTS_NUM, one step per finished octant.
            progressBar.init(0, 0, OCTANTS_NUM);
        }
    }

    public void finishProgress() {
        if (progressBar != null) {
            SwingWidgetUtilities.invokeLaterSafely(new Runnable() {
                @Override
                public void run() {
                    // Bar updates are posted to the Swing event thread because callers may be
                    // worker threads.
                    progressBar.setValue(progressBar.getMax());
                }
            });
        }
    }

    public void start() {
        // When the runner declines, no octants run and the finishing steps happen right away on
        // the caller.
        if (runner.testProcess()) {
            int processIndex = 0;
            for (int ctr = 0; ctr < numProcessors; ctr++) {
                int[] processes = new int[numProcessesPerThread[ctr]];
                for (int ctrP = 0; ctrP < processes.length; ctrP++) {
                    processes[ctrP] = processIndex++;
                }

                OctantBuilderThread workThread = new OctantBuilderThread(this, runner, ctr, numProcessesPerThread[ctr], processes);
                if (sync) {
                    workThread.doRun();
                } else {
                    workThread.start();
                }
            }
        } else {
            runner.finishProcess(sync);
            finishProgress();
        }
    }

    /**
     * Resets the count to zero when it reaches eight, so of all the threads checking after their
     * increments, only one sees true per build.
     */
    protected synchronized boolean checkDoneStatus() {
        if (octantsProcessed == OCTANTS_NUM) {
            octantsProcessed = 0;
            return true;
        } else {
            return false;
        }
    }

    protected synchronized void incrementOctantProcessedCount() {
        octantsProcessed++;
        if (progressBar != null) {
            SwingWidgetUtilities.invokeLaterSafely(new Runnable() {
                @Override
                public void run() {
                    progressBar.setValue(octantsProcessed);
                }
            });
        }
    }

    /**
     * Puts the bar into indeterminate mode while the runner's finishing step runs, since that step
     * has no octant count.
     */
    protected void setProgressAsIndeterminate() {
        if (progressBar != null) {
            SwingWidgetUtilities.invokeLaterSafely(new Runnable() {
                @Override
                public void run() {
                    progressBar.setIndeterminateMode(true);
                }
            });
        }
    }

    public boolean isSync() {
        return sync;
    }

    public void setSync(boolean sync) {
        this.sync = sync;
    }
}
