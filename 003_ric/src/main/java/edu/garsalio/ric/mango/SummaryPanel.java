/*
 * Builds a read-only, line-wrapped text summary of a loaded volume for an image info dialog: file
 * names, location and privileges, file size, dimensions, timepoints, voxel size, data type,
 * orientation and per-slice notes. All text is produced once, in the constructor, from the volume,
 * the loaded URI and the viewer. The viewer supplies temp-image, applet and public flags and the
 * current slice number used for the scan ID, time and notes lines. The finished text area stays
 * available to callers through its getter.
 */
package edu.garsalio.ric.mango;

import edu.garsalio.ric.utilities.StringUtilities;
import edu.garsalio.ric.volume.formats.dicom.Series;
import edu.garsalio.ric.utilities.DisplayNumberFormatter;
import edu.garsalio.ric.utilities.Utilities;
import edu.garsalio.ric.volume.ImageDimensions;
import edu.garsalio.ric.volume.ImageType;
import edu.garsalio.ric.volume.formats.nifti.NIFTI;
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

public class SummaryPanel extends JPanel
{
  private MangoSliceViewer viewer;
  private Volume volume;
  private URI uriLoaded;
  
  private JTextArea message;
  private DisplayNumberFormatter formatter = new DisplayNumberFormatter();
  
  public static final Font HELP_FONT       = new Font("SansSerif", Font.PLAIN, 12);
  public static final int NUM_COLS = 0;
  
