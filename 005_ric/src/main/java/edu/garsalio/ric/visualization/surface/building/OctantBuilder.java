/*
 * Splits an eight-octant surface build across worker threads, counts finished octants and
 * optionally drives a progress bar on the Swing event thread. start asks the runner whether there
 * is work. If there is, it launches one worker per usable processor, each with a fixed number of
 * slots. If not, it finishes at once. Workers report each slot through the synchronized counter,
 * and the one that brings it to eight runs the finish step.
 */
package edu.garsalio.ric.visualization.surface.building;

import edu.garsalio.ric.utilities.ProgressBar;
import edu.garsalio.ric.visualization.surface.SurfaceRenderer;

import javax.swing.SwingUtilities;

public class OctantBuilder {

  private final int numProcessorsTotal;
  private final int numProcessors;
  private int numProcessesPerThread;

  private int octantsProcessed;
  private final OctantRunner runner;
  private ProgressBar progressBar;

  public static final int NUM_OCTANTS = 8;
  public static final int MAX_THREADS = 8;

  public OctantBuilder(OctantRunner runner, boolean manageProgress) {
    this.runner = runner;

    numProcessorsTotal = Runtime.getRuntime().availableProcessors();
    numProcessors = Math.min(numProcessorsTotal, MAX_THREADS);
    // Ceiling division makes numProcessors times numProcessesPerThread cover at least eight slots;
    // for example, 3 processors give 8/3 = 2, rounded up to 3.
    numProcessesPerThread = MAX_THREADS / numProcessors;

    // ceiling
    if ((MAX_THREADS % numProcessors) != 0) {
      numProcessesPerThread++;
    }

    if (manageProgress) {
      progressBar = new ProgressBar(SurfaceRenderer.progressBarListener, "Building Surface");
      progressBar.setForceStart();
      progressBar.init(0, 0, NUM_OCTANTS);
    }
  }

  public void start() {
    if (runner.testProcess()) {
      for (int ctr = 0; ctr < numProcessors; ctr++) {
        OctantBuilderThread workThread = new OctantBuilderThread(this, runner, ctr, numProcessesPerThread);
        workThread.start();
      }
    } else {
      runner.finishProcess();
      finishProgress();
    }
  }

  /**
   * Resets the count on success so the builder can run again; because it is synchronized, only one
   * caller sees true per round.
   */
  public synchronized boolean checkDoneStatus() {
    if (octantsProcessed == NUM_OCTANTS) {
      octantsProcessed = 0;
      return true;
    }
    return false;
  }

  /**
   * Workers run off the Swing thread, so the bar update is posted with invokeLater.
   */
  public synchronized void incrementOctantProcessedCount() {
    octantsProcessed++;

    if (progressBar != null) {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          progressBar.setValue(octantsProcessed);
        }
      });
    }
  }

  public void setProgressAsIndeterminate() {
    if (progressBar != null) {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          progressBar.setIndeterminateMode(true);
        }
      });
    }
  }

  /**
   * Also reached from start when testProcess refuses, so the bar still ends at its maximum.
   */
  public void finishProgress() {
    if (progressBar != null) {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          progressBar.setValue(progressBar.getMax());
        }
      });
    }
  }
}
