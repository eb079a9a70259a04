/*
 * Reads a GIFTI file through GiftiReader into a single SurfaceData, generating vertex normals with
 * NormalsGenerator when the file carries none, and writes the surface chosen in the options panel
 * back out through GiftiWriter. getOptionsPanel has to run before writeSurfaceFile, because it
 * creates the combo box and check boxes that writeSurfaceFile reads. Reading and writing both pass
 * the offsets from calculateFreeSurferOffsets and the axis factors {-1, -1, 1}, so coordinates map
 * the same way in both directions. The ImageTitle and ImageThreshold metadata entries written on
 * save are the ones read back as the surface name and threshold.
 */
package edu.garsalio.ric.visualization.surface.io.formats.gifti;

import edu.garsalio.ric.mango.BasicController;
import edu.garsalio.ric.mango.ViewerController;
import edu.garsalio.ric.utilities.Utilities;
import edu.garsalio.ric.visualization.surface.SurfaceController;
import edu.garsalio.ric.visualization.surface.io.SurfaceData;
import edu.garsalio.ric.visualization.surface.io.SurfaceFormat;
import edu.garsalio.ric.visualization.surface.io.SurfaceFormatException;
import edu.garsalio.ric.visualization.surface.io.formats.NormalsGenerator;
import edu.garsalio.ric.visualization.surface.primitives.CompositeSurface;
import edu.garsalio.ric.visualization.surface.primitives.Shape;
import edu.garsalio.ric.visualization.surface.primitives.Surface;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.ImageDimensions;
import edu.garsalio.ric.volume.VoxelDimensions;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 *  A SurfaceFormat implementation of GIFTI 1.0 for reading and writing surface
 *  files. Only a single surface is read in, and only a single surface can be
 *  saved.
 *
 */
public class GiftiFormat implements SurfaceFormat {
    /**
     * Created in getOptionsPanel and null before it; writeSurfaceFile takes the surface to save
     * from this box, not from its surfaces argument.
     */
    private JComboBox volBox;
    private JCheckBox allowLineBreaksBox;
    private JCheckBox allowNormals;
    public static final String NAME = "GIFTI";
    public static final String MIN_MANGO_SUPPORTED = "3";
    /**
     * isThisFormat accepts any name ending in ".gii", which is broader than this preferred
     * extension.
     */
    public static final String EXTENSION = "surf.gii";
    /**
     * These metadata keys are written by writeSurfaceFile; readSurfaceFile reads back only the
     * title and threshold keys.
     */
    public static final String METADATA_DATE = "Date";
    public static final String METADATA_MANGOVERSION = "MangoVersion";
    public static final String METADATA_IMAGETITLE = "ImageTitle";
    public static final String METADATA_IMAGETHRESHOLD = "ImageThreshold";

    public String getPluginName() {
        return NAME;
    }

    public String getMinimumVersionSupported() {
        return MIN_MANGO_SUPPORTED;
    }

    public String getVersion() {
        return null;
    }

    public boolean hasNewerVersion() {
        return false;
    }

    public URL getPluginURL() {
        return null;
    }

