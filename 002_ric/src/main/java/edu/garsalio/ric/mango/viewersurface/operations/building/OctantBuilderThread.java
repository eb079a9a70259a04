/*
 * Processes one thread's share of octants, in order, for an OctantBuilder. run just calls doRun,
 * so the builder can also call doRun directly on its own thread in sync mode.
 */
package edu.garsalio.ric.mango.viewersurface.operations.building;

public class OctantBuilderThread extends Thread {

    private final OctantBuilder builder;

    private final OctantRunner runner;

    private final int numProcesses;
    private final int threadIndex;
    private final int[] processes;

    protected OctantBuilderThread(OctantBuilder builder, OctantRunner runner, int threadIndex, int numProcesses, int[] processes) {
        this.builder = builder;
        this.runner = runner;

        this.threadIndex = threadIndex;
        this.numProcesses = numProcesses;
        this.processes = processes;
    }

    @Override
    public void run() {
        doRun();
    }

    public void doRun() {
        // For each octant: do the work, count it, and if it was the eighth overall, finish in the
        // runner using the builder's sync flag and complete the bar.
        for (int ctr = 0; ctr < numProcesses; ctr++) {
            runner.process(numProcesses, threadIndex, ctr, processes[ctr]);
            builder.incrementOctantProcessedCount();

            if (builder.checkDoneStatus()) {
                builder.setProgressAsIndeterminate();
                runner.finishProcess(builder.isSync());
                builder.finishProgress();
            }
        }
    }
}
