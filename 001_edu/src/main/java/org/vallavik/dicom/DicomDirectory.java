/*
 * Builds and walks a tree of directory records read from a DICOM directory, where each record
 * holds its items and links to its next sibling and first child. The offset methods read the raw
 * record offsets that let a reader link records into this tree. Once linked, getMap walks down
 * from the root, passing each level's items to its children, and turns every image record into a
 * DICOM object. These are then grouped by session and volume ID in a sorted map.
 */
package org.vallavik.dicom;

import java.net.URI;
import java.util.Enumeration;
import java.util.TreeMap;
import java.util.Vector;

import edu.garsalio.ric.utilities.ByteConverter;

public class DicomDirectory {
  private int type;
  private Vector<DicomItem> items;
  /**
   * Each level is a singly linked list through next, and child points to the first record one
   * level down, so every walk here is recursive.
   */
  private DicomDirectory next;
  private DicomDirectory child;
  private URI file;
  
  public static final int TYPE_META = 0;
  public static final int TYPE_PATIENT = 1;
  public static final int TYPE_STUDY = 2;
  public static final int TYPE_SERIES = 3;
  public static final int TYPE_IMAGE = 4;
  public static final String[] TYPE_NAMES = 
  {"META","PATIENT","STUDY","SERIES","IMAGE"};

  public DicomDirectory(int type) {
    this.type=type;
    items = new Vector<DicomItem>();
  }

  public void addItem(DicomItem item) {
    items.add(item);
  }

  public void setChild(DicomDirectory dir) {
    child=dir;
  }

  public void setNext(DicomDirectory dir) {
    next=dir;
  }

  public DicomDirectory getChild() {
    return child;
  }

  public DicomDirectory getNext() {
    return next;
  }

  public int getType() {
    return type;
  }

  public void setFile(URI file) {
    this.file=file;
  }

  public URI getFile() {
    return file;
  }

  /**
   * A META record reads its first-record item for both this and getChildOffset; other records read
   * their own next or child item. The item value is taken as raw bytes and byte-swapped into an
   * int.
   */
  public int getNextOffset() {
    Object value=null;
    if (type==TYPE_META) value = DICOM.getValue(DICOM.FIRST_RECORD[0],DICOM.FIRST_RECORD[1],items);
    else value = DICOM.getValue(DICOM.NEXT_RECORD[0],DICOM.NEXT_RECORD[1],items);
    return ByteConverter.swapInt((byte[])value,0);
  }

  public int getChildOffset() {
    Object value=null;
    if (type==TYPE_META) value = DICOM.getValue(DICOM.FIRST_RECORD[0],DICOM.FIRST_RECORD[1],items);
    else value = DICOM.getValue(DICOM.CHILD_RECORD[0],DICOM.CHILD_RECORD[1],items);
    return ByteConverter.swapInt((byte[])value,0);
  }

  public void printTree() {
    printTree(TYPE_IMAGE,0);
  }

  public void printTree(int level) {
    printTree(level,0);
  }

  /**
   * Only records whose type is at most level are printed, and a record of a higher type ends the
   * walk there, so its children and later siblings are skipped too. Each child depth adds three
   * spaces of indent.
   */
  public void printTree(int level, int indent) {
    String space="";
    for (int i=0; i<indent; i++) space=space+"   ";
    if (type<=level) {
      System.out.println(toString(space));
      if (child!=null) child.printTree(level,indent+1);
      if (next!=null) next.printTree(level,indent);
    }
  }

  public String toString() {
    return toString("");
  }

  public String toString(String space) {
    String result = space+TYPE_NAMES[type]+":"+"\n";
    Enumeration e = items.elements();
    while (e.hasMoreElements()) {
      result=result+space+((DicomItem)e.nextElement()).toString()+"\n";
    }
    return result;
  }

  /**
   * Returns the DICOM objects of the images below this directory, grouped by
   * their session ID and volume ID.
   */
  public TreeMap<String,Vector<DICOM>> getMap() {
    TreeMap<String,Vector<DICOM>> map = new TreeMap<String,Vector<DICOM>>();
    // The root's own items become the inherited list, and the root itself is never turned into an
    // image.
    if (child!=null) child.addToMap(map,items);
    return map;
  }

  /**
   * Each patient, study and series node joins its own items and the items it inherited in a new
   * list before passing that list down. An image therefore ends up with the items of all its ancestors. Siblings
   * receive only the inherited list, never this node's own items.
   */
  public void addToMap(TreeMap<String,Vector<DICOM>> map, Vector<DicomItem> passeditems) {
    if (type==TYPE_PATIENT) {
      if (child!=null) {
        Vector<DicomItem> all = new Vector<DicomItem>(items);
        all.addAll(passeditems);
        child.addToMap(map,all);
      }
      if (next!=null) next.addToMap(map,passeditems);
    }
    else if (type==TYPE_STUDY) {
      if (child!=null) {
        Vector<DicomItem> all = new Vector<DicomItem>(items);
        all.addAll(passeditems);
        child.addToMap(map,all);
      }
      if (next!=null) next.addToMap(map,passeditems);
    }
    else if (type==TYPE_SERIES) {
      if (child!=null) {
        Vector<DicomItem> all = new Vector<DicomItem>(items);
        all.addAll(passeditems);
        child.addToMap(map,all);
      }
      if (next!=null) next.addToMap(map,passeditems);
    }
    else if (type==TYPE_IMAGE) {
      // An image's own items come first in the merged list, followed by every inherited item. The
      // DICOM object is marked as part of a file set and given this record's file.
      Vector<DicomItem> all = new Vector<DicomItem>(items);
      all.addAll(passeditems);
      DICOM dicom = new DICOM();
      DicomItem[] array= new DicomItem[all.size()];
      all.toArray(array);
      dicom.addElements(array);
      dicom.setImageFile(file);
      dicom.setFileSet(true);
      // Images with the same concatenated session and volume ID land in the same vector, in walk
      // order. An image whose key is empty is left out.
      String key = dicom.getSessionID()+dicom.getVolumeID();
      if (key!=null && !key.equals("")) {
        if (map.containsKey(key)) {
          Vector<DICOM> v = map.get(key);
          v.add(dicom);
        }
        else {
          Vector<DICOM> v = new Vector<DICOM>();
          v.add(dicom);
          map.put(key,v);
        }
      }
      // Later sibling images receive only the inherited items, so nothing from this image carries
      // over to them.
      if (next!=null) next.addToMap(map,passeditems);
    }
  }
  
}
