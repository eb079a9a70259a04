package edu.garsalio.ric.dicom;

import edu.garsalio.ric.utilities.ByteConverter;
import edu.garsalio.ric.volume.formats.dicom.Dictionary;

import org.vallavik.dicom.DICOM;

/**
 * DicomItem holds a DICOM element's tag, its offsets in the file and a
 * reference to its value field
 *
 */
public class DicomItem{

	/** group ID */
	private int group;
	/** element ID */
	private int element;
	/** offset of the first tag byte including the group #, element #, value
	 * representation (VR), value length field and value field */
	private int offsetStart;
	/** offset of the last tag byte including the group #, element #, value
	 * representation (VR), value length field and value field */
	private int offsetEnd;
	/** value representation */
	private String vr;
	/** value byte array reference
	 * or null if the value was not read */
	private byte[] value;
	/** Sublist of DicomItem objects for this tag */
	private DicomItem[] sublist;
	/** used for storing CSA header values */
	private String privateTags;
	
	private static boolean useTabDelimitation;
	
	// -------------------------------- Constructors -------------------------------------
	
	public DicomItem(){
	}
	
	/**
	 * general constructor to reduce redundant code
	 */
	public DicomItem(int aGroup, int aElement, String aVr){
		group = aGroup;
		element = aElement;
		if(aVr == null){
			vr = Dictionary.getVR(group,element);
		}else{
			vr = aVr;
		}
	}
	
	public DicomItem(int aGroup, int aElement, String aVr, byte[] aValue){
		this(aGroup, aElement, aVr);
		value = aValue;
	}
	
	public DicomItem(int aGroup, int aElement, String aVr, DicomItem[] aSublist){
		this(aGroup, aElement, aVr);
		sublist = aSublist;
	}
	
	// -------------------------------- Get / Set Methods -------------------------------------

	//tag group number
	public int getGroup() {
		return group;
	}
	//tag element number
	public int getElement() {
		return element;
	}

	public String getvr() {
		return vr;
	}

	// ---------------------- data access ---------------------------

	public byte[] getValue() {
		return value;
	}
	
	/** if this DicomItem has no value bytes, then 0 will be returned */
	public int getValueSize(){
		if(value != null){
			return value.length;
		}else{
			return 0;
		}
	}

	/** method returns true if this DicomItem object stores a sublist of other
	 * DicomItem objects
	 * @return true if a sublist is present
	 */
	public boolean isSublist(){
		return sublist != null;
	}
	
	public DicomItem[] getSublist(){
		return sublist;
	}
	
	/**
	 * returns the offset in bytes to the beginning of the element, including
	 * the group #, element #, value representation (VR), value length field
	 * and value
	 */
	public int getTagStartOffset(){
		return offsetStart;
	}
	
	public void setTagStartOffset(int val){
		offsetStart = val;
	}
	
	/**
	 * returns the offset in bytes to the end of the element, including the
	 * group #, element #, value representation (VR), value length field and
	 * value field
	 */
	public int getTagEndOffset(){
		return offsetEnd;
	}
	
	public void setTagEndOffset(int val){
		offsetEnd = val;
	}

	/**
	 * Note that if the size of the whole element is greater than 2^31 - 1 bytes,
	 * then this function will return an erroneous result.
	 */
	public int getElementSize(){
		return offsetEnd - offsetStart;
	}
	
	/** returns a string of the form (0000,0000), or [0000,0000] when tab
	 * delimited, which represents a DICOM tag. */
	public String getHexTag(){
		if(useTabDelimitation){
			return "[" + 
				ByteConverter.getHex((short)group) + "," + 
					ByteConverter.getHex((short)element) + "]";
		}
		return "(" + 
			ByteConverter.getHex((short)group) + "," + 
				ByteConverter.getHex((short)element) + ")";	
	}
	
	public static void setTabDelimited(boolean bool){
		useTabDelimitation = bool;
	}
	
