package edu.garsalio.ric.volume;

import edu.garsalio.ric.filter.FilterBuffer;
import edu.garsalio.ric.roi.ROI;
import edu.garsalio.ric.utilities.ProgressBar;

import java.io.File;

/**
 * An object that is capable of utilizing a {@link Volume} in addition to various
 * other Volume-related functions.
 * 
 * @see Volume
 * @see ROI
 */
public interface VolumeUser {
  /**
   * The <code>Volume</code> has been saved.
   * 
   * @param success <code>true</code> if the Volume saved successfully.
   * @param isReplace <code>true</code> if the Volume has been replaced by us
   * 								  (eg. a local copy).
   * @param progress The {@link ProgressBar} used to keep track of the 
   * 								 <code>Volume</code> save progress; <code>null</code> 
   * 								 if there was no progress bar used.
   * @param v The <code>Volume</code> that was saved.
   * @param showErrors <code>true</code> if errors should be reported.
   */
  public void volumeSaved(boolean success, boolean isReplace, 
  		ProgressBar progress, Volume v, boolean showErrors);
  
  /**
   * The <code>Volume</code> was reverted back to its saved version.
   * 
   * @param success <code>true</code> if the <code>Volume</code> was
   * 								successfully reverted back.
   */
  public void volumeRevertedToSaved(boolean success);
  
  /**
   * A new <code>Volume</code> was loaded.
   * 
   * @param success <code>true</code> if the new <code>Volume</code> was loaded
   * 								successfully.
   */
  public void volumeLoaded(boolean success);
  
  /**
   * The <code>Volume</code> was reloaded (Used for pre/post processing
   * volumes).  Basic difference between reload and loaded is that 
   * <code>volumeLoaded</code> should keep the old <code>Volume</code> in
   * memory in case of failure while <code>volumeReloaded</code> should
   * not.
   * 
   * @param success <code>true</code> if the new <code>Volume</code> was loaded
   * 								successfully.
   */
  public void volumeReloaded(boolean success);
  
  /**
   * An operation on a <code>Volume</code> has just been completed (Used for
   * pre/post processing volumes).
   * 
   * @param success <code>true</code> if the operation completed successfully.
   * @param allSuccessful <code>true</code> if all the Volume operations completed
   * 												successfully (this is set to false if just one Volume
   * 												fails out of a drove).
   * @param message Any helpful information...
   */
  public void volumeOperationCompleted(
      boolean success, boolean allSuccessful, String message);
  	
  /**
   * Quary for information about the interpolation method.
   * 
   * @return <code>true</code> if we are using nearest neighbor interpolation,
   * 							 <code>false</code> otherwise { trilinear interpolation }.
   */
  public boolean isUsingNearestNeighborInterpolation();
  
  /**
   * Quary for information about the <code>Volume</code> transform view mode.
   * 
   * @return <code>true</code> if we are viewing the Volume transformed in world
   * 							 { talairach } space, <code>false</code> otherwise.
   */
  public boolean isWorldMode();
  
  /**
   * Query for whether the Volume is shown under its index transform. This is separate from
   * isWorldMode(), which governs world-space coordinate conversion.
   */
  public boolean isIndexTransformMode();
  
  /**
   * Query for whether the Volume is shown under its world transform. Implementations decide how
   * this combines with isIndexTransformMode().
   */
  public boolean isWorldTransformMode();
    
  /**
   * Quary for information about the origin of the world amterial being used.
   * 
   * @return The origin { anterior commissure } of the Talairach material.
   */
  public Coordinate getWorldOrigin();

  /**
   * Converts coordinates from 'index space' to 'world space'.  Conversion is 
   * not performed unless isWorldMode() is true.  Note: coordinates in index-space
   * are anchored in the top-left of the screen while coordinates in world-space
   * are anchored from the origin, usually the anterior commisure (AC).  This is
   * technically known as the 'neuroscience-convention'.
   * 
   * @param c the coordinate (in index-space) who's value will be changed to
   * 				reflect world-space.
   */
  public void convertIndexToWorldCoordinate(Coordinate c);
  
  /**
   * Returns the temporary directory based on this volumes name.  This method 
   * does not modify the name of the volume.
   * 
   * @return the temp directory.
   */
  public File getTempDir();
  
  /**
   * Quary for information on the temporary directory maintained by the Volume.
   * In the stead that this Volume maintains no temp directory, <code>null</code> 
   * will be returned.
   * 
   * @param includeName <code>true</code> if the volume name should be included in
   * 										the directory name.
   * @param includeExtension <code>true</code> if the extension should be included
   * 													 in the directory name.
   * @param isPath <code>true</code> for the method to return a path.
   * @return The temporary directory maintained by the Volume.
   */
  public String getTempDir(boolean includeName, boolean includeExtension,
      boolean isPath);
    
  /**
   * Marks the Volume as temporary. The temp directory queries above report on this state.
   */
  public void setAsTemp();
  
  /**
   * Quary for the list of <code>ROI</code>s directly linked to this
   * volume user.
   * 
   * @return The list of <code>ROI</code>s (directly linked to this 
   * 				 object); otherwise, an <code>array</code> of size 0 
   * 				 will be returned and NOT <code>null</code>.
   */
  public ROI[] getAllUsedROIs();

  /**
   * A list of filters is needed in some cases (adjust filter, etc.).
   * 
   * @return A working list of filters.
   */
  public FilterBuffer initializeFilters();
  
  /**
   * Show an error dialog with the specified title and message.
   * 
   * @param title The title of the dialog.
   * @param message The message.
   */
  public void showErrorDialog(String title, String message);
  
  /**
   * Show an warning dialog with the specified title and message.
   * 
   * @param title The title of the dialog.
   * @param message The message.
   */
  public void showWarningDialog(String title, String message);
}
