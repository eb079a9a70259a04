/*
 * Cuts triangle meshes with planes and traces paths across them. sliceShape reads triangles from a
 * flat vertex array or from a SurfaceData index list, optionally transforms them, and splits each
 * one against an axis-aligned plane through cutLoc. It returns the triangles on the chosen side;
 * on request, the boundary segments collected during the split are joined by createPolygons,
 * triangulated with GeometryInfo and appended as a cap. findSurfaceLine collects boundary segments
 * against an arbitrary plane through start, end and a third point, walks them into a closed loop,
 * and returns one arc between start and end as pairs of line endpoints. Both paths share the
 * position, winding and triangle helpers, and every scratch object belongs to a single call.
 */
package edu.garsalio.ric.visualization;

import com.sun.j3d.utils.geometry.GeometryInfo;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import javax.media.j3d.Transform3D;
import javax.media.j3d.TriangleArray;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector4d;

/**
 * Contains static methods for cutting multiple slices of 3D shapes and the creation of those to remove and
 * keep.  
 */
public class SurfaceTools
{
  /**
   * Axis selectors for sliceShape; each value is also the index of that coordinate (x, y, z) in
   * the coordinate arrays, and sliceShape uses it that way.
   */
  public static final int SLICE_X = 0;
  public static final int SLICE_Y = 1;
  public static final int SLICE_Z = 2;
  
  /**
   * The maximum distance from the start and end point where a normal vector can still be included.
   * Measured in voxel widths.
   */
  public static final double PROXIMITY_FACTOR = 3;
  
  /**
   * Takes a cut line and cuts away parts of a 3D image.  
   * 
   * @param pointData point data in a 3D array
   * @param t3d transform relative to model
   * @param cutLoc center cut point
   * @param axis plane that the image will be cut on
   * @param isPos take positives side of the axis
   * @param doCutSurface create a cut plane
   * @return array of points that are grouped into groups of 3, which consistute a triangle
   */
  public static Point3f[] sliceShape(Point3f[] pointData,Transform3D t3d,Point3d cutLoc,int axis,boolean isPos,boolean doCutSurface)
  {
    // Delegates with no SurfaceData, so the flat array is read three points per triangle.
    return sliceShape(pointData,null,t3d,cutLoc,axis,isPos,doCutSurface);
  }
  
  /**
   * ibid
   * 
   * @param s SurfaceData object to determine point data
   * @param t3d
   * @param cutLoc
   * @param axis
   * @param side
   * @param doCutSurface
   * @return 
   */
  public static Point3f[] sliceShape(SurfaceData s,Transform3D t3d,Point3d cutLoc,int axis,boolean side,boolean doCutSurface)
  {
    // Delegates with no point array, so the SurfaceData index list supplies the triangles.
    return sliceShape(null,s,t3d,cutLoc,axis,side,doCutSurface);
  }  
  
