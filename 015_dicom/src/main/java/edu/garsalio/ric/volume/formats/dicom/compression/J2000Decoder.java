/*
 * Decodes a JPEG 2000 stream in two steps. decode reads the file format and the main header, then
 * builds a chain of JJ2000 stages in which each stage pulls its data from the one before:
 * bitstream reader, entropy decoder, ROI descaler, dequantizer, inverse wavelet, converter,
 * inverse component transform and, for JP2 files only, the colour mappers. readImage then pulls
 * every tile of every component from the end of that chain into one buffer, four bytes per sample.
 * makeParameterList supplies the library's own default decoding options to the header decoder and
 * the stages.
 */
package edu.garsalio.ric.volume.formats.dicom.compression;

import colorspace.ColorSpace;
import colorspace.ColorSpaceException;

import icc.ICCProfileException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import jj2000.j2k.codestream.HeaderInfo;
import jj2000.j2k.codestream.reader.BitstreamReaderAgent;
import jj2000.j2k.codestream.reader.HeaderDecoder;
import jj2000.j2k.decoder.Decoder;
import jj2000.j2k.decoder.DecoderSpecs;
import jj2000.j2k.entropy.decoder.EntropyDecoder;
import jj2000.j2k.fileformat.reader.FileFormatReader;
import jj2000.j2k.image.BlkImgDataSrc;
import jj2000.j2k.image.Coord;
import jj2000.j2k.image.DataBlkInt;
import jj2000.j2k.image.ImgDataConverter;
import jj2000.j2k.image.invcomptransf.InvCompTransf;
import jj2000.j2k.io.RandomAccessIO;
import jj2000.j2k.quantization.dequantizer.Dequantizer;
import jj2000.j2k.roi.ROIDeScaler;
import jj2000.j2k.util.ISRandomAccessIO;
import jj2000.j2k.util.ParameterList;
import jj2000.j2k.wavelet.synthesis.InverseWT;

/**
 * Decodes one JPEG 2000 image, a raw codestream or a JP2 file, through the JJ2000 library. The
 * samples come out as ints, pixel by pixel in raster order with the components of a pixel next to
 * each other (R, G, B for colour).
 */
public class J2000Decoder {
	//--Constants------------------------------------------------------------------------------------------------------
	private static final int PARAMETER_NAME = 0;
	/**
	 * Column of each row of Decoder.getAllParameters that makeParameterList takes the default
	 * value from.
	 */
	private static final int PARAMETER_DEFAULT = 3;
	//-----------------------------------------------------------------------------------------------------------------

	/**
	 * Unsigned samples get their DC level shift undone, so 8-bit data comes out in 0-255; signed
	 * samples are left centred on 0. Values are clipped to the range of the component's bit depth.
	 */
	public ByteBuffer decode(InputStream input, boolean signed) throws IOException, ColorSpaceException,
			ICCProfileException {
		ParameterList parameters = makeParameterList();
		RandomAccessIO in = new ISRandomAccessIO(input);
		FileFormatReader fileFormat = new FileFormatReader(in);
		fileFormat.readFileFormat();

		// In a JP2 file the codestream follows the file-format boxes, so the header decoder must
		// start at the first codestream box.
		if (fileFormat.JP2FFUsed) {
			in.seek(fileFormat.getFirstCodeStreamPos());
		}

		HeaderInfo headerInfo = new HeaderInfo();
		HeaderDecoder header = new HeaderDecoder(in, parameters, headerInfo);
		int numComps = header.getNumComps();
		DecoderSpecs specs = header.getDecoderSpecs();
		// The original bit depths are also given to the dequantizer and the inverse component
		// transform.
		int[] depths = new int[numComps];

		for (int ctr = 0; ctr < numComps; ctr++) {
			depths[ctr] = header.getOriginalBitDepth(ctr);
		}

		// Each stage takes the previous one as its source, so this order must be kept.
		BitstreamReaderAgent reader = BitstreamReaderAgent.createInstance(in, header, parameters, specs, false, headerInfo);
		EntropyDecoder entropyDecoder = header.createEntropyDecoder(reader, parameters);
		ROIDeScaler roiDeScaler = header.createROIDeScaler(entropyDecoder, parameters, specs);
		Dequantizer dequantizer = header.createDequantizer(roiDeScaler, depths, specs);
		InverseWT inverseWT = InverseWT.createInstance(dequantizer, specs);
		inverseWT.setImgResLevel(reader.getImgRes());
		ImgDataConverter converter = new ImgDataConverter(inverseWT, 0);
		BlkImgDataSrc image = new InvCompTransf(converter, specs, depths, parameters);

		// Only a JP2 file carries the colour boxes that these mappers need.
		if (fileFormat.JP2FFUsed) {
			ColorSpace colorSpace = new ColorSpace(in, header, parameters);
			BlkImgDataSrc channels = header.createChannelDefinitionMapper(image, colorSpace);
			BlkImgDataSrc resampled = header.createResampler(channels, colorSpace);
			BlkImgDataSrc palettized = header.createPalettizedColorSpaceMapper(resampled, colorSpace);
			image = header.createColorSpaceMapper(palettized, colorSpace);
		}

		return readImage(image, signed);
	}

