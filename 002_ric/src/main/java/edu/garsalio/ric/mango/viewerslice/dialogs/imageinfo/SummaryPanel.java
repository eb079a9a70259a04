/*
 * Builds a read-only text summary of a loaded volume: its source files, their location and
 * permissions, file size, dimensions, series range, voxel and timing sizes, byte type, orientation
 * and per-slice identifiers. The constructor stores the viewer, the loaded URI and the volume,
 * then calls createPanel once to fill a single JTextArea, which getTextArea exposes. Lines are
 * appended top to bottom, so the order of the sections follows the order of the calls.
 */
package edu.garsalio.ric.mango.viewerslice.dialogs.imageinfo;

import edu.garsalio.ric.mango.components.MangoNumberFormatter;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.utilities.FileUtilities;
import edu.garsalio.ric.utilities.StringUtilities;
import edu.garsalio.ric.volume.ImageDimensions;
import edu.garsalio.ric.volume.ImageType;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VoxelDimensions;
import edu.garsalio.ric.volume.formats.nifti.NIFTI;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.io.File;
import java.net.URI;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTextArea;

public class SummaryPanel extends JPanel {

    /**
     * Assigned in createPanel, which the constructor always calls, so getTextArea returns a
     * non-null area once construction finishes.
     */
    private JTextArea message;
    private final MangoNumberFormatter formatter = new MangoNumberFormatter();
    private final URI uriLoaded;
    private final SliceViewer viewer;
    private final Volume volume;

    private static final long serialVersionUID = 1L;
    
    public static final Font HELP_FONT = new Font("SansSerif", Font.PLAIN, 12);
    /**
     * Passed to setColumns; a count of zero means no column count is used for the area's preferred
     * width.
     */
    public static final int NUM_COLS = 0;
    public static final String TEXT_TO = " x ";
    
    protected SummaryPanel(SliceViewer viewer, URI uriLoaded, Volume volume) {
        this.viewer = viewer;
        this.volume = volume;
        this.uriLoaded = uriLoaded;
        createPanel();
    }

    public JTextArea getTextArea() {
        return message;
    }

