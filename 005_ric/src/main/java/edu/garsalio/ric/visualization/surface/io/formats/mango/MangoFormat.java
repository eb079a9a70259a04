package edu.garsalio.ric.visualization.surface.io.formats.mango;

import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.ViewerController;
import edu.garsalio.ric.mango.viewerslice.VolumeManager;
import edu.garsalio.ric.utilities.StringUtilities;
import edu.garsalio.ric.visualization.surface.SurfaceController;
import edu.garsalio.ric.visualization.surface.SurfaceUtils;
import edu.garsalio.ric.visualization.surface.io.ShapeData;
import edu.garsalio.ric.visualization.surface.io.SurfaceFormat;
import edu.garsalio.ric.visualization.surface.io.SurfaceFormatException;
import edu.garsalio.ric.visualization.surface.primitives.CompositeSurface;
import edu.garsalio.ric.visualization.surface.primitives.Overlay;
import edu.garsalio.ric.visualization.surface.primitives.Shape;
import edu.garsalio.ric.visualization.surface.primitives.Surface;
import edu.garsalio.ric.visualization.surface.primitives.SurfaceOverlay;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.ImageDimensions;
import edu.garsalio.ric.volume.VoxelDimensions;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Vector;

import javax.swing.JPanel;
import javax.vecmath.Point3d;

/** Mango surface file format.  Version 1.3
 *  This version includes the image dimensions, voxel sizes and origin of the
 *  recorded image, which are used to build a world transform.
 * 
 *  File structure:
 *  
 *    8 bytes:    magic number/version
 *    4 bytes:    number of surfaces to write (int)
 *    16 * 8:     double[]:  array containing the view transform
 *    4 bytes:    image dimension x (int)
 *    4 bytes:    image dimension y (int)
 *    4 bytes:    image dimension z (int)
 *    4 bytes:    voxel dimension x (float)
 *    4 bytes:    voxel dimension y (float)
 *    4 bytes:    voxel dimension z (float)
 *    4 bytes:    origin x (float)
 *    4 bytes:    origin y (float)
 *    4 bytes:    origin z (float)
 *    4 bytes:    iso threshold (float)
 * 
 *    For each surface:
 *      64 bytes:    String: surface description
 *      12 bytes:    float[3]:  RGB (per-surface color)
 *      4 bytes:    number of point parts, then for each part the number of values (int) and the values (float[], x, y, z, x, y, z...)
 *      4 bytes:    number of normal parts, then for each part the number of values (int) and the values (float[], x, y, z, x, y, z...)
 *      4 bytes:    number of index parts, then for each part the number of values (int) and the values (int[])
 *      
 *      //Begin scalars:
 *      For each scalar set on the surface:
 *        magic number (8 bytes)
 *        overlay name (64 bytes)
 *        colormap name (64 bytes)
 *        alpha (int)
 *        min (float)
 *        max (float)
 *        smooth expand (float)
 *        number of parts (int), then for each part the number of scalars (int) and the scalars (float[])
 *        
 *    After surfaces:
 *      Shapes:  shapes can be included in surface files.
 *        For each shape:
 *          magic number (8 bytes)
 *          surface name (64 bytes)
 *          shape color (12 bytes)
 *          shape number of points (int)
 *          shape points (3 * 4 bytes * numPoints)
 */
public class MangoFormat implements SurfaceFormat, Cloneable {
    /**
     * All magic numbers are 8 bytes, and readers use this array's length as the magic size. Each
     * little/big pair differs only in the sixth byte, and the versions differ only in the last
     * byte. Readers compare all eight bytes.
     */
    public static final byte[] MAGIC_NUMBER_LITTLE = {109, 97, 110, 103, 111, 108, 49, 48};
    public static final byte[] MAGIC_NUMBER_BIG = {109, 97, 110, 103, 111, 98, 49, 48};
    
    public static final byte[] MAGIC_NUMBER_LITTLE_1_1 = {109, 97, 110, 103, 111, 108, 49, 49};
    public static final byte[] MAGIC_NUMBER_BIG_1_1 = {109, 97, 110, 103, 111, 98, 49, 49};
    
    public static final byte[] MAGIC_NUMBER_LITTLE_1_2 = {109, 97, 110, 103, 111, 108, 49, 50};
    public static final byte[] MAGIC_NUMBER_BIG_1_2 = {109, 97, 110, 103, 111, 98, 49, 50};
    
    public static final byte[] MAGIC_NUMBER_LITTLE_1_3 = {109, 97, 110, 103, 111, 108, 49, 51};
    public static final byte[] MAGIC_NUMBER_BIG_1_3 = {109, 97, 110, 103, 111, 98, 49, 51};
    
    /**
     * 8 + 4 + 64 = 76 bytes, with a view transform of 16 floats.
     */
    public static final int MANGO_FORMAT_HEADER_SIZE = 8 + 4 + (16 * 4);  //Header is magic number (8) + number of surfaces (4) + view transform (16 * 4)
    public static final int DIMENSIONS_SIZE = 24;
    
    /**
     * 8 + 4 + 4 * 64 = 268 bytes. The four float matrices are read in order as rotation, zoom,
     * zoom scroll and translation.
     */
    public static final int MANGO_FORMAT_HEADER_SIZE_1_1 = 8 + 4 + (16 * 4) + (16 * 4) + (16 * 4) + (16 * 4);  //Header is magic number (8) + number of surfaces (4) + transformation matrices (4 * (16 * 4))
    /**
     * 268 + 12 + 24 = 304 bytes.
     */
    public static final int MANGO_FORMAT_HEADER_SIZE_1_2 = MANGO_FORMAT_HEADER_SIZE_1_1 + (3 * 4) + (6 * 4);  //Plus image dimensions (3 ints), voxel sizes and origin (6 floats)
    /**
     * The v1.3 header is 8 + 4 + 128 + 12 + 28 = 180 bytes. The surface count is at offset 8, the
     * double view transform at 12-139, the dimensions at 140-151, the voxel sizes at 152-163, the
     * origin at 164-175 and the threshold at 176-179.
     */
    public static final int MANGO_FORMAT_HEADER_SIZE_1_3 = 8 + 4 + (16 * 8) + (3 * 4) + (7 * 4);  //Magic number, number of surfaces, view transform, image dimensions, voxel sizes, origin and threshold
    
    /**
     * Every name field has this fixed width. Shorter names are zero-padded.
     */
    public static final int NAME_BUFFER_SIZE = 64;
    
    /**
     * Readers compare all 8 bytes to find an overlay block, and on a mismatch they rewind the 8
     * bytes.
     */
    public static final byte[] SURFACE_OVERLAY_MAGIC_NUMBER = {0, 0, 0, 0, 's', 'c', 'a', 'l'};
    /**
     * Differs from the flagged form only in byte 0. Readers match bytes 1-7 and treat byte 0 as
     * the flag.
     */
    public static final byte[] SHAPE_MAGIC_NUMBER = {(byte)0xff, 0, 0, 0, 's', 'h', 'a', 'p'};
    public static final byte[] SHAPE_MAGIC_NUMBER_WITH_SURFACE_FLAG = {(byte)0xfe, 0, 0, 0, 's', 'h', 'a', 'p'};  //This number/flag indicates that the shape is drawn on the surface
    
    public static final String EXTENSION = ".surf";
    
    public static final String BASE_SURFACE_NAME = "BASESURFACE";
    
    public static final String FORMAT_NAME = "Mango Surface Format";
    
    /**
     * Shared static state. Every reader overwrites it with the byte order named in the file it
     * opens. writeSurfaceFile then uses it to pick both the magic number and the byte order. After
     * a big-endian file has been read, later writes are big-endian until another file resets it.
     */
    public static boolean isLittleEndian = ByteOrder.nativeOrder().toString().equals(ByteOrder.LITTLE_ENDIAN.toString());
    
