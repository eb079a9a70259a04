/*
 * Holds one record of a DICOM directory as a tree node, with its items, a first-child link and a
 * next-sibling link. Offsets to the next and child records are read from the node's own items, and
 * printTree follows the same links to dump the tree. getMap walks from the root's child down to
 * each image node, handing each level's items to the level below. It groups the resulting DICOM
 * objects by a key built from their session and volume IDs.
 */
package edu.garsalio.ric.dicom;

import edu.garsalio.ric.utilities.ByteConverter;

import java.net.URI;
import java.util.Enumeration;
import java.util.TreeMap;
import java.util.Vector;

public class DicomDirectory {

	/**
	 * One of the TYPE_ constants; it also indexes TYPE_NAMES, so toString needs it to lie between
	 * 0 and 4.
	 */
	private int type;
	private Vector<DicomItem> items;
	private DicomDirectory next;
	private DicomDirectory child;
	private URI file;

	public static final int TYPE_META = 0;
	public static final int TYPE_PATIENT = 1;
	public static final int TYPE_STUDY = 2;
	public static final int TYPE_SERIES = 3;
	public static final int TYPE_IMAGE = 4;

	public static final String[] TYPE_NAMES = {"META", "PATIENT", "STUDY", "SERIES", "IMAGE"};

	public DicomDirectory(int aType) {
		type = aType;
		items = new Vector<DicomItem>();
	}

	public void addItem(DicomItem item) {
		items.add(item);
	}

	public void setChild(DicomDirectory aChild) {
		child = aChild;
	}

	public void setNext(DicomDirectory aNext) {
		next = aNext;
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

	public void setFile(URI aFile) {
		file = aFile;
	}

	public URI getFile() {
		return file;
	}

	/**
	 * For the META record (type 0), this method and getChildOffset both read FIRST_RECORD; other
	 * records read NEXT_RECORD here. The bytes go through ByteConverter.swapInt from index 0.
	 */
	public int getNextOffset() {
		byte[] data = null;
		if (type == 0) {
			data = DICOM.getValue(DICOM.FIRST_RECORD[0], DICOM.FIRST_RECORD[1], items);
		} else {
			data = DICOM.getValue(DICOM.NEXT_RECORD[0], DICOM.NEXT_RECORD[1], items);
		}
		return ByteConverter.swapInt(data, 0);
	}

	public int getChildOffset() {
		byte[] data = null;
		if (type == 0) {
			data = DICOM.getValue(DICOM.FIRST_RECORD[0], DICOM.FIRST_RECORD[1], items);
		} else {
			data = DICOM.getValue(DICOM.CHILD_RECORD[0], DICOM.CHILD_RECORD[1], items);
		}
		return ByteConverter.swapInt(data, 0);
	}

	public void printTree() {
		printTree(TYPE_IMAGE, 0);
	}

	public void printTree(int smallestBranch) {
		printTree(smallestBranch, 0);
	}

	/**
	 * Prints this node, then its child subtree one indent deeper, then its sibling chain at the
	 * same indent. A node whose type exceeds smallestBranch stops the recursion, so its siblings
	 * are never reached; with TYPE_SERIES, image records never print. An indent of 2 gives six
	 * spaces.
	 */
	public void printTree(int smallestBranch, int indent) {
		String indentation = "   ";
		String indentationString = "";
		for (int ctr = 0; ctr < indent; ctr++) {
			indentationString += indentation;
		}
		if (type <= smallestBranch) {
			//output the data
			System.out.println(toString(indentationString));
			//output the children
			if (child != null) {
				child.printTree(smallestBranch, indent + 1);
			}
			//output the siblings
			if (next != null) {
				next.printTree(smallestBranch, indent);
			}
		}
	}

	@Override
	public String toString() {
		return toString("");
	}

	public String toString(String indentation) {
		String output = indentation + TYPE_NAMES[type] + ":\n";
		Enumeration<DicomItem> en = items.elements();
		while (en.hasMoreElements()) {
			output += indentation + en.nextElement().toString() + "\n";
		}
		return output;
	}

	/**
	 * The root's own items seed the chain passed down to every image.
	 */
	public TreeMap<String, Vector<DICOM>> getMap() {
		TreeMap<String, Vector<DICOM>> map = new TreeMap<String, Vector<DICOM>>();
		if (child != null) {
			child.addToMap(map, items);
		}
		return map;
	}

	/**
	 * A node with a child appends the inherited elems to its own items and passes the combined
	 * list down, while its siblings receive the original elems. An image therefore ends with its
	 * own items plus those of its series, study, patient and the root.
	 */
	public void addToMap(TreeMap<String, Vector<DICOM>> map, Vector<DicomItem> elems) {
		if (type == DicomDirectory.TYPE_PATIENT) {
			//If there's a child then examine it
			if (child != null) {
				items.addAll(elems);
				child.addToMap(map, items);
			}
			//If there's another sibling to this patient, examine that
			if (next != null) {
				next.addToMap(map, elems);
			}
		} else if (type == DicomDirectory.TYPE_STUDY) {
			//If there's a child then examine it
			if (child != null) {
				items.addAll(elems);
				child.addToMap(map, items);
			}
			//If there's another sibling to this study, examine that
			if (next != null) {
				next.addToMap(map, elems);
			}
		} else if (type == DicomDirectory.TYPE_SERIES) {
			//If there's a child then examine it
			if (child != null) {
				items.addAll(elems);
				child.addToMap(map, items);
			}
			//If there's another sibling to this series, examine that
			if (next != null) {
				next.addToMap(map, elems);
			}
		} else if (type == DicomDirectory.TYPE_IMAGE) {
			// Image nodes are treated as leaves, and their child link is not followed.
			items.addAll(elems);
			DICOM dicom = new DICOM();
			DicomItem[] array = new DicomItem[items.size()];
			items.toArray(array);
			dicom.addElements(array);
			dicom.setImageFile(file);
			dicom.setFileSet(true);
			// Images that share session and volume IDs collect in one Vector. An empty key leaves
			// the image out of the map, but its siblings are still visited.
			String key = dicom.getSessionID() + dicom.getVolumeID();
			if ((key != null) && !key.equals("")) {
				if (map.containsKey(key)) {
					Vector<DICOM> value = map.get(key);
					value.add(dicom);
				} else {
					Vector<DICOM> value = new Vector<DICOM>();
					value.add(dicom);
					map.put(key, value);
				}
			}

			//If there's another sibling to this image, examine that
			if (next != null) {
				next.addToMap(map, elems);
			}
		}
	}
}
