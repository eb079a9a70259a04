package edu.garsalio.ric.dicom;

import edu.garsalio.ric.utilities.ByteConverter;

import java.net.URI;
import java.util.Enumeration;
import java.util.TreeMap;
import java.util.Vector;

/**
 * A DicomDirectory is a node in the tree-like structure
 * of the DICOM DirectoryRecordSequence.  DicomDirectory contains
 * a list of DicomItems and pointers to the next and child
 * DicomDirectory.  The offsets to the next/child records are
 * read from the directory record items.
 * 
 */

public class DicomDirectory {
	/**
	 * Indexes TYPE_NAMES, so it must be one of the TYPE_ constants (0 to 4) or toString throws.
	 */
	private final int type;
	private final Vector<DicomItem> items;
	private DicomDirectory next;
	private DicomDirectory child;
	private URI file;
	
	public static final int TYPE_META = 0;
	public static final int TYPE_PATIENT = 1;
	public static final int TYPE_STUDY = 2;
	public static final int TYPE_SERIES = 3;
	public static final int TYPE_IMAGE = 4;
	/**
	 * Order must match the TYPE_ values, which index this array.
	 */
	public static final String[] TYPE_NAMES = {"META", "PATIENT",
			"STUDY", "SERIES", "IMAGE"};

	/*
	 * Constructor
	 */
	
	public DicomDirectory(int aType) {
		type = aType;
		items = new Vector<DicomItem>();
	}
	
	/*
	 * addItem- Adds a DicomItem to item list
	 */
	
	public void addItem(DicomItem item) {
		items.add(item);
	}
	
	/*
	 * setChild- sets the Child ptr
	 */
	
	public void setChild(DicomDirectory aChild) {
		child = aChild;
	}
	
	/*
	 * setNext- sets the Next ptr
	 */
	
	public void setNext(DicomDirectory aNext) {
		next = aNext;
	}
	
	/*
	 * getChild- getter for child ptr
	 */
	
	public DicomDirectory getChild() {
		return child;
	}
	
	/*
	 * getNext- getter for next ptr
	 */
	
	public DicomDirectory getNext() {
		return next;
	}
	
	/*
	 * getType- getter for type
	 */
	
	public int getType() {
		return type;
	}
	
	public void setFile(URI aFile) {
		file = aFile;
	}
	public URI getFile() {
		return file;
	}
	
	/*
	 * getNextOffset- gets the DirectoryRecordOffset
	 */
	
	public int getNextOffset() {
		byte[] data = null;
		// The META record reads FIRST_RECORD for both the next and the child offset, so both
		// methods return the same value for it.
		if(type == DicomDirectory.TYPE_META)
			data = DICOM.getValue(DICOM.FIRST_RECORD[0],
					DICOM.FIRST_RECORD[1], items);
		else
			data = DICOM.getValue(DICOM.NEXT_RECORD[0],
					DICOM.NEXT_RECORD[1], items);
		
		return ByteConverter.swapInt(data, 0);
	}
	
	/*
	 * getChildOffset- gets the DirectoryRecordOffset
	 */
	
	public int getChildOffset() {
		byte[] data = null;
		if(type == DicomDirectory.TYPE_META)
			data = DICOM.getValue(DICOM.FIRST_RECORD[0],
					DICOM.FIRST_RECORD[1], items);
		else
			data = DICOM.getValue(DICOM.CHILD_RECORD[0],
					DICOM.CHILD_RECORD[1], items);
		
		return ByteConverter.swapInt(data, 0);
	}
	
	/*
	 * printTree- method for printing data contained in
	 * directory tree (for debug)
	 */
	
	public void printTree() {
		printTree(DicomDirectory.TYPE_IMAGE, 0);
	}
	
	public void printTree(int smallestBranch) {
		printTree(smallestBranch, 0);
	}
	
	/**
	 * A record whose type is deeper than smallestBranch is not printed, and neither are its
	 * children or the siblings after it. Children print one level further indented, siblings at
	 * the same level.
	 */
	public void printTree(int smallestBranch, int indent) {
		final String indentation = "   ";
		String indentationString = "";
		
		for(int ctr = 0; ctr < indent; ctr++)
			indentationString += indentation;
		
		if(type <= smallestBranch) {
			System.out.println(toString(indentationString));
			
			if(child != null)
				child.printTree(smallestBranch, indent + 1);
			
			if(next != null)
				next.printTree(smallestBranch, indent);
		}
	}
	
	/*
	 * toString- contents of DicomDirectory Item
	 */
	
	@Override
	public String toString() {
		return toString("");
	}
	
	public String toString(String indentation) {
		String output = indentation + TYPE_NAMES[type] + ":\n";
		
		Enumeration<DicomItem> en = items.elements();
		while(en.hasMoreElements())
			output += indentation + en.nextElement().toString() + "\n";
		
		return output;
	}
	
	/*
	 * getMap- Accesses children of DirectoryRecordSequence,
	 * building a DICOM for each image record, then storing them
	 * in a TreeMap grouped by session and volume ID.
	 */
	
	public TreeMap<String, Vector<DICOM>> getMap() {
		// Only the child chain is walked. The root's own items are handed down, so every image
		// record also carries them.
		TreeMap<String, Vector<DICOM>> map = new TreeMap<String, Vector<DICOM>>();
		
		if(child != null)
			child.addToMap(map, items);
		
		return map;
	}
	
	/**
	 * Each level appends the inherited items to its own list and passes that list to its child, so
	 * an image record ends up with its own, series, study, patient and root items. Siblings
	 * receive the parent's list, not this record's. The appends change the tree, so calling getMap
	 * twice adds the inherited items again.
	 */
	public void addToMap(
			TreeMap<String, Vector<DICOM>> map,
			Vector<DicomItem> elems) {
		
		// A patient, study or series record with no child merges nothing and adds no entry.
		if(type == TYPE_PATIENT) {
			if(child != null) {
				items.addAll(elems);
				child.addToMap(map, items);
			}
			
			if(next != null)
				next.addToMap(map, elems);
		} else if (type == TYPE_STUDY) {
                    if(child != null) {
                        items.addAll(elems);
                        child.addToMap(map, items);
                    }

                    if(next != null)
                        next.addToMap(map, elems);
                } else if (type == TYPE_SERIES) {
                    if(child != null) {
                        items.addAll(elems);
                        child.addToMap(map, items);
                    }

                    if(next != null)
                        next.addToMap(map, elems);
                } else if (type == TYPE_IMAGE) {
			items.addAll(elems);
			DICOM dicom = new DICOM();
			DicomItem[] array = new DicomItem[items.size()];
			items.toArray(array);
			dicom.addElements(array);
			dicom.setImageFile(file);
			dicom.setFileSet(true);
			
			// Images sharing session and volume ID go into one Vector, in directory order, and the
			// TreeMap keeps keys sorted. An image with an empty key is left out of the map.
			String key = dicom.getSessionID() + dicom.getVolumeID();
			if(key != null && !key.equals(""))
				if(map.containsKey(key)) {
					Vector<DICOM> value = map.get(key);
					value.add(dicom);
				} else {
					Vector<DICOM> value = new Vector<DICOM>();
					value.add(dicom);
					map.put(key, value);
				}
			
			if(next != null)
				next.addToMap(map, elems);
		}
	}
}
