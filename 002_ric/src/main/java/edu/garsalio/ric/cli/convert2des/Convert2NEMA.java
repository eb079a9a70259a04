/*
 * Reads each named image file and writes it as a DES header plus a separate .ima image file,
 * optionally anonymized. main prepares the runtime and runs process only when readArgs finds at
 * least one input. process skips inputs already covered by an earlier multi-file series and
 * anonymizes before output names are built. It then rescans the series for its value range and
 * writes with scaling chosen by whether the volume has a global data scale.
 */
package edu.garsalio.ric.cli.convert2des;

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

public class Convert2NEMA implements Utility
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
			// A setup failure is only logged; conversion is still attempted.
			AppLogger.error(ex);
		}

		// Process the command line
		Convert2NEMA converter = new Convert2NEMA();

		if(converter.readArgs(args))
			converter.process();
		else
			AppLogger.error(converter.getUsage());
	}

	private final Vector<String> infiles = new Vector<String>();
	private String outputName;
	/**
	 * Used twice in process: to anonymize the volume and as the last argument to makeOutputFile.
	 */
	private boolean anonymize;

	public static final String
		COMMAND_LINE_NAME = "convert2des",
		EXT_HEADER = ".des",
		EXT_IMAGE = ".ima",
		OPTION_ANONYMIZE = "-a",
		OPTION_FORCE_SIGNED = "-s",
		OPTION_OUTPUT = "-out";

	public String getUsage()
	{
		String usage = "";
		usage += "Converts recognized file formats to DES format (v" + Mango.getVersionString() + " b-" + Mango.getBuildNumberString() + ")\n";
		usage += "Usage: " + COMMAND_LINE_NAME + " [" + OPTION_ANONYMIZE + "] [" + OPTION_OUTPUT +  " file] <files>\n";
		usage += "Options:\n";
		usage += OPTION_ANONYMIZE + "  anonymize metadata\n";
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

					File outputFile = null;

					if(StringUtils.isNotBlank(outputName))
					{
						File tempFile = new File(outputName);

						if(tempFile.isAbsolute())
							outputFile = tempFile;
						else
							outputFile = new File(file.getParent(), outputName);
					}

					// Both names are built from the same input, output and volume and differ only
					// in extension, so header and image share a base name.
					File
						desHeaderFile = CLIUtils
							.makeOutputFile(file, outputFile, volume, null, EXT_HEADER, anonymize),

						desImageFile = CLIUtils
							.makeOutputFile(file, outputFile, volume, null, EXT_IMAGE, anonymize);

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

					// The ImageType taken from the volume is changed in place and then passed to
					// writeFilesAs.
					it.setCompressionType(0);

					volume.setImageOffset(0);
					// Only the short name of the .ima path is stored on the volume, not its full
					// path.
					volume.setImageFileName(desImageFile.getName());

					volume.writeFilesAs(desHeaderFile, "DES", it, null, applyDataScales, fitPrecision);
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
	 * Tokens other than -a and -out become input files. A later -out replaces an earlier one.
	 * Returns false when no input or no -out file name was given.
	 */
	private boolean readArgs(String[] args)
	{
		for(int ctr = 0; ctr < args.length; ctr++)
		{
			if(args[ctr].equals(OPTION_ANONYMIZE))
				anonymize = true;
			else if(args[ctr].equals(OPTION_OUTPUT))
			{
				// A trailing -out with no value fails the parse, so main prints the usage text.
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