  /**
   * ibid
   * 
   * @param pointData
   * @param s
   * @param t3d
   * @param cutLoc
   * @param axis
   * @param isPos
   * @param doCutSurface
   * @return 
   */
  public static Point3f[] sliceShape(Point3f[] pointData,SurfaceData s,Transform3D t3d,Point3d cutLoc,int axis,boolean isPos,boolean doCutSurface)
  {
    // If SurfaceData is given, then get triangles and use SurfaceData values.
    
    int[] triangles=null;
    // Exactly one source is read: when s is non-null, pointData is ignored; otherwise pointData
    // must be non-null and its length a multiple of three.
    boolean useSurfaceData=s!=null;
    int triangleCtrMax;
    
    if (useSurfaceData)
    {
      // Strip-count data is converted before getTriangles is read, because the loop below consumes
      // that array three indices per triangle.
      if (!s.isIndices())
      {
        s.convertStripCountsToIndices();
      }
      triangles=s.getTriangles(); 
      // The loop bound counts indices, not triangles, which matches the step of three in the main
      // loop.
      triangleCtrMax=triangles.length;
    }
    else
    {
      triangleCtrMax=pointData.length;
    }
    
    // These are unit normals along -axis and +axis, so axis must be 0, 1 or 2; the normal of the
    // kept side later decides the winding of the cap triangles.
    double[] axisPosArray=new double[3];
    axisPosArray[axis]=-1;    
    Vector3d negNormal=new Vector3d(axisPosArray);
    
    axisPosArray=new double[3];
    axisPosArray[axis]=1; 
    Vector3d posNormal=new Vector3d(axisPosArray);
    
    double[] cutLocArray=new double[3];
    // Only cutLocArray[axis] is used, so the other two coordinates of cutLoc do not affect the
    // cut.
    cutLoc.get(cutLocArray);
    
    // Other variables used
    double[][] triangle=new double[3][3];
    // These are the output lists for the two sides, three Point3f per triangle; edgeLineSegments
    // gathers where the mesh meets the plane, and as a set it keeps one copy of segments that
    // LineSegment.equals treats as equal.
    Vector<Point3f> validTrianglesNeg=new Vector<Point3f>();
    Vector<Point3f> validTrianglesPos=new Vector<Point3f>();
    HashSet<LineSegment> edgeLineSegments=new HashSet<LineSegment>();
    
    // Other reusable variables
    Point3d[] pointsToTriangulate=new Point3d[4];    
    Point3d[] triangleNew=new Point3d[3];
    Point3d[] triNew=new Point3d[3];
    Point3d[] triOld=new Point3d[3];
    // Scratch points and vectors are reused for every triangle; addTriangle copies vertices into
    // new Point3f objects, so overwriting these later never alters stored output.
    Point3d pointA=new Point3d();
    Point3d pointB=new Point3d();
    Point3d pointC=new Point3d();
    Point3d pointD=new Point3d();
    Point3d pointE=new Point3d();
    Point3d pointF=new Point3d();
    Point3d pointG=new Point3d();
    Point3d pointH=new Point3d();
    Point3d pointI=new Point3d();
    Vector3d cpA=new Vector3d();
    Vector3d cpB=new Vector3d();
    Vector3d cpC=new Vector3d();
    Vector3d cpD=new Vector3d();
    
    for (int ctr=0;ctr<triangleCtrMax;ctr+=3)
    {
      
      // Turn some variables into triangle array
      
      for (int ctrT=0;ctrT<3;ctrT++)
      {        
        double x,y,z;
        
        if (useSurfaceData)
        {
          // Each index names a vertex whose three coordinates start at index*3 in the flat value
          // array; vertex 5, for example, reads values 15, 16 and 17.
          int index=triangles[ctr+ctrT];
          int offset=index*3;     
          x=s.getPointValue(offset);
          y=s.getPointValue(offset+1);
          z=s.getPointValue(offset+2);
        }
        else
        {
          int index=ctr+ctrT;
          x=pointData[index].x;
          y=pointData[index].y;
          z=pointData[index].z;
        }
        
        // With a transform, every vertex is mapped before it is classified, so cutLoc is taken in
        // the transformed space.
        if (t3d!=null)
        {
          pointH.x=x;
          pointH.y=y;
          pointH.z=z;
          t3d.transform(pointH,pointI);
          x=pointI.x;
          y=pointI.y;
          z=pointI.z;
        }
        
        triangle[ctrT][0]=x;
        triangle[ctrT][1]=y;
        triangle[ctrT][2]=z;
      }
      
      // Is the triangle degenerate?
      
      double area=SurfaceMeasurement.calculateArea(triangle);
      // Zero-area triangles are skipped on both sides, since their cross product is zero and gives
      // fixOrder no direction to compare.
      if (area!=0)
      {
        // The code encodes side counts: one, two or three vertices below give -2, -6 and -14,
        // above give 2, 6 and 14, and on-plane vertices add 0. The sum picks the branch; two below
        // and one above, for example, is -6+2=-4. A triangle wholly in the plane returns
        // Integer.MIN_VALUE, matches no branch and is dropped.
        int pos=positionRelativeToAxis(triangle,cutLocArray[axis],axis);

        if (pos==-14)  // 3 points in neg
        {
          addTriangle(validTrianglesNeg,triangle);
        }
        else if (pos==-6) // 2 points in neg, 1 in plane
        {
          addTriangle(validTrianglesNeg,triangle);
        }
        else if (pos==-2) // 1 point in neg, 2 in plane
        {
          // In the -2 case an edge lies in the plane, and its two vertices form a cap boundary
          // segment; the 1e-6 tolerance here is looser than the exact comparison that chose the
          // branch.
          LineSegment ls=new LineSegment();

          for (int ctrP=0;ctrP<3;ctrP++)
          {
            if (Math.abs(triangle[ctrP][axis]-cutLocArray[axis])<.000001)
            {
              ls.addPoint(new Point3d(triangle[ctrP][0],triangle[ctrP][1],triangle[ctrP][2]));            
            }
          }
          addTriangle(validTrianglesNeg,triangle);
          edgeLineSegments.add(ls);
        }
        else if (pos==-4) // 2 points in neg, 1 in pos
        {
          // In the -4 case, with two vertices below and one above, each edge going from below to
          // above or from above to below is cut where it meets the plane. The two cut points form
          // the segment, the lower part becomes a quadrilateral and the upper part a triangle.
          LineSegment ls=new LineSegment();
          int triangulateIndex=0;
          int triangleNewIndex=0;
          
          for (int ctrP=0;ctrP<3;ctrP++)
          {
            if ((triangle[ctrP][axis]<cutLocArray[axis]) && (triangle[(ctrP+1)%3][axis]>cutLocArray[axis]))
            {
              //alpha=ratio of distances between a point on the line connecting the two points with 
              //    one point in neg side and another on the pos side and the cutLoc value / the total 
              //    distance between the two points
              double alpha=Math.abs(triangle[ctrP][axis]-cutLocArray[axis])/
                           Math.abs(triangle[ctrP][axis]-triangle[(ctrP+1)%3][axis]);
              
              pointA.set(triangle[ctrP][0],triangle[ctrP][1],triangle[ctrP][2]);              
              pointB.set(triangle[(ctrP+1)%3][0],triangle[(ctrP+1)%3][1],triangle[(ctrP+1)%3][2]);            
              // interpolate gives A+alpha*(B-A); with A at 1 on the axis, the plane at 3 and B at
              // 5, alpha is 2/4 = 0.5 and C is the midpoint, on the plane.
              pointC.interpolate(pointA,pointB,alpha);
              
              ls.addPoint(new Point3d(pointC));
              // Copies are stored because pointA to pointC are reused for the next edge and then
              // reset to the original vertices. For vertex order below, above, below, the quad
              // becomes v0, C01, C12, v2 and the triangle C01, v1, C12.
              pointsToTriangulate[triangulateIndex++]=new Point3d(pointA);
              pointsToTriangulate[triangulateIndex++]=new Point3d(pointC);
              triangleNew[triangleNewIndex++]=new Point3d(pointC);
              triangleNew[triangleNewIndex++]=new Point3d(pointB);
            }
            else if ((triangle[ctrP][axis]>cutLocArray[axis]) && (triangle[(ctrP+1)%3][axis]<cutLocArray[axis]))
            {
              //alpha=ratio of distances between a point on the line connecting the two points with one 
              //  point in neg side and another on the pos side and the cutLoc value / the total 
              //  distance between the two points
              double alpha=Math.abs(triangle[ctrP][axis]-cutLocArray[axis])/
                           Math.abs(triangle[ctrP][axis]-triangle[(ctrP+1)%3][axis]);
              
              pointA.set(triangle[ctrP][0],triangle[ctrP][1],triangle[ctrP][2]);              
              pointB.set(triangle[(ctrP+1)%3][0],triangle[(ctrP+1)%3][1],triangle[(ctrP+1)%3][2]);            
              pointC.interpolate(pointA,pointB,alpha);            
              
              ls.addPoint(new Point3d(pointC));
              // On an above-to-below edge, the quad gains the cut point and the lower end B, while
              // the triangle gains only the cut point.
              pointsToTriangulate[triangulateIndex++]=new Point3d(pointC);
              pointsToTriangulate[triangulateIndex++]=new Point3d(pointB);
              triangleNew[triangleNewIndex++]=new Point3d(pointC);
            }
          }
          edgeLineSegments.add(ls);
          
          // triOld holds the uncut triangle as the winding reference for every piece cut from it.
          pointA.set(triangle[0][0],triangle[0][1],triangle[0][2]);
          pointB.set(triangle[1][0],triangle[1][1],triangle[1][2]);
          pointC.set(triangle[2][0],triangle[2][1],triangle[2][2]);
          
          triOld[0]=pointA;
          triOld[1]=pointB;
          triOld[2]=pointC;
          
          // The quad is split along its diagonal from pointsToTriangulate[0] to [2] into two
          // triangles.
          triNew[0]=pointsToTriangulate[0];
          triNew[1]=pointsToTriangulate[1];
          triNew[2]=pointsToTriangulate[2];
          // fixOrder may swap entries 1 and 2 of triNew to follow triOld's winding; triNew is
          // reloaded from pointsToTriangulate for the second half, so a swap does not carry over.
          fixOrder(triOld,triNew,cpA,cpB,cpC,cpD);
          addTriangle(validTrianglesNeg,triNew);
         
          triNew[0]=pointsToTriangulate[2];
          triNew[1]=pointsToTriangulate[3];
          triNew[2]=pointsToTriangulate[0];
          fixOrder(triOld,triNew,cpA,cpB,cpC,cpD);
          addTriangle(validTrianglesNeg,triNew);
          
          fixOrder(triOld,triangleNew,cpA,cpB,cpC,cpD);
          addTriangle(validTrianglesPos,triangleNew);
        }  
        else if (pos==0) // 1 point in neg, 1 in pos, 1 in plane
        {
          LineSegment ls=new LineSegment();          
          // In the 0 case, with one vertex below, one above and one on the plane, only the
          // below-to-above edge is cut. The cut point C and the on-plane vertex D form the
          // segment, and the halves are A-D-C below and D-B-C above. The indices start at zero but
          // each one is reassigned, because the branch runs only with one vertex of each kind.
          int negIndex=0,alignIndex=0,posIndex=0;

          for (int ctrP=0;ctrP<3;ctrP++)
          {
            if (triangle[ctrP][axis]<cutLocArray[axis])
            {
              negIndex=ctrP;
            }
            else if (triangle[ctrP][axis]==cutLocArray[axis])
            {
              alignIndex=ctrP;
            }
            else if (triangle[ctrP][axis]>cutLocArray[axis])
            {
              posIndex=ctrP;
            }
          }
          double alpha=Math.abs(triangle[negIndex][axis]-cutLocArray[axis])/
                       Math.abs(triangle[negIndex][axis]-triangle[posIndex][axis]);

          pointA.set(triangle[negIndex][0],triangle[negIndex][1],triangle[negIndex][2]);
          pointB.set(triangle[posIndex][0],triangle[posIndex][1],triangle[posIndex][2]);
          pointC.interpolate(pointA,pointB,alpha);
          pointD.set(triangle[alignIndex][0],triangle[alignIndex][1],triangle[alignIndex][2]);

          ls.addPoint(new Point3d(pointC));
          ls.addPoint(new Point3d(pointD));      
          edgeLineSegments.add(ls);
          
          // pointE to pointG hold the original triangle separately, because pointA to pointD are
          // themselves the vertices of the new triangles.
          pointE.set(triangle[0][0],triangle[0][1],triangle[0][2]);
          pointF.set(triangle[1][0],triangle[1][1],triangle[1][2]);
          pointG.set(triangle[2][0],triangle[2][1],triangle[2][2]);
          
          triOld[0]=pointE;
          triOld[1]=pointF;
          triOld[2]=pointG;
          
          triNew[0]=pointA;
          triNew[1]=pointD;
          triNew[2]=pointC;
          fixOrder(triOld,triNew,cpA,cpB,cpC,cpD);
          addTriangle(validTrianglesNeg,triNew);
          
          triNew[0]=pointD;
          triNew[1]=pointB;
          triNew[2]=pointC;
          fixOrder(triOld,triNew,cpA,cpB,cpC,cpD);
          addTriangle(validTrianglesPos,triNew);
        }        
        else if (pos==4) // 2 points in pos, 1 in neg
        {
          // The 4 case mirrors the -4 case with the sides swapped: the quadrilateral goes to the
          // above list and the cut-off triangle to the below list.
          LineSegment ls=new LineSegment();
          int triangulateIndex=0;
          int triangleNewIndex=0;

          for (int ctrP=0;ctrP<3;ctrP++)
          {
            if ((triangle[ctrP][axis]>cutLocArray[axis]) && (triangle[(ctrP+1)%3][axis]<cutLocArray[axis]))
            {
              //alpha=ratio of distances between a point on the line connecting the two points with 
              //    one point in pos side and another on the neg side and the cutLoc value / the total 
              //    distance between the two points
              double alpha=Math.abs(triangle[ctrP][axis]-cutLocArray[axis])/
                           Math.abs(triangle[ctrP][axis]-triangle[(ctrP+1)%3][axis]);
              
              pointA.set(triangle[ctrP][0],triangle[ctrP][1],triangle[ctrP][2]);              
              pointB.set(triangle[(ctrP+1)%3][0],triangle[(ctrP+1)%3][1],triangle[(ctrP+1)%3][2]);            
              pointC.interpolate(pointA,pointB,alpha);
              
              ls.addPoint(new Point3d(pointC));
              pointsToTriangulate[triangulateIndex++]=new Point3d(pointA);
              pointsToTriangulate[triangulateIndex++]=new Point3d(pointC);
              triangleNew[triangleNewIndex++]=new Point3d(pointC);
              triangleNew[triangleNewIndex++]=new Point3d(pointB);
            }
            else if ((triangle[ctrP][axis]<cutLocArray[axis]) && (triangle[(ctrP+1)%3][axis]>cutLocArray[axis]))
            {
              //alpha=ratio of distances between a point on the line connecting the two points with one 
              //    point in pos side and another on the neg side and the cutLoc value / the total 
              //    distance between the two points
              double alpha=Math.abs(triangle[ctrP][axis]-cutLocArray[axis])/
                           Math.abs(triangle[ctrP][axis]-triangle[(ctrP+1)%3][axis]);
              
              pointA.set(triangle[ctrP][0],triangle[ctrP][1],triangle[ctrP][2]);              
              pointB.set(triangle[(ctrP+1)%3][0],triangle[(ctrP+1)%3][1],triangle[(ctrP+1)%3][2]);            
              pointC.interpolate(pointA,pointB,alpha);            
              
              ls.addPoint(new Point3d(pointC));
              pointsToTriangulate[triangulateIndex++]=new Point3d(pointC);
              pointsToTriangulate[triangulateIndex++]=new Point3d(pointB);
              triangleNew[triangleNewIndex++]=new Point3d(pointC);
            }
          }
          edgeLineSegments.add(ls);
          
          pointA.set(triangle[0][0],triangle[0][1],triangle[0][2]);
          pointB.set(triangle[1][0],triangle[1][1],triangle[1][2]);
          pointC.set(triangle[2][0],triangle[2][1],triangle[2][2]);
          
          triOld[0]=pointA;
          triOld[1]=pointB;
          triOld[2]=pointC;
          
          triNew[0]=pointsToTriangulate[0];
          triNew[1]=pointsToTriangulate[1];
          triNew[2]=pointsToTriangulate[2];
          fixOrder(triOld,triNew,cpA,cpB,cpC,cpD);
          addTriangle(validTrianglesPos,triNew);
          
          triNew[0]=pointsToTriangulate[2];
          triNew[1]=pointsToTriangulate[3];
          triNew[2]=pointsToTriangulate[0];
          fixOrder(triOld,triNew,cpA,cpB,cpC,cpD);
          addTriangle(validTrianglesPos,triNew);
          
          fixOrder(triOld,triangleNew,cpA,cpB,cpC,cpD);
          addTriangle(validTrianglesNeg,triangleNew);
        }
        else if (pos==2) // 1 point in pos, 2 in plane
        {
          // In the 2 case an in-plane edge belongs to a triangle above the plane; its segment is
          // recorded here too, so boundary edges are found from either side.
          LineSegment ls=new LineSegment();  
          for (int ctrP=0;ctrP<3;ctrP++)
          {
            if (Math.abs(triangle[ctrP][axis]-cutLocArray[axis])<.000001)
            {
              ls.addPoint(new Point3d(triangle[ctrP][0],triangle[ctrP][1],triangle[ctrP][2]));             
            }
          }
          edgeLineSegments.add(ls);
          addTriangle(validTrianglesPos,triangle);
        }        
        else if (pos==6) // 2 points in pos, 1 in plane
        {
          // The 6 and 14 cases keep the triangle whole on the above side, with no segment.
          addTriangle(validTrianglesPos,triangle);
        }
        else if (pos==14) // 3 points in pos
        {
          addTriangle(validTrianglesPos,triangle);
        }               
      }
    } 

    Vector<Point3f> newTriangles=null;
    Vector3d normal=null;
    
    // Only one side is returned; the other side's triangles are built and then discarded.
    if (isPos)
    {
      newTriangles=validTrianglesPos;
      normal=posNormal;
    }
    else
    {
      newTriangles=validTrianglesNeg;
      normal=negNormal;
    }
    
    if (doCutSurface)
    { 
      // createPolygons consumes edgeLineSegments, joining segments into closed loops and recording
      // which loops lie inside others.
      Polygon[] polygonsAll=createPolygons(edgeLineSegments,axis);

      for (int ctrPoly=0;ctrPoly<polygonsAll.length;ctrPoly++)
      {
        Polygon polygon=polygonsAll[ctrPoly];
        // Each outer loop is triangulated together with the holes it contains; hole polygons are
        // skipped here and reach the triangulator through their container.
        if (!polygon.isHole())
        {           
          Vector<Polygon> holes=polygon.getHoles();
          // The outer loop comes first, then its holes, following GeometryInfo's rule that the
          // first strip of a contour is the outer boundary.
          Polygon[] polygons=new Polygon[holes.size()+1];

          polygons[0]=polygon;
          int polygonIndex=1;

          for (Polygon hole : holes)
          {  
            polygons[polygonIndex++]=hole;
          }     

          Vector<Point3d> edgePoints=new Vector<Point3d>();
          int[] stripCounts=new int[polygons.length];

          for (int ctr=0;ctr<polygons.length;ctr++)
          {
            Vector<Point3d> pointsPoly=polygons[ctr].getPoints();
            stripCounts[ctr]=pointsPoly.size();   
            edgePoints.addAll(pointsPoly);
          }
          
          float[] edgeCoords=new float[edgePoints.size()*3];
          int edgeCoordsIndex=0;
          
          for (Point3d point : edgePoints)
          {
            edgeCoords[edgeCoordsIndex++]=(float)point.x;
            edgeCoords[edgeCoordsIndex++]=(float)point.y;
            edgeCoords[edgeCoordsIndex++]=(float)point.z;
          }
          GeometryInfo gi=new GeometryInfo(GeometryInfo.POLYGON_ARRAY);
          gi.setCoordinates(edgePoints.toArray(new Point3d[edgePoints.size()]));
          // The code describes one contour made of polygons.length strips, where strip i takes the
          // next stripCounts[i] points of edgePoints.
          gi.setContourCounts(new int[] {polygons.length});
          gi.setStripCounts(stripCounts);  
          // The triangulated geometry is requested by reference, non-interleaved and without NIO
          // buffers; its coordinates are then read as one float array of nine values per triangle.
          TriangleArray triArray=(TriangleArray)gi.getGeometryArray(true,false,false);
          float[] pointsTri=triArray.getCoordRefFloat();
          int numEdgeTriangles=pointsTri.length/9;          
          
          boolean checkedOrder=false;
          boolean hasCorrectOrder=false;
                   
          // Only the first cap triangle's winding is compared with the kept side's normal, and
          // that one result flips or keeps every triangle of this polygon; checkedOrder starts
          // false again for each polygon.
          for (int ctr=0;ctr<numEdgeTriangles;ctr++)
          {
            for (int ctrP=0;ctrP<3;ctrP++)
            {
              triangle[ctrP][0]=pointsTri[ctr*9+ctrP*3+0];
              triangle[ctrP][1]=pointsTri[ctr*9+ctrP*3+1];
              triangle[ctrP][2]=pointsTri[ctr*9+ctrP*3+2];
            }
            
            if (!checkedOrder)
            {
              // For isPos with SLICE_Z the normal is (0,0,1); if the first triangle's normal comes
              // out as (0,0,-1), hasCorrectOrder is false and every triangle of this polygon is
              // reversed.
              hasCorrectOrder=compareOrder(triangle,normal,cpA,cpB,cpC);
              checkedOrder=true;
            }
            
            if (!hasCorrectOrder)
            {
              changeOrder(triangle);
            }
            // Cap triangles go into the same list as the kept side, so the result lists side
            // triangles first and caps after them.
            addTriangle(newTriangles,triangle);
          }
        }
      }
    }                  
    
    // The result is a flat array, three Point3f per triangle.
    return newTriangles.toArray(new Point3f[newTriangles.size()]);
  }
  
