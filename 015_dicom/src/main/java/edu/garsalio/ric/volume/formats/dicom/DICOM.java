/*
 * Wraps the parsed element list of one DICOM image and reads typed header values from it, while
 * static helpers sort many such images into time points and slices. Each getter finds its tag
 * through getValue, which searches top-level items and their next chains before it descends into
 * sublists. It then decodes the bytes as text or as a 16-bit number in the byte order that
 * addElements chose. addElements must run before any getter: it stores the items, sets the byte
 * order from the transfer syntax, and then builds the overlay mask. orderDicoms groups an array by
 * time, sorts each group by the best available spatial key, and writes each image's place back
 * through setOrderNumber.
 */
package edu.garsalio.ric.volume.formats.dicom;

import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.ByteUtilities;
import edu.garsalio.ric.utilities.CollectionUtilities;
import edu.garsalio.ric.utilities.FileUtilities;

import java.io.IOException;
import java.net.URI;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * This class represents a collection of DICOM elements. Then some helper
 * methods to get important elements of the DICOM.
 */
public class DICOM {

	/**
	 * Top-level parsed items. This stays null until addElements or the URI constructor sets it,
	 * and every lookup below searches it.
	 */
	private List<Item> elements;
	/**
	 * Source of the items. It is used only for the file name in getImageFilename and toString, and
	 * is replaced by setImageFile.
	 */
	private URI imageFile;
	private boolean isFileSet;
	/**
	 * When true, toString prints only the series description instead of every element.
	 */
	private boolean simpleToString;
	/**
	 * Byte order for 16-bit values read through the private getShort. addElements sets it, and it
	 * is false for only one transfer syntax UID.
	 */
	private boolean littleEndian;
	/**
	 * Position given by orderDicoms, which also uses it as the index into its returned array.
	 */
	private int orderNumber;

	/**
	 * Overlay mask, one bit per overlay plane for each pixel.
	 */
	private short[] overlayData;

	/**
	 * Raised by makeOverlayData when an overlay group matches the image size but is not a 1-bit
	 * plane at bit 0, and the pixels allocate more bits than they store.
	 */
	private boolean needsOverlayData;

	/**
	 * Least absolute direction cosine for an axis to count as dominant in
	 * getMajorAxisFromPatientRelativeDirectionCosine. A cosine of 0.8 is an angle of about 36.9
	 * degrees, so a direction tilted more than that from every axis has no dominant axis.
	 */
	public static final double OBLIQUITY_THRESHOLD_COSINE_VALUE = 0.8;

	/**
	 * Each tag is a {group, element} pair, and callers pass the two halves to getValue separately.
	 */
	private static final short TAG_ROWS[] = { 0x0028, 0x0010 };
	private static final short TAG_COLS[] = { 0x0028, 0x0011 };
	private static final short TAG_ACQUISITION_MATRIX[] = { 0x0018, 0x1310 };
	private static final short TAG_NUMBER_OF_FRAMES[] = { 0x0028, 0x0008 };
	private static final short TAG_NUMBER_TEMPORAL_POSITIONS[] = { 0x0020, 0x0105 };
	private static final short TAG_PIXEL_SPACING[] = { 0x0028, 0x0030 };
	private static final short TAG_SLICE_THICKNESS[] = { 0x0018, 0x0050 };
	private static final short TAG_SLICE_GAP[] = { 0x0018, 0x0088 };
	private static final short TAG_TR[] = { 0x0018, 0x0080 };
	private static final short TAG_TE[] = { 0x0018, 0x0081 };
	private static final short TAG_FRAME_TIME[] = { 0x0018, 0x1063 };
	private static final short TAG_PIXEL_ASPECT_RATIO[] = { 0x0028, 0x0034 };

	private static final short TAG_BITS_ALLOCATED[] = { 0x0028, 0x0100 };
	private static final short TAG_BITS_STORED[] = { 0x0028, 0x0101 };
	private static final short TAG_PIXEL_REPRESENTATION[] = { 0x0028, 0x0103 };

	private static final short TAG_HIGH_BIT[] = { 0x0028, 0x0102 };
	private static final short TAG_PHOTOMETRIC_INTERPRETATION[] = { 0x0028, 0x0004 };
	private static final short TAG_SAMPLES_PER_PIXEL[] = { 0x0028, 0x0002 };
	private static final short TAG_PLANAR_CONFIG[] = { 0x0028, 0x0006 };
	private static final short TAG_PALETTE_RED[] = { 0x0028, 0x1201 };
	private static final short TAG_PALETTE_GREEN[] = { 0x0028, 0x1202 };
	private static final short TAG_PALETTE_BLUE[] = { 0x0028, 0x1203 };

	private static final short TAG_DATA_SCALE_SLOPE[] = { 0x0028, 0x1053 };
	private static final short TAG_DATA_SCALE_INTERCEPT[] = { 0x0028, 0x1052 };
	private static final short TAG_DATA_SCALE_ELSCINT[] = { 0x0207, 0x101F };
	private static final short TAG_PIXEL_BANDWIDTH[] = { 0x0018, 0x0095 };

	private static final short TAG_IMAGE_MIN[] = { 0x0028, 0x0106 };
	private static final short TAG_IMAGE_MAX[] = { 0x0028, 0x0107 };
	private static final short TAG_WINDOW_CENTER[] = { 0x0028, 0x1050 };
	private static final short TAG_WINDOW_WIDTH[] = { 0x0028, 0x1051 };

	private static final short TAG_PATIENT_NAME[] = { 0x0010, 0x0010 };
	private static final short TAG_PATIENT_ID[] = { 0x0010, 0x0020 };
	private static final short TAG_STUDY_DATE[] = { 0x0008, 0x0020 };
	private static final short TAG_SERIES_DATE[] = { 0x0008, 0x0021 };
	private static final short TAG_ACQUISITION_DATE[] = { 0x0008, 0x0022 };
	private static final short TAG_CONTENT_DATE[] = { 0x0008, 0x0023 };
	private static final short TAG_STUDY_TIME[] = { 0x0008, 0x0030 };
	private static final short TAG_STUDY_DES[] = { 0x0008, 0x1030 };
	private static final short TAG_IMAGE_TYPE[] = { 0x0008, 0x0008 };
	private static final short TAG_IMAGE_COMMENTS[] = { 0x0020, 0x4000 };
	private static final short TAG_SEQUENCE_NAME[] = { 0x0018, 0x0024 };
	private static final short TAG_MODALITY[] = { 0x0008, 0x0060 };
	static final short TAG_SOP_CLASS_UID[] = { 0x0002, 0x0002 };
	static final short TAG_TRANSFER_SYNTAX_ID[] = { 0x0002, 0x0010 };
	private static final short TAG_FRAME_OF_REF_UID[] = { 0x0020, 0x0052 };
	private static final short TAG_STUDY_UID[] = { 0x0020, 0x000D };
	private static final short TAG_SERIES_DESCRIPTION[] = { 0x0008, 0x103E };
	private static final short TAG_SERIES_INSTANCE_UID[] = { 0x0020, 0x000E };
	private static final short TAG_SERIES_NUMBER[] = { 0x0020, 0x0011 };
	private static final short TAG_ECHO_NUMBER[] = { 0x0018, 0x0086 };
	private static final short TAG_TEMPORAL_POSITION[] = { 0x0020, 0x0100 };
	private static final short TAG_IMAGE_NUM[] = { 0x0020, 0x0013 };
	private static final short TAG_SLICE_LOCATION[] = { 0x0020, 0x1041 };
	private static final short TAG_IMAGE_ORIENTATION[] = { 0x0020, 0x0037 };
	private static final short TAG_IMAGE_POSITION[] = { 0x0020, 0x0032 };
	private static final short TAG_SLICE_LOCATION_VECTOR[] = { 0x0018, 0x2005 };

	/**
	 * Values above 0x7FFF need a cast to fit in a short.
	 */
	static final short TAG_SUBLIST_ITEM[] = { (short) 0xFFFE, (short) 0xE000 };
	static final short TAG_SUBLIST_ITEM_DELIM[] = { (short) 0xFFFE, (short) 0xE00D };
	static final short TAG_SUBLIST_SEQ_DELIM[] = { (short) 0xFFFE, (short) 0xE0DD };
	static final String DICOMDIR = "DICOMDIR";

	static final short FIRST_RECORD[] = { 0x0004, 0x1200 };
	static final short NEXT_RECORD[] = { 0x0004, 0x1400 };
	static final short CHILD_RECORD[] = { 0x0004, 0x1420 };
	static final short FILE_SET_FLAG[] = { 0x0004, 0x1212 };
	static final short FILE_PATH[] = { 0x0004, 0x1500 };
	static final short DIRECTORY_RECORD_TYPE[] = { 0x0004, 0x1430 };

	static final short TAG_PIXEL_DATA[] = { 0x7FE0, 0x0010 };

	/**
	 * Only the element half of these overlay tags is read. makeOverlayData pairs it with each
	 * group from TAG_OVERLAY_GROUP_MIN to TAG_OVERLAY_GROUP_MAX in steps of two, which covers
	 * sixteen groups.
	 */
	static final short TAG_OVERLAY_ROWS[] = { 0x6000, 0x0010 };
	static final short TAG_OVERLAY_COLS[] = { 0x6000, 0x0011 };
	static final short TAG_OVERLAY_TYPE[] = { 0x6000, 0x0040 };
	static final short TAG_OVERLAY_ORIGIN[] = { 0x6000, 0x0050 };
	static final short TAG_OVERLAY_BITS_ALLOCATED[] = { 0x6000, 0x0100 };
	static final short TAG_OVERLAY_BIT_POSITION[] = { 0x6000, 0x0102 };
	static final short TAG_OVERLAY_DATA[] = { 0x6000, 0x3000 };
	static final short TAG_OVERLAY_GROUP_MIN = 0x6000;
	static final short TAG_OVERLAY_GROUP_MAX = 0x601E;

	static final short TAG_META_LENGTH[] = { 0x0002, 0x0000 };

