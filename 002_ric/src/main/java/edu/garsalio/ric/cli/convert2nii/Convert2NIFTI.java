/*
 * Reads each named image file and writes it as one gzip-compressed .nii.gz file in NIFTI or
 * NIFTI-2 form, optionally anonymized. main prepares the runtime and runs process only when
 * readArgs finds at least one input. process skips inputs already covered by an earlier multi-file
 * series and anonymizes before building the output name. It then rescans the series for its value
 * range, sets compression, offset and buffer layout, and picks the writer from the -2 flag.
 */
package edu.garsalio.ric.cli.convert2nii;

import edu.garsalio.ric.cli.CLIUtils;
import edu.garsalio.ric.cli.Utility;
import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.platform.Platform;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.JVMUtilities;
import edu.garsalio.ric.volume.ImageType;
import edu.garsalio.ric.volume.InvalidHeaderException;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeIOException;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

public class Convert2NIFTI implements Utility
{
	public static void main(String[] args)
	{
		try
		{
			// Set up the app runner
			CLIUtils.prepUtilityProgram();

			// Add all the plug-ins
			CLIUtils.addAllPlugins();

			// Set up the libraries
			JVMUtilities.addLibraryDir(Platform.getLibDir().toString());
		}
		catch(IOException ex)
		{
			// A setup failure is only logged; conversion still goes ahead.
			AppLogger.error(ex);
		}

		// Process the command line
		Convert2NIFTI converter = new Convert2NIFTI();

		if(converter.readArgs(args))
			converter.process();
		else
			AppLogger.error(converter.getUsage());
	}

	private final Vector<String> infiles = new Vector<String>();
	private String outputName;
	/**
	 * nifti2 only chooses which writer name process passes to writeFilesAs.
	 */
	private boolean anonymize, nifti2;

	public static final String
		COMMAND_LINE_NAME = "convert2nii",
		NIFTI_EXT = ".nii",
		OPTION_ANONYMIZE = "-a",
		OPTION_OUTPUT = "-out",
		OPTION_NIFTI2 = "-2";

	public String getUsage()
	{
		String usage = "";
		usage += "Converts recognized file formats to NIFTI format (v" + Mango.getVersionString() + " b-" + Mango.getBuildNumberString() + ")\n";
		usage += "Usage: " + COMMAND_LINE_NAME + " [" + OPTION_ANONYMIZE + "] [" + OPTION_OUTPUT +  " file] <files>\n";
		usage += "Options:\n";
		usage += OPTION_ANONYMIZE + "  anonymize metadata\n";
		usage += OPTION_NIFTI2 + "  output in NIFTI-2 format\n";
		usage += OPTION_OUTPUT + "  specify output file\n";
		return usage;
	}

	private void process()
	{
		HashSet<File> processedFiles = new HashSet<File>();
		Iterator<String> iter = infiles.iterator();

		while(iter.hasNext())
		{
			String path = iter.next();
			File file = new File(path).getAbsoluteFile();

			// The absolute path lets different spellings of one file match the set.
			if(!processedFiles.contains(file))
			{
				try
				{
					Volume volume = new Volume();

					volume.readFiles(file.toURI());

					URI[] files = volume.getMultiImageFiles();

					// Marks every file of a multi-file series so later arguments naming them are
					// skipped.
					if(files != null)
					{
						for(URI file2 : files)
						{
							processedFiles.add(new File(file2).getAbsoluteFile());
						}
					}

					// Anonymizing happens before makeOutputFile, which is handed both the volume
					// and this flag.
					if(anonymize)
						volume.anonymize();

					File
						outputFile = null;

					if(StringUtils.isNotBlank(outputName))
					{
						File tempFile = new File(outputName);

						// An absolute -out path is used as given; a relative one is placed beside
						// the input file.
						if(tempFile.isAbsolute())
							outputFile = tempFile;
						else
							outputFile = new File(file.getParent(), outputName);
					}

					// The extension is the literal ".nii.gz", so header and image go into a single
					// file rather than a pair.
					File niiFile = CLIUtils.makeOutputFile(file, outputFile, volume, null, ".nii.gz", anonymize);

					ImageType it = volume.getImageType();

					//update max and min from a full scan of the series
					volume.updateMaxMin(volume.findRangeSeriesSlowly());

					boolean
						hasGlobalDataScales = volume.hasGlobalDataScale(),
						applyDataScales, fitPrecision;

					// Without a global scale, scales are applied and precision is fitted unless
					// the byte type is 4; with one, both flags are false.
					applyDataScales = !hasGlobalDataScales;
					fitPrecision = !hasGlobalDataScales && it.getByteType() != 4;

					// These settings change the volume's ImageType and the volume itself, and are
					// made before writing.
					it.setCompressionType(1);
					volume.setImageOffset(352);
					volume.setImageFileName(niiFile.getName());

					// RGB volumes are switched to a native integer buffer before writing; other
					// types keep their buffer.
					if(it.isRGBMode())
						volume.setAsNativeIntegerBuffer();

					if(nifti2)
						volume.writeFilesAs(niiFile, "NIFTI-2", it, null, applyDataScales, fitPrecision);
					else
						volume.writeFilesAs(niiFile, "NIFTI", it, null, applyDataScales, fitPrecision);
				}
				catch(InvalidHeaderException ex)
				{
					// Errors are logged per file, and the loop continues with the next input.
					AppLogger.error("Header could not be read: " + file);
				}
				catch(VolumeIOException ex)
				{
					AppLogger.error(ex);
				}
			}
		}
	}

	/**
	 * Tokens other than -a, -2 and -out become input files. A later -out replaces an earlier one.
	 * Returns false when no input was given or -out has no value.
	 */
	private boolean readArgs(String[] args)
	{
		for(int ctr = 0; ctr < args.length; ctr++)
		{
			if(args[ctr].equals(OPTION_ANONYMIZE))
				anonymize = true;
			else if(args[ctr].equals(OPTION_NIFTI2))
				nifti2 = true;
			else if(args[ctr].equals(OPTION_OUTPUT))
			{
				if(ctr + 1 >= args.length)
					return false;
				outputName = args[ctr + 1];
				ctr++;
			}
			else
				infiles.add(args[ctr]);
		}

		return infiles.size() > 0;
	}

	public String getCommandLineName()
	{
		return COMMAND_LINE_NAME;
	}
}
