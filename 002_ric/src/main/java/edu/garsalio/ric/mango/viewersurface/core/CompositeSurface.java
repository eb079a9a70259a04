/*
 * Holds a mesh split into a fixed number of parts, each with its own points, normals, optional
 * triangle indices and per-point colors, and moves that data into OpenGL buffer objects. Parts are
 * filled through the constructors or through addData, which may run on several threads. bindData
 * uploads geometry only once isComplete finds every part filled; bindColorData then uploads
 * colors. The colorsAreDirty flag is raised when colors are assigned or the overlay color updater
 * reports a change, and is cleared on upload. Overlays attached to the surface drive its colors
 * through updateColors, and clear releases the GL buffers and overlay listeners.
 */
package edu.garsalio.ric.mango.viewersurface.core;

import com.jogamp.common.nio.Buffers;
import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;

import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.mango.viewerslice.screen.OverlayListener;
import edu.garsalio.ric.mango.viewerslice.screen.ScreenVolume;
import edu.garsalio.ric.mango.viewerslice.screen.lut.LookupTableManager;
import edu.garsalio.ric.mango.viewersurface.operations.building.SurfaceBuildParameters;
import edu.garsalio.ric.mango.viewersurface.operations.building.SurfaceColorUpdater;
import edu.garsalio.ric.mango.viewersurface.operations.io.SurfaceData;
import edu.garsalio.ric.mango.viewersurface.screen.Lighting;
import edu.garsalio.ric.mango.viewersurface.screen.Material;
import edu.garsalio.ric.mango.viewersurface.screen.SurfaceOverlay;
import edu.garsalio.ric.utilities.CollectionUtilities;
import edu.garsalio.ric.utilities.MathUtilities;
import edu.garsalio.ric.visualization.surface.io.FloatIterator;
import edu.garsalio.ric.visualization.surface.io.IndexIterator;
import edu.garsalio.ric.visualization.surface.primitives.Overlay;
import edu.garsalio.ric.visualization.surface.primitives.Surface;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.ImageVolume;

import java.lang.ref.WeakReference;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Iterator;
import java.util.Vector;

import javax.vecmath.Point3d;

/**
 * A surface composed of a set of points and their associated normals.
 */
public final class CompositeSurface implements Surface, PickableSurface
{		
	private Coordinate pickedImageCoordinate;	
	/**
	 * One buffer per part holding four floats per point, as bindColorData uploads
	 * getNumPoints(part) * 4 floats; entries stay null until a color setter fills them.
	 */
	private FloatBuffer[] colorsBuffer;
	private FloatBuffer[] normalsBuffer;
	/**
	 * Three floats per point, so capacity / 3 is a part's point count; without indices every nine
	 * floats form one triangle.
	 */
	private FloatBuffer[] pointsBuffer;
 
	/**
	 * Null means the surface is unindexed, which drives isUsingIndices, the triangle counts and
	 * the per-part buffer slot stride; otherwise three ints make one triangle.
	 */
	private IntBuffer[] indicesBuffer;
	private Material material;

	private Point3d pickedSurfaceCoordinate;

	private String description;
	private String name;

	private SurfaceBuildParameters params;

	private SurfaceColorUpdater colorUpdater;
	private Vector<SurfaceOverlay> overlays;

	/**
	 * Held weakly so the surface does not keep the volume alive; get returns null once it is
	 * collected.
	 */
	private WeakReference<ImageVolume> associatedOverlay;
	
	private boolean baseSurface;
	private boolean buildFromOverlay;
	/**
	 * Raised whenever color data changes and cleared only by bindColorData.
	 */
	private boolean colorsAreDirty;
	private boolean colorsBound;
	private boolean hidden;        
	private boolean useTransform;

	private double pickDistance;
	private double[] initialViewTransform;
	private double[] worldTransform;

	/**
	 * Float.MIN_VALUE marks "not set", so getThreshold falls back to the build parameters and then
	 * to 0.
	 */
	private float threshold = Float.MIN_VALUE;

	/**
	 * Fixed at construction; it sizes every per-part array and bounds each part loop.
	 */
	private int numParts;
	private boolean hasImportedColors;
	
	/**
	 * Static, so every surface returns the same Lighting object and a change through one is seen
	 * by all.
	 */
	private static Lighting lighting = new Lighting();
	
