/*
 * Turns one 512-byte matrix subheader record into typed fields and renders them as text. `read`
 * first lets the `Subheader` superclass consume the bytes, then pulls each field from a fixed byte
 * offset. It then translates five coded fields into descriptive strings, which `out` and
 * `toString` print beside the raw numbers. `read` must run before either printer, or every field
 * prints as zero and every description as null. `HeaderIO.getSubheaders` supplies the bytes for
 * `read` from the record named by a directory-list entry.
 */
package edu.garsalio.ric.volume.formats.cti;

import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.ByteUtilities;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * CTI image subheader; the annotation starts at byte 122 as a string of 40 bytes.
 */
public class ImageSubheader extends Subheader {

   /**
    * Header geometry read as consecutive 2-byte shorts at offsets 0 to 8, so `dimX` sits at 4,
    * `dimY` at 6 and `dimZ` at 8.
    */
   protected short dataType, numDimensions, dimX, dimY, dimZ;
   /**
    * Five 4-byte floats packed back to back from offset 10 through 29, in declaration order.
    */
   protected float offsetX, offsetY, offsetZ, reconZoom, scaleFactor;
   protected short imageMin, imageMax;
   protected float pixelSizeX, pixelSizeY, pixelSizeZ;
   /**
    * Read as a 4-byte int at offset 46; both printers label it in milliseconds.
    */
   protected int frameDuration;
   /**
    * offset from first frame in milliseconds
    */
   protected int frameStartTime;
   protected short filterCode;
   protected float resolutionX, resolutionY, resolutionZ;
   /**
    * Stored as floats even though two of the names suggest counts, because `read` decodes them
    * with `getFloat` at offsets 68 and 72.
    */
   protected float numElementsR, numAngles, rotationAngleZ;
   protected float decayCorrFactor;
   /**
    * A 4-byte int at offset 84; `read` maps only single values to text, so combined values get the
    * generic description.
    */
   protected int processingCode;
   protected int gateDuration, waveOffsetR, numAcceptedBeats;
   protected float filterCutoffFreq, filterResolution, filterRampSlope;
   protected short filterOrder;
   protected float filterScatterFraction, filterScatterSlope;
   protected String annotation;
   /**
    * Nine floats read contiguously from offset 162 to 197, assigned in row-by-row name order
    * (`mt11`, `mt12`, `mt13`, `mt21` and so on); the fourth-column values `mt14`, `mt24` and
    * `mt34` are stored separately from offset 222.
    */
   protected float mt11, mt12, mt13, mt21, mt22, mt23, mt31, mt32, mt33;
   protected float filterCutoffR, filterResolutionR;
   protected short filterCodeR, filterOrderR;
   protected float filterCutoffZ, filterResolutionZ;
   protected short filterCodeZ, filterOrderZ;
   protected float mt14, mt24, mt34;
   protected short scatterType, reconType, reconViews;
   /**
    * Reserved shorts starting at offset 240; 87 values end exactly at byte 414, where `fillUser`
    * starts.
    */
   protected final short[] fillCti = new short[87];
   /**
    * Reserved shorts from offset 414; 48 values run through byte 509, so `read` needs a buffer of
    * at least 510 bytes.
    */
   protected final short[] fillUser = new short[48];
   /**
    * Human-readable forms of the coded fields, filled only by `read`; a code with no matching case
    * in its switch leaves the string at its previous value, which is null on a fresh object.
    */
   protected String dataTypeS, filterCodeS, processingCodeS, scatterTypeS, reconTypeS;

   /**
    * @param f first record
    * @param l last record
    */
   protected ImageSubheader(long f, long l) {
      // Records the record range through the superclass setters; nothing is parsed here, so the
      // fields stay zero until `read` is called.
      setFirst(f);
      setLast(l);
   }

   @Override
   public void out() {
      // Uses a fixed relative path, resolved against the process working directory; each call
      // replaces that file's previous contents.
      out("./image_subheader.doc");
   }

