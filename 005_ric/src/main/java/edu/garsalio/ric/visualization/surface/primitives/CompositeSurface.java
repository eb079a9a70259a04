/*
 * Holds a triangle surface split into numParts parts, each with its own point, normal, optional
 * index and color float buffers, and uploads them to OpenGL vertex buffer objects. Parts arrive
 * through the constructors or addData. bindData checks that every part is filled before generating
 * buffer ids and uploading points, normals and indices, while bindColorData uploads colors
 * separately. updateColors runs a SurfaceColorUpdater and records whether the colors are dirty.
 * Whether index buffers exist sets the per-part block size in the VBO id array to three or four.
 * The object also carries display and picking state: material, overlays, name, visibility,
 * transforms and the last picked coordinates.
 */
package edu.garsalio.ric.visualization.surface.primitives;

import edu.garsalio.ric.mango.LookupTableManager;
import edu.garsalio.ric.mango.MangoSliceViewer;
import edu.garsalio.ric.mango.ScreenVolume;
import edu.garsalio.ric.visualization.surface.appearance.Lighting;
import edu.garsalio.ric.visualization.surface.appearance.Material;
import edu.garsalio.ric.visualization.surface.building.SurfaceBuildParameters;
import edu.garsalio.ric.visualization.surface.building.SurfaceColorUpdater;
import edu.garsalio.ric.visualization.surface.io.FloatIterator;
import edu.garsalio.ric.visualization.surface.io.IndexIterator;
import edu.garsalio.ric.visualization.surface.io.SurfaceData;
import edu.garsalio.ric.volume.Coordinate;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Iterator;
import java.util.Vector;

import com.jogamp.opengl.GL2;
import javax.vecmath.Point3d;

public class CompositeSurface implements Surface, PickableSurface{

    /**
     * Per-part arrays; each points buffer stores x,y,z triples, so its capacity divided by 3 is
     * that part's point count.
     */
    private FloatBuffer [] pointsBuffer; //x,y,z
    private FloatBuffer [] normalsBuffer; //x,y,z
    /**
     * Per-part colors at four floats per point, as bindColorData sizes them; slots start null and
     * are filled by addColorsData.
     */
    private FloatBuffer [] colorsBuffer;
    /**
     * Null means the surface is not indexed; this one check drives isUsingIndices, the VBO layout,
     * triangle counting and isComplete.
     */
    private IntBuffer [] indicesBuffer;
    private final Material material;
    private SurfaceBuildParameters params;
    private double [] initialViewTransform;
    private double [] worldTransform;
    private Vector<SurfaceOverlay> overlays;
    private SurfaceColorUpdater colorUpdater;
    /**
     * Ids from glGenBuffers, laid out per part: part p's slots are at p*getNumVboElements() plus
     * VBO_VERTICES, VBO_NORMALS, VBO_COLORS or VBO_INDICES. E.g. when indexed, part 2's colors are
     * at 2*4+2 = 10; when unindexed, at 2*3+2 = 8. Null until bindData and again after clear.
     */
    public int[] VBO;
    private String name;
    private String description;
    private double pickDistance;
    private Point3d pickedSurfaceCoordinate;
    private Coordinate pickedImageCoordinate;
    
    private boolean hidden;
    private boolean baseSurface;
    private boolean colorsAreDirty;
    private boolean colorsBound;
    private boolean useTransform;
    
    private int numParts;
    /**
     * Float.MIN_VALUE, the smallest positive float, marks the threshold as unset so getThreshold
     * falls back to the build parameters.
     */
    private float threshold=Float.MIN_VALUE;
    
    /**
     * Static, so a single lighting object is shared by every surface.
     */
    private static Lighting lighting = new Lighting();
    
    
    //VBO Constants
    public static final int NUM_PARTS=8;
    private static final int NUM_VBO_ELEMENTS = 3;
    private static final int NUM_VBO_ELEMENTS_WITH_INDICES = 4;
    public static final int VBO_VERTICES=0,
            VBO_NORMALS=1,
            VBO_COLORS=2,
            VBO_INDICES=3;
    
