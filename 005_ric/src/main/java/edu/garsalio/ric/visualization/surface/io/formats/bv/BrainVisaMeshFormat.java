/*
 * Converts one triangle surface between the viewer's in-memory buffers and a mesh file layout that
 * comes in a text form and a binary form tagged with its byte order. The options panel must be
 * built first. Its radio buttons pick which writer runs and its combo box picks the single surface
 * that is written, so writeSurfaceFile, getOptions and setOptions all depend on getOptionsPanel
 * having run. readSurfaceFile checks the leading bytes to choose between the binary reader and the
 * text tokenizer, and each reader returns a one-element array, or null after an error dialog. The
 * writers shift points by half the base image's physical extent and flip z, and the readers undo
 * this, so coordinates and triangle winding survive a write and read-back in the same form.
 */
package edu.garsalio.ric.visualization.surface.io.formats.bv;

import edu.garsalio.ric.mango.ViewerController;
import edu.garsalio.ric.mango.viewerslice.VolumeManager;
import edu.garsalio.ric.utilities.URLUtilities;
import edu.garsalio.ric.visualization.surface.SurfaceController;
import edu.garsalio.ric.visualization.surface.io.FloatIterator;
import edu.garsalio.ric.visualization.surface.io.IndexIterator;
import edu.garsalio.ric.visualization.surface.io.SurfaceData;
import edu.garsalio.ric.visualization.surface.io.SurfaceFormat;
import edu.garsalio.ric.visualization.surface.io.SurfaceFormatException;
import edu.garsalio.ric.visualization.surface.primitives.Shape;
import edu.garsalio.ric.visualization.surface.primitives.Surface;
import edu.garsalio.ric.volume.ImageDimensions;
import edu.garsalio.ric.volume.VoxelDimensions;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Reads and writes BrainVisa mesh files in text and binary form.
 */
public class BrainVisaMeshFormat implements SurfaceFormat{

    /**
     * Created and grouped by getOptionsPanel and null before that call; writeSurfaceFile writes
     * text when textButton is selected and binary otherwise.
     */
    private JRadioButton textButton;
    private JRadioButton binButton;

    /**
     * Rebuilt on each getOptionsPanel call from the surfaces passed in; both writers export only
     * its selected item, not the whole surfaces array.
     */
    private JComboBox volBox;

    /**
     * Five-byte marker for the text form; the detectors read nine bytes but compare only the first
     * five against this.
     */
    public static final byte[] MAGIC_NUMBER_ASCII = {97,115,99,105,105};

    /**
     * Nine-byte marker for big-endian binary files; a full nine-byte match makes readFormat use
     * big-endian order.
     */
    public static final byte[] MAGIC_NUMBER_BIG = {98,105,110,97,114,65,66,67,68};

    /**
     * Nine-byte marker for little-endian binary files; the binary writer emits whichever of the
     * two markers matches the native order it writes in.
     */
    public static final byte[] MAGIC_NUMBER_LITTLE = {98,105,110,97,114,68,67,66,65};

    /**
     * Four bytes written after an int length of 4 in the binary header and as its own line in the
     * text header; readFormat skips exactly four bytes here whatever length is stored.
     */
    public static final byte[] VOID = {86,79,73,68};

    /**
     * Shapes are ignored; the selected surface comes from volBox, so the panel must exist or this
     * throws NullPointerException.
     */
    @Override
    public void writeSurfaceFile(File file, Surface[] surfaces, Shape[] shapes, SurfaceController sc) throws SurfaceFormatException {
        if(textButton.isSelected()){
            writeAsciiFile(file, surfaces, shapes, sc);
        }else{
            writeBinaryFile(file, surfaces, shapes, sc);
        }
    }

    /**
     * Each call replaces the stored radio buttons and combo box, so later writes and option calls
     * use the most recently built panel; text is preselected.
     */
    @Override
    public JPanel getOptionsPanel(Surface[] surfaces, Shape[] shapes, SurfaceController sc) {

        volBox = new JComboBox(surfaces);

        JPanel leftPanel = new JPanel();
        leftPanel.setLayout(new BoxLayout(leftPanel, BoxLayout.X_AXIS));
        leftPanel.add(Box.createHorizontalStrut(4));
        leftPanel.add(new JLabel("Select Volume:"));
        leftPanel.add(volBox);
        leftPanel.add(Box.createHorizontalStrut(4));

        JPanel optionsPanel = new JPanel();

        textButton = new JRadioButton("Text");
        binButton = new JRadioButton("Binary");

        JLabel label = new JLabel("Select Format:");

        ButtonGroup group = new ButtonGroup();
        group.add(textButton);
        group.add(binButton);
        textButton.setSelected(true);

        optionsPanel.setLayout(new BoxLayout(optionsPanel, BoxLayout.X_AXIS));
        optionsPanel.add(Box.createHorizontalStrut(4));
        optionsPanel.add(label);
        optionsPanel.add(textButton);
        optionsPanel.add(binButton);
        optionsPanel.add(Box.createHorizontalStrut(4));

        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.add(leftPanel);
        mainPanel.add(optionsPanel);

        return mainPanel;
    }

