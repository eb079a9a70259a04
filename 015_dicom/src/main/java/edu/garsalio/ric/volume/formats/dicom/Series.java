/*
 * Builds one image volume or time series from a group of DICOM files and answers header queries
 * about it. readHeader lists sibling files, buildDICOMFromURIs keeps those whose session and
 * volume IDs match the selected file, and buildDCM classifies the layout (mosaic, multi-frame
 * volume or timeseries, implicit timeseries), reorders the shared dicoms list and indexes
 * compressed fragments into compressedParts. Dimensions, range, type, orientation and spacing are
 * recomputed from that list and the layout flags on every call. getImageBuffers decodes pixels
 * once into per-timepoint buffers and caches them. A readHeader or buildDCM call must come first,
 * since nearly every method reads dicoms.get(0).
 */
package edu.garsalio.ric.volume.formats.dicom;

import colorspace.ColorSpaceException;

import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.CollectionUtilities;
import edu.garsalio.ric.utilities.CompressionUtilities;
import edu.garsalio.ric.utilities.DateUtilities;
import edu.garsalio.ric.utilities.FileUtilities;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.EditableHeader;
import edu.garsalio.ric.volume.ImageDescription;
import edu.garsalio.ric.volume.ImageDimensions;
import edu.garsalio.ric.volume.ImageRange;
import edu.garsalio.ric.volume.ImageTransform;
import edu.garsalio.ric.volume.ImageType;
import edu.garsalio.ric.volume.InvalidHeaderException;
import edu.garsalio.ric.volume.ReadableHeader;
import edu.garsalio.ric.volume.VolumeIOException;
import edu.garsalio.ric.volume.VoxelDimensions;
import edu.garsalio.ric.volume.formats.dicom.compression.CompressedPart;
import edu.garsalio.ric.volume.formats.dicom.compression.J2000Decoder;
import edu.garsalio.ric.volume.formats.dicom.compression.RLEDecoder;
import edu.garsalio.ric.volume.formats.jpeg.JPEGLosslessDecoder;

import icc.ICCProfileException;

import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Layout fields are overwritten on each buildDCM pass. buffers is filled only by getImageBuffers
 * and compressedParts only ever grows, so a later build resets neither.
 */
public class Series implements EditableHeader, ReadableHeader {

  /**
   * Decoded pixel data, one buffer per timepoint, set on the first getImageBuffers call; after
   * that every call returns it unchanged, whatever forceSingleIteration it passes.
   */
  private ByteBuffer[] buffers;
  /**
   * The very list handed to buildDCM, reordered in place, so the caller sees the sorted order too.
   * Element 0 supplies every series-wide value such as transfer syntax, pixel type, orientation
   * and description.
   */
  private List<DICOM> dicoms;
  /**
   * The file the caller selected. getImageFile returns it and it becomes the description's file,
   * while pixel data comes from every entry of dicoms.
   */
  private URI selectedURI;

  /**
   * Layout flags recomputed on each buildDCM pass. isMultiFrameVolume and isMultiFrameTimeseries
   * are set in one if/else chain, so at most one is true. getImageDimensions and getImageRange
   * test the flags in a fixed order, so an earlier flag wins.
   */
  private boolean isImplicitTimeseries;
  private boolean isMosaic;
  private boolean isMultiFrame;
  private boolean isMultiFrameTimeseries;
  private boolean isMultiFrameVolume;
  /**
   * Separate from isMosaic: buildDCM writes it through setMosaic only when the selected file is a
   * mosaic. isMosaic() and the per-slice metadata getters read this field rather than the flag.
   */
  private boolean mosaic;
  /**
   * Mosaic geometry: mosaicCols and mosaicRows count tiles across and down, while mosaicWidth and
   * mosaicHeight are the whole stored image in pixels. A 384 by 384 image of 64 by 64 tiles gives
   * 6 columns and 6 rows.
   */
  private int mosaicCols;
  private int mosaicHeight;
  private int mosaicRows;
  private int mosaicWidth;
  /**
   * Cached slice count, written only as a side effect of getImageDimensions, so it reads 0 until
   * that method has run once.
   */
  private int numSlices;

  /**
   * Its meaning depends on the layout. It can be the frame count from the header, the file count
   * for multi-file frame series, the number of files sharing one image position for implicit
   * series, or the temporal position count for a single-file series.
   */
  private int numberOfFrames;
  /**
   * Slices stored per file. It is estimated from the uncompressed pixel bytes and stays 1 for
   * compressed files. When one file holds a whole timeseries it is then divided by the temporal
   * position count.
   */
  private int numberOfFramesInFile;

  /**
   * One entry per compressed frame, appended by readEncapsulatedData in dicoms order. The decoders
   * split this list evenly across timepoints by position.
   */
  private final List<CompressedPart> compressedParts = new ArrayList<CompressedPart>();
  /**
   * formatDate tries DATE_FORMAT first and falls back to DATE_FORMAT2 only when the first parse
   * fails.
   */
  private final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd");
  private final SimpleDateFormat DATE_FORMAT2 = new SimpleDateFormat("yyyy.MM.dd");

  /**
   * Exact-match list checked by isSupportedTransferSyntax. buildDCM rejects any syntax not listed
   * here before the compression predicates are ever consulted.
   */
  private final static List<String> SUPPORTED_TRASFER_SYNTAX = new ArrayList<String>();
  /**
   * isThisFormat compares these bytes one by one, both at the start of the file and at
   * MAGIC_NUMBER_POSITION.
   */
  private static final byte MAGIC_NUMBER[] = { 68, 73, 67, 77 };

  /**
   * Static, so setting it affects every Series in the process. When true, buildDICOMFromURIs
   * builds from the selected file alone.
   */
  private static boolean skipFindAssociated = false;

  public static final DICOMFileFilter DICOM_FILE_FILTER = new DICOMFileFilter(true);
  public static final List<String> COMMON_EXTENSIONS = CollectionUtilities.immutable("dcm", "img",
      "dic");
  public static final String NAME = "DICOM";
  public static final String PREFERRED_EXTENSION = ".dcm";
  public final static int MAGIC_NUMBER_POSITION = 128;
  public final static int BUFFER_SIZE = 2048;

  /**
   * Used when the first file gives no orientation. Characters 0 to 2 are axis letters and 3 to 5
   * their signs: getOrientation replaces only the last sign, and getOrigin looks up where X, Y and
   * Z sit.
   */
  public static final String DEFAULT_ORIENTATION = "XYZ+--";
  /**
   * getAnonymizableFields lists these tags and anonymize overwrites them. Membership is tested
   * with List.contains, so it relies on Tag equality with the objects returned by
   * Dictionary.getTag.
   */
  private static final List<Tag> ANONYMIZABLE_TAGS = Collections.unmodifiableList(Arrays.asList(
      Dictionary.TAG_0008_INSTITUTION_NAME, Dictionary.TAG_0008_INSTITUTION_ADDRESS,
      Dictionary.TAG_0008_REFERRING_PHYSICIAN_NAME, Dictionary.TAG_0010_PATIENT_NAME,
      Dictionary.TAG_0010_PATIENT_ID, Dictionary.TAG_0010_PATIENT_BIRTH_DATE,
      Dictionary.TAG_0010_PATIENT_OTHER_ID, Dictionary.TAG_0010_PATIENT_OTHER_NAMES,
      Dictionary.TAG_0010_PATIENT_BIRTH_NAME, Dictionary.TAG_0010_PATIENT_ADDRESS));

  static {
    // 1.2.840.10008.1.2 Implicit VR Little Endian: Default Transfer Syntax for
    // DICOM
    // 1.2.840.10008.1.2.1 Explicit VR Little Endian
    // 1.2.840.10008.1.2.2 Explicit VR Big Endian
    // 1.2.840.10008.1.2.5 RLE Lossless
    // 1.2.840.10008.1.2.4.90 JPEG 2000 Image Compression (Lossless Only)
    // 1.2.840.10008.1.2.4.91 JPEG 2000 Image Compression
    // 1.2.840.10008.1.2.4.50 JPEG Baseline (Process 1): Default Transfer
    // Syntax for Lossy JPEG 8 Bit Image Compression
    // 1.2.840.10008.1.2.4.51 JPEG Baseline (Processes 2 & 4): Default Transfer
    // 1.2.840.10008.1.2.4.70 JPEG Lossless, Non-Hierarchical, First- Order
    // Prediction (Processes 14 [Selection Value 1]): Default Transfer Syntax
    // 1.2.840.10008.1.2.4.57 JPEG Lossless, Non-Hierarchical (Processes 14)
    // 1.2.840.10008.1.2.4.80 JPEG-LS Lossless Image Compression
    // 1.2.840.10008.1.2.4.81 JPEG-LS Lossy (Near- Lossless) Image Compression
    // 1.2.840.10008.1.2.4.100 MPEG2 Main Profile Main Level
    // 1.2.840.10008.1.2.4.102 MPEG-4 AVC/H.264 High Profile / Level 4.1
    // 1.2.840.10008.1.2.1.99 Deflated Explicit VR Little Endian

    SUPPORTED_TRASFER_SYNTAX.add("1.2.840.10008.1.2.2");
    // Insertion order does not matter: membership is an exact text match of the first file's
    // syntax ID via List.contains.
    SUPPORTED_TRASFER_SYNTAX.add("1.2.840.10008.1.2");
    SUPPORTED_TRASFER_SYNTAX.add("1.2.840.10008.1.2.1");
    SUPPORTED_TRASFER_SYNTAX.add("1.2.840.10008.1.2.5");
    SUPPORTED_TRASFER_SYNTAX.add("1.2.840.10008.1.2.4.50");
    SUPPORTED_TRASFER_SYNTAX.add("1.2.840.10008.1.2.4.57");
    SUPPORTED_TRASFER_SYNTAX.add("1.2.840.10008.1.2.4.70");
    SUPPORTED_TRASFER_SYNTAX.add("1.2.840.10008.1.2.4.90");
    SUPPORTED_TRASFER_SYNTAX.add("1.2.840.10008.1.2.4.91");
  }

  /**
   * Converts voxel (x, y) of slice z into a voxel index inside the tiled mosaic image, where tiles
   * fill each row left to right, mosaicCols per row. With 6 tile columns, 64 by 64 tiles and a
   * 384-pixel-wide mosaic, take slice 8 at x 10, y 5. It lands in tile column 2 and tile row 1,
   * giving x 138, y 69 and index 69 * 384 + 138 = 26634. Callers multiply by bytes per voxel.
   */
  private static int getMosaicOffset(final int mosaicCols, final int mosaicColWidth,
      final int mosaicRowHeight, final int mosaicWidth, final int xLocVal, final int yLocVal,
      final int zLocVal) {
    int xLoc = xLocVal;
    int yLoc = yLocVal;
    int zLoc = zLocVal;
    xLoc = (zLoc % mosaicCols) * mosaicColWidth + xLoc;
    yLoc = (zLoc / mosaicCols) * mosaicRowHeight + yLoc;
    return yLoc * mosaicWidth + xLoc;
  }

