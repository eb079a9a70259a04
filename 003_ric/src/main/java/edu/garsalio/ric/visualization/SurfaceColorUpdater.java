/*
 * Recolors a surface's per-vertex colors whenever Java 3D calls updateData, painting each overlay
 * in order. Each vertex's scalar is mapped through the overlay's lookup table and alpha-blended
 * either over the base color (for the first overlay painted) or over the color already written.
 * Colors go to one of three stores: a float array when SurfaceRender.isJava3D_3_1() is true,
 * otherwise a byte buffer under DirectX or a float buffer. Logical overlays are collected once by
 * findLogicals during construction. They are then painted together by doLogicals, which asks the
 * logical manager for one color per combination of passing overlays.
 */
package edu.garsalio.ric.visualization;

import edu.garsalio.ric.mango.LogicalManager;
import edu.garsalio.ric.mango.LookupTableManager;
import edu.garsalio.ric.mango.ScreenVolume;

import java.awt.Color;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.Enumeration;
import java.util.Vector;

import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryUpdater;
import javax.media.j3d.J3DBuffer;
import javax.vecmath.Color3f;

public class SurfaceColorUpdater implements GeometryUpdater
{
	/**
	 * Supplies the viewer, from which the logical manager, the lookup-table factory and the tool
	 * box are fetched again on every update.
	 */
	private SurfaceRender render;
	/**
	 * Read only when isJava3D_3_1() is false; holds three entries per vertex at offset vertex*3,
	 * as bytes under DirectX and as floats otherwise.
	 */
	private J3DBuffer colorsBuffer;
	/**
	 * Read only when isJava3D_3_1() is true, laid out as red, green, blue floats per vertex at
	 * offset vertex*3.
	 */
	private float[] colorsArray;
	private Color3f baseColor;
	/**
	 * Gives the base color as 0-255 integer channels, which the byte buffer stores directly
	 * instead of the 0-1 floats of baseColor.
	 */
	private Color baseColorAWT;
	private Vector<SurfaceOverlay> surfaceOverlays;
	/**
	 * Snapshot taken in the constructor, so overlays added or changed later are not reflected in
	 * the logical batch until a new updater is built.
	 */
	private Vector<LogicalOverlay> logicalOverlays;
	
	/**
	 * Tolerance under which a scalar counts as equal to a threshold, so a value sitting exactly on
	 * the minimum is treated as below it and one on the maximum as above it.
	 */
	public static final double EPSILON = 1e-9;

	/**
	 * The color store matching the rendering path must be supplied by the other two constructors;
	 * this one leaves both stores null. findLogicals runs before either store is set, which works
	 * because it only reads overlays and the viewer.
	 */
	public SurfaceColorUpdater(SurfaceRender aRender, Vector<SurfaceOverlay> overlays, Color3f aColor)
	{
		render = aRender;
		surfaceOverlays = overlays;
		baseColor = aColor;
		baseColorAWT = baseColor.get();

		logicalOverlays = findLogicals();
	}

	public SurfaceColorUpdater(SurfaceRender aRender, J3DBuffer aColorsBuffer, Vector<SurfaceOverlay> overlays, Color3f aColor)
	{
		this(aRender, overlays, aColor);
		colorsBuffer = aColorsBuffer;
	}

	public SurfaceColorUpdater(SurfaceRender aRender, float[] aColorsArray, Vector<SurfaceOverlay> overlays, Color3f aColor)
	{
		this(aRender, overlays, aColor);
		colorsArray = aColorsArray;
	}