    /**
     * Casts the manager to SurfaceController; a manager of any other type raises
     * ClassCastException here.
     */
    @Override
    public JPanel getOptionsPanel(Surface[] surfaces, Shape[] shapes, VolumeManager vm) {
        return getOptionsPanel(surfaces, shapes, (SurfaceController)vm.getSurfaceManager());
    }

    /**
     * Yields "Text=true" or "Text=false", which setOptions parses back.
     */
    @Override
    public String getOptions() {
        return "Text=" + textButton.isSelected();
    }

    /**
     * Parses whatever follows the first '='; with no '=' the index becomes 0 and the whole string
     * is parsed. Anything other than "true" (case ignored) selects binary, and the buttons must
     * already exist.
     */
    @Override
    public void setOptions(String options) {
        boolean value = Boolean.parseBoolean(options.substring(options.indexOf('=')+1));
        textButton.setSelected(value);
        binButton.setSelected(!value);
    }

    /**
     * The viewer's surface manager must also be a SurfaceController, as the program's surface viewer is.
     */
    @Override
    public void writeSurfaceFile(File file, Surface[] surfaces, Shape[] shapes, VolumeManager vm) throws SurfaceFormatException {
        writeSurfaceFile(file, surfaces, shapes, (SurfaceController)vm.getSurfaceManager());
    }

    /**
     * The viewer passed must also be a ViewerController, as the program's slice viewer is.
     */
    @Override
    public Surface[] readSurfaceFile(File file, VolumeManager vm, Vector<Shape> shapes, boolean flipSurface){
        // Casting the manager itself, not its surface manager, reaches the public reader below; a
        // non-ViewerController raises ClassCastException.
        return readSurfaceFile(file, (ViewerController)vm, shapes, flipSurface);
    }

    @Override
    public Surface[] readSurfaceHeader(File file, Vector<Shape> shapes) throws SurfaceFormatException {
        // Header reading is handed to a fresh instance of the same-named class in the
        // viewersurface formats package.
        return new edu.garsalio.ric.mango.viewersurface.operations.io.formats.bv.BrainVisaMeshFormat().readSurfaceHeader(file, shapes);
    }

    /**
     * Computed once at class load by comparing the names of the native and little-endian orders;
     * it picks both the binary writer's byte order and its marker.
     */
    public static boolean isLittleEndian =
            (ByteOrder.nativeOrder().toString()).
            equals(ByteOrder.LITTLE_ENDIAN.toString());

    public static final String EXTENSION = "mesh";
    public static final String NAME = "BrainVisa Mesh";
    /**
     * Written as a header field, and also used in pointsSize as the number of floats per point.
     */
    public static final int NUM_POLYGON_DIMS = 3;
    /**
     * Header fields for a single time step at index 0; readers skip both.
     */
    public static final int NUM_TIMEPOINTS = 1;
    public static final int CURRENT_TIMEPOINT = 0;
    public static final String VERSION = "1.1";
    /**
     * hasNewerVersion probes for this resource to decide whether an update exists.
     */
    public static final String VERSION_RESOURCE_ID = "http://plugins.example/mango/downloads/currentversion-bvbinary11";
    public static final String PLUGIN_URL = "http://plugins.example/mango/plugin_brainvisa_binary.html";
    public static final String MIN_MANGO_SUPPORTED = "3";

