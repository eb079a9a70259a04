package edu.garsalio.ric.dicom;

import edu.garsalio.ric.utilities.ByteConverter;
import edu.garsalio.ric.volume.formats.dicom.Dictionary;

import org.vallavik.dicom.DICOM;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

/**
 * Read DICOM elements
 */

public class DicomIO {

	public static final int UNDEFINED_LENGTH = -1;

	private static final boolean DEBUG = false;
	private static final int BUFFER_SIZE = 16;
	private final byte[] buffer = new byte[BUFFER_SIZE];

	/** If a value with more then max_value_size bytes is found, then the value
	 * field will equal null */
	private int maxTagSize;

	/** equals the location of the beginning of the image data */
	private long imageDataOffset = -1;

	/**
	 * If no non-empty tag has been found within the first 1% of the file, then
	 * assume that the file is not a proper file
	 */
	private static final double EMPTY_TAG_THRESHOLD = .01;

	// --------------------- Constructors ---------------------

	/** Sets this.max_tag_size = 128
	 */
	public DicomIO(){
		maxTagSize = 128;
	}

	// --------------------- Get / Set Methods ---------------------

	/** use this method to stop reading the file when the pixel data is reached, 
	 * this is a good way to avoid running out of RAM when reading large files 
	 * @return a long representing where in the file the image data begins; 
	 * otherwise -1 will be returned */
	public long getImageDataOffset(){
		return imageDataOffset;
	}

	/** if a value with more then max_value_size bytes is found, then the value
	 * field will equal null 
	 * @return the maximum value size that is read */ 
	public int getMaxTagSize(){
		return maxTagSize;
	}

	/** if a value with more then max_value_size bytes is found, then the value
	 * field will equal null; this should be considered a safety field in case
	 * a large amount of RAM is not available
	 * @param val
	 */
	public void setMaxTagSize(int val){
		maxTagSize = val;
	}

	// --------------------- Helpers ---------------------

	/** returns a string of the form (0000,0000) which represents a DICOM tag. */
	public static String getHexTag(int group, int elem){
		byte[] b = ByteConverter.getBytes(group);
		String s = "(" + ByteConverter.getHex(b,2,2) + ",";
		b = ByteConverter.getBytes(elem);
		s += ByteConverter.getHex(b,2,2) + ")";
		return s;
	}

	/** Returns the VR associated with this tag's value.  Valid VRs are: "AE AS CS
	 * DA DS DT IS LO LT PN SH ST TM UI UT AT US SS UL SL FL FD OB OW SQ UN". In
	 * the DICOM standard's catalog, this returns the contents under the column
	 * labeled "Value Representation" (VR)
	 * @param b A pointer to the tag's byte array
	 * @return Returns the value representation (a string of 2 characters) for this
	 * DicomElement; otherwise returns null.
	 */
	private String getVR(byte[] b, int offset){
		char c1 = ByteConverter.getChar(b[offset]);
		char c2 = ByteConverter.getChar(b[offset+1]);
		String vr = null;
		if(Character.isLetter(c1) && Character.isLetter(c2) && Character.isUpperCase(c1) && Character.isUpperCase(c2)){
			vr = ""+c1+c2;
			if("AE AS CS DA DS DT IS LO LT PN SH ST TM UI UT AT US SS UL SL FL FD OB OW SQ UN".indexOf(vr)==-1) vr=null;
		} else return null;
		return vr;
	}

	/** Reads the value length field, whose position and width depend on the
	 * VR (implicit, short explicit or long explicit form). */
	private int getValueLength(String vr, byte[] b){
		int size = 0;
		if(vr == null){
			size = ByteConverter.swapInt(b,4);
		}else if("OB".equals(vr) || "OW".equals(vr) || "SQ".equals(vr) || "UN".equals(vr)){
			size = ByteConverter.swapInt(b,8);
		}else{
			size = ByteConverter.swapShort(b,6);
		}
		return size;
	}

