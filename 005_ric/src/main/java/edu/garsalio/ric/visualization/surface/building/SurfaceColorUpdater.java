package edu.garsalio.ric.visualization.surface.building;

import com.jogamp.common.nio.Buffers;

import edu.garsalio.ric.mango.LogicalManager;
import edu.garsalio.ric.mango.LookupTableManager;
import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.MangoSliceViewer;
import edu.garsalio.ric.mango.ScreenVolume;
import edu.garsalio.ric.visualization.surface.primitives.CompositeSurface;
import edu.garsalio.ric.visualization.surface.primitives.SurfaceOverlay;

import java.nio.FloatBuffer;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

/**
 * Writes RGBA per surface point from the overlays, in order. The first overlay drawn starts from
 * the material color, and later ones blend over what is already in the buffer.
 */
public class SurfaceColorUpdater {

  private final MangoSliceViewer viewer;
  private final Vector<SurfaceOverlay> surfaceOverlays;
  private Vector<LogicalOverlay> logicalOverlays;
  private final CompositeSurface surface;

  public static final double EPSILON = 1e-9;
  public static final float MULTIPLIER = 1.5f;

  /**
   * A new instance of SurfaceColorUpdater.
   * 
   * @param viewer The slice viewer providing the logical manager.
   * @param surfaceOverlays Vector containing the surface overlays which contain colors to be
   *        applied to the surface.
   * @param surface The surface whose colors are updated.
   */
  public SurfaceColorUpdater(MangoSliceViewer viewer, Vector<SurfaceOverlay> surfaceOverlays, CompositeSurface surface) {
    this.viewer = viewer;
    this.surfaceOverlays = surfaceOverlays;
    this.surface = surface;
  }

