/*
 * Decodes one RLE-compressed frame. decode joins the compressed fragments into rawData and reads
 * the 64-byte header, which gives the segment count and each segment's start offset. It then
 * expands the segments in order into one output buffer. Each segment uses PackBits-style codes and
 * stops after numElements bytes, at end of input or when output is full, and segments are written
 * back to back. The output buffer is returned rewound.
 */
package edu.garsalio.ric.volume.formats.dicom.compression;

import edu.garsalio.ric.utilities.AppLogger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class RLEDecoder {
	private CompressedPart part;
	private InputStream input;
	private ByteBuffer output;
	private ByteBuffer header;
	private int bytesRead;
	private int segElemRead;
	private int numSegments;
	/**
	 * Start of each segment within rawData, one per segment, read from the header.
	 */
	private int[] segmentOffsets;
	private byte[] rawData;
	private boolean littleEndian;
	private int segmentIndex;
	private int numElements;
	private int size;
	
	//--Constants------------------------------------------------------------------------------------------------------
	public static final int HEADER_SIZE = 64;
	//-----------------------------------------------------------------------------------------------------------------
	
	public ByteBuffer decode(CompressedPart part, boolean littleEndian, int numElements) throws IOException {
		this.part = part;
		this.littleEndian = littleEndian;
		this.numElements = numElements;
		
		prepareInputStream();
		readHeader();
		prepareOutputStream();

		for(int ctr=0; ctr<numSegments; ctr++) {
			readNextSegment();
		}
		
		return output.rewind();
	}

	private void readNextSegment() throws IOException {
		prepareInputStream();
		// Each segment gets a new stream over rawData skipped to its own offset, independent of
		// where the previous segment stopped.
		long totalBytesSkipped = input.skip(segmentOffsets[segmentIndex]);
		
		while(totalBytesSkipped < segmentOffsets[segmentIndex]) {
			totalBytesSkipped += input.skip(segmentOffsets[segmentIndex]-totalBytesSkipped);
		}

		segElemRead = 0;
		
		try {
			// An underflow thrown by read ends this segment with a logged error, and decoding
			// moves on to the next segment.
			while(hasValidInput()) {
				byte code = read();

				// Codes 0 to 127 copy the next code+1 bytes, and -127 to -1 repeat one byte; -128
				// matches neither branch and is skipped.
				if(code >= 0x00 && code < 0x80) {
					readLiteral(code);
				} else if(code <= 0xffffffff && code > 0xffffff80) {
					readEncoded(code);
				}
			}
		} catch(IOException ex) {
			AppLogger.error(ex);
		}
		
		segmentIndex++;
	}

	//--Getters--------------------------------------------------------------------------------------------------------
	public int getNumSegments() {
		return numSegments;
	}
	//-----------------------------------------------------------------------------------------------------------------
	
	private void readHeader() throws IOException {
		header = ByteBuffer.allocate(HEADER_SIZE); //-- 64-byte header
		
		if(littleEndian) {
			header.order(ByteOrder.LITTLE_ENDIAN);
		}

		byte[] headerArray = header.array();
		int totalBytesRead = input.read(headerArray);
		
		while(totalBytesRead < HEADER_SIZE) {
			totalBytesRead += input.read(headerArray, totalBytesRead, HEADER_SIZE-totalBytesRead);
		}
		
		header.rewind();

		numSegments = header.getInt();
		
		// The header fits the count plus at most 15 offsets: 64 / 4 = 16 ints, minus one for the
		// count.
		if(numSegments < 0 || numSegments > (HEADER_SIZE / 4) - 1) {
			throw new IOException("Invalid number of RLE segments: " + numSegments);
		}
		
		// The output holds numElements bytes per segment, e.g. 1000 elements and 2 segments give
		// 2000 bytes.
		size = numElements * numSegments;
		segmentOffsets = new int[numSegments];

		for(int ctr=0; ctr<numSegments; ctr++) {
			segmentOffsets[ctr] = header.getInt();
			
			// Offsets are checked against rawData, which prepareInputStream loaded before
			// readHeader ran.
			if(segmentOffsets[ctr] < 0 || segmentOffsets[ctr] > rawData.length) {
				throw new IOException("Invalid RLE segment offset: " + segmentOffsets[ctr]);
			}
		}
	}

	private void prepareOutputStream() {
		output = ByteBuffer.allocate(size);

		if(littleEndian) {
			output.order(ByteOrder.LITTLE_ENDIAN);
		}
	}

	private void prepareInputStream() throws IOException {
		// The fragments are joined once, and the result is reused for every segment.
		if(rawData == null) {
			rawData = CompressedPart.concatenateCompressedInternalParts(part, part.getUri());
		}
		
		input = new ByteArrayInputStream(rawData);
	}

	private void put(byte val) throws IOException {
		if(output.remaining() == 0) {
			throw new IOException("RLE buffer overflow!");
		}

		bytesRead++;
		segElemRead++;
		output.put(val);
	}

	private boolean hasValidInput() throws IOException {
		return input.available() > 0 && bytesRead < size && segElemRead < numElements;
	}

	private byte read() throws IOException {
		if(!hasValidInput()) {
			throw new IOException("RLE buffer underflow! " + bytesRead);
		}
		
		return (byte) input.read();
	}

	private void readEncoded(byte code) throws IOException {
		// The run length is 1 - code: code -3 gives 4 copies of the next byte, and -127 gives 128.
		int runLength = (1 - code);
		byte encoded = read();
		
		for(int ctr=0; ctr<runLength; ctr++) {
			put(encoded);
		}
	}

	private void readLiteral(byte code) throws IOException {
		int length = code + 1;
		
		// Only the first byte is checked here; if input ends inside the literal, read throws and
		// the segment ends.
		if(!hasValidInput()) {
			AppLogger.warn("Insufficient RLE data!");
		} else {
			for(int ctr=0; ctr<length; ctr++) {
				put(read());
			}
		}
	}

	public int getBytesRead() {
		return bytesRead;
	}
}
