package edu.garsalio.ric.mango.viewersurface;

import edu.garsalio.ric.cli.ParameterNameAnnotation;
import edu.garsalio.ric.visualization.surface.primitives.Shape;
import edu.garsalio.ric.visualization.surface.primitives.Surface;
import edu.garsalio.ric.volume.Analysis;
import edu.garsalio.ric.volume.ImageVolume;

import java.util.List;

import javax.swing.JFrame;

/**
 * Manages the Surface Viewer and exposes an API for controlling a Surface Viewer instance
 *
 */
public interface SurfaceManager
{
	/**
	 * Values for the renderType argument of setMaterial: filled triangles, wireframe or points
	 * only.
	 */
	public static final int RENDER_TYPE_TRIANGLES = 0;
	public static final int RENDER_TYPE_WIREFRAME = 1;
	public static final int RENDER_TYPE_POINTS = 2;

	/**
	 * Used for saving AVI movies with a Motion JPEG codec
	 */
	public static final int VIDEO_FORMAT_AVI_MJPG = 0;

	/**
	 * Used for saving AVI movies with a PNG codec
	 */
	public static final int VIDEO_FORMAT_AVI_PNG = 1;

	/**
	 * Used for saving AVI movies with a DIB codec
	 */
	public static final int VIDEO_FORMAT_AVI_DIB = 2;

	/**
	 * Used for saving QuickTime movies with an Animation codec
	 */
	public static final int VIDEO_FORMAT_QUICKTIME_ANIMATION = 5;

	/**
	 * Used for saving QuickTime movies with a JPEG codec
	 */
	public static final int VIDEO_FORMAT_QUICKTIME_JPEG = 3;

	/**
	 * Used for saving QuickTime movies with a PNG codec
	 */
	public static final int VIDEO_FORMAT_QUICKTIME_PNG = 4;

	/**
	 * Used for saving QuickTime movies without any compression
	 */
	public static final int VIDEO_FORMAT_QUICKTIME_RAW = 6;

	/**
	 * Use best quality when saving as video
	 */
	public static final int VIDEO_QUALITY_BEST = 0;

	/**
	 * Use good quality when saving as video
	 */
	public static final int VIDEO_QUALITY_GOOD = 1;

	/**
	 * Use fastest quality when saving as video
	 */
	public static final int VIDEO_QUALITY_FASTEST = 2;

	/**
	 * Get the frame containing the viewer
	 * 
	 * @return the frame
	 */
	public JFrame getFrame();

	/**
	 * Return an array containing all surfaces that are currently loaded
	 * 
	 * @return the array of loaded surfaces 
	 */
	public Surface[] getSurfaces();

	/**
	 * Return the base surface
	 * 
	 * @return the base surface
	 */
	public Surface getBaseSurface();

	/**
	 * Take an overlay or a number of contiguous overlays defined by a logical threshold value and generate
	 * a surface.
	 */
	@ParameterNameAnnotation(names={"overlays", "name", "rgb", "logicalThreshold", "shrinkWrap", "maximum", "imageSmoothing", "width", "kernelSize", "resX", "resY", "resZ","surfaceSmoothing", "pointError", "featureAngle", "iterations"})
	public Surface addShapeFromLogical(List<ImageVolume> overlays, String name, int rgb, double logicalThreshold, boolean shrinkWrap, boolean maximum, boolean imageSmoothing, double width, int kernelSize, double resX, double resY, double resZ,  boolean surfaceSmoothing, double pointError, double featureAngle, int iterations);

	/**
	 * Take an overlay and generate a surface.
	 */
	@ParameterNameAnnotation(names={"overlay", "name", "rgb", "threshold", "shrinkWrap", "maximum", "imageSmoothing", "width", "kernelSize", "resX", "resY", "resZ","surfaceSmoothing", "pointError", "featureAngle", "iterations"})
	public Surface addShapeFromOverlay(ImageVolume overlay, String name, int rgb, double threshold, boolean shrinkWrap, boolean maximum, boolean imageSmoothing, double width, int kernelSize, double resX, double resY, double resZ,  boolean surfaceSmoothing, double pointError, double featureAngle, int iterations);

	/**
	 * Take an ROI and generate a surface.
	 */
	@ParameterNameAnnotation(names={"roiColorIndex", "name", "rgb", "roiThreshold", "shrinkWrap", "maximum", "imageSmoothing", "width", "kernelSize", "resX", "resY", "resZ","surfaceSmoothing", "pointError", "featureAngle", "iterations"})
	public Surface addShapeFromROI(int roiColorIndex, String name, int rgb, double roiThreshold, boolean shrinkWrap, boolean maximum, boolean imageSmoothing, double width, int kernelSize, double resX, double resY, double resZ,  boolean surfaceSmoothing, double pointError, double featureAngle, int iterations);

	/**
	 * Open shapes stored in a file. Returns the loaded shapes.
	 */
	@ParameterNameAnnotation(names={"openLocation"})
	public List<Surface> addShapesFromFile(String openLocation);

	/**
	 * Remove all surfaces, shapes, and points
	 */
	public void removeAll();

	/**
	 * Save a snapshot of the current viewer image
	 */
	@ParameterNameAnnotation(names={"saveLocation"})
	public void captureSnapshot(String saveLocation);