   /**
    * Writes the subheader fields to the named file.
    *
    * @param name
    */
   @Override
   public void out(String name) {
      // Only failure to open or create the file reaches the catch, because `FileNotFoundException`
      // is an `IOException` and `PrintWriter` itself does not throw on write errors.
      try {
         // Opening with `FileOutputStream` truncates an existing file of this name rather than
         // appending to it.
         PrintWriter out = new PrintWriter(new FileOutputStream(name));
         out.println("Image Subheader, first record: " + dataFirst
            + ", last record: " + dataLast + "\n");
         out.println("data type:\t\t\t\t\t" + dataType + ", " + dataTypeS);
         out.println("num dimensions:\t\t\t\t" + numDimensions);
         out.println("x dimension:\t\t\t\t" + dimX);
         out.println("y dimension:\t\t\t\t" + dimY);
         out.println("z dimension:\t\t\t\t" + dimZ);
         out.println("x offset:\t\t\t\t\t" + offsetX);
         out.println("y offset:\t\t\t\t\t" + offsetY);
         out.println("z offset:\t\t\t\t\t" + offsetZ);
         out.println("recon zoom:\t\t\t\t\t" + reconZoom);
         out.println("scale factor:\t\t\t\t" + scaleFactor);
         out.println("image min:\t\t\t\t\t" + imageMin);
         out.println("image max:\t\t\t\t\t" + imageMax);
         out.println("x pixel size:\t\t\t\t" + pixelSizeX);
         out.println("y pixel size:\t\t\t\t" + pixelSizeY);
         out.println("z pixel size:\t\t\t\t" + pixelSizeZ);
         out.println("frame duration:\t\t\t\t" + frameDuration
            + ", in milliseconds");
         out.println("frame start time:\t\t\t" + frameStartTime
            + ", offset from first frame in msec");
         out.println("filter code:\t\t\t\t" + filterCode + ", " + filterCodeS);
         out.println("x resolution:\t\t\t\t" + resolutionX);
         out.println("y resolution:\t\t\t\t" + resolutionY);
         out.println("z resolution:\t\t\t\t" + resolutionZ);
         out.println("num r elements:\t\t\t\t" + numElementsR);
         out.println("num angles:\t\t\t\t\t" + numAngles);
         out.println("z rotation angle:\t\t\t" + rotationAngleZ);
         out.println("decay corr factor:\t\t\t" + decayCorrFactor);
         out.println("processing code:\t\t\t" + processingCode + ", "
            + processingCodeS);
         out.println("gate duration:\t\t\t\t" + gateDuration);
         out.println("r wave offset:\t\t\t\t" + waveOffsetR);
         out.println("num accepted beats:\t\t\t" + numAcceptedBeats);
         out.println("filter cutoff frequency:\t" + filterCutoffFreq);
         out.println("filter resolution:\t\t\t" + filterResolution);
         out.println("filter ramp slope:\t\t\t" + filterRampSlope);
         out.println("filter filter order:\t\t" + filterOrder);
         out.println("filter scatter fraction:\t" + filterScatterFraction);
         out.println("filter scatter slope:\t\t" + filterScatterSlope);
         out.println("annotation:\t\t\t\t\t" + annotation);
         out.println("mt 1 1:\t\t\t\t\t\t" + mt11);
         out.println("mt 1 2:\t\t\t\t\t\t" + mt12);
         out.println("mt 1 3:\t\t\t\t\t\t" + mt13);
         out.println("mt 2 1:\t\t\t\t\t\t" + mt21);
         out.println("mt 2 2:\t\t\t\t\t\t" + mt22);
         out.println("mt 2 3:\t\t\t\t\t\t" + mt23);
         out.println("mt 3 1:\t\t\t\t\t\t" + mt31);
         out.println("mt 3 2:\t\t\t\t\t\t" + mt32);
         out.println("mt 3 3:\t\t\t\t\t\t" + mt33);
         out.println("rfilter cutoff:\t\t\t\t" + filterCutoffR);
         out.println("rfilter resolution:\t\t\t" + filterResolutionR);
         out.println("rfilter code:\t\t\t\t" + filterCodeR);
         out.println("rfilter order:\t\t\t\t" + filterOrderR);
         out.println("zfilter cutoff:\t\t\t\t" + filterCutoffZ);
         out.println("zfilter resolution:\t\t\t" + filterResolutionZ);
         out.println("zfilter code:\t\t\t\t" + filterCodeZ);
         out.println("zfilter order:\t\t\t\t" + filterOrderZ);
         out.println("mt 1 4:\t\t\t\t\t\t" + mt14);
         out.println("mt 2 4:\t\t\t\t\t\t" + mt24);
         out.println("mt 3 4:\t\t\t\t\t\t" + mt34);
         out.println("scatter type:\t\t\t\t" + scatterType + ", " + scatterTypeS);
         out.println("recon type:\t\t\t\t\t" + reconType + ", " + reconTypeS);
         out.println("recon views:\t\t\t\t" + reconViews);
         // Flushing before close pushes the buffered text to the stream; close then releases the
         // file handle.
         out.flush();
         out.close();
      } catch (IOException ex) {
         // Errors are logged rather than propagated, so a caller cannot tell from the return
         // whether the file was written.
         AppLogger.error(ex);
      }
   }