    /**
     * Writes a count-prefixed section each for points, normals, an empty texture and triangles
     * after a 29-byte header, all into one memory-mapped region sized up front.
     */
    private void writeBinaryFile(File file, Surface[] surfaces, Shape[] shapes, SurfaceController sc) throws SurfaceFormatException{

        Surface surface = (Surface)volBox.getSelectedItem();

        ImageDimensions id = sc.getViewerController().getMangoData().getBaseImage().getImageDimensions();
        VoxelDimensions vd = sc.getViewerController().getMangoData().getBaseImage().getVoxelDimensions();

        int xDim = id.getX();
        int yDim = id.getY();
        int zDim = id.getZ();

        float xSize = (float)vd.getXSize();
        float ySize = (float)vd.getYSize();
        float zSize = (float)vd.getZSize();

        // Half the physical extent per axis. A 256-voxel axis of 1.0-unit voxels gives 128, so a
        // point at x = -10 is written as 118.
        float xHalf = (xDim * xSize) / 2;
        float yHalf = (yDim * ySize) / 2;
        float zHalf = (zDim * zSize) / 2;

        int numPoints = surface.getNumPoints();
        int numTriangles = surface.getNumTriangles();

        FloatIterator pointsIterator = surface.getPointsIterator();
        FloatIterator normalsIterator = surface.getNormalsIterator();

        // Each section is its values plus a 4-byte count. With 100 points and 50 triangles: points
        // 1204, normals 1204, texture 4, indices 604, header 29, total 3045 bytes.
        int pointsSize = (numPoints * NUM_POLYGON_DIMS * 4) + 4;
        int normalsSize = pointsSize; //same size
        int textureSize = 4; //no data
        int numTextures = 0;
        int indicesSize = (numTriangles * 3 * 4) + 4;
        // Header total is 9 + 8 + 4 + 4 + 4 = 29 bytes; the points count belongs to pointsSize.
        int headerSize = 9; // magic number
        headerSize += 8; // void length and name
        headerSize += 4; // NUM_POLYGON_DIMS
        headerSize += 4; // NUM_TIMEPOINTS
        headerSize += 4; // CURRENT_TIMEPOINT

        RandomAccessFile output = null;
        FileChannel outputChannel = null;

        try{

            output = new RandomAccessFile(file,"rw");
            // Truncating first discards any older, longer content, so after mapping the file
            // length equals the mapped size.
            output.setLength(0);
            outputChannel = output.getChannel();
            outputChannel.position(outputChannel.size());

            // Mapping READ_WRITE past the end of the empty file extends it to the requested size;
            // the position set just above has no effect on this mapping, which always starts at 0.
            MappedByteBuffer outputBuffer = outputChannel.map(FileChannel.MapMode.READ_WRITE,
                    0,
                    headerSize + pointsSize + normalsSize + textureSize + indicesSize);

            // The buffer order must match the marker written next, so that readers choosing their
            // order from the marker decode the ints and floats correctly.
            if(isLittleEndian) outputBuffer.order(ByteOrder.LITTLE_ENDIAN);
            else outputBuffer.order(ByteOrder.BIG_ENDIAN);

            if(isLittleEndian) outputBuffer.put(MAGIC_NUMBER_LITTLE);
            else outputBuffer.put(MAGIC_NUMBER_BIG);
            // Length prefix of the four VOID bytes that follow.
            outputBuffer.putInt(4);
            outputBuffer.put(VOID);
            outputBuffer.putInt(NUM_POLYGON_DIMS);
            outputBuffer.putInt(NUM_TIMEPOINTS);
            outputBuffer.putInt(CURRENT_TIMEPOINT);
            // Points count, the first of the 4 bytes that pointsSize adds.
            outputBuffer.putInt(numPoints);

            //write POINTS
            int compIndex = 0;
            while(pointsIterator.hasNext()){
                float value = pointsIterator.next();
                // compIndex cycles 0, 1, 2 over each x, y, z. z becomes zHalf - z, so with zHalf =
                // 64 a z of 10 is stored as 54; readFormat applies the same formula to restore 10.
                if(compIndex == 0) value += xHalf;
                else if(compIndex == 1) value += yHalf;
                else if(compIndex == 2) value = (value - zHalf) * -1;
                outputBuffer.putFloat(value);
                compIndex++;
                compIndex %= 3;
            }

            // The normals count reuses numPoints, which assumes one normal per point, the same
            // assumption behind normalsSize.
            outputBuffer.putInt(numPoints);
            compIndex = 0;

            //write NORMALS
            while(normalsIterator.hasNext()){
                float value = normalsIterator.next();
                // Only the x component of each normal is negated in binary; readFormat negates x
                // again to restore it.
                if(compIndex == 0) value *= -1;
                outputBuffer.putFloat(value);
                compIndex++;
                compIndex %= 3;
            }
            
            //write TEXTURES
            outputBuffer.putInt(numTextures);

            //write INDICIES
            outputBuffer.putInt(numTriangles);

            // Each loop pass consumes three indices, so the iterator must yield a multiple of
            // three.
            IndexIterator indicesIterator = surface.getIndiciesIterator();

            while(indicesIterator.hasNext()){
                int p1 = indicesIterator.next();
                int p2 = indicesIterator.next();
                int p3 = indicesIterator.next();
                // Vertices are written in reverse order, which flips each triangle's winding; both
                // readers reverse them back.
                outputBuffer.putInt(p3);
                outputBuffer.putInt(p2);
                outputBuffer.putInt(p1);
            }

            // Pushes the mapped bytes to the file before the channel is closed.
            outputBuffer.force();

        }catch(Exception ex){
            throw new SurfaceFormatException(ex);
        }finally{
            // If the constructor failed, output is still null and the resulting
            // NullPointerException is swallowed, leaving the SurfaceFormatException above to
            // propagate.
            try{output.close();}catch(Exception ex){}
            try{outputChannel.close();}catch(Exception ex){}
        }

    }

