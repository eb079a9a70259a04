/*
 * Builds a series of rank projections (max, median or nonzero min) of the viewer's current volume,
 * one for each angle step from 0 up to 180 degrees, and computes them on several threads at once.
 * The constructor fixes the output grid from the requested resolution; project() picks the angle
 * step from the smoothness, splits the projection indices into contiguous ranges and starts one
 * ProjectionThread per range. Each thread rotates its own ImageTransform about the volume center
 * and reduces every ray of samples to one value. Each finished image goes to the synchronized
 * addProjection, which tracks progress and the overall min and max. Once every slot is filled,
 * addProjection hands a ProjectionData to the listener on the worker thread that finished last.
 */
package edu.garsalio.ric.visualization.projection.building;

import Jama.Matrix;

import edu.garsalio.ric.mango.MangoSliceViewer;
import edu.garsalio.ric.utilities.ProgressBar;
import edu.garsalio.ric.utilities.RankSearch;
import edu.garsalio.ric.mango.viewerprojection.ProjectionData;
import edu.garsalio.ric.volume.ImageTransform;
import edu.garsalio.ric.volume.Transform;
import edu.garsalio.ric.volume.Volume;

import java.util.Vector;

/** Executes rank-based intensity projections (max, median or min) of the currently displayed volume
 * over a series of rotation angles.
 */
public class ProjectionBuilder{
    private MangoSliceViewer viewer;
    private BuildProjectionParameters params;
    private ProjectionBuilderListener listener;
    private ProgressBar progressBar;
    /**
     * Indexed by projection number (angle divided by increment); a null slot means that projection
     * is not finished yet, and addProjection counts the non-null slots.
     */
    private float[][] allProjections;
    /**
     * Output grid size in resampled voxels, for example 256 voxels of 1 mm at a resolution of 2 mm
     * gives 128.
     */
    private int xDim, yDim, zDim, numProjections;
    private double xSize, ySize, zSize;
    /**
     * These start at opposite extremes so the first addProjection replaces both; all threads share
     * them, but they change only inside synchronized addProjection.
     */
    private float minVal, maxVal;

    /**
     * Smoothness 0 to 2 (steps of 20, 10 or 5 degrees) switches on global nearest-neighbor
     * sampling.
     */
    public static final int SMOOTHNESS_THRESHOLD = 3;
    /**
     * Degree step for each smoothness index, so smoothness must be 0 to 4 or the lookup throws;
     * step 20 gives 9 projections and step 1 gives 180.
     */
    public static final int[] FRAME_INCREMENTS = {20,10,5,2,1};

    /** Instantiates with required parameters that cannot be changed at calculation time. */
    public ProjectionBuilder(MangoSliceViewer viewer, BuildProjectionParameters params){
        this.viewer = viewer;
        this.params = params;

        Volume vol = viewer.getVolume();
        this.minVal=Float.MAX_VALUE;
        this.maxVal=-Float.MAX_VALUE;
        // The voxel count is scaled by old size over new size and rounded, for example 181 voxels
        // of 1 mm at resX 2 gives round(90.5) = 91.
        this.xDim = (int)Math.round(vol.getXDim()*(vol.getXSize()/params.resX));
        this.yDim = (int)Math.round(vol.getYDim()*(vol.getYSize()/params.resY));
        this.zDim = (int)Math.round(vol.getZDim()*(vol.getZSize()/params.resZ));
        this.xSize= params.resX;
        this.ySize= params.resY;
        this.zSize= params.resZ;
    }