  /**
   * Derives layout and order from the given files, then indexes compressed fragments. A second
   * pass runs only when DICOM.orderDicoms dropped entries, so flags and frame counts are
   * re-derived from the shorter list; there are at most two passes. Throws InvalidHeaderException
   * for an unsupported transfer syntax or a file with no pixel bytes. The dicoms argument is
   * stored and rewritten in place.
   */
  public void buildDCM(final DICOM selectedDICOM, final List<DICOM> dicoms)
      throws InvalidHeaderException,
      IOException {
    DICOM orderedDICOMs[] = null;
    int buildCount = 0;
    int originalSize = 0;

    do {
      // Stored before the checks because isSupportedTransferSyntax reads dicoms.get(0). That entry
      // is the selected file only when the caller put it first, as buildDICOMFromURIs does.
      this.dicoms = dicoms;
      selectedURI = selectedDICOM.getImageFile();

      if (!isSupportedTransferSyntax()) {
        throw new InvalidHeaderException("Unsupported transfer syntax!");
      }

      isMosaic = selectedDICOM.isMosaic();

      // A mosaic tile is one acquisition matrix: columns per tile come from the matrix's second
      // entry and rows from its first. A 384 by 384 image with a 64 by 64 matrix yields 6 by 6
      // tiles.
      if (isMosaic) {
        final int[] matSize = selectedDICOM.getAcquisitionMatrix();

        setMosaic(isMosaic);
        setMosaicCols(selectedDICOM.getCols() / matSize[1]);
        setMosaicRows(selectedDICOM.getRows() / matSize[0]);
        setMosaicWidth(selectedDICOM.getCols());
        setMosaicHeight(selectedDICOM.getRows());
      }

      numberOfFrames = selectedDICOM.getNumberOfFrames();
      // Several mosaic files count as multi-frame even with one frame each, since each mosaic file
      // becomes one timepoint.
      isMultiFrame = numberOfFrames > 1 || (isMosaic && dicoms.size() > 1);
      // Reset on each pass so a second pass does not inherit the first pass's classification.
      isMultiFrameVolume = false;
      isMultiFrameTimeseries = false;
      isImplicitTimeseries = false;
      numberOfFramesInFile = 1;

      // This check also protects the frame-count division below, which divides by slice size.
      if (selectedDICOM.getSliceSizeBytes() == 0) {
        throw new InvalidHeaderException("No data was found!");
      }

      // Frames are counted from the file size. With length 1,049,600, offset 1,024 and 131,072
      // bytes per slice (256 by 256 at two bytes), (1,049,600 - 1,024) / 131,072 = 8. Compressed
      // payloads do not scale with slice size, so compressed files keep 1.
      if (!selectedDICOM.isCompressed()) {
        numberOfFramesInFile = ((FileUtilities.getLength(selectedURI) - selectedDICOM
            .getImageOffset()) / selectedDICOM.getSliceSizeBytes());
      }

      // A mosaic is tested first, then a positive frame time, then several frames per file. In
      // that third case numberOfFrames switches to counting files, one per timepoint. Otherwise
      // the frames are taken as slices of one volume.
      if (isMultiFrame) {
        final boolean hasFrameTime = selectedDICOM.getFrameTime() > 0.0;

        if (isMosaic) {
          isMultiFrameTimeseries = true;
        } else if (hasFrameTime) {
          isMultiFrameTimeseries = true;
        } else if (numberOfFramesInFile > 1) {
          isMultiFrameTimeseries = true;
          numberOfFrames = dicoms.size();
        } else {
          isMultiFrameVolume = true;
        }
      }

      // For single-frame files, counts how many files share the selected file's image position; a
      // count above one means each position repeats once per timepoint. With 120 files and 4 at
      // each position, numberOfFrames becomes 4 and getImageDimensions reports 30 slices over 4
      // timepoints. A blank or invalid position leaves the count at 0.
      if (!isMosaic && numberOfFrames <= 1) {
        final String sliceLoc = selectedDICOM.getImagePosition();
        numberOfFrames = 0;

        if (StringUtils.isNotBlank(sliceLoc) && selectedDICOM.hasValidImagePosition()) {
          for (final DICOM element : dicoms) {
            if (element.getImagePosition().equals(sliceLoc)) {
              numberOfFrames++;
            }
          }
        }

        if (numberOfFrames > 1) {
          isImplicitTimeseries = true;
        }
      }

      // One file carries a whole timeseries here. Timepoints come from its temporal position
      // count, at least 1, and frames per file become slices per timepoint: 240 frames with 10
      // temporal positions yield 24 slices and 10 timepoints. When the count is 1 or less,
      // numberOfFrames becomes 1 and the frame count stays as it was.
      if (isMultiFrameTimeseries
          && dicoms.size() == 1
          && (dicoms.get(0).getNumTemporalPositions() > 1 || !DICOM.hasValidTemporalPosition(dicoms
              .toArray(new DICOM[dicoms.size()])))) {
        numberOfFrames = Math.max(1, dicoms.get(0).getNumTemporalPositions());
        numberOfFramesInFile /= numberOfFrames;
      }

      // Ordering uses the selected file's orientation label in lower case plus numberOfFrames.
      // orderDicoms may return null slots, which are stripped below. A single file skips ordering
      // entirely.
      if (dicoms.size() > 1) {
        final String sliceDir = selectedDICOM.makeImageOrientationLabelFromImageOrientationPatient()
            .toLowerCase();
        orderedDICOMs = DICOM.orderDicoms(dicoms.toArray(new DICOM[dicoms.size()]), numberOfFrames,
            sliceDir);
      } else {
        orderedDICOMs = new DICOM[] { dicoms.get(0) };
      }

      // originalSize is taken before the list is cleared so the loop test can tell whether
      // ordering dropped a file. The caller's list receives the new order.
      originalSize = dicoms.size();
      dicoms.clear();
      dicoms.addAll(Arrays.asList(orderedDICOMs));
      dicoms.removeAll(Collections.singleton(null));
      buildCount++;
    } while (orderedDICOMs.length != originalSize && buildCount < 2);

    // Runs after the final pass so compressedParts follows the final file order.
    readEncapsulatedData();
  }

  /**
   * Groups files by the concatenation of session ID and volume ID, keeping the selected file first
   * and skipping candidates with no pixel bytes. Each candidate URI is turned into a DICOM object
   * before its IDs can be compared, so the work grows with the number of candidates.
   */
  public void buildDICOMFromURIs(final URI selectedURI, final List<URI> possibleURIs)
      throws IOException, InvalidHeaderException {
    DICOM dicom = null;
    final DICOM selectedDICOM = new DICOM(selectedURI);
    final List<DICOM> dicoms = new ArrayList<DICOM>();
    dicoms.add(selectedDICOM);

    final String selectedID = selectedDICOM.getSessionID() + selectedDICOM.getVolumeID();

    if (!isSkipFindAssociated()) {
      for (final URI uri : possibleURIs) {
        // The selected file is already at index 0, and skipping it avoids a duplicate entry.
        if (uri.equals(selectedURI)) {
          continue;
        }

        dicom = new DICOM(uri);
        final String id = dicom.getSessionID() + dicom.getVolumeID();

        if (selectedID.equals(id) && dicom.getSliceSizeBytes() > 0) {
          dicoms.add(dicom);
        }
      }
    }

    buildDCM(selectedDICOM, dicoms);
  }

  /**
   * Uses the first file's modality, or UN when it has none, joined by a hyphen to today's date
   * text from DateUtilities.
   */
  public String getAnonymizedDicomName() {
    String modality = "UN";

    if (dicoms != null && getDicom(0).getModality() != null) {
      modality = getDicom(0).getModality();
    }

    return modality + "-" + DateUtilities.todaySimple();
  }

  /**
   * Returns the internal list itself, not a copy, so changes made by a caller reach the decoders.
   */
  public List<CompressedPart> getCompressedParts() {
    return compressedParts;
  }

  /**
   * Always null; pixel data comes from getImageBuffers.
   */
  @Deprecated
  public ByteBuffer getImage() {
    return null;
  }

  public ByteBuffer[] getImageBuffers() {
    return getImageBuffers(false);
  }

  /**
   * Decodes once and caches, and the order of tests matters. A mosaic is read as tiles before any
   * compression check, and compressed syntaxes go to their decoders. A single file holding more
   * timepoints than there are files goes to readSeries, and everything else to readStandard.
   * forceSingleIteration reaches only readStandard and only on the first call.
   */
  public ByteBuffer[] getImageBuffers(final boolean forceSingleIteration) {
    if (buffers == null) {
      final boolean isMosaic = isMosaic();
      final boolean isDicomJpegBaseline = isJPEGBaseline();
      final boolean isDicomJpegLossless = isJPEGLossless();
      final boolean isDicomJpeg2000 = isJPEG2000();
      final boolean isDicomRle = isRLE();

      if (isMosaic) {
        buffers = readMosaic();
      } else if (isDicomJpegBaseline) {
        buffers = readJpegBaseline();
      } else if (isDicomJpegLossless) {
        buffers = readJpegLossless();
      } else if (isDicomJpeg2000) {
        buffers = readJpeg2000();
      } else if (isDicomRle) {
        buffers = readRLE();
      } else if (getImageDimensions().getTimepoints() > dicoms.size()) {
        buffers = readSeries();
      } else {
        buffers = readStandard(forceSingleIteration);
      }
    }

    return buffers;
  }

  /**
   * Patient fields come from the first file, and the date is the latest of its study, series,
   * acquisition and content dates. Associated files are listed in the sorted dicoms order.
   */
  public ImageDescription getImageDescription() {
    final Date studyDate = getMostRecentDate(0);
    final ImageDescription id = new ImageDescription(getPatientID(0), getPatientName(0), studyDate,
        getImageDescription(0));
    final URI[] dicomURIs = new URI[dicoms.size()];

    for (int ctr = 0; ctr < dicoms.size(); ctr++) {
      dicomURIs[ctr] = dicoms.get(ctr).getImageFile();
    }

    id.setAssociatedFiles(dicomURIs);

    // Study and series descriptions are joined with no separator and trimmed. The title is set
    // only when something remains, so a series with neither keeps the ImageDescription default.
    String title = "";

    if (getDicom(0).getStudyDescription() != null) {
      title += getDicom(0).getStudyDescription();
    }

    if (getDicom(0).getSeriesDescription() != null) {
      title += getDicom(0).getSeriesDescription();
    }

    title = title.trim();

    if (StringUtils.isNotBlank(title)) {
      id.setTitle(title);
    }

    id.setFile(selectedURI);
    // The type description is looked up by the first file's SOP class in
    // Constants.SOP_CLASS_DEFINITIONS.
    id.setImageTypeDescription(Constants.SOP_CLASS_DEFINITIONS.get(dicoms.get(0).getSOPClass()));
    id.setDicomItems(dicoms.get(0).generateDicomItems());

    return id;
  }

  /**
   * Recomputed on every call from the layout flags, tested in order. A mosaic gives tile size
   * in-plane, slices per file and one timepoint per file. A multi-frame volume uses frames as
   * slices, and a multi-frame timeseries uses frames per file as slices over numberOfFrames
   * timepoints. An implicit timeseries divides the files among numberOfFrames timepoints;
   * otherwise each file is one slice. numSlices is refreshed as a side effect.
   */
  public ImageDimensions getImageDimensions() {
    ImageDimensions id = null;
    final DICOM dicom = dicoms.get(0);

    if (isMosaic) {
      int numberOfSlices = dicom.getNumberOfMosaicImages();

      // When the header reports -1, every tile is taken as a slice, so 6 by 6 tiles give 36
      // slices.
      if (numberOfSlices == -1) {
        numberOfSlices = getMosaicCols() * getMosaicRows();
      }

      id = new ImageDimensions(getMosaicWidth() / getMosaicCols(), getMosaicHeight()
          / getMosaicRows(), numberOfSlices, dicoms.size());
      id.setTiled(true);
    } else if (isMultiFrameVolume) {
      id = new ImageDimensions(dicom.getCols(), dicom.getRows(), numberOfFrames, 1);
    } else if (isMultiFrameTimeseries) {
      id = new ImageDimensions(dicom.getCols(), dicom.getRows(), numberOfFramesInFile,
          numberOfFrames);
    } else if (isImplicitTimeseries) {
      // Integer division: 121 files over 4 timepoints would report 30 slices.
      id = new ImageDimensions(dicom.getCols(), dicom.getRows(), dicoms.size() / numberOfFrames,
          numberOfFrames);
    } else {
      id = new ImageDimensions(dicom.getCols(), dicom.getRows(), dicoms.size(), 1);
    }

    // Each file's pixel-data offset is kept in dicoms order, and the first also serves as the
    // single image offset.
    final int[] offsets = new int[dicoms.size()];

    for (int ctr = 0; ctr < dicoms.size(); ctr++) {
      offsets[ctr] = dicoms.get(ctr).getImageOffset();
    }

    id.setImageOffset(offsets[0]);
    id.setImageOffsets(offsets);
    setNumSlices(id.getSlices());

    return id;
  }

  public URI getImageFile() {
    return selectedURI;
  }

  /**
   * Global min and max are taken after applying each file's slope and intercept; a file with max
   * 4095, slope 0.5 and intercept -1024 contributes 1023.5. The window comes from the file with
   * the highest window center. Per-slice scale arrays are then built according to layout.
   */
  public ImageRange getImageRange() {
    ImageRange ir = null;
    double gMax = 0.0;
    double gMin = 0.0;
    final float[] slopes = new float[dicoms.size()];
    final float[] intercepts = new float[dicoms.size()];

    for (int ctr = 0; ctr < dicoms.size(); ctr++) {
      final DICOM dicom = dicoms.get(ctr);
      final double max = dicom.getImageMax();
      final double min = dicom.getImageMin();
      final double slope = dicom.getDataScaleSlope();
      final double intercept = dicom.getDataScaleIntercept();

      slopes[ctr] = (float) slope;
      intercepts[ctr] = (float) intercept;

      // The first file seeds both bounds, so all-negative results are kept instead of being
      // compared against the 0.0 start values.
      if (ctr == 0) {
        gMax = max * slope + intercept;
        gMin = min * slope + intercept;
      } else {
        if ((max * slope + intercept) > gMax) {
          gMax = max * slope + intercept;
        }

        if ((min * slope + intercept) < gMin) {
          gMin = min * slope + intercept;
        }
      }
    }

    double windowWidth = 0.0;
    double windowCenter = 0.0;

    // Only a strictly higher center replaces the current choice, so ties keep the earlier file.
    for (int ctr = 0; ctr < dicoms.size(); ctr++) {
      final DICOM dicom = dicoms.get(ctr);

      if (ctr == 0) {
        windowWidth = dicom.getWindowWidth();
        windowCenter = dicom.getWindowCenter();
      } else if (windowCenter < dicom.getWindowCenter()) {
        windowWidth = dicom.getWindowWidth();
        windowCenter = dicom.getWindowCenter();
      }
    }

    // The display range is the center plus or minus half the width: center 40 and width 400 give
    // -160 to 240.
    ir = new ImageRange(gMin, gMax, windowCenter - windowWidth / 2.0, windowCenter + windowWidth
        / 2.0);

    final ImageDimensions id = getImageDimensions();

    // Each mosaic file's scale values repeat for all its slices. With 36 slices per file and 3
    // files, entry 40 belongs to file 40 / 36 = 1.
    if (isMosaic) {
      final int numMosaicSlicesVolume = id.getSlices();
      final int numMosaicSlicesTotal = numMosaicSlicesVolume * dicoms.size();
      final float mosaicSlopes[] = new float[numMosaicSlicesTotal];
      final float mosaicIntercepts[] = new float[numMosaicSlicesTotal];

      for (int ctr = 0; ctr < numMosaicSlicesTotal; ctr++) {
        mosaicSlopes[ctr] = (float) dicoms.get(ctr / numMosaicSlicesVolume).getDataScaleSlope();
        mosaicIntercepts[ctr] = (float) dicoms.get(ctr / numMosaicSlicesVolume)
            .getDataScaleIntercept();
      }

      ir.setDataScaleSlopes(mosaicSlopes);
      ir.setDataScaleIntercepts(mosaicIntercepts);
    } else if (isMultiFrame) {
      final int numSlices = id.getSlices() * id.getTimepoints();
      final float[] seriesSlopes = new float[numSlices];
      final float[] seriesIntercepts = new float[numSlices];
      // number of slices sharing each file's scale values
      final int ratio = seriesSlopes.length / dicoms.size();

      for (int ctr = 0; ctr < dicoms.size(); ctr++) {
        final float slope = (float) dicoms.get(ctr).getDataScaleSlope();
        final float intercept = (float) dicoms.get(ctr).getDataScaleIntercept();

        for (int ctrInner = 0; ctrInner < ratio; ctrInner++) {
          seriesSlopes[ctr * ratio + ctrInner] = slope;
          seriesIntercepts[ctr * ratio + ctrInner] = intercept;
        }
      }

      ir.setDataScaleSlopes(seriesSlopes);
      ir.setDataScaleIntercepts(seriesIntercepts);
    } else if (isImplicitTimeseries) {
      final int numSlicesTotal = id.getSlices() * id.getTimepoints();

      if (dicoms.size() != numSlicesTotal) {
        ir.setGlobalDataScaleSlope(numberOfFrames, (float) dicoms.get(0).getDataScaleSlope());
        ir.setGlobalDataScaleIntercept(numberOfFrames, (float) dicoms.get(0).getDataScaleIntercept());
      } else {
        ir.setDataScaleSlopes(slopes);
        ir.setDataScaleIntercepts(intercepts);
      }
    } else {
      // Plain stacks and single files get one scale pair per file, matching one slice per file.
      ir.setDataScaleSlopes(slopes);
      ir.setDataScaleIntercepts(intercepts);
    }

    return ir;
  }

