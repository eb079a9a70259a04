/*
 * Computes the volume enclosed by a composite triangle surface. For every triangle it adds area ×
 * (centroid · unit normal), then divides the sum by three. calculateSurfaceVolume stores the
 * listener, then either runs one background thread for a single-part surface or passes this
 * object, as an OctantRunner, to an OctantBuilder for multi-part surfaces. When cut planes are
 * active on a base surface, each part is first sliced by the enabled axial, coronal and sagittal
 * planes, and bits of the last picked octant choose which side is kept. Each part's result is
 * added to one synchronized total, which getResult reads.
 */
package edu.garsalio.ric.visualization.surface.measurement;

import edu.garsalio.ric.mango.MangoSliceViewer;
import edu.garsalio.ric.visualization.surface.SurfacePosition;
import edu.garsalio.ric.visualization.surface.SurfacePreferences;
import edu.garsalio.ric.visualization.surface.SurfaceUtils;
import edu.garsalio.ric.visualization.surface.building.OctantBuilder;
import edu.garsalio.ric.visualization.surface.building.OctantRunner;
import edu.garsalio.ric.visualization.surface.primitives.CompositeSurface;
import edu.garsalio.ric.visualization.surface.primitives.TriangleData;

import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

public class SurfaceVolume implements OctantRunner, SurfaceStatistic {

    private final MangoSliceViewer viewer;
    private final CompositeSurface surface;
    private final SurfacePosition position;
    private final SurfacePreferences preferences;
    private SurfaceStatisticListener listener;

    /**
     * Sum of the per-part volumes added through addVolume.
     */
    private double volume;
    
    public SurfaceVolume(MangoSliceViewer viewer, CompositeSurface surface, SurfacePosition position, SurfacePreferences preferences){
        this.viewer=viewer;
        this.surface=surface;
        this.position=position;
        this.preferences=preferences;
    }
    
    /**
     * The listener must be stored before any work starts, because both completion paths call it; a
     * one-part surface skips the octant machinery entirely.
     */
    public void calculateSurfaceVolume(SurfaceStatisticListener listener){
        this.listener=listener;
        
        if (surface.getNumParts()==1){
            doSingleProcess();
        }
        else{
            // Multi-part surfaces are handed to an OctantBuilder that receives this object as its
            // OctantRunner.
            OctantBuilder builder = new OctantBuilder(this,true);
            builder.start();
        }
    }
    
    /**
     * Runs part 0 on a new thread so the caller returns at once; the progress bar and the listener
     * callback both run on that worker thread, and the listener is told before the bar ends.
     */
    private void doSingleProcess(){
        Thread workThread = new Thread(new Runnable() {

            @Override
            public void run() {
                if (testProcess()) {
                    viewer.startIndeterminateProgressBar();
                    calculateVolume(0);
                    SurfaceVolume.this.listener.calculationFinished(SurfaceVolume.this);
                    viewer.endIndeterminateProgressBar();
                }
            }
        });
        workThread.start();
    }
    