	/**
	 * Returns an empty list when the logical manager reports all logicals hidden. Otherwise each
	 * overlay's settings come from its ScreenVolume when present, or from the SurfaceOverlay's own
	 * min and max with a lookup table built from its color table name. Only logical overlays that
	 * are not hidden are kept.
	 */
	private Vector<LogicalOverlay> findLogicals()
	{
		LogicalManager logicalManager = render.getViewer().getLogicalManager();
		boolean allLogicalsHidden = (logicalManager != null && logicalManager.allLogicalHidden());

		Vector<LogicalOverlay> logicalOverlays = new Vector<>();

		Enumeration<SurfaceOverlay> en = surfaceOverlays.elements();

		// This is needed because we don't need to do logical code if all the
		// logicals are hidden.
		if (!allLogicalsHidden)
		{
			while (en.hasMoreElements())
			{
				SurfaceOverlay so = en.nextElement();
				ScreenVolume overlay = (ScreenVolume) so.getOverlay();

				float min = so.getMin();
				float max = so.getMax();
				// A minimum above the maximum marks an inverted range, which flips every threshold
				// comparison made later with this flag.
				boolean isNegative = min > max;
				float brightness = so.getBrightness();

				// Default to values supplied by SurfaceOverlay.
				LookupTableManager lut = null;
				float minDynamic = min;
				float maxDynamic = max;
				boolean hiding = false;
				boolean isLogical = false;

				// With a ScreenVolume, its dynamic screen range replaces the stored min and max as
				// the thresholds; the stored values stay in use for the lookup index.
				if (overlay != null)
				{
					isLogical = overlay.isLogical();
					lut = overlay.getLookupTableManager();
					minDynamic = (float)overlay.getDynamicScreenMin();
					maxDynamic = (float)overlay.getDynamicScreenMax();
					hiding = overlay.isHidden();
				}
				else
				{
					// If a color table name from the surface, overlay must be
					// logical.
					String lutName = so.getColorTableName();

					// Without a ScreenVolume, logicality is inferred from the color table name
					// matching entry 8, 9 or 10 of LookupTableManager.typeNames.
					if (lutName.equals(LookupTableManager.typeNames[8]) || lutName.equals(LookupTableManager.typeNames[9]) || lutName.equals(LookupTableManager.typeNames[10]))
					{
						isLogical = true;

						lut = render.getViewer().getMangoExecutive().createLUTManager(so.getColorTableName(), false);
						lut.initLUT();
					}
				}

				// Hidden logical overlays are left out of the batch entirely, so they never add to
				// a vertex's combination.
				if (isLogical && !hiding)
				{
					LogicalOverlay lo = new LogicalOverlay();
					lo.overlay = overlay;
					lo.surfaceOverlay = so;
					lo.min = min;
					lo.max = max;
					lo.brightness = brightness;
					lo.minDynamic = minDynamic;
					lo.maxDynamic = maxDynamic;
					lo.isNegative = isNegative;
					lo.lut = lut;
					logicalOverlays.add(lo);
				}
			}
		}

		return logicalOverlays;
	}

