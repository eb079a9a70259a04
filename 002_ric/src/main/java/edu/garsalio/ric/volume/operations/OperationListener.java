/*
 * Callback that receives the combined result and the volume it was computed on.
 */
package edu.garsalio.ric.volume.operations;

import edu.garsalio.ric.volume.ImageVolume;

public interface OperationListener
{
    public void operationFinished(Object result, ImageVolume volume);
}
