/*
 * Callbacks an OctantBuilder drives: a go/no-go check, per-octant work, then one finishing call.
 */
package edu.garsalio.ric.mango.viewersurface.operations.building;

public interface OctantRunner {
    public boolean testProcess();
    public void process(int numProcesses, int threadNum, int processInThread, int octant);
    public void finishProcess(boolean sync);
}
