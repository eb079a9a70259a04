package edu.garsalio.ric.mango;

import edu.garsalio.ric.volume.ImageDimensions;
import edu.garsalio.ric.volume.VoxelDimensions;

import java.io.InputStream;

import javax.swing.JButton;
import javax.swing.JPanel;

/**Plug-in interface for loading in data from an external resource
 * 
 */


public interface ImageLoader extends MangoPluginType {
	
	/**
	 * Message text for when a loader supplies no data. Each of the four data accessors below
	 * returns null when its form does not apply, so all four can be null at once. The deprecated
	 * getName has no body here, so every implementing class must still provide it.
	 */
	public static final String NO_DATA_MESSAGE="No data provided.";
	
	
	/**Gets a panel with data selection elements that can be used for selecting the base image
	 * 
	 * @param okButton A button that will provoke the appropriate action when the user clicks 'OK'
	 * 		(e.g. loading an image from its selected URI)
	 * @return The appropriate data selection panel
	 */
	public JPanel getImageSelectionPanel(JButton okButton);
	
	
	/**Gets a panel with data selection elements that can be used for selecting an overlay.
	 * 
	 * @param selectedURI If the overlaying of an image is being recreated, this is the
	 * 		URI used previously; may be null
	 * @param baseImageDim The ImageDimensions object for the base image
	 * @param baseVoxelDim The VoxelDimensions object for the base image
	 * @param okButton A button that will provoke the appropriate action when the user clicks 'OK'
	 * 		(e.g. adding a parametric overlay)
	 * @return The appropriate data selection panel
	 */
	public JPanel getOverlaySelectionPanel(String selectedURI,ImageDimensions baseImageDim,VoxelDimensions baseVoxelDim,JButton okButton);
	
	
	/**Gets a panel with data selection elements that can be used for selecting an ROI.
	 * 
	 * @param selectedURI If the loading of an ROI is being recreated, this is the
	 * 		URI used previously; may be null
	 * @param baseImageDim The ImageDimensions object for the base image
	 * @param baseVoxelDim The VoxelDimensions object for the base image
	 * @param okButton A button that will provoke the appropriate action when the user clicks 'OK'
	 * 		(e.g. adding an ROI)
	 * @return The appropriate data selection panel
	 */
	public JPanel getROISelectionPanel(String selectedURI,ImageDimensions baseImageDim,VoxelDimensions baseVoxelDim,JButton okButton);
	
	
	/**If data has been selected with a relative path, use this
	 * 
	 * @return The relative path; if not applicable, this should be null
	 */
	public String getSelectedRelativePath();
	
	
	/**If data has been selected with an absolute path, use this
	 * 
	 * @return The absolute path; if not applicable, this should be null
	 */
	public String getSelectedAbsolutePath();
	
	
	/**If data has been selected as an InputStream, use this
	 * 
	 * @return The InputStream with the selected data; if not applicable, this should be null
	 */
	public InputStream getInputStream();
	
	
	/**If data has been selected as a byte array, use this
	 * 
	 * @return The byte array with the selected data; if not applicable, this should be null
	 */
	public byte[] getData();
	
	
	/**Specifies whether the image is a parametric overlay
	 * 
	 * @return True if the image is a parametric overlay; otherwise, false
	 */
	public boolean isParametricOverlay();
	
	
	/**Specifies whether an ROI is being imported
	 * 
	 * @return True if an ROI is being imported; otherwise, false
	 */
	public boolean isImportingROI();
	
	
	/**Specifies whether the image to be imported can be assumed to be in world/scanner space
	 *
	 * @return True if the image to be imported should be assumed to be in world/scanner space;
	 * 		otherwise, false
	 */
	public boolean isImportingInWorldSpace();
	
	
	/**Returns whether the images are meant for a public context
	 * 
	 * @return True if public; otherwise, false
	 */
	public boolean isPublic();
	
	
	/**Returns whether the image is saveable
	 * 
	 * @return True if saving is possible; otherwise, false
	 */
	public boolean isSaveable();
	
	
	/**Gets the name associated with this ImageLoader
	 * 
	 * @return The name of this ImageLoader
	 */
	@Deprecated
	public String getName();
	
	
}