    /**
     * Writes one v1.3 file. The header is built in its own array, then the surfaces, overlays and
     * shapes are written through a mapped buffer sized ahead of time. The recorded image
     * dimensions, voxel sizes and origin come from the current base image, so readers can line the
     * file up with whatever image is loaded later.
     */
    @Override
    public void writeSurfaceFile(File file, Surface[] surfaces, Shape[] shapes, SurfaceController controller) {
        //Collect some information for recording in the header
        ImageDimensions id = controller.getViewerController().getMangoData().getBaseImage().getImageDimensions();
        VoxelDimensions vd = controller.getViewerController().getMangoData().getBaseImage().getVoxelDimensions();
        Coordinate origin = controller.getViewerController().getMangoData().getBaseImage().getOrigin();
        
        // Only the first 16 elements are written, so the transform must have at least 16.
        double[] xform = controller.getViewTransform();
        
        //Create the surface file header
        byte[] header = new byte[MANGO_FORMAT_HEADER_SIZE_1_3];
        ByteBuffer byteBuffer = ByteBuffer.wrap(header);
        
        // The magic bytes come out the same in either order. The order must be set before the
        // first putInt.
        if(isLittleEndian) {
            byteBuffer.put(MAGIC_NUMBER_LITTLE_1_3);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        } else {
            byteBuffer.put(MAGIC_NUMBER_BIG_1_3);
            byteBuffer.order(ByteOrder.BIG_ENDIAN);
        }
        
        //Num surfaces...
        byteBuffer.putInt(surfaces.length);
        
        //View transform...
        for(int ctr = 0; ctr < 16; ctr++) {
            byteBuffer.putDouble(xform[ctr]);
        }
        
        //Recorded image dimensions
        byteBuffer.putInt(id.getX());
        byteBuffer.putInt(id.getY());
        byteBuffer.putInt(id.getZ());
        
        //Voxel dimensions
        byteBuffer.putFloat((float)vd.getXSize());
        byteBuffer.putFloat((float)vd.getYSize());
        byteBuffer.putFloat((float)vd.getZSize());
        
        //Origin
        byteBuffer.putFloat((float)origin.xDbl);
        byteBuffer.putFloat((float)origin.yDbl);
        byteBuffer.putFloat((float)origin.zDbl);
        
        //Threshold
        byteBuffer.putFloat(controller.getThreshold());
        
        //Determine the sizes of some of the components that will be included in the surface file
        int numPointsAll = 0;
        for(int ctr = 0; ctr < surfaces.length; ctr++) {
            // Every surface must be a CompositeSurface. These casts and size loops run before the
            // try block, so a failure here throws to the caller and no error dialog is shown.
            CompositeSurface cs = (CompositeSurface)surfaces[ctr]; 
            int numParts = cs.getNumParts();
            numPointsAll += surfaces[ctr].getNumPoints() * 3;
            numPointsAll += numParts * 4;  //To save the number of points in each part
        }
        // The trailing surfaces.length * 4 covers the part-count int written before the points of
        // each surface.
        int pointsSizeTotal = (numPointsAll * 4) + (surfaces.length * 4);
        
        int numNormalsAll = 0;
        for(int ctr = 0; ctr < surfaces.length; ctr++) {
            CompositeSurface cs = (CompositeSurface)surfaces[ctr]; 
            int numParts = cs.getNumParts();
            numNormalsAll += surfaces[ctr].getNumPoints() * 3;
            numNormalsAll += numParts * 4;  //To save the number of normals in each part
        }
        int normalsSizeTotal = (numNormalsAll * 4) + (surfaces.length * 4);
        
        int numTriangles = 0;
        for(int ctr = 0; ctr < surfaces.length; ctr++) {
            CompositeSurface cs = (CompositeSurface)surfaces[ctr]; 
            int numParts = cs.getNumParts();
            numTriangles += surfaces[ctr].getNumTriangles() * 3;
            numTriangles += numParts * 4;  //To save the number of indices in each part
        }
        int indicesSizeTotal = (numTriangles * 4) + (surfaces.length * 4);
        
        //Overlays...
        int numOverlaysTotal = 0;
        int overlayDataSize = 0;
        for(int ctr = 0; ctr < surfaces.length; ctr++) {
            Overlay[] overlays = surfaces[ctr].getOverlays();
            CompositeSurface cs = (CompositeSurface)surfaces[ctr]; 
            int numParts = cs.getNumParts();
            
            if(overlays != null) {
                for(Overlay so : overlays) {
                    overlayDataSize += so.getScalarsSize();
                    numOverlaysTotal++;
                }
            }
            
            overlayDataSize += numParts * 4;  //To save the number of scalars in each part
        }
        // Each overlay has a fixed part of 156 bytes: two 64-byte names, five 4-byte fields
        // (alpha, min, max, smooth expand, part count) and the 8-byte magic. The scalar data comes
        // on top of that.
        int scalarsSizeTotal = (overlayDataSize * 4) + (numOverlaysTotal * 2 * NAME_BUFFER_SIZE) + (numOverlaysTotal * 5 * 4) + (numOverlaysTotal * 2 * 4);
        
        // Each surface takes a 64-byte name and 12 bytes of RGB floats.
        int nameSize = surfaces.length * NAME_BUFFER_SIZE;
        int colorSize = surfaces.length * 3 * 4;
        
        //Shapes...
        int shapesSize = 0;
        // A null shapes array writes no shape blocks.
        if(shapes != null) {
            for(int ctr = 0; ctr < shapes.length; ctr++) {
                shapesSize += getNumBytes(shapes[ctr].getPoints(), shapes[ctr].getColor());
            }
        }
        
        RandomAccessFile output = null;
        FileChannel outputChannel = null;

        try {
            output = new RandomAccessFile(file, "rw");
            output.setLength(0);
            outputChannel = output.getChannel();
            outputChannel.position(outputChannel.size());

            //The buffer is comprised of the header info, and other component sizes, calculated above
            MappedByteBuffer outputBuffer = outputChannel.map(FileChannel.MapMode.READ_WRITE, 0, MANGO_FORMAT_HEADER_SIZE_1_3 + pointsSizeTotal + normalsSizeTotal + indicesSizeTotal + nameSize + colorSize + scalarsSizeTotal + shapesSize);
            
            // Must match the magic chosen for the header, because readers take the byte order from
            // that magic.
            if(isLittleEndian) {
                outputBuffer.order(ByteOrder.LITTLE_ENDIAN);
            } else {
                outputBuffer.order(ByteOrder.BIG_ENDIAN);
            }
            
            //Write the header
            outputBuffer.put(header);
            
            //Outer loop:  for writing all surfaces that will be included in the surface file
            for(int ctr = 0; ctr < surfaces.length; ctr++) {
                CompositeSurface cs = (CompositeSurface)surfaces[ctr]; 
                
                //At the beginning of each surface, write the name
                byte[] nameBuffer = new byte[NAME_BUFFER_SIZE];
                String name = surfaces[ctr].getName();
                
                // The name is encoded in the platform charset. If it is longer than 64 bytes, the
                // copy overruns nameBuffer and the export ends in the error dialog. The reader
                // trims the zero padding, because String.trim drops characters at or below a
                // space.
                if(name != null) {  //Can be null.
                    byte[] nameBytes = name.getBytes();

                    for(int ctrB = 0; ctrB < nameBytes.length; ctrB++) {
                        nameBuffer[ctrB] = nameBytes[ctrB];
                    }							
                }

                outputBuffer.put(nameBuffer);
                
                //The surface's color is next, requires 12 bytes
                float[] color = surfaces[ctr].getColor();
                
                // A null color is written as white (1, 1, 1).
                if(color != null) {
                    outputBuffer.putFloat(color[0]);
                    outputBuffer.putFloat(color[1]);
                    outputBuffer.putFloat(color[2]);
                } else {
                    outputBuffer.putFloat(1);
                    outputBuffer.putFloat(1);
                    outputBuffer.putFloat(1);
                }
                
                //Next, write the points
                int numParts = cs.getNumParts();
                outputBuffer.putInt(numParts);
                
                for(int ctrPart = 0; ctrPart < numParts; ctrPart++) {
                    FloatBuffer points = cs.getPointsBuffer(ctrPart);
                    // The count is the whole buffer capacity. Values are fetched with absolute
                    // get, so the buffer's position and limit do not matter.
                    int numPoints = points.capacity();
                    
                    outputBuffer.putInt(numPoints);
                    
                    for(int ctrPoint = 0; ctrPoint < numPoints; ctrPoint++) {
                        float point = points.get(ctrPoint);
                        outputBuffer.putFloat(point);
                    }
                }
                
                //Next, write the normals
                outputBuffer.putInt(numParts);
                
                for(int ctrPart = 0; ctrPart < numParts; ctrPart++) {
                    FloatBuffer normals = cs.getNormalsBuffer(ctrPart);
                    int numNormals = normals.capacity();
                    
                    outputBuffer.putInt(numNormals);
                    
                    for(int ctrPoint = 0; ctrPoint < numNormals; ctrPoint++) {
                        float normal = normals.get(ctrPoint);
                        outputBuffer.putFloat(normal);
                    }
                }
                
                //Next, write the indices
                outputBuffer.putInt(numParts);
                
                for(int ctrPart = 0; ctrPart < numParts; ctrPart++) {
                    IntBuffer indices = cs.getIndicesBuffer(ctrPart);
                    int numIndices = indices.capacity();
                    
                    outputBuffer.putInt(numIndices);
                    
                    for(int ctrPoint = 0; ctrPoint < numIndices; ctrPoint++) {
                        int index = indices.get(ctrPoint);
                        outputBuffer.putInt(index);
                    }
                }
                
                //A surface may have 0..n scalars...
                Overlay[] overlays = surfaces[ctr].getOverlays();
                
                if(overlays != null) {
                    for(Overlay o : overlays) {
                        SurfaceOverlay so = (SurfaceOverlay)o;
                        outputBuffer.put(SURFACE_OVERLAY_MAGIC_NUMBER);
                        // The overlay name is always written as this literal. Readers skip those
                        // 64 bytes.
                        outputBuffer.put(StringUtilities.convertToBytes("Overlay", new byte[NAME_BUFFER_SIZE]));
                        outputBuffer.put(StringUtilities.convertToBytes(so.getColorTableName(), new byte[NAME_BUFFER_SIZE]));
                        outputBuffer.putInt(so.getAlpha());
                        outputBuffer.putFloat(so.getMin());
                        outputBuffer.putFloat(so.getMax());
                        // A fixed value that readers read and discard.
                        outputBuffer.putFloat(1.5f);  //Smooth expand

                        numParts = cs.getNumParts();
                        outputBuffer.putInt(numParts);

                        for(int ctrPart = 0; ctrPart < numParts; ctrPart++) {
                            FloatBuffer scalars = so.getScalars(ctrPart);
                            int numScalars = scalars.capacity();

                            outputBuffer.putInt(numScalars);

                            for(int ctrPoint = 0; ctrPoint < numScalars; ctrPoint++) {
                                float scalar = scalars.get(ctrPoint);
                                outputBuffer.putFloat(scalar);
                            }
                        }
                    }
                }
            }
            
            //Write the shapes
            if(shapes != null) {
                for(int ctrS = 0; ctrS < shapes.length; ctrS++) {
                    // Every shape must be a ShapeData, and its color must have three entries.
                    ShapeData shapeData = (ShapeData)shapes[ctrS];
                    
                    if(shapeData.isOnSurface()) {
                        outputBuffer.put(SHAPE_MAGIC_NUMBER_WITH_SURFACE_FLAG);
                    } else {
                        outputBuffer.put(SHAPE_MAGIC_NUMBER);
                    }
                    
                    outputBuffer.put(StringUtilities.convertToBytes(shapeData.getSurfaceName(), new byte[NAME_BUFFER_SIZE]));
                    
                    //Shape color...
                    outputBuffer.putFloat(shapeData.getColor()[0]);
                    outputBuffer.putFloat(shapeData.getColor()[1]);
                    outputBuffer.putFloat(shapeData.getColor()[2]);
                    outputBuffer.putInt(shapeData.getPoints().length);

                    Point3d[] points = shapeData.getPoints();

                    for(int ctrP = 0; ctrP < points.length; ctrP++) {
                        outputBuffer.putFloat((float)points[ctrP].x);
                        outputBuffer.putFloat((float)points[ctrP].y);
                        outputBuffer.putFloat((float)points[ctrP].z);
                    }
                    
                }
            }
            
            // Flushes the mapped changes to storage.
            outputBuffer.force();
        } catch(Exception ex) {
            Mango.showErrorDialogStatic("Error exporting file!  See console for more details.", "File Error");
            System.err.println(ex.getMessage());
            ex.printStackTrace();
        } finally {
            try {
                output.close();
            } catch (Exception ex) {
            }
            
            try {
                outputChannel.close();
            } catch (Exception ex) {
            }
        }
    }
    
