/*
 * Builds a triangle-mesh surface from a base image, an overlay image, an ROI mask or a logical
 * combination of overlays. One of the create methods sets the mode flags and the renderer, then
 * doNext moves through three steps in order: an optional Gaussian filter into the volume's temp
 * buffer, a shrink-wrap mask, and rendering. startRender hands this factory to an OctantBuilder
 * that calls process; each call runs marching cubes over one of eight overlapping z slabs into
 * allTriData and decimates it. finishProcess merges the slabs, packs them into direct buffers
 * inside a CompositeSurface and passes that to the renderer on the Swing thread. The mode flags
 * decide how getValue and the shrink-wrap step sample the data.
 */
package edu.garsalio.ric.visualization.surface.building;

import com.jogamp.common.nio.Buffers;

import edu.garsalio.ric.filter.Filter;
import edu.garsalio.ric.filter.FilterBuffer;
import edu.garsalio.ric.filter.FilterVolume;
import edu.garsalio.ric.mango.CoordinateConverter;
import edu.garsalio.ric.mango.Logical;
import edu.garsalio.ric.mango.LogicalPanel;
import edu.garsalio.ric.mango.BasicViewer;
import edu.garsalio.ric.mango.ScreenVolume;
import edu.garsalio.ric.mango.ShrinkWrap;
import edu.garsalio.ric.roi.ROIManager;
import edu.garsalio.ric.utilities.ProgressBar;
import edu.garsalio.ric.mango.components.progressbar.ProgressBarListener;
import edu.garsalio.ric.visualization.surface.MangoSurfaceViewer;
import edu.garsalio.ric.visualization.surface.SurfaceRenderer;
import edu.garsalio.ric.visualization.surface.primitives.CompositeSurface;
import edu.garsalio.ric.visualization.surface.primitives.Cube;
import edu.garsalio.ric.visualization.surface.primitives.Triangle;
import edu.garsalio.ric.visualization.surface.primitives.TriangleData;
import edu.garsalio.ric.visualization.surface.primitives.Vertex;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.Image;
import edu.garsalio.ric.volume.ImageBounds;
import edu.garsalio.ric.volume.ImageDimensions;
import edu.garsalio.ric.volume.ImageType;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeOperations;
import edu.garsalio.ric.mango.viewersurface.operations.building.MarchingCubesRenderer;

import java.awt.Color;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import javax.swing.SwingUtilities;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * Carries one surface build through every step, and is the OctantRunner whose process method the
 * builder calls for each slab.
 */
public class SurfaceFactory implements OctantRunner {
    
    private final Volume baseVolume;
    /**
     * The volume that gets sampled. It is the base volume except for overlay builds, where
     * createOverlaySurface switches it to the overlay's volume.
     */
    private Volume renderVolume;
    private Volume overlayVolume;
    private final SurfaceBuildParameters params;
    
    private MangoSurfaceViewer viewer;
    /**
     * One TriangleData per slab index 0..7. renderOctant fills a slot, and finishProcess merges
     * slots 1..7 into slot 0 before packing it.
     */
    private TriangleData[] allTriData;
    private SurfaceRenderer renderer;
    private CompositeSurface composite;
    
    private ProgressBar progressBar;
    /**
     * Scratch coordinate, created only for overlay builds, that index-to-world conversion writes
     * into during overlay sampling.
     */
    private Coordinate tempCoor;
    /**
     * Taken from the base volume; world-mode overlay sampling uses it to turn grid millimetres
     * into positions relative to this origin.
     */
    private final Coordinate origin;

    private ScreenVolume overlay;
    private String name;
    private Color color;
    /**
     * Shrink-wrap result with one byte per grid point, laid out x fastest and then y and z; read
     * through getMaskValue.
     */
    private byte[] mask;
    
    private final int xDim;
    private final int yDim;
    private final int zDim;
    
    /**
     * Grid spacing in millimetres. The constructor resets these to the voxel sizes when the grid
     * matches the voxel grid.
     */
    private float xRes;
    private float yRes;
    private float zRes;
    private final float xSize;
    private final float ySize;
    private final float zSize;
    private final float averageVoxelSize;
    
    /**
     * Number of grid points per axis at the requested resolution. They define the marching-cubes
     * lattice, the mask layout and the range getValue treats as inside.
     */
    private final int xSteps;
    private final int ySteps;
    private final int zSteps;
    
    /**
     * Index of the overlay's mm-mode transform, with -1 meaning none.
     */
    private int transformNumMM;
    
    private final float thresholdMin;
    private final float thresholdMax;   
    private final int sliceDirection;
    /**
     * Single bit selecting this ROI in the shared ROI mask byte, for example 1 << 3 = 0x08 for ROI
     * 3.
     */
    private byte roiMask;
    
    /**
     * Completion flags that doNext checks in order to choose the next pipeline step.
     */
    private boolean stepFilter;
    private boolean stepShrinkWrap;
    private boolean stepMarchingCubes;
 
    /**
     * True from startRender until the build finishes or fails; process renders slabs only while it
     * is set.
     */
    private boolean building;
    /**
     * Set when the resampled grid has the same size as the voxel grid, so non-overlay samples are
     * read by voxel index instead of by millimetre position.
     */
    private boolean indexMode;
    private boolean isROI;
    private boolean isLogical;
    private boolean isOverlay;
    private boolean sameDimensions;
    private boolean isWorldMode;
    private boolean useMMmodeTransform;
    private long startTime;
    