  /**
   * Joins boundary segments into closed polygons, then records which polygons lie inside which.
   * The segments set is modified: the segments of every closed loop are removed from it.
   */
  public static Polygon[] createPolygons(HashSet<LineSegment> segments,int axis)
  {
    Vector<Polygon> polygons=new Vector<Polygon>();
    
    // Each pass starts a new loop from the first segment the HashSet iterator returns, and HashSet
    // iteration order is unspecified.
    while (segments.size()>0)
    {
      Vector<Point3d> points=new Vector<Point3d>();
      Point3d currentPoint=null;
      Point3d startPoint=null;       
      Vector<LineSegment> segmentsRemoved=new Vector<LineSegment>();
      
      // The loop closes when the walk returns within 1e-6 of the start point; the closing point is
      // the last one added, so a loop of n segments yields n points.
      while ((startPoint==null) || (!currentPoint.epsilonEquals(startPoint,1e-6)))
      { 
        Iterator<LineSegment> it=segments.iterator();
        LineSegment ls=null;
        boolean found=false;
        
        while (it.hasNext())
        {
          ls=it.next();
          if (startPoint==null)
          {
            startPoint=ls.getPoints()[0];
            currentPoint=ls.getPoints()[1];
            points.add(currentPoint); 
            segmentsRemoved.add(ls);
            // The segment is removed while iterating, and the break right after means the stale
            // iterator is never used again.
            segments.remove(ls);
            found=true;
            break;
          }
          else
          {
            // connects and getOppositePoint move the walk from the current point to the far end of
            // a segment that shares it.
            if (ls.connects(currentPoint))
            {
              Point3d point=ls.getOppositePoint(currentPoint);
              currentPoint=point;
              points.add(point);
              segmentsRemoved.add(ls);
              segments.remove(ls);
              found=true;
              break;
            }
          }
        }            
        
        // At a dead end the partial loop is discarded. Its segments go back into the set only
        // when a polygon exists to take them through addArea; otherwise they are dropped.
        if (!found)
        {
          points.removeAllElements();
          if (polygons.size()>0)
          {
            segments.addAll(segmentsRemoved);
          }
                    
          for (Polygon poly : polygons)
          {
            poly.addArea(segments);              
          }
          break;
        }
      }           
      
      // Loops with fewer than three points enclose no area and are dropped; discarded dead ends
      // leave points empty, so they are dropped as well.
      if (points.size()>2)
      {
        polygons.add(new Polygon(points,axis));
      }
    }
    
    Polygon[] polygonArray=polygons.toArray(new Polygon[polygons.size()]);
         
    // Every ordered pair is tested, so a polygon inside two others gets container level 2 and is
    // added as a contour to both.
    for (int ctrOut=0;ctrOut<polygonArray.length;ctrOut++)
    {
      for (int ctrIn=0;ctrIn<polygonArray.length;ctrIn++)
      {
        if (ctrOut!=ctrIn)
        {
          if (polygonArray[ctrIn].contains(polygonArray[ctrOut]))
          {
            polygonArray[ctrIn].addContour(polygonArray[ctrOut]);
            polygonArray[ctrOut].setContainerLevel(polygonArray[ctrOut].getContainerLevel()+1);
          }
        }
      }      
    }
    
    // Ensure triangles can be created from edge area
    
    for (int ctrOut=0;ctrOut<polygonArray.length;ctrOut++)
    {
      polygonArray[ctrOut].orderPoints();
    }
      
    return polygonArray;
  }
  