    private void createPanel() {
        URI uri = uriLoaded;
        // if this is a multivolume series, we must get the URI 
        URI uriImage = volume.getImageFile();
        boolean isMultiFile = volume.getMultiImageFiles() != null;

        // Starts true when no loaded URI was given or it equals the volume's image file; a true
        // value prints one "Filename" line instead of separate header and image lines.
        boolean isSameFile = (uri == null || uri.equals(uriImage));
        // For a multi-file series the first entry becomes the image URI. If the loaded URI is any
        // file of the series, uri is also switched to that first entry. For example, loading the
        // third of five files sets both uri and uriImage to uris[0] and sets isSameFile to true.
        if (isMultiFile) {
            URI[] uris = volume.getMultiImageFiles();
            if (uris != null && uris.length > 0 && uris[0] != null) {
                uriImage = uris[0];
                for (URI uri2 : uris) {
                    if (uri != null && uri.equals(uri2)) {
                        isSameFile = true;
                        uri = uriImage;
                        break;
                    }
                }
            }
        }
        boolean isFile = FileUtilities.uriIsFile(uri);
        boolean fileExists = isFile && FileUtilities.exists(uri);
        
        // A volume with no recorded header type whose file exists is treated as a raw image, and
        // is reported with no header filename.
        boolean isRawImageOpen = (volume.getLoadedHeaderType() == null && fileExists);
        boolean isTempImage = viewer.isTempImage();
        boolean isVariableSpacing = volume.isVariableSliceSpacing();
        boolean isVariableTiming = volume.isVariableVolumeTiming();

        byte[] hdrExt = volume.getExtension();
        boolean hasExtension = (hdrExt != null);

        message = new JTextArea();
        message.setLineWrap(true);
        message.setColumns(NUM_COLS);
        message.setEditable(false);
        message.setFont(HELP_FONT);
        message.setSize(ImageInfoDialog.START_SIZE.width - 50, ImageInfoDialog.START_SIZE.height - 50);
        long imageFileSize = 0;

        // The length is read from uriImage's path but is only attempted when uri's file exists;
        // otherwise the size stays 0.
        if (fileExists) {
            imageFileSize = new File(uriImage.getPath()).length();
        }

        // A temporary image that is not a raw open gets a single placeholder line and no location
        // or privilege lines.
        if (isTempImage && !isRawImageOpen) {
            message.append("Name: (No loaded file.)\n");
        } else {
            if (isRawImageOpen) {
                message.append("Header Filename: (No loaded header.)\n");
                message.append("Image Filename: " + FileUtilities.getName(uriImage) + "\n");
            } else if (isSameFile) {
                message.append("Filename: " + FileUtilities.getName(uri) + "\n");
            } else {
                message.append("Header Filename: " + FileUtilities.getName(uri) + "\n");
                message.append("Image Filename: " + FileUtilities.getName(uriImage) + "\n");
            }
            // WRITE is listed only when the file is writable and the volume does not forbid
            // overwriting. In applet mode, or when the URI is not a file, a Location line and a
            // fixed READ are shown instead.
            if (isFile && ! (viewer.getMango().isApplet())) {
                message.append("Working Directory: " + FileUtilities.getParent(uri) + "\n");
                message.append("File Privileges: "
                        + ((FileUtilities.canRead(uri))  ? "READ " : "")
                        + ((FileUtilities.canWrite(uri) && !volume.cannotBeOverwritten()) ? "WRITE " : "") + "\n");
            } else { // Mango is in applet mode or URI not a file
                message.append("Location: " + FileUtilities.getParent(uri) + "\n");
                message.append("File Privileges: READ\n");
            }
        }
        // The size line is left out for multi-file series and whenever the size is zero.
        if (!isMultiFile && imageFileSize > 0) {
            String imageFileSizeString = StringUtilities.makeNiceFileSizeString(imageFileSize);
            message.append("File Size: " + imageFileSizeString + "\n");
        }
        message.append("\n");

        // The first three letters of the orientation string label the column, row and slice axes,
        // so that string must be at least three characters long.
        String orientationStr = volume.getOrientationString().substring(0, 3);
        ImageDimensions id = volume.getImageDimensions();
        message.append("Image Dimensions (" + orientationStr.charAt(0) + ", " + orientationStr.charAt(1) + ", " + orientationStr.charAt(2) +
                "): " + id.getCols() + TEXT_TO + id.getRows() + TEXT_TO + id.getSlices() + (isVariableSpacing ? " (resized)\n" : "\n"));
        VoxelDimensions vd = volume.getVoxelDimensions();
        String spaceSizeStr = NIFTI.getNiftiUnitString(volume.getVoxelDimensions().getSpatialUnit());
        // A unit string equal to the first entry of UNIT_STRING is shown as unknown.
        if (spaceSizeStr.equals(VoxelDimensions.UNIT_STRING[0])) spaceSizeStr = "(Unit Unknown)";
        // Indices are shown 1-based. For a single point with offset 4, the text reads "Loaded 5 to
        // 5"; for a subset with offset 4 and range 10, it reads "Loaded 5 to 14". Only these two
        // branches end with a blank line.
        if (volume.isLoadedSeriesAsSinglePoint()) {
            message.append("Series Length: " + volume.getSeriesOffsetOriginalRange() + " (Loaded " 
                    + (volume.getSeriesOffset()+1) + " to " + (volume.getSeriesOffset()+1) + ")\n\n");
        } else if (volume.isLoadedSeriesAsSubset()) {
            message.append("Series Length: " + volume.getSeriesOffsetOriginalRange() + " (Loaded " 
                    + (volume.getSeriesOffset()+1) + " to " + (volume.getSeriesOffset()+1+volume.getSeriesOffsetRange()-1) + ")\n\n");
        } else {
            message.append("Series Length: " + (volume.getNumTimepoints())  + "\n");
        }
        message.append("Voxel Dimensions (" + orientationStr.charAt(0) + ", " + orientationStr.charAt(1) + ", " + orientationStr.charAt(2) +
                "): " + formatter.format(vd.getColSize(true)) + " x " 
                + formatter.format(vd.getRowSize(true)) + " x " + formatter.format(vd.getSliceThickness(true)) + " " + spaceSizeStr + 
                (isVariableSpacing ? "(variable)\n" : "\n") );
        String timeSizeStr = NIFTI.getNiftiUnitString(volume.getVoxelDimensions().getTemporalUnit());
        // The temporal unit is treated as unknown when its string matches the string for unit code
        // 0.
        if (timeSizeStr.equals(NIFTI.getNiftiUnitString(0))) timeSizeStr = "(Unit Unknown)"; 
        // The TR value is replaced by "(variable)" when volume timing varies.
        message.append("Size of Series Point: " + (isVariableTiming ? "(variable)" : formatter.format(volume.getVoxelDimensions().getTR())) + " " + timeSizeStr + "\n\n");
        ImageType it = volume.getImageType();
        // When a native type is set, the byte type, byte order and compression lines describe that
        // type instead of the loaded one.
        if (it.getNativeType() != null) it = it.getNativeType();
        message.append("Byte Type: " + it.getNumBytesPerVoxel() + "-Byte " + it.getByteTypeString() + "\n");
        // Byte order is only printed when a voxel spans more than one byte.
        if (it.getNumBytesPerVoxel() > 1) message.append("Byte Order: " + ((it.isLittleEndian()) ? "Little Endian" : "Big Endian") + "\n");
        message.append("Compression: " + ((volume.isCompressed()) ? it.getCompressionTypeString() : "None") + "\n");
        message.append("\n");
        message.append("Data Orientation: " + volume.getOrientationDescription() + "\n");
        message.append("\n");
        // The ID, date and notes are looked up for the slice currently shown in the viewer's slice
        // direction.
        message.append("Image ID: " + volume.getAllImageID(viewer.getSliceNumberInSliceDirection()) + "\n");
        message.append("Image Date: " + volume.getAllImageTime(viewer.getSliceNumberInSliceDirection()) + "\n");
        message.append("Notes: " + volume.getImageDescription(viewer.getSliceNumberInSliceDirection()) + "\n");
        if (hasExtension) {
            message.append("This image contains extension data.\n");
        }
        // Adds a 5-pixel empty margin on every side and a white background around the text.
        setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
        setBackground(Color.WHITE);
        add(message, BorderLayout.CENTER);        
    }
}