	/** Note: this is the offset to the value, not to the value field's size */
	private int getValueOffset(String vr){
		int offset = 0;
		if(vr == null){
			offset = 8;	//4 bytes for the 2 integers which denote the group and
			//element, and 4 bytes for the value length since the VR is implicit
		}else if("OB".equals(vr) || "OW".equals(vr) || "SQ".equals(vr) || "UN".equals(vr)){
			offset = 12;	//group and element, 2 bytes for the VR, 2 bytes reserved and 4 bytes for the value length
		}else{
			offset = 8;	//4 bytes for the 2 integers which denote the group and
			//element, and 2 bytes for the VR, and 2 bytes for the value length
		}
		return offset;
	}

	/** returns the offset to the beginning of the first tag in this file, i.e.
	 * just after the "DICM" signature, which is looked for at byte 128 and then
	 * at byte 0.  Returns 0 if no signature was found.
	 */
	private int getFirstTagOffset(RandomAccessFile raf) throws IOException{
		int currentByte = 128;

		if (raf.length() < currentByte+buffer.length) return 0;

		boolean dcmFound = false;

		raf.seek(currentByte);
		raf.readFully(buffer);

		String dicom = "";
		for(int i=0; i < 4; i++)
			dicom += ByteConverter.getChar(buffer[i]);
		if ("DICM".equals(dicom))
			dcmFound = true;

		if (dcmFound) return currentByte+4;

		currentByte = 0;
		raf.seek(currentByte);
		raf.read(buffer, 0, 4);

		dicom = "";
		for(int i=0; i < 4; i++)
			dicom += ByteConverter.getChar(buffer[i]);
		if ("DICM".equals(dicom))
			dcmFound = true;

		if (dcmFound) return currentByte+4;
		return 0;
	}

	private DicomItem getNextTag(RandomAccessFile raf, int fileSize, int offset)
	throws IOException{
		return getNextTag(raf,fileSize,offset,false);
	}	

	/** Reads the tag that starts at the given offset.
	 * @param offset Type int. Current offset to the start of a tag */
	private DicomItem getNextTag(
			RandomAccessFile raf,
			int fileSize,
			int offset,
			boolean fromSublist) throws IOException{

		long bytesLeft = fileSize - offset;
		int cacheSize = BUFFER_SIZE;
		if(bytesLeft < BUFFER_SIZE){
			cacheSize = (int)bytesLeft;
		}

		raf.seek(offset);
		raf.read(buffer, 0, cacheSize);
		int group = ByteConverter.swapShort(buffer,0);
		int element = ByteConverter.swapShort(buffer,2);

		String vr = getVR(buffer,4);
		int valueLength = getValueLength(vr,buffer);
		int valueOffset = getValueOffset(vr);
		if(valueLength != -1 && valueLength % 2 != 0){
			//for now, try again assuming element is not dictionary defined
			vr = null;
			valueLength = getValueLength(vr,buffer);
			valueOffset = getValueOffset(vr);
		}
		if(vr == null) vr = Dictionary.getVR(group,element);

		byte[] valueData = null;
		Vector<?> sublist = null;
		DicomItem de = null;

		if("SQ".equals(vr)){
			if(valueLength == UNDEFINED_LENGTH){
				DicomItem[] dobs = null;
				sublist = readSublist(raf,fileSize,UNDEFINED_LENGTH,offset+valueOffset);
				Object[] obs = sublist.toArray();
				dobs = new DicomItem[obs.length];
				for(int ctr = 0; ctr < dobs.length; ctr++)
					dobs[ctr] = (DicomItem)obs[ctr];
				de = new DicomItem(group, element, vr, dobs);
				de.setTagStartOffset(offset);
				de.setTagEndOffset(dobs[dobs.length-1].getTagEndOffset());
			}else{
				DicomItem[] dobs = null;
				sublist = valueLength == 0 ? new Vector<DicomItem>() : readSublist(raf,fileSize,valueLength,offset+valueOffset);
				Object[] obs = sublist.toArray();
				dobs = new DicomItem[obs.length];
				for(int ctr = 0; ctr < dobs.length; ctr++)
					dobs[ctr] = (DicomItem)obs[ctr];
				de = new DicomItem(group, element, vr, dobs);
				de.setTagStartOffset(offset);
				de.setTagEndOffset(dobs.length == 0 ? offset + valueOffset : dobs[dobs.length-1].getTagEndOffset());
			}
		}else if(valueLength == UNDEFINED_LENGTH){
			int size = readItemOfUndefinedLength(raf,fileSize,offset+valueOffset);
			if(size <= maxTagSize){
				valueData = new byte[size];
				raf.seek(offset+valueOffset);
				raf.read(valueData);
			}
			de = new DicomItem(group, element, vr, valueData);
			de.setTagStartOffset(offset);
			de.setTagEndOffset(offset + valueOffset + size);
		}else if(group==0x0029 && (element==0x1010 || element==0x1020)){	//0x0029,0x1010: siemens csa image header; 0x0029,0x1020: siemens csa series header
			if(valueLength < 0 || valueLength > (long)fileSize - offset - valueOffset){
				throw new IOException("Bad DICOM size ("+valueLength+")");
			}
			valueData = new byte[valueLength];
			raf.seek(offset+valueOffset);
			raf.read(valueData);
			String str = Siemens.readCsaHeader(valueData);
			de = new DicomItem(group, element, vr);
			de.setPrivateTags(str);
			de.setTagStartOffset(offset);
			de.setTagEndOffset(offset + valueOffset + valueLength);
		}else if(valueLength > 0){
			if(valueLength <= maxTagSize){
				valueData = new byte[valueLength];
				raf.seek(offset+valueOffset);
				raf.read(valueData);
			}
			de = new DicomItem(group, element, vr, valueData);
			de.setTagStartOffset(offset);
			de.setTagEndOffset(offset + valueOffset + valueLength);
		}else if(valueLength == 0){
			de = new DicomItem(group, element, vr);
			de.setTagStartOffset(offset);
			de.setTagEndOffset(offset + valueOffset + valueLength);
		}else{
			throw new IOException("Bad DICOM size ("+valueLength+")");
		}
		if(checkForPixelDataTag(group,element) && !fromSublist){
			//pixel data tags inside a sublist do not mark the image data
			imageDataOffset = de.getTagStartOffset() + valueOffset;
		}
		return de;
	}

