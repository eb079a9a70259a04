/*
 * Joins several image volumes into one time series written as a compressed NIFTI file. readArgs
 * must run first, since it fills the option fields and input names that process reads. A first
 * pass over the inputs reads each header, checks it against the first readable header's image and
 * voxel dimensions, and adds up the timepoints. From the first header's metadata process builds
 * the output header, with the total timepoint count, the chosen TR and temporal unit, and
 * optionally a floating-point type. A second pass copies each accepted file's voxels into
 * consecutive time indices, tracking the overall minimum and maximum before the volume is written.
 */
package edu.garsalio.ric.cli.groupvolumes;

import edu.garsalio.ric.cli.CLIUtils;
import edu.garsalio.ric.cli.Utility;
import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.platform.Platform;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.JVMUtilities;
import edu.garsalio.ric.volume.Header;
import edu.garsalio.ric.volume.Image;
import edu.garsalio.ric.volume.ImageDimensions;
import edu.garsalio.ric.volume.ImageType;
import edu.garsalio.ric.volume.InvalidHeaderException;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeIOException;
import edu.garsalio.ric.volume.VoxelDimensions;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility to group a set of volume files into a single series.
 */
public class GroupVolumes implements Utility {
    
    /**
     * A failure while preparing the program or loading plugins is only logged, and argument
     * parsing and processing still go ahead.
     */
    public static void main(String[] args) {
        // Prepare application and load plugins
        try {
            CLIUtils.prepUtilityProgram();
            CLIUtils.addAllPlugins();
            JVMUtilities.addLibraryDir(Platform.getLibDir().toString());
        } catch(IOException ex) {
            AppLogger.error(ex);
        }
        
        GroupVolumes converter = new GroupVolumes();
        
        // Processing runs only when at least one input file name was given and every option that
        // takes a value has one. Otherwise the usage text is logged as an error.
        if(converter.readArgs(args)) {
            converter.process();
        } else {
            AppLogger.error(converter.getUsage());
        }
    }
    
    /**
     * Null unless -out or -o is given; an absolute path is used as it is, and a relative one is
     * resolved against the first input file's directory.
     */
    private String outputName;
    private boolean forceFloat;
    /**
     * Both flags can end up true, for example with "-u 2 -m 3"; process checks microsecond first,
     * so that case uses the microsecond unit with TR 3.
     */
    private boolean microsecond;
    private boolean millisecond;
    /**
     * TR taken from the last -u, -m or -s option; it stays 0.0 when none is given.
     */
    private double time;
    
    /**
     * Raw input names in command-line order. The first one decides the output directory and is
     * passed to makeOutputFile, even if its header later fails to read.
     */
    private final Vector<String> infiles;
    /**
     * Filled by the first pass of process, and only with files whose header read without error and
     * matched the reference dimensions. Each entry is the file resolved from the URI that readFile
     * returns, not the name as typed.
     */
    private final Vector<File> headerFiles = new Vector<File>();
    
    public static final String COMMAND_LINE_NAME = "vols2series";
    