  /**
   * Built from the first file only. Bytes per voxel is bits allocated divided by 8, planar
   * configuration 1 selects by-sample RGB, and data type 6 or a palette turns on RGB mode.
   * Read-only is chosen when four bytes per voxel overflows int: 1024 by 1024 by 600 voxels times
   * 4 is 2,516,582,400, above Integer.MAX_VALUE, so the product goes negative. readStandard uses
   * the same test to shrink its buffers.
   */
  public ImageType getImageType() {
    final DICOM dicom = dicoms.get(0);
    final ImageType it = new ImageType(dicom.getBitsAllocated() / 8, dicom.getDataType(),
        dicom.getBitsStored(), dicom.isLittleEndian());

    it.setRGBBySample(dicom.getPlanerConfig() == 1);
    it.setRGBPalette(dicom.isPalette());
    it.setRGBMode(dicom.getDataType() == 6 || dicom.isPalette());
    it.setReadOnly(getImageDimensions().getNumVoxelsVolume() * 4 < 0);

    // Compression codes follow the same predicate order as the decoder dispatch in
    // getImageBuffers, and uncompressed data gets 0.
    if (isCompressed()) {
      if (isJPEGBaseline()) {
        it.setCompressionType(6);
      } else if (isJPEGLossless()) {
        it.setCompressionType(10);
      } else if (isJPEG2000()) {
        it.setCompressionType(18);
      } else if (isRLE()) {
        it.setCompressionType(34);
      }
    } else {
      it.setCompressionType(0);
    }

    return it;
  }

  public String getMinimumVersionSupported() {
    return null;
  }

  public int getMosaicCols() {
    return mosaicCols;
  }

  public int getMosaicHeight() {
    return mosaicHeight;
  }

  public int getMosaicRows() {
    return mosaicRows;
  }

  public int getMosaicWidth() {
    return mosaicWidth;
  }

  public int getNumSlices() {
    return numSlices;
  }

  /**
   * Starts from the first file's orientation, or DEFAULT_ORIENTATION, and rewrites only the last
   * sign. Mosaics always get '+'. Multi-frame data compares the first and last entries of the
   * slice location vector, else image positions at temporal position 0, else the sign of the first
   * position. Other series compare the first and last files' positions along the slice direction.
   */
  public String getOrientation() {
    String orientation = dicoms.get(0).getOrientation();

    if (orientation == null) {
      orientation = DEFAULT_ORIENTATION;
    }

    boolean sliceSense;
    final String sliceDir = dicoms.get(0).makeImageOrientationLabelFromImageOrientationPatient()
        .toLowerCase();
    final double sliceLocationFirst = dicoms.get(0).getImagePosition(sliceDir);

    if (isMosaic) {
      sliceSense = true;
    } else if (isMultiFrame) {
      final double[] sliceLocations = dicoms.get(0).getSliceLocationVector();

      if (sliceLocations != null) {
        if (orientation.charAt(2) == 'Z') {
          // For a Z third axis, '+' means locations increase from first to last. For any other
          // third axis the test is reversed, so '+' means they decrease.
          sliceSense = (sliceLocations[0] - sliceLocations[sliceLocations.length - 1] < 0);
        } else {
          sliceSense = (sliceLocations[0] - sliceLocations[sliceLocations.length - 1] > 0);
        }
      } else {
        final List<Double> slicePositions = getImagePositions(sliceDir, 0);

        if (slicePositions != null && slicePositions.size() > 0) {
          final double first = slicePositions.get(0).doubleValue();
          final double last = slicePositions.get(slicePositions.size() - 1).doubleValue();
          final double sliceLocDiff = last - first;

          // Sagittal and coronal labels invert the rule. A position rising from -50 to 50
          // (difference 100) gives '-' for those labels and '+' for any other label.
          if ((sliceDir != null) && (sliceDir.equals("sagittal") || sliceDir.equals("coronal"))) {
            if (sliceLocDiff > 0) {
              sliceSense = false;
            } else {
              sliceSense = true;
            }
          } else {
            if (sliceLocDiff > 0) {
              sliceSense = true;
            } else {
              sliceSense = false;
            }
          }
        } else {
          // Without positions, the sign follows the first file's position: negative gives '-', and
          // zero or positive gives '+'.
          sliceSense = !(sliceLocationFirst < 0.0);
        }
      }
    } else {
      // Uses the last file in sorted order, so the result depends on orderDicoms having placed the
      // files along the slice axis.
      final double sliceLocationLast = dicoms.get(dicoms.size() - 1).getImagePosition(sliceDir);
      final double sliceLocDiff = sliceLocationLast - sliceLocationFirst;

      if ((sliceDir != null) && (sliceDir.equals("sagittal") || sliceDir.equals("coronal"))) {
        if (sliceLocDiff > 0) {
          sliceSense = false;
        } else {
          sliceSense = true;
        }
      } else {
        if (sliceLocDiff > 0) {
          sliceSense = true;
        } else {
          sliceSense = false;
        }
      }
    }

    // Characters 0 to 4 are kept, so the orientation text needs at least five characters for
    // substring to succeed.
    orientation = orientation.substring(0, 5) + (sliceSense ? '+' : '-');

    return orientation;
  }

  /**
   * Concatenates every file's temporal positions in dicoms order. readSeries indexes the result as
   * timepoint times slices plus slice.
   */
  public List<Integer> getTemporalPositions() {
    final List<Integer> positions = new ArrayList<Integer>();

    for (final DICOM dicom : dicoms) {
      positions.addAll(dicom.getTemporalPositions());
    }

    return positions;
  }

  /**
   * Concatenates every file's positions along dir in dicoms order. These entries line up with
   * getTemporalPositions only when each file contributes equally to both lists.
   */
  public List<Double> getImagePositions(final String dir) {
    final List<Double> positions = new ArrayList<Double>();

    for (final DICOM dicom : dicoms) {
      positions.addAll(dicom.getImagePositions(dir));
    }

    return positions;
  }

  /**
   * Keeps the positions whose temporal position matches. Stored positions are 1-based while the
   * argument is 0-based, so temporalPos 0 selects entries stored as 1. Returns null, after a
   * warning, when the two lists differ in length.
   */
  public List<Double> getImagePositions(final String dir, final int temporalPos) {
    final List<Double> imagePositions = getImagePositions(dir);
    final List<Integer> temporalPositions = getTemporalPositions();
    final List<Double> imagePositionsForTempPos = new ArrayList<Double>();
    final int numPositions = imagePositions.size();

    if (numPositions != temporalPositions.size()) {
      AppLogger.warn("The number of image positions does not equal the number of temporal positions!");
      return null;
    }

    for (int ctr = 0; ctr < numPositions; ctr++) {
      final int tempPos = temporalPositions.get(ctr) - 1;

      if (tempPos == temporalPos) {
        imagePositionsForTempPos.add(imagePositions.get(ctr));
      }
    }

    return imagePositionsForTempPos;
  }

  /**
   * Returns 0 when the first file has no orientation, 1 for mosaics and multi-frame volumes, and 2
   * otherwise.
   */
  public int getOrientationCertainty() {
    int orientationCertainty = 2;

    if (dicoms.get(0).getOrientation() == null) {
      orientationCertainty = 0;
    } else if (isMosaic || isMultiFrameVolume) {
      orientationCertainty = 1;
    }

    return orientationCertainty;
  }

  /**
   * Centre voxel of the volume: each axis takes the dimension found where its letter sits in the
   * orientation, halved and rounded. For 256 columns, 256 rows, 35 slices and XYZ+--, the origin
   * is 128, 128, 18, since Math.round(17.5) is 18.
   */
  public Coordinate getOrigin() {
    final ImageDimensions id = getImageDimensions();
    final int[] values = new int[3];

    values[0] = id.getCols();
    values[1] = id.getRows();
    values[2] = id.getSlices();

    final String orientation = getOrientation();
    final int[] ordered = new int[3];

    ordered[0] = values[orientation.indexOf('X')];
    ordered[1] = values[orientation.indexOf('Y')];
    ordered[2] = values[orientation.indexOf('Z')];

    final Coordinate origin = new Coordinate(Math.round(ordered[0] / (double) 2), Math.round(ordered[1]
        / (double) 2), Math.round(ordered[2] / (double) 2));

    return origin;
  }

  public String getPluginName() {
    return NAME;
  }

  public URL getPluginURL() {
    return null;
  }

  public String getPreferredFileExtension() {
    return PREFERRED_EXTENSION;
  }

  /**
   * Returns the shared empty array, so no preview image is offered.
   */
  public float[] getPreviewImage() {
    return CollectionUtilities.EMPTY_FLOAT_ARRAY;
  }

  public ImageTransform[] getTransforms() {
    return new ImageTransform[0];
  }

  public String getVersion() {
    return null;
  }

  /**
   * Slice spacing defaults to the larger of spacing and thickness. For plain multi-file stacks it
   * is instead the distance between the first two sorted files' slice locations, falling back to
   * that default when they coincide. Locations 12.5 and 15.0 give 2.5. TR is divided by 1000 and
   * TE is copied as is.
   */
  public VoxelDimensions getVoxelDimensions() {
    VoxelDimensions vd = null;
    final DICOM dicom = dicoms.get(0);
    final double sliceSpacing = Math.max(dicom.getSliceSpacing(), dicom.getSliceThickness());

    if ((!isMosaic && !isMultiFrame)) {
      if (dicoms.size() == 1) {
        vd = new VoxelDimensions(dicom.getColSpacing(), dicom.getRowSpacing(), sliceSpacing,
            dicom.getTR() / 1000.0);
      } else {
        double sliceDis = Math.abs(dicoms.get(0).getSliceLocation()
            - dicoms.get(1).getSliceLocation());

        if (sliceDis == 0.0) {
          sliceDis = Math.max(dicom.getSliceSpacing(), dicom.getSliceThickness());
        }

        vd = new VoxelDimensions(dicom.getColSpacing(), dicom.getRowSpacing(), sliceDis,
            dicom.getTR() / 1000.0);
      }
    } else {
      vd = new VoxelDimensions(dicom.getColSpacing(), dicom.getRowSpacing(), sliceSpacing,
          dicom.getTR() / 1000.0);
    }

    // Any size reported as 0.0 is replaced by 1.0, so the result carries no zero spacing on any of
    // the three axes.
    if (vd.getRowSize(true) == 0.0) {
      vd.setRowSize(1.0);
    }

    if (vd.getColSize(true) == 0.0) {
      vd.setColSize(1.0);
    }

    if (vd.getSliceThickness(true) == 0.0) {
      vd.setSliceThickness(1.0);
    }

    vd.setSpatialUnit(2);
    vd.setTemporalUnit(8);
    vd.setTE1(dicom.getTE());

    return vd;
  }

  public boolean hasNewerVersion() {
    return false;
  }

  /**
   * Substring tests on the first file only. Any syntax containing the JPEG family prefix or the
   * RLE ID counts as compressed, and the predicates below follow the same first-file pattern.
   */
  public boolean isCompressed() {
    final String xferSyntax = dicoms.get(0).getTransferSyntaxID();

    return xferSyntax.indexOf("1.2.840.10008.1.2.4") != -1
        || xferSyntax.indexOf("1.2.840.10008.1.2.5") != -1;
  }

  public boolean isJPEG2000() {
    final String xferSyntax = dicoms.get(0).getTransferSyntaxID();

    return xferSyntax.indexOf("1.2.840.10008.1.2.4.91") != -1
        || xferSyntax.indexOf("1.2.840.10008.1.2.4.90") != -1;
  }

