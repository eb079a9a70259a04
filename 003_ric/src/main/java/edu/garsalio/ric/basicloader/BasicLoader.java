/*
 * Offers a fixed list of image paths to the host through the ImageLoader interface and lets the
 * user pick one in a single shared ImageLoaderPanel. The list comes from a default path, a given
 * array, or a comma-separated string. Each request for a selection panel refills that panel with
 * the paths and attaches the caller's load button. The chosen path is then looked up by the
 * panel's selected index. Stream and byte-array access return null, so callers only ever receive a
 * path.
 */
package edu.garsalio.ric.basicloader;

import edu.garsalio.ric.mango.ImageLoader;
import edu.garsalio.ric.volume.ImageDimensions;
import edu.garsalio.ric.volume.VoxelDimensions;

import java.io.InputStream;
import java.net.URL;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JPanel;

public class BasicLoader implements ImageLoader {
	private ImageLoaderPanel panel;
	private String[] imagePaths;
	
	public static final String NAME="Image Loader";
	public static final String DEFAULT_IMAGE="data/mri_brain.nii.gz";
	/**
	 * Constructor, sets default image
	 * 
	 */
	public BasicLoader() {
		panel=new ImageLoaderPanel();
		imagePaths=new String[1];
		imagePaths[0]=DEFAULT_IMAGE;
	}
	/**
	 * Constructor, creates array of images
	 * 
	 * @param images Array of image paths
	 */
	public BasicLoader(String[] images) {
		panel=new ImageLoaderPanel();
		imagePaths=images;
	}
	/**
	 * Constructor, creates array of images
	 * 
	 * @param images Comma separated String of image paths
	 */
	public BasicLoader(String images) {
		// Splits on commas and trims each piece, so "a.nii, b.nii" gives {"a.nii","b.nii"}.
		// StringTokenizer skips empty tokens, so "a,,b" yields two paths and the array size from
		// countTokens still matches.
		StringTokenizer tokenizer=new StringTokenizer(images,",");
		int numTokens=tokenizer.countTokens();
		imagePaths=new String[numTokens];
		
		int index=0;
		while(tokenizer.hasMoreTokens()) {
			imagePaths[index++]=tokenizer.nextToken().trim();
		}
		
		panel=new ImageLoaderPanel();
	}
	
	/**
	 * Each call rebuilds the panel's labels and resets its selection to index 0, so a choice made
	 * in an earlier panel is not kept.
	 */
	public JPanel getImageSelectionPanel(JButton loadButton) {
		panel.setLoadButton(loadButton);
		panel.setLabels(imagePaths);
		return panel;
	}
	/**
	 * The image name and dimensions are ignored; overlays and ROIs are picked from the same path
	 * list as base images.
	 */
	public JPanel getOverlaySelectionPanel(String imageName, ImageDimensions id, VoxelDimensions vd, JButton loadButton) {
		return getImageSelectionPanel(loadButton);
	}
	public JPanel getROISelectionPanel(String imageName, ImageDimensions id, VoxelDimensions vd, JButton loadButton) {
		return getImageSelectionPanel(loadButton);
	}
	public String getSelectedRelativePath() {
		// An index outside the path array, for example when the list is empty, gives null instead
		// of throwing.
		int selectedIndex=panel.getSelectedIndex();
		if(selectedIndex >=0 && selectedIndex < imagePaths.length)
			return imagePaths[selectedIndex];
		else
			return null;
	}
	/**
	 * There is no base directory, so the absolute path is the same string as the relative one.
	 */
	public String getSelectedAbsolutePath() {
		return getSelectedRelativePath();
	}

	public InputStream getInputStream() {
		//BasicLoader cannot use input streams directly
		return null;
	}
	
	public byte[] getData() {
		//BasicLoader cannot use byte arrays directly
		return null;
	}
	
	public boolean isParametricOverlay() {
		return true;
	}
	public boolean isImportingROI() {
		return false;
	}
	public boolean isImportingInWorldSpace() {
		return false;
	}
	public boolean isPublic() {
		return true;
	}
	public boolean isSaveable() {
		return false;
	}
	
	@Deprecated
	public String getName() {
		return NAME;
	}
	
	public String getMinimumVersionSupported() {
		return null;
	}
	public String getPluginName() {
		return null;
	}
	public URL getPluginURL() {
		return null;
	}
	public String getVersion() {
		return null;
	}
	public boolean hasNewerVersion() {
		return false;
	}
}
