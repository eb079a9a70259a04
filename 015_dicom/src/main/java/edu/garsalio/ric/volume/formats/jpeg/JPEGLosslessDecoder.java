package edu.garsalio.ric.volume.formats.jpeg;

import java.io.IOException;

/**
 * Decodes a lossless JPEG image (ITU T.81 process 14: Huffman coding, predictors 1-7, point
 * transform, restart intervals), as the DICOM transfer syntaxes 1.2.840.10008.1.2.4.57 and .70 use
 * it. Components of one scan are either interleaved with sampling factors of 1, or each comes in a
 * scan of its own.
 */
public class JPEGLosslessDecoder {
	private final byte[] data;
	private int position;

	private int precision;
	private int numLines;
	private int numSamplesPerLine;
	private int[] componentIds;
	private int[] componentWidths;
	private int[] componentHeights;
	private int[] samplingX;
	private int[] samplingY;
	private int[][] samples;
	private final HuffmanTable[] tables = new HuffmanTable[4];
	private int restartInterval;

	private int bitBuffer;
	private int bitCount;
	private boolean markerFound;

	//--Constants------------------------------------------------------------------------------------------------------
	private static final int MARKER_SOF0 = 0xFFC0;
	private static final int MARKER_SOF3 = 0xFFC3;
	private static final int MARKER_DHT = 0xFFC4;
	private static final int MARKER_JPG = 0xFFC8;
	private static final int MARKER_DAC = 0xFFCC;
	private static final int MARKER_SOF15 = 0xFFCF;
	private static final int MARKER_RST0 = 0xFFD0;
	private static final int MARKER_RST7 = 0xFFD7;
	private static final int MARKER_SOI = 0xFFD8;
	private static final int MARKER_EOI = 0xFFD9;
	private static final int MARKER_SOS = 0xFFDA;
	private static final int MARKER_DRI = 0xFFDD;
	private static final int END_OF_DATA = -1;
	private static final int MAX_CODE_LENGTH = 16;
	private static final int DIFFERENCE_32768 = 16;
	//-----------------------------------------------------------------------------------------------------------------

	public JPEGLosslessDecoder(byte[] data) {
		this.data = data;
	}

	/**
	 * One array per frame component, in frame order, each holding that component's samples in
	 * raster order, already shifted back by the point transform. A grey image has one array, colour
	 * has three (R, G, B or Y, Cb, Cr as encoded).
	 */
	public int[][] decode() throws IOException {
		position = 0;
		samples = null;
		restartInterval = 0;

		if (readMarker() != MARKER_SOI) {
			throw new IOException("No JPEG start of image found!");
		}

		int marker = readMarker();

		while (marker != MARKER_EOI && marker != END_OF_DATA) {
			if (marker == MARKER_SOF3) {
				readFrameHeader();
			} else if (marker >= MARKER_SOF0 && marker <= MARKER_SOF15 && marker != MARKER_DHT && marker != MARKER_JPG
					&& marker != MARKER_DAC) {
				throw new IOException("Not a lossless JPEG (marker " + Integer.toHexString(marker) + ")!");
			} else if (marker == MARKER_DHT) {
				readHuffmanTables();
			} else if (marker == MARKER_DRI) {
				readRestartInterval();
			} else if (marker == MARKER_SOS) {
				readScan();
			} else {
				skipSegment();
			}

			marker = readMarker();
		}

		if (samples == null) {
			throw new IOException("No lossless JPEG scan found!");
		}

		return samples;
	}

	/**
	 * SOF3: precision, lines, samples per line, then id and sampling factors of each component.
	 */
	private void readFrameHeader() throws IOException {
		int segmentEnd = position + readShort();
		precision = readByte();
		numLines = readShort();
		numSamplesPerLine = readShort();

		int numComponents = readByte();
		componentIds = new int[numComponents];
		samplingX = new int[numComponents];
		samplingY = new int[numComponents];
		componentWidths = new int[numComponents];
		componentHeights = new int[numComponents];
		samples = new int[numComponents][];

		int maxSamplingX = 1;
		int maxSamplingY = 1;

		for (int ctr = 0; ctr < numComponents; ctr++) {
			componentIds[ctr] = readByte();

			int sampling = readByte();
			samplingX[ctr] = sampling >> 4;
			samplingY[ctr] = sampling & 0x0F;
			maxSamplingX = Math.max(maxSamplingX, samplingX[ctr]);
			maxSamplingY = Math.max(maxSamplingY, samplingY[ctr]);
			readByte(); // quantization table, not used in lossless mode
		}

		if (numLines == 0) {
			throw new IOException("JPEG line count given by DNL marker is not supported!");
		}

		for (int ctr = 0; ctr < numComponents; ctr++) {
			componentWidths[ctr] = (numSamplesPerLine * samplingX[ctr] + maxSamplingX - 1) / maxSamplingX;
			componentHeights[ctr] = (numLines * samplingY[ctr] + maxSamplingY - 1) / maxSamplingY;
			samples[ctr] = new int[componentWidths[ctr] * componentHeights[ctr]];
		}

		position = segmentEnd;
	}

