package edu.garsalio.ric.volume;

import edu.garsalio.ric.dicom.DCMTK;
import org.vallavik.dicom.DICOM;
import edu.garsalio.ric.utilities.Utilities;

import java.io.File;
import java.net.URI;
import java.nio.ByteBuffer;

/** Treat a dicom as an image slice.
 */
public class DCMDCMTK extends DCM 
{
    /**
     * Every header lookup indexes this array, so it must be set and non-empty before toString,
     * toString(int) or allToString is called; only toString(URI) checks it for null.
     */
    private java.io.File[] imageFiles;
    /**
     * clear() releases only element 0 of this array.
     */
    private ByteBuffer[] buffers;
    private boolean mosaic;
    /**
     * studyID holds what setPatientID stores and getPatientID, getPatientName and getImageID
     * return.
     */
    private String description,studyDes,studyTime,studyDate,studyID,seriesDes;
    /**
     * The DCMTK code of the transfer syntax the files were stored with.
     */
    private int transferSyntax;

    public DCMDCMTK()
    {

    }

    /** Set the image files managed by this dicom.
     * @param files the image files managed by this Dicom
     */
    public void setTransferSyntax(int syntax)
    {
        transferSyntax = syntax;
    }

    public void setFiles(java.io.File[] files)
    {
        imageFiles=files;
    }

    /** Set the buffers managed by this dicom.
     * @param buf the buffers managed by this dicom
     */
    public void setBuffers(ByteBuffer[] buf)
    {
        buffers=buf;
    }

    /** Return the buffer managed by this dicom.
     * @return the buffer managed by this dicom
     */
    public ByteBuffer[] getBuffers()
    {
        return(buffers);
    }

    /**  Return the image files managed by this dicom.
     * @return the image files managed by this dicom
     */
    public java.io.File[] getImageFiles()
    {
        return(imageFiles);
    }

    /** Returns the study description of this dicom.
     * @return the study description of this dicom
     */
    public String getDicomName()
    {
        // Same value as getStudyDescription.
        return(studyDes);
    }

    /** These methods exist to preserve compatibility with some of the
     * method of this class, but not all.  In those cases, it will state that
     * the method is 'not yet implemented', and proceed from there.
     */
   
    public void setDicoms(DICOM[] aDicoms)
    {
        //Not applicable
    }

    /**
     * Always null, so callers must not assume DICOM objects exist for this class.
     */
    public DICOM[] getDicoms()
    {
        return(null);
    }

    public DICOM getDicom(int whichDicom)
    {
        return(null);
    }

    public void setMosaicRows(int rows)
    {
        //not implemented yet
    }

    public int getMosaicRows()
    {
        //not implemented yet
        return(0);
    }

    public void setMosaicCols(int cols)
    {
        //not implemented yet
    }

    public int getMosaicCols()
    {
        //not implemented yet
        return(0);
    }

    public void setMosaicHeight(int height)
    {
        //not implemented yet
    }

    public int getMosaicHeight()
    {
        //not implemented yet
        return(0);
    }

    public void setMosaicWidth(int width)
    {
        //not implemented yet
    }

    public int getMosaicWidth()
    {
        //not implemented yet
        return(0);
    }

    public void setNumSlices(int num)
    {
        //not implemented yet
    }

    public int getNumSlices()
    {
        //not implemented yet
        return(0);
    }

    public void setMultiImageOffsets(int[] offsets)
    {
        //not implemented yet
    }

    public int[] getMultiImageOffsets()
    {
        //not implemented yet
        return(null);
    }

    public int getOffset()
    {
        //not implemented yet
        return(0);
    }

    public void setMosaic(boolean mosaic)
    {
        this.mosaic=mosaic;
    }

    public boolean isMosaic()
    {
        return(mosaic);
    }

    public boolean isTiled()
    {
        //not implemented yet
        return(false);
    }

    public void setMultiImageFiles(java.net.URI[] files)
    {
        //not implemented yet
    }

    public java.net.URI[] getMultiImageFiles()
    {
        //not implemented yet
        return(null);
    }

    public boolean hasMultiImageFiles()
    {
        //not implemented yet
        return(false);
    }

    public void setImageFile(java.net.URI imageFile)
    {
        //not implemented yet
    }

    public void setSlicePosition(float[] positions)
    {
        //not implemented yet
    }

    public float[] getSlicePosition()
    {
        //not implemented yet
        return(null);
    }

    public void setSliceSpacing(float[] spacing)
    {
        //not implemented yet
    }

    public float[] getSliceSpacing()
    {
        //not implemented yet
        return(null);
    }

    public boolean isVariableSliceSpacing()
    {
        //not implemented yet
        return(false);
    }

    public void setSeriesDes(String seriesDes)
    {
        this.seriesDes=seriesDes;
    }

    public String getImageDescription(int sliceNum)
    {
        //not explicitly implemented, using the study description
        return(getStudyDescription(0));
    }