    /**
     *  Reads and parses a GIFTI file
     *
     *@param  file                     The GIFTI file
     *@param  controller               The ViewerController instance
     *@param  shapes                   The loaded shapes
     *@param  baseSurface              Whether or not that it should be opened as
     *      a base surface
     *@return                          An array of surfaces read from file
     *@exception  SurfaceFormatException  A parsing exception occured
     */
    public Surface[] readSurfaceFile(File file, ViewerController controller, Vector<Shape> shapes, boolean baseSurface) throws SurfaceFormatException {
        // The offsets are computed from the controller's current base image, so the same file can
        // load at different positions under different base images.
        GiftiReader reader = new GiftiReader(file, calculateFreeSurferOffsets(controller), new float[]{-1F, -1F, 1F});
        GIFTI gifti = null;
        Surface[] sd = null;

        try {
			// Parse failures surface to callers as SurfaceFormatException, wrapping the
			// GiftiFormatException.
			gifti = reader.parseGiftiXML();
		} catch (GiftiFormatException ex) {
			throw new SurfaceFormatException(ex);
		}

		// When parsing yields no GIFTI object, the method returns null rather than an empty array.
		if (gifti != null) {
            sd = new Surface[1];
            FloatBuffer points = gifti.getPoints();
            FloatBuffer normals = gifti.getNormals();
            IntBuffer indices = gifti.getIndices();

            // Files without a normals array get per-vertex normals computed from the triangles:
            // summed face cross products, negated and normalized.
            if (normals == null) {
                NormalsGenerator ng = new NormalsGenerator(gifti.getPoints(), gifti.getIndices());
                normals = ng.generateNormals();
            }

            // Falls back to "Surface" when the ImageTitle metadata key is absent.
            String name = "Surface";
            if (gifti.getMetadata().get(METADATA_IMAGETITLE) != null) {
                name = (String)gifti.getMetadata().get(METADATA_IMAGETITLE);
            }

            // Float.MIN_VALUE is the smallest positive float, not the most negative one. An
            // ImageThreshold of " 12.5 " is trimmed and parsed to 12.5; an unparseable value
            // leaves this default in place without error.
            float threshold = Float.MIN_VALUE;
            if (gifti.getMetadata().get(METADATA_IMAGETHRESHOLD) != null) {
                try {
                    threshold = Float.parseFloat(((String)gifti.getMetadata().get(METADATA_IMAGETHRESHOLD)).trim());
                } catch (NumberFormatException ex) { }
            }

            // Only one surface is ever built, so the returned array always has length 1 when
            // parsing succeeds.
            sd[0] = new SurfaceData(name, gifti.getDescription(), points, normals, indices);
            ((SurfaceData)sd[0]).setThreshold(threshold);
        }

        return sd;
    }