    /** Submits the threads to calculate projections given the parameters */
    public void project(ProgressBar progressBar, ProjectionBuilderListener listener){
        this.progressBar = progressBar;
        this.listener = listener;

        // This is a global switch, and it is turned off again only when the last projection
        // completes in addProjection.
        if(params.smoothness<SMOOTHNESS_THRESHOLD) Transform.setGlobalNearestNeighborState(true);

        int increment = FRAME_INCREMENTS[params.smoothness];
        // The angles are 0, increment, ... up to but not including 180, because a rank projection
        // at 180 degrees repeats the one at 0 mirrored.
        this.numProjections = 180/increment;
        this.allProjections = new float[numProjections][];

        //decides how many threads to use
        int numProcessorsTotal = Runtime.getRuntime().availableProcessors();
        int maxThreads = 8;
        int numProcessors = Math.min(numProcessorsTotal, maxThreads);
        // Example: 36 projections on 8 threads gives 4 each with remainder 4, so the first four
        // threads take 5 and the rest take 4, which adds up to 36.
        int numProcessesPerThread = numProjections / numProcessors;
        int numProcessesPerThreadRemainder = numProjections % numProcessors;

        // The progress range 0..numProjections matches the count of filled slots that
        // addProjection reports.
        progressBar.init(0,0,numProjections);
        progressBar.setForceStart();

        //submits the threads
        int projectionIndex=0;
        for(int ctr=0; ctr<numProcessors; ctr++){
            // The ranges are contiguous and do not overlap because projectionIndex carries each
            // end forward as the next start.
            int start=projectionIndex, end=projectionIndex+numProcessesPerThread;
            if(numProcessesPerThreadRemainder>0){
                end++;
                numProcessesPerThreadRemainder--;
            }

            ProjectionThread workThread = new ProjectionThread(this, start, end, increment);
            workThread.start();
            projectionIndex=end;
        }
    }

    /** Stores the calculated projection and triggers the listener if all projections complete. */
    private synchronized void addProjection(float[] projection, float min, float max, int index){
        // Synchronized so that threads finishing together do not race on the slot array, the min
        // and max fields, or the completion check.
        allProjections[index]=projection;
        int numCompleted=0;
        for(int ctr=0; ctr<allProjections.length; ctr++){
            if(allProjections[ctr]!=null) numCompleted++;
        }
        progressBar.setValue(numCompleted);
        
        // Each thread passes its running min and max over all projections it has done so far, so
        // folding them in here still gives the overall extremes.
        if(min<minVal) minVal=min;
        if(max>maxVal) maxVal=max;

        // Only one call can see every slot filled, because the count and the check run under the
        // lock, so the listener fires once.
        if(numCompleted==this.numProjections){
            ProjectionData pd = new ProjectionData();
            Vector<float[]> allProjectionsVec = new Vector<float[]>();

            for(int ctr=0; ctr<allProjections.length; ctr++){
                allProjectionsVec.add(allProjections[ctr]);
            }

            //completes the ProjectionData
            pd.setData(allProjectionsVec);
            pd.setMax(maxVal);
            pd.setMin(minVal);
            listener.projectionsCompleted(pd, this.params);
            // Nearest-neighbor sampling is reset only after the listener has the data, so the same
            // setting covers every projection.
            Transform.setGlobalNearestNeighborState(false);
            viewer.updateViewer();
        }
    }

    /** Computes a range of the total projections */
    class ProjectionThread extends Thread{
        private ProjectionBuilder builder;
        private int start, end, increment;
        /**
         * transform holds the current combined matrix, rotation is reused between angles, and
         * tempTrans and tempTrans2 hold intermediate products, all 4x4 and private to this thread.
         */
        private double[][] transform, rotation, tempTrans, tempTrans2, center, centerInverse, imageTransform;
        private Matrix sizeThis;
        /**
         * Each thread has its own sampling transform, so rotating it does not affect the other
         * threads.
         */
        private ImageTransform imageTrans;