    /**
     * Writes the same sections as the binary form as text: header lines, then each section as a
     * count followed by parenthesised comma-separated tuples.
     */
    private void writeAsciiFile(File file, Surface[] surfaces, Shape[] shapes, SurfaceController sc) throws SurfaceFormatException{

        Surface surface = (Surface)volBox.getSelectedItem();

        ImageDimensions id = sc.getViewerController().getMangoData().getBaseImage().getImageDimensions();
        VoxelDimensions vd = sc.getViewerController().getMangoData().getBaseImage().getVoxelDimensions();

        int xDim = id.getX();
        int yDim = id.getY();
        int zDim = id.getZ();

        float xSize = (float)vd.getXSize();
        float ySize = (float)vd.getYSize();
        float zSize = (float)vd.getZSize();

        float xHalf = (xDim * xSize) / 2;
        float yHalf = (yDim * ySize) / 2;
        float zHalf = (zDim * zSize) / 2;

        int numPoints = surface.getNumPoints();
        int numTriangles = surface.getNumTriangles();

        FloatIterator pointsIterator = surface.getPointsIterator();
        FloatIterator normalsIterator = surface.getNormalsIterator();

        PrintWriter writer = null;

        try{
            // FileWriter truncates or creates the file and uses the platform default charset.
            writer = new PrintWriter(new BufferedWriter(new FileWriter(file)));

            // Five header lines: marker, name, polygon size, timepoint count and current
            // timepoint.
            writer.println(new String(MAGIC_NUMBER_ASCII));
            writer.println(new String(VOID));
            writer.println(NUM_POLYGON_DIMS);
            writer.println(NUM_TIMEPOINTS);
            writer.println(CURRENT_TIMEPOINT);

            // The count and the tuples share one line, for example "2 (118.0,5.0,54.0) (...) ".
            writer.print(""+numPoints + " ");

            //write POINTS
            int compIndex = 0;
            while(pointsIterator.hasNext()){
                float value = pointsIterator.next();
                // Applies the same shift and z flip as the binary writer, formatted with
                // Float.toString.
                if(compIndex == 0) writer.print("(" + (value + xHalf) + ",");
                else if(compIndex == 1) writer.print("" + (value + yHalf)+ ",");
                else if(compIndex == 2) writer.print("" + ((value - zHalf) * -1) +") ");
                compIndex++;
                compIndex %= 3;
            }

            // println of "\n" ends the tuple line and adds a blank line before the next count.
            writer.println("\n");
            writer.print(""+numPoints + " ");
            compIndex = 0;

            //write NORMALS
            while(normalsIterator.hasNext()){
                float value = normalsIterator.next();
                // Text normals negate z, not x as the binary writer does; readAsciiFormat negates
                // z back, so each form restores its own normals.
                if(compIndex == 0) writer.print("(" + (value) + ",");
                else if(compIndex == 1) writer.print("" + (value)+ ",");
                else if(compIndex == 2) writer.print("" + (value * -1) +") ");
                compIndex++;
                compIndex %= 3;
            }

            writer.println("\n");
            // Texture count is always 0 and no texture values follow.
            writer.print("0");

            writer.println("\n");
            writer.print("" + numTriangles + " ");

            //write INDICIES
            IndexIterator indicesIterator = surface.getIndiciesIterator();

            while(indicesIterator.hasNext()){
                int p1 = indicesIterator.next();
                int p2 = indicesIterator.next();
                int p3 = indicesIterator.next();
                // Reversed vertex order, as in the binary writer, for example "(c,b,a) " for a
                // stored triangle a, b, c.
                writer.print("(" + (p3) + "," + (p2) + "," + p1 + ") ");
            }

            writer.println("\n");

        }catch(Exception ex){
            // Errors go to a dialog and the console and are thrown on, so the caller sees the write
            // fail.
            showErrorDialog("Error exporting file!  See console for more details.", "File Error");
            System.err.println(ex.getMessage());
            throw new SurfaceFormatException(ex);
        }finally{
            // If the writer was never created, close throws NullPointerException and only this
            // message is printed.
            try{writer.close();}catch(Exception ex){System.err.println("BrainVisaTextFormat.writeFormat(): close error");}
        }
    }

    /**
     * Reads the first nine bytes to tell text from binary and the binary byte order, then hands
     * the whole file to the matching reader. If no marker matches or the probe fails, both flags
     * stay false and the file is read as big-endian binary.
     */
    public Surface[] readSurfaceFile(File file, ViewerController vc, Vector<Shape> shapes, boolean flipSurface){

        ImageDimensions id = vc.getMangoData().getBaseImage().getImageDimensions();
        VoxelDimensions vd = vc.getMangoData().getBaseImage().getVoxelDimensions();

        boolean isLittle = false;
        boolean isAscii = false;

        BufferedInputStream input = null;
        try{

            input = new BufferedInputStream(new FileInputStream(file));

            byte[] magicNum = new byte[9];

            input.read(magicNum);


            // Only five bytes are compared because the text marker is shorter than the binary
            // ones.
            if(new String(magicNum, 0, 5).equals(new String(MAGIC_NUMBER_ASCII))){
                isAscii = true;
            }else if(new String(magicNum).equals(new String(MAGIC_NUMBER_BIG))){
                isLittle = false;
            }else if(new String(magicNum).equals(new String(MAGIC_NUMBER_LITTLE))){
                isLittle = true;
            }

        }catch(Exception ex){
            System.err.println(ex.getMessage());
        }finally{
            try{input.close();}catch(Exception ex){}
        }

        if(isAscii) return readAsciiFormat(file, isLittle, id, vd);
        else return readFormat(file, isLittle, id, vd);

    }