    public static final int OVERLAP = 1;

    /**
     * Only reads sizes and parameters; no work starts until one of the create methods is called.
     */
    public SurfaceFactory(SurfaceBuildParameters params, Volume baseVolume) {        
        renderVolume = baseVolume;
        this.baseVolume = baseVolume;
        this.params = params;
        origin = baseVolume.getOrigin();
        
        thresholdMin = params.thresholdMin;
        thresholdMax = params.thresholdMax;
        sliceDirection = params.shrinkWrapCode;
       
        xDim = baseVolume.getXDim();
        yDim = baseVolume.getYDim();
        zDim = baseVolume.getZDim();
        
        xRes = params.resX;
        yRes = params.resY;
        zRes = params.resZ;
        
        xSize = (float)baseVolume.getXSize();
        ySize = (float)baseVolume.getYSize();
        zSize = (float)baseVolume.getZSize();
        
        // Resolution sets the grid size, for example 256 voxels of 1.0 mm at 2.0 mm resolution
        // gives round(128.0) = 128 steps.
        xSteps = Math.round( (float)xDim * xSize / xRes );
        ySteps = Math.round( (float)yDim * ySize / yRes );
        zSteps = Math.round( (float)zDim * zSize / zRes );
        
        averageVoxelSize = (xSize + ySize + zSize) / 3f;
        
        // When rounding gives back the voxel counts on all three axes, for example 256 voxels of
        // 1.0 mm at 0.999 mm gives round(256.26) = 256, the spacing snaps to the voxel size so
        // grid point n lies exactly on voxel n.
        if (xSteps == xDim && ySteps == yDim && zSteps == zDim) {
            indexMode = true;
            xRes = xSize;
            yRes = ySize;
            zRes = zSize;
        }
    }
       