	public String toString(){
		return toString(0);
	}
	
	public String toString(int indent){
		String string = null;
		String des = null;
		String indentation = "";
		for(int ctr = 0; ctr < indent; ctr++)
			indentation += "    ";
		if(		element!=1 
			&&	(	group != DICOM.TAG_PIXEL_DATA[0] 
			     || element != DICOM.TAG_PIXEL_DATA[1] )	){
			if(sublist != null){
				string = getValueAsString(indent);
			}else{
				des = Dictionary.getDescription(group, element);
				if(des == null) des = "Unknown";
				if(useTabDelimitation){
					string=indentation+getHexTag()+"\t"+des+"\t"+
						getValueAsString(indent);
				}else{
					string = indentation + getHexTag() + "  " + 
						des + ": " + getValueAsString(indent);
				}
			}
		}
		return string;
	}
	
	public String getValueAsString(){
		return getValueAsString(0);
	}
	
	public String getValueAsString(int indent){
		String string = null;
		
		String indentation = "";
		for(int ctr = 0; ctr < indent; ctr++)
			indentation += "    ";
		indent++;
		
		if(privateTags!=null){
			string = privateTags;
		}else if(sublist != null){
			String sublistElems = "";
			for(int ctr = 0; ctr < sublist.length; ctr++){
				long currentGroup = sublist[ctr].getGroup();
				long currentElem = sublist[ctr].getElement();
				if(currentGroup == DICOM.TAG_SUBLIST_ITEM[0]
				   && currentElem == DICOM.TAG_SUBLIST_ITEM[1]){
					//item tags themselves are not printed
				}else if(currentGroup == DICOM.TAG_SUBLIST_ITEM_DELIM[0]
					  && currentElem == DICOM.TAG_SUBLIST_ITEM_DELIM[1]){
					sublistElems += "\n";
				}else if(currentGroup == DICOM.TAG_SUBLIST_SEQ_DELIM[0]
					  && currentElem == DICOM.TAG_SUBLIST_SEQ_DELIM[1]){
					//sequence delimiters are not printed
				}else{
					String itemString = sublist[ctr].toString(indent);
					if(itemString != null){
						sublistElems += 
						sublist[ctr].toString(indent) + "\n";
					}
				}
			}
			string = indentation + "[\n\n" + sublistElems + indentation + "]";
		}else if(value != null){
			if(vr==null){
				string = new String(value);
			}else if(value.length > 128){
				string = "[Large item ("+value.length+" bytes)]";
			}else if("AE AS CS DA DS DT IS LO LT PN SH ST TM UI UT".indexOf(vr)!=-1){
				string = new String(value);
			}else{
				byte[] swapped = ByteConverter.swap(value);
				
				if("AT US".indexOf(vr)!=-1){
					string = "" + ByteConverter.getShort(swapped,0);
				}else if("SS".indexOf(vr)!=-1){
					string = "" + ByteConverter.getShort(swapped,0);
				}else if("UL".indexOf(vr)!=-1){
					string = "" + ByteConverter.getInt(swapped,0);
				}else if("SL".indexOf(vr)!=-1){
					string = "" + ByteConverter.getInt(swapped,0);
				}else if("FL".indexOf(vr)!=-1){
					string = "" + ByteConverter.getFloat(swapped,0);
				}else if("FD".indexOf(vr)!=-1){
					string = "" + ByteConverter.getDouble(swapped,0);
				}else{
					string = new String(value);
				}
			}
		}else if(value==null && sublist==null){
			string = "";
		}
		return string;
	}
	
	/** returns a string of the private CSA tags for this element; <br>
	 * returns null if there is no private
	 * tag header associated with this element */
	public String getPrivateTags(){
		return privateTags;
	}

	/** method is used only for storing the CSA tags */
	public void setPrivateTags(String privateTags){
		this.privateTags = privateTags;
	}
}
