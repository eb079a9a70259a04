/*
 * Holds public mutable fields grouping a viewer, two screen volumes, an overlay index and a
 * surface-only flag.
 */
package edu.garsalio.ric.mango;

public class ToolBoxState {

	public OrthogonalViewer viewer;
	public ScreenVolume baseVol;
	public ScreenVolume screenVol;
	public int overlay;
	public boolean isSurfaceOnly;

	public ToolBoxState() {}

	public ToolBoxState(boolean isSurfaceOnly) {
		this.isSurfaceOnly=isSurfaceOnly;
	}
	
}
