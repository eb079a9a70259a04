/*
 * Builds a read-only text summary of a loaded image volume inside a white panel. The summary
 * covers file name, location and privileges, file size, dimensions, timepoints, voxel and
 * timepoint size, data type, compression, orientation, and scan ID, time and notes for the
 * viewer's current slice. The text is built once: the constructor stores the viewer, volume and
 * loaded URI and then calls createPanel, which writes every line into one JTextArea. Flags worked
 * out at the top of createPanel (multi-file, same-file, raw, temporary, DICOM) choose which
 * filename lines appear. getTextArea hands the finished text area to callers.
 */
package edu.garsalio.ric.mango;

import edu.garsalio.ric.utilities.DisplayNumberFormatter;
import edu.garsalio.ric.utilities.Utilities;
import edu.garsalio.ric.volume.ImageDimensions;
import edu.garsalio.ric.volume.ImageType;
import edu.garsalio.ric.volume.NIFTI;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VoxelDimensions;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.io.File;
import java.net.URI;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTextArea;

public class SummaryPanel extends JPanel {

    private MangoSliceViewer viewer;
    private Volume volume;
    private URI uriLoaded;
    private JTextArea message;
    /**
     * Formats the voxel sizes and the timepoint size (TR) so they read cleanly.
     */
    private DisplayNumberFormatter formatter = new DisplayNumberFormatter();
    public final static Font HELP_FONT = new Font("SansSerif", Font.PLAIN, 12);
    /**
     * With zero columns, the text area's preferred width does not come from a column count.
     */
    public final static int NUM_COLS = 0;
    private static final long serialVersionUID = 1L;

    public SummaryPanel(MangoSliceViewer viewer, URI uriLoaded, Volume volume) {

        this.viewer = viewer;
        this.volume = volume;
        this.uriLoaded = uriLoaded;

        // Must run after the three fields are set, because createPanel reads all of them.
        createPanel();

    }

