package edu.garsalio.ric.mango.viewersurface.screen;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;

import java.awt.Color;

/**
 * Class that defines the material of surface objects.
 * <p>
 * Supports temporary materials, which override this material while set.
 * <p>
 * The polygon shading defaults to Gouraud smooth shading.
 * <p>
 * Specular lighting is also included in the material.
 */
public final class Material {
  /** The temporary material will override certain aspects of the regular material. */
  private Material tempMaterial;
  /** Whether or not to show only this overlay's colors. */
  private boolean showOnlyThisOverlayColors;
  /** Whether or not to show overlay colors. */
  private boolean showOverlayColors;
  /** The distance away from the viewer's perspective to render faces. */
  private double distance;
  /** The default distance value away from the viewer's perspective to render faces. */
  private double distanceDefault;
  /** The emissivity value. */
  private float emissivity;
  /** The shininess of the object, ranging from 0 to 128. */
  private float shininess;
  /** The transparency of the object, ranging from 0 to 1, which defaults to 0. */
  private float transparency;
  /** The polygon mode: fill, line, and point. */
  private int polygonMode;
  /** The polygon type: point, line, triangles, etc. */
  private int polygonType;
  /** The way colors are shaded on the polygons. */
  private int shadeModel;

  /** The ambient portion of the material. */
  private final float[] materialAmbient;
  /** The color of the material. Values range from 0 to 1 for each component index. */
  private final float[] materialColor = new float[3];
  /** The diffuse portion of the material. */
  private final float[] materialDiffuse;
  /** The emissive portion of the material. */
  private final float[] materialEmissive;
  /** The specular portion of the material. */
  private final float[] materialSpecular;

  /** The default emissive value. */
  public static final float DEFAULT_EMISSIVE = 0f;
  /** The default component min max value. */
  public static final float DEFAULT_MATERIAL_COLOR = 1f;
  /** The default shininess value. */
  public static final float DEFAULT_SHININESS = 0.5f;
  /** The default transparency value. */
  public static final float DEFAULT_TRANSPARENCY = 0;
  /** The minimum specular lighting necessary for the shininess to be perceived. */
  public static final float MINIMUM_SPECULAR_FOR_SHININESS = 0.3f;
  /** The maximum shininess value of the material. */
  public static final float SHININESS_MAX = 128;
  /** Points polygon style. */
  public static final int POLYGON_STYLE_POINTS = 2;
  /** Triangle polygon style. */
  public static final int POLYGON_STYLE_TRIANGLES = 0;
  /** Lines polygon style. */
  public static final int POLYGON_STYLE_WIREFRAME = 1;
  /** The maximum value to multiply the default distance by. */
  public static final int SEARCH_DISTANCE_MAX_MULTIPLIER = 5;

  /**
   * Creates a new material.
   */
  public Material() {
    // Each derived array holds RGBA. Slots 0 to 2 are filled from materialColor and slot 3 from
    // the transparency in updateMaterial. These arrays are never copied between materials and are
    // recomputed on every apply.
    materialAmbient = new float[4];
    materialDiffuse = new float[4];
    materialEmissive = new float[4];
    materialSpecular = new float[4];

    // Fields that initialize leaves alone (transparency, emissivity's siblings distance and
    // distanceDefault, the overlay flags) keep Java's defaults of 0 or false. This makes a new
    // material opaque.
    initialize();
  }

  /**
   * Creates a new material with the values assigned from the argument.
   * @param material The material to assign values from.
   */
  public Material(Material material) {
    this();
    // this() must run first so the arrays exist. setValues copies only the inputs and clears
    // tempMaterial, so the copy never shares the source's override.
    setValues(material);
  }

