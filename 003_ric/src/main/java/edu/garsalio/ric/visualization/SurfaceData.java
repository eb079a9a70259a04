package edu.garsalio.ric.visualization;

import edu.garsalio.ric.volume.Coordinate;

import java.nio.FloatBuffer;
import java.util.Vector;

import javax.media.j3d.J3DBuffer;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Contains %surface data (points, normals, triangles), possibly rotation, color info, etc.
 * 
 * This data can be generated from MANGO surface components, from reading different surface 
 * format file types, or from a stream/socket type of data coming in.
 * 
 * (The functions with float[] arrays as input support data that was streamed as float[] arrays 
 * instead of FloatBuffer objects.)
 * 
 */
public class SurfaceData{
	
	/**
	 * A surface holds either J3DBuffer data (these fields) or float[] data (pointsArray,
	 * normalsArray), depending on the constructor. The getters check the arrays first and fall
	 * back to the buffers only when the arrays are null.
	 */
	private J3DBuffer pointsBuffer, normalsBuffer;
	private FloatBuffer pointsFloatBuffer, normalsFloatBuffer;
	private float[] pointsArray, normalsArray;
	private Vector<SurfaceOverlay> overlays;
	private ShapeData[] shapes;
	private Coordinate origin;
	
	/**
	 * If triangles is just an array of indices:
	 * 
	 * triangles[ 0 ] is the first index, triangles[ 1 ] is the second index, etc.
	 * 
	 * points[ triangles[ 0 ] ][ 0 ], points[ triangles[ 0 ] ][ 1 ], and points[ triangles[ 0 ] ][ 2 ]
	 * are the x,y,z values of the first point in the triangle, etc.
	 * 
	 * If triangles is an array of triangle strip counts:
	 * 
	 * triangles[ n ] is the number of points in triangle strip n; the strips use
	 * consecutive points.
	 * 
	 * (Note that in this case the strip counts must be converted into triangle indices
	 * before passing into the 3D surface render object.)
	 */
	private int triangleData[];
	private float[] rotationTransform;
	private float[] zoomTransform;
	private float[] zoomScrollTransform;
	private float[] translateTransform;

	private float[] colorArray;
	
	private float scalarMin, scalarMax;
	
	private float[] voxelDims;
	private int[] imageDims;
	
	private boolean isIndices;
	
	private String surfaceName;
	
	private String formatString;
	
	/**
	 * @param points points[ n ][ 0 ] is the x-value of point n
	 * @param normals normals[ n ][ 0 ] is the x-value of normal n
	 * @param triangles triangle[ n ] is the "n" value, points[ n ]
	 * @param isIndices true if triangles is an array of indices (i.e. [0,1,2,3,4,5,...] for (0,1,2) (3,4,5)...
	 * 				otherwise, is strip counts (like J3D3S triangle strips)
	 */
	public SurfaceData( J3DBuffer points, J3DBuffer normals, int[] triangles, boolean isIndices ) {
		
		this.pointsBuffer = points;
		this.normalsBuffer = normals;
		// The J3DBuffer must wrap a FloatBuffer, or this cast throws ClassCastException.
		this.pointsFloatBuffer = (FloatBuffer)points.getBuffer();
		this.normalsFloatBuffer = (FloatBuffer)normals.getBuffer();
		
		this.triangleData = triangles;
		
		this.isIndices = isIndices;
		
	}
	
	/**
	 * @param points points[ n ][ 0 ] is the x-value of point n
	 * @param normals normals[ n ][ 0 ] is the x-value of normal n
	 * @param triangles triangle[ n ] is the "n" value, points[ n ]
	 * @param rotationTransform transform of the surface relative to the saved volume
	 * @param isIndices true if triangles is an array of indices (i.e. [0,1,2,3,4,5,...] for (0,1,2) (3,4,5)...
	 * 				otherwise, is strip counts (like J3D3S triangle strips)
	 */
	public SurfaceData( J3DBuffer points, J3DBuffer normals, int[] triangles, float[] rotationTransform, boolean isIndices ) {
		
		this( points, normals, triangles, isIndices );
		this.rotationTransform = rotationTransform;
		
	}
	