    /**
     * Reads the 8-byte magic to choose a reader. Any magic that is not v1.1 to v1.3 goes to the
     * v1.0 reader, which rejects unknown magics itself. The result may be null, or an array with
     * null entries if a reader stopped part way.
     */
    @Override
    public Surface[] readSurfaceFile(File file, ViewerController controller, Vector<Shape> shapes, boolean baseSurface) {
        FileInputStream input = null;
        CompositeSurface[] data = null;

        try {
            //Open the file to read the magic number
            input = new FileInputStream(file);
            
            //Read the first 8 bytes out, determines the version and endianness of the surface file
            byte[] buffer = new byte[MAGIC_NUMBER_LITTLE.length];
            // A file shorter than 8 bytes leaves the buffer partly unfilled and falls through to
            // the v1.0 path.
            input.read(buffer);
            String readString = new String(buffer);
            
            String little1_1 = new String(MAGIC_NUMBER_LITTLE_1_1);
            String big1_1 = new String(MAGIC_NUMBER_BIG_1_1);
            String little1_2 = new String(MAGIC_NUMBER_LITTLE_1_2);
            String big1_2 = new String(MAGIC_NUMBER_BIG_1_2);
            String little1_3 = new String(MAGIC_NUMBER_LITTLE_1_3);
            String big1_3 = new String(MAGIC_NUMBER_BIG_1_3);
            
            // Closed before the chosen reader reopens the file. The second close in finally does
            // nothing.
            input.close();
            
            boolean is1_3 = readString.equals(little1_3) || readString.equals(big1_3);
            boolean is1_2 = readString.equals(little1_2) || readString.equals(big1_2);
            boolean is1_1 = readString.equals(little1_1) || readString.equals(big1_1);
            
            if(is1_3) {
                data = readMangoFormat_1_3(file, shapes, controller, baseSurface);
                // If the reader returned null or a null first entry, this throws and only the
                // console message remains.
                data[0].setDescription("Mango surface file format v1.3");
            } else if(is1_1 || is1_2) {
                data = readMangoFormat_1_plus(file, is1_2, shapes, controller, baseSurface);
                data[0].setDescription(is1_2 ? "Mango surface file format v1.2" : "Mango surface file format v1.1");
            } else {
                data = readMangoFormat_1_0(file);
                data[0].setDescription("Mango surface file format v1.0");
            }
        } catch(Exception ex) {
            System.err.println("readMangoFormat() : " + ex.getMessage());
        } finally {
            try {
                input.close();
            } catch (Exception ex) {
            }
        }

        return data;
    }
    