  /**
   * Appends three new Point3f narrowed from double, so the vector never shares objects with the
   * caller's scratch points.
   */
  public static void addTriangle(Vector<Point3f> vec,Point3d[] triangle)
  {
    for (int ctr=0;ctr<3;ctr++)
    {
      vec.add(new Point3f((float)triangle[ctr].x,(float)triangle[ctr].y,(float)triangle[ctr].z));
    }
  }
  
  /**
   * Does the same for a 3x3 coordinate array with one row per vertex.
   */
  public static void addTriangle(Vector<Point3f> vec,double[][] triangle)
  {
    for (int ctr=0;ctr<3;ctr++)
    {
      vec.add(new Point3f((float)triangle[ctr][0],(float)triangle[ctr][1],(float)triangle[ctr][2]));
    }
  }  
  
  /**
   * Each vertex below edge updates neg as (neg-1)*2, giving -2, -6 and -14 after one, two and
   * three; vertices above give 2, 6 and 14 the same way. Every mix of counts then has its own sum.
   * The comparison is exact, so only a coordinate equal to edge counts as on the plane.
   */
  public static int positionRelativeToAxis(double[][] triangle,double edge,int axis)  
  {
    int neg=0;
    int pos=0;
    int aligned=0;
    
    for (int ctr=0;ctr<triangle.length;ctr++)
    {
      if (triangle[ctr][axis]<edge)
      {
        neg=(neg-1)*2;
      }
      else
      if (triangle[ctr][axis]>edge)
      {
        pos=(pos+1)*2;
      } 
      else
      {
        aligned=aligned+1;
      }
    }

    // All three vertices on the plane is reported as Integer.MIN_VALUE rather than 0, which would
    // clash with one below, one above and one on the plane.
    if (aligned==3)
    {
      return Integer.MIN_VALUE;
    }
    else
    {      
      return neg+pos;
    }
  }   
  