  /**
   * Returns true if any overlay colored the surface. Overlays still building are skipped. A hidden
   * overlay is used only when nothing has been drawn yet, and then it resets points to the
   * material color.
   */
  public boolean updateColors() {
    // find the logical overlays
    logicalOverlays = findLogicals();

    int index = 0;
    boolean success = false;
    boolean logicalsFinished = false;

    // for each overlay as a surface overlay
    for (Iterator<SurfaceOverlay> it = surfaceOverlays.iterator(); it.hasNext();) {

      // get a reference to the overlay
      SurfaceOverlay so = it.next();
      Object screenVol = so.getOverlay();

      // setup data points
      float min;
      float max;

      if (screenVol != null) {
        min = (float) ((ScreenVolume) screenVol).getScreenMin();
        max = (float) ((ScreenVolume) screenVol).getScreenMax();
      } else {
        min = so.getMin();
        max = so.getMax();
      }

      float alpha;

      if (screenVol != null) {
        // Converts 0..255 alpha to 0..1, so 128 gives about 0.502.
        alpha = (float) (((ScreenVolume) screenVol).getAlpha() / 255.0);
      } else {
        alpha = (float) (so.getAlpha() / 255.0);
      }

      // get boolean to indicate if using minus sign
      boolean isNegative = (min > max);

      // setup lut
      LookupTableManager lut = null;

      if (screenVol != null) {
        lut = ((ScreenVolume) screenVol).getLookupTableManager();
      } else {
        lut = LookupTableManager.createLookupTableManager(
            LookupTableManager.findIndex(so.getColorTableName()), true);
        lut.initLUT();
      }

      // get the alpha value of the surface
      float materialAlpha = 1.0f - surface.getMaterial().getTransparency();

      // setup iteration vars
      float minDynamic = min;
      float maxDynamic = max;
      // Maps min..max onto 0..255. For example, min 0 and max 1000 give 0.255, so a value of 500
      // becomes (int)(127.5 + 0.5) = 128.
      double screenRatio = 255.0 / (max - min);
      float oneMinusAlpha = 1 - alpha;
      boolean hiding = (screenVol != null) ? ((ScreenVolume) screenVol).isHidden(): false;

      if (screenVol != null) {
        minDynamic = (float) (((ScreenVolume) screenVol).getLookupTableManager().getMinLUT() / (255.0 / (max - min)) + min);
        maxDynamic = (float) (((ScreenVolume) screenVol).getLookupTableManager().getMaxLUT() / (255.0 / (max - min)) + min);
        
        // Stores the dynamic range on the overlay so it follows the screen volume.
        so.setMin(minDynamic);
        so.setMax(maxDynamic);
      }

      float[] baseColor = surface.getMaterial().getColor().getColorComponents(null);

      // index counts overlays already drawn into the buffer. Only index 0 writes the material
      // color.
      if (!so.isBuilding() && (!hiding || index == 0)) {
        LogicalManager logicalManager = viewer.getLogicalManager();
        boolean allLogicalsHidden = (logicalManager != null) ? logicalManager.allLogicalHidden(): false;
        boolean isLogical = (screenVol != null) ? ((ScreenVolume) screenVol).isLogical(): false;

        // All visible logical overlays are drawn together, the first time one is met. index then
        // advances by their count so later overlays blend over them.
        if (isLogical && !hiding && !allLogicalsHidden) {
          if (!logicalsFinished) {
            doLogicals(index, so);
            success = true;
            index += logicalOverlays.size();
            logicalsFinished = true;
          }
        } else {
          success = true;

          // color each part of the surface
          for (int ctrPart = 0; ctrPart < surface.getNumParts(); ctrPart++) {
            // grab the colors buffer
            FloatBuffer colors = surface.getColorsBuffer(ctrPart);

            // Created on first use with 4 floats (RGBA) per point and attached to that part.
            if (colors == null) {
              colors = Buffers.newDirectFloatBuffer(surface.getNumPoints(ctrPart) * 4);
              surface.addColorsData(colors, ctrPart);
            }

            // get the overlay data
            FloatBuffer scalars = so.getScalars(ctrPart);
            // One scalar per point, so the scalar count sets how many points are written.
            int num = scalars.capacity();

            // iterate over the colors buffer
            for (int ctr = 0; ctr < num; ctr++) {
              // get the value of the overlay at this voxel
              float value = scalars.get(ctr);
              int position = ctr * 4;

              // check if it should be visible
              if (hiding || value == Float.MIN_VALUE || (!isNegative && value <= minDynamic) || (isNegative && value >= minDynamic) || Math.abs(value - minDynamic) < EPSILON) {
                // put the color data into the buffer
                if (index == 0) {
                  // 0 means that this is the first overlay
                  // ... otherwise color by the last color put into the buffer
                  colors.put(position, baseColor[0]);
                  colors.put(position + 1, baseColor[1]);
                  colors.put(position + 2, baseColor[2]);
                }
              } else {
                // check if the screen max should be used or the shade of the
                // color
                if ((!isNegative && value >= maxDynamic)
                    || (isNegative && value <= maxDynamic)
                    || Math.abs(value - maxDynamic) < EPSILON) {

                  if (index == 0) {
                    // Blend is alpha * (lut / 255 * 1.5) + (1 - alpha) * base. For example, alpha
                    // 0.5, lut 200 and base 0.4 give 0.588 + 0.2 = 0.788. At alpha 1 and lut 255
                    // the result is 1.5.
                    colors.put(position, alpha * ((lut.lookupRed(255) / 255.0f) * MULTIPLIER) + oneMinusAlpha * baseColor[0]);
                    colors.put(position + 1, alpha * ((lut.lookupGreen(255) / 255.0f) * MULTIPLIER) + oneMinusAlpha * baseColor[1]);
                    colors.put(position + 2, alpha * ((lut.lookupBlue(255) / 255.0f) * MULTIPLIER) + oneMinusAlpha * baseColor[2]);
                  } else {
                    colors.put(position, alpha * ((lut.lookupRed(255) / 255.0f) * MULTIPLIER) + oneMinusAlpha * colors.get(position));
                    colors.put(position + 1, alpha * ((lut.lookupGreen(255) / 255.0f) * MULTIPLIER) + oneMinusAlpha * colors.get(position + 1));
                    colors.put(position + 2, alpha * ((lut.lookupBlue(255) / 255.0f) * MULTIPLIER) + oneMinusAlpha * colors.get(position + 2));
                  }
                } else {
                  // get the shade for the overlay
                  int valueInt = (int) (((value - min) * screenRatio) + 0.5);

                  if (index == 0) {
                    colors.put(position, alpha * ((lut.lookupRed(valueInt) / 255.0f) * MULTIPLIER) + oneMinusAlpha * baseColor[0]);
                    colors.put(position + 1, alpha * ((lut.lookupGreen(valueInt) / 255.0f) * MULTIPLIER) + oneMinusAlpha * baseColor[1]);
                    colors.put(position + 2, alpha * ((lut.lookupBlue(valueInt) / 255.0f) * MULTIPLIER) + oneMinusAlpha * baseColor[2]);
                  } else {
                    colors.put(position, alpha * ((lut.lookupRed(valueInt) / 255.0f) * MULTIPLIER) + oneMinusAlpha * colors.get(position));
                    colors.put(position + 1, alpha * ((lut.lookupGreen(valueInt) / 255.0f) * MULTIPLIER) + oneMinusAlpha * colors.get(position + 1));
                    colors.put(position + 2, alpha * ((lut.lookupBlue(valueInt) / 255.0f) * MULTIPLIER) + oneMinusAlpha * colors.get(position + 2));
                  }
                }
              }
              // put the alpha of the surface
              colors.put(position + 3, materialAlpha);
            }
          }
          // Counts only overlays that actually wrote into the buffer.
          index++;
        }
      }
    }

    return success;
  }