	/** returns true if the specified group and element are equal to the values
	 * specified in DICOM.TAG_PIXEL_DATA */
	private boolean checkForPixelDataTag(int group, int elem){
		if(	group == DICOM.TAG_PIXEL_DATA[0] 
		                               && elem == DICOM.TAG_PIXEL_DATA[1] ){
			return true;
		}
		return false;
	}

	private int readItemOfUndefinedLength(RandomAccessFile raf, int fileSize, int offset) throws IOException{
		int size = 0;

		for(int currentOffset = offset; currentOffset < fileSize && size == 0;
		currentOffset++){
			long bytesLeft = fileSize - currentOffset;
			int cacheSize = BUFFER_SIZE;
			if(bytesLeft < BUFFER_SIZE){
				cacheSize = (int)bytesLeft;
			}
			//do not allow the current offset to go past the end of this file:
			raf.seek(currentOffset);
			raf.read(buffer, 0, cacheSize);
			int group = ByteConverter.swapShort(buffer,0);
			int element = ByteConverter.swapShort(buffer,2);

			if(	group == DICOM.TAG_SUBLIST_ITEM_DELIM[0] 
			                                      && element == DICOM.TAG_SUBLIST_ITEM_DELIM[1] ){
				size = currentOffset - offset;
			}
		}
		return size;
	}

	private Vector<DicomItem> readSublist(RandomAccessFile raf, int fileSize, int listLength, int offset)
	throws IOException{
		Vector<DicomItem> sublist = new Vector<DicomItem>();

		int currentOffset = offset;
		while(currentOffset < fileSize){
			DicomItem de = getNextTag(raf, fileSize, currentOffset, true);
			sublist.add(de);
			if(	de.getGroup() == DICOM.TAG_SUBLIST_ITEM[0] 
			                                        && de.getElement() == DICOM.TAG_SUBLIST_ITEM[1] ){
				int size = de.getValueSize();
				int subOffset = 0;
				//+8 to skip over the tags group, element and size fields:
				int subFileOffset = currentOffset + 8;
				DicomItem dei = getNextTag(raf, fileSize, subFileOffset, true);
				while(	subOffset < size 
						&& (	dei.getGroup() != DICOM.TAG_SUBLIST_ITEM_DELIM[0] 
						     || dei.getElement() != DICOM.TAG_SUBLIST_ITEM_DELIM[1] )	){
					sublist.add(dei);
					subOffset += dei.getElementSize();
					subFileOffset += dei.getElementSize();
					dei = getNextTag(raf, fileSize, subFileOffset, true);
				}
				if(	dei.getGroup() == DICOM.TAG_SUBLIST_ITEM_DELIM[0] 
				                                                && dei.getElement() == DICOM.TAG_SUBLIST_ITEM_DELIM[1] ){
					sublist.add(dei);
					subFileOffset += 8;
				}
				currentOffset = subFileOffset;
			}else{
				currentOffset = de.getTagStartOffset() + de.getElementSize();
			}

			if(	de.getGroup() == DICOM.TAG_SUBLIST_SEQ_DELIM[0] 
			                                              && de.getElement() == DICOM.TAG_SUBLIST_SEQ_DELIM[1] ){
				sublist.add(de);
				break;
			}

			if(listLength != UNDEFINED_LENGTH && currentOffset >= offset + listLength){
				break;
			}
		}
		return sublist;
	}

