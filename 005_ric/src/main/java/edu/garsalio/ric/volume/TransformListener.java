/*
 * Callback told when a transform changes, with its source and a recenter flag.
 */
package edu.garsalio.ric.volume;

public interface TransformListener {
    public void transformChanged(Object source, boolean recenterScreen);
}
