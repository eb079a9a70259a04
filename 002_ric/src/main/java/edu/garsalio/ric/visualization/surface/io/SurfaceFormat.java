package edu.garsalio.ric.visualization.surface.io;

import edu.garsalio.ric.mango.MangoPluginType;
import edu.garsalio.ric.mango.ViewerController;
import edu.garsalio.ric.mango.viewerslice.VolumeManager;
import edu.garsalio.ric.visualization.surface.SurfaceController;
import edu.garsalio.ric.visualization.surface.primitives.Shape;
import edu.garsalio.ric.visualization.surface.primitives.Surface;

import java.io.File;
import java.util.Vector;

import javax.swing.JPanel;

/**
 * A surface file format object has the necessary methods to read and write the file format. The
 * readers create a new instance of the registered format for each read or write, so an
 * implementation needs a public no-argument constructor.
 */
public interface SurfaceFormat extends MangoPluginType {

	/**
	 * @return the preferred file extension for the format, without the leading dot
	 */
	public String getPreferredFileExtension();

	/**
	 * @param file the file
	 * @return true if the format object thinks the file is its own
	 */
	public boolean isThisFormat(File file);

	/**
	 * Returns the options chosen in the options panel as a string that setOptions accepts, so a
	 * script can repeat the export.
	 * 
	 * @return the options
	 */
	public String getOptions();

	/**
	 * Applies options given in the form getOptions returns. The options panel is built before this
	 * is called.
	 * 
	 * @param options the options
	 */
	public void setOptions(String options);

	/**
	 * Older form of getOptionsPanel, for callers that hold only the surface viewer.
	 * 
	 * @param data the surfaces that can be written
	 * @param shapes the shapes that can be written
	 * @param controller the surface viewer
	 * @return the panel, or null if the format has no options
	 */
	@Deprecated
	public JPanel getOptionsPanel(Surface[] data, Shape[] shapes, SurfaceController controller);

	/**
	 * @param data the surfaces that can be written
	 * @param shapes the shapes that can be written
	 * @param controller the viewer of the base image
	 * @return the panel, or null if the format has no options
	 */
	public JPanel getOptionsPanel(Surface[] data, Shape[] shapes, VolumeManager controller);

	/**
	 * Older form of readSurfaceFile, for callers that hold only a ViewerController.
	 * 
	 * @param file the file
	 * @param controller the viewer that the format object can use as context
	 * @param shapes the format adds the shapes it reads to this vector
	 * @param baseSurface true if the surface is opened as the base surface
	 * @return the surfaces read
	 * @throws SurfaceFormatException if the file cannot be read
	 */
	@Deprecated
	public Surface[] readSurfaceFile(File file, ViewerController controller, Vector<Shape> shapes, boolean baseSurface) throws SurfaceFormatException;

	/**
	 * Reads the file format.
	 * 
	 * @param file the file
	 * @param controller the viewer that the format object can use as context
	 * @param shapes the format adds the shapes it reads to this vector
	 * @param baseSurface true if the surface is opened as the base surface
	 * @return the surfaces read
	 * @throws SurfaceFormatException if the file cannot be read
	 */
	public Surface[] readSurfaceFile(File file, VolumeManager controller, Vector<Shape> shapes, boolean baseSurface) throws SurfaceFormatException;

	/**
	 * Reads only as much of the file as is needed to describe it, without a viewer.
	 * 
	 * @param file the file
	 * @param shapes the format adds the shapes it reads to this vector
	 * @return the surfaces described by the file
	 * @throws SurfaceFormatException if the file cannot be read
	 */
	public Surface[] readSurfaceHeader(File file, Vector<Shape> shapes) throws SurfaceFormatException;

	/**
	 * Older form of writeSurfaceFile, for callers that hold only the surface viewer.
	 * 
	 * @param file the file
	 * @param data the surfaces
	 * @param shapes the shapes
	 * @param controller the surface viewer
	 * @throws SurfaceFormatException if the file cannot be written
	 */
	@Deprecated
	public void writeSurfaceFile(File file, Surface[] data, Shape[] shapes, SurfaceController controller) throws SurfaceFormatException;

	/**
	 * Writes the file format.
	 * 
	 * @param file the file
	 * @param data the surfaces
	 * @param shapes the shapes
	 * @param controller the viewer of the base image
	 * @throws SurfaceFormatException if the file cannot be written
	 */
	public void writeSurfaceFile(File file, Surface[] data, Shape[] shapes, VolumeManager controller) throws SurfaceFormatException;
}
