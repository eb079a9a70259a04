package edu.garsalio.ric.mango;

/**
 * Plain holder with public fields; the no-argument constructor leaves isSurfaceOnly false.
 */
public class ToolBoxState
{
	public BasicViewer viewer;	
	public ScreenVolume baseVol, screenVol;
	
	/**The timepoint the user has chosen to display.*/
	public int currentTimepoint;
	
	/**The overlay that the user has chosen to display.*/	
	public int overlay;
	
	public boolean isSurfaceOnly;
	
	public ToolBoxState()
	{
	}
	
	public ToolBoxState(boolean isSurfaceOnly)
	{
		this.isSurfaceOnly = isSurfaceOnly;
	}
}