    /**
     * Marches a 2x2x2 cube over every cell of one slab, polygonizes each cube against the
     * threshold (or the range, with doRange), and stores the triangles in the slab's TriangleData
     * with shared vertices. Throws whatever the sampling or polygonizing calls throw, and process
     * catches it.
     */
    private TriangleData renderOctant(int index, int threadIndex, int processId, int numProcesses) throws Exception {
        TriangleData triData = new TriangleData(index);
        allTriData[index] = triData;        
        
        MarchingCubesRenderer mcr = new MarchingCubesRenderer();
        ImageBounds octantBounds = getSectionBounds(index);
        
        final int xMin = octantBounds.getMinX();
        final int xMax = octantBounds.getMaxX();
        final int yMin = octantBounds.getMinY();
        final int yMax = octantBounds.getMaxY();
        final int zMin = octantBounds.getMinZ();
        final int zMax = octantBounds.getMaxZ();
        
        // Half extents used to centre the mesh on the origin. x and z run in the negative
        // direction: with xSteps 100 and xRes 2, xHalf is -100, so ctrX 0 maps to x = 100 and ctrX
        // 99 to -98. y runs in the positive direction, starting at -yHalf.
        float xHalf = -(xSteps * xRes) / 2f;
        float yHalf = (ySteps * yRes) / 2f;
        float zHalf = -(zSteps * zRes) / 2f;
        boolean useShrinkWrap = params.useShrinkWrap();
        boolean useRange = params.doRange;
        // Number of slices from either end of the slab within which vertices are flagged as near
        // an octant edge.
        int nearEdge = 4;
        Cube cube = new Cube();
        Point3f triangleGeom[] = null;
        
        for ( int ctrZ = zMin; ctrZ <= zMax; ctrZ++ ) {
            float zLoc = -(ctrZ * zRes) - zHalf;
            float zLocPlus = -((ctrZ + 1) * zRes) - zHalf;
            
            // Only thread 0 reports progress. Each of its numProcesses calls covers an equal
            // share: with 4 processes, call 1 halfway through its slab reports 0.5 * 0.25 + 0.25 =
            // 0.375, shown as 38.
            if (threadIndex == 0) {
                float processRatio = 1f / numProcesses;
                float progress = (((float)ctrZ - zMin) / (zMax - zMin)) * processRatio +
                        processId * processRatio;
                setRenderProgress(Math.round(progress * 100));   
            }
            
            for ( int ctrY = yMin; ctrY <= yMax; ctrY++ ) {
                float yLoc = ctrY * yRes - yHalf;
                float yLocPlus = (ctrY + 1) * yRes - yHalf;
                
                for ( int ctrX = xMin; ctrX <= xMax; ctrX++ ) {
                    float xLoc = -(ctrX * xRes) - xHalf;
                    float xLocPlus = -((ctrX + 1) * xRes) - xHalf;
                    // Marks the first and last slice of the slab, where the overlapping neighbour
                    // slab produces the same geometry.
                    boolean isOctantBoundary = (ctrZ == zMin || ctrZ == zMax);
                    boolean isNearEdge = Math.abs(ctrZ - zMin) < nearEdge || Math.abs(ctrZ - zMax) < nearEdge;
                
                    // the leading face is reused from the previous cube except at the start of a row
                    if (ctrX == xMin) {
                        cube.values[0] = getValue(ctrX, ctrY, ctrZ + 1);
                        cube.values[3] = getValue(ctrX, ctrY, ctrZ);
                        cube.values[4] = getValue(ctrX, ctrY + 1, ctrZ + 1);
                        cube.values[7] = getValue(ctrX, ctrY + 1, ctrZ);
                        
                        if (useShrinkWrap) {
                            cube.maskValues[0] = getMaskValue(ctrX, ctrY, ctrZ + 1);
                            cube.maskValues[3] = getMaskValue(ctrX, ctrY, ctrZ);
                            cube.maskValues[4] = getMaskValue(ctrX, ctrY + 1, ctrZ + 1);
                            cube.maskValues[7] = getMaskValue(ctrX, ctrY + 1, ctrZ);
                        }
                    } else {
                        // Corners 1, 2, 5 and 6 of the previous cube sit at this cube's x, so they
                        // become corners 0, 3, 4 and 7. This halves the sampling calls along a
                        // row.
                        cube.values[0] = cube.values[1];
                        cube.values[3] = cube.values[2];
                        cube.values[4] = cube.values[5];
                        cube.values[7] = cube.values[6];
                        
                        if (useShrinkWrap) {
                            cube.maskValues[0] = cube.maskValues[1];
                            cube.maskValues[3] = cube.maskValues[2];
                            cube.maskValues[4] = cube.maskValues[5];
                            cube.maskValues[7] = cube.maskValues[6];
                        }
                    }
                    
                    // The trailing face at x + 1 is always sampled fresh.
                    cube.values[1] = getValue(ctrX + 1, ctrY, ctrZ + 1);
                    cube.values[2] = getValue(ctrX + 1, ctrY, ctrZ);
                    cube.values[5] = getValue(ctrX + 1, ctrY + 1, ctrZ + 1);
                    cube.values[6] = getValue(ctrX + 1, ctrY + 1, ctrZ);
                    
                    if (useShrinkWrap) {
                        cube.maskValues[1] = getMaskValue(ctrX + 1, ctrY, ctrZ + 1);
                        cube.maskValues[2] = getMaskValue(ctrX + 1, ctrY, ctrZ);
                        cube.maskValues[5] = getMaskValue(ctrX + 1, ctrY + 1, ctrZ + 1);
                        cube.maskValues[6] = getMaskValue(ctrX + 1, ctrY + 1, ctrZ);
                    }
                    
                    // Corner layout: 0-3 lie on the lower y row and 4-7 on the upper one. Corners
                    // 0, 1, 4 and 5 take z + 1 and 3, 2, 7 and 6 take z. The even/odd x pattern
                    // matches the value corners sampled above.
                    cube.points[0].x = xLoc;
                    cube.points[0].y = yLoc;
                    cube.points[0].z = zLocPlus;
                    
                    cube.points[1].x = xLocPlus;
                    cube.points[1].y = yLoc;
                    cube.points[1].z = zLocPlus;

                    cube.points[3].x = xLoc;
                    cube.points[3].y = yLoc;
                    cube.points[3].z = zLoc;

                    cube.points[2].x = xLocPlus;
                    cube.points[2].y = yLoc;
                    cube.points[2].z = zLoc;

                    cube.points[4].x = xLoc;
                    cube.points[4].y = yLocPlus;
                    cube.points[4].z = zLocPlus;

                    cube.points[5].x = xLocPlus;
                    cube.points[5].y = yLocPlus;
                    cube.points[5].z = zLocPlus;

                    cube.points[7].x = xLoc;
                    cube.points[7].y = yLocPlus;
                    cube.points[7].z = zLoc;

                    cube.points[6].x = xLocPlus;
                    cube.points[6].y = yLocPlus;
                    cube.points[6].z = zLoc;
                    
                    if (useRange) {
                        triangleGeom = mcr.polygonize(cube, thresholdMin, thresholdMax, useShrinkWrap);
                    } else {
                        triangleGeom = mcr.polygonize(cube, thresholdMin, useShrinkWrap);
                    }
                    
                    // The result is read in groups of three points per triangle, and a group whose
                    // first point is null is skipped.
                    if (triangleGeom != null) {
                        for (int ctr = 0; ctr < triangleGeom.length; ctr += 3) {
                            if (triangleGeom[ctr] != null) {
                                Vertex vert1 = null;
                                
                                // Vertices are looked up by position, so triangles that meet share
                                // one Vertex object. This makes the per-vertex triangle lists that
                                // the mesh is built from. A new point is copied before it is
                                // stored, so the stored key does not depend on the returned array.
                                if (triData.containsVertex(triangleGeom[ctr])) {
                                    vert1 = triData.getVertex(triangleGeom[ctr]);
                                } else {
                                    vert1 = new Vertex(new Point3f(triangleGeom[ctr]));
                                    triData.addVertex(vert1.point, vert1);
                                }

                                Vertex vert2 = null;
                                if (triData.containsVertex(triangleGeom[ctr + 1])) {
                                    vert2 = triData.getVertex(triangleGeom[ctr + 1]);
                                } else {
                                    vert2 = new Vertex(new Point3f(triangleGeom[ctr + 1]));
                                    triData.addVertex(vert2.point, vert2);
                                }

                                Vertex vert3 = null;
                                if (triData.containsVertex(triangleGeom[ctr + 2])) {
                                    vert3 = triData.getVertex(triangleGeom[ctr + 2]);
                                } else {
                                    vert3 = new Vertex(new Point3f(triangleGeom[ctr + 2]));
                                    triData.addVertex(vert3.point, vert3);
                                }

                                Triangle triangle = new Triangle(vert1, vert2, vert3);
                                // A vertex shared by several cubes keeps the flags of the last
                                // triangle that touched it.
                                vert1.setOctantBoundary(isOctantBoundary);
                                vert2.setOctantBoundary(isOctantBoundary);
                                vert3.setOctantBoundary(isOctantBoundary);
                                
                                vert1.setNearOctantEdge(isNearEdge);
                                vert2.setNearOctantEdge(isNearEdge);
                                vert3.setNearOctantEdge(isNearEdge);

                                triData.addTriangle(triangle);

                                vert1.addTriangle(triangle);
                                vert2.addTriangle(triangle);
                                vert3.addTriangle(triangle);
                            }
                        }
                    }
                }
            }
        }

        return triData;
    }
    