    /**
     *  Writes a GIFTI file
     *
     *@param  file                     The GIFTI file
     *@param  surfaces                 The array of surfaces
     *@param  shapes                   The array of shapes
     *@param  controller               The SurfaceController instance
     *@exception  SurfaceFormatException  A writing exception occurred
     */
    public void writeSurfaceFile(File file, Surface[] surfaces, Shape[] shapes, SurfaceController controller) throws SurfaceFormatException {
        // Depends on getOptionsPanel having set volBox and both check boxes; called earlier, these
        // fields are null.
        Surface surface = (Surface)volBox.getSelectedItem();

        int numPoints = surface.getNumPoints();
        int numTriangles = surface.getNumTriangles();

        Map<String,String> giftiAtts = new HashMap<String,String>();
        // The count must match the arrays added below: points, normals and triangles give 3;
        // points and triangles alone give 2.
        giftiAtts.put("NumberOfDataArrays", allowNormals.isSelected() ? "3" : "2");
        giftiAtts.put("Version", "1.0");
        GIFTI gifti = new GIFTI(giftiAtts);
        
        Map<String,String> metadata = new HashMap<String,String>();
        metadata.put(METADATA_DATE, Utilities.today());
        metadata.put(METADATA_MANGOVERSION, controller.getViewerController().getMangoVersion());
        metadata.put(METADATA_IMAGETITLE, controller.getViewerController().getImageTitle());
        // The threshold is stored as its decimal string, which readSurfaceFile parses back with
        // Float.parseFloat.
        metadata.put(METADATA_IMAGETHRESHOLD, surface.getThreshold()+"");
        gifti.addMetadata(metadata);

        // Points are described as numPoints rows of 3 float32 values in row-major order, and
        // Endian records the machine's native byte order for the buffer.
        Map<String,String> pointsAtts = new HashMap<String,String>();
        pointsAtts.put("Intent", "NIFTI_INTENT_POINTSET");
        pointsAtts.put("ArrayIndexingOrder", "RowMajorOrder");
        pointsAtts.put("DataType", "NIFTI_TYPE_FLOAT32");
        pointsAtts.put("Dimensionality", "2");
        pointsAtts.put("Dim0", ""+numPoints);
        pointsAtts.put("Dim1", "3");
        pointsAtts.put("Encoding", "GZipBase64Binary");
        pointsAtts.put("Endian", (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN) ? "LittleEndian" : "BigEndian");
        pointsAtts.put("Encoding", "GZipBase64Binary");
        // The selected surface must be a CompositeSurface; only the buffer at index 0 is written,
        // matching the single-surface limit.
        DataArray pointsData = new DataArray(pointsAtts, ((CompositeSurface)surface).getPointsBuffer(0));        
        gifti.addDataArray(pointsData);

        //default transformation matrix for the surface points
        pointsData.addTransform(GiftiTransform.buildDefaultTransform());
        
        // Normals share the point count as Dim0, since each vertex has one normal of 3 floats.
        if (allowNormals.isSelected()) {
            Map<String,String> normalsAtts = new HashMap<String,String>();
            normalsAtts.put("Intent", "NIFTI_INTENT_VECTOR");
            normalsAtts.put("ArrayIndexingOrder", "RowMajorOrder");
            normalsAtts.put("DataType", "NIFTI_TYPE_FLOAT32");
            normalsAtts.put("Dimensionality", "2");
            normalsAtts.put("Dim0", ""+numPoints);
            normalsAtts.put("Dim1", "3");
            normalsAtts.put("Encoding", "GZipBase64Binary");
            normalsAtts.put("Endian", (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN) ? "LittleEndian" : "BigEndian");
            normalsAtts.put("Encoding", "GZipBase64Binary");
            DataArray normalsData = new DataArray(normalsAtts, ((CompositeSurface)surface).getNormalsBuffer(0));
            gifti.addDataArray(normalsData);
        }

        // Triangles are numTriangles rows of 3 int32 vertex indices, again in native byte order.
        Map<String,String> indicesAtts = new HashMap<String,String>();
        indicesAtts.put("Intent", "NIFTI_INTENT_TRIANGLE");
        indicesAtts.put("ArrayIndexingOrder", "RowMajorOrder");
        indicesAtts.put("DataType", "NIFTI_TYPE_INT32");
        indicesAtts.put("Dimensionality", "2");
        indicesAtts.put("Dim0", ""+numTriangles);
        indicesAtts.put("Dim1", "3");
        indicesAtts.put("Encoding", "GZipBase64Binary");
        indicesAtts.put("Endian", (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN) ? "LittleEndian" : "BigEndian");
        indicesAtts.put("Encoding", "GZipBase64Binary");
        DataArray trianglesData = new DataArray(indicesAtts, ((CompositeSurface)surface).getIndicesBuffer(0));
        gifti.addDataArray(trianglesData);
        
        //use the FreeSurfer offsets and mirror the x and y axes
        GiftiWriter writer = new GiftiWriter(gifti, file, calculateFreeSurferOffsets(controller.getViewerController()), new float[]{-1F, -1F, 1F}, allowLineBreaksBox.isSelected());

        try {
            // Write failures are rethrown as SurfaceFormatException, as on the reading side.
            writer.writeGiftiXML();
		} catch (GiftiFormatException gfe) {
			throw new SurfaceFormatException(gfe);
		}        
    }

    /**
     *  Quickly tests if the file is of the GIFTI format
     *
     *@param  file  The file to be checked
     *@return       If the file is of the GIFTI format
     */
    public boolean isThisFormat(File file) {
        // The suffix test comes first; the file contents are opened only when the name lacks
        // ".gii".
        boolean isThisFormat = file.toString().endsWith(".gii");
        if (!isThisFormat) {
            BufferedInputStream input = null;

            try {
                input = new BufferedInputStream(new FileInputStream(file));
                // Up to 50 bytes are read; a short file fills fewer, and the rest stay zero but
                // are still decoded.
                byte[] magicNum = new byte[50];
                input.read(magicNum);
                String startOfFile = new String(magicNum, "UTF-8");

                if (startOfFile.indexOf("DOCTYPE GIFTI") != -1) {
                    isThisFormat = true;
                }
            } catch (Exception ex) {
                // Any read error is printed and the result stays false, so a bad file is reported
                // as not GIFTI rather than throwing.
                System.err.println(ex.getMessage());
            } finally {
                // If opening the stream failed, input is still null here, and the resulting
                // exception from close is swallowed by the empty catch.
                try {
                    input.close();
                } catch (Exception ex) { }
            }
        }

        return isThisFormat;
    }