    /**
     * Reads fields in exactly the order writeSurfaceFile writes them. Shapes are appended to the
     * caller's vector, which must not be null when the file holds shapes. The result is null if
     * reading fails before the surface count.
     */
    public CompositeSurface[] readMangoFormat_1_3(File file, Vector<Shape> shapes, ViewerController controller, boolean baseSurface) {
        CompositeSurface[] data = null;
        double[] xform = null;
        RandomAccessFile output = null;
        FileChannel outputChannel = null;
        
        try {
            output = new RandomAccessFile(file, "r");
            outputChannel = output.getChannel();
            outputChannel.position(outputChannel.size());
            
            // Maps the whole file, so the buffer capacity equals the file length.
            MappedByteBuffer inputBuffer = outputChannel.map(FileChannel.MapMode.READ_ONLY, 0, file.length());
            
            //First, read the magic number
            byte[] magicNum = new byte[MAGIC_NUMBER_LITTLE.length];
            inputBuffer.get(magicNum);

            String magicString = new String(magicNum);
            
            // Only the byte order is taken from the magic here. The layout is always parsed as
            // v1.3.
            if(magicString.equals(new String(MAGIC_NUMBER_LITTLE_1_1)) ||
               magicString.equals(new String(MAGIC_NUMBER_LITTLE_1_2)) ||
               magicString.equals(new String(MAGIC_NUMBER_LITTLE_1_3))) {
                isLittleEndian = true;
            } else if(magicString.equals(new String(MAGIC_NUMBER_BIG_1_1)) ||
                      magicString.equals(new String(MAGIC_NUMBER_BIG_1_2)) ||
                      magicString.equals(new String(MAGIC_NUMBER_BIG_1_3))) {
                isLittleEndian = false;
            } else {
                Mango.showErrorDialogStatic("This format is not recognized!", "File Error");
                throw new Exception("Format not recognized.");
            }
            
            //Set the order
            if(isLittleEndian) {
                inputBuffer.order(ByteOrder.LITTLE_ENDIAN);
            } else {
                inputBuffer.order(ByteOrder.BIG_ENDIAN);
            }
            
            inputBuffer.position(MAGIC_NUMBER_LITTLE.length);
            
            //Next the first int is the number of surfaces in this file
            int numSurfaces = checkCount(inputBuffer.getInt(), NAME_BUFFER_SIZE, inputBuffer);
            data = new CompositeSurface[numSurfaces];
            
            //Next, read the view transform into a double array
            xform = new double[16];
            
            for(int ctr = 0; ctr < xform.length; ctr++) {
                xform[ctr] = inputBuffer.getDouble();
            }
            
            //Make the world transform
            //First, read the dimensions of the recorded image (in voxels)
            int xDim = inputBuffer.getInt();
            int yDim = inputBuffer.getInt();
            int zDim = inputBuffer.getInt();
            //Then grab the voxel sizes (in mm)...
            double xSize = inputBuffer.getFloat();
            double ySize = inputBuffer.getFloat();
            double zSize = inputBuffer.getFloat();
            //Then the origin of the recorded image (in voxels)
            double originX = inputBuffer.getFloat();
            double originY = inputBuffer.getFloat();
            double originZ = inputBuffer.getFloat();
            //Make the world transform...
            double[] worldTransform = makeWorldTransform(controller, xDim, yDim, zDim, xSize, ySize, zSize, originX, originY, originZ);
            
            //Threshold
            float threshold = inputBuffer.getFloat();
            
            //Loop through all surfaces, one by one, until they have all been read...
            for(int ctr = 0; ctr < numSurfaces; ctr++) {
                //Extract the surface name
                byte[] nameBytes = new byte[NAME_BUFFER_SIZE];
                inputBuffer.get(nameBytes);
                String name = new String(nameBytes);
                name = name.trim();
                
                //Grab the surface color
                float[] color = new float[3];
                color[0] = inputBuffer.getFloat();
                color[1] = inputBuffer.getFloat();
                color[2] = inputBuffer.getFloat();
                
                //Next, grab the points... first determine the number of parts that should be read
                int numParts = checkCount(inputBuffer.getInt(), 4, inputBuffer);
                FloatBuffer[] pointBuffers = new FloatBuffer[numParts];
                
                for(int ctrPart = 0; ctrPart < numParts; ctrPart++) {
                    //Next, grab each of the parts
                    int numPointValues = checkCount(inputBuffer.getInt(), 4, inputBuffer);
                    // The values are copied into a direct buffer in native order. The file order
                    // was already applied by the mapped buffer, so the copy does not depend on the
                    // mapping after close. The position is left at the end and is not flipped.
                    ByteBuffer pointsBufferByte = ByteBuffer.allocateDirect(numPointValues * 4);
                    pointsBufferByte.order(ByteOrder.nativeOrder());
                    FloatBuffer pointsBuffer = pointsBufferByte.asFloatBuffer();

                    for(int ctrP = 0; ctrP < numPointValues; ctrP++) {
                        pointsBuffer.put(inputBuffer.getFloat());
                    }
                    
                    pointBuffers[ctrPart] = pointsBuffer;
                    
                }
                
                //Next, do the same for the normals
                //First, determine the number of parts that should be read
                numParts = checkCount(inputBuffer.getInt(), 4, inputBuffer);
                FloatBuffer[] normalBuffers = new FloatBuffer[numParts];
                
                for(int ctrPart = 0; ctrPart < numParts; ctrPart++) {
                    //Next, grab each of the parts
                    int numNormalValues = checkCount(inputBuffer.getInt(), 4, inputBuffer);
                    ByteBuffer normalsBufferByte = ByteBuffer.allocateDirect(numNormalValues * 4);
                    normalsBufferByte.order(ByteOrder.nativeOrder());
                    FloatBuffer normalsBuffer = normalsBufferByte.asFloatBuffer();

                    for(int ctrN = 0; ctrN < numNormalValues; ctrN++) {
                        normalsBuffer.put(inputBuffer.getFloat());
                    }

                    normalBuffers[ctrPart] = normalsBuffer;
                }
                
                //Next, do the same for the indices
                //First, determine the number of parts that should be read
                numParts = checkCount(inputBuffer.getInt(), 4, inputBuffer);
                IntBuffer[] indexBuffers = new IntBuffer[numParts];
                
                for(int ctrPart = 0; ctrPart < numParts; ctrPart++) {
                    //Next, grab each of the parts
                    int numIndexValues = checkCount(inputBuffer.getInt(), 4, inputBuffer);
                    ByteBuffer normalsBufferByte = ByteBuffer.allocateDirect(numIndexValues * 4);
                    normalsBufferByte.order(ByteOrder.nativeOrder());
                    IntBuffer indicesBuffer = normalsBufferByte.asIntBuffer();

                    for(int ctrN = 0; ctrN < numIndexValues; ctrN++) {
                        indicesBuffer.put(inputBuffer.getInt());
                    }

                    indexBuffers[ctrPart] = indicesBuffer;
                }
                
                //Have all components of the surface, now summarized into the data[] Surface array
                data[ctr] = new CompositeSurface(pointBuffers, normalBuffers, indexBuffers, name, color);
                
                // Only the first surface of a base-surface file takes the stored view transform.
                // Every other surface takes the world transform.
                if(baseSurface && ctr == 0) {
                    data[0].setInitialViewTransform(xform);
                } else {
                    data[ctr].setWorldTransform(worldTransform);
                }
                             
                //Check for multiple overlays (or no overlays)
                boolean hasOverlays = true;
                
                //First, check if there is room for more input
                while(hasOverlays) {
                    // Each surface is followed by zero or more overlay blocks, and each block is
                    // found by its magic number. The capacity equals the file length, so this test
                    // detects the end of data. If fewer than 8 bytes remain, the get throws and
                    // the whole read ends in the catch block.
                    if(inputBuffer.position() < inputBuffer.capacity()) {
                        //Next, check the magic number, to determine if the scalars should be read in...
                        byte[] overlayMagicNumber = new byte[SURFACE_OVERLAY_MAGIC_NUMBER.length];
                        inputBuffer.get(overlayMagicNumber);

                        for(int ctrM = 0; ctrM < SURFACE_OVERLAY_MAGIC_NUMBER.length; ctrM++) {
                            if(overlayMagicNumber[ctrM] != SURFACE_OVERLAY_MAGIC_NUMBER[ctrM]) {
                                // Steps back over the 8 bytes just read, so they are read again as
                                // the next surface name or a shape header.
                                inputBuffer.position(inputBuffer.position() - SURFACE_OVERLAY_MAGIC_NUMBER.length);
                                hasOverlays = false;
                                
                                break;
                            }
                        }
                    } else {
                        hasOverlays = false;
                    }
                    
                    if(hasOverlays) {
                        //Grab the scalar name
                        byte[] overlayNameBytes = new byte[NAME_BUFFER_SIZE];
                        // The overlay name is read and discarded.
                        inputBuffer.get(overlayNameBytes);

                        //Colormap name
                        byte[] nameBytes1 = new byte[NAME_BUFFER_SIZE];
                        inputBuffer.get(nameBytes1);
                        String overlayColorTableName = StringUtilities.convertToString(nameBytes1);

                        //Overlay alpha
                        int alpha = inputBuffer.getInt();
                        
                        //Overlay min/max
                        float min = inputBuffer.getFloat();
                        float max = inputBuffer.getFloat();

                        //Smoothing expand... not used
                        float se = inputBuffer.getFloat();

                        //Determine the number of parts that should be read
                        numParts = checkCount(inputBuffer.getInt(), 4, inputBuffer);
                        FloatBuffer[] scalarsBuffer = new FloatBuffer[numParts];

                        for(int ctrPart = 0; ctrPart < numParts; ctrPart++) {
                            //Read the parts
                            int numScalars = checkCount(inputBuffer.getInt(), 4, inputBuffer);
                            ByteBuffer scalarsBufferByte = ByteBuffer.allocateDirect(numScalars * 4);
                            scalarsBufferByte.order(ByteOrder.nativeOrder());
                            FloatBuffer scalarBuffer = scalarsBufferByte.asFloatBuffer();

                            for(int ctrN = 0; ctrN < numScalars; ctrN++) {
                                scalarBuffer.put(inputBuffer.getFloat());
                            }

                            scalarsBuffer[ctrPart] = scalarBuffer;
                        }

                        //Make the surface overlay, add it to the surface
                        SurfaceOverlay so = new SurfaceOverlay(scalarsBuffer, min, max, overlayColorTableName);
                        so.setAlpha(alpha);
                        // Overlays are added in file order.
                        Vector<SurfaceOverlay> overlays = data[ctr].getSurfaceOverlays();
                        overlays.add(so);
                    }  //end of scalars reading block
                    
                }  //end of while loop (checking for multiple scalars)
                
            }  //end of surfaces loop
            
            //Check for shapes...
            boolean hasShapes = true;
            boolean isOnSurface = false;
            
            while(hasShapes) {
                if(inputBuffer.position() < inputBuffer.capacity()) {
                    //See if the magic number of the shape is there
                    byte[] shapeMagicNumber = new byte[SHAPE_MAGIC_NUMBER.length];
                    inputBuffer.get(shapeMagicNumber);

                    // The loop starts at index 1 because byte 0 is the on-surface flag and may
                    // differ. On a mismatch there is no rewind. Shapes come last, so the rest of
                    // the buffer is ignored.
                    for(int ctrM = 1; ctrM < SHAPE_MAGIC_NUMBER.length; ctrM++) {
                        if(shapeMagicNumber[ctrM] != SHAPE_MAGIC_NUMBER[ctrM]) {
                            hasShapes = false;
                            break;
                        }
                    }
                    
                    // Only a first byte of 0xfe marks the shape as on the surface. Any other first
                    // byte, with bytes 1-7 matching, is read as a plain shape.
                    isOnSurface = (shapeMagicNumber[0] == SHAPE_MAGIC_NUMBER_WITH_SURFACE_FLAG[0]);
                } else {
                    hasShapes = false;
                }
                
                //Proceed with the read
                if(hasShapes) {
                    //Read in the name of the shape
                    byte[] shapeNameBytes = new byte[NAME_BUFFER_SIZE];
                    inputBuffer.get(shapeNameBytes);
                    String shapeName = StringUtilities.convertToString(shapeNameBytes);
                    
                    //Shape color
                    float[] colorS = new float[3];
                    colorS[0] = inputBuffer.getFloat();
                    colorS[1] = inputBuffer.getFloat();
                    colorS[2] = inputBuffer.getFloat();

                    //Number of points...
                    int numShapePoints = checkCount(inputBuffer.getInt(), 12, inputBuffer);
                    Point3d[] shapePoints = new Point3d[numShapePoints];

                    for(int ctrS = 0; ctrS < numShapePoints; ctrS++) {
                        float xLoc = inputBuffer.getFloat();
                        float yLoc = inputBuffer.getFloat();
                        float zLoc = inputBuffer.getFloat();
                        
                        shapePoints[ctrS] = new Point3d(xLoc, yLoc, zLoc);
                    }
                    
                    ShapeData sd = new ShapeData(shapePoints, colorS);
                    sd.setOnSurface(isOnSurface);
                    sd.setSurfaceName(shapeName);
                    shapes.add(sd);
                    
                }
            }
            
            //Set the threshold on the first surface
            data[0].setThreshold(threshold);
        } catch(Exception ex) {
            Mango.showErrorDialogStatic("Error importing file!  See console for more details.", "File Error");
            System.err.println(ex.getMessage());
        } finally {
            try {
                output.close();
            } catch (Exception ex) {
            }
            
            try {
                outputChannel.close();
            } catch (Exception ex) {
            }
        }
        
        return data;
    }
    