    /**
     * Base constructor chained by all the others: it sets the default color, an empty overlay list
     * and fresh picked coordinates, and leaves the buffers to the caller.
     */
    protected CompositeSurface(String name){
        material = new Material();
        material.setColorComponents(DEFAULT_COLOR);
        overlays = new Vector<SurfaceOverlay>();
        this.name=name;
        
        pickedSurfaceCoordinate = new Point3d();
        pickedImageCoordinate = new Coordinate();
    }
    
    //Builds a surface from loaded surface data
    public CompositeSurface(SurfaceData surface){
        // Chained first so buffers and color exist before the description, base flag, threshold
        // and overlays are copied.
        this(surface.getPointsBuffer(), surface.getNormalsBuffer(), surface.getIndicesBuffer(), surface.getName(),surface.getColor());
        setDescription(surface.getDescription());
        setBaseSurface(surface.isBaseSurface());
        setThreshold(surface.getThreshold());
        
        Overlay [] overlays = surface.getOverlays();
        if (overlays != null){
            for (Overlay overlay:overlays){
                // Each loaded overlay becomes a SurfaceOverlay with its stored scalars, min and
                // max and a fixed lookup-table type name.
                SurfaceOverlay so = new SurfaceOverlay(overlay.getScalars(),overlay.getMin(),overlay.getMax(),LookupTableManager.typeNames[3]);
                this.overlays.add(so);
            }
        }
    }
    
    /**
     * Creates empty part slots for addData to fill; indicesBuffer stays null until an addData call
     * that passes indices.
     */
    public CompositeSurface(int numParts,String name){
        this(name);
        this.numParts = numParts;
        pointsBuffer=new FloatBuffer[numParts];
        normalsBuffer=new FloatBuffer[numParts];
        colorsBuffer=new FloatBuffer[numParts];
    }
    
    public CompositeSurface(FloatBuffer[] pointsBuffer, FloatBuffer [] normalsBuffer, IntBuffer [] indexBuffers,String name, float [] color) {
        this(name);
        // The part count comes from the points array length; normals and indices are read with the
        // same part numbers.
        numParts=pointsBuffer.length;
        
        this.pointsBuffer = pointsBuffer;
        this.normalsBuffer = normalsBuffer;
       
        if (indexBuffers != null){
            this.indicesBuffer = indexBuffers;
        }
        colorsBuffer = new FloatBuffer[numParts];
        
        material.setColorComponents(color);
    }
    
    //Constructs a surface with only 1 part
    public CompositeSurface(FloatBuffer pointsBuffer, FloatBuffer normalsBuffer, IntBuffer indicesBuffer, String name, float [] color){
        this(name);
        numParts=1;
        this.pointsBuffer = new FloatBuffer[] {pointsBuffer};
        this.normalsBuffer = new FloatBuffer [] {normalsBuffer};
        
        if (indicesBuffer != null){
            this.indicesBuffer= new IntBuffer [] {indicesBuffer};
        }
        
        colorsBuffer = new FloatBuffer[numParts];
        material.setColorComponents(color);
    }
    
    /**
     * Allocates the index array only once, on the first indexed addData, which makes the whole
     * surface indexed from then on.
     */
    private void createIndicesBuffers(){
        if (indicesBuffer==null)
            indicesBuffer=new IntBuffer[numParts];
    }
    
    /**
     * Synchronized so parts can be stored from several threads; index -1 stores into the last
     * part.
     */
    public synchronized void addData(FloatBuffer points, FloatBuffer normals, int index){
        if (index==-1){
            pointsBuffer[numParts-1]=points;
            normalsBuffer[numParts-1]=normals;
        }
        else{
            pointsBuffer[index]=points;
            normalsBuffer[index]=normals;
        }
    }
    
    public synchronized void addData(FloatBuffer points, FloatBuffer normals, IntBuffer indices, int index){
        // The index array must exist before storing, so both an explicit index and -1 find a slot.
        createIndicesBuffers();
        addData(points,normals,index);
        if (index==-1){
            indicesBuffer[numParts-1]=indices;
        }
        else{
            indicesBuffer[index]=indices;
        }
    }
    