    /**
     *  Gets the preferred file extension
     *
     *@return    The file extension
     */
    public String getPreferredFileExtension() {
        return EXTENSION;
    }

    /**
     * Each call replaces the combo box and check boxes held in the fields. Both check boxes start
     * unchecked, so by default the file is written without line breaks and without normals.
     */
    public JPanel getOptionsPanel(Surface[] data, Shape[] shapes, SurfaceController controller) {
        volBox = new JComboBox(data);
        JPanel volPanel = new JPanel();
        volPanel.setLayout(new BoxLayout(volPanel, BoxLayout.X_AXIS));
        volPanel.add(Box.createHorizontalStrut(4));
        volPanel.add(new JLabel("Select Volume:"));
        volPanel.add(volBox);
        volPanel.add(Box.createHorizontalStrut(4));

        allowLineBreaksBox = new JCheckBox("Allow line breaks");
        JPanel lineBreakPanel = new JPanel();
        lineBreakPanel.setLayout(new BoxLayout(lineBreakPanel, BoxLayout.X_AXIS));
        lineBreakPanel.add(Box.createHorizontalStrut(4));
        lineBreakPanel.add(allowLineBreaksBox);
        lineBreakPanel.add(Box.createHorizontalStrut(4));

        allowNormals = new JCheckBox("Include normals");
        JPanel normalsPanel = new JPanel();
        normalsPanel.setLayout(new BoxLayout(normalsPanel, BoxLayout.X_AXIS));
        normalsPanel.add(Box.createHorizontalStrut(4));
        normalsPanel.add(allowNormals);
        normalsPanel.add(Box.createHorizontalStrut(4));

        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.add(volPanel);
        mainPanel.add(lineBreakPanel);
        mainPanel.add(normalsPanel);

        return mainPanel;
    }

    /**
     *  Gets the plain name of the format
     *
     *@return    The plain name of the format
     */
    @Deprecated
    public String getName() {
        return NAME;
    }

	/**
	 *  Calculates the xyz offsets between the origin of real space and the
	 *  origin of FreeSurfer space (or mango space)
	 *
     *@param  controller  The main BasicController
	 *@return             float[3] of the x, y, and z offsets
	 */
	private float[] calculateFreeSurferOffsets(BasicController controller) {
		// Dimensions, voxel sizes, origin offsets and orientation all come from the same base
		// image.
		ImageDimensions id = controller.getMangoData().getBaseImage().getImageDimensions();
		VoxelDimensions vd = controller.getMangoData().getBaseImage().getVoxelDimensions();
		Coordinate offsets = controller.getMangoData().getBaseImage().getImageVolume().getOriginNativeOffsets();
		String orientation = controller.getMangoData().getBaseImage().getOrientation();

        // Characters 3, 4 and 5 of the orientation string set the sign for columns, rows and
        // slices; a '-' gives -1. The string must therefore have at least six characters.
        int colFlip = (orientation.charAt(3) == '-') ? -1 : 1;
        int rowFlip = (orientation.charAt(4) == '-') ? -1 : 1;
        int sliceFlip = (orientation.charAt(5) == '-') ? -1 : 1;

		int colDim = id.getCols();
		int rowDim = id.getRows();
		int sliceDim = id.getSlices();

		double colSize = vd.getColSize(true);
		double rowSize = vd.getRowSize(true);
		double sliceSize = vd.getSliceThickness(true);

		// Each offset is half the image extent, signed by the flip, plus the native origin offset.
		// x and y are negated and z is not, matching the {-1, -1, 1} axis factors. Example: 256
		// columns of size 1.0, flip 1, offset 0 gives xDiff = -(128 + 0) = -128; with flip -1 it
		// gives 128.
		double xDiff = -1 * (colDim * colSize / 2.0 * colFlip + offsets.xDbl);
		double yDiff = -1 * (rowDim * rowSize / 2.0 * rowFlip + offsets.yDbl);
		double zDiff = 1 * (sliceDim * sliceSize / 2.0 * sliceFlip + offsets.zDbl);
		// The result is narrowed to float for the reader and writer; the arithmetic is done in
		// double.
		return new float[]{(float) xDiff, (float) yDiff, (float) zDiff};
	}

}
