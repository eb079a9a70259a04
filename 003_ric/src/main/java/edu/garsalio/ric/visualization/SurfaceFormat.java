package edu.garsalio.ric.visualization;

import edu.garsalio.ric.mango.MangoPluginType;
import edu.garsalio.ric.mango.ViewerController;

import java.io.File;

/**
 * A surface file format object has the necessary methods to read and write the file format.
 */
public interface SurfaceFormat extends MangoPluginType {

	/**
	 * Reads the file format
	 * 
	 * @param file the file
	 * @param viewer the viewer that the format object can use as context or just ignore
	 * @return the surface data
	 */
	public SurfaceData[] readFormat( File file, ViewerController viewer );
		
	/**
	 * Writes the file format
	 * 
	 * @param file the file
	 * @param surfaces the surface data
	 * @param viewer the viewer that the format object can use as context or just ignore
	 */
	public void writeFormat( File file, SurfaceData[] surfaces, ViewerController viewer );
	
	/**
	 * @param file the file
	 * @return true if the format object thinks the file is its own
	 */
	public boolean isThisFormat( File file );
	
	/**
	 * @return the preferred file extension for the format
	 */
	public String getPreferredFileExtension();
	
	/**
	 * @return a name for the format
	 */
	public String getName();
	
	/**
	 * Object.clone is protected, so it is declared here to let code holding only a SurfaceFormat
	 * call it. readFormat returns an array because one file may hold several surfaces.
	 */
	public Object clone();
	
}