	private static final int NUM_VBO_ELEMENTS = 3;
	private static final int NUM_VBO_ELEMENTS_WITH_INDICES = 4;
	
	/**
	 * Buffer object ids, getNumVboElements() per part.
	 * 	Per part: [0] = vertex (position), [1] = normal, [2] = colors and, when indices are used, [3] = index
	 */
	public int[] vbo;
	public static final int NUM_PARTS = 8;
	/**
	 * Slot offsets inside one part's block of buffer ids, read as vbo[part * getNumVboElements() +
	 * slot]; with indices, part 2's colors sit at 2 * 4 + 2 = 10.
	 */
	public static final int VBO_COLORS = 2;
	public static final int VBO_INDICES = 3;
	public static final int VBO_NORMALS = 1;
	public static final int VBO_VERTICES = 0;

	/**
	 * Constructor for the case where the surface is made up of only one part.
	 * 
	 * @param pointsBuffer
	 * @param normalsBuffer
	 * @param indicesBuffer can be null where data consists of only points and their associated normals.
	 * @param name
	 * @param color
	 */
	public CompositeSurface(FloatBuffer pointsBuffer, FloatBuffer normalsBuffer, IntBuffer indicesBuffer, String name, float[] color)
	{
		// The private constructor sets the default color, the overlay list and the pick points;
		// the given color then replaces the default.
		this(name);
		this.numParts = 1;
		this.pointsBuffer = new FloatBuffer[]{pointsBuffer};
		this.normalsBuffer = new FloatBuffer[]{normalsBuffer};
		
		// With no indices the array stays null, so the surface is drawn as plain triangles of
		// consecutive points.
		if (indicesBuffer != null)
			this.indicesBuffer = new IntBuffer[]{indicesBuffer};
		
		// Colors start empty; addColorsData or setColorsData fill them later.
		this.colorsBuffer = new FloatBuffer[numParts];
		
		material.setColorComponents(color);
	}
	
	/**
	 * Constructor when the number of parts in known.
	 * 
	 * @param pointsBuffer
	 * @param normalsBuffer
	 * @param indexBuffers can be null
	 * @param name
	 * @param color
	 */
	public CompositeSurface(FloatBuffer[] pointsBuffer, FloatBuffer[] normalsBuffer, 
			IntBuffer[] indexBuffers, String name, float[] color)
	{
		this(name);
		// The part count comes from the points array, so the normals and any index array must have
		// at least as many entries.
		this.numParts = pointsBuffer.length;
		this.pointsBuffer = pointsBuffer;
		this.normalsBuffer = normalsBuffer;
		
		if (indexBuffers != null)
			this.indicesBuffer = indexBuffers;
		
		this.colorsBuffer = new FloatBuffer[numParts];
		
		material.setColorComponents(color);
	}
	
	/**
	 * Constructor for an empty surface with the given number of parts. Use addData to add 
	 * points and normals.
	 * 
	 * @param numParts
	 * @param name
	 */
	public CompositeSurface(int numParts, String name)
	{
		this(name);		
		this.numParts = numParts;
		// indicesBuffer stays null until an addData call with indices creates it.
		this.pointsBuffer = new FloatBuffer[numParts];
		this.normalsBuffer = new FloatBuffer[numParts];
		this.colorsBuffer = new FloatBuffer[numParts];
	}
	
	/**
	 * Constructor from loaded surface data.
	 * 
	 * @param surface
	 */
	public CompositeSurface(SurfaceData surface)
	{	
		// Loaded data always goes through the single-part constructor, so such a surface has
		// exactly one part.
		this(surface.getPointsBuffer(), surface.getNormalsBuffer(), surface.getIndicesBuffer(), 
				surface.getName(), surface.getColor());	
		
		setDescription(surface.getDescription());
		setBaseSurface(surface.isBaseSurface());
		setThreshold(surface.getThreshold());
		
		Overlay[] overlays = surface.getOverlays();
		// Overlays take precedence: imported colors are applied only when the data has no
		// overlays.
		if (CollectionUtilities.isNotEmpty(overlays))
		{
			for (Overlay overlay : overlays)
			{
				SurfaceOverlay so = new SurfaceOverlay(overlay.getScalars(), overlay.getMin(), overlay.getMax(), 
						LookupTableManager.NAMES.get(3));
				this.overlays.add(so);
			}
		}
		else if (surface.getColorsBuffer() != null)
			this.setColorsData(surface.getColorsBuffer());
	}
	
