package edu.garsalio.ric.mango.viewerprojection;

import edu.garsalio.ric.cli.ParameterNameAnnotation;

import javax.swing.JFrame;

/**
 * Manages the Projection Viewer and exposes an API for controlling a Projection Viewer instance
 *
 */
public interface ProjectionManager
{
	/**
	 * Get the frame containing the viewer
	 * 
	 * @return the frame
	 */
	public JFrame getFrame();

	/**
	 * Save a snapshot of the projection.
	 */
	@ParameterNameAnnotation(names={"saveLocation"})
	public void captureSnapshot(String saveLocation);

	/**
	 * Start recording a movie of the projection.
	 */
	@ParameterNameAnnotation(names={"saveLocation", "videoFormat", "videoQuality", "fps", "record/animate"})
	public void captureVideoStart(String saveLocation, int videoFormat, int videoQuality, int fps, boolean animate);

	/**
	 * Stop recording and save the movie.
	 */
	public void captureVideoStop();

	/**
	 * Set the color table and the display range of the projection.
	 */
	@ParameterNameAnnotation(names={"colorTable", "thresholdMin", "thresholdMax"})
	public void setOptions(String colorTable, double thresholdMin, double thresholdMax);

	/**
	 * Pause the script until the user chooses to go on.
	 */
	public void pauseScriptForUserInput();

	/**
	 * Turn a menu option on or off, for example "Animate" or "Stick to Slice Viewer".
	 */
	@ParameterNameAnnotation(names={"name", "value"})
	public void setMenuOption(String name, boolean value);

	/**
	 * Select a menu item by name, for example "Maximize", "Minimize", "Zoom In" or "Zoom Out".
	 */
	@ParameterNameAnnotation(names={"name"})
	public void selectMenuOption(String name);
}
