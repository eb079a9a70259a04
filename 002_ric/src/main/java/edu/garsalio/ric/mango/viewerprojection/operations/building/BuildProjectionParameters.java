/*
 * Mutable holder for output voxel spacing, rotation axis, projection plane, rank statistic and
 * smoothness that drive projection building.
 */
package edu.garsalio.ric.mango.viewerprojection.operations.building;

public class BuildProjectionParameters
{
	public float resX;
	public float resY;
	public float resZ;
	
	public int axisOfRotation;
	
	public int planeOfProjection;
	
	public int rankType;
	
	public int smoothness;
	
	public BuildProjectionParameters()
	{
		
	}
}