	/**
	 * DHT: one or more tables. Lossless coding uses the DC tables only; AC tables are passed over.
	 */
	private void readHuffmanTables() throws IOException {
		int segmentEnd = position + readShort();

		while (position < segmentEnd) {
			int classAndId = readByte();
			int[] counts = new int[MAX_CODE_LENGTH + 1];
			int numValues = 0;

			for (int ctr = 1; ctr <= MAX_CODE_LENGTH; ctr++) {
				counts[ctr] = readByte();
				numValues += counts[ctr];
			}

			int[] values = new int[numValues];

			for (int ctr = 0; ctr < numValues; ctr++) {
				values[ctr] = readByte();
			}

			if ((classAndId >> 4) == 0) {
				tables[classAndId & 0x03] = new HuffmanTable(counts, values);
			}
		}

		position = segmentEnd;
	}

	private void readRestartInterval() throws IOException {
		int segmentEnd = position + readShort();
		restartInterval = readShort();
		position = segmentEnd;
	}

	/**
	 * SOS header, then the entropy-coded samples of its components.
	 */
	private void readScan() throws IOException {
		if (samples == null) {
			throw new IOException("JPEG scan comes before the frame header!");
		}

		int segmentEnd = position + readShort();
		int numScanComponents = readByte();
		int[] scanComponents = new int[numScanComponents];
		HuffmanTable[] scanTables = new HuffmanTable[numScanComponents];

		for (int ctr = 0; ctr < numScanComponents; ctr++) {
			scanComponents[ctr] = findComponent(readByte());
			scanTables[ctr] = tables[readByte() >> 4];

			if (scanTables[ctr] == null) {
				throw new IOException("JPEG scan uses an undefined Huffman table!");
			}
		}

		int predictor = readByte();
		readByte(); // end of spectral selection, 0 in lossless mode
		int pointTransform = readByte() & 0x0F;
		position = segmentEnd;

		if (numScanComponents > 1) {
			for (int scanComponent : scanComponents) {
				if (samplingX[scanComponent] != 1 || samplingY[scanComponent] != 1) {
					throw new IOException("Interleaved lossless JPEG with subsampling is not supported!");
				}
			}
		}

		decodeScan(scanComponents, scanTables, predictor, pointTransform);
	}

	/**
	 * Every MCU holds one sample of each scan component. Restart markers reset the bit stream and
	 * the prediction, which then starts over as on the first line (T.81 H.1.2.1).
	 */
	private void decodeScan(int[] scanComponents, HuffmanTable[] scanTables, int predictor, int pointTransform)
			throws IOException {
		int width = componentWidths[scanComponents[0]];
		int height = componentHeights[scanComponents[0]];
		int defaultPrediction = 1 << (precision - pointTransform - 1);
		int numMCUs = width * height;
		int restartIndex = 0;
		int restartRow = 0;
		int restartColumn = 0;

		bitCount = 0;
		markerFound = false;

		for (int mcu = 0; mcu < numMCUs; mcu++) {
			int row = mcu / width;
			int col = mcu % width;

			if (restartInterval > 0 && mcu > 0 && (mcu % restartInterval) == 0) {
				readRestartMarker(restartIndex);
				restartIndex = (restartIndex + 1) % 8;
				restartRow = row;
				restartColumn = col;
			}

			for (int ctr = 0; ctr < scanComponents.length; ctr++) {
				int[] plane = samples[scanComponents[ctr]];
				int index = (row * width) + col;
				int prediction;

				if (row == restartRow && col == restartColumn) {
					prediction = defaultPrediction;
				} else if (row == restartRow) {
					prediction = plane[index - 1];
				} else if (col == 0) {
					prediction = plane[index - width];
				} else {
					prediction = predict(predictor, plane[index - 1], plane[index - width], plane[index - width - 1]);
				}

				plane[index] = (prediction + readDifference(scanTables[ctr])) & 0xFFFF;
			}
		}

		if (pointTransform > 0) {
			for (int scanComponent : scanComponents) {
				int[] plane = samples[scanComponent];

				for (int ctr = 0; ctr < plane.length; ctr++) {
					plane[ctr] = plane[ctr] << pointTransform;
				}
			}
		}
	}