  private static final long serialVersionUID = 1L;
  
  
  /**
   * The fields must be set before createPanel runs, because it reads all three at once to fill the
   * text.
   */
  public SummaryPanel(MangoSliceViewer viewer, URI uriLoaded, Volume volume)
  {
    super();
    this.viewer = viewer;
    this.volume = volume;
    this.uriLoaded = uriLoaded;

    createPanel();
  }
  
  
  private void createPanel()
  {
    // Fixed at 0, so for a multi-file set only the first file is reported as the image file.
    int currentSlice = 0;
    
    //determine if the image was loaded from a single split of a multi-file set
    URI uri = uriLoaded;
    URI uriImage = volume.getImageFile();
    
    boolean isMultiFile = volume.getMultiImageFiles()!=null;
    
    boolean isSameFile =  uri==null || uri.equals(uriImage);
    
    // If the loaded URI is any member of the set, it counts as the same file and is replaced by
    // the first file. Example: files [a, b, c] with b loaded gives uriImage = a, uri = a,
    // isSameFile = true.
    if (isMultiFile)
    {
      URI[] uris = volume.getMultiImageFiles();
      
      if (uris!=null && uris.length>currentSlice && uris[currentSlice]!=null)
      {
        uriImage = uris[currentSlice];
        
        for (int ctr=0; ctr<uris.length; ctr++)
        {
          if (uri!=null && uri.equals(uris[ctr]))
          {
            isSameFile = true;
            uri = uriImage;
            break;
          }
        }
      }
    }
    
    boolean isDICOM = volume.getReadableHeader() instanceof Series;
    boolean isFile = Utilities.URIisFile(uri);
    boolean fileExists = isFile && Utilities.exists(uri);
    // A volume with no readable header whose file exists is treated as raw image data, so it gets
    // the separate header and image filename lines.
    boolean isRawImageOpen = volume.getReadableHeader() == null && fileExists;
    boolean isTempImage = viewer.isTempImage();
    boolean isVariableSpacing = volume.isVariableSliceSpacing();
    boolean isVariableTiming = volume.isVariableVolumeTiming();
    byte[] hdrExt = volume.getExtension();
    boolean hasExtension = (hdrExt!=null);

    
    message = new JTextArea();
    message.setLineWrap(true);
    message.setColumns(NUM_COLS);
    message.setEditable(false);
    message.setFont(HELP_FONT);
    // With line wrap on, the area needs a width before layout to work out its wrapped height, so
    // it is sized from the dialog's starting size less a margin.
    message.setSize(ImageInfoDialog.START_SIZE.width-50, ImageInfoDialog.START_SIZE.height-50);
    
    long imageFileSize = 0;
    
    if (fileExists)
    {
      // Any failure leaves the size at 0, which suppresses the File Size line below.
      try { imageFileSize = new File(uriImage.getPath()).length(); } catch (Exception ex) {}
    }
    
    // Temp images report no file name unless they were opened as raw data.
    if (isTempImage && !isRawImageOpen)
    {
      message.append("Name: (No loaded file.)\n");
    }
    else
    {
      if (isRawImageOpen)
      {
        message.append("Header Filename: (No loaded header.)\n");
        
        message.append("Image Filename: "+
                       Utilities.getName(uriImage)+
                       "\n");
      }
      else if (isDICOM)
      {
        message.append("Name: "+
                       getImageTitle(volume, uri)+
                       "\n");
      }
      else
      {
        if (isSameFile) 
        {
          message.append("Filename: "+
                         Utilities.getName(uri)+
                         "\n");
        }
        else
        {
          message.append("Header Filename: "+
              Utilities.getName(uri)+
              "\n");
          
          message.append("Image Filename: "+
                         Utilities.getName(uriImage)+
                         "\n");
        }
      }    
      
      if (isFile && !viewer.getMangoExecutive().isApplet())
      {
        message.append("Working Directory: "+
                       Utilities.getParent(uri)+
                       "\n");
        
        message.append("File Privileges: "+
                       (Utilities.canRead(uri) ? "READ " : "")+
                       (Utilities.canWrite(uri) && !volume.cannotBeOverwritten() ? "WRITE " : "")+"\n");
      }
      else
      {
        //not a local file or running as an applet: show the location instead of the working directory
        if (viewer.isPublic())
          message.append("Location: "+Utilities.getParent(uri)+"\n");

        message.append("File Privileges: READ\n");
      }
    }
    
    // Size is skipped for DICOM and multi-file sets, where the single image file does not stand
    // for the whole volume.
    if (!isDICOM && !isMultiFile && (imageFileSize>0))
    {
      String imageFileSizeString = Utilities.getSize(imageFileSize);
      message.append("File Size: "+imageFileSizeString+"\n");
    }
    
    message.append("\n");
    
    // The orientation string must have at least three characters; one letter is used per axis
    // label below.
    String orientationStr = volume.getOrientationString().substring(0,3);
    
    ImageDimensions id = volume.getImageDimensions();
    
    //dimensions
    message.append("Image Dimensions ("+orientationStr.charAt(0)+", "+orientationStr.charAt(1)+", "+orientationStr.charAt(2)+"): "+
                   id.getCols()+" x "+id.getRows()+" x "+id.getSlices()+
                   (isVariableSpacing ? " (resized)\n" : "\n"));
    
    
    VoxelDimensions vd = volume.getVoxelDimensions();
    
    String spaceSizeStr = NIFTI.getNiftiUnitString(volume.getVoxelDimensions().getSpatialUnit());
    // The unit string at index 0 is shown as "(Unit Unknown)" instead.
    if (spaceSizeStr.equals(VoxelDimensions.UNIT_STRING[0])) spaceSizeStr = "(Unit Unknown)";
    
    // Single point shows offset+1 twice; for example, offset 4 of 10 gives "10 (Loaded 5 to 5)". A
    // subset with offset 2 and 3 timepoints gives "Loaded 3 to 5".
    if (volume.isLoadedSeriesAsSinglePoint())
      message.append("Number of Timepoints: "+volume.getSeriesOffsetOriginalRange()+" (Loaded "+(volume.getSeriesOffset()+1)+" to "+(volume.getSeriesOffset()+1)+")\n\n");
    else if (volume.isLoadedSeriesAsSubset())
      message.append("Number of Timepoints: "+volume.getSeriesOffsetOriginalRange()+" (Loaded "+(volume.getSeriesOffset()+1)+" to "+
                     (volume.getSeriesOffset()+volume.getNumTimepoints())+")\n\n");
    else
      message.append("Number of Timepoints: "+volume.getNumTimepoints()+"\n\n");
    
    message.append("Voxel Dimensions ("+orientationStr.charAt(0)+", "+orientationStr.charAt(1)+", "+orientationStr.charAt(2)+"): "+
                   formatter.format(vd.getColSize(true))+ 
                   " x " +
                   formatter.format(vd.getRowSize(true))+
                   " x " +
                   formatter.format(vd.getSliceThickness(true))+" "+spaceSizeStr+
                   (isVariableSpacing ? "(variable)\n" : "\n"));
    
    String timeSizeStr = NIFTI.getNiftiUnitString(volume.getVoxelDimensions().getTemporalUnit());
    if (timeSizeStr.equals(NIFTI.getNiftiUnitString(0))) timeSizeStr = "(Unit Unknown)";
    
    message.append("Size of Timepoint: "+(isVariableTiming ? "(variable)" : formatter.format(volume.getVoxelDimensions().getTR()))+" "+timeSizeStr+"\n\n");
    
    
    ImageType it = volume.getImageType();
    
    message.append("Byte Type: "+it.getNumBytesPerVoxel()+"-Byte "+it.getByteTypeString()+"\n");
    
    // Byte order only matters when a voxel spans more than one byte.
    if (it.getNumBytesPerVoxel()>1)
      message.append("Byte Order: "+(it.isLittleEndian() ? "Little":"Big")+" Endian\n");
    
    if (volume.isCompressed())
      message.append("Compressed: Yes\n");
    else
      message.append("Compressed: No\n");
    
    message.append("\n");
    
    message.append("Data Orientation: "+volume.getOrientationDescription()+"\n");
    
    message.append("\n");
    
    // These three lines depend on the slice the viewer is showing now, so they reflect the moment
    // the panel was built.
    message.append("Scan ID: "+volume.getAllImageID(viewer.getSliceNumberInSliceDirection())+"\n");
    message.append("Scan Time: "+volume.getAllImageTime(viewer.getSliceNumberInSliceDirection())+"\n");
    message.append("Notes: "+volume.getImageDescription(viewer.getSliceNumberInSliceDirection())+"\n");
    
    if (hasExtension)
      message.append("This image contains extension data.\n");
    
    setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    setBackground(Color.WHITE);
    add(message, BorderLayout.CENTER);
  }
  
  
  /**
   * Returns null if either argument is null. For a DICOM series it prefers the volume title and
   * falls back to a tidied file name when the title is blank.
   */
  private String getImageTitle(Volume volume, URI file) 
  {
    String name = null;
    
    if (volume!=null && file!=null)
    {
      if (volume.getReadableHeader() instanceof Series)
      {
        name = volume.getTitle();
        
        if (name==null || name.trim().length()==0)
          name = StringUtilities.makeNiceImageName(Utilities.getName(file));
      }
      else
      {
        name = StringUtilities.makeNiceImageName(Utilities.getName(file));
      }
    }
    
    return name;
  }
  
  
  public JTextArea getTextArea() { return message; }
}
