package edu.garsalio.ric.mango;

import edu.garsalio.ric.volume.ImageDimensions;
import edu.garsalio.ric.volume.VoxelDimensions;

import java.io.InputStream;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * An interface designed to facilitate the creation of plugins which provide
 * image loading functions. A plugin of this type will be capable of loading an
 * image either through a standard URL, through a file chooser dialog, or both.
 * Additionally, a plugin of this type may not have any file choosing available
 * to it.
 */
public interface ImageLoader extends MangoPluginType {
	/**
	 * Interface fields are implicitly public, static and final, so every implementation shares
	 * this one message.
	 */
	static final String NO_DATA_MESSAGE = "No data provided.";

	/**
	 * Returns the panel which will allow the user to select an image through
	 * this plugin. If file choosing is not available, then this method will
	 * return null.
	 * 
	 * @param okButton
	 *            The reference to the OK button from when the overlay selection
	 *            dialog initializes it. May be useful in enabling and disabling
	 *            the button.
	 * @return The JPanel which allows the user to select an image file to be
	 *         loaded.
	 */
	JPanel getImageSelectionPanel(JButton okButton);

	/**
	 * Returns the panel which will allow the user to select an overlay through
	 * this plugin. If file choosing is not available, then this method will
	 * return null.
	 * 
	 * @param lastSelected
	 *            The absolute file path where the last selection left off in
	 *            the file choosing interface. Most native file choosers provide
	 *            this. This is so sessions can continue where they left off.
	 * @param imgDim
	 *            The dimensions of the background image for this session.
	 * @param voxDim
	 *            The voxel resolution of the background image for this session.
	 * @param okButton
	 *            The reference to the OK button from when the overlay selection
	 *            dialog initializes it. May be useful in enabling and disabling
	 *            the button.
	 * @return The JPanel which allows the user to select an overlay file to be
	 *         loaded.
	 */
	JPanel getOverlaySelectionPanel(String lastSelected,
			ImageDimensions imgDim, VoxelDimensions voxDim, JButton okButton);

	/**
	 * Returns the panel which will allow the user to select an atlas ROI
	 * through this plugin. If file choosing is not available, then this method
	 * will return null.
	 * 
	 * @param lastSelected
	 *            The absolute file path where the last selection left off in
	 *            the file choosing interface. Most native file choosers provide
	 *            this. This is so sessions can continue where they left off.
	 * @param imgDim
	 *            The dimensions of the background image for this session.
	 * @param voxDim
	 *            The voxel resolution of the background image for this session.
	 * @param okButton
	 *            The reference to the OK button from when the overlay selection
	 *            dialog initializes it. May be useful in enabling and disabling
	 *            the button.
	 * @return The JPanel which allows the user to select an ROI file to be
	 *         loaded.
	 */
	JPanel getROISelectionPanel(String lastSelected, ImageDimensions imgDim,
			VoxelDimensions voxDim, JButton okButton);

	/**
	 * Returns a relative path to the file specified by the user. The relative
	 * path should be a relative path to the specified image, or a relative path
	 * to the implemented user interface panel. Returns an empty string if no
	 * file is selected or if file selection is not enabled.
	 * 
	 * @return A relative path to the user specified file.
	 */
	String getSelectedRelativePath();

	/**
	 * If the relative path is sufficient, this material can be left blank. If
	 * the relative exists on the system through something like a DropBox, for
	 * instance, then the absolute path should be used. This method can also
	 * possibly be used to load remote images that are not specified through a
	 * URL or any other online means.
	 * 
	 * @return The absolute path of a volume. This is either specified through a
	 *         text field buy the user or as the absolute path of a file selected
	 *         from a user interface at which point it is a redundant method.
	 */
	String getSelectedAbsolutePath();

	/**
	 * Returns the Input Stream of the image selected through the user
	 * implemented user interface. No checks of extension or content type are
	 * done.
	 * 
	 * @return The Input Stream required to load an image.
	 */
	InputStream getInputStream();

	/**
	 * Returns the byte array of an image returned from this loader. Even if
	 * this does not implement a file chooser, this method should be implemented
	 * to load this image as a byte array. No checks of extension or content
	 * type are done.
	 * 
	 * @return the byte array
	 */
	byte[] getData();

	/**
	 * Returns whether the loaded overlay is a parametric overlay.
	 * 
	 * @return True for parametric image. Does not do anything if the user is
	 *         not loading an overlay.
	 */
	boolean isParametricOverlay();

	/**
	 * Returns whether or not the file being read should be treated as an ROI or
	 * an overlay. This does not matter for overlays. For overlays that don't
	 * specify this attribute, the default should be false.
	 * 
	 * @return True if loading an atlas. False if loading an overlay.
	 */
	boolean isImportingROI();

	/**
	 * Returns whether this panel allows for ROI or overlays to be imported in
	 * world space. True means that Mango will inquire the about world
	 * recognized space in order to import the ROI.
	 * 
	 * @return Whether this panel allows for ROI or overlays to be imported in
	 *         world space.
	 */
	boolean isImportingInWorldSpace();

	/**
	 * Defines whether the loaded image should be uploaded to public servers
	 * where anyone can access the images.
	 * 
	 * @return True for public storage. False for private storage or storage
	 *         based on user credentials.
	 */
	boolean isPublic();

	/**
	 * Whether or not this loading technique can be used to save images. This
	 * bulk of this decision is made from whether this can read and write URIs.
	 * 
	 * @return True if this loader can be used for image saving purposes.
	 */
	boolean isSaveable();

	/**
	 * Returns a name for this loader. In the case selecting this loader in lieu
	 * of loading an image through a URI dialog, then this name will be larger
	 * and more prominent that the typical image name.
	 * 
	 * @return A name to distinguish this image loader; unless the loader gives another, its
	 * plugin name.
	 */
	default String getName() {
		return getPluginName();
	}
}