    // splits the volume into eight slightly overlapping slabs along z
    private ImageBounds getSectionBounds(int index) {
        // Any index outside 0..7 gets null, and renderOctant would then fail on the null bounds.
        if (index == 7) {
            return new ImageBounds(-1, xSteps - 1, -1, ySteps - 1, -1, zSteps / 8 + 1);
        } else if (index == 6) {
            return new ImageBounds(-1, xSteps - 1, -1, ySteps - 1, zSteps / 8 - 1, ( zSteps / 8 ) * 2 + 1);
        } else if (index == 5) {
            return new ImageBounds(-1, xSteps - 1, -1, ySteps - 1, ( zSteps / 8 ) * 2 - 1, ( zSteps / 8 ) * 3 + 1);
        } else if (index == 4) {
            return new ImageBounds(-1, xSteps - 1, -1, ySteps - 1, ( zSteps / 8 ) * 3 - 1, ( zSteps / 8 ) * 4 + 1);
        } else if (index == 3) {
            return new ImageBounds(-1, xSteps - 1, -1, ySteps - 1, ( zSteps / 8 ) * 4 - 1, ( zSteps / 8 ) * 5 + 1);
        } else if (index == 2) {
            return new ImageBounds(-1, xSteps - 1, -1, ySteps - 1, ( zSteps / 8 ) * 5 - 1, ( zSteps / 8 ) * 6 + 1);
        } else if (index == 1) {
            return new ImageBounds(-1, xSteps - 1, -1, ySteps - 1, ( zSteps / 8 ) * 6 - 1, ( zSteps / 8 ) * 7 + 1);
        } else if (index == 0) {
            return new ImageBounds(-1, xSteps - 1, -1, ySteps - 1, ( zSteps / 8 ) * 7 - 1, zSteps - 1);
        } else {
            return null;
        }
    }
    
    /**
     * Any grid point outside 0..steps-1, including the -1 and steps positions that edge cubes
     * read, returns a background value. That is 0 for ROI and logical masks and the image minimum
     * otherwise. Points inside are read by index in index mode and by millimetre position (grid
     * index times resolution) otherwise.
     */
    private float getValue(int locX, int locY, int locZ) {
        if (locX < 0 || locX >= xSteps ||
            locY < 0 || locY >= ySteps ||
            locZ < 0 || locZ >= zSteps) {
            
            if (isROI || isLogical) {
                return 0;
            } else {
                return (float) renderVolume.getImageMin();
            }
        } else {
            // Non-overlay index mode reads voxel (locX, locY, locZ) straight from the temp buffer
            // that the filter step filled. ROI and logical builds pass a different flag from the
            // base image.
            if (indexMode && !isOverlay) {
                if (isROI || isLogical) {
                    return (float) renderVolume.getVoxelValueAtIndexTemp(locX, locY, locZ, false);
                } else if (!sameDimensions && isOverlay) {
                    if (isWorldMode) {
                        tempCoor.setValues(locX, locY, locZ);
                        viewer.convertIndexToWorldCoordinate(tempCoor);

                        return (float) renderVolume.getVoxelValueAtCoordinateTemp(
                                tempCoor.xDbl, tempCoor.yDbl, tempCoor.zDbl,
                                useMMmodeTransform, true);
                    } else {
                        return (float) renderVolume.getVoxelValueAtMMTemp(locX * xRes, locY * yRes, locZ * zRes,
                                true, useMMmodeTransform);
                    }
                } else {
                    return (float) renderVolume.getVoxelValueAtIndexTemp(locX, locY, locZ, true);
                }
            } else {
                // Resampled grid: the millimetre position is index times resolution, for example
                // locX 10 at 2.0 mm becomes 20 mm.
                if (isROI || isLogical) {
                    return (float) renderVolume.getVoxelValueAtMMTemp(locX * xRes, locY * yRes, locZ * zRes,
                                false);
                } else if (isOverlay) {
                    // In world mode the position is made relative to the base origin. x keeps its
                    // sign, while y and z are mirrored (origin minus position).
                    if (isWorldMode) {
                        return (float) renderVolume.getVoxelValueAtCoordinateTemp(
                                (locX * xRes) - (origin.xInt * xSize),
                                (origin.yInt * ySize) - (locY * yRes),
                                (origin.zInt * zSize) - (locZ * zRes), useMMmodeTransform,
                                true);
                    } else {
                        return (float) renderVolume.getVoxelValueAtMMTemp(locX * xRes, locY * yRes, locZ * zRes,
                                true, useMMmodeTransform);
                    }                    
                } else {                    
                    return (float) renderVolume.getVoxelValueAtMMTemp(locX * xRes, locY * yRes, locZ * zRes,
                            true);
                }
            }
        }
    }
    