  public boolean isJPEGBaseline() {
    final String xferSyntax = dicoms.get(0).getTransferSyntaxID();

    return xferSyntax.indexOf("1.2.840.10008.1.2.4.50") != -1
        || xferSyntax.indexOf("1.2.840.10008.1.2.4.51") != -1;
  }

  public boolean isJPEGLossless() {
    final String xferSyntax = dicoms.get(0).getTransferSyntaxID();

    return xferSyntax.indexOf("1.2.840.10008.1.2.4.70") != -1
        || xferSyntax.indexOf("1.2.840.10008.1.2.4.57") != -1;
  }

  public boolean isJPEGLS() {
    final String xferSyntax = dicoms.get(0).getTransferSyntaxID();

    return xferSyntax.indexOf("1.2.840.10008.1.2.4.81") != -1
        || xferSyntax.indexOf("1.2.840.10008.1.2.4.80") != -1;
  }

  public boolean isMosaic() {
    return mosaic;
  }

  public boolean isRLE() {
    final String xferSyntax = dicoms.get(0).getTransferSyntaxID();

    return xferSyntax.indexOf("1.2.840.10008.1.2.5") != -1;
  }

  /**
   * An exact match, unlike the substring predicates, and the gate buildDCM checks before anything
   * else.
   */
  public boolean isSupportedTransferSyntax() {
    return SUPPORTED_TRASFER_SYNTAX.contains(dicoms.get(0).getTransferSyntaxID());
  }

  /**
   * Reads the first 132 bytes and accepts the file when the four magic bytes appear at offset 0 or
   * at offset 128. An IOException while opening or reading is logged and yields false. The stream
   * is closed whenever it was opened.
   */
  public boolean isThisFormat(final File file) {
    BufferedInputStream fileIn = null;
    ByteBuffer byteBuffer = null;
    final byte[] byteArray = new byte[MAGIC_NUMBER_POSITION + MAGIC_NUMBER.length];

    try {
      fileIn = FileUtilities.getInputStream(file.toURI(), false);
      FileUtilities.readFully(fileIn, byteArray);

      byteBuffer = ByteBuffer.wrap(byteArray);

      final byte[] magicDicom1 = new byte[] { byteBuffer.get(0), byteBuffer.get(1),
          byteBuffer.get(2), byteBuffer.get(3) };
      final byte[] magicDicom2 = new byte[] { byteBuffer.get(MAGIC_NUMBER_POSITION),
          byteBuffer.get(MAGIC_NUMBER_POSITION + 1), byteBuffer.get(MAGIC_NUMBER_POSITION + 2),
          byteBuffer.get(MAGIC_NUMBER_POSITION + 3) };

      return (magicDicom1[0] == MAGIC_NUMBER[0] && magicDicom1[1] == MAGIC_NUMBER[1]
          && magicDicom1[2] == MAGIC_NUMBER[2] && magicDicom1[3] == MAGIC_NUMBER[3])
          || (magicDicom2[0] == MAGIC_NUMBER[0] && magicDicom2[1] == MAGIC_NUMBER[1]
              && magicDicom2[2] == MAGIC_NUMBER[2] && magicDicom2[3] == MAGIC_NUMBER[3]);
    } catch (final IOException ex) {
      AppLogger.error(ex);
    } finally {
      try {
        if (fileIn != null) {
          fileIn.close();
        }
      } catch (final IOException ex) {
        AppLogger.warn(ex);
      }
    }

    return false;
  }

  /**
   * Converts the File to a URI and delegates.
   */
  public void readHeader(final File file, final File tempDir) throws InvalidHeaderException,
      IOException {
    readHeader(file.toURI(), tempDir);
  }

  /**
   * For a local file, every file in its folder accepted by a DICOMFileFilter built with false
   * becomes a candidate. For other URI schemes the list stays empty and only the selected file is
   * used.
   */
  public void readHeader(final URI selectedURI, final File tempDir) throws InvalidHeaderException,
      IOException {
    final List<URI> possibleURIs = new ArrayList<URI>();

    if (FileUtilities.uriIsFile(selectedURI)) {
      final File selectedFile = new File(selectedURI);
      final File[] possibleFiles = selectedFile.getParentFile().listFiles(
          new DICOMFileFilter(false));

      if (CollectionUtilities.isNotEmpty(possibleFiles)) {
        for (final File possibleFile : possibleFiles) {
          possibleURIs.add(possibleFile.toURI());
        }
      }
    }

    buildDICOMFromURIs(selectedURI, possibleURIs);
  }

  public void setMosaic(final boolean enabled) {
    mosaic = enabled;
  }

  public void setMosaicCols(final int cols) {
    mosaicCols = cols;
  }

  public void setMosaicHeight(final int height) {
    mosaicHeight = height;
  }

  public void setMosaicRows(final int rows) {
    mosaicRows = rows;
  }

  public void setMosaicWidth(final int width) {
    mosaicWidth = width;
  }

  public void setNumSlices(final int slices) {
    numSlices = slices;
  }

  /**
   * The first file's text; getSliceMetadata falls back to it for out-of-range indexes.
   */
  @Override
  public String toString() {
    return dicoms.get(0).toString();
  }

  private void addCompressedPart(final CompressedPart jpeg) {
    compressedParts.add(jpeg);
  }

  /**
   * The index follows the sorted order set by buildDCM.
   */
  public DICOM getDicom(final int index) {
    return dicoms.get(index);
  }

  /**
   * Linear search by file URI, returning null when no entry matches. The decoders use it to find
   * the file a compressed part came from, so several parts of one file resolve to the same DICOM.
   */
  private DICOM getDicom(final URI uri) {
    for (final DICOM dicom : dicoms) {
      if (dicom.getImageFile().equals(uri)) {
        return dicom;
      }
    }

    return null;
  }

  /**
   * Like the other per-slice getters below, falls back to the first file for mosaics or when
   * sliceNum is past the last file. Callers in this class pass 0.
   */
  private String getImageDescription(final int sliceNum) {
    if (mosaic || sliceNum >= dicoms.size()) {
      return dicoms.get(0).getImageDescription();
    } else {
      return dicoms.get(sliceNum).getImageDescription();
    }
  }

  private String getPatientID(final int sliceNum) {
    if (mosaic || sliceNum >= dicoms.size()) {
      return dicoms.get(0).getPatientID();
    } else {
      return dicoms.get(sliceNum).getPatientID();
    }
  }

  private String getPatientName(final int sliceNum) {
    if (mosaic || sliceNum >= dicoms.size()) {
      return dicoms.get(0).getPatientName();
    } else {
      return dicoms.get(sliceNum).getPatientName();
    }
  }

  private String getStudyDate(final int sliceNum) {
    if (mosaic || sliceNum >= dicoms.size()) {
      return dicoms.get(0).getStudyDate();
    } else {
      return dicoms.get(sliceNum).getStudyDate();
    }
  }

  private String getSeriesDate(final int sliceNum) {
    if (mosaic || sliceNum >= dicoms.size()) {
      return dicoms.get(0).getSeriesDate();
    } else {
      return dicoms.get(sliceNum).getSeriesDate();
    }
  }

  private String getAcquisitionDate(final int sliceNum) {
    if (mosaic || sliceNum >= dicoms.size()) {
      return dicoms.get(0).getAcquisitionDate();
    } else {
      return dicoms.get(sliceNum).getAcquisitionDate();
    }
  }

  private String getContentDate(final int sliceNum) {
    if (mosaic || sliceNum >= dicoms.size()) {
      return dicoms.get(0).getContentDate();
    } else {
      return dicoms.get(sliceNum).getContentDate();
    }
  }

  /**
   * Returns null for blank text or when neither pattern parses, and the warning logs the first
   * pattern's parse failure.
   */
  private Date formatDate(final String dateStr) {
    Date studyDate = null;

    if (StringUtils.isNotBlank(dateStr)) {
      try {
        studyDate = DATE_FORMAT.parse(dateStr);
      } catch (final ParseException ex) {
        try {
          studyDate = DATE_FORMAT2.parse(dateStr);
        } catch (final ParseException e) {
          AppLogger.warn(ex);
        }
      }
    }

    return studyDate;
  }

  /**
   * Collects whichever of the four dates parse, sorts them ascending and returns the last, so the
   * latest date wins. When none parse, the current time is used.
   */
  private Date getMostRecentDate(final int sliceNum) {
    final List<Date> dates = new ArrayList<Date>();
    Date date = formatDate(getStudyDate(sliceNum));

    if (date != null) {
      dates.add(date);
    }

    date = formatDate(getSeriesDate(sliceNum));

    if (date != null) {
      dates.add(date);
    }

    date = formatDate(getAcquisitionDate(sliceNum));

    if (date != null) {
      dates.add(date);
    }

    date = formatDate(getContentDate(sliceNum));

    if (date != null) {
      dates.add(date);
    }

    if (dates.size() == 0) {
      dates.add(new Date());
    }

    Collections.sort(dates);

    return dates.get(dates.size() - 1);
  }

  /**
   * Reads a single file holding every timepoint. Slices are read back to back from the first
   * file's pixel offset, and each goes to the buffer of its temporal position, or to buffer ctrT
   * when the file lists none. Each put advances that buffer's own position, so slices reach a
   * buffer in file order.
   */
  private ByteBuffer[] readSeries() {
    ByteBuffer[] buffers = null;
    final ImageDimensions id = getImageDimensions();
    final int numVoxelsInSlice = id.getNumVoxelsSlice();
    final int numVoxelsVolume = id.getNumVoxelsVolume();
    final int numTimepoints = id.getTimepoints();
    final int numSlices = id.getSlices();

    buffers = new ByteBuffer[numTimepoints];

    BufferedInputStream input = null;

    try {
      // Only the first file is read, since this path is chosen when one file holds more timepoints
      // than the list has files.
      final DICOM dicom = dicoms.get(0);
      final URI file = dicom.getImageFile();
      final boolean needsDicomOverlay = dicom.isNeedsOverlayData();
      final boolean fileIsReadable = FileUtilities.exists(file) && FileUtilities.canRead(file);
      final ImageType it = new ImageType(dicom.getBitsAllocated() / 8, dicom.getDataType(),
          dicom.getBitsStored(), dicom.isLittleEndian());
      // Bytes per slice: 256 by 256 voxels at two bytes each is 131,072.
      final int sliceSize = numVoxelsInSlice * it.getNumBytesPerVoxel();
      final int numBytes = it.getNumBytesPerVoxel();
      final int numType = it.getByteType();
      final long mask = it.createBitMask();
      final long maskInv = ~mask;
      final ImageType itSeries = getImageType();
      final boolean rgbBySample = itSeries.isRGBBySample();
      final boolean isRGBMode = itSeries.isRGBMode();
      final byte[] buf = new byte[sliceSize];
      final ByteBuffer byteBuffer = ByteBuffer.wrap(buf);

      if (it.isLittleEndian()) {
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
      } else {
        byteBuffer.order(ByteOrder.BIG_ENDIAN);
      }

      final List<Integer> temporalPositions = getTemporalPositions();

      if (fileIsReadable) {
        input = FileUtilities.getInputStream(file, false);

        // skip may return fewer bytes than asked, so it repeats until the whole header is passed.
        long bytesToSkip = dicom.getImageOffset();
        long bytesSkipped = input.skip(bytesToSkip);
        long totalBytesSkipped = bytesSkipped;

        while (totalBytesSkipped < bytesToSkip) {
          bytesSkipped = input.skip(bytesToSkip - totalBytesSkipped);
          totalBytesSkipped += bytesSkipped;
        }

        // All buffers are allocated up front, since any slice may belong to any timepoint.
        for (int ctrT = 0; ctrT < numTimepoints; ctrT++) {
          final ByteBuffer workBuffer = makeBuffer(numVoxelsVolume * 4);
          buffers[ctrT] = workBuffer;
        }

        for (int ctrT = 0; ctrT < numTimepoints; ctrT++) {
          for (int ctrS = 0; ctrS < numSlices; ctrS++) {
            // Take 3 slices per timepoint with positions 1,2,1,2,1,2. Slices go to buffers
            // 0,1,0,1,0,1, so buffer 0 receives file slices 0, 2 and 4.
            final int temporalPos = temporalPositions.size() > 0 ? temporalPositions.get(ctrT
                * numSlices + ctrS) - 1 : ctrT;
            final ByteBuffer workBuffer = buffers[temporalPos];
            // read may fill only part of buf, so it loops until a whole slice is in. An early end
            // of file throws EOFException, which is caught below and leaves later slices unfilled.
            int bytesRead = input.read(buf);
            int totalBytesRead = Math.max(0, bytesRead);

            while (totalBytesRead < sliceSize) {
              bytesRead = input.read(buf, totalBytesRead, sliceSize - totalBytesRead);

              if (bytesRead < 0) {
                throw new EOFException();
              }

              totalBytesRead += bytesRead;
            }

            // Each voxel keeps the bits selected by mask as a float. When the file needs overlay
            // data, the remaining bits (maskInv) go to its overlay at the same in-plane index. A
            // byte is sign-extended before masking, so with a mask of 0xFF the byte -16 gives 240.
            if (numBytes == 1 && (numType == 3 || numType == 2)) {
              if (needsDicomOverlay) {
                for (int ctrV = 0; ctrV < numVoxelsInSlice; ctrV++) {
                  final byte value = byteBuffer.get(ctrV * numBytes);
                  workBuffer.putFloat(value & mask);
                  dicom.addInPlaneOverlayData((short) (value & maskInv), ctrV);
                }
              } else {
                for (int ctrV = 0; ctrV < numVoxelsInSlice; ctrV++) {
                  workBuffer.putFloat(byteBuffer.get(ctrV * numBytes) & mask);
                }
              }
            } else if (numBytes == 2 && (numType == 3 || numType == 2)) {
              if (needsDicomOverlay) {
                for (int ctrV = 0; ctrV < numVoxelsInSlice; ctrV++) {
                  final short value = byteBuffer.getShort(ctrV * numBytes);
                  workBuffer.putFloat(value & mask);
                  dicom.addInPlaneOverlayData((short) (value & maskInv), ctrV);
                }
              } else {
                for (int ctrV = 0; ctrV < numVoxelsInSlice; ctrV++) {
                  workBuffer.putFloat(byteBuffer.getShort(ctrV * numBytes) & mask);
                }
              }
            } else if (numType == 6) {
              // By-sample RGB stores three planes, red then green then blue, each numVoxelsInSlice
              // bytes. In RGB mode they are packed as 0xRRGGBB and written with putInt; otherwise
              // their mean is written as a grey float. Red 255, green 128, blue 0 gives 0xFF8000,
              // or 127.67 as grey.
              if (rgbBySample) {
                final int[] tempSlice = new int[numVoxelsInSlice];

                if (isRGBMode) {
                  for (int ctrV = 0; ctrV < numVoxelsInSlice; ctrV++) {
                    final int red = 0xff & byteBuffer.get(ctrV);
                    tempSlice[ctrV] |= red << 16;
                  }

                  for (int ctrV = 0; ctrV < numVoxelsInSlice; ctrV++) {
                    final int green = 0xff & byteBuffer.get(ctrV + numVoxelsInSlice);
                    tempSlice[ctrV] |= green << 8;
                  }

                  for (int ctrV = 0; ctrV < numVoxelsInSlice; ctrV++) {
                    final int blue = 0xff & byteBuffer.get(ctrV + 2 * numVoxelsInSlice);
                    tempSlice[ctrV] |= blue;
                  }

                  for (int ctrV = 0; ctrV < numVoxelsInSlice; ctrV++) {
                    workBuffer.putInt(tempSlice[ctrV]);
                  }
                } else {
                  for (int ctrV = 0; ctrV < numVoxelsInSlice; ctrV++) {
                    final int red = 0xff & byteBuffer.get(ctrV);
                    tempSlice[ctrV] += red;
                  }

                  for (int ctrV = 0; ctrV < numVoxelsInSlice; ctrV++) {
                    final int green = 0xff & byteBuffer.get(ctrV + numVoxelsInSlice);
                    tempSlice[ctrV] += green;
                  }

                  for (int ctrV = 0; ctrV < numVoxelsInSlice; ctrV++) {
                    final int blue = 0xff & byteBuffer.get(ctrV + 2 * numVoxelsInSlice);
                    tempSlice[ctrV] += blue;
                  }

                  for (int ctrV = 0; ctrV < numVoxelsInSlice; ctrV++) {
                    workBuffer.putFloat(tempSlice[ctrV] / 3.0f);
                  }
                }
              } else {
                // Interleaved RGB reads three consecutive bytes per voxel starting at ctrV *
                // numBytes, then packs or averages them as in the planar case.
                if (isRGBMode) {
                  for (int ctrV = 0; ctrV < numVoxelsInSlice; ctrV++) {
                    final int red = 0xff & byteBuffer.get(ctrV * numBytes);
                    final int green = 0xff & byteBuffer.get(ctrV * numBytes + 1);
                    final int blue = 0xff & byteBuffer.get(ctrV * numBytes + 2);
                    workBuffer.putInt((blue | (green << 8) | (red << 16)));
                  }
                } else {
                  for (int ctrV = 0; ctrV < numVoxelsInSlice; ctrV++) {
                    final int red = 0xff & byteBuffer.get(ctrV * numBytes);
                    final int green = 0xff & byteBuffer.get(ctrV * numBytes + 1);
                    final int blue = 0xff & byteBuffer.get(ctrV * numBytes + 2);
                    workBuffer.putFloat((red + green + blue) / 3.0f);
                  }
                }
              }
            }
          }
        }
      }
    } catch (final IOException ex) {
      // A read failure is logged and the partly filled buffers are still returned.
      AppLogger.error(ex);
    } finally {
      try {
        if (input != null) {
          input.close();
        }
      } catch (final IOException ex) {
        AppLogger.warn(ex);
      }

      input = null;
    }

    return buffers;
  }