	/**
	 * startIndex is the number of overlays already painted before this batch. When it is 0,
	 * vertices that get no logical color receive the base color; otherwise they keep whatever
	 * earlier overlays wrote.
	 */
	private void doLogicals(int startIndex)
	{
		LogicalManager logicalManager = render.getViewer().getLogicalManager();
		ByteBuffer bufferByte = null;
		FloatBuffer bufferFloat = null;
		if (!SurfaceRender.isJava3D_3_1())
		{
			if (SurfaceRender.isUsingDirectX())
			{
				bufferByte = (ByteBuffer) colorsBuffer.getBuffer();
			}
			else
			{
				bufferFloat = (FloatBuffer) colorsBuffer.getBuffer();
			}
		}

		// This just puts the stuff stored into a more convenient structure.
		int numLogicals = logicalOverlays.size();
		LogicalOverlay[] logicals = new LogicalOverlay[numLogicals];

		Enumeration<LogicalOverlay> en = logicalOverlays.elements();
		int index = 0;
		float brightness = 0;
		while (en.hasMoreElements())
			logicals[index++] = en.nextElement();

		// We just grab the numScalars from the first L-overlay.
		// It might be better to check the min number of scalars of all of them
		// (or max?)
		int num = logicals[0].surfaceOverlay.getNumScalars();

		// Find max brightness.
		for (int ctrC = 0; ctrC < logicals.length; ctrC++)
			if (logicals[ctrC].brightness > brightness)
				brightness = logicals[ctrC].brightness;

		for (int ctr = 0; ctr < num; ctr++)
		{
			// Get the color
			int position = ctr * 3;

			boolean doLogical = false;
			int overlayHash = 0;

			for (int ctrC = 0; ctrC < logicals.length; ctrC++)
			{
				LogicalOverlay lo = logicals[ctrC];

				// Get the overlay.
				ScreenVolume screenVolume = (ScreenVolume) lo.overlay;

				float value = lo.surfaceOverlay.getScalarsValue(ctr);

				// An overlay passes at a vertex when its value lies beyond minDynamic, above it
				// for a normal range and below it for an inverted one. Values within EPSILON of
				// minDynamic fail. Example: with minDynamic 2, a value of 3 passes and a value of
				// 2 fails.
				if ((!lo.isNegative && value <= lo.minDynamic) || (lo.isNegative && value >= lo.minDynamic) || Math.abs(value - lo.minDynamic) < EPSILON)
				{
					// If even one logical earns a pass, then we set the pass
					// boolean.
				}
				else
				{
					// Summing the hash codes of the passing ScreenVolumes gives one key per
					// combination of overlays, which getColorOfVoxel turns into a color. An
					// overlay without a ScreenVolume still marks the vertex but adds nothing to
					// the key.
					doLogical = true;

					if (screenVolume != null)
						overlayHash += screenVolume.hashCode();
				}
			}

			// Put the logical color into the colorsBuffer.
			if (SurfaceRender.isJava3D_3_1())
			{
				if (doLogical)
				{
					int color = 0;
					if (logicalManager != null)
						color = logicalManager.getColorOfVoxel(overlayHash);

					// A color of 0 means no color was found for this key. Any other value is
					// unpacked as 0xRRGGBB; for example, 0xFF8000 becomes red 1.0, green 128/255 ≈
					// 0.502 and blue 0.
					if (color != 0)
					{
						colorsArray[position] = (float) (((color >> 16) & 0xFF) / 255.0);
						colorsArray[position + 1] = (float) (((color >> 8) & 0xFF) / 255.0);
						colorsArray[position + 2] = (float) (((color >> 0) & 0xFF) / 255.0);
					}
					else if (startIndex == 0)
					{
						colorsArray[position] = baseColor.x;
						colorsArray[position + 1] = baseColor.y;
						colorsArray[position + 2] = baseColor.z;
					}
				}
				else if (startIndex == 0)
				{
					colorsArray[position] = baseColor.x;
					colorsArray[position + 1] = baseColor.y;
					colorsArray[position + 2] = baseColor.z;
				}
			}
			else
			{
				if (SurfaceRender.isUsingDirectX())
				{
					if (doLogical)
					{
						int color = 0;
						if (logicalManager != null)
							color = logicalManager.getColorOfVoxel(overlayHash);

						if (color != 0)
						{
							// The byte path keeps channels in the 0-255 range; the cast stores the
							// low eight bits, so 255 is written as the byte -1.
							bufferByte.put(position, (byte) ((color >> 16) & 0xFF));
							bufferByte.put(position + 1, (byte) ((color >> 8) & 0xFF));
							bufferByte.put(position + 2, (byte) ((color >> 0) & 0xFF));
						}
						else if (startIndex == 0)
						{
							bufferByte.put(position, (byte) baseColorAWT.getRed());
							bufferByte.put(position + 1, (byte) baseColorAWT.getGreen());
							bufferByte.put(position + 2, (byte) baseColorAWT.getBlue());
						}
					}
					else if (startIndex == 0)
					{
						bufferByte.put(position, (byte) baseColorAWT.getRed());
						bufferByte.put(position + 1, (byte) baseColorAWT.getGreen());
						bufferByte.put(position + 2, (byte) baseColorAWT.getBlue());
					}
				}
				else
				{
					if (doLogical)
					{
						int color = 0;
						if (logicalManager != null)
							color = logicalManager.getColorOfVoxel(overlayHash);

						if (color != 0)
						{
							bufferFloat.put(position, (float) (((color >> 16) & 0xFF) / 255.0));
							bufferFloat.put(position + 1, (float) (((color >> 8) & 0xFF) / 255.0));
							bufferFloat.put(position + 2, (float) (((color >> 0) & 0xFF) / 255.0));
						}
						else if (startIndex == 0)
						{
							bufferFloat.put(position, baseColor.x);
							bufferFloat.put(position + 1, baseColor.y);
							bufferFloat.put(position + 2, baseColor.z);
						}
					}
					else if (startIndex == 0)
					{
						bufferFloat.put(position, baseColor.x);
						bufferFloat.put(position + 1, baseColor.y);
						bufferFloat.put(position + 2, baseColor.z);
					}
				}
			}
		}
	}
	
