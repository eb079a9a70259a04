/*
 * Runs an Operation over the current volume, either on the calling thread or on a background
 * thread, and hands back the combined result. The constructor decides how many worker threads to
 * use and deals the eight sections among them. start() launches one OperationThread per worker,
 * each feeding results back through addResult, then waits for them all; the collected list then
 * goes to the operation's accumulate. Both run paths check testProcessValidity before any work,
 * and a progress meter is shown while the work runs.
 */
package edu.garsalio.ric.volume.operations;

import edu.garsalio.ric.mango.ProgressMeter;
import edu.garsalio.ric.mango.platform.Platform;
import edu.garsalio.ric.mango.viewerslice.VolumeManager;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.SwingWidgetUtilities;
import edu.garsalio.ric.volume.ImageBounds;
import edu.garsalio.ric.volume.ImageVolume;
import edu.garsalio.ric.volume.Volume;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

public class OperationBuilder <T>
{
    private ProgressMeter progressBar;
    /**
     * Falls back to the base volume when the manager has no current volume; this is the volume
     * handed to the listener.
     */
    private Volume volumeCurrent;
    
    /**
     * Shared by all worker threads and filled only through the synchronized addResult, in arrival
     * order rather than section order.
     */
    private final List<T> results;
    private final Operation<T> runner;
    private final VolumeManager volumeManager;
    
    /**
     * Thread count, capped at OCTANTS_MAX_THREADS; for example, 12 processors give 8 threads and 4
     * processors give 4.
     */
    private final int numProcessors;
    private final int[] numProcessesPerThread;
    
    public final static int OCTANTS_MAX_THREADS = 8;
    public final static int OCTANTS_NUM = 8;
    
    public OperationBuilder(VolumeManager volumeManager, Operation<T> runner)
    {
        this.volumeManager = volumeManager;
        this.runner = runner;
        
        Volume volumeBase = (Volume)volumeManager.getBaseVolume();
        volumeCurrent = (Volume)volumeManager.getCurrentVolume();
        if(volumeCurrent == null)
        {
            volumeCurrent = volumeBase;
        }
        
        int numProcessorsTotal = Platform.PROCESSOR_COUNT;
        
        //can specify max number of threads to use
        numProcessors = Math.min(numProcessorsTotal, OCTANTS_MAX_THREADS);
        
        numProcessesPerThread = new int[numProcessors];
        
        results = new ArrayList<T>();
        // Deals the eight sections round-robin, so the entries always sum to OCTANTS_NUM: with 3
        // threads the counts are 3, 3 and 2.
        for(int ctr = 0; ctr < OCTANTS_NUM; ctr++)
        {
            numProcessesPerThread[ctr%numProcessesPerThread.length]++;
        }
    }
    
    public Volume getVolume()
    {
        return volumeCurrent;
    }
    
    public void runAsynchronously(final OperationListener listener)
    {
        if(!runner.testProcessValidity())
        {
            volumeManager.showErrorMessage("Operation could not run!", "Operation Error");
        }
        else
        {
            // The listener is called on this worker thread, not on the Swing event thread, once
            // every section has finished.
            Thread workThread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    start();
                    listener.operationFinished(runner.accumulate(results), volumeCurrent);
                }
            }, "OctantOpBuilder.runAsynchronously() Thread");
            workThread.start();
        }
    }
    
    public T runSynchronously()
    {
        if(!runner.testProcessValidity())
        {
            volumeManager.showErrorMessage("Operation could not run!", "Operation Error");
            return null;
        }
        
        start();
        
        return runner.accumulate(results);
    }
    
    /**
     * Synchronized because several OperationThreads call it at once; null results are dropped, so
     * an operation whose process returns null leaves the list empty.
     */
    protected synchronized void addResult(T result)
    {
        if(result != null)
        {
            results.add(result);
        }
    }
    
    private void finishProgress()
    {
        if(progressBar != null)
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    progressBar.setValue(progressBar.getMax());
                    progressBar.setIndeterminateMode(false);
                }
            });
        }
    }
    
    private void start()
    {
        int processIndex = 0;
        List<OperationThread<T>> threadList = new ArrayList<OperationThread<T>>();
        
        startProgress();
        
        // With one thread, a single pass covers everything: section 0 supplies the bounds object
        // and its time range, and its x, y and z ranges are widened to the full base volume.
        if(numProcessors == 1)
        {
            ImageBounds bounds = runner.getSectionBounds(0); //just grabs current frame
            ImageBounds boundsVol = getVolumeBounds();
            bounds.setRangeX(boundsVol.getMinX(), boundsVol.getMaxX());
            bounds.setRangeY(boundsVol.getMinY(), boundsVol.getMaxY());
            bounds.setRangeZ(boundsVol.getMinZ(), boundsVol.getMaxZ());
            addResult(runner.process(bounds));
        }
        else
        {
            // Section indices are handed out consecutively; with 3 threads the threads get
            // {0,1,2}, {3,4,5} and {6,7}.
            for(int ctr = 0; ctr < numProcessors; ctr++)
            {
                int[] processes = new int[numProcessesPerThread[ctr]];
                for(int ctrP = 0; ctrP < processes.length; ctrP++)
                {
                    processes[ctrP] = processIndex++;
                }
                
                OperationThread<T> workThread = new OperationThread<T>(this, runner, processes);
                threadList.add(workThread);
                workThread.start();
            }
            
            // Joining every thread ensures all results are in before the progress bar completes
            // and accumulate runs.
            for(OperationThread<T> thread : threadList)
            {
                try
                {
                    thread.join();
                }
                catch(InterruptedException ex)
                {
                    AppLogger.error(ex);
                }
            }
        }
        
        finishProgress();
    }
    
    private void startProgress()
    {
        if(volumeManager != null)
        {
            progressBar = volumeManager.makeProgressMeter();
            SwingWidgetUtilities.invokeLaterSafely(new Runnable()
            {
                @Override
                public void run()
                {
                    progressBar.setDescription("Calculating...");
                    progressBar.start(0, 0, 100, true);
                    progressBar.setIndeterminateMode(true);
                }
            });
        }
    }
    
    /**
     * Inclusive bounds of the whole base volume; a 64x64x30 volume gives x 0..63, y 0..63 and z
     * 0..29, with time fixed at the current series point.
     */
    private ImageBounds getVolumeBounds()
    {   
        ImageVolume volumeBase = volumeManager.getBaseVolume();
        int xDim = volumeBase.getXDim();
        int yDim = volumeBase.getYDim();
        int zDim = volumeBase.getZDim();
        ImageBounds bounds = new ImageBounds(0, xDim-1, 0, yDim-1, 0, zDim-1);
        if(bounds != null)
        {
            bounds.setRangeT(volumeBase.getCurrentSeriesPoint(), volumeBase.getCurrentSeriesPoint());
        }
        return bounds;
    }
}