	private CompositeSurface(String name)
	{
		this.material = new Material();
		this.material.setColorComponents(DEFAULT_COLOR);
		this.overlays = new Vector<SurfaceOverlay>();
		this.name = name;
		
		pickedSurfaceCoordinate = new Point3d();
		pickedImageCoordinate = new Coordinate();
	}
		
	/**
	 * Sets the colors of the given part.
	 * 
	 * @param colors
	 * @param index
	 */
	public void addColorsData(FloatBuffer colors, int index)
	{
		// index must lie below numParts; the dirty flag makes the next draw upload the new colors.
		this.colorsBuffer[index] = colors;
		colorsAreDirty = true;
	}
	
	/**
	 * Should only be used if only one part exists in the surface. Used for importing color surface data.
	 * @param colors
	 */
	public void setColorsData(FloatBuffer colors)
	{
		// Writes part 0 only; hasImportedColors makes hasColors true even without overlays.
		this.colorsBuffer[0] = colors;
		colorsAreDirty = true;
		hasImportedColors = true;
	}
	
	/**
	 * Adds points, normals and indices for a part. Synchronized since data may be added
	 * from different threads.
	 * 
	 * An index of -1 stores the data in the last part.
	 * 
	 * @param points
	 * @param normals
	 * @param indices
	 * @param index
	 */
	public synchronized void addData(FloatBuffer points, FloatBuffer normals, IntBuffer indices, int index)
	{	
		// The first call turns the surface indexed for every part, so isComplete then also waits
		// for indices on each part.
		createIndicesBuffers();
		
		addData(points, normals, index);
		
		// -1 means the last part, matching the private addData.
		if (index == -1)
			indicesBuffer[numParts - 1] = indices;
		else
			indicesBuffer[index] = indices;
	}
			
	public SurfaceOverlay addOverlay(ScreenVolume overlay)
	{				
		// The overlay is sized with this surface's part count.
		SurfaceOverlay so = new SurfaceOverlay(overlay, numParts);		
		overlays.add(so);
		return so;
	}
		
	/**
	 * Uploads the colors of every part to their VBOs when supported and marks the colors as bound.
	 * 
	 * @param gl
	 * @param canUseVBO
	 */
	public void bindColorData(GL2 gl, boolean canUseVBO)
	{	
		if (canUseVBO)
		{
			for (int ctr = 0; ctr < numParts; ctr++)
			{
				// Needs the ids created by bindData; 1000 points upload 1000 * 4 * 4 = 16000
				// bytes.
				gl.glBindBuffer(GL.GL_ARRAY_BUFFER, vbo[ctr * getNumVboElements() + VBO_COLORS]);
				// rewind sets the position to 0 so the whole buffer is sent whatever earlier reads
				// moved it.
				gl.glBufferData(GL.GL_ARRAY_BUFFER, getNumPoints(ctr) * Buffers.SIZEOF_FLOAT * 4, 
						colorsBuffer[ctr].rewind(), GL.GL_STATIC_DRAW);
			}
		}
				
		// The flags change even without buffer objects.
		colorsBound = true;		
		colorsAreDirty = false;
	}