	/**
	 * @param points points[ n ][ 0 ] is the x-value of point n
	 * @param normals normals[ n ][ 0 ] is the x-value of normal n
	 * @param triangles triangle[ n ] is the "n" value, points[ n ]
	 * @param rotationTransform transform of the surface relative to the saved volume
	 * @param name name of surface
	 * @param isIndices true if triangles is an array of indices (i.e. [0,1,2,3,4,5,...] for (0,1,2) (3,4,5)...
	 * 				otherwise, is strip counts (like J3D3S triangle strips)
	 */
	public SurfaceData( J3DBuffer points, J3DBuffer normals, int[] triangles, float[] rotationTransform, String name, float[] colorArray, boolean isIndices ) {
		
		this( points, normals, triangles, rotationTransform, isIndices );
		this.surfaceName = name;
		this.colorArray = colorArray;
		
	}
	
	/**
	 * @param points points[ n ][ 0 ] is the x-value of point n
	 * @param normals normals[ n ][ 0 ] is the x-value of normal n
	 * @param triangles triangle[ n ] is the "n" value, points[ n ]
	 * @param rotationTransform transform of the surface relative to the saved volume
	 * @param colorArray should be length three for an array of color values without alpha
	 * @param name name of surface
	 * @param isIndices true if triangles is an array of indices (i.e. [0,1,2,3,4,5,...] for (0,1,2) (3,4,5)...
	 * 				otherwise, is strip counts (like J3D3S triangle strips)
	 */
	public SurfaceData( J3DBuffer points, J3DBuffer normals, int[] triangles, float[] rotationTransform, float[] zoomTransform, 
			float[] zoomScrollTransform, float[] translateTransform, String name, float[] colorArray, boolean isIndices ) {
		
		this( points, normals, triangles, rotationTransform, name, colorArray, isIndices );
		this.zoomTransform = zoomTransform;
		this.zoomScrollTransform = zoomScrollTransform;
		this.translateTransform = translateTransform;
		
	}
	
	//The following should be deprecated
	
	/**
	 * Use the ones with J3DBuffer input
	 */
	public SurfaceData( float[] points, float[] normals, int[] triangles, float[] rotationTransform, float[] zoomTransform, 
			float[] zoomScrollTransform, float[] translateTransform, String name, float[] colorArray, boolean isIndices ) {
		
		// This constructor leaves the J3DBuffer and FloatBuffer fields null, so getPointsBuffer
		// and getNormalsBuffer return null for this surface.
		this.pointsArray = points;
		this.normalsArray = normals;
		this.triangleData = triangles;
		
		this.isIndices = isIndices;
		
		this.rotationTransform = rotationTransform;
		this.surfaceName = name;
		this.colorArray = colorArray;
		this.zoomTransform = zoomTransform;
		this.zoomScrollTransform = zoomScrollTransform;
		this.translateTransform = translateTransform;
		this.zoomTransform = zoomTransform;
		this.zoomScrollTransform = zoomScrollTransform;
		this.translateTransform = translateTransform;
		
	}
	
	/**
	 * @return x,y,z value of the point at the array offset, i.e. offset=n gives a point
	 * 		for points[ n ][ 0 ], points[ n ][ 1 ], and points[ n ][ 2 ]
	 */
	public Point3d getPoint( Point3d point, int offset ) {
		
		//If from stream as float[]
		if( pointsArray != null ) {
			
			// offset indexes the flat x,y,z value list, not a point number. Point n starts at
			// offset 3*n, so point 2 reads values 6, 7 and 8.
			point.x = pointsArray[ offset ];
			point.y = pointsArray[ offset + 1 ];
			point.z = pointsArray[ offset + 2 ];
			
		}
		//If from J3DBuffer
		else {
			
			// The absolute get(int) leaves the buffer position unchanged, so reads never disturb
			// the buffer.
			point.x = pointsFloatBuffer.get( offset );
			point.y = pointsFloatBuffer.get( offset + 1 );
			point.z = pointsFloatBuffer.get( offset + 2 );
			
		}
		
		return point;
		
	}
	
