/*
 * Reads each named image file into a Volume and writes it out as a DICOM file of PET, MR or
 * secondary-capture type. main prepares the runtime, and process runs only when readArgs finds at
 * least one input. process skips inputs already covered by an earlier multi-file series, so a
 * series named by several arguments is written once. For each volume it derives a base name, picks
 * precision fitting and data scaling from the source and preferred image types, then resolves the
 * output path and suffix.
 */
package edu.garsalio.ric.cli.convert2dcm;

import edu.garsalio.ric.cli.CLIUtils;
import edu.garsalio.ric.cli.Utility;
import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.platform.Platform;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.JVMUtilities;
import edu.garsalio.ric.utilities.StringUtilities;
import edu.garsalio.ric.volume.ImageType;
import edu.garsalio.ric.volume.InvalidHeaderException;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeIOException;
import edu.garsalio.ric.volume.formats.dicom.ExportableSOPClass;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

public class Convert2DCM implements Utility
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
			// A setup failure is only logged; argument parsing and conversion still go ahead.
			AppLogger.error(ex);
		}

		// Process the command line
		Convert2DCM converter = new Convert2DCM();

		if(converter.readArgs(args))
			converter.process();
		else
			AppLogger.error(converter.getUsage());
	}

	/**
	 * Input paths in command-line order; duplicates stay here and are filtered out in process.
	 */
	private final Vector<String> infiles = new Vector<String>();
	private String outputName;
	/**
	 * If both flags are set, process tests pet first, so -pet wins over -mr.
	 */
	private boolean mr, pet;

	public static final String
		COMMAND_LINE_NAME = "convert2dcm",
		OPTION_OUTPUT = "-out",
		OPTION_PET = "-pet",
		OPTION_MR = "-mr",
		PET_SUFFIX = "_pet",
		MR_SUFFIX = "_mr",
		SC_SUFFIX = "_sc";

	public String getUsage()
	{
		String usage = "";
		usage += "Converts recognized file formats to DICOM format (v" + Mango.getVersionString() + " b-" + Mango.getBuildNumberString() + ")\n";
		usage += "Usage: " + COMMAND_LINE_NAME + " [-mr | -pet] [" + OPTION_OUTPUT +  " file] < file>\n";
		usage += "Options:\n";
		usage += OPTION_PET + "  output as PET DICOM type\n";
		usage += OPTION_MR + "  output as MR DICOM type\n";
		usage += OPTION_OUTPUT + "  specify output file\n";
		return usage;
	}

	private void process()
	{
		HashSet<File> usedFiles = new HashSet<File>();
		Iterator<String> it = infiles.iterator();

		while(it.hasNext())
		{
			String path = it.next();
			File file = new File(path).getAbsoluteFile();

			// The set holds absolute paths, so a relative and an absolute spelling of one file
			// match.
			if(!usedFiles.contains(file))
			{
				String name = file.getName();

				// Cuts at the first dot, so "brain.nii.gz" yields "brain"; a name without a dot is
				// kept whole.
				if(name.indexOf('.') != -1)
				{
					name = name.substring(0, name.indexOf('.'));
				}

				try
				{
					Volume volume = new Volume(file);

					URI[] files = volume.getMultiImageFiles();

					// Every file of a multi-file series is marked, so a later argument naming
					// another file of the same series is skipped.
					if(files != null)
					{
						for(URI file2 : files)
						{
							usedFiles.add(new File(file2).getAbsoluteFile());
						}
					}

					if(StringUtils.isNotBlank(volume.getTitle()))
					{
						// A non-blank title replaces the file-based name, reduced to letters and
						// digits, with whitespace turned into underscores.
						name = StringUtilities.convertToLetterDigitOnly(volume.getTitle()).replaceAll("\\s", "_");
					}//end if

					//update max min from a full scan of the series
					volume.updateMaxMin(volume.findRangeSeriesSlowly());

					volume.setImageFileName(name);

					//decide on precision fitting and data scaling for the preferred DICOM image type
					ImageType itNew = ExportableSOPClass.getPreferredImageType();
					ImageType itOld = volume.getImageType();

					boolean
						hasGlobalDataScales = volume.hasGlobalDataScale(),
						fitPrecision, applyDataScales;

					int
						numBytesImage = itOld.getNumBytesPerVoxel(),
						numBytesSelected = itNew.getNumBytesPerVoxel();

					// A narrower target, such as a 4-byte source with a 2-byte target, needs both
					// fitting and scaling.
					if(numBytesSelected < numBytesImage)
					{
						fitPrecision = true;
						applyDataScales = true;
					}
					else if(numBytesSelected == numBytesImage
						&& itOld.isInteger()
						&& itNew.isInteger()
						&& itOld.getByteType() != itNew.getByteType()
						&& numBytesImage < 4)
					{
						// Integer types of equal width below 4 bytes with differing byte types are
						// fitted, but stored scales are not applied.
						fitPrecision = true;
						applyDataScales = false;
					}
					else if(hasGlobalDataScales)
					{
						double
							typeMax = itNew.getTypeMax(false),
							typeMin = itNew.getTypeMin(false),
							imageMin = volume.getMinImageDiskValue(),
							imageMax = volume.getMaxImageDiskValue(),
							imageRange = imageMax - imageMin,
							typeRange = typeMax - typeMin;

						// With a global scale, both flags are set only if the full-scan disk range
						// does not fit the target type and its byte type is not 4. For example, a
						// 0 to 65535 target with an image spanning -10 to 100 fails the imageMin
						// test, so both flags become true.
						fitPrecision = (imageRange > typeRange || imageMin < typeMin || imageMax > typeMax) && itNew.getByteType() != 4;
						applyDataScales = (imageRange > typeRange || imageMin < typeMin || imageMax > typeMax) && itNew.getByteType() != 4;
					}
					else
					{
						// With no global scale and no narrowing, values are always fitted and
						// scaled.
						fitPrecision = true;
						applyDataScales = true;
					}

					File outputFile = null;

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

					if(pet)
					{
						// The type suffix is added only without -out, so "-out x" gets no "_pet".
						File outfile = CLIUtils.makeOutputFile(file, outputFile, null,
							outputFile != null ? null : PET_SUFFIX, ".dcm", false);

						volume.writeFilesAs(outfile, "DICOM (PET)",
							ExportableSOPClass.getPreferredImageType(), null, applyDataScales, fitPrecision);
					}
					else if(mr)
					{
						File outfile = CLIUtils.makeOutputFile(file, outputFile, null,
							outputFile != null ? null : MR_SUFFIX, ".dcm", false);

						volume.writeFilesAs(outfile, "DICOM (MR)",
							ExportableSOPClass.getPreferredImageType(), null, applyDataScales, fitPrecision);
					}
					else
					{
						File outfile = CLIUtils.makeOutputFile(file, outputFile, null,
							outputFile != null ? null : SC_SUFFIX, ".dcm", false);

						volume.writeFilesAs(outfile, "DICOM (SC)",
							ExportableSOPClass.getPreferredImageType(), null, applyDataScales, fitPrecision);
					}

				}
				catch(InvalidHeaderException ex)
				{
					// Errors are logged per file, and the loop moves on to the next input.
					AppLogger.error("Header could not be read: " + file);
				}
				catch(VolumeIOException ex)
				{
					AppLogger.error(ex);
				}
			}
		}
	}

	private boolean readArgs(String[] args)
	{
		for(int ctr = 0; ctr < args.length; ctr++)
		{
			// Any token that is not an option, including an unknown flag, becomes an input path; a
			// later -out replaces an earlier one.
			if(args[ctr].equals(OPTION_PET))
				pet = true;
			else if(args[ctr].equals(OPTION_MR))
				mr = true;
			else if(args[ctr].equals(OPTION_OUTPUT))
			{
				// A trailing -out with no value fails the whole parse, so main prints the usage
				// text.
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