	/**
	 * Creates the VBOs and uploads points, normals and indices when supported.
	 * 
	 * @param gl
	 * @param canUseVBO
	 * @return false if the surface is not fully loaded
	 */
	public boolean bindData(GL2 gl, boolean canUseVBO)
	{
		// Returns false until every part holds its data, leaving vbo untouched so the caller can
		// try again.
		if (! this.isComplete())
			return false;
				
		// Allocated even without buffer-object support; two indexed parts need 2 * 4 = 8 ids.
		vbo = new int[numParts * getNumVboElements()];	
		
		if (canUseVBO)
		{			
			gl.glGenBuffers(numParts * getNumVboElements(), vbo, 0);
		
			for (int ctr = 0; ctr < numParts; ctr++)
			{
				gl.glBindBuffer(GL.GL_ARRAY_BUFFER, vbo[ctr * getNumVboElements() + VBO_VERTICES]);
				// Byte size is points * 4 bytes * 3 coordinates.
				gl.glBufferData(GL.GL_ARRAY_BUFFER, getNumPoints(ctr) * Buffers.SIZEOF_FLOAT * 3, 
						pointsBuffer[ctr].rewind(), GL.GL_STATIC_DRAW);
	
				gl.glBindBuffer(GL.GL_ARRAY_BUFFER, vbo[ctr * getNumVboElements() + VBO_NORMALS]);
				gl.glBufferData(GL.GL_ARRAY_BUFFER, getNumPoints(ctr) * Buffers.SIZEOF_FLOAT * 3, 
						normalsBuffer[ctr].rewind(), GL.GL_STATIC_DRAW);
				
				if (isUsingIndices())
				{
					gl.glBindBuffer(GL.GL_ARRAY_BUFFER, vbo[ctr * getNumVboElements() + VBO_INDICES]);
					// Triangles * 3 indices * 4 bytes; a float and an int are both four bytes, so
					// the size matches the int count.
					gl.glBufferData(GL.GL_ARRAY_BUFFER, getNumTriangles(ctr) * Buffers.SIZEOF_FLOAT * 3, 
							indicesBuffer[ctr].rewind(), GL.GL_STATIC_DRAW);
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Releases the buffers and overlays of this surface.
	 * @param gl
	 * @param ol
	 * @param canUseVBO
	 */
	public void clear(GL2 gl, OverlayListener ol, boolean canUseVBO)
	{
		// Buffer ids are deleted only when buffer objects were used.
		if (canUseVBO)
		{
			if (vbo != null && gl != null)
				gl.glDeleteBuffers(vbo.length, vbo, 0);
					
			vbo = null;
		}
		
		// After this the surface holds no data and must not be bound, drawn or queried again.
		pointsBuffer = null;
		normalsBuffer = null;
		colorsBuffer = null;
		indicesBuffer = null;
		material = null;
		params = null;
		colorUpdater = null;
		
		if (overlays != null)
		{		
			// Each overlay's volume stops notifying the given listener before the overlay is
			// cleared.
			for (Iterator<SurfaceOverlay> it = overlays.iterator(); it.hasNext();)
			{
				SurfaceOverlay so = it.next();
				ScreenVolume sv = so.getOverlay();

				if (sv != null)
					sv.removeOverlayListener(ol);

				so.clear();
			}

			overlays.clear();
			overlays = null;
		}
	}

	public boolean colorsAreDirty()
	{
		return colorsAreDirty;
	}
	
	public boolean colorsBound()
	{
		return colorsBound;
	}

	public ImageVolume getAssociatedOvelray()
	{
		// Null if no overlay was ever set or the volume has been collected.
		if (associatedOverlay != null)
			return associatedOverlay.get();
		
		return null;
	}

	public float[] getColor()
	{
		return getMaterial().getColorComponents();
	}

	public FloatBuffer getColorsBuffer(int index)
	{
		return this.colorsBuffer[index];
	}
	
	public FloatIterator getColorsIterator()
	{
		return new FloatIterator(colorsBuffer);
	}
	
	public String getDescription()
	{
		return description;
	}
			
	public IntBuffer getIndicesBuffer(int index)
	{
		return indicesBuffer[index];
	}
	
	public IndexIterator getIndiciesIterator()
	{
		// The per-part point counts let the iterator walk the indices of each part in turn.
		return new IndexIterator(this.indicesBuffer, getPointCounts());
	}

	public double[] getInitialViewTransform()
	{
		return initialViewTransform;
	}

	public Lighting getLighting()
	{
		return lighting;
	}

	public Material getMaterial()
	{
		return material;
	}

	public String getName()
	{
		return name;
	}

	public FloatBuffer getNormalsBuffer(int index)
	{
		return normalsBuffer[index];
	}

	public FloatIterator getNormalsIterator()
	{
		return new FloatIterator(normalsBuffer);
	}
	
	public int getNumParts()
	{
		return numParts;
	}

	public int getNumPoints()
	{
		int count = 0;
				
		// Sums capacities, not limits; parts of 300 and 600 floats give 900 / 3 = 300 points.
		for (FloatBuffer element : pointsBuffer)		
			count += element.capacity();		
				
		return count / 3;
	}
	
	public int getNumPoints(int index)
	{
		return this.pointsBuffer[index].capacity() / 3;
	}
	
	public int getNumTriangles()
	{
		// Indexed: three ints per triangle. Unindexed: nine floats per triangle, so 900 floats
		// give 100 triangles.
		if (isUsingIndices())
		{
			int count = 0;
					
			for (IntBuffer element : indicesBuffer)		
				count += element.capacity();		
			
			return count / 3;
		}
		else
		{
			int count = 0;
					
			for (FloatBuffer element : pointsBuffer)		
				count += element.capacity();		
			
			return count / 9;
		}		
	}
	
	public int getNumTriangles(int index)
	{
		if (isUsingIndices())
			return this.indicesBuffer[index].capacity() / 3;
		else
			return this.pointsBuffer[index].capacity() / 9;
	}
	
	/**
	 * The stride must stay as it was when bindData ran, or the slot offsets point at the wrong
	 * ids.
	 */
	public int getNumVboElements()
	{
		if (isUsingIndices())
			return NUM_VBO_ELEMENTS_WITH_INDICES;
		else
			return NUM_VBO_ELEMENTS;
	}
	
	public SurfaceOverlay getOverlay(ScreenVolume overlay)
	{
		for (Iterator<SurfaceOverlay> it = overlays.iterator(); it.hasNext();)
		{
			SurfaceOverlay surfaceOverlay = it.next();

			// Matched by identity, not equals.
			if (surfaceOverlay.getOverlay() == overlay)
				return surfaceOverlay;
		}

		return null;
	}
	
	/**
	 * Returns this object's overlays as an array.
	 * @return
	 */
	public Overlay[] getOverlays()
	{
		return this.overlays.toArray(new Overlay[overlays.size()]);
	}
	
	public SurfaceBuildParameters getParams()
	{
		return params;
	}
	
	public double getPickDistance()
	{
		return pickDistance;
	}
	
	public Coordinate getPickedImageCoordinate()
	{
		return pickedImageCoordinate;
	}
	
	public Point3d getPickedSurfaceCoordinate()
	{
		return pickedSurfaceCoordinate;
	}
	
	public FloatBuffer getPointsBuffer(int index)
	{
		return pointsBuffer[index];
	}
	
	public FloatIterator getPointsIterator()
	{
		return new FloatIterator(pointsBuffer);
	}
	
	public Vector<SurfaceOverlay> getSurfaceOverlays()
	{
		return overlays;
	}
	
	public float getThreshold()
	{
		// An explicit threshold wins, then the build parameters, then 0.
		if (MathUtilities.essentiallyEqual(threshold, Float.MIN_VALUE) == false)
			return threshold;
		else if (params != null)
			return params.getThreshold();
		else
			return 0f;			
	}

	public double[] getWorldTransform()
	{
		return worldTransform;
	}

	/**
	 * Returns true if any overlay is applied to this surface or colours were imported with it.
	 * 
	 * @return
	 */
	public boolean hasColors()
	{
		return overlays.size() > 0 || hasImportedColors;
	}
	
	public boolean isBaseSurface()
	{
		return baseSurface;
	}
	
	public boolean isBuildFromOverlay()
	{
		return buildFromOverlay;
	}
	
	public boolean isHidden()
	{
		return hidden;
	}
	
	public boolean isUseTransform()
	{
		return useTransform;
	}
		
	public boolean isUsingIndices()
	{
		// Counts as indexed once the array exists, even while some parts' entries are still null.
		return indicesBuffer != null;
	}

	public boolean isVisible()
	{
		return !hidden;
	}
			
	/**
	 * Uploads the points of every part to their VBOs again.
	 * @param gl
	 */
	public void rebindPoints(GL2 gl)
	{
		// Needs buffer ids from a bindData call made with buffer-object support; re-sends every
		// part after its points change.
		for (int ctr = 0; ctr < numParts; ctr++)
		{
			gl.glBindBuffer(GL.GL_ARRAY_BUFFER, vbo[ctr * getNumVboElements() + VBO_VERTICES]);
			gl.glBufferData(GL.GL_ARRAY_BUFFER, getNumPoints(ctr) * Buffers.SIZEOF_FLOAT * 3, 
					pointsBuffer[ctr].rewind(), GL.GL_STATIC_DRAW);
		}
	}

	public void removeOverlay(ScreenVolume overlay)
	{	
		SurfaceOverlay overlayToRemove = null;
		
		if (overlays != null)
		{			
			for (Iterator<SurfaceOverlay> it = overlays.iterator(); it.hasNext();)
			{
				SurfaceOverlay surfaceOverlay = it.next();

				if (surfaceOverlay.getOverlay() == overlay)
				{
					overlayToRemove = surfaceOverlay;
					break;
				}
			}

			// When nothing matched, remove(null) leaves the list unchanged, since addOverlay adds
			// no null entries.
			overlays.remove(overlayToRemove);
		}
	}
	
	public void setAssociatedOverlay(ImageVolume overlay)
	{
		// Stored weakly, matching getAssociatedOvelray.
		this.associatedOverlay = new WeakReference<ImageVolume>(overlay);
	}

	public void setBaseSurface(boolean baseSurface)
	{
		this.baseSurface = baseSurface;
	}
	
	public void setBuildFromOverlay(boolean buildFromOverlay)
	{
		this.buildFromOverlay = buildFromOverlay;
	}
	
	public void setDescription(String des)
	{
		description = des;
	}

	public void setHidden(boolean hidden)
	{
		this.hidden = hidden;
	}
	
	public void setInitialViewTransform(double[] initialViewTransform)
	{
		this.initialViewTransform = initialViewTransform;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
			
	public void setParams(SurfaceBuildParameters params)
	{
		this.params = params;
	}
		
	public void setPickDistance(double val)
	{
		this.pickDistance = val;
	}
	
	public void setPickedImageCoordinate(Coordinate pickedImageCoordinate)
	{
		this.pickedImageCoordinate = pickedImageCoordinate;
	}
	
	public void setPickedSurfaceCoordinate(Point3d pickedSurfaceCoordinate)
	{
		this.pickedSurfaceCoordinate = pickedSurfaceCoordinate;
	}
	
	public void setThreshold(float threshold)
	{
		this.threshold = threshold;
	}
	
	public void setUseTransform(boolean useTransform)
	{
		this.useTransform = useTransform;
	}	
	
	public void setWorldTransform(double[] worldTransform)
	{
		this.worldTransform = worldTransform;
	}
	
	public String toString()
	{
		return getName();
	}

	public void updateColors(SliceViewer viewer)
	{
		// Created on first use and bound to the viewer of that call; later calls reuse it whatever
		// viewer they pass.
		if (colorUpdater == null)
			colorUpdater = new SurfaceColorUpdater(viewer, overlays, this);

		// Without overlays imported colors are kept; otherwise overlay colors replace them and the
		// updater's result sets the dirty flag.
		if (overlays.size() > 0)
		{
			hasImportedColors = false;
			colorsAreDirty = colorUpdater.updateColors();
		}
	}
	
	/**
	 * Reentrant with the public addData, which already holds the same lock.
	 */
	private synchronized void addData(FloatBuffer points, FloatBuffer normals, int index)
	{		
		if (index == - 1) //store in the last part
		{
			pointsBuffer[numParts - 1] = points;
			normalsBuffer[numParts - 1] = normals;
		}
		else
		{
			pointsBuffer[index] = points;
			normalsBuffer[index] = normals;			
		}
	}

	private void createIndicesBuffers()
	{		
		if (indicesBuffer == null)
			indicesBuffer = new IntBuffer[numParts];
	}

	private int[] getPointCounts()
	{
		// One point count per part, in part order.
		int[] counts = new int[numParts];
		
		for (int ctr = 0; ctr < numParts; ctr++)		
			counts[ctr] = getNumPoints(ctr);
		
		return counts;
	}
		
	/**
	 * Returns true if points, normals and, when used, indices are set for every part.
	 * @return
	 */
	private boolean isComplete()
	{
		for (int ctr = 0; ctr < numParts; ctr++)
		{
			if (pointsBuffer[ctr] == null)
				return false;
			
			if (normalsBuffer[ctr] == null)
				return false;
			
			// Indices are required only once the index array exists.
			if (indicesBuffer != null && indicesBuffer[ctr] == null)
				return false;
		}
		
		return true;
	}
}
