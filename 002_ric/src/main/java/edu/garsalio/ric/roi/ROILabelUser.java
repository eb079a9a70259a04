/*
 * Single no-argument callback, labelChanged, for reacting to label changes.
 */
package edu.garsalio.ric.roi;

public interface ROILabelUser {
	public void labelChanged();
}