    /**
     * Walks the fixed binary layout with absolute and relative reads, converts each section into
     * native-order direct buffers, and bounds each count against the bytes left so that a bad
     * count cannot force a huge allocation.
     */
    private Surface[] readFormat(File file, boolean isLittle, ImageDimensions id, VoxelDimensions vd){

        Surface[] sd = null;

        RandomAccessFile output = null;
        FileChannel outputChannel = null;
        int ctr = 0;

        try{

            int xDim = id.getX();
            int yDim = id.getY();
            int zDim = id.getZ();

            float xSize = (float)vd.getXSize();
            float ySize = (float)vd.getYSize();
            float zSize = (float)vd.getZSize();

            float xHalf = (xDim * xSize) / 2;
            float yHalf = (yDim * ySize) / 2;
            float zHalf = (zDim * zSize) / 2;

            output = new RandomAccessFile(file,"r");
            outputChannel = output.getChannel();
            // Moving the channel position does not affect the map call, which always starts at
            // offset 0.
            outputChannel.position(outputChannel.size());

            // Maps the whole file read-only; the order set next governs every getInt and getFloat.
            MappedByteBuffer inputBuffer = outputChannel.map(FileChannel.MapMode.READ_ONLY,
                    0,
                    file.length());

            if(isLittle) inputBuffer.order(ByteOrder.LITTLE_ENDIAN);
            else inputBuffer.order(ByteOrder.BIG_ENDIAN);

            // Skips the nine-byte marker; both binary markers have this length.
            inputBuffer.position(MAGIC_NUMBER_BIG.length+ctr);
            ctr += MAGIC_NUMBER_BIG.length;

            inputBuffer.getInt();// length of VOID
            ctr += 4;

            // Position 9 + 4 + 4 = 17: the stored VOID length is read but ignored, and four bytes
            // are always skipped.
            inputBuffer.position(VOID.length+ctr);

            // The three header ints are read only to advance to the points count at byte 29.
            inputBuffer.getInt();// NUM_POLYGON_DIMS
            inputBuffer.getInt();// NUM_TIMEPOINTS
            inputBuffer.getInt();// CURRENT_TIMEPOINT

        //store points
            int numPoints = inputBuffer.getInt();
            // Each point needs three 4-byte values. With 1200 bytes remaining, 300 values fit, so
            // counts above 100 or below 0 throw IOException.
            checkCount(numPoints, inputBuffer.remaining() / 4);
            int numPointValues = numPoints * 3;

            ByteBuffer pointsBufferByte = ByteBuffer.allocateDirect(numPointValues * 4);
            pointsBufferByte.order(ByteOrder.nativeOrder());
            FloatBuffer pointsBuffer = pointsBufferByte.asFloatBuffer();

            // ctrP steps by 3, so the loop runs once per point and reads x, y and z each time.
            for(int ctrP = 0; ctrP < numPointValues; ctrP+=3){
                float valX = inputBuffer.getFloat();
                float valY = inputBuffer.getFloat();
                float valZ = inputBuffer.getFloat();

                // Inverse of the writer: x and y lose the half extent, and z goes through the
                // self-inverse zHalf - z. A stored x of 118 with xHalf 128 gives -10.
                pointsBuffer.put(valX - xHalf);
                pointsBuffer.put(valY - yHalf);
                pointsBuffer.put((valZ - zHalf) * -1);
            }

        //store normals
            int numNormals = inputBuffer.getInt();
            checkCount(numNormals, inputBuffer.remaining() / 4);
            int numNormalValues = numNormals * 3;

            ByteBuffer normalsBufferByte = ByteBuffer.allocateDirect(numNormalValues * 4);
            normalsBufferByte.order(ByteOrder.nativeOrder());
            FloatBuffer normalsBuffer = normalsBufferByte.asFloatBuffer();

            for(int ctrN = 0; ctrN < numNormalValues; ctrN+=3){

                float valX = inputBuffer.getFloat();
                float valY = inputBuffer.getFloat();
                float valZ = inputBuffer.getFloat();

                // Negating x undoes the binary writer's flip of the normal's x component.
                normalsBuffer.put(-valX);
                normalsBuffer.put(valY);
                normalsBuffer.put(valZ);
            }

        //store texture
            inputBuffer.getInt();

            //no texture data
        //store indicies
            int numIndices = inputBuffer.getInt();
            // numIndices is a triangle count, so the check requires three ints per triangle to
            // remain.
            checkCount(numIndices, inputBuffer.remaining() / 4);

            ByteBuffer indicesBufferByte = ByteBuffer.allocateDirect(numIndices * 3 * 4);
            indicesBufferByte.order(ByteOrder.nativeOrder());
            IntBuffer indicesBuffer = indicesBufferByte.asIntBuffer();

            for(int ctr2 = 0; ctr2 < numIndices; ctr2++){

                int p1 = inputBuffer.getInt();
                int p2 = inputBuffer.getInt();
                int p3 = inputBuffer.getInt();

                // Restores the winding order the writers reversed.
                indicesBuffer.put(p3);
                indicesBuffer.put(p2);
                indicesBuffer.put(p1);
            }

            sd = new Surface[1];

            // The surface is always named "Surface", and buffer positions are left at the end of
            // the data written.
            sd[0] = new SurfaceData("Surface", "", pointsBuffer, normalsBuffer, indicesBuffer);

        }catch(Exception ex){
            // Any failure, including a rejected count or a buffer underflow, is reported and
            // leaves sd null for the caller.
            System.err.println(ex.getMessage());
            ex.printStackTrace();
            showErrorDialog("Error importing file!  See console for more details.", "File Error");
        }finally{
            try{output.close();}catch(Exception ex){}
            try{outputChannel.close();}catch(Exception ex){}
        }
        return sd;
    }