	/**
	 * index counts overlays already painted, which decides whether a vertex starts from the base
	 * color or blends over the existing color. A hidden overlay is skipped unless it is first; in
	 * that case it paints the base color everywhere and increments index, so later overlays blend
	 * over a reset surface.
	 */
	@Override
	public void updateData(Geometry geom)
	{
		Enumeration<SurfaceOverlay> en = surfaceOverlays.elements();
		int index = 0;
		boolean logicalsFinished = false;
		
		while (en.hasMoreElements())
		{
			SurfaceOverlay so = en.nextElement();
			ScreenVolume overlay = (ScreenVolume) so.getOverlay();
			
			// Default to things stored in SurfaceOverlay.
			float min = so.getMin();
			float max = so.getMax();
			boolean isNegative = min > max;
			float brightness = so.getBrightness();
			LookupTableManager lut = null;
			float minDynamic = min;
			float maxDynamic = max;
			
			// Maps the stored min..max range onto lookup indices 0-255. For min 0 and max 10, a
			// value of 4 gives 4*25.5+0.5 = 102.5, truncated to 102. For an inverted range with
			// min 10 and max 0, it gives (4-10)*(-25.5)+0.5 = 153.5, truncated to 153.
			double screenRatio = 255.0 / (max - min); // For lookup.
			int num = so.getNumScalars();
			// Overlay opacity as a 0-1 fraction: 255 replaces the underlying color completely and
			// 0 leaves it unchanged. The lookup table's alpha overrides this value when a
			// ScreenVolume exists.
			float alpha = (float) (so.getAlpha() / 255.0);
			float oneMinusAlpha = 1 - alpha;
			boolean hiding = false;
			
			if (overlay != null)
			{
				lut = overlay.getLookupTableManager();
				// Thresholds come from the tool box here, while findLogicals reads them from the
				// ScreenVolume itself.
				minDynamic = render.getViewer().getMangoExecutive().getToolBox().getDynamicScreenMinOf(overlay);
				maxDynamic = render.getViewer().getMangoExecutive().getToolBox().getDynamicScreenMaxOf(overlay);
				alpha = (float) (lut.getAlpha() / 255.0);
				oneMinusAlpha = 1 - alpha;
				hiding = overlay.isHidden();
			}
			else
			{
				lut = render.getViewer().getMangoExecutive().createLUTManager(so.getColorTableName(), false);
				lut.initLUT();
			}
			
			// When all logicals are hidden, logical overlays fall through to the ordinary
			// lookup-table painting below instead of the batch.
			if(!hiding || index == 0)
			{
				LogicalManager logicalManager = render.getViewer().getLogicalManager();
				boolean allLogicalsHidden = (logicalManager != null && logicalManager.allLogicalHidden());
				boolean isLogical = (overlay != null && overlay.isLogical());
				
				// Logical overlays are handled in a batch. So, if the next overlay
				// is a logical, but one has already been done, we don't redo them
				// all.
				if (!isLogical || hiding || allLogicalsHidden)
				{
					// Only the store for the active rendering path is fetched; the other stays
					// null and is never touched in the loop.
					ByteBuffer bufferByte = null;
					FloatBuffer bufferFloat = null;
					if (!SurfaceRender.isJava3D_3_1())
					{
						if (SurfaceRender.isUsingDirectX())
							bufferByte = (ByteBuffer) colorsBuffer.getBuffer();
						else
							bufferFloat = (FloatBuffer) colorsBuffer.getBuffer();
					}
					
					for (int ctr = 0; ctr < num; ctr++)
					{
						float value = so.getScalarsValue(ctr);
						
						int position = ctr * 3;
						if (SurfaceRender.isJava3D_3_1())
						{
							// Three cases per vertex: at or below the threshold minimum (or
							// hidden) the base color is written only for the first overlay; at or
							// above the maximum the top table entry, 255, is used; values in
							// between are looked up.
							if (hiding || (!isNegative && value <= minDynamic) || (isNegative && value >= minDynamic) || Math.abs(value - minDynamic) < EPSILON)
							// If hidden, or below min.
							{
								if (index == 0)
								{
									colorsArray[position] = baseColor.x;
									colorsArray[position + 1] = baseColor.y;
									colorsArray[position + 2] = baseColor.z;
								}
							}
							else if ((!isNegative && value >= maxDynamic) || (isNegative && value <= maxDynamic) || Math.abs(value - maxDynamic) < EPSILON)
							// Above max.
							{
								if (index == 0)
								{
									// Float channels are lookup entries scaled to 0-1 and
									// multiplied by brightness, then blended. Example: alpha 0.5,
									// entry 255, brightness 1 and base 0.2 give 0.5*1.0 + 0.5*0.2
									// = 0.6.
									colorsArray[position] = (alpha * ((float) lut.lookupRed(255) / 255 * brightness) + (oneMinusAlpha * baseColor.x));
									colorsArray[position + 1] = (alpha * ((float) lut.lookupGreen(255) / 255 * brightness) + (oneMinusAlpha * baseColor.y));
									colorsArray[position + 2] = (alpha * ((float) lut.lookupBlue(255) / 255 * brightness) + (oneMinusAlpha * baseColor.z));
								}
								else
								{
									colorsArray[position] = (alpha * ((float) lut.lookupRed(255) / 255 * brightness) + (oneMinusAlpha * colorsArray[position]));
									colorsArray[position + 1] = (alpha * ((float) lut.lookupGreen(255) / 255 * brightness) + (oneMinusAlpha * colorsArray[position + 1]));
									colorsArray[position + 2] = (alpha * ((float) lut.lookupBlue(255) / 255 * brightness) + (oneMinusAlpha * colorsArray[position + 2]));
								}
							}
							else
							// It's in between.
							{
								// The index uses the stored min rather than minDynamic, so the
								// thresholds and the color scale can differ when the dynamic range
								// is narrower.
								int valueInt = (int) ((value - min) * screenRatio + 0.5);
								
								if (index == 0)
								{
									colorsArray[position] = (alpha * ((float) lut.lookupRed(valueInt) / 255 * brightness) + (oneMinusAlpha * baseColor.x));
									colorsArray[position + 1] = (alpha * ((float) lut.lookupGreen(valueInt) / 255 * brightness) + (oneMinusAlpha * baseColor.y));
									colorsArray[position + 2] = (alpha * ((float) lut.lookupBlue(valueInt) / 255 * brightness) + (oneMinusAlpha * baseColor.z));
								}
								else
								{
									colorsArray[position] = (alpha * ((float) lut.lookupRed(valueInt) / 255 * brightness) + (oneMinusAlpha * colorsArray[position]));
									colorsArray[position + 1] = (alpha * ((float) lut.lookupGreen(valueInt) / 255 * brightness) + (oneMinusAlpha * colorsArray[position + 1]));
									colorsArray[position + 2] = (alpha * ((float) lut.lookupBlue(valueInt) / 255 * brightness) + (oneMinusAlpha * colorsArray[position + 2]));
								}
							}
						}
						else
						{
							if (SurfaceRender.isUsingDirectX()) // Windows has
																// different way
																// to do the
																// color buffer.
							{
								if (hiding || (!isNegative && value <= minDynamic) || (isNegative && value >= minDynamic) || Math.abs(value - minDynamic) < EPSILON)
								// If hidden, or below min.
								{
									if (index == 0)
									{
										bufferByte.put(position, (byte) (baseColorAWT.getRed()));
										bufferByte.put(position + 1, (byte) (baseColorAWT.getGreen()));
										bufferByte.put(position + 2, (byte) (baseColorAWT.getBlue()));
									}
								}
								else if ((!isNegative && value >= maxDynamic) || (isNegative && value <= maxDynamic) || Math.abs(value - maxDynamic) < EPSILON)
								// Above max.
								{
									if (index == 0)
									{
										// The byte path blends raw 0-255 entries and does not
										// apply brightness. Example: alpha 0.5, entry 200 and base
										// red 100 give 150.
										bufferByte.put(position, (byte) ((alpha * lut.lookupRed(255) + (oneMinusAlpha * baseColorAWT.getRed()))));
										bufferByte.put(position + 1, (byte) ((alpha * lut.lookupGreen(255) + (oneMinusAlpha * baseColorAWT.getGreen()))));
										bufferByte.put(position + 2, (byte) ((alpha * lut.lookupBlue(255) + (oneMinusAlpha * baseColorAWT.getBlue()))));
									}
									else
									{
										// Masking with 0xFF reads the stored byte back as an
										// unsigned 0-255 value before blending, so 150 is not read
										// as -106.
										bufferByte.put(position, (byte) ((alpha * lut.lookupRed(255) + (oneMinusAlpha * (bufferByte.get(position) & 0xFF)))));
										bufferByte.put(position + 1, (byte) ((alpha * lut.lookupGreen(255) + (oneMinusAlpha * (bufferByte.get(position + 1) & 0xFF)))));
										bufferByte.put(position + 2, (byte) ((alpha * lut.lookupBlue(255) + (oneMinusAlpha * (bufferByte.get(position + 2) & 0xFF)))));
									}
								}
								else
								// Mid-range.
								{
									int valueInt = (int) ((value - min) * screenRatio + 0.5);
									
									if (index == 0)
									{
										bufferByte.put(position, (byte) (alpha * lut.lookupRed(valueInt) + (oneMinusAlpha * baseColorAWT.getRed())));
										bufferByte.put(position + 1, (byte) (alpha * lut.lookupGreen(valueInt) + (oneMinusAlpha * baseColorAWT.getGreen())));
										bufferByte.put(position + 2, (byte) (alpha * lut.lookupBlue(valueInt) + (oneMinusAlpha * baseColorAWT.getBlue())));
									}
									else
									{
										bufferByte.put(position, (byte) (alpha * lut.lookupRed(valueInt) + (oneMinusAlpha * (bufferByte.get(position) & 0xFF))));
										bufferByte.put(position + 1, (byte) (alpha * lut.lookupGreen(valueInt) + (oneMinusAlpha * (bufferByte.get(position + 1) & 0xFF))));
										bufferByte.put(position + 2, (byte) (alpha * lut.lookupBlue(valueInt) + (oneMinusAlpha * (bufferByte.get(position + 2) & 0xFF))));
									}
								}
							}
							else
							// using OpenGL
							{
								// Only this path also treats a value exactly equal to
								// Float.MIN_VALUE as below the minimum.
								if (hiding || value == Float.MIN_VALUE || (!isNegative && value <= minDynamic) || (isNegative && value >= minDynamic) || Math.abs(value - minDynamic) < EPSILON)
								// If hidden, or below min.
								{
									if (index == 0)
									{
										bufferFloat.put(position, baseColor.x);
										bufferFloat.put(position + 1, baseColor.y);
										bufferFloat.put(position + 2, baseColor.z);
									}
								}
								else if ((!isNegative && value >= maxDynamic) || (isNegative && value <= maxDynamic) || Math.abs(value - maxDynamic) < EPSILON)
								// Above max.
								{
									
									if (index == 0)
									{
										bufferFloat.put(position, (alpha * ((float) lut.lookupRed(255) / 255 * brightness) + (oneMinusAlpha * baseColor.x)));
										bufferFloat.put(position + 1, (alpha * ((float) lut.lookupGreen(255) / 255 * brightness) + (oneMinusAlpha * baseColor.y)));
										bufferFloat.put(position + 2, (alpha * ((float) lut.lookupBlue(255) / 255 * brightness) + (oneMinusAlpha * baseColor.z)));
									}
									else
									{
										bufferFloat.put(position, (alpha * ((float) lut.lookupRed(255) / 255 * brightness) + (oneMinusAlpha * bufferFloat.get(position))));
										bufferFloat.put(position + 1, (alpha * ((float) lut.lookupGreen(255) / 255 * brightness) + (oneMinusAlpha * bufferFloat.get(position + 1))));
										bufferFloat.put(position + 2, (alpha * ((float) lut.lookupBlue(255) / 255 * brightness) + (oneMinusAlpha * bufferFloat.get(position + 2))));
									}
								}
								else
								// Mid-range.
								{
									int valueInt = (int) ((value - min) * screenRatio + 0.5);
									
									if (index == 0)
									{
										bufferFloat.put(position, (alpha * ((float) lut.lookupRed(valueInt) / 255 * brightness) + (oneMinusAlpha * baseColor.x)));
										bufferFloat.put(position + 1, (alpha * ((float) lut.lookupGreen(valueInt) / 255 * brightness) + (oneMinusAlpha * baseColor.y)));
										bufferFloat.put(position + 2, (alpha * ((float) lut.lookupBlue(valueInt) / 255 * brightness) + (oneMinusAlpha * baseColor.z)));
									}
									else
									{
										bufferFloat.put(position, (alpha * ((float) lut.lookupRed(valueInt) / 255 * brightness) + (oneMinusAlpha * bufferFloat.get(position))));
										bufferFloat.put(position + 1, (alpha * ((float) lut.lookupGreen(valueInt) / 255 * brightness) + (oneMinusAlpha * bufferFloat.get(position + 1))));
										bufferFloat.put(position + 2, (alpha * ((float) lut.lookupBlue(valueInt) / 255 * brightness) + (oneMinusAlpha * bufferFloat.get(position + 2))));
									}
								}
							}
						}
					}

					index++;
				}
				else if (isLogical && !hiding)
				{
					// The whole logical batch is painted at the position of the first logical
					// overlay met. index then advances by the batch size, so later overlays blend
					// over it, and the flag stops later logical overlays from repainting it.
					if (!logicalsFinished)
					{
						doLogicals(index);
						index += logicalOverlays.size();
						logicalsFinished = true;
					}
				}
			}
		}
	}
	
	/**
	 * Per-overlay settings captured by findLogicals; overlay is cast back to ScreenVolume when
	 * hashing and may be null when logicality came from the color table name.
	 */
	class LogicalOverlay
	{
		public SurfaceOverlay surfaceOverlay;
		public Object overlay;
		public float min;
		public float max;
		public float brightness;
		public float minDynamic;
		public float maxDynamic;
		public boolean isNegative;
		public LookupTableManager lut;
	}
}