    /**
     * Flat offset z*xSteps*ySteps + y*xSteps + x. With xSteps 100 and ySteps 50, point (2, 3, 4)
     * is at 20302. Outside the grid the mask is 0.
     */
    private int getMaskValue(int locX, int locY, int locZ) {
        if (locX < 0 || locX >= xSteps ||
            locY < 0 || locY >= ySteps ||
            locZ < 0 || locZ >= zSteps) {
            
            return 0;
        } else {
            // The byte is widened with its sign, so mask bytes of 0x80 and above come back
            // negative.
            return mask[(locZ * xSteps * ySteps) + (locY * xSteps) + locX];
        }
    }
    
    /**
     * When called while building, merges slabs 1..7 into slot 0, freeing each one as it goes. It
     * then packs the result with createData and hands the composite to the renderer on the Swing
     * thread. In every case it fills the progress bar and clears building.
     */
    public void finishProcess() {
        if (building) {
            // Progress bar changes are posted to the Swing thread, because this method runs on a
            // worker thread.
            SwingUtilities.invokeLater(new Runnable() {
               public void run() {
                   progressBar.setValue(progressBar.getMax());
                   progressBar = new ProgressBar((ProgressBarListener) viewer.getMangoExecutive().getToolBox(),
                           "Finishing Up");
                   progressBar.setForceStart();
                   progressBar.init(0, 0, 8);
               }
            });
        
            for (int ctr = 1; ctr < 8; ctr++) {
                allTriData[0].merge(allTriData[ctr]);
                allTriData[ctr].clear();
                allTriData[ctr] = null;
                progressBar.setValue(ctr);
            }
            
            SwingUtilities.invokeLater(new Runnable() {
               public void run() {
                   progressBar.setIndeterminateMode(true);
               }
            });
            
            // Packing runs on this worker thread; only the hand-off to the renderer runs on the
            // Swing thread.
            createData(allTriData[0], 0);
        
            SwingUtilities.invokeLater(new Runnable() {
               public void run() {
                   // The build time covers everything from the create call up to this hand-off.
                   params.buildTime = System.currentTimeMillis() - startTime;
                   composite.setParams(params);
                   
                   // Overlay, ROI and logical meshes are added as extra named shapes in their own
                   // colour. A base-image mesh is marked as the base surface, shows overlay
                   // colours and ends the renderer's build.
                   if (isOverlay || isROI || isLogical) {
                       composite.getMaterial().setColor(color);

                       composite.setName(name);
                       renderer.addShape(composite);
                   } else {
                       composite.setBaseSurface(true);
                       composite.getMaterial().setShowOverlayColors(true);
                       renderer.finishedBuild(composite);
                   }
               }
            });
        }
        
        SwingUtilities.invokeLater(new Runnable() {
           public void run() {
               progressBar.setValue(progressBar.getMax());
           }
        });        
        
        building = false;
    }
    
    /**
     * Builds the surface of the base image itself. All mode flags keep their default false, and
     * the surface is named after the image title.
     */
    public void createSurface(SurfaceRenderer renderer) {
        this.renderer = renderer;
        viewer = renderer.getViewer();
        startTime = System.currentTimeMillis();
        name = viewer.getImageTitle();
        
        doNext();
    }
    
    /**
     * Builds the surface of an overlay. From here on renderVolume is the overlay's volume, and the
     * sampling method depends on world mode, the overlay's mm transform and whether its image and
     * voxel dimensions match the base volume's.
     */
    public void createOverlaySurface(SurfaceRenderer renderer, ScreenVolume aOverlay,
            String aName, Color aColor) {
        
        this.renderer = renderer;
        viewer = renderer.getViewer();
        isOverlay = true;  
        name = aName;
        color = aColor;
        overlay = aOverlay;
        renderVolume = overlayVolume = overlay.getVolume();
        tempCoor = new Coordinate();
        transformNumMM = overlay.getMMmodeTransformIndex();
        // A transform index of -1 means no mm-mode transform is applied when sampling.
        useMMmodeTransform = transformNumMM != -1;
        isWorldMode = renderer.getViewer().getMangoExecutive().getToolBox().isWorldMode();
        
        sameDimensions = baseVolume.getImageDimensions().equals(overlayVolume.getImageDimensions()) &&
           baseVolume.getVoxelDimensions().equals(overlayVolume.getVoxelDimensions());
        
        startTime = System.currentTimeMillis();        
        doNext();
    }
    
    /**
     * Builds the surface of one ROI. The ROI bit is copied into the temp buffer as 0/1 voxels on
     * the calling thread before the pipeline starts.
     */
    public void createROISurface(SurfaceRenderer renderer, ROIManager roiManager, int roiNum,
            String name, Color color) {
        
        this.renderer = renderer;
        viewer = renderer.getViewer();
        isROI = true;
        
        // The ROI mask buffer is laid out one wider in x and y than the image, so its row and
        // slice strides use these sizes.
        int xDimROI = xDim + 1;
        int yDimROI = yDim + 1;
        ByteBuffer roiBuffer = roiManager.getROIMaskBuffer();
        roiMask = (byte) (1 << roiNum);
        this.name = name;
        this.color = color;
        startTime = System.currentTimeMillis();
        
        copyROIDataToTempBuffer(roiBuffer, xDimROI, yDimROI);        
        doNext();
    }
    