        /** Computes the projections with indices from start (inclusive) to end (exclusive),
         * each index standing for a rotation of increment degrees. Generates
         * the starting rotation matrices.
         */
        public ProjectionThread(ProjectionBuilder projectionBuilder, int start, int end, int increment){
            this.builder=projectionBuilder;
            // Start and end are stored in degrees, for example index 3 with increment 5 becomes
            // 15; run() divides by increment again to find the slot.
            this.start=start*increment;
            this.end=end*increment;
            this.increment=increment;
            this.transform=new double[4][4];
            this.rotation=new double[4][4];
            this.tempTrans=new double[4][4];
            this.tempTrans2=new double[4][4];
            this.center=new double[4][4];
            this.centerInverse=new double[4][4];

            Volume vol = viewer.getVolume();

            double[][] sizeThisArray = new double[4][4];
            // Diagonal scaling from mm to voxel units, used in transform() to conjugate the
            // inverted matrix.
            sizeThisArray[0][0]=1/vol.getXSize();
            sizeThisArray[1][1]=1/vol.getYSize();
            sizeThisArray[2][2]=1/vol.getZSize();
            sizeThisArray[3][3]=1;

            sizeThis = new Matrix(sizeThisArray);
            // This must run before any call to transform(), which needs center and centerInverse;
            // clearTransforms makes transform the identity for the createTransform below.
            updateCenterTransforms();
            clearTransforms();

            //transform to go back to voxel space
            imageTransform = new Matrix(viewer.getVolume().getIndexImageTransform(0).getMatrixCopy()).inverse().getArray();
            imageTrans = viewer.getVolume().createTransform(new Matrix(transform));
        }

        public void run(){
            Volume vol = viewer.getVolume();
            // Min and max accumulate over all of this thread's projections; zero pixels never
            // lower the min.
            float min=Float.MAX_VALUE, max=-Float.MAX_VALUE;
            
            //projects along the x-axis
            if(params.planeOfProjection==2){
                for(int ctr=start; ctr<end; ctr+=increment){
                    if(params.axisOfRotation==2){
                        transform(false,false,true,ctr); //z-axis
                    }else if(params.axisOfRotation==1){
                        transform(false,true,false,ctr); //y-axis
                    }

                    //integrate and convert
                    float[] data=new float[zDim*yDim];
                    float[] current = new float[xDim];

                    for(int ctrY=0; ctrY<zDim; ctrY++){
                        int rowIndex = ctrY*yDim;

                        for(int ctrX=0; ctrX<yDim; ctrX++){
                            int index = rowIndex+ctrX;

                            for(int ctrSlice=0; ctrSlice<xDim; ctrSlice++){
                                // Samples at the resampled spacing in mm, at the current
                                // timepoint, through the rotated per-thread transform.
                                current[ctrSlice] = (float)vol.getVoxelValueAtMM(ctrSlice*xSize, ctrX*ySize, ctrY*zSize, vol.getCurrentTimepoint(), imageTrans);
                            }
                            
                            if(params.rankType==0){
                                data[index]=RankSearch.searchMax(current);
                            }else if(params.rankType==1){
                                data[index]=RankSearch.sortAndSearchMedian(current);
                            }else if(params.rankType==2){
                                data[index]=RankSearch.searchMinNonZero(current);
                            }

                            // Zero values are left out of the min so empty background does not pin
                            // it to 0.
                            if(data[index]!=0 && data[index]<min) min = data[index];
                            if(data[index]>max) max = data[index];
                        }
                    }
                    // The slot is the angle divided by the step, for example 15/5 = 3.
                    builder.addProjection(data,min,max,ctr/increment);
                }
            }else if(params.planeOfProjection==1){
                //projects along the y-axis
                for(int ctr=start; ctr<end; ctr+=increment){
                    if(params.axisOfRotation==2){
                        transform(false,false,true,ctr);
                    }else if(params.axisOfRotation==0){
                        transform(true,false,false,ctr); //x-axis
                    }

                    //integrate and convert
                    float[] data=new float[zDim*xDim];
                    float[] current = new float[yDim];

                    for(int ctrY=0; ctrY<zDim; ctrY++){
                        int rowIndex = ctrY*xDim;

                        for(int ctrX=0; ctrX<xDim; ctrX++){
                            int index = rowIndex+ctrX;

                            for(int ctrSlice=0; ctrSlice<yDim; ctrSlice++){
                                current[ctrSlice] = (float)vol.getVoxelValueAtMM(ctrX*xSize,ctrSlice*ySize,ctrY*zSize, vol.getCurrentTimepoint(), imageTrans);
                            }

                            if(params.rankType==0){
                                data[index]=RankSearch.searchMax(current);
                            }else if(params.rankType==1){
                                data[index]=RankSearch.sortAndSearchMedian(current);
                            }else if(params.rankType==2){
                                data[index]=RankSearch.searchMinNonZero(current);
                            }
                            
                            if(data[index]!=0 && data[index]<min) min = data[index];
                            if(data[index]>max) max = data[index];
                        }
                    }
                    builder.addProjection(data,min,max,ctr/increment);
                }
            }else if(params.planeOfProjection==0){
                //projects along the z-axis
                for(int ctr=start; ctr<end; ctr+=increment){
                    if(params.axisOfRotation==0){
                        transform(true,false,false,ctr);
                    }else if(params.axisOfRotation==1){
                        transform(false,true,false,ctr);
                    }

                    //integrate and convert
                    float[] data=new float[xDim*yDim];
                    float[] current = new float[zDim];

                    for(int ctrY=0; ctrY<yDim; ctrY++){
                        int rowIndex = ctrY*xDim;

                        for(int ctrX=0; ctrX<xDim; ctrX++){
                            int index = rowIndex+ctrX;

                            for(int ctrSlice=0; ctrSlice<zDim; ctrSlice++){
                                current[ctrSlice] = (float)vol.getVoxelValueAtMM(ctrX*xSize, ctrY*ySize, ctrSlice*zSize,vol.getCurrentTimepoint(), imageTrans);
                            }

                            if(params.rankType==0){
                                data[index]=RankSearch.searchMax(current);
                            }else if(params.rankType==1){
                                data[index]=RankSearch.sortAndSearchMedian(current);
                            }else if(params.rankType==2){
                                data[index]=RankSearch.searchMinNonZero(current);
                            }

                            if(data[index]!=0 && data[index]<min) min = data[index];
                            if(data[index]>max) max = data[index];
                        }
                    }
                    builder.addProjection(data,min,max,ctr/increment);
                }
            }
        }