   /**
    * Parses the image subheader fields from the given record bytes and
    * fills in the descriptive strings for the coded values.
    *
    * @param b
    */
   @Override
   public void read(byte b[]) {
      // The superclass reads first so its own handling of the record happens before the
      // image-specific fields below overwrite nothing it set; the offsets that follow are measured
      // from byte 0 of the same array.
      super.read(b);
      // Each field's offset equals the previous offset plus that field's width: 2 for shorts, 4
      // for floats and ints. For example, `dimZ` at 8 plus 2 gives `offsetX` at 10.
      dataType = ByteUtilities.getShort(b, 0);
      numDimensions = ByteUtilities.getShort(b, 2);
      dimX = ByteUtilities.getShort(b, 4);
      dimY = ByteUtilities.getShort(b, 6);
      dimZ = ByteUtilities.getShort(b, 8);
      offsetX = ByteUtilities.getFloat(b, 10);
      offsetY = ByteUtilities.getFloat(b, 14);
      offsetZ = ByteUtilities.getFloat(b, 18);
      reconZoom = ByteUtilities.getFloat(b, 22);
      scaleFactor = ByteUtilities.getFloat(b, 26);
      imageMin = ByteUtilities.getShort(b, 30);
      imageMax = ByteUtilities.getShort(b, 32);
      pixelSizeX = ByteUtilities.getFloat(b, 34);
      pixelSizeY = ByteUtilities.getFloat(b, 38);
      pixelSizeZ = ByteUtilities.getFloat(b, 42);
      // Two 4-byte ints follow the three pixel-size floats, so 42 plus 4 gives 46 and then 50.
      frameDuration = ByteUtilities.getInt(b, 46);
      frameStartTime = ByteUtilities.getInt(b, 50);
      filterCode = ByteUtilities.getShort(b, 54);
      resolutionX = ByteUtilities.getFloat(b, 56);
      resolutionY = ByteUtilities.getFloat(b, 60);
      resolutionZ = ByteUtilities.getFloat(b, 64);
      numElementsR = ByteUtilities.getFloat(b, 68);
      numAngles = ByteUtilities.getFloat(b, 72);
      rotationAngleZ = ByteUtilities.getFloat(b, 76);
      decayCorrFactor = ByteUtilities.getFloat(b, 80);
      processingCode = ByteUtilities.getInt(b, 84);
      gateDuration = ByteUtilities.getInt(b, 88);
      waveOffsetR = ByteUtilities.getInt(b, 92);
      numAcceptedBeats = ByteUtilities.getInt(b, 96);
      filterCutoffFreq = ByteUtilities.getFloat(b, 100);
      filterResolution = ByteUtilities.getFloat(b, 104);
      filterRampSlope = ByteUtilities.getFloat(b, 108);
      // A single short at 112 shifts the following floats onto offsets 114 and 118, which is why
      // they are not multiples of 4.
      filterOrder = ByteUtilities.getShort(b, 112);
      filterScatterFraction = ByteUtilities.getFloat(b, 114);
      filterScatterSlope = ByteUtilities.getFloat(b, 118);
      // The 40-byte text field covers offsets 122 to 161, so the next float starts at 162.
      annotation = ByteUtilities.getString(b, 122, 40);
      mt11 = ByteUtilities.getFloat(b, 162);
      mt12 = ByteUtilities.getFloat(b, 166);
      mt13 = ByteUtilities.getFloat(b, 170);
      mt21 = ByteUtilities.getFloat(b, 174);
      mt22 = ByteUtilities.getFloat(b, 178);
      mt23 = ByteUtilities.getFloat(b, 182);
      mt31 = ByteUtilities.getFloat(b, 186);
      mt32 = ByteUtilities.getFloat(b, 190);
      mt33 = ByteUtilities.getFloat(b, 194);
      filterCutoffR = ByteUtilities.getFloat(b, 198);
      filterResolutionR = ByteUtilities.getFloat(b, 202);
      // Two shorts sit between the R filter floats and the Z filter floats, at 206 and 208; the Z
      // group repeats the same 4-4-2-2 layout from 210.
      filterCodeR = ByteUtilities.getShort(b, 206);
      filterOrderR = ByteUtilities.getShort(b, 208);
      filterCutoffZ = ByteUtilities.getFloat(b, 210);
      filterResolutionZ = ByteUtilities.getFloat(b, 214);
      filterCodeZ = ByteUtilities.getShort(b, 218);
      filterOrderZ = ByteUtilities.getShort(b, 220);
      // mt14 follows filterOrderZ directly and starts at 222.
      mt14 = ByteUtilities.getFloat(b, 222);
      mt24 = ByteUtilities.getFloat(b, 226);
      mt34 = ByteUtilities.getFloat(b, 230);
      // Three shorts at 234, 236 and 238 close the named fields; the reserved area starts at 240.
      scatterType = ByteUtilities.getShort(b, 234);
      reconType = ByteUtilities.getShort(b, 236);
      reconViews = ByteUtilities.getShort(b, 238);
      // Each step advances 2 bytes, so index 86 reads offset 412; the loop bound must stay 87 to
      // keep the two reserved areas from overlapping.
      for (int i = 0; i < 87; i++) {
         fillCti[i] = ByteUtilities.getShort(b, 240 + 2 * i);
      }
      // Index 47 reads offset 508, the last short before byte 510.
      for (int i = 0; i < 48; i++) {
         fillUser[i] = ByteUtilities.getShort(b, 414 + 2 * i);
      }
      // Codes 0 to 7 get names; any other value hits a default that assigns nothing, so
      // `dataTypeS` stays null on a fresh object.
      switch (dataType) {
         case 0:
            dataTypeS = "Unknown Matrix Data Type";
            break;
         case 1:
            dataTypeS = "Byte Data";
            break;
         case 2:
            dataTypeS = "VAX_Ix2";
            break;
         case 3:
            dataTypeS = "VAX_Ix4";
            break;
         case 4:
            dataTypeS = "VAX_Rx4";
            break;
         case 5:
            dataTypeS = "IEEE Float";
            break;
         case 6:
            dataTypeS = "Sun short";
            break;
         case 7:
            dataTypeS = "Sun long";
            break;
         default:
            break;
      }
      // Codes 0 to 10 are named; other values leave `filterCodeS` unset, as with the data type.
      switch (filterCode) {
         case 0:
            filterCodeS = "all pass";
            break;
         case 1:
            filterCodeS = "ramp";
            break;
         case 2:
            filterCodeS = "Butterworth";
            break;
         case 3:
            filterCodeS = "Hanning";
            break;
         case 4:
            filterCodeS = "Hamming";
            break;
         case 5:
            filterCodeS = "Parzen";
            break;
         case 6:
            filterCodeS = "Shepp";
            break;
         case 7:
            filterCodeS = "Butterworth-order";
            break;
         case 8:
            filterCodeS = "Gaussian";
            break;
         case 9:
            filterCodeS = "Median";
            break;
         case 10:
            filterCodeS = "Boxcar";
            break;
         default:
            break;
      }
      // The cases are single powers of two, but a value combining several of them matches none.
      // For example 3 (1 plus 2) or 520 (512 plus 8) falls to the default and reads "Other".
      // Unlike the data-type and filter switches, this one always assigns a string.
      switch (processingCode) {
         case 0:
            processingCodeS = "Not Processed";
            break;
         case 1:
            processingCodeS = "Normalized";
            break;
         case 2:
            processingCodeS = "Measured Attenuation COrrection";
            break;
         case 4:
            processingCodeS = "Calculated Attenuation Correction";
            break;
         case 8:
            processingCodeS = "X smoothing";
            break;
         case 16:
            processingCodeS = "Y smoothing";
            break;
         case 32:
            processingCodeS = "Z smoothing";
            break;
         case 64:
            processingCodeS = "2D scatter correction";
            break;
         case 128:
            processingCodeS = "3D scatter correction";
            break;
         case 256:
            processingCodeS = "Arc correction";
            break;
         case 512:
            processingCodeS = "Decay correction";
            break;
         case 1024:
            processingCodeS = "Online compression";
            break;
         default:
            processingCodeS = "Other";
            break;
      }
      // Only codes 0 to 3 are named; other values leave `scatterTypeS` unchanged.
      switch (scatterType) {
         case 0:
            scatterTypeS = "None";
            break;
         case 1:
            scatterTypeS = "Deconvolution";
            break;
         case 2:
            scatterTypeS = "Simulated";
            break;
         case 3:
            scatterTypeS = "Dual Energy";
            break;
         default:
            break;
      }
      // The default here assigns "Other", so after `read` the reconstruction description is never
      // null, unlike the scatter and data-type descriptions.
      switch (reconType) {
         case 0:
            reconTypeS = "Filtered backprojection";
            break;
         case 1:
            reconTypeS = "Forward projection 3D (PROMIS)";
            break;
         case 2:
            reconTypeS = "Ramp 3D";
            break;
         case 3:
            reconTypeS = "FAVOR 3D";
            break;
         case 4:
            reconTypeS = "SSRB";
            break;
         case 5:
            reconTypeS = "Multi-slice rebinning";
            break;
         case 6:
            reconTypeS = "FORE";
            break;
         default:
            reconTypeS = "Other";
            break;
      }
   }