	/**
	 * @return x,y,z value of the point at the array offset, i.e. offset=n gives a point
	 * 		for points[ n ][ 0 ], points[ n ][ 1 ], and points[ n ][ 2 ]
	 */
	public double[] getPoint( double[] point, int offset ) {
		
		//If from stream as float[]
		if( pointsArray != null ) {
			
			point[ 0 ] = pointsArray[ offset ];
			point[ 1 ] = pointsArray[ offset + 1 ];
			point[ 2 ] = pointsArray[ offset + 2 ];
			
		}
		//If from J3DBuffer
		else {
			
			point[ 0 ] = pointsFloatBuffer.get( offset );
			point[ 1 ] = pointsFloatBuffer.get( offset + 1 );
			point[ 2 ] = pointsFloatBuffer.get( offset + 2 );
			
		}
		
		return point;
		
	}
	
	public double getPointValue( int offset ) {
		// Returns one coordinate at a flat offset (x, y or z), not a whole point.
		return pointsArray != null ? pointsArray[ offset ] : pointsFloatBuffer.get( offset );
	}
	
	/**
	 * @return x,y,z value of the normal at the array offset, i.e. offset=n gives a normal
	 * 		for normals[ n ][ 0 ], normals[ n ][ 1 ], and normals[ n ][ 2 ]
	 */
	public Vector3d getNormal( Vector3d normal, int offset ) {
		
		//If from stream as float[]
		if( normalsArray != null ) {
			
			normal.x = normalsArray[ offset ];
			normal.y = normalsArray[ offset + 1 ];
			normal.z = normalsArray[ offset + 2 ];
			
		}
		//If from J3DBuffer
		else {

			normal.x = normalsFloatBuffer.get( offset );
			normal.y = normalsFloatBuffer.get( offset + 1 );
			normal.z = normalsFloatBuffer.get( offset + 2 );
			
		}
		
		return normal;
		
	}
	
	/**
	 * @return x,y,z value of the normal at the array offset, i.e. offset=n gives a normal
	 * 		for normals[ n ][ 0 ], normals[ n ][ 1 ], and normals[ n ][ 2 ]
	 */
	public double[] getNormal( double[] normal, int offset ) {
		
		//If from stream as float[]
		if( normalsArray != null ) {
			
			normal[ 0 ] = normalsArray[ offset ];
			normal[ 1 ] = normalsArray[ offset + 1 ];
			normal[ 2 ] = normalsArray[ offset + 2 ];
			
		}
		//If from J3DBuffer
		else {
			
			normal[ 0 ] = normalsFloatBuffer.get( offset );
			normal[ 1 ] = normalsFloatBuffer.get( offset + 1 );
			normal[ 2 ] = normalsFloatBuffer.get( offset + 2 );
			
		}
		
		return normal;
		
	}
	
	public double getNormalValue( int offset ) {
		return normalsArray != null ? normalsArray[ offset ] : normalsFloatBuffer.get( offset );
	}
	
	public J3DBuffer getPointsBuffer() {
		return pointsBuffer;
	}
	
	public J3DBuffer getNormalsBuffer() {
		return normalsBuffer;
	}
	
	public float[] getPointsArray() {
		return pointsArray;
	}
	
	public float[] getNormalsArray() {
		return normalsArray;
	}
	
	/**
	 * @return number of point values (three per point)
	 */
	public int getNumPointValues() {
		// This is a count of values, not points. Divide by three for the point count: a limit of
		// 30 means 10 points.
		return pointsArray != null ? pointsArray.length : pointsFloatBuffer.limit();
	}

	/**
	 * Returns the stored array itself, so changes made by the caller change this surface.
	 */
	public int[] getTriangles() {
		return triangleData;
	}

	/**
	 * Same array as getRotationTransform.
	 */
	public float[] getTransform() {
		return rotationTransform;
	}
	
	public float[] getRotationTransform() {
		return rotationTransform;
	}
	
	public float[] getZoomTransform() {
		return zoomTransform;
	}
	
	/**
	 * @return the zoomScrollTransform
	 */
	public float[] getZoomScrollTransform() {
		return zoomScrollTransform;
	}

	public float[] getTranslationTransform() {
		return translateTransform;
	}

	public boolean isIndices() {
		return isIndices;
	}
	
	public String getName() {
		return surfaceName;
	}
	
	public float[] getColor() {
		return colorArray;
	}
	
	public Vector<SurfaceOverlay> getSurfaceOverlays() {
		return overlays;
	}
	