  /**
   * Reads uncompressed files into one buffer per timepoint. Files split evenly into volumes of
   * numFilesPerVolume, and each file contributes iterations slices: 30 slices by 4 timepoints from
   * 120 files gives one slice per file, while one file of 24 slices gives 24. With
   * forceSingleIteration, only the middle slice of each volume's middle file is read, into a
   * one-slice buffer.
   */
  private ByteBuffer[] readStandard(final boolean forceSingleIteration) {
    ByteBuffer[] buffers = null;
    final ImageDimensions id = getImageDimensions();
    final boolean readOnly = getImageType().isReadOnly();
    final int numVoxelsInSlice = id.getNumVoxelsSlice();
    final int numVoxelsVolume = id.getNumVoxelsVolume();
    final int numTimepoints = id.getTimepoints();
    int iterations = (id.getSlices() * numTimepoints) / dicoms.size();
    final int numFilesPerVolume = dicoms.size() / numTimepoints;

    if (forceSingleIteration) {
      iterations = 1;
    }

    buffers = new ByteBuffer[numTimepoints];

    for (int ctrT = 0; ctrT < numTimepoints; ctrT++) {
      ByteBuffer workBuffer = null;

      // When four bytes per voxel overflows int, two bytes per voxel are allocated instead. The
      // read-only branches below then write one or two bytes per voxel rather than floats,
      // matching the flag getImageType derives from the same overflow test.
      if (forceSingleIteration) {
        workBuffer = makeBuffer(numVoxelsInSlice * 4);
      } else {
        if (numVoxelsVolume * 4 < 0) {
          workBuffer = makeBuffer(numVoxelsVolume * 2);
        } else {
          workBuffer = makeBuffer(numVoxelsVolume * 4);
        }
      }

      buffers[ctrT] = workBuffer;

      for (int ctrS = 0; ctrS < numFilesPerVolume; ctrS++) {
        final int multiFileIndex = (ctrT * numFilesPerVolume) + ctrS;

        // Stops when integer division leaves fewer files than volume slots.
        if (multiFileIndex >= dicoms.size()) {
          break;
        }

        // Only file numFilesPerVolume / 2 is read, for example file 15 of 30.
        if (forceSingleIteration && ctrS != numFilesPerVolume / 2) {
          continue;
        }

        BufferedInputStream input = null;

        try {
          final DICOM dicom = dicoms.get(multiFileIndex);
          final URI file = dicom.getImageFile();
          final boolean needsDicomOverlay = dicom.isNeedsOverlayData();
          final boolean fileIsReadable = FileUtilities.exists(file) && FileUtilities.canRead(file);
          final ImageType it = new ImageType(dicom.getBitsAllocated() / 8, dicom.getDataType(),
              dicom.getBitsStored(), dicom.isLittleEndian());
          final int sliceSize = numVoxelsInSlice * it.getNumBytesPerVoxel();
          final int numBytes = it.getNumBytesPerVoxel();
          final int numType = it.getByteType();
          final long mask = it.createBitMask();
          final long maskInv = ~mask;
          final ImageType itSeries = getImageType();
          final boolean rgbBySample = itSeries.isRGBBySample();
          final boolean isRGBMode = itSeries.isRGBMode();
          final byte[] buf = new byte[sliceSize];
          final ByteBuffer byteBuffer = ByteBuffer.wrap(buf);

          if (it.isLittleEndian()) {
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
          } else {
            byteBuffer.order(ByteOrder.BIG_ENDIAN);
          }

          if (fileIsReadable) {
            input = FileUtilities.getInputStream(file, false);

            long sliceBytesToSkip = 0;

            if (forceSingleIteration) {
              // Within that file, half its slices are skipped: a single file of 24 slices skips 12
              // and reads slice 12, while with one slice per file nothing is skipped.
              sliceBytesToSkip = ((id.getSlices() / numFilesPerVolume) / 2) * sliceSize;
            }

            final long bytesToSkip = dicom.getImageOffset() + sliceBytesToSkip;
            long bytesSkipped = input.skip(bytesToSkip);
            long totalBytesSkipped = bytesSkipped;

            while (totalBytesSkipped < bytesToSkip) {
              bytesSkipped = input.skip(bytesToSkip - totalBytesSkipped);
              totalBytesSkipped += bytesSkipped;
            }

            for (int ctr = 0; ctr < iterations; ctr++) {
              int bytesRead = input.read(buf);
              int totalBytesRead = Math.max(0, bytesRead);

              while (totalBytesRead < sliceSize) {
                bytesRead = input.read(buf, totalBytesRead, sliceSize - totalBytesRead);

                if (bytesRead < 0) {
                  throw new EOFException();
                }

                totalBytesRead += bytesRead;
              }

              boolean isPalette = false;
              int[] reds = null;
              int[] greens = null;
              int[] blues = null;

              // The palette applies only in RGB mode and only when all three tables are non-empty;
              // otherwise the bytes go through the branches below.
              if (isRGBMode && dicom.isPalette()) {
                reds = dicom.getPalleteRed();
                greens = dicom.getPalleteGreen();
                blues = dicom.getPalleteBlue();

                if (CollectionUtilities.isNotEmpty(reds) && CollectionUtilities.isNotEmpty(greens)
                    && CollectionUtilities.isNotEmpty(blues)) {
                  isPalette = true;
                }
              }

              // Each voxel byte indexes the three tables, clamped by paletteIndex. The packed
              // 0xRRGGBB is stored through Float.intBitsToFloat, so the buffer holds the packed
              // int's bit pattern rather than a numeric value.
              if (isPalette) {
                for (int ctrV = 0; ctrV < numVoxelsInSlice; ctrV++) {
                  final int value = (byteBuffer.get(ctrV * numBytes)) & 0xff;
                  final int red = reds[paletteIndex(value, reds.length)];
                  final int green = greens[paletteIndex(value, greens.length)];
                  final int blue = blues[paletteIndex(value, blues.length)];
                  workBuffer.putFloat(Float.intBitsToFloat(blue | (green << 8) | (red << 16)));
                }
              } else if (numBytes == 1 && (numType == 3 || numType == 2)) {
                if (needsDicomOverlay) {
                  for (int ctrV = 0; ctrV < numVoxelsInSlice; ctrV++) {
                    final byte value = byteBuffer.get(ctrV * numBytes);
                    workBuffer.putFloat(value & mask);
                    dicom.addInPlaneOverlayData((short) (value & maskInv), ctrV);
                  }
                } else if (readOnly) {
                  // Read-only buffers keep raw masked bytes instead of floats, so they fit the
                  // half-size allocation.
                  for (int ctrV = 0; ctrV < numVoxelsInSlice; ctrV++) {
                    workBuffer.put((byte) (byteBuffer.get(ctrV * numBytes) & mask));
                  }
                } else {
                  for (int ctrV = 0; ctrV < numVoxelsInSlice; ctrV++) {
                    workBuffer.putFloat(byteBuffer.get(ctrV * numBytes) & mask);
                  }
                }
              } else if (numBytes == 2 && (numType == 3 || numType == 2)) {
                if (needsDicomOverlay) {
                  for (int ctrV = 0; ctrV < numVoxelsInSlice; ctrV++) {
                    final short value = byteBuffer.getShort(ctrV * numBytes);
                    workBuffer.putFloat(value & mask);
                    dicom.addInPlaneOverlayData((short) (value & maskInv), ctrV);
                  }
                } else if (readOnly) {
                  for (int ctrV = 0; ctrV < numVoxelsInSlice; ctrV++) {
                    workBuffer.putShort((short) (byteBuffer.getShort(ctrV * numBytes) & mask));
                  }
                } else {
                  for (int ctrV = 0; ctrV < numVoxelsInSlice; ctrV++) {
                    workBuffer.putFloat(byteBuffer.getShort(ctrV * numBytes) & mask);
                  }
                }
              } else if (numType == 6) {
                if (rgbBySample) {
                  final int[] tempSlice = new int[numVoxelsInSlice];

                  if (isRGBMode) {
                    for (int ctrV = 0; ctrV < numVoxelsInSlice; ctrV++) {
                      final int red = 0xff & byteBuffer.get(ctrV);
                      tempSlice[ctrV] |= (red << 16);
                    }

                    for (int ctrV = 0; ctrV < numVoxelsInSlice; ctrV++) {
                      final int green = 0xff & byteBuffer.get(ctrV + numVoxelsInSlice);
                      tempSlice[ctrV] |= (green << 8);
                    }

                    for (int ctrV = 0; ctrV < numVoxelsInSlice; ctrV++) {
                      final int blue = 0xff & byteBuffer.get(ctrV + 2 * numVoxelsInSlice);
                      tempSlice[ctrV] |= (blue);
                    }

                    for (int ctrV = 0; ctrV < numVoxelsInSlice; ctrV++) {
                      workBuffer.putInt(tempSlice[ctrV]);
                    }
                  } else {
                    for (int ctrV = 0; ctrV < numVoxelsInSlice; ctrV++) {
                      final int red = 0xff & byteBuffer.get(ctrV);
                      tempSlice[ctrV] += red;
                    }

                    for (int ctrV = 0; ctrV < numVoxelsInSlice; ctrV++) {
                      final int green = 0xff & byteBuffer.get(ctrV + numVoxelsInSlice);
                      tempSlice[ctrV] += green;
                    }

                    for (int ctrV = 0; ctrV < numVoxelsInSlice; ctrV++) {
                      final int blue = 0xff & byteBuffer.get(ctrV + 2 * numVoxelsInSlice);
                      tempSlice[ctrV] += blue;
                    }

                    for (int ctrV = 0; ctrV < numVoxelsInSlice; ctrV++) {
                      workBuffer.putFloat(tempSlice[ctrV] / 3.0f);
                    }
                  }
                } else {
                  if (isRGBMode) {
                    for (int ctrV = 0; ctrV < numVoxelsInSlice; ctrV++) {
                      final int red = 0xff & byteBuffer.get(ctrV * numBytes);
                      final int green = 0xff & byteBuffer.get(ctrV * numBytes + 1);
                      final int blue = 0xff & byteBuffer.get(ctrV * numBytes + 2);
                      workBuffer.putInt((blue | (green << 8) | (red << 16)));
                    }
                  } else {
                    for (int ctrV = 0; ctrV < numVoxelsInSlice; ctrV++) {
                      final int red = 0xff & byteBuffer.get(ctrV * numBytes);
                      final int green = 0xff & byteBuffer.get(ctrV * numBytes + 1);
                      final int blue = 0xff & byteBuffer.get(ctrV * numBytes + 2);
                      workBuffer.putFloat((red + green + blue) / 3.0f);
                    }
                  }
                }
              }
            }
          } else {
            // An unreadable file still fills its slices with zeros, which keeps later files at the
            // right place in the buffer.
            for (int ctr = 0; ctr < iterations; ctr++) {
              for (int ctrV = 0; ctrV < numVoxelsInSlice; ctrV++) {
                workBuffer.putFloat(0);
              }
            }
          }
        } catch (final IOException ex) {
          // A failure ends this timepoint's file loop, but the next timepoint still starts with a
          // fresh buffer.
          AppLogger.error(ex);
          break;
        } finally {
          try {
            if (input != null) {
              input.close();
            }
          } catch (final IOException ex) {
            AppLogger.warn(ex);
          }
          input = null;
        }
      }
    }

    return buffers;
  }