    /**
     * Joined by string concatenation, so a null date or time appears as the text "null", e.g.
     * "null 101500".
     */
    public String getImageTime(int sliceNum)
    {
        //not explicitly implemented, using the study date and time
        return(getStudyDate(0)+" "+getStudyTime(0));
    }

    /**
     * Returns the patient ID, so getImageID gives the ID twice, e.g. "123 123".
     */
    public String getPatientName(int sliceNum)
    {
        //not explicitly implemented, using the patientID
        return(getPatientID(0));
    }


    /** Returns the description of this Dicom.
     * @param sliceNum ignored
     * @return the description of this Dicom
     */
    public String getDescription(int sliceNum)
    {
        return(description);
    }

    /** Sets the description for this Dicom.
     * @param des a description for this Dicom
     */
    public void setDescription(String des)
    {
        description=des;
    }

    /** Returns the scan date for this image.
     * @param sliceNum ignored
     * @return the scan date for this image
     */
    public String getStudyDate(int sliceNum)
    {
        return(studyDate);
    }

    /** Sets the scan date for this image.
     * @param date the scan date for this image
     */
    public void setStudyDate(String date)
    {
        studyDate=date;
    }

    /** Returns the scan time for this image.
     * @param sliceNum ignored
     * @return the scan time for this image
     */
    public String getStudyTime(int sliceNum)
    {
        return(studyTime);
    }

    /** Sets the scan time for this image.
     * @param time the scan time for this image
     */
    public void setStudyTime(String time)
    {
        studyTime=time;
    }

    /** Returns the scan description for this image.
     * @param sliceNum ignored
     * @return the scan description for this image
     */
    public String getStudyDescription(int sliceNum)
    {
        return(studyDes);
    }

    /** Sets the scan description for this image.
     * @param des the scan description for this image
     */
    public void setStudyDescription(String des)
    {
        studyDes=des;
    }

    /** Returns the patient ID of this Dicom.
     *
     * @param sliceNum ignored since the values are for the whole Dicom
     */
    public String getPatientID(int sliceNum)
    {
        return(studyID);
    }

    /** Set the PatientID of this Dicom
     * @param id the PatientID of this Dicom
     */
    public void setPatientID(String id)
    {
        studyID=id;
    }

    /** Returns the image identification string for this image, made of
     * getPatientID(0) and getPatientName(0).
     *
     * @param sliceNum ignored since the values are for the whole Dicom
     */
    public String getImageID(int sliceNum)
    {
        return(getPatientID(0)+" "+getPatientName(0));
    }

    /** Prints out the series and study information.
     * @return the series and study information
     */
    public String toString()
    {
        // Falls back to the first file name only when the joined text is blank after trimming; a
        // null field prints as "null" and so does not trigger the fallback.
        String text=(getStudyDescription(0)+" "+seriesDes).trim();

        if (text.length()==0)
        {
            // Needs at least one image file.
            text=imageFiles[0].getName();
        }
        return(text);
    }

    /** Returns the header information of the given slice, or of the first
     *  slice if the index is out of range.
     */
    public String toString(int sliceNum)
    {

        // Any index outside the file array, negative included, reads the first file instead.
        if (sliceNum>=0 && sliceNum<imageFiles.length)
        {
            return(doToString(sliceNum));
        }
        return(doToString(0));
    }

    /** Reads the header information of the file at <code>index</code>.
     */
    private String doToString(int index)
    {
        // Header reads and buffer removal both lock on DCMTK.class, so they never run at the same
        // time through this class.
        synchronized(DCMTK.class)
        {
            return(DCMTK.readHeaderInfo(imageFiles[index]));
        }

    }

    /** Returns the header information of the given file, or of the first
     *  file if it is not found.
     */
    public String toString(URI aFile)
    {
        if (imageFiles!=null)
        {
            // Only file URIs can match; any other URI falls through to the first file.
            if (edu.garsalio.ric.utilities.Utilities.URIisFile(aFile))
            {
                File searchFile=new File(aFile);
                for (int ctr=0;ctr<imageFiles.length;ctr++)
                {
                    File file=imageFiles[ctr];
                    // File.equals compares pathnames as written, not canonical paths, so two
                    // spellings of the same file do not match.
                    if (file.equals(searchFile))
                    {
                        return(doToString(ctr));
                    }
                }
            }
        }
        // Reached when imageFiles is null, the URI is not a file, or no file matched.
        return(doToString(0));
    }

    /** Returns the header information of the first file.
     * @return the header information of the first file
     */
    public String allToString()
    {
        return(doToString(0));
    }

    /** Removes this image's dicom image buffer from the dicom image buffer list.
      */
    public void clear(){
        // A null buffer array means nothing was registered, so nothing is removed.
        if (buffers!=null)
        {
            synchronized(DCMTK.class)
            {
                DCMTK.removeBuffer(buffers[0]);
            }
        }
    }

}