    /**
     * Parses the text form as a stream of tokens driven by a chain of flags. Each flag marks a
     * section as done, and a numeric token that finds its section full falls through to the next
     * section. The isLittle parameter is not used here.
     */
    private Surface[] readAsciiFormat(File file, boolean isLittle, ImageDimensions id, VoxelDimensions vd){
        
        Surface[] sd = null;

        BufferedInputStream reader = null;
        try{

            int xDim = id.getX();
            int yDim = id.getY();
            int zDim = id.getZ();

            float xSize = (float)vd.getXSize();
            float ySize = (float)vd.getYSize();
            float zSize = (float)vd.getZSize();

            float xHalf = (xDim * xSize) / 2;
            float yHalf = (yDim * ySize) / 2;
            float zHalf = (zDim * zSize) / 2;


                reader = new BufferedInputStream(new FileInputStream(file));

                // The file is read in 256-byte chunks, so a number may be split across two reads.
                byte[] buffer = new byte[256];
                String magicNumberAscii =new String(MAGIC_NUMBER_ASCII);
                String voidString = new String(VOID);

                int compIndex = 0;
                int numPoints = 0;
                int numPointValues = 0;
                int numNormals = 0;
                int numNormalValues = 0;
                int numIndices = 0;
                int numIndexValues = 0;
                int pointsIndex = 0;
                int normalsIndex = 0;
                int indicesIndex = 0;

                // Sections are consumed in file order: marker, name, three header numbers, points,
                // normals, texture count, triangles. Despite their names, the NotFound flags
                // become true once their item has been seen.
                boolean finishedPoints = false;
                boolean foundPointNum = false;
                boolean finishedNormals = false;
                boolean foundNormalNum = false;
                boolean finishedTexture = false;
                boolean finishedIndices = false;
                boolean foundIndicesNum = false;
                boolean asciiNotFound = false;
                boolean voidNotFound = false;
                boolean numParamtersNotFound = false;
                boolean numTimepointsNotFound = false;
                boolean currentTimepointNotFound = false;

                FloatBuffer pointsBuffer = null;
                IntBuffer indicesBuffer = null;
                FloatBuffer normalsBuffer = null;

                int bytesRead = reader.read(buffer);
                String currentToken ="";

                while(bytesRead != -1){

                    //to handle getting partial tokens
                    StringTokenizer myTokenizer = new StringTokenizer(currentToken + new String(buffer, 0, bytesRead), ",() \t\n\r\f", true);
                    // A chunk with no tokens at all only reads the next chunk.
                    if (!myTokenizer.hasMoreTokens()){
                        bytesRead = reader.read(buffer);
                        continue;
                    }
                    currentToken = myTokenizer.nextToken();

                    // The loop needs another token after currentToken, so the last token of each
                    // chunk is left unprocessed and prepended to the next chunk. A number split as
                    // "12." and "5" is rejoined as "12.5".
                    while (myTokenizer.hasMoreTokens()) {

                        try{

                            // Delimiters are returned as tokens because the tokenizer keeps them,
                            // so they are skipped here one by one.
                            if(currentToken.equals(",") || currentToken.equals("(") || currentToken.equals(")") ||
                                    currentToken.equals("\t") || currentToken.equals("\n") || currentToken.equals("\r") ||
                                    currentToken.equals("\f") || currentToken.equals(" ")){
                                currentToken = myTokenizer.nextToken();
                                continue;
                            }

                            // Tokens are skipped until one equals the marker, so text before it is
                            // ignored.
                            if(!asciiNotFound){
                                asciiNotFound = currentToken.equals(magicNumberAscii);
                                currentToken = myTokenizer.nextToken();
                                continue;
                            }

                            // The name is located the same way, by skipping tokens until one
                            // equals it.
                            if(!voidNotFound){
                                voidNotFound = currentToken.equals(voidString);
                                currentToken = myTokenizer.nextToken();
                                continue;
                            }

                            // A non-numeric token throws NumberFormatException, which the empty
                            // catch below swallows before moving to the next token.
                            float value = Float.parseFloat(currentToken);

                            // The three header numbers are counted and discarded.
                            if(!numParamtersNotFound){
                                numParamtersNotFound = true;
                                currentToken = myTokenizer.nextToken();
                                continue;
                            }

                            if(!numTimepointsNotFound){
                                numTimepointsNotFound = true;
                                currentToken = myTokenizer.nextToken();
                                continue;
                            }

                            if(!currentTimepointNotFound){
                                currentTimepointNotFound = true;
                                currentToken = myTokenizer.nextToken();
                                continue;
                            }

                            //points
                            if(!finishedPoints){

                                if(!foundPointNum){

                                    numPoints = (int)value;
                                    // Text counts are bounded by the file size in bytes, since
                                    // each value needs at least one character; for example, a
                                    // 3000-byte file allows at most 1000 points.
                                    checkCount(numPoints, file.length());
                                    numPointValues = numPoints * 3;

                                    ByteBuffer pointsBufferByte = ByteBuffer.allocateDirect(numPointValues * 4);
                                    pointsBufferByte.order(ByteOrder.nativeOrder());
                                    pointsBuffer = pointsBufferByte.asFloatBuffer();

                                    foundPointNum = true;
                                    currentToken = myTokenizer.nextToken();
                                    continue;
                                }

                                // compIndex was 0 at the start, so values cycle x, y, z with the
                                // same inverse transform as readFormat. Once the buffer is full,
                                // the current token is the normals count and falls into the next
                                // block.
                                if(pointsIndex < numPointValues){

                                    if(compIndex == 0) value = value - xHalf;
                                    else if(compIndex == 1) value = value - yHalf;
                                    else if(compIndex == 2) value = (value - zHalf) * -1;

                                    pointsBuffer.put(value);

                                    pointsIndex++;
                                    compIndex++;
                                    compIndex %= 3;
                                    currentToken = myTokenizer.nextToken();
                                    continue;
                                }else finishedPoints = true;
                            }

                            //normals
                            if(!finishedNormals){

                                // compIndex is reset in case the points did not end on a whole
                                // tuple.
                                if(!foundNormalNum){
                                    numNormals = (int)value;
                                    checkCount(numNormals, file.length());
                                    numNormalValues = numNormals * 3;

                                    ByteBuffer normalsBufferByte = ByteBuffer.allocateDirect(numNormalValues * 4);
                                    normalsBufferByte.order(ByteOrder.nativeOrder());
                                    normalsBuffer = normalsBufferByte.asFloatBuffer();

                                    compIndex = 0;
                                    foundNormalNum = true;
                                    currentToken = myTokenizer.nextToken();
                                    continue;
                                }

                                if(normalsIndex < numNormalValues){

                                    // Negating z undoes the text writer's flip of the normal's z
                                    // component.
                                    if(compIndex == 2) value = value * -1;

                                    normalsBuffer.put(value);

                                    normalsIndex++;
                                    compIndex++;
                                    compIndex %= 3;
                                    currentToken = myTokenizer.nextToken();
                                    continue;
                                }else finishedNormals = true;
                            }

                            //texture
                            if(!finishedTexture){

                                // The token that arrives here is the one that found the normals
                                // full, which is the texture count; it is discarded.
                                finishedTexture = true;
                                currentToken = myTokenizer.nextToken();
                                continue;
                            }

                            //indicies
                            if(!finishedIndices){

                                if(!foundIndicesNum){

                                    // The count is of triangles, so the buffer holds three ints
                                    // per triangle.
                                    numIndices = (int)value;
                                    checkCount(numIndices, file.length());
                                    numIndexValues = numIndices * 3;

                                    ByteBuffer indicesByteBuffer = ByteBuffer.allocateDirect(numIndexValues * 4);
                                    indicesByteBuffer.order(ByteOrder.nativeOrder());
                                    indicesBuffer = indicesByteBuffer.asIntBuffer();

                                    foundIndicesNum = true;
                                    compIndex = 0;
                                    currentToken = myTokenizer.nextToken();
                                    continue;
                                }


                                // This block has no continue, so it reaches the shared nextToken
                                // call below.
                                if(indicesIndex < numIndexValues){

                                    // Absolute puts reverse each triple in place. The values a, b,
                                    // c arriving at indices 0, 1, 2 land at 2, 1, 0, so the buffer
                                    // holds c, b, a, undoing the writer's reversal. These puts
                                    // leave the buffer position at 0.
                                    int indicesIndexTrue = indicesIndex;

                                    if(compIndex == 0) indicesIndexTrue +=2;
                                    else if(compIndex == 2)indicesIndexTrue -=2;

                                    indicesBuffer.put(indicesIndexTrue, (int)value);

                                    indicesIndex++;
                                    compIndex++;
                                    compIndex %= 3;
                                }else finishedIndices = true;
                            }

                        }catch(IOException ex){
                            // IOException, thrown by checkCount, is rethrown so that an invalid
                            // count aborts the read instead of being skipped like a bad token.
                            throw ex;
                        }catch(Exception ex){}

                        // Shared advance for tokens that neither continued nor threw, including
                        // swallowed parse failures and index values.
                        currentToken = myTokenizer.nextToken();
                    }
                    
                    // Reads the next chunk; the carried currentToken is prepended on the next
                    // pass.
                    bytesRead = reader.read(buffer);
                }

                // A buffer whose section count never appeared stays null and is passed to
                // SurfaceData as null.
                sd = new Surface[1];

                sd[0] = new SurfaceData("Surface", "", pointsBuffer, normalsBuffer, indicesBuffer);

        }catch(Exception ex){
            // Reached on an I/O error or a rejected count; shows the dialog and returns null.
            showErrorDialog("Error importing file!  See console for more details.", "File Error");
            System.err.println(ex.getMessage());
            ex.printStackTrace();
        }finally{
            try{reader.close();}catch(Exception ex){}
        }
        return sd;
    }

