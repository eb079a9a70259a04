/*
 * Worker thread that processes its assigned section indices in order, asking the operation for
 * each section's bounds and passing each result back to the builder.
 */
package edu.garsalio.ric.volume.operations;

public class OperationThread<T> extends Thread
{
    private final OperationBuilder<T> builder;
    private final Operation<T> runner;
    private final int[] processIndices;
    
    protected OperationThread(OperationBuilder<T> builder, Operation<T> runner, int[] processIndices)
    {
        this.builder = builder;
        this.runner = runner;
        this.processIndices = processIndices;
    }
    
    @Override
    public void run()
    {
        for(int processIndice : processIndices)
        {
            builder.addResult(runner.process(runner.getSectionBounds(processIndice)));
        }
    }
}