	/**
	 * Returns true as soon as one non-null DICOM has a non-zero position along sliceDir. A
	 * position of exactly 0.0 counts as missing, so a set with every slice at 0 reports no
	 * position. An empty or all-null array gives false.
	 */
	public static boolean hasValidImagePosition(DICOM[] dicoms, String sliceDir) {
		for (DICOM dicom : dicoms) {
			if (dicom != null) {
				double val = dicom.getImagePosition(sliceDir);

				if (val != 0.0f) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Same rule as hasValidImagePosition, applied to slice location: a value counts only if it is
	 * non-zero on some non-null entry.
	 */
	public static boolean hasValidSliceLocation(DICOM[] dicoms) {
		for (DICOM dicom : dicoms) {
			if (dicom != null) {
				double val = dicom.getSliceLocation();

				if (val != 0) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Sorts the images first by time point and then, inside each time point, by position along
	 * sliceDir, else slice location, else image number, else grouping order. The flags are
	 * computed once over the whole array, so a key is used for every group even when only one
	 * image carries it. Order numbers run on across groups: with two time points of three slices,
	 * the first gets 0 to 2 and the second 3 to 5.
	 */
	public static DICOM[] orderDicoms(DICOM[] dicoms, int numFrames,
			String sliceDir) {
		boolean hasImagePosition = hasValidImagePosition(dicoms, sliceDir);
		boolean hasSliceLocation = hasValidSliceLocation(dicoms);
		boolean hasImageNumber = hasValidImageNumber(dicoms);
		int dicomIndex = 0;

		// orderByTime gets the same position and location flags, so its slice matching uses the
		// same key as the sorting below.
		TreeMap<Integer, Vector<DICOM>> timeMap = orderByTime(dicoms,
				numFrames, sliceDir, hasImagePosition, hasSliceLocation);

		Iterator<Vector<DICOM>> timeIt = timeMap.values().iterator();
		List<DICOM> orderedList = new ArrayList<>();

		while (timeIt.hasNext()) {
			Vector<DICOM> dg = timeIt.next();
			Collection<DICOM> ordered = null;

			if (hasImagePosition) {
				ordered = orderByImagePosition(dg, sliceDir);
			} else if (hasSliceLocation) {
				ordered = orderBySliceLocation(dg);
			} else if (hasImageNumber) {
				ordered = orderByImageNumber(dg);
			} else {
				// With no usable key, the order in which orderByTime placed the images is kept.
				ordered = dg;
			}

			Iterator<DICOM> volIt = ordered.iterator();

			while (volIt.hasNext()) {
				DICOM dicom = volIt.next();
				// Numbers follow the iteration order of ordered, which is also the order addAll
				// appends, so each number equals its list index.
				dicom.setOrderNumber(dicomIndex++);
			}

			orderedList.addAll(ordered);
		}

		// Sized by the count of images that survived grouping and sorting, not by the input
		// length. Nulls are dropped, and in the TreeMap sorts an image whose key equals an earlier
		// one replaces it.
		DICOM dicomOrdered[] = new DICOM[dicomIndex];

		for (int ctr2 = 0; ctr2 < dicomIndex; ctr2++) {
			// Puts each image at its own order number; since the numbers equal list indices, the
			// list order is kept.
			dicomOrdered[orderedList.get(ctr2).getOrderNumber()] = orderedList.get(
					ctr2);
		}

		return dicomOrdered;
	}

	/**
	 * Recursively search for the correct DICOM tag.
	 *
	 * @param group
	 * @param elem
	 * @param offset
	 * @param someItems
	 * @return
	 */
	protected static Item getItem(long group, long elem, long offset,
			List<Item> someItems) {
		// First pass checks only this level: each item and every item chained through getNext. A
		// match here wins over any deeper one, so a top-level tag shadows the same tag inside a
		// sequence. An offset of -1 matches any start offset.
		for (Item item : someItems) {
			long currentGroup = item.getGroup();
			long currentElem = item.getElement();

			if (currentGroup == group && currentElem == elem && (offset == -1
					|| item.getOffsetStart() == offset)) {
				return item;
			}

			for (Item next = item.getNext(); next != null; next = next.
					getNext()) {
				currentGroup = next.getGroup();
				currentElem = next.getElement();

				if (currentGroup == group && currentElem == elem && (offset == -1 || next.
						getOffsetStart() == offset)) {
					return next;
				}
			}
		}

		// Second pass descends depth-first into the sublists of items and of chained items, and
		// returns the first hit in list order.
		for (Item item : someItems) {
			if (item.isSublist()) {
				Item foundItem = getItem(group, elem, offset, item.getSublist());

				if (foundItem != null) {
					return foundItem;
				}
			}

			for (Item next = item.getNext(); next != null; next = next.
					getNext()) {
				if (next.isSublist()) {
					Item foundItem = getItem(group, elem, offset, next.
							getSublist());

					if (foundItem != null) {
						return foundItem;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Collects every temporal position tag in the tree, nested ones included, in getAllItems
	 * order. An item with no value adds 0, and text that is not an integer also adds 0 after
	 * logging, so the list length equals the number of tags found.
	 */
	public List<Integer> getTemporalPositions() {
		List<Item> tags = new ArrayList<>();
		getAllItems(TAG_TEMPORAL_POSITION[0], TAG_TEMPORAL_POSITION[1],
                elements, tags);

		List<Integer> positions = new ArrayList<>();

		for (Item tag : tags) {
			byte[] value = tag.getValue();

			if (value == null) {
				positions.add(0);
				continue;
			}

			String imageNum = new String(value);

			int imageNumI = 0;

			try {
				imageNumI = Integer.parseInt(imageNum.trim());
			} catch (NumberFormatException ex) {
				AppLogger.info(ex);
			}

			positions.add(imageNumI);
		}

		return positions;
	}

	/**
	 * Picks one coordinate of the image position by direction, compared case-insensitively:
	 * sagittal takes X, coronal Y, axial Z. For "-120.5\-98.2\45.0" and "Axial" the result is
	 * 45.0. A null or unknown direction, a missing tag or a non-numeric coordinate each give 0.0,
	 * which the static validity checks treat as no position.
	 */
	public double getImagePosition(String direction) {
		if (direction == null) {
			return 0.0;
		}

		direction = direction.toLowerCase();

		double value = 0.0;

        byte[] valuePos;
        valuePos = getValue(
                TAG_IMAGE_POSITION[0],
                TAG_IMAGE_POSITION[1]);

		if (valuePos != null) {
			try {
				String valuePosString = new String(valuePos);
				StringTokenizer valuePosTok = new StringTokenizer(
						valuePosString, "\\");

				double posX = Double.parseDouble(valuePosTok.nextToken());
				double posY = Double.parseDouble(valuePosTok.nextToken());
				double posZ = Double.parseDouble(valuePosTok.nextToken());

				if (direction.equals("sagittal")) {
					value = posX;
				} else if (direction.equals("coronal")) {
					value = posY;
				} else if (direction.equals("axial")) {
					value = posZ;
				} else {
					value = 0.0f;
				}

				return value;
			} catch (NumberFormatException ex) {
				AppLogger.info(ex);
			}
		}

		return value;
	}

	/**
	 * True if any coordinate in the raw position string is non-zero. A missing tag gives an empty
	 * string, no values and false.
	 */
	public boolean hasValidImagePosition() {
		List<Double> values = parseDoubles(getImagePosition());
		boolean found = false;

		for (Double value : values) {
			if (value != 0.0f) {
				found = true;
				break;
			}
		}

		return found;
	}

	/**
	 * Splits on backslash, the separator of multi-valued strings here. StringTokenizer skips empty
	 * tokens, and a non-numeric token throws NumberFormatException to the caller.
	 */
	public static List<Double> parseDoubles(String str) {
		StringTokenizer tok = new StringTokenizer(str, "\\");
		List<Double> values = new ArrayList<>();

		while (tok.hasMoreTokens()) {
			values.add(Double.parseDouble(tok.nextToken()));
		}

		return values;
	}

	/**
	 * Like getImagePosition(String), but over every image position tag in the tree, nested ones
	 * included. A tag with no value or a non-numeric coordinate adds nothing, while an unknown
	 * direction adds 0.0, so the list can be shorter than the tags found. direction must be
	 * non-null because it is lower-cased first.
	 */
	public List<Double> getImagePositions(String direction) {
		List<Item> tags = new ArrayList<>();
		getAllItems(TAG_IMAGE_POSITION[0], TAG_IMAGE_POSITION[1], elements, tags);

		List<Double> positions = new ArrayList<>();

        byte[] valuePos;
        direction = direction.toLowerCase();
		for (Item tag : tags) {
			valuePos = tag.getValue();

			if (valuePos != null) {
				try {
					String valuePosString = new String(valuePos);
					StringTokenizer valuePosTok = new StringTokenizer(
							valuePosString, "\\");

					double posX = Double.parseDouble(valuePosTok.nextToken());
					double posY = Double.parseDouble(valuePosTok.nextToken());
					double posZ = Double.parseDouble(valuePosTok.nextToken());

					if (direction.equals("sagittal")) {
						positions.add(posX);
					} else if (direction.equals("coronal")) {
						positions.add(posY);
					} else if (direction.equals("axial")) {
						positions.add(posZ);
					} else {
						positions.add(0.0);
					}
				} catch (NumberFormatException ex) {
					AppLogger.info(ex);
				}
			}
		}

		return positions;
	}

	/**
	 * Recursively search for all instances of a tag.
	 *
	 * @param group
	 * @param elem
	 * @param someItems
	 * @param foundList
	 */
	protected static void getAllItems(long group, long elem, List<Item> someItems,
			List<Item> foundList) {
		// A null list, such as a missing sublist, just ends this branch.
		if (someItems == null) {
			return;
		}

		// Matches on this level, chained items included, are added before any nested ones, so
		// foundList holds shallower tags first.
		for (Item item : someItems) {
			long currentGroup = item.getGroup();
			long currentElem = item.getElement();

			if (currentGroup == group && currentElem == elem) {
				foundList.add(item);
			}

			for (Item next = item.getNext(); next != null; next = next.
					getNext()) {
				currentGroup = next.getGroup();
				currentElem = next.getElement();

				if (currentGroup == group && currentElem == elem) {
					foundList.add(next);
				}
			}
		}

		// Then each sublist is searched recursively. Results are appended to the caller's
		// foundList, which is never cleared here.
		for (Item item : someItems) {
			if (item.isSublist()) {
				getAllItems(group, elem, item.getSublist(), foundList);
			}

			for (Item next = item.getNext(); next != null; next = next.
					getNext()) {
				if (next.isSublist()) {
					getAllItems(group, elem, next.getSublist(), foundList);
				}
			}
		}
	}

	/**
	 * Joins the private-tag text of every item on one level without looking into sublists.
	 */
	private static String getPrivateTags(List<Item> someItems) {
		return getPrivateTags(someItems, true);
	}

	/**
	 *
	 * @param someItems
	 * @param ignoreSublist If the sub list should be ignored.
	 * @return
	 */
	private static String getPrivateTags(List<Item> someItems,
			boolean ignoreSublist) {
		StringBuffer sb = new StringBuffer();

		if (someItems == null) {
			return sb.toString();
		}

		// With ignoreSublist false, a sublist item adds the private tags of its children, gathered
		// through the one-argument form, which ignores their own sublists; so the walk goes at
		// most one level deeper. Other items, and every item when ignoreSublist is true, add their
		// own getPrivateTags text. Null texts are skipped, and a null list gives an empty string.
		for (Item someItem : someItems) {
			String pt = null;

			if (someItem.isSublist() && !ignoreSublist) {
				pt = getPrivateTags(someItem.getSublist());
			} else {
				pt = someItem.getPrivateTags();
			}

			if (pt != null) {
				sb.append(pt);
			}
		}

		return sb.toString();
	}

	/**
	 *
	 * @param dg
	 * @param dicom
	 * @param sliceDir
	 * @param doImagePos
	 * @param doSliceLoc
	 * @return
	 */
	private static boolean hasMatchingSlice(Vector<DICOM> dg, DICOM dicom,
			String sliceDir, boolean doImagePos, boolean doSliceLoc) {
		// Reports whether dg already holds an image with the same slice key as dicom. The key is
		// the image position along sliceDir if doImagePos, else slice location if doSliceLoc, else
		// image number. Keys are compared with exact double equality, so 10.0 and 10.0000001 count
		// as different slices.
		double matchingNum = 0;

		if (doImagePos) {
			matchingNum = dicom.getImagePosition(sliceDir);
		} else if (doSliceLoc) {
			matchingNum = dicom.getSliceLocation();
		} else {
			matchingNum = dicom.getImageNumber();
		}

		Iterator<DICOM> it = dg.iterator();

		while (it.hasNext()) {
			DICOM current = it.next();

			if (doImagePos) {
				double imagePos = current.getImagePosition(sliceDir);

				if (imagePos == matchingNum) {
					return true;
				}
			} else if (doSliceLoc) {
				double sliceLoc = current.getSliceLocation();

				if (sliceLoc == matchingNum) {
					return true;
				}
			} else {
				double imageNum = current.getImageNumber();

				if (imageNum == matchingNum) {
					return true;
				}
			}
		}

		return false;
	}

	private static boolean hasValidImageNumber(DICOM[] dicoms) {
		for (DICOM dicom : dicoms) {
			if (dicom != null) {
				if (dicom.getImageNumber() != 0) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * True unless some non-null DICOM gives a count of temporal positions that is neither 0 nor
	 * numFrames. An array where no image carries the tag passes, since a missing tag reads as 0.
	 */
	private static boolean hasValidTemporalNumber(DICOM[] dicoms,
			int numFrames) {
		for (DICOM dicom : dicoms) {
			if (dicom != null) {
				int pos = dicom.getNumTemporalPositions();

				if (pos != 0 && pos != numFrames) {
					return false;
				}
			}
		}

		return true;
	}

    /**
     * True when any non-null image has a non-zero temporal position; all zeros or all missing
     * means none.
     */
    protected static boolean hasValidTemporalPosition(DICOM[] dicoms) {
		for (DICOM dicom : dicoms) {
			if (dicom != null) {
				if (dicom.getTemporalPosition() != 0) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Sorts by ascending image number through a TreeMap. Images that share a number keep only the
	 * last one put, so the returned view can be smaller than the input.
	 */
	private static Collection<DICOM> orderByImageNumber(Vector<DICOM> dicoms) {
		TreeMap<Double, DICOM> dicomMap = new TreeMap<>();
		Iterator<DICOM> it = dicoms.iterator();

		while (it.hasNext()) {
			DICOM dicom = it.next();
			dicomMap.put(new Double(dicom.getImageNumber()), dicom);
		}

		return dicomMap.values();
	}

	/**
	 * Same TreeMap sort, keyed by the position along sliceDir; equal positions collapse to the
	 * last image.
	 */
	private static Collection<DICOM> orderByImagePosition(Vector<DICOM> dicoms,
			String sliceDir) {
		TreeMap<Double, DICOM> dicomMap = new TreeMap<>();
		Iterator<DICOM> it = dicoms.iterator();

		while (it.hasNext()) {
			DICOM dicom = it.next();
			dicomMap.put(dicom.getImagePosition(sliceDir), dicom);
		}

		return dicomMap.values();
	}

	/**
	 * Same TreeMap sort, keyed by slice location, with the same collapse of equal keys.
	 */
	private static Collection<DICOM> orderBySliceLocation(Vector<DICOM> dicoms) {
		TreeMap<Double, DICOM> dicomMap = new TreeMap<>();
		Iterator<DICOM> it = dicoms.iterator();

		while (it.hasNext()) {
			DICOM dicom = it.next();
			dicomMap.put(dicom.getSliceLocation(), dicom);
		}

		return dicomMap.values();
	}

	private static TreeMap<Integer, Vector<DICOM>> orderByTime(
			DICOM[] dicoms, int numFrames, String sliceDir, boolean hasImagePosition,
			boolean hasSliceLocation) {
		TreeMap<Integer, Vector<DICOM>> dicomMap = new TreeMap<>();

		// Temporal tags are used only for multi-frame input. numFrames must exceed 1, some image
		// must have a non-zero temporal position, and no image may give a conflicting count of
		// temporal positions.
		boolean hasTemporalPosition = numFrames > 1 && hasValidTemporalPosition(
                dicoms);
		boolean hasTemporalNumber = numFrames > 1 && hasValidTemporalNumber(
                dicoms, numFrames);

		// Direct grouping: the TreeMap keys are temporal position values, so groups come out in
		// ascending time order and images with the same value share a group.
		if (hasTemporalPosition && hasTemporalNumber) {
			for (DICOM dicom : dicoms) {
				if (dicom != null) {
					Integer tempPos = dicom.getTemporalPosition();
					Vector<DICOM> dg = dicomMap.get(tempPos);

					if (dg == null) {
						dg = new Vector<>();
						dicomMap.put(tempPos, dg);
					}

					dg.add(dicom);
				}
			}
		} else {
			// Fallback: index images by slice key, then by image number within a slice. The key is
			// the position, else the location, else the array index, which makes each image its
			// own slice. Two images with the same key and image number keep only the later one.
			TreeMap<Double, TreeMap<Integer, DICOM>> timeBySliceMap = new TreeMap<>();
			for (int ctr = 0; ctr < dicoms.length; ctr++) {
				if (dicoms[ctr] != null) {
					int imageNum = dicoms[ctr].getImageNumber();

					double sliceMarker = ctr;

					if (hasImagePosition) {
						sliceMarker = dicoms[ctr].getImagePosition(sliceDir);
					} else if (hasSliceLocation) {
						sliceMarker = dicoms[ctr].getSliceLocation();
					}

					TreeMap<Integer, DICOM> slice = timeBySliceMap.get(sliceMarker);

					if (slice == null) {
						slice = new TreeMap<>();
						timeBySliceMap.put(sliceMarker, slice);
					}

					slice.put(imageNum, dicoms[ctr]);
				}
			}

			// Flattens slice by slice in ascending key order, with each slice's images in
			// ascending image number.
			DICOM dicomsCopy[] = new DICOM[dicoms.length];
			int dicomsCopyIndex = 0;

			Iterator<TreeMap<Integer, DICOM>> sliceIt = timeBySliceMap.values().iterator();

			while (sliceIt.hasNext()) {
				TreeMap<Integer, DICOM> slice = sliceIt.next();
				Iterator<DICOM> timeIt = slice.values().iterator();

				while (timeIt.hasNext()) {
					dicomsCopy[dicomsCopyIndex++] = timeIt.next();
				}
			}

			// Deals the flattened images into time groups. Each goes into the first existing group
			// with no image at its slice key, or into a new group keyed by the current group
			// count. Example with slices z=0 (images 1, 2) and z=5 (images 3, 4): the order is 1,
			// 2, 3, 4. Image 1 opens group 0, image 2 clashes and opens group 1, image 3 joins
			// group 0, and image 4 clashes there and joins group 1.
			for (int ctr2 = 0; ctr2 < dicomsCopy.length; ctr2++) {
				if (dicomsCopy[ctr2] != null) {
					Vector<DICOM> dgFound = null;
					Iterator<Vector<DICOM>> it = dicomMap.values().iterator();

					while (it.hasNext()) {
						Vector<DICOM> dg = it.next();
						// Without position or location flags, hasMatchingSlice compares image
						// numbers, so a new group opens only when an image number repeats.
						if (!hasMatchingSlice(dg, dicomsCopy[ctr2], sliceDir,
								hasImagePosition, hasSliceLocation)) {
							dgFound = dg;
							break;
						}
					}

					if (dgFound == null) {
						dgFound = new Vector<>();
						// Keys 0, 1, 2 and so on keep the groups in creation order inside the
						// TreeMap.
						dicomMap.put(dicomMap.size(), dgFound);
					}

					dgFound.add(dicomsCopy[ctr2]);
				}
			}
		}

		return dicomMap;
	}

	public DICOM() {
	}

	/**
	 * Parses the file and then runs addElements, so endianness and the overlay mask are ready when
	 * construction returns; an IOException from parsing reaches the caller.
	 */
	public DICOM(URI uri) throws IOException {
		imageFile = uri;

		Parser parser = new Parser(false);
		addElements(parser.parse(uri));
	}

	/**
	 * Order matters here. Endianness has to be set before makeOverlayData, which reads overlay
	 * sizes and bit counts through getShort. A missing transfer syntax falls back to the default
	 * UID from getTransferSyntaxID and so reads as little endian.
	 */
	public void addElements(List<Item> someElements) {
		elements = someElements;

		String transferSyntax = getTransferSyntaxID();

		if ("1.2.840.10008.1.2.2".equals(transferSyntax)) {
			littleEndian = false;
		} else {
			littleEndian = true;
		}

		makeOverlayData();
	}

	/**
	 * Clears the private-tag text on every non-sequence item, at any depth.
	 */
	public void clearPrivateTagData() {
		clearPrivateTagData(elements);
	}

	/**
	 * Reads the acquisition matrix from TAG_ACQUISITION_MATRIX, falling back to
	 * the matrix text in the private tags if a dimension is missing.
	 *
	 * @return
	 */
	public int[] getAcquisitionMatrix() {
		// The value is read as four 16-bit numbers at byte offsets 0, 2, 4 and 6. Entry 1 takes
		// the first positive one of offsets 0 and 4, and entry 0 the first positive one of offsets
		// 2 and 6. For values 0, 64, 64, 0, both entries become 64.
		byte[] value = getValue(TAG_ACQUISITION_MATRIX[0], TAG_ACQUISITION_MATRIX[1]);

		int[] acquisitionMatrix = new int[2];

		if (value != null) {
			if (getShort(value, 0) > 0) {
				acquisitionMatrix[1] = getShort(value, 0);
			} else if (getShort(value, 4) > 0) {
				acquisitionMatrix[1] = getShort(value, 4);
			}

			if (getShort(value, 2) > 0) {
				acquisitionMatrix[0] = getShort(value, 2);
			} else if (getShort(value, 6) > 0) {
				acquisitionMatrix[0] = getShort(value, 6);
			}
		}

		String privateTags = getPrivateTags();

		// This fallback runs when either entry is still 0. It overwrites each entry, only when
		// positive, with the first two integers after the marker: for the text
		// "AcquisitionMatrixText 128*96", entry 0 becomes 128 and entry 1 becomes 96.
		if ((acquisitionMatrix[0] == 0 || acquisitionMatrix[1] == 0) && privateTags != null) {
			// private tags may contain the acquisition matrix as text
			try {
				int index = privateTags.indexOf("AcquisitionMatrixText");

				if (index != -1) {
					Pattern intsOnly = Pattern.compile("\\d+");
					Matcher makeMatch = intsOnly.matcher(privateTags.substring(
							index));

					if (makeMatch.find()) {
						int val = Integer.parseInt(makeMatch.group());
						if (val > 0) {
							acquisitionMatrix[0] = val;
						}
					}

					if (makeMatch.find()) {
						int val = Integer.parseInt(makeMatch.group());
						if (val > 0) {
							acquisitionMatrix[1] = val;
						}
					}
				}
			} catch (NumberFormatException ex) {
				AppLogger.info(ex);
			}
		}

		// A square matrix is assumed when only entry 0 is known; if both are 0, the result stays
		// {0, 0}.
		if (acquisitionMatrix[1] == 0) {
			acquisitionMatrix[1] = acquisitionMatrix[0];
		}

		return acquisitionMatrix;
	}

	/**
	 * Joins patient name, patient ID, study date, study time, study description, series
	 * description and image comments with single spaces and skips missing tags. Values are not
	 * trimmed, so any padding from the header stays in.
	 */
	public String getAllDescriptiveData() {
		String string = "";

		byte[] value = getValue(TAG_PATIENT_NAME[0], TAG_PATIENT_NAME[1]);

		if (value != null) {
			string += new String(value);
		}

		value = getValue(TAG_PATIENT_ID[0], TAG_PATIENT_ID[1]);

		if (value != null) {
			string += " " + new String(value);
		}

		value = getValue(TAG_STUDY_DATE[0], TAG_STUDY_DATE[1]);

		if (value != null) {
			string += " " + new String(value);
		}

		value = getValue(TAG_STUDY_TIME[0], TAG_STUDY_TIME[1]);

		if (value != null) {
			string += " " + new String(value);
		}

		value = getValue(TAG_STUDY_DES[0], TAG_STUDY_DES[1]);

		if (value != null) {
			string += " " + new String(value);
		}

		value = getValue(TAG_SERIES_DESCRIPTION[0],
                TAG_SERIES_DESCRIPTION[1]);

		if (value != null) {
			string += " " + new String(value);
		}

		value = getValue(TAG_IMAGE_COMMENTS[0],
                TAG_IMAGE_COMMENTS[1]);

		if (value != null) {
			string += " " + new String(value);
		}

		return string;
	}

	/**
	 * The number of bits a pixel value is stored in.
	 *
	 * @see TAG_BITS_ALLOCATED
	 * @return The number of bits the pixels are stored in.
	 */
	public int getBitsAllocated() {
		byte[] value = getValue(TAG_BITS_ALLOCATED[0],
                TAG_BITS_ALLOCATED[1]);

		// Gives 16 bits when the tag is absent, and also when it reads 0 further down.
		if (value == null) {
			return 16;
		}

		byte[] samplesValue = getValue(TAG_SAMPLES_PER_PIXEL[0],
                TAG_SAMPLES_PER_PIXEL[1]);
		int multiplier = 1;

		// RGB data
		if (getDataType() == 6) {
			// For data type 6, the colour case, the per-sample bits are multiplied by samples per
			// pixel, so 8 bits with 3 samples gives 24; a samples value of 0 counts as 1.
			multiplier = getShort(samplesValue, 0);

			if (multiplier == 0) {
				multiplier = 1;
			}
		}

		int bitsAlloc = getShort(value, 0);

		if (bitsAlloc == 0) {
			bitsAlloc = 16;
		}

		return multiplier * bitsAlloc;
	}

	/**
	 * Decodes a 16-bit value at byte index in the image's byte order: swapShort when littleEndian,
	 * getShort otherwise. Callers rely on addElements having set littleEndian.
	 */
	private short getShort(byte[] buffer, int index) {
		if (littleEndian) {
			return ByteUtilities.swapShort(buffer, index);
		} else {
			return ByteUtilities.getShort(buffer, index);
		}
	}

	/**
	 * The number of bits stored per pixel value.
	 *
	 * @see TAG_BITS_STORED
	 * @return The number of bits per pixel value.
	 */
	public int getBitsStored() {
		// Falls back to bits allocated when the tag is missing, so a header with neither tag gives
		// 16.
		byte[] value = getValue(TAG_BITS_STORED[0],
                TAG_BITS_STORED[1]);

		if (value == null) {
			return getBitsAllocated();
		}

		return getShort(value, 0);
	}

	/**
	 * Gives 0 when the tag is missing, which makeOverlayData treats as no usable image size.
	 */
	public int getCols() {
		byte[] value = getValue(TAG_COLS[0],
                TAG_COLS[1]);

		if (value == null) {
			return 0;
		}

		return getShort(value, 0);
	}

	/**
	 * Uses the text after the first backslash of pixel spacing, or the whole text when there is
	 * none: "0.5\0.7" gives 0.7. When that gives 0, a pixel aspect ratio tag, if present, sets the
	 * spacing to 1.0 whatever it contains; without that tag, 0.0 is returned.
	 */
	public double getColSpacing() {
		byte[] value = getValue(TAG_PIXEL_SPACING[0],
                TAG_PIXEL_SPACING[1]);

		double colSpacingValue = 0.0;

		if (value != null) {
			String pixelSpacing = new String(value);
			String colSpacing = pixelSpacing.substring(pixelSpacing.indexOf('\\') + 1);

			try {
				colSpacingValue = Double.parseDouble(colSpacing.trim());
			} catch (NumberFormatException ex) {
				AppLogger.info(ex);
			}
		}

		if (colSpacingValue == 0.0f) {
			value = getValue(TAG_PIXEL_ASPECT_RATIO[0],
                    TAG_PIXEL_ASPECT_RATIO[1]);

			if (value != null) {
				colSpacingValue = 1.0f;
			}
		}

		return colSpacingValue;
	}

	/**
	 * Returns the six orientation values as floats, row direction first, or null when the tag is
	 * missing or a value is not numeric.
	 */
	public float[] getCosines() {
		float[] cosines = null;
        byte[] valueOrient;
        valueOrient = getValue(
                TAG_IMAGE_ORIENTATION[0],
                TAG_IMAGE_ORIENTATION[1]);

		if (valueOrient == null) {
			return null;
		}

		try {
			String valueOrientString = new String(valueOrient);
			StringTokenizer valueOrientTok = new StringTokenizer(
					valueOrientString, "\\");

			double xA = Double.parseDouble(valueOrientTok.nextToken());
			double xB = Double.parseDouble(valueOrientTok.nextToken());
			double xC = Double.parseDouble(valueOrientTok.nextToken());
			double yA = Double.parseDouble(valueOrientTok.nextToken());
			double yB = Double.parseDouble(valueOrientTok.nextToken());
			double yC = Double.parseDouble(valueOrientTok.nextToken());

			cosines = new float[] {
				(float) xA, (float) xB, (float) xC, (float) yA, (float) yB,
				(float) yC
			};
		} catch (NumberFormatException ex) {
			AppLogger.info(ex);
		}

		return cosines;
	}

	/**
	 * A non-empty TAG_DATA_SCALE_ELSCINT value switches slope, intercept and window values over to
	 * the getDataScaleElscint rule.
	 */
	private boolean hasElscintDataScale() {
		byte[] value = getValue(TAG_DATA_SCALE_ELSCINT[0],
                TAG_DATA_SCALE_ELSCINT[1]);

		return CollectionUtilities.isNotEmpty(value);
	}

	/**
	 * The slope is sqrt(pixel bandwidth) / (10 * scale), rounded to float precision and replaced
	 * by 1.0 when not positive. With bandwidth 100 and scale 0.5 that is 10 / 5 = 2.0. A missing
	 * bandwidth reads as 0, so with a non-zero scale the result is 1.0.
	 */
	public double getDataScaleElscint() {
		byte[] value = getValue(TAG_DATA_SCALE_ELSCINT[0],
                TAG_DATA_SCALE_ELSCINT[1]);

		if (value == null) {
			return 0;
		}

		double tempScale = ByteUtilities.getDouble2(value);
		double bandwidth = getPixelBandwidth();

		double slope = (float) (Math.sqrt(bandwidth) / (10 * tempScale));

		if (slope <= 0.0f) {
			slope = 1.0f;
		}

		return slope;
	}

	/**
	 * When hasElscintDataScale is true, the intercept is always 0. Otherwise the intercept tag is
	 * parsed, and missing, blank or non-numeric text gives 0.
	 */
	public double getDataScaleIntercept() {
		if (hasElscintDataScale()) {
			return 0;
		}

		byte[] value = getValue(TAG_DATA_SCALE_INTERCEPT[0],
                TAG_DATA_SCALE_INTERCEPT[1]);

		if (value == null) {
			return 0;
		}

		String intercept = new String(value);

		double interceptD = 0;

		try {
			if (StringUtils.isNotBlank(intercept)) {
				interceptD = Double.parseDouble(intercept.trim());
			}
		} catch (NumberFormatException ex) {
			AppLogger.info(ex);
		}

		return interceptD;
	}

	/**
	 * The getDataScaleElscint slope wins when that tag is present. Otherwise the slope tag is
	 * used, and missing, blank or non-numeric text gives 1, which leaves values unscaled.
	 */
	public double getDataScaleSlope() {
		if (hasElscintDataScale()) {
			return getDataScaleElscint();
		}

		byte[] value = getValue(TAG_DATA_SCALE_SLOPE[0],
                TAG_DATA_SCALE_SLOPE[1]);

		if (value == null) {
			return 1;
		}

		String slope = new String(value);

		double slopeD = 1;

		try {
			if (StringUtils.isNotBlank(slope)) {
				slopeD = Double.parseDouble(slope.trim());
			}
		} catch (NumberFormatException ex) {
			AppLogger.info(ex);
		}

		return slopeD;
	}

	/**
	 * Returns true if the photometric interpretation value in the header is "palette"
	 *
	 * @return True if the photometric interpretation value in the header is "palette"
	 */
	public boolean isPalette() {
		byte[] value = getValue(TAG_PHOTOMETRIC_INTERPRETATION[0],
                TAG_PHOTOMETRIC_INTERPRETATION[1]);

		if (value != null) {
			String str = new String(value).trim();

			// The match is case-insensitive and on a substring, so any value containing "palette"
			// counts.
			if (str.toLowerCase().indexOf("palette") != -1) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Rescales in place, returning the same array, only when some entry lies outside 0 to 255.
	 * Each value v becomes round((v - min) * 255 / (max - min)). For entries 0 to 65535, 65535
	 * maps to 255 and 32768 to 128; for -10 to 245, the range shifts to 0 to 255. Palettes already
	 * inside 0 to 255 are left as they are.
	 */
	private int[] scalePalette(int[] pal) {
		// scale colors into the 8 bit range
		int max, min;

		min = max = pal[0];

		for (int ctr = 1; ctr < pal.length; ctr++) {
			if (pal[ctr] > max) {
				max = pal[ctr];
			} else if (pal[ctr] < min) {
				min = pal[ctr];
			}
		}

		if (max > 255 || min < 0) {
			double slope = 255.0f / (max - min);
			double intercept = min;

			for (int ctr = 0; ctr < pal.length; ctr++) {
				pal[ctr] = (int) Math.round((pal[ctr] - intercept) * slope);
			}
		}

		return pal;
	}

	/**
	 * The palette bytes are read both ways, getShort for the big-endian reading and swapShort for
	 * the little-endian one, as the private getShort pairs them. Each value is masked to 0 to
	 * 65535. The reading with the smaller spread between maximum and minimum wins, and ties go to
	 * little endian: if one reading gives 16 and 32 and the other 4096 and 8192, spread 16 beats
	 * 4096. The header's byte order is not consulted. Missing or empty data gives an empty array.
	 */
	public int[] getPalleteRed() {
		int[] redsBig = null;
		int[] redsLittle = null;

		byte[] value = getValue(TAG_PALETTE_RED[0],
                TAG_PALETTE_RED[1]);

		if (CollectionUtilities.isNotEmpty(value)) {
			int numVals = value.length / 2;

			redsBig = new int[numVals];
			redsLittle = new int[numVals];

			for (int ctr = 0; ctr < numVals; ctr++) {
				redsBig[ctr] = ByteUtilities.getShort(value, (ctr * 2)) & 0xFFFF;
				redsLittle[ctr] = ByteUtilities.swapShort(value, (ctr * 2)) & 0xFFFF;
			}

			List<Integer> redBigList = Arrays.asList(ArrayUtils.toObject(
                    redsBig));
			int redBigDiff = Collections.max(redBigList) - Collections.min(
                    redBigList);

			List<Integer> redLittleList = Arrays.asList(ArrayUtils.toObject(
                    redsLittle));
			int redLittleDiff = Collections.max(redLittleList) - Collections.min(
                    redLittleList);

			if (Math.abs(redBigDiff) < Math.abs(redLittleDiff)) {
				return scalePalette(redsBig);
			} else {
				return scalePalette(redsLittle);
			}
		}

		return CollectionUtilities.EMPTY_INT_ARRAY;
	}

	/**
	 * Same two-way byte-order choice and scaling as getPalleteRed, applied to the green table.
	 */
	public int[] getPalleteGreen() {
		int[] greensBig = null;
		int[] greensLittle = null;

		byte[] value = getValue(TAG_PALETTE_GREEN[0],
                TAG_PALETTE_GREEN[1]);

		if (CollectionUtilities.isNotEmpty(value)) {
			int numVals = value.length / 2;

			greensBig = new int[numVals];
			greensLittle = new int[numVals];

			for (int ctr = 0; ctr < numVals; ctr++) {
				greensBig[ctr] = ByteUtilities.getShort(value, (ctr * 2)) & 0xFFFF;
				greensLittle[ctr] = ByteUtilities.swapShort(value, (ctr * 2)) & 0xFFFF;
			}

			List<Integer> greenBigList = Arrays.asList(ArrayUtils.toObject(
                    greensBig));
			int greenBigDiff = Collections.max(greenBigList) - Collections.min(
                    greenBigList);

			List<Integer> greenLittleList = Arrays.asList(ArrayUtils.
                    toObject(greensLittle));
			int greenLittleDiff = Collections.max(greenLittleList) - Collections.min(
                    greenLittleList);

			if (Math.abs(greenBigDiff) < Math.abs(greenLittleDiff)) {
				return scalePalette(greensBig);
			} else {
				return scalePalette(greensLittle);
			}
		}

		return CollectionUtilities.EMPTY_INT_ARRAY;
	}

	/**
	 * Same two-way byte-order choice and scaling as getPalleteRed, applied to the blue table.
	 */
	public int[] getPalleteBlue() {
		int[] bluesBig = null;
		int[] bluesLittle = null;

		byte[] value = getValue(TAG_PALETTE_BLUE[0],
                TAG_PALETTE_BLUE[1]);

		if (CollectionUtilities.isNotEmpty(value)) {
			int numVals = value.length / 2;

			bluesBig = new int[numVals];
			bluesLittle = new int[numVals];

			for (int ctr = 0; ctr < numVals; ctr++) {
				bluesBig[ctr] = ByteUtilities.getShort(value, (ctr * 2)) & 0xFFFF;
				bluesLittle[ctr] = ByteUtilities.swapShort(value, (ctr * 2)) & 0xFFFF;
			}

			List<Integer> blueBigList = Arrays.asList(ArrayUtils.toObject(
                    bluesBig));
			int blueBigDiff = Collections.max(blueBigList) - Collections.min(
                    blueBigList);

			List<Integer> blueLittleList = Arrays.asList(ArrayUtils.
                    toObject(bluesLittle));
			int blueLittleDiff = Collections.max(blueLittleList) - Collections.min(
                    blueLittleList);

			if (Math.abs(blueBigDiff) < Math.abs(blueLittleDiff)) {
				return scalePalette(bluesBig);
			} else {
				return scalePalette(bluesLittle);
			}
		}

		return CollectionUtilities.EMPTY_INT_ARRAY;
	}

	/**
	 * Returns 0 when the pixel representation is missing, before the photometric check, so a
	 * colour image without that tag still gives 0. RGB or any YBR-prefixed interpretation gives 6
	 * whatever the representation. Otherwise representation 0 maps to 3, 1 to 2, and anything else
	 * to 0.
	 */
	public int getDataType() {
		byte[] value = getValue(TAG_PIXEL_REPRESENTATION[0],
                TAG_PIXEL_REPRESENTATION[1]);

		if (value == null) {
			return 0;
		}

		int dataType = getShort(value, 0);

		value = getValue(TAG_PHOTOMETRIC_INTERPRETATION[0],
                TAG_PHOTOMETRIC_INTERPRETATION[1]);

		if (value != null) {
			String str = new String(value).trim();

			if (str.equals("RGB") || str.startsWith("YBR")) {
				return 6;
			}
		}

		if (dataType == 0) // unsigned
		{
			return 3;
		} else if (dataType == 1) // signed
		{
			return 2;
		} else {
			return 0;
		}
	}

	/**
	 * TAG_ECHO_NUMBER, Echo Number (0018, 0086)
	 *
	 * @return
	 */
	public String getEchoNumber() {
		byte[] value = getValue(TAG_ECHO_NUMBER[0],
                TAG_ECHO_NUMBER[1]);

		if (value == null) {
			return null;
		}

		return new String(value);
	}

	public String getFrameOfReferenceUID() {
		byte[] value = getValue(TAG_FRAME_OF_REF_UID[0],
                TAG_FRAME_OF_REF_UID[1]);

		if (value == null) {
			return null;
		}

		return new String(value);
	}

	/**
	 * Missing or non-numeric frame time gives 0.0.
	 */
	public double getFrameTime() {
		byte[] value = getValue(TAG_FRAME_TIME[0],
                TAG_FRAME_TIME[1]);

		if (value == null) {
			return 0.0f;
		}

		String frameTime = new String(value);

		double frameTimeD = 0.0f;

		try {
			frameTimeD = Double.parseDouble(frameTime.trim());
		} catch (NumberFormatException ex) {
			AppLogger.info(ex);
		}

		return frameTimeD;
	}

	/**
	 * TAG_HIGH_BIT, High Bit (0028, 0102)
	 *
	 * @return
	 */
	public int getHighBit() {
		// The default is one below bits stored, so 12 stored bits give 11, and with no bit tags at
		// all the result is 16 - 1 = 15.
		byte[] value = getValue(TAG_HIGH_BIT[0],
                TAG_HIGH_BIT[1]);

		if (value == null) {
			return getBitsStored() - 1;
		}

		return getShort(value, 0);
	}

	/**
	 * Every part, the first included, is preceded by a space, so a non-empty result starts with
	 * one; getImageTime builds its string the same way.
	 */
	public String getImageDescription() {
		String string = "";

		byte[] value = getValue(TAG_STUDY_DES[0], TAG_STUDY_DES[1]);

		if (value != null) {
			string += " " + new String(value);
		}

		value = getValue(TAG_SERIES_DESCRIPTION[0],
                TAG_SERIES_DESCRIPTION[1]);

		if (value != null) {
			string += " " + new String(value);
		}

		value = getValue(TAG_IMAGE_COMMENTS[0], TAG_IMAGE_COMMENTS[1]);

		if (value != null) {
			string += " " + new String(value);
		}

		return string;
	}

	public URI getImageFile() {
		return imageFile;
	}

	public String getImageFilename() {
		return FileUtilities.getName(imageFile);
	}

	/**
	 * Patient name, then a space and the patient ID; unlike getImageDescription, there is no
	 * leading space.
	 */
	public String getImageID() {
		String string = "";

		byte[] value = getValue(TAG_PATIENT_NAME[0], TAG_PATIENT_NAME[1]);

		if (value != null) {
			string += new String(value);
		}

		value = getValue(TAG_PATIENT_ID[0], TAG_PATIENT_ID[1]);

		if (value != null) {
			string += " " + new String(value);
		}

		return string;
	}

	/**
	 * Masked to unsigned 16 bits, so a stored -1 reads as 65535; getImageMin does the same.
	 */
	public int getImageMax() {
		byte[] value = getValue(TAG_IMAGE_MAX[0], TAG_IMAGE_MAX[1]);

		if (value == null) {
			return 0;
		}

		return getShort(value, 0) & 0xFFFF;
	}

	public int getImageMin() {
		byte[] value = getValue(TAG_IMAGE_MIN[0], TAG_IMAGE_MIN[1]);

		if (value == null) {
			return 0;
		}

		return getShort(value, 0) & 0xFFFF;
	}

	/**
	 * A blank, missing or non-integer image number gives 0, which hasValidImageNumber treats as no
	 * number.
	 */
	public int getImageNumber() {
		byte[] value = getValue(TAG_IMAGE_NUM[0], TAG_IMAGE_NUM[1]);

		if (value == null) {
			value = getValue(TAG_IMAGE_NUM[0], TAG_IMAGE_NUM[1]);

			if (value == null) {
				return 0;
			}
		}

		String imageNum = new String(value);

		int imageNumI = 0;

		if (StringUtils.isNotBlank(imageNum)) {
			try {
				imageNumI = Integer.parseInt(imageNum.trim());
			} catch (NumberFormatException ex) {
				AppLogger.info(ex);
			}
		}

		return imageNumI;
	}

	/**
	 * Return the offset of the image data.
	 *
	 * @return the image offset, or -1 if no pixel data is found
	 */
	public int getImageOffset() {
		return findImageOffset(elements);
	}

	/**
	 * Checks every item on this level for pixel data before descending into sublists, so top-level
	 * pixel data wins. Unlike getItem, it does not follow getNext chains. The long offset is cast
	 * to int.
	 */
	private int findImageOffset(List<Item> items) {
		for (Item item : items) {
			if (item.isPixelData()) {
				return (int) item.getValueOffset();
			}
		}

		for (Item item : items) {
			if (item.isSublist()) {
				int offset = findImageOffset(item.getSublist());

				if (offset > -1) {
					return offset;
				}
			}
		}

		return -1;
	}

	/**
	 * From (0020, 0032) This is a vector in X, Y and Z.
	 *
	 * @return image position string 3 doubles, empty string if the tag is not found
	 */
	public String getImagePosition() {
		byte[] valuePos;
		valuePos = getValue(
                TAG_IMAGE_POSITION[0],
                TAG_IMAGE_POSITION[1]);

		String valuePosString = "";

		if (valuePos != null) {
			valuePosString = new String(valuePos);
		}

		return valuePosString;
	}

	public String getImageTime() {
		String string = "";

		byte[] value = getValue(TAG_STUDY_DATE[0], TAG_STUDY_DATE[1]);

		if (value != null) {
			string += " " + new String(value);
		}

		value = getValue(TAG_STUDY_TIME[0], TAG_STUDY_TIME[1]);

		if (value != null) {
			string += " " + new String(value);
		}

		return string;
	}

	public String getImageType() {
		byte[] value = getValue(TAG_IMAGE_TYPE[0], TAG_IMAGE_TYPE[1]);

		if (value == null) {
			return null;
		}

		return new String(value);
	}

	/**
	 * Modality represents the type of image
	 *
	 * @return
	 */
	public String getModality() {
		byte[] value = getValue(TAG_MODALITY[0], TAG_MODALITY[1]);

		if (value == null) {
			return null;
		}

		return new String(value);
	}
	/**
	 * TAG_NUMBER_OF_FRAMES, (0028, 0008), Number of Frames
	 *
	 * @return
	 */
	public int getNumberOfFrames() {
		// A missing tag gives 0, while text that is not an integer gives 1.
		byte[] value = getValue(TAG_NUMBER_OF_FRAMES[0],
                TAG_NUMBER_OF_FRAMES[1]);

		if (value == null) {
			return 0;
		}

		int temp = 1;

		try {
			temp = Integer.parseInt(new String(value).trim());
		} catch (NumberFormatException ex) {
			AppLogger.info(ex);
		}

		return temp;
	}

	/**
	 * Takes the first integer after "NumberOfImagesInMosaic" in the top-level private-tag text, so
	 * "NumberOfImagesInMosaic = 36" gives 36. It returns -1 when the marker is absent.
	 */
	public int getNumberOfMosaicImages() {
		int numberOfImages = -1;
		String privateTags = getPrivateTags();

		if (privateTags != null) {
			try {
				int index = privateTags.indexOf("NumberOfImagesInMosaic");

				if (index != -1) {
					Pattern intsOnly = Pattern.compile("\\d+");
					Matcher makeMatch = intsOnly.matcher(privateTags.substring(
							index));

					makeMatch.find();
					String intString = makeMatch.group();

					numberOfImages = Integer.parseInt(intString);
				}
			} catch (NumberFormatException ex) {
				AppLogger.info(ex);
			}
		}

		return numberOfImages;
	}

	/**
	 * Same defaults as getNumberOfFrames: 0 when missing, 1 when not an integer.
	 * hasValidTemporalNumber relies on 0 meaning absent.
	 */
	public int getNumTemporalPositions() {
		byte[] value = getValue(TAG_NUMBER_TEMPORAL_POSITIONS[0],
                TAG_NUMBER_TEMPORAL_POSITIONS[1]);

		if (value == null) {
			return 0;
		}

		int temp = 1;

		try {
			temp = Integer.parseInt(new String(value).trim());
		} catch (NumberFormatException ex) {
			AppLogger.info(ex);
		}

		return temp;
	}

	public int getOrderNumber() {
		return orderNumber;
	}

	/**
	 * Encodes orientation as six characters: three axis letters, two signs for the row and column
	 * directions, and a sign for the slice direction. The first letter is the axis of the largest
	 * row cosine, and the next two follow from the largest column cosine. For cosines 1\0\0\0\1\0
	 * with positive row spacing, the result is "XYZ--+". Both the orientation and position tags
	 * must exist, though the position value is not used.
	 */
	public String getOrientation() {
		String orientation = null;
        byte[] valueOrient;
        byte[] valuePos;
        valueOrient = getValue(
                TAG_IMAGE_ORIENTATION[0],
                TAG_IMAGE_ORIENTATION[1]);
		valuePos = getValue(
                TAG_IMAGE_POSITION[0],
                TAG_IMAGE_POSITION[1]);

		if (valueOrient == null || valuePos == null) {
			return null;
		}

		try {
			String valueOrientString = new String(valueOrient);
			StringTokenizer valueOrientTok = new StringTokenizer(
					valueOrientString, "\\");

			double xA = Double.parseDouble(valueOrientTok.nextToken());
			double xB = Double.parseDouble(valueOrientTok.nextToken());
			double xC = Double.parseDouble(valueOrientTok.nextToken());
			double yA = Double.parseDouble(valueOrientTok.nextToken());
			double yB = Double.parseDouble(valueOrientTok.nextToken());
			double yC = Double.parseDouble(valueOrientTok.nextToken());

			float[] dirCos = new float[] { (float) xA, (float) xB, (float) xC, (float) yA, (float) yB, (float) yC };
			float spacing = (float) getRowSpacing(); // for picking up flipping
			// orientation

			int bigRow = 0;
			int bigCol = 0;
			float biggest = 0.0f;

			StringBuffer orient = new StringBuffer();

			// find dominant component of each direction cosine triplet
			int i;

			// Indices 0 to 2 hold the row cosines and 3 to 5 the column ones, and i carries over
			// between the two loops. Strict > keeps the first of equal values. An all-zero row
			// triplet leaves bigRow at 0, and an all-zero column triplet leaves bigCol at its
			// initial 0.
			for (i = 0; i < 3; i++) {
				if (Math.abs(dirCos[i]) > biggest) {
					biggest = Math.abs(dirCos[i]);
					bigRow = i;
				}
			}

			biggest = 0.0f;

			for (; i < 6; i++) {
				if (Math.abs(dirCos[i]) > biggest) {
					biggest = Math.abs(dirCos[i]);
					bigCol = i;
				}
			}

			switch (bigRow) {
				case 0:
					orient.append('X');

					if (bigCol == 4) { // YZ
						orient.append("YZ");
					} else { // ZY
						orient.append("ZY");
					}

					break;
				case 1:
					orient.append('Y');

					if (bigCol == 3) { // XZ
						orient.append("XZ");
					} else { // ZX
						orient.append("ZX");
					}

					break;
				case 2:
					orient.append('Z');

					if (bigCol == 3) { // XY
						orient.append("XY");
					} else { // YX
						orient.append("YX");
					}

					break;
			}

			switch (bigRow) {
				case 0:
					if (dirCos[bigRow] > 0) { // Toward Left
						orient.append('-');
					} else {
						orient.append('+');
					}

					if (bigCol == 4) {
						if (dirCos[bigCol] > 0) {
							orient.append('-');
						} else {
							orient.append('+');
						}
					} else if (dirCos[bigCol] > 0) {
						orient.append('+');
					} else {
						orient.append('-');
					}

					break;
				case 1:
					if (dirCos[bigRow] > 0) { // Toward Posterior
						orient.append('-');
					} else {
						orient.append('+');
					}

					if (bigCol == 3) {
						if (dirCos[bigCol] > 0) // Toward Left
						{
							orient.append('-');
						} else {
							orient.append('+');
						}
					} else if (dirCos[bigCol] > 0) { // Toward Superior
						orient.append('+');
					} else {
						orient.append('-');
					}

					break;
				case 2:
					if (dirCos[bigRow] > 0) {
						orient.append('+');
					} else {
						orient.append('-');
					}

					if (dirCos[bigCol] > 0)
					 {
						orient.append('-');
					} else {
						orient.append('+');
					}

					break;
			}

			if (spacing == 0.0f) { // flipping of the slice axis is ignored if
				// no info available
				orient.append('+');

				return new String(orient);
			}

			// The slice sign depends on the third letter: for X, a positive spacing gives '-'; for
			// Y or Z, a positive spacing gives '+'.
			switch (orient.charAt(2)) {
				case 'X':
					if (spacing > 0) {
						orient.append('-');
					} else {
						orient.append('+');
					}

					break;
				case 'Y':
				case 'Z':
					if (spacing > 0)
					 {
						orient.append('+');
					} else {
						orient.append('-');
					}

					break;
			}

			orientation = new String(orient);
		} catch (NumberFormatException ex) {
			AppLogger.info(ex);
			orientation = null;
		}

		return orientation;
	}

	public String getPatientID() {
		byte[] value = getValue(TAG_PATIENT_ID[0], TAG_PATIENT_ID[1]);

		if (value == null) {
			return null;
		}

		return new String(value);
	}

	public String getPatientName() {
		byte[] value = getValue(TAG_PATIENT_NAME[0],
                TAG_PATIENT_NAME[1]);

		if (value == null) {
			return null;
		}

		return new String(value);
	}

	public double getPixelBandwidth() {
		byte[] value = getValue(TAG_PIXEL_BANDWIDTH[0],
                TAG_PIXEL_BANDWIDTH[1]);

		if (value == null) {
			return 0.0f;
		}

		String pixelBandwidth = new String(value);

		double pixelBandwidthD = 0.0f;

		try {
			pixelBandwidthD = Double.parseDouble(pixelBandwidth.trim());
		} catch (NumberFormatException ex) {
			AppLogger.info(ex);
		}

		return pixelBandwidthD;
	}

	public int getRows() {
		byte[] value = getValue(TAG_ROWS[0], TAG_ROWS[1]);

		if (value == null) {
			return 0;
		}

		return getShort(value, 0);
	}

	/**
	 * Gives 0 when missing; otherwise the 16-bit value in the header byte order.
	 */
	public int getPlanerConfig() {
		byte[] value = getValue(TAG_PLANAR_CONFIG[0],
                TAG_PLANAR_CONFIG[1]);

		if (value == null) {
			return 0;
		}

		int temp = 0;

		try {
			temp = getShort(value, 0);
		} catch (NumberFormatException ex) {
			AppLogger.info(ex);
		}

		return temp;
	}

	/**
	 * Takes the text before the first backslash of pixel spacing, or all of it when there is none:
	 * "0.5\0.7" gives 0.5. A zero result falls back to getPixelAspectRatio when that tag exists,
	 * so "4\3" gives about 1.333. Otherwise 0.0 is returned, which getOrientation treats as an
	 * unknown slice direction.
	 */
	public double getRowSpacing() {
		byte[] value = getValue(TAG_PIXEL_SPACING[0],
                TAG_PIXEL_SPACING[1]);

		double rowSpacingValue = 0.0;

		if (value != null) {
			String pixelSpacing = new String(value);

			try {
				String rowSpacing = pixelSpacing.indexOf('\\') == -1 ? pixelSpacing
					: pixelSpacing.substring(0, pixelSpacing.indexOf('\\'));
				rowSpacingValue = Double.parseDouble(rowSpacing.trim());
			} catch (NumberFormatException | StringIndexOutOfBoundsException ex) {
				AppLogger.info(ex);
			}
		}

		if (rowSpacingValue == 0.0f) {
			value = getValue(TAG_PIXEL_ASPECT_RATIO[0],
                    TAG_PIXEL_ASPECT_RATIO[1]);

			if (value != null) {
				rowSpacingValue = getPixelAspectRatio();
			}
		}

		return rowSpacingValue;
	}

	/**
	 * Divides the part before the backslash by the part after it, so "4\3" gives about 1.333.
	 * Blank text or a missing tag gives 1.0. If the first part fails to parse, the ratio is 1.0;
	 * if only the second fails, the first is divided by 1.0.
	 */
	public double getPixelAspectRatio() {
		byte[] value = getValue(TAG_PIXEL_ASPECT_RATIO[0],
                TAG_PIXEL_ASPECT_RATIO[1]);

		double ratio = 1.0;

		if (value != null) {
			String pixelRatio = new String(value);

			if (StringUtils.isNotBlank(pixelRatio)) {
				String verticalSize = pixelRatio.substring(0, pixelRatio.indexOf(
                        '\\'));
				String horizontalSize = pixelRatio.substring(pixelRatio.indexOf('\\') + 1);

				double verticalSizeValue = 1.0;
				double horizontalSizeValue = 1.0;
				try {
					verticalSizeValue = Double.parseDouble(verticalSize.trim());
					horizontalSizeValue = Double.parseDouble(horizontalSize.
                            trim());
				} catch (NumberFormatException ex) {
					AppLogger.info(ex);
				}

				ratio = verticalSizeValue / horizontalSizeValue;
			}
		}

		return ratio;
	}

	public String getSequenceName() {
		byte[] value = getValue(TAG_SEQUENCE_NAME[0],
                TAG_SEQUENCE_NAME[1]);

		if (value == null) {
			return null;
		}

		return new String(value);
	}

	public String getSeriesDescription() {
		byte[] value = getValue(TAG_SERIES_DESCRIPTION[0],
                TAG_SERIES_DESCRIPTION[1]);

		if (value == null) {
			return null;
		}

		return new String(value);
	}

	public String getSeriesNumber() {
		byte[] value = getValue(TAG_SERIES_NUMBER[0],
                TAG_SERIES_NUMBER[1]);

		if (value == null) {
			return null;
		}

		return new String(value);
	}

	public String getSeriesUID() {
		byte[] value = getValue(TAG_SERIES_INSTANCE_UID[0],
                TAG_SERIES_INSTANCE_UID[1]);

		if (value == null) {
			return null;
		}

		return new String(value);
	}

	/**
	 * The frame of reference UID, or an empty string when it is absent.
	 */
	public String getSessionID() {
		String idString = "";

		String ref = getFrameOfReferenceUID();

		if (ref != null) {
			idString += ref;
		}

		return idString;
	}

	/**
	 * Missing or non-numeric slice location gives 0.0, the value that hasValidSliceLocation treats
	 * as absent.
	 */
	public double getSliceLocation() {
		byte[] value = getValue(TAG_SLICE_LOCATION[0], TAG_SLICE_LOCATION[1]);

		if (value == null) {
			return 0.0f;
		}

		String sliceLoc = new String(value);

		double sliceLocD = 0;

		try {
			sliceLocD = Double.parseDouble(sliceLoc.trim());
		} catch (NumberFormatException ex) {
			AppLogger.info(ex);
		}

		return sliceLocD;
	}

	/**
	 * Get DICOM tag slice location vector (0x0018, 0x2005).
	 *
	 * @return slice location vector which defines the direction of
	 * slice location. May return null if not defined.
	 *
	 */
	public double[] getSliceLocationVector() {
		// The array length equals the number of backslash-separated tokens. If a token is not
		// numeric, parsing stops there, the exception is logged, and the later entries keep 0.0.
		byte[] value = getValue(TAG_SLICE_LOCATION_VECTOR[0],
                TAG_SLICE_LOCATION_VECTOR[1]);

		if (value == null) {
			return null;
		}

		String sliceLocVecStr = new String(value);

		double[] sliceLocVector = null;
		try {
			StringTokenizer tokenizer = new StringTokenizer(sliceLocVecStr, "\\");
			int count = tokenizer.countTokens();
			sliceLocVector = new double[count];

			int index = 0;

			while (tokenizer.hasMoreElements()) {
				String token = tokenizer.nextToken();
				sliceLocVector[index++] = Double.parseDouble(token);
			}
		} catch (NumberFormatException ex) {
			AppLogger.info(ex);
		}
		return sliceLocVector;
	}

	/**
	 * Bytes per slice as cols x rows x whole bytes per pixel: 512 x 512 x (16 / 8) = 524288, and a
	 * 24-bit colour image multiplies by 3 instead.
	 */
	public int getSliceSizeBytes() {
		return (getCols() * getRows() * (getBitsAllocated() / 8));
	}

	/**
	 * Slice gap, distance between slices.
	 * From the SpacingBetweenSlices tag.
	 *
	 * @return slice gap or 0 if the tag is missing
	 */
	public double getSliceSpacing() {
		byte[] value = getValue(TAG_SLICE_GAP[0], TAG_SLICE_GAP[1]);

		if (value == null) {
			return 0.0f;
		}

		String gap = new String(value);

		double gapD = 0;

		try {
			gapD = Double.parseDouble(gap.trim());
		} catch (NumberFormatException ex) {
			AppLogger.info(ex);
		}

		return gapD;
	}

	public double getSliceThickness() {
		byte[] value = getValue(TAG_SLICE_THICKNESS[0], TAG_SLICE_THICKNESS[1]);

		if (value == null) {
			return 0.0f;
		}

		String sliceThickness = new String(value);

		double sliceThicknessD = 0;

		try {
			sliceThicknessD = Double.parseDouble(sliceThickness.trim());
		} catch (NumberFormatException ex) {
			AppLogger.info(ex);
		}

		return sliceThicknessD;
	}

	/**
	 * The date, time, description and UID getters from here on return the raw, untrimmed text, or
	 * null when the tag is absent.
	 */
	public String getStudyDate() {
		byte[] value = getValue(TAG_STUDY_DATE[0], TAG_STUDY_DATE[1]);

		if (value == null) {
			return null;
		}

		return new String(value);
	}

	public String getSeriesDate() {
		byte[] value = getValue(TAG_SERIES_DATE[0], TAG_SERIES_DATE[1]);

		if (value == null) {
			return null;
		}

		return new String(value);
	}

	public String getAcquisitionDate() {
		byte[] value = getValue(TAG_ACQUISITION_DATE[0],
                TAG_ACQUISITION_DATE[1]);

		if (value == null) {
			return null;
		}

		return new String(value);
	}

	public String getContentDate() {
		byte[] value = getValue(TAG_CONTENT_DATE[0], TAG_CONTENT_DATE[1]);

		if (value == null) {
			return null;
		}

		return new String(value);
	}

	public String getStudyDescription() {
		byte[] value = getValue(TAG_STUDY_DES[0], TAG_STUDY_DES[1]);

		if (value == null) {
			return null;
		}

		return new String(value);
	}

	public String getStudyTime() {
		byte[] value = getValue(TAG_STUDY_TIME[0], TAG_STUDY_TIME[1]);

		if (value == null) {
			return null;
		}

		return new String(value);
	}

	public String getStudyUID() {
		byte[] value = getValue(TAG_STUDY_UID[0], TAG_STUDY_UID[1]);

		if (value == null) {
			return null;
		}

		return new String(value);
	}

	/**
	 * Missing or non-numeric text gives 0.0; getTR follows the same rule.
	 */
	public double getTE() {
		byte[] value = getValue(TAG_TE[0], TAG_TE[1]);

		if (value == null) {
			return 0.0f;
		}

		String te = new String(value);

		double teD = 0;

		try {
			teD = Double.parseDouble(te.trim());
		} catch (NumberFormatException ex) {
			AppLogger.info(ex);
		}

		return teD;
	}

	/**
	 * Returns the first temporal position that getValue finds. Missing or non-integer text gives
	 * 0, which hasValidTemporalPosition treats as absent.
	 */
	public int getTemporalPosition() {
		byte[] value = getValue(TAG_TEMPORAL_POSITION[0],
                TAG_TEMPORAL_POSITION[1]);

		if (value == null) {
			return 0;
		}

		String imageNum = new String(value);

		int imageNumI = 0;

		try {
			imageNumI = Integer.parseInt(imageNum.trim());
		} catch (NumberFormatException ex) {
			AppLogger.info(ex);
		}

		return imageNumI;
	}

	public double getTR() {
		byte[] value = getValue(TAG_TR[0], TAG_TR[1]);

		if (value == null) {
			return 0.0f;
		}

		String tr = new String(value);

		double trD = 0;

		try {
			trD = Double.parseDouble(tr.trim());
		} catch (NumberFormatException ex) {
			AppLogger.info(ex);
		}

		return trD;
	}

	/**
	 * Returns the trimmed UID, or a default UID when the tag is missing, which addElements treats
	 * as little endian.
	 */
	public String getTransferSyntaxID() {
		byte[] value = getValue(TAG_TRANSFER_SYNTAX_ID[0],
                TAG_TRANSFER_SYNTAX_ID[1]);

		if (value == null) {
			return "1.2.840.10008.1.2.1";
		}

		return new String(value).trim();
	}

	/**
	 * Returns the trimmed SOP class UID, or an empty string rather than null when it is missing.
	 */
	public String getSOPClass() {
		byte[] value = getValue(TAG_SOP_CLASS_UID[0],
                TAG_SOP_CLASS_UID[1]);

		if (value != null) {
			return new String(value).trim();
		}

		return "";
	}

	/**
	 * Joins series description, series UID, series number, echo number, orientation code, rows,
	 * cols and image type with no separators, skipping the string values that are null. Images
	 * with equal values in these fields get equal IDs.
	 */
	public String getVolumeID() {
		String des = getSeriesDescription();
		String uid = getSeriesUID();
		String num = getSeriesNumber();
		String echo = getEchoNumber();
		String orientation = getOrientation();
		String rows = String.valueOf(getRows());
		String cols = String.valueOf(getCols());
		String imageType = getImageType();
		String idString = "";

		if (des != null) {
			idString += des;
		}

		if (uid != null) {
			idString += uid;
		}

		if (num != null) {
			idString += num;
		}

		if (echo != null) {
			idString += echo;
		}

		if (orientation != null) {
			idString += orientation;
		}

		if (rows != null) {
			idString += rows;
		}

		if (cols != null) {
			idString += cols;
		}

		if (imageType != null) {
			idString += imageType;
		}

		return idString;
	}

	/**
	 * Uses only the first of several backslash-separated centers, so "40\400" gives 40. When
	 * hasElscintDataScale is true, the value is multiplied by the slope. Missing, blank or
	 * non-numeric text gives 0.
	 */
	public double getWindowCenter() {
		byte[] value = getValue(TAG_WINDOW_CENTER[0],
                TAG_WINDOW_CENTER[1]);

		if (value == null) {
			return 0.0f;
		}

		String center = new String(value);

		double centerD = 0;

		try {
			if (StringUtils.isNotBlank(center)) {
				StringTokenizer centerTok = new StringTokenizer(center, "\\");
				center = centerTok.nextToken();
				centerD = Double.parseDouble(center.trim());
			}
		} catch (NumberFormatException ex) {
			AppLogger.info(ex);
		}

		if (hasElscintDataScale()) {
			centerD *= getDataScaleSlope();
		}

		return centerD;
	}

	/**
	 * Same rules as getWindowCenter, applied to the width: first value only, slope applied under
	 * the same condition, 0 when unreadable.
	 */
	public double getWindowWidth() {
		byte[] value = getValue(TAG_WINDOW_WIDTH[0],
                TAG_WINDOW_WIDTH[1]);

		if (value == null) {
			return 0;
		}

		String width = new String(value);
		double widthD = 0.0f;

		try {
			if (StringUtils.isNotBlank(width)) {
				StringTokenizer widthTok = new StringTokenizer(width, "\\");

				width = widthTok.nextToken();
				widthD = Double.parseDouble(width.trim());
			}
		} catch (NumberFormatException ex) {
			AppLogger.info(ex);
		}

		if (hasElscintDataScale()) {
			widthD *= getDataScaleSlope();
		}

		return widthD;
	}

	public boolean isFileSet() {
		return isFileSet;
	}

	public boolean isLittleEndian() {
		return littleEndian;
	}

	/**
	 * Counts as compressed when the trimmed transfer syntax contains either of the two UID
	 * prefixes checked; when the tag is missing, the default UID is tested.
	 */
	public boolean isCompressed() {
		String xferSyntax = getTransferSyntaxID();

		return xferSyntax.indexOf("1.2.840.10008.1.2.4") != -1 || xferSyntax.
                indexOf("1.2.840.10008.1.2.5") != -1;
	}

	/**
	 * Needs both the MOSAIC label in the image type, matched case-insensitively, and an
	 * acquisition matrix smaller than the stored image. With 384 rows and 384 cols and a 64 by 64
	 * matrix, it is a mosaic; a matrix equal to the image size, or a matrix entry of 0, is not.
	 */
	public boolean isMosaic() {
		String imageType = getImageType();

		boolean labeledAsMosaic = imageType != null && imageType.
                toUpperCase().indexOf("MOSAIC") != -1;

		int[] matSize = getAcquisitionMatrix();

		boolean canReadAsMosaic = (matSize[0] > 0) && ((matSize[0] < getRows())
				|| (matSize[1] < getCols()));

		return labeledAsMosaic && canReadAsMosaic;
	}

	/**
	 * Determines the orientation label from the direction cosines encoded in
	 * the ImageOrientationPatient tag.
	 *
	 * If the given DICOM instance does not have ImageOrientationPatient tag, the returned orientation label is UNKNOWN.
	 *
	 * @return One of following: "OBLIQUE", "AXIAL", "SAGITTAL", "CORONAL", "UNKNOWN", or null
	 */
	public String makeImageOrientationLabelFromImageOrientationPatient() {
        byte[] valueOrient;
        valueOrient = getValue(
                TAG_IMAGE_ORIENTATION[0],
                TAG_IMAGE_ORIENTATION[1]);
        String label = null;
		if (valueOrient == null) {
			return "UNKNOWN";
		}

		try {
			String valueOrientString = new String(valueOrient);
			StringTokenizer valueOrientTok = new StringTokenizer(
					valueOrientString, "\\");

			double rowX = Double.parseDouble(valueOrientTok.nextToken());
			double rowY = Double.parseDouble(valueOrientTok.nextToken());
			double rowZ = Double.parseDouble(valueOrientTok.nextToken());
			double colX = Double.parseDouble(valueOrientTok.nextToken());
			double colY = Double.parseDouble(valueOrientTok.nextToken());
			double colZ = Double.parseDouble(valueOrientTok.nextToken());

			String rowAxis = getMajorAxisFromPatientRelativeDirectionCosine(rowX,
                    rowY, rowZ);
			String colAxis = getMajorAxisFromPatientRelativeDirectionCosine(colX,
                    colY, colZ);

			// Each direction gets an axis letter only when one cosine dominates; otherwise the
			// result is oblique. Row along X with column along Y, or the reverse, is axial; X with
			// Z is coronal; Y with Z is sagittal. For 1\0\0\0\1\0, the row gives "L" and the
			// column "P", so the label is axial. Two directions on the same axis match no branch
			// and leave the label null, as non-numeric text does.
			if (rowAxis == null || colAxis == null) { // no dominant axis in one of the directions
				label = "OBLIQUE";
			} else if ((rowAxis.equals("R") || rowAxis.equals("L"))
					&& (colAxis.equals("A") || colAxis.equals("P"))) {
				label = "AXIAL";
			} else if ((colAxis.equals("R") || colAxis.equals("L"))
					&& (rowAxis.equals("A") || rowAxis.equals("P"))) {
				label = "AXIAL";
			} else if ((rowAxis.equals("R") || rowAxis.equals("L"))
					&& (colAxis.equals("H") || colAxis.equals("F"))) {
				label = "CORONAL";
			} else if ((colAxis.equals("R") || colAxis.equals("L"))
					&& (rowAxis.equals("H") || rowAxis.equals("F"))) {
				label = "CORONAL";
			} else if ((rowAxis.equals("A") || rowAxis.equals("P"))
					&& (colAxis.equals("H") || colAxis.equals("F"))) {
				label = "SAGITTAL";
			} else if ((colAxis.equals("A") || colAxis.equals("P"))
					&& (rowAxis.equals("H") || rowAxis.equals("F"))) {
				label = "SAGITTAL";
			}
		} catch (NumberFormatException ex) {
			AppLogger.info(ex);
		}

		return label;
	}

	public void setFileSet(boolean fileSet) {
		isFileSet = fileSet;
	}

	public void setImageFile(URI file) {
		imageFile = file;
	}

	/**
	 * Called by orderDicoms; the value also serves as the index in its result array.
	 */
	public void setOrderNumber(int orderNumber) {
		this.orderNumber = orderNumber;
	}

	public void setSimpleToString(boolean simpleToString) {
		this.simpleToString = simpleToString;
	}

	/**
	 * Simple mode appends the series description, which comes out as the text "null" when absent,
	 * because StringBuffer.append writes that for a null string. Full mode lists top-level items
	 * one per line after the file name, and prints nothing before addElements.
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();

		if (simpleToString) {
			sb.append(getSeriesDescription());
		} else if (elements != null) {
			if (imageFile != null) {
				sb.append("Filename: " + getImageFilename() + "\n");
			}

			for (Item element : elements) {
				String currentString = element.toString();
				if (currentString != null) {
					sb.append(currentString);
					sb.append('\n');
				}
			}
		}

		return sb.toString();
	}

	/**
	 * recursively clear all values of private tags
	 */
	private void clearPrivateTagData(List<Item> someItems) {
		if (someItems == null) {
			return;
		}

		for (Item someItem : someItems) {
			if (someItem.isSublist()) {
				clearPrivateTagData(someItem.getSublist());
			} else {
				someItem.setPrivateTags(null);
			}
		}
	}

	/**
	 * Maps one direction cosine to a patient axis letter, or to null when no component both
	 * exceeds OBLIQUITY_THRESHOLD_COSINE_VALUE and is strictly larger than the other two. Negative
	 * x, y and z give R, A and F; zero or positive give L, P and H. For (0.6, 0.8, 0.0) nothing
	 * exceeds 0.8, so the result is null; for (0.1, -0.95, 0.2) it is A.
	 */
	private String getMajorAxisFromPatientRelativeDirectionCosine(
			double x, double y, double z) {
		String axis = null;

		String orientationX = x < 0 ? "R" : "L";
		String orientationY = y < 0 ? "A" : "P";
		String orientationZ = z < 0 ? "F" : "H";

		double absX = Math.abs(x);
		double absY = Math.abs(y);
		double absZ = Math.abs(z);

		if (absX > OBLIQUITY_THRESHOLD_COSINE_VALUE && absX > absY
				&& absX > absZ) {
			axis = orientationX;
		} else if (absY > OBLIQUITY_THRESHOLD_COSINE_VALUE && absY > absX
				&& absY > absZ) {
			axis = orientationY;
		} else if (absZ > OBLIQUITY_THRESHOLD_COSINE_VALUE && absZ > absX
				&& absZ > absY) {
			axis = orientationZ;
		}

		return axis;
	}

	/**
	 * Top-level private-tag text only, since sublists are ignored.
	 */
	private String getPrivateTags() {
		return getPrivateTags(elements, true);
	}

	protected Item getItem(long group, long elem) {
		return getItem(group, elem, -1, elements);
	}

	protected Item getItem(long group, long elem, long offset) {
		return getItem(group, elem, offset, elements);
	}

	/**
	 * The value of the first match in getItem's search order, or null when the tag is absent or
	 * the item holds no value.
	 */
	protected byte[] getValue(long group, long elem) {
		Item item = getItem(group, elem, -1, elements);

		if (item != null) {
			return item.getValue();
		}

		return null;
	}

	/**
	 * Builds the overlay mask from the overlay groups (6000-601E).
	 */
	public void makeOverlayData() {
		int overlayIndex = 0;

		// Overlay groups are the even numbers from 0x6000 to 0x601E. A group is used only when its
		// bits-allocated value is non-empty and its rows and columns equal the image's, both
		// non-zero.
		for (int ctr = TAG_OVERLAY_GROUP_MIN; ctr
				<= TAG_OVERLAY_GROUP_MAX; ctr += 2) {
			byte[] value = getValue(ctr, TAG_OVERLAY_BITS_ALLOCATED[1]);

			if (CollectionUtilities.isNotEmpty(value)) {
				int cols = getCols();
				int rows = getRows();

				int ovlyCols = getOverlayCols(ctr);
				int ovlyRows = getOverlayRows(ctr);
				int ovlyBitsAlloc = getOverlayBitsAllocated(ctr);
				int ovlyBitPos = getOverlayBitsPosition(ctr);

				// flat array
				int size = cols * rows;
				int bitsStored = getBitsStored();
				int bitsAlloc = getBitsAllocated();

				if (cols != 0 && cols == ovlyCols && rows != 0 && rows == ovlyRows) {
					// The mask is allocated at the first matching group, one short per pixel, so
					// it stays null when no group matches.
					if (overlayData == null) {
						overlayData = new short[cols * rows];
					}

					byte[] overlayDataNative = getOverlayData(ctr);

					// Only 1-bit planes at bit position 0 are unpacked. BitSet.valueOf takes bit 0
					// of byte 0 as pixel 0, and pixel i gets bit overlayIndex of its mask, so the
					// first unpacked plane sets bit 0 and the next sets bit 1. Pixel 10 lit in the
					// second plane gives overlayData[10] |= 2. overlayIndex advances only for
					// planes actually unpacked.
					if (CollectionUtilities.isNotEmpty(overlayDataNative) && ovlyBitPos == 0 && ovlyBitsAlloc == 1) {
						BitSet bits = BitSet.valueOf(overlayDataNative);

						for (int ctrB = 0; ctrB < size; ctrB++) {
							if (bits.get(ctrB)) {
								overlayData[ctrB] |= (1 << overlayIndex) & 0xFFFF;
							}
						}
						overlayIndex++;
					} else if (bitsStored < bitsAlloc) {
						setNeedsOverlayData(true);
					}
				}
			}
		}
	}

	/**
	 * ORs mask into the pixel at index. The mask array must already exist, which needs a
	 * size-matching overlay group in makeOverlayData, and index must lie in 0 to cols x rows - 1.
	 */
	public void addInPlaneOverlayData(short mask, int index) {
		overlayData[index] |= mask;
	}

	/**
	 * Returns the internal array itself, so a caller's writes change this object's mask; it is
	 * null when no overlay matched.
	 */
	public short[] getOverlayMask() {
		return overlayData;
	}

	/**
	 * The overlay readers take the group as a parameter and the element from the TAG_OVERLAY_*
	 * constants, and each returns 0 when the tag is absent.
	 */
	public int getOverlayCols(int group) {
		byte[] value = getValue(group, TAG_OVERLAY_COLS[1]);

		if (value == null) {
			return 0;
		}

		return getShort(value, 0);
	}

	public int getOverlayRows(int group) {
		byte[] value = getValue(group, TAG_OVERLAY_ROWS[1]);

		if (value == null) {
			return 0;
		}

		return getShort(value, 0);
	}

	public int getOverlayBitsAllocated(int group) {
		byte[] value = getValue(group, TAG_OVERLAY_BITS_ALLOCATED[1]);

		if (value == null) {
			return 0;
		}

		return getShort(value, 0);
	}

	public int getOverlayBitsPosition(int group) {
		byte[] value = getValue(group, TAG_OVERLAY_BIT_POSITION[1]);

		if (value == null) {
			return 0;
		}

		return getShort(value, 0);
	}

	public byte[] getOverlayData(int group) {
		return getValue(group, TAG_OVERLAY_DATA[1]);
	}

	public boolean isNeedsOverlayData() {
		return needsOverlayData;
	}

	public void setNeedsOverlayData(boolean needsOverlayData) {
		this.needsOverlayData = needsOverlayData;
	}

	/**
	 * @return list of DICOM items
	 */
	public List<Item> getAllItems() {
		// Returns the stored list itself, so a caller's changes affect every later lookup.
		return elements;
	}

	/**
	 * Makes a map of dicom IDs and the values associated with them.
	 *
	 * @return a map of dicom ids to values
	 */
	public Map<Long, String> generateDicomItems() {
		// Covers top-level items only. Items with VR DT are parsed with the pattern yyyyMMddHHmmss
		// in the default time zone and stored as milliseconds since the epoch; a value that fails
		// to parse is logged and left out. Other items store their text as is, and a later item
		// with the same key replaces an earlier one.
		Map<Long, String> map = new HashMap<>();
		SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyyMMddHHmmss");

		for (Item item : elements) {
			if (item.getVR().equals("DT")) {
				try {
					map.put(Tag.makeMappableDicomId(item.getGroup(), item.getElement()), String.valueOf(dateTimeFormat.parse(item.getValueAsString()).getTime()));
				} catch (ParseException ex) {
					AppLogger.warn(ex);
				}
			} else {
				map.put(Tag.makeMappableDicomId(item.getGroup(), item.getElement()), item.getValueAsString());
			}
		}

		return map;
	}
}
