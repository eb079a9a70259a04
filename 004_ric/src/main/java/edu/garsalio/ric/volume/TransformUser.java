package edu.garsalio.ric.volume;

/**
 * An object that uses a transform and is told when the transform is removed.
 */
public interface TransformUser {

	public void transformRemoved();
}
