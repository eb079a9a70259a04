package edu.garsalio.ric.mango.dialogs.imagebrowser;

import java.io.File;

import javax.swing.event.TreeSelectionListener;

/**
 * Told by an ImageFolder when its user asks to open the selected images or to show another folder.
 * The listener also follows the selection of the folder's tree.
 */
public interface ImageFolderListener extends TreeSelectionListener {

	/**
	 * Opens the images selected in the current folder.
	 */
	public void openSelected();

	/**
	 * Shows the given folder in the current tab.
	 * 
	 * @param dir
	 *            the new root folder, or null to re-read the current one
	 * @param doBlur
	 *            whether focus then goes back to the current viewer
	 */
	public void updateCurrentFolder(File dir, boolean doBlur);
}
