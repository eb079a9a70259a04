package edu.garsalio.ric.roi;

import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.volume.Coordinate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**ROIClipboard is a class that provides the clipboard functionality for ROI data.
 * It is designed to be flexible enough for use by any class that wants to copy and paste using it.*/
public class ROIClipboard
{
//STREAM VARIABLES
//ByteArrayInputStream to read ROI data from clipboard
private ByteArrayInputStream reader;
//ByteArrayOutputStream to buffer ROI data that is to be written to clipboard
private ByteArrayOutputStream writer;
//GZIP input and output streams
private GZIPInputStream input;
private GZIPOutputStream output;

//ORIGIN OF THE CLIPBOARD CONTENTS
private Coordinate origin;

//OBJECT THAT USES CLIPBOARD
private ROIClipboardUser currentUser;

//BOOLEAN VARIABLES
//If true, then clipboard has some contents
private boolean hasContents;
//If the clipboard contents represent a selection of slices
private boolean isSliceCopy;
//Determines whether mask operations are performed 
private boolean maskState;
//Size of data on clipboard
private int sizeOfContents;

//DIMENSIONS OF CONTENTS ON CLIPBOARD
private int xDim;
private int yDim;
private int zDim;
private double xSize;
private double ySize;
private double zSize;

//BOOLEAN FLAGS TO DETERMINE WHETHER CLIPBOARD IS INITIALIZED
private boolean getInitialized;
private boolean putInitialized;

//FLAG TO DETERMINE WHETHER ROI DATA THAT WAS COPIED ONTO CLIPBOARD WITH MASKING BELONGS TO MULTIPLE COLORS
private boolean isMultiSelectionCopied;

//BUFFER CONTROL VARIABLES
//BUFFER SIZE
private static final int bufSize = 2048;
//2KB BUFFER
private byte[] buffer = new byte[bufSize];
//BUFFER POINTER
private int bufCtr;
//TOTAL BYTES READ/WRITTEN
private int totalBytesCtr;
//THE NUMBER RETURNED BY input.read(...)
private int bytesRead;

//BYTES THAT HELP SPECIFY MASKS FOR COPY AND PASTE
//Wherein 1 means use and 0 means ignore the bit value.
private byte copyMask;
private byte pasteMask;

/**Generates a ROI Clipboard object.*/
public ROIClipboard()
{
	//CREATE writer BUT WITH OVERRIDDEN toByteArray
	//THAT GRABS THE BUFFER DIRECTLY (NOT THE COPY)
	//TO AVOID THE USE OF ANOTHER BUFFER
	writer = new ByteArrayOutputStream()
	{
		// Returns the internal array itself, not a copy. Its length is the current capacity, so it
		// can be longer than the bytes written.
		public byte[] toByteArray(){return buf;}
	};

	//DEFAULT TO MASKING ALLOWING ALL BITS TO BE USED
	pasteMask = copyMask = (byte) 0xFF;
}

/**Generates a ROI Clipboard object.
 * @param maskState - whether or not to use masking on paste (true to use masking)*/
public ROIClipboard(boolean maskState)
{
	// Runs the no-argument constructor first so the writer and both masks are set before the mask
	// state.
	this();
	this.maskState = maskState;
}

/**Indicates whether the clipboard has contents.
 * @return true if clipboard has contents*/
public boolean hasContents()
{
	return hasContents;
}

/**Sets the state of the clipboard to have no contents.*/
public void reset()
{
	// Only clears the flag. sizeOfContents keeps its old value, so canPaste still reports the last
	// copy.
	hasContents = false;
}

/**Indicates the size of the data on the clipboard.
 * @return the size of data on the clipboard*/
public int getSizeOfContents()
{
	return sizeOfContents;
}

/**Determines whether something can be pasted from the clipboard.
 * @return true if something can be pasted from the clipboard*/
public boolean canPaste()
{
	// Based on the byte count of the last finished put, not on hasContents. A finished put of zero
	// bytes gives false.
	return sizeOfContents > 0;
}

/**Indicates whether provided dimensions are same as dimensions of stuff on clipboard (x and y only).
 * @param x - x dimension
 * @param y - y dimension
 * @return true if same dimensions*/
public boolean isSameDim(int x, int y)
{
	return x == xDim && y == yDim;
}

/**Indicates whether provided dimensions are same as dimensions of stuff on clipboard (x, y, and z).
 * @param x - x dimension
 * @param y - y dimension
 * @param z - z dimension
 * @return true if same dimensions*/
public boolean isSameDim(int x, int y, int z)
{
	return x == xDim && y == yDim && z == zDim;
}

/**Sets the current copy mask state.
 * @param copyMask - the byte value representing the current copy state*/
public void setCopyMask(byte copyMask)
{
	this.copyMask = copyMask;
}

/**Returns the current copy mask state.
 * @return the indicator byte*/
public byte getCopyMask()
{
	return copyMask;
}

/**Sets the current paste mask state equal to the current copy mask state.*/
public void setPasteMaskAsCopyMask()
{
	// Refreshes the multi-selection flag from the copy mask in effect now, so set the copy mask
	// before calling this.
	updateMultiSelectionCopied();
	pasteMask = copyMask;
}

/**Sets the current paste mask state.
 * @param pasteMask - the byte value representing the current paste state*/
public void setPasteMask(byte pasteMask)
{
	// The check uses the current copy mask, so a copy mask set afterwards does not re-trigger this
	// rule.
	updateMultiSelectionCopied();
	//THE PASTE MASK CANNOT BE ALTERED IF MORE THAN ONE SELECTION IS COPIED
	if (isMultiSelectionCopied)
	{
		// With two or more bits in the copy mask, the requested value is ignored and the paste
		// mask follows the copy mask.
		this.pasteMask = copyMask;
	}
	else
	{
		this.pasteMask = pasteMask;
	}
}

/**Sets the dimensions of the data stored on the clipboard.
 * @param x - the x dimension
 * @param y - the y dimension
 * @param z - the z dimension
 * @param xSize - the x size in mm
 * @param ySize - the y size in mm
 * @param zSize - the z size in mm*/
public void setDimensions(int x, int y, int z, double xSize, double ySize, double zSize)
{setDimensions(x, y, z, xSize, ySize, zSize, null);}

/**Sets the dimensions and origin of the data stored on the clipboard.
 * @param xDim - the x dimension
 * @param yDim - the y dimension
 * @param zDim - the z dimension
 * @param xSize - the x size in mm
 * @param ySize - the y size in mm
 * @param zSize - the z size in mm
 * @param origin - the origin of the data*/
public void setDimensions(int xDim, int yDim, int zDim, double xSize, double ySize, double zSize, Coordinate origin)
{
	this.xDim = xDim;
	this.yDim = yDim;
	this.zDim = zDim;
	this.xSize = xSize;
	this.ySize = ySize;
	this.zSize = zSize;
	this.origin = origin;
}

/**Sets the 2D dimensions of the data stored on the clipboard.
 * @param x - the x dimension
 * @param y - the y dimension
 * @param xSize - the x size in mm
 * @param ySize - the y size in mm*/
public void setDimensions(int x, int y, double xSize, double ySize)
{setDimensions(x, y, 0, xSize, ySize, 0.0, null);}

/**Gets the x dimension of clipboard contents.
 * @return the x dimension*/
public int getX()
{
	return xDim;
}

/**Gets the y dimension of clipboard contents.
 * @return the y dimension*/
public int getY()
{
	return yDim;
}

/**Gets the z dimension of clipboard contents.
 * @return the z dimension*/
public int getZ()
{
	return zDim;
}

/**Gets the x size in mm of clipboard contents.
 * @return the x size*/
public double getXSize()
{
	return xSize;
}

/**Gets the y size in mm of clipboard contents.
 * @return the y size*/
public double getYSize()
{
	return ySize;
}

/**Gets the z size in mm of clipboard contents.
 * @return the z size*/
public double getZSize()
{
	return zSize;
}

/**Gets the origin of this clipboard's ROI data.
 * @return the origin*/
public Coordinate getOrigin()
{
	return origin;
}

/**Returns the current paste mask state.
 * @return the byte value representing the current paste state.*/
public byte getPasteMask()
{
	return pasteMask;
}

/**Sets whether mask operations are performed.
 * @param maskState - true: color bit data used to compute pasted color (only applies to colored masks)*/
public void setMaskState(boolean maskState)
{
	this.maskState = maskState;
}

/**Sets the slice copy state.
 * @param isSliceCopy - true: the contents of the clipboard represent a selection of slices*/
public void setSliceCopyState(boolean isSliceCopy)
{
	this.isSliceCopy = isSliceCopy;
}

/**Gets the slice copy state of the clipboard contents.
 * @return true: clipboard contents represent slices selected*/
public boolean isSliceCopy()
{
	return isSliceCopy;
}

/**This method interprets the current copy mask and modifies the internal state of ROIClipboard to match
 * (i.e. it determines the number of ROI colors that have been selected for the copy operation).*/
public void updateMultiSelectionCopied()
{
	//GET NUMBER OF ROI COLORS SELECTED FOR COPY
	int selState = 0;
	// Counts set bits in copyMask. For example, 0x05 has bits 0 and 2, giving 2 (multi-selection).
	// The default 0xFF gives 8, so it also counts as multi-selection.
	for (int x = 0; x < 8; x++)
	{
		if ((copyMask>>x & 1) == 1) selState++;
	}
	isMultiSelectionCopied = selState > 1;
}

/**Cleans up all resources allocated by the clipboard.*/
public void cleanUp()
{
	try
	{
		if (reader != null) reader.close();
		if (writer != null) writer.close();
		if (input != null)	input.close();
		if (output != null) output.close();
	} catch (Exception ignoreIt) {}
}

/**This method assigns the given object to be the main user of this clipboard. All messages
 * passed to this clipboard are then delivered to this object's messaging callback methods
 * (such as copyCompleted and/or pasteCompleted if present).*/
public void setCurrentUser(ROIClipboardUser currentUser)
{
	this.currentUser = currentUser;
}

/**Initializes the ROIClipboard for putting data.*/
public void initializePutting()
{
	try
	{
		// Reuses the same backing array. A reader made by an earlier initializeGetting shares that
		// array, so new writes overwrite the old compressed bytes.
		writer.reset();
		// Creating the gzip stream writes its header into writer at once.
		output = new GZIPOutputStream(writer);
		putInitialized = true;
		// buffer, bufCtr and totalBytesCtr are shared with the get side, so putting and getting
		// cannot be interleaved.
		bufCtr = 0;
		totalBytesCtr = 0;
	}
	catch (Exception e)
	{
		System.err.println("Problem copying ROI data to clipboard!");
		System.err.println("Exception: "+e.getMessage());
		AppLogger.error(e);
		putInitialized = false;
		if (currentUser != null) currentUser.copyCompleted(false, "Problem using ROI clipboard!");
	}
}

/**Finishes a put operation.*/
public void finishPutting()
{
	try
	{
		// Flushes the partly filled buffer first. close then writes the gzip trailer, which the
		// reader needs before the data can be read back.
		if (bufCtr != 0) output.write(buffer,0,bufCtr);
		output.close();
		putInitialized = false;
		// This is the uncompressed byte count, not the compressed size.
		sizeOfContents = totalBytesCtr;
		hasContents = true;
		if (currentUser != null) currentUser.copyCompleted(true, "Copy successful!");
	}
	catch (Exception e)
	{
		System.err.println("Problem copying ROI data to clipboard!");
		System.err.println("Exception: "+e.getMessage());
		AppLogger.error(e);
		putInitialized = false;
		if (currentUser != null) currentUser.copyCompleted(false, "Problem using ROI clipboard!");
	}
}

/**Puts a single byte into the clipboard.
 * @param data - the byte to write to the clipboard*/
public void put(byte data)
{
	try
	{
		if (!putInitialized) throw new Exception("Clipboard was not initialized!");
		// With masking on, bits outside copyMask are cleared before compression.
		if (maskState)	buffer[bufCtr] = (byte) (data & copyMask);
		else			buffer[bufCtr] = data;
		bufCtr++;
		totalBytesCtr++;
		// When the buffer fills, it is written out and the pointer returns to 0. For example, the
		// 2048th byte triggers a write of all 2048 bytes.
		if (bufCtr == bufSize)
		{
			output.write(buffer);
			bufCtr = 0;
		}
	}
	catch (Exception e)
	{
		System.err.println("Problem copying ROI data to clipboard!");
		System.err.println("Exception: "+e.getMessage());
		AppLogger.error(e);
		putInitialized = false;
		if (currentUser != null) currentUser.copyCompleted(false, "Problem using ROI clipboard!");
	}
}

/**Puts a buffer of data into the clipboard.
 * @param buf - the buffer to place into the clipboard
 * @param length - the number of bytes to place into the clipboard*/
public void put(byte[] buf, int length)
{
	// Writes any bytes still held in the internal buffer, then writes the given block straight to
	// the gzip stream. bufCtr ends at 0, so finishPutting has nothing from the buffer left to write.
	try
	{
		if (!putInitialized) throw new Exception("Clipboard was not initialized!");
		if (bufCtr != 0) output.write(buffer,0,bufCtr);
		bufCtr = length;
		// With masking on, the caller's array is changed in place.
		if (maskState) for (int x = 0; x < bufCtr; x++) buf[x] &= copyMask;
		output.write(buf,0,bufCtr);
		totalBytesCtr += bufCtr;
		bufCtr = 0;
	}
	catch (Exception e)
	{
		System.err.println("Problem copying ROI data to clipboard!");
		System.err.println("Exception: "+e.getMessage());
		AppLogger.error(e);
		putInitialized = false;
		if (currentUser != null) currentUser.copyCompleted(false, "Problem using ROI clipboard!");
	}
}

/**Initializes the ROIClipboard for getting data.*/
public void initializeGetting()
{
	try
	{
		// Wraps the valid part of the internal array without copying; decompression starts from
		// the gzip header.
		reader = new ByteArrayInputStream(writer.toByteArray(), 0, writer.size());
		// The gzip header is read and checked here, so a bad or absent header fails before any
		// get.
		input = new GZIPInputStream(reader);
		getInitialized = true;
		// Setting bufCtr to bufSize forces the first get() to refill the buffer.
		bufCtr = bufSize;
		totalBytesCtr = 0;
		bytesRead = 0;
	}
	catch (Exception e)
	{
		System.err.println("Problem pasting ROI data from clipboard!");
		System.err.println("Exception: "+e.getMessage());
		AppLogger.error(e);
		getInitialized = false;
		if (currentUser != null) currentUser.pasteCompleted(false, "Problem using ROI clipboard!");
	}
}

/**Finishes a get operation.*/
public void finishGetting()
{
	try
	{
		input.close();
		getInitialized = false;
		if (currentUser != null) currentUser.pasteCompleted(true, "Paste successful!");
	}
	catch (Exception e)
	{
		System.err.println("Problem pasting ROI data from clipboard!");
		System.err.println("Exception: "+e.getMessage());
		AppLogger.error(e);
		getInitialized = false;
		if (currentUser != null) currentUser.pasteCompleted(false, "Problem using ROI clipboard!");
	}
}

/**Removes a byte from the clipboard and returns it.
 * @return data - the byte from the clipboard*/
public byte get()
{
	try
	{
		if (!getInitialized) throw new Exception("Clipboard was not initialized!");
		// Refills once every byte of the last read has been used or the buffer end is reached.
		// read may return fewer than bufSize bytes.
		if (bufCtr == bytesRead || bufCtr >= bufSize)
		{
			bytesRead = input.read(buffer);
			bufCtr = 0;
		}
		byte returnVal = 0;
		if (maskState && !isMultiSelectionCopied)
		{
			// With masking on and a single copied color, any nonzero byte becomes the paste mask.
			// For example, with copy mask 0x04 and paste mask 0x01, a stored 0x04 pastes as 0x01.
			returnVal = (buffer[bufCtr] != 0) ? pasteMask : 0;
		}
		else
		{
			// With masking off or several colors copied, the stored bits come back unchanged.
			returnVal = buffer[bufCtr];
		}
		bufCtr++;
		totalBytesCtr++;
		return returnVal;
	}
	catch (Exception e)
	{
		System.err.println("Problem pasting ROI data from clipboard!");
		System.err.println("Exception: "+e.getMessage());
		AppLogger.error(e);
		getInitialized = false;
		if (currentUser != null) currentUser.pasteCompleted(false, "Problem using ROI clipboard!");
		// A failure also returns 0, which cannot be told apart from a data byte of 0.
		return 0;
	}
}

/**Fills a buffer with data from the clipboard.
 * @param buf - the buffer to fill
 * @return the number of bytes read into the buffer*/
public int get(byte[] buf)
{
	try
	{
		if (!getInitialized) throw new Exception("Clipboard was not initialized!");
		bytesRead = input.read(buf, 0, buf.length);
		if (bytesRead == -1) return -1;
		// A single read may return fewer bytes than requested, so reading repeats until the array
		// is full or the stream ends (-1).
		while (bytesRead < buf.length)
		{ 
			int result = input.read(buf, bytesRead, buf.length-bytesRead);
			if (result == -1) break;
			bytesRead += result;
		}
		totalBytesCtr += bytesRead;
		if (maskState && !isMultiSelectionCopied)
		{
			for (int x = 0; x < bytesRead; x++)
			{
				// Same mapping as get(): nonzero bytes become the paste mask.
				buf[x] = (buf[x] != 0) ? pasteMask : 0;
			}
		}
		return bytesRead;
	}
	catch (Exception e)
	{
		System.err.println("Problem pasting ROI data from clipboard!");
		System.err.println("Exception: "+e.getMessage());
		AppLogger.error(e);
		getInitialized = false;
		if (currentUser != null) currentUser.pasteCompleted(false, "Problem using ROI clipboard!");
		return 0;
	}
}
}