   @Override
   public String toString() {
      // Sized at 2048 characters to hold roughly sixty labelled lines without regrowth; the buffer
      // grows on its own if the text is longer.
      StringBuffer sb = new StringBuffer(2048);
      // Lists the same fields in the same order as `out(String)`, but with single-space labels and
      // descriptions in parentheses instead of tab alignment. A field added to one printer needs
      // adding to the other to keep them matching.
      sb.append("Image Subheader, first record: ").append(dataFirst)
      .append(", last record: ").append(dataLast) .append("\n\ndata type: ")
      .append(dataType).append(" (").append(dataTypeS) .append(")\n")
         .append("num dimensions: ").append(numDimensions) .append("\n")
         .append("x dimension: ").append(dimX).append("\n") .append("y dimension: ")
         .append(dimY).append("\n") .append("z dimension: ").append(dimZ) .append("\n")
         .append("x offset: ").append(offsetX).append("\n") .append("y offset: ")
         .append(offsetY).append("\n") .append("z offset: ").append(offsetZ)
         .append("\n") .append("recon zoom: ").append(reconZoom) .append("\n")
         .append("scale factor: ").append(scaleFactor).append("\n") .append("image min: ")
         .append(imageMin).append("\n") .append("image max: ").append(imageMax)
         .append("\n") .append("x pixel size: ").append(pixelSizeX) .append("\n")
         .append("y pixel size: ").append(pixelSizeY).append("\n") .append("z pixel size: ")
         .append(pixelSizeZ).append("\n") .append("frame duration: ").append(frameDuration)
         .append(" ms\n") .append("frame start time: ").append(frameStartTime)
         .append(" ms  # offset from first frame\n") .append("filter code: ")
         .append(filterCode).append(" (").append(filterCodeS).append(")\n")
         .append("x resolution: ").append(resolutionX) .append("\n") .append("y resolution: ")
         .append(resolutionY).append("\n") .append("z resolution: ")
         .append(resolutionZ).append("\n") .append("num r elements: ")
         .append(numElementsR).append("\n") .append("num angles: ").append(numAngles)
         .append("\n") .append("z rotation angle: ").append(rotationAngleZ).append("\n")
         .append("decay corr factor: ").append(decayCorrFactor) .append("\n")
         .append("processing code: ").append(processingCode).append(" (")
         .append(processingCodeS).append(")\n") .append("gate duration: ")
         .append(gateDuration).append("\n") .append("r wave offset: ").append(waveOffsetR)
         .append("\n") .append("num accepted beats: ").append(numAcceptedBeats)
         .append("\n") .append("filter cutoff frequency: ").append(filterCutoffFreq)
         .append("\n") .append("filter resolution: ").append(filterResolution)
         .append("\n") .append("filter ramp slope: ").append(filterRampSlope)
         .append("\n") .append("filter filter order: ").append(filterOrder).append("\n")
         .append("filter scatter fraction: ").append(filterScatterFraction)
         .append("\n") .append("filter scatter slope: ").append(filterScatterSlope)
         .append("\n") .append("annotation: ").append(annotation).append("\n")
         .append("mt 1 1: ").append(mt11).append("\n") .append("mt 1 2: ").append(mt12)
         .append("\n") .append("mt 1 3: ").append(mt13).append("\n") .append("mt 2 1: ")
         .append(mt21).append("\n") .append("mt 2 2: ").append(mt22).append("\n")
         .append("mt 2 3: ").append(mt23).append("\n") .append("mt 3 1: ").append(mt31)
         .append("\n") .append("mt 3 2: ").append(mt32).append("\n") .append("mt 3 3: ")
         .append(mt33).append("\n") .append("rfilter cutoff: ").append(filterCutoffR)
         .append("\n") .append("rfilter resolution: ").append(filterResolutionR)
         .append("\n") .append("rfilter code: ").append(filterCodeR).append("\n")
         .append("rfilter order: ").append(filterOrderR).append("\n")
         .append("zfilter cutoff: ").append(filterCutoffZ) .append("\n")
         .append("zfilter resolution: ").append(filterResolutionZ).append("\n")
         .append("zfilter code: ").append(filterCodeZ).append("\n") .append("zfilter order: ")
         .append(filterOrderZ).append("\n") .append("mt 1 4: ").append(mt14).append("\n")
         .append("mt 2 4: ").append(mt24).append("\n") .append("mt 3 4: ").append(mt34)
         .append("\n") .append("scatter type: ").append(scatterType).append(" (")
         .append(scatterTypeS) .append(")\nrecon type: ").append(reconType)
         .append(" (").append(reconTypeS) .append(")\nrecon views: ").append(reconViews)
         .append('\n');

      // Returns a fresh string on every call; nothing is cached, so changes to fields after `read`
      // show up in the next call.
      return sb.toString();
   }
}