    /**
     * Builds the surface of the region where exactly a logical's overlays pass their thresholds.
     * The per-voxel analysis runs on a new thread, which then starts the pipeline itself.
     */
    public void createLogicalSurface(SurfaceRenderer renderer, final int logical, String name, Color color) {
        this.renderer = renderer;
        viewer = renderer.getViewer();
        isLogical = true;
        this.name = name;
        this.color = color;
        isWorldMode = viewer.getMangoExecutive().getToolBox().isWorldMode();
        startTime = System.currentTimeMillis();
        
        Thread workThread = new Thread(new Runnable() {
            public void run() {
                copyLogicalDataToTempBuffer((viewer.getLogicalManager().getLogicalPanels()
                        .get(logical)).getLogical());
            }
        });
        
        workThread.start();
    }
    
    /**
     * Writes 1 into the base volume's temp buffer at each voxel that the logical selects and 0 at
     * every other voxel, then starts the pipeline. renderVolume is the base volume here, since
     * logical builds never switch it.
     */
    private void copyLogicalDataToTempBuffer(Logical logical) {
        renderVolume.makeTempBuffer();
        
        progressBar = new ProgressBar((ProgressBarListener) viewer.getMangoExecutive().getToolBox(),
                "Analyzing Logical");
        progressBar.init(0, 0, zDim);        
        
        ScreenVolume[] allOverlays = viewer.getOverlayManager().getAllOverlays();
        int logicalHash = logical.hashCode();
        
        Coordinate coor = new Coordinate();
        
        for (int ctrZ = 0; ctrZ < zDim; ctrZ++) {
            progressBar.setValue(ctrZ);
            
            for (int ctrY = 0; ctrY < yDim; ctrY++) {
                for (int ctrX = 0; ctrX < xDim; ctrX++) {
                    int overlaysHash = 0;
                    
                    // Converted once per voxel, outside the overlay loop, because every overlay is
                    // sampled at the same world position.
                    if (isWorldMode) {
                        coor.setValues(ctrX, ctrY, ctrZ);
                        viewer.convertIndexToWorldCoordinate(coor);
                    }
                    
                    for (int ctr = 0; ctr < allOverlays.length; ctr++) {
                        if (allOverlays[ctr] != null) {
                            double value;
                            
                            if (isWorldMode) {
                                value = allOverlays[ctr].getVolume().getVoxelValueAtCoordinate(
                                    coor.xDbl, coor.yDbl, coor.zDbl, allOverlays[ctr].isIndexTransformMode());
                            } else {
                                value = allOverlays[ctr].getVolume().getVoxelValueAtMM(ctrX * xSize, ctrY * ySize, ctrZ * zSize,
                                    allOverlays[ctr].isIndexTransformMode(), 0);
                            }
                            
                            double overlayScreenMin = allOverlays[ctr].getScreenMin();
                            boolean isNegative = allOverlays[ctr].isNegative();

                            // Negative overlays count as on below their screen minimum, and all
                            // others above it.
                            boolean aboveThreshold = (!isNegative && value > overlayScreenMin) ||
                                    (isNegative && value < overlayScreenMin);

                            boolean logicalContains = logical.contains(allOverlays[ctr]);

                            // An overlay that is on but not in the logical, or in the logical but
                            // off, rules the voxel out at once. Each overlay that is on and in the
                            // logical adds its hash code to the running sum.
                            if (aboveThreshold ^ logicalContains) {
                                overlaysHash = 0;
                                break;
                            } else if (aboveThreshold && logicalContains) {
                                overlaysHash += allOverlays[ctr].hashCode();
                            }
                        }
                    }
                    
                    // The voxel is selected only when the summed hash codes equal the logical's
                    // own hash code. For example, with overlays A, B and C and a logical of A and
                    // B, a voxel where A and B are on and C is off compares hash(A) + hash(B) with
                    // the logical's hash.
                    if (logicalHash == overlaysHash) {
                        baseVolume.putRawVoxelValueAtIndexTemp(ctrX, ctrY, ctrZ, 1d);
                    } else {
                        baseVolume.putRawVoxelValueAtIndexTemp(ctrX, ctrY, ctrZ, 0d);
                    }
                }
            }
        }
        
        progressBar.setValue(progressBar.getMax());
                
        doNext();
    }
    