  /**
   * Applies the values of this material to the OpenGL state, using the
   * given lighting.
   * @param gl The OpenGL object.
   * @param lightingVal The values of the lighting in the environment.
   */
  public void apply(GL2 gl, Lighting lightingVal) {
    // The temporary lighting is swapped in before delegating, so a temporary material is also lit
    // by the temporary lighting.
    Lighting lighting = lightingVal;

    if (lighting.getTempLighting() != null) {
      lighting = lighting.getTempLighting();
    }

    // Delegation follows the chain of temporary materials. Only the last one in the chain ever
    // writes GL state.
    if (tempMaterial != null) {
      tempMaterial.apply(gl, lighting);
    } else {
      // Update the contribution of each of the components, according to the
      // lighting.
      updateMaterial(lighting);

      gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL2.GL_AMBIENT, materialAmbient, 0);
      gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL2.GL_DIFFUSE, materialDiffuse, 0);
      gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL2.GL_SPECULAR, materialSpecular, 0);
      gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL2.GL_EMISSION, materialEmissive, 0);

      // OpenGL accepts GL_SHININESS only in 0 to 128, matching SHININESS_MAX. The default is 0.5 *
      // 128 = 64.
      gl.glMaterialf(GL.GL_FRONT_AND_BACK, GL2.GL_SHININESS, shininess);
    }
  }

  /**
   * Returns the color of the material, if a single material color was set.
   * This does not return the actual values of all the component colors,
   * which are used for the ambient, diffuse, and specular, and emissive
   * values.
   * @return The color.
   */
  public Color getColor() {
    // The Color float constructor throws IllegalArgumentException for any component outside 0 to
    // 1. This reads this material's own color, ignoring any temporary material.
    return new Color(materialColor[0], materialColor[1], materialColor[2]);
  }

  /**
   * Gets the material component colors.
   * @return The component colors.
   */
  public float[] getColorComponents() {
    // Returns the live array, so a caller's writes change this material's color directly.
    return materialColor;
  }

  /**
   * Gets the distance away from the viewer's perspective to render faces.
   * @return The distance.
   */
  public double getDistance() {
    return distance;
  }

  /**
   * Gets the default distance value away from the viewer's perspective to
   * render faces.
   * @return The default distance.
   */
  public double getDistanceDefault() {
    return distanceDefault;
  }

  /**
   * Gets the maximum distance away from the viewer's perspective the clip
   * can be.
   * @return The maximum distance.
   */
  public double getDistanceMax() {
    // Math.round yields a long, and the result is never below 1. For example, a default of 2.4
    // rounds to 2, giving 10. A default of 0.3 rounds to 0, so the result is 1.
    return Math.max(1, Math.round(distanceDefault) * SEARCH_DISTANCE_MAX_MULTIPLIER);
  }

  /**
   * Retrieves the emissivity value.
   * @return The emissivity value.
   */
  public float getEmissivity() {
    return emissivity;
  }

  /**
   * Gets the polygon mode.
   * @return The polygon mode.
   */
  public int getPolygonMode() {
    // Polygon mode, polygon type, shade model and transparency defer to the temporary material.
    // Color, shininess, emissivity, distances and polygon style do not.
    if (tempMaterial != null) {
      return tempMaterial.getPolygonMode();
    } else {
      return polygonMode;
    }
  }

  /**
   * Gets the polygon style specifier.
   * @return The polygon style value.
   */
  public int getPolygonStyle() {
    // Reads this material's own fields only. Any type other than GL_TRIANGLES reports points, and
    // triangles in any mode other than fill (line or point) report wireframe.
    if (polygonType == GL.GL_TRIANGLES) {
      if (polygonMode == GL2.GL_FILL) {
        return POLYGON_STYLE_TRIANGLES;
      } else {
        return POLYGON_STYLE_WIREFRAME;
      }
    } else {
      return POLYGON_STYLE_POINTS;
    }
  }

  /**
   * Gets the polygon type.
   * @return The polygon type.
   */
  public int getPolygonType() {
    if (tempMaterial != null) {
      return tempMaterial.getPolygonType();
    } else {
      return polygonType;
    }
  }

  /**
   * Returns the shading model of this material.
   * @return The shade model constant.
   */
  public int getShadeModel() {
    if (tempMaterial != null) {
      return tempMaterial.getShadeModel();
    } else {
      return shadeModel;
    }
  }

  /**
   * Returns the shininess value of the material.
   * @return The shininess value.
   */
  public float getShininess() {
    return shininess;
  }

  /**
   * Gets the temporary material.
   * @return The temporary material.
   */
  public Material getTempMaterial() {
    return tempMaterial;
  }

  /**
   * Gets the transparency value.
   * @return The transparency value.
   */
  public float getTransparency() {
    if (tempMaterial != null) {
      return tempMaterial.getTransparency();
    } else {
      return transparency;
    }
  }

  /**
   * Returns whether the material is opaque or not, that is, not transparent.
   * @return True for an opaque material, and false otherwise.
   */
  public boolean isOpaque() {
    return !isTransparent();
  }

  /**
   * Returns if we should show only this overlay's colors.
   * @return True if we should show only this overlay's colors.
   */
  public boolean isShowOnlyThisOverlayColors() {
    return showOnlyThisOverlayColors;
  }

  /**
   * Returns if we should show the overlay colors.
   * @return True if we should show the overlay colors.
   */
  public boolean isShowOverlayColors() {
    return showOverlayColors;
  }

  /**
   * Returns whether or not smooth shading will be applied.
   * @return True for smooth shading, and false otherwise.
   */
  public boolean isSmoothShading() {
    // Unlike getShadeModel, this reads this material's own shade model even while a temporary
    // material is set.
    return shadeModel == GL2.GL_SMOOTH;
  }

  /**
   * Returns whether the material is transparent or not. Checks to see if the
   * transparency is above zero.
   * @return True for a transparent material, and false otherwise.
   */
  public boolean isTransparent() {
    if (tempMaterial != null) {
      return tempMaterial.isTransparent();
    } else {
      // Zero or a negative transparency counts as opaque.
      return transparency > 0;
    }
  }

  /**
   * Sets the material color, used for the color portion of the ambient,
   * diffuse, and specular, and emissive values.
   * @param color The color for all the values.
   */
  public void setColor(Color color) {
    // getColorComponents(null) returns a new array of RGB components in 0 to 1. Any alpha in the
    // Color is dropped.
    float[] comps = color.getColorComponents(null);

    materialColor[0] = comps[0];
    materialColor[1] = comps[1];
    materialColor[2] = comps[2];
  }

  /**
   * Sets the material color components, used for the ambient, diffuse,
   * specular, and emissive values.
   * @param color The component colors.
   */
  public void setColorComponents(float[] color) {
    // The values are copied, so the caller's array is not retained. It must hold at least three
    // entries, and any further ones are ignored.
    materialColor[0] = color[0];
    materialColor[1] = color[1];
    materialColor[2] = color[2];
  }

  /**
   * Sets the distance away from the viewer's perspective to render faces.
   * @param distance The distance.
   */
  public void setDistance(double distance) {
    this.distance = distance;
  }

  /**
   * Sets the default distance value away from the viewer's perspective to
   * render faces.
   * @param distanceDefault The default distance.
   */
  public void setDistanceDefault(double distanceDefault) {
    this.distanceDefault = distanceDefault;
  }

  /**
   * Sets the emissivity value.
   * @param val The emissivity value.
   */
  public void setEmissivity(float val) {
    this.emissivity = val;
  }

  /**
   * Sets the polygon mode.
   * @param polygonMode The polygon mode.
   */
  public void setPolygonMode(int polygonMode) {
    this.polygonMode = polygonMode;
  }

  /**
   * Sets the polygon style.
   * @param type The polygon style.
   */
  public void setPolygonStyle(int type) {
    // Any value other than wireframe or triangles, including out-of-range ones, becomes points
    // drawn with fill.
    if (type == POLYGON_STYLE_WIREFRAME) {
      polygonType = GL.GL_TRIANGLES;
      polygonMode = GL2.GL_LINE;
    } else if (type == POLYGON_STYLE_TRIANGLES) {
      polygonType = GL.GL_TRIANGLES;
      polygonMode = GL2.GL_FILL;
    } else {
      polygonType = GL.GL_POINTS;
      polygonMode = GL2.GL_FILL;
    }
  }

  /**
   * Sets the polygon type.
   * @param polygonType The polygon type.
   */
  public void setPolygonType(int polygonType) {
    this.polygonType = polygonType;
  }

  /**
   * Sets the shading model of this material.
   * @param shadeModel The shade model constant.
   */
  public void setShadeModel(int shadeModel) {
    this.shadeModel = shadeModel;
  }

  /**
   * Sets the shininess value.
   * @param val The shininess value.
   */
  public void setShininess(float val) {
    this.shininess = val;
  }

  /**
   * Sets whether or not to show only this overlay's colors.
   * @param showOnlyThisOverlayColors True to show only this overlay's colors,
   * and false otherwise.
   */
  public void setShowOnlyThisOverlayColors(boolean showOnlyThisOverlayColors) {
    this.showOnlyThisOverlayColors = showOnlyThisOverlayColors;
  }

  /**
   * Sets whether or not to show overlay colors.
   * @param showOverlayColors True to show the overlay colors.
   */
  public void setShowOverlayColors(boolean showOverlayColors) {
    this.showOverlayColors = showOverlayColors;
  }

  /**
   * Makes a specified material the temporary material specification.
   * @param tempMaterial The temporary material.
   */
  public void setTempMaterial(Material tempMaterial) {
    this.tempMaterial = tempMaterial;
  }

  /**
   * Sets the transparency value.
   * @param transparency The transparency value.
   */
  public void setTransparency(float transparency) {
    this.transparency = transparency;
  }

  /**
   * Sets whether or not to apply smooth shading.
   * @param bool True to apply smooth shading, and false otherwise.
   */
  public void setUsingSmoothShading(boolean bool) {
    if (bool) {
      shadeModel = GL2.GL_SMOOTH;
    } else {
      shadeModel = GL2.GL_FLAT;
    }
  }

  /**
   * Sets the values of this material to those of the argument.
   * @param material The source of the values.
   */
  public void setValues(Material material) {
    materialColor[0] = material.materialColor[0];
    materialColor[1] = material.materialColor[1];
    materialColor[2] = material.materialColor[2];

    shininess = material.shininess;
    emissivity = material.emissivity;
    transparency = material.transparency;

    distance = material.distance;
    distanceDefault = material.distanceDefault;

    polygonType = material.polygonType;
    polygonMode = material.polygonMode;

    shadeModel = material.shadeModel;

    showOverlayColors = material.showOverlayColors;
    showOnlyThisOverlayColors = material.showOnlyThisOverlayColors;

    // Cleared rather than copied, so the copy shows its own values instead of the source's
    // override.
    tempMaterial = null;
  }

  /**
   * Initializes component values.
   */
  private void initialize() {
    // Shininess is stored on the 0 to 128 scale: 0.5 * 128 = 64.
    shininess = DEFAULT_SHININESS * SHININESS_MAX;
    emissivity = DEFAULT_EMISSIVE;
    materialColor[0] = DEFAULT_MATERIAL_COLOR;
    materialColor[1] = DEFAULT_MATERIAL_COLOR;
    materialColor[2] = DEFAULT_MATERIAL_COLOR;
    shadeModel = GL2.GL_SMOOTH;
    polygonType = GL.GL_TRIANGLES;
    polygonMode = GL2.GL_FILL;
  }

  /**
   * Obtains the ambient, diffuse, specular and emissive portions of the
   * material using the values of this material and the specified lighting.
   * @param lighting The lighting objects the material may be influenced by.
   */
  private void updateMaterial(Lighting lighting) {
    // Ambient, diffuse and specular scale the color by the lighting, while emissive scales it by
    // this material's emissivity. For example, a color of 1 with emissivity 0.2 gives 0.2. All
    // four alphas are 1 - transparency, so 0.25 gives 0.75.
    for (int ctr = 0; ctr < 3; ctr++) {
      materialAmbient[ctr] = materialColor[ctr] * lighting.getAmbient();
      materialDiffuse[ctr] = materialColor[ctr] * lighting.getDiffuse();
      materialSpecular[ctr] = materialColor[ctr] * lighting.getSpecular();
      materialEmissive[ctr] = materialColor[ctr] * emissivity;
    }

    // The alpha will be the same.
    materialAmbient[3] = materialDiffuse[3] = materialSpecular[3] =
      materialEmissive[3] = 1 - transparency;
  }
}
