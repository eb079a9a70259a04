/*
 * Holds mutable display settings for a projection: a color table name, min and max display values
 * and an animating flag. setOptions and the copy constructor copy each of these four fields from
 * another instance.
 */
package edu.garsalio.ric.visualization.projection.appearance;

public class ProjectionOptions {
	private double min;
	private double max;
	private String colorTable;
	private boolean animating;	
	
	public ProjectionOptions(String colorTable, double min, double max, boolean animating){
		this.colorTable = colorTable;		
		this.min = min;
		this.max = max;
		this.animating = animating;
	}
	
	public ProjectionOptions(ProjectionOptions that){
		setOptions(that);
	}
	
	/**
	 * Copies into this instance rather than swapping references, so every holder of this object
	 * sees the new values at once.
	 */
	public void setOptions(ProjectionOptions options){
		this.colorTable = options.colorTable;
		this.min = options.min;
		this.max = options.max;
		this.animating = options.animating;
	}
	
	public double getMin(){
		return min;
	}
	
	public void setMin(double min){
		this.min = min;
	}
	
	public double getMax(){
		return max;
	}
	
	public void setMax(double max){
		this.max = max;
	}
	
	public String getColorTable(){
		return colorTable;
	}
	
	public void setColorTable(String colorTable){
		this.colorTable = colorTable;
	}
	
	public boolean isAnimating(){
		return animating;
	}
	
	public void setAnimating(boolean animating){
		this.animating = animating;
	}
}