        /** Rotates matrix by the parameter specified degree. */
        private void transform(boolean rotX, boolean rotY, boolean rotZ, int degrees){
            // Only the entries for the chosen axis are written; since the axis is the same for
            // every angle of a thread, the other entries keep their identity values from
            // clearTransforms.
            if(rotX){
                double theta = degrees * Math.PI/180;
                double cos = Math.cos(theta);
                double sin = Math.sin(theta);
                rotation[1][1] = cos;
                rotation[1][2] = sin;
                rotation[2][1] = -1*sin;
                rotation[2][2] = cos;
            }

            if(rotY){
                double theta = degrees * Math.PI/180;
                double cos = Math.cos(theta);
                double sin = Math.sin(theta);
                rotation[0][0] = cos;
                rotation[0][2] = -1*sin;
                rotation[2][0] = sin;
                rotation[2][2] = cos;
            }

            if(rotZ){
                double theta = degrees * Math.PI/180;
                double cos = Math.cos(theta);
                double sin = Math.sin(theta);
                rotation[0][0] = cos;
                rotation[0][1] = sin;
                rotation[1][0] = -1*sin;
                rotation[1][1] = cos;
            }

            //multiplies the center of projection transformations by rotation
            for(int ctrOut=0; ctrOut<4; ctrOut++){
                for(int ctrIn=0; ctrIn<4; ctrIn++){
                    tempTrans[ctrOut][ctrIn] = centerInverse[ctrOut][0]*rotation[0][ctrIn] +
                                               centerInverse[ctrOut][1]*rotation[1][ctrIn] +
                                               centerInverse[ctrOut][2]*rotation[2][ctrIn] +
                                               centerInverse[ctrOut][3]*rotation[3][ctrIn];

                }
            }
            for(int ctrOut=0; ctrOut<4; ctrOut++){
                for(int ctrIn=0; ctrIn<4; ctrIn++){
                    tempTrans2[ctrOut][ctrIn] = tempTrans[ctrOut][0]*center[0][ctrIn] +
                                                tempTrans[ctrOut][1]*center[1][ctrIn] +
                                                tempTrans[ctrOut][2]*center[2][ctrIn] +
                                                tempTrans[ctrOut][3]*center[3][ctrIn];

                }
            }

            //multiplies the above product by original image transformation
            for(int ctrOut=0; ctrOut<4; ctrOut++){
                for(int ctrIn=0; ctrIn<4; ctrIn++){
                    // Applies the centered rotation after the inverse index-image matrix, in the
                    // order tempTrans2 x imageTransform.
                    transform[ctrOut][ctrIn] = tempTrans2[ctrOut][0]*imageTransform[0][ctrIn] +
                                                tempTrans2[ctrOut][1]*imageTransform[1][ctrIn] +
                                                tempTrans2[ctrOut][2]*imageTransform[2][ctrIn] +
                                                tempTrans2[ctrOut][3]*imageTransform[3][ctrIn];

                }
            }

            // Takes S times the inverse of the combined matrix times the inverse of S, where S is
            // sizeThis, and loads the result into imageTrans for getVoxelValueAtMM.
            double[][] array=sizeThis.times(new Matrix(transform).inverse()).times(sizeThis.inverse()).getArrayCopy();
            imageTrans.updateTransform(array);

        }