  /**
   * Find the logical overlays.
   * 
   * @return
   *         Vector with the logical overlays.
   */
  private Vector<LogicalOverlay> findLogicals() {
    LogicalManager logicalManager = viewer.getLogicalManager();
    boolean allLogicalsHidden = (logicalManager != null) ? logicalManager.allLogicalHidden(): false;
    Vector<LogicalOverlay> logicalOverlays = new Vector<LogicalOverlay>();
    Enumeration<SurfaceOverlay> en = surfaceOverlays.elements();

    if (!allLogicalsHidden) {
      while (en.hasMoreElements()) {

        SurfaceOverlay so = en.nextElement();
        Object screenVol = so.getOverlay();
        float min;
        float max;

        if (screenVol != null) {
          min = (float) ((ScreenVolume) screenVol).getScreenMin();
          max = (float) ((ScreenVolume) screenVol).getScreenMax();
        } else {
          min = so.getMin();
          max = so.getMax();
        }

        boolean isNegative = (min > max);

        // setup lut
        LookupTableManager lut = null;

        if (screenVol != null) {
          lut = ((ScreenVolume) screenVol).getLookupTableManager();
        } else {
          lut = LookupTableManager.createLookupTableManager(
              LookupTableManager.findIndex(so.getColorTableName()), true);
          lut.initLUT();
        }

        float minDynamic = min;
        float maxDynamic = max;

        if (screenVol != null) {
          minDynamic = (float) (((ScreenVolume) screenVol).getDynamicScreenMin());
          maxDynamic = (float) (((ScreenVolume) screenVol).getDynamicScreenMax());
          
          so.setMin(minDynamic);
          so.setMax(maxDynamic);          
        }

        boolean hiding = (screenVol != null) ? ((ScreenVolume) screenVol).isHidden(): false;
        boolean isLogical = (screenVol != null) ? ((ScreenVolume) screenVol).isLogical(): false;

        if (isLogical && !hiding && !so.isBuilding()) {

          LogicalOverlay lo = new LogicalOverlay();
          lo.overlay = screenVol;
          lo.surfaceOverlay = so;
          lo.min = min;
          lo.max = max;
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
   * Do logical colors with the surface color.
   * 
   * @param startIndex index of the first logical overlay; 0 means the base color is applied
   * @param so surface overlay whose scalars give the number of points per part
   */
  private void doLogicals(int startIndex, SurfaceOverlay so) {
    LogicalManager logicalManager = viewer.getLogicalManager();
    Enumeration<LogicalOverlay> en = logicalOverlays.elements();
    int numLogicals = logicalOverlays.size();
    LogicalOverlay logicals[] = new LogicalOverlay[numLogicals];

    // get the alpha value of the surface
    float materialAlpha = 1.0f - surface.getMaterial().getTransparency();
    float[] baseColor = surface.getMaterial().getColor().getColorComponents(null);

    int index = 0;

    while (en.hasMoreElements()) {
      logicals[index++] = en.nextElement();
    }

    // color each part of the surface
    for (int ctrPart = 0; ctrPart < surface.getNumParts(); ctrPart++) {

      FloatBuffer colors = surface.getColorsBuffer(ctrPart);

      if (colors == null) {
        colors = Buffers.newDirectFloatBuffer(surface.getNumPoints(ctrPart) * 4);
        surface.addColorsData(colors, ctrPart);
      }

      // get the overlay data
      int num = so.getScalars(ctrPart).capacity();

      // iterate over the colors buffer
      for (int ctr = 0; ctr < num; ctr++) {

        int position = ctr * 4;
        boolean doLogical = false;
        int overlayHash = 0;

        // check each overlay to see if there is data at this voxel
        // if so, mark doLogicals as true and generate the hash code
        // of all of the overlays at this voxel
        for (int ctrC = 0; ctrC < logicals.length; ctrC++) {
          LogicalOverlay lo = logicals[ctrC];

          ScreenVolume screenVolume = (ScreenVolume) lo.overlay;
          FloatBuffer scalars = lo.surfaceOverlay.getScalars(ctrPart);
          float value = scalars.get(ctr);

          // check if it should be visible
          if (value != Float.MIN_VALUE && (lo.isNegative || !(value <= lo.minDynamic))
              && (!lo.isNegative || !(value >= lo.minDynamic))
              && !(Math.abs(value - lo.minDynamic) < EPSILON)) {
            doLogical = true;
            // The key is the sum of hash codes, so it is independent of overlay order and wraps on
            // int overflow.
            overlayHash += screenVolume.hashCode();
          }
        }

        // do logical coloring
        if (doLogical) {

          int color = 0;

          if (logicalManager != null) {
            color = logicalManager.getColorOfVoxel(overlayHash);
          }

          // check to see if there is actually a color at this voxel
          if (color != 0) {
            // Unpacks 0xRRGGBB. For example, 0xFF8000 gives 1.0, about 0.502, and 0.0.
            colors.put(position, (float) (((color >> 16) & 255) / 255.0));
            colors.put(position + 1, (float) (((color >> 8) & 255) / 255.0));
            colors.put(position + 2, (float) (((color >> 0) & 255) / 255.0));
          } else if (startIndex == 0) {
            colors.put(position, baseColor[0]);
            colors.put(position + 1, baseColor[1]);
            colors.put(position + 2, baseColor[2]);
          }
        } else if (startIndex == 0) {
          colors.put(position, baseColor[0]);
          colors.put(position + 1, baseColor[1]);
          colors.put(position + 2, baseColor[2]);
        }
        // put the alpha of the surface
        colors.put(position + 3, materialAlpha);
      }
    }
  }

  /**
   * Snapshot of one logical overlay, taken by findLogicals.
   */
  class LogicalOverlay {
    public SurfaceOverlay surfaceOverlay;
    public Object overlay;
    public float min;
    public float max;
    public float minDynamic;
    public float maxDynamic;
    public boolean isNegative;
    public LookupTableManager lut;
  }
}