    /**
     * Reads v1.1 and v1.2, which differ only in the image block after the four matrices. For v1.1,
     * worldTransform stays null, and every surface except a base file's first gets that null.
     * These versions have no threshold.
     */
    public CompositeSurface[] readMangoFormat_1_plus(File file, boolean is1_2, Vector<Shape> shapes, ViewerController controller, boolean baseSurface) {
        CompositeSurface[] data = null;
        double[] rotation = null;
        double[] zoom = null;
        double[] zoomScroll = null;
        double[] translation = null;
        RandomAccessFile output = null;
        FileChannel outputChannel = null;
        
        try {
            output = new RandomAccessFile(file, "r");
            outputChannel = output.getChannel();
            outputChannel.position(outputChannel.size());
            
            MappedByteBuffer inputBuffer = outputChannel.map(FileChannel.MapMode.READ_ONLY, 0, file.length());
            
            //First, read the magic number
            byte[] magicNum = new byte[MAGIC_NUMBER_LITTLE.length];
            inputBuffer.get(magicNum);

            String magicString = new String(magicNum);
            
            if(magicString.equals(new String(MAGIC_NUMBER_LITTLE_1_1)) ||
               magicString.equals(new String(MAGIC_NUMBER_LITTLE_1_2)) ||
               magicString.equals(new String(MAGIC_NUMBER_LITTLE_1_3))) {
                isLittleEndian = true;
            } else if(magicString.equals(new String(MAGIC_NUMBER_BIG_1_1)) ||
                      magicString.equals(new String(MAGIC_NUMBER_BIG_1_2)) ||
                      magicString.equals(new String(MAGIC_NUMBER_BIG_1_3))) {
                isLittleEndian = false;
            } else {
                Mango.showErrorDialogStatic("This format is not recognized!", "File Error");
                throw new Exception("Format not recognized.");
            }
            
            //Set the order
            if(isLittleEndian) {
                inputBuffer.order(ByteOrder.LITTLE_ENDIAN);
            } else {
                inputBuffer.order(ByteOrder.BIG_ENDIAN);
            }
            
            inputBuffer.position(MAGIC_NUMBER_LITTLE.length);
            
            //Next the first int is the number of surfaces in this file
            int numSurfaces = checkCount(inputBuffer.getInt(), NAME_BUFFER_SIZE, inputBuffer);
            data = new CompositeSurface[numSurfaces];
            
            //Next, read the view transformations into double arrays
            rotation = new double[16];
            zoom = new double[16];
            zoomScroll = new double[16];
            translation = new double[16];

            // The matrices are stored as floats and widened to double.
            for(int ctr = 0; ctr < rotation.length; ctr++) {
                rotation[ctr] = inputBuffer.getFloat();
            }

            for(int ctr = 0; ctr < zoom.length; ctr++) {
                zoom[ctr] = inputBuffer.getFloat();
            }

            for(int ctr = 0; ctr < zoomScroll.length; ctr++) {
                zoomScroll[ctr] = inputBuffer.getFloat();
            }

            for(int ctr = 0; ctr < translation.length; ctr++) {
                translation[ctr] = inputBuffer.getFloat();
            }
            
            //Make the world transform (only present in v1.2)
            double[] worldTransform = null;
            
            if(is1_2) {
                //First, read the dimensions of the recorded image (in voxels)
                int xDim = inputBuffer.getInt();
                int yDim = inputBuffer.getInt();
                int zDim = inputBuffer.getInt();
                //Then grab the voxel sizes (in mm)...
                double xSize = inputBuffer.getFloat();
                double ySize = inputBuffer.getFloat();
                double zSize = inputBuffer.getFloat();
                //Then the origin of the recorded image (in voxels)
                double originX = inputBuffer.getFloat();
                double originY = inputBuffer.getFloat();
                double originZ = inputBuffer.getFloat();
                //Make the world transform
                worldTransform = makeWorldTransform(controller, xDim, yDim, zDim, xSize, ySize, zSize, originX, originY, originZ);
            }
            
            //Loop through all surfaces, one by one, until they have all been read...
            for(int ctr = 0; ctr < numSurfaces; ctr++) {
                //Extract the surface name
                byte[] nameBytes = new byte[NAME_BUFFER_SIZE];
                inputBuffer.get(nameBytes);
                String name = new String(nameBytes);
                name = name.trim();
                
                //Grab the surface color
                float[] color = new float[3];
                color[0] = inputBuffer.getFloat();
                color[1] = inputBuffer.getFloat();
                color[2] = inputBuffer.getFloat();
                
                //Next, grab the points...
                int numPoints = checkCount(inputBuffer.getInt(), 12, inputBuffer);
                int numPointValues = numPoints * 3;
                ByteBuffer pointsBufferByte = ByteBuffer.allocateDirect(numPointValues * 4);
                pointsBufferByte.order(ByteOrder.nativeOrder());
                FloatBuffer pointsBuffer = pointsBufferByte.asFloatBuffer();
                
                for(int ctrP = 0; ctrP < numPointValues; ctrP++) {
                    pointsBuffer.put(inputBuffer.getFloat());
                }
                
                //Next, do the same for the normals
                int numNormals = checkCount(inputBuffer.getInt(), 12, inputBuffer);
                int numNormalValues = numNormals * 3;
                ByteBuffer normalsBufferByte = ByteBuffer.allocateDirect(numNormalValues * 4);
                normalsBufferByte.order(ByteOrder.nativeOrder());
                FloatBuffer normalsBuffer = normalsBufferByte.asFloatBuffer();
                
                for(int ctrN = 0; ctrN < numNormalValues; ctrN++) {
                    normalsBuffer.put(inputBuffer.getFloat());
                }
                
                //Next, determine the length of the strips array
                int stripCountNum = inputBuffer.getInt();
                IntBuffer indicesBuffer = null;
                
                //Next, grab the strip count values that will be converted to an indices array
                if(stripCountNum > 0) {
                    int[] strips = new int[checkCount(stripCountNum, 4, inputBuffer)];
                    
                    for(int ctrI = 0; ctrI < strips.length; ctrI++) {
                        strips[ctrI] = inputBuffer.getInt();
                    }
                    
                    // Strip lengths are turned into a flat index buffer.
                    indicesBuffer = SurfaceUtils.convertStripCountsToIndices(strips);
                }
                
                //Have all components of the surface, now summarized into the data[] Surface array
                data[ctr] = new CompositeSurface(pointsBuffer, normalsBuffer, indicesBuffer, name, color);
                
                if(baseSurface && ctr == 0) {
                    double[] xform = new double[16];

                    // In row-major terms, xform[r][c] = sum over k of rotation[r][k] *
                    // translation[k][c], which is rotation times translation. The zoom and
                    // zoomScroll matrices do not take part. If rotation is identity, xform equals
                    // translation.
                    for(int ctrOut = 0; ctrOut < 4; ctrOut++) {
                        for(int ctrIn = 0; ctrIn < 4; ctrIn++) {
                            xform[(ctrOut * 4) + ctrIn] =
                                rotation[(ctrOut * 4) + 0] * translation[0 + ctrIn] +
                                rotation[(ctrOut * 4) + 1] * translation[4 + ctrIn] +
                                rotation[(ctrOut * 4) + 2] * translation[8 + ctrIn] +
                                rotation[(ctrOut * 4) + 3] * translation[12 + ctrIn];
                        }
                    }

                    data[0].setInitialViewTransform(xform);
                } else {
                    data[ctr].setWorldTransform(worldTransform);
                }
                
                //Check for multiple overlays (or no overlays)
                boolean hasOverlays = true;
                
                //First, check if there is room for more input
                while(hasOverlays) {
                    if(inputBuffer.position() < inputBuffer.capacity()) {
                        //Next, check the magic number, to determine if the scalars should be read in...
                        byte[] overlayMagicNumber = new byte[SURFACE_OVERLAY_MAGIC_NUMBER.length];
                        inputBuffer.get(overlayMagicNumber);

                        for(int ctrM = 0; ctrM < SURFACE_OVERLAY_MAGIC_NUMBER.length; ctrM++) {
                            if(overlayMagicNumber[ctrM] != SURFACE_OVERLAY_MAGIC_NUMBER[ctrM]) {
                                inputBuffer.position(inputBuffer.position() - SURFACE_OVERLAY_MAGIC_NUMBER.length);
                                hasOverlays = false;
                                
                                break;
                            }
                        }
                    } else {
                        hasOverlays = false;
                    }
                    
                    if(hasOverlays) {
                        //Grab the scalar name
                        byte[] overlayNameBytes = new byte[NAME_BUFFER_SIZE];
                        inputBuffer.get(overlayNameBytes);

                        //Colormap name
                        byte[] nameBytes1 = new byte[NAME_BUFFER_SIZE];
                        inputBuffer.get(nameBytes1);
                        String overlayColorTableName = StringUtilities.convertToString(nameBytes1);

                        //Overlay alpha
                        int alpha = inputBuffer.getInt();
                        
                        //Overlay min/max
                        float min = inputBuffer.getFloat();
                        float max = inputBuffer.getFloat();

                        //Smoothing expand... not used
                        float se = inputBuffer.getFloat();

                        //Grab the scalars values and convert to a FloatBuffer
                        int numScalars = checkCount(inputBuffer.getInt(), 4, inputBuffer);
                        ByteBuffer scalarsBufferByte = ByteBuffer.allocateDirect(numScalars * 4);
                        scalarsBufferByte.order(ByteOrder.nativeOrder());
                        FloatBuffer scalarsBuffer = scalarsBufferByte.asFloatBuffer();

                        for(int ctrN = 0; ctrN < numScalars; ctrN++) {
                            scalarsBuffer.put(inputBuffer.getFloat());
                        }

                        //Make the surface overlay, add it to the surface
                        SurfaceOverlay so = new SurfaceOverlay(scalarsBuffer, min, max, overlayColorTableName);
                        so.setAlpha(alpha);
                        Vector<SurfaceOverlay> overlays = data[ctr].getSurfaceOverlays();
                        overlays.add(so);
                    }  //end of scalars reading block
                    
                }  //end of while loop (checking for multiple scalars)
                
            }  //end of surfaces loop
            
            //Check for shapes...
            boolean hasShapes = true;
            boolean isOnSurface = false;
            
            while(hasShapes) {
                if(inputBuffer.position() < inputBuffer.capacity()) {
                    //See if the magic number of the shape is there
                    byte[] shapeMagicNumber = new byte[SHAPE_MAGIC_NUMBER.length];
                    inputBuffer.get(shapeMagicNumber);

                    for(int ctrM = 1; ctrM < SHAPE_MAGIC_NUMBER.length; ctrM++) {
                        if(shapeMagicNumber[ctrM] != SHAPE_MAGIC_NUMBER[ctrM]) {
                            hasShapes = false;
                            break;
                        }
                    }
                    
                    isOnSurface = (shapeMagicNumber[0] == SHAPE_MAGIC_NUMBER_WITH_SURFACE_FLAG[0]);
                } else {
                    hasShapes = false;
                }
                
                //Proceed with the read
                if(hasShapes) {
                    //Read in the name of the shape
                    byte[] shapeNameBytes = new byte[NAME_BUFFER_SIZE];
                    inputBuffer.get(shapeNameBytes);
                    
                    //Shape color
                    float[] colorS = new float[3];
                    colorS[0] = inputBuffer.getFloat();
                    colorS[1] = inputBuffer.getFloat();
                    colorS[2] = inputBuffer.getFloat();

                    //Number of points...
                    int numShapePoints = checkCount(inputBuffer.getInt(), 12, inputBuffer);
                    Point3d[] shapePoints = new Point3d[numShapePoints];

                    for(int ctrS = 0; ctrS < numShapePoints; ctrS++) {
                        float xLoc = inputBuffer.getFloat();
                        float yLoc = inputBuffer.getFloat();
                        float zLoc = inputBuffer.getFloat();
                        
                        shapePoints[ctrS] = new Point3d(xLoc, yLoc, zLoc);
                    }
                    
                    ShapeData sd = new ShapeData(shapePoints, colorS);
                    sd.setOnSurface(isOnSurface);
                    sd.setSurfaceName(StringUtilities.convertToString(shapeNameBytes));
                    shapes.add(sd);
                    
                }
            }
        } catch(Exception ex) {
            Mango.showErrorDialogStatic("Error importing file!  See console for more details.", "File Error");
            System.err.println(ex.getMessage());
            ex.printStackTrace();
        } finally {
            try {
                output.close();
            } catch (Exception ex) {
            }
            
            try {
                outputChannel.close();
            } catch (Exception ex) {
            }
        }
        
        return data;
    }
    
