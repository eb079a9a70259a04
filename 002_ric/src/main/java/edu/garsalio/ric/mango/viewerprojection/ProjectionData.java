/*
 * Holds a list of float arrays with a max and min, set and read through plain accessors; nothing
 * here keeps the bounds in step with the data.
 */
package edu.garsalio.ric.mango.viewerprojection;

import java.util.Vector;

public class ProjectionData {
	
	private Vector<float[]>data;
	private float max, min;
	
	public Vector<float[]> getData(){
		return data;
	}
	
	public float getMax(){
		return max;
	}
	
	public float getMin(){
		return min;
	}
	
	public void setData(Vector<float[]> data_in){
		data=data_in;
	}
	
	public void setMax(float max_in){
		max=max_in;
	}
	
	public void setMin(float min_in){
		min=min_in;
	}

}