    /**
     * Rejects negative counts and counts whose three values per element exceed the available
     * values. The widening to long keeps count * 3 from overflowing int.
     */
    private static void checkCount(int count, long availableValues) throws IOException{
        if(count < 0 || (long)count * 3 > availableValues){
            throw new IOException("Invalid element count: " + count);
        }
    }

    /**
     * Accepts a file whose first nine bytes match either binary marker, or whose first five bytes
     * match the text marker; an open or read failure leaves false.
     */
    @Override
    public boolean isThisFormat(File file) {

        boolean isThisFormat = false;

        BufferedInputStream input = null;
        try{

            input = new BufferedInputStream(new FileInputStream(file));

            byte[] magicNum = new byte[9];

            input.read(magicNum);

            if(new String(magicNum).equals(new String(MAGIC_NUMBER_BIG))){
                isThisFormat = true;
            }else if(new String(magicNum).equals(new String(MAGIC_NUMBER_LITTLE))){
                isThisFormat = true;
            }else if(new String(magicNum, 0, 5).equals(new String(MAGIC_NUMBER_ASCII))){
                isThisFormat = true;
            }else{
                isThisFormat = false;
            }

        }catch(Exception ex){
            System.err.println(ex.getMessage());
        }finally{
            try{input.close();}catch(Exception ex){}
        }

        return isThisFormat;
    }