    /**
     * Sets each voxel to 1 when its ROI byte has this ROI's bit, else to 0. Offsets use the wider
     * ROI strides, for example with xDim 10 and yDim 10, voxel (2, 3, 1) is at 1*11*11 + 3*11 + 2
     * = 156.
     */
    private void copyROIDataToTempBuffer(ByteBuffer roiBuffer, int xDimROI, int yDimROI) {
        renderVolume.makeTempBuffer();
        
        int offsetROI = 0;
        int offsetYROI = 0;                    
        int offsetZROI = 0;

        for (int ctrZ = 0; ctrZ < zDim; ctrZ++) {
            offsetZROI = ctrZ * xDimROI * yDimROI;

            for (int ctrY = 0; ctrY < yDim; ctrY++) {
                offsetYROI = ctrY * xDimROI;

                for (int ctrX = 0; ctrX < xDim; ctrX++) {
                    offsetROI = offsetZROI + offsetYROI + ctrX;
                    boolean maskOn = (roiBuffer.get(offsetROI) & roiMask) != 0;

                    if (maskOn) {
                        renderVolume.putRawVoxelValueAtIndexTemp(ctrX, ctrY, ctrZ, 1d);
                    } else {
                        renderVolume.putRawVoxelValueAtIndexTemp(ctrX, ctrY, ctrZ, 0d);
                    }
                }
            }
        }
    }
    
    /**
     * Runs the first step whose flag is still false, so filter, shrink wrap and render always
     * happen in that order. Each step sets its own flag and calls back here. A step that fails
     * leaves its flag unset and calls nothing, so the pipeline stops there.
     */
    private synchronized void doNext() {
        if (!stepFilter) {
            doFilter();
        } else if (!stepShrinkWrap) {
            doShrinkWrap();
        } else if (!stepMarchingCubes) {
            startRender();
        }
    }
    
    /**
     * Runs on a new thread, and the shrink-wrap and render steps that follow run on that same
     * thread. For base and overlay builds the volume data is first copied into the temp buffer.
     * ROI and logical builds skip that copy, since the copy methods already wrote their 0/1 data.
     */
    private void doFilter() {
        Thread workThread = new Thread(new Runnable() {
            public void run() {
                try {
                    ByteBuffer tempBuffer = renderVolume.makeTempBuffer();

                     if (!isROI && !isLogical) {
                         progressBar = new ProgressBar((ProgressBarListener) viewer.getMangoExecutive().getToolBox(), "");
                         progressBar.init(0, 0, 100);
                         progressBar.setIndeterminateMode(true);
                         renderVolume.copyDataToTempBuffer();
                         progressBar.setValue(100);
                    }

                    boolean success = true;
                     
                    if (params.useFilter()) {
                         ImageDimensions id = renderVolume.getImageDimensions();
                         ImageType it = renderVolume.getImageType();
                         int sliceSize = id.getNumVoxelsSlice();
                         int numBytes = it.getNumBytesPerVoxel();
                         int numType = it.getByteType();

                        FilterBuffer filterBuffer = new FilterBuffer(sliceSize, numType, numBytes,
                                tempBuffer.rewind(),
                                (float) ((!isROI && !isLogical) ? renderVolume.getVolumeIntercept() : 0));

                        filterBuffer.initialize();
                        // Converts FWHM to a standard deviation with FWHM = 2*sqrt(2 ln 2)*sigma,
                        // about 2.3548*sigma; for example FWHM 4 gives SD of about 1.699. The same
                        // Gaussian expression is then built for the column, row and slice axes.
                        double SD = params.getFilterFWHM() / 2.3548;

                        Filter filter = new FilterVolume("Gaussian Filter",
                                "((1/(sqrt(2*pi)*" + SD + ")) * exp(-.5*pow((col/" + SD + "),2)))",
                                "((1/(sqrt(2*pi)*" + SD + ")) * exp(-.5*pow((row/" + SD + "),2)))",
                                "((1/(sqrt(2*pi)*" + SD + ")) * exp(-.5*pow((slice/" + SD + "),2)))",
                                params.getFilterSize(), true);

                         success = new VolumeOperations(renderVolume, (BasicViewer) viewer).doFilter(filter, filterBuffer, false, true);
                    }

                    // A filter run that reports failure stops the build without an error message.
                    if (success) {
                         stepFilter = true;
                         doNext();
                    }                    
                } catch (OutOfMemoryError err) {
                    System.err.println("createSurface(): " + err.getMessage());
                } catch (Exception ex) {
                    System.err.println("createSurface(): " + ex.getMessage());   
                    ex.printStackTrace();
                }
            }
        });
        
        workThread.start();
    }
    
    /**
     * Computes the mask that getValue's grid is later matched against, with the same step counts,
     * resolution, thresholds and sampling mode. It runs a 3D version with a 4-byte-per-point label
     * buffer, or a 2D version along the configured slice direction. Errors are only logged, and
     * the pipeline stops.
     */
    private void doShrinkWrap() {
        try {
            if (params.useShrinkWrap3D()) {
                // xSteps * ySteps * zSteps * 4 is computed as an int.
                ByteBuffer labelBuffer = Image.makeBuffer(xSteps * ySteps * zSteps * 4);
                
                mask = ShrinkWrap.shrinkWrap3d(xSteps, ySteps, zSteps, xRes, yRes, zRes,
                        renderVolume, labelBuffer, (CoordinateConverter) viewer, 
                        (ProgressBarListener) viewer.getMangoExecutive().getToolBox(),
                        thresholdMin, thresholdMax, isWorldMode, useMMmodeTransform,
                        transformNumMM, isROI || isLogical, !isOverlay && indexMode);
            } else {
                mask = ShrinkWrap.shrinkWrap2D(xSteps, ySteps, zSteps, xRes, yRes,
                        zRes, renderVolume, (CoordinateConverter) viewer, 
                        (ProgressBarListener) viewer.getMangoExecutive().getToolBox(),
                        sliceDirection, thresholdMin, thresholdMax, isWorldMode, useMMmodeTransform,
                        transformNumMM, isROI || isLogical, !isOverlay && indexMode);
            }
            
            stepShrinkWrap = true;
            doNext();
        } catch (OutOfMemoryError err) {
            System.err.println("createSurface(): " + err.getMessage());
        } catch (Exception ex) {
            System.err.println("createSurface(): " + ex.getMessage()); 
        }
    }
    