	/**
	 * Start saving the images in the surface viewer as a video
	 */
	@ParameterNameAnnotation(names={"saveLocation", "videoFormat", "videoQuality", "fps", "record/animate"})
	public void captureVideoStart(String saveLocation, int videoFormat, int videoQuality, int fps, boolean enableAnimate);

	/**
	 * Stop saving the images in the surface viewer as a video
	 */
	public void captureVideoStop();

	/**
	 * Export surface(s) to disk using the specified format
	 */
	@ParameterNameAnnotation(names={"saveLocation", "surfaceFormat", "surfaces", "options"})
	public void exportTo(String saveLocation, String surfaceFormat, Surface surface, String extra);

	/**
	 * Save surface(s) to a file using the internal format
	 */
	@ParameterNameAnnotation(names={"saveLocation", "surfaces", "includeLinesAndPoints"})
	public void saveAs(String saveLocation, Surface surface, boolean saveAll);

	/**
	 * Return a list containing all shapes that were added by the user
	 * 
	 * @return the list of added shapes
	 */
	public List<Surface> getAddedShapes();

	/**
	 * Return a list containing all visible points
	 * 
	 * @return the list of visible points
	 */
	public List<Shape> getPoints();

	/**
	 * Return a list containing all visible lines
	 * 
	 * @return the list of visible lines
	 */
	public List<Shape> getLines();

	/**
	 * Return a list containing all visible points and lines
	 * 
	 * @return the list of visible points and lines
	 */
	public List<Shape> getAllPointsAndLines();

	/**
	 * Point from an existing surface to another selected point
	 */
	@ParameterNameAnnotation(names={"fromPoint", "toPoint"})
	public void surfaceToShape(Shape shape, Shape to);

	/**
	 * Point from an existing point or line to another selected point
	 */
	@ParameterNameAnnotation(names={"fromShape", "toShape"})
	public void lineToShape(Shape shape, Shape to);

	/**
	 * Go to a selected point by positioning the camera to face it.
	 */
	@ParameterNameAnnotation(names={"shape"})
	public void goToShape(Shape shape);

	/**
	 * Remove one point or line shape. Each ParameterNameAnnotation lists one name per parameter,
	 * in the same order as the Java parameters. The names can differ from the Java ones, as
	 * "fromPoint" does for shape, and need not be valid identifiers, as "record/animate" shows.
	 * Keep both lists aligned when a signature changes.
	 */
	@ParameterNameAnnotation(names={"shape"})
	public void removeShape(Shape shape);

	/**
	 * Remove a surface
	 */
	@ParameterNameAnnotation(names={"surface"})
	public void removeSurface(Surface ms);

	/**
	 * Hide or show all surfaces
	 */
	@ParameterNameAnnotation(names={"hidden"})
	public void hideAll(boolean hideSurfaces);

	/**
	 * Get current adjusted properties of the view transform
	 */
	public double[] getViewTransform();

	/**
	 * Get the threshold
	 */
	public float getThreshold();

	/**
	 * Apply material settings to one surface; renderType takes one of the RENDER_TYPE_ values. The
	 * name list exposes all ten parameters by position, so a new parameter needs its name added at
	 * the same position.
	 */
	@ParameterNameAnnotation(names={"surface", "rgb", "showOverlayColors", "showOnlyThisOverlayColor", "flatShading", "renderType", "transparency", "emmisivity", "shininess", "searchDistance"})
	public void setMaterial(Surface surface, int rgb, boolean showOverlayColors, boolean showOnlyThisOverlayColor, boolean flatShading, int renderType, double transparency, double emmisivity, double shininess, double searchDistance);

	/**
	 * Select the background color
	 */
	@ParameterNameAnnotation(names={"rgb"})
	public void setBackground(int rgb);

	/**
	 * Measure all surfaces, lines, and points. Returns the stats.
	 */
	public List<Analysis> measureAll();

	/**
	 * Measure the volume of a selected surface. Returns the stats.
	 */
	@ParameterNameAnnotation(names={"surface"})
	public List<Analysis> runSurfaceVolumeStats(Surface surface);

	/**
	 * Measure the area of a selected surface. Returns the stats.
	 */
	@ParameterNameAnnotation(names={"surface"})
	public List<Analysis> runSurfaceAreaStats(Surface surface);

	/**
	 * Run a MangoPlugin
	 */
	@ParameterNameAnnotation(names={"pluginName", "args"})
	public Object runPlugin(String pluginName, String[] args);

	/**
	 * Pause the script for user input
	 */
	public void pauseScriptForUserInput();

	/**
	 * Takes no arguments, so like removeAll and captureVideoStop it carries no name annotation.
	 */
	public void updateSurface();

	/**
	 * Three lighting terms followed by horizontal and vertical values, passed in the order named.
	 */
	@ParameterNameAnnotation(names={"ambient", "diffuse", "specular", "horizontal", "vertical"})
	public void setLighting(double ambient, double diffuse, double specular, double horizontal, double vertical);

	/**
	 * Update a check box menu option
	 */
	@ParameterNameAnnotation(names={"name", "value"})
	public void setMenuOption(String menu, boolean enable);

	/**
	 * Select a menu option
	 */
	@ParameterNameAnnotation(names={"name"})
	public void selectMenuOption(String actionCommand);
}