	public void setSurfaceOverlays( Vector<SurfaceOverlay> overlays ) {
		this.overlays = overlays;
	}
	
	/**
	 * Stored as given. Both values stay 0 until this is called.
	 */
	public void setScalarRange( float min, float max ) {
		scalarMin = min;
		scalarMax = max;
	}
	
	/**
	 * @return the scalarMin
	 */
	public float getScalarMin() {
		return scalarMin;
	}

	/**
	 * @return the scalarMax
	 */
	public float getScalarMax() {
		return scalarMax;
	}

	public ShapeData[] getShapeData() {
		return shapes;
	}
	
	public void setShapeData( ShapeData[] shapes ) {
		this.shapes = shapes;
	}
	
	/**
	 * If this SurfaceData object was setup with the strip count array triangle data 
	 * format for triangles, this method converts to the indices format handled by 
	 * the surface render classes.
	 * 
	 */
	public void convertStripCountsToIndices() {
		
		// Already in index form. This check also makes repeated calls do nothing, since the flag
		// is set at the end.
		if( isIndices )
			return;
		
		//NOTE, this code assumes each strip uses the points following those of the previous strip,
		//	with the winding order alternating from one triangle of a strip to the next
		
		//Figure out the necessary size of the new array of indices based on the strip counts array
		int[] newTriangleData = null;
		int numIndices = 0;
		// A strip of k points gives k-2 triangles of 3 indices each. Strips with fewer than 3
		// points give none. Counts [4,5] need (2+3)*3 = 15 indices.
		for( int ctrS = 0 ; ctrS < triangleData.length ; ctrS++ ) {
			//If 3 or more points in the triangle strip
			if( triangleData[ ctrS ] >= 3 )
				numIndices += ( triangleData[ ctrS ] - 2 ) * 3;
		}
		
		newTriangleData = new int[ numIndices ];
		
		//Set the new indices array from the old array
		int ctrNew = 0, counter = 0;
		for( int ctrS = 0 ; ctrS < triangleData.length ; ctrS++ ) {
			
			int pointCount = triangleData[ ctrS ];
			
			//If 3 or more points in the triangle strip
			if( pointCount >= 3 ) {
				
				// counter now points at the strip's third point, the last vertex of its first
				// triangle. By the end of a strip of k points it has advanced by k in total, so
				// the next strip starts right after it.
				counter += 2;
				
				int stripCounter = 0;
				
				for( int ctrC = 2 ; ctrC < pointCount ; ctrC++ ) {
					
					// The first two indices of every odd triangle are swapped so all triangles
					// keep the same winding. Counts [4,3] give (0,1,2), (2,1,3), then (4,5,6).
					if( stripCounter % 2 == 0 ) {
						newTriangleData[ ctrNew++ ] = counter - 2;
						newTriangleData[ ctrNew++ ] = counter - 1;
						newTriangleData[ ctrNew++ ] = counter;
					}
					else {
						newTriangleData[ ctrNew++ ] = counter - 1;
						newTriangleData[ ctrNew++ ] = counter - 2;
						newTriangleData[ ctrNew++ ] = counter;
					}
					
					stripCounter++;
					counter++;
				}
			}
		}
		
		//Set the new data
		triangleData = newTriangleData;
		// triangleData is replaced, not edited in place. Arrays already returned by getTriangles
		// still hold the strip counts.
		isIndices = true;
	}
	
	public void setVoxelDims( float[] voxelDims ) {
		this.voxelDims = voxelDims;
	}
	
	/**
	 * @return the voxelDims
	 */
	public float[] getVoxelDims() {
		return voxelDims;
	}
	
	public void setImageDims( int[] imageDims ) {
		this.imageDims = imageDims;
	}

	/**
	 * @return the imageDims
	 */
	public int[] getImageDims() {
		return imageDims;
	}

	/**
	 * @param origin the origin to set
	 */
	public void setOrigin(Coordinate origin) {
		this.origin = origin;
	}

	/**
	 * @return the origin
	 */
	public Coordinate getOrigin() {
		return origin;
	}

	/**
	 * @return the format
	 */
	public String getFormat() {
		return formatString;
	}

	/**
	 * @param format the format to set
	 */
	public void setFormat(String format) {
		this.formatString = format;
	}
	
}