  /**
   * For compressed series, scans each file's encapsulated items from its pixel offset. A fragment
   * starts a new CompressedPart when it is an RLE fragment or begins with a JPEG or JPEG 2000
   * marker. For JPEG 2000, a marker within its first 1024 bytes also starts a part, with the
   * offset moved to the marker. Other fragments are appended to the current part, and fragments
   * before any part of that file are dropped. Any exception becomes a VolumeIOException.
   */
  private void readEncapsulatedData() throws VolumeIOException {
    try {
      if (isCompressed()) {
        for (int ctr = 0; ctr < dicoms.size(); ctr++) {
          final Parser io = new Parser(false);
          CompressedPart part = null;
          final DICOM dicom = dicoms.get(ctr);
          final URI uri = dicom.getImageFile();
          final List<Item> items = io.parseEncapsulatedFromOffset(uri, dicom.getImageOffset());

          for (final Iterator<Item> iter = items.iterator(); iter.hasNext();) {
            final Item item = iter.next();

            // Only item tags with a positive encapsulated length carry data. The value starts
            // length bytes before the item's end offset, so an item ending at 5,000 with length
            // 4,000 starts at 1,000.
            if (item.getGroup() == DICOM.TAG_SUBLIST_ITEM[0]
                && item.getElement() == DICOM.TAG_SUBLIST_ITEM[1]
                && item.getValueLengthEncapsulated() > 0) {
              int valueLength = (int) item.getValueLengthEncapsulated();
              int valueOffset = (int) (item.getOffsetEnd() - valueLength);

              // Each RLE frame is one fragment; the first item is the Basic Offset Table.
              if ((isRLE() && item != items.get(0))
                  || CompressionUtilities.containsJpegTag(uri, valueOffset)
                  || CompressionUtilities.containsJpeg2000Tag(uri, valueOffset)) {
                part = new CompressedPart(uri);
                addCompressedPart(part);
              } else if (isJPEG2000()) {
                final int foundOffset = (int) CompressionUtilities.findJpeg2000Tag(uri, valueOffset,
                    1024);

                // A return of -1 means no marker lies within the 1,024 bytes searched. Any other
                // result is relative to valueOffset and is added to it.
                if (foundOffset != -1) {
                  valueOffset = valueOffset + foundOffset;

                  if (CompressionUtilities.containsJpeg2000Tag(uri, valueOffset)) {
                    part = new CompressedPart(uri);
                    addCompressedPart(part);
                  }
                }
              }

              if (part != null) {
                part.addPart(valueOffset, valueLength);
              }
            }
          }
        }
      }
    } catch (final Exception ex) {
      throw new VolumeIOException(ex);
    }
  }

  /**
   * Parts are spread evenly over timepoints by list position: 120 parts over 4 timepoints gives 30
   * each, and part 65 becomes the sixth slice of timepoint 2. Each part's fragments are
   * concatenated and decoded by J2000Decoder. Output ints are masked into floats; three-channel
   * data is packed as float bits in RGB mode or averaged otherwise. A failed part is logged and
   * skipped.
   */
  private ByteBuffer[] readJpeg2000() {
    ByteBuffer[] buffers = null;
    final ImageType it = getImageType();
    final ImageDimensions id = getImageDimensions();
    final List<CompressedPart> jpegs = getCompressedParts();
    final int numTimepoints = id.getTimepoints();
    final int numJpegsPerSeriesPoint = jpegs.size() / numTimepoints;
    final long mask = it.createBitMask();
    final int numBytes = it.getNumBytesPerVoxel();
    final int numType = it.getByteType();
    final int numVoxelsVolume = id.getNumVoxelsVolume();
    final boolean isRGBMode = it.isRGBMode();

    buffers = new ByteBuffer[numTimepoints];

    for (int ctrT = 0; ctrT < numTimepoints; ctrT++) {
      buffers[ctrT] = makeBuffer(numVoxelsVolume * 4);

      // The float view has its own position starting at 0, so the returned ByteBuffer stays at
      // position 0. The view uses the byte order makeBuffer set.
      final FloatBuffer workBuffer = buffers[ctrT].asFloatBuffer();

      for (int ctrS = 0; ctrS < numJpegsPerSeriesPoint; ctrS++) {
        final int jpegIndex = (ctrT * numJpegsPerSeriesPoint) + ctrS;

        if (jpegIndex >= jpegs.size()) {
          break;
        }

        try {
          final CompressedPart jpeg = jpegs.get(jpegIndex);
          final URI file = jpeg.getUri();
          final boolean fileIsReadable = FileUtilities.exists(file) && FileUtilities.canRead(file);

          if (fileIsReadable) {
            final byte[] jpegData = CompressedPart.concatenateCompressedInternalParts(jpeg, file);
            final ByteArrayInputStream input = new ByteArrayInputStream(jpegData);
            final J2000Decoder decoder = new J2000Decoder();
            // The second argument is true only when the image type's byte type is 2.
            final ByteBuffer output = decoder.decode(input, it.getByteType() == 2);

            if (numBytes == 1 && (numType == 3 || numType == 2)) {
              final IntBuffer buffer = output.asIntBuffer();
              final int numElements = buffer.capacity();

              for (int ctr = 0; ctr < numElements; ctr++) {
                workBuffer.put(buffer.get(ctr) & mask);
              }
            } else if (numBytes == 2 && (numType == 3 || numType == 2)) {
              final IntBuffer buffer = output.asIntBuffer();
              final int numElements = buffer.capacity();

              for (int ctr = 0; ctr < numElements; ctr++) {
                workBuffer.put(buffer.get(ctr) & mask);
              }
            } else if (numType == 6) {
              if (isRGBMode) {
                final IntBuffer buffer = output.asIntBuffer();
                final int numElements = buffer.capacity();

                for (int ctr = 0; ctr < numElements; ctr += 3) {
                  final int red = buffer.get(ctr);
                  final int green = buffer.get(ctr + 1);
                  final int blue = buffer.get(ctr + 2);
                  workBuffer.put(Float.intBitsToFloat(blue | (green << 8) | (red << 16)));
                }
              } else {
                final IntBuffer buffer = output.asIntBuffer();
                final int numElements = buffer.capacity();

                for (int ctr = 0; ctr < numElements; ctr += 3) {
                  final int red = buffer.get(ctr);
                  final int green = buffer.get(ctr + 1);
                  final int blue = buffer.get(ctr + 2);
                  workBuffer.put((float) ((red + green + blue) / 3.0));
                }
              }
            }
          }
        } catch (final IOException ex) {
          AppLogger.error(ex);
        } catch (final ColorSpaceException ex) {
          AppLogger.error(ex);
        } catch (final ICCProfileException ex) {
          AppLogger.error(ex);
        }
      }
    }

    return buffers;
  }

  /**
   * Decodes baseline JPEG parts through ImageIO, spread over timepoints like readJpeg2000. The
   * first JPEG reader that can read rasters is used, else the last one listed. readRaster returns
   * samples without colour conversion, so three-channel data is converted here with
   * convertYBRToRGB in RGB mode, or averaged otherwise. Any exception for a part is logged and
   * that part is skipped.
   */
  private ByteBuffer[] readJpegBaseline() {
    ByteBuffer[] buffers = null;
    final ImageType it = getImageType();
    final ImageDimensions id = getImageDimensions();
    final List<CompressedPart> jpegs = getCompressedParts();
    final int numTimepoints = id.getTimepoints();
    final int numJpegsPerSeriesPoint = jpegs.size() / numTimepoints;
    final long mask = it.createBitMask();
    final int numBytes = it.getNumBytesPerVoxel();
    final int numType = it.getByteType();
    final int numVoxelsVolume = id.getNumVoxelsVolume();
    final boolean isRGBMode = it.isRGBMode();

    buffers = new ByteBuffer[numTimepoints];

    for (int ctrT = 0; ctrT < numTimepoints; ctrT++) {
      buffers[ctrT] = makeBuffer(numVoxelsVolume * 4);

      final FloatBuffer workBuffer = buffers[ctrT].asFloatBuffer();

      for (int ctrS = 0; ctrS < numJpegsPerSeriesPoint; ctrS++) {
        final int jpegIndex = (ctrT * numJpegsPerSeriesPoint) + ctrS;

        if (jpegIndex >= jpegs.size()) {
          break;
        }

        try {
          final CompressedPart jpeg = jpegs.get(jpegIndex);
          final URI file = jpeg.getUri();
          final boolean fileIsReadable = FileUtilities.exists(file) && FileUtilities.canRead(file);

          if (fileIsReadable) {
            final byte[] jpegData = CompressedPart.concatenateCompressedInternalParts(jpeg, file);
            final ByteArrayInputStream input = new ByteArrayInputStream(jpegData);
            final Iterator<?> iterator = ImageIO.getImageReadersByFormatName("JPEG");
            ImageReader iir = null;

            while (iterator.hasNext()) {
              final Object o = iterator.next();
              iir = (ImageReader) o;

              if (iir.canReadRaster()) {
                break;
              }
            }

            // setUseCache is a static ImageIO setting, so this turns off cache files for every
            // ImageIO user in the process.
            ImageIO.setUseCache(false);

            final ImageInputStream iin = ImageIO.createImageInputStream(input);

            // seekForwardOnly is true, so the reader may discard data behind its position; only
            // image 0 is read.
            iir.setInput(iin, true);

            final Raster ras = iir.readRaster(0, null);
            final DataBuffer dataBuffer = ras.getDataBuffer();
            final int numElements = dataBuffer.getSize();

            if (numBytes == 1 && (numType == 3 || numType == 2)) {
              for (int ctr = 0; ctr < numElements; ctr++) {
                workBuffer.put(((byte) dataBuffer.getElem(ctr)) & mask);
              }
            } else if (numBytes == 2 && (numType == 3 || numType == 2)) {
              for (int ctr = 0; ctr < numElements; ctr++) {
                workBuffer.put(((short) dataBuffer.getElem(ctr)) & mask);
              }
            } else if (numType == 6) {
              if (isRGBMode) {
                for (int ctr = 0; ctr < numElements; ctr += 3) {
                  final int red = dataBuffer.getElem(ctr);
                  final int green = dataBuffer.getElem(ctr + 1);
                  final int blue = dataBuffer.getElem(ctr + 2);
                  workBuffer.put(Float.intBitsToFloat(convertYBRToRGB(blue | (green << 8)
                      | (red << 16))));
                }
              } else {
                for (int ctr = 0; ctr < numElements; ctr += 3) {
                  final int red = dataBuffer.getElem(ctr) & 0xff;
                  final int green = dataBuffer.getElem(ctr + 1) & 0xff;
                  final int blue = dataBuffer.getElem(ctr + 2) & 0xff;
                  workBuffer.put((red + green + blue) / 3f);
                }
              }
            }
          }
        } catch (final Exception ex) {
          AppLogger.error(ex);
        }
      }
    }

    return buffers;
  }

  /**
   * Clamps a palette index into the table: a 16-bit value of 300 with 256 entries maps to 255, and
   * negatives map to 0.
   */
  private static int paletteIndex(final int value, final int length) {
    return Math.min(Math.max(value, 0), length - 1);
  }

