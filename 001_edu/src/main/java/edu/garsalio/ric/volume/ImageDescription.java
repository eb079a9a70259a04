package edu.garsalio.ric.volume;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * Every setter of the ID, name, time, date and description marks the description as edited, and
 * so does anonymize; the constructors and the setters of the file, title, type description,
 * associated files and DICOM items do not. clone is shallow and copies the edited flag.
 */
public class ImageDescription implements Cloneable {

  private String scanID;
  private String scanName;
  private String scanTime;
  private String scanDate;
  private String description;
  private boolean edited;
  private Date studyDate;
  private URI file;
  private String title;
  private String imageTypeDescription;
  private URI[] associatedFiles;
  private Map<Long, String> dicomItems;

  public ImageDescription() {
    description = "";
    scanDate = "";
    scanTime = "";
    scanName = "";
    scanID = "";
  }

  public ImageDescription(String ID, String name, String time, String date, String description) {
    scanID = ID;
    scanName = name;
    scanTime = time;
    scanDate = date;

    this.description = description;
  }

  /**
   * The date and time strings are formatted from the study date, "yyyy-MM-dd" and "HH:mm:ss", or
   * empty when the date is null.
   */
  public ImageDescription(String ID, String name, Date studyDate, String description) {
    this(ID, name, (studyDate == null) ? "" : new SimpleDateFormat("HH:mm:ss").format(studyDate),
        (studyDate == null) ? "" : new SimpleDateFormat("yyyy-MM-dd").format(studyDate), description);

    this.studyDate = studyDate;
  }

  public Object clone() throws CloneNotSupportedException {
    Object a = null;
    try {
      // The class implements Cloneable, so this does not throw and the result is never null.
      a = super.clone();
    } catch (Exception e) {
    }

    return a;
  }

  public String getID() {
    return scanID;
  }

  public void setID(String ID) {
    scanID = ID;
    edited = true;
  }

  public String getName() {
    return scanName;
  }

  public void setName(String name) {
    scanName = name;
    edited = true;
  }

  public String getTime() {
    return scanTime;
  }

  public void setTime(String time) {
    scanTime = time;
    edited = true;
  }

  public String getDate() {
    return scanDate;
  }

  public void setDate(String date) {
    scanDate = date;
    edited = true;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String s) {
    description = s;
    edited = true;
  }

  public String getAllID() {
    return scanID + " " + scanName;
  }

  public String getAllTime() {
    return scanDate + " " + scanTime;
  }

  public boolean hasBeenEdited() {
    return edited;
  }

  /**
   * The study date, or null when the description was made from date and time strings.
   */
  public Date getStudyDate() {
    return studyDate;
  }

  public String getStudyDateString() {
    return scanDate;
  }

  public String getStudyTimeString() {
    return scanTime;
  }

  /**
   * The date and time joined by a space, trimmed, so an empty part leaves no extra space.
   */
  public String getStudyDateTimeString() {
    return getAllTime().trim();
  }

  /**
   * The location the description was read from.
   */
  public URI getFile() {
    return file;
  }

  public void setFile(URI file) {
    this.file = file;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  /**
   * A finer name for the kind of image than the format's, such as a DICOM SOP class.
   */
  public String getImageTypeDescription() {
    return imageTypeDescription;
  }

  public void setImageTypeDescription(String imageTypeDescription) {
    this.imageTypeDescription = imageTypeDescription;
  }

  /**
   * The files that hold the image data when it is spread across several files, or null.
   */
  public URI[] getAssociatedFiles() {
    return associatedFiles;
  }

  public void setAssociatedFiles(URI[] associatedFiles) {
    this.associatedFiles = associatedFiles;
  }

  /**
   * Metadata as DICOM values keyed by their mappable tag ID (group and element), or null.
   */
  public Map<Long, String> getDicomItems() {
    return dicomItems;
  }

  public void setDicomItems(Map<Long, String> dicomItems) {
    this.dicomItems = dicomItems;
  }

  /**
   * Clears the fields that identify the subject: the ID, the name, the study date and time, and
   * the DICOM items, which hold the patient's details.
   */
  public void anonymize() {
    scanID = "";
    scanName = "";
    scanTime = "";
    scanDate = "";
    studyDate = null;
    dicomItems = null;
    edited = true;
  }
}
