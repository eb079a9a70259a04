package edu.garsalio.ric.mango.viewersurface.screen;

import edu.garsalio.ric.mango.viewerslice.screen.ScreenVolume;
import edu.garsalio.ric.visualization.surface.io.FloatIterator;
import edu.garsalio.ric.visualization.surface.primitives.Overlay;

import java.nio.FloatBuffer;

/**
 * This represents the overlay colors to apply to a surface or part of a
 * surface. The surface may be separated into individual parts with separate
 * scalars being applied to each part.
 */
public class SurfaceOverlay implements Overlay {
  /**
   * The scalars for the overlay. The colors are changed when the scalars are
   * applied to the surface. This is a complete set, meaning all values for
   * every single vertex.
   */
  private FloatBuffer[] scalars;
  /** The overlay associated with the scalars values. */
  private ScreenVolume overlay;
  /** The name of the color table. */
  private String colorTableName;
  /**
   * Whether or not the surface with the overlay is currently being converted
   * into either a ScreenSurface or an IndexedFaceSet3D. True if it is being
   * built, and false otherwise.
   */
  private boolean building;
  /** The alpha value to render the surface, with 0 as transparent and 255 as
   *  opaque. */
  private int alpha;
  /** The maximum scalar value in the overlay. */
  private float max;
  /** The minimum scalar value in the overlay. */
  private float min;
  /** The number of separate overlay parts. */
  private final int numParts;

  /**
   * Creates a surface overlay from the given scalars and minimum and maximum
   * scalar values.
   * @param scalars The scalars.
   * @param min The minimum scalar value.
   * @param max The maximum scalar value.
   * @param colorTableName The color table name.
   */
  public SurfaceOverlay(FloatBuffer scalars, float min, float max, String colorTableName) {
    // A single buffer is wrapped in a one-element array so that every access path can index by
    // part.
    numParts = 1;

    this.min = min;
    this.max = max;

    this.scalars = new FloatBuffer[] { scalars };
    this.colorTableName = colorTableName;
  }

  /**
   * Creates a surface overlay from the given scalars and minimum and maximum
   * scalar values.
   * @param scalars The scalars.
   * @param min The minimum scalar value.
   * @param max The maximum scalar value.
   * @param colorTableName The color table name.
   */
  public SurfaceOverlay(FloatBuffer[] scalars, float min, float max, String colorTableName) {
    // The array is kept, not copied, and numParts follows its length. An empty array gives a size
    // of 0.
    numParts = scalars.length;

    this.min = min;
    this.max = max;

    this.scalars = scalars;
    this.colorTableName = colorTableName;
  }

  /**
   * Creates a surface overlay from a screen overlay volume.
   * @param overlay The overlay volume.
   * @param numParts The number of parts the overlay is split into.
   */
  public SurfaceOverlay(ScreenVolume overlay, int numParts) {
    // Each slot starts null and must be filled through setScalars before getScalarsSize, which
    // reads every part. Min, max and alpha stay 0, and the color table name stays null.
    this.numParts = numParts;

    this.overlay = overlay;
    this.scalars = new FloatBuffer[numParts];
  }

  /**
   * Gets the alpha value for the overlay.
   * @return The alpha value, from 0 to 255, with 0 as transparent and 255
   * as opaque.
   */
  public int getAlpha() {
    return alpha;
  }

  /**
   * Gets the color table name for the overlay.
   * @return The lookup table name.
   */
  public String getColorTableName() {
    // While a volume is attached, its lookup table name takes precedence, and setColorTableName
    // has no visible effect.
    if (overlay != null) {
      return overlay.getLookupTableManager().getName();
    } else {
      return colorTableName;
    }
  }

  /**
   * Gets the maximum scalar value in the overlay.
   * @return The maximum scalar value.
   */
  @Override
  public float getMax() {
    return max;
  }

  /**
   * Gets the minimum scalar value in the overlay.
   * @return The minimum scalar value.
   */
  @Override
  public float getMin() {
    return min;
  }

  /**
   * Gets the overlay volume.
   * @return The screen overlay volume.
   */
  public ScreenVolume getOverlay() {
    return overlay;
  }

  /**
   * Gets the overlay scalar values.
   * @return The scalars.
   */
  @Override
  public FloatBuffer[] getScalars() {
    return scalars;
  }

  /**
   * Gets the overlay scalar values for a particular part.
   * @param index The part number.
   * @return The scalars.
   */
  public FloatBuffer getScalars(int index) {
    // The index must be in 0 to numParts - 1. After clear() the array is null.
    return scalars[index];
  }

  /**
   * Gets the iterator for the overlay scalar values.
   * @return The iterator.
   */
  public FloatIterator getScalarsIterator() {
    return new FloatIterator(scalars);
  }

  /**
   * Gets the number of elements in the overlay scalar values.
   * @return The size of the bufer.
   */
  @Override
  public int getScalarsSize() {
    int count = 0;
    for (int ctr = 0; ctr < numParts; ctr++) {
      // capacity() counts each whole buffer regardless of position or limit. For example, parts of
      // 100 and 50 give 150.
      count += scalars[ctr].capacity();
    }

    return count;
  }

  /**
   * Gets whether or not the overlay is being converted into either a
   * ScreenSurface of an IndexedFaceSet3D.
   * @return True if the overlay is being converted, and false otherwise.
   */
  public boolean isBuilding() {
    return building;
  }

  /**
   * Sets the alpha value for the overlay.
   * @param alpha The alpha value, from 0 to 255.
   */
  public void setAlpha(int alpha) {
    this.alpha = alpha;
  }

  /**
   * Sets whether or not the overlay is being converted into either a
   * ScreenSurface of an IndexedFaceSet3D.
   * @param building True if the overlay is being converted, and false
   * otherwise.
   */
  public void setBuilding(boolean building) {
    this.building = building;
  }

  /**
   * Sets the color table name for the overlay.
   * @param colorTableName The color table name.
   */
  public void setColorTableName(String colorTableName) {
    this.colorTableName = colorTableName;
  }

  /**
   * Sets the maximum scalar value in the overlay.
   * @param max The maximum scalar value.
   */
  public void setMax(float max) {
    this.max = max;
  }

  /**
   * Sets the minimum scalar value in the overlay.
   * @param min The minimum scalar value.
   */
  public void setMin(float min) {
    this.min = min;
  }

  /**
   * Sets the overlay volume.
   * @param overlay The screen overlay volume.
   */
  public void setOverlay(ScreenVolume overlay) {
    this.overlay = overlay;
  }

  /**
   * Sets the scalars for a specific part.
   * @param buf The scalars.
   * @param index The part index.
   */
  public void setScalars(FloatBuffer buf, int index) {
    // The buffer is stored as given. The index must be below numParts, because the array length is
    // fixed at construction.
    scalars[index] = buf;
  }

  /**
   * Sets the overlay volume to null and the scalars to null so that the
   * underlying data may be garbage collected.
   */
  public void clear() {
    // numParts is kept while the array is dropped. After this, getScalars returns null, and the
    // per-part accessors and getScalarsSize cannot be used. getColorTableName falls back to the
    // stored name.
    overlay = null;
    scalars = null;
  }
}