    /**
     * Sets building before the builder starts, so its process calls render slabs instead of
     * finishing. The progress bar runs 0..101, and setRenderProgress switches it to indeterminate
     * from 95 on.
     */
    private void startRender() {        
        building = true;
        allTriData = new TriangleData[8];
        composite = new CompositeSurface(1, name);
            
        progressBar = new ProgressBar((ProgressBarListener) viewer.getMangoExecutive().getToolBox(),
                "Building Surface");  
        progressBar.setForceStart();
        progressBar.init(0, 0, 101);
        
        OctantBuilder builder = new OctantBuilder(this, false);
        builder.start();
    }
    
    /**
     * Synchronized because several slab threads can call it; the bar itself is only touched on the
     * Swing thread. Values of 95 and above switch the bar to indeterminate instead of setting it.
     */
    private synchronized void setRenderProgress(final int val) {
        if (progressBar != null) {
            SwingUtilities.invokeLater(new Runnable() {
               public void run() {
                   if(val >= 95) {
                       progressBar.setIndeterminateMode(true);
                   } else {
                       progressBar.setValue(val);
                   }
               }
            });
        }
    }
    
    /**
     * Runs one decimation pass per configured smoothing iteration, passing the pass number along
     * with the feature error, feature angle and average voxel size.
     */
    private void runDecimation(TriangleData data) {
        for (int ctr = 0; ctr < params.getNumSmoothingIterations(); ctr++) {
            data.decimate(params.featureError, params.convertFeatureAngle(), averageVoxelSize, ctr);
        }
    }
    
    private void processOctant(TriangleData triData) {
        if (triData != null) {
            runDecimation(triData);
        }
    }
    
    /**
     * Packs one TriangleData into direct buffers. It writes three floats per vertex for position
     * and normal, and three int vertex indices per triangle. The vertex loop must run first,
     * because it assigns the indices that the triangle loop writes. Afterwards the TriangleData is
     * cleared and its slot nulled.
     */
    private void createData(TriangleData triData, int index) {        
        Collection<Vertex> vertices = triData.getVertices().values();
        
        FloatBuffer pointsBuffer = Buffers.newDirectFloatBuffer(vertices.size() * 3);
        FloatBuffer normalsBuffer = Buffers.newDirectFloatBuffer(vertices.size() * 3);        
        Iterator<Vertex> it = vertices.iterator();
        int pointsCtr = 0;
        
        while (it.hasNext()) {
            Vertex pt = it.next();
            // Each stored position is the vertex's average plane centre, not its raw
            // marching-cubes point.
            Point3f avgPlane = pt.getAveragePlaneCenter(false);
            pointsBuffer.put(avgPlane.x);
            pointsBuffer.put(avgPlane.y);
            pointsBuffer.put(avgPlane.z);
            pt.index = pointsCtr++;
            
            Vector3f normal = pt.getAveragePlaneNormal();
            // Normals are made unit length and then flipped.
            normal.normalize();
            normal.negate();
            normalsBuffer.put(normal.x);
            normalsBuffer.put(normal.y);
            normalsBuffer.put(normal.z);
        }
        
        Set<Triangle> triangles = triData.getTriangles();
        int numTriangles = triangles.size();
        IntBuffer indexBuffer = Buffers.newDirectIntBuffer(numTriangles * 3);
        Iterator<Triangle> itTri = triangles.iterator();
        
        while (itTri.hasNext()) {
            Triangle tri = itTri.next();
            indexBuffer.put(tri.vert1.index);
            indexBuffer.put(tri.vert2.index);
            indexBuffer.put(tri.vert3.index);
        }
        
        composite.addData(pointsBuffer, normalsBuffer, indexBuffer, index);       
        triData.clear();
        allTriData[index] = null;
    }
    
    /**
     * Maps a builder call to a slab index: with 4 processes per thread, thread 1 call 2 is slab 6,
     * so two threads of four cover slabs 0..7. Any exception or error shows an error dialog,
     * prints the stack trace and clears building.
     */
    public void process(int numProcesses, int threadIndex, int ctr) {
        int index = (threadIndex * numProcesses) + ctr;
        
        try {
            if (building) {
                processOctant(renderOctant(index, threadIndex, ctr, numProcesses));
            } else {
                finishProcess();
            }
        } catch (Exception ex) {
            viewer.showErrorDialog("There was a problem building the surface.",
                    "Surface Error");
            ex.printStackTrace(System.err);
            building = false; 
        } catch (Error err) {
            viewer.showErrorDialog("There was a problem building the surface.",
                    "Surface Error");
            err.printStackTrace(System.err);
            building = false; 
        }
    }

    /**
     * Always reports ready to process.
     */
    public boolean testProcess() {
        return true;
    }
    
    public boolean isBuilding() {
        return building;
    }
}
