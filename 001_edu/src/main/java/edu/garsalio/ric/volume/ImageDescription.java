package edu.garsalio.ric.volume;

/**
 * Every setter marks the description as edited; the constructors do not. clone is shallow and
 * copies the edited flag.
 */
public class ImageDescription implements Cloneable {

  private String scanID;
  private String scanName;
  private String scanTime;
  private String scanDate;
  private String description;
  private boolean edited;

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

  public Object clone() {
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
}