	private static ParameterList makeParameterList() {
		ParameterList defaults = new ParameterList();
		String[][] all = Decoder.getAllParameters();

		for (String[] parameter : all) {
			// Options without a default are left out; the outer list then falls back to these
			// defaults for any option not set.
			if (parameter[PARAMETER_DEFAULT] != null) {
				defaults.put(parameter[PARAMETER_NAME], parameter[PARAMETER_DEFAULT]);
			}
		}

		return new ParameterList(defaults);
	}

	/**
	 * Walks all tiles and copies each component's samples to their place in the output.
	 */
	private static ByteBuffer readImage(BlkImgDataSrc image, boolean signed) {
		int numComps = image.getNumComps();
		int width = image.getImgWidth();
		int height = image.getImgHeight();
		ByteBuffer output = ByteBuffer.allocate(width * height * numComps * 4);
		IntBuffer samples = output.asIntBuffer();
		Coord numTiles = image.getNumTiles(null);
		DataBlkInt block = new DataBlkInt();

		for (int tileY = 0; tileY < numTiles.y; tileY++) {
			for (int tileX = 0; tileX < numTiles.x; tileX++) {
				image.setTile(tileX, tileY);

				int tileIndex = image.getTileIdx();

				for (int comp = 0; comp < numComps; comp++) {
					int bits = image.getNomRangeBits(comp);
					int fractionBits = image.getFixedPoint(comp);
					// Example: an unsigned 8-bit component gets a shift of 128 and the range
					// 0..255; a signed one gets no shift and the range -128..127.
					int levelShift = signed ? 0 : (1 << (bits - 1));
					int minValue = signed ? -(1 << (bits - 1)) : 0;
					int maxValue = signed ? (1 << (bits - 1)) - 1 : (1 << bits) - 1;
					// Where this tile's component starts, relative to the image origin in that
					// component's subsampled coordinates. Example: with no subsampling, an image
					// origin of 0 and a tile starting at x 256, the offset is 256.
					int tileOffsetX = image.getCompULX(comp)
							- (int) Math.ceil(image.getImgULX() / (double) image.getCompSubsX(comp));
					int tileOffsetY = image.getCompULY(comp)
							- (int) Math.ceil(image.getImgULY() / (double) image.getCompSubsY(comp));

					block.ulx = 0;
					block.uly = 0;
					block.w = image.getTileCompWidth(tileIndex, comp);
					block.h = image.getTileCompHeight(tileIndex, comp);

					// A block may come back marked progressive, holding partial data, so the call
					// is repeated until the final data is returned.
					do {
						block = (DataBlkInt) image.getInternCompData(block, comp);
					} while (block.progressive);

					int[] data = block.getDataInt();

					for (int row = 0; row < block.h; row++) {
						for (int col = 0; col < block.w; col++) {
							// Drops the fractional bits, then adds the level shift. Example: with
							// no fraction bits, a raw -3 in an unsigned 8-bit component becomes
							// 125.
							int value = (data[block.offset + (row * block.scanw) + col] >> fractionBits) + levelShift;
							int index = ((tileOffsetY + row) * width) + tileOffsetX + col;

							// Samples of one pixel sit side by side. Example: in a 10-pixel-wide,
							// 3-component image, pixel (row 1, col 2) has index 12, so its samples
							// go to slots 36, 37 and 38.
							samples.put((index * numComps) + comp, Math.min(maxValue, Math.max(minValue, value)));
						}
					}
				}
			}
		}

		return output;
	}
}