    //Read the original Mango surface file format
    public CompositeSurface[] readMangoFormat_1_0(File file) {
        CompositeSurface[] data = null;
        float[] values = null;
        RandomAccessFile output = null;
        FileChannel outputChannel = null;
        
        try {
            output = new RandomAccessFile(file, "r");
            outputChannel = output.getChannel();
            outputChannel.position(outputChannel.size());
            
            MappedByteBuffer inputBuffer = outputChannel.map(FileChannel.MapMode.READ_ONLY, 0, file.length());
            
            //First, read the magic number
            byte[] magicNum = new byte[8];
            inputBuffer.get(magicNum);
            
            // Only the two v1.0 magics are accepted here.
            if(new String(magicNum).equals(new String(MAGIC_NUMBER_LITTLE))) {
                isLittleEndian = true;
            } else if(new String(magicNum).equals(new String(MAGIC_NUMBER_BIG))) {
                isLittleEndian = false;
            } else {
                Mango.showErrorDialogStatic("This format is not recognized!", "File Error");
                throw new Exception("Format not recognized.");
            }
            
            //Set the order
            if(isLittleEndian) {
                inputBuffer.order(ByteOrder.LITTLE_ENDIAN);
            } else {
                inputBuffer.order(ByteOrder.BIG_ENDIAN);
            }
            
            //Next the first int is the number of surfaces in this file
            int numSurfaces = checkCount(inputBuffer.getInt(), NAME_BUFFER_SIZE, inputBuffer);
            data = new CompositeSurface[numSurfaces];
            
            //Next, read the view transformations into a float array
            values = new float[16];
            
            // The 16 floats are read to move past the view transform.
            for(int ctr = 0; ctr < values.length; ctr++) {
                values[ctr] = inputBuffer.getFloat();
            }
            
            //Loop through all surfaces, one by one, until they have all been read...
            for(int ctr = 0; ctr < numSurfaces; ctr++) {
                //Extract the surface name
                byte[] nameBytes = new byte[NAME_BUFFER_SIZE];
                inputBuffer.get(nameBytes);
                String name = new String(nameBytes);
                name = name.trim();
                
                //Grab the surface color
                float[] color = new float[3];
                color[0] = inputBuffer.getFloat();
                color[1] = inputBuffer.getFloat();
                color[2] = inputBuffer.getFloat();
                
                // An all-zero color is shown as white, the same default the writer uses for a null
                // color.
                if(color[0] == 0 && (color[0] == color[1]) && (color[1] == color[2])) {
                    color[0] = 1.0f;
                    color[1] = 1.0f;
                    color[2] = 1.0f;
                }
                
                //Next, grab the points...
                int numPoints = checkCount(inputBuffer.getInt(), 12, inputBuffer);
                int numPointValues = numPoints * 3;
                ByteBuffer pointsBufferByte = ByteBuffer.allocateDirect(numPointValues * 4);
                pointsBufferByte.order(ByteOrder.nativeOrder());
                FloatBuffer pointsBuffer = pointsBufferByte.asFloatBuffer();
                
                for(int ctrP = 0; ctrP < numPointValues; ctrP++) {
                    pointsBuffer.put(inputBuffer.getFloat());
                }
                
                //Next, do the same for the normals
                int numNormals = checkCount(inputBuffer.getInt(), 12, inputBuffer);
                int numNormalValues = numNormals * 3;
                ByteBuffer normalsBufferByte = ByteBuffer.allocateDirect(numNormalValues * 4);
                normalsBufferByte.order(ByteOrder.nativeOrder());
                FloatBuffer normalsBuffer = normalsBufferByte.asFloatBuffer();
                
                for(int ctrN = 0; ctrN < numNormalValues; ctrN++) {
                    normalsBuffer.put(inputBuffer.getFloat());
                }
                
                //Next, determine the length of the strips array
                int stripCountNum = inputBuffer.getInt();
                IntBuffer indicesBuffer = null;
                
                //Next, grab the strip count values that will be converted to an indices array
                if(stripCountNum > 0) {
                    int[] strips = new int[checkCount(stripCountNum, 4, inputBuffer)];
                    
                    for(int ctrI = 0; ctrI < strips.length; ctrI++) {
                        strips[ctrI] = inputBuffer.getInt();
                    }
                    
                    indicesBuffer = SurfaceUtils.convertStripCountsToIndices(strips);
                }
                
                //Have all components of the surface, now summarized into the data[] Surface array
                data[ctr] = new CompositeSurface(pointsBuffer, normalsBuffer, indicesBuffer, name, color);
                
                //Check for multiple scalars (or no scalars)
                boolean hasOverlays = true;
                
                //First, check if there is room for more input
                while(hasOverlays) {
                    if(inputBuffer.position() < inputBuffer.capacity()) {
                        //Next, check the magic number, to determine if the scalars should be read in...
                        byte[] overlayMagicNumber = new byte[SURFACE_OVERLAY_MAGIC_NUMBER.length];
                        inputBuffer.get(overlayMagicNumber);

                        for(int ctrM = 0; ctrM < SURFACE_OVERLAY_MAGIC_NUMBER.length; ctrM++) {
                            if(overlayMagicNumber[ctrM] != SURFACE_OVERLAY_MAGIC_NUMBER[ctrM]) {
                                inputBuffer.position(inputBuffer.position() - SURFACE_OVERLAY_MAGIC_NUMBER.length);
                                hasOverlays = false;
                                
                                break;
                            }
                        }
                    } else {
                        hasOverlays = false;
                    }
                    
                    if(hasOverlays) {
                        //Grab the scalar name
                        byte[] overlayNameBytes = new byte[NAME_BUFFER_SIZE];
                        inputBuffer.get(overlayNameBytes);

                        //Colormap name
                        byte[] nameBytes1 = new byte[NAME_BUFFER_SIZE];
                        inputBuffer.get(nameBytes1);
                        String overlayColorTableName = StringUtilities.convertToString(nameBytes1);

                        //Overlay alpha
                        int alpha = inputBuffer.getInt();
                        
                        //Overlay min/max
                        float min = inputBuffer.getFloat();
                        float max = inputBuffer.getFloat();

                        //Smoothing expand... not used
                        float se = inputBuffer.getFloat();

                        //Grab the scalars values and convert to a FloatBuffer
                        int numScalars = checkCount(inputBuffer.getInt(), 4, inputBuffer);
                        ByteBuffer scalarsBufferByte = ByteBuffer.allocateDirect(numScalars * 4);
                        scalarsBufferByte.order(ByteOrder.nativeOrder());
                        FloatBuffer scalarsBuffer = scalarsBufferByte.asFloatBuffer();

                        for(int ctrN = 0; ctrN < numScalars; ctrN++) {
                            scalarsBuffer.put(inputBuffer.getFloat());
                        }

                        //Make the surface overlay, add it to the surface
                        SurfaceOverlay so = new SurfaceOverlay(scalarsBuffer, min, max, overlayColorTableName);
                        so.setAlpha(alpha);
                        Vector<SurfaceOverlay> overlays = data[ctr].getSurfaceOverlays();
                        overlays.add(so);
                    }  //end of scalars reading block
                    
                }  //end of while loop (checking for multiple scalars)
                
            }  //end of surfaces loop
        } catch(Exception ex) {
            Mango.showErrorDialogStatic("Error importing file!  See console for more details.", "File Error");
            System.err.println(ex.getMessage());
            ex.printStackTrace();
        } finally {
            try {
                output.close();
            } catch (Exception ex) {
            }
            
            try {
                outputChannel.close();
            } catch (Exception ex) {
            }
        }
        
        return data;
    }
    