    public void addColorsData(FloatBuffer colors,int index){
        colorsBuffer[index]=colors;
    }
    
    /**
     * GL buffers are deleted only when a context is passed; without one the ids are just dropped.
     * Point, normal and color buffers and the overlay list are released, while indicesBuffer is
     * kept.
     */
    public void clear(GL2 gl){
        if (VBO!=null){
            if (gl!=null)
                gl.glDeleteBuffers(VBO.length, VBO, 0);
            VBO=null;
        }
        
        pointsBuffer=null;
        normalsBuffer=null;
        colorsBuffer=null;
        
        if (overlays!=null){
            overlays.clear();
            overlays=null;
        }
    }
    
    
    public Lighting getLighting() {
        return lighting;
    }

    public Material getMaterial() {
        return material;
    }
    
    /**
     * Returns false without generating anything when a part lacks points or normals, or lacks
     * indices on an indexed surface. Otherwise it generates numParts × getNumVboElements() ids and
     * uploads each part; the colors slot is generated here but filled only by bindColorData.
     */
    public boolean bindData(GL2 gl){
        
        if (!isComplete())
            return false;
        
        VBO = new int [numParts*getNumVboElements()];
        gl.glGenBuffers(numParts*getNumVboElements(), VBO, 0);
        
        
        for (int ctr=0;ctr<numParts;ctr++){

            gl.glBindBuffer(GL2.GL_ARRAY_BUFFER, VBO[ctr*getNumVboElements()+VBO_VERTICES]);
            // Size in bytes is points × 3 floats × 4 bytes, e.g. 100 points give 1200; rewind sets
            // the position to 0 so the whole buffer is read.
            gl.glBufferData(GL2.GL_ARRAY_BUFFER, 3*getNumPoints(ctr)*4, pointsBuffer[ctr].rewind(), GL2.GL_STATIC_DRAW);

            gl.glBindBuffer(GL2.GL_ARRAY_BUFFER, VBO[ctr*getNumVboElements()+VBO_NORMALS]);
            gl.glBufferData(GL2.GL_ARRAY_BUFFER, 3*getNumPoints(ctr)*4, normalsBuffer[ctr].rewind(), GL2.GL_STATIC_DRAW);

            if (isUsingIndices()){
                gl.glBindBuffer(GL2.GL_ARRAY_BUFFER, VBO [ctr*getNumVboElements()+VBO_INDICES]);
                // Triangles × 3 indices × 4 bytes per int, e.g. 10 triangles give 120 bytes.
                gl.glBufferData(GL2.GL_ARRAY_BUFFER, getNumTriangles(ctr)*3*4, indicesBuffer[ctr].rewind(), GL2.GL_STATIC_DRAW);

            }
        }      
        return true;
    }
    
    /**
     * Re-uploads only vertex positions into the ids created by bindData, which must have run
     * first; sizes come from the current capacities.
     */
    public void rebindPoints(GL2 gl){
        for (int ctr=0;ctr<numParts;ctr++){
            gl.glBindBuffer(GL2.GL_ARRAY_BUFFER, VBO[ctr*getNumVboElements()+VBO_VERTICES]);
            gl.glBufferData(GL2.GL_ARRAY_BUFFER, 3*getNumPoints(ctr)*4, pointsBuffer[ctr].rewind(),GL2.GL_STATIC_DRAW);

        }
    }
    
    /*Checks if VBO is ready to be bound*/
    private boolean isComplete(){
        
        // Every part must pass; a single missing buffer blocks binding of the whole surface.
        for (int ctr=0;ctr<numParts;ctr++){
            if (pointsBuffer[ctr]==null)
                return false;
            
            if (normalsBuffer[ctr]==null)
                return false;
            
            if (indicesBuffer != null && indicesBuffer[ctr]==null)
                return false;
        }
        return true;
    }
    
