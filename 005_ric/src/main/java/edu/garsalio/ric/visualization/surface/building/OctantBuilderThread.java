/*
 * Worker that runs its share of process slots for one thread index and reports each finished slot
 * to the shared builder.
 */
package edu.garsalio.ric.visualization.surface.building;

public class OctantBuilderThread extends Thread {

  private int threadIndex;
  private int numProcesses;
  private OctantRunner runner;
  private OctantBuilder builder;

  public OctantBuilderThread(OctantBuilder builder, OctantRunner runner, int threadIndex, int numProcesses) {
    this.builder = builder;
    this.runner = runner;
    this.threadIndex = threadIndex;
    this.numProcesses = numProcesses;
  }

  @Override
  public void run() {
    for (int ctr = 0; ctr < numProcesses; ctr++) {
      runner.process(numProcesses, threadIndex, ctr);
      boolean done;
      // Incrementing and checking under one lock keeps other increments from landing between them,
      // so the done state is seen by a single thread.
      synchronized (builder) {
        builder.incrementOctantProcessedCount();
        done = builder.checkDoneStatus();
      }

      // The thread that completes the last octant runs the finish step itself while the bar shows
      // indeterminate.
      if (done) {
        builder.setProgressAsIndeterminate();
        runner.finishProcess();
        builder.finishProgress();
      }
    }
  }
}