    /**
     * The byte size of one written shape is 8 (magic), 4 (point count), 64 (name), 12 (color) and
     * 12 per point. For example, 10 points with a color give 120 + 12 + 8 + 4 + 64 = 208 bytes.
     */
    protected int getNumBytes(Point3d[] points, float[] colorArray) {
        int totalBytes = 0;
        
        if(points != null) {
            totalBytes += points.length * 3 * 4;
        }
        
        if(colorArray != null) {
            totalBytes += 3 * 4;
        }
        
        totalBytes += 8;
        totalBytes += 4;
        totalBytes += NAME_BUFFER_SIZE;
        
        return totalBytes;
    }
    
    @Override
    public String getPluginName() {
        return FORMAT_NAME;
    }
    
    @Override
    public String getMinimumVersionSupported() {
        return null;
    }
    
    @Override
    public String getVersion() {
        return null;
    }
    
    @Override
    public boolean hasNewerVersion() {
        return false;
    }
    
    @Override
    public URL getPluginURL() {
        return null;
    }
    
    @Override
    public boolean isThisFormat(File file) {
        BufferedInputStream input = null;
        
        try {
            input = new BufferedInputStream(new FileInputStream(file));
            // A file shorter than 8 bytes leaves trailing zeros in the buffer, so it matches no
            // magic.
            byte[] magicNum = new byte[9];  //Only the first 8 bytes are compared
            input.read(magicNum);
            String magicNumStr = new String(magicNum, 0, 8);
            
            boolean is1_0 = magicNumStr.equals(new String(MAGIC_NUMBER_LITTLE)) || magicNumStr.equals(new String(MAGIC_NUMBER_BIG));
            boolean is1_1 = magicNumStr.equals(new String(MAGIC_NUMBER_LITTLE_1_1)) || magicNumStr.equals(new String(MAGIC_NUMBER_BIG_1_1));
            boolean is1_2 = magicNumStr.equals(new String(MAGIC_NUMBER_LITTLE_1_2)) || magicNumStr.equals(new String(MAGIC_NUMBER_BIG_1_2));
            boolean is1_3 = magicNumStr.equals(new String(MAGIC_NUMBER_LITTLE_1_3)) || magicNumStr.equals(new String(MAGIC_NUMBER_BIG_1_3));
            
            return is1_0 || is1_1 || is1_2 || is1_3;
        } catch(Exception ex) {
        } finally {
            try {
                input.close();
            } catch (Exception ex) {
            }
        }
        
        // Any read failure, including a missing file, counts as not this format.
        return false;
    }
    