	/**
	 * The predictors of T.81 table H.1, from the samples to the left (a), above (b) and above left
	 * (c).
	 */
	private static int predict(int predictor, int a, int b, int c) throws IOException {
		switch (predictor) {
			case 1:
				return a;
			case 2:
				return b;
			case 3:
				return c;
			case 4:
				return a + b - c;
			case 5:
				return a + ((b - c) >> 1);
			case 6:
				return b + ((a - c) >> 1);
			case 7:
				return (a + b) >> 1;
			default:
				throw new IOException("Invalid lossless JPEG predictor: " + predictor);
		}
	}

	/**
	 * A Huffman-coded size category, then that many extra bits (T.81 F.2.2.1). Category 16 stands for
	 * a difference of 32768 and has no extra bits.
	 */
	private int readDifference(HuffmanTable table) throws IOException {
		int category = table.decode(this);

		if (category == 0) {
			return 0;
		} else if (category == DIFFERENCE_32768) {
			return 32768;
		}

		int bits = readBits(category);

		if (bits < (1 << (category - 1))) {
			return bits - (1 << category) + 1;
		}

		return bits;
	}

	private void readRestartMarker(int expectedIndex) throws IOException {
		bitCount = 0;
		markerFound = false;

		int marker = readMarker();

		if (marker < MARKER_RST0 || marker > MARKER_RST7) {
			throw new IOException("JPEG restart marker expected, found " + Integer.toHexString(marker) + "!");
		}

		if (marker - MARKER_RST0 != expectedIndex) {
			throw new IOException("JPEG restart marker out of order: " + Integer.toHexString(marker) + "!");
		}
	}

	private int readBit() {
		if (bitCount == 0) {
			fillBitBuffer();
		}

		bitCount--;

		return (bitBuffer >> bitCount) & 1;
	}

	private int readBits(int count) {
		int value = 0;

		for (int ctr = 0; ctr < count; ctr++) {
			value = (value << 1) | readBit();
		}

		return value;
	}

	/**
	 * Takes the next byte of entropy-coded data; a stuffed 00 after FF is dropped. At a marker, or at
	 * the end of the data, zero bits are supplied and the marker is left to be read.
	 */
	private void fillBitBuffer() {
		bitCount = 8;
		bitBuffer = 0;

		if (markerFound || position >= data.length) {
			return;
		}

		int value = data[position] & 0xFF;

		if (value == 0xFF) {
			int next = (position + 1 < data.length) ? (data[position + 1] & 0xFF) : 0;

			if (next != 0x00) {
				markerFound = true;
				return;
			}

			position += 2;
		} else {
			position++;
		}

		bitBuffer = value;
	}

	/**
	 * Searches forward for the next marker, passing over fill bytes, and returns its code (FFxx), or
	 * END_OF_DATA.
	 */
	private int readMarker() {
		while (position + 1 < data.length) {
			if ((data[position] & 0xFF) == 0xFF) {
				int code = data[position + 1] & 0xFF;

				if (code != 0x00 && code != 0xFF) {
					position += 2;
					return 0xFF00 | code;
				}
			}

			position++;
		}

		return END_OF_DATA;
	}

	private void skipSegment() throws IOException {
		position += readShort();
	}

	private int findComponent(int id) throws IOException {
		for (int ctr = 0; ctr < componentIds.length; ctr++) {
			if (componentIds[ctr] == id) {
				return ctr;
			}
		}

		throw new IOException("JPEG scan names an unknown component: " + id);
	}

	private int readByte() throws IOException {
		if (position >= data.length) {
			throw new IOException("JPEG data ends inside a marker segment!");
		}

		return data[position++] & 0xFF;
	}

	private int readShort() throws IOException {
		return (readByte() << 8) | readByte();
	}

	/**
	 * A DC Huffman table, decoded with the MAXCODE, MINCODE and VALPTR lists of T.81 F.2.2.3.
	 */
	private static class HuffmanTable {
		private final int[] values;
		private final int[] minCodes = new int[MAX_CODE_LENGTH + 1];
		private final int[] maxCodes = new int[MAX_CODE_LENGTH + 1];
		private final int[] valuePointers = new int[MAX_CODE_LENGTH + 1];

		HuffmanTable(int[] counts, int[] values) {
			this.values = values;

			int code = 0;
			int index = 0;

			for (int length = 1; length <= MAX_CODE_LENGTH; length++) {
				if (counts[length] == 0) {
					maxCodes[length] = -1;
				} else {
					valuePointers[length] = index;
					minCodes[length] = code;
					code += counts[length];
					index += counts[length];
					maxCodes[length] = code - 1;
				}

				code <<= 1;
			}
		}

		int decode(JPEGLosslessDecoder decoder) throws IOException {
			int code = decoder.readBit();
			int length = 1;

			while (code > maxCodes[length]) {
				if (length == MAX_CODE_LENGTH) {
					throw new IOException("Invalid JPEG Huffman code!");
				}

				code = (code << 1) | decoder.readBit();
				length++;
			}

			return values[valuePointers[length] + code - minCodes[length]];
		}
	}
}