    public static final String OPTION_FORCE_FLOAT = "-f";
    public static final String OPTION_MICRO = "-u";
    public static final String OPTION_MILLI = "-m";
    public static final String OPTION_SECONDS = "-s";
    public static final String OPTION_OUTPUT = "-out";
    public static final String OPTION_OUTPUT2 = "-o";
    public static final String DEFAULT_NAME = "series.nii.gz";
    
    
    public GroupVolumes()
    {
        infiles = new Vector<String>();
    }
    
    
    /**
     * Header checks and metadata gathering all happen before any voxel data is read, so the output
     * buffers can be sized to the final timepoint count.
     */
    private void process() {
        int numTimepoints = 0;
        boolean foundDims = false;
        ImageDimensions id = null;
        VoxelDimensions vd = null;
        ImageType it = null;
        String orientation = null;
        // Holds the files named by a multi-image header, so a later input that belongs to an image
        // already read is skipped.
        HashSet<File> processedFiles = new HashSet<File>();
        
        // Create list of header/volume files and initialize series metadata
        Iterator<String> iter = infiles.iterator();
        while(iter.hasNext()) {
            String path = iter.next();
            File currentFile = new File(path).getAbsoluteFile();
            if(!processedFiles.contains(currentFile)) {
                try {
                    Header header = new Header();
                    URI uri = header.readFile(currentFile);
                    // The rest of the loop works on the file the header reader resolved, which may
                    // differ from the path given.
                    currentFile = new File(uri);
                    
                    URI[] files = header.getMultiImageFiles();
                    if(files != null) {
                        for(URI file : files)  {
                            processedFiles.add(new File(file).getAbsoluteFile());
                        }
                    }
                    
                    int timepoints = 0;
                    
                    // The first readable file becomes the reference: its dimensions, voxel sizes,
                    // type and orientation are the ones the output inherits.
                    if(!foundDims) {
                        id = header.getImageDimensions();
                        vd = header.getVoxelDimensions();
                        it = header.getImageType();

                        timepoints = id.getTimepoints();
                        orientation = header.getOrientationString();

                        foundDims = true;
                    } else {
                        ImageDimensions currentId = header.getImageDimensions();
                        timepoints = currentId.getTimepoints();
                        
                        // A mismatch is thrown into the catch below, so that file adds no
                        // timepoints and is not queued, while the remaining inputs are still
                        // checked.
                        if(!currentId.equals(id)) {
                            throw new InvalidHeaderException("Image dimensions don't match!");
                        }
                        
                        VoxelDimensions currentVd = header.getVoxelDimensions();
                        if(!currentVd.equals(vd)) {
                            throw new InvalidHeaderException("Voxel dimensions don't match!");
                        }

                    }

                    headerFiles.add(currentFile);
                    numTimepoints += timepoints;
                    
                } catch(InvalidHeaderException ex) {
                    AppLogger.error("Problem reading file: " + currentFile);
                    AppLogger.error(ex);
                }
                
                
            }
            
        }
        
        // Without one readable input there is no series to build.
        if(!foundDims) {
            AppLogger.error(getUsage());
            return;
        }
        
        // Create a custom image header
        File outputFile = null;
        
        // With a blank or missing name, outputFile stays null and makeOutputFile gets no explicit
        // file.
        if(StringUtils.isNotBlank(outputName)) {
            File tempFile = new File(outputName);
            if(tempFile.isAbsolute()) {
                outputFile = tempFile;
            } else {
                // Example: first input "data/a.nii" and "-o s.nii.gz" give s.nii.gz in the
                // absolute directory that holds a.nii.
                outputFile = new File(new File(infiles.get(0)).getAbsoluteFile().getParent(), outputName);
            }
        }
        
        outputFile = CLIUtils.makeOutputFile(
                new File(infiles.get(0)).getAbsoluteFile(),
                outputFile, null, null, ".nii.gz", "series", false);

        
        // id and vd are the first header's objects, changed in place to describe the whole series.
        id.setTimepoints(numTimepoints);
        id.setImageOffset(0);
        vd.setTR(time);
        // Only one unit code is chosen: microsecond wins over millisecond, and with neither flag
        // the seconds code is used.
        if(microsecond)
            vd.setTemporalUnit(24);
        else if(millisecond)
            vd.setTemporalUnit(16);
        else
            vd.setTemporalUnit(8);
        
        if(forceFloat) {
            // Only the type changes; the first input's byte order is kept.
            it = new ImageType(4, 4, 32, it.isLittleEndian());
        }
        // The output is always written gzipped, as its .nii.gz name says.
        it.setCompressionType(1);
        
        Header headerOut = new Header(it, id, vd);
        headerOut.setImageFile(outputFile);
        headerOut.setOrientation(orientation);
        
        // Create a series data buffer
        ByteBuffer[] buffers = new ByteBuffer[numTimepoints];
        // Each timepoint gets its own buffer of four bytes per voxel. For example, a 64 x 64 x 30
        // volume has 122880 voxels, so each buffer holds 491520 bytes.
        for(int ctr=0; ctr<numTimepoints; ctr++) {
            buffers[ctr] = Image.makeBuffer(headerOut.getImageDimensions().getNumVoxelsVolume()*4);
        }
        
        // Process headers/volumes
        try {
            AppLogger.info("Creating series... ");
            Volume volumeNew = new Volume(headerOut, true, buffers);
            ImageDimensions idOut = volumeNew.getImageDimensions();
            
            int xDim = idOut.getX();
            int yDim = idOut.getY();
            int zDim = idOut.getZ();
            
            Volume volume;
            int timeIndex = 0;
            double value;
            // These starting values are replaced by the first voxel read, so the final range
            // covers only real data.
            double imageMax = -Double.MAX_VALUE;
            double imageMin = Double.MAX_VALUE;
            Iterator<File> headerIt = headerFiles.iterator();
            while(headerIt.hasNext()) {
                File currentFile = headerIt.next();
                AppLogger.info("Adding... "  + currentFile);
                
                // Extract data from the current header/volume and add to series
                volume = new Volume();
                volume.readFiles(currentFile.toURI());
                // A file that reports zero timepoints still adds one volume, read at time index 0.
                int timepoints = Math.max(volume.getImageDimensions().getTimepoints(), 1);
                for(int ctrInnerT=0; ctrInnerT<timepoints; ctrInnerT++) {
                    // The loops use the output's dimensions. Every queued file passed the
                    // dimension check against the first one, so the same bounds fit each input.
                    for(int ctrZ=0; ctrZ<zDim; ctrZ++) {
                        for(int ctrY=0; ctrY<yDim; ctrY++) {
                            for(int ctrX=0; ctrX<xDim; ctrX++) {
                                value = volume.getVoxelValueAtIndex(ctrX, ctrY, ctrZ, ctrInnerT);
                                if(value < imageMin)
                                    imageMin = value;
                                if(value > imageMax)
                                    imageMax = value;
                                volumeNew.putVoxelValueAtIndex(ctrX, ctrY, ctrZ, timeIndex, value);
                            }
                        }
                    }

                    // timeIndex carries on across files. For example, if file A has 3 points and
                    // file B has 1, A fills indices 0 to 2 and B fills index 3.
                    timeIndex++;
                }
            }
            
            AppLogger.info("Writing... " + outputFile);
            // The range gathered over every copied voxel is stored before writing, so the output
            // header records it.
            volumeNew.updateMaxMin(imageMax, imageMin);
            volumeNew.writeFilesAs(
                    outputFile, "NIFTI", it, 
                    null, true,
                    it.getByteType() != 4);
        } catch (InvalidHeaderException ex) {
            AppLogger.error(ex);
        } catch (VolumeIOException ex) {
            AppLogger.error(ex);
        }
        
       
    }