  /**
   * Uses the same encoding against an arbitrary plane; the sign comes from
   * SurfaceMeasurement.halfSpaceTest, and values within 1e-6 of zero count as on the plane.
   */
  public static int positionRelativeToPlane(Point3d[] triangle,Vector4d plane)  
  {
    int neg=0;
    int pos=0;
    int aligned=0;
    
    for (int ctr=0;ctr<triangle.length;ctr++)
    {
      double test=SurfaceMeasurement.halfSpaceTest(plane,triangle[ctr]);
            
      if (Math.abs(test)<1e-6)
      {
        aligned=aligned+1;
      }
      else
      if (test<0)
      {
        neg=(neg-1)*2;
      }
      else
      {
        pos=(pos+1)*2;
      }      
    }     
   
    if (aligned==3)
    {
      return Integer.MIN_VALUE;
    }
    else
    {      
      return neg+pos;
    }
  }
  
  /**
   * Single-point form of the same test, returning -1, 0 or 1 with the same 1e-6 band.
   */
  public static int positionRelativeToPlane(Point3d point,Vector4d plane)  
  {   
    double test=SurfaceMeasurement.halfSpaceTest(plane,point);
            
    if (Math.abs(test)<1e-6)
    {
      return 0;
    }
    else
    if (test<0)
    {
      return -1;
    }
    else
    {
      return 1;
    }
  }  
    