  /**
   * Treats bits 16-23 as y, 8-15 as b and 0-7 as r, with 128 subtracted from b and r. The math is
   * integer arithmetic scaled by 256, so 359, 454, -88 and -183 act as about 1.402, 1.773, -0.344
   * and -0.715. Channels are clamped to 0-255 and an opaque 0xFF top byte is set. y, b, r all 128
   * give 0xFF808080; r 255 gives (32768 + 359 * 127) >> 8 = 306, clamped to 255.
   */
  private static int convertYBRToRGB(final int val) {
    int y = (val >> 16) & 0xFF;
    int b = ((val >> 8) & 0xFF) - 128;
    int r = (val & 0xFF) - 128;
    int g = (y << 8) + (-88) * b + (-183) * r;
    b = (y << 8) + (454) * b;
    r = (y << 8) + (359) * r;

    // >> is an arithmetic shift, so negative sums round toward minus infinity before the clamp.
    g = g >> 8;
    b = b >> 8;
    r = r >> 8;

    if (r > 255) {
      r = 255;
    } else if (r < 0) {
      r = 0;
    }

    if (g > 255) {
      g = 255;
    } else if (g < 0) {
      g = 0;
    }

    if (b > 255) {
      b = 255;
    } else if (b < 0) {
      b = 0;
    }

    return 0xFF000000 | (((r << 8) | g) << 8) | b;
  }

  /**
   * Decodes JPEG Lossless parts with JPEGLosslessDecoder over each part's concatenated fragments,
   * spread over timepoints like the other decoders. decode() returns one int array per component:
   * grey data uses the first and three-channel data uses three. When the part's file needs overlay
   * data, bits outside mask go to that file's overlay. The DICOM is found by the part's URI, and a
   * failed part is logged and skipped.
   */
  private ByteBuffer[] readJpegLossless() {
    ByteBuffer[] buffers = null;
    final ImageType it = getImageType();
    final ImageDimensions id = getImageDimensions();
    final List<CompressedPart> jpegs = getCompressedParts();
    final int numTimepoints = id.getTimepoints();
    final int numJpegsPerSeriesPoint = jpegs.size() / numTimepoints;
    final long mask = it.createBitMask();
    final long maskInv = ~mask;
    final int numBytes = it.getNumBytesPerVoxel();
    final int numType = it.getByteType();
    final int numVoxelsVolume = id.getNumVoxelsVolume();
    final boolean isRGBMode = it.isRGBMode();

    buffers = new ByteBuffer[numTimepoints];

    for (int ctrT = 0; ctrT < numTimepoints; ctrT++) {
      buffers[ctrT] = makeBuffer(numVoxelsVolume * 4);

      final FloatBuffer workBuffer = buffers[ctrT].asFloatBuffer();

      for (int ctrS = 0; ctrS < numJpegsPerSeriesPoint; ctrS++) {
        final int jpegIndex = (ctrT * numJpegsPerSeriesPoint) + ctrS;

        if (jpegIndex >= jpegs.size()) {
          break;
        }

        try {
          final CompressedPart jpeg = jpegs.get(jpegIndex);
          final URI file = jpeg.getUri();
          final boolean fileIsReadable = FileUtilities.exists(file) && FileUtilities.canRead(file);
          final DICOM dicom = getDicom(file);
          final boolean needsDicomOverlay = dicom.isNeedsOverlayData();

          if (fileIsReadable) {
            final JPEGLosslessDecoder decoder = new JPEGLosslessDecoder(
                CompressedPart.concatenateCompressedInternalParts(jpeg, file));
            int[] decompressedData;

            if (numBytes == 1 && (numType == 3 || numType == 2)) {
              decompressedData = decoder.decode()[0];

              if (needsDicomOverlay) {
                for (int ctr = 0; ctr < decompressedData.length; ctr++) {
                  // Casting to byte first sign-extends the low 8 bits before masking, as
                  // readStandard does with its byte values.
                  workBuffer.put(((byte) decompressedData[ctr]) & mask);
                  dicom.addInPlaneOverlayData((short) (decompressedData[ctr] & maskInv), ctr);
                }
              } else {
                for (final int element : decompressedData) {
                  workBuffer.put(((byte) element) & mask);
                }
              }
            } else if (numBytes == 2 && (numType == 3 || numType == 2)) {
              decompressedData = decoder.decode()[0];

              int max = Integer.MIN_VALUE;
              int min = Integer.MAX_VALUE;

              for (final int val : decompressedData) {
                if (val > max) {
                  max = val;
                }

                if (val < min) {
                  min = val;
                }
              }

              if (needsDicomOverlay) {
                for (int ctr = 0; ctr < decompressedData.length; ctr++) {
                  workBuffer.put(((short) decompressedData[ctr]) & mask);
                  dicom.addInPlaneOverlayData((short) (decompressedData[ctr] & maskInv), ctr);
                }
              } else {
                for (final int element : decompressedData) {
                  workBuffer.put(((short) element) & mask);
                }
              }
            } else if (numType == 6) {
              final int[][] decompressedData2 = decoder.decode();
              final int[] redData = decompressedData2[0];
              final int[] greenData = decompressedData2[1];
              final int[] blueData = decompressedData2[2];

              if (isRGBMode) {
                for (int ctr = 0; ctr < redData.length; ctr++) {
                  final int red = redData[ctr];
                  final int green = greenData[ctr];
                  final int blue = blueData[ctr];

                  workBuffer.put(Float.intBitsToFloat(blue | (green << 8) | (red << 16)));
                }
              } else {
                for (int ctr = 0; ctr < redData.length; ctr++) {
                  final int red = redData[ctr];
                  final int green = greenData[ctr];
                  final int blue = blueData[ctr];

                  workBuffer.put((red + green + blue) / 3f);
                }
              }
            }
          }
        } catch (final Exception ex) {
          AppLogger.error(ex);
        }
      }
    }

    return buffers;
  }

  /**
   * Reads one mosaic file per timepoint: the whole tiled image is loaded, then each slice is
   * copied out tile by tile via getMosaicOffset in slice, row, column order. Only the reported
   * slice count of tiles is copied, though the buffer is sized for every tile. An unreadable file
   * yields zeros; an IOException is logged and ends the loop, leaving later timepoints null.
   */
  private ByteBuffer[] readMosaic() {
    ByteBuffer[] buffers = null;
    final ImageType it = getImageType();
    final ImageDimensions id = getImageDimensions();
    // Tile voxels times tile count equals the whole mosaic when the division is exact: 64 * 64 *
    // 36 = 147,456 = 384 * 384.
    final int numVoxelsVolume = (id.getCols() * id.getRows())
        * (getMosaicCols() * getMosaicRows());
    final int mosaicVolSize = numVoxelsVolume * it.getNumBytesPerVoxel();
    final int numTimepoints = id.getTimepoints();
    final int numBytes = it.getNumBytesPerVoxel();
    final int numType = it.getByteType();
    final long mask = it.createBitMask();
    final int numSlices = id.getSlices();
    final int numRows = id.getRows();
    final int numCols = id.getCols();
    final int mosaicWidth = getMosaicWidth();
    final int mosaicHeight = getMosaicHeight();
    final int mosaicRows = getMosaicRows();
    final int mosaicCols = getMosaicCols();
    // Tile size in pixels, for example 384 / 6 = 64.
    final int mosaicRowHeight = mosaicHeight / mosaicRows;
    final int mosaicColWidth = mosaicWidth / mosaicCols;
    final byte[] buf = new byte[mosaicVolSize];
    final ByteBuffer byteBuffer = ByteBuffer.wrap(buf);

    if (it.isLittleEndian()) {
      byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
    } else {
      byteBuffer.order(ByteOrder.BIG_ENDIAN);
    }

    buffers = new ByteBuffer[numTimepoints];

    for (int ctrT = 0; ctrT < numTimepoints; ctrT++) {
      // The timepoint index doubles as the file index because each mosaic file is one timepoint.
      final int multiFileIndex = ctrT;

      if (multiFileIndex >= dicoms.size()) {
        break;
      }

      final ByteBuffer workBuffer = makeBuffer(numVoxelsVolume * 4);

      buffers[ctrT] = workBuffer;

      BufferedInputStream input = null;

      try {
        final DICOM dicom = dicoms.get(multiFileIndex);
        final URI file = dicom.getImageFile();
        final boolean fileIsReadable = FileUtilities.exists(file) && FileUtilities.canRead(file);

        if (fileIsReadable) {
          input = FileUtilities.getInputStream(file, false);

          final long bytesToSkip = dicom.getImageOffset();
          long bytesSkipped = input.skip(bytesToSkip);
          long totalBytesSkipped = bytesSkipped;

          while (totalBytesSkipped < bytesToSkip) {
            bytesSkipped = input.skip(bytesToSkip - totalBytesSkipped);
            totalBytesSkipped += bytesSkipped;
          }

          // The whole mosaic is read at once because the rows of one slice are scattered across
          // rows of the stored image.
          FileUtilities.readFully(input, buf);

          if (numBytes == 1 && (numType == 3 || numType == 2)) {
            for (int ctrS = 0; ctrS < numSlices; ctrS++) {
              for (int ctrR = 0; ctrR < numRows; ctrR++) {
                for (int ctrC = 0; ctrC < numCols; ctrC++) {
                  workBuffer.putFloat(byteBuffer.get(getMosaicOffset(mosaicCols, mosaicColWidth,
                      mosaicRowHeight, mosaicWidth, ctrC, ctrR, ctrS) * numBytes)
                      & mask);
                }
              }
            }
          } else if (numBytes == 2 && (numType == 3 || numType == 2)) {
            for (int ctrS = 0; ctrS < numSlices; ctrS++) {
              for (int ctrR = 0; ctrR < numRows; ctrR++) {
                for (int ctrC = 0; ctrC < numCols; ctrC++) {
                  workBuffer.putFloat(byteBuffer.getShort(getMosaicOffset(mosaicCols, mosaicColWidth,
                      mosaicRowHeight, mosaicWidth, ctrC, ctrR, ctrS) * numBytes)
                      & mask);
                }
              }
            }
          } else if (numBytes == 4 && (numType == 3 || numType == 2)) {
            for (int ctrS = 0; ctrS < numSlices; ctrS++) {
              for (int ctrR = 0; ctrR < numRows; ctrR++) {
                for (int ctrC = 0; ctrC < numCols; ctrC++) {
                  workBuffer.putFloat(byteBuffer.getInt(getMosaicOffset(mosaicCols, mosaicColWidth,
                      mosaicRowHeight, mosaicWidth, ctrC, ctrR, ctrS) * numBytes)
                      & mask);
                }
              }
            }
          } else if (numBytes == 4 && numType == 4) {
            // Four-byte type 4 data is copied as floats without masking.
            for (int ctrS = 0; ctrS < numSlices; ctrS++) {
              for (int ctrR = 0; ctrR < numRows; ctrR++) {
                for (int ctrC = 0; ctrC < numCols; ctrC++) {
                  workBuffer.putFloat(byteBuffer.getFloat(getMosaicOffset(mosaicCols, mosaicColWidth,
                      mosaicRowHeight, mosaicWidth, ctrC, ctrR, ctrS) * numBytes));
                }
              }
            }
          }
        } else {
          for (int ctrS = 0; ctrS < numSlices; ctrS++) {
            for (int ctrR = 0; ctrR < numRows; ctrR++) {
              for (int ctrC = 0; ctrC < numCols; ctrC++) {
                workBuffer.putFloat(0);
              }
            }
          }
        }
      } catch (final IOException ex) {
        AppLogger.error(ex);
        break;
      } finally {
        try {
          if (input != null) {
            input.close();
          }
        } catch (final IOException ex) {
          AppLogger.warn(ex);
        }
        input = null;
      }
    }

    return buffers;
  }