    /**
     * Computes the volume of one part and adds it to the running total; once any plane has sliced
     * the part, preTransformed makes the loop below skip the per-vertex image transform.
     */
    private void calculateVolume(int ctrPart){
        
        boolean hasTransform = !position.isImageTransformIdentity();
        Point3d currentCoor = position.getCurrentCoordinate();
        SurfaceDataHolder data = new SurfaceDataHolder(surface,ctrPart);
        boolean preTransformed=false;
        if (preferences.isUsingCutPlane() && surface.isBaseSurface()){
            
            //sliced triangle data per cut plane
            TriangleData[] triDataAll = new TriangleData[3];
            
            if (preferences.isUsingAxialCutPlane()){
                // Octant bit 4 picks the side of the axial plane (axis 2), bit 2 the coronal side
                // (axis 1) with an inverted test so a clear bit means positive, and bit 1 the
                // sagittal side (axis 0); e.g. octant 5 (binary 101) keeps the positive side of
                // all three planes.
                boolean isPos = ( (position.getLastPickedOctant()&4) != 0);
                triDataAll[0]=SurfaceSlicer.sliceShape(data,position,currentCoor, 2, isPos,false, ctrPart);
                // The holder is reset after each slice before it is read again by the next slice
                // or by the triangle loop.
                data.reset();
                preTransformed=true;
            }
            
            if (preferences.isUsingCoronalCutPlane()){
                boolean isPos = ( (position.getLastPickedOctant()&2) == 0);
               triDataAll[1]=SurfaceSlicer.sliceShape(data,position,currentCoor, 1, isPos,false, ctrPart);
               data.reset();
               preTransformed=true;
            }
            
            if (preferences.isUsingSagittalCutPlane()){
                boolean isPos = ( (position.getLastPickedOctant()&1) != 0);
                triDataAll[2]=SurfaceSlicer.sliceShape(data,position,currentCoor, 0, isPos,false, ctrPart);
               data.reset();
               preTransformed=true;
            }
            
            TriangleData triData = null;
            // The first non-null slice becomes the base and later non-null slices are merged into
            // it, so with only a sagittal plane triData is just triDataAll[2].
            for (int ctr=0;ctr<3;ctr++){
                if (triData==null)triData=triDataAll[ctr];
                else
                    if (triDataAll[ctr]!=null)
                    triData.merge(triDataAll[ctr]);
            }
            
            // The part's own triangles are replaced by the merged sliced triangles for the loop
            // below.
            data.setTriangleData(triData);
        }
        
        double volX =0;
        double volY=0;
        double volZ=0;
        
        Vector3d vecA = new Vector3d();
        Vector3d vecB = new Vector3d();
        Vector3d vecC = new Vector3d();
        Point3d[] triangle = new Point3d[3];
        triangle[0]=new Point3d();triangle[1]=new Point3d();triangle[2]=new Point3d();
        Point3d center = new Point3d();
        Vector3d normal=new Vector3d();
        
        //shift values for recalibrated coordinate systems
        double cutPlaneX = 0;
        double cutPlaneY = 0;
        double cutPlaneZ = 0;
        
        //adds the cut plane coordinate
        if (preferences.isUsingCutPlane() && surface.isBaseSurface()){
            // Only axes whose plane is enabled get a shift; e.g. with an axial plane at z = 40,
            // every vertex in the loop moves +40 in z.
            if (preferences.isUsingAxialCutPlane()){
                cutPlaneZ = currentCoor.z;
            }
            if (preferences.isUsingCoronalCutPlane()){
                cutPlaneY = currentCoor.y;
            }
            if (preferences.isUsingSagittalCutPlane()){
                cutPlaneX = currentCoor.x;
            }
        }
        
        while (data.hasMoreTriangles()){
            
            Point3f[] tri = data.getNextTriangle();
            
            for (int ctrPoint=0;ctrPoint<3;ctrPoint++){

                //copy over to point
                Point3f tempPoint = tri[ctrPoint];
                triangle[ctrPoint].x = tempPoint.x;
                triangle[ctrPoint].y = tempPoint.y;
                triangle[ctrPoint].z = tempPoint.z;
                
                // Unsliced parts are transformed vertex by vertex when the image transform is not
                // the identity.
                if (hasTransform && !preTransformed){
                    position.applyImageTransform(triangle[ctrPoint],null);
                }
                
                triangle[ctrPoint].x += cutPlaneX;
                triangle[ctrPoint].y += cutPlaneY;
                triangle[ctrPoint].z += cutPlaneZ;
            }
            // The returned vector's length is halved to give the triangle area, as with the cross
            // product of two edges.
            normal = SurfaceUtils.crossProduct(vecA, vecB, vecC, triangle,false);
            double area = normal.length() / 2d;
            // Zero-area triangles contribute nothing and are skipped, which also avoids
            // normalizing a zero-length vector.
            if (area!=0){
                center = SurfaceUtils.calculateCenter(center,triangle);
                normal.normalize();
                // Each axis term is area × centroid coordinate × normal component; e.g. area 2,
                // centroid x = 3 and unit normal (1,0,0) add 6 to volX and nothing to volY or
                // volZ.
                volX+= area*center.x*normal.x;
                volY+= area*center.y*normal.y;
                volZ+= area*center.z*normal.z;
            }
        }
        // The three sums are added and multiplied by about one third, and the absolute value
        // removes the sign set by triangle winding; sums of 6, 0 and 0 give a volume of 2.
        addVolume( Math.abs( (volX + volY + volZ)*0.3333333 ) );
    }
    
    /**
     * Synchronized because part results may arrive from different threads.
     */
    private synchronized void addVolume(double vol){
        volume+=vol;
    }
    
    @Override
    public double getResult(){
        return volume;
    }
    
    /**
     * Without cut planes the label is the name plus " Volume". With cut planes, one letter is
     * appended per enabled plane, in sagittal, coronal, axial order, using the same octant bits as
     * slicing; e.g. octant 5 with all three planes gives "LPS".
     */
    @Override
    public String getLabel(){
        //Used when cutting a surface and adding a statistic
        if (preferences.isUsingCutPlane() && surface.isBaseSurface()){
            String label="";
            if (preferences.isUsingSagittalCutPlane()){
                boolean isPos = ( (position.getLastPickedOctant()&1) != 0);
                label=label+(isPos?"L":"R");
            }
            if (preferences.isUsingCoronalCutPlane()){
                boolean isPos = ( (position.getLastPickedOctant()&2) == 0);
                label = label+(isPos?"P":"A");
            }
            if (preferences.isUsingAxialCutPlane()){
                boolean isPos = ( (position.getLastPickedOctant()&4) != 0);
                label = label+(isPos?"S":"I");
            }
            return surface.getName()+" Volume ("+label+")";
        }
        else
            return surface.getName()+" Volume";
    }
    
    //<editor-fold desc="OctantRunner Implementation">
    @Override
    public boolean testProcess(){
        // Always true, so the single-part worker thread always computes.
        return true;
    }
    
    /**
     * Maps a thread index and counter to a part index; e.g. numProcesses 3, thread 1, counter 2
     * gives part 5.
     */
    @Override
    public void process(int numProcesses, int threadIndex, int ctr){
        int index = threadIndex*numProcesses+ctr;
        calculateVolume(index);

    }
    
    /**
     * Computes the last part (numParts − 1) before notifying the listener, so the reported total
     * includes it.
     */
    @Override
    public void finishProcess(){
        calculateVolume(surface.getNumParts()-1);
        listener.calculationFinished(this);
    }
    //</editor-fold>
    
}