	/** calls getDicomItems(f, false); */
	public DicomItem[] getDicomItems(File f){
		return getDicomItems(f, false);
	}

	/** calls getDicomItems(f, onlyIfMagicNumberFound, false);
	 * @param onlyIfMagicNumberFound If true, then no tags are read when the
	 * "DICM" signature is not found.
	 */
	public DicomItem[] getDicomItems(File f, boolean onlyIfMagicNumberFound){
		return getDicomItems(f,onlyIfMagicNumberFound,false);
	}	
	
	/**
	 * Reads the tags of the file until the pixel data is reached.
	 * @param f
	 * @param onlyIfMagicNumberFound
	 * @param allowFileSet if false, reading stops at the first group 4 tag
	 * @return the tags read so far, or null if the file is too large
	 */
	public DicomItem[] getDicomItems(File f, boolean onlyIfMagicNumberFound, boolean allowFileSet){
		RandomAccessFile raf = null;
		Vector<DicomItem> elementsV = new Vector<DicomItem>();
		DicomItem[] elements = null;
		imageDataOffset = -1;

		boolean foundNonEmptyTag = false;
		long fileSizeL = f.length();
		long emptyThreshold = (long)(fileSizeL * EMPTY_TAG_THRESHOLD);
		if(fileSizeL > Integer.MAX_VALUE) return null;
		int fileSize = (int)fileSizeL;

		try{
			raf = new RandomAccessFile(f,"r");
			int currentOffset = getFirstTagOffset(raf);
			if (currentOffset == 0 && onlyIfMagicNumberFound){
				throw new Exception();
			}

			if(currentOffset > 0) foundNonEmptyTag = true;

			while(currentOffset < fileSize){
				if(imageDataOffset != -1) break;
				if(!foundNonEmptyTag && currentOffset > emptyThreshold){
					throw new Exception();
				}

				DicomItem de = getNextTag(raf,fileSize,currentOffset);
				if(de == null || (!allowFileSet && de.getGroup() == 4)) break;
				if(	(!(de.getGroup() == 0 && de.getElement() == 0 && de.getValueSize() == 0))	){
					elementsV.add(de);
					foundNonEmptyTag = true;
				}
				currentOffset = de.getTagStartOffset() + de.getElementSize();
			}

		}catch (Exception ex){
		}finally{
			try{
				raf.close();
			}catch (Exception ex){
			}
		}	

		Object[] obs = elementsV.toArray();
		elements = new DicomItem[obs.length];
		for(int ctr = 0; ctr <  elements.length; ctr++){
			elements[ctr] = (DicomItem)obs[ctr];
		}
		return elements;
	}