  /**
   * Takes the normals of the reference triangle and the new triangle from
   * SurfaceMeasurement.crossProduct, using vecB and vecC as scratch, and swaps two vertices of
   * triNew when any component differs by more than 1e-6. vecA receives the old normal and vecD the
   * new one, so the four vectors must be distinct objects.
   */
  public static void fixOrder(Point3d[] triOld,Point3d[] triNew,Vector3d vecA,Vector3d vecB,Vector3d vecC,Vector3d vecD)
  {
    SurfaceMeasurement.crossProduct(vecA,vecB,vecC,triOld,true);
    Vector3d normalOld=vecA;    
    SurfaceMeasurement.crossProduct(vecD,vecB,vecC,triNew,true);
    Vector3d normalNew=vecD;    
    if (!normalOld.epsilonEquals(normalNew,1e-6))
    {
      changeOrder(triNew);
    }   
  }  
  
  /**
   * Swapping the last two vertices reverses the winding and so flips the normal; the double[][]
   * form swaps row references.
   */
  public static void changeOrder(Point3d[] tri)
  {
    Point3d temp=tri[1];
    tri[1]=tri[2];
    tri[2]=temp;
  }
  
  public static void changeOrder(double[][] tri)
  {
    double[] temp=tri[1];
    tri[1]=tri[2];
    tri[2]=temp;
  } 
  
  /**
   * Copies the rows into Point3d, puts the triangle's normal into cp, and compares it with normal
   * after both are normalised; normal is normalised in place, which changes the caller's vector.
   */
  public static boolean compareOrder(double[][] triangle,Vector3d normal,Vector3d cp,Vector3d vecB,Vector3d vecC)
  {
    Point3d[] tri=new Point3d[3];
    for (int ctr=0;ctr<3;ctr++)
    {
      tri[ctr]=new Point3d(triangle[ctr][0],triangle[ctr][1],triangle[ctr][2]);
    }
    SurfaceMeasurement.crossProduct(cp,vecB,vecC,tri,true);
    cp.normalize();
    normal.normalize();
    return cp.epsilonEquals(normal,1e-6);
  }
  
  /**
   * 
   * Start and end points with 2 dimensions supplied by startPoint and endPoint
   * 3rd dimension is user available. 
   * 
   * @param render surface render
   * @param s surfacedata
   * @param t3d transform for the surface shown
   * @param startPoint
   * @param endPoint
   * @return 
   */
  
  private static Point3d findSurfaceLineThirdPoint(SurfaceRender render,
      SurfaceData s,Transform3D t3d,Point3d startPoint,Point3d endPoint)
  {   
    // Create third point based off normal of surface near startPoint and endPoint.
    
    int numPointValues=s.getNumPointValues();
    // The proximity threshold is PROXIMITY_FACTOR times the mean voxel size from the viewer; with
    // sizes 1, 1 and 2 the mean is 4/3 and the threshold is 4.
    double xSize=render.getViewer().getXSize();
    double ySize=render.getViewer().getYSize();
    double zSize=render.getViewer().getZSize();
    double averageVoxSize=(xSize+ySize+zSize)/3f;      
    Vector3d averageNormal=new Vector3d();
    Vector3d currentNormal=new Vector3d();
    int numNormalsAdded=0;
    Point3d tempPoint=new Point3d();
    
    double proximityThresh=averageVoxSize*PROXIMITY_FACTOR;
    
    // ctr steps through the flat coordinate values three at a time, so each pass reads one vertex
    // and the normal at the same offset.
    for (int ctr=0;ctr<numPointValues;ctr+=3)
    {
      s.getPoint(tempPoint,ctr);
      
      if (t3d!=null)
      {
        // The vertex is transformed in place so distances are measured in the same space as
        // startPoint and endPoint; the normal is not transformed.
        t3d.transform(tempPoint);
      }
      
      if ((tempPoint.distance(startPoint)<=proximityThresh) || (tempPoint.distance(endPoint)<=proximityThresh))
      {
        s.getNormal(currentNormal,ctr);      
        averageNormal.add(currentNormal);
        numNormalsAdded++;
      }
    }
    averageNormal.x/=numNormalsAdded;
    averageNormal.y/=numNormalsAdded;
    averageNormal.z/=numNormalsAdded;
    averageNormal.normalize();    
        
    // The third point lies one unit along the averaged normal from startPoint, so the plane
    // through start, end and this point contains that normal. With start at (0,0,0) and an
    // averaged normal of (0,0,2), the third point is (0,0,1).
    return new Point3d(startPoint.x+averageNormal.x,startPoint.y+averageNormal.y,
        startPoint.z+averageNormal.z);
  }
  
  /**
   * Finds a line along the surface between start and end.
   * 
   * @param render surface render
   * @param s SurfaceData
   * @param t3d transform for the surface shown
   * @param start
   * @param end
   * @param thirdPoint
   * @return 
   */
  