        public void updateCenterTransforms(){
            Volume vol = viewer.getVolume();
            // Uses the volume's own dimensions, not the resampled output grid, so the center of
            // rotation is the volume's true middle.
            int xDim = vol.getXDim();
            int yDim = vol.getYDim();
            int zDim = vol.getZDim();
            double xSize = vol.getXSize();
            double ySize = vol.getYSize();
            double zSize = vol.getZSize();

            // == Sets the mm position to the center of the volume ==
            int axialPos = zDim/2;
            int coronalPos = yDim/2;
            int sagittalPos = xDim/2;

            //refreshes the center transform matrix using above and the voxel sizes
            center[3][3] = center[2][2] = center[1][1] = center[0][0] = 1;
            // center moves the middle to the origin and centerInverse moves it back; each
            // translation is exactly the negative of the other.
            center[0][3] = -1*sagittalPos*xSize;
            center[1][3] = -1*coronalPos*ySize;
            center[2][3] = -1*axialPos*zSize;

            //refreshes the inverse center transform matrix above and the voxel sizes
            centerInverse[3][3] = centerInverse[2][2] = centerInverse[1][1] = centerInverse[0][0] = 1;
            centerInverse[0][3] = sagittalPos*xSize;
            centerInverse[1][3] = coronalPos*ySize;
            centerInverse[2][3] = axialPos*zSize;
        }

        /**
         * Called only from the constructor, so rotation starts as the identity before the first
         * angle is written.
         */
        private void clearTransforms(){
            //resets transform and rotation to the identity matrix
            for(int ctrOut=0; ctrOut<4; ctrOut++){
                for(int ctrIn=0; ctrIn<4; ctrIn++){
                    if(ctrOut==ctrIn){
                        transform[ctrOut][ctrIn] = rotation[ctrOut][ctrIn] = 1;
                    }else{
                        transform[ctrOut][ctrIn] = rotation[ctrOut][ctrIn] = 0;
                    }
                }
            }
        }
    }

    protected BuildProjectionParameters getParams(){
        return this.params;
    }
}