	/**
	 * Reads a DICOM file set (DICOMDIR) into a tree of patient, study, series
	 * and image directories.
	 */
	public DicomDirectory readFileSet(File f){
		RandomAccessFile raf = null;

		long fileSizeL = f.length();

		if(fileSizeL > Integer.MAX_VALUE) return null;
		String fileParent = f.getParent();

		int fileSize = (int)fileSizeL;
		DicomDirectory metaSet = null;
		try{
			raf = new RandomAccessFile(f,"r");
			int startOffset = getFirstTagOffset(raf);
			metaSet = getDirectory(fileParent, raf, startOffset, fileSize, 0);
			DicomDirectory patientSet = null;
			do{
				if(metaSet.getChild() == null){
					patientSet = getDirectory(
							fileParent, raf, metaSet.getNextOffset(),
							fileSize, 1);
					metaSet.setChild(patientSet);
				}else{
					DicomDirectory dir = getDirectory(
							fileParent, raf, patientSet.getNextOffset(),
							fileSize, 1);
					patientSet.setNext(dir);
					patientSet = dir;
				}
				
				DicomDirectory studySet = null;
				do{
					if(patientSet.getChild() == null){
						studySet = getDirectory(
								fileParent, raf, patientSet.getChildOffset(),
								fileSize, 2);
						patientSet.setChild(studySet);
					}else{
						DicomDirectory dir = getDirectory(
								fileParent, raf, studySet.getNextOffset(),
								fileSize, 2);
						studySet.setNext(dir);
						studySet = dir;
					}
					
					DicomDirectory seriesSet = null;
					do{
						if(studySet.getChild() == null){
							seriesSet = getDirectory(
									fileParent, raf, studySet.getChildOffset(),
									fileSize, 3);
							studySet.setChild(seriesSet);
						}else{
							DicomDirectory dir = getDirectory(
									fileParent, raf, seriesSet.getNextOffset(),
									fileSize, 3);
							seriesSet.setNext(dir);
							seriesSet = dir;
						}
						
						DicomDirectory imageSet = null;
						do{
							if(seriesSet.getChild() == null){
								imageSet = getDirectory(
										fileParent, raf, seriesSet.getChildOffset(),
										fileSize, 4);
							seriesSet.setChild(imageSet);
							}else{
								DicomDirectory dir = getDirectory(
										fileParent, raf, imageSet.getNextOffset(),
										fileSize, 4);
								imageSet.setNext(dir);
								imageSet = dir;
							}
						}while(imageSet.getNextOffset() > 0);
					}while(seriesSet.getNextOffset() > 0);
				}while(studySet.getNextOffset() > 0);
			}while(patientSet.getNextOffset() > 0);
		}catch(Exception ex){
		}finally{
			try{
				raf.close();
			}catch (Exception ex){
			}
		}
		return metaSet;
	}
	
	/**
	 * reads the tags of one directory record of the specified type, starting
	 * at the given offset, until the next record begins
	 */
	private DicomDirectory
	getDirectory(String fileParent, RandomAccessFile raf, int offset, int fileSize, int type)
	throws Exception{
		DicomDirectory dir = new DicomDirectory(type);
				
		boolean breakAtStartOfNextRecord = false;
		while(offset < fileSize){
			DicomItem de = getNextTag(raf, fileSize, offset);
			if(de.getGroup() == DICOM.NEXT_RECORD[0]
			   && de.getElement() == DICOM.NEXT_RECORD[1]){
				if(breakAtStartOfNextRecord){
					return dir;
				}else{
					breakAtStartOfNextRecord = true;
				}
			}
			if(de.getGroup() == DICOM.FILE_SET_FLAG[0] 
			   && de.getElement() == DICOM.FILE_SET_FLAG[1]){
				break;
			}
			if(de.getGroup() == DICOM.FILE_PATH[0]
			   && de.getElement() == DICOM.FILE_PATH[1]){
				String filePath = new String(de.getValue());
				filePath = filePath.replaceAll("\\\\", "/");
				filePath = filePath.trim();
				dir.setFile(new File(fileParent,filePath).toURI());
			}
			if(	de.getGroup() == DICOM.TAG_SUBLIST_ITEM[0] 
				&& de.getElement() == DICOM.TAG_SUBLIST_ITEM[1] ){
				//+8 to skip over the tags group, element and size fields:
				offset += 8;
				continue;
			}
			if(	de.getGroup() == DICOM.TAG_SUBLIST_ITEM_DELIM[0] 
				&& de.getElement() == DICOM.TAG_SUBLIST_ITEM_DELIM[1] ){
				offset += de.getElementSize();
				continue;
			}
			if(	de.getElement() == 0 || de.getElement() == 1 ){
				offset += de.getElementSize();
				continue;
			}
			
			dir.addItem(de);
			offset += de.getElementSize();
		}
		return dir;
	}
}