    /**
     * Shallow copy via Object.clone that shares the Swing fields with the original; returns null
     * if super.clone throws.
     */
    @Override
    public Object clone(){
        Object ob = null;
        try{
            ob = super.clone();
        }catch(Exception ex){}
        return ob;
    }

    @Deprecated
    public String getName(){
        return NAME;
    }

    public String getPreferredFileExtension(){
        return EXTENSION;
    }

    public String getMinimumVersionSupported(){
        return MIN_MANGO_SUPPORTED;
    }

    @Override
    public String getPluginName() {
        return NAME;
    }

    @Override
    public URL getPluginURL() {
        // Returns null if PLUGIN_URL cannot be parsed as a URL.
        URL pluginURL = null;
        try{
            pluginURL = new URL(PLUGIN_URL);
        }catch(MalformedURLException e){

        }
        return pluginURL;
    }

    @Override
    public String getVersion() {
        return VERSION;
    }

    /**
     * Returns false if the base host is unreachable. Otherwise it reports a newer version only
     * when the version resource for this release no longer exists, and any failure while checking
     * that resource gives false.
     */
    @Override
    public boolean hasNewerVersion() {

        //if can't get first URL, then no web connection
        try{
            if(!URLUtilities.urlExists("http://plugins.example/mango/")) return false;
        } catch (Exception e) {
            //FALL-THROUGH
        }

        try{
            if(!URLUtilities.urlExists(VERSION_RESOURCE_ID)) return true;
        } catch (Exception e) {
            return false;
        }

        return false;
    }

    public static void showErrorDialog(String message, String place){
        // A null parent centres the warning on a default frame; two spaces are appended to the
        // message.
        JOptionPane.showMessageDialog(null, message + "  ", place, JOptionPane.WARNING_MESSAGE);
    }
}
