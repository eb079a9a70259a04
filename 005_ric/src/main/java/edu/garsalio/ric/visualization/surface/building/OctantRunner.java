/*
 * Work callbacks: testProcess gates a build, process runs one slot, and finishProcess completes
 * the build once.
 */
package edu.garsalio.ric.visualization.surface.building;

public interface OctantRunner {
  boolean testProcess();
  void process(int processCount, int threadIndex, int processIndex);
  void finishProcess();
}