    private void createPanel() {

        // Fixed at 0, so for a multi-file image the first file in the list is described.
        int currentSlice = 0;
        URI uri = uriLoaded;
        URI uriImage = volume.getImageFile();
        boolean isMultiFile = volume.getMultiImageFiles() != null;
        // True when no URI was passed or it is the image file itself; a single "Filename" line is
        // then enough instead of separate header and image lines.
        boolean isSameFile = (uri == null || uri.equals(uriImage));

        if (isMultiFile) {
            // This image is made up of multiple files.

            // Get the files.
            URI[] uris = volume.getMultiImageFiles();
            // Guards against an empty array or a null first entry before taking it as the image
            // file.
            if (uris != null && uris.length > currentSlice && uris[currentSlice] != null) {
                // Show the information of this file instead.
                uriImage = uris[currentSlice];

                // If the file loaded originally is part of Multi-slices, then show it.
                for (int ctr = 0; ctr < uris.length; ctr++) {
                    // If the loaded URI is any one of the slice files, it counts as the same file,
                    // and uri is moved to the first file. For example, with files a, b, c and b
                    // loaded, the name, directory and privileges describe a.
                    if (uri != null && uri.equals(uris[ctr])) {
                        isSameFile = true;
                        uri = uriImage;
                        break;
                    }
                }
            }

        }

        // Is this a DICOM image?
        boolean isDICOM = volume.isDICOM();
        // Is the image file a local file?
        boolean isFile = Utilities.URIisFile(uri);
        // Does the image file exist?
        boolean fileExists = isFile && Utilities.exists(uri);

        // header type 0: raw image without a header
        boolean isRawImageOpen = volume.getLoadedHeaderType() == 0 && fileExists;

        // A temporary image with no raw file open shows only a placeholder name.
        boolean isTempImage = viewer.isTempImage();

        boolean isVariableSpacing = viewer.getVolume().isVariableSliceSpacing();

        boolean isVariableTiming = viewer.getVolume().isVariableVolumeTiming();

        // Only whether extension bytes exist is reported, not their content.
        byte[] hdrExt = viewer.getVolume().getExtension();
        boolean hasExtension = hdrExt != null;

        // create the text area

        this.message = new JTextArea();

        message.setLineWrap(true);
        message.setColumns(NUM_COLS);
        message.setEditable(false);
        message.setFont(HELP_FONT);
        // Gives the text area a width 50 pixels narrower than the dialog's starting size, so line
        // wrapping has a width to work with.
        message.setSize(ImageInfoDialog.START_SIZE.width - 50, ImageInfoDialog.START_SIZE.height - 50);

        long imageFileSize = 0;

        // Size is read only for an existing local file. Any failure leaves 0, and the size line is
        // then left out.
        if (fileExists) {
            try {
                // Measures the image file, which differs from the loaded header file when they are
                // separate.
                imageFileSize = (new File(uriImage.getPath())).length();
            } catch (Exception ex) {
            }
        }

        // Display file info:

        if (isTempImage && !isRawImageOpen) {

            message.append("Name: (No loaded file.)\n");

        } else {
            // A raw image has no header, so the header line says so and only the image name is
            // real.
            if (isRawImageOpen) {

                message.append("Header Filename: " + "(No loaded header.)\n");
                message.append("Image Filename: " + Utilities.getName(uriImage) + "\n");

            } else {

                if (isDICOM) {
                    message.append("Name: " + getImageTitle(volume, uri) + "\n");
                } else {
                    if (isSameFile) {
                        message.append("Filename: " + Utilities.getName(uri) + "\n");
                    } else {
                        message.append("Header Filename: " + Utilities.getName(uri) + "\n");
                        message.append("Image Filename: " + Utilities.getName(uriImage) + "\n");
                    }
                }

            }

            // Local files outside applet mode show the directory and real permissions. WRITE also
            // needs the volume not to be marked as impossible to overwrite.
            if (isFile && !viewer.getMangoExecutive().isApplet()) {

                message.append("Working Directory: " + Utilities.getParent(uri) + "\n");
                message.append("File Privileges: " + (Utilities.canRead(uri) ? "READ " : "") + ((Utilities.canWrite(uri) && !volume.cannotBeOverwritten()) ? "WRITE " : "")
                        + "\n");

            } else {

                // Otherwise the location is shown only for public volumes, and privileges are
                // always READ.
                if (volume.isPublic()) {
                    message.append("Location: " + Utilities.getParent(uri) + "\n");
                }
                message.append("File Privileges: " + "READ\n");

            }

        }

        // Display file size:

        if (!isDICOM && !isMultiFile && imageFileSize > 0) {

            // Shown only for a single non-DICOM file, where one file length stands for the whole
            // image.
            String imageFileSizeString = Utilities.getSize(imageFileSize);
            message.append("File Size: " + imageFileSizeString + "\n");
        }

        message.append("\n");

        // Display volume info:

        String orientationStr = volume.getOrientationString().substring(0, 3); // ignore time direction
        ImageDimensions id = volume.getImageDimensions();

        // The three orientation characters label the columns, rows and slices in that order.
        // "(resized)" marks a volume with variable slice spacing.
        message.append("Image Dimensions (" + orientationStr.charAt(0) + ", " + orientationStr.charAt(1) + ", " + orientationStr.charAt(2) + "): " + id.getCols() + " x " + id.getRows() + " x " + id.getSlices() + (isVariableSpacing ? " (resized)\n" : "\n"));

        VoxelDimensions vd = volume.getVoxelDimensions();

        // The spatial unit code indexes the unit name table. When the name equals entry 0 of
        // VoxelDimensions.UNIT_STRING, a placeholder is shown instead.
        String spaceSizeStr = NIFTI.NIFTI_UNIT_STRING[volume.getVoxelDimensions().getSpatialUnit()];
        if (spaceSizeStr.equals(VoxelDimensions.UNIT_STRING[0])) {
            spaceSizeStr = "(Unit Unknown)";
        }

        // A partial load shows the full timepoint count plus the loaded span. For example, a range
        // starting at 5 with 10 timepoints loaded reads "Loaded 5 to 14".
        if (volume.isLoadedSingleTimepoint()) {
            message.append("Number of Timepoints: " + volume.getLoadedTimepointRangeFull() + " (Loaded " + volume.getLoadedSingleTimepoint() + " to " + volume.getLoadedSingleTimepoint() + ")\n\n");
        } else if (volume.isLoadedTimepointRange()) {
            message.append("Number of Timepoints: " + volume.getLoadedTimepointRangeFull() + " (Loaded " + volume.getLoadedTimepointRangeMin() + " to " + (volume.getLoadedTimepointRangeMin() + volume.getNumTimepoints() - 1) + ")\n\n");
        } else {
            message.append("Number of Timepoints: " + volume.getNumTimepoints() + "\n");
        }
        // The current timepoint is zero-based inside the volume, so 1 is added for display.
        message.append("Current Timepoint: " + (volume.getCurrentTimepoint() + 1) + "\n\n");

        message.append("Voxel Dimensions (" + orientationStr.charAt(0) + ", " + orientationStr.charAt(1) + ", " + orientationStr.charAt(2) + "): " + formatter.format(vd.getColSize(true)) + " x " + formatter.format(vd.getRowSize(true)) + " x " + formatter.format(vd.getSliceThickness(true)) + " " + spaceSizeStr + (isVariableSpacing ? "(variable)\n" : "\n"));

        String timeSizeStr = NIFTI.NIFTI_UNIT_STRING[volume.getVoxelDimensions().getTemporalUnit()];
        if (timeSizeStr.equals(NIFTI.NIFTI_UNIT_STRING[0])) {
            timeSizeStr = "(Unit Unknown)";
        }

        // The TR value is replaced by "(variable)" when the volume timing varies.
        message.append("Size of Timepoint: " + (isVariableTiming ? "(variable)" : formatter.format(volume.getVoxelDimensions().getTR())) + " " + timeSizeStr + "\n\n");

        ImageType it = volume.getImageType();

        message.append("Byte Type: " + it.getNumBytesPerVoxel() + "-Byte " + it.getByteTypeString() + "\n");
        // Byte order matters only when a voxel spans more than one byte.
        if (it.getNumBytesPerVoxel() > 1) {
            message.append("Byte Order: " + (it.isLittleEndian() ? "Little Endian" : "Big Endian") + "\n");
        }
        // Reported as compressed if either the header or the image data is compressed.
        message.append("Compressed: " + ((volume.isUsingHeaderCompression() || volume.isUsingImageCompression()) ? "Yes" : "No") + "\n");

        message.append("\n");

        String orientationDescription = volume.getOrientationDescription();

        message.append("Data Orientation: " + orientationDescription + "\n");

        message.append("\n");

        // Scan ID, time and notes are taken at the viewer's current slice number in the slice
        // direction.
        message.append("Scan ID: " + volume.getAllImageID(viewer.getSliceNumberInSliceDirection()) + "\n");

        message.append("Scan Time: " + volume.getAllImageTime(viewer.getSliceNumberInSliceDirection()) + "\n");

        message.append("Notes: " + volume.getImageDescription(viewer.getSliceNumberInSliceDirection()) + "\n");

        if (hasExtension) {
            message.append("This image contains extension data.\n");
        }

        // set panel properties:

        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        setBackground(Color.WHITE);
        add(message, BorderLayout.CENTER);

    }

    /**
     * Returns null when the volume or the file is null. For DICOM, the DICOM name is used unless
     * it is null or blank, in which case a name is derived from the file name, just as for other
     * formats.
     */
    private String getImageTitle(Volume volume, URI file) {

        String name = null;

        if (volume != null && file != null) {

            if (volume.isDICOM()) {
                name = volume.getDICOMName();
                if (name == null || name.trim().length() == 0) {
                    name = Utilities.getImageName(Utilities.getName(file));
                }
            } else {
                name = Utilities.getImageName(Utilities.getName(file));
            }

        }

        return name;
    }

    /**
     * Returns the text area filled by createPanel; it is never null after construction.
     */
    public JTextArea getTextArea() {
        return message;
    }

}