  /**
   * Decodes RLE parts spread over timepoints like the other decoders. The decoder output is a run
   * of segment planes, each elementsRead bytes long. One segment is 8-bit data, two are a
   * high-byte plane then a low-byte plane, and three are red, green and blue planes. A palette
   * maps 8- or 16-bit values through the file's tables.
   */
  private ByteBuffer[] readRLE() {
    ByteBuffer[] buffers = null;
    final ImageType it = getImageType();
    final ImageDimensions id = getImageDimensions();
    final List<CompressedPart> parts = getCompressedParts();
    final int numTimepoints = id.getTimepoints();
    final int numJpegsPerSeriesPoint = parts.size() / numTimepoints;
    final long mask = it.createBitMask();
    final int numVoxelsVolume = id.getNumVoxelsVolume();
    final boolean isRGBMode = it.isRGBMode();

    buffers = new ByteBuffer[numTimepoints];

    for (int ctrT = 0; ctrT < numTimepoints; ctrT++) {
      buffers[ctrT] = makeBuffer(numVoxelsVolume * 4);

      final FloatBuffer workBuffer = buffers[ctrT].asFloatBuffer();

      for (int ctrS = 0; ctrS < numJpegsPerSeriesPoint; ctrS++) {
        final int partIndex = (ctrT * numJpegsPerSeriesPoint) + ctrS;

        if (partIndex >= parts.size()) {
          break;
        }

        try {
          final RLEDecoder decoder = new RLEDecoder();
          // Each part gets total series voxels divided by part count, so 256 by 256 by 30 slices
          // in 30 parts gives 65,536. The byte size is multiplied back out and divided again, so
          // elementsRead equals that same count.
          final int byteSize = (int) (id.getNumVoxelsTimeseries() / parts.size())
              * it.getNumBytesPerVoxel();
          final ByteBuffer output = decoder.decode(parts.get(partIndex), it.isLittleEndian(),
              (int) (id.getNumVoxelsTimeseries() / parts.size()));
          final int elementsRead = byteSize / it.getNumBytesPerVoxel();
          final int numSegments = decoder.getNumSegments();
          // The palette tables come from the file this part was read from.
          final DICOM dicom = getDicom(parts.get(partIndex).getUri());
          int[] reds = null;
          int[] greens = null;
          int[] blues = null;
          boolean isPalette = false;

          if (isRGBMode && dicom.isPalette()) {
            reds = dicom.getPalleteRed();
            greens = dicom.getPalleteGreen();
            blues = dicom.getPalleteBlue();

            if (CollectionUtilities.isNotEmpty(reds) && CollectionUtilities.isNotEmpty(greens)
                && CollectionUtilities.isNotEmpty(blues)) {
              isPalette = true;
            }
          }

          if (isPalette) {
            if (numSegments == 1) {
              for (int ctr = 0; ctr < elementsRead; ctr++) {
                final int value = (output.get(ctr + 0 * elementsRead)) & 0xff;
                final int red = reds[paletteIndex(value, reds.length)];
                final int green = greens[paletteIndex(value, greens.length)];
                final int blue = blues[paletteIndex(value, blues.length)];

                workBuffer.put(Float.intBitsToFloat(blue | (green << 8) | (red << 16)));
              }
            } else if (numSegments == 2) {
              for (int ctr = 0; ctr < elementsRead; ctr++) {
                final byte temp1 = output.get(ctr + 0 * elementsRead);
                final byte temp2 = output.get(ctr + 1 * elementsRead);
                // The high and low planes combine into one 16-bit palette index before clamping.
                final int value = ((temp1 & 0xff) << 8) | (temp2 & 0xff);
                final int red = reds[paletteIndex(value, reds.length)];
                final int green = greens[paletteIndex(value, greens.length)];
                final int blue = blues[paletteIndex(value, blues.length)];

                workBuffer.put(Float.intBitsToFloat(blue | (green << 8) | (red << 16)));
              }
            }
          } else if (numSegments == 1) {
            for (int ctr = 0; ctr < elementsRead; ctr++) {
              final byte value = output.get(ctr + 0 * elementsRead);
              workBuffer.put(value & mask);
            }
          } else if (numSegments == 2) {
            for (int ctr = 0; ctr < elementsRead; ctr++) {
              final byte temp1 = output.get(ctr + 0 * elementsRead);
              final byte temp2 = output.get(ctr + 1 * elementsRead);
              // High plane byte 0x01 and low plane byte 0x2C combine to 0x012C, which is 300.
              final short value = (short) (((temp1 & 0xff) << 8) | (temp2 & 0xff));

              workBuffer.put(value & mask);
            }
          } else if (numSegments == 3) {
            if (isRGBMode) {
              for (int ctr = 0; ctr < elementsRead; ctr++) {
                final int temp1 = output.get(ctr + 0 * elementsRead) & 0xff;
                final int temp2 = output.get(ctr + 1 * elementsRead) & 0xff;
                final int temp3 = output.get(ctr + 2 * elementsRead) & 0xff;
                workBuffer.put(Float.intBitsToFloat((temp3 | (temp2 << 8) | (temp1 << 16))));
              }
            } else {
              for (int ctr = 0; ctr < elementsRead; ctr++) {
                final int temp1 = output.get(ctr + 0 * elementsRead) & 0xff;
                final int temp2 = output.get(ctr + 1 * elementsRead) & 0xff;
                final int temp3 = output.get(ctr + 2 * elementsRead) & 0xff;
                workBuffer.put((temp1 + temp2 + temp3) / 3f);
              }
            }
          } else {
            // Any other segment count writes nothing for this part.
            AppLogger.warn("RLE data with " + numSegments + " segments is not supported!");
          }
        } catch (final Exception ex) {
          AppLogger.error(ex);
        }
      }
    }

    return buffers;
  }

  /**
   * Maps a slice and timepoint to a file, assuming files split evenly: 120 files over 4 timepoints
   * gives 30 per volume, so slice 5 of timepoint 2 is file 65. Indexes outside the list fall back
   * to the first file's text.
   */
  public String getSliceMetadata(final int slice, final int seriesPoint) {
    final int numFilesPerVolume = dicoms.size() / getImageDimensions().getTimepoints();
    final int index = (seriesPoint * numFilesPerVolume) + slice;

    if (index >= 0 && index < dicoms.size()) {
      return dicoms.get(index).toString();
    }

    return toString();
  }

  /**
   * Uses the same index rule as getSliceMetadata. Returns that file's overlay mask, or the shared
   * empty array when the index falls outside the list.
   */
  public short[] getSliceAnnotation(final int slice, final int seriesPoint) {
    final int numFilesPerVolume = dicoms.size() / getImageDimensions().getTimepoints();
    final int index = (seriesPoint * numFilesPerVolume) + slice;

    if (index >= 0 && index < dicoms.size()) {
      return dicoms.get(index).getOverlayMask();
    }

    return CollectionUtilities.EMPTY_SHORT_ARRAY;
  }

  /**
   * Lists only items present in every file, using CollectionUtils.intersection, which relies on
   * Item equality. The common items are sorted and flattened by addAllItems into an
   * insertion-ordered map from display keys to value lists.
   */
  public Map<String, List<String>> getEditableFieldValues() {
    final Map<String, List<String>> map = new LinkedHashMap<String, List<String>>();
    Collection<Item> items = getDicom(0).getAllItems();

    // Starting from the first file's items, each further file narrows the set.
    for (int ctr = 1; ctr < dicoms.size(); ctr++) {
      final Collection<Item> items2 = getDicom(ctr).getAllItems();
      items = CollectionUtils.intersection(items, items2);
    }

    final List<Item> common = new ArrayList<Item>(items);
    Collections.sort(common);

    addAllItems(map, common, 0, false);

    return map;
  }

  /**
   * Private, pixel, raw and group-length items are skipped, and sublists are walked one indent
   * deeper. Every item chained through getNext is added at the same indent without those filters,
   * even when its head item was skipped.
   */
  private void addAllItems(final Map<String, List<String>> map, final List<Item> items,
      final int indent, final boolean anon) {
    for (final Item item : items) {
      if (!item.isPrivateData() && !item.isPixelData() && !item.isRawData() && !item.isGroupLength()) {
        if (item.isSublist()) {
          addAllItems(map, item.getSublist(), indent + 1, anon);
        } else {
          addItem(map, item, indent, anon);
        }
      }

      for (Item next = item.getNext(); next != null; next = next.getNext()) {
        addItem(map, next, indent, anon);
      }
    }
  }

  private void addItem(final Map<String, List<String>> map, final Item item, final int indent,
      final boolean anon) {
    String id = "";
    final StringBuffer indentation = new StringBuffer();

    for (int ctr = 0; ctr < indent; ctr++) {
      indentation.append("  ");
    }

    if (indent > 0) {
      id = " [@" + item.getOffsetStart() + "]";
    }

    final String value = item.getValueAsString();

    if (value != null) {
      final String[] values = value.split("\\\\");

      if (anon) {
        final Tag tag = Dictionary.getTag(item.getGroup(), item.getElement());

        if (ANONYMIZABLE_TAGS.contains(tag)) {
          map.put(indentation + item.getHexTag() + " "
              + Dictionary.getDescription(item.getGroup(), item.getElement()) + id,
              Arrays.asList(values));
        }
      } else {
        map.put(indentation + item.getHexTag() + " "
            + Dictionary.getDescription(item.getGroup(), item.getElement()) + id,
            Arrays.asList(values));
      }
    }
  }

  public Map<String, List<CodeOption>> getHumanReadableFieldOptions() {
    return null;
  }

  public boolean isTextEditableHeader() {
    return false;
  }

  public void setEditableFieldValue(final String name, final String value, final int index) {
    int startIndex = name.indexOf('(') + 1;
    int endIndex = name.indexOf(',', startIndex);
    final String groupStr = name.substring(startIndex, endIndex);
    final int group = Integer.parseInt(groupStr, 16);

    startIndex = endIndex + 1;
    endIndex = name.indexOf(')', startIndex);

    final String elemStr = name.substring(startIndex, endIndex);
    final int element = Integer.parseInt(elemStr, 16);
    int offset = -1;

    startIndex = name.indexOf("[@");

    if (startIndex != -1) {
      startIndex += 2;
      endIndex = name.indexOf(']', startIndex);

      final String offsetStr = name.substring(startIndex, endIndex);

      offset = Integer.parseInt(offsetStr);
    }

    for (final DICOM dicom : dicoms) {
      final Item item = dicom.getItem(group, element, offset);

      if (item != null) {
        item.setValue(value, index);
      }
    }
  }

  /**
   * Rewrites each file. A fresh header is built from the file's items, the series dimensions and
   * type, its transfer syntax and the file count. It goes to a temporary file in the same folder
   * with the same extension, followed by the original bytes from the old pixel offset onward, and
   * that file is renamed over the original. A failure is logged and the loop moves on.
   */
  public void writeHeader() {
    OutputStream output = null;
    InputStream input = null;

    for (final DICOM dicom : dicoms) {
      try {
        final URI uri = dicom.getImageFile();
        final File file = new File(uri);
        final byte header[] = ExportableSOPClass.makeHeader(dicom.getAllItems(),
            getImageDimensions(), getImageType(), dicom.getTransferSyntaxID(), dicoms.size());
        final int offset = dicom.getImageOffset();
        final File outputFile = File.createTempFile(
            FileUtilities.removeExtension(file.getName()), "."
                + FileUtilities.getFullExtension(file), file.getParentFile());

        output = new BufferedOutputStream(new FileOutputStream(outputFile));
        output.write(header);

        final byte[] buffer = new byte[2048];
        int bytesRead = 0;

        input = FileUtilities.getInputStream(uri, false);
        
        // skip may stop short, so it repeats until the old header is passed; only pixel data is
        // copied from the original.
        long bytesToSkip = offset;
        long bytesSkipped = input.skip(bytesToSkip);
        long totalBytesSkipped = bytesSkipped;

        while (totalBytesSkipped < bytesToSkip) {
          bytesSkipped = input.skip(bytesToSkip - totalBytesSkipped);
          totalBytesSkipped += bytesSkipped;
        }
        
        while ((bytesRead = input.read(buffer, 0, buffer.length)) > 0) {
          output.write(buffer, 0, bytesRead);
        }

        // Closed before the rename so all buffered bytes reach the temporary file first.
        output.close();
        input.close();
        FileUtilities.renameTo(outputFile, file);
      } catch (final UnsupportedEncodingException ex) {
        AppLogger.error(ex);
      } catch (final IOException ex) {
        AppLogger.error(ex);
      } finally {
        if (output != null) {
          try {
            output.close();
          } catch (final IOException ex) {
            AppLogger.error(ex);
          }
        }

        if (input != null) {
          try {
            input.close();
          } catch (final IOException ex) {
            AppLogger.error(ex);
          }
        }
      }
    }
  }

  /**
   * Uses the same intersection as getEditableFieldValues but keeps only ANONYMIZABLE_TAGS, and
   * returns the keys sorted alphabetically.
   */
  public List<String> getAnonymizableFields() {
    final Map<String, List<String>> map = new LinkedHashMap<String, List<String>>();
    Collection<Item> items = getDicom(0).getAllItems();

    for (int ctr = 1; ctr < dicoms.size(); ctr++) {
      final Collection<Item> items2 = getDicom(ctr).getAllItems();
      items = CollectionUtils.intersection(items, items2);
    }

    final List<Item> common = new ArrayList<Item>(items);
    Collections.sort(common);

    addAllItems(map, common, 0, true);

    final List<String> list = new ArrayList<String>();

    list.addAll(map.keySet());
    Collections.sort(list);

    return list;
  }

  /**
   * Sets value index 0 of each listed tag to ANONYMIZED in every file that has it, looking it up
   * with offset -1 as setEditableFieldValue does for keys with no offset. Returns the refreshed
   * editable map.
   */
  public Map<String, List<String>> anonymize() {
    for (final Tag tag : ANONYMIZABLE_TAGS) {
      for (final DICOM dicom : dicoms) {
        final Item item = dicom.getItem(tag.getGroup(), tag.getElement(), -1L);

        if (item != null) {
          item.setValue("ANONYMIZED", 0);
        }
      }
    }

    return getEditableFieldValues();
  }

  /**
   * Create a new byte-buffer for loading dicom data into.
   */
  private static ByteBuffer makeBuffer(final int size) {
    // The heap fallback keeps ByteBuffer's default big-endian order rather than native order. Any
    // other exception, such as IllegalArgumentException for a negative size, is printed and null
    // is returned.
    ByteBuffer bb = null;

    try {
      // direct buffer in native byte order
      bb = ByteBuffer.allocateDirect(size);
      bb.order(ByteOrder.nativeOrder());
    } catch (final OutOfMemoryError err) {
      // fall back to a heap buffer
      AppLogger.error(err);
      bb = ByteBuffer.allocate(size);
    } catch (final Exception ex) {
      ex.printStackTrace();
    }

    return bb;
  }

  /**
   * A process-wide setting read by buildDICOMFromURIs.
   */
  public static boolean isSkipFindAssociated() {
    return skipFindAssociated;
  }

  public static void setSkipFindAssociated(final boolean skipFindAssociated) {
    Series.skipFindAssociated = skipFindAssociated;
  }
}