  public static Point3d[] findSurfaceLine(SurfaceRender render,
      SurfaceData s,Transform3D t3d,Point3d start,Point3d end,Point3d thirdPoint)
  {
    // Get triangles and use SurfaceData values.
    
    if (!s.isIndices())
    {
      s.convertStripCountsToIndices();
    }
    int[] triangles=s.getTriangles(); 
    int triangleCtrMax=triangles.length;
    // userDefinedPlane records whether the caller fixed the plane, and later switches the choice
    // of arc from the shorter one to the one passing closest to thirdPoint.
    boolean userDefinedPlane=false;
    
    if (thirdPoint==null)
    {
      thirdPoint=findSurfaceLineThirdPoint(render,s,t3d,start,end);
    }
    else
    {
      userDefinedPlane=true;
    }
    
    SurfaceMeasurement sm=new SurfaceMeasurement();
    // The cut plane passes through start, end and thirdPoint, and every non-degenerate triangle is
    // tested against it.
    Vector4d cutPlane=sm.createPlane(start,end,thirdPoint);

    // Other variables used
    HashSet<LineSegment> edgeLineSegments=new HashSet<LineSegment>();
    
    // Other reusable variables    
    Point3d[] triangle=new Point3d[] {new Point3d(),new Point3d(),new Point3d()};
    Point3d pointA=new Point3d();
    Point3d pointB=new Point3d();
    Point3d pointC=new Point3d();

    Point3d pointD=new Point3d();    
    Point3d pointH=new Point3d();
    Point3d pointI=new Point3d();
        
    LineSegment startLineSegment=null;
    
    for (int ctr=0;ctr<triangleCtrMax;ctr+=3)
    {
      for (int ctrT=0;ctrT<3;ctrT++)
      {        
        double x,y,z;

        int index=triangles[ctr+ctrT];
        int offset=index*3;     
        x=s.getPointValue(offset);
        y=s.getPointValue(offset+1);
        z=s.getPointValue(offset+2);

        if (t3d!=null)
        {
          pointH.x=x;
          pointH.y=y;
          pointH.z=z;
          t3d.transform(pointH,pointI);
          x=pointI.x;
          y=pointI.y;
          z=pointI.z;
        }

        triangle[ctrT].x=x;
        triangle[ctrT].y=y;
        triangle[ctrT].z=z;
      }      
      
      // Is the triangle degenerate?
      
      double area=SurfaceMeasurement.calculateArea(triangle);
      if (area!=0)
      {
        // The encoding is the same as in sliceShape: ±2 means an edge in the plane, ±4 a proper
        // crossing and 0 a crossing through one vertex; ±6, ±14 and triangles wholly in the plane
        // add no segment.
        int pos=positionRelativeToPlane(triangle,cutPlane);    
        LineSegment ls=new LineSegment();     

        if ((pos==-2) || (pos==2)) // 1 point on one side, 2 in plane
        {
          for (int ctrP=0;ctrP<3;ctrP++)
          {
            int position=positionRelativeToPlane(triangle[ctrP],cutPlane);
            
            if (position==0)
            {
              ls.addPoint(new Point3d(triangle[ctrP]));             
            }
          }
          edgeLineSegments.add(ls);
        }
        else if ((pos==-4) || (pos==4)) // 2 points in 1 side, 1 in other side
        {
          for (int ctrP=0;ctrP<3;ctrP++)
          {
            // Exactly two edges join vertices on opposite sides here; each is cut at the ratio
            // from linePlaneIntersection, giving the segment's two ends.
            if (positionRelativeToPlane(triangle[ctrP],cutPlane)!=positionRelativeToPlane(triangle[(ctrP+1)%3],cutPlane))
            {
              pointA.set(triangle[ctrP]);              
              pointB.set(triangle[(ctrP+1)%3]);
              double intersectionRatio=SurfaceMeasurement.linePlaneIntersection(pointA,pointB,cutPlane);              
              pointC.interpolate(pointA,pointB,intersectionRatio);              
              ls.addPoint(new Point3d(pointC));
            }
          }
          edgeLineSegments.add(ls);
        }  
        else if (pos==0) // 1 point in neg, 1 in pos, 1 in plane
        {
          int negIndex=0,alignIndex=0,posIndex=0;

          for (int ctrP=0;ctrP<3;ctrP++)
          {
            int position=positionRelativeToPlane(triangle[ctrP],cutPlane);
            if (position==-1)
            {
              negIndex=ctrP;
            }
            else if (position==0)
            {
              alignIndex=ctrP;
            }
            else if (position==1)
            {
              posIndex=ctrP;
            }
          }
          double intersectionRatio=SurfaceMeasurement.linePlaneIntersection(triangle[negIndex],triangle[posIndex],cutPlane);
          pointA.set(triangle[negIndex]);
          pointB.set(triangle[posIndex]);
          pointC.interpolate(pointA,pointB,intersectionRatio);
          pointD.set(triangle[alignIndex]);

          ls.addPoint(new Point3d(pointC));
          ls.addPoint(new Point3d(pointD));      
          edgeLineSegments.add(ls);
        } 
      }
    } 
            
    // With no segment the plane misses the mesh, so the error is shown and null is returned.
    if (edgeLineSegments.size()==0)
    {
      render.showErrorDialog("Could not make path!","Surface Line Error");
      return null;
    }
    
    // Find path
        
    boolean searchStartLS=(startLineSegment==null) || (!edgeLineSegments.contains(startLineSegment));
    
    // The start segment is the one with an endpoint nearest to start, and both ends of each
    // segment are checked.
    if (searchStartLS)
    {
      double startDistance=Double.MAX_VALUE;     
      Iterator<LineSegment> linesIt=edgeLineSegments.iterator();
      
      while (linesIt.hasNext())
      {
        LineSegment ls=linesIt.next();
        Point3d[] lsPoints=ls.getPoints();
        
        for (int ctr=0;ctr<2;ctr++)
        {
          Point3d point=lsPoints[ctr];
          double currentStartDistance=point.distance(start);
          
          if (currentStartDistance<startDistance)
          {
            startDistance=currentStartDistance;
            startLineSegment=ls;
          }
        }
      }  
    }
    
    Vector<Point3d> linePoints=new Vector<Point3d>();
    // The walk begins at one end of the start segment and must come round to its other end,
    // endPoint; the start segment is removed so the walk cannot step straight back over it.
    Point3d currentPoint=startLineSegment.getPoints()[0];
    Point3d endPoint=startLineSegment.getPoints()[1];
    linePoints.add(currentPoint);
    edgeLineSegments.remove(startLineSegment);
    boolean foundEnd=false;
    
    while (edgeLineSegments.size()>0)
    {
      Iterator<LineSegment> linesIt=edgeLineSegments.iterator();
      boolean found=false;
      
      while (linesIt.hasNext())
      {        
        LineSegment ls=linesIt.next();
        
        // foundEnd is set when a taken segment touches endPoint, so linePoints then runs once
        // around the loop from the start segment's first end to its second. The cyclic indexing
        // below relies on the last and first points being joined by that segment.
        if (ls.connects(currentPoint))
        {
          Point3d pointToAdd=ls.getOppositePoint(currentPoint);                    
          linePoints.add(pointToAdd);
          currentPoint=pointToAdd;                              
          if (ls.connects(endPoint))
          {
            foundEnd=true;
          }
          edgeLineSegments.remove(ls);
          found=true;
          break;
        }
      }  
      
      // A dead end, or running out of segments before reaching endPoint, leaves foundEnd false and
      // leads to the error below.
      if (!found)
      {
        break;
      }
      
      if (foundEnd)
      {
        break;
      }
    }
    
    if (!foundEnd)
    {
      render.showErrorDialog("Could not make path!","Surface Line Error");
      return null;
    }
    
    // Insert start and end point next to the closest point on the line
    
    double startDistance=Double.MAX_VALUE;
    double endDistance=Double.MAX_VALUE;
    Point3d startPathPoint=null;
    Point3d endPathPoint=null;
    int numPoints=linePoints.size();
    
    for (int ctr=0;ctr<numPoints;ctr++)
    {
      Point3d point=linePoints.elementAt(ctr);
      double currentStartDistance=point.distance(start);
      double currentEndDistance=point.distance(end);
            
      // Strict comparison means that on a tie the earliest list point is kept as the nearest.
      if (currentStartDistance<startDistance)
      {
        startDistance=currentStartDistance;                  
        startPathPoint=point;
      }
      
      if (currentEndDistance<endDistance)
      {
        endDistance=currentEndDistance;                      
        endPathPoint=point;
      }
    }        
    
    int startPathIndex=linePoints.indexOf(startPathPoint);
    // Neighbours wrap around: the point before index 0 is the last point, and the point after the
    // last is index 0.
    int preIndex=(startPathIndex==0) ? linePoints.size()-1 : startPathIndex-1;
    int postIndex=(startPathIndex+1)%linePoints.size();
    double preDistance=linePoints.get(preIndex).distance(start); 
    double postDistance=linePoints.get(postIndex).distance(start);
 
    // start goes between the nearest point and whichever neighbour is closer to start. If the
    // nearest point is at index 2, with the previous neighbour 3 away and the next 5 away, start
    // is inserted at index 2. When the nearest point is last and the next neighbour wins,
    // postIndex is 0, and start goes to the front, which is the same place in the cycle.
    if (preDistance<=postDistance)
    {
      linePoints.insertElementAt(start,startPathIndex);
    }
    else
    {
      linePoints.insertElementAt(start,postIndex);
    }
    
    // The index is looked up again because inserting start may have shifted later elements.
    int endPathIndex=linePoints.indexOf(endPathPoint);
    preIndex=(endPathIndex==0) ? linePoints.size()-1 : endPathIndex-1;
    postIndex=(endPathIndex+1)%linePoints.size();
    preDistance=linePoints.get(preIndex).distance(end); 
    postDistance=linePoints.get(postIndex).distance(end);
 
    if (preDistance<=postDistance)
    {
      linePoints.insertElementAt(end,endPathIndex);
    }
    else
    {
      linePoints.insertElementAt(end,postIndex);
    }
    
    // Find which direction is better
        
    int startIndex=linePoints.indexOf(start);
    int endIndex=linePoints.indexOf(end);
    numPoints=linePoints.size();
    double forwardDistance=0;
    double forwardDistanceClosest=Double.MAX_VALUE;
    Point3d previousPoint=linePoints.elementAt(startIndex);
    
    // The forward length runs from start through each intermediate point but leaves out the last
    // step into end; the backward loop sums the same way, so like sums are compared.
    for (int ctr=1;ctr<numPoints;ctr++)
    {
      int index=(startIndex+ctr)%numPoints;
      
      if (index==endIndex)
      {
        break;
      }
      
      Point3d point=linePoints.elementAt(index);
      
      // With a user plane, the arc passing closest to thirdPoint wins instead of the shorter one;
      // an arc with no intermediate points keeps Double.MAX_VALUE.
      if (userDefinedPlane)
      {
        double dist=point.distance(thirdPoint);

        if (dist<forwardDistanceClosest)
        {
          forwardDistanceClosest=dist;
        }
      }
      else
      {
        forwardDistance+=point.distance(previousPoint);
        previousPoint=point;
      }
    }
    
    double backwardDistance=0;
    double backwardDistanceClosest=Double.MAX_VALUE;
    previousPoint=linePoints.elementAt(endIndex);
    
    for (int ctr=1;ctr<numPoints;ctr++)
    {
      int index=(endIndex+ctr)%numPoints;
      
      if (index==startIndex)
      {
        break;
      }
      Point3d point=linePoints.elementAt(index);
      
      if (userDefinedPlane)
      {
        double dist=point.distance(thirdPoint);

        if (dist<backwardDistanceClosest)
        {
          backwardDistanceClosest=dist;
        }
      }
      else
      {
        backwardDistance+=point.distance(previousPoint);
        previousPoint=point;
      }
    }
    
    if (userDefinedPlane)
    {
      // These assignments only steer the test below, and the forward arc wins a tie.
      if (forwardDistanceClosest<=backwardDistanceClosest)
      {
        forwardDistance=0;
        backwardDistance=1;
      }
      else
      {
        forwardDistance=1;
        backwardDistance=0;
      }
    }
    
    Vector<Point3d> surfaceLinePoints=new Vector<Point3d>();
        
    // A tie in length also goes to the forward arc, from start to end; the else branch lists the
    // other arc from end to start.
    if (forwardDistance<=backwardDistance)
    {        
      for (int ctr=0;ctr<numPoints;ctr++)
      {
        int index=(startIndex+ctr)%numPoints;
        
        // From the third point on, the previous point is repeated, so the output is consecutive
        // pairs p0, p1, p1, p2, p2, p3, one pair per drawn line.
        if (surfaceLinePoints.size()>1)
        {
          surfaceLinePoints.add(surfaceLinePoints.lastElement());
        }
        surfaceLinePoints.add(linePoints.elementAt(index));
        
        if (index==endIndex)
        {
          break;
        }
      }
    }
    else
    {
      for (int ctr=0;ctr<numPoints;ctr++)
      {
        int index=(endIndex+ctr)%numPoints;
        
        if (surfaceLinePoints.size()>1)
        {
          surfaceLinePoints.add(surfaceLinePoints.lastElement());
        }
        surfaceLinePoints.add(linePoints.elementAt(index));
        
        if (index==startIndex)
        {
          break;
        }
      }
    }    
    
    // The array has even length, 2k-2 for k points on the arc; null has already been returned on
    // both failure paths.
    return surfaceLinePoints.toArray(new Point3d[surfaceLinePoints.size()]);
  }
   
}