    @Override
    public String getPreferredFileExtension() {
        return MangoFormat.EXTENSION;
    }
    
    @Deprecated
    public String getName() {
        return null;
    }
    
    /**
     * Shallow copy. The class holds no instance state, so copies share only the static byte-order
     * flag.
     */
    @Override
    public Object clone() {
        Object ob = null;
        
        try {
            ob = super.clone();
        } catch (Exception ex) {
        }
        
        return ob;
    }
    
    @Override
    public JPanel getOptionsPanel(Surface[] data, Shape[] shapes, SurfaceController controller) {
        return null;
    }
    
    @Override
    public JPanel getOptionsPanel(Surface[] data, Shape[] shapes, VolumeManager controller) {
        return null;
    }
    
    @Override
    public String getOptions() {
        return null;
    }
    
    @Override
    public void setOptions(String options) {
    }
    
    /**
     * The viewer passed must also be a ViewerController, as the program's slice viewer is.
     */
    @Override
    public Surface[] readSurfaceFile(File file, VolumeManager controller, Vector<Shape> shapes, boolean baseSurface) {
        return readSurfaceFile(file, (ViewerController)controller, shapes, baseSurface);
    }
    
    @Override
    public Surface[] readSurfaceHeader(File file, Vector<Shape> shapes) throws SurfaceFormatException {
        return new edu.garsalio.ric.mango.viewersurface.operations.io.formats.mango.MangoFormat().readSurfaceHeader(file, shapes);
    }
    
    /**
     * The viewer's surface manager must also be a SurfaceController, as the program's surface viewer is.
     */
    @Override
    public void writeSurfaceFile(File file, Surface[] surfaces, Shape[] shapes, VolumeManager controller) {
        writeSurfaceFile(file, surfaces, shapes, (SurfaceController)controller.getSurfaceManager());
    }
    
    /**
     * Rejects a count read from the file if it is negative or if count * bytesPerItem exceeds the
     * bytes left in the buffer. bytesPerItem is the least space one item can take, so this is a
     * lower-bound check. The product is done in long so large counts cannot wrap. For example,
     * 600000000 * 4 is 2.4e9, which would turn negative as an int and slip past the test. The
     * exception ends the read in the caller's catch block.
     */
    private static int checkCount(int count, int bytesPerItem, ByteBuffer buffer) throws Exception {
        if(count < 0 || (long)count * bytesPerItem > buffer.remaining()) {
            throw new Exception("Invalid element count in surface file.");
        }
        
        return count;
    }
    
    /**
     * Builds a row-major 4x4 transform that is identity apart from a translation in elements 3, 7
     * and 11. The translation lines up the recorded image with the base image now loaded. Each
     * image contributes origin-in-mm minus center-in-mm, and the transform moves by the difference
     * between the two.
     */
    private double[] makeWorldTransform(ViewerController controller, int xDim, int yDim, int zDim, double xSize, double ySize, double zSize, double xOrigin, double yOrigin, double zOrigin) {
        //First, determine the origin and center of the recorded image, in millimeters...
        double originX = xOrigin * xSize;
        double originY = yOrigin * ySize;
        double originZ = zOrigin * zSize;
        
        double centerX = (xDim * xSize) / 2;
        double centerY = (yDim * ySize) / 2;
        double centerZ = (zDim * zSize) / 2;
        
        double diffX = originX - centerX;
        double diffY = originY - centerY;
        double diffZ = originZ - centerZ;
        
        //Now calculate the origin and center of the base image that is loaded in Mango
        ImageDimensions id = controller.getMangoData().getBaseImage().getImageDimensions();
        VoxelDimensions vd = controller.getMangoData().getBaseImage().getVoxelDimensions();
        Coordinate baseOrigin = controller.getMangoData().getBaseImage().getOrigin();
        
        double centerBaseX = (id.getX() * vd.getXSize()) / 2;
        double centerBaseY = (id.getY() * vd.getYSize()) / 2;
        double centerBaseZ = (id.getZ() * vd.getZSize()) / 2;
        
        double originBaseX = baseOrigin.xDbl * vd.getXSize();
        double originBaseY = baseOrigin.yDbl * vd.getYSize();
        double originBaseZ = baseOrigin.zDbl * vd.getZSize();
        
        double baseDiffX = originBaseX - centerBaseX;
        double baseDiffY = originBaseY - centerBaseY;
        double baseDiffZ = originBaseZ - centerBaseZ;
        
        // Elements 0, 5, 10 and 15 form the diagonal, so there is no rotation or scale, only
        // translation.
        double[] worldXform = new double[16];
        worldXform[0] = 1.0;
        worldXform[5] = 1.0;
        worldXform[10] = 1.0;
        worldXform[15] = 1.0;
        // The x and z offsets are negated and y is not. For example, a recorded image 256 voxels
        // wide at 1.0 mm with origin 100 gives 100 - 128 = -28. A base image with origin at its
        // center gives 0. Element 3 is then -1 * (0 - (-28)) = -28.
        worldXform[3] = -1.0 * (baseDiffX - diffX);
        worldXform[7] = (baseDiffY - diffY);
        worldXform[11] = -1.0 * (baseDiffZ - diffZ);
        
        return worldXform;
    }
}
