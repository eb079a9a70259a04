/*
 * Runs a script or an image calculator expression on volumes named on the command line. readArgs
 * sets the run flags and fills infiles with one group per base file, holding that file's overlays,
 * ROIs, surfaces and output name. process then takes the normal or the batch path. In normal mode
 * every group loads into one context and the script runs once against the first group's volume
 * manager. In batch mode each group is loaded, scripted, saved and its context exited before the
 * next group. LoadFile tags each path with its role.
 */
package edu.garsalio.ric.cli.script;

import edu.garsalio.ric.cli.CLIUtils;
import edu.garsalio.ric.cli.Context;
import edu.garsalio.ric.cli.Utility;
import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.dialogs.script.ScriptManager;
import edu.garsalio.ric.mango.platform.Platform;
import edu.garsalio.ric.mango.viewerslice.VolumeManager;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.FileUtilities;
import edu.garsalio.ric.utilities.JVMUtilities;
import edu.garsalio.ric.volume.InvalidHeaderException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class MangoScript implements Utility {
	
	/**
	 * Log prefix shared by plain and parametric overlays.
	 */
	public final static String TEXT_LOADING_OVERLAY = "Loading overlay";
	public final static String COMMAND_LINE_NAME = "script";
	
	public static final String OPTION_ROI = "-r";
	public static final String OPTION_OVERLAY = "-o";
	public static final String OPTION_SURFACE = "-s";
	public static final String OPTION_FILE = "-f";
	public static final String OPTION_ATLAS = "-a";
	public static final String OPTION_PARAMETRIC = "-p";
	public static final String OPTION_BATCH = "-b";
	public static final String OPTION_OUTPUT = "-out";
	
	/**
	 * Only recognised as the first argument; each one takes the next argument as the expression
	 * and sets its own expressionRegion.
	 */
	public static final String OPTION_EXPRESSION_ALL_VOXELS = "-e1";
	public static final String OPTION_EXPRESSION_INSIDE_ROI = "-e2";
	public static final String OPTION_EXPRESSION_OUTSIDE_ROI = "-e3";
	
	/**
	 * True when the first argument was -f, so scriptName is a path to a script file rather than a
	 * script name.
	 */
	private boolean useFile;
	/**
	 * Set by -b at any position after the first; makes process choose processBatch over
	 * processNormal.
	 */
	private boolean batchMode;
	
	/**
	 * When an -e option is used, scriptName is left null and this text is run instead.
	 */
	private String expression;
	/**
	 * Only read when expression is not blank.
	 */
	private int expressionRegion;
	
	private String scriptName;
	/**
	 * Applied to the context before any file is loaded, and only if not blank.
	 */
	private String atlasName;
	
	/**
	 * readArgs always puts the TYPE_BASE entry first in each group, so get(0) in the process
	 * methods is that group's base file.
	 */
	private final List<List<LoadFile>> infiles = new ArrayList<>();
	
	/**
	 * Sends the usage text to the error log rather than to standard output.
	 */
	public static void displayUsage() {
		AppLogger.error(new MangoScript().getUsage());
	}
	
	/**
	 * Setup failures are only logged, so argument parsing and the run still go ahead after an
	 * IOException.
	 */
	public static void main(String[] args) {
		try {
			CLIUtils.prepUtilityProgram();
			CLIUtils.addAllPlugins();
			// Plugins copy their native libraries into this folder before loading them.
			FileUtilities.mkdirs(Platform.getLibDir());
			JVMUtilities.addLibraryDir(Platform.getLibDir().toString());
		} catch (IOException ex) {
			AppLogger.error(ex);
		}
		
		MangoScript utility = new MangoScript();
		
		// Bad arguments print the usage text and nothing is loaded or run.
		if (utility.readArgs(args))
			utility.process();
		else
			AppLogger.error(utility.getUsage());
	}
	
	
	/**
	 * Loads every group into one context and keeps the first group's manager as the script and
	 * save target; later groups stay loaded alongside it. An invalid header or I/O error is logged
	 * and ends the rest of the run, and the context is not exited here.
	 */
	private void processNormal() {
		Context ctx = Context.getContext();
		
		try {
			if (StringUtils.isNotBlank(atlasName))
				ctx.setAtlas(atlasName);
			
			VolumeManager volMan;
			VolumeManager originalManager = null;
			File outputFile = null;
			
			for (List<LoadFile> volMan2 : infiles) {
				// Reset per group so that overlays, ROIs and surfaces attach only to their own
				// group's manager.
				volMan = null;
				
				for (LoadFile file : volMan2) {
					// Closes the parenthesis opened in each log message.
					String end = ")...";
					
					if (file.getType() == LoadFile.TYPE_BASE) {
						AppLogger.info("Loading new volume manager (" + file.getFile().getName() + end);
						// get(0) is this same base file, since each group holds exactly one base
						// entry and it comes first.
						volMan = ctx.makeNewVolumeManager(volMan2.get(0).getFile().toString());
						
						// Only the first group's manager is kept; the script runs on it and it is
						// the one saved.
						if (originalManager == null)
							originalManager = volMan;
					} else if (file.getType() == LoadFile.TYPE_OVERLAY) {
						AppLogger.info(TEXT_LOADING_OVERLAY + " (" + file.getFile().getName() + end);
						
						volMan.addOverlay(file.getFile().toString(), false);
					} else if (file.getType() == LoadFile.TYPE_PARAMETRIC) {
						AppLogger.info(TEXT_LOADING_OVERLAY + " (" + file.getFile().getName() + end);
						
						volMan.addOverlay(file.getFile().toString(), true);
					} else if (file.getType() == LoadFile.TYPE_ROI) {
						AppLogger.info("Loading ROI (" + file.getFile().getName() + end);
						volMan.loadROI(file.getFile().toString());
					} else if (file.getType() == LoadFile.TYPE_SURFACE) {
						AppLogger.info("Loading surface (" + file.getFile().getName() + end);
						
						volMan.loadSurface(file.getFile().toString());
					} else if (file.getType() == LoadFile.TYPE_OUTPUT) {
						// only the first volume manager's output file is used
						if (originalManager == volMan) {
							File tempFile = file.getFile();
							
							if (tempFile.isAbsolute())
								outputFile = tempFile;
							else {
								// A relative name goes beside the loaded base file and keeps only
								// its last part: base /data/a.nii with -out sub/res.nii gives
								// /data/res.nii.
								outputFile = new File(new File(volMan.getLoadedURI()).getParent(), tempFile.getName());
							}
						}
					}
				}
			}
			
			AppLogger.info("Running script...");
			
			// -f runs the script file; otherwise a non-blank expression wins over scriptName,
			// which is null in that case.
			if (useFile)
				ScriptManager.runScriptConsole(new File(scriptName), ctx, originalManager);
			else {
				// The last argument is true only when no output file was resolved for the first
				// group.
				if (StringUtils.isNotBlank(expression))
					ScriptManager.runScriptConsoleExpression(expression, expressionRegion, ctx, originalManager, outputFile == null);
				else
					ScriptManager.runScriptConsole(scriptName, ctx, originalManager);
			}
			
			// Saved after the script so its changes are written; without -out on the first group
			// nothing is saved here.
			if (outputFile != null) {
				AppLogger.info("Saving to " + outputFile.getName() + "...");
				originalManager.saveWithName(outputFile.toString());
			}
			
			AppLogger.info("Done!");
		} catch (InvalidHeaderException ex) {
			AppLogger.error(ex);
		} catch (IOException ex) {
			AppLogger.error(ex);
		}
	}
	
	
	/**
	 * Runs the whole load, script and save cycle once per group, using the context fetched at the
	 * start of that iteration. An invalid header or I/O error in one group is logged and the loop
	 * moves on to the next group.
	 */
	private void processBatch() {
		for (List<LoadFile> volMan2 : infiles) {
			Context ctx = Context.getContext();
			
			try {
				if (StringUtils.isNotBlank(atlasName))
					ctx.setAtlas(atlasName);
				
				// Scoped to this iteration, so nothing loaded for an earlier group can be the
				// script's target.
				VolumeManager volMan = null;
				File outputFile = null;
				
				for (LoadFile file : volMan2) {
					String end = ")...";
					
					if (file.getType() == LoadFile.TYPE_BASE) {
						AppLogger.info("Loading new volume manager (" + file.getFile().getName() + end);
						volMan = ctx.makeNewVolumeManager(volMan2.get(0).getFile().toString());
					} else if (file.getType() == LoadFile.TYPE_OVERLAY) {
						AppLogger.info(TEXT_LOADING_OVERLAY + " (" + file.getFile().getName() + end);
						
						volMan.addOverlay(file.getFile().toString(), false);
					} else if (file.getType() == LoadFile.TYPE_PARAMETRIC) {
						AppLogger.info(TEXT_LOADING_OVERLAY + " (" + file.getFile().getName() + end);
						
						volMan.addOverlay(file.getFile().toString(), true);
					} else if (file.getType() == LoadFile.TYPE_ROI) {
						AppLogger.info("Loading ROI (" + file.getFile().getName() + end);
						
						volMan.loadROI(file.getFile().toString());
					} else if (file.getType() == LoadFile.TYPE_SURFACE) {
						AppLogger.info("Loading surface (" + file.getFile().getName() + end);
						
						volMan.loadSurface(file.getFile().toString());
					} else if (file.getType() == LoadFile.TYPE_OUTPUT) {
						// Unlike normal mode, every group's output entry is used; a relative name
						// resolves beside that group's own base file.
						File tempFile = file.getFile();
						
						if (tempFile.isAbsolute())
							outputFile = tempFile;
						else {
							outputFile = new File(new File(volMan.getLoadedURI()).getParent(), tempFile.getName());
						}
					}
				}
				
				AppLogger.info("Running script...");
				
				// The script targets this group's manager, not the first group's.
				if (useFile)
					ScriptManager.runScriptConsole(new File(scriptName), ctx, volMan);
				else {
					if (StringUtils.isNotBlank(expression))
						ScriptManager.runScriptConsoleExpression(expression, expressionRegion, ctx, volMan, outputFile == null);
					else
						ScriptManager.runScriptConsole(scriptName, ctx, volMan);
				}
				
				if (outputFile != null) {
					AppLogger.info("Saving to " + outputFile.getName() + "...");
					
					volMan.saveWithName(outputFile.toString());
				}
			} catch (InvalidHeaderException ex) {
				AppLogger.error(ex);
			} catch (IOException ex) {
				AppLogger.error(ex);
			} finally {
				// Runs even when loading or the script throws, so each group's context is exited
				// before the next one is fetched.
				ctx.exit();
			}
		}
		
		AppLogger.info("Done!");
	}
	
	
	/**
	 * Depends on readArgs having returned true; otherwise infiles is empty and there is nothing to
	 * load.
	 */
	private void process() {
		if (batchMode)
			processBatch();
		else
			processNormal();
	}
	
	
	@Override
	public String getUsage() {
		String usage = "";
		// Version and build numbers are read from Mango each time the text is built.
		usage += "Runs a Mango script (v" + Mango.getVersionString() + " b-" + Mango.getBuildNumberString() + ")\n";
		usage += "Usage: " + COMMAND_LINE_NAME + " [" + OPTION_FILE + "] <name> <files> [" + OPTION_OVERLAY + " file] [" + OPTION_PARAMETRIC + " file] [" + OPTION_ROI + " file] [" + OPTION_SURFACE + " file] [" + OPTION_ATLAS + " atlas] [" + OPTION_OUTPUT + " file] [" + OPTION_BATCH + "]\n";
		usage += "Usage: " + COMMAND_LINE_NAME + " [-e] <expression> <files> [" + OPTION_OVERLAY + " file] [" + OPTION_PARAMETRIC + " file] [" + OPTION_ROI + " file] [" + OPTION_SURFACE + " file] [" + OPTION_ATLAS + " atlas] [" + OPTION_OUTPUT + " file] [" + OPTION_BATCH + "]\n";
		usage += "Option: " + OPTION_FILE + "   script file\n";
		usage += "Option: " + OPTION_EXPRESSION_ALL_VOXELS + "  image calculator expression, all voxels (e.g., \"this+1\")\n";
		usage += "Option: " + OPTION_EXPRESSION_INSIDE_ROI + "  image calculator expression, inside ROI (e.g., \"this+1\")\n";
		usage += "Option: " + OPTION_EXPRESSION_OUTSIDE_ROI + "  image calculator expression, outside ROI (e.g., \"this+1\")\n";
		usage += "Option: " + OPTION_OVERLAY + "   overlay file\n";
		usage += "Option: " + OPTION_PARAMETRIC + "   parametric overlay file\n";
		usage += "Option: " + OPTION_ROI + "   roi file\n";
		usage += "Option: " + OPTION_SURFACE + "   surface file\n";
		usage += "Option: " + OPTION_ATLAS + "   atlas name\n";
		usage += "Option: " + OPTION_OUTPUT + " output file name\n";
		usage += "Option: " + OPTION_BATCH + "   batch mode (script is run on each individually loaded volume manager)\n";
		usage += "Example: " + COMMAND_LINE_NAME + " \"My Script\" myFile -o myFileOvly myFile2 -o myFile2Ovly\n";
		usage += "Example: " + COMMAND_LINE_NAME + " -f myScript.py myFile\n";

		return usage;
	}
	
	
	/**
	 * Options that take a value read the next argument; one that comes last gives false. -o, -p, -r, -s
	 * and -out attach to the most recent base file, so a base file must come before them. -a and
	 * -b apply to the whole run. Example: "My Script" a -o b c gives the groups [a, overlay b] and
	 * [c].
	 */
	private boolean readArgs(String[] args) {
		// Null until the first base file is seen; the group that later options append to.
		List<LoadFile> currentVolMan = null;
		
		for (int ctr = 0; ctr < args.length; ctr++) {
			// A last argument that needs a value, or a script name with no files, gives false.
			if (ctr + 1 >= args.length && (ctr == 0 || args[ctr].equals(OPTION_OVERLAY) || args[ctr].equals(OPTION_PARAMETRIC)
					|| args[ctr].equals(OPTION_ROI) || args[ctr].equals(OPTION_SURFACE) || args[ctr].equals(OPTION_OUTPUT)
					|| args[ctr].equals(OPTION_ATLAS)))
				return false;
			
			// The first argument names the script, or with -f or an -e option consumes the next
			// argument as the script path or expression.
			if (ctr == 0) {
				if (args[ctr].equals(MangoScript.OPTION_FILE)) {
					useFile = true;
					scriptName = args[ctr + 1];
					ctr++;
				} else if (args[ctr].equals(MangoScript.OPTION_EXPRESSION_ALL_VOXELS)) {
					expression = args[ctr + 1];
					// image calculator region: all voxels
					expressionRegion = 0;
					ctr++;
				} else if (args[ctr].equals(MangoScript.OPTION_EXPRESSION_INSIDE_ROI)) {
					expression = args[ctr + 1];
					// image calculator region: inside ROI
					expressionRegion = 2;
					ctr++;
				} else if (args[ctr].equals(MangoScript.OPTION_EXPRESSION_OUTSIDE_ROI)) {
					expression = args[ctr + 1];
					// image calculator region: outside ROI
					expressionRegion = 3;
					ctr++;
				} else
					scriptName = args[ctr];
			} else if (args[ctr].equals(MangoScript.OPTION_OVERLAY)) {
				File overlayFile = new File(args[ctr + 1]);
				currentVolMan.add(new LoadFile(overlayFile, LoadFile.TYPE_OVERLAY));
				
				ctr++;
			} else if (args[ctr].equals(MangoScript.OPTION_PARAMETRIC)) {
				File overlayFile = new File(args[ctr + 1]);
				currentVolMan.add(new LoadFile(overlayFile, LoadFile.TYPE_PARAMETRIC));
				
				ctr++;
			} else if (args[ctr].equals(MangoScript.OPTION_ROI)) {
				File roiFile = new File(args[ctr + 1]);
				currentVolMan.add(new LoadFile(roiFile, LoadFile.TYPE_ROI));
				
				ctr++;
			} else if (args[ctr].equals(MangoScript.OPTION_SURFACE)) {
				File surfaceFile = new File(args[ctr + 1]);
				currentVolMan.add(new LoadFile(surfaceFile, LoadFile.TYPE_SURFACE));
				
				ctr++;
			} else if (args[ctr].equals(MangoScript.OPTION_OUTPUT)) {
				File outputFile = new File(args[ctr + 1]);
				currentVolMan.add(new LoadFile(outputFile, LoadFile.TYPE_OUTPUT));
				
				ctr++;
			} else if (args[ctr].equals(MangoScript.OPTION_ATLAS)) {
				atlasName = args[ctr + 1];
				
				ctr++;
			} else if (args[ctr].equals(MangoScript.OPTION_BATCH)) {
				// -b takes no value, so ctr is not advanced.
				batchMode = true;
			} else {
				// Any argument that is not an option starts a new group with itself as the base
				// file.
				currentVolMan = new ArrayList<>();
				currentVolMan.add(new LoadFile(new File(args[ctr]), LoadFile.TYPE_BASE));
				
				infiles.add(currentVolMan);
			}
		}

		// At least one base file is needed for a run; values consumed by options don't count.
		return infiles.size() > 0;
	}
	
	@Override
	public String getCommandLineName() {
		return COMMAND_LINE_NAME;
	}
	
	/**
	 * Pairs a path with its role code; both process methods branch on the code to pick the load
	 * call.
	 */
	static class LoadFile {
		
		/**
		 * BASE opens a new volume manager, OUTPUT names where the result is saved, and the other
		 * codes load into the current manager.
		 */
		public static final int TYPE_BASE = 0;
		public static final int TYPE_OVERLAY = 1;
		public static final int TYPE_PARAMETRIC = 2;
		public static final int TYPE_ROI = 3;
		public static final int TYPE_SURFACE = 4;
		public static final int TYPE_OUTPUT = 5;
		
		private final File file;
		private final int type;
		
		public LoadFile(File file, int type) {
			this.file = file;
			this.type = type;
		}
		
		public File getFile() {
			return file;
		}
		
		public int getType() {
			return type;
		}
	}
}