    /**
     * Colors take four floats per point, so 100 points upload 1600 bytes; afterwards colors count
     * as bound and no longer dirty.
     */
    public void bindColorData(GL2 gl){
        for (int ctr=0;ctr<numParts;ctr++){
            gl.glBindBuffer(GL2.GL_ARRAY_BUFFER, VBO[ctr*getNumVboElements()+VBO_COLORS]);
            gl.glBufferData(GL2.GL_ARRAY_BUFFER, getNumPoints(ctr)*4*4, colorsBuffer[ctr].rewind(), GL2.GL_STATIC_DRAW);
        }
        colorsBound=true;
        colorsAreDirty=false;
    }
    
    public SurfaceBuildParameters getParams() {
        return params;
    }
    
    public void setParams(SurfaceBuildParameters params) {
        this.params = params;
    }
    
    public String getName() {
        return name;
    }
    
    public void setName(String name){
        this.name=name;
    }
    
    public boolean isHidden() {
        return hidden;
    }
    
    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }
    
    public boolean isVisible(){
        return !hidden;
    }
    
    public FloatBuffer getPointsBuffer(int index) {
        return pointsBuffer[index];
    }

    public FloatBuffer getNormalsBuffer(int index) {
        return normalsBuffer[index];
    }
    
    public FloatBuffer getColorsBuffer(int index){
        return colorsBuffer[index];
    }

    public IntBuffer getIndicesBuffer(int index){
        return indicesBuffer[index];
    }
 
    public int getNumPoints(int index){
        return pointsBuffer[index].capacity()/3;
    }
    
    public boolean isBaseSurface() {
        return baseSurface;
    }

    public void setBaseSurface(boolean baseSurface) {
        this.baseSurface = baseSurface;
    }

    public SurfaceOverlay addOverlay(ScreenVolume overlay){
        SurfaceOverlay so = new SurfaceOverlay(overlay,numParts);
        overlays.add(so);
        return so;
    }

    /**
     * Matches by identity on the wrapped volume and removes only the first match.
     */
    public void removeOverlay(ScreenVolume overlay){
        SurfaceOverlay overlayToRemove=null;
        
        if (overlays!=null){
            Iterator<SurfaceOverlay> it = overlays.iterator();
            while (it.hasNext()){
               SurfaceOverlay surfaceOverlay = it.next();
               if (surfaceOverlay.getOverlay()==overlay){
                   overlayToRemove=surfaceOverlay;
                   break;
               }
            }
            overlays.remove(overlayToRemove);
        }
    }

    /**
     * The updater is created on the first call with that viewer and the overlay list, then reused,
     * so later viewer arguments are not passed on.
     */
    public void updateColors(MangoSliceViewer viewer){
        if (colorUpdater==null)
            colorUpdater=new SurfaceColorUpdater(viewer,overlays,this);
        colorsAreDirty=colorUpdater.updateColors();
    }

    public boolean hasColors(){
        return overlays.size()>0;
    }
    
    public boolean colorsAreDirty(){
        return colorsAreDirty;
    }
    
    public boolean colorsBound(){
        return colorsBound;
    }
    
    /**
     * Identity match; returns null when the volume has no overlay on this surface.
     */
    public SurfaceOverlay getOverlay(ScreenVolume overlay){
        Iterator<SurfaceOverlay> it = overlays.iterator();
        while (it.hasNext()){
           SurfaceOverlay surfaceOverlay = it.next();
           if (surfaceOverlay.getOverlay()==overlay)
               return surfaceOverlay;
        }
        return null;
    }

    /**
     * Returns a new array of the overlays, while getSurfaceOverlays exposes the live Vector
     * itself.
     */
    public Overlay [] getOverlays(){
        return overlays.toArray(new Overlay[overlays.size()]);        
    }
    
    public Vector<SurfaceOverlay> getSurfaceOverlays(){
        return overlays;
    }
    
    public boolean isUseTransform() {
        return useTransform;
    }

    public void setUseTransform(boolean useTransform) {
        this.useTransform = useTransform;
    }

    @Override
    public String toString(){
        return getName();
    }
    
    /**
     * Indexed surfaces count three indices per triangle; unindexed ones store each triangle as
     * nine floats (three vertices of x,y,z), e.g. capacities 90 and 45 give 135/9 = 15 triangles.
     */
    public int getNumTriangles(){
        if (isUsingIndices()){
            int count=0;
            for (int ctr = 0; ctr < indicesBuffer.length; ctr++) {
                count += indicesBuffer[ctr].capacity();
            }
            return count/3;
        }
        else{
            int count =0; 
            for (int ctr = 0; ctr < pointsBuffer.length; ctr++) {
                count += pointsBuffer[ctr].capacity();
            }
            return count/9;
        }
    }
    
    /**
     * Sums float capacities over all parts and divides by 3, e.g. 90 + 45 floats give 45 points.
     */
    public int getNumPoints() {
        int count = 0;
        for (int ctr = 0; ctr < pointsBuffer.length; ctr++) {
            count += pointsBuffer[ctr].capacity();
        }
        return count / 3;
    }
            
    public int getNumTriangles(int index){
        if (isUsingIndices()){
            return indicesBuffer[index].capacity()/3;
        }
        else{
            return pointsBuffer[index].capacity()/9;
        }
    }
    
    public FloatIterator getPointsIterator(){
        return new FloatIterator(pointsBuffer);
    }
    
    public FloatIterator getNormalsIterator(){
        return new FloatIterator(normalsBuffer);
    }
    
    public String getDescription(){
        return description;
    }
    
    public void setDescription(String des){
        description=des;
    }

    public int getNumParts() {
        return numParts;
    }

    public double getPickDistance() {
        return pickDistance;
    }

    public void setPickDistance(double val) {
        pickDistance=val;
    }

    public Point3d getPickedSurfaceCoordinate() {
        return pickedSurfaceCoordinate;
    }

    public void setPickedSurfaceCoordinate(Point3d pickedSurfaceCoordinate) {
        this.pickedSurfaceCoordinate = pickedSurfaceCoordinate;
    }
    
    public Coordinate getPickedImageCoordinate() {
        return pickedImageCoordinate;
    }

    public void setPickedImageCoordinate(Coordinate pickedImageCoordinate) {
        this.pickedImageCoordinate = pickedImageCoordinate;
    }

    public float [] getColor() {
        return getMaterial().getColorComponents();
    }
    
    public FloatIterator getColorsIterator(){
        return new FloatIterator(colorsBuffer);
    }
    
    /**
     * Returns the explicit threshold if set, else the build parameters' minimum, else 0; a
     * threshold set to exactly Float.MIN_VALUE reads as unset.
     */
    public float getThreshold(){
        if (threshold!=Float.MIN_VALUE)
            return threshold;
        if (params!=null){
            return params.thresholdMin;
        }
        return 0;
    }

    public boolean isUsingIndices(){
       return indicesBuffer!=null;
    }
    
    /**
     * Four ids per part when indexed (vertices, normals, colors, indices), otherwise three.
     */
    public int getNumVboElements(){
        if (isUsingIndices())
            return NUM_VBO_ELEMENTS_WITH_INDICES;
        else
            return NUM_VBO_ELEMENTS;
    }
    
    /**
     * One point count per part, handed with the index arrays to IndexIterator.
     */
    private int [] getPointCounts(){
        int [] counts= new int[numParts];
        for (int ctr=0;ctr<numParts;ctr++){
            counts[ctr]=getNumPoints(ctr);
        }
        return counts;
    }
    
    public IndexIterator getIndiciesIterator(){
        return new IndexIterator(indicesBuffer,getPointCounts());
    }
    
    public void setThreshold(float threshold){
        this.threshold=threshold;
    }

    public double[] getInitialViewTransform() {
        return initialViewTransform;
    }

    public void setInitialViewTransform(double[] initialViewTransform) {
        this.initialViewTransform = initialViewTransform;
    }

    public double[] getWorldTransform() {
        return worldTransform;
    }

    public void setWorldTransform(double[] worldTransform) {
        this.worldTransform = worldTransform;
    }

}