    @Override
    public String getUsage() {
        // Built on each call from the option constants and the version and build strings; main
        // logs it as an error when the arguments are rejected.
        String usage = "";
        
        usage += "Concatenate volumes into a series (v" + Mango.getVersionString() + " b-" + Mango.getBuildNumberString() + ")\n";
        usage += "Usage: " + COMMAND_LINE_NAME + " [" + OPTION_FORCE_FLOAT + "] [" + OPTION_MICRO + " | " + OPTION_MILLI + " | " + OPTION_SECONDS + " <time>] " + OPTION_OUTPUT +
                " <output> <files>\n";
        usage += "Options:\n";
        usage += OPTION_FORCE_FLOAT + "  force output image to be floating-point\n";
        usage += OPTION_MICRO + "  microseconds\n";
        usage += OPTION_MILLI + "  milliseconds\n";
        usage += OPTION_SECONDS + "  seconds\n";
        usage += OPTION_OUTPUT + "  specify output file\n";
        
        return usage;
    }
    
    /**
     * Options may appear anywhere among the file names. Returns true only when at least one input
     * name was collected.
     */
    private boolean readArgs(String[] args)
    {
        for(int ctr=0; ctr<args.length; ctr++)
        {
            // An option that needs a value but comes last rejects the whole command line, for
            // example "a.nii -o".
            if(ctr + 1 >= args.length && (args[ctr].equals(OPTION_MICRO) || args[ctr].equals(OPTION_MILLI)
                    || args[ctr].equals(OPTION_SECONDS) || args[ctr].equals(OPTION_OUTPUT) || args[ctr].equals(OPTION_OUTPUT2)))
            {
                return false;
            }
            if(args[ctr].equals(OPTION_FORCE_FLOAT))
            {
                forceFloat = true;
            }
            else if(args[ctr].equals(OPTION_MICRO))
            {
                microsecond = true;
                // Double.parseDouble throws NumberFormatException on a non-numeric value, and this
                // method does not catch it.
                time = Double.parseDouble(args[ctr+1]);
                ctr++;
            }
            else if(args[ctr].equals(OPTION_MILLI))
            {
                millisecond = true;
                time = Double.parseDouble(args[ctr+1]);
                ctr++;
            }
            else if(args[ctr].equals(OPTION_SECONDS))
            {
                time = Double.parseDouble(args[ctr+1]);
                ctr++;
            }
            else if(args[ctr].equals(OPTION_OUTPUT) || args[ctr].equals(OPTION_OUTPUT2))
            {
                outputName = args[ctr+1];
                ctr++;
            }
            else
            {
                // Any other argument, including an unknown dash option, is taken as an input file
                // name.
                infiles.add(args[ctr]);
            }
        }
        
        return infiles.size() > 0;
    }

    @Override
    public String getCommandLineName() {
        return COMMAND_LINE_NAME;
    }
    
}
